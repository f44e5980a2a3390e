/*
 * Runs a profile search by display name through the Firebase database and hands the hits to a
 * SearchListener. requestSearch builds a wildcard query, turns it into plain maps and lists with
 * jsonToMap, toMap and toList, and pushes it under search/request. Once that write completes,
 * listenForResults watches search/response/<push key> and starts a 10-second timeout. The first
 * non-empty reply is parsed into RankingInfo entries for OnSuccess, while a cancelled read or the
 * timeout ends in OnFail. The listener, response reference, response listener, handler and request
 * key are shared fields, so one instance follows a single search at a time.
 */
package tv.pandora.plup.common;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.data.RankingInfo;

public class RankingUserSearch {
    private final String tag = "RankingUserSearch";

    /**
     * Codes handed to OnFail: MAKE_JSON when the query cannot be turned into a map, REQUEST_FAIL
     * when the write returns no usable key, RESPONSE_FAIL when the response read is cancelled, and
     * RESPONSE_TIME_LIMIT when no reply arrives within timeoutMillis.
     */
    public static final int ERROR_TYPE_UNKNOWN = -1;
    public static final int ERROR_TYPE_MAKE_JSON = 1;
    public static final int ERROR_TYPE_REQUEST_FAIL = 2;
    public static final int ERROR_TYPE_RESPONSE_FAIL = 3;
    public static final int ERROR_TYPE_RESPONSE_NO_DATA = 4;
    public static final int ERROR_TYPE_RESPONSE_TIME_LIMIT = 5;

    /**
     * Shared instance, created on the first getRankingUserSearch call and reused afterwards.
     */
    public static RankingUserSearch mRankingPower;
    private final long timeoutMillis = 10000;

    public interface SearchListener {
        void OnSuccess(ArrayList<RankingInfo> resultList);

        void OnFail(int errortype);
    }

    public static RankingUserSearch getRankingUserSearch() {
        if (mRankingPower == null) {
            mRankingPower = new RankingUserSearch();
        }
        return mRankingPower;
    }

    /**
     * Package-private, so code in this package can still create instances besides the shared one.
     */
    RankingUserSearch() {
    }

    private SearchListener listener;
    private Firebase responseRef;
    private ValueEventListener responseListener;
    /**
     * Created on the thread that constructs this object, so timeoutTask runs on that thread's
     * Looper.
     */
    private Handler handler = new Handler();
    /**
     * Push key of the current request; reset to null at each new search and filled in when the
     * write completes.
     */
    private String requestKey = null;

