/*
 * Shows the end-of-game popup over the game canvas. displayWon or displayLost decodes a background
 * bitmap downsampled to the canvas size, computes a uniform scale and centring offsets, and
 * records the start time that doDraw and onTouchEvent measure from. On a win with enough free
 * memory, three confetti frame sequences are decoded and drawn sweeping down over 90 random
 * positions for four seconds, and the background fades in after two seconds. A loss fades the
 * background in at once. Touches after the two-second mark go to the listener, and unload recycles
 * every bitmap.
 */
package com.brarezo.myfirstdifferencespirates;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class EndgamePopup implements Screen {
	
	public interface PopupListener {
		abstract void onButtonClicked();
	}
	
	private static final long POPUP_ANIM_DURATION = 800;
	/**
	 * Delay in ms before a win's background starts fading in; onTouchEvent also ignores touches
	 * until this much time has passed, for wins and losses alike.
	 */
	private static final long POPUP_ANIM_START = 2000;
	private static final long CONFETTIS_ANIM_DURATION = 4000;
	/**
	 * 90 confetti positions, split into three equal groups of 30, one group per frame sequence.
	 */
	private static final int NUM_ITEMS = 90;
	private static final int NUM_ITEMS_1 = NUM_ITEMS / 3;
	private static final int NUM_ITEMS_2 = NUM_ITEMS / 3;
	private static final int NUM_ITEMS_3 = NUM_ITEMS / 3;
	/**
	 * 15 * 1024 * 1024 = 15,728,640 bytes of available system memory are needed before confetti
	 * frames are decoded.
	 */
	private static final long MEMORY_THRESHOLD_FOR_CONFETTIS = 15 * 1024 * 1024;

	private PopupListener mListener;
	/**
	 * Clock value from AnimationUtils, set by displayWon/displayLost; doDraw and onTouchEvent
	 * subtract it to get the elapsed ms.
	 */
	private long mTransitionTime;
	
	private final ScreenSwitcher m_parent;
	
	private boolean m_won;
	private boolean m_confettis;
	private Point[] m_positions;
	private Bitmap m_background;
	private Bitmap[] m_model1, m_model2, m_model3;
	/**
	 * One frame index shared by all three confetti sequences, advanced once per doDraw call rather
	 * than by elapsed time.
	 */
	private int m_frameIdx;

	private float m_scale;
	/**
	 * Offsets in unscaled background pixels, because drawing happens after canvas.scale(m_scale).
	 */
	private int m_deltaX, m_deltaY;

	private final Paint mPaint;

	public EndgamePopup(ScreenSwitcher parent) {
		m_parent = parent;
		// A copy of the parent's paint, so the fade's setAlpha calls leave m_parent.mPaint
		// unchanged.
		mPaint = new Paint(m_parent.mPaint);
	}
	
	@Override
	public void init() {
	}

	@Override
	public void load() {
	}

	public void displayWon() {
		int cvWidth = m_parent.getActualWidth();
		int cvHeight = m_parent.getActualHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image bounds, so inSampleSize can be chosen before the real
		// decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.wonpop, options);
		options.inSampleSize = ScreenSwitcher.calculateInSampleSize(options, cvWidth, cvHeight);
		options.inJustDecodeBounds = false;
		m_background = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.wonpop, options);
		m_background.prepareToDraw();
		// Taking the smaller ratio fits the whole image on screen. Example: a 1280x720 canvas and
		// a 1000x500 bitmap give min(1.28, 1.44) = 1.28, deltaX = (1000 - 1000) / 2 = 0, deltaY =
		// (562.5 - 500) / 2 = 31.25, rounded to 31.
		m_scale = Math.min((float)cvWidth / m_background.getWidth(), (float)cvHeight / m_background.getHeight());
		m_deltaX = Math.round(((cvWidth / m_scale) - m_background.getWidth()) / 2);
		m_deltaY = Math.round(((cvHeight / m_scale) - m_background.getHeight()) / 2);
		
		m_positions = new Point[NUM_ITEMS];
		for (int i = 0; i < NUM_ITEMS; ++i)
			m_positions[i] = new Point((int)(Math.random() * m_background.getWidth()) + m_deltaX, (int)(Math.random() * m_background.getHeight()) + m_deltaY);
		m_frameIdx = 0;
		// Confetti frames are decoded only when none are loaded, so later wins reuse them and
		// m_confettis keeps its earlier value.
		if (m_model1 == null) {
			ActivityManager activityManager = (ActivityManager)m_parent.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo );
			try {
				m_confettis = (memoryInfo.availMem > MEMORY_THRESHOLD_FOR_CONFETTIS);
				if (m_confettis) {
					Resources res = m_parent.getResources();
					Class resarray = R.array.class;
					// The arrays are looked up by field name through reflection; a missing name
					// throws, lands in the catch below and disables confetti.
					TypedArray temp1 = res.obtainTypedArray(resarray.getField("confettis1").getInt(null));
					TypedArray temp2 = res.obtainTypedArray(resarray.getField("confettis2").getInt(null));
					TypedArray temp3 = res.obtainTypedArray(resarray.getField("confettis3").getInt(null));
					
					m_model1 = new Bitmap[temp1.length()];
					for (int i = 0; i < m_model1.length; ++i)
						m_model1[i] = BitmapFactory.decodeResource(res, temp1.getResourceId(i, -1), options);
					m_model2 = new Bitmap[temp2.length()];
					for (int i = 0; i < m_model2.length; ++i)
						m_model2[i] = BitmapFactory.decodeResource(res, temp2.getResourceId(i, -1), options);
					m_model3 = new Bitmap[temp3.length()];
					for (int i = 0; i < m_model3.length; ++i)
						m_model3[i] = BitmapFactory.decodeResource(res, temp3.getResourceId(i, -1), options);
					temp1.recycle();
					temp2.recycle();
					temp3.recycle();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// Partly decoded confettis are left out: none are drawn, and the next win tries again.
				m_confettis = false;
				m_model1 = m_model2 = m_model3 = null;
			}

		}
		m_won = true;
		mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
	}
	
	public void displayLost() {
		int cvWidth = m_parent.getActualWidth();
		int cvHeight = m_parent.getActualHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.lostpop, options);
		options.inSampleSize = ScreenSwitcher.calculateInSampleSize(options, cvWidth, cvHeight);
		options.inJustDecodeBounds = false;
		m_background = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.lostpop, options);
		m_background.prepareToDraw();
		m_scale = Math.min((float)cvWidth / m_background.getWidth(), (float)cvHeight / m_background.getHeight());
		m_deltaX = Math.round(((cvWidth / m_scale) - m_background.getWidth()) / 2);
		m_deltaY = Math.round(((cvHeight / m_scale) - m_background.getHeight()) / 2);
		m_won = false;
		mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
	}
	
	@Override
	public void doDraw(Canvas canvas) {
		int state = canvas.save();
		canvas.scale(m_scale, m_scale);
		// Held as a float so the ratio divisions below yield fractions.
		float time = AnimationUtils.currentAnimationTimeMillis() - mTransitionTime;
		if (m_won) {
			// draw confettis!
			if (m_confettis && time < CONFETTIS_ANIM_DURATION) {
				// vertical offset goes from -1 to 1 background heights over the animation
				float cur = 2 * time / CONFETTIS_ANIM_DURATION - 1;
				int state2 = canvas.save();
				canvas.translate(0.0f, m_background.getHeight() * cur);
				// i carries over between loops: positions 0-29 use m_model1, 30-59 use m_model2,
				// and 60-89 use m_model3.
				int i;
				for (i = 0; i < NUM_ITEMS_1; ++i)
					canvas.drawBitmap(m_model1[m_frameIdx], m_positions[i].x, m_positions[i].y, m_parent.mPaint);
				for (; i < NUM_ITEMS_1 + NUM_ITEMS_2; ++i)
					canvas.drawBitmap(m_model2[m_frameIdx], m_positions[i].x, m_positions[i].y, m_parent.mPaint);
				for (; i < NUM_ITEMS_1 + NUM_ITEMS_2 + NUM_ITEMS_3; ++i)
					canvas.drawBitmap(m_model3[m_frameIdx], m_positions[i].x, m_positions[i].y, m_parent.mPaint);
				// Wraps on m_model1's length while indexing all three sequences, so m_model2 and
				// m_model3 need at least as many frames.
				m_frameIdx = (m_frameIdx + 1) % m_model1.length;
				canvas.restoreToCount(state2);
			}
			// Example: at time 2400 the fade has run 400 of 800 ms, giving ratio 0.5 and alpha
			// Math.round(127.5) = 128.
			if (time < POPUP_ANIM_START)
				mPaint.setAlpha(0);
			else {
				time -= POPUP_ANIM_START;
				if (time < POPUP_ANIM_DURATION) {
					float ratio = time / POPUP_ANIM_DURATION;
					mPaint.setAlpha(Math.round(255.0f * ratio));
				} else
					mPaint.setAlpha(255);
			}
			canvas.drawBitmap(m_background, m_deltaX, m_deltaY, mPaint);
		} else {
			// A loss fades in from the first frame: at time 200, ratio 0.25 gives alpha 64.
			if (time < POPUP_ANIM_DURATION) {
				float ratio = time / POPUP_ANIM_DURATION;
				mPaint.setAlpha(Math.round(255.0f * ratio));
			} else
				mPaint.setAlpha(255);
			canvas.drawBitmap(m_background, m_deltaX, m_deltaY, mPaint);
		}
		canvas.restoreToCount(state);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any action type counts once 2000 ms have passed, so each event of a gesture after that
		// point calls the listener.
		if (AnimationUtils.currentAnimationTimeMillis() - mTransitionTime > POPUP_ANIM_START) {
			if (mListener != null)
				mListener.onButtonClicked();
			return true;
		}
		return false;
	}

	public void setListener(PopupListener listener) {
		mListener = listener;
	}

	@Override
	public void unload() {
		// Fields are nulled after recycling, so a second unload is harmless and the next
		// displayWon decodes the confetti again.
		if (m_background != null) {
			m_background.recycle();
			m_background = null;
		}
		if (m_model1 != null) {
			for (int i = 0; i < m_model1.length; ++i)
				m_model1[i].recycle();
			m_model1 = null;
		}
		if (m_model2 != null) {
			for (int i = 0; i < m_model2.length; ++i)
				m_model2[i].recycle();
			m_model2 = null;
		}
		if (m_model3 != null) {
			for (int i = 0; i < m_model3.length; ++i)
				m_model3[i].recycle();
			m_model3 = null;
		}
	}

}
