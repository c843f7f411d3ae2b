// Stand-in for Google Play Billing (billingclient), which is not served here: a product on sale.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        // Fixed here, unlike Play Billing's store price.
        return "0.99 €";
    }
}
