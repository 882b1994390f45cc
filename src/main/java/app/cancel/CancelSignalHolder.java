/*
 * Keeps a one-way cancel flag guarded by this object's monitor. cancel2 sets canceled and
 * inProgress under the lock, then runs the listener and, from API 16, the platform
 * CancellationSignal outside the lock. setCancelListener waits for that run to finish before
 * swapping listeners. getCancellationSignal creates the platform signal lazily and cancels it at
 * once if cancel already happened.
 */
package app.cancel;

import android.os.Build;
import android.os.CancellationSignal;

/**
 * 可取消操作的信号，API 16 起同时持有系统的 {@link CancellationSignal}
 */
public final class CancelSignalHolder {

    /**
     * True only while cancel2 is running callbacks outside the lock. waitForRunning blocks on it.
     */
    private boolean inProgress;
    private boolean canceled;
    private OnCancelListener cancelListener;
    /**
     * Held as Object and cast to CancellationSignal only after an API level check.
     */
    private Object cancellationSignal;

    public static interface OnCancelListener {
        public void onCancel();
    }

    /**
     * 等待正在执行的取消回调结束
     */
    private void waitForRunning() {
        // The caller must hold this monitor for wait to be legal. The loop rechecks the flag after
        // any wakeup or interrupt.
        while (inProgress) {
            try {
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * 取消
     */
    public void cancel2() {
        OnCancelListener listener;
        Object theCancellationSignal;
        synchronized (this) {
            // A repeat call returns here, so the callbacks run at most once.
            if (canceled) {
                return;
            }
            canceled = true;
            inProgress = true;
            listener = cancelListener;
            theCancellationSignal = cancellationSignal;
        }
        // Callbacks run without the lock so that they can call back into this object. The finally
        // block clears inProgress and wakes waiters even if a callback throws.
        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (theCancellationSignal != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((CancellationSignal) theCancellationSignal).cancel();
            }
        } finally {
            synchronized (this) {
                inProgress = false;
                notifyAll();
            }
        }
    }

    /**
     * 获取系统的 CancellationSignal，低于 API 16 时返回 null
     */
    public Object getCancellationSignal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        synchronized (this) {
            if (cancellationSignal == null) {
                cancellationSignal = new CancellationSignal();
                // A signal created after cancel2 starts out canceled, so callers see a consistent
                // state.
                if (canceled) {
                    ((CancellationSignal) cancellationSignal).cancel();
                }
            }
            return cancellationSignal;
        }
    }

    // if iteration is canceled, this can be check to stop it
    public boolean isCanceled() {
        synchronized (this) {
            return canceled;
        }
    }

    public void setCancelListener(OnCancelListener listener) {
        synchronized (this) {
            waitForRunning();
            if (cancelListener == listener) {
                return;
            }
            cancelListener = listener;
            // Setting the same listener again does nothing. A new listener set after cancellation
            // is called at once, outside the lock.
            if (!canceled || listener == null) {
                return;
            }
        }
        listener.onCancel();
    }

    public void throwIfCanceled() {
        if (isCanceled()) {
            throw new CanceledException();
        }
    }
}
