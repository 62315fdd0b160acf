/*
 * Logs every broadcast it receives with the device address and the new and previous bond states,
 * then calls the callback's onBonded only for a bond-state change whose new state is bonded. It
 * holds no state besides the callback; RealBluetoothDevice registers it in connect and unregisters
 * it in disconnect.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.BluetoothApp;

public class BondingReceiver extends BroadcastReceiver {
    private final BondCallback listener;

    public BondingReceiver(BondCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        var device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Missing state extras fall back to BluetoothDevice.ERROR, which never equals BOND_BONDED,
        // so such an intent cannot reach onBonded.
        var previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        var newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        var action = intent.getAction();

        BluetoothApp.getInstance().getLogger().info(
            "SonoBluetoothDeviceBondingReceiver",
            "Action: " + action + " for: " + device.getAddress() +
                " new state: " + newState + " previous: " + previousState
        );

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            if (newState == BluetoothDevice.BOND_BONDED) {
                BluetoothApp.getInstance().getLogger().info("SonoBluetoothDeviceBondingReceiver", "Did bond.");
                listener.onBonded();
            }
        }
    }
}
