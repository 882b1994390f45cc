package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Ambient light level (lx).
 */
public class LightSensor extends TypedSensorHandler {
    public LightSensor(Context context) {
        super(context, Sensor.TYPE_LIGHT);
    }
}
