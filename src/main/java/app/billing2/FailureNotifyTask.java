package app.billing2;

import java.util.List;

final class FailureNotifyTask implements Runnable {
    final ConsumeTask task;
    final List results;

    FailureNotifyTask(ConsumeTask task, List results) {
        this.task = task;
        this.results = results;
    }

    public final void run() {
        // Only reads the listener and both lists; no callback is made.
        BillingClient.ConsumeListener listener = this.task.errorListener;
        List skus = this.task.skus;
        List results = this.results;
    }
}
