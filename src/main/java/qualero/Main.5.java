package qualero;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.AiCar;
import unnamed.Board;
import unnamed.CanvasHolder;
import unnamed.Cell;
import unnamed.Clock;

public class Main extends MIDlet implements PlayerListener, Runnable {
	public static int frameRate = 60;


	public static CanvasHolder canvas;
	public static Display display;
	public static Main app;
	public static final Object lock = new Object();
	public static Graphics graphics;

	private static int[] cellData = new int[72];


	private static int cellCount2;

	public static final Object[] clips = new Object[11];
	public static final int[] slotFlags = new int[11];

	private static final byte[] byteSlots = new byte[11];



	private static boolean audioReady;
	private static int gridWidthHint = 3;


	public static final String[] strings = new String[228];



	public static final byte[] packedData;
	public static int bytePos;

	private static boolean settingFlag;
	private static int blockWidth;
	private static boolean dirty2;

	private static byte[][] tileData;
	private static byte[][] fontInfo;

	private static Font[] fonts;
	public static String statusText;
	public static int fontIndex;

	private static int bonusPoints;
	private static long frameStartMs;
	private static long lastFrameMs;
	private static long heldKeys;

	private static long elapsedMs;
	private static long lastTickMs;
	private static long pendingNegativeKeys;
	private static int coinCount2;


	public int labelId;
	private static int cellWidth;
	private static int gridOffset;
	private static short[] shortBuffer;
	private static int cellCount3;
	public static int[] cellLayout;
	public static int clipY;
	public static int clipWidth;

	public static int clipHeight;
	public static int bestTime2;

	private static Thread[] threads;
	private static Image[] imageCache;
	private static int cacheCountA;
	private static int cacheCountB;
	public static int cellCount;
	public static volatile int appState;
	private static boolean pauseBlocked;
	private static long[] timestamps;
	private static int[] intTable;
	private static final Clock defaultLook;
	private static int currentScene;
	private static int queuedCode;
	private static int[] softKeyCodes;
	private static int[] menuItemCodes;
	private static int coinCount;

	private static int levelCost;
	private static int bonusCount3;


	private static int frameTime;
	private static boolean repaintPending;
	private static boolean fullRepaintPending;
	private static boolean drawnLastFrame;

	private static Board activeBoard;
	private static int boardSize;
	private static int boardIndex;

	private static boolean frameDrawn;
	private static boolean sceneChanging;
	private static int[] dbTable;
	private static boolean sceneFlag;

	public static int mapWidth;
	public static int mapHeight;

	private static Cell[] sprites;

	private static Image backBuffer;
	private static int loadIndex;
	private static boolean cellDirty;
	private static int cachedNumberKey;
	private static String cachedTimeText;
	private static int cachedTimeKey;
	private static String cachedClockText;
	private static int cachedClockKey;

	public static boolean gameFlag;
	public static AiCar player;
	public static boolean tickingEnabled;
	public static long elapsedTicks;

	public static int activeIndex;
	public static int frameCounter;
	private static int workIndex;
	private static byte[] workBytes;
	private static int[] workValues;
	private static int workCount;
	private static boolean[] flagArray;
	private static final byte[] boardCells;
	private static boolean workDone;

	private static byte[] stateBytes;
	private static int[] stateValues;

	public static int elapsedSeconds;

	private static long cursorPosition;
	private static int[] costs;
	private static boolean[] optionFlags;
	private static boolean[] selectionFlags;

	public static AiCar[] actors;
	public static int[] buttonXs;
	public static int[] buttonYs;

	public static boolean buttonsReady;
	public static int currentLevel;
	public static String[] labels;
	public static int[] labelOffsets;

	private static int dirtyCount2;
	public static final int[] colorTable2;
	public static final int[] animTable;
	public static final int[] bonusRatio;

	public static int pendingSlot;
	public static int hitCount;
	public static int playerSlotIndex;
	public static byte modeByte;
	public static int cursor;
	public static byte[] recordBytes;
	public static int[] highScores;
	public static int carIndex;
	private static byte[] saveBuffer;
	public static final int[] fixedTable;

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
	public static byte[] levelBytes;
	public static boolean debugMode;

