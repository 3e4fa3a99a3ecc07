package com.calletro.iap.uni.play.impl

import com.android.billingclient.api.e_2

internal class LoadSkuDetailsForAllTypesAction(
    private val byType: Map<String, List<e_2.b_2>>,
    private val listener: GoogleBillingHelper.SkuDetailsListener
) : () -> Unit {

    override fun invoke() {
        // Map keys are ignored, and the listener is handed to every list.
        for ((_, value) in byType)
            GoogleBillingHelper.loadSkuDetails(value, listener)
    }
}
