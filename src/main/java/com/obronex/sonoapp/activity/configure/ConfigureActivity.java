/*
 * Menu screen for the configuration options. Each handler opens one configuration activity with
 * request code 0, and the screen itself only loads its layout.
 */
package com.obronex.sonoapp.activity.configure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

public class ConfigureActivity extends Activity {
    
    
    /* Event handlers */
    
    public void configureFirmwareCheckSelected(View view) {
        // The View parameter fits Android's layout onClick handler signature. No onActivityResult
        // is defined here, so request code 0 is never checked.
        startActivityForResult(new Intent(this, FirmwareCheck.class), 0);
    }
    
    public void configureUnitsSelected(View view) {
        startActivityForResult(new Intent(this, Units.class), 0);
    }
    
    public void configureTariffSelected(View view) {
        startActivityForResult(new Intent(this, TariffActivity.class), 0);
    }
    
    public void configureCommunicationSetupSelected(View view) {
        startActivityForResult(new Intent(this, CommunicationSetup.class), 0);
    }
    
    public void configureBifunctionalMeterSelected(View view) {
        startActivityForResult(new Intent(this, BifunctionalMeterActivity.class), 0);
    }
    
    public void configureSupplyReturnSelected(View view) {
        startActivityForResult(new Intent(this, SupplyReturn.class), 0);
    }
    
    public void configureDateAndTimeSelected(View view) {
        startActivityForResult(new Intent(this, DateAndTime.class), 0);
    }
    
    public void configureAcessLevelSelected(View view) {
        startActivityForResult(new Intent(this, AccessLevel.class), 0);
    }
    
    public void configureAdvancedSetupSelected(View view) {
        // The advanced setup entry opens ModuleSetup.
        startActivityForResult(new Intent(this, ModuleSetup.class), 0);
    }
    
    public void configureResetBatterySelected(View view) {
        startActivityForResult(new Intent(this, ResetBattery.class), 0);
    }

	public void configureAccountingSelected(View view) {
		startActivityForResult(new Intent(this, Accounting.class), 0);
	}
    
    
    /* Activity life cycle */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().log("ConfigureActivity", "onCreate this Activity.");

        // Only the layout is set here; every option is reached through the handlers above.
        setContentView(R.layout.activity_configure_main);
     }
}
