// Stands in for the Realm mobile database (io.realm), whose native core can't load on a JVM: an in-memory replacement with the members the app calls.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Names one database. The stand-in keeps that database in memory, in this object, for the life of
 * the process.
 */
public class RealmConfiguration {
    /**
     * Stored objects per model class, in insertion order. Guarded by its own monitor.
     */
    final Map<Class<?>, List<RealmObject>> objects = new LinkedHashMap<>();

    List<RealmObject> objectsOf(Class<?> clazz) {
        return objects.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    public static class Builder {
        public Builder() {
        }

        /**
         * An in-memory database starts empty in every process, so it never needs a migration.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
