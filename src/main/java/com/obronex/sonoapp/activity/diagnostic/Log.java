/*
 * Configures the shared log screen in just-show-alert mode, passing 5 and 5.
 */
package com.obronex.sonoapp.activity.diagnostic;

import com.obronex.sonoapp.activity.SonoBaseActivity;

public class Log extends CommonLogActivity {

    public Log() {
        super(SonoBaseActivity.AlertMode.JUST_SHOW_ALERT, 5, 5);
    }
}
