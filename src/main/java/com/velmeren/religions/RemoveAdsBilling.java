/*
 * Runs a single in-app purchase that removes ads, through the Play Billing library, as one shared
 * instance. init connects the client; once connected it fetches the product's details, then the
 * purchase history, and the history reply checks current ownership and reports it to the listener.
 * launchPurchase starts checkout with the stored details, and completed purchases come back
 * through onPurchasesUpdated, which notifies the listener and acknowledges them. init must run
 * before any other call, since it sets the client, product id and listener.
 */
package com.velmeren.religions;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class RemoveAdsBilling implements AcknowledgePurchaseResponseListener, PurchaseHistoryResponseListener, PurchasesUpdatedListener {

    public interface BillingListener {
        void onAdsRemoved();
        void onAdsRemovedChecked(boolean adsRemoved);
        void onPurchaseCheckDone();
    }

    /**
     * Created on the first getInstance call and then reused, so the history query and its callers
     * share one client and listener.
     */
    private static RemoveAdsBilling instance;

    private BillingClient billingClient;
    private SkuDetails removeAdsPurchase;
    private String productId;
    private BillingListener listener;

    public static RemoveAdsBilling getInstance() {
        if (RemoveAdsBilling.instance == null) {
            RemoveAdsBilling.instance = new RemoveAdsBilling();
        }
        return RemoveAdsBilling.instance;
    }

    /**
     * Calling init again replaces the listener and builds a new client and connection; the earlier
     * client is not closed here.
     */
    public void init(Context appContext, BillingListener listener) {
        this.listener = listener;
        productId = appContext.getString(R.string.product_remove_ads_id);

        billingClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup starts the query chain; after a failed setup or a
                // disconnect the product details stay null, so launchPurchase does nothing.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * The acknowledgement result is ignored, whatever its response code.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }

    private void queryPurchases() {
        List<String> skuList = new ArrayList<> ();
        skuList.add(this.productId);
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Only a returned entry whose SKU equals the configured product id is stored, and each
        // such match starts a purchase history query.
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        String sku = details.getSku();
                        String price = details.getPrice();
                        if (productId.equals(sku)) {
                            removeAdsPurchase = details;

                            // The history listener is the shared instance, which is this object
                            // when it came from getInstance.
                            RemoveAdsBilling.this.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, RemoveAdsBilling.getInstance());
                        }
                    }
                }
            }
        });

    }

    /**
     * Silently returns until the product details have arrived; the outcome is delivered later to
     * onPurchasesUpdated.
     */
    public void launchPurchase(Activity activity) {
        if (removeAdsPurchase == null) {
            return;
        }
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(removeAdsPurchase)
                .build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK code with a list is handled; a cancellation or any other code leaves state
        // and listener untouched.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
        }
    }

    /**
     * Pending or other non-purchased states are skipped. The listener hears only about the
     * remove-ads product, but any purchased item not yet acknowledged is acknowledged, whatever
     * its SKU.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (productId.equals(purchase.getSku())) {
                listener.onAdsRemoved();
            }

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryList) {
        // The history list only gates the check; ownership is read from queryPurchases, and the
        // listener gets the result before onPurchaseCheckDone. On a failed history query the
        // listener is never called.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryList != null) {
            // Ads are removed if the product is currently owned.
            boolean adsRemoved = false;
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> ownedPurchases = purchasesResult.getPurchasesList();
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && ownedPurchases != null) {
                for (Purchase purchase : ownedPurchases) {
                    if (productId.equals(purchase.getSku())
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        adsRemoved = true;
                        break;
                    }
                }
            }
            listener.onAdsRemovedChecked(adsRemoved);
            listener.onPurchaseCheckDone();
            return;
        }
    }
}
