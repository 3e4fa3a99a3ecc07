/*
 * Converts restored purchases into a React Native array and resolves the wrapped promise with it.
 * It first logs one debug entry with the purchase count and every purchase's summary. The list is
 * walked twice: once for the summaries, then once to map each purchase through PurchaseMapper.
 */
package app.iap;

import com.calletro.util.APLogger;
import com.calletro.util.logging.IAPLogger;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.Purchase;

public final class PurchasesRestoredCallback extends PromiseCallback {

    public PurchasesRestoredCallback(Promise promise) {
        super(promise);
    }

    @Override
    public void onPurchasesRestored(List<Purchase> purchases) {
        IAPLogger logger = APLogger.getLogger();
        String message = purchases.size() + " purchases were restored.";
        List<String> summaries = new ArrayList<>(purchases.size());

        // Collect a summary of each restored purchase for the log entry.
        for (Purchase purchase : purchases) {
            summaries.add(purchase.getSummary());
        }

        logger.debug("CalletroIAPBridge", message, Collections.singletonMap("purchases", summaries));
        WritableNativeArray result = new WritableNativeArray();

        for (Purchase purchase : purchases) {
            result.pushMap(PurchaseMapper.wrap(purchase));
        }

        // An empty list still resolves, with an empty array.
        getPromise().resolve(result);
    }
}
