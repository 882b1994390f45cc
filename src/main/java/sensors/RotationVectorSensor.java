package sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Device rotation vector.
 */
public class RotationVectorSensor extends TypedSensorHandler {
    public RotationVectorSensor(Context context) {
        super(context, Sensor.TYPE_ROTATION_VECTOR);
    }
}
