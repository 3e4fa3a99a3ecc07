/*
 * Checks the in-app purchase bridge as JS would call it, through a React instance built on the
 * Robolectric application, with purchases and products seeded into BillingStore. Each call hands
 * the module an Answer and reads what it resolved or rejected with. BillingStore is emptied after
 * every test.
 */
package app.iap

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.Purchase
import com.calletro.app.CalletroReactPackage
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalletroIAPBridgeTest {
    /** The JS side of one call: what it was resolved with, or its rejection as "code: message". */
    class Answer : Promise {
        /**
         * Stays null when the call rejected or has not answered yet.
         */
        var value: Any? = null
        var rejection: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String) { rejection = "$code: $message" }
        override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)
    }

    private val host = ReactInstanceManager(RuntimeEnvironment.getApplication(), listOf(CalletroReactPackage()))
    /**
     * JUnit builds a new instance for each test, so every test gets its own host and module.
     */
    private val iap = host.currentReactContext.getNativeModule(CalletroIAPBridge::class.java)

    /**
     * Returns the Answer after the call, so tests can read value or rejection right away when the
     * module answers synchronously.
     */
    private fun call(method: (Answer) -> Unit) = Answer().also(method)

    /**
     * Seeds an unacknowledged one-time purchase of "coins" with the given token; the restored map
     * below mirrors these JSON fields.
     */
    private fun addPurchase(token: String) = BillingStore.addPurchase("inapp",
        Purchase("""{"orderId":"GPA.1","productId":"coins","purchaseTime":1700000000000,"purchaseToken":"$token","acknowledged":false}""", "sig"))

    @After
    fun clear() = BillingStore.clear()

    @Test
    fun restoreResolvesTheMappedPurchasesOfAllTypesOrOne() {
        // An empty store resolves an empty array, not a rejection.
        assertEquals(listOf<Any>(), (call(iap::restorePurchases).value as ReadableArray).toArrayList())
        addPurchase("tok-1")

        val restored = (call { iap.restorePurchasesOfType("inapp", it) }.value as ReadableArray).toArrayList()
        // purchaseTime comes back as 1.7e12 because React array and map numbers are doubles; the
        // single productId is wrapped in productIds.
        assertEquals(listOf(mapOf("productIds" to listOf("coins"), "orderId" to "GPA.1", "purchaseToken" to "tok-1",
            "purchaseTime" to 1.7e12, "pending" to false, "acknowledged" to false)), restored)
        assertEquals(1, (call(iap::restorePurchases).value as ReadableArray).size())
        // Restoring by type filters the results, so the inapp purchase is absent from subs.
        assertEquals(0, (call { iap.restorePurchasesOfType("subs", it) }.value as ReadableArray).size())
    }

    @Test
    fun acknowledgeResolvesTrueAndConsumeTheToken() {
        addPurchase("tok-2")
        assertEquals(true, call { iap.acknowledgePurchase("tok-2", it) }.value)
        // Consuming resolves with the token that was consumed.
        assertEquals("tok-2", call { iap.consumePurchase("tok-2", it) }.value)
    }

    @Test
    fun aBillingErrorRejectsWithTheMessageOfItsCode() {
        val answer = call { iap.consumePurchase("unknown", it) }
        assertNull(answer.value)
        // The rejection text is the billing response code followed by its message.
        assertEquals("8: The item is not owned by the user.", answer.rejection)
    }

    @Test
    fun productDetailsLoadForEachTypeAndAPurchaseFlowEndsUnpaid() {
        BillingStore.addProduct("""{"productId":"coins","type":"inapp","title":"Coins","description":"100 coins",
            "oneTimePurchaseOfferDetails":{"formattedPrice":"€1.99","priceAmountMicros":1990000,"priceCurrencyCode":"EUR"}}""")
        BillingStore.addProduct("""{"productId":"monthly","type":"subs","title":"Monthly","description":"All films"}""")
        val ids = WritableNativeMap().apply {
            putArray("inapp", WritableNativeArray().apply { pushString("coins") })
            putArray("subs", WritableNativeArray().apply { pushString("monthly"); pushString("yearly") })
        }

        // "yearly" is asked for but unknown to the store, so only two products load, keyed here by
        // productId.
        val loaded = (call { iap.loadProducts(ids, it) }.value as ReadableArray).toArrayList().associateBy { (it as Map<*, *>)["productId"] }
        assertEquals(setOf("coins", "monthly"), loaded.keys)
        assertEquals(mapOf("productId" to "coins", "type" to "inapp", "title" to "Coins", "description" to "100 coins",
            "price" to "€1.99", "priceAmountMicros" to 1990000.0, "currency" to "EUR"), loaded["coins"])
        assertEquals("subs", (loaded["monthly"] as Map<*, *>)["type"])
        // An empty id map resolves an empty list.
        assertEquals(0, (call { iap.loadProducts(WritableNativeMap(), it) }.value as ReadableArray).size())

        // Resuming the host with an activity gives the module one to launch the purchase flow
        // from.
        host.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val purchase = call { iap.purchase("coins", it) }
        // Nothing has rejected yet, because the outcome arrives only once the main looper runs.
        assertNull(purchase.rejection)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(purchase.value)
        assertEquals("1: The user canceled the purchase.", purchase.rejection)
    }
}
