package tv.bellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import tv.bellalia.view.ToastCustomed;

/**
 * Static helpers shared by the screens: preferences, counters and device checks.
 */
public class UtilsBellaLia {
    private static final String TAG = "UtilsBellaLia";

    // project folders carry [size][fps] in their names
    public static FilenameFilter filterFolder = new NonJpgBracketFilter();

    // the frames of a project
    public static FilenameFilter filterImage = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase(Locale.US).endsWith(".jpg");
        }
    };

    public static FilenameFilter filterImageJpgOrPng = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            String name = filename.toLowerCase(Locale.US);
            return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
        }
    };

    // the sub-folders to browse
    public static FileFilter filterFolderSimple = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory() && !file.isHidden();
        }
    };

    public static Comparator<File> fileSorterNameAscending = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            return a.getName().compareTo(b.getName());
        }
    };

    public static Comparator<File> fileSorterNewestFirst = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            return Long.compare(b.lastModified(), a.lastModified());
        }
    };

    // names of files by the time they were made: to the second, and to the ms for the long one
    public static DateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    public static DateFormat dateformatLong = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
    // dates shown to the user
    public static DateFormat dateformatSimple = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * Base URL of the app's server; the preference "server_url" points it elsewhere.
     */
    public static String getServerUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("server_url",
                "http://127.0.0.1:7979");
    }

    /**
     * Sets the working folders; every project is a sub-folder of tempFolder (null when the
     * storage is not there), beside the render scratch folder and the GalleZo library.
     */
    public static void applicationInit(Activity act) {
        Global global = (Global) act.getApplicationContext();
        global.tempFolder = act.getExternalFilesDir(null);
        if (global.tempFolder != null) {
            global.tempSelectedFolder = new File(global.tempFolder, "selected");
            global.tempSelectedFolder.mkdirs();
            global.tempLibraryFolder = new File(global.tempFolder, "library");
            global.tempLibraryFolder.mkdirs();
            createNoMedia(global.tempLibraryFolder);
        }
    }

    ///////////////////////////////////////////////////
    // PREFERENCES
    ///////////////////////////////////////////////////

    public static void setPreference(Context c, String key, boolean value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    public static void setPreference(Context c, String key, String value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
        ed.putString(key, value);
        ed.apply();
    }

    /** The version name of the app when it last started, null before its first start. */
    public static String getPrefrenceVersionName(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("version-name", null);
    }

    public static void setAlreadyRated(Context c) {
        setPreference(c, "ALREADY_RATED", true);
    }

    public static int getNumberOfVideosCreated(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("NUMBER_OF_VIDEOS_CREATED", 0);
    }

    public static boolean getAlreadyRated(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("ALREADY_RATED", false);
    }

    public static void incrementNumberOfVideosCreated(Context c) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
        ed.putInt("NUMBER_OF_VIDEOS_CREATED", getNumberOfVideosCreated(c) + 1);
        ed.apply();
    }

    // the settings
    public static boolean getPreferenceReceiveNotifiactions(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("receive_notifications", true);
    }

    /** The user's own picture for the end of the movies, or null. */
    public static String getPreferenceLogoPath(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("logo_path", null);
    }

    public static boolean getPreferenceRemoveEndingLogo(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("remove_ending_logo", false);
    }

    /** Whether a free user may add photos to a project; only the Pro version may otherwise. */
    public static boolean getUseAddingForFree(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("USE_ADDING_FOR_FREE", false);
    }

    /** The name last put in a movie's "directed by" line, or null. */
    public static String getDirectedBy(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("DIRECTED_BY", null);
    }

    public static void setDirectedBy(Context c, String name) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
        ed.putString("DIRECTED_BY", name);
        ed.apply();
    }

    /** The title of the current project: "{title}" in its folder's name, as TaskLoadProject reads it; or null. */
    public static String getProjectTitle(Global global) {
        String name = global.tempProjectFolder.getName();
        if (!name.contains("{") || !name.contains("}"))
            return null;
        return name.substring(name.indexOf("{") + 1, name.indexOf("}"));
    }

    /** Renames the current project's folder to carry "{title}" before its "[..]" settings (none for ""). */
    public static void saveProjectTitle(Global global, String title) {
        String name = global.tempProjectFolder.getName().replaceFirst("\\{.*?\\}", "");
        int at = name.indexOf("[");
        File renamed = new File(global.tempProjectFolder.getParentFile(),
                name.substring(0, at) + (title.isEmpty() ? "" : "{" + title + "}") + name.substring(at));
        if (global.tempProjectFolder.renameTo(renamed))
            global.tempProjectFolder = renamed;
    }

    public static long getDaysSinceInstall(Context c) {
        try {
            long installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
            return (System.currentTimeMillis() - installed) / (24 * 60 * 60 * 1000L);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    ///////////////////////////////////////////////////
    // PROMO CODE
    ///////////////////////////////////////////////////

    /**
     * Asks for a promo code and has the server redeem it; PromoCodeCallback handles the answer.
     */
    public static void usePromoCode(final ActivityIAPBase activity) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.enter_promo_title)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String code = input.getText().toString().trim();
                        Ion.with(activity)
                                .load(getServerUrl(activity) + "/promo?code=" + Uri.encode(code))
                                .asString()
                                .setCallback(new PromoCodeCallback(activity, activity.getResources()));
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .show();
    }

    public static boolean getPromoOrNot(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("PROMO_CODE_PRO_test1234", false);
    }

    ///////////////////////////////////////////////////
    // DEVICE
    ///////////////////////////////////////////////////

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(String packageName, Context c) {
        try {
            c.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void likeOnFacebook(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.facebook_page_url)));
        activity.startActivity(intent);
    }

    public static boolean isBigScreen(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(Resources r, int dp) {
        return Math.round(dp * r.getDisplayMetrics().density);
    }

    /** Free space of the shared storage, in MB. */
    public static long getStorageAvailable() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024);
    }

    /**
     * Has the DownloadManager fetch url into the public Music folder as fileName, and tells the
     * music picker (downloadFinish) once the file is there. Returns the file it will be.
     */
    public static File downloadUsingManager(final Activity act, String url, String fileName, String title) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final DownloadManager manager = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        final long id = manager.enqueue(request);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return;
                }
                act.unregisterReceiver(this);
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
                boolean done = cursor != null && cursor.moveToFirst() && cursor.getInt(
                        cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                if (cursor != null) {
                    cursor.close();
                }
                if (!done) {
                    Log.w(TAG, "download failed: " + id);
                } else if (act instanceof ActivitySearchOnlineMusic) {
                    ((ActivitySearchOnlineMusic) act).downloadFinish();
                } else if (act instanceof ActivitySearchBellaLiaMusic) {
                    ((ActivitySearchBellaLiaMusic) act).downloadFinish();
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            act.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            act.registerReceiver(receiver, filter);
        }
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), fileName);
    }

    ///////////////////////////////////////////////////
    // FILES
    ///////////////////////////////////////////////////

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copyStream(in, dst);
        } finally {
            in.close();
        }
    }

    private static void copyStream(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            out.close();
        }
    }

    /** Copies what src holds, sub-folders too, into dst. */
    public static void copyWholeFolder2Folder(File src, File dst) {
        dst.mkdirs();
        File[] files = src.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            File target = new File(dst, f.getName());
            if (f.isDirectory()) {
                copyWholeFolder2Folder(f, target);
            } else {
                try {
                    copyFile(f, target);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Copies a raw or image resource into dir as name; null when that fails. */
    public static File copyResourceToFile(Context c, File dir, Resources res, int resId, String name) {
        File file = new File(dir, name);
        try {
            InputStream in = (res != null ? res : c.getResources()).openRawResource(resId);
            try {
                copyStream(in, file);
            } finally {
                in.close();
            }
            return file;
        } catch (IOException | Resources.NotFoundException e) {
            Log.e(TAG, "copyResourceToFile " + name, e);
            return null;
        }
    }

    /** Copies the asset at assetPath into dir as name; null when that fails. */
    public static File copyAssetToFile(Context c, String assetPath, File dir, String name) {
        File file = new File(dir, name);
        try {
            InputStream in = c.getAssets().open(assetPath);
            try {
                copyStream(in, file);
            } finally {
                in.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "copyAssetToFile " + assetPath, e);
            return null;
        }
    }

    public static boolean deleteDirectory(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return folder.delete();
    }

    /** Bytes of the files in folder and its sub-folders. */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /** Keeps the gallery apps out of folder. */
    public static void createNoMedia(File folder) {
        try {
            new File(folder, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<File> fileArray2FileList(File[] files) {
        return new ArrayList<File>(Arrays.asList(files));
    }

    /** A copy of a frame beside it, under a new name; null when that fails. */
    public static File duplicateImageInProject(File src, File folder) {
        String name = src.getName();
        int dot = name.lastIndexOf(".");
        File dst = new File(folder, name.substring(0, dot) + "-" + getRandomString(4) + name.substring(dot));
        try {
            copyFile(src, dst);
            return dst;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Moves the frame at from (and its selection) in front of the one at to. Throws
     * IndexOutOfBoundsException, changing nothing, when there is no frame at to.
     */
    public static void updatePaste(ArrayList<File> files, ArrayList<Boolean> selecteds, int from, int to) {
        File target = files.get(to);
        File file = files.remove(from);
        Boolean selected = selecteds.remove(from);
        int index = files.indexOf(target);
        files.add(index, file);
        selecteds.add(index, selected);
    }

    /** The file of a GalleZo library object. */
    public static File getImageFileFromLibrary(Global global, String fileName) {
        return new File(global.tempLibraryFolder, fileName);
    }

    ///////////////////////////////////////////////////
    // IMAGES
    ///////////////////////////////////////////////////

    /** The size of an image file (outWidth, outHeight), without decoding it. */
    public static BitmapFactory.Options getImageProperties(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /** The image of a file scaled down to at most maxPixels pixels; null when it can't be read. */
    public static Bitmap scaleImageToBitmap(File file, int maxPixels) {
        try {
            BitmapFactory.Options options = getImageProperties(file);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while ((long) options.outWidth * options.outHeight / options.inSampleSize / options.inSampleSize > 4L * maxPixels) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                return null;
            }
            double scale = Math.sqrt(maxPixels * 1.0 / ((long) bitmap.getWidth() * bitmap.getHeight()));
            if (scale >= 1) {
                return bitmap;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "scaleImageToBitmap " + file, e);
            return null;
        }
    }

    /** The bitmap at width x height; bitmap itself when it has that size already. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Writes the image of src, scaled down to at most 1800000 pixels, to dst as a JPEG. */
    public static void scaleImageFile(File src, File dst) throws IOException {
        Bitmap bitmap = scaleImageToBitmap(src, 1800000);
        if (bitmap == null) {
            throw new IOException("cannot read " + src);
        }
        saveBitmapToFile(bitmap, dst);
    }

    /** A rotated copy of bitmap; null when there is no memory for it. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "rotateBitmap", e);
            return null;
        }
    }

    /** Writes bitmap to file as a JPEG, then recycles it. */
    public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
        saveBitmapToFileNoRecycle(bitmap, file);
        bitmap.recycle();
    }

    public static void saveBitmapToFileNoRecycle(Bitmap bitmap, File file) throws IOException {
        saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    /** Writes bitmap to file as a PNG, transparency kept. */
    public static void saveBitmapToPNG(Bitmap bitmap, File file) throws IOException {
        saveBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    private static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            out.close();
        }
    }

    /** A blurred copy of bitmap, radius pixels wide; null when there is no memory for it. */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius, Context c) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // drawn down to a picture of radius-wide cells, then smoothed back up
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / radius), Math.max(1, h / radius), true);
            Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(blurred).drawBitmap(small, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
            if (small != bitmap) {
                small.recycle();
            }
            return blurred;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "blurBitmap", e);
            return null;
        }
    }

    /**
     * The image of file on a black width x height picture: whole and centred (mode 0 and 1), or
     * filling it, its edges cut (mode 2, the square crop).
     */
    public static Bitmap addPaddingToImage(Global global, File file, int width, int height, int mode) {
        Bitmap image = scaleImageToBitmap(file, Math.max(1800000, width * height));
        Bitmap padded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);
        canvas.drawColor(Color.BLACK);
        if (image != null) {
            float scaleW = width * 1f / image.getWidth();
            float scaleH = height * 1f / image.getHeight();
            float scale = mode == 2 ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
            float w = image.getWidth() * scale;
            float h = image.getHeight() * scale;
            canvas.drawBitmap(image, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            image.recycle();
        }
        return padded;
    }

    public static void addPaddingToImageFile(Global global, File in, int width, int height, File out, int mode) throws IOException {
        saveBitmapToFile(addPaddingToImage(global, in, width, height, mode), out);
    }

    /** Copies a picture into DCIM/<app name>, where the gallery apps show it. */
    public static void saveImageToGallery(Context c, File file) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                c.getResources().getString(R.string.app_name));
        folder.mkdirs();
        File copy = new File(folder, dateformatLong.format(new Date()) + ".jpg");
        try {
            copyFile(file, copy);
            MediaScannerConnection.scanFile(c, new String[]{copy.getPath()}, null, null);
            ToastCustomed.makeText(c, c.getResources().getString(R.string.save_success) + "\n" + copy.getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            ToastCustomed.makeText(c, c.getResources().getString(R.string.save_fail_image), Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////////////////////////
    // VIDEO
    ///////////////////////////////////////////////////

    /** Writes the frame of video at ms to jpg; nothing when it can't be read. */
    public static void getVideoThumbnailAtTime(Context c, File video, int ms, File jpg) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            saveVideoFrame(retriever.getFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST), jpg);
        } catch (RuntimeException e) {
            Log.e(TAG, "getVideoThumbnailAtTime " + video, e);
        } finally {
            releaseRetriever(retriever);
        }
    }

    /** Writes the last frame of video to jpg; nothing when it can't be read. */
    public static void getVideoThumbnailAtLast(Context c, File video, File jpg) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            saveVideoFrame(retriever.getFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC), jpg);
        } catch (RuntimeException e) {
            Log.e(TAG, "getVideoThumbnailAtLast " + video, e);
        } finally {
            releaseRetriever(retriever);
        }
    }

    private static void saveVideoFrame(Bitmap frame, File jpg) {
        if (frame == null) {
            return;
        }
        try {
            saveBitmapToFile(frame, jpg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////
    // SPEED AND TIME
    ///////////////////////////////////////////////////

    // The speed bar (0 to 100) of a movie: the seconds of each frame, slowest first.
    private static final String[] FRAME_DURATIONS = {"5", "4", "3", "2", "1", "0.5", "0.33", "0.25", "0.2",
            "0.16", "0.125", "0.1", "0.083", "0.066", "0.05", "0.04"};

    /**
     * The seconds of each frame at a speed bar's progress, e.g. "0.1", or "0.1 secs" withUnit.
     */
    public static String mapVideoSpeedProgressToDuration(Global global, int progress, boolean withUnit, String sec, String secs) {
        String duration = FRAME_DURATIONS[progress * (FRAME_DURATIONS.length - 1) / 100];
        if (!withUnit) {
            return duration;
        }
        return duration + " " + (duration.equals("1") ? sec : secs);
    }

    /**
     * Frames a second of a frame's seconds ("0.1 secs" gives "10"); a frame of 1 second or more
     * gives a fraction ("2 secs" gives "1/2").
     */
    public static String mapDurationToFrameRate(String duration, String sec, String secs) {
        double seconds = Double.parseDouble(duration.replace(secs, "").replace(sec, "").trim());
        if (seconds >= 1) {
            return "1/" + Math.round(seconds);
        }
        return String.valueOf(Math.round(1 / seconds));
    }

    /** Whole seconds of a frame at a frame rate: "1/2" gives 2, "10" gives 0. */
    public static int mapFrameRateToDuration(String framerate) {
        return (int) (1 / parseFraction(framerate));
    }

    /**
     * The lowest speed bar progress with a frame rate that can fade between frames (5 frames a
     * second): a frame with a transition needs it.
     */
    public static int getFrameTransitionMinProgress() {
        return 54;
    }

    // The extraction speed bar (0 to 100): frames a second taken from a video.
    private static final String[] EXTRACT_FRAMERATES = {"0.5", "1", "2", "3", "4", "5", "6", "8", "10", "12",
            "15", "20", "25"};

    /** Frames a second at the extraction bar's progress, as "2 secs" (FfmpegController's form). */
    public static String mapExtractSpeedProgressToFramerate(int progress, String sec, String secs) {
        String rate = EXTRACT_FRAMERATES[progress * (EXTRACT_FRAMERATES.length - 1) / 100];
        return rate + " " + (rate.equals("1") ? sec : secs);
    }

    // The speed bar (0 to 100) of a video in a slideshow.
    private static final String[] VIDEO_SPEEDS = {"0.25x", "0.5x", "1x", "2x", "4x"};

    public static String mapChangedVideoSpeedProgressToString(int progress) {
        return VIDEO_SPEEDS[Math.round(progress * (VIDEO_SPEEDS.length - 1) / 100f)];
    }

    /** The speed bar progress of a video speed ("2x"); that of "1x" when it has none. */
    public static int getProgressFromVideoSpeedProgress(String speed) {
        int index = Arrays.asList(VIDEO_SPEEDS).indexOf(speed);
        return (index < 0 ? 2 : index) * 100 / (VIDEO_SPEEDS.length - 1);
    }

    /** "1/2" gives 0.5, "25" gives 25; null gives 0. */
    public static double parseFraction(String s) {
        if (s == null) {
            return 0;
        }
        int slash = s.indexOf("/");
        if (slash < 0) {
            return Double.parseDouble(s.trim());
        }
        return Double.parseDouble(s.substring(0, slash).trim()) / Double.parseDouble(s.substring(slash + 1).trim());
    }

    /** "m:ss.d", e.g. 65400 gives "1:05.4". */
    public static String milliseconds2TimeString(int ms) {
        return String.format(Locale.US, "%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    /** Seconds as ffmpeg takes them: 1500 gives "1.500". */
    public static String milliseconds2SecondString(int ms) {
        return String.format(Locale.US, "%.3f", ms / 1000.0);
    }

    /** Eases from b to b + c over the time d, slow at both ends (t is the time gone). */
    public static double easeInOutQuint(double t, double d, double b, double c) {
        t /= d / 2;
        if (t < 1) {
            return c / 2 * t * t * t * t * t + b;
        }
        t -= 2;
        return c / 2 * (t * t * t * t * t + 2) + b;
    }

    public static double easeLinear(double t, double d, double b, double c) {
        return c * t / d + b;
    }

    ///////////////////////////////////////////////////
    // TEXT
    ///////////////////////////////////////////////////

    private static final Random random = new Random();

    public static String getRandomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    public static int countSubString(String s, String sub) {
        int count = 0;
        for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
            count++;
        }
        return count;
    }

    /**
     * The "^tag^" of a frame transition in a frame's file name ("0007^Fade out^.jpg"), or "".
     */
    public static String getFrameTransitionTag(String fileName) {
        int start = fileName.indexOf("^");
        int end = fileName.lastIndexOf("^");
        return end > start ? fileName.substring(start, end + 1) : "";
    }

    /** url with its path and query encoded ("a b" as "a%20b"). */
    public static String getUsableUrl(String url) throws MalformedURLException, URISyntaxException {
        URL u = new URL(url);
        return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(),
                u.getRef()).toASCIIString();
    }

    /** getUsableUrl, or url itself when it is no URL. */
    public static String encondeUrlString(String url) {
        try {
            return getUsableUrl(url);
        } catch (MalformedURLException | URISyntaxException e) {
            return url;
        }
    }
}
