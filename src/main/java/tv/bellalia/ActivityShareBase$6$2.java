/*
 * Shows a long toast on that activity with the save-success text, a line break, and the absolute
 * path of the newly written file.
 */
package tv.bellalia;

import android.widget.Toast;

import tv.bellalia.view.ToastCustomed;

class ActivityShareBase$6$2 implements Runnable {
    final ActivityShareBase$6 outer;

    ActivityShareBase$6$2(ActivityShareBase$6 outer) {
        this.outer = outer;
    }

    public void run() {
        ToastCustomed.makeText(outer.activity, outer.activity.getResources().getString(R.string.save_success) + "\n" + outer.newFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }
}
