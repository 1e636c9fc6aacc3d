/*
 * Checks the share screen under the GalleZo app id. A one-second ffmpeg movie is placed in a fresh
 * project folder, and the share activity opens on it. The test asserts that the ad hint is hidden
 * and that saving lands in a GalleZo folder under DCIM, as recorded by the Host.Scanner shadow.
 * Sharing to an installed Facebook activity must add the app's via text.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The share screen of a GalleZo movie, as the GalleZo home opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scanner.class)
public class ActivityShareGalleZoTest {
    @Test
    public void galleZoShowsNoAdsAndSavesAndSharesUnderItsOwnName() throws Exception {
        Global app = (Global) RuntimeEnvironment.getApplication();
        // The server URL points where nothing answers, so the screen's server check fails.
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:1");
        app.tempFolder = app.getExternalFilesDir(null);
        app.tempProjectFolder = app.createEmptyProjectFolder();
        File movie = new File(app.tempProjectFolder, "temp-audio.mp4");
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=5:duration=1", movie.getPath());
        Intent i = new Intent(app, ActivityShare.class).putExtra("uri", Uri.fromFile(movie));
        ActivityShare a = Robolectric.buildActivity(ActivityShare.class, i).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.share_ad_hint).getVisibility());

        ActivityShareTest.button(a, R.string.save).performClick();
        // The first path handed to the scanner is the saved copy, whose parent folder is named
        // after the app.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GalleZo"),
                new File(Host.Scanner.paths[0]).getParentFile());
        ActivityShareTest.installSharer(app, "com.facebook.katana", "com.facebook.composer.Share");
        ActivityShareTest.button(a, R.string.share_facebook).performClick();
        assertEquals(" [via the GalleZo app]", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
