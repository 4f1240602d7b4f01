/*
 * Activity base that sells a one-time PRO item and a yearly subscription through the Play Billing
 * client and keeps the result in _productInfo. initBilling connects, and once setup reports OK,
 * _billingReady is set and the owned purchases of both types decide _isPro. getPrices asks for
 * both prices asynchronously and stores them as the answers arrive, and goPro requests them and
 * then shows the upgrade dialog. startPurchasePRO and startPurchaseYEAR launch the store flow,
 * whose outcome comes back in onPurchasesUpdated. Messages are shown as toasts posted to the UI
 * thread.
 */
package com.solvalin.gtcompose;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

public class BillingActivity extends Activity implements PurchasesUpdatedListener {

    /**
     * Shared result of the billing calls; the prices stay null until a price query answers.
     */
    public static class ProductInfo {
        public boolean _isPro = false;
        public String _proPrice = null;
        public String _yearPrice = null;
    }

    protected static final String SKU_PRO = "gtcompose_pro";
    protected static final String SKU_YEAR = "gtcompose_year";

    public ProductInfo _productInfo = new ProductInfo();

    private BillingClient _billingClient = null;
    /**
     * True only between a successful setup and a disconnect; getPrices and startPurchase check it
     * before they use the client.
     */
    private boolean _billingReady = false;

    // PRO comes from the store's answer alone: nothing of it is kept in prefs
    protected void loadPrefsBilling() {
    }

    protected void savePrefsBilling() {
    }

    // free until the store reports an owned item
    protected void checkForMe() {
        _productInfo._isPro = false;
    }

    protected void initBilling() {
        try {
            _billingClient = BillingClient.newBuilder(this).setListener(this).build();
            _billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    // After a setup error the flag stays false, so owned items are not read and
                    // purchases report the store as unavailable.
                    if (responseCode != BillingClient.BillingResponse.OK)
                        return;
                    _billingReady = true;
                    queryOwned();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    _billingReady = false;
                }
            });
        } catch (Throwable e) {

        }
    }

    private void queryOwned() {
        // Reads the purchases the client already knows about, one list per item type.
        Purchase.PurchasesResult inapp = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subs = _billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // If either query fails, _isPro is left as it was rather than reset.
        if (inapp.getResponseCode() != BillingClient.BillingResponse.OK
                || subs.getResponseCode() != BillingClient.BillingResponse.OK)
            return;
        // The in-app PRO item is checked first, and the subscription only when PRO is not owned;
        // finding neither clears _isPro through setPro(null).
        String sku = findSku(inapp.getPurchasesList(), SKU_PRO);
        if (sku == null)
            sku = findSku(subs.getPurchasesList(), SKU_YEAR);
        setPro(sku);
    }

    /**
     * Returns the wanted id itself on a match, or null for a null list or no match, so callers can
     * chain the two lookups.
     */
    private static String findSku(List<Purchase> purchases, String sku) {
        if (purchases == null)
            return null;
        for (Purchase p : purchases) {
            if (sku.equals(p.getSku()))
                return sku;
        }
        return null;
    }

    private void setPro(String sku) {
        _productInfo._isPro = (sku != null);
    }

    public void getPrices() {
        // Nothing is fetched before setup finishes or after a disconnect, and the prices in
        // _productInfo then keep their last values.
        if (_billingClient == null || !_billingReady)
            return;
        queryPrice(SKU_PRO, BillingClient.SkuType.INAPP);
        queryPrice(SKU_YEAR, BillingClient.SkuType.SUBS);
    }

    /**
     * Each call sends one request, and the answer is matched by id, so the right price field is
     * filled whichever request it came from.
     */
    private void queryPrice(String sku, String type) {
        try {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(sku)).setType(type).build();
            _billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null)
                        return;
                    for (SkuDetails details : skuDetailsList) {
                        if (SKU_PRO.equals(details.getSku()))
                            _productInfo._proPrice = details.getPrice();
                        else if (SKU_YEAR.equals(details.getSku()))
                            _productInfo._yearPrice = details.getPrice();
                    }
                }
            });
        } catch (Throwable e) {

        }
    }

    public void goPro() {
        try {
            // The price queries are asynchronous, so the dialog can open before the prices have
            // arrived.
            getPrices();
            new GoProDialog(this).show();
        } catch (Throwable e) {

        }
    }

    public void startPurchasePRO() {
        startPurchase(SKU_PRO, BillingClient.SkuType.INAPP);
    }

    public void startPurchaseYEAR() {
        startPurchase(SKU_YEAR, BillingClient.SkuType.SUBS);
    }

    /**
     * sku and type must match: PRO is an in-app item and YEAR is a subscription.
     */
    private void startPurchase(String sku, String type) {
        try {
            if (_billingClient == null || !_billingReady) {
                msg("The store is not available");
                return;
            }
            BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(type).build();
            // A non-OK code only means the flow could not start; the purchase outcome arrives
            // later in onPurchasesUpdated.
            int responseCode = _billingClient.launchBillingFlow(this, params);
            if (responseCode != BillingClient.BillingResponse.OK)
                msg("The purchase is not available");
        } catch (Throwable e) {

        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null)
            return;
        String sku = findSku(purchases, SKU_PRO);
        if (sku == null)
            sku = findSku(purchases, SKU_YEAR);
        if (sku == null)
            return;
        setPro(sku);
        msg("Thank you! PRO is unlocked");
    }

    /**
     * True when an active network is reported; a missing service or any error counts as no
     * connection.
     */
    protected boolean hasConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return (cm.getActiveNetworkInfo() != null);
        } catch (Throwable e) {
            return false;
        }
    }

    public void msg(final String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public void msgShort(final String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * The toast is posted with runOnUiThread, so msg and msgShort work from billing callbacks on
     * any thread; errors while showing it are swallowed.
     */
    private void showToast(final String text, final int duration) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(BillingActivity.this, text, duration).show();
                    } catch (Throwable e) {

                    }
                }
            });
        } catch (Throwable e) {

        }
    }
}
