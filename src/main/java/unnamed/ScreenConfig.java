package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts and metrics of the 240x320 screen. Nothing here reads GameEngine, because GameEngine's own
 * class init reads charUnit and lineHeight.
 */
public final class ScreenConfig {

	public static Font fontMain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static Font fontInfo = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/** Width of one CJK character. */
	public static int charUnit = fontMain.charWidth('\u4e2d');

	public static int lineHeight = fontMain.getHeight();

	/** Text style colours by index; index 0 is white and not read from here. */
	public static int[] colorTable = { 0xFFFFFF, 0xFFFF00, 0xFF4040, 0x40FF40, 0x40C0FF, 0xFF9900 };

	public static int[] spacingTable = { 20, 16, 24 };

	/** Top of the soft-key labels at the bottom of the screen. */
	public static int buttonY = 318 - lineHeight;

	/** Right edge of the "no" label, which sits at the left of the screen. */
	public static int noButtonX = charUnit + 2;

	public static String[] confirmLabels = { "\u786e\u5b9a", "\u53d6\u6d88" };

	/** The About screen's text; '&' separates lines. */
	public static String helpText = "\u5173\u4e8e&&\u5b9d\u77f3\u953b\u9020 1.0&MIDP 2.0 / CLDC 1.1&240x320&&\u6309\u53f3\u8f6f\u952e\u8fd4\u56de";
}
