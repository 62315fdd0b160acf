// Stands in for the Realm mobile database (io.realm), whose native core can't load on a JVM: an in-memory replacement with the members the app calls.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The objects a query found, in insertion order. The elements are the stored objects themselves.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmConfiguration configuration;
    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(RealmConfiguration configuration, Class<E> clazz, List<E> items) {
        this.configuration = configuration;
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }

    /**
     * Returns new results sorted ascending by the field, nulls first; these results keep their
     * order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName) {
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing(item -> (Comparable) RealmObject.fieldValue(item, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return new RealmResults<>(configuration, clazz, sorted);
    }

    /**
     * Removes these objects from the database.
     */
    public boolean deleteAllFromRealm() {
        if (items.isEmpty()) {
            return false;
        }
        synchronized (configuration.objects) {
            List<RealmObject> stored = configuration.objectsOf(clazz);
            for (E item : items) {
                stored.removeIf(object -> object == item);
            }
        }
        items.clear();
        return true;
    }
}
