package listeners;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import cz.syvarex.bubblewrap.BWActivity;

/**
 * The name dialog's No button closes the dialog without saving and goes on as a save does; a
 * click on the autosave box plays the menu buttons' sound, and confirmNick reads its state.
 */
public final class DialogClickListener implements View.OnClickListener {
    private final BWActivity activity;
    private final AlertDialog dialog;

    public DialogClickListener(BWActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public DialogClickListener(BWActivity activity, CheckBox autosaveBox) {
        this.activity = activity;
        this.dialog = null;
    }

    @Override
    public void onClick(View view) {
        if (dialog == null) {
            activity.playShot(1);
            return;
        }
        dialog.dismiss();
        activity.maybeShowInterstitial();
        activity.showBanner();
    }
}
