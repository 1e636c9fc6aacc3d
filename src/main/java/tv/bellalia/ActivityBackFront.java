/*
 * Switches the camera preview between the back and front camera fragments every five seconds. It
 * first creates a time-lapse project folder and stores it as the shared temporary project folder.
 * The timer is a Handler runnable that runs once at once from onCreate and then reposts itself.
 * onStop removes the runnable, and this class never posts it again. Action-bar navigation can also
 * pick a camera directly, and single-shot mode and the landscape lock are saved and restored
 * across recreation.
 */
package tv.bellalia;

import android.app.ActionBar;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import tv.bellalia.camera.MyCameraFragmentBackFront;

public class ActivityBackFront extends ActivityIAPBase implements ActionBar.OnNavigationListener, MyCameraFragmentBackFront.Contract {

    public static final String TAG = "ActivityBackFront";

    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    private static final String STATE_SINGLE_SHOT = "single_shot";
    private static final String STATE_LOCK_TO_LANDSCAPE = "lock_to_landscape";
    private static final int CONTENT_REQUEST = 1337;

    private MyCameraFragmentBackFront std = null;
    private MyCameraFragmentBackFront ffc = null;
    private MyCameraFragmentBackFront current = null;
    /**
     * Evaluated once when the activity instance is constructed.
     */
    private boolean hasTwoCameras = (Camera.getNumberOfCameras() > 1);
    private boolean singleShot = false;
    private boolean isLockedToLandscape = false;

    public Handler takePictureHandler = null;
    public Runnable takePictureRunnable = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelapse);

        Global().tempProjectFolder = Global().createProjectFolderFromTimeLapse();

        takePictureHandler = new Handler();

        // alternate between cameras every 5 seconds
        takePictureRunnable = new Runnable()
        {
            public void run()
            {
                switchCamera(null);
                takePictureHandler.postDelayed(takePictureRunnable, 5000);
            }
        };

        // Calling run directly makes the first switch happen during onCreate, with later ones
        // every 5000 ms.
        takePictureRunnable.run();
    }

    /**
     * Creates both fragments lazily and toggles between them. Starting from null the sequence is
     * back, then front, then back again, because any state other than front resolves to back.
     */
    public void switchCamera(View v) {
        if (std == null) {
            std = MyCameraFragmentBackFront.newInstance(false);
        }

        if (ffc == null) {
            ffc = MyCameraFragmentBackFront.newInstance(true);
        }

        if (current != ffc && current != null) {
            current = ffc;
            Log.i("ActivityBackFront", "switch to front facing camera");

        } else {
            current = std;
            Log.i("ActivityBackFront", "switch to back camera");
        }

        // The picture flag is reset before the fragment is shown, so the newly shown fragment
        // starts with no picture taken.
        current.hasTakenPicture = false;


        // While finishing, no fragment transaction is committed; the loop is stopped and finish is
        // called instead.
        if( !isFinishing())
            getFragmentManager().beginTransaction().replace(R.id.container, current).commit();
        else
        {
            takePictureHandler.removeCallbacks(takePictureRunnable);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        takePictureHandler.removeCallbacks(takePictureRunnable);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The selected camera is restored only on devices with two cameras and when the key was
        // saved. Missing boolean keys read as false.
        if (hasTwoCameras && state.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getActionBar().setSelectedNavigationItem(state.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }

        setSingleShotMode(state.getBoolean(STATE_SINGLE_SHOT));
        isLockedToLandscape = state.getBoolean(STATE_LOCK_TO_LANDSCAPE);

        if (current != null) {
            current.lockToLandscape(isLockedToLandscape);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (hasTwoCameras && getActionBar() != null) {
            state.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
        }

        state.putBoolean(STATE_SINGLE_SHOT, isSingleShotMode());
        state.putBoolean(STATE_LOCK_TO_LANDSCAPE, isLockedToLandscape);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Position 0 selects the back camera, and any other position selects the front camera.
        if (position == 0) {
            if (std == null) {
                std = MyCameraFragmentBackFront.newInstance(false);
            }

            current = std;
        } else {
            if (ffc == null) {
                ffc = MyCameraFragmentBackFront.newInstance(true);
            }

            current = ffc;
        }

        getFragmentManager().beginTransaction().replace(R.id.container, current).commit();

        // Posting to the content view runs the landscape lock on a later main-thread pass, queued
        // behind the fragment replace that was just scheduled.
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                current.lockToLandscape(isLockedToLandscape);
            }
        });

        return true;
    }

    public boolean isSingleShotMode() {
        return singleShot;
    }

    public void setSingleShotMode(boolean singleShot) {
        this.singleShot = singleShot;
    }

}
