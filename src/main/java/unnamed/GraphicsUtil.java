package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, text, number and geometry helpers. Boxes are short[4] {left, top, right, bottom} in
 * pixels. Angles are whole degrees.
 */
public final class GraphicsUtil {

	/** The source of every roll. */
	static Random random = new Random();

	/** Loads "/name.png"; null when it cannot be read. */
	public static Image loadImage(final String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception ex) {
			// Any failure gives null, so callers must check.
			return null;
		}
	}

	/** A centred box with the text ('&' breaks lines) and optional soft-key labels. */
	public static void drawMessageBox(final Graphics g, final String text, final String leftLabel, final String rightLabel, final int color, final int outline) {
		g.setFont(ScreenConfig.fontMain);
		// Assumes a 240 x 320 screen: a 200-wide box centred at 120 with 180 pixels for text.
		final String[] lines = wrapLines(text, ScreenConfig.fontMain, 180);
		final int height = lines.length * ScreenConfig.lineHeight + 16;
		// Three lines of 16 pixels give a height of 64 and a top of 128.
		final int top = 160 - height / 2;
		g.setClip(0, 0, 240, 320);
		fillTranslucent(g, 20, top, 200, height, 0xD0000000);
		g.setColor(color);
		g.drawRect(20, top, 199, height - 1);
		for (int i = 0; i < lines.length; ++i) {
			drawOutlinedString(g, lines[i], 120, top + 8 + i * ScreenConfig.lineHeight, Graphics.TOP | Graphics.HCENTER, color, outline);
		}
		if (leftLabel != null) {
			drawOutlinedString(g, leftLabel, 0, 320, Graphics.BOTTOM | Graphics.LEFT, color, outline);
		}
		if (rightLabel != null) {
			drawOutlinedString(g, rightLabel, 240, 320, Graphics.BOTTOM | Graphics.RIGHT, color, outline);
		}
	}

	/** Draws s with a one-pixel outline in the four directions; outline -1 draws none. */
	public static void drawOutlinedString(final Graphics g, final String s, final int x, final int y, final int anchor, final int color, final int outline) {
		if (outline >= 0) {
			g.setColor(outline);
			// Five drawString calls per string when outlined.
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** One choice row: a frame of w x h with the text inside. */
	public static void drawBoxedString(final Graphics g, final String s, final int x, final int y, final int w, final int h, final int color, final int outline) {
		g.setColor(color);
		g.drawRect(x, y, w - 1, h - 1);
		drawOutlinedString(g, s, x + 4, y, Graphics.TOP | Graphics.LEFT, color, outline);
	}

	public static void drawNumber(final Graphics g, final Image strip, final int value, final int x, final int y, final int anchor, final int cells) {
		drawNumber(g, strip, String.valueOf(value), x, y, anchor, cells);
	}

	/**
	 * Draws the digits of the text from a strip of equal cells, '0' in the first. Other characters
	 * are skipped. Anchors HCENTER and RIGHT shift the row.
	 */
	public static void drawNumber(final Graphics g, final Image strip, final String digits, final int x, final int y, final int anchor, final int cells) {
		// E.g. a 100-pixel strip of 10 cells gives 10-pixel digits.
		final int cellWidth = strip.getWidth() / cells;
		int left = x;
		if ((anchor & Graphics.HCENTER) != 0) {
			// The shift counts every character, even skipped ones like '-'.
			left -= digits.length() * cellWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			left -= digits.length() * cellWidth;
		}
		for (int i = 0; i < digits.length(); ++i) {
			final int digit = digits.charAt(i) - '0';
			if (digit >= 0 && digit <= 9) {
				g.drawRegion(strip, digit * cellWidth, 0, cellWidth, strip.getHeight(), 0, left + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static int digitCount(final int value) {
		// Math.abs(Integer.MIN_VALUE) stays negative, so that value counts its '-' too.
		return String.valueOf(Math.abs(value)).length();
	}

	/** An opaque panel with a light frame and the border image at its corners. */
	public static void fillPanel(final Graphics g, final int x, final int y, final int w, final int h, final int rgb) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		g.setColor(0xC0C0C0);
		g.drawRect(x, y, w - 1, h - 1);
		final Image[] border = GameEngine.borderImages;
		if (border != null && border[0] != null) {
			g.drawImage(border[0], x, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(border[1], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(border[2], x + w, y, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(border[3], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** Fills with an ARGB colour, blending by its alpha: a one-line image drawn down the area. */
	public static void fillTranslucent(final Graphics g, final int x, final int y, final int w, final int h, final int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// A new image is built on every call.
		final Image line = ResourceLoader.blankImage(w, 1, argb);
		for (int j = 0; j < h; ++j) {
			g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A random whole number from min to max, both included. */
	public static int roll(final int min, final int max) {
		// max must be at least min; otherwise nextInt throws.
		return min + random.nextInt(max - min + 1);
	}

	/** Converts a power percentage into 3-pixel units of the np bar. */
	public static int toBarUnits(final int power) {
		// An image 90 high gives 30 units, so power 50 gives 15.
		return power * (GameEngine.npImage.getHeight() / 3) / 100;
	}

	public static boolean intersects(final short[] a, final short[] b) {
		// Edges are inclusive, so boxes that share an edge intersect.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** The direction of (dx, dy) in degrees, 0 along +x and 90 along +y. */
	public static int angleOf(final int dx, final int dy) {
		int best = 0;
		double bestDot = -Double.MAX_VALUE;
		// Tries all 360 degrees. Ties keep the lowest angle, so (0, 0) gives 0. With y downwards,
		// 90 points down.
		for (int angle = 0; angle < 360; ++angle) {
			final double radians = Math.toRadians(angle);
			final double dot = dx * Math.cos(radians) + dy * Math.sin(radians);
			if (dot > bestDot) {
				bestDot = dot;
				best = angle;
			}
		}
		return best;
	}

	public static int scaledCos(final int scale, final int angle) {
		// Rounds half up.
		return (int) Math.floor(scale * Math.cos(Math.toRadians(angle)) + 0.5);
	}

	public static int scaledSin(final int scale, final int angle) {
		return (int) Math.floor(scale * Math.sin(Math.toRadians(angle)) + 0.5);
	}

	public static int distance(final int dx, final int dy) {
		// Squares in double so large deltas cannot overflow int. The root is truncated.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/** Splits text into lines at '&' and '|', and wraps each to maxWidth pixels. */
	public static String[] wrapLines(final String text, final Font font, final int maxWidth) {
		final Vector lines = new Vector();
		int start = 0;
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			final char ch = text.charAt(i);
			if (ch == '&' || ch == '|') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
				continue;
			}
			width += font.charWidth(ch);
			// i > start keeps at least one character a line, even one wider than maxWidth.
			// Wrapping is by character, not by word.
			if (width > maxWidth && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				width = font.charWidth(ch);
			}
		}
		// The rest is always added: text ending in '&' gives a last empty line, and empty text
		// gives one empty line.
		lines.addElement(text.substring(start));
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
