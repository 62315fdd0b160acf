/*
 * Builds AccountingLogActivity with the arguments 4, 48 and the last-four-years title.
 */
package com.obronex.sonoapp.activity.readout;

import com.obronex.sonoapp.R;

public class FourYearlyLog extends AccountingLogActivity
{
    public FourYearlyLog()
    {
        super(4, 4 * 12, R.string.activity_readout_main_last_4_years);
    }
}
