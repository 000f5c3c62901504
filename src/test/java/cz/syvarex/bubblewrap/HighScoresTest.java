/*
 * Posts named rounds to a score server started as a separate process, then checks the four high
 * score pages built from its replies, or the toast shown when no server answers. Rounds come from
 * GameHarness at 1000 a pop. The pages open from the main menu button with bufferIndex 12, which
 * puts the game in state 8.
 */
package cz.syvarex.bubblewrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

import scoreserver.ScoreServer;

/** Score posting and the high score pages, against the score server's stand-in. */
@RunWith(HttpRunner.class)
public class HighScoresTest {

    /**
     * Ends a timed round with the given number of pops, names it and saves it, then taps past the
     * result back to the main menu.
     */
    private static void roundNamed(GameHarness h, String nick, int pops) {
        h.endRound(pops);
        h.type(nick);
        h.press("Yes");
        h.tap(100, 100);
    }

    private static View page(ViewPager pager, int position) {
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int tabAlpha(TabLayout tabs, int position) {
        // The alpha of a tab's icon, which is 255 for the selected tab and 80 for the others.
        return ((ImageView) tabs.getTabAt(position).getCustomView().findViewById(R.id.image)).getImageAlpha();
    }

    @Test
    public void postedRoundsShowOnThePages() throws Exception {
        // The server runs outside the test's sandbox, so the finally block must stop it or its
        // process outlives the test.
        Process server = ScoreServer.launch();
        try {
            GameHarness h = new GameHarness(true);
            h.frames(1);
            // Bob scores 3000 and Ann 2000, and Ann, named last, becomes the stored nick that the
            // pages compare rows against.
            roundNamed(h, "Bob", 3);
            roundNamed(h, "Ann", 2);
            h.tapMenu(12);
            h.frames(1);
            assertEquals(8, h.game.gameState);
            ViewPager pager = h.activity.findViewById(R.id.pager);
            TabLayout tabs = h.activity.findViewById(R.id.tab_layout);
            assertEquals(View.VISIBLE, pager.getVisibility());
            assertEquals(View.GONE, h.activity.findViewById(R.id.loader).getVisibility());
            String[] titles = {"TODAYS", "MONTH", "ALL TIME", "YOUR"};
            for (int i = 0; i < 4; i++) {
                assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
                assertTrue(((ImageView) tabs.getTabAt(i).getCustomView().findViewById(R.id.image)).getDrawable() != null);
                assertEquals(i == 0 ? 255 : 80, tabAlpha(tabs, i));
            }
            View today = page(pager, 0);
            // Ann, the stored nick, stands second on today's board behind Bob.
            assertEquals("your best position:\n\n2", text(today, R.id.textLeft));
            RecyclerView rows = today.findViewById(R.id.my_recycler_view);
            assertEquals(2, rows.getChildCount());
            View first = rows.getChildAt(0);
            View second = rows.getChildAt(1);
            assertEquals("1.", text(first, R.id.textPosition));
            assertEquals("Bob", text(first, R.id.textName));
            assertEquals("3000", text(first, R.id.textScore));
            // The date cell holds a timestamp followed by " / 1.0".
            assertTrue(text(first, R.id.textDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d / 1\\.0"));
            assertEquals("Ann", text(second, R.id.textName));
            // Only the row of the stored nick gets a coloured highlight; the other rows stay
            // transparent.
            assertEquals(0, ((ColorDrawable) first.findViewById(R.id.highlight).getBackground()).getColor());
            assertEquals(0x22fdb600, ((ColorDrawable) second.findViewById(R.id.highlight).getBackground()).getColor());

            // A drag from right to left moves one page on, and the tab alphas swap to follow it.
            h.swipe(900, 1000, 100, 1000);
            assertEquals(1, pager.getCurrentItem());
            assertEquals(255, tabAlpha(tabs, 1));
            assertEquals(80, tabAlpha(tabs, 0));
            // A long press on the first row shows a toast with the name and a second line, here
            // the text null.
            h.longPress(200, 400);
            assertEquals("Ann\nnull", GameHarness.toast());

            h.swipe(900, 1000, 100, 1000);
            // The all time page totals every pop: 3 + 2 = 5.
            assertEquals("total popped\n\n5", text(page(pager, 2), R.id.textRight));
            h.swipe(900, 1000, 100, 1000);
            // The last page also lists both rounds, with Bob's 3000 first.
            RecyclerView own = page(pager, 3).findViewById(R.id.my_recycler_view);
            assertEquals("Bob", text(own.getChildAt(0), R.id.textName));
            assertEquals(2, own.getChildCount());

            h.back();
            assertEquals(View.GONE, pager.getVisibility());
            assertEquals(2, h.game.gameState);

            // Storing a nick that no posted round has switches the first page to its
            // not-on-the-board text.
            GameDatabase db = new GameDatabase(h.activity);
            db.setValue("lastNick", "Zed", "String");
            db.close();
            h.tapMenu(12);
            h.frames(1);
            assertEquals("you are not\nin this score board\nyet :-)", text(page(pager, 0), R.id.textLeft));
        } finally {
            server.destroy();
            // Blocks until the server process has ended, so it is gone before the next test
            // starts.
            server.waitFor();
        }
    }

    @Test
    public void serverDownEndsInAToast() {
        // No server is launched here, so the request fails: a toast appears, both views stay
        // hidden and the game returns to state 2 with no dialog.
        GameHarness h = new GameHarness(true);
        h.frames(1);
        h.tapMenu(12);
        assertEquals("Server error...", GameHarness.toast());
        assertEquals(View.GONE, h.activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.GONE, h.activity.findViewById(R.id.loader).getVisibility());
        assertEquals(2, h.game.gameState);
        assertNull(GameHarness.dialog());
    }
}
