package cz.syvarex.bubblewrap;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

import scoreserver.ScoreServer;

/**
 * Starts the game under Robolectric, with the score server's stand-in running, and plays it from
 * standard input, one action a line:
 *   tap X Y | long X Y   a touch (or a long press) at screen pixels, 1080 x 1920
 *   swipe X1 Y1 X2 Y2    a finger drag from one point to the other
 *   back                 the back key
 *   frames N             draws N frames, 16 ms apart
 *   type TEXT            types into the focused field
 *   press LABEL          presses the dialog's or the screen's button so labelled
 *   start [no-gles2]     opens the app again once it has closed (on a device without GLES 2)
 *   quit                 ends the run, as does the end of the input
 * After each, a display's frame is drawn (but for frames, start and quit) and it prints what the
 * app shows. Once the app finishes, the system's part is done: it is paused, stopped and destroyed.
 */
@RunWith(HttpRunner.class)
public class Launcher {
    private GameHarness harness;
    private String shown = "";

    public static void main(String[] args) throws Exception {
        Process server = ScoreServer.launch();
        Result result = new JUnitCore().run(Launcher.class);
        server.destroy();
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        start(true, "start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("start") != (harness == null)) {
                System.out.println("  (the app is " + (harness == null ? "closed: start or quit" : "open") + ")");
                continue;
            }
            switch (words[0]) {
                case "start":
                    start(!rest.equals("no-gles2"), line.trim());
                    continue;
                case "swipe":
                    String[] points = rest.split("\\s+");
                    harness.swipe(Float.parseFloat(points[0]), Float.parseFloat(points[1]),
                            Float.parseFloat(points[2]), Float.parseFloat(points[3]));
                    break;
                case "tap":
                case "long":
                    String[] xy = rest.split("\\s+");
                    float x = Float.parseFloat(xy[0]);
                    float y = Float.parseFloat(xy[1]);
                    if (words[0].equals("tap")) harness.tap(x, y); else harness.longPress(x, y);
                    break;
                case "back":
                    harness.back();
                    break;
                case "frames":
                    harness.frames(Integer.parseInt(rest));
                    break;
                case "type":
                    harness.type(rest);
                    break;
                case "press":
                    if (!harness.press(rest)) System.out.println("  (no button \"" + rest + "\")");
                    break;
                default:
                    continue;
            }
            if (!words[0].equals("frames") && harness.game != null && !harness.activity.isFinishing()) {
                harness.frames(1);
            }
            report(line.trim());
            if (harness.activity.isFinishing()) {
                harness.controller.pause().stop().destroy();
                System.out.println("  app closed");
                harness = null;
            }
        }
    }

    /** Opens the app as a user would: its surface is created and its first frames drawn. */
    private void start(boolean gles2, String action) {
        harness = new GameHarness(gles2);
        if (harness.game != null) harness.frames(2);
        report(action);
    }

    private void report(String action) {
        BubbleRenderer game = harness.game;
        System.out.println("> " + action);
        if (game != null) {
            System.out.printf("  state %d  stage %d  score %d  stage score %d  total %d%n",
                    game.gameState, game.stage, game.score, game.stageScore, game.totalScore);
        }
        if (game != null && (game.gameState == 5 || game.gameState == 9) && game.bubbleGroup != null) {
            List<String> targets = new ArrayList<>();
            for (Sprite bubble : game.bubbleGroup.items) {
                long x = Math.round(GameHarness.pixelX(bubble.posX));
                long y = Math.round(GameHarness.pixelY(bubble.posY));
                boolean onScreen = x > 0 && x < GameHarness.WIDTH && y > 0 && y < GameHarness.HEIGHT;
                if (!bubble.alternateFrame && onScreen && targets.size() < 6) targets.add(x + " " + y);
            }
            System.out.println("  bubbles to pop at: " + String.join(", ", targets));
        }
        List<String> lines = new ArrayList<>();
        Dialog dialog = GameHarness.dialog();
        if (dialog != null) lines.add("dialog: " + texts(dialog.getWindow().getDecorView()));
        ViewGroup content = harness.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) lines.add("menu: " + texts(content.getChildAt(i)));
        }
        ViewPager pager = harness.activity.findViewById(R.id.pager);
        if (pager.isShown() && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            int page = pager.getCurrentItem();
            View view = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView();
            lines.add("scores page " + pager.getAdapter().getPageTitle(page) + ": "
                    + (view == null ? "" : texts(view)));
        }
        if (GameHarness.toast() != null) lines.add("toast: " + GameHarness.toast().replace("\n", " "));
        String now = String.join("\n  ", lines);
        if (!now.equals(shown)) {
            for (String line : lines) {
                if (!shown.contains(line)) System.out.println("  " + line);
            }
            shown = now;
        }
    }

    /** The texts a view shows, in order; a text field's in brackets. */
    private static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) {
            String text = Objects.toString(((TextView) view).getText(), "").replace("\n", " ");
            return view instanceof EditText ? "[" + text + "]" : text;
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) parts.add(text);
            }
        }
        return String.join(view instanceof RecyclerView ? "; " : view.getId() == R.id.highlight ? " " : " | ", parts);
    }
}
