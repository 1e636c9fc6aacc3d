/*
 * Base of the GalleZo screens. Its setContentView override wraps each screen's layout in a shared
 * frame holding the bottom buttons, an upload/download panel and a reward video panel. Screens
 * with a library grid set mRecyclerView and mAdapter. From then on, every resume rereads the
 * library from Realm through loadLibrary and prepends placeholder header cells. ImageGridAdapter
 * reads the shared library list and totalSelected counter. A click on a header cell opens the
 * crop, paint or store screen; a click on an object cell toggles its selection.
 */
package tv.bellalia.gallezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityPaint;
import tv.bellalia.R;
import tv.bellalia.model.LibraryObject;

/**
 * Base of the GalleZo screens. Around each screen's own layout it puts the bottom buttons
 * (shown once a screen highlights one), the upload/download panel and the reward video panel.
 * A screen with a library grid (mRecyclerView, mAdapter) gets the library again on every resume:
 * the first LibraryObject.NUMBER_HEADER_BUTTONS cells are header buttons (crop a photo, draw,
 * store), then the objects from Realm.
 */
public abstract class ActivityGalleZoBase extends ActivityIAPBase {
    public static final String TAG = "ActivityGalleZoBase";

    public enum GalleZoBottomButton {
        Projects, Library, Store
    }

    /**
     * Header placeholders first, then the objects; rebuilt by loadLibrary.
     */
    public List<LibraryObject> library = null;
    public RecyclerView mRecyclerView = null;
    public ImageGridAdapter mAdapter = null;
    /**
     * Number of objects currently selected, kept in step by the adapter's click handling.
     */
    public int totalSelected = 0;

    public FirebaseUser firebaseUser = null;

    public View downloadUploadContainer;
    public ProgressBar downloadUploadProgressbar;
    public ImageView downloadUploadIcon;

