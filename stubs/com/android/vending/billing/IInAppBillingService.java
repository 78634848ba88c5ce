/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the interface of the Play Store's
 * in-app billing service (In-app Billing API version 3) that apps bind to. Only the calls that
 * app.billing2.BillingClient makes are here; InAppBillingService (beside this file) answers them.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {
    /** 0 when the given API version and item type ("inapp", "subs") are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds "ITEM_ID_LIST" (at most 20 ids); the answer holds "RESPONSE_CODE" and
     * "DETAILS_LIST", one JSON text per item the store sells.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * Starts a purchase. The answer holds "RESPONSE_CODE" and, where the store shows its purchase
     * screen, "BUY_INTENT" (a PendingIntent whose result comes back to the activity); a store that
     * answers at once puts the screen's answer ("INAPP_PURCHASE_DATA", "INAPP_DATA_SIGNATURE") in
     * the same bundle instead.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The items owned: "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN" when more follow.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Uses up an owned item so that it can be bought again; 0 on success. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
