/*
 * Robolectric tests of push handling: Host.push hands the service a JSON payload, title() reads
 * the notification posted under an id, and tap() fires its content intent to see what opens. The
 * first test covers each payload kind, told apart by its field (v, p, vid, link or none), and the
 * second checks that a payload with nothing new, or one that is not JSON, posts nothing.
 */
package tv.bellalia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.bellalia.ActivityCommunity;
import tv.bellalia.ActivityCreateProject;
import tv.bellalia.Host;
import tv.bellalia.UtilsBellaLia;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    Context app;
    NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.signApp(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The user taps the notification: what it opens. */
    Intent tap(int id) throws Exception {
        Notification n = shadowOf(notifications).getNotification(id);
        // send() only queues the launch on the main looper; idling runs it so the started activity
        // is recorded on the application's shadow.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    String title(int id) {
        // EXTRA_TITLE in the notification's extras holds the title it was built with.
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void eachPushKindPostsItsNotificationAndOpensItsTarget() throws Exception {
        Host.installApp(app, "com.android.vending", "market");
        Host.installApp(app, "com.google.android.youtube", "vnd.youtube");
        Host.installApp(app, "com.android.browser", "https");
        // With checkActivities on, starting an intent that no installed activity resolves fails,
        // so the market, YouTube and https handlers are registered first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Host.push("{\"nt\":\"Update\",\"nm\":\"Version 2 is out\",\"v\":\"2.0\"}");
        assertEquals("Update", title(98765432));
        assertEquals("market://details?id=tv.bellalia", tap(98765432).getDataString());

        Host.push("{\"nt\":\"Slideshows\",\"nm\":\"Try BestBit\",\"p\":\"com.animatives.bestbit\"}");
        assertEquals("Slideshows", title(9872342));
        assertEquals("market://details?id=com.animatives.bestbit", tap(9872342).getDataString());

        Host.push("{\"nt\":\"Featured\",\"nm\":\"A clay dog\",\"vid\":\"clay1\"}");
        assertEquals("Featured", title(987654321));
        Intent community = tap(987654321);
        assertEquals(ActivityCommunity.class.getName(), community.getComponent().getClassName());
        // the community plays the notified video
        ActivityCommunity a = Robolectric.buildActivity(ActivityCommunity.class, community).setup().get();
        assertEquals("vnd.youtube:clay1", shadowOf(a).getNextStartedActivity().getDataString());

        Host.push("{\"nt\":\"Blog\",\"nm\":\"New tips\",\"link\":\"https://blog.example/tips\"}");
        assertEquals("Blog", title(987654312));
        assertEquals("https://blog.example/tips", tap(987654312).getDataString());

        Host.push("{\"nt\":\"Hello\",\"nm\":\"Make a movie today\"}");
        // Blog and plain messages share id 987654312, so this one replaces the blog notification
        // and tap() opens the new one.
        assertEquals("Hello", title(987654312));
        Intent hub = tap(987654312);
        assertEquals(ActivityCreateProject.class.getName(), hub.getComponent().getClassName());
        assertTrue(hub.getBooleanExtra("notify", false));
        assertEquals("Hello", hub.getStringExtra("notify_title"));
        assertEquals("Make a movie today", hub.getStringExtra("notify_text"));
    }

    @Test
    public void aPushNotifiesOnlyWhatIsNew() {
        // the version that runs, a promoted app already there, a video without the YouTube app
        UtilsBellaLia.setPreference(app, "BESTBIT_APP_READY", false);
        UtilsBellaLia.setPreference(app, "version-name", "2.0");
        Host.installApp(app, "com.animatives.bestbit", "bestbit");
        // One payload combines an update to the running version, an already installed promoted app
        // and a video with no YouTube app; none of these is expected to post anything.
        Host.push("{\"nt\":\"Update\",\"v\":\"2.0\",\"p\":\"com.animatives.bestbit\",\"vid\":\"clay1\"}");
        Host.push("not json");
        assertEquals(0, shadowOf(notifications).size());
        // The installed promoted app is still recorded in BESTBIT_APP_READY although nothing is
        // shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("BESTBIT_APP_READY", false));
    }
}
