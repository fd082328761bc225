/*
 * Exercises GoogleIAPDevice inside a full MainActivity run by Robolectric, against a static
 * PlayStore catalogue that each test resets. Products come from the XML string passed to init.
 * Purchase outcomes are read back as "productId:code" strings from the recorded
 * nativeCallbackPurchaseComplete calls, and signature refusals are counted from IAPDevice log
 * lines. device() must run before setOnline or any lifecycle step, because it sets the shared
 * controller, and each later device() or loaded() call replaces that controller. Persistence is
 * checked by building another activity that reads the saved purchase file.
 */
package com.quavorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;

import engine.NativeCalls;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPDeviceTest {
    // Product 9 sits inside another element and must be skipped; "gone" is not in the catalogue.
    private static final String XML = "<inAppPurchases>"
            + "<inAppPurchase productId=\"1\" isConsumable=\"true\" androidProductId=\"coins\"/>"
            + "<other><inAppPurchase productId=\"9\" isConsumable=\"true\" androidProductId=\"coins\"/></other>"
            + "<inAppPurchase productId=\"2\" isConsumable=\"false\" androidProductId=\"noads\"><x/></inAppPurchase>"
            + "<inAppPurchase productId=\"3\" isConsumable=\"true\" androidProductId=\"gone\"/>"
            + "</inAppPurchases>";

    /**
     * Controller of the activity most recently built by device(); setOnline and the lifecycle
     * steps act only on this newest activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void clear() {
        // The native callback records and the store catalogue are static, so both are cleared
        // before each test. The two products are then re-added with an integer price of a million
        // units per dollar, for example 990000 for $0.99.
        NativeCalls.clear();
        PlayStore.reset();
        PlayStore.addProduct("coins", "Coins", "100 coins", "$0.99", 990000, "USD");
        PlayStore.addProduct("noads", "No ads", "Removes ads", "$2.99", 2990000, "USD");
    }

    private GoogleIAPDevice device() {
        // setup() drives the activity through its start-up lifecycle, so the flavor manager and
        // its IAP device exist when they are read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return (GoogleIAPDevice) controller.get().getFlavorManager().getIAPDevice();
    }

    private GoogleIAPDevice loaded() {
        GoogleIAPDevice device = device();
        // init must return true here; otherwise the test stops at once instead of failing later on
        // missing products.
        assertTrue(device.init(XML));
        return device;
    }

    private static List<String> results() {
        List<String> found = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.named("nativeCallbackPurchaseComplete")) {
            // Each entry is the product id and the result code joined by a colon, for example
            // "1:4", in the order the callbacks were made.
            found.add(call.args[0] + ":" + call.args[1]);
        }
        return found;
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes the default network state that the device sees through the shadowed
        // ConnectivityManager, so controller must already be set by device().
        shadowOf(cm).setDefaultNetworkActive(online);
    }

    // The store's own purchase of the product, as a client of the store sees it.
    private static Purchase owned(String sku) {
        // The purchase is registered as owned before any client queries, so both this helper's
        // client and the device's own later queries find it.
        PlayStore.addOwnedPurchase(sku, Purchase.PurchaseState.PURCHASED);
        BillingClient client = BillingClient.newBuilder(null).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) { }

            @Override
            public void onBillingServiceDisconnected() { }
        });
        List<Purchase> found = new ArrayList<>();
        // The list is read straight after this call, so the helper relies on the query callback
        // having run before queryPurchasesAsync returns; an empty list would make the get below
        // throw, and otherwise the last purchase returned is taken.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (r, purchases) -> found.addAll(purchases));
        return found.get(found.size() - 1);
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    private static int skippedPurchases() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAPDevice")) {
            // Counts every IAPDevice log line that mentions a bad signature, one for each owned
            // purchase the device refused while handling a query.
            n += item.msg.contains("signature is bad") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void initReadsPurchaseEntriesAndLoadsTheStore() {
        GoogleIAPDevice device = device();
        assertFalse(device.isLoaded());
        assertTrue(device.init(XML));
        assertTrue(device.isLoaded());
        // Only top-level inAppPurchase elements are read, so product 9, nested inside <other>, has
        // no price even though it names the sold "coins" item.
        assertEquals("$0.99", device.getPrice(1));
        assertEquals("$2.99", device.getPrice(2));
        assertEquals("Removes ads", device.getDescription(2));
        assertEquals("Not Available", device.getPrice(9));
    }

    @Test
    public void badXmlGivesFalse() {
        // Three ways to fail: XML cut off inside an element, a root element other than
        // inAppPurchases, and a productId that is not a number.
        assertFalse(device().init("<inAppPurchases><inAppPurchase productId=\"1\""));
        assertFalse(device().init("<products/>"));
        assertFalse(device().init("<inAppPurchases><inAppPurchase productId=\"one\" androidProductId=\"coins\"/></inAppPurchases>"));
    }

    @Test
    public void unknownProductOrOneWithoutDetailsIsNotAvailable() {
        GoogleIAPDevice device = loaded();
        // Product 3 is declared in the XML but names "gone", which the store does not sell, so it
        // reads the same as 42, which was never declared.
        assertEquals("Not Available", device.getPrice(3));
        assertEquals("Not Available", device.getDescription(3));
        assertEquals("Not Available", device.getPrice(42));
        assertEquals("Not Available", device.getDescription(42));
    }

    @Test
    public void purchaseResultsArriveOnUpdate() {
        GoogleIAPDevice device = loaded();
        device.startPurchase(1);
        // startPurchase alone delivers nothing; the outcome reaches the game only at the next
        // update call.
        assertEquals(List.of(), results());
        device.update(16);
        assertEquals(List.of("1:4"), results());

        // The store's next flow now ends in a purchase, which gives code 3 for product 2 and
        // leaves no pending purchase behind.
        PlayStore.answerNextFlowWithPurchase();
        device.startPurchase(2);
        device.update(16);
        assertEquals(List.of("1:4", "2:3"), results());
        assertEquals(0, device.getNumPendingPurchases());

        // With the network down the device reports code 1, the same code purchaseErrorPaths gets
        // before the store connection exists.
        setOnline(false);
        device.startPurchase(1);
        device.update(16);
        assertEquals(List.of("1:4", "2:3", "1:1"), results());
    }

    @Test
    public void purchaseErrorPaths() {
        GoogleIAPDevice device = device();
        device.startPurchase(1); // not connected yet
        assertTrue(device.init(XML));
        device.startPurchase(42); // unknown
        device.startPurchase(3); // no details
        // reset removes every product from the store after init, while the device still knows
        // product 1 from the XML.
        PlayStore.reset();
        device.startPurchase(1); // the store no longer sells it
        // All four outcomes wait for this one update and come out in call order: code 1 before
        // init, then code 3 for each of the other three.
        device.update(16);
        assertEquals(List.of("1:1", "42:3", "3:3", "1:3"), results());
    }

    @Test
    public void secondPurchaseWhileOneRunsIsInProgress() throws Exception {
        GoogleIAPDevice device = loaded();
        Thread first = new Thread(() -> device.startPurchase(1));
        // Holding the PlayStore class monitor makes the other thread block at its first
        // synchronized PlayStore call, which keeps purchase 1 in flight while purchase 2 starts.
        synchronized (PlayStore.class) { // holds the first flow inside the store
            first.start();
            // The isAlive check ends the wait if the thread finished without ever blocking, so the
            // test then fails its assertion instead of hanging.
            while (!inStore(first) && first.isAlive()) {
                Thread.sleep(1);
            }
            // Started while purchase 1 is held, this purchase gets code 2, and it is reported
            // ahead of purchase 1's code 4 at the update.
            device.startPurchase(2);
        }
        first.join();
        device.update(16);
        assertEquals(List.of("2:2", "1:4"), results());
    }

    private static boolean inStore(Thread t) {
        StackTraceElement[] stack = t.getStackTrace();
        // A thread waiting for a monitor is BLOCKED with the method that needs the monitor on top
        // of its stack, so a top frame in PlayStore means the thread waits on the lock held above.
        return t.getState() == Thread.State.BLOCKED && stack.length > 0
                && stack[0].getClassName().equals(PlayStore.class.getName());
    }

    @Test
    public void ownedPurchasesAreQueriedWhenStaleAndRefusedOnesSkipped() {
        // The owned coins purchase exists before the device connects, and the device refuses it on
        // its signature, so each query the device makes logs exactly one refusal.
        owned("coins");
        GoogleIAPDevice device = loaded();
        assertEquals(1, skippedPurchases()); // after connecting
        // An ordinary frame soon after connecting makes no new query, so the count stays at 1.
        device.update(16);
        assertEquals(1, skippedPurchases());

        controller.pause().resume(); // invalidates the inventory
        device.update(16);
        assertEquals(2, skippedPurchases());

        // Going offline and back online makes the first update after reconnecting query once more.
        setOnline(false);
        device.update(16);
        setOnline(true);
        device.update(16);
        assertEquals(3, skippedPurchases());

        // Adding "coins" again changes its price to $1.29 for the refresh below.
        PlayStore.addProduct("coins", "Coins", "100 coins", "$1.29", 1290000, "USD");
        // A single update of 3,600,000, far beyond the 16 of a frame, makes the device query
        // purchases again and re-read product details.
        device.update(60 * 60 * 1000);
        assertEquals(4, skippedPurchases());
        assertEquals("$1.29", device.getPrice(1));
        // Refused purchases never become pending, however many times they are seen.
        assertEquals(0, device.getNumPendingPurchases());
    }

    @Test
    public void completedPurchasesAreCountedSavedAndReadBack() {
        GoogleIAPDevice device = loaded();
        Purchase coins = owned("coins");
        // The billing callback is called directly, as if the store had finished; each OK answer
        // adds one pending purchase, and the coins order id reaches AppsFlyer.
        device.onConsumeFinished(ok(), coins.getPurchaseToken(), coins, false, true);
        device.onConsumeFinished(ok(), "t", owned("noads"), false, true);
        assertEquals(2, device.getNumPendingPurchases());
        // Pending purchases are saved in a file named ioiap inside the app's private ioiap
        // directory.
        File saved = new File(controller.get().getDir("ioiap", Context.MODE_PRIVATE), "ioiap");
        assertTrue(saved.exists());
        assertTrue(AppsFlyerLib.getInstance().getRecorded().toString().contains(coins.getOrderId()));

        // A new activity and device read that file at init, so both purchases survive in order:
        // product 1 at index 0, product 2 at index 1, and an index past the end gives 0.
        GoogleIAPDevice next = loaded();
        assertEquals(2, next.getNumPendingPurchases());
        assertEquals(1, next.getPendingPurchaseProductId(0));
        assertEquals(2, next.getPendingPurchaseProductId(1));
        assertEquals(0, next.getPendingPurchaseProductId(2));
        // The two ways of finishing, by list index and by product id, both remove the purchase
        // from the saved file, so a third device reads none.
        next.finishPendingPurchase(0);
        next.finishPurchase(2);
        assertEquals(0, loaded().getNumPendingPurchases());
    }

    @Test
    public void purchaseStateFollowsPendingCountAndConsumability() {
        GoogleIAPDevice device = loaded();
        int purchased = GoogleIAPDevice.PurchaseState.STATE_PURCHASED.ordinal();
        int notPurchased = GoogleIAPDevice.PurchaseState.STATE_NOT_PURCHASED.ordinal();
        Purchase noads = owned("noads");
        device.onConsumeFinished(ok(), "t", noads, false, true);
        // A non-consumable stays not purchased while its purchase is only pending; finishPurchase
        // then moves it to purchased.
        assertEquals(notPurchased, device.getPurchaseState(2)); // until the game finishes it
        device.finishPurchase(2);
        assertEquals(purchased, device.getPurchaseState(2));
        device.onConsumeFinished(ok(), "t", noads, false, true); // a second answer restores, no count
        assertEquals(0, device.getNumPendingPurchases());

        // Consumables do not show as purchased: coins is finished and still reads as not
        // purchased.
        device.onConsumeFinished(ok(), "t", owned("coins"), false, true);
        device.finishPurchase(1);
        assertEquals(notPurchased, device.getPurchaseState(1));
        // A non-OK result code adds nothing to the pending list.
        device.onConsumeFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(),
                "t", owned("coins"), false, true);
        assertEquals(0, device.getNumPendingPurchases());
    }

    @Test
    public void restoreReportsOkAndDestroyEndsTheConnection() throws Exception {
        GoogleIAPDevice device = loaded();
        device.restorePurchases();
        // restorePurchases reports 0 through nativeCallbackRestoreComplete, and afterwards the
        // device has no restored purchases to offer.
        assertEquals(0, NativeCalls.named("nativeCallbackRestoreComplete").get(0).args[0]);
        assertFalse(device.hasRestorePurchases());

        // billingClient is private, so reflection reads it in order to check that destroying the
        // activity ends the store connection.
        Field field = GoogleIAPDevice.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        BillingClient client = (BillingClient) field.get(device);
        assertTrue(client.isReady());
        controller.pause().stop().destroy();
        assertFalse(client.isReady());
    }

    @Test
    public void securityAcceptsOnlyTheKeysOwnSignatureOfTheData() throws Exception {
        // A fresh RSA pair made on each run signs the data with SHA1withRSA, and only its public
        // half is passed to verifyPurchase, Base64-encoded, as the key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"coins\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Any change to the data, even one trailing space, must break the match.
        assertFalse(Security.verifyPurchase(key, data + " ", signature));
        // Re-initialising the signer with a second pair's private key gives a well-formed
        // signature from the wrong key, and that signature must be refused.
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(data.getBytes());
        assertFalse(Security.verifyPurchase(key, data, Base64.encodeToString(signer.sign(), Base64.DEFAULT)));
        // A key string that is empty or does not belong to the signing pair gives false rather
        // than an exception.
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
    }
}
