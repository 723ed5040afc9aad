/*
 * Treats accelerometer readings of at least twice gravity as jolts and calls onShake when three
 * jolts arrive, each at most 500 ms after the previous one. resume registers with the sensor
 * service and clears the count, pause unregisters, and subclasses supply onShake.
 */
package com.brarezo.myfirstdifferencespirates;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer and calls onShake once for a few strong accelerations close
 * together in time. Readings closer than MIN_GAP belong to the same jolt.
 */
public abstract class ShakeHandler implements SensorEventListener {

	private static final float THRESHOLD = 2.0f * SensorManager.GRAVITY_EARTH;
	private static final int JOLTS = 3;
	private static final long MIN_GAP = 100;
	private static final long MAX_GAP = 500;

	private int mJolts;
	private long mLastJolt;

	public void resume(Context context) {
		SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			throw new UnsupportedOperationException("No accelerometer");
		}
		mJolts = 0;
		manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause(Context context) {
		((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Comparing squared magnitudes avoids a square root, with a threshold of about 19.6 m/s².
		if (x * x + y * y + z * z < THRESHOLD * THRESHOLD) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		long gap = now - mLastJolt;
		// A strong reading within 100 ms of the last counted jolt is part of that jolt: it is
		// ignored and does not move mLastJolt.
		if (mJolts > 0 && gap < MIN_GAP) {
			return;
		}
		// Jolts at 0, 150 and 300 ms count 1, 2 and 3 and fire; a gap over 500 ms starts again at
		// 1.
		mJolts = (mJolts > 0 && gap <= MAX_GAP) ? mJolts + 1 : 1;
		mLastJolt = now;
		if (mJolts == JOLTS) {
			// Cleared before the callback, so the next shake needs three fresh jolts.
			mJolts = 0;
			onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	protected abstract void onShake();
}
