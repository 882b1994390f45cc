/*
 * Turns an OrientationDetector's tilt, orientation and shake callbacks into numeric codes and
 * passes each to host.l(1, code). A code is sent only when it differs from the last code sent. The
 * codes are: shake 0, tilt forward 1, portrait 2, landscape 3, tilt left 4, tilt right 5, tilt
 * backward 6. Reverse orientations, raw readings, dismiss and release are ignored. start and stop
 * drive the detector.
 */
package imake.project;

import org.scratchjr.android.c_2;

import app.util.OrientationDetector;

public class SensorStateController implements OrientationDetector.OrientationListener,
OrientationDetector.ShakeListener{

	/**
	 * -1 matches no code, so the first event after construction or stop is always forwarded.
	 */
	private int state = -1;
	private final c_2 host;
	private final OrientationDetector monitor;

	@Override
	public void onTiltBackward() {
		if (state != 6)
		{
			state = 6;
			host.l(1, state); 
		}
	}

	@Override
	public void onTiltForward() {
		if (state != 1) {
			state = 1;
			host.l(1, state);
		}
	}

	@Override
	public void onTiltLeft() {
		if (state != 4) {
			state = 4;
			host.l(1, state);
		}
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onShake() {
		if (state != 0)
		{
			state = 0;
			host.l(1, 0);
		}
	}

	@Override
	public void onTiltRight() {
		if (state != 5)
		{
			state = 5;
			host.l(1, state);
		}
	}

	@Override
	public void onLandscape() {
		if (state != 3) 
		{
			state = 3;
			host.l(1, state); 
		}
	}

	@Override
	public void onPortrait() {
		if (state != 2)
		{
			state = 2;
			host.l(1, state); 
		}
	}
	
	public SensorStateController(c_2 host)
	{
		this.host = host;
		monitor = new OrientationDetector(host.n());
		monitor.setOrientationListener(this);
		monitor.setShakeListener(this);
	}

	@Override
	public void onLandscapeReverse() {
	}

	@Override
	public void onPortraitReverse() {
	}

	@Override
	public void onOrientationChanged(float x, float y, float z) {
	}

	public void stop()
	{
		monitor.stop();
		state = -1;
	}

	public void start()
	{
		monitor.start();
	}

	@Override
	public void onRelease() {
	}

}
