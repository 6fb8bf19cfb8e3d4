package unnamed;

/** The running session of the game, made once when GameEngine's class loads. */
public final class Session {

	private static Session instance;

	public static Session getInstance() {
		// Made on the first call; every later call returns that same instance.
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}
}
