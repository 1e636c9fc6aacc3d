/*
 * Hosts a camera fragment for time-lapse shooting, full screen with no title and the screen kept
 * on. onCreate places one MyCameraFragment in the container. switchCamera and
 * onNavigationItemSelected create the false and true instances on demand and swap them into the
 * same container. The current field tracks the fragment last placed there, and the Enter and
 * volume keys fire it through timeLapseShootOnce. A warning banner stays up until it is tapped
 * once, and the single-shot flag from MyCameraFragment.Contract survives recreation through the
 * saved-state bundle.
 */
package tv.bellalia;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import tv.bellalia.camera.MyCameraFragment;
import tv.bellalia.view.ToastCustomed;

public class ActivityTimeLapse extends ActivityIAPBase implements ActionBar.OnNavigationListener, MyCameraFragment.Contract {
	private static final String TAG = "ActivityTimeLapse";

	private static final int CONTENT_REQUEST = 1337;

	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	private static final String STATE_SINGLE_SHOT = "single_shot";

	/**
	 * Built with false on first use and then reused.
	 */
	private MyCameraFragment std = null;
	/**
	 * Built with true on first use and then reused.
	 */
	private MyCameraFragment ffc = null;
	/**
	 * The fragment last placed in the container, and the one the shutter keys fire.
	 */
	private MyCameraFragment current = null;

	/**
	 * Read once, when the activity object is built.
	 */
	private boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;
	private boolean singleShot = false;

	public boolean hasCreatedFolder = false;
	public int timelapseCount = 0;

	OrientationEventListener myOrientationEventListener;


	/**
	 * Holds the last orientation rounded to a multiple of 90, so the log only shows real changes.
	 */
	int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(TAG, "ORIENTATION_LANDSCAPE");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.i(TAG, "ORIENTATION_PORTRAIT");
		}
	}

	@Override
	public void onDestroy() {
		Crouton.clearCroutonsForActivity(this);

		super.onDestroy();

	}

	public void showWarningCrouton() {
		// This preference records that the user tapped the banner away; once it is set, the banner
		// is never built again.
		boolean hasView = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_VIEW_TIMELAPSE_WARNING_asdfwersd",
				false);
		if (hasView)
			return;
		// The banner uses infinite duration, so it stays until tapped; the tap hides it and stores
		// the preference.
		Style style = new Style.Builder().setBackgroundColorValue(0xFF33B5E5).build();
		de.keyboardsurfer.android.widget.crouton.Configuration config = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
				.setDuration(de.keyboardsurfer.android.widget.crouton.Configuration.DURATION_INFINITE).build();

		final Crouton crouton = Crouton.makeText(this, R.string.timelapse_warning, Style.CONFIRM);
		crouton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Crouton.hide(crouton);
				UtilsBellaLia.setPreference(ActivityTimeLapse.this, "HAS_VIEW_TIMELAPSE_WARNING_asdfwersd", true);

			}
		}).setConfiguration(config).show();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		// Enter and both volume keys take one shot on key down. Returning true for both down and
		// up also keeps the volume keys from changing the volume, and all other keys get the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			if (action == KeyEvent.ACTION_DOWN) {
				Log.i(TAG, "KEYCODE_ENTER");
				if (current != null)
					current.timeLapseShootOnce();
			}
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				Log.i(TAG, "KEYCODE_VOLUME_DOWN");
				if (current != null)
					current.timeLapseShootOnce();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				Log.i(TAG, "KEYCODE_VOLUME_UP");
				if (current != null)
					current.timeLapseShootOnce();
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// boot application if not.
		UtilsBellaLia.applicationInit(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// toast warning.
		String text_prompt = getResources().getString(R.string.timelapse_landscape_only);
		ToastCustomed.makeText(this, text_prompt, Toast.LENGTH_SHORT).show();

		setContentView(R.layout.activity_timelapse);
		showWarningCrouton();

		// The first fragment is built with false, like std, but as its own instance, so the first
		// switchCamera call finds current neither ffc nor null and moves to the true fragment.
		if (current == null) {
			Log.i(TAG, "new camera fragment");
			current = MyCameraFragment.newInstance(false);
		} else {
			Log.i(TAG, "using old camera fragment");
		}

		getFragmentManager().beginTransaction().replace(R.id.container, current).commit();

		// This listener can be used to determine when the orientation sensor is
		// triggered
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int degrees) {
				// Adding 45 and then doing integer division by 90 rounds to the nearest quarter
				// turn: 44 gives 0, 46 gives 90, 350 gives 360.
				int orientation = 90 * ((degrees + 45) / 90);

				// Only log when the rounded orientation changed
				if (lastOrientation != orientation) {
					lastOrientation = orientation;
					Log.i(TAG, "Orientation change: " + String.valueOf(orientation));
				}
			}
		};
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (hasTwoCameras) {
			if (state.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			}
		}

		// Restores the flag saved in onSaveInstanceState; a missing key reads as false.
		setSingleShotMode(state.getBoolean(STATE_SINGLE_SHOT));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(STATE_SINGLE_SHOT, isSingleShotMode());
	}

	public void switchCamera(View v) {
		// With one camera or none, only a toast is shown.
		if (Camera.getNumberOfCameras() <= 1) {
			String alterText = getResources().getString(R.string.camera_only_one);
			ToastCustomed.makeText(this, alterText, Toast.LENGTH_SHORT).show();
		} else {
			if (std == null) {
				std = MyCameraFragment.newInstance(false);
			}
			if (ffc == null) {
				ffc = MyCameraFragment.newInstance(true);
			}
			// Toggles between the two: from ffc, or with nothing current, it goes to std; from
			// anything else, including the fragment made in onCreate, it goes to ffc.
			if (current == ffc || current == null) {
				current = std;
				Log.i(TAG, "switch to back camera");
			} else {
				current = ffc;
				Log.i(TAG, "switch to front facing camera");
			}

			// The fragment transaction is committed only while the activity is not finishing.
			if (!isFinishing())
				getFragmentManager().beginTransaction().replace(R.id.container, current).commit();
			else {
				finish();
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Position 0 picks the fragment built with false, and any other position the one built
		// with true.
		if (itemPosition == 0) {
			if (std == null) {
				std = MyCameraFragment.newInstance(false);
			}
			current = std;
		} else {
			if (ffc == null) {
				ffc = MyCameraFragment.newInstance(true);
			}
			current = ffc;
		}
		getFragmentManager().beginTransaction().replace(R.id.container, current).commit();
		return true;
	}

	@Override
	public boolean isSingleShotMode() {
		return singleShot;
	}

	@Override
	public void setSingleShotMode(boolean singleShot) {
		this.singleShot = singleShot;
	}

}
