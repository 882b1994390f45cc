package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Rotation rate (rad/s) around x, y, z.
 */
public class GyroscopeSensor extends TypedSensorHandler {
    public GyroscopeSensor(Context context) {
        super(context, Sensor.TYPE_GYROSCOPE);
    }
}
