/*
 * Holds one shop entry, either a notice or a product according to the type field, as flat strings
 * and longs, and converts it between three forms: a HashMap, an org.json JSONObject and an Android
 * Parcel. getHashMap and setHashMap use the same field-named keys with Long values for the
 * numbers, so a map produced by one can be fed to the other. getJSONObject writes those same keys
 * but has no matching reader here. The parcel methods write and read BaseData's state first and
 * then this class's fields in a single fixed order. Neither the map nor the JSON form carries
 * type.
 */
package tv.pandora.plup.data;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns off Android lint's ParcelCreator check for this class.
 */
@SuppressLint("ParcelCreator")
public class ShopProducInfo extends BaseData {
	
	/**
	 * Values for the type field; a new object starts as TYPE_produc.
	 */
	public static final int TYPE_notice = 1;
	public static final int TYPE_produc = 2;
	
	// 1:공지 , 2:상품
	@JsonIgnore
	private long type = TYPE_produc;
	/**
	 * Jackson skips key because of this annotation, but getHashMap, getJSONObject and the parcel
	 * methods still carry it, and setHashMap reads it.
	 */
	@JsonIgnore
	private String key = "";
	
	/**
	 * String fields start as "" and setHashMap only ever stores "" + value, so they stay non-null
	 * unless a setter or readFromParcel stores null.
	 */
	private String product_type = "";
	private String product_name = "";
	private String product_brand = "";
	private String product_img = "";
	private String product_video = "";
	/**
	 * The list starts empty. setProduct_img_list and setHashMap store the caller's list object
	 * itself, and readFromParcel swaps in a new list built from the parcel.
	 */
	private ArrayList<String> product_img_list = new ArrayList<String>();
	private String product_desc00 = "";
	private String product_desc01 = "";
	private String product_desc02 = "";
	private String product_desc03 = "";
	private String product_store = "";
	private String product_store_ok = "";
	private String product_store_no = "";
	/**
	 * Numeric fields start at -1 and stay -1 when setHashMap finds no entry for them.
	 */
	private long product_point = -1;
	private long product_timeStamp = -1;
	private long product_startTime = -1;
	private long product_endTime = -1;
	private long product_sale_point = -1;
	private long product_sale_startTime = -1;
	private long product_sale_endTime = -1;
	private String product_buy_info_types = "";
	private String product_tag = ""; // 태그
	private String product_buy_bonus_key = "";
	private String product_buy_bonus_name = "";
	private String product_buy_bonus_type = "";
	private String product_buy_bonus_desc00 = "";
	private long orderCount = -1;
	
	private long view = -1;
	
	
	/**
	 * Builds a new map on each call, with one entry per field except type. Long fields are
	 * autoboxed to Long, the type setHashMap casts back to, so getHashMap followed by setHashMap
	 * restores every field it carries. The product_img_list entry is this object's own list, so
	 * adding to that list through the map also changes this object.
	 */
	@JsonIgnore
	public HashMap<String, Object> getHashMap() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		result.put("key", getKey());
		
		result.put("product_type", getProduct_type());
		result.put("product_name", getProduct_name());
		result.put("product_brand", getProduct_brand());
		result.put("product_img", getProduct_img());
		result.put("product_video", getProduct_video());
		result.put("product_img_list", getProduct_img_list());
		result.put("product_desc00", getProduct_desc00());
		result.put("product_desc01", getProduct_desc01());
		result.put("product_desc02", getProduct_desc02());
		result.put("product_desc03", getProduct_desc03());
		result.put("product_store", getProduct_store());
		result.put("product_store_ok", getProduct_store_ok());
		result.put("product_store_no", getProduct_store_no());
		result.put("product_point", getProduct_point());
		result.put("product_timeStamp", getProduct_timeStamp());
		result.put("product_startTime", getProduct_startTime());
		result.put("product_endTime", getProduct_endTime());
		result.put("product_sale_point", getProduct_sale_point());
		result.put("product_sale_startTime", getProduct_sale_startTime());
		result.put("product_sale_endTime", getProduct_sale_endTime());
		result.put("product_buy_info_types", getProduct_buy_info_types());
		result.put("product_tag", getProduct_tag());
		result.put("product_buy_bonus_key", getProduct_buy_bonus_key());
		result.put("product_buy_bonus_name", getProduct_buy_bonus_name());
		result.put("product_buy_bonus_type", getProduct_buy_bonus_type());
		result.put("product_buy_bonus_desc00", getProduct_buy_bonus_desc00());
		
		result.put("orderCount", getOrderCount());
		
		result.put("view", getView());
		
