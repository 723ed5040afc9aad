/*
 * Tests three things against an 800 by 1280 target: image sub-sampling, the delay before menu taps
 * count after the start screen, and shake detection from accelerometer events. It also checks the
 * error raised when no accelerometer exists.
 */
package com.brarezo.myfirstdifferencespirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

/** The switcher's sub-sampling and transition, and the shake rule the reset rests on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSwitcherTest {

	/**
	 * Only the out sizes are set, as after a bounds-only decode.
	 */
	private static int sampleSize(int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return ScreenSwitcher.calculateInSampleSize(options, 800, 1280);
	}

	@Test
	public void imagesAreSubSampledByPowersOfTwoThatStillCover() {
		assertEquals(1, sampleSize(800, 1280));
		// Each halving must still cover the target. 1600x2560 halves to exactly 800x1280, giving
		// 2, but 1599 would fall short, giving 1. 3300x5200 halves twice to 825x1300, giving 4.
		assertEquals(1, sampleSize(1599, 2560));
		assertEquals(2, sampleSize(1600, 2560));
		assertEquals(4, sampleSize(3300, 5200));
		assertEquals(1, sampleSize(400, 600));
	}

	@Test
	public void touchesWaitForTheTransition() {
		Device d = new Device(true);
		d.waitMs(900);
		// A tap straight after leaving the start screen is ignored, and after 700 ms the same tap
		// opens a puzzle.
		d.tapStart();
		d.tapItem(0);
		assertTrue(d.switcher.getCurrentScreen() instanceof MenuScreen);
		d.waitMs(700);
		d.tapItem(0);
		assertTrue(d.switcher.getCurrentScreen() instanceof DifferencesScreen);
	}

	@Test
	public void onlyAFewStrongJoltsCloseTogetherAreAShake() {
		Device d = new Device(true);
		d.toMenu();
		SensorManager sensors = (SensorManager) d.activity.getSystemService(Context.SENSOR_SERVICE);
		// The run sends gravity, then three strong jolts 20 ms apart, then a 600 ms pause, and it
		// must not open the reset dialog.
		float[][] readings = {{0, 0, 9.8f}, {0, 30, 0}, {30, 0, 0}, {0, 0, 30}};
		long[] gaps = {150, 20, 20, 600};
		for (int i = 0; i < readings.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(d.accelerometer, readings[i]).build());
			d.waitMs(gaps[i]);
		}
		assertNull(Device.dialog());
		d.shake();
		assertTrue(Device.dialog() != null);
		d.press(android.content.DialogInterface.BUTTON_NEGATIVE);
		d.waitMs(600);
		// After cancelling, strong jolts 600 ms apart must not count as a shake.
		for (int i = 0; i < 3; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(d.accelerometer, readings[1]).build());
			d.waitMs(600);
		}
		assertNull(Device.dialog());
	}

	@Test
	public void noAccelerometerIsReported() {
		ShakeHandler handler = new ShakeHandler() {
			@Override
			protected void onShake() {
			}
		};
		// Resuming on the bare application, which has no accelerometer here, must throw.
		assertThrows(UnsupportedOperationException.class, () -> handler.resume(RuntimeEnvironment.getApplication()));
	}
}
