/*
 * Handles a promo-code reply. A failure or an unrecognised reply shows a long failure toast. A
 * redemption reply opens the activity's post-promo dialog and stores a true preference flag.
 */
package tv.bellalia;

import android.content.res.Resources;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;

import tv.bellalia.view.ToastCustomed;

final class PromoCodeCallback implements FutureCallback<String> {
	final ActivityIAPBase activity;
	final Resources resources;

	PromoCodeCallback(ActivityIAPBase activity, Resources resources) {
		this.activity = activity;
		this.resources = resources;
	}

	@Override
	public void onCompleted(Exception e, String result) {
		if(e != null) {
			e.printStackTrace();
			ToastCustomed.makeText(activity, resources.getString(R.string.enter_promo_failed), Toast.LENGTH_LONG).show();
		} else {
			// This check runs first, so a reply matching both phrases gets the dialog with true.
			// This phrase lacks the period that the next check needs.
			if(result.contains("appoftheday is redeemed")) {
				activity.showDialogAfterPromoCode(true);
				UtilsBellaLia.setPreference(activity, "PROMO_CODE_PRO_test1234", true);
			} else if (result.contains("is redeemed.")) {
				activity.showDialogAfterPromoCode(false);
				UtilsBellaLia.setPreference(activity, "PROMO_CODE_PRO_test1234", true);
			} else {
				ToastCustomed.makeText(activity, resources.getString(R.string.enter_promo_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
}
