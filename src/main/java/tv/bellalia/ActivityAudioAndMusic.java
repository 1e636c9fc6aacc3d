/*
 * Lets the user add a microphone recording and/or a chosen music track to a video, preview the
 * mix, and then pass the result on to TaskCombineAudioAndMovie. onCreate reads the video URI and
 * sections from the intent and sets up a MediaController that cannot be scrubbed. It then restores
 * the existing recording (audio.3gp) and the music path (stored in music.txt) from the temp
 * project folder. Recording runs after a countdown: the video plays muted with the music, the
 * microphone records, and the video's completion listener ends the recording and starts a preview.
 * Every recorder and player is released on pause and rebuilt on the next play.
 */
package tv.bellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import tv.bellalia.model.VideoSection;
import tv.bellalia.view.ToastCustomed;

public class ActivityAudioAndMusic extends ActivityIAPBase {
	private static final String LOG_TAG = "ActivityAudioAndMusic";
	/**
	 * Absolute path of the recorder's output, set from recordingFile each time startRecordingAudio
	 * runs.
	 */
	private static String mFileName;
	
    /**
     * Null when no recording is known; onCreate keeps it only if audio.3gp exists, and
     * startRecordingAudio points it at audio.3gp before that file is written.
     */
    private File recordingFile = null;
    /**
     * Set from the path saved in music.txt or from a picker result; checkAudioExist and
     * startPlayingAudio check that it exists before using it.
     */
    private File musicFile = null;
    /**
     * Played by startPlayingAudio only when it is non-null and the file exists.
     */
    private File originalAudioFile = null;
    private Uri videoUri = null;
    /**
     * Comes from the intent extra, or from ActivityMain.readSections when the extra is absent;
     * here it is only logged.
     */
    public ArrayList<VideoSection> sections = null;
    
    private MediaRecorder mRecorder = null;
    // playing
    private MediaPlayer mPlayerRecording = null;
    private MediaPlayer mPlayerMusic = null;
    private MediaPlayer mPlayerOiriginalAudio = null;
    
    private VideoView videoview = null;
    
    /**
     * Swapped in as the video's completion listener during recording, so the end of the video also
     * ends the recording and starts a preview.
     */
    private MediaPlayer.OnCompletionListener audioRecordCompleteListener = null;
    /**
     * Completion listener for plain playback: it releases the audio players and then detaches
     * itself from the video.
     */
    private MediaPlayer.OnCompletionListener audioPlayStopListener = null;
    
    /**
     * Request codes for the two picker activities; onActivityResult handles both the same way.
     */
    static final int SELECT_MUSIC = 901;
    static final int SEARCH_MUSIC = 902;

    /**
     * Read by the video's prepared listener to pick volume 1.0 (original sound) or 0.0 (muted);
     * playVideoOnly sets it before resume and start.
     */
    private boolean toPlayOriginalAudioInVideo;
    
    private ImageButton videoPlaybutton=null;
    private ImageButton audioRecordbutton=null;
    private ImageButton audioSearchLocalbutton=null;
    private ImageButton audioSearchOnlinebutton = null;
    private ImageButton audioSearchPicPacbutton=null;
    private Button skipAudioButton = null;
    private TextView audioHint=null;
    
    private View audio_delete_recording_button;
    private View audio_delete_music_button;	
    private MediaController controller;
    public View loading = null;
    public ProgressBar loading_progress = null;
    public TextView loading_progress_percentage;
    public TextView audio_record_countdown;
    
    @Override
    public void onBackPressed()
    {
    	// Finishes first and then sets the slide-right exit animation for that transition.
    	finish();
		overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Global().isGalleZo()){
            setContentView(R.layout.activity_audio);
        } else {
            setContentView(R.layout.activity_audio_gallezo);
        }

        UtilsBellaLia.applicationInit(this); 
        audio_record_countdown =  (TextView) findViewById(R.id.audio_record_countdown);
        audio_record_countdown.setVisibility(View.GONE);
        
