/*
 * Uploads a list of files as one multipart request to the server's object upload endpoint,
 * together with the user id, title, type and coins set to 0. doInBackground does nothing, so all
 * work starts in onPostExecute on the main thread. There Ion drives the activity's progress bar,
 * and the callback hides it and reports success or failure in a Snackbar.
 */
package tv.bellalia.gallezo;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

import tv.bellalia.GlobalGalleZo;
import tv.bellalia.UtilsBellaLia;

public class TaskUploadObjectToServer extends AsyncTask<Void, Integer, Void> {
    public final static String TAG = "TaskUploadObject";

    private ActivityGalleZoBase activity;
    private String title;
    public int type = 0;
    /**
     * Must be non-null when the task finishes; each file becomes its own part under the field name
     * "photos".
     */
    public ArrayList<File> toUpload = null;
    
    public TaskUploadObjectToServer(ActivityGalleZoBase activity, ArrayList<File> toUpload, int type, String title) {
        this.activity = activity;
        this.title = title;
        this.type = type;
        this.toUpload = toUpload;
    }

    @Override
    protected void onPostExecute(Void dummy) {
        // Nothing is sent if the activity is missing or finishing.
        if (activity == null || activity.isFinishing()) return;

        // get list of files to upload
        ArrayList<Part> fileParts = new ArrayList<Part>();
        for (File photo : toUpload) {
            fileParts.add(new FilePart("photos", photo));
        }

        // show progress bar
        activity.downloadUploadProgressbar.setVisibility(View.VISIBLE);
        // Starts at 0 before Ion updates it, so a value left from an earlier transfer is not
        // shown.
        activity.downloadUploadProgressbar.setProgress(0);

        Ion.with(activity)
            .load(UtilsBellaLia.getServerUrl(activity) + "/api/object/upload")
            .uploadProgressBar(activity.downloadUploadProgressbar)
            .setMultipartParameter("uid", activity.firebaseUser.getUid())
            .setMultipartParameter("title", title)
            .setMultipartParameter("coins", "0")
            .setMultipartParameter("type", "" + type)
            .addMultipartParts(fileParts)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // The upload UI is hidden on every outcome, before the result is examined.
                    activity.hideUploadDownload();

                    if (e == null) {
                        // A result rejected by checkServerResult and a transport exception both
                        // show the same failure message. Only the exception path also prints a
                        // stack trace.
                        if (GlobalGalleZo.checkServerResult(result)) {
                            Log.i(TAG, "+++++ " + "TaskUploadObjectToServer OK");
                            
                            Snackbar.make(activity.downloadUploadContainer, "Upload OK", Snackbar.LENGTH_SHORT)
                                .show();

                        } else {
                            Log.i(TAG, "----- " + "TaskUploadObjectToServer FAILED");
                            Snackbar.make(activity.downloadUploadContainer, "Upload failed. Try again later.", 
                                    Snackbar.LENGTH_SHORT)
                                .show();
                        }
                    } else {
                        e.printStackTrace();
                        Log.i(TAG, "----- " + "TaskUploadObjectToServer FAILED");
                        Snackbar.make(activity.downloadUploadContainer, "Upload failed. Try again later.", 
                                Snackbar.LENGTH_SHORT)
                            .show();
                    }
                }
            });
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected Void doInBackground(Void... dummy) {
        return null;
    }
}
