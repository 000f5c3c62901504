package dialogs;

import android.content.DialogInterface;

import cz.syvarex.bubblewrap.BWActivity;

/**
 * Closes the app. Code 0 is the OK of the missing OpenGL ES 2.0 message, code 1 the Yes of the
 * quit question.
 */
public final class ChoiceListener implements DialogInterface.OnClickListener {
    private final BWActivity activity;

    public ChoiceListener(BWActivity activity, int code) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
