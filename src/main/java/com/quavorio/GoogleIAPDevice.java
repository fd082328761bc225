/*
 * Wraps the Google Play Billing client so that game code can define products from an XML
 * description, read their prices, buy them and collect finished purchases. init parses the XML
 * into the products list, restores saved counts of uncollected purchases and starts a billing
 * connection. Once connected, product details are queried, then owned purchases, and each purchase
 * is consumed or acknowledged through handlePurchase and onConsumeFinished. Billing callbacks only
 * queue results in pendingCallbacks, and update, called from the main thread, retries setup,
 * refreshes data and delivers those results through the native callbacks. The game reads pending
 * purchase counts and calls finishPurchase or finishPendingPurchase, which lower and persist them.
 */
package com.quavorio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.Xml;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// In-app purchasing wrapper around the Google Play billing client.

// IMPORTANT: All native callbacks MUST be done inside the main thread.
// This class copies data from the billing callbacks into queues that are collected by the main
// thread in update(), which then performs the relevant native callbacks.
public class GoogleIAPDevice implements com.android.billingclient.api.PurchasesUpdatedListener, com.android.billingclient.api.PurchasesResponseListener {
    private static final String TAG = "IAPDevice";

    // Invalid/null setupResultCode.
    private static final int INVALID_SETUP_RESULT_CODE = -1;

    /**
     * Used for the private save directory, building the billing client, launching the purchase
     * screen and reading the connectivity service.
     */
    private final Activity activity;

    // The current result of trying to set up Google IAP.
    private int setupResultCode = INVALID_SETUP_RESULT_CODE;

    /**
     * The one product whose purchase screen startPurchase has launched; every path that reports
     * its result sets it back to null, and while it is set new purchases are refused and purchase
     * queries are deferred.
     */
    private Product currentPurchase = null;

    /**
     * Ordinals are returned to native code by getPurchaseState, so STATE_PURCHASED is 0 and
     * STATE_NOT_PURCHASED is 1; reordering the constants changes the values native code sees.
     */
    enum PurchaseState {
        STATE_PURCHASED, // A non-consumable that has been purchased
        STATE_NOT_PURCHASED, // Not purchased yet; consumables always stay in this state
    }

    /**
     * Only ordinals of these values reach native code, through postResult and restorePurchases, so
     * the declaration order is part of the contract with the native side.
     */
    enum PurchaseResult {
        OK,
        NetworkUnavailable,
        PurchaseInProgress,
        Failed,
        Cancelled,
        PendingPayment,
        Restored,
    }

    /**
     * Becomes Initialized only when a product details query succeeds, and falls back to
     * NotInitialized when one fails.
     */
    enum LoadState { NotInitialized, Initialized }

    /**
     * Display data copied from the Play product details; price is the store's formatted string,
     * while priceAmount is the numeric amount in whole currency units.
     */
    static class ProductDetails {
        String title;
        String description;
        String price;
        float priceAmount;
        String currencyCode;
    }

    // Information about one product. The list of products is guarded by synchronized(products).
    static class Product {
        /**
         * A new product starts not purchased, with no store details and no uncollected purchases;
         * details are filled in later by querySkuDetails and the count by loadPurchaseCounts.
         */
        Product(int _id, String _sku, boolean _consumable)
        {
            id = _id;
            sku = _sku;
            consumable = _consumable;
            purchaseState = PurchaseState.STATE_NOT_PURCHASED;
            skuDetails = null;
            productDetails = null;
            pendingCount = 0;
            pending = false;
        }

        int id;
        String sku;
        boolean consumable;
        PurchaseState purchaseState;
        /**
         * The store's own details object, which launchBillingFlow needs; it stays null until a
         * details query returns a one-time offer for this sku, and startPurchase fails while it is
         * null.
         */
        com.android.billingclient.api.ProductDetails skuDetails;
        ProductDetails productDetails;
        int pendingCount; // # of purchases that have been made but not yet finished by the game
        /**
         * True while Play reports a payment for this product as pending; a later failed update for
         * the current purchase is then reported as Cancelled instead of Failed.
         */
        boolean pending;
    }

    /**
     * result holds a PurchaseResult ordinal, ready to be passed unchanged to
     * nativeCallbackPurchaseComplete.
     */
    static class PendingCallback {
        int productId;
        int result;

        public PendingCallback(int _productId, int _result) {
            productId = _productId;
            result = _result;
        }
    }

    // Any methods that can be called asynchronously must be synchronized.
    private final Set<Purchase> consumingPurchases = new HashSet<>();
    /**
     * Filled once by parseIapXml and never reordered, so lookups by id or sku are linear scans
     * that return the first match.
     */
    private final List<Product> products = new ArrayList<>(); // TODO: Use a HashMap for faster IAP
                                                              // lookup?

    // This holds purchases that have finished through the GooglePlay callback but not yet through
    // the main thread yet.
    private final List<PendingCallback> pendingCallbacks = new ArrayList<>();

    // Product ids of unfinished purchases, one entry per purchase.
    private final List<Integer> pendingPurchaseIds = new ArrayList<>();

