package com.obronex.sonoapp.activity.readout;

import com.obronex.sonoapp.R;

/**
 *  Handles retrieval of yearly logs (3 years).
 *
 */
public class ThreeYearlyLog extends AccountingLogActivity {

	/**
	 * Constructor.
	 *
	 */
	public ThreeYearlyLog() {
		// 3 yearly and 36 monthly entries: requests 0 to 39 at most.
		super(3, 36, R.string.activity_readout_main_last_3_years);
	}

}
