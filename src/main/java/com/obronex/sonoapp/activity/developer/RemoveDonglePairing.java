/*
 * Sets the preferred Bluetooth dongle to null when the big button is tapped, then closes the
 * screen.
 */
package com.obronex.sonoapp.activity.developer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.bluetooth.BluetoothApp;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;

public class RemoveDonglePairing extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("RemoveDonglePairing", "onCreate this Activity.");
        setContentView(R.layout.activity_developer_remove_dongle_pairing);

        final BigButton button = (BigButton) findViewById(R.id.bigButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no confirmation step: the preference is cleared, the checkmark starts
                // and the activity finishes in one tap.
                BluetoothApp.getInstance().setPreferredDongle(null);
                button.showCheckmarkThenRestore();
                finish();
            }
        });
    }
}
