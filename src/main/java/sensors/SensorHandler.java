package sensors;

/**
 * A phone sensor that a running program can switch on and off. While on, the latest reading is
 * kept and can be read with getValue()/getValues(). A handler can also be paused while another
 * part of the app needs the same hardware (e.g. the microphone during speech input) and resumed
 * afterwards.
 */
public abstract class SensorHandler {
    protected volatile float value;
    protected volatile float[] values = new float[0];
    private boolean active = false;
    private boolean paused = false;
    private int lastDelay = 0;

    /**
     * Starts delivering readings; delay is the sampling interval (ms, or a SensorManager rate for
     * hardware sensors). Returns false when the sensor could not be opened.
     */
    public boolean start(int delay) {
        lastDelay = delay;
        paused = false;
        active = open(delay);
        return active;
    }

    public void stop() {
        if (active) {
            close();
        }
        active = false;
        paused = false;
    }

    /** True while the sensor was started and not stopped (also while paused). */
    public boolean isActive() {
        return active;
    }

    /** Resumes a sensor that was paused by deactivate(). */
    public void activate() {
        if (active && paused) {
            paused = false;
            if (!open(lastDelay)) {
                active = false;
            }
        }
    }

    /** Pauses a started sensor, keeping it marked active so activate() can resume it. */
    public void deactivate() {
        if (active && !paused) {
            paused = true;
            close();
        }
    }

    public float getValue() {
        return value;
    }

    public float[] getValues() {
        return values;
    }

    protected abstract boolean open(int delay);

    protected abstract void close();
}
