/*
 * Drives whole conversations through Harness key presses against one game started once, checking
 * the current screen and engine state after each step. The tests run in name order and share that
 * game, so each must end back on screen 4 for the next one to start from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talks, questions and the screens a script opens, with the villager, the save keeper and the merchant of stage 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {

	@BeforeClass
	public static void start() {
		newGame();
		// Set once for every test in the class, since nothing here resets it.
		EnemyBrain.disabled = true;
	}

	@Test
	public void t1_theVillagerTalksInPagesThenAsksAndOpensTheQuestList() {
		talkTo(100, 336);
		assertNotNull("the speaker", GameEngine.speaker);
		assertNotNull("the portrait", GameEngine.itemPopup);
		assertEquals("the speaker's name image", 1, field(GameEngine.class, "nameIndex"));
		waitFor("the frame to open", new Condition() {
			public boolean holds() {
				return GemForgeScreen.opened;
			}
		});
		sleep(100);
		final int firstPageEnd = field(GameEngine.class, "textEnd");
		// A first page that ends before the text's last character means the text needs more than
		// one FIRE to read.
		assertTrue("more than one page", firstPageEnd < Scripts.dialogTexts[0].length());
		press(FIRE);
		// Each FIRE starts the next page exactly where the previous page ended.
		assertEquals(firstPageEnd, field(GameEngine.class, "textStart"));
		while (GameEngine.currentScreen == 15) {
			press(FIRE);
		}
		screen(18);
		windows();
		press(FIRE);
		screen(12);
		assertEquals("no task accepted yet", 0, GameEngine.questEntries.length);
		press(SOFT2);
		screen(7);
		press(DOWN);
		press(FIRE);
		screen(21);
		press(SOFT2);
		screen(7);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		screen(9);
		press(SOFT2);
		screen(7);
		press(FIRE);
		screen(4);
	}

	@Test
	public void t2_theStatusScreenAlsoLeadsToTheOptions() {
		talkTo(100, 336);
		while (GameEngine.currentScreen == 15) {
			press(FIRE);
		}
		screen(18);
		windows();
		press(DOWN);
		press(FIRE);
		screen(13);
		press(SOFT2);
		screen(7);
		press(UP);
		press(FIRE);
		screen(11);
		press(SOFT2);
		screen(7);
		// Steps up until the first entry is selected, rather than assuming where the cursor was
		// left.
		while (GameEngine.menuSelection != 0) {
			press(UP);
		}
		press(FIRE);
		screen(4);
	}

	@Test
	public void t3_modeTwoAdvancesByItselfAndTheSaveKeeperSaves() {
		talkTo(150, 336);
		assertTrue(GemForgeScreen.opened);
		// No key is pressed here, so the talk must reach screen 4 by itself.
		screen(4);
		assertTrue(Storage.hasSave());
	}

	@Test
	public void t4_fourChoicesScrollAndTheAnswerPicksTheBranch() {
		place(286, 336);
		press(FIRE);
		screen(18);
		windows();
		for (int i = 0; i < 3; ++i) {
			press(DOWN);
		}
		// With three rows shown and the fourth choice (index 3) selected, the list scrolls by 3 -
		// 3 + 1 = 1.
		assertEquals("the fourth choice scrolls the three rows", 1, field(GameEngine.class, "choiceScroll"));
		press(FIRE);
		// The chosen index, 3, is recorded as the answer in slot 2.
		assertEquals(3, GameData.sceneAnswers[2]);
		screen(4);
		place(286, 336);
		press(FIRE);
		screen(18);
		windows();
		press(DOWN);
		press(FIRE);
		screen(20);
		assertEquals("the skills page", 4, field(GemForgeScreen.class, "currentState"));
		press(SOFT2);
		screen(4);
		assertEquals("back through the script", 16, GameEngine.previousScreen);
	}
}
