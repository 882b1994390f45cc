package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Distance to the nearest object (cm).
 */
public class ProximitySensor extends TypedSensorHandler {
    public ProximitySensor(Context context) {
        super(context, Sensor.TYPE_PROXIMITY);
    }
}
