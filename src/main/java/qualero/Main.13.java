package qualero;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.Board;
import unnamed.AiCar;
import unnamed.Board2;
import unnamed.Clock;

/**
 * MIDlet holding the game's shared static state and the screen painters. Drawing in this part
 * follows one pattern: drawPackedRect opens a region and a matching popTransform closes it before
 * the method returns, including on early returns.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int refreshRate = 60;
    public static final Object lock = new Object();

    public static Graphics graphics;

    public static int screenWidth;
    public static int screenHeight;

    public static int scrollY;
    public static int cameraY2;

    public static final int[] clipDataOffsets = new int[11];
    public static final Object[] clips = new Object[11];
    public static final int[] slotFlags = new int[11];
    private Board2 boardState;

    public static int cameraX;
    public static int cameraY;
    private static long lastTickTime;

    public static int[] colorIndex;
    private static char lastKeyChar;
    public static int selectedIndex;
    private static Image[] images;
    private static int storedThirdRecord;
    private static int storedFirstRecord;
    private static int storedSecondRecord;
    private static int primaryCounter;
    private static boolean primaryDirty;
    private static boolean secondaryDirty;
    private static boolean[] unlockedFlags;

    public static AiCar player;
    public static boolean showTimes;
    public static StringBuffer textBuffer;

    public static boolean debugView;
    public static final Clock clock;

    public static int cursorX;
    public static boolean introShown;

    public static int currentLevel;
    public static int hitCount;
    public static AiCar[] actors;
    public static int selectedTrack;
    public static String[] labels;
    public static final int[] animTable;

    public static int lapOffset;
    public static int penaltyTime;
    public static int lapTarget;

    public static byte modeByte;
    public static int cursor;
    public static byte[] saveData;

    public static int[] highScores;
    public static final int[] lookupTable;

    public static AiCar[] activePlayers;
    public static int activeCount;

    public static int difficulty;
    public static int raceType;
    public static int stageMultiplier;
    public static int racePosition;
    public static int finishState;
    public static int bonusTime;
    public static int baseTime;
    public static int bestStreak;
    public static int stage;
    public static int warningStartTime;
    public static int cameraMode;
    public static int splitTime;
    public static int bestSplit;

    public static boolean bonusFlag;
    public static boolean debugMode;
    public static boolean toggleOption;

    private static int renderPass;
    private static char[] charBuffer;
    /**
     * Values last drawn on the HUD. The HUD fields are redrawn only when the live value differs
     * from these, or when a full redraw forces it.
     */
    private static int lastLapsShown;
    private static int lastChargesShown;
    private static int lastPositionShown;
    private static int lastPrimaryShown;
    private static int lastSecondaryShown;

    /**
     * Screen stamp seen on the last full panel redraw. If it is unchanged and no full redraw is
     * pending, only the page body is repainted.
     */
    public static int bitSet;

    /**
     * Repaints only the HUD fields whose values changed. With force set, the enclosing bar was
     * already cleared by drawHudBar, so each field clears its own region only on incremental
     * passes.
     */
    public static final void drawRaceHud(boolean force) {
        // The lap counter is shown only for races of more than one lap.
        if (stageMultiplier > 1 && (force || player.lapsRemaining != lastLapsShown)) {
            drawPackedRect(1688871339950095L);
            if (!force) {
                fillScreen(0);
            }

            // Builds the "done/total" text as ASCII digits, so both values must stay in 0..9. For
            // example, stageMultiplier 3 and lapsRemaining 2 give '1', then the separator, then
            // '3'.
            charBuffer[0] = (char) (stageMultiplier - player.lapsRemaining + 48);
            // The separator is taken once from page 216. After it is set it is reused on every
            // later pass.
            if (charBuffer[1] == '\0') {
                charBuffer[1] = getPageName(216).charAt(0);
            }

            charBuffer[2] = (char) (stageMultiplier + 48);
            drawChars(0, graphics, charBuffer, 0, 3, 0, screenHeight, 36);
            lastLapsShown = player.lapsRemaining;
            popTransform();
        }

        if (force || player.charges != lastChargesShown) {
            drawPackedRect(25614265834143753L);
            if (!force) {
                fillScreen(0);
            }

            // Empty slots come first and filled ones last. With maxCharges 3 and charges 1, slots
            // 0 and 1 use sprite 7 and slot 2 uses sprite 8.
            for (int slot = 0; slot < player.maxCharges; slot++) {
                int spriteId = 7;
                if (slot >= player.maxCharges - player.charges) {
                    spriteId = 8;
                }

                // x is slot*13 + slot - 1, a 14-pixel pitch that starts at -1: slots 0, 1 and 2
                // land at -1, 13 and 27.
                drawSprite(graphics, spriteId, slot * 13 + (slot - 1), 0);
            }
            lastChargesShown = player.charges;
            popTransform();
        }

        // The position is shown only when more than one racer is active.
        if (activeCount > 1 && (force || racePosition != lastPositionShown)) {
            drawPackedRect(45036017753325583L);
            if (!force) {
                fillScreen(0);
            }

            // racePosition is 1-based: position 1 reads page 219, position 2 reads page 220.
            drawText(0, new StringBuffer().append(getPageName(219 + racePosition - 1)).append("").toString(), 40);
            lastPositionShown = racePosition;
            popTransform();
        }
    }

    public static final void drawTimeHud(boolean flag, boolean flag2) {
        // With flag and debugMode both set, only the forced pass draws, and it shows page 214 in
        // place of the two values. Incremental passes then draw nothing.
        if (flag && debugMode) {
            if (flag2) {
                drawText(0, getPageName(214), 33);
                return;
            }
        } else {
            if (flag2 || primaryValue() != lastPrimaryShown) {
                drawPackedRect(2251821294944271L);
                if (!flag2) {
                    fillScreen(0);
                }

                drawText(0, primaryText(), 36);
                lastPrimaryShown = primaryValue();
                popTransform();
            }

            if (flag2 || secondaryValue() != lastSecondaryShown) {
                drawPackedRect(37717668360421391L);
                if (!flag2) {
                    fillScreen(0);
                }

                drawText(0, secondaryText(), 40);
                lastSecondaryShown = secondaryValue();
                popTransform();
            }
        }
    }

    /**
     * Opens two nested regions, the bar and its content area, and closes both at the end. The bar
     * is cleared only on a full redraw.
     */
    public static final void drawHudBar(boolean flag) {
        boolean fullRedraw = isFullRedraw();
        drawPackedRect(15728667L);
        if (fullRedraw) {
            fillScreen(0);
        }

        drawPackedRect(1407387783528466L);
        if (raceType != -1) {
            drawRaceHud(fullRedraw);
        } else if (showTimes && raceType == -1) {
            drawTimeHud(flag, fullRedraw);
        }

        popTransform();
        popTransform();
    }

    public static final void drawList(boolean flag) {
        Board board = currentBoard();
        drawPackedRect(5911283761152221L);
        if (board != null) {
            board.draw(graphics);
        }

        popTransform();
        if (flag) {
            drawBusyIndicator();
        } else {
            if (board != null && Board.isDirty()) {
                drawPackedRect(62206279091552264L);
                drawScrollArrow(true);
                popTransform();
            }

            if (board != null && Board.isBusy()) {
                drawPackedRect(62207176739717128L);
                drawScrollArrow(false);
                popTransform();
            }
        }
    }

    public static final void drawBoardOverlay() {
        Board board;
        if ((board = currentBoard()) != null) {
            drawPackedRect(6756421655855159L);
            board.draw(graphics);
            popTransform();
            drawBusyIndicator();
        }
    }

    public static final void fillArea(long value, int colour) {
        drawPackedRect(value);
        fillScreen(colour);
        popTransform();
    }

    private static final void drawBottomLine(long value, int colour) {
        drawPackedRect(value);
        graphics.setColor(colour);
        drawRect(graphics, 0, screenHeight - 1, screenWidth - 1, 0);
        popTransform();
    }

    private static final void drawBorder(long value, int colour) {
        drawPackedRect(value);
        graphics.setColor(colour);
        drawRect(graphics, 0, 0, screenWidth, screenHeight);
        popTransform();
    }

    private static final void fillGradient(long value, int colour, int colour2) {
        drawPackedRect(value);
        drawGradientBackground(false, colour, colour2);
        popTransform();
    }

    public static final void drawFrame(boolean flag) {
        fillArea(1065152217089L, 9226794);
        drawBottomLine(1408388496621580L, 9226794);
        fillGradient(4786083936010241L, 9226794, 4221986);
        if (!flag) {
            fillArea(1408440049008641L, 2576797);
            drawBottomLine(59673738740039685L, 2576797);
            fillArea(61081109329805313L, 2576797);
            drawBottomLine(57703482622672903L, 1519709);
            drawBorder(57703516982411271L, 1519709);
            fillArea(59673803166318593L, 1519709);
            fillArea(59673871885795329L, 1519709);
            fillArea(1142477029377L, 2576797);
            fillArea(1408594667831297L, 2114433);
            drawBorder(59673919128666117L, 2114433);
            fillArea(61081315488235521L, 2114433);
        }
        fillArea(1219771039745L, 1137629);
        drawBorder(1408598950019084L, 1137629);
        fillGradient(4786350223982593L, 1137629, 1325171);
    }

    public static final void drawTitleBackground() {
        drawPackedRect(115979845672L);
        drawPackedRect(9851740149645322L);
        drawGradientLine(0, 0, screenWidth, screenHeight, 1978652, 3510315);
        popTransform();
        fillGradient(12666532878548993L, 3510315, 1978908);
        fillArea(124555689985L, 1388123);
        drawBorder(7037003267833872L, 1388123);
        drawBottomLine(563151817342983L, 1387344);
        fillGradient(2533472374030337L, 1387344, 1075199);
        fillArea(283468431361L, 1059154);
        drawBottomLine(2533515309219850L, 1059154);
        fillGradient(5348260795187201L, 1059154, 873423);
        popTransform();
    }

    public static final void drawPage(boolean flag) {
        if (!flag) {
            drawFrame(false);
        }

        drawPageBody(flag);
    }

    public static final void drawSoftKeys() {
        drawPackedRect(1279915982870L);
        fillScreen(0);
        drawPackedRect(2534559000166418L);
        drawText(0, leftSoftKeyText(), 36);
        drawText(0, rightSoftKeyText(), 40);
        popTransform();
        popTransform();
    }

    public static final void drawStatusText(String text) {
        if (text == null) {
            return;
        }

        drawPackedRect(7600747802918931L);
        drawText(2, text, 36);
        popTransform();
    }

    public static final void drawBusyIndicator() {
        Board board;
        // Shown only while a board exists and is either not done or still busy.
        if ((board = currentBoard()) != null && (!board.isDone() || Board.isBusy())) {
            drawPackedRect(32370893632765955L);
            int phase;
            // Folds the 4000 ms cycle into a triangle wave that rises 0..2000 and falls back. For
            // example, 3000 becomes 1000. The three squares therefore pulse between the two
            // colours.
            if ((phase = animationTime() % 4000) > 2000) {
                phase = 4000 - phase;
            }

            graphics.setColor(blendColor(2000, phase, 16777215, 7829367));
            // Three squares of side screenHeight are placed one pixel apart, at x = 0, h+1 and
            // 2h+2.
            fillRect(graphics, 0, 0, screenHeight, screenHeight);
            fillRect(graphics, screenHeight + 1, 0, screenHeight, screenHeight);
            fillRect(graphics, 2 * screenHeight + 2, 0, screenHeight, screenHeight);
            popTransform();
        }
    }

    public static final void drawHeader(String caption) {
        drawPackedRect(3096233335324695L);
        drawSprite(graphics, 6, 12, 11);
        popTransform();
        drawPackedRect(10414595620995087L);
        drawText(2, caption, 36);
        popTransform();
        drawPackedRect(44473067800035343L);
        drawText(0, secondaryText(), 40);
        popTransform();
    }

    public static final void drawRaceScreen() {
        if (isFullRedraw()) {
            clearHeader();
            drawSoftKeys();
        }

        drawHudBar(true);
        renderMap(true);
        drawRaceOverlay();
        if (debugView) {
            drawPackedRect(563065933005071L);
            drawText(1, new StringBuffer().append(player.getCellX()).append(",").append(player.getCellY()).toString(), 0);
            popTransform();
        }
    }

    public static final void clearHeader() {
        drawPackedRect(15728960L);
        fillScreen(0);
        popTransform();
    }

    public static final void showMessageById(int id) {
        showMessage(getPageName(id), true);
    }

    public static final void clearPanel() {
        drawPackedRect(914843762689L);
        fillScreen(0);
        popTransform();
    }

    public static final void showMessage(String text, boolean flag) {
        if (isFullRedraw()) {
            clearHeader();
            drawHudBar(false);
            renderMap(flag);
            drawSoftKeys();
        }

        // The stamp check must come before bitSet is updated. The else branch stores the new stamp
        // first, so the next call with the same stamp takes the cheap path.
        if (!isFullRedraw() && screenStamp() == bitSet) {
            drawPage(true);
        } else {
            bitSet = screenStamp();
            drawPanelBackground();
            clearPanel();
            drawStatusText(text);
            drawPage(false);
        }
    }

    public static final void showResultById(int id) {
        showResult(getPageName(id));
    }

    public static final void showResult(String text) {
        if (isFullRedraw()) {
            drawHudBar(false);

            renderMap(true);
            drawSoftKeys();
        }

        drawPanelBackground();
        clearPanel();
        drawStatusText(text);
        drawFrame(true);
        drawPackedRect(6756421655855159L);
        if (lapTarget != -1) {
            // Starting value of the count-up. When finishState is 2 the start equals primaryValue,
            // so the gap passed to sinScaled is zero. Otherwise the count-up starts baseTime +
            // penaltyTime below it.
            int offsetA = primaryValue() + (finishState == 2 ? 0 : -(baseTime + penaltyTime));
            // The angle runs 0..90 as elapsed time goes from 300 to 1800 ms, and it is clamped
            // outside that range. For example, 1050 ms gives 45.
            String text1 = formatPrimary(offsetA + sinScaled(90 * (maxInt(300, minInt(1800, elapsedTime())) - 300) / 1500, primaryValue() - offsetA));
            setTemplate(getPageName(finishState == 2 ? 159 : 156));
            replaceTokens(textBuffer, 1, text1);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 1, 20);
        } else {
            // Start of the secondary count-up. When finishState is 2 the start is secondaryValue +
            // lapOffset. Otherwise it is secondaryValue - bonusTime - 2*lapOffset.
            int offsetB = secondaryValue() + bonusTime * (finishState == 2 ? 0 : -1) + lapOffset * (finishState == 2 ? 1 : -2);
            int offsetA = primaryValue() + (finishState == 2 ? 0 : -(baseTime + penaltyTime));
            // The primary value animates over 1950..3450 ms, after the secondary value has
            // finished over 300..1800 ms. The two never move at the same time.
            int offsetX = sinScaled(90 * (maxInt(1950, minInt(3450, elapsedTime())) - 1950) / 1500, primaryValue() - offsetA);
            int offsetY = sinScaled(90 * (maxInt(300, minInt(1800, elapsedTime())) - 300) / 1500, secondaryValue() - offsetB);
            String text1 = formatPrimary(offsetA + offsetX);
            String text2 = formatSecondary(offsetB + offsetY);
            setTemplate(getPageName(155));
            replaceTokens(textBuffer, 1, text1);
            // Token 1 receives the primary text and token 0 the secondary text in template 155.
            replaceTokens(textBuffer, 0, text2);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 1, 20);
        }

        popTransform();
    }

    public static final void showOverlayById(int id, boolean flag) {
        showOverlay(getPageName(id), flag);
    }

    public static final void showMapOverlayById(int id) {
        showOverlay(getPageName(id), true);
    }

    public static final void showOverlay(String text, boolean flag) {
        if (isFullRedraw()) {
            clearHeader();
            drawHudBar(false);
            renderMap(flag);
            drawPanelBackground();
            clearPanel();
            drawStatusText(text);
            drawFrame(true);
            drawSoftKeys();
        }

        drawBoardOverlay();
    }

    public static final void showMenuById(int id, boolean flag) {
        showMenu(getPageName(id), flag);
    }

    public static final void showMenu(String text, boolean flag) {
        if (isFullRedraw()) {
            drawMenuBackground();
            drawSoftKeys();
            drawMenuHeader();
        }

        drawMenuItems();
        drawMenuSelection();
        if (flag) {
            drawMenuArrows();
        }

        drawStatusText(text);
        // Same stamp caching as showMessage. The list panel and frame are redrawn only when the
        // stamp changed or a full redraw is pending.
        if (!isFullRedraw() && screenStamp() == bitSet) {
            drawPage(true);
        } else {
            bitSet = screenStamp();
            drawListPanel(true);
            drawPage(false);
        }
    }

    public static final void redrawMenuById(int id) {
        redrawMenu();
    }

    public static final void redrawMenu() {
        if (isFullRedraw()) {
            drawMenuBackground();
            drawSoftKeys();
            drawMenuHeader();
            drawListPanel(true);
            drawSoftKeys();
            drawFrame(true);
        }

        drawMenuItems();
        drawMenuSelection();
        drawMenuArrows();
        drawBoardOverlay();
    }

    public static final void showListById(int id) {
        showList(getPageName(id));
    }

    public static final void showList(String text) {
        if (isFullRedraw()) {
            drawMenuBackground();
            drawHeader(text);
        } else {
            drawMenuBackground();
            drawHeader(text);
        }

        drawMenuFrame();
        drawListItems();
        drawListSelection();
        if (!isFullRedraw() && screenStamp() == bitSet) {
            drawPage(true);
        } else {
            bitSet = screenStamp();
            drawListPanel(false);
            drawPage(false);
            drawSoftKeys();
        }
    }

    public static final void showListWithDetail(String text, String text2) {
        if (isFullRedraw()) {
            drawMenuBackground();
            drawHeader(text);
            drawListPanel(false);
            drawFrame(true);
            drawSoftKeys();
        } else {
            drawMenuBackground();
            drawHeader(text2);
        }

        drawMenuFrame();
        drawListItems();
        drawListSelection();
        drawStatusText(text2);
        drawBoardOverlay();
    }

    public static final void showDialogById(int id) {
        showDialog(getPageName(id));
    }

    public static final void showDialog(String text) {
        if (isFullRedraw()) {
            drawMenuBackground();
            drawMenuFrame();
            drawListPanel(false);
            drawPageTitle(text);
            drawList(false);
            drawSoftKeys();
        }
    }

    public static final void showScrollableList() {
        if (isFullRedraw()) {
            clearHeader();
            drawMenuBackground();
            drawMenuHeader();
            drawMenuFooterArt();
            drawSoftKeys();
        }

        drawMenuItems();
        drawMenuSelection();
        drawList(true);
    }

    public static final void drawHudScreen() {
        drawPackedRect(15728960L);
        if (isFullRedraw()) {
            fillScreen(0);
        }

        drawHud(!isFullRedraw(), true);
        popTransform();
    }

    public static int optionState(int itemId) {
        String text;
        // Option rows are recognised by comparing their label with pages 37 and 38. Any other item
        // yields 0.
        if ((text = itemLabel(itemId)).equals(getPageName(37))) {
            return makeArgb(1073741824, optionValue(), 11658501);
        }

        if (text.equals(getPageName(38))) {
            return makeArgb(536870912, toggleOption ? 1 : 0, 11658501);
        }

        return 0;
    }

    public static void drawHudScreenAlt() {
        drawPackedRect(15728960L);
        if (isFullRedraw()) {
            fillScreen(0);
        }

        drawHud(!isFullRedraw(), false);
        popTransform();
    }

    public static void paintHudWaiting() {
        drawHudScreen();
    }

    public static void paintSplash() {
        clearHeader();
        drawSoftKeys();
        drawPackedRect(15728960L);
        drawSprite(graphics, 14, 120, 160);
        drawWrappedText(graphics, 0, -4, 240, 320, getPageName(217), 1, 1, 3);
        popTransform();
    }

    public static void paintMenuUntitled() {
        showMenu(null, true);
    }

    public static void paintHudStarting() {
        drawHudScreen();
    }

    public final void onHudStarting() {
        paintHudStarting();
    }

    public static void paintMenu() {
        showMenuById(47, true);
    }

    public static void paintMenuIfRunning() {
        if (isRunning()) {
            showMenuById(47, true);
        }

        drawSoftKeys();
    }

    public static void paintSubMenu() {
        showMenuById(48, true);
    }

    public final void paintBoardDialog() {
        showDialog(dialogText());
    }

    public final void onRecordList() {
        paintRecordList();
    }

    public static void paintRecordList() {
        showScrollableList();
    }

    public final void paintBoardNotice() {
        showDialog(dialogText());
    }

    public static void paintNoticeOpening() {
        showDialogById(49);
    }

    public static void paintNoticeClosing() {
        showDialogById(49);
    }

    public static void paintNoticeWaiting() {
        showDialogById(49);
    }

    public static void paintNoticeRetrying() {
        showDialogById(49);
    }

    public static void paintNoticeFailed() {
        showDialogById(49);
    }

    public static void paintNoticeDone() {
        showDialogById(49);
    }

    public static void paintMenuRedraw() {
        redrawMenu();
    }

    public static void paintMenuEntering() {
        redrawMenuById(47);
    }

    public static void paintMenuLeaving() {
        redrawMenuById(47);
    }

    public static void paintHudPaused() {
        drawHudScreen();
    }

    public static void paintMenuOpening() {
        redrawMenuById(47);
    }

    public static void paintMenuClosing() {
        redrawMenuById(47);
    }

    public static void paintHudResuming() {
        drawHudScreen();
    }

    public static void paintMenuChanging() {
        redrawMenuById(47);
    }

    public static void paintWarningDialog() {
        showDialogById(50);
    }

    public static void paintWarningNotice() {
        showDialogById(50);
    }

    public static void paintHudStopped() {
        drawHudScreen();
    }

    public final void onHudStopped() {
        paintHudStopped();
    }

    public static void paintOverlayUntitled() {
        showOverlay(null, true);
    }

    public static void paintMenuDetail() {
        showMenuById(51, true);
    }

    public final void paintSelection() {
        // Must be computed before showMenu, because showMenu stores the current stamp in bitSet.
        // Checked afterwards, the comparison would always match and the info panel would never be
        // drawn.
        int changed = !isFullRedraw() && screenStamp() == bitSet ? 0 : 1;
        showMenu(null, false);
        if (changed != 0) {
            drawSelectionInfo();
        }
    }

    public final void paintSelectionConfirm() {
        int changed = !isFullRedraw() && screenStamp() == bitSet ? 0 : 1;
        showMenu(null, false);
        if (changed != 0) {
            drawSelectionInfo();
        }
    }

    /**
     * Fills the selection panel from table 14 for the selected entry. Column 0 is formatted as a
     * stat for token 1, and column 2 offsets the page id from 206 for token 0.
     */
    private static void drawSelectionInfo() {
        drawPackedRect(5911502804746317L);
        fillScreen(0);
        int entry = entryIndex(selectedIndex);
        String text = formatStat(tableValue(14, entry, 0));
        setTemplate(getPageName(149));
        replaceTokens(textBuffer, 0, getPageName(206 + tableValue(14, entry, 2)));
        replaceTokens(textBuffer, 1, text);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 1, 20);
        popTransform();
    }

    public static void paintMenuExtra() {
        showMenuById(53, true);
    }

    public static void paintRecordListOpening() {
        showScrollableList();
    }

    public static void paintRecordListClosing() {
        showScrollableList();
    }

    public static void paintMenuRefresh() {
        redrawMenu();
    }

    public static void paintHudFinishing() {
        drawHudScreen();
    }

    public static void paintHudFinished() {
        drawHudScreen();
    }

    public static void paintHudCrashed() {
        drawHudScreen();
    }

    public final void onHudCrashed() {
        paintHudCrashed();
    }

    public static void paintHudRespawning() {
        drawHudScreen();
    }

    public static void paintHudOverlay() {
        drawHudScreen();
    }

    public final void onHudOverlay() {
        paintHudOverlay();
    }

    public static void paintHudReplay() {
        drawHudScreen();
    }

    public final void onHudOverlayEntering() {
        paintHudOverlay();
    }

    public static void paintHudSpectating() {
        drawHudScreen();
    }

    public final void onHudOverlayLeaving() {
        paintHudOverlay();
    }

    public static void paintListPage() {
        showListById(54);
    }

    public static void paintFirstRecordPage() {
        showListById(55);
        // The record line is drawn only when a first record exists. The third-record page below
        // always draws its line.
        if (hasFirstRecord()) {
            drawStatusText(formatSecondary(firstRecord()));
        }
    }

    public static void paintFirstRecordDetail() {
        showListWithDetail(getPageName(55), formatSecondary(firstRecord()));
    }

    public static void paintListPageNext() {
        showListById(56);
    }

    public static void paintSecondRecordPage() {
        showListById(57);
        if (hasSecondRecord()) {
            drawStatusText(formatSecondary(secondRecord()));
        }
    }

    public static void paintSecondRecordDetail() {
        showListWithDetail(getPageName(57), formatSecondary(secondRecord()));
    }

    public static void paintThirdRecordPage() {
        showListById(58);
        drawStatusText(formatSecondary(thirdRecord()));
    }

    public static void paintThirdRecordDetail() {
        showListWithDetail(getPageName(54), formatSecondary(thirdRecord()));
    }

    public static void paintListDetailEmpty() {
        showListWithDetail(getPageName(54), null);
    }

    public static void paintListDetailBlank() {
        showListWithDetail(getPageName(54), null);
    }

    public static void paintRaceWithWarning() {
        drawRaceScreen();
        // Shows the warning sprite during the first 500 ms of elapsed time, and only if no warning
        // has started or it started less than 1000 clock units ago. With raceType -1 it is never
        // shown.
        if (raceType != -1 && elapsedTime() < 500 && (warningStartTime == 0 || clock.time - warningStartTime < 1000)) {
            drawPackedRect(563065933005071L);
            drawSpriteFrame(graphics, 146, screenWidth, 0, 3);
            popTransform();
        }
    }

    public final void onRaceWithWarning() {
        paintRaceWithWarning();
    }

    public static void paintRace() {
        drawRaceScreen();
    }

    public static void paintRaceOverlay() {
        showOverlayById(59, true);
    }

    public static void paintRaceRunning() {
        drawRaceScreen();
    }

    /**
     * highScores and the track name pages, starting at 199, are both indexed by track. The result
     * is a String copy, so it stays valid when textBuffer is refilled by the next template.
     */
    public static String trackRecordText(int track) {
        String text = formatPrimary(highScores[track]);
        setTemplate(getPageName(157));
        replaceTokens(textBuffer, 0, getPageName(199 + track));
        replaceTokens(textBuffer, 1, text);
        return textBuffer.toString();
    }

    public final void paintTrackRecordOpening() {
        showOverlay(trackRecordText(selectedTrack), true);
    }

    public final void paintTrackRecordClosing() {
        showOverlay(trackRecordText(selectedTrack), true);
    }

    public final void paintTrackRecordNew() {
        showOverlay(trackRecordText(selectedTrack), true);
    }

    public final void paintTrackRecordBest() {
        showOverlay(trackRecordText(selectedTrack), true);
    }

    public final void paintTrackRecordSaved() {
        showOverlay(trackRecordText(selectedTrack), true);
    }

    public final void paintTrackRecordMessage() {
        showMessage(trackRecordText(selectedTrack), true);
    }

    public final void paintTrackRecordDone() {
        showOverlay(trackRecordText(selectedTrack), true);
    }

    public static void paintRaceCountdown() {
        drawRaceScreen();
        drawPackedRect(563065933005071L);
        // Clamps the seconds left to 0..3, and the frame is 3 - shown. With 2500 ms left this
        // gives frame 0, and with 500 ms frame 2. Java division truncates toward zero, so -500
        // still gives frame 2 and only -1000 or less reaches frame 3.
        int shown = maxInt(0, minInt(countdownTime() / 1000 + 1, 3));
        drawSpriteFrame(graphics, 146, screenWidth, 0, 3 - shown);
        popTransform();
    }

    public static void paintRaceEnding() {
        drawRaceScreen();
    }

    public static void paintResultLap() {
        showResultById(60);
    }

    public static void paintResultRace() {
        showResultById(61);
    }

    public static void paintOverlayPaused() {
        showOverlay(null, true);
    }

    public static void paintOverlayWaiting() {
        showOverlay(null, true);
    }

    public static void paintOverlayResuming() {
        showOverlay(null, true);
    }

    public static void paintMapOverlay() {
        showMapOverlayById(62);
    }

    public static void paintFinalDialog() {
        showDialogById(63);
    }

    public static void paintHudIdle() {
        drawHudScreen();
    }

    public static void paintHudReady() {
        drawHudScreen();
    }

    public final void onHudReady() {
        paintHudReady();
    }

    public static void paintHudGo() {
        drawHudScreen();
    }

    public static void paintHudLap() {
        drawHudScreen();
    }

    public static void paintHudLastLap() {
        drawHudScreen();
    }

    public static void paintOverlayLap() {
        showOverlay(null, true);
    }

    public static void paintOverlayLastLap() {
        showOverlay(null, true);
    }

    public static void paintHudFinal() {
        drawHudScreen();
    }

    public static void paintMessage() {
        showMessageById(64);
    }

    public static void paintMessageIfRunning() {
        if (isRunning()) {
            showMessageById(64);
        }

        drawSoftKeys();
    }

    public static void paintOverlayFinishing() {
        showOverlay(null, true);
    }

    public static void paintOverlayFinished() {
        showOverlay(null, true);
    }

    public static void paintOverlayResults() {
        showOverlay(null, true);
    }

    // Minimap colour for each track cell kind.
    private static int cellColor(int kind) {
        switch (kind) {
            case 1 -> {
                return 3361885;
            }
            case 2 -> {
                return 4941946;
            }
            case 3, 4, 5, 6, 7, 8 -> {
                return 1979458;
            }
            case 9 -> {
                return 4030120;
            }
            case 10 -> {
                return 3361885;
            }
            case 11 -> {
                return 6395235;
            }
            case 12 -> {
                return 4941946;
            }
            case 13, 41 -> {
                return 2177609;
            }
            case 14, 15, 16, 17, 18, 19, 20, 21 -> {
                return 3361885;
            }
            case 22, 23, 24, 25, 35, 36 -> {
                return 4941946;
            }
            case 26, 27, 28, 29, 30, 31 -> {
                return 3361885;
            }
            case 32, 33, 34 -> {
                return 3361885;
            }
            case 37, 38 -> {
                return 3361885;
            }
            case 39, 40, 43, 44, 45, 46 -> {
                return 4941946;
            }
            case 42, 59 -> {
                return 1979458;
            }
            case 47, 48, 49, 50 -> {
                return 3361885;
            }
            case 51, 52, 53, 54 -> {
                return 4941946;
            }
            case 55, 56, 57, 58 -> {
                return 3361885;
            }
            default -> {
                return 0;
            }
        }
    }

    /**
     * Draws a 120x120-cell track map. With flag set, only the frame is drawn on a full redraw.
     */
    private final void drawMiniMap(boolean flag) {
        int offset = 0;
        // Always 1, so the map is 120 px square. Its origin is (236-120)/2 = 58 and (271-120)/2 =
        // 75, and markers are 3 px.
        int scale = minInt(1, 2);
        int sizeX = 120 * scale;
        int sizeY = 120 * scale;
        int originX = (236 - sizeX) / 2;
        int originY = (271 - sizeY) / 2;
        int markerSize = maxInt(scale, 3);
        drawPackedRect(563065933005071L);
        Graphics graphics = Main.graphics;
        // The border is 3 px of one colour with a 2 px inner band over it. Cells and racer markers
        // are repainted only on a full redraw.
        if (isFullRedraw()) {
            graphics.setColor(6259352);
            fillRect(Main.graphics, originX - 3, originY - 3, sizeX + 6, sizeY + 6);
            graphics.setColor(1979458);
            fillRect(Main.graphics, originX - 2, originY - 2, sizeX + 4, sizeY + 4);
            if (flag) {
                // The early return closes the region first, keeping drawPackedRect and
                // popTransform balanced.
                popTransform();
                return;
            }

            for (int cellX = 0; cellX < 120; ++cellX) {
                for (int cellY = 0; cellY < 120; ++cellY) {
                    graphics.setColor(cellColor(cellKind(cellX, cellY)));
                    fillRect(Main.graphics, originX + cellX * scale, originY + cellY * scale, scale, scale);
                }
            }

            // Requires at least nine actors. Markers 0..4 are red, 5..7 blue and 8 green, each
            // centred by subtracting markerSize/2.
            for (int i = 0; i < 9; ++i) {
                if (i <= 4) {
                    graphics.setColor(16711680);
                } else if (i <= 7) {
                    graphics.setColor(255);
                } else {
                    graphics.setColor(65280);
                }

                fillRect(Main.graphics, originX + actors[i].getCellX() * scale - markerSize / 2, originY + actors[i].getCellY() * scale - markerSize / 2, markerSize, markerSize);
            }
        }

        int cellX = player.getCellX();
        int cellY = player.getCellY();
        // Blinks every 300 ms. The off phase repaints the cell's own colour, so the marker is
        // erased without a full redraw.
        if (animationTime() / 300 % 2 == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(cellColor(cellKind(cellX, cellY)));
        }

        fillRect(Main.graphics, originX + cellX * scale - markerSize / 2, originY + cellY * scale - markerSize / 2, markerSize, markerSize);
        popTransform();
    }

    public final void paintMiniMapFrame() {
        if (isFullRedraw()) {
            clearHeader();
            drawHudBar(false);
            renderMap(true);
            drawSoftKeys();
        }

        drawMiniMap(true);
    }

    public final void paintMiniMap() {
        if (isFullRedraw()) {
            clearHeader();
            drawHudBar(false);
            renderMap(true);
            drawSoftKeys();
        }

        drawMiniMap(false);
    }

    public static void paintOverlayClosing() {
        showOverlay(null, true);
    }

    public static void paintOverlayClosed() {
        showOverlay(null, true);
    }
}
