package tv.bellalia;

import android.content.DialogInterface;

class ActivityCreateProject$10 implements DialogInterface.OnClickListener {
	final ActivityCreateProject this$0;

	ActivityCreateProject$10(ActivityCreateProject this$0) {
		this.this$0 = this$0;
	}

	/**
	 * Any dialog button using this listener calls goToStore.
	 */
	public void onClick(DialogInterface dialog, int which) {
		this.this$0.goToStore();
	}
}
