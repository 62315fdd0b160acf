/*
 * Keeps the app's singleton Application, shared device and connection selections, and a date
 * derived from the installed APK. It counts started activities to manage Bluetooth around the
 * app's visible time. When the first activity starts, it records whether Bluetooth was on, turns
 * it on and broadcasts visibility true through LocalBroadcastManager. When the count falls back to
 * zero, it turns Bluetooth off again only if it had been off, then broadcasts visibility false.
 * The saved Bluetooth flag and the preferred dongle live in the private "SonoApplication"
 * preferences file.
 */
package app.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.director.bits.Device;
import app.director.bits.SonoDeviceConfiguration;
import h.a.b.callback.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class BluetoothApp extends Application {
    /**
     * Bound to the main looper and shared statically; BluetoothController posts all of its
     * director callbacks through it, so listeners run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in the constructor, so getInstance returns null until the framework has constructed
     * the Application object.
     */
    private static BluetoothApp instance;
    private Date buildDate;
    /**
     * Number of activities between onStart and onStop; the transitions to 1 and back to 0 or below
     * drive the save, enable and restore sequence.
     */
    private long visibleCount;
    private SonoDeviceConfiguration connection;
    private Device meterDevice;
    private Device moduleDevice;

    protected BluetoothApp() {
        BluetoothApp.instance = this;
    }

    /**
     * Does nothing on a device without Bluetooth (null adapter) or when the adapter is already on.
     */
    private void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static BluetoothApp getInstance() {
        return instance;
    }

    /**
     * Only ever turns Bluetooth off, never on: it disables when the saved flag is false and the
     * adapter is on now. A missing flag reads as false, so it counts as "was off".
     */
    private void restoreBluetoothState() {
        Prefs prefs = new Prefs(this);
        boolean bluetoothState = prefs.preferences.getBoolean("KEY_BLUETOOTH_START_STATE_ENABLED", false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            boolean enabled = adapter.isEnabled();

            if (!bluetoothState && enabled) {
                adapter.disable();
            }
        }

    }

    /**
     * Must run before enableBluetooth in onActivityStarted; otherwise it would always record true.
     */
    private void saveBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            boolean bluetoothState = adapter.isEnabled();
            Prefs prefs = new Prefs(this);
            prefs.preferences.edit().putBoolean("KEY_BLUETOOTH_START_STATE_ENABLED", bluetoothState).apply();
        }
    }

    public abstract Logger getLogger();

    public abstract BluetoothController getBluetoothController();

    public boolean isTestBuild() {
        return false;
    }

    public SonoDeviceConfiguration getConnection() {
        return connection;
    }

    public Date getBuildDate() {
        return buildDate;
    }

    public Device getMeterDevice() {
        return meterDevice;
    }

    public Device getModuleDevice() {
        return moduleDevice;
    }

    /**
     * Returns null when no dongle has been stored.
     */
    public String getPreferredDongle() {
        return new Prefs(this).preferences.getString("PREFERRED_DONGLE", null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();

        try {
            // sourceDir is the APK path; its last-modified time plus one calendar year becomes
            // buildDate. If the lookup throws, buildDate stays null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), 0);
            File file = new File(ai.sourceDir);
            long time = file.lastModified();
            Date lastModDate = new Date(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastModDate);
            calendar.add(Calendar.YEAR, 1);
            buildDate = calendar.getTime();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // When the user switches between two activities, the new one starts before the old
                // one stops, so the count goes 1, 2, 1 and neither branch fires.
                ++visibleCount;

                if (visibleCount == 1) {
                    saveBluetoothState();
                    enableBluetooth();
                    // Local broadcast, so only receivers inside this process see the visibility
                    // change.
                    Intent event = new Intent("SonoApplication.Visibility.Name");
                    event.putExtra("SonoApplication.Visibility.Value", true);
                    LocalBroadcastManager.getInstance(BluetoothApp.this).sendBroadcast(event);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                --visibleCount;

                // Using <= 0 rather than == 0 still restores state if the count ever goes below
                // zero.
                if (visibleCount <= 0) {
                    restoreBluetoothState();
                    Intent event = new Intent("SonoApplication.Visibility.Name");
                    event.putExtra("SonoApplication.Visibility.Value", false);
                    LocalBroadcastManager.getInstance(BluetoothApp.this).sendBroadcast(event);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public void setConnection(SonoDeviceConfiguration connection) {
        this.connection = connection;
    }

    public void setMeterDevice(Device device) {
        this.meterDevice = device;
    }

    public void setModuleDevice(Device device) {
        this.moduleDevice = device;
    }

    public void setPreferredDongle(String uuid) {
        new Prefs(this).preferences.edit().putString("PREFERRED_DONGLE", uuid).apply();
    }

    /**
     * Opens the private "SonoApplication" preferences; each use creates a new wrapper.
     */
    private static class Prefs {
        final SharedPreferences preferences;

        public Prefs(Context context) {
            this.preferences = context.getSharedPreferences("SonoApplication", Context.MODE_PRIVATE);
        }
    }
}
