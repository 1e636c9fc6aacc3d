/*
 * Makes a real 5 s, 640x360, 25 fps test-pattern clip with the host's ffmpeg, hands it to
 * ActivityMain as the uri extra, and checks what lands on shared storage: six numbered JPEG frames
 * in DCIM/Camera, the last one 854x480, and a media-scan broadcast for the DCIM folder. Native
 * graphics mode lets BitmapFactory read each JPEG's real size.
 */
package org.welnorel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.bellalia.Host;

/**
 * The ffmpeg module's own screen, on a clip made with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsTheFirstThreeSecondsOfAVideoIntoDcimCamera() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=640x360:rate=25", "-t", "5", "-pix_fmt", "yuv420p", clip.getPath());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, ActivityMain.class.getName()).putExtra("uri", Uri.fromFile(clip));
        // Fails early, before setup, if the manifest does not declare the screen.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        Robolectric.buildActivity(ActivityMain.class, intent).setup();

        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String[] frames = new File(dcim, "Camera").list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(frames);
        assertEquals(Arrays.asList("prefix-000001.jpg", "prefix-000002.jpg", "prefix-000003.jpg",
                "prefix-000004.jpg", "prefix-000005.jpg", "prefix-000006.jpg"), Arrays.asList(frames));
        BitmapFactory.Options frame = new BitmapFactory.Options();
        // Only the header is read; no pixels are decoded.
        frame.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(dcim, "Camera/prefix-000006.jpg").getPath(), frame);
        // 854x480 keeps the clip's 16:9 shape at a height of 480: 640 × 480 / 360 ≈ 853.3.
        assertEquals(854, frame.outWidth);
        assertEquals(480, frame.outHeight);
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + dcim, scan.getDataString());
    }
}
