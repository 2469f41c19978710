/*
 * Drives the purchase plug-in end to end through the host activity and the billing service under
 * Robolectric, then checks the messages sent to the game object IAPManager. Each test gets a fresh
 * RSA key pair and hands its public half to the plug-in, so only purchases signed with that
 * private half verify. Messages pile up across the launches in a test, so the assertions filter
 * them by method name.
 */
package com.lorvilix.iap;

import static com.veldavik.host.GameHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.BillingService;
import com.android.vending.PurchaseActivity;
import com.veldavik.host.GameHost;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginForInAppPurchaseTest {

    private GameHost host;
    private KeyPair storeKey;
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        storeKey = generator.generateKeyPair();
        // NO_WRAP gives a single line, and the helper's Base64.DEFAULT decoding accepts it.
        publicKey = Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Each launch runs the plug-in's activity with one action and a list of ids, then idles the
     * host so queued work has run before the caller asserts.
     */
    private void launch(String whatToCall, String skus) {
        PluginForInAppPurchase.launchActivity(host.game.get(), publicKey, whatToCall, skus, "IAPManager");
        host.idle();
    }

    /**
     * Returns the argument of each message for one method, so
     * "IAPManager.IAPPurchaseFailed(false)" gives "false"; the last character is cut off as the
     * closing parenthesis.
     */
    private static List<String> messagesOf(String method) {
        List<String> found = new ArrayList<String>();
        for (String message : unityMessages()) {
            if (message.startsWith("IAPManager." + method + "(")) {
                found.add(message.substring(("IAPManager." + method + "(").length(), message.length() - 1));
            }
        }
        return found;
    }

    @Test
    public void setUpSucceedsOnlyWithTheStore() {
        launch("NONE", "");
        assertEquals(List.of("true"), messagesOf("IAPHelperSetupSucceeded"));
        assertTrue(messagesOf("IAPHelperSetupFailed").isEmpty());

        // The bind now fails, so bindService returns false and the helper reports failure at once;
        // the query that needed set-up then fails too.
        shadowOf(host.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        launch("QUERYITEM", "coins_100");
        assertEquals(List.of("false"), messagesOf("IAPHelperSetupFailed"));
        assertEquals(List.of("false"), messagesOf("IAPQueryInventoryFailed"));
    }

    @Test
    public void queryItemSendsDetailsPerRequestedId() throws Exception {
        // Spaces around the ids are trimmed, so coins_500 is found; answers come one per id in
        // request order, with -1 for the id the store does not know.
        launch("QUERYITEM", "coins_100, coins_500,unknown");
        List<String> answers = messagesOf("IAPQueryInventorySucceeded");
        assertEquals(3, answers.size());
        JSONObject coins = new JSONObject(answers.get(0));
        assertEquals(0, coins.getInt("Result"));
        assertEquals("coins_100", coins.getString("Sku"));
        assertEquals("$0.99", coins.getString("Price"));
        // 990000 micros is the 0.99 price.
        assertEquals(990000, coins.getLong("Price_Amount_Micros"));
        assertEquals("coins_500", new JSONObject(answers.get(1)).getString("Sku"));
        assertEquals(-1, new JSONObject(answers.get(2)).getInt("Result"));
    }

    @Test
    public void unpaidPurchaseFails() {
        launch("PURCHASE", "coins_100");
        // Without payWith the purchase fails, and the plug-in's activity is destroyed after
        // reporting it.
        assertTrue(host.deliverPurchase().isDestroyed());
        assertEquals(List.of("false"), messagesOf("IAPPurchaseFailed"));
        assertEquals(List.of("mHelperDisposed"), messagesOf("onDestroyedActivityForInAppPurchase"));
    }

    @Test
    public void paidPurchaseSucceedsAndIsConsumed() throws Exception {
        // The store signs with the private half of the key the plug-in verifies against.
        BillingService.payWith(storeKey.getPrivate());
        launch("PURCHASE", "coins_100");
        host.deliverPurchase();
        JSONObject bought = new JSONObject(messagesOf("IAPPurchaseSucceeded").get(0));
        assertEquals("coins_100", bought.getString("Sku"));
        // The developer payload the plug-in passes comes back inside the purchase JSON.
        assertEquals("testCodeThatContainsUserInformation", bought.getString("DeveloperPayLoad"));
        assertEquals("coins_100", new JSONObject(messagesOf("IAPConsumeSucceeded").get(0)).getString("Sku"));

        // Consumption frees the item, so a later owned-items query sends nothing.
        launch("QUERYMYITEM", "");
        assertTrue("consumed items are no longer owned", messagesOf("IAPQueryMyInventorySucceeded").isEmpty());
    }

    @Test
    public void queryMyItemReportsOwnedItems() throws Exception {
        BillingService.payWith(storeKey.getPrivate());
        // The item becomes owned without a purchase flow in this game, so only the owned-items
        // query can find it.
        buyAtTheStore("remove_ads");
        launch("QUERYMYITEM", "");
        List<String> owned = messagesOf("IAPQueryMyInventorySucceeded");
        assertEquals(1, owned.size());
        assertEquals("remove_ads", new JSONObject(owned.get(0)).getString("Sku"));
    }

    @Test
    public void afterUnbindServiceAPurchaseStartsNothing() {
        launch("NONE", "");
        PluginForInAppPurchase.instance().unbindService();
        // The purchase that follows must be refused without any activity being started.
        PluginForInAppPurchase.instance().purchaseItem("coins_100");
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void forgedSignatureIsRefused() throws Exception {
        // The plug-in was never given this key, so verify fails, the flow gets -1003 and the game
        // hears failure.
        BillingService.payWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        buyAtTheStore("coins_500");
        launch("PURCHASE", "coins_100");
        host.deliverPurchase();
        assertEquals(List.of("false"), messagesOf("IAPPurchaseFailed"));
        assertTrue(messagesOf("IAPPurchaseSucceeded").isEmpty());

        launch("QUERYMYITEM", "");
        assertTrue("purchases signed by another key are left out", messagesOf("IAPQueryMyInventorySucceeded").isEmpty());
    }

    @Test
    public void anotherRequestCodeIsNotHandled() {
        launch("PURCHASE", "coins_100");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        ActivityForInAppPurchase activity = Robolectric.buildActivity(ActivityForInAppPurchase.class, started).setup().get();
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertTrue(messagesOf("IAPPurchaseFailed").isEmpty());
        // No flow waits for code 7, so handleActivityResult returns false and leaves the waiting
        // flow in place.
        assertFalse(PluginForInAppPurchase.instance().getHelper().handleActivityResult(7, Activity.RESULT_OK, null));
        // Code 100 belongs to the waiting flow: the null data gives -1002, the cancel branch keeps
        // that code, and true is returned.
        assertTrue("the flow still waits for its own request code",
                PluginForInAppPurchase.instance().getHelper().handleActivityResult(100, Activity.RESULT_CANCELED, null));
    }

    /** A purchase made at the store outside this game, such as on another device. */
    private void buyAtTheStore(String sku) throws Exception {
        // Asks the store directly for a buy intent, with version 3 and an empty payload, without
        // going through the helper.
        Bundle buy = host.store.getBuyIntent(3, host.app.getPackageName(), sku, "inapp", "");
        PendingIntent screen = buy.getParcelable("BUY_INTENT");
        // Running the store's purchase screen records the item as owned, while no game activity
        // receives the result.
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(screen).getSavedIntent()).setup();
    }
}
