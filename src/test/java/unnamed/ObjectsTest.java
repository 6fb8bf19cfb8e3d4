/*
 * Checks the objects of stage 0 on one new game with enemy AI off. Each test revives an object by
 * its record number with live, moves the player onto or near it with place, and usually waits
 * until that record leaves the actor list. The player and bag are shared between tests, so each
 * one clears the inventory it filled. The guard-area test starts a second new game with the AI on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The objects of stage 0: chests, money, essences, platforms, the guard area and the small ones. */
public class ObjectsTest {

	@BeforeClass
	public static void start() {
		newGame();
		EnemyBrain.disabled = true;
	}

	/**
	 * Polls until findActor(record, false) no longer finds the actor, that is until the object has
	 * been used up.
	 */
	private static void gone(final int record) {
		waitFor("record " + record + " gone", new Condition() {
			public boolean holds() {
				return Actor.findActor(record, false) == null;
			}
		});
	}

	@Test
	public void chestsDropEverySlotOrTheFirstAndRespectTheBag() {
		live(7, 380, 336);
		place(400, 336);
		gone(7);
		// Chest 7 drops every slot: one each of templates 0, 5, 6 and 1.
		assertEquals("every slot of chest 7", 1, player().itemCount(0));
		assertEquals(1, player().itemCount(5));
		assertEquals(1, player().itemCount(6));
		assertEquals(1, player().itemCount(1));
		player().inventory.removeAllElements();
		// Twelve swords fill the bag to its limit of 12.
		for (int i = 0; i < 12; ++i) {
			player().addItem(Item.create((short) 0, (short) 0));
		}
		place(1000, 336);
		gone(28);
		// The roll of 41 is consumed by the chests below: chest 24 with a full bag warns and
		// stays, and freeing one slot lets it drop only its first slot.
		rolls(41);
		live(24, 1400, 336);
		place(1420, 336);
		sleep(200);
		assertTrue("the bag limit's warning", GameCharacter.inventoryFullFlag);
		assertNotNull("the chest stays", Actor.findActor(24, false));
		player().inventory.removeElementAt(0);
		gone(24);
		// Eleven swords remain plus the one drop, template 5, back to 12.
		assertEquals("only the first slot of chest 24", 12, player().inventory.size());
		assertEquals(5, ((Item) player().inventory.lastElement()).getTemplate());
		player().inventory.removeAllElements();
		// With roll 41, below chest 28's own value of 42, the chest gives its second slot, the
		// armour of template 6.
		place(1450, 336);
		gone(28);
		assertEquals("chest 28 by roll 41: its second slot, armour below its own 42", 6, ((Item) player().inventory.firstElement()).getTemplate());
		assertEquals(1, player().inventory.size());
		player().inventory.removeAllElements();
	}

	@Test
	public void moneyFallsAndIsPickedUp() {
		// Positions are fixed point with 8 fraction bits, so the money rests once posY equals the
		// floor at 336 shifted left by 8.
		final Actor money = live(8, 300, 336);
		waitFor("money on the ground", new Condition() {
			public boolean holds() {
				return money.posY == 336 << 8;
			}
		});
		final int gold = player().gold;
		place(430, 336);
		gone(8);
		assertEquals(gold + 50, player().gold);
		assertEquals("\u91d1\u94b1+50", player().hint);
	}

	@Test
	public void everySixtyFourthEssenceGivesTheBonusOrSaysTheBagIsFull() {
		live(10, 470, 336);
		// stats[39] counts essences; from 63 the pickup reaches 64, resets to 0 and adds bonus
		// sword template 3.
		player().stats[39] = 63;
		player().inventory.removeAllElements();
		place(490, 336);
		gone(10);
		assertEquals(0, player().stats[39]);
		assertEquals("the bonus sword", 3, ((Item) player().inventory.firstElement()).getTemplate());
		// One bonus sword plus eleven fill the bag, so the next 64th essence keeps the count at 64
		// and raises bonusBagFullFlag instead.
		for (int i = 0; i < 11; ++i) {
			player().addItem(Item.create((short) 0, (short) 0));
		}
		live(30, 1200, 336);
		player().stats[39] = 63;
		place(1230, 336);
		gone(30);
		assertEquals(64, player().stats[39]);
		assertTrue(GameCharacter.bonusBagFullFlag);
		player().inventory.removeAllElements();
	}

