// Stand-in for the Google Play Billing Library (not available here): an owned item.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String _sku;

    /**
     * Only an item id, unlike the library's JSON-and-signature constructor.
     */
    Purchase(String sku) {
        _sku = sku;
    }

    public String getSku() {
        return _sku;
    }

    public static class PurchasesResult {
        private final int _responseCode;
        private final List<Purchase> _list;

        PurchasesResult(int responseCode, List<Purchase> list) {
            _responseCode = responseCode;
            _list = list;
        }

        public int getResponseCode() {
            return _responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return _list;
        }
    }
}
