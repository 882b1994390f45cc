package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A handler for one android.hardware.Sensor type. Subclasses may supply their own listener;
 * by default the first value of each event becomes the reading. A subclass that gets its
 * readings elsewhere overrides start/stop and returns null from createListener.
 */
public class TypedSensorHandler extends SensorHandler {
    private final Context context;
    private final int sensorType;
    private SensorEventListener listener;

    public TypedSensorHandler(Context context, int sensorType) {
        this.context = context;
        this.sensorType = sensorType;
    }

    public Context getContext() {
        return context;
    }

    public int getSensorType() {
        return sensorType;
    }

    protected SensorManager getSensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    protected SensorEventListener createListener() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                values = event.values.clone();
                value = event.values[0];
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    @Override
    protected boolean open(int delay) {
        SensorManager sm = getSensorManager();
        if (sm == null) {
            return false;
        }
        Sensor sensor = sm.getDefaultSensor(sensorType);
        if (sensor == null) {
            return false;
        }
        if (listener == null) {
            listener = createListener();
        }
        if (listener == null) {
            return false;
        }
        return sm.registerListener(listener, sensor, delay);
    }

    @Override
    protected void close() {
        SensorManager sm = getSensorManager();
        if (sm != null && listener != null) {
            sm.unregisterListener(listener);
        }
    }
}
