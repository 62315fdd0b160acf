/*
 * Base for screens that work with a paired Bluetooth reader through the app-wide store, showing
 * their content only while the reader reports itself active. A subclass calls startSonoRead, which
 * connects through connectDevice (asking the user to pick a paired device via chooseDevice when
 * none is set) and, once the store calls onConnected, runs again to initialize the reader handler;
 * stopSonoRead shuts the handler down and disconnects. Connection callbacks drive retries, error
 * dialogs and the device chooser. The connection flags are static, so every subclass instance
 * shares them. Callbacks arrive only between onResume and onPause, where the listeners are added
 * and removed.
 */
package com.obronex.sonoapp.activity.bravarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import bravarix.storage.RouteListener;
import bluetooth.client.core.connection.handler.ConnectionListener;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Serves as both the store's connection listener and the data manager's route listener; the route
 * callbacks and onDataReceived do nothing here, so subclasses override the ones they need.
 */
public abstract class AbstractBravaRixActivity extends AppCompatActivity implements ConnectionListener, RouteListener {
    private static final String TAG = "AbstractBravaRixActivity";
    /**
     * True while a connect attempt started here is pending; onConnectionFailed retries only while
     * it is set, and onConnected, onDisconnected, stopSonoRead, the chooser's Cancel button and
     * the spinner's cancel all clear it.
     */
    private static boolean connecting = false;
    /**
     * Set by stopSonoRead so that the next onDisconnected is treated as expected; that callback
     * clears it again, so it covers a single drop.
     */
    private static boolean intentionalDisconnect = false;
    /**
     * Holds the last onActiveChanged value and decides whether contentLayout is shown.
     */
    private static boolean connected = false;
    /**
     * Counts failed attempts for the current connect; reset when a connect starts, succeeds, is
     * stopped or gives up.
     */
    private static int connectRetryCount = 0;
    private ProgressDialog connectingDialog;
    private AlertDialog deviceChoiceDialog;
    /**
     * These three are not assigned in this class: showConnectingDialog uses activity, the error
     * dialogs use context and updateContentVisibility uses contentLayout, so a subclass sets them
     * before those run.
     */
    protected Activity activity;
    protected Context context;
    protected LinearLayout contentLayout;
    /**
     * When true, confirming the connection-lost dialog also finishes the activity.
     */
    protected boolean finishOnLost;

