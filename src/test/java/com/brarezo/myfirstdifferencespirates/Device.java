package com.brarezo.myfirstdifferencespirates;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.vending.billing.StoreBillingService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does the device's part for the start example and the tests: an accelerometer, playable sounds,
 * free memory, the store stand-in (or no store), the activity's life cycle, the switcher's surface,
 * touches, keys, shakes and the passing of time, drawing frames as the device would.
 */
final class Device {

	static final long FRAME_MS = 50;

	final StoreBillingService store;
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	ActivityController<MyFirstDifferences> controller;
	MyFirstDifferences activity;
	ScreenSwitcher switcher;
	Bitmap frame;
	/** How the screens fit and centre the 800 x 1280 art on this screen, as they work it out. */
	float scale;
	int dx, dy;

	Device(boolean withStore) {
		Application app = RuntimeEnvironment.getApplication();
		// An hour long: the shadow's looping playback posts more events on each loop.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		freeMemory();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		store = withStore ? new StoreBillingService(app) : null;
		if (withStore) {
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
		}
		start();
	}

	/** Reports 512 MB free, enough for the won popup's confettis. */
	static void freeMemory() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	/** Creates, starts and resumes the activity, then creates the switcher's surface. */
	void start() {
		controller = Robolectric.buildActivity(MyFirstDifferences.class).setup();
		activity = controller.get();
		switcher = activity.findViewById(R.id.switcher);
		frame = Bitmap.createBitmap(switcher.getWidth(), switcher.getHeight(), Bitmap.Config.ARGB_8888);
		scale = Math.min(switcher.getWidth() / 800f, switcher.getHeight() / 1280f);
		dx = Math.round((switcher.getWidth() / scale - 800) / 2);
		dy = Math.round((switcher.getHeight() / scale - 1280) / 2);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(switcher).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, switcher.getWidth(), switcher.getHeight());
		}
		waitMs(0);
	}

	/** The user leaves: the surface goes, the activity stops and is destroyed. */
	void finish() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(switcher).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		controller.pause().stop().destroy();
	}

	/** A touch on the screen: a showing dialog takes it, else the switcher. */
	void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		AlertDialog dialog = dialog();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
			if (dialog != null) {
				dialog.dispatchTouchEvent(event);
			} else {
				switcher.dispatchTouchEvent(event);
			}
		}
		waitMs(0);
	}

	boolean key(int keyCode) {
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitMs(0);
		return handled;
	}

	/** Three strong jolts, 150 ms apart. */
	void shake() {
		for (int i = 0; i < 3; i++) {
			shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 25f, 25f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			waitMs(150);
		}
	}

	/**
	 * Lets ms of the device's time pass, drawing a frame every FRAME_MS and one at the end. Both
	 * clocks move: the looper's, and the wall clock that the puzzle's timer reads.
	 */
	void waitMs(long ms) {
		long start = System.currentTimeMillis();
		for (long passed = 0; passed < ms; ) {
			long step = Math.min(ms - passed, FRAME_MS);
			passed += step;
			try {
				Thread.sleep(Math.max(0, start + passed - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(step));
			draw();
		}
		shadowOf(getMainLooper()).idle();
		draw();
	}

	void draw() {
		frame.eraseColor(0xff000000);
		switcher.drawFrame(new Canvas(frame));
	}

	/** Taps where the intro's Start button settles, at 6/7 of the screen's height. */
	void tapStart() {
		tap(switcher.getWidth() / 2, switcher.getHeight() * 6 / 7);
	}

	/** Taps Start once it has slid in, and waits for the curtain to open on the menu. */
	void toMenu() {
		waitMs(900);
		tapStart();
		waitMs(700);
	}

	/** Whether the frame's pixel is the given colour, give or take the 16-bit screens' rounding. */
	boolean shows(int x, int y, int rgb) {
		int pixel = frame.getPixel(x, y);
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) > 10) {
				return false;
			}
		}
		return true;
	}

	/** Where the art's x shows on the screen. */
	int screenX(int x) {
		return Math.round((x + dx) * scale);
	}

	/** Where the art's y shows on the screen. */
	int screenY(int y) {
		return Math.round((y + dy) * scale);
	}

	/** Whether menu item i shows the given colour (sampled above the star cursor). */
	boolean item(int i, int rgb) {
		return item(i, 15, rgb);
	}

	/** Whether menu item i shows the given colour y art pixels below its top, at its middle. */
	boolean item(int i, int y, int rgb) {
		int[] coords = activity.getResources().getIntArray(R.array.menuItemsCoord);
		return shows(screenX(coords[i * 2] + 60), screenY(coords[i * 2 + 1] + y), rgb);
	}

	void tapItem(int i) {
		int[] coords = activity.getResources().getIntArray(R.array.menuItemsCoord);
		tap(screenX(coords[i * 2] + 60), screenY(coords[i * 2 + 1] + 60));
	}

	/** The centres of the ten places where puzzle n can have a difference, in the upper half, in the art's pixels. */
	int[][] places(int n) throws Exception {
		int[] coords = activity.getResources().getIntArray(R.array.class.getField("piecescoord" + n).getInt(null));
		int[][] places = new int[10][];
		for (int k = 0; k < 10; k++) {
			places[k] = new int[] {coords[k * 2] + 30, coords[k * 2 + 1] + 40 + 30};
		}
		return places;
	}

	/**
	 * Taps every place of puzzle n, half art pixels lower (600 taps the lower half), letting each
	 * mark's animation end; returns how many were found.
	 */
	int tapAllPlaces(int n, int half) throws Exception {
		int found = 0;
		for (int[] place : places(n)) {
			if (((DifferencesScreen) switcher.mScreens[2]).m_popup != null) {
				break;
			}
			int x = screenX(place[0]);
			tap(x, screenY(place[1] + half));
			waitMs(800);
			if (shows(x, screenY(place[1]), FOUND) && shows(x, screenY(place[1] + 600), FOUND)) {
				found++;
			}
		}
		return found;
	}

	static final int FOUND = 0x2ecc40;

	/** The dialog showing, or null. */
	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Types into the showing dialog's field; with no dialog there is nowhere to type. */
	void type(String text) {
		if (dialog() != null) {
			findEditText(dialog().getWindow().getDecorView()).setText(text);
		}
	}

	/** Presses a button of the showing dialog, if one shows. */
	void press(int button) {
		if (dialog() != null) {
			dialog().getButton(button).performClick();
		}
		waitMs(0);
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
