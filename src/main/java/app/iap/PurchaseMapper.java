/*
 * Copies the fields of a billing.Purchase into a WritableNativeMap, with its product ids as a
 * string array, in the shape a React Native promise can resolve with.
 */
package app.iap;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import billing.Purchase;

/**
 * Turns a purchase into the map JS receives.
 */
public final class PurchaseMapper {

    /**
     * Private, so the class is used only through its static wrap.
     */
    private PurchaseMapper() {
    }

    public static WritableMap wrap(Purchase purchase) {
        WritableArray productIds = new WritableNativeArray();
        for (String productId : purchase.getProductIds()) {
            productIds.pushString(productId);
        }
        WritableMap map = new WritableNativeMap();
        map.putArray("productIds", productIds);
        map.putString("orderId", purchase.getOrderId());
        map.putString("purchaseToken", purchase.getPurchaseToken());
        // React maps hold numbers as doubles; a long time value stays exact up to 2^53.
        map.putDouble("purchaseTime", purchase.getPurchaseTime());
        map.putBoolean("pending", purchase.isPending());
        map.putBoolean("acknowledged", purchase.isAcknowledged());
        return map;
    }
}
