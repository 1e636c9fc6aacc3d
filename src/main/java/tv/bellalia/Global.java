package tv.bellalia;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.realm.Realm;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application: state shared by every screen. One codebase makes several apps, told apart by
 * the package name (the applicationId).
 */
public class Global extends Application {
    // working folders
    public File tempFolder;
    public File tempProjectFolder;
    // scratch folder of the renders (frames, sections, mixes), emptied by the tasks
    public File tempSelectedFolder;
    // the GalleZo library of drawn and cropped objects
    public File tempLibraryFolder;

    // the title of a project whose folder name holds none in braces ("{title}")
    public static final String PROJECT_DEFAULT_TITLE = "My Project";

    // extraction and render settings; sizes are "W x H", where W may be the placeholder 1234
    public String sizeExtract = "1234 x 360";
    public String sizeVideo = "1234 x 360";
    // frames a second, a word may follow ("2 secs")
    public static String framerate_extract = "2";
    // frames a second, may be a fraction ("1/2": a frame every 2 seconds)
    public String framerate_video;
    // seconds of one photo in an animated slideshow
    public int animation_len = 3;
    // lengths in ms of the movie and of the chosen music
    public static int duration_video = 0;
    public static int duration_audio = 0;
    public String video_title;
    public String video_subtitle;
    // a font file in assets/fonts; null gives the default title font
    public static String video_title_font;
    public boolean toMakeGif = false;
    public boolean usingAnimationInSlideshow = false;
    public int video_width;
    public int video_height;
    public String secString = "sec";
    public String secsString = "secs";
    public static final Boolean trueObject = Boolean.TRUE;
    public static final Boolean falseObject = Boolean.FALSE;

    // time-lapse camera settings; an interval is "<n> sec(s)", or minutes with any other word
    public Camera.Size timelapse_size;
    public int timelapse_size_position;
    public String timelapse_interval = "5 secs";
    public int timelapse_interval_position;

    // set by the server health check
    public boolean serverHealthy = true;

    // the low-storage warning is a dialog once a run, a toast after that
    public boolean hasPopStorageWarning = false;

    // bitmaps of library objects by file name
    public HashMap<String, Bitmap> snapLibrary;

    // forced locale ("zh" is simplified Chinese); null keeps the device's
    public String LANGUAGE;

    // what the user has bought
    public boolean hasPro = false;
    public boolean hasDrawOnPhotos = false;
    public boolean hasBestBitStylePack2 = false;

    // products of the store, also the preference keys of what was bought
    public static final String PURCHASE_PRO = "upgrade_pro";
    public static final String PURCHASE_DRAW_ON_PHOTOS = "draw_on_photos";
    public static final String PURCHASE_BESTBIT_STYLE_PACK_2 = "bestbit_style_pack_2";

    // prices shown until the store gives its own
    public String proPrice = "$2.99";
    public String drawOnPhotosPrice = "$2.99";
    public String priceBestBitStylePack2 = "$0.99";

    public String YOUTUBE_DEMO_VIDEO_ID = "-AhPiHESd0Y";
    public String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
    public String HASHTAG = "#bellalia";
    public String[] YOUTUBE_TAGS = {"bellalia", "stopmotion", "timelapse"};

    public String deviceId;
    public static String testingDeviceID;

