/*
 * Opens a full-screen, title-less window at 80% brightness and immediately extracts frames from
 * the video whose Uri arrives in the launching intent's "uri" extra. The Uri is turned into a file
 * path by getRealPathFromURI and described in a MediaDesc with fixed duration and size.
 * FfmpegController is then asked to write frames into DCIM/Camera, with InfoParser receiving its
 * shell output. A media-scanner broadcast follows so gallery apps see the new files.
 */
package org.welnorel.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ActivityMain extends Activity
{
    public final static String TAG = "FFMPEG StartActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags and requestWindowFeature must come before setContentView, because a window
        // feature cannot be requested once content has been added.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WindowManager.LayoutParams layout = this.getWindow().getAttributes();
        // screenBrightness is on a 0 to 1 scale and applies only while this window is in front.
        layout.screenBrightness = 0.80F;
        this.getWindow().setAttributes(layout);
        extractFrames((Uri)getIntent().getParcelableExtra("uri"));

    }

    public void extractFrames(Uri uri)
    {
        try{

            InfoParser myInfoParser = new InfoParser();

            File fileMediaPublicFolder =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Camera");
            FfmpegController fc = new FfmpegController(this, fileMediaPublicFolder);

            // load MediaDesc
            MediaDesc source = new MediaDesc();
            source.path = getRealPathFromURI(uri);
            // Duration and size are fixed values and do not depend on the actual input video.
            source.duration = "3"; // seconds
            source.width = 852;
            source.height = 480;

            fc.extractFrames(source, "2", myInfoParser, "prefix-", null /*listener*/);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(InterruptedException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // no content provider result, use the URI path directly
            return contentURI.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }

    private class InfoParser implements ShellUtils.ShellCallback
    {
        private int retValue;

        public InfoParser()
        {
        }

        public void shellOut(String shellLine)
        {
            if( shellLine.contains("Duration:") )
            {
                Log.d(TAG,"ffmpeg Parsing Length: " + shellLine);
                String delims = ",";
                // For "  Duration: 00:01:03.50, start: 0" the text before the first comma splits
                // on colons into ["  Duration"," 00","01","03.50"], giving hours 0, mins 1, secs
                // 3.5.
                String[] duration = shellLine.split(delims)[0].split(":");

                double hours = Double.parseDouble(duration[1].trim());
                double mins = Double.parseDouble(duration[2].trim());
                double secs = Double.parseDouble(duration[3].trim());
            }
            else
            {
                Log.d(TAG,"ffmpeg line: " + shellLine);
            }
        }

        public void processComplete(int exitValue)
        {
            // Stores the process exit code that ffmpeg reports when it ends.
            retValue = exitValue;
        }
    }
}
