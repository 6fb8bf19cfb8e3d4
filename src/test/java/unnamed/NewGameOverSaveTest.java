package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New Game over a save asks first; confirming deletes both stores. */
public class NewGameOverSaveTest {

	@Test
	public void cancelKeepsTheSaveAndConfirmDeletesIt() throws Exception {
		toMainMenu();
		Storage.writeSave("ZWW", 1);
		final RecordStore fsb = RecordStore.openRecordStore("FSB", true);
		fsb.addRecord(new byte[1], 0, 1);
		fsb.closeRecordStore();
		assertTrue(Storage.hasSave());
		choose(0);
		assertTrue(GameEngine.confirmDelete);
		press(SOFT2);
		assertFalse(GameEngine.confirmDelete);
		assertTrue(Storage.hasSave());
		press(FIRE);
		assertTrue(GameEngine.confirmDelete);
		press(SOFT1);
		screen(1);
		assertFalse(Storage.hasSave());
		assertFalse(Storage.readSave("ZWW", 1));
	}
}
