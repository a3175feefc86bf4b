// Stand-in for Firebase Cloud Firestore: a collection of the in-memory store, at a path such as
// "users" or "users/a@b.c/Events".
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    /** A reference to a new document with a random id; nothing is written yet. */
    public DocumentReference document() {
        return new DocumentReference(firestore, path, firestore.newId());
    }

    /** Writes the data as a new document with a random id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        firestore.set(path, reference.getId(), FirebaseFirestore.toFields(data));
        TaskCompletionSource<DocumentReference> source = new TaskCompletionSource<>();
        source.setResult(reference);
        return source.getTask();
    }
}
