package com.obronex.energymetering.comunicationlibrary.sonoread868handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TimeoutTimer class is a generic class to handle a timeout alarm of a given time.
 *
 */
public class TimeoutTimer {

    private Timer timer = new Timer();
    private TimeoutListener listener = null;
    private TimeoutTask task = null;
    private int timeoutMs;

    /**
     * Listener
     */
    public interface TimeoutListener {
        void onTimeout();
    }

    /**
     * Constructor
     *
     * @param listener    The listener to the timeout event
     * @param timeoutInMs The timeout in milliseconds
     */
    public TimeoutTimer(TimeoutListener listener, int timeoutInMs) {
        this.listener = listener;
        timeoutMs = timeoutInMs;
    }

    /**
     * Check if a timeout has been set and is running
     *
     * @return TRUE if it's running, FALSE otherwise
     */
    public boolean isRunning() {
        return task != null;
    }

    /**
     * Start the timeout
     */
    public void start() {
        stop();

        task = new TimeoutTask();
        timer.schedule(task, timeoutMs);
    }

    /**
     * Stop the timeout
     */
    public void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
    }

    /**
     * Internal class to handle the timeout event
     */
    private class TimeoutTask extends TimerTask {
        public void run() {
            listener.onTimeout();
        }
    }
} // class TimeoutTimer
