package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's tile map, 16-pixel tiles. Value 0 is empty, 2 a platform that holds from above, 10
 * and up solid ground. The visible tiles are kept drawn in a buffer one tile larger than the
 * screen, redrawn when the view crosses a tile edge, jumps or the screen changes.
 */
public final class Terrain {

	public static Terrain activeTerrain;

	/** Set on every screen change: the next update redraws the buffer. */
	public static boolean redraw;

	private static Image buffer;

	private static int bufferX;

	private static int bufferY;

	public int width;

	public int height;

	final int columns;

	final int rows;

	final int weather;

	private byte[] tiles;

	private final int[] colors;

	public static void init() {
		// 256x336 is 16x21 tiles, one tile wider and taller than the 240x320 view. A view up to 15
		// pixels into a tile is still covered.
		buffer = Image.createImage(256, 336);
	}

	public Terrain(final MapLoader loader) {
		columns = loader.columns;
		rows = loader.rows;
		weather = loader.weather;
		tiles = loader.tiles;
		colors = loader.colors;
		// The sizes are in pixels; Settings clamps the camera against them.
		width = columns * 16;
		height = rows * 16;
		activeTerrain = this;
	}

	/** Makes the tile images of the loaded stage. */
	public static void loadStage(final int map) {
		final int[] colors = activeTerrain.colors;
		// Indexed by tile value. A zero colour leaves the entry null, and update skips it.
		MapLoader.cache = new Image[colors.length];
		for (int i = 0; i < colors.length; ++i) {
			if (colors[i] != 0) {
				MapLoader.cache[i] = ResourceLoader.blankImage(16, 16, colors[i]);
			}
		}
		redraw = true;
	}

	public static boolean isSolid(final int tile) {
		return tile >= 10;
	}

	/** Outside the map the sides and the bottom are solid and the top is empty. */
	public int tileAt(final int tx, final int ty) {
		if (ty < 0) {
			return 0;
		}
		if (tx < 0 || tx >= columns || ty >= rows) {
			return 10;
		}
		// Row-major: the tile (tx, ty) sits at ty * columns + tx.
		return tiles[ty * columns + tx];
	}

	public void update(final int camX, final int camY, final boolean jump) {
		// Rounds down to a tile edge: camX 37 gives 32.
		final int x = camX & ~15;
		final int y = camY & ~15;
		// The buffer is kept while its tile origin is unchanged and no jump or screen change asks
		// for a redraw.
		if (!jump && !redraw && x == bufferX && y == bufferY) {
			return;
		}
		bufferX = x;
		bufferY = y;
		redraw = false;
		final Graphics g = buffer.getGraphics();
		// colors[0] fills the background behind empty and imageless tiles.
		g.setColor(colors[0]);
		g.fillRect(0, 0, 256, 336);
		// 21 rows by 16 columns fills the 336x256 buffer.
		for (int ty = 0; ty < 21; ++ty) {
			for (int tx = 0; tx < 16; ++tx) {
				final int tile = tileAt((x >> 4) + tx, (y >> 4) + ty);
				if (tile != 0 && MapLoader.cache != null && MapLoader.cache[tile] != null) {
					g.drawImage(MapLoader.cache[tile], tx * 16, ty * 16, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public void paint(final Graphics g, final int camX, final int camY) {
		g.setClip(0, 0, 240, 320);
		// Drawn at minus the offset into the tile: camX 37 with bufferX 32 draws it at -5.
		g.drawImage(buffer, bufferX - camX, bufferY - camY, Graphics.TOP | Graphics.LEFT);
	}

	public void unload(final boolean releaseSprites) {
		// After this the terrain is not to be read: columns and rows stay, but the tiles are gone.
		tiles = new byte[0];
		if (releaseSprites) {
			MapLoader.cache = null;
		}
		redraw = true;
	}
}
