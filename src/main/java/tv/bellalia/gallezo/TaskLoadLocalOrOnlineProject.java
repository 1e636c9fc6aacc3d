/*
 * Fills one project cell of the start screen grid. doInBackground only lists the image files in a
 * local project's folder off the main thread. onPostExecute then resets the cell's buttons, image
 * and video view. For a local project it sets them from the folder: a preview image, a muted
 * looping temp.mp4, and share buttons that depend on which files exist. For an online project it
 * uses the store item: a Picasso thumbnail and a video played through the proxy. The images array
 * is the only state passed from the background step to the UI step.
 */
package tv.bellalia.gallezo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.UtilsBellaLia;

public class TaskLoadLocalOrOnlineProject extends AsyncTask<Void, Float, Long> {
    public final static String TAG = "TaskLoadProject";
    
    public ActivityIAPBase act = null;
    
    private ActivityStartGalleZo.ProjectGridAdapter.ViewHolder holder;
    int position;
    
    public TaskLoadLocalOrOnlineProject(ActivityIAPBase act,
            ActivityStartGalleZo.ProjectGridAdapter.ViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
        this.act = act;
    }
    
    /**
     * Written by doInBackground and read in onPostExecute. It stays null for online projects or
     * when listing fails.
     */
    File[] images;
    
    @Override
    protected Long doInBackground(Void... dummy) {
        // Any exception while listing is printed and swallowed, so the UI step still runs with
        // images left null.
        try {
        	if (holder.project.isLocal) {
        		images = holder.project.localFolder.listFiles(UtilsBellaLia.filterImage);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }
    
    public void update () {
        // Routes to onProgressUpdate, which is empty, so calling this has no visible effect.
        publishProgress(0f);
    }
    
    @Override
    protected void onPostExecute(Long result) {
        try {
            // onPostExecute already runs on the main thread, so the runnable executes at once. The
            // outer catch prints any exception.
            act.runOnUiThread(new Runnable() {
                public void run() {
                    // Skips the update when the activity is missing or finishing, so no views are
                    // touched while it closes.
                    if (act == null || act.isFinishing()) return;
                    
                    // hide all buttons by default, then show the ones that apply
                    holder.project_delete_button.setVisibility(View.GONE);
                    holder.project_download_button.setVisibility(View.GONE);
                    holder.project_duplicate_button.setVisibility(View.GONE);
                    holder.project_share_button.setVisibility(View.GONE);
                    holder.project_share_gif_button.setVisibility(View.GONE);
                    holder.project_text.setVisibility(View.GONE);
                    
                    // When the video is ready, the still image fades out and the video fades in
                    // over 250 ms. The video then plays muted and looping from its start.
                    MediaPlayer.OnPreparedListener listener = new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            Log.i(TAG, "onPrepared videoview");
                            holder.project_image.setAlpha(1.0f);
                            holder.project_image.animate().alpha(0.0f).setDuration(250).start();
                            holder.project_videoview.animate().alpha(1.0f).setDuration(250).start();
                            player.setVolume(0f, 0f);
                            player.setLooping(true);
                            holder.project_videoview.seekTo(0);
                            holder.project_videoview.start();
                        }
                    };
                    
                    // Resetting image, alpha, playback and listener first clears any state left
                    // from an earlier binding of this holder before the new project is applied.
                    holder.project_image.setVisibility(View.VISIBLE);
                    holder.project_image.setAlpha(1.0f);
                    holder.project_image.setImageDrawable(null);

                    holder.project_videoview.setVisibility(View.VISIBLE);
                    holder.project_videoview.setAlpha(0.0f);
                    holder.project_videoview.stopPlayback();
                    holder.project_videoview.setOnPreparedListener(null);
                        
                    // local comic
                    if (holder.project.isLocal) {
                        // comics.jpg is the preferred preview. Without it, the first image in
                        // ascending file name order is shown, so a.png wins over b.png.
                        File file = new File(holder.project.localFolder, "comics.jpg");
                        
                        // enable only for delete and duplicate
                        holder.project_delete_button.setVisibility(View.VISIBLE);
                        holder.project_duplicate_button.setVisibility(View.VISIBLE);

                        // check if comics.jpg exists
                        if (!file.exists()) {
                            if (images != null && images.length > 0) {
                            	Arrays.sort(images, UtilsBellaLia.fileSorterNameAscending);
                            	holder.project_image.setImageBitmap(UtilsBellaLia.scaleImageToBitmap(images[0], 1000000));
                            }
                        } else {
                        	holder.project_image.setImageBitmap(UtilsBellaLia.scaleImageToBitmap(file, 1000000));
                        }
                        
                        File temp = new File(holder.project.localFolder, "temp.mp4");
                        File tempAudio = new File(holder.project.localFolder, "temp-audio.mp4");
                        
                        // A rendered temp.mp4 switches the cell to video. Without it, the video
                        // view is hidden and only the still image shows.
                        if (temp.exists()) {
                        	holder.project_videoview.setOnPreparedListener(listener);
                        	holder.project_videoview.setVideoURI(Uri.fromFile(temp));
                        } else {
                            holder.project_image.setVisibility(View.VISIBLE);
                            if (holder.project_videoview.isPlaying())
                                holder.project_videoview.stopPlayback();
                            holder.project_videoview.setVisibility(View.GONE);
                        }
                        
                        // enable share for audio
                        if (tempAudio.exists()) {
                        	holder.project_share_button.setVisibility(View.VISIBLE);
                        }
                        
                        // enable gif share
                        if (new File(holder.project.localFolder, "temp.gif").exists()) {
                        	holder.project_share_gif_button.setVisibility(View.VISIBLE);
                        }
                        
                    } else {
                    	holder.project_download_button.setVisibility(View.VISIBLE);
                        // Online projects get only a download button, and Picasso loads the first
                        // thumbnail into the image view asynchronously.
                        Picasso.with(act).load(holder.project.storeItem.getThumbnail(0)).into(holder.project_image);
                        String video = null;
                        try {
                            // If the URL conversion fails, the error is printed and video stays
                            // null, which falls through to the still-image branch.
                            video = (holder.project.storeItem.video != null) ? UtilsBellaLia.getUsableUrl(holder.project.storeItem.getVideo()) : null; 
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                        
						if (video != null) {
                        	holder.project_videoview.setOnPreparedListener(listener);
                            
                            // play through the proxy
                            holder.project_videoview.setVideoPath(video);
                            // The proxy maps the usable video URL to its own URL. This is the last
                            // path set, so it is the one the view plays.
                            String proxyUrl = act.Global().getProxy().getProxyUrl(video);
                            holder.project_videoview.setVideoPath(proxyUrl);
                        } else {
                            // With no video, the view stays visible but fully transparent, because
                            // its alpha was reset to 0 above.
                            holder.project_image.setVisibility(View.VISIBLE);
                            if (holder.project_videoview.isPlaying())
                                holder.project_videoview.stopPlayback();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onProgressUpdate(Float... values) {
        
    }
}
