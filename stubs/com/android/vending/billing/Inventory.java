// Stand-in for the in-app billing v3 helper's Inventory (see IabHelper): it holds no purchase and
// no product details.
package com.android.vending.billing;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