    /**
     * Returns the selected paired SonoRead868 device. If none is selected yet, a chooser
     * dialog is shown and null is returned; the choice is handled when the dialog closes.
     */
    private BluetoothDevice chooseDevice() {
        // chosenDevice and selectedItem are one-element arrays so the anonymous click listener can
        // write into them, since captured locals must be effectively final.
        final BluetoothDevice[] chosenDevice;
        final CharSequence[] itemArray;
        final String[] selectedItem;
        final List<BluetoothDevice> devices = new ArrayList<>();
        final List<String> deviceNames = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        BluetoothDevice[] bluetoothDeviceArr = new BluetoothDevice[1];
        chosenDevice = bluetoothDeviceArr;
        bluetoothDeviceArr[0] = null;
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Only bonded devices whose name starts with a fixed prefix are offered; a null
                // name is skipped before the prefix check.
                if (device.getName() != null && device.getName().startsWith("MBWBLUE")) {
                    devices.add(device);
                    deviceNames.add(device.getName());
                }
            }
        }
        // With no matching device, the stored preference is cleared and an alert is shown whose
        // dismissal opens the system Bluetooth settings so the user can pair one; null is
        // returned.
        if (devices.isEmpty()) {
            App.getInstance().setPreferredSonoRead(null);
            DialogHelper.showAlertWithCancelable(this, null, getString(R.string.error_message_sono_read_not_paired), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    AbstractBravaRixActivity.this.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                }
            }, false);
        } else {
            final String previouslyChosenDeviceName = App.getInstance().getPreferredSonoRead();
            itemArray = (CharSequence[]) deviceNames.toArray(new CharSequence[deviceNames.size()]);
            // Defaults to the first row, matching the row preselected with index 0 in
            // setSingleChoiceItems, so pressing OK without tapping picks the first device.
            selectedItem = new String[]{(String) itemArray[0]};
            // A remembered name that matches a paired device is reused without asking: it becomes
            // the connected device, so the chooser below is skipped and that device is returned.
            if (previouslyChosenDeviceName != null) {
                Iterator dIntr = devices.iterator();
                while (true) {
                    if (!dIntr.hasNext()) {
                        break;
                    }
                    BluetoothDevice pairedDevice = (BluetoothDevice) dIntr.next();
                    if (pairedDevice.getName().equals(previouslyChosenDeviceName)) {
                        App.getInstance().setConnectedDevice(pairedDevice);
                        chosenDevice[0] = pairedDevice;
                        break;
                    }
                }
            }
            DialogInterface.OnClickListener onClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // All three dialog parts share this listener: the two buttons, and a
                    // non-negative value that is the tapped row index.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            App.getInstance().setPreferredSonoRead(null);
                            connecting = false;
                            if (deviceChoiceDialog != null) {
                                deviceChoiceDialog.dismiss();
                                deviceChoiceDialog = null;
                                return;
                            }
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Names are compared in list order, so with two paired devices of the
                            // same name the first one wins; setting it as the connected device
                            // lets startSonoRead, through connectDevice, open that connection.
                            App.getInstance().setPreferredSonoRead(selectedItem[0]);
                            Iterator deviceIterator = devices.iterator();
                            while (deviceIterator.hasNext()) {
                                BluetoothDevice device = (BluetoothDevice) deviceIterator.next();
                                if (device.getName().equals(selectedItem[0])) {
                                    App.getInstance().setConnectedDevice(device);
                                    App.getInstance().setPreferredSonoRead(device.getName());
                                    chosenDevice[0] = device;
                                    if (!AbstractBravaRixActivity.this.startSonoRead()) {
                                        Log.e(AbstractBravaRixActivity.TAG, "Failed to start SonoRead868");
                                    }
                                    break;
                                }
                            }
                            if (deviceChoiceDialog != null) {
                                deviceChoiceDialog.dismiss();
                                deviceChoiceDialog = null;
                            }
                            return;
                        default:
                            // A row tap only records the name; nothing connects until OK is
                            // pressed.
                            selectedItem[0] = (String) itemArray[which];
                    }
                }
            };
            // Shown only when no device came from the remembered name; any earlier chooser is
            // dismissed first so two never stack, and the connecting spinner is hidden. The dialog
            // is not cancelable, so only OK or Cancel closes it.
            if (App.getInstance().getConnectedDevice() == null) {
                if (this.deviceChoiceDialog != null) {
                    this.deviceChoiceDialog.dismiss();
                    this.deviceChoiceDialog = null;
                }
                App.getInstance().setPreferredSonoRead(null);
                dismissConnectingDialog();
                this.deviceChoiceDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.walk_by_dialog_choose_sonoread868_title)).setCancelable(false).setNegativeButton(android.R.string.cancel, onClicked).setPositiveButton(android.R.string.ok, onClicked).setSingleChoiceItems(itemArray, 0, onClicked).create();
                this.deviceChoiceDialog.show();
            }
        }
        // Null whenever the chooser was shown or nothing is paired; the connection then proceeds
        // from the OK button.
        return chosenDevice[0];
    }

    private void dismissConnectingDialog() {
        if (this.connectingDialog != null) {
            // Posted to the UI thread because store callbacks may call it from other threads; the
            // field is checked again inside since the runnable runs later and another call may
            // already have dismissed it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AbstractBravaRixActivity.this.connectingDialog != null) {
                        AbstractBravaRixActivity.this.connectingDialog.dismiss();
                        AbstractBravaRixActivity.this.connectingDialog = null;
                    }
                }
            });
        }
    }

    private boolean connectDevice() {
        // Ends false when no device could be chosen yet or when the store is already connected;
        // otherwise a connect is attempted.
        boolean ret = true;
        BluetoothDevice device = App.getInstance().getConnectedDevice();
        if (device == null) {
            device = chooseDevice();
            if (device == null) {
                ret = false;
            }
        } else if (App.getInstance().getStore().isConnected()) {
            ret = false;
        }
        if (ret) {
            // Connects with the first service UUID the device reports; an IOException hides the
            // spinner and returns false, without going through the retry in onConnectionFailed.
            UUID uuid = device.getUuids()[0].getUuid();
            try {
                App.getInstance().getStore().connect(device, uuid);
            } catch (IOException e) {
                String message = "Exception caught while connecting To SonoRead868: " + e.getMessage();
                Log.e(TAG, message);
                dismissConnectingDialog();
                ret = false;
            }
        }
        return ret;
    }

    private void disconnectDevice() {
        if (App.getInstance().getStore().isConnected()) {
            App.getInstance().getStore().disconnect();
        }
    }

    private void showConnectingDialog() {
        // At most one spinner is created; cancelling it clears connecting and finishes the
        // activity.
        if (this.connectingDialog == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AbstractBravaRixActivity.this.connectingDialog = DialogHelper.createCancelableProgressDialog(AbstractBravaRixActivity.this.activity, AbstractBravaRixActivity.this.getResources().getString(R.string.walk_by_dialog_connecting), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AbstractBravaRixActivity.connecting = false;
                            AbstractBravaRixActivity.this.finish();
                        }
                    });
                    AbstractBravaRixActivity.this.connectingDialog.show();
                }
            });
        }
    }

    private void updateContentVisibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 0 and 8 are View.VISIBLE and View.GONE, so the layout takes no space while the
                // reader is not active.
                AbstractBravaRixActivity.this.contentLayout.setVisibility(AbstractBravaRixActivity.connected ? 0 : 8);
            }
        });
    }

    protected void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        // A disabled button is dimmed to 60% opacity as well as made untappable.
        button.setAlpha(enabled ? 1.0f : 0.6f);
    }

    @Override
    public void onActiveChanged(boolean active) {
        connected = active;
        updateContentVisibility();
    }

    /**
     * Works in two phases: while disconnected it only starts a connect and returns whether that
     * attempt began; onConnected calls it again, and with the store connected it initializes the
     * reader handler with the store and data manager, showing an error dialog whose OK finishes
     * the activity if that fails.
     */
    protected boolean startSonoRead() {
        boolean started = true;
        showConnectingDialog();
        intentionalDisconnect = false;
        if (!App.getInstance().getStore().isConnected()) {
            boolean ret = connectDevice();
            connecting = ret;
            connectRetryCount = 0;
            started = ret;
        } else {
            boolean initialized = App.getInstance().getSonoRead868Handler().initialize(this.context, App.getInstance().getStore(), App.getInstance().getDataManager());
            if (!initialized) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(AbstractBravaRixActivity.this.context);
                        alertDialog.setTitle(AbstractBravaRixActivity.this.getResources().getString(R.string.walk_by_dialog_connection_error_title));
                        alertDialog.setMessage(AbstractBravaRixActivity.this.getResources().getString(R.string.walk_by_dialog_connection_failed_content));
                        alertDialog.setPositiveButton(AbstractBravaRixActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AbstractBravaRixActivity.this.finish();
                            }
                        });
                        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.show();
                    }
                });
            }
            started = initialized;
        }
        return started;
    }

    protected void stopSonoRead() {
        // Must be set before disconnecting so onDisconnected treats the drop as expected and
        // shows no error.
        intentionalDisconnect = true;
        connecting = false;
        connectRetryCount = 0;
        // The handler is shut down before the link is dropped.
        App.getInstance().getSonoRead868Handler().shutdown();
        disconnectDevice();
    }

    @Override
    public void onConnectionFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(AbstractBravaRixActivity.TAG, "Failed to connect to SonoRead868. Try Connecting: " + AbstractBravaRixActivity.connecting + " Connecting Retry Cnt: " + AbstractBravaRixActivity.connectRetryCount);
                // Retry once, then drop the selected device and ask the user to choose again
                if (!AbstractBravaRixActivity.connecting || ++AbstractBravaRixActivity.connectRetryCount >= 2) {
                    AbstractBravaRixActivity.connectRetryCount = 0;
                    AbstractBravaRixActivity.this.dismissConnectingDialog();
                    // Clearing the connected device makes chooseDevice offer the list instead of
                    // returning the device that just failed.
                    App.getInstance().clearConnectedDevice();
                    App.getInstance().setPreferredSonoRead("");
                    AbstractBravaRixActivity.this.chooseDevice();
                    return;
                }
                // The connected device is still set, so this retries the same device without
                // opening the chooser.
                AbstractBravaRixActivity.this.connectDevice();
            }
        });
    }

    @Override
    public void onDisconnected() {
        // Any disconnect ends a pending attempt, expected or not.
        connecting = false;
        if (intentionalDisconnect) {
            intentionalDisconnect = false;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AbstractBravaRixActivity.this.dismissConnectingDialog();
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(AbstractBravaRixActivity.this.context);
                    alertDialog.setTitle(AbstractBravaRixActivity.this.getResources().getString(R.string.walk_by_dialog_connection_error_title));
                    alertDialog.setMessage(AbstractBravaRixActivity.this.getResources().getString(R.string.walk_by_dialog_connection_lost_content));
                    alertDialog.setPositiveButton(AbstractBravaRixActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (AbstractBravaRixActivity.this.finishOnLost) {
                                AbstractBravaRixActivity.this.finish();
                            }
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void onConnected() {
        // Runs startSonoRead again so that, with the store now connected, it takes its second
        // phase and initializes the handler.
        dismissConnectingDialog();
        connecting = false;
        connectRetryCount = 0;
        startSonoRead();
    }

    @Override
    public void onDataReceived(byte[] bytes, int length) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are removed so a screen that is no longer in front gets no callbacks, and its
        // dialogs are dismissed for the same reason.
        App.getInstance().getStore().removeListener(this);
        App.getInstance().getDataManager().removeListener(this);
        dismissConnectingDialog();
        if (this.deviceChoiceDialog != null) {
            this.deviceChoiceDialog.dismiss();
            this.deviceChoiceDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().getStore().addListener(this);
        App.getInstance().getDataManager().addListener(this);
        // The static connected flag may have changed while this screen was paused, so visibility
        // is refreshed on return.
        updateContentVisibility();
    }

    @Override
    public void onItemFound(String deviceId, boolean added) {
    }

    @Override
    public void onAdHocItemAdded(String deviceId, String devicename, boolean addedToAdHoc) {
    }
}
