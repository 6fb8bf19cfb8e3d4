package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The enemies of stage 0: the melee enemy (100), its attack copy (999), the trap (102), the contact hazard (4) and the mover (107); the guard area, which holds the player, comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {

	@BeforeClass
	public static void start() {
		newGame();
	}

	@Test
	public void t1_meleeLoadsOnItsFirstTickStaggersWhenHitAndDies() {
		// Record 5 is loaded as the player arrives: 100 max HP, level 101, worth 40 experience.
		final Actor enemy = live(5, 480, 336);
		assertEquals("level 101", 100, enemy.stats[1]);
		assertEquals(101, enemy.stats[19]);
		assertEquals("experience it gives", 40, enemy.stats[35]);
		// With its brain off, the enemy cannot walk back while it is moved to 444 px with the
		// player at 380.
		EnemyBrain.disabled = true;
		enemy.posX = 444 << 8;
		place(380, 336);
		sleep(300);
		// The slot stays live only while the enemy's x of 444 px is still on the screen, that is,
		// while the view's right edge (cameraX + 240) is below 520.
		assertTrue("walked off its start but on the screen, it stays", GameEngine.actorSlot[5] >= 0 && Settings.cameraX + 240 < 520);
		EnemyBrain.disabled = false;
		boolean staggered = false;
		for (int i = 0; i < 12 && GameEngine.actorSlot[5] >= 0; ++i) {
			GameEngine.player.stats[0] = GameEngine.player.stats[1];
			place((enemy.posX >> 8) - 28, enemy.posY >> 8);
			GameEngine.player.setFacing(1);
			final int hp = enemy.stats[0];
			press(FIRE);
			// Polls for up to 400 ms for the HP to drop, so that a missed hit does not count as a
			// stagger.
			for (int t = 0; t < 20 && enemy.stats[0] == hp; ++t) {
				sleep(20);
			}
			sleep(100);
			staggered |= enemy.stats[0] > 0 && enemy.state == 5 && enemy.action == 0;
			sleep(400);
		}
		assertTrue("a hit that leaves HP staggers it", staggered);
		waitFor("its death", new Condition() {
			public boolean holds() {
				return GameEngine.actorSlot[5] < 0;
			}
		});
		// Both bits 0x82 of the record's third byte must be set once it dies.
		assertEquals("gone for good", 0x82, GameData.actorData[GameData.actorOffsets[5] + 2] & 0x82);
	}

	@Test
	public void t2_rollThresholdsAreTestedInOrder() throws Exception {
		final Actor enemy = live(20, 1420, 336);
		EnemyBrain.disabled = true;
		try {
			// The roll thresholds are private, so reflection sets them. attackRollB (20) comes
			// after attackRollA (30), so any roll that would reach B is already taken by A.
			final String[] names = { "attackRollA", "attackRollB", "attackRollC", "patrolRoll", "chaseRoll", "fleeRoll", "idleRoll", "mode6Roll" };
			final int[] thresholds = { 30, 20, 60, 70, 80, 90, 100, 100 };
			for (int i = 0; i < names.length; ++i) {
				final Field f = EnemyBrain.class.getDeclaredField(names[i]);
				f.setAccessible(true);
				f.setShort(enemy, (short) thresholds[i]);
			}
			final Method roll = EnemyBrain.class.getDeclaredMethod("rollNextState");
			roll.setAccessible(true);
			final Field slot = EnemyBrain.class.getDeclaredField("activeSlot");
			slot.setAccessible(true);
			final Set<String> seen = new HashSet<String>();
			for (int i = 0; i < 1000; ++i) {
				final int state = ((Integer) roll.invoke(enemy)).intValue();
				seen.add(state == 3 ? "attack" + slot.getShort(enemy) : "mode" + state);
			}
			assertFalse("a threshold below an earlier one is never reached", seen.contains("attack1"));
			// Over 1000 rolls, every outcome except attack slot 1 appears.
			assertEquals(new HashSet<String>(java.util.Arrays.asList("attack0", "attack2", "mode1", "mode2", "mode9", "mode0")), seen);
		} finally {
			EnemyBrain.disabled = false;
		}
	}

	@Test
	public void t4_theMeleeAttackSpawnsItsCopyOnThePlayer() {
		final Actor enemy = live(21, 1480, 336);
		final Player player = GameEngine.player;
		final boolean[] copy = new boolean[1];
		// Placed on the enemy but left of the way to stage 1 (1584), which the enemy may walk past.
		place(Math.min(enemy.posX >> 8, 1560), enemy.posY >> 8);
		waitFor("the copy's hit", new Condition() {
			public boolean holds() {
				// 30 << 8 is 30 px in the shifted units; the enemy may walk away, so the player is
				// put back on it.
				if (Math.abs(enemy.posX - player.posX) > 30 << 8) {
					place(Math.min(enemy.posX >> 8, 1560), enemy.posY >> 8);
				}
				for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.nextActor[i]) {
					final Actor a = GameEngine.actors[i];
					copy[0] |= a instanceof EnemyBrain && a.actorId < 0 && a.getParam(0x400F) == 15;
				}
				return player.stats[0] < player.stats[1];
			}
		});
		assertTrue("the copy was live", copy[0]);
		// 15 attack less 5 defence leaves 10 HP taken.
		assertEquals("the copy's attack 15 less defence 5", 10, player.stats[1] - player.stats[0]);
	}

	@Test
	public void t3_trapHazardAndMover() {
		final Actor trap = live(13, 680, 336);
		final int first = trap.action;
		waitFor("the trap's other action", new Condition() {
			public boolean holds() {
				return trap.action != first;
			}
		});
		waitFor("the trap's first action again", new Condition() {
			public boolean holds() {
				return trap.action == first;
			}
		});
		final Player player = GameEngine.player;
		// Field 16 of record 15 is set to 12, so the hazard spawns record 12. It is reset at 718
		// so that later actors of record 15 are not changed.
		Actor.setField(15, (short) 16, 12);
		live(15, 730, 336);
		player.stats[0] = 100;
		sleep(1100);
		place(760, 336);
		sleep(300);
		Actor.setField(15, (short) 16, -1);
		assertEquals("the hazard's attack 0 takes the least, 1", 99, player.stats[0]);
		assertNull("the hazard finishes on touching", Actor.findActor(15, false));
		int copies = 0;
		for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.nextActor[i]) {
			// Counts actors of record 12 other than the one in its own slot, which gives the
			// copies the hazard spawned.
			if (GameEngine.actors[i].recordIndex == 12 && i != GameEngine.actorSlot[12]) {
				++copies;
			}
		}
		assertEquals("the hazard spawns the record of its own param 0x4010", 1, copies);
		final Actor mover = live(14, 860, 336);
		final int dir = mover.facingDir();
		waitFor("the mover to turn", new Condition() {
			public boolean holds() {
				return mover.facingDir() != dir;
			}
		});
		sleep(1100);
		player.stats[0] = 100;
		final int x = mover.posX >> 8;
		place(x, 272);
		sleep(50);
		assertEquals("attack 20 less defence 5", 85, player.stats[0]);
		// The push is checked against 28 px rather than 30, which leaves room for the player's
		// movement in the frames after the hit.
		assertTrue("pushed 30 pixels from the mover", Math.abs(player.posX - mover.posX) >> 8 >= 28);
	}
}
