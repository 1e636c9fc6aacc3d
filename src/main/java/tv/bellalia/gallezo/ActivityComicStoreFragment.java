/*
 * One store tab that shows the store items of a single type in a two-column grid. Items are
 * fetched a page at a time from the server's /api/store/latest. The adapter calls onLoadMore as
 * the list nears its end. Each call sends the id and date rank of the last held item as a cursor,
 * and the new items are appended to the shared storeItems list the adapter displays. The isLoading
 * flag allows only one request at a time.
 */
package tv.bellalia.gallezo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;

import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.StoreItem;
import tv.bellalia.model.StoreItemAdapter;

/**
 * One store tab: the store items of one type, newest first, a page more each time the list
 * nears its end.
 */
public class ActivityComicStoreFragment extends Fragment implements StoreItemAdapter.EndlessScrollListener {
    static final String TAG = "ComicStoreFragment";

    /**
     * The store item type, read from the arguments in onCreate and sent with every request.
     */
    int type;
    ArrayList<StoreItem> storeItems = new ArrayList<>();
    StoreItemAdapter adapter;
    /**
     * Set while a request is in flight. The callback clears it, success or error.
     */
    boolean isLoading = false;

    public static ActivityComicStoreFragment newInstance(int type) {
        ActivityComicStoreFragment fragment = new ActivityComicStoreFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a fragment created without them fails here.
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comic_store, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.store_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new StoreItemAdapter(storeItems, this);
        adapter.setEndlessScrollListener(this);
        recyclerView.setAdapter(adapter);
        // A new view reuses items already held, so only an empty list triggers the first page.
        if (storeItems.isEmpty()) {
            loadStoreItems();
        }
        return view;
    }

    @Override
    public boolean onLoadMore(int position) {
        // Returning false tells the adapter no load was started, because one is already running.
        return loadStoreItems();
    }

    /**
     * Asks the server for the items after the last one held; false when a load already runs.
     */
    boolean loadStoreItems() {
        if (isLoading) return false;
        isLoading = true;

        Builders.Any.B builder = Ion.with(getActivity())
                .load(UtilsBellaLia.getServerUrl(getActivity()) + "/api/store/latest");
        builder.setMultipartParameter("type", "" + type);
        // The first page sends only the type. Later pages send the last item's id and date rank so
        // the server returns what comes after it.
        if (storeItems.size() > 0) {
            StoreItem bottom = storeItems.get(storeItems.size() - 1);
            builder.setMultipartParameter("bottomId", "" + bottom.id);
            builder.setMultipartParameter("bottomDateRank", "" + bottom.dateRank.getTime());
        }
        builder.asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Cleared before the error check so that, after a failed request, the next
                        // scroll can try again.
                        isLoading = false;
                        if (e != null) {
                            Log.d(TAG, "Error: " + e.getMessage());
                            return;
                        }
                        JsonArray jsonStoreItems = result.get("store_items").getAsJsonArray();
                        String root_url = result.get("root_url").getAsString();
                        int start = storeItems.size();
                        for (int i = 0; i < jsonStoreItems.size(); i++) {
                            StoreItem si = StoreItem.createFromJsonObject(jsonStoreItems.get(i).getAsJsonObject());
                            si.root_url = root_url;
                            // Uses StoreItem's equals, so an item the server sends again on a
                            // later page is not added twice.
                            if (!storeItems.contains(si)) { // skip duplicates
                                storeItems.add(si);
                            }
                        }
                        // Only the appended range is announced. For example, with 20 held items,
                        // 10 received and 3 of them duplicates, the range is start 20, count 7; if
                        // every item is a duplicate, the count is 0.
                        adapter.notifyItemRangeInserted(start, storeItems.size() - start);
                    }
                });
        return true;
    }
}
