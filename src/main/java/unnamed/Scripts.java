package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The story scripts. "/tasks" holds the variables, tasks and task boards of the whole game;
 * "/sc" + map holds a stage's talk texts ("D text", with the signs of GameData.markup), its scripts
 * ("S", then one command a line) and its triggers ("T kind record variable value script"). A
 * trigger fires while its variable has that value: kind 0 when the player enters the record's
 * rectangle, 1 when key 5 is pressed at the record's actor, 2 once that actor is gone for good.
 * An instance is a running script; it runs on screen 16 and hands over to the screens it opens.
 */
public final class Scripts {

	/** Command names; a command's number is its place here. Numbers after a name are its args. */
	private static final String[] COMMANDS = { "end", "say", "ask", "if", "pan", "scene", "board", "set", "test", "task", "give", "gold", "walk",
			"bubble", "wait", "map", "save", "timer", "stop", "credits", "quests", "status", "menu", "goto", "iftask" };

	public static int[] variables;

	/** Variables of type 2 are cleared on every map load. */
	public static byte[] variableTypes;

	public static byte[][][] scriptData;

	/** Triggers by kind; each is {record, variable, value, script} in two-byte values. */
	public static byte[][][] triggerData;

	public static String[] dialogTexts;

	public static short[][] dialogSigns;

	public static boolean running;

	public static Scripts current;

	public static int waitingActors;

	public static int waitingDialogs;

	/** Set while the script waits on screen 4 for walks and bubbles to end. */
	public boolean finished;

	private final byte[][] commands;

	private int next;

	private Scripts(final byte[][] commands) {
		this.commands = commands;
	}

	/** "X count" variables, "Z variable type", "K task...", "R taskIds..." a task board. */
	public static void init() {
		final String[] lines = GameData.readLines("/tasks");
		final Vector tasks = new Vector();
		final Vector routes = new Vector();
		for (int i = 0; i < lines.length; ++i) {
			final char kind = lines[i].charAt(0);
			if (kind == 'X') {
				// The "X" line must come before any "Z" line, which writes into variableTypes.
				variables = new int[GameData.numbers(lines[i])[0]];
				variableTypes = new byte[variables.length];
			} else if (kind == 'Z') {
				final int[] row = GameData.numbers(lines[i]);
				variableTypes[row[0]] = (byte) row[1];
			} else if (kind == 'K') {
				tasks.addElement(task(lines[i]));
			} else if (kind == 'R') {
				final StageRoute route = new StageRoute();
				final int[] ids = GameData.numbers(lines[i]);
				route.taskCount = ids.length;
				// taskIds has at least three slots and taskCount holds the real number: "R 5"
				// gives {5, 0, 0} and a count of 1.
				route.taskIds = new int[Math.max(3, ids.length)];
				System.arraycopy(ids, 0, route.taskIds, 0, ids.length);
				routes.addElement(route);
			}
		}
		TaskData.tasks = new TaskData[tasks.size()];
		tasks.copyInto(TaskData.tasks);
		StageRoute.routes = new StageRoute[routes.size()];
		routes.copyInto(StageRoute.routes);
	}

	/**
	 * "K type bonusType1 bonusValue1 bonusType2 bonusValue2 itemId itemCount equipId equipCount
	 * name|description|acceptText|finishText".
	 */
	private static TaskData task(final String line) {
		final String[] t = GameData.tokens(line);
		final TaskData task = new TaskData();
		task.type = Integer.parseInt(t[1]);
		task.bonusType1 = Integer.parseInt(t[2]);
		task.bonusValue1 = Integer.parseInt(t[3]);
		task.bonusType2 = Integer.parseInt(t[4]);
		task.bonusValue2 = Integer.parseInt(t[5]);
		task.itemId = Short.parseShort(t[6]);
		task.itemCount = Integer.parseInt(t[7]);
		task.equipId = Short.parseShort(t[8]);
		task.equipCount = Integer.parseInt(t[9]);
		// The texts run from the eleventh token to the end of the line, spaces kept.
		final String texts = line.substring(line.indexOf(t[10]));
		final int[] bars = new int[3];
		// The texts need three '|'; the finish text runs to the end of the line.
		for (int i = 0, at = -1; i < 3; ++i) {
			at = bars[i] = texts.indexOf('|', at + 1);
		}
		task.name = texts.substring(0, bars[0]);
		task.description = texts.substring(bars[0] + 1, bars[1]);
		task.acceptText = texts.substring(bars[1] + 1, bars[2]);
		task.finishText = texts.substring(bars[2] + 1);
		return task;
	}

