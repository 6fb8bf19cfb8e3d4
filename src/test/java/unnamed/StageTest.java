/*
 * Plays one new game in name order: t1 checks that stage 0 is loaded, t2 the camera, t3 and t4
 * functions of the loaded map, and t5 the move to stage 1, which ends the stage-0 state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game through the intro and the loading screen into stage 0, then stage 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

	@Test
	public void t1_newGameRunsTheIntroAndLoadsStageZero() {
		newGame();
		assertEquals(3, GameEngine.previousScreen);
		assertEquals(0, GameEngine.currentMap);
		assertEquals(1600, GameEngine.terrain.width);
		assertEquals(384, GameEngine.terrain.height);
		assertSame(GameEngine.player, GameEngine.actors[0]);
		assertEquals(40, GameEngine.player.posX >> 8);
		assertEquals(336, GameEngine.player.posY >> 8);
		assertEquals("HP from the new-game values", 200, GameEngine.player.stats[0]);
	}

	@Test
	public void t2_theCameraFollowsThePlayer() {
		EnemyBrain.disabled = true;
		// After walking right the camera keeps the player 120 pixels from its left edge, and its y
		// stays at 64.
		GameEngine.player.posX = 300 << 8;
		hold(RIGHT, 1500);
		final int x = GameEngine.player.posX >> 8;
		assertTrue("walked right", x > 320);
		assertEquals(x - 120, Settings.cameraX);
		assertEquals(64, Settings.cameraY);
	}

	@Test
	public void t3_zoneMasksCoverTheCellsARectangleTouches() {
		// 1600 x 384 pixels make 7 columns and 2 rows of 256-pixel cells.
		assertEquals(0x306L, GameEngine.zoneMask(new short[] { 300, 100, 700, 300 }));
		assertEquals("clamped to the grid", 0x3FFFL, GameEngine.zoneMask(new short[] { -50, -50, 5000, 5000 }));
	}

	@Test
	public void t4_tilesOutsideTheMapAreSolidExceptAbove() {
		final Terrain t = GameEngine.terrain;
		// Column 100 and row 24 are the first past the right and bottom edges, so these tiles are
		// solid (10); row -1 above the map is empty (0).
		assertEquals(10, t.tileAt(-1, 5));
		assertEquals(10, t.tileAt(100, 5));
		assertEquals(10, t.tileAt(5, 24));
		assertEquals(0, t.tileAt(5, -1));
		assertEquals(10, t.tileAt(99, 23));
		assertEquals(0, t.tileAt(0, 0));
	}

	@Test
	public void t5_stageOneLoadsAndStageZerosAnimationsAreReleased() {
		// Reaching x 1592 leads through loading to stage 1, 960 pixels wide, and releases stage
		// 0's trap animation.
		place(1592, 336);
		screen(3);
		screen(4);
		assertEquals(1, GameEngine.currentMap);
		assertEquals(960, GameEngine.terrain.width);
		assertNull("stage 0's trap", GameData.animations[6]);
		assertNotNull("stage 1's boss", GameData.animations[9]);
	}
}
