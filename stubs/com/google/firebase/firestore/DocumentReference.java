// Stand-in for Firebase Cloud Firestore: a document of the in-memory store, which may or may not
// exist yet.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** A subcollection of this document; it is kept apart from the document's own fields. */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, this.collectionPath + "/" + id + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        source.setResult(new DocumentSnapshot(this, firestore.read(collectionPath, id)));
        return source.getTask();
    }

    /** Replaces the whole document with the data (an object's fields, or a Map). */
    public Task<Void> set(Object data) {
        firestore.set(collectionPath, id, FirebaseFirestore.toFields(data));
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Changes one field and keeps the others; fails if the document does not exist. */
    public Task<Void> update(String field, Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (firestore.update(collectionPath, id, field, value)) {
            source.setResult(null);
        } else {
            source.setException(new FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: " + collectionPath + "/" + id));
        }
        return source.getTask();
    }

    /** Deletes the document; its subcollections stay. */
    public Task<Void> delete() {
        firestore.delete(collectionPath, id);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
