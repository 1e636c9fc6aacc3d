/*
 * Robolectric tests of the GalleZo home screen: start() builds a fresh activity, project() lays
 * out project folders in the app's temp folder, and cell() waits until the grid has bound a
 * position. Adapter position 0 is the new-project cell and projects follow from 1, where the tests
 * expect the newer first. Opening a project is checked through the intents started and the state
 * it leaves in the application (tempProjectFolder, sizeExtract and the static
 * Global.framerate_extract). Folders made after start() are listed only after
 * home.pause().resume().
 */
package tv.bellalia.gallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import tv.bellalia.ActivityShare;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.Global;
import tv.bellalia.Host;
import tv.bellalia.R;
import tv.bellalia.stub.ReplacementServer;

/** The GalleZo home: its projects, the demo projects of the server, the low-storage warning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityStartGalleZoTest {
    Global app;
    ActivityController<ActivityStartGalleZo> home;
    ActivityStartGalleZo h;

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        // Arguments are total, free and available blocks; with all 1000000 free no storage warning
        // is expected, and the low-storage test registers its own figures before calling start().
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
    }

    void start() {
        home = Robolectric.buildActivity(ActivityStartGalleZo.class).setup();
        h = home.get();
    }

    ActivityStartGalleZo.ProjectGridAdapter.ViewHolder cell(int position) throws Exception {
        // findViewHolderForAdapterPosition gives null until the RecyclerView has laid that
        // position out, so this idles until the holder is bound.
        Host.idleUntil(() -> h.projects_recyclerview.findViewHolderForAdapterPosition(position) != null);
        return (ActivityStartGalleZo.ProjectGridAdapter.ViewHolder) h.projects_recyclerview.findViewHolderForAdapterPosition(position);
    }

    /** A project folder as the editor and the export screens leave it. */
    File project(String name, long modified, String... files) throws Exception {
        // The bracketed parts of the name carry size and frame rate: opening "a[640 x 480][12]"
        // sets sizeExtract to "640 x 480" and framerate_extract to "12".
        File folder = new File(app.tempFolder, name);
        folder.mkdirs();
        // Each file is a red 64x48 clip at 5 fps; a .jpg gets one frame, other names three, and
        // ffmpeg picks the format from the extension.
        for (String f : files)
            Host.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x48:d=0.6", "-r", "5",
                    "-frames:v", f.endsWith(".jpg") ? "1" : "3", new File(folder, f).getPath());
        // The time is set after the files are written, since adding entries to a folder updates
        // its modified time and would undo the ordering.
        folder.setLastModified(modified);
        return folder;
    }

    @Test
    public void newProjectOpensTheEditorAndProjectsShowTheirPreviews() throws Exception {
        start();
        // a (2000000000000 ms) is newer than b (1000000000000 ms), so a is expected at position 1
        // and b at 2.
        File a = project("a[1234 x 360][2]", 2000000000000L, "comics.jpg", "temp.gif", "temp-audio.mp4");
        File b = project("b[1234 x 360][2]", 1000000000000L, "20240101_000000_000-abcd.jpg");
        home.pause().resume();
        ActivityStartGalleZo.ProjectGridAdapter.ViewHolder first = cell(1), second = cell(2);
        Host.idleUntil(() -> first.project_image.getDrawable() != null && second.project_image.getDrawable() != null);
        Host.shot(h, "gallezo-home");
        assertEquals(a, first.project.localFolder);
        Bitmap preview = ((BitmapDrawable) first.project_image.getDrawable()).getBitmap();
        assertEquals(64, preview.getWidth());
        // The mask keeps the high nibble of each channel so small JPEG colour drift still passes:
        // a red read as 0xFE0102 gives 0xF00000.
        assertEquals(0xF00000, preview.getPixel(32, 24) & 0xF0F0F0);
        // a holds temp-audio.mp4 and temp.gif, so both share buttons show; b holds only a frame
        // image and both buttons are gone.
        assertEquals(View.VISIBLE, first.project_share_button.getVisibility());
        assertEquals(View.VISIBLE, first.project_share_gif_button.getVisibility());
        assertEquals(b, second.project.localFolder);
        assertNotNull(second.project_image.getDrawable());
        assertEquals(View.GONE, second.project_share_button.getVisibility());
        assertEquals(View.GONE, second.project_share_gif_button.getVisibility());

        cell(0).itemView.performClick();
        Intent editor = shadowOf(h).getNextStartedActivity();
        assertEquals(ActivityAnimate.class.getName(), editor.getComponent().getClassName());
        assertTrue((editor.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(app.tempProjectFolder.isDirectory());
        // The new folder's name ends with the current size and frame rate in the same bracket form
        // that project() uses.
        assertTrue(app.tempProjectFolder.getName().endsWith("[" + app.sizeExtract + "][" + Global.framerate_extract + "]"));
    }

    @Test
    public void aProjectIsOpenedSharedDuplicatedAndDeleted() throws Exception {
        start();
        File a = project("a[640 x 480][12]", 2000000000000L, "comics.jpg", "temp.gif", "temp-audio.mp4");
        home.pause().resume();

        cell(1).itemView.performClick();
        Intent open = shadowOf(h).getNextStartedActivity();
        assertEquals(ActivityAnimate.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(a), open.getParcelableExtra("previous_project_uri"));
        assertEquals(a, app.tempProjectFolder);
        assertEquals("640 x 480", app.sizeExtract);
        assertEquals("12", Global.framerate_extract);

        cell(1).project_share_button.performClick();
        Intent share = shadowOf(h).getNextStartedActivity();
        assertEquals(ActivityShare.class.getName(), share.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(a, "temp-audio.mp4")), share.getParcelableExtra("uri"));
        cell(1).project_share_gif_button.performClick();
        Intent gif = shadowOf(h).getNextStartedActivity();
        assertEquals(ActivityShareGif.class.getName(), gif.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(a, "temp.gif")), gif.getParcelableExtra("uri"));
        ActivityShareGif shareGif = Robolectric.buildActivity(ActivityShareGif.class, gif).setup().get();
        shareGif.onHomeClick(null); // the share screens' home is this one in GalleZo
        Intent back = shadowOf(shareGif).getNextStartedActivity();
        assertEquals(ActivityStartGalleZo.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // After confirming, the copy is expected at position 1, ahead of the original, which moves
        // to 2.
        cell(1).project_duplicate_button.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.getString(R.string.duplicate_project_msg), shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityAnimateGalleZoTest.idle(300);
        File copy = h.projects.get(1).localFolder;
        assertFalse(a.equals(copy));
        assertTrue(Arrays.asList(copy.list()).containsAll(Arrays.asList(a.list())));
        assertEquals(a, h.projects.get(2).localFolder);

        cell(2).project_delete_button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityAnimateGalleZoTest.idle(300);
        assertFalse(a.exists());
        // Two entries remain: the new-project cell and the copy.
        assertEquals(2, h.projects.size());
        assertEquals(copy, h.projects.get(1).localFolder);
    }

    @Test
    public void demoProjectsAreListedDownloadedAndOpened() throws Exception {
        // Host.serve serves the files under stubs/data; the finally block stops it even when an
        // assertion fails.
        ReplacementServer server = Host.serve(app, new File("stubs/data"));
        try {
            start();
            // 3 is the new-project entry plus the two demo items the server lists.
            Host.idleUntil(() -> h.projects.size() == 3);
            assertEquals("Sun and moon", h.projects.get(1).storeItem.title);
            assertEquals("Paper boat", h.projects.get(2).storeItem.title);
            ActivityStartGalleZo.ProjectGridAdapter.ViewHolder demo = cell(2);
            assertEquals(View.VISIBLE, demo.project_download_button.getVisibility());
            assertEquals(View.GONE, demo.project_delete_button.getVisibility());

            ActivityAnimateGalleZoTest.tap(h, demo.project_download_button);
            assertEquals(View.VISIBLE, h.downloadUploadContainer.getVisibility());
            ActivityAnimateGalleZoTest.idle(1000);
            // Once unpacked, the demo becomes a local project at position 1 and the list grows
            // from 3 to 4.
            Host.idleUntil(() -> h.projects.size() == 4);
            assertEquals(View.GONE, h.downloadUploadContainer.getVisibility());
            File downloaded = h.projects.get(1).localFolder;
            assertTrue(new File(downloaded, "story.json").exists());
            // Neither the downloaded zip nor a leftover paper-boat folder may remain in
            // tempFolder.
            assertEquals(0, app.tempFolder.list((dir, f) -> f.endsWith(".zip") || f.equals("paper-boat")).length);
            // Each entry in /proc/self/fd links to a file the process holds open, and an open but
            // deleted file reads as its path plus " (deleted)"; NoSuchFileException covers
            // descriptors closed between listing and reading.
            for (File fd : new File("/proc/self/fd").listFiles()) // the unpacked zip is closed
                try {
                    assertFalse(Files.readSymbolicLink(fd.toPath()).toString().endsWith(".zip (deleted)"));
                } catch (NoSuchFileException closed) {
                }

            cell(1).itemView.performClick();
            ActivityAnimate e = Robolectric.buildActivity(ActivityAnimate.class, shadowOf(h).getNextStartedActivity()).setup().get();
            assertEquals(downloaded, app.tempProjectFolder);
            // The downloaded demo opens in the editor with four canvases, and the first object of
            // the first canvas has its bitmap loaded.
            assertEquals(4, e.projectCanvases.size());
            Host.shot(e, "gallezo-demo");
            assertNotNull(e.projectCanvases.get(0).objectList.get(0).bitmap);

            // a download that fails ends the progress and adds no project
            server.stop();
            ActivityAnimateGalleZoTest.tap(h, cell(2).project_download_button);
            ActivityAnimateGalleZoTest.idle(1000);
            Host.idleUntil(() -> h.downloadUploadContainer.getVisibility() == View.GONE);
            assertEquals(View.GONE, h.downloadUploadContainer.getVisibility());
            assertEquals(4, h.projects.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void lowStorageWarnsOnceWithADialogThenWithAToast() {
        // 1000 free of 100000 blocks is 1% free; this replaces the ample figures from setUp before
        // the activity reads them.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.getString(R.string.insufficient_storage_title), shadowOf(d).getTitle());
        assertNull(ShadowToast.getLatestToast());
        // The second, new activity shows no dialog again (the latest is still the first one) but a
        // toast, so the record of the first warning outlives the activity.
        start();
        assertTrue(d == ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
