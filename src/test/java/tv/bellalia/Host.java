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
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import tv.bellalia.service.MyFirebaseMessagingService;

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
