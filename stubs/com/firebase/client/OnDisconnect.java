// Stand-in for the Firebase realtime database client: writes kept until this client disconnects (Firebase.goOffline()).
package com.firebase.client;

import java.util.Map;

public class OnDisconnect {
    private final Firebase ref;

    OnDisconnect(Firebase ref) {
        this.ref = ref;
    }

    public void updateChildren(Map<String, Object> children) {
        synchronized (Repo.LOCK) {
            for (Map.Entry<String, Object> e : children.entrySet()) {
                Repo.onDisconnect.add(new Object[]{Repo.join(ref.path, Repo.split(e.getKey())), Json.toNode(e.getValue())});
            }
        }
    }

    public void cancel() {
        synchronized (Repo.LOCK) {
            for (java.util.Iterator<Object[]> it = Repo.onDisconnect.iterator(); it.hasNext(); ) {
                java.util.List<?> p = (java.util.List<?>) it.next()[0];
                if (p.size() >= ref.path.size() && p.subList(0, ref.path.size()).equals(ref.path)) it.remove();
            }
        }
    }
}
