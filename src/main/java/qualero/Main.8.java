package qualero;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.Board;
import unnamed.AiCar;
import unnamed.Clock;
import unnamed.Cell;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int frameRate = 60;
    public static Main app;
    public static Graphics graphics;
    public static int screenHeight;
    public static int screenWidth;
    public static final int[] keyStates = new int[11];
    private static int musicVolume = 3;
    private static int soundVolume = 3;
    public static final String[] texts = new String[228];
    public static final byte[] resourceData;
    private static int loaderStage;
    private static boolean loaderDone;
    private static int loaderProgress;
    private static int loaderTotal;
    private static int splashTimer;
    private static int splashFrame;
    private static byte[] settingsData;
    private static boolean settingsDirty;
    private static byte[][] recordData;
    private static byte[][] resourceChunks;
    private static Font[] fonts;
    public static String statusText;
    public static int statusTimer;
    private static int frameCount;
    private static long frameStart;
    private static long lastFrameTime;
    private static long pauseTime;
    private static long totalPaused;
    private static long lastTick;
    private static long tickDelta;
    private static int viewX;
    private static int viewY;
    private static int viewZoom;
    public static int[][] colorTable;
    private static int[] intTable;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int menuIndex;
    private static int menuCount;
    private static final Board[] boards;
    private static short[] mapTiles;
    private static char lastChar;
    private static int charIndex;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int bestTime2;
    private static Thread[] threads;
    private static Image[] images;
    private static int imageCount;
    private static int imageIndex;
    private static boolean imagesLoaded;
    private static long[] timers;
    private static int[] timerIds;
    private static final Clock frameClock;
    private static int soundId;
    private static int soundLoop;
    private static int[] arrayA;
    private static int[] arrayB;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static boolean touchDown;
    private static boolean touchMoved;
    private static boolean touchReleased;
    private static Board activeBoard;
    private static int boardIndex;
    private static int boardSize;
    private static boolean drawnLastFrame;
    private static boolean paused;
    private static boolean muted;
    private static boolean vibrate;
    private static int pauseIndex;
    private static int[] scoreDigits;
    private static Cell cursorCell;
    private static boolean cellsReady;
    private static byte[] cellData;
    private static Cell[] sprites;
    private static byte gameMode;
    private static int lastScore;
    private static boolean soundEnabled;
    private static String cachedNumber;
    public static AiCar player;
    public static boolean competing;
    public static int activeIndex;
    public static StringBuffer textBuffer;
    public static final Clock clock;
    public static boolean textDirty;
    public static int elapsedSeconds;
    public static AiCar[] actors;
    public static int[] buttonXs;
    public static boolean buttonsReady;
    public static int currentLevel;
    private static int dirtyCount2;
    public static final int[] colorTable2;
    public static final int[] animTable;
    public static final int[] bonusRatio;
    public static int pendingSlot;
    public static int hitCount;
    public static int playerSlotIndex;
    public static byte pickedType;
    public static int cursor;
    /**
     * Holds 1, -1 or 0 per level 0 to 4, as set by updatePlayerStates. getPlayerStatusText and
     * isPlayerIdle read it.
     */
    public static byte[] levelTrend;
    public static int[] highScores;
    public static int carIndex;
    // Four slots of eight bytes each; byte 6 marks an active slot.
    private static byte[] slotData;
    public static final int[] winLimits;
    public static AiCar[] activePlayers;
    public static int activeCount;
    public static Cell[] cards;
    public static int cardCount;
    public static int bonusCount;
    public static int chainCount;
    public static int hintCount;
    public static int cursorLeft;
    public static int stageMultiplier;
    public static int activeCount2;
    public static int difficulty;
    public static byte[] levelSeeds;
    public static byte[] levelWins;
    public static int creditsBase;
    public static int bestStreak;
    public static int cameraMode;
    public static int lastMillis;
    public static int dirtyCount;
    public static int bonusTimer;
    private static char[] charBuffer;
    public static int bonusScore;

    /**
     * Guarded by buttonsReady so the actors are removed only once.
     */
    public static final void releaseAllPlayers() {
        if (Main.buttonsReady) {
            for (int i = 0; i < Main.actors.length; i++) {
                Main.actors[i].remove();
            }
            Main.buttonsReady = false;
            Main.currentLevel = -1;
        }
    }

    public static final boolean isNear(final Cell card) {
        return Main.areAdjacent(Main.player, card);
    }

    public static final boolean areAdjacent(final Cell first, final Cell second) {
        // Both tile distances must be at most 2, so a diagonal offset of (2, -2) still counts as
        // adjacent.
        if (Main.absInt(first.tileX() - second.tileX()) <= 2 && Main.absInt(first.tileY() - second.tileY()) <= 2) {
            return true;
        }
        return false;
    }

    public static final boolean isTimedOut() {
        // This is true once 1500 clock units have passed since dirtyCount2 was stamped.
        // dispatchPendingAction restamps it for indices 0 to 7 but not for 8.
        if (Main.buttonsReady && Main.clock.time > Main.dirtyCount2 + 1500) {
            return true;
        }
        return false;
    }

    /**
     * Scans actors 0 to 8, so actors must hold at least 9 entries. currentLevel ends at the first
     * one near the player, or -1.
     */
    public static final void findTimedOutPlayer() {
        if (isTimedOut()) {
            Main.currentLevel = -1;
            for (int i = 0; i < 9; ++i) {
                final AiCar car;
                if (isNear(car = Main.actors[i])) {
                    Main.currentLevel = i;
                    return;
                }
            }
        }
    }

    public static void checkPendingAction() {
        dispatchPendingAction();
    }

    /**
     * Indices 0 to 4, 5 to 7 and 8 each send a different key code. It returns false for -1 or any
     * other value.
     */
    public static final boolean dispatchPendingAction() {
        if (Main.currentLevel != -1) {
            if (Main.currentLevel >= 0 && Main.currentLevel <= 4) {
                Main.dirtyCount2 = Main.clock.time;
                pressKey(57);
                return true;
            }
            if (Main.currentLevel >= 5 && Main.currentLevel <= 7) {
                Main.dirtyCount2 = Main.clock.time;
                pressKey(56);
                return true;
            }
            if (Main.currentLevel == 8) {
                pressKey(55);
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in order: a reached win limit, then a score above highScore * bonusRatio /
     * 100, set 1. A score below highScore * colorTable2 / 100 sets -1, stored as byte 255.
     * Otherwise the entry stays 0. The reset at the top makes each |= act as a plain assignment.
     */
    public static final void updatePlayerStates() {
        for (int i = 0; i < 5; ++i) {
            Main.levelTrend[i] = 0;
            if (Main.levelWins[i] >= Main.winLimits[i]) {
                final byte[] trend = Main.levelTrend;
                final int n = i;
                trend[n] |= 0x1;
            } else if (getScore() > Main.highScores[i] * Main.bonusRatio[i] / 100) {
                final byte[] trend2 = Main.levelTrend;
                final int n2 = i;
                trend2[n2] |= 0x1;
            } else if (getScore() < Main.highScores[i] * Main.colorTable2[i] / 100) {
                final byte[] trend3 = Main.levelTrend;
                final int n3 = i;
                trend3[n3] |= (byte)255;
            }
        }
    }

    public static final void resetBudgets() {
        if (isScoreAboveLimit()) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            Main.highScores[i] = tableValue(12, i, 0) - 20 + randomInt(40) + 1;
        }
        updatePlayerStates();
    }

    public static boolean hasTwoOrMoreReady() {
        if (countSlots(true) > 1) {
            return true;
        }
        return false;
    }

    public static boolean isPlayerIdle() {
        if (Main.levelTrend[Main.currentLevel] == 0) {
            return true;
        }
        return false;
    }

    public static boolean hasLargeReserve() {
        // Credits must exceed twice the bet strictly, and no pick may be held.
        if (getCredits() > Main.pendingSlot * 2 && Main.playerSlotIndex == -1) {
            return true;
        }
        return false;
    }

    public static boolean hasEnoughReserve() {
        if (getCredits() >= Main.pendingSlot) {
            return true;
        }
        return false;
    }

    /**
     * Returns base scaled by a factor that moves only a third of the way from 100 toward target,
     * rounded down to a multiple of divisor. Target is 100 * highScore / score, capped at
     * animTable for the level, and stays at that cap when the score is zero or less. For example,
     * target 160 gives factor 120 and target 40 gives factor 80; base 45 with factor 120 gives 54,
     * which becomes 50 for divisor 10.
     */
    private static final int computeAdjustedTarget(final int base, final int divisor) {
        final int highScore = Main.highScores[Main.currentLevel];
        int target = Main.animTable[Main.currentLevel];
        if (getScore() > 0) {
            target = 100 * highScore / getScore();
        }
        if (target > Main.animTable[Main.currentLevel]) {
            target = Main.animTable[Main.currentLevel];
        }
        int factor;
        if (target > 100) {
            factor = (target - 100) / 3 + 100;
        }
        else {
            factor = 100 - (100 - target) / 3;
        }
        final int adjusted;
        // Subtracting the remainder rounds toward zero, so a negative adjusted value rounds up
        // rather than down. Divisor must not be zero.
        return (adjusted = base * factor / 100) - adjusted % divisor;
    }

    public static void saveCurrentSlot() {
        Main.carIndex = Main.playerSlotIndex;
    }

    public static void initPlayerStats() {
        Main.creditsBase = 0;
        Main.bestStreak = 0;
        Main.cursor = 0;
        Main.playerSlotIndex = -1;
        Main.pickedType = -1;
        // This is 45 adjusted and rounded down to tens. Level 4 then gets 1.5 times that.
        Main.hitCount = computeAdjustedTarget(45, 10);
        if (Main.currentLevel == 4) {
            Main.hitCount = Main.hitCount * 3 / 2;
        }
        // The bet is rounded down to hundreds.
        Main.pendingSlot = computeAdjustedTarget(tableValue(12, Main.currentLevel, 1), 100);
    }

    public static boolean isModeOne() {
        if (Main.difficulty == 1 && Main.playerSlotIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * The pick's type comes from table 16 column 7 and its slot from column 0. It clears the bet
     * and adds 15 to hitCount.
     */
    public static void loadPlayerPick() {
        final int slotType = tableValue(12, Main.currentLevel, 2);
        Main.pickedType = (byte)tableValue(16, slotType, 7);
        Main.playerSlotIndex = tableValue(16, clampNonNegative(slotType), 0);
        Main.pendingSlot = 0;
        Main.hitCount += 15;
    }

    public static void doubleBet() {
        ++Main.cursor;
        Main.pendingSlot *= 2;
    }

    public static boolean isModeTwo() {
        if (Main.difficulty == 2 && Main.playerSlotIndex != -1) {
            return true;
        }
        return false;
    }

    public static boolean canAct() {
        // While the score is still below the level's high score, two doublings are allowed;
        // otherwise only one. cursor counts doublings made by doubleBet.
        final int limit = (Main.highScores[Main.currentLevel] > getScore()) ? 2 : 1;
        if (Main.cursor < limit) {
            return true;
        }
        return false;
    }

    public static boolean canAffordPlay() {
        if (isPlayerBusy()) {
            return false;
        }
        // Refuses unless the offered pick is worth at least 1.5 times the current slot; value * 2
        // must not be below current * 3. It then requires the score to be under 90% of the high
        // score, e.g. high score 100 with score 89 passes and score 90 does not.
        if (getSlotValueAt(clampNonNegative(tableValue(12, Main.currentLevel, 2))) * 2 < getSlotValue() * 3) {
            return false;
        }
        if (Main.highScores[Main.currentLevel] * 9 > getScore() * 10) {
            return true;
        }
        return false;
    }

    public static String buildStatusText2() {
        final String s = formatNumber(Main.pendingSlot);
        resetTextBuffer(getPageName(98 + Main.currentLevel));
        replaceTokens(Main.textBuffer, 0, s);
        return Main.textBuffer.toString();
    }

    public static String getPlayerTitle() {
        return getPageName(93 + Main.currentLevel);
    }

    public static String getPlayerSubtitle() {
        return getPageName(113 + Main.currentLevel);
    }

    public static String getPlayerStatusText() {
        if (Main.levelTrend[Main.currentLevel] < 0) {
            return getPageName(103 + Main.currentLevel);
        }
        return getPageName(108 + Main.currentLevel);
    }

    public static boolean isPlayerBusy() {
        return isSlotActive(tableValue(16, clampNonNegative(tableValue(12, Main.currentLevel, 2)), 0));
    }

    /**
     * With a pick, the current slot is deactivated instead of charging pendingSlot.
     */
    public static void settleBet() {
        if (Main.playerSlotIndex != -1) {
            setSlotActive(Main.carIndex, false);
            return;
        }
        setCredits(getCredits() - Main.pendingSlot);
    }

    /**
     * The layout is 33 bytes: carIndex, then all 32 slot bytes. readState must read them in the
     * same order. The returned value is the next free position.
     */
    public static final int writeState(final byte[] buf, int pos) {
        buf[pos++] = (byte)Main.carIndex;
        System.arraycopy(slotData, 0, buf, pos, 32);
        pos += 32;
        return pos;
    }

    public static final int readState(final byte[] buf, int pos) {
        // carIndex comes back as a signed byte; slot numbers 0 to 3 fit unchanged.
        Main.carIndex = buf[pos++];
        System.arraycopy(buf, pos, Main.slotData, 0, 32);
        pos += 32;
        return pos;
    }

    /**
     * After the zeroing, byte 6 of slot 0 is not 2, so slot 0 becomes the only active slot and the
     * loop stops. selectFirstFreeSlot then makes it current.
     */
    public static final void resetSlots() {
        for (int i = 0; i < Main.slotData.length; ++i) {
            Main.slotData[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            if (Main.slotData[i * 8 + 6] != 2) {
                Main.slotData[i * 8 + 6] = 1;
                break;
            }
        }
        selectFirstFreeSlot();
    }

    public static final boolean isSlotActive(final int slot) {
        if (Main.slotData[slot * 8 + 6] == 1) {
            return true;
        }
        return false;
    }

    public static final void setSlotActive(final int slot, final boolean active) {
        Main.slotData[slot * 8 + 6] = (byte)(active ? 1 : 0);
    }

    public static void refreshSlots() {
        selectFirstFreeSlot();
    }

    /**
     * Leaves carIndex on the first slot whose byte 6 is 1. If no slot is active, carIndex ends at
     * 3.
     */
    public static final void selectFirstFreeSlot() {
        for (int i = 0; i < 4; ++i) {
            Main.carIndex = i;
            if (getSlotField(6) == 1) {
                return;
            }
        }
    }

    public static final byte getSlotField(final int field) {
        return Main.slotData[Main.carIndex * 8 + field];
    }

    public static final void setSlotField(final int field, final byte value) {
        Main.slotData[Main.carIndex * 8 + field] = value;
    }

    public static final void setSlotFieldAt(final int slot, final int field, final byte value) {
        Main.slotData[slot * 8 + field] = value;
    }

    public static boolean hasSpareBudget() {
        if (getUpkeepCost() > getCredits()) {
            return false;
        }
        return isLevelChanged();
    }

    public static final boolean isLevelChanged() {
        if (Main.clipHeight != getSlotField(7)) {
            return true;
        }
        return false;
    }

    public static void selectSlotByIndex() {
        Main.carIndex = findActiveSlotIndex(Main.clipY);
    }

    public static boolean hasAffordableTarget() {
        if (getLevelCost() > getCredits()) {
            return false;
        }
        return isCurrentSlotOk();
    }

    /**
     * Fields 3, 4 and 5 may be raised only from 0 to 1. The other fields may be raised while below
     * 4.
     */
    public static final boolean isCurrentSlotOk() {
        final byte slotValue = getSlotField(Main.bestTime2);
        if (Main.bestTime2 != 3 && Main.bestTime2 != 4 && Main.bestTime2 != 5) {
            if (slotValue < 4) {
                return true;
            }
            return false;
        }
        else {
            if (slotValue < 1) {
                return true;
            }
            return false;
        }
    }

    public static boolean canPayCost() {
        if (getSlotCost() <= getCredits()) {
            return true;
        }
        return false;
    }

    public static final int countSlots(final boolean active) {
        int count = 0;
        for (int i = 0; i < 4; ++i) {
            if (Main.slotData[i * 8 + 6] == (active ? 1 : 0)) {
                ++count;
            }
        }
        return count;
    }

    public static boolean hasTwoOrMoreActive() {
        if (countSlots(true) > 1) {
            return true;
        }
        return false;
    }

    public static boolean hasOpenSlot() {
        if (countSlots(true) < 4) {
            return true;
        }
        return false;
    }

    /**
     * The value is credited before the fields are cleared, because getSlotValue reads them.
     * Afterwards the current slot moves to the first active one.
     */
    public static void collectSlot() {
        setCredits(getCredits() + getSlotValue());
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.carIndex * 8 + i] = 0;
        }
        selectFirstFreeSlot();
    }

    /**
     * Charges the price of the free slot chosen by clipWidth. Then that slot is cleared and marked
     * active as the current slot.
     */
    public static void releaseSlot() {
        setCredits(getCredits() - getSlotCost());
        Main.carIndex = findFreeSlotIndex(Main.clipWidth);
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.carIndex * 8 + i] = 0;
        }
        setSlotField(6, (byte)1);
    }

    public static void setLevelFromSelection() {
        setSlotField(7, (byte)Main.clipHeight);
        setCredits(getCredits() - getUpkeepCost());
    }

    public static void upgradeMode() {
        setSlotField(Main.bestTime2, (byte)(getSlotField(Main.bestTime2) + 1));
        setCredits(getCredits() - getLevelCost());
    }

    public static final int getSlotCost() {
        return tableValue(10, findFreeSlotIndex(Main.clipWidth), 0);
    }

    /**
     * The value is the base price from table 10, column 0, plus, for each of fields 0 to 5, field
     * level times the table 11 weight times the table 10 column 1 percentage / 100; 60% of the
     * total is returned. For example, base 1000 and field 0 at level 2 with weight 50 and
     * percentage 200 adds 200, and 1200 * 60 / 100 gives 720. Each term is truncated separately.
     */
    public static final int getSlotValue() {
        int value = tableValue(10, Main.carIndex, 0);
        for (int i = 0; i < 6; ++i) {
            value += getSlotField(i) * tableValue(11, i, 0) * tableValue(10, Main.carIndex, 1) / 100;
        }
        return value * 60 / 100;
    }

    /**
     * This uses the same formula as getSlotValue, but reads a row of table 16: column 0 picks the
     * table 10 row (negative values clamp to 0) and columns 1 to 6 supply the field levels.
     */
    public static final int getSlotValueAt(final int slot) {
        final int clamped = clampIndex(tableValue(16, slot, 0));
        int value = tableValue(10, clamped, 0);
        for (int i = 0; i < 6; ++i) {
            value += tableValue(16, slot, 1 + i) * tableValue(11, i, 0) * tableValue(10, clamped, 1) / 100;
        }
        return value * 60 / 100;
    }

    /**
     * Scans table 16 rows carIndex * 3 to carIndex * 3 + 2. It returns the row just before the
     * first one worth more than the current slot, but never less than the first row. If no row is
     * worth more, it returns the last row. For carIndex 1 the rows are 3 to 5.
     */
    public static final int findBreakpoint() {
        final int value = getSlotValue();
        final int low = Main.carIndex * 3;
        final int high = Main.carIndex * 3 + 2;
        for (int i = low; i <= high; ++i) {
            if (getSlotValueAt(i) > value) {
                return maxInt(i - 1, low);
            }
        }
        return high;
    }

    public static final int getUpkeepCost() {
        return tableValue(10, Main.carIndex, 2);
    }

    public static final int getLevelCost() {
        return tableValue(11, Main.bestTime2, 0) * tableValue(10, Main.carIndex, 1) / 100;
    }

    public static String buildCostText() {
        final String s = formatNumber(getSlotCost());
        resetTextBuffer(getPageName(126 + findFreeSlotIndex(Main.clipWidth)));
        replaceTokens(Main.textBuffer, 1, s);
        return Main.textBuffer.toString();
    }

    public static String buildUpkeepText() {
        final String s = formatNumber(getUpkeepCost());
        resetTextBuffer(getPageName(141));
        replaceTokens(Main.textBuffer, 0, s);
        return Main.textBuffer.toString();
    }

    public static String buildValueText() {
        final String s = formatNumber(getSlotValue());
        resetTextBuffer(getPageName(130 + Main.carIndex));
        replaceTokens(Main.textBuffer, 1, s);
        return Main.textBuffer.toString();
    }

    public static String buildLevelCostText() {
        final String s = formatNumber(getLevelCost());
        resetTextBuffer(getPageName(134 + Main.bestTime2));
        replaceTokens(Main.textBuffer, 1, s);
        return Main.textBuffer.toString();
    }

    public static void reinitPlayers() {
        releaseRenderer();
        exitGame();
    }

    public static final int clampIndex(int index) {
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    public static final int clampNonNegative(int value) {
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    public static int countActiveSlots() {
        return countSlots(true);
    }

    public static String getTitleForSlot(final int slot) {
        return getHelpText(findActiveSlotIndex(slot));
    }

    /**
     * Returns the slot number of the n-th active slot, counting from 0. The pre-increment sits
     * after && so only active slots advance the count. If fewer than n + 1 slots are active, slot
     * 0 is returned.
     */
    private static final int findActiveSlotIndex(final int n) {
        int index = -1;
        for (int i = 0; i < 4; ++i) {
            if (Main.slotData[i * 8 + 6] == 1 && ++index == n) {
                return i;
            }
        }
        return 0;
    }

    public static int countInactiveSlots() {
        return countSlots(false);
    }

    public static String getTitleForFreeSlot(final int n) {
        return getHelpText(findFreeSlotIndex(n));
    }

    /**
     * This works like findActiveSlotIndex but counts slots whose byte 6 is 0. It also falls back
     * to slot 0.
     */
    private static final int findFreeSlotIndex(final int n) {
        int index = -1;
        for (int i = 0; i < 4; ++i) {
            if (Main.slotData[i * 8 + 6] == 0 && ++index == n) {
                return i;
            }
        }
        return 0;
    }

    public static int getMaxSlots() {
        return 6;
    }

    public static int getSlotLabelColor(final int slot) {
        if (slot != 3 && slot != 4 && slot != 5) {
            return makeArgb(1073741824, getSlotField(slot), 11658501);
        }
        return makeArgb(268435456, getSlotField(slot), 11658501);
    }

    public static String getSlotName(final int i) {
        return getPageName(160 + i);
    }

    public static int getSlotTypeCount() {
        return 5;
    }

    public static int getSlotPrice(final int i) {
        return makeArgb(Integer.MIN_VALUE, 1, tableValue(15, i, 0));
    }

    public static String getSlotDescription(final int i) {
        return getPageName(194 + i);
    }

    /**
     * The layout is 8 bytes: 3 level seeds, then 5 win counts. readLevels must mirror this order.
     */
    public static final int writeLevels(final byte[] buf, int pos) {
        for (int i = 0; i < 3; ++i) {
            buf[pos++] = Main.levelSeeds[i];
        }
        for (int i = 0; i < 5; ++i) {
            buf[pos++] = Main.levelWins[i];
        }
        return pos;
    }

    public static final int readLevels(final byte[] buf, int pos) {
        for (int i = 0; i < 3; ++i) {
            Main.levelSeeds[i] = buf[pos++];
        }
        for (int i = 0; i < 5; ++i) {
            Main.levelWins[i] = buf[pos++];
        }
        return pos;
    }

    public static final void resetLevels() {
        for (int i = 0; i < 3; ++i) {
            Main.levelSeeds[i] = (byte)randomInt(4);
        }
        for (int i = 0; i < 5; ++i) {
            Main.levelWins[i] = 0;
        }
    }

    /**
     * chainCount -1 means no stage is running. The player at index 0 stays; cards and the other
     * active cars are removed.
     */
    public static final void finishRound() {
        if (Main.chainCount != -1) {
            for (int i = 0; i < Main.bonusCount; ++i) {
                if (Main.cards[i].spawned) {
                    Main.cards[i].remove();
                }
            }
            for (int i = 1; i < Main.activeCount; ++i) {
                Main.activePlayers[i].remove();
            }
            Main.chainCount = -1;
            Main.currentLevel = -1;
        }
    }

    public static final void initPlayerArray() {
        Main.activePlayers = new AiCar[4];
    }

    public static final int getStageMultiplier(final int i1) {
        switch (i1) {
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 3;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * activeCount is capped at 4 to fit activePlayers. The array is filled with the player and
     * actors 1 to 3 only on the first call; all three opponents are reset even when fewer cars
     * race.
     */
    public static final void startStage(final int stageIndex, final int startMillis, final int seed, final boolean singleCar, final int offset) {
        Main.hintCount = stageIndex;
        Main.lastMillis = startMillis;
        showToast(null);
        if (singleCar) {
            Main.activeCount = 1;
        }
        else {
            Main.activeCount = tableValue(14, stageIndex, 1) + 1;
        }
        if (Main.activeCount > 4) {
            Main.activeCount = 4;
        }
        Main.cursorLeft = tableValue(14, stageIndex, 0);
        Main.chainCount = tableValue(14, stageIndex, 2);
        Main.bonusCount = levelSize(Main.cursorLeft);
        Main.difficulty = 0;
        Main.activeCount2 = 1;
        Main.cameraMode = 0;
        Main.stageMultiplier = getStageMultiplier(Main.chainCount);
        if (Main.activePlayers[0] == null) {
            Main.activePlayers[0] = Main.player;
            for (int i = 1; i < 4; ++i) {
                Main.activePlayers[i] = Main.actors[i];
            }
        }
        for (int i = 1; i < 4; ++i) {
            Main.activePlayers[i].assignCar(2, 1, -1, 0);
        }
        // A start point with z 0 or 2 spreads the cars along x; any other z spreads them along y.
        final int axis = (levelPointZ(Main.cursorLeft, 0) != 0 && levelPointZ(Main.cursorLeft, 0) != 2) ? 0 : 1;
        // The extra 60 shift applies only with four cars. Then the player sits at -60 and
        // opponents at -180, 60 and 180; with three cars the opponents sit at -120 and 120.
        final int offsetStep = (Main.activeCount % 4 == 0) ? 60 : 0;
        Main.player.prepareRace();
        Main.player.reloadStats();
        queueSprite(levelPointX(Main.cursorLeft, 0), levelPointY(Main.cursorLeft, 0), levelPointZ(Main.cursorLeft, 0), (axis == 0) ? (-offsetStep) : 0, (axis != 0) ? (-offsetStep) : 0);
        for (int i = 1; i < Main.activeCount; ++i) {
            int nextSlot = clampNonNegative(seed);
            int slotType;
            // Stages above 4 derive each opponent's type from the current slot's field 7 plus the
            // car index, modulo 5. Other stages read it from table 12 and table 16.
            if (Main.lastMillis > 4) {
                slotType = (getSlotField(7) + i) % 5;
            }
            else {
                slotType = tableValue(16, clampNonNegative(tableValue(12, Main.lastMillis, 2)), 7);
            }
            // Car 2 starts 3 below seed, floored at 0. Car 3 uses seed rounded up to a multiple of
            // 3, capped at 11. For example, seed 4 gives 4, 1 and 6 for cars 1, 2 and 3.
            if (i == 2) {
                nextSlot = maxInt(seed - 3, 0);
            }
            else if (i == 3) {
                nextSlot = minInt((seed + 2) / 3 * 3, 11);
            }
            // i starts at 1, so car 2 gets offset - 1 and cars 1 and 3 get offset + 1.
            Main.activePlayers[i].setupCar(nextSlot, slotType, (i == 0) ? offset : ((i == 2) ? (offset - 1) : (offset + 1)));
            Main.activePlayers[i].prepareRace();
            int offsetX = 0;
            int offsetY = 0;
            if (axis != 0) {
                if (i == 1) {
                    offsetX = -(120 + offsetStep);
                }
                if (i == 2) {
                    offsetX = 120 - offsetStep;
                }
                if (i == 3) {
                    offsetX = 180;
                }
            }
            else {
                if (i == 1) {
                    offsetY = -(120 + offsetStep);
                }
                if (i == 2) {
                    offsetY = 120 - offsetStep;
                }
                if (i == 3) {
                    offsetY = 180;
                }
            }
            placeSprite(Main.activePlayers[i], levelPointX(Main.cursorLeft, 0), levelPointY(Main.cursorLeft, 0), levelPointZ(Main.cursorLeft, 0), offsetX, offsetY);
        }
    }

    /**
     * Cards beyond bonusCount are marked visited so they never count. lap holds the number of
     * cards still to reach. With keepFirst, card 0 counts as already passed and the highlight
     * starts on card 1. Only the human car with keepFirst spawns the card sprites.
     */
    public static final void layoutPlayers(final AiCar car, final boolean keepFirst) {
        for (int i = 0; i < Main.cardCount; ++i) {
            final boolean present = i < Main.bonusCount;
            car.visited[i] = !present;
            if (present && car.isHuman() && keepFirst) {
                Main.cards[i] = Cell.spawn(Main.app, 8 + levelPointZ(Main.cursorLeft, i), i);
                Main.cards[i].setPosition(levelPointX(Main.cursorLeft, i), levelPointY(Main.cursorLeft, i));
                Main.cards[i].setHighlighted(false);
            }
        }
        if (keepFirst) {
            car.visited[0] = true;
        }
        if (car.isHuman()) {
            Main.cards[keepFirst ? 1 : 0].setHighlighted(true);
        }
        car.lap = (keepFirst ? (Main.bonusCount - 1) : Main.bonusCount);
    }

    public static final boolean isLastCard(final int index) {
        if (Main.player.segment == 0 && Main.player.lap == 1 && index == Main.bonusCount - 1) {
            return true;
        }
        return false;
    }

    public static final void onPlayerArrived(final Cell card) {
        for (int i = 0; i < Main.activeCount; ++i) {
            // A card counts only when it is the car's next checkpoint, index bonusCount - lap, and
            // the car is adjacent to it.
            if (card.checkpointIndex == Main.bonusCount - Main.activePlayers[i].lap && areAdjacent(card, Main.activePlayers[i])) {
                advancePlayer(Main.activePlayers[i], card.checkpointIndex);
            }
        }
    }

    /**
     * Repeated and out-of-order checkpoints are ignored. Cards are spawned with variant 8 + z, so
     * points are 20 + z, or 25 for the finishing card.
     */
    public static final void advancePlayer(final AiCar car, final int index) {
        if (car.visited[index]) {
            return;
        }
        if (index != 0 && !car.visited[index - 1]) {
            return;
        }
        int points = 20 + Main.cards[index].variant - 8;
        car.setTarget(levelPointX(Main.cursorLeft, index), levelPointY(Main.cursorLeft, index), levelPointZ(Main.cursorLeft, index));
        car.visited[index] = true;
        car.lap--;
        if (car.isHuman() && index + 1 < Main.bonusCount && !car.visited[index + 1]) {
            Main.cards[index + 1].setHighlighted(true);
        }
        // When the last card of the final segment is reached, the round ends. In an earlier
        // segment, the cards are laid out again for the next segment, and the human sees the split
        // time since dirtyCount.
        if (car.lap == 0) {
            if (car.segment == 0) {
                endRound(car);
                points = 25;
            }
            else {
                car.segment--;
                layoutPlayers(car, false);
                if (car.isHuman()) {
                    if (car.segment >= 0) {
                        final String s = formatClock(Main.clock.time - Main.dirtyCount);
                        resetTextBuffer(getPageName(151));
                        replaceTokens(Main.textBuffer, 0, s);
                        showToast(Main.textBuffer.toString());
                    }
                    Main.dirtyCount = Main.clock.time;
                }
                if (Main.chainCount == 4) {
                    rescueTrailingPlayer(car.segment + 1);
                }
            }
        }
        else {
            car.updateProgress();
        }
        if (car.isHuman()) {
            Main.cards[index].setHighlighted(false);
            Cell.spawn(Main.app, points, Main.cards[index].slotId);
        }
    }

    /**
     * Acts only when exactly one car has reached minSegment. If that car is the player, the player
     * loses and the round ends; otherwise that car advances its state.
     */
    public static final void rescueTrailingPlayer(final int minSegment) {
        int index = -1;
        for (int i = 0; i < Main.activeCount; ++i) {
            if (Main.activePlayers[i].segment >= minSegment) {
                if (index != -1) {
                    index = -1;
                    break;
                }
                index = i;
            }
        }
        if (index >= 0) {
            if (Main.activePlayers[index] == Main.player) {
                Main.difficulty = 2;
                endRound(Main.player);
                return;
            }
            Main.activePlayers[index].advanceState();
        }
    }

    /**
     * The removed car is rotated to the end of the active part, so the array keeps it for reuse
     * while activeCount shrinks. A car not in the list removes entry 0.
     */
    public static final void removePlayer(final AiCar car, final int reason) {
        int index = 0;
        for (int i = 0; i < Main.activeCount; ++i) {
            if (Main.activePlayers[i] == car) {
                index = i;
                break;
            }
        }
        final AiCar moved = Main.activePlayers[index];
        for (int i = index; i <= Main.activeCount - 2; ++i) {
            Main.activePlayers[i] = Main.activePlayers[i + 1];
        }
        Main.activePlayers[Main.activeCount - 1] = moved;
        Main.activeCount--;
        moved.remove();
        showToast(getPageName(223 + reason));
    }

    /**
     * Picks the smallest non-zero penaltyTimer, which is a finish stamp. It returns null when no
     * car has one. endRound stamps the finishing car before calling this.
     */
    public static final AiCar findFastestPlayer() {
        int best = Integer.MAX_VALUE;
        AiCar fastest = null;
        for (int i = 0; i < Main.activeCount; ++i) {
            if (Main.activePlayers[i].penaltyTimer != 0 && Main.activePlayers[i].penaltyTimer < best) {
                best = Main.activePlayers[i].penaltyTimer;
                fastest = Main.activePlayers[i];
            }
        }
        return fastest;
    }

    public static final void endRound(final AiCar car) {
        car.penaltyTimer = Main.clock.time;
        for (int i = 0; i < Main.bonusCount; ++i) {
            Main.cards[i].setHighlighted(false);
        }
        for (int i = 0; i < Main.activeCount; ++i) {
            Main.activePlayers[i].markStalled();
        }
        // Win or loss is applied only while difficulty is still 0, so a round is scored once.
        if (Main.competing && Main.difficulty == 0) {
            if (car.isHuman()) {
                handleWin();
            }
            else {
                handleLoss();
            }
        }
        int messageId;
        if (!Main.competing) {
            messageId = 153;
        }
        else if (Main.difficulty == 1) {
            messageId = 152;
        }
        else {
            messageId = 150;
        }
        // The reported time is measured from cameraMode.
        final String s = formatClock((findFastestPlayer()).penaltyTimer - Main.cameraMode);
        resetTextBuffer(getPageName(messageId));
        replaceTokens(Main.textBuffer, 0, s);
        showToast(Main.textBuffer.toString());
        pressKey(52);
    }

    public static void loseRound() {
        handleLoss();
    }

    /**
     * Levels 0 to 4 are left as they are. Other values go to rotateSlot before the budgets are
     * rerolled.
     */
    private static final void handleLoss() {
        Main.difficulty = 2;
        if (Main.lastMillis < 0 || Main.lastMillis > 4) {
            rotateSlot(Main.lastMillis);
        }
        resetBudgets();
    }

    private static final void handleWin() {
        Main.difficulty = 1;
        // Only levels 0 to 4 count wins toward winLimits.
        if (Main.lastMillis >= 0 && Main.lastMillis <= 4) {
            final byte[] wins = Main.levelWins;
            final int n = Main.lastMillis;
            ++wins[n];
            refreshSelection();
        }
        else {
            advanceTurn(Main.lastMillis);
        }
        resetBudgets();
    }

    public static final boolean isSessionActive() {
        if (Main.competing && Main.chainCount != -1) {
            return true;
        }
        return false;
    }

    public static boolean isRunning2() {
        return isNotStalled();
    }

    /**
     * This is false only while competing with no stage running.
     */
    public static final boolean isNotStalled() {
        if (Main.competing && !isSessionActive()) {
            return false;
        }
        return true;
    }

    public static void updateSelectedPlayer() {
        Main.player.stop();
    }

}
