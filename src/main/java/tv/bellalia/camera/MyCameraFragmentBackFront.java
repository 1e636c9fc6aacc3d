/*
 * Runs a time-lapse camera screen on top of the CWAC CameraFragment: Start runs a Runnable that
 * reposts itself on a Handler every chosen interval, and each run asks the camera to focus. The
 * nested DemoCameraHost receives the focus result in onAutoFocus, counts the frame and takes a
 * picture, and its saveImage turns portrait bitmaps to landscape before writing them as JPEG files
 * into the temp project folder held by the activity's Global object. Global is the shared state:
 * the size and interval spinners write their choices and positions into it, the runnable parses
 * the interval text from it, and Finish copies the size and interval out of it before opening
 * ActivityMain with the folder's URI. onCreate installs the host, and onCreateView builds the
 * Handler and Runnable, so Start and Pause work only after the view exists; onPause cancels the
 * chain and frees the beep player, and onResume builds the player again.
 */
package tv.bellalia.camera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityMain;
import tv.bellalia.ActivityWebView;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.ToastCustomed;

/**
 * Registers itself as a SeekBar listener so zoom changes can be forwarded to the camera through
 * zoomTo.
 */
public class MyCameraFragmentBackFront extends CameraFragment implements
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "MyCameraFragmentBackFront";
    /**
     * Set only by newInstance; the host decides which camera to open from the fragment arguments,
     * while this field picks the focus path and the rotation direction.
     */
    public boolean useFFC; // use front facing camera
    /**
     * Becomes true after autoFocusAvailable has fired its one automatic capture, so later
     * focus-available events do not trigger another frame.
     */
    public boolean hasTakenPicture = false;
    private MenuItem singleShotItem = null;
    private MenuItem autoFocusItem = null;
    private MenuItem takePictureItem = null;
    private boolean singleShotProcessing = false;
    private SeekBar zoom = null;
    /**
     * Milliseconds between frames, recomputed from Global's interval text on every run of
     * takePictureRunnable.
     */
    private long interval;
    private TextView timelapseNumber;
    private View timelapseStart, timelapsePause, timelapseFinish;
    private Button airplaneMode, lockFocus, lockExposure, lockWhiteBalance, beep;
    private View help;
    private Spinner pictureSizeSpinner,pictureIntervalSpinner;
    /**
     * Sizes the size spinner shows, in spinner order; the size listener indexes into this list by
     * spinner position.
     */
    private List<Camera.Size> supportedPictureSizes;
    /**
     * Number of successful focus results so far, shown in timelapseNumber; it counts requested
     * captures, not files actually written.
     */
    private int timelapseCount = 0;
    MediaPlayer beepPlayer;
    /**
     * Toggled only by onBeepClick; playBeep stays silent while this is false even if the player is
     * ready.
     */
    private boolean hasBeep = false;
    /**
     * Created in onCreateView, so its posts run on the UI thread and the runnable may touch views
     * directly.
     */
    Handler takePictureHandler;
    Runnable takePictureRunnable;
    /**
     * Flips to true on the first successful Start and is never reset here; it enables Finish,
     * locks the spinners and makes configSpinners restore the saved positions.
     */
    boolean hasStarted=false;

    /**
     * useFFC is stored twice: in the field and in the arguments Bundle under TAG. Android restores
     * arguments when it recreates a fragment through the no-argument constructor, but the field
     * would reset to false, which is why useFrontFacingCamera reads the argument.
     */
    public static MyCameraFragmentBackFront newInstance(boolean useFFC) {
        MyCameraFragmentBackFront f = new MyCameraFragmentBackFront();
        Bundle args = new Bundle();
        f.useFFC = useFFC;
        Log.i(TAG, "MyCameraFragmentBackFront newInstance " + useFFC);
        args.putBoolean(TAG, useFFC);
        f.setArguments(args);
        return f;
    }

    /**
     * Passing true gives the idle state (Start enabled, Pause dimmed); false gives the running
     * state. Finish is disabled first and then re-enabled only if a time-lapse has begun, and the
     * same branch disables both spinners, which nothing here enables again.
     */
    public   void controlButtons(boolean start){
        if (start) {
            timelapseStart.setEnabled(true);
            timelapsePause.setEnabled(false);
            timelapseStart.setAlpha(0.8f);
            timelapsePause.setAlpha(0.4f);
        }else {
            timelapseStart.setEnabled(false);
            timelapsePause.setEnabled(true);
            timelapseStart.setAlpha(0.4f);
            timelapsePause.setAlpha(0.8f);
        }

        timelapseFinish.setEnabled(false);
        timelapseFinish.setAlpha(0.4f);
        if (hasStarted) {
            timelapseFinish.setEnabled(true);
            timelapseFinish.setAlpha(0.8f);
            pictureSizeSpinner.setEnabled(false);
            pictureIntervalSpinner.setEnabled(false);
        }
    }

    /**
     * If the preview is not running, the preview is restarted and a toast is shown, but no capture
     * is scheduled; the user must press Start again.
     */
    public   void timeLapseStart(){
        // inPreview is read straight from the CameraView, which the library updates as the preview
        // starts and stops.
        if (! cameraView.inPreview) {
            cameraView.restartPreview();
            ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.camera_preview_not_started), Toast.LENGTH_LONG).show();
        }else {
            Log.d(TAG, "timelapse start");


            // The screen made the project folder when it opened, and every frame of both cameras
            // goes there; the first start only counts it.
            if (!hasStarted) {//first time clicking
                ((ActivityIAPBase) getActivity()).trackEvent("projects", "project-create-timelapse", null, 1L);
                hasStarted = true;
            }
            // Start is disabled before the first post, so the UI cannot post a second overlapping
            // chain of the runnable.
            controlButtons(false);
            // Recreates the project folder if it was removed after the screen opened, so
            // getPhotoPath has an existing directory to write into.
            if (!((ActivityIAPBase) getActivity()).Global().tempProjectFolder.exists()){
                ((ActivityIAPBase) getActivity()).Global().tempProjectFolder = ((ActivityIAPBase) getActivity()).Global().createProjectFolderFromTimeLapse();
            }
            // Runs the first cycle at once on the UI thread; the runnable then reposts itself, so
            // the first focus request happens on the press and the rest follow one interval apart.
            takePictureRunnable.run();
        }
    }

    /**
     * Removing the callbacks cancels only the pending next run; a focus or capture already in
     * progress still completes and saves its frame.
     */
    public  void timeLapseStop() {
        Log.d(TAG, "timelapse stop");
        controlButtons(true);
        takePictureHandler.removeCallbacks(takePictureRunnable);
    }



    /**
     * Stopping the chain here keeps the Handler from firing focus requests while the camera is
     * released in the background.
     */
    @Override
    public void onPause(){
        super.onPause();
        timeLapseStop();
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
    }
    /**
     * The beep player released in onPause is rebuilt here, so playBeep works again after returning
     * to the screen.
     */
    @Override
    public void onResume(){
        super.onResume();
        setupBeep();
    }
    /**
     * The camera host must be set before onCreateView, where super.onCreateView builds the
     * CameraView that uses it.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setHasOptionsMenu(true);
        setCameraHost(new DemoCameraHost(getActivity()));
    }



    /**
     * Any earlier player is released before a new one is made. If loading the asset fails,
     * beepPlayer is left null and playBeep does nothing.
     */
    public void setupBeep(){
        try {
            if(beepPlayer != null) {
                beepPlayer.release();
            }
            beepPlayer = new MediaPlayer();

            // openFd reads beep.mp3 from the app's assets; the descriptor's offset and length are
            // passed on because the asset lives inside the package file rather than as a separate
            // file.
            AssetFileDescriptor descriptor = getActivity().getAssets().openFd("beep.mp3");

            beepPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            beepPlayer.prepare();
            beepPlayer.setVolume(1f, 1f);

            descriptor.close();
        } catch (IOException e) {
            beepPlayer.release();
            beepPlayer = null;
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a player was prepared by setupBeep and the user has turned the beep on;
     * any exception from start, for example an illegal player state, is swallowed so a capture
     * never fails because of the sound.
     */
    public void playBeep(){
        Log.i(TAG, "playBeep - ready");
        if(beepPlayer != null && hasBeep) {
            try {
                Log.i(TAG, "playBeep - play");
                beepPlayer.start();
            } catch (Exception e) {}
        }
    }
    /**
     * The CameraView created by the superclass is placed inside the layout's camera frame, and the
     * returned root is the whole time-lapse layout rather than the bare camera view.
     */
    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup parent,
                                       Bundle savedState) {
        cameraView = (CameraView) super.onCreateView(inflater, parent,
                savedState);
        View mainView = inflater.inflate(R.layout.fragment_timelapse, parent, false);
        ViewGroup cameraFrame = (ViewGroup) mainView.findViewById(R.id.camera);

        cameraFrame.addView(cameraView);
        zoom = (SeekBar) mainView.findViewById(R.id.zoom);
        timelapseNumber = (TextView) mainView.findViewById(R.id.timelapse_number);
        // The counter starts at the current field value, so a view rebuilt within the same
        // fragment instance keeps showing the frames taken so far.
        timelapseNumber.setText("" + timelapseCount);


        // Camera config spinners
        pictureSizeSpinner 		= (Spinner) mainView.findViewById(R.id.pictureSizeSpinner);
        pictureSizeSpinner.setOnItemSelectedListener( new SpinnerPictureSizeOnItemSelectedListener() );
        pictureIntervalSpinner 		= (Spinner) mainView.findViewById(R.id.pictureIntervalSpinner);
        pictureIntervalSpinner.setOnItemSelectedListener( new SpinnerPictureIntervalOnItemSelectedListener() );

        pictureSizeSpinner.setSelection(0);
        pictureIntervalSpinner.setSelection(0);

        timelapseStart = mainView.findViewById(R.id.timelapse_start);
        timelapseStart.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeLapseStart();

                    }
                });

        timelapsePause = mainView.findViewById(R.id.timelapse_pause);
        timelapsePause.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeLapseStop();
                    }
                });

        timelapseFinish = mainView.findViewById(R.id.timelapse_stop);
        timelapseFinish.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finish stops the chain first, then publishes the chosen size as text in
                        // the form "width x height" and the interval text through the static
                        // Global.framerate_extract before handing the project folder to
                        // ActivityMain.
                        timeLapseStop();
                        ((ActivityIAPBase) getActivity()).Global().sizeExtract = ((ActivityIAPBase) getActivity()).Global().timelapse_size.width + " x " + ((ActivityIAPBase) getActivity()).Global().timelapse_size.height;
                        Global.framerate_extract = ((ActivityIAPBase) getActivity()).Global().timelapse_interval;

                        Intent detailIntent = new Intent(getActivity(), ActivityMain.class);
                        // The folder is passed as a file URI under the key "previous_project_uri",
                        // which is how ActivityMain learns which frames to use.
                        detailIntent.putExtra("previous_project_uri", Uri.fromFile(((ActivityIAPBase) getActivity()).Global().tempProjectFolder));
                        startActivity(detailIntent);
                        getActivity().overridePendingTransition(R.anim.fragment_slide_left_enter,
                                R.anim.fragment_slide_left_exit);
                    }
                });

        airplaneMode = (Button)mainView.findViewById(R.id.set_airplane_mode);
        lockFocus = (Button)mainView.findViewById(R.id.lock_focus);
        lockExposure = (Button)mainView.findViewById(R.id.lock_exposure);
        lockWhiteBalance = (Button)mainView.findViewById(R.id.lock_whitebalance);
        beep = (Button)mainView.findViewById(R.id.beep);

        airplaneMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system airplane-mode settings screen; devices without such a
                    // screen throw ActivityNotFoundException, which is answered with a toast
                    // instead of a crash.
                    Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastCustomed.makeText(getActivity(), "Sorry, cannot handle this. Please go to the System's Settings to enable Airplane Mode yourself.", Toast.LENGTH_LONG).show();
                }
            }
        });

        lockFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockFocus(v);
            }
        });
        lockExposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockExposure(v);
            }
        });
        lockWhiteBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLockWhiteBalance(v);
            }
        });
        beep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBeepClick(v);
            }
        });
        help = mainView.findViewById(R.id.help);
        help.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityIAPBase) getActivity()).trackEvent("help", "help-timelapse", null, 1L);
                        Intent detailIntent = new Intent(getActivity(), ActivityWebView.class);
                        detailIntent.putExtra("url", "https://help.example/help-time-lapse");
                        startActivity(detailIntent);
                    }
                });
        // Puts the buttons in the idle state; on the first view creation hasStarted is still
        // false, so Finish stays dimmed and the spinners stay enabled.
        controlButtons(true);
        takePictureHandler = new Handler();

        // Each run parses Global.timelapse_interval as a number followed by a space and a unit;
        // text without a space makes substring(0, -1) throw.
        takePictureRunnable = new Runnable() {
            public void run() {
                // Reset to one second on every run, so each frame uses the interval currently
                // stored in Global rather than a value left over from the last run.
                interval = 1000;

                Global global = ((ActivityIAPBase) getActivity()).Global();
                // Entries whose text contains neither secString nor secsString are treated as
                // minutes.
                if (!global.timelapse_interval.contains(global.secString) && !global.timelapse_interval.contains(global.secsString)) {
                    // A minutes entry whose text starts with 5 gives 1000 × (5 × 60) = 300000 ms
                    // between frames.
                    interval *= (Integer.parseInt(((ActivityIAPBase) getActivity()).Global().timelapse_interval.substring(0, ((ActivityIAPBase) getActivity()).Global().timelapse_interval.indexOf(" "))) * 60);
                }else {
                    // A seconds entry whose text starts with 10 gives 1000 × 10 = 10000 ms between
                    // frames.
                    interval *= Integer.parseInt(((ActivityIAPBase) getActivity()).Global().timelapse_interval.substring(0, ((ActivityIAPBase) getActivity()).Global().timelapse_interval.indexOf(" ")));
                }
                Log.i(TAG, "runnable running, interval: " + interval);
                // Only asks for focus; the picture itself is taken in the host's onAutoFocus when
                // focus succeeds. Without a running preview this cycle is skipped, but the next
                // one is still posted.
                if (cameraView.inPreview) autoFocus();
                // The next frame follows after the interval, until Pause or Finish removes it.
                takePictureHandler.postDelayed(this, interval);
            }
        };

        return (mainView);
    }

    /**
     * Switches to auto focus only when the device lists it; otherwise the focus mode is left as it
     * was.
     */
    public void setDefaultFocusMode(Camera.Parameters parameters){
        List<String> modes = parameters.getSupportedFocusModes();
        if ((modes != null) && (parameters != null) && (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Log.i(TAG, "setDefaultFocusMode: Parameters.FOCUS_MODE_AUTO");
        }
    }

    /**
     * Prefers FOCUS_MODE_FIXED and falls back to FOCUS_MODE_INFINITY. It returns false and leaves
     * the mode unchanged when neither is listed, so the caller can report that locking focus is
     * unsupported.
     */
    public boolean setFixedFocusMode(Camera.Parameters parameters){
        boolean isFixedMode = false;

        List<String> modes = parameters.getSupportedFocusModes();
        //there's different names for fixed mode on some devices
        if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            Log.i(TAG, "setFixedFocusMode: Parameters.FOCUS_MODE_FIXED");
            isFixedMode = true;
        }else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            Log.i(TAG, "setFixedFocusMode: Parameters.FOCUS_MODE_INFINITY");
            isFixedMode = true;
        }

        return isFixedMode;
    }

    /**
     * Reapplies the current locks instead of changing them: a fixed or infinity mode stays fixed
     * and any other mode becomes auto. A camera in INFINITY that also lists FIXED ends up in
     * FIXED, because setFixedFocusMode tries FIXED first. The exposure and white-balance locks are
     * set to the values they already had.
     */
    public Camera.Parameters setCameraLocks(Camera.Parameters parameters){

        //keep a fixed focus mode if one is set, otherwise use auto focus

        if ((Camera.Parameters.FOCUS_MODE_FIXED.equals(parameters.getFocusMode()))
                || (Camera.Parameters.FOCUS_MODE_INFINITY.equals(parameters.getFocusMode()))){
            setFixedFocusMode(parameters);
        }else {
            setDefaultFocusMode(parameters);//auto
        }

        // Touching the exposure lock only when it is supported avoids the error some drivers raise
        // for unsupported keys; the nested if writes back the value just read.
        if (parameters.isAutoExposureLockSupported()){
            if (parameters.getAutoExposureLock()){
                parameters.setAutoExposureLock(true);
            }else {
                parameters.setAutoExposureLock(false);
            }
        }

        if (parameters.isAutoWhiteBalanceLockSupported()){
            if (parameters.getAutoWhiteBalanceLock()){
                parameters.setAutoWhiteBalanceLock(true);
            }else {
                parameters.setAutoWhiteBalanceLock(false);
            }
        }

        return parameters;
    }


    /**
     * The button's label holds the state: "No Beep" means the beep is currently on, so a press
     * turns it off. Any other label turns it on and plays one beep as feedback.
     */
    public void onBeepClick(View v){
        if ("No Beep".equals(beep.getText())){
            hasBeep=false;
            ToastCustomed.makeText(getActivity(), "Beep sound disabled", Toast.LENGTH_SHORT).show();
            ((Button)v).setText("Beep");

        }else {
            hasBeep=true;
            ToastCustomed.makeText(getActivity(), "Beep sound enabled", Toast.LENGTH_SHORT).show();
            playBeep();
            ((Button)v).setText("No Beep");
        }
    }

    /**
     * Toggles between a fixed-style focus mode and auto focus based on the camera's current mode.
     * A null camera or a driver that rejects the parameters throws a RuntimeException, which is
     * shown as a toast.
     */
    public void onLockFocus(View v){
        try {
            Camera cameraInstance = cameraView.camera;
            Camera.Parameters parameters = cameraInstance.getParameters();
            // Fixed and infinity both count as locked, so either one is unlocked back to auto
            // focus.
            if ((Camera.Parameters.FOCUS_MODE_FIXED.equals(parameters.getFocusMode()))
                    || (Camera.Parameters.FOCUS_MODE_INFINITY.equals(parameters.getFocusMode()))){
                setDefaultFocusMode(parameters);
                ToastCustomed.makeText(getActivity(), "Auto focus enabled", Toast.LENGTH_SHORT).show();
                ((Button)v).setText("Lock focus");
            }else {
                boolean isFixedFocus = setFixedFocusMode(parameters);
                if (isFixedFocus) {
                    ToastCustomed.makeText(getActivity(), "Focus is fixed", Toast.LENGTH_SHORT).show();
                    ((Button)v).setText("UnLock focus");
                }
                else ToastCustomed.makeText(getActivity(), "Fixing focus is not supported on this device", Toast.LENGTH_SHORT).show();
            }
            // Applied in every branch; when neither fixed mode is supported, the parameters are
            // unchanged and the call is harmless.
            cameraInstance.setParameters(parameters);
        }catch (RuntimeException e){
            ToastCustomed.makeText(getActivity(), "Lock focus failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the live exposure lock and inverts it, writing to the camera only when the lock is
     * supported. Failures from getParameters or setParameters become a toast.
     */
    public void onLockExposure(View v){
        try {
            Camera cameraInstance = cameraView.camera;
            Camera.Parameters parameters = cameraInstance.getParameters();

            if (parameters.isAutoExposureLockSupported()){
                if (parameters.getAutoExposureLock()){
                    parameters.setAutoExposureLock(false);
                    cameraInstance.setParameters(parameters);
                    ToastCustomed.makeText(getActivity(), "Auto exposure enabled", Toast.LENGTH_SHORT).show();
                }else {
                    parameters.setAutoExposureLock(true);
                    cameraInstance.setParameters(parameters);
                    ToastCustomed.makeText(getActivity(), "Exposure is locked", Toast.LENGTH_SHORT).show();
                }
            }else {
                ToastCustomed.makeText(getActivity(), "Auto exposure lock is not supported", Toast.LENGTH_SHORT).show();
            }
        }catch (RuntimeException e){
            ToastCustomed.makeText(getActivity(), "Lock exposure failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same toggle as onLockExposure, applied to the auto white balance lock.
     */
    public void onLockWhiteBalance(View v){
        try {
            Camera cameraInstance = cameraView.camera;
            Camera.Parameters parameters = cameraInstance.getParameters();

            if (parameters.isAutoWhiteBalanceLockSupported()){
                if (parameters.getAutoWhiteBalanceLock()){
                    parameters.setAutoWhiteBalanceLock(false);
                    cameraInstance.setParameters(parameters);
                    ToastCustomed.makeText(getActivity(), "Auto white balance enabled", Toast.LENGTH_SHORT).show();
                }else {
                    parameters.setAutoWhiteBalanceLock(true);
                    cameraInstance.setParameters(parameters);
                    ToastCustomed.makeText(getActivity(), "White balance is locked", Toast.LENGTH_SHORT).show();
                }
            }else {
                ToastCustomed.makeText(getActivity(), "Auto white balance lock is not supported", Toast.LENGTH_SHORT).show();
            }
        }catch (RuntimeException e){
            ToastCustomed.makeText(getActivity(), "Lock white balance failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from adjustPreviewParameters each time the preview is configured. The saved spinner
     * positions are restored on every call once started, but the size list is built only once per
     * fragment instance.
     */
    public void configSpinners(Camera.Parameters parameters) {

        Log.i(TAG,"configSpinners");
        // Positions come from Global, where the spinner listeners stored them, so the chosen
        // entries survive a preview reconfiguration after the time-lapse has begun.
        if (hasStarted) { //when switch front camera
            pictureSizeSpinner.setSelection(((ActivityIAPBase) getActivity()).Global().timelapse_size_position);

            pictureIntervalSpinner.setSelection(((ActivityIAPBase) getActivity()).Global().timelapse_interval_position);
        }

        // Once the list is built, later preview setups keep the same list and adapter, so spinner
        // positions remain valid against supportedPictureSizes.
        if  (supportedPictureSizes != null) return;
        //SUPPORTED PICTURE SIZES
        supportedPictureSizes = parameters.getSupportedPictureSizes();
        // Sorts by width, largest first; sizes of equal width compare as equal and keep the
        // camera's order because Collections.sort is stable.
        Collections.sort(supportedPictureSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                return a.width < b.width ? 1 : a.width > b.width ? -1 : 0;
            }
        });
        Iterator<Camera.Size> siterator = supportedPictureSizes.iterator();
        Camera.Size currentSize;
        while (siterator.hasNext()) {
            currentSize = siterator.next();
            // A size is dropped if either side exceeds 2000. Example: 4000x3000, 1920x1080 and
            // 640x480 leave "1920 x 1080" at position 0 and "640 x 480" at position 1.
            if (currentSize.width >2000 || currentSize.height > 2000){
                siterator.remove();
            }
        }

        int sizeArraySize = supportedPictureSizes.size();
        String[] supportedPictureSizesStringArray = new String[ sizeArraySize ];
        for( int i = 0; i < sizeArraySize; i++ ){
            supportedPictureSizesStringArray[i]  = (supportedPictureSizes.get(i).width + " x " + supportedPictureSizes.get(i).height);
        }
        // The adapter's strings are built in the same order as supportedPictureSizes, which is
        // what lets the size listener map a spinner position straight to a Camera.Size.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, supportedPictureSizesStringArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pictureSizeSpinner.setAdapter( spinnerArrayAdapter );
    }

    /// class implementation of the spinner's onItemSelected event listener interface
    public class SpinnerPictureSizeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Stores both the Camera.Size, which getPictureSize returns for every capture, and its
         * position, which configSpinners restores. The size comes from supportedPictureSizes by
         * the same index as the adapter's entry.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((ActivityIAPBase) getActivity()).Global().timelapse_size = supportedPictureSizes.get( position );
            ((ActivityIAPBase) getActivity()).Global().timelapse_size_position = position;

        }

        // Required empty callback
        public void onNothingSelected(AdapterView<?> parent){}
    }

    public class SpinnerPictureIntervalOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Stores the entry's text, not a number; takePictureRunnable parses it on every run, and
         * Finish copies it to Global.framerate_extract.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((ActivityIAPBase) getActivity()).Global().timelapse_interval = parent.getItemAtPosition(position).toString();
            ((ActivityIAPBase) getActivity()).Global().timelapse_interval_position = position;

        }

        // Required empty callback
        public void onNothingSelected(AdapterView<?> parent){

        }
    }

    /**
     * Casts the hosting activity; an activity that does not implement Contract makes this throw
     * ClassCastException.
     */
    Contract getContract() {
        return ((Contract) getActivity());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only changes made by the user are forwarded; the bar is disabled until zoomTo's
        // completion callback re-enables it, so only one zoom request runs at a time.
        if (fromUser) {
            zoom.setEnabled(false);

            zoomTo(zoom.getProgress()).onComplete(new Runnable() {
                @Override
                public void run() {
                    zoom.setEnabled(true);
                }
            }).go();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Lets the hosting activity report and change single-shot mode; getContract reaches it through
     * a cast of the activity.
     */
    public interface Contract {
        boolean isSingleShotMode();

        void setSingleShotMode(boolean mode);

    }

    /**
     * Camera host that feeds the library this screen's settings: which camera to open, picture
     * size, shutter callback and save path. It also receives focus results and finished bitmaps.
     */
    class DemoCameraHost extends SimpleCameraHost {
        int currentCameraid = -1;

        public DemoCameraHost(Context _ctxt) {
            super(_ctxt);
        }

        @Override
        public boolean useFrontFacingCamera() {
            // Reads the value newInstance stored under TAG, so the choice of camera survives
            // fragment recreation.
            return (getArguments().getBoolean(TAG));
        }


        @Override
        public void onCameraFail(FailureReason reason) {
            super.onCameraFail(reason);

            ToastCustomed.makeText(getActivity(),
                    "Sorry, but you cannot use the camera now!",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
            // Builds or restores the spinners before the superclass adjusts the preview, so the
            // size list comes from the camera actually opened.
            configSpinners(parameters);
            return super.adjustPreviewParameters(parameters);
        }

        @Override
        public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {

            return super.adjustPictureParameters(xact, parameters);
        }

        @Override
        public RecordingHint getRecordingHint() {
            // Tells the library the camera is used only for still pictures.
            return RecordingHint.STILL_ONLY;
        }

        //use the selected size, or the largest one no wider than 2000 if none is selected yet
        @Override
        public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
            // A null size means the spinner has not reported a choice yet; in that case the full
            // sorted list replaces supportedPictureSizes. Unlike configSpinners, this filter
            // checks only the width.
            if (((ActivityIAPBase) getActivity()).Global().timelapse_size == null) {
                supportedPictureSizes = parameters.getSupportedPictureSizes();
                Collections.sort(supportedPictureSizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size a, Camera.Size b) {
                        return a.width < b.width ? 1 : a.width > b.width ? -1 : 0;
                    }
                });
                // With widths 4160, 3264 and 1920 the loop returns the 1920-wide size, the largest
                // one no wider than 2000.
                for (Camera.Size size : supportedPictureSizes) {
                    if (size.width <= 2000) {
                        return size;
                    }
                }
                // Reached only when every width exceeds 2000, and returns the narrowest one; with
                // widths 4160 and 3264 that is the 3264 size. An empty list would make get(-1)
                // throw.
                return supportedPictureSizes.get(supportedPictureSizes.size() - 1);
            }
            return ((ActivityIAPBase) getActivity()).Global().timelapse_size;
        }

        @Override
        public boolean useSingleShotMode() {
            // Keeps the preview running after each capture, which the repeating timer relies on.
            return (false);
        }

        @Override
        public boolean scanSavedImage() {
            return (false);
        }

        @Override
        public boolean useFullBleedPreview() {
            return (true);
        }

        @Override
        public Camera.ShutterCallback getShutterCallback() {

            return shutterCallback;
        }

        //start the first capture once auto focus becomes available

        @Override
        public void autoFocusAvailable() {
            // The first time focus becomes available, one frame is taken before Start is pressed.
            // The back camera goes through a real focus request, while the front camera calls
            // onAutoFocus directly with success set to true, skipping focus.
            if (!hasTakenPicture) {
                Log.i(TAG, "++ autoFocusAvailable. Do autofocus... " + (useFFC ? "front-faceing camera" : "back camera"));
                if (!useFFC) {
                    autoFocus();
                } else {
                    onAutoFocus(true, cameraView.camera);
                }

                hasTakenPicture = true;
            }
        }

        @Override
        public  File getPhotoPath(){

            // A detached fragment makes getActivity() return null and the cast chain throw
            // NullPointerException, which is caught so null is returned; the file name is the
            // current time formatted by dateformatLong plus ".jpg".
            try {
                File dir = ((ActivityIAPBase) getActivity()).Global().tempProjectFolder;
                return new File(dir, UtilsBellaLia.dateformatLong.format(new Date()) + ".jpg");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return  null;
        }

        @Override
        public void autoFocusUnavailable() {
        }
        //after focusing, count the frame and take a picture
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Every capture passes through here: the counter and its label are updated first, then
            // the picture is taken. A failed focus only logs, and the runnable tries again on its
            // next cycle.
            if(success) {
                timelapseCount++;
                timelapseNumber.setText("" + timelapseCount);
                //disable shutter sound for android version >=17
                try {
                    // enableShutterSound exists only from API 17 on. It is called only when
                    // CameraInfo says the sound may be disabled, and any exception is logged so
                    // the capture still goes ahead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        Camera.CameraInfo info = new Camera.CameraInfo();
                        Camera.getCameraInfo(getCameraId(), info);
                        if (info.canDisableShutterSound){
                            cameraView.camera.enableShutterSound(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Requesting a bitmap and no byte array makes the library deliver the picture to
                // saveImage(PictureTransaction, Bitmap).
                PictureTransaction xact = new PictureTransaction(this);
                xact.needBitmap(true);
                xact.needByteArray(false);

                takePicture(xact);
            } else {
                Log.i(TAG, "auto focus failed");
            }
        }


        //play the beep sound on shutter
        final Camera.ShutterCallback shutterCallback =
                new Camera.ShutterCallback() {
                    // Takes the place of the muted shutter sound with the optional beep at the
                    // moment of exposure.
                    public void onShutter() {
                        playBeep();
                    }
                };

        //rotate portrait pictures to landscape and save them to the temp project folder

        @Override
        public void saveImage(PictureTransaction xact, Bitmap bitmap) {

            try {
                // A portrait bitmap, where width is less than height, is turned by 90 degrees, in
                // opposite directions for the back and front cameras, so every saved frame is
                // landscape; landscape bitmaps are saved as they are.
                if (bitmap.getWidth() < bitmap.getHeight()) {
                    Log.i(TAG, "saveImage width " + bitmap.getWidth() + "  height " + bitmap.getHeight());
                    Bitmap bm = bitmap;
                    if (!useFFC) {
                        bitmap = UtilsBellaLia.rotateBitmap(bm, -90);
                    } else {
                        bitmap = UtilsBellaLia.rotateBitmap(bm, 90);
                    }
                    // The unrotated original is freed as soon as the rotated copy exists, so two
                    // full-size bitmaps are not held at once.
                    bm.recycle();
                    System.gc();
                }

                // The file goes into the temp project folder and is named by the current time
                // through UtilsBellaLia.dateformatLong.
                File photoPath = getPhotoPath();
                // Writes into the folder given by getPhotoPath; the saved bitmap is recycled
                // afterwards, and an IOException is only logged, so that frame is lost while the
                // timer continues.
                UtilsBellaLia.saveBitmapToFile(bitmap, photoPath);
                Log.i(TAG, "image saved to: " + photoPath.getAbsolutePath());
                bitmap.recycle();
            } catch (IOException e) {
                Log.i(TAG, "image saved failed");
                e.printStackTrace();
            }
        }
    }
}
