/*
 * Robolectric tests of the community screen against a local stub server. setUp writes a channel
 * and a video list under a temporary folder, serves that folder and adds a Google account. Each
 * test then drives ActivityCommunity and checks the intents it starts. With the YouTube app
 * installed, a tapped video goes straight to that app. Without it, the video goes through
 * ActivityYoutubeVideo, which offers to install the app from the store.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import tv.bellalia.stub.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.AccountPicker.class)
public class ActivityCommunityTest {
    /**
     * TemporaryFolder gives each test a fresh root, so served data does not carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Global app;
    ReplacementServer server;

    /** The community channel holds a public and a private upload; the user has a Google account. */
    @Before
    public void setUp() throws Exception {
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        File youtube = new File(tmp.getRoot(), "youtube");
        youtube.mkdirs();
        // channel.json is copied through a relative path, so the tests must run from the directory
        // where stubs/data resolves; both files are written before Host.serve receives the root.
        Files.copy(new File("stubs/data/youtube/channel.json").toPath(), new File(youtube, "channel.json").toPath());
        // One public and one private upload are listed, so a list filtered to public videos should
        // hold exactly one entry.
        Files.write(new File(youtube, "videos.json").toPath(), ("[" + video("clay1", "Clay dog", "public") + ","
                + video("priv1", "Secret", "private") + "]").getBytes());
        server = Host.serve(app, tmp.getRoot());
        Host.googleAccount(app);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so its port is released before the next test.
        server.stop();
    }

    /**
     * Builds one video object as JSON text; for example video("clay1", "Clay dog", "public") gives
     * {"id":"clay1","snippet":{"title":"Clay dog"},"status":{"privacyStatus":"public"}}.
     */
    static String video(String id, String title, String privacy) {
        return "{\"id\":\"" + id + "\",\"snippet\":{\"title\":\"" + title + "\"},\"status\":{\"privacyStatus\":\""
                + privacy + "\"}}";
    }

    @Test
    public void communityListsTheUploadedVideosAndPlaysOne() throws Exception {
        // Registering the YouTube app for the vnd.youtube scheme makes the item click below start
        // that app directly rather than the app's own player.
        Host.installApp(app, "com.google.android.youtube", "vnd.youtube");
        ActivityCommunity a = Robolectric.buildActivity(ActivityCommunity.class).setup().get();
        ListView list = a.findViewById(R.id.community_videos);
        // The list fills asynchronously after sign-in and the fetch, so the test idles until the
        // adapter exists and is non-empty before asserting.
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // signed in on the server's refusal, then listed: the public video alone
        assertEquals("maker@example.com", UtilsYoutube.username);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Clay dog", list.getAdapter().getItem(0));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("vnd.youtube:clay1", play.getDataString());
        assertEquals("com.google.android.youtube", play.getPackage());
    }

    @Test
    public void withoutTheYouTubeAppTheOwnPlayerOffersToInstallIt() {
        // a notification of a video, tapped while the community shows (SINGLE_TOP)
        ActivityController<ActivityCommunity> c = Robolectric.buildActivity(ActivityCommunity.class).setup();
        // newIntent delivers the notification to the already running activity; no YouTube app is
        // installed here, so the own player must be chosen.
        c.newIntent(new Intent(app, ActivityCommunity.class).putExtra("notify", true).putExtra("notifyvideoid", "clay1"));
        ActivityCommunity a = c.get();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityYoutubeVideo.class.getName(), play.getComponent().getClassName());

        ActivityYoutubeVideo v = Robolectric.buildActivity(ActivityYoutubeVideo.class, play).setup().get();
        // Idling the main looper lets the dialog posted during setup appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(v).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.youtube", install.getDataString());

        // The app is installed before the store result returns, so on RESULT_OK the player finds
        // it and logs the video id under YouTubePlayerView.
        Host.installApp(app, "com.google.android.youtube", "vnd.youtube");
        shadowOf(v).receiveResult(install, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("YouTubePlayerView").stream().anyMatch(l -> l.msg.contains("clay1")));
    }
}
