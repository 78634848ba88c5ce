/*
 * Runs on BackupManager's worker thread: updates and flushes purchase requests, turns off further
 * checks if requests stay pending or anything throws, and always ends by setting
 * ConnectForm.connecting and clearing the worker reference.
 */
package app;

import app.billing.PurchaseManager;
import app.forms.ConnectForm;

final class StateRestorer implements Runnable {

    final BackupManager owner;

    StateRestorer(BackupManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            PurchaseManager pm = PurchaseManager.awaitResult();
            pm.updateRequests(true);
            pm.flushRequests(true);
            if (pm.hasPending()) {
                owner.active2 = false;
            }
        }
        catch (Throwable th) {
            owner.active2 = false;
        }
        finally {
            // 処理の終了を接続画面に伝え、スレッド参照を外す
            ConnectForm.connecting = true;
            owner.worker = null;
        }
    }
}
