/*
 * Walks one game back and forth between stage 0 and stage 1, checking where the player arrives,
 * that opened chests stay opened, and both ends of the timed challenge. toStage steps onto an exit
 * and waits through screens 3 and 4. challenge talks and pages through the text until the clock
 * shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Test;

/**
 * Between the stages, with the chests kept by map (record 7 of stage 1 is another chest than record
 * 7 of stage 0), and the timed challenge of stage 1.
 */
public class TravelTest {

	private static void toStage(final int map, final int x, final int y) {
		place(x, y);
		screen(3);
		screen(4);
		assertEquals(map, GameEngine.currentMap);
	}

	private static void challenge() {
		talkTo(120, 224);
		while (GameEngine.currentScreen == 15) {
			press(FIRE);
		}
		screen(4);
		assertTrue(GameEngine.showPlayTime);
	}

	@Test
	public void theStagesKeepTheChestAndTheChallengeIsWonOrLost() {
		newGame();
		place(1420, 336);
		waitFor("the sword chest opened", new Condition() {
			public boolean holds() {
				return GameEngine.player.inventory.size() == 1;
			}
		});
		toStage(1, 1592, 336);
		// Position is compared with its low 8 bits dropped.
		assertEquals("the spawn point", 40, GameEngine.player.posX >> 8);
		assertEquals("facing the target", 1, GameEngine.player.facingDir());
		place(300, 224);
		waitFor("stage 1's chest opened", new Condition() {
			public boolean holds() {
				return GameEngine.player.itemCount(5) == 2;
			}
		});
		challenge();
		final int left = GameEngine.playTime;
		sleep(500);
		// Half a second later, the clock must have gone down.
		assertTrue("counting down", GameEngine.playTime < left);
		place(580, 224);
		screen(15);
		while (GameEngine.currentScreen == 15) {
			press(FIRE);
		}
		screen(4);
		assertFalse("winning stops it", GameEngine.showPlayTime);
		toStage(0, 8, 224);
		assertEquals(1560, GameEngine.player.posX >> 8);
		assertEquals(-1, GameEngine.player.facingDir());
		assertNull("the opened chest stays opened", Actor.findActor(24, false));
		assertNotNull("stage 1's chest is not this stage's", Actor.findActor(7, false));
		toStage(1, 1592, 336);
		challenge();
		// Setting the clock to 300 directly sends this second run to screen 23, where FIRE leads
		// to screen 2.
		GameEngine.playTime = 300;
		screen(23);
		press(FIRE);
		screen(2);
	}
}
