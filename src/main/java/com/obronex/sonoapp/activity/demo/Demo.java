/*
 * Shows a menu of demo topics. Each tap starts ShowDemo with that topic's integer wire value as an
 * intent extra, and ShowDemo maps the value back to the enum with fromWireValue. Logout only
 * closes this screen.
 */
package com.obronex.sonoapp.activity.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

public class Demo extends Activity {

    /**
     * Wire values 1 to 6 are what the intent carries. ShowDemo reads the extra with a default of
     * 0, which matches no constant.
     */
    public enum DemoType {
        READOUT(1),
        PAIRING(2),
        DISPLAY(3),
        CONFIGURE(4),
        GUIDES(5),
        DIAGNOSTIC(6)
        ;

        private int wireValue;

        DemoType(int wireValue) {
            this.wireValue = wireValue;
        }

        /**
         * Linear scan over the constants; any value with no match, such as 0 or 7, returns null.
         */
        public static DemoType fromWireValue(int value) {
            for (DemoType e : DemoType.values()) {
                if (e.wireValue == value) {
                    return e;
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getLogger().info("Demo", "onCreate this Activity.");
        setContentView(R.layout.activity_demo);

        TextView versionLabel = (TextView) findViewById(R.id.version_label);
        versionLabel.setText("v.1.21.1");
    }


    /**
     * Each *Tapped method takes a View so it fits the layout click-handler signature. The handlers
     * differ only in the wire value put into the extra.
     */
    public void readoutTapped(View view) {
        Intent intent = new Intent(Demo.this, ShowDemo.class);
        intent.putExtra(ShowDemo.DEMO_TYPE_EXTRA, DemoType.READOUT.wireValue);
        startActivity(intent);
    }

    public void pairingTapped(View view) {
        Intent intent = new Intent(Demo.this, ShowDemo.class);
        intent.putExtra(ShowDemo.DEMO_TYPE_EXTRA, DemoType.PAIRING.wireValue);
        startActivity(intent);
    }

    public void displayTapped(View view) {
        Intent intent = new Intent(Demo.this, ShowDemo.class);
        intent.putExtra(ShowDemo.DEMO_TYPE_EXTRA, DemoType.DISPLAY.wireValue);
        startActivity(intent);
    }

    public void configureTapped(View view) {
        Intent intent = new Intent(Demo.this, ShowDemo.class);
        intent.putExtra(ShowDemo.DEMO_TYPE_EXTRA, DemoType.CONFIGURE.wireValue);
        startActivity(intent);
    }

    public void guidesTapped(View view) {
        Intent intent = new Intent(Demo.this, ShowDemo.class);
        intent.putExtra(ShowDemo.DEMO_TYPE_EXTRA, DemoType.GUIDES.wireValue);
        startActivity(intent);
    }

    public void diagnosticTapped(View view) {
        Intent intent = new Intent(Demo.this, ShowDemo.class);
        intent.putExtra(ShowDemo.DEMO_TYPE_EXTRA, DemoType.DIAGNOSTIC.wireValue);
        startActivity(intent);
    }


    /**
     * Only finishes this activity; nothing else is cleared here.
     */
    public void logoutTapped(View view) {
        finish();
    }
}
