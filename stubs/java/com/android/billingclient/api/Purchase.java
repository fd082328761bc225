// Stand-in for Google Play Billing's Purchase (not the real library): an immutable record of one purchase made in the PlayStore.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String orderId;
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String originalJson;
    private final String signature;

    Purchase(String orderId, String productId, String purchaseToken, int purchaseState,
            boolean acknowledged, String originalJson, String signature) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    Purchase acknowledged() {
        return new Purchase(orderId, productId, purchaseToken, purchaseState, true, originalJson, signature);
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    // Two answers about the same purchase are equal (the caller keeps purchases in a HashSet).
    @Override
    public boolean equals(Object o) {
        // Compares originalJson alone, while Play Billing also compares the signature.
        // acknowledged() keeps the same JSON, so a purchase and its acknowledged copy are equal
        // here. Play Billing reads the acknowledged flag from that JSON, so the two would differ
        // there.
        return (o instanceof Purchase) && ((Purchase)o).originalJson.equals(originalJson);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
