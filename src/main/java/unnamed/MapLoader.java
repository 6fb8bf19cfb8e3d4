package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads a map file: "S columns rows weather", "C char value argb" (what a character of the grid
 * stands for and the colour of its tile), and the grid rows "G chars", one character per 16-pixel
 * tile.
 */
public final class MapLoader {

	private static MapLoader instance;

	/** The tile images of the loaded stage, by tile value. */
	public static Image[] cache;

	int columns;

	int rows;

	int weather;

	byte[] tiles;

	/** Tile colours by value. */
	int[] colors;

	public static MapLoader getInstance() {
		if (instance == null) {
			instance = new MapLoader();
		}
		return instance;
	}

	public void load(final int map, final String prefix) {
		final String[] lines = GameData.readLines("/" + prefix + map);
		// At most 64 C lines, and each value must be 0..63, as it indexes colors.
		final char[] chars = new char[64];
		final byte[] values = new byte[64];
		int kinds = 0;
		colors = new int[64];
		int row = 0;
		for (int i = 0; i < lines.length; ++i) {
			final String[] t = GameData.tokens(lines[i]);
			if (t[0].equals("S")) {
				columns = Integer.parseInt(t[1]);
				rows = Integer.parseInt(t[2]);
				weather = Integer.parseInt(t[3]);
				// The S line must come before any G line, since tiles is made here.
				tiles = new byte[columns * rows];
			} else if (t[0].equals("C")) {
				chars[kinds] = t[1].charAt(0);
				values[kinds] = (byte) Integer.parseInt(t[2]);
				// Parsed as long so eight-digit ARGB above the int range is read; the cast keeps
				// the bits.
				colors[values[kinds]] = (int) Long.parseLong(t[3], 16);
				++kinds;
			} else if (t[0].equals("G")) {
				for (int x = 0; x < columns; ++x) {
					// Undeclared characters leave the tile 0, and a character declared twice takes
					// its later value. A G row shorter than columns throws.
					for (int k = 0; k < kinds; ++k) {
						if (chars[k] == t[1].charAt(x)) {
							tiles[row * columns + x] = values[k];
						}
					}
				}
				++row;
			}
		}
	}
}
