package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The UI layout: panels of parts, each part {x, y, w, h, options, argb} in layout space, which sits
 * offsetX, offsetY from the screen. GameData.loadLayouts reads the parts; the constructor loads the
 * UI sprites (animation 0 of "uires_1.bin"), whose actions are sprite ids.
 */
public final class Layout {

	public static int offsetX;

	public static int offsetY;

	static int[][][] parts;

	public static Animation[] animations;

	public static ImagePack[] images;

	public static Popup mainMenu;

	public static Object resources;

	/** Frames since the last key; a text box starts scrolling after 20. */
	public static int idleTicks;

	/** The key of the text in the scrolling box; another key restarts the scroll. */
	public static int selectedLine = -1;

	public static TextBox scroller;

	public Layout() {
		// Eight slots, but only slot 0 is loaded and drawn from.
		animations = new Animation[8];
		images = new ImagePack[8];
		scroller = new TextBox();
		ResourceLoader.load("uires_1.bin", new int[] { 0 }, animations, images);
	}

	/** {x, y, w, h} of a part in layout space. */
	public static short[] rect(final int panel, final int part) {
		final int[] p = parts[panel][part];
		// Part values are narrowed to short.
		return new short[] { (short) p[0], (short) p[1], (short) p[2], (short) p[3] };
	}

	/** Puts the part's screen top-left into GemForgeScreen.layoutPoint[0..1]. */
	public static void locate(final int panel, final int part) {
		// Screen position is layout position minus the offset.
		GemForgeScreen.layoutPoint[0] = parts[panel][part][0] - offsetX;
		GemForgeScreen.layoutPoint[1] = parts[panel][part][1] - offsetY;
	}

	public static int textWidth(final int panel, final int part) {
		return parts[panel][part][2];
	}

	/** How many options the part's menu has. */
	public static int frames(final int panel, final int part) {
		return parts[panel][part][4];
	}

	/** The part's graphic: its colour, which may be translucent, over its rectangle. */
	public static void paintElement(final Graphics g, final int panel, final int part) {
		final int[] p = parts[panel][part];
		if (p[5] != 0) {
			GraphicsUtil.fillTranslucent(g, p[0] - offsetX, p[1] - offsetY, p[2], p[3], p[5]);
		}
	}

	/** The part as a menu of rows, one for each option, with the selected row framed. */
	public static void paintMenu(final Graphics g, final int frames, final int selected, final int panel, final int part) {
		paintElement(g, panel, part);
		final int[] p = parts[panel][part];
		// frames must be above 0. Example: height 60 and 3 options give 20-pixel rows, with option
		// 2 framed at 40.
		final int rowHeight = p[3] / frames;
		g.setColor(0xFFFF00);
		g.drawRect(p[0] - offsetX, p[1] - offsetY + selected * rowHeight, p[2] - 1, rowHeight - 1);
	}

	/** Four tabs across the part, the one at GemForgeScreen.tabCursor framed. */
	public static void paintTabs(final Graphics g, final int panel, final int part) {
		paintElement(g, panel, part);
		final int[] p = parts[panel][part];
		// Example: width 200 gives 50-pixel tabs.
		final int tabWidth = p[2] / 4;
		g.setColor(0xFFFF00);
		g.drawRect(p[0] - offsetX + GemForgeScreen.tabCursor * tabWidth, p[1] - offsetY, tabWidth - 1, p[3] - 1);
	}

	/** UI sprite (id, frame) centred in the part. */
	public static void paintIcon(final Graphics g, final int id, final int frame, final int panel, final int part) {
		final int[] p = parts[panel][part];
		paintSprite(g, id, frame, p[0] - offsetX + p[2] / 2, p[1] - offsetY + p[3] / 2, false);
	}

	/** Frame `frame` of UI sprite `id` with its origin at the screen point x, y. */
	public static void paintSprite(final Graphics g, final int id, final int frame, final int x, final int y, final boolean flip) {
		animations[0].draw(g, images[0], id, frame, x, y, flip);
	}

	/** One line of text at the part's top-left. */
	public static void paintLabel(final Graphics g, final String text, final int panel, final int part, final int color, final int outline, final int anchor) {
		final int[] p = parts[panel][part];
		GraphicsUtil.drawOutlinedString(g, text, p[0] - offsetX + 2, p[1] - offsetY, anchor, color, outline);
	}

	/** Wrapped text in the part, starting `line` lines below the label line and shifted by yOff. */
	public static void paintText(final Graphics g, final String text, final int panel, final int part, final int anchor, final int color, final int outline, final int yOff, final int line) {
		final int[] p = parts[panel][part];
		final int top = (1 + line) * ScreenConfig.lineHeight;
		TextBox.paint(g, text, yOff, p[0] - offsetX + 2, p[1] - offsetY + top, p[2] - 4, p[3] - top, anchor, color, outline);
	}

	/**
	 * Text in the part, width wide: centred for mode 2, left-aligned otherwise. When it is taller
	 * than the part it scrolls up a pixel a frame once no key was pressed for 20 frames, and starts
	 * again from the bottom. Another key restarts it.
	 */
	public static void paintTextBox(final Graphics g, final String text, final int panel, final int part, final int width, final int color, final int outline, final int key, final int mode) {
		// A new key sets offset and idleTicks to 0 through setScroll.
		if (key != selectedLine) {
			selectedLine = key;
			setScroll(0);
		}
		final int[] p = parts[panel][part];
		final int top = p[1] - offsetY;
		// Anchor 17 is TOP|HCENTER and 20 is TOP|LEFT.
		final int bottom = TextBox.paint(g, text, scroller.offset, p[0] - offsetX, top, width, p[3], mode == 2 ? 17 : 20, color, outline);
		// idleTicks counts every paint and is only reset by setScroll. Scrolling runs only when
		// the returned value less top exceeds the part height.
		if (++idleTicks > 20 && bottom - top > p[3]) {
			// Example: text 100 tall in a 60-high part runs the offset from 0 down to -101, then
			// jumps to 60.
			if (--scroller.offset < top - bottom) {
				scroller.offset = p[3];
			}
		}
	}

	public static void setScroll(final int offset) {
		scroller.offset = offset;
		idleTicks = 0;
	}
}
