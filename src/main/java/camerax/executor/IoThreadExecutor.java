/*
 * Hands commands to a fixed pool of two worker threads, so at most two run at once and the rest
 * wait in the pool's queue. One instance, and therefore one pool, is shared per process. It is
 * created lazily with double-checked locking on a volatile field.
 */
package camerax.executor;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class IoThreadExecutor implements Executor {
    private static volatile Executor sInstance;
    private final ExecutorService mThreadPool;

    IoThreadExecutor() {
        // Pool threads start on demand up to two and then stay alive. The queue is unbounded, so
        // execute queues work rather than blocking the caller.
        mThreadPool =
                Executors.newFixedThreadPool(
                        2,
                        new ThreadFactory() {
                            private final AtomicInteger mThreadId = new AtomicInteger(0);

                            @Override
                            public Thread newThread(Runnable r) {
                                Thread thread = new Thread(r);
                                // Locale.US keeps the numeric suffix in ASCII digits whatever the
                                // device locale. The first thread gets 0 and the next gets 1.
                                thread.setName(
                                        String.format(
                                                Locale.US,
                                                "CameraX-camerax_io_%d",
                                                mThreadId.getAndIncrement()));
                                return thread;
                            }
                        });
    }

    static Executor getInstance() {
        if (sInstance != null) return sInstance;
        synchronized (IoThreadExecutor.class) {
            if (sInstance == null) {
                sInstance = new IoThreadExecutor();
            }
        }
        return sInstance;
    }

    @Override
    public void execute(Runnable command) {
        mThreadPool.execute(command);
    }
}
