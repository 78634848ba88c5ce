package app.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the item (sku) and its type, the order, the purchase
 * time, the developer payload given when it was bought and the token that consumes it.
 */
public final class PageOwner {
    String itemType;
    String sku;
    String orderId;
    long purchaseTime;
    String developerPayload;
    String token;
    String json;
    String signature;

    /**
     * Throws JSONException if json is not an object. Missing keys read as empty strings or 0.
     */
    PageOwner(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        this.signature = signature;
        JSONObject jsonObject = new JSONObject(json);
        this.orderId = jsonObject.optString("orderId");
        this.sku = jsonObject.optString("productId");
        this.purchaseTime = jsonObject.optLong("purchaseTime");
        this.developerPayload = jsonObject.optString("developerPayload");
        this.token = jsonObject.optString("purchaseToken");
    }

    public final String getToken() {
        return this.token;
    }

    public final String getDeveloperPayload() {
        return this.developerPayload;
    }

    /**
     * Milliseconds since the epoch.
     */
    public final long getPurchaseTime() {
        return this.purchaseTime;
    }

    public final String toString() {
        return "PageOwner(type:" + this.itemType + "):" + this.json;
    }
}
