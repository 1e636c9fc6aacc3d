/*
 * Opens the web view screen twice: with a url extra, checking the web view loaded exactly that
 * address, and with no extras at all, checking the screen closes itself.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebViewTest {
    @Test
    public void showsTheUrlAndClosesWithoutOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebView.class)
                .putExtra("url", "http://127.0.0.1:7979/help-time-lapse");
        ActivityWebView w = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        assertEquals("http://127.0.0.1:7979/help-time-lapse", shadowOf(w.myWebView).getLastLoadedUrl());

        // Built with no intent, and setup runs through resume, so isFinishing shows the screen
        // chose to close while starting.
        assertTrue(Robolectric.buildActivity(ActivityWebView.class).setup().get().isFinishing());
    }
}
