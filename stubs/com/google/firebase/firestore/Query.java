// Stand-in for Firebase Cloud Firestore: an immutable query over one collection of the
// in-memory store. Each where/orderBy call returns a new Query.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private static final int EQUAL = 0;
    private static final int GREATER_OR_EQUAL = 1;
    private static final int LESS = 2;

    private static final class Filter {
        final String field;
        final int op;
        final Object value;

        Filter(String field, int op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    /** Path of the collection queried, e.g. "users/a@b.c/Events". */
    final String path;
    private final List<Filter> filters;
    private final List<Order> orders;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, Collections.<Filter>emptyList(), Collections.<Order>emptyList());
    }

    private Query(FirebaseFirestore firestore, String path, List<Filter> filters, List<Order> orders) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(new Filter(field, EQUAL, value));
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(new Filter(field, GREATER_OR_EQUAL, value));
    }

    public Query whereLessThan(String field, Object value) {
        return where(new Filter(field, LESS, value));
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction));
        return new Query(firestore, path, filters, Collections.unmodifiableList(newOrders));
    }

    /** Reads the documents the query matches now. */
    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(new QuerySnapshot(firestore.run(this)));
        return source.getTask();
    }

    /**
     * Delivers the current result on the main looper soon after this call, and again after
     * every write that changes the result, until the registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    private Query where(Filter filter) {
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(filter);
        return new Query(firestore, path, Collections.unmodifiableList(newFilters), orders);
    }

    /**
     * Whether a document with these fields is in the result. A document lacking a field that is
     * filtered or ordered on is left out.
     */
    boolean matches(Map<String, Object> data) {
        for (Order order : orders) {
            if (!data.containsKey(order.field)) {
                return false;
            }
        }
        for (Filter filter : filters) {
            if (!data.containsKey(filter.field)) {
                return false;
            }
            Object value = data.get(filter.field);
            if (filter.op == EQUAL) {
                if (!valuesEqual(value, filter.value)) {
                    return false;
                }
            } else {
                // Range filters only match values of the same kind (number, string, date...).
                if (value == null || filter.value == null || rank(value) != rank(filter.value)) {
                    return false;
                }
                int c = compareValues(value, filter.value);
                if (filter.op == GREATER_OR_EQUAL ? c < 0 : c >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Query order: the orderBy fields in turn, then the document id in the direction of the last
     * orderBy (ascending when there is none).
     */
    int compare(String idA, Map<String, Object> a, String idB, Map<String, Object> b) {
        for (Order order : orders) {
            int c = compareValues(a.get(order.field), b.get(order.field));
            if (c != 0) {
                return order.direction == Direction.DESCENDING ? -c : c;
            }
        }
        int c = idA.compareTo(idB);
        if (!orders.isEmpty() && orders.get(orders.size() - 1).direction == Direction.DESCENDING) {
            return -c;
        }
        return c;
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        int rank = rank(a);
        if (rank != rank(b)) {
            return false;
        }
        if (rank == OTHER) {
            return a.equals(b);
        }
        return compareValues(a, b) == 0;
    }

    private static final int OTHER = 5;

    /** Kinds of values in the order the service sorts them: null, booleans, numbers, dates, strings. */
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof Date) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return OTHER;
    }

    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        switch (rankA) {
            case 0:
                return 0;
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            default:
                return a.equals(b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    private static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
