/*
 * Logs a debug line, then resolves the wrapped React Native promise with the consumed purchase's
 * token.
 */
package app.iap;

import com.calletro.util.APLogger;
import com.facebook.react.bridge.Promise;

public final class PurchaseConsumedCallback extends PromiseCallback {

    public PurchaseConsumedCallback(Promise promise) {
        super(promise);
    }

    @Override
    public void onPurchaseConsumed(String purchaseToken) {
        APLogger.debug("CalletroIAPBridge", "Purchase consumed.");
        getPromise().resolve(purchaseToken);
    }
}
