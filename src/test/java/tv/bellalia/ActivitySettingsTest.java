/*
 * Checks the settings screen as a list of rows tapped by their title. Each test signs the app,
 * opens the activity and drains the main looper so the list is laid out. tap finds the visible
 * child carrying a string resource's text and performs an item click at that child's adapter
 * position. One test turns notifications off and on, pushing the same message each time. The other
 * returns a picked file to the logo request, compares the copy that is kept and then sets the
 * ending-logo choice.
 */
package tv.bellalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Global app;

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
    }

    /** As the home's settings button opens it (ActivityCreateProjectTest). */
    ActivitySettings open() {
        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // Idles the main looper so the list rows exist before tap scans them.
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** The user taps the row with this title. */
    void tap(ActivitySettings s, int title) {
        ListView list = s.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.withText(list.getChildAt(i), s.getString(title)) != null) {
                // A child index counts from the first visible row, so with row 5 first visible,
                // child 2 is adapter position 7.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Fails the test when no visible row has the title, instead of tapping nothing.
        throw new AssertionError("no row " + s.getString(title));
    }

    @Test
    public void turningNotificationsOffStopsThemAndOnShowsThem() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivitySettings s = open();
        // The first tap turns notifications off, so the push posts nothing; the second tap turns
        // them back on.
        tap(s, R.string.settings_receive_notifications);
        Host.push("{\"nt\":\"Slideshows\",\"nm\":\"Try BestBit\",\"p\":\"com.animatives.bestbit\"}");
        assertEquals(0, shadowOf(notifications).size());

        tap(s, R.string.settings_receive_notifications);
        Host.push("{\"nt\":\"Slideshows\",\"nm\":\"Try BestBit\",\"p\":\"com.animatives.bestbit\"}");
        assertNotNull(shadowOf(notifications).getNotification(9872342));
    }

    @Test
    public void aPickedLogoAndTheEndingChoiceAreKeptForTheMovies() throws Exception {
        ActivitySettings s = open();
        tap(s, R.string.settings_logo);
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = tmp.newFile("me.png");
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Delivers the picked file's URI as the result of the content request, then idles the
        // looper before the kept copy is compared.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // The logo preference holds a path to a file with the same bytes as the one picked.
        assertArrayEquals(Files.readAllBytes(picked.toPath()),
                Files.readAllBytes(new File(UtilsBellaLia.getPreferenceLogoPath(s)).toPath()));

        tap(s, R.string.settings_remove_ending_logo);
        assertTrue(UtilsBellaLia.getPreferenceRemoveEndingLogo(s));
    }
}
