// Stand-in for the Firebase realtime database client: an error reported to listeners and handlers.
package com.firebase.client;

public class FirebaseError {
    public static final int OPERATION_FAILED = -2;
    public static final int PERMISSION_DENIED = -3;
    public static final int INVALID_EMAIL = -15;
    public static final int INVALID_PASSWORD = -16;
    public static final int USER_DOES_NOT_EXIST = -17;
    public static final int EMAIL_TAKEN = -18;
    public static final int INVALID_AUTH_ARGUMENTS = -19;

    private final int code;
    private final String message;
    private final String details;

    public FirebaseError(int code, String message) {
        this(code, message, "");
    }

    public FirebaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details == null ? "" : details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public FirebaseException toException() {
        return new FirebaseException("Firebase error: " + message);
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}
