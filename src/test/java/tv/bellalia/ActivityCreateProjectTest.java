/*
 * Robolectric tests of the home screen, ActivityCreateProject, each building the activity and
 * checking the intents it starts, the permission requests it makes and the dialogs it shows. setUp
 * stores a version name so no first-run dialog appears, and points server_url at an unreachable
 * port so nothing loads unless a test calls serve. Several helpers work together: click finds a
 * button by its text and returns the started intent, asks expects that click to be a permission
 * request, press clicks a dialog button and drains the looper, and swipe and tapNews drive the
 * news pager. tearDown stops any server and restores the static ffmpeg path, which one test
 * changes.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubeIntents;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.welnorel.android.FfmpegController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import tv.bellalia.stub.ReplacementServer;

/**
 * The home hub: its buttons, the news pager, the update and first-run dialogs, and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCreateProjectTest {
    /**
     * Each test gets a fresh temporary root for the files it serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Global app;
    ReplacementServer server;
    /**
     * Two grant results, matching the two-permission requests the storage and camera buttons make
     * in these tests.
     */
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        // not a first run, and no server unless a test starts one
        UtilsBellaLia.setPreference(app, "version-name", "1.0");
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:1");
    }

    /**
     * server is null unless a test called serve, so stopping is guarded; ffmpegBin is static and
     * would otherwise stay broken for later tests after withoutFfmpegTheHomeSaysSo.
     */
    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        FfmpegController.ffmpegBin = "ffmpeg";
    }

    void serve(File data) throws Exception {
        server = Host.serve(app, data);
    }

    ActivityCreateProject home() {
        return Robolectric.buildActivity(ActivityCreateProject.class).setup().get();
    }

    /**
     * The button is found by its visible string under the content root, so renamed strings break
     * the lookup; the returned intent is null if nothing was started.
     */
    static Intent click(ActivityCreateProject a, int text) {
        Host.withText(a.findViewById(android.R.id.content), a.getString(text)).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Clicks a button that asks for a permission first, and gives the request. */
    static ShadowActivity.PermissionsRequest asks(ActivityCreateProject a, int text) {
        // Robolectric records a permission request as a started activity with this action, so the
        // click's intent proves a request was made and no screen opened yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", click(a, text).getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
        return shadowOf(a).getLastRequestedPermission();
    }

    /** Clicks a button of a dialog, whose click arrives through the main looper. */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only works for explicit intents; an implicit intent has no component and would throw.
     */
    static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void projectsButtonCountsTheProjects() {
        File folder = app.getExternalFilesDir(null);
        // Project folders are counted from the app's external files directory, so creating folders
        // here is enough to change the count.
        new File(folder, "20200101_120000[640][10]").mkdirs();
        new File(folder, "20200102_120000[640][10]").mkdirs();
        ActivityController<ActivityCreateProject> c = Robolectric.buildActivity(ActivityCreateProject.class).setup();
        TextView projects = c.get().findViewById(R.id.start_previous_project);
        assertEquals(c.get().getString(R.string.start_projects_1, 2), projects.getText().toString());

        new File(folder, "20200103_120000[640][10]").mkdirs();
        // Pausing and resuming shows the count is recomputed on resume: 2 folders become 3 after
        // the third mkdirs.
        c.pause().resume();
        assertEquals(c.get().getString(R.string.start_projects_1, 3), projects.getText().toString());

        // the base class's button asks for the storage first, then opens the list
        projects.performClick();
        assertEquals(ActivityIAPBase.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                shadowOf(c.get()).getLastRequestedPermission().requestCode);
        // Discards the permission-request intent so the next read returns the screen started after
        // the grant.
        shadowOf(c.get()).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions are passed as null; the grant array and the shadow's granted permissions are
        // what let the list open.
        c.get().onRequestPermissionsResult(ActivityIAPBase.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, null, GRANTED);
        assertEquals(ActivityProjects.class.getName(), screen(shadowOf(c.get()).getNextStartedActivity()));
    }

    @Test
    public void pickedVideoOpensTheEditor() {
        ActivityCreateProject a = home();
        ShadowActivity.PermissionsRequest asked = asks(a, R.string.home_pick_video);
        assertEquals(ActivityIAPBase.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, asked.requestCode);

        // refused: nothing happens
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(a).getNextStartedActivity());

        // A fresh home is built after the refusal so the second request starts from a clean state;
        // the first request's permissions are reused for the grant.
        a = home();
        asks(a, R.string.home_pick_video);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, GRANTED);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());

        Uri video = Uri.parse("content://media/external/video/media/7");
        // The picker's result carries the chosen video as its data URI, which is forwarded to the
        // editor under the uri extra.
        shadowOf(a).receiveResult(pick, ActivityCreateProject.RESULT_OK, new Intent().setData(video));
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), screen(editor));
        assertEquals(video, editor.getParcelableExtra("uri"));
    }

    @Test
    @Config(shadows = Host.Scanner.class)
    public void capturedVideoIsScannedThenEdited() throws Exception {
        // The capture button needs a camera feature and mounted storage in the shadowed
        // environment before it offers the capture intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ActivityCreateProject> c = Robolectric.buildActivity(ActivityCreateProject.class).setup();
        ActivityCreateProject a = c.get();
        ShadowActivity.PermissionsRequest asked = asks(a, R.string.home_capture_video);
        assertEquals(ActivityIAPBase.MY_PERMISSIONS_REQUEST_CAMERA, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, GRANTED);

        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The output file comes from EXTRA_OUTPUT; its name must match VID_ followed by 8 digits,
        // an underscore, 6 digits and .mp4.
        File clip = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(clip.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        // the camera app records into the file that it was given, while the home is recreated
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=1", clip.getPath());
        // The activity is recreated from saved state, and onActivityResult gets null data, so the
        // output path must survive in the Bundle for the result to find the clip.
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        a = Robolectric.buildActivity(ActivityCreateProject.class).setup(state).get();
        a.onActivityResult(ActivityCreateProject.CAPTURE_VIDEO, ActivityCreateProject.RESULT_OK, null);

        // With the Scanner shadow, the clip path handed to the media scanner is recorded; the
        // editor does not open until the scan finishes.
        assertEquals(clip.getPath(), Host.Scanner.paths[0]);
        assertNull(shadowOf(a).getNextStartedActivity());
        Uri scanned = Uri.parse("content://media/external/video/media/8");
        // Calling the recorded client simulates the scan completing, and the editor then receives
        // the scanned content URI.
        Host.Scanner.client.onScanCompleted(clip.getPath(), scanned);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), screen(editor));
        assertEquals(scanned, editor.getParcelableExtra("uri"));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        ActivityCreateProject a = home();
        // the camera screens ask for the camera first
        assertEquals(ActivityIAPBase.MY_PERMISSIONS_REQUEST_CAMERA, asks(a, R.string.home_time_lapse).requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(ActivityIAPBase.MY_PERMISSIONS_REQUEST_CAMERA, null, GRANTED);
        assertEquals(ActivityTimeLapse.class.getName(), screen(shadowOf(a).getNextStartedActivity()));

        assertEquals(ActivityBackFront.class.getName(), screen(click(a, R.string.home_back_front)));
        Intent photos = click(a, R.string.home_photos);
        assertEquals(ActivitySelectPhotos.class.getName(), screen(photos));
        // Photos opens with FLAG_ACTIVITY_NO_HISTORY set.
        assertTrue((photos.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertEquals(tv.bellalia.gallezo.ActivityStartGalleZo.class.getName(), screen(click(a, R.string.home_comic)));
        Intent social = click(a, R.string.home_import_facebook);
        assertEquals(ActivityProjects.class.getName(), screen(social));
        assertEquals("facebook", social.getStringExtra("social"));
        assertEquals("instagram", click(a, R.string.home_import_instagram).getStringExtra("social"));
        assertEquals(ActivityCommunity.class.getName(), screen(click(a, R.string.community)));
        assertEquals(ActivitySettings.class.getName(), screen(click(a, R.string.home_settings)));
        assertEquals("https://www.youtube.com/watch?v=" + app.YOUTUBE_DEMO_VIDEO_ID,
                click(a, R.string.how_to_use).getDataString());
    }

    /** Swipes to a page, letting the pager settle as the screen's frames would. */
    static void swipe(ViewPager pager, int page) {
        pager.setCurrentItem(page, true);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
    }

    /** Taps the picture of a news page. */
    static Intent tapNews(ActivityCreateProject a, int page) {
        // Jumping without animation and idling lays out the pages; each page's image is tagged
        // with its position, so only the matching child is clicked.
        a.newspager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < a.newspager.getChildCount(); i++) {
            View image = a.newspager.getChildAt(i).findViewById(R.id.image);
            if (Integer.valueOf(page).equals(image.getTag()))
                image.performClick();
        }
        // Returns null if no child matched or the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void newsRoundEndlesslyOpenTheirLinksAndStayOffline() throws Exception {
        serve(new File("stubs/data"));
        String base = "http://127.0.0.1:" + server.getPort();
        ActivityCreateProject a = home();
        // Five news entries load while the counter shows n/3 and the pager starts at item 1, so
        // items 0 and 4 act as wrap-around entries.
        Host.idleUntil(() -> a.news.size() == 5);
        assertEquals("New: time-lapse with the back and front cameras", a.newsPagerTitle.getText().toString());
        assertEquals("1/3", a.newsPagerNumber.getText().toString());
        assertEquals(1, a.newspager.getCurrentItem());

        // Swiping to item 0 lands on item 3, the last real page, and swiping to item 4 lands on
        // item 1, which is how the pager loops endlessly.
        swipe(a.newspager, 0);
        assertEquals(3, a.newspager.getCurrentItem());
        assertEquals("How to add music to your movie", a.newsPagerTitle.getText().toString());
        assertEquals("3/3", a.newsPagerNumber.getText().toString());
        swipe(a.newspager, 4);
        assertEquals(1, a.newspager.getCurrentItem());
        assertEquals("1/3", a.newsPagerNumber.getText().toString());

        // Page 3 opens the served help page in ActivityWebView, page 2 opens the community, and
        // page 1 falls back to a mobile web link while no YouTube app resolves.
        Intent web = tapNews(a, 3);
        assertEquals(ActivityWebView.class.getName(), screen(web));
        assertEquals(base + "/help-add-audio", web.getStringExtra("url"));
        assertEquals(ActivityCommunity.class.getName(), screen(tapNews(a, 2)));
        assertEquals("https://m.youtube.com/watch?v=x2P3n1aLk0Q", tapNews(a, 1).getStringExtra("url"));
        // with the YouTube app, its player plays the video
        Intent play = YouTubeIntents.createPlayVideoIntentWithOptions(a, "", false, false);
        ResolveInfo youtube = new ResolveInfo();
        youtube.activityInfo = new ActivityInfo();
        youtube.activityInfo.packageName = "com.google.android.youtube";
        youtube.activityInfo.name = "WatchActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(play, youtube);
        assertEquals("vnd.youtube:x2P3n1aLk0Q", tapNews(a, 1).getDataString());

        // offline, the copy of the last news shows at once
        server.stop();
        server = null;
        ActivityCreateProject offline = home();
        assertEquals(5, offline.news.size());
        assertEquals(base + "/images/news1.png", offline.news.get(1).image);
    }

    /**
     * Counts successful remote config fetches from the log, which lets tests wait for each home's
     * fetch to finish.
     */
    static long fetched() {
        return ShadowLog.getLogsForTag(ActivityCreateProject.TAG).stream()
                .filter(l -> l.msg.equals("Firebase RemoteConfig Fetch Succeeded")).count();
    }

    @Test
    public void newerVersionOffersTheUpdateOnceADay() throws Exception {
        // The served remote config reports version 1.1 while the stored version name is 1.0.
        Files.write(tmp.newFile("remoteconfig.json").toPath(),
                "{\"bellalia_free_app_version\": \"1.1\"}".getBytes(StandardCharsets.UTF_8));
        serve(tmp.getRoot());
        ActivityCreateProject a = home();
        Host.idleUntil(() -> fetched() == 1);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.update_dialog_title), shadowOf(update).getTitle().toString());
        press(update, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts a wrapping intent whose EXTRA_INTENT holds the store link.
        Intent store = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=tv.bellalia", store.getDataString());

        // A second home fetches again, but the latest dialog is still the first one, so no second
        // update offer was shown.
        home();
        Host.idleUntil(() -> fetched() == 2);
        assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstRunAndUpdateSayHello() {
        // Removing the stored version name makes this run count as a first run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("version-name").commit();
        ActivityCreateProject a = home();
        AlertDialog hello = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.version_dialog_first_run), shadowOf(hello).getMessage().toString());
        // the how-to video plays while the dialog stays
        hello.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("https://www.youtube.com/watch?v=" + app.YOUTUBE_DEMO_VIDEO_ID,
                shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(hello.isShowing());
        press(hello, DialogInterface.BUTTON_POSITIVE);
        assertFalse(hello.isShowing());

        // Once the dialog is dismissed and the version saved, another home shows no new dialog.
        home();
        assertSame(hello, ShadowAlertDialog.getLatestAlertDialog());

        // An older stored version gives the updated message, and the neutral how-to button is
        // hidden in that case.
        UtilsBellaLia.setPreference(app, "version-name", "0.9");
        a = home();
        AlertDialog updated = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.version_dialog_updated), shadowOf(updated).getMessage().toString());
        assertEquals(View.GONE, updated.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void pushMessageShowsAndANewerVersionOffersTheUpdate() {
        Intent push = new Intent(app, ActivityCreateProject.class).putExtra("notify", true)
                .putExtra("notify_title", "New").putExtra("notify_text", "Try it").putExtra("notify_version", "2.0");
        ActivityCreateProject a = Robolectric.buildActivity(ActivityCreateProject.class, push).setup().get();
        // The push message is the first dialog shown, and the update offer, made because
        // notify_version 2.0 is newer, is the latest.
        AlertDialog message = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Try it", shadowOf(message).getMessage().toString());
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.update_dialog_message), shadowOf(update).getMessage().toString());
        press(update, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=tv.bellalia", store.getDataString());

        // With notify_version 1.0 the push message is still the latest dialog, so no update offer
        // follows.
        push.putExtra("notify_version", "1.0");
        Robolectric.buildActivity(ActivityCreateProject.class, push).setup();
        assertEquals("Try it", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutFfmpegTheHomeSaysSo() {
        // Pointing ffmpeg at a missing binary makes the home show the not-supported dialog;
        // tearDown restores the path.
        FfmpegController.ffmpegBin = "/no/such/ffmpeg";
        ActivityCreateProject a = home();
        assertEquals(a.getString(R.string.ffmpeg_not_supported_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        ActivityCreateProject a = home();
        a.onBackPressed();
        assertEquals("Please click BACK again to exit", Host.toast());
        // Waiting 2.1 s lets the two-second window expire, so the next press only shows the toast
        // again and starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A press within the window restarts the home with EXIT and CLEAR_TOP, and a home created
        // from that intent finishes during create.
        a.onBackPressed();
        Intent exit = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), screen(exit));
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(Robolectric.buildActivity(ActivityCreateProject.class, exit).create().get().isFinishing());
    }
}
