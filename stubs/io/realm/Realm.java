// Stands in for the Realm mobile database (io.realm), whose native core can't load on a JVM: an in-memory replacement with the members the app calls.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An open database. Every instance over the same configuration shares its objects, so instances
 * may be opened on any thread. Write transactions of all threads run one at a time.
 */
public class Realm implements Closeable {
    private static RealmConfiguration defaultConfiguration;
    private static final ReentrantLock writeLock = new ReentrantLock();

    private final RealmConfiguration configuration;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Sets up the library. Until a default configuration is given, a plain one is used.
     */
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * Nothing to compact in memory.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return true;
    }

    /**
     * Removes every object of the database.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (configuration.objects) {
            configuration.objects.clear();
        }
        return true;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(defaultConfiguration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(configuration, clazz);
    }

    /**
     * Creates an object through its no-arg constructor and stores that same object.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
        synchronized (configuration.objects) {
            configuration.objectsOf(clazz).add(object);
        }
        return object;
    }

    /**
     * Waits until no other thread is inside a write transaction.
     */
    public void beginTransaction() {
        writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a transaction.");
        }
        inTransaction = false;
        writeLock.unlock();
    }

    /**
     * Ends a transaction that was left open, so other threads can write.
     */
    @Override
    public void close() {
        if (inTransaction) {
            inTransaction = false;
            writeLock.unlock();
        }
    }
}
