// Stand-in for the Google Play Billing Library's BillingClient (the Play store can't be reached here).
// It connects, reports nothing owned and no prices, and refuses every purchase.
// Only a test's own call to setOwnedForTest makes it report an item as owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final Set<String> _owned = new HashSet<>();

    public static void setOwnedForTest(String sku) {
        _owned.add(sku);
    }

    public static void clearOwnedForTest() {
        _owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (String sku : _owned)
            list.add(new Purchase(sku));
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.ITEM_UNAVAILABLE;
    }
}
