package app.purchase.store;

/**
 * Global state constants and enums for the purchase subsystem.
 */
public final class PurchaseState {

    public static long lastSyncTime = -1L;

    /** Status codes for individual purchase transactions. */
    public static enum TransactionStatus {
        /**
         * PurchaseStore stores and compares these as ordinal() ints, so reordering the constants
         * changes the meaning of saved records.
         */
        PURCHASED, CANCELED, REFUNDED
    }
}
