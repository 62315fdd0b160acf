package com.obronex.sonoapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Drives the screens the way a person does: taps, follows the started activity, waits for replies. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper (and lets the meter's and the network's threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts an activity as Android would (create, start, resume, visible). */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the view and starts the activity that the tap asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tapAndFollow(Activity from, int viewId, Class<T> expected) {
        View view = from.findViewById(viewId);
        assertNotNull("no view " + viewId + " in " + from.getClass().getSimpleName(), view);
        view.performClick();
        ShadowLooper.idleMainLooper();
        return follow(from, expected);
    }

    /** Starts the activity that the given one asked for last; it must be of the expected class. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    /**
     * Runs the services the app asked for with startService (Robolectric only records them), as
     * Android does: create, onStartCommand (an IntentService hands the intent to its worker
     * thread), wait until the service stops itself, destroy. Services started meanwhile run too.
     */
    public static void runStartedServices() {
        org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
                org.robolectric.android.controller.ServiceController<? extends android.app.Service> service =
                        Robolectric.buildService(type, intent).create().startCommand(0, 1);
                if (service.get() instanceof android.app.IntentService) {
                    waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 30000);
                }
                service.destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The view has a height and lies inside its window, where a finger reaches it. */
    public static void assertInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue("height " + view.getHeight() + " at " + at[1] + " in a window of " + view.getRootView().getHeight(),
                view.getHeight() > 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

}
