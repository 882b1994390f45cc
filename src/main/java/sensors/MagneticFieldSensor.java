package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Magnetic field strength (uT) on x, y, z.
 */
public class MagneticFieldSensor extends TypedSensorHandler {
    public MagneticFieldSensor(Context context) {
        super(context, Sensor.TYPE_MAGNETIC_FIELD);
    }
}
