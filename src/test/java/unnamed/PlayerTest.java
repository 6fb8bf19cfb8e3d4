/*
 * Drives the player through stage 0 of one new game in NAME_ASCENDING order: t1 starts the game,
 * each later test goes on from where the one before left the player, and t8 ends with death and
 * the main menu. Positions are fixed point with 8 fraction bits, so a shift right by 8 gives
 * pixels, and 336 is the floor's y. Enemy AI is switched on only for the few steps that need an
 * enemy to act.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.FixMethodOrder;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's controls in stage 0, from a new game; dying comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {

	@Test
	public void t1_walkJumpDoubleJumpAndLandOnThePlatform() {
		newGame();
		EnemyBrain.disabled = true;
		hold(RIGHT, 500);
		assertTrue("walked", player().posX >> 8 > 50);
		// A single jump's height is the baseline each double jump must beat.
		final int single = jumpHeight(1, 100);
		assertTrue("in the air", single > 0);
		// Each try waits one frame longer, so the jumps start on frames of both parities.
		for (int i = 0; i < 6; ++i) {
			// The waits are 100, 150 ... 350 ms, six starting frames in all.
			assertTrue("double jump " + i + " higher than a single one", jumpHeight(2, 100 + 50 * i) > single);
		}
		assertEquals("landed", 336 << 8, player().posY);
		// Dropped above the lift at x 1280; riding it puts the player's feet at y 328.
		place(1280, 260);
		waitFor("the lift", new Condition() {
			public boolean holds() {
				return player().lockTarget != null;
			}
		});
		assertEquals(328, player().posY >> 8);
	}

	/** Waits on the ground, presses up once or twice and returns the height reached once it lands (0 if it never left the ground). */
	private static int jumpHeight(final int presses, final int wait) {
		sleep(wait);
		// top starts at the floor; polling every 10 ms for at most 400 rounds, about 4 s, goes on
		// while the player has not yet left the floor or is still above it, so it ends on landing,
		// or returns 0 if no jump started.
		int top = 336;
		for (int i = 0; i < presses; ++i) {
			press(UP);
		}
		for (int t = 0; t < 400 && (top == 336 || player().posY >> 8 < 336); ++t) {
			top = Math.min(top, player().posY >> 8);
			sleep(10);
		}
		return 336 - top;
	}

	@Test
	public void t2_tilesStopFallsAndWalls() {
		place(100, 200);
		// Dropped from y 200, the fall must end with velY 0 exactly on the floor tile.
		waitFor("the ground", new Condition() {
			public boolean holds() {
				return player().velY == 0 && player().posY >> 8 == 336;
			}
		});
		place(30, 336);
		// Holding left from x 30 stops at 8, where the body box meets the map's left edge.
		hold(LEFT, 600);
		assertEquals("the map's left edge stops the body box", 8, player().posX >> 8);
	}

	@Test
	public void t3_crouchThenStandWalking() {
		// Held down, the player crouches: state 9, action 4.
		hold(DOWN, 300);
		assertEquals(9, player().state);
		assertEquals(4, player().action);
		// keyPressed is sent without a release so RIGHT stays held; finally releases it so later
		// tests do not keep walking.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
		sleep(400);
		try {
			assertEquals(0, player().state);
			assertEquals("walking while right is held", 2, player().action);
		} finally {
			release(RIGHT);
		}
	}

	@Test
	public void t4_theAttackBoxHitsTheEnemy() {
		place(500, 336);
		final Actor enemy = Actor.findActor(5, false);
		// The AI runs just long enough for the enemy's first tick, which sets its stats[1]; it is
		// then switched off again.
		EnemyBrain.disabled = false;
		waitFor("the enemy's first tick", new Condition() {
			public boolean holds() {
				return enemy.stats[1] > 0;
			}
		});
		EnemyBrain.disabled = true;
		// Thirty pixels left of the enemy, with RIGHT pressed to face it.
		place((enemy.posX >> 8) - 30, enemy.posY >> 8);
		press(RIGHT);
		final int hp = enemy.stats[0];
		assertEquals(100, hp);
		press(FIRE);
		sleep(300);
		assertEquals("attack 20 less defence 0", hp - 20, enemy.stats[0]);
		assertTrue(enemy.hasFlag(0x40100000));
	}

	@Test
	public void t5_diagonalJumpsAndSkillsCostingMp() {
		place(300, 336);
		// '1' jumps up and to the left, '3' up and to the right; each wait lets the jump land.
		press('1');
		assertTrue(player().posY >> 8 < 336 && player().posX >> 8 < 300 && player().facingDir() == -1);
		sleep(1500);
		press('3');
		assertTrue(player().posY >> 8 < 336 && player().facingDir() == 1);
		sleep(1500);
		final int mp = player().stats[2];
		// '7' costs 10 MP (action 6) and '9' 20 more (action 7), 30 in all.
		press('7');
		assertEquals(6, player().action);
		assertEquals(mp - 10, player().stats[2]);
		sleep(600);
		press('9');
		assertEquals(7, player().action);
		assertEquals(mp - 30, player().stats[2]);
	}

	@Test
	public void t6_potionsFromThePickupAndTheChest() {
		// 200 HP counts as full and gives one hint; at 100 with no potion the hint changes.
		player().stats[0] = 200;
		press('*');
		assertEquals("\u751f\u547d\u662f\u6ee1\u7684\uff01", player().hint);
		player().stats[0] = 100;
		press('*');
		assertEquals("\u836f\u54c1\u4e0d\u8db3", player().hint);
		place(458, 336);
		press(FIRE);
		assertEquals(1, player().itemCount(1));
		// The potion picked up at x 458 heals 60, from 100 to 160.
		press('*');
		assertEquals(160, player().stats[0]);
		assertEquals(0, player().itemCount(1));
		// With 10 MP and no MP potion yet, '#' only gives a hint; the chest at 400 adds one that
		// raises MP by 30, to 40.
		player().stats[2] = 10;
		press('#');
		assertEquals("\u65e0\u9b54\u6cd5\u6062\u590d\u836f\u54c1", player().hint);
		place(400, 336);
		assertEquals("the chest's MP potion", 1, player().itemCount(0));
		press('#');
		assertEquals(40, player().stats[2]);
		player().stats[2] = player().stats[3];
		press('#');
		assertEquals("\u9b54\u6cd5\u662f\u6ee1\u7684\uff01", player().hint);
	}

	@Test
	public void t7_transformWhenRageIsFullUntilTheTimeRunsOut() {
		place(300, 336);
		// '0' does nothing until rage reaches RAGE_FULL; then it transforms, sets state 33 and
		// empties rage.
		press('0');
		assertFalse("not full yet", Player.specialMode);
		player().stats[38] = Player.RAGE_FULL;
		press('0');
		assertTrue(Player.specialMode);
		assertEquals(33, player().state);
		assertEquals(0, player().stats[38]);
		// A turnCounter of 590 leaves little of the transformation so the wait ends soon.
		player().turnCounter = 590;
		waitFor("the end of the transformation", new Condition() {
			public boolean holds() {
				return !Player.specialMode;
			}
		});
		assertEquals(0, player().state);
	}

	@Test
	public void t8_contactHurtsByTheRuleThenDeathLeadsToTheMenu() {
		place(700, 336);
		// The melee enemy walks the whole floor; it is taken away so that only the trap hits.
		Actor.findActor(5, false).finish(false);
		EnemyBrain.disabled = false;
		final Actor trap = Actor.findActor(13, false);
		waitFor("the trap's active action", new Condition() {
			public boolean holds() {
				return trap.action == 0;
			}
		});
		player().stats[0] = 100;
		waitFor("the trap's hit", new Condition() {
			public boolean holds() {
				// The player is put back each poll so being knocked away cannot keep it off the
				// trap.
				place(720, 336);
				return player().stats[0] < 100;
			}
		});
		// Attack 10 less defence 5 takes 5, so 100 becomes 95.
		assertEquals("attack 10 less defence 5", 95, player().stats[0]);
		// With 1 HP the next hit kills; screen 23 follows, and FIRE there leads to the main menu,
		// screen 2.
		player().stats[0] = 1;
		sleep(1200);
		place(760, 336);
		screen(23);
		press(FIRE);
		screen(2);
	}
}
