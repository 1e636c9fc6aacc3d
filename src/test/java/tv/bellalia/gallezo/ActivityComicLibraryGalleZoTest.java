/*
 * Robolectric tests of the object library opened from the home, and of the store and upload
 * screens reached from it. Helpers write small solid PNGs into the temp library folder, open the
 * library through the home's click handler, and select library cells by tapping them; a labelled
 * button then acts on the selection, and deletions are confirmed through the latest alert dialog.
 * Object cells start at position 3 of l.library, and position 2 opens the store. Store tests serve
 * a copy of the store data through Host.serve and stop the server in a finally block.
 */
package tv.bellalia.gallezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.bellalia.Global;
import tv.bellalia.Host;
import tv.bellalia.R;
import tv.bellalia.model.LibraryGroup;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.model.StoreItem;
import tv.bellalia.model.StoreItemAdapter;
import tv.bellalia.stub.ReplacementServer;

/** The GalleZo library, opened from the home: ordering, deleting, grouping, the store and the upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityComicLibraryGalleZoTest {
    Global app;
    ActivityStartGalleZo home;
    ActivityComicLibrary l;

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        home = Robolectric.buildActivity(ActivityStartGalleZo.class).setup().get();
    }

    /**
     * Static, with the app passed in, so that it does not depend on the test's fields.
     */
    static void object(Global app, String name, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(new File(app.tempLibraryFolder, name))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** The library as the home's library button opens it. */
    ActivityController<ActivityComicLibrary> open() {
        // Calls the home's click handler with no view and builds the library from the intent the
        // handler started.
        home.onLibraryClick(null);
        ActivityController<ActivityComicLibrary> c = Robolectric.buildActivity(ActivityComicLibrary.class,
                shadowOf(home).getNextStartedActivity()).setup();
        l = c.get();
        return c;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // The first three entries come before the objects and are skipped; names are the file
        // names without ".png".
        for (LibraryObject o : l.library.subList(3, l.library.size()))
            names.add(o.getFilename().replace(".png", ""));
        return names;
    }

    void tap(String name) throws Exception {
        // A name that is not in the list gives −1 + 3 = 2, the store cell.
        int position = names().indexOf(name) + 3;
        Host.idleUntil(() -> l.mRecyclerView.findViewHolderForAdapterPosition(position) != null);
        l.mRecyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    void press(String label) {
        Host.withText(l.getWindow().getDecorView(), label).performClick();
    }

    @Test
    public void objectsMoveToTopLeftAndRightAreDeletedAndTheOrderSurvivesARestart() throws Exception {
        for (String n : new String[]{"a", "b", "c", "d"})
            object(app, n + ".png", 0xFF43A047);
        open();
        // The objects are listed in the reverse of the order they were written.
        assertEquals(List.of("d", "c", "b", "a"), names());
        tap("a");
        press("To top");
        // To top moves a to the front.
        assertEquals(List.of("a", "d", "c", "b"), names());
        tap("a");
        tap("c");
        press("Left");
        // Left swaps c with d, its left neighbour, giving [a, c, d, b]. Right then swaps a with c,
        // giving [c, a, d, b].
        assertEquals(List.of("a", "c", "d", "b"), names());
        tap("c");
        tap("a");
        press("Right");
        assertEquals(List.of("c", "a", "d", "b"), names());
        tap("a");
        tap("d");
        press("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityAnimateGalleZoTest.idle(300);
        assertEquals(List.of("c", "a", "b"), names());
        // Only d is deleted, together with its file.
        assertFalse(new File(app.tempLibraryFolder, "d.png").exists());
        // The delete button is left dimmed at 0.4 alpha after the delete.
        assertEquals(0.4f, l.delete_photo_button.getAlpha(), 0);

        Realm.init(app); // the next start reads what was stored
        open();
        assertEquals(List.of("c", "a", "b"), names());
    }

    @Test
    public void objectsAreGroupedAndUngroupedAndAGroupIsDeletedWithItsFiles() throws Exception {
        for (String n : new String[]{"a", "b", "c"})
            object(app, n + ".png", 0xFF1E88E5);
        ActivityController<ActivityComicLibrary> c = open();
        tap("c");
        tap("a");
        press("Group");
        // Grouping c and a leaves a single cell, shown as c; a is hidden in the group.
        assertEquals(List.of("c", "b"), names());
        c.pause().resume();
        Realm.init(app);
        open();
        assertEquals(List.of("c", "b"), names());
        // The group's cell shows its member count.
        assertEquals("2", ((TextView) l.mRecyclerView.findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.text)).getText().toString());
        Host.shot(l, "gallezo-library");

        tap("c");
        press("Ungroup");
        // Ungrouping puts a back in front of c and leaves no group stored.
        assertEquals(List.of("a", "c", "b"), names());
        assertEquals(0, LibraryGroup.getAll().size());

        tap("a");
        tap("b");
        press("Group");
        tap("a");
        // Deleting a group deletes all of its members' files: only c.png remains, and no group is
        // left.
        press("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityAnimateGalleZoTest.idle(300);
        assertEquals(List.of("c"), names());
        assertArrayEquals(new String[]{"c.png"}, app.tempLibraryFolder.list((d, f) -> f.endsWith(".png")));
        assertEquals(0, LibraryGroup.getAll().size());
    }

    File data() throws IOException {
        // A fresh copy for each test, because the server writes uploads into it.
        File data = Files.createTempDirectory("data").toFile();
        FileUtils.copyDirectory(new File("stubs/data/store"), new File(data, "store"));
        return data;
    }

    /** The store as the library's store cell opens it. */
    ActivityComicStore store() throws Exception {
        // Position 2 of the library is the store cell.
        Host.idleUntil(() -> l.mRecyclerView.findViewHolderForAdapterPosition(2) != null);
        l.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(l).getNextStartedActivity();
        assertEquals(ActivityComicStore.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityComicStore.class, intent).setup().get();
    }

    /** The tab of this store type, selected as the user does, once its items are in. */
    ActivityComicStoreFragment tab(ActivityComicStore s, int type) throws Exception {
        ((TabLayout) s.findViewById(R.id.comic_store_tabs)).getTabAt(type - 1).select();
        ActivityComicStoreFragment[] f = new ActivityComicStoreFragment[1];
        // Fragments are checked again on every poll until the one of this type exists, has
        // finished loading and holds items. A tab whose list stays empty never meets the
        // condition.
        Host.idleUntil(() -> {
            for (Fragment g : s.getSupportFragmentManager().getFragments())
                if (((ActivityComicStoreFragment) g).type == type) f[0] = (ActivityComicStoreFragment) g;
            return f[0] != null && !f[0].isLoading && !f[0].storeItems.isEmpty();
        });
        return f[0];
    }

    List<String> titles(ActivityComicStoreFragment f) {
        List<String> titles = new ArrayList<>();
        for (StoreItem i : f.storeItems)
            titles.add(i.title);
        return titles;
    }

    @Test
    public void storeTabsPageInTheirItemsAndADownloadIsInTheLibrary() throws Exception {
        File data = data();
        JsonArray items = JsonParser.parseString(Files.readString(new File(data, "store/items.json").toPath())).getAsJsonArray();
        // Adds eleven copies of item 3 with ids 101 to 111 and titles Cloud 1 to Cloud 11, each
        // ranked one day later than the one before, so Cloud 11 ranks newest.
        for (int i = 1; i <= 11; i++) {
            JsonObject o = items.get(3).getAsJsonObject().deepCopy();
            o.addProperty("id", 100 + i);
            o.addProperty("title", "Cloud " + i);
            o.addProperty("date_rank", "2024-05-" + (10 + i) + "T08:00:00.000Z");
            items.add(o);
        }
        Files.writeString(new File(data, "store/items.json").toPath(), items.toString());
        ReplacementServer server = Host.serve(app, data);
        try {
            ActivityController<ActivityComicLibrary> c = open();
            ActivityComicStore s = store();
            assertEquals(List.of("Yellow sun sticker"), titles(tab(s, 1)));
            ActivityComicStoreFragment clouds = tab(s, 2);
            // The first page holds ten items, newest first.
            assertEquals(10, clouds.storeItems.size());
            assertEquals("Cloud 11", clouds.storeItems.get(0).title);
            ((RecyclerView) clouds.getView()).scrollToPosition(9);
            Host.idleUntil(() -> clouds.storeItems.size() == 12);
            assertEquals(List.of("Cloud 1", "Blue sky"), titles(clouds).subList(10, 12));

            ActivityComicStoreFragment both = tab(s, 3);
            assertEquals(List.of("Sun and sky"), titles(both));
            RecyclerView grid = (RecyclerView) both.getView();
            Host.idleUntil(() -> grid.findViewHolderForAdapterPosition(0) != null);
            Host.shot(s, "gallezo-store");
            ((StoreItemAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(0)).image1.performClick();
            assertEquals(View.VISIBLE, s.downloadUploadContainer.getVisibility());
            Host.idleUntil(() -> s.downloadUploadContainer.getVisibility() == View.GONE);
            assertNotNull(Host.withText(s.getWindow().getDecorView(), "Download OK"));
            assertEquals(1, UtilsGalleZo.getDownloadedObjectCount(s));

            c.pause().resume();
            // The downloaded store item adds two objects, at positions 4 and 3, both tied to store
            // object 5, each with the same bytes as its store thumbnail.
            assertEquals(2, names().size());
            for (int i = 0; i < 2; i++) {
                LibraryObject o = l.library.get(4 - i);
                assertEquals("5", o.getStoreObjectId());
                String photo = i == 0 ? "sun-and-moon.png" : "paper-boat.png";
                assertArrayEquals(Files.readAllBytes(new File(data, "store/thumbnails/" + photo).toPath()),
                        Files.readAllBytes(new File(app.tempLibraryFolder, o.getFilename()).toPath()));
            }
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void anUploadedObjectIsKeptAndListedInTheStoreAndAServerErrorIsTold() throws Exception {
        object(app, "a.png", 0xFFE53935);
        File data = data();
        ReplacementServer server = Host.serve(app, data);
        try {
            open();
            tap("a");
            press("Upload");
            assertEquals(View.VISIBLE, l.downloadUploadContainer.getVisibility());
            Host.idleUntil(() -> l.downloadUploadContainer.getVisibility() == View.GONE);
            assertNotNull(Host.withText(l.getWindow().getDecorView(), "Upload OK"));
            assertArrayEquals(Files.readAllBytes(new File(app.tempLibraryFolder, "a.png").toPath()),
                    Files.readAllBytes(new File(data, "store/photos/6-1.png").toPath()));
            // The store's first tab lists the upload first, with " [Android]" added to its title.
            assertEquals(List.of("test title [Android]", "Yellow sun sticker"), titles(tab(store(), 1)));
        } finally {
            server.stop();
        }
        // A server over an empty folder cannot take the upload, so a second Upload of the
        // still-selected object ends with the failure text.
        server = Host.serve(app, Files.createTempDirectory("empty").toFile());
        try {
            press("Upload");
            Host.idleUntil(() -> l.downloadUploadContainer.getVisibility() == View.GONE);
            assertNotNull(Host.withText(l.getWindow().getDecorView(), "Upload failed. Try again later."));
        } finally {
            server.stop();
        }
    }
}
