/*
 * Wraps the camera preview of the CWAC camera library and runs time-lapse capture in two modes. In
 * automatic mode a handler-posted runnable reads the chosen interval, autofocuses or shoots, and
 * after each shot autoShootNext posts the runnable again. In manual mode a button or a loud sound
 * on the sound meter takes each frame. Each capture goes through the inner camera host, which
 * rotates portrait frames, saves them into the project folder held by the shared Global object and
 * shows the newest frame as a translucent overlay. isRecording, hasStarted and isShooting are
 * shared by the buttons, lifecycle callbacks and autofocus callback to decide when a shot may
 * start.
 */
package tv.bellalia.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityMain;
import tv.bellalia.ActivityTimeLapse;
import tv.bellalia.ActivityWebView;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.SoundMeter;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.ToastCustomed;

/**
 * Implements the seek bar listener so the zoom bar can report to it; the camera host registers it
 * only when the camera reports a nonzero maximum zoom.
 */
public class MyCameraFragment extends CameraFragment implements OnSeekBarChangeListener
{
	private static final String TAG = "MyCameraFragment";
	// the following are for timelapse
	private View timelapse_start, timelapse_pause, timelapseFinish, help, autofocus_indicator;
	/**
	 * timelapseNumber shows the activity's frame count; timelapse_countdown shows the seconds left
	 * before the next automatic shot.
	 */
	private TextView timelapseNumber, timelapse_countdown;
	private Spinner pictureSizeSpinner, pictureIntervalSpinner;
	/**
	 * Filled by configSpinners and kept in the same order as the size spinner's entries, so a
	 * spinner position indexes this list directly.
	 */
	private List<Size> supportedPictureSizes;
	/**
	 * Milliseconds between automatic shots, recomputed from the interval label each time
	 * takePictureRunnable runs and read by autoShootNext for both the delay and the countdown.
	 */
	private long interval;
	// lockFocus lets the user keep the focus while shooting
	private Button airplaneMode, lockFocus, lockExposure, lockWhiteBalance, beep, dim;
	private View timelapse_manual_shoot, timelapse_manual_done;
	private View pictureIntervalContainer;
	/**
	 * Calls setPictureParametersIfNeeded, which posts this runnable again, so the pair forms a
	 * loop that lasts until onPause removes the callbacks.
	 */
	private Runnable setPictureParametersRunnable;
	private Handler setPictureParametersHandler;

	View rootView;

	/**
	 * Created only while sound control is on in manual mode, and set back to null when it is
	 * switched off.
	 */
	private SoundMeter mSensor;

	/**
	 * Speech recognizer and the intent it reuses on each startListening call; both are created
	 * lazily by setupVoiceListener.
	 */
	private SpeechRecognizer sr;
	private Intent srIntent;

	/**
	 * A value of -1 means the spinner has not reported a choice yet; configSpinners restores any
	 * recorded position after it rebuilds the size adapter.
	 */
	int spinner_timelapse_size_position = -1,
		spinner_timelapse_interval_position = -1;

	/**
	 * Non-null only when the activity was started with MARK_INTENT_ADD_PHOTOS; it then collects
	 * each saved frame's absolute path, and the finish button returns the list as the activity
	 * result.
	 */
	ArrayList<String> addedPhotos = null;

	/**
	 * Handler and runnable of the 250 ms sound-level loop; both are cleared when the loop is
	 * turned off.
	 */
	Handler noiseHandler = null;
	Runnable noiseRunnable = null;

	private SeekBar zoom = null;

	/**
	 * Overlay above the preview that shows the last frame and also receives the taps used for
	 * focusing.
	 */
	private ImageView previous_frame;
	/**
	 * Bitmap shown in previous_frame; each path that replaces it recycles the old one first.
	 */
	Bitmap previousFrameBitmap;

	/**
	 * Each run of takePictureRunnable either shoots at once or starts an autofocus whose callback
	 * shoots; timeLapseStop removes pending posts through takePictureHandler.
	 */
	Runnable takePictureRunnable;
	Handler takePictureHandler;

	String flashMode = null;

	ToggleButton toggle_onion, toggle_voice_control;
	Switch switch_mode_button;

	// auto mode is default
	boolean isAutoMode = true;
	boolean isListeningVoiceControl = false;
	/**
	 * When true the last frame is drawn at partial alpha over the preview; when false a
	 * placeholder icon replaces it after the shot animation.
	 */
	boolean isUsingOnion = true;
	/**
	 * Toggled by the beep button; playBeep does nothing while it is false, and it starts out
	 * false.
	 */
	private boolean hasBeep = false;
	/**
	 * Set by the size spinner and cleared only after the new sizes have been applied, so a failed
	 * attempt is retried on the next 300 ms poll.
	 */
	private boolean needToSetPictureParameters = false;

	public static final String USE_FFC = "USE_FFC";
	/**
	 * Null until the host picks the largest supported size or the size spinner chooses one; both
	 * the host and the polling loop read it.
	 */
	private Size currentPictureSize = null;
	/**
	 * Preview size the host returns; set once on the first request and replaced whenever a new
	 * picture size is applied.
	 */
	private Size currentPreviewSize = null;
	/**
	 * Largest supported picture size before sizes above 2000 pixels are dropped from the spinner.
	 */
	private Size maxNativeSize = null;

	/**
	 * Period in milliseconds of the loop that applies a pending picture size.
	 */
	private static final long setPictureParametersDelay = 300L;

	MediaPlayer beepPlayer;

	/**
	 * 0 while idle or paused, 1 while automatic recording runs, and 2 after the finish button;
	 * onResume restarts recording on 1 and closes the activity on 2.
	 */
	private int isRecording = 0;
	/**
	 * Set by the first start and cleared nowhere in this class; once true it enables the finish
	 * button and keeps the spinners disabled.
	 */
	boolean hasStarted = false;
	/**
	 * usingAutoFocus makes each automatic shot wait for an autofocus run; usingTapToFocus lets
	 * taps on the overlay focus even in automatic mode. onLockFocus always sets them to opposite
	 * values.
	 */
	private boolean usingAutoFocus = true;
	private boolean usingTapToFocus = false;

	/**
	 * The handler binds to the thread that constructs the fragment, and the polling runnable is
	 * built here so onPause and onResume can remove and post the same instance.
	 */
	public MyCameraFragment() {
		setPictureParametersHandler = new Handler();
		setPictureParametersRunnable = new Runnable()
		{
			@Override
			public void run() {
				setPictureParametersIfNeeded();
			}
		};
	}

	/**
	 * Stores the front-camera choice in the arguments, where they survive fragment recreation; the
	 * camera host reads it back in useFrontFacingCamera.
	 */
	public static MyCameraFragment newInstance(boolean useFfc)
	{
		MyCameraFragment frag = new MyCameraFragment();
		Bundle args = new Bundle();
		args.putBoolean(USE_FFC, useFfc);
		frag.setArguments(args);
		return (frag);
	}

