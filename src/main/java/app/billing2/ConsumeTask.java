/*
 * Consumes each purchase in skus through the BillingClient on the calling thread, collecting one
 * BillingResult per purchase in the same order. A BillingException does not stop the loop; the
 * exception's result fills that purchase's slot. Afterwards the task ends the batch and, unless
 * the client is disposed, posts the result list to the handler so listeners run on the handler's
 * thread.
 */
package app.billing2;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ConsumeTask implements Runnable {
    final BillingClient.ConsumeListener errorListener;
    final List skus;
    final BillingClient.PurchaseListener successListener;
    final BillingClient billing;
    final Handler handler;

    ConsumeTask(BillingClient billingClient, List skus, BillingClient.PurchaseListener successListener, Handler handler) {
        this.billing = billingClient;
        this.skus = skus;
        this.successListener = successListener;
        this.handler = handler;
        this.errorListener = null;
    }

    public final void run() {
        List results = new ArrayList();

        BillingResult result;
        // results.add sits in the for-update clause, so both the success path and the catch path
        // add exactly one entry per purchase.
        for(Iterator purchase = this.skus.iterator(); purchase.hasNext(); results.add(result)) {
            PageOwner skuPurchase = (PageOwner)purchase.next();

            try {
                this.billing.consume(skuPurchase);
                result = new BillingResult(0, "Successful consume of sku " + skuPurchase.sku);
            } catch (BillingException billingException) {
                result = billingException.getResult();
            }
        }

        this.billing.finishBatch();
        if(!this.billing.disposed && this.successListener != null) {
            this.handler.post(new SuccessNotifyTask(this, results));
        }

        if(!this.billing.disposed && this.errorListener != null) {
            this.handler.post(new FailureNotifyTask(this, results));
        }

    }
}
