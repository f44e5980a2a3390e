/*
 * Parses one product listing JSON string into fixed fields and keeps the raw text for toString.
 * The one-argument constructor defaults the item type to "inapp".
 */
package tv.pandora.plup.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** Represents an in-app product's listing details. */
public class SkuDetails {
    String itemType;
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        // Only malformed JSON makes the constructor throw; optString lets a missing field pass
        // without an exception.
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    @Override
    public String toString() {
        // Prints the raw JSON as received, not the parsed fields.
        return "SkuDetails:" + json;
    }
}
