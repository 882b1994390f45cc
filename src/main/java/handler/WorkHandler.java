package handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work one job at a time on a background thread. */
public class WorkHandler {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable r) {
        executor.execute(r);
    }

    public void quit() {
        executor.shutdown();
    }
}
