package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Air pressure (hPa).
 */
public class PressureSensor extends TypedSensorHandler {
    public PressureSensor(Context context) {
        super(context, Sensor.TYPE_PRESSURE);
    }
}
