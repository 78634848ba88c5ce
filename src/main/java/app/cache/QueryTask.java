/*
 * Runs on the UI thread to consume the pending item's owner record; any failure clears pendingItem
 * so the manager's wait loop ends.
 */
package app.cache;

final class QueryTask implements Runnable {

    final PurchaseManager manager;

    QueryTask(PurchaseManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try  {
            manager.connectService().consume(manager.pendingItem.getOwner(), new QueryCallback(this));
        } catch (Exception ke) {

            // 失敗時は待機を解除
            manager.pendingItem = null;
        }
    }
}
