/*
 * Checks the billing plug-in end to end. Each test starts the game and initialises the plug-in
 * with the Base64 public half of a fresh RSA key pair and the object name "Store". It then calls
 * the manager's store callbacks directly and compares what the game received, read from
 * Game.messages() as "object method payload" strings. Purchases are signed in the test with the
 * private half, so valid ones pass the plug-in's signature check and altered ones fail it. Each
 * test starts before the setup callback is delivered, so calls that need a connected store fail or
 * stay silent.
 */
package com.renbevo.plugins.billing;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.renbevo.Game;
import com.renbevo.GameTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameTestRunner.class)
public class BillingTest {

    /**
     * The purchase JSON that the tests sign. Verification covers these exact characters, so any
     * edit to the string, as in the forged case, makes it fail.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.renbevo.plugins\","
            + "\"productId\":\"coins_100\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";

    /**
     * A new key pair for each test, since JUnit builds a new instance for each test method; init
     * receives its public half and sign() uses its private half.
     */
    private final KeyPair keys = newKeyPair();
    private final BillingPlugin plugin = BillingPlugin.instance();
    private BillingManager manager;

    @Before
    public void startGameAndBilling() {
        Game.start(null);
        // NO_WRAP keeps the Base64 key on one line; "Store" becomes the first word of every
        // message the plug-in sends, as the assertions show.
        plugin.init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "Store");
        // Runs the tasks that init queued on the main looper before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
        manager = BillingManager.getInstance(null);
    }

    @Test
    public void setUpAnswersBillingSupportedOnlyWhenTheStoreConnects() {
        assertEquals(Collections.emptyList(), Game.messages());
        // Nothing is sent until the setup callback reports OK; the payload is then empty, which
        // leaves the trailing space after the method name.
        manager.onBillingSetupFinished(result(BillingResponseCode.OK));
        assertEquals(asList("Store BillingSupported "), Game.messages());
    }

    @Test
    public void inventoryAnswerIsSentAsJson() throws Exception {
        plugin.queryInventory(new String[] {"coins_100"}, new String[] {"vip"});
        manager.onSkuDetailsResponse(result(BillingResponseCode.OK), asList(new SkuDetails(
                "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"title\":\"Coins\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"description\":\"100 coins\"}")));

        assertEquals(1, Game.messages().size());
        assertTrue(Game.messages().get(0).startsWith("Store QueryInventorySucceeded "));
        // 30 is the length of "Store QueryInventorySucceeded " (6 + 23 + 1), so the rest is the
        // JSON array of SKUs.
        JSONObject sku = new JSONArray(Game.messages().get(0).substring(30)).getJSONObject(0);
        // The product's productId comes back under "sku", and getString also reads the numeric
        // micros field, where 990000 micros matches the $0.99 price.
        assertEquals("coins_100 Coins $0.99 inapp 100 coins USD 990000", String.join(" ", sku.getString("sku"),
                sku.getString("title"), sku.getString("price"), sku.getString("type"), sku.getString("description"),
                sku.getString("price_currency_code"), sku.getString("price_amount_micros")));
    }

    @Test
    public void purchaseWithNoStoreFailsAndSignedPurchaseSucceeds() throws Exception {
        // No store is connected yet, so the plug-in answers at once with errorCode -1 instead of
        // starting a purchase.
        plugin.purchaseProduct("Store", "coins_100");
        assertEquals(asList("Store PurchaseFailed {\"errorCode\":-1}"), Game.messages());

        manager.onPurchasesUpdated(result(BillingResponseCode.OK), asList(new Purchase(PURCHASE, sign(PURCHASE))));
        // Index 1, because index 0 holds the earlier failure.
        String sent = Game.messages().get(1);
        assertTrue(sent.startsWith("Store PurchaseSucceeded "));
        // 24 is the length of "Store PurchaseSucceeded " (6 + 17 + 1).
        JSONObject purchase = new JSONArray(sent.substring(24)).getJSONObject(0);
        assertEquals("coins_100", purchase.getString("sku"));
        assertEquals("token-1", purchase.getString("purchaseToken"));
        // originalJson carries the signed string unchanged.
        assertEquals(PURCHASE, purchase.getString("originalJson"));
    }

    @Test
    public void badSignaturesAndStoreErrorsFailThePurchase() throws Exception {
        plugin.subscribe("Store", "coins_100");
        // Only the token changes, but the signature still covers the original text, so
        // verification fails.
        String forged = PURCHASE.replace("token-1", "token-2");
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), asList(new Purchase(forged, sign(PURCHASE))));
        manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        manager.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        // Traced in order: subscribe with no store gives -1; the forged purchase gives 100 and is
        // dropped, yet its OK batch still reports success with an empty list; USER_CANCELED,
        // ITEM_ALREADY_OWNED and ERROR pass through as their codes 1, 7 and 6.
        assertEquals(asList("Store PurchaseFailed {\"errorCode\":-1}",
                "Store PurchaseFailed {\"errorCode\":100}", "Store PurchaseSucceeded []",
                "Store PurchaseFailed {\"errorCode\":1}", "Store PurchaseFailed {\"errorCode\":7}",
                "Store PurchaseFailed {\"errorCode\":6}"), Game.messages());
    }

    @Test
    public void consumeAndAcknowledgeAnswersReachTheGame() {
        // With no store connected these requests send nothing. The answers below come only through
        // the response callbacks, and they go to "Shop", the object name given in each call rather
        // than the one given to init.
        plugin.consumeProduct("Shop", "token-1");
        plugin.acknowledgeProduct("Shop", "token-1");
        assertEquals(Collections.emptyList(), Game.messages());

        plugin.onConsumeResponse(BillingResponseCode.OK, "token-1", "");
        plugin.onConsumeResponse(BillingResponseCode.ITEM_NOT_OWNED, "token-1", "not owned");
        plugin.onAcknowledgeResponse(BillingResponseCode.OK, "token-1", "");
        plugin.onAcknowledgeResponse(BillingResponseCode.ERROR, "token-1", "failed");
        // Success payloads carry responseCode 0 and the token; failures carry the code (8 for
        // ITEM_NOT_OWNED, 6 for ERROR) and the debug message.
        assertEquals(asList("Shop ConsumePurchaseSucceeded {\"responseCode\":0,\"purchaseToken\":\"token-1\"}",
                "Shop ConsumePurchaseFailed {\"errorCode\":8,\"message\":\"not owned\"}",
                "Shop AcknowledgePurchaseSucceeded {\"responseCode\":0,\"purchaseToken\":\"token-1\"}",
                "Shop AcknowledgePurchaseFailed {\"errorCode\":6,\"message\":\"failed\"}"), Game.messages());
    }

    @Test
    public void historyAsksNoMissingStoreAndSendsAnUnchangedListOnce() throws Exception {
        // Without a store, a history query and a resume send nothing, even after the looper runs
        // any work they posted.
        plugin.queryHistory();
        plugin.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Game.messages());

        Purchase owned = new Purchase(PURCHASE, sign(PURCHASE));
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), asList(owned));
        // A second Purchase object with the same JSON and the same signature counts as unchanged,
        // so only the first update reaches the game. SHA1withRSA signing is deterministic, so sign
        // returns the same string both times, and the check compares content, not object identity.
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), asList(new Purchase(PURCHASE, sign(PURCHASE))));
        assertEquals(1, Game.messages().size());
    }

    @Test
    public void securityVerifiesOnlyTheSignedJsonWithItsKey() throws Exception {
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String otherKey = Base64.encodeToString(newKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        String signature = sign(PURCHASE);
        assertTrue(Security.verifyPurchase("coins_100", key, PURCHASE, signature));
        // Each false case changes one input: the product inside the JSON, the key, the signature
        // (empty), or the key text (not Base64).
        assertFalse(Security.verifyPurchase("coins_100", key, PURCHASE.replace("coins_100", "coins_999"), signature));
        assertFalse(Security.verifyPurchase("coins_100", otherKey, PURCHASE, signature));
        assertFalse(Security.verifyPurchase("coins_100", key, PURCHASE, ""));
        assertFalse(Security.verifyPurchase("coins_100", "not base64 !", PURCHASE, signature));
    }

    /**
     * Builds a store result that carries only a response code; its debug message is empty.
     */
    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("").build();
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes the result without line breaks,
     * the form that the first check in securityVerifiesOnlyTheSignedJsonWithItsKey shows Security
     * accepts.
     */
    private String sign(String json) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /**
     * Wraps the checked exception so the method can serve as the field initializer of keys, which
     * may not throw checked exceptions here.
     */
    private static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
