package unnamed;

/** A task board: the tasks it offers, padded so that three rows can always be read. */
public final class StageRoute {

	public static StageRoute[] routes;

	/**
	 * Only the first taskCount entries are the board's tasks; the rest is the padding.
	 */
	public int[] taskIds;

	public int taskCount;
}
