/*
 * Shows the start screen: a grid whose first tile creates a new project, followed by local project
 * folders and then demo projects fetched from the server. The shared projects list feeds the
 * adapter. refreshProjectFolders rebuilds it on each resume, the server callback appends to it,
 * and the delete, duplicate and download-finished paths edit it in place. Tile clicks go from the
 * ViewHolder listeners to the adapter, which is its own listener: local projects open in
 * ActivityAnimate, while online ones are downloaded first and come back through
 * onProjectDownloaded. On creation it also checks free storage and the gift-button threshold, and
 * reads Firebase Remote Config for an update prompt and a one-time global message, each limited
 * through SharedPreferences.
 */
package tv.bellalia.gallezo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.GsonFutureBuilder;
import com.koushikdutta.ion.builder.MultipartBodyBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import tv.bellalia.ActivityProjects;
import tv.bellalia.ActivityShare;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.StoreItem;
import tv.bellalia.view.TextureVideoView;
import tv.bellalia.view.ToastCustomed;

/**
 * Implements ProjectDownloadListener so that UtilsGalleZo.downloadProject can report the unzipped
 * folder back through onProjectDownloaded.
 */
public class ActivityStartGalleZo extends ActivityGalleZoBase implements ProjectDownloadListener {
	
    static final String TAG = "ActivityStartGalleZo";

    // UI
	View gift_store_button = null;
	/**
	 * Visible only when projects holds nothing beyond the null new-project entry.
	 */
	View no_projects_button;
	RecyclerView projects_recyclerview;
    /**
     * The adapter has no list of its own; it reads the activity's projects field directly, so
     * every change to that list must be followed by a matching notify call.
     */
    private ProjectGridAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    // mix projects together
    File[] projectFolders; // local project folders
    /**
     * Grows across server loads and survives refreshProjectFolders, so demo tiles reappear after
     * every resume; its last element supplies the paging values for the next request.
     */
    ArrayList<StoreItem> storeItems; // from our server (for latest which will also add to local at downloading)
    /**
     * Built by refreshProjectFolders as: null at index 0 (the new-project tile), then local
     * folders, then store items; downloads are inserted at index 1, right after the null entry.
     */
    ArrayList<Project> projects; // combination of local and from server

    // load new storeItems
    boolean isLoadingDemoProjects = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilsBellaLia.applicationInit(this);

				// Value is in MB; at 300 or less the first warning is a dialog, and while the
				// Global() flag stays set later visits get only a toast.
				long availableStorage = UtilsBellaLia.getStorageAvailable();
				Log.i(TAG, "availableStorage: " + availableStorage + " MB");
        if (availableStorage <= 300) {
            if (!Global().hasPopStorageWarning) {
                Global().hasPopStorageWarning = true;
                popDialogGeneral(getResources().getString(R.string.insufficient_storage_title),
                        getResources().getString(R.string.insufficient_storage_message));
            } else {
                ToastCustomed.makeText(this, getResources().getString(R.string.insufficient_storage), Toast.LENGTH_LONG).show();
            }
        }

        setContentView(R.layout.activity_start_gallezo);
        highlightBottomButton(GalleZoBottomButton.Projects);
        hideLoadRewardVideoAdContainer();

        UtilsBellaLia.applicationInit(this);
        
        // Gift Button
        gift_store_button = findViewById(R.id.gift_store_button);
        // Sum of three counters; for example 4 + 3 + 3 = 10 shows the gift button, while 4 + 3 + 2
        // = 9 hides it.
        long createdObjectCount = UtilsGalleZo.getDownloadedObjectCount(this) + UtilsGalleZo.getCropObjectCount(this) + UtilsGalleZo.getDrawObjectCount(this);
        if (createdObjectCount>=10L)
        {
          gift_store_button.setVisibility(View.VISIBLE);
        }
        else
        {
          gift_store_button.setVisibility(View.GONE);
        }

        // no projects notice
        no_projects_button = findViewById(R.id.no_projects_button);

        // Keeps the download/upload progress UI hidden until downloadProject shows it.
        hideUploadDownload();

