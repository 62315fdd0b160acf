/*
 * Builds AccountingLogActivity with the arguments 1, 12 and the last-12-months title.
 */
package com.obronex.sonoapp.activity.readout;

import com.obronex.sonoapp.R;

public class MonthlyLog extends AccountingLogActivity
{
    public MonthlyLog()
    {
        super(1, 12, R.string.activity_readout_main_last_12_months);
    }
}
