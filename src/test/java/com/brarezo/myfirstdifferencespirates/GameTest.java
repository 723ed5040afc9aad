/*
 * Each test builds a fresh Device, with or without the billing service, and plays through taps,
 * keys, shakes and waits. It then checks the current screen, pixel colours in the last drawn
 * frame, playback counts from the sound pool, saved preferences and started intents. Time passes
 * only in waitMs, which also draws frames, so a pixel check sees the frame drawn after the latest
 * step.
 */
package com.brarezo.myfirstdifferencespirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One test for each job the game offers, played as a user plays it. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Colours sampled on menu items: the next playable puzzle, a locked one, one not yet reached,
	 * and one already completed.
	 */
	static final int NEXT = 0x35c24a, LOCKED = 0x6b2d8f, UNAVAILABLE = 0x4a4a4a, PUZZLE = 0xe8d39a;

	private Device d;

	private Screen screen() {
		return d.switcher.getCurrentScreen();
	}

	private DifferencesScreen puzzle() {
		// Index 2 of the switcher's screens holds the puzzle screen.
		return (DifferencesScreen) d.switcher.mScreens[2];
	}

	static int plays(int rawId) {
		// Counts come from the pool that exists now; SoundManager.init replaces the pool, so
		// earlier plays are not counted.
		return shadowOf(SoundManager.sPool).getResourcePlaybacks(rawId).size();
	}

	private SharedPreferences progress() {
		return d.activity.getPreferences(Context.MODE_PRIVATE);
	}

	static void unlockStored(boolean unlocked) {
		// commit writes synchronously, so the value is stored before a Device starts the activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("ContentDB", Context.MODE_PRIVATE).edit()
				.putBoolean("ContentUnlocked", unlocked).commit();
	}

	private String started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Each call takes the next started intent from the queue, formatting it as its action plus
		// either its sku extra or its data; null when none is queued.
		return intent == null ? null : intent.getAction() + " " + (intent.hasExtra("sku") ? intent.getStringExtra("sku") : intent.getDataString());
	}

	@Test
	public void startGoesToTheMenuOnceTheButtonHasSlidIn() {
		d = new Device(true);
		// Tapped before the button has slid in, so nothing happens, and the tap at (400,300) also
		// misses the button.
		d.tapStart();
		d.waitMs(900);
		d.tap(400, 300);
		assertTrue(screen() instanceof IntroScreen);
		assertTrue(d.shows(400, 300, 0x2f7fb0) && !d.shows(400, 1097, 0x2f7fb0));
		d.tapStart();
		assertTrue(screen() instanceof MenuScreen);
		// The switch has just stamped its start, so the curtain is still opening.
		assertTrue(d.switcher.isAnimating());
		assertEquals(1, plays(R.raw.button));
		assertTrue(SoundManager.sMusic.isPlaying());
	}

	@Test
	public void menuShowsCursorLocksAndLevels() {
		d = new Device(true);
		d.toMenu();
		assertTrue(d.item(0, NEXT) && d.item(1, UNAVAILABLE) && d.item(2, LOCKED) && d.item(12, LOCKED));
		// The level button at x 220 selects hard and is drawn highlighted, while the one at x 50
		// turns grey.
		d.tap(220, 70);
		assertEquals(Constants.HARD_LEVEL, ((MenuScreen) screen()).getDifficulty());
		assertTrue(d.shows(220, 40, 0xffd400) && d.shows(50, 40, 0x8a8a8a));
	}

	@Test
	public void findingEveryDifferenceWinsAndSaves() throws Exception {
		d = new Device(true);
		d.toMenu();
		d.tapItem(0);
		d.waitMs(700);
		assertEquals(5, d.tapAllPlaces(0, 0));
		assertTrue(plays(R.raw.wrong) > 0);
		assertEquals(4, plays(R.raw.succeed));
		assertEquals(1, plays(R.raw.applaud));
		assertNotNull(puzzle().m_popup);
		// Winning stores puzzle 0 as completed in the activity's preferences.
		assertEquals(1, progress().getInt("puzzleCompleted0", 0));
		d.waitMs(2000);
		// After the popup has shown for two seconds, a tap in the middle returns to the menu.
		d.tap(400, 640);
		assertTrue(screen() instanceof MenuScreen);
		d.waitMs(700);
		assertTrue(d.item(0, PUZZLE) && d.item(1, NEXT));
	}

	@Test
	public void timeRunningOutOnHardLosesWithoutSaving() throws Exception {
		d = new Device(true);
		d.toMenu();
		d.tap(220, 70);
		d.tapItem(0);
		// On hard the timer has not run out at 69 s but has by 72 s.
		d.waitMs(69_000);
		assertNull(puzzle().m_popup);
		d.waitMs(3_000);
		assertNotNull(puzzle().m_popup);
		assertEquals(1, plays(R.raw.lost));
		assertFalse(progress().contains("puzzleCompleted0"));
		// Pausing and resuming after a loss must not play the loss sound again.
		d.controller.pause();
		Thread.sleep(10);
		d.controller.resume();
		d.waitMs(100);
		assertEquals(1, plays(R.raw.lost));
		d.waitMs(2100);
		d.tap(400, 640);
		assertTrue(screen() instanceof MenuScreen);
	}

	@Test
	public void leavingAPuzzleAsksFirst() {
		d = new Device(true);
		d.toMenu();
		d.tapItem(0);
		d.waitMs(700);
		d.key(KeyEvent.KEYCODE_BACK);
		d.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen() instanceof DifferencesScreen);
		// The tap near the top-left corner asks the same quit question as Back.
		d.tap(60, 20);
		assertEquals(d.activity.getString(R.string.quit_title), shadowOf(Device.dialog()).getTitle());
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen() instanceof MenuScreen);
		d.waitMs(700);
		// On the menu, Back finishes the activity.
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void progressIsKeptOverARestart() {
		unlockStored(true);
		d = new Device(true);
		d.finish();
		// With content unlocked, the first run stores a key for puzzle 12 as well.
		assertTrue(progress().contains("puzzleCompleted12"));
		SharedPreferences.Editor edit = progress().edit();
		for (int i = 0; i < 10; i++) {
			edit.putInt("puzzleCompleted" + i, 1);
		}
		edit.commit();
		d.start();
		d.toMenu();
		// Ten completed puzzles make item 10 the next one and item 11 not yet reached.
		assertTrue(d.item(0, PUZZLE) && d.item(10, NEXT) && d.item(11, UNAVAILABLE));
		d.tapItem(10);
		assertTrue(screen() instanceof DifferencesScreen);
	}

	@Test
	public void shakingOnTheMenuOffersAReset() {
		d = new Device(true);
		d.finish();
		progress().edit().putInt("puzzleCompleted0", 1).commit();
		d.start();
		d.shake();
		// A shake on the intro offers nothing; only the menu reacts.
		assertNull(Device.dialog());
		d.toMenu();
		assertTrue(d.item(1, NEXT));
		d.shake();
		assertEquals(d.activity.getString(R.string.reset_title), shadowOf(Device.dialog()).getTitle());
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.item(0, NEXT) && d.item(1, UNAVAILABLE));
	}

	@Test
	public void lockedPuzzleAsksAGrownUpThenTheStore() {
		d = new Device(true);
		d.toMenu();
		d.tapItem(2);
		assertEquals(d.activity.getString(R.string.parental_control), shadowOf(Device.dialog()).getTitle());
		// A wrong answer shows a toast and does not open the store; the right answer starts a
		// purchase of lvlunlock, and the item stays locked until the store answers.
		d.type("14");
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(d.activity.getString(R.string.parental_control_wrong), ShadowToast.getTextOfLatestToast());
		assertNull(started());
		d.tapItem(2);
		d.type("15");
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.android.vending.billing.PURCHASE lvlunlock", started());
		assertTrue(d.item(2, LOCKED));
	}

	@Test
	public void withNoStoreLearnMoreOpensTheHelpInTheUsersLanguage() {
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally so later tests are not affected.
		Locale.setDefault(Locale.CANADA_FRENCH);
		try {
			d = new Device(false);
			d.toMenu();
			d.tapItem(2);
			assertEquals(d.activity.getString(R.string.cannot_connect_title), shadowOf(Device.dialog()).getTitle());
			d.press(DialogInterface.BUTTON_NEGATIVE);
			assertEquals("android.intent.action.VIEW https://example.com/help/fr-ca/", started());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theStoresAnswerUnlocksAndIsStored() {
		d = new Device(true);
		// The store reports the item as owned, so the right answer unlocks at once and the unlock
		// survives a restart.
		d.store.setOwned(true);
		d.toMenu();
		d.tapItem(2);
		d.type("15");
		d.press(DialogInterface.BUTTON_POSITIVE);
		d.waitMs(0);
		assertTrue(d.item(2, UNAVAILABLE));
		d.finish();
		d.start();
		d.toMenu();
		assertTrue(d.item(2, UNAVAILABLE));
		// A cancelled purchase result carrying code 1 locks the content again and stores it as
		// locked.
		d.activity.onActivityResult(648, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		d.waitMs(0);
		assertTrue(d.item(2, LOCKED));
		assertFalse(d.activity.getSharedPreferences("ContentDB", Context.MODE_PRIVATE).getBoolean("ContentUnlocked", true));
	}

	@Test
	public void moreGamesOpensTheWebsite() {
		d = new Device(true);
		d.toMenu();
		d.tap(400, 1230);
		assertEquals("android.intent.action.VIEW https://example.com/games/", started());
	}

	/** How many slots of the puzzle's time bar are spent. */
	private int spentSlots() {
		int spent = 0;
		// The bar has 35 slots, 14 px apart from x 112; each is sampled 6 px in at y 640, and red
		// ones count as spent.
		for (int i = 0; i < 35; i++) {
			spent += d.shows(112 + i * 14 + 6, 640, 0xe3262d) ? 1 : 0;
		}
		return spent;
	}

	@Test
	public void pauseMutesAndFreezesTheTimer() throws Exception {
		d = new Device(true);
		d.toMenu();
		d.tap(220, 70);
		d.tapItem(0);
		d.waitMs(2100);
		int spent = spentSlots();
		// On hard, 2.1 s spends one slot.
		assertEquals(1, spent);
		d.controller.pause();
		assertTrue(SoundManager.isMuted());
		assertFalse(SoundManager.sMusic.isPlaying());
		KeyguardManager keyguard = (KeyguardManager) d.activity.getSystemService(Context.KEYGUARD_SERVICE);
		// With the keyguard restricting input, resuming keeps the sound muted and the timer still;
		// only the user-present broadcast unmutes.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		d.waitMs(4000);
		assertEquals(spent, spentSlots());
		d.controller.resume();
		d.waitMs(0);
		assertEquals(spent, spentSlots());
		assertTrue(SoundManager.isMuted());
		shadowOf(keyguard).setinRestrictedInputMode(false);
		d.activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		d.waitMs(0);
		assertFalse(SoundManager.isMuted());
		assertTrue(SoundManager.sMusic.isPlaying());
	}

	@Test
	public void keysWaitForTheTransitionAndClick() {
		d = new Device(true);
		d.waitMs(900);
		d.tapStart();
		// Back during the curtain is not handled and does not finish the activity, while a key
		// after the transition plays the click.
		assertFalse(d.key(KeyEvent.KEYCODE_BACK));
		assertFalse(d.activity.isFinishing());
		assertEquals(1, plays(R.raw.button));
		d.waitMs(700);
		d.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, plays(R.raw.button));
	}

	@Test
	public void destroyingUnbindsStopsMusicAndReleasesScreens() {
		d = new Device(true);
		d.toMenu();
		d.finish();
		// Destroying unbinds the service and releases the music.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertNull(SoundManager.sMusic);
		d.draw();
		// After release drawFrame draws nothing, so the frame stays the black it was erased to.
		assertTrue(d.shows(400, 640, 0));
	}
}
