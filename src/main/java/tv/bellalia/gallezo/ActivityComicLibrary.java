/*
 * Shows the comic library as a three-column grid and lets the user reorder, delete, upload, merge
 * and split its items from bottom buttons. Each action reads the inherited library list and the
 * shared totalSelected count. Where an action has Realm records or files to change, it changes
 * them first, then edits the list and tells the adapter which positions changed. Moves and uploads
 * refuse indexes below three, so the first three grid positions stay put. After each selection
 * change, the adapter subclass enables or dims the buttons to match how many items are selected.
 */
package tv.bellalia.gallezo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryGroup;
import tv.bellalia.model.LibraryObject;

public class ActivityComicLibrary extends ActivityGalleZoBase {

    public static String TAG = "ActivityComicLibrary";

    /**
     * Vertical grid of three columns; because every item spans one column, positions 0 to 2 fill
     * the first row.
     */
    private GridLayoutManager mLayoutManager;

    /**
     * Bottom buttons enabled or dimmed by ImageGridAdapter.onTotalSelectedChange, so they must be
     * found before that method first runs.
     */
    public View move_top_button;
    public View move_left_button;
    public View move_right_button;
    public View delete_photo_button;
    public View upload_button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_library);
        highlightBottomButton(GalleZoBottomButton.Library);
        hideUploadDownload();

        // mRecyclerView and mAdapter are inherited fields that every click handler below uses.
        mRecyclerView = (RecyclerView) findViewById(R.id.library_recyclerview);

        // Improve Performance, if Content do not change the Layout Size of RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // Create A Grid Layout with 3 Columns
        mLayoutManager = new GridLayoutManager(this, 3);

        mLayoutManager.setOrientation(RecyclerView.VERTICAL);

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        mRecyclerView.setLayoutManager(mLayoutManager);

        // Set CustomAdapter as the adapter for RecyclerView.
        mAdapter = new ImageGridAdapter();
        // The adapter handles its own item clicks.
        mAdapter.setOnItemClickListener(mAdapter);
        mRecyclerView.setAdapter(mAdapter);

        //////////////   bottom buttons ///////////////

        move_top_button = findViewById(R.id.move_top_button);
        move_left_button = findViewById(R.id.move_left_button);
        move_right_button = findViewById(R.id.move_right_button);
        delete_photo_button = findViewById(R.id.delete_photo_button);
        upload_button = findViewById(R.id.upload_button);

        // Sets the first button states, and has to come after the findViewById calls because it
        // touches those views.
        mAdapter.onTotalSelectedChange();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Click handler that acts like the system back key.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onUploadObjectClick(View view) {
        if (library==null) return;  // not fully loaded from Realm yet

        if (firebaseUser==null || firebaseUser.getEmail()==null) {
            ToastForCoins.makeText(this, "Please Login", Toast.LENGTH_SHORT).showNoCoin();
            showLoadRewardVideoAdContainer(null);
            return;
        }

        // Uploads only with exactly one item selected; index below 3 rejects the first three
        // positions and also -1, when no selected item is found.
        if (totalSelected==1) {
            int index = getIndexSelected();
            if (index<3) return;

            LibraryObject libObj = library.get(index);
            ArrayList<File> files = new ArrayList<>();
            // A single file is sent, found in the temp library folder by the object's file name.
            files.add(new File(Global().tempLibraryFolder, libObj.getFilename()));
            new TaskUploadObjectToServer(this, files, 1, "test title [Android]").execute();

            // Shows the upload/download area with the upload icon while the task runs.
            downloadUploadIcon.setImageResource(R.drawable.upload);
            showUploadDownload();
        }
    }

    public void onDeleteCharacterClick(View view) {
        if (library==null) return;  // not fully loaded from Realm yet

        if (totalSelected>0) {

            // Asks for confirmation, and nothing is removed unless the positive button is pressed.
            new AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setMessage(getResources().getString(R.string.delete_photo_button)+"?")
              .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // index follows the current item's adapter position. After a removal it is
                      // stepped back, so the next item, now one place higher, is reported at the
                      // same position. Example: selected items at 4 and 5 are both reported as
                      // removed at 4.
                      int index = 0;

                      Iterator<LibraryObject> iter = library.iterator();
                      while (iter.hasNext()) {
                          LibraryObject libraryObject = iter.next();
                          if (libraryObject.selected) {
                              iter.remove();
                              // A single object owns one image file, while a group owns several
                              // files plus a group record, and all of them are deleted.
                              if (libraryObject.group == null) {
                                  File imageFile = UtilsBellaLia.getImageFileFromLibrary(((Global) getApplicationContext()), libraryObject.getFilename());
                                  if (imageFile.exists()) {
                                      imageFile.delete();
                                  }
                              }
                              else {
                                  for (File f: libraryObject.group.getAllFiles(Global())) {
                                      f.delete();
                                  }
                                  libraryObject.group.delete();
                              }
                              // The Realm record is removed after its files.
                              libraryObject.deleteAtRealm();
                              mAdapter.notifyItemRemoved(index);
                              index--;
                              // Keeps the shared count in step so that onTotalSelectedChange below
                              // dims the buttons once nothing is selected.
                              totalSelected--;
                          }
                          index++;
                      }

                      mAdapter.onTotalSelectedChange();
                  }
              })
              .setNegativeButton(getResources().getString(R.string.cancel), null)
              .show();
        }
    }

    public void onGroupObjectsToTopClick(View view) {
        if (library==null) return;  // not fully loaded from Realm yet

        if (totalSelected>=1) {
            // Scrolls to position 3, where the moved items will appear.
            mRecyclerView.scrollToPosition(3);

            int index = 0;
            int move = 0;
            // New orders sit above the current maximum. The first selected item gets
            // orderMax+totalSelected and each later one gets one less; with a maximum of 100 and
            // two selected, that gives 102 and then 101.
            long orderMax = LibraryObject.getMaxOrder();

            Iterator<LibraryObject> iter = library.iterator();
            ArrayList<LibraryObject> addToTop = new ArrayList<>();

            while (iter.hasNext()) {
                LibraryObject libraryObject = iter.next();
                if (libraryObject.selected) {

                    libraryObject.updateOrderToRealm(orderMax+totalSelected-move);        // updates to db
                    // Unlike the delete loop, index is not stepped back after a removal, so it
                    // keeps counting original list positions.
                    mAdapter.notifyItemMoved(index, 3+move);

                    addToTop.add(libraryObject);
                    iter.remove();

                    move++;
                }
                index++;
            }

            // Inserting in reverse at position 3 keeps the selected items in their original order;
            // A and B are added as B and then A, ending at positions 3 and 4.
            index = addToTop.size()-1;
            while (index>=0) {
                library.add(3, addToTop.get(index));
                index--;
            }
        }
    }

    /**
     * Returns the position of the first selected item, or -1 when nothing is selected or the
     * library is empty.
     */
    public int getIndexSelected() {
        if (library!=null && library.size()>0) {
            for (int index = 0; index < library.size(); index++) {
                if (library.get(index).selected) return index;
            }
        }
        return -1;
    }

    public void onMoveObjectToLeftClick(View view) {
        if (library==null) return;  // not fully loaded from Realm yet

        if (totalSelected==1) {
            int index = getIndexSelected();
            // Position 3 cannot move left, since that would enter the first three positions; this
            // check also rejects -1.
            if (index<=3) return;

            mRecyclerView.scrollToPosition(index-1);

            LibraryObject selectedObject = library.get(index);              // both objects are saved right away to db
            LibraryObject neighbour = library.get(index-1);

            // The two items trade order values in Realm, so the saved order matches the swapped
            // list.
            long selectedOrder = selectedObject.getOrder();
            selectedObject.updateOrderToRealm(neighbour.getOrder());
            neighbour.updateOrderToRealm(selectedOrder);

            Collections.swap(library, index-1, index);  // this is same as library.set(index-1, selectedObject); library.set(index, neighbour);

            mAdapter.notifyItemMoved(index, index-1);
        }
    }

    public void onMoveObjectToRightClick(View view) {
        if (library==null) return;  // not fully loaded from Realm yet

        if (totalSelected==1) {
            int index = getIndexSelected();
            // The first three positions never move, and the last item has no right neighbour.
            // This check also rejects -1.
            if (index<3 || index==library.size()-1) return;

            mRecyclerView.scrollToPosition(index+1);

            LibraryObject selectedObject = library.get(index);               // both objects are saved right away to db
            LibraryObject neighbour = library.get(index+1);

            long selectedOrder = selectedObject.getOrder();
            selectedObject.updateOrderToRealm(neighbour.getOrder());
            neighbour.updateOrderToRealm(selectedOrder);

            Collections.swap(library, index, index+1);      // this is same as library.set(index, neighbour); library.set(index+1,  selectedObject);

            mAdapter.notifyItemMoved(index, index+1);
        }
    }

    /**
     * Merges the selected objects into one group, shown by the first of them; the others leave
     * the library, their files kept in the group.
     */
    public void onCollapseCharacterClick(View view) {
        if (library==null) return;  // not fully loaded from Realm yet

        // Merging needs at least two selected objects.
        if (totalSelected<=1) return;

        // Comma-separated file list for the merged group, built from every selected item in list
        // order.
        String list = "";
        LibraryObject selectedObject = null;
        // Adapter position of the current item, stepped back after each removal as in the delete
        // dialog.
        int index = 0;

        Iterator<LibraryObject> iter = library.iterator();
        while (iter.hasNext()) {
            LibraryObject libraryObject = iter.next();
            if (libraryObject.selected) {
                // Single objects add "name,". Groups add their whole list, and their old record
                // is replaced by the merged group.
                if (libraryObject.group == null) {
                    list += libraryObject.getFilename() + ",";
                } else {
                    list += libraryObject.group.list;
                    libraryObject.group.delete();
                }
                // Selection is cleared on every merged item, including the one that is kept.
                libraryObject.selected = false;
                if (selectedObject == null) { // keep first selected item
                    selectedObject = libraryObject;
                } else {
                    iter.remove();
                    libraryObject.deleteAtRealm();
                    mAdapter.notifyItemRemoved(index);
                    index--;
                }
            }
            index++;
        }

        LibraryGroup group = new LibraryGroup(list);
        group.save(); // get group id
        selectedObject.group = group;
        mAdapter.notifyItemChanged(library.indexOf(selectedObject));
        // Every selected item was either merged away or deselected, so the count resets to zero.
        totalSelected = 0;
        mAdapter.onTotalSelectedChange();
    }

    /**
     * Only expands when exactly one selected object is a group: its other files come back into
     * the library as single objects.
     */
    public void onExpandCharacterClick(View view) {
        if (library==null) return;  // not fully loaded from Realm yet

        int selectedCount = 0;
        LibraryObject selectedObject = null;
        for (LibraryObject libraryObject : library) {
            // Selected single objects are ignored. Only selected groups count.
            if (libraryObject.selected && libraryObject.group != null) {
                selectedCount++;
                selectedObject = libraryObject;
            }
        }
        // Nothing happens when no group is selected or when two or more are.
        if (selectedCount != 1) return;

        LibraryGroup group = selectedObject.group;
        // Each file except the group's root becomes a new library object, ordered one above the
        // maximum read at the time it is made.
        for (File file : group.getAllFiles(Global())) {
            if (!group.isRoot(file.getName())) {
                new LibraryObject(file.getName(), LibraryObject.getMaxOrder() + 1).saveOrUpdateToRealm();
            }
        }
        group.delete();
        // The whole list is reloaded instead of notifying single positions, because objects were
        // added.
        loadLibrary();

        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Adds the state of this screen's buttons to the base adapter's selection handling.
     */
    public class ImageGridAdapter extends ActivityGalleZoBase.ImageGridAdapter {

        @Override
        public void onTotalSelectedChange() {
            super.onTotalSelectedChange();

            // Move to top and delete work on any number of selected items.
            if (totalSelected>=1) {
                move_top_button.setEnabled(true); move_top_button.setAlpha(1.0f);
                delete_photo_button.setEnabled(true); delete_photo_button.setAlpha(1.0f);
            }
            else {
                move_top_button.setEnabled(false); move_top_button.setAlpha(0.4f);
                delete_photo_button.setEnabled(false); delete_photo_button.setAlpha(0.4f);
            }

            // Move left, move right and upload need exactly one selected item; any other count
            // dims them to 40% opacity.
            if (totalSelected==1) {
                move_left_button.setEnabled(true); move_left_button.setAlpha(1.0f);
                move_right_button.setEnabled(true); move_right_button.setAlpha(1.0f);
                upload_button.setEnabled(true); upload_button.setAlpha(1.0f);
            }
            else {
                move_left_button.setEnabled(false); move_left_button.setAlpha(0.4f);
                move_right_button.setEnabled(false); move_right_button.setAlpha(0.4f);
                upload_button.setEnabled(false); upload_button.setAlpha(0.4f);
            }
        }
    }
}
