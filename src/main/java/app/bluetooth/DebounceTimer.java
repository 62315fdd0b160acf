/*
 * Runs a callback once after delayMillis without further schedule calls. Each schedule cancels the
 * pending task and queues a new one on a single Timer, so only the last call in a burst fires. The
 * lock guards pendingTask, and the callback runs while the lock is held.
 */
package app.bluetooth;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DebounceTimer {
    private Timer timer = new Timer();
    private ScheduledTask pendingTask = null;
    private final Lock lock = new ReentrantLock();
    private Callback2 callback;
    private int delayMillis;

    public DebounceTimer(Callback2 callback, int delayMillis) {
        this.callback = callback;
        this.delayMillis = delayMillis;
    }

    public void schedule() {

        lock.lock();

        cancel();

        pendingTask = new ScheduledTask();
        timer.schedule(pendingTask, delayMillis);

        lock.unlock();
    }

    public void cancel() {
        lock.lock();

        if (pendingTask != null) {
            pendingTask.cancel();
        }

        pendingTask = null;

        lock.unlock();
    }

    private class ScheduledTask extends TimerTask {
        @Override
        public void run() {
            lock.lock();

            // A task that had already started when it was replaced finds it is no longer
            // pendingTask and exits without calling back.
            if (pendingTask != this) {
                lock.unlock();
                return;
            }

            callback.onTimeout();
            pendingTask = null;

            lock.unlock();
        }
    }

    public interface Callback2 {
        void onTimeout();
    }
}
