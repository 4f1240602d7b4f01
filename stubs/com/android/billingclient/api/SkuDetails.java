// Stand-in for the Google Play Billing Library (not available here): an item's price.
// The stand-in store gives no prices, so none is ever made.
package com.android.billingclient.api;

public class SkuDetails {
    private String _sku;
    private String _price;

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }
}
