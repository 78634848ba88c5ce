package app.billing2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store's in-app billing service (API version 3): setup, the inventory (items owned
 * and item details), purchases through the store's purchase screen (request code 10001, whose
 * result the activity hands to handleActivityResult) and consuming owned items.
 */
public final class BillingClient {
    /** Request code of the purchase screen. */
    static final int REQUEST_CODE = 10001;
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    /** The client's own response codes; -1005 is a purchase the user cancelled. */
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int SEND_INTENT_FAILED = -1004;
    static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int MISSING_TOKEN = -1007;

    /** Called once when setup ends. */
    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    /** Called when a purchase ends, and when an asynchronous consume ends. */
    public interface PurchaseListener {
        void onResult(BillingResult result, PageOwner purchase);
    }

    /** Listener for a batch of consumes; ConsumeTask never gets one. */
    public interface ConsumeListener {
    }

    final Context context;
    /** Public key of the store's signatures. The placeholder key given here verifies nothing. */
    final String signatureKey;
    IInAppBillingService service;
    boolean setupDone;
    boolean disposed;
    /** Name of the asynchronous operation running, or null. */
    String batch;
    PurchaseListener purchaseListener;
    String purchaseType;

    public BillingClient(Context context, String signatureKey) {
        this.context = context;
        this.signatureKey = signatureKey;
    }

    /**
     * Readies a client for setup; a disposed client can't be set up again.
     */
    public final void prepare() {
        if (this.disposed) {
            throw new IllegalStateException("BillingClient was disposed of");
        }
        this.setupDone = false;
        this.batch = null;
    }

    /**
     * Binds to the billing service and checks in-app support. The listener is called exactly once.
     */
    public final void startSetup(SetupListener listener) {
        BillingResult result;
        this.service = InAppBillingService.bind(this.context);
        if (this.service == null) {
            result = new BillingResult(3, "Billing service unavailable");
        } else {
            try {
                int response = this.service.isBillingSupported(API_VERSION, this.context.getPackageName(), ITEM_TYPE_INAPP);
                this.setupDone = response == 0;
                result = this.setupDone ? new BillingResult(0, "Setup successful") : new BillingResult(response, "In-app billing v3 not supported");
            } catch (RemoteException e) {
                result = new BillingResult(REMOTE_EXCEPTION, "RemoteException during setup");
            }
        }
        listener.onSetupFinished(result);
    }

