/*
 * Tests the menu screen by saving a mask per puzzle under puzzleCompleted plus its index,
 * restoring the menu from those masks, then reading item states, help panels and tap results
 * through Device.
 */
package com.brarezo.myfirstdifferencespirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MenuScreen's saved bit masks, cursor, whole-level rule, hit tests, help panels and layout on a phone. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest {

	/**
	 * Colour the tests look for where a help panel is drawn.
	 */
	static final int HELP = 0xfff6d5;

	private Device d;
	private MenuScreen menu;

	/** Starts unlocked with the given saved masks, item by item, and goes to the menu. */
	private void start(int... masks) {
		GameTest.unlockStored(true);
		d = new Device(true);
		// The masks are committed before restoreState reads them, and index i holds puzzle i's
		// mask.
		SharedPreferences.Editor edit = prefs().edit();
		for (int i = 0; i < masks.length; i++) {
			edit.putInt("puzzleCompleted" + i, masks[i]);
		}
		edit.commit();
		menu = (MenuScreen) d.switcher.mScreens[1];
		menu.restoreState(prefs());
		d.toMenu();
	}

	private SharedPreferences prefs() {
		return d.activity.getPreferences(Context.MODE_PRIVATE);
	}

	@Test
	public void levelsAreSavedAsBitsAndTheCursorCountsCompletedPuzzles() {
		start(1, 4, 0, 2);
		assertTrue(d.item(3, GameTest.NEXT) && d.item(2, GameTest.PUZZLE) && d.item(4, GameTest.UNAVAILABLE));
		menu.setDifficulty(Constants.EASY_LEVEL);
		// Puzzle 3 held 2, and an easy completion makes it 3. A hard completion turns puzzle 5
		// from 0 into 4, as the saved values check.
		menu.setCompleted(3);
		menu.setDifficulty(Constants.HARD_LEVEL);
		menu.setCompleted(5);
		menu.saveState(prefs());
		assertEquals(3, prefs().getInt("puzzleCompleted3", 0));
		assertEquals(4, prefs().getInt("puzzleCompleted5", 0));
		d.waitMs(0);
		assertTrue(d.item(6, GameTest.NEXT));
	}

	@Test
	public void puzzlesElevenToThirteenNeedWholeLevels() {
		// Puzzle 5 holds 2 and lacks the easy bit, so puzzles 10 and 11 stay unavailable. Setting
		// easy on it gives 3, which makes 10 a puzzle and 11 next.
		start(3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 1);
		assertTrue(d.item(10, GameTest.UNAVAILABLE) && d.item(11, GameTest.UNAVAILABLE));
		d.tapItem(10);
		assertTrue(d.shows(170, 800, HELP));
		// A tap on puzzle 0 closes the help and stays on the menu.
		d.tapItem(0);
		assertTrue(d.switcher.getCurrentScreen() instanceof MenuScreen);
		assertTrue(!d.shows(170, 800, HELP));
		menu.setDifficulty(Constants.EASY_LEVEL);
		menu.setCompleted(5);
		d.waitMs(0);
		assertTrue(d.item(10, GameTest.PUZZLE) && d.item(11, GameTest.NEXT) && d.item(12, GameTest.UNAVAILABLE));
		d.tapItem(12);
		assertTrue(d.shows(530, 800, HELP));
	}

	@Test
	public void tapsOnAnEdgeMissAndUnavailablePuzzlesDoNothing() {
		start(1);
		// A tap at 250,280 and one on unavailable puzzle 2 both leave the menu in place, while a
		// tap at 251,221 opens a puzzle.
		d.tap(250, 280);
		d.tapItem(2);
		assertTrue(d.switcher.getCurrentScreen() instanceof MenuScreen);
		d.tap(251, 221);
		assertTrue(d.switcher.getCurrentScreen() instanceof DifferencesScreen);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
	public void onAPhoneTheArtKeepsItsPlacesAndHelpSitsAboveItsPuzzle() {
		start();
		d.tapItem(10);
		// On this phone the help colour shows at offset -5 from puzzle 10, and its unavailable art
		// at offset 15.
		assertTrue(d.item(10, -5, HELP) && d.item(10, 15, GameTest.UNAVAILABLE));
		d.tapItem(0);
		// The first tap closes the help and the second opens puzzle 0.
		d.tapItem(0);
		assertTrue(d.switcher.getCurrentScreen() instanceof DifferencesScreen);
	}
}
