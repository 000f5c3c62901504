package cz.syvarex.bubblewrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android host's part under Robolectric: starts BWActivity, gives its renderer a surface of a
 * phone's size and frames as a display would, and hands it touches, keys and clicks.
 */
class GameHarness {
    static final int WIDTH = 1080;
    static final int HEIGHT = 1920;

    final ActivityController<BWActivity> controller;
    final BWActivity activity;
    final BubbleRenderer game;

    GameHarness(boolean gles2) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = gles2 ? 0x20000 : 0;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        controller = Robolectric.buildActivity(BWActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        if (game != null) {
            game.onSurfaceCreated(null, null);
            game.onSurfaceChanged(null, WIDTH, HEIGHT);
        }
        settle();
    }

    /**
     * Runs the main looper and waits for the app's background tasks (all on AsyncTask's serial
     * executor) until nothing is left.
     */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Draws n frames 16 ms apart. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            game.onDrawFrame(null);
            // onDrawFrame swallows exceptions: a frame that threw leaves its timing unset
            if (game.lastFrameTime != SystemClock.uptimeMillis()) {
                throw new AssertionError("frame failed in state " + game.gameState);
            }
            settle();
        }
    }

    static float pixelX(float worldX) {
        return (worldX / (1.5f * WIDTH / HEIGHT) + 1f) * WIDTH / 2f;
    }

    static float pixelY(float worldY) {
        return (1f - worldY / 1.5f) * HEIGHT / 2f;
    }

    /** A touch at screen pixels; a modal dialog takes it instead when one is up. */
    void tap(float x, float y) {
        touch(x, y, 0);
    }

    void longPress(float x, float y) {
        touch(x, y, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private void touch(float x, float y, long holdMillis) {
        if (dialog() != null) return;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A finger drag: down, ten moves 10 ms apart, up, then half a second for the pager to settle. */
    void swipe(float x1, float y1, float x2, float y2) {
        if (dialog() != null) return;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    void tap(Sprite sprite) {
        tap(pixelX(sprite.posX), pixelY(sprite.posY));
    }

    /** Pops the first bubble still to pop; false when none is left. */
    boolean popTarget() {
        for (Sprite bubble : game.bubbleGroup.items) {
            if (!bubble.alternateFrame && bubble.active) {
                tap(bubble);
                return true;
            }
        }
        return false;
    }

    /** How many bubbles are still to pop. */
    int unpopped() {
        int count = 0;
        for (Sprite bubble : game.bubbleGroup.items) {
            if (!bubble.alternateFrame) count++;
        }
        return count;
    }

    /** Pops n bubbles, a frame after each, as a player would. */
    void popTargets(int n) {
        for (int i = 0; i < n; i++) {
            popTarget();
            frames(1);
        }
    }

    /** Starts a timed stage, pops n bubbles and ends the round: a popped one, then the flippers. */
    void endRound(int pops) {
        tapMenu(11);
        popTargets(pops);
        tapPopped();
        tap(100, 100);
    }

    /** Taps a bubble that is already popped. */
    void tapPopped() {
        for (Sprite bubble : game.bubbleGroup.items) {
            if (bubble.alternateFrame) {
                tap(bubble);
                return;
            }
        }
    }

    /** Draws frames until the game reaches the state, at most max of them. */
    void framesUntil(int state, int max) {
        for (int i = 0; i < max && game.gameState != state; i++) frames(1);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The main menu's button with the given bufferIndex. */
    void tapMenu(int bufferIndex) {
        for (Sprite sprite : game.decorGroup.items) {
            if (sprite.bufferIndex == bufferIndex) tap(sprite);
        }
    }

    void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The dialog showing now, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks the view labelled so in the dialog that is up, or else in the activity. */
    boolean press(String label) {
        Dialog dialog = dialog();
        View found = find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), label);
        if (found != null) found.performClick();
        settle();
        return found != null;
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the focused field of the dialog that is up, or else of the activity. */
    void type(String text) {
        Dialog dialog = dialog();
        View focus = dialog != null ? dialog.getCurrentFocus() : activity.getCurrentFocus();
        if (!(focus instanceof EditText) && dialog != null) {
            focus = dialog.findViewById(R.id.nick);
        }
        if (focus instanceof EditText) ((EditText) focus).setText(text);
        settle();
    }

    /** The text of the latest toast, or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }
}
