// Stand-in for the store's in-app billing service, not a rebuilt store: it answers IInAppBillingService from
// catalogue.json beside it. Unpaid unless a test's own call to payWith hands it a private key to sign purchases with.
package com.android.vending;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;

    /** Owned purchases by token: {purchase JSON, signature}. */
    private static final Map<String, String[]> owned = new ConcurrentHashMap<String, String[]>();
    private static PrivateKey signingKey;
    private JSONObject catalogue;

    /** A test's own call: from now on purchases are paid and signed with this key. */
    public static void payWith(PrivateKey key) {
        signingKey = key;
    }

    /** A new store: nothing owned, nothing paid. */
    @Override
    public void onCreate() {
        owned.clear();
        signingKey = null;
        try (InputStream in = BillingService.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json unreadable", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The purchase screen's result: cancelled when unpaid, else the signed purchase, now owned. */
    static Intent purchase(String packageName, String sku, String developerPayload) {
        Intent result = new Intent();
        PrivateKey key = signingKey;
        if (key == null) {
            return result.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "order." + token).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            owned.put(token, new String[] {json, signature});
            return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only "inapp" is supported here; Google Play's billing service also answers OK for
            // "subs" where subscriptions are available.
            return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            try {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject product = catalogue.optJSONObject(sku);
                    if (product != null) {
                        details.add(new JSONObject(product.toString()).put("productId", sku).put("type", type).toString());
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Bundle bundle = response(OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Ownership is not checked, so an unconsumed SKU can be bought again, where Google
            // Play answers ITEM_ALREADY_OWNED (7).
            if (!catalogue.has(sku)) {
                return response(ITEM_UNAVAILABLE);
            }
            Intent screen = new Intent(BillingService.this, PurchaseActivity.class).putExtra("packageName", packageName)
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            Bundle bundle = response(OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> purchases = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            // Type, package and continuationToken are ignored and every owned purchase is returned
            // at once; Google Play filters by type and may page with INAPP_CONTINUATION_TOKEN.
            for (String[] purchase : owned.values()) {
                purchases.add(purchase[0]);
                signatures.add(purchase[1]);
            }
            Bundle bundle = response(OK);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        }
    };
}
