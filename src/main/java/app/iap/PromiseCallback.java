package app.iap;

import com.calletro.iap.uni.play.impl.GoogleBillingHelper;
import com.calletro.util.APLogger;
import com.facebook.react.bridge.Promise;

import java.util.List;

import billing.Purchase;

/**
 * Settles a JS promise with the billing outcome its subclass answers; any billing error rejects it
 * with the response code and its message.
 */
public abstract class PromiseCallback implements GoogleBillingHelper.BillingListener {

    private final Promise promise;

    public PromiseCallback(Promise promise) {
        this.promise = promise;
    }

    public final Promise getPromise() {
        return promise;
    }

    @Override
    public void onPurchasesRestored(List<Purchase> purchases) {
    }

    @Override
    public void onPurchaseAcknowledged() {
    }

    @Override
    public void onPurchaseConsumed(String purchaseToken) {
    }

    @Override
    public void onBillingClientError(int responseCode, String message) {
        APLogger.error("CalletroIAPBridge", message);
        promise.reject(String.valueOf(responseCode), message);
    }
}
