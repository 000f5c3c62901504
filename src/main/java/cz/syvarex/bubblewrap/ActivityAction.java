/*
 * Runs one UI task for BWActivity, chosen by an integer code fixed at construction. Code 0 loads
 * an interstitial ad, 1 loads and shows high scores, 2 opens the nick dialog, 3 shows ads, and
 * every other code runs the server-error path. When scores fail to load, action 1 posts a new
 * instance with code 4 to the main looper, so the error path runs on the main thread.
 */
package cz.syvarex.bubblewrap;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import listeners.DialogClickListener;

public final class ActivityAction implements Runnable {
	/**
	 * Dispatch code read by run(); every value outside 0 to 3 reaches the default branch.
	 */
	public final int action;
    public final BWActivity activity;

    @Override
	public final void run() {
		switch(action) {
			case 0:
                activity.adManager.loadInterstitialAd();
                break;
			case 1:
				if(activity.highScores.loadScores()) {
                    activity.highScores.loadStatus();
                    activity.highScores.showResults();
				} else {
					// Posting rather than calling run() directly queues the error handling behind
					// work already waiting on the main thread.
					new Handler(Looper.getMainLooper()).post(new ActivityAction(activity, 4));
				}
                break;
			case 2: // Input name
                LayoutInflater inflate = activity.getLayoutInflater();
                View content = inflate.inflate(R.layout.dialog_name, null);
                String lastNick = GameUtils.loadNick(activity);
                // Not cancelable, so only the listeners on its buttons can close the dialog.
                final AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).setCancelable(false).create();
				CheckBox checkAutoSave = (CheckBox) content.findViewById(R.id.checkAutoSave);
                checkAutoSave.setVisibility(View.VISIBLE);
                checkAutoSave.setOnClickListener(new DialogClickListener(activity, checkAutoSave));
				Button btnNo = (Button) content.findViewById(R.id.btnNo);
				Button btnYes = (Button) content.findViewById(R.id.btnYes);
                btnNo.setOnClickListener(new DialogClickListener(activity, dialog));
                btnYes.setOnClickListener(v -> {
                    BWActivity.confirmNick(activity, dialog, checkAutoSave, v);
                });
				dialog.show();
				// Filled after show() and fully selected, so typing replaces the nick that
				// loadNick returned.
				EditText input = (EditText) dialog.findViewById(R.id.nick);
                input.setText(lastNick);
                input.selectAll();
                break;
			case 3:
                activity.maybeShowInterstitial();
                activity.showBanner();
				break;
			default:
                // Error path: hides the score pager and loader, sets game state 2, shows the
                // banner and reports the failure in a toast.
                this.activity.highScores.hidePager();
                this.activity.highScores.hideLoader();
                this.activity.game.gameState = 2;
				BWActivity.adView.setVisibility(View.VISIBLE);
                this.activity.maybeShowInterstitial();
                GameUtils.showToast(this.activity, "Server error...");
		}
	}
	
	public ActivityAction(BWActivity activity, int action) {
		this.action = action;
        this.activity = activity;
	}
}
