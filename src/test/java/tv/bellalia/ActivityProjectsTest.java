/*
 * Exercises how projects are made and managed. Red and blue pictures are made once by ffmpeg into
 * a class-wide temporary folder. Each test starts with a fixed extract framerate, the new-feature
 * popup marked as shown, a server URL that does not answer, and an empty test media list. Projects
 * come from the gallery grid, a folder picker and a social import from a ReplacementServer that
 * tearDown stops. The editor, order, row and click helpers open the editor until its frames load,
 * read order.txt by source name, find a list row by title and return the activity a click started.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.bellalia.model.VideoSelection;
import tv.bellalia.stub.ReplacementServer;

/**
 * Photos into a project (from the gallery grid or a folder), the projects list and its row actions,
 * and the Instagram / Facebook import from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class ActivityProjectsTest {
    /**
     * A class rule, so the pictures made in makeMedia stay for every test of the class and are
     * removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File red, blue;

    @BeforeClass
    public static void makeMedia() throws Exception {
        // red is a JPEG and blue a PNG, so the tests can see a PNG stored in a project under a
        // .jpg name.
        red = picture("red.jpg", "red");
        blue = picture("blue.png", "blue");
    }

    static File picture(String name, String colour) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Writes a single 200x150 frame of the colour; ffmpeg chooses the image format from the
        // file extension.
        Host.ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":size=200x150", "-frames:v", "1", f.getPath());
        return f;
    }

    Global app;
    ReplacementServer server;

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        // framerate_extract is a static field, so each test sets it again instead of inheriting
        // another test's value.
        Global.framerate_extract = "2";
        UtilsBellaLia.setPreference(app, "hasPopupDialogNewFeaturePaintPhoto", true);
        // With a server URL that does not answer, social imports fail with a toast until a test
        // starts its own server.
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:1");
        // The provider's static path list is emptied so media added by another test never reaches
        // the gallery.
        ActivityMainTest.Media.paths.clear();
    }

    @After
    public void tearDown() {
        // Only the tests that start a server leave one to stop.
        if (server != null)
            server.stop();
    }

    static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    /** The editor that the intent opens, once its task has filled the project. */
    static ActivityMain editor(Intent intent, int frames) throws Exception {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        Host.idleUntil(() -> a.numSelected == frames);
        return a;
    }

    static List<String> order(File project) throws Exception {
        // Strips a prefix of ten digits, six word characters and two dashes, so a line such as
        // 1234567890-abc123-red.jpg reads red.jpg and tests can compare by source name.
        return Files.readAllLines(new File(project, "order.txt").toPath()).stream()
                .map(n -> n.replaceFirst("^\\d{10}-\\w{6}-", "")).collect(Collectors.toList());
    }

    @Test
    public void galleryPhotosBecomeANewProjectInTheOrderTaken() throws Exception {
        Robolectric.setupContentProvider(ActivityMainTest.Media.class, "media");
        ActivityMainTest.Media.paths.addAll(Arrays.asList(blue.getPath(), red.getPath())); // newest first
        ActivitySelectPhotos gallery = Robolectric.buildActivity(ActivitySelectPhotos.class).setup().get();
        Host.idleUntil(() -> gallery.photos != null);
        // a picture taken while the grid is open: the store's rows are read again, once each
        File taken = new File(tmp.getRoot(), "taken.jpg");
        Files.copy(red.toPath(), taken.toPath());
        ActivityMainTest.Media.paths.add(taken.getPath());
        // Tells the gallery's loader with id 825 that its content changed, so it reads the
        // provider's rows again and finds the third path.
        gallery.getLoaderManager().getLoader(825).onContentChanged();
        Host.idleUntil(() -> gallery.photos.size() > 2);
        assertEquals(3, gallery.photos.size());
        gallery.findViewById(R.id.next_button).performClick();
        // With nothing selected, the next button only shows a toast and starts no activity.
        assertEquals("Please select at least one photo", Host.toast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // Positions 0 and 1 hold blue and red, and taken.jpg stays unselected; the project still
        // lists red before blue, the order in which they were taken.
        for (int i = 0; i < 2; i++)
            gallery.gridview.performItemClick(gallery.gridview.getChildAt(i), i, i);
        gallery.findViewById(R.id.next_button).performClick();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), screen(next));
        ActivityMain a = editor(next, 2);
        Host.shot(a, "projects-gallery-editor");

        File project = app.tempProjectFolder;
        // The new folder's name passes the filter used for project folders under tempFolder.
        assertTrue(UtilsBellaLia.filterFolder.accept(app.tempFolder, project.getName()));
        assertEquals(Arrays.asList("red.jpg", "blue.jpg"), order(project));
        // Exactly two image files are in the project, one per selected photo.
        assertEquals(2, project.list(UtilsBellaLia.filterImage).length);
        assertEquals(2, a.gridview.getChildCount());
        // The second frame keeps its source's width of 200 pixels.
        assertEquals(200, UtilsBellaLia.getImageProperties(a.imageFiles.get(1)).outWidth);
    }

    @Test
    public void theJpgAndPngPicturesOfAFolderBecomeAProject() throws Exception {
        // Trip holds a JPEG, a PNG and a text file, and the Empty folder has nothing, which
        // produces the no-pictures toast.
        File trip = new File(Environment.getExternalStorageDirectory(), "Trip");
        trip.mkdirs();
        Files.copy(red.toPath(), new File(trip, "b.jpg").toPath());
        Files.copy(blue.toPath(), new File(trip, "a.png").toPath());
        new File(trip, "notes.txt").createNewFile();
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();

        ActivitySelectPhotos gallery = Robolectric.buildActivity(ActivitySelectPhotos.class).setup().get();
        Host.withText(gallery.getWindow().getDecorView(), gallery.getString(R.string.pick_folder)).performClick();
        ActivitySelectFolder f = Robolectric.buildActivity(ActivitySelectFolder.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        ListView list = f.findViewById(R.id.listview);
        File root = f.currentFolder;
        // Row 0 of the list is the up entry, so a folder's row is one past its index in f.files.
        list.performItemClick(null, Arrays.asList(f.files).indexOf(new File(root, "Empty")) + 1, 0);
        f.findViewById(R.id.select_current_folder).performClick();
        assertEquals("There is no pictures in the current folder", Host.toast());
        list.performItemClick(null, 0, 0); // up
        list.performItemClick(null, Arrays.asList(f.files).indexOf(trip) + 1, 0);
        TextView use = f.findViewById(R.id.select_current_folder);
        // The button's label counts only the two pictures, so notes.txt is not counted.
        assertEquals(f.getString(R.string.select_current_folder, 2), use.getText().toString());
        Host.shot(f, "projects-folder");

        use.performClick();
        Intent next = shadowOf(f).getNextStartedActivity();
        editor(next, 2);
        // The project lists a before b, and the PNG is stored as a.jpg.
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), order(app.tempProjectFolder));
    }

    @Test
    public void aStorageThatCannotBeListedHasNoPicturesToUse() {
        // Points external storage at a path under the temporary folder that is never created, so
        // the folder picker has nothing to list.
        ShadowEnvironment.setExternalStorageDirectory(new File(tmp.getRoot(), "gone").toPath());
        ActivitySelectFolder f = Robolectric.buildActivity(ActivitySelectFolder.class).setup().get();
        f.findViewById(R.id.select_current_folder).performClick();
        assertEquals("There is no pictures in the current folder", Host.toast());
    }

    /**
     * Only rows that exist as child views are searched, so a row not yet bound returns null; the
     * tall h1200dp screen lets every row be laid out, and callers poll this inside idleUntil.
     */
    static View row(ActivityProjects p, String title) {
        ListView list = p.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Returns the intent the click started, or null when it started none.
     */
    static Intent click(ActivityProjects p, View v) {
        v.performClick();
        return shadowOf(p).getNextStartedActivity();
    }

    @Test
    public void theListShowsEachProjectWithItsTitleAndOpensPlaysAndSharesIt() throws Exception {
        // a project of three photos, given a title as the editor exports it
        ActivityMain a = editor(new Intent(app, ActivityMain.class).putStringArrayListExtra("social-image",
                new java.util.ArrayList<>(Arrays.asList(red.getPath(), blue.getPath(), red.getPath()))), 3);
        // The name is kept from before the title is saved, to check where the rename inserts the
        // title.
        String name = app.tempProjectFolder.getName();
        Host.withText(a.getWindow().getDecorView(), a.getString(R.string.create_video)).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.video_title)).setText("My Trip");
        d.findViewById(R.id.button_startCreateVideo).performClick();
        File trip = app.tempProjectFolder;
        // Saving the title renames the folder by inserting {My Trip} before the first bracket, and
        // tempProjectFolder follows it to the new path.
        assertEquals(name.replaceFirst("\\[", "{My Trip}["), trip.getName());
        // The export runs in the background, so the test waits for the next screen to start and
        // then checks that temp.mp4 was written.
        Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ActivityAudioAndMusic.class.getName(), screen(shadowOf(a).getNextStartedActivity()));
        assertTrue(new File(trip, "temp.mp4").exists());

        // an older Instagram project, with a movie with sound and a GIF
        File insta = new File(app.tempFolder, "20200101_120000-ab12[1234 x 360][2]Instagram");
        insta.mkdirs();
        Files.copy(red.toPath(), new File(insta, "1.jpg").toPath());
        Files.copy(new File(trip, "temp.mp4").toPath(), new File(insta, "temp-audio.mp4").toPath());
        Files.copy(red.toPath(), new File(insta, "temp.gif").toPath());
        insta.setLastModified(1577880000000L);

        ActivityProjects p = Robolectric.buildActivity(ActivityProjects.class).setup().get();
        // The untitled Instagram folder is listed as My Project, and the screenshot waits until
        // its thumbnail has loaded.
        Host.idleUntil(() -> row(p, "My Project") != null && row(p, "My Trip") != null
                && ((ImageView) row(p, "My Project").findViewById(R.id.image)).getDrawable() != null);
        Host.shot(p, "projects-list");
        View t = row(p, "My Trip"), i = row(p, "My Project");
        // The titled project counts its 3 pictures and shows a size below 1MB with two decimals.
        assertTrue(((TextView) t.findViewById(R.id.text)).getText().toString().matches("3 pictures, .* \\(0\\.\\d\\dMB\\)"));
        // The Trip project has only temp.mp4, so it shows play and audio; the Instagram project
        // also has temp-audio.mp4 and temp.gif, so it shows play, share, gif and instagram, while
        // facebook stays hidden.
        for (int id : new int[]{R.id.play_project, R.id.audio_project, R.id.share_project, R.id.gif_project, R.id.instagram})
            assertEquals(id == R.id.play_project || id == R.id.audio_project, t.findViewById(id).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.play_project, R.id.share_project, R.id.gif_project, R.id.instagram})
            assertEquals(View.VISIBLE, i.findViewById(id).getVisibility());
        assertEquals(View.GONE, i.findViewById(R.id.facebook).getVisibility());

        Intent play = click(p, t.findViewById(R.id.play_project));
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // Play hands temp.mp4 to a viewer as a file URI of type video/mp4.
        assertEquals(Uri.fromFile(new File(trip, "temp.mp4")), play.getData());
        assertEquals(ActivityAudioAndMusic.class.getName(), screen(click(p, t.findViewById(R.id.audio_project))));
        Intent share = click(p, i.findViewById(R.id.share_project));
        assertEquals(ActivityShare.class.getName(), screen(share));
        // Share sends temp-audio.mp4 and also makes the Instagram folder the current project.
        assertEquals(Uri.fromFile(new File(insta, "temp-audio.mp4")), share.getParcelableExtra("uri"));
        assertEquals(insta, app.tempProjectFolder);
        Intent gif = click(p, i.findViewById(R.id.gif_project));
        assertEquals(ActivityShareGif.class.getName(), screen(gif));
        assertEquals(Uri.fromFile(new File(insta, "temp.gif")), gif.getParcelableExtra("uri"));

        // opened again, the project keeps its frames and its title
        ListView list = p.findViewById(R.id.listview);
        // A click on the row body opens the editor, passing the folder as previous_project_uri.
        list.performItemClick(t, list.indexOfChild(t), 0);
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(Uri.fromFile(trip), open.getParcelableExtra("previous_project_uri"));
        ActivityMain e = Robolectric.buildActivity(ActivityMain.class, open).setup().get();
        Host.idleUntil(() -> e.imageFiles != null);
        assertEquals(3, e.imageFiles.size());
        Host.withText(e.getWindow().getDecorView(), e.getString(R.string.create_video)).performClick();
        // The title is read back from the folder name into the export dialog.
        assertEquals("My Trip", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.video_title)).getText().toString());
    }

    @Test
    public void aNewTitleReplacesTheOldOneAndAnEmptyOneRemovesIt() {
        // A folder with a project-style name and no title in braces.
        File project = new File(app.getExternalFilesDir(null), "20200101-ab12[1234 x 360][2]Instagram");
        project.mkdirs();
        app.tempProjectFolder = project;
        UtilsBellaLia.saveProjectTitle(app, "Trip");
        // The second save replaces the first title instead of adding a second pair of braces.
        UtilsBellaLia.saveProjectTitle(app, "Sea");
        assertEquals("20200101-ab12{Sea}[1234 x 360][2]Instagram", app.tempProjectFolder.getName());
        assertEquals("Sea", UtilsBellaLia.getProjectTitle(app));
        // An empty title renames the folder back to its untitled name, and getProjectTitle then
        // returns null.
        UtilsBellaLia.saveProjectTitle(app, "");
        assertEquals(project, app.tempProjectFolder);
        assertTrue(project.isDirectory());
        assertNull(UtilsBellaLia.getProjectTitle(app));
    }

    @Test
    public void socialMediaAreListedAndTheChosenOnesDownloadedIntoANewProject() throws Exception {
        Intent instagram = new Intent(app, ActivityProjects.class).putExtra("social", "instagram");
        // The server URL set in setUp does not answer, so the Instagram load ends in a toast and
        // no picker opens.
        Robolectric.buildActivity(ActivityProjects.class, instagram).setup();
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Cannot load your instagram photos", Host.toast());

        // Once the replacement server is started on stubs/data, the URL is read back from the app
        // to build the expected video URLs.
        server = Host.serve(app, new File("stubs/data"));
        String url = UtilsBellaLia.getServerUrl(app);
        ActivityProjects p = Robolectric.buildActivity(ActivityProjects.class, instagram).setup().get();
        Host.idleUntil(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent pick = shadowOf(p).getNextStartedActivity();
        assertEquals(ActivitySocialImages.class.getName(), screen(pick));
        // Three items are offered, and the video list has one entry per item, null for the two
        // photos.
        assertEquals(3, pick.getStringArrayListExtra("social-image-urls-small").size());
        assertEquals(Arrays.asList(null, url + "/social/instagram/02-dance.mp4", null), pick.getStringArrayListExtra("social-video-urls"));

        ActivitySocialImages s = Robolectric.buildActivity(ActivitySocialImages.class, pick).setup().get();
        Host.withText(s.getWindow().getDecorView(), s.getString(R.string.next)).performClick();
        // Next with nothing chosen only shows a toast.
        assertEquals("Please select at least one photo", Host.toast());
        for (int i = 0; i < 2; i++)
            s.gridview.performItemClick(s.gridview.getChildAt(i), i, i);
        // The test also waits for the unselected third thumbnail, so the screenshot shows all
        // three.
        Host.idleUntil(() -> ((ImageView) s.gridview.getChildAt(2).findViewById(R.id.image)).getDrawable() != null);
        Host.shot(s, "projects-instagram");
        Host.withText(s.getWindow().getDecorView(), s.getString(R.string.next)).performClick();
        ActivityMain a = editor(shadowOf(s).getNextStartedActivity(), 2);
        Host.shot(a, "projects-instagram-editor");

        assertTrue(app.tempProjectFolder.getName().endsWith("Instagram"));
        File media = new File("stubs/data/social/instagram");
        // The first frame is the downloaded photo, byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(media, "01-sunset.jpg").toPath()), Files.readAllBytes(a.imageFiles.get(0).toPath())));
        // The video is kept as a frame image whose name ends in .mp4.jpg, and the videos map leads
        // from it to the downloaded clip.
        assertTrue(a.imageFiles.get(1).getName().endsWith(".mp4.jpg"));
        VideoSelection video = a.videos.get(a.imageFiles.get(1).getName());
        assertTrue(Arrays.equals(Files.readAllBytes(new File(media, "02-dance.mp4").toPath()), Files.readAllBytes(new File(video.path).toPath())));
        // The static readVideos gives the same clip path as the activity's own map.
        assertEquals(video.path, ActivityMain.readVideos(app).get(a.imageFiles.get(1).getName()).path);

        // Facebook's media make a Facebook project
        Intent facebook = new Intent(app, ActivityProjects.class).putExtra("social", "facebook");
        ActivityProjects f = Robolectric.buildActivity(ActivityProjects.class, facebook).setup().get();
        Host.idleUntil(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent next = shadowOf(f).getNextStartedActivity();
        // The editor intent is built directly from the picker's big image URLs and video URLs,
        // skipping the selection screen; the project is then named for Facebook.
        editor(new Intent(app, ActivityMain.class)
                .putStringArrayListExtra("social-image-urls", next.getStringArrayListExtra("social-image-urls-big"))
                .putStringArrayListExtra("social-video-urls", next.getStringArrayListExtra("social-video-urls")), 2);
        assertTrue(app.tempProjectFolder.getName().endsWith("Facebook"));
    }
}
