// Stand-in for Google Play Billing's ProductDetailsResponseListener (not the real library): told the details of the asked products.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
