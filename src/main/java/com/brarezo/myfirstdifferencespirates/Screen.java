package com.brarezo.myfirstdifferencespirates;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Generic Interface for the view displayed
 * onTouchEvent is called when an event happens with the screen
 * doDraw is called when the screen have to be drawn
 */
public interface Screen {

	/**
	 * Constructor when we come back to this screen from another one
	 * Assets should have been already loaded by another object
	 */
	public void init();
	
	/**
	 * Constructor for the screen, it loads all the ressources for the class
	 */
	public void load();
	
	/**
	 * Inform the object that we are not using
	 * any assets anymore
	 */
	public void unload();
	
	/**
	 * Called when a touch event happen on the screen
	 * @param event - MotionEvent, when the touch even happened
	 * @return true if we have handle this event, false otherwise
	 */
	public boolean onTouchEvent(MotionEvent event);
	
	/**
	 * Called when this screen has to be displayed on the canvas
	 * @param canvas - Canvas where we can draw assets
	 */
	public void doDraw(Canvas canvas);
}
