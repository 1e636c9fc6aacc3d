package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import tv.bellalia.model.VideoSection;
import tv.bellalia.model.VideoSelection;

/**
 * Export from the frame editor's create-video dialog (TaskCombineFramesToMovie): a movie, then the
 * sound screen; a GIF, then its share screen; a preview; a stop. Projects of plain coloured
 * pictures (320x240) and clips made with ffmpeg; the outputs read back with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class TaskCombineFramesToMovieTest {
    Global app;
    ActivityMain a;
    File folder;
    /** The highest progress the editor showed with its bar and stop button. */
    int shown;

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        Global.framerate_extract = "2";
        UtilsBellaLia.setPreference(app, "hasPopupDialogNewFeaturePaintPhoto", true);
        folder = new File(app.getExternalFilesDir(null), "p[1234 x 360][2]");
        folder.mkdirs();
    }

    /** A picture of this colour in the project folder. */
    File picture(String name, String colour) throws Exception {
        File f = new File(folder, name);
        Host.ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":size=320x240", "-frames:v", "1", f.getPath());
        return f;
    }

    /** Opens the project folder in the editor, as the project list does, every frame selected. */
    void open() throws Exception {
        a = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)
                .putExtra("previous_project_uri", Uri.fromFile(folder))).setup().get();
        Host.idleUntil(() -> a.imageFiles != null);
        a.selectAllAndSave();
    }

    /** Opens the create-video dialog at this speed bar progress (75: 10 frames a second). */
    Dialog dialog(int speed) {
        click(a.getWindow().getDecorView(), R.string.create_video);
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.set_speed)).setProgress(speed);
        return d;
    }

    void click(View root, int text) {
        Host.withText(root, a.getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, noting the progress shown meanwhile. */
    void run(BooleanSupplier until) throws Exception {
        for (int i = 0; i < 1200 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (a.loadingContainer.getVisibility() == View.VISIBLE && a.loadingProgress.getVisibility() == View.VISIBLE
                    && a.loadingStop.getVisibility() == View.VISIBLE) {
                shown = a.loadingProgress.getProgress();
                assertEquals(View.GONE, a.loadingText.getVisibility()); // the extraction's count
                assertEquals(shown + "%", a.loadingProgressText.getText().toString());
            }
            Thread.sleep(25);
        }
        assertTrue(until.getAsBoolean());
    }

    Intent next() throws Exception {
        run(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The movie's picture at t seconds. */
    Bitmap frame(File movie, double t) throws Exception {
        File png = new File(app.getCacheDir(), "frame.png");
        Host.ffmpeg("-ss", "" + t, "-i", movie.getPath(), "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    /**
     * How many pixels, in the part of b between these fractions of its sides, have every colour
     * above min: white text (200), or half white on a plain colour (100).
     */
    static int bright(Bitmap b, int min, double left, double top, double right, double bottom) {
        int n = 0;
        for (int x = (int) (left * b.getWidth()); x < right * b.getWidth(); x++)
            for (int y = (int) (top * b.getHeight()); y < bottom * b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > min && Color.green(c) > min && Color.blue(c) > min)
                    n++;
            }
        return n;
    }

    @Test
    public void makesAMovieFromAVideosSelectedFramesAtTheSpeedSetThenOpensTheSoundScreen() throws Exception {
        String graph = "";
        String[] colours = {"red", "green", "blue", "yellow", "cyan", "magenta"};
        for (int i = 0; i < 6; i++)
            graph += "color=c=" + colours[i] + ":s=320x240:d=0.5[" + i + "];";
        File video = new File(app.getCacheDir(), "colours.mp4");
        Host.ffmpeg("-filter_complex", graph + "[0][1][2][3][4][5]concat=n=6", "-pix_fmt", "yuv420p", video.getPath());
        a = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)
                .putExtra("uri", Uri.fromFile(video))).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_startExtraction).performClick();
        Host.idleUntil(() -> a.imageFiles != null);
        assertEquals(6, a.imageFiles.size()); // 2 a second
        folder = app.tempProjectFolder;
        click(a.getWindow().getDecorView(), R.string.select_frames);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.select_all);
        a.gridview.performItemClick(a.gridview.getChildAt(2), 2, 2); // not the blue frame
        dialog(54).findViewById(R.id.button_startCreateVideo).performClick(); // 5 frames a second
        Intent sound = next();

        File mp4 = new File(folder, "temp.mp4");
        assertEquals(ActivityAudioAndMusic.class.getName(), sound.getComponent().getClassName());
        assertEquals(Uri.fromFile(mp4), sound.getParcelableExtra("uri"));
        // no title: the first frame twice, then the 4 other selected ones, 0.2 seconds each
        assertEquals("h264,480,360,30\n1.200000", Host.ffprobe(mp4.getPath(), "stream=codec_name,width,height,nb_read_frames:format=duration"));
        ArrayList<VideoSection> sections = (ArrayList<VideoSection>) sound.getSerializableExtra("sections");
        assertEquals(1, sections.size());
        assertEquals(1.2, sections.get(0).durationDouble, 0.01);
        assertEquals(sections.size(), ActivityMain.readSections(app).size());
        assertTrue(shown >= 20); // making the video
        assertTrue(bright(frame(mp4, 0.1), 100, 0.5, 0.75, 1, 1) > 100); // the watermark of the free app
        // the last frame, for the ending's background
        int c = BitmapFactory.decodeFile(new File(folder, "last.jppppg").getPath()).getPixel(240, 180);
        assertTrue(Color.red(c) > 200 && Color.blue(c) > 200 && Color.green(c) < 50);
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
        assertEquals(0, app.tempSelectedFolder.list().length);
    }

    @Test
    public void titleCaptionsAndAClipTrimmedAndSpedUp() throws Exception {
        picture("f01.jpg", "blue");
        picture("f02.jpg", "red");
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Host.ffmpeg("-f", "lavfi", "-i", "color=c=green:size=640x360:rate=25", "-f", "lavfi", "-i", "sine",
                "-t", "3", "-pix_fmt", "yuv420p", clip.getPath());
        File thumbnail = new File(folder, "f03-clip.mp4.jpg");
        Host.ffmpeg("-i", clip.getPath(), "-frames:v", "1", thumbnail.getPath());
        picture("f04.jpg", "blue");
        // the device's decoder gives the clip's frames at the trim's ends
        Bitmap green = BitmapFactory.decodeFile(thumbnail.getPath());
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 500000, green);
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 2500000, green);
        open();
        app.hasPro = true; // no watermark
        a.gridview.performItemClick(a.gridview.getChildAt(1), 1, 1); // not the red one
        // as the slideshow editor leaves them: a caption on a picture and one on the clip, which
        // plays from 0.5 s to 2.5 s at twice its speed
        a.texts.put("f01.jpg", "Hello");
        a.texts.put(thumbnail.getName(), "Clip");
        a.saveText();
        VideoSelection selection = new VideoSelection(clip.getPath());
        selection.setTrim(500, 2500);
        selection.speed = "2x";
        a.videos.put(thumbnail.getName(), selection);
        a.saveVideos();

        Dialog d = dialog(54);
        ((EditText) d.findViewById(R.id.video_title)).setText("My trip");
        ((EditText) d.findViewById(R.id.video_subtitle)).setText("Ann");
        ((Spinner) d.findViewById(R.id.spinnerFonts)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anton.ttf", Global.video_title_font);
        d.findViewById(R.id.button_startCreateVideo).performClick();
        assertEquals(ActivityAudioAndMusic.class.getName(), next().getComponent().getClassName());

        // 2.4 s of title, the blue picture and the clip's first frame (0.4 s), the clip (1 s), its
        // last frame twice and the other blue picture (0.6 s); as wide as the clip, with its sound;
        // in the project folder that the title renamed
        File mp4 = new File(app.tempProjectFolder, "temp.mp4");
        assertTrue(app.tempProjectFolder.getName().contains("{My trip}"));
        assertEquals("video,640,360\naudio", Host.ffprobe(mp4.getPath(), "stream=codec_type,width,height"));
        assertEquals(4.4, Double.parseDouble(Host.ffprobe(mp4.getPath(), "format=duration")), 0.1);
        assertEquals("My trip", UtilsBellaLia.getProjectTitle(app));
        assertEquals("Ann", UtilsBellaLia.getDirectedBy(app));
        Bitmap title = frame(mp4, 1);
        assertTrue(bright(title, 200, 0.2, 0.3, 0.8, 0.7) > 200);
        int c = title.getPixel(320, 40); // on the first picture, darkened
        assertTrue(Color.blue(c) > 80 && Color.green(c) < 30);
        Bitmap picture = frame(mp4, 2.5);
        assertTrue(bright(picture, 200, 0, 0.75, 0.5, 1) > 100); // "Hello"
        assertEquals(0, bright(picture, 100, 0.5, 0.75, 1, 1)); // no watermark
        assertEquals(0, bright(frame(mp4, 2.7), 200, 0, 0.75, 0.5, 1));
        Bitmap playing = frame(mp4, 3.3);
        c = playing.getPixel(320, 100);
        assertTrue(Color.green(c) > 100 && Color.red(c) < 50 && Color.blue(c) < 50);
        assertTrue(bright(playing, 200, 0, 0.75, 0.5, 1) > 100); // "Clip"
        c = frame(mp4, 4.3).getPixel(320, 180);
        assertTrue(Color.blue(c) > 200 && Color.red(c) < 50); // the last picture
    }

    @Test
    public void aFrameMarkedToFadeOutFadesToBlackAndTheNextFadesIn() throws Exception {
        picture("f01.jpg", "red");
        picture("f02.jpg", "green");
        picture("f03.jpg", "blue");
        open();
        a.gridview.getChildAt(1).findViewById(R.id.frame_edit).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.fade_out);
        dialog(54).findViewById(R.id.button_startCreateVideo).performClick();
        next();

        // red twice, green, green fading out over a second, blue fading in over a second, blue
        File mp4 = new File(folder, "temp.mp4");
        assertEquals("70\n2.800000", Host.ffprobe(mp4.getPath(), "stream=nb_read_frames:format=duration"));
        int green = Color.green(frame(mp4, 0.5).getPixel(240, 180));
        int fading = Color.green(frame(mp4, 1.1).getPixel(240, 180));
        assertTrue(green + " " + fading, fading > 50 && fading < green - 50);
        assertTrue(Color.blue(frame(mp4, 2.1).getPixel(240, 180)) < Color.blue(frame(mp4, 2.7).getPixel(240, 180)) - 50);
    }

    @Test
    public void makesAGifThenOpensItsShareScreen() throws Exception {
        picture("f01.jpg", "red");
        picture("f02.jpg", "green");
        picture("f03.jpg", "blue");
        open();
        click(dialog(75).getWindow().getDecorView(), R.string.create_gif);
        Intent share = next();

        File gif = new File(folder, "temp.gif");
        assertEquals(ActivityShareGif.class.getName(), share.getComponent().getClassName());
        assertEquals(Uri.fromFile(gif), share.getParcelableExtra("uri"));
        assertEquals("gif,480,360,4\n0.400000", Host.ffprobe(gif.getPath(), "stream=codec_name,width,height,nb_read_frames:format=duration"));
        assertFalse(new File(folder, "temp.mp4").exists());
    }

    @Test
    public void previewsTheFramesInTheEditorThenShowsTheDialogAgainOrStops() throws Exception {
        picture("f01.jpg", "red");
        picture("f02.jpg", "green");
        open();
        Dialog d = dialog(75);
        ((EditText) d.findViewById(R.id.video_title)).setText("My trip");
        click(d.getWindow().getDecorView(), R.string.preview);
        assertFalse(d.isShowing());
        assertEquals(View.VISIBLE, a.slideshow_preview_stop.getVisibility());
        // the title's 22 frames and the 2 pictures, 10 a second
        run(() -> a.slideshow_preview.getDrawable() != null);
        assertEquals(View.VISIBLE, a.slideshow_preview.getVisibility());
        run(() -> d.isShowing());
        assertEquals(View.GONE, a.slideshow_preview.getVisibility());
        assertEquals(View.GONE, a.slideshow_preview_stop.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(folder, "temp.mp4").exists() || new File(folder, "temp.gif").exists());
        assertEquals(0, app.tempSelectedFolder.list().length);

        click(d.getWindow().getDecorView(), R.string.preview);
        run(() -> a.slideshow_preview.getDrawable() != null);
        click(a.getWindow().getDecorView(), R.string.stop_preview);
        run(() -> d.isShowing());
        assertEquals(View.GONE, a.slideshow_preview.getVisibility());
    }

    @Test
    public void stopEndsARunningExportAndLeavesNoMovie() throws Exception {
        for (int i = 10; i < 30; i++)
            picture("f" + i + ".jpg", i % 2 == 0 ? "red" : "blue");
        open();
        app.hasPro = true; // 720p
        Dialog d = dialog(0); // 5 seconds a frame: 2500 frames to encode
        ((Spinner) d.findViewById(R.id.size_video)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234 x 720", app.sizeVideo);
        d.findViewById(R.id.button_startCreateVideo).performClick();
        run(() -> a.ffmpegCombine != null && a.ffmpegCombine.process != null);

        a.loadingStop.performClick();
        run(() -> a.taskCombineFramesToMovie.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(a.ffmpegCombine.process);
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(new File(folder, "temp.mp4").exists());
        assertEquals(0, app.tempSelectedFolder.list().length);
    }
}
