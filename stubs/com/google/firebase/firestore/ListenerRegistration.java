// Stand-in for Firebase Cloud Firestore: the handle of a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    /** Stops the listener; no event is delivered to it afterwards. */
    void remove();
}
