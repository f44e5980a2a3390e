// Stand-in for the configuration the Firebase server holds and the app only reads (countries, star and gift types, app
// settings and version, categories, events, notices, bitrates): the plain data file server-data.json beside this class.
package com.firebase.client;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ServerData {

    /** The tree the database starts with. */
    static Object load() {
        try (InputStream in = ServerData.class.getResourceAsStream("server-data.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return Json.toNode(plain(new JSONObject(out.toString("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException("server-data.json can't be read", e);
        }
    }

    /** org.json's objects and arrays as maps and lists. */
    private static Object plain(Object v) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(((JSONObject) v).get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(plain(((JSONArray) v).get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