	private static int hudIndex;
	private static int credits;
	private static String creditsText;
	private static String scoreText;
	private static int hudX;

	private static int hudY;
	private static int hudWidth;
	public static int cameraX;
	public static int cameraY;
	public static int ammo;
	public static int firstCol;
	public static int firstRow;
	public static int cursorBottom;
	public static int dragX;
	public static int dragY;
	public static int tileSize;
	public static int fadeTarget;
	public static int animStep;
	public static int bonusCount2;
	public static byte[] bonusData;
	private static final byte[] cellFlags;
	private static boolean worldReady;


	private static Graphics3D graphics3D;
	private static World mainWorld;
	private static World backWorld;
	private static Background background;
	private static Camera[] cameras;
	private static Group[] carRoots;
	private static Group[] bodyGroups;
	private static Group[] detailGroups;
	private static Group[][] boneGroups;
	private static Group[][] partGroups;
	private static Group[][] effectGroups;
	private static Group[] carNodes;
	private static int renderIndex;
	public static int bitSet;

	/**
	 * Value provider for list scenes. Scenes 70, 76, 79, 84 and 96 have no numeric value and
	 * return 0.
	 */
	public static final int sceneIntValue(int i) {
		switch (getCurrentScene()) {
			case 70:
			case 76:
			case 79:
			case 84:
			case 96:
				return 0;
			case 72:
				return getSlotPrice(i);
			case 74:
				return getSlotLabelColor(i);
		}
		return findStatusColor(i);
	}

	public static final String sceneStringValue(int i) {
		switch (getCurrentScene()) {
			case 70:
				return getTitleForSlot(i);
			case 72:
				return getSlotDescription(i);
			case 74:
				return getSlotName(i);
			case 76:
				return getTitleForFreeSlot(i);
			case 79:
				return getButtonLabel(i);
			case 84:
				return getLevelText(i);
			case 96:
				return getItemName(i);
		}
		return getTextById(i);
	}

	/**
	 * The task number is the thread slot it runs in. Slots 0 and 2 do nothing.
	 */
	public final void runSceneTask(int i) {
		switch (i) {
			case 0:
				return;
			case 1:
				runFrameLoop();
				return;
			case 2:
				return;
			case 3:
				runStartupTasks();
				return;
			case 4:
				stopPlayback();
				return;
			case 5:
				runExit();
				return;
			case 6:
				performTurn();
				return;
			case 7:
				runBlockingResume();
				return;
			case 8:
				runRestart();
				return;
			case 9:
				runBlockingLoad();
				return;
			case 10:
				runBlockingSave();
				return;
			case 11:
				runBlockingPause();
				return;
			case 12:
				stopAll();
				return;
			case 13:
				resumePlayback();
				return;
			case 14:
				processPendingActions();
				return;
			default:
				return;
		}
	}

	/**
	 * Runs on every worker thread. The thread finds its task number from its own slot in threads,
	 * so a thread not registered there (slot -1) does nothing. Exceptions from the task are
	 * swallowed so the slot is still released.
	 */
	public final void run() {
		int slot;
		synchronized (threads) {
			slot = findCurrentThreadSlot();
			if (slot == -1) {
				return;
			}
		}
		try {
			runSceneTask(slot);
		} catch (Exception e) {
		}
		synchronized (threads) {
			// Clears the slot only if this thread still owns it. If a newer thread was started in
			// the same slot meanwhile, clearing it would lose that thread's registration.
			if (!isNotCurrentThread(slot)) {
				clearThreadSlot(slot);
			}
		}
	}

	public static final boolean isNotCurrentThread(int slot) {
		boolean z;
		synchronized (threads) {
			z = threads[slot] != Thread.currentThread();
		}
		return z;
	}

	public static final void clearThreadSlot(int slot) {
		synchronized (threads) {
			threads[slot] = null;
		}
	}

	public static final void startThreadDefault(int slot) {
		startThreadWithPriority(slot, 1);
	}

	public static final void startThreadWithPriority(int slot, int priority) {
		Thread thread;
		thread = new Thread(app);
		thread.setPriority(priority);
		// The slot is filled before start(), so run() on the new thread always finds itself in
		// threads. Priority 1 is Thread.MIN_PRIORITY.
		synchronized (threads) {
			threads[slot] = thread;
		}
		thread.start();
	}

