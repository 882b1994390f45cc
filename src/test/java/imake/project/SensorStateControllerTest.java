package imake.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.scratchjr.android.c_2;

/** ScratchJr's phone states: the accelerometer is read from start() until stop(). */
@RunWith(RobolectricTestRunner.class)
public class SensorStateControllerTest {

    @Test
    public void accelerometerIsReadFromStartUntilStop() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SensorStateController states = new SensorStateController(new c_2(RuntimeEnvironment.getApplication()));
        states.start();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        states.stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
