// Stand-in for Google Play Billing's ProductDetails (not the real library): title, description and one-time price of a PlayStore product.
package com.android.billingclient.api;

/**
 * Built from fields and holding only a one-time offer, while the Play Billing class is built from
 * the product's JSON and also gives a name, a product type and subscription offers.
 */
public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String title, String description, OneTimePurchaseOfferDetails oneTimeOffer) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = oneTimeOffer;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }
}
