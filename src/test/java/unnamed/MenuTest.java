/*
 * Exercises GemForgeScreen, the in-game menu, on a single new game of stage 0 whose state carries
 * from test to test. NAME_ASCENDING runs t1, t2, t2b ... t9 and then tA, and later tests depend on
 * what earlier ones did to the bag, gold and tasks. Enemy AI stays off, so nothing hurts or moves
 * the player. The helpers open a page by its index and check that currentState becomes that index
 * plus one, close back to play, and read private static flags by reflection. rolls fixes the next
 * random outcomes, so the thresholds in the bag and inlay checks can be asserted exactly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (GemForgeScreen) as the stage opens it, from a new game in stage 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() {
		newGame();
		EnemyBrain.disabled = true;
	}

	/**
	 * As the tests use it, 0 is the tab strip, 1 to 5 the five pages, 6 the shop and 7 the system
	 * tabs.
	 */
	private static int state() {
		return field(GemForgeScreen.class, "currentState");
	}

	/** Opens the menu with the right soft key and its entry (0 stats ... 4 quests). */
	private static void open(final int entry) {
		press(SOFT2);
		screen(20);
		// The number of RIGHT presses equals the entry because the strip opens at index 0, which
		// t1 checks.
		for (int i = 0; i < entry; ++i) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(entry + 1, state());
	}

	/**
	 * The first SOFT2 goes from a page back to the strip (state 0), the second from the strip back
	 * to play, screen 4.
	 */
	private static void close() {
		press(SOFT2);
		assertEquals(0, state());
		press(SOFT2);
		screen(4);
	}

	/**
	 * A missing or non-boolean field turns into a RuntimeException, so a renamed flag fails the
	 * test instead of reading false.
	 */
	private static boolean flag(final String name) {
		try {
			final java.lang.reflect.Field f = GemForgeScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getBoolean(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Test
	public void t1_theMenuWrapsAndGoesBackToPlay() {
		press(SOFT2);
		screen(20);
		assertEquals(0, GemForgeScreen.menuIndex);
		// LEFT from 0 wraps to 4, the last of the five entries.
		press(LEFT);
		assertEquals(4, GemForgeScreen.menuIndex);
		press(RIGHT);
		assertEquals(0, GemForgeScreen.menuIndex);
		press(SOFT2);
		screen(4);
	}

	@Test
	public void t2_statsShowTheFigures() {
		open(0);
		sleep(100);
		// locate writes its result into layoutPoint, whose first element is the row's x.
		Layout.locate(1, 6);
		assertEquals("the HP row", 120, GemForgeScreen.layoutPoint[0]);
		close();
	}

	@Test
	public void t2b_anEmptyBagStillGoesBack() {
		open(1);
		assertEquals("a new game's bag is empty", 0, GemForgeScreen.equipList.size() + GemForgeScreen.gemList.size());
		close();
	}

	@Test
	public void t3_bagEquipsDecomposesUsesAndHandsFocus() {
		// Walking onto the two chests at x 1420 and 400 yields the one sword in the bag, plus the
		// gems the later steps spend.
		place(1420, 336);
		place(400, 336);
		assertEquals("the chests' sword", 1, player().inventory.size());
		final int attack = player().stats[4];
		open(1);
		// Two presses of FIRE on the selected item equip it, which raises stats[4] by the sword's
		// 14; two more take it off.
		press(FIRE);
		press(FIRE);
		assertEquals("equipped: attack up", attack + 14, player().stats[4]);
		press(FIRE);
		press(FIRE);
		assertEquals("unequipped", attack, player().stats[4]);
		press(DOWN);
		// Focus 0 is the lower list here; UP later sets it to 1, the upper list.
		assertEquals("the lower list has the focus", 0, field(GemForgeScreen.class, "decomposeFocus"));
		press(FIRE);
		press(FIRE);
		assertEquals("its last item, a gem, used", 0, player().itemCount(6));
		press(UP);
		assertEquals(1, field(GemForgeScreen.class, "decomposeFocus"));
		// A first roll of 30 falls in the band that yields template 5, as the table in t4 shows.
		final int gems = player().itemCount(5);
		rolls(30, 1);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		assertEquals("decomposed", 0, player().inventory.size());
		assertEquals(gems + 1, player().itemCount(5));
		press(FIRE);
		close();
	}

	@Test
	public void t4_decomposeRollBands() {
		// Each row holds the first roll, the second roll and the expected template, -1 meaning
		// failure: up to 30 gives 5 whatever the second roll; 31 with a second roll of 32 to 79
		// gives 6; 31 with 31 or 80 fails, which brackets the band on both sides.
		final int[][] bands = { { 1, 99, 5 }, { 30, 99, 5 }, { 31, 32, 6 }, { 31, 79, 6 }, { 31, 31, -1 }, { 31, 80, -1 } };
		for (int i = 0; i < bands.length; ++i) {
			// One plain sword per row, so every row has an item to decompose and the bag ends
			// empty.
			player().addItem(Item.create((short) 0, (short) 0));
		}
		open(1);
		for (int i = 0; i < bands.length; ++i) {
			final int five = player().itemCount(5);
			final int six = player().itemCount(6);
			rolls(bands[i][0], bands[i][1]);
			press(FIRE);
			press(RIGHT);
			press(FIRE);
			assertEquals("band " + i, bands[i][2] == 5 ? five + 1 : five, player().itemCount(5));
			assertEquals("band " + i, bands[i][2] == 6 ? six + 1 : six, player().itemCount(6));
			assertEquals(bands[i][2] < 0, flag("decomposeFailed"));
			// FIRE dismisses the result before the next row's rolls are set.
			press(FIRE);
		}
		assertEquals(0, player().inventory.size());
		close();
	}

	@Test
	public void t5_inlayChoosesAGemAndAlwaysSpendsIt() {
		final Item sword = Item.create((short) 0, (short) 0);
		player().addItem(sword);
		player().equipItem(sword.getId());
		// Both ids are discarded up to 99 so no leftover gems can cover the cost and the shortage
		// message appears.
		player().discardItem(4101, 99);
		player().discardItem(4102, 99);
		open(2);
		press(FIRE);
		assertTrue("not enough gems for level 2", flag("gemShortage"));
		press(FIRE);
		for (int i = 0; i < 2; ++i) {
			player().addMaterial(Item.create((short) 1, (short) 5));
		}
		// A roll of 30 succeeds for the first gem, its threshold; 49 later fails for the second,
		// whose threshold is 50.
		rolls(30);
		press(FIRE);
		press(FIRE);
		assertTrue(flag("upgradeDone"));
		assertEquals("the first gem succeeds from the threshold, 30", 2, sword.getLevel());
		assertEquals("level 2 costs 2 gems", 0, player().itemCount(5));
		press(FIRE);
		// Three gems because level 3 costs three, and the failed inlay still consumes all of them.
		for (int i = 0; i < 3; ++i) {
			player().addMaterial(Item.create((short) 1, (short) 6));
		}
		press(DOWN);
		assertEquals("the choice stays open: down picks the second gem", 1, GemForgeScreen.gemChoice);
		rolls(49);
		press(FIRE);
		assertTrue(flag("inlayFailed"));
		assertEquals("the second gem needs 50", 2, sword.getLevel());
		assertEquals("spent anyway: level 3 costs 3", 0, player().itemCount(6));
		press(FIRE);
		// Writing 5 into attrs[4] makes the next attempt report the highest level instead of
		// checking the gem cost.
		sword.attrs[4] = 5;
		press(FIRE);
		assertTrue("at the highest level", flag("slotFull"));
		press(FIRE);
		// SOFT2 while the gem choice is open closes only that choice and keeps state 3.
		press(SOFT2);
		assertFalse("back closes the gem choice", GemForgeScreen.confirmUpgrade);
		assertEquals("and stays on the page", 3, state());
		close();
		// Unequipping before clearing the bag removes the sword's bonus, so later tests see the
		// base stats.
		player().unequipItemObj(sword);
		player().inventory.removeAllElements();
	}

	@Test
	public void t6_skillPointsRaiseAndEvolveSkills() {
		open(3);
		// stats[36] holds the unspent skill points; a new game starts with one.
		assertEquals(1, player().stats[36]);
		// The hold keeps pressing after the single point is spent, which is what raises
		// noSkillPoints.
		hold(FIRE, 300);
		assertEquals(2, player().skills[0].getLevel());
		assertEquals(0, player().stats[36]);
		assertTrue("holding on: no points left", flag("noSkillPoints"));
		press(FIRE);
		assertFalse(flag("noSkillPoints"));
		// Two more points take skill 0 to its cap of 4, where it becomes template 1.
		player().stats[36] = 2;
		hold(FIRE, 300);
		assertEquals("evolved at its cap of 4", 1, player().skills[0].getTemplate());
		assertTrue(flag("skillUpgraded"));
		press(FIRE);
		// Ten points held for 800 ms run past the evolved skill's maximum of 5, so the maxed flag
		// is set.
		player().stats[36] = 10;
		hold(FIRE, 800);
		assertTrue("the evolved skill is maxed", flag("skillMaxed"));
		assertEquals(5, player().skills[0].getLevel());
		press(FIRE);
		close();
	}

	@Test
	public void t7_questsListTheActiveTasks() {
		// States 1 and 99 both count as active and give different row texts; state 0 stays out of
		// the list, and both are reset afterwards.
		TaskData.tasks[0].state = 1;
		TaskData.tasks[1].state = 99;
		open(4);
		assertEquals(2, GemForgeScreen.questRows.length);
		assertEquals("\u51fb\u9000\u5996\u5175(\u672a\u5b8c\u6210)", GemForgeScreen.questRows[0][0]);
		assertEquals("\u91c7\u96c6\u4ed9\u8349(\u672a\u63d0\u4ea4)", GemForgeScreen.questRows[1][0]);
		close();
		TaskData.tasks[0].state = 0;
		TaskData.tasks[1].state = 0;
	}

	@Test
	public void t8_theShopSellsForMoneyIntoTheBag() {
		// 100 gold pays for two swords at 30, leaving 40, which cannot cover the next pair at 60.
		player().gold = 100;
		place(286, 336);
		press(FIRE);
		screen(18);
		windows();
		// The third entry of the talk window opens the shop as state 6 of the menu screen.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		screen(20);
		assertEquals(6, state());
		press(FIRE);
		// RIGHT raises the quantity from one to two before buying.
		press(RIGHT);
		press(FIRE);
		assertEquals("two swords at 30", 40, player().gold);
		assertEquals(2, player().inventory.size());
		press(FIRE);
		press(FIRE);
		assertTrue("60 is more than 40", flag("notEnoughMoney"));
		press(FIRE);
		player().gold = 1000;
		// Nine more RIGHT presses raise the quantity to 11, which with the 2 swords already held
		// passes the bag's 12.
		for (int i = 0; i < 9; ++i) {
			press(RIGHT);
		}
		press(FIRE);
		assertTrue("2 and 11 more than the bag's 12", flag("bagFull"));
		press(FIRE);
		press(SOFT2);
		press(SOFT2);
		screen(4);
		// Leaving the shop goes back to play, with screen 16 recorded as the one before it.
		assertEquals("back where the shop came from", 16, GameEngine.previousScreen);
		player().inventory.removeAllElements();
	}

	@Test
	public void t9_systemTabsReachTheirScreensAndComeBack() {
		// SOFT1 opens the menu straight on the system tabs, state 7.
		press(SOFT1);
		screen(20);
		assertEquals(7, state());
		// Tabs 1 to 3 lead to help (9), volume (21) and screen 11; after each return tabCursor is
		// still on the tab just used.
		final int[] screens = { 9, 21, 11 };
		for (int i = 0; i < screens.length; ++i) {
			press(RIGHT);
			press(FIRE);
			screen(screens[i]);
			press(SOFT2);
			screen(20);
			assertEquals(i + 1, GemForgeScreen.tabCursor);
		}
		// The fourth tab returns straight to play.
		press(RIGHT);
		press(FIRE);
		screen(4);
	}

	@Test
	public void tA_theRageBarChargesAndFlashesOnTransforming() {
		// Full rage sets the player charging, and GemForgeScreen counts the charging frames in
		// chargeTicks.
		player().stats[38] = Player.RAGE_FULL;
		sleep(100);
		assertTrue(player().isCharging());
		assertTrue("the charging frames count", field(GemForgeScreen.class, "chargeTicks") > 0);
		press('0');
		sleep(100);
		assertTrue(flag("flashing"));
		// The bar flashes while the transforming action 14 runs; the extra 700 ms lets the flash
		// end after it.
		waitFor("the end of the transforming action", new Condition() {
			public boolean holds() {
				return player().action != 14;
			}
		});
		sleep(700);
		assertFalse("the flash ends with it", flag("flashing"));
		// The special mode the transform started is switched off so it does not outlast this test.
		player().setSpecial(0, false);
	}
}