    View loadRewardVideoAdContainer;
    View bottomButtonsContainer;
    GalleZoBottomButton highlightedBottomButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base layout is inflated instead of the requested one, and the requested layout goes
        // into its gallezo_content container.
        super.setContentView(R.layout.activity_gallezo_base);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.gallezo_content));

        // These fields exist only after setContentView, so subclasses must call it before
        // highlightBottomButton or the panel methods.
        bottomButtonsContainer = findViewById(R.id.gallezo_bottom_buttons);
        downloadUploadContainer = findViewById(R.id.download_upload_container);
        downloadUploadProgressbar = (ProgressBar) findViewById(R.id.download_upload_progressbar);
        downloadUploadIcon = (ImageView) findViewById(R.id.download_upload_icon);
        loadRewardVideoAdContainer = findViewById(R.id.load_reward_video_ad_container);
        // A tap anywhere on the reward video panel hides it.
        loadRewardVideoAdContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoadRewardVideoAdContainer();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // new objects may have been cropped, drawn or downloaded meanwhile
        if (mAdapter != null) {
            // Runs only for screens that created a grid adapter.
            loadLibrary();
        }
    }

    /**
     * Requires mAdapter to be set and readLibrary to return a list that accepts insertions.
     */
    public void loadLibrary() {
        library = UtilsGalleZo.readLibrary(Global());
        // Selection and highlight flags are cleared because totalSelected is reset to zero just
        // below.
        for (LibraryObject o : library) {
            o.selected = false;
            o.highlighted = false;
        }
        // Adds a placeholder with a null filename at each position from 0 to NUMBER_HEADER_BUTTONS
        // - 1. The adapter treats a null filename as a header cell and indexes headerTitles by
        // position.
        for (int i = 0; i < LibraryObject.NUMBER_HEADER_BUTTONS; i++) {
            library.add(i, new LibraryObject(null, i));
        }
        totalSelected = 0;
        mAdapter.notifyDataSetChanged();
        mAdapter.onTotalSelectedChange();
    }

    /**
     * Marks the object of this file name (none for null) and scrolls to it.
     */
    public void highlightObjectInLibrary(String filename) {
        // Stays -1 when nothing matches. If several objects match, the last one wins the scroll.
        int position = -1;
        for (int i = 0; i < library.size(); i++) {
            LibraryObject o = library.get(i);
            o.highlighted = filename != null && filename.equals(o.getFilename());
            if (o.highlighted) position = i;
        }
        mAdapter.notifyDataSetChanged();
        if (position != -1) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    /*
     * Bottom buttons
     */
    public void highlightBottomButton(GalleZoBottomButton button) {
        highlightedBottomButton = button;
        bottomButtonsContainer.setVisibility(View.VISIBLE);
        // Each enum name must match a view tag inside the container; otherwise findViewWithTag
        // returns null and the call fails.
        for (GalleZoBottomButton b : GalleZoBottomButton.values()) {
            bottomButtonsContainer.findViewWithTag(b.name()).setSelected(b == button);
        }
    }

    public void onBottomButtonClick(View v) {
        // The clicked view's tag must be an enum name exactly, or valueOf throws.
        GalleZoBottomButton button = GalleZoBottomButton.valueOf((String) v.getTag());
        // Tapping the current screen's button does nothing.
        if (button == highlightedBottomButton) return;

        // Store is the fallback for any button other than Projects and Library.
        Class<?> screen = ActivityComicStore.class;
        if (button == GalleZoBottomButton.Projects) {
            screen = ActivityStartGalleZo.class;
        } else if (button == GalleZoBottomButton.Library) {
            screen = ActivityComicLibrary.class;
        }
        Intent myIntent = new Intent(this, screen);
        // An existing instance of the screen is brought forward instead of stacking a new copy.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(myIntent);
    }

    /*
     * Panels
     */
    public void showUploadDownload() {
        // Resets a bar left full by an earlier transfer.
        downloadUploadProgressbar.setProgress(0);
        downloadUploadContainer.setVisibility(View.VISIBLE);
    }

    public void hideUploadDownload() {
        downloadUploadContainer.setVisibility(View.GONE);
    }

    public void showLoadRewardVideoAdContainer(View v) {
        loadRewardVideoAdContainer.setVisibility(View.VISIBLE);
    }

    public void hideLoadRewardVideoAdContainer() {
        loadRewardVideoAdContainer.setVisibility(View.GONE);
    }

    /*
     * Library grid
     */
    public interface OnLibraryItemClickListener {
        void onItemClick(View view, LibraryObject libraryObject);
    }

    public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> implements OnLibraryItemClickListener {

        /**
         * Indexed by cell position, so it covers positions 0 to 2 only and must match the number
         * of header placeholders.
         */
        private final int[] headerTitles = new int[] {
                R.string.gallezo_library_crop, R.string.gallezo_library_draw, R.string.gallezo_bottom_store };

        private OnLibraryItemClickListener mOnItemClickListener;

        public void setOnItemClickListener(OnLibraryItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        /**
         * A header cell opens its screen; an object cell is selected or unselected.
         */
        @Override
        public void onItemClick(View view, LibraryObject libraryObject) {
            // indexOf relies on LibraryObject's equals to find the clicked object.
            int position = library.indexOf(libraryObject);

            // A null filename marks a header placeholder: position 0 opens cropping, 1 opens
            // painting, and any other position opens the store.
            if (libraryObject.getFilename() == null) {
                Class<?> screen = ActivityComicStore.class;
                if (position == 0) {
                    screen = ActivityAnimateCrop.class;
                } else if (position == 1) {
                    screen = ActivityPaint.class;
                }
                startActivity(new Intent(ActivityGalleZoBase.this, screen));
                overridePendingTransition(R.anim.push_up_in, 0);
                return;
            }

            libraryObject.selected = !libraryObject.selected;
            // Adds one when the object becomes selected and subtracts one when it is cleared, so
            // totalSelected matches the selected flags.
            totalSelected += libraryObject.selected ? 1 : -1;
            notifyItemChanged(position);
            onTotalSelectedChange();
        }

        /**
         * Called when totalSelected changes; screens enable their buttons by it.
         */
        public void onTotalSelectedChange() {
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView text;
            View selected_mask;

            public ViewHolder(View container) {
                super(container);
                image = (ImageView) container.findViewById(R.id.image);
                text = (TextView) container.findViewById(R.id.text);
                selected_mask = container.findViewById(R.id.selected_mask);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION can come back while the list is being updated; such clicks
                        // are ignored.
                        int position = getAdapterPosition();
                        if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                            mOnItemClickListener.onItemClick(v, library.get(position));
                        }
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_library, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            LibraryObject o = library.get(position);

            if (o.getFilename() == null) {
                holder.image.setImageDrawable(null);
                // Header cells show only their title and no image.
                holder.text.setText(headerTitles[position]);
                holder.text.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundResource(R.color.gallezo_library_header);
            } else {
                // Object thumbnails load from the temp library folder by file name.
                Picasso.with(ActivityGalleZoBase.this)
                        .load(new File(Global().tempLibraryFolder, o.getFilename()))
                        .fit().centerInside()
                        .into(holder.image);
                // a group shows its first object and how many it holds
                if (o.group != null) {
                    holder.text.setText("" + o.group.count());
                    holder.text.setVisibility(View.VISIBLE);
                } else {
                    holder.text.setVisibility(View.GONE);
                }
                // The highlight set by highlightObjectInLibrary shows as a different background.
                holder.itemView.setBackgroundResource(o.highlighted ? R.color.gallezo_library_highlighted : R.color.gallezo_library_cell);
            }
            // The selection mask applies to both kinds of cell.
            holder.selected_mask.setVisibility(o.selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // The grid is empty until the first loadLibrary.
            return library == null ? 0 : library.size();
        }
    }
}
