/*
 * Runs each command immediately on the calling thread, inside execute. One shared instance is
 * created lazily with double-checked locking on a volatile field.
 */
package camerax.executor;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {
    private static volatile DirectExecutor sInstance;

    static Executor getInstance() {
        if (sInstance != null) return sInstance;
        synchronized (DirectExecutor.class) {
            if (sInstance == null) {
                sInstance = new DirectExecutor();
            }
        }
        return sInstance;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
