/*
 * Plays whole sessions of BWActivity and its BubbleRenderer through GameHarness and checks
 * gameState numbers, score fields, views, dialogs, toasts and stored values, one behaviour a test.
 * Each test builds its own harness, most through started(), then acts with taps, back presses and
 * dialog button labels. Frames are drawn between actions so that the game's timed steps run. The
 * states asserted are the raw gameState values, for example 3 while loading and 2 once loading has
 * ended.
 */
package cz.syvarex.bubblewrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** One test a job, through BWActivity and its renderer as the app joins them. */
@RunWith(HttpRunner.class)
public class GameFlowTest {

    /**
     * Builds a harness with OpenGL ES 2.0 support and draws one frame, so the tests below start
     * from the state that frame reaches.
     */
    private static GameHarness started() {
        GameHarness h = new GameHarness(true);
        h.frames(1);
        return h;
    }

    private static String message(Dialog dialog) {
        // Works only for an AlertDialog, because the cast fails on any other dialog; the message
        // is read from Robolectric's shadow.
        return shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
    }

    private static boolean played(GameHarness h, int sound) {
        // The pool is a private field of the activity, so it is read by reflection, and its shadow
        // records each resource played.
        SoundPool pool = GameHarness.field(h.activity, "soundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    @Test
    public void startLoadsToTheMainMenu() {
        GameHarness h = new GameHarness(true);
        // Right after setup the game is still in state 3 with the title texture already loaded,
        // and three frames take it to the main menu, state 2.
        assertEquals(3, h.game.gameState);
        assertNotNull(h.game.textures.getTexture("title"));
        h.frames(3);
        assertEquals(2, h.game.gameState);
        assertEquals(View.GONE, h.activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, h.activity.findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, BWActivity.adView.getVisibility());
        assertEquals(5, h.game.decorGroup.items.size());
    }

    @Test
    public void relaxModeBoardsPopReloadAndFoldTheScore() {
        GameHarness h = started();
        h.tapMenu(0);
        assertEquals(4, h.game.gameState);
        h.frames(2);
        int[] sizes = {204, 70, 25};
        // The loop runs over a copy, so it keeps its own list whatever the taps do to the group.
        for (Sprite button : new ArrayList<>(h.game.levelSelectGroup.items)) {
            h.tap(button);
            assertEquals(5, h.game.gameState);
            // The buttons come in threes for each mode: bufferIndex 1 gives mode 1 with 204
            // bubbles of type 30, and bufferIndex 6 gives mode 2 with sizes[(6 - 1) % 3] = 25
            // bubbles of type 31.
            int mode = (button.bufferIndex - 1) / 3 + 1;
            assertEquals(sizes[(button.bufferIndex - 1) % 3], h.game.bubbleGroup.items.size());
            assertEquals(29 + mode, h.game.bubbleGroup.get(0).type);
            h.frames(2);
            h.back();
            assertEquals(4, h.game.gameState);
        }
        h.tap(h.game.levelSelectGroup.get(2));
        // The third button gives a 25-bubble board, and tapping the same bubble twice scores only
        // once.
        Sprite bubble = h.game.bubbleGroup.get(7);
        h.tap(bubble);
        h.tap(bubble);
        assertTrue(bubble.alternateFrame);
        assertEquals(1, h.game.score);
        // The cursor sprite reloads the board into state 6 with all 25 bubbles unpopped again;
        // within 300 frames they grow back to scale 0.225 in state 5.
        h.tap(h.game.cursorSprite);
        assertEquals(6, h.game.gameState);
        assertEquals(25, h.unpopped());
        h.framesUntil(5, 300);
        assertEquals(5, h.game.gameState);
        for (Sprite grown : h.game.bubbleGroup.items) assertEquals(0.225f, grown.scaleX, 0f);
        // Leaving folds the round's score of 1 into totalScore and clears score.
        h.back();
        assertEquals(4, h.game.gameState);
        assertEquals(1, h.game.totalScore);
        assertEquals(0, h.game.score);
    }

    @Test
    public void timedStagesEndTallyAndPayTheBonus() {
        GameHarness h = started();
        h.tapMenu(11);
        assertEquals(9, h.game.gameState);
        assertEquals(25, h.unpopped());
        // 250 frames bring the private phase field to 4 before any bubble is popped.
        h.frames(250);
        assertEquals(4, (int) GameHarness.field(h.game, "phase"));
        // The number of pops each stage needs before it leaves state 9; the loop also stops when
        // no active, unpopped bubble is left.
        int[] popsToEnd = {25, 28, 15, 12};
        for (int stage = 1; stage <= 4; stage++) {
            assertEquals(stage, h.game.stage);
            int stageScore = h.game.stageScore;
            int pops = 0;
            while (h.game.gameState == 9 && h.popTarget()) {
                pops++;
                h.frames(1);
            }
            assertEquals(popsToEnd[stage - 1], pops);
            assertEquals(10, h.game.gameState);
            // remainingTime is negative once the stage ends, and its negation is the time bonus
            // added to stageScore.
            int bonus = (int) -h.game.remainingTime;
            assertTrue(bonus > 0);
            h.framesUntil(12, 400);
            assertEquals(12, h.game.gameState);
            h.framesUntil(13, 200);
            assertEquals(13, h.game.gameState);
            // Each pop is worth 1000, so stage 1 with a bonus of 3 would add 25 × 1000 + 3 =
            // 25003.
            assertEquals(stageScore + pops * 1000 + bonus, h.game.stageScore);
            h.tap(100, 100);
            assertEquals(9, h.game.gameState);
        }
        assertTrue(played(h, R.raw.pop));
        assertTrue(played(h, R.raw.click));
    }

    @Test
    public void lateFinishGoesStraightToTheNextStage() {
        GameHarness h = started();
        h.tapMenu(11);
        h.popTargets(24);
        // Six seconds pass on the main looper with no frames drawn before the 25th pop, so the
        // stage ends in state 11 instead of 10 and stageScore is just 25 × 1000, with no bonus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        h.popTarget();
        assertEquals(11, h.game.gameState);
        h.framesUntil(9, 300);
        assertEquals(9, h.game.gameState);
        assertEquals(2, h.game.stage);
        assertEquals(25000, h.game.stageScore);
    }

    @Test
    public void wrongTapSwingsTheFlippersToTheNameDialog() {
        GameHarness h = started();
        h.tapMenu(11);
        h.popTargets(1);
        // Tapping a bubble that is already popped ends the round in state 14, with the upper
        // flipper at amplitude 1.3.
        h.tapPopped();
        assertEquals(14, h.game.gameState);
        Sprite upper = h.game.flipperGroup.get(0);
        assertEquals(1.3f, upper.amplitude, 0f);
        float last = upper.amplitude;
        int swings = 0;
        // This runs at most 600 frames, and each change of amplitude must be a drop of 0.25, so
        // six swings take it from 1.3 to about -0.2 before state 15.
        for (int i = 0; i < 600 && h.game.gameState == 14; i++) {
            h.frames(1);
            if (upper.amplitude != last) {
                assertEquals(0.25f, last - upper.amplitude, 1e-5f);
                last = upper.amplitude;
                swings++;
            }
        }
        assertEquals(6, swings);
        assertEquals(15, h.game.gameState);
        assertTrue(played(h, R.raw.gunback));
        assertNotNull(GameHarness.dialog().findViewById(R.id.nick));
    }

    /**
     * Opens, reads and closes the game's database in every case; null is passed as the value to
     * return for a key never stored.
     */
    private static Object stored(GameHarness h, String name) {
        GameDatabase db = new GameDatabase(h.activity);
        try {
            return db.getValue(name, null);
        } finally {
            db.close();
        }
    }

    private static List<ScoreBoard.ScoreEntry> localScores(GameHarness h) {
        GameDatabase db = new GameDatabase(h.activity);
        try {
            return db.getTopScores();
        } finally {
            db.close();
        }
    }

    @Test
    public void endOfRoundAsksForANameAndCanBeDeclined() {
        GameHarness h = started();
        h.endRound(1);
        assertEquals(15, h.game.gameState);
        Dialog dialog = GameHarness.dialog();
        // On a first round the name field starts empty and the autosave box is shown.
        assertEquals("", ((EditText) dialog.findViewById(R.id.nick)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checkAutoSave).getVisibility());
        // Pressing Yes with an empty name only shows a toast and leaves the dialog up.
        h.press("Yes");
        assertEquals("Please enter your name.", GameHarness.toast());
        assertTrue(dialog.isShowing());
        // No stores neither the name, the autosave flag nor a score, yet the one pop still counts
        // in totalScore.
        h.press("No");
        assertFalse(dialog.isShowing());
        assertNull(stored(h, "lastNick"));
        assertNull(stored(h, "autosave"));
        assertTrue(localScores(h).isEmpty());
        assertEquals(1, h.game.totalScore);
    }

    @Test
    public void savedNameIsOfferedAgainAndAutosaveSkipsTheDialog() {
        GameHarness h = started();
        // A 2-pop round is saved as Ann with autosave off, and the tap on the result leads back to
        // state 2.
        h.endRound(2);
        h.type("Ann");
        h.press("Yes");
        assertNull(GameHarness.dialog());
        assertEquals("Ann", stored(h, "lastNick"));
        assertEquals(false, stored(h, "autosave"));
        h.tap(100, 100);
        assertEquals(2, h.game.gameState);

        h.endRound(1);
        Dialog dialog = GameHarness.dialog();
        assertEquals("Ann", ((EditText) dialog.findViewById(R.id.nick)).getText().toString());
        // The checkbox is found by its label text, and the Yes that follows stores autosave as
        // true.
        h.press("Save automatically");
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkAutoSave)).isChecked());
        h.press("Yes");
        assertEquals(true, stored(h, "autosave"));
        h.tap(100, 100);

