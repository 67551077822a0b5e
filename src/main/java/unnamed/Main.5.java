/*
 * Drives a table-driven state machine for a MIDlet game. Each state has rows in lookup tables that
 * name the actions to run on entry, on every update, on leaving and once after the first frame,
 * and which commands appear as soft keys or list items. A key press becomes a command id, which is
 * looked up for the current state in table 4. The entry found there is checked against a
 * condition, dispatched to an action method and then turned into a transition. Painting and
 * updating share static flags: markDirty asks for a frame, paintScreen consumes the request and
 * paints the state, and update runs the once-per-visit work after the first frame. Pause, resume,
 * start and shutdown move appState between 0, 1 and 2 under the shared lock.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state lives in static fields, so the canvas, the timer and the action methods reach it
 * without passing references. The non-static action, condition and paint methods are called
 * through instance.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {
    public static Engine canvas;
    public static Display display;
    public static Main instance;
    /**
     * pauseApp, tick, paint, shutdown and start all synchronize on this monitor, so they never
     * interleave with each other.
     */
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int displayMode;
    public static final Object[] cachedObjects = new Object[6];
    public static final int[] cachedIds = new int[6];
    public static String statusText;
    public String appTitle;
    public int launchMode;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Thread[] workerThreads;
    private static Image[] cachedImages;
    private static int cachedImageCount;
    public static int tickCount;
    // 0 = not started, 1 = running, 2 = paused
    public static volatile int appState;
    private static boolean busy;
    // Per state: bit n set means command n may be shown in that state
    private static long[] longBuf;
    // Per state: selected list index
    private static int[] intBuf;
    /**
     * Clock whose time field is what getTickCount returns; it is paused, resumed and stopped
     * together with appState.
     */
    private static final Clock2 mainEngine = new Clock2();
    private static int currentState;
    /**
     * Command queued by setPendingCommand, or -1 for none; executeCommand clears it at the start
     * of every call.
     */
    private static int pendingCommand;
    /**
     * Command id per soft-key slot, or -128 where the slot is empty. Slots 0 and 5 feed the first
     * label, slots 1 and 3 the second.
     */
    private static int[] keyMap;
    /**
     * Commands of the current state's list in the order they were added; only the first itemCount
     * entries are live.
     */
    private static int[] itemList;
    private static int itemCount;
    /**
     * Tick range read by getProgress; once paintTime reaches timerEnd, update issues command 62.
     */
    private static int timerStart;
    private static int timerEnd;
    /**
     * Tick count at the latest paintScreen call, recorded even when no frame is drawn.
     */
    private static int paintTime;
    /**
     * repaintRequested asks for any frame, fullRepaintRequested builds up until the next frame,
     * and fullRepaint holds that request only while the frame is drawn.
     */
    private static boolean repaintRequested;
    private static boolean fullRepaintRequested;
    private static boolean fullRepaint;
    /**
     * Entry object of states whose table type is 1; it is null in every other state and cleared by
     * leaveState.
     */
    private static GameMenu currentEntry;
    /**
     * Length and cursor of the list in states whose table type is 2; both are reset to zero on
     * leaving a state.
     */
    private static int menuSize;
    private static int menuCursor;
    /**
     * Set once the state's top-byte action has run, so that action runs at most once per visit,
     * either after the first frame or on leaving.
     */
    private static boolean stopRequested;
    /**
     * Set once the entry effect has run for this visit.
     */
    private static boolean entryEffectDone;
    /**
     * Set by paintScreen after the first frame of a state; it gates the one-time work in update.
     */
    private static boolean statePainted;
    /**
     * True while leaveState and enterState run, so refreshIfChanged does not rebuild the menu in
     * the middle of a switch.
     */
    private static boolean switchingState;
    /**
     * Command currently placed for currentEntry, or -128; refreshSoftKeys compares the entry's
     * command against it.
     */
    private static int menuCommand;
    // Per state: the state to go back to
    private static int[] returnStates;
    private static int pendingState;
    public static int keyCode;
    public static boolean keyHeld;
    public static int keyRepeat;
    public static boolean keysEnabled;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewStep;
    public static int[] columnData;
    public static int[] rowData;
    public static int selectedColumn;
    public static int selectedRow;
    public static Actor[] actors;
    public static byte[] levelData;
    public static boolean[] activeFlags;
    public static boolean[] visibleFlags;
    public static int[] positionX;
    public static int[] positionY;
    public static int[] velocityX;
    public static int[] velocityY;
    public static int[] frameIndex;
    public static int[] frameTimer;
    public static int[] targetX;
    public static int[] targetY;
    public static int[] itemTypes;
    public static int[] itemValues;
    public static int levelIndex;
    public static int levelCount;
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int bonus;
    public static int combo;
    public static short[] soundIds;
    public static byte[] byteTable;
    public static int slotCount;
    public static int[] eventKeys;
    public static int[] eventFlags;
    public static int bonusPoints;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static int volume;
    public static int language;
    public static int difficulty;
    public static boolean tutorialShown;
    public static boolean gameOver;
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static int animationFrame;
    public static int animationTimer;
    public static int fadeLevel;
    public static int fadeStep;
    public static boolean hintVisible;
    public static int hintTimer;
    public static boolean blinkOn;
    public static boolean highlightOn;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMax;
    public static int scrollSpeed;
    public static boolean dragActive;
    public static boolean dropPending;
    public static int dragOffset;
    public static boolean locked;
    public static int elapsedTime;
    public static int roundCount;
    public static String playerName;
    public static int rank;
    public static boolean newRecord;
    public static boolean recordSaved;
    public static boolean roundFinished;
    public static int roundTime;
    public static boolean timeUp;
    public static boolean firstRun;
    public static boolean hasSavedGame;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static boolean settingsChanged;
    public static boolean demoMode;
    public static boolean trialMode;
    public static boolean debugMode;
    private static boolean initialized;
    public static int messageId;
    public static Clock2 roundClock;
    public static Actor[] effectActors;
    public static int[] highScores;
    public static int[] highScoreLevels;
    public static int[] unlockedLevels;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuRows;
    public static int menuScroll;
    public static int menuSpacing;
    public static int textColor;
    public static int lineHeight;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static boolean popupVisible;
    public static boolean popupModal;
    public static Actor cursorActor;
    public static Actor focusActor;
    public static int matchCount;
    public static int moveCount;
    public static int hintCount;
    public static int shuffleCount;
    public static int pieceCount;
    public static int pieceIndex;
    public static int delayTicks;
    public static int delayTarget;
    public static String messageText;
    public static boolean messageVisible;
    public static int messageTimer;
    public static int messageTicks;
    public static Image[] bufferImages;
    public static Graphics[] bufferGraphics;
    public static int[] bufferIds;

    /**
     * Resets the clip to the whole 240 by 320 area first, so a clip left by earlier drawing cannot
     * limit the white fill.
     */
    private static final void clearGraphics() {
        setClipRect(graphics, 0, 0, 240, 320);

        graphics.setColor(0xFFFFFF);
        fillRectangle(graphics, 0, 0, 240, 320);
    }

    /**
     * Takes the lock so the pause cannot run in the middle of paint or start.
     */
    public final void pauseApp() {
        synchronized (lock) { pauseGame(); }
    }

    /**
     * Counts calls in tickCount, which is separate from the clock time that getTickCount returns.
     */
    public static final void tick() {
        synchronized (lock) { tickCount++; }
    }

    public static final void syncBarrier() {
        // Waits until no other thread holds the lock
        synchronized (lock) { }
    }

    public static final void pauseGameLocked() {
        synchronized (lock) { pauseGame(); }
    }

    /**
     * Unlike pauseGameLocked, this calls resumeGame without taking the lock.
     */
    public static final void resumeGameNow() {
        resumeGame();
    }

    /**
     * Draws the frame, adds the pause bar only while paused, then draws the remaining overlays
     * last so they land on top. All of it runs under the lock, so the state cannot switch
     * mid-frame.
     */
    public static final void paint(Graphics g, int x, int y) {
        synchronized (lock) {
            paintFrame(g, x, y);
            if (isPaused()) paintMenuBar(g);

            drawValidChars(g, x, y);
            drawReport(g, x, y);
        }
    }

    /**
     * Black bar along the bottom edge, with a grey rule two pixels below its top and the select
     * label centred. For example, a bar height of 44 spans y 276 to 320, puts the rule at y 278
     * and the label top at y 282. The resume label is anchored bottom-left at (2, 318).
     */
    private static final void paintMenuBar(Graphics g) {
        int barH = selectSize(44, 106);
        g.setColor(0x000000);
        fillRectangle(g, 0, 320 - barH, 240, barH);

        g.setColor(0xCCCCCC);
        drawLine(g, 1, (320 - barH) + 2, 238, (320 - barH) + 2);

        g.setFont(defaultFont());
        g.drawString(getSelectLabel(), 120, (320 - barH) + 6, Graphics.HCENTER | Graphics.TOP);
        g.drawString(getResumeLabel(), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static final boolean isPaused() {
        return appState == 2;
    }

    /**
     * Input is cleared on every call, but the rest runs only from the paused state. It sets
     * running first, then restarts the clock, notifies, restarts media and requests a full repaint
     * before refreshing the canvas.
     */
    public static final void resumeGame() {
        clearPressed();
        clearReleased();
        if (appState == 2) {
            appState = 1;
            resumeClock();
            onGameResumed();
            resumeMedia();
            markDirty(true);
            canvas.refresh();
        }
    }

    /**
     * While busy is set, pauseGame does nothing, so pause requests made during busy work are
     * dropped rather than deferred.
     */
    public static final void setBusy(boolean busy) { Main.busy = busy; }

    /**
     * Only a running game (appState 1) is paused; states 0 and 2 are left as they are. The full
     * repaint request lets the paused frame draw the menu bar.
     */
    public static final void pauseGame() {
        if (busy) return;

        if (appState == 1) {
            appState = 2;
            clearPressed();
            clearReleased();
            pauseMedia();
            markDirty(true);
            pauseClock();
            onGamePaused();
            canvas.refresh();
        }
    }

    /**
     * Stops the clock and opens the exit menu. If that leaves the machine in state 19, shutdown
     * ends there without saving; otherwise saveOnExit runs.
     */
    public final void shutdown() {
        synchronized (lock) {
            stopClock();
            openExitMenu();
            if (getCurrentState() == 19) return;
            saveOnExit();
        }
    }

    /**
     * Runs only from state 0. appState is set to paused first because resumeGame acts only from
     * the paused state, so the following resumeGame moves it to running and starts the clock and
     * media.
     */
    public final void start() {
        synchronized (lock) {
            if (appState == 0) {
                appState = 2;
                attachMidlet(this);
                loadTables();
                resumeGame();
                display.setCurrent(canvas);
                loadLogoImages();
            }
        }
    }

    public static final int getTickCount() { return mainEngine.time; }
    /**
     * Share of the timer range already passed: ticks since timerStart over the length of the
     * range, with the scale set by ratio.
     */
    public static final int getProgress() { return ratio(getTickCount() - timerStart, timerEnd - timerStart); }

    public static final int getCurrentState() {
        return currentState;
    }

    public static final Clock2 getClock() {
        return mainEngine;
    }

    /**
     * Label for the first soft key: the command in slot 0, or the one in slot 5 when slot 0 is
     * empty. Returns null when both slots hold -128.
     */
    public static final String getFirstSoftKeyLabel() {
        int command;
        if ((command = keyMap[0]) == -128) {
            command = keyMap[5];
        }
        if (command == -128) {
            return null;
        }
        return getCommandLabel(command);
    }

    /**
     * Same lookup for the second soft key, using slot 1 and then slot 3.
     */
    public static final String getSecondSoftKeyLabel() {
        int command;
        if ((command = keyMap[1]) == -128) {
            command = keyMap[3];
        }
        if (command == -128) {
            return null;
        }
        return getCommandLabel(command);
    }

    /**
     * Returns false for an empty slot; otherwise it runs the command and reports true whatever the
     * command did.
     */
    public static final boolean pressSoftKey(int slot) {
        int command;
        if ((command = keyMap[slot]) == -128) {
            return false;
        }
        executeCommand(command);
        return true;
    }

    public static final int getItemCount() {
        return itemCount;
    }

    /**
     * Selection is kept per state, so each state keeps its own list position across visits;
     * setSelection requests only a partial repaint.
     */
    public static final int getSelection() {
        return intBuf[currentState];
    }

    public static final void setSelection(int selection) {
        intBuf[currentState] = selection;
        markDirty(false);
    }

    public static final String getItemLabel(int index) {
        return getCommandLabel(itemList[index]);
    }

    /**
     * Returns -128 for an index at or past the end of the live items.
     */
    public static final int getItem(int index) {
        if (itemCount <= index) {
            return -128;
        }
        return itemList[index];
    }

    /**
     * Requests only add up: a full request stays set until paintScreen takes it, so a later
     * partial request cannot cancel it.
     */
    public static final void markDirty(boolean full) {
        repaintRequested = true;
        fullRepaintRequested = fullRepaintRequested || full;
    }

    /**
     * A frame is drawn if one was requested, if the state's second table column has a nonzero low
     * byte, or while paused so the pause bar stays current.
     */
    private static final boolean needsRepaint() {
        boolean alwaysRepaint = (getTableValue(0, currentState, 1) & 0xff) != 0;
        if (!repaintRequested && !alwaysRepaint && !isPaused()) {
            return false;
        }
        return true;
    }

    /**
     * True while drawing a frame that asked for a full repaint, and always true while paused.
     */
    public static final boolean isFullRepaint() {
        if (!fullRepaint && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final void resumeClock() {
        mainEngine.resume();
    }

    public static final void pauseClock() {
        mainEngine.pause();
    }

    public static final void stopClock() {
        mainEngine.stop();
    }

    /**
     * Going forward makes the old state the return target of the new one; going back leaves the
     * return chain unchanged. leaveState runs before currentState changes and enterState after, so
     * each reads its own state's table rows. A full repaint is requested only when the state
     * actually changed.
     */
    private static final void switchState(int state, boolean goingBack) {
        int oldState = currentState;
        if (!goingBack) {
            returnStates[state] = oldState;
        }
        switchingState = true;
        leaveState();
        currentState = state;
        enterState();
        switchingState = false;
        markDirty(oldState != state);
    }

    /**
     * Runs the slot's command and also clears released-key state; for an empty slot it returns
     * false and does nothing else.
     */
    private static final boolean fireSoftKey(int slot) {
        if (keyMap[slot] != -128) {
            pressSoftKey(slot);
            clearReleased();
            return true;
        }
        return false;
    }

    /**
     * Key 8 goes to soft-key slot 5 and key -8 to slot 4 when those slots hold a command. Any
     * other key, or either of those two with an empty slot, is negated into a command id, so key
     * -5 runs command 5.
     */
    public static final boolean handleKey(int key) {
        if (key == 8 && fireSoftKey(5)) {
            return true;
        }
        if (key == -8 && fireSoftKey(4)) {
            return true;
        }
        if (executeCommand(-key)) {
            return true;
        }
        return false;
    }

    public static final void setPendingCommand(int command) {
        pendingCommand = command;
    }

    /**
     * The queued command runs once, because executeCommand resets pendingCommand to -1 before
     * doing anything else.
     */
    public static final boolean runPendingCommand() {
        if (pendingCommand != -1) {
            return executeCommand(pendingCommand);
        }
        return false;
    }

    // Each command entry packs: condition in bits 0-7, action in bits 8-15, transition from bit 16
    public static final boolean executeCommand(int command) {
        // Clearing the queue first means a command that an action queues during this call survives
        // until the next runPendingCommand.
        pendingCommand = -1;
        // In list states every command first moves the cursor through moveIndex; a changed cursor
        // is stored with setValue and asks for a partial repaint.
        if (menuSize > 0) {
            int oldCursor = menuCursor;
            menuCursor = moveIndex(menuCursor, menuSize, true);
            if (menuCursor != oldCursor) {
                markDirty(false);
                setValue(menuCursor);
            }
        }
        // A command owned by the current entry is handled by the entry alone and never reaches the
        // key table.
        if (currentEntry != null && currentEntry.getCommand() == command) {
            currentEntry.activate();
            refreshSoftKeys();
            return true;
        }
        // Otherwise the command is looked up for this state. An unknown command yields entry 0:
        // condition code 0 passes, and action and transition 0 do nothing, so the call returns
        // false. For example, entry 0xFFFC0305 tests condition 5, runs action 3 and, because the
        // shift keeps the sign, yields transition -4.
        int previousState = currentState;
        int entry;
        if (!checkCondition((entry = getKeyValue(command)) & 0xff)) {
            return false;
        }
        dispatchAction(entry >> 8 & 0xff);
        // If the action has already switched state, the transition is skipped and false is
        // returned.
        if (previousState == currentState) {
            return applyTransition(entry >> 16);
        }
        return false;
    }

    /**
     * Maps an action code to its method; code 0 and codes above 67 do nothing, so a table byte of
     * 0 means no action.
     */
    private static final void dispatchAction(int action) {
        switch (action) {
            case 1:
                instance.runAction1();
                return;
            case 2:
                instance.runAction2();
                return;
            case 3:
                instance.runAction3();
                return;
            case 4:
                runAction4();
                return;
            case 5:
                runAction5();
                return;
            case 6:
                runAction6();
                return;
            case 7:
                runAction7();
                return;
            case 8:
                instance.runAction8();
                return;
            case 9:
                instance.runAction9();
                return;
            case 10:
                runAction10();
                return;
            case 11:
                runAction11();
                return;
            case 12:
                runAction12();
                return;
            case 13:
                runAction13();
                return;
            case 14:
                runAction14();
                return;
            case 15:
                instance.runAction15();
                return;
            case 16:
                instance.runAction16();
                return;
            case 17:
                runAction17();
                return;
            case 18:
                runAction18();
                return;
            case 19:
                runAction19();
                return;
            case 20:
                runAction20();
                return;
            case 21:
                runAction21();
                return;
            case 22:
                runAction22();
                return;
            case 23:
                runAction23();
                return;
            case 24:
                runAction24();
                return;
            case 25:
                runAction25();
                return;
            case 26:
                runAction26();
                return;
            case 27:
                runAction27();
                return;
            case 28:
                runAction28();
                return;
            case 29:
                instance.runAction29();
                return;
            case 30:
                runAction30();
                return;
            case 31:
                runAction31();
                return;
            case 32:
                runAction32();
                return;
            case 33:
                runAction33();
                return;
            case 34:
                runAction34();
                return;
            case 35:
                runAction35();
                return;
            case 36:
                runAction36();
                return;
            case 37:
                instance.runAction37();
                return;
            case 38:
                instance.runAction38();
                return;
            case 39:
                instance.runAction39();
                return;
            case 40:
                instance.runAction40();
                return;
            case 41:
                runAction41();
                return;
            case 42:
                instance.runAction42();
                return;
            case 43:
                runAction43();
                return;
            case 44:
                runAction44();
                return;
            case 45:
                runAction45();
                return;
            case 46:
                runAction46();
                return;
            case 47:
                runAction47();
                return;
            case 48:
                runAction48();
                return;
            case 49:
                runAction49();
                return;
            case 50:
                runAction50();
                return;
            case 51:
                runAction51();
                return;
            case 52:
                runAction52();
                return;
            case 53:
                runAction53();
                return;
            case 54:
                runAction54();
                return;
            case 55:
                runAction55();
                return;
            case 56:
                runAction56();
                return;
            case 57:
                runAction57();
                return;
            case 58:
                runAction58();
                return;
            case 59:
                runAction59();
                return;
            case 60:
                runAction60();
                return;
            case 61:
                runAction61();
                return;
            case 62:
                runAction62();
                return;
            case 63:
                runAction63();
                return;
            case 64:
                instance.runAction64();
                return;
            case 65:
                runAction65();
                return;
            case 66:
                instance.runAction66();
                return;
            case 67:
                instance.runAction67();
                break;
            default:
                break;
        }
    }

    private static final void runEntryEffect(int effect) {
        // 255 marks "no effect"
        if (effect == 255) {
            return;
        }
        triggerEffect(effect);
    }

    /**
     * Runs the list command at this state's stored selection index, which rebuildMenu pulls down
     * to the last item when the list shrinks.
     */
    private static final void executeSelectedItem() {
        int selection = intBuf[currentState];
        executeCommand(itemList[selection]);
    }

    // Transition codes: 0 none, -3 stay, -2 run selected item, -1 exit, -4 go back,
    // 70 and above a conditional table row, otherwise the target state
    private static final boolean applyTransition(int target) {
        // Every nonzero code returns true, so executeCommand reports the command as handled even
        // when the code is -3 and nothing else happens.
        if (target == 0) {
            return false;
        }
        if (target == -3) {
            return true;
        }
        if (target == -2) {
            executeSelectedItem();
        } else if (target == -1) {
            exitApp();
        } else if (target == -4) {
            // Going back passes goingBack, which keeps the return target of the state being
            // returned to.
            switchState(returnStates[currentState], true);
        } else if (target >= 70) {
            // Codes from 70 up select a row group in table 2 relative to 70, so code 72 uses table
            // 2 row 2.
            runConditionalTransition(target);
        } else {
            switchState(target, false);
        }
        return true;
    }

    /**
     * Drops to state 0 and resets the buffer before destroyApp and notifyDestroyed end the MIDlet.
     */
    private static final void exitApp() {
        currentState = 0;
        resetBuffer();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // Runs the first row whose condition holds
    private static final void runConditionalTransition(int code) {
        // Table 2 gives the first row in table 3 for this code. Rows are tried in order and packed
        // like command entries; the first row whose condition holds has its action and transition
        // applied.
        int row = getTableValue(2, code - 70, 0);
        while (true) {
            int entry;
            if (checkCondition((entry = getTableValue(3, row, 0)) & 0xff)) {
                dispatchAction(entry >> 8 & 0xff);
                applyTransition(entry >>> 16);
                return;
            }
            row++;
        }
    }

    /**
     * The low seven bits choose the test, and code 0 or any unknown code passes. For example, code
     * 133 runs test 5 and, being above 127, returns the opposite result.
     */
    private static final boolean checkCondition(int code) {
        boolean result = true;
        switch (code & 0x7f) {
            case 1:
                result = testCondition1();
                break;
            case 2:
                result = testCondition2();
                break;
            case 3:
                result = testCondition3();
                break;
            case 4:
                result = testCondition4();
                break;
            case 5:
                result = testCondition5();
                break;
            case 6:
                result = testCondition6();
                break;
            case 7:
                result = testCondition7();
                break;
            case 8:
                result = instance.testCondition8();
                break;
            case 9:
                result = testCondition9();
                break;
            case 10:
                result = testCondition10();
                break;
            case 11:
                result = testCondition11();
                break;
            case 12:
                result = testCondition12();
                break;
            case 13:
                result = testCondition13();
                break;
            case 14:
                result = testCondition14();
                break;
            case 15:
                result = testCondition15();
                break;
            case 16:
                result = testCondition16();
                break;
            case 17:
                result = testCondition17();
                break;
            case 18:
                result = instance.testCondition18();
                break;
            case 19:
                result = instance.testCondition19();
                break;
            case 20:
                result = testCondition20();
                break;
            default:
                break;
        }
        // Bit 7 negates the condition
        if (code > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    /**
     * paintTime is recorded before the skip test, so update's timer check sees fresh time even
     * when no frame is drawn.
     */
    public static final void paintScreen(Graphics g) {
        paintTime = getTickCount();
        if (!needsRepaint()) {
            return;
        }
        // Flags are consumed before drawing, so a markDirty made by the paint code itself
        // schedules the next frame instead of being lost.
        repaintRequested = false;
        fullRepaint = fullRepaintRequested;
        fullRepaintRequested = false;
        beginPaint(g);
        // States without a case here draw nothing between beginPaint and endPaint.
        switch (currentState) {
            case 1:
                instance.paintState1();
                break;
            case 2:
                instance.paintState2();
                break;
            case 3:
                instance.paintState3();
                break;
            case 4:
                instance.paintState4();
                break;
            case 5:
                instance.paintState5();
                break;
            case 6:
                instance.paintState6();
                break;
            case 7:
                instance.paintState7();
                break;
            case 8:
                instance.paintState8();
                break;
            case 9:
                instance.paintState9();
                break;
            case 10:
                instance.paintState10();
                break;
            case 11:
                instance.paintState11();
                break;
            case 12:
                paintState12();
                break;
            case 13:
                paintState13();
                break;
            case 14:
                instance.paintState14();
                break;
            case 15:
                instance.paintState15();
                break;
            case 17:
                instance.paintState17();
                break;
            case 19:
                paintState19();
                break;
            case 21:
                instance.paintState21();
                break;
            case 22:
                instance.paintState22();
                break;
            case 23:
                paintState23();
                break;
            case 24:
                paintState24();
                break;
            case 25:
                paintState25();
                break;
            case 26:
                paintState26();
                break;
            case 27:
                paintState27();
                break;
            case 28:
                instance.paintState28();
                break;
            case 29:
                instance.paintState29();
                break;
            case 30:
                instance.paintState30();
                break;
            case 31:
                instance.paintState31();
                break;
            case 32:
                instance.paintState32();
                break;
            case 33:
                instance.paintState33();
                break;
            case 34:
                instance.paintState34();
                break;
            case 35:
                instance.paintState35();
                break;
            case 36:
                instance.paintState36();
                break;
            case 37:
                instance.paintState37();
                break;
            case 38:
                instance.paintState38();
                break;
            case 39:
                instance.paintState39();
                break;
            case 40:
                instance.paintState40();
                break;
            case 41:
                instance.paintState41();
                break;
            case 42:
                instance.paintState42();
                break;
            case 43:
                instance.paintState43();
                break;
            case 44:
                instance.paintState44();
                break;
            case 45:
                instance.paintState45();
                break;
            case 46:
                instance.paintState46();
                break;
            case 47:
                instance.paintState47();
                break;
            case 48:
                instance.paintState48();
                break;
            case 49:
                instance.paintState49();
                break;
            case 50:
                instance.paintState50();
                break;
            case 51:
                instance.paintState51();
                break;
            case 52:
                instance.paintState52();
                break;
            case 53:
                instance.paintState53();
                break;
            case 54:
                instance.paintState54();
                break;
            case 56:
                instance.paintState56();
                break;
            case 57:
                instance.paintState57();
                break;
            case 58:
                instance.paintState58();
                break;
            case 59:
                instance.paintState59();
                break;
            case 60:
                instance.paintState60();
                break;
            case 61:
                instance.paintState61();
                break;
            case 62:
                instance.paintState62();
                break;
            case 63:
                instance.paintState63();
                break;
            case 64:
                instance.paintState64();
                break;
            case 65:
                instance.paintState65();
                break;
            case 66:
                instance.paintState66();
                break;
            case 67:
                instance.paintState67();
                break;
            case 68:
                instance.paintState68();
                break;
            case 69:
                paintState69();
                break;
            default:
                break;
        }
        endPaint();
        fullRepaint = false;
        // Marks the first frame of the state as shown, which lets update run the state's
        // once-per-visit work.
        statePainted = true;
    }

    public static final void updateClock() {
        mainEngine.update();
    }

    /**
     * Order on each call: timer expiry sends command 62, then the per-tick action from the low
     * byte of the state's first column runs. After the first frame, the top-byte action and the
     * entry effect (bits 8 to 15 of the second column) each run once per visit. The entry's own
     * update comes last.
     */
    public static final void update() {
        if (paintTime >= timerEnd) {
            executeCommand(62);
        }
        int entry;
        dispatchAction((entry = getTableValue(0, currentState, 0)) & 0xff);
        if (statePainted) {
            if (!stopRequested) {
                stopRequested = true;
                dispatchAction(entry >>> 24);
            }
            if (!entryEffectDone) {
                entryEffectDone = true;
                runEntryEffect(getTableValue(0, currentState, 1) >> 8 & 0xff);
            }
        }
        if (currentEntry != null) {
            currentEntry.update();
            refreshSoftKeys();
        }
    }

    /**
     * Acts only when the entry's command differs from the one last placed. Slots 0 and 5 are
     * cleared and the new command is added. A command of -128 instead lets refreshIfChanged
     * rebuild the soft keys from the state mask.
     */
    private static void refreshSoftKeys() {
        if (currentEntry != null) {
            int id = currentEntry.getCommand();

            if (menuCommand != id) {
                removeMenuItem(keyMap[0]);
                removeMenuItem(keyMap[5]);

                if (id != -128) {
                    menuCommand = id;
                    addMenuItem(id);
                } else {
                    menuCommand = -128;
                    refreshIfChanged();
                }

                markDirty(true);
            }
        }
    }

    /**
     * Skipped during a state switch because enterState rebuilds the menu itself. Otherwise it
     * rebuilds only when some masked command's condition disagrees with whether that command is
     * shown.
     */
    public static final void refreshIfChanged() {
        if (!switchingState) {
            if (!hasPendingChanges()) return;

            resetBuffer();
            rebuildMenu();
            markDirty(true);
        }
    }

    /**
     * Clears the once-per-visit flags and runs the entry action from bits 16 to 23 of the state's
     * first column. The low byte of the third column then chooses the setup: 1 creates an entry, 2
     * reads list size and cursor and clamps the cursor, so size 3 with cursor 5 becomes 2 and is
     * written back. Menu and timers are rebuilt last.
     */
    private static final void enterState() {
        stopRequested = false;
        statePainted = false;
        entryEffectDone = false;

        int animPack = getTableValue(0, currentState, 0);
        dispatchAction(animPack >> 16 & 0xFF);

        int type = getTableValue(0, currentState, 2) & 0xFF;
        if (type == 1) currentEntry = createEntryWithLabel();
        else if (type == 2) {
            menuSize = getCount();
            menuCursor = getValue();

            if (menuCursor >= menuSize) { menuCursor = menuSize - 1; setValue(menuCursor); }
        }

        rebuildMenu();
        updateTimers();
    }

    /**
     * Runs the top-byte action if the state has not run it yet, so it fires exactly once per
     * visit. Then it runs the leave action from bits 8 to 15, disposes any entry, and clears list,
     * buffer and times before the next state is entered.
     */
    private static final void leaveState() {
        int animPack = getTableValue(0, currentState, 0);

        if (!stopRequested) {
            dispatchAction(animPack >>> 24);
            stopRequested = true;
        }

        dispatchAction(animPack >> 8 & 0xFF);

        if (currentEntry != null) GameMenu.dispose();

        currentEntry = null;
        menuSize = 0;
        menuCursor = 0;

        resetBuffer();
        clearTimes();
    }

    /**
     * Table 4 rows hold the state in the low 16 bits and the command above them, so state 7 with
     * command 62 looks for 62 * 65536 + 7 = 4063239. The scan is linear and returns -1 when no row
     * matches.
     */
    private static final int findKeyIndex(int key) {
        int packedKey = currentState | (key << 16);
        int rowCount = getTableRowCount(4);

        for (int i = 0; i < rowCount; i++)
            if (getTableValue(4, i, 0) == packedKey) return i;

        return -1;
    }

    /**
     * A missing row yields 0, an entry that does nothing when executed.
     */
    private static final int getKeyValue(int key) {
        int index = findKeyIndex(key);

        return index == -1 ? 0 : getTableValue(4, index, 1);
    }

    /**
     * Fills the per-state command masks for states 1 to 69 and then enters state 20, recording the
     * previous state as its return target.
     */
    public static void initStateTable() {
        resetBuffer();

        // Command masks per state
        longBuf[1] = 1304429632L;
        longBuf[2] = 320L;
        longBuf[3] = 0L;
        longBuf[4] = 257L;
        longBuf[5] = 0L;
        longBuf[6] = 257L;
        longBuf[7] = 838861120L;
        longBuf[8] = 24L;
        longBuf[9] = 0L;
        longBuf[10] = 0L;
        longBuf[11] = 257L;
        longBuf[12] = 10240L;
        longBuf[13] = 2048L;
        longBuf[14] = 0L;
        longBuf[15] = 40L;
        longBuf[16] = 0L;
        longBuf[17] = 211106269233216L;
        longBuf[18] = 0L;
        longBuf[19] = 0L;
        longBuf[20] = 0L;
        longBuf[21] = 0L;
        longBuf[22] = 0L;
        longBuf[23] = 0L;
        longBuf[24] = 0L;
        longBuf[25] = 0L;
        longBuf[26] = 0L;
        longBuf[27] = 0L;
        longBuf[28] = 16384L;
        longBuf[29] = 0L;
        longBuf[30] = 0L;
        longBuf[31] = 0L;
        longBuf[32] = 0L;
        longBuf[33] = 257L;
        longBuf[34] = 24L;
        longBuf[35] = 24L;
        longBuf[36] = 0L;
        longBuf[37] = 0L;
        longBuf[38] = 0L;
        longBuf[39] = 0L;
        longBuf[40] = 524800L;
        longBuf[41] = 131584L;
        longBuf[42] = 24L;
        longBuf[43] = 0L;
        longBuf[44] = 65987885924672L;
        longBuf[45] = 0L;
        longBuf[46] = 262656L;
        longBuf[47] = 131584L;
        longBuf[48] = 24L;
        longBuf[49] = 0L;
        longBuf[50] = 3458764513820540928L;
        longBuf[51] = 513L;
        longBuf[52] = 513L;
        longBuf[53] = 513L;
        longBuf[54] = 320L;
        longBuf[55] = 0L;
        longBuf[56] = 0L;
        longBuf[57] = 0L;
        longBuf[58] = 24L;
        longBuf[59] = 0L;
        longBuf[60] = 523986010432L;
        longBuf[61] = 24L;
        longBuf[62] = 0L;
        longBuf[63] = 3848290697536L;
        longBuf[64] = 0L;
        longBuf[65] = 1L;
        longBuf[66] = 1L;
        longBuf[67] = 1L;
        longBuf[68] = 320L;
        longBuf[69] = 1L;

        // Initial state
        switchState(20, false);
    }

    /**
     * Walks the mask from bit 0 upward, offering command n when bit n is set and its condition
     * holds, so a mask of 5 offers commands 0 and 2. Items are appended, so the lists must be
     * cleared first with resetBuffer, as leaveState, refreshIfChanged and initStateTable do.
     */
    private static final void rebuildMenu() {
        long m = longBuf[currentState];
        int item = 0;

        while (m != 0) {
            if (m % 2 != 0 && checkCondition(getKeyValue(item) & 0xFF)) addMenuItem(item);

            m >>= 1;
            item++;
        }

        // A stored selection past the new end of the list is pulled to the last item, so selection
        // 4 with 2 items becomes 1.
        int cur = intBuf[currentState];
        if (cur > 0 && cur > itemCount - 1) intBuf[currentState] = itemCount - 1;

        // Forgetting the placed entry command makes refreshSoftKeys place it again after the
        // rebuild.
        menuCommand = -128;
        refreshSoftKeys();
    }

    // Slot 2 is the item list; other slots are soft keys
    public static final void addMenuItem(int item) {
        // The slot comes from table 1. List items are appended in call order; any other slot is
        // overwritten by the latest command.
        int slot = getTableValue(1, item, 0);

        if (slot == 2) itemList[itemCount++] = item;
        else keyMap[slot] = item;
    }

    /**
     * Ignores the empty marker -128. A list item is removed by shifting the following entries down
     * one place, and only the first match is removed.
     */
    public static final void removeMenuItem(int item) {
        if (item == -128) return;

        int slot = getTableValue(1, item, 0);

        if (slot == 2) {
            for (int i = 0; i < itemCount; i++) {
                if (itemList[i] == item) {
                    System.arraycopy(itemList, i + 1, itemList, i, itemList.length - (i + 1));
                    itemCount--;
                    break;
                }
            }
        } else keyMap[slot] = -128;
    }

    /**
     * True when any command in the state's mask would change: its condition holds but it is not
     * shown, or it is shown but its condition fails.
     */
    private static final boolean hasPendingChanges() {
        long m = longBuf[currentState];
        int item = 0;

        while (m != 0) {
            if (m % 2 != 0) {
                if (checkCondition(getKeyValue(item) & 0xFF)) {
                    if (!isItemPresent(item)) return true;
                } else if (isItemPresent(item)) return true;
            }

            m >>= 1;
            item++;
        }

        return false;
    }

    /**
     * List items are found by scanning the live entries; soft-key items by comparing the command
     * stored in their slot.
     */
    private static final boolean isItemPresent(int item) {
        int slot = getTableValue(1, item, 0);
        if (slot == 2) { boolean found = false;
            for (int k = 0; k < itemCount; k++) {
                if (itemList[k] == item) { found = true; break; }
            }

            return found;
        }

        return keyMap[slot] == item;
    }
}
