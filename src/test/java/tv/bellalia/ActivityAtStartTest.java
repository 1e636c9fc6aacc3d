/*
 * Drives the start screen with different launch intents and preferences: a first run plays the
 * intro video, a run after a made video waits on an ad and falls back to the video when the ad
 * fails, the home button opens the project screen, and a JSON string in the firebase_data extra
 * routes to other screens. Each start() runs the whole lifecycle, so the screen is fully shown
 * before a test looks.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityAtStartTest {
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.signApp(app);
    }

    ActivityAtStart start(String firebaseData) {
        Intent intent = new Intent(app, ActivityAtStart.class);
        // A null payload leaves the extra out altogether, as in a plain launcher start.
        if (firebaseData != null)
            intent.putExtra("firebase_data", firebaseData);
        // setup() runs create through resume before the activity is returned.
        return Robolectric.buildActivity(ActivityAtStart.class, intent).setup().get();
    }

    @Test
    public void startShowsTheIntroVideo() {
        ActivityAtStart a = start(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.intro_video_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad_container_real).getVisibility());
        // The intro plays from the app's raw resource, addressed by package and resource id.
        assertEquals("android.resource://tv.bellalia/" + R.raw.intro,
                shadowOf(a.videoView).getVideoURIString());
        assertTrue(a.videoView.isPlaying());
    }

    @Test
    public void afterAVideoTheFailedAdGivesTheVideoBack() {
        // One made video switches the start screen to the ad path.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("NUMBER_OF_VIDEOS_CREATED", 1).commit();
        ActivityAtStart a = start(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.intro_video_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad_container_real).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ad_hide).getVisibility());
    }

    @Test
    public void theVideoWaitsWhileTheAdLoads() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("NUMBER_OF_VIDEOS_CREATED", 1).commit();
        // Only create() runs here, so the ad's outcome is still pending on the main looper and the
        // video container stays hidden.
        ActivityAtStart a = Robolectric.buildActivity(ActivityAtStart.class).create().get();
        assertEquals(View.GONE, a.findViewById(R.id.intro_video_container).getVisibility());
        // the video is ready before the ad has answered: it waits, silent
        shadowOf(a.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(a.videoView.isPlaying());
        // the ad fails: the video plays
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.videoView.isPlaying());
    }

    @Test
    public void goHomeOpensTheHub() {
        ActivityAtStart a = start(null);
        // The button is found by its label rather than its id.
        Host.withText(a.findViewById(android.R.id.content), a.getString(R.string.start_go_home))
                .performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP returns to an existing project screen instead of stacking another.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pushPayloadsRoute() {
        // Short keys map to longer extras: nt to notify_title, nm to notify_text, link to
        // notify_link, v to notify_version.
        ActivityAtStart a = start("{\"nt\":\"New\",\"nm\":\"Try it\",\"link\":\"http://x\",\"v\":\"2.0\"}");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("notify", false));
        assertEquals("New", next.getStringExtra("notify_title"));
        assertEquals("Try it", next.getStringExtra("notify_text"));
        assertEquals("http://x", next.getStringExtra("notify_link"));
        assertEquals("2.0", next.getStringExtra("notify_version"));
        // No package key was sent, so no notify_package extra appears.
        assertFalse(next.hasExtra("notify_package"));
        assertTrue(a.isFinishing());

        // a video opens the community only where the YouTube app is installed
        a = start("{\"vid\":\"abc\"}");
        // Without the needed app installed, a video payload starts nothing and the screen stays
        // open.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        // The install lasts for the rest of the test, so the next start with the same payload can
        // open the community screen.
        Host.installApp(app, "com.google.android.youtube", "vnd.youtube");
        a = start("{\"vid\":\"abc\"}");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCommunity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("notify", false));
        assertEquals("abc", next.getStringExtra("notifyvideoid"));

        // other JSON goes home
        a = start("{\"other\":1}");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), next.getComponent().getClassName());
        // Unrecognised JSON still goes to the project screen, but as a plain start without notify.
        assertFalse(next.hasExtra("notify"));

        // bad JSON leaves the screen as it is
        a = start("not json");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.intro_video_container).getVisibility());
    }
}