    //
    // States
    //
    private boolean connected;
    /**
     * Set before an async connection attempt and cleared by its callbacks, so update does not
     * start a second attempt while one is running.
     */
    private boolean setupInProgress;
    /**
     * Milliseconds counted down by update; at zero a connected device re-queries product details.
     * 1000 * 60 * 60 gives 3,600,000 ms.
     */
    private float refreshTimer = 1000.0f * 60.0f * 60.0f; // 1 hour
    /**
     * Milliseconds counted down by update while there is network; 1000 * 10 gives 10,000 ms
     * between setup attempts.
     */
    private float setupRetryTimer = 1000.0f * 10.0f; // 10 seconds
    private LoadState state = LoadState.NotInitialized;

    // File to store current purchase counts
    private File saveFile = null;

    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * Marks that owned purchases may be out of date; update re-queries them once the device is
     * loaded, connected and no purchase is running, and clears the flag when it does.
     */
    private boolean inventoryStale = false;

    /**
     * The save file lives in the app's private directory. The client reports purchase updates to
     * this object, and enablePendingPurchases lets purchases arrive in the PENDING state that
     * onPurchasesUpdated handles. No connection is made here; init starts it.
     */
    public GoogleIAPDevice(Activity activity) {
        this.activity = activity;
        saveFile = new File(activity.getDir("ioiap", Context.MODE_PRIVATE), "ioiap");

        Log.d(TAG, "Creating Billing client.");
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Asks Play for details of the given products. A successful response stores them on the
     * matching products, triggers a purchase query and marks the device Initialized; a failure
     * marks it NotInitialized, so isLoaded stays false until a later query succeeds.
     */
    private void querySkuDetails(
            List<com.android.billingclient.api.QueryProductDetailsParams.Product> productList) {
        com.android.billingclient.api.QueryProductDetailsParams.Builder
                skuDetailsParamsBuilder = com.android.billingclient.api.QueryProductDetailsParams.newBuilder();

        skuDetailsParamsBuilder.setProductList(productList);

        billingClient.queryProductDetailsAsync(
                skuDetailsParamsBuilder.build(), new com.android.billingclient.api.ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(
                            com.android.billingclient.api.BillingResult billingResult,
                            List<com.android.billingclient.api.ProductDetails> skuDetailsList) {
                        // Process the result.
                        synchronized (GoogleIAPDevice.this) {
                            int responseCode = billingResult.getResponseCode();
                            if ((skuDetailsList != null) && (responseCode == BillingClient.BillingResponseCode.OK)) {
                                for (com.android.billingclient.api.ProductDetails skuDetails : skuDetailsList) {
                                    // Details for a sku that has no entry in the XML are skipped
                                    // with a warning.
                                    Product prod = findProductBySku(skuDetails.getProductId());
                                    if (prod == null) {
                                        Log.w(TAG, "querySkuDetailsAsync(): Product '" + skuDetails.getProductId() + "' was not found.");
                                        continue;
                                    }

                                    com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails oneOffer = skuDetails.getOneTimePurchaseOfferDetails();
                                    // Only one-time offers are used; a product without one keeps
                                    // null details, so getPrice reports "Not Available" and
                                    // startPurchase fails for it.
                                    if (oneOffer != null) {
                                        prod.productDetails = new ProductDetails();
                                        prod.skuDetails =
                                                skuDetails; // save so we can use for purchase
                                        prod.productDetails.title = skuDetails.getTitle();
                                        prod.productDetails.description =
                                                skuDetails.getDescription();
                                        prod.productDetails.price = oneOffer.getFormattedPrice();
                                        // The micros are integer-divided by 1000 first, which
                                        // drops the last three digits, then divided by 1000.0; for
                                        // example 1,990,000 micros becomes 1990 and then 1.99, and
                                        // 1,234,567 becomes 1234 and then 1.234.
                                        prod.productDetails.priceAmount =
                                                (float)(oneOffer.getPriceAmountMicros() / 1000L /
                                                        1000.0);
                                        prod.productDetails.currencyCode = oneOffer.getPriceCurrencyCode();
                                    }
                                }
                                // The stale flag is cleared because queryPurchases refreshes owned
                                // purchases right away; Initialized is set even when some products
                                // received no details.
                                inventoryStale = false;
                                queryPurchases();
                                state = LoadState.Initialized;
                            } else {
                                state = LoadState.NotInitialized;
                            }
                        }
                    }
                });
    }

    // Given a File, read the entire thing and return it as a byte array.
    private byte[] readFileBytes(File inputFile) {
        // Both buffers are sized to the whole file; chunk is reused for every read after the
        // first, and a file longer than Integer.MAX_VALUE bytes would not fit the int cast.
        int length = (int)inputFile.length();
        byte[] bytes = new byte[length];
        byte[] chunk = new byte[length];

        try {
            FileInputStream stream = new FileInputStream(inputFile);
            int bytesRead = stream.read(bytes, 0, length);

            // A single read may return fewer bytes than asked for; for a 12-byte file where the
            // first read gives 8, nextToRead is 4 and the loop copies the rest into bytes[8]
            // through bytes[11].
            if (bytesRead < length) {
                // Read the rest in pieces.
                int nextToRead = length - bytesRead;

                while (nextToRead > 0) {
                    int read = stream.read(chunk, 0, nextToRead);
                    System.arraycopy(chunk, 0, bytes, length - nextToRead, read);
                    nextToRead -= read;
                }
            }

            stream.close();
            return bytes;
        } catch (IOException e) {
            // On an IOException null is returned; xorBytes passes null through and
            // loadPurchaseCounts then leaves every count as it was.
            Log.e(TAG, "fullyReadFileToBytes() failed, status " + e.getMessage());
        }

        return null;
    }

