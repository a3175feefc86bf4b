// Stand-in for Firebase Cloud Firestore: a marker that the in-memory store replaces with the
// time of the write.
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    /** Written as the java.util.Date at which the set, add or update runs. */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
