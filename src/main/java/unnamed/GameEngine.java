/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread that asks for a
 * repaint about every 50 ms, and paint dispatches on currentScreen to that screen's update method
 * and then, if the screen did not change, to its paint method. setScreen is the one place screens
 * change: it runs the old screen's leave hook and the new screen's enter hook, which load and drop
 * the images each screen needs. Entering play goes loadMap, then a background loading thread, then
 * updateGameState, which spawns actors into a fixed 60-slot pool linked as active and free lists.
 * Nearly all state is static and shared between these methods, so the order of calls within a
 * frame matters.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every coordinate in this class assumes a 240x320 screen, and run supplies the frame loop that
 * drives paint.
 */
public final class GameEngine extends FullCanvas implements Runnable {

	public static Player player;

	/**
	 * Screen id that paint dispatches on, written only by setScreen; id 243 hands the frame to
	 * Overlay and id 24 ends the loop.
	 */
	public static int currentScreen;

	/**
	 * Screen that was active before the last setScreen call; help, music, about and several
	 * prompts return to it, and refreshMenuState uses the pair to pick a music track.
	 */
	public static int previousScreen;

	public static Graphics screenGraphics;

	public static DirectGraphics directGraphics;

	public static boolean paused = false;

	/**
	 * Reset to 0 by every setScreen call; the logo screen counts frames with it and the about
	 * screen adds 2 per frame.
	 */
	public static int frameCounter;

	public static Session session = Session.getInstance();

	public static GameData gameData = GameData.getInstance();

	public static Terrain terrain;

	public static GameEngine instance;

	/**
	 * Serves as two counters: on the main menu it counts frames, and in play paintGame treats it
	 * as milliseconds left, lowering it by 50 per frame while showPlayTime is set.
	 */
	public static int playTime = 0;

	public static boolean showPlayTime = false;

	/**
	 * When set, paintGame still shows playTime but no longer lowers it.
	 */
	public static boolean timeFrozen = false;

	private static Image currentLogo;

	public static Image gameLogo;

	public static Image handImage;

	public static Image spLogo;

	public static Image hand1Image;

	/**
	 * Vertical centre of the current logo; starts at 80 and updateLogo moves it to 160 when the
	 * hand image appears at frame 20.
	 */
	public static short logoY = 80;

	/**
	 * Six intro pictures; paintIntro uses slots 0 and 1 as still backdrops, 2 and 3 as the
	 * scrolling pictures, and 4 and 5 as fixed overlays.
	 */
	private static Image[] introImages;

	/**
	 * Scroll counter for the two intro scroll phases; a scrolling picture is drawn at y = 320 -
	 * introTick, so it rises one pixel per frame.
	 */
	private static int introTick;

	private static boolean introFirstScroll;

	private static boolean introSecondScroll;

	private static boolean introCrossfade;

	private static boolean introFadePending;

	/**
	 * Frame count inside the 30-frame crossfade between the two scroll phases.
	 */
	private static int introPhaseTick;

	private static Image introTitleImage;

	public static Image menuBackground = null;

