package app.iap

import billing.Purchase
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.calletro.iap.uni.play.impl.GoogleBillingHelper
import com.calletro.iap.uni.play.impl.LoadSkuDetailsForAllTypesAction
import com.calletro.iap.uni.play.impl.PurchaseAction
import com.calletro.iap.uni.play.impl.RestorePurchasesAction
import com.calletro.iap.uni.play.impl.RestorePurchasesForAllTypesAction
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap

/**
 * React Native module "CalletroIAPBridge": in-app purchases through Google Play Billing. Each method
 * hands its promise, wrapped in a PromiseCallback, to GoogleBillingHelper and runs its action there.
 */
class CalletroIAPBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /** Product details loaded so far, by product id; a purchase is made for one of them. */
    private val products = HashMap<String, ProductDetails>()

    override fun getName() = "CalletroIAPBridge"

    /** Restores the purchases of both types ("subs" and "inapp") as one array. */
    @ReactMethod
    fun restorePurchases(promise: Promise) {
        val callback = PurchasesRestoredCallback(promise)
        val answer = whenAnswered<Purchase>(2, callback, callback::onPurchasesRestored)
        execute(callback, RestorePurchasesForAllTypesAction(answer))
    }

    @ReactMethod
    fun restorePurchasesOfType(skuType: String, promise: Promise) =
        execute(PurchasesRestoredCallback(promise), RestorePurchasesAction(skuType))

    @ReactMethod
    fun acknowledgePurchase(purchaseToken: String, promise: Promise) =
        execute(PurchaseAcknowledgedCallback(promise)) { GoogleBillingHelper.acknowledgePurchase(purchaseToken) }

    @ReactMethod
    fun consumePurchase(purchaseToken: String, promise: Promise) =
        execute(PurchaseConsumedCallback(promise)) { GoogleBillingHelper.consumePurchase(purchaseToken) }

    /** [productIds] maps each product type to its product ids; resolves the details found, of every type. */
    @ReactMethod
    fun loadProducts(productIds: ReadableMap, promise: Promise) {
        val byType = productIds.toHashMap().mapValues { (type, ids) ->
            (ids as List<*>).map { QueryProductDetailsParams.Product.newBuilder().setProductId(it as String).setProductType(type).build() }
        }
        if (byType.isEmpty()) return promise.resolve(WritableNativeArray())
        val callback = object : PromiseCallback(promise) {}
        val answer = whenAnswered<ProductDetails>(byType.size, callback) { found ->
            promise.resolve(WritableNativeArray().apply { found.forEach { products[it.productId] = it; pushMap(map(it)) } })
        }
        execute(callback, LoadSkuDetailsForAllTypesAction(byType, answer))
    }

    /** Starts the purchase flow of a loaded product; resolves the bought purchases or rejects (code 1 when canceled). */
    @ReactMethod
    fun purchase(productId: String, promise: Promise) {
        val details = products[productId]
        val activity = reactApplicationContext.currentActivity
        if (details == null || activity == null) return promise.reject("E_PURCHASE", "No loaded product $productId or no activity.")
        execute(PurchasesRestoredCallback(promise), PurchaseAction(activity, details))
    }

    private fun execute(callback: PromiseCallback, action: () -> Unit) {
        GoogleBillingHelper.billingListener = callback
        GoogleBillingHelper.execute(reactApplicationContext, action)
    }

    /** A listener that settles [callback] once [count] answers are in: the first failed code rejects, else [done] gets every item. */
    private fun <T> whenAnswered(count: Int, callback: PromiseCallback, done: (List<T>) -> Unit): (BillingResult, List<T>) -> Unit {
        val items = ArrayList<T>()
        val codes = ArrayList<Int>()
        return { billingResult, found ->
            codes += billingResult.responseCode
            items += found
            if (codes.size == count) {
                val failed = codes.firstOrNull { it != BillingResponseCode.OK }
                if (failed == null) done(items) else callback.onBillingClientError(failed, GoogleBillingHelper.billingErrorMessage(failed))
            }
        }
    }

    private fun map(details: ProductDetails) = WritableNativeMap().apply {
        putString("productId", details.productId)
        putString("type", details.productType)
        putString("title", details.title)
        putString("description", details.description)
        details.oneTimePurchaseOfferDetails?.let {
            putString("price", it.formattedPrice)
            putDouble("priceAmountMicros", it.priceAmountMicros.toDouble())
            putString("currency", it.priceCurrencyCode)
        }
    }
}
