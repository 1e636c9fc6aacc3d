package tv.bellalia;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;

/**
 * After a successful remote config fetch, compares the latest version for this app flavour with
 * the installed versionName. Shows the update dialog at most once per day.
 */
class ActivityCreateProject$7 implements OnSuccessListener<Void> {
	final ActivityCreateProject this$0;

	ActivityCreateProject$7(ActivityCreateProject this$0) {
		this.this$0 = this$0;
	}

	public void onSuccess(Void aVoid) {
		Log.d(ActivityCreateProject.TAG, "Firebase RemoteConfig Fetch Succeeded");
		// Flavours other than the two checked below keep 0.0, so they never see the dialog.
		double firebaseRemoteConfigAppVersion = 0.0;
		// Must run before getDouble so the freshly fetched values are the ones read.
		this.this$0.mFirebaseRemoteConfig.activateFetched();

		if (this.this$0.Global().isStopmotion()) {
			firebaseRemoteConfigAppVersion = this.this$0.mFirebaseRemoteConfig.getDouble("bellalia_free_app_version");
			Log.d(ActivityCreateProject.TAG, "+ Firebase RemoteConfig bellalia_free_app_version: " + firebaseRemoteConfigAppVersion);
		} else
			if (this.this$0.Global().isStopmotionEdu()) {
				firebaseRemoteConfigAppVersion = this.this$0.mFirebaseRemoteConfig.getDouble("bellalia_edu_app_version");
				Log.d(ActivityCreateProject.TAG, "+ Firebase RemoteConfig bellalia_edu_app_version: " + firebaseRemoteConfigAppVersion);
			}

			try {
				String myAppversion = ((this.this$0.getPackageManager().getPackageInfo(this.this$0.getPackageName(), 0))).versionName;

				if (myAppversion != null) {
					// versionName must be a plain decimal number. Versions compare as numbers, so
					// 3.9 counts as newer than 3.12.
					double version =  Double.parseDouble(myAppversion);
					if (firebaseRemoteConfigAppVersion > version) {
						Date current = new Date() ;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.this$0);

						// The default of 0 makes the first check always pass the one-day test.
						long lastUpdateDialogTime = prefs.getLong("lastCheckUpdateDate", 0);

						long difference = (current.getTime() - lastUpdateDialogTime);

						// only show once per day when online is a new app version available
						if (difference > (1000*60*60*24)) {
							this.this$0.trackEvent("start", "open-update-dialog", null, 1L);

							SharedPreferences.Editor ed = prefs.edit();
							// Saved before the dialog shows, so cancelling it still suppresses it
							// for a day.
							ed.putLong("lastCheckUpdateDate", current.getTime());
							ed.apply();

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.this$0);
							alertDialogBuilder.setTitle(this.this$0.getString(R.string.update_dialog_title));
							alertDialogBuilder.setMessage(this.this$0.getString(R.string.update_dialog_message));
							alertDialogBuilder.setPositiveButton(this.this$0.getString(R.string.update), new ActivityCreateProject$7$1(this));
							alertDialogBuilder.setNegativeButton(this.this$0.getString(R.string.cancel), null);
							alertDialogBuilder.show();
						}
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	}
}
