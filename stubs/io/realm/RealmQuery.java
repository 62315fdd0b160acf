// Stands in for the Realm mobile database (io.realm), whose native core can't load on a JVM: an in-memory replacement with the members the app calls.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Conditions over the stored objects of one class. Each condition narrows this query.
 */
public class RealmQuery<E extends RealmObject> {
    private final RealmConfiguration configuration;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(RealmConfiguration configuration, Class<E> clazz) {
        this.configuration = configuration;
        this.clazz = clazz;
    }

    /**
     * Keeps the objects whose field equals the value; a null value matches null fields.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    public long count() {
        return matches().size();
    }

    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(configuration, clazz, matches());
    }

    private List<E> matches() {
        List<E> found = new ArrayList<>();
        synchronized (configuration.objects) {
            for (RealmObject object : configuration.objectsOf(clazz)) {
                if (matches(object)) {
                    found.add(clazz.cast(object));
                }
            }
        }
        return found;
    }

    private boolean matches(RealmObject object) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (!Objects.equals(RealmObject.fieldValue(object, fieldNames.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
