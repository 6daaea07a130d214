/*
 * Connects a Unity game to Google Play billing. Unity calls the static GPStore methods, which pass
 * each request to one shared GoogleBill. The listener installed by GPStoreInit sends each billing
 * result back through the matching On*Finished method, which packs it into JSON and posts it to a
 * named Unity object. create must run before any other call because it sets the shared activity
 * and GoogleBill, and GPStoreInit must run before results can come back.
 */
package com.solbelor.sdks.google;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.solbelor.sdks.google.billing.GoogleBill;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKGooglePlayStore {
    /**
     * Name of the Unity GameObject that receives every message; renaming it on either side stops
     * delivery of all results.
     */
    private static final String UNITY_OBJECT = "SDKGooglePlayStore";

    /**
     * Static state shared by every method; both stay null until create runs, so earlier calls
     * throw NullPointerException.
     */
    private static Activity mActivity;
    private static GoogleBill mGoogleBill;

    public static void create(Activity activity) {
        mActivity = activity;
        // Each call builds a new GoogleBill without a listener, so GPStoreInit and GPStoreInitUid
        // must be called again afterwards.
        mGoogleBill = new GoogleBill();
    }

    public static void onDestroy() {
        mGoogleBill.destroy();
    }

    public static void GPStoreInit(String key, boolean isOffline) {
        // Each listener callback forwards its arguments unchanged to the static handler of the
        // same name, so all JSON shaping for Unity stays in those handlers.
        mGoogleBill.init(key, mActivity, new GoogleBill.GoogleBillListenter() {

            @Override
            public void OnSkuDetailsFinished(boolean success, int response, String skuType, List<ProductDetails> list) {
                SDKGooglePlayStore.OnSkuDetailsFinished(success, response, skuType, list);
            }

            @Override
            public void OnQueryPurchasesFinished(boolean success, int response, List<Purchase> inAppPurchases, List<Purchase> subsPurchases) {
                SDKGooglePlayStore.OnQueryPurchasesFinished(success, response, inAppPurchases, subsPurchases);
            }

            @Override
            public void OnPurchaseFinished(boolean success, int response, Purchase purchase) {
                SDKGooglePlayStore.OnPurchaseFinished(success, response, purchase);
            }

            @Override
            public void OnInitFinished(boolean success, int response) {
                SDKGooglePlayStore.OnInitFinished(success, response);
            }

            @Override
            public void OnConsumeFinished(boolean success, int response, String sku, String purchaseToken) {
                SDKGooglePlayStore.OnConsumeFinished(success, response, sku, purchaseToken);
            }
        }, isOffline);
    }
    /**
     * Writes the hashes straight into public fields of the current GoogleBill, so it must follow
     * create, and a later create discards them.
     */
    public static void GPStoreInitUid(String uid, String guid) {
        mGoogleBill.UidHash = uid;
        mGoogleBill.GuidHash = guid;
        Log.d("Unity", "GooglePlayStore InitUid " + uid + " " + guid);
    }

    /**
     * For example, success true and response 0 send {"Success":true,"Response":0}; on a
     * JSONException only a stack trace is printed and Unity gets no reply.
     */
    public static void OnInitFinished(boolean success, int response) {
        try {
            JSONObject data = new JSONObject();
            data.put("Success", success);
            data.put("Response", response);

            SendUnityMessage("OnGPStoreInitFinish", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * dataJson is expected to look like {"Skus":["a","b"]}. A missing or non-array Skus still
     * starts a query, with an empty list, while malformed JSON throws before the query and nothing
     * is sent.
     */
    public static void GPStoreQueryDetails(String skuType, String dataJson) {
        try {
            JSONObject json = new JSONObject(dataJson);
            JSONArray jsonSkuArray = json.optJSONArray("Skus");
            List<String> skuLists = new ArrayList<>();

            if (jsonSkuArray != null) {
                int len = jsonSkuArray.length();
                if (len != 0) {
                    for (int i = 0; i < len; i++) {
                        skuLists.add(jsonSkuArray.getString(i));
                    }
                }
            }
            mGoogleBill.querySkuDetails(skuType, skuLists);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each product becomes {"Sku":id,"Price":formatted}, and the DetailsList key is left out
     * entirely when the list is null.
     */
    public static void OnSkuDetailsFinished(boolean success, int response, String skuType, List<ProductDetails> detailsList) {
        try {
            JSONObject data = new JSONObject();
            data.put("Success", success);
            data.put("Response", response);
            data.put("SkuType", skuType);
            if (detailsList != null) {
                JSONArray detailsListJson = new JSONArray();
                for (ProductDetails skuDetails : detailsList) {
                    JSONObject skuDetailsJson = new JSONObject();
                    skuDetailsJson.put("Sku", skuDetails.getProductId());
                    // The price is read only from the one-time purchase offer, as the display
                    // string that getFormattedPrice returns.
                    skuDetailsJson.put("Price", skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    detailsListJson.put(skuDetailsJson);
                }
                data.put("DetailsList", detailsListJson);
            }
            SendUnityMessage("OnGPStoreQueryDetailsFinish", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GPStoreQueryPurchases(boolean isOffline) {
        mGoogleBill.queryPurchases(isOffline);
    }

    /**
     * The in-app and subscription lists map to the same entry shape; each array key appears only
     * when its list is non-null, and an empty list gives [].
     */
    public static void OnQueryPurchasesFinished(boolean success, int response, List<Purchase> inAppPurchases, List<Purchase> subsPurchases) {
        try {
            JSONObject data = new JSONObject();
            data.put("Success", success);
            data.put("Response", response);

            if (inAppPurchases != null) {
                JSONArray inAppPurchasesJson = new JSONArray();
                for (Purchase purchase : inAppPurchases) {
                    JSONObject inAppPurchaseJson = new JSONObject();
                    // Sku holds the purchase's whole product list, not a single id.
                    inAppPurchaseJson.put("Sku", purchase.getProducts());
                    inAppPurchaseJson.put("Token", purchase.getPurchaseToken());
                    // OriginalJson and Signature are passed through unchanged from the Purchase.
                    inAppPurchaseJson.put("OriginalJson", purchase.getOriginalJson());
                    inAppPurchaseJson.put("Signature", purchase.getSignature());
                    inAppPurchasesJson.put(inAppPurchaseJson);
                }
                data.put("InAppPurchases", inAppPurchasesJson);
            }

            if (subsPurchases != null) {
                JSONArray subsPurchasesJson = new JSONArray();
                for (Purchase purchase : subsPurchases) {
                    JSONObject subsPurchaseJson = new JSONObject();
                    subsPurchaseJson.put("Sku", purchase.getProducts());
                    subsPurchaseJson.put("Token", purchase.getPurchaseToken());
                    subsPurchaseJson.put("OriginalJson", purchase.getOriginalJson());
                    subsPurchaseJson.put("Signature", purchase.getSignature());
                    subsPurchasesJson.put(subsPurchaseJson);
                }
                data.put("SubsPurchases", subsPurchasesJson);
            }

            SendUnityMessage("OnGPStoreQueryPurchasesFinish", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GPStorePurchase(String sku, String productId, String developerPayload) {
        // Only starts the purchase flow; the outcome arrives later through the listener as
        // OnPurchaseFinished.
        mGoogleBill.purchase(sku);
    }

    public static void OnPurchaseFinished(boolean success, int response, Purchase purchase) {
        try {
            JSONObject data = new JSONObject();
            data.put("Success", success);
            data.put("Response", response);

            // The Purchase key is written only when a purchase object is given, so Unity must
            // check for its absence.
            if (purchase != null) {
                JSONObject purchaseJson = new JSONObject();
                purchaseJson.put("Sku", purchase.getProducts());
                purchaseJson.put("Token", purchase.getPurchaseToken());
                purchaseJson.put("OriginalJson", purchase.getOriginalJson());
                purchaseJson.put("Signature", purchase.getSignature());
                data.put("Purchase", purchaseJson);
            }
            SendUnityMessage("OnGPStorePurchaseFinish", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void GPStoreConsume(String sku, String purchaseToken, boolean isOffline) {
        // The result comes back through OnConsumeFinished, which echoes the sku and token so Unity
        // can match it to this request.
        mGoogleBill.consume(sku,purchaseToken,isOffline);
    }

    public static void OnConsumeFinished(boolean success, int response, String sku, String purchaseToken) {
        try {
            JSONObject data = new JSONObject();
            data.put("Success", success);
            data.put("Response", response);
            data.put("Sku", sku);
            data.put("Token", purchaseToken);
            SendUnityMessage("OnGPStoreConsumeFinish", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivery is posted to the UI thread of UnityPlayer.currentActivity, not mActivity, so every
     * On* method returns before Unity sees the message.
     */
    private static void SendUnityMessage(final String method, final String msg) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("GameSDK", "SendUnityMessage " + method + "  " + msg);
                UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, msg);
            }
        });
    }
}
