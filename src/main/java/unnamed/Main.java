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
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.rms.RecordStore;

/**
 * The instance is registered as listener on each Player that createPlayer prepares and is removed
 * again when that Player is released.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {

  /**
   * Milliseconds that one update call may keep calling stepLoad before it returns.
   */
    /**
     * Target frame period in milliseconds; runGameLoop sleeps whatever the tick left of it, but
     * never less than 10 ms.
     */
    public static int frameDelay = 60;
    public static Engine canvas;
    public static Display display;
    public static Main instance;
    /**
     * Monitor held by onKeyPressed and onKeyReleased, so key callbacks never interleave their mask
     * updates.
     */
   /**
    * Monitor that runLoadSequence holds while it posts its final action, so that step cannot
    * interleave with other code that locks on it.
    */
    /**
     * pauseApp, tick, paint, shutdown and start all synchronize on this monitor, so they never
     * interleave with each other.
     */
   /**
    * Shared monitor object; nothing in this class synchronizes on it.
    */
    /**
     * Final, so all threads that synchronize on it use the same monitor.
     */
    public static final Object lock = new Object();
    /**
     * Target of every draw method here except drawTerrain and drawGradient, which draw into the
     * Graphics they are given (backGC when called from this class).
     */
    public static Graphics graphics;
    /** Screen width in pixels. */
    public static int screenWidth;
    /** Screen height in pixels. */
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
    * Six parallel entries, one per sound, matched index for index with slotValues.
    */
    /**
     * Both arrays have a fixed length of 6, so any slot index used with them must be 0 to 5.
     */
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
  /**
   * Non-zero codes that evaluate returns and that runCheck writes into its report; 0 means the
   * text fits.
   */
    private static int RESULT_LOW = 1;
    private static int RESULT_PASS = 2;
    private static int RESULT_MISSING = 3;
    public static final String[] labelTable = new String[183];
  /**
   * Byte offset of each entry's length field in the language file, set by readOffsets; 0 means the
   * entry is absent, because real offsets start at 7.
   */
    private static final int[] pageOffsets = new int[183];
  /**
   * null when no check report is shown; an empty string when every checked string passed.
   */
    private static String lastString;
    /**
     * Entries 1 to 90 are filled by the static block's recurrence; entry 0 stays 0.
     */
    public static final int[] boardCells = new int[91];
  /**
   * Index 0 holds the total number of items to load and index 1 the number loaded so far; each
   * reader increments index 1.
   */
    /**
     * drawPanel reads index 0 as the total and index 1 as the progress toward it.
     */
    /**
     * Element 1 is incremented by loadNextTrack for each Player it builds and once more when
     * loading ends.
     */
    public static int[] counters;
    /**
     * Shared scratch buffer: resource bytes, record bytes and parse input all pass through it, and
     * every user overwrites it.
     */
    public static final byte[] recordBuffer;
    /**
     * The /audio stream read by loadNextTrack; null when no load is in progress.
     */
    public static DataInputStream dataStream;
    /**
     * Mask ANDed with getTableValue(7, slot, 0) to decide whether a slot's track is kept.
     */
    public static int flagMask;
  /**
   * Cursor shared by two stages: an image index while images load (markLoaded sets it to 0), then
   * an entry index while strings load (openStream resets it).
   */
    /**
     * Slot cursor for loadNextTrack, running from 0 to 6.
     */
    public static int columnOffset;
  /**
   * In readNextPage this is the byte position dataStream has reached, so each skip can be worked
   * out relative to it.
   */
    /**
     * Bytes already consumed from dataStream, used to work out how far to skip to the next track.
     */
    public static int fontBaseCache;
    public static int fontStyleCache;
    public static int flags2;
  /**
   * Stage flags for update: drawDirty true means the string stage is done, busy3 the image stage,
   * iDone the track stage and aDone the pending-task stage.
   */
    private static boolean drawDirty;
    private static boolean busy3;
    private static boolean iDone;
    private static boolean aDone;
  /**
   * Clock value when the current load cycle began; update holds back completion until 1000 ms
   * after it.
   */
    private static long startTime;
    private static boolean flagN;
    private static boolean dirty;
  /**
   * Per-object descriptor: a two-byte length n, an n-byte block (anchor, ticks, offsets, cell
   * size, frame count at index 8, then 4-byte frame records), a two-byte image count and two-byte
   * image indices.
   */
    private static byte[][] chunksA;
  /**
   * Per-image 5-byte record: a two-byte palette index, a bit depth and a two-byte group number.
   */
    private static byte[][] chunksB;
    private static byte[][] chunksC;
    private static int chunkIndex;
    private static Image[] images;
  /**
   * Per-image flag that markLoaded sets to 1 when a visible object uses that image.
   */
    private static byte[] chunkBuf;
  /**
   * Number of images, as read by loadFrames.
   */
    private static int bufPos;
  /**
   * True while the current group's data record is still unread, so loadNextImage must skip it when
   * it reaches the next group.
   */
    private static boolean bufFull;
    private static int bufCount;
  /**
   * Width and height of palette-indexed data; their product is its byte length.
   */
    private static int bufLimit;
    private static int bufMark;
    private static int bufStart;
  /**
   * Indexed pixel data of the current group, kept so later images in the group can reuse it with
   * their own palettes.
   */
    private static byte[] byteBuf2;
    private static boolean bufReady;
    private static byte[][] chunksD;
    /**
     * Font descriptors. Byte 0 is the type: 1 means bitmap font, and the public measure methods
     * return 0 for any other type; 0 means system font. Byte 7 is the glyph frame set, byte 9 the
     * accent frame set, byte 10 the proportional flag, byte 11 the chunksD index, and bytes 12
     * onward per-char widths.
     */
    private static byte[][] chunksE;
    private static Font[] fonts;
    public static String validChars;
    public static int validCharsFont;
    /**
     * Accumulates the digits typed after '*' until '#' ends the code.
     */
    private static int focusPrev;
    /**
     * Bit per game action, read by isKeyPressed; heldActions and heldActionsNegative hold raw key
     * codes 0..63 and -1..-63, read by isKeyHeld.
     */
    private static long heldKeys;
    /**
     * Releases that arrived in the same frame as their press; applyReleases clears them later, so
     * each press stays visible for one frame.
     */
    private static long pendingReleaseKeys;
    private static long heldActions;
    private static long heldActionsNegative;
    private static long pendingReleaseActions;
    private static long pendingReleaseActionsNegative;
    /**
     * Tick count of the latest press; releaseTime holds the latest release, and checkLongPress
     * compares the two.
     */
    private static int pressTime;
    private static int releaseTime;
    /**
     * Frame number at the last press, compared in onKeyReleased to decide whether a release can
     * apply at once.
     */
    private static int frameAtPress;
    /**
     * Each table flattened row-major; gridRow holds its column count.
     */
    public static int[][] grid;
    public static int[] gridRow;
    /**
     * Number of entries in the language list, set by countLanguages.
     */
    private static int gridSize;
    public String playerName;
    /**
     * Index of the selected language in every comma list below.
     */
    public int counter;
   /**
    * One saved clip rectangle, filled by saveClip and read by restoreClip; a second saveClip
    * overwrites it, so save and restore pairs cannot nest.
    */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final GameMenu[] entries;
   /**
    * Character count of each wrapped line, filled by fitLines and read by drawWrappedText; a value
    * of -1 marks the end when fewer than 20 lines are used.
    */
    private static short[] lineLengths;
   /**
    * Alignment tag letter ('l', 'c' or 'i') found by updateAlignFromTag, or 0 when the paragraph
    * has none; measureLineLength and drawTextLine read it right after that call.
    */
    private static char alignChar;
   /**
    * Running maximum of measured line widths, which measureLineLength only raises.
    */
    private static int maxLineWidth;
   /**
    * Lookup table for computeCrc32, built on first use and reused by every later call.
    */
    public static int[] angleTable;
    private static int adlerSeed;
    private static int adlerLow;
    private static int adlerHigh;
    public static int bitmapScale;
    private static Thread[] threads;
    private static Image[] images2;
    private static int logoFrame;
    private static int logoFrameTime;
    public static int frameCounter;
    // 0 = not started, 1 = running, 2 = paused
    /**
     * Declared volatile so that a write from one thread is seen by reads on other threads without
     * taking a lock.
     */
    /**
     * volatile, so a write from one thread is seen by others without holding lock.
     */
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
    private static final Clock mainEngine;
   /**
    * Row key used with getTableValue and the menu id switch in adjustSelection.
    */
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
   /**
    * Every entry holds -128 after resetBuffer; itemCount counts the entries in use.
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
   /**
    * Tick at which the current menu times out; Integer.MAX_VALUE means it never does.
    */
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
   /**
    * Bit set of load and save work still to do; drainPendingTasks clears one bit per call.
    */
    private static int pendingTasks;
   /**
    * Only the low 24 bits are merged into pendingTasks by flushDirtyFlags.
    */
    /**
     * Set to 5 or 8 by the start, resume and options handlers, and zeroed once isReady accepts
     * loadedMask.
     */
    public static int requestedTasks;
    public static StringBuffer textBuffer;
    /**
     * When true, the next call to handleStart, handleResume or handleOptions only clears it and
     * calls resetProgress, instead of starting anything.
     */
    public static boolean loadingComplete;
   /**
    * Accumulates the bits passed to isReady by the load methods; none of them clears it.
    */
    /**
     * Bits are only ever ORed in here (3 or 5), never cleared, so flags from earlier handler calls
     * still count toward isReady.
     */
    public static int loadedMask;
    public static boolean soundEnabled = true;
    /**
     * scrollSkyBuffer shifts the change since lastCameraX right by 13, so the sky image moves one
     * column per 8192 units.
     */
    public static int camX;
    /**
     * drawScene puts the horizon at 90 + (scrollOffset >> 14).
     */
    public static int scrollOffset;
    public static int cameraTargetOffset;
    public static int cameraOffset;
    public static int edgeCount;
   /**
    * Terrain sample points filled by buildEdges in ascending x; findSegment binary searches them,
    * so the order must hold.
    */
    public static int[] edgeX;
    public static int[] edgeY;
    public static int normalX;
    public static int normalY;
   /**
    * Pickups and obstacles filled by addSprite; findSpriteIndex assumes they were added in
    * ascending x.
    */
    public static Actor[] sprites;
    public static int spriteCount;
    public static int[] layerIds;
   /**
    * Body slots 0 to 9 in parallel arrays; a type of 0 marks a free slot, and a parent of -1 a
    * free body.
    */
    public static byte[] slotType;
    public static int[] slotParent;
    public static int[] slotRadius;
    public static int[] slotMass;
    public static boolean[] slotHit;
    public static boolean[] slotGrounded;
    public static boolean[] active2;
   /**
    * Slot positions in 20.12 units with y growing upward, since addSprite and buildEdges flip the
    * source y with 320 - y.
    */
    public static int[] posX;
    public static int[] posY;
    public static int[] anchorX;
    public static int[] anchorY;
    public static int[] bounceXs;
    public static int[] bounceYs;
    public static int[] bonuses;
    public static int[] coinValue;
    public static int[] angle;
    public static int[] angularVelocity;
	/**
	 * Filled by initTables with 128 entries, each shifted right by 8 from the 24-bit rotation
	 * state.
	 */
    /**
     * sin() reads only indices 0..127 as one quarter wave and folds the other three quarters of a
     * 512-step circle onto it. Callers shift results right by 16, so a table value of 65536 stands
     * for one.
     */
    public static int[] sinTable;
	/**
	 * Offset from the ground height at the vehicle's X to its Y, measured once in initCamera; the
	 * camera functions add it to evalSegmentAt.
	 */
    public static int cameraBias;
    public static int cameraBase;
	/**
	 * Counts up by 60 per moveTowards call, is capped at the move's duration and goes back to 0
	 * when the move ends or setOrigin runs.
	 */
    public static int cameraTimer;
    public static int cameraX;
    public static int halfWidth;
    public static int cameraTargetX;
    public static int cameraTargetY;
	/**
	 * Holds the point coordinates until buildEdges has used them, then the scaled column heights.
	 */
    /**
     * Indexed by track column; drawTrack, drawSpecialTiles and drawMountains use each entry as the
     * world Y of that column's surface.
     */
    public static short[] soundIds;
    /**
     * Tile type per track column; type 7 is skipped by drawTrack's frame pass and drawn by
     * drawSpecialTiles.
     */
    public static byte[] byteTable;
    public static int columnCount;
    /**
     * Packed position: x in the upper 16 bits, y in the lower 16, as drawItems unpacks it.
     */
    public static int[] eventKeys;
    /**
     * Low 6 bits choose the item kind; bit 0x40 chooses which drawItems pass draws it.
     */
    public static int[] eventFlags;
	/**
	 * Next free index in eventKeys and eventFlags; resetCounters sets it back to zero at the start
	 * of each level.
	 */
    public static int eventCount;
    public static boolean hasPickups;
    public static boolean hasEnergyItems;
    public static boolean hasEndLink;
    public static int effectSlotA;
    public static int effectSlotB;
	/**
	 * effectSlotA is the vehicle's root handle from allocSlot; updateActor's main contact logic
	 * runs only for this index or pairSlot.
	 */
    public static int activeIndex;
    public static int actionCount;
	/**
	 * actionCode is -1 and hudText is null when nothing is pending; updateActor cases 18–21 and 26
	 * set actionCode to the actor's mode and hudText to "0".
	 */
    public static int actionCode;
    public static String hudText;
    /**
     * drifting marks that drift scoring is running, and colorA holds the posX from which the next
     * scoring block is measured.
     */
    public static boolean drifting;
    public static boolean sliding;
    public static boolean dragging;
    public static int colorA;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerFrame;
    public static boolean flagA;
    public static int currentWaypoint;
    /**
     * Slide offset of the panel, moved between -90 and 53 by animateUp and animateDown.
     */
    public static int cursorY;
    public static int cursorFrame;
    /**
     * Phase of stepStateMachine: 0 idle, 1 sliding in, 2 holding, 3 sliding out.
     */
    public static int cursorSpeed;
    public static int cameraX2;
    public static int labelIndex;
    public static int bestCount;
    public static int bestIndex;
    /**
     * Values of -1 or 0 mean no distance challenge is active, because handleInput only tests
     * baseLine > 0.
     */
    public static int baseLine;
    public static int bestScore3;
    public static int dragMax;
    public static boolean dragging2;
    public static int focusActorIndex;
    public static boolean hasHint;
    public static boolean gameOver;
    public static int currentValue;
    /**
     * Slot indices of the chasing pair, set by initPair; bossHealth and pairTail are its two
     * linked items, which are read through the same per-slot arrays.
     */
    public static int pairSlot;
    public static int bossHealth;
    public static int pairTail;
    public static boolean bossAlive;
    public static boolean bossEnraged;
    public static int progress;
    public static boolean cheatB;
    public static boolean autoPlay;
    /**
     * rawBuf holds one packed byte per recorded step, rawPos is the number of bytes in use, and
     * playbackIndex is the next byte that replay will read.
     */
    public static byte[] rawBuf;
    public static int rawPos;
    public static int playbackIndex;
    /**
     * rawMark holds achievement bits that setFlag only ever adds to; rawFlags keeps a snapshot of
     * it for restoreCounters.
     */
    public static int rawMark;
    public static int rawFlags;
    public static int dragOriginX;
    /**
     * True while a reference point is held for the current stretch in which none of the three
     * slots is alive; dragOriginX and coinCount hold slotOffset and posX at its start.
     */
    public static boolean dragRecorded;
    public static int coinCount;
    public static int stopX;
    public static int lastEventX;
    public static int lastEventTime;
    public static int combos;
    public static int missCount;
    public static int nextScreen;
    public static int previousScreen;
    /**
     * drawLevelBar turns this into eight segments of 16 units each, so values of 128 and up show a
     * full bar.
     */
    public static int drainCount;
    public static boolean forceInput;
    public static String labelText;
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
    public static boolean firstRun;
    public static boolean hasWarning;
    public static boolean runComplete;
    public static boolean hasLost;
    /**
     * The code checks the values 1 and 2; mode 1 reads results from bonusTable, and every other
     * mode reads them from bonusTimes.
     */
    public static int gameMode;
    public static boolean continueAvailable;
    /**
     * Theme 0, 1 or 2; picks colours, frame numbers and hill shapes. Other values get no hills in
     * drawTerrain and the default decorations in drawMountains.
     */
    /**
     * Selects one of the three boards (0 to 2) in the cell tables and the caption
     * getString(79+boardType); 0 turns off the particles and 2 switches them to single white
     * pixels.
     */
    public static int boardType;
    public static int levelIndex;
    public static int terrainType;
    public static boolean stageCleared;
    public static boolean collisionsEnabled;
    public static boolean keyLeft;
    public static boolean rankGold;
    public static boolean rankSilver;
    public static boolean rankBronze;
    public static boolean stageFailed;
    public static boolean keyAny;
    public static int menuIndex;
    public static int maxLevel;
    public static int[] starRatings;
    public static int[] tileValues;
    public static int[] tileTimers;
    public static int tutorialStep;
    public static int cameraY;
    public static int cameraSpeed0;
    public static String bestText;
    public static boolean changed;
    public static boolean debugEnabled;
    public static boolean demoMode;
    private static boolean demoFinished;
    public static int mode;
    public static Clock loop;
    private static int zoomLevel;
    public static Actor[] effectActors;
    public static int particleCount;
    public static int particleLimit;
    /**
     * One packed particle per entry, x in the upper half and y in the lower; 0 means not yet
     * seeded.
     */
    /**
     * Each entry packs a particle position, x in the high 16 bits and y in the low 16; 0 means not
     * yet seeded, and animateRange then replaces it with a random value.
     */
    public static int[] cellSeeds;
    public static int[] particleY;
    public static int[] particleLife;
    public static int cameraBaseX;
    public static int cameraBaseY;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraSpeed;
    public static int comboBonus;
    public static int dropSpeedY;
    public static int enemyCount3;
    public static int debrisHeight;
    public static int debrisWidth;
    public static final int fixedCode;
    public static int cursorX;
    public static int cursorY2;
    public static int cameraX3;
    public static int cameraY2;
    public static boolean canDrop;
    public static boolean isLost;
    public static Actor hoverTile;
    public static boolean hasHover;
    public static Actor debrisTarget;
    public static int phase;
    public static boolean debrisFalling;
    // Result of the last transformPoint call
    public static int transformedX;
    public static int transformedY;
    public static int transformedZ;
    // Rotation matrix built by setRotation
    public static int rot00;
    public static int rot10;
    public static int rot20;
    public static int rot01;
    public static int rot11;
    public static int rot21;
    public static int rot02;
    public static int rot12;
    public static int rot22;
    /**
     * Created once by initSkyBuffer; used as a circular buffer whose seam is at colIdx % 240.
     */
    public static Image backBuffer;
    public static Graphics backGC;
    public static int colIdx;
    /**
     * Camera value the sky image was last brought up to; it trails camX by less than 8192.
     */
    public static int lastCameraX;
    public static int viewHeight;
    public static int bannerH;
    public static int skyTopColor;
    public static int skyColor;
    public static int horizonColor;
    public static int cloudShadeColor;
    public static int cloudLightColor;
    public static int layer1Color;
    public static int layer1EdgeColor;
    public static int layer2Color;
    public static int layer2EdgeColor;
    public static int layer3Color;
    public static int layer3EdgeColor;
    public static int layer4Color;
    public static int layer4EdgeColor;
    public static int layer5Color;
    public static int layer5EdgeColor;
    /**
     * Last scroll direction of the sky image; a change of direction first flips this flag without
     * moving colIdx.
     */
    public static boolean skyScrollRight;
    /**
     * drawTrack only increments this, once per water column it draws.
     */
    public static int pendingLinks;
    /**
     * Set by drawTrack, then narrowed to 0..columnCount by drawSpecialTiles.
     */
    public static int firstColumn;
    public static int endColumn;
    /**
     * Index into sprites whose countdown icon is drawn at countdownX, or -1; drawSprites reassigns
     * it every frame while alarmActive.
     */
    public static int countdownSprite;
    public static int countdownX;
    /**
     * sprites[countdownSprite].linkedIndex, drawn at linkedCountdownX.
     */
    public static int linkedCountdownSprite;
    public static int linkedCountdownX;
    public static boolean countdownAssigned;
    public static int viewX;
    public static int viewY;
    public static int boxH;
    public static int boxI;
    /**
     * When set, drawTerrain draws the theme 0 hills whatever boardType is.
     */
    public static boolean boxDirty;
    public static String labelA;
    public static String labelB;
    public static boolean labelFlag;
    private static boolean labelHidden;
    /**
     * Compared against levelIndex in getCurrentLevelTitle; starts at -1 so the first call builds
     * the title.
     */
    private int noteIndex = -1;
    private String noteText;
    /**
     * First visible row of the scrolling list in drawList, kept between frames.
     */
    private int noteCount;
    /**
     * Horizontal offset added to every cell's column position on the board.
     */
    public static int boardOffsetX;
    /**
     * Selected board cell, kept in 0..8 by the select methods; row is cursorIndex/3 and column is
     * cursorIndex%3.
     */
    public static int cursorIndex;
    /**
     * Cached cell images with their Graphics and per-cell terrain counters, all nine entries long;
     * they stay null until createCellImages runs.
     */
    /**
     * These three arrays are per cell: the tile image, a Graphics used by stepTile to draw terrain
     * into that tile, and a scroll counter whose value mod 46 is the horizontal shift.
     */
    public static Image[] frameImages;
    public static Graphics[] frameGraphics;
    public static int[] frameIds;
    public static boolean iconsDirty;
    public static boolean frameFlagB;
    /**
     * Last getValue() result seen by updateScreen; a change forces a full redraw.
     */
    public int instanceIndex;
    /**
     * When set, updateScreen paints the scrollable list one extra time and clears the flag.
     */
    public static boolean instanceFlag;
    /**
     * readRecord and writeRecord each treat these five arrays as holding 27 entries.
     */
    /**
     * The five bonus arrays hold 27 entries, three boards of nine cells, addressed as
     * board*9+cell; bonusTable holds -1 for a cell with no result.
     */
    public static final int[] bonusTable;
    public static final int[] bonusTimes;
    public static final boolean[] bonusFlagsA;
    public static final boolean[] bonusFlagsB;
    public static final int[] bonusScores;
    public static int codeA;
    public static int codeB;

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
            Main.boardCells[1 + i] = (int) (acc >> 8);
        }
        counters = new int[2];
        recordBuffer = new byte[22358];
        flagN = false;
        chunksA = new byte[84][];
        chunksE = new byte[2][];
        fonts = new Font[2];
        validCharsFont = -1;
        focusPrev = -1;
        entries = new GameMenu[3];
        lineLengths = new short[20];
        threads = new Thread[4];
        appState = 0;
        longBuf = new long[70];
        intBuf = new int[70];
        mainEngine = new Clock(null);
        loop = new Clock(mainEngine);
        currentState = 0;
        pendingCommand = -1;
        keyMap = new int[6];
        itemList = new int[16];
        timerEnd = Integer.MAX_VALUE;
        switchingState = false;
        menuCommand = -128;
        returnStates = new int[70];
        textBuffer = new StringBuffer(100);
        loadingComplete = true;
        loadedMask = 0;
        cameraOffset = cameraTargetOffset;
        edgeX = null;
        edgeY = null;
        sprites = null;
        layerIds = null;
        slotType = new byte[10];
        slotParent = new int[10];
        slotRadius = new int[10];
        slotMass = new int[10];
        slotHit = new boolean[10];
        slotGrounded = new boolean[10];
        active2 = new boolean[10];
        posX = new int[10];
        posY = new int[10];
        anchorX = new int[10];
        anchorY = new int[10];
        bounceXs = new int[10];
        bounceYs = new int[10];
        bonuses = new int[10];
        coinValue = new int[10];
        angle = new int[10];
        angularVelocity = new int[10];
        sinTable = new int[128];
        cameraBase = 0;
        cameraTimer = 0;
        soundIds = new short[425];
        byteTable = new byte[425];
        eventKeys = new int[50];
        eventFlags = new int[50];
        cheatB = false;
        autoPlay = false;
        rawBuf = new byte[1000];
        starRatings = new int[3];
        tileValues = new int[425];
        tileTimers = new int[425];
        changed = false;
        debugEnabled = false;
        demoMode = false;
        effectActors = null;
        particleCount = 0;
        cellSeeds = null;
        particleY = null;
        particleLife = null;
        debrisHeight = 17;
        debrisWidth = 13;
        // projectX runs during class initialization, so any static field it reads that is
        // assigned below this line still holds its default value.
        fixedCode = projectX(88);
        hoverTile = null;
        debrisTarget = null;
        countdownSprite = -1;
        // No damage-bar or achievement popup is timing yet (drawCharacter).
        prevPick = -1;
        menuIndex = -1;
        countdownX = 220;
        linkedCountdownSprite = -1;
        linkedCountdownX = 240;
        boardOffsetX = 3;
        cursorIndex = 0;
        frameFlagB = true;
        bonusTable = new int[27];
        bonusTimes = new int[27];
        bonusFlagsA = new boolean[27];
        bonusFlagsB = new boolean[27];
        bonusScores = new int[27];
    }

    /**
     * Must run before the audio methods, which reach resources and the listener through instance;
     * it also builds the Engine kept in stage.
     */
    public static final void attachMidlet(Main obj) {
        Main.instance = obj;
        Main.display = Display.getDisplay(obj);
        Main.canvas = new Engine();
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
        // drawText aligns the text at that point.
        if ((anchor & 8) != 0) {
            x = screenWidth;
        } else if ((anchor & 1) != 0) {
            x = screenWidth / 2;
        }
        if ((anchor & 0x20) != 0) {
            y = screenHeight;
        } else if ((anchor & 2) != 0) {
            y = screenHeight / 2;
        } else if ((anchor & 0x40) != 0) {
            y = getLineHeight(font);
        }
        return drawText(font, s, x, y, anchor);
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
        // The full screen is cleared to black only while isPaused reports true.
        if (isPaused()) {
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
                        Main.playerFlags[i] = (byte) (priority | (loop ? 2 : 0));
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
            Main.columnOffset = 0;
        }
    }

    /**
     * Builds at most one Player per call so loading can be spread over several frames, and returns
     * true once all six slots are done. Slots that already hold a Player or fail hasData are
     * passed over without reading. The stream only moves forward, so skipping dataOffsets minus
     * fontBaseCache relies on slots being handled in ascending order. An exception leaves
     * columnOffset unchanged, so the next call tries the same slot again.
     */
    public static final boolean loadNextTrack() {
        if (Main.columnOffset < 6) {
            try {
                if (hasData(Main.columnOffset)) {
                    if (Main.slotObjects[Main.columnOffset] == null) {
                        Main.dataStream.skipBytes(Main.dataOffsets[Main.columnOffset] - Main.fontBaseCache);
                        final int length = Main.dataStream.readUnsignedShort();
                        Main.slotObjects[Main.columnOffset] = Main.instance.createPlayerFromStream(Main.columnOffset, Main.dataStream, length);
                        Main.fontBaseCache = Main.dataOffsets[Main.columnOffset] + 2 + length;
                        ++Main.counters[1];
                    }
                }
                ++Main.columnOffset;
            } catch (Exception ignored) {
            }
        }
        // When every slot is done, owning slots whose own mask test fails lose their Player, and
        // reusing slots that pass take their source's Player. The walk runs from the highest slot
        // down, so a reusing slot above its source copies the Player before the source slot can be
        // cleared.
        if (Main.columnOffset == 6) {
            closeAudioStream();
            for (int i = 6 - 1; i >= 0; --i) {
                if ((getTableValue(
                        7, i, 0) & Main.flagMask) == 0) {
                    if (Main.slotValues[i] == -1) {
                        clearPlayer(i);
                    }
                } else if (Main.slotValues[i] >= 0) {
                    Main.slotObjects[i] = Main.slotObjects[Main.slotValues[i]];
                }
            }
            ++Main.counters[1];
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
                    7, i, 0) & Main.flagMask) != 0) {
                return true;
            }
            for (int j = i + 1; j < 6; ++j) {
                if (Main.slotValues[j] == i) {
                    if ((getTableValue(
                            7, j, 0) & Main.flagMask) != 0) {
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
        ((Player) p).removePlayerListener(this);
    }

    /**
     * Example: level 3 gives 3 * 100 / 4 = 75, and 2 gives 50. A Player without a VolumeControl
     * keeps its volume.
     */
    public static void applyVolume(Object p) {
        final Control ctrl;
        if ((ctrl = ((Player) p).getControl("VolumeControl")) != null) {
            ((VolumeControl) ctrl).setLevel((getVolume() * 100) / 4);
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
        if (((Player) p).getState() == Player.STARTED) {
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
        return labelTable[key];
    }

    /**
     * Localized strings start at entry 40 of texts, so key 0 reads texts[40].
     */
    public static final String getLocalizedString(int key) {
        return labelTable[40 + key];
    }

    /*
     * Loads the program's strings, sprite descriptors and images bit by bit from packaged resources,
     * and holds the math, text and drawing helpers that use them. readOffsets indexes the per-language
     * string file once. loadFrames reads descriptors and palettes from "/outfits", and pixel data
     * comes from "/images". update drives a staged loader: it counts what the current mask needs, then
     * stepLoad runs images, tracks, strings and pending tasks in that order within a time budget, with
     * progress kept in counters. The image and string stages share columnOffset and dataStream, so
     * they must never run at the same time.
     */


  /**
   * Reads a 3-byte header and an entry count, then walks the entries, each made of an index, a
   * length and a payload. Example: the first index sits at bytes 5-6, so its length field is at 7
   * and pageOffsets gets 7; a payload of 10 bytes puts the next entry at 19.
   */
  public static final void readOffsets() {
    try {
      DataInputStream data = new DataInputStream(
              instance.getClass().getResourceAsStream('/' + instance.playerName));
      data.readUnsignedByte();
      data.readUnsignedByte();
      data.readUnsignedByte();
      int size = data.readUnsignedShort();
      int index = 5;
      for (int i = 0; i < size; i++) {
        int libIx = data.readUnsignedShort();
        index += 2;
        pageOffsets[libIx] = index;
        int libSize = data.readUnsignedShort();
        data.skipBytes(libSize);
        index = index + 2 + libSize;
      }
      data.close();
    } catch (Exception ignore) {
    }
  }

  /**
   * Entries whose getTableValue(5, i, 0) shares a bit with flagMask are kept and counted when not
   * loaded but present in the file; all other entries are dropped to free memory.
   */
  public static final int countUnloaded() {
    int cnt = 0;
    for (int i = 0; i < 183; i++)
      if ((getTableValue(5, i, 0) & flagMask) != 0) {
        if (labelTable[i] == null && pageOffsets[i] != 0)
          cnt++;
      } else {
        labelTable[i] = null;
      }
    return cnt;
  }

  /**
   * Sets columnOffset to -1 and then calls advanceIndex, which moves it to the first needed entry
   * that exists; position tracking starts at byte 0.
   */
  public static final void openStream() {
    if (dataStream == null) {
      dataStream = new DataInputStream(
              instance.getClass().getResourceAsStream('/' + instance.playerName));
      fontBaseCache = 0;
      columnOffset = -1;
      advanceIndex();
    }
  }

  /**
   * Loads at most one missing string per call and skips entries already loaded. It returns true
   * only once every entry has been passed, then closes the stream so the next openStream reopens
   * the file.
   */
  public static final boolean readNextPage() {
    boolean done = false;
    while (columnOffset < 183 && !done) {
      try {
        dataStream.skipBytes(pageOffsets[columnOffset] - fontBaseCache);
        int length = dataStream.readUnsignedShort();
        if (labelTable[columnOffset] == null) {
          // The position update below assumes the stored length covers this whole UTF record,
          // including its own length prefix.
          labelTable[columnOffset] = dataStream.readUTF();
          counters[1]++;
          done = true;
        } else {
          dataStream.skipBytes(length);
        }
        fontBaseCache = pageOffsets[columnOffset] + 2 + length;
        advanceIndex();
      } catch (Exception ignore) {
      }
    }
    if (columnOffset == 183) {
      try {
        dataStream.close();
      } catch (Exception ignore) {
      }
      dataStream = null;
      return true;
    }
    return false;
  }

  /**
   * Works as a toggle: a second call clears the report and calls markDirty(true). Otherwise it
   * loads every string at once, tests each record in "/$check" and then restores the normal set of
   * strings.
   */
  public static final void runCheck() {
    if (lastString != null) {
      lastString = null;
      markDirty(true);
      return;
    }
    int mf = flagMask;
    // A mask of all ones selects every entry, so the check covers every string in the file.
    flagMask = -1;
    countUnloaded();
    openStream();
    while (!readNextPage())
      ;
    StringBuffer buf = new StringBuffer();
    try {
      DataInputStream data = new DataInputStream(
              instance.getClass().getResourceAsStream("/$check"));
      // Each record holds a string index (-1 ends the list), a width, a height, a font index and
      // two flags; failures are added as "index:code", separated by commas.
      int stringIx = data.readShort();
      while (stringIx != -1) {
        int width = data.readUnsignedShort();
        int height = data.readUnsignedShort();
        int fontIndex = data.readUnsignedByte();
        boolean noSplit = data.readBoolean();
        boolean multi = data.readBoolean();
        String text = getString(stringIx);
        if (text != null) {
          int ok = evaluate(text, width, height, fontIndex, noSplit, multi);
          if (ok != 0) {
            if (buf.length() != 0)
              buf.append(", ");
            buf.append(stringIx);
            buf.append(':');
            buf.append(ok);
          }
        }
        stringIx = data.readShort();
      }
      data.close();
      System.gc();
      try {
        Thread.sleep(50L);
      } catch (Exception ignore) {
      }
    } catch (Exception ignore) {
    }
    // Restoring the mask and calling countUnloaded again drops the strings that the check loaded
    // outside the normal mask.
    flagMask = mf;
    countUnloaded();
    openStream();
    while (!readNextPage())
      ;
    lastString = buf.toString();
  }

  /**
   * Draws nothing when there is no report. A non-empty report fills the top half in one colour and
   * prints the failures; an empty one fills it in another colour.
   */
  public static final void drawReport(Graphics g, int w, int h) {
    if (lastString == null)
      return;
    if (lastString.length() > 0) {
      g.setColor(16711680);
      fillRectangle(g, 0, 0, w, h / 2);
      g.setColor(16777215);
      g.drawString(lastString, 0, 0, 0);
    } else {
      g.setColor(65280);
      fillRectangle(g, 0, 0, w, h / 2);
    }
  }

  /**
   * Steps past entries that do not match flagMask or are absent from the file; it stops at 183
   * when nothing is left.
   */
  private static void advanceIndex() {
    for (columnOffset++; columnOffset < 183 &&
            (((getTableValue(5, columnOffset, 0) & flagMask) == 0) || pageOffsets[columnOffset] == 0); columnOffset++)
      ;
  }

  /**
   * The justify mode wraps the text and needs the total height from fitLines to fit. The trim mode
   * wraps it but compares only one line height. Otherwise the text must fit on one line in both
   * width and height.
   */
  private static final int evaluate(String text, int width, int height, int fontIndex, boolean justify, boolean trim) {
    if (getFontFlag(fontIndex) == 1 && hasUnsupportedChars(text, fontIndex))
      return RESULT_PASS;
    int lineHeight = getBaseline(fontIndex);
    if (justify) {
      if (!matchesWords(text, width, fontIndex))
        return RESULT_MISSING;
      int rw = fitLines(width, height, text, fontIndex, fontIndex);
      if (rw > height)
        return RESULT_LOW;
      return 0;
    }
    if (trim) {
      if (!matchesWords(text, width, fontIndex))
        return RESULT_MISSING;
      if (lineHeight > height)
        return RESULT_LOW;
      return 0;
    }
    int lineLength = (getFontFlag(fontIndex) == 1) ? getTextAdvance(fontIndex) : lineHeight;
    int w = measureText(fontIndex, text);
    return (w <= width && lineLength <= height) ? 0 : RESULT_LOW;
  }

  /**
   * Cuts the text into lines with measureLineLength; every line except the last must end in a
   * space, '-', '_' or '|'. Example: "ab cd" with room for "ab " breaks after the space, so it
   * passes. A zero-length line stops the scan and counts as a pass.
   */
  private static final boolean matchesWords(String text, int width, int fontIndex) {
    int length = text.length();
    for (int position = 0; position < length; ) {
      int wl = measureLineLength(fontIndex, width, text, position);
      if (wl == 0)
        break;
      position += wl;
      if (position >= length)
        break;
      char c = text.charAt(position - 1);
      if (c != ' ' && c != '-' && c != '_' && c != '|')
        return false;
    }
    return true;
  }

  public static final String unescape(String str) {
    StringBuffer buf = new StringBuffer();
    if (str != null) {
      int index = str.indexOf("\\u");
      int prevIndex = -2;
      int len = str.length();
      while (index < len && index >= 0) {
        if (index > 0)
          buf.append(str.substring((prevIndex >= 0) ? (prevIndex + 6) : 0, index));
        buf.append(parseUnicodeChar(str.substring(index + 2, index + 6)));
        prevIndex = index;
        index = str.indexOf("\\u", index + 1);
      }
      if (prevIndex >= 0) {
        buf.append(str.substring(prevIndex + 6));
      } else if (prevIndex == -2) {
        buf.append(str);
      }
    }
    return buf.toString();
  }

  public static final String parseUnicodeChar(String s) {
    return String.valueOf((char) Integer.parseInt(s.trim(), 16));
  }

  /**
   * Example: -30 gives 360 + (-30) = 330; -360 gives 360 + 0 = 360, which the second test turns
   * into 0.
   */
  public static final int normalizeAngle(int v) {
    if (v < 0)
      v = 360 + v % 360;
    if (v >= 360)
      v %= 360;
    return v;
  }

  public static final int signOf(int v) {
    return (v == 0) ? 0 : ((v < 0) ? -1 : 1);
  }

  public static final int absValue(int v) {
    return (v < 0) ? -v : v;
  }

  public static final int maxOf(int a, int b) {
    return (a > b) ? a : b;
  }

  public static final int minOf(int a, int b) {
    return (a < b) ? a : b;
  }

  public static final int clampValue(int v, int min, int max) {
    return (v < min) ? min : ((v > max) ? max : v);
  }

  // boardCells holds a quarter sine table (0..90 degrees) in 16.16 fixed point
  public static final int mulSin2(int a, int v) {
    a %= 360;
    long hex = 0L;
    if (a < 0)
      a = 360 + a;
    // The angle is mapped into the first quadrant through symmetry. Example: 200 lands in case 2
    // and uses -boardCells[20]; -90 becomes 270 and uses -boardCells[90].
    switch (a / 90) {
      case 0:
        hex = boardCells[a];
        break;
      case 1:
        hex = boardCells[180 - a];
        break;
      case 2:
        hex = -boardCells[a - 180];
        break;
      case 3:
        hex = -boardCells[360 - a];
        break;
    }
    // The long product keeps v times the table value from overflowing before the 16 fraction bits
    // are shifted out.
    return (int) (hex * v >> 16L);
  }

  // Replaces each "{n}" placeholder whose number equals argNumber
  public static final void replaceArgument(StringBuffer buf, int argNumber, String arg) {
    for (int i = 0; i < buf.length(); i++) {
      if (buf.charAt(i) == '{') {
        int val = 0;
        for (int j = i + 1; j < i + 4 && j < buf.length(); j++) {
          int d = buf.charAt(j) - 48;
          if (d < 0 || d >= 10) {
            // 77 above '0' is '}'. Only one or two digits fit before the brace, because the scan
            // stops 3 characters past '{'. Example: "{12}" with argNumber 12 is replaced, and "{}"
            // matches argNumber 0.
            if (d == 77 && val == argNumber) {
              j++;
              buf.delete(i, j);
              buf.insert(i, arg);
              // Moves i past the inserted text so that it is never scanned again.
              i += arg.length() - 1;
            }
            break;
          }
          val = val * 10 + d;
        }
      }
    }
  }

  /**
   * Example: "a,b,c" with index 1 and ',' returns "b". An index past the last token returns null.
   */
  public static final String tokenAt(String s, int tokenIx, char delim) {
    int len = s.length();
    int pos = 0;
    while (pos < len) {
      int i = s.indexOf(delim, pos);
      if (i == -1)
        i = len;
      if (tokenIx == 0)
        return s.substring(pos, i);
      pos = i + 1;
      tokenIx--;
    }
    return null;
  }

  public static final int bitCount(int v) {
    int c = 0;
    // Loops 32 times, until the shifted bit overflows to 0, so the sign bit of a negative value is
    // counted too.
    for (int i = 1; i != 0; i <<= 1) {
      if ((v & i) != 0)
        c++;
    }
    return c;
  }

  /**
   * Bit 0x2 adds +1 and bit 0x8 adds -1; in dirY, 0x4 adds +1 and 0x1 adds -1. When both opposite
   * bits are set they cancel to 0. Example: 0x6 gives (1, 1).
   */
  public static final int dirX(int dir) {
    return ((dir & 0x2) == 0 ? 0 : 1) + ((dir & 0x8) == 0 ? 0 : -1);
  }

  public static final int dirY(int dir) {
    return ((dir & 0x4) == 0 ? 0 : 1) + ((dir & 0x1) == 0 ? 0 : -1);
  }

  /**
   * Passing -1 as the range bounds means no object is chosen by range, only by flag mask.
   */
  public static final boolean isReady(int obj) {
    return update(obj, -1, -1, true, true);
  }

  /**
   * Makes a single read into recordBuffer, so it returns the bytes that read delivered, or 0 if
   * opening or reading fails.
   */
  public static final int readResource(String name) {
    int len = 0;
    try {
      DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream(name));
      len = data.read(recordBuffer);
      data.close();
    } catch (Exception ignore) {
    }
    return len;
  }

  public static final int readInto(DataInputStream data, byte[] buf, int off, int len) throws Exception {
    data.readFully(buf, off, len);
    return len;
  }

  /**
   * Called once per frame. It recounts needed items when its arguments or dirty differ from the
   * cached ones; otherwise it advances loading. It returns true only when all four stages are done
   * and at least 1000 ms have passed since the cycle began.
   */
  private static final boolean update(int mf, int fs, int f2, boolean loadImages, boolean gc) {
    if (isDisabled()) {
      counters[0] = 1;
      counters[1] = 0;
      return false;
    }
    long clock = Clock.now();
    if (!flagN) {
      startTime = clock;
      int pending = flushDirtyFlags();
      aDone = pending == 0;
      if (!aDone) {
        counters[0] = pending;
        counters[1] = 0;
      }
      flagN = true;
    }
    if (!dirty && mf == flagMask && fs == fontStyleCache && f2 == flags2) {
      if (drawDirty && busy3 && iDone && aDone) {
        if (clock - startTime < 1000L)
          return false;
        flagN = false;
        return true;
      }
      int time = frameDelay;
      // stepLoad is evaluated first, so one step always runs; more steps follow only when
      // loadImages is true and time is left in frameDelay.
      while (stepLoad() && loadImages && Clock.now() - clock < time)
        ;
      return false;
    }
    dirty = false;
    flagMask = mf;
    fontStyleCache = fs;
    flags2 = f2;
    if (aDone) {
      counters[0] = 0;
      counters[1] = 0;
    }
    // markLoaded runs before countUnloaded, so columnOffset starts at 0 for the image stage.
    int imageCount = markLoaded();
    busy3 = imageCount == 0;
    int trackCount = countValidTracks();
    iDone = trackCount == 0;
    int stringCount = countUnloaded();
    drawDirty = stringCount == 0;
    counters[0] += imageCount + trackCount + stringCount;
    if (gc)
      System.gc();
    return false;
  }

  /**
   * Runs one step of the first unfinished stage and returns false only when every stage is
   * finished.
   */
  private static boolean stepLoad() {
    if (!busy3) {
      busy3 = loadImagesStep();
      return true;
    }
    if (!iDone) {
      openAudioStream();
      iDone = loadNextTrack();
      return true;
    }
    if (!drawDirty) {
      openStream();
      drawDirty = readNextPage();
      return true;
    }
    if (!aDone) {
      aDone = instance.drainPendingTasks();
      return true;
    }
    return false;
  }

  public static final void drawFrame(Graphics g, int object, int x, int y) {
    drawFrameAt(g, object, x, y, 0);
  }

  public static final void drawFrameAt(Graphics g, int object, int x, int y, int phase) {
    drawSprite(g, object, chunksA[object], x, y, phase);
  }

  public static final boolean hasFrame(int object) {
    return (chunksA[object] != null);
  }

  /**
   * A stored width of 0 means each frame is a whole image, so the width of frame 0's image is
   * used.
   */
  public static final int frameWidth(int object) {
    byte[] chunk = chunksA[object];
    int w = chunk[6] & 0xFF;
    if (w == 0) {
      Image im = frameImage(object, 0);
      w = im.getWidth();
    }
    return w;
  }

  public static final int frameHeight(int object) {
    byte[] chunk = chunksA[object];
    int h = chunk[7] & 0xFF;
    if (h == 0) {
      Image im = frameImage(object, 0);
      h = im.getHeight();
    }
    return h;
  }

  public static final Image frameImage(int object, int frame) {
    int imageIx = frameIndex(object, frame);
    return images[imageIx];
  }

  /**
   * Copies each descriptor into chunksA at its stored slot. It then reads the palettes, each three
   * bytes times a stored count, and finally one 5-byte record per image, sizing the image arrays
   * to match.
   */
  public static final void loadFrames() {
    try {
      DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
      data.skipBytes(3);
      int count = data.readUnsignedShort();
      for (int i = 0; i < count; i++) {
        int chunkIx = data.readUnsignedShort();
        int nameLength = data.readUnsignedShort();
        byte[] name = new byte[nameLength];
        readInto(data, name, 0, nameLength);
        int frameCount = data.readUnsignedShort();
        byte[] frames = new byte[frameCount * 2];
        readInto(data, frames, 0, frameCount * 2);
        byte[] chunk = new byte[2 + nameLength + 2 + frameCount * 2];
        chunksA[chunkIx] = chunk;
        chunk[0] = (byte) (nameLength >> 8);
        chunk[1] = (byte) nameLength;
        System.arraycopy(name, 0, chunk, 2, nameLength);
        chunk[2 + nameLength + 0] = (byte) (frameCount >> 8);
        chunk[2 + nameLength + 1] = (byte) frameCount;
        System.arraycopy(frames, 0, chunk, 2 + nameLength + 2, frameCount * 2);
      }
      chunkIndex = data.readUnsignedShort();
      chunksC = new byte[chunkIndex][];
      for (int j = 0; j < chunkIndex; j++) {
        int chunkLength = 3 * data.readUnsignedShort();
        byte[] chunk = new byte[chunkLength];
        readInto(data, chunk, 0, chunkLength);
        chunksC[j] = chunk;
      }
      bufPos = data.readUnsignedShort();
      chunksB = new byte[bufPos][];
      chunkBuf = new byte[bufPos];
      images = new Image[bufPos];
      for (int k = 0; k < bufPos; k++) {
        byte[] chunk = new byte[5];
        readInto(data, chunk, 0, 5);
        chunksB[k] = chunk;
      }
      data.close();
    } catch (Exception ignore) {
    }
  }

  /**
   * Marks the images that visible objects use, frees images no longer needed and returns how many
   * needed images are still missing; it then resets the image cursor.
   */
  public static final int markLoaded() {
    int cnt = 0;
    int i;
    for (i = 0; i < bufPos; i++)
      chunkBuf[i] = 0;
    for (i = 0; i < 84; i++)
      if (isVisible(i)) {
        int frameCount = frameCount(i);
        for (int j = 0; j < frameCount; j++) {
          int imageIx = frameIndex(i, j);
          chunkBuf[imageIx] = 1;
        }
      }
    for (i = 0; i < bufPos; i++) {
      if (chunkBuf[i] == 0) {
        images[i] = null;
        continue;
      }
      if (images[i] == null)
        cnt++;
    }
    columnOffset = 0;
    bufFull = true;
    bufReady = false;
    return cnt;
  }

  /**
   * Loads images until one is decoded or the list ends. At the end it closes the stream and stores
   * each visible object's frame count at descriptor index 8, so drawSprite can animate.
   */
  public static final boolean loadImagesStep() {
    for (boolean done = false; columnOffset < bufPos && !done; done = loadNextImage())
      ;
    if (columnOffset == bufPos) {
      try {
        dataStream.close();
      } catch (Exception ignore) {
      }
      dataStream = null;
      for (int i = 0; i < 84; i++) {
        if (isVisible(i)) {
          int frameCount = frameCount(i);
          if (frameCount > 0) {
            Image image = images[frameIndex(i, 0)];
            chunksA[i][8] = (byte) frameCountOf(chunksA[i], image, frameCount);
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Reads "/images" after its 5-byte header. When the group changes, saved data is no longer
   * valid, and an unread group record is skipped. Images in one group share one data record, which
   * hasPrevSame lets later images reuse without reading again. The cursor advances even when an
   * exception occurs.
   */
  private static boolean loadNextImage() {
    boolean done = false;
    try {
      if (dataStream == null) {
        dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
        dataStream.skipBytes(5);
      }
      int group = frameGroup(columnOffset);
      if (columnOffset != 0 && group != frameGroup(columnOffset - 1)) {
        bufReady = false;
        if (bufFull) {
          int off = readHeaderSize();
          dataStream.skipBytes(off);
        }
        bufFull = true;
      }
      boolean pre = hasPrevSame(group, columnOffset);
      if (chunkBuf[columnOffset] == 1 && images[columnOffset] == null) {
        bufFull = false;
        images[columnOffset] = readImage(pre);
        done = true;
      }
    } catch (Exception ignore) {
    }
    columnOffset++;
    return done;
  }

  private static boolean isVisible(int object) {
    if (hasFrame(object) &&
            ((getTableValue(6, object, 0) & flagMask) != 0 ||
                    (fontStyleCache <= object && object <= flags2)))
      return true;
    return false;
  }

  /**
   * True when an earlier image of the same group was decoded from the data now buffered.
   */
  private static boolean hasPrevSame(int group, int i) {
    return (bufReady && i > 0 && group == frameGroup(i - 1) &&
            ((images[i - 1] != null) ? true : hasPrevSame(group, i - 1)));
  }

  private static int frameGroup(int object) {
    byte[] chunk = chunksB[object];
    return (chunk[3] & 0xFF) << 8 | chunk[4] & 0xFF;
  }

  private static int frameCount(int object) {
    byte[] chunk = chunksA[object];
    int nameLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    return (chunk[nameLength + 2 + 0] & 0xFF) << 8 | chunk[nameLength + 2 + 1] & 0xFF;
  }

  private static int frameIndex(int object, int frame) {
    byte[] chunk = chunksA[object];
    int nameLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    int off = nameLength + 2 + 2 + frame * 2;
    return (chunk[off] & 0xFF) << 8 | chunk[off + 1] & 0xFF;
  }

  /**
   * Type 2 records give width and height, so their length is the product; other records give a
   * length directly.
   */
  private static int readHeaderSize() throws Exception {
    bufCount = dataStream.readUnsignedByte();
    if (bufCount == 2) {
      bufLimit = dataStream.readUnsignedShort();
      bufMark = dataStream.readUnsignedShort();
      return bufLimit * bufMark;
    }
    return dataStream.readUnsignedShort();
  }

  /**
   * A reused record already holds its type in bufCount. If palette decoding produces no image, it
   * falls back to the raw path.
   */
  private static Image readImage(boolean single) throws Exception {
    if (!single)
      bufCount = dataStream.readUnsignedByte();
    Image image = null;
    if (bufCount == 2)
      image = readPaletteImage(single);
    if (image == null)
      image = readRawImage(single);
    counters[1]++;
    return image;
  }

  /**
   * Encodes the group's indexed pixels with this image's own palette and bit depth into
   * recordBuffer, then builds the image from those bytes.
   */
  private static final Image readPaletteImage(boolean single) throws Exception {
    byte[] chunk = chunksB[columnOffset];
    int chunkIx = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    int bits = chunk[2] & 0xFF;
    if (!single) {
      bufLimit = dataStream.readUnsignedShort();
      bufMark = dataStream.readUnsignedShort();
      byteBuf2 = new byte[bufLimit * bufMark];
      bufReady = true;
      readInto(dataStream, byteBuf2, 0, bufLimit * bufMark);
    }
    byte[] pal = chunksC[chunkIx];
    int n = writeChunk(recordBuffer, byteBuf2, bufLimit, bufMark, pal, bits, true);
    return loadImageFromBytes(recordBuffer, n);
  }

  /**
   * Raw bytes stay in recordBuffer under bufStart for reuse; byteBuf2 is cleared because the group
   * holds no indexed data.
   */
  private static final Image readRawImage(boolean single) throws Exception {
    if (!single) {
      bufStart = dataStream.readUnsignedShort();
      readInto(dataStream, recordBuffer, 0, bufStart);
      bufReady = true;
      byteBuf2 = null;
    }
    return loadImageFromBytes(recordBuffer, bufStart);
  }

  /**
   * Offsets the position, then chooses between whole-image frames (width 0) and cells cut from the
   * sheet in frame 0's image. With no frame count, or no sheet image, it draws a placeholder.
   */
  private static final void drawSprite(Graphics g, int object, byte[] chunk, int x, int y, int phase) {
    x += chunk[4];
    y += chunk[5];
    int width = chunk[6] & 0xFF;
    int height = chunk[7] & 0xFF;
    byte m = chunk[2];
    int frameCount = chunk[8] & 0xFF;
    if (frameCount == 0) {
      drawWidget(g, object, x, y, width, height, phase);
      return;
    }
    int ticks = chunk[3];
    // A set top bit means tens of units. Example: byte 0x83 gives 3 * 10 = 30, and then phase 95
    // with 2 frames selects 95 / 30 % 2 = 1.
    if ((ticks & 0x80) != 0)
      ticks = (ticks & 0x7F) * 10;
    int frame = (ticks > 0) ? phase / ticks % frameCount : 0;
    int transform = 0;
    int n;
    // A block longer than 7 bytes holds 4-byte frame records: source frame, transform, x offset
    // and y offset.
    if ((n = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF) != 7) {
      int off = 2 + 7 + frame * 4;
      transform = chunk[1 + off] & 0xFFFFFF0F;
      x += chunk[2 + off];
      y += chunk[3 + off];
      frame = chunk[0 + off];
    }
    int imageIndex = 0;
    if (width == 0) {
      Image image = frameImage(object, frame);
      // Example: transform 5 gives 1 * 90 | 4 << 11 = 8282; 0 means the image is drawn directly
      // with anchor m.
      imageIndex = (transform & 0x3) * 90 | (transform & 0xC) << 11;
      if (imageIndex == 0) {
        g.drawImage(image, x, y, m);
        return;
      }
      drawImageDirect(g, image, x, y, m, imageIndex);
      return;
    }
    // Applies the Graphics anchor bits by hand: RIGHT or HCENTER shifts x, and BOTTOM or VCENTER
    // shifts y.
    if ((m & 0x8) > 0) {
      x -= width;
    } else if ((m & 0x1) > 0) {
      x -= width / 2;
    }
    if ((m & 0x20) > 0) {
      y -= height;
    } else if ((m & 0x2) > 0) {
      y -= height / 2;
    }
    // An odd transform turns the cell a quarter turn, so width and height are swapped.
    if (transform % 2 == 1) {
      imageIndex = width;
      width = height;
      height = imageIndex;
    }
    Image image = frameImage(object, 0);
    if (image == null) {
      drawWidget(g, object, x, y, width, height, phase);
      return;
    }
    drawImageFrame(g, x, y, width, height, image, frame, transform);
  }

  /**
   * Gives the number of frame records when present, otherwise the image count or the number of
   * cells in the sheet. Example: a 64x32 sheet with 16x16 cells gives 4 * 2 = 8.
   */
  private static final int frameCountOf(byte[] chunk, Image image, int frameCount) {
    int n = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    if (n != 7)
      return (n - 2 - 5) / 4;
    int width = chunk[6] & 0xFF;
    int height = chunk[7] & 0xFF;
    if (width == 0)
      return frameCount;
    return image.getWidth() / width * (image.getHeight() / height);
  }

  public static final Font defaultFont() {
    // Face, style and size 0 are the system face, plain style and medium size.
    return Font.getFont(0, 0, 0);
  }

  public static final int drawText(int object, String str, int x, int y, int m) {
    return drawText(object, graphics, str, x, y, m);
  }

  /**
   * Only objects whose first chunksE byte is 1 are rendered, through drawText; every other
   * object returns 0.
   */
  public static final int drawObject(int object, Graphics g, Object b, int x, int y, int w, int h, int m) {
    byte fontObject;
    if ((fontObject = chunksE[object][0]) == 1)
      return drawText(object, g, b, x, y, w, h, m);
    return 0;
  }

  public static final int drawText(int object, Graphics g, String str, int x, int y, int m) {
    // Passes start 0 and the string length in the two slots after the string, followed by the
    // coordinates and anchor.
    return drawObject(object, g, str, 0, str.length(), x, y, m);
  }

    /*
     * Loads bitmap-font and data-table resources into shared static arrays, then measures and draws
     * text glyph by glyph from them. It tracks key state from canvas callbacks, saves and loads one
     * RMS record per store, does 12-bit fixed-point math, draws rotated or flipped frames from image
     * sheets, runs the timed frame loop and paints a language picker. recordBuffer is shared scratch
     * space: readResource fills it before loadFonts or loadTables parses it, and loadRecord and
     * saveRecord reuse it, so each use overwrites the last. Key masks are changed under lock by
     * onKeyPressed and onKeyReleased, and paintFrame applies deferred releases once per frame.
     * loadFonts must run before any text method, because they all index chunksE and chunksD.
     */

    public static boolean hasPendingLink;

    /**
     * Glyph width without the trailing gap. Advance plus charLeading gives the full step: for a
     * proportional font with frame width 8, byte 1 = 9 and a table width of 7, advance is 7-9+8 =
     * 6 and leading is 9-8 = 1, a step of 7.
     */
    public static final int measureChar(final int n, final char c) {
        return (Main.chunksE[n][0] == 1) ? getCharAdvance(Main.chunksE[n], c) : 0;
    }

    public static final int charLeading(final int n, final char c) {
        return (Main.chunksE[n][0] == 1) ? getCharSpacing(Main.chunksE[n], c) : 0;
    }

    /**
     * Any object other than a String is cast to char[].
     */
    public static final int measureText(final int n, final Object o) {
        return (o instanceof String) ? measureRange(n, o, 0, ((String)o).length()) : measureRange(n, o, 0, ((char[])o).length);
    }

    public static final int measureRange(final int n, final Object o, final int n2, final int n3) {
        return (Main.chunksE[n][0] == 1) ? measureString(n, o, n2, n3) : 0;
    }

    public static final int getLineHeight(final int n) {
        return (Main.chunksE[n][0] == 1) ? getFontMaxWidth(n) : 0;
    }

    public static final int getBaseline(final int n) {
        return (Main.chunksE[n][0] == 1) ? getFontWidth(n) : 0;
    }

    public static final boolean hasUnsupportedChars(final String s, final int n) {
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            if (char1 != '{' && char1 != '}' && char1 != '|' && char1 != '_' && getGlyphIndex(n, char1) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int getFontFlag(final int n) {
        return Main.chunksE[n][0];
    }

    /**
     * Resource layout: byte 3 holds the glyph-table count; each table is a 16-bit big-endian
     * length followed by its bytes; then one count byte and the font descriptors in the same form.
     * Counts are signed bytes, so at most 127.
     */
    public static final void loadFonts() {
        readResource("/fnt");
        // byte 3 holds the number of glyph tables
        int n3 = 4;
        final byte chunkCount = Main.recordBuffer[3];
        Main.chunksD = new byte[chunkCount][];
        for (int i = 0; i < chunkCount; ++i) {
            // Length as 16-bit big-endian, e.g. bytes 0x01 0x2C give 300.
            final int n4 = Main.recordBuffer[n3++] << 8 & 0xFF00 | (Main.recordBuffer[n3++] & 0xFF);
            Main.chunksD[i] = new byte[n4];
            System.arraycopy(Main.recordBuffer, n3, Main.chunksD[i], 0, n4);
            n3 += n4;
        }
        // chunksE must already have at least this many slots; only its entries are filled here.
        final byte b = Main.recordBuffer[n3++];
        for (int j = 0; j < b; ++j) {
            final int n5 = Main.recordBuffer[n3++] << 8 & 0xFF00 | (Main.recordBuffer[n3++] & 0xFF);
            Main.chunksE[j] = new byte[n5];
            System.arraycopy(Main.recordBuffer, n3, Main.chunksE[j], 0, n5);
            n3 += n5;
        }
        // Only fonts 0 and 1 can be system fonts. The style byte packs face (0x60), style (0x07)
        // and size (0x18), matching the MIDP Font constants.
        for (int k = 0; k < 2; ++k) {
            if (Main.chunksE[k][0] == 0) {
                final byte style = Main.chunksE[k][1];
                Main.fonts[k] = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
            }
        }
    }

    /**
     * Arguments are font, target, text, start, length, x, y and MIDP anchor bits. Returns the
     * width drawn from the anchored x, with no gap after the last glyph unless it is a blank.
     */
    private static final int drawText(final int n, final Graphics graphics, final Object o, final int n2, final int n3, int n4, int n5, final int n6) {
        if (n3 == 0) {
            return 0;
        }
        final byte[] array = Main.chunksE[n];
        final boolean b = o instanceof String;
        // Byte 3 is a vertical offset added to every glyph row.
        int n9 = n5 + array[3];
        final byte n10 = array[7];
        final byte n11 = array[9];
        final boolean b2 = array[8] != 0;
        final int fontWidth = getFontWidth(n);
        final int frameWidth = frameWidth(n10);
        final int n12 = array[6];
        // Anchors RIGHT (8) and HCENTER (1) shift x by all or half the measured width; e.g. a
        // 40-pixel string centred at 120 starts at 100.
        if ((n6 & 0x8) > 0) {
            n4 -= measureString(n, o, n2, n3);
        }
        else if ((n6 & 0x1) > 0) {
            n4 -= measureString(n, o, n2, n3) / 2;
        }
        // BOTTOM (32), VCENTER (2) and BASELINE (64) shift y by the line height, half of it, or
        // the height less byte 4.
        if ((n6 & 0x20) > 0) {
            n9 -= fontWidth;
        }
        else if ((n6 & 0x2) > 0) {
            n9 -= fontWidth / 2;
        }
        else if ((n6 & 0x40) > 0) {
            n9 -= fontWidth - array[4];
        }
        final int n13 = n4;
        int charAdvance = 0;
        for (int i = n2; i < n2 + n3; ++i) {
            // charAdvance still holds the previous char's gap here, so the gap is added before the
            // current glyph.
            final int n14 = n4 + charAdvance;
            final char c = b ? ((String)o).charAt(i) : ((char[])o)[i];
            final int glyphIndex = getGlyphIndex(n, c);
            charAdvance = getCharSpacing(array, c);
            if (glyphIndex == -2) {
                // missing glyph: draw a red box instead
                graphics.setColor(16711680);
                fillRectangle(graphics, n14, n9, frameWidth, fontWidth);
            }
            else if (glyphIndex != -1) {
                drawFrameAt(graphics, n10, n14, n9, glyphIndex);
                if (b2) {
                    final int glyphAccent = getGlyphAccent(n, c);
                    if (glyphAccent != -1) {
                        // The accent uses its own frame set, shifted down by byte 6.
                        drawFrameAt(graphics, n11, n14, n9 + n12, glyphAccent);
                    }
                }
            }
            n4 = n14 + getCharAdvance(array, c);
            // A trailing blank keeps its gap, so trailing spaces add width.
            if (glyphIndex == -1 && i == n2 + n3 - 1) {
                n4 += charAdvance;
            }
        }
        if (n3 == 0) {
            return 0;
        }
        return n4 - n13;
    }

    private static final int getGlyphIndex(final int n, final char c) {
        if (c < '!' || c > '\u00ff') {
            return -1;
        }
        return Main.chunksD[Main.chunksE[n][11]][c - 33];
    }

    private static final int getGlyphAccent(final int n, final char c) {
        if (c < '!' || c > '\u00ff') {
            return -1;
        }
        return Main.chunksD[Main.chunksE[n][11]][223 + c - 33];
    }

    private static final int getCharAdvance(final byte[] array, final char c) {
        if (c < '!' || c > '\u00ff') {
            return 0;
        }
        if (array[10] != 0) {
            return array[12 + c - 33] - array[1] + frameWidth(array[7]);
        }
        return frameWidth(array[7]);
    }

    private static final int getCharSpacing(final byte[] array, final char c) {
        if (c < '!' || c > '\u00ff') {
            if (array[2] < 0) {
                return frameWidth(array[7]);
            }
            return array[2];
        }
        else {
            return array[1] - frameWidth(array[7]);
        }
    }

    /**
     * Walks backward so that a '}' can drop itself and the two chars before it; e.g. "A{2}"
     * measures only 'A'. '|' adds nothing. Every counted char except the last of the range adds
     * its gap, so the result has no trailing gap.
     */
    private static final int measureString(final int n, final Object o, final int n2, final int n3) {
        final byte[] array = Main.chunksE[n];
        if (n3 == 0) {
            return 0;
        }
        int n4 = 0;
        String s = null;
        char[] array2 = null;
        if (o instanceof String) {
            s = (String)o;
        }
        else {
            array2 = (char[])o;
        }
        for (int i = n3 - 1; i >= 0; --i) {
            final char c = (s != null) ? s.charAt(n2 + i) : array2[n2 + i];
            if (c != '|') {
                if (c == '}') {
                    i -= 2;
                }
                else {
                    n4 += getCharAdvance(array, c);
                    if (i < n3 - 1) {
                        n4 += getCharSpacing(array, c);
                    }
                }
            }
        }
        return n4;
    }

    public static final int getTextAdvance(final int n) {
        // Glyph frame height less the accent offset in byte 6.
        return frameHeight(Main.chunksE[n][7]) - Main.chunksE[n][6];
    }

    private static final int getFontWidth(final int n) {
        // Frame height plus the offsets in bytes 3 and 4; getFontMaxWidth uses byte 5 instead of
        // byte 4.
        return frameHeight(Main.chunksE[n][7]) + Main.chunksE[n][3] + Main.chunksE[n][4];
    }

    private static final int getFontMaxWidth(final int n) {
        return frameHeight(Main.chunksE[n][7]) + Main.chunksE[n][3] + Main.chunksE[n][5];
    }

    /**
     * Each call steps validCharsFont from -1 to 0, 1, then back to -1, where the list is cleared.
     * Fonts that are not bitmap fonts, or whose glyph or accent frame set has no image, are
     * skipped by recursing; recursion ends once the index reaches 2.
     */
    public static final void buildValidChars() {
        ++validCharsFont;
        if (validCharsFont >= 2) {
            validCharsFont = -1;
            Main.validChars = null;
            markDirty(true);
            return;
        }
        if (Main.chunksE[validCharsFont][0] != 1) {
            buildValidChars();
            return;
        }
        if (frameImage(Main.chunksE[validCharsFont][7], 0) != null && frameImage(Main.chunksE[validCharsFont][9], 0) != null) {
            final StringBuffer sb = new StringBuffer();
            // Collects every char that has a real glyph, leaving out blanks (-1) and missing
            // glyphs (-2).
            for (char ch = '!'; ch <= '\u00ff'; ++ch) {
                final int glyphIndex = getGlyphIndex(validCharsFont, ch);
                if (glyphIndex != -1 && glyphIndex != -2) {
                    sb.append(ch);
                }
            }
            Main.validChars = sb.toString();
            return;
        }
        buildValidChars();
    }

    public static final void drawValidChars(final Graphics graphics, final int n, final int n2) {
        // Draws nothing while the list is off (null).
        if (Main.validChars != null) {
            graphics.setColor(6710886);
            fillRectangle(graphics, 0, 0, n, n2);
            drawWrappedText(graphics, 0, 0, n, n2, Main.validChars, validCharsFont, validCharsFont, 6);
        }
    }

    /**
     * Maps game actions UP, DOWN, LEFT and RIGHT to bits 1, 4, 8 and 2. Only the first held one
     * counts, in that order, so UP wins over any other.
     */
    public static final int getDirectionBits() {
        if (isKeyPressed(1)) {
            return 1;
        }
        if (isKeyPressed(6)) {
            return 4;
        }
        if (isKeyPressed(2)) {
            return 8;
        }
        if (isKeyPressed(5)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isKeyHeld(final int n) {
        if (n >= 0) {
            // Raw codes 0..63 and negated codes -1..-63 live in separate masks.
            return (Main.heldActions & 1L << n) > 0L;
        }
        return (Main.heldActionsNegative & 1L << -n) > 0L;
    }

    public static final boolean isKeyPressed(final int n) {
        return (Main.heldKeys & 1L << n) > 0L;
    }

    public static final void clearPressed() {
        // Clears only the game-action mask; raw key masks remain.
        Main.heldKeys = 0L;
    }

    public static final void clearReleased() {
        Main.heldActions = 0L;
        Main.heldActionsNegative = 0L;
    }

    public static final int getPressTime() {
        return Main.pressTime;
    }

    public static final int getReleaseTime() {
        return Main.releaseTime;
    }

    public static final void clearTimes() {
        Main.releaseTime = (Main.pressTime = 0);
    }

    /**
     * n is a press time the caller kept. A newer press returns its own time. The same press, still
     * held (no later release) for at least n2 ticks, returns it positive; otherwise it returns it
     * negated. E.g. press 100, n=100, n2=20: tick 130 gives 100, tick 110 gives -100.
     */
    public static final int checkLongPress(final int n, final int n2) {
        final int tickCount = getTickCount();
        final int pressTime = getPressTime();
        final int releaseTime = getReleaseTime();
        if (n != pressTime) {
            return pressTime;
        }
        if (pressTime >= releaseTime && tickCount - pressTime >= n2) {
            return pressTime;
        }
        return -pressTime;
    }

    /**
     * Called from paintFrame, so releases deferred in onKeyReleased take effect one frame later.
     */
    public static final void applyReleases() {
        Main.heldKeys &= ~Main.pendingReleaseKeys;
        Main.pendingReleaseKeys = 0L;
        Main.heldActions &= ~Main.pendingReleaseActions;
        Main.pendingReleaseActions = 0L;
        Main.heldActionsNegative &= ~Main.pendingReleaseActionsNegative;
        Main.pendingReleaseActionsNegative = 0L;
    }

    public static final void onKeyPressed(final int n) {
        synchronized (Main.lock) {
            // Recorded before the zero check, so even code 0 updates the frame used by
            // onKeyReleased.
            Main.frameAtPress = Main.frameCounter;
            if (n == 0) {
                return;
            }
            Main.pressTime = getTickCount();
            if (n >= 0 && n <= 63) {
                Main.heldActions |= 1L << n;
                // A new press cancels a release still pending for the same key.
                Main.pendingReleaseActions &= ~(1L << n);
            }
            else if (n < 0 && n >= -63) {
                Main.heldActionsNegative |= 1L << -n;
                Main.pendingReleaseActionsNegative &= ~(1L << -n);
            }
            // Soft keys are consumed before game-action bits are set, so they never reach the
            // handlers below.
            if (handleSoftKey(n)) {
                return;
            }
            final int gameAction3 = getGameAction3(n);
            if (gameAction3 != 0) {
                Main.heldKeys |= 1L << gameAction3;
                Main.pendingReleaseKeys &= ~(1L << gameAction3);
            }
            // Digits and '*'/'#' feed the code builder even when a later handler consumes the key.
            handleKeyCode(n);
            // Handlers run in order and the first to return true stops the chain; if none does,
            // executeCommand(63) runs.
            if (runPendingCommand()) {
                return;
            }
            if (adjustSelection()) {
                return;
            }
            if (gameAction3 != 0 && handleKey(gameAction3)) {
                return;
            }
            executeCommand(63);
        }
    }

    public static final void onKeyReleased(final int n) {
        synchronized (Main.lock) {
            if (n == 0) {
                return;
            }
            Main.releaseTime = getTickCount();
            // a key released in the same frame it was pressed is cleared on the next frame
            if (Main.frameCounter > Main.frameAtPress) {
                if (n >= 0 && n <= 63) {
                    Main.heldActions &= ~(1L << n);
                }
                else if (n < 0 && n >= -63) {
                    Main.heldActionsNegative &= ~(1L << -n);
                }
            }
            else if (n >= 0 && n <= 63) {
                Main.pendingReleaseActions |= 1L << n;
            }
            else if (n < 0 && n >= -63) {
                Main.pendingReleaseActionsNegative |= 1L << -n;
            }
            // The game-action bit follows the same clear-now or defer rule as the raw key bit.
            final int gameAction3 = getGameAction3(n);
            if (gameAction3 != 0) {
                if (Main.frameCounter > Main.frameAtPress) {
                    Main.heldKeys &= ~(1L << gameAction3);
                }
                else {
                    Main.pendingReleaseKeys |= 1L << gameAction3;
                }
            }
        }
    }

    /**
     * Arguments are index, count, wrap flag and delta. With count 5 and index 4, a delta of +1
     * gives 0 when wrapping and 4 when clamping. clearPressed consumes the move so a held key
     * steps only once.
     */
    public static final int wrapIndex(int n, int n2, final boolean b, final int n3) {
        if (n3 != 0) {
            n += n3;
            --n2;
            if (n < 0) {
                n = (b ? n2 : 0);
            }
            if (n > n2) {
                n = (b ? 0 : n2);
            }
            clearPressed();
        }
        return n;
    }

    public static final int moveIndex(final int n, final int n2, final boolean b) {
        // Uses dirY of the current direction bits as the delta.
        return wrapIndex(n, n2, b, dirY(getDirectionBits()));
    }

    public static final int getGameAction3(final int n) {
        // Codes -6 and -7, which handleSoftKey handles, never map to a game action; code 0 maps to
        // 8.
        if (n == 0) {
            return 8;
        }
        if (n == -6) {
            return 0;
        }
        if (n == -7) {
            return 0;
        }
        return Main.canvas.getGameAction(n);
    }

    // digits typed between '*' and '#' build a hex code
    private static final void handleKeyCode(final int i) {
        // 42 is '*': it starts a new code.
        if (i == 42) {
            Main.focusPrev = 0;
            return;
        }
        // 35 is '#': the finished code is checked against the known values, then set to -1. Digits
        // typed without a new '*' build on -1 and stay negative.
        if (i == 35) {
            handleCheatKey(Main.focusPrev);
            if (Main.focusPrev == 1927 && Main.instance.playerName != null) {
                runCheck();
            }
            if (Main.focusPrev == 872) {
                buildValidChars();
            }
            Main.focusPrev = -1;
            return;
        }
        if (i >= 48 && i <= 57) {
            // Each decimal digit becomes one hex nibble, so "*12#" gives 0x12.
            Main.focusPrev <<= 4;
            Main.focusPrev |= i - 48;
        }
    }

    /**
     * A missing store makes openRecordStore throw, so a missing store, an empty store or any read
     * failure all end in resetRecord.
     */
    public static final void loadRecord(final String s) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(s, false);
            if (openRecordStore == null) {
                Main.instance.resetRecord(s);
                return;
            }
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.closeRecordStore();
                Main.instance.resetRecord(s);
                return;
            }
            int recordSize = 0;
            // Only record 1 is used; a record longer than recordBuffer throws and leads to
            // resetRecord.
            openRecordStore.getRecord(1, Main.recordBuffer, 0);
            Main.instance.readRecord(s, Main.recordBuffer, recordSize);
            openRecordStore.closeRecordStore();
        }
        catch (final Exception ex) {
            Main.instance.resetRecord(s);
            try {
                openRecordStore.closeRecordStore();
            }
            catch (final Exception ignored) {}
        }
    }

    /**
     * writeRecord serializes into recordBuffer and returns the byte count. Record 1 is added on
     * first save and overwritten after that. Failures are swallowed, so nothing is saved and the
     * caller is not told.
     */
    public static final void saveRecord(final String s) {
        RecordStore openRecordStore = null;
        try {
            final int n = Main.instance.writeRecord(s, Main.recordBuffer, 0);
            openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(Main.recordBuffer, 0, n);
            }
            else {
                openRecordStore.setRecord(1, Main.recordBuffer, 0, n);
            }
            openRecordStore.closeRecordStore();
        }
        catch (final Exception ex) {
            try {
                openRecordStore.closeRecordStore();
            }
            catch (final Exception ignored) {}
        }
    }

    /**
     * Little-endian, unlike the big-endian resource data: 0x01020304 becomes 04 03 02 01. Returns
     * the next free offset.
     */
    public static final int writeInt(final byte[] array, int n, final int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >> 8 & 0xFF);
        array[n++] = (byte)(n2 >> 16 & 0xFF);
        array[n++] = (byte)(n2 >> 24 & 0xFF);
        return n;
    }

    public static final int getTableValue(final int n, final int n2, final int n3) {
        // Table n, row n2, column n3; with 3 columns, row 2 column 1 reads index 7.
        return Main.grid[n][Main.gridRow[n] * n2 + n3];
    }

    public static final int getTableRowCount(final int n) {
        return Main.grid[n].length / Main.gridRow[n];
    }

    /**
     * Per table: one column-count byte, one byte width per column, a 16-bit big-endian row count,
     * then the values row by row, each using its column's width.
     */
    public static final void loadTables() {
        readResource("/db");
        // byte 3 holds the number of tables
        int n3 = 4;
        final byte tableCount = Main.recordBuffer[3];
        Main.grid = new int[tableCount][];
        Main.gridRow = new int[tableCount];
        for (int i = 0; i < tableCount; ++i) {
            final byte n4 = Main.recordBuffer[n3++];
            final byte[] array = new byte[n4];
            for (int j = 0; j < n4; ++j) {
                array[j] = Main.recordBuffer[n3++];
            }
            final int n6 = Main.recordBuffer[n3++] << 8 & 0xFF00 | (Main.recordBuffer[n3++] & 0xFF);
            final int[] array2 = new int[n6 * n4];
            int n5 = 0;
            for (int k = 0; k < n6; ++k) {
                for (int l = 0; l < n4; ++l) {
                    // big-endian value, sign taken from its first byte
                    int n7 = 0;
                    for (int n8 = 0; n8 < array[l]; ++n8) {
                        // Only the first byte keeps its sign. Width 2 with bytes 0xFF 0x38 gives
                        // -256 | 0x38 = -200, and width 0 gives 0.
                        int value = Main.recordBuffer[n3++];
                        if (n8 > 0) {
                            value &= 0xFF;
                        }
                        n7 = n7 << 8 | value;
                    }
                    array2[n5++] = n7;
                }
            }
            Main.grid[i] = array2;
            Main.gridRow[i] = n4;
        }
    }

    /**
     * Fixed point with 12 fraction bits: 4096 is 1.0, and shifting right rounds toward negative
     * infinity.
     */
    public static final int fixedToInt(final int n) {
        return n >> 12;
    }

    public static final int intToFixed(final int n) {
        return n << 12;
    }

    public static final int fixedMul(final int n, final int n2) {
        // The product is formed in long so it cannot overflow before the shift: 6144 × 8192 >> 12
        // = 12288, i.e. 1.5 × 2.0 = 3.0.
        return (int)(n * (long)n2 >> 12);
    }

    public static final int fixedDiv(final int n, final int n2) {
        // A zero divisor throws ArithmeticException.
        return (int)(((long)n << 12) / n2);
    }

    public static final int fixedDivInt(final int n, final int n2) {
        // n must satisfy |n| < 524288, or n << 12 overflows int.
        return intToFixed(n) / n2;
    }

    public static final Image loadImage(final String name) {
        try {
            // Returns null instead of throwing when the resource is missing or unreadable.
            return Image.createImage(name);
        }
        catch (final Exception ex) {
            return null;
        }
    }

    public static final Image loadImageFromBytes(final byte[] array, final int n) {
        return Image.createImage(array, 0, n);
    }

    public static final void drawImageDirect(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4) {
        // Nokia DirectGraphics draws with an anchor plus a rotation/flip manipulation.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, n, n2, n3, n4);
    }

    /**
     * Arguments are target, x, y, frame width and height, sheet image, frame index and transform.
     * Frames are read row-major: a 64-wide sheet of 16×16 frames at index 5 gives column 1, row 1,
     * source (16,16).
     */
    public static final void drawImageFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final Image image, final int n5, final int n6) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int width = image.getWidth();
        final int height = image.getHeight();
        int n7 = n5 % (width / n3) * n3;
        int n8 = n5 / (width / n3) * n4;
        // Clips to the destination rectangle within the current clip, so the only part of the
        // sheet visible is this frame; the old clip is restored at the end.
        final int max = maxOf(n, clipX);
        final int max2 = maxOf(n2, clipY);
        final int min = minOf(n + n3, clipX + clipWidth);
        final int min2 = minOf(n2 + n4, clipY + clipHeight);
        setClipRect(graphics, max, max2, min - max, min2 - max2);
        // low two bits: rotation in quarter turns; bits 2 and 3: flips
        boolean b = false;
        // DirectGraphics turns the whole sheet, so the frame's source corner is recomputed in the
        // turned sheet's coordinates; b marks 90 and 270 degrees, where width and height swap.
        switch (n6 & 0x3) {
            case 1: {
                final int n9 = n8;
                n8 = width - n7 - n3;
                n7 = n9;
                b = true;
                break;
            }
            case 2: {
                n7 = width - n7 - n3;
                n8 = height - n8 - n4;
                b = false;
                break;
            }
            case 3: {
                final int n9 = height - n8 - n4;
                n8 = n7;
                n7 = n9;
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        int n10 = 0;
        int n11 = 0;
        // Flips mirror the turned sheet, so the offset is measured from its opposite edge.
        switch (n6 & 0xC) {
            case 4: {
                n10 = n - (b ? (height - (n7 + n4)) : (width - (n7 + n3)));
                n11 = n2 - n8;
                break;
            }
            case 8: {
                n10 = n - n7;
                n11 = n2 - (b ? (width - (n8 + n3)) : (height - (n8 + n4)));
                break;
            }
            case 12: {
                n10 = n - (b ? (height - (n7 + n4)) : (width - (n7 + n3)));
                n11 = n2 - (b ? (width - (n8 + n3)) : (height - (n8 + n4)));
                break;
            }
            default: {
                n10 = n - n7;
                n11 = n2 - n8;
                break;
            }
        }
        // Builds the manipulation: quarter turns × 90 degrees, and flip bits 4 and 8 shifted to
        // 8192 and 16384 (FLIP_HORIZONTAL, FLIP_VERTICAL); anchor 20 is TOP|LEFT.
        final int n12 = (n6 & 0x3) * 90 | (n6 & 0xC) << 11;
        if (n12 != 0) {
            drawImageDirect(graphics, image, n10, n11, 20, n12);
        }
        else {
            graphics.drawImage(image, n10, n11, 20);
        }
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void runGameLoop() {
        while (!isThreadStale(0)) {
            final long a = Clock.now();
            tick();
            // Elapsed time of the tick is subtracted from frameDelay: with 60, a 45 ms tick sleeps
            // 15 ms, and a 55 ms tick still sleeps the 10 ms minimum.
            final int n = (int)(Clock.now() - a);
            Main.canvas.repaintFrame();
            try {
                Thread.sleep(maxOf(10, Main.frameDelay - n));
            }
            catch (final Exception ex) {}
        }
    }

    public static void openMainMenu() {
        startThread(0);
    }

    public static void openOptionsMenu() {
        clearThread(0);
    }

    public static void openExitMenu() {
        clearThread(0);
    }

    public static void paintFrame(final Graphics graphics, final int n, final int n2) {
        // While not running, timers advance and deferred key releases are applied once per painted
        // frame.
        if (!isPaused()) {
            updateClock();
            update();
            applyReleases();
        }
        setClipRect(graphics, 0, 0, n, n2);
        paintScreen(graphics);
        runPendingCommand();
    }

    public static boolean handleSoftKey(final int n) {
        // While paused, every key is consumed and only -6 acts, by resuming; the caller holds lock.
        if (isPaused()) {
            if (n == -6) {
                resumeGameNow();
            }
            return true;
        }
        // Each soft key tries a first key slot and falls back to a second if it is not taken.
        if (n == -6) {
            if (!pressSoftKey(0)) {
                pressSoftKey(5);
            }
            return true;
        }
        if (n == -7) {
            if (!pressSoftKey(1)) {
                pressSoftKey(3);
            }
            return true;
        }
        if (n != 0) {
            return false;
        }
        pressSoftKey(3);
        return true;
    }

    public final void paintLanguageMenu() {
        final Graphics screenGraphics = Main.graphics;
        // Layout is fixed to a 240×320 screen.
        setClipRect(screenGraphics, 0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        fillRectangle(screenGraphics, 0, 0, 240, 320);
        final Font defaultFont = defaultFont();
        final int lineHeight = defaultFont.getHeight() + 2;
        final int n3 = 320 - lineHeight;
        final int n4 = minOf(lineHeight, n3 / ((Main.gridSize == 0) ? 1 : Main.gridSize));
        screenGraphics.setFont(defaultFont);
        int n5 = 0;
        int n6 = n3 / 2 - Main.gridSize * n4 / 2;
        final String s = "English,Deutsch,Español,Français,Italiano";
        for (int i = 0; i < Main.gridSize; ++i) {
            final int index;
            // Walks the comma list by index, so entry i is the text between the commas; anchor 17
            // is TOP|HCENTER.
            final int n8 = ((index = s.indexOf(44, n5)) == -1) ? s.length() : index;
            if (this.counter == i) {
                // selected entry is drawn with an outline
                screenGraphics.setColor(4473924);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1 + 1, 17);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1 - 1, 17);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 121, n6 + 1, 17);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 119, n6 + 1, 17);
                screenGraphics.setColor(10027161);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1, 17);
            }
            else {
                screenGraphics.setColor(4473924);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1, 17);
            }
            n6 += n4;
            n5 = n8 + 1;
        }
        screenGraphics.setColor(4473924);
        final String selectLabel = getSelectLabel();
        final String exitLabel = getExitLabel();
        // Anchors 36 and 40 put the labels in the bottom-left and bottom-right corners.
        screenGraphics.drawString(selectLabel, 2, 318, 36);
        screenGraphics.drawString(exitLabel, 238, 318, 40);
    }

    public final void loadLanguageCode() {
        // The codes follow the same order as the menu names, so counter picks the matching code.
        this.playerName = tokenAt("en,de,es,fr,it", this.counter, ',');
    }

    public static String getResumeLabel() {
        return tokenAt("Resume,Weiter,Seguir,Retour,Riprendi", Main.instance.counter, ',');
    }

    public static String getPausedLabel() {
        return tokenAt("Paused,Pausiert,En pausa,Pause,In pausa", Main.instance.counter, ',');
    }

    public static String getExitLabel() {
        return tokenAt("Exit,Been.,Salir,Quit.,Esci", Main.instance.counter, ',');
    }

    public static String getSelectLabel() {
        return tokenAt("Select,Wählen,Selec.,Sélect.,Selez.", Main.instance.counter, ',');
    }

    private static String readSavedLanguage() {
        // Always returns null, so syncLanguage never enters its search.
        return null;
    }

    private static void countLanguages() {
        Main.gridSize = 1;
        // Entries = commas + 1, so this list gives 5.
        for (int i = "en,de,es,fr,it".indexOf(',', 0); i != -1; i = "en,de,es,fr,it".indexOf(',', i + 1)) {
            ++Main.gridSize;
        }
    }

    public final void nextLanguage() {
        ++this.counter;
        // Both step methods wrap around and mark the screen for repaint.
        if (this.counter >= Main.gridSize) {
            this.counter = 0;
        }
        markDirty(true);
    }

    public final void previousLanguage() {
        --this.counter;
        if (this.counter < 0) {
            this.counter = Main.gridSize - 1;
        }
        markDirty(true);
    }

    public final void syncLanguage() {
        this.playerName = readSavedLanguage();
        if (this.playerName != null) {
            while (true) {
                final String tokenAt = tokenAt("en,de,es,fr,it", this.counter, ',');
                if (this.playerName.equals(tokenAt)) {
                    break;
                }
                ++this.counter;
            }
        }
    }

    /*
     * Serves as the MIDlet entry point and a shared static toolkit for the rest of the program. It
     * lays out and draws wrapped text with inline brace tags, where '|' separates paragraphs, and
     * keeps the per-line lengths and the current alignment in static fields that the measuring and
     * drawing calls share. It encodes 8-bit palette pixels into an in-memory PNG with its own CRC-32
     * and Adler-32 code. It also runs up to four worker threads through one Runnable, routes menu
     * queries by the current state, and steps a two-frame logo splash shown while loading.
     */


   public final void refreshLanguageCount() {
      countLanguages();
   }

   public final boolean isReady() {
      this.syncLanguage();
      // Returns true only when syncLanguage has left no language code set.
      return this.playerName == null;
   }

   public static final void saveClip(Graphics g) {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipWidth = g.getClipWidth();
      savedClipHeight = g.getClipHeight();
   }

   public static final void restoreClip(Graphics g) {
      setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
      g.clipRect(x, y, width, height);
   }

   public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   public static final void fillRectangle(Graphics g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   // Blends two RGB colours; scale256 runs from 0 (color1) to 256 (color2).
   public static final int blendColor(int color1, int color2, int scale256) {
      // The red and blue channels are scaled together in one multiply, since the 8-bit gap between
      // them absorbs the carry, and green is scaled on its own; the top byte is dropped. Example:
      // blending 0x000000 toward 0xFF0000 at 128 gives 0xFF0000*128>>8 = 0x7F8000, which the
      // 0xFF00FF mask reduces to 0x7F0000.
      return (color1 & 0xFF00FF) + (((color2 & 0xFF00FF) - (color1 & 0xFF00FF)) * scale256 >> 8) & 0xFF00FF | (color1 & 0xFF00) + (((color2 & 0xFF00) - (color1 & 0xFF00)) * scale256 >> 8) & 0xFF00;
   }

   public static final GameMenu findEntry() {
      // Bits 0-7 of the state's table word must be 1 for the state to have an entry, and bits 8-15
      // pick the slot in entries.
      int packed = getTableValue(0, getCurrentState(), 2);
      if ((packed & 255) != 1) {
         return null;
      } else {
         return entries[packed >> 8 & 255];
      }
   }

   public static final GameMenu createEntryWithLabel() {
      GameMenu entry = findEntry();
      // Bits 16-23 of the same word choose the label: 0 uses the state's mode string, and n uses
      // string 87 + n. findEntry returns null when the low byte is not 1, so this must only be
      // called in states that have an entry.
      int labelIndex = getTableValue(0, getCurrentState(), 2) >> 16 & 255;
      entry.setLabel(labelIndex == 0 ? instance.getModeString() : getString(87 + labelIndex));
      return entry;
   }

   public static final void storeEntry(GameMenu entry, int index, long label, int param2, int param3, int param4) {
      entry.setup(label, param2, param3, param4);
      entries[index] = entry;
   }

   /**
    * Lays out the text with fitLines first, then draws each stored line, moving down by its font
    * baseline. Bit 2 of flags centres the block vertically inside height, and bit 32 places its
    * last line at the bottom of height.
    */
   public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String s, int popupFontId, int defaultFontId, int flags) {
      int lineCount = 0;
      boolean hasUnderscore = hasUnderscore(s);
      int textHeight = fitLines(width, height, s, popupFontId, defaultFontId);
      int offset = 0;
      int fontId = -1;

      for(int i = 0; i < 20; ++i) {
         short n;
         // A -1 ends the line list; after a 20-line overflow there is no terminator, so the loop
         // limit of 20 ends drawing.
         if ((n = lineLengths[i]) < 0) {
            break;
         }

         int baseline = getBaseline(fontId = selectStyleValue(fontId, s, offset, popupFontId, defaultFontId));
         int lineHeight = baseline;
         if (i == 0) {
            if ((flags & 2) != 0) {
               // Example: height 100, textHeight 40 and lineHeight 20 give y + 50 - 20 + 10, so
               // the first baseline sits 40 below y.
               y = y + height / 2 - textHeight / 2 + lineHeight / 2;
            } else if ((flags & 32) != 0) {
               y = y + height - textHeight + lineHeight;
            }
         }

         updateAlignFromTag(s, offset + n - 2);
         drawTextLine(g, fontId, s, offset, n, -1, x, y, flags, hasUnderscore, width);
         y += lineHeight;
         offset += n;
      }

   }

   // Splits the text into at most 20 lines; returns the height used, or height + 1 if it does not fit.
   public static final int fitLines(int width, int height, String s, int popupFontId, int defaultFontId) {
      int lineCount = 0;
      int heightUsed = 0;
      int offset = 0;
      int fontId = -1;
      int maxLen = s.length();

      // The loop stops once the height is reached, so the last line stored may cross height; each
      // line's font is picked first so its baseline is known.
      while(lineCount < 20 && offset < maxLen && heightUsed < height) {
         int baseline = getBaseline(fontId = selectStyleValue(fontId, s, offset, popupFontId, defaultFontId));
         int lineHeight = baseline;
         lineLengths[lineCount] = (short)measureLineLength(fontId, width, s, offset);
         heightUsed += lineHeight;
         offset += lineLengths[lineCount];
         ++lineCount;
      }

      if (lineCount >= 20) {
         // Reaching 20 lines counts as not fitting even when the height would allow more.
         return height + 1;
      } else {
         for(int i = lineCount; i < 20; ++i) {
            lineLengths[i] = -1;
         }

         return heightUsed;
      }
   }

   // Returns how many characters from offset fit on one line of the given width.
   public static final int measureLineLength(int fontId, int width, String s, int offset) {
      // Accumulates glyph widths from offset until the width is reached, a '|' ends the paragraph,
      // or the text ends. It records break points after spaces, hyphens and underscores, then
      // rewinds to the last one if it stopped mid-word. The leading of each character is added one
      // pass late, so the last glyph's leading is not counted.
      int maxLen;
      if ((maxLen = s.length()) >= 1 && offset < maxLen) {
         int breakOffset = -1;
         boolean tagEnd = false;
         int initialOffset = offset;
         int charWidth = 0;
         updateAlignFromTag(s, offset - 2);
         // An {i} tag in effect indents the line by 24 pixels.
         int lineWidth = 105 == alignChar ? 24 : 0;

         while(!tagEnd && lineWidth < width && offset < maxLen) {
            lineWidth += charWidth;
            char currentChar = s.charAt(offset);
            charWidth = charLeading(fontId, currentChar);
            if (currentChar == 123) {
               ++offset;

               // Skips over a brace tag without drawing it; a 't' inside moves the width to the
               // next multiple of 24. Example: width 30 becomes (30/24 + 1)*24 = 48.
               for(; currentChar != 125 && offset < maxLen; ++offset) {
                  if ((currentChar = s.charAt(offset)) == 116) {
                     lineWidth = (lineWidth / 24 + 1) * 24;
                  }
               }

               if (offset < maxLen) {
                  int widthBefore = lineWidth + charWidth;
                  currentChar = s.charAt(offset);
                  charWidth = charLeading(fontId, currentChar);
                  lineWidth = widthBefore + measureChar(fontId, currentChar);
               }
            } else {
               lineWidth += measureChar(fontId, currentChar);
            }

            if (currentChar != 32 && currentChar != 9) {
               // A hyphen is a break point that stays on this line.
               if (currentChar == 45 && lineWidth < width) {
                  breakOffset = offset;
                  if (lineWidth > maxLineWidth) {
                     maxLineWidth = lineWidth;
                  }

                  ++offset;
               } else if (currentChar == 95 && lineWidth < width) {
                  breakOffset = offset;
                  if (lineWidth > maxLineWidth) {
                     maxLineWidth = lineWidth;
                  }

                  ++offset;
                  lineWidth -= measureChar(fontId, currentChar) + charWidth;
               } else if (currentChar == 124) {
                  tagEnd = true;
                  ++offset;
               } else if (0 < lineWidth && lineWidth < width) {
                  ++offset;
               }

               continue;
            }

            // a space or tab may end the line unless it stands before a digit or punctuation
            if (offset < maxLen - 1) {
               char next;
               // A space before a digit is a break point only if the character before the space is
               // not also a digit, which keeps numbers such as "1 000" together.
               if ((next = s.charAt(offset + 1)) >= 48 && next <= 57) {
                  char prev;
                  if (offset > 0 && ((prev = s.charAt(offset - 1)) < 48 || prev > 57)) {
                     breakOffset = offset;
                     if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                     }
                  }
               } else if (next != 58 && next != 63 && next != 33) {
                  breakOffset = offset;
                  if (lineWidth > maxLineWidth) {
                     maxLineWidth = lineWidth;
                  }
               }
            } else {
               breakOffset = offset;
               if (lineWidth > maxLineWidth) {
                  maxLineWidth = lineWidth;
               }
            }

            ++offset;
         }

         if (!tagEnd && offset < maxLen) {
            char currentChar;
            // Stopped on whitespace: consume the run of blanks so the next line does not start
            // with them.
            if ((currentChar = s.charAt(offset)) == 32 || currentChar == 9) {
               while(offset < maxLen && ((currentChar = s.charAt(offset)) == 32 || currentChar == 9)) {
                  ++offset;
               }
            } else if (breakOffset > -1) {
               // Stopped mid-word: rewind to just after the last break point, if there was one.
               offset = breakOffset + 1;
            }
         }

         if (lineWidth < width && lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
         }

         return offset - initialOffset;
      } else {
         // Empty text or an offset at or past the end gives a zero-length line.
         return 0;
      }
   }

   /**
    * Draws lineCount precomputed lines starting at index firstLine of charCounts, beginning at
    * character strStart. charLimit caps how many characters of each line are drawn, with -1
    * meaning all. The width comes from the unpacked viewport, not from a parameter.
    */
   public static final void drawLines(Graphics g, int x, int y, String s, int strStart, short[] charCounts, int charLimit, int firstLine, int lineCount, int popupFontId, int defaultFontId, int flags, boolean hasUnderscore) {
      int offset = strStart;
      int fontId = -1;

      for(int i = 0; i < lineCount; ++i) {
         short n = charCounts[firstLine + i];
         fontId = selectStyleValue(fontId, s, offset, popupFontId, defaultFontId);
         // Alignment is looked up by scanning back from near this line's end, so the tag of the
         // line's own paragraph applies.
         updateAlignFromTag(s, offset + n - 2);
         drawTextLine(g, fontId, s, offset, n, charLimit, x, y, flags, hasUnderscore, unpackHigh(viewportPacked()));
         int baseline = getBaseline(fontId);
         int lineHeight = baseline;
         y += lineHeight;
         offset += n;
      }

   }

   // Picks value1 for a paragraph that starts with the {h} tag, value2 otherwise.
   public static final int selectStyleValue(int fontId, String s, int offset, int value1, int value2) {
      int maxLen = s.length();
      if (fontId < 0) {
         if (maxLen - offset > 2) {
            char prev1 = s.charAt(offset + 1);
            char prev2 = s.charAt(offset + 2);

            for(int i = offset; i >= 0; --i) {
               char current;
               // prev1 and prev2 hold the two characters after i, so this matches "{h}" starting
               // at i.
               if ((current = s.charAt(i)) == 123 && prev1 == 104 && prev2 == 125
                     && (i == 0 || s.charAt(i - 1) == 124)) {
                  return value1;
               }

               if (current == 124) {
                  return value2;
               }

               prev2 = prev1;
               prev1 = current;
            }
         }

         return value2;
      } else if (offset > 0 && s.charAt(offset - 1) != 124) {
         return fontId;
      } else {
         return maxLen - offset > 2 && s.charAt(offset) == 123 && s.charAt(offset + 1) == 104 && s.charAt(offset + 2) == 125 ? value1 : value2;
      }
   }

   public static final int indexOfTag(String s, char tagChar, int from, int to) {
      int offset;
      // A match must end before to, so only starts below to - 2 are tried; after a miss the search
      // resumes three characters on.
      for(offset = s.indexOf(123, from); offset >= from && offset < to - 2; offset = s.indexOf(123, offset + 3)) {
         if (s.charAt(offset + 1) == tagChar && s.charAt(offset + 2) == 125) {
            return offset;
         }
      }

      return -1;
   }

   public static final boolean hasUnderscore(String s) {
      return s.indexOf(95) >= 0;
   }

   /**
    * Trims trailing blanks and '|', removes underscores, and splits at an {r} tag. It sets x from
    * the alignment tag or flags, then draws the text piece by piece between brace tags through
    * drawObject, advancing x by each returned width.
    */
   private static final void drawTextLine(Graphics g, int fontId, String s, int offset, int maxLen, int charLimit, int x, int y, int flags, boolean hasUnderscore, int viewportW) {
      int length = maxLen;
      if (charLimit >= 0) {
         length = charLimit;
      }

      while(length > 0) {
         char c;
         // Trailing spaces, tabs and the paragraph mark are not drawn.
         if ((c = s.charAt(offset + length - 1)) != 32 && c != 9 && c != 124) {
            break;
         }

         --length;
      }

      if (hasUnderscore) {
         StringBuffer sb = new StringBuffer();

         for(int i = 0; i < length; ++i) {
            char current;
            if ((current = s.charAt(offset + i)) == 95) {
               // Underscores are hidden, except one that ends the line, which shows as '-'.
               // Example: a line "mark_" draws as "mark-".
               if (i == length - 1) {
                  sb.append('-');
               }
            } else {
               sb.append(current);
            }
         }

         s = sb.toString();
         offset = 0;
         length = s.length();
      }

      int drawMaxW = offset + length;
      int tagW;
      // Text up to and including an {r} tag is drawn here, and the rest is drawn by the recursive
      // call at the end.
      if ((tagW = indexOfTag(s, 'r', offset, drawMaxW)) >= offset) {
         drawMaxW = tagW + 3;
      }

      if (alignChar != 0) {
         // {c} forces bit 1 and clears bits 4 and 8; {l} and {i} force bit 4 and clear bits 1 and
         // 8, and {i} also indents by 24.
         if (alignChar == 99) {
            flags |= 1;
            flags &= -13;
         } else {
            flags |= 4;
            flags &= -10;
            if (alignChar == 105) {
               x += 24;
            }
         }
      }

      if ((flags & 1) != 0) {
         if (charLimit < 0) {
            x += viewportW / 2;
         } else {
            // While only part of a line is revealed, x is fixed from the width of the whole line
            // and the centre bit is cleared, so the text grows from a steady left edge instead of
            // shifting.
            x = (viewportW - measureRange(fontId, s, offset, maxLen)) / 2 + 2;
            flags &= -2;
         }
      } else if ((flags & 8) != 0) {
         x += viewportW;
      }

      int initialOffset = offset;
      int nextTag = s.indexOf(123, offset);

      while(nextTag >= 0 && nextTag < drawMaxW) {
         x += drawObject(fontId, g, s, offset, nextTag - offset, x, y, flags);
         if ((offset = s.indexOf(125, offset)) < 0 || offset >= drawMaxW) {
            offset = drawMaxW;
            break;
         }

         // A tag that ends in 't' moves x to the next 24-pixel tab stop. Example: 50 becomes 72.
         if (s.charAt(offset - 1) == 116) {
            x = (x / 24 + 1) * 24;
         }

         ++offset;
         nextTag = s.indexOf(123, offset);
      }

      drawObject(fontId, g, s, offset, drawMaxW - offset, x, y, flags);
      // text after an {r} tag is drawn again from the left edge
      if (drawMaxW < initialOffset + length) {
         // The text after {r} restarts at x 0 with flags 24; bit 8 then moves x to the right edge.
         drawTextLine(g, fontId, s, drawMaxW, initialOffset + length - drawMaxW, charLimit, 0, y, 24, hasUnderscore, viewportW);
      }

   }

   // Finds the alignment tag ({l}, {c} or {i}) in effect for the paragraph before the given offset.
   private static final void updateAlignFromTag(String s, int offset) {
      // Scans backward until a '|' paragraph mark, taking the nearest {l}, {c} or {i}. A negative
      // offset skips the loop and clears the alignment.
      for(int i = offset; i >= 0; --i) {
         char current;
         if ((current = s.charAt(i)) == 124) {
            alignChar = 0;
            return;
         }

         char tag;
         if (current == 125 && i > 1 && s.charAt(i - 2) == 123
               && ((tag = s.charAt(i - 1)) == 108 || tag == 99 || tag == 105)) {
            alignChar = tag;
            return;
         }
      }

      alignChar = 0;
   }

   public static GameMenu createEntry() {
      return new GameMenu(0);
   }

   public static GameMenu createAltEntry() {
      return new GameMenu(2);
   }

   // Writes a palette PNG (signature, IHDR, PLTE, optional tRNS, stored-deflate IDAT, IEND) into buf; returns its length.
   public static final int writeChunk(byte[] buf, byte[] pixels, int width, int height, byte[] chunkData, int chunkType, boolean hasZeroChunk) {
      // Every chunk is written as length, type, data, then a CRC-32 over type and data, and
      // chunkStart marks where each CRC begins. buf must be large enough for the whole file.
      int offset = 0;
      offset = writeInt2(buf, offset, -1991225785);
      offset = writeInt2(buf, offset, 218765834);
      int len = 13;
      offset = writeInt2(buf, offset, len);
      int chunkStart = offset;
      offset = writeInt2(buf, offset, 1229472850);
      offset = writeInt2(buf, offset, width);
      offset = writeInt2(buf, offset, height);
      // This word and the single byte after it fill the five IHDR fields that follow width and
      // height.
      offset = writeInt2(buf, offset, 134414336);
      buf[offset++] = 0;
      offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      len = chunkData.length;
      offset = writeInt2(buf, offset, len);
      chunkStart = offset;
      offset = writeInt2(buf, offset, 1347179589);

      int i;
      for(i = 0; i < chunkData.length; ++i) {
         buf[offset++] = chunkData[i];
      }

      offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      // The optional transparency chunk holds one byte, 0, so it covers only palette entry 0.
      if (hasZeroChunk) {
         len = 1;
         offset = writeInt2(buf, offset, len);
         chunkStart = offset;
         offset = writeInt2(buf, offset, 1951551059);
         buf[offset++] = 0;
         offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      }

      byte[] dataPixels = transformPixels(pixels, width, height, chunkType);
      // Each row gains one filter byte of 0. The IDAT length is 11 + len: 2 bytes of zlib header,
      // 5 bytes of stored-block header, the data, and a 4-byte Adler-32.
      len = dataPixels.length + height;
      offset = writeInt2(buf, offset, 11 + len);
      chunkStart = offset;
      offset = writeInt2(buf, offset, 1229209940);
      buf[offset++] = 120;
      buf[offset++] = -38;
      // Byte 1 opens a single final stored block, followed by its 16-bit length and that length's
      // one's complement. Only 16 bits of len are written, so the pixels plus one byte per row
      // must stay below 65536.
      buf[offset++] = 1;
      buf[offset++] = (byte)len;
      buf[offset++] = (byte)(len >>> 8);
      buf[offset++] = (byte)(len ^ 255);
      buf[offset++] = (byte)(len >>> 8 ^ 255);
      int count = offset;

      for(int row = 0; row < height; ++row) {
         buf[offset++] = 0;

         for(i = 0; i < width; ++i) {
            buf[offset++] = dataPixels[row * width + i];
         }
      }

      // The Adler-32 covers only the raw rows that follow the block header.
      offset = writeInt2(buf, offset, (int)adler32(buf, count, offset - count));
      offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      len = 0;
      offset = writeInt2(buf, offset, len);
      chunkStart = offset;
      offset = writeInt2(buf, offset, 1229278788);
      return writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
   }

   /**
    * Writes value big-endian at offset and returns the offset just past it.
    */
   private static int writeInt2(byte[] buf, int offset, int value) {
      buf[offset++] = (byte)(value >>> 24);
      buf[offset++] = (byte)(value >>> 16);
      buf[offset++] = (byte)(value >>> 8);
      buf[offset++] = (byte)value;
      return offset;
   }

   // Rotates (low two bits) and flips (bits 4 and 8) an 8-bit pixel buffer.
   private static byte[] transformPixels(byte[] pixels, int width, int height, int transform) {
      // Transform 0 returns the input array itself, not a copy.
      if (transform == 0) {
         return pixels;
      } else {
         byte[] result = new byte[width * height];
         // The low two bits choose a quarter-turn count, written into an array of the same width
         // and height. Case 2 is a half turn. Example: with width 3 and height 2, pixel (0,0) goes
         // to index (2-0-1)*3 + 2 = 5, the last one.
         switch (transform & 3) {
            case 1:
               for(int y = 0; y < height; ++y) {
                  for(int x = 0; x < width; ++x) {
                     int src = y * width + x;
                     int dst = (height - x - 1) * width + y;
                     result[dst] = pixels[src];
                  }
               }
               break;
            case 2:
               for(int y = 0; y < height; ++y) {
                  for(int x = 0; x < width; ++x) {
                     int src = y * width + x;
                     int dst = (height - y - 1) * width + (width - x - 1);
                     result[dst] = pixels[src];
                  }
               }
               break;
            case 3:
               for(int y = 0; y < height; ++y) {
                  for(int x = 0; x < width; ++x) {
                     int src = y * width + x;
                     int dst = x * width + (width - y - 1);
                     result[dst] = pixels[src];
                  }
               }
               break;
            default:
               System.arraycopy(pixels, 0, result, 0, width * height);
         }

         // Flips run after the rotation: bit 8 swaps rows top to bottom, then bit 4 swaps columns
         // left to right.
         if ((transform & 8) != 0) {
            for(int x = 0; x < width; ++x) {
               for(int y = 0; y < height / 2; ++y) {
                  int i1 = y * width + x;
                  int i2 = (height - y - 1) * width + x;
                  byte temp = result[i1];
                  result[i1] = result[i2];
                  result[i2] = temp;
               }
            }
         }

         if ((transform & 4) != 0) {
            for(int y = 0; y < height; ++y) {
               for(int x = 0; x < width / 2; ++x) {
                  int i1 = y * width + x;
                  int i2 = y * width + width - x - 1;
                  byte temp = result[i1];
                  result[i1] = result[i2];
                  result[i2] = temp;
               }
            }
         }

         return result;
      }
   }

   // CRC-32 with a lazily built lookup table.
   public static long computeCrc32(byte[] data, int offset, int length) {
      // The register starts as all ones and is complemented at the end, and the result is masked
      // to an unsigned 32-bit value.
      int crc = -1;
      if (angleTable == null) {
         angleTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 7; k >= 0; --k) {
               if ((c & 1) != 0) {
                  c = -306674912 ^ c >>> 1;
               } else {
                  c >>>= 1;
               }
            }

            angleTable[n] = c;
         }
      }

      while(--length >= 0) {
         crc = angleTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return (long)(~crc) & 4294967295L;
   }

   // Adler-32; init restarts the checksum, otherwise it continues from the last call.
   public static long updateAdler32(boolean init, byte[] buf, int offset, int length) {
      if (init) {
         adlerSeed = 1;
         adlerLow = adlerSeed & 0xffff;
         adlerHigh = adlerSeed >>> 16;
      }

      while(true) {
         while(length > 0) {
            // Sums are reduced modulo 65521 at least every 5552 bytes, which keeps the 32-bit sums
            // from overflowing. Running state lives in static fields, so calls from two threads
            // would mix.
            int k = length < 5552 ? length : 5552;
            length -= k;

            while(--k >= 0) {
               adlerLow += buf[offset++] & 255;
               adlerHigh += adlerLow;
            }

            adlerLow %= 65521;
            adlerHigh %= 65521;
         }

         // The high sum goes in the upper half. Example: an empty buffer after init gives 1.
         return (long)(adlerHigh << 16 | adlerLow) & 4294967295L;
      }
   }

   public static long adler32(byte[] buf, int offset, int length) {
      return updateAdler32(true, buf, offset, length);
   }

   public static void loadEntries() {
      // Fills slots 0 to 2 of entries, which are the only indices findEntry can return for these
      // entries.
      storeEntry(createEntry(), 0, 5066893191545017L, 1, 1, 13);
      storeEntry(createAltEntry(), 1, 3378073396838573L, 1, 1, 13);
      storeEntry(createAltEntry(), 2, 1127063852875805L, 1, 1, 13);
   }

   public final String getModeString() {
      // Gives the label text for states whose entry label index is 0; any other state yields null.
      switch (getCurrentState()) {
         case 4:
            return getLevelSubtitle();
         case 6:
            return getVersionText();
         case 12:
            return getSelectedLabel();
         case 27:
            return getBackLabel();
         case 29:
            return getToggleLabel();
         case 30:
            return getHelpLabel();
         case 51:
            return getStatusText();
         case 52:
            return getTrackInfo();
         case 53:
            return getRankText();
         case 69:
            return getGameLinkStatusText();
         default:
            return null;
      }
   }

   public static final int getValue() {
      switch (getCurrentState()) {
         case 2:
            // State 2 edits bitmapScale; every other state edits the current index.
            return bitmapScale;
         default:
            return getSelection();
      }
   }

   public static final void setValue(int newVal) {
      // The old value is read before the write, so a refresh happens only when the value really
      // changes.
      int oldVal = getValue();
      switch (getCurrentState()) {
         case 2:
            bitmapScale = newVal;
            break;
         default:
            setSelection(newVal);
      }

      if (newVal != oldVal) {
         refreshIfChanged();
      }

   }

   public static final int getCount() {
      switch (getCurrentState()) {
         case 2:
            return getIconCount();
         default:
            return getItemCount();
      }
   }

   public static final int getSlotValue(int index) {
      return getItemIconFlags(index);
   }

   public static final String getLabel(int i) {
      switch (getCurrentState()) {
         case 2:
            return getLevelTitle(i);
         default:
            return getItemLabel(i);
      }
   }

   /**
    * Task 0 is the game loop and task 1 the load sequence; the task number is the thread's slot in
    * threads.
    */
   public final void runTask(int task) {
      switch (task) {
         case 0:
            runGameLoop();
            break;
         case 1:
            runLoadSequence();
      }

   }

   public final void run() {
      int idx;
      synchronized(threads) {
         // A thread not registered in a slot returns at once.
         if ((idx = findCurrentThreadIndex()) == -1) {
            return;
         }
      }

      try {
         this.runTask(idx);
      } catch (Exception var4) {
      }

      synchronized(threads) {
         // The slot is cleared only if it still holds this thread, so a newer thread started in
         // the same slot is not erased.
         if (!isThreadStale(idx)) {
            clearThread(idx);
         }

      }
   }

   public static final boolean isThreadStale(int idx) {
      synchronized(threads) {
         return threads[idx] != Thread.currentThread();
      }
   }

   public static final void clearThread(int idx) {
      synchronized(threads) {
         threads[idx] = null;
      }
   }

   public static final void startThread(int idx) {
      // Priority 1 is Thread.MIN_PRIORITY.
      startThreadWithPriority(idx, Thread.MIN_PRIORITY);
   }

   public static final void startThreadWithPriority(int idx, int priority) {
      Thread t = new Thread(instance);
      t.setPriority(priority);
      synchronized(threads) {
         // The slot is filled before start so run can find its own index.
         threads[idx] = t;
      }

      t.start();
   }

   private static final int findCurrentThreadIndex() {
      Thread t = Thread.currentThread();

      for(int i = 0; i < 4; ++i) {
         if (threads[i] == t) {
            return i;
         }
      }

      return -1;
   }

   public final void destroyApp(boolean unconditional) {
      this.shutdown();
   }

   public final void startApp() {
      this.start();
   }

   public static void updateLogo() {
      drawLogoFrame();
   }

   public final void runLoadSequence() {
      // Waits 500 ms, then loads fonts, frames, entries, audio and offsets. It then pads with
      // sleep until getProgress reaches 4000, skipping waits under 100, and posts action 65 under
      // the shared lock.
      int loadDelay = 500;

      try {
         Thread.sleep(loadDelay);
      } catch (Exception var6) {
      }

      this.loadFonts();
      loadFrames();
      loadEntries();
      initAudio();
      readOffsets();
      int remainingDelay;
      if ((remainingDelay = 4000 - getProgress()) >= 100) {
         try {
            Thread.sleep(remainingDelay);
         } catch (Exception var4) {
         }
      }

      synchronized(Main.lock) {
         executeCommand(65);
      }
   }

   public static void clearLogoImages() {
      images2 = null;
   }

   public static final void loadLogoImages() {
      images2 = new Image[2];
      images2[0] = loadImage("/logo.png");

      // Later logo frames are named by appending the frame number to "/logo.png", so frame 1 loads
      // "/logo.png2".
      for(int i = 1; i < 2; ++i) {
         images2[i] = loadImage(new StringBuffer().append("/logo.png").append(i + 1).toString());
      }

      initStateTable();
   }

   private static final void drawLogoFrame() {
      int currentTime = getProgress();
      int index = Main.logoFrame;
      // The frame advances once more than 2000 has passed since the last redraw, and never beyond
      // frame 1.
      if (currentTime - logoFrameTime > 2000 && index < 1) {
         ++index;
      }

      // Input forces a redraw and also resets logoFrameTime, so pressing keys delays the switch to
      // the next frame.
      if (isFullRepaint() || index != Main.logoFrame) {
         clearScreen();
         // Anchor 3 centres the image horizontally and vertically on 120, 160.
         graphics.drawImage(images2[index], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
         logoFrame = index;
         logoFrameTime = currentTime;
         if (logoFrame > 0) {
            // Once a later frame is on screen, the one before it is released; it is not needed
            // again.
            images2[logoFrame - 1] = null;
         }
      }

   }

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
    /**
     * All game state lives in static fields, so the canvas, the timer and the action methods reach it
     * without passing references. The non-static action, condition and paint methods are called
     * through instance.
     */


    /**
     * Resets the clip to the whole 240 by 320 area first, so a clip left by earlier drawing cannot
     * limit the white fill.
     */
    private static final void clearScreen() {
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
     * Counts calls in frameCounter, which is separate from the clock time that getTickCount returns.
     */
    public static final void tick() {
        synchronized (lock) { frameCounter++; }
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
     * Black bar along the bottom edge, with a grey rule two pixels below its top and the paused
     * label centred. The bar is 106 high (the larger of 44 and 106), so it spans y 214 to 320,
     * puts the rule at y 216 and the label top at y 220. The resume label is anchored bottom-left at (2, 318).
     */
    private static final void paintMenuBar(Graphics g) {
        int barH = maxOf(44, 106);
        g.setColor(0x000000);
        fillRectangle(g, 0, 320 - barH, 240, barH);

        g.setColor(0xCCCCCC);
        drawLine(g, 1, (320 - barH) + 2, 238, (320 - barH) + 2);

        g.setFont(defaultFont());
        g.drawString(getPausedLabel(), 120, (320 - barH) + 6, Graphics.HCENTER | Graphics.TOP);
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
            openMainMenu();
            resumeMusic();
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
            pauseMusic();
            markDirty(true);
            pauseClock();
            openOptionsMenu();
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
    public static final int getProgress() { return minOf(getTickCount() - timerStart, timerEnd - timerStart); }

    public static final int getCurrentState() {
        return currentState;
    }

    public static final Clock getClock() {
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
        return getLocalizedString(command);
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
        return getLocalizedString(command);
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
        return getLocalizedString(itemList[index]);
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
        mainEngine.start();
    }

    public static final void pauseClock() {
        mainEngine.stop();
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
                instance.endStep();
                return;
            case 2:
                instance.handleMove();
                return;
            case 3:
                instance.startGame2();
                return;
            case 4:
                startLoading();
                return;
            case 5:
                applyLayout();
                return;
            case 6:
                startGameMode();
                return;
            case 7:
                openOptions();
                return;
            case 8:
                instance.initRecords();
                return;
            case 9:
                instance.launchGameLink();
                return;
            case 10:
                saveProgress();
                return;
            case 11:
                collectGarbage();
                return;
            case 12:
                finishCurrent();
                return;
            case 13:
                requestStateFive();
                return;
            case 14:
                requestStateFour();
                return;
            case 15:
                instance.leaveGameLink();
                return;
            case 16:
                return;
            case 17:
                startMusic();
                return;
            case 18:
                stopMusic();
                return;
            case 19:
                loadLevel();
                return;
            case 20:
                resetState();
                return;
            case 21:
                stepStateMachine();
                return;
            case 22:
                startIntro();
                return;
            case 23:
                restartAnimation();
                return;
            case 24:
                tickUp();
                return;
            case 25:
                resetDown();
                return;
            case 26:
                tickDown();
                return;
            case 27:
                advanceWaypoint();
                return;
            case 28:
                checkCheckpoint();
                return;
            case 29:
                return;
            case 30:
                resetToFirstWaypoint();
                return;
            case 31:
                startRecording();
                return;
            case 32:
                stopRecording();
                return;
            case 33:
                resetRun();
                return;
            case 34:
                stopPlayback();
                return;
            case 35:
                updateFrame2();
                return;
            case 36:
                updateGameFrame();
                return;
            case 37:
                return;
            case 38:
                return;
            case 39:
                return;
            case 40:
                return;
            case 41:
                handleResume();
                return;
            case 42:
                return;
            case 43:
                handleStart();
                return;
            case 44:
                handleOptions();
                return;
            case 45:
                resetCounters2();
                return;
            case 46:
                saveCounters();
                return;
            case 47:
                restoreCounters();
                return;
            case 48:
                initGameLink();
                return;
            case 49:
                invalidateCellImages();
                return;
            case 50:
                stepTile();
                return;
            case 51:
                selectPrevTile();
                return;
            case 52:
                selectNextTile();
                return;
            case 53:
                selectUpTile();
                return;
            case 54:
                selectDownTile();
                return;
            case 55:
                storeResult();
                return;
            case 56:
                selectBoard();
                return;
            case 57:
                selectMode();
                return;
            case 58:
                return;
            case 59:
                return;
            case 60:
                return;
            case 61:
                return;
            case 62:
                return;
            case 63:
                clearLogoImages();
                return;
            case 64:
                instance.refreshLanguageCount();
                return;
            case 65:
                instance.loadLanguageCode();
                return;
            case 66:
                instance.nextLanguage();
                return;
            case 67:
                instance.previousLanguage();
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
        startThread(effect);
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
                applyTransition(entry >> 16);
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
                result = isAvailable();
                break;
            case 2:
                result = isRunning2();
                break;
            case 3:
                result = hasRemainingLevel();
                break;
            case 4:
                result = isReplaying();
                break;
            case 5:
                result = isGameLinkEnabled();
                break;
            case 6:
                result = isCurrentFilled();
                break;
            case 7:
                result = canCurrentMove();
                break;
            case 8:
                break;
            case 9:
                result = isPlaying();
                break;
            case 10:
                result = isPreviewDone();
                break;
            case 11:
                result = hasReplay();
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                break;
            case 17:
                break;
            case 18:
                break;
            case 19:
                break;
            case 20:
                result = instance.isReady();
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
        setGraphics(g);
        // States without a case here draw nothing between setGraphics and clearGraphics.
        switch (currentState) {
            case 1:
                instance.onContinue();
                break;
            case 2:
                instance.onStartAction();
                break;
            case 3:
                instance.onNoAction();
                break;
            case 4:
                instance.onInfoAction();
                break;
            case 5:
                instance.onOptionA();
                break;
            case 6:
                instance.onAboutAlt();
                break;
            case 7:
                instance.onQuitAction();
                break;
            case 8:
                instance.onSoundAction();
                break;
            case 9:
                instance.onOptionB();
                break;
            case 10:
                instance.onOptionD();
                break;
            case 11:
                instance.onBackAction();
                break;
            case 12:
                onModeA();
                break;
            case 13:
                onModeB();
                break;
            case 14:
                instance.onOptionE();
                break;
            case 15:
                instance.onLoadAction();
                break;
            case 17:
                instance.onLevelSelect();
                break;
            case 19:
                updateLogo();
                break;
            case 21:
                instance.onRankAction();
                break;
            case 22:
                instance.onOptionF();
                break;
            case 23:
                onModeC();
                break;
            case 24:
                onModeD();
                break;
            case 25:
                onModeE();
                break;
            case 26:
                onModeF();
                break;
            case 27:
                onModeG();
                break;
            case 28:
                instance.onRestartAction();
                break;
            case 29:
                instance.onCreditsAlt();
                break;
            case 30:
                instance.onTutorialAlt();
                break;
            case 31:
                instance.onOptionG();
                break;
            case 32:
                instance.onOptionH();
                break;
            case 33:
                instance.onHelpAction();
                break;
            case 34:
                instance.onSelectA();
                break;
            case 35:
                instance.onSelectB();
                break;
            case 36:
                instance.onOptionI();
                break;
            case 37:
                instance.onOptionJ();
                break;
            case 38:
                instance.onOptionK();
                break;
            case 39:
                instance.onOptionM();
                break;
            case 40:
                instance.onCloseAction();
                break;
            case 41:
                instance.onPauseAction();
                break;
            case 42:
                instance.onSelectC();
                break;
            case 43:
                instance.onOptionN();
                break;
            case 44:
                instance.onLevelAction();
                break;
            case 45:
                instance.onMenuAction();
                break;
            case 46:
                instance.onOptionO();
                break;
            case 47:
                instance.onResumeAction();
                break;
            case 48:
                instance.onExitAction();
                break;
            case 49:
                instance.onHelpAlt();
                break;
            case 50:
                instance.onOptionL();
                break;
            case 51:
                instance.onPlayAction();
                break;
            case 52:
                instance.onStatsAction();
                break;
            case 53:
                instance.onScoreAction();
                break;
            case 54:
                instance.onBack();
                break;
            case 56:
                instance.onOptionP();
                break;
            case 57:
                instance.onOptionQ();
                break;
            case 58:
                instance.onSettingsAction();
                break;
            case 59:
                instance.onResetAction();
                break;
            case 60:
                instance.onNextAction();
                break;
            case 61:
                instance.onVibrateAction();
                break;
            case 62:
                instance.onResetAlt();
                break;
            case 63:
                instance.onSaveAction();
                break;
            case 64:
                instance.onOptionC();
                break;
            case 65:
                instance.onTutorialAction();
                break;
            case 66:
                instance.onAboutAction();
                break;
            case 67:
                instance.onCreditsAction();
                break;
            case 68:
                instance.paintLanguageMenu();
                break;
            case 69:
                openGameLink();
                break;
            default:
                break;
        }
        clearGraphics();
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

    /*
     * Main MIDlet whose static fields hold the whole game state, shared by every method below and by
     * the screen and actors. It runs staged loading by turning requested task bits into pending work
     * that drainPendingTasks performs one bit per call, while the load methods poll isReady and raise
     * key 68 when done. It assembles menu and result strings in the shared textBuffer, and does 20.12
     * fixed-point math where 4096 is 1.0. Terrain comes from buildEdges as a sampled spline, sprites
     * are added in x order, then updateSlots steps up to ten linked bodies against both.
     */

   public static int bestTime;
    /**
     * Drawn by drawScore as decimal digits, right-aligned.
     */
   public static int score;
   public static boolean gameStarted;

   /**
    * Restarts the menu clock; if key value 62 passes checkCondition, the high 16 bits of the
    * menu's table entry give the timeout in ticks, e.g. 0x00640000 gives start + 100, and zero
    * means no timeout.
    */
   private static final void updateTimers() {
      mainEngine.update();
      timerStart = getTickCount();
      if (checkCondition(getKeyValue(62) & 255)) {
         int timeout;
         if ((timeout = getTableValue(0, currentState, 1) >>> 16) > 0) {
            timerEnd = timerStart + timeout;
         } else {
            timerEnd = Integer.MAX_VALUE;
         }
      }

   }

   /**
    * Marks the buffer empty by zeroing the length and writing -128 into every entry, not only the
    * used ones.
    */
   private static final void resetBuffer() {
      itemCount = 0;

      for(int index = 0; index < keyMap.length; ++index) {
         keyMap[index] = -128;
      }

   }

   /**
    * Only the menu ids listed in the switch move the index, through moveIndex with the stack
    * depth; other menus and an empty stack return false. True means the index really changed and
    * was stored.
    */
   public static final boolean adjustSelection() {
      if (getItemCount() == 0) {
         return false;
      } else {
         int current;
         int selection = current = getSelection();
         switch(currentState) {
         case 1:
         case 7:
         case 17:
         case 44:
         case 60:
         case 63:
            selection = moveIndex(getSelection(), getItemCount(), true);
         }

         if (selection != current) {
            setSelection(selection);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Performs at most one task per call in fixed priority order: record load, then record save for
    * "stuntman2gd" and then "gamefile", then initTables, palette, sky buffer, board size
    * and icons. Each task clears its bit and bumps progress[1], so the caller loops until true
    * comes back, meaning nothing is left.
    */
   public final boolean drainPendingTasks() {
      if ((pendingTasks & 2) != 0) {
         loadRecord("stuntman2gd");
         pendingTasks &= -3;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 1) != 0) {
         saveRecord("stuntman2gd");
         pendingTasks &= -2;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 8) != 0) {
         loadRecord("gamefile");
         pendingTasks &= -9;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 4) != 0) {
         saveRecord("gamefile");
         pendingTasks &= -5;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 16) != 0) {
         initTables();
         pendingTasks &= -17;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 32) != 0) {
         initPalette();
         pendingTasks &= -33;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 64) != 0) {
         initSkyBuffer();
         pendingTasks &= -65;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 128) != 0) {
         createCellImages();
         pendingTasks &= -129;
         counters[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 256) != 0) {
         // The icon task is counted and cleared even when nothing is dirty, so progress still
         // advances.
         if (iconsDirty) {
            renderCellImages();
            iconsDirty = false;
         }

         pendingTasks &= -257;
         counters[1]++;
         return pendingTasks == 0;
      } else {
         return pendingTasks == 0;
      }
   }

   /**
    * Returns how many task bits were requested, even those already pending. For requestedTasks
    * 481, from 417 | 64, the bits 1, 32, 64, 128 and 256 give a count of 5.
    */
   public static int flushDirtyFlags() {
      int count = 0;
      int requested;
      if ((requested = requestedTasks & 16777215) != 0) {
         pendingTasks |= requested;
         count += bitCount(requested);
      }

      return count;
   }

   public static final void resetProgress() {
      counters[1] = 0;
   }

   /**
    * Two-phase handshake shared by the load methods below: calls set the wanted task bits and poll
    * isReady until it succeeds, then set loadingComplete and post key 68; the next call only
    * clears the flag and the progress counter, ready for the next load.
    */
   public static void startLoading() {
      if (loadingComplete) {
         loadingComplete = false;
         resetProgress();
      } else {
         requestedTasks = 2;
         if (isReady(1)) {
            loadingComplete = true;
            setPendingCommand(68);
         }

      }
   }

   /**
    * Stage bits begin above the low eight flags, e.g. shift 3 gives 2048.
    */
   public static final int bitValue(int shift) {
      return 256 << shift;
   }

   /**
    * The shift binds before the or, so mask is 5 | (32 << boardType); world 2 gives 5 | 128 =
    * 133. Only in state 22 is the stage bit added and, on completion, cursorIndex copied into
    * levelIndex.
    */
   public static void applyLayout() {
      if (loadingComplete) {
         loadingComplete = false;
         resetProgress();
         if (getCurrentState() == 22) {
            levelIndex = cursorIndex;
         }

      } else {
         requestedTasks = 16;
         requestedTasks = requestedTasks | 64;
         int mask = 5 | 32 << boardType;
         int stageBit = 0;
         if (getCurrentState() == 22) {
            stageBit = bitValue(blendLow(boardType, cursorIndex));
         }

         loadedMask |= mask | stageBit;
         if (isReady(loadedMask)) {
            requestedTasks = 0;
            loadingComplete = true;
            setPendingCommand(68);
         }

      }
   }

   /**
    * Asks for tasks 1, 32, 128, 256 and 64, and sets gameStarted only once isReady reports the
    * mask.
    */
   public static void startGameMode() {
      if (loadingComplete) {
         loadingComplete = false;
         resetProgress();
      } else {
         requestedTasks = 417;
         requestedTasks = requestedTasks | 64;
         loadedMask |= 17;
         if (isReady(loadedMask)) {
            requestedTasks = 0;
            loadingComplete = true;
            gameStarted = true;
            setPendingCommand(68);
         }

      }
   }

   public static void openOptions() {
      if (loadingComplete) {
         loadingComplete = false;
         resetProgress();
      } else {
         requestedTasks = 32;
         requestedTasks = requestedTasks | 64;
         loadedMask |= 3;
         if (isReady(loadedMask)) {
            requestedTasks = 0;
            loadingComplete = true;
            setPendingCommand(68);
         }

      }
   }

   public static void saveProgress() {
      if (loadingComplete) {
         loadingComplete = false;
         resetProgress();
      } else {
         requestedTasks = 1;
         if (isReady(8)) {
            requestedTasks = 0;
            loadingComplete = true;
            setPendingCommand(68);
         }

      }
   }

   /**
    * Once the world and stage bits are ready it runs the garbage collector and sleeps 100 ms
    * before reporting completion; an interrupted sleep is ignored.
    */
   public static void collectGarbage() {
      if (loadingComplete) {
         loadingComplete = false;
         resetProgress();
      } else {
         int mask = 5 | 32 << boardType;
         requestedTasks = 1;
         mask |= bitValue(blendLow(boardType, levelIndex));
         loadedMask |= mask;
         if (isReady(loadedMask)) {
            System.gc();

            try {
               Thread.sleep(100L);
            } catch (Throwable ignored) {
               ;
            }

            requestedTasks = 0;
            loadingComplete = true;
            setPendingCommand(68);
         }

      }
   }

   /**
    * MIDlet-Version is the standard application property; when it is absent a fixed message
    * replaces argument 0 of text 93.
    */
   public static String getVersionText() {
      textBuffer.setLength(0);
      textBuffer.append(getString(93));
      String version;
      if ((version = instance.getAppProperty("MIDlet-Version")) == null) {
         version = "VERSION INFO MISSING!";
      }

      replaceArgument(textBuffer, 0, version);
      return textBuffer.toString();
   }

   /**
    * A single space stands in when no actor is selected, so the label is never empty.
    */
   public static String getSelectedLabel() {
      if (currentWaypoint >= 0) {
         return describeEvent(sprites[currentWaypoint], currentWaypoint);
      } else {
         return " ";
      }
   }

   public static String getToggleLabel() {
      return stageCleared ? getString(9) : getString(10);
   }

   public static String getHelpLabel() {
      return getString(7);
   }

   public static String getBackLabel() {
      return getString(8);
   }

   /**
    * Mode 1 shows text 11 when cleared, or text 12 plus the current label. The score block shows
    * for other modes and for a cleared mode 1; a failure note appears outside mode 1, and mode 2
    * also picks one medal text in gold, silver, bronze order.
    */
   public static String getStatusText() {
      textBuffer.setLength(0);
      if (gameMode == 1) {
         if (stageCleared) {
            textBuffer.append(getString(11));
            textBuffer.append("||");
         } else {
            textBuffer.append(getString(12));
            textBuffer.append("||");
            textBuffer.append(getCurrentLabel());
         }
      }

      if (gameMode != 1 || gameMode == 1 && stageCleared) {
         textBuffer.append(getString(16));
         textBuffer.append(" ");
         textBuffer.append(String.valueOf(score));
         if (gameMode != 1 && stageFailed) {
            textBuffer.append("|");
            textBuffer.append(getString(22));
         }

         if (gameMode == 2) {
            textBuffer.append("|");
            if (rankGold) {
               textBuffer.append(getString(23));
            } else if (rankSilver) {
               textBuffer.append(getString(24));
            } else if (rankBronze) {
               textBuffer.append(getString(25));
            } else {
               textBuffer.append(getString(26));
            }
         }

         appendAchievements();
         // The stored best for this world and stage is shown only outside mode 1 and when the
         // stage was not failed.
         if (gameMode != 1 && !stageFailed) {
            textBuffer.append("||");
            textBuffer.append(getString(17));
            textBuffer.append(" ");
            int best = getCellResult(boardType, levelIndex);
            textBuffer.append(String.valueOf(best));
         }
      }

      // Mode 1 compares the score with blendAux; with target 500 and score 320, 180 goes into
      // argument 0 of text 180, otherwise text 179 is used.
      if (gameMode == 1 && stageCleared) {
         int target = blendAux(boardType, levelIndex);
         textBuffer.append("||");
         if (score < target) {
            int missing = target - score;
            textBuffer.append(getString(180));
            replaceArgument(textBuffer, 0, String.valueOf(missing));
         } else {
            textBuffer.append(getString(179));
         }
      }

      return textBuffer.toString();
   }

   /**
    * Each world has six texts from 154; world 1 with grade 5 gives 154 + 6 + 0 = 160, so grade
    * must stay within 0 to 5.
    */
   public static String getTrackInfo() {
      int filled = countFilledColumns(boardType);
      int grade;
      grade = scoreForCount(filled);
      textBuffer.setLength(0);
      textBuffer.append(getString(21));
      textBuffer.append("|");
      textBuffer.append(getString(154 + boardType * 6 + (5 - grade)));
      return textBuffer.toString();
   }

   public static String getRankText() {
      int textId;
      textBuffer.setLength(0);
      textBuffer.append(getString(172));
      textBuffer.append(" ");
      int total;
      // Only exactly 15 earns text 173; e.g. a total of 11 passes the 10 threshold and gives 175,
      // and below 3 gives 178.
      if ((total = totalFilledScore()) == 15) {
         textId = 173;
      } else if (total >= 13) {
         textId = 174;
      } else if (total >= 10) {
         textId = 175;
      } else if (total >= 6) {
         textId = 176;
      } else if (total >= 3) {
         textId = 177;
      } else {
         textId = 178;
      }

      textBuffer.append(getString(textId));
      return textBuffer.toString();
   }

   /**
    * True when either the isKeyPressed code or the isKeyHeld code matches; the four methods below
    * follow the same pattern with other codes.
    */
   public static boolean checkFlagD(boolean held) {
      return isKeyPressed(6) || isKeyHeld(56);
   }

   public static boolean checkFlagE(boolean held) {
      return isKeyPressed(1) || isKeyHeld(50);
   }

   public static boolean checkFlagF(boolean held) {
      return isKeyPressed(2) || isKeyHeld(52);
   }

   public static boolean checkFlagG(boolean held) {
      return isKeyPressed(5) || isKeyHeld(54);
   }

   public static boolean checkFlagH() {
      return isKeyPressed(8) || isKeyHeld(53);
   }

   public static boolean isAvailable() {
      return true;
   }

   public static void enterStateZero() {
      selectTrack(0);
   }

   public static void finishCurrent() {
      releaseActivePlayer();
   }

   /**
    * Track 0 belongs to enterStateZero, so stage tracks start at 1 + blendLow.
    */
   public static void advanceState() {
      selectTrack(1 + blendLow(boardType, levelIndex));
   }

   public static final void requestStateFive() {
      requestState(5);
   }

   public static final void requestStateFour() {
      requestState(4);
   }

   /**
    * Silently does nothing while sound is off; otherwise the active player is released before the
    * new track is chosen.
    */
   public static final void requestState(int track) {
      if (soundEnabled) {
         releaseActivePlayer();
         selectTrack(track);
      }

   }

   // 20.12 fixed-point dot product
   public static final int dotProduct(int ax, int ay, int bx, int by) {
      // The sum is taken in 64 bits before the shift, so (4096, 0) with (4096, 0) gives 4096.
      return (int)((long)ax * (long)bx + (long)ay * (long)by >> 12);
   }

   /**
    * With a mass as divisor, stepSlot uses this for torque, the cross product of lever arm and
    * force divided by that mass.
    */
   public static final int weightedSum(int ax, int ay, int bx, int by, int divisor) {
      return (int)(((long)ax * (long)bx + (long)ay * (long)by) / (long)divisor);
   }

   /**
    * Multiplies before dividing in 64 bits, so scaleDiv(4096, 3, 2) is 6144 with no overflow in
    * between.
    */
   public static final int scaleDiv(int value, int multiplier, int divisor) {
      return (int)((long)value * (long)multiplier / (long)divisor);
   }

   /**
    * Sets target and current offset equal so updateCamera starts with no easing.
    */
   public static final void resetCamera() {
      cameraTargetOffset = 19859;
      cameraOffset = 19859;
      camX = projectX(120);
      scrollOffset = projectX(160);
   }

   public static final void updateCamera(int x, int y) {
      if (zoomLevel != 0) {
         // A nonzero zoom level shrinks the target: each level takes 3 from 320 before projecting
         // and dividing by 6.
         cameraTargetOffset = projectX(320 - zoomLevel * 3) / 6;
      } else {
         cameraTargetOffset = 19859;
      }

      // ease the offset towards its target, snapping when close
      int delta;
      if (absValue(delta = cameraTargetOffset - cameraOffset) > 10) {
         // Moves about 50/256, near a fifth, of the gap per call: a gap of 1000 moves 195. Gaps of
         // 10 or less are closed at once so the offset settles exactly.
         cameraOffset += delta * 50 >> 8;
      } else {
         cameraOffset += delta;
      }

      camX = x;
      scrollOffset = y + cameraOffset;
   }

   /**
    * Turns a layout value into world units via intToFixed and a division by 11; unprojectX undoes
    * it by multiplying by 11 first.
    */
   public static final int projectX(int value) {
      return intToFixed(value) / 11;
   }

   public static final int unprojectX(int value) {
      return fixedToInt(value * 11);
   }

   /**
    * World to screen: x grows to the right of the camera, while y is taken as scrollOffset - y because
    * screen y grows downward.
    */
   public static final int distanceX(int x) {
      return fixedToInt((x - camX + 44683) * 11);
   }

   public static final int distanceY(int y) {
      return fixedToInt((59578 + scrollOffset - y) * 11);
   }

   public static final int negDistanceX() {
      return -distanceX(0);
   }

   public static final int negDistanceY() {
      return -distanceY(119156);
   }

   public static final void clearCounters() {
      spriteCount = 0;
      edgeCount = 0;
   }

   /**
    * Integer division truncates toward zero, so -10000 gives -2 and then 2.
    */
   public static final int roundUnit(int value) {
      return absValue(value / 4096);
   }

   // points holds count x values followed by count y values; each segment is smoothed into 6 samples
   public static final void buildEdges(int count, short[] points) {
      // The first pass sizes edgeCount at six samples per segment whose two points differ; three
      // distinct points give 12.
      edgeCount = 0;

      for(int index = 0; index < count - 1; ++index) {
         if (points[index] != points[index + 1] || points[count + index] != points[count + index + 1]) {
            edgeCount += 6;
         }
      }

      int out = 0;

      for(int index = 0; index < count - 1; ++index) {
         // Neighbour indices are clamped to the list, so the first and last segments reuse their
         // own end points as neighbours.
         int prevX = projectX(points[maxOf(0, index - 1)]);
         int prevY = projectX(320 - points[maxOf(count + 0, count + index - 1)]);
         int startX = projectX(points[index]);
         int startY = projectX(320 - points[count + index]);
         int endX = projectX(points[index + 1]);
         int endY = projectX(320 - points[count + index + 1]);
         int nextX = projectX(points[minOf(count - 1, index + 2)]);
         int nextY = projectX(320 - points[minOf(count + count - 1, count + index + 2)]);
         if (startX != endX || startY != endY) {
            for(int step = 0; step < 6; ++step) {
               // Step s samples t = s/6, so each segment gives its start point and five inner
               // points; the last end point itself is never emitted.
               edgeX[out] = smoothValue(prevX, startX, endX, nextX, fixedDivInt(step, 6));
               edgeY[out] = smoothValue(prevY, startY, endY, nextY, fixedDivInt(step, 6));
               ++out;
            }
         }
      }

   }

   /**
    * Stores into the next free actor and returns its index; the caller must add actors in
    * ascending x and not exceed the array length.
    */
   public static final int addSprite(int type, int radius, int x, int y, int subtype, boolean active, int tag) {
      Actor actor;
      (actor = sprites[spriteCount]).kind = type;
      actor.radius = projectX(radius);
      actor.x = projectX(x);
      actor.y = projectX(320 - y);
      actor.typeCode = subtype;
      actor.setActive(active);
      actor.mode = tag;
      return spriteCount++;
   }

   // cubic Hermite interpolation between p1 and p2 at fixed-point t
   public static final int smoothValue(int p0, int p1, int p2, int p3, int t) {
      // Catmull-Rom tangents; with 4096 as 1.0 the blend returns p1 at t = 0 and p2 at t = 4096,
      // because the p2 weight 3t² - 2t³ is then 1.
      int tangent1 = (p2 - p0) / 2;
      int tangent2 = (p3 - p1) / 2;
      int t2 = fixedMul(t, t);
      int t3 = fixedMul(t, t2);
      return fixedMul(p1, 2 * t3 - 3 * t2 + 4096) + fixedMul(tangent1, t3 - 2 * t2 + t) + fixedMul(p2, 3 * t2 - 2 * t3) + fixedMul(tangent2, t3 - t2);
   }

   /**
    * Binary search for the actor whose right edge is at or left of x while its neighbour's right
    * edge reaches x. If none matches it returns the last probe instead of failing, which
    * collideSprites uses as its start.
    */
   public static final int findSpriteIndex(int x) {
      int low = 0;
      int high = spriteCount - 2;
      int next = spriteCount / 2;
      int current;
      do {
         current = next;
         Actor actor;
         if ((actor = sprites[current]).x + actor.radius <= x) {
            Actor following;
            if ((following = sprites[current + 1]).x + following.radius >= x) {
               return current;
            }

            next = (current + high + 1) / 2;
            low = current;
         } else {
            next = (current + low) / 2;
            high = current;
         }
      } while(next != current);

      return current;
   }

   public static final void collideSprites(int x, int y, int radius, int slot) {
      // Starts from the actor just before the circle's left edge and walks right until an actor's
      // left edge passes the circle's right edge or the list ends.
      int index = findSpriteIndex(x - radius);
      Actor actor;
      do {
         if ((actor = sprites[index++]).kind != -1) {
            // A zero-radius actor is a vertical line that counts as touched once its x is left of
            // the circle's centre.
            if (actor.radius == 0) {
               if (actor.x >= x) {
                  continue;
               }
            } else {
               int dx = absValue(actor.x - x);
               int dy = absValue(actor.y - y);
               int reach = radius + actor.radius;
               // The cheap axis test first, then a squared distance test in fixed point; continue
               // still evaluates the loop condition, so the walk stops correctly.
               if (dx > reach || dy > reach || dotProduct(dx, dy, dx, dy) >= fixedMul(reach, reach)) {
                  continue;
               }
            }

            // updateActor returning true consumes the actor, and type -1 makes later passes skip
            // it.
            if (updateActor(actor, index - 1, slot)) {
               actor.kind = -1;
            }
         }
      } while(actor.x - actor.radius < x + radius && index < spriteCount);

   }

   /**
    * Binary search over the sorted edge x values; -1 means x lies outside the sampled terrain.
    */
   public static final int findSegment(int x) {
      int low = 0;
      int high = edgeCount - 2;
      int next = edgeCount / 2;
      int current;
      do {
         current = next;
         if (edgeX[current] <= x) {
            if (edgeX[current + 1] >= x) {
               return current;
            }

            next = (current + high + 1) / 2;
            low = current;
         } else {
            next = (current + low) / 2;
            high = current;
         }
      } while(next != current);

      return -1;
   }

   public static final int evalSegment(int x, int segment) {
      if (segment == -1) {
         // Outside the terrain the height of the last sample is used on either side.
         return edgeY[edgeCount - 1];
      } else {
         int fraction = fixedDiv(x - edgeX[segment], edgeX[segment + 1] - edgeX[segment]);
         // A linear blend written as a dot product: heights 8192 and 16384 at fraction 2048 give
         // 12288.
         return dotProduct(edgeY[segment], edgeY[segment + 1], 4096 - fraction, fraction);
      }
   }

   public static final int evalSegmentAt(int y, int x) {
      return evalSegment(x, findSegment(x));
   }

   /**
    * The normal is the segment direction turned a quarter turn left, so a segment running toward
    * larger x gives an upward normal. An edge from (0,0) to (4096,0) gives (0, 4096) with length
    * 4096.
    */
   public static final void computeNormal(int segment) {
      if (segment == -1) {
         normalX = 0;
         normalY = 4096;
      } else {
         normalX = edgeY[segment] - edgeY[segment + 1];
         normalY = edgeX[segment + 1] - edgeX[segment];
         int length = isqrt(dotProduct(normalX, normalY, normalX, normalY));
         normalX = fixedDiv(normalX, length);
         normalY = fixedDiv(normalY, length);
      }
   }

   // fixed-point square root, bit by bit
   public static final int isqrt(int value) {
      // Shifting left by 12 keeps the root in 20.12: 16384 (4.0) becomes 67108864, whose root 8192
      // is 2.0. The trial bit starts at 2^42, the largest even power needed for that range.
      long remainder = (long)value << 12;
      long root = 0L;

      for(long bit = 4398046511104L; bit != 0L; bit >>= 2) {
         long trial = root + bit;
         root >>= 1;
         if (trial <= remainder) {
            remainder -= trial;
            root += bit;
         }
      }

      return (int)root;
   }

   public static final void clearSlots() {
      for(int slot = 0; slot < 10; ++slot) {
         slotType[slot] = 0;
      }

   }

   /**
    * slotOffset scales an angle by 57 and converts it with fixedToInt, giving the argument that
    * mulCos and mulSin take.
    */
   public static final int slotOffsetOf(int slot) {
      return slotOffset(angle[slot]);
   }

   public static final int slotOffset(int value) {
      return fixedToInt(value * 57);
   }

   /**
    * Rotates a local offset by the slot's angle and adds the slot's position, giving the world
    * point of an anchor.
    */
   public static final int slotX(int slot, int localX, int localY) {
      int rotation = slotOffset(angle[slot]);
      return posX[slot] + mulCos(rotation, localX) - mulSin(rotation, localY);
   }

   public static final int slotY(int slot, int localX, int localY) {
      int rotation = slotOffset(angle[slot]);
      return posY[slot] + mulCos(rotation, localY) + mulSin(rotation, localX);
   }

   /**
    * Rigid-body velocity of a point: the x part is vx minus angular velocity times the point's
    * height above the slot, and slotTop gives the y part.
    */
   public static final int slotLeft(int slot, int y) {
      return bounceXs[slot] - fixedMul(y - posY[slot], angularVelocity[slot]);
   }

   public static final int slotTop(int slot, int x) {
      return bounceYs[slot] + fixedMul(x - posX[slot], angularVelocity[slot]);
   }

   /**
    * Takes the lowest free slot and returns -1 when all ten are used. With a parent, x and y are a
    * local anchor, so the parent must already be placed; the starting position comes from it.
    */
   public static final int allocSlot(int type, int parent, int mass, int radius, int x, int y) {
      int free = -1;

      for(int slot = 0; slot < 10; ++slot) {
         if (slotType[slot] == 0) {
            free = slot;
            break;
         }
      }

      if (free == -1) {
         return free;
      } else {
         slotType[free] = (byte)type;
         slotParent[free] = parent;
         slotRadius[free] = radius;
         slotMass[free] = mass;
         slotHit[free] = false;
         slotGrounded[free] = false;
         active2[free] = false;
         if (parent != -1) {
            anchorX[free] = x;
            anchorY[free] = y;
            posX[free] = slotX(parent, x, y);
            posY[free] = slotY(parent, x, y);
         } else {
            posX[free] = x;
            posY[free] = y;
         }

         bounceXs[free] = 0;
         bounceYs[free] = 0;
         angle[free] = 0;
         angularVelocity[free] = 0;
         return free;
      }
   }

   /**
    * Slots step in index order, so a child at a higher index than its parent reads the parent's
    * state after this step's move.
    */
   public static final void updateSlots(int dt) {
      for(int slot = 0; slot < 10; ++slot) {
         if (slotType[slot] != 0 && !active2[slot]) {
            stepSlot(dt, slot);
         }
      }

   }

   /**
    * Advances one body by dt: anchored type 2 follows its parent's anchor, while the other types
    * integrate velocity, a constant downward acceleration and spin. Then it settles ground
    * contact, applies joint or contact forces to the parent, and damps the velocity.
    */
   public static final void stepSlot(int dt, int slot) {
      int radius = slotRadius[slot];
      byte type = slotType[slot];
      int parent = slotParent[slot];
      int x;
      int y;
      int vx;
      int vy;
      int rotation;
      if (type == 2) {
         x = slotX(parent, anchorX[slot], anchorY[slot]);
         y = slotY(parent, anchorX[slot], anchorY[slot]);
         vx = slotLeft(parent, y);
         vy = slotTop(parent, x);
         rotation = 0;
      } else {
         vx = bounceXs[slot];
         // 40960 is 10.0 in 20.12, taken off vy each step before the position moves.
         vy = bounceYs[slot] - fixedMul(40960, dt);
         x = posX[slot] + fixedMul(vx, dt);
         y = posY[slot] + fixedMul(vy, dt);
         rotation = angle[slot] + fixedMul(angularVelocity[slot], dt);
      }

      slotHit[slot] = false;
      slotGrounded[slot] = false;
      int nx = 0;
      int ny = 4096;
      int segment = findSegment(x);
      int ground;
      // The ground is above the circle's bottom, so the body overlaps the terrain.
      if ((ground = evalSegment(x, segment)) > y - radius) {
         // push out of the ground along its normal and cancel the approaching velocity
         computeNormal(segment);
         nx = normalX;
         // Only upward normals are resolved. With a unit normal the divisor equals 1/ny, so push
         // is the depth times ny, the overlap measured along the normal.
         if ((ny = normalY) > 0) {
            int approach = dotProduct(vx, vy, nx, ny);
            int push = fixedDiv(ground - y + radius, scaleDiv(nx, nx, ny) + ny);
            x += fixedMul(nx, push);
            y += fixedMul(ny, push);
            // Only a velocity into the ground is changed; its whole normal part is removed,
            // leaving the tangential motion with no bounce.
            if (approach < 0) {
               int bounceX = fixedMul(approach, nx);
               int bounceY = fixedMul(approach, ny);
               vx -= bounceX;
               vy -= bounceY;
               slotHit[slot] = true;
               slotGrounded[slot] = true;
               bonuses[slot] = nx;
               coinValue[slot] = ny;
            }
         }
      } else if (ground > y - radius - 4096) {
         slotGrounded[slot] = true;
      }

      if (type == 3) {
         // sliding joint along the parent's axis, with spring and damping
         int parentRotation;
         // The rail runs along the parent's rotated up axis (-sin, cos), from the anchor out to
         // twice the slot radius.
         int axisX = -mulSin(parentRotation = slotOffset(angle[parent]), 4096);
         int axisY = mulCos(parentRotation, 4096);
         int anchorPosX = slotX(parent, anchorX[slot], anchorY[slot]);
         int anchorPosY = slotY(parent, anchorX[slot], anchorY[slot]);
         int extension = clampValue(dotProduct(x - anchorPosX, y - anchorPosY, axisX, axisY), 0, slotRadius[slot] * 2);
         int railX = anchorPosX + fixedMul(axisX, extension);
         int railY = anchorPosY + fixedMul(axisY, extension);
         int anchorVelX = slotLeft(parent, anchorPosY);
         int anchorVelY = slotTop(parent, anchorPosX);
         int relativeSpeed = dotProduct(vx - anchorVelX, vy - anchorVelY, axisX, axisY);
         // Each component equals axis × (20000 × extension + 2000 × speed) >> 12, a spring with
         // damping along the rail.
         int springX = dotProduct(extension, axisX, axisX * 20000, relativeSpeed * 2000);
         int springY = dotProduct(extension, axisY, axisY * 20000, relativeSpeed * 2000);
         int forceX = springX;
         int forceY = springY;
         int railVelX = anchorVelX + fixedMul(axisX, relativeSpeed);
         int railVelY = anchorVelY + fixedMul(axisY, relativeSpeed);
         // The reaction adds the spring force to the momentum needed to pull this body's own speed
         // and offset back onto the rail in one step.
         int impulseX = forceX + scaleDiv(vx - railVelX + fixedDiv(x - railX, dt), slotMass[slot], dt);
         int impulseY = forceY + scaleDiv(vy - railVelY + fixedDiv(y - railY, dt), slotMass[slot], dt);
         x = railX;
         y = railY;
         vx = railVelX - scaleDiv(springX, dt, slotMass[parent]);
         vy = railVelY - scaleDiv(springY, dt, slotMass[parent]);
         int scaledX = fixedMul(impulseX, dt);
         int scaledY = fixedMul(impulseY, dt);
         bounceXs[parent] += fixedDiv(scaledX, slotMass[parent]);
         bounceYs[parent] += fixedDiv(scaledY, slotMass[parent]);
         // Linear reaction divided by the parent's mass, and torque from weightedSum about the
         // parent's centre.
         angularVelocity[parent] += weightedSum(scaledX, scaledY, posY[parent] - y, x - posX[parent], slotMass[parent]);
      } else if (type == 2) {
         if (slotHit[slot]) {
            int contact;
            // A grounded type 2 point pushes the parent with a stiff force from the gap between
            // anchor and contact projected onto the normal, plus 2000 times the anchor's own
            // velocity as damping.
            int forceX = fixedMul(contact = dotProduct((slotX(parent, anchorX[slot], anchorY[slot]) - x) * 50000, (slotY(parent, anchorX[slot], anchorY[slot]) - y) * 50000, nx, ny), nx) + slotLeft(parent, y) * 2000;
            int forceY = fixedMul(contact, ny) + slotTop(parent, x) * 2000;
            int scaledX = fixedMul(forceX, dt);
            int scaledY = fixedMul(forceY, dt);
            bounceXs[parent] -= fixedDiv(scaledX, slotMass[parent]);
            bounceYs[parent] -= fixedDiv(scaledY, slotMass[parent]);
            angularVelocity[parent] -= weightedSum(scaledX, scaledY, posY[parent] - y, x - posX[parent], slotMass[parent]);
         }
      } else if (slotHit[slot]) {
         // Other hit bodies lose velocity in proportion to speed, dt and inverse mass, acting as
         // ground friction.
         int dragX = vx * 2000;
         int dragY = vy * 2000;
         vx -= scaleDiv(dragX, dt, slotMass[slot]);
         vy -= scaleDiv(dragY, dt, slotMass[slot]);
      }

      // A hit passes up one level so the parent knows a child touched the ground.
      if (slotHit[slot] && parent != -1) {
         slotHit[parent] = true;
      }

      // 4055/4096 keeps about 99 % of the velocity each step, so 4096 becomes 4055.
      bounceXs[slot] = fixedMul(vx, 4055);
      bounceYs[slot] = fixedMul(vy, 4055);
      // Any body reaching x ≤ 0 freezes the body and both wheels, so updateSlots stops moving them
      // all.
      if (x <= 0) {
         active2[effectSlotA] = true;
         active2[activeIndex] = true;
         active2[effectSlotB] = true;
      }

      posX[slot] = x;
      posY[slot] = y;
      angle[slot] = rotation;
      // Only type 4 slots pick up sprites, and only while collisions are enabled.
      if (type == 4 && collisionsEnabled) {
         collideSprites(x, y, radius, slot);
      }

   }

    /*
     * Loads a level from a binary record, spawns the player's vehicle, moves the camera and turns
     * actor contacts into score, effects and game-ending events, with palette and volume helpers
     * alongside. loadLevel is the main path: it clears the per-level flags, builds the resource key,
     * parses the record into terrain, actors and markers, then links the actors and calls initCamera.
     * initCamera builds the vehicle from allocSlot handles, settles it with repeated ticks and records
     * cameraBias. From then on setOrigin and moveTowards keep the camera at ground height plus that
     * bias. All state is held in static fields shared with the rest of the class.
     */

	public static boolean ended;

    public static final void initTables() {
		// The table is filled by iteration, so an entry depends on every earlier step. Because cos
		// starts at 1 << 24 and results are shifted right by 8, the first entry is 0 and values
		// stay within about 65536.
		sinTable = new int[128];
		// Rotates a fixed-point vector step by step to fill the table.
		long sin = 0L;
		long cos = 16777216L;
		long decay = 1263L;
		long step = 205882L;
		for (int index = 0; index < 128; index++) {
			// The sin update must use the cos from before this step, so it is saved first.
			// Updating in place with the new cos would skew the rotation.
			long prevCos = cos;
			sinTable[index] = (int) (sin >> 8);
			// Each step rotates by step and also scales down by decay, so the vector shrinks
			// slowly as the index grows.
			cos -= (decay * cos >> 24) + (step * sin >> 24);
			sin += (step * prevCos >> 24) - (decay * sin >> 24);
		}

                edgeX = new int[380];
                edgeY = new int[380];
		sprites = new Actor[80];
		for (int index = 0; index < 80; index++) {
			sprites[index] = new Actor();
		}
		layerIds = new int[32];
		for (int index = 0; index < 32; index++) {
			layerIds[index] = 0;
		}
		// Actor kinds 2 through 10 and kind 30 get layer 22 and all others stay 0. loadLevel reads
		// this table by actor kind.
		for (int index = 2; index < 11; index++) {
			layerIds[index] = 22;
		}
		layerIds[30] = 22;
		// Weather and board-tile particles (drawBoard needs at least 15), and the ten-sided ring
		// outline drawRing scales by radius/256.
		cellSeeds = new int[40];
		colorsA = new int[10];
		colorsB = new int[10];
		for (int index = 0; index < 10; index++) {
			colorsA[index] = cos(index * 512 / 10) * 20 >> 16;
			colorsB[index] = sin(index * 512 / 10) * 20 >> 16;
		}
    }

    public static final void initState() {
		resetCamera();
		clearCounters();
		clearSlots();
    }

    public static final void scheduleTick(int index) {
		updateSlots(index);
    }

    /**
     * Applies the effect of actor slot (kind, position and typeCode taken from actor) when it is
     * reached by the handle index. For effectSlotA it always returns true. For pairSlot it returns
     * true only for kinds 2–4, and for any other index it returns false.
     */
    public static final boolean updateActor(Actor actor, int slot,int index) {
		int kind = actor.kind;
		int posX = actor.x;
		int posY = actor.y;

		int typeCode = actor.typeCode;
		// In mode 1 the actor's typeCode is checked before its kind, and the kind switch below
		// still runs afterwards. For example, a bonus type with kind 5 calls endGame(2) and then
		// reaches the default case.
		if (gameMode == 1 && index == effectSlotA) {
			if (Actor.isStartType(typeCode)) {
				clearPending();
				endGame(12);
			} else if (Actor.isEndType(typeCode)) {
				clearPending();
				endGame(11);
			} else if (Actor.isBonusType(typeCode)) {
				if (kind == 5) {
					endGame(2);
				} else {
					endGame(1);
				}
			} else if (Actor.isHazardType(typeCode)) {
				// In mode 1 loadLevel places a kind-32 companion directly after each hazard actor,
				// so slot + 1 is that companion and setting its kind to -1 turns it off.
				Actor next = sprites[slot + 1];
				next.kind = -1;
				Actor.playEffect(posX,27);
			}
		}

		if (index == effectSlotA) {
			switch (kind) {
			case 0:
				if (gameMode == 1) {
				Actor.playEffect(posX,27);
				}
				return true;
			case 1:
				if (gameMode == 1) {
					Actor.playEffect(posX,27);
				}
				// Kind 1 ends only the round while canDrop is false. Otherwise it ends the game
				// with code 5.
				if (!canDrop) {
					endRound();
				} else {
					endGame(5);
				}
				return true;
			case 2:
				addProgress(5);
				addScore(250);
				Actor.setBox(posX,posY, 0, 6, 10, 10);
				break;
			case 3:
				addProgress(2);
				addScore(100);
				Actor.setBox(posX,posY, 0, 1, 5, 10);
				break;
			case 4:
				addProgress(7);
				addScore(500);
				Actor.setRing(posX,posY, 5, 0, 70, 6);
				break;
			case 6:
				Actor.setFlagged(posX,posY, false);
				addEnergy(8);
				addScore(750);
				return true;
			case 7:
				Actor.setFlagged(posX,posY, true);
				addEnergy(48);
				addScore(2500);
				return true;
			case 8:
				addProgress(2);
				addScore(175);
				Actor.setTrail(posX,posY, 13, 5, toRadians(0), toRadians(90),
						10, 100);
				// Cases 8–10 add a fixed push to the vehicle root's bounce values: Y only for 8, X
				// and Y equally for 9, X only for 10.
				bounceYs[effectSlotA] = bounceYs[effectSlotA] + 20480;
				break;
			case 9:
				addProgress(2);
				addScore(175);
				Actor.setTrail(posX,posY, 13, 5, toRadians(45),
						toRadians(90), 10, 100);
				bounceXs[effectSlotA] = bounceXs[effectSlotA] + 14391;
				bounceYs[effectSlotA] = bounceYs[effectSlotA] + 14391;
				break;
			case 10:
				addProgress(2);
				addScore(175);
				Actor.setTrail(posX,posY, 13, 5, toRadians(90),
						toRadians(90), 10, 100);
				bounceXs[effectSlotA] = bounceXs[effectSlotA] + 20480;
				break;
			case 16:
				startSession(true);
				return true;
			case 17:
				startSession(false);
				return true;
			case 18:
				actionCode = actor.mode;
				hudText = "0";
				hasHint = true;
				currentValue = slotOffsetOf(effectSlotA);
				boxI = 0;
				boxH = 32768;
				return true;
			case 19:
				actionCode = actor.mode;
				hudText = "0";
				gameOver = true;
				currentValue = slotOffsetOf(effectSlotA);
				boxI = 0;
				boxH = 32768;
				return true;
			case 20:
				actionCode = actor.mode;
				hudText = "0";
				// Searches forward from the next slot for the first kind-25 actor. If there is
				// none, only actionCode and hudText change.
				for (int index1 = slot + 1; index1 < spriteCount; index1++) {
					if (sprites[index1].kind != 25) {
						continue;
					}
					bestScore3 = posY;
					dragMax = posY;
					focusActorIndex = index1;
					dragging2 = true;

					boxI = 0;
					// The vertical distance to the kind-25 actor is passed through roundUnit,
					// shifted left by 16 and divided by 360 to give boxH, and boxI restarts at 0.
					boxH = (roundUnit(sprites[index1].y - bestScore3) << 16) / 360;
					break;
				}

				return true;
			case 21:
				actionCode = actor.mode;
				hudText = "0";
				for (int index1 = slot + 1; index1 < spriteCount; index1++) {
					if (sprites[index1].kind != 25) {
						continue;
					}
					baseLine = posX;
					focusActorIndex = index1;

					boxI = 0;
					// Same as case 20, but it uses horizontal distance and anchors baseLine
					// instead of bestScore3 and dragMax.
					boxH = (roundUnit(sprites[index1].x - baseLine) << 16) / 360;
					break;
				}
				return true;
			case 22:
				return true;
			case 23:
				clearPairActive();
				return true;
			case 24:
				finishRound2();
				return true;
			case 26:
				actionCode = actor.mode;
				hudText = "0";
				// The first start or end type found ends the search, so a later one of the other
				// type is never considered. A start sets bestCount and lastEventTime, and an end
				// sets bestIndex.
				for (int index1 = slot + 1; index1 < spriteCount; index1++) {
					int code = sprites[index1].typeCode;
					if (Actor.isStartType(code)) {
						bestCount = posX;
						focusActorIndex = index1;
						lastEventTime = sprites[index1].x;
						break;
					} else if (Actor.isEndType(code)) {
						bestIndex = posX;
						focusActorIndex = index1;
						break;
					}
				}
				return true;
			case 27:
				activatePair();
				return true;
			case 32:
				endGame(8);
				return true;
			default:
				return true;
			}
			return true;
                } else if (index == pairSlot) {
			switch (kind) {
			case 1:
				endGame(7);
				return false;
			case 2:
				Actor.setBox(posX,posY, 0, 6, 10, 10);
				return true;
			case 3:
				Actor.setBox(posX,posY, 0, 1, 5, 10);
				return true;
			case 4:
				Actor.setRing(posX,posY, 5, 0, 70, 6);
				return true;
			default:
				return false;
			}
		}
		return false;
    }

    public static boolean isRunning2() {
        return true;
    }

    public static void startMusic() {
        setPlaying(true);
    }

    public static void stopMusic() {
        setPlaying(false);
    }

    /**
     * Switches the volume between 0 and 3. Unmuting in state 7 calls enterStateZero, and muting
     * releases the active player. In both cases it then marks dirty and sets instanceFlag.
     */
    public final void endStep() {
        if(getVolume() == 0)
        {
            setVolume(3);
            if(getCurrentState() == 7)
                enterStateZero();
        } else
        {
            setVolume(0);
            releaseActivePlayer();
        }
        markDirty(false);
        instanceFlag = true;
    }

    public final void handleMove() {
        int i;
        // Acts only on a nonzero horizontal direction while the current entry's rank is 25.
        if((i = dirX(getDirectionBits())) != 0 && getItem(getSelection()) == 25)
        {
            int j;
            // Cycles the volume through 0–4 with wrap-around, so 4 + 1 becomes 0 and 0 - 1 becomes
            // 4.
            if((j = getVolume() + i) >= 5)
                j = 0;
            if(j < 0)
                j = 4;
            setVolume(j);
            releaseActivePlayer();
            if(getCurrentState() == 7 && j != 0)
                enterStateZero();
            clearPressed();
            markDirty(false);
            instanceFlag = true;
        }
    }

    /**
     * Writes the volume as one byte and returns the next offset. applyFrameByte reads it back, so
     * the two must stay in step at the same offset.
     */
    public static int writeFrameByte(byte[] buffer, int offset) {
        int i = offset;
        buffer[i++] = (byte) getVolume();
        return i;
    }

    public static int applyFrameByte(byte[] buffer, int offset) {
        setVolume(buffer[offset++]);
        return offset;
    }

    public static final void initPalette() {
        boxDirty = true;
        skyTopColor = 8772;
        skyColor = 3359846;
        horizonColor = 7838122;
        cloudShadeColor = 4478327;

        cloudLightColor = 0;
        layer1Color = 4214896;
        layer1EdgeColor = 4478327;
        layer2Color = 2241365;
        layer2EdgeColor = 1122884;
        layer3Color = 1122884;
        layer3EdgeColor = 4403;
    }

    /**
     * Loads 15 values from table slot + 11 into the banner, icon, car and fog fields, all with one
     * shade column. Row order does not follow field order; for example layer4Color is row 8 and layer1EdgeColor
     * row 10.
     */
    public static final void setColors(int slot, int segment) {
        int table = slot + 11;
        int shade;
        // For non-negative segment, 0–2 gives shade 0, 3–5 gives shade 1 and 6 or more gives shade
        // 2.
        if (segment / 3 == 0) {
            shade = 0;
        } else if (segment / 6 == 0) {
            shade = 1;
        } else {
            shade = 2;
        }
        skyTopColor = getTableValue(table, 0, shade);
        skyColor = getTableValue(table, 1, shade);
        horizonColor = getTableValue(table, 2, shade);
        cloudShadeColor = getTableValue(table, 3, shade);
        cloudLightColor = getTableValue(table, 4, shade);
        layer1Color = getTableValue(table, 5, shade);
        layer2Color = getTableValue(table, 6, shade);
        layer3Color = getTableValue(table, 7, shade);
        layer4Color = getTableValue(table, 8, shade);
        layer5Color = getTableValue(table, 9, shade);
        layer1EdgeColor = getTableValue(table, 10, shade);
        layer2EdgeColor = getTableValue(table, 11, shade);
        layer3EdgeColor = getTableValue(table, 12, shade);
        layer4EdgeColor = getTableValue(table, 13, shade);
        layer5EdgeColor = getTableValue(table, 14, shade);
    }

    /**
     * The four blend helpers read row color of table 8 + aux and differ only in column: Low 0, Aux
     * 1, Mid 2, High 3.
     */
    public static final int blendLow(int aux, int color) {
        return getTableValue(8 + aux, color, 0);
    }

    public static final int blendMid(int aux, int color) {
        return getTableValue(8 + aux, color, 2);
    }

    public static final int blendHigh(int aux, int color) {
        return getTableValue(8 + aux, color, 3);
    }

    public static final int blendAux(int aux, int color) {
        return getTableValue(8 + aux, color, 1);
    }

    public static final int scaleBy14(int value) {
        return getTableValue(14, value, 0);
    }

    /**
     * Places the camera at value without easing and makes it the start point for the next
     * moveTowards.
     */
    public static void setOrigin(int value) {
        cameraBase = value;
        cameraTimer = 0;
        updateCamera(cameraBase, evalSegmentAt(0, cameraBase) + cameraBias);
    }

    /**
     * Eases the camera from cameraBase to point over 2000 plus 10 times the whole-unit distance.
     * For example, a distance of 100 gives 3000, which takes 50 calls at 60 each. It returns true
     * on the call that arrives, after making point the new base.
     */
    public static boolean moveTowards(int point) {
        int time = 2000 + 10 * fixedToInt(absValue(point - cameraBase));
        cameraTimer = minOf(cameraTimer + 60, time);
        // The angle runs from -90 to 90 as the timer fills, so t moves from its low end to its
        // high end with slow ends. 4096 - t and t are the weights of the two endpoints.
        int t = 2048 + mulSin2((cameraTimer * 180) / time - 90, 2048);
        int position = fixedMul(cameraBase, 4096 - t) + fixedMul(point, t);
        updateCamera(position, evalSegmentAt(0, position) + cameraBias);
        if (cameraTimer == time) {
            cameraTimer = 0;
            cameraBase = point;
            return true;
        }
        return false;
    }

    public static void setViewport(int x, int width, int targetX, int targetY) {
        cameraX = x;
        halfWidth = width / 2;
        cameraTargetX = targetX;
        cameraTargetY = targetY;
    }

    /**
     * baseSpeed is used as an item index. The speed is cameraTargetX plus cameraTargetY times the
     * gap from the camera to that item's position plus bounce, and the result is scaled by
     * elapsed.
     */
    public static void stepCamera(int elapsed, int baseSpeed) {
        int targetSpeed = cameraTargetX + fixedMul(cameraTargetY, posX[baseSpeed] - cameraTargetX + bounceXs[baseSpeed] - cameraX);
        cameraX = cameraX + fixedMul(targetSpeed, elapsed);
    }

    /**
     * Centres the view on cameraX, so an item at the camera's X maps to halfWidth.
     */
    public static int screenXOf(int handle) {
        return (posX[handle] - cameraX) + halfWidth;
    }

    public static int leftEdge() {
        return distanceX(cameraX - halfWidth);
    }

    public static int rightEdge() {
        return distanceX(cameraX + halfWidth);
    }

    /**
     * Returns false only when findEntry finds an entry and that entry is open. A missing entry
     * counts as true.
     */
    public static boolean hasRemainingLevel() {
        if (findEntry() != null) {
            if (!GameMenu.isOpen()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public static void loadLevel() {
        // Per-level flags and state are reset before parsing, so nothing from the last level
        // carries over.
        releaseActivePlayer();
        resetCounters();
        // Rain on board 1 and snow on board 2; the earth below the ground tiles and the
        // foreground silhouettes take the board's colours.
        weatherOn = boardType != 0;
        boardColor = boardType == 2 ? 0xC8D4E0 : 0x5A4028;
        trackColor = boardType == 2 ? 0x6A7A8A : 0x1E3014;
        // The prop marks and challenge icons belong to the stunt mode, the only one that spawns
        // challenges.
        alarmActive = gameMode == 1;
        // The clapper panel of mode 1 shows the scene's target score (table 8 + board) under text
        // 15.
        labelText = String.valueOf(blendAux(boardType, levelIndex));
        readResource(buildLevelKey());
        int offset = 0;
        // Every coordinate is multiplied by t and shifted right by 16, which scales it by 1.375.
        // For example, 100 becomes 137 after truncation.
        int t = 90112;
        initState();
        byte[] data = Main.recordBuffer;
        // Header layout: point count byte, 16-bit column count, actor count byte, marker count
        // byte. Multi-byte values are big-endian and unsigned.
        byte pointCount = data[offset++];
        columnCount = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
        byte actorCount = data[offset++];
        byte markerCount = data[offset++];

        for (int i = 0; i < pointCount; i++) {
            int posX = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int posY = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            soundIds[i] = (short) (t * posX >> 16);
            soundIds[pointCount + i] = (short) (t * posY >> 16);
        }

        // soundIds is reused for the column heights just below, so buildEdges must read the points
        // before they are overwritten.
        buildEdges(pointCount, soundIds);
        int value = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
        soundIds[0] = (short) value;
        // Each column after the first is the previous one minus a signed delta byte. For example,
        // 100 with deltas 3 and -2 gives 100, 97, 99.
        for (int i = 1; i < columnCount; i++) {
            byte delta = data[offset++];
            soundIds[i] = (short) (soundIds[i - 1] - delta);
        }

        for (int i = 0; i < columnCount; i++) {
            soundIds[i] = (short) (t * soundIds[i] >> 16);
        }

        // Two 4-bit values are packed into each byte.
        for (int i = 0; i < columnCount; i++) {
            byte span = data[offset++];
            // The high nibble goes to the even column and the low nibble to the next. With an odd
            // column count, the low nibble of the last byte is skipped.
            byteTable[i] = (byte) ((0xff & span) >> 4 & 0xf);
            if (i + 1 < columnCount) {
                byteTable[i + 1] = (byte) (span & 0xf);
                i++;
            }
        }

        for (int i = 0; i < actorCount; i++) {
            byte kind = data[offset++];
            if (isPickupType(kind)) {
                hasPickups = true;
            } else if (kind == 7 || kind == 6) {
                hasEnergyItems = true;
            }
            int posX = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int posY = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int direction = 0;
            // Only these kinds carry an extra direction byte, shifted left by 4. Every other kind
            // uses direction 0, so the record must omit the byte for them.
            if (kind == 5 || kind == 3 || kind == 2 || kind == 4 || kind == 22) {
                direction = data[offset++] << 4;
            }
            boolean solid = isSolidTile(kind, direction);
            int pickupType = tileClass(kind, direction);

            // Outside mode 1, enemy kinds are read but not spawned, so the offset still moves past
            // their bytes.
            if (gameMode == 1 || !isEnemyType(kind)) {
                if (gameMode == 1 && Actor.isHazardType(direction)) {
                    // A hazard in mode 1 gets 1.5 times its layer and a kind-32 companion 22 units
                    // to its right. updateActor relies on this companion being the very next
                    // sprite.
                    addSprite(kind, 3 * layerIds[kind] / 2, t * posX >> 16, t * posY >> 16, direction, solid, pickupType);
                    addSprite(32, 0, (t * posX >> 16) + 22, t * posY >> 16, 0, false, -1);
                } else {
                    addSprite(kind, layerIds[kind], t * posX >> 16, t * posY >> 16, direction, solid, pickupType);
                }
            }
        }

        for (int i = 0; i < markerCount; i++) {
            int posX = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int posY = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            byte typeAndFlags = data[offset++];
            // Bit 0x10 of the marker byte is the flag and the low nibble is the type. Bits 5–7 are
            // ignored.
            boolean flagged = (typeAndFlags & 0x10) != 0;
            int type = typeAndFlags & 0xf;
            addEvent(type, t * posX >> 16, t * posY >> 16, flagged);
        }

        // Linking must follow all addSprite calls, and initCamera needs the first sprite's
        // position.
        linkActors();
        initCamera();
        initGame2();
        triggerPending();
    }

    public static final void linkActors() {
        // Each active actor (mode not -1) points to the next active one, or to -1 if it is the
        // last.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].mode != -1) {
                sprites[i].linkedIndex = nextActiveIndex(i + 1);
                if (sprites[i].mode == 7) {
                    int j = i + 1;
                    // A mode-7 actor becomes mode 6 when an end type appears before any start
                    // type. Inactive sprites are not skipped in this search.
                    for (; j < spriteCount; j++) {
                        if (Actor.isEndType(sprites[j].typeCode)) {
                            sprites[i].mode = 6;
                            hasEndLink = true;
                            break;
                        } else if (Actor.isStartType(sprites[j].typeCode)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public static final int nextActiveIndex(int start) {
        for (int i = start; i < spriteCount; i++) {
            if (sprites[i].mode != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Kinds 0, 1, 11–21, 23, 24 and 26 are always solid. Kinds 2–5 and 22 are solid only with a
     * nonzero direction.
     */
    public static final boolean isSolidTile(int kind, int direction) {
        boolean flag = false;
        if (kind == 0 || kind == 1 || kind == 23 || kind == 24 || kind == 26
                || kind >= 11 && kind <= 21) {
            flag = true;
        } else if ((kind >= 2 && kind <= 5 || kind == 22) && direction != 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Kinds 2–5 whose direction is neither hazard nor bonus, and all unlisted kinds, get -1. Kinds
     * 18–21 map to 2–5.
     */
    public static final int tileClass(int kind, int direction) {
        int tileClass = -1;
        if (kind == 0 || kind == 1) {
            tileClass = 8;
        } else if (kind >= 2 && kind <= 5) {
            if (Actor.isHazardType(direction)) {
                tileClass = 0;
            } else if (Actor.isBonusType(direction)) {
                tileClass = 1;
            }
        } else if (kind >= 18 && kind <= 21) {
            tileClass = 2 + (kind - 18);
        } else if (kind == 26) {
            tileClass = 7;
        } else {
            tileClass = -1;
        }
        return tileClass;
    }

    public static final boolean isEnemyType(int kind) {
        if (kind == 5 || kind >= 11 && kind <= 29) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean isPickupType(int kind) {
        // True only for kinds 2, 3, 8, 9 and 10.
        if (kind >= 2 && kind <= 10 && (kind < 4 || kind > 7)) {
            return true;
        } else {
            return false;
        }
    }

    public static final void resetCounters() {
        eventCount = 0;
        hasPickups = false;
        hasEnergyItems = false;
        hasEndLink = false;
    }

    /**
     * Keys pack x into the high 16 bits, so y must lie in 0–65535 to leave x intact. The flag adds
     * 64, and the byte cast keeps only the low 8 bits. It returns the index that was used.
     */
    public static final int addEvent(int flagBits, int x, int y, boolean flag) {
        int slot = eventCount;
        eventKeys[slot] = (x << 16) | y;
        eventFlags[slot] = (byte)(flagBits | (flag ? 64 : 0));
        return eventCount++;
    }

    private static final String buildLevelKey() {
        // Reuses the shared textBuffer. For example, board 2 and level 5 give "movie-2-level-5".
        StringBuffer logBuffer = Main.textBuffer;
        logBuffer.setLength(0);
        logBuffer.append("movie-");
        logBuffer.append(String.valueOf(boardType));
        logBuffer.append("-level-");
        logBuffer.append(String.valueOf(levelIndex));
        return logBuffer.toString();
    }

    public static final void clearPending() {
        actionCode = -1;
        hudText = null;
    }

    public static final void initCamera() {
        ended = false;
        drifting = false;
        sliding = false;
        dragging = false;

        actionCount = 0;
        clearPending();
        // The vehicle spawns 4096 past the first sprite on both axes, so a level needs at least
        // one sprite.
        int x = sprites[0].x + 4096;
        int y = sprites[0].y + 4096;

        // Level set 2 uses the B-C-D construction and all others use A-A-B. Both keep the root in
        // effectSlotA.
        if (maxLevel != 2) {
            effectSlotA = createSpriteA(x, y);
            effectSlotB = makeItemA(effectSlotA);
            activeIndex = makeItemB(effectSlotA);
        } else {
            effectSlotA = createSpriteB(x, y);
            effectSlotB = makeItemC(effectSlotA);
            activeIndex = makeItemD(effectSlotA);
        }
        // Runs 20 fixed ticks so the vehicle settles before cameraBias is measured.
        for (int j = 0; j < 20; j++) {
            scheduleTick(fixedDivInt(60, 1000));
        }

        cameraBias = posY[effectSlotA]
                - evalSegmentAt(0, posX[effectSlotA]);

        setViewport(x, intToFixed(50), intToFixed(15), fixedDivInt(25, 100));
        stepPhysics();
    }

    public static final int createSpriteA(int x, int y) {
        // The root is created with -1 as its parent and the spawn coordinates. Each call after
        // that attaches to the returned handle k1.
        int k1 = allocSlot(4, -1, intToFixed(1000), fixedDivInt(13, 10), x, y);
        allocSlot(2, k1, 0, intToFixed(1), fixedDivInt(-30, 10), fixedDivInt(3, 10));
        allocSlot(2, k1, 0, intToFixed(1), fixedDivInt(23, 10), fixedDivInt(3, 10));
		return k1;
    }

    public static final int makeItemA(int s1) {
		return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(-17, 8), -4200);
    }

    public static final int makeItemB(int s1) {
		return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(13, 8), intToFixed(-1));
    }

    public static final int createSpriteB(int x, int y) {
		int k1 = allocSlot(4, -1, intToFixed(1000), fixedDivInt(5, 3), x, y);
		allocSlot(2, k1, 0, fixedDivInt(4, 3), fixedDivInt(-29, 10), fixedDivInt(-2, 10));
		allocSlot(2, k1, 0, fixedDivInt(4, 3), fixedDivInt(25, 10), fixedDivInt(2, 10));
		return k1;
    }

    public static final int makeItemC(int s1) {
        return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(-20, 8), fixedDivInt(-15, 10));
    }

    public static final int makeItemD(int s1) {
        return allocSlot(3, s1, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(15, 8), fixedDivInt(-15, 10));

    }

    public static final void updateInput() {
        boolean boost;
        boolean back;
        // Boost needs drainCount above zero as well as the key check.
        boost = drainCount > 0 && checkFlagH();
        back = checkFlagD(false);
        if (back && bestCount < 0) {
            combos++;
        }
        // k and j are each -1, 0 or 1. When both keys of a pair are down they cancel to 0.
        int k = (checkFlagE(false) ? 1 : 0) - (back ? 1 : 0);
        int j = (checkFlagF(false) ? 1 : 0) - (checkFlagG(false) ? 1 : 0);
        handleInput(k, j, boost);
        recordIfActive(k, j, forceInput);
    }

    /*
     * Runs the game as one MIDlet whose state lives entirely in static fields, so the static methods
     * share it without passing it around. handleInput applies one step of control to the per-slot
     * physics arrays, scores tricks and ends runs when a challenge fails; stepPhysics then moves the
     * camera. A small state machine slides the panel between cursorY -90 and 53, and the draw methods
     * offset their output by that slide. Inputs can be packed into rawBuf, serialized, and replayed
     * one byte per frame through updateFrame2, which feeds them back into handleInput. Achievement
     * bits are kept in rawMark.
     */

    public static int replayLevel;

    /**
     * dx and spin are -1, 0 or 1 (replayInput passes exactly these) and forced requests thrust.
     * The method reads the alive and hit flags of the three slots, clamps backward motion, steers
     * the drag handlers, counts stuck steps, scores drifting, tracks and then settles the stretch
     * in which no slot is alive, resolves any active challenge, and only then applies the dx push,
     * the mode-1 checks, the spin and the thrust. The order matters, because velX is read before
     * the dx push and later tests use that old value.
     */
    public static final void handleInput(int dx, int spin, boolean forced) {
        int slotOffset = 0;
        int posX = 0;
        int posY = 0;
        int velX = 0;
        int velY = 0;
        boolean bulletAliveB = slotHit[effectSlotB];
        boolean bulletAliveA = slotHit[activeIndex];

        boolean bulletHitB = slotGrounded[effectSlotB];
        boolean bulletHitA = slotGrounded[activeIndex];
        boolean bulletAliveH = slotHit[effectSlotA];
        // This value is later passed to mulCos and mulSin, so the thrust follows it; it is also
        // compared against dragOriginX to measure rotation while no slot is alive.
        slotOffset = slotOffsetOf(effectSlotA);
        posX = Main.posX[effectSlotA];
        posY = Main.posY[effectSlotA];
        velX = bounceXs[effectSlotA];
        // Keeps the body from moving back past sprites[0].position: backward velocity there is
        // zeroed, and velX is zeroed with it so the rest of this step sees no backward motion.
        if (posX < sprites[0].x && velX < 0) {
            bounceXs[effectSlotA] = velX = 0;
        }
        velY = bounceYs[effectSlotA];
        forceInput = forced;
        // True when signOf gives different results for dx and velX; only then does dx push on the
        // activeIndex slot further down.
        boolean flag = (signOf(dx) != signOf(velX));
        // missCount grows on every step with backward velocity and is only cleared by
        // resetCounters2.
        if (velX < 0) {
            ++missCount;
        }
        // When exactly one of the two slots is hit while moving forward, the drag handler for the
        // other side runs first with false and the hit side's handler follows with true; otherwise
        // both get true, X first.
        if (bulletHitB && !bulletHitA && velX > 0) {
            handleDragY(posX, false);
            handleDragX(posX, true);
        } else if (bulletHitA && !bulletHitB && velX > 0) {
            handleDragX(posX, false);
            handleDragY(posX, true);
        } else {
            handleDragX(posX, true);
            handleDragY(posX, true);
        }
        // Counts consecutive steps in which only effectSlotA is alive; on the 11th such step
        // endGame(14) is called. Any other combination resets the count.
        if (!bulletAliveA && !bulletAliveB && bulletAliveH) {
            ++actionCount;
            if (actionCount > 10) {
                endGame(14);
            }
        } else {
            actionCount = 0;
        }
        
        int n;
        int velX2;
        // While both slots are alive and moving forward, each full 4096 of forward travel since
        // colorA scores 5. For example, with colorA 1000 and posX 10000 the gap is 9000, so n is
        // 2, 10 points are added, and colorA moves to 10000 - 808 = 9192, keeping the leftover 808
        // for the next block.
        if (bulletAliveB && bulletAliveA && velX > 0) {
            if (!drifting) {
                drifting = true;
                colorA = posX;
            }
            if ((n = (posX - colorA) / 4096) > 0) {
                addScore(n * 5);
                colorA = posX - (posX - colorA) % 4096;
            }
        } else {
            drifting = false;
        }
        // None of the three slots is alive. The first such step stores the reference slotOffset
        // and posX, and dragMax keeps the highest posY while dragging2 is set.
        if (!bulletAliveA && !bulletAliveB && !bulletAliveH) {
            if (!dragRecorded) {
                dragRecorded = true;
                dragOriginX = slotOffset;
                coinCount = posX;
            }
            if (dragging2 && dragMax < posY) {
                dragMax = posY;
            }
            // The HUD shows the running figure of only one challenge, in the priority baseLine,
            // dragging2, hasHint, gameOver, and always from the same sources the settling code
            // uses below.
            if (baseLine > 0) {
                boxI = roundUnit(posX - baseLine);
                hudText = String.valueOf(boxI);
            } else if (dragging2) {
                boxI = roundUnit(bestScore3 - dragMax);
                hudText = String.valueOf(boxI);
            } else if (hasHint) {
                boxI = slotOffset - currentValue;
                hudText = String.valueOf(boxI);
            } else if (gameOver) {
                boxI = currentValue - slotOffset;
                hudText = String.valueOf(boxI);
            }
        } else {
            // First step after a stretch with no slot alive. A change in slotOffset of 900 or more
            // sets bit 1024 when slotOffset grew and bit 512 when it shrank; hasLost is raised
            // only when the bit was not already set.
            if (dragRecorded) {
                dragRecorded = false;
                if (dragOriginX <= slotOffset) {
                    if ((velX2 = absValue(slotOffset - dragOriginX)) >= 900) {
                        if (!isFlagSet(1024)) {
                            setFlag(1024, true);
                            hasLost = true;
                        }
                    }
                } else if ((velX2 = absValue(dragOriginX - slotOffset)) >= 900) {
                    if (!isFlagSet(512)) {
                        setFlag(512, true);
                        hasLost = true;
                    }
                }
                // Every unit of rotation past 180 scores 5, so a change of 400 adds (400 - 180) *
                // 5 = 1100; at 180 or less nothing is added.
                addScore((n = (velX2 > 180) ? ((velX2 - 180) * 5) : 0));
                // Bit 2 is earned when posX moved at least 491520 past the value stored in
                // coinCount when the stretch began.
                if (posX - coinCount >= 491520) {
                    if (!isFlagSet(2)) {
                        setFlag(2, true);
                        hasLost = true;
                    }
                }
                // n is the part of velY beyond -20000 as a percentage of 40000, capped at 100. For
                // velY -40000 the excess is 20000, so n is 50, and 12 progress is added when
                // neither A nor B is alive, or 5 when one is.
                if (velY < -20000) {
                    n = minOf(absValue(velY + 20000), 40000) * 100 / 40000;
                    if (!bulletAliveA && !bulletAliveB) {
                        addProgress(n * 25 / 100);
                    } else {
                        addProgress(n * 10 / 100);
                    }
                }
            }
            // Challenge resolution runs on every step in this branch, but each challenge clears
            // its own flag first, so it is settled once. dragging2 fails with endGame(3) if
            // dragMax stayed below the focus actor's extent, and otherwise scores 25 per rounded
            // unit of the gap between bestScore3 and dragMax.
            if (dragging2) {
                clearPending();
                Actor.playEffect(posX, 27);
                dragging2 = false;
                if (dragMax < sprites[focusActorIndex].y) {
                    endGame(3);
                } else {
                    addScore(25 * roundUnit(bestScore3 - dragMax));
                }
            } else if (baseLine > 0) {
                clearPending();
                Actor.playEffect(posX, 27);
                // The start line is copied before baseLine is cleared, because the score below
                // still needs it.
                int startLine = baseLine;
                baseLine = 0;
                if (Main.posX[effectSlotA] < sprites[focusActorIndex].x) {
                    endGame(4);
                } else {
                    addScore(25 * roundUnit(posX - startLine));
                }
            } else if (hasHint) {
                clearPending();
                Actor.playEffect(posX, 27);
                // Needs at least 180 units of slotOffset past currentValue: 200 scores 1000, and
                // 170 calls endGame(9). The gameOver case below is the same with the difference
                // reversed and endGame(10).
                velX2 = slotOffset - currentValue;
                hasHint = false;
                if (velX2 < 180) {
                    endGame(9);
                } else {
                    addScore(5 * velX2);
                }
            } else if (gameOver) {
                clearPending();
                Actor.playEffect(posX, 27);
                velX2 = currentValue - slotOffset;
                gameOver = false;
                if (velX2 < 180) {
                    endGame(10);
                } else {
                    addScore(5 * velX2);
                }
            }
        }
        // dx pushes slot B along its coinValue/bonuses pair, adding to X velocity and subtracting
        // from Y velocity with a factor of dx * 7; slot A receives the same push only when flag is
        // set.
        if (bulletAliveB) {
            velX2 = dx * ((!flag && dx <= 0) ? 7 : 7);
            bounceXs[effectSlotB] += coinValue[effectSlotB] * velX2;
            bounceYs[effectSlotB] -= bonuses[effectSlotB] * velX2;
        }
        if (bulletAliveA && flag) {
            velX2 = dx * 7;
            bounceXs[activeIndex] += coinValue[activeIndex] * velX2;
            bounceYs[activeIndex] -= bonuses[activeIndex] * velX2;
        }
        // In mode 1 the HUD shows the rounded distance left to the focus actor, minus 2. Passing
        // the actor ends the run (12 or 11). With bestCount active, coming to a stop before it
        // freezes all three slots, marks them active2, stores stopX, and ends the round.
        if (gameMode == 1) {
            if (bestCount > 0) {
                hudText = String.valueOf(velX2 = roundUnit(sprites[focusActorIndex].x - Main.posX[effectSlotA]) - 2);
                if (posX > sprites[focusActorIndex].x) {
                    endGame(12);
                } else if (velX <= 0) {
                    bounceXs[effectSlotA] = (bounceXs[activeIndex] = (bounceXs[effectSlotB] = 0));
                    active2[effectSlotA] = (active2[activeIndex] = (active2[effectSlotB] = true));
                    stopX = posX;
                    endRound();
                }
            } else if (bestIndex > 0) {
                hudText = String.valueOf(velX2 = roundUnit(sprites[focusActorIndex].x - posX) - 2);
                if (posX > sprites[focusActorIndex].x) {
                    endGame(11);
                }
            }
        }
        if (spin != 0) {
            // Each unit of spin adds 6 * 1024 = 6144 to the body's angularVelocity.
            angularVelocity[effectSlotA] += spin * 6 * 1024;
        }
        // Thrust of intToFixed(2) is split along slotOffset with mulCos and mulSin, and each
        // thrust step drains 2 from drainCount, which never goes below 0.
        if (forced) {
            velX2 = intToFixed(2);
            bounceXs[effectSlotA] += mulCos(slotOffset, velX2);
            bounceYs[effectSlotA] += mulSin(slotOffset, velX2);
            drainCount -= 2;
            drainCount = ((drainCount < 0) ? 0 : drainCount);
        }
    }

    public static final void stepPhysics() {
        // The camera aims one eighth of the velocity ahead of the body (velocity 80000 gives 10000
        // ahead) but never lower than cameraX - halfWidth + 44683, so the camera cannot move back
        // by more than that margin in one step.
        updateCamera(maxOf(posX[effectSlotA] + bounceXs[effectSlotA] / 8, cameraX - halfWidth + 44683), posY[effectSlotA]);
    }

    /**
     * -1 marks the waypoint, label, focus and challenge fields as unset; handleInput only acts on
     * the challenge fields while they are above 0. A run starts with an empty damage meter, the
     * body takes props again from here on, and the HUD of mode 2 shows the cell's stored best
     * (drawStatus).
     */
    public static final void resetState() {
        currentWaypoint = 0;
        labelIndex = -1;
        stageCleared = false;
        stageFailed = false;
        score = 0;
        progress = 0;
        bestCount = -1;
        focusActorIndex = -1;
        bestIndex = -1;
        baseLine = -1;
        bestScore3 = -1;
        dragging2 = false;
        hasHint = false;
        gameOver = false;
        currentValue = 0;
        collisionsEnabled = true;
        bestValue = getCellResult(boardType, levelIndex);
        bestText = String.valueOf(bestValue);
    }

    /**
     * Phase 1 slides in and, once in, stores loop.time as the hold start; phase 2 waits until more
     * than 2500 of loop.time have passed; phase 3 slides out, then returns to idle and posts key
     * 68. flagA is true only while phase 1 runs, and drawPanel reads it.
     */
    public static final void stepStateMachine() {
        if (cursorSpeed == 1) {
            flagA = true;
            if (animateUp()) {
                ++cursorSpeed;
                cameraX2 = loop.time;
                flagA = false;
                markDirty(true);
            }
            return;
        }
        if (cursorSpeed == 2) {
            loop.update();
            if (loop.time - cameraX2 > 2500) {
                ++cursorSpeed;
                resetAnimationDown();
            }
            return;
        }
        if (cursorSpeed == 3 && animateDown()) {
            cursorSpeed = 0;
            setPendingCommand(68);
        }
    }

    public static final void resetAnimation() {
        cursorY = -90;
        cursorFrame = getTickCount();
    }

    public static void startIntro() {
        hasWarning = false;
        cursorSpeed = 1;
        resetAnimation();
    }

    /**
     * Skips the slide-in and holds right away; loop.update runs first so that loop.time is current
     * when stored as the hold start.
     */
    public final void startGame2() {
        cursorSpeed = 2;
        loop.update();
        cameraX2 = loop.time;
        advanceState();
    }

    public static void restartAnimation() {
        resetAnimation();
    }

    /**
     * Position grows by elapsed * 13388 >> 16 ticks. After 350 ticks: 350 * 13388 = 4685800,
     * shifted gives 71, so cursorY is -19. About 700 ticks cover the full 143-unit travel, after
     * which cursorY is clamped at 53 and true is returned.
     */
    public static final boolean animateUp() {
        if ((cursorY = -90 + ((getTickCount() - cursorFrame) * 13388 >> 16)) >= 53) {
            cursorY = 53;
            return true;
        }
        return false;
    }

    public static void tickUp() {
        if (animateUp()) {
            setPendingCommand(68);
        }
    }

    public static final void resetAnimationDown() {
        cursorY = 53;
        cursorFrame = getTickCount();
    }

    public static void resetDown() {
        resetAnimationDown();
    }

    /**
     * The reverse of animateUp at the same rate, from 53 down to a clamp at -90.
     */
    public static final boolean animateDown() {
        if ((cursorY = 53 - ((getTickCount() - cursorFrame) * 13388 >> 16)) <= -90) {
            cursorY = -90;
            return true;
        }
        return false;
    }

    public static void tickDown() {
        if (animateDown()) {
            setPendingCommand(68);
        }
    }

    /**
     * Sets the origin at the current waypoint, then scans forward, wrapping to 0, for the next
     * actor of a listed kind, or of kind 2-5 or 22 with a nonzero argument. sprites must hold at
     * least one such actor, or the scan never stops. Landing on kind 0 puts the origin back at the
     * first actor.
     */
    public static void advanceWaypoint() {
        setOrigin(sprites[currentWaypoint].x);
        int n2 = 0;
        while (n2 == 0) {
            ++currentWaypoint;
            currentWaypoint = ((currentWaypoint >= spriteCount) ? 0 : currentWaypoint);
            final Actor actor = sprites[currentWaypoint];
            if (actor.kind == 1 || actor.kind == 0 || (actor.kind >= 11 && actor.kind <= 21) || actor.kind == 23 || actor.kind == 24 || actor.kind == 26) {
                n2 = 1;
            } else {
                n2 = (actor.kind >= 2 && actor.kind <= 5 || actor.kind == 22) ? ((actor.typeCode != 0) ? 1 : 0) : 0;
            }
        }
        if (sprites[currentWaypoint].kind == 0) {
            setOrigin(sprites[0].x);
        }
    }

    public static void checkCheckpoint() {
        // Kind 0 finishes at once; otherwise moveTowards is called each time and key 68 is posted
        // when it returns true.
        if (sprites[currentWaypoint].kind == 0 || moveTowards(sprites[currentWaypoint].x)) {
            setPendingCommand(68);
        }
    }

    public static void resetToFirstWaypoint() {
        setOrigin(sprites[0].x);
    }

    public static final void drawTop() {
        // Both branches give 53 - cursorY, so the offset is 0 when the panel is fully in and 143
        // at the start of the slide.
        drawPackedAt(43629149676699825L, 0, (cursorY < 0) ? (53 + -1 * cursorY) : (53 - cursorY));
        drawFrame(graphics, 23, screenWidth, screenHeight);
        popTransform();
    }

    public static final void drawMenuBackground(boolean b) {
        drawPacked(1146771996725L);
        Graphics graphics = Main.graphics;
        // Every shape below is shifted down by n, so the background slides with the panel.
        final int n = (cursorY < 0) ? (53 + -1 * cursorY) : (53 - cursorY);
        graphics.setColor(2505302);
        fillRectangle(graphics, 0, 0 + n, screenWidth, screenHeight);
        graphics.setColor(4742264);
        drawLine(graphics, 1, 1 + n, screenWidth - 2, 1 + n);
        final int n2 = screenHeight - 20;
        graphics.setColor(1714235);
        fillRectangle(graphics, 0, n2 + n, screenWidth, 20);
        graphics.setColor(2505302);
        // Five rows, each narrower on both sides than the one above, are drawn along the top of
        // the bottom 20-pixel strip to form a tapered edge.
        final int n3 = screenWidth / 3;
        drawLine(graphics, n3, n2 + 0 + n, screenWidth - 73 - 12, n2 + 0 + n);
        drawLine(graphics, n3 + 3, n2 + 1 + n, screenWidth - 73 - 12 - 3, n2 + 1 + n);
        drawLine(graphics, n3 + 5, n2 + 2 + n, screenWidth - 73 - 12 - 5, n2 + 2 + n);
        drawLine(graphics, n3 + 8, n2 + 3 + n, screenWidth - 73 - 12 - 9, n2 + 3 + n);
        drawLine(graphics, n3 + 12, n2 + 4 + n, screenWidth - 73 - 12 - 14, n2 + 4 + n);
        graphics.setColor(1714235);
        final int n4 = screenWidth / 8;
        // Ten rows just above the strip, each 3 pixels longer than the one before it, form a wedge
        // along the left edge.
        for (int i = 0; i < 10; ++i) {
            drawLine(graphics, 0, screenHeight - 20 - 9 + i + n, n4 + 3 * i, screenHeight - 20 - 9 + i + n);
        }
        graphics.setColor(2505302);
        drawLine(graphics, 0, screenHeight - 20 - 9 + n, 3, screenHeight - 20 - 9 + n);
        popTransform();
        // The info overlay is drawn only when the slide has finished and the caller asks for it.
        if (cursorY == 53 && b) {
            drawInfo(false, 4090504);
        }
    }

    public static final void drawOverlay() {
        drawPacked(1127063852875805L);
        GameMenu instance;
        // Nothing is drawn when findEntry returns null, but popTransform still runs.
        if ((instance = findEntry()) != null) {
            instance.draw(graphics);
        }
        popTransform();
    }

    public static final void drawPanel() {
        drawPackedAt(43629149676699825L, 0, (cursorY < 0) ? (53 + -1 * cursorY) : (53 - cursorY));
        final Graphics screenGraphics = Main.graphics;
        screenGraphics.setColor(2172207);
        fillRectangle(screenGraphics, 10, 127, 64, 39);
        screenGraphics.setColor(0);
        fillRectangle(screenGraphics, 10, 119, 63, 45);
        screenGraphics.setColor(6186096);
        fillRectangle(screenGraphics, 11, 128, 62, 1);
        screenGraphics.setColor(10857138);
        fillRectangle(screenGraphics, 11, 165, 62, 1);
        screenGraphics.setColor(6186096);
        fillRectangle(screenGraphics, 11, 164, 62, 1);
        // While the slide-in runs, frame 25 is drawn at staggered steps (for i = 2 at x 28 and y
        // 113 - 21 - 8 = 84); otherwise frame 24 is drawn at y 112 beside the row at 120.
        for (int i = 0; i < 4; ++i) {
            drawFrameAt(screenGraphics, 24, 10 + i * 16, 120, 1);
            if (flagA) {
                drawFrameAt(screenGraphics, 25, 6 + i * 11, 113 - (i + 1) * 7 + i * -1 * 4, 1);
            } else {
                drawFrameAt(screenGraphics, 24, 10 + i * 16, 112, 0);
            }
        }
        if (gameMode == 1) {
            final int baseLine = getBaseline(1);
            // The second line is placed one text baseline below the first, both centred on x 41.
            drawText(1, getString(15), 41, 139, 3);
            drawText(1, labelText, 41, 139 + baseLine, 3);
        }
        popTransform();
    }

    public static final void drawScreen(final boolean b, final boolean b2) {
        // renderFrame never receives a negative offset.
        final int n = (cursorY < 0) ? 0 : cursorY;
        renderFrame(n);
        // The menu background is drawn whenever input is pending, the slide is not finished, or
        // the panel is shown.
        if (isFullRepaint() || cursorY < 53 || b) {
            drawMenuBackground(b2);
        }
        if (b) {
            drawPanel();
        }
        else {
            drawTop();
        }
        if (cursorY == 53) {
            drawOverlay();
        }
    }

    /**
     * Builds the text for an actor from its kind. i must be that actor's index in sprites, because
     * kinds 20, 21 and 26 look only at the actors after it. Any kind not listed gives a single
     * space.
     */
    public static final String describeEvent(final Actor actor, final int i) {
        int n = 0;
        final int kind = actor.kind;
        final int argument = actor.typeCode;
        final int extent = actor.y;
        
        String s = " ";
        switch(kind) {
        default: {
            s = " ";
            break;
        }
        case 0: {
            // textBuffer is shared and reused, so each case copies it with toString before
            // returning.
            textBuffer.setLength(0);
            textBuffer.append(getString(115));
            s = textBuffer.toString();
            break;
        }
        case 1: {
            s = getString(116);
            break;
        }
        case 2:
        case 3:
        case 4:
        case 22: {
            if (Actor.isHazardType(argument)) {
                s = getString(117);
                break;
            }
            if (Actor.isBonusType(argument)) {
                s = getString(118);
                break;
            }
            if (Actor.isStartType(argument) || Actor.isEndType(argument)) {
                s = getString(120);
                break;
            }
            s = " ";
            break;
        }
        case 5: {
            if (Actor.isBonusType(argument)) {
                s = getString(119);
                break;
            }
            if (Actor.isStartType(argument) || Actor.isEndType(argument)) {
                s = getString(120);
                break;
            }
            s = " ";
            break;
        }
        case 11: {
            // Kinds 11 and 12 choose their string by levelIndex.
            s = getString(133 + Main.levelIndex);
            break;
        }
        case 12: {
            s = getString(136 + Main.levelIndex);
            break;
        }
        case 13: {
            s = getString(138);
            break;
        }
        case 14: {
            s = getString(125);
            break;
        }
        case 15: {
            s = getString(126);
            break;
        }
        case 16: {
            s = getString(128);
            break;
        }
        case 17: {
            s = getString(130);
            break;
        }
        case 18: {
            s = getString(123);
            break;
        }
        case 19: {
            s = getString(124);
            break;
        }
        case 20: {
            // Uses the extent of the next kind-25 actor, or 0 if there is none. For example,
            // extents 40960 and 8192 give roundUnit(32768), which replaceArgument inserts into
            // slot 0 of string 122.
            int n2 = 0;
            for (int j = i + 1; j < spriteCount; ++j) {
                if (sprites[j].kind == 25) {
                    n2 = sprites[j].y;
                    break;
                }
            }
            n = roundUnit(absValue(n2 - extent));
            textBuffer.setLength(0);
            textBuffer.append(getString(122));
            replaceArgument(textBuffer, 0, String.valueOf(n));
            s = textBuffer.toString();
            break;
        }
        case 21: {
            int n3 = 0;
            for (int k = i + 1; k < spriteCount; ++k) {
                if (sprites[k].kind == 25) {
                    n3 = sprites[k].x;
                    break;
                }
            }
            // Same as kind 20, but it compares the absolute positions of this actor and the next
            // kind-25 actor.
            n = roundUnit(absValue(n3) - absValue(actor.x));
            textBuffer.setLength(0);
            textBuffer.append(getString(121));
            replaceArgument(textBuffer, 0, String.valueOf(n));
            s = textBuffer.toString();
            break;
        }
        case 23: {
            s = getString(127);
            break;
        }
        case 24: {
            s = getString(129);
            break;
        }
        case 26: {
            String s2 = " ";
            // Takes the first later actor whose argument is a switch (string 131) or a trap
            // (string 132); actors that are neither are skipped, and a single space is returned if
            // none is found.
            for (int l = i + 1; l < spriteCount; ++l) {
                final int argument2 = sprites[l].typeCode;
                String s3;
                if (Actor.isStartType(argument2)) {
                    s3 = getString(131);
                }
                else {
                    if (!Actor.isEndType(argument2)) {
                        continue;
                    }
                    s3 = getString(132);
                }
                s2 = s3;
                break;
            }
            s = s2;
            break;
        }
        }
        return s;
    }

    public static final String getCurrentLabel() {
        final String s;
        // labelIndex -1, as set by resetState, gives a single space.
        if (labelIndex >= 0) {
            s = getString(139 + labelIndex);
        }
        else {
            s = " ";
        }
        return s;
    }

    /**
     * Clears any earlier pair, then builds one at the first actor of kind 14 or 15 only; kind 14
     * makes it enraged.
     */
    public static final void triggerPending() {
        pairSlot = -1;
        bossAlive = false;
        for (int i = 0; i < spriteCount; ++i) {
            final int kind = sprites[i].kind;
            if (kind == 14 || kind == 15) {
                initPair(sprites[i].x, sprites[i].y, kind == 14);
                break;
            }
        }
    }

    public static final void initPair(final int n, final int n2, final boolean bossEnraged) {
        Main.bossEnraged = bossEnraged;
        final int n3 = n;
        // The pair is placed 4096 beyond the actor's extent. Terrain type 2 uses the B/D builders,
        // and every other terrain uses the A/B builders.
        final int n4 = n2 + 4096;
        if (terrainType != 2) {
            pairSlot = createSpriteA(n3, n4);
            bossHealth = makeItemA(pairSlot);
            pairTail = makeItemB(pairSlot);
        }
        else {
            pairSlot = createSpriteB(n3, n4);
            bossHealth = makeItemC(pairSlot);
            pairTail = makeItemD(pairSlot);
        }
        // scheduleTick is called 20 times with the same argument.
        for (int i = 0; i < 20; ++i) {
            scheduleTick(fixedDivInt(60, 1000));
        }
        // All three pair slots are held active2 until activatePair releases them.
        active2[pairSlot] = true;
        active2[bossHealth] = true;
        active2[pairTail] = true;
    }

    public static final void activatePair() {
        bossAlive = true;
        progress = 0;
        // An enraged pair starts at half the player's velocity (80000 gives 40000), and a normal
        // pair at the same velocity.
        bounceXs[pairSlot] = (bossEnraged ? (5 * bounceXs[effectSlotA] / 10) : (10 * bounceXs[effectSlotA] / 10));
        active2[pairSlot] = false;
        active2[bossHealth] = false;
        active2[pairTail] = false;
    }

    public static final void clearPairActive() {
        bossAlive = false;
    }

    public static final void updatePair() {
        // A pair that stopped or moves backward is reset to 35000.
        if (bounceXs[pairSlot] <= 0) {
            bounceXs[pairSlot] = 35000;
        }
        ++progress;
        // Above 140000 the push reverses to braking; its strength is 7 when enraged and 8
        // otherwise.
        boolean tooFast = (bounceXs[pairSlot] > 140000);
        int n = tooFast ? -1 : 1;
        final int n2 = bossEnraged ? 7 : 8;
        int n3 = 0;
        // The push is applied whenever bossHealth is alive, or, when braking, if pairTail is
        // alive.
        if (!slotHit[bossHealth]) {
            if (tooFast) {
                if (!slotHit[pairTail]) {
                    n3 = 0;
                }
                else {
                    n3 = 1;
                }
            }
            else {
                n3 = 0;
            }
        }
        else {
            n3 = 1;
        }
        if (n3 != 0) {
            n *= n2;
            bounceXs[bossHealth] += coinValue[bossHealth] * n;
            bounceYs[bossHealth] -= bonuses[bossHealth] * n;
        }
        final int slotOffsetOf = slotOffsetOf(pairSlot);
        // When slotOffsetOf leaves the range -60 to 60, angularVelocity is nudged by intToFixed(2)
        // toward the opposite sign on each step.
        if (slotOffsetOf < -60 || slotOffsetOf > 60) {
            final int n6 = (slotOffsetOf < 0) ? 1 : -1;
            angularVelocity[pairSlot] += intToFixed(n6 * 2);
        }
        final int n7 = posX[effectSlotA];
        final int n8 = posX[pairSlot];
        // An enraged pair stops chasing once the player is more than 16384 ahead. A normal pair,
        // after more than 5 steps, ends the run with endGame(6) if the player falls more than
        // 32768 behind it, and halves its own velocity first.
        if (bossEnraged && n7 > n8 + 16384) {
            clearPairActive();
        }
        else if (!bossEnraged && progress > 5 && n7 + 32768 < n8) {
            bounceXs[pairSlot] /= 2;
            clearPairActive();
            endGame(6);
        }
    }

    // Packs one input step: horizontal direction in bits 0-1, vertical in bits 2-3, boost in bit 4.
    public static final void recordInput(final int n, final int n2, final boolean b) {
        // Once rawBuf is full, further steps are dropped without notice; a step with no direction
        // and no boost is stored as 0.
        if (rawPos < Main.rawBuf.length) {
            byte b2 = 0;
            if (n == 1) {
                b2 = 1;
            }
            else if (n == -1) {
                b2 = 2;
            }
            if (n2 == 1) {
                b2 = (byte)(b2 | 0x4);
            }
            else if (n2 == -1) {
                b2 = (byte)(b2 | 0x8);
            }
            if (b) {
                b2 = (byte)(b2 | 0x10);
            }
            Main.rawBuf[Main.rawPos] = b2;
            ++Main.rawPos;
        }
    }

    public static final void replayInput() {
        int n2;
        int n = n2 = 0;
        // Playback runs 20 steps past the end of the recording, and those steps repeat the last
        // byte because of minOf. Boost is taken only while playbackIndex, already advanced, is
        // below rawPos, so the trailing steps and the last recorded byte never boost. After that,
        // key 67 is posted.
        if (playbackIndex - 20 < rawPos) {
            final byte b = rawBuf[minOf(playbackIndex, rawPos - 1)];
            ++playbackIndex;
            if ((b & 0x1) != 0x0) {
                n = 1;
            }
            else if ((b & 0x2) != 0x0) {
                n = -1;
            }
            if ((b & 0x4) != 0x0) {
                n2 = 1;
            }
            else if ((b & 0x8) != 0x0) {
                n2 = -1;
            }
            handleInput(n, n2, (b & 0x10) != 0x0 && playbackIndex < rawPos);
        }
        else {
            setPendingCommand(67);
        }
    }

    /**
     * Layout: the count through writeInt, then boardType, levelIndex and gameMode as one byte
     * each, then rawPos input bytes. It returns the offset just past the data, and the array must
     * have room for all of it.
     */
    public static int serializeInputs(final byte[] array, final int n) {
        int n2 = n;
        n2 = writeInt(array, n2, rawPos);
        array[n2++] = (byte)boardType;
        array[n2++] = (byte)levelIndex;
        array[n2++] = (byte)gameMode;
        for (int i = 0; i < rawPos; ++i) {
            array[n2++] = rawBuf[i];
        }
        return n2;
    }

    public static int deserializeInputs(final byte[] array, final int n) {
        int n2 = n;
        // input count is stored little-endian
        rawPos = ((array[n2++] & 0xFF) | (array[n2++] << 8 & 0xFF00) | (array[n2++] << 16 & 0xFF0000) | (array[n2++] << 24 & 0xFF000000));
        // Bytes are signed in Java, so header values above 127 come back negative.
        boardType = array[n2++];
        levelIndex = array[n2++];
        gameMode = array[n2++];
        // Reads into the existing rawBuf, so the stored count must not exceed its length.
        for (int i = 0; i < rawPos; ++i) {
            rawBuf[i] = array[n2++];
        }
        // replayLevel keeps the level the replay was recorded on.
        replayLevel = levelIndex;
        return n2;
    }

    public static void clearInputs() {
        autoPlay = false;
        rawPos = 0;
    }

    public static final void stopRecording() {
        cheatB = false;
    }

    /**
     * Clears the buffer only when recording was off, so calling it again during a recording keeps
     * the inputs made so far.
     */
    public static final void startRecording() {
        if (!cheatB) {
            rawPos = 0;
            cheatB = true;
        }
    }

    public static final void recordIfActive(final int n, final int n2, final boolean b) {
        if (cheatB) {
            recordInput(n, n2, b);
        }
    }

    public static boolean isReplaying() {
        return autoPlay;
    }

    /**
     * A stored replay has steps to play; a fresh store holds the empty one (clearInputs).
     */
    public static boolean hasReplay() {
        return rawPos > 0;
    }

    /**
     * The game-mode list (state 2) edits bitmapScale; the chosen row becomes the mode of the runs
     * that follow, 1 being the stunt mode.
     */
    public static void selectMode() {
        gameMode = bitmapScale;
    }

    /**
     * Rewinds playback to the first recorded byte before the level and actors are reset.
     */
    public static void resetRun() {
        playbackIndex = 0;
        runComplete = false;
        loadLevel();
        resetState();
    }

    public static void stopPlayback() {
        loop.reset();
        mode = 0;
    }

    public static void updateFrame2() {
        for (int i = 0; i < 1; ++i) {
            changed = false;
            // b is captured before replayInput advances playbackIndex, so physics, the pair and
            // crash updates run only while recorded inputs remain; the 20 trailing steps just call
            // replayInput until it posts key 67.
            final boolean b = playbackIndex < rawPos;
            loop.update();
            updateRunFrame();
            scheduleTick(fixedDivInt(60, 1000));
            if (bossAlive && b) {
                updatePair();
            }
            if ((isLost || canDrop) && b) {
                updateState();
            }
            replayInput();
            if (b) {
                stepPhysics();
            }
        }
    }

    /**
     * Sets autoPlay so the recorded inputs are replayed, and follows the same two-call pattern as
     * handleStart.
     */
    public static void handleResume() {
        if (loadingComplete) {
            loadingComplete = false;
            resetProgress();
            return;
        }
        autoPlay = true;
        loadedMask |= 5;
        int flags = loadedMask;
        requestedTasks = 5;
        if (isReady(flags)) {
            requestedTasks = 0;
            loadingComplete = true;
            setPendingCommand(68);
        }
    }

    public static void handleStart() {
        if (loadingComplete) {
            loadingComplete = false;
            resetProgress();
            return;
        }
        // A fresh start clears the recording and turns replay off before asking isReady; if that
        // passes, key 68 is posted and the next call goes to resetProgress.
        rawPos = 0;
        autoPlay = false;
        loadedMask |= 3;
        int flags = loadedMask;
        requestedTasks = 5;
        if (isReady(flags)) {
            requestedTasks = 0;
            loadingComplete = true;
            setPendingCommand(68);
        }
    }

    public static void handleOptions() {
        if (loadingComplete) {
            loadingComplete = false;
            resetProgress();
            return;
        }
        // Unlike the other two handlers, this one uses input mask 8.
        requestedTasks = 8;
        loadedMask |= 5;
        if (isReady(loadedMask)) {
            requestedTasks = 0;
            loadingComplete = true;
            setPendingCommand(68);
        }
    }

    /**
     * -1 marks stopX and the last event as unset; clearing rawMark drops every earned bit.
     */
    public static final void resetCounters2() {
        rawMark = 0;
        stopX = -1;
        lastEventX = -1;
        combos = 0;
        missCount = 0;
        lastEventTime = -1;
    }

    public static final void saveCounters() {
        rawFlags = rawMark;
    }

    public static final void restoreCounters() {
        rawMark = rawFlags;
    }

    public static final String getStringFor(final int n) {
        // Message strings for n start at index 98.
        return getString(98 + n);
    }

    /**
     * Only ever sets bits; passing false does nothing, so bits are cleared only by resetCounters2
     * or restoreCounters.
     */
    public static final void setFlag(final int n, final boolean b) {
        if (b) {
            rawMark |= n;
        }
    }

    public static boolean isFlagSet(final int n) {
        // True if any bit of n is set, so a mask with several bits passes when just one of them is
        // earned.
        return (n & rawMark) != 0x0;
    }

    /*
     * A MIDlet that keeps the game's shared state in static fields and supplies the fixed-point
     * helpers that draw it: sine lookup, a 3D rotate-and-project pipeline, hashed value noise,
     * particle shapes and save-record encoding. initGame2 sets the sequence constants and startSession
     * resets the camera. updateState then moves a four-phase sequence on by one step per frame, and
     * drawState, called from renderFrame, draws it. Projected drawing works as a pen: drawProjected
     * keeps its last point in cursorX/cursorY2, so every stroke begins with a call that has draw set
     * to false. readRecord and writeRecord must walk the same byte layout for each record name.
     */

    public static boolean busy2;
    public static boolean weatherOn;
    public static int bestScore2;
    public static int[] colorsA;
    public static int[] colorsB;

    /**
     * Scatters count small stars around (x, y). Each offset is the readBits value modulo spread,
     * given a sign by a one-bit read and scaled by scale/256; a raw offset of 300 with scale 128
     * lands 150 pixels out. A spread of zero throws ArithmeticException.
     */
    public static final void drawParticles(int color, int x, int y, int count, int radius, int seed, int spread, int scale) {
        Graphics g;
        (g = graphics).setColor(color);
        for (int n = 0; n < count; ++n) {
            int dx = readBits(seed, 11) % spread;
            if (readBits(seed, 1) == 0) {
                dx = -dx;
            }
            int dy = readBits(seed, 11) % spread;
            if (readBits(seed, 1) == 0) {
                dy = -dy;
            }
            drawStar(g, (dx * scale >> 8) + x, (dy * scale >> 8) + y, radius + readBits(seed, 1));
        }
    }

    /**
     * Builds a rounded blob from three rectangles, with s close to 0.7r. For r = 10, s = 7: a
     * centre bar covers x-7..x+7 and y-10..y+10, and side pieces cover x-10..x-7 and x+7..x+10
     * over y-7..y+7.
     */
    public static final void drawStar(Graphics g, int x, int y, int r) {
        int s = r * 180 >> 8;
        fillRectangle(g, x - s, y - r, s << 1, r << 1);
        fillRectangle(g, x - r, y - s, r - s, s << 1);
        fillRectangle(g, x + s, y - s, r - s, s << 1);
    }

    /**
     * Draws a closed ten-sided outline from the offset tables colorsA/colorsB, each scaled by
     * radius/256. The (k + 1) % 10 index joins the last point back to the first, so both tables
     * need at least ten entries.
     */
    public static final void drawRing(Actor actor) {
        Graphics g = graphics;
        int px = distanceX(actor.x);
        int py = distanceY(actor.y);
        int alpha = actor.strength() * actor.scale >> 8;
        g.setColor(blendColor(0xFFFFFF, layer1EdgeColor, alpha));
        // Radius is three quarters of alpha plus 64, so alpha 128 gives 128 - 32 + 64 = 160, which
        // scales the table offsets by 160/256.
        int radius = alpha - (alpha >> 2) + 0x40;
        for (int k = 0; k < 10; ++k) {
            drawLine(g, px + (colorsA[k] * radius >> 8), py + (colorsB[k] * radius >> 8), px + (colorsA[(k + 1) % 10] * radius >> 8), py + (colorsB[(k + 1) % 10] * radius >> 8));
        }
    }

    /**
     * Draws a circle whose size and colour follow the actor's strength.
     */
    public static final void drawShadow(Actor actor) {
        Graphics g = graphics;
        int level = actor.strength();
        // The tint and shade colours are averaged channel by channel. Masking with 0xFEFEFE before
        // the halving shift stops each channel's low bit from spilling into the channel below, so
        // 0x010203 becomes 0x000101.
        g.setColor(blendColor(0xFFFFFF, ((skyTopColor & 0xFEFEFE) >> 1) + ((skyColor & 0xFEFEFE) >> 1), level));
        // The diameter grows with strength, from 9 at level 0 to 9 + 19 = 28 at level 256.
        int size = 9 + (19 * level >> 8);
        g.drawArc(distanceX(actor.x) - (size >> 1), actor.y + 9 - (size >> 1), size, size, 0, 360);
    }

    /**
     * Updates or draws one particle trail depending on the actor flags
     */
    public static final void drawObject(Actor actor) {
        // sx and sy wobble by up to ±4 pixels as getTickCount advances, since the sine values are
        // multiplied by 4 and shifted down by 16.
        int sx = sin(getTickCount() >> 1) * 4 >> 16;
        int sy = cos(getTickCount() >> 1) * 4 >> 16;
        graphics.setColor(0);
        int px = distanceX(actor.x);
        int py = distanceY(actor.y);
        if ((actor.flags & 1) != 0) {
            // A trail of zero means no earlier position has been stored, so the first frame with
            // flag 1 only records a position and draws nothing.
            if (actor.trail != 0) {
                // Unpacks the stored previous position: the top 16 bits hold x, the low 15 bits
                // hold the size of y, and bit 15 makes that y negative.
                drawTrail(px - sx, py + sy, distanceX(projectX(actor.trail >> 16)), distanceY((actor.trail & 0x8000) != 0 ? -projectX(actor.trail & 0x7FFF) : projectX(actor.trail & 0x7FFF)), 15 * actor.scale >> 12, 0xFFAA00);
            }
            // Packs the current position for the next frame: (x - sx) goes into the upper half,
            // (|y| - sy) is masked to 15 bits, and bit 15 (32768) is set when y is negative.
            actor.trail = unprojectX(actor.x) - sx << 16 | absValue(unprojectX(actor.y)) - sy & 0x7FFF | ((actor.y < 0) ? 32768 : 0);
        }
        if ((actor.flags & 2) != 0) {
            fillRectangle(graphics, px, py, 3 * actor.scale >> 12, 3 * actor.scale >> 12);
        }
        if ((actor.flags & 4) != 0) {
            drawLine(graphics, px - sx, py - sy, px + sx, py + sx);
            drawLine(graphics, px - sx + 1, py - sy + 1, px + sx + 1, py + sx + 1);
        }
    }

    /**
     * Walks from (x0, y0) to (x1, y1) in 8.8 fixed point, taking the larger axis distance as the
     * step count so that no pixel is skipped. Identical endpoints are counted as one step, which
     * avoids dividing by zero.
     */
    public static final void drawTrail(int x0, int y0, int x1, int y1, int width, int color) {
        int steps = maxOf(absValue(x1 - x0), absValue(y1 - y0));
        if (steps == 0) {
            steps = 1;
        }
        int fx = x0 << 8;
        int fy = y0 << 8;
        int stepX = (x1 - x0 << 8) / steps;
        int stepY = (y1 - y0 << 8) / steps;
        int seed = Clock.nextRandom();
        // The first pass shrinks the blob size from about width down to near zero. With width 10
        // over 4 steps the sizes are 9, 7, 4 and 2.
        int alpha = 0xFF00;
        int alphaStep = 0xFF00 / steps;
        for (int s = 0; s < steps; ++s) {
            drawDebris(color, fx >> 8, fy >> 8, 3, alpha * width >> 16, seed);
            fx += stepX;
            fy += stepY;
            alpha -= alphaStep;
        }
        // The second, pale pass reuses the same seed and path but starts at 0x5F00, about 37% of
        // the first pass, giving a thinner core over the coloured trail.
        int alpha2 = 0x5F00;
        int alphaStep2 = 0x5F00 / steps;
        fx = x0 << 8;
        fy = y0 << 8;
        for (int s2 = 0; s2 < steps; ++s2) {
            drawDebris(0xFFFFD5, fx >> 8, fy >> 8, 3, alpha2 * width >> 16, seed);
            fx += stepX;
            fy += stepY;
            alpha2 -= alphaStep2;
        }
    }

    /**
     * Draws count rectangles centred on (x, y). Each side is readBits(seed, 7) scaled by size/256.
     */
    public static final void drawDebris(int color, int x, int y, int count, int size, int seed) {
        Graphics g;
        (g = graphics).setColor(color);
        for (int n = 0; n < count; ++n) {
            int w = readBits(seed, 7) * size >> 8;
            int h = readBits(seed, 7) * size >> 8;
            fillRectangle(g, x - (w >> 1), y - (h >> 1), w, h);
        }
    }

    public static final void drawSprite(Actor actor, int color) {
        // Pushes the drawing point out along the actor's angle. sin is a 16-bit fraction, and
        // scale times strength is taken down by a further 8 bits, giving the >> 24.
        int x = distanceX(actor.x) + (sin(actor.angle) * actor.scale * actor.strength() >> 24);
        int y = distanceY(actor.y) + (cos(actor.angle) * actor.scale * actor.strength() >> 24);
        // The frame index passed on is strength divided by 16.
        drawFrameAt(graphics, color, x, y, actor.strength() >> 4);
    }

    /**
     * Resets the in-memory values behind one record name and does nothing for an unknown name. The
     * first name zeroes the scores, unlocks, bestTime and both codes, and sets bestScore2 to 2;
     * the second clears the input data.
     */
    public final void resetRecord(String s) {
        if (s.equals("stuntman2gd")) {
            busy2 = false;
            resetCells();
            resetCellTargets();
            bestTime = 0;
            bestScore2 = 2;
            codeA = 0;
            codeB = 0;
        } else if (s.equals("gamefile")) {
            clearInputs();
        }
    }

    /**
     * Resets both records before saving them, so a fresh store holds the default values. If the
     * order were reversed, whatever was in memory would be written.
     */
    public final void initRecords() {
        resetRecord("stuntman2gd");
        resetRecord("gamefile");
        saveRecord("stuntman2gd");
        saveRecord("gamefile");
    }

    /**
     * Decodes the first record name as little-endian 32-bit ints after the frame byte data and a
     * busy2 flag byte. Then come 27 entries of 14 bytes each (int, int, flag, int, flag) and four
     * trailing ints. That is 1 + 378 + 16 = 395 bytes after the frame data. Returns the index just
     * past the last byte read, or 0 for an unknown name.
     */
    public final int readRecord(String s, byte[] bs, int i) {
        if (s.equals("stuntman2gd")) {
            i = applyFrameByte(bs, i);
            busy2 = bs[i++] != 0;
            for (int i1 = 0; i1 < 27; ++i1) {
                // Java bytes are signed, so each shifted byte is masked to stop sign extension.
                // Bytes 0x10, 0x27, 0, 0 decode to 10000, and a byte of 0xFF counts as 255, not
                // -1.
                bonusScores[i1] = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
                bonusTable[i1] = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
                bonusFlagsA[i1] = bs[i++] != 0;
                bonusTimes[i1] = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
                bonusFlagsB[i1] = bs[i++] != 0;
            }
            bestTime = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            bestScore2 = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            codeA = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            codeB = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            return i;
        }
        if (s.equals("gamefile")) {
            return deserializeInputs(bs, i);
        }
        return 0;
    }

    /**
     * Must write exactly the fields, order and widths that readRecord decodes, because readRecord
     * walks the bytes by position alone. It returns the next free index, or 0 for an unknown name.
     */
    public final int writeRecord(String s, byte[] bs, int i) {
        if (s.equals("stuntman2gd")) {
            i = writeFrameByte(bs, i);
            bs[i++] = (byte) (busy2 ? 1 : 0);
            for (int i1 = 0; i1 < 27; ++i1) {
                // The inner writeInt runs first, so bonusScores comes before bonusTable, matching
                // the read order.
                i = writeInt(bs, writeInt(bs, i, bonusScores[i1]), bonusTable[i1]);
                bs[i++] = (byte) (bonusFlagsA[i1] ? 1 : 0);
                i = writeInt(bs, i, bonusTimes[i1]);
                bs[i++] = (byte) (bonusFlagsB[i1] ? 1 : 0);
            }

            // The nesting writes bestTime, bestScore2, codeA and codeB in that order.
            i = writeInt(bs, writeInt(bs, writeInt(bs, writeInt(bs, i, bestTime), bestScore2), codeA), codeB);
            return i;
        }
        if (s.equals("gamefile")) {
            return serializeInputs(bs, i);
        }
        return 0;
    }

    public static final void initGame2() {
        // Both actors are created only on the first call, and later calls reuse them.
        if (hoverTile == null) {
            hoverTile = new Actor();
            debrisTarget = new Actor();
        }
        // The camera values are 16.16 fixed point (callers shift by 16): 328 and 106 pixels to
        // start, 216 and 120 as limits, and 2.75 pixels per frame. At that speed phase 0 covers
        // the 112 pixels from 328 to 216 in 41 frames.
        cameraBaseX = 0x01480000;
        cameraBaseY = 0x006A0000;
        cameraMinY = 0x00D80000;
        cameraMaxY =  0x00780000;
        cameraSpeed = 0x0002C000;
        enemyCount3 = 0x00001C28;
        comboBonus = 0x000005A1;
        dropSpeedY = 0xFFFFF1EC;
        // An angle of -1 marks that no target is active. spawnTarget sets it to 30, and
        // updateState sets -1 again when the target is removed.
        hoverTile.angle = -1;
        // This radius is the half-width of the square hit box that updateState checks against the
        // track point.
        hoverTile.radius = projectX(layerIds[30]);
        canDrop = isLost = hasHover = false;
        debrisFalling = false;
    }

    /**
     * Every session starts in phase 0 at the base camera position. A lost session also disables
     * the drop, so phase 1 runs the target sequence instead of skipping straight to phase 2.
     */
    public static final void startSession(boolean lost) {
        cameraX3 = cameraBaseX;
        cameraY2 = cameraBaseY;
        Main.isLost = lost;
        canDrop = !lost;
        phase = 0;
    }

    /**
     * Acts only on a lost session: it jumps to phase 2 and cancels any active target.
     */
    public static final void finishRound2() {
        if (isLost) {
            phase = 2;
            hasHover = false;
        }
    }

    /**
     * Does nothing while a target is active. Otherwise it turns the camera's pixel position into
     * world space, flipping y against 320, and places the target there.
     */
    public static final void spawnTarget() {
        if (!hasHover) {
            hoverTile.angle = 30;
            int x = (cameraX3 >> 16) + negDistanceX();
            int y = (cameraY2 >> 16) + negDistanceY();
            hoverTile.x = projectX(x);
            hoverTile.y = projectX(320 - y);
            hasHover = true;
        }
    }

    public static final void updateState() {
        // Yaw and roll swing by ±64 of the 512 angle steps (about ±45°), because sin is shifted
        // down by 10, while pitch turns 3 steps every frame.
        setRotation(sin(frameCounter) >> 10, frameCounter * 3, cos(frameCounter) >> 10);
        // Phase 0 moves the camera left until it reaches cameraMinY, clamps it there and enters
        // phase 1.
        if (phase == 0) {
            cameraX3 -= cameraSpeed;
            if (cameraX3 <= cameraMinY) {
                cameraX3 = cameraMinY;
                phase = 1;
            }
            return;
        }
        if (phase == 1) {
            // When drops are enabled, phase 1 is skipped at once.
            if (canDrop) {
                phase = 2;
                return;
            }
            if (hasHover) {
                int comboBonus = Main.comboBonus;
                int dropSpeedY = Main.dropSpeedY;
                // Each frame the active target moves by comboBonus on x and by dropSpeedY (a
                // negative value, -3604) on y.
                hoverTile.x += comboBonus;
                hoverTile.y += dropSpeedY;
                int dist = absValue(hoverTile.x - posX[effectSlotA]);
                int distY = absValue(hoverTile.y - posY[effectSlotA]);
                // A hit needs both axis distances to be inside the radius. It awards 20 progress
                // when a link is pending and 10 otherwise, then removes the target with a burst.
                if (dist < hoverTile.radius && distY < hoverTile.radius) {
                    hoverTile.angle = -1;
                    hasHover = false;
                    addProgress(hasPendingLink ? 20 : 10);
                    Actor.setBox(hoverTile.x, hoverTile.y, 0, 7, 10, 10);
                } else if (posY[effectSlotA] > hoverTile.y) {
                    hoverTile.angle = -1;
                    hasHover = false;
                    Actor.setBox(hoverTile.x, hoverTile.y, 0, 7, 10, 10);
                }
            }
            // New targets keep appearing until progress reaches 100.
            if (!hasHover && progress < 100) {
                spawnTarget();
            }
            return;
        }
        if (phase == 2) {
            // Phase 2 moves the camera diagonally. x stops at cameraMaxY, and y has no clamp until
            // its pixel value falls below -66.
            cameraX3 -= cameraSpeed;
            cameraY2 -= cameraSpeed;

            if (cameraX3 <= cameraMaxY) {
                cameraX3 = cameraMaxY;
            }
            if ((cameraY2 >> 16) < -66) {
                // A lost session goes back to phase 0 with isLost cleared. canDrop is still false,
                // so the next pass runs the target sequence in phase 1.
                if (isLost) {
                    phase = 0;
                    isLost = false;
                    return;
                }
                // Otherwise debrisTarget is placed above the track in the same flipped y space
                // that spawnTarget uses, and phase 3 starts.
                int y = (cameraY2 >> 16) + negDistanceY();
                debrisTarget.x = posX[effectSlotA];
                debrisTarget.y = projectX(320 - y);
                phase = 3;
            }
            return;
        }
        if (phase == 3) {
            // In phase 3 debrisTarget falls by enemyCount3 each frame and follows the track on x.
            // Whenever it comes within fixedCode of the segment height it is snapped to that
            // height plus fixedCode.
            debrisTarget.y -= enemyCount3;
            debrisTarget.x = posX[effectSlotA];
            int floor = evalSegmentAt(0, debrisTarget.x);
            int dist;
            if ((dist = absValue(debrisTarget.y - floor)) < fixedCode) {
                debrisTarget.y = floor + fixedCode;
            }
            // debrisFalling latches, so endRound is called only once and never after the game has
            // ended.
            if (!ended && !debrisFalling && posY[effectSlotA] > debrisTarget.y) {
                debrisFalling = true;
                endRound();
            }
        }
    }

    public static final void drawState() {
        Graphics g;
        (g = graphics).setColor(0);
        drawVehicle();
        if (hasHover) {
            int px = distanceX(hoverTile.x);
            int py = distanceY(hoverTile.y);
            g.setColor(0xFF0000);
            g.fillArc(px - 3, py - 3, 6, 6, 0, 360);
            return;
        }
        if (phase >= 3) {
            g.setColor(0);
            int x = distanceX(debrisTarget.x) - debrisWidth / 2;
            int y = distanceY(debrisTarget.y);
            int row = y - debrisHeight / 2;
            // Stacks outline rectangles upward from the debris until the top edge passes -22. Each
            // one is shifted sideways by smoothNoise (amp 4, octave 6), which sways it by 0 to 15
            // pixels.
            while (row > -22) {
                // cursorX also holds the pen of drawProjected. Writing it here is harmless only
                // because drawVehicle has already finished its strokes for this frame.
                cursorX = smoothNoise((posX[effectSlotA] >> 10) + (row >> 1), 4, 6);
                g.drawRect(x - cursorX, row, debrisWidth, debrisHeight);
                row -= debrisHeight;
            }
            if (debrisFalling) {
                drawFrame(g, 34, x - smoothNoise((posX[effectSlotA] >> 10) + (y - 22 >> 1), 4, 6), y - 22);
            }
        }
    }

    public static final void drawVehicle() {
        int angle;
        // Eight filled circles along the x axis form the body, each with a radius given in the
        // same ×256 units that transformPoint produces.
        drawSphere(-22, 3, 0, 13824);
        drawSphere(-14, 3, 0, 17408);
        drawSphere(-5, 3, 0, 17920);
        drawSphere(0, 4, 0, 16384);
        drawSphere(8, 4, 0, 14336);
        drawSphere(15, 4, 0, 11776);
        drawSphere(20, 4, 0, 9216);
        drawSphere(23, 4, 0, 6656);

        // Each drawProjected call with false moves the pen and each true call draws a line from
        // the previous point, so the calls form separate polylines.
        drawProjected(-20, 16, 8, false);
        drawProjected(-22, 24, 13, true);
        drawProjected(-20, 16, -8, false);
        drawProjected(-22, 24, -13, true);
        drawProjected(8, 16, 8, false);
        drawProjected(9, 24, 13, true);
        drawProjected(8, 16, -8, false);
        drawProjected(9, 24, -13, true);
        drawProjected(-31, 21, 13, false);
        drawProjected(-27, 24, 13, true);
        drawProjected(16, 24, 13, true);
        drawProjected(-31, 21, -13, false);
        drawProjected(-27, 24, -13, true);
        drawProjected(16, 24, -13, true);
        drawProjected(8, -10, 0, false);
        drawProjected(70, -7, 0, true);
        drawProjected(28, 0, 0, false);
        drawProjected(40, -5, 0, true);
        drawProjected(70, -5, 0, true);
        drawProjected(72, 1, 0, true);
        drawProjected(74, 1, 0, true);
        drawProjected(73, -5, 0, true);
        drawProjected(76, -13, 0, true);
        drawProjected(74, -13, 0, true);
        drawProjected(70, -7, 0, true);
        drawProjected(-1, -13, 0, false);
        drawProjected(-1, -20, 0, true);
        drawProjected(1, -20, 0, true);
        drawProjected(1, -13, 0, true);
        drawProjected(0, -13, -1, false);
        drawProjected(0, -20, -1, true);
        drawProjected(0, -20, 1, true);
        drawProjected(0, -13, 1, true);
        // Three spokes of length 55 spin around (0, -20, -3). Adding 170 steps is about a third of
        // the 512-step circle, so they sit roughly 120° apart.
        angle = frameCounter * 50;
        drawProjected(0, -20, 0, false);
        drawProjected(55 * cos(angle) >> 16, -20, -3 + (55 * sin(angle) >> 16), true);
        angle += 170;
        drawProjected(0, -20, 0, false);
        drawProjected(55 * cos(angle) >> 16, -20, -3 + (55 * sin(angle) >> 16), true);
        angle += 170;
        drawProjected(0, -20, 0, false);
        drawProjected(55 * cos(angle) >> 16, -20, -3 + (55 * sin(angle) >> 16), true);
        // A bar of half-length 11 centred at (72, -6) turns with the last spoke's angle.
        drawProjected(72 + (11 * sin(angle) >> 16), -6 + (11 * cos(angle) >> 16), 0, false);
        drawProjected(72 - (11 * sin(angle) >> 16), -6 - (11 * cos(angle) >> 16), 0, true);
    }

    /**
     * Takes the angle in degrees. toRadians turns it into 512-step units, and the long product
     * keeps value × sin from overflowing before the shift by 16.
     */
    public static final int mulSin(int angle, int value) {
        return (int) ((long) sin(toRadians(angle)) * value >> 16);
    }

    public static final int mulCos(int angle, int value) {
        // Adds 90 degrees, so the cosine reuses the sine path.
        return mulSin(angle + 90, value);
    }

    public static final int cos(int angle) {
        // 128 steps are a quarter turn of the 512-step circle.
        return sin(angle + 128);
    }

    /**
     * Masking with 0x1FF wraps any angle, negative ones included, into 0..511; -1 becomes 511 and
     * returns -sinTable[0]. Each quarter then mirrors or negates the table: 200 reads sinTable[55]
     * and 300 reads -sinTable[44].
     */
    public static final int sin(int angle) {
        int index;
        if ((index = (angle & 0x1FF)) < 128) {
            return sinTable[index];
        }
        if (index < 256) {
            return sinTable[255 - index];
        }
        if (index < 384) {
            return -sinTable[index - 256];
        }
        return -sinTable[511 - index];
    }

    /**
     * Multiplies by 5825/4096 (about 1.422, close to 512/360), so 90 becomes 127 steps.
     */
    public static final int toRadians(int angle) {
        return angle * 5825 >> 12;
    }

    public static final void setRotation(int yaw, int pitch, int roll) {
        // Sines are cut to 8 fractional bits, making each product a 16-bit fraction. The triple
        // products drop 8 bits in between, and rot20 is shifted up by 8 to match, so every entry
        // treats 65536 as one.
        int sy = sin(yaw) >> 8;
        int cy = cos(yaw) >> 8;
        int sp = sin(pitch) >> 8;
        int cp = cos(pitch) >> 8;
        int sr = sin(roll) >> 8;
        int cr = cos(roll) >> 8;
        rot00 = cp * cr;
        rot10 = -cp * sr;
        rot20 = sp << 8;
        rot01 = (sy * sp >> 8) * cr + cy * sr;
        rot11 = (-sy * sp >> 8) * sr + cy * cr;
        rot21 = -sy * cp;
        rot02 = (-cy * sp >> 8) * cr + sy * sr;
        rot12 = (cy * sp >> 8) * sr + sy * cr;
        rot22 = cy * cp;
    }

    public static void transformPoint(int x, int y, int z) {
        // With entries near 65536 and a shift by 8, the result is the input coordinate scaled by
        // 256.
        transformedX = (rot00 * x >> 8) + (rot01 * y >> 8) + (rot02 * z >> 8);
        transformedY = (rot10 * x >> 8) + (rot11 * y >> 8) + (rot12 * z >> 8);
        transformedZ = (rot20 * x >> 8) + (rot21 * y >> 8) + (rot22 * z >> 8);
    }

    public static final void drawProjected(int x, int y, int z, boolean draw) {
        transformPoint(x, y, z);
        // Adds a depth of 350 units (350 × 256) to push points in front of the viewer. A rotated
        // depth of -350 would divide by zero.
        transformedZ += 89600;
        // Perspective comes out as 256·x/(z + 350) plus the camera pixel offset; for example x =
        // 70 at z = 0 lands 51 pixels right of the camera.
        int sx = (transformedX << 8) / transformedZ + (cameraX3 >> 16);
        int sy = (transformedY << 8) / transformedZ + (cameraY2 >> 16);
        if (draw) {
            drawLine(graphics, sx, sy, cursorX, cursorY2);
        }
        cursorX = sx;
        cursorY2 = sy;
    }

    /**
     * Projects the centre like drawProjected. d is half the projected distance between the centre
     * and a point r further along x, and it is used as the circle's diameter. For r = 16384 at the
     * centre, (16384 << 8) / 89600 gives 46, so d = 23.
     */
    public static final void drawSphere(int x, int y, int z, int r) {
        transformPoint(x, y, z);
        transformedZ += 89600;
        int cx = (transformedX << 8) / transformedZ;
        int cy = (transformedY << 8) / transformedZ + (cameraY2 >> 16);
        int d = (transformedX + r << 8) / transformedZ - cx >> 1;
        int px = cx + (cameraX3 >> 16);
        graphics.fillArc(px - (d >> 1), cy - (d >> 1), d, d, 0, 360);
    }

    public static final int hash(int n) {
        // Integer overflow wraps by Java's rules, and the final mask keeps the result
        // non-negative.
        return ((n ^ 0xDEECE66D) * -554899859 + 11) & 0x7FFFFFFF;
    }

    /**
     * Lattice points are 2^(octave + 1) apart and hold hash bytes shifted right by amp; the value
     * between them is linear. With octave 6 and amp 4 the spacing is 128 and the values run from 0
     * to 15.
     */
    public static final int valueNoise(int x, int amp, int octave) {
        octave += 1;
        int mask = (1 << octave) - 1;
        int v0 = (hash(x >> octave) & 0xFF) >> amp;
        int v1 = (hash((x >> octave) + 1) & 0xFF) >> amp;
        return v0 + (((v1 - v0) * (x & mask)) >> octave);
    }

    /**
     * Same lattice as valueNoise, but with cosine easing. frac maps the cell onto 0..255 angle
     * steps, so (cos + 65535) >> 17 falls from about 1 to 0 and the result moves from v0 to v1.
     * octave must be at most 7, or the shift count 8 - octave goes negative.
     */
    public static final int smoothNoise(int x, int amp, int octave) {
        octave += 1;
        int mask = (1 << octave) - 1;
        int frac = (x & mask) << 8 - octave;
        int v0 = (hash(x >> octave) & 0xFF) >> amp;
        int v1 = (hash((x >> octave) + 1) & 0xFF) >> amp;
        return v1 + (((cos(frac) + 65535) * (v0 - v1)) >> 17);
    }

    /**
     * Treats the input as rows of 128 noise samples. The row is picked from y's lattice cell and
     * mixed linearly with the next row (+128), while x is blended inside valueNoise.
     */
    public static final int noiseOctave(int x, int y, int amp, int octave) {
        int base = (y >> octave << 7) + x;
        int mask = (1 << octave) - 1;
        int v0 = valueNoise(base, amp, octave);
        int v1 = valueNoise(base + 128, amp, octave);
        return v0 + (((v1 - v0) * (y & mask)) >> octave);
    }

    /**
     * The two-dimensional form of smoothNoise, using cosine easing between the two rows.
     */
    public static final int smoothNoiseOctave(int x, int y, int amp, int octave) {
        int base = (y >> octave << 7) + x;
        int mask = (1 << octave) - 1;
        int frac = (y & mask) << 8 - octave;
        int s0 = smoothNoise(base, amp, octave);
        int s1 = smoothNoise(base + 128, amp, octave);
        return s1 + (((cos(frac) + 65535) * (s0 - s1)) >> 17);
    }

    /**
     * Draws a one-pixel-wide column about count pixels long, going downward. A pixel is kept when
     * the random high byte beats the running threshold, so the column thins out towards the
     * bottom. With count 4 the thresholds are 0, 16320, 32640 and 48960.
     */
    public static final void drawSparkle(Graphics g, int x, int y, int count) {
        if (count <= 0) {
            return;
        }
        int step = 65280 / count;
        int i = 0;
        while (i < 65280) {
            if ((Clock.nextRandom() & 0xFF00) > i) {
                fillRectangle(g, x, y, 1, 1);
            }
            ++y;
            i += step;
        }
    }

    public static final void renderFrame(int height) {
        drawPacked(15728960L);
        // Reset at the start of each frame. The link is opened only if drawing raised this count
        // above zero.
        pendingLinks = 0;
        viewHeight = height;
        // A non-zero height clips that many rows off the bottom of the screen.
        if (viewHeight != 0) {
            setClipRect(graphics, 0, 0, screenWidth, screenHeight - viewHeight);
        }
        drawScene();

        if (isLost || canDrop) {
            drawState();
        }
        // The view offsets are recorded before the item and track passes that follow.
        viewX = negDistanceX();
        viewY = negDistanceY();
        // Items are drawn in two passes, one behind the track and one in front of it, so this
        // order sets the layering.
        drawItems(false);
        drawTrack();
        drawItems(true);
        drawCharacter(effectSlotA, effectSlotB, activeIndex, maxLevel);
        drawSpecialTiles();
        if (pairSlot != -1) {
            drawCharacter(pairSlot, bossHealth, pairTail, terrainType);
        }
        if (pendingLinks > 0) {
            drawWaterColumns();
        }
        drawSprites();
        Actor.drawAll();
        if (weatherOn) {
            updateStars(camX >> 8, scrollOffset >> 10);
        }
        drawMountains();
        if (hasWarning) {
            drawScreenBorders();
        }
        spawnDust(effectSlotA, 5000);
        spawnDust(activeIndex, 5000);
        spawnDust(effectSlotB, 5000);
        popTransform();
    }

    public static int findTrackSegment(int i) {
        // Maps the track point to a column 22 pixels wide, clamped to the valid columns, and
        // accepts only columns of kind 7. It returns the column when the point's screen y is below
        // that column's stored height minus the scroll, and -1 otherwise.
        int segment = clampValue(unprojectX(posX[i]) / 22, 0, columnCount - 1);
        byte kind;
        if ((kind = byteTable[segment]) != 7) {
            return -1;
        }
        int slot = slotY(i, fixedDivInt(-3, 10), 0);
        slot = distanceY(slot);
        int y = soundIds[segment] - negDistanceY();
        if (slot > y) {
            return segment;
        }
        return -1;
    }

    /**
     * Emits three dust particles near a track point that findTrackSegment accepts, spread up to
     * range horizontally and up to 2000 vertically.
     */
    public static void spawnDust(int i, int range) {
        int segment;
        if ((segment = findTrackSegment(i)) == -1) {
            return;
        }
        int x = posX[i];
        int y = 119156 - projectX(soundIds[segment]) - 2000;
        Actor.emitDust(x + Clock.nextRandom() % range, y + Clock.nextRandom() % 2000);
        Actor.emitDust(x + Clock.nextRandom() % range, y + Clock.nextRandom() % 2000);
        Actor.emitDust(x + Clock.nextRandom() % range, y + Clock.nextRandom() % 2000);
    }

    /*
     * Renders a side-scrolling scene from static state shared by every method: a particle layer, a
     * 240x128 sky-and-hill image kept up to date one column at a time, colour bands above the horizon,
     * ground tiles from per-column type and height arrays, far silhouettes, items and sprites. viewX
     * and viewY place the world on screen; camX drives the sky image. drawTrack sets firstColumn
     * and endColumn, and drawSpecialTiles narrows and reuses them, so it must run after drawTrack in a
     * frame. initSkyBuffer creates backGC and must run before drawScene or scrollSkyBuffer.
     */
    /**
     * Every field is static, so the draw methods read camera, track and theme state directly instead
     * of taking it as parameters.
     */

    public static boolean alarmActive;
    public static int boardColor;
    public static int trackColor;

    // Moves and draws the background particles: dots when boardType is 2, slanted streaks otherwise.
    public static final void updateStars(int scrollDX, int scrollDY) {
        Graphics g = graphics;
        boolean isStarry = boardType == 2;
        g.setColor(isStarry ? 0xFFFFFF : 0x99AAEE);
        // One seed per frame shared by all particles; the running shift below makes each particle
        // use different bits of it.
        int seed = Clock.nextRandom();
        int shift = 0;
        int i = cellSeeds.length;
        while (--i >= 0) {
            int star;
            // A zero entry is seeded from Clock.nextRandom() on first use.
            if ((star = cellSeeds[i]) == 0) {
                star = Clock.nextRandom();
            }
            // Adds two 2-bit values per particle and masks to 0..31, a valid int shift; e.g. shift
            // 30 with seed&3 = 2 and star&3 = 1 gives 33 & 31 = 1.
            shift = shift + (seed & 3) + (star & 3) & 0x1f;
            int mix = seed ^ seed << shift;
            int moved;
            if (isStarry) {
                // Dots add 1 to 4 to the y half and subtract mix % 3 + 1 from the x half; that is
                // -1 to 3, because % keeps the sign of a negative mix. A carry out of the low half
                // only nudges x.
                moved = star + ((mix >> 3 & 3) + 1) - (mix % 3 + 1 << 16);
            } else {
                // Streaks fall faster: y grows by 32 to 39 per frame and x shrinks by 0 to 7 (mix
                // & 0x70000).
                moved = star + (32 + (mix & 7)) - (mix & 0x70000);
            }
            // Even entries are layer 0 and odd ones layer 1; layer 1 gets half the scroll and, as
            // dots, a 2x2 size.
            int layer = i & 1;
            int a;
            // Java % can be negative, so 240 is added back; e.g. -5 % 240 = -5, which becomes 235.
            if ((a = ((moved >> 16) - (scrollDX >> layer)) % 240) < 0) {
                a = 240 + a;
            }
            int b;
            if ((b = ((moved & 0xffff) + (scrollDY >> layer)) % 320) < 0) {
                b = 320 + b;
            }
            if (isStarry) {
                fillRectangle(g, a, b, layer + 1, layer + 1);
            } else {
                drawLine(g, a, b, a - 2, b + 3);
            }
            // The unwrapped value is kept, so wrapping to the screen happens only when drawing.
            cellSeeds[i] = moved;
        }
    }

    /**
     * Fills all land columns first and then draws the edge frames, so frames overlay the fills.
     * Columns are 22 px wide, starting one left of viewX / 22, 13 in all; e.g. viewX = 100 gives
     * columns 3..15, with column 3 at x = -34.
     */
    public static final void drawTrack() {
        final Graphics g = Main.graphics;
        final int length = Main.columnCount;
        Main.firstColumn = viewX / 22 - 1;
        endColumn = Main.firstColumn + 11 + 2;
        for (int col = Main.firstColumn; col < endColumn; col++) {
            // Off-track columns read the height that clampValue gives; itemID is read only when
            // clampValue returns col unchanged and stays 0 otherwise.
            final int tile = Main.clampValue(col, 0, length - 1);
            byte itemID = 0;
            if (col == tile) {
                itemID = byteTable[tile];
            }
            int yOffset;
            // Columns whose surface is 320 or more below viewY are skipped.
            if ((yOffset = soundIds[tile] - viewY) < 320) {
                final int x = col * 22 - viewX;
                if (itemID != 7) {
                    g.setColor(boardColor);
                    // Types 2, 3, 5 and 6 start their fill 22 px lower.
                    if (itemID >= 2 && itemID <= 6 && itemID != 4) {
                        yOffset += 22;
                    }
                    fillRectangle(g, x, yOffset + 22, 22, 320 - (yOffset - 22));
                } else {
                    // A water column gets only a 6-px dark strip ending at its surface here;
                    // drawSpecialTiles draws its body.
                    g.setColor(0x192C2D);
                    fillRectangle(g, x, yOffset - 5, 22, 6);
                    pendingLinks++;
                }
            }
        }
        for (int col = Main.firstColumn; col < endColumn; col++) {
            final int tile = Main.clampValue(col, 0, length - 1);
            byte iID = 0;
            if (col == tile) {
                iID = byteTable[tile];
            }
            int y;
            // Off-track columns alternate between 0 and 1 px of y offset (col & 1); water is
            // skipped.
            if (iID != 7 && (y = soundIds[tile] - viewY + (col != tile ? col & 1 : 0)) <= 320) {
                final int x = col * 22 - viewX;
                // The last argument is iID >> 2: 1 for types 4 to 6, 0 below 4.
                drawFrameAt(g, Main.tileFrame(iID), x - 3, y, iID >> 2);
            }
        }
    }

    // Draws the water tiles (type 7) and redraws the land tiles on both sides of them.
    public static final void drawSpecialTiles() {
        final Graphics g = Main.graphics;
        // Keeps the range drawTrack left, clamped so every byteTable and soundIds index is in
        // bounds.
        Main.firstColumn = Main.maxOf(Main.firstColumn, 0);
        endColumn = Main.minOf(endColumn, columnCount);
        for (int col = Main.firstColumn; col < endColumn; col++) {
            final byte t = Main.byteTable[col];
            final short height = Main.soundIds[col];
            if (t == 7) {
                g.setColor(0x5A8490);
                // The water body starts 22 px below the surface.
                fillRectangle(g, col * 22 - viewX, height - viewY + 22, 22, 320 - (height - viewY - 22));
            }
        }
        // A second pass, so water and neighbour frames sit on top of all the fills from the first
        // pass.
        for (int col = Main.firstColumn; col < endColumn; col++) {
            byte iID;
            if ((iID = Main.byteTable[col]) == 7) {
                final short height = Main.soundIds[col];
                drawFrameAt(g, Main.tileFrame(iID), col * 22 - viewX - 3, height - viewY, iID >> 2);
                int left = col - 1;
                int right = col + 1;
                // Land neighbours are drawn again so their frames overlap the water fill; they are
                // bounds-checked against the track, not against firstColumn..endColumn.
                if (left >= 0 && byteTable[left] != 7) {
                    short leftHeight = soundIds[col - 1];
                    Main.drawFrameAt(g, Main.tileFrame(byteTable[left]), left * 22 - viewX - 3, leftHeight - viewY, byteTable[left] >> 2);
                }
                if (right < columnCount && byteTable[right] != 7) {
                    short rightHeight = soundIds[right];
                    Main.drawFrameAt(g, Main.tileFrame(byteTable[right]), right * 22 - viewX - 3, rightHeight - viewY, byteTable[right] >> 2);
                }
            }
        }
    }

    /**
     * Type 7 maps to frame 36; other types map to 37 + 4 * boardType + type, with types above 3
     * folded down by 3, so 1 and 4 share a frame. E.g. boardType 1, type 5 gives 37 + 4 + 2 = 43.
     */
    public static final int tileFrame(int type) {
        if (type != 7) {
            if (type > 3) {
                type -= 3;
            }
            return 37 + (boardType << 2) + type;
        }
        return 36;
    }

    /**
     * Repaints the whole sky image around the current camera. The 241 calls cover world columns
     * -1..239 at the same x, so colIdx ends at 240 (seam at 0) and lastCameraX matches camX.
     */
    public static final void initSkyBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(240, 128);
            backGC = backBuffer.getGraphics();
        }
        colIdx = -1;
        lastCameraX = camX;
        skyScrollRight = false;
        int xx = 241;
        while (--xx >= 0) {
            Main.drawTerrain(backGC, colIdx, colIdx, 128);
            colIdx++;
        }
    }

    public static final void drawScene() {
        // With theme 1 and weatherOn, a frame where the low 7 bits of Clock.nextRandom() are zero draws
        // nothing and only calls setFillColor(horizonColor).
        if (boardType == 1 && weatherOn && (Clock.nextRandom() & 0x7F) == 0) {
            setFillColor(horizonColor);
            return;
        }
        final Graphics g = Main.graphics;
        final int horizY = 90 + (scrollOffset >> 14);
        // Brings the image up to date before the seam position is read.
        Main.scrollSkyBuffer();
        int wx;
        // Keeps the seam in 0..239 when colIdx is negative.
        if ((wx = colIdx % 240) < 0) {
            wx += 240;
        }
        // The sky buffer wraps around, so it is drawn in two pieces.
        Main.saveClip(g);
        // Anchor 0 is TOP|LEFT. This places buffer columns 0..wx-1 at x 240-wx..239; the next draw
        // puts wx..239 at x 0..239-wx. E.g. wx = 100: columns 100..239 at x 0..139, then 0..99 at
        // x 140..239. After a leftward scroll both pieces shift one px left.
        g.drawImage(Main.backBuffer, 240 - wx - (skyScrollRight ? 1 : 0), horizY, 0);
        Main.setClipRect(g, 0, 0, 240 - wx + 1, 320 - viewHeight);
        g.drawImage(Main.backBuffer, -wx - (skyScrollRight ? 1 : 0), horizY, 0);
        Main.restoreClip(g);
        g.setColor(layer5Color);
        // Fills below the image with layer5Color; maxOf keeps the top at 0 or lower when the
        // horizon is high.
        Main.fillRectangle(g, 0, Main.maxOf(0, horizY + 128), 240, 320 - Main.maxOf(0, horizY + 70));
        Main.drawHorizon(horizY);
    }

    // Renders the sky buffer columns that the camera has moved past since the last call.
    public static final void scrollSkyBuffer() {
        int scroll;
        // The arithmetic shift rounds down, so a move back of even 1 unit gives scroll -1.
        if ((scroll = camX - lastCameraX >> 13) != 0) {
            final boolean dir = scroll > 0;
            int n = Main.absValue(scroll);
            while (--n >= 0) {
                // On a change of direction the first step redraws the column at the current colIdx
                // instead of advancing.
                if (skyScrollRight == dir) {
                    Main.colIdx += dir ? 1 : -1;
                } else {
                    skyScrollRight = dir;
                }
                // Moving left, the new column is world colIdx - 240, one buffer width behind,
                // which lands in the same slot colIdx % 240.
                final int startWorldX = dir ? colIdx : colIdx - 240;
                int wx;
                if ((wx = colIdx % 240) < 0) {
                    wx += 240;
                }
                Main.drawTerrain(backGC, startWorldX, wx, 128);
            }
            // Moves lastCameraX by exactly scroll * 8192 and keeps the remainder; e.g. a change of
            // 20000 gives scroll 2 and remainder 3616, so lastCameraX becomes the old value plus
            // 16384.
            lastCameraX = camX - (camX - lastCameraX & 0x1fff);
        }
    }

    // Draws one background column: the sky gradient, then the hill layers of the current theme.
    public static final void drawTerrain(Graphics g, int worldX, int x, int height) {
        // Sky takes 141/256 of the column; for height 128 that is 70 rows of sky and 58 below.
        final int skyH = height * 141 >> 8;
        final int belowH = height - skyH;
        // Same as the boardType 0 path below, except that the first fill is skyH tall instead of
        // height.
        if (boxDirty) {
            drawGradient(g, worldX, x, skyH);
            // Noise sum scaled by 1.5 * skyH / 256, lowered by skyH / 4, capped at skyH, then
            // raised by another noise term.
            int ridge = Main.minOf(skyH - ((smoothNoise(worldX, 1, 4) + smoothNoise(worldX, 5, 2) + valueNoise(worldX, 5, 2)) * (skyH + (skyH >> 1)) >> 8) + (skyH >> 2),
                    skyH) - smoothNoise(worldX, 5, 3);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, Main.minOf(ridge, skyH), 1, skyH);
            // Starts below skyH by a quarter of how far the ridge rises above it.
            int y = skyH + (skyH - Main.minOf(ridge, skyH) >> 2);
            g.setColor(layer1EdgeColor);
            Main.drawSparkle(g, x, ridge, y - ridge >> 1);
            if (y < skyH) {
                y = skyH;
            }
            int grd = 0xFF0000;
            // 0xFF0000 divided by the row count is a 16.16 step, so grd >> 16 falls from 255
            // toward 0 over the upper band.
            final int grad = 0xFF0000 / (skyH + (belowH >> 1) - y);
            for (; y < skyH + (belowH >> 1); y++) {
                // Weight is that ramp minus noise, floored at 0.
                int weight = (grd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                // Upper band mixes layer1Color with a 130-weighted blend of layer3Color and
                // layer1Color.
                g.setColor(Main.blendColor(Main.blendColor(layer3Color, layer1Color, 130), layer1Color, weight));
                Main.fillRectangle(g, x, y, 1, 1);
                grd -= grad;
            }
            // The lower band restarts the ramp over the rows left down to height.
            int lowerGrd = 0xFF0000;
            final int lowerGrad = 0xFF0000 / (height - y);
            for (; y < height; y++) {
                int weight = (lowerGrd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(layer3Color, Main.blendColor(layer3Color, layer1Color, 130), weight));
                Main.fillRectangle(g, x, y, 1, 1);
                lowerGrd -= lowerGrad;
            }
            return;
        }
        drawGradient(g, worldX, x, skyH);
        // Theme 0: same hills as the boxDirty path, with the first fill height-tall.
        if (boardType == 0) {
            int ridge = Main.minOf(skyH - ((smoothNoise(worldX, 1, 4) + smoothNoise(worldX, 5, 2) + valueNoise(worldX, 5, 2)) * (skyH + (skyH >> 1)) >> 8) + (skyH >> 2),
                    skyH) - smoothNoise(worldX, 5, 3);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, Main.minOf(ridge, skyH), 1, height);
            int y = skyH + (skyH - Main.minOf(ridge, skyH) >> 2);
            g.setColor(layer1EdgeColor);
            Main.drawSparkle(g, x, ridge, y - ridge >> 1);
            if (y < skyH) {
                y = skyH;
            }
            int grd = 0xFF0000;
            final int grad = 0xFF0000 / (skyH + (belowH >> 1) - y);
            for (; y < skyH + (belowH >> 1); y++) {
                int weight = (grd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(Main.blendColor(layer3Color, layer1Color, 130), layer1Color, weight));
                Main.fillRectangle(g, x, y, 1, 1);
                grd -= grad;
            }
            int lowerGrd = 0xFF0000;
            final int lowerGrad = 0xFF0000 / (height - y);
            for (; y < height; y++) {
                int weight = (lowerGrd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(layer3Color, Main.blendColor(layer3Color, layer1Color, 130), weight));
                Main.fillRectangle(g, x, y, 1, 1);
                lowerGrd -= lowerGrad;
            }
            return;
        }
        // Theme 1 draws five layers back to front, each a fill plus an edge in its edge colour;
        // the +10000 and +9000 offsets give the far layers a profile unlike the near ones.
        if (boardType == 1) {
            int plainsUpper = skyH - ((smoothNoise(worldX, 1, 5) + smoothNoise(worldX, 5, 2)) * skyH >> 8);
            int plainsUpperFar = skyH - ((smoothNoise(worldX + 10000, 1, 5) + smoothNoise(worldX + 10000, 5, 2)) * skyH >> 8);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, plainsUpper, 1, skyH);
            g.setColor(layer1EdgeColor);
            Main.drawSparkle(g, x, plainsUpper, smoothNoise(worldX, 3, 7) >> 1);
            g.setColor(layer2Color);
            Main.fillRectangle(g, x, plainsUpperFar, 1, skyH);
            g.setColor(layer2EdgeColor);
            Main.drawSparkle(g, x, plainsUpperFar, smoothNoise(worldX + 10000, 3, 7) >> 1);
            // The lower pair sits about 90/256 of belowH under skyH.
            int plainsLower = skyH + (belowH * 90 >> 8) - ((smoothNoise(worldX, 1, 6) + smoothNoise(worldX, 4, 3)) * skyH >> 8);
            int plainsLowerFar = skyH + (belowH * 90 >> 8) - ((smoothNoise(worldX + 9000, 1, 6) + smoothNoise(worldX + 9000, 4, 3)) * skyH >> 8);
            g.setColor(layer3Color);
            Main.fillRectangle(g, x, plainsLower, 1, skyH);
            g.setColor(layer3EdgeColor);
            Main.drawSparkle(g, x, plainsLower, smoothNoise(worldX, 3, 7) >> 1);
            g.setColor(layer4Color);
            Main.fillRectangle(g, x, plainsLowerFar + 5, 1, skyH);
            g.setColor(layer4EdgeColor);
            Main.drawSparkle(g, x, plainsLowerFar + 5, smoothNoise(worldX + 10000, 3, 7) >> 1);
            int frontGrassTopY = skyH + belowH - ((smoothNoise(worldX, 1, 7) + smoothNoise(worldX, 3, 4)) * skyH >> 8);
            g.setColor(layer5Color);
            Main.fillRectangle(g, x, frontGrassTopY, 1, skyH);
            g.setColor(layer5EdgeColor);
            Main.drawSparkle(g, x, frontGrassTopY, smoothNoise(worldX, 3, 7) >> 1);
            return;
        }
        if (boardType == 2) {
            // Theme 2 uses valueNoise for the masonry heights.
            int backMasonryTop = skyH - ((valueNoise(worldX, 1, 4) + valueNoise(worldX, 4, 2)) * skyH >> 8);
            int backMasonryTopFar = skyH - ((valueNoise(worldX + 10000, 1, 4) + valueNoise(worldX + 10000, 4, 2)) * skyH >> 8);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, backMasonryTop, 1, skyH);
            g.setColor(layer1EdgeColor);
            Main.drawSparkle(g, x, backMasonryTop, (smoothNoise(worldX, 3, 7) >> 1) + 5);
            g.setColor(layer2Color);
            Main.fillRectangle(g, x, backMasonryTopFar, 1, skyH);
            g.setColor(layer2EdgeColor);
            Main.drawSparkle(g, x, backMasonryTopFar, smoothNoise(worldX + 10000, 3, 7));
            int pillarTop = skyH + skyH - (((valueNoise(worldX + 10000, 0, 4) << 1) + valueNoise(worldX + 10000, 3, 2)) * skyH >> 8);
            // Drawn only where pillarTop is lower on screen than backMasonryTopFar, with length
            // twice the gap, still in layer2EdgeColor.
            if (backMasonryTopFar < pillarTop) {
                Main.drawSparkle(g, x, pillarTop, pillarTop - backMasonryTopFar << 1);
            }
            int towerTop = (skyH >> 1) + skyH - (((valueNoise(worldX + 10000, 0, 4) << 2) + valueNoise(worldX + 10000, 3, 2)) * skyH >> 8);
            if (backMasonryTopFar < towerTop) {
                Main.drawSparkle(g, x, towerTop, towerTop - backMasonryTopFar << 1);
            }
            // Front masonry sits about 180/256 of belowH under skyH.
            int frontMasonryTop = skyH + (belowH * 180 >> 8) - ((valueNoise(worldX, 1, 4) + valueNoise(worldX, 3, 2)) * skyH >> 8);
            g.setColor(layer3Color);
            Main.fillRectangle(g, x, frontMasonryTop, 1, skyH);
            g.setColor(layer3EdgeColor);
            Main.drawSparkle(g, x, frontMasonryTop, smoothNoise(worldX, 3, 7) + 6);
        }
    }

    // Draws one sky column from skyColor down to horizonColor, shaded by cloud noise.
    public static final void drawGradient(Graphics g, int worldX, int x, int hs) {
        // Each channel is held in bits 16..23 with a 16-bit fraction, so per-row steps keep their
        // fractions; e.g. red 0 to 0xFF over 70 rows steps by 0xFF0000 / 70.
        int r = skyColor & 0xff0000;
        int gl = (skyColor & 0xff00) << 8;
        int b = (skyColor & 0xff) << 16;
        int rStep = ((horizonColor & 0xff0000) - r) / hs;
        int gStep = (((horizonColor & 0xff00) << 8) - gl) / hs;
        int bStep = (((horizonColor & 0xff) << 16) - b) / hs;
        for (int j1 = 0; j1 < hs; j1++) {
            // depth runs from 128 at the top of the column to nearly 256 at the bottom.
            int depth = j1 * 128 / hs + 128;
            int column = worldX;
            int wave = sin(depth) * 200 >> 16;
            int density;
            int cover;
            // Cover is 255 where cloud density exceeds depth and drops by the shortfall otherwise;
            // e.g. density 150, depth 200 gives 205.
            if ((density = 255 - smoothNoiseOctave(column, wave, 1, 4) - smoothNoiseOctave(column - 3, wave, 3, 3) - smoothNoiseOctave(column + 3, wave, 3, 2)) > depth) {
                cover = 255;
            } else {
                cover = 255 - (depth - density);
            }
            // The weight is about cover^4 / 2^24: cover 255 gives 252 and cover 128 gives 16, so
            // clouds fade fast. The base colour is repacked from the fixed-point channels.
            int shaded = blendColor(cloudShadeColor, r & 0xff0000 | gl >> 8 & 0xff00 | b >> 16, (cover * cover * cover >> 16) * cover >> 8);
            int lit = blendColor(cloudLightColor, shaded, cover * cover * cover >> 16);
            // Blends toward horizonColor by (depth - 128) * 2, from 0 at the top to 254 at the
            // bottom.
            g.setColor(blendColor(lit, horizonColor, depth - 128 << 1));
            Main.fillRectangle(g, x, j1, 1, 1);
            r += rStep;
            gl += gStep;
            b += bStep;
        }
    }

    public static final void drawHorizon(int n) {
        // 16 bands from skyColor to skyTopColor; mask 3 widens every fourth band, so the bands
        // span 68 px above n.
        Main.drawBands(n, skyColor, skyTopColor, 4, 3);
    }

    /**
     * Fills the sky above y1 with colour bands that blend from c1 to c2, each band drawn above the last.
     * @param y1 Screen Y position of the first band
     * @param c1 Start colour
     * @param c2 End colour
     * @param n1 Base-2 logarithm of the band count
     * @param n2 Mask of band indices; a band whose index has none of these bits makes the next one thicker
     */
    public static final void drawBands(int y1, int c1, int c2, int n1, int n2) {
        final Graphics g = Main.graphics;
        int bandWidth = 2;
        int r1 = c1 & 0xFF0000;
        int g1 = (c1 & 0x00FF00) << 8;
        int b1 = (c1 & 0x0000FF) << 16;
        // Each step is 1/(2^n1) of the channel difference; the arithmetic shift rounds negative
        // differences down.
        int rDiff = (c2 & 0xFF0000) - r1 >> n1;
        int gDiff = ((c2 & 0x00FF00) << 8) - g1 >> n1;
        int bDiff = ((c2 & 0x0000FF) << 16) - b1 >> n1;
        for (int i = 0; i < (1 << n1); i++) {
            // Takes the integer part of each fixed-point channel and repacks it as 0xRRGGBB.
            g.setColor((r1 & 0xFF0000) | ((g1 >> 16) << 8) | (b1 >> 16));
            Main.fillRectangle(g, 0, y1, 240, bandWidth);
            y1 -= bandWidth;
            r1 += rDiff;
            g1 += gDiff;
            b1 += bDiff;
            if ((i & n2) == 0) {
                bandWidth++;
            }
        }
        // Fills from the top of the screen down into the last band, in that band's colour, which
        // is still set on g.
        Main.fillRectangle(g, 0, 0, 240, y1 + bandWidth);
    }

    /**
     * Draws a silhouette for each column plus one at the midpoint to the previous visible column,
     * all in trackColor. sx = 2 * (col * 22 - l) - 120 doubles distances from x = 120, so columns
     * land 44 px apart.
     */
    public static final void drawMountains() {
        final Graphics g;
        (g = Main.graphics).setColor(trackColor);
        final int l = Main.negDistanceX();
        final int overlap = negDistanceY();
        int rnd = Main.columnCount;
        int xp;
        // xp is l floored at 0.
        final int startCol = (xp = l <= 0 ? 0 : l) / 22 - 1;
        final int endCol = startCol + 11 + 1;
        rnd--;
        // py and px hold the previous silhouette's x and y; they start at -100 and 320 for the
        // first midpoint.
        int py = -100;
        int px = 320;
        int polyBase;
        // polyBase is 59 for theme 1, 70 for theme 2 and 66 otherwise.
        if ((polyBase = boardType == 1 ? 59 : 66) == 66 && boardType == 2) {
            polyBase = 70;
        }
        final int fillOffset = boardType == 1 ? 66 : 44;
        for (int col = startCol; col < endCol; col++) {
            int sx;
            if ((sx = 120 - (120 - (col * 22 - l) << 1)) + fillOffset >= 0 && sx - fillOffset <= 240) {
                final int prngVal = hash(col);
                // Averages four nearby heights (columns -4, -1, +1, +4), clamped to
                // 0..columnCount-2, then adds 66 and hash jitter: 0..15 for theme 1, 0..3
                // otherwise.
                int sy = (soundIds[clampValue(col - 1, 0, rnd - 1)] + soundIds[clampValue(col - 4, 0, rnd - 1)]
                        + soundIds[clampValue(col + 4, 0, rnd - 1)] + soundIds[clampValue(col + 1, 0, rnd - 1)] >> 2)
                        - overlap + 66 + (boardType == 1 ? prngVal & 15 : prngVal & 3);
                Main.fillRectangle(g, sx, sy, 22, 320 - sy);
                int sx2 = sx + py >> 1;
                int sy2 = sy + px >> 1;
                Main.fillRectangle(g, sx2, sy2, 22, 320 - sy2);
                // The frame number adds two bits of prngVal + col to polyBase; the midpoint uses
                // the next two bits.
                Main.drawFrame(g, polyBase + (prngVal + col & 3), sx + 11, sy);
                Main.drawFrame(g, polyBase + (prngVal + col >> 2 & 3), sx2 + 11, sy2);
                switch (boardType) {
                    case 0:
                        // Theme 0 adds decorations only when bits 8..10 of the hash are zero, with
                        // further bits choosing the extra frames.
                        if ((prngVal & 0x700) == 0) {
                            Main.drawFrame(g, 74 + (prngVal >> 14 & 1), sx2, sy2 - (prngVal >> 5 & 7));
                            if ((prngVal >> 6 & 3) == 0) {
                                Main.drawFrame(g, 76 + (prngVal >> 8 & 1), sx2 - 9 - 3, sy2 - 27);
                            }
                            if ((prngVal >> 8 & 3) == 0) {
                                Main.drawFrame(g, 78 + (prngVal >> 9 & 1), sx2 + 9 + 3, sy2 - 27);
                            }
                        }
                        break;
                    case 1:
                        if ((prngVal & 0x100) == 0) {
                            Main.drawFrameAt(g, 63, sx2, sy2 + ((prngVal >> 5 & 7) * 22 >> 4) - 27, prngVal >> 14);
                            Main.drawFrameAt(g, (prngVal & 0x1000) == 0 ? 64 : 65, sx2, sy2, prngVal >> 1);
                        }
                        break;
                    default:
                        if ((prngVal & 0x300) == 0) {
                            Main.drawFrameAt(g, 80 + (prngVal >> 14 & 1), sx2, sy2 - ((prngVal >> 5 & 7) * 22 >> 4), prngVal >> 5 & 1);
                        }
                        break;
                }
                // Only visible columns update the previous position.
                py = sx;
                px = sy;
            }
        }
    }

    // Draws the items whose bit 0x40 differs from the requested layer.
    public static final void drawItems(boolean glow) {
        final Graphics g = Main.graphics;
        // glow true draws items with bit 0x40 clear; false draws those with it set.
        final int layer = glow ? 64 : 0;
        for (int index = 0; index < eventCount; index++) {
            int q;
            if (((q = eventFlags[index]) & 64) != layer) {
                int p;
                int x = ((p = eventKeys[index]) >> 16) - viewX;
                int y = (p & 0xFFFF) - viewY;
                if (x + 44 >= 0 && x - 44 <= screenWidth && y + 44 >= 0 && y - 44 <= screenHeight) {
                    int kind;
                    // Kind 0 uses frame 49; otherwise 49 + 3 * boardType + kind, e.g. theme 2, kind
                    // 1 gives 56.
                    Main.drawFrame(g, (kind = q & 63) > 0 ? 49 + boardType * 3 + kind : 49, x, y);
                }
            }
        }
    }

    public static final void drawSprites() {
        final Graphics g = Main.graphics;
        // Last frame's claimant, compared below to decide whether the slide positions restart.
        final int cachedIdx = countdownSprite;
        if (alarmActive) {
            // While alarmActive the slots are cleared every frame and claimed again in the loop
            // below. Their x values slide 1 px per frame toward 220 and 240.
            countdownSprite = -1;
            linkedCountdownSprite = -1;
            countdownAssigned = false;
            countdownX = countdownX <= 220 ? 220 : countdownX - 1;
            linkedCountdownX = linkedCountdownX <= 240 ? 240 : linkedCountdownX - 1;
        }
        for (int i = 0; i < spriteCount; i++) {
            final Actor a;
            final int typeID = (a = sprites[i]).kind;
            final boolean alive = a.isActive();
            if (typeID != -1) {
                final int x = distanceX(a.x);
                final int y = distanceY(a.y);
                boolean inViewport = x + 44 >= 0 && x - 44 <= screenWidth && y + 44 >= 0 && y - 44 <= screenHeight;
                if (alarmActive) {
                    int radius;
                    // Only a positive radius from unprojectX(a.range) draws arcs.
                    if (inViewport && alive && (radius = unprojectX(a.radius)) > 0) {
                        g.setColor(Actor.isHazardType(a.typeCode) ? 0x70FC00 : 0xFF4040);
                        int left = x - radius;
                        int top = y - radius;
                        int size = 2 * radius;
                        // Two arcs that rotate with the tick count.
                        int spin = getTickCount() / 50 % 10 * 20;
                        int start1 = 180 - spin;
                        int start2 = 360 - spin;
                        g.drawArc(left, top, size, size, start1, 60);
                        g.drawArc(left, top, size, size, start2, 60);
                    }
                    // The first counting sprite past x = 220 gets the fixed countdown slots; others draw theirs in place.
                    final int ic;
                    if ((ic = a.mode) != -1) {
                        // Only the first counting sprite in array order with x > 220 claims the
                        // slots; its in-place icon is then not drawn.
                        if (x > 220 && !countdownAssigned) {
                            countdownAssigned = true;
                            countdownSprite = i;
                            linkedCountdownSprite = sprites[i].linkedIndex;
                            // A new claimant restarts the slide at 240 and 260; the same sprite
                            // keeps sliding.
                            if (countdownSprite != cachedIdx) {
                                countdownX = 240;
                                linkedCountdownX = 260;
                            }
                        } else if (inViewport) {
                            drawCountdownIcon(x, ic, false);
                        }
                    }
                }
                int frame;
                // resolveIconY returning -1 means no frame is drawn.
                if (inViewport && (frame = resolveIconY(typeID)) != -1) {
                    drawFrameAt(g, frame, x, y, bannerH);
                }
            }
        }
        // The slot icons are drawn after every sprite, so they appear on top.
        if (alarmActive) {
            if (countdownSprite != -1) {
                drawCountdownIcon(countdownX, sprites[countdownSprite].mode, false);
            }
            if (linkedCountdownSprite != -1) {
                drawCountdownIcon(linkedCountdownX, sprites[linkedCountdownSprite].mode, false);
            }
        }
    }

    /*
     * Holds the program's shared static state as a MIDlet, together with the drawing and text helpers
     * that read it. The static fields are set elsewhere and read here. Character sprites are drawn per
     * heading from 64-character strings: a 32-step direction index picks a two-character offset, and
     * the point is then drawn through drawFrameAt. The HUD countdown icon, screen borders, rounded
     * panels and list rows draw straight into the shared graphics. Each drawPacked or drawPackedAt
     * call is paired with a later popTransform. Nine 46x46 board-cell images are created once with
     * createCellImages and then redrawn by renderCellImages.
     */

    public static int prevPick;

    /**
     * Always draws frame 35 at (x, 27) and then a white glyph over it. An inactive icon is a line
     * glyph picked by iconType, and unknown types add nothing. An active icon of type 6 or 7 keeps
     * its line glyph; any other active type becomes a countdown pie.
     */
    public static final void drawCountdownIcon(int x, int iconType, boolean active) {
        drawFrameAt(graphics, 35, x, 27, 0);
        graphics.setColor(16777215);
        if (!active) {
            switch (iconType) {
                case 1:
                    drawLine(graphics, x - 4, 40, x + 4 + 0, 32);
                    drawLine(graphics, x - 4, 32, x + 4 + 0, 40);
                    break;
                case 2:
                    drawLine(graphics, x - 4, 40, x + 4 + 0, 32);
                    break;
                case 3:
                    drawLine(graphics, x - 4, 32, x + 4 + 0, 40);
                    break;
                case 4:
                    drawLine(graphics, x, 32, x, 40);
                    break;
                case 5:
                    drawLine(graphics, x - 4, 36, x + 4, 36);
                    break;
                case 6:
                    drawLine(graphics, x - 4 - 1, 32, x + 0, 37);
                    drawLine(graphics, x, 37, x + 4 + 1 + 0, 32);
                    break;
                case 7:
                    drawLine(graphics, x - 1, 31, x - 1, 41);
                    drawLine(graphics, x + 1, 31, x + 1, 41);
                    break;
                case 8:
                    fillRectangle(graphics, x - 1, 35, 3, 3);
                    break;
                default:
                    break;
            }
            return;
        }
        if (iconType == 6) {
            drawLine(graphics, x - 4 - 1, 32, x, 37);
            drawLine(graphics, x + 4 + 1, 32, x, 37);
            return;
        }
        if (iconType == 7) {
            drawLine(graphics, x - 1, 31, x - 1, 41);
            drawLine(graphics, x + 1, 31, x + 1, 41);
            return;
        }
        // sweep of the countdown pie, clamped to a full circle
        int sweep;
        // boxH must be nonzero here or the division throws. It is the challenge's target times
        // 65536 / 360 (updateActor), so the running figure boxI at half the target gives 180.
        if ((sweep = (boxI << 16) / boxH) < 0) {
            sweep = 0;
        } else if (sweep > 360) {
            sweep = 360;
        }
        int arcX = x - 9;
        int startAngle = 0;
        // MIDP arcs run counterclockwise from 3 o'clock, so types 4 and 5 start at 360 - sweep and
        // their pie always ends at 0 degrees. Types 3 and 2 start at 315 and 45, and any other
        // type starts at 0.
        if (iconType == 5) {
            startAngle = 360 - sweep;
        } else if (iconType == 4) {
            startAngle = 360 - sweep;
        } else if (iconType == 3) {
            startAngle = 315;
        } else if (iconType == 2) {
            startAngle = 45;
        }
        // The 19x19 box starting at x - 9 puts the pie over columns x - 9 to x + 9, centred on the
        // glyph's x.
        graphics.fillArc(arcX, 27, 19, 19, startAngle, sweep);
    }

    /**
     * Returns a y position and sets bannerH as a side effect; bannerH is reset to 0 on every call.
     * For example, 5 gives 27 + 3 = 30, 9 gives 33 with bannerH 1, and any value outside 2..10
     * gives -1.
     */
    public static final int resolveIconY(int n) {
        bannerH = 0;
        if (n >= 2 && n <= 7) {
            return 27 + (n - 2);
        }
        if (n >= 8 && n <= 10) {
            bannerH = n - 8;
            return 33;
        }
        return -1;
    }

    /**
     * Both strings are read at the same index with the same frame parameter, so two frame-20
     * points are drawn for one heading.
     */
    public static final void drawEncodedLabel(int x, int y, int index, String s, String s2) {
        drawEncodedPoint(20, index, index, x, y, s);
        drawEncodedPoint(20, index, index, x, y, s2);
    }

    /**
     * Uses frameCounter as the frame parameter rather than the index, so the spark's frame changes
     * every tick while its offset follows the heading.
     */
    public static final void drawSparkTrail(int index, int x, int y) {
        drawEncodedPoint(21, index, frameCounter, x, y, "\\WZXXYVZW[W\\V]UbWdXfYhZj[i\\i]jbkdifhhgjfieidjck^i\\hZgXfVeWdWcV^U");
    }

    /**
     * The three layers share one offset index but get frame parameters index, index + 32 and index
     * + 64, so each layer uses its own range of 32 parameters. Frame 18 alone adds a fourth
     * frame-22 point.
     */
    public static final void drawEncodedLayers(int x, int y, int index, String s, String s2, String s3, int frame) {
        drawEncodedPoint(frame, index, index, x, y, s);
        drawEncodedPoint(frame, index, index + 32, x, y, s2);
        drawEncodedPoint(frame, index, index + 64, x, y, s3);
        if (frame == 18) {
            drawEncodedPoint(22, index, index, x, y, "^b^`_``__]`]`[_]b]`]`\\_[]\\][[[]\\]Y][\\[[\\^[^[`\\^Y^[^[_\\`^_^```^_");
        }
    }

    // Each index selects a pair of characters holding an x/y offset stored as char code - 100.
    public static final void drawEncodedPoint(int frame, int index, int param, int x, int y, String s) {
        // s must hold at least 2 * index + 2 characters, so a heading index of up to 31 needs 64.
        // As an example of the format, a character 'd' (code 100) means an offset of 0 and 'Z'
        // (code 90) means -10.
        drawFramePoint(frame, param, x + 1 * (s.charAt(index << 1) - 100), y + 1 * (s.charAt((index << 1) + 1) - 100));
    }

    /**
     * Frame 21 gets two extra lines centred on (x + 4, y + 4) before the frame itself. Their
     * half-length comes from a 4-bit field of a packed constant, picked by frameCounter % 6, so it
     * repeats every six frames.
     */
    public static final void drawFramePoint(int frame, int param, int x, int y) {
        if (frame == 21) {
            int phase = frameCounter % 6;
            graphics.setColor(16733525);
            for (int n = 0; n < 2; n++) {
                int seed;
                // dx and dy come from mulSin and mulCos of the current Clock.now() value and that
                // field. The clock is read again on each pass, so the two lines can differ.
                int dx = mulSin(seed = (int) Clock.now(), 4622436 >> (phase << 2) & 0xf);
                int dy = mulCos(seed, 4622436 >> (phase << 2) & 0xf);
                drawLine(graphics, x - dx + 4, y - dy + 4, x + dx + 4, y + dy + 4);
            }
        }
        drawFrameAt(graphics, frame, x, y, param);
    }

    public static final void drawPlayerMarker(int n) {
        int markerX = distanceX(posX[n]);
        int markerY = distanceY(posY[n]);
        // The frame parameter is markerPhase of the marker's world x shifted right by 11, so it
        // changes as the item moves horizontally.
        drawFrameAt(graphics, 16, markerX, markerY, markerPhase(posX[n]) >> 11);
    }

    /**
     * Draws the character at entity index, sampled at offset fixedDivInt(-3, 10), plus the two
     * item markers. Type 2 uses its own outline strings and frame 19. Other types use frame 17
     * (type 0) or 18 (type 1), and type 1 also draws a spark trail. The outline is drawn first,
     * then the markers, then the layers on top.
     */
    public static final void drawCharacter(int index, int firstMarker, int secondMarker, int type) {
        int screenX = distanceX(slotX(index, fixedDivInt(-3, 10), 0));
        int screenY = distanceY(slotY(index, fixedDivInt(-3, 10), 0));
        int angle;
        // heading reduced to one of 32 directions
        int direction = (angle = normalizeAngle(slotOffset(Main.angle[index]) + 6)) * 32 / 360 & 0x1f;
        int layer = 0;
        if (type != 2) {
            int topFrame = type == 0 ? 17 : 18;
            drawEncodedLabel(screenX, screenY, direction, "H^IaJdLgOiSlVlYo^paodngliilelbo_pZoWnTlQiOeLbL_IZHWITJQLOOLSLVIY",
                    "q_p[oUmRlNiKeHbH_G[HUIRKNLKOHSHVGYH]IcKfLjOmSpVpYq]pcofmjlmipepb");
            if (type == 1) {
                drawSparkTrail(direction, screenX, screenY);
            }
            drawPlayerMarker(firstMarker);
            drawPlayerMarker(secondMarker);
            drawEncodedLayers(screenX, screenY, direction, "CXDZE]HaKeOhQiSkXkZj]iafech_i]k[kVjTiQfMcI_F]E[CVCTDQEMHIKFOEQCS",
                    "XWXWVWSWSVTVTTUVWVWVWXW[V[VZTZVYVWVWXW[W[XZXZZYXWXWXWVWSXSXTZTXU",
                    "lXlTkPiNiKeGaD\\CXBTBPCNEKEGIDMCRBVBZC^E`EcIgMjRkVlZl^k`icigejak\\", topFrame);
        } else {
            drawEncodedLabel(screenX, screenY, direction, "EaFeIiKlOoTrXr\\taseriolmoirdr`t\\sWrSoOmLiIdF`F\\DWESFOILKIOFTFXD\\",
                    "tas]sXrTpOnKjIeFaD]EXETFOHKJINFSDWE[E`FdHiJmNoSrWt[s`sdripmnojre");
            drawPlayerMarker(firstMarker);
            drawPlayerMarker(secondMarker);
            drawEncodedLayers(screenX, screenY, direction, "?[A`BaFgJiNmRmVm[m`kajgfibm^mZmVmQkLjKfEbC^?Z?V?Q?LAKBEFCJ?N?R?V",
                    "YZZXZWZVYUZTYVYVZSXRWRVRUSTRVSVSSRRTRURVSWRXSVSVRYTZUZVZWYXZVYVY",
                    "m[mWmRmLmHjEcA^@[?W?R?L?H?EBAI@N?Q?U?Z?`?dBgIkNlQmUmZm`mdmgjkcl^", 19);
        }
        // Only the local player gets the status overlays below.
        if (index == effectSlotA) {
            if (changed) {
                // prevPick is -1 when no timer is running. The first frame only stores the tick,
                // later frames draw frame 15 above the head, and after more than 1000 ticks the
                // flag and timer are cleared.
                if (prevPick == -1) {
                    prevPick = getTickCount();
                } else if (getTickCount() - prevPick > 1000) {
                    prevPick = -1;
                    changed = false;
                } else {
                    drawFrameAt(graphics, 15, screenX - 18, screenY - 66, 0);
                }
            }
            // The active pie icon is drawn over the character's x, and hudText is centred at y 46
            // just under it.
            if (actionCode != -1 && alarmActive) {
                drawCountdownIcon(screenX, actionCode, true);
                if (hudText != null) {
                    drawText(1, hudText, screenX, 46, 17);
                }
            }
            if (hasLost) {
                // menuIndex holds this timer's start tick, with -1 meaning none. The early returns
                // skip drawing on the frame the timer starts and the frame it expires, so frame 13
                // is shown only in between.
                if (menuIndex == -1) {
                    menuIndex = getTickCount();
                    return;
                }
                if (getTickCount() - menuIndex > 1000) {
                    menuIndex = -1;
                    hasLost = false;
                    return;
                }
                drawFrame(graphics, 13, screenX, 65);
            }
        }
    }

    /**
     * Draws four edge passes, each under its own packed transform that is removed straight after.
     * Each pass puts a white outer line and a black inner line along two edges. The final clip
     * keeps later drawing above the footer.
     */
    public static final void drawScreenBorders() {
        Graphics graphics = Main.graphics;
        int left = leftEdge();
        int right = rightEdge();
        // leftOffset is 0 when leftEdge() is below 1 and otherwise one less than it; for example,
        // 5 gives 4. rightOffset is 0 beyond 222 and otherwise zero or negative; for example, 200
        // gives -22.
        int leftOffset = left < 1 ? 0 : left - 1;
        int rightOffset = right > 222 ? 0 : right - 222;
        drawPackedAt(282561604550670L, leftOffset, 0);
        graphics.setColor(16777215);
        drawLine(graphics, 0, 0, 0, screenHeight - 1);
        drawLine(graphics, 0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
        graphics.setColor(0);
        drawLine(graphics, 1, 0, 1, screenHeight - 2);
        drawLine(graphics, 1, screenHeight - 2, screenWidth - 1, screenHeight - 2);
        popTransform();
        drawPackedAt(62488531457605646L, rightOffset, 0);
        graphics.setColor(16777215);
        drawLine(graphics, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(graphics, screenWidth - 1, screenHeight - 1, 0, screenHeight - 1);
        graphics.setColor(0);
        drawLine(graphics, screenWidth - 2, 0, screenWidth - 2, screenHeight - 2);
        drawLine(graphics, screenWidth - 2, screenHeight - 2, 0, screenHeight - 2);
        popTransform();
        drawPackedAt(62487818493034511L, rightOffset, 0);
        graphics.setColor(16777215);
        drawLine(graphics, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(graphics, screenWidth - 1, 0, 0, 0);
        graphics.setColor(0);
        drawLine(graphics, screenWidth - 2, 1, screenWidth - 2, screenHeight - 1);
        drawLine(graphics, screenWidth - 2, 1, 0, 1);
        popTransform();
        drawPackedAt(281848639979535L, leftOffset, 0);
        graphics.setColor(16777215);
        drawLine(graphics, 0, 0, 0, screenHeight - 1);
        drawLine(graphics, 0, 0, screenWidth - 1, 0);
        graphics.setColor(0);
        drawLine(graphics, 1, 1, screenWidth - 1, 1);
        drawLine(graphics, 1, 1, 1, screenHeight - 1);
        popTransform();
        setClipRect(graphics, 0, 0, screenWidth, screenHeight - viewHeight);
    }

    /**
     * Draws a panel with cut corners. Two overlapping outline rectangles, inset by 3 pixels on
     * opposite axes, give the corner notches. The body is then filled and gets a lighter line
     * along the top and a darker line along the bottom.
     */
    public static final void drawFrameOutline() {
        Graphics graphics;
        (graphics = Main.graphics).setColor(397342);
        graphics.drawRect(0, 3, screenWidth - 1, screenHeight - 7);
        graphics.drawRect(3, 0, screenWidth - 7, screenHeight - 1);
        drawLine(graphics, 2, 1, screenWidth - 3, 1);
        drawLine(graphics, 1, 2, screenWidth - 2, 2);
        drawLine(graphics, 2, screenHeight - 2, screenWidth - 3, screenHeight - 2);
        drawLine(graphics, 1, screenHeight - 3, screenWidth - 2, screenHeight - 3);
        graphics.setColor(4090504);
        drawLine(graphics, 3, 1, screenWidth - 4, 1);
        drawLine(graphics, 2, 2, screenWidth - 3, 2);
        drawLine(graphics, 3, screenHeight - 2, screenWidth - 4, screenHeight - 2);
        drawLine(graphics, 2, screenHeight - 3, screenWidth - 3, screenHeight - 3);
        fillRectangle(graphics, 1, 3, screenWidth - 2, screenHeight - 6);
        graphics.setColor(5541043);
        drawLine(graphics, 4, 2, screenWidth - 5, 2);
        drawLine(graphics, 3, 3, 3, 3);
        drawLine(graphics, 2, 4, 2, 4);
        drawLine(graphics, screenWidth - 4, 3, screenWidth - 4, 3);
        drawLine(graphics, screenWidth - 3, 4, screenWidth - 3, 4);
        graphics.setColor(3035253);
        drawLine(graphics, 4, screenHeight - 3, screenWidth - 5, screenHeight - 3);
        drawLine(graphics, 3, screenHeight - 4, 3, screenHeight - 4);
        drawLine(graphics, 2, screenHeight - 5, 2, screenHeight - 5);
        drawLine(graphics, screenWidth - 4, screenHeight - 4, screenWidth - 4, screenHeight - 4);
        drawLine(graphics, screenWidth - 3, screenHeight - 5, screenWidth - 3, screenHeight - 5);
    }

    /**
     * Draws a black border with 2-pixel corner cuts, fills the inside with fillColor and adds
     * black corner ticks. highlightColor traces an inner line along the top and bottom edges plus
     * short strokes down the sides.
     */
    public static final void drawInsetFrame(int fillColor, int highlightColor) {
        Graphics graphics;
        (graphics = Main.graphics).setColor(0);
        drawLine(graphics, 2, 0, screenWidth - 3, 0);
        drawLine(graphics, 1, 1, screenWidth - 2, 1);
        drawLine(graphics, screenWidth - 1, 3, screenWidth - 1, screenHeight - 4);
        drawLine(graphics, screenWidth - 2, 3, screenWidth - 2, screenHeight - 4);
        drawLine(graphics, 2, screenHeight - 1, screenWidth - 3, screenHeight - 1);
        drawLine(graphics, 1, screenHeight - 2, screenWidth - 2, screenHeight - 2);
        drawLine(graphics, 0, 3, 0, screenHeight - 4);
        drawLine(graphics, 1, 3, 1, screenHeight - 4);
        graphics.setColor(fillColor);
        fillRectangle(graphics, 2, 2, screenWidth - 4, screenHeight - 4);
        graphics.setColor(0);
        drawLine(graphics, 0, 2, 2, 2);
        drawLine(graphics, screenWidth - 3, 2, screenWidth - 1, 2);
        drawLine(graphics, 0, screenHeight - 3, 2, screenHeight - 3);
        drawLine(graphics, screenWidth - 3, screenHeight - 3, screenWidth - 1, screenHeight - 3);
        graphics.setColor(highlightColor);
        drawLine(graphics, 4, 3, screenWidth - 5, 3);
        drawLine(graphics, 3, 4, 3, 7);
        drawLine(graphics, screenWidth - 4, 4, screenWidth - 4, 7);
        drawLine(graphics, 4, screenHeight - 4, screenWidth - 5, screenHeight - 4);
        drawLine(graphics, 3, screenHeight - 5, 3, screenHeight - 7);
        drawLine(graphics, screenWidth - 4, screenHeight - 5, screenWidth - 4, screenHeight - 7);
    }

    /**
     * In full mode, param and top are ignored. The back buffer is copied at y 10, with a fixed
     * 241-pixel-wide strip above it and a fill of color from y 138 down. boxDirty is true only
     * while this runs.
     */
    public static final void drawBackground(int param, int color, int top, boolean full) {
        Graphics graphics = Main.graphics;
        if (full) {
            boxDirty = true;
            // Setting lastCameraX to Integer.MAX_VALUE makes later backdrop drawing see a key
            // that no real background has matched.
            if (lastCameraX != Integer.MAX_VALUE) {
                lastCameraX = Integer.MAX_VALUE;
            }
            graphics.drawImage(backBuffer, 0, 10, 0);
            graphics.setColor(3359846);
            fillRectangle(graphics, 0, 0, 241, 10);
            graphics.setColor(color);
            fillRectangle(graphics, 0, 138, 241, 192);
            boxDirty = false;
            return;
        }
        // In partial mode, the backdrop is drawn first and then everything from top to the bottom
        // of the screen is covered with color.
        drawBands(top, color, param, 5, 7);
        graphics.setColor(color);
        fillRectangle(graphics, 0, top, screenWidth, screenHeight - top);
    }

    public static final void drawTopDiagonals(int color) {
        Graphics graphics;
        (graphics = Main.graphics).setColor(color);
        int offset = 0;
        // Each row starts one pixel further in and is two pixels shorter, which draws a
        // downward-pointing triangle. With a width of 240, row 0 spans 0..239 and row 1 spans
        // 1..238, and the loop stops once the length goes negative, after about half the width in
        // rows.
        for (int length = screenWidth - 1; length >= 0; length -= 2) {
            drawLine(graphics, offset, offset, offset + length, offset);
            offset++;
        }
    }

    public static final void drawBottomDiagonals(int color) {
        Graphics graphics;
        (graphics = Main.graphics).setColor(color);
        int offset = 0;
        for (int length = screenWidth - 1; length >= 0; length -= 2) {
            // The same triangle as drawTopDiagonals, mirrored upward from the bottom row.
            drawLine(graphics, offset, screenHeight - offset - 1, offset + length, screenHeight - offset - 1);
            offset++;
        }
    }

    /**
     * Types 6 and 7 draw a box and types 8 and 9 draw level bars; the higher type of each pair is
     * the highlighted one. Type 15 draws the progress bar only while progress is below 100. Any
     * other type draws nothing.
     */
    public static void drawWidget(Graphics graphics, int type, int x, int y, int width, int height, int value) {
        switch (type) {
            case 6:
                drawBox(graphics, x, y, width, height, value, false);
                return;
            case 7:
                drawBox(graphics, x, y, width, height, value, true);
                break;
            case 8:
                drawLevelBars(graphics, x, y, width, height, value, false);
                return;
            case 9:
                drawLevelBars(graphics, x, y, width, height, value, true);
                return;
            case 15:
                if (progress < 100) {
                    graphics.setColor(16777215);
                    fillRectangle(graphics, x + 2, y, 32, height);
                    fillRectangle(graphics, x + 1, y + 1, 34, 6);
                    fillRectangle(graphics, x, y + 2, width, 4);
                    graphics.setColor(6710886);
                    fillRectangle(graphics, x + 2, y + 1, 32, 6);
                    fillRectangle(graphics, x + 1, y + 2, 34, 4);
                    graphics.setColor(3355443);
                    fillRectangle(graphics, x + 2, y + 2, 32, 4);
                    graphics.setColor(6750037);
                    // remaining part scaled to the 32 pixel bar
                    fillRectangle(graphics, x + 2, y + 2, (100 - progress) * 20971 >> 16, 4);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The outline is one pixel short in width and two in height, and any nonzero value fills the
     * inside with the same colour.
     */
    public static final void drawBox(Graphics graphics, int x, int y, int width, int height, int value, boolean highlighted) {
        graphics.setColor(highlighted ? 16419383 : 4102616);
        graphics.drawRect(x, y, width - 1, height - 2);
        if (value != 0) {
            fillRectangle(graphics, x + 2, y + 2, width - 4, height - 5);
        }
    }

    /**
     * Draws four bars from right to left, numbered 4 down to 1, and a bar is lit when its number
     * is at most level, so lit bars fill in from the left. For example, width 40 and level 2 give
     * bars of 10 pixels, with those at x and x + 10 lit and those at x + 20 and x + 30 grey.
     */
    public static final void drawLevelBars(Graphics graphics, int x, int y, int width, int height, int level, boolean highlighted) {
        int barColor = highlighted ? 16419383 : 4102616;
        int barWidth = width / 4;
        int barX = x + 3 * barWidth;
        for (int bar = 4; bar > 0; bar--) {
            graphics.setColor(bar <= level ? barColor : 6710886);
            fillRectangle(graphics, barX, y + 1, barWidth - 1, height - 1);
            graphics.setColor(0);
            graphics.drawRect(barX, y + 1, barWidth - 2, height - 2);
            barX -= barWidth;
        }
    }

    /**
     * Reads application properties from the descriptor or manifest, and only the exact string
     * "true" turns the link on. The URL and name keys end with the current language code. labelA
     * keeps its old value when no name property exists.
     */
    public static final void initGameLink() {
        String appProperty;
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "true".equals(appProperty)) {
            labelFlag = true;
            String language = instance.playerName;
            labelB = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(language).toString());
            String linkName;
            if ((linkName = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(language).toString())) != null) {
                labelA = unescape(linkName);
            }
            return;
        }
        labelFlag = false;
    }

    public static void openGameLink() {
        instance.maybeDrawWithBar(null, null, true, true);
    }

    public static boolean isGameLinkEnabled() {
        return labelFlag;
    }

    /**
     * The active player is released before the request is handed to the platform.
     * MIDlet.platformRequest returns true when the MIDlet must exit before the request can be
     * served, and that result drives getGameLinkStatusText. Any exception is swallowed, leaving
     * labelHidden unchanged.
     */
    public final void launchGameLink() {
        try {
            releaseActivePlayer();
            labelHidden = platformRequest(labelB);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void leaveGameLink() {
        enterStateZero();
    }

    public static String getGameLinkStatusText() {
        if (labelHidden) {
            return getString(182);
        }
        return getString(181);
    }

    /**
     * The two packed transforms are both pushed before the menu paints and both popped afterwards.
     * The scroll indicators are drawn after the pops, outside those transforms.
     */
    public static void drawMenuScreen() {
        GameMenu menu = findEntry();
        drawPacked(1689146227949774L);
        drawFrameOutline();
        drawPacked(5066893191545017L);
        menu.draw(graphics);
        popTransform();
        popTransform();
        if (GameMenu.canScrollUp()) {
            drawMenuSmall();
        }
        if (GameMenu.canScrollDown()) {
            drawTitleSmall();
        }
    }

    public static int getIconCount() {
        return 4;
    }

    public static String getLevelTitle(int level) {
        return getString(94 + level);
    }

    public static String getLevelSubtitle() {
        return getString(88 + levelIndex);
    }

    /**
     * Returns the stored noteText when levelIndex equals noteIndex. Otherwise it rebuilds the text
     * through the shared textBuffer, which wipes whatever that buffer held.
     */
    public final String getCurrentLevelTitle() {
        if (levelIndex != noteIndex) {
            textBuffer.setLength(0);
            textBuffer.append(getString(94 + levelIndex));
            noteText = textBuffer.toString();
        }
        return noteText;
    }

    /**
     * Item type 25 yields a flag word whose top nibble is 2 and whose low bits carry the volume.
     * paintListItem reads that nibble as an icon drawn after the label, and uses the low 12 bits
     * as the icon's frame parameter.
     */
    public static int getItemIconFlags(int index) {
        int type;
        if ((type = getItem(index)) == 25) {
            return 0x20005000 | getVolume();
        }
        return 0;
    }

    // Shows up to 7 rows and keeps the selected one inside the visible window.
    public final void drawList() {
        drawPacked(3378103461609661L);
        int selected = getValue();
        int count = getCount();
        // These three steps scroll up to the selection, scroll down to it, and stop the window
        // from running past the end. For example, with 10 items, selection 8 and noteCount 0, the
        // offset becomes 8 - 7 + 1 = 2, so rows 2..8 are shown.
        if (selected < noteCount) {
            noteCount = selected;
        }
        if (selected >= noteCount + 7) {
            noteCount = selected - 7 + 1;
        }
        if (noteCount + 7 > count) {
            noteCount = maxOf(0, count - 7);
        }
        int visible = minOf(7, getCount());
        // Centres the visible rows, each 27 pixels tall, vertically on the screen.
        int top = (screenHeight - visible * 27) / 2 + 1;
        for (int row = 0; row < visible; row++) {
            paintListItem(row + noteCount, row, top);
        }
        popTransform();
        // The indicators appear when rows are hidden above or below the window.
        if (noteCount > 0) {
            drawTitleBox();
        }
        if (noteCount < getCount() - 7) {
            drawMenuBox();
        }
    }

    private static void paintListItem(int index, int row, int top) {
        // A row's y is its row number times the low field of the packed value, plus top.
        drawPackedAt(3378103461609499L, 0, row * unpackLow(3378103461609499L) + top);
        int selected = index == getValue() ? 1 : 0;
        String label;
        // A label equal to string 70 is replaced by the game link name read in initGameLink.
        if ((label = getLabel(index)).equals(getString(70))) {
            label = labelA;
        }
        int labelWidth = measureText(0, label);
        int slotValue = getSlotValue(index);
        drawPacked(3378103461609496L);
        if (selected != 0) {
            int padding = 0;
            drawInsetFrame(11356929, 14576148);
            int cursorOffset = screenWidth / 14;
            // A top nibble of 1 (268435456) or 2 (536870912) marks a row with an icon. The
            // selection cursor then sits further left, at width / 10 or width / 5 instead of width
            // / 14, so it clears the icon.
            if ((slotValue & 0xf0000000) == 268435456) {
                cursorOffset = screenWidth / 10 + 0;
            } else if ((slotValue & 0xf0000000) == 536870912) {
                cursorOffset = screenWidth / 5 + 0;
            }
            drawFrame(graphics, 11, screenWidth / 2 - labelWidth / 2 - cursorOffset + 0, screenHeight / 2 - 0);
        } else {
            drawInsetFrame(4024712, 5803958);
        }
        popTransform();
        drawPacked(7037291042045972L);
        int textX = screenWidth / 2 - labelWidth / 2;
        if ((slotValue & 0xf0000000) == 536870912) {
            int iconFrame = selected != 0 ? 9 : 8;
            int startX;
            // For nibble 2, the label is drawn first, shifted left by half the icon width.
            // drawText's return value is added to the start x, and the icon is placed 4 pixels
            // after that point.
            int iconX = (startX = textX - (frameWidth(iconFrame) / 2 + 2)) + drawText(0, label, startX, screenHeight / 2, 6);
            iconX += 4;
            drawFrameAt(graphics, iconFrame, iconX, (screenHeight - frameHeight(iconFrame)) / 2 + 0, slotValue & 0xfff);
            frameWidth(iconFrame);
        } else if ((slotValue & 0xf0000000) == 268435456) {
            // For nibble 1, the icon comes before the label, with its frame taken from the low bit
            // of the slot value. The label starts 4 pixels after the icon.
            int iconFrame = selected != 0 ? 7 : 6;
            int iconX = textX - (frameWidth(iconFrame) / 2 + 2);
            drawFrameAt(graphics, iconFrame, iconX, (screenHeight - frameHeight(iconFrame)) / 2 + 0, slotValue & 1);
            int labelX = iconX + (frameWidth(iconFrame) + 4);
            label.equals(getString(-1));
            drawText(0, label, labelX, screenHeight / 2, 6);
        } else {
            label.equals(getString(-1));
            drawText(0, label, textX, screenHeight / 2, 6);
        }
        popTransform();
        popTransform();
    }

    /**
     * Builds the text in the shared textBuffer and returns a new String each call. A blocked cell
     * gives string 13. In mode 1, a negative value gives string 14 and other values give string 16
     * plus the value. Other modes give string 17 plus the value.
     */
    public static final String getCellStatusText() {
        textBuffer.setLength(0);
        int available;
        if ((available = !isCellBlocked(boardType, cursorIndex) ? 1 : 0) != 0) {
            int value = getCellResult(boardType, cursorIndex);
            if (gameMode == 1) {
                if (value < 0) {
                    textBuffer.append(getString(14));
                } else {
                    textBuffer.append(getString(16));
                    textBuffer.append(" ");
                    textBuffer.append(String.valueOf(value));
                }
            } else {
                textBuffer.append(getString(17));
                textBuffer.append(" ");
                textBuffer.append(String.valueOf(value));
            }
        } else {
            textBuffer.append(getString(13));
        }
        return textBuffer.toString();
    }

    /**
     * Must run before renderCellImages, which reads the arrays it allocates. The loop counts down
     * and fills indices 8 to 0.
     */
    public static final void createCellImages() {
        iconsDirty = true;
        frameImages = new Image[9];
        frameGraphics = new Graphics[9];
        frameIds = new int[9];
        int cell = 9;
        while (--cell >= 0) {
            frameImages[cell] = Image.createImage(46, 46);
            frameGraphics[cell] = frameImages[cell].getGraphics();
        }
    }

    /**
     * Saves cursorIndex and boxDirty and restores them at the end, so setting cursorIndex to each
     * cell in turn does not leak out to callers. Each open cell is drawn one terrain line at a
     * time, and blocked cells are filled with a single colour.
     */
    public static final void renderCellImages() {
        int savedCursor = Main.cursorIndex;
        boolean savedDirty = Main.boxDirty;
        Main.boxDirty = false;
        int cell = 9;
        while (--cell >= 0) {
            Main.cursorIndex = cell;
            // The counter starts at cell * 460 and goes up once per line, and drawTerrain gets
            // twice its value. For cell 2, the lines receive 1840, 1842 and so on, and the counter
            // ends at 966.
            frameIds[cell] = cell * 10 * 46;
            if (!isCellBlocked(boardType, cell)) {
                setColors(boardType, cell);
                for (int line = 0; line < 46; line++) {
                    drawTerrain(frameGraphics[cell], frameIds[cell]++ * 2, line, 46);
                }
                continue;
            }
            frameGraphics[cell].setColor(6052956);
            frameGraphics[cell].fillRect(0, 0, 46, 46);
        }
        Main.boxDirty = savedDirty;
        Main.cursorIndex = savedCursor;
    }

    /**
     * Only raises iconsDirty; the images themselves are not redrawn here.
     */
    public static final void invalidateCellImages() {
        iconsDirty = true;
    }

    /*
     * Main is the MIDlet's shared static state and drawing layer: it paints a three-by-three board of
     * scrolling tiles, the framed menu and dialog screens, and the score, level bar and progress
     * panel. Nearly every painter wraps its work in a drawPacked, drawPackedAt or drawBox call and
     * closes it with a matching popTransform, so nested calls must stay balanced or later drawing
     * lands in the wrong place. The many onX handlers pick a caption from getString by index and pass
     * it to one of a few screen painters. The per-cell result tables hold three boards of nine cells
     * each, indexed as board*9+cell.
     */

    public static int bestValue;

	/**
	 * Paints all nine cells. Each cell is placed at column idx%3*65+boardOffsetX and row idx/3*55,
	 * so idx 5 lands at x 130+boardOffsetX, y 55. The highlight goes only on the cursor cell, and
	 * only when highlight is true.
	 */
	public static final void drawBoard(boolean highlight) {
		Graphics g = graphics;
		drawWrappedText(getCellStatusText());
        
        for (int idx = 0; idx < 9; idx++)
        {
        	drawPackedAt(6192771614441527L, idx%3*65+boardOffsetX, idx/3*55);
            drawPacked(7881634358362158L);
        	boolean b = !isCellBlocked(boardType, idx);
        	saveClip(g);
        	
            // The five clip bands trim the tile's corners: the top and bottom rows are inset by 3
            // pixels on each side and the rows next to them by 1, while the middle band covers the
            // full width.
            intersectClip(g, 3, 0, screenWidth-3-3, 1);
            // Two copies 46 pixels apart make the tile wrap as it scrolls; frameIds 50 gives a
            // shift of 4, so the copies land at x 42 and -4.
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 1, 1, screenWidth-1-1, 1);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 0, 2, screenWidth, screenHeight-2-3);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            // Particles are drawn only for even cells, inside the middle clip band and without
            // moving them; idx 4 draws seeds 6 to 8, so cellSeeds must hold at least 15 entries.
            if( idx % 2 == 0 && b)
                animateRange(idx/2*3, idx/2*3+3, false);
            
            restoreClip(g);
            intersectClip(g, 1, screenHeight-3, screenWidth-2, 1);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 3, screenHeight-2, screenWidth-6, 1);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            
            drawCursor(b, idx);
            
            {
            	// The first pop closes drawPacked and the second closes drawPackedAt, so the
            	// highlight is drawn in the cell's positioned frame.
            	popTransform();
                if (idx == cursorIndex && highlight)
                	drawHighlight(g);
            }
            popTransform();
        }
	}
	public static final void drawHighlight(Graphics g) {
		drawPacked(6192771613917236L);
        drawFrame(g, 14, screenWidth/2, screenHeight/2);
        popTransform();
	}
	/**
	 * Draws frame 12 centred on the cell: variant 0 on a blocked cell; in mode 1 on a cell with a
	 * recorded result, variant 2 if the result reached the target and variant 1 otherwise. Other
	 * cells get nothing.
	 */
	public static final void drawCursor(boolean b, int idx) {
		if( !b )
		{
            drawPacked(16326008211505166L);
            drawFrameAt(graphics, 12, screenWidth/2, screenHeight/2, 0);
        	popTransform();
            return;
		}
		int k;
        Graphics g = graphics;
        if( b && gameMode == 1 && (k = getCellResult(boardType, idx)) >= 0 )
        {
        	drawPacked(16326008211505166L);
            // Replaces the result just stored in k with the variant to draw.
            k = blendAux(boardType, idx) <= getCellResult(boardType, idx) ? 2 : 1;
            drawFrameAt(g, 12, screenWidth/2, screenHeight/2, k);
            
        	popTransform();
        }
	}

	/**
	 * Draws, and when b is true also moves, the particles whose seeds lie in
	 * cellSeeds[start..end).
	 */
	public static void animateRange(int start, int end, boolean b ) {
        if( boardType == 0 )
            return;
        Graphics g = graphics;
        boolean sn = boardType == 2;
        g.setColor(sn?16777215:10070766);
        int r, r2 = Clock.nextRandom(), index = 0;
        for (int i = start; i < end; i++)
        {
            r = cellSeeds[i];
            if( r == 0 )
            	r = Clock.nextRandom();
                
            // move the point, packed as x in the high half and y in the low half
            if( b )
            {
                // index stays in 0..31 through the & 31, so it can be used as a shift count when
                // building mix.
                index = index + (r2 & 3) + (r & 3) & 31;
                int mix = r2 ^ (r2 << index);
                if( sn )
                    r = r + ((mix >> 3) % 2 + 1) - (absValue(mix % 3) << 16);
                else
                    r = r + (8 + (mix & 7)) - (mix & 0x70000);
            }
            // wrap both coordinates into the 46 pixel tile
            int x = (r >> 16) % 46;
            // Java's % can give a negative result, so -3 is moved to 43 to keep the point inside
            // 0..45.
            if( x < 0 ) x = 46 + x;
            int y = (r & 0xffff) % 46;
            if( y < 0 ) y = 46 + y;
            if( sn )
            	fillRectangle(g, x, y, 1, 1);
            else
            	drawLine(g, x, y, x-1, y+1);
            // The moved or newly seeded value is stored back, so a zero seed is replaced at most
            // once unless the random value is itself zero.
            cellSeeds[i] = r;
        }
	}

	/**
	 * Scrolls the cursor cell by one step. A blocked cell never scrolls, and a set frameFlagB
	 * swallows exactly one step.
	 */
	public static void stepTile() {
        if( isCellBlocked(boardType, cursorIndex) )
            return;
        if( !frameFlagB )
        {
        	setColors(boardType, cursorIndex);
            // Terrain is drawn into the tile's own image at column frameIds%46 before the counter
            // advances, so the next display shift shows the freshly drawn column.
            drawTerrain(frameGraphics[cursorIndex], frameIds[cursorIndex]*2, frameIds[cursorIndex]%46, 46);
            frameIds[cursorIndex]++;
        }
        else
            frameFlagB = false;
	}

	/**
	 * Cheaper version of drawBoard for the cursor cell alone: no clip bands, and its particles
	 * move as they are drawn.
	 */
	public static void drawSelection(boolean b) {
		Graphics g = graphics;
		
        drawPackedAt(6192771614441527L, cursorIndex%3*65+boardOffsetX, cursorIndex/3*55);
        drawPacked(7881634358362158L);
    	
        boolean b3 = !isCellBlocked(boardType, cursorIndex);
        
        g.drawImage(frameImages[cursorIndex], 46 - frameIds[cursorIndex]%46, 0, 0);

        g.drawImage(frameImages[cursorIndex], 0 - frameIds[cursorIndex]%46, 0, 0);
        if( cursorIndex % 2 == 0 && b3)
            animateRange(cursorIndex/2*3, cursorIndex/2*3+3, true);
        drawCursor(b3, cursorIndex);
        
        {
        	popTransform();
            if (b)
            	drawHighlight(g);
        }
        
        popTransform();
	}

	public static void selectPrevTile() {
		// The four select methods wrap around the grid; up from cell 1 gives -2, which becomes 7,
		// the bottom of the same column. Each asks for a full repaint, so showMenu redraws the
		// whole board and the cursor leaves the cell it was on.
		cursorIndex = cursorIndex == 0 ? 8 : cursorIndex - 1;
		markDirty(true);
	}

	public static void selectNextTile() {
		cursorIndex = cursorIndex == 8 ? 0 : cursorIndex + 1;
		markDirty(true);
	}

	public static void selectUpTile() {
		cursorIndex -= 3;
        cursorIndex = cursorIndex < 0 ? cursorIndex+9:cursorIndex;
		markDirty(true);
	}

	public static void selectDownTile() {
		cursorIndex += 3;
        cursorIndex = cursorIndex >= 9 ? cursorIndex-9:cursorIndex;
		markDirty(true);
	}

	public static boolean isCurrentFilled() {
		return isCellBlocked(boardType, cursorIndex);
	}
	/**
	 * In mode 1, a cell that already has a result (>= 0) cannot be moved on; in every other mode
	 * any cell can.
	 */
	public static boolean canCurrentMove() {
		if( gameMode == 1 ) {
			int k = getCellResult(boardType, cursorIndex);
			if( k >= 0 )
				return false;
			else
				return true;
        }
        else
            return true;
	}

	public static final void drawTitleBox()
	{
		drawPacked(30681111765450765L);
		drawTitleFrame();
		popTransform();
	}
	/**
	 * Draws the same diagonal edge three times, each layer inset further: black, then white, then
	 * a fill colour, building a layered border. drawMenuFrame does the same with the top
	 * diagonals.
	 */
	public static final void drawTitleFrame()
	{
		drawBottomDiagonals(0);
		drawBox(2, 2, screenWidth - 4, screenHeight - 2 - 1);
		drawBottomDiagonals(16777215);
		popTransform();
        drawBox(4, 3, screenWidth - 8, screenHeight-3-2);
        drawBottomDiagonals(16681524);
        popTransform();
	}
	public static final void drawMenuBox()
	{
		drawPacked(30681992233746445L);
		drawMenuFrame();
		popTransform();
	}
	public static final void drawMenuFrame()
	{
		drawTopDiagonals(0);
		drawBox(2, 1, screenWidth - 4, screenHeight - 2 - 1);
		drawTopDiagonals(16777215);
		popTransform();
        drawBox(4, 2, screenWidth - 8, screenHeight-3-2);
        drawTopDiagonals(16681524);
        popTransform();
	}

	public static final void drawTitleSmall()
	{
		drawPacked(30680978621464589L);
		drawTitleFrame();
		popTransform();
	}
	public static final void drawMenuSmall()
	{
		drawPacked(30681992233746445L);
		drawMenuFrame();
		popTransform();
	}

	/**
	 * With b set, draws a header bar split at half the height; without it, the area is filled with
	 * one solid colour.
	 */
	public static final void drawFooter(boolean b)
	{
		if( b )
			drawBackground(5402497, 861251, (screenHeight>>1), b);
		else
			setFillColor(861251);
	}

	public static final void drawDivider()
	{
		drawPacked(15728647L);
	      setFillColor(861251);
	      popTransform();
	      // Two bands of three one-pixel lines; the second band uses the colours in reverse order
	      // so that it mirrors the first.
	      drawPacked(25785532419L);
	      Graphics g = graphics;
	      g.setColor(397342);
	      drawLine(g, 0, 0, screenWidth, 0);
	      g.setColor(16645111);
	      drawLine(g, 0, 1, screenWidth, 1);
	      g.setColor(11384514);
	      drawLine(g, 0, 2, screenWidth, 2);
	      popTransform();
	      drawPacked(1275621015555L);
	      g = graphics;
	      g.setColor(11384514);
	      drawLine(g, 0, 0, screenWidth, 0);
	      g.setColor(16645111);
	      drawLine(g, 0, 1, screenWidth, 1);
	      g.setColor(397342);
	      drawLine(g, 0, 2, screenWidth, 2);
	      popTransform();
	}

	public static final void drawOverlay2()
	{
		drawPacked(16607891221184630L);
		drawFrameAt(graphics, 10, screenWidth, screenHeight, 0);
	    popTransform();
	}

    public static final void drawDiagonals()
    {
      drawPacked(63333192610807816L);
      Graphics g = graphics;
      g.setColor(16777215);
      // Each row starts one pixel further right and is two pixels shorter. At width 10 the rows
      // span 0..9, 1..8, 2..7 and so on, which draws a centred triangle that ends once the length
      // goes negative.
      for (int y = 0, x = screenWidth - 1; x >= 0; x -= 2, y += 1){
    	  drawLine(g, y, y, y + x, y);
      }
      popTransform();
    }
    public static final void drawCenteredText(String s)
    {
      Graphics g = graphics;
      // With no text, frame 0 is drawn at a fixed y of 47 in place of a caption.
      if (s == null)
      {
        drawFrame(g, 0, screenWidth / 2, 47);
        return;
      }
      drawPacked(38670434324L);
      s.equals(getString(-1));
      drawWrappedText(g, 0, 0, screenWidth, screenHeight, s, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
      popTransform();
    }

    public static final void drawWrappedText(String s)
    {
      if (s == null) {
        return;
      }
      drawPacked(141749649424L);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 1, 1, Graphics.VCENTER | Graphics.HCENTER);
      popTransform();
    }

	/**
	 * Draws p1 dots in variant 2 and then p2 in variant 1, 16 pixels apart and centred. With a
	 * width of 240 and 5 dots, k is 80 and m is 86, so the dots sit at 88, 104, 120, 136 and 152.
	 */
	public static final void drawDots(int p1, int p2)
	{
	      int i = 0;
	      int j = p1 + p2;
	      int k = 16 * j;
	      drawPacked(141749649424L);
	      int m = screenWidth / 2 - k / 2 + 6;
	      int n = m + 2;
	      while (i < p1)
	      {
	        drawFrameAt(graphics, 12, n, screenHeight / 2, 2);
	        n += 16;
	        i += 1;
	      }
	      i = 0;
	      while (i < p2)
	      {
	        drawFrameAt(graphics, 12, n, screenHeight / 2, 1);
	        n += 16;
	        i += 1;
	      }
	      popTransform();
	    }

	public static final void drawStatus(boolean showScore, boolean showExtra)
	{
		if( showScore )
		{
			drawScore();
			drawLevelBar();
		}
		// The best text shows only in mode 2, only when a best value exists and only if the caller
		// asks for it.
		if(gameMode == 2 && showExtra && bestValue > 0 )
            drawText(1, bestText, 238, 27, 24);
	}

	public static final void drawScore() {
		drawPacked(39969463879073809L);
		int n = score;
		int x = screenWidth, num = 5;
		// A do-while, so a score of 0 still draws one digit. Each digit is picked by moving frame
		// 5 up by digit*17, so 307 draws 7, 0 and 3 at 13, 26 and 39 pixels in from the right
		// edge.
		do{
			x -= 13;
			drawFrame(graphics, num, x, 0-n%10*17);
		}while((n /= 10) > 0);
		popTransform();
	}

	public static final void drawLevelBar()
	{
		drawPacked(562967139778577L);
	    Graphics g = graphics;
	    // times counts the full 16-unit segments. The partial segment is clipped from y1 down, so
	    // it fills from the bottom: drainCount 40 gives times 2, y1 = 17-8*17/16 = 9, and a
	    // half-height fill at x 20.
	    int times = drainCount / 16;
	    int x = 0;
	    for( int i=0; i<8; i++)
      {
		    
		    drawFrameAt(g, 26, x, 0, i < times ? 1 : 0);
        x += 10;
      }
      int y1 = 17 - (drainCount - times * 16) * 17 / 16;
      intersectClip(g, 0, y1, 99, 17);
      drawFrameAt(g, 26, times*10, 0, 1);
      popTransform();
	}

	public static final void drawMessage(String s)
	{
		// Two nested transforms, so two pops follow.
		drawPacked(1689150522917066L);
		drawFrameOutline();
		drawPacked(3378073396838573L);
		drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 0, 1, Graphics.TOP | Graphics.HCENTER);
		popTransform();
		popTransform();
	}

	public static final void showBlank()
	{
	    drawPacked(15728660L);
	    setFillColor(0);
	    popTransform();
	    drawHeader(0);
	}

	public static final void drawHeader(int c)
	{
		drawInfo(true, c);
	}

	/**
	 * When p is true the area is filled with colour c first; the left and right soft-key labels
	 * are then drawn in an inner frame.
	 */
	public static final void drawInfo(boolean p, int c)
	{
		drawPacked(1288505917460L);
		if( p )
			setFillColor(c);
		drawPacked(282763482497044L);
		String left = getFirstSoftKeyLabel();
		String right = getSecondSoftKeyLabel();
		drawStringAligned(0, left, 6);
		drawStringAligned(0, right, 10);
		popTransform();
		popTransform();
	}

	public static final void drawPanel(String s)
	{
	    Graphics g = graphics;
		if( s != null )
		{
			drawPacked(13511395892002830L);
		    drawStringAligned(1, s, 3);
		    popTransform();
		}
	    drawPacked(13511481791348758L);
	    setFillColor(0);
	    g.setColor(12803344);
	    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
	    
	    // Progress runs twice as fast through the first half: k2 = 2*i up to i = x/2 and x/2+i
	    // after that, against m = 1.5*x. A total of 0 gives k2 0 and m 1, which avoids dividing by
	    // zero.
	    int x = counters[0];
	    int i = counters[1];
	    int k2, m;
	    if( x == 0 )
	    {
	    	k2 = 0; m = 1;
	    }
	    else
	    {
		    if( i <= x / 2 )
		    	k2 = 2 * i;
		    else
		    	k2 = x / 2 + i;
		    m = x * 3 / 2;
	    }
	    
	    // The bar always keeps a minimum width of screenWidth/16. With width 160, total 10 and
	    // progress 5: 10 + 146*10/15 = 107.
	    int n = screenWidth / 16 + (screenWidth - 4 - screenWidth / 16) * minOf(k2, m) / m; 
	    
	    g.setColor(16419383);
	    fillRectangle(g, 2, 2, n, screenHeight - 4);
	    popTransform();
	}

	public final void updateScreen(String p1, String p2, boolean p3, boolean p4)
	{
		// A full redraw happens only on input or when getValue() has changed since the last one;
		// the new value is then saved so that the next call can compare against it.
		if( isFullRepaint() || instanceIndex != getValue() )
		{
			drawScreen(p1, p3, p4);
			drawWrappedText(p2);
			instanceIndex = getValue();
			drawList();
		}
		if( instanceFlag )
		{
			drawList();
			instanceFlag = false;
		}
	}
	/**
	 * Painting order matters: the background comes first, then the optional overlay, the divider
	 * and the caption, and the soft keys last. The soft-key area is filled only when no overlay is
	 * shown.
	 */
	public static void drawScreen(String s, boolean p3, boolean p4)
	{
		drawFooter(p4);
		if( p3 )
			drawOverlay2();
		drawDivider();
		drawCenteredText(s);
		drawInfo(!p3, 861251);
	}

	public final void maybeDrawScreen(String s, boolean p3, boolean p4)
	{
		if( isFullRepaint() )
			drawScreen(s, p3, p4);
	}

	public final void maybeDrawWithBar(String p1, String p2, boolean p3, boolean p4)
	{
		if( isFullRepaint() )
		{
			drawScreen(p1, p3, p4);
			drawWrappedText(p2);
			drawMenuScreen();
		}
	}

	/**
	 * On input the whole board is repainted; otherwise only the cursor cell is redrawn and
	 * animated.
	 */
	public final void showMenu()
	{
		if( isFullRepaint() )
		{
			drawScreen(getString(79+boardType), false, true);
			drawBoard(true);
		}
		else
			drawSelection(true);
	}
	public static void showDialog(String s)
	{
		if( isFullRepaint() )
		{
		    drawFooter(false);
		    drawStringAligned(1, s, 3);
		    drawDivider();
		    drawHeader(861251);
		}
	}

	public final void showPrompt(String p1, String s, boolean p3, boolean p4)
	{
		if( isFullRepaint() )
			drawScreen(p1, p3, p4);
		drawMessage(s);
	}

	public static void showAlert(String s)
	{
		if( isFullRepaint() )
			drawHeader(0);
		drawMessage(s);
	}

	public static void drawEndScreen(boolean p1)
	{
		drawFooter(p1);
		drawDivider();
	}

	public static void showNotice(String s) {
		if( isFullRepaint() )
		{
			setFillColor(861251);
		    drawDivider();
			}
	    drawPanel(s);
	}

	public static void drawFinalScore(boolean highScore) {
		
		
		renderFrame(0);
		drawStatus(true, highScore);
		drawDiagonals();
	}

	public static void startGame4() {
		drawScreen(gameMode != 1, false);
		drawStatus(true, true);
	}

	public static void resumeGame3() {
		flagA = false;
		drawScreen(true, false);
		drawStatus(true, true);
	}
	public static void openHelp() {
		drawPacked(15728960L);
        renderFrame(0);
        popTransform();
        showBlank();
    }

	public static void openOptions2() {
		if( isFullRepaint() )
		{
            drawPacked(15728960L);
	        setFillColor(4090504);
	        drawStringAligned(0, getString(18), 3);
            popTransform();
            showBlank();
		}
	}

    /**
     * Each handler below only picks a caption by getString index and hands it to one of the screen
     * painters above.
     */
    public final void onNoAction() { showNotice(null); }
    public final void onOptionA() { showNotice(getString(3)); }
    public final void onOptionB() { showNotice(getString(1)); }
    public final void onOptionC() { showAlert(getString(31)); }
    public final void onResetAction() { openHelp(); }
    public final void onHelpAction() { openOptions2(); }
    public final void onOptionD() { showNotice(getString(1)); }
    public final void onLevelAction() { updateScreen(getString(79+boardType), null, false, false); }
    public final void onStartAction() { updateScreen(getString(0), null, false, false); }
    public final void onPlayAction() { maybeDrawWithBar(getString(79+boardType), null, false, false); }
    public final void onInfoAction() { maybeDrawWithBar(getString(94), null, false, false); }
    public final void onResetAlt() { openHelp(); }
    public final void onHelpAlt() { openOptions2(); }

    public final void onScoreAction() { maybeDrawWithBar(getString(95), null, false, false); }

    /**
     * Turns the board's filled-cell count into 0 to 5 filled dots, using the same steps as
     * scoreForCount; 6 filled cells give 3 filled dots and 2 empty ones.
     */
    public final void onStatsAction() {
      maybeDrawWithBar(getString(79+boardType), null, false, false);
      if (isFullRepaint())
      {
        int a = countFilledColumns(boardType);
        int j = 0;
               if(a >= 9) j = 5;
        else if(a >= 7) j = 4;
        else if(a >= 5) j = 3;
        else if(a >= 3) j = 2;
        else if(a >= 1) j = 1;
        drawDots(j, 5 - j);
      }
    }
    public final void onCloseAction() { drawFinalScore(false); }
    public final void onOptionE() { showNotice(getString(2)); }
    public final void onOptionF() { showNotice(getString(2)); }
    public final void onOptionG() { showNotice(getString(1)); }
    public final void onOptionH() { showNotice(getString(1)); }
    public final void onOptionI() { showNotice(getString(1)); }

    public final void onOptionJ() { showNotice(getString(1)); }

    public final void onContinue() { updateScreen(null, null, true, true); }
    public final void onBack() { showMenu(); }
    /**
     * The caption depends on gameMode: 1 and 2 each have their own string, and every other mode
     * uses string 77.
     */
    public final void onLevelSelect() {
    String s = null;
    if( gameMode == 1 )
      s = getString(95);
    else if( gameMode == 2 )
    	s = getString(78);
    else
    	s = getString(77);
    updateScreen(s, null, false, true);
    }
    public final void onNextAction() { updateScreen(getString(62), null, true, true); }
    public final void onQuitAction() { updateScreen(getString(4), null, true, true); }
    public final void onSaveAction() { updateScreen(getString(6), null, true, true); }
    public final void onLoadAction() { showPrompt(null, getString(29), true, true); }
    public final void onSoundAction() { showPrompt(getString(0), getString(30), false, false); }
    public final void onVibrateAction() { showPrompt(getString(0), getString(39), false, false); }
    public final void onExitAction() { showPrompt(getString(62), getString(38), false, true); }
    public final void onPauseAction() { drawEndScreen(false); }
    public final void onResumeAction() { drawEndScreen(false); }
    public final void onRestartAction() { showDialog(getString(27)); }
    public final void onMenuAction() { showNotice(getString(2)); }

    public final void onTutorialAction() { maybeDrawScreen(getString(28), true, true); }
    public final void onTutorialAlt() { maybeDrawWithBar(getString(28), null, true, true); }
    public final void onAboutAction() { maybeDrawScreen(getString(66), true, true); }
    public final void onAboutAlt() { maybeDrawWithBar(getString(66), getCurrentLevelTitle(), true, true); }
    public final void onCreditsAction() { maybeDrawScreen(getString(5), true, true); }
    public final void onCreditsAlt() { maybeDrawWithBar(getString(5), null, true, true); }
    public final void onBackAction() { showMenu(); }
    public final void onSettingsAction() { showPrompt(getString(4), getString(32), true, true); }
    public final void onRankAction() { showAlert(getString(33)); }
    public final void onOptionK() { showNotice(getString(3)); }
    public final void onOptionL() { drawEndScreen(false); }
    public final void onOptionM() { showNotice(getString(1)); }
    public final void onOptionN() { showNotice(getString(1)); }
    public final void onOptionO() { drawFinalScore(true); }
    public final void onOptionP() { startGame4(); }
    public final void onOptionQ() { resumeGame3(); }
    public static void onModeA() { drawScreen(false, false); }
    public static void onModeB() { drawScreen(true, false); }
    public static void onModeC() { drawScreen(true, false); }
    public static void onModeD() { drawScreen(false, true); }
    public static void onModeE() { drawScreen(false, true); }
    public static void onModeF() { drawScreen(false, true); }
    /**
     * Sets flagA before drawing; resumeGame3 clears it before its own draw.
     */
    public static void onModeG() { flagA = true; drawScreen(true, false); }
    public final void onSelectA() { showPrompt(getString(79+boardType), getString(34), false, true); }
    public final void onSelectB() { String s;
                   if( gameMode == 1 ) { s = getString(35); }
    else  { s = getString(36); }
    showPrompt(getString(79+boardType), s, false, true);}
    public final void onSelectC() { showPrompt(getString(79+boardType), getString(37), false, true); }

    /**
     * Clears the times and marks for all 27 cells of the three boards.
     */
    public static final void resetCellTargets()
    {
      for (int i = 0; i < 27; i++)
      {
    	bonusTimes[i] = 0;
    	bonusFlagsB[i] = false;
      }
    }

    /**
     * Clears results to -1 (no result), unlocks every cell and zeroes the counts, then resets
     * bestTime to 0 and bestScore2 to 2.
     */
    public static final void resetCells()
    {
      int i = 0;
      for (; i < 27; i++)
      {
    	bonusTable[i] = -1;
    	bonusFlagsA[i] = false;
    	bonusScores[i] = 0;
      }
      bestTime = 0;
      bestScore2 = 2;
    }

    /**
     * col is the board (0 to 2) and pos the cell (0 to 8). The table read depends on the current
     * gameMode: mode 1 uses bonusTable, other modes use bonusTimes.
     */
    public static final int getCellResult(int col, int pos)
    {
      int rowOffset = col * 9 + pos;
      return gameMode == 1 ? bonusTable[rowOffset] : bonusTimes[rowOffset];
    }

    public static final int getCellCount(int col, int pos)
    {
      return bonusScores[col * 9 + pos];
    }

    /**
     * Counts the cells whose bonusTable result has reached the cell's target. It always reads
     * bonusTable, whatever gameMode is.
     */
    public static final int countFilledColumns(int col)
    {
      int i = 0;
      int offset = col * 9;
      for (int l = 0; l < 9; l++)
        if (blendAux(col, l) <= bonusTable[offset + l])
          i++;
      return i;
    }

    /**
     * Sums the star score of each of the three boards, so the result lies between 0 and 15.
     */
    public static final int totalFilledScore()
    {
      int a1 = countFilledColumns(0);
      int a2 = countFilledColumns(1);
      int a3 = countFilledColumns(2);
      return scoreForCount(a1) + scoreForCount(a2) + scoreForCount(a3);
    }

    /**
     * Maps a filled count to stars: 0 gives 0, 1 to 2 give 1, 3 to 4 give 2, 5 to 6 give 3, 7 to 8
     * give 4, and 9 gives 5.
     */
    public static final int scoreForCount(int filled)
    {
      int i = 0;
           if (filled >= 9) i = 5;
      else if (filled >= 7) i = 4;
      else if (filled >= 5) i = 3;
      else if (filled >= 3) i = 2;
      else if (filled >= 1) i = 1;
      return i;
    }

    /**
     * Chooses the table by the mode argument rather than by gameMode, in the same way
     * getCellResult chooses; row is the board and col the cell.
     */
    public static final void setCellValue(int mode, int row, int col, int value)
    {
      int flatIndex = row * 9 + col;
      if (mode == 1) {
        bonusTable[flatIndex] = value;
      } else {
        bonusTimes[flatIndex] = value;
      }
    }

    /**
     * These setters use the same board*9+cell index, so row must be 0 to 2 and col 0 to 8 to stay
     * within the 27 entries the reset loops cover.
     */
    public static final void setCellLocked(int row, int col, boolean locked)
    {
      int i = row * 9 + col;
      bonusFlagsA[i] = locked;
    }

    public static final void setCellMarked(int row, int col, boolean marked)
    {
      int i = row * 9 + col;
      bonusFlagsB[i] = marked;
    }

    public static final boolean isCellMarked(int row, int col)
    {
      int index = row * 9 + col;
      return bonusFlagsB[index];
    }

    public static final void setCellCount(int row, int col, int val)
    {
      int index = row * 9 + col;
      bonusScores[index] = val;
    }

    /**
     * Start x of the running stretch on the front wheel only (handleDragX) and on the rear wheel
     * only (handleDragY); 0 while no such stretch runs, as level x is always above 0.
     */
    public static int frontDragStart;
    public static int rearDragStart;
    /**
     * Seed of the last readBits call and the state of the bit stream it started.
     */
    private static int bitSeed;
    private static int bitState;

    /**
     * The per-frame action of live play, the twin of updateFrame2 with the keys in place of the
     * recording: one 60 ms step of the run clock, the film camera, the slots, the rival and the
     * helicopter, then the player's input and the physics.
     */
    public static void updateGameFrame() {
        loop.update();
        updateRunFrame();
        scheduleTick(fixedDivInt(60, 1000));
        if (bossAlive) {
            updatePair();
        }
        if (isLost || canDrop) {
            updateState();
        }
        updateInput();
        stepPhysics();
    }

    /**
     * Per-step update of live play and replay alike, run before the slots move: the film camera
     * follows the vehicle by one 60 ms step, and its frame (drawScreenBorders) shows from the
     * first step on (startIntro hid it).
     */
    public static void updateRunFrame() {
        hasWarning = true;
        stepCamera(fixedDivInt(60, 1000), effectSlotA);
    }

    /**
     * Runs when drawTrack met water columns in this frame: draws the water again over the rival
     * car, which renderFrame draws after drawSpecialTiles, and clears the count for the next frame.
     */
    public static void drawWaterColumns() {
        drawSpecialTiles();
        pendingLinks = 0;
    }

    /**
     * Ends the run as failed, once: code 1 to 14 names the reason (text 139 + labelIndex), props
     * stop counting (collisionsEnabled, set again by resetState) and command 64 is posted for the
     * state table.
     */
    public static void endGame(int code) {
        if (stageCleared || stageFailed) {
            return;
        }
        labelIndex = code;
        stageFailed = true;
        collisionsEnabled = false;
        setPendingCommand(64);
    }

    /**
     * Ends the run as cleared (finish line, stop on the mark, ladder reached), once: props stop
     * counting and command 66 is posted for the state table.
     */
    public static void endRound() {
        if (stageCleared || stageFailed) {
            return;
        }
        stageCleared = true;
        collisionsEnabled = false;
        setPendingCommand(66);
    }

    public static void addScore(int points) {
        score += points;
    }

    /**
     * Adds damage to the 0 to 100 meter, which then shows above the car for a second (changed,
     * drawCharacter); a full meter ends the run with reason 13.
     */
    public static void addProgress(int amount) {
        changed = true;
        progress = minOf(progress + amount, 100);
        if (progress == 100) {
            endGame(13);
        }
    }

    /**
     * Adds nitro; the bar holds 128 (8 segments of 16).
     */
    public static void addEnergy(int amount) {
        drainCount = minOf(drainCount + amount, 128);
    }

    /**
     * Stretch on the front wheel only: end false keeps its start x, end true scores 10 for each
     * whole unit ridden forward since then and closes the stretch.
     */
    public static void handleDragX(int x, boolean end) {
        if (!end) {
            if (frontDragStart == 0) {
                frontDragStart = x;
            }
        } else if (frontDragStart != 0) {
            addScore(maxOf(0, x - frontDragStart) / 4096 * 10);
            frontDragStart = 0;
        }
    }

    /**
     * Stretch on the rear wheel only, kept and scored as in handleDragX.
     */
    public static void handleDragY(int x, boolean end) {
        if (!end) {
            if (rearDragStart == 0) {
                rearDragStart = x;
            }
        } else if (rearDragStart != 0) {
            addScore(maxOf(0, x - rearDragStart) / 4096 * 10);
            rearDragStart = 0;
        }
    }

    /**
     * Returns the next n bits (n up to 16) of the pseudo-random stream that seed starts; a call
     * with another seed than the previous one starts that seed's stream from its beginning.
     */
    public static int readBits(int seed, int n) {
        if (seed != bitSeed) {
            bitSeed = seed;
            bitState = seed;
        }
        bitState = bitState * 1103515245 + 12345;
        return (bitState >>> 16) & ((1 << n) - 1);
    }

    /**
     * Cells open in the order board * 9 + cell: a cell is blocked while its index is past
     * bestScore2, the last open index of the progress record (2 on a fresh record: the first row
     * of board 0). storeResult moves it on.
     */
    public static boolean isCellBlocked(int board, int cell) {
        return board * 9 + cell > bestScore2;
    }

    /**
     * Keeps the outcome of the live run just ended in its cell of the progress record: one more
     * run counted; a cleared run's score as the mode-1 result, or in other modes as the best when
     * it beats it; in mode 2 the medal, by the cell's three targets (table 8 + board, columns 1
     * to 3). A cleared run opens the cells up to three past its own, so the cell below it in the
     * grid, and the last row of a board opens the first row of the next.
     */
    public static void storeResult() {
        setCellCount(boardType, levelIndex, getCellCount(boardType, levelIndex) + 1);
        rankGold = stageCleared && score >= blendAux(boardType, levelIndex);
        rankSilver = stageCleared && score >= blendMid(boardType, levelIndex);
        rankBronze = stageCleared && score >= blendHigh(boardType, levelIndex);
        if (stageCleared) {
            if (gameMode == 1 || score > getCellResult(boardType, levelIndex)) {
                setCellValue(gameMode, boardType, levelIndex, score);
            }
            bestScore2 = maxOf(bestScore2, minOf(26, boardType * 9 + levelIndex + 3));
        }
    }

    /**
     * The board list offers the three boards in order, so the selected row is the board.
     */
    public static void selectBoard() {
        boardType = getSelection();
    }

    /**
     * The scene preview has come back round to the start prop, where it ends.
     */
    public static boolean isPreviewDone() {
        return sprites[currentWaypoint].kind == 0;
    }

    /**
     * Wheel animation phase: the distance rolled, taken from the wheel's world x.
     */
    public static int markerPhase(int x) {
        return absValue(x);
    }

    /**
     * Appends a line with the text of each achievement earned in this run; bit n has text 98 + n.
     */
    public static void appendAchievements() {
        for (int bit = 0; bit < 17; ++bit) {
            if (isFlagSet(1 << bit)) {
                textBuffer.append("|");
                textBuffer.append(getStringFor(bit));
            }
        }
    }

    /**
     * Game codes typed as '*' digits '#': the game defines none besides the two debug codes that
     * handleKeyCode checks itself.
     */
    private static void handleCheatKey(int code) {
    }

    /**
     * Saves the settings record through the task drain (task bit 1) and stops the playing track.
     */
    private final void saveOnExit() {
        pendingTasks = 1;
        drainPendingTasks();
        releaseActivePlayer();
    }
}
