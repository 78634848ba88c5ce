package app.billing2;

/**
 * Thrown by the synchronous billing calls; it carries the failed result.
 */
public final class BillingException extends Exception {
    private final BillingResult result;

    public BillingException(BillingResult result) {
        super(result.getResponse() + "," + result.getMessage());
        this.result = result;
    }

    BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public final BillingResult getResult() {
        return this.result;
    }
}
