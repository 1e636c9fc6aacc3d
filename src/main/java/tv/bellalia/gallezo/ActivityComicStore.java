/*
 * Store screen that puts one tab per store item type into a view pager, with the tabs built by
 * FragmentPagerAdapterComicStore. A tap on an item calls showDownloadContainer, which downloads
 * the item's photos one at a time through Ion. Each photo that downloads is saved to Realm as a
 * new LibraryObject tagged with the store item's id. The chain stops at the first failure. After
 * the last photo, the downloaded-object count grows by one.
 */
package tv.bellalia.gallezo;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;

import tv.bellalia.R;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.model.StoreItem;

/**
 * The object store: one tab per store item type. Tapping an item downloads its photos into the
 * library, each as a new object that remembers the store item it came from.
 */
public class ActivityComicStore extends ActivityGalleZoBase {
    public static final String TAG = "ActivityComicStore";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_store);
        highlightBottomButton(GalleZoBottomButton.Store);
        // The upload/download panel stays hidden until an item is tapped.
        hideUploadDownload();

        ViewPager viewPager = (ViewPager) findViewById(R.id.comic_store_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapterComicStore(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.comic_store_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void showDownloadContainer(StoreItem storeItem) {
        showUploadDownload();
        // Index 0 starts the chain. Each completed photo starts the next one, so photos download
        // one after another, never in parallel.
        downloadStoreItemPhoto(storeItem, 0);
    }

    /**
     * Downloads photo index of storeItem into a fresh library file, saves it as an object, then
     * moves on to index + 1.
     */
    void downloadStoreItemPhoto(final StoreItem storeItem, final int index) {
        final File objectFile = UtilsGalleZo.getNewObjectFile(Global());
        Ion.with(this)
                .load(storeItem.getPhoto(index))
                .progressBar(downloadUploadProgressbar)
                .write(objectFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        // A failure ends the whole chain. Objects already saved for earlier photos
                        // of the same item stay in the library.
                        if (e != null || !objectFile.exists()) {
                            hideUploadDownload();
                            Snackbar.make(downloadUploadContainer, "Download failed. Try again later.",
                                    Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // Order is the current maximum plus one, so each photo lands after every
                        // existing object, in download order.
                        LibraryObject object = new LibraryObject(objectFile.getName(), LibraryObject.getMaxOrder() + 1);
                        object.setStoreObjectId("" + storeItem.id);
                        object.saveOrUpdateToRealm();

                        // For example, with 3 photos, indexes 0 and 1 recurse and only index 2
                        // reaches the success path.
                        if (index + 1 < storeItem.getPhotosCount()) {
                            downloadStoreItemPhoto(storeItem, index + 1);
                            return;
                        }
                        // The count grows by one per store item, not per photo.
                        UtilsGalleZo.addDownloadedObjectCount(ActivityComicStore.this, 1);
                        hideUploadDownload();
                        Snackbar.make(downloadUploadContainer, "Download OK", Snackbar.LENGTH_SHORT).show();
                    }
                });
    }
}
