// Stand-in for the Google Play in-app billing service: nothing can be paid here, so every purchase answers unpaid (user canceled) unless a test has set one with setPurchase.
package billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class PlayBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** sku -> {orderId, purchaseToken} of a purchase a test has set up. */
    private static final Map<String, String[]> prepared = new HashMap<String, String[]>();
    /** purchaseToken -> sku of bought, not yet consumed items. */
    private static final Map<String, String> owned = new HashMap<String, String>();

    private PlayBilling() {
    }

    /** Test hook: the next purchase of sku is paid, with this order id and token. */
    public static synchronized void setPurchase(String sku, String orderId, String purchaseToken) {
        prepared.put(sku, new String[]{orderId, purchaseToken});
    }

    public static synchronized void reset() {
        prepared.clear();
        owned.clear();
    }

    /** RESPONSE_CODE, and INAPP_PURCHASE_DATA (the purchase JSON) when paid. */
    public static synchronized Bundle buy(String packageName, String sku, String developerPayload) {
        Bundle result = new Bundle();
        // An sku still owned and not yet consumed is sold again here when a purchase is set;
        // Google Play answers 7 (item already owned) instead.
        String[] purchase = prepared.remove(sku);
        if (purchase == null) {
            result.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
            return result;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", purchase[0]);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", purchase[1]);
            owned.put(purchase[1], sku);
            result.putInt(RESPONSE_CODE, RESULT_OK);
            result.putString(INAPP_PURCHASE_DATA, json.toString());
        } catch (JSONException e) {
            result.putInt(RESPONSE_CODE, RESULT_ERROR);
        }
        return result;
    }

    /** An item can be consumed once. */
    public static synchronized int consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
