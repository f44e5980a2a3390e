// Stand-in for the Firebase realtime database server: one in-process JSON-like tree per process, plus listener bookkeeping.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Nodes are immutable once built: a write copies the maps along its path, so a snapshot may keep
 * any node it was given. Inner nodes are TreeMaps in Firebase key order; leaves are Long, Double,
 * Boolean or String; empty maps and nulls are pruned.
 */
final class Repo {
    static final Object LOCK = new Object();
    static final List<Reg> regs = new ArrayList<>();
    static final List<Object[]> onDisconnect = new ArrayList<>();
    private static final Map<String, Object> INFO = new TreeMap<>();

    static {
        // This stub always reports connected with no clock offset, while the real .info/connected
        // follows the connection and starts false.
        INFO.put("connected", Boolean.TRUE);
        INFO.put("serverTimeOffset", 0L);
    }

    /** Firebase key order: keys that are 32-bit integers first, numerically; then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    /** The tree; it starts with the server's data (read after KEYS, which orders its maps). */
    static Object root = ServerData.load();

    private static Integer asInt(String s) {
        if (s.isEmpty() || s.length() > 11 || !s.matches("-?[1-9]\\d{0,9}|0")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static List<String> join(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return Collections.unmodifiableList(out);
    }

    static Object child(Object node, List<String> path) {
        for (String s : path) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    static Object get(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) return child(INFO, path.subList(1, path.size()));
        return child(root, path);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        Object c = put(m.get(path.get(i)), path, i + 1, value);
        if (c == null) m.remove(path.get(i));
        else m.put(path.get(i), c);
        return m.isEmpty() ? null : m;
    }

    /** Applies writes (each {List<String> path, Object node}) as one change, then tells the listeners. */
    static void write(List<Object[]> ops) {
        synchronized (LOCK) {
            for (Object[] op : ops) {
                @SuppressWarnings("unchecked") List<String> p = (List<String>) op[0];
                if (p.isEmpty() || !p.get(0).startsWith(".")) root = put(root, p, 0, op[1]);
            }
            for (Reg r : new ArrayList<>(regs)) fire(r);
        }
        ServerWorker.written(ops);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void complete(final Firebase.CompletionListener l, final Firebase ref) {
        if (l != null) post(() -> l.onComplete(null, ref));
    }

    /** The current result of a query: the node itself, or its children filtered and in query order. */
    @SuppressWarnings("unchecked")
    static Object eval(Query q) {
        Object node = get(q.path);
        if (!(node instanceof Map) || !q.isQuery()) return node;
        List<Map.Entry<String, Object>> list = new ArrayList<>(((Map<String, Object>) node).entrySet());
        list.sort((a, b) -> {
            int c = q.order == Query.BY_KEY || q.order == Query.BY_DEFAULT ? 0 : compareValues(q.sortValue(a.getValue()), q.sortValue(b.getValue()));
            return c != 0 ? c : KEYS.compare(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            if (q.hasStart && q.bound(e.getKey(), e.getValue(), q.start, q.startKey) < 0) continue;
            if (q.hasEnd && q.bound(e.getKey(), e.getValue(), q.end, q.endKey) > 0) continue;
            kept.add(e);
        }
        if (q.limit > 0 && kept.size() > q.limit) {
            kept = q.fromLast ? kept.subList(kept.size() - q.limit, kept.size()) : kept.subList(0, q.limit);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : Collections.unmodifiableMap(out);
    }

    /** One attached listener and the last result it was told about. */
    static final class Reg {
        final Query q;
        final Object listener;
        Object last;
        boolean started;
        volatile boolean active = true;

        Reg(Query q, Object listener) {
            this.q = q;
            this.listener = listener;
        }
    }

    static void add(Reg r) {
        synchronized (LOCK) {
            regs.add(r);
            fire(r);
        }
    }

    static void remove(Query q, Object listener) {
        synchronized (LOCK) {
            for (java.util.Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
                Reg r = it.next();
                if (r.listener == listener && r.q.path.equals(q.path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    /** Compares the query's result with what the listener last saw and posts the events. */
    @SuppressWarnings("unchecked")
    private static void fire(final Reg r) {
        final Object now = eval(r.q);
        final Firebase ref = r.q.getRef();
        if (r.listener instanceof ValueEventListener) {
            if (r.started && Objects.equals(now, r.last)) return;
            r.started = true;
            r.last = now;
            final DataSnapshot s = new DataSnapshot(ref, now);
            post(() -> {
                if (r.active) ((ValueEventListener) r.listener).onDataChange(s);
            });
            return;
        }
        final ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> o = r.last instanceof Map ? (Map<String, Object>) r.last : Collections.emptyMap();
        Map<String, Object> n = now instanceof Map ? (Map<String, Object>) now : Collections.emptyMap();
        r.last = now;
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (!n.containsKey(e.getKey())) {
                final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                post(() -> {
                    if (r.active) l.onChildRemoved(s);
                });
            }
        }
        Map<String, String> oldPrev = commonPrev(o, n), newPrev = commonPrev(n, o);
        String prev = null;
        for (Map.Entry<String, Object> e : n.entrySet()) {
            final String key = e.getKey(), p = prev;
            final DataSnapshot s = new DataSnapshot(ref.child(key), e.getValue());
            if (!o.containsKey(key)) {
                post(() -> {
                    if (r.active) l.onChildAdded(s, p);
                });
            } else if (!Objects.equals(o.get(key), e.getValue())) {
                final boolean moved = !Objects.equals(oldPrev.get(key), newPrev.get(key));
                post(() -> {
                    if (r.active) l.onChildChanged(s, p);
                    if (r.active && moved) l.onChildMoved(s, p);
                });
            }
            prev = key;
        }
    }

    /** For each key of a that b also holds: the key before it in a, counting only keys b holds. */
    private static Map<String, String> commonPrev(Map<String, Object> a, Map<String, Object> b) {
        Map<String, String> out = new HashMap<>();
        String prev = null;
        for (String k : a.keySet()) {
            if (!b.containsKey(k)) continue;
            out.put(k, prev);
            prev = k;
        }
        return out;
    }
}
