package unnamed;

/**
 * The camera. cameraX, cameraY is the top-left of the 240x320 view in map pixels; targetX, targetY
 * is the point it centres on when following. viewRect is the view as {l, t, r, b}.
 */
public final class Settings {

	public static int cameraX;

	public static int cameraY;

	public static int targetX;

	public static int targetY;

	/** When set, the camera aligns on this actor instead of the player. */
	public static Actor target;

	public static boolean locked;

	public static short[] viewRect = { 0, 0, 240, 320 };

	public static boolean autoTarget;

	public static boolean defaultTarget;

	/** While set, the player is held inside savedRect, a guard area. */
	public static boolean rectSaved;

	public static short[] savedRect = new short[4];

	/** Centres the view on (cx, cy), kept inside the map. */
	public static void moveTo(final int cx, final int cy) {
		final Terrain terrain = Terrain.activeTerrain;
		// Centres on cx by taking off half the 240 width and clamps to the map: cx 100 gives 0,
		// and cx 1580 on a 1600-wide map gives 1360. Because max(0) comes last, a map narrower
		// than 240 gives 0.
		cameraX = Math.max(0, Math.min(cx - 120, terrain.width - 240));
		cameraY = Math.max(0, Math.min(cy - 160, terrain.height - 320));
		// viewRect follows cameraX, cameraY; the short casts hold only up to 32767 pixels.
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 240);
		viewRect[3] = (short) (cameraY + 320);
	}

	/** The frame's camera step: with true the view centres on targetX, targetY; with false it stays. */
	public static void follow(final boolean track) {
		if (track) {
			moveTo(targetX, targetY);
		} else {
			// Passing the current centre back keeps the view where it is, but still clamped to the
			// active map.
			moveTo(cameraX + 120, cameraY + 160);
		}
	}
}
