/*
 * Connects to Play Billing, loads product details, launches purchases, lists owned purchases and
 * consumes them, reporting each outcome to the listener given at init together with the client's
 * response code. init must run first, since it builds mBillingClient and starts the connection
 * that every other call uses. querySkuDetails fills a cache of product details keyed by product
 * id, and purchase reads only that cache, so a product must be queried before it can be bought.
 * Purchase results come back through onPurchasesUpdated rather than from purchase itself. When
 * running offline, both that path and queryPurchases check each purchase's signature with verify
 * against the stored key.
 */
package com.solbelor.sdks.google.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Play Store billing for SDKGooglePlayStore, on the Play Billing client. Every result goes to the
 * GoogleBillListenter given to init, with the client's response code.
 */
public class GoogleBill implements PurchasesUpdatedListener {
    private static final String TAG = "GoogleBill";

    /**
     * Set by the caller before purchase; each is attached to the billing flow only when non-null
     * and non-empty.
     */
    public String UidHash;
    public String GuidHash;

    private String mKey;
    private Activity mActivity;
    private GoogleBillListenter mListener;
    /**
     * Read only by onPurchasesUpdated; queryPurchases takes its own flag instead.
     */
    private boolean mIsOffline;
    private BillingClient mBillingClient;
    /**
     * Product details by product id, filled by querySkuDetails and read by purchase; entries are
     * never removed, and a later query for the same id replaces the entry.
     */
    private final Map<String, ProductDetails> mProductDetails = new HashMap<>();

    public interface GoogleBillListenter {
        void OnInitFinished(boolean success, int response);

        void OnSkuDetailsFinished(boolean success, int response, String skuType, List<ProductDetails> list);

        void OnQueryPurchasesFinished(boolean success, int response, List<Purchase> inAppPurchases, List<Purchase> subsPurchases);

        void OnPurchaseFinished(boolean success, int response, Purchase purchase);

        void OnConsumeFinished(boolean success, int response, String sku, String purchaseToken);
    }

    /**
     * key is the store's base64 public key. isOffline means no game server checks purchases, so
     * their signatures are verified here against key.
     */
    public void init(String key, Activity activity, GoogleBillListenter listener, boolean isOffline) {
        mKey = key;
        mActivity = activity;
        mListener = listener;
        mIsOffline = isOffline;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The connection is asynchronous: OnInitFinished fires once setup completes, and a lost
        // connection is only logged, with no reconnect attempted here.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                mListener.OnInitFinished(isOk(result), result.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "billing service disconnected");
            }
        });
    }

    public void querySkuDetails(String skuType, List<String> skus) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(skuType).build());
        }
        QueryProductDetailsParams params;
        try {
            params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        } catch (IllegalArgumentException e) {
            // The client takes no empty product list.
            Log.d(TAG, "querySkuDetails: " + e.getMessage());
            // An empty sku list therefore reports DEVELOPER_ERROR with a null list, and the client
            // is never called.
            mListener.OnSkuDetailsFinished(false, BillingClient.BillingResponseCode.DEVELOPER_ERROR, skuType, null);
            return;
        }
        mBillingClient.queryProductDetailsAsync(params, (result, detailsList) -> {
            // The cache is filled before the listener runs, so a purchase started from
            // OnSkuDetailsFinished already finds its details.
            for (ProductDetails details : detailsList) {
                mProductDetails.put(details.getProductId(), details);
            }
            mListener.OnSkuDetailsFinished(isOk(result), result.getResponseCode(), skuType, detailsList);
        });
    }

    public void queryPurchases(boolean isOffline) {
        // The subscription query starts only inside the in-app callback, so both lists are in hand
        // when the listener is called, once.
        mBillingClient.queryPurchasesAsync(purchasesParams(BillingClient.ProductType.INAPP), (inAppResult, inAppPurchases) ->
                mBillingClient.queryPurchasesAsync(purchasesParams(BillingClient.ProductType.SUBS), (subsResult, subsPurchases) -> {
                    // Reports the first failure: if the in-app query failed its code wins,
                    // otherwise the subscription query's code is used; e.g. in-app OK and subs
                    // SERVICE_UNAVAILABLE reports SERVICE_UNAVAILABLE with success false, while
                    // both lists are still passed on.
                    BillingResult result = isOk(inAppResult) ? subsResult : inAppResult;
                    mListener.OnQueryPurchasesFinished(isOk(result), result.getResponseCode(),
                            verified(inAppPurchases, isOffline), verified(subsPurchases, isOffline));
                }));
    }

    /** The outcome of a launched flow arrives through onPurchasesUpdated. */
    public void purchase(String sku) {
        ProductDetails details = mProductDetails.get(sku);
        if (details == null) {
            // A product never returned by querySkuDetails is reported as ITEM_UNAVAILABLE without
            // opening any UI.
            mListener.OnPurchaseFinished(false, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, null);
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder productParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        // Subscriptions are bought with their first offer's token; in-app products have no
        // subscription offers, so no token is set for them.
        if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            productParams.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(productParams.build()));
        if (UidHash != null && !UidHash.isEmpty()) {
            flowParams.setObfuscatedAccountId(UidHash);
        }
        if (GuidHash != null && !GuidHash.isEmpty()) {
            flowParams.setObfuscatedProfileId(GuidHash);
        }
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, flowParams.build());
        // Only a failure to open the flow is reported here; a flow that opens reports later,
        // through onPurchasesUpdated.
        if (!isOk(result)) {
            mListener.OnPurchaseFinished(false, result.getResponseCode(), null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled or failed flow, or an OK result without a list, gives a single failed
        // callback with a null purchase.
        if (!isOk(result) || purchases == null) {
            mListener.OnPurchaseFinished(false, result.getResponseCode(), null);
            return;
        }
        for (Purchase purchase : purchases) {
            // Each purchase gets its own callback; online every purchase counts as valid, offline
            // only those whose signature checks out, while the response code stays OK either way.
            boolean valid = !mIsOffline || verify(purchase);
            mListener.OnPurchaseFinished(valid, result.getResponseCode(), purchase);
        }
    }

    public void consume(String sku, String purchaseToken, boolean isOffline) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The listener gets back the sku and token passed in, not the token the client returns.
        mBillingClient.consumeAsync(params, (result, token) ->
                mListener.OnConsumeFinished(isOk(result), result.getResponseCode(), sku, purchaseToken));
    }

    public void destroy() {
        // Guards a destroy that comes before init, when there is no client yet.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    private static QueryPurchasesParams purchasesParams(String productType) {
        return QueryPurchasesParams.newBuilder().setProductType(productType).build();
    }

    private static boolean isOk(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /** Offline, purchases whose signature does not verify are left out. */
    private List<Purchase> verified(List<Purchase> purchases, boolean isOffline) {
        // Online the list is passed through unchanged; offline a new list holds only the purchases
        // verify accepts, in their original order.
        if (!isOffline) {
            return purchases;
        }
        List<Purchase> valid = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (verify(purchase)) {
                valid.add(purchase);
            }
        }
        return valid;
    }

    /** SHA1withRSA over the purchase's original JSON, against the store's public key. */
    private boolean verify(Purchase purchase) {
        try {
            // The key is decoded and parsed on every call; a malformed key, a bad signature string
            // or any other exception is logged and counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.d(TAG, "signature check failed: " + e);
            return false;
        }
    }
}