	/**
	 * Scans a fixed 16 entries, so threads must hold at least 16. There is no lock here; callers
	 * hold threads.
	 */
	private static final int findCurrentThreadSlot() {
		Thread thread = Thread.currentThread();
		for (int i = 0; i < 16; i++) {
			if (threads[i] == thread) {
				return i;
			}
		}
		return -1;
	}

	public final void destroyApp(boolean unconditional) {
		shutdown();
	}

	public final void startApp() {
		startup();
	}

	public static void tickSplash() {
		drawSplashFrame();
	}

	public final void runStartupTasks() {
		try {
			Thread.sleep(500L);
		} catch (Exception e) {
		}
		loadFonts();
		loadSpriteTables();
		initTable();
		initAudio();
		loadPageIndex();
		loadSave();
		// keep the splash screen up for at least six seconds in total
		int waitMs = 6000 - getElapsedMs();
		// With 4200 ms elapsed, the thread sleeps 1800 ms. Waits under 100 ms are skipped.
		if (waitMs >= 100) {
			try {
				Thread.sleep(waitMs);
			} catch (Exception e2) {
			}
		}
		// This runs on a worker thread, so the dispatch takes the same lock as painting and key
		// handling.
		synchronized (lock) {
			dispatchCode(60);
		}
	}

	public static void clearSplashImages() {
		imageCache = null;
	}

	public static final void loadSplashImages() {
		imageCache = new Image[2];
		imageCache[0] = loadImage("/qualero/splash.png");
		for (int i = 1; i < 2; i++) {
			imageCache[i] = loadImage(new StringBuffer().append("/qualero/splash.png").append(i + 1).toString());
		}
		initStateMasks();
	}

	/**
	 * Shows image 0 and switches to image 1 once 3000 ms have passed since the last draw. The
	 * frame is capped at the last of the two cached images. Each forced redraw resets cacheCountB,
	 * which delays the switch.
	 */
	private static final void drawSplashFrame() {
		int now = getElapsedMs();
		int frame = cacheCountA;
		if (now - cacheCountB > 3000 && frame < 1) {
			frame++;
		}
		if (shouldRedraw() || frame != cacheCountA) {
			clearSplashBackground();
			// Anchor 3 is HCENTER|VCENTER, so the image is centred on the 240x320 screen.
			graphics.drawImage(imageCache[frame], 120, 160, 3);
			cacheCountA = frame;
			cacheCountB = now;
			// Once the next image is shown, the previous one is dropped to free memory.
			if (cacheCountA > 0) {
				imageCache[cacheCountA - 1] = null;
			}
		}
	}

	private static final void clearSplashBackground() {
		setClipRect(graphics, 0, 0, 240, 320);
		graphics.setColor(16777215);
		// 16777215 is 0xFFFFFF, white.
		fillRect(graphics, 0, 0, 240, 320);
	}

	public final void pauseApp() {
		synchronized (lock) {
			resumeGame();
		}
	}

	public static final void incrementPauseDepth() {
		synchronized (lock) {
			cellCount++;
		}
	}

	/**
	 * The empty block only waits until any current holder of lock has released it.
	 */
	public static final void waitForLock() {
		synchronized (lock) {
		}
	}

	public static final void resumeGameSync() {
		synchronized (lock) {
			resumeGame();
		}
	}

	public static final void pauseGameSync() {
		pauseGame();
	}

	/**
	 * Drawing holds lock, so a frame never interleaves with a code being dispatched.
	 */
	public static final void paintFrame(Graphics graphics, int x, int y) {
		synchronized (lock) {
			drawFrame(graphics, x, y);
			if (isRunning()) {
				drawHud(graphics);
			}
			drawTitle(graphics, x, y);
		}
	}