        audio_delete_recording_button = findViewById(R.id.audio_delete_recording_button); 
        audio_delete_music_button = findViewById(R.id.audio_delete_music_button); 
        
        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        loading_progress = (ProgressBar) findViewById(R.id.loading_progress);
        loading_progress.setVisibility(View.GONE);
        loading_progress_percentage = (TextView) findViewById(R.id.loading_progress_percentage); 
        loading_progress_percentage.setVisibility(View.GONE);

        videoview = (VideoView)findViewById(R.id.video);
        
        videoUri = (Uri) getIntent().getParcelableExtra("uri");
    	File tempProjectFolder;

		// The project folder is taken from the video's parent directory only if none is set. For
		// example, a path ending in /proj/movie.mp4 gives the folder /proj.
		if (Global().tempProjectFolder == null) { 
    		tempProjectFolder = new File (videoUri.getPath()).getParentFile();
    		Global().tempProjectFolder = tempProjectFolder; 
    	}
        
        
        sections = (ArrayList<VideoSection>)getIntent().getSerializableExtra("sections");

        // Falls back to the sections that ActivityMain persisted when the intent carries none.
        if (sections == null) {
        	sections = ActivityMain.readSections(Global());
        }
        
        
        if (sections != null) {
        	for (int i=0;i<sections.size();i++) {
        		Log.i("ActivityIAPBase", "======= section "+i+" ======= \n"+sections.get(i));
        	}
        }