	public static void load(final int map) {
		final String[] lines = GameData.readLines("/sc" + map);
		final Vector texts = new Vector();
		final Vector scripts = new Vector();
		final Vector[] triggers = { new Vector(), new Vector(), new Vector() };
		for (int i = 0; i < lines.length; ++i) {
			final String[] t = GameData.tokens(lines[i]);
			// Any other line is a command of the latest "S" script: a command before the first "S"
			// throws, as does an unknown name in indexOf.
			if (t[0].equals("D")) {
				texts.addElement(GameData.text(lines[i]));
			} else if (t[0].equals("S")) {
				scripts.addElement(new Vector());
			} else if (t[0].equals("T")) {
				// Triggers go through encode with command 0, so args 0 to 3 are record, variable,
				// value and script.
				triggers[Integer.parseInt(t[1])].addElement(encode(t, 2, 0));
			} else {
				((Vector) scripts.lastElement()).addElement(encode(t, 1, indexOf(t[0])));
			}
		}
		dialogTexts = new String[texts.size()];
		dialogSigns = new short[texts.size()][];
		for (int i = 0; i < dialogTexts.length; ++i) {
			final short[][] signs = new short[1][];
			dialogTexts[i] = GameData.markup((String) texts.elementAt(i), signs);
			dialogSigns[i] = signs[0];
		}
		scriptData = new byte[scripts.size()][][];
		for (int i = 0; i < scriptData.length; ++i) {
			final Vector script = (Vector) scripts.elementAt(i);
			scriptData[i] = new byte[script.size()][];
			script.copyInto(scriptData[i]);
		}
		triggerData = new byte[3][][];
		for (int k = 0; k < 3; ++k) {
			triggerData[k] = new byte[triggers[k].size()][];
			triggers[k].copyInto(triggerData[k]);
		}
	}

	private static int indexOf(final String command) {
		for (int i = 0; i < COMMANDS.length; ++i) {
			if (COMMANDS[i].equals(command)) {
				return i;
			}
		}
		throw new IllegalArgumentException("unknown script command " + command);
	}

	/** The command number, then each number from t[from] on in two bytes. */
	private static byte[] encode(final String[] t, final int from, final int command) {
		// Byte 0 is the command number and each number takes two bytes, so "set 3 7" becomes five
		// bytes: 7, then 3, then 7. Numbers must fit in two bytes.
		final byte[] bytes = new byte[1 + (t.length - from) * 2];
		bytes[0] = (byte) command;
		for (int i = from; i < t.length; ++i) {
			GameData.putShort(bytes, 1 + (i - from) * 2, Integer.parseInt(t[i]));
		}
		return bytes;
	}

	private static int arg(final byte[] bytes, final int n) {
		return GameData.readShort(bytes, 1 + n * 2);
	}

	/** Starts a stage script on screen 16. */
	static void start(final int script) {
		current = new Scripts(scriptData[script]);
		running = true;
		GameEngine.setScreen(16);
	}

	/** Screen 16: runs the current script until it opens another screen or ends. */
	public static void update() {
		if (current == null) {
			GameEngine.setScreen(4);
			return;
		}
		running = true;
		current.finished = false;
		// Commands that open no screen, such as set, test and goto, run within the same update.
		while (current != null && running && GameEngine.currentScreen == 16) {
			current.step();
		}
	}

