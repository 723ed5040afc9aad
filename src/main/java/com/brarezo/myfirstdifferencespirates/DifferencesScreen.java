/*
 * Runs one spot-the-differences round drawn as two stacked copies of a background picture, scaled
 * to fit the canvas. setPuzzle stores the puzzle and level and flags a rebuild, and the next
 * doDraw calls redraw. redraw paints the picture pair, randomly chosen difference pieces, frame
 * and icons once into an offscreen bitmap, then resets score and timer. Each doDraw copies that
 * bitmap and overlays the count markers, time ticks, found marks, the animated wrong mark and any
 * popup. Touches are mapped back to picture coordinates, hit-tested against the pieces, and
 * reported to a StatusListener; load must run before the first draw, and unload frees bitmaps,
 * sounds and pieces.
 */
package com.brarezo.myfirstdifferencespirates;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class DifferencesScreen implements Screen {

  /**
   * Receives the end of a round (true when all pieces are found, false when time runs out) and
   * taps on the back button.
   */
  public interface StatusListener {
    void onCompleted(boolean won);
    void onBackPressed();
  }

  private static final String PIECES_RES_PREFIX = "pieces";
  private static final String PIECESCOORD_RES_PREFIX = "piecescoord";

  /**
   * Round length per level in ms; the -1 at easy turns the timer off, because doDraw runs it only
   * for positive values.
   */
  private static final long[] TOTAL_TIMES = { -1l, 140 * 1000l, 70 * 1000l };
  /**
   * Pieces to find per level; also the length of m_diffs.
   */
  private static final int[] TOTAL_COUNTS = { 5, 6, 7 };
  private static final int[] DIFF_ICONS = { R.drawable.lvl1, R.drawable.lvl2, R.drawable.lvl3 };
  private static final int[] COUNT_ICONS = { R.drawable.count5, R.drawable.count6, R.drawable.count7 };

  /**
   * Background pictures indexed by puzzle ID; the piece arrays are looked up by appending the same
   * ID to the prefixes above.
   */
  private static final int[] MODELS = {
    R.drawable.fond_01,
    R.drawable.fond_02,
    R.drawable.fond_03,
    R.drawable.fond_04,
    R.drawable.fond_05,
    R.drawable.fond_06,
    R.drawable.fond_07,
    R.drawable.fond_08,
    R.drawable.fond_09,
    R.drawable.fond_10,
    R.drawable.fond_11,
    R.drawable.fond_12,
    R.drawable.fond_13,
  };

  /**
   * The time bar holds NUM_TIME_ITEMS ticks spaced PAD_X_TIME_ITEMS apart after an initial offset,
   * all in unscaled picture pixels.
   */
  private static final int NUM_TIME_ITEMS = 35;
  private static final int PAD_X_TIME_ITEM_0 = 72;
  private static final int PAD_X_TIME_ITEMS = 14;
  private static final int PAD_X_TIME_BAR = 40;

  private final Paint m_paint;

  private Bitmap m_back;
  private int m_screenHeight;
  private Bitmap m_time;
  private Point m_timeCoord;

  private Bitmap m_correct;
  private Bitmap m_wrong;
  private Bitmap m_count;
  private Point m_countCoord;
  private int m_score;
  private Animation m_lastErrorAnim;
  private Point m_lastErrorCoord;
  /**
   * Pieces chosen for the current round, rebuilt by each redraw.
   */
  private Diff[] m_diffs;

  private int m_correctSnd, m_wrongSnd;
  private int m_completedSnd, m_lostSnd;

  /**
   * Round start in ms, set to -1 once time has run out.
   */
  private long m_startTime;
  /**
   * Elapsed ms frozen by pause, or -1 while the clock runs.
   */
  private long m_pausedTime;
  private int m_level;

  private StatusListener m_listener;

  /**
   * When set, it is drawn over the screen and receives every touch instead.
   */
  public Screen m_popup;
  /**
   * Shared by the wrong-mark and found-mark animations, so no transformation is allocated per
   * frame.
   */
  private final Transformation m_animTrans = new Transformation();

  /**
   * Canvas pixels per picture pixel, computed in redraw; touch coordinates are divided by it.
   */
  private float m_scale;
  private int m_puzzleID;
  private final ScreenSwitcher m_parent;
  /**
   * Offscreen copy of everything that does not change during a round, sized to the canvas.
   */
  private Bitmap mStaticBackground;

  public DifferencesScreen(ScreenSwitcher parent) {
    m_parent = parent;
    m_paint = parent.mPaint;
  }

  @Override
  public void init() {
  }

  private Canvas mStaticBackgroundCanvas;

  /**
   * Allocates the offscreen bitmap at the canvas's current size and loads the overlay images and
   * sounds that redraw and doDraw rely on.
   */
  @Override
  public void load() {
    mStaticBackground = Bitmap.createBitmap(m_parent.getActualWidth(), m_parent.getActualHeight(), Bitmap.Config.RGB_565);
    mStaticBackgroundCanvas = new Canvas(mStaticBackground);
    final Resources res = m_parent.getResources();
    m_correct = BitmapFactory.decodeResource(res, R.drawable.found);
    m_wrong = BitmapFactory.decodeResource(res, R.drawable.wrong);
    m_count = BitmapFactory.decodeResource(res, R.drawable.count);
    m_time = BitmapFactory.decodeResource(res, R.drawable.time_spent);

    m_correctSnd = SoundManager.load(m_parent.getContext(), R.raw.succeed);
    m_wrongSnd = SoundManager.load(m_parent.getContext(), R.raw.wrong);
    m_completedSnd = SoundManager.load(m_parent.getContext(), R.raw.applaud);
    m_lostSnd = SoundManager.load(m_parent.getContext(), R.raw.lost);
  }

  public int getPuzzleID() {
    return m_puzzleID;
  }

  public void setListener(StatusListener listener) {
    m_listener = listener;
  }

  /**
   * Minimum hit-box size in picture pixels, so small pieces stay tappable.
   */
  private static final int PRECISION = 30;

  /**
   * Set by setPuzzle and cleared at the end of redraw, so the rebuild happens lazily on the
   * drawing path.
   */
  private boolean mRedrawNeeded;
  
  /**
   * Rebuilds the offscreen image for the current puzzle and level and starts a fresh round. Any
   * failure, such as a missing resource field, is printed and swallowed, and the flag is cleared
   * either way.
   */
  private void redraw() {
    final int cvWidth = m_parent.getActualWidth();
    final int cvHeight = m_parent.getActualHeight();
    final Resources res = m_parent.getResources();

    try {
      final BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
      
      final Bitmap background = BitmapFactory.decodeResource(res, MODELS[m_puzzleID], opt);
      m_screenHeight = background.getHeight();
      // Largest scale that fits the picture's width and twice its height, e.g. a 480x400 picture
      // on a 960x1000 canvas gives min(2.0, 1.25) = 1.25.
      m_scale = Math.min((float) cvWidth / background.getWidth(), (float) cvHeight / (2 * m_screenHeight));
      // Margins in picture pixels that centre the pair: with the numbers above, deltaX = (768 -
      // 480) / 2 = 144 and deltaY = (800 - 800) / 2 = 0.
      final int deltaX = Math.round((cvWidth / m_scale - background.getWidth()) / 2);
      final int deltaY = Math.round((cvHeight / m_scale - 2 * m_screenHeight) / 2);
      
      final int sc = mStaticBackgroundCanvas.save();

      mStaticBackgroundCanvas.scale(m_scale, m_scale);

      // The same picture is drawn twice, the second directly below the first; the pieces drawn
      // later make the two copies differ.
      mStaticBackgroundCanvas.drawBitmap(background, deltaX, deltaY, m_paint);
      mStaticBackgroundCanvas.drawBitmap(background, deltaX, m_screenHeight + deltaY, m_paint);

      Bitmap bitmap;
      bitmap = BitmapFactory.decodeResource(res, R.drawable.bois_haut);
      // Wooden bands fill the top and bottom margins across the full width.
      mStaticBackgroundCanvas.drawBitmap(bitmap, null, new Rect(0, 0, background.getWidth() + 2 * deltaX, deltaY), m_paint);
      bitmap.recycle();
      bitmap = BitmapFactory.decodeResource(res, R.drawable.bois_bas);
      mStaticBackgroundCanvas.drawBitmap(bitmap, null, new Rect(0, m_screenHeight * 2 + deltaY, background.getWidth() + 2 * deltaX, m_screenHeight * 2 + 2 * deltaY), m_paint);
      bitmap.recycle();

      // Resource IDs are found by reflection, e.g. puzzle 3 reads the fields pieces3 and
      // piecescoord3; the coordinate array holds one x,y pair per piece.
      Class<R.array> arrayIds = R.array.class;

      final TypedArray pieces = res.obtainTypedArray(
        arrayIds.getField(PIECES_RES_PREFIX + m_puzzleID).getInt(null));
      final int[] piecesCoord = res.getIntArray(
        arrayIds.getField(PIECESCOORD_RES_PREFIX + m_puzzleID).getInt(null));
      final int piecesNum = pieces.length();

      {// shuffle
        // Draw without repeats: positions 0..j hold the unused piece indices, and each pick is
        // swapped to position j, so it falls outside the range of later picks.
        int[] idx = new int[piecesNum];
        for (int i = 0; i < idx.length; i++)
          idx[i] = i;
        m_diffs = new Diff[TOTAL_COUNTS[m_level]];
        for (int i = 0; i < m_diffs.length; i++) {
          int j = piecesNum - i - 1;
          // Rounding a random value in [0, j) gives a position from 0 to j.
          int k = (int) Math.rint(Math.random() * j);
          int diffIdx = idx[k];
          // Each piece is offset by the margins and goes on the upper or lower copy by a rounded
          // random coin flip.
          m_diffs[i] = new Diff(
            BitmapFactory.decodeResource(res, pieces.getResourceId(diffIdx, -1), opt),
            piecesCoord[diffIdx * 2] + deltaX, piecesCoord[diffIdx * 2 + 1] + deltaY,
            Math.rint(Math.random()) == 0);
          // Pieces are baked into the static image; per frame only their found marks are drawn.
          m_diffs[i].draw(mStaticBackgroundCanvas);
          idx[k] = idx[j];
          idx[j] = diffIdx;
        }
      }
      pieces.recycle();
      // The separator covers the seam between the two copies.
      bitmap = BitmapFactory.decodeResource(res, R.drawable.separator);
      mStaticBackgroundCanvas.drawBitmap(bitmap, deltaX, m_screenHeight + deltaY, m_paint);
      bitmap.recycle();

      // The bitmap is recycled after drawing but kept in the field; onTouchEvent uses its width
      // and height as the back-button area.
      m_back = BitmapFactory.decodeResource(res, R.drawable.back);
      mStaticBackgroundCanvas.drawBitmap(m_back, 0, 0, m_paint);
      m_back.recycle();

      // Only timed levels get the empty time bar; m_timeCoord is set only here, and doDraw reads
      // it only for timed levels.
      if (m_level > Constants.EASY_LEVEL) {
        bitmap = BitmapFactory.decodeResource(res, R.drawable.timer);
        mStaticBackgroundCanvas.drawBitmap(bitmap, deltaX + PAD_X_TIME_BAR, m_screenHeight + deltaY - bitmap.getHeight() / 2, m_paint);
        bitmap.recycle();
        
        bitmap = BitmapFactory.decodeResource(res, R.drawable.time_left);
        // Top-left of the first tick; doDraw draws filled ticks over these empty ones at the same
        // spots.
        m_timeCoord = new Point(deltaX + PAD_X_TIME_BAR + PAD_X_TIME_ITEM_0, m_screenHeight + deltaY - bitmap.getHeight() / 2);
        for (int i = 0; i < NUM_TIME_ITEMS; i++)
          mStaticBackgroundCanvas.drawBitmap(bitmap, m_timeCoord.x + i * PAD_X_TIME_ITEMS, m_timeCoord.y, m_paint);
        bitmap.recycle();
      }
      bitmap = BitmapFactory.decodeResource(res, DIFF_ICONS[m_level]);
      mStaticBackgroundCanvas.drawBitmap(bitmap, deltaX + background.getWidth() - bitmap.getWidth() - PAD_X_TIME_BAR, m_screenHeight + deltaY - bitmap.getHeight() / 2, m_paint);
      bitmap.recycle();

      bitmap = BitmapFactory.decodeResource(res, COUNT_ICONS[m_level]);
      // Right-aligned count area; its y centres the count marker vertically inside this icon.
      m_countCoord = new Point(background.getWidth() - bitmap.getWidth(), (bitmap.getHeight() - m_count.getHeight()) / 2);
      mStaticBackgroundCanvas.drawBitmap(bitmap, m_countCoord.x, 0, m_paint);
      bitmap.recycle();
      background.recycle();
      
      mStaticBackgroundCanvas.restoreToCount(sc);
      
      // Round reset: score zero, clock started now, not paused.
      m_score = 0;
      m_startTime = System.currentTimeMillis();
      m_pausedTime = -1;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    
    mRedrawNeeded = false;
  }

  /**
   * Draws one frame, running a pending rebuild first. Time-out is detected here too, so a round
   * ends by time only while frames are being drawn.
   */
  @Override
  public void doDraw(Canvas canvas) {
    if (mRedrawNeeded) redraw();
      
    canvas.drawBitmap(mStaticBackground, 0, 0, m_paint);
    final int sc = canvas.save();
    canvas.scale(m_scale, m_scale);
    
    {// bgn draw count
      // The last marker slot is 6 at every level, e.g. a total of 5 starts at slot 2, so a score
      // of 3 draws slots 2, 3 and 4.
      int i = 7 - TOTAL_COUNTS[m_level];
      for (; i < (7 - TOTAL_COUNTS[m_level]) + m_score; i++)
        canvas.drawBitmap(m_count, m_countCoord.x + (PAD_X_TIME_BAR - m_count.getWidth()) / 2 + 29 * i, m_countCoord.y, m_paint);
    }// end draw count
    if (TOTAL_TIMES[m_level] > 0) {// bgn draw time
      // One tick per TOTAL_TIMES / NUM_TIME_ITEMS ms, e.g. 140000 / 35 = 4000 ms at medium, so 10
      // s elapsed shows 2 ticks; a paused clock uses the frozen elapsed time instead.
      long numTicks = (System.currentTimeMillis() - m_startTime) / (TOTAL_TIMES[m_level] / NUM_TIME_ITEMS);
      if (m_pausedTime != -1)
        numTicks = m_pausedTime / (TOTAL_TIMES[m_level] / NUM_TIME_ITEMS);
      else if (numTicks >= NUM_TIME_ITEMS) {
        // Setting m_startTime to -1 makes the loss sound and callback happen once and makes pause
        // leave the timer alone.
        if (m_startTime > 0) {
          m_startTime = -1;
          SoundManager.play(m_lostSnd);
          if (m_listener != null) m_listener.onCompleted(false);
        }
        numTicks = NUM_TIME_ITEMS;
      }
      for (int i = 0; i < numTicks; i++)
        canvas.drawBitmap(m_time, m_timeCoord.x + i * PAD_X_TIME_ITEMS, m_timeCoord.y, m_paint);
    }// end draw time
    
    // drawFound draws nothing for unfound pieces.
    for (int i = 0; i < m_diffs.length; i++)
      m_diffs[i].drawFound(canvas);
      
    if (m_lastErrorCoord != null) {// bgn draw wrong mark
      // The wrong mark shows until its shrink animation ends, then clears, which enables piece
      // tapping again; its matrix is undone by the outer restoreToCount.
      if (!m_lastErrorAnim.hasEnded()) {
        m_lastErrorAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_animTrans);
        canvas.concat(m_animTrans.getMatrix());
        canvas.drawBitmap(m_wrong, m_lastErrorCoord.x, m_lastErrorCoord.y, m_paint);
      } else
        m_lastErrorCoord = null;
    }// end draw wrong mark

    canvas.restoreToCount(sc);

    // The popup draws last, in unscaled canvas pixels.
    if (m_popup != null)
      m_popup.doDraw(canvas);
  }

  /**
   * Handles only ACTION_DOWN, in picture coordinates, and returns true when the tap is consumed:
   * the back button, a found piece or a miss.
   */
  @Override
  public synchronized boolean onTouchEvent(MotionEvent event) {
    if (m_popup != null)
      return m_popup.onTouchEvent(event);
    final int eventaction = event.getAction();
    boolean result = false;
    final int x = Math.round(event.getX() / m_scale), y = Math.round(event.getY() / m_scale);
    switch (eventaction) {
      case MotionEvent.ACTION_DOWN:
        // The back button is the back image's box at the top-left of picture space.
        if (x > 0 && y > 0 && x < m_back.getWidth() && y < m_back.getHeight()) {
          result = true;
          if (m_listener != null) m_listener.onBackPressed();
        } else if (m_lastErrorCoord == null) {
          for (int i = 0; i < m_diffs.length; i++)
            if (!m_diffs[i].isFound() && m_diffs[i].hitTest(x, y)) {
              result = true;
              // Reaching the level's count, e.g. the 5th find at easy, is the win; the listener
              // then reports completion only when the found animation ends.
              final boolean won = ++m_score == TOTAL_COUNTS[m_level];
              m_diffs[i].find(won ? new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {}
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation) {
                  if (!won || m_listener == null) return;
                  m_listener.onCompleted(true);
                }
              } : null);
              if (won) {
                // Freezes the clock so the time-out cannot fire during the win animation; resume
                // does not restart it because the score is full.
                pause();
                SoundManager.play(m_completedSnd);
              } else
                SoundManager.play(m_correctSnd);
              break;
            }
          if (!result) {// bgn show error
            SoundManager.play(m_wrongSnd);
            // The wrong mark is centred on the tap and shrinks to half size about its centre over
            // 700 ms.
            final Point lastError = new Point(x - m_wrong.getWidth() / 2, y - m_wrong.getHeight() / 2);
            m_lastErrorAnim = new ScaleAnimation(
              1, .5f, 1, .5f,
              lastError.x + m_wrong.getWidth() / 2, lastError.y + m_wrong.getHeight() / 2);
            m_lastErrorAnim.setDuration(700);
            // Sized with zeros; the animation starts timing on its first getTransformation call.
            m_lastErrorAnim.initialize(0, 0, 0, 0);
            m_lastErrorCoord = lastError;
            result = true;
          }// end show error
        }
    }
    return result;
  }

  /**
   * Frees what load and redraw created; sound IDs are unloaded without a check.
   */
  @Override
  public void unload() {
    if (mStaticBackground != null) {
      mStaticBackground.recycle();
      mStaticBackground = null;
    }

    if (m_correct != null) {
      m_correct.recycle();
      m_correct = null;
    }
    if (m_wrong != null) {
      m_wrong.recycle();
      m_wrong = null;
    }
    if (m_count != null) {
      m_count.recycle();
      m_count = null;
    }
    if (m_time != null) {
      m_time.recycle();
      m_time = null;
    }

    SoundManager.unload(m_correctSnd);
    SoundManager.unload(m_wrongSnd);
    SoundManager.unload(m_completedSnd);
    SoundManager.unload(m_lostSnd);

    if (m_diffs != null) {
      for (int i = 0; i < m_diffs.length; i++)
        m_diffs[i].release();
      m_diffs = null;
    }
  }

  /**
   * One difference piece: its bitmap, its position in upper-copy picture coordinates, which copy
   * shows it, an enlarged hit box and its found state with mark animation.
   */
  private final class Diff {// bgn definition

    private final Bitmap m_bitmap;
    private final Rect m_hitBox;
    private final Point m_coord;
    private final boolean m_isUpperScreen;

    public Diff(Bitmap bitmap, int x, int y, boolean isUpperScreen) {
      m_bitmap = bitmap;
      m_isUpperScreen = isUpperScreen;
      m_coord = new Point(x, y);
      m_hitBox = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      {
        // A piece under PRECISION px gets a box grown by half the shortfall on each side, e.g.
        // width 20 gives xCorr 5 and a box 30 wide.
        int xCorr = 0, yCorr = 0;
        if (m_hitBox.right < DifferencesScreen.PRECISION)
          xCorr = (DifferencesScreen.PRECISION - m_hitBox.right) / 2;
        if (m_hitBox.bottom < DifferencesScreen.PRECISION)
          yCorr = (DifferencesScreen.PRECISION - m_hitBox.bottom) / 2;
        m_hitBox.inset(-xCorr, -yCorr);
        // The box is then moved to the piece's upper-copy position; hitTest shifts a tap up for
        // the lower copy.
        m_hitBox.offset(x, y);
      }
    }

    public void release() {
      m_bitmap.recycle();
    }

    private boolean m_isFound;
    private Animation m_anim;

    public boolean isFound() {
      return m_isFound;
    }

    /**
     * Marks the piece found and builds a 700 ms mark animation shrinking from double to normal
     * size about the piece's centre; a given listener fires at its end.
     */
    public void find(Animation.AnimationListener listener) {
      m_isFound = true;
      m_anim = new ScaleAnimation(
        2, 1, 2, 1,
        m_coord.x + m_bitmap.getWidth() / 2, m_coord.y + m_bitmap.getHeight() / 2);
      m_anim.setDuration(700);
      if (listener != null) m_anim.setAnimationListener(listener);
      m_anim.initialize(0, 0, 0, 0);
    }

    public boolean hitTest(int x, int y) {
      // Subtracting m_screenHeight maps a tap on the lower copy onto the upper-copy box.
      return (!m_isFound) && (m_hitBox.contains(x, y) || m_hitBox.contains(x, y - m_screenHeight));
    }

    /**
     * Paints the piece on one copy only, which makes that spot differ.
     */
    public void draw(Canvas canvas) {
      canvas.drawBitmap(m_bitmap, m_coord.x, m_coord.y + (m_isUpperScreen ? 0 : m_screenHeight), m_paint);
    }

    /**
     * While animating, one transform is applied to a mark on each copy, the second shifted down
     * one picture height first so it scales about the lower centre; afterwards both marks are
     * drawn plainly.
     */
    public void drawFound(Canvas canvas) {
      if (!m_isFound) return;
      if (m_anim != null && !m_anim.hasEnded()) {
        final int sc = canvas.save();
        m_anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_animTrans);
        canvas.concat(m_animTrans.getMatrix());
        canvas.drawBitmap(m_correct,
          m_coord.x + m_bitmap.getWidth() / 2 - m_correct.getWidth() / 2,
          m_coord.y + m_bitmap.getHeight() / 2 - m_correct.getHeight() / 2,
          m_paint);
        canvas.restoreToCount(sc);

        {
          final int sc1 = canvas.save();
          canvas.translate(0, m_screenHeight);
          canvas.concat(m_animTrans.getMatrix());
          canvas.drawBitmap(m_correct,
            m_coord.x + m_bitmap.getWidth() / 2 - m_correct.getWidth() / 2,
            m_coord.y + m_bitmap.getHeight() / 2 - m_correct.getHeight() / 2,
            m_paint);
          canvas.restoreToCount(sc1);
        }
      } else {
        canvas.drawBitmap(m_correct,
          m_coord.x + m_bitmap.getWidth() / 2 - m_correct.getWidth() / 2,
          m_coord.y + m_bitmap.getHeight() / 2 - m_correct.getHeight() / 2,
          m_paint);
        canvas.drawBitmap(m_correct,
          m_coord.x + m_bitmap.getWidth() / 2 - m_correct.getWidth() / 2,
          m_coord.y + m_bitmap.getHeight() / 2 - m_correct.getHeight() / 2 + m_screenHeight,
          m_paint);
      }
    }
  }// end definition

  public void pause() {
    Log.d("pause", "pause");
    // Records elapsed ms; doDraw shows this frozen value until resume. A timer already frozen or
    // run out (start time -1) is left as it is.
    if (m_pausedTime == -1 && m_startTime != -1)
      m_pausedTime = System.currentTimeMillis() - m_startTime;
  }

  public void resume() {
    Log.d("pause", "resume");
    // A won puzzle's timer stays frozen.
    if (m_pausedTime != -1 && m_score < TOTAL_COUNTS[m_level]) {
      // Moves the start forward by the paused span, so elapsed time continues from the frozen
      // value.
      m_startTime = System.currentTimeMillis() - m_pausedTime;
      m_pausedTime = -1;
    }
  }
  
  /**
   * Only stores the choice; the rebuild and round reset wait for the next doDraw, so score and
   * timer keep their old values until then.
   */
  public void setPuzzle(int puzzleID, int level) {
    m_level = level;
    m_puzzleID = puzzleID;
    
    mRedrawNeeded = true;
  }
}
