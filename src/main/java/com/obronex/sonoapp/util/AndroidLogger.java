package com.obronex.sonoapp.util;

import android.util.Log;

import h.a.b.callback.Logger;

// Only errors and warnings are written to the system log.
public class AndroidLogger extends Logger {

    @Override
    public void debug(String tag, String msg) {
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
    }

    @Override
    public void info(String tag, String msg) {
    }
}