	/**
	 * Applies a picture size chosen in the spinner to the open camera, together with a preview
	 * size of matching aspect ratio, and keeps its own polling loop running.
	 */
	private void setPictureParametersIfNeeded()
	{
		// Posting before the checks keeps the loop alive even when nothing is pending or the
		// camera is not open yet.
		setPictureParametersHandler.postDelayed(setPictureParametersRunnable, setPictureParametersDelay);
		if (!needToSetPictureParameters)
			return;
		if (currentPictureSize == null)
			return;
		if (cameraView == null)
			return;
		if (cameraView.camera == null)
			return;
		try
		{
			Camera.Parameters params = cameraView.camera.getParameters();
			params.setPictureSize(currentPictureSize.width, currentPictureSize.height);
			// Asks the library for the supported preview size that best matches the picture's
			// aspect ratio, so the preview frames what the picture will contain.
			currentPreviewSize = CameraUtils.getBestAspectPreviewSize(0, currentPictureSize.width, currentPictureSize.height,
					params);
			params.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);

			Log.i(TAG, "set Size - picture: " + (currentPictureSize == null ? "null"
							: currentPictureSize.width + " x " + currentPictureSize.height));
			Log.i(TAG, "set Size - preview: " + (currentPreviewSize == null ? "null"
							: currentPreviewSize.width + " x " + currentPreviewSize.height));

			// On this camera API the preview size can only be changed while the preview is
			// stopped, so the preview is stopped, reconfigured and started again.
			cameraView.stopPreview();
			cameraView.camera.setParameters(params);
			// The view lays itself out from its own previewSize field, so that field is updated
			// and a new layout requested to resize the preview surface.
			cameraView.previewSize = currentPreviewSize;
			cameraView.restartPreview();
			cameraView.requestLayout();

			// Reads the parameters back to log the preview size the camera actually accepted.
			Camera.Parameters cameraParam = cameraView.camera.getParameters();
			Log.i(TAG, "set Size - preview AFTER: " + (cameraParam.getPreviewSize() == null ? "null"
							: cameraParam.getPreviewSize().width +
							" x " + cameraParam.getPreviewSize().height));

			needToSetPictureParameters = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A rejected size leaves the camera on its old sizes; the preview runs on with them.
			cameraView.restartPreview();
		}
	}

	/**
	 * Sets the control state for idle or running: with start true the start button is enabled and
	 * the pause button and countdown are off, and with start false the reverse. Alpha 0.8 marks an
	 * enabled control and 0.4 a disabled one.
	 */
	public void controlButtons(boolean start)
	{
		if (start)
		{
			timelapse_start.setEnabled(true);
			timelapse_pause.setEnabled(false);
			timelapse_countdown.setVisibility(View.GONE);
			timelapse_start.setAlpha(0.8f);
			timelapse_pause.setAlpha(0.4f);
		}
		else
		{
			timelapse_start.setEnabled(false);
			timelapse_pause.setEnabled(true);
			timelapse_countdown.setVisibility(View.VISIBLE);
			timelapse_start.setAlpha(0.4f);
			timelapse_pause.setAlpha(0.8f);
		}
		// assuming not finish
		timelapseFinish.setEnabled(false);
		timelapseFinish.setAlpha(0.4f);
		// Once a recording has begun, finishing is allowed and both spinners stay disabled,
		// because no branch here enables them again.
		if (hasStarted)
		{
			timelapseFinish.setEnabled(true);
			timelapseFinish.setAlpha(0.8f);
			pictureSizeSpinner.setEnabled(false);
			pictureIntervalSpinner.setEnabled(false);
		}
	}

	/**
	 * Runs on every shot but does its work only once per activity, guarded by the activity's
	 * hasCreatedFolder flag. In add-photos mode no new folder is made and the existing
	 * tempProjectFolder is kept, yet the manual done button is enabled in both cases.
	 */
	public void createProjectFolder()
	{
		if (!((ActivityTimeLapse) getActivity()).hasCreatedFolder)
		{
			if (getActivity().getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null)
			{ // not add photo to an album
				((ActivityIAPBase)getActivity()).Global().tempProjectFolder =
					((ActivityIAPBase)getActivity()).Global().createProjectFolderFromTimeLapse();
				((ActivityIAPBase) getActivity()).trackEvent("projects", "project-create-timelapse", null, 1L);
			}
			((ActivityTimeLapse) getActivity()).hasCreatedFolder = true;
			timelapse_manual_done.setEnabled(true);
			timelapse_manual_done.setAlpha(0.8f);
		}
	}

	/**
	 * Starts automatic recording unless the preview is off, in which case it only shows a toast
	 * and leaves isRecording unchanged.
	 */
	public void timeLapseStart()
	{
		if (!cameraView.inPreview)
		{
			ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.camera_preview_not_started), Toast.LENGTH_LONG).show();
			return;
		}

		Log.d(TAG, "timelapse start");
		createProjectFolder();

		//
		// launch timelapse
		//
		hasStarted = true;
		isRecording = 1;
		controlButtons(false);
		// Creates the folder again if it has vanished since it was first created, so frames are
		// not written to a missing directory.
		if (!((ActivityIAPBase)getActivity()).Global().tempProjectFolder.exists())
			((ActivityIAPBase)getActivity()).Global().tempProjectFolder =
				((ActivityIAPBase) getActivity()).Global().createProjectFolderFromTimeLapse();

		// Running the runnable directly takes the first frame at once; later frames follow through
		// autoShootNext at the chosen interval.
		takePictureRunnable.run();
	}

	/**
	 * Cancels every pending shot and restores the idle buttons but leaves isRecording alone: pause
	 * sets it to 0, finish to 2, and onPause keeps 1 so onResume can restart.
	 */
	public void timeLapseStop()
	{
		Log.d(TAG, "timelapse stop");
		controlButtons(true);
		takePictureHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Logs recognizer callbacks and starts listening again after no-match, timeout and final
	 * results, so recognition continues for as long as setupVoiceListener keeps creating a
	 * recognizer.
	 */
	class VoiceListener implements RecognitionListener
	{

		@Override
		public void onReadyForSpeech(Bundle params)
		{
			Log.d(TAG, "VoiceListener onReadyForSpeech");
		}

		@Override
		public void onBeginningOfSpeech()
		{
			Log.d(TAG, "VoiceListener onBeginningOfSpeech");
		}

		@Override
		public void onRmsChanged(float rmsdB)
		{
			Log.d(TAG, "VoiceListener onRmsChanged");
		}

		@Override
		public void onBufferReceived(byte[] buffer)
		{
			Log.d(TAG, "VoiceListener onBufferReceived");
		}

		@Override
		public void onEndOfSpeech()
		{
			Log.d(TAG, "VoiceListener onEndofSpeech");
		}

		@Override
		public void onError(int error)
		{
			Log.d(TAG, "VoiceListener error " + error);
			// These two errors mean only that nothing usable was heard, so listening is started
			// again; other errors end the listening loop.
			if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
			{ // restart listening
				setupVoiceListener();
			}
		}

		@Override
		public void onResults(Bundle results)
		{
			String recognizedText = new String();
			Log.d(TAG, "VoiceListener onResults: " + results);
			// The list holds up to five candidate phrases, the limit set through EXTRA_MAX_RESULTS
			// in setupVoiceListener.
			ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			for (int i = 0; i < data.size(); i++)
			{
				Log.d(TAG, "VoiceListener result: " + data.get(i));
				recognizedText += data.get(i);
			}

			setupVoiceListener();
		}

		@Override
		public void onPartialResults(Bundle partialResults)
		{
			Log.d(TAG, "VoiceListener onPartialResults");
		}

		@Override
		public void onEvent(int eventType, Bundle params)
		{
			Log.d(TAG, "VoiceListeneronEvent " + eventType);
		}

	}

	@Override
	public void onDestroy()
	{
		// The recognizer is bound to a system service, so it is released before the fragment goes
		// away.
		if (sr != null)
			sr.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Stops the shot timer and the sizing loop, frees the beep player and stops sound control.
		// isRecording and isListeningVoiceControl keep their values so onResume can restore both.
		super.onPause();
		Log.i(TAG, "onPause isRecording: "+isRecording);
		timeLapseStop();
		setPictureParametersHandler.removeCallbacks(setPictureParametersRunnable);
		if (beepPlayer != null)
		{
			beepPlayer.release();
			beepPlayer = null;
		}
		setupNoiseListener(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Creates the beep player again, since onPause released it.
		setupBeep();
		Log.i(TAG, "onResume isRecording: "+isRecording);
		// The camera reopens asynchronously, so the restart waits 4 seconds and happens only if
		// the preview is running by then; otherwise recording stays stopped while isRecording
		// remains 1.
		if (hasStarted && isRecording == 1)
		{
			// make sure camera preview is on
			final Handler handler = new Handler();
			Log.i(TAG, "onResume auto restart timelapse after 4 seconds");
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (cameraView.inPreview)
					{
						timeLapseStart();
					}
				}
			}, 4000);
		}
		else if ( isRecording == 2) {
			// The user pressed finish and then returned, so this screen is closed.
			getActivity().finish();
		}
		if (isListeningVoiceControl)
			setupNoiseListener(true);
		// Starts the size polling loop again after onPause removed it.
		setPictureParametersIfNeeded();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate isRecording: "+isRecording);
		setHasOptionsMenu(true);
		// The host must be set in onCreate, before the library opens the camera in its own
		// lifecycle callbacks.
		setCameraHost(new BellaLiaCameraHost(getActivity()));
	}

	/**
	 * Starts or stops shooting on loud sounds. Enabling needs the record-audio permission; without
	 * it the toggle is unchecked, which calls this method again with false. The meter runs only in
	 * manual mode, although the toast appears whenever enabling passes the permission check.
	 */
	public void setupNoiseListener(boolean enable)
	{
		if (enable) {
			if (!((ActivityTimeLapse)getActivity()).requestPermissionRecordAudioIfNeeded()) {
				toggle_voice_control.setChecked(false);
				return;
			}
		}
		
		if (enable)
			Toast.makeText(getActivity(), getActivity().getString(R.string.sound_control_on), Toast.LENGTH_SHORT).show();

		if (!isAutoMode && enable)
		{
			mSensor = new SoundMeter();
			try
			{
				mSensor.start();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			noiseHandler = new Handler();
			noiseRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// A detached fragment ends the loop here, because no new tick is posted.
					if (getActivity() == null)
						return;
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							// The amplitude is scaled by 10 and drawn as that many bars in the
							// log; for example, an amplitude of 12.5 gives 125 bars and passes the
							// threshold of 99, which triggers a shot.
							double amp = mSensor.getAmplitude() * 10.0;
							int level = (int) amp;
							String levelBar = "";
							for (int i = 0; i < level; i++)
								levelBar += "|";
							Log.d(TAG, "setupNoiseListener run: "+amp+" = "+levelBar);
							// a loud sound triggers a shot
							if (amp > 99)
								timeLapseShootOnce();
							// Samples every 250 ms; a trigger that comes while a capture is
							// running is dropped by the isShooting check in timeLapseShootOnce.
							noiseHandler.postDelayed(noiseRunnable, 250);
						}
					});
				}
			};
			noiseHandler.postDelayed(noiseRunnable, 250);
		}
		else
		{
			// Removing the posted ticks before stopping the meter keeps a pending tick from
			// reading the meter after it is set to null.
			if (mSensor != null)
			{
				try {
					noiseHandler.removeCallbacksAndMessages(null);
					noiseHandler = null;
					noiseRunnable = null;
					mSensor.stop();
					mSensor = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Keeps one recognizer listening for voice input while manual mode and voice control are on.
	 * If the mode or the toggle says otherwise, an existing recognizer is destroyed and the method
	 * returns.
	 */
	public void setupVoiceListener() 
	{
		if (isAutoMode || !isListeningVoiceControl)
		{
			if ( sr != null)
			{
				sr.destroy();
				sr = null;
				return;
			}
		}
		
		// The recognizer and its intent are built once and reused for each later startListening
		// call.
		if (sr == null)
		{
			sr = SpeechRecognizer.createSpeechRecognizer(getActivity());
			sr.setRecognitionListener(new VoiceListener());
			srIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			srIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			srIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());

			// n-best list
			srIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		}

		sr.startListening(srIntent);
	}

	/**
	 * Prepares a MediaPlayer for the bundled beep asset. The asset is read through its offset and
	 * length inside the package file, prepare runs synchronously, and on an IOException the player
	 * is released and left null, which silences playBeep.
	 */
	public void setupBeep()
	{
		try {
			if (beepPlayer != null) {
				beepPlayer.release();
			}
			beepPlayer = new MediaPlayer(); 
			AssetFileDescriptor afd = getActivity().getAssets().openFd("beep.mp3"); 
			beepPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
		    beepPlayer.prepare(); 
		    beepPlayer.setVolume(1.0f, 1.0f);
		    afd.close();
		} catch (IOException e) {
			beepPlayer.release();
		    beepPlayer = null;
			e.printStackTrace();
		}
	}

	/**
	 * Plays only when a player exists and beeping is on; any playback exception is swallowed so a
	 * beep can never stop a capture.
	 */
	public void playBeep()
	{
		Log.i(TAG, "playBeep - ready");
		if (beepPlayer != null && hasBeep)
		{
			try {
				Log.i(TAG, "playBeep - play");
				beepPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Inflates the time-lapse layout, puts the library's camera view into the camera container and
	 * wires every control. In add-photos mode it also continues the frame count and shows the last
	 * existing frame.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView!!");
		rootView = inflater.inflate(R.layout.fragment_timelapse, container, false);
		cameraView = (CameraView) super.onCreateView(inflater, container, savedInstanceState);
		((ViewGroup) rootView.findViewById(R.id.camera)).addView(cameraView);
		previous_frame = (ImageView) rootView.findViewById(R.id.previous_frame);
		// Returning false on the down event means the rest of the gesture is not delivered here,
		// so each tap focuses once.
		previous_frame.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Tap to focus works in manual mode, or in automatic mode once focus is locked.
				if ((usingTapToFocus || !isAutoMode)) {
					Log.i(TAG, "previous_frame touch: x = "+event.getX()+", y = "+event.getY());
					tabToFocus(event);
				}
				return false;
			}
		});


		autofocus_indicator = rootView.findViewById(R.id.autofocus_indicator);
		autofocus_indicator.setVisibility(View.GONE);

		zoom = (SeekBar) rootView.findViewById(R.id.zoom);

		timelapseNumber = (TextView) rootView.findViewById(R.id.timelapse_number);
		timelapseNumber.setText("" + ((ActivityTimeLapse) getActivity()).timelapseCount);

		pictureSizeSpinner = (Spinner) rootView.findViewById(R.id.pictureSizeSpinner);
		pictureSizeSpinner.setOnItemSelectedListener(new SpinnerPictureSizeOnItemSelectedListener());
		
		pictureIntervalSpinner = (Spinner) rootView.findViewById(R.id.pictureIntervalSpinner);
		pictureIntervalSpinner.setOnItemSelectedListener(new SpinnerPictureIntervalOnItemSelectedListener());

		// No size adapter exists yet; configSpinners installs it when the camera reports its
		// sizes. The interval spinner starts on its second entry.
		pictureSizeSpinner.setSelection(0);
		pictureIntervalSpinner.setSelection(1);

		// Shared by the automatic finish button and the manual done button: it stops shooting,
		// marks the session finished with isRecording 2 and copies the chosen size and interval
		// into Global for the next step.
		OnClickListener onFinishButtonTapped = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				timeLapseStop();
				isRecording = 2;

				if (getActivity() != null)
				{
					((ActivityIAPBase) getActivity()).Global().sizeExtract = ((ActivityIAPBase) getActivity()).Global().timelapse_size.width
							+ " x " + ((ActivityIAPBase) getActivity()).Global().timelapse_size.height;
					Global.framerate_extract = ((ActivityIAPBase) getActivity()).Global().timelapse_interval;
					if (isAutoMode)
						((ActivityIAPBase) getActivity()).trackEvent("timelapse", "timelapse-auto", null, 1L);
					else
						((ActivityIAPBase) getActivity()).trackEvent("timelapse", "timelapse-manual", null, 1L);

					// A new project opens the main activity with its folder; add-photos mode
					// returns the new frame paths to the caller and closes.
					if (getActivity().getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null)
					{ // not add photo to an album
						Intent intent = new Intent(getActivity(), ActivityMain.class);
						intent.putExtra("previous_project_uri", Uri.fromFile(((ActivityIAPBase) getActivity()).Global().tempProjectFolder));
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
					}
					else
					{
						Log.i(TAG, "add more timelapse photos");
						Intent intent = new Intent(getActivity(), ActivityMain.class);
						intent.putStringArrayListExtra("social-image", addedPhotos);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
					}
				}
			}
		};

		timelapse_manual_shoot = rootView.findViewById(R.id.timelapse_manual_shoot);
		timelapse_manual_shoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				timeLapseShootOnce();
			}
		});

		timelapse_manual_done = rootView.findViewById(R.id.timelapse_manual_done);
		timelapse_manual_done.setOnClickListener(onFinishButtonTapped);

		// ----------------------------

		timelapse_start = rootView.findViewById(R.id.timelapse_start);
		timelapse_start.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				timeLapseStart();
			}
		});

		timelapse_pause = rootView.findViewById(R.id.timelapse_pause);
		timelapse_pause.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Setting 0 keeps onResume from restarting a recording the user paused.
				timeLapseStop();
				isRecording = 0;
			}
		});
		pictureIntervalContainer = rootView.findViewById(R.id.pictureIntervalContainer);
		timelapseFinish = rootView.findViewById(R.id.timelapse_stop);
		timelapseFinish.setOnClickListener(onFinishButtonTapped);
		airplaneMode = (Button) rootView.findViewById(R.id.set_airplane_mode);		
		lockFocus = (Button) rootView.findViewById(R.id.lock_focus);
		lockExposure = (Button) rootView.findViewById(R.id.lock_exposure);
		lockWhiteBalance = (Button) rootView.findViewById(R.id.lock_whitebalance);
		beep = (Button) rootView.findViewById(R.id.beep);
		dim = (Button) rootView.findViewById(R.id.dim);

		timelapse_countdown = (TextView) rootView.findViewById(R.id.timelapse_countdown);
		timelapse_countdown.setVisibility(View.GONE);
		// Opens the system airplane-mode settings and shows a toast if no activity can handle that
		// intent.
		airplaneMode.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				try {
					startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
				}
                catch(ActivityNotFoundException e) {
					ToastCustomed.makeText(getActivity(), "Sorry, cannot handle this. Please go to the System's Settings to enable Airplane Mode yourself.", Toast.LENGTH_LONG).show();
				}
			}
		});

		lockFocus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onLockFocus(v);
			}
		});

		lockExposure.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onLockExposure(v);
			}
		});

		lockWhiteBalance.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onLockWhiteBalance(v);
			}
		});

		beep.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onBeepClick(v);
			}
		});

		dim.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				onDimClick(v);
			}
		});

		help = rootView.findViewById(R.id.help);
		// Logs a help event and opens the in-app web view activity with the help page address as
		// its "url" extra.
		help.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				((ActivityIAPBase) getActivity()).trackEvent("help", "help-timelapse", null, 1L);
				Intent i = new Intent(getActivity(), ActivityWebView.class);
				i.putExtra("url", "https://docs.example/help-time-lapse");
				startActivity(i);
			}
		});

		// Starts in the idle state: start enabled, pause and finish disabled.
		controlButtons(true);

		takePictureHandler = new Handler();
		// Turns the interval label into milliseconds on each run, so a new spinner choice applies
		// from the next shot. The number before the first space is read, for example 5 gives 5000
		// ms when the label contains one of Global's seconds words and 300000 ms otherwise.
		takePictureRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				interval = 1000l;

				Global global = ((ActivityIAPBase)getActivity()).Global();

				// anything not in seconds is taken as minutes
				if (!global.timelapse_interval.contains(global.secString)
					&& !global.timelapse_interval.contains(global.secsString))
				{
					interval *= Integer.parseInt(	
							global.timelapse_interval.substring(0, global.timelapse_interval.indexOf(" ")))
							* 60;
				}
				else
				{
					interval *= (Integer.parseInt(global.timelapse_interval.substring(0, global.timelapse_interval.indexOf(" "))));
				}
				Log.i(TAG, "global.timelapse_interval: "+global.timelapse_interval);
				Log.i(TAG, "global.secsString: "+global.secsString);
				// With autofocus the shot waits for the onAutoFocus callback; if the preview is
				// off, nothing is shot and, because autoShootNext is not reached, no further shot
				// is scheduled.
				if ( cameraView.inPreview ) {
					if (usingAutoFocus)
						autoFocus();
					else
						timeLapseShootOnce();
				}
			}
		};

		toggle_voice_control = (ToggleButton) rootView.findViewById(R.id.toggle_voice_control);
		// The checked state becomes the sound-control flag that onPause and onResume use to stop
		// and restart the meter.
		toggle_voice_control.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isListeningVoiceControl = isChecked;
				setupNoiseListener(isListeningVoiceControl);
			}
		});

		toggle_onion = (ToggleButton) rootView.findViewById(R.id.toggle_onion);
		// Turning the onion skin on shows the last frame at 0.2 alpha if its bitmap is still
		// usable; otherwise the overlay shows the placeholder icon.
		toggle_onion.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				isUsingOnion = isChecked;
				if (isUsingOnion)
					ToastCustomed.makeText(getActivity(), getResources().getString(R.string.onion_enabled), Toast.LENGTH_SHORT).show();
				else 
					ToastCustomed.makeText(getActivity(), getResources().getString(R.string.onion_disabled), Toast.LENGTH_SHORT).show();
				if (isUsingOnion && previousFrameBitmap != null && !previousFrameBitmap.isRecycled())
				{
					previous_frame.setScaleType(ScaleType.CENTER_CROP);
					previous_frame.setImageBitmap(previousFrameBitmap);
					previous_frame.setAlpha(0.2f);
				}
				else
				{
					previous_frame.setImageResource(R.drawable.settings_empty_icon);
				}
			}
		});

		switch_mode_button = (Switch) rootView.findViewById(R.id.switch_mode_button);
		switch_mode_button.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// checked means manual mode
				isAutoMode = !isChecked;
				// Switching to manual during a recording clicks pause, which stops the timer and
				// sets isRecording to 0.
				if (!isAutoMode && isRecording == 1)
					timelapse_pause.performClick();
				// Unchecking the toggle calls its listener, which stops the sound meter when
				// leaving manual mode.
				if (isAutoMode)
					toggle_voice_control.setChecked(false);
				refreshUIforAutoMode();
			}
		});

		refreshUIforAutoMode();

		// Adding frames to an existing project: the count continues from the caller's frame count,
		// the caller's last frame becomes the overlay, and addedPhotos starts collecting new
		// paths.
		if (getActivity().getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") != null)
		{
			int frames_length = getActivity().getIntent().getIntExtra("frames_length", 0);
			((ActivityTimeLapse) getActivity()).timelapseCount = frames_length;
			timelapseNumber.setText("" + ((ActivityTimeLapse) getActivity()).timelapseCount);

			previous_frame.setImageBitmap(null);
			if (previousFrameBitmap != null && !previousFrameBitmap.isRecycled())
			{
				previousFrameBitmap.recycle();
			}

			File lastFrame = (File) getActivity().getIntent().getSerializableExtra("last_frame");
			if (lastFrame != null)
			{
				previousFrameBitmap = BitmapFactory.decodeFile(lastFrame.getAbsolutePath());
				// The alpha of 0.5 here and in saveImage is used while a frame is first shown; the
				// onion toggle and the end of the shot animation lower it to 0.2.
				if (isUsingOnion)
				{ // create alpha image
					previous_frame.setScaleType(ScaleType.CENTER_CROP);
					previous_frame.setImageBitmap(previousFrameBitmap);
					previous_frame.setAlpha(0.5f);
				}
				else
				{
					previous_frame.setScaleType(ScaleType.CENTER_CROP);
					previous_frame.setImageBitmap(previousFrameBitmap);
					previous_frame.setAlpha(1f);
				}
			}
			addedPhotos = new ArrayList<String>();
		}

		return (rootView);
	}

	/**
	 * Shows the automatic controls (interval, focus lock, start, pause, finish, help, dim) or the
	 * manual ones (shoot, done, voice toggle), one set at a time.
	 */
	public void refreshUIforAutoMode()
	{
		if (isAutoMode)
		{
			pictureIntervalContainer.setVisibility(View.VISIBLE);
			lockFocus.setVisibility(View.VISIBLE);
			timelapse_start.setVisibility(View.VISIBLE);
			timelapse_pause.setVisibility(View.VISIBLE);
			timelapseFinish.setVisibility(View.VISIBLE);
			help.setVisibility(View.VISIBLE);
			dim.setVisibility(View.VISIBLE);
			timelapse_manual_shoot.setVisibility(View.GONE);
			timelapse_manual_done.setVisibility(View.GONE);
			toggle_voice_control.setVisibility(View.GONE);
		}
		else
		{
			// switch to manual mode, change view
			ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.lock_focus_msg), Toast.LENGTH_SHORT).show();
			pictureIntervalContainer.setVisibility(View.GONE);
			lockFocus.setVisibility(View.GONE);
			timelapse_start.setVisibility(View.GONE);
			timelapse_pause.setVisibility(View.GONE);
			timelapseFinish.setVisibility(View.GONE);
			help.setVisibility(View.GONE);
			dim.setVisibility(View.GONE);
			timelapse_manual_shoot.setVisibility(View.VISIBLE);
			timelapse_manual_done.setVisibility(View.VISIBLE);
			toggle_voice_control.setVisibility(View.VISIBLE);
			// Done stays disabled until the first manual shot creates the project folder, and
			// createProjectFolder then enables it.
			if (!((ActivityTimeLapse) getActivity()).hasCreatedFolder)
			{
				timelapse_manual_done.setEnabled(false);
				timelapse_manual_done.setAlpha(0.4f);
			}
		}
	}

	/**
	 * Switches to single autofocus only when the camera lists it; otherwise the camera keeps its
	 * default focus mode. The camera host calls it while adjusting preview parameters.
	 */
	public void setDefaultFocusMode(Camera.Parameters params)
	{
		List<String> supportedFocusModes = params.getSupportedFocusModes();
		if (supportedFocusModes != null && params != null) {
			if ( supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				Log.i(TAG, "setDefaultFocusMode: Parameters.FOCUS_MODE_AUTO");
			}
		}
	}

	/**
	 * The button text holds the state and shows the action a tap will perform: while it reads the
	 * no-beep label, beeping is on and a tap turns it off. Turning it on plays a sample beep.
	 */
	public void onBeepClick(View view)
	{
		Resources res = getActivity().getResources();
		if (res.getString(R.string.nobeep).equals(beep.getText()))
		{
			hasBeep = false;
			ToastCustomed.makeText(getActivity(), res.getString(R.string.beep), Toast.LENGTH_SHORT).show();
			((Button) view).setText(res.getString(R.string.beep));
		}
		else
		{
			hasBeep = true;
			ToastCustomed.makeText(getActivity(), res.getString(R.string.nobeep), Toast.LENGTH_SHORT).show();
			playBeep();
			((Button) view).setText(res.getString(R.string.nobeep));
		}
	}

	/**
	 * Uses the same label-as-state pattern. A brightness of -1 removes this window's override so
	 * the normal brightness returns, and 0.01 dims the window nearly to its minimum; only this
	 * activity's window is affected.
	 */
	public void onDimClick(View view)
	{
		Resources res = getActivity().getResources();
		if (res.getString(R.string.no_dim).equals(dim.getText()))
		{
			try {
				LayoutParams attrs = getActivity().getWindow().getAttributes(); 
				attrs.screenBrightness = -1;
				getActivity().getWindow().setAttributes(attrs);
				ToastCustomed.makeText(getActivity(), res.getString(R.string.screen_dim_disabled), Toast.LENGTH_SHORT).show();
				((Button) view).setText(res.getString(R.string.dim_screen));
			} catch (Exception e) {
				e.printStackTrace();
				ToastCustomed.makeText(getActivity(), res.getString(R.string.dim_screen_failed), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			try {
				LayoutParams attrs = getActivity().getWindow().getAttributes(); 
				attrs.screenBrightness = 0.01f;
				getActivity().getWindow().setAttributes(attrs);
				ToastCustomed.makeText(getActivity(), res.getString(R.string.screen_dim_enabled), Toast.LENGTH_SHORT).show();
				((Button) view).setText(res.getString(R.string.no_dim));
			} catch (Exception e) {
				e.printStackTrace();
				ToastCustomed.makeText(getActivity(), res.getString(R.string.dim_screen_failed), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Uses the label-as-state pattern: locking stops the autofocus before each automatic shot and
	 * enables tap to focus, and unlocking does the reverse.
	 */
	public void onLockFocus(View view)
	{
		Resources res = getActivity().getResources();
		Button button = (Button)view;
		if (button.getText().toString().equals(res.getString(R.string.lock_focus)))
		{
			// locking: stop auto focusing before each shot and allow tap to focus
			usingAutoFocus = false;
			usingTapToFocus = true;
			ToastCustomed.makeText(getActivity(), res.getString(R.string.lock_focus_msg), Toast.LENGTH_SHORT).show();
			button.setText(res.getString(R.string.unlock_focus));
		}
		else
		{
			usingAutoFocus = true;
			usingTapToFocus = false;
			ToastCustomed.makeText(getActivity(), res.getString(R.string.unlock_focus_msg), Toast.LENGTH_SHORT).show();
			button.setText(res.getString(R.string.lock_focus));
		}
	}

	/**
	 * Reads the camera's current exposure lock and applies the opposite. A missing camera raises a
	 * NullPointerException, a RuntimeException like a failed setParameters, so both end in the
	 * failure toast.
	 */
	public void onLockExposure(View view)
	{
		try {
			Camera camera = cameraView.camera;
			Camera.Parameters params = camera.getParameters();
			if (params.isAutoExposureLockSupported())
			{
				if (params.getAutoExposureLock())
				{
					params.setAutoExposureLock(false);
					camera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "Auto exposure enabled", Toast.LENGTH_SHORT).show();
				}
				else
				{
					params.setAutoExposureLock(true);
					camera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "Exposure is locked", Toast.LENGTH_SHORT).show();
				}
			} else {
				ToastCustomed.makeText(getActivity(), "Auto exposure lock is not supported", Toast.LENGTH_SHORT).show();
			}
		} catch (RuntimeException e) {
			ToastCustomed.makeText(getActivity(), "Lock exposure failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Works like onLockExposure, but for the auto white balance lock.
	 */
	public void onLockWhiteBalance(View view)
	{
		try {
			Camera camera = cameraView.camera;
			Camera.Parameters params = camera.getParameters();
			if (params.isAutoWhiteBalanceLockSupported())
			{
				if (params.getAutoWhiteBalanceLock())
				{
					params.setAutoWhiteBalanceLock(false);
					camera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "Auto white balance enabled", Toast.LENGTH_SHORT).show();
				}
				else
				{
					params.setAutoWhiteBalanceLock(true);
					camera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "White balance is locked", Toast.LENGTH_SHORT).show();
				}
			} else {
				ToastCustomed.makeText(getActivity(), "Auto white balance lock is not supported", Toast.LENGTH_SHORT).show();
			}
		} catch (RuntimeException e) {
			ToastCustomed.makeText(getActivity(), "Lock white balance failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sorts the supported picture sizes by width, largest first, records the largest, drops sizes
	 * with either side above 2000 and fills the size spinner. For example, 4000x3000, 1920x1080
	 * and 1280x720 give a maximum of 4000x3000 and two entries.
	 */
	public void configSpinners(Camera.Parameters params)
	{
		Log.i(TAG, "configSpinners");
		supportedPictureSizes = params.getSupportedPictureSizes();
		// Only widths are compared; the sort is stable, so sizes of equal width keep the camera's
		// order.
		Collections.sort(supportedPictureSizes, new Comparator<Camera.Size>()
		{

			@Override
			public int compare(Camera.Size o1, Camera.Size o2) {
				if (o1.width < o2.width) {
					return 1;
				}
				if (o1.width > o2.width) {
					return -1;
				}
				return 0;
			}
		});
		maxNativeSize = supportedPictureSizes.get(0); // largest, since the list is sorted by width descending

		// Removing through the iterator avoids a ConcurrentModificationException; if every size
		// exceeds 2000, the spinner ends up empty.
		for (Iterator<Camera.Size> iter = supportedPictureSizes.iterator(); iter.hasNext();)
		{
			Camera.Size size = iter.next();
			if (size.width > 2000 || size.height > 2000)
				iter.remove();
		}

		String[] sizes = new String[supportedPictureSizes.size()];
		for (int i = 0, isize = sizes.length; i < isize; i++)
		{
			sizes[i] = supportedPictureSizes.get(i).width + " x " + supportedPictureSizes.get(i).height;
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sizes);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pictureSizeSpinner.setAdapter(dataAdapter);
		// Restores earlier choices after the adapter is replaced; restoring the size fires its
		// listener, which marks the new size as pending for the polling loop.
		if (spinner_timelapse_interval_position >= 0)
			pictureIntervalSpinner.setSelection(spinner_timelapse_interval_position);
		if (spinner_timelapse_size_position >= 0)
			pictureSizeSpinner.setSelection(spinner_timelapse_size_position);
	}

	/**
	 * Camera host that supplies the library's settings and callbacks: which camera to open,
	 * preview and picture sizes, focus and shot handling, and how frames are saved.
	 */
	class BellaLiaCameraHost extends SimpleCameraHost
	{
		final Camera.ShutterCallback shutterCallback;

		public BellaLiaCameraHost(Context ctxt)
		{
			super(ctxt);
			shutterCallback = new Camera.ShutterCallback()
			{
				public void onShutter()
				{
				}
			};
		}

		@Override
		public boolean useFrontFacingCamera()
		{
			// Needs the arguments set by newInstance; without them getArguments returns null and
			// this throws.
			return (getArguments().getBoolean(USE_FFC));
		}

		@Override
		public void onCameraFail(FailureReason reason)
		{
			super.onCameraFail(reason);
			ToastCustomed.makeText(getActivity(), "Sorry, but you cannot use the camera now!", Toast.LENGTH_LONG).show();
		}

		@Override
		public Parameters adjustPreviewParameters(Parameters params)
		{
			// A maximum zoom of 0 means the camera cannot zoom, so the bar is disabled; otherwise
			// its range becomes 0 to the camera's maximum.
			if (params.getMaxZoom() == 0)
				zoom.setEnabled(false);
			else
			{
				zoom.setMax(params.getMaxZoom());
				zoom.setOnSeekBarChangeListener(MyCameraFragment.this);
			}

			Log.i(TAG, "adjustPreviewParameters()");
			flashMode = CameraUtils.findBestFlashModeMatch(params, Camera.Parameters.FLASH_MODE_OFF,
					Camera.Parameters.FLASH_MODE_RED_EYE, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON);

			// Read by tabToFocus, which adds a metering area only when the camera supports at
			// least one.
			if (params.getMaxNumMeteringAreas() > 0) // check that metering
														// areas are supported
				meteringAreaSupported = true;

			// Runs every time the library adjusts preview parameters, so the size list always
			// reflects the open camera.
			configSpinners(params);

			try {
				setDefaultFocusMode(params);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

			return super.adjustPreviewParameters(params);
		}
		@Override
		public Parameters adjustPictureParameters(PictureTransaction xact, Parameters parameters)
		{
			return (super.adjustPictureParameters(xact, parameters));
		}

		@Override
		public boolean useSingleShotMode()
		{
			// With single-shot mode off, the library restarts the preview after each capture so
			// the next frame can be taken.
			return (false);
		}

		@Override
		public RecordingHint getRecordingHint()
		{
			// Tells the camera the session takes still pictures only.
			return (RecordingHint.STILL_ONLY);
		}

		@Override
		public boolean useFullBleedPreview()
		{
			// The preview fills the whole view and may be cropped rather than letterboxed.
			return true;
		}

		@Override
		public boolean mirrorFFC()
		{
			return (true);
		}

		/**
		 * On first use it picks the largest supported size, which may be above the 2000 limit, and
		 * keeps it; after that it returns whatever the size spinner last chose.
		 */
		@Override
		public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters)
		{
			if (currentPictureSize == null) {
				currentPictureSize = CameraUtils.getLargestPictureSize(this, parameters);
				Log.i(TAG, "currentPictureSize: " + currentPictureSize.width + ", " + currentPictureSize.height);
				return currentPictureSize;
			}
			Log.i(TAG, "currentPictureSize: " + currentPictureSize.width + ", " + currentPictureSize.height);
			return currentPictureSize;
		}

		/**
		 * The first request picks the preview closest to 1280x720 in aspect ratio and ignores the
		 * view's own width and height; later the polling loop replaces the stored size.
		 */
		@Override
		public Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters)
		{
			if (currentPreviewSize == null) {
				currentPreviewSize = CameraUtils.getBestAspectPreviewSize(displayOrientation, 1280, 720, parameters);
			}

			Log.i(TAG, "preview size: " + currentPreviewSize.width + ", " + currentPreviewSize.height);
			return (currentPreviewSize);
		}

		@Override
		public void autoFocusAvailable()
		{
		}

		@Override
		public void autoFocusUnavailable()
		{
		}

		/**
		 * Runs after each autofocus, whether a tap or the shot timer started it. On API 17 and
		 * later it turns off the shutter sound when the camera allows it.
		 */
		@Override
		public void onAutoFocus(boolean success, Camera camera)
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(getCameraId(), info);
					if (info.canDisableShutterSound)
					{
						cameraView.camera.enableShutterSound(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideAutoFocusIndicator();
			// Tap to focus also ends here. Only an automatic recording that focuses before each
			// shot turns a completed focus into a shot; with focus locked the timer shoots without
			// focusing, so a tap only focuses.
			if (isAutoMode && isRecording == 1 && usingAutoFocus)
			{
				timeLapseShootOnce();
			}
		}

		@Override
		public void saveImage(PictureTransaction xact, byte[] image)
		{
			Log.i(TAG, "saveImage(PictureTransaction xact, byte[] image)");

			// The library saves the bytes; clearing isShooting afterwards allows the next capture.
			super.saveImage(xact, image);

			isShooting = false;
		}

		/**
		 * Saves one frame: portrait frames are rotated by -90 degrees, the bitmap is written to
		 * the project folder and its path recorded, and the UI thread then reloads the file as the
		 * overlay and plays the shot animation.
		 */
		@Override
		public void saveImage(PictureTransaction xact, Bitmap bitmap)
		{

			Log.i(TAG, "saveImage(PictureTransaction xact, Bitmap bitmap)");

			Bitmap savedBitmap = bitmap;
			try {
				// portrait frames are rotated to landscape
				if (bitmap.getWidth() < bitmap.getHeight()) {
					Log.i(TAG, "saveImage width " + bitmap.getWidth() + "  height " + bitmap.getHeight());
					savedBitmap = UtilsBellaLia.rotateBitmap(bitmap, -90);
					// The original is recycled only when rotation produced a new bitmap; a
					// landscape frame is the same object as savedBitmap and is recycled once,
					// after saving.
					bitmap.recycle();
				}
				final File photoPath = getPhotoPath();
				UtilsBellaLia.saveBitmapToFile(savedBitmap, photoPath);
				if (addedPhotos != null)
					addedPhotos.add(photoPath.getAbsolutePath());
				savedBitmap.recycle();
	
				// View changes are posted with runOnUiThread, because this method may run on a
				// thread other than the UI thread.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						double cameraRatio = (currentPreviewSize.width*1.00) / (currentPreviewSize.height);
						double pictureRatio = (currentPictureSize.width*1.00) / (currentPictureSize.height);
						previous_frame.setImageBitmap(null);
						if (previousFrameBitmap != null && !previousFrameBitmap.isRecycled())
						{
							previousFrameBitmap.recycle();
						}
						if (cameraRatio >= pictureRatio) {
							previousFrameBitmap = BitmapFactory.decodeFile(photoPath.getAbsolutePath());
						} else {
							previousFrameBitmap = BitmapFactory.decodeFile(photoPath.getAbsolutePath());
						}
						if (isUsingOnion) {
							previous_frame.setScaleType(ScaleType.CENTER_CROP);
							previous_frame.setImageBitmap(previousFrameBitmap);
							previous_frame.setAlpha(0.5f);
						} else {
							previous_frame.setScaleType(ScaleType.CENTER_CROP);
							previous_frame.setImageBitmap(previousFrameBitmap);	
							previous_frame.setAlpha(1f);
						}

						Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.photo_shot_push_down_out);
						a.setAnimationListener(new AnimationListener()
						{
							@Override
							public void onAnimationEnd(Animation animation) {
								if (isUsingOnion) {
									previous_frame.setAlpha(0.2f);
								} else {
									previous_frame.setImageResource(R.drawable.settings_empty_icon);
								}
								((ActivityTimeLapse) getActivity()).timelapseCount++;
								timelapseNumber.setText("" + ((ActivityTimeLapse) getActivity()).timelapseCount);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						previous_frame.startAnimation(a);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				if (savedBitmap != null && !savedBitmap.isRecycled()) {
					savedBitmap.recycle();
				}
			}

			// Cleared whether saving worked or threw, so an error never blocks later shots.
			isShooting = false;
		}

		@Override
		public Camera.ShutterCallback getShutterCallback()
		{
			return (shutterCallback);
		}

		/**
		 * Names the file by formatting the current time with dateformatLong and adding .jpg inside
		 * the project folder; returns null if the activity or its Global is gone.
		 */
		@Override
		public File getPhotoPath()
		{
			try {
				return (new File(((ActivityIAPBase) getActivity()).Global().tempProjectFolder, UtilsBellaLia.dateformatLong.format(new Date())
						+ ".jpg"));
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public boolean scanSavedImage()
		{
			// The library does not pass saved frames to the media scanner.
			return false;
		}
	}

	/**
	 * Casts the host activity; this throws if the activity does not implement Contract.
	 */
	Contract getContract()
	{
		return (Contract) getActivity();
	}

	public interface Contract
	{
		boolean isSingleShotMode();

		void setSingleShotMode(boolean mode);
	}

	/**
	 * Handles only changes the user makes; the bar is disabled until the library reports the zoom
	 * complete, so zoom requests do not pile up.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser)
		{
			zoom.setEnabled(false);
			zoomTo(zoom.getProgress()).onComplete(new Runnable()
			{
				@Override
				public void run()
				{
					zoom.setEnabled(true);
				}
			}).go();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Schedules the next automatic shot one interval after this one was requested and runs a
	 * countdown that updates every 100 ms; for example, 4200 ms left shows 4.2.
	 */
	private void autoShootNext()
	{
		if (takePictureHandler != null && takePictureRunnable != null && isRecording == 1)
		{
			takePictureHandler.postDelayed(takePictureRunnable, interval);
			timelapse_countdown.setVisibility(View.VISIBLE);
			new CountDownTimer(interval, 100)
			{
				public void onTick(long millisUntilFinished)
				{
					timelapse_countdown.setText(String.format("%.1f", millisUntilFinished / 1000f));
				}

				public void onFinish()
				{
					if (getActivity() == null)
						return;
					// When autofocus runs before the next shot, the countdown ends by showing the
					// focusing label instead of a number.
					if (usingAutoFocus)
						timelapse_countdown.setText(getActivity().getResources().getString(R.string.auto_focusing));
				}
			}.start();
		}
	}

	/**
	 * Set while a capture is in progress; it is cleared by either saveImage callback, by a capture
	 * that fails, or when the preview is not running.
	 */
	boolean isShooting = false;

	/**
	 * Takes one frame unless a capture is already running or the preview is off. It creates the
	 * project folder on the first shot, starts the capture, beeps, and during automatic recording
	 * schedules the next shot.
	 */
	public void timeLapseShootOnce()
	{
		if (isShooting) {
			return;
		}

		isShooting = true;
		if (cameraView == null || !cameraView.inPreview) {
			isShooting = false;
			return;
		}

		// Ends any focus run in progress, for example from a tap, before capturing.
		cameraView.camera.cancelAutoFocus();
		Log.i(TAG, "createProjectFolder();");
		createProjectFolder();
		PictureTransaction xact = new PictureTransaction(getCameraHost());
		// Asking for a bitmap only routes the frame through the bitmap saveImage, which rotates
		// the frame and updates the overlay.
		xact.needBitmap(true);
		xact.needByteArray(false);
		// takePicture may throw if the camera is in a bad state
		if (cameraView.inPreview) {
			try {
				takePicture(xact);
				playBeep();
				if (isAutoMode && isRecording == 1) {
					autoShootNext();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				isShooting = false;
				// Only this frame is lost: the recording goes on at the next interval.
				if (isAutoMode && isRecording == 1)
					autoShootNext();
			}
		}
	}

	/**
	 * Set by the camera host; focusAreaSize is the side of the tap square in view pixels before
	 * scaling.
	 */
	boolean meteringAreaSupported = false;
	final int focusAreaSize = 200;

	/**
	 * Focuses on a tapped point: a 200-pixel square becomes the focus area and a 300-pixel square,
	 * 1.5 times larger, the metering area, each at the maximum weight of 1000. Setting single
	 * autofocus replaces any other focus mode, and onAutoFocus hides the indicator when focus
	 * finishes.
	 */
	protected void tabToFocus(MotionEvent event)
	{
		if (cameraView == null || !cameraView.inPreview) {
			return;
		}

		cameraView.camera.cancelAutoFocus();
		Rect touchRect;
		Rect touchRectMeterArea;

		touchRect = calculateTapArea(event.getX(), event.getY(), 1f);
		touchRectMeterArea = calculateTapArea(event.getX(), event.getY(), 1.5f);

		Camera.Parameters params = cameraView.camera.getParameters();
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		ArrayList<Camera.Area> focusArea = new ArrayList<Camera.Area>();
		focusArea.add(new Camera.Area(touchRect, 1000));
		params.setFocusAreas(focusArea);

		if (meteringAreaSupported) {
			ArrayList<Camera.Area> meteringArea = new ArrayList<Camera.Area>();
			meteringArea.add(new Camera.Area(touchRectMeterArea, 1000));
			params.setMeteringAreas(meteringArea);
		}

		try {
			cameraView.camera.setParameters(params);
			autoFocus();
			showAutoFocusIndicator(event);

			Log.i(TAG, "cameraView focusRect: left = " + touchRect.left + ", top = " + touchRect.top
					+ ", right = " + touchRect.right
					+ ", bottom = " + touchRect.bottom);
		} catch (RuntimeException e) {
			// the error is only shown for the back camera
			if (!getArguments().getBoolean(USE_FFC)) {
				ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.tab_to_focus_error), Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Centers a 200x200 indicator on the tap by setting its top and left margins, which relies on
	 * its parent being a RelativeLayout.
	 */
	private void showAutoFocusIndicator(MotionEvent event)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) autofocus_indicator.getLayoutParams();

		int left = (int) event.getX();
		int top = (int) event.getY();

		int width = 200;
		int height = 200;
		params.setMargins(left - width / 2, top - height / 2, 0, 0);

		params.width = width;
		params.height = height;
		autofocus_indicator.setLayoutParams(params);
		autofocus_indicator.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.autofocus_indicator_scaledown);
		autofocus_indicator.startAnimation(anim);
	}

	private void hideAutoFocusIndicator()
	{
		autofocus_indicator.setVisibility(View.GONE);
	}

	// maps a tap on the view to the camera's -1000..1000 area coordinates
	private Rect calculateTapArea(float x, float y, float coefficient)
	{
		// Example: in a 1000x800 view, a tap at (100, 700) with coefficient 1 gives left 0 and top
		// 600 after clamping, which map to the rectangle (-1000, 500, -600, 1000). Clamping keeps
		// the square inside the view, so the mapped edges stay within -1000 to 1000.
		int focusAreaSize = (int) (this.focusAreaSize * coefficient);
		int left = clamp(((int) x) - focusAreaSize / 2, 0, cameraView.getWidth() - focusAreaSize);
		int top = clamp(((int) y) - focusAreaSize / 2, 0, cameraView.getHeight() - focusAreaSize);
		Rect rect = new Rect();
		rect.set(left * 2000 / cameraView.getWidth() - 1000,
				top * 2000 / cameraView.getHeight() - 1000,
				(left + focusAreaSize) * 2000 / cameraView.getWidth() - 1000,
				(top + focusAreaSize) * 2000 / cameraView.getHeight() - 1000);
		return rect;
	}

	/**
	 * The upper bound is tested first, so when max is below min every x above max returns max.
	 */
	private int clamp(int x, int min, int max)
	{
		if (x > max) return max;
		if (x < min) return min;
		return x;
	}

	/**
	 * Stores the chosen interval label in Global, where takePictureRunnable parses it before each
	 * automatic shot.
	 */
	public class SpinnerPictureIntervalOnItemSelectedListener implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int timelapse_interval_position, long id)
		{
			((ActivityIAPBase) getActivity()).Global().timelapse_interval = parent.getItemAtPosition(timelapse_interval_position)
					.toString();
			((ActivityIAPBase) getActivity()).Global().timelapse_interval_position = timelapse_interval_position;
			spinner_timelapse_interval_position = timelapse_interval_position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Stores the chosen size in Global and as currentPictureSize, and marks it pending so the
	 * polling loop applies it to the camera within about 300 ms.
	 */
	public class SpinnerPictureSizeOnItemSelectedListener implements OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int timelapse_size_position, long id)
		{
			((ActivityIAPBase)getActivity()).Global().timelapse_size = supportedPictureSizes.get(timelapse_size_position);
			((ActivityIAPBase)getActivity()).Global().timelapse_size_position = timelapse_size_position;
			currentPictureSize = supportedPictureSizes.get(timelapse_size_position);
			needToSetPictureParameters = true;
			spinner_timelapse_size_position = timelapse_size_position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
}
