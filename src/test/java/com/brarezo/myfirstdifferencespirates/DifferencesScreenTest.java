/*
 * Each test opens puzzle 0 at the level whose button sits at the given x, then taps the puzzle's
 * places. It checks that a tap in the lower picture counts as a find, and that once the wrong mark
 * shows, taps on the places find nothing.
 */
package com.brarezo.myfirstdifferencespirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DifferencesScreen's hit boxes in either half, the wrong mark, and the count per level. */
@RunWith(RobolectricTestRunner.class)
public class DifferencesScreenTest {

	private Device d;

	private void open(int levelX, int item) {
		d = new Device(true);
		d.toMenu();
		// y 70 is the row of level buttons; the x picks the level.
		d.tap(levelX, 70);
		d.tapItem(item);
		d.waitMs(700);
	}

	@Test
	public void aDifferenceIsFoundFromTheLowerHalfToo() throws Exception {
		open(135, 0);
		// An offset of 600 art pixels taps each place's twin in the lower half.
		assertEquals(6, d.tapAllPlaces(0, 600));
		assertNotNull(((DifferencesScreen) d.switcher.mScreens[2]).m_popup);
	}

	@Test
	public void piecesCannotBeFoundWhileTheWrongMarkShows() throws Exception {
		open(50, 0);
		// A tap the assertions expect to miss, which shows the wrong mark.
		d.tap(400, 560);
		for (int[] place : d.places(0)) {
			d.tap(d.screenX(place[0]), d.screenY(place[1]));
		}
		assertEquals(0, GameTest.plays(R.raw.succeed));
		assertEquals(1, GameTest.plays(R.raw.wrong));
	}
}
