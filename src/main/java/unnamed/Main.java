/*
 * Main is the MIDlet and holds the program's shared static state, chiefly a fixed-size stack of
 * translate-and-clip frames for nested drawing regions and a MIDI music system built on MMAPI
 * Players. Drawing code pushes a frame with drawBox or drawPackedAt, draws relative to it, and
 * pops it with popTransform, while tick and scrollY track the accumulated origin. Music tracks are
 * described by the /audio resource. loadAudioTable reads its index, then openAudioStream and
 * repeated loadNextTrack calls build the Players one slot per call. selectTrack, pauseMusic,
 * resumeMusic and refreshTrack then decide which Player runs, all sharing the static audio fields
 * with the listener callback playerUpdate.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The instance is registered as listener on each Player that createPlayer prepares and is removed
 * again when that Player is released.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameDelay = 60;
    public static Engine stage;
    public static Display display;
    public static Main instance;
    public static final Object lock2 = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Accumulated x origin of the pushed frames: pushTransform adds to it, popTransform removes
     * the same amount, and drawPackedAt subtracts it to turn an absolute rectangle into a relative
     * one.
     */
    public static int tick;
    /**
     * Accumulated y origin, kept the same way as tick.
     */
    public static int scrollY;
    /**
     * Frames of six ints: x, y, x delta, y delta, width, height. resetViewport seeds the bottom
     * two slots with the full screen size, so a frame always has the enclosing width and height
     * just below it; with those two base entries at most eleven frames fit.
     */
    private static int[] stackBuf = new int[12 * 6];
    /**
     * Index of the next free slot in stackBuf; 2 when no frame is pushed.
     */
    private static int stackTop;
    /**
     * Per slot, the byte position in /audio of that track's length field, counted from the start
     * of the stream.
     */
    public static final int[] dataOffsets = new int[6];
    /**
     * Per slot, the MMAPI Player for the track, or null; slots that reuse another slot's data hold
     * the same Player object.
     */
    public static final Object[] slotObjects = new Object[6];
    /**
     * -2 marks a slot not present in /audio, -1 a slot with its own data, and zero or more the
     * slot whose data it reuses.
     */
    public static final int[] slotValues = new int[6];
    /**
     * Slot to restart when music resumes, or -1.
     */
    public static int currentObject = -1;
    /**
     * Bit 1 is tested by isLooping and bit 2 by isExclusive.
     */
    private static final byte[] playerFlags = new byte[6];
    /**
     * Whether tracks for which isLooping holds may play; read by shouldPlay.
     */
    private static boolean preferLoopA = true;
    /**
     * Same as preferLoopA, for the remaining tracks.
     */
    private static boolean preferLoopB = true;
    /**
     * Selected slot, or -1; it stays set after refreshTrack stops playback, so a later refresh can
     * start it again.
     */
    private static int currentIndex = -1;
    /**
     * The Player that was started and has this listener attached, or null.
     */
    private static Object activePlayer;
    /**
     * Set once loadAudioTable has run, even when reading failed.
     */
    private static boolean dataLoaded;
    private static boolean paused;
    /**
     * Volume step: applyVolume maps it linearly so 4 gives 100 and 0 silences, and isPlaying
     * treats any value above 0 as sound on.
     */
    private static int volumeLevel = 3;
    /**
     * Level restored when setPlaying(true) turns sound back on.
     */
    private static int savedVolume = 3;
    private static int RESULT_LOW = 1;
    private static int RESULT_PASS = 2;
    private static int RESULT_MISSING = 3;
    public static final String[] texts = new String[183];
    private static final int[] pageOffsets = new int[183];
    private static String lastString;
    /**
     * Entries 1 to 90 are filled by the static block's recurrence; entry 0 stays 0.
     */
    public static final int[] glyphWidths = new int[91];
    /**
     * Element 1 is incremented by loadNextTrack for each Player it builds and once more when
     * loading ends.
     */
    public static int[] palette;
    public static final byte[] dataBuffer;
    /**
     * The /audio stream read by loadNextTrack; null when no load is in progress.
     */
    public static DataInputStream dataStream;
    /**
     * Mask ANDed with getTableValue(7, slot, 0) to decide whether a slot's track is kept.
     */
    public static int frameIndex;
    /**
     * Slot cursor for loadNextTrack, running from 0 to 6.
     */
    public static int moveDelta;
    /**
     * Bytes already consumed from dataStream, used to work out how far to skip to the next track.
     */
    public static int fontBaseCache;
    public static int posX;
    public static int posY;
    private static boolean inputLocked;
    private static boolean repaintPending;
    private static boolean loadingActive;
    private static boolean exitRequested;
    private static long lastTime;
    private static boolean resourcesReady;
    private static boolean resourcesFailed;
    private static byte[][] resourceData;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static int imageCount;
    private static Image[] imageCache;
    private static byte[] imageFlags;
    private static int imageIndex;
    private static boolean imageLoading;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static byte[] fontWidths;
    private static boolean fontLoaded;
    private static byte[][] fontGlyphs;
    private static byte[][] fontData;
    private static Font[] fonts;
    public static String statusText;
    public static int selectedFont;
    private static int activeFont;
    private static long startTime;
    private static long frameTime;
    private static long pauseTime;
    private static long elapsedTime;
    private static long lastFrameTime;
    private static long sleepTime;
    private static int frameCount;
    private static int fpsCounter;
    private static int fps;
    public static int[][] tableData;
    public static int[] tableRow;
    private static int tableSize;
    public String appName;
    public int midletState;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static final Layer[] layers;
    private static short[] keyQueue;
    private static char lastChar;
    private static int keyQueueSize;
    public static int[] keyCodes;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    public static int gameState;
    private static Thread[] threads;
    private static Image[] backBuffers;
    private static int threadCount;
    private static int threadIndex;
    public static int loadStep;
    public static volatile int loadProgress;
    private static boolean threadsRunning;
    private static long[] eventTimes;
    private static int[] eventTypes;
    private static final Link eventHead;
    private static int eventCount;
    private static int eventIndex;
    private static int[] softKeys;
    private static int[] menuItems;
    private static int menuCount;
    private static int menuSelection;
    private static int menuMinimum;
    private static int menuScroll;
    private static boolean menuVisible;
    private static boolean menuChanged;
    private static boolean menuLocked;
    private static Layer currentLayer;
    private static int dialogX;
    private static int dialogY;
    private static boolean dialogVisible;
    private static boolean dialogModal;
    private static boolean dialogClosed;
    private static boolean dialogBusy;
    private static int fadeLevel;
    private static int[] eventData;
    private static int eventCursor;
    public static int textLength;
    public static StringBuffer textBuffer;
    public static boolean textDirty;
    public static int textOffset;
    public static boolean textWrapped;
    public static int textLines;
    public static int textLineHeight;
    public static int textTop;
    public static int textScroll;
    public static int textMaxScroll;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static int lineCount;
    public static int lineWidth;
    public static Entity[] entities;
    public static int entityCount;
    public static int[] entityOrder;
    public static byte[] slotKinds;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotFrames;
    public static boolean[] slotActive;
    public static boolean[] slotVisible;
    public static boolean[] slotFlipped;
    public static int[] slotSpeedX;
    public static int[] slotSpeedY;
    public static int[] slotTimers;
    public static int[] slotStates;
    public static int[] slotTargets;
    public static int[] slotHealth;
    public static int[] slotDamage;
    public static int[] slotWidths;
    public static int[] slotHeights;
    public static int[] slotColors;
    public static int[] lookupTable;
    public static int mapColumns;
    public static int mapRows;
    public static int mapStart;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static short[] tiles;
    public static byte[] tileFlags;
    public static int tileCount;
    public static int[] itemX;
    public static int[] itemY;
    public static int itemCount;
    public static boolean levelStarted;
    public static boolean levelCompleted;
    public static boolean levelFailed;
    public static int levelNumber;
    public static int levelTime;
    public static int levelScore;
    public static int levelGoal;
    public static int levelBonus;
    public static String levelName;
    public static boolean playerAlive;
    public static boolean playerJumping;
    public static boolean playerFalling;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerFrame;
    public static boolean playerFacingLeft;
    public static int playerLives;
    public static int playerHealth;
    public static int playerPower;
    public static int playerAnimation;
    public static int playerDirection;
    public static int playerState;
    public static int playerTimer;
    public static int playerCombo;
    public static int playerCoins;
    public static int playerKeys;
    public static int playerAmmo;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static boolean shieldActive;
    public static boolean magnetActive;
    public static int shieldTimer;
    public static int magnetTimer;
    public static int speedTimer;
    public static int invincibleTimer;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int languageIndex;
    public static boolean saveLoaded;
    public static boolean saveDirty;
    public static byte[] saveData;
    public static int saveSize;
    public static int highScore;
    public static int totalScore;
    public static int unlockedLevels;
    public static int playCount;
    public static boolean tutorialShown;
    public static int menuState;
    public static int menuCursor;
    public static int menuTop;
    public static int menuLength;
    public static int menuTimer;
    public static int screenState;
    public static int nextScreen;
    public static int previousScreen;
    public static int transitionTimer;
    public static boolean transitionActive;
    public static String messageText;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static boolean messageVisible;
    public static boolean confirmVisible;
    public static boolean helpVisible;
    public static boolean aboutVisible;
    public static int helpPage;
    public static boolean pauseVisible;
    public static int pauseCursor;
    public static int pauseTimer;
    public static boolean gameOver;
    public static boolean gameWon;
    public static boolean gameStarted;
    public static boolean gameLoaded;
    public static int gameMode;
    public static boolean continueAvailable;
    public static int continueCount;
    public static int scoreDisplay;
    public static int scoreDelta;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    public static boolean keyAny;
    public static int keyHoldTime;
    public static int keyLastCode;
    public static int[] starRatings;
    public static int[] tileValues;
    public static int[] tileTimers;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static String titleText;
    public static boolean cheatEnabled;
    public static boolean debugEnabled;
    public static boolean demoMode;
    private static boolean demoFinished;
    public static int demoTimer;
    public static Link eventTail;
    private static int particleSeed;
    public static Entity[] particles;
    public static int particleCount;
    public static int particleLimit;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleLife;
    public static int gridX;
    public static int gridY;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridOffsetX;
    public static int gridOffsetY;
    public static int gridColumns;
    public static int gridRows;
    public static int cellWidth;
    public static int cellHeight;
    public static final int cellSize;
    public static int selectX;
    public static int selectY;
    public static int selectWidth;
    public static int selectHeight;
    public static boolean selectActive;
    public static boolean selectMoved;
    public static Entity selectedEntity;
    public static boolean hoverActive;
    public static Entity hoveredEntity;
    public static int hoverTimer;
    public static boolean dragActive;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragX;
    public static int dragY;
    public static int dragOffsetX;
    public static int dragOffsetY;
    public static int panX;
    public static int panY;
    public static int panSpeedX;
    public static int panSpeedY;
    public static int panLimitX;
    public static int panLimitY;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int iconX;
    public static int iconY;
    public static int iconSize;
    public static int labelX;
    public static int labelY;
    public static int labelWidth;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static boolean popupVisible;
    public static int areaLeft;
    public static int areaTop;
    public static int areaMode;
    public static int areaMinX;
    public static int areaMaxX;
    public static int areaMinY;
    public static int areaMaxY;
    public static boolean areaClamped;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakePower;
    public static boolean shakeActive;
    public static String platformName;
    public static String deviceName;
    public static boolean deviceChecked;
    private static boolean hideNotifyPending;
    private int pendingKey = -1;
    private String pendingText;
    private int pendingCount;
    public static int layerCount;
    public static int layerIndex;
    public static Image[] layerImages;
    public static Graphics[] layerGraphics;
    public static int[] layerOffsets;
    public static boolean layersReady;
    public static boolean layersDirty;
    public int instanceFrame;
    public static boolean achievementsLoaded;
    public static final int[] achievementIds;
    public static final int[] achievementValues;
    public static final boolean[] achievementUnlocked;
    public static final boolean[] achievementShown;
    public static final int[] achievementTargets;
    public static int achievementCount;
    public static int achievementIndex;

    static {
        // sine table in 16.16 fixed point, one entry per degree, built by rotating a unit vector
        long val = 0x1000000L;
        // val and acc start as the vector (1, 0) with 24 fractional bits, since 0x1000000 is 1 <<
        // 24; acc1 and acc2 are applied as fixed coefficients on every step.
        long acc1 = 2555, acc2 = 292802L;
        long acc = 0;
        for (int i = 0; i < 90; ++i) {
            // newVal is built from the old val and acc before acc changes, so both new components
            // come from the same previous vector; updating val in place first would feed a new
            // value into the acc update.
            long newVal = (val - ((acc1 * val) >> 24)) - ((acc2 * acc) >> 24);
            acc += ((acc2 * val) >> 24) - ((acc1 * acc) >> 24);
            val = newVal;
            // Shifting right by 8 cuts the 24-bit fraction to 16 bits, so entry 1 + i holds the
            // result after i + 1 steps.
            Main.glyphWidths[1 + i] = (int) (acc >> 8);
        }
        palette = new int[2];
        dataBuffer = new byte[22358];
        resourcesReady = false;
        resourceData = new byte[84][];
        fontData = new byte[2][];
        fonts = new Font[2];
        selectedFont = -1;
        activeFont = -1;
        layers = new Layer[3];
        keyQueue = new short[20];
        threads = new Thread[4];
        loadProgress = 0;
        eventTimes = new long[70];
        eventTypes = new int[70];
        eventHead = new Link(null);
        eventCount = 0;
        eventIndex = -1;
        softKeys = new int[6];
        menuItems = new int[16];
        menuMinimum = Integer.MAX_VALUE;
        dialogBusy = false;
        fadeLevel = -128;
        eventData = new int[70];
        textBuffer = new StringBuffer(100);
        textDirty = true;
        textOffset = 0;
        textScroll = textTop;
        lineStarts = null;
        lineEnds = null;
        entities = null;
        entityOrder = null;
        slotKinds = new byte[10];
        slotX = new int[10];
        slotY = new int[10];
        slotFrames = new int[10];
        slotActive = new boolean[10];
        slotVisible = new boolean[10];
        slotFlipped = new boolean[10];
        slotSpeedX = new int[10];
        slotSpeedY = new int[10];
        slotTimers = new int[10];
        slotStates = new int[10];
        slotTargets = new int[10];
        slotHealth = new int[10];
        slotDamage = new int[10];
        slotWidths = new int[10];
        slotHeights = new int[10];
        slotColors = new int[10];
        lookupTable = new int[128];
        mapRows = 0;
        mapStart = 0;
        tiles = new short[425];
        tileFlags = new byte[425];
        itemX = new int[50];
        itemY = new int[50];
        saveLoaded = false;
        saveDirty = false;
        saveData = new byte[1000];
        starRatings = new int[3];
        tileValues = new int[425];
        tileTimers = new int[425];
        cheatEnabled = false;
        debugEnabled = false;
        demoMode = false;
        particles = null;
        particleCount = 0;
        particleX = null;
        particleY = null;
        particleLife = null;
        cellWidth = 17;
        cellHeight = 13;
        // scaleValue runs during class initialization, so any static field it reads that is
        // assigned below this line still holds its default value.
        cellSize = scaleValue(88);
        selectedEntity = null;
        hoveredEntity = null;
        areaMinX = -1;
        areaMaxX = 220;
        areaMinY = -1;
        areaMaxY = 240;
        layerCount = 3;
        layerIndex = 0;
        layersDirty = true;
        achievementIds = new int[27];
        achievementValues = new int[27];
        achievementUnlocked = new boolean[27];
        achievementShown = new boolean[27];
        achievementTargets = new int[27];
    }

    /**
     * Must run before the audio methods, which reach resources and the listener through instance;
     * it also builds the Engine kept in stage.
     */
    public static final void attachMidlet(Main obj) {
        Main.instance = obj;
        Main.display = Display.getDisplay(obj);
        Main.stage = new Engine();
    }

    /**
     * Packs the top frame's stored x and y translation with its width and height; with only the
     * two base entries it reports the full 240 by 320 screen at 0, 0.
     */
    public static final long viewportPacked() {
        int dp;
        if ((dp = Main.stackTop) < 6) {
            return packRect(0, 0, 240, 320);
        }
        return packRect(Main.stackBuf[dp - 6], Main.stackBuf[dp - 5], Main.stackBuf[dp - 2], Main.stackBuf[dp - 1]);
    }

    public static final void drawPacked(long r) {
        drawPackedAt(r, 0, 0);
    }

    /**
     * The rectangle is absolute: subtracting tick and scrollY makes it relative to the current
     * origin, and pushTransform adds the same deltas back, so after the push tick and scrollY
     * equal the rectangle's x and y. Example: origin 10, 20 and a rectangle at 30, 50 translate by
     * dx + 20, dy + 30 and leave tick 30, scrollY 50. dx and dy move the drawing but are not added
     * to tick or scrollY.
     */
    public static final void drawPackedAt(long r, int dx, int dy) {
        // The local named width receives packRect's h field and height its w field, so the
        // argument order below hands pushTransform w as width and h as height.
        int width = (int) r & 0xFFFF,
                height = (int) (r >> 16) & 0xFFFF,
                dTick = (int) (r >> 32) & 0xFFFF,
                dScroll = (int) (r >> 48) & 0xFFFF;
        dScroll -= Main.tick;
        dTick -= Main.scrollY;
        pushTransform(dx + dScroll, dy + dTick, height, width, dScroll, dTick);
    }

    /**
     * The first two arguments are both the translation and the origin delta; the third becomes the
     * frame width and the fourth its height. Each call needs a matching popTransform.
     */
    public static final void drawBox(int dTick, int dScroll, int height, int width) {
        pushTransform(dTick, dScroll, height, width, dTick, dScroll);
    }

    /**
     * Translates the graphics, narrows the clip to the new frame by intersection, and records the
     * values popTransform needs to undo both.
     */
    private static final void pushTransform(int x, int y, int width, int height, int dTick, int dScroll) {
        stackBuf[stackTop++] = x;
        stackBuf[stackTop++] = y;
        stackBuf[stackTop++] = dTick;
        stackBuf[stackTop++] = dScroll;
        stackBuf[stackTop++] = width;
        screenWidth = width;
        stackBuf[stackTop++] = height;
        screenHeight = height;
        graphics.translate(x, y);
        intersectClip(graphics, 0, 0, width, height);
        tick += dTick;
        scrollY += dScroll;
    }

    /**
     * Drops every frame and zeroes the origin, leaving only the base width and height entries.
     */
    private static final void resetViewport() {
        stackTop = 0;
        tick = 0;
        scrollY = 0;
        stackBuf[stackTop++] = (screenWidth = 240);
        stackBuf[stackTop++] = (screenHeight = 320);
    }

    /**
     * Reads the frame back in reverse push order, skipping its own width and height, then restores
     * the enclosing size from the two slots beneath it. The clip is set to the whole enclosing
     * rectangle, not to any narrower clip that was in effect before the push.
     */
    public static final void popTransform() {
        stackTop -= 2;
        int dScroll = stackBuf[--stackTop];

        int dTick = stackBuf[--stackTop];
        int y = stackBuf[--stackTop];

        int x = stackBuf[--stackTop];
        // After the four reads stackTop points just past the previous frame, whose last two
        // entries are its width and height, or the base 240 and 320.
        screenHeight = stackBuf[stackTop - 1];
        screenWidth = stackBuf[stackTop - 2];
        graphics.translate(-x, -y);
        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        tick -= dTick;
        scrollY -= dScroll;
    }

    /**
     * Covers the whole current frame, because the origin is already translated to its corner.
     */
    public static final void setFillColor(int c) {
        graphics.setColor(c);
        fillRectangle(graphics, 0, 0, Main.screenWidth, Main.screenHeight);
    }

    // places the text inside the current clip according to the anchor bits
    public static final int drawStringAligned(int font, String s, int anchor) {
        if (s == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        // The bits match the MIDP Graphics constants RIGHT (8), HCENTER (1), BOTTOM (0x20),
        // VCENTER (2) and BASELINE (0x40); RIGHT wins over HCENTER and BOTTOM over the others.
        // Example: in a 240-wide frame HCENTER gives x 120. The anchor is passed on unchanged so
        // drawString aligns the text at that point.
        if ((anchor & 8) != 0) {
            x = 0 + screenWidth;
        } else if ((anchor & 1) != 0) {
            x = 0 + screenWidth / 2;
        }
        if ((anchor & 0x20) != 0) {
            y = 0 + screenHeight;
        } else if ((anchor & 2) != 0) {
            y = 0 + screenHeight / 2;
        } else if ((anchor & 0x40) != 0) {
            y = 0 + baselineOffset(font);
        }
        return drawString(font, s, x, y, anchor);
    }

    /**
     * Layout: x in bits 48 to 63, y in 32 to 47, w in 16 to 31, h in 0 to 15; the unpack helpers
     * read each field back as an unsigned 16-bit value.
     */
    public static final long packRect(int x, int y, int w, int h) {
        return ((long) x << 48) | ((long) y << 32) | (w << 16) | h;
    }

    /**
     * Returns the w field.
     */
    public static final int unpackHigh(long r) {
        return (int) (r >> 16) & 0xFFFF;
    }

    /**
     * Returns the h field.
     */
    public static final int unpackLow(long r) {
        return (int) r & 0xFFFF;
    }

    /**
     * Stores the context and empties the transform stack, so each new context starts with no
     * frames and origin 0, 0.
     */
    public static void setGraphics(Graphics g) {
        Main.graphics = g;
        resetViewport();
        // The full screen is cleared to black only while isRunning reports true.
        if (isRunning()) {
            // paint surface
            Main.graphics.setColor(0);
            fillRectangle(Main.graphics, 0, 0, 240, 320);
        }
    }

    public static void clearGraphics() {
        Main.graphics = null;
    }

    public static boolean isDisabled() {
        return false;
    }

    /**
     * Stops the Player and removes the listener but leaves it in slotObjects for reuse, then
     * forgets both the selected and the saved slot.
     */
    public static final void releaseActivePlayer() {
        if (Main.activePlayer != null) {
            stopPlayer(Main.activePlayer);
            Main.instance.detachListener(Main.activePlayer);
            Main.activePlayer = null;
        }
        Main.currentObject = -1;
        Main.currentIndex = -1;
    }

    /**
     * A slot without a Player is ignored.
     */
    public static final void selectTrack(int index) {
        if (getPlayer(index) == null) {
            return;
        }
        // For isLooping tracks, a request for the slot already playing returns at once, and a
        // request for another slot sharing the same playing Player only moves currentIndex, so the
        // music carries on without restarting.
        if (isLooping(index)) {
            if (isCurrent(index)) {
                return;
            }
            if (Main.currentIndex != -1 && Main.slotObjects[index] == Main.slotObjects[Main.currentIndex]) {
                if (isCurrent(Main.currentIndex) && isLooping(Main.currentIndex)) {
                    Main.currentIndex = index;
                    return;
                }
            }
        }
        releaseActivePlayer();
        // While paused nothing starts; only an isExclusive slot is saved for resumeMusic.
        if (Main.paused) {
            if (isExclusive(index)) {
                Main.currentObject = index;
            }
            return;
        }
        Main.currentIndex = index;
        // currentIndex is set even when sound is off or this kind is disabled, so refreshTrack can
        // start the track later.
        if (!shouldPlay(index)) {
            return;
        }
        Main.activePlayer = Main.instance.startPlayer(index);
    }

    public static final int getVolume() {
        return Main.volumeLevel;
    }

    /**
     * The level is stored first and pushed to the Player only when isPrefetched holds; otherwise
     * createPlayer applies it on the next start. Example: level 3 becomes a VolumeControl level of
     * 75.
     */
    public static final void setVolume(int level) {
        Main.volumeLevel = level;
        if (Main.activePlayer != null && Main.isPrefetched(Main.activePlayer)) {
            Main.applyVolume(Main.activePlayer);
        }
    }

    public static final boolean isLooping(int index) {
        if ((Main.playerFlags[index] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isExclusive(int index) {
        if ((Main.playerFlags[index] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Turning sound off stores the current level and sets it to 0, which makes isPlaying false;
     * turning it on restores it. A call matching the current state changes nothing, so a second
     * mute does not overwrite savedVolume with 0.
     */
    public static final void setPlaying(boolean flag) {
        if (flag != isPlaying()) {
            if (flag) {
                Main.volumeLevel = Main.savedVolume;
            } else {
                Main.savedVolume = Main.volumeLevel;
                Main.volumeLevel = 0;
            }
            refreshTrack();
        }
    }

    public static final boolean isPlaying() {
        if (Main.volumeLevel > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the /audio index: three skipped bytes, a track count, then per track a presence byte
     * and, when present, two flag bytes, a reuse byte and, for tracks with their own data, a
     * length and that many bytes. offset mirrors the bytes read so dataOffsets can point at each
     * length field. A read error ends the scan silently, and dataLoaded is still set.
     */
    public static final void loadAudioTable() {
        for (int i = 0; i < 6; ++i) {
            Main.slotValues[i] = -2;
        }
        InputStream is = null;
        try {
            if ((is = Main.instance.getClass().getResourceAsStream("/audio")) != null) {
                final DataInputStream dis;
                (dis = new DataInputStream(is)).skipBytes(3);
                int trackCount;
                int offset = 4;
                for (int i = 0, jj = (trackCount = dis.readUnsignedByte()); i < jj; ++i) {
                    ++offset;
                    if (dis.readBoolean()) {
                        final boolean loop = dis.readBoolean();
                        final int priority = dis.readUnsignedByte();
                        // The second boolean sets bit 2, which isExclusive tests and which makes
                        // createPlayerFromStream loop the track without end; the low bit of the
                        // following byte is what isLooping tests.
                        Main.playerFlags[i] = (byte) (priority | (byte) (loop ? 2 : 0));
                        final byte reuseIndex = dis.readByte();
                        offset += 3;
                        // Example: the first track's presence byte is at 4 and its next three
                        // bytes at 5 to 7, so dataOffsets[0] is 8; with a length of 100 the next
                        // presence byte is at 110.
                        Main.dataOffsets[i] = offset;
                        if (reuseIndex == -1) {
                            final int length = dis.readUnsignedShort();
                            dis.skipBytes(length);
                            offset += 2 + length;
                        } else {
                            // loadNextTrack repeats this copy at the end of loading, after the
                            // source Players exist.
                            Main.slotObjects[i] = Main.slotObjects[reuseIndex];
                        }
                        Main.slotValues[i] = reuseIndex;
                    }
                }
                dis.close();
            }
        } catch (Exception ignored) {
        }
        Main.dataLoaded = true;
    }

    /**
     * Returns one plus the number of Players still to build, and drops Players that are no longer
     * needed. A slot passing hasData with no Player first borrows one from a later slot that
     * reuses it, and is counted only if none exists. Every other slot is cleared, together with
     * the slots that reuse it. Example: two needed slots with no Players give 3.
     */
    public static final int countValidTracks() {
        int count = 1;
        for (int i = 0; i < 6; ++i) {
            if (hasData(i)) {
                for (int j = i + 1; j < 6; ++j) {
                    if (Main.slotValues[j] == i && Main.slotObjects[j] != null) {
                        Main.slotObjects[i] = Main.slotObjects[j];
                        break;
                    }
                }
                if (Main.slotObjects[i] == null) {
                    ++count;
                }
            } else {
                clearPlayer(i);
                for (int k = i + 1; k < 6; ++k) {
                    if (Main.slotValues[k] == i) {
                        clearPlayer(k);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Opens a second pass over /audio and resets the stream position and slot cursor; while a
     * stream is already open the call does nothing, so an interrupted load continues where it
     * stopped.
     */
    public static final void openAudioStream() {
        if (Main.dataStream == null) {
            Main.dataStream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/audio"));
            Main.fontBaseCache = 0;
            Main.moveDelta = 0;
        }
    }

    /**
     * Builds at most one Player per call so loading can be spread over several frames, and returns
     * true once all six slots are done. Slots that already hold a Player or fail hasData are
     * passed over without reading. The stream only moves forward, so skipping dataOffsets minus
     * fontBaseCache relies on slots being handled in ascending order. An exception leaves
     * moveDelta unchanged, so the next call tries the same slot again.
     */
    public static final boolean loadNextTrack() {
        if (Main.moveDelta < 6) {
            try {
                if (hasData(Main.moveDelta)) {
                    if (Main.slotObjects[Main.moveDelta] == null) {
                        Main.dataStream.skipBytes(Main.dataOffsets[Main.moveDelta] - Main.fontBaseCache);
                        final int length = Main.dataStream.readUnsignedShort();
                        Main.slotObjects[Main.moveDelta] = Main.instance.createPlayerFromStream(Main.moveDelta, Main.dataStream, length);
                        Main.fontBaseCache = Main.dataOffsets[Main.moveDelta] + 2 + length;
                        ++Main.palette[1];
                    }
                }
                ++Main.moveDelta;
            } catch (Exception ignored) {
            }
        }
        // When every slot is done, owning slots whose own mask test fails lose their Player, and
        // reusing slots that pass take their source's Player. The walk runs from the highest slot
        // down, so a reusing slot above its source copies the Player before the source slot can be
        // cleared.
        if (Main.moveDelta == 6) {
            closeAudioStream();
            for (int i = 6 - 1; i >= 0; --i) {
                if ((getTableValue(
                        7, i, 0) & Main.frameIndex) == 0) {
                    if (Main.slotValues[i] == -1) {
                        clearPlayer(i);
                    }
                } else if (Main.slotValues[i] >= 0) {
                    Main.slotObjects[i] = Main.slotObjects[Main.slotValues[i]];
                }
            }
            ++Main.palette[1];
            return true;
        }
        return false;
    }

    public static final Object getPlayer(int i) {
        return Main.slotObjects[i];
    }

    public static final void clearPlayer(int i) {
        Main.slotObjects[i] = null;
    }

    /**
     * Before the index is loaded and with nothing selected, only the flag is set.
     * releaseActivePlayer clears currentObject, so the selected slot is read into curr first and
     * written back afterwards for resumeMusic.
     */
    public static final void pauseMusic() {
        if (!Main.dataLoaded && Main.currentIndex == -1) {
            Main.paused = true;
            return;
        }
        final int curr = Main.currentIndex;
        releaseActivePlayer();
        if (curr != -1) {
            Main.currentObject = curr;
        }
        Main.paused = true;
    }

    /**
     * If music is not paused, pauseMusic runs first so the Player is released and its slot saved,
     * which makes resume act as a restart. validatePlayer keeps the saved slot only when
     * isExclusive holds, and paused is cleared before selectTrack, which would otherwise just save
     * the slot again.
     */
    public static final void resumeMusic() {
        if (!Main.dataLoaded) {
            Main.paused = false;
            return;
        }
        if (!Main.paused) {
            pauseMusic();
        }
        Main.validatePlayer();
        Main.paused = false;
        if (Main.currentObject != -1) {
            selectTrack(Main.currentObject);
        }
        Main.currentObject = -1;
    }

    /**
     * Re-checks the selected slot after sound or device changes. A playable isExclusive track
     * restarts from the beginning; other playable tracks are left alone. When the track should not
     * play its Player is stopped, but currentIndex stays so a later refresh can start it.
     */
    public static final void refreshTrack() {
        if (Main.currentIndex == -1) {
            return;
        }
        if (shouldPlay(Main.currentIndex)) {
            if (isExclusive(Main.currentIndex)) {
                int activeIndex = Main.currentIndex;
                releaseActivePlayer();
                selectTrack(activeIndex);
            }
        } else if (Main.activePlayer != null) {
            stopPlayer(Main.activePlayer);
            Main.instance.detachListener(Main.activePlayer);
            Main.activePlayer = null;
        }
    }

    /**
     * True only for a slot with its own data (-1) when the mask test passes for the slot itself or
     * for any later slot that reuses it; slots that reuse another or are not present give false.
     */
    private static boolean hasData(int i) {
        if (Main.slotValues[i] == -1) {
            if ((getTableValue(
                    7, i, 0) & Main.frameIndex) != 0) {
                return true;
            }
            for (int j = i + 1; j < 6; ++j) {
                if (Main.slotValues[j] == i) {
                    if ((getTableValue(
                            7, j, 0) & Main.frameIndex) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void closeAudioStream() {
        if (Main.dataStream != null) {
            try {
                Main.dataStream.close();
            } catch (Exception ignored) {
            }
            Main.dataStream = null;
        }
    }

    /**
     * True when the slot is selected and has a Player, and either it is isExclusive or its Player
     * reports state 400.
     */
    private static final boolean isCurrent(int index) {
        if (Main.currentIndex == index && Main.activePlayer != null) {
            if (isExclusive(index)) {
                return true;
            }
            if (isPrefetched(Main.activePlayer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False whenever the volume is 0; otherwise the preference for the slot's isLooping kind
     * decides.
     */
    private static final boolean shouldPlay(int index) {
        if (!isPlaying()) {
            return false;
        }
        if (isLooping(index)) {
            return Main.preferLoopA;
        }
        return Main.preferLoopB;
    }

    public static void initAudio() {
        loadAudioTable();
    }

    /**
     * Copies size bytes from the stream into memory, builds a MIDI Player from them and prefetches
     * it; any failure gives null.
     */
    public final Object createPlayerFromStream(int index, DataInputStream dis, int size) {
        try {
            final byte[] buffer = new byte[size];
            readInto(dis, buffer, 0, size);
            final ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            final Player player = Manager.createPlayer(bais, "audio/midi");
            prefetchPlayer(player, isExclusive(index));
            return player;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Prepares the stored Player and starts it; a failed start is ignored and the Player is still
     * returned, so it becomes activePlayer and is released the normal way.
     */
    public final Object startPlayer(int index) {
        Player player;
        if ((player = createPlayer(index)) != null) {
            try {
                player.start();
            } catch (Exception ignored) {
            }
        }
        return player;
    }

    /**
     * Errors from stop are ignored so the release continues with removing the listener.
     */
    public static void stopPlayer(Object p) {
        final Player player = (Player) p;
        try {
            player.stop();
        } catch (Exception ignored) {
        }
    }

    public final void detachListener(Object p) {
        final Player player;
        (player = (Player) p).removePlayerListener(this);
    }

    /**
     * Example: level 3 gives 3 * 100 / 4 = 75, and 2 gives 50. A Player without a VolumeControl
     * keeps its volume.
     */
    public static void applyVolume(Object p) {
        final Player player;
        final Control ctrl;
        if ((ctrl = (player = (Player) p).getControl("VolumeControl")) != null) {
            VolumeControl vol;
            (vol = (VolumeControl) ctrl).setLevel((getVolume() * 100) / 4);
        }
    }

    /**
     * Drops a saved slot that is not isExclusive, so only such tracks resume after a pause.
     */
    public static void validatePlayer() {
        if (Main.currentObject != -1 && !isExclusive(Main.currentObject)) {
            Main.currentObject = -1;
        }
    }

    /**
     * True only when getState returns 400, which MMAPI defines as Player.STARTED.
     */
    public static boolean isPrefetched(Object p) {
        if (((Player) p).getState() == 400) {
            return true;
        }
        return false;
    }

    /**
     * A loop count of -1 repeats without end and 1 plays once; a failed prefetch is ignored and
     * the Player is still used.
     */
    private static void prefetchPlayer(Player p, boolean loop) {
        p.setLoopCount(loop ? -1 : 1);
        try {
            p.prefetch();
        } catch (Exception ignored) {
        }
    }

    /**
     * Listener callback for every Player this instance is attached to. On device loss it blocks
     * the calling thread for two seconds before re-checking; on device return it re-checks at
     * once.
     */
    public final void playerUpdate(Player p, String event, Object data) {
        if ("deviceAvailable".equals(event)) {
            refreshTrack();
        } else if ("deviceUnavailable".equals(event)) {
            try {
                Thread.sleep(2000L);
            } catch (Exception ignored) {
            }
            refreshTrack();
        }
    }

    /**
     * Each time a stored Player is reused it gets this listener, is rewound to the start and
     * receives the current volume. If the slot holds no Player the call throws and null is
     * returned.
     */
    private final Player createPlayer(int i) {
        Player p = null;
        try {
            (p = (Player) getPlayer(i)).addPlayerListener(this);
            p.setMediaTime(0L);
            applyVolume(p);
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Negative keys give null; keys of 183 or more throw.
     */
    public static final String getString(int key) {
        if (key < 0) {
            return null;
        }
        return texts[key];
    }

    /**
     * Localized strings start at entry 40 of texts, so key 0 reads texts[40].
     */
    public static final String getLocalizedString(int key) {
        return texts[40 + key];
    }
}