	@Test
	public void platformsOfEachModeCarryThePlayer() {
		final Actor shuttle = live(18, 1100, 336);
		// Dropped from y 290 onto the shuttle; lockTarget pointing at it marks that the player
		// rides it.
		place(shuttle.posX >> 8, 290);
		waitFor("riding the shuttle", new Condition() {
			public boolean holds() {
				return player().lockTarget == shuttle;
			}
		});
		final int offset = player().posX - shuttle.posX;
		sleep(1000);
		assertTrue("the shuttle moved", shuttle.posX != shuttle.targetX);
		// The offset is compared in whole pixels, which drops sub-pixel differences from the
		// movement.
		assertEquals("the player went with it", offset >> 8, player().posX - shuttle.posX >> 8);
		final Actor lift = live(19, 1240, 336);
		place(lift.posX >> 8, 320);
		waitFor("the lift going up", new Condition() {
			public boolean holds() {
				return player().lockTarget == lift && player().posY < 320 << 8;
			}
		});
		// Riding the lift up keeps the player's y equal to the lift's.
		assertEquals(lift.posY, player().posY);
		final Actor chaser = live(17, 1000, 336);
		waitFor("the chaser over the player", new Condition() {
			public boolean holds() {
				// Waits until the chaser is between y 272 and 304, then places the player 4 pixels
				// above its y to land on it.
				return chaser.posY >= 272 << 8 && chaser.posY <= 304 << 8;
			}
		});
		place(chaser.posX >> 8, (chaser.posY >> 8) - 4);
		waitFor("riding the chaser", new Condition() {
			public boolean holds() {
				return player().lockTarget == chaser;
			}
		});
	}

	@Test
	public void theGuardAreaHoldsThePlayerUntilItsEnemiesAreGone() {
		// A new stage with the enemy AI on: seen with it off, the area finds its enemies without HP and clears.
		EnemyBrain.disabled = false;
		// Leaving to the main menu and starting again resets the stage so the area and its enemies
		// start fresh.
		leaveToMainMenu();
		newGame();
		live(22, 1500, 336);
		sleep(200);
		assertTrue(Settings.rectSaved);
		// Full HP keeps the now active enemies from killing the player during the hold.
		player().stats[0] = player().stats[1];
		hold(LEFT, 1000);
		// setBox with index 1 writes the player's box into tempBox; its left edge stays at 1480
		// though LEFT was held.
		player().setBox(1, Actor.tempBox);
		assertEquals("held at the area's left side", 1480, Actor.tempBox[0]);
		// Finishing enemies 20 and 21 clears the area, which removes record 22 and the saved
		// rectangle and sets script variable 3.
		Actor.findActor(20, false).finish(false);
		Actor.findActor(21, false).finish(false);
		gone(22);
		EnemyBrain.disabled = true;
		assertFalse(Settings.rectSaved);
		waitFor("the guard's trigger", new Condition() {
			public boolean holds() {
				return Scripts.variables[3] == 1;
			}
		});
	}

	@Test
	public void vaseStatueSignAndRock() {
		final Actor vase = live(11, 618, 336);
		player().setFacing(1);
		press(FIRE);
		gone(11);
		final Actor statue = live(12, 640, 336);
		player().setFacing(1);
		sleep(100);
		// The statue's frame depends on the player's distance: frame 1 at 40 pixels, frame 2 at
		// 15.
		assertEquals("facing the statue from 40 pixels", 1, statue.spriteFrame.frame);
		place(665, 336);
		sleep(100);
		assertEquals("from 15 pixels", 2, statue.spriteFrame.frame);
		final Actor sign = live(4, 250, 336);
		assertFalse(sign.isMarked(8));
		place(330, 336);
		sleep(100);
		// Coming within range marks the sign with flag 8.
		assertTrue(sign.isMarked(8));
		live(16, 780, 336);
		gone(16);
		// Bit 0x80 of byte 2 of record 16's data stays clear after the rock goes, while the broken
		// vase, record 11, stays absent.
		assertEquals("it may come back", 0, GameData.actorData[GameData.actorOffsets[16] + 2] & 0x80);
		assertNull(Actor.findActor(11, false));
	}
}
