/*
 * Wraps one lazily built Play BillingClient that all callers share. execute builds the client on
 * first use, connects it if needed and queues actions until setup finishes. The other public
 * methods use the client directly, so they belong inside actions passed to execute. Outcomes reach
 * the single billingListener, or a per-call listener for product and purchase queries. Failures
 * become a response code plus a readable message from billingErrorMessage.
 */
package com.calletro.iap.uni.play.impl

import android.app.Activity
import android.content.Context
import billing.Purchase
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * The app's one Play Billing client. Actions run once the client is connected; their outcomes go to
 * [billingListener], or to the listener an action passes.
 */
object GoogleBillingHelper {

    /**
     * Receives the outcomes of purchase flows, acknowledges and consumes. Items bought in a
     * purchase flow also arrive through onPurchasesRestored.
     */
    interface BillingListener {
        fun onPurchasesRestored(purchases: List<Purchase>)
        fun onPurchaseAcknowledged()
        fun onPurchaseConsumed(purchaseToken: String)
        fun onBillingClientError(responseCode: Int, message: String)
    }

    /**
     * Receives the BillingResult unjudged, so product query errors go to this listener and never
     * to reportError.
     */
    fun interface SkuDetailsListener {
        fun onSkuDetailsLoaded(billingResult: BillingResult, skuDetails: List<ProductDetails>)
    }

    /**
     * Like SkuDetailsListener, receives the BillingResult unjudged together with the mapped
     * purchases.
     */
    fun interface RestorePurchasesListener {
        fun onPurchasesRestored(billingResult: BillingResult, purchases: List<Purchase>)
    }

    /**
     * One listener serves every request: the last one set receives all later outcomes, whichever
     * request caused them. Reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingListener: BillingListener

    /**
     * Built once by execute and reused. The other methods call it directly, so execute must have
     * run first.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Actions waiting for a connection. A non-empty list means a startConnection call is under
     * way.
     */
    private val pendingActions = ArrayList<() -> Unit>()

    /** A purchase flow's outcome: the bought purchases, or the error (USER_CANCELED when the user leaves it). */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            // When the result is OK but the list is null, the else branch reports code 0, which
            // billingErrorMessage turns into "Unknown billing response code 0."
            billingListener.onPurchasesRestored(purchases.map(::toPurchase))
        } else {
            reportError(billingResult)
        }
    }

    /** Runs [action] now if the client is connected, else once it connects; a failed connection is reported instead. */
    fun execute(context: Context, action: () -> Unit) {
        // The application context is used so that the long-lived client holds no activity.
        if (!::billingClient.isInitialized) {
            billingClient = BillingClient.newBuilder(context.applicationContext)
                .setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        }
        if (billingClient.isReady) return action()
        pendingActions += action
        // Only the first queued action starts a connection; later ones just wait in the list. For
        // example, three calls while disconnected make one startConnection, and on success all
        // three run in order.
        if (pendingActions.size > 1) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The list is copied and cleared before the loop, so actions that call execute
                // again do not change the list being iterated.
                val actions = pendingActions.toList()
                pendingActions.clear()
                // A failed setup reports one error for the whole batch, and the queued actions are
                // dropped.
                if (billingResult.responseCode == BillingResponseCode.OK) actions.forEach { it() } else reportError(billingResult)
            }

            override fun onBillingServiceDisconnected() {
                // The next action connects again.
            }
        })
    }

    fun loadSkuDetails(products: List<QueryProductDetailsParams.Product>, listener: SkuDetailsListener) {
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params, listener::onSkuDetailsLoaded)
    }

    /**
     * The result here only tells whether the flow could start. What the user buys arrives later at
     * purchasesUpdatedListener.
     */
    fun launchBillingFlow(activity: Activity, skuDetails: ProductDetails) {
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build()
        val result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product)).build())
        if (result.responseCode != BillingResponseCode.OK) reportError(result)
    }

    fun queryPurchases(skuType: String, listener: RestorePurchasesListener) {
        billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
            listener.onPurchasesRestored(billingResult, purchases.map(::toPurchase))
        }
    }

    fun acknowledgePurchase(purchaseToken: String) {
        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()) {
            if (it.responseCode == BillingResponseCode.OK) billingListener.onPurchaseAcknowledged() else reportError(it)
        }
    }

    fun consumePurchase(purchaseToken: String) {
        // onPurchaseConsumed receives the token returned by the Play callback.
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { billingResult, token ->
            if (billingResult.responseCode == BillingResponseCode.OK) billingListener.onPurchaseConsumed(token) else reportError(billingResult)
        }
    }

    /**
     * Any code not listed, OK among them, gets the generic message with its number.
     */
    fun billingErrorMessage(responseCode: Int): String = when (responseCode) {
        BillingResponseCode.SERVICE_TIMEOUT -> "The request timed out before Google Play answered."
        BillingResponseCode.FEATURE_NOT_SUPPORTED -> "The Play Store on this device does not support the requested feature."
        BillingResponseCode.SERVICE_DISCONNECTED -> "The app is not connected to the Play Store service."
        BillingResponseCode.USER_CANCELED -> "The user canceled the purchase."
        BillingResponseCode.SERVICE_UNAVAILABLE -> "The Play Store service is unavailable."
        BillingResponseCode.BILLING_UNAVAILABLE -> "Billing is unavailable for this user or device."
        BillingResponseCode.ITEM_UNAVAILABLE -> "The product is not available for purchase."
        BillingResponseCode.DEVELOPER_ERROR -> "The billing API was called with invalid arguments."
        BillingResponseCode.ERROR -> "A fatal error occurred during the billing action."
        BillingResponseCode.ITEM_ALREADY_OWNED -> "The item is already owned."
        BillingResponseCode.ITEM_NOT_OWNED -> "The item is not owned by the user."
        else -> "Unknown billing response code $responseCode."
    }

    private fun reportError(billingResult: BillingResult) =
        billingListener.onBillingClientError(billingResult.responseCode, billingErrorMessage(billingResult.responseCode))

    /**
     * Only purchaseState PENDING gives isPending true; PURCHASED and UNSPECIFIED_STATE both give
     * false.
     */
    private fun toPurchase(purchase: com.android.billingclient.api.Purchase) = Purchase(
        purchase.products, purchase.orderId, purchase.purchaseToken, purchase.purchaseTime,
        purchase.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PENDING, purchase.isAcknowledged
    )
}
