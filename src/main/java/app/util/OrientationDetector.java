/*
 * Turns accelerometer readings into shake and tilt callbacks; start registers for game-rate events
 * and stop unregisters. onSensorChanged ignores events less than 70 ms apart and computes a shake
 * speed from the change since the last accepted reading. On every second accepted event it remaps
 * the axes for the current display rotation and classifies the tilt. The last raw reading is
 * shared with the getters, which negate it, and replacing a listener first notifies the old one.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationDetector implements SensorEventListener
{
	/**
	 * Starts at 0, so the first event always passes the 70 ms gate and its change is measured
	 * against zeroed readings.
	 */
	private long lastEventTime;
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;
	/**
	 * Counts accepted events so tilt handling runs only on every second one. It is set to -2 after
	 * a shake to skip more events.
	 */
	private int eventCount = 0;
	private int tiltThreshold = 4;
	private int portraitThreshold = 4;
	private int shakeThreshold = 3000;

	private Sensor sensor;
	private SensorManager sensorManager;
	private Context context;
	private OrientationListener orientationListener;
	private ShakeListener shakeListener;


	public OrientationDetector(Context ctxt)
	{
        context = ctxt;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);//获取SensorManager负责管理传感器
	}

	
	/**
	 * Returns the sign-flipped last raw value, not the rotation-adjusted one.
	 */
	public float getX()
	{
		return -lastX;
	}

	public float getY()
	{
		return -lastY;
	}

	public float getZ()
	{
		return -lastZ;
	}


	/**
	 * The old listener gets onRelease before being replaced, even when the new listener is the
	 * same object.
	 */
	public void setOrientationListener(OrientationListener listener)
	{
		if (orientationListener != null)
		{
			orientationListener.onRelease();
		}

		orientationListener = listener;
	}

	public void setShakeListener(ShakeListener listener)
	{
		if (shakeListener != null)
		{
			shakeListener.onDismiss();
		}

		shakeListener = listener;
	}

	/**
	 * @param threshold 摇晃速度阈值
	 */
	public void setShakeThreshold(int threshold)
	{
		shakeThreshold = threshold;
	}


	public void start()
	{
		if (sensorManager != null)
		{//获得加速度传感器
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			//注册事件监听器
			if (sensor != null)
			{
				// Without an accelerometer nothing is registered, so no callbacks ever arrive.
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void stop()
	{
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}


	@Override
	public void onSensorChanged(SensorEvent event)
	{

        //注册的数据发生变化的时候将回调该方法
        long now = System.currentTimeMillis();
        long duration = now - lastEventTime; //本次方法回调与上一次方法回调之间的间隔
        // Early events are dropped without updating lastEventTime, so the measured gap keeps
        // growing until one passes.
        if (duration < 70) {
            return;
        }
        lastEventTime = now;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float dx = x - lastX;
        float dy = y - lastY;
        float dz = z - lastZ;

		lastX = x;
		lastY = y;
		lastZ = z;
		boolean shaked = false;

		// Speed is the length of the change vector per millisecond times 10000. For example, a
		// change of 3 over 100 ms gives 300, while a change of 21 over 70 ms reaches the default
		// 3000.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / duration * 10000;
		// Shake detection runs on every accepted event, before the every-second-event gate.
		if (speed >= shakeThreshold && shakeListener != null) {
			shaked = true;
			// 摇晃检测
			shakeListener.onShake();
		}

		eventCount++;
		// Alternates between events: the first returns here and the second continues.
		if (eventCount >= 2) {
			eventCount = 0;
		}
		else {
			return;
		}

		if (orientationListener == null) {
			return;
		}

		// Rotates x and y so tilt is judged relative to the current screen orientation; for
		// example, at ROTATION_90 a raw (0, 9) becomes x = -9, y = 0.
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getRotation();
		switch (rotation)
		{
			case Surface.ROTATION_0:
				break;

			case Surface.ROTATION_90:
				float t = x;
				x = -y;
				y = t;
				break;

			case Surface.ROTATION_180:
				x = -x;
				y = -y;
				break;

			case Surface.ROTATION_270:
				t = x;
				x = y;
				y = -t;
				break;
		}
		//有任意一轴加速度变化在0.05以上时
		if (dx > 0.05 || dx < -0.05 || dy > 0.05 || dy < -0.05 || dz > 0.05 || dz < -0.05) {
			// Reports the rotated readings negated, whenever a raw change on any axis exceeds the
			// limit above.
			orientationListener.onOrientationChanged(-x, -y, -z);
		}

		if (shaked) {
			// Skips tilt handling now. Starting from -2, the counter makes the next three accepted
			// events return early (they count to -1, 0 and 1), and only the fourth reaches 2.
			eventCount = -2;
			return;
		}

		// 倾斜检测
		if (x >= tiltThreshold && y < portraitThreshold) {
			orientationListener.onLandscape();
		}
		else if (x <= -tiltThreshold && y < portraitThreshold) {
			orientationListener.onTiltLeft();
		}
		else if (x >= tiltThreshold && y >= portraitThreshold) {
			orientationListener.onPortraitReverse();
		}
		else if (x <= -tiltThreshold && y >= portraitThreshold) {
			orientationListener.onLandscapeReverse();
		}
		else if (y <= -portraitThreshold) {
			orientationListener.onTiltForward();
		}
		else if (y >= portraitThreshold) {
			orientationListener.onPortrait();
		}
		else if (z > 5) {
			orientationListener.onTiltRight();
		}
		else if (z < -5) {
			orientationListener.onTiltBackward();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)//接受传感器发生变化的事件，当传感器进度发生变化时调用这个函数，精度是以常量为单位定义的，可以是SENSOR_STATUS_ACCURACY_HIGH/MEDIUM/LOW/UNRELIABLE
	{}


	public interface OrientationListener
	{
		public void onLandscape();
		public void onLandscapeReverse();

		public void onPortrait();
		public void onPortraitReverse();

		public void onTiltLeft();
		public void onTiltRight();

		public void onTiltForward();
		public void onTiltBackward();


		public void onOrientationChanged(float x, float y, float z);

		public void onRelease();
	}

	public interface ShakeListener
	{
		public void onShake();
		public void onDismiss();
	}
}
