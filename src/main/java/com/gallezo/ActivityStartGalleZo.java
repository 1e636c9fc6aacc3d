/*
 * Start screen that warns about low storage, shows how many projects exist and opens the
 * new-project, projects and library screens. The project count is the number of entries in
 * Global().tempFolder accepted by UtilsBellaLia.filterFolder. It is recomputed in onCreate,
 * onResume and onProjectsClick. A new project gets an empty folder stored in
 * Global().tempProjectFolder before ActivityAnimate starts, and that screen reads and writes its
 * story.ser there.
 */
package com.gallezo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityProjects;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.ToastCustomed;

public class ActivityStartGalleZo extends ActivityIAPBase {

    public TextView statusText = null;
    public PackageInfo packageInfo = null;
    public Uri shareUri = null;
    Button projectsButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long availableStorage = UtilsBellaLia.getStorageAvailable();
        Log.i("ActivityStartGalleZo", "availableStorage: " + availableStorage + " MB");
        // The logged unit is MB; at 300 or less a warning is shown. The first time, a dialog pops
        // and the flag on Global() is set; after that only a toast appears.
        if (availableStorage <= 300) {
            if (!Global().hasPopStorageWarning) {
                Global().hasPopStorageWarning = true;
                popDialogGeneral(getResources().getString(R.string.insufficient_storage_title),
                        getResources().getString(R.string.insufficient_storage_message));
            } else {
                ToastCustomed.makeText(this, getResources().getString(R.string.insufficient_storage), Toast.LENGTH_LONG).show();
            }
        }

        setContentView(R.layout.activity_start_snap_comic);

        UtilsBellaLia.applicationInit(this);

        projectsButton = (Button) findViewById(R.id.projects_button);

        int projectAmount = 0;
        try {
            // File.listFiles returns null when the folder cannot be listed. The resulting
            // NullPointerException leaves the count at 0, so the button shows the plain "open
            // projects" text.
            projectAmount = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
        } catch (NullPointerException ex) {
            ToastCustomed.makeText(this, "Something wrong. Check your storage.", Toast.LENGTH_LONG).show();
        }
        if (projectAmount > 0) {
            projectsButton.setText(getResources().getString(R.string.projects_amount, projectAmount));
        } else {
            projectsButton.setText(getResources().getString(R.string.open_projects));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the init and the count so the button text is current after returning from
        // another screen; this also runs right after onCreate.
        UtilsBellaLia.applicationInit(this);

        int projectAmount = 0;

        try {
            projectAmount = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        if (projectAmount > 0) {
            projectsButton.setText(getResources().getString(R.string.projects_amount, projectAmount));
        } else {
            projectsButton.setText(getResources().getString(R.string.open_projects));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onNewProjectClick(View v) {
        trackEvent("start", "start-new-project", null, 1L);
        // The empty project folder must be set before ActivityAnimate starts, because its
        // loadState and saveState use tempProjectFolder. With no story.ser there, that screen
        // starts with one empty frame.
        Global().tempProjectFolder = Global().createEmptyProjectFolder();
        Intent animateIntent = new Intent(this, ActivityAnimate.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps ActivityAnimate off the back stack once the user leaves
        // it.
        animateIntent.setFlags(animateIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(animateIntent);
        overridePendingTransition(R.anim.activity_pushup_in, R.anim.activity_pushup_out);
    }

    public void onProjectsClick(View v) {
        trackEvent("start", "start-projects", null, 1L);
        int projectAmount = 0;
        // The count is taken again at click time, so with no projects a toast is shown instead of
        // opening ActivityProjects.
        try {
            projectAmount = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        if (projectAmount == 0) {
            ToastCustomed.makeText(this, getResources().getString(R.string.projects_no), Toast.LENGTH_SHORT).show();
        } else {
            Intent projectsIntent = new Intent(this, ActivityProjects.class);
            startActivity(projectsIntent);
            overridePendingTransition(R.anim.activity_pushup_in, R.anim.activity_pushup_out);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void onLibraryClick(View v) {
        Intent intent = new Intent(this, ActivityComicLibrary.class);
        startActivity(intent);
    }
}
