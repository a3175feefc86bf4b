// Stand-in for Firebase Cloud Firestore: the callback of a snapshot listener.
package com.google.firebase.firestore;

import android.support.annotation.Nullable;

public interface EventListener<T> {

    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
