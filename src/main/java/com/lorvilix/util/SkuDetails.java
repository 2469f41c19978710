/*
 * Parses an item's details JSON once; each getter reads one field with an opt method, which gives
 * "" or 0 when the field is missing.
 */
package com.lorvilix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details from the store's details JSON.
 */
public class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        // Inventory keys the details by this value.
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        // The price is in millionths of the currency unit, so 990000 is 0.99.
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
