/*
 * When invoked, issues two purchase queries, first for "subs" and then for "inapp", and both
 * report to the same listener.
 */
package com.calletro.iap.uni.play.impl

internal class RestorePurchasesForAllTypesAction(
    private val listener: GoogleBillingHelper.RestorePurchasesListener
) : () -> Unit {

    override fun invoke() {
        GoogleBillingHelper.queryPurchases("subs", listener)
        GoogleBillingHelper.queryPurchases("inapp", listener)
    }
}
