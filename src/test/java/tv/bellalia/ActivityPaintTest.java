/*
 * Robolectric tests open the editor on a three-frame project made in setUp and start the painter
 * from a frame's action. They draw on it with synthetic touches, pass its result back to the
 * editor, and then check the saved JPEG's pixels and the project's order.txt and select.txt. The
 * painter is built from the intent the editor started, and back feeds its result code and intent
 * to the editor as a finished activity's result would arrive. request carries that start from
 * paint to back, so back needs paint to have run first.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import tv.bellalia.view.CanvasPainting;

/**
 * Painting over a frame of a project, from the editor's per-frame action, on frames made with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPaintTest {
    Global app;
    ActivityMain editor;
    File folder;

    @Before
    public void setUp() throws Exception {
        app = (Global) RuntimeEnvironment.getApplication();
        UtilsBellaLia.setPreference(app, "hasPopupDialogNewFeaturePaintPhoto", true);
        // The frames are 320x240 flat green, one a second for 3 seconds, saved as f01.jpg to
        // f03.jpg.
        folder = new File(app.getExternalFilesDir(null), "p[1234 x 360][2]");
        folder.mkdirs();
        Host.ffmpeg("-f", "lavfi", "-i", "color=c=green:size=320x240:rate=1", "-t", "3",
                folder + "/f%02d.jpg");
        editor = Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)
                .putExtra("previous_project_uri", Uri.fromFile(folder))).setup().get();
        // imageFiles stays null until the editor has loaded the folder.
        Host.idleUntil(() -> editor.imageFiles != null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frame's "Draw on photos" action in the editor. */
    void paintAction(int position) {
        idle();
        // Idles first so the grid's cells exist before one is looked up.
        editor.gridview.getChildAt(position).findViewById(R.id.frame_edit).performClick();
        Host.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.paint_image))
                .performClick();
        idle();
    }

    /** A finger on the painting, at these points of the frame (x, y pairs). */
    static void stroke(CanvasPainting c, float... frameXY) {
        // Points are given in frame pixels, and the painting's matrix maps them onto the view, so
        // a stroke lands on the same frame pixels whatever the scale. The clone keeps the caller's
        // array unchanged. Each point after the first is a MOVE with a later time, and UP repeats
        // the last point, so a single point gives DOWN then UP, a dot.
        float[] p = frameXY.clone();
        c.matrix.mapPoints(p);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < p.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            c.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, p[i], p[i + 1], 0));
        }
        c.dispatchTouchEvent(MotionEvent.obtain(t, t + p.length, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
    }

    static View tagged(View root, String tag) {
        return root.findViewWithTag(tag);
    }

    /** The painter that the frame's action opens, paid for by the test. */
    ActivityPaint paint(int position) {
        // The paid feature is granted first so the action starts the painter instead of offering
        // the purchase.
        app.hasDrawOnPhotos = true;
        paintAction(position);
        request = shadowOf(editor).getNextStartedActivityForResult();
        // The painter is started for a result with request code 360, and this request is kept for
        // back.
        assertEquals(360, request.requestCode);
        ActivityPaint p = Robolectric.buildActivity(ActivityPaint.class, request.intent).setup().get();
        idle();
        return p;
    }

    /**
     * Set by paint and read by back.
     */
    ShadowActivity.IntentForResult request;

    /** The painter's result goes back to the editor. */
    void back(ActivityPaint p) {
        // The painter must have finished itself before its result is delivered.
        assertTrue(p.isFinishing());
        shadowOf(editor).receiveResult(request.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        idle();
    }

    /** The colour of a JPEG pixel, within what the compression changes. */
    static void assertColour(int expected, int pixel) {
        // Each channel may differ by less than 24 to allow for JPEG loss; the failure message is
        // the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 24
                && Math.abs(Color.green(expected) - Color.green(pixel)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 24);
    }

    /**
     * The colour that unpainted pixels of setUp's green frames are checked against.
     */
    static final int GREEN = 0xff008000;

    @Test
    public void unpaidPaintOffersDrawOnPhotos() {
        paintAction(1);
        assertNull(shadowOf(editor).getNextStartedActivity());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.purchase_draw_on_photos_container).getVisibility());
        d.findViewById(R.id.purchase_draw_on_photos_button).performClick();
        idle();
        assertFalse(app.hasDrawOnPhotos);
    }

    @Test
    public void paintsInAPickedColourAndSizeUndoesAStrokeAndSavesANewFrameAfterThePaintedOne() throws Exception {
        List<File> frames = new ArrayList<>(editor.imageFiles);
        ActivityPaint p = paint(1);
        View root = p.getWindow().getDecorView();
        CanvasPainting c = p.canvasPainting;

        p.selectedColorPickerButton.performClick(); // more colours: drag the wheel's pointer to its bottom
        idle();
        ColorPicker wheel = p.findViewById(R.id.colorPicker);
        int before = wheel.getColor();
        // The press starts near the top of the wheel's middle column and drags to the bottom edge,
        // which changes the picked colour.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 20, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f, wheel.getHeight(), 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, wheel.getHeight(), 0));
        int picked = wheel.getColor();
        assertNotEquals(before, picked);
        Host.withText(root, app.getString(R.string.ok)).performClick();
        assertEquals(View.GONE, p.colorPickerContainer.getVisibility());
        assertEquals(0.3f, tagged(root, "30").getAlpha(), 0); // medium is the size at first
        tagged(root, "30").performClick(); // thick
        // A thick stroke in the picked colour along y=60 from x=40 to 280; then a red line at
        // y=180 that the undo removes; then an eraser stroke down x=100 from 30 to 90, which
        // clears the first line where they cross.
        stroke(c, 40, 60, 120, 60, 200, 60, 280, 60);
        tagged(root, "#E53935").performClick();
        stroke(c, 40, 180, 280, 180);
        p.undoButton.performClick();
        p.eraserButton.performClick();
        stroke(c, 100, 30, 100, 90);
        idle();
        Host.shot(p, "paint");
        // Saving as new inserts the painted copy after frame 1, at position 2, and keeps every
        // original frame.
        tagged(root, "savenew").performClick();
        back(p);

        File painted = editor.imageFiles.get(2);
        assertEquals(Arrays.asList(frames.get(0), frames.get(1), painted, frames.get(2)), editor.imageFiles);
        assertEquals(Arrays.asList("f01.jpg", "f02.jpg", painted.getName(), "f03.jpg"),
                Files.readAllLines(new File(folder, "order.txt").toPath()));
        Bitmap b = BitmapFactory.decodeFile(painted.getPath());
        for (int y : new int[]{60, 72}) // 12 pixels off the line's middle: thick
            assertColour(picked, b.getPixel(160, y));
        assertColour(GREEN, b.getPixel(160, 180)); // undone
        assertColour(GREEN, b.getPixel(100, 60)); // erased
    }

    @Test
    public void savesOverTheFrameInItsPlaceAlsoAfterAFailedTry() throws Exception {
        List<File> frames = new ArrayList<>(editor.imageFiles);
        editor.gridview.performItemClick(editor.gridview.getChildAt(0), 0, 0); // selected
        // Frame 0 is selected before painting, so select.txt can show the selection passing to the
        // file that replaces it.
        ActivityPaint p = paint(0);
        View root = p.getWindow().getDecorView();
        tagged(root, "#E53935").performClick();
        stroke(p.canvasPainting, 160, 120); // a tap: a dot
        stroke(p.canvasPainting, 60, 60); // another, undone after the failed try
        File away = new File(folder.getPath() + "-away"); // the folder can't be written
        // A plain file takes the folder's name, so writing into it fails; the painter then shows
        // the failure toast and stays open.
        assertTrue(folder.renameTo(away) && folder.createNewFile());
        tagged(root, "overwrite").performClick();
        assertEquals(app.getString(R.string.save_fail_image), Host.toast());
        assertFalse(p.isFinishing());

        // The folder is put back, and the second dot is undone before saving again.
        assertTrue(folder.delete() && away.renameTo(folder));
        p.undoButton.performClick();
        tagged(root, "overwrite").performClick();
        back(p);
        File painted = editor.imageFiles.get(0);
        // Overwriting puts the painted file in frame 0's place under a new name and deletes the
        // old file; select.txt then names only the new file.
        assertEquals(Arrays.asList(painted, frames.get(1), frames.get(2)), editor.imageFiles);
        assertFalse(frames.get(0).exists());
        assertEquals(Arrays.asList(painted.getName()), Files.readAllLines(new File(folder, "select.txt").toPath()));
        Bitmap b = BitmapFactory.decodeFile(painted.getPath());
        assertColour(0xffe53935, b.getPixel(160, 120));
        assertColour(GREEN, b.getPixel(160, 120 - p.canvasPainting.offsetY)); // drawn once, where it was
        assertColour(GREEN, b.getPixel(60, 60)); // undone
    }
}
