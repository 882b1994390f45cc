package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Heading relative to north in degrees (0..360), from the magnetic field and accelerometer.
 */
public class CompassSensor extends TypedSensorHandler {
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private SensorEventListener listener;

    public CompassSensor(Context context) {
        super(context, 1001);
    }

    @Override
    protected SensorEventListener createListener() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, gravity, 0, 3);
                    hasGravity = true;
                } else {
                    System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                    hasGeomagnetic = true;
                }
                if (hasGravity && hasGeomagnetic) {
                    float[] r = new float[9];
                    if (SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
                        float[] orientation = new float[3];
                        SensorManager.getOrientation(r, orientation);
                        float degrees = (float) Math.toDegrees(orientation[0]);
                        value = (degrees + 360f) % 360f;
                        values = new float[]{value};
                    }
                }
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
        Sensor magnetic = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (magnetic == null || accelerometer == null) {
            return false;
        }
        if (listener == null) {
            listener = createListener();
        }
        hasGravity = false;
        hasGeomagnetic = false;
        return sm.registerListener(listener, magnetic, delay) && sm.registerListener(listener, accelerometer, delay);
    }

    @Override
    protected void close() {
        SensorManager sm = getSensorManager();
        if (sm != null && listener != null) {
            sm.unregisterListener(listener);
        }
    }
}
