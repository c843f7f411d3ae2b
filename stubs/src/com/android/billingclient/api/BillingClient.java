// Stand-in for Google Play Billing (billingclient), which is not served here. It answers unpaid:
// the connection is OK, every product asked for is described, the purchase history is empty and
// nothing is owned, so a billing flow ends cancelled. Only a test's own call to setProductBought
// makes a product owned; a flow for it then reports its PURCHASED purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    /** Owned purchases by product id; empty unless a test has set a product bought. */
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: makes the product owned (a new, unacknowledged purchase) or not owned. */
    public static void setProductBought(String sku, boolean bought) {
        if (bought) {
            ownedPurchases.put(sku, new Purchase(sku, Purchase.PurchaseState.PURCHASED, "token-" + sku));
        } else {
            ownedPurchases.remove(sku);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases; the library's build throws
         * IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Connects at once; the listener is told on the main thread, as with the real service. */
    public void startConnection(final BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * Calls back before returning, where the library answers later; okResult in the tests depends
     * on this.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK),
                new ArrayList<PurchaseHistoryRecord>());
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(ownedPurchases.values()));
    }

    /** Ends unpaid (cancelled) unless the product is owned; then reports its purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The purchase listener is called before this method returns, while the library first
        // shows its purchase screen and reports later.
        Purchase purchase = ownedPurchases.get(params.skuDetails.getSku());
        if (purchase == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return new BillingResult(BillingResponseCode.USER_CANCELED);
        }
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : ownedPurchases.values()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }
}
