/*
 * Title screen. load draws the intro image once into a full-canvas bitmap and places the start
 * button in the intro image's unscaled coordinates. doDraw copies that background, then slides the
 * button up while fading it in over 800 ms, and afterwards pulses its alpha on a 1600 ms cycle. An
 * ACTION_DOWN inside the button after the intro animation notifies the listener.
 */
package com.brarezo.myfirstdifferencespirates;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class IntroScreen implements Screen {

	public interface ButtonClickedListener {
		abstract void onButtonClicked();
	}

	private static final long INTRO_ANIM_DURATION = 800;

	private ButtonClickedListener mListener;
	private long m_initAnimTime;
	private Bitmap mStaticBackground;
	private Canvas mStaticBackgroundCanvas;
	private Bitmap mStart;
	private Point mStartCoords;

	private float m_scale;

	private final ScreenSwitcher mParent;

	private final Paint mPaint;
	private final Paint mTransPaint;

	public IntroScreen(ScreenSwitcher parent) throws Exception {
		mParent = parent;
		// Shares the parent's paint object; mTransPaint is a copy, so the alpha changes in doDraw
		// do not touch the shared paint.
		mPaint = mParent.mPaint;
		mTransPaint = new Paint(mPaint);
	}

	@Override
	public void init() {
	}

	@Override
	public void load() {
		int cvWidth = mParent.getActualWidth();
		int cvHeight = mParent.getActualHeight();
		// RGB_565 has no alpha channel and uses 2 bytes per pixel, which is enough for an opaque
		// backdrop.
		mStaticBackground = Bitmap.createBitmap(cvWidth, cvHeight, Bitmap.Config.RGB_565);
		mStaticBackgroundCanvas = new Canvas(mStaticBackground);
		Resources res = mParent.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.intro);
		m_scale = Math.min((float)cvWidth / bitmap.getWidth(), (float)cvHeight / bitmap.getHeight());
		// Horizontal centring offset in unscaled pixels. Example: a 1280x720 canvas and an 800x600
		// intro give scale min(1.6, 1.2) = 1.2 and d = (1066.7 - 800) / 2, rounded to 133.
		int d = Math.round(((cvWidth / m_scale) - bitmap.getWidth()) / 2);
		// A null source rect stretches the whole intro image over the entire canvas, ignoring
		// aspect ratio, while the button keeps m_scale.
		mStaticBackgroundCanvas.drawBitmap(bitmap, null, new Rect(0, 0, cvWidth, cvHeight), mPaint);
		mStart = BitmapFactory.decodeResource(res, R.drawable.start);
		// Centres the button over the image width and puts its middle at 6/7 of the unscaled
		// canvas height; in the example that is 600 * 6 / 7 = 514 minus half the button height.
		mStartCoords = new Point((bitmap.getWidth() - mStart.getWidth()) / 2 + d, (Math.round(cvHeight / m_scale) * 6 / 7) - mStart.getHeight() / 2);
		// The intro bitmap is needed only to paint the static background, so it is freed here.
		bitmap.recycle();
		m_initAnimTime = AnimationUtils.currentAnimationTimeMillis();
	}

	@Override
	public void unload() {
		if (mStaticBackground != null) {
			mStaticBackground.recycle();
			mStaticBackground = null;
		}
		if (mStart != null) {
			mStart.recycle();
			mStart = null;
		}
	}

	@Override
	public synchronized void doDraw(Canvas canvas) {
		long delta = AnimationUtils.currentAnimationTimeMillis() - m_initAnimTime;
		// Drawn before canvas.scale, because the backdrop is already canvas-sized.
		canvas.drawBitmap(mStaticBackground, 0, 0, mPaint);
		int state = canvas.save();
		canvas.scale(m_scale, m_scale);
		if (delta < INTRO_ANIM_DURATION) {
			float ratio = delta / (float)INTRO_ANIM_DURATION;
			// Offset slides the button up from one full unscaled screen height below its spot. At
			// 400 ms the ratio is 0.5, so it sits half a screen low with alpha 127.
			int d = (int)((1.0f - ratio) * (mParent.getActualHeight() / m_scale));
			mTransPaint.setAlpha((int)(ratio * 255.0f));
			canvas.drawBitmap(mStart, mStartCoords.x, mStartCoords.y + d, mTransPaint);
		}
		else {
			// After the intro, alpha follows a triangle wave with a 1600 ms period. Example: delta
			// 2000 becomes 400, giving alpha 127; delta 2800 becomes 1200, then 400, then (1 -
			// 0.5) * 255 = 127.
			delta %= (2 * INTRO_ANIM_DURATION);
			if (delta > INTRO_ANIM_DURATION) {
				delta -= INTRO_ANIM_DURATION;
				mTransPaint.setAlpha((int)((1.0f - (delta / (float)INTRO_ANIM_DURATION)) * 255.0f));
			}
			else
				mTransPaint.setAlpha((int)((delta / (float)INTRO_ANIM_DURATION) * 255.0f));
			canvas.drawBitmap(mStart, mStartCoords.x, mStartCoords.y, mTransPaint);
		}
		canvas.restoreToCount(state);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventaction = event.getAction(); 

		// Converts the touch into the same unscaled coordinates as mStartCoords.
		int X = Math.round(event.getX() / m_scale); 
		int Y = Math.round(event.getY() / m_scale);

		switch (eventaction) {

		case MotionEvent.ACTION_DOWN: 
			// Bounds are strict, so a touch on the button's edge pixels misses, and touches during
			// the first 800 ms are ignored.
			if (AnimationUtils.currentAnimationTimeMillis() - m_initAnimTime > INTRO_ANIM_DURATION
					&& X > mStartCoords.x && Y > mStartCoords.y && X < mStart.getWidth() + mStartCoords.x && Y < mStart.getHeight() + mStartCoords.y) {
				if (mListener != null)
					mListener.onButtonClicked();
				return true;
			}
		}
		// Other actions and misses return false, leaving the event unconsumed.
		return false;
	}

	public void setListener(ButtonClickedListener listener) {
		mListener = listener;
	}

}
