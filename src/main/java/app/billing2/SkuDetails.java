/*
 * Parses a product-details JSON string once at construction, keeping the raw text for toString and
 * copying five fields out of it.
 */
package app.billing2;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String itemId;

    public SkuDetails(String itemId, String json) throws JSONException {
        this.itemId = itemId;
        this.json = json;
        JSONObject jsonObject = new JSONObject(this.json);
        // optString yields an empty string instead of throwing for an absent key, so only
        // malformed JSON makes the constructor throw.
        this.productId = jsonObject.optString("productId");
        this.type = jsonObject.optString("type");
        this.price = jsonObject.optString("price");
        this.title = jsonObject.optString("title");
        this.description = jsonObject.optString("description");
    }

    public final String getType() {
        return this.type;
    }

    public final String getPrice() {
        return this.price;
    }

    public final String toString() {
        return "SkuDetails:" + this.json;
    }
}