    /**
     * Each call replaces the stored listener, so every callback from here on goes to the newest
     * caller.
     */
    public void requestSearch(String keyword, SearchListener listener) {
        this.listener = listener;
        // Cancels the previous search's timeout and detaches its response listener before a new
        // request is made.
        handler.removeCallbacks(timeoutTask);
        if (responseRef != null && responseListener != null) {
            responseRef.removeEventListener(responseListener);
        }
        requestKey = null;

        // push() creates a child with a generated unique key, and that same key later names the
        // response node that is watched.
        final Firebase requestRef = new Firebase(PlupConfig.FIREBASE_URL).child("search").child("request").push();
        JSONObject json = null;

        try {
            // quote escapes the keyword, so quotes or backslashes in it stay inside the JSON
            // string. Keyword kim gives "*kim*", which matches any displayName containing kim.
            // Results are asked for from position 0, at most 50.
            String paramSrc = "{\n" +
                    "   \"query\": {\n" +
                    "       \"wildcard\": {\n" +
                    "           \"displayName\": " + JSONObject.quote("*" + keyword + "*") + "\n" +
                    "       }\n" +
                    "   },\n" +
                    "   \"index\": \"firebase\",\n" +
                    "   \"type\": \"profile\",\n" +
                    "   \"options\": {\n" +
                    "   \"from\": \"0\",\n" +
                    "   \"size\": \"50\"\n" +
                    "   }" +
                    "}";
            json = new JSONObject(paramSrc);
        } catch (JSONException e) {
        }

        Map<String, Object> value = null;
        try {
            value = jsonToMap(json);
        } catch (JSONException e) {
        }

        // value stays null only when the conversion throws JSONException; the caller then gets
        // ERROR_TYPE_MAKE_JSON and nothing is written.
        if (value == null) {
            if (this.listener != null) {
                this.listener.OnFail(ERROR_TYPE_MAKE_JSON);
            }

            return;
        }
        // The callback fires once the write has finished, and only then are the response node and
        // the timeout set up.
        requestRef.setValue(value, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                //결과키값이 없으면 종료
                if (firebase == null) {
                    if (RankingUserSearch.this.listener != null) {
                        RankingUserSearch.this.listener.OnFail(ERROR_TYPE_REQUEST_FAIL);
                    }
                } else {
                    try {
                        // The key of the written reference is the push key, which pairs this
                        // request with its response node.
                        requestKey = firebase.getKey();
                    } catch (Exception e) {
                    }
                    //결과키에 값이 없으면 실패 알림
                    if (TextUtils.isEmpty(requestKey)) {
                        if (RankingUserSearch.this.listener != null) {
                            RankingUserSearch.this.listener.OnFail(ERROR_TYPE_REQUEST_FAIL);
                        }
                    }
                    //리스너 달아서 응답결과 기다림
                    listenForResults();
                }
            }
        });
    }


    /**
     * Watches search/response/<requestKey>, the node paired with the pushed request, and then arms
     * the timeout.
     */
    private void listenForResults() {
        responseRef = new Firebase(PlupConfig.FIREBASE_URL).child("search").child("response").child(requestKey);
        responseListener = responseRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty node is not a reply yet (the listener first reports the node as it
                // stands); the wait and its timeout go on.
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    return;
                }
                // The reply cancels the timeout, so a reply within 10 seconds never also triggers
                // ERROR_TYPE_RESPONSE_TIME_LIMIT.
                handler.removeCallbacks(timeoutTask);
                final ArrayList<RankingInfo> resultList = new ArrayList<>();
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    try {
                        // Gson turns the snapshot's map into JSON text, which org.json parses
                        // again so the hits can be read by key.
                        final String jsonStr = new Gson().toJson((HashMap) dataSnapshot.getValue());
                        JSONObject json = new JSONObject(jsonStr);
                        // getInt throws JSONException when total is missing or not numeric, which
                        // ends parsing with an empty list.
                        json.getInt("total");
                        JSONArray resultArray = json.getJSONArray("hits");
                        // Each hit becomes one RankingInfo in reply order, with its _id as uid.
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject uidObject = resultArray.getJSONObject(i);
                            final String uid = uidObject.optString("_id");
                            // like ends up as the last number in fields.like. For example [3, 7]
                            // gives 7 and an empty array leaves 0. A missing fields or like, or a
                            // non-numeric entry, gives -1.
                            long like = 0;
                            try {
                                JSONObject likeObject = uidObject.getJSONObject("fields");
                                if (likeObject != null) {
                                    JSONArray likeArray = likeObject.getJSONArray("like");
                                    if (likeArray != null) {
                                        for (int j = 0; j < likeArray.length(); j++) {
                                            like = likeArray.getLong(j);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                like = -1;
                            }


                            RankingInfo rankingInfo = new RankingInfo();
                            rankingInfo.setUid(uid);
                            rankingInfo.like = like;
                            resultList.add(rankingInfo);
                        }

                    } catch (JSONException e) {
                    }

                }
                // OnSuccess is called even when parsing stopped part-way, with the hits read so
                // far or with none.
                if (listener != null) {
                    listener.OnSuccess(resultList);
                }

                // Detaching after the first reply means later changes to the response node are not
                // reported again.
                if (responseRef != null && responseListener != null) {
                    responseRef.removeEventListener(responseListener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A cancelled read stops the countdown and reports ERROR_TYPE_RESPONSE_FAIL
                // instead.
                handler.removeCallbacks(timeoutTask);
                if (listener != null) {
                    listener.OnFail(ERROR_TYPE_RESPONSE_FAIL);
                }
                if (responseRef != null && responseListener != null) {
                    responseRef.removeEventListener(responseListener);
                }
            }
        });
        // Clearing any pending timeout first keeps a single countdown of timeoutMillis, 10000 ms,
        // measured from when the listener is attached.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * Runs only if no reply or cancellation removed it first. It detaches the response listener so
     * that a late reply is not also reported as a success.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            if (responseRef != null && responseListener != null) {
                responseRef.removeEventListener(responseListener);
            }
            if (listener != null) {
                listener.OnFail(ERROR_TYPE_RESPONSE_TIME_LIMIT);
            }
        }
    };

    /**
     * Returns an empty map when given JSONObject.NULL and otherwise converts the object with
     * toMap.
     */
    public Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Converts recursively: nested objects become maps and arrays become lists, while other
     * values, JSONObject.NULL included, are stored as they are. For example
     * {"options":{"size":"50"}} gives a map whose options entry is itself a map.
     */
    public Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * List counterpart of toMap, keeping element order and converting nested values the same way.
     */
    public List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }


}
