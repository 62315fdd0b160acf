// Stands in for the Realm mobile database (io.realm), whose native core can't load on a JVM: an in-memory replacement with the members the app calls.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base class of stored model classes. Objects are kept by reference, so a setter called on a
 * stored object changes the stored data.
 */
public abstract class RealmObject {

    /**
     * Reads a field of a stored object, through its realmGet$ accessor when it has one, as the
     * generated proxies of the real library do.
     */
    static Object fieldValue(Object object, String fieldName) {
        try {
            Method getter = object.getClass().getMethod("realmGet$" + fieldName);
            return getter.invoke(object);
        } catch (NoSuchMethodException e) {
            for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException ignored) {
                    // look in the superclass
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + object.getClass().getSimpleName() + "'.");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
