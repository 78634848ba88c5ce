/*
 * Stand-in for the Play Store's in-app billing service (In-app Billing API version 3), which an app
 * binds to through the action "com.android.vending.billing.InAppBillingService.BIND" and which
 * shows the store's purchase screen. No store can be reached here: this one keeps the items it
 * sells in memory and the items bought in a file with the device's data (the app's data folder's
 * billing.standin, read at the first binding), so that a purchase outlives the app's process as it
 * does with a store; it signs nothing and shows no screen.
 *
 * It answers unpaid: nothing is owned, and a purchase ends at once without one (response 6) unless
 * a test's own call made that item buyable (makeBuyable); then the store hands back its purchase
 * screen (BUY_INTENT), whose answer carries the item with the developer payload it was given, and
 * the item is owned from then on (until consumed). No screen opens here: the activity records the
 * screen's intent, and the test hands that intent back to the activity as the screen's result
 * (request code 10001), as the store would. Only a test's calls set it up: addProduct lists an item
 * with its price, makeBuyable pays for an item (or makes the store answer with another payload),
 * cancelPurchase makes the buyer back out of the purchase screen, setAvailable(false) makes the
 * service refuse in-app billing, reset forgets everything, the items bought too.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService implements IInAppBillingService {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final InAppBillingService store = new InAppBillingService();

    /** sku -> {type, price, title} */
    private final Map<String, String[]> products = new LinkedHashMap<>();
    /** sku -> payload the store answers with (null: the one given) */
    private final Map<String, String> buyable = new HashMap<>();
    private final Set<String> cancelled = new HashSet<>();
    /** sku -> {type, purchase JSON} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int orders;
    private boolean available = true;
    private Context context;
    /** The file the items bought are kept in: a line each, type and purchase JSON. */
    private File kept;

    private InAppBillingService() {
    }

    /** The binding: the service the given context talks to; the device's items bought are read at the first. */
    public static IInAppBillingService bind(Context context) {
        synchronized (store) {
            store.context = context;
            File file = new File(context.getDataDir(), "billing.standin");
            if (!file.equals(store.kept)) {
                store.kept = file;
                try {
                    for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.<String>of()) {
                        String[] purchase = line.split("\t", 2);
                        store.owned.put(new JSONObject(purchase[1]).getString("productId"), purchase);
                    }
                } catch (IOException | JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return store;
    }

    /** Writes the items bought to the device's data. */
    private void keep() {
        if (kept == null || !kept.getParentFile().isDirectory()) return;
        List<String> lines = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            lines.add(purchase[0] + "\t" + purchase[1]);
        }
        try {
            Files.write(kept.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lists an item in the store; type is "inapp" or "subs", price the text shown to buyers. */
    public static void addProduct(String sku, String type, String price) {
        synchronized (store) {
            store.products.put(sku, new String[] { type, price, sku });
        }
    }

    /** The test pays for sku: buying it goes through and returns the payload it was given. */
    public static void makeBuyable(String sku) {
        makeBuyable(sku, null);
    }

    /** As makeBuyable(sku), but the store answers with answeredPayload instead of the given one. */
    public static void makeBuyable(String sku, String answeredPayload) {
        synchronized (store) {
            store.buyable.put(sku, answeredPayload);
        }
    }

    /** The buyer backs out of the purchase screen for sku. */
    public static void cancelPurchase(String sku) {
        synchronized (store) {
            store.cancelled.add(sku);
        }
    }

    /** With false the service answers that in-app billing is unavailable. */
    public static void setAvailable(boolean available) {
        synchronized (store) {
            store.available = available;
        }
    }

    /** Forgets the items sold, the items bought and every setting above. */
    public static void reset() {
        synchronized (store) {
            store.available = true;
            store.products.clear();
            store.buyable.clear();
            store.cancelled.clear();
            store.owned.clear();
            store.keep();
        }
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return available && apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || skus.size() > 20) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                String[] product = products.get(sku);
                if (product == null || !product[0].equals(type)) continue;
                details.add(new JSONObject().put("productId", sku).put("type", product[0])
                        .put("price", product[1]).put("title", product[2]).put("description", "").toString());
            }
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", ERROR);
            return answer;
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        String[] product = products.get(sku);
        int response;
        if (product == null || !product[0].equals(type)) {
            response = ITEM_UNAVAILABLE;
        } else if (owned.containsKey(sku)) {
            response = ITEM_ALREADY_OWNED;
        } else if (cancelled.contains(sku)) {
            response = USER_CANCELED;
        } else if (!buyable.containsKey(sku)) {
            // unpaid: the purchase screen closes without a purchase
            response = ERROR;
        } else {
            String payload = buyable.get(sku) != null ? buyable.get(sku) : developerPayload;
            orders++;
            String json;
            try {
                json = new JSONObject().put("orderId", "standin." + orders).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", payload).put("purchaseToken", "token." + orders + "." + sku).toString();
            } catch (JSONException e) {
                answer.putInt("RESPONSE_CODE", ERROR);
                return answer;
            }
            owned.put(sku, new String[] { type, json });
            keep();
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen, PendingIntent.FLAG_IMMUTABLE));
            response = OK;
        }
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (!purchase.getValue()[0].equals(type)) continue;
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[1]);
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            try {
                if (new JSONObject(purchase.getValue()[1]).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(purchase.getKey());
                    keep();
                    return OK;
                }
            } catch (JSONException e) {
                return ERROR;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