	/**
	 * Only the length, 7, is read here, for cursor wrap-around; the popup draws the entries, and
	 * indices 0..6 match the cases in handleMenuSelect.
	 */
	public static String[] mainMenuItems = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
			"\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa" };

	/**
	 * Four entries, drawn by paintOptions; their indices 0..3 match the cases in updateOptions.
	 */
	public static final String[] pauseMenuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
			"\u8fd4\u56de\u4e3b\u83dc\u5355" };

	/**
	 * Main menu cursor; leaveMainMenu also reads it to decide whether to free the menu popup.
	 */
	public static int menuIndex;

	public static boolean showMessage;

	public static String archiveEmptyMessage = "\u6ca1 \u6709 \u5b58 \u6863";

	public static boolean confirmDelete;

	public static String confirmDeleteText = "\u786e\u5b9a\u5220\u9664\u5b58\u6863?";

	public static boolean aboutPage = false;

	/**
	 * Progress of the background loading thread, 0..100; stepLoadTask does real work only at steps
	 * 5, 25, 35, 69 and 89.
	 */
	private static int loadStep;

	/**
	 * Bar fill percentage on the loading screen, raised by one per frame up to 100 no matter how
	 * far loadStep has got; play starts only when both reach 100.
	 */
	private static int loadProgress;

	/**
	 * Pan speed in 1/256 pixel per frame; 1280 means 5 pixels per frame.
	 */
	public static int frameScale = 1280;

	/**
	 * Per-frame camera delta in 1/256 pixel, computed by initCameraPan from the direction to the
	 * target.
	 */
	public static int stepX;

	public static int stepY;

	/**
	 * Pan target that initCameraPan reads, in the same 1/256 pixel units as camX.
	 */
	public static int targetX;

	public static int targetY;

	/**
	 * Camera centre during a pan, in 1/256 pixel; initCameraPan starts it at the view's top-left
	 * corner plus half the screen.
	 */
	public static int camX;

	public static int camY;

	/**
	 * Frames left in the current camera pan; at 0 updateCameraPan hands over to the script screen.
	 */
	public static int stepsLeft;

	/**
	 * Tells updateGameState how to build the stage after loading: 0 new game, 1 continue from the
	 * save, 2 arrival from a map transition.
	 */
	public static byte gameMode;

	/**
	 * Record index that initGame spawns as the player; the free list starts at slot 0, so the
	 * player always lands in slot 0.
	 */
	private static int playerRecord = 0;

	private static Image loadingBg = null;

	private static Image loadingBar = null;

	public static String[] helpTexts;

	public static Image noButton;

	public static Image okButton;

	private static int helpPageCount;

	public static int helpPage = 0;

	private static int menuX;

	private static int menuY;

	public static int menuSelection = 0;

	private static Image volumePanelImage;

	private static Image volumeBarImage;

	private static Image muteImage;

	/**
	 * Sound volume, 0..100, changed in steps of 10 on the music screen.
	 */
	public static int volume = 0;

	/**
	 * Volume at the moment the music screen opened; cancelling with key bit 8192 restores it.
	 */
	public static int volumeBackup;

	/**
	 * Last volume confirmed or restored on the music screen; applyVolume(0) goes back to it.
	 */
	public static int savedVolume = 0;

	private static Image attrButton = null;

	private static Image menuButton = null;

	/**
	 * Talk screen layout: modes 0, 2 and 3 take the text box from layout rect (8,4) and mode 1
	 * from (8,5); mode 2 also advances on its own and paints nothing extra.
	 */
	public static short screenMode;

	public static short speakerId;

	/**
	 * 0 puts the speaker frame and popup on the left layout rect (8,6) and any other value on the
	 * right rect (8,7); showItemPopup places the popup at x 200 when it is 1.
	 */
	public static short speakerSide;

	/**
	 * Passed to showItemPopup as the popup mode and used as the frame row that picks the speaker's
	 * name image; -1 means no popup.
	 */
	public static short slotIndex;

	public static short textIndex;

	public static Actor speaker;

	private static String dialogText;

	/**
	 * Markup for dialogText as (position, type, value) triples, applied by drawSpeech while
	 * drawing.
	 */
	private static short[] dialogSigns;

	/**
	 * Colour a page of text starts in; updateTalkScreen sets it from savedColor when the next page
	 * begins.
	 */
	private static int textColor;

	/**
	 * Colour active where the last drawn page stopped, so a style change carries over to the next
	 * page.
	 */
	private static int savedColor;

	/**
	 * The visible page is the character range [textStart, textEnd); the draw methods shorten
	 * textEnd to where the page filled, and the advance key moves textStart up to it.
	 */
	private static int textStart;

	private static int textEnd;

	/**
	 * Box that pages are drawn into, laid out as {_, x, y, w, h} with entry 0 never read.
	 */
	private static int[] textRect;

	private static int[] choiceRect;

	/**
	 * Frames without a confirm press on talk screen mode 2; past 18 a press is faked.
	 */
	private static int idleCounter;

	public static int spawnIndex;

	/**
	 * Highlighted choice; its value is stored as the scene's answer when confirmed.
	 */
	private static int choiceIndex;

	private static String[] choiceTexts;

	private static String sceneText;

	public static byte sceneIndex;

	private static short[] sceneSigns;

	/**
	 * Time the choice dialog opened; if the windows are not ready within one second the dialog
	 * gives up and returns.
	 */
	private static long dialogStartMs;

	public static final int[] dialogTextRect;

	public static final int[] dialogChoiceRect;

	/**
	 * Visible choice rows (2 or 3) and total choices; choiceScroll is the first visible row.
	 */
	private static byte choiceRows;

	private static byte choiceCount;

	private static byte choiceScroll;

	public static Popup itemPopup;

	/**
	 * Set when the popup carried flag 8 during talk setup; leaveTalkScreen then clears that flag
	 * before releasing the popup.
	 */
	private static boolean popupClosed;

	/**
	 * Cleared by the talk, dialog and script screens so that paintHud hides the corner buttons and
	 * the skill image.
	 */
	public static boolean hudVisible;

	/**
	 * Speaker name images name_0..name_10, loaded on the first talk and kept afterwards.
	 */
	private static Image[] nameImages;

	private static int nameIndex;

	/**
	 * When set, pause menu entries open their page as an overlay flag through handleMenuAction
	 * instead of switching screens.
	 */
	public static boolean inSubMenu;

	public static boolean helpOpen;

	public static boolean returnMenuOpen;

	public static boolean musicMenuOpen;

	public static boolean endingOpen;

	/**
	 * Result of wrapText: the description split into fixed-length lines, and their count.
	 */
	public static String[] wrappedLines;

	public static int lineCount;

	public static short selectedQuest;

	public static String[][] questEntries;

	/**
	 * While set, key events are ignored, except that Overlay still sees presses.
	 */
	public static boolean inputLocked;

	/**
	 * Cleared to stop the run loop, which then calls exitGame; paint draws nothing once it is
	 * false.
	 */
	public static boolean running;

	private static int[] requiredAnimations;

	private static int[] releasedAnimations;

	/**
	 * Map in use before the last loadMap, -1 at start; loading step 5 frees its animations.
	 */
	public static int savedMap;

	public static int currentMap;

	/**
	 * Links of the actor pool: every slot is in either the active list (head activeHead) or the
	 * free list (head freeHead), and -1 ends a list.
	 */
	public static int[] nextActor;

	public static int[] prevActor;

	public static int activeHead;

	public static int freeHead;

	/**
	 * Second link array, used only by paintActors to chain visible actors in priority order.
	 */
	public static int[] sortNext;

	/**
	 * Cursor for list walks that may change the list: loops store the next slot here before
	 * calling into an actor, so an actor unlinking itself does not break the walk.
	 */
	public static int sortHead;

	/**
	 * For each record, the pool slot of its live actor, or -1 if it has none.
	 */
	public static short[] actorSlot;

	/**
	 * For each record, the bitmask of 256-pixel map cells its rectangle covers, built by zoneMask
	 * in initGame.
	 */
	public static long[] actorMasks;

	public static Actor[] actors;

	/**
	 * Type that initActorType uses when spawning without a record (negative index); reset to -1
	 * after each use.
	 */
	public static int pendingActorType;

	/**
	 * Stage name banner state, driven frame by frame by drawTitle and reset by startTitle.
	 */
	public static boolean showTitle;

	public static int titleY;

	public static int titlePhase;

	public static int titleTimer;

	/**
	 * Indexed by map id (11 maps); shown on the loading screen and in the banner.
	 */
	public static String[] stageNames;

	/**
	 * Passed to terrain.update; true for the first update after setup, then cleared after each
	 * camera update.
	 */
	public static boolean cameraJump;

	/**
	 * Event running now, -1 for none; indexes the GameData event tables.
	 */
	public static int currentScene;

	/**
	 * Frames into the current event; -1 tells advanceScene to start the event with enterScene
	 * first.
	 */
	public static int sceneTime;

	public static int sceneTimeFrac;

	/**
	 * Record index whose actor exitScene deactivates when the event ends.
	 */
	public static int pendingScene;

	/**
	 * Actor whose parameter 16399 chooses the camera behaviour in advanceScene and whether
	 * tryCancelScene may skip.
	 */
	public static Actor eventActor;

	/**
	 * Arrival point, facing target and flag for a map transition, stored by startTransition and
	 * read by updateGameState in mode 2.
	 */
	public static int spawnX;

	public static int spawnY;

	private static int transitionTarget;

	private static boolean transitionFlag;

	/**
	 * Saved actor values keyed by the decimal string of packKey; kept across map loads and cleared
	 * by resetNewGame.
	 */
	public static Hashtable savedActors;

	/**
	 * Border image plus three rotated or mirrored copies, made in loadCommonImages.
	 */
	public static Image[] borderImages;

	public static Image skillImage;

	private static Image levelImage;

	public static Image[] numberImages;

	public static Image hpImage;

	public static Image mpImage;

	public static Image npImage;

	public static Image chooseImage;

	public static Image okButtonImage;

	public static Image noButtonImage;

	/**
	 * Set by hideNotify; while set, paint shows only a pause message until key bit 16384 resumes.
	 */
	public static boolean pausedByHide;

	/**
	 * Route number counted from 1; enterRoute reads StageRoute.routes[selectedRoute - 1].
	 */
	public static int selectedRoute;

	public static StageRoute stageRoute;

	/**
	 * Three tasks are visible: routeIndex is the first of them and routeSub the highlighted row
	 * 0..2, so the selected task is taskIds[routeIndex + routeSub].
	 */
	public static int routeIndex;

	public static int routeSub;

	/**
	 * The next six flags are modal states of the route screen; updateRoute checks them in a fixed
	 * order and only the first one set handles keys.
	 */
	public static boolean confirmTaskOpen;

	public static int confirmChoice;

	public static boolean taskAlreadyTaken;

	public static boolean taskAlreadyDone;

	public static boolean rewardPending;

	public static boolean taskComplete;

	public static boolean rewardShown;

	/**
	 * Rectangles laid out as {_, x, y, w, h}; paintRoute draws the task list into detailRect and
	 * the scrolling detail text into listRect.
	 */
	public static int[] confirmRect;

	public static int[] listRect;

	public static int[] detailRect;

	/**
	 * Vertical offset of the scrolling detail text, lowered by 2 each frame by drawTaskDetail.
	 */
	public static int detailScroll;

	public static String acceptTaskPrompt;

	private static Font smallFont;

	private static String endingText;

	/**
	 * Credits typewriter state: creditsLine is the line being typed, creditsChars how much of it
	 * shows, and creditsEndTick counts frames once the last line is reached.
	 */
	private static int creditsTick;

	private static int creditsEndTick;

	private static int creditsLine;

	private static int creditsChars;

	private static boolean creditsDone;

	static {
		dialogStartMs = 0L;
		// Rects here are {_, x, y, w, h}; entry 0 is not read by any user. The text rect sits 1.5
		// lines above the screen centre and the choice rect directly below it, both 8 char units
		// wide and centred.
		dialogTextRect = new int[] { 0, 120 - 4 * ScreenConfig.charUnit, 160 - 3 * ScreenConfig.lineHeight / 2, 8 * ScreenConfig.charUnit, ScreenConfig.lineHeight };
		dialogChoiceRect = new int[] { 0, 120 - 4 * ScreenConfig.charUnit, 160 - ScreenConfig.lineHeight / 2, 8 * ScreenConfig.charUnit, ScreenConfig.lineHeight };
		popupClosed = false;
		hudVisible = true;
		inSubMenu = false;
		helpOpen = false;
		returnMenuOpen = false;
		musicMenuOpen = false;
		endingOpen = false;
		lineCount = 0;
		selectedQuest = 0;
		questEntries = new String[0][];
		running = true;
		savedMap = -1;
		currentMap = 0;
		// The pool size of 60 fixes the range of every link array; initActorLinks assumes 60
		// slots.
		actors = new Actor[60];
		nextActor = new int[60];
		prevActor = new int[60];
		sortNext = new int[60];
		// Terrain's static setup runs when this class is first loaded, before any map is read.
		Terrain.init();
		pendingActorType = -1;
		stageNames = new String[] { "\u671d\u6b4c\u5357\u90ca", "\u897f\u5c90\u5468\u8425", "\u51b0\u5c01\u5e73\u539f",
				"\u4f73\u68a6\u57ce\u90ca", "\u4f73\u68a6\u8fd1\u90ca", "\u4f73\u68a6\u5173",
				"\u96ea\u539f\u5173\u5916", "\u96ea\u539f\u5173", "\u9752\u5316\u8def", "\u754c\u724c\u5173",
				"\u671d\u6b4c" };
		cameraJump = true;
		savedActors = new Hashtable();
		skillImage = null;
		levelImage = null;
		hpImage = null;
		mpImage = null;
		npImage = null;
		chooseImage = null;
		okButtonImage = null;
		noButtonImage = null;
		pausedByHide = false;
		// Popup rect for the route screen's accept, finish and reward texts: 150x70 at (45,125).
		confirmRect = new int[] { 0, 45, 125, 150, 70 };
		listRect = new int[] { 0, 10, 230, 220, 80 };
		// 12 character units wide and centred across 240; height is three lines plus 8, at least
		// 64, centred on y 160. For example, with charUnit 16 and lineHeight 16 the rect is x 24,
		// width 192, height 64, top 128.
		detailRect = new int[] { 0, (240 - 12 * ScreenConfig.charUnit) / 2, 160 - Math.max(ScreenConfig.lineHeight * 3 + 8, 64) / 2, 240 - (240 - 12 * ScreenConfig.charUnit), Math.max(ScreenConfig.lineHeight * 3 + 8, 64) };
		acceptTaskPrompt = "\u63a5\u53d7\u6b64\u4efb\u52a1\u5417\uff1f";
		endingText = "\u5996\u72d0\u88ab\u6253\u8dd1\uff0c&\u59b2\u5df1\u7684\u7075\u9b42\u5f97\u5230\u89e3\u8131\uff0c&\u98de\u5411\u4e86\u6708\u5bab\uff0c&\u98de\u5411\u4e86\u5979\u7684\u7231\u4eba\u4f2f\u9091\u8003\uff0c&\u4e24\u4e2a\u751f\u6b7b\u7737\u4fa3&\u7ec8\u4e8e\u5728\u6b7b\u540e\u76f8\u805a\uff0c&\u5e38\u4f34\u6708\u5bab\uff0c&\u800c\u6768\u622c\u4e5f\u6551\u51fa\u4e86\u5468\u4faf\uff0c&\u4ece\u6b64\uff0c&\u6b66\u738b\u4f10\u7ea3\u62c9\u5f00\u4e86\u5e37\u5e55\u3002";
	}

	/**
	 * Sets up data, overlay, scripts, tables, layouts and sounds first and starts the frame thread
	 * last, so the first frame runs with everything loaded.
	 */
	public GameEngine() {
		gameData.reset();
		// Screen 243 has no enter or leave hook; paint hands the whole frame to Overlay, which is
		// opened with mode 0 just below.
		setScreen(243);
		Overlay.show(0, 2);
		Scripts.init();
		gameData.loadTables();
		gameData.loadLayouts();
		new Layout();
		Tables.load();
		SoundManager.load("/bin/so", (byte) 8);
		new Thread(this).start();
	}

	/**
	 * Creates the engine on the first call, which also starts the frame thread; later calls return
	 * the same object.
	 */
	public static final GameEngine getInstance() {
		if (instance == null) {
			instance = new GameEngine();
		}
		return instance;
	}

	/**
	 * Switches screens. previousScreen is recorded first, then the old screen's leave hook runs,
	 * then currentScreen is set and the new screen's enter hook runs, so enter hooks see both
	 * values. Screens 5, 8, 11, 13, 19, 22, 23, 24 and 243 have no hooks; screens 4, 9, 17 and 20
	 * have an enter hook only.
	 */
	public static final void setScreen(final int screen) {
		previousScreen = currentScreen;
		frameCounter = 0;
		// Drops held keys, so the press that caused the switch is not seen again by the new
		// screen.
		InputState.clear();
		switch (previousScreen) {
		case 0: {
			releaseLogoImages();
			break;
		}
		case 1: {
			resetIntro();
			break;
		}
		case 2: {
			leaveMainMenu();
			break;
		}
		case 3: {
			leaveLoading();
			break;
		}
		case 6: {
			leaveCredits();
			break;
		}
		case 7: {
			leaveOptions();
			break;
		}
		case 10: {
			releaseHelpAssets();
			break;
		}
		case 12: {
			clearTaskText();
			break;
		}
		case 14: {
			leaveRoute();
			break;
		}
		case 15: {
			leaveTalkScreen();
			break;
		}
		case 16: {
			leaveScriptScreen();
			break;
		}
		case 18: {
			leaveDialogScreen();
			break;
		}
		case 21: {
			leaveMusic();
			break;
		}
		default: {
			break;
		}
		}
		// Set before the enter hook, because hooks such as enterMainMenu call refreshMenuState,
		// which chooses music from currentScreen.
		currentScreen = screen;
		switch (screen) {
		case 0: {
			loadLogoImages();
			break;
		}
		case 1: {
			loadIntro();
			break;
		}
		case 2: {
			enterMainMenu();
			break;
		}
		case 3: {
			enterLoading();
			break;
		}
		case 4: {
			loadAttributes();
			break;
		}
		case 6: {
			enterCredits();
			break;
		}
		case 7: {
			enterOptions();
			break;
		}
		case 9: {
			loadHelpText();
			break;
		}
		case 10: {
			loadHelpAssets();
			break;
		}
		case 12: {
			initQuestList();
			break;
		}
		case 14: {
			enterRoute();
			break;
		}
		case 15: {
			enterTalkScreen();
			break;
		}
		case 16: {
			enterScriptScreen();
			break;
		}
		case 17: {
			initCameraPan();
			break;
		}
		case 18: {
			enterDialogScreen();
			break;
		}
		case 20: {
			loadButtonImages();
			break;
		}
		case 21: {
			enterMusic();
			break;
		}
		default: {
			break;
		}
		}
		// Any screen change asks the terrain for a full redraw.
		Terrain.redraw = true;
	}

	/**
	 * Enter hook of screen 0; gameLogo is shown first and updateLogo swaps in the others.
	 */
	private static void loadLogoImages() {
		gameLogo = GraphicsUtil.loadImage("gameLogo");
		handImage = GraphicsUtil.loadImage("hand");
		hand1Image = GraphicsUtil.loadImage("hand1");
		spLogo = GraphicsUtil.loadImage("spLogo");
		GraphicsUtil.loadImage("last");
		currentLogo = gameLogo;
	}

	private static void releaseLogoImages() {
		gameLogo = null;
		handImage = null;
		spLogo = null;
		hand1Image = null;
		currentLogo = null;
	}

	/**
	 * Logo timeline: frame 20 swaps in the hand image and moves it to y 160, frame 40 swaps in
	 * spLogo, frame 60 opens the main menu. A missing image skips its swap but the timeline still
	 * ends at frame 60.
	 */
	private static void updateLogo() {
		++frameCounter;
		if (frameCounter == 20 && handImage != null) {
			currentLogo = handImage;
			logoY = 160;
		} else if (frameCounter == 40 && spLogo != null) {
			currentLogo = spLogo;
		} else {
			if (frameCounter == 60) {
				setScreen(2);
			}
			return;
		}
	}

	/**
	 * hand1Image is drawn under the logo for the first 40 frames only.
	 */
	private static void paintLogo(final Graphics graphics) {
		fillScreen(graphics, 0);
		if (currentLogo != null) {
			if (frameCounter < 40) {
				graphics.drawImage(hand1Image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			}
			graphics.drawImage(currentLogo, 120, logoY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Leave hook of screen 1; clears the intro pictures and flags so the next intro starts fresh.
	 */
	private static void resetIntro() {
		for (int i = 0; i < 6; ++i) {
			GameEngine.introImages[i] = null;
		}
		introTick = 0;
		introFirstScroll = false;
		GameEngine.introSecondScroll = false;
		GameEngine.introCrossfade = false;
		introPhaseTick = 0;
		introFadePending = false;
		introTitleImage = null;
	}

	/**
	 * Intro timeline in frames. The first scroll moves one image up through tick 260; key 8192
	 * skips to the end. The crossfade takes 30 frames. The second scroll moves the next image; at
	 * tick 359 it requests a fade, key 8192 jumps to 359, and past 380 a new game starts on map 0.
	 */
	private static void updateIntro() {
		if (GameEngine.introFirstScroll) {
			++GameEngine.introTick;
			// The skip key only works while the scroll is still running; setting 261 ends the
			// phase in this same call.
			if (InputState.isPressed(8192) && GameEngine.introTick < 260) {
				GameEngine.introTick = 261;
			}
			if (GameEngine.introTick > 260) {
				GameEngine.introFirstScroll = false;
				GameEngine.introCrossfade = true;
			}
		}
		if (GameEngine.introCrossfade) {
			++GameEngine.introPhaseTick;
			if (GameEngine.introPhaseTick > 30) {
				// The second scroll is checked after this block in the same call, so the tick of -1
				// is immediately raised to 0.
				GameEngine.introSecondScroll = true;
				GameEngine.introTick = -1;
				GameEngine.introCrossfade = false;
				GameEngine.introPhaseTick = 0;
			}
		}
		if (GameEngine.introSecondScroll) {
			++GameEngine.introTick;
			// Without a skip, the fade is requested at tick 359 and the new game starts 22 frames
			// later, when the tick passes 380.
			if (GameEngine.introTick == 359) {
				GameEngine.introFadePending = true;
			}
			if (InputState.isPressed(8192) && GameEngine.introTick < 359) {
				GameEngine.introTick = 359;
			}
			if (GameEngine.introTick > 380) {
				GameEngine.introSecondScroll = false;
				GameEngine.introTick = 0;
				// Clears scripts, tasks and saved actors, then loads map 0 as a new game; loadMap
				// switches to the loading screen.
				resetNewGame();
				gameMode = 0;
				loadMap(0);
			}
		}
		// Handled last so the fade is started exactly once and the request cleared.
		if (GameEngine.introFadePending) {
			Hud.startFade((byte) 1, 0, 1000);
			GameEngine.introFadePending = false;
		}
	}

	/**
	 * Enter hook of screen 1: loads cg1..cg6 into slots 0..5 and the title image, then starts in
	 * the first scroll phase.
	 */
	private static void loadIntro() {
		GameEngine.introImages = new Image[6];
		for (int i = 0; i < 6; ++i) {
			GameEngine.introImages[i] = GraphicsUtil.loadImage("cg" + (i + 1));
		}
		GameEngine.introTick = 0;
		GameEngine.introFirstScroll = true;
		GameEngine.introSecondScroll = false;
		GameEngine.introCrossfade = false;
		GameEngine.introPhaseTick = 0;
		GameEngine.introFadePending = false;
		GameEngine.introTitleImage = GraphicsUtil.loadImage("tg");
		Hud.startFade((byte) 0, 0, 1000);
		Hud.startEffect(1, 6);
	}

	/**
	 * Scrolling pictures are drawn first, so the still backdrop of the phase covers them outside
	 * its transparent parts; slots 5 and 4 and the title image go on top in every phase. For
	 * example, at tick 100 of the first scroll, picture 2 is drawn at y 220.
	 */
	private static void paintIntro(final Graphics graphics) {
		fillScreen(graphics, 0);
		if (GameEngine.introFirstScroll) {
			graphics.drawImage(GameEngine.introImages[2], 15, 320 - GameEngine.introTick, 0);
		}
		if (GameEngine.introSecondScroll) {
			graphics.drawImage(GameEngine.introImages[3], 0, 320 - GameEngine.introTick, 0);
		}
		if (GameEngine.introCrossfade) {
			// The backdrop switches from slot 0 to slot 1 halfway through the 30-frame crossfade.
			if (GameEngine.introPhaseTick < 15) {
				graphics.drawImage(GameEngine.introImages[0], 0, 0, 0);
			} else {
				graphics.drawImage(GameEngine.introImages[1], 0, 0, 0);
			}
			Hud.drawTransition(graphics, GameEngine.introPhaseTick, 2, GameEngine.introImages[0], 0, 0, 8);
		}
		if (GameEngine.introFirstScroll) {
			graphics.drawImage(GameEngine.introImages[0], 0, 0, 0);
		}
		if (GameEngine.introSecondScroll) {
			graphics.drawImage(GameEngine.introImages[1], 0, 0, 0);
		}
		graphics.drawImage(GameEngine.introImages[5], 0, 160, 0);
		graphics.drawImage(GameEngine.introImages[4], 0, 320 - GameEngine.introImages[4].getHeight(), 0);
		graphics.drawImage(GameEngine.introTitleImage, 240 - GameEngine.introTitleImage.getWidth(), 320 - GameEngine.introTitleImage.getHeight(), 0);
		Hud.paintEffects(graphics);
	}

	/**
	 * Enter hook of screen 2: loads the background, resets the timer state, builds the menu popup
	 * from UI resource group 4 if Layout.resources is null, and starts the music.
	 */
	private static void enterMainMenu() {
		GameEngine.menuBackground = GraphicsUtil.loadImage("fengmian");
		playTime = 0;
		GameEngine.timeFrozen = false;
		GameEngine.showPlayTime = false;
		if (Layout.resources == null) {
			ResourceLoader.load("uires_1.bin", new int[] { 4 }, Layout.animations, Layout.images);
			Layout.mainMenu = new Popup(Layout.animations[4], 0, 0, 0);
		}
		refreshMenuState();
	}

	/**
	 * Frees the menu popup only when leaving through entry 0 or 1, the two that lead into play;
	 * other entries leave it loaded.
	 */
	private static void leaveMainMenu() {
		playTime = 0;
		GameEngine.menuBackground = null;
		if (GameEngine.menuIndex == 0 || GameEngine.menuIndex == 1) {
			ResourceLoader.unload(new int[] { 4 }, Layout.animations, Layout.images);
			Layout.mainMenu = null;
		}
	}

	/**
	 * Navigation is blocked while the delete prompt is open, but selection handling runs every
	 * frame so the prompt and message keys are still read.
	 */
	private static void updateMainMenu() {
		++playTime;
		if (!GameEngine.confirmDelete) {
			handleMenuNav(GameEngine.mainMenuItems.length);
		}
		handleMenuSelect(GameEngine.menuIndex);
	}

	/**
	 * The popup is moved to (120, 290) and given the cursor each frame; update runs after paint to
	 * advance its animation.
	 */
	private static void paintMainMenu(final Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.drawImage(GameEngine.menuBackground, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		ResourceLoader.activate(Layout.images);
		Layout.mainMenu.setPosition(120, 290);
		Layout.mainMenu.selected = GameEngine.menuIndex;
		Layout.mainMenu.paint(graphics);
		Layout.mainMenu.update();
		if (GameEngine.showMessage) {
			GraphicsUtil.drawMessageBox(graphics, GameEngine.archiveEmptyMessage, null, null, 16777215, 0);
		}
		if (GameEngine.confirmDelete) {
			GraphicsUtil.drawMessageBox(graphics, GameEngine.confirmDeleteText, "\u786e\u5b9a", "\u53d6\u6d88", 16777215, 0);
		}
	}

	/**
	 * Key bit 5 moves up and 10 moves down, wrapping: with 7 items, up from 0 gives 6 and down
	 * from 6 gives 0. Returns whether the cursor moved; nothing moves while a message or the
	 * delete prompt is shown.
	 */
	public static final boolean handleMenuNav(final int itemCount) {
		if (InputState.isPressed(5) && !GameEngine.showMessage && !GameEngine.confirmDelete) {
			GameEngine.menuIndex = GameEngine.menuIndex == 0 ? itemCount - 1 : GameEngine.menuIndex - 1;
			return true;
		}
		if (InputState.isPressed(10) && !GameEngine.showMessage && !GameEngine.confirmDelete) {
			GameEngine.menuIndex = GameEngine.menuIndex == itemCount - 1 ? 0 : GameEngine.menuIndex + 1;
			return true;
		}
		return false;
	}

	/**
	 * Checks in priority order: an open message closes on any key, the delete prompt takes key bit
	 * 4096 to wipe and start over or 8192 to cancel, and only then do bits 20480 or 128 act on the
	 * menu entry.
	 */
	public static final void handleMenuSelect(final int selection) {
		if (GameEngine.showMessage) {
			if (InputState.anyPressed()) {
				GameEngine.showMessage = false;
				InputState.clear();
			}
			return;
		}
		if (GameEngine.confirmDelete) {
			if (InputState.isPressed(4096)) {
				try {
					// Both record stores are deleted; an exception is ignored and the new game
					// starts anyway.
					RecordStore.deleteRecordStore("FSB");
					RecordStore.deleteRecordStore("ZWW");
				} catch (RecordStoreException ex) {}
				resetNewGame();
				gameMode = 0;
				setScreen(1);
				GameEngine.confirmDelete = false;
				InputState.clear();
				return;
			}
			if (InputState.isPressed(8192)) {
				GameEngine.confirmDelete = false;
				InputState.clear();
			}
			return;
		}
		if (InputState.isPressed(20480) || InputState.isPressed(128)) {
			switch (selection) {
			case 0: {
				// With an existing save, a new game first asks to delete it instead of starting.
				if (Storage.hasSave()) {
					GameEngine.confirmDelete = true;
					InputState.clear();
					return;
				}
				setScreen(1);
				InputState.clear();
				return;
			}
			case 1: {
				// Reads the FSB record; if that succeeds, ZWW is read too and currentMap is loaded
				// in mode 1, otherwise the empty-save message is shown.
				if (Storage.readSave("FSB", 1)) {
					Storage.readSave("ZWW", 1);
					gameMode = 1;
					loadMap(currentMap);
					return;
				}
				GameEngine.showMessage = true;
				return;
			}
			case 2: {
				// setScreen has just made previousScreen 2, so Overlay mode 7 is given the main
				// menu as its return screen.
				setScreen(243);
				Overlay.show(7, previousScreen);
				InputState.clear();
				return;
			}
			case 3: {
				setScreen(21);
				InputState.clear();
				return;
			}
			case 4: {
				setScreen(9);
				InputState.clear();
				return;
			}
			case 5: {
				setScreen(10);
				InputState.clear();
				return;
			}
			case 6: {
				// Same handoff to Overlay as entry 2, with mode 3.
				setScreen(243);
				Overlay.show(3, previousScreen);
				InputState.clear();
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	/**
	 * Screen 8 has two pages. On the first, 8192 opens the second page and 4096 returns; on the
	 * second, 8192 stops the game and 4096 goes to screen 24, which opens the platform URL and
	 * stops.
	 */
	private static void updateAboutPrompt() {
		if (InputState.isPressed(8192)) {
			if (GameEngine.aboutPage) {
				GameEngine.running = false;
			} else {
				GameEngine.aboutPage = true;
			}
		} else if (InputState.isPressed(4096)) {
			if (GameEngine.aboutPage) {
				setScreen(24);
			} else {
				setScreen(previousScreen);
			}
		}
	}

	private static void paintAboutPrompt(final Graphics graphics) {
		fillScreen(graphics, 0);
		if (GameEngine.aboutPage) {
			GraphicsUtil.drawOutlinedString(graphics, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 160 - ScreenConfig.lineHeight, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 4299956);
			GraphicsUtil.drawOutlinedString(graphics, "\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 4299956);
			GraphicsUtil.drawOutlinedString(graphics, "wap.games.example", 120, 160, Graphics.TOP | Graphics.HCENTER, 16777215, 4299956);
			graphics.setColor(16711680);
			graphics.drawString("\u786e\u8ba4", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(65280);
			graphics.drawString("\u9000\u51fa", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			GraphicsUtil.drawOutlinedString(graphics, "\u786e\u8ba4\u9000\u51fa", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 4299956);
			graphics.setColor(16711680);
			graphics.drawString("\u662f", 240, ScreenConfig.buttonY, Graphics.TOP | Graphics.RIGHT);
			graphics.setColor(65280);
			graphics.drawString("\u5426", ScreenConfig.noButtonX, ScreenConfig.buttonY, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Runs every load step on its own thread as fast as it can, while paint keeps drawing the
	 * loading screen; the frame thread sees the result through getLoadStep. An exception stops the
	 * loop with loadStep below 100.
	 */
	private static void startLoadThread() {
		new Thread() {
			public final void run() {
				try {
					while (GameEngine.getLoadStep() < 100) {
						GameEngine.advanceLoadStep();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Starts a pan from the current view centre toward targetX/targetY. For example, view at (0,0)
	 * gives camX = (0 + 120) << 8 = 30720; a target 300 pixels away at the default speed gives
	 * stepsLeft = 300 / (1280 >> 8) = 60 frames.
	 */
	private static void initCameraPan() {
		// The addition binds tighter than the shift, so this is (cameraX + 120) << 8.
		GameEngine.camX = Settings.cameraX + 120 << 8;
		GameEngine.camY = Settings.cameraY + 160 << 8;
		final int angle = GraphicsUtil.angleOf(GameEngine.targetX - GameEngine.camX, GameEngine.targetY - GameEngine.camY);
		GameEngine.stepX = GraphicsUtil.scaledCos(GameEngine.frameScale, angle);
		GameEngine.stepY = GraphicsUtil.scaledSin(GameEngine.frameScale, angle);
		if (GameEngine.frameScale <= 0) {
			GameEngine.frameScale = 1280;
		}
		GameEngine.stepsLeft = GraphicsUtil.distance(Math.abs(GameEngine.camX - GameEngine.targetX) >> 8, Math.abs(GameEngine.camY - GameEngine.targetY) >> 8) / (GameEngine.frameScale >> 8);
	}

	/**
	 * Moves the camera one step per frame through Settings.moveTo and runs a normal world update;
	 * with no steps left it hands over to the script screen 16.
	 */
	private void updateCameraPan() {
		if (GameEngine.stepsLeft == 0) {
			setScreen(16);
		} else {
			--GameEngine.stepsLeft;
			GameEngine.camX += GameEngine.stepX;
			GameEngine.camY += GameEngine.stepY;
			Settings.moveTo(GameEngine.camX >> 8, GameEngine.camY >> 8);
			updateCameraFrame();
		}
	}

	private void paintCameraPan(final Graphics graphics) {
		paintGame(graphics);
	}

	/**
	 * Order: actor objects, free list, then each record's zone mask from its rectangle. zoneMask
	 * reads the active terrain, so the map must already be loaded. playerRecord is 0, and the
	 * first spawn lands in slot 0, which holds the player.
	 */
	public static final void initGame() {
		// Actor objects must exist before initActorLinks marks each slot unplaced.
		resetActors();
		initActorLinks();
		for (int i = 0; i < GameData.actorCount; ++i) {
			GameEngine.actorSlot[i] = -1;
			// recordBox is a shared buffer, so the mask is taken straight after each read.
			readActorBounds(i, Actor.recordBox);
			GameEngine.actorMasks[i] = zoneMask(Actor.recordBox);
		}
		// Actor ids restart for this stage.
		Actor.nextActorId = 0;
		Settings.locked = false;
		Hud.reset();
		// force skips the record flag-2 check in initActorType, so the player is created even if
		// its record carries that flag.
		spawnActor(GameEngine.playerRecord, true);
		GameEngine.player.spawn();
		Scripts.running = false;
		GameEngine.player.alignCamera();
		Settings.follow(false);
		Scripts.waitingDialogs = 0;
		Scripts.waitingActors = 0;
		GameEngine.cameraJump = true;
		Hud.shakeX = 0;
		Hud.shakeY = 0;
		InputState.clear();
		// The first terrain update uses cameraJump true, so the map is placed at the camera at
		// once.
		GameEngine.terrain.update(Settings.cameraX, Settings.cameraY, GameEngine.cameraJump);
		GemForgeScreen.player = GameEngine.player;
		// The visibility pass runs after the camera is placed, so actors around the player are
		// spawned before the first frame.
		updateActorVisibility();
		refreshMenuState();
	}

	/**
	 * Runs once, when loading reaches 100, and builds the stage according to gameMode. Mode 0
	 * starts a fresh player; mode 1 copies the saved player and position and restores saved
	 * actors; mode 2 puts the player at the transition point facing transitionTarget and, if
	 * transitionFlag is set, goes to the script screen instead of play.
	 */
	public static final void updateGameState() {
		// Every stage entry shows the stage name banner again.
		startTitle();
		switch (GameEngine.gameMode) {
		case 0: {
			setScreen(4);
			initGame();
			GameEngine.player.startNewGame();
			if (Player.specialMode) {
				GameEngine.player.setSpecial(0, false);
			}
			break;
		}
		case 1: {
			Scene.reset();
			initGame();
			GameEngine.player.copyFrom(Storage.savedPlayer);
			GameEngine.player.posX = Storage.savedPlayer.posX;
			GameEngine.player.posY = Storage.savedPlayer.posY;
			GameEngine.player.alignCamera();
			Settings.follow(false);
			// Saved values are written into live actors, so this runs after initGame has spawned
			// them.
			restoreActorStates(GameEngine.currentMap);
			setScreen(4);
			if (Player.specialMode) {
				GameEngine.player.setSpecial(0, false);
			}
			break;
		}
		case 2: {
			Scene.reset();
			initGame();
			if (Player.specialMode) {
				// On a transition, special mode is carried over using the player's stats[37].
				GameEngine.player.setSpecial(GameEngine.player.stats[37], false);
			}
			GameEngine.player.setPosition(GameEngine.spawnX, GameEngine.spawnY);
			GameEngine.player.setFacing(GameEngine.player.directionTo(GameEngine.transitionTarget));
			GameEngine.player.setAction(0, -1, true);
			updateActorVisibility();
			restoreActorStates(GameEngine.currentMap);
			GameEngine.player.alignCamera();
			Settings.follow(false);
			if (GameEngine.transitionFlag) {
				setScreen(16);
				break;
			}
			setScreen(4);
			break;
		}
		default: {
			break;
		}
		}
		// Script variables of type 2 are reset on every stage build, whatever the mode.
		for (int i = 0; i < Scripts.variables.length; ++i) {
			if (Scripts.variableTypes[i] == 2) {
				Scripts.variables[i] = 0;
			}
		}
		InputState.clear();
		Settings.follow(false);
	}

	/**
	 * Enter hook of screen 3: paints one frame at once through screenGraphics, the Graphics of the
	 * last paint call, then starts the load thread.
	 */
	private static void enterLoading() {
		loadCommonImages();
		GameEngine.loadingBg = GraphicsUtil.loadImage("loading0");
		GameEngine.loadingBar = GraphicsUtil.loadImage("loading1");
		GameEngine.loadStep = 0;
		GameEngine.loadProgress = 0;
		paintLoading(GameEngine.screenGraphics);
		startLoadThread();
	}

	private static void leaveLoading() {
		GameEngine.helpTexts = null;
		GameEngine.loadingBg = null;
		GameEngine.loadingBar = null;
		Hud.releaseImages();
		Hud.closeAll();
	}

	/**
	 * The bar fills one percent per frame even if the thread has already finished, so play starts
	 * no sooner than the 100th frame; a slower thread holds the full bar until it reaches step
	 * 100.
	 */
	private static void updateLoading() {
		++GameEngine.loadProgress;
		GameEngine.loadProgress = Math.min(100, GameEngine.loadProgress);
		if (GameEngine.loadProgress >= 100 && loadStep >= 100) {
			GameEngine.loadProgress = 0;
			updateGameState();
		}
	}

	/**
	 * The bar shows loadProgress percent of the bar image's width: at 50, a 200-pixel image shows
	 * its left 100 pixels at (21, 140). The name comes from currentMap, which loadMap has already
	 * set.
	 */
	private static void paintLoading(final Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.drawImage(GameEngine.loadingBg, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setColor(8105471);
		GraphicsUtil.drawOutlinedString(graphics, GameEngine.stageNames[GameEngine.currentMap], 120, 240, Graphics.TOP | Graphics.HCENTER, 16764672, 9262607);
		graphics.drawRegion(GameEngine.loadingBar, 0, 0, GameEngine.loadingBar.getWidth() * GameEngine.loadProgress / 100, GameEngine.loadingBar.getHeight(), 0, 21, 140, Graphics.TOP | Graphics.LEFT);
	}

	private static void paintLoadingScreen(final Graphics graphics) {
		paintLoading(graphics);
	}

	/**
	 * Enter hook of screen 9, also called by handleMenuAction when help opens as an overlay; the
	 * text is wrapped to 220 pixels in the main font.
	 */
	public static final void loadHelpText() {
		helpPage = 0;
		GameEngine.helpTexts = null;
		GameEngine.helpTexts = GraphicsUtil.wrapLines("\u6e38\u620f\u4ecb\u7ecd&\u5546\u671d\u7ea3\u738b\u5782\u6d8e\u59b2\u5df1\u7f8e\u8272&\u5df2\u4e45\uff0c\u59b2\u5df1\u4e3a\u4fdd\u4eba\u6c11&\u514d\u53d7\u6218\u4e71\u81ea\u613f\u524d\u5f80\u671d\u6b4c&\u4e3a\u7ea3\u738b\u59be\u3002\u59ec\u53d1\u4e3a\u6551\u59b2\u5df1\uff0c&\u8a93\u8981\u6740\u6b7b\u9644\u4f53\u7684\u4e5d\u5c3e\u72d0\u3002&&\u6309\u952e\u64cd\u4f5c\uff1a&\u65b9\u5411\u952e\u4e0a(\u62162\u952e)\uff1a\u8df3\u8dc3\u3002&\u7a7a\u4e2d\u65f6\u518d\u6b21\u6309\u4e0a\u952e(\u62162\u952e)\uff1a\u4e8c\u6bb5\u8df3\u3002&\u65b9\u5411\u952e\u4e0b(\u62168\u952e)\uff1a\u8e72\u4e0b\u3002&\u8e72\u4e0b\u65f6\u6309\u5de6\u53f3\u952e\uff1a\u7ad9\u8d77\u5411\u5de6&\u6216\u5411\u53f3\u79fb\u52a8\u3002&\u65b9\u5411\u952e\u4e2d(\u62165\u952e)\uff1a\u653b\u51fb\u3002&\u7279\u6b8a\u952e1\u62163\uff1a\u659c\u65b9\u5411\u8df3\u8dc3\u3002&\u7279\u6b8a\u952e7\uff1a\u6280\u80fd1\u3002&\u7279\u6b8a\u952e9\uff1a\u6280\u80fd2\u3002&\u7279\u6b8a\u952e*\u952e\uff1a\u4f7f\u7528\u52a0\u8840\u9053\u5177\u3002&\u7279\u6b8a\u952e#\u952e\uff1a\u4f7f\u7528\u52a0\u9b54\u6cd5\u9053\u5177\u3002& \u6e38\u620f\u4e2d\u5f53\u6012\u6c14\u6ee1\u65f6\uff0c\u63090\u952e\u53ef\u4ee5\u53d8\u8eab\u3002&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a, &\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u5267\u60c5\u5bf9\u8bdd\uff1a|\u5bfc\u822a\u4e2d\u952e(\u62165\u952e)",
				ScreenConfig.fontMain, 220);
		GameEngine.noButton = GraphicsUtil.loadImage("nobutton");
	}

	/**
	 * Key bit 8192 leaves: back to previousScreen, or, when help is an overlay, only helpOpen is
	 * cleared. Keys 8 and 4 page forward and back; helpPageCount is set only by paintHelpPage, so
	 * it holds the count from the last paint.
	 */
	public static final void updateHelp() {
		if (InputState.isPressed(8192)) {
			if (!GameEngine.helpOpen) {
				setScreen(previousScreen);
			} else {
				GameEngine.helpOpen = false;
			}
		}
		if (InputState.isPressed(8)) {
			if (GameEngine.helpPage < GameEngine.helpPageCount - 1) {
				++GameEngine.helpPage;
			}
		} else if (InputState.isPressed(4) && GameEngine.helpPage > 0) {
			--GameEngine.helpPage;
		}
	}

	public static final void paintHelp(final Graphics graphics) {
		fillScreen(graphics, 0);
		paintHelpPage(graphics);
		graphics.drawImage(GameEngine.noButton, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Ten lines per page: 23 lines give (23 - 1) / 10 + 1 = 3 pages. An out-of-range page wraps:
	 * page 3 of 3 becomes (3 + 3) % 3 = 0 and page -1 becomes 2.
	 */
	private static void paintHelpPage(final Graphics graphics) {
		GraphicsUtil.drawOutlinedString(graphics, "\u5e2e\u52a9", 120, 5, Graphics.TOP | Graphics.HCENTER, 16777215, 255);
		GameEngine.helpPageCount = (GameEngine.helpTexts.length - 1) / 10 + 1;
		if (GameEngine.helpPage >= GameEngine.helpPageCount || GameEngine.helpPage < 0) {
			GameEngine.helpPage = (GameEngine.helpPage + GameEngine.helpPageCount) % GameEngine.helpPageCount;
		}
		final int first = GameEngine.helpPage * 10;
		for (int i = 0; i < 10 && first + i < GameEngine.helpTexts.length; ++i) {
			GraphicsUtil.drawOutlinedString(graphics, GameEngine.helpTexts[first + i], 20, 50 + ScreenConfig.lineHeight * i, Graphics.TOP | Graphics.LEFT, 16764023, -1);
		}
		// The arrows appear only where another page exists in that direction.
		if (GameEngine.helpPage != 0) {
			GraphicsUtil.drawOutlinedString(graphics, "<<", 110, ScreenConfig.buttonY, Graphics.TOP | Graphics.HCENTER, 16777215, 16777215);
		}
		if (GameEngine.helpPage != GameEngine.helpPageCount - 1) {
			GraphicsUtil.drawOutlinedString(graphics, ">>", 130, ScreenConfig.buttonY, Graphics.TOP | Graphics.HCENTER, 16777215, 16777215);
		}
	}

	/**
	 * Enter hook of screen 10; wraps ScreenConfig.helpText into the same helpTexts array the help
	 * screen uses.
	 */
	public static final void loadHelpAssets() {
		GameEngine.helpTexts = null;
		GameEngine.helpTexts = GraphicsUtil.wrapLines(ScreenConfig.helpText, ScreenConfig.fontMain, 220);
		GameEngine.noButton = GraphicsUtil.loadImage("nobutton");
	}

	public static final void releaseHelpAssets() {
		GameEngine.helpTexts = null;
		GameEngine.noButton = null;
	}

	/**
	 * Screen 10 update: the counter climbs by 2 each frame and 8192 returns to the previous
	 * screen.
	 */
	public static final void updateAbout() {
		GameEngine.frameCounter += 2;
		if (InputState.isPressed(8192)) {
			setScreen(previousScreen);
		}
	}

	/**
	 * Line i is drawn centred at x 120 with its top at lineHeight * (i + 1).
	 */
	public static final void drawLines(final Graphics graphics, final String[] lines, final int color) {
		graphics.setColor(color);
		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], 120, ScreenConfig.lineHeight * (1 + i), Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static final void paintAbout(final Graphics graphics) {
		fillScreen(graphics, 0);
		if (GameEngine.helpTexts != null) {
			drawLines(graphics, GameEngine.helpTexts, 16777215);
		}
		// With 10 lines the counter is reset when frameCounter * 2 - 320 reaches 200, that is at
		// 260, 130 frames after a reset.
		if (GameEngine.frameCounter * 2 - 320 >= GameEngine.helpTexts.length * 20) {
			GameEngine.frameCounter = 0;
		}
		graphics.drawImage(GameEngine.noButton, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Enter hook of screen 7: stops sound and opens a window 120 wide at x 60, four rows of
	 * lineHeight + 5 plus 10 high, centred vertically. For example, lineHeight 16 gives menuY =
	 * (320 - 84 - 20) / 2 = 108 and a height of 94.
	 */
	public static final void enterOptions() {
		GameEngine.menuSelection = 0;
		SoundManager.stopAll();
		GameEngine.menuX = 60;
		GameEngine.menuY = (320 - GameEngine.pauseMenuItems.length * (ScreenConfig.lineHeight + 5) - 20) / 2;
		Hud.mainWindow = Hud.openWindow(GameEngine.menuX, GameEngine.menuY, 120, GameEngine.pauseMenuItems.length * (ScreenConfig.lineHeight + 5) + 10, 1, -1879048192, 3);
	}

	public static final void leaveOptions() {
		Hud.closeWindow(Hud.mainWindow);
		GameEngine.menuSelection = 0;
	}

	/**
	 * Key bit 2 moves down and 1 up, wrapping over the four entries; bits 20480 or 128 act on the
	 * highlighted one.
	 */
	public static final void updateOptions() {
		if (InputState.isPressed(2)) {
			GameEngine.menuSelection = GameEngine.menuSelection == GameEngine.pauseMenuItems.length - 1 ? 0 : GameEngine.menuSelection + 1;
		}
		if (InputState.isPressed(1)) {
			GameEngine.menuSelection = GameEngine.menuSelection == 0 ? GameEngine.pauseMenuItems.length - 1 : GameEngine.menuSelection - 1;
		}
		if (InputState.isPressed(20480) || InputState.isPressed(128)) {
			switch (GameEngine.menuSelection) {
			case 0: {
				// Resuming restarts sound, writes the FIG settings record and restarts music.
				SoundManager.setVolume(GameEngine.volume);
				Storage.writeSave("FIG", 1);
				refreshMenuState();
				if (!GameEngine.inSubMenu) {
					// Returns to screen 16 or 4 when the menu came from one of them, otherwise to
					// 4; as an overlay it only closes its window.
					if (previousScreen != 4 && previousScreen != 16) {
						setScreen(4);
						return;
					}
					setScreen(previousScreen);
					return;
				}
				GameEngine.inSubMenu = false;
				leaveOptions();
				return;
			}
			case 1: {
				if (!GameEngine.inSubMenu) {
					setScreen(21);
					return;
				}
				handleMenuAction(12);
				return;
			}
			case 2: {
				if (!GameEngine.inSubMenu) {
					setScreen(9);
					return;
				}
				handleMenuAction(9);
				return;
			}
			case 3: {
				if (!GameEngine.inSubMenu) {
					setScreen(11);
					return;
				}
				handleMenuAction(11);
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	/**
	 * Opens a page as an overlay flag on top of the current screen instead of switching: 9 help
	 * (loading its text), 11 the return prompt, 12 the music page (loading its images), 13
	 * endingOpen. Other values do nothing.
	 */
	public static final void handleMenuAction(final int action) {
		switch (action) {
		case 9: {
			GameEngine.helpOpen = true;
			loadHelpText();
			return;
		}
		case 11: {
			GameEngine.returnMenuOpen = true;
			return;
		}
		case 12: {
			GameEngine.musicMenuOpen = true;
			enterMusic();
			return;
		}
		case 13: {
			GameEngine.endingOpen = true;
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * The game frame is drawn underneath; the items wait until Hud reports its windows ready. Row
	 * i sits at menuY + 6 + (lineHeight + 5) * i, and the selected row uses the other colour.
	 */
	public static final void paintOptions(final Graphics graphics) {
		paintGame(graphics);
		graphics.setClip(0, 0, 240, 320);
		if (!Hud.windowsReady) {
			return;
		}
		for (int i = 0; i < GameEngine.pauseMenuItems.length; ++i) {
			int color;
			if (GameEngine.menuSelection == i) {
				color = 16711692;
			} else {
				color = 16764672;
			}
			GraphicsUtil.drawOutlinedString(graphics, GameEngine.pauseMenuItems[i], 120, GameEngine.menuY + 6 + (ScreenConfig.lineHeight + 5) * i, Graphics.TOP | Graphics.HCENTER, color, 9262607);
		}
	}

	/**
	 * Screen 23 update: key bit 16384 stops Hud effects and goes to the main menu.
	 */
	private static void updateDeath() {
		if (InputState.isPressed(16384)) {
			Hud.stopAll();
			setScreen(2);
		}
	}

	private static void paintDeath(final Graphics graphics) {
		fillScreen(graphics, 0);
		GraphicsUtil.drawOutlinedString(graphics, "\u4f60\u5df2\u7ecf\u6b7b\u4ea1\u3002", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16764672, 9262607);
		GraphicsUtil.drawOutlinedString(graphics, "\u63095\u952e\u7ee7\u7eed", 120, 290, Graphics.BOTTOM | Graphics.HCENTER, 16764672, 9262607);
	}

	/**
	 * Enter hook of screen 21: reads the FIG settings record if one exists, otherwise starts at
	 * volume 0, and keeps the starting volume for cancel.
	 */
	private static void enterMusic() {
		if (Storage.hasSettings()) {
			Storage.readSave("FIG", 1);
		} else {
			GameEngine.volume = 0;
		}
		GameEngine.volumePanelImage = GraphicsUtil.loadImage("music1");
		GameEngine.volumeBarImage = GraphicsUtil.loadImage("music2");
		GameEngine.muteImage = GraphicsUtil.loadImage("music3");
		GameEngine.okButton = GraphicsUtil.loadImage("okbutton");
		GameEngine.noButton = GraphicsUtil.loadImage("nobutton");
		GameEngine.volumeBackup = GameEngine.volume;
	}

	private static void leaveMusic() {
		GameEngine.volumePanelImage = null;
		GameEngine.volumeBarImage = null;
		GameEngine.muteImage = null;
		GameEngine.okButton = null;
		GameEngine.noButton = null;
	}

	/**
	 * Keys 4 and 8 change the volume by 10 within 0..100 and apply it at once; from 90, +10 gives
	 * 100 and a further +10 stays at 100.
	 */
	private static void updateMusic() {
		if (InputState.isPressed(4)) {
			GameEngine.volume -= 10;
			if (GameEngine.volume < 0) {
				GameEngine.volume = 0;
			}
			SoundManager.setVolume(GameEngine.volume);
			refreshMenuState();
		} else if (InputState.isPressed(8)) {
			GameEngine.volume += 10;
			if (GameEngine.volume > 100) {
				GameEngine.volume = 100;
			}
			SoundManager.setVolume(GameEngine.volume);
			refreshMenuState();
		}
		// Key bit 20480 confirms: it returns to previousScreen, or to the main menu when that was
		// the logo screen 0, or only closes the overlay, then saves FIG and records savedVolume.
		if (InputState.isPressed(20480)) {
			if (!GameEngine.musicMenuOpen) {
				if (previousScreen != 0) {
					setScreen(previousScreen);
				} else {
					setScreen(2);
				}
			} else {
				GameEngine.musicMenuOpen = false;
				leaveMusic();
			}
			SoundManager.setVolume(GameEngine.volume);
			Storage.writeSave("FIG", 1);
			refreshMenuState();
			GameEngine.savedVolume = GameEngine.volume;
			return;
		}
		// Key bit 8192 cancels: restores the volume from when the page opened and leaves the same
		// way, without writing FIG.
		if (InputState.isPressed(8192)) {
			GameEngine.volume = GameEngine.volumeBackup;
			SoundManager.setVolume(GameEngine.volume);
			refreshMenuState();
			GameEngine.savedVolume = GameEngine.volume;
			if (!GameEngine.musicMenuOpen) {
				if (previousScreen != 0) {
					setScreen(previousScreen);
					return;
				}
				setScreen(2);
				return;
			}
			GameEngine.musicMenuOpen = false;
			leaveMusic();
		}
	}

	/**
	 * The bar shows volume percent of its image width at (120, 110); the mute image appears only
	 * at volume 0.
	 */
	private static void paintMusic(final Graphics graphics) {
		fillScreen(graphics, 1515055);
		graphics.drawImage(GameEngine.volumePanelImage, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawRegion(GameEngine.volumeBarImage, 0, 0, GameEngine.volume * GameEngine.volumeBarImage.getWidth() / 100, GameEngine.volumeBarImage.getHeight(), 0, 120, 110, 0);
		if (GameEngine.volume == 0) {
			graphics.drawImage(GameEngine.muteImage, 64, 130, Graphics.HCENTER | Graphics.VCENTER);
		}
		graphics.drawImage(GameEngine.okButton, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(GameEngine.noButton, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Enter hook of screen 4: clears Player.inMenu, activates the animation images and loads the
	 * two corner button images.
	 */
	private static void loadAttributes() {
		Player.inMenu = false;
		ResourceLoader.activate(GameData.animationImages);
		GameEngine.attrButton = GraphicsUtil.loadImage("shuxing");
		GameEngine.menuButton = GraphicsUtil.loadImage("caidan");
	}

	private static void updateStage() {
		// Captured before updateCameraFrame, which may end the event, so tryCancelScene sees the
		// state from the start of the frame.
		final boolean inScene = GameEngine.currentScene >= 0;
		updateCameraFrame();
		// On death, the player is reset to layer 0 and out of special mode, the stage is unloaded
		// with its sprites, and screen 23 opens.
		if (Player.dead) {
			GameEngine.player.setLayer(0);
			Player.dead = false;
			if (Player.specialMode) {
				GameEngine.player.setSpecial(0, false);
			}
			unloadStage(true);
			setScreen(23);
			InputState.clear();
			return;
		}
		tryCancelScene(inScene);
	}

	/**
	 * Screen 4 update: after the world update, keys 4096 and 8192 open the gem forge at pages 7
	 * and 0, while stats[0] is positive.
	 */
	private static void updateStageInput() {
		updateStage();
		if (InputState.isPressed(4096) && GameEngine.player.stats[0] > 0) {
			openGemForge(7);
		} else if (InputState.isPressed(8192) && GameEngine.player.stats[0] > 0) {
			openGemForge(0);
		}
		// Key bit 1024 tries material 4097, then 4099, only when stats[0] is below stats[1] and
		// the player is not in state 33; a hint shows if both fail or stats[0] is full.
		if (InputState.isPressed(1024) && GameEngine.player.stats[0] > 0 && GameEngine.player.state != 33) {
			if (GameEngine.player.stats[0] < GameEngine.player.stats[1]) {
				if (!GameEngine.player.useMaterial(4097) && !GameEngine.player.useMaterial(4099)) {
					GameEngine.player.showHint(0, "\u836f\u54c1\u4e0d\u8db3", (byte) 1);
				}
			} else {
				GameEngine.player.showHint(0, "\u751f\u547d\u662f\u6ee1\u7684\uff01", (byte) 1);
			}
		}
		// Key bit 2048 does the same for stats[2] against stats[3], trying materials 4096, then
		// 4098.
		if (InputState.isPressed(2048) && GameEngine.player.stats[0] > 0 && GameEngine.player.state != 33) {
			if (GameEngine.player.stats[2] < GameEngine.player.stats[3]) {
				if (GameEngine.player.useMaterial(4096)) {
					return;
				}
				if (GameEngine.player.useMaterial(4098)) {
					return;
				}
				GameEngine.player.showHint(0, "\u65e0\u9b54\u6cd5\u6062\u590d\u836f\u54c1", (byte) 1);
				return;
			}
			GameEngine.player.showHint(0, "\u9b54\u6cd5\u662f\u6ee1\u7684\uff01", (byte) 1);
		}
	}

	/**
	 * In special mode each frame counts as 50 ms and seconds round up; once the count falls in the
	 * second half of a minute, setSpecial(0, true) is called. For example, frame 581 is 29050 ms,
	 * which rounds up to 30 s and triggers it.
	 */
	private static void paintStageGame(final Graphics graphics) {
		if (GameEngine.player != null && Player.specialMode && currentScreen != 20 && currentScreen != 6) {
			++GameEngine.player.turnCounter;
			final int elapsedMs = GameEngine.player.turnCounter * 50;
			final int seconds = elapsedMs / 1000 + (elapsedMs % 1000 > 0 ? 1 : 0);
			if (seconds % 60 >= 30) {
				GameEngine.player.setSpecial(0, true);
			}
		}
		paintGame(graphics);
	}

	/**
	 * Example: 3725000 ms is 3725 s, giving 1 hour unit, then 125 s left giving 2 minute units,
	 * then 5 seconds. Hours and minutes appear only when non-zero; seconds always appear.
	 */
	private static String formatTime(final long millis) {
		String s = "";
		long seconds = millis / 1000L;
		if (seconds / 3600L > 0L) {
			s = s + seconds / 3600L + "\u5c0f\u65f6";
			seconds %= 3600L;
		}
		if (seconds / 60L > 0L) {
			s = s + seconds / 60L + "\u5206";
			seconds %= 60L;
		}
		s = s + seconds + "\u79d2";
		return s;
	}

	/**
	 * Shared painter for in-game screens: terrain, actors and HUD through paintHud, then effects,
	 * scene and foreground, then the countdown timer when showPlayTime is set.
	 */
	public static final void paintGame(final Graphics graphics) {
		fillScreen(graphics, 0);
		Hud.update();
		paintHud(graphics);
		Hud.paintEffects(graphics);
		Scene.paint(graphics);
		Hud.paintForeground(graphics);
		if (GameEngine.showPlayTime) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString(formatTime(GameEngine.playTime), 235, 10, Graphics.TOP | Graphics.RIGHT);
			if (!GameEngine.timeFrozen) {
				// playTime is in milliseconds here; 50 per frame matches the 50 ms frame loop.
				GameEngine.playTime -= 50;
			}
			if (GameEngine.playTime < 0) {
				// When the countdown runs out the timer is hidden and screen 23 opens.
				GameEngine.showPlayTime = false;
				setScreen(23);
			}
		}
	}

	/**
	 * Screen 19 update: calls advanceScene without checking for an event, so an event must be set
	 * before entering; advanceScene returns to previousScreen when the event ends.
	 */
	private void updateCutscene() {
		updateActorVisibility();
		advanceScene();
		GameEngine.terrain.update(Settings.cameraX, Settings.cameraY, GameEngine.cameraJump);
		GameEngine.cameraJump = false;
	}

	private void paintFrame(final Graphics graphics) {
		paintGame(graphics);
	}

	/**
	 * Enter hook of screen 18: loads text, signs and choices for sceneIndex, shows three rows when
	 * there are three or more choices and two otherwise, and opens a window 220 wide, three font
	 * lines plus 8 high (at least 64), centred on y 160. A font height of 16 gives 56, raised to
	 * 64, with the top at 128.
	 */
	private static void enterDialogScreen() {
		GameEngine.dialogStartMs = System.currentTimeMillis();
		GameEngine.hudVisible = false;
		GameEngine.sceneText = GameData.sceneTexts[GameEngine.sceneIndex];
		GameEngine.sceneSigns = GameData.sceneSigns[GameEngine.sceneIndex];
		GameEngine.choiceTexts = GameData.sceneChoices[GameEngine.sceneIndex];
		GameEngine.textStart = 0;
		GameEngine.textEnd = GameEngine.sceneText.length();
		if (GameEngine.choiceTexts.length >= 3) {
			setChoiceRange((byte) 3, (byte) GameEngine.choiceTexts.length);
		} else {
			setChoiceRange((byte) 2, (byte) GameEngine.choiceTexts.length);
		}
		GameEngine.textRect = GameEngine.dialogTextRect;
		final int height = Math.max(GameEngine.screenGraphics.getFont().getHeight() * 3 + 8, 64);
		Hud.mainWindow = Hud.openWindow(10, 160 - height / 2, 220, height, 6, Hud.windowColor, 3);
		GameEngine.choiceRect = GameEngine.dialogChoiceRect;
		InputState.clear();
	}

	private static void leaveDialogScreen() {
		GameEngine.hudVisible = true;
		Hud.closeWindow(Hud.mainWindow);
		InputState.clear();
	}

	/**
	 * choiceRows holds the number of visible rows and choiceCount the total number of choices.
	 * Precondition: at least as many choices as visible rows, since drawChoices draws every
	 * visible row.
	 */
	private static void setChoiceRange(final byte visibleRows, final byte totalChoices) {
		GameEngine.choiceRows = visibleRows;
		GameEngine.choiceCount = totalChoices;
		GameEngine.choiceIndex = 0;
		GameEngine.choiceScroll = 0;
	}

	/**
	 * If the windows are not ready within one second, the dialog returns to previousScreen.
	 * Example with 5 choices and 3 rows: down from 2 to 3 scrolls to 1; down from 4 wraps to 0
	 * with scroll 0; up from 0 wraps to 4 with scroll 2.
	 */
	private static void updateDialogScreen() {
		updateActors();
		if (!Hud.windowsReady) {
			if (System.currentTimeMillis() - GameEngine.dialogStartMs > 1000L) {
				setScreen(previousScreen);
			}
			return;
		}
		if (InputState.isPressed(1)) {
			--GameEngine.choiceIndex;
			if (GameEngine.choiceIndex < GameEngine.choiceScroll) {
				--GameEngine.choiceScroll;
			}
			if (GameEngine.choiceIndex == -1) {
				GameEngine.choiceIndex = GameEngine.choiceTexts.length - 1;
				GameEngine.choiceScroll = (byte) (GameEngine.choiceCount - GameEngine.choiceRows);
			}
			InputState.clear();
		} else if (InputState.isPressed(2)) {
			++GameEngine.choiceIndex;
			if (GameEngine.choiceIndex >= GameEngine.choiceRows && GameEngine.choiceIndex <= GameEngine.choiceCount && GameEngine.choiceScroll + GameEngine.choiceRows < GameEngine.choiceCount) {
				++GameEngine.choiceScroll;
			}
			if (GameEngine.choiceIndex == GameEngine.choiceTexts.length) {
				GameEngine.choiceIndex = 0;
				GameEngine.choiceScroll = 0;
			}
			InputState.clear();
		}
		// Key bit 8 moves to the next text page, or back to the start once the last page is
		// showing.
		if (InputState.isPressed(8)) {
			if (GameEngine.textEnd == GameEngine.sceneText.length()) {
				GameEngine.textStart = 0;
				GameEngine.textEnd = GameEngine.sceneText.length();
			} else {
				GameEngine.textStart = GameEngine.textEnd;
				GameEngine.textEnd = GameEngine.sceneText.length();
			}
			InputState.clear();
		}
		// The chosen index is stored as the scene's answer before the script screen resumes.
		if (InputState.isPressed(16384) && GameEngine.choiceIndex != -1) {
			GameData.sceneAnswers[GameEngine.sceneIndex] = GameEngine.choiceIndex;
			setScreen(16);
			InputState.clear();
		}
	}

	/**
	 * Text and choices wait for the window; the text gets at most 4 lines.
	 */
	private static void paintDialogScreen(final Graphics graphics) {
		paintGame(graphics);
		if (Hud.windowsReady) {
			drawDialogText(graphics, GameEngine.sceneText, GameEngine.sceneSigns, 4, GameEngine.textRect, 65535);
			drawChoices(graphics, GameEngine.choiceRect, 16777215, 0);
		}
	}

	/**
	 * Draws rows choiceScroll to choiceScroll + choiceRows - 1, one line height apart, with the
	 * highlighted row in colour 65535.
	 */
	private static void drawChoices(final Graphics graphics, final int[] rect, final int color, final int outlineColor) {
		final int x = rect[1];
		final int y = rect[2] + 3;
		final int width = rect[3];
		final int lineHeight = ScreenConfig.lineHeight;
		for (int i = GameEngine.choiceScroll; i < GameEngine.choiceRows + GameEngine.choiceScroll; ++i) {
			if (GameEngine.choiceIndex == i) {
				GraphicsUtil.drawBoxedString(graphics, GameEngine.choiceTexts[i], x, y + lineHeight * (i - GameEngine.choiceScroll), width, ScreenConfig.lineHeight, 65535, outlineColor);
			} else {
				GraphicsUtil.drawBoxedString(graphics, GameEngine.choiceTexts[i], x, y + lineHeight * (i - GameEngine.choiceScroll), width, ScreenConfig.lineHeight, color, outlineColor);
			}
		}
	}

	/**
	 * Draws text[textStart, textEnd) one character at a time, wrapping at the rect width or on a
	 * type-0 sign. When line maxLines would begin, textEnd is set to the current position, which
	 * also ends the loop, so textEnd marks where the next page starts.
	 */
	private static void drawDialogText(final Graphics graphics, final String text, final short[] signs, final int maxLines, final int[] rect, final int outlineColor) {
		int x = rect[1];
		int y = rect[2] + 3;
		int lines = 0;
		graphics.setColor(GameEngine.textColor);
		graphics.setFont(ScreenConfig.fontMain);
		for (int pos = GameEngine.textStart; pos < GameEngine.textEnd; ++pos) {
			boolean newLine = false;
			int offset = 0;
			int sign = 0;
			// Signs are (position, type, value) triples; apply the one at this position.
			while (sign < signs.length / 3) {
				if (pos != signs[offset + 0]) {
					offset += 3;
					++sign;
					continue;
				}
				switch (signs[offset + 1]) {
				case 0: {
					newLine = true;
					break;
				}
				case 1: {
					break;
				}
				case 2: {
					final short style = signs[offset + 2];
					graphics.setColor(colorOf(style));
					graphics.setFont(fontOf(style));
					break;
				}
				case 3: {
					graphics.setColor(colorOf(0));
					graphics.setFont(fontOf(0));
					break;
				}
				default: {
					System.out.println("matchDialogSign():no match the dialog text sign = " + signs[sign + 1]);
					break;
				}
				}
				// Only the first sign found at a position is applied.
				break;
			}
			final char ch = text.charAt(pos);
			if (newLine || x + graphics.getFont().charWidth(ch) > rect[1] + rect[3]) {
				++lines;
				x = rect[1];
				y += ScreenConfig.lineHeight;
				if (lines >= maxLines) {
					GameEngine.textEnd = pos;
					continue;
				}
			}
			// With a non-negative outlineColor the character is drawn four times one pixel off
			// each side, then once in the saved colour on top.
			GameEngine.savedColor = graphics.getColor();
			if (outlineColor >= 0) {
				graphics.setColor(outlineColor);
				graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(GameEngine.savedColor);
			graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
			x += graphics.getFont().charWidth(ch);
			// Drawing the last character of the text sets textEnd to the full length, which
			// callers read as no further page.
			if (pos == text.length() - 1) {
				GameEngine.textEnd = text.length();
			}
		}
	}

	/**
	 * The popup is created once and kept until leaveTalkScreen releases it. Mode -1, or no popup
	 * animation, leaves it untouched.
	 */
	public static final void showItemPopup(final int mode) {
		if (mode != -1 && GameData.popupAnimation >= 0) {
			final short animation = GameData.popupAnimation;
			// x 30 puts the popup on the left, 200 on the right.
			int x = 30;
			if (GameEngine.speakerSide == 1) {
				x = 200;
			}
			if (GameEngine.itemPopup == null) {
				GameEngine.itemPopup = new Popup(GameData.animations[animation], x, 242, mode);
			}
			if (GameEngine.itemPopup != null && GameEngine.itemPopup.hasFlag(8)) {
				GameEngine.popupClosed = true;
			}
			return;
		}
	}

	/**
	 * Enter hook of screen 15: finds the speaker actor, picks its text and signs, creates the
	 * popup and name frame, and takes the text box from the layout for screenMode, shifted by the
	 * layout offset into screen coordinates.
	 */
	private static void enterTalkScreen() {
		GameEngine.hudVisible = false;
		GameEngine.speaker = Actor.findActor(GameEngine.speakerId, false);
		GameEngine.dialogText = Scripts.dialogTexts[GameEngine.textIndex];
		GameEngine.dialogSigns = Scripts.dialogSigns[GameEngine.textIndex];
		showItemPopup(GameEngine.slotIndex);
		GameEngine.nameIndex = -1;
		// nameIndex stays -1 unless the popup has frame (slotIndex, 0); paintTalkScreen draws a
		// name only when it is above 0.
		if (GameEngine.slotIndex >= 0 && GameEngine.itemPopup != null && GameEngine.itemPopup.hasFrame(GameEngine.slotIndex, 0)) {
			GameEngine.nameIndex = GameEngine.itemPopup.frameIndex(GameEngine.slotIndex, 0);
		}
		GameEngine.textStart = 0;
		GameEngine.textEnd = GameEngine.dialogText.length();
		GameEngine.textColor = 16777215;
		switch (GameEngine.screenMode) {
		case 0:
		case 2:
		case 3: {
			final short[] rect = Layout.rect(8, 4);
			GameEngine.textRect = new int[] { 0, rect[0] - Layout.offsetX, rect[1] - Layout.offsetY, rect[2], rect[3] };
			break;
		}
		case 1: {
			final short[] rect = Layout.rect(8, 5);
			GameEngine.textRect = new int[] { 0, rect[0] - Layout.offsetX, rect[1] - Layout.offsetY, rect[2], rect[3] };
			break;
		}
		default: {
			break;
		}
		}
		if (GameEngine.nameImages == null) {
			GameEngine.nameImages = new Image[11];
			for (int i = 0; i < GameEngine.nameImages.length; ++i) {
				GameEngine.nameImages[i] = GraphicsUtil.loadImage("name_" + i);
			}
		}
		GemForgeScreen.prepare();
	}

	/**
	 * Leave hook of screen 15: restores the HUD, clears the talk state and releases the popup.
	 */
	private static void leaveTalkScreen() {
		GameEngine.hudVisible = true;
		GameEngine.speaker = null;
		GameEngine.dialogText = null;
		GameEngine.dialogSigns = null;
		GameEngine.textRect = null;
		if (GameEngine.popupClosed && GameEngine.itemPopup != null) {
			GameEngine.itemPopup.clearFlag(8);
		}
		if (GameEngine.itemPopup != null) {
			GameEngine.itemPopup.release();
			GameEngine.itemPopup = null;
		}
		GameEngine.nameIndex = -1;
	}

	/**
	 * Walks the active list through sortHead, so an actor may unlink itself in think without
	 * breaking the walk.
	 */
	public static final void updateActors() {
		for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.sortHead) {
			GameEngine.sortHead = GameEngine.nextActor[i];
			GameEngine.actors[i].think();
		}
	}

	/**
	 * In screen mode 2, after 19 frames without a press, the confirm bit 16384 is set. Text pages
	 * then advance on their own.
	 */
	private static void updateTalkScreen() {
		updateActors();
		// Nothing advances until GemForgeScreen reports its frame open.
		if (!GemForgeScreen.opened) {
			return;
		}
		switch (GameEngine.screenMode) {
		case 2: {
			if (InputState.isPressed(16384)) {
				GameEngine.idleCounter = 0;
				break;
			}
			++GameEngine.idleCounter;
			if (GameEngine.idleCounter > 18) {
				GameEngine.idleCounter = 0;
				InputState.keys |= 16384;
			}
			break;
		}
		default: {
			break;
		}
		}
		if (InputState.isPressed(16384)) {
			// If this page reached the end of the text, the script screen resumes; otherwise the
			// next page starts at textEnd in the colour where the last page stopped.
			if (GameEngine.textEnd == GameEngine.dialogText.length()) {
				setScreen(16);
			} else {
				GameEngine.textStart = GameEngine.textEnd;
				GameEngine.textEnd = GameEngine.dialogText.length();
				GameEngine.textColor = GameEngine.savedColor;
			}
			InputState.clear();
		}
	}

	/**
	 * Modes 0 and 3 draw the frame with the popup and name on the left rect (8,6) when speakerSide
	 * is 0, otherwise on the right rect (8,7) with the popup set to loop; mode 1 draws frame style
	 * 0 and white-outlined text; mode 2 draws only the game. Speech gets at most two lines.
	 */
	private static void paintTalkScreen(final Graphics graphics) {
		ResourceLoader.activate(GameData.animationImages);
		paintGame(graphics);
		switch (GameEngine.screenMode) {
		case 0:
		case 3: {
			if (GameEngine.speakerSide == 0) {
				GemForgeScreen.paintFrame(graphics, 1);
				if (GemForgeScreen.opened) {
					if (GameEngine.itemPopup != null) {
						final short[] popupRect = Layout.rect(8, 6);
						// The popup sits 6 pixels left of the rect's horizontal centre and 6
						// pixels below its bottom edge.
						final int popupX = popupRect[0] + popupRect[2] / 2 - Layout.offsetX - 6;
						final int popupY = popupRect[1] + popupRect[3] - Layout.offsetY + 6;
						GameEngine.itemPopup.x = popupX;
						GameEngine.itemPopup.y = popupY;
						paintItemPopup(graphics, GameEngine.itemPopup);
					}
					Layout.paintElement(graphics, 8, 3);
					final short[] nameRect = Layout.rect(8, 3);
					if (GameEngine.nameIndex > 0) {
						graphics.drawImage(GameEngine.nameImages[GameEngine.nameIndex], nameRect[0] - Layout.offsetX + 11, nameRect[1] - Layout.offsetY + 26, Graphics.HCENTER | Graphics.VCENTER);
					}
					drawSpeech(graphics, 2, -1, GameEngine.textRect, 10441728);
					return;
				}
				break;
			}
			GemForgeScreen.paintFrame(graphics, 1);
			if (GemForgeScreen.opened) {
				if (GameEngine.itemPopup != null) {
					final short[] popupRect = Layout.rect(8, 7);
					final int popupX = popupRect[0] + popupRect[2] / 2 - Layout.offsetX - 6;
					final int popupY = popupRect[1] + popupRect[3] - Layout.offsetY + 6;
					GameEngine.itemPopup.x = popupX;
					GameEngine.itemPopup.y = popupY;
					GameEngine.itemPopup.loop = -1;
					paintItemPopup(graphics, GameEngine.itemPopup);
				}
				Layout.paintElement(graphics, 8, 3);
				final short[] nameRect = Layout.rect(8, 3);
				if (GameEngine.nameIndex > 0) {
					graphics.drawImage(GameEngine.nameImages[GameEngine.nameIndex], nameRect[0] - Layout.offsetX + 11, nameRect[1] - Layout.offsetY + 26, Graphics.HCENTER | Graphics.VCENTER);
				}
				drawSpeech(graphics, 2, -1, GameEngine.textRect, 10441728);
				return;
			}
			break;
		}
		case 1: {
			GemForgeScreen.paintFrame(graphics, 0);
			if (GemForgeScreen.opened) {
				drawSpeech(graphics, 2, -1, GameEngine.textRect, 16777215);
			}
			break;
		}
		case 2: {
			return;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Same paging rules as drawDialogText, with a 4-pixel inset. Sign type 1 passes its value
	 * minus 1 to speaker.setAction. highlightLine 0 never draws a highlight bar.
	 */
	public static final void drawSpeech(final Graphics graphics, final int maxLines, final int highlightLine, final int[] rect, final int outlineColor) {
		int x = rect[1] + 4;
		int y = rect[2] + 4;
		int lines = 0;
		// The bar sits highlightLine lines below the text start and is as wide as the rect.
		if (highlightLine > 0) {
			graphics.setColor(16711680);
			graphics.fillRect(x, y + highlightLine * ScreenConfig.lineHeight, rect[3], ScreenConfig.lineHeight);
		}
		graphics.setColor(GameEngine.textColor);
		graphics.setFont(ScreenConfig.fontMain);
		for (int pos = GameEngine.textStart; pos < GameEngine.textEnd; ++pos) {
			boolean newLine = false;
			int offset = 0;
			int sign = 0;
			// Signs are (position, type, value) triples; apply the one at this position.
			while (sign < GameEngine.dialogSigns.length / 3) {
				if (pos != GameEngine.dialogSigns[offset + 0]) {
					offset += 3;
					++sign;
					continue;
				}
				switch (GameEngine.dialogSigns[offset + 1]) {
				case 0: {
					newLine = true;
					break;
				}
				case 1: {
					if (GameEngine.speaker != null) {
						GameEngine.speaker.setAction(GameEngine.dialogSigns[offset + 2] - 1);
					}
					break;
				}
				case 2: {
					final short style = GameEngine.dialogSigns[offset + 2];
					graphics.setColor(colorOf(style));
					graphics.setFont(fontOf(style));
					break;
				}
				case 3: {
					graphics.setColor(colorOf(0));
					graphics.setFont(fontOf(0));
					break;
				}
				default: {
					System.out.println("matchDialogSign():no match the dialog text sign = " + GameEngine.dialogSigns[sign + 1]);
					break;
				}
				}
				break;
			}
			final char ch = GameEngine.dialogText.charAt(pos);
			if (newLine || x + graphics.getFont().charWidth(ch) > rect[1] + rect[3]) {
				++lines;
				x = rect[1] + 4;
				y += ScreenConfig.lineHeight;
				if (lines >= maxLines) {
					GameEngine.textEnd = pos;
					continue;
				}
			}
			GameEngine.savedColor = graphics.getColor();
			if (outlineColor >= 0) {
				graphics.setColor(outlineColor);
				graphics.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(GameEngine.savedColor);
			graphics.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
			x += graphics.getFont().charWidth(ch);
			if (pos == GameEngine.dialogText.length() - 1) {
				GameEngine.textEnd = GameEngine.dialogText.length();
			}
		}
		// The colour active where this page stopped is kept, and updateTalkScreen restores it as
		// textColor so the next page continues in the same style.
		GameEngine.savedColor = graphics.getColor();
	}

	/**
	 * Field 1 of the style picks the font: 0 main, 1 small, 2 large, anything else main.
	 */
	public static final Font fontOf(final int style) {
		switch (GameData.textStyles[style][1]) {
		case 0: {
			return ScreenConfig.fontMain;
		}
		case 1: {
			return ScreenConfig.fontSmall;
		}
		case 2: {
			return ScreenConfig.fontLarge;
		}
		default: {
			return ScreenConfig.fontMain;
		}
		}
	}

	/**
	 * Colour index 0 means white; any other index is read from ScreenConfig.colorTable.
	 */
	public static final int colorOf(final int style) {
		final short colorIndex = GameData.textStyles[style][0];
		switch (colorIndex) {
		case 0: {
			return 16777215;
		}
		default: {
			return ScreenConfig.colorTable[colorIndex];
		}
		}
	}

	/**
	 * Index 0 gives 20; others are read from ScreenConfig.spacingTable.
	 */
	public static final int spacingOf(final int index) {
		switch (index) {
		case 0: {
			return 20;
		}
		default: {
			return ScreenConfig.spacingTable[index];
		}
		}
	}

	/**
	 * Advances and draws the popup and returns whether it has flag 4; a null popup gives false.
	 */
	public static final boolean updateItemPopup(final Graphics graphics, final Popup popup) {
		if (popup == null) {
			return false;
		}
		popup.update();
		popup.drawFrame(graphics, null);
		return popup.hasFlag(4);
	}

	/**
	 * After drawing, flag 8 is set when rowCount is 0 and cleared otherwise; showItemPopup reads
	 * that flag on the next talk.
	 */
	public static final void paintItemPopup(final Graphics graphics, final Popup popup) {
		ResourceLoader.activate(GameData.animationImages);
		if (popup == null) {
			return;
		}
		popup.paint(graphics);
		popup.update();
		if (popup.rowCount != 0) {
			popup.clearFlag(8);
			return;
		}
		popup.setFlag(8);
	}

	/**
	 * Screens 16 hides the HUD while scripts run; leaving stops the running script and drops held
	 * keys.
	 */
	private static void enterScriptScreen() {
		ResourceLoader.activate(GameData.animationImages);
		GameEngine.hudVisible = false;
	}

	private static void leaveScriptScreen() {
		GameEngine.hudVisible = true;
		Scripts.running = false;
		InputState.clear();
	}

	private static void updateScriptScreen() {
		Scripts.update();
	}

	private static void paintScriptScreen(final Graphics graphics) {
		paintGame(graphics);
	}

	/**
	 * Asks the platform to open a fixed address; any error is ignored.
	 */
	public static final void openPlatformUrl() {
		try {
			CMIDlet.instance.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
		} catch (Exception ex) {}
	}

	/**
	 * Runs one frame. While paused by hiding, only the pause message is drawn until key bit 16384
	 * resumes sound. Otherwise each case runs its screen's update and paints only if currentScreen
	 * is unchanged, so a screen that left during its update never paints after its leave hook has
	 * dropped its images.
	 */
	public final void paint(final Graphics graphics) {
		if (!GameEngine.running) {
			return;
		}
		graphics.setFont(ScreenConfig.fontMain);
		if (GameEngine.pausedByHide) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("\u6e38\u620f\u5df2\u6682\u505c\uff0c\u63095\u952e\u7ee7\u7eed", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
			if (InputState.isPressed(16384)) {
				SoundManager.setVolume(GameEngine.volume);
				Storage.writeSave("FIG", 1);
				refreshMenuState();
				GameEngine.pausedByHide = false;
			}
			return;
		}
		// Kept for code that paints or measures outside paint, such as enterLoading and
		// enterDialogScreen.
		GameEngine.screenGraphics = graphics;
		GameEngine.directGraphics = DirectUtils.getDirectGraphics(graphics);
		Hud.frameTime = Hud.currentTime();
		switch (currentScreen) {
		case 0: {
			updateLogo();
			if (GameEngine.currentScreen == 0) {
				paintLogo(graphics);
			}
			break;
		}
		case 1: {
			updateIntro();
			if (1 == GameEngine.currentScreen) {
				paintIntro(graphics);
			}
			break;
		}
		case 2: {
			updateMainMenu();
			if (GameEngine.currentScreen == 2) {
				paintMainMenu(graphics);
			}
			break;
		}
		case 3: {
			updateLoading();
			if (GameEngine.currentScreen == 3) {
				paintLoadingScreen(graphics);
			}
			break;
		}
		case 4: {
			updateStageInput();
			if (GameEngine.currentScreen == 4) {
				paintStageGame(graphics);
			}
			break;
		}
		case 6: {
			updateCredits();
			if (6 == GameEngine.currentScreen) {
				paintCredits(graphics);
			}
			break;
		}
		case 7: {
			updateOptions();
			if (GameEngine.currentScreen == 7) {
				paintOptions(graphics);
			}
			break;
		}
		case 8: {
			updateAboutPrompt();
			if (GameEngine.currentScreen == 8) {
				paintAboutPrompt(graphics);
			}
			break;
		}
		case 9: {
			updateHelp();
			if (GameEngine.currentScreen == 9) {
				paintHelp(graphics);
			}
			break;
		}
		case 10: {
			updateAbout();
			if (GameEngine.currentScreen == 10) {
				paintAbout(graphics);
			}
			break;
		}
		case 11: {
			updateReturnMenu();
			if (GameEngine.currentScreen == 11) {
				paintReturnMenu(graphics);
			}
			break;
		}
		case 12: {
			updateQuestList();
			if (GameEngine.currentScreen == 12) {
				paintQuestList(graphics);
			}
			break;
		}
		case 13: {
			updateEndingMenu();
			if (GameEngine.currentScreen == 13) {
				paintStatus(graphics);
			}
			break;
		}
		case 14: {
			updateRoute();
			if (14 == GameEngine.currentScreen) {
				paintRoute(graphics);
			}
			break;
		}
		case 15: {
			updateTalkScreen();
			if (GameEngine.currentScreen == 15) {
				paintTalkScreen(graphics);
			}
			break;
		}
		case 16: {
			updateScriptScreen();
			if (GameEngine.currentScreen == 16) {
				paintScriptScreen(graphics);
			}
			break;
		}
		case 17: {
			updateCameraPan();
			if (GameEngine.currentScreen == 17) {
				paintCameraPan(graphics);
			}
			break;
		}
		case 18: {
			updateDialogScreen();
			if (GameEngine.currentScreen == 18) {
				paintDialogScreen(graphics);
			}
			break;
		}
		case 19: {
			updateCutscene();
			if (GameEngine.currentScreen == 19) {
				paintFrame(graphics);
			}
			break;
		}
		case 20: {
			updateGemForge();
			if (GameEngine.currentScreen == 20) {
				paintGemForge(graphics);
			}
			break;
		}
		case 21: {
			updateMusic();
			if (GameEngine.currentScreen == 21) {
				paintMusic(graphics);
			}
			break;
		}
		case 23: {
			updateDeath();
			if (GameEngine.currentScreen == 23) {
				paintDeath(graphics);
			}
			break;
		}
		// Stops the frame loop and opens the platform URL; run then calls exitGame.
		case 24: {
			GameEngine.running = false;
			openPlatformUrl();
			return;
		}
		case 243: {
			Overlay.paint(graphics);
			return;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Screen 13 update: key bit 8192 returns to the pause menu, or only clears endingOpen when
	 * shown as an overlay.
	 */
	public static final void updateEndingMenu() {
		if (InputState.isPressed(8192)) {
			if (!GameEngine.endingOpen) {
				setScreen(7);
				return;
			}
			GameEngine.endingOpen = false;
		}
	}

	/**
	 * Shows the counts of items 14 and 13 and stats[39], with a back label at the bottom right.
	 */
	public static final void paintStatus(final Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		graphics.drawString("\u7075\u829d:      " + GameEngine.player.itemCount(14), 120, 20, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("\u4ed9\u8349:      " + GameEngine.player.itemCount(13), 120, 40, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("\u65e5\u6708\u7cbe\u534e(\u5df2\u4f7f\u7528):  " + GameEngine.player.stats[39], 120, 60, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("\u8fd4\u56de", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Enter hook of screen 12: builds a [title, description] pair for each active task, the title
	 * taking one suffix for state 99 and another for any other state. Only the first description
	 * is wrapped, since selectedQuest is 0 here.
	 */
	public static final void initQuestList() {
		final int[] taskIds = Scripts.activeTaskIds();
		GameEngine.questEntries = new String[taskIds.length][2];
		for (int i = 0; i < taskIds.length; ++i) {
			GameEngine.questEntries[i][0] = TaskData.tasks[taskIds[i]].name;
			if (TaskData.tasks[taskIds[i]].state == 99) {
				GameEngine.questEntries[i][0] += "(\u53ef\u4ee5\u63d0\u4ea4)";
			} else {
				GameEngine.questEntries[i][0] += "(\u8fd8\u672a\u5b8c\u6210)";
			}
			GameEngine.questEntries[i][1] = TaskData.tasks[taskIds[i]].description;
		}
		GameEngine.selectedQuest = 0;
		if (taskIds.length > 0) {
			wrapText(GameEngine.questEntries[GameEngine.selectedQuest][1]);
		}
	}

	/**
	 * Splits by character count, not pixel width: charsPerLine = 240 / charUnit - 4. With charUnit
	 * 12 that is 16, so a 40-character text gives lines of 16, 16 and 8 characters; an empty text
	 * gives no lines.
	 */
	public static final void wrapText(final String s) {
		final int charsPerLine = 240 / ScreenConfig.charUnit - 4;
		final int length = s.length();
		GameEngine.lineCount = length % charsPerLine == 0 ? length / charsPerLine : length / charsPerLine + 1;
		int start = 0;
		int end = charsPerLine;
		GameEngine.wrappedLines = new String[GameEngine.lineCount];
		for (int i = 0; i < GameEngine.lineCount; ++i) {
			final int stop = end > length ? length : end;
			GameEngine.wrappedLines[i] = s.substring(start, stop);
			start = stop;
			end = stop + charsPerLine;
		}
	}

	/**
	 * Key bit 8192 returns to the pause menu, or only clears musicMenuOpen when that flag is set.
	 */
	public static final void updateQuestList() {
		if (InputState.isPressed(8192)) {
			if (!GameEngine.musicMenuOpen) {
				setScreen(7);
				return;
			}
			GameEngine.musicMenuOpen = false;
		}
	}

	public static final void clearTaskText() {
		GameEngine.questEntries = null;
		GameEngine.wrappedLines = null;
	}

	/**
	 * With no tasks a single message is drawn; otherwise the title at the top and the wrapped
	 * lines starting three line heights down.
	 */
	public static final void paintQuestList(final Graphics graphics) {
		fillScreen(graphics, 0);
		graphics.setColor(16777215);
		if (GameEngine.questEntries.length <= 0) {
			graphics.drawString("\u5f53\u524d\u65e0\u4efb\u52a1", 120, 5, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawString(GameEngine.questEntries[GameEngine.selectedQuest][0], 120, 5, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < GameEngine.lineCount; ++i) {
				graphics.drawString(GameEngine.wrappedLines[i], 120, (3 + i) * ScreenConfig.lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
		graphics.drawString("\u8fd4\u56de", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Screen 11: 8192 goes back or clears the overlay flag; 20480 leaves play, ending special
	 * mode, unloading the stage with its sprites and opening the main menu.
	 */
	public static final void updateReturnMenu() {
		if (InputState.isPressed(8192)) {
			if (!GameEngine.returnMenuOpen) {
				setScreen(previousScreen);
				return;
			}
			GameEngine.returnMenuOpen = false;
			return;
		}
		if (InputState.isPressed(20480)) {
			GameEngine.inSubMenu = false;
			GameEngine.returnMenuOpen = false;
			if (Player.specialMode) {
				GameEngine.player.setSpecial(0, false);
			}
			unloadStage(true);
			setScreen(2);
		}
	}

	public static final void paintReturnMenu(final Graphics graphics) {
		fillScreen(graphics, 0);
		GraphicsUtil.drawOutlinedString(graphics, "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 4299956);
		graphics.setColor(16777215);
		graphics.drawString(ScreenConfig.confirmLabels[0], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString(ScreenConfig.confirmLabels[1], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Overlay sees every press, even while input is locked; the mapped key bits are OR-ed into the
	 * held-key mask.
	 */
	public final void keyPressed(final int keyCode) {
		Overlay.keyPressed(keyCode);
		if (GameEngine.inputLocked) {
			return;
		}
		setKeyMask(InputState.mapKey(keyCode));
	}

	/**
	 * InputState.keys is the mask of held keys; setState receives the full mask after every
	 * change.
	 */
	public static final void setKeyMask(final int mask) {
		InputState.keys |= mask;
		InputState.setState(InputState.keys);
	}

	public final void keyReleased(final int keyCode) {
		if (GameEngine.inputLocked) {
			return;
		}
		clearKeyMask(InputState.mapKey(keyCode));
	}

	public static final void clearKeyMask(final int mask) {
		InputState.keys &= ~mask;
		InputState.setState(InputState.keys);
	}

	/**
	 * Each frame is about 50 ms: input is updated, serviceRepaints waits until paint has finished,
	 * and the rest of the slot is spent yielding. A frame longer than 50 ms is followed by the
	 * next one at once.
	 */
	public final void run() {
		while (GameEngine.running) {
			final long deadline = System.currentTimeMillis() + 50L;
			InputState.update();
			this.repaint();
			this.serviceRepaints();
			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		if (!GameEngine.running) {
			exitGame();
		}
	}

	public static final void exitGame() {
		CMIDlet.instance.notifyDestroyed();
	}

	/**
	 * The clip is reset to the whole screen first, so a clip left by earlier drawing cannot limit
	 * the fill.
	 */
	public static final void fillScreen(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Called once per step until loadStep reaches 100. Work happens at five steps, in order: 5
	 * unloads the old stage and frees the old map's animations, 25 loads the map and its scripts,
	 * 35 lists the animations this map needs, 69 loads and activates them, 89 loads stage data.
	 * The other steps only count, spreading the bar's progress.
	 */
	private static int stepLoadTask() {
		if (GameEngine.loadStep == 5) {
			unloadStage(false);
			// On the first load savedMap is -1, so there are no old animations to free.
			if (GameEngine.savedMap != -1) {
				GameEngine.releasedAnimations = ResourceLoader.loadedAnimations(GameEngine.savedMap);
				ResourceLoader.unload(GameEngine.releasedAnimations, GameData.animations, GameData.animationImages);
			}
		} else if (GameEngine.loadStep == 25) {
			final long freeMemory = Runtime.getRuntime().freeMemory();
			final MapLoader loader = MapLoader.getInstance();
			loader.load(GameEngine.currentMap, "m");
			GameEngine.terrain = new Terrain(loader);
			// Memory figures are printed in units of 1023 bytes.
			System.out.println("Map Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
			Scripts.load(GameEngine.currentMap);
		} else if (GameEngine.loadStep == 35) {
			GameEngine.requiredAnimations = ResourceLoader.requiredAnimations(GameEngine.currentMap);
		} else if (GameEngine.loadStep == 69) {
			final long freeMemory = Runtime.getRuntime().freeMemory();
			ResourceLoader.load("ab", GameEngine.requiredAnimations, GameData.animations, GameData.animationImages);
			ResourceLoader.activate(GameData.animationImages);
			System.out.println("Animation Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		} else if (GameEngine.loadStep == 89) {
			final long freeMemory = Runtime.getRuntime().freeMemory();
			GameEngine.gameData.loadStage(GameEngine.currentMap);
			Terrain.loadStage(GameEngine.currentMap);
			System.out.println("Scenes+Script Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
		}
		++GameEngine.loadStep;
		return GameEngine.loadStep;
	}

	public static final boolean hasFlag(final byte flag) {
		return (GameData.flags & flag) != 0;
	}

	/**
	 * Drops all per-stage tables and resets event state to -1; with releaseSprites the animations,
	 * their images and the map cache are released as well.
	 */
	public static final void unloadStage(final boolean releaseSprites) {
		GameData.actorData = null;
		GameData.actorOffsets = null;
		GameEngine.actorSlot = null;
		GameEngine.actorMasks = null;
		if (GameEngine.terrain != null) {
			Terrain.activeTerrain.unload(releaseSprites);
		}
		unloadSprites(releaseSprites);
		GameData.eventLengths = null;
		GameData.eventActorCounts = null;
		GameData.eventActors = null;
		GameData.eventData = null;
		GameEngine.currentScene = -1;
		GameEngine.sceneTime = -1;
		GameEngine.pendingScene = -1;
		Scripts.scriptData = null;
		Scripts.triggerData = null;
		Scripts.dialogTexts = null;
		if (GemForgeScreen.animation != null) {
			GemForgeScreen.animation.release();
			GemForgeScreen.animation = null;
		}
		Hud.stopAll();
	}

	public static final void unloadSprites(final boolean release) {
		if (release) {
			for (int i = 0; i < GameData.animationCount; ++i) {
				if (GameData.animations[i] != null) {
					GameData.animations[i].release();
					GameData.animations[i] = null;
				}
			}
			for (int j = 0; j < GameData.animationImages.length; ++j) {
				if (GameData.animationImages[j] != null) {
					GameData.animationImages[j].release();
					GameData.animationImages[j] = null;
				}
			}
			MapLoader.cache = null;
		}
	}

	/**
	 * Field 0 of a record is its template id; a negative index gives -1.
	 */
	public static final short actorIdOf(final int index) {
		if (index < 0) {
			return -1;
		}
		return GameData.actorData[0 + GameData.actorOffsets[index]];
	}

	public static final void setPendingType(final int index) {
		GameEngine.pendingActorType = GameData.actorTypes[actorIdOf(index)];
	}

	/**
	 * Takes the head of the free list, prepares its Actor object by type and, if tryInit accepts
	 * it, moves the slot to the head of the active list and records it in actorSlot. With free
	 * list 0→1→2, the player takes slot 0, freeHead becomes 1 and activeHead 0. A full pool or a
	 * refused init returns null and leaves the slot free.
	 */
	public static final Actor spawnActor(final int index, final boolean force) {
		final short slot = (short) GameEngine.freeHead;
		if (slot < 0) {
			return null;
		}
		initActorType(index, slot, force);
		if (GameEngine.actors[slot].tryInit(slot, index, force)) {
			if (index >= 0) {
				GameEngine.actorSlot[index] = slot;
			}
			GameEngine.freeHead = GameEngine.nextActor[slot];
			if (GameEngine.freeHead >= 0) {
				GameEngine.prevActor[GameEngine.freeHead] = -1;
			}
			GameEngine.nextActor[slot] = GameEngine.activeHead;
			if (GameEngine.activeHead >= 0) {
				GameEngine.prevActor[GameEngine.activeHead] = slot;
			}
			GameEngine.activeHead = slot;
			return GameEngine.actors[slot];
		}
		return null;
	}

	/**
	 * Chooses the Actor class for the slot from the record's template type, or from
	 * pendingActorType for a negative index. Nothing changes for a negative index without force, a
	 * record with flag 2 unless forced, or a negative type. Type 60 keeps the slot's existing
	 * object, and other unlisted types get a plain Actor unless the slot holds the player.
	 */
	public static final void initActorType(final int index, final int slot, final boolean force) {
		if (index < 0 && !force) {
			return;
		}
		int type;
		if (index >= 0) {
			if ((GameData.actorData[2 + GameData.actorOffsets[index]] & 2) != 0 && !force) {
				return;
			}
			final short templateId = GameData.actorData[0 + GameData.actorOffsets[index]];
			type = GameData.actorTypes[templateId];
		} else {
			type = GameEngine.pendingActorType;
		}
		if (type < 0) {
			return;
		}
		switch (type) {
		case 3:
		case 7:
		case 8:
		case 9:
		case 213:
		case 701:
		case 705:
		case 721:
		case 722:
		case 1000: {
			GameEngine.actors[slot] = new GameCharacter();
			break;
		}
		case 4:
		case 100:
		case 101:
		case 102:
		case 107:
		case 801:
		case 999: {
			GameEngine.actors[slot] = new EnemyBrain();
			break;
		}
		case 60: {
			break;
		}
		default: {
			if (GameEngine.actors[slot] != GameEngine.player) {
				GameEngine.actors[slot] = new Actor();
			}
			break;
		}
		}
		// The object is marked unplaced until tryInit gives it the slot.
		GameEngine.actors[slot].slot = -1;
		if (GameEngine.pendingActorType >= 0) {
			GameEngine.pendingActorType = -1;
		}
	}

	/**
	 * If canRemove allows it, clears the record's actorSlot entry, moves the slot from the active
	 * list to the head of the free list and returns the actor; otherwise returns null and changes
	 * nothing.
	 */
	public static final Actor unlinkActor(final int slot) {
		final int actorId = GameEngine.actors[slot].actorId;
		if (GameEngine.actors[slot].canRemove()) {
			if (actorId >= 0) {
				GameEngine.actorSlot[actorId] = -1;
			}
			if (GameEngine.prevActor[slot] >= 0) {
				GameEngine.nextActor[GameEngine.prevActor[slot]] = GameEngine.nextActor[slot];
			} else {
				GameEngine.activeHead = GameEngine.nextActor[slot];
			}
			if (GameEngine.nextActor[slot] >= 0) {
				GameEngine.prevActor[GameEngine.nextActor[slot]] = GameEngine.prevActor[slot];
			}
			GameEngine.prevActor[slot] = -1;
			GameEngine.nextActor[slot] = GameEngine.freeHead;
			if (GameEngine.freeHead >= 0) {
				GameEngine.prevActor[GameEngine.freeHead] = slot;
			}
			GameEngine.freeHead = slot;
			return GameEngine.actors[slot];
		}
		return null;
	}

	/**
	 * Returns the live actor for a record, spawning it by force first if it has none.
	 */
	public static final Actor getActor(final int index) {
		if (GameEngine.actorSlot[index] < 0) {
			spawnActor(index, true).spawn();
		}
		return GameEngine.actors[GameEngine.actorSlot[index]];
	}

	/**
	 * Terrain first, then background effects, actors, corner buttons and skill image (hidden
	 * outside play), the level bar and the stage banner.
	 */
	public static final void paintHud(final Graphics graphics) {
		ResourceLoader.activate(GameData.animationImages);
		GameEngine.terrain.paint(graphics, Settings.cameraX, Settings.cameraY);
		Hud.paintBackground(graphics);
		paintActors(graphics);
		if (GameEngine.hudVisible) {
			if (currentScreen != 20) {
				graphics.drawImage(GameEngine.menuButton, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawImage(GameEngine.attrButton, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (GameEngine.player.state != 33) {
				graphics.drawImage(GameEngine.skillImage, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		paintLevelBar(graphics);
		drawTitle(graphics, GameEngine.currentMap);
	}

	public static final void startTitle() {
		GameEngine.showTitle = true;
		GameEngine.titleY = 0;
		GameEngine.titlePhase = 0;
		GameEngine.titleTimer = 0;
	}

	/**
	 * Phase 0 raises the name one pixel per frame until titleY reaches the font height plus 3,
	 * phase 1 holds for 17 frames, phase 2 moves 3 pixels per frame until past twice that, then
	 * the banner hides. With a font height of 16, phase 0 lasts 19 frames and moves the text from
	 * y 125 to 106. Heights come from the font set before fontInfo.
	 */
	public static final void drawTitle(final Graphics graphics, final int map) {
		if (GameEngine.showTitle) {
			graphics.setColor(16777215);
			final Font font = graphics.getFont();
			graphics.setFont(ScreenConfig.fontInfo);
			graphics.setClip(0, 106, 240, font.getHeight() + 20);
			if (GameEngine.titlePhase == 0) {
				++GameEngine.titleY;
				if (GameEngine.titleY >= font.getHeight() + 3) {
					GameEngine.titlePhase = 1;
				}
			} else if (GameEngine.titlePhase == 1) {
				if (GameEngine.titleTimer++ > 15) {
					GameEngine.titlePhase = 2;
					GameEngine.titleTimer = 0;
				}
			} else if (GameEngine.titlePhase == 2) {
				GameEngine.titleY += 3;
				if (GameEngine.titleY > 2 * (font.getHeight() + 3)) {
					GameEngine.showTitle = false;
				}
			}
			GraphicsUtil.drawOutlinedString(graphics, GameEngine.stageNames[map], 120, 106 + font.getHeight() + 3 - GameEngine.titleY, Graphics.TOP | Graphics.HCENTER, 16764672, 9262607);
			graphics.setFont(font);
		}
	}

	/**
	 * Insertion-sorts visible actors by ascending priority into sortNext, skipping negative
	 * priorities and actors failing hasFlag(-2147483640); an actor goes before existing ones of
	 * equal priority. Painting in list order puts higher priorities on top, and the last
	 * EnemyBrain in layer 3 is held back and drawn after all others.
	 */
	public static final void paintActors(final Graphics graphics) {
		// Build a list of visible actors sorted by priority.
		int head = -1;
		for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.nextActor[i]) {
			final int priority = GameEngine.actors[i].priority;
			if (priority >= 0 && GameEngine.actors[i].hasFlag(-2147483640)) {
				int next = head;
				int prev = -1;
				for (; next >= 0 && GameEngine.actors[next].priority < priority; next = GameEngine.sortNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = i;
				} else {
					GameEngine.sortNext[prev] = i;
				}
				GameEngine.sortNext[i] = next;
			}
		}
		int topmost = -1;
		GameEngine.sortHead = head;
		while (GameEngine.sortHead >= 0) {
			if (GameEngine.actors[GameEngine.sortHead] instanceof EnemyBrain && GameEngine.actors[GameEngine.sortHead].layer == 3) {
				topmost = GameEngine.sortHead;
			}
			GameEngine.sortHead = GameEngine.sortNext[GameEngine.sortHead];
		}
		GameEngine.sortHead = head;
		while (GameEngine.sortHead >= 0) {
			if (topmost != GameEngine.sortHead) {
				GameEngine.actors[GameEngine.sortHead].paint(graphics);
			}
			GameEngine.sortHead = GameEngine.sortNext[GameEngine.sortHead];
		}
		if (topmost > 0) {
			GameEngine.actors[topmost].paint(graphics);
		}
	}

	/**
	 * Per-frame world update: visibility and actor thinking first, then the camera, driven by
	 * advanceScene during an event, not following on the pan screen 17, and otherwise following
	 * unless scripts wait on actors; the terrain is updated last for the new camera.
	 */
	public static final void updateCameraFrame() {
		updateActorVisibility();
		if (GameEngine.currentScene >= 0) {
			advanceScene();
		} else if (currentScreen == 17) {
			Settings.follow(false);
		} else {
			Settings.follow(Scripts.waitingActors <= 0);
		}
		GameEngine.terrain.update(Settings.cameraX, Settings.cameraY, GameEngine.cameraJump);
		GameEngine.cameraJump = false;
	}

	/**
	 * Fills the pool with fresh Actors and puts the single Player object in slot 0, keeping it
	 * across stages but dropping its sprite frame.
	 */
	private static void resetActors() {
		for (int i = 0; i < GameEngine.actors.length; ++i) {
			GameEngine.actors[i] = new Actor();
			if (GameEngine.actors[i].spriteFrame != null) {
				GameEngine.actors[i].spriteFrame.release();
				GameEngine.actors[i].spriteFrame = null;
			}
		}
		if (GameEngine.player == null) {
			GameEngine.player = new Player();
		}
		GameEngine.player.spriteFrame = null;
		GameEngine.actors[0] = GameEngine.player;
	}

	/**
	 * Puts all 60 slots in one free list 0→1→…→59 and leaves the active list empty.
	 */
	private static void initActorLinks() {
		for (int i = 0; i < 60; ++i) {
			GameEngine.nextActor[i] = i + 1;
			GameEngine.prevActor[i] = i - 1;
			GameEngine.actors[i].slot = -1;
		}
		GameEngine.prevActor[0] = -1;
		GameEngine.nextActor[59] = -1;
		GameEngine.activeHead = -1;
		GameEngine.freeHead = 0;
	}

	/**
	 * First pass, over records from last to first: a record is active if it has flag 4, or if its
	 * zone mask overlaps the view's and its rectangle intersects the view. Active records without
	 * an actor spawn one without force; inactive ones have their actor unlinked and deactivated.
	 */
	private static void updateActorVisibility() {
		final long viewMask = zoneMask(Settings.viewRect);
		for (int i = GameData.actorCount - 1; i >= 0; --i) {
			final short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
			final boolean alwaysActive = (flags & 4) == 4;
			final boolean inZone = (GameEngine.actorMasks[i] & viewMask) != 0L;
			final boolean onScreen = GraphicsUtil.intersects(Settings.viewRect, readActorBounds(i, Actor.recordBox));
			final boolean active = alwaysActive || (inZone && onScreen);
			final short slot = GameEngine.actorSlot[i];
			if (active) {
				final Actor spawned;
				if (slot < 0 && (spawned = spawnActor(i, false)) != null) {
					spawned.spawn();
				}
			} else {
				final Actor removed;
				if (slot >= 0 && (removed = unlinkActor(slot)) != null) {
					removed.deactivate();
				}
				// A record with both flags 2 and 64 has flag 2 cleared when it leaves the view, so
				// a later pass may spawn it without force.
				if ((flags & 0x42) == 66) {
					Actor.setField(i, (short) 2, flags & ~2);
				}
			}
		}
		final boolean inScene = GameEngine.sceneTime >= 0 && GameEngine.currentScene >= 0;
		// Second pass: event actors think and start their event step; during script waits only
		// locked actors tick; all others think, animate and move, and the camera follows
		// Settings.target or the player. The walk stops early when a finished wait returns to
		// screen 16, when the player meets a wait, or on screen 16 after the first actor moved
		// this way.
		for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.sortHead) {
			GameEngine.sortHead = GameEngine.nextActor[i];
			final Actor actor = GameEngine.actors[i];
			if (inScene && actor.eventIndex >= 0) {
				actor.think();
				actor.startEvent();
			} else if (Scripts.waitingActors > 0 && actor.cutsceneLocked && currentScreen != 19) {
				actor.think();
				actor.tickWait();
				if (!Scripts.updateWaits() && Scripts.current != null && Scripts.current.finished) {
					setScreen(16);
					return;
				}
			} else if (Scripts.waitingDialogs > 0 && actor.dialogLocked && currentScreen != 19) {
				actor.tickDialog();
				if (!Scripts.updateDialogs() && Scripts.current != null && Scripts.current.finished) {
					setScreen(16);
					return;
				}
			} else {
				// Disabled enemies skip thinking but still animate and move.
				if (!EnemyBrain.disabled || !(actor instanceof EnemyBrain)) {
					actor.think();
				}
				if (currentScreen == 17) {
					if (actor != GameEngine.player) {
						actor.tickAnim();
						actor.move();
					}
				} else {
					if ((Scripts.waitingDialogs > 0 || Scripts.waitingActors > 0) && actor == GameEngine.player) {
						return;
					}
					actor.tickAnim();
					actor.move();
					if (currentScreen == 16) {
						return;
					}
					if (Settings.target != null) {
						Settings.target.alignCamera();
					} else if (GameEngine.player == actor) {
						GameEngine.player.alignCamera();
					}
				}
			}
		}
	}

	/**
	 * The map is cut into 256-pixel cells, and bit row * columns + column is set for each cell the
	 * rect {left, top, right, bottom} touches, clamped to the map. A 1024x512 map has 4 columns
	 * and 2 rows; rect (300,100)-(700,300) covers columns 1..2 in rows 0..1, so bits 1, 2, 5 and 6
	 * give 0x66.
	 */
	public static final long zoneMask(final short[] rect) {
		long mask = 0L;
		final int maxColumn = Terrain.activeTerrain.width - 1 >> 8;
		final int maxRow = Terrain.activeTerrain.height - 1 >> 8;
		int right = rect[2] >> 8;
		if (right > maxColumn) {
			right = maxColumn;
		}
		int bottom = rect[3] >> 8;
		if (bottom > maxRow) {
			bottom = maxRow;
		}
		int row = rect[1] >> 8;
		if (row < 0) {
			row = 0;
		}
		int left = rect[0] >> 8;
		if (left < 0) {
			left = 0;
		}
		final int columns = maxColumn + 1;
		long rowBit = 1L << row * columns;
		while (row <= bottom) {
			for (int column = left; column <= right; ++column) {
				mask |= rowBit << column;
			}
			rowBit <<= columns;
			++row;
		}
		return mask;
	}

	/**
	 * Copies record fields 10..13, the actor's rectangle in the order zoneMask expects, into
	 * target and returns it. Callers pass the shared Actor.recordBox buffer, so the result is
	 * overwritten by the next call.
	 */
	public static final short[] readActorBounds(final int index, final short[] target) {
		System.arraycopy(GameData.actorData, GameData.actorOffsets[index] + 10, target, 0, 4);
		return target;
	}

	/**
	 * Returns the first event whose actor list contains the record, or -1 if none does.
	 */
	public static final int findAreaOf(final int actorIndex) {
		for (int i = 0; i < GameData.eventCount; ++i) {
			for (int j = 0; j < GameData.eventActorCounts[i]; ++j) {
				if (GameData.eventActors[i][j] == actorIndex) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Starts the current event: clears every active actor's event index, zeroes the clock and
	 * spawns each participant by force with its position in the event list. Parameter 16399 of 0
	 * or 1 switches Hud to mode 0, which exitScene later sets back to mode 3.
	 */
	public static final void enterScene() {
		for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.nextActor[i]) {
			GameEngine.actors[i].eventIndex = -1;
		}
		GameEngine.sceneTime = 0;
		GameEngine.sceneTimeFrac = 0;
		for (int j = 0; j < GameData.eventActorCounts[GameEngine.currentScene]; ++j) {
			final Actor actor = getActor(GameData.eventActors[GameEngine.currentScene][j]);
			actor.eventIndex = j;
			actor.waitTimer = 0;
			actor.startEvent();
		}
		if (GameEngine.eventActor.getParam(16399) == 0 || GameEngine.eventActor.getParam(16399) == 1) {
			Hud.setMode(0);
		}
	}

	/**
	 * Ends the event, deactivates the live actor of record pendingScene and, if the player took
	 * part, clears its target, resets its action and flags, and keeps only the low byte and bits
	 * 28-29 of its facing.
	 */
	public static final void exitScene() {
		GameEngine.currentScene = -1;
		GameEngine.sceneTime = -1;
		GameEngine.sceneTimeFrac = -1;
		final short slot = GameEngine.actorSlot[GameEngine.pendingScene];
		if (slot >= 0) {
			GameEngine.actors[slot].setActive(false);
		}
		GameEngine.pendingScene = -1;
		GameEngine.eventActor = null;
		Hud.setMode(3);
		if (GameEngine.player.eventIndex >= 0) {
			GameEngine.player.clearTarget();
			GameEngine.player.setAction(0, -1, true);
			GameEngine.player.facing &= 0x300000FF;
			GameEngine.player.clearFlag(1077936128);
		}
	}

	/**
	 * Runs frames without painting until the event ends, which skips the rest of it in one call.
	 */
	public static final void runScene() {
		while (GameEngine.currentScene >= 0 && GameEngine.sceneTime >= 0) {
			updateCameraFrame();
		}
	}

	/**
	 * Key bit 4096 skips the event only when the event actor's parameter 16399 is 0 and an event
	 * was running at the start of the frame.
	 */
	public static final void tryCancelScene(final boolean inScene) {
		if (GameEngine.eventActor != null && GameEngine.eventActor.getParam(16399) == 0 && inScene && InputState.isPressed(4096)) {
			runScene();
		}
	}

	/**
	 * The first call after setup, with sceneTime below 0, starts the event instead of advancing
	 * it. Time moves one per frame, or one per three frames in slow motion, so an event of length
	 * 90 ends after 90 normal frames or 270 slow ones.
	 */
	public static final void advanceScene() {
		if (GameEngine.sceneTime < 0) {
			enterScene();
			return;
		}
		if (Hud.slowMotion) {
			++GameEngine.sceneTimeFrac;
			if (GameEngine.sceneTimeFrac % 3 == 0) {
				++GameEngine.sceneTime;
			}
		} else {
			GameEngine.sceneTimeFrac += 3;
			++GameEngine.sceneTime;
		}
		if (GameEngine.sceneTime >= GameData.eventLengths[GameEngine.currentScene]) {
			exitScene();
			if (GameEngine.currentScreen == 19) {
				setScreen(GameEngine.previousScreen);
				return;
			}
		} else if (GameEngine.eventActor.getParam(16399) != 2 && GameEngine.eventActor.getParam(16399) != 1) {
			Settings.targetX = GameEngine.eventActor.posX >> 8;
			Settings.targetY = GameEngine.eventActor.posY >> 8;
			if (GameEngine.eventActor.waitTimer == 0) {
				Settings.follow(true);
				return;
			}
			Settings.follow(false);
		} else {
			Settings.follow(true);
			if (GameEngine.eventActor.getParam(16399) == 1) {
				GameEngine.player.alignCamera();
				return;
			}
		}
	}

	/**
	 * Saves positions and states of the map being left, then loads the new map in mode 2, where
	 * updateGameState reads the stored arrival values.
	 */
	public static final void startTransition(final int map, final int spawnX, final int spawnY, final int transitionTarget, final boolean transitionFlag) {
		if (Player.specialMode) {
			GameEngine.player.setSpecial(0, false);
		}
		GameEngine.spawnX = spawnX;
		GameEngine.spawnY = spawnY;
		GameEngine.transitionTarget = transitionTarget;
		GameEngine.transitionFlag = transitionFlag;
		GameEngine.gameMode = 2;
		saveActorPositions();
		saveActorStates(GameEngine.currentMap);
		loadMap(map);
	}

	/**
	 * Only records the maps and opens the loading screen; its thread does the loading.
	 */
	public static final void loadMap(final int map) {
		GameEngine.savedMap = GameEngine.currentMap;
		GameEngine.currentMap = map;
		setScreen(3);
	}

	/**
	 * Writes facing, position in pixels, frame and layer of each live actor passing
	 * hasFlag(-2147483628) back into record fields 2, 8, 9, 7 and 3.
	 */
	private static final void saveActorPositions() {
		for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.nextActor[i]) {
			final Actor actor = GameEngine.actors[i];
			if (actor != null && actor.hasFlag(-2147483628)) {
				Actor.setField(actor.actorId, (short) 2, actor.facing);
				Actor.setField(actor.actorId, (short) 8, actor.posX >> 8);
				Actor.setField(actor.actorId, (short) 9, actor.posY >> 8);
				Actor.setField(actor.actorId, (short) 7, actor.frame);
				Actor.setField(actor.actorId, (short) 3, actor.layer);
			}
		}
	}

	/**
	 * Saves records that have both flag 4 and flag 16: first the record fields listed in
	 * spriteSlots()[0], then, if the actor is live, its stats listed in spriteSlots()[1], stored
	 * under kind 0. Without a live actor the stat entries stay 0.
	 */
	public static final void saveActorStates(final int map) {
		for (int i = GameData.actorCount - 1; i >= 0; --i) {
			final short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
			final boolean persistent = (flags & 4) == 4 && (flags & 0x10) == 16;
			final byte[][] spriteSlots;
			if (persistent && (spriteSlots = Actor.spriteSlots()) != null) {
				final int fieldCount = (spriteSlots[0] == null) ? 0 : spriteSlots[0].length;
				final short[] values = new short[fieldCount + ((spriteSlots[1] == null) ? 0 : spriteSlots[1].length)];
				int count = 0;
				if (spriteSlots[0] != null) {
					for (int j = 0; j < fieldCount; ++j) {
						values[count++] = GameData.actorData[(spriteSlots[0][j] & 0xFF) + GameData.actorOffsets[i]];
					}
				}
				if (spriteSlots[1] != null && GameEngine.actorSlot[i] >= 0) {
					for (int j = 0; j < spriteSlots[1].length; ++j) {
						values[count++] = GameEngine.actors[GameEngine.actorSlot[i]].stats[spriteSlots[1][j]];
					}
				}
				storeActorState(0, map, i, values);
			}
		}
	}

	/**
	 * Packs kind into bits 30-31, map into bits 24-29 and record index into bits 0-23. Kind 0, map
	 * 3, record 17 gives 3 << 24 | 17 = 50331665.
	 */
	public static final int packKey(final int kind, final int map, final int actorIndex) {
		return (kind & 0x3) << 30 | (map & 0x3F) << 24 | (actorIndex & 0xFFFFFF);
	}

	/**
	 * A later save under the same key replaces the earlier one.
	 */
	public static final void storeActorState(final int kind, final int map, final int actorIndex, final short[] values) {
		GameEngine.savedActors.put(String.valueOf(packKey(kind, map, actorIndex)), values);
	}

	/**
	 * For each saved entry of this map with kind 0, writes the values back in the order
	 * saveActorStates read them: record fields first, mirrored into the live actor's facing,
	 * position, frame and layer, then stats. An actor that passes hasFlag(-2147483520) after the
	 * field writes is deactivated and its stats are not restored.
	 */
	private static final void restoreActorStates(final int map) {
		final Enumeration keys = GameEngine.savedActors.keys();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			final int packed = Integer.parseInt(key);
			if (map == (packed >> 24 & 0x3F)) {
				final int kind = packed >> 30 & 0x3;
				final int actorIndex = packed & 0xFFFFFF;
				final short[] values = (short[]) GameEngine.savedActors.get(key);
				switch (kind) {
				case 0: {
					if (GameEngine.actorSlot[actorIndex] < 0) {
						System.out.println("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = " + actorIndex);
						return;
					}
					final Actor actor;
					final byte[][] spriteSlots;
					if ((actor = GameEngine.actors[GameEngine.actorSlot[actorIndex]]) != null && actor.hasFlag(-2147483628) && (spriteSlots = Actor.spriteSlots()) != null) {
						int count = 0;
						if (spriteSlots[0] != null) {
							final int length = spriteSlots[0].length;
							for (int i = 0; i < length; ++i) {
								final short value = values[count++];
								Actor.setField(actor.actorId, (short) spriteSlots[0][i], value);
								if (spriteSlots[0][i] == 2) {
									actor.facing = value;
								} else if (spriteSlots[0][i] == 8) {
									// Records hold pixels and actors hold 1/256 pixel units, hence
									// the shift by 8.
									actor.posX = value << 8;
								} else if (spriteSlots[0][i] == 9) {
									actor.posY = value << 8;
								} else if (spriteSlots[0][i] == 7) {
									actor.frame = value;
									actor.setFrame(actor.frame);
								} else if (spriteSlots[0][i] == 3) {
									actor.layer = value;
									actor.setLayer(actor.layer);
								}
							}
						}
						if (actor.hasFlag(-2147483520)) {
							actor.setActive(false);
							continue;
						}
						if (spriteSlots[1] != null) {
							final int length = spriteSlots[1].length;
							for (int j = 0; j < length; ++j) {
								actor.stats[spriteSlots[1][j]] = values[count++];
							}
						}
						System.out.println("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = " + actor.actorId);
					}
					continue;
				}
				default: {
					continue;
				}
				}
			}
		}
	}

	/**
	 * Each image loads only if it is missing, so calls on later stages reuse what is loaded. The
	 * three border copies use Sprite transforms 6 (rotate 270), 5 (rotate 90) and 7 (mirror, then
	 * rotate 90).
	 */
	public static final void loadCommonImages() {
		if (GameEngine.hpImage == null) {
			GameEngine.hpImage = GraphicsUtil.loadImage("hp");
		}
		if (GameEngine.mpImage == null) {
			GameEngine.mpImage = GraphicsUtil.loadImage("mp");
		}
		if (GameEngine.npImage == null) {
			GameEngine.npImage = GraphicsUtil.loadImage("np");
		}
		if (GameEngine.chooseImage == null) {
			GameEngine.chooseImage = GraphicsUtil.loadImage("choose");
		}
		if (GameEngine.levelImage == null) {
			GameEngine.levelImage = GraphicsUtil.loadImage("lv1");
		}
		if (GameEngine.skillImage == null) {
			GameEngine.skillImage = GraphicsUtil.loadImage("jineng");
		}
		if (GameEngine.numberImages == null) {
			GameEngine.numberImages = new Image[6];
		}
		if (GameEngine.numberImages[0] == null) {
			for (int i = 1; i <= 6; ++i) {
				GameEngine.numberImages[i - 1] = GraphicsUtil.loadImage("num" + i);
			}
		}
		if (GameEngine.borderImages == null) {
			GameEngine.borderImages = new Image[4];
		}
		if (GameEngine.borderImages[0] == null) {
			GameEngine.borderImages[0] = GraphicsUtil.loadImage("border");
			final int width = GameEngine.borderImages[0].getWidth();
			final int height = GameEngine.borderImages[0].getHeight();
			GameEngine.borderImages[1] = Image.createImage(GameEngine.borderImages[0], 0, 0, width, height, 6);
			GameEngine.borderImages[2] = Image.createImage(GameEngine.borderImages[0], 0, 0, width, height, 5);
			GameEngine.borderImages[3] = Image.createImage(GameEngine.borderImages[0], 0, 0, width, height, 7);
		}
	}

	/**
	 * Stat bars first, then the level image and the player's gold drawn with number image set 1.
	 */
	public static final void paintLevelBar(final Graphics graphics) {
		GemForgeScreen.paintStatBars(graphics);
		graphics.drawImage(GameEngine.levelImage, 4, 57, Graphics.TOP | Graphics.LEFT);
		GraphicsUtil.drawNumber(graphics, GameEngine.numberImages[1], GameEngine.player.gold, 36, 57, Graphics.TOP | Graphics.LEFT, 12);
	}

	/**
	 * Clears script variables, task states and saved actors, and rebuilds the two start items from
	 * Tables.values.
	 */
	public static final void resetNewGame() {
		for (int i = 0; i < Scripts.variables.length; ++i) {
			Scripts.variables[i] = 0;
		}
		for (int j = 0; j < TaskData.tasks.length; ++j) {
			if (TaskData.tasks[j] != null) {
				TaskData.tasks[j].state = 0;
			}
		}
		GameEngine.savedActors.clear();
		Storage.startItems[0] = Item.create((short) 2, Tables.values[1][3]);
		Storage.startItems[1] = Item.create((short) 2, Tables.values[1][5]);
	}

	private static void updateGemForge() {
		GemForgeScreen.update();
	}

	private static void paintGemForge(final Graphics graphics) {
		GemForgeScreen.paint(graphics);
	}

	private static void loadButtonImages() {
		if (GameEngine.okButtonImage == null) {
			GameEngine.okButtonImage = GraphicsUtil.loadImage("okbutton");
		}
		if (GameEngine.noButtonImage == null) {
			GameEngine.noButtonImage = GraphicsUtil.loadImage("nobutton");
		}
	}

	public final void showNotify() {
	}

	/**
	 * A non-zero mode sets the volume to 50 and zero restores savedVolume; both save FIG and
	 * restart the music.
	 */
	public static final void applyVolume(final int mode) {
		if (mode != 0) {
			GameEngine.volume = 50;
		} else {
			GameEngine.volume = GameEngine.savedVolume;
		}
		SoundManager.setVolume(GameEngine.volume);
		Storage.writeSave("FIG", 1);
		refreshMenuState();
	}

	/**
	 * Sound pauses and paint shows only the pause message until key bit 16384 resumes.
	 */
	public final void hideNotify() {
		SoundManager.pause();
		GameEngine.pausedByHide = true;
	}

	/**
	 * Pushes the requested page, resets the forge cursor and switches to screen 20.
	 */
	public static final void openGemForge(final int page) {
		GemForgeScreen.pushState(page);
		GemForgeScreen.menuIndex = 0;
		InputState.clear();
		setScreen(20);
	}

	/**
	 * Enter hook of screen 14: loads the selected route, opens windows at listRect and detailRect,
	 * and starts the detail text one listRect height down so it scrolls up into view.
	 */
	private static void enterRoute() {
		InputState.clear();
		stageRoute = StageRoute.routes[selectedRoute - 1];
		routeIndex = 0;
		routeSub = 0;
		Hud.mainWindow = Hud.openWindow(GameEngine.listRect[1], GameEngine.listRect[2], GameEngine.listRect[3], GameEngine.listRect[4], 6, Hud.windowColor, 3);
		GameEngine.detailScroll = GameEngine.listRect[4];
		Hud.sideWindow = Hud.openWindow(GameEngine.detailRect[1], GameEngine.detailRect[2], GameEngine.detailRect[3], GameEngine.detailRect[4], 6, Hud.windowColor, 3);
	}

	private static void leaveRoute() {
		InputState.clear();
		Hud.closeWindow(Hud.mainWindow);
		Hud.closeWindow(Hud.sideWindow);
	}

	/**
	 * Modal states are checked in order, and each closes on key bit 16384: the accept text reopens
	 * the windows; the finish text leads to the reward text, which reopens the windows and runs
	 * the task's script. With none open, keys 1 and 2 move the cursor and confirm acts on the task
	 * by state: 0 asks to accept, 99 completes it to 100, 100 shows done, any other shows already
	 * taken.
	 */
	private static void updateRoute() {
		if (GameEngine.rewardPending) {
			if (InputState.isPressed(16384)) {
				GameEngine.rewardPending = false;
				Hud.closeWindow(Hud.popupWindow);
				Hud.mainWindow = Hud.openWindow(GameEngine.listRect[1], GameEngine.listRect[2], GameEngine.listRect[3], GameEngine.listRect[4], 6, Hud.windowColor, 3);
				Hud.sideWindow = Hud.openWindow(GameEngine.detailRect[1], GameEngine.detailRect[2], GameEngine.detailRect[3], GameEngine.detailRect[4], 6, Hud.windowColor, 3);
				return;
			}
		} else if (GameEngine.taskComplete) {
			if (InputState.isPressed(16384)) {
				GameEngine.taskComplete = false;
				GameEngine.rewardShown = true;
				return;
			}
		} else if (GameEngine.rewardShown) {
			if (InputState.isPressed(16384)) {
				GameEngine.rewardShown = false;
				Hud.closeWindow(Hud.popupWindow);
				Hud.mainWindow = Hud.openWindow(GameEngine.listRect[1], GameEngine.listRect[2], GameEngine.listRect[3], GameEngine.listRect[4], 6, Hud.windowColor, 3);
				Hud.sideWindow = Hud.openWindow(GameEngine.detailRect[1], GameEngine.detailRect[2], GameEngine.detailRect[3], GameEngine.detailRect[4], 6, Hud.windowColor, 3);
				Scripts.runTask(GameEngine.stageRoute.taskIds[GameEngine.routeIndex + GameEngine.routeSub]);
				return;
			}
		} else if (GameEngine.taskAlreadyTaken) {
			if (InputState.isPressed(16384)) {
				GameEngine.taskAlreadyTaken = false;
				return;
			}
		} else if (GameEngine.taskAlreadyDone) {
			if (InputState.isPressed(16384)) {
				GameEngine.taskAlreadyDone = false;
				return;
			}
		} else if (GameEngine.confirmTaskOpen) {
			// Up picks 0, accept, and down picks 1, decline.
			if (InputState.isPressed(1)) {
				GameEngine.confirmChoice = 0;
			}
			if (InputState.isPressed(2)) {
				GameEngine.confirmChoice = 1;
			}
			if (InputState.isPressed(16384)) {
				switch (GameEngine.confirmChoice) {
				case 0: {
					TaskData.tasks[GameEngine.stageRoute.taskIds[GameEngine.routeIndex + GameEngine.routeSub]].state = 1;
					GameEngine.confirmTaskOpen = false;
					GameEngine.confirmChoice = 0;
					GameEngine.rewardPending = true;
					Hud.closeWindow(Hud.mainWindow);
					Hud.closeWindow(Hud.sideWindow);
					Hud.popupWindow = Hud.openWindow(GameEngine.confirmRect[1], GameEngine.confirmRect[2], GameEngine.confirmRect[3], GameEngine.confirmRect[4], 6, Hud.windowColor, 3);
					break;
				}
				case 1: {
					GameEngine.confirmTaskOpen = false;
					GameEngine.confirmChoice = 0;
					break;
				}
				default: {
					break;
				}
				}
				return;
			}
		} else {
			// Down moves the row to 2, then scrolls routeIndex, never past the last task; up moves
			// the row back to 0, then scrolls. With 5 tasks, index 2 row 2 is task 4 and down does
			// nothing, since 2 + 2 + 1 is not below 5.
			if (InputState.isPressed(1)) {
				GameEngine.taskAlreadyDone = false;
				GameEngine.taskAlreadyTaken = false;
				if (GameEngine.routeSub == 0) {
					if (GameEngine.routeIndex != 0) {
						--GameEngine.routeIndex;
					}
				} else {
					--GameEngine.routeSub;
				}
			} else if (InputState.isPressed(2)) {
				GameEngine.taskAlreadyDone = false;
				GameEngine.taskAlreadyTaken = false;
				if (GameEngine.routeIndex + GameEngine.routeSub + 1 < GameEngine.stageRoute.taskCount) {
					if (GameEngine.routeSub < 2) {
						++GameEngine.routeSub;
					} else {
						++GameEngine.routeIndex;
					}
				}
			}
			if (InputState.isPressed(16384)) {
				if (TaskData.tasks[GameEngine.stageRoute.taskIds[GameEngine.routeIndex + GameEngine.routeSub]].state == 0) {
					GameEngine.confirmTaskOpen = true;
				} else if (TaskData.tasks[GameEngine.stageRoute.taskIds[GameEngine.routeIndex + GameEngine.routeSub]].state == 99) {
					TaskData.tasks[GameEngine.stageRoute.taskIds[GameEngine.routeIndex + GameEngine.routeSub]].state = 100;
					GameEngine.taskComplete = true;
					Hud.closeWindow(Hud.mainWindow);
					Hud.closeWindow(Hud.sideWindow);
					Hud.popupWindow = Hud.openWindow(GameEngine.confirmRect[1], GameEngine.confirmRect[2], GameEngine.confirmRect[3], GameEngine.confirmRect[4], 6, Hud.windowColor, 3);
				} else if (TaskData.tasks[GameEngine.stageRoute.taskIds[GameEngine.routeIndex + GameEngine.routeSub]].state == 100) {
					GameEngine.taskAlreadyDone = true;
				} else {
					GameEngine.taskAlreadyTaken = true;
				}
			}
			if (InputState.isPressed(8192)) {
				setScreen(16);
			}
		}
	}

	/**
	 * Draws one modal text in the popup rect if one is open; otherwise the task list into
	 * detailRect and the detail text into listRect.
	 */
	private static void paintRoute(final Graphics graphics) {
		paintGame(graphics);
		if (Hud.windowsReady) {
			if (rewardPending) {
				graphics.setColor(16711680);
				drawPlainText(graphics, TaskData.tasks[stageRoute.taskIds[routeIndex + routeSub]].acceptText, confirmRect, 16776960, 16776960, false);
				return;
			}
			if (taskComplete) {
				graphics.setColor(16711680);
				drawPlainText(graphics, TaskData.tasks[stageRoute.taskIds[routeIndex + routeSub]].finishText, confirmRect, 16776960, 16776960, false);
				return;
			}
			if (rewardShown) {
				graphics.setColor(16711680);
				drawPlainText(graphics, "\u83b7\u5f97\u5956\u52b1\uff1a" + describeBonus(stageRoute.taskIds[routeIndex + routeSub]), confirmRect, 16776960, 16776960, false);
				return;
			}
			drawTaskList(graphics, detailRect, 16777215, 65535);
			drawTaskDetail(graphics, listRect, 16777215, 65535);
		}
	}

	/**
	 * Joins up to four parts with commas: two stat bonuses by type code (1, 3, 4, 5, 14, 19 and 35
	 * have labels; other codes add nothing), then an item and an equipment piece with counts.
	 * -32768 marks an unused slot.
	 */
	public static final String describeBonus(final int taskId) {
		final TaskData taskData = TaskData.tasks[taskId];
		String s = "";
		if (taskData.bonusType1 != -32768) {
			switch (taskData.bonusType1) {
			case 1: {
				s = s + "\u6700\u5927\u751f\u547d+" + taskData.bonusValue1;
				break;
			}
			case 3: {
				s = s + "\u6700\u5927\u9b54\u6cd5+" + taskData.bonusValue1;
				break;
			}
			case 4: {
				s = s + "\u653b\u51fb\u529b+" + taskData.bonusValue1;
				break;
			}
			case 5: {
				s = s + "\u9632\u5fa1\u529b+" + taskData.bonusValue1;
				break;
			}
			case 14: {
				s = s + "\u91d1\u94b1+" + taskData.bonusValue1;
				break;
			}
			case 19: {
				s = s + "\u7b49\u7ea7+" + taskData.bonusValue1;
				break;
			}
			case 35: {
				s = s + "\u7ecf\u9a8c\u503c+" + taskData.bonusValue1;
				break;
			}
			default: {
				break;
			}
			}
		}
		if (taskData.bonusType2 != -32768) {
			if (s != "") {
				s += ",";
			}
			switch (taskData.bonusType2) {
			case 1: {
				s = s + "\u6700\u5927\u751f\u547d+" + taskData.bonusValue2;
				break;
			}
			case 3: {
				s = s + "\u6700\u5927\u9b54\u6cd5+" + taskData.bonusValue2;
				break;
			}
			case 4: {
				s = s + "\u653b\u51fb\u529b+" + taskData.bonusValue2;
				break;
			}
			case 5: {
				s = s + "\u9632\u5fa1\u529b+" + taskData.bonusValue2;
				break;
			}
			case 14: {
				s = s + "\u91d1\u94b1+" + taskData.bonusValue2;
				break;
			}
			case 19: {
				s = s + "\u7b49\u7ea7+" + taskData.bonusValue2;
				break;
			}
			case 35: {
				s = s + "\u7ecf\u9a8c\u503c+" + taskData.bonusValue2;
				break;
			}
			default: {
				break;
			}
			}
		}
		if (taskData.itemId != -32768) {
			if (s != "") {
				s += ",";
			}
			final Item item = Item.create((short) 1, taskData.itemId);
			s = s + item.getName() + "X" + taskData.itemCount;
		}
		if (taskData.equipId != -32768) {
			if (s != "") {
				s += ",";
			}
			final Item equip = Item.create((short) 0, taskData.equipId);
			s = s + equip.getName() + "X" + taskData.equipCount;
		}
		return s;
	}

	/**
	 * Up to three rows from routeIndex, 20 pixels apart: the highlighted row in selectedColor,
	 * finished tasks (state 100) in grey, others in normalColor. Each label is the task's number
	 * counted from 1, a type label and the name.
	 */
	public static final void drawTaskList(final Graphics graphics, final int[] rect, final int selectedColor, final int normalColor) {
		for (int i = 0; i < 3; ++i) {
			final TaskData taskData = TaskData.tasks[stageRoute.taskIds[routeIndex + i]];
			if (routeIndex + i >= stageRoute.taskCount) {
				return;
			}
			String str;
			if (taskData.type == 0) {
				str = routeIndex + i + 1 + "." + "\u4e3b\u7ebf:" + taskData.name;
			} else {
				str = routeIndex + i + 1 + "." + "\u652f\u7ebf:" + taskData.name;
			}
			if (routeSub == i) {
				graphics.setColor(selectedColor);
				graphics.drawString(str, rect[1], rect[2] + i * 20, 0);
			} else if (taskData.state == 100) {
				graphics.setColor(125, 125, 125);
				graphics.drawString(str, rect[1], rect[2] + i * 20, 0);
			} else {
				graphics.setColor(normalColor);
				graphics.drawString(str, rect[1], rect[2] + i * 20, 0);
			}
		}
	}

	/**
	 * A message state replaces the detail: taken, done, or the accept question with the current
	 * choice highlighted. Otherwise the description, a status for states 0, 1, 99 or 100 and the
	 * reward text are drawn as one scrolling block.
	 */
	public static final void drawTaskDetail(final Graphics graphics, final int[] rect, final int selectedColor, final int normalColor) {
		if (GameEngine.taskAlreadyTaken) {
			graphics.setColor(normalColor);
			graphics.drawString("\u4f60\u5df2\u7ecf\u63a5\u53d7\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", rect[1], rect[2], 0);
			return;
		}
		if (GameEngine.taskAlreadyDone) {
			graphics.setColor(normalColor);
			graphics.drawString("\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", rect[1], rect[2], 0);
			return;
		}
		if (GameEngine.confirmTaskOpen) {
			graphics.setColor(normalColor);
			graphics.drawString(GameEngine.acceptTaskPrompt, rect[1], rect[2], 0);
			switch (GameEngine.confirmChoice) {
			case 0: {
				graphics.setColor(selectedColor);
				graphics.drawString("\u662f", rect[1], rect[2] + 20, 0);
				graphics.setColor(normalColor);
				graphics.drawString("\u5426", rect[1], rect[2] + 40, 0);
				break;
			}
			case 1: {
				graphics.setColor(normalColor);
				graphics.drawString("\u662f", rect[1], rect[2] + 20, 0);
				graphics.setColor(selectedColor);
				graphics.drawString("\u5426", rect[1], rect[2] + 40, 0);
				break;
			}
			default: {
				break;
			}
			}
			return;
		}
		final TaskData taskData = TaskData.tasks[stageRoute.taskIds[routeIndex + routeSub]];
		String status = "";
		switch (taskData.state) {
		case 0: {
			status = "\u672a\u63a5\u53d7";
			break;
		}
		case 1: {
			status = "\u672a\u5b8c\u6210";
			break;
		}
		case 99: {
			status = "\u5df2\u5b8c\u6210,\u672a\u63d0\u4ea4";
			break;
		}
		case 100: {
			status = "\u5df2\u5b8c\u6210";
			break;
		}
		default: {
			break;
		}
		}
		final String summary = taskData.description + "|" + "\u4efb\u52a1\u72b6\u6001\uff1a" + status;
		final String text = summary + "|\u4efb\u52a1\u5956\u52b1\uff1a|" + describeBonus(stageRoute.taskIds[routeIndex + routeSub]);
		graphics.setColor(normalColor);
		// The text moves up 2 pixels per frame; once it has fully passed the rect's top it
		// restarts at the rect height. With 60 pixels of text it restarts when detailScroll
		// reaches -62.
		final int bottom = drawWrapped(graphics, text, detailScroll -= 2, rect, 20);
		if (-detailScroll > bottom - rect[2]) {
			detailScroll = rect[4];
		}
	}

	/**
	 * Returns the y just below the last line, not counting offsetY; each line advances by font
	 * height + 2. Anchor 17 centres lines in the rect, anchor 20 draws at its left edge, and other
	 * anchors lay out lines without drawing them.
	 */
	public static final int drawWrapped(final Graphics graphics, final String s, final int offsetY, final int[] rect, final int anchor) {
		String line = null;
		int lineWidth = 0;
		int x = rect[1];
		int y = rect[2];
		final int maxWidth = rect[3];
		int bottom = 0;
		int start = 0;
		// '|' forces a line break; otherwise lines wrap at the rectangle width.
		for (int i = 0; i < s.length(); ++i) {
			lineWidth += graphics.getFont().charWidth(s.charAt(i));
			if (s.charAt(i) == '|') {
				line = s.substring(start, i);
				start = i + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				// The character that overflowed is stepped back over, so it starts the next line.
				--i;
				line = s.substring(start, i + 1);
				lineWidth = 0;
				start = i + 1;
			} else if (i == s.length() - 1) {
				line = s.substring(start, i + 1);
				lineWidth = 0;
			}
			if (line != null) {
				graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
				switch (anchor) {
				case 17: {
					x = rect[1] + rect[3] / 2;
					graphics.drawString(line, x, y + offsetY, anchor);
					break;
				}
				case 20: {
					graphics.drawString(line, x, y + offsetY, anchor);
					break;
				}
				default: {
					break;
				}
				}
				y += graphics.getFont().getHeight() + 2;
				bottom = y;
				line = null;
				graphics.setClip(0, 0, 240, 320);
			}
		}
		return bottom;
	}

	/**
	 * Breaks lines at '#' and otherwise grows each line while its width stays under the rect width
	 * - 4, drawing at a 2-pixel inset one small-font line apart. "ab#cd" in a wide rect draws
	 * "ab", skips the '#', then draws "cd". The clip set here is left in place.
	 */
	public static final void drawPlainText(final Graphics graphics, final String text, final int[] rect, final int color, final int outlineColor, final boolean outlined) {
		GameEngine.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int start = 0;
		int end = 0;
		final int height = GameEngine.smallFont.getHeight();
		final int left = rect[1];
		final int width = rect[3];
		final int top = rect[2];
		final int x = left + 2;
		graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
		graphics.setFont(GameEngine.smallFont);
		graphics.setColor(color);
		boolean finished = false;
		boolean hashBreak = false;
		int line = 0;
		// '#' forces a line break; otherwise lines wrap at the rectangle width.
		while (!finished) {
			while (GameEngine.smallFont.stringWidth(text.substring(start, end)) < width - 4) {
				++end;
				if (end > text.length()) {
					finished = true;
					break;
				}
				if (end < text.length() && text.charAt(end) == '#') {
					hashBreak = true;
					break;
				}
			}
			if (!hashBreak) {
				--end;
			}
			if (outlined) {
				drawOutlinedText(graphics, text.substring(start, end), x, top + line * height + 2, color, outlineColor, 0);
			} else {
				graphics.drawString(text.substring(start, end), x, top + line * height + 2, Graphics.TOP | Graphics.LEFT);
			}
			if (hashBreak) {
				++end;
			}
			start = end;
			++line;
			hashBreak = false;
		}
	}

	/**
	 * Draws the text in the first colour at four 1-pixel offsets, then in the second colour on
	 * top.
	 */
	private static void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y, final int outlineColor, final int color, final int anchor) {
		graphics.setColor(outlineColor);
		graphics.drawString(s, x - 1, y, anchor);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.drawString(s, x, y - 1, anchor);
		graphics.drawString(s, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(s, x, y, anchor);
	}

	/**
	 * Picks the music track: none when going from the logo screen 0 to the music screen 21; track
	 * 0 on screens 2 and 22 and when going from 2 to 21; on screens 3, 4 and 16..19, or between 20
	 * and 21, track 1 on map 0, 6 on map 10 and 0 otherwise; track 0 everywhere else. The volume
	 * is reapplied last.
	 */
	public static final void refreshMenuState() {
		if (GameEngine.previousScreen == 0 && GameEngine.currentScreen == 21) {
			return;
		}
		if (GameEngine.currentScreen != 22 && GameEngine.currentScreen != 2) {
			if (GameEngine.previousScreen == 2 && GameEngine.currentScreen == 21) {
				SoundManager.play(0);
			} else if ((GameEngine.previousScreen == 20 && GameEngine.currentScreen == 21) || (GameEngine.previousScreen == 21 && GameEngine.currentScreen == 20) || GameEngine.currentScreen == 4 || GameEngine.currentScreen == 16 || GameEngine.currentScreen == 17 || GameEngine.currentScreen == 18 || GameEngine.currentScreen == 19 || GameEngine.currentScreen == 3) {
				if (GameEngine.currentMap == 0) {
					SoundManager.play(1);
				} else if (GameEngine.currentMap == 10) {
					SoundManager.play(6);
				} else {
					SoundManager.play(0);
				}
			} else {
				SoundManager.play(0);
			}
		} else {
			SoundManager.play(0);
		}
		SoundManager.setVolume(GameEngine.volume);
	}

	/**
	 * Enter hook of screen 6: wraps endingText into helpTexts, the same array help uses, and loads
	 * the title image.
	 */
	private static void enterCredits() {
		GameEngine.creditsTick = 0;
		GameEngine.creditsLine = 0;
		GameEngine.creditsChars = 0;
		GameEngine.creditsDone = false;
		GameEngine.helpTexts = null;
		GameEngine.creditsEndTick = 0;
		GameEngine.introTitleImage = GraphicsUtil.loadImage("tg");
		GameEngine.helpTexts = GraphicsUtil.wrapLines(GameEngine.endingText, ScreenConfig.fontMain, 220);
	}

	/**
	 * creditsTick cycles 1..100 then 0 and paces the typing; key bit 8192 or the end of the
	 * sequence returns to the main menu.
	 */
	private static void updateCredits() {
		++GameEngine.creditsTick;
		if (GameEngine.creditsTick > 100) {
			GameEngine.creditsTick = 0;
		}
		if (InputState.isPressed(8192) || GameEngine.creditsDone) {
			setScreen(2);
			Hud.stopAll();
		}
	}

	private static void leaveCredits() {
		GameEngine.creditsTick = 0;
		GameEngine.creditsLine = 0;
		GameEngine.creditsChars = 0;
		GameEngine.creditsDone = false;
		GameEngine.helpTexts = null;
		GameEngine.introTitleImage = null;
		GameEngine.creditsEndTick = 0;
		Hud.stopAll();
		Hud.releaseImages();
	}

	/**
	 * Typewriter: finished lines are drawn whole at y 60 + 25 * i, the current line up to
	 * creditsChars, with one more character on every fourth tick. A line hands over to the next
	 * when creditsChars reaches its length - 1, so a 12-character line takes about 44 frames. On
	 * the last line, frames 81..149 of creditsEndTick show a black screen with a closing message
	 * and 150 sets creditsDone.
	 */
	private static void paintCredits(final Graphics graphics) {
		fillScreen(graphics, 0);
		if (GameEngine.helpTexts != null) {
			for (int i = 0; i < GameEngine.creditsLine; ++i) {
				GraphicsUtil.drawOutlinedString(graphics, GameEngine.helpTexts[i], 120, 60 + 25 * i, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 0);
			}
			if (!GameEngine.creditsDone) {
				GraphicsUtil.drawOutlinedString(graphics, GameEngine.helpTexts[GameEngine.creditsLine].substring(0, GameEngine.creditsChars), 120, 60 + 25 * GameEngine.creditsLine, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 0);
			}
			if (GameEngine.creditsTick % 4 == 0 && GameEngine.creditsChars < GameEngine.helpTexts[GameEngine.creditsLine].length()) {
				++GameEngine.creditsChars;
			}
			if (GameEngine.creditsChars == GameEngine.helpTexts[GameEngine.creditsLine].length() - 1 && GameEngine.creditsLine < GameEngine.helpTexts.length - 1 && GameEngine.creditsLine < GameEngine.helpTexts.length - 1) {
				++GameEngine.creditsLine;
				GameEngine.creditsChars = 0;
			}
			if (GameEngine.creditsLine == GameEngine.helpTexts.length - 1) {
				++GameEngine.creditsEndTick;
				if (GameEngine.creditsEndTick > 80 && GameEngine.creditsEndTick < 150) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.drawString("\u606d\u559c\u60a8\u901a\u5173\uff01", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
				} else if (GameEngine.creditsEndTick >= 150) {
					fillScreen(graphics, 0);
					GameEngine.creditsDone = true;
					return;
				}
			}
		}
		Hud.paintOverlay(graphics);
		Hud.paintEffects(graphics);
		graphics.drawImage(GameEngine.introTitleImage, 240 - GameEngine.introTitleImage.getWidth(), 320 - GameEngine.introTitleImage.getHeight(), 0);
	}

	/**
	 * Read by the load thread from outside the frame thread to decide when to stop.
	 */
	public static final int getLoadStep() {
		return GameEngine.loadStep;
	}

	public static final int advanceLoadStep() {
		return stepLoadTask();
	}

}
