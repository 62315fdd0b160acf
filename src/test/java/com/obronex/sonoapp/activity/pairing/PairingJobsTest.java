/*
 * Walks the installation-pairing screens under Robolectric, with a backend started on a temporary
 * data folder and the meter classes from app.meter. The tests choose a project in SelectFile, pick
 * address, floor and apartment in child list screens, type in an address, pair a meter or another
 * device, and upload the stored readings. PairingActivity is held in an ActivityController so a
 * child's result can be delivered by hand: open() starts the child and pauses the parent, and
 * back() passes the child's result code and intent and resumes the parent. Checks read the
 * on-screen texts, the PairingChoicesStore from App, and the JSON files the backend saves under
 * uploads/installation. Some tests rewrite projects.json or a project's address file before
 * syncing, which changes what the server offers.
 */
package com.obronex.sonoapp.activity.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.service.PairingChoicesStore;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.Pair2;

import app.director.bits.MeterParameter;
import app.meter.log.AddressRecord;
import app.meter.protocol.PayloadCipher;
import app.meter.protocol.PidDefinition;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import io.realm.Realm;
import io.realm.RealmQuery;
import stubs.backend.BackendServer;

/**
 * Installation pairing, from the menu on, against the backend stand-in (its project "Park estate")
 * and the simulated meter.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingJobsTest {
    /**
     * UUID of the project titled Park estate in the backend data; project address files are named
     * after it.
     */
    private static final String PARK = "3f8a5b60-2d4c-4e1f-8a7b-6c5d4e3f2a10";

    /**
     * Gives each test a new folder for the backend's data directory.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Stopped after each test; one test replaces it with a new instance on the same data
     * directory.
     */
    private BackendServer server;
    /**
     * The choices store taken from App, read after each step to see what a choice saved.
     */
    private PairingChoicesStore choices;

    @Before
    public void setUp() throws Exception {
        // App keeps its preferences statically, as one process does; each test is a fresh install
        ReflectionHelpers.setStaticField(App.class, "preferences", null);
        server = Backend.start(temp.newFolder("data"));
        // A token the stand-in has issued, as Login holds it after the PIN
        Files.write(new File(server.getDataDir(), "tokens.json").toPath(), "{\"j11-token\": \"j11\"}".getBytes(StandardCharsets.UTF_8));
        App app = App.getInstance();
        app.setSelectedSerial("j11-token");
        app.setLogging(true);
        choices = app.getServicePreferences();
        // The in-memory Realm lives as long as the JVM
        Realm realm = Realm.getDefaultInstance();
        // Removing every AddressRecord in one transaction drops what earlier tests synced, so
        // address lists start empty.
        realm.beginTransaction();
        realm.where(AddressRecord.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ArrayList<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // Waits up to 5000 ms for rows, then maps each item to its text: a Pair2 gives getFirst(),
        // and any other item is cast to String.
        Screens.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof Pair2 ? ((Pair2) item).getFirst() : (String) item);
        }
        return rows;
    }

    private static void tapRow(Activity activity, int listId, String text) {
        // indexOf finds the first row whose text matches exactly; a missing row fails with that
        // text in the message.
        int i = rows(activity, listId).indexOf(text);
        assertTrue(text + " not listed", i >= 0);
        ((ListView) activity.findViewById(listId)).performItemClick(null, i, i);
        // The item click uses a null view and passes the index as both position and id; idling the
        // main looper then runs the tasks it queued before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the screen the pairing screen asked for, lets the user act, and hands its result back. */
    private static <T extends Activity> T open(ActivityController<PairingActivity> pairing, int viewId, Class<T> type) {
        // The parent is paused after the child starts, as when a child screen covers it.
        T child = Screens.tapAndFollow(pairing.get(), viewId, type);
        pairing.pause();
        return child;
    }

    private static void back(ActivityController<PairingActivity> pairing, Activity child) {
        // The child must have finished itself, that is, confirmed its choice.
        assertTrue(child.isFinishing());
        // receiveResult needs the intent PairingActivity started for a result in order to match
        // the child's result to its request.
        Intent request = shadowOf(pairing.get()).getNextStartedActivityForResult().intent;
        shadowOf(pairing.get()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The result is delivered before resume(), as on a device, so the screen shows the new
        // choice when it resumes; idling the looper runs what that queued.
        pairing.resume();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Pairing opened as the menu does once a project is chosen: SelectFile, synced, then the project's row. */
    private static ActivityController<SelectFile> syncedProjectList() {
        // setup() takes SelectFile through create, start and resume until it is visible.
        ActivityController<SelectFile> list = Robolectric.buildActivity(SelectFile.class, new Intent()).setup();
        list.get().findViewById(R.id.header_right).performClick();
        // header_right starts the project sync, and running the started services fills the list.
        Screens.runStartedServices();
        return list;
    }

    private static ActivityController<PairingActivity> chooseProject(String title) {
        ActivityController<SelectFile> list = syncedProjectList();
        tapRow(list.get(), R.id.pairing_file_list, title);
        // SelectFile is destroyed first; its shadow still holds the intent it started, from which
        // PairingActivity is then built.
        list.pause().stop().destroy();
        return Robolectric.buildActivity(PairingActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
    }

    private static void pick(ActivityController<PairingActivity> pairing, int rowId, Class<? extends Activity> type, int listId, String text) {
        Activity child = open(pairing, rowId, type);
        tapRow(child, listId, text);
        back(pairing, child);
    }

    private String upload(String name) throws Exception {
        // Reads an upload the backend saved under uploads/installation; a missing file throws
        // NoSuchFileException.
        return new String(Files.readAllBytes(new File(server.getDataDir(), "uploads/installation/" + name).toPath()), StandardCharsets.UTF_8);
    }

    /** Menu → pairing → project list (synced) → project → address, floor, apartment; then a floor is changed. */
    @Test
    public void choosesProjectAndPlaceAndChangesAChoice() {
        MainMenu menu = Screens.start(MainMenu.class, new Intent());
        ArrayList<View> buttons = new ArrayList<>();
        // The menu's pairing button is found by its title text, and the first match is clicked.
        menu.getWindow().getDecorView().findViewsWithText(buttons, menu.getString(R.string.activity_pairing_main_title), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        SelectFile files = Screens.follow(menu, SelectFile.class);
        // Before any sync there are no projects, so the empty-list text is shown.
        assertEquals(View.VISIBLE, files.findViewById(R.id.noProjectsText).getVisibility());

        files.findViewById(R.id.header_right).performClick();
        Screens.runStartedServices();
        // After the sync both projects are listed, in this order.
        assertEquals("[Test estate, Park estate]", rows(files, R.id.pairing_file_list).toString());
        ListView list = files.findViewById(R.id.pairing_file_list);
        // The second value of the Park estate row is its progress, shown as a percentage.
        assertEquals("40%", ((Pair2) list.getAdapter().getItem(1)).getSecond());
        tapRow(files, R.id.pairing_file_list, "Park estate");

        Intent next = shadowOf(files).getNextStartedActivity();
        // Built from the intent SelectFile started, so PairingActivity opens on the chosen
        // project.
        ActivityController<PairingActivity> pairing = Robolectric.buildActivity(PairingActivity.class, next).setup();
        assertEquals("Park estate", text(pairing.get(), R.id.project_title));

        pick(pairing, R.id.location_address_container, SelectAddress.class, R.id.pairing_address_list, "Park Road, 7");
        // In this project an address alone is not enough: confirm stays disabled until floor and
        // apartment are set.
        assertFalse(pairing.get().findViewById(R.id.bigButton).isEnabled());
        pick(pairing, R.id.location_floor_text_container, SelectFloor.class, R.id.pairing_floor_list, "1");

        SelectApartment apartments = open(pairing, R.id.location_apartment_text_container, SelectApartment.class);
        // Floor 1 of Park Road, 7 offers two apartments.
        assertEquals("[11, 12]", rows(apartments, R.id.pairing_apartment_list).toString());
        tapRow(apartments, R.id.pairing_apartment_list, "12");
        back(pairing, apartments);
        assertEquals("Cellar", text(pairing.get(), R.id.placement));
        // Apartment 12 selects a single address record, whose UUID is stored and whose placement
        // is shown.
        assertEquals("3f8a5b60-0000-4000-8000-000000000012", choices.getAddressUuid());
        assertTrue(pairing.get().findViewById(R.id.bigButton).isEnabled());

        // Back to the floor: floor 2 holds one apartment, which it fixes
        pick(pairing, R.id.location_floor_text_container, SelectFloor.class, R.id.pairing_floor_list, "2");
        assertEquals("21", text(pairing.get(), R.id.apartment));
        assertEquals("Kitchen", text(pairing.get(), R.id.placement));
        assertEquals("3f8a5b60-0000-4000-8000-000000000021", choices.getAddressUuid());

        // Another address with a single record fixes its own placement
        pick(pairing, R.id.location_address_container, SelectAddress.class, R.id.pairing_address_list, "Elm Street, 2");
        assertEquals("Basement", text(pairing.get(), R.id.placement));
    }

    /** An address that isn't listed is typed in; confirm refuses while a header field is empty. */
    @Test
    public void addsAnAddressThatIsNotListed() {
        ActivityController<PairingActivity> pairing = chooseProject("Park estate");
        // The right-hand part of the big button opens AddAddress.
        assertEquals(View.VISIBLE, pairing.get().findViewById(R.id.bigButton_rightButton).getVisibility());
        AddAddress add = open(pairing, R.id.bigButton_rightButton, AddAddress.class);
        ViewGroup headers = add.findViewById(R.id.activity_pairing_add_address_address);
        // One input row for each address header of the project, here Street and Number.
        assertEquals(2, headers.getChildCount());
        ((EditText) headers.getChildAt(0).findViewById(R.id.value)).setText("Birch Lane");
        add.findViewById(R.id.bigButton_button).performClick();
        // With the second header still empty, confirm keeps the screen open.
        assertFalse(add.isFinishing());

        ((EditText) headers.getChildAt(1).findViewById(R.id.value)).setText("4");
        ((EditText) add.findViewById(R.id.activity_pairing_add_address_floor)).setText("3");
        ((EditText) add.findViewById(R.id.activity_pairing_add_address_apartment)).setText("31");
        ((EditText) add.findViewById(R.id.activity_pairing_add_address_location)).setText("Attic");
        add.findViewById(R.id.bigButton_button).performClick();
        back(pairing, add);

        assertEquals("Birch Lane, 4", text(pairing.get(), R.id.address));
        assertEquals("31", text(pairing.get(), R.id.apartment));
        assertEquals("Attic", text(pairing.get(), R.id.placement));
        // Header values are stored as a JSON object keyed by header name.
        assertEquals(Map.of("Street", "Birch Lane", "Number", "4"), new Gson().fromJson(choices.getAddressHeadersValues(), Map.class));
        assertTrue(pairing.get().findViewById(R.id.bigButton).isEnabled());
        // After a typed-in address the floor picker is disabled.
        assertFalse(pairing.get().findViewById(R.id.location_floor_text_container).isEnabled());
    }

    /** Pair: the meter's values are read, the place is written to it, the reading is stored and the next sync uploads it. */
    @Test
    public void pairsTheMeterAndUploadsTheReading() throws Exception {
        ActivityController<PairingActivity> pairing = chooseProject("Park estate");
        pick(pairing, R.id.location_address_container, SelectAddress.class, R.id.pairing_address_list, "Park Road, 7");
        pick(pairing, R.id.location_floor_text_container, SelectFloor.class, R.id.pairing_floor_list, "2");

        pairing.get().findViewById(R.id.bigButton_button).performClick();
        // Pairing reads from and writes to the meter, so Success is awaited for up to 15000 ms.
        Screens.waitFor(() -> shadowOf(pairing.get()).peekNextStartedActivity() != null, 15000);
        Success success = Screens.follow(pairing.get(), Success.class);
        String serial = text(success, R.id.activity_pairing_success_serial_number_value);
        assertFalse(serial.isEmpty());
        assertEquals("Park Road, 7", text(success, R.id.activity_pairing_success_address_value));
        // The reading is kept in App until a sync uploads it.
        assertEquals(1, App.getInstance().getPairings().length);
        // A listed address carries its header values, so the whole place is cleared for the next meter
        assertNull(choices.getAddressTitle());
        assertNull(choices.getAddressUuid());

        // The sync sends the stored pairing; in this fresh data directory it is saved as
        // uploads/installation/0001.json.
        Screens.runStartedServices();
        String uploaded = upload("0001.json");
        assertTrue(uploaded, uploaded.contains("\"uuid\": \"3f8a5b60-0000-4000-8000-000000000021\""));
        assertTrue(uploaded, uploaded.contains("\"serial_number\": \"" + serial + "\""));
        // Once the upload succeeds, the reading is removed from App.
        assertEquals(0, App.getInstance().getPairings().length);
    }

    /** In a project without floors and apartments the meter's location is the address alone. */
    @Test
    public void pairingWithoutFloorsWritesTheAddressAlone() throws Exception {
        // Before the first sync, the project list is replaced by Park estate alone, with floors
        // and apartments switched off.
        Files.write(new File(server.getDataDir(), "projects.json").toPath(), ("[{\"uuid\": \"" + PARK + "\", \"title\": \"Park estate\", \"address_headers\": [\"Street\", \"Number\"],"
                + " \"apartment_enabled\": false, \"floor_enabled\": false, \"last_modified\": 1700000400000, \"progress\": 60}]").getBytes(StandardCharsets.UTF_8));
        // The project then has one address record, Ash Avenue, 1.
        Files.write(new File(server.getDataDir(), "projects/" + PARK + ".json").toPath(),
                "[{\"uuid\": \"ash-1\", \"address\": {\"Street\": \"Ash Avenue\", \"Number\": \"1\"}, \"last_modified\": 1700000400000}]".getBytes(StandardCharsets.UTF_8));
        ActivityController<PairingActivity> pairing = chooseProject("Park estate");
        pick(pairing, R.id.location_address_container, SelectAddress.class, R.id.pairing_address_list, "Ash Avenue, 1");
        pairing.get().findViewById(R.id.bigButton_button).performClick();
        Screens.waitFor(() -> shadowOf(pairing.get()).peekNextStartedActivity() != null, 15000);
        // PayloadCipher keeps the values written to the meter in a static map keyed by parameter
        // id, which shows what pairing wrote.
        Map<Integer, byte[]> meter = ReflectionHelpers.getStaticField(PayloadCipher.class, "writtenValues");
        // The id of the CustomerLocation parameter, looked up with the default config.
        byte[] location = meter.get(PidDefinition.fromKey(MeterParameter.CustomerLocation, PayloadCipher.createDefaultConfig()).getPid());
        // trim() removes whitespace around the text before the comparison.
        assertEquals("Ash Avenue, 1", new String(location, StandardCharsets.UTF_8).trim());
    }

    /** Another device: type and serial lead to Success; without a serial confirm does nothing. */
    @Test
    public void installsAnotherDevice() {
        ActivityController<PairingActivity> pairing = chooseProject("Park estate");
        pick(pairing, R.id.location_address_container, SelectAddress.class, R.id.pairing_address_list, "Elm Street, 2");
        // The left-hand part of the big button opens InstallOther.
        InstallOther other = open(pairing, R.id.bigButton_leftButton, InstallOther.class);
        ((EditText) other.findViewById(R.id.activity_pairing_other_device_type_value)).setText("Water meter");
        // With a type but no serial, confirm neither finishes the screen nor starts another.
        other.findViewById(R.id.bigButton_button).performClick();
        assertFalse(other.isFinishing());
        assertNull(shadowOf(other).peekNextStartedActivity());

        ((EditText) other.findViewById(R.id.activity_pairing_other_device_serial_number_value)).setText("W-123");
        other.findViewById(R.id.bigButton_button).performClick();
        // Success is followed first; back() then hands InstallOther's result to the pairing
        // screen.
        Success success = Screens.follow(other, Success.class);
        back(pairing, other);
        assertEquals("W-123", text(success, R.id.activity_pairing_success_serial_number_value));
        String stored = new Gson().toJson(App.getInstance().getPairings());
        assertTrue(stored, stored.contains("\"type\":\"Water meter\""));
        // Elm Street, 2 has one record, so its UUID and placement are stored with the device.
        assertTrue(stored, stored.contains("\"uuid\":\"3f8a5b60-0000-4000-8000-000000000031\""));
        assertTrue(stored, stored.contains("\"placement\":\"Basement\""));
    }

    /** Leaving pairing keeps address and floor for the project; another project starts without them. */
    @Test
    public void choicesAreKeptForTheProjectUntilAnotherIsChosen() {
        ActivityController<PairingActivity> pairing = chooseProject("Park estate");
        pick(pairing, R.id.location_address_container, SelectAddress.class, R.id.pairing_address_list, "Park Road, 7");
        pick(pairing, R.id.location_floor_text_container, SelectFloor.class, R.id.pairing_floor_list, "1");
        pick(pairing, R.id.location_apartment_text_container, SelectApartment.class, R.id.pairing_apartment_list, "11");
        // Destroying the activity ends this visit, while the store keeps the choices.
        pairing.pause().stop().destroy();

        // A new PairingActivity with an empty intent shows the kept address and floor, but
        // apartment and placement come back empty.
        PairingActivity again = Robolectric.buildActivity(PairingActivity.class, new Intent()).setup().get();
        assertEquals("Park Road, 7", text(again, R.id.address));
        assertEquals("1", text(again, R.id.floor));
        assertEquals("", text(again, R.id.apartment));
        assertEquals("", text(again, R.id.placement));

        // header_right on the pairing screen opens the project list again.
        again.findViewById(R.id.header_right).performClick();
        SelectFile files = Screens.follow(again, SelectFile.class);
        tapRow(files, R.id.pairing_file_list, "Test estate");
        assertNull(choices.getAddressTitle());
        assertNull(choices.getFloorTitle());
        // The address headers are now Test estate's, stored as a JSON array.
        assertEquals("[\"Street\",\"City\"]", choices.getAddressHeaders());
    }

    /** Addresses are listed sorted, across syncs; a project the server drops leaves the choices and the store. */
    @Test
    public void addressesAreListedSortedAndADroppedProjectIsForgotten() throws Exception {
        ActivityController<SelectFile> list = syncedProjectList();
        tapRow(list.get(), R.id.pairing_file_list, "Test estate");
        list.pause().stop().destroy();
        // Keeps Test estate's UUID so the removal of its records can be checked later.
        String test = choices.getProjectUuid();

        File data = server.getDataDir();
        // The new project list holds only Park estate, so the next sync drops Test estate.
        Files.write(new File(data, "projects.json").toPath(), ("[{\"uuid\": \"" + PARK + "\", \"title\": \"Park estate\", \"address_headers\": [\"Street\", \"Number\"],"
                + " \"apartment_enabled\": true, \"floor_enabled\": true, \"last_modified\": 1700000400000, \"progress\": 60}]").getBytes(StandardCharsets.UTF_8));
        Path park = new File(data, "projects/" + PARK + ".json").toPath();
        String addresses = new String(Files.readAllBytes(park), StandardCharsets.UTF_8).trim();
        // Cuts the closing bracket from the address array and appends Ash Avenue, 1 after the
        // existing records, so a sorted list cannot simply follow file order.
        Files.write(park, (addresses.substring(0, addresses.length() - 1) + ", {\"uuid\": \"ash-1\", \"address\": {\"Street\": \"Ash Avenue\", \"Number\": \"1\"},"
                + " \"floor\": \"0\", \"apartment\": \"1\", \"last_modified\": 1700000400000}]").getBytes(StandardCharsets.UTF_8));

        list = syncedProjectList();
        assertEquals("[Park estate]", rows(list.get(), R.id.pairing_file_list).toString());
        // The dropped project was the chosen one, so its UUID is cleared.
        assertNull(choices.getProjectUuid());
        RealmQuery<AddressRecord> dropped = Realm.getDefaultInstance().where(AddressRecord.class);
        dropped.equalTo("projectUUID", test);
        // No AddressRecord of the dropped project remains in Realm.
        assertEquals(0, dropped.count());

        tapRow(list.get(), R.id.pairing_file_list, "Park estate");
        // SelectAddress, started on its own, reads the chosen project from the store.
        SelectAddress select = Screens.start(SelectAddress.class, new Intent());
        // Sorted by shown title (Ash, Elm, Park), though Ash Avenue comes last in the file.
        assertEquals("[Ash Avenue, 1, Elm Street, 2, Park Road, 7]", rows(select, R.id.pairing_address_list).toString());
    }

    /** A reading whose upload fails stays stored; the next sync uploads it and removes it. */
    @Test
    public void aReadingStaysStoredUntilTheServerTakesIt() throws Exception {
        // Sets project and address directly instead of choosing them on screen.
        choices.setProjectUuid(PARK);
        choices.setAddressUuid("3f8a5b60-0000-4000-8000-000000000031");
        // With the backend stopped, the upload started by Success fails and the reading stays
        // stored.
        server.stop();
        Screens.start(Success.class, new Intent().putExtra("serialNumber", "W-9").putExtra("type", "Water meter"));
        Screens.runStartedServices();
        assertEquals(1, App.getInstance().getPairings().length);

        // Restarts the backend on the port from the http.proxyPort system property, with the same
        // data directory.
        server = new BackendServer(Integer.getInteger("http.proxyPort"), server.getDataDir());
        server.start();
        // Queues the sync tasks for the current serial; running the started services performs
        // them.
        SyncService.startAllTasks(RuntimeEnvironment.getApplication(), App.getInstance().getSerialNumber());
        Screens.runStartedServices();
        assertEquals(0, App.getInstance().getPairings().length);
        assertTrue(upload("0001.json").contains("\"serial_number\": \"W-9\""));
    }
}
