// Stand-in for Google Play Billing's BillingClient (not the real library): connects to the in-process PlayStore and answers every call on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored in this stub; the real client needs this call before build() so that pending
         * purchases can be delivered.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Marks the client ready and reports OK on the calling thread before returning. It never fails
     * and never reports a disconnect, unlike the real client, which binds to the Play service
     * asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
            return;
        }
        List<String> ids = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            if (ProductType.INAPP.equals(product.getProductType())) {
                ids.add(product.getProductId());
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), PlayStore.findProducts(ids));
    }

    /**
     * Shows no purchase screen. The answer queued in PlayStore reaches the purchases listener
     * before this method returns, whereas the real client returns first and delivers the outcome
     * later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
        if (list == null || list.size() != 1 || list.get(0).getProductDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        String productId = list.get(0).getProductDetails().getProductId();
        if (!PlayStore.knows(productId)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        Purchase purchase = PlayStore.takeFlowAnswer(productId);
        if (purchase == null) {
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
            return;
        }
        List<Purchase> purchases = ProductType.INAPP.equals(params.getProductType())
                ? PlayStore.ownedPurchases() : new ArrayList<>();
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        if (!ready) {
            listener.onConsumeResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), token);
            return;
        }
        int code = PlayStore.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        listener.onConsumeResponse(result(code), token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED));
            return;
        }
        int code = PlayStore.acknowledge(params.getPurchaseToken())
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        listener.onAcknowledgePurchaseResponse(result(code));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
