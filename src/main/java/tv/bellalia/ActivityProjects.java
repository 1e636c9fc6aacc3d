package tv.bellalia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tv.bellalia.gallezo.ActivityAnimate;
import tv.bellalia.view.ToastCustomed;

/**
 * The list of the user's projects, the project folders of Global().tempFolder, newest first;
 * TaskLoadProject fills each row. A row opens its project in the editor, and plays, adds sound to,
 * shares or GIF-shares what was exported from it. With the extra "social" ("instagram" or
 * "facebook") it first fetches that network's media from the server (the one local user's) and
 * hands them to ActivitySocialImages.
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

	ListView listview;
	File[] projectFolders = new File[0];
	ProjectAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_projects);
		createAdViewTop();
		UtilsBellaLia.applicationInit(this);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new ProjectAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openProject(projectFolders[position]);
			}
		});

		String social = getIntent().getStringExtra("social");
		if (social != null)
			loadSocialMedia(social);
	}

	@Override
	public void onResume() {
		super.onResume();
		// projects may have been made, renamed or removed meanwhile
		projectFolders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
		if (projectFolders == null)
			projectFolders = new File[0];
		Arrays.sort(projectFolders, UtilsBellaLia.fileSorterNewestFirst);
		adapter.notifyDataSetChanged();
	}

	public void openProject(File folder) {
		trackEvent("projects", "projects-open", null, 1L);
		Intent intent = new Intent(this, ActivityMain.class);
		if (Global().isBestBit())
			intent = new Intent(this, ActivityMainSlideshow.class);
		if (Global().isGalleZo())
			intent = new Intent(this, ActivityAnimate.class);
		intent.putExtra("previous_project_uri", Uri.fromFile(folder));
		start(folder, intent);
	}

	/** Opens a screen on this project (the screens read its title and sound from its folder). */
	void start(File project, Intent intent) {
		if (project != null)
			Global().tempProjectFolder = project;
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	/** The network's media as ActivitySocialImages reads them: three lists in step. */
	void loadSocialMedia(final String social) {
		Ion.with(this).load(UtilsBellaLia.getServerUrl(this) + "/social/" + social).asJsonArray()
				.setCallback(new FutureCallback<JsonArray>() {
					@Override
					public void onCompleted(Exception e, JsonArray result) {
						if (e != null) {
							ToastCustomed.makeText(ActivityProjects.this, "Cannot load your " + social + " photos", Toast.LENGTH_SHORT).show();
							return;
						}
						ArrayList<String> small = new ArrayList<String>(), big = new ArrayList<String>(), videos = new ArrayList<String>();
						for (JsonElement m : result) {
							JsonObject o = m.getAsJsonObject();
							small.add(o.get("small").getAsString());
							big.add(o.get("big").getAsString());
							videos.add(o.get("video").isJsonNull() ? null : o.get("video").getAsString());
						}
						Intent intent = new Intent(ActivityProjects.this, ActivitySocialImages.class);
						intent.putStringArrayListExtra("social-image-urls-small", small);
						intent.putStringArrayListExtra("social-image-urls-big", big);
						intent.putStringArrayListExtra("social-video-urls", videos);
						start(null, intent);
					}
				});
	}

	public class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return projectFolders.length;
		}

		@Override
		public Object getItem(int position) {
			return projectFolders[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ProjectViewHolder holder;
			View vi = convertView;
			if (convertView == null) {
				holder = new ProjectViewHolder();
				vi = getLayoutInflater().inflate(R.layout.item_list_project, parent, false);
				holder.imageView = (ImageView) vi.findViewById(R.id.image);
				holder.thumb1 = (ImageView) vi.findViewById(R.id.thumb1);
				holder.thumb2 = (ImageView) vi.findViewById(R.id.thumb2);
				holder.thumb3 = (ImageView) vi.findViewById(R.id.thumb3);
				holder.title = (TextView) vi.findViewById(R.id.title);
				holder.textView = (TextView) vi.findViewById(R.id.text);
				holder.instagram = vi.findViewById(R.id.instagram);
				holder.facebook = vi.findViewById(R.id.facebook);
				holder.playProject = vi.findViewById(R.id.play_project);
				holder.audioProject = vi.findViewById(R.id.audio_project);
				holder.shareProject = vi.findViewById(R.id.share_project);
				holder.gif_project = vi.findViewById(R.id.gif_project);
				vi.setTag(holder);
			} else {
				holder = (ProjectViewHolder) vi.getTag();
			}

			final File folder = projectFolders[position];
			holder.playProject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					start(folder, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(holder.movieToPlay), "video/mp4"));
				}
			});
			holder.audioProject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the sound is mixed into this project's temp.mp4
					start(folder, new Intent(ActivityProjects.this, ActivityAudioAndMusic.class).putExtra("uri", Uri.fromFile(holder.movieToPlay)));
				}
			});
			holder.shareProject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					start(folder, new Intent(ActivityProjects.this, ActivityShare.class).putExtra("uri", Uri.fromFile(holder.movieWithAudio)));
				}
			});
			holder.gif_project.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					start(folder, new Intent(ActivityProjects.this, ActivityShareGif.class).putExtra("uri", Uri.fromFile(holder.gif)));
				}
			});
			new TaskLoadProject(ActivityProjects.this, folder, holder, imageLoader, imageloaderOptions).execute();
			return vi;
		}
	}
}
