/*
 * Background task that renders every project canvas to a numbered JPEG, runs ffmpeg to join them
 * into a GIF or MP4, and then deletes the JPEGs. Progress is shown on the activity's loading
 * panel. Frame rendering covers the first 80 percent and ffmpeg accounts for the jump to 100. The
 * result screen is chosen by the output's extension. Whether the output file exists afterwards
 * decides between success and an error toast.
 */
package tv.bellalia.gallezo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;
import org.welnorel.android.ShellUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import tv.bellalia.ActivityAudioAndMusic;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.ToastCustomed;

/**
 * Makes the frames into temp.mp4 (then sound is added in ActivityAudioAndMusic) or temp.gif (then
 * ActivityShareGif) in the project folder, at fps frames a second: each frame is drawn into
 * image-%09d.jpg of the work folder, which ffmpeg reads.
 */
public class TaskCombineFramesToAnimation extends AsyncTask<Void, Integer, File> {
    public static final String TAG = "TaskFramesToAnimation";

    private ActivityAnimate act;
    private int fps;

    public TaskCombineFramesToAnimation(ActivityAnimate act, int fps) {
        this.act = act;
        this.fps = fps;
    }

    @Override
    protected void onPreExecute() {
        act.loadingProgress.setProgress(0);
        act.loadingText.setText("");
        act.loadingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected File doInBackground(Void... params) {
        // The GIF-or-MP4 choice comes from shared app state, not from the constructor.
        boolean toGif = act.Global().toMakeGif;
        File workFolder = act.Global().tempSelectedFolder;
        workFolder.mkdirs();
        File output = new File(act.Global().tempProjectFolder, toGif ? "temp.gif" : "temp.mp4");
        // A stale output from an earlier run is removed, so onPostExecute's exists check reflects
        // only this run.
        output.delete();

        // Replaced on every run. The finally block walks this list to delete the frames.
        act.imageFiles = new ArrayList<File>();
        try {
            for (int i = 0; i < act.projectCanvases.size(); i++) {
                Bitmap frame = act.canvasView.drawToBitmap(act.projectCanvases.get(i), -1);
                if (act.use_shape_rectangle) {
                    frame = act.makeBitmapRectangle(frame);
                }
                // Numbering starts at 1 and is padded to nine digits; for example, i = 0 gives
                // image-000000001.jpg.
                File image = new File(workFolder, String.format(Locale.US, "image-%09d.jpg", i + 1));
                UtilsBellaLia.saveBitmapToFile(frame, image);
                // Each bitmap is freed once saved, so only one full frame is held at a time.
                frame.recycle();
                act.imageFiles.add(image);
                // With 4 frames, the bar reads 20, 40, 60, then 80.
                publishProgress((i + 1) * 80 / act.projectCanvases.size());
            }

            MediaDesc out = new MediaDesc();
            out.path = output.getCanonicalPath();
            out.videoCodec = "libx264";
            // fps goes to ffmpeg as a string. The callback only logs ffmpeg's output and exit
            // code.
            new FfmpegController(act, workFolder).createSlideshowFromImagesAndAudio(toGif, null, null, out, "" + fps,
                    new ShellUtils.ShellCallback() {
                        @Override
                        public void shellOut(String shellLine) {
                            Log.d(TAG, shellLine);
                        }

                        @Override
                        public void processComplete(int exitValue) {
                            Log.i(TAG, "ffmpeg exit: " + exitValue);
                        }
                    }, null, null);
            publishProgress(100);
        } catch (IOException | InterruptedException e) {
            // On failure the output is usually missing, so onPostExecute shows the error toast.
            Log.e(TAG, "cannot make " + output, e);
        } finally {
            // The frame images are deleted whether or not ffmpeg succeeded.
            for (File image : act.imageFiles) {
                image.delete();
            }
        }
        return output;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        act.loadingProgress.setProgress(values[0]);
        act.loadingText.setText(values[0] + "%");
    }

    @Override
    protected void onPostExecute(File output) {
        act.loadingContainer.setVisibility(View.GONE);
        if (!output.exists()) {
            ToastCustomed.makeText(act, "Something wrong... Try again?", Toast.LENGTH_SHORT).show();
            return;
        }
        // A .gif goes to sharing; an .mp4 goes to adding sound.
        Intent intent = new Intent(act, output.getName().endsWith(".gif") ? ActivityShareGif.class : ActivityAudioAndMusic.class);
        intent.putExtra("uri", Uri.fromFile(output));
        act.startActivity(intent);
        act.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }
}
