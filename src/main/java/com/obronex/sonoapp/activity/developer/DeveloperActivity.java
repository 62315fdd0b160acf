/*
 * Developer menu whose tap handlers each build an explicit intent for one tool screen and start
 * it, with no extras. Each handler takes a View, the layout click-handler signature.
 */
package com.obronex.sonoapp.activity.developer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

public class DeveloperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("DeveloperActivity", "onCreate this Activity.");
        setContentView(R.layout.activity_developer_menu);
    }

    public void tappedEndUserAccessLevel(View view) {
        Intent intent = new Intent(DeveloperActivity.this, EndUserAccessControl.class);
        // Started for a result with request code 0, unlike the other tools, which use plain
        // startActivity.
        startActivityForResult(intent, 0);
    }

    public void tappedManualInput(View view) {
        Intent intent = new Intent(DeveloperActivity.this, ManualInput.class);
        startActivity(intent);
    }

    public void tappedRemoveDonglePairing(View view) {
        Intent intent = new Intent(DeveloperActivity.this, RemoveDonglePairing.class);
        startActivity(intent);
    }

    public void tappedFullVersionDetails(View view) {
        Intent intent = new Intent(DeveloperActivity.this, VersionDetails.class);
        startActivity(intent);
    }

    public void tappedSendLog(View view) {
        Intent intent = new Intent(DeveloperActivity.this, SendLog.class);
        startActivity(intent);
    }
}
