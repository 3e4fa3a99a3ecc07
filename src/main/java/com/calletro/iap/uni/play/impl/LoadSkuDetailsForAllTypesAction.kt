/*
 * Acts as a no-argument function that calls GoogleBillingHelper.loadSkuDetails once for each map
 * entry, passing that entry's product list and the shared listener; the map keys are ignored.
 */
package com.calletro.iap.uni.play.impl

import com.android.billingclient.api.QueryProductDetailsParams

internal class LoadSkuDetailsForAllTypesAction(
    private val byType: Map<String, List<QueryProductDetailsParams.Product>>,
    private val listener: GoogleBillingHelper.SkuDetailsListener
) : () -> Unit {

    override fun invoke() {
        for ((_, value) in byType)
            GoogleBillingHelper.loadSkuDetails(value, listener)
    }
}