    public AppEventsLogger FBLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        FBLogger = AppEventsLogger.newLogger(this);
    }

    public String getPublicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

    ///////////////////////////////////////////////////
    // FLAVOURS
    ///////////////////////////////////////////////////

    public boolean isStopmotion() {
        return getPackageName().equals("tv.bellalia");
    }

    public boolean isStopmotionEdu() {
        return getPackageName().equals("tv.bellalia.edu");
    }

    public boolean isStopmotionEduCleverstore() {
        return getPackageName().equals("tv.bellalia.edu.cleverstore");
    }

    public boolean isStopmotionCN() {
        return getPackageName().equals("tv.bellalia.cn");
    }

    public boolean isStopmotionInGeneral() {
        return isStopmotion() || isStopmotionEdu() || isStopmotionEduCleverstore()
                || isStopmotionCN();
    }

    public boolean isBestBit() {
        return getPackageName().equals("com.animatives.bestbit");
    }

    public boolean isGalleZo() {
        return getPackageName().equals("com.gallezo");
    }

    /**
     * Free users of the stop-motion app get its name drawn on each frame.
     */
    public boolean useWatermark() {
        return !hasPro && (isStopmotion() || isStopmotionCN());
    }

    ///////////////////////////////////////////////////
    // PROJECT FOLDERS
    ///////////////////////////////////////////////////

    // A project is a folder of tempFolder named "<name>[<sizeExtract>][<framerate_extract>]".

    public String getEmptyProjectFolderName() {
        return UtilsBellaLia.dateformat.format(new Date()) + "-" + UtilsBellaLia.getRandomString(4)
                + "[" + sizeExtract + "][" + framerate_extract + "]";
    }

    public File createEmptyProjectFolder() {
        return createProjectFolder(getEmptyProjectFolderName());
    }

    /**
     * The folder of the frames of a video: the same video with the same settings gives the same
     * folder, so a video opened again reuses its frames.
     */
    public String getVideoExtractProjectFolderName(Uri uri) {
        String name = uri.getLastPathSegment() == null ? "video" : uri.getLastPathSegment();
        return name.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + Integer.toHexString(uri.toString().hashCode())
                + "[" + sizeExtract + "][" + framerate_extract + "]";
    }

    public File createProjectFolderFromTimeLapse() {
        String size = timelapse_size == null ? sizeExtract : timelapse_size.width + " x " + timelapse_size.height;
        return createProjectFolder(UtilsBellaLia.dateformat.format(new Date()) + "-timelapse["
                + size + "][" + timelapse_interval + "]");
    }

    private File createProjectFolder(String name) {
        File folder = new File(tempFolder, name);
        folder.mkdirs();
        UtilsBellaLia.createNoMedia(folder);
        return folder;
    }

    public synchronized void clearSnapLibrary() {
        if (snapLibrary != null) {
            snapLibrary.clear();
        }
    }

    ///////////////////////////////////////////////////
    // SLIDESHOW
    ///////////////////////////////////////////////////

    /**
     * The styles of an animated slideshow (TaskCombineFramesToMovie): each photo comes in during
     * its first second and leaves during its last one, into the next photo.
     */
    public enum SlideShowAnimation {
        zoomy, // the photo fades in zooming in or out while it drifts, and cross-fades into the next
        slidy, // the photo slides in from the right and out to the left, pushed by the next
        slidyup, // the same, upwards
        slidyrandom, // each photo slides out on the other axis than the one before, up, right, down or left
        zoomy2, // zoomy on a frame with a shadow over the photo's own blurred picture
        slidy2, // slidy on a smaller framed photo over its blurred picture, which slides the other way
        slidyup2, // slidy2 upwards
        slidyrandom2, // slidyrandom on a framed photo over its blurred picture
        swingy, // slidy2 with the photos tilting and rising as they swing through
        shaky, // the photo jumps in a new direction on every frame of its first second and transition
        shiny, // the photo flares to white and the next one comes out of the light
        shinyzoom, // shiny with the photos zooming through the flare
        darky, // the photo darkens to black and the next one comes out of the dark
        random // a random one of slidyrandom, shaky, shiny, shinyzoom and darky for each photo
    }

    ///////////////////////////////////////////////////
    // FONTS
    ///////////////////////////////////////////////////

    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * A font of assets/fonts by its file name, e.g. "Anton.ttf"; the default typeface for null.
     */
    public static synchronized Typeface getTypeface(Context c, String fontFile) {
        if (fontFile == null) {
            return Typeface.DEFAULT;
        }
        if (!typefaces.containsKey(fontFile)) {
            typefaces.put(fontFile, Typeface.createFromAsset(c.getAssets(), "fonts/" + fontFile));
        }
        return typefaces.get(fontFile);
    }

    /**
     * The default font of the titles and credits.
     */
    public Typeface getTypefaceGlogal(Context c) {
        return getTypeface(c, "Oswald-Regular.ttf");
    }

    ///////////////////////////////////////////////////
    // MUSIC FILES
    ///////////////////////////////////////////////////

    // A downloaded track is named "<title>{{<source>}}{{<artist>}}{{<url>}}.<format>", each part
    // with the characters that a file name or the DownloadManager's destination Uri can't hold
    // (and ~ { }) escaped as ~XX.

    public static String createOnlineMusicFileName(String source, String title, String artist, String url, String format) {
        return musicNamePart(title) + "{{" + musicNamePart(source) + "}}{{" + musicNamePart(artist) + "}}{{"
                + musicNamePart(url) + "}}." + format;
    }

    private static String musicNamePart(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("~%#/\\:*?\"<>|{}".indexOf(c) >= 0) {
                b.append(String.format("~%02X", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * The parts title, source, artist, url of a name made by createOnlineMusicFileName, or null.
     */
    private static String[] getMusicParts(String fileName) {
        if (fileName == null) {
            return null;
        }
        String[] p = fileName.split("\\{\\{|\\}\\}", -1);
        if (p.length != 7) {
            return null;
        }
        return new String[]{musicNameDecode(p[0]), musicNameDecode(p[1]), musicNameDecode(p[3]), musicNameDecode(p[5])};
    }

    private static String musicNameDecode(String s) {
        Matcher m = Pattern.compile("~([0-9A-F]{2})").matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group(1), 16)));
        }
        m.appendTail(b);
        return b.toString();
    }

    /**
     * The title of a downloaded track, or the file name without its extension.
     */
    public String getMusicTitleFromFilename(String fileName) {
        String[] p = getMusicParts(fileName);
        if (p != null) {
            return p[0];
        }
        return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
    }

    public String getMusicArtistFromFilename(String fileName) {
        String[] p = getMusicParts(fileName);
        return p == null || p[2].isEmpty() ? null : p[2];
    }

    /**
     * The page of a downloaded track, which its credits name; null for other music.
     */
    public String getMusicUrlFromFilename(String fileName) {
        String[] p = getMusicParts(fileName);
        return p == null || p[3].isEmpty() ? null : p[3];
    }

    ///////////////////////////////////////////////////
    // VIDEO CACHE
    ///////////////////////////////////////////////////

    private VideoCache proxy;

    public synchronized VideoCache getProxy() {
        if (proxy == null) {
            proxy = new VideoCache(this, new File(getCacheDir(), "video-cache"));
        }
        return proxy;
    }

    /**
     * Keeps the online videos that have been played: a video is played from its copy once it has
     * been downloaded, from the server before.
     */
    public static class VideoCache {
        private final Context context;
        private final File folder;

        public VideoCache(Context context, File folder) {
            this.context = context;
            this.folder = folder;
        }

        public String getProxyUrl(String url) {
            final File file = new File(folder, Integer.toHexString(url.hashCode()) + ".mp4");
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            final File part = new File(folder, file.getName() + ".part");
            if (!part.exists()) {
                folder.mkdirs();
                Ion.with(context).load(url).write(part).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e == null) {
                            part.renameTo(file);
                        } else {
                            part.delete();
                        }
                    }
                });
            }
            return url;
        }
    }

    ///////////////////////////////////////////////////
    // GOOGLE ANALYTICS
    ///////////////////////////////////////////////////

    public enum TrackerName {
        APP_TRACKER, // this app's own
        TRACKER_BELLALIA, // shared by the stop-motion apps
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(
                    trackerId == TrackerName.TRACKER_BELLALIA ? "YOUR_BELLALIA_TRACKING_ID"
                            : "YOUR_TRACKING_ID"));
        }
        return mTrackers.get(trackerId);
    }

    public Tracker getAutoTracker() {
        return getTracker(TrackerName.APP_TRACKER);
    }
}
