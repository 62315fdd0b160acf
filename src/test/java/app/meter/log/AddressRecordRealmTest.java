/*
 * Checks that AddressRecord works with Realm as the app uses it. Records are created and filled
 * inside transactions, then queried by field values including null, updated, sorted, deleted, and
 * written from several threads. setUp deletes the default configuration's data, so each test
 * starts with no records.
 */
package app.meter.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

/**
 * AddressRecord stored in the in-memory Realm stand-in, the way SyncService fills it and the
 * pairing screens query it.
 */
public class AddressRecordRealmTest {

    @Before
    public void setUp() {
        // Realm.init must precede setting the default configuration, and deleteRealm clears
        // records left by earlier tests.
        RealmConfiguration configuration = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
        Realm.init(null);
        Realm.setDefaultConfiguration(configuration);
        Realm.deleteRealm(configuration);
    }

    /**
     * Must run inside an open transaction; the apartment field is left unset here.
     */
    private static void add(Realm realm, String project, String uuid, String address, String floor) {
        AddressRecord record = realm.createObject(AddressRecord.class);
        record.setProjectUUID(project);
        record.setUuid(uuid);
        record.setAddress(address);
        record.setFloor(floor);
    }

    @Test
    public void settersAfterCreateAndFirstPersist() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        add(realm, "p1", "u1", "Main 1", null);
        add(realm, "p1", "u2", "Town 2", "1");
        add(realm, "p2", "u3", "Main 1", null);
        realm.commitTransaction();

        RealmQuery<AddressRecord> query = realm.where(AddressRecord.class);
        // The equalTo calls are not chained, so the test relies on each call adding its condition
        // to this same query.
        query.equalTo("projectUUID", "p1");
        query.equalTo("address", "Main 1");
        // Matching null selects u1 alone: u2 has floor "1" and u3 belongs to p2.
        query.equalTo("floor", null);
        assertEquals(1, query.count());

        // The query comes from a second default instance, yet the update committed through realm
        // is then read back through the first query's record.
        RealmQuery<AddressRecord> byUuid = Realm.getDefaultInstance().where(AddressRecord.class);
        byUuid.equalTo("uuid", "u1");
        realm.beginTransaction();
        byUuid.findAll().first().setApartment("5");
        realm.commitTransaction();
        assertEquals("5", query.findFirst().getApartment());

        RealmQuery<AddressRecord> none = realm.where(AddressRecord.class);
        none.equalTo("uuid", "missing");
        // findFirst returns null when no record matches.
        assertNull(none.findFirst());
        realm.close();
    }

    @Test
    public void sortReturnsNewResultsAndDeleteRemoves() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        add(realm, "p1", "u1", "B", null);
        add(realm, "p1", "u2", "A", null);
        add(realm, "p2", "u3", "C", null);
        realm.commitTransaction();

        RealmQuery<AddressRecord> query = realm.where(AddressRecord.class);
        query.equalTo("projectUUID", "p1");
        RealmResults<AddressRecord> results = query.findAll();
        // sort returns new results, and the original keeps its creation order, B then A.
        RealmResults<AddressRecord> sorted = results.sort("address");
        assertEquals("B", results.get(0).getAddress());
        assertEquals("A", sorted.get(0).getAddress());
        // Both results hold the same object for u2.
        assertSame(results.get(1), sorted.get(0));

        realm.beginTransaction();
        // Deletes the two p1 records; afterwards the p1 query is empty and only the p2 record
        // remains.
        assertTrue(results.deleteAllFromRealm());
        realm.commitTransaction();
        assertEquals(0, query.count());
        assertEquals(1, realm.where(AddressRecord.class).count());
    }

    @Test
    public void writesFromSeveralThreads() throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        // Four threads, each on its own Realm instance, each commit 50 one-record transactions to
        // their own project.
        for (int t = 0; t < 4; t++) {
            final String project = "p" + t;
            Thread thread = new Thread(() -> {
                Realm realm = Realm.getDefaultInstance();
                for (int i = 0; i < 50; i++) {
                    realm.beginTransaction();
                    add(realm, project, project + "-" + i, "A" + i, null);
                    realm.commitTransaction();
                }
                realm.close();
            });
            threads.add(thread);
            thread.start();
        }
        // Joining every thread before counting ensures all 4 × 50 = 200 records are committed.
        for (Thread thread : threads) {
            thread.join();
        }
        Realm realm = Realm.getDefaultInstance();
        assertEquals(200, realm.where(AddressRecord.class).count());
        RealmQuery<AddressRecord> query = realm.where(AddressRecord.class);
        query.equalTo("projectUUID", "p2");
        assertEquals(50, query.findAll().size());
    }
}
