// Stand-in for Google Play Billing's BillingClient (billing 5.x API): no Play Store here. It answers from
// BillingStore in memory, at once on the calling thread; a purchase flow takes no payment and ends as
// USER_CANCELED with no purchase (posted to the main looper, as the real flow ends after the user acts).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here, unlike Play Billing, which uses it to bind to the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks here; Play Billing's build() throws IllegalArgumentException without a
         * listener or without enablePendingPurchases().
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called; in Play Billing
     * setup can fail, as with BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : ready ? params.productList : new ArrayList<QueryProductDetailsParams.Product>()) {
            ProductDetails details = BillingStore.product(product.productId, product.productType);
            if (details != null) found.add(details);
        }
        listener.onProductDetailsResponse(connectionResult(), found);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(connectionResult(),
                ready ? BillingStore.purchases(productType) : new ArrayList<Purchase>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return connectionResult();
        new Handler(Looper.getMainLooper()).post(() ->
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = ready ? BillingStore.purchase(params.getPurchaseToken()) : null;
        if (purchase != null) purchase.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(!ready ? connectionResult()
                : result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        listener.onConsumeResponse(!ready ? connectionResult()
                : result(BillingStore.remove(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
    }

    private BillingResult connectionResult() {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
