/*
 * Plays stage 1's boss fight end to end through the live game. The player is moved across the
 * stage 0 boundary into map 1. The boss's HP is cut so that one hit starts a phase and brings in a
 * minion. The minion is killed, and the test checks that the boss returns. The boss is then
 * killed, and the test leaves through screen 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Test;

/** The boss of stage 1 (801): its phases bring in minions with the boss bar, and its death. */
public class BossTest {

	/**
	 * Heals first so the fight never ends in the player's death, then stands 28 px left of the
	 * target (posX holds pixels shifted left by 8) facing right before attacking.
	 */
	private static void hit(final Actor target) {
		GameEngine.player.stats[0] = GameEngine.player.stats[1];
		place((target.posX >> 8) - 28, 224);
		GameEngine.player.setFacing(1);
		press(FIRE);
		sleep(300);
	}

	@Test
	public void aPhaseBringsInAMinionAndTheBossDies() {
		newGame();
		place(1592, 336);
		screen(3);
		screen(4);
		assertEquals(1, GameEngine.currentMap);
		place(640, 224);
		waitFor("the boss", new Condition() {
			public boolean holds() {
				return Actor.findActor(2, false) != null && Actor.findActor(2, false).stats[1] > 0;
			}
		});
		final Actor boss = Actor.findActor(2, false);
		assertEquals("level 4", 450, boss.stats[1]);
		// 320 of 450 HP, so the next hit crosses into a phase.
		boss.stats[0] = 320;
		hit(boss);
		waitFor("the first minion", new Condition() {
			public boolean holds() {
				// The minion can hit back while the test waits, so the player is kept at full HP.
				GameEngine.player.stats[0] = GameEngine.player.stats[1];
				return Actor.findActor(3, false) != null;
			}
		});
		final Actor minion = Actor.findActor(3, false);
		sleep(100);
		assertFalse("the boss hides while its minion fights", boss.isMarked(8));
		assertEquals("the minion shows the boss bar", 100, Hud.bossMax);
		minion.stats[0] = 5;
		waitFor("the minion's death", new Condition() {
			public boolean holds() {
				if (Actor.findActor(3, false) != null) {
					hit(minion);
				}
				return Actor.findActor(3, false) == null;
			}
		});
		sleep(100);
		assertTrue("the boss comes back", boss.isMarked(8));
		boss.stats[0] = 5;
		waitFor("the boss's death", new Condition() {
			public boolean holds() {
				// Attacks only while the boss's slot is live and the stage screen is up; hitting
				// after its death would press FIRE on whatever screen follows.
				if (GameEngine.actorSlot[2] >= 0 && GameEngine.currentScreen == 4) {
					hit(boss);
				}
				return GameEngine.actorSlot[2] < 0;
			}
		});
		screen(6);
		press(SOFT2);
		screen(2);
	}
}
