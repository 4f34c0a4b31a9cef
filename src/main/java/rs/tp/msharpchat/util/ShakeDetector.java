package rs.tp.msharpchat.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import rs.tp.msharpchat.util.listener.OnShakeListener;

/**
 * Reports a shake when the filtered acceleration exceeds MIN_SHAKE_ACCELERATION on more than
 * MIN_MOVEMENTS events within MAX_SHAKE_DURATION ms of the first one. At most one shake is
 * reported per MIN_TIMEOUT_BETWEEN_SHAKES window.
 */
public class ShakeDetector implements SensorEventListener {

	private static final int MIN_TIMEOUT_BETWEEN_SHAKES = 2000; // ms
	private static final int MAX_SHAKE_DURATION = 500; // ms
	private static final int MIN_MOVEMENTS = 2;
	private static final int MIN_SHAKE_ACCELERATION = 5;

	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;

	/**
	 * Starts at -1, so the first shake always passes the timeout check, because its startTime is a
	 * current epoch time far above 2000.
	 */
	private long accelerometerMessageSendTimestamp = -1L;

	// Gravity rotational data
	private float[] gravity = {0.0f , 0.0f, 0.0f};
	// Linear acceleration data with gravity removed
	private float[] linearAcceleration = {0.0f , 0.0f, 0.0f};
	// Start time of the movement
	long startTime = 0;
	int moveCount = 0;

	private OnShakeListener mShakeListener;

	public ShakeDetector(OnShakeListener shakeListener) {
		mShakeListener = shakeListener;
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		setCurrentAcceleration(sensorEvent);
		float maxLinearAcceleration = getMaxCurrentLinearAcceleration();

		// Check if the acceleration is greater than our minimum threshold
		if (maxLinearAcceleration > MIN_SHAKE_ACCELERATION) {
			long now = System.currentTimeMillis();
			// Set the startTime if it was reset to zero
			if (startTime == 0) {
				startTime = now;
			}

			// The window is measured from the first event over the threshold. An event arriving
			// more than 500 ms later only resets the count and is not counted itself, so the event
			// after it opens a new window.
			long elapsedTime = now - startTime;
			// Check if we're still in the shake window we defined
			if (elapsedTime > MAX_SHAKE_DURATION) {
				// Too much time has passed. Start over!
				resetShakeDetection();
			}
			else {
				// This is read on every counted event, but only the value from the event that
				// completes the shake is used.
				ShakeDirection shakeDirection = getShakeDirection();
				// Keep track of all the movements
				moveCount++;
				// Check if enough movements have been made to qualify as a shake
				if (moveCount > MIN_MOVEMENTS) {
					// Measured from the start of this shake, not from now. With a previous send at
					// 10000 and a shake starting at 11500 the difference is 1500, so that shake is
					// dropped even if it completes later.
					long timeDiffBetweenSends = startTime - accelerometerMessageSendTimestamp;
					if (timeDiffBetweenSends > MIN_TIMEOUT_BETWEEN_SHAKES) {
						accelerometerMessageSendTimestamp = System.currentTimeMillis();
						if (shakeDirection == ShakeDirection.HORIZONTAL) {
							mShakeListener.onHorizontalShake();
						} else if (shakeDirection == ShakeDirection.INWARD) {
							mShakeListener.onInwardShake();
						}
					}

					// The counters are reset whether or not a listener was called, so a suppressed
					// shake is still used up.
					resetShakeDetection();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Compares only the signed X and Z values. Equal values give UNKNOWN, which calls no listener
	 * although the send timestamp has already been updated. VERTICAL is never returned.
	 */
	private ShakeDirection getShakeDirection() {
		float xAcceleration = linearAcceleration[X];
		
		if (linearAcceleration[Z] > xAcceleration) {
			return ShakeDirection.INWARD;
		}
		else if (linearAcceleration[Z] < xAcceleration){
			return ShakeDirection.HORIZONTAL;
		}

		return ShakeDirection.UNKNOWN;
	}

	private void setCurrentAcceleration(SensorEvent sensorEvent) {
		// Each event moves the gravity estimate 20% toward the raw reading. Starting from zero
		// with a steady Z of 9.8, gravity Z becomes 1.96 after the first event, leaving 7.84 as
		// linear acceleration.
		final float alpha = 0.8f;

		// Isolate the force of gravity with the low-pass filter.
		gravity[X] = alpha * gravity[X] + (1 - alpha) * sensorEvent.values[X];
		gravity[Y] = alpha * gravity[Y] + (1 - alpha) * sensorEvent.values[Y];
		gravity[Z] = alpha * gravity[Z] + (1 - alpha) * sensorEvent.values[Z];

		//  Remove the gravity contribution with the high-pass filter
		linearAcceleration[X] = sensorEvent.values[X] - gravity[X];
		linearAcceleration[Y] = sensorEvent.values[Y] - gravity[Y];
		linearAcceleration[Z] = sensorEvent.values[Z] - gravity[Z];
	}

	/**
	 * This is a signed maximum, so a strong negative acceleration on every axis stays below the
	 * threshold.
	 */
	private float getMaxCurrentLinearAcceleration() {
		// Start by setting the value to the x value
		float maxLinearAcceleration = linearAcceleration[X];
		// Check if the y value is greater
		if (linearAcceleration[Y] > maxLinearAcceleration) {
			maxLinearAcceleration = linearAcceleration[Y];
		}

		// Check if the z value is greater
		if (linearAcceleration[Z] > maxLinearAcceleration) {
			maxLinearAcceleration = linearAcceleration[Z];
		}

		return maxLinearAcceleration;
	}

	private void resetShakeDetection() {
		startTime = 0;
		moveCount = 0;
	}

	private enum ShakeDirection {
		UNKNOWN(0), HORIZONTAL(1), INWARD(2), VERTICAL(3);

		private int directionCode;

		ShakeDirection(int inDirectionCode) {
			directionCode = inDirectionCode;
		}

		public int getDirectionCode() {
			return directionCode;
		}
	}
}
