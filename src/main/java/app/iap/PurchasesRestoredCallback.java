package app.iap;

import com.calletro.util.APLogger;
import com.calletro.util.logging.IAPLogger;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import billing.Purchase;

public final class PurchasesRestoredCallback extends PromiseCallback {

    public PurchasesRestoredCallback(Promise promise) {
        super(promise);
    }

    /**
     * purchases must not be null; an empty list logs 0 and resolves an empty array.
     */
    @Override
    public void onPurchasesRestored(List<Purchase> purchases) {
        IAPLogger logger = APLogger.getLogger();
        String message = purchases.size() + " purchases were restored.";
        Iterable source = purchases;
        // Capacity comes from the source, with 10 passed as the fallback.
        Collection summaries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(source, 10));

        // Collect a summary of each restored purchase for the log entry.
        for (Object item : source) {
            summaries.add(((Purchase) item).getSummary());
        }

        // The summary log is written before any purchase is mapped for the result.
        logger.debug("CalletroIAPBridge", message, MapsKt.mapOf(TuplesKt.to("purchases", summaries)));
        WritableNativeArray result = new WritableNativeArray();
        Iterator iterator = purchases.iterator();

        while (iterator.hasNext()) {
            Purchase purchase = (Purchase) iterator.next();
            // Mapped in list order, so the resolved array keeps the restored order.
            result.pushMap(PurchaseMapper.wrap(purchase));
        }

        getPromise().resolve(result);
    }
}
