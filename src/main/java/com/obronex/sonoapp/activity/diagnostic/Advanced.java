/*
 * Serves as a menu for diagnostic detail screens, passing along the Report objects it received.
 * onCreate reads up to three reports from its launching intent, and each public method taking a
 * View opens one detail activity with a subset of them. Histogram gets only the manual report,
 * RawData all three, RXSignal the fp and manual reports, and SNRLiveView none. An extra absent
 * from the launching intent leaves its field null, and that null is forwarded as is.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;

import app.crypto.params.Report;

public class Advanced extends Activity {
    /**
     * These fields stay null until onCreate runs, so the selection methods rely on it having run
     * first.
     */
    private Report diagnosisAuto;
    private Report diagnosisFp;
    private Report diagnosisManual;

    public void histogramsSelected(View view) {
        Intent intent = new Intent(this, Histogram.class);
        intent.putExtra("DIAGNOSIS_MANUAL", diagnosisManual);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().getLogger().debug("Advanced", "onCreate this Activity.");

        setContentView(R.layout.activity_diagnostic_advanced);

        Intent intent = getIntent();
        // getSerializableExtra returns null for a missing key, and casting null to Report does not
        // throw.
        diagnosisAuto = (Report) intent.getSerializableExtra("DIAGNOSIS_AUTO");
        diagnosisFp = (Report) intent.getSerializableExtra("DIAGNOSIS_FP");
        diagnosisManual = (Report) intent.getSerializableExtra("DIAGNOSIS_MANUAL");
    }

    public void rawDataSelected(View view) {
        Intent intent = new Intent(this, RawData.class);
        intent.putExtra("DIAGNOSIS_AUTO", diagnosisAuto);
        intent.putExtra("DIAGNOSIS_FP", diagnosisFp);
        intent.putExtra("DIAGNOSIS_MANUAL", diagnosisManual);
        startActivityForResult(intent, 0);
    }

    public void rxSignalViewSelected(View view) {
        Intent intent = new Intent(this, RXSignal.class);
        intent.putExtra("DIAGNOSIS_FP", diagnosisFp);
        intent.putExtra("DIAGNOSIS_MANUAL", diagnosisManual);
        startActivityForResult(intent, 0);
    }

    public void snrLiveViewSelected(View view) {
        Intent intent = new Intent(this, SNRLiveView.class);
        startActivityForResult(intent, 0);
    }
}
