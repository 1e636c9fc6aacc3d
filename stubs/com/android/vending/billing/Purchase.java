// Stand-in for the in-app billing v3 helper's Purchase (see IabHelper); the stand-in store makes
// none.
package com.android.vending.billing;

public class Purchase {
    String mSku;
    String mOrderId;

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String toString() {
        return "PurchaseInfo: " + mSku + " " + mOrderId;
    }
}
