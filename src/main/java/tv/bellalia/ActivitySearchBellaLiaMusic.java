/*
 * Fetches a list of music tracks from the server's "/music" endpoint, or from a cached JSON copy
 * under an hour old, and shows them in a ListView whose header holds filter buttons built from the
 * same JSON. processMusicJson fills musicList and calls prepareFilters, whose click handler
 * rebuilds musicListFiltered and sets usingFiltered; the adapter shows whichever list that flag
 * selects. Each row's play button streams its track through the one MediaPlayer that playMusicUrl,
 * stopMusic and onPause share, while current_playing and current_playing_viewholder record the
 * highlighted row. The download button passes the track to a download helper, and downloadFinish
 * hands the saved path back to the caller as the activity result.
 */
package tv.bellalia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.bellalia.view.ToastCustomed;

public class ActivitySearchBellaLiaMusic extends ActivityIAPBase {

	public static final String TAG = "ActivitySearchBellaLiaMusic";

	final HttpTransport transport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();

	Resources resources = null;

	public ListView listview;
	public BellaLiaMusicListAdapter adapterList;
	/**
	 * musicList holds every parsed track, musicListFiltered only the tracks matching the current
	 * filter tag, and usingFiltered picks which one the adapter reads.
	 */
	ArrayList<OnlineMusic> musicList = null;
	ArrayList<OnlineMusic> musicListFiltered = null;
	boolean usingFiltered = false;

	View filters;
	/**
	 * The filter button clicked last; its background is reset when another filter is clicked, so
	 * only one button stays highlighted.
	 */
	View previousFilter = null;

