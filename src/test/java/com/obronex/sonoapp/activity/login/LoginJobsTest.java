/*
 * Drives the login screens end to end under Robolectric. Each test starts from the package's
 * launch intent and runs one job: pairing with a one-time code, creating the PIN, logging in with
 * it, pairing again after a forgotten PIN, or the checks on how long ago the app last connected.
 * The Backend.Rule field serves the API and a data directory, and token() looks up a code's token
 * in that directory's tokens.json. pinStored() puts the app in the state a finished CreatePIN
 * leaves. Assertions read toasts, App's stored token and pairing state, and the SyncService intent
 * queued after a successful login.
 */
package com.obronex.sonoapp.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.obronex.sonoapp.Backend;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.MainMenu;
import com.obronex.sonoapp.service.AesCrypto;
import com.obronex.sonoapp.service.RetrofitClient;
import com.obronex.sonoapp.service.SyncService;
import com.obronex.sonoapp.util.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The login jobs, each from the launcher screen, with the backend stand-in behind the app. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * JUnit builds a new rule object for each test; read() finds tokens.json through its
     * getDataDir().
     */
    @Rule
    public Backend.Rule server = new Backend.Rule();
    /**
     * Robolectric's application, whose shared preferences and started-service queue the assertions
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pairsWithAOneTimeCode() {
        // launch() also checks that the launcher activity is OneTimeCode.
        OneTimeCode screen = launch(OneTimeCode.class);
        // A code the backend refuses: the screen must toast the pairing failure and empty the
        // field so another code can be typed.
        typeCode(screen, "999888777");
        // Pairing finishes asynchronously, so the toast is polled for up to 5000 ms instead of
        // being checked at once.
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(app.getString(R.string.activity_login_flow_one_time_code_unable_to_pair_message), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.oneTimeCodeText)).getText().toString());

        // The same screen is used again, because a refused code leaves it open.
        typeCode(screen, "123456789");
        Screens.waitFor(() -> screen.findViewById(R.id.pairing_succesful_group).getVisibility() == View.VISIBLE, 5000);
        // The success group and the next started activity are awaited one after the other, each
        // for up to 5000 ms.
        Screens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000);
        CreatePIN createPin = Screens.follow(screen, CreatePIN.class);
        // CreatePIN must receive the token that token() finds for this code in tokens.json.
        assertEquals(token("123456789"), createPin.getIntent().getStringExtra("token"));
    }

    @Test
    public void createsThePinTwice() throws Exception {
        OneTimeCode screen = launch(OneTimeCode.class);
        typeCode(screen, "123456789");
        Screens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 8000);
        CreatePIN createPin = Screens.follow(screen, CreatePIN.class);

        // Eight digit taps with no OK between them, so the PIN and its confirmation differ (1234
        // against 4321); the mismatch toast must appear and no token may be stored.
        typeDigits(createPin, "1234" + "4321");
        tapText(createPin, R.string.label_ok);
        assertEquals(app.getString(R.string.activity_login_flow_create_pin_codes_not_matching_message), ShadowToast.getTextOfLatestToast());
        assertNull(App.getEncryptedToken(app));

        // Four deletes remove only the confirmation digits, so retyping 1234 matches the first
        // entry that was kept.
        for (int i = 0; i < 4; i++) {
            tapText(createPin, R.string.label_delete);
        }
        typeDigits(createPin, "1234");
        tapText(createPin, R.string.label_ok);
        Screens.waitFor(() -> shadowOf(createPin).peekNextStartedActivity() != null, 5000);
        Screens.follow(createPin, MainMenu.class);
        assertTrue(createPin.isFinishing());
        String token = token("123456789");
        // The stored value is "VALID:" plus the token, encrypted with the PIN, so decrypting with
        // 1234 gives it back.
        assertEquals("VALID:" + token, AesCrypto.decrypt("1234", App.getEncryptedToken(app)));
        assertTrue(App.isPaired(app));
        // The first login after pairing must start SyncService with this token.
        assertStartedSync(token);
    }

    @Test
    public void logsInWithThePin() throws Exception {
        // Seeds a token encrypted with PIN 2468, so OneTimeCode goes on to Login instead of asking
        // for a code.
        String token = pinStored("2468");
        Login login = Screens.follow(launch(OneTimeCode.class), Login.class);

        // One digit off: the wrong PIN must be refused by toast, empty the first PIN field and
        // start no service.
        typeDigits(login, "2469");
        tapText(login, R.string.label_ok);
        assertEquals(app.getString(R.string.activity_login_flow_login_incorrect_pincode_message), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.enter_pin_number1)).getText().toString());
        assertNull(shadowOf(app).peekNextStartedService());

        typeDigits(login, "2468");
        tapText(login, R.string.label_ok);
        Screens.follow(login, MainMenu.class);
        // The right PIN recovers the token, which becomes the serial number and the sync's
        // authentication extra.
        assertEquals(token, App.getInstance().getSerialNumber());
        assertStartedSync(token);
    }

    @Test
    public void forgotPinPairsAgain() {
        pinStored("2468");
        Login login = Screens.follow(launch(OneTimeCode.class), Login.class);
        tapText(login, R.string.label_forgot_pin_code);
        ForgotPIN forgot = Screens.follow(login, ForgotPIN.class);
        tapText(forgot, R.string.label_send_pin_code);
        OneTimeCode screen = Screens.follow(forgot, OneTimeCode.class);
        // paired, but the form stays for a new code
        assertFalse(screen.isFinishing());
        // A different code must give CreatePIN the token issued for that code, not the one already
        // stored.
        typeCode(screen, "345678912");
        Screens.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 8000);
        assertEquals(token("345678912"), Screens.follow(screen, CreatePIN.class).getIntent().getStringExtra("token"));
    }

    @Test
    public void retriesTheConnectionAfterTwoWeeks() {
        String token = pinStored("2468");
        // 15 × 24 × 3600 × 1000 = 1,296,000,000 ms ago, computed in long arithmetic because of
        // 15L.
        long fifteenDaysAgo = System.currentTimeMillis() - 15L * 24 * 3600 * 1000;
        // Backdates the last connect in the ApplicationState preferences; commit() writes
        // synchronously, so Login already reads the new value.
        app.getSharedPreferences("ApplicationState", 0).edit().putLong("LAST_CONNECT_TIME", fifteenDaysAgo).commit();
        Login login = Screens.follow(launch(OneTimeCode.class), Login.class);
        typeDigits(login, "2468");
        tapText(login, R.string.label_ok);
        // With the last connect more than two weeks back, a correct PIN leads to RetryConnect
        // instead of the menu.
        RetryConnect retry = Screens.follow(login, RetryConnect.class);

        retry.findViewById(R.id.retry).performClick();
        // Services started by the retry are run here, so the connection completes before the menu
        // is expected.
        Screens.runStartedServices();
        Screens.follow(retry, MainMenu.class);
        // A successful connect records a later time than the backdated one.
        assertTrue(App.getInstance().getUptime() > fifteenDaysAgo);
    }

    @Test
    public void aYearAfterTheLastConnectTheAppIsUnpaired() {
        pinStored("2468");
        // 366 days back is past one year; 366L keeps 366 × 24 × 3600 × 1000 = 31,622,400,000 in
        // long arithmetic, because that value would overflow an int.
        app.getSharedPreferences("ApplicationState", 0).edit().putLong("LAST_CONNECT_TIME", System.currentTimeMillis() - 366L * 24 * 3600 * 1000).commit();
        Login login = Screens.follow(launch(OneTimeCode.class), Login.class);
        // Unpairing happens on the way to Login, before any PIN is typed: the token is gone and
        // App reports the device as unpaired.
        assertNull(App.getEncryptedToken(app));
        assertFalse(App.isPaired(app));
        typeDigits(login, "2468");
        tapText(login, R.string.label_ok);
        // With no token left, even the former PIN is refused.
        assertEquals(app.getString(R.string.activity_login_flow_login_incorrect_pincode_message), ShadowToast.getTextOfLatestToast());
    }

    /** The state CreatePIN leaves: a token from the backend, stored encrypted with the PIN. */
    private String pinStored(String pin) {
        try {
            // execute() is a synchronous Retrofit call, so the token is ready before it is
            // encrypted and stored.
            String token = RetrofitClient.getApi().getIdentity("234567891").execute().body();
            // Uses the format CreatePIN stores, "VALID:" plus the token, encrypted with the PIN.
            App.getInstance().setEncryptedToken(AesCrypto.encrypt(pin, "VALID:" + token));
            App.getInstance().reset();
            App.getInstance().setLogging(true);
            return token;
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private <T extends Activity> T launch(Class<T> expected) {
        // Uses the launcher intent a home screen would send; the next line fails the test if it
        // points at another activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Screens.start(expected, intent);
    }

    private static void typeCode(OneTimeCode screen, String code) {
        ((EditText) screen.findViewById(R.id.oneTimeCodeText)).setText(code);
        screen.findViewById(R.id.pairButton).performClick();
    }

    private static void typeDigits(Activity screen, String digits) {
        // Each digit key is found by its tag, which is the digit as a one-character string; a
        // missing tag gives null and a NullPointerException on the click.
        for (char digit : digits.toCharArray()) {
            screen.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    private static void tapText(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds every view showing the resource's text; exactly one match is required, so a label
        // shown twice fails the test instead of clicking either view.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        // After the click, Screens.waitFor is called with an always-true condition and a zero
        // limit before the caller asserts on the result.
        Screens.waitFor(() -> true, 0);
    }

    /** The token the stand-in issued for the code. */
    private String token(String code) {
        // tokens.json maps each token (key) to its code (value), so the search goes by value; for
        // {"j11-token": "j11"} the code j11 gives j11-token.
        com.google.gson.JsonObject tokens = com.google.gson.JsonParser.parseString(read("tokens.json")).getAsJsonObject();
        for (String token : tokens.keySet()) {
            if (tokens.get(token).getAsString().equals(code)) {
                return token;
            }
        }
        // An unknown code fails the test instead of returning null.
        throw new AssertionError("no token for " + code);
    }

    private String read(String name) {
        try {
            // Reads the whole file from the backend's data directory and decodes it as UTF-8.
            return new String(java.nio.file.Files.readAllBytes(new java.io.File(server.getDataDir(), name).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private void assertStartedSync(String token) {
        // getNextStartedService removes the intent from the queue, so each call checks the next
        // service start in order.
        Intent sync = shadowOf(app).getNextStartedService();
        assertNotNull(sync);
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(token, sync.getStringExtra("EXTRA_AUTHENTICATION_TOKEN"));
    }
}
