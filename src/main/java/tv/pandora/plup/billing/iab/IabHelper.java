/*
 * Wraps the billing calls so that a purchase or a consume runs at once on the caller's thread and
 * hands its outcome to a listener later, through a Handler on the main looper. launchPurchaseFlow
 * checks that the returned purchase has the requested sku and payload before passing it on, and
 * consumeAsync uses the purchase's token. Codes in IabResult are either service codes (0 and up)
 * or this helper's own (-1000 and below), and getResponseDesc turns either kind into text.
 */
package tv.pandora.plup.billing.iab;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import billing.PlayBilling;

/**
 * Buys and consumes in-app products through the Play billing service. Results come back on the
 * main thread through the listeners.
 */
public class IabHelper {
    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * BillingActivity closes without a message for this code.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Errors of this helper
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    private static final String[] RESPONSE_DESC = {"OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned"};
    /**
     * Indexed by -1000 - code: IABHELPER_BAD_RESPONSE (-1002) gives index 2, "Bad response
     * received".
     */
    private static final String[] HELPER_DESC = {"OK", "Remote exception", "Bad response received",
            "Purchase verification failed", "Send intent failed", "User cancelled", "Unknown purchase response",
            "Missing token", "Unknown error", "Subscriptions not available", "Invalid consumption attempt"};

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    /**
     * Even when a method is called on the main thread, its listener runs only after that method
     * has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Text for a service code (0..8) or a helper code (-1000 and below). */
    public static String getResponseDesc(int code) {
        if (code <= -1000) {
            int index = -1000 - code;
            return index < HELPER_DESC.length ? HELPER_DESC[index] : code + ":Unknown IAB Helper Error";
        }
        // Codes from -999 to -1 fall through to here and read like "-5:Unknown".
        return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : code + ":Unknown";
    }

    /** Buys sku; the payload comes back in the purchase and is checked against it. */
    public void launchPurchaseFlow(final String sku, final OnIabPurchaseFinishedListener listener, final String payload) {
        Bundle response = PlayBilling.buy(context.getPackageName(), sku, payload);
        // A missing response code counts as PlayBilling.RESULT_ERROR, which is not OK, so the
        // result is a failure.
        int code = response.getInt(PlayBilling.RESPONSE_CODE, PlayBilling.RESULT_ERROR);
        IabResult result;
        Purchase purchase = null;
        if (code != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(code, "Unable to buy item");
        } else {
            try {
                // A missing purchase string makes JSONObject throw NullPointerException, which is
                // why that exception is caught beside JSONException.
                purchase = new Purchase(response.getString(PlayBilling.INAPP_PURCHASE_DATA));
                // A null payload never matches; on any mismatch the purchase is dropped, so the
                // listener gets null with -1003.
                if (!sku.equals(purchase.getSku()) || payload == null || !payload.equals(purchase.getDeveloperPayload())) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase does not match the request");
                    purchase = null;
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
            }
        }
        post(result, purchase, listener);
    }

    /** Uses up a bought item so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The consume call also blocks the caller; only the callback is posted.
        int code = PlayBilling.consume(purchase.getToken());
        final IabResult result = new IabResult(code, code == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    private void post(final IabResult result, final Purchase purchase, final OnIabPurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }
}
