package unnamed;

import javax.microedition.lcdui.Graphics;

/** Wrapped text in a box; '&' and '|' break lines. An instance holds a scroll offset. */
public final class TextBox {

	public int offset;

	/**
	 * Draws text in the box x, y, w, h shifted down by offsetY, in colour with an outline (-1
	 * none), anchored 17 (centred) or 20 (left). Returns the y below the last line, unshifted.
	 */
	public static int paint(final Graphics g, final String text, final int offsetY, final int x, final int y, final int w, final int h, final int anchor, final int color, final int outline) {
		// Both marks become '|', the one break passed on to drawWrapped.
		final String s = text.replace('&', '|');
		if (outline >= 0) {
			// The outline is the text drawn four times, one pixel left, right, up and down, with
			// the main colour drawn over it.
			g.setColor(outline);
			GameEngine.drawWrapped(g, s, offsetY, new int[] { 0, x - 1, y, w, h }, anchor);
			GameEngine.drawWrapped(g, s, offsetY, new int[] { 0, x + 1, y, w, h }, anchor);
			GameEngine.drawWrapped(g, s, offsetY - 1, new int[] { 0, x, y, w, h }, anchor);
			GameEngine.drawWrapped(g, s, offsetY + 1, new int[] { 0, x, y, w, h }, anchor);
		}
		g.setColor(color);
		// Only the main text's result is returned, so the outline does not change the height.
		return GameEngine.drawWrapped(g, s, offsetY, new int[] { 0, x, y, w, h }, anchor);
	}
}
