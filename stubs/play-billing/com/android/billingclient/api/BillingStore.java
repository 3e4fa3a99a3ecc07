// Stand-in only (no such class in Google Play Billing): the products and purchases that the stand-in
// BillingClient answers from. It is empty until a test's own call adds to them; nothing is bought here.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStore {
    private static final List<ProductDetails> PRODUCTS = new ArrayList<>();
    private static final Map<Purchase, String> PURCHASES = new LinkedHashMap<>();

    private BillingStore() {
    }

    /** Adds a product from its JSON (productId, type, title, description, oneTimePurchaseOfferDetails). */
    public static synchronized ProductDetails addProduct(String jsonProductDetails) throws JSONException {
        ProductDetails details = new ProductDetails(jsonProductDetails);
        PRODUCTS.add(details);
        return details;
    }

    /** Adds a purchase that queries of productType answer. */
    public static synchronized void addPurchase(String productType, Purchase purchase) {
        PURCHASES.put(purchase, productType);
    }

    public static synchronized void clear() {
        PRODUCTS.clear();
        PURCHASES.clear();
    }

    static synchronized ProductDetails product(String productId, String productType) {
        for (ProductDetails details : PRODUCTS)
            if (details.getProductId().equals(productId) && details.getProductType().equals(productType)) return details;
        return null;
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : PURCHASES.entrySet())
            if (entry.getValue().equals(productType)) found.add(entry.getKey());
        return found;
    }

    static synchronized Purchase purchase(String purchaseToken) {
        for (Purchase purchase : PURCHASES.keySet())
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        return null;
    }

    static synchronized boolean remove(String purchaseToken) {
        return PURCHASES.remove(purchase(purchaseToken)) != null;
    }
}
