package tv.bellalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

class VersionDialogShowListener implements DialogInterface.OnShowListener {
	final ActivityCreateProject activity;
	final AlertDialog alertDialog;

	VersionDialogShowListener(ActivityCreateProject activity, AlertDialog alertDialog) {
		this.activity = activity;
		this.alertDialog = alertDialog;
	}

	public void onShow(DialogInterface dialog) {
		// Setting the neutral button's listener in onShow replaces the default handling, so a
		// click no longer dismisses the dialog by itself; null means the dialog has no neutral
		// button.
		Button button = this.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (button == null) {
			return;
		}


		button.setOnClickListener(new HowToButtonListener(this));
	}

	static class HowToButtonListener implements View.OnClickListener {
		final VersionDialogShowListener showListener;

		HowToButtonListener(VersionDialogShowListener showListener) {
			this.showListener = showListener;
		}

		/**
		 * The how-to button of the first-run dialog plays the tutorial video; the dialog stays open.
		 */
		public void onClick(View v) {
			this.showListener.activity.watchTutorialVideo();
		}
	}
}
