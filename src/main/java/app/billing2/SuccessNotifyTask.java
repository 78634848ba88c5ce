package app.billing2;

import java.util.List;

final class SuccessNotifyTask implements Runnable {
    final ConsumeTask task;
    final List results;

    SuccessNotifyTask(ConsumeTask task, List results) {
        this.task = task;
        this.results = results;
    }

    /**
     * Only the first result is delivered, with its purchase; an empty skus list throws
     * IndexOutOfBoundsException here.
     */
    public final void run() {
        BillingClient.PurchaseListener listener = this.task.successListener;
        listener.onResult((BillingResult)this.results.get(0), (PageOwner)this.task.skus.get(0));
    }
}
