package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Gravity vector (m/s2) on x, y, z.
 */
public class GravitySensor extends TypedSensorHandler {
    public GravitySensor(Context context) {
        super(context, Sensor.TYPE_GRAVITY);
    }
}
