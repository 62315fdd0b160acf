/*
 * Shows a diagnostic group's alarm report as a list. The report arrives as a JSON string in an
 * intent extra and is parsed with Gson into an AlarmReport. Each alarm's message is followed by
 * its correction proposals.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.MessageTextProvider;

import app.meter.adapter.DiagnosticStatusAdapter;
import diagnostics.alarms.AlarmReport;
import diagnostics.alarms.AlarmType;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ShowStatus extends Activity {

	private DiagnosticStatusAdapter adapter;

	/**
	 * Flattens the report in order: each alarm message (flag true) is followed by one item per
	 * proposal id (flag false).
	 */
	private ArrayList<DiagnosticStatusAdapter.StatusItem> buildItems(AlarmReport report) {

        ArrayList<DiagnosticStatusAdapter.StatusItem> items = new ArrayList<DiagnosticStatusAdapter.StatusItem>();

        for (AlarmType alarmType : report.getMessages()) {

            String message = MessageTextProvider.getDiagnosticMessage(alarmType);
            items.add(new DiagnosticStatusAdapter.StatusItem(message, true));

            int[] proposals = alarmType.getProposalIds();
            for (int id : proposals) {
                String proposalMessage = MessageTextProvider.getCorrectionProposalMessage(id);

                items.add(new DiagnosticStatusAdapter.StatusItem(proposalMessage, false));
            }
        }

        return items;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().getLogger().info("ShowStatus", "onCreate this Activity.");
		setContentView(R.layout.activity_diagnostic_show_status);

		((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("DIAGNOSTIC_GROUP_TITLE"));

		ListView statusList = (ListView) findViewById(R.id.status_list);
		// The extra's toString() is parsed as JSON into an AlarmReport before the items are built.
		adapter = new DiagnosticStatusAdapter(this, buildItems(new Gson().fromJson(this.getIntent().getSerializableExtra("DIAGNOSTIC_GROUP_RESULT").toString(), AlarmReport.class)));
		statusList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
