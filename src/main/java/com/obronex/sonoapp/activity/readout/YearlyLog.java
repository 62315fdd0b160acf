package com.obronex.sonoapp.activity.readout;

import com.obronex.sonoapp.R;

/**
 *  Handles retrieval of yearly logs (2 years).
 *
 */
public class YearlyLog extends AccountingLogActivity {

	/**
	 * Constructor.
	 *
	 */
	public YearlyLog() {
		// 2 yearly and 24 monthly entries: requests 0 to 26 at most.
		super(2, 24, R.string.activity_readout_main_last_2_years);
	}

}
