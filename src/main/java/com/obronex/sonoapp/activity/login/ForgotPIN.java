/*
 * Supplies the concrete targets for ForgotPinBase: Login when the user backs out, and OneTimeCode
 * for pairing again.
 */
package com.obronex.sonoapp.activity.login;

import android.content.Context;
import android.content.Intent;

public class ForgotPIN extends ForgotPinBase {
    @Override
    protected Intent loginIntent(Context context) {
        return new Intent(context, com.obronex.sonoapp.activity.login.Login.class);
    }

    @Override
    protected Intent oneTimeCodeIntent(Context context) {
        return new Intent(context, OneTimeCode.class);
    }
}
