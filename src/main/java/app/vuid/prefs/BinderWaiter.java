/*
 * Hands the binder from a service connection callback to one waiting thread: onServiceConnected
 * puts it into a one-slot queue, and getBinder takes it, blocking until it arrives.
 */
package app.vuid.prefs;

import app.util.Logger;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.Nullable;

public final class BinderWaiter implements ServiceConnection {
    public boolean consumed;
    @Nullable
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    @Override
    public void onServiceConnected(@Nullable ComponentName name, @Nullable IBinder service) {
        try {
            if (binderQueue != null) {
                // The queue holds one binder, so a second connection before getBinder takes the
                // first blocks this callback thread until the slot empties.
                binderQueue.put(service);
            }
        } catch (InterruptedException e) {
            // An interrupted put is only logged, and this binder is not queued.
            Logger.INSTANCE.logException(e);
        }
    }

    @Override
    public void onServiceDisconnected(@Nullable ComponentName name) {
    }

    // Blocks until the service is connected; may be called only once.
    @Nullable
    public final IBinder getBinder() throws InterruptedException {
        if (!consumed) {
            // The flag is set before take, so a call interrupted while waiting still makes every
            // later call throw.
            consumed = true;
            if (binderQueue == null) {
                return null;
            }
            return binderQueue.take();
        }
        throw new IllegalStateException("Check failed.");
    }
}
