/*
 * Shows the slideshow start screen and sends each button tap to another screen, with the same
 * picked and recorded video paths: a picked Uri goes to ActivityMain, and a recording is written
 * to a file whose Uri is kept in videoUri across recreation and media-scanned before a request is
 * queued. onCreate checks the stored version name, warns when free storage is 300 MB or less,
 * fills projectsButton's label from the folder count in Global().tempFolder and sets a custom
 * typeface on the title. onResume refreshes that label, and the previous-projects button recounts
 * the folders so that it opens the list only when it is not empty.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.bellalia.view.ToastCustomed;

public class ActivityStartSlideshow extends ActivityIAPBase {
	/**
	 * onActivityResult matches these codes to tell a picked video from a recording, so they must
	 * stay distinct.
	 */
	static final int CAPTURE_VIDEO = 908;
	static final int PICK_VIDEO = 909;
	static final String TAG = "ActivityStartSlideshow";

 	public TextView videoNumberView = null;
 	public PackageInfo pInfo = null;
 	/**
 	 * Assigned before the camera is launched and read in onActivityResult; it is saved and
 	 * restored through the Bundle so the recording can still be found after recreation.
 	 */
 	public Uri videoUri = null;
 	Button projectsButton = null;
    public TextView start_title;
    
	/**
	 * firstLaunch chooses between two messages; the single button only closes the dialog.
	 */
	public void showVersionChangeDialog(boolean firstLaunch) {
        String titleMessage = getResources().getString(2131165555);
        String alertMessage = firstLaunch ? getResources().getString(2131165551) : getResources().getString(2131165553);
        Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(titleMessage)
		.setMessage(alertMessage) 
		.setPositiveButton(getResources().getString(2131165393), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}})
		.create();
        // fixed height, background not dimmed
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.height = 350;
        // Masking with the inverted flag turns off dimming without touching the window's other
        // flags.
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
        dialog.show();
	}

	/**
	 * Broadcasts a launcher request for a home-screen shortcut that opens this activity with
	 * ACTION_MAIN; "duplicate" set to false asks the launcher not to add it twice.
	 */
	public void addShortcutToLauncher() {
		Log.i(TAG, "addShortcutToLauncher");
		Intent myShortcutIntent;
		myShortcutIntent = new Intent(getApplicationContext(), ActivityStartSlideshow.class);
		myShortcutIntent.setAction(Intent.ACTION_MAIN);
	    Intent addIntent = new Intent();
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myShortcutIntent);
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
	    addIntent.putExtra("duplicate", false);
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
	            Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
	    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	    getApplicationContext().sendBroadcast(addIntent);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera app may outlive this activity: the file that it records into comes back.
		if (savedInstanceState != null)
			videoUri = savedInstanceState.getParcelable(SAVE_VIDEO_URI);
        // check app version
        try {
            // No stored name shows the first-launch text, a changed name shows the update text,
            // and a match shows nothing. The preference is written first, so after "2.0" replaces
            // "1.9" the next start matches and stays silent.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName_get = UtilsBellaLia.getPrefrenceVersionName(this);
            if(versionName_get == null) {
           	 	UtilsBellaLia.setPreference(this, "version-name", pInfo.versionName);
           	 	showVersionChangeDialog(true);
            } else if(!versionName_get.equals(pInfo.versionName)) {
           	 	UtilsBellaLia.setPreference(this, "version-name", pInfo.versionName);
           	 	showVersionChangeDialog(false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // check storage size
        long storageSize = UtilsBellaLia.getStorageAvailable();
        Log.i(TAG, "availableStorage: " + storageSize + " MB");
        if(storageSize <= 300L) {
        	if(Global().hasPopStorageWarning == false) {
        		Global().hasPopStorageWarning = true;
        		popDialogGeneral(getResources().getString(R.string.alert_title_storage_not_enough), getResources().getString(R.string.alert_message_storage_not_enough));
        	} else {
        		ToastCustomed.makeText(this, getResources().getString(R.string.alert_message_storage_not_enough_simple), Toast.LENGTH_LONG).show();
        	}
        }
        
        // The layout has to be set before findViewById runs.
        setContentView(R.layout.activity_start_slideshow);

        // Called before Global().tempFolder is used for the count.
        UtilsBellaLia.applicationInit(this);
        
        projectsButton = (Button)findViewById(R.id.start_previous_project);
        int numberOfFiles = 0;
        // listFiles returns null for a missing or unreadable directory; the resulting
        // NullPointerException leaves the count at 0 and shows a storage toast.
        try {
        	numberOfFiles = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
        } catch (NullPointerException e) {
        	ToastCustomed.makeText(this, "Something wrong. Check your storage.", Toast.LENGTH_LONG).show();
        }

        // With four matching folders the button shows start_projects_1 formatted with 4; with none
        // it shows the new-clip text.
        if(numberOfFiles > 0) {
            projectsButton.setText(getResources().getString(R.string.start_projects_1, numberOfFiles));
        } else {
            projectsButton.setText(getResources().getString(R.string.start_new_clip));
        }
        
       start_title = (TextView)findViewById(R.id.start_title);
       // Requires the title view from the layout set above.
       start_title.setTypeface(Global.getTypeface(this, "Playball-Regular.ttf"));
	}
	
	private static final String SAVE_VIDEO_URI = "SAVE_VIDEO_URI";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the recording target so that onCreate can restore it if the activity is recreated
		// while the camera app is open.
		outState.putParcelable(SAVE_VIDEO_URI, videoUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Recounts on each resume so the label reflects changes made on other screens; errors are
		// only logged here.
		UtilsBellaLia.applicationInit(this);
		
        int numberOfFiles = 0;
        try {
        	numberOfFiles = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }

        if(numberOfFiles > 0) {
            projectsButton.setText(getResources().getString(R.string.start_projects_1, numberOfFiles));
        } else {
            projectsButton.setText(getResources().getString(R.string.start_new_clip));
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Sets the transition animation for the return before the result is examined.
		overridePendingTransition(0, 2130968595);
		
	    // Only an OK result with a non-null Uri is forwarded; a cancel does nothing.
	    if (requestCode == PICK_VIDEO) {
	        if (resultCode == RESULT_OK) {
	        	Uri uri = data.getData();
	        	if(uri != null) {
	        		Log.i(TAG, "video uri = " + uri.getPath());
	        		startVideoProcessing(uri);
	        	}
            }
	    } else if (requestCode == CAPTURE_VIDEO) {
	        if (resultCode == RESULT_OK) {
	            if(videoUri != null) {
	            	if(videoUri != null) {
		        		Log.i(TAG, "video uri = " + videoUri.getPath());
		        		MediaScannerConnection.scanFile(this, new String[] { videoUri.getPath() }, null,
	        					new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					  Log.i("ExternalStorage", "Scanned " + path + ":");
					  Log.i("ExternalStorage", "-> uri=" + uri);
					  
						// On scan completion a request is queued, and CONTENT_URI_VIDEOREQUEST
						// observers are notified only if the processing queue is empty.
						UIApplication.videoRequestsQueue.offer(false);
						if(UIApplication.videoRequestsProcessingQueue.isEmpty()) {
							getContentResolver().notifyChange(BellaLiaConfig.CONTENT_URI_VIDEOREQUEST, null);
						}
					}
	        			});
	            	}
	            }
            }
	    } 
	}

	/**
	 * Hands the Uri to ActivityMain under the "uri" extra.
	 */
	public void startVideoProcessing(Uri uri) {
		Intent i = new Intent(this, ActivityMain.class);
		i.putExtra("uri", uri);
		startActivity(i);
		overridePendingTransition(R.anim.leftincubic, 0);
	}

    /**
     * Builds DCIM/<app name>/VID_<timestamp>.mp4 but does not create it. Since mkdirs' result is
     * not read, the folder's existence is checked again, and a toast plus null ends the call if it
     * is still missing.
     */
    private File getOutputMediaFile(){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name));

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
        
        if(! mediaStorageDir.exists()) {
        	ToastCustomed.makeText(this, "Something wrong with the storage?", Toast.LENGTH_LONG).show(); 
        	return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");

        return mediaFile;
    }
	
	/**
	 * Needs a camera feature, a mounted external storage state and a non-null output file, in that
	 * order. The event is tracked once a camera exists, even if a later check fails.
	 */
	public void captureVideoButtonClick(View v) {
    	if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
    		ToastCustomed.makeText(this, "This feature is not currently available on this device", Toast.LENGTH_LONG).show();
        } else {
	    	trackEvent("start", "start-captureVideo", null, 1);

            if (isExternalStorageAvailable()) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                File outputFile = getOutputMediaFile();
                if (outputFile == null) {
                    return;
                }
                // This must happen before the camera starts, because the result handler reads
                // videoUri rather than the returned Intent.
                videoUri = Uri.fromFile(outputFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                startActivityForResult(intent, CAPTURE_VIDEO);
            	overridePendingTransition(R.anim.rightincubic, 0);
            } else {
            	ToastCustomed.makeText(this, "No external storage available", Toast.LENGTH_SHORT).show();
            }
        }
	}
	

	/**
	 * Shows the install dialog when the named package is absent; otherwise it opens
	 * ActivityCommunity.
	 */
	@Override
	public void onComunitiyClick(View v) {
    	trackEvent("start", "start-community", null, 1);
		
		if(UtilsBellaLia.isAppInstalled("com.google.android.youtube", this) == false) {
			popDialogToInstallYoutube();
		} else {
	        Intent intent = new Intent(this, ActivityCommunity.class);
	        startActivity(intent);
	        
        	overridePendingTransition(R.anim.leftincubic, 2130968585);
		}
	}
	
	public void onSelectPhotosClick(View v) {
    	trackEvent("start", "start-gallery", null, 1);

		Intent intent = new Intent(this, ActivitySelectPhotos.class);
		// NO_HISTORY drops the selection screen from the back stack once it is left.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		
		startActivity(intent);
		overridePendingTransition(R.anim.leftincubic, 2130968585);
	}

	/**
	 * Each import button opens ActivityProjects and sets the "social" extra to its source name.
	 */
	public void chooseImportInstagramClick(View v) {
    	trackEvent("start", "start-instagram", null, 1);

		Intent intent = new Intent(this, ActivityProjects.class);
		intent.putExtra("social", "instagram");
		
		startActivity(intent);
		overridePendingTransition(R.anim.leftincubic, 2130968585);
	}
	
	public void chooseImportFacebookClick(View v) {
    	trackEvent("start", "start-facebook", null, 1);

		Intent intent = new Intent(this, ActivityProjects.class);
		intent.putExtra("social", "facebook");
		startActivity(intent);
		overridePendingTransition(R.anim.leftincubic, 2130968585);
	}
	
	public void chooseVideoButtonClick(View v) {
    	trackEvent("start", "start-video", null, 1);

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setAction(Intent.ACTION_PICK);  
        startActivityForResult(intent, PICK_VIDEO);
    	overridePendingTransition(R.anim.rightincubic, 0);

	}

	public void onTimeLapseClick(View v) {
    	trackEvent("start", "start-timelapse", null, 1);

    	Intent intent = new Intent(this, ActivityTimeLapse.class);
		startActivity(intent);
		overridePendingTransition(R.anim.leftincubic, 2130968585);
	}
	
	@Override
	public void onPreviousProjectsClick(View v) {
    	trackEvent("start", "start-projects", null, 1);
		
		// check available files
        int numberOfFiles = 0;
        try {
        	numberOfFiles = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
        if(numberOfFiles == 0) {
        	ToastCustomed.makeText(this, getResources().getString(R.string.alert_no_projects), Toast.LENGTH_SHORT).show();
        } else {
    		Intent intent = new Intent(this, ActivityProjects.class);
    		startActivity(intent);
    		overridePendingTransition(R.anim.leftincubic, 2130968585);
        }
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; any other state, including read-only, yields false.
	 */
	public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }
	
	
	@Override
	public void onBackPressed() {
        // Finishes this activity directly rather than using the superclass back handling.
        finish();        
	}
	
}