        // projects_recyclerview --> this recycler view will contain project items (blank, download, delete etc..)
        projects_recyclerview = findViewById(R.id.projects_recyclerview);
        projects_recyclerview.setHasFixedSize(true);
        // Three columns on big screens, two otherwise.
        if (UtilsBellaLia.isBigScreen(ActivityStartGalleZo.this)) {
            // 3 projects per ROW
            mLayoutManager = new GridLayoutManager(ActivityStartGalleZo.this, 3);
        } else {
            // 2 projects per ROW
            mLayoutManager = new GridLayoutManager(ActivityStartGalleZo.this, 2);
        }
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // Every position takes exactly one column, the new-project tile included, so no tile spans
        // a full row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
                public int getSpanSize(int position) {
                return 1;
            }
        });
        projects_recyclerview.setLayoutManager(mLayoutManager);
        // set the adapter for listener
        mAdapter = new ProjectGridAdapter();
        // The adapter handles its own clicks; the ViewHolder listeners forward through
        // mOnItemClickListener to the methods below.
        mAdapter.setOnItemClickListener(mAdapter);
        projects_recyclerview.setAdapter(mAdapter);
        // The response callback appends to projects, which refreshProjectFolders creates in
        // onResume.
        loadDemoProjectsFromServer();
        setupFirebaseRemoteConfig();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh folders
        refreshProjectFolders(); // new projects might have been created
        // The whole list was rebuilt, so single-item notifications would not match.
        mAdapter.notifyDataSetChanged();
    }

    // load projectFolders from file system
    public void refreshProjectFolders() {
      
        // listFiles returns null on an I/O error or when the folder is missing; that case and a
        // missing sorter both fall back to an empty array.
        projectFolders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
        if (projectFolders==null || UtilsBellaLia.fileSorterNewestFirst==null) {
          projectFolders = new File[0];
        }
        else {
          Arrays.sort(projectFolders, UtilsBellaLia.fileSorterNewestFirst);
        }
        if (projects==null) {
            projects = new ArrayList<>();
        }
        else {
            projects.clear();
        }
        // The null entry is drawn as the plus tile, and onItemClick treats null as a request for a
        // new project.
        projects.add(null); // this will be shown as blank project (for "New Project Button")
        for (File f : projectFolders) {
            projects.add(new Project(f));
        }
        // additional demo projects (from the server)
        if (storeItems!=null) {
            for (StoreItem si : storeItems) {
                projects.add(new Project(si));
            }
        }

        // A size above 1 means at least one real project, local or online.
        if (projects.size()>1) { // more than the New Project entry
            no_projects_button.setVisibility(View.GONE);
        } else {
            no_projects_button.setVisibility(View.VISIBLE);
        }
    }

    // click handlers
    public void onNewProjectClick(View v) {
				trackEvent("start", "start-new-project", null, 1L);
				
        // The empty folder is stored in Global() before ActivityAnimate starts;
        // FLAG_ACTIVITY_NO_HISTORY keeps that activity out of the back stack once the user leaves
        // it.
        Global().tempProjectFolder = Global().createEmptyProjectFolder();
        Intent myIntent = new Intent(this, ActivityAnimate.class);
        myIntent.setFlags(myIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(myIntent);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }

    public void onProjectsClick(View v) {
				trackEvent("start", "start-projects", null, 1L);
				
        Intent myIntent = new Intent(this, ActivityProjects.class);
        startActivity(myIntent);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }
    
    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onLibraryClick(View v) {
        Intent myIntent = new Intent(this, ActivityComicLibrary.class);
        startActivity(myIntent);
    }

    /**
     * Each callback gets the tile's Project (null for the new-project tile) and the position it
     * was last bound at, which may be stale after inserts or removals.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, Project p, int position);
        void onItemDeleteClick(View v, Project p, int position);
        void onItemDuplicateClick(View v, Project p, int position);
        void onItemShareClick(View v, Project p, int position);
        void onItemShareGifClick(View v, Project p, int position);
    }

    // ProjectGridAdapter
    public class ProjectGridAdapter extends RecyclerView.Adapter<ProjectGridAdapter.ViewHolder> implements OnItemClickListener {

        // ViewHolder
        public class ViewHolder extends RecyclerView.ViewHolder {
            View container;
            ImageView project_image;
            TextureVideoView project_videoview;
            TextView project_text;
            View project_delete_button;
            View project_download_button;
            View project_duplicate_button;
            View project_share_button;
            View project_share_gif_button;

            /**
             * Written by bind and read by the click listeners at click time, so a recycled holder
             * reports whatever it last displayed.
             */
            public Project project;
            public int position;
            public ViewHolder(View container) {
                super(container);
                this.container = container;
                this.project_image = container.findViewById(R.id.project_image);
                this.project_videoview = container.findViewById(R.id.project_videoview);
                this.project_text = container.findViewById(R.id.project_text);
                this.project_delete_button = container.findViewById(R.id.project_delete_button);
                this.project_download_button = container.findViewById(R.id.project_download_button);
                this.project_duplicate_button = container.findViewById(R.id.project_duplicate_button);
                this.project_share_button = container.findViewById(R.id.project_share_button);
                this.project_share_gif_button = container.findViewById(R.id.project_share_gif_button);

                // Listeners are attached once per holder. Because they read project and position
                // when clicked rather than capturing them, rebinding needs no new listeners.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(v, project, position);
                        }
                    }
                });
                this.project_delete_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemDeleteClick(v, project, position);
                        }
                    }
                });
                this.project_duplicate_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemDuplicateClick(v, project, position);
                        }
                    }
                });
                this.project_share_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemShareClick(v, project, position);
                        }
                    }
                });
                this.project_share_gif_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemShareGifClick(v, project, position);
                        }
                    }
                });
            }

            public void bind(Project m, int position) {
                this.project = m;
                this.position = position;
            }
        }
        
        @Override
        public void onItemClick(View v, Project p, int position) {
            // Only the index-0 tile holds null, and it starts a new project instead of opening
            // one.
            if (p==null) { // New Project
                onNewProjectClick(v);
                return;
            }
            else { // existing project
                if (p.isLocal) { // existing local project
                    Log.i(TAG, "project clicked: " + p.localFolder.getName());

                    // populate global (from folder name)
                    String folderName = p.localFolder.getName(); // "newProjectDate[size][fps]"
                    // The folder name carries two bracketed fields; for "newProjectDate[720][24]"
                    // the first pair gives sizeExtract "720" and the last pair gives
                    // framerate_extract "24". With a single pair both get the same text, and with
                    // no brackets substring receives an end index of -1 and throws.
                    Global().sizeExtract = folderName.substring(folderName.indexOf("[")+1, folderName.indexOf("]"));
                    Global().framerate_extract = folderName.substring(folderName.lastIndexOf("[")+1, folderName.lastIndexOf("]"));

                    // open project in ActivityAnimate
                    Global().tempProjectFolder = p.localFolder;
                    Intent myIntent = new Intent(ActivityStartGalleZo.this, ActivityAnimate.class);
                    // The folder is passed both through Global().tempProjectFolder and as a file
                    // Uri extra.
                    myIntent.putExtra("previous_project_uri", Uri.fromFile(p.localFolder));
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
                } else { // existing online project, need to download first before allowing edit
                    // The store tile itself stays in place; the download adds a separate local
                    // tile at index 1 through onProjectDownloaded.
                    downloadProject(p.storeItem);
                }
            }
        }

        @Override
        public void onItemDeleteClick(View v, final Project p, final int position) {
            // Online projects are ignored here; the null tile never reaches this method because
            // its delete button is hidden.
            if (p.isLocal) { // existing local project
                new AlertDialog.Builder(ActivityStartGalleZo.this)
                        .setTitle(getResources().getString(R.string.delete_one_project_title))
                        .setMessage(getResources().getString(R.string.delete_one_project_msg))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The folder is deleted before the list is changed. Project does
                                // not override equals, so indexOf finds this exact tile object,
                                // and -1 leaves the list untouched.
                                UtilsBellaLia.deleteDirectory(p.localFolder);
                                // the bound position can be stale after earlier inserts/removals
                                int index = projects.indexOf(p);
                                if (index >= 0) {
                                    projects.remove(index);
                                    mAdapter.notifyItemRemoved(index);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        }

        @Override
        public void onItemDuplicateClick(View v, final Project p, final int position) {
            if (p.isLocal) { // existing local project
                new AlertDialog.Builder(ActivityStartGalleZo.this)
                        .setTitle(getResources().getString(R.string.duplicate_project_title))
                        .setMessage(getResources().getString(R.string.duplicate_project_msg))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                        { public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The copy is inserted at the original's index, which pushes the
                                // original down one; for an original at 3, the copy takes 3 and
                                // the original moves to 4.
                                File newProject = Global().createEmptyProjectFolder();
                                UtilsBellaLia.copyWholeFolder2Folder(p.localFolder, newProject);
                                // the bound position can be stale after earlier inserts/removals
                                int index = projects.indexOf(p);
                                if (index >= 0) {
                                    projects.add(index, new Project(newProject));
                                    mAdapter.notifyItemInserted(index);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
            }
        }

        @Override
        public void onItemShareClick(View v, Project p, int position) {
            if (p.isLocal) { // existing local project
                Intent myIntent = new Intent(ActivityStartGalleZo.this, ActivityShare.class);
								// Shares the temp-audio.mp4 file inside the project folder; this
								// method does not check that the file exists.
								myIntent.putExtra("uri", Uri.fromFile(new File(p.localFolder, "temp-audio.mp4")));
								startActivity(myIntent);
								overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
							}
					}

				@Override
				public void onItemShareGifClick(View v, Project p, int position) {
						if (p.isLocal) { // existing local project
								Intent myIntent = new Intent(ActivityStartGalleZo.this, ActivityShareGif.class);
								// Same approach as sharing the video, but with the project's
								// temp.gif.
								myIntent.putExtra("uri", Uri.fromFile(new File(p.localFolder, "temp.gif")));
								startActivity(myIntent);
								overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
						}
        }

        /**
         * While this is null, every tile click is ignored.
         */
        private OnItemClickListener mOnItemClickListener;
        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public ProjectGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_project_start_gallezo, parent, false);
            return new ProjectGridAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProjectGridAdapter.ViewHolder holder, final int position) {
            // The holder is bound before anything else, so clicks on any tile, including the plus
            // tile, see the current project.
            holder.bind(projects.get(position), position);
            // Holders are reused between the plus tile and project tiles, so this branch
            // explicitly sets every view it depends on: action buttons and text hidden, alpha
            // reset, video hidden.
            if (projects.get(position)==null) { // new Project (create new project)
                // ui
                holder.container.setVisibility(View.VISIBLE);
                holder.project_delete_button.setVisibility(View.GONE);
                holder.project_download_button.setVisibility(View.GONE);
                holder.project_duplicate_button.setVisibility(View.GONE);
                holder.project_share_button.setVisibility(View.GONE);
                holder.project_share_gif_button.setVisibility(View.GONE);
                holder.project_text.setVisibility(View.GONE);

                // show picture
                holder.project_image.setAlpha(1f);
                holder.project_image.setImageResource(R.drawable.plus_grey);
                holder.project_image.setVisibility(View.VISIBLE);
                holder.project_videoview.setVisibility(View.GONE);

            } else { // existing local or online project (need to online download first)
                holder.container.setVisibility(View.VISIBLE);
                // Loading runs on the thread pool executor, so several tiles load in parallel
                // instead of queuing on AsyncTask's default serial executor.
                new TaskLoadLocalOrOnlineProject(ActivityStartGalleZo.this, holder, position)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public int getItemCount() {
            // projects is null until the first refreshProjectFolders, which means an empty grid.
            if (projects==null) {
                return 0;
            } else {
                return projects.size();
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Stops playback when a holder leaves the screen, so a reused view does not keep
            // playing the previous project's video.
            if (holder.project_videoview.isPlaying()) {
                holder.project_videoview.stopPlayback();
            }
            super.onViewRecycled(holder);
        }

    } // ProjectGridAdapter

    /**
     * A tile's data in one of two forms: isLocal chooses whether localFolder or storeItem is the
     * populated field.
     */
    public class Project {
        boolean isLocal = false;
        File localFolder = null;
        StoreItem storeItem = null;

        public Project(File f) {
            this.isLocal = true;
            this.localFolder = f;
        }

        public Project(StoreItem si) {
            this.isLocal = false;
            this.storeItem = si;
        }
        
    }

    //
    //    Downloads
    //
    public void downloadProject(final StoreItem item) {
        // Showing the panel is skipped while finishing, and any exception is only logged; the
        // progress bar is still reset to 0 either way.
        try {
            if (! isFinishing()) {
                showUploadDownload();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        downloadUploadProgressbar.setVisibility(View.VISIBLE);
        downloadUploadProgressbar.setProgress(0);
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The actual download starts one second later on the main looper, with this
                    // activity as the listener that receives the finished folder.
                    UtilsGalleZo.downloadProject(Global(), item, downloadUploadProgressbar, ActivityStartGalleZo.this);
                }
            }, 1000);
    }

    @Override
    public void onProjectDownloaded(File folder) {
        try {
            if (! isFinishing()) {
                hideUploadDownload();
                // A null or missing folder only hides the progress UI and adds nothing to the
                // grid.
                if (folder == null || !folder.exists()) return; // the download or its unzip failed
                // Index 1 places the download right after the plus tile; notifyItemInserted(1)
                // shifts every later tile down one position.
                projects.add(1, new Project(folder)); // added right after the New Project entry
                mAdapter.notifyItemInserted(1);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //
    //  Load demo projects
    //
    public void loadDemoProjectsFromServer() {
        Log.d(TAG, "loadDemoProjectsFromServer: isLoading = " + isLoadingDemoProjects);
        // A second call while a request is pending is dropped, not queued.
        if (isLoadingDemoProjects)
            return;
        isLoadingDemoProjects = true;

        try {
            if (! this.isFinishing()) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

					GsonFutureBuilder request = Ion.with(this)
                .load(UtilsBellaLia.getServerUrl(this) + "/api/store/latest");
        // request and multipart are the same builder object seen through two interfaces, so
        // parameters set here become part of the request.
        MultipartBodyBuilder multipart = (MultipartBodyBuilder) request;
        multipart.setMultipartParameter("type", "10001");
        // detect incrementally loading
        if (storeItems!=null && storeItems.size()>0) {
            multipart.setMultipartParameter("bottomId", "" + storeItems.get(storeItems.size()-1).id);
            multipart.setMultipartParameter("bottomDateRank", "" + storeItems.get(storeItems.size()-1).dateRank.getTime());
        }
        request.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e==null) {
                            // The response must contain a "store_items" array and a "root_url"
                            // string; Gson's get returns null for a missing key, and the chained
                            // getAs call then throws inside this callback.
                            JsonArray jsonStoreItems = result.get("store_items").getAsJsonArray();
                            Log.d(TAG, "Server: got " + jsonStoreItems.size() + " store_items");

                            String root_url = result.get("root_url").getAsString();
                            if (storeItems==null) {
                                storeItems = new ArrayList<>();
                            }
                            int newAddedItems = 0;
                            for (int i=0; i<jsonStoreItems.size(); i++) {
                                JsonObject o = jsonStoreItems.get(i).getAsJsonObject();
                                StoreItem si = StoreItem.createFromJsonObject(o);
                                // Every item from one response shares the same root_url, copied
                                // onto each StoreItem.
                                si.root_url = root_url;
                                // Duplicate detection relies on StoreItem's equality. Accepted
                                // items go into both storeItems and projects, so they survive
                                // later rebuilds.
                                if (! storeItems.contains(si)) { // skip duplicates
																		storeItems.add(si);
                                    projects.add(new Project(si)); // add to collection also
                                    newAddedItems++;
                                }
                            }
                            // The range starts where the new items begin; for example, with 5
                            // entries and 3 added, size is 8 and the range is positions 5 to 7.
                            mAdapter.notifyItemRangeInserted(projects.size()-newAddedItems, newAddedItems);
                            if (newAddedItems>0) no_projects_button.setVisibility(View.GONE);
                        } else {
                            e.printStackTrace();
                            Log.d(TAG, "Error: " + e.getMessage());
                        }
                        // Cleared on both success and error so that a later call can fetch again.
                        isLoadingDemoProjects = false;
                        try {
                            if (ActivityStartGalleZo.this != null && !ActivityStartGalleZo.this.isFinishing()) {
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                    }
                });
    }

    //
    // setup Firebase Remote Config
    //
		public FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    public void setupFirebaseRemoteConfig() {

        // configure Firebase Remote Config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        // Built with default settings; the XML defaults supply values until a fetch is activated.
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The argument is the cache expiration in seconds, so values cached within the last 600
        // seconds are reused without a network call.
        mFirebaseRemoteConfig.fetch(600).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "Firebase RemoteConfig Fetch Succeeded");
                // The fetched values must be activated before getDouble and getString return them
                // instead of the defaults.
                mFirebaseRemoteConfig.activateFetched();
                // check for latest app version
                double latestAppVersion = mFirebaseRemoteConfig.getDouble("gallezo_free_app_version");
                Log.d(TAG, "+ Firebase RemoteConfig gallezo_free_app_version: " + latestAppVersion);
                checkAppVersionoOnFirebaseRemoteConfig(latestAppVersion);

                // check for message
                String global_message = mFirebaseRemoteConfig.getString("gallezo_global_message");
                // The value "na" means there is no message to show.
                if (global_message!=null && !global_message.equals("na")) {
                    checkGlobalMessageOnFirebaseRemoteConfig(global_message);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "Firebase remoteconfig fetch failed");
                e.printStackTrace();
            }
        });
    }

    /**
     * Compares versionName parsed as a double: a remote 2.5 against "2.4" prompts. Only
     * NameNotFoundException is caught, so a versionName that parseDouble rejects throws from here.
     */
    public void checkAppVersionoOnFirebaseRemoteConfig(double latestAppVersion) {
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null) {
                if (latestAppVersion > Double.parseDouble(versionName)) {
                    // The gap is 1000*60*60*24 = 86,400,000 ms, so the update dialog appears at
                    // most once a day.
                    if (checkRemoteConfigAlertGap("lastCheckUpdateDate", 1000*60*60*24L)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStartGalleZo.this);
                        builder.setTitle(getString(R.string.update_dialog_title));
                        builder.setMessage(getString(R.string.update_dialog_message));
                        builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // go to Store
                                goToStore();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        builder.show();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void checkGlobalMessageOnFirebaseRemoteConfig(String message) {
        // prevent showing the same message time after time
        String prefKey = "lastGlobalMsg";
        // The message is saved right after the dialog is shown, whatever the user taps, so each
        // distinct message appears once until the remote text changes.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lastGlobalMsg = sharedPrefs.getString(prefKey, null);
        if (lastGlobalMsg==null || !lastGlobalMsg.equals(message)) {
            // show alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
						builder.setPositiveButton(getString(R.string.ok), null);
            builder.show();
            // save the new one (regardless of canceled or user continues something else)
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(prefKey, message);
            editor.apply();
        }
    }

    /**
     * Returns true only when more than deltaTime has passed since the stored time, and records the
     * current time when it does. A missing key reads as 0, so the first call passes. With a
     * one-day gap, a stamp 23 hours old returns false, while one 25 hours old returns true, logs
     * the event and resets the stamp.
     */
    public boolean checkRemoteConfigAlertGap(String prefKeyDate, final long deltaTime) {
        Date now = new Date();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastMillis = sharedPrefs.getLong(prefKeyDate, 0);
        if ((now.getTime() - lastMillis) > deltaTime) {
            trackEvent("start", "open-dialog-" + prefKeyDate, null, 1L);

						SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(prefKeyDate, now.getTime());
            editor.apply();
            return true;
        }
        return false;
    }


}
