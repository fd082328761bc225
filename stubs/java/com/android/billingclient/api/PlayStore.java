// The store behind the Google Play Billing stand-in (not the real library): a process-wide catalogue and owned purchases that answer unpaid unless a test says otherwise.
package com.android.billingclient.api;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static boolean purchaseNextFlow = false;
    private static int orderCount = 0;

    private PlayStore() {
    }

    // Test hook: puts a one-time product in the catalogue (replacing one with the same id).
    public static synchronized void addProduct(String productId, String title, String description,
            String formattedPrice, long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, currencyCode)));
    }

    // Test hook: the next billing flow for a known product answers OK with one PURCHASED purchase.
    public static synchronized void answerNextFlowWithPurchase() {
        purchaseNextFlow = true;
    }

    // Test hook: puts an owned, unacknowledged purchase of the product in the store.
    public static synchronized void addOwnedPurchase(String productId, int purchaseState) {
        owned.add(newPurchase(productId, purchaseState));
    }

    // Test hook: clears the catalogue, the owned purchases and the pending answer.
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        purchaseNextFlow = false;
    }

    static synchronized List<ProductDetails> findProducts(List<String> productIds) {
        List<ProductDetails> found = new ArrayList<>();
        for (String id : productIds) {
            ProductDetails details = catalogue.get(id);
            if (details != null && !found.contains(details)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized boolean knows(String productId) {
        return catalogue.containsKey(productId);
    }

    // Answers a flow for a known product: a new owned purchase if a test asked for one, else null (unpaid).
    static synchronized Purchase takeFlowAnswer(String productId) {
        if (!purchaseNextFlow) {
            return null;
        }
        purchaseNextFlow = false;
        Purchase purchase = newPurchase(productId, Purchase.PurchaseState.PURCHASED);
        owned.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned);
    }

    static synchronized boolean consume(String token) {
        int i = indexOf(token);
        if (i < 0) {
            return false;
        }
        owned.remove(i);
        return true;
    }

    static synchronized boolean acknowledge(String token) {
        int i = indexOf(token);
        if (i < 0) {
            return false;
        }
        owned.set(i, owned.get(i).acknowledged());
        return true;
    }

    private static int indexOf(String token) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(token)) {
                return i;
            }
        }
        return -1;
    }

    private static Purchase newPurchase(String productId, int purchaseState) {
        orderCount++;
        String orderId = String.format("GPA.0000-0000-0000-%05d", orderCount);
        String token = UUID.randomUUID().toString();
        String json = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + escape(productId)
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + purchaseState + "}";
        byte[] signature = new byte[256];
        random.nextBytes(signature);
        return new Purchase(orderId, productId, token, purchaseState, false, json,
                Base64.getEncoder().encodeToString(signature));
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
