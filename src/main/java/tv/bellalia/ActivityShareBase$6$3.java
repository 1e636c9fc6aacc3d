/*
 * Shows a long toast on the activity reached through the enclosing object with the save-failure
 * text, carrying no path or error detail.
 */
package tv.bellalia;

import android.widget.Toast;

import tv.bellalia.view.ToastCustomed;

class ActivityShareBase$6$3 implements Runnable {
    final ActivityShareBase$6 outer;

    ActivityShareBase$6$3(ActivityShareBase$6 outer) {
        this.outer = outer;
    }

    public void run() {
        ToastCustomed.makeText(outer.activity, outer.activity.getResources().getString(R.string.save_fail), Toast.LENGTH_LONG).show();
    }
}
