package tv.bellalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class ActivityCreateProject$4 implements DialogInterface.OnShowListener {
	final ActivityCreateProject this$0;
	final AlertDialog val$dialog;

	ActivityCreateProject$4(ActivityCreateProject this$0, AlertDialog alertDialog) {
		this.this$0 = this$0;
		this.val$dialog = alertDialog;
	}

	public void onShow(DialogInterface dialog) {
		// -3 is BUTTON_NEUTRAL. Setting its listener in onShow replaces the default handling, so a
		// click no longer dismisses the dialog by itself; null means the dialog has no neutral
		// button.
		Button button = this.val$dialog.getButton(-3);
		if (button == null) {
			return;
		}


		button.setOnClickListener(new ActivityCreateProject$4$1(this));
	}
}
