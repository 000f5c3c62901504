/*
 * A single shared listener with no state, which dismisses whichever dialog it is attached to,
 * whatever button is pressed.
 */
package dialogs;

import android.content.DialogInterface;

/**
 * Only closes its dialog.
 */
public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    private DismissListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
