/*
 * Builds a project folder holding two empty frame files and opens ActivityMain on it through the
 * previous_project_uri extra. The test waits until the frames are listed, selects and saves them,
 * then opens the speed dialog. There it moves the seek bar and checks the frame rate Global stores
 * and the duration text the dialog shows.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The frame editor in BestBit (run with -Dapp.id=com.animatives.bestbit, as the README says).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainBestBitTest {
    @Test
    public void setsTheSpeedBeforeAnyVideoDialog() throws Exception {
        Global app = (Global) RuntimeEnvironment.getApplication();
        File folder = new File(app.getExternalFilesDir(null), "p[1234 x 360][2]");
        folder.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"})
            new File(folder, name).createNewFile();
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)
                .putExtra("previous_project_uri", Uri.fromFile(folder))).setup().get();
        // The frames are listed asynchronously, so selecting waits until imageFiles is set.
        Host.idleUntil(() -> a.imageFiles != null);
        a.selectAllAndSave();

        Host.withText(a.getWindow().getDecorView(), a.getString(R.string.speed)).performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        ((SeekBar) speed.findViewById(R.id.set_speed)).setProgress(60);
        assertEquals("6", app.framerate_video);
        assertTrue(((TextView) speed.findViewById(R.id.create_video_duration)).getText().toString()
                .startsWith("    Non-animated video is about 1 secs plus embeded videos."));
    }
}
