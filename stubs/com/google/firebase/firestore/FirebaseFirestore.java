// Stand-in for Firebase Cloud Firestore: an in-memory document store for the life of the
// process. Writes apply at once; task listeners and snapshot listeners run on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final Object lock = new Object();
    /** Collection path -> document id -> fields. A stored field map is never changed afterwards. */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        // One process-wide store that needs no FirebaseApp set-up and whose data is lost when the
        // process ends; the real getInstance throws if the default app is not initialized, and it
        // keeps data on the device and on the server.
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** A snapshot listener: the query, its callback, and the result last sent to it. */
    private final class Registration implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        List<DocumentSnapshot> last;
        volatile boolean active = true;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        @Override
        public void remove() {
            synchronized (lock) {
                active = false;
                registrations.remove(this);
            }
        }
    }

    String newId() {
        StringBuilder id = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < 20; i++) {
                id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
        }
        return id.toString();
    }

    /** The stored fields of a document, or null if it does not exist. */
    Map<String, Object> read(String collectionPath, String id) {
        synchronized (lock) {
            TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
            return documents == null ? null : documents.get(id);
        }
    }

    void set(String collectionPath, String id, Map<String, Object> fields) {
        synchronized (lock) {
            store(collectionPath, id, resolve(fields));
        }
    }

    /** Sets one field of an existing document; false if there is no such document. */
    boolean update(String collectionPath, String id, String field, Object value) {
        synchronized (lock) {
            Map<String, Object> old = read(collectionPath, id);
            if (old == null) {
                return false;
            }
            Map<String, Object> fields = new LinkedHashMap<>(old);
            // The field name is used as a plain top-level key, so "a.b" makes a key with a dot in
            // it; the real update reads the dots as a path into nested maps.
            fields.put(field, value);
            store(collectionPath, id, resolve(fields));
            return true;
        }
    }

    void delete(String collectionPath, String id) {
        synchronized (lock) {
            TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
            if (documents != null && documents.remove(id) != null) {
                changed(collectionPath);
            }
        }
    }

    /** The documents of the query's collection that it matches, in query order. */
    List<DocumentSnapshot> run(final Query query) {
        synchronized (lock) {
            List<String> ids = new ArrayList<>();
            final TreeMap<String, Map<String, Object>> documents = collections.get(query.path);
            if (documents != null) {
                for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
                    if (query.matches(entry.getValue())) {
                        ids.add(entry.getKey());
                    }
                }
                Collections.sort(ids, new Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return query.compare(a, documents.get(a), b, documents.get(b));
                    }
                });
            }
            List<DocumentSnapshot> result = new ArrayList<>();
            for (String id : ids) {
                result.add(new DocumentSnapshot(new DocumentReference(this, query.path, id), documents.get(id)));
            }
            return result;
        }
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        synchronized (lock) {
            Registration registration = new Registration(query, listener);
            registration.last = run(query);
            registrations.add(registration);
            deliver(registration, registration.last);
            return registration;
        }
    }

    /** Fields of an object to store: a Map as it is, otherwise its instance fields by name. */
    static Map<String, Object> toFields(Object data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                fields.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return fields;
        }
        for (Class<?> type = data.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || fields.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Values are stored as they are, so nested objects stay unconverted, and
                    // private fields are read directly; the real serializer uses public fields and
                    // getters and turns nested objects into maps.
                    fields.put(field.getName(), field.get(data));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Could not serialize field " + field.getName(), e);
                }
            }
        }
        return fields;
    }

    /** A stored copy of the fields, with server timestamps replaced by the time of this write. */
    private static Map<String, Object> resolve(Map<String, Object> fields) {
        Date now = new Date();
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object value = entry.getValue();
            // Each marker becomes a Date from the device clock at this write; the real service
            // sets the time on the server.
            stored.put(entry.getKey(), value instanceof FieldValue ? new Date(now.getTime()) : value);
        }
        return Collections.unmodifiableMap(stored);
    }

    private void store(String collectionPath, String id, Map<String, Object> stored) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new TreeMap<>();
            collections.put(collectionPath, documents);
        }
        documents.put(id, stored);
        changed(collectionPath);
    }

    /** Sends the new result to each listener on the collection whose result has changed. */
    private void changed(String collectionPath) {
        for (Registration registration : registrations) {
            if (!registration.query.path.equals(collectionPath)) {
                continue;
            }
            List<DocumentSnapshot> result = run(registration.query);
            if (!sameResult(registration.last, result)) {
                registration.last = result;
                deliver(registration, result);
            }
        }
    }

    private static boolean sameResult(List<DocumentSnapshot> a, List<DocumentSnapshot> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            DocumentSnapshot x = a.get(i);
            DocumentSnapshot y = b.get(i);
            if (!x.getId().equals(y.getId()) || !x.sameData(y)) {
                return false;
            }
        }
        return true;
    }

    private static void deliver(final Registration registration, final List<DocumentSnapshot> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.listener.onEvent(new QuerySnapshot(result), null);
                }
            }
        });
    }
}
