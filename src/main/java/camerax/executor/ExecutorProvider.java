/*
 * Static entry points for executors. The direct and I/O executors are shared lazily created
 * singletons, and the scheduled one comes from a getInstance accessor. Handler and serial
 * executors are built new on every call around the argument passed in.
 */
package camerax.executor;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public final class ExecutorProvider {

    public static Executor directExecutor() {
        return DirectExecutor.getInstance();
    }

    public static Executor ioExecutor() {
        return IoThreadExecutor.getInstance();
    }

    public static ScheduledExecutorService scheduledExecutor() {
        return SharedScheduledExecutor.getInstance();
    }

    public static ScheduledExecutorService handlerExecutor(Handler handler) {
        return new HandlerScheduledExecutor(handler);
    }

    public static Executor serialExecutor(Executor executor) {
        return new SerialExecutor(executor);
    }
}
