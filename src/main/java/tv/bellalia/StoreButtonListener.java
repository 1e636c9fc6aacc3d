/*
 * Handles a dialog button by calling the activity's goToStore, whatever button was pressed.
 */
package tv.bellalia;

import android.content.DialogInterface;

class StoreButtonListener implements DialogInterface.OnClickListener {
	final ActivityCreateProject activity;

	StoreButtonListener(ActivityCreateProject activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.activity.goToStore();
	}
}