	private static final void drawHud(Graphics graphics) {
		// Always 106. The bar therefore starts at y 214, the rule is drawn at 216, and the paused
		// label is drawn at 220.
		int hudHeight = maxInt(44, 106);
		graphics.setColor(0);
		fillRect(graphics, 0, 320 - hudHeight, 240, hudHeight);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 320 - hudHeight + 2, 238, 320 - hudHeight + 2);
		graphics.setFont(defaultFont());
		// Anchor 17 is TOP|HCENTER. The resume label below uses 36, BOTTOM|LEFT, so it sits on the
		// bottom edge.
		graphics.drawString(getPausedLabel(), 120, 320 - hudHeight + 6, 17);
		graphics.drawString(getResumeLabel(), 2, 318, 36);
	}

	/**
	 * appState is 0 before the first startup. It moves to 1 when pauseGame starts the timer, and
	 * to 2 when resumeGame stops it. While it is 2, paintFrame overlays the bar with the paused
	 * label.
	 */
	public static final boolean isRunning() {
		if (appState == 2) {
			return true;
		}
		return false;
	}

	public static final void pauseGame() {
		clearPressedKeys();
		clearHeldKeys();
		if (appState == 2) {
			appState = 1;
			startTimer();
			showMenu();
			resumeClip();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void resumeGame() {
		// While pauseBlocked is set, this returns without changing state. That also applies when
		// pauseApp calls it.
		if (pauseBlocked) {
			return;
		}
		if (appState == 1) {
			appState = 2;
			// Keys are cleared on both transitions, so a key held across the switch does not act
			// afterwards.
			clearPressedKeys();
			clearHeldKeys();
			suspendClip();
			markDirty(true);
			stopTimer();
			openMenu();
			canvas.refresh();
		}
	}

	// ============================
	// APP LIFECYCLE
	// ============================
	public final void shutdown() {
		synchronized (lock) {
			resetTimer();
			openDefaultMenu();
			// Leaving from the splash scene (95) skips saving and stopping the clip. The timer
			// reset and default menu above still run.
			if (getCurrentScene() == 95) {
				return;
			}
			saveSave();
			stopCurrentClip();
		}
	}

	public final void startup() {
		synchronized (lock) {
			// Only the first startApp initialises. Later calls after pauseApp leave the state
			// alone. pauseGame here moves the new state 2 to 1 and starts the timer.
			if (appState == 0) {
				appState = 2;
				attachMidlet(this);
				loadTables();
				pauseGame();
				display.setCurrent(canvas);
				loadSplashImages();
			}
		}
	}

	public static final int getFrameTime() {
		return defaultLook.time;
	}

	public static final int getElapsedMs() {
		// Capped at bonusCount3 - levelCost. With levelCost 1000, bonusCount3 5000 and a frame
		// time of 7000, the result is 4000.
		return minInt(getFrameTime() - levelCost, bonusCount3 - levelCost);
	}

	public static final int getRemainingMs() {
		// Never negative. Once the frame time passes bonusCount3, this returns 0.
		return maxInt(bonusCount3 - getFrameTime(), 0);
	}

	public static final int getCurrentScene() {
		return currentScene;
	}

	public static final Clock getGameTimer() {
		return defaultLook;
	}

	// -128 marks an unassigned soft key slot
	public static final String getPrimaryLabel() {
		int value;
		if ((value = softKeyCodes[0]) == -128) {
			value = softKeyCodes[5];
		}
		if (value == -128) {
			return null;
		}
		return getLabel(value);
	}

	public static final String getSecondaryLabel() {
		int value;
		if ((value = softKeyCodes[1]) == -128) {
			value = softKeyCodes[3];
		}
		if (value == -128) {
			return null;
		}
		return getLabel(value);
	}

	public static final boolean consumeSlot(int slot) {
		int value;
		if ((value = softKeyCodes[slot]) == -128) {
			return false;
		}
		dispatchCode(value);
		return true;
	}

	public static final int getCoinCount() {
		return coinCount;
	}

	/**
	 * intTable is indexed by scene and holds that scene's selected item. runCurrentItem dispatches
	 * the menu code at that index.
	 */
	public static final int getSceneScore() {
		return intTable[currentScene];
	}

	public static final void setSceneScore(int score) {
		intTable[currentScene] = score;
		markDirty(false);
	}

	public static final String getTextById(int id) {
		return getLabel(menuItemCodes[id]);
	}

	public static final void markDirty(boolean force) {
		repaintPending = true;
		// The full-repaint request is sticky. It is only cleared when renderScene consumes it.
		fullRepaintPending = fullRepaintPending || force;
	}

	/**
	 * A frame is drawn when a repaint is pending, when the scene's table entry is non-zero (a
	 * continuously animated scene), or while appState is 2.
	 */
	private static final boolean needsRender() {
		boolean flag = (tableValue(0, currentScene, 1) & 0xff) != 0;
		if (!repaintPending && !flag && !isRunning()) {
			return false;
		}
		return true;
	}

	public static final boolean shouldRedraw() {
		if (!drawnLastFrame && !isRunning()) {
			return false;
		}
		return true;
	}

	public static final void startTimer() {
		defaultLook.start();
	}

	public static final void stopTimer() {
		defaultLook.stop();
	}

	public static final void resetTimer() {
		defaultLook.reset();
	}

	/**
	 * The back link in dbTable is written only on forward moves. Going back with -4 therefore
	 * never points a scene at itself. The old scene's state is unloaded before currentScene
	 * changes, and the new one is loaded after.
	 */
	private static final void changeScene(int scene, boolean returning) {
		int previousScene = currentScene;
		if (!returning) {
			dbTable[scene] = previousScene;
		}
		sceneChanging = true;
		unloadState();
		currentScene = scene;
		loadState();
		sceneChanging = false;
		// A forced full repaint is requested only when the scene really changed.
		markDirty(previousScene != scene);
	}

	private static final boolean tryKeyMapped(int slot) {
		if (softKeyCodes[slot] != -128) {
			consumeSlot(slot);
			// Held keys are cleared so the key that triggered the soft key action does not keep
			// acting.
			clearHeldKeys();
			return true;
		}
		return false;
	}

	/**
	 * Key 8 and key -8 first try soft key slots 5 and 4. Otherwise the negated key is dispatched,
	 * so the table tells these codes from pressKey's by their sign.
	 */
	public static final boolean handleKey(int key) {
		if (key == 8 && tryKeyMapped(5)) {
			return true;
		}
		if (key == -8 && tryKeyMapped(4)) {
			return true;
		}
		if (dispatchCode(-key)) {
			return true;
		}
		return false;
	}

	public static final boolean pressKey(int key) {
		return dispatchCode(key);
	}

	public static final boolean pressQueuedKey() {
		if (queuedCode != -1) {
			return dispatchCode(queuedCode);
		}
		return false;
	}

	public static void openGameUrl() {
		try {
			String url = ((MIDlet) app)
					.getAppProperty(new StringBuffer().append("GameUrl-").append(app.label).toString());
			// Under MIDP, platformRequest returns true when the MIDlet must exit before the
			// request can go ahead.
			if (((MIDlet) app).platformRequest(url)) {
				exitGame2();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final boolean dispatchCode(int code) {
		// Cleared on every dispatch, so pressQueuedKey fires a queued code at most once unless
		// something queues it again.
		queuedCode = -1;
		// After the URL request, the code still continues through normal dispatch.
		if (code == 666) {
			System.out.println("GETRS HERE");
			openGameUrl();
		}
		// While a board is shown, every dispatched code first goes to its cursor. setValue runs
		// only when the index actually moved.
		if (boardSize > 0) {
			int oldBoard = boardIndex;
			boardIndex = moveCursorByKey(boardIndex, boardSize, true);
			if (boardIndex != oldBoard) {
				markDirty(false);
				setValue(boardIndex);
			}
		}
		// A visible board whose trigger code matches takes the code before the state table is
		// consulted.
		if (activeBoard != null && activeBoard.getTriggerCode() == code) {
			activeBoard.dismiss();
			applyTopState();
			return true;
		}
		int previousScene = currentScene;
		int packed;
		// low byte: condition, next byte: action, upper bits: result
		if (!checkCondition((packed = readStateFlag(code)) & 0xff)) {
			return false;
		}
		runAction(packed >> 8 & 0xff);
		// If the action already switched scenes, the result part is ignored and the code counts as
		// not handled.
		if (previousScene == currentScene) {
			// The arithmetic shift keeps the sign, so negative results such as -1 to -4 reach
			// processResult intact.
			return processResult(packed >> 16);
		}
		return false;
	}

	private static final void runAction(int action) {
		switch (action) {
			case 1:
				initGame();
				return;
			case 2:
				app.requestRedraw2();
				return;
			case 3:
				handleNoSelection();
				return;
			case 4:
				toggleMute();
				return;
			case 5:
				cycleNext();
				return;
			case 6:
				resetCycle();
				return;
			case 7:
				clearCounter();
				return;
			case 8:
				setFlagsHigh();
				return;
			case 9:
				clearFlags();
				return;
			case 10:
				setFlagsMenu();
				return;
			case 11:
				requestSound();
				return;
			case 12:
				app.onPause();
				return;
			case 13:
				setFlagsRetry();
				return;
			case 14:
				requestReset();
				return;
			case 15:
				requestExit();
				return;
			case 16:
				requestResume();
				return;
			case 17:
				requestRestart();
				return;
			case 18:
				app.onDestroy();
				return;
			case 19:
				stopFrameClock();
				return;
			case 20:
				tickPlaying();
				return;
			case 21:
				tickFrame();
				return;
			case 22:
				tickEnding();
				return;
			case 23:
				stopRandom();
				return;
			case 24:
				startRandom();
				return;
			case 25:
				updateSelectedPlayer();
				return;
			case 26:
				resetGame();
				return;
			case 27:
				app.onFireKey();
				return;
			case 28:
				onSoftKeyLeft();
				return;
			case 29:
				onBackKey();
				return;
			case 30:
				restartLevel();
				return;
			case 31:
				collectSlot();
				return;
			case 32:
				releaseSlot();
				return;
			case 33:
				setLevelFromSelection();
				return;
			case 34:
				upgradeMode();
				return;
			case 35:
				selectSlotByIndex();
				return;
			case 36:
				reinitPlayers();
				return;
			case 37:
				updateSteering();
				return;
			case 38:
				onSoftKeyCenter();
				return;
			case 39:
				onSoftKeyRight();
				return;
			case 40:
				releaseMemory();
				return;
			case 41:
				initPlayerStats();
				return;
			case 42:
				doubleBet();
				return;
			case 43:
				settleBet();
				return;
			case 44:
				loadPlayerPick();
				return;
			case 45:
				saveCurrentSlot();
				return;
			case 46:
				refreshSlots();
				return;
			case 47:
				requestSave();
				return;
			case 48:
				requestLoad();
				return;
			case 49:
				requestPause();
				return;
			case 50:
				app.onResume();
				return;
			case 51:
				setFlagsBack();
				return;
			case 52:
				requestQuit();
				return;
			case 53:
				setFlagsSave();
				return;
			case 54:
				requestHelp();
				return;
			case 55:
				checkPendingAction();
				return;
			case 56:
				markFinished();
				return;
			case 57:
				restoreSelections();
				return;
			case 58:
				flushBuffers();
				return;
			case 59:
				advanceClock();
				return;
			case 60:
				resetCursorTimer();
				return;
			case 61:
				initLevel();
				return;
			case 62:
				loseRound();
				return;
			case 63:
				clearSplashImages();
				return;
			case 64:
				app.refreshLanguageCount();
				return;
			case 65:
				app.refreshMenuItems();
				return;
			case 66:
				app.nextLanguage();
				return;
			case 67:
				app.previousLanguage();
				return;
			default:
				return;
		}
	}

	/**
	 * 255 means no action. Any other value is both a thread slot and the runSceneTask number.
	 */
	private static final void runOptionalAction(int action) {
		if (action == 255) {
			return;
		}
		startThreadDefault(action);
	}

	private static final void runCurrentItem() {
		int item = intTable[currentScene];
		dispatchCode(menuItemCodes[item]);
	}

	// 0: not handled, -3: handled, -2: run the selected item, -1: exit,
	// -4: go back, 103 and above: conditional table entry, otherwise a scene id
	private static final boolean processResult(int result) {
		if (result == 0) {
			return false;
		}
		if (result == -3) {
			return true;
		}
		if (result == -2) {
			runCurrentItem();
		} else if (result == -1) {
			exitGame2();
		} else if (result == -4) {
			// Passing true keeps the target's own back link, so repeated -4 walks back along the
			// recorded chain.
			changeScene(dbTable[currentScene], true);
		} else if (result >= 103) {
			runDeferredAction(result);
		} else {
			changeScene(result, false);
		}
		return true;
	}

	/**
	 * currentScene is reset to 0 before destroyApp. shutdown() then does not see the splash scene,
	 * and the save still happens.
	 */
	private static final void exitGame2() {
		currentScene = 0;
		clearSlots2();
		app.destroyApp(true);
		((MIDlet) app).notifyDestroyed();
	}

	private static final void runDeferredAction(int i) {
		int index = tableValue(2, i - 103, 0);
		// Has no bound. The entry list for a result must end with an entry whose condition holds.
		// Condition byte 0 always does, because unlisted codes evaluate true. For result 105 the
		// scan starts at tableValue(2, 2, 0).
		while (true) {
			int value;
			if (checkCondition((value = tableValue(3, index, 0)) & 0xff)) {
				runAction(value >> 8 & 0xff);
				processResult(value >>> 16);
				return;
			}
			index++;
		}
	}

	// bit 7 negates the condition selected by the lower bits
	private static final boolean checkCondition(int i) {
		// Code 0 and any unlisted code evaluate true, so 0x80 always evaluates false. For example,
		// 0x84 means isGameOver() is false.
		boolean result = true;
		switch (i & 0x7f) {
			case 1:
				result = app.finishedFlag;
				break;
			case 2:
				result = isSupported();
				break;
			case 3:
				result = canSaveRecord();
				break;
			case 4:
				result = isGameOver();
				break;
			case 5:
				result = isBonusAvailable();
				break;
			case 6:
				result = hasValidChoice();
				break;
			case 7:
				result = isGoalReached();
				break;
			case 8:
				result = isModeTwo();
				break;
			case 9:
				result = isActive();
				break;
			case 10:
				result = canContinue();
				break;
			case 11:
				result = isRunning3();
				break;
			case 12:
				result = isRunning2();
				break;
			case 13:
				result = hasAffordableTarget();
				break;
			case 14:
				result = canPayCost();
				break;
			case 15:
				result = hasTwoOrMoreActive();
				break;
			case 16:
				result = hasSpareBudget();
				break;
			case 17:
				result = hasOpenSlot();
				break;
			case 18:
				result = isPlayerIdle();
				break;
			case 19:
				result = hasLargeReserve();
				break;
			case 20:
				result = canAct();
				break;
			case 21:
				result = hasTwoOrMoreReady();
				break;
			case 22:
				result = canAffordPlay();
				break;
			case 23:
				result = hasEnoughReserve();
				break;
			case 24:
				result = isModeOne();
				break;
			case 25:
				result = app.hasNoLanguage();
				break;
			default:
				break;
		}
		if (i > 127) {
			if (!result) {
				return true;
			}
			return false;
		}
		return result;
	}

	public static final void renderScene(Graphics graphics) {
		frameTime = getFrameTime();
		if (!needsRender()) {
			return;
		}
		// Flags are cleared before drawing, so markDirty calls made while drawing schedule another
		// frame.
		repaintPending = false;
		// For the duration of this frame, drawnLastFrame tells shouldRedraw() that a full repaint
		// was requested. It is reset to false after drawing.
		drawnLastFrame = fullRepaintPending;
		fullRepaintPending = false;
		prepareGraphics(graphics);
		switch (currentScene) {
			case 1:
				hideHint();
				break;
			case 2:
				drawBoardFrame();
				break;
			case 3:
				app.drawPanelS();
				break;
			case 4:
				app.drawPanelT();
				break;
			case 5:
				drawBannerFrame();
				break;
			case 6:
				showStartMenu();
				break;
			case 7:
				showPauseMenu();
				break;
			case 8:
				drawBoardScreen();
				break;
			case 9:
				drawOverlayScreen();
				break;
			case 10:
				drawCardPanel();
				break;
			case 11:
				drawStatsScreen();
				break;
			case 12:
				showRestartMenu();
				break;
			case 13:
				drawBetScreen();
				break;
			case 14:
				drawPaytable();
				break;
			case 15:
				drawBonusScreen();
				break;
			case 16:
				showHelpMenu();
				break;
			case 17:
				drawInfoPanel();
				break;
			case 18:
				drawFooter();
				break;
			case 19:
				drawHeader();
				break;
			case 20:
				drawSidebar();
				break;
			case 21:
				drawMessageBox();
				break;
			case 22:
				hideMenuAll();
				break;
			case 23:
				drawIntro2();
				break;
			case 24:
				drawIntro();
				break;
			case 25:
				drawCountdown();
				break;
			case 26:
				drawProgress();
				break;
			case 27:
				drawRaceStatus();
				break;
			case 28:
				drawGauge();
				break;
			case 29:
				drawLapCounter();
				break;
			case 30:
				drawSpeedBar();
				break;
			case 31:
				drawMiniMap();
				break;
			case 32:
				app.drawPanelA();
				break;
			case 33:
				app.drawPanelB();
				break;
			case 34:
				app.drawPanelC();
				break;
			case 35:
				app.drawPanelD();
				break;
			case 36:
				app.drawPanelE();
				break;
			case 37:
				app.drawPanelF();
				break;
			case 38:
				app.drawPanelG();
				break;
			case 39:
				drawLeaderboard();
				break;
			case 40:
				app.drawPanelH();
				break;
			case 41:
				drawTrackEdge();
				break;
			case 42:
				drawTimer();
				break;
			case 43:
				drawWheel();
				break;
			case 44:
				drawCarShadow();
				break;
			case 45:
				drawTrail2();
				break;
			case 46:
				drawBanner();
				break;
			case 47:
				drawArrow();
				break;
			case 48:
				drawPowerUp();
				break;
			case 49:
				drawPitStop();
				break;
			case 50:
				drawFinishLine();
				break;
			case 51:
				drawScore();
				break;
			case 52:
				showLevelMenu();
				break;
			case 53:
				showPlayerMenu();
				break;
			case 54:
				showSettingsMenu();
				break;
			case 55:
				drawInfoBox();
				break;
			case 56:
				drawSelectionRing();
				break;
			case 57:
				drawSceneHud();
				break;
			case 58:
				showScoreMenu();
				break;
			case 59:
				drawRankBadge();
				break;
			case 60:
				app.drawPanelU();
				break;
			case 61:
				drawFlag();
				break;
			case 62:
				app.drawPanelV();
				break;
			case 63:
				drawTimerBar();
				break;
			case 64:
				app.drawPanelW();
				break;
			case 65:
				drawBoost();
				break;
			case 66:
				app.drawPanelX();
				break;
			case 67:
				drawTurbo();
				break;
			case 68:
				drawNitro();
				break;
			case 69:
				drawRoad();
				break;
			case 70:
				drawTreeLine();
				break;
			case 71:
				drawPowerMeter();
				break;
			case 72:
				drawCrowd();
				break;
			case 73:
				drawGrass();
				break;
			case 74:
				drawPit();
				break;
			case 75:
				drawSky();
				break;
			case 76:
				drawHorizon();
				break;
			case 77:
				drawCloud();
				break;
			case 78:
				drawStars();
				break;
			case 79:
				app.drawPanelY();
				break;
			case 80:
				drawSign();
				break;
			case 81:
				drawPylon();
				break;
			case 82:
				drawGate();
				break;
			case 83:
				drawCheckpoint();
				break;
			case 84:
				showQuitMenu();
				break;
			case 85:
				app.drawPanelZ();
				break;
			case 86:
				app.drawPanelAa();
				break;
			case 87:
				drawTrack();
				break;
			case 88:
				drawCarList();
				break;
			case 89:
				app.redrawBoard();
				break;
			case 90:
				app.redrawBoardFull();
				break;
			case 91:
				drawCone();
				break;
			case 92:
				drawBetTable();
				break;
			case 93:
				drawWinBanner();
				break;
			case 94:
				drawHighScores();
				break;
			case 95:
				tickSplash();
				break;
			case 96:
				app.drawPanelAb();
				break;
			case 97:
				drawMap();
				break;
			case 98:
				app.drawPanelAc();
				break;
			case 99:
				drawRope();
				break;
			case 100:
				app.drawPanelAd();
				break;
			case 102:
				app.drawLanguageMenu();
				break;
		}
		// Runs for every scene number, including ones with no case above, such as 101.
		releaseGraphics();
		drawnLastFrame = false;
		frameDrawn = true;
	}

	public static final void finishTimer() {
		defaultLook.finish();
	}
}
