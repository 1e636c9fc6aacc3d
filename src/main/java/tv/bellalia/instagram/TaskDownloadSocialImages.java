package tv.bellalia.instagram;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import tv.bellalia.ActivityMain;
import tv.bellalia.ActivityMainSlideshow;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

/**
 * Downloads the chosen Instagram or Facebook pictures into a new project (its folder name says
 * "Instagram" or "Facebook", after the network that the URLs come from). A picture whose entry in
 * videoUrls is set stands for a video: the picture becomes its thumbnail ("<name>.mp4.jpg") with an
 * entry in act.videos, and the video, as a video from the gallery, stays outside the project (in
 * tempFolder), whose folder a title renames.
 */
public class TaskDownloadSocialImages extends AsyncTask<Void, Float, Long> {

	public static final String TAG = "TaskDownloadSocialImages";
	private static final int TIMEOUT = 30000;

	ActivityMain act;
	ArrayList<String> imageUrls, videoUrls;
	String progress_text = null;

	public TaskDownloadSocialImages(ActivityMain a, ArrayList<String> imageUrls, ArrayList<String> videoUrls) {
		act = a;
		this.imageUrls = imageUrls;
		this.videoUrls = videoUrls;
	}

	@Override
	protected Long doInBackground(Void... params) {
		act.Global().tempProjectFolder = new File(act.Global().tempFolder, act.Global().getEmptyProjectFolderName()
				+ (imageUrls.get(0).contains("/facebook/") ? "Facebook" : "Instagram"));
		act.Global().tempProjectFolder.mkdirs();
		UtilsBellaLia.createNoMedia(act.Global().tempProjectFolder);
		progress_text = act.getResources().getString(R.string.loading_local_photo_progress_text);

		act.imageFiles = new ArrayList<File>();
		act.imageSelecteds = null;
		act.numSelected = 0;
		act.texts = act.readText(act.Global());
		act.videos = act.readVideos(act.Global());

		publishProgress(0f);
		for (int i = 0; i < imageUrls.size(); i++) {
			// the ten-digit prefix keeps the names in the order picked
			String name = (1000000000L + i) + "-" + UtilsBellaLia.getRandomString(6);
			String videoUrl = videoUrls != null && i < videoUrls.size() ? videoUrls.get(i) : null;
			try {
				File image;
				if (videoUrl != null) {
					File video = new File(act.Global().tempFolder, name + ".mp4");
					FileUtils.copyURLToFile(new URL(videoUrl), video, TIMEOUT, TIMEOUT);
					image = new File(act.Global().tempProjectFolder, name + ".mp4.jpg");
					FileUtils.copyURLToFile(new URL(imageUrls.get(i)), image, TIMEOUT, TIMEOUT);
					act.videos.put(image.getName(), new VideoSelection(video.getAbsolutePath()));
					act.saveVideos();
				} else {
					image = new File(act.Global().tempProjectFolder, name + ".jpg");
					FileUtils.copyURLToFile(new URL(imageUrls.get(i)), image, TIMEOUT, TIMEOUT);
				}
				act.imageFiles.add(image);
			} catch (IOException e) {
				// a picture that cannot be had is left out
				Log.e(TAG, "download failed: " + imageUrls.get(i), e);
			}
			publishProgress((i + 1f) * 100f / imageUrls.size());
		}
		return 0L;
	}

	@Override
	protected void onProgressUpdate(final Float... prog_value) {
		act.loadingText.setText(progress_text);
		act.loadingProgress.setProgress((int) (prog_value[0].floatValue()));
	}

	@Override
	protected void onPostExecute(final Long result) {
		act.loadingContainer.setVisibility(View.GONE);
		if (act.imageFiles.size() > 0) {
			act.imageSelecteds = new ArrayList<Boolean>();
			for (int i = 0; i < act.imageFiles.size(); i++) {
				act.imageSelecteds.add(false);
			}
			act.saveOrder();
			if (act instanceof ActivityMainSlideshow) {
				((ActivityMainSlideshow.ImageGridDynamicAdapter) act.adapterGrid).add(act.imageFiles);
				((ActivityMainSlideshow) act).saveOrderFromDynamicGrid();
			}
			act.selectAllAndSave();
			ToastCustomed.makeText(act, act.getResources().getString(R.string.photos_loaded), Toast.LENGTH_SHORT).show();
		} else {
			ToastCustomed.makeText(act, act.getResources().getString(R.string.photos_loaded_failed), Toast.LENGTH_SHORT).show();
		}
	}
}
