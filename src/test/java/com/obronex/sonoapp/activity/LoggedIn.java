package com.obronex.sonoapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.Screens;
import com.obronex.sonoapp.activity.login.Login;
import com.obronex.sonoapp.activity.login.OneTimeCode;
import com.obronex.sonoapp.service.AesCrypto;
import com.obronex.sonoapp.service.RetrofitClient;
import com.obronex.sonoapp.util.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Brings the app where a person is after the launcher and the PIN: the main menu, paired with the backend stand-in. */
public final class LoggedIn {
    public static final String PIN = "2468";

    private LoggedIn() {
    }

    /**
     * Leaves the app paired as OneTimeCode and CreatePIN do (a token for a one-time code, stored
     * encrypted with the PIN), then opens the launcher, which goes on to Login, types the PIN and
     * follows OK to the menu.
     */
    public static MainMenu menu() throws Exception {
        String token = RetrofitClient.getApi().getIdentity("TEST-CODE-1").execute().body();
        assertNotNull("no token from the backend", token);
        App.getInstance().setEncryptedToken(AesCrypto.encrypt(PIN, "VALID:" + token));
        App.getInstance().reset();
        App.getInstance().setLogging(true);
        Context app = RuntimeEnvironment.getApplication();
        OneTimeCode launcher = Screens.start(OneTimeCode.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Login login = Screens.follow(launcher, Login.class);
        for (char digit : PIN.toCharArray()) {
            login.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
        tap(login, R.string.label_ok);
        return Screens.follow(login, MainMenu.class);
    }

    /** Taps the view that shows exactly this text. */
    public static void tap(Activity activity, int textId) {
        String text = activity.getString(textId);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((android.widget.TextView) view).getText().toString().equals(text)) {
                view.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no view \"" + text + "\" in " + activity.getClass().getSimpleName());
    }

    /**
     * Starts the screen that the shown one asked for last (of the expected class); the one below
     * is paused and stopped first, as Android does, so it no longer takes the meter's replies.
     */
    public static <T extends Activity> ActivityController<T> open(Activity shown, ActivityController<?> below, Class<T> expected) {
        Intent next = shadowOf(shown).getNextStartedActivity();
        assertNotNull(shown.getClass().getSimpleName() + " started nothing", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        if (below != null) {
            below.pause().stop();
        }
        ActivityController<T> screen = Robolectric.buildActivity(expected, next).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Closes the shown screen and brings the one below back, as the back key does. */
    public static void back(ActivityController<?> shown, ActivityController<?> below) {
        shown.get().finish();
        shown.pause().stop().destroy();
        below.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }
}
