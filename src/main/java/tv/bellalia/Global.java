package tv.bellalia;

import android.app.Application;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;

/**
 * The application: state shared by every screen. One codebase makes several apps, told apart by
 * the package name (the applicationId).
 */
public class Global extends Application {

    // working folders
    public File tempFolder;
    public File tempProjectFolder;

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
