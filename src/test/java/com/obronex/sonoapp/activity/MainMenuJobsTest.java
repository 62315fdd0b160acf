package com.obronex.sonoapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.bravarix.BravaRixMainActivity;
import com.obronex.sonoapp.activity.configure.ConfigureActivity;
import com.obronex.sonoapp.activity.diagnostic.DiagnosticActivity;
import com.obronex.sonoapp.activity.display.DisplayActivity;
import com.obronex.sonoapp.activity.guides.GuidesActivity;
import com.obronex.sonoapp.activity.login.Login;
import com.obronex.sonoapp.activity.pairing.SelectFile;
import com.obronex.sonoapp.activity.readout.ReadoutActivity;
import com.obronex.sonoapp.activity.serverinfo.ServerInfoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    /**
     * The permission whose rationale and denial dialogs the second test follows.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    @Rule
    public Backend.Rule backend = new Backend.Rule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the drawable resource the page dot was created from, which tells the active dot from
     * the inactive one.
     */
    private static int dot(MainMenu menu, int id) {
        return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bothPagesOpenTheirScreensAndLogoutReturnsToLogin() throws Exception {
        // Granting before login means the menu finds the permission already held.
        shadowOf(app).grantPermissions(LOCATION);
        MainMenu menu = LoggedIn.menu();
        // Location is already granted: nothing is asked.
        assertNull(shadowOf(menu).getLastRequestedPermission());
        assertEquals(R.drawable.page_indicator_active_dot, dot(menu, R.id.imageViewPage1));
        assertEquals(R.drawable.page_indicator_inactive_dot, dot(menu, R.id.imageViewPage2));

        // Each pair is a button label and the activity its tap must request; the first six sit on
        // page one and the last two on page two.
        Object[][] buttons = {
                {R.string.activity_readout_main_title, ReadoutActivity.class},
                {R.string.activity_pairing_main_title, SelectFile.class},
                {R.string.activity_display_main_title, DisplayActivity.class},
                {R.string.activity_configure_main_title, ConfigureActivity.class},
                {R.string.activity_guides_main_title, GuidesActivity.class},
                {R.string.activity_diagnostic_main_title, DiagnosticActivity.class},
                {R.string.label_walk_by, BravaRixMainActivity.class},
                {R.string.label_server_info, ServerInfoActivity.class},
        };
        for (Object[] button : buttons) {
            // Walk-by is the first entry on page two, so the pager is switched before it and the
            // dots are checked to have swapped; server info follows on the same page.
            if ((Integer) button[0] == R.string.label_walk_by) {
                ((ViewPager) menu.findViewById(R.id.viewpager)).setCurrentItem(1);
                ShadowLooper.idleMainLooper();
                assertEquals(R.drawable.page_indicator_inactive_dot, dot(menu, R.id.imageViewPage1));
                assertEquals(R.drawable.page_indicator_active_dot, dot(menu, R.id.imageViewPage2));
            }
            LoggedIn.tap(menu, (Integer) button[0]);
            // Taking the intent off the queue means each check sees only the intent of its own
            // tap.
            assertEquals(((Class<?>) button[1]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        // A double tap on the version text opens server info too.
        menu.findViewById(R.id.version_label).performClick();
        menu.findViewById(R.id.version_label).performClick();
        // Advances the main looper by 500 ms, so work the two taps posted with a delay runs before
        // the intent is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(ServerInfoActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        LoggedIn.tap(menu, R.string.label_log_out);
        assertEquals(Login.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void locationIsAskedWithItsRationaleAndARefusalLogsOut() throws Exception {
        // With the rationale flag set, the menu shows its own explanation before any system
        // prompt.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        MainMenu menu = LoggedIn.menu();
        ShadowActivity screen = shadowOf(menu);

        // The rationale comes first; the system prompt only after it is dismissed.
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.bluetooth_location_permission_request), shadowOf(rationale).getMessage().toString());
        assertNull(screen.getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // The result delivered below must carry this same request code, 42.
        assertEquals(42, request.requestCode);
        assertArrayEquals(new String[]{LOCATION}, request.requestedPermissions);
        // Robolectric records the system prompt as a started activity; removing it here lets the
        // later null check prove that the refusal itself started nothing.
        screen.getNextStartedActivity(); // the system's permission prompt

        // The person refuses: the refusal is explained, and its dismissal ends the session.
        menu.onRequestPermissionsResult(42, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.bluetooth_location_permission_denied), shadowOf(denied).getMessage().toString());
        // The refusal only shows its dialog; Login starts only once the dialog is dismissed.
        assertNull(screen.getNextStartedActivity());
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Login.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
