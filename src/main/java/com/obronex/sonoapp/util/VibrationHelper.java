package com.obronex.sonoapp.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {
    /**
     * Always uses the context from App.getInstance() to fetch the system vibrator service.
     */
    public static void vibrate2() {
        Context context = App.getInstance();
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 300 milliseconds
        v.vibrate(300);
    }
}