		// In the custom controller, show() disables the controls and hides the parent of the
		// platform's "rew" button. It looks up that id at runtime and skips the step when the id
		// is 0. It then calls show(0), which keeps the bar visible until hide() is called. Back
		// key events finish the hosting activity before the default dispatch runs.
		controller = new MediaController(this, false) {
			@Override
			public void hide() {
				super.hide();
			}

			@Override
			public void show() {
				controller.setEnabled(false);
				int id = getResources().getIdentifier("rew", "id", "android");
				if (id > 0) {
					View button = (View) controller.findViewById(id)
							.getParent();
					button.setVisibility(View.INVISIBLE);
				}
				show(0);

			}

			@Override
			public void setMediaPlayer(
					android.widget.MediaController.MediaPlayerControl player) {
				super.setMediaPlayer(player);
			}

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					((Activity) getContext()).finish();
				}
				return super.dispatchKeyEvent(event);
			}

		};
		

		// Runs each time the video is prepared. It applies the volume chosen through
		// toPlayOriginalAudioInVideo and stores the video length in Global().duration_video. It
		// also rewinds, shows the controller, and disables the platform progress bar; the touch
		// listener returns true so every touch on it is consumed.
		MediaPlayer.OnPreparedListener videoviewPreparedListener = new MediaPlayer.OnPreparedListener() {
			private boolean hasHideButtons = false;

			@Override
			public void onPrepared(MediaPlayer mp) {
				
				Log.i(LOG_TAG, "onPrepared videoview");
				if (toPlayOriginalAudioInVideo) {
					if (mp != null) {
						mp.setVolume(1.0f, 1.0f);
					}
				} else {
					if (mp != null) {
						mp.setVolume(0.0f, 0.0f);
					}
				}
				
				Global().duration_video = videoview.getDuration();
				videoview.seekTo(0);
				controller.show();

				// disabled seekbar
				int id = getResources().getIdentifier(
						"mediacontroller_progress", "id", "android");
				if (id > 0) {

					final SeekBar seekbar = (SeekBar) (controller
							.findViewById(id));
					seekbar.setEnabled(false);
					seekbar.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});

				}
			}
		};

		
		// The controller and VideoView are linked in both directions and anchored, so the
		// controller can drive and follow the video.
		videoview.setOnPreparedListener(videoviewPreparedListener);
		videoview.setMediaController(controller);
		controller.setMediaPlayer(videoview);
		controller.setAnchorView(videoview);

		// Without a URI the view gets no source, and no prepared callback follows.
		if (videoUri != null) {
			videoview.setVideoURI(videoUri);
			videoview.requestFocus();
		}
		
		// Stops the recorder first so that audio.3gp is finalized, then previews the video with
		// the new recording and the music.
		audioRecordCompleteListener = new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				stopRecordingAudio();
				onPreviewClick(null);
			}
		};
		
		audioPlayStopListener = new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				stopPlayingAudio();
				videoview.setOnCompletionListener(null);
			}
		};

		// Keeps a reference only if an earlier session left a recording in the project folder.
		recordingFile = new File(Global().tempProjectFolder, "audio.3gp");
		if(!recordingFile.exists()){
			recordingFile = null;
		}
		// retrieveMusic returns null when music.txt is missing or empty, and in that case
		// musicFile stays null.
		String musicFileName = retrieveMusic();
        if(musicFileName!=null){
        	musicFile = new File(musicFileName);
        }
		videoPlaybutton = (ImageButton) findViewById(R.id.videoPlaybutton);
		videoPlaybutton.setEnabled(true);
		
        audioRecordbutton = (ImageButton) findViewById(R.id.audio_recordbutton);
        audioRecordbutton.setEnabled(true);
        
        audioSearchLocalbutton = (ImageButton) findViewById(R.id.audioSearchLocalbutton);
        audioSearchLocalbutton.setEnabled(true);
        audioSearchOnlinebutton = (ImageButton) findViewById(R.id.audioSearchOnlinebutton);
        audioSearchOnlinebutton.setEnabled(true);
        audioSearchPicPacbutton = (ImageButton) findViewById(R.id.audioSearchPicPacbutton);
        audioSearchPicPacbutton.setEnabled(true);
          
        skipAudioButton = (Button) findViewById(R.id.skipAudioButton);
        
        audioHint = (TextView) findViewById(R.id.audio_hint);
        // Sets the delete buttons' state to match the files found above.
        checkAudioExist();
        
        // In this build, the online-search button is removed and the delete-music button gets
        // layout weight 2.0.
        if(Global().isStopmotionCN()) {
        	audioSearchOnlinebutton.setVisibility(View.GONE);
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)audio_delete_music_button.getLayoutParams();
        	params.weight = 2.0f;
        	audio_delete_music_button.setLayoutParams(params);
        }

    }

	
	/**
	 * Recorder and players hold native resources, so all of them are released whenever the
	 * activity pauses. They are recreated on the next play, and a recording in progress ends.
	 */
	@Override
    public void onPause() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
        }

        if (mPlayerRecording != null) {
            mPlayerRecording.release();
            mPlayerRecording = null;
        }
        
        if (mPlayerMusic != null) {
            mPlayerMusic.release();
            mPlayerMusic = null;
        }
        
        if (mPlayerOiriginalAudio != null) {
            mPlayerOiriginalAudio.release();
            mPlayerOiriginalAudio = null;
        }
        // Hides the controller, which show() had set to stay visible with show(0).
        controller.hide();
        super.onPause();
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// After a pause, the file states are refreshed. The buttons are re-enabled because onPause
		// ends a recording without calling stopRecordingAudio, which would otherwise restore them.
		checkAudioExist();
		enableAllButtons();
	}
	
	
	/**
	 * Each delete button is enabled, fully opaque and visible when its file exists. Otherwise it
	 * is disabled, drawn at 0.4 alpha and made invisible, but it keeps its layout space.
	 */
	public void checkAudioExist(){
		audioHint.setText(getResources().getString(R.string.audio_exist));
		if(recordingFile!=null && recordingFile.exists()){
			audioHint.setVisibility(View.VISIBLE);
		}
		else{
			audioHint.setVisibility(View.GONE);
		}
		
		// Whatever the branch above chose, the hint ends hidden here; startRecordingAudio is what
		// shows it.
		audioHint.setVisibility(View.GONE);
		
		if(recordingFile!=null && recordingFile.exists()){
			audio_delete_recording_button.setEnabled(true);
			audio_delete_recording_button.setAlpha(1.0f);
			audio_delete_recording_button.setVisibility(View.VISIBLE);
		}
		else{			
			audio_delete_recording_button.setEnabled(false);
			audio_delete_recording_button.setAlpha(0.4f);
			audio_delete_recording_button.setVisibility(View.INVISIBLE);
		}
		if(musicFile!=null && musicFile.exists()){
			audio_delete_music_button.setEnabled(true);
			audio_delete_music_button.setAlpha(1.0f);
			audio_delete_music_button.setVisibility(View.VISIBLE);
		}
		else{         
			audio_delete_music_button.setEnabled(false);
			audio_delete_music_button.setAlpha(0.4f);
			audio_delete_music_button.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The clicked view must carry a String tag, "recording" or "music"; a null tag throws at the
	 * equals call. A confirmation dialog is shown only when the matching file exists, and "no"
	 * does nothing.
	 */
	public void onDeleteAudioClick(View v){
		final Resources resource = getResources();
		
		String tag = (String) v.getTag();
		if(tag.equals("recording")) {
			final File f = new File(Global().tempProjectFolder, "audio.txt");
			
			// Re-points recordingFile at audio.3gp, so the existence check reflects the disk and
			// not a stale or null reference.
			recordingFile = new File(Global().tempProjectFolder, "audio.3gp");
			if(recordingFile.exists()) {

				new AlertDialog.Builder(ActivityAudioAndMusic.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle( resource.getString(R.string.cancel_recording))
				.setMessage(resource.getString(R.string.cancel_recording_msg))
				.setPositiveButton(resource.getString(R.string.yes), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						// Confirming removes audio.txt (if present) and audio.3gp, clears the
						// reference, refreshes the buttons and stops any playback that still uses
						// the file.
						if(f.exists()) {
							f.delete();
						}
						recordingFile.delete();
						recordingFile = null;
						checkAudioExist();
						stopPlayingAudio();
					}

				})
				.setNegativeButton(resource.getString(R.string.no), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{      
					}

				})
				.show(); 
			}
		
        } 
		if(tag.equals("music")) {
			// For music, only the pointer file music.txt is deleted. The track it named stays on
			// disk, and clearing musicFile stops it from being played or combined.
			final File f = new File(Global().tempProjectFolder, "music.txt");
			
			if(f.exists()) {
				new AlertDialog.Builder(ActivityAudioAndMusic.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle( resource.getString(R.string.cancel_music))
				.setMessage(resource.getString(R.string.cancel_music_msg))
				.setPositiveButton(resource.getString(R.string.yes), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{ 
						f.delete();
						musicFile = null;
						checkAudioExist();
						stopPlayingAudio();
					}

				})
				.setNegativeButton(resource.getString(R.string.no), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{    
					}

				})
				.show(); 
			}
		}
	}
	
	/**
	 * Greys out (alpha 0.4) and disables the play, record and three music-source buttons, and
	 * removes the skip button. The delete buttons are left to checkAudioExist.
	 */
	public void disableAllButtons(){
		videoPlaybutton.setEnabled(false);
		videoPlaybutton.setAlpha(0.4f);
		
		audioRecordbutton.setEnabled(false);
		audioRecordbutton.setAlpha(0.4f);
		
		audioSearchLocalbutton.setEnabled(false);
		audioSearchLocalbutton.setAlpha(0.4f);
		audioSearchOnlinebutton.setEnabled(false);
		audioSearchOnlinebutton.setAlpha(0.4f);
		audioSearchPicPacbutton.setEnabled(false);
		audioSearchPicPacbutton.setAlpha(0.4f);
		
		skipAudioButton.setVisibility(View.GONE);
	}
	
	/**
	 * The reverse of disableAllButtons: full opacity, enabled, and the skip button shown again.
	 */
	public void enableAllButtons(){
		videoPlaybutton.setEnabled(true);
		videoPlaybutton.setAlpha(1.0f);
		
		audioRecordbutton.setEnabled(true);
		audioRecordbutton.setAlpha(1.0f);
		
		audioSearchLocalbutton.setEnabled(true);
		audioSearchLocalbutton.setAlpha(1.0f);
		audioSearchOnlinebutton.setEnabled(true);
		audioSearchOnlinebutton.setAlpha(1.0f);
		audioSearchPicPacbutton.setEnabled(true);
		audioSearchPicPacbutton.setAlpha(1.0f);
		
		skipAudioButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rewinds and stores the volume choice before resume and start, so the prepared listener
	 * applies it when the player is ready.
	 */
	public void playVideoOnly(boolean playOriginalAudioInVideo){
		videoview.seekTo(0);
		toPlayOriginalAudioInVideo = playOriginalAudioInVideo;
		videoview.resume();
		videoview.start();
	}
	
	/**
	 * Rewinds and stops playback; the next playVideoOnly starts again from position 0.
	 */
	public void stopVideoOnly(){
		videoview.seekTo(0);
		videoview.resume();
		videoview.stopPlayback();
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // On RESULT_OK the "music_path" extra becomes the music file. It is saved to music.txt, the
	  // buttons are refreshed and a preview starts. Other result codes leave musicFile unchanged.
	  // With RESULT_OK, data must be non-null.
	  if (requestCode == SELECT_MUSIC) {
	     if (resultCode == RESULT_OK) {
	    	 String returnString = data.getStringExtra("music_path");
	    	 Log.i(LOG_TAG, "SELECT_MUSIC: "+returnString);
	    	 musicFile = new File(returnString);
	    	 rememberMusic();
	    	 checkAudioExist();
	    	 onPreviewClick(null);
	    	 
	     }
	  }
	  else if (requestCode == SEARCH_MUSIC) {
		     if (resultCode == RESULT_OK) {
		    	 String returnString = data.getStringExtra("music_path");
		    	 Log.i(LOG_TAG, "SEARCH_MUSIC: "+returnString);
		    	 musicFile = new File(returnString);
		    	 rememberMusic();
		    	 checkAudioExist();
		    	 onPreviewClick(null);
		    	 
		     }
		  }
	}
	
	 /**
	  * Opens the online search picker with an upward push animation and no exit animation; its
	  * result returns under SEARCH_MUSIC.
	  */
	 public void onSearchMusicClick(View v) {
		 	trackEvent("audio", "audio-click", "audio-click-searchSoundCloud");
		    Intent intent = new Intent(this, ActivitySearchOnlineMusic.class);
		    startActivityForResult(intent, SEARCH_MUSIC);
		    overridePendingTransition(R.anim.push_up_in, 0);
	 }
	 
	 /**
	  * Opens the local music picker; its result returns under SELECT_MUSIC.
	  */
	 public void onSelectMusicClick(View v) {
		 	trackEvent("audio", "audio-click", "audio-click-local");
		    Intent intent = new Intent(this, ActivitySelectMusic.class);
		    startActivityForResult(intent, SELECT_MUSIC);
		    overridePendingTransition(R.anim.push_up_in, 0);
	 }
	 
	 public void onSelectBellaLiaClick(View v) {
		 trackEvent("audio", "audio-click", "audio-click-bellalia");
		 Intent intent = new Intent(this, ActivitySearchBellaLiaMusic.class);
		 // The BellaLia picker shares the SEARCH_MUSIC request code.
		 startActivityForResult(intent, SEARCH_MUSIC);
		 overridePendingTransition(R.anim.push_up_in, 0);
	 }
	 
	 public void onBackClick(View v){
    	onBackPressed();
     }
	 
	 /**
	  * Opens the add-audio help page, built from the server URL and the /help-add-audio path, in
	  * the in-app web view.
	  */
	 public void onHelpClick(View v){
		 	trackEvent("help", "help-audio", null);
	    	Intent intent = new Intent(this, ActivityWebView.class);
	    	intent.putExtra("url", UtilsBellaLia.getServerUrl(this) + "/help-add-audio");
	    	startActivity(intent);
	    }
	
	 
	 /**
	  * A grant under request code 122 re-runs onRecordClick, so recording continues after the
	  * permission dialog. Only the first result entry is checked, and a denial does nothing.
	  */
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	 	switch(requestCode){
	 	case 122:
	 		if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
	 			onRecordClick(null);
	 		}
	 		break;
	 	}
	 }
	 
	 /**
	  * Any running audio and video are stopped first, so nothing keeps playing through the
	  * countdown. If the permission is not yet available the method returns, and the permission
	  * result re-enters it.
	  */
	 public void onRecordClick(View v) {
		 	stopPlayingAudio();
		 	stopVideoOnly();
		 	if(!requestPermissionRecordAudioIfNeeded()) {
		 		return;
		 	}

		 	// 3 second countdown before recording starts
		 	new CountDownTimer(3000, 100) {
		 	    @Override
		 	    public void onTick(long millisUntilFinished) {
					if(isFinishing()) return;
					audio_record_countdown.setVisibility(View.VISIBLE);
		 	        // Shows whole seconds rounded up. For example, 2950 ms left gives 2 + 1 = 3,
		 	        // 1950 ms gives 2, and 950 ms gives 1.
		 	        audio_record_countdown.setText(String.format("%d", (millisUntilFinished / 1000) + 1));
		 	    }
		 	    @Override
		 	    public void onFinish() {
					// This stops a recorder and players from starting for an activity that is
					// closing, or that was left during the countdown (they would run in the
					// background).
					if(isFinishing()) return;
		 			audio_record_countdown.setVisibility(View.GONE);
					// Recording starts only if the activity is still in the foreground when the
					// countdown ends.
					if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
		 	        // The video plays muted and the music starts without the previous recording,
		 	        // since audio.3gp is about to be rewritten. The recorder starts next. Last,
		 	        // the completion listener is replaced, so the end of the video stops the
		 	        // recording instead of just the players.
		 	        playVideoOnly(false);
					videoview.setOnCompletionListener(audioPlayStopListener);
					startPlayingAudio(false);
					startRecordingAudio();
					videoview.setOnCompletionListener(audioRecordCompleteListener);

		 	    }
		 	}.start();
	    	
	    }
	 
	 

	    /**
	     * Plays the video with its own sound and, when present, the recording and the music from
	     * the start.
	     */
	    public void onPlayVideoClick(View v){
	    	playVideoOnly(true);
	    	videoview.setOnCompletionListener(audioPlayStopListener);
	    	startPlayingAudio(true);
	    	
	    }
	    
	    /**
	     * Does the same as onPlayVideoClick; it is also called after a pick and at the end of a
	     * recording.
	     */
	    public void onPreviewClick(View v){
	    	playVideoOnly(true);
	    	videoview.setOnCompletionListener(audioPlayStopListener);
	    	startPlayingAudio(true);
	    	
	    }
	    
	    /**
	     * With neither a recording nor music on disk, the step counts as a skip and nulls are
	     * passed. Otherwise both references are passed as they stand, so one of them may still be
	     * null.
	     */
	    public void onCombineAudioClick(View v){
	    	if(recordingFile==null || !recordingFile.exists()){
	    		if(musicFile==null || !musicFile.exists()){
	    			trackEvent("audio", "audio-skip", null);
	    			//skip waitting page
	    			new TaskCombineAudioAndMovie(this, videoUri, null, null).execute();
	    			return;
	    		}
	    	}
	    	
	    	new TaskCombineAudioAndMovie(this, videoUri, recordingFile, musicFile).execute();
	    }
	    
	    /**
	     * Combines with no added audio whatever files exist, and logs the same skip event.
	     */
	    public void onSkipAudioClick(View v){
    		trackEvent("audio", "audio-skip", null);
	    	//skip audio, and go to waiting page
	    	new TaskCombineAudioAndMovie(this, videoUri, null, null).execute();
	    	return;
	    }
	
	/* Recorder & Player code */
	/* **************************************************************************** */
	class RecordButton extends Button {
        boolean mStartRecording = true;

        OnClickListener clicker = new OnClickListener() {
            public void onClick(View v) {
                onRecord(mStartRecording);
                if (mStartRecording) {
                    setText("Stop recording");
                } else {
                    setText("Start recording");
                }
                mStartRecording = !mStartRecording;
            }
        };

        public RecordButton(Context ctx) {
            super(ctx);
            setText("Start recording");
            setOnClickListener(clicker);
        }
    }
	
	/**
	 * Maps a start/stop flag to the recorder methods.
	 */
	private void onRecord(boolean start) {
        if (start) {
        	startRecordingAudio();
        } else {
        	stopRecordingAudio();
        }
    }

    /**
     * Maps a start/stop flag to the player methods, including the recording on start.
     */
    private void onPlay(boolean start) {
        if (start) {
        	startPlayingAudio(true);
        } else {
        	stopPlayingAudio();
        }
    }
	
	
	/**
	 * Each source is played only if its file exists, and any old player for it is released before
	 * a new one is built. prepare() runs synchronously on the calling thread. Only IOException is
	 * caught, so a failing source is logged and the rest still start.
	 */
	private void startPlayingAudio(boolean includeRecording) {
		if(includeRecording){
	        if(recordingFile!=null&&recordingFile.exists()){
	        	if(mPlayerRecording != null){
	        		mPlayerRecording.release();
	        		mPlayerRecording = null;
	        	}
	    		try {
	    			mPlayerRecording = new MediaPlayer();
	    			mPlayerRecording.setDataSource(recordingFile.getAbsolutePath());
	    			mPlayerRecording.prepare();
	    			mPlayerRecording.start();
	    			// Recording and music play at 0.8 volume on both channels; the original-audio
	    			// player keeps the default.
	    			mPlayerRecording.setVolume(Float.parseFloat("0.8"), Float.parseFloat("0.8"));
					Global().duration_audio = mPlayerRecording.getDuration();
	    		} catch (IOException e) {
	    			Log.e(LOG_TAG, "play recording failed");
	    		}
	    	}
		}
    	
    	if(musicFile!=null&&musicFile.exists()){
        	if(mPlayerMusic != null){
        		mPlayerMusic.release();
        		mPlayerMusic = null;
        	}
    		try {
    			mPlayerMusic = new MediaPlayer();
    			mPlayerMusic.setDataSource(musicFile.getAbsolutePath());
    			mPlayerMusic.prepare();
    			mPlayerMusic.start();
    			mPlayerMusic.setVolume(Float.parseFloat("0.8"), Float.parseFloat("0.8"));
    			// Overwrites the value the recording set, so when music exists
    			// Global().duration_audio holds the music length.
    			Global().duration_audio = mPlayerMusic.getDuration();
    		} catch (IOException e) {
    			Log.e(LOG_TAG, "play music failed");
    		}
    	}
    	if(originalAudioFile!=null&&originalAudioFile.exists()){
        	if(mPlayerOiriginalAudio != null){
        		mPlayerOiriginalAudio.release();
        		mPlayerOiriginalAudio = null;
        	}
    		try {
    			mPlayerOiriginalAudio = new MediaPlayer();
    			mPlayerOiriginalAudio.setDataSource(originalAudioFile.getAbsolutePath());
    			mPlayerOiriginalAudio.prepare();
    			mPlayerOiriginalAudio.start();
    		} catch (IOException e) {
    			Log.e(LOG_TAG, "play original audio failed");
    		}
    	}
    
    }

    /**
     * Players are released instead of paused, so each play builds fresh players from the start of
     * their files.
     */
    private void stopPlayingAudio() {
    	Log.i(LOG_TAG, "stopPlayingAudio");
    	
        if(mPlayerRecording != null){
        	mPlayerRecording.release();
        	mPlayerRecording = null;
        }

        if(mPlayerMusic != null){
        	mPlayerMusic.release();
        	mPlayerMusic = null;
        }

        if(mPlayerOiriginalAudio != null){
        	mPlayerOiriginalAudio.release();
        	mPlayerOiriginalAudio = null;
        }
    }

    /**
     * Stops a second recorder from being created while one is active.
     */
    private boolean isRecording = false;
    
    private void startRecordingAudio() {
    	
    	// A second start while recording only shows a toast. The flag is cleared in
    	// stopRecordingAudio, in onPause or when a start fails.
    	if(isRecording){
    		ToastCustomed.makeText(this, "Recording... Please wait until the video is finished", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	isRecording = true;
    	
    	// Locks the controls for the whole recording; stopRecordingAudio or onResume re-enables
    	// them.
    	disableAllButtons();
    	
    	
    	// Each recording reuses audio.3gp in the project folder.
    	recordingFile = new File(Global().tempProjectFolder, "audio.3gp");
        mFileName = recordingFile.getAbsolutePath();
        
        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare. The settings are microphone input, 44100 Hz, 96000 bit/s, a 3GPP
        // container and AAC audio.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(96000);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
			// The UI switches to the in-progress state only after prepare succeeds and before
			// start.
			mRecorder.prepare();
			audioRecordbutton.setEnabled(false);
			audioRecordbutton.setAlpha(0.4f);
			audioHint.setVisibility(View.VISIBLE);
			audioHint.setText(getResources().getString(R.string.audio_recording_in_progress));
			
			mRecorder.start();
			trackEvent("audio", "audio-click", "audio-click-record");

			
		} catch (IOException e) {
			// On failure the flag is cleared so a later attempt can start, the recorder is
			// released and the completion listener is dropped.
			isRecording = false;
			mRecorder.release();
			mRecorder = null;
			Log.e(LOG_TAG, "prepare() failed");
			videoview.setOnCompletionListener(null);
			ToastCustomed.makeText(this, getResources().getString(R.string.audio_record_failed), Toast.LENGTH_LONG).show();
		} catch(IllegalStateException e){
			isRecording = false;
			mRecorder.release();
			mRecorder = null;
			Log.e(LOG_TAG, "prepare() failed");
            videoview.setOnCompletionListener(null);
            ToastCustomed.makeText(this, getResources().getString(R.string.audio_record_failed), Toast.LENGTH_LONG).show();
        } catch(RuntimeException e){
        	isRecording = false;
        	mRecorder.release();
        	mRecorder = null;
        	Log.e(LOG_TAG, "prepare() failed");
			videoview.setOnCompletionListener(null);
			ToastCustomed.makeText(this, getResources().getString(R.string.audio_record_failed), Toast.LENGTH_LONG).show();
		}
        
    }
    /**
     * isRecording is cleared and the controls restored even if stop() throws
     * IllegalStateException. Refreshing the buttons lets the new audio.3gp enable the
     * delete-recording button.
     */
    private void stopRecordingAudio() {
        
    	try{
	        if(mRecorder != null){
	        	mRecorder.stop();
	            mRecorder.release();
	            mRecorder = null;
	        }
    	} catch(IllegalStateException exception) {
    		exception.printStackTrace();
    	}
    	 isRecording = false;
    	 enableAllButtons();
         checkAudioExist();
    }
    
    
    /**
     * Overwrites music.txt with the music file's absolute path as one line, and only when that
     * file exists; the path is read back by retrieveMusic.
     */
    public void rememberMusic(){
    	if(musicFile!=null && musicFile.exists()){
    		try {
    			File f = new File(Global().tempProjectFolder, "music.txt");
    			PrintWriter p = new PrintWriter(f);
    			p.println(musicFile.getAbsolutePath());
    			p.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
    	}
    }
    
    /**
     * Returns the first line of music.txt, or null when the file is missing or empty.
     */
    public String retrieveMusic(){
    	String musicFileName =null;
    	try {
			File f = new File(Global().tempProjectFolder, "music.txt");
			if(!f.exists()){
				return null;
			}
			Scanner s = new Scanner(f);
			if ( s.hasNextLine() ) musicFileName = s.nextLine();
			s.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	return musicFileName;
    }

}
