package tv.bellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.koushikdutta.ion.Ion;

import java.io.FilenameFilter;

/**
 * Static helpers shared by the screens: preferences, counters and device checks.
 */
public class UtilsBellaLia {

    // project folders carry [size][fps] in their names
    public static FilenameFilter filterFolder = new NonJpgBracketFilter();

    /**
     * Base URL of the app's server; the preference "server_url" points it elsewhere.
     */
    public static String getServerUrl(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("server_url",
                "http://127.0.0.1:7979");
    }

    /**
     * Sets the working folders; every project is a sub-folder of tempFolder (null when the
     * storage is not there).
     */
    public static void applicationInit(Activity act) {
        ((Global) act.getApplicationContext()).tempFolder = act.getExternalFilesDir(null);
    }

    ///////////////////////////////////////////////////
    // PREFERENCES
    ///////////////////////////////////////////////////

    public static void setPreference(Context c, String key, boolean value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    public static void setAlreadyRated(Context c) {
        setPreference(c, "ALREADY_RATED", true);
    }

    public static int getNumberOfVideosCreated(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("NUMBER_OF_VIDEOS_CREATED", 0);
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
}
