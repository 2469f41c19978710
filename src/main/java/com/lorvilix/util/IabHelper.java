/*
 * Binds to the store's billing service and keeps the bound interface in one volatile field that
 * every later call reads. The field is set only when the support check in startSetup answers OK,
 * and it is cleared on disconnect or dispose, so calls made before set-up or after dispose end in
 * a failure result. A purchase runs in two steps: launchPurchaseFlow records the request code and
 * listener, and the hosting activity must pass its result to handleActivityResult, which matches
 * them, verifies the signature and clears the listener. Queries and consumption copy the field to
 * a local on a new thread and post their result through a handler on the main looper. Store codes
 * and the helper's negative codes share one int space in IabResult.
 */
package com.lorvilix.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API 3, in-app items only) for the plug-in. Every
 * purchase the store reports is checked against the public key the helper is given. Queries and
 * consumption run on a background thread; every listener is called on the main thread.
 */
public class IabHelper {

    /**
     * These are the store response codes the helper reacts to; 0 is the only success value, and
     * isSuccess in IabResult compares against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own failures, apart from the store's codes.
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Every store call passes version 3, and set-up fails unless the store reports support for it.
     */
    private static final int API_VERSION = 3;
    /**
     * This is the Bundle key that responseOf reads for the store's answer code.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String base64PublicKey;
    /**
     * Posts the worker threads' results back to the main thread; because it is built on the main
     * looper, the helper can be created on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection connection;
    /**
     * It is volatile because worker threads read it while the main thread sets or clears it; null
     * means not set up, disconnected or disposed.
     */
    private volatile IInAppBillingService service;
    /**
     * These hold the request code and listener of the one purchase flow in progress; a second
     * launch overwrites both, and a null listener means no flow is waiting.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so the helper does not hold an activity, and so binding
        // and unbinding use the same context.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds to the store's billing service and asks whether in-app items are supported. A bind
     * that fails, a service that gives no binder and no support are failures.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, which leaves the response at billing
                // unavailable.
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (connected != null) {
                        response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only a service that confirmed support is stored, so a failed check leaves
                // service null and later calls fail instead of calling the store.
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    service = connected;
                }
                // The listener hears the store's code, or 3 when no binder came, or -1001 when the
                // check threw.
                listener.onIabSetupFinished(new IabResult(response, "In-app billing set-up"));
            }

            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect every call fails until the system reconnects and
                // onServiceConnected runs the support check again, which calls the set-up listener
                // a second time.
                service = null;
            }
        };
        // The explicit package keeps the bind from resolving to another app that declares the same
        // action.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false no callback follows, so the failure is reported here and
        // the connection is dropped so that dispose does not unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable"));
        }
    }

    /**
     * Starts the store's purchase screen for one in-app item; its result must be handed to
     * handleActivityResult. A refusal reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // The response starts as billing unavailable, which is what the listener gets when set-up
        // never succeeded.
        int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        try {
            if (service != null) {
                Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                // A buy bundle without RESPONSE_CODE counts as OK; see responseOf.
                response = responseOf(buyIntent);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                    // These are saved before the screen starts so that handleActivityResult can
                    // recognise the result when it comes back.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    // The method returns without calling the listener; the answer arrives only
                    // through handleActivityResult.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        // This clears any earlier waiting listener, including the one just saved when starting the
        // screen threw, and the refusal goes to this call's listener with a null purchase.
        purchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
    }

    /**
     * Returns false for a result that is not the purchase flow's. Otherwise the purchase listener
     * gets the verified purchase, or a failure and null, and true is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false here changes no state, so a result with another request code leaves the
        // flow still waiting for its own.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called, so each flow reports once, even if the
        // listener starts another purchase.
        purchaseListener = null;

        // A null intent reads as -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : responseOf(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // Success needs both RESULT_OK and a response of 0; either one alone falls to the branches
        // below.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // verify runs before the JSON is parsed, so unsigned data never becomes a
                // Purchase; a null or empty signature fails verification.
                if (purchaseData != null && verify(purchaseData, signature)) {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            } catch (JSONException e) {
                // Signed data that is not a JSON object is reported as a bad response, not as a
                // verification failure.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with code 0 becomes 1, user cancelled. A cancel that carries another code
            // keeps it, so a null intent gives -1002.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : response,
                    "Purchase cancelled");
        } else {
            // Any other activity result with code 0 is reported as -1002, so it never reads as
            // success.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Purchase failed");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads owned purchases only, without item details.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Reads the owned in-app purchases (those whose signature fails are left out) and, when
     * querySkuDetails is true, the details of moreSkus. The inventory is null on failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                // The field is read once so the whole query uses one binder even if the main
                // thread clears the field meanwhile; a null here fails in queryPurchases.
                IInAppBillingService bound = service;
                IabResult result;
                try {
                    result = queryPurchases(bound, inventory);
                    // Details are requested only after the owned items were read; a failure there
                    // skips them.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(bound, inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Inventory query failed");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory data");
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // The inventory is posted only when the last step succeeded, so a details
                        // failure also discards the owned items already read.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /** Consumes the purchase by its token, so that the item can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    // This is a snapshot of the field; after dispose it is null and the listener
                    // gets 3 without any store call.
                    IInAppBillingService bound = service;
                    if (bound != null) {
                        // The token comes from the purchase JSON through optString, so a missing
                        // token is sent as an empty string.
                        response = bound.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The result is built on the worker thread, and the posted runnable only passes
                // final values.
                final IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /** Unbinds from the store; the helper answers every later call with a failure. */
    public void dispose() {
        if (connection != null) {
            // Only a connection this helper bound is unbound, because unbinding one that was never
            // bound throws.
            context.unbindService(connection);
            connection = null;
        }
        // The field is cleared even when no connection was kept, so any call that reads it
        // afterwards fails instead of using a stale binder.
        service = null;
        purchaseListener = null;
    }

    private IabResult queryPurchases(IInAppBillingService bound, Inventory inventory) throws RemoteException, JSONException {
        if (bound == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up");
        }
        // A null continuation token asks the store for its first page of owned items.
        Bundle owned = bound.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = responseOf(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Unable to read owned items");
        }
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are matched by index: signature i signs purchase data i.
        for (int i = 0; i < purchases.size(); i++) {
            // A purchase that fails verification is skipped without failing the query, so the
            // result is still OK with fewer items.
            if (verify(purchases.get(i), signatures.get(i))) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned items read");
    }

    private IabResult querySkuDetails(IInAppBillingService bound, Inventory inventory, List<String> skus)
            throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // The ids are copied into an ArrayList because a Bundle stores string lists only as
        // ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = bound.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = responseOf(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Unable to read item details");
        }
        // Each details entry is keyed by its productId in Inventory, so an id the store does not
        // return gets no entry and getSkuDetails gives null for it.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Item details read");
    }

    /** The store leaves the response code out when it is OK, and may give it as an int or a long. */
    private static int responseOf(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        // A missing code, or any value that is not a number, counts as 0; an Integer 3 and a Long
        // 3L both give 3.
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** Checks the store's SHA1withRSA signature of the purchase JSON against the X.509 public key. */
    private boolean verify(String purchaseData, String signature) {
        // Unsigned data is refused before any key work.
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call; a key that is not valid Base64 or X.509
            // makes decode or generatePublic throw, which is caught below and gives false.
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The bytes verified are the UTF-8 form of the exact string the store returned, so the
            // string must not be re-serialised first.
            check.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Any decoding or key error counts as an invalid signature instead of reaching the
            // caller.
            return false;
        }
    }
}
