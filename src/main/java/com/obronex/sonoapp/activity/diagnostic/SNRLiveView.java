/*
 * Plots live signal-to-noise and noise-level readings from the meter while a start/stop button is
 * active. Pressing the button starts its spinner and a request loop: buildRequest returns a
 * DIAGNOSTIC_ACTION_REQUEST frame with a fixed payload for as long as the button spins, and null
 * ends the loop. Each reply is wrapped in HeaderWords and appended to four line series. Words A
 * and B are plotted as decibels on the left axis; words C and D are plotted raw on the right axis.
 * A countdown timer resets the button after 60 seconds if the user has not stopped it first.
 */
package com.obronex.sonoapp.activity.diagnostic;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.base.UnsyncedDataActivity;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.view.BigButton;
import com.github.mikephil.charting.charts.LineChart;

import app.director.bits.Device;
import app.director.bits.MeterParameter;
import app.meter.protocol.ByteUtils;
import app.meter.protocol.CommandCode;
import app.meter.protocol.HeaderWords;
import app.meter.protocol.Response2;
import meter.reading.MeterProfile;
import app.reader.errors.EnumResult;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class SNRLiveView extends UnsyncedDataActivity {

	private LineChart chart;

	/**
	 * The labels double as lookup keys for the chart's data sets, so they must differ from each
	 * other, ignoring case.
	 */
	private String snrUpLabel;
	private String snrDownLabel;
	private String noiseDownLabel;
	private String noiseUpLabel;

	private BigButton bigButton;
	private CountDownTimer sessionTimer;
	/**
	 * Fixed payload sent unchanged with every request in the loop.
	 */
	private static final byte[] requestPayload = new byte[] {2, -91};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().getLogger().info("SNRLiveView", "onCreate this Activity.");
		setContentView(R.layout.activity_diagnostic_snrlive);

		// Labels are loaded first because the data sets are created and found by label.
		loadLabels();
		setupChart();
		setupBigButton();
	}

	private void setupBigButton() {
        bigButton = (BigButton) findViewById(R.id.bigButton);
        bigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles both ways: when idle it starts a session, and when spinning
                // it returns to the start text.
                if(!bigButton.isSpinning()) {
                    bigButton.startSpinnerWithText(getString(R.string.bigbutton_stop));
                    startRequest();
                    // Caps a session at 60 seconds. The timer checks once a second and cancels
                    // itself after a manual stop; an earlier session's timer is cancelled here,
                    // so its onFinish cannot reset a later session.
                    if(sessionTimer != null)
                        sessionTimer.cancel();
                    sessionTimer = new CountDownTimer(60000,1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							if(!bigButton.isSpinning())
								cancel();
						}

						@Override
						public void onFinish() {
							setButtonIdle();
						}
					}.start();
                } else {
                    // Switching the button out of its spinning state makes the next buildRequest
                    // return null, which ends the loop.
                    setButtonIdle();
                }
            }
        });
    }

	private void setupChart() {
		chart = (LineChart) findViewById(R.id.chart);
		chart.setNoDataText(getString(R.string.activity_diagnostic_advanced_no_chart_data_available));
		chart.setDescription("");
		// The right axis holds the two noise series and the left axis the two SNR series.
		chart.getAxisRight().setEnabled(true);
		chart.getAxisLeft().setEnabled(true);
		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		chart.setTouchEnabled(true);
		// Only horizontal zoom is allowed; the Y range comes from auto min/max scaling.
		chart.setScaleYEnabled(false);
		chart.setDrawGridBackground(false);
		// An empty LineData is installed so updateChart's null check passes; the data sets are
		// created on the first reply.
		LineData data = new LineData();
		chart.setData(data);
		chart.setAutoScaleMinMaxEnabled(true);

		chart.getAxisLeft().setStartAtZero(true);

		Legend l = chart.getLegend();
		l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
		l.setWordWrapEnabled(true);
	}

	private void loadLabels() {
		snrUpLabel = getString(R.string.activity_diagnostic_advanced_snrlive_chart_label_snrup);
		snrDownLabel = getString(R.string.activity_diagnostic_advanced_snrlive_chart_label_snrdown);
		noiseUpLabel = getString(R.string.activity_diagnostic_advanced_snrlive_chart_label_noiselevelup);
		noiseDownLabel = getString(R.string.activity_diagnostic_advanced_snrlive_chart_label_noiseleveldown);
	}

	/**
	 * Counts replies and supplies one X label per reply.
	 */
	private int updateCount = 0;
	private void updateChart(HeaderWords profile) {
		LineData data = (LineData) chart.getData();

		if (data != null) {
			data.addXValue("" + updateCount);
			// The true argument makes the label lookup ignore case.
			LineDataSet set = (LineDataSet) data.getDataSetByLabel(snrUpLabel, true);
			if (set == null) {
				set = createDataSet(snrUpLabel);
				set.setColor(getResources().getColor(R.color.chart_color_1));
				set.setAxisDependency(YAxis.AxisDependency.LEFT);
				data.addDataSet(set);
			}
			// The X index is the set's current entry count, so each series grows in step with the
			// X labels added above. The decibel value is truncated to an int.
			data.addEntry(new Entry((int) toDecibel(profile.getWordA()), set.getEntryCount()), data.getIndexOfDataSet(set));

			set = (LineDataSet) data.getDataSetByLabel(snrDownLabel, true);
			if (set == null) {
				set = createDataSet(snrDownLabel);
				set.setColor(getResources().getColor(R.color.chart_color_2));
				set.setAxisDependency(YAxis.AxisDependency.LEFT);
				data.addDataSet(set);
			}
			data.addEntry(new Entry((int) toDecibel(profile.getWordB()), set.getEntryCount()), data.getIndexOfDataSet(set));


			set = (LineDataSet) data.getDataSetByLabel(noiseUpLabel, true);
			if (set == null) {
				set = createDataSet(noiseUpLabel);
				set.setColor(getResources().getColor(R.color.chart_color_3));
				set.setAxisDependency(YAxis.AxisDependency.RIGHT);
				data.addDataSet(set);
			}
			// Noise levels are plotted as raw word values, with no decibel conversion.
			data.addEntry(new Entry((int) profile.getWordC(), set.getEntryCount()), data.getIndexOfDataSet(set));


			set = (LineDataSet) data.getDataSetByLabel(noiseDownLabel, true);
			if (set == null) {
				set = createDataSet(noiseDownLabel);
				set.setColor(getResources().getColor(R.color.chart_color_4));
				set.setAxisDependency(YAxis.AxisDependency.RIGHT);
				data.addDataSet(set);
			}
			data.addEntry(new Entry((int) profile.getWordD(), set.getEntryCount()), data.getIndexOfDataSet(set));

			chart.notifyDataSetChanged();

			// Keeps at most 50 points visible and scrolls to the newest; for example, 80 X values
			// move the view to 29.
			chart.setVisibleXRangeMaximum(50);
			chart.moveViewToX(data.getXValCount() - 51);
		}

		App.getInstance().getLogger().debug("SNRLiveView", "SNR - Up: " + profile.getWordA() + " -> " + toDecibel(profile.getWordA()) + " Down: " + profile.getWordB() + " -> " + toDecibel(profile.getWordB()));
		App.getInstance().getLogger().debug("SNRLiveView", "NoiseLevel - Up: " + profile.getWordC() + " Down: " + profile.getWordD());

		updateCount++;
	}

	private LineDataSet createDataSet(String label) {
		// Entries start empty; the series is drawn as a plain line without point circles or value
		// labels.
		LineDataSet set = new LineDataSet(null, label);
		set.setLineWidth(2f);
		set.setDrawCircles(false);
		set.setDrawValues(false);
		set.disableDashedLine();
		return set;
	}

	@Override
	public void onReply(Response2 profile) {
		// Every reply is plotted, whatever its command type.
		updateChart(new HeaderWords(profile));
	}

	@Override
	public void onCommError(EnumResult message) {

	}

	private void setButtonIdle() {
		bigButton.showText(getString(R.string.bigbutton_start));
	}

	/**
	 * Power-ratio decibels, 10·log10(value); for example, 100 gives 20. Values below 1 are
	 * returned unchanged, which avoids log10 of zero or a negative number.
	 */
	private double toDecibel(long value) {
		if(value < 1) return (double)value;
		else {
			return (10.0 * Math.log10(value));
		}
	}

    /** Sends a request continually until the user stops it */
    private void startRequest() {
        // The reader keeps calling buildRequest; the button's spinning state decides whether
        // another frame is sent.
        sendRequest(new MeterProfile() {
            @Override
            public byte[] buildRequest(int unitCount, Device device) {
                if(bigButton.isSpinning()) {
                    return ByteUtils.buildCommandFrameWithPayload(CommandCode.DIAGNOSTIC_ACTION_REQUEST, requestPayload);
                } else {
                    return null;
                }
            }

            @Override
            public CommandCode[] getRecords() {
                return new CommandCode[] {CommandCode.DIAGNOSTIC_ACTION_REQUEST};
            }

            @Override
            public MeterParameter[] getFields() {
                return new MeterParameter[0];
            }
        }, "SNRLiveView(getRequest)");
    }
}