    /**
     * Expects a root inAppPurchases element whose inAppPurchase children carry productId,
     * isConsumable and androidProductId attributes; any other child element is skipped. Returns
     * false on any parse or conversion error, and products added before the error stay in the
     * list.
     */
    private boolean parseIapXml(String input) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(input));
            parser.nextTag();
            // Fails with an XmlPullParserException unless the first tag is the inAppPurchases
            // start tag.
            parser.require(XmlPullParser.START_TAG, "", "inAppPurchases");

            // Each child is consumed up to its own end tag by skipElement, so the next END_TAG
            // seen here is the root's and ends the loop.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("inAppPurchase")) {
                    // A missing or non-numeric productId throws NumberFormatException, caught by
                    // the generic handler; parseBoolean gives false for anything other than "true"
                    // in any case, including a missing attribute.
                    int productId =
                            Integer.parseInt(parser.getAttributeValue("", "productId"));
                    boolean isConsumable =
                            Boolean.parseBoolean(parser.getAttributeValue("", "isConsumable"));
                    String productIdAndroid = parser.getAttributeValue("", "androidProductId");

                    products.add(new Product(productId, productIdAndroid, isConsumable));

                    // The attributes have already been read, so the element's content is skipped,
                    // leaving the parser on its end tag, which the next line checks.
                    skipElement(parser);

                    parser.require(XmlPullParser.END_TAG, "", "inAppPurchase");
                    continue;
                }

                // Skip any other element
                skipElement(parser);
            }
            return true;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing iap xml!");
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error reading IAP xml! " + e.getMessage());
            return false;
        }
    }

    // Scrambles (or unscrambles) the bytes in place with a repeating 3-byte XOR key.
    private byte[] xorBytes(byte[] inputBytes) {
        if ((inputBytes != null) && (inputBytes.length != 0)) {
            // The three passes cover positions 0, 3, 6, ..., then 1, 4, 7, ..., then 2, 5, 8, ...;
            // applying the function twice restores the input, which is why saving and loading both
            // call it.
            for (int i = 0; i < inputBytes.length; i += 3)
                inputBytes[i] ^= (byte)0xD5;

            for (int i = 1; i < inputBytes.length; i += 3)
                inputBytes[i] ^= (byte)0xCA;

            for (int i = 2; i < inputBytes.length; i += 3)
                inputBytes[i] ^= (byte)0x64;
        }

        return inputBytes;
    }

    /**
     * Rewrites the whole save file from the current counts; it is called after every change to a
     * pendingCount so the file always matches memory.
     */
    private void savePurchaseCounts() {
        // Format: count, then (product id, pending count) for each product with pending purchases
        synchronized (products) {
            int numProductsToWrite = 0;
            for (Product product : products) {
                if (product.pendingCount > 0)
                    ++numProductsToWrite;
            }

            // Four bytes for the count plus eight per entry; two products with uncollected
            // purchases give 4 + 2 * 8 = 20 bytes. ByteBuffer writes big-endian, which
            // loadPurchaseCounts reads back the same way.
            ByteBuffer buffer = ByteBuffer.allocate(4 + (numProductsToWrite * 8));
            buffer.putInt(numProductsToWrite);

            for (Product product : products) {
                if (product.pendingCount > 0) {
                    buffer.putInt(product.id);
                    buffer.putInt(product.pendingCount);
                }
            }

            byte[] bytes = buffer.array();
            writeFile(saveFile, xorBytes(bytes));
        }
    }

    /**
     * Must be called with the parser on a START_TAG and returns with it on the matching END_TAG.
     * For <a><b/></a> the depth goes 1, 2 at b's start, 1 at b's end, 0 at a's end.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Thrown when called off a start tag; parseIapXml's generic handler turns it into a
            // false result.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    /**
     * Starts an async connection to Play. Success resets the refresh timer and queries product
     * details, which in turn query purchases; any other result leaves connected false so update
     * retries after the retry timer runs out.
     */
    private void startSetup() {
        setupInProgress = true;

        try {
            billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                    synchronized (GoogleIAPDevice.this) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "Setup finished. Response code: " + responseCode);

                        setupInProgress = false;
                        // Recorded even on failure, so isLoaded stays false until a later setup
                        // returns OK.
                        setupResultCode = responseCode;

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            refreshTimer = 1000.0f * 60.0f * 60.0f; // 1 hour
                            connected = true;
                            queryAllSkuDetails();
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    synchronized (GoogleIAPDevice.this) {
                        // Clearing both flags lets the next update with network start a new setup
                        // after the retry timer.
                        connected = false;
                        setupInProgress = false;
                        // update() retries the setup while not connected
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // Clearing the flag here lets update try again, since no setup callback will arrive
            // for this attempt.
            setupInProgress = false;
        }
    }

    /**
     * A null array produces an empty file, which loadPurchaseCounts treats like a damaged one.
     * Returns false on any error, and savePurchaseCounts ignores the result.
     */
    private boolean writeFile(File f, byte[] data) {
        try {
            FileOutputStream fos = new FileOutputStream(f);
            if (data == null) {
                fos.write(new byte[0]);
            } else {
                fos.write(data);
            }
            fos.close();
            return true;
        } catch (Exception e) {
            Log.v(TAG, "writeFile(): can't write savegame.");
            return false;
        }
    }

    /**
     * Locks only the queue, not this object, so callbacks on any thread can add results; update
     * delivers them later on the main thread.
     */
    private void postResult(int id, PurchaseResult result) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(new PendingCallback(id, result.ordinal()));
        }
    }

    /**
     * Consumes a consumable or acknowledges a non-consumable, and both routes end in
     * onConsumeFinished. notifyResult says whether the outcome is the result of currentPurchase;
     * purchases found by a query pass false. A purchase equal to one already being handled is not
     * started again.
     */
    private void handlePurchase(final com.android.billingclient.api.Purchase purchase, final boolean consume, final boolean notifyResult) {
        // use the consumingPurchases list to make sure we don't try to consume the same purchase
        // twice, which can happen
        // when a purchase completes on both onPurchasesUpdated and queryPurchases
        if (!consumingPurchases.add(purchase)) {
            // purchase is already being handled, so report it as in progress
            if (notifyResult && (currentPurchase != null)) {
                int productId = currentPurchase.id;
                currentPurchase = null;
                postResult(productId, PurchaseResult.PurchaseInProgress);
            }
            return;
        }

        // Consuming lets a consumable be bought again; the token identifies the exact purchase to
        // Play.
        if (consume) {
            Log.d(TAG, "start consuming.");
            com.android.billingclient.api.ConsumeParams consumeParams = com.android.billingclient.api.ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(
                    consumeParams, new com.android.billingclient.api.ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(
                                com.android.billingclient.api.BillingResult billingResult,
                                String outToken) {
                            onConsumeFinished(billingResult, outToken, purchase, false, notifyResult);
                        }
                    });
        } else {
            Log.d(TAG, "start acknowledging.");
            // An already acknowledged purchase is treated as restored, without acknowledging again
            if (purchase.isAcknowledged()) {
                // A synthetic OK result with acknowledged set to true makes onConsumeFinished
                // report Restored without adding to the uncollected count.
                onConsumeFinished(com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    purchase.getPurchaseToken(), purchase, true, notifyResult);
            } else {
                com.android.billingclient.api.AcknowledgePurchaseParams ack =
                        com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(
                    ack, new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
                            // acknowledged is false here because this is a fresh acknowledgement,
                            // so a success counts as a new purchase.
                            onConsumeFinished(billingResult, purchase.getPurchaseToken(), purchase, false, notifyResult);
                        }
                    });
            }
        }
    }

    /**
     * Returns the first product with this id, or null when none matches.
     */
    private Product findProductById(int id) {
        for (Product p : products) {
            if (p.id == id)
                return p;
        }

        return null;
    }

    /**
     * Matches the Play product id read from androidProductId; returns null for skus that are not
     * in the XML.
     */
    private Product findProductBySku(String sku) {
        for (Product p : products) {
            if (p.sku.equals(sku))
                return p;
        }

        return null;
    }

    /**
     * Only checks that the system has an active network, not that Play can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetwork() != null);
    }

    /**
     * Restores uncollected purchase counts saved by savePurchaseCounts; it matches by product id,
     * so it has to run after parseIapXml has filled the list.
     */
    private void loadPurchaseCounts() {
        synchronized (products) {
            if (saveFile.exists()) {
                byte[] rawBytes = readFileBytes(saveFile);
                byte[] bytes = xorBytes(rawBytes);
                // Null here means the file could not be read; an empty or short file instead
                // throws BufferUnderflowException from getInt, which is ignored, keeping any
                // counts already applied.
                if (bytes != null) {
                    try {
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        int numProducts = buffer.getInt();

                        for (int i = 0; i < numProducts; ++i) {
                            int productId = buffer.getInt();
                            int pendingCount = buffer.getInt();
                            Product p = findProductById(productId);
                            // Saved entries whose id no longer appears in the XML are dropped, and
                            // they vanish from the file at the next save.
                            if (p != null) {
                                p.pendingCount = pendingCount;
                            }
                            // Saved purchases of unknown products are ignored.
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Opens the Play purchase screen using the details saved for the product. On OK the result
     * arrives later in onPurchasesUpdated; any other immediate response clears currentPurchase,
     * marks the inventory stale and queues a failure result right away.
     */
    private void launchBillingFlow(Product prod) {
        com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
                productDetailsParamsList = com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(prod.skuDetails)
                .build();

        List<com.android.billingclient.api.BillingFlowParams.ProductDetailsParams> paramsList = List.of(productDetailsParamsList);

        com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build();

        com.android.billingclient.api.BillingResult responseCodeResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        switch (responseCodeResult.getResponseCode()) {
        case BillingClient.BillingResponseCode.OK:
            break;
        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
        case BillingClient.BillingResponseCode.NETWORK_ERROR:
            Log.d(TAG, "Purchase response SERVICE_UNAVAILABLE");
            inventoryStale = true;
            currentPurchase = null;
            postResult(prod.id, PurchaseResult.NetworkUnavailable);
            break;
        // An item already owned is reported as Failed, and the stale flag makes the next purchase
        // query find and handle the owned purchase.
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            Log.d(TAG, "Purchase response ITEM_ALREADY_OWNED");
            inventoryStale = true;
            currentPurchase = null;
            postResult(prod.id, PurchaseResult.Failed);
            break;
        default:
            Log.d(TAG, "Purchase response error: " + responseCodeResult.getResponseCode());
            inventoryStale = true;
            currentPurchase = null;
            postResult(prod.id, PurchaseResult.Failed);
            break;
        }
    }

    /**
     * Receives results of the purchase screen and other purchase changes. With OK each purchase is
     * checked for skus and signature, then handled as purchased or pending; otherwise the response
     * code decides the result. The final block reports that result for currentPurchase unless a
     * purchased update already passed it on.
     */
    @Override
    public synchronized void onPurchasesUpdated(
            com.android.billingclient.api.BillingResult billingResult,
            List<com.android.billingclient.api.Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated " + responseCode);
        // Failed is the default, so ITEM_ALREADY_OWNED and unknown codes report Failed unless a
        // case changes it.
        PurchaseResult purchaseResult = PurchaseResult.Failed;
        // Set when a purchased update matches currentPurchase; its result then comes from
        // onConsumeFinished, and the final block must not report it again.
        boolean didThereWasACurrentPurchase = false;

        switch (responseCode) {
        case BillingClient.BillingResponseCode.OK:
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    List<String> skus = purchase.getProducts();

                    // A purchase without products can't be matched, so the next query is asked to
                    // look again.
                    if (skus.isEmpty()) {
                        Log.e(TAG, "Purchase with no skus.");
                        inventoryStale = true;
                    } else if (!Security.verifyPurchase("", purchase.getOriginalJson(), purchase.getSignature())) {
                        Log.w(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                        // A bad signature ends only the matching in-flight purchase with Failed;
                        // other products are left as they were.
                        for (String sku : skus) {
                            Product prod = findProductBySku(sku);

                            if ((prod != null) && (prod == currentPurchase)) {
                                currentPurchase = null;
                                postResult(prod.id, PurchaseResult.Failed);
                            }
                        }
                    } else {
                        Log.d(TAG, "Got a verified purchase: " + purchase);

                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            boolean thisPurchaseMatchesCurrentPurchase = false;

                            for (String sku : skus) {
                                Product prod = findProductBySku(sku);

                                if (prod != null) {
                                    prod.pending = false;

                                    if (prod == currentPurchase) {
                                        thisPurchaseMatchesCurrentPurchase = true;
                                        didThereWasACurrentPurchase = true;
                                    }
                                }
                            }

                            // purchase completed
                            boolean consume = true;
                            // With skus "a" and "b" both known, b's consumable flag decides, since
                            // later matches overwrite earlier ones.
                            for (String sku : skus) {
                                // the last known product decides whether to consume or
                                // acknowledge
                                Product prod = findProductBySku(sku);
                                if (prod != null)
                                    consume = prod.consumable;
                            }

                            // Only the purchase matching currentPurchase asks onConsumeFinished to
                            // report a result to the game.
                            handlePurchase(purchase, consume, thisPurchaseMatchesCurrentPurchase);
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            // The purchase is pending. Don't release the item yet. We will get
                            // ANOTHER update later when the purchase goes through
                            // (i.e., PENDING -> PURCHASED), which is handled above.
                            for (String sku : skus) {
                                Product prod = findProductBySku(sku);

                                if (prod != null) {
                                    prod.pending = true;

                                    // A pending payment ends the in-flight purchase now with
                                    // PendingPayment; the later PURCHASED update then arrives
                                    // while no purchase is current.
                                    if (prod == currentPurchase) {
                                        currentPurchase = null;
                                        postResult(prod.id, PurchaseResult.PendingPayment);
                                    }
                                }
                            }
                        } else {
                            Log.w(TAG, "Got a purchase with invalid state");
                        }
                    }
                }
            } else {
                Log.d(TAG, "Null Purchase List Returned from OK response!");
            }
            break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
            Log.d(TAG, "Purchase user canceled");
            purchaseResult = PurchaseResult.Cancelled;
            break;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            Log.d(TAG, "Purchase already owned canceled");
            break;
        default:
            // A failure while the current product is waiting on a payment is reported as
            // Cancelled, and the inventory is marked stale.
            if ((currentPurchase != null) && currentPurchase.pending) {
                // A pending purchase that failed is treated as cancelled
                purchaseResult = PurchaseResult.Cancelled;
                inventoryStale = true;
            }

            Log.d(TAG, "Purchase update error code " + responseCode);
            break;
        }

        // For example, USER_CANCELED while product 3 is in flight posts Cancelled for 3; an OK
        // update that only holds another product's purchase posts Failed for 3.
        if (!didThereWasACurrentPurchase && (currentPurchase != null)) {
            // Report the result for the current purchase if it wasn't handled above
            int id = currentPurchase.id;
            currentPurchase = null;
            postResult(id, purchaseResult);
        }
    }

    /**
     * Shared completion for consuming, acknowledging and already-acknowledged purchases. On OK,
     * each known product not yet marked purchased gets its uncollected count raised and saved,
     * unless acknowledged is set, and non-consumables become purchased; a product already
     * purchased reports Restored. Network errors report NetworkUnavailable and other codes Failed,
     * both marking the inventory stale.
     */
    public synchronized void onConsumeFinished(final com.android.billingclient.api.BillingResult billingResult,
            String outToken, final com.android.billingclient.api.Purchase purchase, final boolean acknowledged, final boolean notifyResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "Consume response " + responseCode);
        PurchaseResult result = PurchaseResult.Failed;

        // Removed before the outcome is known, so a failed purchase can be handled again by the
        // next query.
        consumingPurchases.remove(purchase);

        switch (responseCode) {
        case BillingClient.BillingResponseCode.OK:
            // Successfully consumed, so process the purchase
            result = acknowledged ? PurchaseResult.Restored : PurchaseResult.OK;

            for (String sku : purchase.getProducts()) {
                Product prod = findProductBySku(sku);

                if (prod != null) {
                    synchronized (products) {
                        // Consumables never leave STATE_NOT_PURCHASED, so each consumed purchase
                        // raises the count; a non-consumable bought once gets count 1 and
                        // STATE_PURCHASED, and a later query of it then reports Restored.
                        if (prod.purchaseState == PurchaseState.STATE_NOT_PURCHASED) {
                            // Save the purchase count if not 'acknowledging'
                            if (!acknowledged) {
                                prod.pendingCount += 1;
                                savePurchaseCounts();
                            }

                            // Non-consumables will just keep track locally whether they've been
                            // purchased
                            if (!prod.consumable)
                                prod.purchaseState = PurchaseState.STATE_PURCHASED;
                        } else {
                            // the purchase must be a 'restored' one
                            result = PurchaseResult.Restored;
                        }

                        prod.pending = false; // always set this to false, since the purchase is completed
                    }

                    // The purchase event is logged through AppsFlyerLib only when details with a
                    // currency code were loaded for the product.
                    if ((prod.productDetails != null) && (prod.productDetails.currencyCode != null)) {
                        Map<String, Object> eventValue = new HashMap<>();
                        eventValue.put(AFInAppEventParameterName.REVENUE, prod.productDetails.price);
                        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "coins");
                        eventValue.put(AFInAppEventParameterName.CONTENT_ID, prod.sku);
                        eventValue.put("order_id", purchase.getOrderId());
                        eventValue.put(AFInAppEventParameterName.RECEIPT_ID, purchase.getOrderId());
                        eventValue.put(AFInAppEventParameterName.CURRENCY, "");
                        // Sending a AppsFlyer event as to track each time the user purchases a coin
                        // pack type
                        AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                    }
                }
            }

            break;
        case BillingClient.BillingResponseCode.NETWORK_ERROR:
        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            // Network failures leave the purchase unconsumed; with the stale flag update queries
            // again, and the purchase comes back through onQueryPurchasesResponse.
            inventoryStale = true;
            result = PurchaseResult.NetworkUnavailable;
            break;
        default:
            inventoryStale = true;
            break;
        }

        // Remove pending purchase (all should now be handled)
        if (notifyResult && (currentPurchase != null)) {
            final int id = currentPurchase.id;

            currentPurchase = null;
            postResult(id, result);
        }
    }

    // Retries setup, refreshes product data and purchases, and delivers queued results.
    // IMPORTANT: This must be called from the main thread
    synchronized void update(float deltaTimeMilliseconds) {
        // Without network nothing is retried; setupRetryTimer at zero makes setup start on the
        // first update after the network returns, if the device is not connected.
        if (isNetworkAvailable()) {
            setupRetryTimer -= deltaTimeMilliseconds;

            // With frames of 16 ms, a failed setup is retried after about 625 frames, when the
            // 10,000 ms timer runs out.
            if (!connected && !setupInProgress && (setupRetryTimer <= 0.0f)) {
                setupRetryTimer = 1000.0f * 10.0f; // 10 seconds
                startSetup();
            }

            refreshTimer -= deltaTimeMilliseconds;

            if (connected && (refreshTimer <= 0.0f)) {
                refreshTimer = 1000.0f * 60.0f * 60.0f; // 1 hour
                queryAllSkuDetails();
            }

            // Waiting for currentPurchase to be null keeps the query away from a purchase screen
            // still open; onQueryPurchasesResponse would otherwise defer purchased items anyway.
            if (isLoaded() && connected && (inventoryStale) && (currentPurchase == null)) {
                inventoryStale = false;
                queryPurchases();
            }
        } else {
            // we lost connection, so say that we need the startSetup method called to re-sync data
            // whenever possible
            setupRetryTimer = 0.0f;
            inventoryStale = true;
        }

        // Deliver queued purchase results to native code
        synchronized (pendingCallbacks) {
            if (!pendingCallbacks.isEmpty()) {
                for (PendingCallback pc : pendingCallbacks) {
                    nativeCallbackPurchaseComplete(pc.productId, pc.result);
                }

                pendingCallbacks.clear();
            }
        }
    }

    /**
     * Ends the connection only when the client is ready and then drops it;
     * onQueryPurchasesResponse checks for the null client.
     */
    public synchronized void destroy() {
        Log.d(TAG, "Destroying the manager.");

        if ((billingClient != null) && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * The next update that finds the device loaded and connected re-queries owned purchases.
     */
    public void invalidateInventory() {
        inventoryStale = true;
    }

    // isLoaded()
    // Return whether the product manger is ready to process purchases.
    boolean isLoaded() {
        // Needs both an OK setup and a successful product details query.
        return ((setupResultCode == BillingClient.BillingResponseCode.OK) && (state == LoadState.Initialized));
    }

    // getPrice(int idx)
    // Return the price of the product at with a specific text format.
    // Note: Doesn't really matter where are we at in the inventory when calling this method
    String getPrice(int productId) {
        synchronized (products) {
            Product prod = findProductById(productId);

            if (prod != null) {
                if (prod.productDetails == null) {
                    Log.e(TAG, "IAP data for product '" + prod.sku + "' not available");
                    return "Not Available";
                }

                return prod.productDetails.price;
            }

            Log.e(TAG, "Can't find IAP with id " + productId);
            return "Not Available";
        }
    }

    // getDescription(int idx)
    // Return the description of the product at id
    // Note: Doesn't really matter where are we at in the inventory when calling this method
    String getDescription(int productId) {
        synchronized (products) {
            Product prod = findProductById(productId);

            if (prod != null) {
                if (prod.productDetails == null) {
                    Log.e(TAG, "IAP data for product '" + prod.sku + "' not available");
                    return "Not Available";
                }

                return prod.productDetails.description;
            }

            Log.e(TAG, "Can't find IAP with id " + productId);
            return "Not Available";
        }
    }

    // Get purchase state of one product
    // 0 for purchased
    // 1 for not purchased
    int getPurchaseState(int productId) {
        synchronized (products) {
            Product prod = findProductById(productId);

            if (prod != null) {
                // A non-consumable reads as purchased only once the game has collected all of its
                // uncollected purchases; consumables always read as not purchased.
                if (prod.consumable || (prod.pendingCount > 0))
                    return PurchaseState.STATE_NOT_PURCHASED.ordinal();
                else
                    return prod.purchaseState.ordinal();
            }

            Log.e(TAG, "Can't find IAP with id " + productId);
            return PurchaseState.STATE_NOT_PURCHASED.ordinal();
        }
    }

    // Get total # of pending purchases for all products
    int getNumPendingPurchases() {
        // Add one element for each
        pendingPurchaseIds.clear();

        synchronized (products) {
            for (Product p : products) {
                for (int i = 0; i < p.pendingCount; ++i) {
                    pendingPurchaseIds.add(p.id);
                }
            }
        }

        return pendingPurchaseIds.size();
    }

    // Get the product index for a pending purchase
    int getPendingPurchaseProductId(int pendingIndex) {
        // Indexes outside the list built by getNumPendingPurchases return 0.
        if ((pendingIndex < 0) || (pendingIndex >= pendingPurchaseIds.size())) {
            return 0;
        } else {
            return pendingPurchaseIds.get(pendingIndex).intValue();
        }
    }

    // Restoring is not supported; reports success right away.
    void restorePurchases() {
        // Reported at once on the caller's thread, unlike purchase results, which wait for update.
        nativeCallbackRestoreComplete(PurchaseResult.OK.ordinal());
    }

    // Get whether restore purchase callback is available in this plform
    // @return false for no restore purchase availability
    boolean hasRestorePurchases() {
        return false;
    }

    // Parses the IAP definitions, loads saved purchase counts and connects to Google Play.
    public boolean init(String input) {
        // Products have to exist before saved counts are matched by id and before setup queries
        // their details.
        if (!parseIapXml(input)) {
            return false;
        }

        loadPurchaseCounts();
        startSetup();
        return true;
    }

    /**
     * Checks connection, product, loaded details and that no other purchase is running; each
     * failure queues a result for update to deliver. Only after claiming currentPurchase under the
     * lock is the purchase screen launched.
     */
    void startPurchase(int productId) {
        if (!connected || !isNetworkAvailable()) {
            postResult(productId, PurchaseResult.NetworkUnavailable);
            return;
        }

        Product prod = findProductById(productId);
        if (prod == null) {
            Log.e(TAG, "Can't find IAP with id " + productId);
            postResult(productId, PurchaseResult.Failed);
            return;
        }

        synchronized (this) {
            if (prod.skuDetails == null) {
                Log.e(TAG, "IAP not synchronized with Google services " + productId);
                postResult(productId, PurchaseResult.Failed);
                return;
            }

            Log.d(TAG, "flow startPurchase");

            if (currentPurchase == null)
                currentPurchase = prod; // Initiate purchase
            else {
                postResult(productId, PurchaseResult.PurchaseInProgress); // Only allow a single
                                                                          // purchase to be in
                                                                          // progress at a time!
                return;
            }
        }

        launchBillingFlow(prod);
    }

    /**
     * Called by the game once it has granted a purchase: lowers the product's uncollected count,
     * never below zero, and saves the counts.
     */
    void finishPurchase(int productId) {
        Log.d(TAG, "flow finishPurchase");

        Product prod = findProductById(productId);
        if (prod == null) {
            Log.e(TAG, "Can't find IAP with id " + productId);
            return;
        }

        synchronized (products) {
            if (prod.pendingCount > 0) {
                --prod.pendingCount;
                savePurchaseCounts();
            }
        }
    }

    void finishPendingPurchase(int pendingIndex) {
        Log.d(TAG, "flow finishPendingPurchase");

        // The index refers to the list from the last getNumPendingPurchases call; it is not
        // changed here, so indexes keep their meaning until that method is called again.
        if ((pendingIndex < 0) || (pendingIndex >= pendingPurchaseIds.size())) {
            Log.e(TAG, "Invalid pending purchase index " + pendingIndex);
            return;
        }

        // Find the product associated with this pendingIndex
        final int productId = pendingPurchaseIds.get(pendingIndex).intValue();
        final Product prod = findProductById(productId);

        if (prod == null) {
            Log.e(TAG, "Can't find IAP with id " + productId);
            return;
        }

        synchronized (products) {
            if (prod.pendingCount > 0) {
                --prod.pendingCount;
                savePurchaseCounts();
            }
        }
    }

    /**
     * The response goes to onQueryPurchasesResponse because this object is the listener; only
     * one-time products are queried.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
            com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            GoogleIAPDevice.this
        );
    }

    /**
     * Collects every product with a non-empty sku; when none remain nothing is queried, state
     * stays NotInitialized and isLoaded stays false.
     */
    private void queryAllSkuDetails() {
        List<com.android.billingclient.api.QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (Product product : products) {
            // Can't do this call with an empty string SKU
            if (!product.sku.isEmpty()) {
                com.android.billingclient.api.QueryProductDetailsParams.Product item =
                        com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(product.sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                productList.add(item);
            }
        }

        if (!productList.isEmpty())
            querySkuDetails(productList);
    }

    /**
     * Applies the server's view of owned purchases. A failed query marks the inventory stale and
     * returns. Otherwise every pending flag is cleared, then set again for purchases Play still
     * reports as pending; purchased ones are consumed or acknowledged with notifyResult false, so
     * the game sees them through the uncollected counts rather than a result callback.
     */
    @Override
    public synchronized void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        if ((billingClient == null) || (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)) {
            Log.w(TAG, "Billing client was null or result code (" + billingResult.getResponseCode()
                      + ") was bad - quitting");
            inventoryStale = true;
            return;
        }

        // Ok, update the product list to contain what the server claims about purchases
        for (Product product : products) {
            product.pending = false;
        }

        // Process the fetched results.
        for (Purchase purchase : purchases) {
            List<String> skus = purchase.getProducts();

            if (skus.isEmpty()) {
                Log.e(TAG, "Purchase with no skus.");
                continue;
            } else if (!Security.verifyPurchase("", purchase.getOriginalJson(), purchase.getSignature())) {
                Log.w(TAG, "Got a purchase: " + purchase
                              + "; but signature is bad. Skipping...");
                continue;
            }

            // Process the verified purchase.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // Mark this thing as pending. We will get another callback at some point in the
                // future if the payment goes through
                for (String sku : skus) {
                    Product prod = findProductBySku(sku);
                    if (prod != null)
                        prod.pending = true;
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!connected || (currentPurchase != null)) {
                    // Another purchase is in progress or we're disconnected; query again later
                    inventoryStale = true;
                } else {
                    boolean consume = true;

                    for (String sku : skus) {
                        Product prod = findProductBySku(sku);
                        if (prod != null) {
                            // Unlike onPurchasesUpdated, the first known product decides; with
                            // known skus "a" and "b", a's consumable flag is used.
                            prod.pending = false;
                            // the first known product decides whether to consume or acknowledge
                            consume = prod.consumable;
                            break;
                        }
                    }

                    // An already acknowledged non-consumable goes through the Restored path and
                    // adds no uncollected count.
                    handlePurchase(purchase, consume, false);
                }
            }
        }
    }

    public void onResume() {
    }

    /**
     * Always returns false; purchase results reach this object through onPurchasesUpdated.
     */
    public synchronized boolean onActivityResult(int activityResult, int resultCode, Intent data) {
        return false;
    }

    // Native functions
    native void nativeCallbackPurchaseComplete(int productId, int result);
    /**
     * Receives a PurchaseResult ordinal; restorePurchases calls it directly on the caller's
     * thread, while nativeCallbackPurchaseComplete is only called from update.
     */
    native void nativeCallbackRestoreComplete(int result);
}
