package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit and more games; the last ends the MIDlet, so they have a JVM of their own. */
public class ExitTest {

	@Test
	public void exitPromptGoesBackAndMoreGamesEndsThroughThePlatformPage() {
		toMainMenu();
		// Entry 6 opens the prompt on screen 8 on its first page.
		choose(6);
		screen(8);
		assertFalse(GameEngine.aboutPage);
		// The left soft key on the first page goes back to the main menu.
		press(SOFT1);
		screen(2);
		// Entry 2 opens the same screen 8, on its second page.
		choose(2);
		screen(8);
		assertTrue("more games is the prompt's second page", GameEngine.aboutPage);
		press(SOFT1);
		waitFor("the MIDlet to end", new Condition() {
			public boolean holds() {
				// No context, or the launcher's, means the MIDlet has ended.
				return MIDletBridge.getMIDletContext() == null || MIDletBridge.getMIDletContext().isLauncher();
			}
		});
		assertFalse(GameEngine.running);
	}
}
