package cz.syvarex.bubblewrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(HttpRunner.class)
public class RulesTest {

    @Test
    public void databaseValuesComeBackByTheirStoredType() {
        Context context = RuntimeEnvironment.getApplication();
        GameDatabase db = new GameDatabase(context);
        try {
            assertEquals(0, db.getValue("level1", 5));
            assertEquals("none", db.getValue("missing", "none"));
            db.setValue("n", 7, "int");
            db.setValue("l", 1L << 40, "long");
            db.setValue("b", true, "boolean");
            db.setValue("d", new Date(1234567L), "date");
            db.setValue("s", "Ann", "String");
            assertEquals(7, db.getValue("n", null));
            assertEquals(1L << 40, db.getValue("l", null));
            assertEquals(true, db.getValue("b", null));
            assertEquals(new Date(1234567L), db.getValue("d", null));
            assertEquals("Ann", db.getValue("s", null));
            db.setValue("n", 8, "String");
            assertEquals(8, db.getValue("n", null));
            db.setValue("e", "", "int");
            db.setValue("f", "", "boolean");
            assertEquals(0, db.getValue("e", null));
            assertEquals(false, db.getValue("f", null));
        } finally {
            db.close();
        }
    }

    @Test
    public void topScoresAreTheHundredHighest() {
        GameDatabase db = new GameDatabase(RuntimeEnvironment.getApplication());
        try {
            for (int i = 0; i < 101; i++) db.saveScore("p" + i, (i * 37) % 101, "2026-01-01 10:00:00", "1.0");
            List<ScoreBoard.ScoreEntry> top = db.getTopScores();
            assertEquals(100, top.size());
            assertEquals(100, top.get(0).score);
            assertEquals(1, top.get(99).score);
        } finally {
            db.close();
        }
    }

    private static int[] digits(CompositeSprite group, int count) {
        int[] digits = new int[count];
        for (int i = 0; i < count; i++) digits[i] = group.get(i).bufferIndex;
        return digits;
    }

    @Test
    public void digitSplitsKeepTheLowDigitsAndIgnoreTheSign() {
        GameHarness h = new GameHarness(true);
        h.frames(1);
        h.game.totalScore = 1234567890;
        h.game.updateHighScoreDigits();
        assertEquals("[2, 3, 4, 5, 6, 7, 8, 9, 0]",
                java.util.Arrays.toString(digits(GameHarness.field(h.game, "scoreGroup"), 9)));
        h.tapMenu(11);
        h.popTarget();
        h.game.stageDeadline += 4321 + 16 - 5000;
        h.frames(1);
        assertEquals(-4321, h.game.remainingTime);
        assertEquals("[4, 3, 2, 1]", java.util.Arrays.toString(digits(GameHarness.field(h.game, "countdownGroup"), 4)));
    }

    @Test
    public void stageFourClearsTwelveBubbles() {
        GameHarness h = new GameHarness(true);
        h.frames(1);
        h.game.stage = 4;
        h.game.startGame();
        assertEquals(12, h.unpopped());
        assertEquals(45, h.game.bubbleGroup.items.size());
    }

    @Test
    public void screenToWorldMapsPixelsOntoThePlane() {
        GameHarness h = new GameHarness(true);
        h.frames(1);
        BubbleRenderer.Vector2 corner = h.game.screenToWorld(new BubbleRenderer.Vector2(1080, 0));
        assertEquals(0.84375f, corner.x, 1e-5f);
        assertEquals(1.5f, corner.y, 1e-5f);
        BubbleRenderer.Vector2 centre = h.game.screenToWorld(new BubbleRenderer.Vector2(540, 960));
        assertEquals(0f, centre.x, 1e-5f);
        assertEquals(0f, centre.y, 1e-5f);
        assertFalse(h.game.findSpriteAt(h.game.screenToWorld(new BubbleRenderer.Vector2(0, 0)), h.game.decorGroup) != null);
    }
}
