// Stand-in for the Firebase realtime database client: an immutable copy of a location's data (children in query order).
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Firebase ref;
    private final Object node;

    DataSnapshot(Firebase ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public Firebase getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    /** Maps as HashMap, numbers as Long or Double, children keyed 0..n as ArrayList; null if nothing is there. */
    public Object getValue() {
        return Json.export(node);
    }

    /** The export format would add ".priority" entries; nothing here carries a priority, so it equals getValue(). */
    public Object getValue(boolean useExportFormat) {
        return Json.export(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Json.convert(Json.export(node), valueType);
    }

    public DataSnapshot child(String path) {
        List<String> p = Repo.split(path);
        return new DataSnapshot(ref.child(path), Repo.child(node, p));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
