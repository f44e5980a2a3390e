// Stand-in for the Firebase realtime database client: listener for a location's whole value.
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
