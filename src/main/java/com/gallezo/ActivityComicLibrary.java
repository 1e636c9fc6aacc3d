/*
 * Shows the library objects in a three-column grid and lets the user add, delete, group and
 * ungroup them. reloadObjects rebuilds objects from LibraryFiles and puts a placeholder at
 * position 0, so library items start at position 1. Adding opens ActivityAnimateCrop with request
 * code 375932, and a RESULT_OK reply triggers reloadObjects. The delete, collapse and expand
 * handlers act on objects whose selected flag is set. They keep the adapter in step with
 * notifyItemRemoved, notifyItemChanged or a full reload.
 */
package com.gallezo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import tv.bellalia.Global;
import tv.bellalia.ActivityIAPBase;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.AnimateObject;
import tv.bellalia.model.LibraryGroup;

public class ActivityComicLibrary extends ActivityIAPBase {
    public static String TAG = "ActivityComicLibrary";

    private GridLayoutManager gridLayoutManager;
    public ArrayList<AnimateObject> objects;
    private RecyclerView recycler;
    LibraryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_library);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // grid layout with three columns
        gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 1;
                } else {
                    return 1;
                }
            }
        });
        recycler.setLayoutManager(gridLayoutManager);
        adapter = new LibraryAdapter(this);
        adapter.setListener(adapter);
        recycler.setAdapter(adapter);

        reloadObjects();
    }

    private void reloadObjects() {
        // The old list is cleared before objects is replaced with a freshly read list.
        if (objects != null) objects.clear();
        objects = LibraryFiles.listObjects(Global());
        AnimateObject extraObject = new AnimateObject(-1, null); // placeholder entry
        objects.add(0, extraObject);

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code used in onAddCharacterClick, with RESULT_OK, causes a reload.
        if (requestCode == 375932 && resultCode == RESULT_OK) {
            reloadObjects();
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onAddCharacterClick(View v) {
        Intent intent = new Intent(this, ActivityAnimateCrop.class);
        startActivityForResult(intent, 375932);
        overridePendingTransition(R.anim.activity_slide_up_in, 0);
    }

    /**
     * Returns without showing the dialog when nothing is selected; files are deleted only when the
     * user confirms.
     */
    public void onDeleteCharacterClick(View v) {
        if (objects == null) return;

        int selectedCount = 0;
        for (AnimateObject o: objects) {
            if (!o.selected) continue;
            selectedCount += 1;
        }

        if (selectedCount <= 0) return;

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(getResources().getString(R.string.want_to_delete) + "?")
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // i tracks the adapter position of the current item. After a removal, i -=
                        // 1 and the later i += 1 cancel out, because the next item shifts into the
                        // same position. With [placeholder, A selected, B, C selected], A is
                        // removed at 1, B then sits at 1, and C is removed at 2.
                        int i = 0;
                        Iterator<AnimateObject> itr = objects.iterator();
                        while(itr.hasNext()) {
                            AnimateObject o = itr.next();
                            if (o.selected) {
                                itr.remove();
                                // A single object deletes its own image file. A grouped object
                                // deletes every file of the group and then the group record.
                                if (o.group == null) {
                                    File file = UtilsBellaLia.getImageFileFromLibrary((Global)getApplicationContext(), o.getFilename());
                                    file.delete();
                                } else {
                                    // delete whole group
                                    for (File file: o.group.getAllFiles(Global())) {
                                        file.delete();
                                    }
                                    o.group.delete();
                                }
                                adapter.notifyItemRemoved(i); // perform animations
                                i -= 1;
                            }
                            i += 1;
                        }
                    }})
                .setNegativeButton(getResources().getString(R.string.no), null).show();
    }

    /**
     * Merges two or more selected objects into one group held by the first selected object; with
     * fewer than two selected it returns.
     */
    public void onCollapseCharacterClick(View v) {
        if (objects == null) return;

        int selectedCount = 0;
        String list = "";
        for (AnimateObject o: objects) {
            if (!o.selected) continue;
            selectedCount += 1;
        }
        if (selectedCount <= 1) return;

        AnimateObject selectedObject = null;
        int i = 0;
        int selectedIndex = -1;
        int counter = 0;
        Iterator<AnimateObject> itr = objects.iterator();
        while(itr.hasNext()) {
            AnimateObject o = itr.next();
            if (!o.selected) {
                i += 1;
                continue;
            }
            // Single objects add their filename with a trailing comma, and grouped objects add
            // their stored list. Two selected singles a.png and b.png give "a.png,b.png,".
            // Existing groups are deleted because their files move into the new group.
            if (o.group == null) {
                list += o.getFilename() + ",";
            } else {
                list += o.group.list;
                o.group.delete();
            }
            // The first selected object stays in place to hold the new group. The others are
            // removed with the same position bookkeeping as in the delete handler.
            if (counter == 0) { // keep first selected item
                selectedObject = o;
                selectedIndex = i;
            } else {
                itr.remove();
                adapter.notifyItemRemoved(i); // perform animations
                i -= 1;
            }
            counter += 1;
            i += 1;
        }

        if (selectedObject != null) {
            // The new group is built from the collected list and attached to the kept object. The
            // kept object's selection is cleared and only its position is redrawn.
            LibraryGroup group = new LibraryGroup(list);
            group.save(); // get group id
            selectedObject.group = group;
            selectedObject.selected = false;
            adapter.notifyItemChanged(selectedIndex);
        }

        // Logs every stored group with its id and list.
        Log.i(TAG, "+++ LibraryGroups +++");
        for (LibraryGroup g: LibraryGroup.getAll()) {
            Log.i(TAG, g.getId() + ": " + g.list);
        }
    }

    public void onExpandCharacterClick(View v) {
        // Only expand when exactly one selected item is a group
        if (objects == null) return;

        // Only selected objects that have a group are counted, so selected single objects are
        // ignored. One selected group plus two selected singles gives a count of 1 and proceeds.
        int selectedCount = 0;
        AnimateObject selectedObject = null;
        int i = 0;
        while (i < objects.size()) {
            AnimateObject o = objects.get(i);
            i += 1;
            if (!o.selected) continue;
            if (o.group == null) continue;
            selectedCount += 1;
            selectedObject = o;
        }
        if (selectedCount != 1) return;

        // move the group's files back into the library as single files
        for (File file: selectedObject.group.getAllFiles(Global())) {
            // Each file of the group is renamed to a fresh library file name, so it shows up as a
            // single object after reloading.
            File newFile = LibraryFiles.newLibraryFile(Global());
            file.renameTo(newFile);
        }
        selectedObject.group.delete();
        // A full reload is used because one item becomes several; the grid then scrolls back to
        // the top.
        reloadObjects();

        recycler.scrollToPosition(0);
    }

    /**
     * Matches by filename, not by object identity. Returns -1 when objects is null or empty, or
     * when no filename matches.
     */
    final int indexOf(AnimateObject object) {
        if (objects == null || objects.size() <= 0) return -1;
        for (int i = 0; i < objects.size(); i++) {
            if (object.getFilename().equals(objects.get(i).getFilename())) {
                return i;
            }
        }
        return -1;
    }

}
