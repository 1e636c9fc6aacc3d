package tv.bellalia;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * The list of the user's projects.
 */
public class ActivityProjects extends ActivityIAPBase {

	/**
	 * The views of one project's row and what TaskLoadProject finds in its folder.
	 */
	public static class ProjectViewHolder {
		public File movieToPlay, movieWithAudio, movieNoAudio, gif;
		public ImageView imageView, thumb1, thumb2, thumb3;
		public int countFrames;
		public View instagram, facebook, playProject, audioProject, shareProject, gif_project;
		public TextView title, textView;
	}
}
