/*
 * Builds a switcher on a context whose Resources throw OutOfMemoryError when one confetti drawable
 * is opened. It hosts only an EndgamePopup and drives it through sizing, winning, one draw and
 * unload. It passes if none of these steps throws.
 */
package com.brarezo.myfirstdifferencespirates;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The won popup when its confetti cannot all be decoded. */
@RunWith(RobolectricTestRunner.class)
public class EndgamePopupTest {

	@Test
	public void confettiThatRunOutOfMemoryPartwayAreLeftOut() {
		Context app = RuntimeEnvironment.getApplication();
		// Reports plenty of free memory, so the popup tries to decode its confetti and meets the
		// error partway through.
		Device.freeMemory();
		Resources real = app.getResources();
		Resources outOfMemory = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id, TypedValue value) {
				// Only this one drawable fails; the others open normally.
				if (id == R.drawable.confetti_blanc_02) {
					throw new OutOfMemoryError();
				}
				return super.openRawResource(id, value);
			}
		};
		ScreenSwitcher switcher = new ScreenSwitcher(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return outOfMemory;
			}
		}, null);
		EndgamePopup popup = new EndgamePopup(switcher);
		switcher.mScreens = new Screen[] {popup};
		// The holder is not used here; this sets the size to 800 x 1280 and loads and inits the
		// popup. No render thread exists, so the frame is drawn directly below.
		switcher.surfaceChanged(null, 0, 800, 1280);
		popup.displayWon();
		popup.doDraw(new Canvas(Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888)));
		popup.unload();
	}
}