	public ProgressBar loading;
	public ProgressBar loadingFooter;
	/**
	 * Set by downloadMusicUrl and read by downloadFinish; null means there is no file to report.
	 */
	File downloadFile;

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		// The exit slides down with no enter animation (0).
		overridePendingTransition(R.anim.push_down_out, 0);
	}

	// -----------------------------------------------------
	// Music player
	//

	int current_playing = -2;
	/**
	 * Row view holding the play button that is playing; it is repainted white when another row
	 * starts. current_playing holds that row's adapter position, and its values -2 (initial and
	 * after stop) and -1 (after completion) never equal a position, so no row is shown as playing.
	 */
	View current_playing_viewholder = null;

	MediaPlayer mPlayer;

	@Override
	public void onPause() {
		super.onPause();

		// Releasing the player here stops playback whenever the activity leaves the foreground.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

	}

	/**
	 * Playback starts only after asynchronous preparation ends; the spinner is then hidden, the
	 * completion and buffering listeners are attached, and the length is stored in
	 * Global.duration_audio.
	 */
	MediaPlayer.OnPreparedListener musicPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
			showLoading(false);
			mPlayer.setOnCompletionListener(musicCompleteListener);
			mPlayer.setOnInfoListener(musicInfoListener);
			Global.duration_audio = mp.getDuration();
		}
	};
	MediaPlayer.OnCompletionListener musicCompleteListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			current_playing = -1;
		}
	};

	/**
	 * Shows the spinner while the stream buffers and hides it when buffering ends; returning true
	 * marks the event as handled.
	 */
	MediaPlayer.OnInfoListener musicInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.i(TAG, "musicInfoListener: " + what);

			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				showLoading(true);
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				showLoading(false);
			}

			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		resources = getResources();
		setContentView(R.layout.activity_search_bellalia_music);

		musicList = new ArrayList<OnlineMusic>();
		musicListFiltered = new ArrayList<OnlineMusic>();

		loading = (ProgressBar) findViewById(R.id.loading);
		loadingFooter = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);

		findViewById(R.id.download_text).setVisibility(View.GONE);
		findViewById(R.id.download_progress).setVisibility(View.GONE);

		listview = ((ListView) findViewById(R.id.listview));

		adapterList = new BellaLiaMusicListAdapter();

		filters = getLayoutInflater().inflate(
				R.layout.activity_search_bellalia_music_filters, null);

		// The filter header is added before setAdapter; the list then reports adapter positions to
		// getView without counting the header.
		listview.addHeaderView(filters);
		listview.setAdapter(adapterList);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		showLoading(false);

		final File music_temp = new File(Global().tempFolder, "music_temp.json");

		// Example: a cache file changed 50 minutes ago gives 3,000,000 ms, which is within
		// 3,600,000, so it is read; at 61 minutes it is skipped and the server is asked.
		Date now = new Date();

		// cached list is used for up to one hour
		if (music_temp.exists() && (now.getTime() - music_temp.lastModified()) <= 60 * 60 * 1000) {
			trackEvent("audio", "audio-get-bellalia-music-cache", null, 1);
			Log.i(TAG, "audio-get-bellalia-music-cache");
			try {
				String content = FileUtils.readFileToString(music_temp, "utf-8");
				processMusicJson(content);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The server is asked only when the cache gave no tracks, because it was missing, stale,
		// unreadable or not parsable.
		if (musicList == null || musicList.size() == 0) {
			Ion.with(this).load(UtilsBellaLia.getServerUrl(this) + "/music").asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {
							// A failed request delivers a null result; the list then stays empty
							// and nothing is cached.
							if (result == null)
								return;

							trackEvent("audio", "audio-get-bellalia-music", null, 1);
							Log.i(TAG, "audio-get-bellalia-music");
														
							processMusicJson(result);
							
							// The raw response is written as received, replacing the old cache, so
							// a restart within the hour reads it without a request.
							PrintWriter out;
							try {
								out = new PrintWriter(music_temp);
								out.write(result);
								out.close();
							} catch (FileNotFoundException e2) {
								e2.printStackTrace();
							}														
						}
					});
		}

	}
	
	/**
	 * Creates one Button per entry in the filters array, each tagged with its "tag" string, and
	 * all of them share one click listener.
	 */
	private void prepareFilters(JSONArray filters_array){
		if (this.filters == null) return;
		
		View.OnClickListener clickListener = new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				if (previousFilter != null){
					previousFilter.setBackgroundResource(R.color.startbutton1);
				}
				
				String filter = (String) v.getTag();
				
				// The tag "All" shows the full list; any other tag keeps the tracks whose title
				// contains it, case-sensitively, so "Piano" keeps "Soft Piano 2" but not "piano
				// loop".
				if (filter.equals("All")){
					usingFiltered = false;
				} else {
					musicListFiltered.clear();
					for (OnlineMusic o : musicList){
						if (o.title.contains(filter)){
							musicListFiltered.add(o);
						}
					}
					usingFiltered = true;
				}
				
				v.setBackgroundResource(R.color.startbutton2);
				previousFilter = v;
				
				adapterList.notifyDataSetChanged();
			}
		};
		
		for (int i = 0; i < filters_array.length(); i++){
			final Button filter = (Button) getLayoutInflater().inflate(R.layout.activity_search_bellalia_music_filter_item, null);
			filter.setOnClickListener(clickListener);
			
			try {
				JSONObject jFilter = filters_array.getJSONObject(i);
				// The label is looked up as a string resource named "audio_filter_" plus the text
				// with spaces turned to underscores, e.g. "Happy Mood" becomes
				// audio_filter_Happy_Mood; getIdentifier returns 0 when no such resource exists,
				// and the raw text is then used.
				int id = getResources().getIdentifier("audio_filter_"+jFilter.getString("text").replace(" ", "_"), "string", getApplicationInfo().packageName);
				if (id != 0){
					filter.setText(getString(id));					
				} else {
					filter.setText(jFilter.getString("text"));
				}
				filter.setTag(jFilter.getString("tag"));
				
				FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
				// Margins of 5dp on the right and bottom space the buttons apart inside the flow
				// layout.
				lp.setMargins(0, 0, UtilsBellaLia.dpToPx(getResources(), 5), UtilsBellaLia.dpToPx(getResources(), 5));
				filter.setLayoutParams(lp);
						
				((FlowLayout) filters).addView(filter);
				
				// Clicking the first filter in code highlights it and applies its filter as soon
				// as the buttons are built.
				if (i == 0){
					filter.performClick();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		((ViewGroup) this.filters).requestLayout();
	}
	
	/**
	 * Expects a JSON object with an "items" array and a "filters" array. Every item needs all ten
	 * keys, because getString throws on a missing key and stops parsing; tracks added before that
	 * stay in musicList and no filters are built. Parsed tracks are appended to musicList, not
	 * swapped in.
	 */
	private void processMusicJson(String result){
		try {
			JSONObject jObj = (JSONObject) new JSONTokener(result).nextValue();
			JSONArray jItems = jObj.getJSONArray("items");

			for (int i = 0; i < jItems.length(); i++) {
				JSONObject jItem = jItems.getJSONObject(i);			
				musicList.add(new OnlineMusic(jItem.getString("id"), jItem.getString("title"), jItem.getString("duration"), jItem.getString("permalink_url"), jItem.getString("artwork_url"), jItem.getString("stream_url"), jItem.getString("download_url"), jItem.getString("username"), jItem.getString("original_content_size"), jItem.getString("original_format")));
			}
			
			prepareFilters(jObj.getJSONArray("filters"));
			
			adapterList.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.server_down), Toast.LENGTH_LONG).show();
		}
	}

	private void showLoading(boolean b) {
		if (b) {
			loading.setVisibility(View.VISIBLE);
		} else {
			loading.setVisibility(View.GONE);
		}
	}

	/**
	 * Any earlier player is stopped and released first, so only one stream plays. prepareAsync
	 * returns at once and the spinner stays up until onPrepared.
	 */
	public void playMusicUrl(final String url) {
		try {
			Log.i(TAG, "play music: " + url);

			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}

			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(UtilsBellaLia.encondeUrlString(url));
			mPlayer.setOnPreparedListener(musicPreparedListener);
			mPlayer.prepareAsync();
			showLoading(true);
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}
	}

	/**
	 * Does nothing when no player exists.
	 */
	public void stopMusic() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	// -----------------------------------------------------
	// Music item
	//

	static class OnlineMusic {
		String musicid;
		String title;
		long duration;
		String durationText;
		String permalink_url;
		String artwork_url;
		String stream_url;
		String download_url;
		String username;

		String original_content_size;
		String original_format;

		public OnlineMusic(String musicid, String title, String durationValue,
				String permalink_url, String artwork_url, String stream_url,
				String download_url, String username,
				String original_content_size, String original_format) {
			this.musicid = musicid;
			this.title = title;

			// either "minutes:seconds" or milliseconds
			if (durationValue.contains(":")) {
				int minutes = Integer.parseInt(durationValue.substring(0, durationValue.indexOf(":")));

				int seconds = Integer.parseInt(durationValue.substring(durationValue.indexOf(":")+1));

				// Example: "3:25" gives (3 * 60 + 25) * 1000 = 205000 ms.
				this.duration = (minutes * 60 + seconds) * 1000;
			} else {
				this.duration = Long.parseLong(durationValue);
			}

			// Splits the milliseconds into hours, minutes and seconds: 205000 gives 0 hours,
			// 205000 / 60000 = 3 and (205000 % 60000) / 1000 = 25, so "00:03:25".
			this.durationText = String.format("%02d:%02d:%02d", duration
					/ (1000 * 60 * 60), (duration % (1000 * 60 * 60))
					/ (60000), (duration % 60000) / 1000);

			this.permalink_url = permalink_url;
			this.artwork_url = artwork_url;
			this.stream_url = stream_url;
			this.download_url = download_url;
			this.username = username;

			this.original_content_size = original_content_size;
			this.original_format = original_format;
		}

	}

	/**
	 * Holds a row's subviews in the row's tag, so recycled rows skip findViewById.
	 */
	static class MusicViewHolder {
		TextView title;
		TextView text;
		TextView duration;
		ImageView image;
		ImageView play;
		ImageView download;
	}

	public class BellaLiaMusicListAdapter extends BaseAdapter {

		/**
		 * Reassigned in getCount from usingFiltered; getView and the row click handlers index into
		 * it, so they rely on getCount having run since the last filter change.
		 */
		ArrayList<OnlineMusic> targetList;
		
		@Override
		public int getCount() {
			if (usingFiltered){
				targetList = musicListFiltered;
			} else {
				targetList = musicList;
			}
			
			if (targetList == null)
				return 0;

			return targetList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; rows read their data from targetList directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View viewIn, ViewGroup parent) {
			MusicViewHolder holder;
			View view;

			if (viewIn == null) {
				holder = new MusicViewHolder();

				view = getLayoutInflater().inflate(R.layout.item_list_music, parent, false);
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.play = (ImageView) view.findViewById(R.id.play_music);
				holder.download = (ImageView) view.findViewById(R.id.download_music);

				holder.duration = (TextView) view.findViewById(R.id.duration);
				holder.text = (TextView) view.findViewById(R.id.text);

				holder.play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position comes from the tag that getView refreshes, because these
						// listeners are attached once per inflated view and the view may be
						// recycled for other positions.
						int position = (Integer) v.getTag();

						if (current_playing_viewholder != null){
							current_playing_viewholder.setBackgroundResource(R.color.white);
							((ImageView) current_playing_viewholder.findViewById(R.id.play_music)).setImageResource(R.drawable.play2);
						}
						
						// Clicking the row that is playing stops it; clicking any other row
						// switches playback to that row's stream.
						if (current_playing != position) {
							String url = targetList.get(position).stream_url;
							playMusicUrl(url);
							current_playing = position;
							Log.i(TAG, "current_playing on click: " + current_playing);

							((ImageView) v).setImageResource(R.drawable.pause2);
							// The play button's parent is taken as the row to highlight.
							current_playing_viewholder = (View) v.getParent();
							current_playing_viewholder.setBackgroundResource(R.color.startbutton1);
						} else {
							stopMusic();
							current_playing = -2;
							((ImageView) v).setImageResource(R.drawable.play2);
							current_playing_viewholder = (View) v.getParent();
							current_playing_viewholder.setBackgroundResource(R.color.white);
							current_playing_viewholder = null;
						}
					}
				});

				holder.download.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						// The row's tag position indexes targetList, so the same filtered or full
						// list the row was drawn from is used.
						String durl = targetList.get(position).download_url;
						downloadMusicUrl(durl, targetList.get(position));
						trackEvent("audio", "audio-select-bellalia", null, 1);
					}
				});

				view.setTag(holder);
			} else {
				holder = (MusicViewHolder) viewIn.getTag();
				view = viewIn;
			}

			// An artwork_url of "x" is skipped, and the row shows no image.
			if (targetList.get(position).artwork_url != null && !targetList.get(position).artwork_url.equals("x")) {
				imageLoader.displayImage(targetList.get(position).artwork_url, holder.image, imageloaderOptions);
				holder.image.setVisibility(View.VISIBLE);
			} else
				holder.image.setVisibility(View.GONE);

			holder.play.setTag(Integer.valueOf(position));
			holder.download.setTag(Integer.valueOf(position));

			// Recycled rows get their highlight again from current_playing, so a view that showed
			// another row's pause state is repainted.
			if (current_playing == position) {
				holder.play.setImageResource(R.drawable.pause2);
				view.setBackgroundResource(R.color.startbutton1);
			} else {
				holder.play.setImageResource(R.drawable.play2);
				view.setBackgroundResource(R.color.white);
			}

			holder.title.setText(targetList.get(position).title);
			holder.text.setText(targetList.get(position).username);
			holder.duration.setText(targetList.get(position).durationText);
			
			// The duration badge is coloured when Global.duration_video is at most this track's
			// duration in milliseconds.
			if (Global.duration_video <= targetList.get(position).duration){
				holder.duration.setBackgroundColor(getResources().getColor(R.color.startbutton1));
			} else {
				holder.duration.setBackgroundColor(getResources().getColor(R.color.empty));
			}

			return view;
		}
	}

	// -----------------------------------------------------
	// Downloading music
	//

	public void downloadMusicUrl(final String url, final OnlineMusic item) {
		// The file name is built from the title, username, permalink and format, and the File
		// returned by the download helper is kept for downloadFinish.
		trackEvent("audio", "audio-download-bellalia", url, 1);

		downloadFile = null;

		String fileName;
		fileName = Global.createOnlineMusicFileName("BellaLia", item.title, item.username, item.permalink_url, item.original_format);

		ToastCustomed.makeText(this, getString(R.string.online_music_download_started), Toast.LENGTH_SHORT).show();

		downloadFile = UtilsBellaLia.downloadUsingManager(this, UtilsBellaLia.encondeUrlString(url), fileName, item.title);
	}

	/**
	 * Acts only once a download has been started; it puts the path under "music_path", sets
	 * RESULT_OK and closes with the slide-down animation.
	 */
	public void downloadFinish() {
		if (downloadFile != null) {
			final String filePath = downloadFile.getAbsolutePath();
			
			final Intent data = new Intent();
			data.putExtra("music_path", filePath);
			
			ToastCustomed.makeText(this, "OK: "+downloadFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_OK, data);
			finish();
			overridePendingTransition(R.anim.push_down_out, 0);
		}
	}

}
