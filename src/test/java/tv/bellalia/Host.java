package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;

import tv.bellalia.service.MyFirebaseMessagingService;
import tv.bellalia.stub.ReplacementServer;

/**
 * What the device does for the app under Robolectric, and small lookups for the tests.
 */
public class Host {
    /** An installed app is signed; Robolectric's package has no signature. */
    public static void signApp(Context app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
    }

    /** Installs an app whose activity opens the links of this scheme (the YouTube app, a store). */
    public static void installApp(Context app, String packageName, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Open");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The user has a Google account, and the app holds no YouTube token yet. */
    public static void googleAccount(Context app) {
        Account account = new Account("maker@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/youtube", "token-1");
        UtilsYoutube.token = null;
    }

    /**
     * The system's account picker, which Robolectric's AccountManager lacks: the user picks the
     * first account of the type, and its token is given (use with @Config(shadows = ...)).
     */
    @Implements(AccountManager.class)
    public static class AccountPicker extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
                String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            Account account = getAccountsByType(accountType)[0];
            return getAuthToken(account, authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
    }

    /** The system's media scanner: the test hands its result to the client that the app gave. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        static String[] paths;
        static MediaScannerConnection.OnScanCompletedListener client;

        @Implementation
        protected static void scanFile(Context c, String[] p, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener l) {
            paths = p;
            client = l;
        }
    }

    /** Firebase hands a push message to the app's messaging service. */
    public static void push(String firebaseData) {
        Intent message = new Intent().putExtra("from", "sender").putExtra("firebase_data", firebaseData);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /** Runs ffmpeg with these arguments, as the tests make their clips and pictures. */
    public static void ffmpeg(String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** What ffprobe reads of these entries (frames counted), one value a comma, one section a line. */
    public static String ffprobe(String source, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", entries,
                "-of", "csv=p=0", source).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    /** Starts the replacement server over this data folder on a free port, and points the app at it. */
    public static ReplacementServer serve(Context app, File data) throws IOException {
        ReplacementServer server = new ReplacementServer(data, 0);
        server.start();
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** The text of the latest toast. */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Draws the screen as the device does, and keeps a picture of it in target/. */
    public static void shot(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** Runs the main looper until the condition holds, while other threads (network) work. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing this text, as a user finds a button. */
    public static View withText(View v, CharSequence text) {
        if (v instanceof TextView && text.toString().equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
