/*
 * Parses the purchase JSON once in the constructor into fields, keeping the text as given so it
 * can be stored as a receipt; the getters only return those fields.
 */
package tv.pandora.plup.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase JSON the billing service returns. */
public class Purchase {
    String orderId;
    String packageName;
    String sku;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    String originalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        // The opt methods do not throw on missing keys: an absent string becomes "" and an absent
        // number 0.
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // Uses "token" first, then "purchaseToken", else "".
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() { return "PurchaseInfo:" + originalJson; }
}
