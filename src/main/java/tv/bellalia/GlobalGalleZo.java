package tv.bellalia;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.JsonObject;

import tv.bellalia.gallezo.ToastForCoins;
import tv.bellalia.gallezo.UtilsGalleZo;

/**
 * GalleZo helpers shared by its screens: the coins that new library objects cost, and the check
 * of the store server's replies.
 */
public class GlobalGalleZo {

    public static void showCoinsInToast(Activity activity) {
        ToastForCoins.makeText(activity, "" + UtilsGalleZo.getCoins(activity), Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the balance allows the change (a negative delta spends); otherwise the notice
     * that addCoins gives for a refused spending.
     */
    public static boolean checkCoins(Context c, long delta) {
        if (UtilsGalleZo.getCoins(c) + delta >= 0) {
            return true;
        }
        ToastForCoins.makeText(c, "Failed - No", Toast.LENGTH_LONG).show();
        return false;
    }

    public static void consumeCoins(Context c, long delta) {
        UtilsGalleZo.addCoins(c, delta);
    }

    public static boolean getRememberedDoubleCoins(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("SP_DOUBLE_COINS", false);
    }

    /**
     * The server replies {"success":true, ...} when it did what was asked.
     */
    public static boolean checkServerResult(JsonObject result) {
        return result != null && result.has("success") && result.get("success").getAsBoolean();
    }
}
