/*
 * Keeps the store's purchase JSON exactly as received, together with its signature, and parses it
 * once into a JSONObject that the getters read.
 */
package com.lorvilix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reported it: its item type, the purchase JSON and the JSON's signature.
 */
public class Purchase {

    private final String itemType;
    /**
     * The verbatim string is what the signature covers, so it is kept alongside the parsed form.
     */
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Malformed JSON throws here, so a Purchase never exists without a parsed object; the
        // getters use opt methods and give "" or 0 for missing fields.
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
