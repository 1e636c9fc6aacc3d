/*
 * Dialog button handler that dismisses the dialog it is attached to, whatever the button pressed.
 */
package tv.bellalia;

import android.content.DialogInterface;

class VersionDialogOkListener implements DialogInterface.OnClickListener {
	final ActivityCreateProject activity;

	VersionDialogOkListener(ActivityCreateProject activity) {
		this.activity = activity;
	}

	/**
	 * Only closes the dialog; nothing else runs.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
