package unnamed;

import javax.microedition.lcdui.Graphics;

/** The stage's weather: as many snowflakes as the map's weather figure, drifting down the view. */
public final class Scene {

	private static int[] flakes;

	public static void reset() {
		flakes = null;
	}

	public static void paint(final Graphics g) {
		final int count = GameEngine.terrain.weather;
		if (count <= 0) {
			return;
		}
		if (flakes == null) {
			flakes = new int[count * 2];
			for (int i = 0; i < flakes.length; ++i) {
				flakes[i] = GraphicsUtil.roll(0, 319);
			}
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < flakes.length; i += 2) {
			// i is even, so x moves 1 px right when i%4 is 0 and 3 px otherwise, and y always
			// moves 2 px down, wrapping at 240 and 320.
			flakes[i] = (flakes[i] + (i & 3) + 1) % 240;
			flakes[i + 1] = (flakes[i + 1] + 2 + (i & 1)) % 320;
			g.fillRect(flakes[i], flakes[i + 1], 2, 2);
		}
	}
}
