package tv.bellalia;

import android.view.View;

class ActivityCreateProject$4$1 implements View.OnClickListener {
	final ActivityCreateProject$4 this$1;

	ActivityCreateProject$4$1(ActivityCreateProject$4 activityCreateProject$4) {
		this.this$1 = activityCreateProject$4;
	}

	/**
	 * The how-to button of the first-run dialog plays the tutorial video; the dialog stays open.
	 */
	public void onClick(View v) {
		this.this$1.this$0.watchTutorialVideo();
	}
}
