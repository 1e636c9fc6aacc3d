/*
 * Loads one project folder in the background and fills a project list row's holder with what it
 * finds. doInBackground lists and sorts the folder's images, records on the holder which movie and
 * gif files exist, and measures the folder's size. onPostExecute then shows thumbnails, the title
 * and the size text on the UI thread, and shows or hides buttons from those holder fields, so it
 * depends on the background step having run first.
 */
package tv.bellalia;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class TaskLoadProject extends AsyncTask<Void, Float, Long> {
	public static final String TAG = "TaskLoadProject";
	public ActivityIAPBase act;
	File images[];
	long foldersize = 0;
	private File folder;
	private ActivityProjects.ProjectViewHolder holder;
	ImageLoader imageLoader;
	DisplayImageOptions imageloaderOptions;

	public TaskLoadProject(ActivityIAPBase act, File folder, ActivityProjects.ProjectViewHolder holder, ImageLoader imageLoader, DisplayImageOptions imageloaderOptions) {
		this.folder = folder;
		this.holder = holder;
		this.imageLoader = imageLoader;
		this.imageloaderOptions = imageloaderOptions;
		this.act = act;
	}

	@Override
	protected Long doInBackground(Void... params) {
		try {
			// If the folder can't be listed, images is null, the sort throws, and the catch leaves
			// the holder's file fields and foldersize as they were.
			images = folder.listFiles(UtilsBellaLia.filterImage);
			Arrays.sort(images, UtilsBellaLia.fileSorterNameAscending);

			// Cleared first so that a movie or gif found by an earlier load is not kept once the
			// file is gone.
			holder.movieToPlay = null;
			holder.movieWithAudio = null;
			holder.movieNoAudio = null;
			holder.gif = null;
			File movieNoAudio = new File(folder, "temp.mp4");
			if (movieNoAudio.exists()) {
				holder.movieToPlay = movieNoAudio;
				holder.movieNoAudio = movieNoAudio;
			}
			// Checked after temp.mp4, so when both movies exist the one with audio becomes
			// movieToPlay.
			File movieWithAudio = new File(folder, "temp-audio.mp4");
			if (movieWithAudio.exists()) {
				holder.movieToPlay = movieWithAudio;
				holder.movieWithAudio = movieWithAudio;
			}
			File gif = new File(folder, "temp.gif");
			if (gif.exists()) {
				holder.gif = gif;
			}
			foldersize = UtilsBellaLia.getFolderSize(folder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is always 0, and onPostExecute ignores it.
		return 0L;
	}

	public void update() {
		publishProgress(0f);
	}

	@Override
	protected void onProgressUpdate(Float... p) {
	}

	@Override
	protected void onPostExecute(Long result) {
		try {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((images != null) && (images.length > 0)) {
						Picasso.with(act).load(images[0]).into(holder.imageView);
						imageLoader.displayImage("file://" + images[0].getAbsolutePath(), holder.thumb1, imageloaderOptions);
						// The thumbnails use the first, middle and last frame: with 7 images these
						// are indices 0, 3 and 6, and with one image all three show the same file.
						imageLoader.displayImage("file://" + images[images.length / 2].getAbsolutePath(), holder.thumb2, imageloaderOptions);
						imageLoader.displayImage("file://" + images[images.length - 1].getAbsolutePath(), holder.thumb3, imageloaderOptions);
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							holder.imageView.setBackground(null);
						else
							holder.imageView.setBackgroundDrawable(null);
					}

					// Nothing on the row is updated once the activity is finishing.
					if ((act != null) && (!act.isFinishing())) {
						holder.countFrames = 0;
						if (images != null)
							holder.countFrames = images.length;
						String foldername = folder.getName();
						if (foldername.contains("Instagram"))
							holder.instagram.setVisibility(View.VISIBLE);
						else
							holder.instagram.setVisibility(View.GONE);

						if (foldername.contains("Facebook"))
							holder.facebook.setVisibility(View.VISIBLE);
						else
							holder.facebook.setVisibility(View.GONE);

						// the project title is stored between braces in the folder name
						String title = act.Global().PROJECT_DEFAULT_TITLE;
						int startTag = foldername.indexOf("{");
						int endTag = foldername.indexOf("}");
						// For a folder named "x {Beach} Instagram", the title is "Beach", and the
						// Instagram marker is shown.
						if ((foldername.contains("{")) && (foldername.contains("}")))
							title = foldername.substring(startTag + 1, endTag);
						holder.title.setText(title);

						// When isGalleZo is true, the frame count is left out of the text.
						if (!act.Global().isGalleZo()) {
							// The size is in decimal megabytes, so 2,500,000 bytes shows as "
							// (2.50MB)".
							holder.textView.setText(holder.countFrames + " pictures, " + UtilsBellaLia.dateformatSimple.format(new Date(folder.lastModified()))
									+ String.format(" (%.2fMB)", foldersize * 1.0 / 1000000));
						} else
							holder.textView.setText(UtilsBellaLia.dateformatSimple.format(new Date(folder.lastModified())) + String.format(" (%.2fMB)", foldersize * 1.0 / 1000000));

						holder.playProject.setVisibility(View.GONE);
						if (holder.movieToPlay != null)
							holder.playProject.setVisibility(View.VISIBLE);

						holder.audioProject.setVisibility(View.GONE);
						// The audio button needs either movie, while the share button below needs
						// the movie with audio.
						if (holder.movieToPlay != null)
							holder.audioProject.setVisibility(View.VISIBLE);

						holder.shareProject.setVisibility(View.GONE);
						if (holder.movieWithAudio != null)
							holder.shareProject.setVisibility(View.VISIBLE);

						holder.gif_project.setVisibility(View.GONE);
						if (holder.gif != null)
							holder.gif_project.setVisibility(View.VISIBLE);

					}
				}
			});
		} catch (Exception ex) {

		}
	}
}
