/*
 * Shows an online music search screen backed by SoundCloud track search, with paged results,
 * in-list preview playback and download of a chosen track. On launch, and again on each search
 * click, a TaskSearchSoundCloud fetches one page of JSON on a background thread and hands it to
 * the UI thread, which turns it into OnlineMusic rows for OnlineMusicListAdapter.
 * EndlessScrollListener starts the next page's task when the user stops scrolling near the end.
 * The activity fields musicList, musicPage, musicLoadingMoreDone and q are shared by the adapter,
 * the task and the listener. A single MediaPlayer plays one stream at a time, and current_playing
 * tracks which row it belongs to.
 */
package tv.bellalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.bellalia.view.ToastCustomed;

/**
 * The screen for finding music that matches the current video's length. Each row can be previewed
 * or downloaded, and a finished download is returned to the calling activity as a file path.
 */
public class ActivitySearchOnlineMusic extends ActivityIAPBase {
    public static final String TAG = "ActSearchOnlineMusic";
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    Resources resources = null;
    EditText query = null;
    /**
     * The query whose pages are being fetched. The scroll listener reads it to request further
     * pages of the same search.
     */
    String q = null;

    /**
     * The only player. It is released and replaced on every new play, so at most one stream sounds
     * at a time.
     */
    MediaPlayer mPlayer;

    /**
     * Set by downloadMusicUrl to the file the download manager writes. downloadFinish only acts
     * when it is non-null.
     */
    File downloadFile;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // A window feature must be requested before the content view is set, so this comes ahead
        // of super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resources = this.getResources();
        setContentView(R.layout.activity_search_online_music);

        query = (EditText) findViewById(R.id.query);
        loading = (ProgressBar) findViewById(R.id.loading);
        // A large spinner used as a list footer while a page is loading. It is added and removed
        // as paging starts and ends.
        loadingFooter = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        findViewById(R.id.download_text).setVisibility(View.GONE);
        findViewById(R.id.download_progress).setVisibility(View.GONE);


