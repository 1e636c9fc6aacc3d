/*
 * Exercises the movie and GIF share screens against a ReplacementServer serving a temporary data
 * folder. setUp copies the channel stub there, writes a health.json without notices, starts the
 * server and signs the app. It then makes a fresh titled project holding a three-second movie with
 * sound and adds a Google account, and tearDown stops the server. share opens ActivityShare on
 * that movie and waits for its server check. scanned, installSharer and tap fake the media store's
 * answer, an installed share target and a tapped notification. Tests assert the intents, toasts,
 * saved files, notifications and server records each action leaves.
 */
package tv.bellalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import tv.bellalia.stub.ReplacementServer;

/**
 * The share screens on a movie and a GIF that the editor left in its project folder: playing,
 * saving, sharing to apps, the YouTube upload, the rating prompt or ads, the server's notices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.AccountPicker.class, Host.Scanner.class})
public class ActivityShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Global app;
    File data;
    ReplacementServer server;
    File movie;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        data = tmp.newFolder("data");
        new File(data, "youtube").mkdirs();
        Files.copy(new File("stubs/data/youtube/channel.json").toPath(), new File(data, "youtube/channel.json").toPath());
        // Tests rewrite health.json through health to change what the server's health answer
        // carries, including its notices.
        health("{\"newshare\": \"0\", \"version\": \"0\", \"slideshow\": \"0\"}");
        server = Host.serve(app, data);
        UtilsBellaLia.setPreference(app, "version-name", "1.0");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the editor's project, with the movie that the audio step made (TaskCombineAudioAndMovie)
        app.tempFolder = app.getExternalFilesDir(null);
        app.tempProjectFolder = app.createEmptyProjectFolder();
        // The dialog offers this title for the upload, and the server records it.
        UtilsBellaLia.saveProjectTitle(app, "Paper boat");
        movie = new File(app.tempProjectFolder, "temp-audio.mp4");
        // About 3 s at a 2 Mbit/s target, roughly 750 KB, so the upload needs several 256 KiB
        // chunks and shows progress between them.
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc2=size=640x480:rate=25:duration=3",
                "-f", "lavfi", "-i", "sine=duration=3", "-pix_fmt", "yuv420p", "-b:v", "2M", "-shortest", movie.getPath());
        Host.googleAccount(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void health(String json) throws Exception {
        Files.write(new File(data, "health.json").toPath(), json.getBytes());
    }

    /** The share screen as the audio step opens it, once its server check has answered. */
    ActivityShare share(boolean healthy) throws Exception {
        // serverHealthy is first set to the opposite of the wanted value, so the wait below ends
        // only after the screen's own check has written it.
        app.serverHealthy = !healthy;
        Intent i = new Intent(app, ActivityShare.class).putExtra("uri", Uri.fromFile(movie));
        ActivityShare a = Robolectric.buildActivity(ActivityShare.class, i).setup().get();
        Host.idleUntil(() -> app.serverHealthy == healthy);
        return a;
    }

    ActivityShare share() throws Exception {
        return share(true);
    }

    static View button(Activity a, int text) {
        return Host.withText(a.findViewById(android.R.id.content), a.getString(text));
    }

    /** An installed app whose activity takes shared videos and GIFs. */
    static void installSharer(Context app, String packageName, String activity) throws Exception {
        ComponentName c = new ComponentName(packageName, activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        filter.addDataType("image/gif");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** The media store's content URI for a scanned file, which answers the file's path. */
    static Uri scanned(File file) {
        // The test provider is installed under the media authority with this file as its only row,
        // which is why the fixed URI ends in id 0.
        Robolectric.setupContentProvider(ActivityMainTest.Media.class, "media");
        ActivityMainTest.Media.paths.clear();
        ActivityMainTest.Media.paths.add(file.getPath());
        return Uri.parse("content://media/external/video/media/0");
    }

    Intent tap(int notification) throws Exception {
        // Sends the notification's content PendingIntent and idles, so the activity it starts is
        // recorded on the application.
        shadowOf(notifications).getNotification(notification).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensOnTheMovieAndLoopsIt() throws Exception {
        ShadowVideoView video = shadowOf((VideoView) share().findViewById(R.id.video));
        assertEquals(Uri.fromFile(movie).toString(), video.getVideoURIString());
        // the player has the movie ready
        MediaPlayer player = new MediaPlayer();
        // The test passes its own MediaPlayer to the prepared listener, so the looping flag the
        // screen sets can be read back.
        video.getOnPreparedListener().onPrepared(player);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(player.isLooping());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifScreenPlaysSavesAndSharesTheGif() throws Exception {
        // half a second red, then half a second blue (TaskCombineFramesToMovie's temp.gif)
        File gif = new File(app.tempProjectFolder, "temp.gif");
        Host.ffmpeg("-f", "lavfi", "-i",
                "nullsrc=size=160x120:rate=2:duration=1,geq=r='255*lt(N,1)':g=0:b='255*gte(N,1)'", gif.getPath());
        Intent i = new Intent(app, ActivityShareGif.class).putExtra("uri", Uri.fromFile(gif));
        ActivityShareGif a = Robolectric.buildActivity(ActivityShareGif.class, i).setup().get();
        ImageView picture = a.findViewById(R.id.gif);
        View screen = a.getWindow().getDecorView();
        // The window is drawn into a bitmap and the centre of the GIF view is sampled, because the
        // colour only exists after drawing.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        Set<String> colours = new HashSet<>();
        // Ion loads the picture when the view is drawn; then it plays the frames
        for (int k = 0; k < 100 && colours.size() < 2; k++) {
            screen.draw(new Canvas(shot));
            int c = shot.getPixel(at[0] + picture.getWidth() / 2, at[1] + picture.getHeight() / 2);
            // A pixel counts as red when its red channel is above 200 and its blue channel below
            // 100, and the reverse counts as blue.
            if (Color.red(c) > 200 && Color.blue(c) < 100)
                colours.add("red");
            if (Color.blue(c) > 200 && Color.red(c) < 100)
                colours.add("blue");
            // The loop stops after seeing both colours or after 100 rounds; each round moves the
            // looper 100 ms and sleeps 50 ms of real time so background loading can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(2, colours.size());

        button(a, R.string.save).performClick();
        File saved = new File(Host.Scanner.paths[0]);
        // A saved GIF goes to DCIM/Stop Motion under a .gif name, with the same bytes.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Stop Motion"),
                saved.getParentFile());
        assertTrue(saved.getName().endsWith(".gif"));
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(saved.toPath()));

        // after the scan, the gallery's copy is shared as a GIF
        Uri scanned = scanned(saved);
        // Completes the scan with the media store URI, which the Twitter share then sends in place
        // of the file URI.
        Host.Scanner.client.onScanCompleted(saved.getPath(), scanned);
        installSharer(app, "com.twitter.android", "com.twitter.composer.ComposerActivity");
        button(a, R.string.share_twitter).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("image/gif", sent.getType());
        assertEquals(scanned, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveCopiesTheMovieToDcimOnceAndTellsTheMediaScanner() throws Exception {
        ActivityShare a = share();
        button(a, R.string.save).performClick();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Stop Motion");
        File saved = new File(Host.Scanner.paths[0]);
        assertEquals(folder, saved.getParentFile());
        // The saved name is eight digits, an underscore, six digits and .mp4.
        assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(saved.toPath()));
        // The toast joins the save_success text and the saved file's absolute path with a newline.
        assertEquals(a.getString(R.string.save_success) + "\n" + saved.getAbsolutePath(), Host.toast());

        // the scanner's answer: the shares now send the gallery's copy, and it is not saved again
        Uri scanned = scanned(saved);
        Host.Scanner.client.onScanCompleted(saved.getPath(), scanned);
        // Scanner.paths is cleared so any second scan would show; it stays null, and the folder
        // still holds only one file.
        Host.Scanner.paths = null;
        button(a, R.string.save).performClick();
        assertNull(Host.Scanner.paths);
        assertEquals(1, folder.list().length);
        button(a, R.string.share_youtube).performClick();
        // Because the scan has already completed, YouTube starts at once with the scanned URI.
        assertEquals(scanned, shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        installSharer(app, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        button(a, R.string.share_facebook).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("video/*", sent.getType());
        assertEquals(scanned, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesTheMovieToEachApp() throws Exception {
        ActivityShare a = share();
        // Before any share target is installed, Facebook only shows a toast and starts nothing.
        button(a, R.string.share_facebook).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("The Facebook app has not been installed", Host.toast());

        // Each row holds the button's label, then the package and activity class expected as the
        // sent intent's component.
        String[][] apps = {
                {"Facebook", "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"},
                {"Twitter", "com.twitter.android", "com.twitter.composer.ComposerActivity"},
                {"Instagram", "com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity"},
                {"Tumblr", "com.tumblr", "com.tumblr.creation.receiver.ShareActivity"},
                {"9GAG", "com.ninegag.android.app", "com.ninegag.android.app.ui.upload.Upload"}};
        for (String[] app : apps)
            installSharer(this.app, app[1], app[2]);
        for (String[] app : apps) {
            // Each button is found by its label, the first column of the row.
            Host.withText(a.findViewById(android.R.id.content), app[0]).performClick();
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(app[0], new ComponentName(app[1], app[2]), sent.getComponent());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("video/*", sent.getType());
            assertEquals(Uri.fromFile(movie), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        button(a, R.string.share_googleplus).performClick();
        Intent plus = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.apps.plus", plus.getPackage());
        assertEquals("video/*", plus.getType());
        button(a, R.string.share_email).performClick();
        // Email and more wrap the real send intent, which is read from EXTRA_INTENT.
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(Uri.fromFile(movie), email.getParcelableExtra(Intent.EXTRA_STREAM));
        button(a, R.string.share_more).performClick();
        Intent more = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", more.getType());

        // the YouTube app takes the movie once the media scanner knows it
        button(a, R.string.share_youtube).performClick();
        // With nothing saved yet, YouTube first gives the project's movie to the scanner and
        // starts only when the scanner returns its URI.
        assertEquals(movie.getPath(), Host.Scanner.paths[0]);
        Uri scanned = scanned(movie);
        Host.Scanner.client.onScanCompleted(movie.getPath(), scanned);
        shadowOf(Looper.getMainLooper()).idle();
        Intent youtube = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("video/*", youtube.getType());
        assertEquals(scanned, youtube.getParcelableExtra(Intent.EXTRA_STREAM));
        // then it is saved as a movie
        button(a, R.string.save).performClick();
        // A later save still copies and scans a new .mp4.
        assertTrue(Host.Scanner.paths[0].endsWith(".mp4"));
    }

    @Test
    public void uploadsToYouTubeAfterSigningInAndReportsTheShare() throws Exception {
        // Installs an app for the YouTube package handling the vnd.youtube scheme, so the screen
        // skips its install prompt.
        Host.installApp(app, "com.google.android.youtube", "vnd.youtube");
        ActivityShare a = share();
        button(a, R.string.share_to_community).performClick();
        // The screen asks for GET_ACCOUNTS first; Robolectric does not call back on its own, so
        // the test grants the permission and delivers the result itself.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, asked);
        shadowOf(app).grantPermissions(asked);
        a.onRequestPermissionsResult(ActivityIAPBase.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Dialog d = ShadowDialog.getLatestDialog();
        // The title field starts with the project's saved title.
        assertEquals("Paper boat", ((EditText) d.findViewById(R.id.share_text)).getText().toString());
        ((Switch) d.findViewById(R.id.switch_stopmotion)).setChecked(true);
        // The stop-motion switch was turned on, which the share report records as stopmotion 1.
        d.findViewById(R.id.button_share).performClick();
        assertEquals(a.getString(R.string.share_to_youtube_start), Host.toast());

        // the server refuses the upload without a token: the user signs in, and it starts again
        Host.idleUntil(() -> UtilsYoutube.token != null);
        assertEquals("maker@example.com", UtilsYoutube.username);
        // the upload goes up in 256 KiB chunks, and the screen shows how far it is
        List<Integer> shown = new ArrayList<>();
        // The upload gets one minute of wall time. Each round runs one main-looper task, or sleeps
        // 10 ms when the looper is idle, and records the progress bar while it is visible.
        long end = System.currentTimeMillis() + 60000;
        while (!Host.toast().equals(a.getString(R.string.share_to_youtube_success))) {
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
            if (a.loadingProgress.getVisibility() == View.VISIBLE)
                shown.add(a.loadingProgress.getProgress());
            assertTrue(System.currentTimeMillis() < end);
        }
        // At least one reading strictly between 0 and 100 proves progress was shown mid-upload;
        // the readings are printed when the check fails.
        assertTrue(shown.toString(), shown.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(View.GONE, a.loadingProgress.getVisibility());
        assertEquals("Upload complete", shadowOf(notifications).getNotification(987654).extras
                .getString(Notification.EXTRA_TEXT));

        // the server keeps the whole movie and the share report
        String stored = new String(Files.readAllBytes(new File(data, "youtube/videos.json").toPath()));
        // The id is taken from the server's videos.json by regex, then used to find the uploaded
        // bytes at youtube/<id>.mp4.
        String id = stored.replaceAll("(?s).*\"id\": \"([^\"]+)\".*", "$1");
        assertArrayEquals(Files.readAllBytes(movie.toPath()),
                Files.readAllBytes(new File(data, "youtube/" + id + ".mp4").toPath()));
        String shares = new String(Files.readAllBytes(new File(data, "shares.json").toPath()));
        // The reported title is the dialog title with two hashtags appended.
        assertTrue(shares, shares.contains("\"videoid\": \"" + id + "\"")
                && shares.contains("\"title\": \"Paper boat #bellalia #stopmotion\"")
                && shares.contains("\"username\": \"maker@example.com\"") && shares.contains("\"stopmotion\": \"1\""));

        // the notification opens the community, which lists the upload; a second upload is refused
        Intent community = tap(987654);
        ActivityCommunity c = Robolectric.buildActivity(ActivityCommunity.class, community).setup().get();
        ListView list = c.findViewById(R.id.community_videos);
        Host.idleUntil(() -> list.getAdapter() != null);
        assertEquals("Paper boat #bellalia #stopmotion", list.getAdapter().getItem(0));
        button(a, R.string.share_to_community).performClick();
        // A second upload of the same movie only shows the share_to_youtube_again toast.
        assertEquals(a.getString(R.string.share_to_youtube_again), Host.toast());
    }

    @Test
    public void anUploadThatTheServerFailsSaysSo() throws Exception {
        Host.installApp(app, "com.google.android.youtube", "vnd.youtube");
        // The permission is already granted and a token is preset, so the upload starts without
        // the sign-in step.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        UtilsYoutube.token = "token-1";
        ActivityShare a = share();
        button(a, R.string.share_to_community).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((Switch) d.findViewById(R.id.switch_stopmotion)).setChecked(true);
        // the server has lost the channel: it answers the upload with an error
        new File(data, "youtube/channel.json").delete();
        d.findViewById(R.id.button_share).performClick();
        // Waits until the start toast is replaced by the toast for the outcome.
        Host.idleUntil(() -> !Host.toast().equals(a.getString(R.string.share_to_youtube_start)));
        assertEquals("Youtube upload failed, maybe try again later.", Host.toast());
        assertEquals(View.GONE, a.loadingProgress.getVisibility());
    }

    @Test
    public void uploadDialogAsksForTheYouTubeAppTheServerATitleAndACategory() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:1");
        // share(false) waits for the check against the unreachable URL to mark the server as down.
        ActivityShare a = share(false);
        button(a, R.string.share_to_community).performClick();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_install_youtube_title), shadowOf(install).getTitle());
        // Without the YouTube app, the dialog's positive button opens that app's store page.
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.google.android.youtube", shadowOf(a).getNextStartedActivity().getDataString());

        Host.installApp(app, "com.google.android.youtube", "vnd.youtube");
        button(a, R.string.share_to_community).performClick();
        // With the app installed but the server marked down, sharing only shows a toast.
        assertEquals(a.getString(R.string.server_down_share), Host.toast());

        // Points preferences back at the running server and opens a new screen, so its check finds
        // the server healthy.
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:" + server.getPort());
        a = share();
        button(a, R.string.share_to_community).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText title = d.findViewById(R.id.share_text);
        title.setText("");
        d.findViewById(R.id.button_share).performClick();
        // An empty title is rejected first and a missing category next; the dialog stays open, and
        // the typed title is kept in app.video_title.
        assertEquals(a.getString(R.string.video_title_required), Host.toast());
        title.setText("Clay dog");
        d.findViewById(R.id.button_share).performClick();
        assertEquals(a.getString(R.string.video_category_required), Host.toast());
        assertTrue(d.isShowing());
        assertEquals("Clay dog", app.video_title);
    }

    @Test
    public void everyFifthVideoAsksForARatingOtherwiseTheAdChainEndsWithoutAnAd() throws Exception {
        // With the counter at 3, this open counts as video 4 and shows the ad hint; the next open
        // makes video 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NUMBER_OF_VIDEOS_CREATED", 3).commit();
        ActivityShare a = share();
        View hint = a.findViewById(R.id.share_ad_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // MoPub, then Facebook's native ad, then AdMob: each has none
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad_container_real).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(a).getNextStartedActivity());

        // the fifth video
        a = share();
        assertEquals(5, UtilsBellaLia.getNumberOfVideosCreated(app));
        assertEquals(View.GONE, a.findViewById(R.id.share_ad_hint).getVisibility());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_rate_after_video_created_title), shadowOf(rate).getTitle());
        // Accepting the rating prompt opens the app's store page.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=tv.bellalia", shadowOf(a).getNextStartedActivity().getDataString());

        // once rated, the tenth video brings the ads again
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("NUMBER_OF_VIDEOS_CREATED", 9).commit();
        // A counter of 9 makes this open video 10, and with the rating accepted it shows the ad
        // hint instead of the prompt.
        assertEquals(View.VISIBLE, share().findViewById(R.id.share_ad_hint).getVisibility());
    }

    @Test
    public void serverNoticesBecomeNotificationsThatOpenTheirTargets() throws Exception {
        // newshare carries a title and a video id joined by two bars, and a version above the
        // stored 1.0, which gives two notifications.
        health("{\"newshare\": \"Clay dog||clay1\", \"version\": \"2.0\", \"slideshow\": \"0\"}");
        share();
        assertEquals(2, shadowOf(notifications).size());
        assertEquals("Clay dog", shadowOf(notifications).getNotification(987654321).extras
                .getString(Notification.EXTRA_TEXT));
        Intent featured = tap(987654321);
        assertEquals(ActivityCommunity.class.getName(), featured.getComponent().getClassName());
        assertEquals("clay1", featured.getStringExtra("notifyvideoid"));
        // The version notice opens the app's store page.
        assertEquals("market://details?id=tv.bellalia", tap(98765432).getDataString());

        // the same notices again are not repeated
        notifications.cancelAll();
        // After cancelling, a new check with the same health.json posts nothing, so notices
        // already shown are not repeated.
        share();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void homeAndBackLeaveTheScreen() throws Exception {
        ActivityShare a = share();
        // Home starts the create-project screen with CLEAR_TOP and finishes this one, while back
        // finishes without starting anything.
        button(a, R.string.home).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());

        a = share();
        button(a, R.string.back).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
