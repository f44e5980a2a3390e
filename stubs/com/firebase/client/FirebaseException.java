// Stand-in for the Firebase realtime database client: the exception form of a FirebaseError.
package com.firebase.client;

public class FirebaseException extends RuntimeException {
    public FirebaseException(String message) {
        super(message);
    }
}
