/*
 * Shows one screen at a time out of mScreens, the one at mCurrent, and forwards drawing and
 * touches to it. A thread started in surfaceCreated locks the holder's canvas about every 16 ms
 * and calls drawFrame. drawFrame, switchScreen, surfaceChanged and onTouchEvent all lock the
 * switcher, so the thread never draws a screen while it is being swapped. mScreens must be set
 * before the surface changes, because surfaceChanged records the size and first loads the current
 * screen. Until then, drawing and touches do nothing and a switch only records the index.
 */
package com.brarezo.myfirstdifferencespirates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

/**
 * The surface every screen draws on. A thread draws frames while the surface exists; switching
 * screens unloads the current one, loads the next and opens a curtain over it.
 */
public class ScreenSwitcher extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * How long, in milliseconds, the two curtain halves take to slide fully open after a switch.
	 */
	private static final long TRANSITION_DURATION = 600;
	/**
	 * Sleep between frames, so the thread draws at most about 60 frames a second plus drawing
	 * time.
	 */
	private static final long FRAME_DELAY = 16;

	public final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public Screen[] mScreens;

	private int mCurrent;
	private boolean mLoaded;
	private int mWidth;
	private int mHeight;
	/**
	 * Starting one full duration in the past makes isAnimating false and hides the curtain before
	 * any switch.
	 */
	private long mTransitionStart = -TRANSITION_DURATION;
	private Bitmap mLeftTrans;
	private Bitmap mRightTrans;
	private Thread mThread;

	public ScreenSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public int getActualWidth() {
		return mWidth;
	}

	public int getActualHeight() {
		return mHeight;
	}

	public synchronized Screen getCurrentScreen() {
		return mScreens == null ? null : mScreens[mCurrent];
	}

	public boolean isAnimating() {
		// True for 600 ms after the last switchScreen call.
		return AnimationUtils.currentAnimationTimeMillis() - mTransitionStart < TRANSITION_DURATION;
	}

	/**
	 * Unloads the current screen and shows the given one behind the opening curtain.
	 */
	public synchronized void switchScreen(int screenIdx) {
		// While nothing is loaded yet, only the index changes, and surfaceChanged later loads and
		// inits that screen.
		if (mLoaded) {
			mScreens[mCurrent].unload();
		}
		mCurrent = screenIdx;
		if (mLoaded) {
			mScreens[mCurrent].load();
			mScreens[mCurrent].init();
		}
		// The curtain halves are decoded on the first switch and reused; release recycles and
		// nulls them, so the next switch decodes them again.
		if (mLeftTrans == null) {
			mLeftTrans = BitmapFactory.decodeResource(getResources(), R.drawable.left_trans);
			mRightTrans = BitmapFactory.decodeResource(getResources(), R.drawable.right_trans);
		}
		mTransitionStart = AnimationUtils.currentAnimationTimeMillis();
	}

	/**
	 * Draws one frame of the current screen, and the curtain while a transition runs.
	 */
	public synchronized void drawFrame(Canvas canvas) {
		if (!mLoaded) {
			return;
		}
		mScreens[mCurrent].doDraw(canvas);
		long elapsed = AnimationUtils.currentAnimationTimeMillis() - mTransitionStart;
		if (elapsed < TRANSITION_DURATION) {
			// The opening grows linearly from 0 to half the width; with width 800 and elapsed 300,
			// open is 200, so the left half spans -200..200 and the right half spans 600..1000,
			// leaving 200..600 showing the screen.
			float open = (mWidth / 2f) * elapsed / TRANSITION_DURATION;
			drawCurtain(canvas, mLeftTrans, -open);
			drawCurtain(canvas, mRightTrans, mWidth / 2f + open);
		}
	}

	private void drawCurtain(Canvas canvas, Bitmap half, float x) {
		// The save and restoreToCount pair undoes the translate and scale, so the next curtain
		// half and the next frame start untransformed.
		int sc = canvas.save();
		canvas.translate(x, 0);
		// Each half is stretched to exactly half the width and the full height, whatever the
		// bitmap's own size.
		canvas.scale(mWidth / 2f / half.getWidth(), (float) mHeight / half.getHeight());
		canvas.drawBitmap(half, 0, 0, mPaint);
		canvas.restoreToCount(sc);
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// While the curtain moves, touches are reported as unhandled and never reach the screen.
		if (!mLoaded || isAnimating()) {
			return false;
		}
		return mScreens[mCurrent].onTouchEvent(event);
	}

	/**
	 * Stops drawing and unloads every screen.
	 */
	public void release() {
		// The thread is stopped before taking the lock, because the thread waits for that lock in
		// drawFrame, and joining it while holding the lock would block forever.
		stopThread();
		synchronized (this) {
			if (mScreens != null) {
				for (Screen screen : mScreens) {
					screen.unload();
				}
			}
			// From here, drawFrame and touches do nothing until surfaceChanged loads a screen
			// again.
			mLoaded = false;
			if (mLeftTrans != null) {
				mLeftTrans.recycle();
				mRightTrans.recycle();
				mLeftTrans = mRightTrans = null;
			}
		}
	}

	/**
	 * Returns the power of two by which an image of the options' bounds can be sub-sampled and
	 * still cover reqWidth x reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Integer halving, for example 3200 x 2000 with 800 x 480 requested gives 2, then 4 (800
		// and 500 still cover), then stops at 8 because 400 < 800, returning 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		final Thread thread = new Thread("ScreenSwitcher") {
			@Override
			public void run() {
				// Runs until stopThread clears mThread; the interrupt ends a sleep that is in
				// progress.
				while (mThread == this) {
					Canvas canvas = holder.lockCanvas();
					// lockCanvas can return null while the surface is not ready, and that frame is
					// skipped.
					if (canvas != null) {
						try {
							drawFrame(canvas);
						} finally {
							// Unlocking in finally posts the canvas even if a screen's draw
							// throws, so the surface is never left locked.
							holder.unlockCanvasAndPost(canvas);
						}
					}
					try {
						Thread.sleep(FRAME_DELAY);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		mThread = thread;
		thread.start();
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Nothing can load without screens, and an unchanged size while loaded needs no reload.
		if (mScreens == null || (mLoaded && width == mWidth && height == mHeight)) {
			return;
		}
		if (mLoaded) {
			mScreens[mCurrent].unload();
		}
		mWidth = width;
		mHeight = height;
		// The same load-then-init order as switchScreen, done at the new size.
		mScreens[mCurrent].load();
		mScreens[mCurrent].init();
		mLoaded = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopThread();
	}

	private void stopThread() {
		// The field is cleared first so the loop's check fails, and the join then waits for any
		// frame in progress, so no drawing happens after this returns.
		Thread thread = mThread;
		mThread = null;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Restores the caller's interrupt flag that the interrupted join cleared.
				Thread.currentThread().interrupt();
			}
		}
	}
}