        listview = (ListView) findViewById(R.id.listview);
        adapterList = new OnlineMusicListAdapter();
        // Adding the footer before setAdapter makes the list wrap its adapter in one that supports
        // footers. Older platform versions need this before a footer can be added later. It is
        // then removed until loading starts.
        listview.addFooterView(loadingFooter);
        listview.setAdapter(adapterList);
        listview.removeFooterView(loadingFooter);



        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });


        showLoading(false);

        // reset puts the footer back and zeroes the paging counters, so the first search shows the
        // spinner at the bottom of the list.
        endlessScrollListener = new EndlessScrollListener();
        listview.setOnScrollListener(endlessScrollListener);
        endlessScrollListener.reset();

        // An initial query runs at once, so the list is filled before the user types anything.
        q = "happy";
        searchTask = new TaskSearchSoundCloud(q);
        searchTask.execute();
    }

    /**
     * Toggles the top spinner that is shown during stream buffering and preparation.
     */
    private void showLoading(boolean showOrHide) {
        if (showOrHide) {
            loading.setVisibility(View.VISIBLE);
        }
        else {
            loading.setVisibility(View.GONE);
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Closes with a slide-down animation. The layout's back button reaches this through
     * onBackClick.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_down_out, 0);
    }


    /**
     * One search result, keeping the JSON fields as text apart from duration. JSON nulls appear as
     * the text "null" rather than Java null.
     */
    static class OnlineMusic {
        String musicid;
        String title;
        String durationText;
        long duration;
        String permalink_url;
        String artwork_url;
        String stream_url;
        String original_format;
        String download_url;
        String original_content_size;
        Boolean downloadable;
        String username;

        public OnlineMusic(String musicid, String title, String duration,
                           String permalink_url, String artwork_url, String stream_url,
                           String download_url, Boolean downloadable,
                           String username, String original_content_size, String original_format) {
            super();
            this.musicid = musicid;
            this.title = title;
            // Duration is in milliseconds and is formatted as hours:minutes:seconds. For example,
            // 3725000 gives 1 hour, remainder 125000 gives 2 minutes, remainder 5000 gives 5
            // seconds, which shows as "01:02:05".
            this.duration = Long.parseLong(duration);
            durationText = String
                    .format("%02d:%02d:%02d",
                            this.duration / (1000 * 60 * 60),
                            (this.duration % (1000 * 60 * 60)) / (1000 * 60),
                            ((this.duration % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
            this.permalink_url = permalink_url;
            this.artwork_url = artwork_url;
            this.stream_url = stream_url;
            this.download_url = download_url;
            this.downloadable = downloadable;
            this.username = username;
            this.original_content_size = original_content_size;
            this.original_format = original_format;
        }
    }

    /**
     * Runs once the asynchronous prepare finishes. It starts playback, hides the spinner, attaches
     * the completion and buffering listeners, and records the track length in
     * Global.duration_audio.
     */
    OnPreparedListener musicPreparedListener = new OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            showLoading(false);
            mPlayer.setOnCompletionListener(musicCompleteListener);
            mPlayer.setOnInfoListener(musicInfoListener);
            Global.duration_audio = mp.getDuration();
        }
    };
    /**
     * -1 marks a finished track. Since it differs from every row position, the next play click on
     * that row starts it again.
     */
    OnCompletionListener musicCompleteListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            current_playing = -1;
        }
    };

    /**
     * Shows the spinner while the stream buffers and hides it when buffering ends.
     */
    OnInfoListener musicInfoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "musicInfoListener: " + what);
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                showLoading(true);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                showLoading(false);
            }
            // Returning true marks every info event as handled.
            return true;
        }
    };

    /**
     * Stops and releases any current player before building a new one for the URL. Preparation is
     * asynchronous, so playback starts in musicPreparedListener.
     */
    public void playMusicUrl(String mUrl) {
        try {
            Log.i(TAG, "play music: " + mUrl);
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mUrl);
            mPlayer.setOnPreparedListener(musicPreparedListener);
            mPlayer.prepareAsync(); // prepare async to not block main thread
            // The spinner stays up until onPrepared hides it.
            showLoading(true);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    /**
     * Stops playback and drops the player. A later play builds a fresh one.
     */
    public void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The player is released when the activity leaves the foreground, so no preview keeps playing
     * in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Records the event, builds a file name from the track's title, user, link and format, and
     * hands the URL to the system download manager through UtilsBellaLia.
     */
    public void downloadMusicUrl(String mUrl, OnlineMusic item) {
        trackEvent("audio", "audio-download", mUrl, 1L);
        // Cleared first, so if the download call returns no file, downloadFinish does nothing.
        downloadFile = null;
        String fileName = Global.createOnlineMusicFileName("SoundCloud", item.title, item.username+" (soundcloud.com)", item.permalink_url, item.original_format);
        ToastCustomed.makeText(this, getString(R.string.online_music_download_started), Toast.LENGTH_SHORT).show();
        downloadFile = UtilsBellaLia.downloadUsingManager(this, mUrl, fileName, item.title);
    }

    /**
     * Returns the downloaded file's absolute path under "music_path" with RESULT_OK and closes the
     * screen.
     */
    public void downloadFinish() {
        if (downloadFile != null) {
            Intent intent = new Intent();
            intent.putExtra("music_path", downloadFile.getAbsolutePath());
            ToastCustomed.makeText(ActivitySearchOnlineMusic.this, "OK: "+downloadFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.push_down_out, 0);
        }
    }

    /**
     * Caches a row's child views so a recycled row skips repeated findViewById lookups.
     */
    static class MusicViewHolder {
        ImageView image;
        TextView title;
        TextView text;
        ImageView play;
        ImageView download;
        TextView duration;

    }

    List<OnlineMusic> musicList = null;
    /**
     * Position of the row whose stream was started last. -2 means none or stopped, and -1 means
     * the track ended. getView uses it to draw the pause icon and highlight.
     */
    int current_playing = -2;
    /**
     * The row view currently highlighted, so the next click can clear it.
     */
    View current_playing_viewholder = null;
    /**
     * Draws musicList as rows with artwork, title, user, size and duration, plus play and download
     * buttons. Row state comes from current_playing.
     */
    public class OnlineMusicListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (musicList == null) return 0;
            return musicList.size();
        }

        /**
         * No item object is returned. The row code reads musicList directly by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MusicViewHolder holder;
            // Listeners are attached only when a row is first inflated. They read the position
            // from the button tag, which getView refreshes each time the view is reused.
            if (view == null) {
                holder = new MusicViewHolder();
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.item_list_music, parent, false);

                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.play = (ImageView) view.findViewById(R.id.play_music);
                holder.download = (ImageView) view.findViewById(R.id.download_music);
                holder.duration = (TextView) view.findViewById(R.id.duration);
                holder.text = (TextView) view.findViewById(R.id.text);

                holder.play.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the row's current position, not the one it had when the
                        // listener was created.
                        int position = (Integer) v.getTag();
                        // Clears the previous row's highlight and pause icon before switching tracks.
                        if (current_playing_viewholder != null) {
                            current_playing_viewholder.setBackgroundResource(R.color.white);
                            ((ImageView) current_playing_viewholder.findViewById(R.id.play_music)).setImageResource(R.drawable.play2);
                        }
                        // A click on a different row starts that track. A click on the playing row
                        // stops it.
                        if (current_playing != position) {
                            // Streams need the consumer key appended as a query parameter.
                            String url = musicList.get(position).stream_url + "?consumer_key="
                                    + api_key;
                            url = url.replace("http://", Uri.parse(UtilsBellaLia.getServerUrl(ActivitySearchOnlineMusic.this)).getScheme() + "://");
                            playMusicUrl(url);
                            current_playing = position;
                            Log.i(TAG, "current_playing on click: " + current_playing);
                            ((ImageView)v).setImageResource(R.drawable.pause2);
                            // The button's parent is the row view, which gets the highlight
                            // colour.
                            current_playing_viewholder = (View) v.getParent();
                            current_playing_viewholder.setBackgroundResource(R.color.startbutton1);
                        }
                        else {
                            // -2 returns to the nothing-playing state, and the highlight reference
                            // is dropped after the row is repainted white.
                            stopMusic();
                            current_playing = -2;
                            ((ImageView)v).setImageResource(R.drawable.play2);
                            current_playing_viewholder = (View) v.getParent();
                            current_playing_viewholder.setBackgroundResource(R.color.white);
                            current_playing_viewholder = null;
                        }
                    }
                });

                holder.download.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download URL is built like the stream URL, with the key appended and
                        // the scheme matched to the server.
                        int position = (Integer) v.getTag();
                        String url = musicList.get(position).download_url + "?consumer_key="
                                + api_key;
                        url = url.replace("http://", Uri.parse(UtilsBellaLia.getServerUrl(ActivitySearchOnlineMusic.this)).getScheme() + "://");
                        downloadMusicUrl(url, musicList.get(position));

                        trackEvent("audio", "audio-selectSoundCloud", null, 1L);
                    }
                });

                view.setTag(holder);
            } else {
                holder = (MusicViewHolder) view.getTag();
            }

            // JSON nulls arrive here as the text "null", so both forms mean there is no artwork,
            // and the row shows no image.
            if (musicList.get(position).artwork_url != null && !musicList.get(position).artwork_url.equals("null")) {
                imageLoader.displayImage(musicList.get(position).artwork_url, holder.image, imageloaderOptions);
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            // Tags are rewritten on every bind, because a recycled row may now show a different
            // position.
            holder.play.setTag(position);
            holder.download.setTag(position);

            // Only the row matching current_playing shows the pause icon and highlight, so
            // recycled rows never keep a stale highlight.
            if (current_playing == position) {
                holder.play.setImageResource(R.drawable.pause2);
                view.setBackgroundResource(R.color.startbutton1);
            }
            else {
                holder.play.setImageResource(R.drawable.play2);
                view.setBackgroundResource(R.color.white);
            }

            holder.title.setText(musicList.get(position).title);
            // The size in bytes is shown in decimal megabytes. For example, 5240000 shows as
            // "5.24M". A size that arrives as the text "null" is left out.
            String size = musicList.get(position).original_content_size;
            holder.text.setText(musicList.get(position).username + ("null".equals(size) ? "" : "\n" + String.format("%.2fM", Long.parseLong(size) / 1000000.0)));
            holder.duration.setText(musicList.get(position).durationText);
            // Tracks at least as long as the current video get a highlighted duration badge.
            if (Global.duration_video <= musicList.get(position).duration) {
                holder.duration.setBackgroundColor(getResources().getColor(R.color.startbutton1));
            }
            else {
                holder.duration.setBackgroundColor(getResources().getColor(R.color.empty));
            }

            return view;
        }

    }


    /**
     * Starts a new search from the text box. An empty query only shows a toast.
     */
    public void onSearchMusicClick(View v) {
        q = query.getText().toString();
        if (q == null || q.isEmpty()) {
            ToastCustomed.makeText(this, "Please input your query", Toast.LENGTH_SHORT).show();
            return;
        }
        trackEvent("audio", "audio-searchSoundCloud", q, 1L);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(query.getWindowToken(), 0);

        // A new query drops the old results and restarts paging from offset 0, and the search still
        // running is cancelled so its page is not added. Setting loading to true keeps the scroll
        // listener from firing a second request before this one returns.
        if (searchTask != null) searchTask.cancel(true);
        musicList = null;
        musicPage = 0;
        musicLoadingMoreDone = false;
        endlessScrollListener.reset();
        endlessScrollListener.loading = true;
        adapterList.notifyDataSetChanged();
        searchTask = new TaskSearchSoundCloud(q);
        searchTask.execute();
    }

    public static final String api_key = "YOUR_SOUNDCLOUD_CLIENT_ID";
    /**
     * Only downloadable tracks under a CC-BY license are requested. A path on the server of
     * UtilsBellaLia.getServerUrl.
     */
    public static final String SERACH_URL = "/tracks?client_id="
            + api_key + "&filter=downloadable&order=default&license=cc-by";

    /** The search that runs last, which a new query cancels. */
    TaskSearchSoundCloud searchTask;

    /**
     * Fetches one page of search results for q on a background thread and posts it to the UI
     * thread through onProgressUpdate. Each run consumes one page, because musicPage is advanced
     * here.
     */
    class TaskSearchSoundCloud extends AsyncTask<Void, JSONArray, Void> {
        String q;

        public TaskSearchSoundCloud(String q) {
            this.q = q;
        }

        @Override
        protected Void doInBackground(Void... params) {


            // An empty progress call on the UI thread ensures musicList exists before the request
            // goes out.
            publishProgress();

            // Only tracks from one minute shorter to five minutes longer than the video are asked
            // for. For example, a 180000 ms video asks for 120000 to 480000. A 30000 ms video
            // would start at -30000, which is raised to 1000.
            int duration_from = Global.duration_video - 60*1000; // set offset to 1 minute behind
            if (duration_from < 0) duration_from = 1000;
            int duration_to = Global.duration_video + 5*60*1000; // match offset to 5 minutes after
            // Offset is page times page size. For example, page 2 with 50 per page asks from 100.
            // This unencoded form is kept only if UTF-8 encoding fails below.
            String myurl = UtilsBellaLia.getServerUrl(ActivitySearchOnlineMusic.this) + SERACH_URL + "&q=" + q + "&offset=" + (musicPerPage * musicPage) + "&limit=" + musicPerPage + "&duration[from]=" + duration_from + "&duration[to]=" + duration_to;
            try {
                myurl = UtilsBellaLia.getServerUrl(ActivitySearchOnlineMusic.this) + SERACH_URL + "&q=" + URLEncoder.encode(q, "utf-8") + "&offset=" + (musicPerPage * musicPage) + "&limit=" + musicPerPage + "&duration[from]=" + duration_from + "&duration[to]=" + duration_to;
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Advanced right after the URL is built, so the next task asks for the following page.
            musicPage ++;
            Log.i(TAG, "Fetching music from SoundCloud: " + myurl);
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(myurl);
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Any status other than 200 publishes nothing, so no rows are added for this page.
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    content.close();
                    String strings = builder.toString();

                    JSONTokener jt = new JSONTokener(strings);
                    JSONArray json;
                    // The response body is expected to be a top-level JSON array of track objects.
                    json = (JSONArray)jt.nextValue();

                    publishProgress(json);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The client's connections are closed whether the request succeeded or threw.
                client.getConnectionManager().shutdown();
            }
            // A closing empty update refreshes the list once more after a failed or empty fetch.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(JSONArray... values) {
            // A cancelled search belongs to an older query: its rows are dropped.
            if (isCancelled()) return;
            // A new query sets musicList to null, so the first update of each search starts a
            // fresh list.
            if (musicList == null) {
                musicList = new ArrayList<OnlineMusic>();
            }
            // Updates with no values only create the list and refresh the view.
            if (values != null && values.length > 0) {
                JSONArray json = values[0];
                Log.i(TAG, "SoundCloud return music length: " + json.length());
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject datum = json.getJSONObject(i);
                        // Tracks without a download URL are skipped. A missing key throws
                        // JSONException, which skips only that track.
                        if (datum.getString("download_url") != null && !"null".equals(datum.getString("download_url"))) {
                            OnlineMusic entry = new OnlineMusic(datum.getString("id"),
                                    datum.getString("title"), datum.getString("duration"),
                                    datum.getString("permalink_url"), datum.getString("artwork_url"),
                                    datum.getString("stream_url"), datum.getString("download_url"),
                                    datum.getBoolean("downloadable"),
                                    datum.getJSONObject("user").getString("username"),
                                    datum.getString("original_content_size"),
                                    datum.getString("original_format"));

                            Log.d(TAG, "music - " + entry.title + ": " + entry.download_url);
                            musicList.add(entry);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                // Only an empty page ends paging. A page whose tracks were all filtered out still
                // lets scrolling request the next one.
                if (json.length() == 0) {
                    musicLoadingMoreDone = true;
                }
            }
            try {
                // Redraws the rows, including on empty updates.
                adapterList.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }

        /**
         * Once the task ends the footer spinner goes away, whether or not rows were added.
         */
        @Override
        protected void onPostExecute(Void v) {
            try {
                listview.removeFooterView(loadingFooter);
            } catch (Exception e) {

            }
        }
    }

    public EndlessScrollListener endlessScrollListener;
    public ListView listview;
    public ProgressBar loading;
    public ProgressBar loadingFooter;

    public OnlineMusicListAdapter adapterList;

    /**
     * Page size, used both as limit and as the offset step in the request URL.
     */
    public int musicPerPage = 50;
    public int musicPage = 0;
    /**
     * Set when a page comes back empty. The scroll listener then stops requesting pages and
     * removes the footer.
     */
    public boolean musicLoadingMoreDone = false;

    /**
     * Requests the next page when scrolling stops near the end of the list. The loading flag keeps
     * it to one request at a time.
     */
    public class EndlessScrollListener implements OnScrollListener {
        // The minimum amount of items to have below your current scroll
        // position
        // before loading more.
        public int visibleThreshold = 1;
        // The current offset index of data you have loaded
        public int currentPage = 0;
        // The total number of items in the dataset after the last load
        public int previousTotal = 0;
        // True if we are still waiting for the last set of data to load.
        public boolean loading = true;

        /**
         * Latest values from onScroll, read when scrolling stops.
         */
        int firstVisibleItem, visibleItemCount, totalItemCount;

        public EndlessScrollListener() {
        }

        /**
         * Zeroes the paging counters and reattaches the footer. Removing it first keeps a second
         * copy from being added.
         */
        public void reset() {
            musicPage = 0;
            currentPage = 0;
            previousTotal = 0;
            listview.removeFooterView(loadingFooter);
            listview.addFooterView(loadingFooter);
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        /**
         * Only records positions. Any loading decision waits for onScrollStateChanged.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Nothing is decided while a fling or touch scroll is still in progress, only once
            // scrolling stops.
            if (scrollState == SCROLL_STATE_FLING ||
                    scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                // do nothing
                return;
            }
            // After the last page the footer is dropped and no request is made.
            if (musicLoadingMoreDone) {
                listview.removeFooterView(loadingFooter);
                return;
            }
            // If it’s still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and update the current page
            // number and total item count.
            if (loading) {
                // A larger item count than before means the pending page has arrived, so loading
                // is cleared and the count becomes the new baseline.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                    listview.removeFooterView(loadingFooter);
                }
            }
            // If it isn’t currently loading, we check to see if we have breached
            // the visibleThreshold and need to reload more data.
            // If we do need to reload some more data, we start a new search task.
            if (!loading
                    && (totalItemCount <= (firstVisibleItem + visibleItemCount
                    + visibleThreshold))) {
                // Reached when the items past the visible ones fit within visibleThreshold. For
                // example, with 51 items, first visible 45, 6 visible and a threshold of 1, 51 <=
                // 52, so a page is requested and the footer is shown until it returns.
                loading = true;
                listview.addFooterView(loadingFooter);
                // load more
                if (q != null && !q.isEmpty()) {
                    // The new task replaces the stored one, so a later search click cancels this
                    // page's request.
                    searchTask = new TaskSearchSoundCloud(q);
                    searchTask.execute();
                }
            }
        }
    }


}
