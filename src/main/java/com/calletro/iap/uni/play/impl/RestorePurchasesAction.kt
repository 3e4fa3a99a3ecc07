/*
 * When invoked, queries purchases of one type and sends the outcome to
 * GoogleBillingHelper.billingListener. On an OK response code the listener gets the purchase list;
 * for any other code it gets that code together with a message built from it.
 */
package com.calletro.iap.uni.play.impl

import com.android.billingclient.api.BillingClient

internal class RestorePurchasesAction(
    private val skuType: String
) : () -> Unit {

    override fun invoke() {
        GoogleBillingHelper.queryPurchases(
            skuType,
            { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    GoogleBillingHelper.billingListener.onPurchasesRestored(purchases)
                } else {
                    val message = GoogleBillingHelper.billingErrorMessage(billingResult.responseCode)
                    GoogleBillingHelper.billingListener.onBillingClientError(billingResult.responseCode, message)
                }
            })
    }
}
