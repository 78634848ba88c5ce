/*
 * Listener that hands a purchase outcome back to PurchaseManager by storing the owner record and
 * the billing result on it.
 */
package app.cache;

import app.billing2.BillingClient;
import app.billing2.BillingResult;
import app.billing2.PageOwner;

final class PurchaseCallback implements BillingClient.PurchaseListener {

    final PurchaseManager manager;

    PurchaseCallback(PurchaseManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResult(BillingResult result, PageOwner owner) {

        if (owner == null) {
            manager.purchase = null;
        } else {
            manager.purchase = owner;
        }
        // Written last because the manager's wait loop ends as soon as result is non-null, so
        // purchase must already be set.
        manager.result = result;
    }
}
