/*
 * Wraps a deferred call that starts the billing flow for one product from the given activity when
 * invoked.
 */
package com.calletro.iap.uni.play.impl

import android.app.Activity

import com.android.billingclient.api.ProductDetails

internal class PurchaseAction(
    private val activity: Activity,
    private val skuDetails: ProductDetails
) : () -> Unit {

    override fun invoke() {
        GoogleBillingHelper.launchBillingFlow(activity, skuDetails)
    }
}
