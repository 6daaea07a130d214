/*
 * Tests the Play Store billing bridge: each test launches the host activity and creates
 * SDKGooglePlayStore, init sets a uid, a guid and a public key and expects setup to finish with
 * response 3, and each test then calls one bridge method and compares the JSON sent to the
 * SDKGooglePlayStore game object. The last test goes around the billing client by calling the
 * bridge's GoogleBill purchase listener directly, with purchases signed by a freshly generated RSA
 * key whose public half was given to init.
 */
package com.solbelor.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.solbelor.rush.Host;
import com.solbelor.sdks.google.SDKGooglePlayStore;
import com.solbelor.sdks.google.billing.GoogleBill;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The billing client finds no store service here: BILLING_UNAVAILABLE, then SERVICE_DISCONNECTED. */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreTest {
    /**
     * The opening of every answer that came through the unconnected client, kept without braces so
     * each test can append its own fields.
     */
    private static final String DISCONNECTED = "\"Success\":false,\"Response\":-1";

    @Before
    public void launch() throws Exception {
        SDKGooglePlayStore.create(Host.launch().get());
    }

    /** The n-th answer to method, once it has come. */
    private static String answer(String method, int n) throws InterruptedException {
        // Waits up to 3 s for at least n messages; with fewer, "" comes back and the caller's
        // equality check fails, showing what was expected.
        Host.await(3000, () -> Host.messages("SDKGooglePlayStore", method).size() >= n);
        List<String> messages = Host.messages("SDKGooglePlayStore", method);
        // n counts from 1, in the order the messages were logged.
        return messages.size() < n ? "" : messages.get(n - 1);
    }

    private static void init(String key) throws InterruptedException {
        SDKGooglePlayStore.GPStoreInitUid("uid-1", "guid-1");
        SDKGooglePlayStore.GPStoreInit(key, true);
        // Response 3 is BILLING_UNAVAILABLE, the setup result in this sandbox.
        assertEquals("{\"Success\":false,\"Response\":3}", answer("OnGPStoreInitFinish", 1));
    }

    @Test
    public void initReportsTheClientsSetupResult() throws Exception {
        init("bm8ta2V5");
    }

    @Test
    public void queryDetailsReportsTheAnswerWithTheType() throws Exception {
        init("bm8ta2V5");
        SDKGooglePlayStore.GPStoreQueryDetails("inapp", "{\"Skus\":[\"gems_100\",\"gems_500\"]}");
        assertEquals("{" + DISCONNECTED + ",\"SkuType\":\"inapp\",\"DetailsList\":[]}", answer("OnGPStoreQueryDetailsFinish", 1));
        SDKGooglePlayStore.GPStoreQueryDetails("subs", "{}");
        // Unlike the query above, an empty request gets response 5 (DEVELOPER_ERROR) instead of
        // -1, and the answer has no DetailsList.
        assertEquals("{\"Success\":false,\"Response\":5,\"SkuType\":\"subs\"}", answer("OnGPStoreQueryDetailsFinish", 2));
    }

    @Test
    public void queryPurchasesReportsBothLists() throws Exception {
        init("bm8ta2V5");
        SDKGooglePlayStore.GPStoreQueryPurchases(false);
        assertEquals("{" + DISCONNECTED + ",\"InAppPurchases\":[],\"SubsPurchases\":[]}", answer("OnGPStoreQueryPurchasesFinish", 1));
    }

    @Test
    public void purchaseOfAnUnqueriedSkuFailsAtOnce() throws Exception {
        init("bm8ta2V5");
        SDKGooglePlayStore.GPStorePurchase("gems_100", "gems_100", "");
        // Response 4 is ITEM_UNAVAILABLE: a sku that no details query has returned is refused,
        // with no -1 from the client.
        assertEquals("{\"Success\":false,\"Response\":4}", answer("OnGPStorePurchaseFinish", 1));
    }

    @Test
    public void consumeEchoesSkuAndToken() throws Exception {
        init("bm8ta2V5");
        SDKGooglePlayStore.GPStoreConsume("gems_100", "token-1", false);
        assertEquals("{" + DISCONNECTED + ",\"Sku\":\"gems_100\",\"Token\":\"token-1\"}", answer("OnGPStoreConsumeFinish", 1));
    }

    @Test
    public void destroyEndsTheConnection() throws Exception {
        init("bm8ta2V5");
        SDKGooglePlayStore.onDestroy();
        // The client's disconnect line under tag BillingClient shows that onDestroy ended the
        // connection.
        assertTrue(Host.await(3000, () -> Host.logged("BillingClient", "Billing service disconnected")));
    }

    @Test
    public void offlinePurchaseSucceedsOnlyWithTheStoresSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair; init gets the Base64 of its public half's X.509 encoding, so
        // the bridge can verify signatures made with the private half.
        generator.initialize(1024);
        KeyPair store = generator.generateKeyPair();
        init(Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP));
        // The bridge's private static GoogleBill is read by reflection so its purchase listener
        // can be called directly.
        GoogleBill bill = (GoogleBill) Host.field(SDKGooglePlayStore.class, "mGoogleBill").get(null);

        String json = "{\"productId\":\"gems_100\",\"purchaseToken\":\"token-2\",\"purchaseState\":1}";
        // SHA1withRSA over the UTF-8 bytes of this exact string: any change to the JSON breaks the
        // signature, which the token-3 case below relies on.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(store.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

        // A correctly signed purchase is expected to give Success true, with its purchaseToken
        // returned as Token.
        bill.onPurchasesUpdated(ok, List.of(new Purchase(json, signature)));
        JSONObject good = new JSONObject(answer("OnGPStorePurchaseFinish", 1));
        assertTrue(good.getBoolean("Success"));
        assertEquals("token-2", good.getJSONObject("Purchase").getString("Token"));
        // The same signature over changed JSON must fail verification, so Success is false.
        bill.onPurchasesUpdated(ok, List.of(new Purchase(json.replace("token-2", "token-3"), signature)));
        assertFalse(new JSONObject(answer("OnGPStorePurchaseFinish", 2)).getBoolean("Success"));
        // A canceled result with a null list is expected to be answered with the response code
        // alone (USER_CANCELED, 1).
        bill.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        assertEquals("{\"Success\":false,\"Response\":1}", answer("OnGPStorePurchaseFinish", 3));
    }
}
