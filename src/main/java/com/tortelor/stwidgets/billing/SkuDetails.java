/*
 * Parses one SKU JSON string in the constructor, keeping the raw text for toString and the
 * productId that BillingCache uses as its lookup key.
 */
package com.tortelor.stwidgets.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String productId;
    String price;

    String json;

    /**
     * Throws JSONException unless the text is a JSON object; a missing productId or price becomes
     * an empty string through optString, not null.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        this.json = json;
        JSONObject object = new JSONObject(this.json);
        this.productId = object.optString("productId");
        String type = object.optString("type");
        this.price = object.optString("price");
        String title = object.optString("title");
        String description = object.optString("description");
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
