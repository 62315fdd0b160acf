/*
 * Drives one walk-by reading end to end under Robolectric: from the logged-in menu to the walk-by
 * main screen, through the route download, route and receiver choice, and the status screen's
 * found, missing and ad hoc tabs, then pause and continue, a lost link, and finish with upload to
 * a local backend. The ReceiverDevice shadow ties every RFCOMM socket the app opens to the static
 * WalkByReceiver, which answers polls from its meter list. setUp builds that receiver and
 * registers the bonded device before any screen opens, and tearDown stops the backend. The follow
 * and tab helpers move to the next started activity and read a status tab's rows.
 */
package com.obronex.sonoapp.activity.bravarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.util.App;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.backend.BackendServer;
import stubs.walkby.WalkByReceiver;

/** Walk-by reading with the receiver stand-in (stubs/walkby) as the paired "MBWBLUE" device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WalkByJobsTest.ReceiverDevice.class)
public class WalkByJobsTest {
    /**
     * Holds the backend's data directory, which is deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private BackendServer backend;

    /** Each RFCOMM socket the app opens to the device gets the receiver on its other end. */
    @Implements(BluetoothDevice.class)
    public static class ReceiverDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp must assign it
         * before the app opens its first socket, and the test reads its poll count afterwards.
         */
        static WalkByReceiver receiver;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // The app writes to the socket's output stream and reads from its input stream; the
            // receiver gets the sink of the first and the feeder of the second, so it sees each
            // request and can answer it.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket ends = Shadow.extract(socket);
            receiver.serve(socket, ends.getOutputStreamSink(), ends.getInputStreamFeeder());
            return socket;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(temp.newFolder("backend"));
        // Granted before any screen opens, so no runtime permission request stands between the
        // taps below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // On the route: 12345678 (in range) and 23456789 (not); 87654321 is in range, off the route.
        ReceiverDevice.receiver = new WalkByReceiver(Arrays.asList(
                new WalkByReceiver.Meter("12345678", 4, false, false, 1234),
                new WalkByReceiver.Meter("87654321", 7, true, true, 56)));
        // Enabled and given exactly one bonded device, which is the only receiver the app can
        // find.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("MBWBLUE 0042");
        // The standard Serial Port Profile UUID, as carried by an RFCOMM serial device.
        shadow.setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Waits up to 5 s with peek, which leaves the started intent queued, then takes it with get so
     * a later call sees the next start. It checks the target class and builds that activity from
     * the same intent so its extras arrive. Finally it idles the main looper so work posted during
     * setup has run.
     */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Screens.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The rows of one status tab as they are drawn: "street / city". */
    private static List<String> tab(BravaRixStatusActivity status, int page, int listId) {
        // Switches pages without animation and idles, so the chosen page's list exists before it
        // is looked up.
        ViewPager pager = status.findViewById(R.id.walk_by_status_pager);
        pager.setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
        ListView list = pager.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh from the adapter with no recycled view, so rows count
            // even if they would be off screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.walk_by_status_street)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.walk_by_status_city)).getText());
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void readsARouteWithTheReceiverAndUploadsIt() throws Exception {
        MainMenu menu = LoggedIn.menu();
        LoggedIn.tap(menu, R.string.label_walk_by);
        ActivityController<BravaRixMainActivity> mainScreen = follow(menu, BravaRixMainActivity.class);
        BravaRixMainActivity main = mainScreen.get();
        // Before the first route download, Start only says that there are no routes.
        main.findViewById(R.id.btn_start).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog noRoutes = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.walk_by_dialog_no_routes_message), ((TextView) noRoutes.findViewById(android.R.id.message)).getText().toString());
        noRoutes.dismiss();
        Screens.runStartedServices();                        // the route download
        // The backend's data yields a single route.
        assertEquals(1, App.getInstance().getBravaRixRoutes().size());

        // Start: choose the route, then the receiver; connecting opens the status screen.
        assertTrue(main.findViewById(R.id.btn_start).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.sono_read_low_battery_warning_label).getVisibility());
        main.findViewById(R.id.btn_start).performClick();
        ShadowLooper.idleMainLooper();
        DialogInterface routes = ShadowDialog.getLatestDialog();
        ListView routeList = ((android.app.Dialog) routes).findViewById(R.id.radio_list);
        // A freshly drawn row 0 is tapped on its wrapper, which selects that route in the dialog
        // before OK.
        routeList.getAdapter().getView(0, null, routeList).findViewById(R.id.radio_wrapper).performClick();
        Screens.assertInWindow(((android.app.Dialog) routes).findViewById(R.id.ok_button));
        ((android.app.Dialog) routes).findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Route 1", text(main, R.id.label_selected_route));
        // The latest alert is the receiver choice; confirming it connects and starts the status
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<BravaRixStatusActivity> statusScreen = follow(main, BravaRixStatusActivity.class);
        // The test drives lifecycles by hand, as Android would when the status screen covers the
        // main screen.
        mainScreen.pause().stop();
        Screens.runStartedServices();                        // the first poll: 12345678 answers
        BravaRixStatusActivity status = statusScreen.get();
        // After the first poll, 12345678 counts as found. 23456789 is on the route but absent from
        // the receiver's list, so it stays missing, one each.
        Screens.waitFor(() -> text(status, R.id.walk_by_status_found_value).equals("1"), 5000);
        assertEquals("1", text(status, R.id.walk_by_status_missing_value));
        assertEquals(Collections.singletonList("Main Street 2 / 1000 Town"), tab(status, 0, R.id.walk_by_status_missing_list));
        assertEquals(Collections.singletonList("Main Street 1 / 1000 Town"), tab(status, 1, R.id.walk_by_status_found_list));

        // Back on the main screen: pause, then continue, which reconnects and polls again.
        statusScreen.pause().stop().destroy();
        // Restart then resume brings the main screen back to the foreground, where a route in
        // progress shows Pause.
        mainScreen.restart().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_pause).getVisibility());
        main.findViewById(R.id.btn_pause).performClick();
        Screens.waitFor(() -> main.findViewById(R.id.btn_continue).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, main.findViewById(R.id.btn_pause).getVisibility());
        main.findViewById(R.id.btn_continue).performClick();
        statusScreen = follow(main, BravaRixStatusActivity.class);
        mainScreen.pause().stop();
        Screens.runStartedServices();                        // the second poll: 87654321 answers
        BravaRixStatusActivity again = statusScreen.get();
        // 87654321 answers but is not on the route, so it lands in the ad hoc count and tab, shown
        // as type and number.
        Screens.waitFor(() -> text(again, R.id.walk_by_status_ad_hoc_value).equals("1"), 5000);
        assertEquals(Collections.singletonList("Water Meter / 87654321"), tab(again, 2, R.id.walk_by_status_ad_hoc_list));
        // One poll for each connection: the first start and the continue.
        assertEquals(2, ReceiverDevice.receiver.getPollCount());
        App.getInstance().getStore().disconnect();          // the link is lost: OK keeps the status screen open
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 5000);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the link-loss alert must not close the status screen.
        assertFalse(again.isFinishing());

        // Finish: the route is closed, uploaded and removed.
        statusScreen.pause().stop().destroy();
        mainScreen.restart().resume();
        // Finish asks for confirmation; its positive button closes the route.
        main.findViewById(R.id.btn_finish).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With the route closed, Start is shown and usable again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_start).getVisibility());
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        Screens.runStartedServices();                        // the upload
        // The backend keeps each received walk-by upload as a file in this directory; exactly one
        // is expected.
        File[] uploads = new File(backend.getDataDir(), "uploads/walkbyroute").listFiles();
        assertEquals(1, uploads.length);
        String sent = new String(Files.readAllBytes(uploads[0].toPath()), StandardCharsets.UTF_8);
        // The payload must name the route and carry the found and ad hoc sections, the meter still
        // missing and the ad hoc meter.
        assertTrue(sent, sent.contains("Route 1") && sent.contains("\"Found\"") && sent.contains("\"AdHoc\"")
                && sent.contains("23456789") && sent.contains("87654321"));
        // After the upload the route is gone from local storage.
        assertTrue(App.getInstance().getDataManager().getRoutes().isEmpty());
    }
}
