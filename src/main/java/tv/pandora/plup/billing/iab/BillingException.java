package tv.pandora.plup.billing.iab;

/**
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
public class BillingException extends Exception {

	public BillingException() {
    }

    /**
     * Constructs a new BillingException with the given message
     * @param message the message
     */
    public BillingException(String message) {
        super(message);
    }


}
