/*
 * Debounces a callback. Each schedule() cancels the pending task and queues a new one on a single
 * Timer thread, so onElapsed fires once, delayMillis after the last schedule(), unless cancel()
 * comes first.
 */
package com.obronex.sonoapp.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DelayedAction {

    public interface Callback {
        void onElapsed();
    }

    private class DelayTask extends TimerTask {

        @Override
        public void run() {

            lock.lock();
            // A task that was superseded or cancelled after it started running sees a different
            // pendingTask and does nothing; the lock makes this check and schedule() exclusive.
            if (pendingTask == this) {
                pendingTask = null;
                callback.onElapsed();
            }
            lock.unlock();
        }
    }

    private final Lock lock = new ReentrantLock();
    private Timer timer = new Timer();

    private DelayTask pendingTask = null;
    private Callback callback;
    private int delayMillis;

    public DelayedAction(Callback callback, int delayMillis) {
        this.callback = callback;
        this.delayMillis = delayMillis;
    }

    public void schedule() {
        lock.lock();
        cancel();
        pendingTask = new DelayTask();
        timer.schedule(pendingTask, delayMillis);
        lock.unlock();
    }

    public void cancel() {
        lock.lock();
        if (pendingTask != null)
            pendingTask.cancel();
        pendingTask = null;
        lock.unlock();
    }

}
