/*
 * Runs a modal character menu whose pages are the main menu, equipment stats, decompose, upgrade,
 * skill enhance, quest list, shop and a tab bar, all as static state driven once per frame.
 * pushState picks the page and runs its init, update sends input to that page's tick, and paint
 * draws the page on top of the stack. Two shared ItemList objects, equipList and gemList, are
 * reloaded with different filters by the decompose, enhance and shop pages, so each page's init
 * must run before its tick or paint reads them. Boolean flags such as upgradeDone act as modal
 * messages: tick swallows input until a key clears them, and paint draws them last. Public helpers
 * at the end draw item popups, the stat bars and a talk frame for other screens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GemForgeScreen {
    /**
     * Counts paintStatBars calls while the player is charging. Below 20 it shows element 3, from
     * 20 on element 4. It goes back to 0 whenever the player is not charging.
     */
    private static int chargeTicks = 0;
    /**
     * Shared with ItemList.primary, so a filter loaded here (1 for decompose and shop, 6 for
     * enhance) replaces whatever list another screen left in it.
     */
    public static ItemList equipList = ItemList.primary;
    /**
     * Shared with ItemList.secondary. Decompose loads it with filter 0 and the shop with filter 4.
     * Upgrade and shop empty it again when they are left.
     */
    public static ItemList gemList = ItemList.secondary;
    /**
     * State dispatched by update. pushState keeps it equal to stateStack[stackTop], which is what
     * paint reads.
     */
    private static int currentState;
    /**
     * pushState never pushes a value that is already on the stack, so its entries are always
     * distinct and the depth equals the number of different states visited.
     */
    private static int[] stateStack = new int[15];
    /**
     * -1 means empty. paint indexes stateStack[stackTop], so pushState must have run at least once
     * before the first paint.
     */
    private static int stackTop = -1;
    public static Player player;
    /**
     * A single popup serves every icon on every page. It is created on first use and then only
     * moved and re-actioned, so each icon must be drawn with paintItemPopup right after its
     * showItem call, before the next icon moves it.
     */
    public static Popup animation;
    /**
     * Main menu cursor over five entries (0 to 4), wrapping at both ends. Confirming it pushes
     * state menuIndex + 1, so only states 1 to 5 are reached from the menu.
     */
    public static int menuIndex = 0;
    /**
     * Tab bar cursor over four entries (0 to 3), wrapping in both directions.
     */
    public static int tabCursor = 0;
    /**
     * One row per active task: [0] is the task name with a status suffix, [1] is its description.
     * It is rebuilt on every entry to the quest page.
     */
    public static String[][] questRows;
    /**
     * Row shown on the quest page. initQuestPage resets it to 0 and nothing here changes it
     * afterwards.
     */
    public static int questIndex = 0;
    public static int questScroll = 0;
    /**
     * Equipment offered on the upgrade page, fetched again on each entry. Null means no equipment;
     * paint and tick then only offer the way back.
     */
    public static Item[] equipments;
    /**
     * Index into equipments. It wraps both ways, and refreshUpgradeInfo reads it every tick.
     */
    public static int selectedIndex;
    /**
     * Item name plus "LV" and attrs[4], rebuilt by refreshUpgradeInfo.
     */
    public static String titleText;
    /**
     * Either the max-level message or the two gem counts joined by "&".
     */
    public static String statusText;
    /**
     * Attack (stats[4]) for type 0 items, otherwise defense (stats[5]).
     */
    public static String statText;
    /**
     * True when the selected item is at max level. Confirming then shows the slotFull message
     * instead of opening the gem choice.
     */
    public static boolean levelMaxed;
    /**
     * True only when the cost exceeds both gem counts. Confirming then shows the gemShortage
     * message.
     */
    public static boolean cannotAfford;
    /**
     * True while the gem choice overlay is open. A second confirm while it is open attempts the
     * upgrade with gemChoice.
     */
    public static boolean confirmUpgrade;
    /**
     * Shown after a successful upgrade. The next key press clears it.
     */
    public static boolean upgradeDone;
    public static String upgradeSuccessMsg = "镶嵌成功！";
    /**
     * Set when confirming with cannotAfford; cleared by the next key.
     */
    public static boolean gemShortage;
    public static String gemShortageMsg = "宝石不够";
    /**
     * Set when confirming on a max-level item, so it uses slotFullMsg for that case.
     */
    public static boolean slotFull;
    public static String slotFullMsg = "插槽已满";
    /**
     * Set when the success roll fails. The gems are spent either way.
     */
    public static boolean inlayFailed;
    public static String inlayFailMsg = "镶嵌失败！";
    /**
     * 0 picks the first gem (item 4101, threshold from the item), 1 the second (item 4102, fixed
     * 50). It is flipped with XOR, so it never leaves 0..1.
     */
    public static int gemChoice = 0;
    /**
     * Shared by both decompose dialogs. The equipment dialog uses 0 to 2 (0 to 1 for equipped
     * items) and the gem dialog 0 to 1. It is reset to 0 whenever either dialog closes.
     */
    private static int dialogOption = 0;
    /**
     * Option dialog over the selected entry of the upper decompose list.
     */
    private static boolean equipDialog = false;
    /**
     * Option dialog over the selected entry of the lower decompose list.
     */
    private static boolean gemDialog = false;
    // 1 while the upper list has focus, 0 while the lower list has it
    private static int decomposeFocus;
    /**
     * Both result flags block tickDecompose until a key clears them. paintDecompose checks success
     * first.
     */
    private static boolean decomposeSuccess = false;
    private static boolean decomposeFailed = false;
    private static String decomposeSuccessMsg = "恭喜，成功分解出一块";
    private static String decomposeFailMsg = "很遗憾，分解失败！";
    /**
     * Success text plus the dropped item's name and "!", built when a decompose roll succeeds.
     */
    private static String decomposeResultMsg = "";
    /**
     * Enhance page result flags. noSkillPoints and skillMaxed block the page until a key clears
     * them; skillUpgraded only shows its message.
     */
    private static boolean skillUpgraded;
    private static String skillUpgradedMsg = "恭喜，技能已升级！";
    private static boolean noSkillPoints;
    private static String noSkillPointsMsg = "没有技能点了";
    private static boolean skillMaxed;
    private static String skillMaxedMsg = "技能已达最高等级";
    /**
     * Plain storage read and written through setTabIndex and getTabIndex. Nothing else in this
     * class uses it.
     */
    private static byte tabIndex = 0;
    /**
     * Quantity dialog on the shop page. While it is open, keys 4 and 8 change buyCount instead of
     * the list cursor.
     */
    private static boolean buyDialog = false;
    /**
     * Starts at 1 when the dialog opens. It never drops below 1 and has no upper limit of its own;
     * gold and bag space cap what can be bought.
     */
    private static int buyCount = 0;
    /**
     * Set together with buyDialog and cleared with it by back, so back closes the dialog and
     * leaves the shop only on a later press.
     */
    private static boolean buyPending = false;
    private static boolean buySuccess = false;
    private static boolean notEnoughMoney = false;
    private static String buySuccessMsg = "购买成功";
    private static String notEnoughMoneyMsg = "金钱不足";
    private static String bagFullMsg = "背包空间不足";
    private static boolean bagFull = false;
    /**
     * Price of the selected stock item times buyCount, computed on the confirm that buys.
     */
    private static int totalPrice;
    /**
     * Twelve pairs, all set to -1 by the static block.
     */
    public static int[][] slots = new int[12][2];
    /**
     * Scratch point filled by Layout.locate. x and y are read from [0] and [1] right after each
     * locate call, so a locate must come before each read.
     */
    public static int[] layoutPoint;
    /**
     * Set to false by the static block.
     */
    public static boolean enabled;
    /**
     * Frames since the special-mode flash started. The flash lasts while this is 10 or less.
     */
    private static int flashTicks;
    private static boolean flashing;
    // true once the talk frame of screen 15 has opened
    public static boolean opened;
    /**
     * Counts paintFrame calls while the frame is closed; prepare sets it back to 0.
     */
    private static int openTicks;

    /**
     * Centres the shared popup on layout rectangle (x, y) in screen space by subtracting the
     * layout offset. For example, a rectangle {100, 50, 20, 30} with zero offset puts the popup at
     * (110, 65). An id of -1 draws nothing and leaves the popup where it was.
     */
    public static final void showItemAt(int x, int y, int itemId) {
        if (itemId == -1) {
            return;
        }
        short[] btnPos = Layout.rect(x, y);
        int centerX = btnPos[0] + btnPos[2] / 2 - Layout.offsetX;
        int centerY = btnPos[1] + btnPos[3] / 2 - Layout.offsetY;
        short sheet = GameData.itemIndex;
        // The popup and its images are only set up on first use. Later calls just move it and
        // switch its action to the new item id.
        if (animation == null) {
            animation = new Popup(GameData.animations[sheet], centerX, centerY, itemId);
            ResourceLoader.activate(GameData.animationImages);
        }
        animation.x = centerX;
        animation.y = centerY;
        animation.setAction(itemId);
    }

    /**
     * Same as showItemAt, but x and y are already screen coordinates, which is how the list pages
     * pass rectangle centres they have computed themselves.
     */
    public static final void showItem(int panel, int x, int y, int itemId) {
        if (itemId == -1) {
            return;
        }
        short sheet = GameData.itemIndex;
        if (animation == null) {
            animation = new Popup(GameData.animations[sheet], x, y, itemId);
            ResourceLoader.activate(GameData.animationImages);
        }
        animation.x = x;
        animation.y = y;
        animation.setAction(itemId);
    }

    /**
     * Ticks the current page. The dispatch also resets the idle counter on any key.
     */
    public static final void update() {
        tickState(currentState);
    }

    /**
     * Draws the game background and HUD, then dims the whole 240x320 screen with a translucent
     * fill before the page, so the page is drawn over a darkened game view.
     */
    public static final void paint(Graphics g) {
        GameEngine.fillScreen(g, 0);
        ResourceLoader.activate(GameData.animationImages);
        GameEngine.paintHud(g);
        // The clip is reset to the full screen before the overlay and page draw, whatever the HUD
        // left set.
        g.setClip(0, 0, 240, 320);
        GraphicsUtil.fillTranslucent(g, 0, 0, 240, 320, 805306368);
        g.setFont(ScreenConfig.fontMain);
        paintState(g, stateStack[stackTop]);
    }

    // Returns to the state if it is already on the stack, else pushes it
    public static final void pushState(int state) {
        // Scans from the bottom, so the lowest matching entry wins. With stack [0, 3],
        // pushState(0) cuts it to [0] and pushState(2) makes [0, 3, 2]. Either way the page's init
        // runs again.
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == state) {
                found = true;
                stackTop = i;
                currentState = stateStack[stackTop];
                break;
            }
        }
        if (!found) {
            currentState = state;
            stackTop++;
            stateStack[stackTop] = currentState;
        }
        enterState(currentState);
    }

    /**
     * State 1 has no init; its page reads the player's stats directly each paint.
     */
    private static void enterState(int state) {
        switch (state) {
            case 0:
                initMainMenu();
                break;
            case 1:
                break;
            case 2:
                initDecompose();
                break;
            case 3:
                initUpgrade();
                break;
            case 4:
                initEnhance();
                break;
            case 5:
                initQuestPage();
                break;
            case 6:
                initBuy();
                break;
            case 7:
                initTabs();
                break;
        }
    }

    private static void tickState(int state) {
        switch (state) {
            case 0:
                tickMainMenu();
                break;
            case 1:
                tickEquipStats();
                break;
            case 2:
                tickDecompose();
                break;
            case 3:
                tickUpgrade();
                break;
            case 4:
                tickEnhance();
                break;
            case 5:
                tickQuestPage();
                break;
            case 6:
                tickBuy();
                break;
            case 7:
                tickTabs();
                break;
        }
        // Any key press, on any page, resets Layout.idleTicks after the page tick.
        if (InputState.anyPressed()) {
            Layout.idleTicks = 0;
        }
    }

    private static void paintState(Graphics g, int state) {
        switch (state) {
            case 0:
                paintMainMenu(g);
                break;
            case 1:
                paintEquipStats(g);
                break;
            case 2:
                paintDecompose(g);
                break;
            case 3:
                paintUpgradeScreen(g);
                break;
            case 4:
                paintEnhance(g);
                break;
            case 5:
                paintQuestPage(g);
                break;
            case 6:
                paintBuy(g);
                break;
            case 7:
                paintTabs(g);
                break;
        }
    }

    private static void initMainMenu() {
        // Caches the engine's player. The enhance page's paint reads this field, so it relies on
        // the main menu having run first.
        player = GameEngine.player;
        menuIndex = 0;
    }

    /**
     * Keys 4 and 8 move the cursor with wraparound, so key 4 on entry 0 lands on entry 4.
     */
    private static void tickMainMenu() {
        if (InputState.isPressed(4)) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = 4;
            }
        } else if (InputState.isPressed(8)) {
            if (menuIndex < 4) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
        }
        // Either confirm key opens the page for the cursor; for example, entry 2 pushes state 3,
        // the upgrade page.
        if (InputState.isPressed(4096) || InputState.isPressed(16384)) {
            pushState(menuIndex + 1);
        }
        // Back leaves the menu for engine screen 4.
        if (InputState.isPressed(8192)) {
            GameEngine.setScreen(4);
        }
    }

    private static void paintMainMenu(Graphics g) {
        Layout.paintMenu(g, Layout.frames(0, 1), menuIndex, 0, 1);
        g.drawImage(GameEngine.okButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(GameEngine.noButtonImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void initTabs() {
        tabCursor = 0;
    }

    /**
     * Key 8 moves right and key 4 left through the four tabs, wrapping at both ends.
     */
    private static void tickTabs() {
        if (InputState.isPressed(8)) {
            tabCursor++;
            if (tabCursor > 3) {
                tabCursor = 0;
            }
        } else if (InputState.isPressed(4)) {
            tabCursor--;
            if (tabCursor < 0) {
                tabCursor = 3;
            }
        }
        if (InputState.isPressed(20480)) {
            switch (tabCursor) {
                case 0:
                    // Tab 0 returns to the previous screen when it was 4 or 16, and otherwise to
                    // screen 4. Tabs 1 to 3 go straight to screens 9, 21 and 11.
                    if (GameEngine.previousScreen == 4 || GameEngine.previousScreen == 16) {
                        GameEngine.setScreen(GameEngine.previousScreen);
                        return;
                    } else {
                        GameEngine.setScreen(4);
                        return;
                    }
                case 1:
                    GameEngine.setScreen(9);
                    return;
                case 2:
                    GameEngine.setScreen(21);
                    return;
                case 3:
                    GameEngine.setScreen(11);
                    return;
            }
        }
    }

    private static void paintTabs(Graphics g) {
        Layout.paintTabs(g, 7, 1);
        g.drawImage(GameEngine.okButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Back returns to the main menu, which pushState finds on the stack and unwinds to.
     */
    private static void tickEquipStats() {
        if (InputState.isPressed(8192)) {
            pushState(0);
        }
    }

    /**
     * Draws the stat sheet. Single numbers use layout points 1 to 3, 5 and 8, and pairs are drawn
     * as first value, the last 6 pixels of the digit strip, then second value.
     */
    private static void paintEquipStats(Graphics g) {
        GraphicsUtil.fillPanel(g, 40, 64, 160, 192, 3613504);
        GraphicsUtil.fillPanel(g, 55, 78, 130, 97, 870484);
        Layout.paintElement(g, 1, 0);
        g.drawImage(GameEngine.noButtonImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        Image numImg = GameEngine.numberImages[0];
        // The digit strip holds 11 equal cells, so one cell is an eleventh of the image width.
        int charWidth = numImg.getWidth() / 11;
        Layout.locate(1, 3);
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[5]), layoutPoint[0] + 4,
                layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        Layout.locate(1, 2);
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[4]),
                layoutPoint[0] + 4, layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        Layout.locate(1, 4);
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[6]),
                layoutPoint[0] + 4, layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        Layout.locate(1, 7);
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[2]),
                layoutPoint[0] + 4, layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        // The separator sits after the first number's digits. With stats[2] = 123 and 8-pixel
        // cells it is at x + 7 + 24 = x + 31, and the second value at x + 24 + 15 = x + 39.
        g.drawRegion(numImg, numImg.getWidth() - 6, 0, 6, numImg.getHeight(), 0,
                layoutPoint[0] + 4 + 3 + GraphicsUtil.digitCount(GameEngine.player.stats[2]) * charWidth, layoutPoint[1], 0);
        int xPos = layoutPoint[0] + GraphicsUtil.digitCount(GameEngine.player.stats[2]) * charWidth + 11 + 4;
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[3]), xPos,
                layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        Layout.locate(1, 6);
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[0]),
                layoutPoint[0] + 4, layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        g.drawRegion(numImg, numImg.getWidth() - 6, 0, 6, numImg.getHeight(), 0,
                layoutPoint[0] + 3 + GraphicsUtil.digitCount(GameEngine.player.stats[0]) * charWidth + 4, layoutPoint[1], 0);
        xPos = layoutPoint[0] + GraphicsUtil.digitCount(GameEngine.player.stats[0]) * charWidth + 11 + 4;
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[1]), xPos,
                layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        Layout.locate(1, 5);
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[35]),
                layoutPoint[0] + 4, layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        // Here the separator offset uses stats[35] / 100 whole cells rather than the digit count.
        // With stats[35] = 250 and 8-pixel cells it lands at x + 16 + 19 = x + 35, and stats[11]
        // at x + 16 + 26 = x + 42.
        g.drawRegion(numImg, numImg.getWidth() - 6, 0, 6, numImg.getHeight(), 0,
                layoutPoint[0] + GameEngine.player.stats[35] / 100 * charWidth + 15 + 4, layoutPoint[1], 0);
        xPos = layoutPoint[0] + GameEngine.player.stats[35] / 100 * charWidth + 22 + 4;
        GraphicsUtil.drawNumber(g, numImg, String.valueOf(GameEngine.player.stats[11]), xPos,
                layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        Layout.locate(1, 1);
        GraphicsUtil.drawNumber(g, numImg, GameEngine.player.levelText, layoutPoint[0] + 4, layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        // Uses the same digit strip as numImg, so charWidth still applies to it.
        Image pointImg = GameEngine.numberImages[0];
        Layout.locate(1, 8);
        GraphicsUtil.drawNumber(g, pointImg, String.valueOf(GameEngine.player.gold),
                layoutPoint[0] + 2, layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        Layout.locate(1, 9);
        GraphicsUtil.drawNumber(g, pointImg, String.valueOf(GameEngine.player.stats[39]),
                layoutPoint[0], layoutPoint[1], Graphics.TOP | Graphics.LEFT, 11);
        // Same stats[39] / 100 cell offset. The second number on this line is the fixed string
        // "64".
        g.drawRegion(pointImg, pointImg.getWidth() - 6, 0, 6, pointImg.getHeight(), 0,
                layoutPoint[0] + GameEngine.player.stats[39] / 100 * charWidth + 14, layoutPoint[1], 0);
        GraphicsUtil.drawNumber(g, pointImg, "64", layoutPoint[0] + GameEngine.player.stats[39] / 100 * charWidth + 22, layoutPoint[1],
                Graphics.TOP | Graphics.LEFT, 11);
    }

    /**
     * Builds the rows from Scripts.activeTaskIds. A task in state 99 gets the "(未提交)" suffix and
     * every other state "(未完成)".
     */
    private static void initQuestPage() {
        int[] questIds = Scripts.activeTaskIds();
        questRows = new String[questIds.length][2];
        for (int i = 0; i < questIds.length; i++) {
            questRows[i][0] = TaskData.tasks[questIds[i]].name;
            if (TaskData.tasks[questIds[i]].state == 99) {
                questRows[i][0] += "(未提交)";
            } else {
                questRows[i][0] += "(未完成)";
            }
            questRows[i][1] = TaskData.tasks[questIds[i]].description;
        }
        // Resets the row, scroll and the layout's selected line and scroll, so each visit starts
        // at the top.
        questIndex = 0;
        questScroll = 0;
        Layout.selectedLine = -1;
        Layout.setScroll(0);
    }

    private static void tickQuestPage() {
        if (InputState.isPressed(8192)) {
            pushState(0);
        }
    }

    /**
     * visible is at most 1, so only one title box is drawn; with no tasks it is 0, and the
     * description check below also fails, so the page shows just its panels.
     */
    private static void paintQuestPage(Graphics g) {
        g.drawImage(GameEngine.noButtonImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        GraphicsUtil.fillPanel(g, 40, 64, 160, 192, 3613504);
        GraphicsUtil.fillPanel(g, 55, 127, 130, 117, 870484);
        Layout.paintSprite(g, 4, 0, 120, 160, false);
        int visible = Math.min(1, questRows.length);
        for (int i = 0; i < visible; i++) {
            Layout.paintTextBox(g, questRows[questIndex][0], 5, 1, Layout.textWidth(5, 1), 15984538, -1, questScroll + questIndex, 2);
        }
        // The description box is drawn only while questScroll + questIndex is a valid row.
        if (questScroll + questIndex < questRows.length) {
            Layout.paintTextBox(g, questRows[questScroll + questIndex][1], 5, 2, Layout.textWidth(5, 2), 15984538, -1, questScroll + questIndex, 1);
        }
    }

    private static void initUpgrade() {
        equipments = GameEngine.player.getEquipment();
        // With no equipment the rest of init is skipped; paint and tick then offer only the way
        // back.
        if (equipments == null) {
            return;
        }
        // The cursor image is loaded on entry and dropped (set to null) when going back to the
        // menu.
        GameEngine.chooseImage = GraphicsUtil.loadImage("choose");
        selectedIndex = 0;
        confirmUpgrade = false;
        cannotAfford = false;
        levelMaxed = false;
        // Needs equipments non-empty, because it reads equipments[selectedIndex] with
        // selectedIndex at 0.
        refreshUpgradeInfo();
        gemChoice = 0;
    }

    private static void tickUpgrade() {
        // Each message flag is checked in turn and blocks everything else. The first key press
        // clears it and nothing else happens that frame.
        if (upgradeDone) {
            if (InputState.anyPressed()) {
                upgradeDone = false;
            }
            return;
        }
        if (gemShortage) {
            if (InputState.anyPressed()) {
                gemShortage = false;
            }
            return;
        }
        if (slotFull) {
            if (InputState.anyPressed()) {
                slotFull = false;
            }
            return;
        }
        if (inlayFailed) {
            if (InputState.anyPressed()) {
                inlayFailed = false;
            }
            return;
        }
        // With no equipment, only the back key gets past this point.
        if (equipments == null && !InputState.isPressed(8192)) {
            return;
        }
        // Keys 4 and 8 step through equipments with wraparound; for example, key 4 on index 0 of a
        // 3-item list gives 2.
        if (InputState.isPressed(4)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = equipments.length - 1;
            }
        } else if (InputState.isPressed(8)) {
            selectedIndex++;
            if (selectedIndex >= equipments.length) {
                selectedIndex = 0;
            }
        }
        // Returning from states 15, 16 or 18 goes back to 16. Otherwise both shared lists are
        // cleared and the cursor image released before going back to the menu. While the gem
        // choice is open, back only closes the choice (below).
        if (InputState.isPressed(8192) && !confirmUpgrade) {
            if (GameEngine.previousScreen == 15 || GameEngine.previousScreen == 16 || GameEngine.previousScreen == 18) {
                GameEngine.setScreen(16);
            } else {
                gemList.clear();
                equipList.clear();
                pushState(0);
                GameEngine.chooseImage = null;
            }
            return;
        }
        // Recomputed every tick so levelMaxed and cannotAfford always describe the current
        // selection before a confirm uses them.
        refreshUpgradeInfo();
        // Confirm first checks max level and affordability, then opens the gem choice. The attempt
        // happens only on a second confirm while the choice is open.
        if (InputState.isPressed(20480)) {
            if (levelMaxed) {
                slotFull = true;
                return;
            }
            if (cannotAfford) {
                gemShortage = true;
                return;
            }
            if (!confirmUpgrade) {
                confirmUpgrade = true;
                return;
            }
            Item item = equipments[selectedIndex];
            // One roll from GraphicsUtil.roll(1, 100) decides the outcome. Gem choice 0 succeeds
            // when it reaches item.successThreshold(), choice 1 when it reaches 50, so a roll of
            // 50 passes choice 1 and 49 fails.
            int roll = GraphicsUtil.roll(1, 100);
            int newLevel = item.getLevel() + 1;
            int needed = item.upgradeCost(newLevel);
            // Gem counts are fetched fresh for this item, because cannotAfford only says that
            // neither count is enough, not which one.
            GameEngine.player.countGems(item);
            int owned1 = GameEngine.player.gemCountA;
            int owned2 = GameEngine.player.gemCountB;
            if (gemChoice == 0) {
                if (needed > owned1) {
                    cannotAfford = true;
                    return;
                }
                // On success the item is unequipped, levelled and equipped again by id so its new
                // stats are applied. upgradeCost(newLevel) gems of type 4101 are then spent, the
                // same amount that was checked.
                if (roll >= item.successThreshold()) {
                    GameEngine.player.unequipItemObj(item);
                    item.levelUp();
                    GameEngine.player.equipItem(item.getId());
                    GameEngine.player.discardItem(4101, item.upgradeCost(newLevel));
                    upgradeDone = true;
                    return;
                }
                // A failed roll still spends the same number of gems and shows the failure
                // overlay.
                GameEngine.player.discardItem(4101, item.upgradeCost(newLevel));
                inlayFailed = true;
                return;
            }
            if (gemChoice == 1) {
                if (needed > owned2) {
                    cannotAfford = true;
                    return;
                }
                if (roll >= 50) {
                    GameEngine.player.unequipItemObj(item);
                    item.levelUp();
                    GameEngine.player.equipItem(item.getId());
                    GameEngine.player.discardItem(4102, item.upgradeCost(newLevel));
                    upgradeDone = true;
                    return;
                }
                GameEngine.player.discardItem(4102, item.upgradeCost(newLevel));
                inlayFailed = true;
                return;
            }
        }
        // While the choice is open, key 3 flips between the two gems and back closes the choice
        // without leaving the page.
        if (confirmUpgrade) {
            if (InputState.isPressed(3)) {
                gemChoice ^= 1;
            } else if (InputState.isPressed(8192)) {
                confirmUpgrade = false;
            }
        }
    }

    /**
     * Needs equipments non-null and selectedIndex in range. It fills titleText, statText and
     * statusText, and sets levelMaxed and cannotAfford.
     */
    public static final void refreshUpgradeInfo() {
        Item item = equipments[selectedIndex];
        titleText = item.getName() + "LV" + item.attrs[4];
        statText = item.getType() == 0 ? "攻击:" + item.stats[4] : "防御:" + item.stats[5];
        // A max-level item returns early with levelMaxed true and leaves cannotAfford as it was.
        if (item.isMaxLevel()) {
            statusText = "装备等级已满！";
            levelMaxed = true;
            return;
        }
        int newLevel = item.getLevel() + 1;
        short slotType = item.getType();
        String gem1Name = "云晶石";
        String gem2Name = "磐石";
        int needed = item.upgradeCost(newLevel);
        GameEngine.player.countGems(item);
        int owned1 = GameEngine.player.gemCountA;
        int owned2 = GameEngine.player.gemCountB;
        // True only when neither gem count covers the cost. With a cost of 3 and counts of 2 and 5
        // it is false, and choosing the first gem then fails the later check in tickUpgrade.
        cannotAfford = needed > owned1 && needed > owned2;
        statusText = "有" + gem1Name + owned1 + "&" + "有" + gem2Name + owned2;
        // Stats for the next level give the gain for the item's slot type: attack for 0, defense
        // for 1, crit percent otherwise.
        short[] stats = item.statsForLevel((short) (item.getLevel() + 1));
        short attackGain = stats[4];
        short defenseGain = stats[5];
        short critGain = stats[6];
        String upgradeInfo = "";
        if (slotType == 0) {
            upgradeInfo = "升级攻击+" + attackGain;
        } else if (slotType == 1) {
            upgradeInfo = "升级防御+" + defenseGain;
        } else {
            upgradeInfo = "升级暴击+" + critGain + "%";
        }
        levelMaxed = false;
    }

    /**
     * Panels and both buttons are drawn first, so with no equipment the page still shows its frame
     * and the back button.
     */
    private static void paintUpgradeScreen(Graphics g) {
        GraphicsUtil.fillPanel(g, 40, 64, 160, 192, 3613504);
        short[] pos = Layout.rect(3, 1);
        GraphicsUtil.fillPanel(g, pos[0] - Layout.offsetX, pos[1] - Layout.offsetY, pos[2], pos[3], 870484);
        Layout.paintElement(g, 3, 0);
        g.drawImage(GameEngine.okButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(GameEngine.noButtonImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        if (equipments == null) {
            return;
        }
        Layout.locate(3, 2);
        // Icon first, then the popup is drawn at once, as the shared popup requires.
        showItem(6, layoutPoint[0] + 15, layoutPoint[1] + 16, equipments[selectedIndex].getIcon());
        GameEngine.paintItemPopup(g, animation);
        Layout.locate(3, 3);
        GraphicsUtil.drawOutlinedString(g, titleText, layoutPoint[0], layoutPoint[1] - 6, Graphics.TOP | Graphics.LEFT, 16777215, 0);
        short[] panelPos = Layout.rect(3, 4);
        TextBox.paint(g, statText, 0, panelPos[0] - Layout.offsetX, panelPos[1] - Layout.offsetY - 4, panelPos[2], panelPos[3] + 10, 17, 15984538, -1);
        TextBox.paint(g, statusText, 0, panelPos[0] - Layout.offsetX, panelPos[1] - Layout.offsetY + 30, panelPos[2], panelPos[3] + 10, 17, 15984538, -1);
        int barX;
        int barY;
        // Gem choice overlay. The cursor image's y is barY + gemChoice * 20 + 30, which lines it
        // up with the rows at +30 and +50; for example, gemChoice 1 gives barY + 50.
        if (confirmUpgrade) {
            short[] dialogPos = Layout.rect(11, 1);
            barX = dialogPos[0] - Layout.offsetX;
            barY = dialogPos[1] - Layout.offsetY;
            GraphicsUtil.fillTranslucent(g, barX, barY, dialogPos[2], dialogPos[3], -536870912);
            Layout.paintMenu(g, Layout.frames(11, 1), 0, 11, 1);
            g.drawImage(GameEngine.chooseImage, barX + 128, barY + gemChoice * 20 + 30, 0);
            Item item = equipments[selectedIndex];
            GameEngine.player.countGems(item);
            int owned1 = GameEngine.player.gemCountA;
            int owned2 = GameEngine.player.gemCountB;
            GraphicsUtil.drawOutlinedString(g, "宝石", barX + 46, barY + 6, Graphics.TOP | Graphics.HCENTER, 16777215, -1);
            GraphicsUtil.drawOutlinedString(g, "成功率", barX + 46 + 60, barY + 6, Graphics.TOP | Graphics.HCENTER, 16777215, -1);
            GraphicsUtil.drawOutlinedString(g, "云晶石" + owned1, barX + 46 + 20, barY + 30, Graphics.TOP | Graphics.RIGHT, 15984538,
                   -1);
            GraphicsUtil.drawOutlinedString(g, "磐石" + owned2, barX + 46 + 20, barY + 50, Graphics.TOP | Graphics.RIGHT, 15984538,
                   -1);
            GraphicsUtil.drawOutlinedString(g, "100%", barX + 125, barY + 30, Graphics.TOP | Graphics.RIGHT, 15984538, -1);
            GraphicsUtil.drawOutlinedString(g, "50%", barX + 125, barY + 50, Graphics.TOP | Graphics.RIGHT, 15984538, -1);
        }
        // Success overlay with the item's new level and description. It stays until tickUpgrade
        // clears upgradeDone.
        if (upgradeDone) {
            short[] dialogPos = Layout.rect(11, 1);
            barX = dialogPos[0] - Layout.offsetX;
            barY = dialogPos[1] - Layout.offsetY;
            GraphicsUtil.fillTranslucent(g, barX, barY, dialogPos[2], dialogPos[3], -268435456);
            Layout.paintMenu(g, Layout.frames(11, 1), 0, 11, 1);
            GraphicsUtil.drawOutlinedString(g, upgradeSuccessMsg, barX + 20, barY + 10, 0, 65280, 0);
            Item item = equipments[selectedIndex];
            GraphicsUtil.drawOutlinedString(g, item.getName() + "LV" + item.getLevel(), barX + 20, barY + 32, 0, 16777215, 0);
            GraphicsUtil.drawOutlinedString(g, item.getDescription(), barX + 20, barY + 60, 0, 16777215, 0);
        }
        // The two text-only messages use the shared message box.
        if (gemShortage) {
            GraphicsUtil.drawMessageBox(g, gemShortageMsg, null, null, 65280, 0);
        }
        if (slotFull) {
            GraphicsUtil.drawMessageBox(g, slotFullMsg, null, null, 65280, 0);
        }
        if (inlayFailed) {
            short[] dialogPos = Layout.rect(11, 1);
            barX = dialogPos[0] - Layout.offsetX;
            barY = dialogPos[1] - Layout.offsetY;
            GraphicsUtil.fillTranslucent(g, barX, barY, dialogPos[2], dialogPos[3], -268435456);
            Layout.paintMenu(g, Layout.frames(11, 1), 0, 11, 1);
            GraphicsUtil.drawOutlinedString(g, inlayFailMsg, barX + 20, barY + 10, 0, 65280, 0);
            Item item = equipments[selectedIndex];
            GraphicsUtil.drawOutlinedString(g, item.getName() + "LV" + item.getLevel(), barX + 20, barY + 30, 0, 16777215, 0);
            GraphicsUtil.drawOutlinedString(g, item.getDescription(), barX + 20, barY + 60, 0, 16777215, 0);
        }
    }

    /**
     * The upper list gets filter 1 and the lower filter 0, and focus starts on the upper list with
     * its cursor on the last entry.
     */
    private static void initDecompose() {
        equipDialog = false;
        gemDialog = false;
        decomposeFocus = 1;
        equipList.load(1);
        gemList.load(0);
        equipList.cursor = equipList.size() - 1;
        // The lower cursor starts at size(), one past the last entry. Moving focus down with key 2
        // sets it to size() - 1 before it is used.
        gemList.cursor = gemList.size();
        dialogOption = 0;
    }

    private static void tickDecompose() {
        // A result message blocks the page until a key clears it.
        if (decomposeSuccess) {
            if (InputState.anyPressed()) {
                decomposeSuccess = false;
            }
            return;
        }
        if (decomposeFailed) {
            if (InputState.anyPressed()) {
                decomposeFailed = false;
            }
            return;
        }
        // With both lists empty, only back responds.
        if (equipList.size() <= 0 && gemList.size() <= 0 && InputState.isPressed(8192)) {
            pushState(0);
        }
        if (equipList.size() > 0 || gemList.size() > 0) {
            // If the focused list is empty, focus moves to the other list and the frame ends, so
            // the next tick works on a non-empty list.
            if (decomposeFocus == 1) {
                if (equipList.size() <= 0) {
                    decomposeFocus = 0;
                    return;
                }
                // The first confirm opens the dialog with option 0. Later confirms act on
                // dialogOption and then close the dialog.
                if (InputState.isPressed(20480)) {
                    if (!equipDialog) {
                        equipDialog = true;
                        dialogOption = 0;
                        return;
                    }
                    // An equipped item offers two options (0 calls equipItem, 1 cancels). An
                    // unequipped one offers three (0 equip, 1 decompose, 2 cancel).
                    if (GameEngine.player.isEquipped(equipList.selected())) {
                        switch (dialogOption) {
                            case 0:
                                GameEngine.player.equipItem(equipList.selected().getId());
                                equipList.refresh();
                                equipDialog = false;
                                break;
                            case 1:
                                equipDialog = false;
                                break;
                        }
                    } else {
                        switch (dialogOption) {
                            case 0:
                                GameEngine.player.equipItem(equipList.selected().getId());
                                equipList.refresh();
                                equipDialog = false;
                                dialogOption = 0;
                                break;
                            case 1:
                                // The item is removed before the rolls, so it is gone whether or
                                // not decompose yields anything.
                                GameEngine.player.removeItem(equipList.selected().getId());
                                equipList.refresh();
                                int successRoll = GraphicsUtil.roll(1, 100);
                                int qualRoll = GraphicsUtil.roll(1, 100);
                                // A success roll of 1 to 30 yields Item.create(1, 5). Otherwise a
                                // quality roll of 32 to 79 yields Item.create(1, 6) and anything
                                // else fails. For example, 45 then 50 gives (1, 6), and 45 then 85
                                // fails.
                                if (successRoll <= 0 || successRoll > 30) {
                                    if (qualRoll <= 31 || qualRoll >= 80) {
                                        decomposeFailed = true;
                                    } else {
                                        Item dropped = Item.create((short) 1, (short) 6);
                                        GameEngine.player.addMaterial(dropped);
                                        decomposeResultMsg = decomposeSuccessMsg + dropped.getName() + "!";
                                        System.out.println("分解出" + dropped.getName());
                                        decomposeSuccess = true;
                                    }
                                } else {
                                    Item dropped = Item.create((short) 1, (short) 5);
                                    GameEngine.player.addMaterial(dropped);
                                    decomposeResultMsg = decomposeSuccessMsg + dropped.getName() + "!";
                                    System.out.println("分解出" + dropped.getName());
                                    decomposeSuccess = true;
                                }
                                equipDialog = false;
                                dialogOption = 0;
                                break;
                            case 2:
                                equipDialog = false;
                                dialogOption = 0;
                                break;
                        }
                    }
                }
                if (equipDialog) {
                    // The option count depends on whether the selected item is equipped.
                    // Out-of-range options are reset to 0 before navigation.
                    int maxOption = GameEngine.player.isEquipped(equipList.selected()) ? 1 : 2;
                    if (dialogOption > maxOption || dialogOption < 0) {
                        dialogOption = 0;
                    }
                    if (InputState.isPressed(4)) {
                        dialogOption--;
                        if (dialogOption < 0) {
                            dialogOption = maxOption;
                        }
                    } else if (InputState.isPressed(8)) {
                        dialogOption++;
                        if (dialogOption > maxOption) {
                            dialogOption = 0;
                        }
                    } else if (InputState.isPressed(8192)) {
                        equipDialog = false;
                        dialogOption = 0;
                    }
                } else {
                    // Key 4 raises the cursor and key 8 lowers it, both wrapping. This matches
                    // paint, which puts entry i in slot size() - i.
                    if (InputState.isPressed(4)) {
                        if (equipList.cursor >= equipList.size() - 1) {
                            equipList.cursor = 0;
                            return;
                        }
                        equipList.cursor++;
                    }
                    if (InputState.isPressed(8)) {
                        if (equipList.cursor <= 0) {
                            equipList.cursor = equipList.size() - 1;
                            return;
                        }
                        equipList.cursor--;
                    }
                    // Key 2 moves focus to the lower list and puts its cursor on the last entry.
                    if (InputState.isPressed(2)) {
                        decomposeFocus = 0;
                        gemList.cursor = gemList.size() - 1;
                        return;
                    }
                    if (InputState.isPressed(8192)) {
                        pushState(0);
                    }
                }
            }
            if (decomposeFocus == 0) {
                if (gemList.size() <= 0) {
                    decomposeFocus = 1;
                    return;
                }
                if (InputState.isPressed(20480)) {
                    // Confirm is ignored when the lower list has no selection.
                    if (gemList.selected() == null) {
                        return;
                    }
                    if (!gemDialog) {
                        gemDialog = true;
                        return;
                    }
                    // Option 0 uses the selected item and reloads the list; option 1 only closes
                    // the dialog.
                    switch (dialogOption) {
                        case 0:
                            GameEngine.player.useItem(gemList.selected());
                            gemList.refresh();
                            gemDialog = false;
                            dialogOption = 0;
                            break;
                        case 1:
                            gemDialog = false;
                            dialogOption = 0;
                            break;
                    }
                }
                if (gemDialog) {
                    // With two options, keys 4 and 8 both just flip between them.
                    if (InputState.isPressed(4) || InputState.isPressed(8)) {
                        dialogOption ^= 1;
                    }
                    if (InputState.isPressed(8192)) {
                        gemDialog = false;
                        dialogOption = 0;
                        return;
                    }
                } else {
                    if (InputState.isPressed(4)) {
                        if (gemList.cursor >= gemList.size() - 1) {
                            gemList.cursor = 0;
                            return;
                        }
                        gemList.cursor++;
                    }
                    if (InputState.isPressed(8)) {
                        if (gemList.cursor <= 0) {
                            gemList.cursor = gemList.size() - 1;
                            return;
                        }
                        gemList.cursor--;
                    }
                    // Key 1 moves focus back to the upper list and puts its cursor on the last
                    // entry.
                    if (InputState.isPressed(1)) {
                        decomposeFocus = 1;
                        equipList.cursor = equipList.size() - 1;
                        return;
                    }
                    if (InputState.isPressed(8192)) {
                        pushState(0);
                    }
                }
            }
        }
    }

    /**
     * The back button is hidden while either dialog is open.
     */
    private static void paintDecompose(Graphics g) {
        GraphicsUtil.fillPanel(g, 40, 64, 160, 192, 3613504);
        Layout.paintElement(g, 2, 0);
        if (!equipDialog && !gemDialog) {
            g.drawImage(GameEngine.noButtonImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Upper entry i goes in layout slot size() - i; for example, 4 entries fill slots 4 down
        // to 1. The cursor frame is drawn only while this list has focus.
        for (int i = 0; i < equipList.size(); i++) {
            Item item = equipList.get(i);
            short[] slotPos = Layout.rect(2, equipList.size() - i);
            showItem(6, slotPos[0] + (slotPos[2] >> 1) - Layout.offsetX, slotPos[1] + (slotPos[3] >> 1) - Layout.offsetY, item.getIcon());
            if (i == equipList.cursor && decomposeFocus == 1) {
                Layout.paintElement(g, 2, equipList.size() - i);
            }
            GameEngine.paintItemPopup(g, animation);
        }
        if (equipDialog) {
            short[] panelPos = Layout.rect(9, 1);
            GraphicsUtil.fillTranslucent(g, panelPos[0] - Layout.offsetX, panelPos[1] - Layout.offsetY, panelPos[2], panelPos[3], -1879048192);
            // Equipped items use menu frame 10 and add "(已装备)" to the description; others use
            // frame 9. Type 4 items show no "LV" level.
            if (equipList.size() > 0 && GameEngine.player.isEquipped(equipList.selected())) {
                Layout.paintMenu(g, Layout.frames(10, 1), dialogOption, 10, 1);
                String levelText = "";
                if (equipList.selected().getType() != 4) {
                    levelText = "LV" + equipList.selected().getLevel();
                }
                Layout.paintLabel(g, equipList.selected().getName() + levelText, 10, 2, 16777215, 0, 20);
                Layout.paintText(g, equipList.selected().getDescription() + " (已装备)", 10, 2, 20,
                        16777215, 0, 0, 0);
            } else {
                Layout.paintMenu(g, Layout.frames(9, 1), dialogOption, 9, 1);
                String levelText = "";
                if (equipList.selected().getType() != 4) {
                    levelText = "LV" + equipList.selected().getLevel();
                }
                Layout.paintLabel(g, equipList.selected().getName() + levelText, 9, 2, 16777215, 0, 20);
                Layout.paintText(g, equipList.selected().getDescription(), 10, 2, 20, 16777215, 0,
                        0, 0);
            }
        }
        Image numImg = GameEngine.numberImages[3];
        // The lower list is drawn from its last entry down and stops at the first type 4 item.
        // With 3 entries, entry 2 uses icon slot 13 and count slot 17, and entry 0 uses slots 15
        // and 19.
        for (int i = gemList.size() - 1; i > -1; i--) {
            Item item = gemList.get(i);
            if (item.getType() == 4) {
                break;
            }
            short[] slotPos = Layout.rect(2, gemList.size() - i + 12);
            showItem(6, slotPos[0] + (slotPos[2] >> 1) - Layout.offsetX, slotPos[1] + (slotPos[3] >> 1) - Layout.offsetY, item.getIcon());
            if (i == gemList.cursor && decomposeFocus == 0) {
                Layout.paintElement(g, 2, gemList.size() - i + 12);
            }
            GameEngine.paintItemPopup(g, animation);
            slotPos = Layout.rect(2, gemList.size() - i + 16);
            int numX = slotPos[0] + (slotPos[2] >> 1) - Layout.offsetX - 10;
            int numY = slotPos[1] + (slotPos[3] >> 1) - Layout.offsetY - 6;
            // The count is centred: numX takes 10 off the rectangle centre and the call adds it
            // back.
            GraphicsUtil.drawNumber(g, numImg, String.valueOf(item.getCount()), numX + 10, numY, Graphics.TOP | Graphics.HCENTER, 11);
        }
        if (gemDialog) {
            short[] panelPos = Layout.rect(10, 1);
            GraphicsUtil.fillTranslucent(g, panelPos[0] - Layout.offsetX, panelPos[1] - Layout.offsetY, panelPos[2], panelPos[3], -1879048192);
            Layout.paintMenu(g, Layout.frames(10, 1), dialogOption, 10, 1);
            Layout.paintLabel(g, gemList.selected().getName(), 10, 2, 16777215, 0, 20);
            Layout.paintText(g, gemList.selected().getDescription(), 10, 2, 20, 16777215, 0, 0, 0);
        }
        // Success is drawn over failure if both were ever set.
        if (decomposeSuccess) {
            GraphicsUtil.drawMessageBox(g, decomposeResultMsg, null, null, 65280, 0);
        } else if (decomposeFailed) {
            GraphicsUtil.drawMessageBox(g, decomposeFailMsg, null, null, 65280, 0);
        }
    }

    private static void initEnhance() {
        // Filter 6 fills the list with skills. Clearing input keeps the key that opened the page
        // from counting here.
        equipList.load(6);
        InputState.clear();
    }

    private static void tickEnhance() {
        Player hero = GameEngine.player;
        // The normal path runs only while no error message is up. The success message does not
        // block it; any key clears all three flags and reloads the list.
        if (!noSkillPoints && !skillMaxed) {
            if (skillUpgraded && InputState.anyPressed()) {
                skillMaxed = false;
                noSkillPoints = false;
                skillUpgraded = false;
                InputState.clear();
                equipList.refresh();
            }
            equipList.update();
            // Back returns to screen 16 when the previous screen was 15, 16 or 18, and otherwise
            // to the main menu.
            if (InputState.isPressed(8192)) {
                if (GameEngine.previousScreen == 15 || GameEngine.previousScreen == 16 || GameEngine.previousScreen == 18) {
                    GameEngine.setScreen(16);
                } else {
                    pushState(0);
                }
                return;
            }
            // Holding confirm also counts, so one point can be spent on every tick the key stays
            // down.
            if (InputState.isPressed(20480) || InputState.held(20480)) {
                // Points come from stats[36]. A skill whose getPower() is negative counts as
                // maxed.
                if (hero.stats[36] <= 0) {
                    noSkillPoints = true;
                    return;
                }
                if (equipList.selected().getPower() < 0) {
                    skillMaxed = true;
                    return;
                }
                // Each step spends one point and raises attrs[4]. The cap is column 6 of the skill
                // table row for the item's template.
                int upgradeIndex = equipList.selected().getTemplate();
                short maxLevel = Tables.skills[upgradeIndex][6];
                hero.stats[36]--;
                equipList.selected().attrs[4]++;
                if (equipList.selected().attrs[4] >= maxLevel) {
                    // The skill is replaced by its evolved form once it reaches the level cap
                    Item evolved = Item.create((short) 2, Tables.skills[equipList.selected().getTemplate()][2]);
                    // The skill is found by identity in hero.skills, so only the exact object held
                    // in the list is swapped. With a cap of 5, the step from 4 to 5 triggers it.
                    for (int i = 0; i < hero.skills.length; i++) {
                        if (hero.skills[i] == equipList.selected()) {
                            hero.skills[i] = evolved;
                        }
                    }
                    skillUpgraded = true;
                    InputState.clear();
                }
            }
            return;
        }
        // While an error message is up, any key clears both error flags and input.
        if (InputState.anyPressed()) {
            skillMaxed = false;
            noSkillPoints = false;
            InputState.clear();
        }
    }

    private static void paintEnhance(Graphics g) {
        g.drawImage(GameEngine.okButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(GameEngine.noButtonImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        GraphicsUtil.fillPanel(g, 40, 64, 160, 192, 3613504);
        short[] panelPos = Layout.rect(4, 6);
        GraphicsUtil.fillPanel(g, panelPos[0] - Layout.offsetX, panelPos[1] - Layout.offsetY, panelPos[2], panelPos[3], 870484);
        // Sprite 3 is drawn with the list cursor as its frame.
        Layout.paintSprite(g, 3, equipList.cursor, 120, 160, false);
        Layout.locate(4, 1);
        // Remaining skill points, from the player cached by initMainMenu.
        GraphicsUtil.drawNumber(g, GameEngine.numberImages[2], String.valueOf(player.stats[36]),
                layoutPoint[0] + 4, layoutPoint[1] - 2, Graphics.TOP | Graphics.LEFT, 10);
        for (int i = 0; i < equipList.size(); i++) {
            Item item = equipList.get(i);
            int num = item.getPower();
            // The second entry's number is drawn 10 lower than its power.
            if (i == 1) {
                num -= 10;
            }
            Layout.locate(4, 4 + i);
            GraphicsUtil.drawNumber(g, GameEngine.numberImages[3], String.valueOf(num), layoutPoint[0] + 2,
                    layoutPoint[1] + 1, Graphics.TOP | Graphics.LEFT, 10);
        }
        for (int i = 0; i < equipList.size() - equipList.scrollOffset(); i++) {
            // Rows are read from the scroll offset, so the loop stops at the list's end.
            short maxVal = Tables.skills[equipList.get(i + equipList.scrollOffset()).getTemplate()][6];
            short curVal = equipList.get(i + equipList.scrollOffset()).attrs[4];
            Layout.locate(4, 7);
            int itemWidth = GameEngine.numberImages[3].getWidth() / 10;
            GraphicsUtil.drawNumber(g, GameEngine.numberImages[3], String.valueOf(curVal), layoutPoint[0],
                    layoutPoint[1] + i * 43, Graphics.TOP | Graphics.LEFT, 10);
            g.drawRegion(GameEngine.numberImages[3], GameEngine.numberImages[3].getWidth() - 5, 0, 5, GameEngine.numberImages[3].getHeight(), 0,
                    layoutPoint[0] + 2 + GraphicsUtil.digitCount(curVal) * itemWidth, layoutPoint[1] + i * 42 + 1, 0);
            int endX = layoutPoint[0] + GraphicsUtil.digitCount(curVal) * itemWidth + 8;
            GraphicsUtil.drawNumber(g, GameEngine.numberImages[3], String.valueOf(maxVal), endX, layoutPoint[1] + i * 43,
                   Graphics.TOP | Graphics.LEFT, 10);
            // Black covers the unfilled part of each bar. With level 2 of 5, 104 * 2 / 5 = 41, so
            // the cover starts at x 128 and is 60 pixels wide. maxVal must be non-zero.
            g.setColor(0);
            g.fillRect(87 + 104 * curVal / maxVal, 114 + i * 41 + 16, 101 - 104 * curVal / maxVal, 4);
        }
        Layout.paintTextBox(g, equipList.selected().getDescription(), 4, 6, Layout.textWidth(4, 6), 15984538, -1,
               equipList.cursor, 1);
        // Only one message is drawn, in the order upgraded, no points, maxed.
        if (skillUpgraded) {
            GraphicsUtil.drawMessageBox(g, skillUpgradedMsg, null, null, 65280, 0);
        } else if (noSkillPoints) {
            GraphicsUtil.drawMessageBox(g, noSkillPointsMsg, null, null, 65280, 0);
        } else if (skillMaxed) {
            GraphicsUtil.drawMessageBox(g, skillMaxedMsg, null, null, 65280, 0);
        }
    }

    public static final void setTabIndex(byte index) {
        tabIndex = index;
    }

    public static final byte getTabIndex() {
        return tabIndex;
    }

    public static final void initBuy() {
        notEnoughMoney = false;
        buySuccess = false;
        buyCount = 0;
        buyDialog = false;
        // In the shop, equipList is the player's bag (filter 1) and gemList is the stock (filter
        // 4). Both are reloaded on every entry.
        equipList.load(1);
        gemList.load(4);
        equipList.refresh();
        gemList.refresh();
        buyPending = false;
        totalPrice = 0;
        bagFull = false;
        GameEngine.chooseImage = GraphicsUtil.loadImage("choose");
    }

    /**
     * Empties both shared lists and drops the cursor image. Both ways out of the shop run it
     * first.
     */
    public static final void closeBuy() {
        gemList.clear();
        equipList.clear();
        GameEngine.chooseImage = null;
    }

    public static final void tickBuy() {
        // Messages block the shop until a key clears them. Because of the order, success is
        // cleared only when no money message is up.
        if (notEnoughMoney) {
            if (InputState.anyPressed()) {
                notEnoughMoney = false;
            }
            return;
        }
        if (InputState.anyPressed() && buySuccess) {
            buySuccess = false;
            return;
        }
        if (bagFull) {
            if (InputState.anyPressed()) {
                bagFull = false;
            }
            return;
        }
        // The first confirm opens the quantity dialog at 1. The next confirm with the dialog open
        // tries to buy.
        if (InputState.isPressed(20480)) {
            if (!buyDialog) {
                buyDialog = true;
                buyCount = 1;
                buyPending = true;
                return;
            }
            if (buyDialog) {
                totalPrice = gemList.selected().getPrice() * buyCount;
                // The player's gold is spent as the currency here.
                if (totalPrice > player.gold) {
                    notEnoughMoney = true;
                    return;
                }
                // The bag holds at most 12. With 10 items, buying 3 gives 13 and is refused.
                if (equipList.size() + buyCount > 12) {
                    bagFull = true;
                    return;
                }
                // Gold is taken once for the whole batch. Each new item is built from the stock
                // entry's attrs[0] and attrs[1] and the bag list is reloaded. The dialog stays
                // open for further buys.
                if (totalPrice <= player.gold) {
                    buySuccess = true;
                    player.gold -= totalPrice;
                    for (int i = 0; i < buyCount; i++) {
                        Item purchased = Item.create(gemList.selected().attrs[0], gemList.selected().attrs[1]);
                        player.addItem(purchased);
                        equipList.refresh();
                        equipList.load(1);
                    }
                    return;
                }
            }
        }
        // Keys 4 and 8 change the quantity only while the dialog is open.
        if (InputState.isPressed(4) && buyDialog) {
            if (buyCount > 1) {
                buyCount--;
            }
        } else if (InputState.isPressed(8) && buyDialog) {
            buyCount++;
        }
        // Keys 1 and 2 move the stock cursor with wraparound, only while the dialog is closed.
        if (InputState.isPressed(1) && !buyDialog) {
            gemList.cursor--;
            if (gemList.cursor < 0) {
                gemList.cursor = gemList.size() - 1;
            }
        } else if (InputState.isPressed(2) && !buyDialog) {
            gemList.cursor++;
            if (gemList.cursor > gemList.size() - 1) {
                gemList.cursor = 0;
            }
        }
        // Back closes the dialog if open. Otherwise, with nothing pending, it leaves to screen 16
        // when that was the previous screen, or to screen 4.
        if (InputState.isPressed(8192) && buyDialog) {
            buyDialog = false;
            buyPending = false;
        } else if (InputState.isPressed(8192) && !buyDialog && !buyPending) {
            if (GameEngine.previousScreen == 16) {
                closeBuy();
                GameEngine.setScreen(GameEngine.previousScreen);
            } else {
                closeBuy();
                GameEngine.setScreen(4);
            }
        }
    }

    public static final void paintBuy(Graphics g) {
        GraphicsUtil.fillPanel(g, 40, 64, 160, 192, 3613504);
        Layout.paintElement(g, 6, 0);
        // Gold is drawn only when its digit image is loaded.
        if (GameEngine.numberImages[1] != null) {
            Layout.locate(6, 13);
            GraphicsUtil.drawNumber(g, GameEngine.numberImages[1], String.valueOf(GameEngine.player.gold),
                    layoutPoint[0], layoutPoint[1], Graphics.TOP | Graphics.LEFT, 12);
        }
        g.drawImage(GameEngine.okButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(GameEngine.noButtonImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        int upIndex = 0;
        // The arrow icon is 6 at the first entry, 8 at the last and 7 in between.
        if (gemList.cursor < 1) {
            upIndex = 6;
        } else if (gemList.cursor >= gemList.size() - 1) {
            upIndex = 8;
        } else {
            upIndex = 7;
        }
        Layout.paintIcon(g, 1, 1, 6, upIndex);
        Layout.locate(6, 12);
        int boxX = layoutPoint[0] - 17;
        int boxY = layoutPoint[1] + 6;
        int barX = boxX;
        // Scroll bar position follows the cursor between the two ends of the track
        if (gemList.cursor < 1) {
            barX = boxY;
        } else if (gemList.cursor >= gemList.size() - 1) {
            barX = boxX;
        } else {
            barX = boxY + gemList.cursor * (boxX - boxY) / gemList.size();
        }
        Layout.paintSprite(g, 5, 1, layoutPoint[0] + 3, barX, false);
        TextBox.paint(g, gemList.selected().getDescription(), 0, 54, 190, 200, 40, 20, 16777215, 0);
        int startItem = 0;
        // Three rows are shown. Cursor 0 shows entries 0 to 2, a cursor above size() - 3 shows the
        // last three, and otherwise the window is cursor - 1 to cursor + 1. With 10 entries,
        // cursor 5 shows 4 to 6 and cursor 8 shows 7 to 9.
        for (int i = 0; i < 3; i++) {
            if (gemList.cursor < 1) {
                startItem = gemList.cursor + i;
            } else if (gemList.cursor < 1 || gemList.cursor > gemList.size() - 3) {
                if (gemList.cursor > gemList.size() - 3) {
                    startItem = gemList.size() - 3 + i;
                }
            } else {
                startItem = gemList.cursor + i - 1;
            }
            Item item = gemList.get(startItem);
            Layout.paintLabel(g, item.getName(), 6, 2 + i, 16777215, 0, 20);
            showItemAt(6, 6 + i, item.getIcon());
            GameEngine.paintItemPopup(g, animation);
        }
        // The dialog shows the running total (price times quantity) and the quantity. The cursor
        // image is drawn on the left and again mirrored (transform 2) on the right.
        if (buyDialog) {
            GraphicsUtil.fillPanel(g, 42, 88, 154, 84, 870484);
            Layout.paintSprite(g, 19, 0, 120, 130, false);
            GraphicsUtil.drawOutlinedString(g, "购买", 120, 95, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
            GraphicsUtil.drawOutlinedString(g, gemList.selected().getPrice() * buyCount + "元",
                    120, 146, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
            GraphicsUtil.drawOutlinedString(g, String.valueOf(buyCount),
                    120, 120, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
            g.drawImage(GameEngine.chooseImage, 100, 120, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(GameEngine.chooseImage, 0, 0, GameEngine.chooseImage.getWidth(),
                    GameEngine.chooseImage.getHeight(),
                    2, 140, 120, Graphics.TOP | Graphics.LEFT);
        }
        // One message at a time, in the order success, money, bag.
        if (buySuccess) {
            GraphicsUtil.drawMessageBox(g, buySuccessMsg, null, null, 65280, 0);
        } else if (notEnoughMoney) {
            GraphicsUtil.drawMessageBox(g, notEnoughMoneyMsg, null, null, 65280, 0);
        } else if (bagFull) {
            GraphicsUtil.drawMessageBox(g, bagFullMsg, null, null, 65280, 0);
        }
    }

    /**
     * Tab 0 draws element 2 of panel 8 and tab 1 element 1; any other value draws nothing.
     */
    public static final void paintTabHeader(Graphics g, int tab) {
        switch (tab) {
            case 0:
                Layout.paintElement(g, 8, 2);
                break;
            case 1:
                Layout.paintElement(g, 8, 1);
                break;
        }
    }

    // Screen 15 starts with its talk frame closed; mode 2 draws no frame, so it starts open.
    public static final void prepare() {
        openTicks = 0;
        opened = GameEngine.screenMode == 2;
    }

    // The talk frame, style 1 with the portrait and style 0 without; it opens after 4 frames.
    public static final void paintFrame(Graphics g, int style) {
        paintTabHeader(g, style);
        // openTicks advances only while closed, so calls 1 to 4 stay closed and the fifth opens
        // the frame.
        if (!opened && ++openTicks > 4) {
            opened = true;
        }
    }

    /**
     * Returns the shared layout scroller to the top.
     */
    public static final void resetScroll() {
        Layout.scroller.offset = 0;
    }

    public static final void drawPanelTab(Graphics g, int panel, int tab) {
        Layout.paintElement(g, panel, tab);
    }

    public static final void paintStatBars(Graphics g) {
        Layout.paintElement(g, 12, 1);
        int maxValue = GameEngine.player.stats[1];
        int value = GameEngine.player.stats[0];
        Image hpImg = GameEngine.hpImage;
        Image mpImg = GameEngine.mpImage;
        Image npImg = GameEngine.npImage;
        // Each bar image is cropped from the left by the missing share of its value
        int barW = hpImg.getWidth() * (maxValue - value) / maxValue;
        g.drawRegion(hpImg, hpImg.getWidth() - barW, 0, barW, hpImg.getHeight(), 0,
                hpImg.getWidth() + 46 - barW, 20, Graphics.TOP | Graphics.LEFT);
        maxValue = GameEngine.player.stats[3];
        value = GameEngine.player.stats[2];
        barW = mpImg.getWidth() * (maxValue - value) / maxValue;
        g.drawRegion(mpImg, mpImg.getWidth() - barW, 0, barW, mpImg.getHeight(), 0,
                mpImg.getWidth() + 55 - barW, 30, Graphics.TOP | Graphics.LEFT);
        maxValue = GameEngine.player.stats[11];
        value = GameEngine.player.stats[35];
        // The third bar reuses the hp image, drawn turned half round and mirrored (so upside
        // down), against the maximum in slot 11 and the current value in slot 35.
        barW = hpImg.getWidth() * (maxValue - value) / maxValue;
        g.drawRegion(hpImg, hpImg.getWidth() - barW, 0, barW, hpImg.getHeight(), Sprite.TRANS_MIRROR_ROT180,
                hpImg.getWidth() + 46 - barW, 40, Graphics.TOP | Graphics.LEFT);
        // In normal mode, a player who is not charging gets element 2 and the gauge image
        // shortened from the bottom by stats[38]. The charge counter and any flash are reset at
        // the same time.
        if (!Player.specialMode) {
            if (!GameEngine.player.isCharging()) {
                Layout.paintElement(g, 12, 2);
                chargeTicks = 0;
                flashing = false;
                Layout.locate(12, 5);
                int drawW = npImg.getWidth();
                int drawH = npImg.getHeight() - GameEngine.player.stats[38];
                g.drawRegion(npImg, 0, 0, drawW, drawH, 0, layoutPoint[0] + 7, layoutPoint[1], Graphics.TOP | Graphics.LEFT);
            } else {
                // While charging, element 3 shows for the first 19 calls and element 4 from the
                // twentieth on.
                chargeTicks++;
                if (chargeTicks < 20) {
                    Layout.paintElement(g, 12, 3);
                } else {
                    Layout.paintElement(g, 12, 4);
                }
            }
            return;
        }
        // In special mode, action 14 starts a flash of element 6. It shows while flashTicks runs 1
        // to 11, and it can start again if the action is still 14 afterwards.
        Layout.paintElement(g, 12, 5);
        if (GameEngine.player.action == 14 && !flashing) {
            flashing = true;
            flashTicks = 0;
        }
        if (flashing) {
            flashTicks++;
            Layout.paintElement(g, 12, 6);
            if (flashTicks > 10) {
                flashing = false;
            }
        }
        // A missing gauge image is loaded into the local variable only, so the engine's field
        // stays unset.
        if (npImg == null) {
            npImg = GraphicsUtil.loadImage("np");
        }
        Layout.locate(12, 5);
        int fullW = npImg.getWidth();
        // The gauge height is three pixels per bar unit of the player's power.
        int fullH = GraphicsUtil.toBarUnits(GameEngine.player.power) * 3;
        g.drawRegion(npImg, 0, 0, fullW, fullH, 0, layoutPoint[0] + 7, layoutPoint[1], Graphics.TOP | Graphics.LEFT);
    }

    static {
        // Every slot pair starts as -1, -1; the layout point starts at zeros and enabled starts
        // false.
        int i = 0;
        while (i < slots.length) {
            slots[i][0] = -1;
            slots[i][1] = -1;
            i++;
        }
        layoutPoint = new int[]{0, 0, 0, 0};
        enabled = false;
    }
}
