// Stand-in for the in-app billing v3 helper's SkuDetails (see IabHelper); the stand-in store
// gives none.
package com.android.vending.billing;

public class SkuDetails {
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