		return result;
	}
	
	/**
	 * A null map does nothing. A key that is absent or mapped to null leaves its field unchanged,
	 * so a partial map updates only the fields it names.
	 */
	@JsonIgnore
	public void setHashMap(HashMap<String, Object> result) {
		if(result != null) {
			// The "" + value form turns any non-null object into its toString() text; for example,
			// a Long 5 stored under a string key becomes "5".
			if(result.get("key") != null) setKey("" + result.get("key"));
			
			if(result.get("product_type") != null) setProduct_type("" + result.get("product_type"));
			
			// Numeric entries must be Long instances. An Integer or Double throws
			// ClassCastException here, which ends the copy and leaves the fields set before it in
			// place.
			if(result.get("orderCount") != null) setOrderCount((Long) result.get("orderCount"));
			if(result.get("product_point") != null) setProduct_point((Long) result.get("product_point"));
			if(result.get("product_timeStamp") != null) setProduct_timeStamp((Long) result.get("product_timeStamp"));
			if(result.get("product_startTime") != null) setProduct_startTime((Long) result.get("product_startTime"));
			if(result.get("product_endTime") != null) setProduct_endTime((Long) result.get("product_endTime"));
			
			if(result.get("product_brand") != null) setProduct_brand("" + result.get("product_brand"));
			if(result.get("product_desc00") != null) setProduct_desc00("" + result.get("product_desc00"));
			if(result.get("product_desc01") != null) setProduct_desc01("" + result.get("product_desc01"));
			if(result.get("product_desc02") != null) setProduct_desc02("" + result.get("product_desc02"));
			if(result.get("product_desc03") != null) setProduct_desc03("" + result.get("product_desc03"));
			if(result.get("product_img") != null) setProduct_img("" + result.get("product_img"));
			if(result.get("product_name") != null) setProduct_name("" + result.get("product_name"));
			
			if(result.get("product_store") != null) setProduct_store("" + result.get("product_store"));
			if(result.get("product_store_no") != null) setProduct_store_no("" + result.get("product_store_no"));
			if(result.get("product_store_ok") != null) setProduct_store_ok("" + result.get("product_store_ok"));
			if(result.get("product_video") != null) setProduct_video("" + result.get("product_video"));
			// The cast does not check the element type, and the field then holds the map's own
			// list object.
			if(result.get("product_img_list") != null) setProduct_img_list((ArrayList<String>) result.get("product_img_list"));
			
			if(result.get("product_sale_point") != null) setProduct_sale_point((Long) result.get("product_sale_point"));
			if(result.get("product_sale_startTime") != null) setProduct_sale_startTime((Long) result.get("product_sale_startTime"));
			if(result.get("product_sale_endTime") != null) setProduct_sale_endTime((Long) result.get("product_sale_endTime"));
			
			if(result.get("product_buy_info_types") != null) setProduct_buy_info_types("" + result.get("product_buy_info_types"));
			
			if(result.get("product_tag") != null) setProduct_tag("" + result.get("product_tag"));
			
			if(result.get("product_buy_bonus_key") != null) setProduct_buy_bonus_key("" + result.get("product_buy_bonus_key"));
			if(result.get("product_buy_bonus_name") != null) setProduct_buy_bonus_name("" + result.get("product_buy_bonus_name"));
			if(result.get("product_buy_bonus_type") != null) setProduct_buy_bonus_type("" + result.get("product_buy_bonus_type"));
			if(result.get("product_buy_bonus_desc00") != null) setProduct_buy_bonus_desc00("" + result.get("product_buy_bonus_desc00"));
			
			if(result.get("view") != null) setView((Long) result.get("view"));
		}
	}
	
	/**
	 * Builds a new JSONObject on each call. Any exception during the puts is swallowed, and the
	 * object filled so far is returned.
	 */
	@JsonIgnore
	public JSONObject getJSONObject() {
		JSONObject result = new JSONObject();
		try {
			// Every key in these first nine puts is put again below. JSONObject.put replaces an
			// existing value, so the returned object holds the values from the later puts for
			// these keys.
			result.put("orderCount", getOrderCount());
			result.put("product_brand", getOrderCount());
			result.put("product_desc00", getOrderCount());
			result.put("product_desc01", getOrderCount());
			result.put("product_endTime", getOrderCount());
			result.put("product_img", getOrderCount());
			result.put("product_name", getOrderCount());
			result.put("product_point", getOrderCount());
			result.put("product_startTime", getOrderCount());
			
			
			result.put("key", getKey());
			
			result.put("product_type", getProduct_type());
			result.put("product_name", getProduct_name());
			result.put("product_brand", getProduct_brand());
			result.put("product_img", getProduct_img());
			result.put("product_video", getProduct_video());
			// A non-null list is copied into a new JSONArray. When the list is null, org.json's
			// put with a null value removes the key, so product_img_list is then absent from the
			// result.
			result.put("product_img_list", getProduct_img_list() != null ? new JSONArray(getProduct_img_list()) : null);
			result.put("product_desc00", getProduct_desc00());
			result.put("product_desc01", getProduct_desc01());
			result.put("product_desc02", getProduct_desc02());
			result.put("product_desc03", getProduct_desc03());
			result.put("product_store", getProduct_store());
			result.put("product_store_ok", getProduct_store_ok());
			result.put("product_store_no", getProduct_store_no());
			result.put("product_point", getProduct_point());
			result.put("product_timeStamp", getProduct_timeStamp());
			result.put("product_startTime", getProduct_startTime());
			result.put("product_endTime", getProduct_endTime());
			result.put("product_sale_point", getProduct_sale_point());
			result.put("product_sale_startTime", getProduct_sale_startTime());
			result.put("product_sale_endTime", getProduct_sale_endTime());
			result.put("product_buy_info_types", getProduct_buy_info_types());
			result.put("product_tag", getProduct_tag());
			result.put("product_buy_bonus_key", getProduct_buy_bonus_key());
			result.put("product_buy_bonus_name", getProduct_buy_bonus_name());
			result.put("product_buy_bonus_type", getProduct_buy_bonus_type());
			result.put("product_buy_bonus_desc00", getProduct_buy_bonus_desc00());
			result.put("orderCount", getOrderCount());
			result.put("view", getView());
			
		} catch (Exception e) {
		}
		
		return result;
	}
	
	@JsonIgnore
	public void setJSONObject(String JSONObjectString) {
		try {
			new JSONObject(JSONObjectString);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * BaseData's state is parcelled first, followed by this class's own fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// type travels only through the parcel, so it survives parcelling but not a trip through
		// the map or JSON form.
		dest.writeLong(type);
		dest.writeString(key);
		dest.writeString(product_type);
		dest.writeString(product_name);
		dest.writeString(product_brand);
		dest.writeString(product_img);
		dest.writeString(product_video);
		// writeStringList also records a null list, so readFromParcel's createStringArrayList
		// gives back null for null and a new ArrayList otherwise.
		dest.writeStringList(product_img_list);
		dest.writeString(product_desc00);
		dest.writeString(product_desc01);
		dest.writeString(product_desc02);
		dest.writeString(product_desc03);
		dest.writeString(product_store);
		dest.writeString(product_store_ok);
		dest.writeString(product_store_no);
		dest.writeLong(product_point);
		dest.writeLong(product_timeStamp);
		dest.writeLong(product_startTime);
		dest.writeLong(product_endTime);
		dest.writeLong(product_sale_point);
		dest.writeLong(product_sale_startTime);
		dest.writeLong(product_sale_endTime);
		dest.writeString(product_buy_info_types);
		dest.writeString(product_tag);
		dest.writeString(product_buy_bonus_key);
		dest.writeString(product_buy_bonus_name);
		dest.writeString(product_buy_bonus_type);
		dest.writeString(product_buy_bonus_desc00);
		dest.writeLong(orderCount);
		dest.writeLong(view);
	}
	
	/**
	 * Must read exactly what writeToParcel wrote, in the same order.
	 */
	@Override
	public void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		type = src.readLong();
		key = src.readString();
		product_type = src.readString();
		product_name = src.readString();
		product_brand = src.readString();
		product_img = src.readString();
		product_video = src.readString();
		// This replaces the field with a new list; it does not fill the list the object held
		// before.
		product_img_list = src.createStringArrayList();
		product_desc00 = src.readString();
		product_desc01 = src.readString();
		product_desc02 = src.readString();
		product_desc03 = src.readString();
		product_store = src.readString();
		product_store_ok = src.readString();
		product_store_no = src.readString();
		product_point = src.readLong();
		product_timeStamp = src.readLong();
		product_startTime = src.readLong();
		product_endTime = src.readLong();
		product_sale_point = src.readLong();
		product_sale_startTime = src.readLong();
		product_sale_endTime = src.readLong();
		product_buy_info_types = src.readString();
		product_tag = src.readString();
		product_buy_bonus_key = src.readString();
		product_buy_bonus_name = src.readString();
		product_buy_bonus_type = src.readString();
		product_buy_bonus_desc00 = src.readString();
		orderCount = src.readLong();
		view = src.readLong();
	}
	

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public String getProduct_type() {
		return product_type;
	}
	public void setProduct_type(String product_type) {
		this.product_type = product_type;
	}
	public String getProduct_name() {
		return product_name;
	}
	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}
	public String getProduct_brand() {
		return product_brand;
	}
	public void setProduct_brand(String product_brand) {
		this.product_brand = product_brand;
	}

	public String getProduct_img() {
		return product_img;
	}

	public void setProduct_img(String product_img) {
		this.product_img = product_img;
	}

	public String getProduct_video() {
		return product_video;
	}
	public void setProduct_video(String product_video) {
		this.product_video = product_video;
	}
	public String getProduct_desc00() {
		return product_desc00;
	}
	public void setProduct_desc00(String product_desc00) {
		this.product_desc00 = product_desc00;
	}
	public String getProduct_desc01() {
		return product_desc01;
	}
	public void setProduct_desc01(String product_desc01) {
		this.product_desc01 = product_desc01;
	}
	public String getProduct_desc02() {
		return product_desc02;
	}
	public void setProduct_desc02(String product_desc02) {
		this.product_desc02 = product_desc02;
	}
	public String getProduct_desc03() {
		return product_desc03;
	}
	public void setProduct_desc03(String product_desc03) {
		this.product_desc03 = product_desc03;
	}
	public String getProduct_store() {
		return product_store;
	}
	public void setProduct_store(String product_store) {
		this.product_store = product_store;
	}
	public String getProduct_store_ok() {
		return product_store_ok;
	}
	public void setProduct_store_ok(String product_store_ok) {
		this.product_store_ok = product_store_ok;
	}
	public String getProduct_store_no() {
		return product_store_no;
	}
	public void setProduct_store_no(String product_store_no) {
		this.product_store_no = product_store_no;
	}
	public long getProduct_point() {
		return product_point;
	}
	public void setProduct_point(long product_point) {
		this.product_point = product_point;
	}
	public long getProduct_timeStamp() {
		return product_timeStamp;
	}
	public void setProduct_timeStamp(long product_timeStamp) {
		this.product_timeStamp = product_timeStamp;
	}
	public long getProduct_startTime() {
		return product_startTime;
	}
	public void setProduct_startTime(long product_startTime) {
		this.product_startTime = product_startTime;
	}
	public long getProduct_endTime() {
		return product_endTime;
	}
	public void setProduct_endTime(long product_endTime) {
		this.product_endTime = product_endTime;
	}
	public long getProduct_sale_point() {
		return product_sale_point;
	}
	public void setProduct_sale_point(long product_sale_point) {
		this.product_sale_point = product_sale_point;
	}
	public long getProduct_sale_startTime() {
		return product_sale_startTime;
	}
	public void setProduct_sale_startTime(long product_sale_startTime) {
		this.product_sale_startTime = product_sale_startTime;
	}
	public long getProduct_sale_endTime() {
		return product_sale_endTime;
	}
	public void setProduct_sale_endTime(long product_sale_endTime) {
		this.product_sale_endTime = product_sale_endTime;
	}
	public String getProduct_buy_info_types() {
		return product_buy_info_types;
	}
	public void setProduct_buy_info_types(String product_buy_info_types) {
		this.product_buy_info_types = product_buy_info_types;
	}
	public String getProduct_tag() {
		return product_tag;
	}
	public void setProduct_tag(String product_tag) {
		this.product_tag = product_tag;
	}
	public String getProduct_buy_bonus_key() {
		return product_buy_bonus_key;
	}
	public void setProduct_buy_bonus_key(String product_buy_bonus_key) {
		this.product_buy_bonus_key = product_buy_bonus_key;
	}
	public String getProduct_buy_bonus_name() {
		return product_buy_bonus_name;
	}
	public void setProduct_buy_bonus_name(String product_buy_bonus_name) {
		this.product_buy_bonus_name = product_buy_bonus_name;
	}
	public String getProduct_buy_bonus_type() {
		return product_buy_bonus_type;
	}
	public void setProduct_buy_bonus_type(String product_buy_bonus_type) {
		this.product_buy_bonus_type = product_buy_bonus_type;
	}
	public String getProduct_buy_bonus_desc00() {
		return product_buy_bonus_desc00;
	}
	public void setProduct_buy_bonus_desc00(String product_buy_bonus_desc00) {
		this.product_buy_bonus_desc00 = product_buy_bonus_desc00;
	}
	

	public long getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(long orderCount) {
		this.orderCount = orderCount;
	}

	/**
	 * Returns the live list, so a caller's changes to it change this object.
	 */
	public ArrayList<String> getProduct_img_list() {
		return product_img_list;
	}

	/**
	 * Stores the given reference without copying, so the caller and this object share the list
	 * afterwards.
	 */
	public void setProduct_img_list(ArrayList<String> product_img_list) {
		this.product_img_list = product_img_list;
	}

	public long getView() {
		return view;
	}

	public void setView(long view) {
		this.view = view;
	}

}
