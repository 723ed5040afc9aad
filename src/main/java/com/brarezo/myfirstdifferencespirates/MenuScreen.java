/*
 * Draws and runs a level-selection menu: a set of puzzle items placed from integer-array
 * resources, a row of difficulty buttons, a more-games button and a pulsing star cursor over the
 * next playable item. The constructor reads item positions and builds their bounding box. load()
 * decodes bitmaps, picks one scale that fits the background to the canvas, shifts the items and
 * pre-renders the fixed parts into mStaticBackground. redraw() adds the selected difficulty and
 * each item's state into mStaticForeground, but only when mRedrawNeeded is set. doDraw() copies
 * that layer every frame and adds the help panel and cursor. Touches are mapped back to unscaled
 * coordinates and reported through MenuListener. Per-difficulty completion is kept in each
 * MenuItem and saved as one bitmask per item.
 */
package com.brarezo.myfirstdifferencespirates;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class MenuScreen implements Screen  {

	/**
	 * Bit flags for one item's completion per difficulty in the saved int; for example, easy and
	 * hard completed give 1 | 4 = 5.
	 */
	private static final int EASY_MASK = 1 << 0;
	private static final int MEDIUM_MASK = 1 << 1;
	private static final int HARD_MASK = 1 << 2;
	/**
	 * setLocked never touches items with an index below this, so those items stay unlocked.
	 */
	private static final int UNLOCKED_LEVELS = 2;
	/**
	 * These resource names are looked up by reflection on R.array at run time; if an array is
	 * renamed without changing the string, getField throws.
	 */
	private static final String MENU_ITEM_COORD_RES = "menuItemsCoord";
	private static final String MENU_COMPLETED_RES = "menuItemsCompleted";
	private static final String DIFFICULTY_ITEMS_RES = "difficultyItems";
	private static final String DIFFICULTY_ITEMS_SELECTED_RES = "difficultyItemsSelected";
	private static final String DIFFICULTY_ITEMS_COORD_RES = "difficultyItemsCoord";
	private static final String COMPLETED_PREF_PUZZLE_PREFIX = "puzzleCompleted";
	/**
	 * Items with an index up to this are available, and the item at this index draws as cursored.
	 * The value can reach mItems.length, and doDraw checks for that.
	 */
	private int m_cursorIdx;
	private final ScreenSwitcher mParent;
	/**
	 * Per difficulty, whether items 0 to 9 are all completed; isAvailable uses this to gate items
	 * 10, 11 and 12.
	 */
	private boolean m_wholeLevelCompleted[] = new boolean[Constants.LEVELS];
	private final MenuItem mItems[];
	/**
	 * Selected difficulty; it indexes m_diffCoords and chooses which level setCompleted marks.
	 */
	private int m_level;
	/**
	 * Uniform factor from background pixels to canvas pixels. Every stored coordinate is in
	 * unscaled background units.
	 */
	private float m_scale;
	private final Rect m_diffCoords[];
	private Bitmap m_unavailable;
	private Bitmap m_unavailable10;
	private Bitmap m_unavailable11;
	private Bitmap m_unavailable12;
	/**
	 * Set by each state change; the next doDraw rebuilds mStaticForeground.
	 */
	private boolean mRedrawNeeded;
	private Bitmap m_cursored;
	private Bitmap m_locked;
	private Bitmap m_easyCompleted;
	private Bitmap m_mediumCompleted;
	private Bitmap m_hardCompleted;
	private final Paint mPaint;
	private final StarCursor mCursor;
	private Bitmap mStaticForeground;
	private Canvas mStaticForegroundCanvas;
	private Bitmap mStaticBackground;
	private Bitmap mHelpPanel;
	private Point mHelpPanelCoords[];
	private Point mHelpTextCoords[];
	private StaticLayout mHelpText[];
	/**
	 * At most one help panel is drawn, checked in the order 10, 11, 12; any ACTION_DOWN clears all
	 * three.
	 */
	private boolean mShowHelp10;
	private boolean mShowHelp11;
	private boolean mShowHelp12;
	/**
	 * Bounding box of all items in unscaled coordinates, built in the constructor and then made
	 * symmetric.
	 */
	private final Rect mMenuBox;
	private Rect mMoreCoords;
	private MenuListener m_listener;

	
	public interface MenuListener {
		void onMenuItemActivated(int index);
		void onLockedContentPressed ();
	}
	
	
	
	/**
	 * Item count is half the number of coordinates, so 26 ints give 13 items. load() indexes items
	 * 10 to 12, so at least 13 are needed. A failed reflective lookup throws out of the
	 * constructor.
	 */
	public MenuScreen (final ScreenSwitcher parent) throws Exception {
		this.mParent = parent;
		mPaint = mParent.mPaint;
		final Resources res = mParent.getResources();
		final TypedArray menuItemCompleted = res.obtainTypedArray(R.array.class.getField(MENU_COMPLETED_RES).getInt(null));
		final int [] menuItemCoords = res.getIntArray(R.array.class.getField(MENU_ITEM_COORD_RES).getInt(null));
		mItems = new MenuItem[menuItemCoords.length / 2];
		mCursor = new StarCursor(R.drawable.star);
		// Starts inverted so that the first item's min and max replace these values.
		mMenuBox = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
		for (int i = 0; i < mItems.length; i++) {
			mItems[i] = new MenuItem(menuItemCompleted.getResourceId(i, -1),i, menuItemCoords[i * 2],menuItemCoords[i * 2 + 1]);
			mMenuBox.left = Math.min(mMenuBox.left, mItems[i].getPositionX());
			mMenuBox.top = Math.min(mMenuBox.top, mItems[i].getPositionY());
			mMenuBox.right = Math.max(mMenuBox.right, mItems[i].getPositionX() + mItems[i].getWidth());
			mMenuBox.bottom = Math.max(mMenuBox.bottom, mItems[i].getPositionY() + mItems[i].getHeight());
		}
		
		// for symetry
		mMenuBox.right = mMenuBox.right + mMenuBox.left;
		// After this step, right holds the rightmost edge plus the left margin and left is 0. For
		// items spanning x=40..600, right becomes 640; load() then shifts by (800−640)/2 = 80 on
		// an 800-wide background, leaving margins of 120 on each side.
		mMenuBox.left = 0;
		// Filled in load() and used for hit tests and for placing the selected-difficulty overlay.
		m_diffCoords = new Rect[Constants.LEVELS];
	}
	
	
	
	

	@Override
	public void init() {}


	/**
	 * Must run before redraw, doDraw or onTouchEvent, which use the bitmaps, m_scale and the
	 * coordinates set here.
	 */
	@Override
	public void load() {
		final int cvWidth = mParent.getActualWidth();
		final int cvHeight = mParent.getActualHeight();
		final Bitmap background;
		Bitmap bitmap;
		final Canvas c;
		final Resources res = mParent.getResources();
		int shiftX;
		int shiftY;
		int id;
		int sc;
		
		// RGB_565 has no alpha channel, which is enough for an opaque full-canvas layer.
		mStaticBackground = Bitmap.createBitmap(cvWidth, cvHeight, Bitmap.Config.RGB_565);
		c = new Canvas(mStaticBackground);
		mCursor.load();
		m_unavailable = BitmapFactory.decodeResource(res, R.drawable.unavailable);
		m_unavailable10 = BitmapFactory.decodeResource(res, R.drawable.unavailable10);
		m_unavailable11 = BitmapFactory.decodeResource(res, R.drawable.unavailable11);
		m_unavailable12 = BitmapFactory.decodeResource(res, R.drawable.unavailable12);
		m_cursored = BitmapFactory.decodeResource(res, R.drawable.next);
		m_locked = BitmapFactory.decodeResource(res, R.drawable.locked);
		m_easyCompleted = BitmapFactory.decodeResource(res, R.drawable.easy_completed);
		m_mediumCompleted = BitmapFactory.decodeResource(res, R.drawable.medium_completed);
		m_hardCompleted = BitmapFactory.decodeResource(res, R.drawable.hard_completed);
		
		for (int i = 0; i < mItems.length; i++) {
			mItems[i].load();
		}
		
		// background
		background = BitmapFactory.decodeResource(res, R.drawable.menu);
		// Fit scale: a 1280x720 canvas and an 800x480 background give min(1.6, 1.5) = 1.5.
		this.m_scale = Math.min((float)cvWidth / background.getWidth(), (float)cvHeight / background.getHeight());
		// Unscaled offset that centres the background area: (1280/1.5 − 800)/2 ≈ 26.7, rounded to
		// 27; shiftY is (480 − 480)/2 = 0.
		shiftX = Math.round(((float)cvWidth / m_scale - background.getWidth()) / 2f);
		shiftY = Math.round(((float)cvHeight / m_scale - background.getHeight()) / 2f);
		for (int i = 0; i < mItems.length; i++) {
			// shift starts from the initial coordinates, so calling load() again does not pile up
			// offsets.
			mItems[i].shift((background.getWidth() - mMenuBox.right) / 2 + shiftX, shiftY);
		}
		// The background is stretched to the whole canvas, so its aspect ratio can change, while
		// the scaled overlays below keep theirs.
		c.drawBitmap(background, null, new Rect(0, 0, cvWidth, cvHeight), mPaint);
		
		// Until restoreToCount, drawing uses unscaled background coordinates.
		sc = c.save();
		c.scale(m_scale, m_scale);

		// more games
		bitmap = BitmapFactory.decodeResource(res, R.drawable.moregames);
		mMoreCoords = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Centred horizontally, with its bottom edge at the visible unscaled height: 720/1.5 = 480
		// minus the bitmap height.
		mMoreCoords.offset((background.getWidth() - bitmap.getWidth()) / 2 + shiftX, Math.round((float) cvHeight / m_scale) - bitmap.getHeight());
		c.drawBitmap(bitmap, mMoreCoords.left, mMoreCoords.top, mPaint);
		bitmap.recycle();
		
		// difficulty
		bitmap = BitmapFactory.decodeResource(res, R.drawable.difficulty_bck);
		c.drawBitmap(bitmap, 0, 0, mPaint);
		bitmap.recycle();
		// A failure here is only printed and loading continues.
		try {
			final TypedArray diffItems = res.obtainTypedArray(R.array.class.getField(DIFFICULTY_ITEMS_RES).getInt(null));
			final int diffItemCoords[] = res.getIntArray(R.array.class.getField(DIFFICULTY_ITEMS_COORD_RES).getInt(null));
			for (int i = 0; i < m_diffCoords.length; i++) {
				id = diffItems.getResourceId(i, -1);
				bitmap = BitmapFactory.decodeResource(res, id);
				m_diffCoords[i] = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				m_diffCoords[i].offset(diffItemCoords[i * 2], diffItemCoords[i * 2 + 1]);
				// Unselected difficulty buttons become part of the static layer; redraw overlays
				// only the selected one.
				c.drawBitmap(bitmap, m_diffCoords[i].left, m_diffCoords[i].top, mPaint);
				bitmap.recycle();
			}
			diffItems.recycle();
		}
		catch (final Throwable t) {
			t.printStackTrace();
		}
		
		// title
		bitmap = BitmapFactory.decodeResource(res, R.drawable.menu_title);
		// The title sits two thirds of the free width across, at the top of the visible area.
		c.drawBitmap(bitmap, (background.getWidth() - bitmap.getWidth()) * 2 / 3 + shiftX, shiftY, mPaint);
		bitmap.recycle();
		background.recycle();
		
		c.restoreToCount(sc);
		
		// prepare help panels
		mHelpPanel = BitmapFactory.decodeResource(res, R.drawable.help_panel);
		final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		tp.setTextSize(18.0f);
		// Text width is the panel width minus 42 px padding on each side and 10 px more; the text
		// origin is 42,40 inside the panel.
		final int tw = mHelpPanel.getWidth() - 42 * 2 - 10;
		mHelpText = new StaticLayout[] {
				new StaticLayout(res.getText(R.string.info10), tp, tw, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false),
				new StaticLayout(res.getText(R.string.info11), tp, tw, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false),
				new StaticLayout(res.getText(R.string.info12), tp, tw, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false),
		};
		
		// Each panel's bottom edge meets the top of item 10, 11 or 12. This uses shifted
		// positions, so it must follow the shift loop.
		mHelpPanelCoords = new Point[] {
				new Point(mItems[10].getPositionX(), mItems[10].getPositionY() - mHelpPanel.getHeight()),
				new Point(mItems[11].getPositionX(), mItems[11].getPositionY() - mHelpPanel.getHeight()),
				new Point(mItems[12].getPositionX(), mItems[12].getPositionY() - mHelpPanel.getHeight()),
		};
		
		mHelpTextCoords = new Point[mHelpPanelCoords.length];
		for (int i = 0; i < mHelpTextCoords.length; i++) {
			mHelpTextCoords[i] = new Point(mHelpPanelCoords[i].x + 42, mHelpPanelCoords[i].y + 40);
		}
		
		
		// A separate layer lets redraw copy the static background and add only the changing parts.
		mStaticForeground = Bitmap.createBitmap(cvWidth, cvHeight, Bitmap.Config.RGB_565);
		mStaticForegroundCanvas = new Canvas(mStaticForeground);
		mRedrawNeeded = true;
	}

	
	
	
	
	/**
	 * Decodes the selected-difficulty overlay on each rebuild. Resetting the cursor's start time
	 * restarts the star pulse after every rebuild.
	 */
	private void redraw() {
		final Resources res = mParent.getResources();
		final Canvas c = mStaticForegroundCanvas;

		c.drawBitmap(mStaticBackground, 0.0f, 0.0f, mPaint);

		int sc;

		sc = c.save();

		c.scale(m_scale, m_scale);
		
		// selected difficulty
		try {
			Bitmap bitmap;
			final TypedArray diffItems = res.obtainTypedArray(R.array.class.getField(DIFFICULTY_ITEMS_SELECTED_RES).getInt(null));
			bitmap = BitmapFactory.decodeResource(res, diffItems.getResourceId(m_level, -1));
			c.drawBitmap(bitmap, m_diffCoords[m_level].left, m_diffCoords[m_level].top, mPaint);
			bitmap.recycle();
			diffItems.recycle();
		}
		catch (final Throwable t) {
			t.printStackTrace();
		}
		
		// menu items
		for (int i = 0; i < mItems.length; i++) {
			mItems[i].draw(c);
		}
		
		c.restoreToCount(sc);
		mCursor.m_initAnimTime = AnimationUtils.currentAnimationTimeMillis();
		mRedrawNeeded = false;
	}
	
	
	
	
	@Override
	public void doDraw(final Canvas canvas) {
		int sc;
		int sv;
		
		if (mRedrawNeeded) {
			redraw();
		}
		
		// The foreground covers the whole canvas, so nothing from earlier frames remains.
		canvas.drawBitmap(mStaticForeground, 0.0f, 0.0f, mPaint);

		sc = canvas.save();
		canvas.scale(m_scale, m_scale);

		if (mShowHelp10) {
			canvas.drawBitmap(mHelpPanel, mHelpPanelCoords[0].x, mHelpPanelCoords[0].y, mPaint);
			sv = canvas.save();
			canvas.translate(mHelpTextCoords[0].x, mHelpTextCoords[0].y);
			mHelpText[0].draw(canvas);
			canvas.restoreToCount(sv);
		}
		else if (mShowHelp11) {
			canvas.drawBitmap(mHelpPanel, mHelpPanelCoords[1].x, mHelpPanelCoords[1].y, mPaint);
			sv = canvas.save();
			canvas.translate(mHelpTextCoords[1].x, mHelpTextCoords[1].y);
			mHelpText[1].draw(canvas);
			canvas.restoreToCount(sv);
		}
		else if (mShowHelp12) {
			canvas.drawBitmap(mHelpPanel, mHelpPanelCoords[2].x, mHelpPanelCoords[2].y, mPaint);
			sv = canvas.save();
			canvas.translate(mHelpTextCoords[2].x, mHelpTextCoords[2].y);
			mHelpText[2].draw(canvas);
			canvas.restoreToCount(sv);
		}

		// The position centres one star-sized box on the item; StarCursor's 2x2 grid then extends
		// right and down from it.
		if (m_cursorIdx < mItems.length && !mItems[m_cursorIdx].isLocked() && mItems[m_cursorIdx].isAvailable()) {
			mCursor.draw(canvas, mItems[m_cursorIdx].getPositionX() + (mItems[m_cursorIdx].getWidth() - mCursor.getWidth()) / 2, mItems[m_cursorIdx].getPositionY() + (mItems[m_cursorIdx].getHeight() - mCursor.getHeight()) / 2);
		}
		
		canvas.restoreToCount(sc);
	}

	
	
	
	
	/**
	 * A locked item draws the locked bitmap, hides the cursor and, when touched, reports
	 * onLockedContentPressed.
	 */
	public void setLocked(final boolean lock) {
		for (int i = UNLOCKED_LEVELS; i < mItems.length; i++) {
			mItems[i].setLocked(lock);
		}
		mRedrawNeeded = true;
	}
	
	
	
	
	public void setListener(final MenuListener listener) {
		this.m_listener = listener;
	}
	
	
	
	
	/**
	 * Only ACTION_DOWN is handled. A touch at 300,150 with scale 1.5 maps to 200,100 in item
	 * coordinates.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int eventaction = event.getAction();
		final int x = Math.round(event.getX() / m_scale);
		final int y = Math.round(event.getY() / m_scale);

		switch (eventaction) {
		
		case MotionEvent.ACTION_DOWN:{
			// While a help panel is shown, a touch only closes it.
			if (mShowHelp10 || mShowHelp11 || mShowHelp12) {
				mShowHelp10 = false;
				mShowHelp11 = false;
				mShowHelp12 = false;
				return true;
			}
			
			for (int i = 0; i < mItems.length; i++) {
				final int itemX = mItems[i].getPositionX();
				final int itemY = mItems[i].getPositionY();
				
				// The bounds are strict, so a touch exactly on an item's border misses it.
				if (x > itemX && y > itemY && x < mItems[i].getWidth() + itemX && y < mItems[i].getHeight() + itemY) {
					if (!mItems[i].isLocked()) {
						if (mItems[i].isAvailable()) {
							if (m_listener != null) {
								m_listener.onMenuItemActivated(i);
							}
							return true;
						}
						else if (i == 10) {
							mShowHelp10 = true;
							return true;
						}
						else if (i == 11) {
							mShowHelp11 = true;
							return true;
						}
						else if (i == 12) {
							mShowHelp12 = true;
							return true;
						}
						// Unavailable items other than 10 to 12 consume nothing and end the search
						// with false.
						return false;
					}
					else {
						// A locked hit reports but does not return, so the difficulty and
						// more-games tests still run.
						if (m_listener != null) {
							m_listener.onLockedContentPressed();
						}
					}
				}
			}
			
			// difficulties
			for (int i = 0; i < m_diffCoords.length; i++) {
				// Choosing a difficulty changes the overlay and which level later setCompleted
				// calls mark.
				if (m_diffCoords[i].contains(x, y)) {
					m_level = i;
					mRedrawNeeded = true;
					return true;
				}
			}
			
			// more games
			if (mMoreCoords.contains(x, y)) {
				if (m_listener != null) {
					// -1 tells the listener that the more-games button was pressed rather than an
					// item.
					m_listener.onMenuItemActivated(-1);
				}
				return true;
			}
			return false;
		}

		}
		return false;
	}

	
	
	
	/**
	 * Clears the cursor and the whole-level flags but leaves each item's completion flags as they
	 * were.
	 */
	public void reset() {
		m_cursorIdx = 0;
		for (int i = 0; i < Constants.LEVELS; i++) {
			m_wholeLevelCompleted[i] = false;
		}
		mRedrawNeeded = true;
	}
	
	
	
	
	public int getDifficulty() {
		return m_level;
	}

	
	
	
	/**
	 * No range check: level must be a valid index into m_diffCoords and the completion arrays.
	 */
	public void setDifficulty(final int level) {
		m_level = level;
		mRedrawNeeded = true;
	}

	
	
	
	/**
	 * If the cursor is 3, completing item 5 moves it to 6, while completing item 1 leaves it at 3.
	 * The whole-level flag is recomputed only while false, so once true it stays true until reset
	 * or restoreState.
	 */
	public void setCompleted(final int i) {
		mItems[i].setCompleted(m_level, true);
		if (i >= m_cursorIdx) {
			m_cursorIdx = i + 1;
		}
		if (!m_wholeLevelCompleted[m_level]) {
			boolean completed = true;
			for (int j = 0; j < 10; j++) {
				if (!mItems[j].isCompleted(m_level)) {
					completed = false;
					break;
				}
			}
			m_wholeLevelCompleted[m_level] = completed;
		}
		mRedrawNeeded = true;
	}

	
	
	
	/**
	 * Writes one int per item under the prefix plus index, such as puzzleCompleted4; commit writes
	 * synchronously.
	 */
	public void saveState(final SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < mItems.length; i++) {
			final int completedMask = 
					(mItems[i].isCompleted(Constants.EASY_LEVEL) ? EASY_MASK : 0) |
					(mItems[i].isCompleted(Constants.MEDIUM_LEVEL) ? MEDIUM_MASK : 0) |
					(mItems[i].isCompleted(Constants.HARD_LEVEL) ? HARD_MASK : 0);
			editor.putInt(COMPLETED_PREF_PUZZLE_PREFIX+i, completedMask);
		}
		editor.commit();
	}

	
	
	
	/**
	 * The cursor becomes the count of items with any saved flag, not the first gap; nonzero masks
	 * for items 0, 1 and 3 give 3.
	 */
	public void restoreState(final SharedPreferences prefs) {
		m_cursorIdx = 0;
		for (int i = 0; i < mItems.length; i++) {
			final int completedMask = prefs.getInt(COMPLETED_PREF_PUZZLE_PREFIX+i, 0);
			mItems[i].setCompleted(Constants.EASY_LEVEL, (completedMask & EASY_MASK) != 0);
			mItems[i].setCompleted(Constants.MEDIUM_LEVEL, (completedMask & MEDIUM_MASK) != 0);
			mItems[i].setCompleted(Constants.HARD_LEVEL, (completedMask & HARD_MASK) != 0);
			
			if (completedMask > 0) {
				m_cursorIdx++;
			}
		}
		
		boolean completed_easy = true;
		boolean completed_medium = true;
		boolean completed_hard = true;

		// One pass over items 0 to 9 checks all three levels and stops early once all three are
		// false.
		for (int j = 0; j < 10; j++) {
			if (completed_easy && !mItems[j].isCompleted(Constants.EASY_LEVEL)) {
				completed_easy = false;
				if (!completed_medium && !completed_hard) {
					break;
				}
			}
			if (completed_medium && !mItems[j].isCompleted(Constants.MEDIUM_LEVEL)) {
				completed_medium = false;
				if (!completed_easy && !completed_hard) {
					break;
				}
			}
			if (completed_hard && !mItems[j].isCompleted(Constants.HARD_LEVEL)) {
				completed_hard = false;
				if (!completed_medium && !completed_easy) {
					break;
				}
			}
		}
		
		m_wholeLevelCompleted[Constants.EASY_LEVEL] = completed_easy;
		m_wholeLevelCompleted[Constants.MEDIUM_LEVEL] = completed_medium;
		m_wholeLevelCompleted[Constants.HARD_LEVEL] = completed_hard;
		mRedrawNeeded = true;
	}
	
	
	
	
	/**
	 * After this the bitmaps are gone, so load() must run again before drawing.
	 */
	@Override
	public void unload() {
		if (mStaticBackground != null) {
			mStaticBackground.recycle();
			mStaticBackground = null;
		}
		if (mStaticForeground != null) {
			mStaticForeground.recycle();
			mStaticForeground = null;
		}
		if (m_unavailable != null) {
			m_unavailable.recycle();
			m_unavailable = null;
		}
		if (m_unavailable10 != null) {
			m_unavailable10.recycle();
			m_unavailable10 = null;
		}
		if (m_unavailable11 != null) {
			m_unavailable11.recycle();
			m_unavailable11 = null;
		}
		if (m_unavailable12 != null) {
			m_unavailable12.recycle();
			m_unavailable12 = null;
		}
		if (m_cursored != null) {
			m_cursored.recycle();
			m_cursored = null;
		}
		if (m_locked != null) {
			m_locked.recycle();
			m_locked = null;
		}
		if (m_easyCompleted != null) {
			m_easyCompleted.recycle();
			m_easyCompleted = null;
		}
		if (m_mediumCompleted != null) {
			m_mediumCompleted.recycle();
			m_mediumCompleted = null;
		}
		if (m_hardCompleted != null) {
			m_hardCompleted.recycle();
			m_hardCompleted = null;
		}
		if (mCursor != null) {
			mCursor.unload();
		}
		if (mItems != null) {
			for (int i = 0; i < mItems.length; i++) {
				mItems[i].unload();
			}
		}
	}
	
	
	
	// ==========================================================================
	// component classes
	
	
	
	
	private final class MenuItem {
		/**
		 * Drawable id of the item's normal image, decoded in load().
		 */
		private final int m_resId;
		private Bitmap m_available;
		private boolean m_isLocked;
		private final int m_width;
		private final int m_height;
		/**
		 * Position from the resource; m_coord is this plus the offset from load().
		 */
		private final Point m_initCoord;
		private final Point m_coord;
		private final int m_idx;
		/**
		 * One completion flag per difficulty index.
		 */
		private final boolean m_isCompleted[];
		
		
		
		
		/**
		 * inJustDecodeBounds reads only the size, so width and height are known before any pixels
		 * are loaded.
		 */
		public MenuItem(final int res, final int idx, final int x, final int y) {
			m_resId = res;
			
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mParent.getResources(), m_resId, opt);
			m_width = opt.outWidth;
			m_height = opt.outHeight;
			m_isCompleted = new boolean[Constants.LEVELS];
			m_idx = idx;
			m_initCoord = new Point(x, y);
			m_coord = new Point(m_initCoord);
		}
		
		
		
		
		public void load() {
			m_available = BitmapFactory.decodeResource(mParent.getResources(), m_resId);
		}
		
		
		
		
		public void unload() {
			if (m_available != null) {
				m_available.recycle();
				m_available = null;
			}
		}
		
		
		
		
		public boolean isLocked() {
			return m_isLocked;
		}




		public void setLocked(final boolean lock) {
			this.m_isLocked = lock;
		}




		/**
		 * Index 10 also needs easy finished, 11 needs easy and medium, and 12 needs all three; for
		 * example, item 11 with the cursor at 12 stays unavailable until easy and medium are both
		 * whole-level complete.
		 */
		public boolean isAvailable() {
			return m_idx <= m_cursorIdx && (m_idx < 10 || m_wholeLevelCompleted[Constants.EASY_LEVEL]) && (m_idx < 11 || m_wholeLevelCompleted[Constants.MEDIUM_LEVEL]) && (m_idx < 12 || m_wholeLevelCompleted[Constants.HARD_LEVEL]);
		}




		public boolean isCompleted(final int level) {
			return m_isCompleted[level];
		}




		public void setCompleted(final int level, final boolean value) {
			this.m_isCompleted[level] = value;
		}




		public int getPositionX() {
			return m_coord.x;
		}




		public int getPositionY() {
			return m_coord.y;
		}




		public int getWidth() {
			return m_width;
		}




		public int getHeight() {
			return m_height;
		}
		
		
		
		
		/**
		 * Always resets from the initial position, so the offset is absolute rather than added up.
		 */
		public void shift(final int dx, final int dy) {
			m_coord.set(m_initCoord.x, m_initCoord.y);
			m_coord.offset(dx, dy);
		}
		
		
		
		
		/**
		 * Priority: locked, then available, then unavailable. The cursored item shows no
		 * completion badges; other available items stack one badge per completed level.
		 */
		public void draw(final Canvas canvas) {
			if (m_isLocked) {
				canvas.drawBitmap(m_locked, m_coord.x, m_coord.y, mPaint);
			}
			else if (isAvailable()) {
				if (m_idx == m_cursorIdx) {
					canvas.drawBitmap(m_cursored, m_coord.x, m_coord.y, mPaint);
				}
				else {
					canvas.drawBitmap(m_available, m_coord.x, m_coord.y, mPaint);
					if (m_isCompleted[Constants.EASY_LEVEL]) {
						canvas.drawBitmap(m_easyCompleted, m_coord.x, m_coord.y, mPaint);
					}
					if (m_isCompleted[Constants.MEDIUM_LEVEL]) {
						canvas.drawBitmap(m_mediumCompleted, m_coord.x, m_coord.y, mPaint);
					}
					if (m_isCompleted[Constants.HARD_LEVEL]) {
						canvas.drawBitmap(m_hardCompleted, m_coord.x, m_coord.y, mPaint);
					}
				}
			}
			else {
				switch (m_idx) {
				case 10:
					canvas.drawBitmap(m_unavailable10, m_coord.x, m_coord.y, mPaint);
					break;
				case 11:
					canvas.drawBitmap(m_unavailable11, m_coord.x, m_coord.y, mPaint);
					break;
				case 12:
					canvas.drawBitmap(m_unavailable12, m_coord.x, m_coord.y, mPaint);
					break;
				default:
					canvas.drawBitmap(m_unavailable, m_coord.x, m_coord.y, mPaint);
					break;
				}
			}
		}
	}
	
	
	
	
	/**
	 * Draws one star image four times in a 2x2 grid, each copy pulsing in size with its own random
	 * phase.
	 */
	private final class StarCursor {
		/**
		 * Milliseconds for each half of the pulse; a full cycle is twice this.
		 */
		private final static long SHINE_LENGTH = 700;
		private final int m_imageId;
		private Bitmap m_image;
		private final int m_width;
		private final int m_height;
		/**
		 * Set by MenuScreen.redraw so the pulse restarts after each rebuild.
		 */
		private long m_initAnimTime;
		private final int m_timeOffsets[];
		
		
		
		
		public StarCursor(final int res) {
			m_imageId = res;
			
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mParent.getResources(), m_imageId, opt);
			m_width = opt.outWidth;
			m_height = opt.outHeight;
			// Offsets in [0, 700) keep the four stars out of step; they are fixed for the object's
			// lifetime.
			m_timeOffsets = new int[4];
			for (int i = 0; i < m_timeOffsets.length; i++) {
				m_timeOffsets[i] = (int) (Math.random() * SHINE_LENGTH);
			}
		}
		
		
		
		
		public void load() {
			m_image = BitmapFactory.decodeResource(mParent.getResources(), m_imageId);
		}
		
		
		
		
		public void unload() {
			if (m_image != null) {
				m_image.recycle();
				m_image = null;
			}
		}
		
		
		
		
		public int getWidth() {
			return m_width;
		}



		public int getHeight() {
			return m_height;
		}



		/**
		 * Needs load() first, since it reads m_image's size.
		 */
		public void draw(final Canvas c, final int x, final int y) {
			final long animTime = AnimationUtils.currentAnimationTimeMillis() - m_initAnimTime;
			final int w = m_image.getWidth(); 
			final int h = m_image.getHeight();
			float scale;
			int sc;
			long animTimeTmp;

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					sc = c.save();

					// The phase lies in [0, 1400). In the first half the scale grows from 0.5 to
					// 1.0; in the second it shrinks back. t=350 gives 0.75, and t=1050 gives 1 −
					// 350/1400 = 0.75.
					animTimeTmp = (m_timeOffsets[i * 2 + j] + animTime) % (SHINE_LENGTH * 2);
					if (animTimeTmp > SHINE_LENGTH) {
						scale = 1.0f - (float)(animTimeTmp - SHINE_LENGTH) / (SHINE_LENGTH * 2);
					}
					else {
						scale = 0.5f + (float)(animTimeTmp) / (SHINE_LENGTH * 2);
					}
					// Moves to the cell's corner plus half the shrunk margin, so each scaled star
					// stays centred in its w×h cell.
					c.translate(
							i * w + x + (w - w * scale) / 2.0f, 
							j * h + y + (h - h * scale) / 2.0f);
					c.scale(scale, scale);
					c.drawBitmap(m_image, 0, 0, mPaint);
					c.restoreToCount(sc);
				}
			}
		}
	}
}
