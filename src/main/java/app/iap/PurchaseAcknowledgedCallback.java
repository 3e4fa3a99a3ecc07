/*
 * Logs a debug line, then resolves the wrapped React Native promise with true once a purchase
 * acknowledgement is reported.
 */
package app.iap;

import com.calletro.util.APLogger;
import com.facebook.react.bridge.Promise;

public final class PurchaseAcknowledgedCallback extends PromiseCallback {

    public PurchaseAcknowledgedCallback(Promise promise) {
        super(promise);
    }

    @Override
    public void onPurchaseAcknowledged() {
        APLogger.debug("CalletroIAPBridge", "Purchases was acknowledged.");
        getPromise().resolve(true);
    }
}
