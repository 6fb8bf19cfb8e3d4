/*
 * Tests saving and loading in name order: Continue without a save, a whole save-and-restore round
 * trip, then New Game over a save. t2 builds a varied state, with an opened chest, a worn sword, a
 * skill value, a finished task and a script variable, saves it by talking to the keeper at x 150,
 * overwrites the live state and checks that Continue brings every piece back. The record stores
 * live in memory, so a save exists only while the test run lasts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving at the save keeper, Continue, and New Game over a save; the record stores are in memory. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	/**
	 * Each item's attrs are cloned so later changes to the live items cannot alter the snapshot,
	 * and assertArrayEquals compares the rows deeply.
	 */
	private static short[][] attrs(final Vector items) {
		final short[][] result = new short[items.size()][];
		for (int i = 0; i < result.length; ++i) {
			result[i] = ((Item) items.elementAt(i)).attrs.clone();
		}
		return result;
	}

	@Test
	public void t1_continueWithoutASaveSaysSo() {
		toMainMenu();
		choose(1);
		assertTrue(GameEngine.showMessage);
		// LEFT stands for any key closing the message.
		press(LEFT);
		assertFalse("any key closes it", GameEngine.showMessage);
		assertEquals(2, GameEngine.currentScreen);
	}

	@Test
	public void t2_continueBringsTheSavedGameBackWhole() {
		newGame();
		place(400, 336);
		place(1420, 336);
		final Item sword = (Item) player().inventory.firstElement();
		player().equipItem(sword.getId());
		player().skills[0].attrs[4] = 3;
		TaskData.tasks[1].state = 1;
		// The dialogue at 1350, 192 completes task 1 and moves it to 99; FIRE is pressed until the
		// dialogue screen 15 ends.
		place(1350, 192);
		screen(15);
		while (GameEngine.currentScreen == 15) {
			press(FIRE);
		}
		screen(4);
		// An HP of 123 differs from any default, so the restored stats must come from the save.
		player().stats[0] = 123;
		talkTo(150, 336);
		screen(4);
		assertTrue(Storage.hasSave());
		final int x = player().posX;
		final short[] stats = player().stats.clone();
		final int gold = player().gold;
		final short[][] inventory = attrs(player().inventory);
		final short[][] materials = attrs(player().materials);
		final short[] skill = player().skills[0].attrs.clone();
		leaveToMainMenu();
		// Each saved piece is overwritten and savedActors cleared, so the opened chest 7 can only
		// come back from the save.
		player().stats[0] = 1;
		player().gold = 0;
		player().inventory.removeAllElements();
		player().materials.removeAllElements();
		Scripts.variables[1] = 0;
		TaskData.tasks[1].state = 0;
		GameEngine.savedActors.clear();
		choose(1);
		// Continue passes through loading, screen 3, before play.
		screen(3);
		screen(4);
		assertEquals(0, GameEngine.currentMap);
		assertEquals("where the save left the player", x >> 8, player().posX >> 8);
		assertArrayEquals("the figures, exactly", stats, player().stats);
		assertEquals(gold, player().gold);
		assertArrayEquals(inventory, attrs(player().inventory));
		assertArrayEquals(materials, attrs(player().materials));
		assertArrayEquals(skill, player().skills[0].attrs);
		assertTrue("the sword is worn", player().isEquipped((Item) player().inventory.firstElement()));
		assertEquals(99, TaskData.tasks[1].state);
		assertEquals(1, Scripts.variables[1]);
		assertNull("the opened chest", Actor.findActor(7, false));
	}

	@Test
	public void t3_newGameOverASaveAsksAndConfirmingDeletesIt() {
		leaveToMainMenu();
		choose(0);
		assertTrue(GameEngine.confirmDelete);
		press(SOFT2);
		assertFalse(GameEngine.confirmDelete);
		assertTrue("cancel keeps the save", Storage.hasSave());
		newGame();
		assertFalse(Storage.hasSave());
		// After the delete, reading record 1 also fails.
		assertFalse(Storage.readSave("ZWW", 1));
		leaveToMainMenu();
		choose(1);
		assertTrue(GameEngine.showMessage);
	}
}
