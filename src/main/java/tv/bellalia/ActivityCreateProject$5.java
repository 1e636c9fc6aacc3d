package tv.bellalia;

import android.content.DialogInterface;

class ActivityCreateProject$5 implements DialogInterface.OnClickListener {
	final ActivityCreateProject this$0;

	ActivityCreateProject$5(ActivityCreateProject this$0) {
		this.this$0 = this$0;
	}

	/**
	 * Only closes the dialog; nothing else runs.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