    /**
     * Owned in-app items, and with withDetails also the details (price, type) of the given skus
     * that the store sells. Skus it doesn't sell have no details.
     */
    public final Inventory queryInventory(boolean withDetails, List skus) throws BillingException {
        checkSetup("queryInventory");
        Inventory inventory = new Inventory();
        try {
            String token = null;
            do {
                Bundle owned = this.service.getPurchases(API_VERSION, this.context.getPackageName(), ITEM_TYPE_INAPP, token);
                int response = getResponseCode(owned);
                if (response != 0) {
                    throw new BillingException(response, "Error querying owned items");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; data != null && i < data.size(); i++) {
                    PageOwner purchase = new PageOwner(ITEM_TYPE_INAPP, data.get(i), signatures != null ? signatures.get(i) : "");
                    inventory.purchases.put(purchase.sku, purchase);
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && token.length() > 0);

            if (withDetails && skus != null && !skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
                Bundle answer = this.service.getSkuDetails(API_VERSION, this.context.getPackageName(), ITEM_TYPE_INAPP, query);
                int response = getResponseCode(answer);
                if (response != 0) {
                    throw new BillingException(response, "Error querying item details");
                }
                ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
                for (int i = 0; details != null && i < details.size(); i++) {
                    SkuDetails detail = new SkuDetails(ITEM_TYPE_INAPP, details.get(i));
                    inventory.skuDetails.put(detail.productId, detail);
                }
            }
        } catch (RemoteException e) {
            throw new BillingException(REMOTE_EXCEPTION, "RemoteException while querying the inventory");
        } catch (JSONException e) {
            throw new BillingException(BAD_RESPONSE, "Unreadable answer while querying the inventory");
        }
        return inventory;
    }

    /**
     * Buys sku. Where the store shows its purchase screen, the result comes later through
     * handleActivityResult; a store that answers at once is handled the same way here. The
     * listener gets the result and, on success, the purchase.
     */
    public final void launchPurchase(Activity activity, String sku, String itemType, PurchaseListener listener, String payload) {
        checkSetup("launchPurchase");
        startBatch("launchPurchase");
        try {
            Bundle answer = this.service.getBuyIntent(API_VERSION, this.context.getPackageName(), sku, itemType, payload);
            this.purchaseListener = listener;
            this.purchaseType = itemType;
            PendingIntent screen = answer.getParcelable("BUY_INTENT");
            if (getResponseCode(answer) == 0 && screen != null) {
                activity.startIntentSenderForResult(screen.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
            } else {
                handleActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtras(answer));
            }
        } catch (RemoteException e) {
            endPurchase(listener, new BillingResult(REMOTE_EXCEPTION, "RemoteException while starting the purchase"), null);
        } catch (IntentSender.SendIntentException e) {
            endPurchase(listener, new BillingResult(SEND_INTENT_FAILED, "Could not show the purchase screen"), null);
        }
    }

    private void endPurchase(PurchaseListener listener, BillingResult result, PageOwner purchase) {
        this.purchaseListener = null;
        finishBatch();
        listener.onResult(result, purchase);
    }

    /**
     * Takes the result of the purchase screen (request code 10001) and passes it to the purchase
     * listener. Returns false for any other request code.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        PurchaseListener listener = this.purchaseListener;
        if (listener == null) {
            return true;
        }
        PageOwner purchase = null;
        BillingResult result;
        int response = data != null ? getResponseCode(data.getExtras()) : 0;
        if (resultCode == Activity.RESULT_CANCELED || (resultCode == Activity.RESULT_OK && response == 1)) {
            // The buyer backed out of the purchase screen.
            result = new BillingResult(USER_CANCELLED, "User cancelled");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        } else if (data == null) {
            result = new BillingResult(BAD_RESPONSE, "No data in the purchase result");
        } else if (response != 0) {
            result = new BillingResult(response, "Item not purchased");
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                if (json == null) {
                    result = new BillingResult(BAD_RESPONSE, "No purchase data in the purchase result");
                } else {
                    purchase = new PageOwner(this.purchaseType, json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    result = new BillingResult(0, "Purchase successful");
                }
            } catch (JSONException e) {
                result = new BillingResult(BAD_RESPONSE, "Unreadable purchase data");
            }
        }
        endPurchase(listener, result, purchase);
        return true;
    }

    /**
     * Uses up an owned in-app item so it can be bought again.
     */
    public final void consume(PageOwner purchase) throws BillingException {
        checkSetup("consume");
        if (!ITEM_TYPE_INAPP.equals(purchase.itemType)) {
            throw new BillingException(BAD_RESPONSE, "Items of type " + purchase.itemType + " can't be consumed");
        }
        String token = purchase.getToken();
        if (token == null || token.length() == 0) {
            throw new BillingException(MISSING_TOKEN, "No token for sku " + purchase.sku);
        }
        try {
            int response = this.service.consumePurchase(API_VERSION, this.context.getPackageName(), token);
            if (response != 0) {
                throw new BillingException(response, "Error consuming sku " + purchase.sku);
            }
        } catch (RemoteException e) {
            throw new BillingException(REMOTE_EXCEPTION, "RemoteException while consuming sku " + purchase.sku);
        }
    }

    /**
     * Consumes on a thread of its own; the listener gets the result and the purchase on the
     * calling thread's handler.
     */
    public final void consume(PageOwner purchase, PurchaseListener listener) {
        checkSetup("consume");
        startBatch("consume");
        List purchases = new ArrayList();
        purchases.add(purchase);
        new Thread(new ConsumeTask(this, purchases, listener, new Handler())).start();
    }

    /**
     * Ends the asynchronous operation that is running.
     */
    final void finishBatch() {
        this.batch = null;
    }

    private void startBatch(String name) {
        if (this.batch != null) {
            throw new IllegalStateException("Can't start " + name + " while " + this.batch + " is running");
        }
        this.batch = name;
    }

    private void checkSetup(String name) {
        if (this.disposed) {
            throw new IllegalStateException(name + ": BillingClient was disposed of");
        }
        if (!this.setupDone) {
            throw new IllegalStateException(name + ": billing setup has not succeeded");
        }
    }

    /**
     * Lets go of the service; results of work still running are no longer delivered.
     */
    public final void dispose() {
        this.setupDone = false;
        this.disposed = true;
        this.service = null;
        this.purchaseListener = null;
    }

    private static int getResponseCode(Bundle bundle) {
        return bundle == null ? 0 : bundle.getInt("RESPONSE_CODE", 0);
    }
}
