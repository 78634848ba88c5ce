package app.cache;

import app.billing2.BillingClient;
import app.billing2.BillingResult;

/** Hands the result of the billing setup to the manager waiting for it */
final class ConnectCallback implements BillingClient.SetupListener {

    final PurchaseManager manager;

    ConnectCallback(PurchaseManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        manager.result = result;
    }
}
