package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Acceleration without gravity (m/s2) on x, y, z.
 */
public class LinearAccelerationSensor extends TypedSensorHandler {
    public LinearAccelerationSensor(Context context) {
        super(context, Sensor.TYPE_LINEAR_ACCELERATION);
    }
}
