// Stand-in for the Firebase realtime database client: an ordered, filtered view of a location in the in-process tree.
package com.firebase.client;

import java.util.List;

public class Query {
    static final int BY_DEFAULT = 0, BY_CHILD = 1, BY_KEY = 2, BY_VALUE = 3;

    final String base;
    final List<String> path;
    int order = BY_DEFAULT;
    List<String> orderChild;
    boolean hasStart, hasEnd, fromLast;
    Object start, end;
    String startKey, endKey;
    int limit;

    Query(String base, List<String> path) {
        this.base = base;
        this.path = path;
    }

    boolean isQuery() {
        return order != BY_DEFAULT || hasStart || hasEnd || limit > 0;
    }

    private Query copy() {
        Query q = new Query(base, path);
        q.order = order;
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.fromLast = fromLast;
        q.start = start;
        q.end = end;
        q.startKey = startKey;
        q.endKey = endKey;
        q.limit = limit;
        return q;
    }

    /** The value a child is sorted by under this query's order. */
    Object sortValue(Object node) {
        return order == BY_CHILD ? Repo.child(node, orderChild) : order == BY_VALUE ? node : null;
    }

    /** Where a child stands against a start/end bound (by key when ordered by key or not ordered; nothing has a priority here): negative before it, 0 at it, positive after it. */
    int bound(String key, Object node, Object value, String boundKey) {
        int c = order == BY_KEY || order == BY_DEFAULT
                ? (value == null ? 0 : Repo.KEYS.compare(key, String.valueOf(value)))
                : Repo.compareValues(sortValue(node), value);
        if (c == 0 && boundKey != null && order != BY_KEY) c = Repo.KEYS.compare(key, boundKey);
        return c;
    }

    public Firebase getRef() {
        return new Firebase(base, path);
    }

    /**
     * A second orderBy call just replaces the order here; the real client throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String childKey) {
        Query q = copy();
        q.order = BY_CHILD;
        q.orderChild = Repo.split(childKey);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.order = BY_KEY;
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.order = BY_VALUE;
        return q;
    }

    private Query range(boolean isStart, Object value, String key) {
        Query q = copy();
        if (isStart) {
            q.hasStart = true;
            q.start = value;
            q.startKey = key;
        } else {
            q.hasEnd = true;
            q.end = value;
            q.endKey = key;
        }
        return q;
    }

    public Query startAt(String value) {
        return range(true, value, null);
    }

    public Query startAt(double value) {
        return range(true, value, null);
    }

    public Query startAt(boolean value) {
        return range(true, value, null);
    }

    public Query startAt(String value, String key) {
        return range(true, value, key);
    }

    public Query startAt(double value, String key) {
        return range(true, value, key);
    }

    public Query endAt(String value) {
        return range(false, value, null);
    }

    public Query endAt(double value) {
        return range(false, value, null);
    }

    public Query endAt(boolean value) {
        return range(false, value, null);
    }

    public Query endAt(String value, String key) {
        return range(false, value, key);
    }

    public Query endAt(double value, String key) {
        return range(false, value, key);
    }

    public Query equalTo(String value) {
        return range(true, value, null).range(false, value, null);
    }

    public Query equalTo(double value) {
        return range(true, value, null).range(false, value, null);
    }

    public Query equalTo(boolean value) {
        return range(true, value, null).range(false, value, null);
    }

    /**
     * The limit is not checked here, so 0 or less counts as no limit through isQuery; the real
     * client throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        q.fromLast = false;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.fromLast = true;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.add(new Repo.Reg(this, listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.add(new Repo.Reg(this, listener));
        return listener;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot s;
        synchronized (Repo.LOCK) {
            s = new DataSnapshot(getRef(), Repo.eval(this));
        }
        Repo.post(() -> listener.onDataChange(s));
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.remove(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.remove(this, listener);
    }
}
