package app.billing2;

/**
 * Outcome of a call to the billing service: the response code (0 is success; the client's own
 * codes are negative, -1005 being a purchase the user cancelled) and a message.
 */
public final class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public final int getResponse() {
        return this.response;
    }

    public final String getMessage() {
        return this.message;
    }

    public final boolean isSuccess() {
        return this.response == 0;
    }
}