	private void step() {
		// Running past the last command ends the script as "end" does.
		if (next >= commands.length) {
			end(4);
			return;
		}
		final byte[] c = commands[next++];
		final Player player = GameEngine.player;
		switch (c[0]) {
		case 0:
			end(4);
			break;
		case 1:
			GameEngine.speakerId = (short) arg(c, 0);
			GameEngine.textIndex = (short) arg(c, 1);
			GameEngine.screenMode = (short) arg(c, 2);
			GameEngine.speakerSide = (short) arg(c, 3);
			GameEngine.slotIndex = (short) arg(c, 4);
			GameEngine.setScreen(15);
			break;
		case 2:
			GameEngine.sceneIndex = (byte) arg(c, 0);
			GameEngine.setScreen(18);
			break;
		case 3:
			if (GameData.sceneAnswers[arg(c, 0)] == arg(c, 1)) {
				// Jump targets count the script's command lines from 0.
				next = arg(c, 2);
			}
			break;
		case 4:
			// Shifted 8 bits: 100 becomes 25600.
			GameEngine.targetX = arg(c, 0) << 8;
			GameEngine.targetY = arg(c, 1) << 8;
			GameEngine.setScreen(17);
			break;
		case 5:
			GameEngine.currentScene = arg(c, 0);
			GameEngine.sceneTime = -1;
			GameEngine.eventActor = GameEngine.getActor(arg(c, 1));
			GameEngine.pendingScene = arg(c, 2);
			// Only 19 opens screen 19; any other value ends the script on screen 4.
			if (arg(c, 3) == 19) {
				GameEngine.setScreen(19);
			} else {
				end(4);
			}
			break;
		case 6:
			GameEngine.selectedRoute = arg(c, 0);
			GameEngine.setScreen(14);
			break;
		case 7:
			variables[arg(c, 0)] = arg(c, 1);
			break;
		case 8:
			if (variables[arg(c, 0)] == arg(c, 1)) {
				next = arg(c, 2);
			}
			break;
		case 9:
			TaskData.tasks[arg(c, 0)].state = arg(c, 1);
			break;
		case 10:
			for (int i = 0; i < arg(c, 2); ++i) {
				final Item item = Item.create((short) arg(c, 0), (short) arg(c, 1));
				// Type 0 goes to the items, any other type to the materials; the hint shows only
				// when the add succeeded.
				if (arg(c, 0) == 0 ? player.addItem(item) : player.addMaterial(item)) {
					player.showHint(0, item.getName() + "+1", (byte) 0);
				}
			}
			break;
		case 11:
			player.addGold(arg(c, 0));
			player.showHint(arg(c, 0), "\u91d1\u94b1+" + arg(c, 0), (byte) 1);
			break;
		case 12: {
			final Actor actor = GameEngine.getActor(arg(c, 0));
			actor.goalX = arg(c, 1);
			actor.cutsceneLocked = true;
			++waitingActors;
			break;
		}
		case 13: {
			final Actor actor = GameEngine.getActor(arg(c, 0));
			actor.bubble = dialogTexts[arg(c, 1)];
			actor.bubbleTicks = arg(c, 2);
			actor.dialogLocked = true;
			++waitingDialogs;
			break;
		}
		case 14:
			finished = true;
			GameEngine.setScreen(4);
			break;
		case 15:
			// With arg 4 zero the script is dropped before the transition; otherwise it stays
			// current and true is passed on.
			if (arg(c, 4) == 0) {
				current = null;
			}
			GameEngine.startTransition(arg(c, 0), arg(c, 1), arg(c, 2), arg(c, 3), arg(c, 4) != 0);
			break;
		case 16:
			GameEngine.saveActorStates(GameEngine.currentMap);
			Storage.writeSave("FSB", 1);
			Storage.writeSave("ZWW", 1);
			player.showHint(0, "\u5b58\u6863\u6210\u529f", (byte) 1);
			break;
		case 17:
			// Seconds to milliseconds: 90 gives 90000.
			GameEngine.playTime = arg(c, 0) * 1000;
			GameEngine.showPlayTime = true;
			GameEngine.timeFrozen = false;
			break;
		case 18:
			GameEngine.timeFrozen = true;
			GameEngine.showPlayTime = false;
			break;
		case 19:
		case 20:
		case 21:
			// Command 19 ends on screen 6, 20 on 12 and 21 on 13.
			end(c[0] == 19 ? 6 : c[0] == 20 ? 12 : 13);
			break;
		case 22:
			GameEngine.openGemForge(arg(c, 0));
			break;
		case 23:
			next = arg(c, 0);
			break;
		case 24:
			if (TaskData.tasks[arg(c, 0)].state == arg(c, 1)) {
				next = arg(c, 2);
			}
			break;
		default:
			break;
		}
	}

	private static void end(final int screen) {
		// current and running are cleared before the screen changes, so the loop in update stops.
		current = null;
		running = false;
		GameEngine.setScreen(screen);
	}

	/** True while an actor is still walking for the script. */
	public static boolean updateWaits() {
		return waitingActors > 0;
	}

	/** True while a speech bubble is still up for the script. */
	public static boolean updateDialogs() {
		return waitingDialogs > 0;
	}

