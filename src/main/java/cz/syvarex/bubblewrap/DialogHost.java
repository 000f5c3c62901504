package cz.syvarex.bubblewrap;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The in-game menu: a panel added to the activity's own window, so that the back key still
 * reaches BWActivity.onKeyDown.
 */
public class DialogHost {

    /**
     * Hands the host to an ActionRunnable.
     */
    static final class ActionOwner {
        final DialogHost host;

        ActionOwner(DialogHost host) {
            this.host = host;
        }
    }

    private final BWActivity activity;
    private final String title;
    private final String message;
    private final int backgroundColor;
    private final int textColor;
    private View panel;
    private boolean showing;

    public DialogHost(BWActivity activity, String title, String message, int backgroundColor, int textColor) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    /**
     * Runs an ActionRunnable for the title and message on the UI thread.
     */
    public void show() {
        activity.runOnUiThread(new ActionRunnable(new ActionOwner(this), title, message));
    }

    /**
     * Puts up the panel with the title and, when there is one, the message.
     */
    static void showDialog(DialogHost host, String title, String message) {
        host.hide();
        TextView text = new TextView(host.activity);
        text.setText(message == null ? title : title + "\n\n" + message);
        text.setTextColor(host.textColor);
        text.setBackgroundColor(host.backgroundColor);
        text.setTextSize(28);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        host.panel = text;
        host.activity.addContentView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void onActionFinished() {
        showing = true;
    }

    public void hide() {
        if (panel != null) {
            ((ViewGroup) panel.getParent()).removeView(panel);
            panel = null;
        }
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }
}