        // With autosave on, the 3-pop round is saved with no dialog and tops the list at 3000;
        // totalScore is 2 + 1 + 3 = 6.
        h.endRound(3);
        assertNull(GameHarness.dialog());
        List<ScoreBoard.ScoreEntry> scores = localScores(h);
        assertEquals(3, scores.size());
        assertEquals("Ann", scores.get(0).nick);
        assertEquals(3000, scores.get(0).score);
        assertEquals(6, h.game.totalScore);
    }

    @Test
    public void inGameMenuShowsItsPanelAndBackHidesIt() throws Exception {
        GameHarness h = started();
        // interstitialAd is cleared by reflection, so a non-null value afterwards shows that
        // opening the menu sets a new one.
        java.lang.reflect.Field ad = BWActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        ad.set(h.activity, null);
        h.tapMenu(10);
        assertEquals(7, h.game.gameState);
        assertTrue(h.activity.menu.isShowing());
        assertNotNull(GameHarness.field(h.activity, "interstitialAd"));
        ViewGroup content = h.activity.findViewById(android.R.id.content);
        // The panel is the last view added to the content frame, and its text is the title alone.
        TextView panel = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Bubble Wrap", panel.getText().toString());
        assertEquals(0xfff7d9ff, ((ColorDrawable) panel.getBackground()).getColor());
        h.back();
        assertFalse(h.activity.menu.isShowing());
        // Back removes the panel from its parent and returns the game to state 2.
        assertNull(panel.getParent());
        assertEquals(2, h.game.gameState);
    }

    @Test
    public void quitAsksFirstAndYesFinishes() {
        GameHarness h = started();
        // Back on the main menu asks whether to quit, and No only closes the question.
        h.back();
        assertEquals("Quit the game?", message(GameHarness.dialog()));
        h.press("No");
        assertNull(GameHarness.dialog());
        assertFalse(h.activity.isFinishing());
        // The button with bufferIndex 9 asks the same question, and Yes finishes the activity.
        h.tapMenu(9);
        h.press("Yes");
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void backKeyReturnsToTheMainMenuAndFoldsTheScore() {
        GameHarness h = started();
        h.tapMenu(0);
        // Back from the level select (state 4) or from a timed stage returns to state 2 and folds
        // the two pops into totalScore; one more back opens the quit question.
        h.back();
        assertEquals(2, h.game.gameState);
        h.tapMenu(11);
        h.popTarget();
        h.popTarget();
        h.back();
        assertEquals(2, h.game.gameState);
        assertEquals(2, h.game.totalScore);
        assertEquals(0, h.game.score);
        h.back();
        assertNotNull(GameHarness.dialog());
    }

    @Test
    public void optionSizeAndTotalAreKeptAcrossARestart() {
        GameHarness h = started();
        h.tapMenu(0);
        h.tap(h.game.levelSelectGroup.get(2));
        h.popTarget();
        h.back();
        h.back();
        // The 450 is added after the last back press, so reading 451 after the restart shows that
        // the in-memory total is saved as the activity goes down.
        h.game.totalScore += 450;
        h.controller.pause().stop().destroy();
        // The static is cleared, so the 3 seen after the restart has to come from storage rather
        // than from the value left in the class.
        BubbleRenderer.optionSize = 0;
        GameHarness again = started();
        assertEquals(3, BubbleRenderer.optionSize);
        assertEquals(451, again.game.totalScore);
        again.frames(2);
        assertEquals(2, again.game.gameState);
    }

    @Test
    public void withoutGles2TheMessageShowsAndOkCloses() {
        // reqGlEsVersion 0 makes the activity build no renderer and show the message instead, and
        // OK then finishes it.
        GameHarness h = new GameHarness(false);
        assertNull(h.game);
        assertEquals("Your device does not support OpenGL ES 2.0", message(GameHarness.dialog()));
        h.press("OK");
        assertTrue(h.activity.isFinishing());
        h.controller.pause().stop().destroy();
    }
}
