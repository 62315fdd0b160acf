package com.obronex.sonoapp.activity.diagnostic;

import com.obronex.sonoapp.activity.SonoBaseActivity;

/**
 * This activity shows the complete log.
 */
public class CompleteLog extends CommonLogActivity {
    /**
     * The values 100 and 20 are handed unchanged to CommonLogActivity.
     */
    public CompleteLog() {
        super(SonoBaseActivity.AlertMode.JUST_SHOW_ALERT, 100, 20);
    }
}
