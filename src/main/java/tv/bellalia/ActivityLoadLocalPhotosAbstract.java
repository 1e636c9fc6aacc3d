/*
 * Loads local photos, and videos where asked, from the MediaStore with a CursorLoader, newest
 * taken first, into photos. Then it calls onFinishLoading so the subclass can show them. Which
 * media are queried depends on the app flavour and on whether the starting intent carries
 * MARK_INTENT_PICK_ONE_VIDEO_ONLY.
 */
package tv.bellalia;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public abstract class ActivityLoadLocalPhotosAbstract extends ActivityIAPBase implements LoaderManager.LoaderCallbacks<Cursor> {
	public ArrayList<LocalPhoto> photos;

	/**
	 * One media row: id is the MediaStore _ID, and date is the DATE_TAKEN time, or the epoch when
	 * that is missing.
	 */
	public class LocalPhoto {
		public int id;
		public String path;
		public Date date;

		public LocalPhoto(int id, String path, Date date) {
			this.id = id;
			this.path = path;
			this.date = date;
		}
	}

	public static final String TAG = "ActivityLoadLocalPhotosAbstract";

	private static final int LOADER_ID = 825;

	/**
	 * Set from the intent in onCreate before initLoader, because onCreateLoader reads it; any
	 * value of the extra, even an empty one, sets it.
	 */
	public boolean pick_one_video_only = false;

	/**
	 * Columns for the images-only query; the Files projection below serves the video and mixed
	 * queries.
	 */
	@SuppressLint("InlinedApi")
	final static String[] IMAGE_PROJECTION = {
			Media.DATA, Media._ID, Media.DATE_TAKEN };

	//_id, _data, date_added, date_modified, media_type, mime_type

	@SuppressLint("InlinedApi")
	final static String[] projection = {
		Files.FileColumns._ID, Files.FileColumns.DATA, Files.FileColumns.DATE_ADDED, Files.FileColumns.DATE_MODIFIED,
		Files.FileColumns.MEDIA_TYPE, Files.FileColumns.MIME_TYPE, MediaStore.Images.Media.DATE_TAKEN};

	String orderBy = Images.Media.DATE_TAKEN;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initLoader, whose onCreateLoader reads pick_one_video_only.
		String tmp = getIntent().getStringExtra("MARK_INTENT_PICK_ONE_VIDEO_ONLY");
		if (tmp != null) {
			pick_one_video_only = true;
		}

		// Prepare the loader. Either re-connect with an
		// existing one,
		// or start a new one.
		getLoaderManager().initLoader(LOADER_ID, null, this);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader cursorLoader = null;
		// isBestBit queries both images and videos. Otherwise one-video mode queries only videos,
		// and the default queries only images. Each query sorts by DATE_TAKEN descending; an
		// unknown loader id gives null.
		if (id == LOADER_ID) {
			if (!Global().isBestBit()) {
				if (pick_one_video_only) {
					cursorLoader = new CursorLoader(ActivityLoadLocalPhotosAbstract.this, Files.getContentUri("external"), projection,
							MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
							null, Images.Media.DATE_TAKEN + " DESC");
				} else {
					cursorLoader = new CursorLoader(ActivityLoadLocalPhotosAbstract.this,
							Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, Images.Media.DATE_TAKEN + " DESC");
				}
			} else {
				cursorLoader = new CursorLoader(ActivityLoadLocalPhotosAbstract.this, Files.getContentUri("external"), projection,
						MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
								MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
						null, Images.Media.DATE_TAKEN + " DESC");
			}
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null){
			// A null cursor leaves photos untouched and onFinishLoading is not called. Each
			// delivery replaces photos, so a later one (the media changed) does not add its rows
			// again; an empty one leaves the list empty.
			photos = new ArrayList<>();
			if (cursor.getCount() > 0) {
				// Files column names are used for every query; their DATA and _ID names match
				// those of Images.Media, so the images-only cursor reads the same way.
				int pathIdx = cursor.getColumnIndex(Files.FileColumns.DATA);
				int idIdx = cursor.getColumnIndex(Files.FileColumns._ID);

				if (cursor.moveToFirst()) {
					do {
						String path = cursor.getString(pathIdx);
						if (path != null) {
							File curFile = new File(path);
							if (!curFile.exists()) {
								// A row whose file is gone from disk is skipped; continue still
								// goes on to moveToNext.
								continue;
							}

							int pk = cursor.getInt(idIdx);
							long milliSeconds= 0;

							try {
								// DATE_TAKEN may be null; parseLong then throws, and the date
								// stays at 0, the epoch.
								milliSeconds = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
							} catch (Exception e) {
								// no problem
							}

							photos.add(new LocalPhoto(pk, path, new Date(milliSeconds)));
						}
					} while (cursor.moveToNext());
				}
			}
			onFinishLoading();
		}
	}

	public abstract void onFinishLoading();

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
