package tv.bellalia;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

class ActivityCreateProject$6 implements OnFailureListener {
	final ActivityCreateProject this$0;

	ActivityCreateProject$6(ActivityCreateProject this$0) {
		this.this$0 = this$0;
	}

	/**
	 * A failed fetch is only logged; activateFetched is not reached on this path.
	 */
	public void onFailure(Exception e) {
		Log.d("ActivityCreateProject", "Firebase remoteconfig fetch failed");
		e.printStackTrace();
	}
}
