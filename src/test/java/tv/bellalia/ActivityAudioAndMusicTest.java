/*
 * Runs the sound screen and its three music pickers against real media: every clip, tone and voice
 * take is made by the host's ffmpeg, and every result is read back with ffprobe or ffmpeg's
 * volumedetect. Shadow players learn their length from the real file, and their shadows are
 * collected in creation order so a test can find the one made for a path. Helper methods drive the
 * media store, the recorder's file, the download manager and the activity-result round trip by
 * hand, in the order the app expects: open, then prepared, then clicks.
 */
package tv.bellalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.welnorel.android.FfmpegController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.bellalia.model.VideoSection;
import tv.bellalia.stub.ReplacementServer;

/**
 * Sound for the movie: the screen that the export opens (extras uri and sections), its preview,
 * voice-over, the three music pickers and the final mix into temp-audio.mp4.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the ending's frames are real JPEGs for ffmpeg
public class ActivityAudioAndMusicTest {
    Global app;
    /**
     * The folder from createEmptyProjectFolder, also set as the app's tempProjectFolder.
     */
    File project;
    /**
     * temp.mp4 in the project, the movie every open() hands to the screen.
     */
    File video;
    /**
     * Null unless the test called serve(); tearDown stops it.
     */
    ReplacementServer server;
    /** The last screen that open() started. */
    ActivityController<ActivityAudioAndMusic> screen;
    /** The shadows of the players that the app made, in order. */
    List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Cast to Global so the test can set its folders and its static durations.
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        UtilsBellaLia.setPreference(app, "version-name", "1.0");
        // Set before any screen opens, as the app builds its URLs from it.
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:1");
        // the project folder as the editor and the export leave it: temp.mp4 (a 2 s photo
        // section, no sound) and the last frame
        app.tempFolder = app.getExternalFilesDir(null);
        app.tempProjectFolder = project = app.createEmptyProjectFolder();
        video = new File(project, "temp.mp4");
        // Video only, so the movie has no sound of its own; its 2 s match the photo section that
        // open() passes.
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "2", "-pix_fmt", "yuv420p", "-c:v", "libx264", video.getPath());
        // -f image2 and -c:v mjpeg are given because ffmpeg cannot tell a format from the .jppppg
        // extension.
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", "-f", "image2", "-c:v", "mjpeg", new File(project, "last.jppppg").getPath());
        // a player learns the length of what it plays from the media, as on a device
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ms(source(ds)), 0));
        // Every player the app creates is recorded, so player() can later pick one out by its
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // These durations are static, so they are zeroed to keep one test's values out of the
        // next.
        Global.duration_audio = Global.duration_video = 0;
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        // ffmpegBin is static and one test points it at a missing file, so it is put back after
        // each test.
        FfmpegController.ffmpegBin = "ffmpeg";
    }

    static int ms(String source) {
        try {
            // Seconds from ffprobe become whole milliseconds, truncated: "2.063500" gives 2063.
            return (int) (Double.parseDouble(Host.ffprobe(source, "format=duration")) * 1000);
        } catch (Exception e) {
            // Checked exceptions are wrapped so this can run inside the media-info lambda and the
            // provider's query.
            throw new RuntimeException(e);
        }
    }

    static String source(DataSource ds) {
        try {
            // DataSource keeps its path or URL in a private field named dataSource, read here by
            // reflection.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(ds);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    void serve() throws Exception {
        // Serves the files under stubs/data; the server is kept so tearDown can stop it.
        server = Host.serve(app, new File("stubs/data"));
    }

    /** The screen as the export opens it: temp.mp4 and the sections of the movie. */
    ActivityAudioAndMusic open() {
        // One photo section at index 0, whose 2.0 s match temp.mp4.
        VideoSection photos = new VideoSection(0, new ArrayList<>(List.of(new File(project, "a.jpg"))));
        photos.setDurationString("2.0");
        return open(new ArrayList<>(List.of(photos)));
    }

    ActivityAudioAndMusic open(ArrayList<VideoSection> sections) {
        Intent i = new Intent(app, ActivityAudioAndMusic.class).putExtra("uri", Uri.fromFile(video)).putExtra("sections", sections);
        // The controller is kept in screen so a test can pause, stop and resume the same activity.
        screen = Robolectric.buildActivity(ActivityAudioAndMusic.class, i).setup();
        ActivityAudioAndMusic a = screen.get();
        // The screen only learns the movie's length from the prepared callback, so open fires it
        // at once.
        prepared(a);
        return a;
    }

    /** The VideoView has opened the movie: it knows its length and calls back. */
    MediaPlayer prepared(ActivityAudioAndMusic a) {
        VideoView v = a.findViewById(R.id.video);
        // Fails if the screen opened anything other than temp.mp4.
        assertEquals(Uri.fromFile(video).toString(), shadowOf(v).getVideoURIString());
        // Gives the shadow VideoView the real length, about 2000 ms, so the screen's video
        // duration comes out near that.
        shadowOf(v).setDuration(ms(video.getPath()));
        MediaPlayer movie = new MediaPlayer();
        // Each call hands a fresh MediaPlayer to the screen's listener and returns it, so a test
        // can read the volume the screen set on it.
        shadowOf(v).getOnPreparedListener().onPrepared(movie);
        return movie;
    }

    /** The movie has played to its end. */
    void completed(ActivityAudioAndMusic a) {
        // The completion listener is called with a null player.
        shadowOf((VideoView) a.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
    }

    static void click(Activity a, int text) {
        // Idling afterwards lets whatever the click posted run before the test looks.
        Host.withText(a.findViewById(android.R.id.content), a.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The microphone: when the recorder stops, its file holds the take (as long as the movie). */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // The shadow's own stop runs first, then the take is written to the path the app gave
            // the recorder.
            super.stop();
            take(new File(getOutputPath()));
        }
    }

    /** A voice-over as the recorder leaves it: 2 s of 44.1 kHz AAC in 3GP. */
    static File take(File file) {
        try {
            Host.ffmpeg("-f", "lavfi", "-i", "sine=frequency=300:duration=2", "-ar", "44100", "-c:a", "aac", "-b:a", "96k",
                    "-f", "3gp", file.getPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The same file is returned so callers can make and name the take in one expression.
        return file;
    }

    /** The system's media store: the music that its scanner found, with the columns asked for. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so a test can fill it before Robolectric creates the provider; every query reads
         * it afresh.
         */
        static List<File> music = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection; a column missing from the map comes back
            // null.
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : music) {
                // _id counts from 1 by list position, and indexOf finds the first equal entry, so
                // a file listed twice gets one id; duration is measured with ffprobe on every
                // query.
                Map<String, Object> columns = Map.of("_data", f.getPath(), "_id", music.indexOf(f) + 1,
                        "duration", ms(f.getPath()), "is_music", 1, "_display_name", f.getName(),
                        "artist", "Tone Maker", "_size", f.length());
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = columns.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }

        /**
         * The rest of ContentProvider is required but unused here.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    File tone(File file, int seconds) throws Exception {
        // Parent folders are made first, as the tone may go to a shared folder that does not exist
        // yet.
        file.getParentFile().mkdirs();
        // ffmpeg picks the encoder from the extension, so song.mp3 is a real MP3.
        Host.ffmpeg("-f", "lavfi", "-i", "sine=frequency=600:duration=" + seconds, file.getPath());
        return file;
    }

    static View row(ListView list, String title) {
        // the host's layout pass, which binds the rows
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Only rows bound by the layout pass are searched, so a title out of view also gives null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.withText(list.getChildAt(i), title) != null)
                return list.getChildAt(i);
        return null;
    }

    /** Opens the picker that the button starts, as the system does for startActivityForResult. */
    static <T extends Activity> T picker(ActivityAudioAndMusic a, int button, Class<T> screen) {
        // Peeking leaves the request queued; result() later takes it to deliver the answer.
        a.findViewById(button).performClick();
        Intent i = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // Built with the very intent the sound screen sent, so the picker sees its extras.
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** The picker's result comes back to the sound screen. */
    static void result(ActivityAudioAndMusic a, Activity picker) {
        // The picker must have called finish; a result set without finishing fails here.
        assertTrue(picker.isFinishing());
        // The sound screen receives the picker's result code and data for the request it started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The system's DownloadManager: fetches the request's URL to its destination and broadcasts. */
    void download(Activity picker) throws Exception {
        DownloadManager dm = (DownloadManager) picker.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // The last request made, with requests numbered from 0.
        long id = sdm.getRequestCount() - 1;
        DownloadManager.Request r = sdm.getRequest(id);
        File to = new File(shadowOf(r).getDestination().getPath());
        to.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
            // Files.copy with no options throws if the destination already exists.
            Files.copy(in, to.toPath());
        }
        // Marked successful before the broadcast, so the picker finds it finished when it hears of
        // it.
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        picker.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling lets the picker's receiver run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shadow of the last player that the app made for this file or URL. */
    ShadowMediaPlayer player(String source) {
        ShadowMediaPlayer found = null;
        // The last match wins, since the app may open several players for one source; null when
        // none did.
        for (ShadowMediaPlayer p : players)
            if (DataSource.toDataSource(source).equals(p.getDataSource()))
                found = p;
        return found;
    }

    String musicTxt() throws Exception {
        // music.txt holds the chosen music's path on its first line, the same form the tests
        // write.
        return Files.readAllLines(new File(project, "music.txt").toPath()).get(0);
    }

    @Test
    public void previewPlaysTheMovieWithItsSoundTheVoiceAndTheMusic() throws Exception {
        File take = take(new File(project, "audio.3gp"));
        File music = tone(new File(app.tempFolder, "song.mp3"), 3);
        Files.write(new File(project, "music.txt").toPath(), List.of(music.getPath()));
        ActivityAudioAndMusic a = open();
        click(a, R.string.help);
        // The help click opens a page whose url extra is the server URL plus /help-add-audio.
        assertEquals(UtilsBellaLia.getServerUrl(app) + "/help-add-audio", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        // Within 100 ms of the 2 s movie, from the length prepared() gave the VideoView.
        assertEquals(2000, Global.duration_video, 100);
        // The existing audio.3gp is enough to offer deleting it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_delete_recording_button).getVisibility());
        click(a, R.string.preview);
        // Preview reopens the movie, so it is prepared again; its player plays at full volume.
        MediaPlayer movie = prepared(a);
        assertEquals(1f, shadowOf(movie).getLeftVolume(), 0);
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) a.findViewById(R.id.video)).getCurrentVideoState());
        assertTrue(player(take.getPath()).isReallyPlaying());
        assertTrue(player(music.getPath()).isReallyPlaying());
        // The music plays at 0.8 beside the voice and the movie.
        assertEquals(0.8f, player(music.getPath()).getLeftVolume(), 0);
        // The 3 s tone's length, as its player reports it.
        assertEquals(3000, Global.duration_audio, 100);
        completed(a);
        // When the movie ends, the music player is released and reaches END.
        assertEquals(ShadowMediaPlayer.State.END, player(music.getPath()).getState());
    }

    @Test
    @Config(shadows = Mic.class)
    public void recordVoiceOverAfterTheCountdownPlayItAndDeleteIt() throws Exception {
        ActivityAudioAndMusic a = open();
        a.findViewById(R.id.audio_recordbutton).performClick();
        // Without the permission, the record click first asks for it with request code 122.
        assertEquals(122, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is given to the app and then delivered to the screen by hand, as the system
        // would deliver it.
        a.onRequestPermissionsResult(122, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TextView countdown = a.findViewById(R.id.audio_record_countdown);
        // 1.5 s in, the countdown shows 2; by 3.1 s it has gone.
        assertEquals("2", countdown.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.GONE, countdown.getVisibility());
        // the movie plays muted while the microphone takes the voice
        assertEquals(0f, shadowOf(prepared(a)).getLeftVolume(), 0);
        // The record button stays disabled while the take runs.
        assertFalse(a.findViewById(R.id.audio_recordbutton).isEnabled());
        // The movie's end stops the recorder, and the Mic shadow then writes the take.
        completed(a);
        File take = new File(project, "audio.3gp");
        assertTrue(take.exists());
        // The new take starts playing back at once.
        assertTrue(player(take.getPath()).isReallyPlaying());
        assertTrue(a.findViewById(R.id.audio_recordbutton).isEnabled());
        a.findViewById(R.id.audio_delete_recording_button).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog deletes the file and hides the delete button.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(take.exists());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.audio_delete_recording_button).getVisibility());
    }

    @Test
    public void leavingDuringTheCountdownOrTheTakeRecordsAgainOnReturn() throws Exception {
        // With the permission granted up front, a click goes straight to the countdown.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityAudioAndMusic a = open();
        VideoView movie = a.findViewById(R.id.video);
        View record = a.findViewById(R.id.audio_recordbutton);
        // home pressed during the countdown: nothing starts in the background
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Leaves 1.5 s into the countdown; the next 2 s run past where recording would have begun.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The movie was never started while the screen was stopped.
        assertFalse(shadowOf(movie).getCurrentVideoState() == ShadowVideoView.START);
        screen.restart().resume();
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // After returning, a new click records: once its countdown ends the button is disabled.
        assertFalse(record.isEnabled());
        // home pressed during the take: the next record takes again
        screen.pause().stop().restart().resume();
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // Leaving mid-take does not block the next record.
        assertFalse(record.isEnabled());
    }

    @Test
    public void pickLocalMusicAndHearIt() throws Exception {
        // A 3 s tone in the public Music folder, which the provider reports as music.
        File song = tone(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Sunny Song.mp3"), 3);
        MediaStoreProvider.music = List.of(song);
        // Registered under the media authority, where the picker's queries go.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ActivityAudioAndMusic a = open();
        ActivitySelectMusic p = picker(a, R.id.audioSearchLocalbutton, ActivitySelectMusic.class);
        ListView list = p.findViewById(R.id.listview);
        // The list fills through a loader, so the test waits for the row.
        Host.idleUntil(() -> row(list, "Sunny Song.mp3") != null);
        // the media store changes while the screen is open: its loader delivers the music again
        ActivitySelectMusic.Music first = p.musics.get(0);
        // onContentChanged on the screen's loader 828 makes it load again.
        p.getLoaderManager().getLoader(828).onContentChanged();
        // A reload replaces the list or its first entry with a new object, which is what is waited
        // for.
        Host.idleUntil(() -> p.musics.size() != 1 || p.musics.get(0) != first);
        // Reloading does not add the song twice.
        assertEquals(1, list.getAdapter().getCount());
        View r = row(list, "Sunny Song.mp3");
        // 3 s shown as hours, minutes and seconds.
        assertEquals("00:00:03", ((TextView) r.findViewById(R.id.duration)).getText().toString());
        r.findViewById(R.id.play_music).performClick();
        assertTrue(player(song.getPath()).isReallyPlaying());
        r.findViewById(R.id.download_music).performClick();
        result(a, p);
        // Choosing the song brings its path back to the sound screen's music.txt, and it keeps
        // playing.
        assertEquals(song.getPath(), musicTxt());
        assertTrue(player(song.getPath()).isReallyPlaying());
    }

    @Test
    public void searchOnlineMusicPreviewDownloadAndUseIt() throws Exception {
        // The local server answers the searches and the download.
        serve();
        ActivityAudioAndMusic a = open();
        ActivitySearchOnlineMusic p = picker(a, R.id.audioSearchOnlinebutton, ActivitySearchOnlineMusic.class);
        ListView list = p.findViewById(R.id.listview);
        // The picker shows a default list before any query.
        Host.idleUntil(() -> row(list, "Hop Along") != null);
        assertNotNull(row(list, "Morning Bells"));
        click(p, R.string.search);
        // An empty query is refused with a toast.
        assertEquals("Please input your query", Host.toast());
        ((EditText) p.findViewById(R.id.query)).setText("rain");
        click(p, R.string.search);
        Host.idleUntil(() -> row(list, "Rainy Window") != null);
        // Results for rain replace the default list.
        assertNull(row(list, "Morning Bells"));
        File chosen = previewAndDownload(a, p, row(list, "Rainy Window"));
        DownloadManager.Request r = shadowOf((DownloadManager) p.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        // The download goes to the chosen track's own download path.
        assertEquals("/tracks/102/download", shadowOf(r).getUri().getPath());
        // Artist and page URL are read back from the downloaded file's name.
        assertEquals("quietroom (soundcloud.com)", app.getMusicArtistFromFilename(chosen.getName()));
        assertEquals(UtilsBellaLia.getServerUrl(app) + "/tracks/102", app.getMusicUrlFromFilename(chosen.getName()));
    }

    @Test
    public void aNewQueryDropsTheSearchStillRunningAndATrackMayComeWithoutSize() throws Exception {
        serve();
        // the searches wait until the test runs them
        List<Runnable> searches = new ArrayList<>();
        // AsyncTasks are queued in searches instead of running, so the test decides when each
        // search runs.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        ActivitySearchOnlineMusic p = Robolectric.buildActivity(ActivitySearchOnlineMusic.class).setup().get();
        ((EditText) p.findViewById(R.id.query)).setText("rain");
        click(p, R.string.search);
        // Indexed with the size read each time, so a task queued by a running task also runs.
        for (int i = 0; i < searches.size(); i++)
            searches.get(i).run();
        // Idling delivers the results the tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = p.findViewById(R.id.listview);
        assertNotNull(row(list, "Rainy Window"));
        // The opening search ran after the rain search had begun, and its results are not shown.
        assertNull(row(list, "Hop Along"));
        // Feeds one result straight to a fresh search task's progress handler;
        // original_content_size is null and the row still appears.
        p.new TaskSearchSoundCloud("rain").onProgressUpdate(new JSONArray("[{\"id\": 105, \"title\": \"Quiet Hum\", "
                + "\"duration\": 2064, \"permalink_url\": \"x\", \"artwork_url\": null, \"stream_url\": \"x\", \"download_url\": \"x\", "
                + "\"downloadable\": true, \"user\": {\"username\": \"nightowl\"}, \"original_content_size\": null, \"original_format\": \"mp3\"}]"));
        // The row shows the uploader's username.
        assertEquals("nightowl", ((TextView) row(list, "Quiet Hum").findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void browseAndFilterTheCataloguePreviewDownloadAndUseIt() throws Exception {
        serve();
        ActivityAudioAndMusic a = open();
        ActivitySearchBellaLiaMusic p = picker(a, R.id.audioSearchPicPacbutton, ActivitySearchBellaLiaMusic.class);
        ListView list = p.findViewById(R.id.listview);
        // Waits for the catalogue from the local server.
        Host.idleUntil(() -> row(list, "Slow Rain (Calm)") != null);
        assertNotNull(row(list, "Sunny Morning (Happy)"));
        // Tapping the Calm label filters out the rows without it.
        Host.withText(list, "Calm").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(list, "Sunny Morning (Happy)"));
        File chosen = previewAndDownload(a, p, row(list, "Slow Rain (Calm)"));
        // The title is read back from the file name.
        assertEquals("Slow Rain (Calm)", app.getMusicTitleFromFilename(chosen.getName()));
        // within the hour the catalogue comes from the copy kept
        server.stop();
        server = null;
        p = picker(a, R.id.audioSearchPicPacbutton, ActivitySearchBellaLiaMusic.class);
        // Read right after setup, with no server and no wait.
        assertNotNull(row(p.findViewById(R.id.listview), "Sunny Morning (Happy)"));
    }

    /** Plays the row's song (slow-rain.mp3), downloads it and takes it back to the screen: the file chosen. */
    File previewAndDownload(ActivityAudioAndMusic a, Activity p, View r) throws Exception {
        r.findViewById(R.id.play_music).performClick();
        // Global.duration_audio is set once the preview player is prepared; 2063 ms is the served
        // song's length.
        Host.idleUntil(() -> Global.duration_audio > 0);
        assertEquals(2063, Global.duration_audio);
        r.findViewById(R.id.download_music).performClick();
        download(p);
        result(a, p);
        File chosen = new File(musicTxt());
        // The chosen file is byte for byte the served song.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/music/slow-rain.mp3").toPath()), Files.readAllBytes(chosen.toPath()));
        return chosen;
    }

    /** Clicks Done or Skip, waits for the share screen, and gives the movie that it opens. */
    File combined(ActivityAudioAndMusic a, int button) throws Exception {
        click(a, button);
        // The loading view shows while the combine runs.
        assertEquals(View.VISIBLE, a.loading.getVisibility());
        // Waits up to twelve rounds, as a combine through ffmpeg can outlast one idleUntil.
        for (int i = 0; i < 12 && shadowOf(a).peekNextStartedActivity() == null; i++)
            Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(View.GONE, a.loading.getVisibility());
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityShare.class.getName(), share.getComponent().getClassName());
        File out = new File(project, "temp-audio.mp4");
        // The share screen opens temp-audio.mp4.
        assertEquals(Uri.fromFile(out), share.getParcelableExtra("uri"));
        return out;
    }

    static double seconds(File f) {
        return ms(f.getPath()) / 1000.0;
    }

    /** The loudest moment (dB) of a stretch of the sound, through a filter. */
    static double level(File f, double from, double to, String filter) throws Exception {
        // -ss before -i seeks the input, so only from..to is measured; stderr is merged in, as
        // ffmpeg prints the volumedetect report there.
        Process p = new ProcessBuilder("ffmpeg", "-ss", "" + from, "-t", "" + (to - from), "-i", f.getPath(), "-af",
                filter + ",volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Matcher m = Pattern.compile("max_volume: (-?[\\d.]+|-inf) dB").matcher(out);
        // The whole ffmpeg output becomes the failure message if no level line appears.
        assertTrue(out, m.find());
        // A silent stretch reports -inf, turned into -999 so it compares below any threshold;
        // "max_volume: -12.5 dB" gives -12.5.
        return m.group(1).equals("-inf") ? -999 : Double.parseDouble(m.group(1));
    }

    @Test
    public void combineAddsTheEndingAndTheMixedSound() throws Exception {
        take(new File(project, "audio.3gp"));
        // The file name carries the title, artist and URL of a downloaded track.
        File music = tone(new File(app.tempFolder, Global.createOnlineMusicFileName("SoundCloud", "Morning Bells",
                "tonemaker (soundcloud.com)", "http://127.0.0.1:7979/tracks/101", "mp3")), 3);
        Files.write(new File(project, "music.txt").toPath(), List.of(music.getPath()));
        ActivityAudioAndMusic a = open();
        File out = combined(a, R.string.done);
        // One video stream and one audio stream.
        assertEquals("video\naudio", Host.ffprobe(out.getPath(), "stream=codec_type"));
        // 5 s against the 2 s movie: about 3 s of ending are added.
        assertEquals(5.0, seconds(out), 0.2);
    }

    @Test
    public void skipGivesTheMovieWithTheEnding() throws Exception {
        ActivityAudioAndMusic a = open();
        File out = combined(a, R.string.skip);
        // No voice and no music, so no audio stream at all.
        assertEquals("video", Host.ffprobe(out.getPath(), "stream=codec_type"));
        assertEquals(5.0, seconds(out), 0.2);
    }

    @Test
    public void theEndingIsLeftOutWhenAskedUnlessTheMusicNeedsItsCredit() throws Exception {
        UtilsBellaLia.setPreference(app, "remove_ending_logo", true);
        File music = tone(new File(app.tempFolder, "song.mp3"), 3);
        Files.write(new File(project, "music.txt").toPath(), List.of(music.getPath()));
        File out = combined(open(), R.string.done);
        assertEquals("video\naudio", Host.ffprobe(out.getPath(), "stream=codec_type"));
        // A local song needs no credit, so the ending is dropped and the movie stays 2 s.
        assertEquals(2.0, seconds(out), 0.2);
        music = tone(new File(app.tempFolder, Global.createOnlineMusicFileName("BellaLia", "Slow Rain (Calm)",
                "BellaLia", "http://127.0.0.1:7979/music/slow-rain.mp3", "mp3")), 3);
        Files.write(new File(project, "music.txt").toPath(), List.of(music.getPath()));
        // A catalogue track's name calls for credit, so the ending comes back: 5 s.
        assertEquals(5.0, seconds(combined(open(), R.string.done)), 0.2);
    }

    @Test
    public void theMusicMakesWayForTheClipsOwnSound() throws Exception {
        // the export of a 2 s photo section (silent) and a 4 s video clip with its own high tone
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i",
                "aevalsrc='if(gte(t,2),0.1*sin(2*PI*6000*t),0)':s=44100:d=6", "-t", "6", "-pix_fmt", "yuv420p",
                "-c:v", "libx264", "-c:a", "aac", video.getPath());
        // 12 s of music, longer than the whole result.
        File music = tone(new File(app.tempFolder, "song.mp3"), 12);
        Files.write(new File(project, "music.txt").toPath(), List.of(music.getPath()));
        VideoSection photos = new VideoSection(0, new ArrayList<>(List.of(new File(project, "a.jpg"))));
        photos.setDurationString("2.0");
        VideoSection clip = new VideoSection(1, new File(project, "clip.mp4"));
        clip.setDurationString("4.0");
        // 6 s of sections plus the 3 s ending give 9 s.
        File out = combined(open(new ArrayList<>(List.of(photos, clip))), R.string.done);
        assertEquals(9.0, seconds(out), 0.2);
        // the music (600 Hz) is heard before the clip and not during it; the clip's sound is
        String low = "lowpass=f=1500,lowpass=f=1500";
        assertTrue(level(out, 0.2, 1.5, low) > -30);
        // From 3 s to 5 s, inside the clip, the music stays under -30 dB.
        assertTrue(level(out, 3, 5, low) < -30);
        // The highpass keeps only the clip's 6 kHz tone, which is heard.
        assertTrue(level(out, 3, 5, "highpass=f=3000") > -30);
    }

    @Test
    public void musicThatIsNoSoundSaysTheCombineFailedAndSharesNoOlderMovie() throws Exception {
        UtilsBellaLia.setPreference(app, "remove_ending_logo", true);
        File music = new File(app.tempFolder, "song.mp3");
        // A text file under an .mp3 name.
        Files.write(music.toPath(), List.of("not a song"));
        Files.write(new File(project, "music.txt").toPath(), List.of(music.getPath()));
        Files.copy(video.toPath(), new File(project, "temp-audio.mp4").toPath()); // an earlier combine's
        ActivityAudioAndMusic a = open();
        click(a, R.string.done);
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.combine_audio_fail), Host.toast());
        // The older temp-audio.mp4 is not shared.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withoutFfmpegTheCombineSaysItFailed() throws Exception {
        // A path with no program behind it, put back in tearDown.
        FfmpegController.ffmpegBin = "/no/such/ffmpeg";
        ActivityAudioAndMusic a = open();
        click(a, R.string.skip);
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The same failure toast as for music that is not sound.
        assertEquals(a.getString(R.string.combine_audio_fail), Host.toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

}
