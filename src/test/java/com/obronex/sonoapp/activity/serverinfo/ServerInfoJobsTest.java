/*
 * Drives the server-info screen end to end under Robolectric, against the backend provided by
 * Backend.Rule. A logged-in main menu opens ServerInfoActivity, and the test checks its URL and
 * last-sync fields. Its update button then runs a sync, and a double tap on the URL row opens a
 * workspace chooser. Order matters: the login's own sync has to finish before the screen is read,
 * and each tap is followed by running started services or idling the main looper, so the queued
 * work runs before the next assertion.
 */
package com.obronex.sonoapp.activity.serverinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.LoggedIn;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.activity.login.OneTimeCode;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

import app.meter.log.WorkspaceType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoJobsTest {
    /**
     * JUnit applies this rule around the test, so the login, both syncs and the workspace switch
     * all run while the backend is provided.
     */
    @Rule
    public Backend.Rule backend = new Backend.Rule();

    @Test
    public void showsServerAndLastSyncUpdatesAndADoubleTapOnTheUrlSwitchesWorkspace() throws Exception {
        MainMenu menu = LoggedIn.menu();
        Screens.runStartedServices(); // the sync that the login started
        LoggedIn.tap(menu, R.string.label_server_info);
        ServerInfoActivity info = Screens.follow(menu, ServerInfoActivity.class);
        TextView url = info.findViewById(R.id.server_info_url_value);
        TextView lastSync = info.findViewById(R.id.server_info_last_synchronised_value);
        assertEquals(WorkspaceType.DeveloperSonoWorkspace.getUrl(), url.getText().toString());
        String before = lastSync.getText().toString();
        // "-" is what the field shows without a sync, so this proves the login's sync finished and
        // stored a time.
        assertNotEquals("-", before);

        // "Update" runs a whole sync against the backend; its end stops the spinner and shows the new time.
        Thread.sleep(1100);
        BigButton update = info.findViewById(R.id.bigButton);
        // The click goes to the inner view bigButton_button, not the BigButton container, and the
        // spinner starts at once, before any service has run.
        info.findViewById(R.id.bigButton_button).performClick();
        assertTrue(update.isSpinning());
        Screens.runStartedServices();
        // Polls for up to 10000 ms because the spinner stops only when the sync reports its end,
        // not when runStartedServices returns.
        Screens.waitFor(() -> !update.isSpinning(), 10000);
        assertNotEquals(before, lastSync.getText().toString());
        // After spinning, the button's label has to return to the update text rather than keep a
        // progress label.
        assertEquals(info.getString(R.string.bigbutton_update), ((TextView) update.findViewById(R.id.text)).getText().toString());

        // One tap on the URL's row does nothing; a double tap opens the workspace chooser.
        android.view.View row = (android.view.View) url.getParent();
        row.performClick();
        // Idling 500 ms lets any pending single-tap handling finish, so shown is whatever dialog
        // was latest before the double tap.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Dialog shown = ShadowDialog.getLatestDialog();
        row.performClick();
        row.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // A dialog different from the earlier one proves that the double tap, and not the single
        // tap, created the chooser.
        assertNotEquals(shown, chooser);
        // The developer workspace is not offered: OK without a tap keeps it.
        chooser.findViewById(R.id.ok_button).performClick();
        assertEquals(WorkspaceType.DeveloperSonoWorkspace.getUrl(), App.getInstance().getSonoWorkspaceUrl());
        row.performClick();
        row.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.radio_list);
        // The row at adapter position 1 is built and its radio_wrapper is tapped; the assertion
        // below shows that this entry is the release workspace.
        list.getAdapter().getView(1, null, list).findViewById(R.id.radio_wrapper).performClick();
        // Checks through Screens that the OK button is inside the dialog's window before tapping
        // it.
        Screens.assertInWindow(chooser.findViewById(R.id.ok_button));
        chooser.findViewById(R.id.ok_button).performClick();
        // Runs the main-looper work the OK tap queued, such as starting the next activity.
        ShadowLooper.idleMainLooper();

        // The chosen workspace is stored and the app goes back to pairing.
        assertEquals(WorkspaceType.ReleaseSonoWorkspace.getUrl(), App.getInstance().getSonoWorkspaceUrl());
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(OneTimeCode.class.getName(), next.getComponent().getClassName());
        // The pairing screen is opened with BYPASS_IS_PAIRED set, so it is shown even though the
        // app is already paired.
        assertTrue(next.getBooleanExtra("BYPASS_IS_PAIRED", false));
        assertTrue(info.isFinishing());
        // Switching workspaces leaves no sync marked as missing.
        assertFalse(App.getInstance().isMissingSync());
    }
}
