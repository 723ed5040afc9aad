package com.brarezo.myfirstdifferencespirates;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: plays the game on Robolectric from a file of steps, one per line:
 * tap X Y, back, shake, wait MS, type TEXT, ok, cancel, stop. Run it with
 * mvn -B test -Dtest=Launch -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void play() throws Exception {
		// Without -Dsteps the property is null, and new File then throws NullPointerException.
		List<String> steps = Files.readAllLines(new File(System.getProperty("steps")).toPath());
		File frames = new File("target/frames");
		frames.mkdirs();
		Device device = new Device(true);
		int n = 0;
		report(device, n++, "start", frames);
		for (String step : steps) {
			// The limit of 2 keeps the rest of the line whole, so "type hello world" passes "hello
			// world". A blank line gives an empty first word and falls to default.
			String[] w = step.trim().split("\\s+", 2);
			switch (w[0]) {
				case "tap":
					// Needs two numbers: "tap 120 300" taps at x 120, y 300.
					String[] xy = w[1].split("\\s+");
					device.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
					break;
				case "back":
					device.key(KeyEvent.KEYCODE_BACK);
					break;
				case "shake":
					device.shake();
					break;
				case "wait":
					device.waitMs(Long.parseLong(w[1]));
					break;
				case "type":
					device.type(w[1]);
					break;
				case "ok":
					device.press(DialogInterface.BUTTON_POSITIVE);
					break;
				case "cancel":
					device.press(DialogInterface.BUTTON_NEGATIVE);
					break;
				case "stop":
					device.finish();
					device.start();
					break;
				default:
					// Skips the report, so n only counts steps that ran and frame names stay in
					// step.
					continue;
			}
			report(device, n++, step.trim(), frames);
		}
		System.out.println("progress: " + new TreeMap<>(device.activity.getPreferences(Context.MODE_PRIVATE).getAll()));
		System.out.println("unlock: " + device.activity.getSharedPreferences("ContentDB", Context.MODE_PRIVATE).getAll());
	}

	private static void report(Device device, int n, String step, File frames) throws Exception {
		Screen screen = device.switcher.getCurrentScreen();
		AlertDialog dialog = Device.dialog();
		System.out.printf("%02d %-12s screen=%s dialog=%s toast=%s started=%s%n", n, step,
				screen.getClass().getSimpleName(),
				dialog == null ? "-" : shadowOf(dialog).getTitle(),
				ShadowToast.getTextOfLatestToast(), lastStarted(device));
		try (FileOutputStream out = new FileOutputStream(new File(frames, String.format("%02d.png", n)))) {
			device.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static Intent lastStarted;

	private static String lastStarted(Device device) {
		// Drains the queue of started activities and keeps only the newest.
		for (Intent next; (next = shadowOf(device.activity.getApplication()).getNextStartedActivity()) != null; ) {
			lastStarted = next;
		}
		if (lastStarted == null) {
			return "-";
		}
		String sku = lastStarted.getStringExtra("sku");
		return lastStarted.getAction() + " " + (sku != null ? "sku=" + sku : lastStarted.getDataString());
	}
}
