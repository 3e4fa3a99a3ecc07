/*
 * Provides a scheduler backed by a Handler on the Android main looper, passing both its creation
 * and each lookup through LazyWrapper.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import reactive.Scheduler;
import hooks.LazyWrapper;

public final class MainThread {

    /**
     * The main-looper Handler is only built when this call() first reads
     * MainHandlerHolder.scheduler, or when that field is read elsewhere.
     */
    public static final Scheduler scheduler = LazyWrapper.initMainScheduler(new Callable<Scheduler>() {
        public Scheduler call() throws Exception {
            return MainHandlerHolder.scheduler;
        }
    });

    public static Scheduler getScheduler() {
        return LazyWrapper.onMainScheduler(scheduler);
    }

    // Holder class so the main-looper scheduler is created only on first access.
    public static final class MainHandlerHolder {

        public static final Scheduler scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
