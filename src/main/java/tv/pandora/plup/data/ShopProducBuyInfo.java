/*
 * Extends the ShopProducInfo record with a buyer uid, a gift shop key and a purchase timestamp.
 * Each map and JSON conversion calls the parent first and then adds or reads these three entries.
 */
package tv.pandora.plup.data;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Silences the lint warning about a Parcelable class that declares no CREATOR field of its own.
 */
@SuppressLint("ParcelCreator")
public class ShopProducBuyInfo extends ShopProducInfo {
    private String uid = "";
    private String giftShopKey = "";
    /**
     * -1 marks a purchase time not yet set; a new instance keeps it until setBuy_timeStamp or
     * setHashMap supplies one.
     */
    private long buy_timeStamp = -1;

    @Override
    @JsonIgnore
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> result = super.getHashMap();
        result.put("uid", getUid());
        result.put("giftShopKey", getGiftShopKey());
        result.put("buy_timeStamp", getBuy_timeStamp());
        return result;
    }

    /**
     * The parent fills its fields first, so getKey already reflects the map here. A non-empty key
     * is copied into giftShopKey, and the map's own giftShopKey entry is not read. buy_timeStamp
     * must arrive boxed as a Long for the cast to succeed.
     */
    @Override
    @JsonIgnore
    public void setHashMap(HashMap<String, Object> result) {
        super.setHashMap(result);
        if (!TextUtils.isEmpty(getKey()))
            setGiftShopKey(getKey());
        if (result.get("uid") != null)
            setUid(result.get("uid") + "");
        if (result.get("buy_timeStamp") != null)
            setBuy_timeStamp((long) result.get("buy_timeStamp"));
    }

    /**
     * If the parent returns null, null is passed back unchanged. A failure while adding the three
     * entries is swallowed, which leaves the entries added before it.
     */
    @Override
    @JsonIgnore
    public JSONObject getJSONObject() {
        JSONObject result = super.getJSONObject();
        if (result != null) {
            try {
                result.put("uid", getUid());
                result.put("giftShopKey", getGiftShopKey());
                result.put("buy_timeStamp", getBuy_timeStamp());
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    @JsonIgnore
    public void setJSONObject(String JSONObjectString) {
        super.setJSONObject(JSONObjectString);
        try {
            new JSONObject(JSONObjectString);
        } catch (Exception e) {
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGiftShopKey() {
        return giftShopKey;
    }

    public void setGiftShopKey(String giftShopKey) {
        this.giftShopKey = giftShopKey;
    }

    public long getBuy_timeStamp() {
        return buy_timeStamp;
    }

    public void setBuy_timeStamp(long buy_timeStamp) {
        this.buy_timeStamp = buy_timeStamp;
    }
}
