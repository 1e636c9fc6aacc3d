package tv.bellalia;

import android.content.DialogInterface;

class ActivityCreateProject$7$1 implements DialogInterface.OnClickListener {
    final ActivityCreateProject$7 this$1;

    ActivityCreateProject$7$1(ActivityCreateProject$7 activityCreateProject$7) {
        this.this$1 = activityCreateProject$7;
    }

    /**
     * Positive "update" button of the new-version dialog; calls goToStore.
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.goToStore();
    }
}
