/*
 * Drives the main menu through the key harness: the seven-entry strip and its wrapping, the help
 * and about pages, the volume screen with the record it stores, pausing on hide, and the
 * key-to-mask table of InputState.mapKey. The @Before method returns to the main menu before every
 * test, so no test relies on what another left behind.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** What the main menu leads to, and the key map it rests on. */
public class MainMenuTest {

	@Before
	public void atMainMenu() {
		toMainMenu();
	}

	@Test
	public void theStripFollowsTheSelectionAndWraps() {
		assertEquals("the logos hand over to the menu", 0, GameEngine.previousScreen);
		// The starting entry may be any of the seven, so the expectation is taken modulo 7:
		// starting from 6, DOWN must land on 0.
		final int first = GameEngine.menuIndex;
		press(DOWN);
		assertEquals((first + 1) % 7, GameEngine.menuIndex);
		// Stepping down until index 0 forces a wrap from 6, and UP from 0 must then wrap back to
		// the last entry, 6.
		while (GameEngine.menuIndex != 0) {
			press(DOWN);
		}
		press(UP);
		assertEquals(6, GameEngine.menuIndex);
		// The drawn strip follows the index only on a later frame, so the check on Layout waits
		// first.
		sleep(150);
		assertEquals(6, Layout.mainMenu.selected);
		assertEquals("the menu plays track 0", 0, SoundManager.current);
	}

	@Test
	public void helpPagesThroughAndGoesBack() {
		choose(4);
		screen(9);
		// More than ten pages means RIGHT from page 0 has a page to move to.
		assertTrue(GameEngine.helpTexts.length > 10);
		press(RIGHT);
		assertEquals(1, GameEngine.helpPage);
		// The second LEFT is pressed on page 0 and must leave it there rather than wrap to the
		// last page.
		press(LEFT);
		press(LEFT);
		assertEquals(0, GameEngine.helpPage);
		press(SOFT2);
		screen(2);
	}

	@Test
	public void aboutShowsTheTextAndGoesBack() {
		choose(5);
		screen(10);
		assertEquals("\u5173\u4e8e", GameEngine.helpTexts[0]);
		press(SOFT2);
		screen(2);
	}

	@Test
	public void volumeStepsByTenAndConfirmStoresIt() throws Exception {
		choose(3);
		screen(21);
		// The entry value comes from whatever was stored, so the expectation is capped at 100:
		// from 90, two steps give 100, not 110.
		final int entry = GameEngine.volume;
		press(RIGHT);
		press(RIGHT);
		assertEquals(Math.min(100, entry + 20), GameEngine.volume);
		assertEquals(GameEngine.volume, SoundManager.volume);
		press(FIRE);
		screen(2);
		// FIRE must persist the value: record 1 of the "FIG" store holds it at byte index 3.
		final RecordStore fig = RecordStore.openRecordStore("FIG", false);
		final byte[] stored = fig.getRecord(1);
		fig.closeRecordStore();
		assertEquals(Math.min(100, entry + 20), stored[3]);
		choose(3);
		screen(21);
		while (GameEngine.volume > 0) {
			press(LEFT);
		}
		// One more LEFT at 0 checks that the volume does not go below zero.
		press(LEFT);
		assertEquals(0, GameEngine.volume);
		press(SOFT2);
		screen(2);
		// SOFT2 leaves without storing, so the value falls back to the one confirmed earlier in
		// this test.
		assertEquals("back restores the value read on entry", Math.min(100, entry + 20), GameEngine.volume);
	}

	@Test
	public void hidingPausesAndKeyFiveResumes() {
		// hideNotify is called directly to stand for the platform hiding the canvas; the sleep
		// gives the frame loop time to apply the pause.
		GameEngine.instance.hideNotify();
		sleep(150);
		assertTrue(GameEngine.pausedByHide);
		// -1 as the current track means nothing plays while paused; resuming brings back the
		// menu's track 0.
		assertEquals(-1, SoundManager.current);
		press(FIRE);
		assertFalse(GameEngine.pausedByHide);
		assertEquals(0, SoundManager.current);
	}

	@Test
	public void keysMapToTheMasksTheCodeTests() {
		// Codes and masks pair by position; the last five negative codes repeat the masks of '2',
		// '8', '4', '6' and '5', so both kinds of key set the same bits.
		final int[] codes = { '2', '8', '4', '6', '5', '*', '#', '1', '3', '7', '9', '0', -6, -7, -1, -2, -3, -4, -5 };
		final int[] masks = { 1, 2, 4, 8, 16384, 1024, 2048, 16, 32, 64, 256, 512, 4096, 8192, 1, 2, 4, 8, 16384 };
		final int[] mapped = new int[codes.length];
		for (int i = 0; i < codes.length; ++i) {
			mapped[i] = InputState.mapKey(codes[i]);
		}
		assertArrayEquals(masks, mapped);
	}
}
