/*
 * After a successful remote config fetch, activates the fetched values and reads the latest app
 * version for this flavour. It compares that with the installed version name. When the remote one
 * is higher, it shows an update dialog at most once per 24 hours, keeping the last showing time in
 * the default shared preferences. The dialog's update button leads to the store.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;

class RemoteConfigSuccessListener implements OnSuccessListener<Void> {
	final ActivityCreateProject activity;

	RemoteConfigSuccessListener(ActivityCreateProject activity) {
		this.activity = activity;
	}

	public void onSuccess(Void aVoid) {
		Log.d(ActivityCreateProject.TAG, "Firebase RemoteConfig Fetch Succeeded");
		double firebaseRemoteConfigAppVersion = 0.0;
		// Activation makes the fetched values the ones getDouble returns.
		this.activity.mFirebaseRemoteConfig.activateFetched();

		// A flavour that is neither stopmotion nor edu keeps 0.0, so no dialog shows for a
		// positive version name.
		if (this.activity.Global().isStopmotion()) {
			firebaseRemoteConfigAppVersion = this.activity.mFirebaseRemoteConfig.getDouble("bellalia_free_app_version");
			Log.d(ActivityCreateProject.TAG, "+ Firebase RemoteConfig bellalia_free_app_version: " + firebaseRemoteConfigAppVersion);
		} else
			if (this.activity.Global().isStopmotionEdu()) {
				firebaseRemoteConfigAppVersion = this.activity.mFirebaseRemoteConfig.getDouble("bellalia_edu_app_version");
				Log.d(ActivityCreateProject.TAG, "+ Firebase RemoteConfig bellalia_edu_app_version: " + firebaseRemoteConfigAppVersion);
			}

			try {
				String myAppversion = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;

				if (myAppversion != null) {
					double version =  Double.parseDouble(myAppversion);
					if (firebaseRemoteConfigAppVersion > version) {
						Date current = new Date() ;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

						// With no stored time the value is 0, so the first check always passes.
						long lastUpdateDialogTime = prefs.getLong("lastCheckUpdateDate", 0);

						long difference = (current.getTime() - lastUpdateDialogTime);

						// only show once per day when online is a new app version available
						if (difference > (1000*60*60*24)) {
							this.activity.trackEvent("start", "open-update-dialog", null, 1L);

							// The time is stored before the dialog shows, so cancelling it still
							// waits a day before the next one.
							SharedPreferences.Editor ed = prefs.edit();
							ed.putLong("lastCheckUpdateDate", current.getTime());
							ed.apply();

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
							alertDialogBuilder.setTitle(this.activity.getString(R.string.update_dialog_title));
							alertDialogBuilder.setMessage(this.activity.getString(R.string.update_dialog_message));
							alertDialogBuilder.setPositiveButton(this.activity.getString(R.string.update), new UpdateButtonListener(this));
							alertDialogBuilder.setNegativeButton(this.activity.getString(R.string.cancel), null);
							alertDialogBuilder.show();
						}
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Positive button of the update dialog; it opens the store through the activity.
	 */
	static class UpdateButtonListener implements DialogInterface.OnClickListener {
		final RemoteConfigSuccessListener successListener;

		UpdateButtonListener(RemoteConfigSuccessListener successListener) {
			this.successListener = successListener;
		}

		public void onClick(DialogInterface dialog, int which) {
			this.successListener.activity.goToStore();
		}
	}
}
