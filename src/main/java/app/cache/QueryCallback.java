package app.cache;

import app.billing2.BillingClient;
import app.billing2.BillingResult;
import app.billing2.PageOwner;

/** Ends the wait of queryItem once the item has been consumed, or has failed to */
final class QueryCallback implements BillingClient.PurchaseListener {

    final QueryTask task;

    QueryCallback(QueryTask task) {
        this.task = task;
    }

    @Override
    public final void onResult(BillingResult result, PageOwner owner) {
        task.manager.queryDone = result.isSuccess();
        task.manager.pendingItem = null;
    }
}
