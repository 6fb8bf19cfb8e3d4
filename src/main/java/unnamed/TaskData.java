package unnamed;

/**
 * A task. State 0 not accepted, 1 accepted, 99 done but not handed in, 100 handed in. -32768 marks
 * an absent bonus, item or equipment.
 */
public final class TaskData {

	public static TaskData[] tasks;

	public String name;

	public String description;

	public String acceptText;

	public String finishText;

	/** 0 main line, otherwise a side task. */
	public int type;

	public int state;

	/**
	 * -32768 here means there is no first bonus.
	 */
	public int bonusType1;

	public int bonusValue1;

	public int bonusType2;

	public int bonusValue2;

	/**
	 * -32768, the least short, means no item; equipId uses the same mark.
	 */
	public short itemId;

	public int itemCount;

	public short equipId;

	public int equipCount;
}
