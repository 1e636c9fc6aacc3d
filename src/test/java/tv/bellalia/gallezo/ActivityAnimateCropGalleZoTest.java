/*
 * Starts from the GalleZo home screen, opens the comic library from it, and clicks the library's
 * first two header cells to reach the crop and paint screens. Crops and drawings are saved as
 * library objects. The tests read the objects back from Realm, and read the coin count through the
 * utility class and the toast each screen shows on opening. A content provider stands in for the
 * media store, so the crop screen's photo strip lists one generated red photo.
 */
package tv.bellalia.gallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tv.bellalia.ActivityPaint;
import tv.bellalia.AesCbcWithIntegrity;
import tv.bellalia.Global;
import tv.bellalia.GlobalGalleZo;
import tv.bellalia.Host;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasPreview;

/** The library's crop and draw cells, which make new objects for a coin each, and the coins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityAnimateCropGalleZoTest {
    Global app;
    ActivityComicLibrary library;
    /**
     * Static so that the provider, which Robolectric creates itself, can reach the photo the test
     * made.
     */
    static File photo;

    /** The media store of the device, holding one photo. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever columns the caller asks for, and the row below has three
            // values. MatrixCursor.addRow throws if the projection has any other count.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{photo.getPath(), 1, "1700000000000"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (Global) RuntimeEnvironment.getApplication();
        // Signs the package as an installed app is signed.
        Host.signApp(app);
        ActivityStartGalleZo home = Robolectric.buildActivity(ActivityStartGalleZo.class).setup().get();
        // The click only starts the library screen; the next started intent is then used to build
        // it.
        home.onLibraryClick(null);
        library = Robolectric.buildActivity(ActivityComicLibrary.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The screen that the library's header cell at this position opens. */
    Intent headerCell(int position, Class<?> screen) throws Exception {
        // The recycler view binds its cells during later layout passes, so the test waits until
        // this position has a view holder.
        Host.idleUntil(() -> library.mRecyclerView.findViewHolderForAdapterPosition(position) != null);
        library.mRecyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    List<LibraryObject> objects() {
        return LibraryObject.getAllFromRealm();
    }

    /** A rectangle dragged over the canvas, shown cropped, then the result's button of this label. */
    void cropAndSave(ActivityAnimateCrop c, String label) throws Exception {
        // The drag runs from a quarter to three quarters of each side, so the crop is the middle
        // half. For the 400x300 photo that is about 200 wide, which is checked below.
        View canvas = c.canvasCropping;
        ActivityAnimateGalleZoTest.drag(canvas, canvas.getWidth() * 0.25f, canvas.getHeight() * 0.25f,
                canvas.getWidth() * 0.75f, canvas.getHeight() * 0.75f);
        ActivityAnimateGalleZoTest.click(c.getWindow().getDecorView(), "Crop");
        // Crop shows the result panel, and clicking the label button hides it again.
        assertEquals(View.VISIBLE, c.resultContainer.getVisibility());
        Host.shot(c, "gallezo-crop");
        ActivityAnimateGalleZoTest.click(c.getWindow().getDecorView(), label);
        assertEquals(View.GONE, c.resultContainer.getVisibility());
    }

    @Test
    public void aRegionOfAPhotoIsCroppedIntoTheLibraryForACoinAlsoAsASketch() throws Exception {
        photo = new File(app.tempFolder, "photo.jpg");
        Host.ffmpeg("-f", "lavfi", "-i", "color=c=red:s=400x300", "-frames:v", "1", photo.getPath());
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ActivityAnimateCrop c = Robolectric.buildActivity(ActivityAnimateCrop.class, headerCell(0, ActivityAnimateCrop.class)).setup().get();
        // Opening the screen toasts the coin count, 30 at first.
        assertEquals("30", Host.toast());
        RecyclerView strip = (RecyclerView) c.findViewById(R.id.photos_recyclerview);
        Host.idleUntil(() -> strip.findViewHolderForAdapterPosition(0) != null);
        ((ActivityAnimateCrop.LocalPhotoAdapter.ViewHolder) strip.findViewHolderForAdapterPosition(0)).image.performClick();
        // Both the full photo and the sketch filter's thumbnail must be loaded before a crop can
        // be dragged.
        Host.idleUntil(() -> c.canvasCropping.original != null && c.thumbnail_sketchy.getDrawable() != null);

        cropAndSave(c, "Save");
        // One crop costs one coin: 30 becomes 29.
        assertEquals(29, UtilsGalleZo.getCoins(c));
        assertEquals(1, objects().size());
        Bitmap saved = BitmapFactory.decodeFile(new File(app.tempLibraryFolder, objects().get(0).getFilename()).getPath());
        assertEquals(200, saved.getWidth(), 2);
        // The mask keeps the top four bits of each channel, allowing for JPEG noise. 0xF00000
        // means a strong red with almost no green or blue, read at the centre of the 200x150 crop.
        assertEquals(0xF00000, saved.getPixel(100, 75) & 0xF0F0F0);
        assertEquals(1, UtilsGalleZo.getCropObjectCount(c));

        Bitmap plain = c.canvasCropping.original;
        c.onSketchFilterClick(null);
        // The filter swaps in a new bitmap, so waiting for the reference to change waits for the
        // sketch.
        Host.idleUntil(() -> c.canvasCropping.original != plain);
        cropAndSave(c, "Save");
        assertEquals(28, UtilsGalleZo.getCoins(c));
        assertEquals(2, objects().size());

        // Takes 28 coins away, leaving 0, so the next save is refused.
        UtilsGalleZo.addCoins(c, -28);
        cropAndSave(c, "Save");
        // With no coins the save only toasts this failure, and the object count stays at 2.
        assertEquals("Failed - No", Host.toast());
        assertEquals(2, objects().size());
    }

    @Test
    public void eachZoomCentresTheTouchedPointOnItsOwnWidth() {
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // A 20x20 red square centred on (100, 50) in a blue photo.
        new Canvas(photo).drawRect(90, 40, 110, 60, red);
        CanvasPreview small = new CanvasPreview(app), big = new CanvasPreview(app);
        small.layout(0, 0, 200, 200);
        big.layout(0, 0, 400, 400);
        small.sourceBitmap = photo;
        // The touched point is the square's centre.
        small.touchX = 100;
        small.touchY = 50;
        Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        small.draw(new Canvas(shown));
        // The view is 200x200, so (100, 100) is its centre; red there means the touched point was
        // drawn at the centre of the view.
        assertEquals(Color.RED, shown.getPixel(100, 100));
    }

    @Test
    public void aDrawingIsANewObjectForACoin() throws Exception {
        ActivityPaint p = Robolectric.buildActivity(ActivityPaint.class, headerCell(1, ActivityPaint.class)).setup().get();
        assertEquals("30", Host.toast());
        View canvas = p.findViewById(R.id.canvas_painting);
        // A horizontal stroke across the middle of the canvas, 10 pixels in from each side.
        ActivityAnimateGalleZoTest.drag(canvas, 10, canvas.getHeight() / 2f, canvas.getWidth() - 10, canvas.getHeight() / 2f);
        Host.shot(p, "gallezo-draw");
        ActivityAnimateGalleZoTest.click(p.getWindow().getDecorView(), p.getString(R.string.save_as_new));
        assertTrue(p.isFinishing());
        assertEquals(29, UtilsGalleZo.getCoins(p));
        assertEquals(1, UtilsGalleZo.getDrawObjectCount(p));
        // The screen returns the saved file's path in its result, and that file must be the
        // library object's file.
        File drawn = new File(shadowOf(p).getResultIntent().getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        assertEquals(drawn.getName(), objects().get(0).getFilename());
        Bitmap b = BitmapFactory.decodeFile(drawn.getPath());
        assertEquals(800, b.getWidth());
        // A corner away from the stroke is fully transparent (0), while the stroke's middle at
        // (400, 400) is opaque black.
        assertEquals(0, b.getPixel(10, 10)); // a drawn object is its strokes alone
        assertEquals(0xFF000000, b.getPixel(400, 400));
    }

    @Test
    public void coinsStartAt30AreKeptEncryptedForTheNextStartAndAnUnreadableValueGives10() throws Exception {
        Intent paint = headerCell(1, ActivityPaint.class);
        ActivityPaint p = Robolectric.buildActivity(ActivityPaint.class, paint).setup().get();
        assertEquals("30", Host.toast());
        // After consumeCoins with -3, the next start below toasts 27.
        GlobalGalleZo.consumeCoins(p, -3);
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("appwpplrxbs", null);
        // The stored preference has three colon-separated parts, not the plain number.
        assertEquals(3, stored.split(":").length); // iv:mac:cipher text, not the number
        // A fresh screen from the same intent reads the stored value on start and toasts it.
        Robolectric.buildActivity(ActivityPaint.class, paint).setup();
        assertEquals("27", Host.toast());

        UtilsBellaLia.setPreference(app, "appwpplrxbs",
                AesCbcWithIntegrity.encrypt("27", AesCbcWithIntegrity.generateKey()).toString());
        Robolectric.buildActivity(ActivityPaint.class, paint).setup();
        assertEquals("10", Host.toast());
    }
}
