/*
 * Shows StoreItem entries in a RecyclerView grid. Each cell displays the item's index and title, a
 * photo-count badge when there is more than one photo, and the first thumbnail loaded with
 * Picasso. The adapter itself is the click listener for every cell image: bind stores the
 * ViewHolder in the image's tag, so onClick can recover the StoreItem and pass it to the hosting
 * ActivityComicStore. Binding the cell VISIBLE_THRESHOLD from the end calls the
 * EndlessScrollListener so the caller can load the next page.
 */
package tv.bellalia.model;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tv.bellalia.R;
import tv.bellalia.gallezo.ActivityComicStore;
import tv.bellalia.gallezo.ActivityComicStoreFragment;

public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.ViewHolder> implements View.OnClickListener {

    public static final String TAG = "StoreItemAdapter";
    public ArrayList<StoreItem> items;
    /**
     * With 20 items, binding position 18 triggers onLoadMore.
     */
    static final int VISIBLE_THRESHOLD = 2;

    public interface EndlessScrollListener {
        boolean onLoadMore(int position);
    }

    /**
     * Stays null until setEndlessScrollListener is called, and onBindViewHolder skips the call
     * while it is null.
     */
    EndlessScrollListener endlessScrollListener;
    ActivityComicStoreFragment fragment;

    public StoreItemAdapter(ArrayList<StoreItem> items, ActivityComicStoreFragment fragment)
    {
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        // The tag is set in bind, so a click only finds its item after the holder has been bound
        // once.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Any failure, such as a fragment with no activity or an activity of another type, is
        // caught and printed, so the click then does nothing.
        try {
            Log.i(TAG, "onClick");
            ((ActivityComicStore)fragment.getActivity()).showDownloadContainer(holder.storeItem);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View item_view;
        public StoreItem storeItem = null;
        public ImageView image1;
        public TextView title;
        public TextView store_item_photo_count;


        public ViewHolder (View v) {
            super(v);
            item_view = v;
            title = (TextView) v.findViewById(R.id.store_item_title);
            store_item_photo_count = (TextView) v.findViewById(R.id.store_item_photo_count);
            image1 = (ImageView) v.findViewById(R.id.store_item_image1);
            // One listener instance serves every holder; it tells cells apart only through the tag
            // on the clicked view.
            image1.setOnClickListener(StoreItemAdapter.this);
        }

        public void bind(StoreItem storeItem) {
            image1.setTag(this);
            this.storeItem = storeItem;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_comicstore, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if(holder.item_view==null || position>=getItemCount()) return;
        StoreItem item = items.get(position);
        holder.title.setText(position + ": " + item.title);
        // The badge is hidden explicitly for zero or one photo, so a recycled cell does not keep
        // an earlier item's count.
        if(item.getPhotosCount()>1) {
            holder.store_item_photo_count.setVisibility(View.VISIBLE);
            holder.store_item_photo_count.setText(""+item.getPhotosCount());
        }
        else holder.store_item_photo_count.setVisibility(View.GONE);

        holder.image1.setVisibility(View.VISIBLE);
        Picasso.with(fragment.getActivity()).load(item.getThumbnail(0)).into(holder.image1);

        // Stores the holder in the image tag and records the item that onClick will read.
        holder.bind(items.get(position));

        // The test is equality, so it fires whenever exactly that position is bound, including
        // again after scrolling back to it. The boolean that onLoadMore returns is ignored.
        if(position==getItemCount()-VISIBLE_THRESHOLD){
            if(endlessScrollListener!=null) endlessScrollListener.onLoadMore(position);
        }

    }

    @Override
    public int getItemCount() {
        if(items==null) return 0;
        return items.size();
    }

    public void setEndlessScrollListener(EndlessScrollListener _endlessScrollListener) {
        endlessScrollListener = _endlessScrollListener;
    }
}
