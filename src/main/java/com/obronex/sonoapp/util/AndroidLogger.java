package com.obronex.sonoapp.util;

import android.util.Log;

import h.a.b.callback.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Only errors and warnings are written to the system log. Every line also goes to sono1.log in
// the cache dir (sono2.log and sono3.log hold the older lines), which SendLog mails.
public class AndroidLogger extends Logger {
    private static final long MAX_LOG_SIZE = 256 * 1024;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public void debug(String tag, String msg) {
        append("D", tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
        append("E", tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
        append("W", tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
        append("V", tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        append("I", tag, msg);
    }

    // Past MAX_LOG_SIZE, sono2 becomes sono3, sono1 becomes sono2 and a new sono1 starts.
    private synchronized void append(String level, String tag, String msg) {
        App app = App.getInstance();
        if (app == null) {
            return;
        }
        File dir = app.getCacheDir();
        File log = new File(dir, "sono1.log");
        if (log.length() > MAX_LOG_SIZE) {
            new File(dir, "sono2.log").renameTo(new File(dir, "sono3.log"));
            log.renameTo(new File(dir, "sono2.log"));
        }
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write(timeFormat.format(new Date()) + " " + level + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("AndroidLogger", "Cannot write " + log + ": " + e);
        }
    }
}
