/*
 * Logs a failed remote config fetch; no update dialog follows and nothing else happens.
 */
package tv.bellalia;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

class RemoteConfigFailureListener implements OnFailureListener {
	final ActivityCreateProject activity;

	RemoteConfigFailureListener(ActivityCreateProject activity) {
		this.activity = activity;
	}

	public void onFailure(Exception e) {
		Log.d("ActivityCreateProject", "Firebase remoteconfig fetch failed");
		e.printStackTrace();
	}
}