	/** In play: starts the first trigger whose variable holds its value and whose event happened. */
	static void checkTriggers() {
		// No trigger fires while a script is current; kinds are tried in the order 0, 1, 2, and
		// only the first match starts.
		if (triggerData == null || current != null) {
			return;
		}
		final Player player = GameEngine.player;
		for (int kind = 0; kind < triggerData.length; ++kind) {
			for (int i = 0; i < triggerData[kind].length; ++i) {
				final byte[] t = triggerData[kind][i];
				final int record = arg(t, 0);
				if (variables[arg(t, 1)] != arg(t, 2)) {
					continue;
				}
				final Actor actor = Actor.findActor(record, false);
				boolean fire;
				if (kind == 0) {
					player.setBox(1, Actor.tempBox);
					fire = GraphicsUtil.intersects(Actor.tempBox, GameEngine.readActorBounds(record, Actor.playerBox));
				} else if (kind == 1) {
					fire = actor != null && InputState.isPressed(16384) && player.isNear(actor);
				} else {
					// Kind 2 needs both no live actor for the record and bit 0x80 in the record's
					// actor data at offset 2.
					fire = actor == null && (GameData.actorData[GameData.actorOffsets[record] + 2] & 0x80) != 0;
				}
				if (fire) {
					InputState.clear();
					start(arg(t, 3));
					return;
				}
			}
		}
	}

	/** Tasks accepted and not yet handed in. */
	public static int[] activeTaskIds() {
		final Vector ids = new Vector();
		for (int i = 0; i < TaskData.tasks.length; ++i) {
			// States 0 and above 99 are left out.
			if (TaskData.tasks[i].state >= 1 && TaskData.tasks[i].state <= 99) {
				ids.addElement(new Integer(i));
			}
		}
		final int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		return result;
	}

	/** Gives a handed-in task's rewards: its two bonuses, its items and its equipment. */
	public static void runTask(final int taskId) {
		final TaskData task = TaskData.tasks[taskId];
		final Player player = GameEngine.player;
		bonus(player, task.bonusType1, task.bonusValue1);
		bonus(player, task.bonusType2, task.bonusValue2);
		// -32768 marks no item or equipment, as it marks a missing bonus type.
		for (int i = 0; task.itemId != -32768 && i < task.itemCount; ++i) {
			player.addMaterial(Item.create((short) 1, task.itemId));
		}
		for (int i = 0; task.equipId != -32768 && i < task.equipCount; ++i) {
			player.addItem(Item.create((short) 0, task.equipId));
		}
	}

	/** A bonus of type 14 is money, 19 levels, any other type that player stat. */
	private static void bonus(final Player player, final int type, final int value) {
		if (type == -32768) {
			return;
		}
		if (type == 14) {
			player.addGold(value);
		} else if (type == 19) {
			// Type 19 adds to stats[19] and updates levelText; refresh is not called for it.
			player.stats[19] += value;
			player.levelText = String.valueOf(player.stats[19]);
		} else {
			player.stats[type] += value;
			player.refresh();
		}
	}

	static void write(final DataOutputStream out) throws IOException {
		out.writeShort(variables.length);
		for (int i = 0; i < variables.length; ++i) {
			out.writeInt(variables[i]);
		}
		out.writeShort(TaskData.tasks.length);
		for (int i = 0; i < TaskData.tasks.length; ++i) {
			// Only the low byte is written and it is read back signed, so a state of 200 loads as
			// -56; states must stay within -128..127.
			out.writeByte(TaskData.tasks[i].state);
		}
		out.writeShort(GameEngine.savedActors.size());
		for (final Enumeration keys = GameEngine.savedActors.keys(); keys.hasMoreElements();) {
			final String key = (String) keys.nextElement();
			out.writeUTF(key);
			Storage.writeShorts(out, (short[]) GameEngine.savedActors.get(key));
		}
	}

	static void read(final DataInputStream in) throws IOException {
		// init must have run, and the saved counts must not exceed the current arrays.
		final int variableCount = in.readShort();
		for (int n = 0; n < variableCount; ++n) {
			variables[n] = in.readInt();
		}
		final int taskCount = in.readShort();
		for (int n = 0; n < taskCount; ++n) {
			TaskData.tasks[n].state = in.readByte();
		}
		// Cleared first, so only the saved entries remain; the order in which keys were written
		// does not matter.
		GameEngine.savedActors.clear();
		for (int n = in.readShort(); n > 0; --n) {
			final String key = in.readUTF();
			GameEngine.savedActors.put(key, Storage.readShorts(in));
		}
	}
}
