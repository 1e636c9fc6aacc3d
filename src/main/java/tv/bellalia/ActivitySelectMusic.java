/*
 * Shows the device's audio files as a list and returns the path of the chosen track to the calling
 * activity. A CursorLoader queries the media store, newest first, and onLoadFinished turns each
 * row flagged as music into a Music item held in musics, which MusicAdapter renders. Each row has
 * a play button that previews the track through one shared MediaPlayer and highlights that row,
 * and a select button that sends the path back as "music_path" with RESULT_OK and finishes.
 * current_playing and current_playing_viewholder record which row is playing, so rebinding or
 * tapping keeps the highlight and icons consistent.
 */
package tv.bellalia;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class ActivitySelectMusic extends ActivityIAPBase implements LoaderManager.LoaderCallbacks<Cursor>{
	public static final String TAG = "ActivitySelectMusic";

	/**
	 * Loader id passed to initLoader; onCreateLoader builds a cursor only when asked for this id.
	 */
	private static final int LOADER_ID = 828; 
	/**
	 * Columns requested from the media store; onLoadFinished reads the display name, data path,
	 * duration, artist, size and is-music flag from them by column name.
	 */
	static final String[] MUSIC_PROJECTION = new String[] { 
		MediaStore.Audio.Media.DATA, 
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DURATION, 
		MediaStore.Audio.Media.IS_MUSIC, 
		MediaStore.Audio.Media.TITLE, 
		MediaStore.MediaColumns.DISPLAY_NAME, 
		MediaStore.Audio.Media.ARTIST, 
		MediaStore.MediaColumns.SIZE ,
		MediaStore.MediaColumns.MIME_TYPE,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ARTIST,
	};
	
	/**
	 * Views of one list row, stored in the row's tag so a recycled row is rebound without calling
	 * findViewById again.
	 */
	static class MusicViewHolder{
		ImageView image;
		TextView title;
		TextView text;
		TextView duration;
		ImageView play;
		ImageView download;
	}
	
	public class MusicAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			if (musics == null) return 0;
			return musics.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MusicViewHolder holder;
			if (convertView == null){
				holder = new MusicViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_list_music, parent, false);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.play = (ImageView)convertView.findViewById(R.id.play_music);
				holder.download = (ImageView)convertView.findViewById(R.id.download_music);
				holder.duration = (TextView)convertView.findViewById(R.id.duration);
				holder.text = (TextView)convertView.findViewById(R.id.text);
				
				// The image view is hidden on every inflated row.
				holder.image.setVisibility(View.GONE);
		    	
				holder.play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the position set by getView at the last bind, so a
						// recycled row acts on the track it currently shows.
						int bid = (Integer)v.getTag();
						// Whichever branch follows, the row highlighted before is reset to white
						// with a play icon.
						if (current_playing_viewholder != null) {
							current_playing_viewholder.setBackgroundResource(R.color.white);
							((ImageView) current_playing_viewholder.findViewById(R.id.play_music)).setImageResource(R.drawable.play2);
						}
						// Tapping the row that is playing stops it. Tapping any other row switches
						// playback to that row; if its track cannot be played, no row is left playing.
						if (current_playing != bid && playMusic(musics.get(bid).path)) {
							current_playing = bid;
							Log.i(TAG, "current_playing on click: " + current_playing);
							((ImageView)v).setImageResource(R.drawable.pause2);
							// The button's parent is taken as the row view, which is the view that
							// gets highlighted.
							current_playing_viewholder = (View)v.getParent(); 
							current_playing_viewholder.setBackgroundResource(R.color.startbutton1);
						}else{
							stopMusic();
							current_playing = -2;
							((ImageView)v).setImageResource(R.drawable.play2);
							// The tapped row is reset and no row is remembered as playing.
							current_playing_viewholder = (View)v.getParent(); 
							current_playing_viewholder.setBackgroundResource(R.color.white);
							current_playing_viewholder = null;
						}
					}
				});
				holder.download.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int bid = (Integer)v.getTag();
						trackEvent("audio", "audio-selectLocal", null, 1L);
						Intent intent = new Intent();
						// The caller receives the file path under "music_path"; the activity
						// closes at once.
						intent.putExtra("music_path", musics.get(bid).path);
						setResult(RESULT_OK, intent);
	    				finish();
	    				overridePendingTransition(R.anim.push_down_out, 0); 
					}
				});
				convertView.setTag(holder);
			}else{
				holder = (MusicViewHolder)convertView.getTag();
			}
			
			// Text from "{{" onward is cut off the shown title, e.g. "song{{x}}.mp3" is shown as
			// "song".
			if (musics.get(position).title.contains("{{")){
				holder.title.setText(musics.get(position).title.substring(0, musics.get(position).title.indexOf("{{")));
			}else
				holder.title.setText(musics.get(position).title);
			
			// Both buttons are tagged again at each bind, since the same views are reused for
			// different positions.
			holder.play.setTag(position);
			holder.download.setTag(position);
			// current_playing is -2 when nothing plays, which matches no position, so every row
			// then shows the play icon.
			if (current_playing == position) {
				holder.play.setImageResource(R.drawable.pause2);
				convertView.setBackgroundResource(R.color.startbutton1);
			}else{
				holder.play.setImageResource(R.drawable.play2);
				convertView.setBackgroundResource(R.color.white);
			}
			
			// The media store artist is shown unless a name can be taken from the file name, with
			// "(soundcloud.com)" removed from it.
			holder.text.setText(musics.get(position).artist);
			String artistName = Global().getMusicArtistFromFilename(musics.get(position).title);
			if (artistName != null){
				artistName = artistName.replace("(soundcloud.com)", "").trim();
				holder.text.setText(artistName);
			}
			
			holder.duration.setText(musics.get(position).duration);
			// The duration label is highlighted when the track is at least as long as
			// Global().duration_video, compared directly with the track's millisecond length.
			if (Global().duration_video <= musics.get(position).miliseconds) {
				holder.duration.setBackgroundColor(getResources().getColor(R.color.startbutton1));
			}else{
				holder.duration.setBackgroundColor(getResources().getColor(R.color.empty));
			}
			return convertView;
		}
	}
	
	/**
	 * Null until the first non-empty load; getCount returns 0 meanwhile.
	 */
	public ArrayList<Music> musics;
	private ListView listview = null;
	private MusicAdapter adapter = null;
	/**
	 * Sort column for the query; onCreateLoader appends " desc", so the newest files come first.
	 */
	String orderBy = MediaStore.MediaColumns.DATE_ADDED;
	
	MediaPlayer mPlayer;
	/**
	 * Position of the playing row, or -2 for none.
	 */
	int current_playing = -2;
	/**
	 * Row view currently highlighted as playing, or null.
	 */
	View current_playing_viewholder = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_music);
		
    	listview = (ListView)findViewById(R.id.listview);
		adapter = new MusicAdapter();
		listview.setAdapter(adapter);
    	
    	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
    	});
		
	    // Starts the media store query; rows arrive in onLoadFinished.
	    getLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	/**
	 * Any previous player is stopped and released first, so only one MediaPlayer exists at a time.
	 * prepare() blocks until the source is ready. An IOException is logged, the player released and
	 * false returned.
	 */
	public boolean playMusic(String path){
		try {
			Log.i(TAG, "play music: " + path);
			if (mPlayer != null){
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			mPlayer.release();
			mPlayer = null;
			return false;
		}
		return true;
	}
	
	/**
	 * Stops and releases the player if one exists; calling it when nothing plays does nothing.
	 */
	public void stopMusic(){
		if (mPlayer != null){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The player is released when the activity pauses, so playback ends as soon as the
		// activity leaves the foreground.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	public void onBackClick(View v){
		onBackPressed();
		overridePendingTransition(R.anim.push_down_out, 0); 
	}

  	@Override
  	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
  		// Any other id yields null.
  		if ( id == LOADER_ID){
  			CursorLoader cursorLoader = new CursorLoader(
  					this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
  					MUSIC_PROJECTION, null, null,
  					"" + orderBy + " desc");
  			return cursorLoader;
  		}else{
  			return null;
  		}
  	}

  	@Override
  	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
  		// An empty or null cursor returns early and leaves any earlier list and view untouched.
  		if (cursor == null || cursor.getCount() <= 0)
  			return;
  		// The list is created only once. Each load replaces its rows.
  		if (musics == null)
  			musics = new ArrayList<Music>();
  		else
  			musics.clear();
  		if (cursor.moveToFirst()) {
  			do {
  				String fname = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)); 
  				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
  				String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
  				String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
  				String size = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
				try {
					int is_music = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
                 	// Rows not flagged as music, such as other audio files, are skipped.
                 	if (is_music != 0){
                 		musics.add(new Music(fname, path, duration, artist, size));
                 	}
 				} catch (NumberFormatException e) {
 					e.printStackTrace();
 				}
  			} while (cursor.moveToNext());
			
			try {
				// The adapter is told once, after every row has been read.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
  		}
  	}

  	@Override
  	public void onLoaderReset(Loader<Cursor> loader) {
  	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * One track as shown in the list: the display name as title, file path, artist, size and
	 * duration both in milliseconds and as text.
	 */
	public class Music{
		String title;
		String path;
		int miliseconds;
		String duration;
		String artist;
		String size;

		public Music(String fname, String path, String duration, String artist, String size) {
			this.title = fname;
			this.path = path;
			this.artist = artist;
			this.size = size;
			// Integer.parseInt throws NumberFormatException for a null or non-numeric duration,
			// which onLoadFinished catches.
			miliseconds = Integer.parseInt(duration);
			int seconds = miliseconds / 1000;
			// E.g. 3725000 ms gives 3725 s, which is shown as "01:02:05".
			this.duration = String.format("%02d:%02d:%02d", 
					seconds / 3600/*hours*/, (seconds % 3600)/60/*minutes*/, seconds % 60);
		}
	}
}
