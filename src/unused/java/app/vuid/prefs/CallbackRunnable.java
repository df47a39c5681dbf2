/*
 * Runs a ThreadUtils task's delivery on whatever thread executes it, calling deliver first and
 * then finish.
 */
package app.vuid.prefs;

import com.cloud.tmc.vuid.util.ThreadUtils;

public class CallbackRunnable implements Runnable {
    public final ThreadUtils.Task callback;

    public CallbackRunnable(ThreadUtils.Task task) {
        this.callback = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.callback.deliver();
        this.callback.finish();
    }
}
