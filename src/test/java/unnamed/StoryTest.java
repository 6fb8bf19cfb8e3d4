/*
 * On one new game with enemies off, t1 runs the old man's dialogue, the camera pan and the
 * cutscene, t2 takes the herb task from the board, completes it and hands it in, and t3 checks the
 * bonus texts. talkThrough presses FIRE until the dialogue screen 15 closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The old man's pan and cutscene, and the task board with the herb task of stage 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	@BeforeClass
	public static void start() {
		newGame();
		EnemyBrain.disabled = true;
	}

	private static void talkThrough(final int x) {
		talkTo(x, 336);
		while (GameEngine.currentScreen == 15) {
			press(FIRE);
		}
	}

	@Test
	public void t1_thePanHandsBackAndTheCutsceneRunsUntilSkipped() {
		talkThrough(250);
		// The talk window, screen 18, leads through screens 17 and 16 to a pan that centres the
		// camera on x 600, within one step.
		screen(18);
		windows();
		press(FIRE);
		screen(17);
		screen(16);
		assertTrue("centred on x 600, short by less than a step", Math.abs(Settings.cameraX + 120 - 600) < 5);
		screen(4);
		waitFor("the ghost's walk in the scene", new Condition() {
			public boolean holds() {
				final Actor ghost = Actor.findActor(29, false);
				return ghost != null && ghost.posX >> 8 < 310;
			}
		});
		assertTrue(GameEngine.currentScene >= 0);
		// SOFT1 skips the scene, which sets currentScene to -1 and removes the ghost, record 29;
		// FIRE closes the menu if the skip opened it.
		press(SOFT1);
		assertEquals(-1, GameEngine.currentScene);
		assertNull("the ghost leaves with the scene", Actor.findActor(29, false));
		if (GameEngine.currentScreen == 20) {
			press(FIRE);
		}
		screen(4);
	}

	@Test
	public void t2_acceptFinishAndHandInATask() {
		talkThrough(200);
		screen(14);
		windows();
		press(DOWN);
		// The second board entry is task 1; confirming moves it to state 1, and choosing it again
		// shows the taken message.
		press(FIRE);
		assertTrue(GameEngine.confirmTaskOpen);
		press(FIRE);
		assertEquals(1, TaskData.tasks[1].state);
		press(FIRE);
		windows();
		press(FIRE);
		assertTrue("already taken", GameEngine.taskAlreadyTaken);
		press(FIRE);
		// Three rows are shown: routeIndex is the first visible task and routeSub the cursor's
		// row, so the fourth task scrolls the list to index 1 and three UP presses return to 0, 0.
		press(DOWN);
		assertEquals(0, GameEngine.routeIndex);
		assertEquals(2, GameEngine.routeSub);
		press(DOWN);
		assertEquals("the fourth task scrolls the three rows", 1, GameEngine.routeIndex);
		assertEquals(2, GameEngine.routeSub);
		press(UP);
		press(UP);
		press(UP);
		assertEquals(0, GameEngine.routeIndex);
		assertEquals(0, GameEngine.routeSub);
		press(SOFT2);
		screen(4);
		// Collecting at 1350, 192 moves task 1 to 99 and adds one item of template 13.
		place(1350, 192);
		screen(15);
		while (GameEngine.currentScreen == 15) {
			press(FIRE);
		}
		screen(4);
		assertEquals(99, TaskData.tasks[1].state);
		assertEquals(1, GameEngine.player.itemCount(13));
		talkThrough(200);
		screen(14);
		windows();
		press(DOWN);
		press(FIRE);
		// Handing in sets state 100 and shows completion, then the reward, which adds 20 to max HP
		// and a template 4 item.
		assertEquals(100, TaskData.tasks[1].state);
		assertTrue(GameEngine.taskComplete);
		press(FIRE);
		assertTrue(GameEngine.rewardShown);
		final int maxHp = GameEngine.player.stats[1];
		press(FIRE);
		windows();
		assertEquals("the task's max HP bonus", maxHp + 20, GameEngine.player.stats[1]);
		assertEquals(4, ((Item) GameEngine.player.inventory.lastElement()).getTemplate());
		press(FIRE);
		assertTrue("already done", GameEngine.taskAlreadyDone);
		press(FIRE);
		press(SOFT2);
		screen(4);
	}

	@Test
	public void t3_bonusesAreDescribedInTheirOrderAndAbsentOnesLeftOut() {
		// Each text follows describeBonus's fixed order of parts and leaves out the ones a bonus
		// lacks.
		assertEquals("\u653b\u51fb\u529b+5,\u91d1\u94b1+100,\u5927\u8fd8\u4e39X2", GameEngine.describeBonus(0));
		assertEquals("\u6700\u5927\u751f\u547d+20,\u7ecf\u9a8c\u503c+50,\u94dc\u7532X1", GameEngine.describeBonus(1));
		assertEquals("\u7b49\u7ea7+1,\u6b62\u8840\u8349X3", GameEngine.describeBonus(2));
		assertEquals("\u9632\u5fa1\u529b+3", GameEngine.describeBonus(4));
	}
}
