/*
 * Checks the project list under the GalleZo app id. The app is signed, storage stats are
 * registered for external storage, and one project folder holding an empty comics.jpg is created.
 * The home screen's project-list button is clicked, and the project list is built from the intent
 * it started. Its single row must show a date, a time and a size but no frame count. Tapping the
 * row must start the comic editor and make that folder the app's current project.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import tv.bellalia.gallezo.ActivityAnimate;
import tv.bellalia.gallezo.ActivityStartGalleZo;

/**
 * GalleZo's project list (run with -Dapp.id=com.gallezo, as the README says).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityProjectsGalleZoTest {
    @Test
    public void theProjectListButtonListsTheComicsAndOpensOneInTheComicEditor() throws Exception {
        Global app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        // Registers block counts for the external storage root, so the screens see that storage
        // with free space rather than as empty stats.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        // The empty comics.jpg gives the row its 0.00MB size in the pattern checked below.
        File comic = new File(app.getExternalFilesDir(null), "20200101_120000[1234 x 360][2]");
        comic.mkdirs();
        new File(comic, "comics.jpg").createNewFile();

        ActivityStartGalleZo home = Robolectric.buildActivity(ActivityStartGalleZo.class).setup().get();
        Host.withText(home.getWindow().getDecorView(), home.getString(R.string.gallezo_project_list)).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        ActivityProjects p = Robolectric.buildActivity(ActivityProjects.class, list).setup().get();
        ListView rows = p.findViewById(R.id.listview);
        // The subtitle is only read once the list has bound its single row and filled that row's
        // title.
        Host.idleUntil(() -> rows.getChildCount() == 1
                && ((TextView) rows.getChildAt(0).findViewById(R.id.title)).length() > 0);
        // no frame count in GalleZo
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString().matches("[-\\d]{10} [:\\d]{5} \\(0\\.00MB\\)"));

        // Tapping the row body, not a row button, is what opens the project.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(ActivityAnimate.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals(comic, app.tempProjectFolder);
    }
}
