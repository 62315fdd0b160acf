/*
 * On each resume, shows the unsynced-data bar when the app holds any field tests or pairings and
 * hides it when it holds none; layouts without the bar are left untouched.
 */
package com.obronex.sonoapp.activity.base;

import android.view.View;

import app.meter.log.MeterReading;
import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.SonoBaseActivity;
import com.obronex.sonoapp.util.App;

import java.util.ArrayList;

public class UnsyncedDataActivity extends DialogAndWarningActivity {
    public UnsyncedDataActivity() {
        super();
    }

    public UnsyncedDataActivity(SonoBaseActivity.AlertMode alertMode) {
        super(alertMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        View unsyncedDataBar = findViewById(R.id.unsynced_data_label);
        if (unsyncedDataBar != null) {
            ArrayList<String> syncedFieldTests = App.getInstance().getFieldTests();
            MeterReading[] pairings = App.getInstance().getPairings();
            // A null list or array counts as empty, so the bar shows only if at least one of the
            // two has an entry.
            boolean hasUnsyncedData = (syncedFieldTests != null && syncedFieldTests.size() != 0) ||
                    (pairings != null && pairings.length != 0);
            unsyncedDataBar.setVisibility(hasUnsyncedData == true ? View.VISIBLE : View.GONE);
        }

    }
}
