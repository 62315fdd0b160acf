/*
 * Menu screen for the diagnostic section. onCreate logs its creation and shows the menu layout.
 * Each public method that takes a View opens one diagnostic sub-screen with startActivityForResult
 * and request code 0. No result handler is defined here, so whatever those screens return is not
 * read.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.FirmwareCheck;
import com.obronex.sonoapp.util.App;

/**
 * Entry point of Diagnostic section
 *
 */
public class DiagnosticActivity extends Activity {
    public void configureFirmwareCheckSelected(View v) {
        Intent intent = new Intent(this, FirmwareCheck.class);
        // All sub-screens share request code 0, so a result could not tell which screen returned
        // it.
        startActivityForResult(intent, 0);
    }

    public void diagnosticSelected(View v) {
        Intent intent = new Intent(this, Diagnostic.class);
        startActivityForResult(intent, 0);
    }

    public void errorStatusSelected(View v) {
        Intent intent = new Intent(this, DiagnosticErrorStatusActivity.class);
        startActivityForResult(intent, 0);
    }

    public void fieldTestSelected(View v) {
        Intent intent = new Intent(this, FieldTest.class);
        startActivityForResult(intent, 0);
    }

    public void functionTestSelected(View v) {
        Intent intent = new Intent(this, FunctionTest.class);
        startActivityForResult(intent, 0);
    }

    public void logSelected(View v) {
        // Log is not imported, so this resolves to the Log class in this package and not to
        // android.util.Log.
        Intent intent = new Intent(this, Log.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("DiagnosticActivity", "onCreate this Activity.");
        setContentView(R.layout.activity_diagnostic_main);
    }
}
