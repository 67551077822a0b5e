/*
 * Main is the MIDlet and holds the program's shared static state, chiefly a fixed-size stack of
 * translate-and-clip frames for nested drawing regions and a MIDI music system built on MMAPI
 * Players. Drawing code pushes a frame with pushFrame or pushPackedFrameAt, draws relative to it, and
 * pops it with popTransform, while originX and originY track the accumulated origin. Music tracks are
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
 * The instance is registered as listener on each Player that preparePlayer prepares and is removed
 * again when that Player is released.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {

  /**
   * Milliseconds that one pollLoading call may keep calling stepLoad before it returns.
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
     * the same amount, and pushPackedFrameAt subtracts it to turn an absolute rectangle into a relative
     * one.
     */
    public static int originX;
    /**
     * Accumulated y origin, kept the same way as originX.
     */
    public static int originY;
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
    * Six parallel entries, one per sound, matched index for index with slotSources.
    */
    /**
     * Both arrays have a fixed length of 6, so any slot index used with them must be 0 to 5.
     */
    /**
     * Per slot, the MMAPI Player for the track, or null; slots that reuse another slot's data hold
     * the same Player object.
     */
    public static final Object[] slotPlayers = new Object[6];
    /**
     * -2 marks a slot not present in /audio, -1 a slot with its own data, and zero or more the
     * slot whose data it reuses.
     */
    public static final int[] slotSources = new int[6];
    /**
     * Slot to restart when music resumes, or -1.
     */
    public static int resumeSlot = -1;
    /**
     * Bit 1 is tested by isMusic and bit 2 by loopsForever.
     */
    private static final byte[] playerFlags = new byte[6];
    /**
     * Whether tracks for which isMusic holds may play; read by shouldPlay.
     */
    private static boolean musicAllowed = true;
    /**
     * Same as musicAllowed, for the remaining tracks.
     */
    private static boolean soundsAllowed = true;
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
   * Non-zero codes that checkTextFits returns and that runCheck writes into its report; 0 means the
   * text fits.
   */
    private static int RESULT_TOO_BIG = 1;
    private static int RESULT_BAD_CHARS = 2;
    private static int RESULT_BAD_BREAK = 3;
    public static final String[] labelTable = new String[183];
  /**
   * Byte offset of each entry's length field in the language file, set by readOffsets; 0 means the
   * entry is absent, because real offsets start at 7.
   */
    private static final int[] stringOffsets = new int[183];
  /**
   * null when no check report is shown; an empty string when every checked string passed.
   */
    private static String checkReport;
    /**
     * Entries 1 to 90 are filled by the static block's recurrence; entry 0 stays 0.
     */
    public static final int[] sinByDegree = new int[91];
  /**
   * Index 0 holds the total number of items to load and index 1 the number loaded so far; each
   * reader increments index 1.
   */
    /**
     * drawLoadingPanel reads index 0 as the total and index 1 as the progress toward it.
     */
    /**
     * Element 1 is incremented by loadNextTrack for each Player it builds and once more when
     * loading ends.
     */
    public static int[] loadProgress;
    /**
     * Shared scratch buffer: resource bytes, record bytes and parse input all pass through it, and
     * every user overwrites it.
     */
    public static final byte[] scratchBuffer;
    /**
     * The /audio stream read by loadNextTrack; null when no load is in progress.
     */
    public static DataInputStream dataStream;
    /**
     * Mask ANDed with getTableValue(7, slot, 0) to decide whether a slot's track is kept.
     */
    public static int flagMask;
  /**
   * Cursor shared by two stages: an image index while images load (markNeededImages sets it to 0), then
   * an entry index while strings load (openStream resets it).
   */
    /**
     * Slot cursor for loadNextTrack, running from 0 to 6.
     */
    public static int loadCursor;
  /**
   * In loadNextString this is the byte position dataStream has reached, so each skip can be worked
   * out relative to it.
   */
    /**
     * Bytes already consumed from dataStream, used to work out how far to skip to the next track.
     */
    public static int streamPos;
    public static int visibleFrom;
    public static int visibleTo;
  /**
   * Stage flags for pollLoading: stringsDone true means the string stage is done, imagesDone the image stage,
   * tracksDone the track stage and tasksDone the pending-task stage.
   */
    private static boolean stringsDone;
    private static boolean imagesDone;
    private static boolean tracksDone;
    private static boolean tasksDone;
  /**
   * Clock value when the current load cycle began; pollLoading holds back completion until 1000 ms
   * after it.
   */
    private static long startTime;
    private static boolean loadCycleStarted;
    private static boolean dirty;
  /**
   * Per-object descriptor: a two-byte length n, an n-byte block (anchor, ticks, offsets, cell
   * size, frame count at index 8, then 4-byte frame records), a two-byte image count and two-byte
   * image indices.
   */
    private static byte[][] objectDescs;
  /**
   * Per-image 5-byte record: a two-byte palette index, a bit depth and a two-byte group number.
   */
    private static byte[][] imageRecords;
    private static byte[][] palettes;
    private static int paletteCount;
    private static Image[] images;
  /**
   * Per-image flag that markNeededImages sets to 1 when a visible object uses that image.
   */
    private static byte[] imageNeeded;
  /**
   * Number of images, as read by loadFrames.
   */
    private static int imageRecordCount;
  /**
   * True while the current group's data record is still unread, so loadNextImage must skip it when
   * it reaches the next group.
   */
    private static boolean groupDataUnread;
    private static int imageFormat;
  /**
   * Width and height of palette-indexed data; their product is its byte length.
   */
    private static int indexedWidth;
    private static int indexedHeight;
    private static int rawLength;
  /**
   * Indexed pixel data of the current group, kept so later images in the group can reuse it with
   * their own palettes.
   */
    private static byte[] groupPixels;
    private static boolean groupDataBuffered;
    private static byte[][] glyphTables;
    /**
     * Font descriptors. Byte 0 is the type: 1 means bitmap font, and the public measure methods
     * return 0 for any other type; 0 means system font. Byte 7 is the glyph frame set, byte 9 the
     * accent frame set, byte 10 the proportional flag, byte 11 the glyphTables index, and bytes 12
     * onward per-char widths.
     */
    private static byte[][] fontDescs;
    private static Font[] fonts;
    public static String validChars;
    public static int validCharsFont;
    /**
     * Accumulates the digits typed after '*' until '#' ends the code.
     */
    private static int typedCode;
    /**
     * Bit per game action, read by isActionHeld; heldKeyCodes and heldNegativeKeyCodes hold raw key
     * codes 0..63 and -1..-63, read by isKeyHeld.
     */
    private static long heldActionBits;
    /**
     * Releases that arrived in the same frame as their press; applyReleases clears them later, so
     * each press stays visible for one frame.
     */
    private static long pendingActionReleases;
    private static long heldKeyCodes;
    private static long heldNegativeKeyCodes;
    private static long pendingKeyCodeReleases;
    private static long pendingNegativeKeyCodeReleases;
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
     * Each table flattened row-major; tableColumns holds its column count.
     */
    public static int[][] tables;
    public static int[] tableColumns;
    /**
     * Number of entries in the language list, set by countLanguages.
     */
    private static int languageCount;
    public String languageCode;
    /**
     * Index of the selected language in every comma list below.
     */
    public int languageIndex;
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
    public static int[] crcTable;
    private static int adlerSeed;
    private static int adlerLow;
    private static int adlerHigh;
    public static int modeSelection;
    private static Thread[] threads;
    private static Image[] logoImages;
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
    private static long[] stateCommandMasks;
    // Per state: selected list index
    private static int[] stateSelections;
    /**
     * Clock whose time field is what getTickCount returns; it is paused, resumed and stopped
     * together with appState.
     */
    private static final Clock mainClock;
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
    * Every entry holds -128 after clearMenu; itemCount counts the entries in use.
    */
    private static int[] keyMap;
    /**
     * Commands of the current state's list in the order they were added; only the first itemCount
     * entries are live.
     */
    private static int[] itemList;
    private static int itemCount;
    /**
     * Tick range read by getTimeInState; once paintTime reaches timerEnd, update issues command 62.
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
    private static boolean stateActionDone;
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
    * Only the low 24 bits are merged into pendingTasks by queueRequestedTasks.
    */
    /**
     * Set to 5 or 8 by the start, resume and options handlers, and zeroed once isReady accepts
     * loadedMask.
     */
    public static int requestedTasks;
    public static StringBuffer textBuffer;
    /**
     * When true, the next call to saveRecordsClearingReplay, saveRecordsKeepingReplay or loadReplay only clears it and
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
    public static int[] kindRadius;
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
    public static boolean[] slotFrozen;
   /**
    * Slot positions in 20.12 units with y growing upward, since addSprite and buildEdges flip the
    * source y with 320 - y.
    */
    public static int[] posX;
    public static int[] posY;
    public static int[] anchorX;
    public static int[] anchorY;
    public static int[] velocityX;
    public static int[] velocityY;
    public static int[] contactNormalX;
    public static int[] contactNormalY;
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
	 * Offset from the ground height at the vehicle's X to its Y, measured once in spawnVehicle; the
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
    public static int cameraBaseSpeed;
    public static int cameraGain;
	/**
	 * Holds the point coordinates until buildEdges has used them, then the scaled column heights.
	 */
    /**
     * Indexed by track column; drawTrack, drawSpecialTiles and drawMountains use each entry as the
     * world Y of that column's surface.
     */
    public static short[] columnHeights;
    /**
     * Tile type per track column; type 7 is skipped by drawTrack's frame pass and drawn by
     * drawSpecialTiles.
     */
    public static byte[] columnTiles;
    public static int columnCount;
    /**
     * Packed position: x in the upper 16 bits, y in the lower 16, as drawItems unpacks it.
     */
    public static int[] eventPositions;
    /**
     * Low 6 bits choose the item kind; bit 0x40 chooses which drawItems pass draws it.
     */
    public static int[] eventFlags;
	/**
	 * Next free index in eventPositions and eventFlags; resetLevelFlags sets it back to zero at the start
	 * of each level.
	 */
    public static int eventCount;
    public static boolean hasPickups;
    public static boolean hasEnergyItems;
    public static boolean hasEndLink;
    public static int bodySlot;
    public static int rearWheelSlot;
	/**
	 * bodySlot is the vehicle's root handle from allocSlot; applyActorContact's main contact logic
	 * runs only for this index or pairSlot.
	 */
    public static int frontWheelSlot;
    public static int actionCount;
	/**
	 * actionCode is -1 and hudText is null when nothing is pending; applyActorContact cases 18–21 and 26
	 * set actionCode to the actor's challengeClass and hudText to "0".
	 */
    public static int actionCode;
    public static String hudText;
    /**
     * drifting marks that drift scoring is running, and driftStartX holds the posX from which the next
     * scoring block is measured.
     */
    public static boolean drifting;
    public static boolean sliding;
    public static boolean dragging;
    public static int driftStartX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerFrame;
    public static boolean panelSlidingIn;
    public static int currentWaypoint;
    /**
     * Slide offset of the panel, moved between -90 and 53 by animateUp and animateDown.
     */
    public static int panelOffset;
    public static int panelAnimStart;
    /**
     * Phase of stepStateMachine: 0 idle, 1 sliding in, 2 holding, 3 sliding out.
     */
    public static int panelPhase;
    public static int panelHoldStart;
    public static int labelIndex;
    public static int stopChallengeX;
    public static int passChallengeX;
    /**
     * Values of -1 or 0 mean no distance challenge is active, because handleInput only tests
     * distanceChallengeX > 0.
     */
    public static int distanceChallengeX;
    public static int heightChallengeY;
    public static int peakY;
    public static boolean heightChallenge;
    public static int focusActorIndex;
    public static boolean flipChallenge;
    public static boolean backFlipChallenge;
    public static int flipStartAngle;
    /**
     * Slot indices of the chasing pair, set by spawnRival; pairRearWheelSlot and pairFrontWheelSlot are its two
     * linked items, which are read through the same per-slot arrays.
     */
    public static int pairSlot;
    public static int pairRearWheelSlot;
    public static int pairFrontWheelSlot;
    public static boolean bossAlive;
    public static boolean bossEnraged;
    public static int damage;
    public static boolean recording;
    public static boolean autoPlay;
    /**
     * rawBuf holds one packed byte per recorded step, rawPos is the number of bytes in use, and
     * playbackIndex is the next byte that replay will read.
     */
    public static byte[] rawBuf;
    public static int rawPos;
    public static int playbackIndex;
    /**
     * achievementFlags holds achievement bits that setFlag only ever adds to; savedAchievementFlags keeps a snapshot of
     * it for restoreAchievements.
     */
    public static int achievementFlags;
    public static int savedAchievementFlags;
    public static int airStartAngle;
    /**
     * True while a reference point is held for the current stretch in which none of the three
     * slots is alive; airStartAngle and airStartX hold toDegrees and posX at its start.
     */
    public static boolean airborne;
    public static int airStartX;
    public static int stopX;
    public static int lastEventX;
    public static int stopTargetX;
    public static int combos;
    public static int missCount;
    public static int nextScreen;
    public static int previousScreen;
    /**
     * drawNitroBar turns this into eight segments of 16 units each, so values of 128 and up show a
     * full bar.
     */
    public static int nitroLevel;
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
    public static boolean achievementPopup;
    /**
     * The code checks the values 1 and 2; mode 1 reads results from stuntResults, and every other
     * mode reads them from runResults.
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
    public static int pairVehicleType;
    public static boolean stageCleared;
    public static boolean collisionsEnabled;
    public static boolean keyLeft;
    public static boolean rankGold;
    public static boolean rankSilver;
    public static boolean rankBronze;
    public static boolean stageFailed;
    public static boolean keyAny;
    public static int achievementPopupStart;
    public static int vehicleType;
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
    public static Clock gameClock;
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
    public static int[] particlePositions;
    public static int[] particleY;
    public static int[] particleLife;
    public static int craftStartX;
    public static int craftStartY;
    public static int craftHoverX;
    public static int craftExitX;
    public static int craftSpeed;
    public static int targetSpeedX;
    public static int targetSpeedY;
    public static int debrisFallSpeed;
    public static int debrisHeight;
    public static int debrisWidth;
    public static final int debrisClearance;
    public static int penX;
    public static int penY;
    public static int craftX;
    public static int craftY;
    public static boolean canDrop;
    public static boolean isLost;
    public static Actor dropTarget;
    public static boolean dropTargetActive;
    public static Actor debris;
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
    public static int iconFrame;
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
    public static int waterColumnCount;
    /**
     * Set by drawTrack, then narrowed to 0..columnCount by drawSpecialTiles.
     */
    public static int firstColumn;
    public static int endColumn;
    /**
     * Index into sprites whose countdown icon is drawn at countdownX, or -1; drawSprites reassigns
     * it every frame while showChallenges.
     */
    public static int countdownSprite;
    public static int countdownX;
    /**
     * sprites[countdownSprite].nextChallengeIndex, drawn at linkedCountdownX.
     */
    public static int linkedCountdownSprite;
    public static int linkedCountdownX;
    public static boolean countdownAssigned;
    public static int viewX;
    public static int viewY;
    public static int challengeScale;
    public static int challengeValue;
    /**
     * When set, drawTerrain draws the theme 0 hills whatever boardType is.
     */
    public static boolean useDefaultHills;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    private static boolean linkNeedsExit;
    /**
     * Compared against levelIndex in getCurrentLevelTitle; starts at -1 so the first call builds
     * the title.
     */
    private int titleLevel = -1;
    private String levelTitle;
    /**
     * First visible row of the scrolling list in drawList, kept between frames.
     */
    private int listScrollTop;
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
    public static Image[] cellImages;
    public static Graphics[] cellGraphics;
    public static int[] cellScroll;
    public static boolean iconsDirty;
    public static boolean skipNextTileStep;
    /**
     * Last getValue() result seen by drawListScreen; a change forces a full redraw.
     */
    public int shownValue;
    /**
     * When set, drawListScreen paints the scrollable list one extra time and clears the flag.
     */
    public static boolean listRepaintPending;
    /**
     * readRecord and writeRecord each treat these five arrays as holding 27 entries.
     */
    /**
     * The five bonus arrays hold 27 entries, three boards of nine cells, addressed as
     * board*9+cell; stuntResults holds -1 for a cell with no result.
     */
    public static final int[] stuntResults;
    public static final int[] runResults;
    public static final boolean[] cellLocked;
    public static final boolean[] cellMarked;
    public static final int[] cellPlayCounts;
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
            Main.sinByDegree[1 + i] = (int) (acc >> 8);
        }
        loadProgress = new int[2];
        scratchBuffer = new byte[22358];
        loadCycleStarted = false;
        objectDescs = new byte[84][];
        fontDescs = new byte[2][];
        fonts = new Font[2];
        validCharsFont = -1;
        typedCode = -1;
        entries = new GameMenu[3];
        lineLengths = new short[20];
        threads = new Thread[4];
        appState = 0;
        stateCommandMasks = new long[70];
        stateSelections = new int[70];
        mainClock = new Clock(null);
        gameClock = new Clock(mainClock);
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
        kindRadius = null;
        slotType = new byte[10];
        slotParent = new int[10];
        slotRadius = new int[10];
        slotMass = new int[10];
        slotHit = new boolean[10];
        slotGrounded = new boolean[10];
        slotFrozen = new boolean[10];
        posX = new int[10];
        posY = new int[10];
        anchorX = new int[10];
        anchorY = new int[10];
        velocityX = new int[10];
        velocityY = new int[10];
        contactNormalX = new int[10];
        contactNormalY = new int[10];
        angle = new int[10];
        angularVelocity = new int[10];
        sinTable = new int[128];
        cameraBase = 0;
        cameraTimer = 0;
        columnHeights = new short[425];
        columnTiles = new byte[425];
        eventPositions = new int[50];
        eventFlags = new int[50];
        recording = false;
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
        particlePositions = null;
        particleY = null;
        particleLife = null;
        debrisHeight = 17;
        debrisWidth = 13;
        // pixelsToWorld runs during class initialization, so any static field it reads that is
        // assigned below this line still holds its default value.
        debrisClearance = pixelsToWorld(88);
        dropTarget = null;
        debris = null;
        countdownSprite = -1;
        // No damage-bar or achievement popup is timing yet (drawCar).
        damageIconStart = -1;
        achievementPopupStart = -1;
        countdownX = 220;
        linkedCountdownSprite = -1;
        linkedCountdownX = 240;
        boardOffsetX = 3;
        cursorIndex = 0;
        skipNextTileStep = true;
        stuntResults = new int[27];
        runResults = new int[27];
        cellLocked = new boolean[27];
        cellMarked = new boolean[27];
        cellPlayCounts = new int[27];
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
        int top;
        if ((top = Main.stackTop) < 6) {
            return packRect(0, 0, 240, 320);
        }
        return packRect(Main.stackBuf[top - 6], Main.stackBuf[top - 5], Main.stackBuf[top - 2], Main.stackBuf[top - 1]);
    }

    public static final void pushPackedFrame(long r) {
        pushPackedFrameAt(r, 0, 0);
    }

    /**
     * The rectangle is absolute: subtracting originX and originY makes it relative to the current
     * origin, and pushTransform adds the same deltas back, so after the push originX and originY
     * equal the rectangle's x and y. Example: origin 10, 20 and a rectangle at 30, 50 translate by
     * dx + 20, dy + 30 and leave originX 30, originY 50. dx and dy move the drawing but are not added
     * to originX or originY.
     */
    public static final void pushPackedFrameAt(long r, int dx, int dy) {
        // packRect's fields from the low bits up: height, width, y and x.
        int h = (int) r & 0xFFFF,
                w = (int) (r >> 16) & 0xFFFF,
                relY = (int) (r >> 32) & 0xFFFF,
                relX = (int) (r >> 48) & 0xFFFF;
        relX -= Main.originX;
        relY -= Main.originY;
        pushTransform(dx + relX, dy + relY, w, h, relX, relY);
    }

    /**
     * The first two arguments are both the translation and the origin delta; the third becomes the
     * frame width and the fourth its height. Each call needs a matching popTransform.
     */
    public static final void pushFrame(int dx, int dy, int width, int height) {
        pushTransform(dx, dy, width, height, dx, dy);
    }

    /**
     * Translates the graphics, narrows the clip to the new frame by intersection, and records the
     * values popTransform needs to undo both.
     */
    private static final void pushTransform(int x, int y, int width, int height, int originDx, int originDy) {
        stackBuf[stackTop++] = x;
        stackBuf[stackTop++] = y;
        stackBuf[stackTop++] = originDx;
        stackBuf[stackTop++] = originDy;
        stackBuf[stackTop++] = width;
        screenWidth = width;
        stackBuf[stackTop++] = height;
        screenHeight = height;
        graphics.translate(x, y);
        intersectClip(graphics, 0, 0, width, height);
        originX += originDx;
        originY += originDy;
    }

    /**
     * Drops every frame and zeroes the origin, leaving only the base width and height entries.
     */
    private static final void resetViewport() {
        stackTop = 0;
        originX = 0;
        originY = 0;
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
        int originDy = stackBuf[--stackTop];

        int originDx = stackBuf[--stackTop];
        int y = stackBuf[--stackTop];

        int x = stackBuf[--stackTop];
        // After the four reads stackTop points just past the previous frame, whose last two
        // entries are its width and height, or the base 240 and 320.
        screenHeight = stackBuf[stackTop - 1];
        screenWidth = stackBuf[stackTop - 2];
        graphics.translate(-x, -y);
        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        originX -= originDx;
        originY -= originDy;
    }

    /**
     * Covers the whole current frame, because the origin is already translated to its corner.
     */
    public static final void fillFrame(int c) {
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
    public static final int unpackWidth(long r) {
        return (int) (r >> 16) & 0xFFFF;
    }

    /**
     * Returns the h field.
     */
    public static final int unpackHeight(long r) {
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
     * Stops the Player and removes the listener but leaves it in slotPlayers for reuse, then
     * forgets both the selected and the saved slot.
     */
    public static final void releaseActivePlayer() {
        if (Main.activePlayer != null) {
            stopPlayer(Main.activePlayer);
            Main.instance.detachListener(Main.activePlayer);
            Main.activePlayer = null;
        }
        Main.resumeSlot = -1;
        Main.currentIndex = -1;
    }

    /**
     * A slot without a Player is ignored.
     */
    public static final void selectTrack(int index) {
        if (getPlayer(index) == null) {
            return;
        }
        // For isMusic tracks, a request for the slot already playing returns at once, and a
        // request for another slot sharing the same playing Player only moves currentIndex, so the
        // music carries on without restarting.
        if (isMusic(index)) {
            if (isCurrent(index)) {
                return;
            }
            if (Main.currentIndex != -1 && Main.slotPlayers[index] == Main.slotPlayers[Main.currentIndex]) {
                if (isCurrent(Main.currentIndex) && isMusic(Main.currentIndex)) {
                    Main.currentIndex = index;
                    return;
                }
            }
        }
        releaseActivePlayer();
        // While paused nothing starts; only an loopsForever slot is saved for resumeMusic.
        if (Main.paused) {
            if (loopsForever(index)) {
                Main.resumeSlot = index;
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
     * The level is stored first and pushed to the Player only when isStarted holds; otherwise
     * preparePlayer applies it on the next start. Example: level 3 becomes a VolumeControl level of
     * 75.
     */
    public static final void setVolume(int level) {
        Main.volumeLevel = level;
        if (Main.activePlayer != null && Main.isStarted(Main.activePlayer)) {
            Main.applyVolume(Main.activePlayer);
        }
    }

    public static final boolean isMusic(int index) {
        if ((Main.playerFlags[index] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean loopsForever(int index) {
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
            Main.slotSources[i] = -2;
        }
        InputStream is = null;
        try {
            if ((is = Main.instance.getClass().getResourceAsStream("/audio")) != null) {
                final DataInputStream dis;
                (dis = new DataInputStream(is)).skipBytes(3);
                int trackCount;
                int offset = 4;
                for (int i = 0, end = (trackCount = dis.readUnsignedByte()); i < end; ++i) {
                    ++offset;
                    if (dis.readBoolean()) {
                        final boolean loop = dis.readBoolean();
                        final int kindFlags = dis.readUnsignedByte();
                        // The second boolean sets bit 2, which loopsForever tests and which makes
                        // createPlayerFromStream loop the track without end; the low bit of the
                        // following byte is what isMusic tests.
                        Main.playerFlags[i] = (byte) (kindFlags | (loop ? 2 : 0));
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
                            Main.slotPlayers[i] = Main.slotPlayers[reuseIndex];
                        }
                        Main.slotSources[i] = reuseIndex;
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
     * needed. A slot passing needsLoading with no Player first borrows one from a later slot that
     * reuses it, and is counted only if none exists. Every other slot is cleared, together with
     * the slots that reuse it. Example: two needed slots with no Players give 3.
     */
    public static final int countTracksToLoad() {
        int count = 1;
        for (int i = 0; i < 6; ++i) {
            if (needsLoading(i)) {
                for (int j = i + 1; j < 6; ++j) {
                    if (Main.slotSources[j] == i && Main.slotPlayers[j] != null) {
                        Main.slotPlayers[i] = Main.slotPlayers[j];
                        break;
                    }
                }
                if (Main.slotPlayers[i] == null) {
                    ++count;
                }
            } else {
                clearPlayer(i);
                for (int k = i + 1; k < 6; ++k) {
                    if (Main.slotSources[k] == i) {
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
            Main.streamPos = 0;
            Main.loadCursor = 0;
        }
    }

    /**
     * Builds at most one Player per call so loading can be spread over several frames, and returns
     * true once all six slots are done. Slots that already hold a Player or fail needsLoading are
     * passed over without reading. The stream only moves forward, so skipping dataOffsets minus
     * streamPos relies on slots being handled in ascending order. An exception leaves
     * loadCursor unchanged, so the next call tries the same slot again.
     */
    public static final boolean loadNextTrack() {
        if (Main.loadCursor < 6) {
            try {
                if (needsLoading(Main.loadCursor)) {
                    if (Main.slotPlayers[Main.loadCursor] == null) {
                        Main.dataStream.skipBytes(Main.dataOffsets[Main.loadCursor] - Main.streamPos);
                        final int length = Main.dataStream.readUnsignedShort();
                        Main.slotPlayers[Main.loadCursor] = Main.instance.createPlayerFromStream(Main.loadCursor, Main.dataStream, length);
                        Main.streamPos = Main.dataOffsets[Main.loadCursor] + 2 + length;
                        ++Main.loadProgress[1];
                    }
                }
                ++Main.loadCursor;
            } catch (Exception ignored) {
            }
        }
        // When every slot is done, owning slots whose own mask test fails lose their Player, and
        // reusing slots that pass take their source's Player. The walk runs from the highest slot
        // down, so a reusing slot above its source copies the Player before the source slot can be
        // cleared.
        if (Main.loadCursor == 6) {
            closeAudioStream();
            for (int i = 6 - 1; i >= 0; --i) {
                if ((getTableValue(
                        7, i, 0) & Main.flagMask) == 0) {
                    if (Main.slotSources[i] == -1) {
                        clearPlayer(i);
                    }
                } else if (Main.slotSources[i] >= 0) {
                    Main.slotPlayers[i] = Main.slotPlayers[Main.slotSources[i]];
                }
            }
            ++Main.loadProgress[1];
            return true;
        }
        return false;
    }

    public static final Object getPlayer(int i) {
        return Main.slotPlayers[i];
    }

    public static final void clearPlayer(int i) {
        Main.slotPlayers[i] = null;
    }

    /**
     * Before the index is loaded and with nothing selected, only the flag is set.
     * releaseActivePlayer clears resumeSlot, so the selected slot is read into curr first and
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
            Main.resumeSlot = curr;
        }
        Main.paused = true;
    }

    /**
     * If music is not paused, pauseMusic runs first so the Player is released and its slot saved,
     * which makes resume act as a restart. dropUnresumableSlot keeps the saved slot only when
     * loopsForever holds, and paused is cleared before selectTrack, which would otherwise just save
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
        Main.dropUnresumableSlot();
        Main.paused = false;
        if (Main.resumeSlot != -1) {
            selectTrack(Main.resumeSlot);
        }
        Main.resumeSlot = -1;
    }

    /**
     * Re-checks the selected slot after sound or device changes. A playable loopsForever track
     * restarts from the beginning; other playable tracks are left alone. When the track should not
     * play its Player is stopped, but currentIndex stays so a later refresh can start it.
     */
    public static final void refreshTrack() {
        if (Main.currentIndex == -1) {
            return;
        }
        if (shouldPlay(Main.currentIndex)) {
            if (loopsForever(Main.currentIndex)) {
                int track = Main.currentIndex;
                releaseActivePlayer();
                selectTrack(track);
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
    private static boolean needsLoading(int i) {
        if (Main.slotSources[i] == -1) {
            if ((getTableValue(
                    7, i, 0) & Main.flagMask) != 0) {
                return true;
            }
            for (int j = i + 1; j < 6; ++j) {
                if (Main.slotSources[j] == i) {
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
     * True when the slot is selected and has a Player, and either it is loopsForever or its Player
     * reports state 400.
     */
    private static final boolean isCurrent(int index) {
        if (Main.currentIndex == index && Main.activePlayer != null) {
            if (loopsForever(index)) {
                return true;
            }
            if (isStarted(Main.activePlayer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False whenever the volume is 0; otherwise the preference for the slot's isMusic kind
     * decides.
     */
    private static final boolean shouldPlay(int index) {
        if (!isPlaying()) {
            return false;
        }
        if (isMusic(index)) {
            return Main.musicAllowed;
        }
        return Main.soundsAllowed;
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
            prefetchPlayer(player, loopsForever(index));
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
        if ((player = preparePlayer(index)) != null) {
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
     * Drops a saved slot that is not loopsForever, so only such tracks resume after a pause.
     */
    public static void dropUnresumableSlot() {
        if (Main.resumeSlot != -1 && !loopsForever(Main.resumeSlot)) {
            Main.resumeSlot = -1;
        }
    }

    /**
     * True only when getState returns 400, which MMAPI defines as Player.STARTED.
     */
    public static boolean isStarted(Object p) {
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
    private final Player preparePlayer(int i) {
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
     * comes from "/images". pollLoading drives a staged loader: it counts what the current mask needs, then
     * stepLoad runs images, tracks, strings and pending tasks in that order within a time budget, with
     * progress kept in loadProgress. The image and string stages share loadCursor and dataStream, so
     * they must never run at the same time.
     */


  /**
   * Reads a 3-byte header and an entry count, then walks the entries, each made of an index, a
   * length and a payload. Example: the first index sits at bytes 5-6, so its length field is at 7
   * and stringOffsets gets 7; a payload of 10 bytes puts the next entry at 19.
   */
  public static final void readOffsets() {
    try {
      DataInputStream data = new DataInputStream(
              instance.getClass().getResourceAsStream('/' + instance.languageCode));
      data.readUnsignedByte();
      data.readUnsignedByte();
      data.readUnsignedByte();
      int entryCount = data.readUnsignedShort();
      int offset = 5;
      for (int i = 0; i < entryCount; i++) {
        int entryIndex = data.readUnsignedShort();
        offset += 2;
        stringOffsets[entryIndex] = offset;
        int entrySize = data.readUnsignedShort();
        data.skipBytes(entrySize);
        offset = offset + 2 + entrySize;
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
        if (labelTable[i] == null && stringOffsets[i] != 0)
          cnt++;
      } else {
        labelTable[i] = null;
      }
    return cnt;
  }

  /**
   * Sets loadCursor to -1 and then calls advanceIndex, which moves it to the first needed entry
   * that exists; position tracking starts at byte 0.
   */
  public static final void openStream() {
    if (dataStream == null) {
      dataStream = new DataInputStream(
              instance.getClass().getResourceAsStream('/' + instance.languageCode));
      streamPos = 0;
      loadCursor = -1;
      advanceIndex();
    }
  }

  /**
   * Loads at most one missing string per call and skips entries already loaded. It returns true
   * only once every entry has been passed, then closes the stream so the next openStream reopens
   * the file.
   */
  public static final boolean loadNextString() {
    boolean done = false;
    while (loadCursor < 183 && !done) {
      try {
        dataStream.skipBytes(stringOffsets[loadCursor] - streamPos);
        int length = dataStream.readUnsignedShort();
        if (labelTable[loadCursor] == null) {
          // The position update below assumes the stored length covers this whole UTF record,
          // including its own length prefix.
          labelTable[loadCursor] = dataStream.readUTF();
          loadProgress[1]++;
          done = true;
        } else {
          dataStream.skipBytes(length);
        }
        streamPos = stringOffsets[loadCursor] + 2 + length;
        advanceIndex();
      } catch (Exception ignore) {
      }
    }
    if (loadCursor == 183) {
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
    if (checkReport != null) {
      checkReport = null;
      markDirty(true);
      return;
    }
    int savedMask = flagMask;
    // A mask of all ones selects every entry, so the check covers every string in the file.
    flagMask = -1;
    countUnloaded();
    openStream();
    while (!loadNextString())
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
        boolean multiLine = data.readBoolean();
        boolean oneLineWrap = data.readBoolean();
        String text = getString(stringIx);
        if (text != null) {
          int result = checkTextFits(text, width, height, fontIndex, multiLine, oneLineWrap);
          if (result != 0) {
            if (buf.length() != 0)
              buf.append(", ");
            buf.append(stringIx);
            buf.append(':');
            buf.append(result);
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
    flagMask = savedMask;
    countUnloaded();
    openStream();
    while (!loadNextString())
      ;
    checkReport = buf.toString();
  }

  /**
   * Draws nothing when there is no report. A non-empty report fills the top half in one colour and
   * prints the failures; an empty one fills it in another colour.
   */
  public static final void drawReport(Graphics g, int w, int h) {
    if (checkReport == null)
      return;
    if (checkReport.length() > 0) {
      g.setColor(16711680);
      fillRectangle(g, 0, 0, w, h / 2);
      g.setColor(16777215);
      g.drawString(checkReport, 0, 0, 0);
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
    for (loadCursor++; loadCursor < 183 &&
            (((getTableValue(5, loadCursor, 0) & flagMask) == 0) || stringOffsets[loadCursor] == 0); loadCursor++)
      ;
  }

  /**
   * The multiLine mode wraps the text and needs the total height from fitLines to fit. The oneLineWrap mode
   * wraps it but compares only one line height. Otherwise the text must fit on one line in both
   * width and height.
   */
  private static final int checkTextFits(String text, int width, int height, int fontIndex, boolean multiLine, boolean oneLineWrap) {
    if (getFontFlag(fontIndex) == 1 && hasUnsupportedChars(text, fontIndex))
      return RESULT_BAD_CHARS;
    int lineHeight = getBaseline(fontIndex);
    if (multiLine) {
      if (!breaksAtWordEnds(text, width, fontIndex))
        return RESULT_BAD_BREAK;
      int wrappedHeight = fitLines(width, height, text, fontIndex, fontIndex);
      if (wrappedHeight > height)
        return RESULT_TOO_BIG;
      return 0;
    }
    if (oneLineWrap) {
      if (!breaksAtWordEnds(text, width, fontIndex))
        return RESULT_BAD_BREAK;
      if (lineHeight > height)
        return RESULT_TOO_BIG;
      return 0;
    }
    int textHeight = (getFontFlag(fontIndex) == 1) ? glyphHeight(fontIndex) : lineHeight;
    int w = measureText(fontIndex, text);
    return (w <= width && textHeight <= height) ? 0 : RESULT_TOO_BIG;
  }

  /**
   * Cuts the text into lines with measureLineLength; every line except the last must end in a
   * space, '-', '_' or '|'. Example: "ab cd" with room for "ab " breaks after the space, so it
   * passes. A zero-length line stops the scan and counts as a pass.
   */
  private static final boolean breaksAtWordEnds(String text, int width, int fontIndex) {
    int length = text.length();
    for (int position = 0; position < length; ) {
      int lineLength = measureLineLength(fontIndex, width, text, position);
      if (lineLength == 0)
        break;
      position += lineLength;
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

  // sinByDegree holds a quarter sine table (0..90 degrees) in 16.16 fixed point
  public static final int mulSinDegrees(int degrees, int v) {
    degrees %= 360;
    long sine = 0L;
    if (degrees < 0)
      degrees = 360 + degrees;
    // The angle is mapped into the first quadrant through symmetry. Example: 200 lands in case 2
    // and uses -sinByDegree[20]; -90 becomes 270 and uses -sinByDegree[90].
    switch (degrees / 90) {
      case 0:
        sine = sinByDegree[degrees];
        break;
      case 1:
        sine = sinByDegree[180 - degrees];
        break;
      case 2:
        sine = -sinByDegree[degrees - 180];
        break;
      case 3:
        sine = -sinByDegree[360 - degrees];
        break;
    }
    // The long product keeps v times the table value from overflowing before the 16 fraction bits
    // are shifted out.
    return (int) (sine * v >> 16L);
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
  public static final boolean isReady(int mask) {
    return pollLoading(mask, -1, -1, true, true);
  }

  /**
   * Makes a single read into scratchBuffer, so it returns the bytes that read delivered, or 0 if
   * opening or reading fails.
   */
  public static final int readResource(String name) {
    int len = 0;
    try {
      DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream(name));
      len = data.read(scratchBuffer);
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
  private static final boolean pollLoading(int mask, int firstObject, int lastObject, boolean loadImages, boolean gc) {
    if (isDisabled()) {
      loadProgress[0] = 1;
      loadProgress[1] = 0;
      return false;
    }
    long clock = Clock.now();
    if (!loadCycleStarted) {
      startTime = clock;
      int pending = queueRequestedTasks();
      tasksDone = pending == 0;
      if (!tasksDone) {
        loadProgress[0] = pending;
        loadProgress[1] = 0;
      }
      loadCycleStarted = true;
    }
    if (!dirty && mask == flagMask && firstObject == visibleFrom && lastObject == visibleTo) {
      if (stringsDone && imagesDone && tracksDone && tasksDone) {
        if (clock - startTime < 1000L)
          return false;
        loadCycleStarted = false;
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
    flagMask = mask;
    visibleFrom = firstObject;
    visibleTo = lastObject;
    if (tasksDone) {
      loadProgress[0] = 0;
      loadProgress[1] = 0;
    }
    // markNeededImages runs before countUnloaded, so loadCursor starts at 0 for the image stage.
    int imageCount = markNeededImages();
    imagesDone = imageCount == 0;
    int trackCount = countTracksToLoad();
    tracksDone = trackCount == 0;
    int stringCount = countUnloaded();
    stringsDone = stringCount == 0;
    loadProgress[0] += imageCount + trackCount + stringCount;
    if (gc)
      System.gc();
    return false;
  }

  /**
   * Runs one step of the first unfinished stage and returns false only when every stage is
   * finished.
   */
  private static boolean stepLoad() {
    if (!imagesDone) {
      imagesDone = loadImagesStep();
      return true;
    }
    if (!tracksDone) {
      openAudioStream();
      tracksDone = loadNextTrack();
      return true;
    }
    if (!stringsDone) {
      openStream();
      stringsDone = loadNextString();
      return true;
    }
    if (!tasksDone) {
      tasksDone = instance.drainPendingTasks();
      return true;
    }
    return false;
  }

  public static final void drawFrame(Graphics g, int object, int x, int y) {
    drawFrameAt(g, object, x, y, 0);
  }

  public static final void drawFrameAt(Graphics g, int object, int x, int y, int phase) {
    drawSprite(g, object, objectDescs[object], x, y, phase);
  }

  public static final boolean hasFrame(int object) {
    return (objectDescs[object] != null);
  }

  /**
   * A stored width of 0 means each frame is a whole image, so the width of frame 0's image is
   * used.
   */
  public static final int frameWidth(int object) {
    byte[] chunk = objectDescs[object];
    int w = chunk[6] & 0xFF;
    if (w == 0) {
      Image im = frameImage(object, 0);
      w = im.getWidth();
    }
    return w;
  }

  public static final int frameHeight(int object) {
    byte[] chunk = objectDescs[object];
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
   * Copies each descriptor into objectDescs at its stored slot. It then reads the palettes, each three
   * bytes times a stored count, and finally one 5-byte record per image, sizing the image arrays
   * to match.
   */
  public static final void loadFrames() {
    try {
      DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
      data.skipBytes(3);
      int count = data.readUnsignedShort();
      for (int i = 0; i < count; i++) {
        int objectIndex = data.readUnsignedShort();
        int blockLength = data.readUnsignedShort();
        byte[] block = new byte[blockLength];
        readInto(data, block, 0, blockLength);
        int frameCount = data.readUnsignedShort();
        byte[] frames = new byte[frameCount * 2];
        readInto(data, frames, 0, frameCount * 2);
        byte[] chunk = new byte[2 + blockLength + 2 + frameCount * 2];
        objectDescs[objectIndex] = chunk;
        chunk[0] = (byte) (blockLength >> 8);
        chunk[1] = (byte) blockLength;
        System.arraycopy(block, 0, chunk, 2, blockLength);
        chunk[2 + blockLength + 0] = (byte) (frameCount >> 8);
        chunk[2 + blockLength + 1] = (byte) frameCount;
        System.arraycopy(frames, 0, chunk, 2 + blockLength + 2, frameCount * 2);
      }
      paletteCount = data.readUnsignedShort();
      palettes = new byte[paletteCount][];
      for (int j = 0; j < paletteCount; j++) {
        int paletteLength = 3 * data.readUnsignedShort();
        byte[] chunk = new byte[paletteLength];
        readInto(data, chunk, 0, paletteLength);
        palettes[j] = chunk;
      }
      imageRecordCount = data.readUnsignedShort();
      imageRecords = new byte[imageRecordCount][];
      imageNeeded = new byte[imageRecordCount];
      images = new Image[imageRecordCount];
      for (int k = 0; k < imageRecordCount; k++) {
        byte[] chunk = new byte[5];
        readInto(data, chunk, 0, 5);
        imageRecords[k] = chunk;
      }
      data.close();
    } catch (Exception ignore) {
    }
  }

  /**
   * Marks the images that visible objects use, frees images no longer needed and returns how many
   * needed images are still missing; it then resets the image cursor.
   */
  public static final int markNeededImages() {
    int cnt = 0;
    int i;
    for (i = 0; i < imageRecordCount; i++)
      imageNeeded[i] = 0;
    for (i = 0; i < 84; i++)
      if (isObjectNeeded(i)) {
        int frameCount = frameCount(i);
        for (int j = 0; j < frameCount; j++) {
          int imageIx = frameIndex(i, j);
          imageNeeded[imageIx] = 1;
        }
      }
    for (i = 0; i < imageRecordCount; i++) {
      if (imageNeeded[i] == 0) {
        images[i] = null;
        continue;
      }
      if (images[i] == null)
        cnt++;
    }
    loadCursor = 0;
    groupDataUnread = true;
    groupDataBuffered = false;
    return cnt;
  }

  /**
   * Loads images until one is decoded or the list ends. At the end it closes the stream and stores
   * each visible object's frame count at descriptor index 8, so drawSprite can animate.
   */
  public static final boolean loadImagesStep() {
    for (boolean done = false; loadCursor < imageRecordCount && !done; done = loadNextImage())
      ;
    if (loadCursor == imageRecordCount) {
      try {
        dataStream.close();
      } catch (Exception ignore) {
      }
      dataStream = null;
      for (int i = 0; i < 84; i++) {
        if (isObjectNeeded(i)) {
          int frameCount = frameCount(i);
          if (frameCount > 0) {
            Image image = images[frameIndex(i, 0)];
            objectDescs[i][8] = (byte) frameCountOf(objectDescs[i], image, frameCount);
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
      int group = imageGroup(loadCursor);
      if (loadCursor != 0 && group != imageGroup(loadCursor - 1)) {
        groupDataBuffered = false;
        if (groupDataUnread) {
          int off = readHeaderSize();
          dataStream.skipBytes(off);
        }
        groupDataUnread = true;
      }
      boolean reuseData = hasPrevSame(group, loadCursor);
      if (imageNeeded[loadCursor] == 1 && images[loadCursor] == null) {
        groupDataUnread = false;
        images[loadCursor] = readImage(reuseData);
        done = true;
      }
    } catch (Exception ignore) {
    }
    loadCursor++;
    return done;
  }

  private static boolean isObjectNeeded(int object) {
    if (hasFrame(object) &&
            ((getTableValue(6, object, 0) & flagMask) != 0 ||
                    (visibleFrom <= object && object <= visibleTo)))
      return true;
    return false;
  }

  /**
   * True when an earlier image of the same group was decoded from the data now buffered.
   */
  private static boolean hasPrevSame(int group, int i) {
    return (groupDataBuffered && i > 0 && group == imageGroup(i - 1) &&
            ((images[i - 1] != null) ? true : hasPrevSame(group, i - 1)));
  }

  private static int imageGroup(int image) {
    byte[] chunk = imageRecords[image];
    return (chunk[3] & 0xFF) << 8 | chunk[4] & 0xFF;
  }

  private static int frameCount(int object) {
    byte[] chunk = objectDescs[object];
    int blockLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    return (chunk[blockLength + 2 + 0] & 0xFF) << 8 | chunk[blockLength + 2 + 1] & 0xFF;
  }

  private static int frameIndex(int object, int frame) {
    byte[] chunk = objectDescs[object];
    int blockLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    int off = blockLength + 2 + 2 + frame * 2;
    return (chunk[off] & 0xFF) << 8 | chunk[off + 1] & 0xFF;
  }

  /**
   * Type 2 records give width and height, so their length is the product; other records give a
   * length directly.
   */
  private static int readHeaderSize() throws Exception {
    imageFormat = dataStream.readUnsignedByte();
    if (imageFormat == 2) {
      indexedWidth = dataStream.readUnsignedShort();
      indexedHeight = dataStream.readUnsignedShort();
      return indexedWidth * indexedHeight;
    }
    return dataStream.readUnsignedShort();
  }

  /**
   * A reused record already holds its type in imageFormat. If palette decoding produces no image, it
   * falls back to the raw path.
   */
  private static Image readImage(boolean reuseData) throws Exception {
    if (!reuseData)
      imageFormat = dataStream.readUnsignedByte();
    Image image = null;
    if (imageFormat == 2)
      image = readPaletteImage(reuseData);
    if (image == null)
      image = readRawImage(reuseData);
    loadProgress[1]++;
    return image;
  }

  /**
   * Encodes the group's indexed pixels with this image's own palette and bit depth into
   * scratchBuffer, then builds the image from those bytes.
   */
  private static final Image readPaletteImage(boolean reuseData) throws Exception {
    byte[] chunk = imageRecords[loadCursor];
    int paletteIndex = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    int transform = chunk[2] & 0xFF;
    if (!reuseData) {
      indexedWidth = dataStream.readUnsignedShort();
      indexedHeight = dataStream.readUnsignedShort();
      groupPixels = new byte[indexedWidth * indexedHeight];
      groupDataBuffered = true;
      readInto(dataStream, groupPixels, 0, indexedWidth * indexedHeight);
    }
    byte[] pal = palettes[paletteIndex];
    int n = writePng(scratchBuffer, groupPixels, indexedWidth, indexedHeight, pal, transform, true);
    return loadImageFromBytes(scratchBuffer, n);
  }

  /**
   * Raw bytes stay in scratchBuffer under rawLength for reuse; groupPixels is cleared because the group
   * holds no indexed data.
   */
  private static final Image readRawImage(boolean reuseData) throws Exception {
    if (!reuseData) {
      rawLength = dataStream.readUnsignedShort();
      readInto(dataStream, scratchBuffer, 0, rawLength);
      groupDataBuffered = true;
      groupPixels = null;
    }
    return loadImageFromBytes(scratchBuffer, rawLength);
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
    byte anchor = chunk[2];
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
    int blockLength;
    // A block longer than 7 bytes holds 4-byte frame records: source frame, transform, x offset
    // and y offset.
    if ((blockLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF) != 7) {
      int off = 2 + 7 + frame * 4;
      transform = chunk[1 + off] & 0xFFFFFF0F;
      x += chunk[2 + off];
      y += chunk[3 + off];
      frame = chunk[0 + off];
    }
    int temp = 0;
    if (width == 0) {
      Image image = frameImage(object, frame);
      // Example: transform 5 gives 1 * 90 | 4 << 11 = 8282; 0 means the image is drawn directly
      // with the anchor.
      temp = (transform & 0x3) * 90 | (transform & 0xC) << 11;
      if (temp == 0) {
        g.drawImage(image, x, y, anchor);
        return;
      }
      drawImageDirect(g, image, x, y, anchor, temp);
      return;
    }
    // Applies the Graphics anchor bits by hand: RIGHT or HCENTER shifts x, and BOTTOM or VCENTER
    // shifts y.
    if ((anchor & 0x8) > 0) {
      x -= width;
    } else if ((anchor & 0x1) > 0) {
      x -= width / 2;
    }
    if ((anchor & 0x20) > 0) {
      y -= height;
    } else if ((anchor & 0x2) > 0) {
      y -= height / 2;
    }
    // An odd transform turns the cell a quarter turn, so width and height are swapped.
    if (transform % 2 == 1) {
      temp = width;
      width = height;
      height = temp;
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
    int blockLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    if (blockLength != 7)
      return (blockLength - 2 - 5) / 4;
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

  public static final int drawText(int font, String str, int x, int y, int anchor) {
    return drawText(font, graphics, str, x, y, anchor);
  }

  /**
   * Only objects whose first fontDescs byte is 1 are rendered, through drawText; every other
   * object returns 0.
   */
  public static final int drawFontText(int font, Graphics g, Object text, int offset, int length, int x, int y, int anchor) {
    byte fontType;
    if ((fontType = fontDescs[font][0]) == 1)
      return drawText(font, g, text, offset, length, x, y, anchor);
    return 0;
  }

  public static final int drawText(int font, Graphics g, String str, int x, int y, int anchor) {
    // Passes start 0 and the string length in the two slots after the string, followed by the
    // coordinates and anchor.
    return drawFontText(font, g, str, 0, str.length(), x, y, anchor);
  }

    /*
     * Loads bitmap-font and data-table resources into shared static arrays, then measures and draws
     * text glyph by glyph from them. It tracks key state from canvas callbacks, saves and loads one
     * RMS record per store, does 12-bit fixed-point math, draws rotated or flipped frames from image
     * sheets, runs the timed frame loop and paints a language picker. scratchBuffer is shared scratch
     * space: readResource fills it before loadFonts or loadTables parses it, and loadRecord and
     * saveRecord reuse it, so each use overwrites the last. Key masks are changed under lock by
     * onKeyPressed and onKeyReleased, and paintFrame applies deferred releases once per frame.
     * loadFonts must run before any text method, because they all index fontDescs and glyphTables.
     */

    public static boolean hasPendingLink;

    /**
     * Glyph width without the trailing gap. Advance plus charLeading gives the full step: for a
     * proportional font with frame width 8, byte 1 = 9 and a table width of 7, advance is 7-9+8 =
     * 6 and leading is 9-8 = 1, a step of 7.
     */
    public static final int measureChar(final int font, final char c) {
        return (Main.fontDescs[font][0] == 1) ? getCharAdvance(Main.fontDescs[font], c) : 0;
    }

    public static final int charLeading(final int font, final char c) {
        return (Main.fontDescs[font][0] == 1) ? getCharSpacing(Main.fontDescs[font], c) : 0;
    }

    /**
     * Any object other than a String is cast to char[].
     */
    public static final int measureText(final int font, final Object text) {
        return (text instanceof String) ? measureRange(font, text, 0, ((String)text).length()) : measureRange(font, text, 0, ((char[])text).length);
    }

    public static final int measureRange(final int font, final Object text, final int offset, final int length) {
        return (Main.fontDescs[font][0] == 1) ? measureString(font, text, offset, length) : 0;
    }

    public static final int getLineHeight(final int font) {
        return (Main.fontDescs[font][0] == 1) ? bitmapLineHeight(font) : 0;
    }

    public static final int getBaseline(final int font) {
        return (Main.fontDescs[font][0] == 1) ? bitmapBaseline(font) : 0;
    }

    public static final boolean hasUnsupportedChars(final String s, final int font) {
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            if (ch != '{' && ch != '}' && ch != '|' && ch != '_' && getGlyphIndex(font, ch) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int getFontFlag(final int font) {
        return Main.fontDescs[font][0];
    }

    /**
     * Resource layout: byte 3 holds the glyph-table count; each table is a 16-bit big-endian
     * length followed by its bytes; then one count byte and the font descriptors in the same form.
     * Counts are signed bytes, so at most 127.
     */
    public static final void loadFonts() {
        readResource("/fnt");
        // byte 3 holds the number of glyph tables
        int pos = 4;
        final byte tableCount = Main.scratchBuffer[3];
        Main.glyphTables = new byte[tableCount][];
        for (int i = 0; i < tableCount; ++i) {
            // Length as 16-bit big-endian, e.g. bytes 0x01 0x2C give 300.
            final int tableLength = Main.scratchBuffer[pos++] << 8 & 0xFF00 | (Main.scratchBuffer[pos++] & 0xFF);
            Main.glyphTables[i] = new byte[tableLength];
            System.arraycopy(Main.scratchBuffer, pos, Main.glyphTables[i], 0, tableLength);
            pos += tableLength;
        }
        // fontDescs must already have at least this many slots; only its entries are filled here.
        final byte fontCount = Main.scratchBuffer[pos++];
        for (int j = 0; j < fontCount; ++j) {
            final int descLength = Main.scratchBuffer[pos++] << 8 & 0xFF00 | (Main.scratchBuffer[pos++] & 0xFF);
            Main.fontDescs[j] = new byte[descLength];
            System.arraycopy(Main.scratchBuffer, pos, Main.fontDescs[j], 0, descLength);
            pos += descLength;
        }
        // Only fonts 0 and 1 can be system fonts. The style byte packs face (0x60), style (0x07)
        // and size (0x18), matching the MIDP Font constants.
        for (int k = 0; k < 2; ++k) {
            if (Main.fontDescs[k][0] == 0) {
                final byte style = Main.fontDescs[k][1];
                Main.fonts[k] = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
            }
        }
    }

    /**
     * Arguments are font, target, text, start, length, x, y and MIDP anchor bits. Returns the
     * width drawn from the anchored x, with no gap after the last glyph unless it is a blank.
     */
    private static final int drawText(final int font, final Graphics graphics, final Object text, final int offset, final int length, int x, int y, final int anchor) {
        if (length == 0) {
            return 0;
        }
        final byte[] desc = Main.fontDescs[font];
        final boolean isString = text instanceof String;
        // Byte 3 is a vertical offset added to every glyph row.
        int glyphY = y + desc[3];
        final byte glyphSet = desc[7];
        final byte accentSet = desc[9];
        final boolean hasAccents = desc[8] != 0;
        final int fontHeight = bitmapBaseline(font);
        final int frameWidth = frameWidth(glyphSet);
        final int accentOffsetY = desc[6];
        // Anchors RIGHT (8) and HCENTER (1) shift x by all or half the measured width; e.g. a
        // 40-pixel string centred at 120 starts at 100.
        if ((anchor & 0x8) > 0) {
            x -= measureString(font, text, offset, length);
        }
        else if ((anchor & 0x1) > 0) {
            x -= measureString(font, text, offset, length) / 2;
        }
        // BOTTOM (32), VCENTER (2) and BASELINE (64) shift y by the line height, half of it, or
        // the height less byte 4.
        if ((anchor & 0x20) > 0) {
            glyphY -= fontHeight;
        }
        else if ((anchor & 0x2) > 0) {
            glyphY -= fontHeight / 2;
        }
        else if ((anchor & 0x40) > 0) {
            glyphY -= fontHeight - desc[4];
        }
        final int startX = x;
        int charAdvance = 0;
        for (int i = offset; i < offset + length; ++i) {
            // charAdvance still holds the previous char's gap here, so the gap is added before the
            // current glyph.
            final int glyphX = x + charAdvance;
            final char c = isString ? ((String)text).charAt(i) : ((char[])text)[i];
            final int glyphIndex = getGlyphIndex(font, c);
            charAdvance = getCharSpacing(desc, c);
            if (glyphIndex == -2) {
                // missing glyph: draw a red box instead
                graphics.setColor(16711680);
                fillRectangle(graphics, glyphX, glyphY, frameWidth, fontHeight);
            }
            else if (glyphIndex != -1) {
                drawFrameAt(graphics, glyphSet, glyphX, glyphY, glyphIndex);
                if (hasAccents) {
                    final int glyphAccent = getGlyphAccent(font, c);
                    if (glyphAccent != -1) {
                        // The accent uses its own frame set, shifted down by byte 6.
                        drawFrameAt(graphics, accentSet, glyphX, glyphY + accentOffsetY, glyphAccent);
                    }
                }
            }
            x = glyphX + getCharAdvance(desc, c);
            // A trailing blank keeps its gap, so trailing spaces add width.
            if (glyphIndex == -1 && i == offset + length - 1) {
                x += charAdvance;
            }
        }
        if (length == 0) {
            return 0;
        }
        return x - startX;
    }

    private static final int getGlyphIndex(final int font, final char c) {
        if (c < '!' || c > '\u00ff') {
            return -1;
        }
        return Main.glyphTables[Main.fontDescs[font][11]][c - 33];
    }

    private static final int getGlyphAccent(final int font, final char c) {
        if (c < '!' || c > '\u00ff') {
            return -1;
        }
        return Main.glyphTables[Main.fontDescs[font][11]][223 + c - 33];
    }

    private static final int getCharAdvance(final byte[] desc, final char c) {
        if (c < '!' || c > '\u00ff') {
            return 0;
        }
        if (desc[10] != 0) {
            return desc[12 + c - 33] - desc[1] + frameWidth(desc[7]);
        }
        return frameWidth(desc[7]);
    }

    private static final int getCharSpacing(final byte[] desc, final char c) {
        if (c < '!' || c > '\u00ff') {
            if (desc[2] < 0) {
                return frameWidth(desc[7]);
            }
            return desc[2];
        }
        else {
            return desc[1] - frameWidth(desc[7]);
        }
    }

    /**
     * Walks backward so that a '}' can drop itself and the two chars before it; e.g. "A{2}"
     * measures only 'A'. '|' adds nothing. Every counted char except the last of the range adds
     * its gap, so the result has no trailing gap.
     */
    private static final int measureString(final int font, final Object text, final int offset, final int length) {
        final byte[] desc = Main.fontDescs[font];
        if (length == 0) {
            return 0;
        }
        int width = 0;
        String s = null;
        char[] chars = null;
        if (text instanceof String) {
            s = (String)text;
        }
        else {
            chars = (char[])text;
        }
        for (int i = length - 1; i >= 0; --i) {
            final char c = (s != null) ? s.charAt(offset + i) : chars[offset + i];
            if (c != '|') {
                if (c == '}') {
                    i -= 2;
                }
                else {
                    width += getCharAdvance(desc, c);
                    if (i < length - 1) {
                        width += getCharSpacing(desc, c);
                    }
                }
            }
        }
        return width;
    }

    public static final int glyphHeight(final int font) {
        // Glyph frame height less the accent offset in byte 6.
        return frameHeight(Main.fontDescs[font][7]) - Main.fontDescs[font][6];
    }

    private static final int bitmapBaseline(final int font) {
        // Frame height plus the offsets in bytes 3 and 4; bitmapLineHeight uses byte 5 instead of
        // byte 4.
        return frameHeight(Main.fontDescs[font][7]) + Main.fontDescs[font][3] + Main.fontDescs[font][4];
    }

    private static final int bitmapLineHeight(final int font) {
        return frameHeight(Main.fontDescs[font][7]) + Main.fontDescs[font][3] + Main.fontDescs[font][5];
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
        if (Main.fontDescs[validCharsFont][0] != 1) {
            buildValidChars();
            return;
        }
        if (frameImage(Main.fontDescs[validCharsFont][7], 0) != null && frameImage(Main.fontDescs[validCharsFont][9], 0) != null) {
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

    public static final void drawValidChars(final Graphics graphics, final int width, final int height) {
        // Draws nothing while the list is off (null).
        if (Main.validChars != null) {
            graphics.setColor(6710886);
            fillRectangle(graphics, 0, 0, width, height);
            drawWrappedText(graphics, 0, 0, width, height, Main.validChars, validCharsFont, validCharsFont, 6);
        }
    }

    /**
     * Maps game actions UP, DOWN, LEFT and RIGHT to bits 1, 4, 8 and 2. Only the first held one
     * counts, in that order, so UP wins over any other.
     */
    public static final int getDirectionBits() {
        if (isActionHeld(1)) {
            return 1;
        }
        if (isActionHeld(6)) {
            return 4;
        }
        if (isActionHeld(2)) {
            return 8;
        }
        if (isActionHeld(5)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isKeyHeld(final int keyCode) {
        if (keyCode >= 0) {
            // Raw codes 0..63 and negated codes -1..-63 live in separate masks.
            return (Main.heldKeyCodes & 1L << keyCode) > 0L;
        }
        return (Main.heldNegativeKeyCodes & 1L << -keyCode) > 0L;
    }

    public static final boolean isActionHeld(final int action) {
        return (Main.heldActionBits & 1L << action) > 0L;
    }

    public static final void clearPressed() {
        // Clears only the game-action mask; raw key masks remain.
        Main.heldActionBits = 0L;
    }

    public static final void clearHeldKeyCodes() {
        Main.heldKeyCodes = 0L;
        Main.heldNegativeKeyCodes = 0L;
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
     * keptPressTime is a press time the caller kept. A newer press returns its own time. The same press, still
     * held (no later release) for at least minTicks ticks, returns it positive; otherwise it returns it
     * negated. E.g. press 100, keptPressTime=100, minTicks=20: tick 130 gives 100, tick 110 gives -100.
     */
    public static final int checkLongPress(final int keptPressTime, final int minTicks) {
        final int tickCount = getTickCount();
        final int pressTime = getPressTime();
        final int releaseTime = getReleaseTime();
        if (keptPressTime != pressTime) {
            return pressTime;
        }
        if (pressTime >= releaseTime && tickCount - pressTime >= minTicks) {
            return pressTime;
        }
        return -pressTime;
    }

    /**
     * Called from paintFrame, so releases deferred in onKeyReleased take effect one frame later.
     */
    public static final void applyReleases() {
        Main.heldActionBits &= ~Main.pendingActionReleases;
        Main.pendingActionReleases = 0L;
        Main.heldKeyCodes &= ~Main.pendingKeyCodeReleases;
        Main.pendingKeyCodeReleases = 0L;
        Main.heldNegativeKeyCodes &= ~Main.pendingNegativeKeyCodeReleases;
        Main.pendingNegativeKeyCodeReleases = 0L;
    }

    public static final void onKeyPressed(final int keyCode) {
        synchronized (Main.lock) {
            // Recorded before the zero check, so even code 0 updates the frame used by
            // onKeyReleased.
            Main.frameAtPress = Main.frameCounter;
            if (keyCode == 0) {
                return;
            }
            Main.pressTime = getTickCount();
            if (keyCode >= 0 && keyCode <= 63) {
                Main.heldKeyCodes |= 1L << keyCode;
                // A new press cancels a release still pending for the same key.
                Main.pendingKeyCodeReleases &= ~(1L << keyCode);
            }
            else if (keyCode < 0 && keyCode >= -63) {
                Main.heldNegativeKeyCodes |= 1L << -keyCode;
                Main.pendingNegativeKeyCodeReleases &= ~(1L << -keyCode);
            }
            // Soft keys are consumed before game-action bits are set, so they never reach the
            // handlers below.
            if (handleSoftKey(keyCode)) {
                return;
            }
            final int gameAction = toGameAction(keyCode);
            if (gameAction != 0) {
                Main.heldActionBits |= 1L << gameAction;
                Main.pendingActionReleases &= ~(1L << gameAction);
            }
            // Digits and '*'/'#' feed the code builder even when a later handler consumes the key.
            handleKeyCode(keyCode);
            // Handlers run in order and the first to return true stops the chain; if none does,
            // executeCommand(63) runs.
            if (runPendingCommand()) {
                return;
            }
            if (adjustSelection()) {
                return;
            }
            if (gameAction != 0 && handleKey(gameAction)) {
                return;
            }
            executeCommand(63);
        }
    }

    public static final void onKeyReleased(final int keyCode) {
        synchronized (Main.lock) {
            if (keyCode == 0) {
                return;
            }
            Main.releaseTime = getTickCount();
            // a key released in the same frame it was pressed is cleared on the next frame
            if (Main.frameCounter > Main.frameAtPress) {
                if (keyCode >= 0 && keyCode <= 63) {
                    Main.heldKeyCodes &= ~(1L << keyCode);
                }
                else if (keyCode < 0 && keyCode >= -63) {
                    Main.heldNegativeKeyCodes &= ~(1L << -keyCode);
                }
            }
            else if (keyCode >= 0 && keyCode <= 63) {
                Main.pendingKeyCodeReleases |= 1L << keyCode;
            }
            else if (keyCode < 0 && keyCode >= -63) {
                Main.pendingNegativeKeyCodeReleases |= 1L << -keyCode;
            }
            // The game-action bit follows the same clear-now or defer rule as the raw key bit.
            final int gameAction = toGameAction(keyCode);
            if (gameAction != 0) {
                if (Main.frameCounter > Main.frameAtPress) {
                    Main.heldActionBits &= ~(1L << gameAction);
                }
                else {
                    Main.pendingActionReleases |= 1L << gameAction;
                }
            }
        }
    }

    /**
     * Arguments are index, count, wrap flag and delta. With count 5 and index 4, a delta of +1
     * gives 0 when wrapping and 4 when clamping. clearPressed consumes the move so a held key
     * steps only once.
     */
    public static final int wrapIndex(int index, int count, final boolean wrap, final int delta) {
        if (delta != 0) {
            index += delta;
            --count;
            if (index < 0) {
                index = (wrap ? count : 0);
            }
            if (index > count) {
                index = (wrap ? 0 : count);
            }
            clearPressed();
        }
        return index;
    }

    public static final int moveIndex(final int index, final int count, final boolean wrap) {
        // Uses dirY of the current direction bits as the delta.
        return wrapIndex(index, count, wrap, dirY(getDirectionBits()));
    }

    public static final int toGameAction(final int keyCode) {
        // Codes -6 and -7, which handleSoftKey handles, never map to a game action; code 0 maps to
        // 8.
        if (keyCode == 0) {
            return 8;
        }
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 0;
        }
        return Main.canvas.getGameAction(keyCode);
    }

    // digits typed between '*' and '#' build a hex code
    private static final void handleKeyCode(final int keyCode) {
        // 42 is '*': it starts a new code.
        if (keyCode == 42) {
            Main.typedCode = 0;
            return;
        }
        // 35 is '#': the finished code is checked against the known values, then set to -1. Digits
        // typed without a new '*' build on -1 and stay negative.
        if (keyCode == 35) {
            handleCheatKey(Main.typedCode);
            if (Main.typedCode == 1927 && Main.instance.languageCode != null) {
                runCheck();
            }
            if (Main.typedCode == 872) {
                buildValidChars();
            }
            Main.typedCode = -1;
            return;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            // Each decimal digit becomes one hex nibble, so "*12#" gives 0x12.
            Main.typedCode <<= 4;
            Main.typedCode |= keyCode - 48;
        }
    }

    /**
     * A missing store makes store throw, so a missing store, an empty store or any read
     * failure all end in resetRecord.
     */
    public static final void loadRecord(final String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            if (store == null) {
                Main.instance.resetRecord(storeName);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                Main.instance.resetRecord(storeName);
                return;
            }
            int recordSize = 0;
            // Only record 1 is used; a record longer than scratchBuffer throws and leads to
            // resetRecord.
            store.getRecord(1, Main.scratchBuffer, 0);
            Main.instance.readRecord(storeName, Main.scratchBuffer, recordSize);
            store.closeRecordStore();
        }
        catch (final Exception ex) {
            Main.instance.resetRecord(storeName);
            try {
                store.closeRecordStore();
            }
            catch (final Exception ignored) {}
        }
    }

    /**
     * writeRecord serializes into scratchBuffer and returns the byte count. Record 1 is added on
     * first save and overwritten after that. Failures are swallowed, so nothing is saved and the
     * caller is not told.
     */
    public static final void saveRecord(final String storeName) {
        RecordStore store = null;
        try {
            final int length = Main.instance.writeRecord(storeName, Main.scratchBuffer, 0);
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(Main.scratchBuffer, 0, length);
            }
            else {
                store.setRecord(1, Main.scratchBuffer, 0, length);
            }
            store.closeRecordStore();
        }
        catch (final Exception ex) {
            try {
                store.closeRecordStore();
            }
            catch (final Exception ignored) {}
        }
    }

    /**
     * Little-endian, unlike the big-endian resource data: 0x01020304 becomes 04 03 02 01. Returns
     * the next free offset.
     */
    public static final int writeInt(final byte[] buf, int offset, final int value) {
        buf[offset++] = (byte)(value & 0xFF);
        buf[offset++] = (byte)(value >> 8 & 0xFF);
        buf[offset++] = (byte)(value >> 16 & 0xFF);
        buf[offset++] = (byte)(value >> 24 & 0xFF);
        return offset;
    }

    public static final int getTableValue(final int table, final int row, final int column) {
        // Table table, row row, column column; with 3 columns, row 2 column 1 reads index 7.
        return Main.tables[table][Main.tableColumns[table] * row + column];
    }

    public static final int getTableRowCount(final int table) {
        return Main.tables[table].length / Main.tableColumns[table];
    }

    /**
     * Per table: one column-count byte, one byte width per column, a 16-bit big-endian row count,
     * then the values row by row, each using its column's width.
     */
    public static final void loadTables() {
        readResource("/db");
        // byte 3 holds the number of tables
        int pos = 4;
        final byte tableCount = Main.scratchBuffer[3];
        Main.tables = new int[tableCount][];
        Main.tableColumns = new int[tableCount];
        for (int i = 0; i < tableCount; ++i) {
            final byte columns = Main.scratchBuffer[pos++];
            final byte[] columnWidths = new byte[columns];
            for (int j = 0; j < columns; ++j) {
                columnWidths[j] = Main.scratchBuffer[pos++];
            }
            final int rowCount = Main.scratchBuffer[pos++] << 8 & 0xFF00 | (Main.scratchBuffer[pos++] & 0xFF);
            final int[] values = new int[rowCount * columns];
            int valueIndex = 0;
            for (int k = 0; k < rowCount; ++k) {
                for (int l = 0; l < columns; ++l) {
                    // big-endian value, sign taken from its first byte
                    int cell = 0;
                    for (int byteIndex = 0; byteIndex < columnWidths[l]; ++byteIndex) {
                        // Only the first byte keeps its sign. Width 2 with bytes 0xFF 0x38 gives
                        // -256 | 0x38 = -200, and width 0 gives 0.
                        int value = Main.scratchBuffer[pos++];
                        if (byteIndex > 0) {
                            value &= 0xFF;
                        }
                        cell = cell << 8 | value;
                    }
                    values[valueIndex++] = cell;
                }
            }
            Main.tables[i] = values;
            Main.tableColumns[i] = columns;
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

    public static final int fixedMul(final int a, final int b) {
        // The product is formed in long so it cannot overflow before the shift: 6144 × 8192 >> 12
        // = 12288, i.e. 1.5 × 2.0 = 3.0.
        return (int)(a * (long)b >> 12);
    }

    public static final int fixedDiv(final int a, final int b) {
        // A zero divisor throws ArithmeticException.
        return (int)(((long)a << 12) / b);
    }

    public static final int fixedDivInt(final int a, final int b) {
        // a must satisfy |a| < 524288, or a << 12 overflows int.
        return intToFixed(a) / b;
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

    public static final Image loadImageFromBytes(final byte[] data, final int length) {
        return Image.createImage(data, 0, length);
    }

    public static final void drawImageDirect(final Graphics graphics, final Image image, final int x, final int y, final int anchor, final int manipulation) {
        // Nokia DirectGraphics draws with an anchor plus a rotation/flip manipulation.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
    }

    /**
     * Arguments are target, x, y, frame width and height, sheet image, frame index and transform.
     * Frames are read row-major: a 64-wide sheet of 16×16 frames at index 5 gives column 1, row 1,
     * source (16,16).
     */
    public static final void drawImageFrame(final Graphics graphics, final int x, final int y, final int cellWidth, final int cellHeight, final Image image, final int frame, final int transform) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int width = image.getWidth();
        final int height = image.getHeight();
        int srcX = frame % (width / cellWidth) * cellWidth;
        int srcY = frame / (width / cellWidth) * cellHeight;
        // Clips to the destination rectangle within the current clip, so the only part of the
        // sheet visible is this frame; the old clip is restored at the end.
        final int clipLeft = maxOf(x, clipX);
        final int clipTop = maxOf(y, clipY);
        final int clipRight = minOf(x + cellWidth, clipX + clipWidth);
        final int clipBottom = minOf(y + cellHeight, clipY + clipHeight);
        setClipRect(graphics, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // low two bits: rotation in quarter turns; bits 2 and 3: flips
        boolean swapped = false;
        // DirectGraphics turns the whole sheet, so the frame's source corner is recomputed in the
        // turned sheet's coordinates; swapped marks 90 and 270 degrees, where width and height swap.
        switch (transform & 0x3) {
            case 1: {
                final int temp = srcY;
                srcY = width - srcX - cellWidth;
                srcX = temp;
                swapped = true;
                break;
            }
            case 2: {
                srcX = width - srcX - cellWidth;
                srcY = height - srcY - cellHeight;
                swapped = false;
                break;
            }
            case 3: {
                final int temp = height - srcY - cellHeight;
                srcY = srcX;
                srcX = temp;
                swapped = true;
                break;
            }
            default: {
                swapped = false;
                break;
            }
        }
        int drawX = 0;
        int drawY = 0;
        // Flips mirror the turned sheet, so the offset is measured from its opposite edge.
        switch (transform & 0xC) {
            case 4: {
                drawX = x - (swapped ? (height - (srcX + cellHeight)) : (width - (srcX + cellWidth)));
                drawY = y - srcY;
                break;
            }
            case 8: {
                drawX = x - srcX;
                drawY = y - (swapped ? (width - (srcY + cellWidth)) : (height - (srcY + cellHeight)));
                break;
            }
            case 12: {
                drawX = x - (swapped ? (height - (srcX + cellHeight)) : (width - (srcX + cellWidth)));
                drawY = y - (swapped ? (width - (srcY + cellWidth)) : (height - (srcY + cellHeight)));
                break;
            }
            default: {
                drawX = x - srcX;
                drawY = y - srcY;
                break;
            }
        }
        // Builds the manipulation: quarter turns × 90 degrees, and flip bits 4 and 8 shifted to
        // 8192 and 16384 (FLIP_HORIZONTAL, FLIP_VERTICAL); anchor 20 is TOP|LEFT.
        final int manipulation = (transform & 0x3) * 90 | (transform & 0xC) << 11;
        if (manipulation != 0) {
            drawImageDirect(graphics, image, drawX, drawY, 20, manipulation);
        }
        else {
            graphics.drawImage(image, drawX, drawY, 20);
        }
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void runGameLoop() {
        while (!isThreadStale(0)) {
            final long tickStart = Clock.now();
            tick();
            // Elapsed time of the tick is subtracted from frameDelay: with 60, a 45 ms tick sleeps
            // 15 ms, and a 55 ms tick still sleeps the 10 ms minimum.
            final int elapsed = (int)(Clock.now() - tickStart);
            Main.canvas.repaintFrame();
            try {
                Thread.sleep(maxOf(10, Main.frameDelay - elapsed));
            }
            catch (final Exception ex) {}
        }
    }

    public static void startGameLoop() {
        startThread(0);
    }

    public static void stopLoopForPause() {
        clearThread(0);
    }

    public static void stopLoopForExit() {
        clearThread(0);
    }

    public static void paintFrame(final Graphics graphics, final int width, final int height) {
        // While not running, timers advance and deferred key releases are applied once per painted
        // frame.
        if (!isPaused()) {
            updateClock();
            update();
            applyReleases();
        }
        setClipRect(graphics, 0, 0, width, height);
        paintScreen(graphics);
        runPendingCommand();
    }

    public static boolean handleSoftKey(final int keyCode) {
        // While paused, every key is consumed and only -6 acts, by resuming; the caller holds lock.
        if (isPaused()) {
            if (keyCode == -6) {
                resumeGameNow();
            }
            return true;
        }
        // Each soft key tries a first key slot and falls back to a second if it is not taken.
        if (keyCode == -6) {
            if (!pressSoftKey(0)) {
                pressSoftKey(5);
            }
            return true;
        }
        if (keyCode == -7) {
            if (!pressSoftKey(1)) {
                pressSoftKey(3);
            }
            return true;
        }
        if (keyCode != 0) {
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
        final int listHeight = 320 - lineHeight;
        final int rowHeight = minOf(lineHeight, listHeight / ((Main.languageCount == 0) ? 1 : Main.languageCount));
        screenGraphics.setFont(defaultFont);
        int nameStart = 0;
        int rowY = listHeight / 2 - Main.languageCount * rowHeight / 2;
        final String names = "English,Deutsch,Español,Français,Italiano";
        for (int i = 0; i < Main.languageCount; ++i) {
            final int index;
            // Walks the comma list by index, so entry i is the text between the commas; anchor 17
            // is TOP|HCENTER.
            final int nameEnd = ((index = names.indexOf(44, nameStart)) == -1) ? names.length() : index;
            if (this.languageIndex == i) {
                // selected entry is drawn with an outline
                screenGraphics.setColor(4473924);
                screenGraphics.drawSubstring(names, nameStart, nameEnd - nameStart, 120, rowY + 1 + 1, 17);
                screenGraphics.drawSubstring(names, nameStart, nameEnd - nameStart, 120, rowY + 1 - 1, 17);
                screenGraphics.drawSubstring(names, nameStart, nameEnd - nameStart, 121, rowY + 1, 17);
                screenGraphics.drawSubstring(names, nameStart, nameEnd - nameStart, 119, rowY + 1, 17);
                screenGraphics.setColor(10027161);
                screenGraphics.drawSubstring(names, nameStart, nameEnd - nameStart, 120, rowY + 1, 17);
            }
            else {
                screenGraphics.setColor(4473924);
                screenGraphics.drawSubstring(names, nameStart, nameEnd - nameStart, 120, rowY + 1, 17);
            }
            rowY += rowHeight;
            nameStart = nameEnd + 1;
        }
        screenGraphics.setColor(4473924);
        final String selectLabel = getSelectLabel();
        final String exitLabel = getExitLabel();
        // Anchors 36 and 40 put the labels in the bottom-left and bottom-right corners.
        screenGraphics.drawString(selectLabel, 2, 318, 36);
        screenGraphics.drawString(exitLabel, 238, 318, 40);
    }

    public final void loadLanguageCode() {
        // The codes follow the same order as the menu names, so languageIndex picks the matching code.
        this.languageCode = tokenAt("en,de,es,fr,it", this.languageIndex, ',');
    }

    public static String getResumeLabel() {
        return tokenAt("Resume,Weiter,Seguir,Retour,Riprendi", Main.instance.languageIndex, ',');
    }

    public static String getPausedLabel() {
        return tokenAt("Paused,Pausiert,En pausa,Pause,In pausa", Main.instance.languageIndex, ',');
    }

    public static String getExitLabel() {
        return tokenAt("Exit,Been.,Salir,Quit.,Esci", Main.instance.languageIndex, ',');
    }

    public static String getSelectLabel() {
        return tokenAt("Select,Wählen,Selec.,Sélect.,Selez.", Main.instance.languageIndex, ',');
    }

    private static String readSavedLanguage() {
        // Always returns null, so syncLanguage never enters its search.
        return null;
    }

    private static void countLanguages() {
        Main.languageCount = 1;
        // Entries = commas + 1, so this list gives 5.
        for (int i = "en,de,es,fr,it".indexOf(',', 0); i != -1; i = "en,de,es,fr,it".indexOf(',', i + 1)) {
            ++Main.languageCount;
        }
    }

    public final void nextLanguage() {
        ++this.languageIndex;
        // Both step methods wrap around and mark the screen for repaint.
        if (this.languageIndex >= Main.languageCount) {
            this.languageIndex = 0;
        }
        markDirty(true);
    }

    public final void previousLanguage() {
        --this.languageIndex;
        if (this.languageIndex < 0) {
            this.languageIndex = Main.languageCount - 1;
        }
        markDirty(true);
    }

    public final void syncLanguage() {
        this.languageCode = readSavedLanguage();
        if (this.languageCode != null) {
            while (true) {
                final String code = tokenAt("en,de,es,fr,it", this.languageIndex, ',');
                if (this.languageCode.equals(code)) {
                    break;
                }
                ++this.languageIndex;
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

   public final boolean needsLanguageChoice() {
      this.syncLanguage();
      // Returns true only when syncLanguage has left no language code set.
      return this.languageCode == null;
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

   // Blends two RGB colours; scale256 runs from 0 (fromColor) to 256 (toColor).
   public static final int blendColor(int fromColor, int toColor, int scale256) {
      // The red and blue channels are scaled together in one multiply, since the 8-bit gap between
      // them absorbs the carry, and green is scaled on its own; the top byte is dropped. Example:
      // blending 0x000000 toward 0xFF0000 at 128 gives 0xFF0000*128>>8 = 0x7F8000, which the
      // 0xFF00FF mask reduces to 0x7F0000.
      return (fromColor & 0xFF00FF) + (((toColor & 0xFF00FF) - (fromColor & 0xFF00FF)) * scale256 >> 8) & 0xFF00FF | (fromColor & 0xFF00) + (((toColor & 0xFF00) - (fromColor & 0xFF00)) * scale256 >> 8) & 0xFF00;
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

   public static final void storeEntry(GameMenu entry, int index, long rect, int popupFontId, int defaultFontId, int flags) {
      entry.setup(rect, popupFontId, defaultFontId, flags);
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
         drawTextLine(g, fontId, s, offset, n, charLimit, x, y, flags, hasUnderscore, unpackWidth(viewportPacked()));
         int baseline = getBaseline(fontId);
         int lineHeight = baseline;
         y += lineHeight;
         offset += n;
      }

   }

   // Picks headingValue for a paragraph that starts with the {h} tag, normalValue otherwise.
   public static final int selectStyleValue(int fontId, String s, int offset, int headingValue, int normalValue) {
      int maxLen = s.length();
      if (fontId < 0) {
         if (maxLen - offset > 2) {
            char nextChar = s.charAt(offset + 1);
            char charAfterNext = s.charAt(offset + 2);

            for(int i = offset; i >= 0; --i) {
               char current;
               // nextChar and charAfterNext hold the two characters after i, so this matches "{h}" starting
               // at i.
               if ((current = s.charAt(i)) == 123 && nextChar == 104 && charAfterNext == 125
                     && (i == 0 || s.charAt(i - 1) == 124)) {
                  return headingValue;
               }

               if (current == 124) {
                  return normalValue;
               }

               charAfterNext = nextChar;
               nextChar = current;
            }
         }

         return normalValue;
      } else if (offset > 0 && s.charAt(offset - 1) != 124) {
         return fontId;
      } else {
         return maxLen - offset > 2 && s.charAt(offset) == 123 && s.charAt(offset + 1) == 104 && s.charAt(offset + 2) == 125 ? headingValue : normalValue;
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
    * drawFontText, advancing x by each returned width.
    */
   private static final void drawTextLine(Graphics g, int fontId, String s, int offset, int lineLength, int charLimit, int x, int y, int flags, boolean hasUnderscore, int viewportW) {
      int length = lineLength;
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

      int drawEnd = offset + length;
      int rTagOffset;
      // Text up to and including an {r} tag is drawn here, and the rest is drawn by the recursive
      // call at the end.
      if ((rTagOffset = indexOfTag(s, 'r', offset, drawEnd)) >= offset) {
         drawEnd = rTagOffset + 3;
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
            x = (viewportW - measureRange(fontId, s, offset, lineLength)) / 2 + 2;
            flags &= -2;
         }
      } else if ((flags & 8) != 0) {
         x += viewportW;
      }

      int initialOffset = offset;
      int nextTag = s.indexOf(123, offset);

      while(nextTag >= 0 && nextTag < drawEnd) {
         x += drawFontText(fontId, g, s, offset, nextTag - offset, x, y, flags);
         if ((offset = s.indexOf(125, offset)) < 0 || offset >= drawEnd) {
            offset = drawEnd;
            break;
         }

         // A tag that ends in 't' moves x to the next 24-pixel tab stop. Example: 50 becomes 72.
         if (s.charAt(offset - 1) == 116) {
            x = (x / 24 + 1) * 24;
         }

         ++offset;
         nextTag = s.indexOf(123, offset);
      }

      drawFontText(fontId, g, s, offset, drawEnd - offset, x, y, flags);
      // text after an {r} tag is drawn again from the left edge
      if (drawEnd < initialOffset + length) {
         // The text after {r} restarts at x 0 with flags 24; bit 8 then moves x to the right edge.
         drawTextLine(g, fontId, s, drawEnd, initialOffset + length - drawEnd, charLimit, 0, y, 24, hasUnderscore, viewportW);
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
   public static final int writePng(byte[] buf, byte[] pixels, int width, int height, byte[] palette, int transform, boolean transparentZero) {
      // Every chunk is written as length, type, data, then a CRC-32 over type and data, and
      // chunkStart marks where each CRC begins. buf must be large enough for the whole file.
      int offset = 0;
      offset = writeIntBigEndian(buf, offset, -1991225785);
      offset = writeIntBigEndian(buf, offset, 218765834);
      int len = 13;
      offset = writeIntBigEndian(buf, offset, len);
      int chunkStart = offset;
      offset = writeIntBigEndian(buf, offset, 1229472850);
      offset = writeIntBigEndian(buf, offset, width);
      offset = writeIntBigEndian(buf, offset, height);
      // This word and the single byte after it fill the five IHDR fields that follow width and
      // height.
      offset = writeIntBigEndian(buf, offset, 134414336);
      buf[offset++] = 0;
      offset = writeIntBigEndian(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      len = palette.length;
      offset = writeIntBigEndian(buf, offset, len);
      chunkStart = offset;
      offset = writeIntBigEndian(buf, offset, 1347179589);

      int i;
      for(i = 0; i < palette.length; ++i) {
         buf[offset++] = palette[i];
      }

      offset = writeIntBigEndian(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      // The optional transparency chunk holds one byte, 0, so it covers only palette entry 0.
      if (transparentZero) {
         len = 1;
         offset = writeIntBigEndian(buf, offset, len);
         chunkStart = offset;
         offset = writeIntBigEndian(buf, offset, 1951551059);
         buf[offset++] = 0;
         offset = writeIntBigEndian(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      }

      byte[] dataPixels = transformPixels(pixels, width, height, transform);
      // Each row gains one filter byte of 0. The IDAT length is 11 + len: 2 bytes of zlib header,
      // 5 bytes of stored-block header, the data, and a 4-byte Adler-32.
      len = dataPixels.length + height;
      offset = writeIntBigEndian(buf, offset, 11 + len);
      chunkStart = offset;
      offset = writeIntBigEndian(buf, offset, 1229209940);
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
      int dataStart = offset;

      for(int row = 0; row < height; ++row) {
         buf[offset++] = 0;

         for(i = 0; i < width; ++i) {
            buf[offset++] = dataPixels[row * width + i];
         }
      }

      // The Adler-32 covers only the raw rows that follow the block header.
      offset = writeIntBigEndian(buf, offset, (int)adler32(buf, dataStart, offset - dataStart));
      offset = writeIntBigEndian(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      len = 0;
      offset = writeIntBigEndian(buf, offset, len);
      chunkStart = offset;
      offset = writeIntBigEndian(buf, offset, 1229278788);
      return writeIntBigEndian(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
   }

   /**
    * Writes value big-endian at offset and returns the offset just past it.
    */
   private static int writeIntBigEndian(byte[] buf, int offset, int value) {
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
      if (crcTable == null) {
         crcTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 7; k >= 0; --k) {
               if ((c & 1) != 0) {
                  c = -306674912 ^ c >>> 1;
               } else {
                  c >>>= 1;
               }
            }

            crcTable[n] = c;
         }
      }

      while(--length >= 0) {
         crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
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
            // State 2 edits modeSelection; every other state edits the current index.
            return modeSelection;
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
            modeSelection = newVal;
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
            return getModeCount();
         default:
            return getItemCount();
      }
   }

   public static final int getListIconFlags(int index) {
      return getItemIconFlags(index);
   }

   public static final String getLabel(int i) {
      switch (getCurrentState()) {
         case 2:
            return getModeLabel(i);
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
      } catch (Exception ignored) {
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
      // sleep until getTimeInState reaches 4000, skipping waits under 100, and posts action 65 under
      // the shared lock.
      int loadDelay = 500;

      try {
         Thread.sleep(loadDelay);
      } catch (Exception ignored) {
      }

      this.loadFonts();
      loadFrames();
      loadEntries();
      initAudio();
      readOffsets();
      int remainingDelay;
      if ((remainingDelay = 4000 - getTimeInState()) >= 100) {
         try {
            Thread.sleep(remainingDelay);
         } catch (Exception ignored) {
         }
      }

      synchronized(Main.lock) {
         executeCommand(65);
      }
   }

   public static void clearLogoImages() {
      logoImages = null;
   }

   public static final void loadLogoImages() {
      logoImages = new Image[2];
      logoImages[0] = loadImage("/logo.png");

      // Later logo frames are named by appending the frame number to "/logo.png", so frame 1 loads
      // "/logo.png2".
      for(int i = 1; i < 2; ++i) {
         logoImages[i] = loadImage(new StringBuffer().append("/logo.png").append(i + 1).toString());
      }

      initStateTable();
   }

   private static final void drawLogoFrame() {
      int currentTime = getTimeInState();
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
         graphics.drawImage(logoImages[index], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
         logoFrame = index;
         logoFrameTime = currentTime;
         if (logoFrame > 0) {
            // Once a later frame is on screen, the one before it is released; it is not needed
            // again.
            logoImages[logoFrame - 1] = null;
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
        clearHeldKeyCodes();
        if (appState == 2) {
            appState = 1;
            resumeClock();
            startGameLoop();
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
            clearHeldKeyCodes();
            pauseMusic();
            markDirty(true);
            pauseClock();
            stopLoopForPause();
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
            stopLoopForExit();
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

    public static final int getTickCount() { return mainClock.time; }
    /**
     * Ticks since timerStart, capped at the length of the timer range.
     */
    public static final int getTimeInState() { return minOf(getTickCount() - timerStart, timerEnd - timerStart); }

    public static final int getCurrentState() {
        return currentState;
    }

    public static final Clock getClock() {
        return mainClock;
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
        return stateSelections[currentState];
    }

    public static final void setSelection(int selection) {
        stateSelections[currentState] = selection;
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
        mainClock.start();
    }

    public static final void pauseClock() {
        mainClock.stop();
    }

    public static final void stopClock() {
        mainClock.stop();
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
            clearHeldKeyCodes();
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
        if (!checkCondition((entry = getCommandEntry(command)) & 0xff)) {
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
                instance.toggleSound();
                return;
            case 2:
                instance.adjustVolume();
                return;
            case 3:
                instance.startIntroAtHold();
                return;
            case 4:
                startLoading();
                return;
            case 5:
                loadStageResources();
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
                stopCurrentTrack();
                return;
            case 13:
                playTrackFive();
                return;
            case 14:
                playTrackFour();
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
                panToWaypoint();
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
                updateReplayFrame();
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
                saveRecordsKeepingReplay();
                return;
            case 42:
                return;
            case 43:
                saveRecordsClearingReplay();
                return;
            case 44:
                loadReplay();
                return;
            case 45:
                resetAchievements();
                return;
            case 46:
                saveAchievements();
                return;
            case 47:
                restoreAchievements();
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

    private static final void startEntryTask(int task) {
        // 255 marks "no effect"
        if (task == 255) {
            return;
        }
        startThread(task);
    }

    /**
     * Runs the list command at this state's stored selection index, which rebuildMenu pulls down
     * to the last item when the list shrinks.
     */
    private static final void executeSelectedItem() {
        int selection = stateSelections[currentState];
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
        clearMenu();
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
                result = isSupported();
                break;
            case 3:
                result = isTextFullyRead();
                break;
            case 4:
                result = isReplaying();
                break;
            case 5:
                result = isGameLinkEnabled();
                break;
            case 6:
                result = isCurrentCellLocked();
                break;
            case 7:
                result = canPlayCurrentCell();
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
                result = instance.needsLanguageChoice();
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
                instance.paintMainMenu();
                break;
            case 2:
                instance.paintModeList();
                break;
            case 3:
                instance.paintLoadingNotice();
                break;
            case 4:
                instance.paintState4();
                break;
            case 5:
                instance.paintBoardTablesLoading();
                break;
            case 6:
                instance.paintAbout();
                break;
            case 7:
                instance.paintOptions();
                break;
            case 8:
                instance.paintSoundPrompt();
                break;
            case 9:
                instance.paintBoardTilesLoading();
                break;
            case 10:
                instance.paintMenuGraphicsLoading();
                break;
            case 11:
                instance.paintState11();
                break;
            case 12:
                paintPreview();
                break;
            case 13:
                paintClapperSlideIn();
                break;
            case 14:
                instance.paintSceneParsing();
                break;
            case 15:
                instance.paintState15();
                break;
            case 17:
                instance.paintState17();
                break;
            case 19:
                updateLogo();
                break;
            case 21:
                instance.paintPlayedCellAlert();
                break;
            case 22:
                instance.paintSceneLoading();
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
                paintClapperHold();
                break;
            case 28:
                instance.paintState28();
                break;
            case 29:
                instance.paintState29();
                break;
            case 30:
                instance.paintHelp();
                break;
            case 31:
                instance.paintReplayLoading();
                break;
            case 32:
                instance.paintReplaySceneLoading();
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
                instance.paintRunFailed();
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
                instance.paintBoardMenu();
                break;
            case 45:
                instance.paintSavingNotice();
                break;
            case 46:
                instance.paintRunCleared();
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
                instance.paintResults();
                break;
            case 52:
                instance.paintBoardGrade();
                break;
            case 53:
                instance.paintOverallRank();
                break;
            case 54:
                instance.paintBoard();
                break;
            case 56:
                instance.paintLivePlay();
                break;
            case 57:
                instance.paintReplay();
                break;
            case 58:
                instance.paintResetPrompt();
                break;
            case 59:
                instance.paintState59();
                break;
            case 60:
                instance.paintState60();
                break;
            case 61:
                instance.paintExitPrompt();
                break;
            case 62:
                instance.paintState62();
                break;
            case 63:
                instance.paintBoardList();
                break;
            case 64:
                instance.paintLockedCellAlert();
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
                instance.paintLanguageMenu();
                break;
            case 69:
                paintGameLinkStatus();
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
        mainClock.update();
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
            if (!stateActionDone) {
                stateActionDone = true;
                dispatchAction(entry >>> 24);
            }
            if (!entryEffectDone) {
                entryEffectDone = true;
                startEntryTask(getTableValue(0, currentState, 1) >> 8 & 0xff);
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

            clearMenu();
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
        stateActionDone = false;
        statePainted = false;
        entryEffectDone = false;

        int actionWord = getTableValue(0, currentState, 0);
        dispatchAction(actionWord >> 16 & 0xFF);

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
        int actionWord = getTableValue(0, currentState, 0);

        if (!stateActionDone) {
            dispatchAction(actionWord >>> 24);
            stateActionDone = true;
        }

        dispatchAction(actionWord >> 8 & 0xFF);

        if (currentEntry != null) GameMenu.dispose();

        currentEntry = null;
        menuSize = 0;
        menuCursor = 0;

        clearMenu();
        clearTimes();
    }

    /**
     * Table 4 rows hold the state in the low 16 bits and the command above them, so state 7 with
     * command 62 looks for 62 * 65536 + 7 = 4063239. The scan is linear and returns -1 when no row
     * matches.
     */
    private static final int findCommandRow(int command) {
        int packedKey = currentState | (command << 16);
        int rowCount = getTableRowCount(4);

        for (int i = 0; i < rowCount; i++)
            if (getTableValue(4, i, 0) == packedKey) return i;

        return -1;
    }

    /**
     * A missing row yields 0, an entry that does nothing when executed.
     */
    private static final int getCommandEntry(int command) {
        int row = findCommandRow(command);

        return row == -1 ? 0 : getTableValue(4, row, 1);
    }

    /**
     * Fills the per-state command masks for states 1 to 69 and then enters state 20, recording the
     * previous state as its return target.
     */
    public static void initStateTable() {
        clearMenu();

        // Command masks per state
        stateCommandMasks[1] = 1304429632L;
        stateCommandMasks[2] = 320L;
        stateCommandMasks[3] = 0L;
        stateCommandMasks[4] = 257L;
        stateCommandMasks[5] = 0L;
        stateCommandMasks[6] = 257L;
        stateCommandMasks[7] = 838861120L;
        stateCommandMasks[8] = 24L;
        stateCommandMasks[9] = 0L;
        stateCommandMasks[10] = 0L;
        stateCommandMasks[11] = 257L;
        stateCommandMasks[12] = 10240L;
        stateCommandMasks[13] = 2048L;
        stateCommandMasks[14] = 0L;
        stateCommandMasks[15] = 40L;
        stateCommandMasks[16] = 0L;
        stateCommandMasks[17] = 211106269233216L;
        stateCommandMasks[18] = 0L;
        stateCommandMasks[19] = 0L;
        stateCommandMasks[20] = 0L;
        stateCommandMasks[21] = 0L;
        stateCommandMasks[22] = 0L;
        stateCommandMasks[23] = 0L;
        stateCommandMasks[24] = 0L;
        stateCommandMasks[25] = 0L;
        stateCommandMasks[26] = 0L;
        stateCommandMasks[27] = 0L;
        stateCommandMasks[28] = 16384L;
        stateCommandMasks[29] = 0L;
        stateCommandMasks[30] = 0L;
        stateCommandMasks[31] = 0L;
        stateCommandMasks[32] = 0L;
        stateCommandMasks[33] = 257L;
        stateCommandMasks[34] = 24L;
        stateCommandMasks[35] = 24L;
        stateCommandMasks[36] = 0L;
        stateCommandMasks[37] = 0L;
        stateCommandMasks[38] = 0L;
        stateCommandMasks[39] = 0L;
        stateCommandMasks[40] = 524800L;
        stateCommandMasks[41] = 131584L;
        stateCommandMasks[42] = 24L;
        stateCommandMasks[43] = 0L;
        stateCommandMasks[44] = 65987885924672L;
        stateCommandMasks[45] = 0L;
        stateCommandMasks[46] = 262656L;
        stateCommandMasks[47] = 131584L;
        stateCommandMasks[48] = 24L;
        stateCommandMasks[49] = 0L;
        stateCommandMasks[50] = 3458764513820540928L;
        stateCommandMasks[51] = 513L;
        stateCommandMasks[52] = 513L;
        stateCommandMasks[53] = 513L;
        stateCommandMasks[54] = 320L;
        stateCommandMasks[55] = 0L;
        stateCommandMasks[56] = 0L;
        stateCommandMasks[57] = 0L;
        stateCommandMasks[58] = 24L;
        stateCommandMasks[59] = 0L;
        stateCommandMasks[60] = 523986010432L;
        stateCommandMasks[61] = 24L;
        stateCommandMasks[62] = 0L;
        stateCommandMasks[63] = 3848290697536L;
        stateCommandMasks[64] = 0L;
        stateCommandMasks[65] = 1L;
        stateCommandMasks[66] = 1L;
        stateCommandMasks[67] = 1L;
        stateCommandMasks[68] = 320L;
        stateCommandMasks[69] = 1L;

        // Initial state
        switchState(20, false);
    }

    /**
     * Walks the mask from bit 0 upward, offering command n when bit n is set and its condition
     * holds, so a mask of 5 offers commands 0 and 2. Items are appended, so the lists must be
     * cleared first with clearMenu, as leaveState, refreshIfChanged and initStateTable do.
     */
    private static final void rebuildMenu() {
        long m = stateCommandMasks[currentState];
        int item = 0;

        while (m != 0) {
            if (m % 2 != 0 && checkCondition(getCommandEntry(item) & 0xFF)) addMenuItem(item);

            m >>= 1;
            item++;
        }

        // A stored selection past the new end of the list is pulled to the last item, so selection
        // 4 with 2 items becomes 1.
        int cur = stateSelections[currentState];
        if (cur > 0 && cur > itemCount - 1) stateSelections[currentState] = itemCount - 1;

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
        long m = stateCommandMasks[currentState];
        int item = 0;

        while (m != 0) {
            if (m % 2 != 0) {
                if (checkCondition(getCommandEntry(item) & 0xFF)) {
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
      mainClock.update();
      timerStart = getTickCount();
      if (checkCondition(getCommandEntry(62) & 255)) {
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
   private static final void clearMenu() {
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
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 1) != 0) {
         saveRecord("stuntman2gd");
         pendingTasks &= -2;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 8) != 0) {
         loadRecord("gamefile");
         pendingTasks &= -9;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 4) != 0) {
         saveRecord("gamefile");
         pendingTasks &= -5;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 16) != 0) {
         initTables();
         pendingTasks &= -17;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 32) != 0) {
         initPalette();
         pendingTasks &= -33;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 64) != 0) {
         initSkyBuffer();
         pendingTasks &= -65;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 128) != 0) {
         createCellImages();
         pendingTasks &= -129;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 256) != 0) {
         // The icon task is counted and cleared even when nothing is dirty, so progress still
         // advances.
         if (iconsDirty) {
            renderCellImages();
            iconsDirty = false;
         }

         pendingTasks &= -257;
         loadProgress[1]++;
         return pendingTasks == 0;
      } else {
         return pendingTasks == 0;
      }
   }

   /**
    * Returns how many task bits were requested, even those already pending. For requestedTasks
    * 481, from 417 | 64, the bits 1, 32, 64, 128 and 256 give a count of 5.
    */
   public static int queueRequestedTasks() {
      int count = 0;
      int requested;
      if ((requested = requestedTasks & 16777215) != 0) {
         pendingTasks |= requested;
         count += bitCount(requested);
      }

      return count;
   }

   public static final void resetProgress() {
      loadProgress[1] = 0;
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
   public static void loadStageResources() {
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
            stageBit = bitValue(getStageIndex(boardType, cursorIndex));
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
         mask |= bitValue(getStageIndex(boardType, levelIndex));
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

      // Mode 1 compares the score with getGoldScore; with target 500 and score 320, 180 goes into
      // argument 0 of text 180, otherwise text 179 is used.
      if (gameMode == 1 && stageCleared) {
         int target = getGoldScore(boardType, levelIndex);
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
      int filled = countTargetsMet(boardType);
      int grade;
      grade = starsForCount(filled);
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
      if ((total = totalStars()) == 15) {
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
    * True when either the isActionHeld code or the isKeyHeld code matches; the four methods below
    * follow the same pattern with other codes.
    */
   public static boolean isDownPressed(boolean held) {
      return isActionHeld(6) || isKeyHeld(56);
   }

   public static boolean isUpPressed(boolean held) {
      return isActionHeld(1) || isKeyHeld(50);
   }

   public static boolean isLeftPressed(boolean held) {
      return isActionHeld(2) || isKeyHeld(52);
   }

   public static boolean isRightPressed(boolean held) {
      return isActionHeld(5) || isKeyHeld(54);
   }

   public static boolean isFirePressed() {
      return isActionHeld(8) || isKeyHeld(53);
   }

   public static boolean isAvailable() {
      return true;
   }

   public static void playMenuTrack() {
      selectTrack(0);
   }

   public static void stopCurrentTrack() {
      releaseActivePlayer();
   }

   /**
    * Track 0 belongs to playMenuTrack, so stage tracks start at 1 + getStageIndex.
    */
   public static void playStageTrack() {
      selectTrack(1 + getStageIndex(boardType, levelIndex));
   }

   public static final void playTrackFive() {
      playTrackIfSoundOn(5);
   }

   public static final void playTrackFour() {
      playTrackIfSoundOn(4);
   }

   /**
    * Silently does nothing while sound is off; otherwise the active player is released before the
    * new track is chosen.
    */
   public static final void playTrackIfSoundOn(int track) {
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
      camX = pixelsToWorld(120);
      scrollOffset = pixelsToWorld(160);
   }

   public static final void updateCamera(int x, int y) {
      if (zoomLevel != 0) {
         // A nonzero zoom level shrinks the target: each level takes 3 from 320 before projecting
         // and dividing by 6.
         cameraTargetOffset = pixelsToWorld(320 - zoomLevel * 3) / 6;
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
    * Turns a layout value into world units via intToFixed and a division by 11; worldToPixels undoes
    * it by multiplying by 11 first.
    */
   public static final int pixelsToWorld(int value) {
      return intToFixed(value) / 11;
   }

   public static final int worldToPixels(int value) {
      return fixedToInt(value * 11);
   }

   /**
    * World to screen: x grows to the right of the camera, while y is taken as scrollOffset - y because
    * screen y grows downward.
    */
   public static final int worldToScreenX(int x) {
      return fixedToInt((x - camX + 44683) * 11);
   }

   public static final int worldToScreenY(int y) {
      return fixedToInt((59578 + scrollOffset - y) * 11);
   }

   public static final int getViewX() {
      return -worldToScreenX(0);
   }

   public static final int getViewY() {
      return -worldToScreenY(119156);
   }

   public static final void clearCounters() {
      spriteCount = 0;
      edgeCount = 0;
   }

   /**
    * Integer division truncates toward zero, so -10000 gives -2 and then 2.
    */
   public static final int absWholeUnits(int value) {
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
         int prevX = pixelsToWorld(points[maxOf(0, index - 1)]);
         int prevY = pixelsToWorld(320 - points[maxOf(count + 0, count + index - 1)]);
         int startX = pixelsToWorld(points[index]);
         int startY = pixelsToWorld(320 - points[count + index]);
         int endX = pixelsToWorld(points[index + 1]);
         int endY = pixelsToWorld(320 - points[count + index + 1]);
         int nextX = pixelsToWorld(points[minOf(count - 1, index + 2)]);
         int nextY = pixelsToWorld(320 - points[minOf(count + count - 1, count + index + 2)]);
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
      actor.radius = pixelsToWorld(radius);
      actor.x = pixelsToWorld(x);
      actor.y = pixelsToWorld(320 - y);
      actor.typeCode = subtype;
      actor.setActive(active);
      actor.challengeClass = tag;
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

            // applyActorContact returning true consumes the actor, and type -1 makes later passes skip
            // it.
            if (applyActorContact(actor, index - 1, slot)) {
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
    * toDegrees scales an angle by 57 and converts it with fixedToInt, giving the argument that
    * mulCos and mulSin take.
    */
   public static final int slotAngleDegrees(int slot) {
      return toDegrees(angle[slot]);
   }

   public static final int toDegrees(int value) {
      return fixedToInt(value * 57);
   }

   /**
    * Rotates a local offset by the slot's angle and adds the slot's position, giving the world
    * point of an anchor.
    */
   public static final int slotX(int slot, int localX, int localY) {
      int rotation = toDegrees(angle[slot]);
      return posX[slot] + mulCos(rotation, localX) - mulSin(rotation, localY);
   }

   public static final int slotY(int slot, int localX, int localY) {
      int rotation = toDegrees(angle[slot]);
      return posY[slot] + mulCos(rotation, localY) + mulSin(rotation, localX);
   }

   /**
    * Rigid-body velocity of a point: the x part is vx minus angular velocity times the point's
    * height above the slot, and pointVelocityY gives the y part.
    */
   public static final int pointVelocityX(int slot, int y) {
      return velocityX[slot] - fixedMul(y - posY[slot], angularVelocity[slot]);
   }

   public static final int pointVelocityY(int slot, int x) {
      return velocityY[slot] + fixedMul(x - posX[slot], angularVelocity[slot]);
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
         slotFrozen[free] = false;
         if (parent != -1) {
            anchorX[free] = x;
            anchorY[free] = y;
            posX[free] = slotX(parent, x, y);
            posY[free] = slotY(parent, x, y);
         } else {
            posX[free] = x;
            posY[free] = y;
         }

         velocityX[free] = 0;
         velocityY[free] = 0;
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
         if (slotType[slot] != 0 && !slotFrozen[slot]) {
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
         vx = pointVelocityX(parent, y);
         vy = pointVelocityY(parent, x);
         rotation = 0;
      } else {
         vx = velocityX[slot];
         // 40960 is 10.0 in 20.12, taken off vy each step before the position moves.
         vy = velocityY[slot] - fixedMul(40960, dt);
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
               contactNormalX[slot] = nx;
               contactNormalY[slot] = ny;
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
         int axisX = -mulSin(parentRotation = toDegrees(angle[parent]), 4096);
         int axisY = mulCos(parentRotation, 4096);
         int anchorPosX = slotX(parent, anchorX[slot], anchorY[slot]);
         int anchorPosY = slotY(parent, anchorX[slot], anchorY[slot]);
         int extension = clampValue(dotProduct(x - anchorPosX, y - anchorPosY, axisX, axisY), 0, slotRadius[slot] * 2);
         int railX = anchorPosX + fixedMul(axisX, extension);
         int railY = anchorPosY + fixedMul(axisY, extension);
         int anchorVelX = pointVelocityX(parent, anchorPosY);
         int anchorVelY = pointVelocityY(parent, anchorPosX);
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
         velocityX[parent] += fixedDiv(scaledX, slotMass[parent]);
         velocityY[parent] += fixedDiv(scaledY, slotMass[parent]);
         // Linear reaction divided by the parent's mass, and torque from weightedSum about the
         // parent's centre.
         angularVelocity[parent] += weightedSum(scaledX, scaledY, posY[parent] - y, x - posX[parent], slotMass[parent]);
      } else if (type == 2) {
         if (slotHit[slot]) {
            int contact;
            // A grounded type 2 point pushes the parent with a stiff force from the gap between
            // anchor and contact projected onto the normal, plus 2000 times the anchor's own
            // velocity as damping.
            int forceX = fixedMul(contact = dotProduct((slotX(parent, anchorX[slot], anchorY[slot]) - x) * 50000, (slotY(parent, anchorX[slot], anchorY[slot]) - y) * 50000, nx, ny), nx) + pointVelocityX(parent, y) * 2000;
            int forceY = fixedMul(contact, ny) + pointVelocityY(parent, x) * 2000;
            int scaledX = fixedMul(forceX, dt);
            int scaledY = fixedMul(forceY, dt);
            velocityX[parent] -= fixedDiv(scaledX, slotMass[parent]);
            velocityY[parent] -= fixedDiv(scaledY, slotMass[parent]);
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
      velocityX[slot] = fixedMul(vx, 4055);
      velocityY[slot] = fixedMul(vy, 4055);
      // Any body reaching x ≤ 0 freezes the body and both wheels, so updateSlots stops moving them
      // all.
      if (x <= 0) {
         slotFrozen[bodySlot] = true;
         slotFrozen[frontWheelSlot] = true;
         slotFrozen[rearWheelSlot] = true;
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
     * parses the record into terrain, actors and markers, then links the actors and calls spawnVehicle.
     * spawnVehicle builds the vehicle from allocSlot handles, settles it with repeated ticks and records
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
		kindRadius = new int[32];
		for (int index = 0; index < 32; index++) {
			kindRadius[index] = 0;
		}
		// Actor kinds 2 through 10 and kind 30 get layer 22 and all others stay 0. loadLevel reads
		// this table by actor kind.
		for (int index = 2; index < 11; index++) {
			kindRadius[index] = 22;
		}
		kindRadius[30] = 22;
		// Weather and board-tile particles (drawBoard needs at least 15), and the ten-sided ring
		// outline drawRing scales by radius/256.
		particlePositions = new int[40];
		ringOffsetsX = new int[10];
		ringOffsetsY = new int[10];
		for (int index = 0; index < 10; index++) {
			ringOffsetsX[index] = cos(index * 512 / 10) * 20 >> 16;
			ringOffsetsY[index] = sin(index * 512 / 10) * 20 >> 16;
		}
    }

    public static final void initState() {
		resetCamera();
		clearCounters();
		clearSlots();
    }

    public static final void runPhysicsStep(int dt) {
		updateSlots(dt);
    }

    /**
     * Applies the effect of actor spriteIndex (kind, position and typeCode taken from actor) when it is
     * reached by touchingSlot. For bodySlot it always returns true. For pairSlot it returns
     * true only for kinds 2–4, and for any other slot it returns false.
     */
    public static final boolean applyActorContact(Actor actor, int spriteIndex,int touchingSlot) {
		int kind = actor.kind;
		int actorX = actor.x;
		int actorY = actor.y;

		int typeCode = actor.typeCode;
		// In mode 1 the actor's typeCode is checked before its kind, and the kind switch below
		// still runs afterwards. For example, a bonus type with kind 5 calls endGame(2) and then
		// reaches the default case.
		if (gameMode == 1 && touchingSlot == bodySlot) {
			if (Actor.isStartType(typeCode)) {
				clearChallengeHud();
				endGame(12);
			} else if (Actor.isEndType(typeCode)) {
				clearChallengeHud();
				endGame(11);
			} else if (Actor.isBonusType(typeCode)) {
				if (kind == 5) {
					endGame(2);
				} else {
					endGame(1);
				}
			} else if (Actor.isHazardType(typeCode)) {
				// In mode 1 loadLevel places a kind-32 companion directly after each hazard actor,
				// so spriteIndex + 1 is that companion and setting its kind to -1 turns it off.
				Actor next = sprites[spriteIndex + 1];
				next.kind = -1;
				Actor.emitRipple(actorX,27);
			}
		}

		if (touchingSlot == bodySlot) {
			switch (kind) {
			case 0:
				if (gameMode == 1) {
				Actor.emitRipple(actorX,27);
				}
				return true;
			case 1:
				if (gameMode == 1) {
					Actor.emitRipple(actorX,27);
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
				addDamage(5);
				addScore(250);
				Actor.emitBurst(actorX,actorY, 0, 6, 10, 10);
				break;
			case 3:
				addDamage(2);
				addScore(100);
				Actor.emitBurst(actorX,actorY, 0, 1, 5, 10);
				break;
			case 4:
				addDamage(7);
				addScore(500);
				Actor.emitRing(actorX,actorY, 5, 0, 70, 6);
				break;
			case 6:
				Actor.emitStars(actorX,actorY, false);
				addEnergy(8);
				addScore(750);
				return true;
			case 7:
				Actor.emitStars(actorX,actorY, true);
				addEnergy(48);
				addScore(2500);
				return true;
			case 8:
				addDamage(2);
				addScore(175);
				Actor.emitExplosion(actorX,actorY, 13, 5, toAngleSteps(0), toAngleSteps(90),
						10, 100);
				// Cases 8–10 add a fixed push to the vehicle root's bounce values: Y only for 8, X
				// and Y equally for 9, X only for 10.
				velocityY[bodySlot] = velocityY[bodySlot] + 20480;
				break;
			case 9:
				addDamage(2);
				addScore(175);
				Actor.emitExplosion(actorX,actorY, 13, 5, toAngleSteps(45),
						toAngleSteps(90), 10, 100);
				velocityX[bodySlot] = velocityX[bodySlot] + 14391;
				velocityY[bodySlot] = velocityY[bodySlot] + 14391;
				break;
			case 10:
				addDamage(2);
				addScore(175);
				Actor.emitExplosion(actorX,actorY, 13, 5, toAngleSteps(90),
						toAngleSteps(90), 10, 100);
				velocityX[bodySlot] = velocityX[bodySlot] + 20480;
				break;
			case 16:
				startHelicopter(true);
				return true;
			case 17:
				startHelicopter(false);
				return true;
			case 18:
				actionCode = actor.challengeClass;
				hudText = "0";
				flipChallenge = true;
				flipStartAngle = slotAngleDegrees(bodySlot);
				challengeValue = 0;
				challengeScale = 32768;
				return true;
			case 19:
				actionCode = actor.challengeClass;
				hudText = "0";
				backFlipChallenge = true;
				flipStartAngle = slotAngleDegrees(bodySlot);
				challengeValue = 0;
				challengeScale = 32768;
				return true;
			case 20:
				actionCode = actor.challengeClass;
				hudText = "0";
				// Searches forward from the next slot for the first kind-25 actor. If there is
				// none, only actionCode and hudText change.
				for (int target = spriteIndex + 1; target < spriteCount; target++) {
					if (sprites[target].kind != 25) {
						continue;
					}
					heightChallengeY = actorY;
					peakY = actorY;
					focusActorIndex = target;
					heightChallenge = true;

					challengeValue = 0;
					// The vertical distance to the kind-25 actor is passed through absWholeUnits,
					// shifted left by 16 and divided by 360 to give challengeScale, and challengeValue restarts at 0.
					challengeScale = (absWholeUnits(sprites[target].y - heightChallengeY) << 16) / 360;
					break;
				}

				return true;
			case 21:
				actionCode = actor.challengeClass;
				hudText = "0";
				for (int target = spriteIndex + 1; target < spriteCount; target++) {
					if (sprites[target].kind != 25) {
						continue;
					}
					distanceChallengeX = actorX;
					focusActorIndex = target;

					challengeValue = 0;
					// Same as case 20, but it uses horizontal distance and anchors distanceChallengeX
					// instead of heightChallengeY and peakY.
					challengeScale = (absWholeUnits(sprites[target].x - distanceChallengeX) << 16) / 360;
					break;
				}
				return true;
			case 22:
				return true;
			case 23:
				stopRival();
				return true;
			case 24:
				stopBombing();
				return true;
			case 26:
				actionCode = actor.challengeClass;
				hudText = "0";
				// The first start or end type found ends the search, so a later one of the other
				// type is never considered. A start sets stopChallengeX and stopTargetX, and an end
				// sets passChallengeX.
				for (int target = spriteIndex + 1; target < spriteCount; target++) {
					int code = sprites[target].typeCode;
					if (Actor.isStartType(code)) {
						stopChallengeX = actorX;
						focusActorIndex = target;
						stopTargetX = sprites[target].x;
						break;
					} else if (Actor.isEndType(code)) {
						passChallengeX = actorX;
						focusActorIndex = target;
						break;
					}
				}
				return true;
			case 27:
				startRival();
				return true;
			case 32:
				endGame(8);
				return true;
			default:
				return true;
			}
			return true;
                } else if (touchingSlot == pairSlot) {
			switch (kind) {
			case 1:
				endGame(7);
				return false;
			case 2:
				Actor.emitBurst(actorX,actorY, 0, 6, 10, 10);
				return true;
			case 3:
				Actor.emitBurst(actorX,actorY, 0, 1, 5, 10);
				return true;
			case 4:
				Actor.emitRing(actorX,actorY, 5, 0, 70, 6);
				return true;
			default:
				return false;
			}
		}
		return false;
    }

    public static boolean isSupported() {
        return true;
    }

    public static void startMusic() {
        setPlaying(true);
    }

    public static void stopMusic() {
        setPlaying(false);
    }

    /**
     * Switches the volume between 0 and 3. Unmuting in state 7 calls playMenuTrack, and muting
     * releases the active player. In both cases it then marks dirty and sets listRepaintPending.
     */
    public final void toggleSound() {
        if(getVolume() == 0)
        {
            setVolume(3);
            if(getCurrentState() == 7)
                playMenuTrack();
        } else
        {
            setVolume(0);
            releaseActivePlayer();
        }
        markDirty(false);
        listRepaintPending = true;
    }

    public final void adjustVolume() {
        int step;
        // Acts only on a nonzero horizontal direction while the current entry's rank is 25.
        if((step = dirX(getDirectionBits())) != 0 && getItem(getSelection()) == 25)
        {
            int volume;
            // Cycles the volume through 0–4 with wrap-around, so 4 + 1 becomes 0 and 0 - 1 becomes
            // 4.
            if((volume = getVolume() + step) >= 5)
                volume = 0;
            if(volume < 0)
                volume = 4;
            setVolume(volume);
            releaseActivePlayer();
            if(getCurrentState() == 7 && volume != 0)
                playMenuTrack();
            clearPressed();
            markDirty(false);
            listRepaintPending = true;
        }
    }

    /**
     * Writes the volume as one byte and returns the next offset. readVolumeByte reads it back, so
     * the two must stay in step at the same offset.
     */
    public static int writeVolumeByte(byte[] buffer, int offset) {
        int i = offset;
        buffer[i++] = (byte) getVolume();
        return i;
    }

    public static int readVolumeByte(byte[] buffer, int offset) {
        setVolume(buffer[offset++]);
        return offset;
    }

    public static final void initPalette() {
        useDefaultHills = true;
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
     * Loads 15 values from table board + 11 into the sky and layer colour fields, all with one
     * shade column. Row order does not follow field order; for example layer4Color is row 8 and layer1EdgeColor
     * row 10.
     */
    public static final void setColors(int board, int level) {
        int table = board + 11;
        int shade;
        // For non-negative level, 0–2 gives shade 0, 3–5 gives shade 1 and 6 or more gives shade
        // 2.
        if (level / 3 == 0) {
            shade = 0;
        } else if (level / 6 == 0) {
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
     * The four helpers read row level of table 8 + board and differ only in column: stage index 0,
     * gold 1, silver 2, bronze 3.
     */
    public static final int getStageIndex(int board, int level) {
        return getTableValue(8 + board, level, 0);
    }

    public static final int getSilverScore(int board, int level) {
        return getTableValue(8 + board, level, 2);
    }

    public static final int getBronzeScore(int board, int level) {
        return getTableValue(8 + board, level, 3);
    }

    public static final int getGoldScore(int board, int level) {
        return getTableValue(8 + board, level, 1);
    }

    public static final int getTable14Value(int value) {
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
        int t = 2048 + mulSinDegrees((cameraTimer * 180) / time - 90, 2048);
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
        cameraBaseSpeed = targetX;
        cameraGain = targetY;
    }

    /**
     * slot is used as an item index. The speed is cameraBaseSpeed plus cameraGain times the
     * gap from the camera to that item's position plus bounce, and the result is scaled by
     * elapsed.
     */
    public static void stepCamera(int elapsed, int slot) {
        int targetSpeed = cameraBaseSpeed + fixedMul(cameraGain, posX[slot] - cameraBaseSpeed + velocityX[slot] - cameraX);
        cameraX = cameraX + fixedMul(targetSpeed, elapsed);
    }

    /**
     * Centres the view on cameraX, so an item at the camera's X maps to halfWidth.
     */
    public static int screenXOf(int handle) {
        return (posX[handle] - cameraX) + halfWidth;
    }

    public static int leftEdge() {
        return worldToScreenX(cameraX - halfWidth);
    }

    public static int rightEdge() {
        return worldToScreenX(cameraX + halfWidth);
    }

    /**
     * Returns false only when findEntry finds an entry and that entry is open. A missing entry
     * counts as true.
     */
    public static boolean isTextFullyRead() {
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
        resetLevelFlags();
        // Rain on board 1 and snow on board 2; the earth below the ground tiles and the
        // foreground silhouettes take the board's colours.
        weatherOn = boardType != 0;
        earthColor = boardType == 2 ? 0xC8D4E0 : 0x5A4028;
        silhouetteColor = boardType == 2 ? 0x6A7A8A : 0x1E3014;
        // The prop marks and challenge icons belong to the stunt mode, the only one that spawns
        // challenges.
        showChallenges = gameMode == 1;
        // The clapper panel of mode 1 shows the scene's target score (table 8 + board) under text
        // 15.
        labelText = String.valueOf(getGoldScore(boardType, levelIndex));
        readResource(buildLevelKey());
        int offset = 0;
        // Every coordinate is multiplied by scale and shifted right by 16, which scales it by 1.375.
        // For example, 100 becomes 137 after truncation.
        int scale = 90112;
        initState();
        byte[] data = Main.scratchBuffer;
        // Header layout: point count byte, 16-bit column count, actor count byte, marker count
        // byte. Multi-byte values are big-endian and unsigned.
        byte pointCount = data[offset++];
        columnCount = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
        byte actorCount = data[offset++];
        byte markerCount = data[offset++];

        for (int i = 0; i < pointCount; i++) {
            int x = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int y = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            columnHeights[i] = (short) (scale * x >> 16);
            columnHeights[pointCount + i] = (short) (scale * y >> 16);
        }

        // columnHeights is reused for the column heights just below, so buildEdges must read the points
        // before they are overwritten.
        buildEdges(pointCount, columnHeights);
        int value = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
        columnHeights[0] = (short) value;
        // Each column after the first is the previous one minus a signed delta byte. For example,
        // 100 with deltas 3 and -2 gives 100, 97, 99.
        for (int i = 1; i < columnCount; i++) {
            byte delta = data[offset++];
            columnHeights[i] = (short) (columnHeights[i - 1] - delta);
        }

        for (int i = 0; i < columnCount; i++) {
            columnHeights[i] = (short) (scale * columnHeights[i] >> 16);
        }

        // Two 4-bit values are packed into each byte.
        for (int i = 0; i < columnCount; i++) {
            byte span = data[offset++];
            // The high nibble goes to the even column and the low nibble to the next. With an odd
            // column count, the low nibble of the last byte is skipped.
            columnTiles[i] = (byte) ((0xff & span) >> 4 & 0xf);
            if (i + 1 < columnCount) {
                columnTiles[i + 1] = (byte) (span & 0xf);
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
            int x = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int y = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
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
                    // to its right. applyActorContact relies on this companion being the very next
                    // sprite.
                    addSprite(kind, 3 * kindRadius[kind] / 2, scale * x >> 16, scale * y >> 16, direction, solid, pickupType);
                    addSprite(32, 0, (scale * x >> 16) + 22, scale * y >> 16, 0, false, -1);
                } else {
                    addSprite(kind, kindRadius[kind], scale * x >> 16, scale * y >> 16, direction, solid, pickupType);
                }
            }
        }

        for (int i = 0; i < markerCount; i++) {
            int x = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            int y = (0xff00 & data[offset++] << 8) | (0xff & data[offset++]);
            byte typeAndFlags = data[offset++];
            // Bit 0x10 of the marker byte is the flag and the low nibble is the type. Bits 5–7 are
            // ignored.
            boolean flagged = (typeAndFlags & 0x10) != 0;
            int type = typeAndFlags & 0xf;
            addEvent(type, scale * x >> 16, scale * y >> 16, flagged);
        }

        // Linking must follow all addSprite calls, and spawnVehicle needs the first sprite's
        // position.
        linkActors();
        spawnVehicle();
        initHelicopter();
        initRival();
    }

    public static final void linkActors() {
        // Each active actor (challengeClass not -1) points to the next active one, or to -1 if it is the
        // last.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].challengeClass != -1) {
                sprites[i].nextChallengeIndex = nextActiveIndex(i + 1);
                if (sprites[i].challengeClass == 7) {
                    int j = i + 1;
                    // A class-7 actor becomes class 6 when an end type appears before any start
                    // type. Inactive sprites are not skipped in this search.
                    for (; j < spriteCount; j++) {
                        if (Actor.isEndType(sprites[j].typeCode)) {
                            sprites[i].challengeClass = 6;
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
            if (sprites[i].challengeClass != -1) {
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

    public static final void resetLevelFlags() {
        eventCount = 0;
        hasPickups = false;
        hasEnergyItems = false;
        hasEndLink = false;
    }

    /**
     * Keys pack x into the high 16 bits, so y must lie in 0–65535 to leave x intact. The flag adds
     * 64, and the byte cast keeps only the low 8 bits. It returns the index that was used.
     */
    public static final int addEvent(int type, int x, int y, boolean flag) {
        int slot = eventCount;
        eventPositions[slot] = (x << 16) | y;
        eventFlags[slot] = (byte)(type | (flag ? 64 : 0));
        return eventCount++;
    }

    private static final String buildLevelKey() {
        // Reuses the shared textBuffer. For example, board 2 and level 5 give "movie-2-level-5".
        StringBuffer buffer = Main.textBuffer;
        buffer.setLength(0);
        buffer.append("movie-");
        buffer.append(String.valueOf(boardType));
        buffer.append("-level-");
        buffer.append(String.valueOf(levelIndex));
        return buffer.toString();
    }

    public static final void clearChallengeHud() {
        actionCode = -1;
        hudText = null;
    }

    public static final void spawnVehicle() {
        ended = false;
        drifting = false;
        sliding = false;
        dragging = false;

        actionCount = 0;
        clearChallengeHud();
        // The vehicle spawns 4096 past the first sprite on both axes, so a level needs at least
        // one sprite.
        int x = sprites[0].x + 4096;
        int y = sprites[0].y + 4096;

        // Level set 2 uses the B-C-D construction and all others use A-A-B. Both keep the root in
        // bodySlot.
        if (vehicleType != 2) {
            bodySlot = createChassis(x, y);
            rearWheelSlot = addRearWheel(bodySlot);
            frontWheelSlot = addFrontWheel(bodySlot);
        } else {
            bodySlot = createLargeChassis(x, y);
            rearWheelSlot = addLargeChassisRearWheel(bodySlot);
            frontWheelSlot = addLargeChassisFrontWheel(bodySlot);
        }
        // Runs 20 fixed ticks so the vehicle settles before cameraBias is measured.
        for (int j = 0; j < 20; j++) {
            runPhysicsStep(fixedDivInt(60, 1000));
        }

        cameraBias = posY[bodySlot]
                - evalSegmentAt(0, posX[bodySlot]);

        setViewport(x, intToFixed(50), intToFixed(15), fixedDivInt(25, 100));
        followVehicle();
    }

    public static final int createChassis(int x, int y) {
        // The root is created with -1 as its parent and the spawn coordinates. Each call after
        // that attaches to the returned handle chassis.
        int chassis = allocSlot(4, -1, intToFixed(1000), fixedDivInt(13, 10), x, y);
        allocSlot(2, chassis, 0, intToFixed(1), fixedDivInt(-30, 10), fixedDivInt(3, 10));
        allocSlot(2, chassis, 0, intToFixed(1), fixedDivInt(23, 10), fixedDivInt(3, 10));
		return chassis;
    }

    public static final int addRearWheel(int chassis) {
		return allocSlot(3, chassis, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(-17, 8), -4200);
    }

    public static final int addFrontWheel(int chassis) {
		return allocSlot(3, chassis, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(13, 8), intToFixed(-1));
    }

    public static final int createLargeChassis(int x, int y) {
		int chassis = allocSlot(4, -1, intToFixed(1000), fixedDivInt(5, 3), x, y);
		allocSlot(2, chassis, 0, fixedDivInt(4, 3), fixedDivInt(-29, 10), fixedDivInt(-2, 10));
		allocSlot(2, chassis, 0, fixedDivInt(4, 3), fixedDivInt(25, 10), fixedDivInt(2, 10));
		return chassis;
    }

    public static final int addLargeChassisRearWheel(int chassis) {
        return allocSlot(3, chassis, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(-20, 8), fixedDivInt(-15, 10));
    }

    public static final int addLargeChassisFrontWheel(int chassis) {
        return allocSlot(3, chassis, intToFixed(100), fixedDivInt(3, 4),
                fixedDivInt(15, 8), fixedDivInt(-15, 10));

    }

    public static final void updateInput() {
        boolean boost;
        boolean back;
        // Boost needs nitroLevel above zero as well as the key check.
        boost = nitroLevel > 0 && isFirePressed();
        back = isDownPressed(false);
        if (back && stopChallengeX < 0) {
            combos++;
        }
        // throttle and spin are each -1, 0 or 1. When both keys of a pair are down they cancel to 0.
        int throttle = (isUpPressed(false) ? 1 : 0) - (back ? 1 : 0);
        int spin = (isLeftPressed(false) ? 1 : 0) - (isRightPressed(false) ? 1 : 0);
        handleInput(throttle, spin, boost);
        recordIfActive(throttle, spin, forceInput);
    }

    /*
     * Runs the game as one MIDlet whose state lives entirely in static fields, so the static methods
     * share it without passing it around. handleInput applies one step of control to the per-slot
     * physics arrays, scores tricks and ends runs when a challenge fails; followVehicle then moves the
     * camera. A small state machine slides the panel between panelOffset -90 and 53, and the draw methods
     * offset their output by that slide. Inputs can be packed into rawBuf, serialized, and replayed
     * one byte per frame through updateReplayFrame, which feeds them back into handleInput. Achievement
     * bits are kept in achievementFlags.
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
        int bodyAngle = 0;
        int bodyX = 0;
        int bodyY = 0;
        int velX = 0;
        int velY = 0;
        boolean rearWheelContact = slotHit[rearWheelSlot];
        boolean frontWheelContact = slotHit[frontWheelSlot];

        boolean rearWheelGrounded = slotGrounded[rearWheelSlot];
        boolean frontWheelGrounded = slotGrounded[frontWheelSlot];
        boolean bodyContact = slotHit[bodySlot];
        // This value is later passed to mulCos and mulSin, so the thrust follows it; it is also
        // compared against airStartAngle to measure rotation while no slot is alive.
        bodyAngle = slotAngleDegrees(bodySlot);
        bodyX = Main.posX[bodySlot];
        bodyY = Main.posY[bodySlot];
        velX = velocityX[bodySlot];
        // Keeps the body from moving back past sprites[0].position: backward velocity there is
        // zeroed, and velX is zeroed with it so the rest of this step sees no backward motion.
        if (bodyX < sprites[0].x && velX < 0) {
            velocityX[bodySlot] = velX = 0;
        }
        velY = velocityY[bodySlot];
        forceInput = forced;
        // True when signOf gives different results for dx and velX; only then does dx push on the
        // frontWheelSlot slot further down.
        boolean braking = (signOf(dx) != signOf(velX));
        // missCount grows on every step with backward velocity and is only cleared by
        // resetAchievements.
        if (velX < 0) {
            ++missCount;
        }
        // When exactly one of the two slots is hit while moving forward, the drag handler for the
        // other side runs first with false and the hit side's handler follows with true; otherwise
        // both get true, X first.
        if (rearWheelGrounded && !frontWheelGrounded && velX > 0) {
            handleRearWheelRide(bodyX, false);
            handleFrontWheelRide(bodyX, true);
        } else if (frontWheelGrounded && !rearWheelGrounded && velX > 0) {
            handleFrontWheelRide(bodyX, false);
            handleRearWheelRide(bodyX, true);
        } else {
            handleFrontWheelRide(bodyX, true);
            handleRearWheelRide(bodyX, true);
        }
        // Counts consecutive steps in which only bodySlot is alive; on the 11th such step
        // endGame(14) is called. Any other combination resets the count.
        if (!frontWheelContact && !rearWheelContact && bodyContact) {
            ++actionCount;
            if (actionCount > 10) {
                endGame(14);
            }
        } else {
            actionCount = 0;
        }
        
        int n;
        int amount;
        // While both slots are alive and moving forward, each full 4096 of forward travel since
        // driftStartX scores 5. For example, with driftStartX 1000 and bodyX 10000 the gap is 9000, so n is
        // 2, 10 points are added, and driftStartX moves to 10000 - 808 = 9192, keeping the leftover 808
        // for the next block.
        if (rearWheelContact && frontWheelContact && velX > 0) {
            if (!drifting) {
                drifting = true;
                driftStartX = bodyX;
            }
            if ((n = (bodyX - driftStartX) / 4096) > 0) {
                addScore(n * 5);
                driftStartX = bodyX - (bodyX - driftStartX) % 4096;
            }
        } else {
            drifting = false;
        }
        // None of the three slots is alive. The first such step stores the reference toDegrees
        // and bodyX, and peakY keeps the highest bodyY while heightChallenge is set.
        if (!frontWheelContact && !rearWheelContact && !bodyContact) {
            if (!airborne) {
                airborne = true;
                airStartAngle = bodyAngle;
                airStartX = bodyX;
            }
            if (heightChallenge && peakY < bodyY) {
                peakY = bodyY;
            }
            // The HUD shows the running figure of only one challenge, in the priority distanceChallengeX,
            // heightChallenge, flipChallenge, backFlipChallenge, and always from the same sources the settling code
            // uses below.
            if (distanceChallengeX > 0) {
                challengeValue = absWholeUnits(bodyX - distanceChallengeX);
                hudText = String.valueOf(challengeValue);
            } else if (heightChallenge) {
                challengeValue = absWholeUnits(heightChallengeY - peakY);
                hudText = String.valueOf(challengeValue);
            } else if (flipChallenge) {
                challengeValue = bodyAngle - flipStartAngle;
                hudText = String.valueOf(challengeValue);
            } else if (backFlipChallenge) {
                challengeValue = flipStartAngle - bodyAngle;
                hudText = String.valueOf(challengeValue);
            }
        } else {
            // First step after a stretch with no slot alive. A change in toDegrees of 900 or more
            // sets bit 1024 when toDegrees grew and bit 512 when it shrank; achievementPopup is raised
            // only when the bit was not already set.
            if (airborne) {
                airborne = false;
                if (airStartAngle <= bodyAngle) {
                    if ((amount = absValue(bodyAngle - airStartAngle)) >= 900) {
                        if (!isFlagSet(1024)) {
                            setFlag(1024, true);
                            achievementPopup = true;
                        }
                    }
                } else if ((amount = absValue(airStartAngle - bodyAngle)) >= 900) {
                    if (!isFlagSet(512)) {
                        setFlag(512, true);
                        achievementPopup = true;
                    }
                }
                // Every unit of rotation past 180 scores 5, so a change of 400 adds (400 - 180) *
                // 5 = 1100; at 180 or less nothing is added.
                addScore((n = (amount > 180) ? ((amount - 180) * 5) : 0));
                // Bit 2 is earned when bodyX moved at least 491520 past the value stored in
                // airStartX when the stretch began.
                if (bodyX - airStartX >= 491520) {
                    if (!isFlagSet(2)) {
                        setFlag(2, true);
                        achievementPopup = true;
                    }
                }
                // n is the part of velY beyond -20000 as a percentage of 40000, capped at 100. For
                // velY -40000 the excess is 20000, so n is 50, and 12 damage is added when
                // neither A nor B is alive, or 5 when one is.
                if (velY < -20000) {
                    n = minOf(absValue(velY + 20000), 40000) * 100 / 40000;
                    if (!frontWheelContact && !rearWheelContact) {
                        addDamage(n * 25 / 100);
                    } else {
                        addDamage(n * 10 / 100);
                    }
                }
            }
            // Challenge resolution runs on every step in this branch, but each challenge clears
            // its own flag first, so it is settled once. heightChallenge fails with endGame(3) if
            // peakY stayed below the focus actor's extent, and otherwise scores 25 per rounded
            // unit of the gap between heightChallengeY and peakY.
            if (heightChallenge) {
                clearChallengeHud();
                Actor.emitRipple(bodyX, 27);
                heightChallenge = false;
                if (peakY < sprites[focusActorIndex].y) {
                    endGame(3);
                } else {
                    addScore(25 * absWholeUnits(heightChallengeY - peakY));
                }
            } else if (distanceChallengeX > 0) {
                clearChallengeHud();
                Actor.emitRipple(bodyX, 27);
                // The start line is copied before distanceChallengeX is cleared, because the score below
                // still needs it.
                int startLine = distanceChallengeX;
                distanceChallengeX = 0;
                if (Main.posX[bodySlot] < sprites[focusActorIndex].x) {
                    endGame(4);
                } else {
                    addScore(25 * absWholeUnits(bodyX - startLine));
                }
            } else if (flipChallenge) {
                clearChallengeHud();
                Actor.emitRipple(bodyX, 27);
                // Needs at least 180 units of toDegrees past flipStartAngle: 200 scores 1000, and
                // 170 calls endGame(9). The backFlipChallenge case below is the same with the difference
                // reversed and endGame(10).
                amount = bodyAngle - flipStartAngle;
                flipChallenge = false;
                if (amount < 180) {
                    endGame(9);
                } else {
                    addScore(5 * amount);
                }
            } else if (backFlipChallenge) {
                clearChallengeHud();
                Actor.emitRipple(bodyX, 27);
                amount = flipStartAngle - bodyAngle;
                backFlipChallenge = false;
                if (amount < 180) {
                    endGame(10);
                } else {
                    addScore(5 * amount);
                }
            }
        }
        // dx pushes slot B along its contactNormalY/contactNormalX pair, adding to X velocity and subtracting
        // from Y velocity with a factor of dx * 7; slot A receives the same push only when braking is
        // set.
        if (rearWheelContact) {
            amount = dx * ((!braking && dx <= 0) ? 7 : 7);
            velocityX[rearWheelSlot] += contactNormalY[rearWheelSlot] * amount;
            velocityY[rearWheelSlot] -= contactNormalX[rearWheelSlot] * amount;
        }
        if (frontWheelContact && braking) {
            amount = dx * 7;
            velocityX[frontWheelSlot] += contactNormalY[frontWheelSlot] * amount;
            velocityY[frontWheelSlot] -= contactNormalX[frontWheelSlot] * amount;
        }
        // In mode 1 the HUD shows the rounded distance left to the focus actor, minus 2. Passing
        // the actor ends the run (12 or 11). With stopChallengeX active, coming to a stop before it
        // freezes all three slots, marks them slotFrozen, stores stopX, and ends the round.
        if (gameMode == 1) {
            if (stopChallengeX > 0) {
                hudText = String.valueOf(amount = absWholeUnits(sprites[focusActorIndex].x - Main.posX[bodySlot]) - 2);
                if (bodyX > sprites[focusActorIndex].x) {
                    endGame(12);
                } else if (velX <= 0) {
                    velocityX[bodySlot] = (velocityX[frontWheelSlot] = (velocityX[rearWheelSlot] = 0));
                    slotFrozen[bodySlot] = (slotFrozen[frontWheelSlot] = (slotFrozen[rearWheelSlot] = true));
                    stopX = bodyX;
                    endRound();
                }
            } else if (passChallengeX > 0) {
                hudText = String.valueOf(amount = absWholeUnits(sprites[focusActorIndex].x - bodyX) - 2);
                if (bodyX > sprites[focusActorIndex].x) {
                    endGame(11);
                }
            }
        }
        if (spin != 0) {
            // Each unit of spin adds 6 * 1024 = 6144 to the body's angularVelocity.
            angularVelocity[bodySlot] += spin * 6 * 1024;
        }
        // Thrust of intToFixed(2) is split along toDegrees with mulCos and mulSin, and each
        // thrust step drains 2 from nitroLevel, which never goes below 0.
        if (forced) {
            amount = intToFixed(2);
            velocityX[bodySlot] += mulCos(bodyAngle, amount);
            velocityY[bodySlot] += mulSin(bodyAngle, amount);
            nitroLevel -= 2;
            nitroLevel = ((nitroLevel < 0) ? 0 : nitroLevel);
        }
    }

    public static final void followVehicle() {
        // The camera aims one eighth of the velocity ahead of the body (velocity 80000 gives 10000
        // ahead) but never lower than cameraX - halfWidth + 44683, so the camera cannot move back
        // by more than that margin in one step.
        updateCamera(maxOf(posX[bodySlot] + velocityX[bodySlot] / 8, cameraX - halfWidth + 44683), posY[bodySlot]);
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
        damage = 0;
        stopChallengeX = -1;
        focusActorIndex = -1;
        passChallengeX = -1;
        distanceChallengeX = -1;
        heightChallengeY = -1;
        heightChallenge = false;
        flipChallenge = false;
        backFlipChallenge = false;
        flipStartAngle = 0;
        collisionsEnabled = true;
        bestValue = getCellResult(boardType, levelIndex);
        bestText = String.valueOf(bestValue);
    }

    /**
     * Phase 1 slides in and, once in, stores gameClock.time as the hold start; phase 2 waits until more
     * than 2500 of gameClock.time have passed; phase 3 slides out, then returns to idle and posts key
     * 68. panelSlidingIn is true only while phase 1 runs, and drawClapper reads it.
     */
    public static final void stepStateMachine() {
        if (panelPhase == 1) {
            panelSlidingIn = true;
            if (animateUp()) {
                ++panelPhase;
                panelHoldStart = gameClock.time;
                panelSlidingIn = false;
                markDirty(true);
            }
            return;
        }
        if (panelPhase == 2) {
            gameClock.update();
            if (gameClock.time - panelHoldStart > 2500) {
                ++panelPhase;
                resetAnimationDown();
            }
            return;
        }
        if (panelPhase == 3 && animateDown()) {
            panelPhase = 0;
            setPendingCommand(68);
        }
    }

    public static final void resetAnimation() {
        panelOffset = -90;
        panelAnimStart = getTickCount();
    }

    public static void startIntro() {
        hasWarning = false;
        panelPhase = 1;
        resetAnimation();
    }

    /**
     * Skips the slide-in and holds right away; gameClock.update runs first so that gameClock.time is current
     * when stored as the hold start.
     */
    public final void startIntroAtHold() {
        panelPhase = 2;
        gameClock.update();
        panelHoldStart = gameClock.time;
        playStageTrack();
    }

    public static void restartAnimation() {
        resetAnimation();
    }

    /**
     * Position grows by elapsed * 13388 >> 16 ticks. After 350 ticks: 350 * 13388 = 4685800,
     * shifted gives 71, so panelOffset is -19. About 700 ticks cover the full 143-unit travel, after
     * which panelOffset is clamped at 53 and true is returned.
     */
    public static final boolean animateUp() {
        if ((panelOffset = -90 + ((getTickCount() - panelAnimStart) * 13388 >> 16)) >= 53) {
            panelOffset = 53;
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
        panelOffset = 53;
        panelAnimStart = getTickCount();
    }

    public static void resetDown() {
        resetAnimationDown();
    }

    /**
     * The reverse of animateUp at the same rate, from 53 down to a clamp at -90.
     */
    public static final boolean animateDown() {
        if ((panelOffset = 53 - ((getTickCount() - panelAnimStart) * 13388 >> 16)) <= -90) {
            panelOffset = -90;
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
        int found = 0;
        while (found == 0) {
            ++currentWaypoint;
            currentWaypoint = ((currentWaypoint >= spriteCount) ? 0 : currentWaypoint);
            final Actor actor = sprites[currentWaypoint];
            if (actor.kind == 1 || actor.kind == 0 || (actor.kind >= 11 && actor.kind <= 21) || actor.kind == 23 || actor.kind == 24 || actor.kind == 26) {
                found = 1;
            } else {
                found = (actor.kind >= 2 && actor.kind <= 5 || actor.kind == 22) ? ((actor.typeCode != 0) ? 1 : 0) : 0;
            }
        }
        if (sprites[currentWaypoint].kind == 0) {
            setOrigin(sprites[0].x);
        }
    }

    public static void panToWaypoint() {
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
        // Both branches give 53 - panelOffset, so the offset is 0 when the panel is fully in and 143
        // at the start of the slide.
        pushPackedFrameAt(43629149676699825L, 0, (panelOffset < 0) ? (53 + -1 * panelOffset) : (53 - panelOffset));
        drawFrame(graphics, 23, screenWidth, screenHeight);
        popTransform();
    }

    public static final void drawMenuBackground(boolean showSoftKeys) {
        pushPackedFrame(1146771996725L);
        Graphics graphics = Main.graphics;
        // Every shape below is shifted down by slideOffset, so the background slides with the panel.
        final int slideOffset = (panelOffset < 0) ? (53 + -1 * panelOffset) : (53 - panelOffset);
        graphics.setColor(2505302);
        fillRectangle(graphics, 0, 0 + slideOffset, screenWidth, screenHeight);
        graphics.setColor(4742264);
        drawLine(graphics, 1, 1 + slideOffset, screenWidth - 2, 1 + slideOffset);
        final int stripTop = screenHeight - 20;
        graphics.setColor(1714235);
        fillRectangle(graphics, 0, stripTop + slideOffset, screenWidth, 20);
        graphics.setColor(2505302);
        // Five rows, each narrower on both sides than the one above, are drawn along the top of
        // the bottom 20-pixel strip to form a tapered edge.
        final int taperLeft = screenWidth / 3;
        drawLine(graphics, taperLeft, stripTop + 0 + slideOffset, screenWidth - 73 - 12, stripTop + 0 + slideOffset);
        drawLine(graphics, taperLeft + 3, stripTop + 1 + slideOffset, screenWidth - 73 - 12 - 3, stripTop + 1 + slideOffset);
        drawLine(graphics, taperLeft + 5, stripTop + 2 + slideOffset, screenWidth - 73 - 12 - 5, stripTop + 2 + slideOffset);
        drawLine(graphics, taperLeft + 8, stripTop + 3 + slideOffset, screenWidth - 73 - 12 - 9, stripTop + 3 + slideOffset);
        drawLine(graphics, taperLeft + 12, stripTop + 4 + slideOffset, screenWidth - 73 - 12 - 14, stripTop + 4 + slideOffset);
        graphics.setColor(1714235);
        final int wedgeWidth = screenWidth / 8;
        // Ten rows just above the strip, each 3 pixels longer than the one before it, form a wedge
        // along the left edge.
        for (int i = 0; i < 10; ++i) {
            drawLine(graphics, 0, screenHeight - 20 - 9 + i + slideOffset, wedgeWidth + 3 * i, screenHeight - 20 - 9 + i + slideOffset);
        }
        graphics.setColor(2505302);
        drawLine(graphics, 0, screenHeight - 20 - 9 + slideOffset, 3, screenHeight - 20 - 9 + slideOffset);
        popTransform();
        // The info overlay is drawn only when the slide has finished and the caller asks for it.
        if (panelOffset == 53 && showSoftKeys) {
            drawSoftKeys(false, 4090504);
        }
    }

    public static final void drawOverlay() {
        pushPackedFrame(1127063852875805L);
        GameMenu menu;
        // Nothing is drawn when findEntry returns null, but popTransform still runs.
        if ((menu = findEntry()) != null) {
            menu.draw(graphics);
        }
        popTransform();
    }

    public static final void drawClapper() {
        pushPackedFrameAt(43629149676699825L, 0, (panelOffset < 0) ? (53 + -1 * panelOffset) : (53 - panelOffset));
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
            if (panelSlidingIn) {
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

    public static final void drawSceneScreen(final boolean showClapper, final boolean showSoftKeys) {
        // renderFrame never receives a negative offset.
        final int clipHeight = (panelOffset < 0) ? 0 : panelOffset;
        renderFrame(clipHeight);
        // The menu background is drawn whenever input is pending, the slide is not finished, or
        // the panel is shown.
        if (isFullRepaint() || panelOffset < 53 || showClapper) {
            drawMenuBackground(showSoftKeys);
        }
        if (showClapper) {
            drawClapper();
        }
        else {
            drawTop();
        }
        if (panelOffset == 53) {
            drawOverlay();
        }
    }

    /**
     * Builds the text for an actor from its kind. i must be that actor's index in sprites, because
     * kinds 20, 21 and 26 look only at the actors after it. Any kind not listed gives a single
     * space.
     */
    public static final String describeEvent(final Actor actor, final int i) {
        int distance = 0;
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
            // extents 40960 and 8192 give absWholeUnits(32768), which replaceArgument inserts into
            // slot 0 of string 122.
            int nextExtent = 0;
            for (int j = i + 1; j < spriteCount; ++j) {
                if (sprites[j].kind == 25) {
                    nextExtent = sprites[j].y;
                    break;
                }
            }
            distance = absWholeUnits(absValue(nextExtent - extent));
            textBuffer.setLength(0);
            textBuffer.append(getString(122));
            replaceArgument(textBuffer, 0, String.valueOf(distance));
            s = textBuffer.toString();
            break;
        }
        case 21: {
            int nextX = 0;
            for (int k = i + 1; k < spriteCount; ++k) {
                if (sprites[k].kind == 25) {
                    nextX = sprites[k].x;
                    break;
                }
            }
            // Same as kind 20, but it compares the absolute positions of this actor and the next
            // kind-25 actor.
            distance = absWholeUnits(absValue(nextX) - absValue(actor.x));
            textBuffer.setLength(0);
            textBuffer.append(getString(121));
            replaceArgument(textBuffer, 0, String.valueOf(distance));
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
            String foundText = " ";
            // Takes the first later actor whose argument is a switch (string 131) or a trap
            // (string 132); actors that are neither are skipped, and a single space is returned if
            // none is found.
            for (int l = i + 1; l < spriteCount; ++l) {
                final int laterArgument = sprites[l].typeCode;
                String candidateText;
                if (Actor.isStartType(laterArgument)) {
                    candidateText = getString(131);
                }
                else {
                    if (!Actor.isEndType(laterArgument)) {
                        continue;
                    }
                    candidateText = getString(132);
                }
                foundText = candidateText;
                break;
            }
            s = foundText;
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
    public static final void initRival() {
        pairSlot = -1;
        bossAlive = false;
        for (int i = 0; i < spriteCount; ++i) {
            final int kind = sprites[i].kind;
            if (kind == 14 || kind == 15) {
                spawnRival(sprites[i].x, sprites[i].y, kind == 14);
                break;
            }
        }
    }

    public static final void spawnRival(final int x, final int y, final boolean bossEnraged) {
        Main.bossEnraged = bossEnraged;
        final int spawnX = x;
        // The pair is placed 4096 beyond the actor's extent. Terrain type 2 uses the B/D builders,
        // and every other terrain uses the A/B builders.
        final int spawnY = y + 4096;
        if (pairVehicleType != 2) {
            pairSlot = createChassis(spawnX, spawnY);
            pairRearWheelSlot = addRearWheel(pairSlot);
            pairFrontWheelSlot = addFrontWheel(pairSlot);
        }
        else {
            pairSlot = createLargeChassis(spawnX, spawnY);
            pairRearWheelSlot = addLargeChassisRearWheel(pairSlot);
            pairFrontWheelSlot = addLargeChassisFrontWheel(pairSlot);
        }
        // runPhysicsStep is called 20 times with the same argument.
        for (int i = 0; i < 20; ++i) {
            runPhysicsStep(fixedDivInt(60, 1000));
        }
        // All three pair slots are held slotFrozen until startRival releases them.
        slotFrozen[pairSlot] = true;
        slotFrozen[pairRearWheelSlot] = true;
        slotFrozen[pairFrontWheelSlot] = true;
    }

    public static final void startRival() {
        bossAlive = true;
        damage = 0;
        // An enraged pair starts at half the player's velocity (80000 gives 40000), and a normal
        // pair at the same velocity.
        velocityX[pairSlot] = (bossEnraged ? (5 * velocityX[bodySlot] / 10) : (10 * velocityX[bodySlot] / 10));
        slotFrozen[pairSlot] = false;
        slotFrozen[pairRearWheelSlot] = false;
        slotFrozen[pairFrontWheelSlot] = false;
    }

    public static final void stopRival() {
        bossAlive = false;
    }

    public static final void updateRival() {
        // A pair that stopped or moves backward is reset to 35000.
        if (velocityX[pairSlot] <= 0) {
            velocityX[pairSlot] = 35000;
        }
        ++damage;
        // Above 140000 the push reverses to braking; its strength is 7 when enraged and 8
        // otherwise.
        boolean tooFast = (velocityX[pairSlot] > 140000);
        int push = tooFast ? -1 : 1;
        final int strength = bossEnraged ? 7 : 8;
        int pushing = 0;
        // The push is applied whenever pairRearWheelSlot is alive, or, when braking, if pairFrontWheelSlot is
        // alive.
        if (!slotHit[pairRearWheelSlot]) {
            if (tooFast) {
                if (!slotHit[pairFrontWheelSlot]) {
                    pushing = 0;
                }
                else {
                    pushing = 1;
                }
            }
            else {
                pushing = 0;
            }
        }
        else {
            pushing = 1;
        }
        if (pushing != 0) {
            push *= strength;
            velocityX[pairRearWheelSlot] += contactNormalY[pairRearWheelSlot] * push;
            velocityY[pairRearWheelSlot] -= contactNormalX[pairRearWheelSlot] * push;
        }
        final int tilt = slotAngleDegrees(pairSlot);
        // When slotAngleDegrees leaves the range -60 to 60, angularVelocity is nudged by intToFixed(2)
        // toward the opposite sign on each step.
        if (tilt < -60 || tilt > 60) {
            final int nudgeSign = (tilt < 0) ? 1 : -1;
            angularVelocity[pairSlot] += intToFixed(nudgeSign * 2);
        }
        final int playerX = posX[bodySlot];
        final int rivalX = posX[pairSlot];
        // An enraged pair stops chasing once the player is more than 16384 ahead. A normal pair,
        // after more than 5 steps, ends the run with endGame(6) if the player falls more than
        // 32768 behind it, and halves its own velocity first.
        if (bossEnraged && playerX > rivalX + 16384) {
            stopRival();
        }
        else if (!bossEnraged && damage > 5 && playerX + 32768 < rivalX) {
            velocityX[pairSlot] /= 2;
            stopRival();
            endGame(6);
        }
    }

    // Packs one input step: horizontal direction in bits 0-1, vertical in bits 2-3, boost in bit 4.
    public static final void recordInput(final int dirX, final int dirY, final boolean boost) {
        // Once rawBuf is full, further steps are dropped without notice; a step with no direction
        // and no boost is stored as 0.
        if (rawPos < Main.rawBuf.length) {
            byte packed = 0;
            if (dirX == 1) {
                packed = 1;
            }
            else if (dirX == -1) {
                packed = 2;
            }
            if (dirY == 1) {
                packed = (byte)(packed | 0x4);
            }
            else if (dirY == -1) {
                packed = (byte)(packed | 0x8);
            }
            if (boost) {
                packed = (byte)(packed | 0x10);
            }
            Main.rawBuf[Main.rawPos] = packed;
            ++Main.rawPos;
        }
    }

    public static final void replayInput() {
        int dirY;
        int dirX = dirY = 0;
        // Playback runs 20 steps past the end of the recording, and those steps repeat the last
        // byte because of minOf. Boost is taken only while playbackIndex, already advanced, is
        // below rawPos, so the trailing steps and the last recorded byte never boost. After that,
        // key 67 is posted.
        if (playbackIndex - 20 < rawPos) {
            final byte packed = rawBuf[minOf(playbackIndex, rawPos - 1)];
            ++playbackIndex;
            if ((packed & 0x1) != 0x0) {
                dirX = 1;
            }
            else if ((packed & 0x2) != 0x0) {
                dirX = -1;
            }
            if ((packed & 0x4) != 0x0) {
                dirY = 1;
            }
            else if ((packed & 0x8) != 0x0) {
                dirY = -1;
            }
            handleInput(dirX, dirY, (packed & 0x10) != 0x0 && playbackIndex < rawPos);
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
    public static int serializeInputs(final byte[] array, final int offset) {
        int pos = offset;
        pos = writeInt(array, pos, rawPos);
        array[pos++] = (byte)boardType;
        array[pos++] = (byte)levelIndex;
        array[pos++] = (byte)gameMode;
        for (int i = 0; i < rawPos; ++i) {
            array[pos++] = rawBuf[i];
        }
        return pos;
    }

    public static int deserializeInputs(final byte[] array, final int offset) {
        int pos = offset;
        // input count is stored little-endian
        rawPos = ((array[pos++] & 0xFF) | (array[pos++] << 8 & 0xFF00) | (array[pos++] << 16 & 0xFF0000) | (array[pos++] << 24 & 0xFF000000));
        // Bytes are signed in Java, so header values above 127 come back negative.
        boardType = array[pos++];
        levelIndex = array[pos++];
        gameMode = array[pos++];
        // Reads into the existing rawBuf, so the stored count must not exceed its length.
        for (int i = 0; i < rawPos; ++i) {
            rawBuf[i] = array[pos++];
        }
        // replayLevel keeps the level the replay was recorded on.
        replayLevel = levelIndex;
        return pos;
    }

    public static void clearInputs() {
        autoPlay = false;
        rawPos = 0;
    }

    public static final void stopRecording() {
        recording = false;
    }

    /**
     * Clears the buffer only when recording was off, so calling it again during a recording keeps
     * the inputs made so far.
     */
    public static final void startRecording() {
        if (!recording) {
            rawPos = 0;
            recording = true;
        }
    }

    public static final void recordIfActive(final int dirX, final int dirY, final boolean boost) {
        if (recording) {
            recordInput(dirX, dirY, boost);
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
     * The game-mode list (state 2) edits modeSelection; the chosen row becomes the mode of the runs
     * that follow, 1 being the stunt mode.
     */
    public static void selectMode() {
        gameMode = modeSelection;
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
        gameClock.reset();
        mode = 0;
    }

    public static void updateReplayFrame() {
        for (int i = 0; i < 1; ++i) {
            changed = false;
            // inputsLeft is captured before replayInput advances playbackIndex, so physics, the pair and
            // crash updates run only while recorded inputs remain; the 20 trailing steps just call
            // replayInput until it posts key 67.
            final boolean inputsLeft = playbackIndex < rawPos;
            gameClock.update();
            updateRunFrame();
            runPhysicsStep(fixedDivInt(60, 1000));
            if (bossAlive && inputsLeft) {
                updateRival();
            }
            if ((isLost || canDrop) && inputsLeft) {
                updateHelicopter();
            }
            replayInput();
            if (inputsLeft) {
                followVehicle();
            }
        }
    }

    /**
     * Sets autoPlay so the recorded inputs are replayed, and follows the same two-call pattern as
     * saveRecordsClearingReplay.
     */
    public static void saveRecordsKeepingReplay() {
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

    public static void saveRecordsClearingReplay() {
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

    public static void loadReplay() {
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
     * -1 marks stopX and the last event as unset; clearing achievementFlags drops every earned bit.
     */
    public static final void resetAchievements() {
        achievementFlags = 0;
        stopX = -1;
        lastEventX = -1;
        combos = 0;
        missCount = 0;
        stopTargetX = -1;
    }

    public static final void saveAchievements() {
        savedAchievementFlags = achievementFlags;
    }

    public static final void restoreAchievements() {
        achievementFlags = savedAchievementFlags;
    }

    public static final String getAchievementText(final int bit) {
        // Message strings for bit start at index 98.
        return getString(98 + bit);
    }

    /**
     * Only ever sets bits; passing false does nothing, so bits are cleared only by resetAchievements
     * or restoreAchievements.
     */
    public static final void setFlag(final int mask, final boolean earned) {
        if (earned) {
            achievementFlags |= mask;
        }
    }

    public static boolean isFlagSet(final int mask) {
        // True if any bit of mask is set, so a mask with several bits passes when just one of them is
        // earned.
        return (mask & achievementFlags) != 0x0;
    }

    /*
     * A MIDlet that keeps the game's shared state in static fields and supplies the fixed-point
     * helpers that draw it: sine lookup, a 3D rotate-and-project pipeline, hashed value noise,
     * particle shapes and save-record encoding. initHelicopter sets the sequence constants and startHelicopter
     * resets the camera. updateHelicopter then moves a four-phase sequence on by one step per frame, and
     * drawHelicopter, called from renderFrame, draws it. Projected drawing works as a pen: drawProjected
     * keeps its last point in penX/penY, so every stroke begins with a call that has draw set
     * to false. readRecord and writeRecord must walk the same byte layout for each record name.
     */

    public static boolean recordFlag;
    public static boolean weatherOn;
    public static int lastOpenCell;
    public static int[] ringOffsetsX;
    public static int[] ringOffsetsY;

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
     * Builds a rounded blob from three rectangles, with inset close to 0.7r. For r = 10, inset = 7: a
     * centre bar covers x-7..x+7 and y-10..y+10, and side pieces cover x-10..x-7 and x+7..x+10
     * over y-7..y+7.
     */
    public static final void drawStar(Graphics g, int x, int y, int r) {
        int inset = r * 180 >> 8;
        fillRectangle(g, x - inset, y - r, inset << 1, r << 1);
        fillRectangle(g, x - r, y - inset, r - inset, inset << 1);
        fillRectangle(g, x + inset, y - inset, r - inset, inset << 1);
    }

    /**
     * Draws a closed ten-sided outline from the offset tables ringOffsetsX/ringOffsetsY, each scaled by
     * radius/256. The (k + 1) % 10 index joins the last point back to the first, so both tables
     * need at least ten entries.
     */
    public static final void drawRing(Actor actor) {
        Graphics g = graphics;
        int px = worldToScreenX(actor.x);
        int py = worldToScreenY(actor.y);
        int alpha = actor.lifeProgress() * actor.scale >> 8;
        g.setColor(blendColor(0xFFFFFF, layer1EdgeColor, alpha));
        // Radius is three quarters of alpha plus 64, so alpha 128 gives 128 - 32 + 64 = 160, which
        // scales the table offsets by 160/256.
        int radius = alpha - (alpha >> 2) + 0x40;
        for (int k = 0; k < 10; ++k) {
            drawLine(g, px + (ringOffsetsX[k] * radius >> 8), py + (ringOffsetsY[k] * radius >> 8), px + (ringOffsetsX[(k + 1) % 10] * radius >> 8), py + (ringOffsetsY[(k + 1) % 10] * radius >> 8));
        }
    }

    /**
     * Draws a circle whose size and colour follow the actor's strength.
     */
    public static final void drawShadow(Actor actor) {
        Graphics g = graphics;
        int level = actor.lifeProgress();
        // The tint and shade colours are averaged channel by channel. Masking with 0xFEFEFE before
        // the halving shift stops each channel's low bit from spilling into the channel below, so
        // 0x010203 becomes 0x000101.
        g.setColor(blendColor(0xFFFFFF, ((skyTopColor & 0xFEFEFE) >> 1) + ((skyColor & 0xFEFEFE) >> 1), level));
        // The diameter grows with strength, from 9 at level 0 to 9 + 19 = 28 at level 256.
        int size = 9 + (19 * level >> 8);
        g.drawArc(worldToScreenX(actor.x) - (size >> 1), actor.y + 9 - (size >> 1), size, size, 0, 360);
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
        int px = worldToScreenX(actor.x);
        int py = worldToScreenY(actor.y);
        if ((actor.flags & 1) != 0) {
            // A trail of zero means no earlier position has been stored, so the first frame with
            // flag 1 only records a position and draws nothing.
            if (actor.trail != 0) {
                // Unpacks the stored previous position: the top 16 bits hold x, the low 15 bits
                // hold the size of y, and bit 15 makes that y negative.
                drawTrail(px - sx, py + sy, worldToScreenX(pixelsToWorld(actor.trail >> 16)), worldToScreenY((actor.trail & 0x8000) != 0 ? -pixelsToWorld(actor.trail & 0x7FFF) : pixelsToWorld(actor.trail & 0x7FFF)), 15 * actor.scale >> 12, 0xFFAA00);
            }
            // Packs the current position for the next frame: (x - sx) goes into the upper half,
            // (|y| - sy) is masked to 15 bits, and bit 15 (32768) is set when y is negative.
            actor.trail = worldToPixels(actor.x) - sx << 16 | absValue(worldToPixels(actor.y)) - sy & 0x7FFF | ((actor.y < 0) ? 32768 : 0);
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
        int blobSize = 0xFF00;
        int blobShrink = 0xFF00 / steps;
        for (int blob = 0; blob < steps; ++blob) {
            drawDebris(color, fx >> 8, fy >> 8, 3, blobSize * width >> 16, seed);
            fx += stepX;
            fy += stepY;
            blobSize -= blobShrink;
        }
        // The second, pale pass reuses the same seed and path but starts at 0x5F00, about 37% of
        // the first pass, giving a thinner core over the coloured trail.
        int coreSize = 0x5F00;
        int coreShrink = 0x5F00 / steps;
        fx = x0 << 8;
        fy = y0 << 8;
        for (int coreBlob = 0; coreBlob < steps; ++coreBlob) {
            drawDebris(0xFFFFD5, fx >> 8, fy >> 8, 3, coreSize * width >> 16, seed);
            fx += stepX;
            fy += stepY;
            coreSize -= coreShrink;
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

    public static final void drawSprite(Actor actor, int sprite) {
        // Pushes the drawing point out along the actor's angle. sin is a 16-bit fraction, and
        // scale times strength is taken down by a further 8 bits, giving the >> 24.
        int x = worldToScreenX(actor.x) + (sin(actor.angle) * actor.scale * actor.lifeProgress() >> 24);
        int y = worldToScreenY(actor.y) + (cos(actor.angle) * actor.scale * actor.lifeProgress() >> 24);
        // The frame index passed on is strength divided by 16.
        drawFrameAt(graphics, sprite, x, y, actor.lifeProgress() >> 4);
    }

    /**
     * Resets the in-memory values behind one record name and does nothing for an unknown name. The
     * first name zeroes the scores, unlocks, bestTime and both codes, and sets lastOpenCell to 2;
     * the second clears the input data.
     */
    public final void resetRecord(String recordName) {
        if (recordName.equals("stuntman2gd")) {
            recordFlag = false;
            resetCells();
            resetCellTargets();
            bestTime = 0;
            lastOpenCell = 2;
            codeA = 0;
            codeB = 0;
        } else if (recordName.equals("gamefile")) {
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
     * recordFlag flag byte. Then come 27 entries of 14 bytes each (int, int, flag, int, flag) and four
     * trailing ints. That is 1 + 378 + 16 = 395 bytes after the frame data. Returns the index just
     * past the last byte read, or 0 for an unknown name.
     */
    public final int readRecord(String recordName, byte[] bs, int i) {
        if (recordName.equals("stuntman2gd")) {
            i = readVolumeByte(bs, i);
            recordFlag = bs[i++] != 0;
            for (int cell = 0; cell < 27; ++cell) {
                // Java bytes are signed, so each shifted byte is masked to stop sign extension.
                // Bytes 0x10, 0x27, 0, 0 decode to 10000, and a byte of 0xFF counts as 255, not
                // -1.
                cellPlayCounts[cell] = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
                stuntResults[cell] = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
                cellLocked[cell] = bs[i++] != 0;
                runResults[cell] = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
                cellMarked[cell] = bs[i++] != 0;
            }
            bestTime = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            lastOpenCell = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            codeA = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            codeB = (bs[i++] & 0xFF) | (bs[i++] << 8 & 0xFF00) | (bs[i++] << 16 & 0xFF0000) | (bs[i++] << 24 & 0xFF000000);
            return i;
        }
        if (recordName.equals("gamefile")) {
            return deserializeInputs(bs, i);
        }
        return 0;
    }

    /**
     * Must write exactly the fields, order and widths that readRecord decodes, because readRecord
     * walks the bytes by position alone. It returns the next free index, or 0 for an unknown name.
     */
    public final int writeRecord(String recordName, byte[] bs, int i) {
        if (recordName.equals("stuntman2gd")) {
            i = writeVolumeByte(bs, i);
            bs[i++] = (byte) (recordFlag ? 1 : 0);
            for (int cell = 0; cell < 27; ++cell) {
                // The inner writeInt runs first, so cellPlayCounts comes before stuntResults, matching
                // the read order.
                i = writeInt(bs, writeInt(bs, i, cellPlayCounts[cell]), stuntResults[cell]);
                bs[i++] = (byte) (cellLocked[cell] ? 1 : 0);
                i = writeInt(bs, i, runResults[cell]);
                bs[i++] = (byte) (cellMarked[cell] ? 1 : 0);
            }

            // The nesting writes bestTime, lastOpenCell, codeA and codeB in that order.
            i = writeInt(bs, writeInt(bs, writeInt(bs, writeInt(bs, i, bestTime), lastOpenCell), codeA), codeB);
            return i;
        }
        if (recordName.equals("gamefile")) {
            return serializeInputs(bs, i);
        }
        return 0;
    }

    public static final void initHelicopter() {
        // Both actors are created only on the first call, and later calls reuse them.
        if (dropTarget == null) {
            dropTarget = new Actor();
            debris = new Actor();
        }
        // The camera values are 16.16 fixed point (callers shift by 16): 328 and 106 pixels to
        // start, 216 and 120 as limits, and 2.75 pixels per frame. At that speed phase 0 covers
        // the 112 pixels from 328 to 216 in 41 frames.
        craftStartX = 0x01480000;
        craftStartY = 0x006A0000;
        craftHoverX = 0x00D80000;
        craftExitX =  0x00780000;
        craftSpeed = 0x0002C000;
        debrisFallSpeed = 0x00001C28;
        targetSpeedX = 0x000005A1;
        targetSpeedY = 0xFFFFF1EC;
        // An angle of -1 marks that no target is active. dropBomb sets it to 30, and
        // updateHelicopter sets -1 again when the target is removed.
        dropTarget.angle = -1;
        // This radius is the half-width of the square hit box that updateHelicopter checks against the
        // track point.
        dropTarget.radius = pixelsToWorld(kindRadius[30]);
        canDrop = isLost = dropTargetActive = false;
        debrisFalling = false;
    }

    /**
     * Every session starts in phase 0 at the base camera position. A lost session also disables
     * the drop, so phase 1 runs the target sequence instead of skipping straight to phase 2.
     */
    public static final void startHelicopter(boolean bombing) {
        craftX = craftStartX;
        craftY = craftStartY;
        Main.isLost = bombing;
        canDrop = !bombing;
        phase = 0;
    }

    /**
     * Acts only on a lost session: it jumps to phase 2 and cancels any active target.
     */
    public static final void stopBombing() {
        if (isLost) {
            phase = 2;
            dropTargetActive = false;
        }
    }

    /**
     * Does nothing while a target is active. Otherwise it turns the camera's pixel position into
     * world space, flipping y against 320, and places the target there.
     */
    public static final void dropBomb() {
        if (!dropTargetActive) {
            dropTarget.angle = 30;
            int x = (craftX >> 16) + getViewX();
            int y = (craftY >> 16) + getViewY();
            dropTarget.x = pixelsToWorld(x);
            dropTarget.y = pixelsToWorld(320 - y);
            dropTargetActive = true;
        }
    }

    public static final void updateHelicopter() {
        // Yaw and roll swing by ±64 of the 512 angle steps (about ±45°), because sin is shifted
        // down by 10, while pitch turns 3 steps every frame.
        setRotation(sin(frameCounter) >> 10, frameCounter * 3, cos(frameCounter) >> 10);
        // Phase 0 moves the camera left until it reaches craftHoverX, clamps it there and enters
        // phase 1.
        if (phase == 0) {
            craftX -= craftSpeed;
            if (craftX <= craftHoverX) {
                craftX = craftHoverX;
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
            if (dropTargetActive) {
                int comboBonus = Main.targetSpeedX;
                int dropSpeedY = Main.targetSpeedY;
                // Each frame the active target moves by targetSpeedX on x and by targetSpeedY (a
                // negative value, -3604) on y.
                dropTarget.x += comboBonus;
                dropTarget.y += dropSpeedY;
                int dist = absValue(dropTarget.x - posX[bodySlot]);
                int distY = absValue(dropTarget.y - posY[bodySlot]);
                // A hit needs both axis distances to be inside the radius. It awards 20 damage
                // when a link is pending and 10 otherwise, then removes the target with a burst.
                if (dist < dropTarget.radius && distY < dropTarget.radius) {
                    dropTarget.angle = -1;
                    dropTargetActive = false;
                    addDamage(hasPendingLink ? 20 : 10);
                    Actor.emitBurst(dropTarget.x, dropTarget.y, 0, 7, 10, 10);
                } else if (posY[bodySlot] > dropTarget.y) {
                    dropTarget.angle = -1;
                    dropTargetActive = false;
                    Actor.emitBurst(dropTarget.x, dropTarget.y, 0, 7, 10, 10);
                }
            }
            // New targets keep appearing until damage reaches 100.
            if (!dropTargetActive && damage < 100) {
                dropBomb();
            }
            return;
        }
        if (phase == 2) {
            // Phase 2 moves the camera diagonally. x stops at craftExitX, and y has no clamp until
            // its pixel value falls below -66.
            craftX -= craftSpeed;
            craftY -= craftSpeed;

            if (craftX <= craftExitX) {
                craftX = craftExitX;
            }
            if ((craftY >> 16) < -66) {
                // A lost session goes back to phase 0 with isLost cleared. canDrop is still false,
                // so the next pass runs the target sequence in phase 1.
                if (isLost) {
                    phase = 0;
                    isLost = false;
                    return;
                }
                // Otherwise debris is placed above the track in the same flipped y space
                // that dropBomb uses, and phase 3 starts.
                int y = (craftY >> 16) + getViewY();
                debris.x = posX[bodySlot];
                debris.y = pixelsToWorld(320 - y);
                phase = 3;
            }
            return;
        }
        if (phase == 3) {
            // In phase 3 debris falls by debrisFallSpeed each frame and follows the track on x.
            // Whenever it comes within debrisClearance of the segment height it is snapped to that
            // height plus debrisClearance.
            debris.y -= debrisFallSpeed;
            debris.x = posX[bodySlot];
            int floor = evalSegmentAt(0, debris.x);
            int dist;
            if ((dist = absValue(debris.y - floor)) < debrisClearance) {
                debris.y = floor + debrisClearance;
            }
            // debrisFalling latches, so endRound is called only once and never after the game has
            // ended.
            if (!ended && !debrisFalling && posY[bodySlot] > debris.y) {
                debrisFalling = true;
                endRound();
            }
        }
    }

    public static final void drawHelicopter() {
        Graphics g;
        (g = graphics).setColor(0);
        drawHelicopterModel();
        if (dropTargetActive) {
            int px = worldToScreenX(dropTarget.x);
            int py = worldToScreenY(dropTarget.y);
            g.setColor(0xFF0000);
            g.fillArc(px - 3, py - 3, 6, 6, 0, 360);
            return;
        }
        if (phase >= 3) {
            g.setColor(0);
            int x = worldToScreenX(debris.x) - debrisWidth / 2;
            int y = worldToScreenY(debris.y);
            int row = y - debrisHeight / 2;
            // Stacks outline rectangles upward from the debris until the top edge passes -22. Each
            // one is shifted sideways by smoothNoise (amp 4, octave 6), which sways it by 0 to 15
            // pixels.
            while (row > -22) {
                // penX also holds the pen of drawProjected. Writing it here is harmless only
                // because drawHelicopterModel has already finished its strokes for this frame.
                penX = smoothNoise((posX[bodySlot] >> 10) + (row >> 1), 4, 6);
                g.drawRect(x - penX, row, debrisWidth, debrisHeight);
                row -= debrisHeight;
            }
            if (debrisFalling) {
                drawFrame(g, 34, x - smoothNoise((posX[bodySlot] >> 10) + (y - 22 >> 1), 4, 6), y - 22);
            }
        }
    }

    public static final void drawHelicopterModel() {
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
     * Takes the angle in degrees. toAngleSteps turns it into 512-step units, and the long product
     * keeps value × sin from overflowing before the shift by 16.
     */
    public static final int mulSin(int angle, int value) {
        return (int) ((long) sin(toAngleSteps(angle)) * value >> 16);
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
    public static final int toAngleSteps(int angle) {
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
        int sx = (transformedX << 8) / transformedZ + (craftX >> 16);
        int sy = (transformedY << 8) / transformedZ + (craftY >> 16);
        if (draw) {
            drawLine(graphics, sx, sy, penX, penY);
        }
        penX = sx;
        penY = sy;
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
        int cy = (transformedY << 8) / transformedZ + (craftY >> 16);
        int d = (transformedX + r << 8) / transformedZ - cx >> 1;
        int px = cx + (craftX >> 16);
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
    public static final int valueNoise2D(int x, int y, int amp, int octave) {
        int base = (y >> octave << 7) + x;
        int mask = (1 << octave) - 1;
        int v0 = valueNoise(base, amp, octave);
        int v1 = valueNoise(base + 128, amp, octave);
        return v0 + (((v1 - v0) * (y & mask)) >> octave);
    }

    /**
     * The two-dimensional form of smoothNoise, using cosine easing between the two rows.
     */
    public static final int smoothNoise2D(int x, int y, int amp, int octave) {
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
    public static final void drawFadingColumn(Graphics g, int x, int y, int count) {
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
        pushPackedFrame(15728960L);
        // Reset at the start of each frame. The link is opened only if drawing raised this count
        // above zero.
        waterColumnCount = 0;
        viewHeight = height;
        // A non-zero height clips that many rows off the bottom of the screen.
        if (viewHeight != 0) {
            setClipRect(graphics, 0, 0, screenWidth, screenHeight - viewHeight);
        }
        drawScene();

        if (isLost || canDrop) {
            drawHelicopter();
        }
        // The view offsets are recorded before the item and track passes that follow.
        viewX = getViewX();
        viewY = getViewY();
        // Items are drawn in two passes, one behind the track and one in front of it, so this
        // order sets the layering.
        drawItems(false);
        drawTrack();
        drawItems(true);
        drawCar(bodySlot, rearWheelSlot, frontWheelSlot, vehicleType);
        drawSpecialTiles();
        if (pairSlot != -1) {
            drawCar(pairSlot, pairRearWheelSlot, pairFrontWheelSlot, pairVehicleType);
        }
        if (waterColumnCount > 0) {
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
        spawnDust(bodySlot, 5000);
        spawnDust(frontWheelSlot, 5000);
        spawnDust(rearWheelSlot, 5000);
        popTransform();
    }

    public static int findTrackSegment(int i) {
        // Maps the track point to a column 22 pixels wide, clamped to the valid columns, and
        // accepts only columns of kind 7. It returns the column when the point's screen y is below
        // that column's stored height minus the scroll, and -1 otherwise.
        int segment = clampValue(worldToPixels(posX[i]) / 22, 0, columnCount - 1);
        byte kind;
        if ((kind = columnTiles[segment]) != 7) {
            return -1;
        }
        int pointY = slotY(i, fixedDivInt(-3, 10), 0);
        pointY = worldToScreenY(pointY);
        int columnTop = columnHeights[segment] - getViewY();
        if (pointY > columnTop) {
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
        int y = 119156 - pixelsToWorld(columnHeights[segment]) - 2000;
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

    public static boolean showChallenges;
    public static int earthColor;
    public static int silhouetteColor;

    // Moves and draws the background particles: dots when boardType is 2, slanted streaks otherwise.
    public static final void updateStars(int scrollDX, int scrollDY) {
        Graphics g = graphics;
        boolean isStarry = boardType == 2;
        g.setColor(isStarry ? 0xFFFFFF : 0x99AAEE);
        // One seed per frame shared by all particles; the running shift below makes each particle
        // use different bits of it.
        int seed = Clock.nextRandom();
        int shift = 0;
        int i = particlePositions.length;
        while (--i >= 0) {
            int star;
            // A zero entry is seeded from Clock.nextRandom() on first use.
            if ((star = particlePositions[i]) == 0) {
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
            int px;
            // Java % can be negative, so 240 is added back; e.g. -5 % 240 = -5, which becomes 235.
            if ((px = ((moved >> 16) - (scrollDX >> layer)) % 240) < 0) {
                px = 240 + px;
            }
            int py;
            if ((py = ((moved & 0xffff) + (scrollDY >> layer)) % 320) < 0) {
                py = 320 + py;
            }
            if (isStarry) {
                fillRectangle(g, px, py, layer + 1, layer + 1);
            } else {
                drawLine(g, px, py, px - 2, py + 3);
            }
            // The unwrapped value is kept, so wrapping to the screen happens only when drawing.
            particlePositions[i] = moved;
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
            // Off-track columns read the height that clampValue gives; tileType is read only when
            // clampValue returns col unchanged and stays 0 otherwise.
            final int tile = Main.clampValue(col, 0, length - 1);
            byte tileType = 0;
            if (col == tile) {
                tileType = columnTiles[tile];
            }
            int surfaceY;
            // Columns whose surface is 320 or more below viewY are skipped.
            if ((surfaceY = columnHeights[tile] - viewY) < 320) {
                final int x = col * 22 - viewX;
                if (tileType != 7) {
                    g.setColor(earthColor);
                    // Types 2, 3, 5 and 6 start their fill 22 px lower.
                    if (tileType >= 2 && tileType <= 6 && tileType != 4) {
                        surfaceY += 22;
                    }
                    fillRectangle(g, x, surfaceY + 22, 22, 320 - (surfaceY - 22));
                } else {
                    // A water column gets only a 6-px dark strip ending at its surface here;
                    // drawSpecialTiles draws its body.
                    g.setColor(0x192C2D);
                    fillRectangle(g, x, surfaceY - 5, 22, 6);
                    waterColumnCount++;
                }
            }
        }
        for (int col = Main.firstColumn; col < endColumn; col++) {
            final int tile = Main.clampValue(col, 0, length - 1);
            byte tileType = 0;
            if (col == tile) {
                tileType = columnTiles[tile];
            }
            int y;
            // Off-track columns alternate between 0 and 1 px of y offset (col & 1); water is
            // skipped.
            if (tileType != 7 && (y = columnHeights[tile] - viewY + (col != tile ? col & 1 : 0)) <= 320) {
                final int x = col * 22 - viewX;
                // The last argument is tileType >> 2: 1 for types 4 to 6, 0 below 4.
                drawFrameAt(g, Main.tileFrame(tileType), x - 3, y, tileType >> 2);
            }
        }
    }

    // Draws the water tiles (type 7) and redraws the land tiles on both sides of them.
    public static final void drawSpecialTiles() {
        final Graphics g = Main.graphics;
        // Keeps the range drawTrack left, clamped so every columnTiles and columnHeights index is in
        // bounds.
        Main.firstColumn = Main.maxOf(Main.firstColumn, 0);
        endColumn = Main.minOf(endColumn, columnCount);
        for (int col = Main.firstColumn; col < endColumn; col++) {
            final byte tileType = Main.columnTiles[col];
            final short height = Main.columnHeights[col];
            if (tileType == 7) {
                g.setColor(0x5A8490);
                // The water body starts 22 px below the surface.
                fillRectangle(g, col * 22 - viewX, height - viewY + 22, 22, 320 - (height - viewY - 22));
            }
        }
        // A second pass, so water and neighbour frames sit on top of all the fills from the first
        // pass.
        for (int col = Main.firstColumn; col < endColumn; col++) {
            byte tileType;
            if ((tileType = Main.columnTiles[col]) == 7) {
                final short height = Main.columnHeights[col];
                drawFrameAt(g, Main.tileFrame(tileType), col * 22 - viewX - 3, height - viewY, tileType >> 2);
                int left = col - 1;
                int right = col + 1;
                // Land neighbours are drawn again so their frames overlap the water fill; they are
                // bounds-checked against the track, not against firstColumn..endColumn.
                if (left >= 0 && columnTiles[left] != 7) {
                    short leftHeight = columnHeights[col - 1];
                    Main.drawFrameAt(g, Main.tileFrame(columnTiles[left]), left * 22 - viewX - 3, leftHeight - viewY, columnTiles[left] >> 2);
                }
                if (right < columnCount && columnTiles[right] != 7) {
                    short rightHeight = columnHeights[right];
                    Main.drawFrameAt(g, Main.tileFrame(columnTiles[right]), right * 22 - viewX - 3, rightHeight - viewY, columnTiles[right] >> 2);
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
        int remaining = 241;
        while (--remaining >= 0) {
            Main.drawTerrain(backGC, colIdx, colIdx, 128);
            colIdx++;
        }
    }

    public static final void drawScene() {
        // With theme 1 and weatherOn, a frame where the low 7 bits of Clock.nextRandom() are zero draws
        // nothing and only calls fillFrame(horizonColor).
        if (boardType == 1 && weatherOn && (Clock.nextRandom() & 0x7F) == 0) {
            fillFrame(horizonColor);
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
        if (useDefaultHills) {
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
            Main.drawFadingColumn(g, x, ridge, y - ridge >> 1);
            if (y < skyH) {
                y = skyH;
            }
            int ramp = 0xFF0000;
            // 0xFF0000 divided by the row count is a 16.16 step, so ramp >> 16 falls from 255
            // toward 0 over the upper band.
            final int rampStep = 0xFF0000 / (skyH + (belowH >> 1) - y);
            for (; y < skyH + (belowH >> 1); y++) {
                // Weight is that ramp minus noise, floored at 0.
                int weight = (ramp >> 16) - Main.valueNoise2D(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                // Upper band mixes layer1Color with a 130-weighted blend of layer3Color and
                // layer1Color.
                g.setColor(Main.blendColor(Main.blendColor(layer3Color, layer1Color, 130), layer1Color, weight));
                Main.fillRectangle(g, x, y, 1, 1);
                ramp -= rampStep;
            }
            // The lower band restarts the ramp over the rows left down to height.
            int lowerRamp = 0xFF0000;
            final int lowerRampStep = 0xFF0000 / (height - y);
            for (; y < height; y++) {
                int weight = (lowerRamp >> 16) - Main.valueNoise2D(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(layer3Color, Main.blendColor(layer3Color, layer1Color, 130), weight));
                Main.fillRectangle(g, x, y, 1, 1);
                lowerRamp -= lowerRampStep;
            }
            return;
        }
        drawGradient(g, worldX, x, skyH);
        // Theme 0: same hills as the useDefaultHills path, with the first fill height-tall.
        if (boardType == 0) {
            int ridge = Main.minOf(skyH - ((smoothNoise(worldX, 1, 4) + smoothNoise(worldX, 5, 2) + valueNoise(worldX, 5, 2)) * (skyH + (skyH >> 1)) >> 8) + (skyH >> 2),
                    skyH) - smoothNoise(worldX, 5, 3);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, Main.minOf(ridge, skyH), 1, height);
            int y = skyH + (skyH - Main.minOf(ridge, skyH) >> 2);
            g.setColor(layer1EdgeColor);
            Main.drawFadingColumn(g, x, ridge, y - ridge >> 1);
            if (y < skyH) {
                y = skyH;
            }
            int ramp = 0xFF0000;
            final int rampStep = 0xFF0000 / (skyH + (belowH >> 1) - y);
            for (; y < skyH + (belowH >> 1); y++) {
                int weight = (ramp >> 16) - Main.valueNoise2D(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(Main.blendColor(layer3Color, layer1Color, 130), layer1Color, weight));
                Main.fillRectangle(g, x, y, 1, 1);
                ramp -= rampStep;
            }
            int lowerRamp = 0xFF0000;
            final int lowerRampStep = 0xFF0000 / (height - y);
            for (; y < height; y++) {
                int weight = (lowerRamp >> 16) - Main.valueNoise2D(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(layer3Color, Main.blendColor(layer3Color, layer1Color, 130), weight));
                Main.fillRectangle(g, x, y, 1, 1);
                lowerRamp -= lowerRampStep;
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
            Main.drawFadingColumn(g, x, plainsUpper, smoothNoise(worldX, 3, 7) >> 1);
            g.setColor(layer2Color);
            Main.fillRectangle(g, x, plainsUpperFar, 1, skyH);
            g.setColor(layer2EdgeColor);
            Main.drawFadingColumn(g, x, plainsUpperFar, smoothNoise(worldX + 10000, 3, 7) >> 1);
            // The lower pair sits about 90/256 of belowH under skyH.
            int plainsLower = skyH + (belowH * 90 >> 8) - ((smoothNoise(worldX, 1, 6) + smoothNoise(worldX, 4, 3)) * skyH >> 8);
            int plainsLowerFar = skyH + (belowH * 90 >> 8) - ((smoothNoise(worldX + 9000, 1, 6) + smoothNoise(worldX + 9000, 4, 3)) * skyH >> 8);
            g.setColor(layer3Color);
            Main.fillRectangle(g, x, plainsLower, 1, skyH);
            g.setColor(layer3EdgeColor);
            Main.drawFadingColumn(g, x, plainsLower, smoothNoise(worldX, 3, 7) >> 1);
            g.setColor(layer4Color);
            Main.fillRectangle(g, x, plainsLowerFar + 5, 1, skyH);
            g.setColor(layer4EdgeColor);
            Main.drawFadingColumn(g, x, plainsLowerFar + 5, smoothNoise(worldX + 10000, 3, 7) >> 1);
            int frontGrassTopY = skyH + belowH - ((smoothNoise(worldX, 1, 7) + smoothNoise(worldX, 3, 4)) * skyH >> 8);
            g.setColor(layer5Color);
            Main.fillRectangle(g, x, frontGrassTopY, 1, skyH);
            g.setColor(layer5EdgeColor);
            Main.drawFadingColumn(g, x, frontGrassTopY, smoothNoise(worldX, 3, 7) >> 1);
            return;
        }
        if (boardType == 2) {
            // Theme 2 uses valueNoise for the masonry heights.
            int backMasonryTop = skyH - ((valueNoise(worldX, 1, 4) + valueNoise(worldX, 4, 2)) * skyH >> 8);
            int backMasonryTopFar = skyH - ((valueNoise(worldX + 10000, 1, 4) + valueNoise(worldX + 10000, 4, 2)) * skyH >> 8);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, backMasonryTop, 1, skyH);
            g.setColor(layer1EdgeColor);
            Main.drawFadingColumn(g, x, backMasonryTop, (smoothNoise(worldX, 3, 7) >> 1) + 5);
            g.setColor(layer2Color);
            Main.fillRectangle(g, x, backMasonryTopFar, 1, skyH);
            g.setColor(layer2EdgeColor);
            Main.drawFadingColumn(g, x, backMasonryTopFar, smoothNoise(worldX + 10000, 3, 7));
            int pillarTop = skyH + skyH - (((valueNoise(worldX + 10000, 0, 4) << 1) + valueNoise(worldX + 10000, 3, 2)) * skyH >> 8);
            // Drawn only where pillarTop is lower on screen than backMasonryTopFar, with length
            // twice the gap, still in layer2EdgeColor.
            if (backMasonryTopFar < pillarTop) {
                Main.drawFadingColumn(g, x, pillarTop, pillarTop - backMasonryTopFar << 1);
            }
            int towerTop = (skyH >> 1) + skyH - (((valueNoise(worldX + 10000, 0, 4) << 2) + valueNoise(worldX + 10000, 3, 2)) * skyH >> 8);
            if (backMasonryTopFar < towerTop) {
                Main.drawFadingColumn(g, x, towerTop, towerTop - backMasonryTopFar << 1);
            }
            // Front masonry sits about 180/256 of belowH under skyH.
            int frontMasonryTop = skyH + (belowH * 180 >> 8) - ((valueNoise(worldX, 1, 4) + valueNoise(worldX, 3, 2)) * skyH >> 8);
            g.setColor(layer3Color);
            Main.fillRectangle(g, x, frontMasonryTop, 1, skyH);
            g.setColor(layer3EdgeColor);
            Main.drawFadingColumn(g, x, frontMasonryTop, smoothNoise(worldX, 3, 7) + 6);
        }
    }

    // Draws one sky column from skyColor down to horizonColor, shaded by cloud noise.
    public static final void drawGradient(Graphics g, int worldX, int x, int height) {
        // Each channel is held in bits 16..23 with a 16-bit fraction, so per-row steps keep their
        // fractions; e.g. red 0 to 0xFF over 70 rows steps by 0xFF0000 / 70.
        int red = skyColor & 0xff0000;
        int green = (skyColor & 0xff00) << 8;
        int blue = (skyColor & 0xff) << 16;
        int rStep = ((horizonColor & 0xff0000) - red) / height;
        int gStep = (((horizonColor & 0xff00) << 8) - green) / height;
        int bStep = (((horizonColor & 0xff) << 16) - blue) / height;
        for (int row = 0; row < height; row++) {
            // depth runs from 128 at the top of the column to nearly 256 at the bottom.
            int depth = row * 128 / height + 128;
            int column = worldX;
            int wave = sin(depth) * 200 >> 16;
            int density;
            int cover;
            // Cover is 255 where cloud density exceeds depth and drops by the shortfall otherwise;
            // e.g. density 150, depth 200 gives 205.
            if ((density = 255 - smoothNoise2D(column, wave, 1, 4) - smoothNoise2D(column - 3, wave, 3, 3) - smoothNoise2D(column + 3, wave, 3, 2)) > depth) {
                cover = 255;
            } else {
                cover = 255 - (depth - density);
            }
            // The weight is about cover^4 / 2^24: cover 255 gives 252 and cover 128 gives 16, so
            // clouds fade fast. The base colour is repacked from the fixed-point channels.
            int shaded = blendColor(cloudShadeColor, red & 0xff0000 | green >> 8 & 0xff00 | blue >> 16, (cover * cover * cover >> 16) * cover >> 8);
            int lit = blendColor(cloudLightColor, shaded, cover * cover * cover >> 16);
            // Blends toward horizonColor by (depth - 128) * 2, from 0 at the top to 254 at the
            // bottom.
            g.setColor(blendColor(lit, horizonColor, depth - 128 << 1));
            Main.fillRectangle(g, x, row, 1, 1);
            red += rStep;
            green += gStep;
            blue += bStep;
        }
    }

    public static final void drawHorizon(int horizonY) {
        // 16 bands from skyColor to skyTopColor; mask 3 widens every fourth band, so the bands
        // span 68 px above horizonY.
        Main.drawBands(horizonY, skyColor, skyTopColor, 4, 3);
    }

    /**
     * Fills the sky above y with colour bands that blend from fromColor to toColor, each band drawn above the last.
     * @param y Screen Y position of the first band
     * @param fromColor Start colour
     * @param toColor End colour
     * @param bandCountLog2 Base-2 logarithm of the band count
     * @param thickenMask Mask of band indices; a band whose index has none of these bits makes the next one thicker
     */
    public static final void drawBands(int y, int fromColor, int toColor, int bandCountLog2, int thickenMask) {
        final Graphics g = Main.graphics;
        int bandWidth = 2;
        int red = fromColor & 0xFF0000;
        int green = (fromColor & 0x00FF00) << 8;
        int blue = (fromColor & 0x0000FF) << 16;
        // Each step is 1/(2^bandCountLog2) of the channel difference; the arithmetic shift rounds negative
        // differences down.
        int rDiff = (toColor & 0xFF0000) - red >> bandCountLog2;
        int gDiff = ((toColor & 0x00FF00) << 8) - green >> bandCountLog2;
        int bDiff = ((toColor & 0x0000FF) << 16) - blue >> bandCountLog2;
        for (int i = 0; i < (1 << bandCountLog2); i++) {
            // Takes the integer part of each fixed-point channel and repacks it as 0xRRGGBB.
            g.setColor((red & 0xFF0000) | ((green >> 16) << 8) | (blue >> 16));
            Main.fillRectangle(g, 0, y, 240, bandWidth);
            y -= bandWidth;
            red += rDiff;
            green += gDiff;
            blue += bDiff;
            if ((i & thickenMask) == 0) {
                bandWidth++;
            }
        }
        // Fills from the top of the screen down into the last band, in that band's colour, which
        // is still set on g.
        Main.fillRectangle(g, 0, 0, 240, y + bandWidth);
    }

    /**
     * Draws a silhouette for each column plus one at the midpoint to the previous visible column,
     * all in silhouetteColor. sx = 2 * (col * 22 - viewLeft) - 120 doubles distances from x = 120, so columns
     * land 44 px apart.
     */
    public static final void drawMountains() {
        final Graphics g;
        (g = Main.graphics).setColor(silhouetteColor);
        final int viewLeft = Main.getViewX();
        final int viewTop = getViewY();
        int lastColumn = Main.columnCount;
        int clampedLeft;
        // clampedLeft is viewLeft floored at 0.
        final int startCol = (clampedLeft = viewLeft <= 0 ? 0 : viewLeft) / 22 - 1;
        final int endCol = startCol + 11 + 1;
        lastColumn--;
        // prevX and prevY hold the previous silhouette's x and y; they start at -100 and 320 for the
        // first midpoint.
        int prevX = -100;
        int prevY = 320;
        int polyBase;
        // polyBase is 59 for theme 1, 70 for theme 2 and 66 otherwise.
        if ((polyBase = boardType == 1 ? 59 : 66) == 66 && boardType == 2) {
            polyBase = 70;
        }
        final int fillOffset = boardType == 1 ? 66 : 44;
        for (int col = startCol; col < endCol; col++) {
            int sx;
            if ((sx = 120 - (120 - (col * 22 - viewLeft) << 1)) + fillOffset >= 0 && sx - fillOffset <= 240) {
                final int prngVal = hash(col);
                // Averages four nearby heights (columns -4, -1, +1, +4), clamped to
                // 0..columnCount-2, then adds 66 and hash jitter: 0..15 for theme 1, 0..3
                // otherwise.
                int sy = (columnHeights[clampValue(col - 1, 0, lastColumn - 1)] + columnHeights[clampValue(col - 4, 0, lastColumn - 1)]
                        + columnHeights[clampValue(col + 4, 0, lastColumn - 1)] + columnHeights[clampValue(col + 1, 0, lastColumn - 1)] >> 2)
                        - viewTop + 66 + (boardType == 1 ? prngVal & 15 : prngVal & 3);
                Main.fillRectangle(g, sx, sy, 22, 320 - sy);
                int midX = sx + prevX >> 1;
                int midY = sy + prevY >> 1;
                Main.fillRectangle(g, midX, midY, 22, 320 - midY);
                // The frame number adds two bits of prngVal + col to polyBase; the midpoint uses
                // the next two bits.
                Main.drawFrame(g, polyBase + (prngVal + col & 3), sx + 11, sy);
                Main.drawFrame(g, polyBase + (prngVal + col >> 2 & 3), midX + 11, midY);
                switch (boardType) {
                    case 0:
                        // Theme 0 adds decorations only when bits 8..10 of the hash are zero, with
                        // further bits choosing the extra frames.
                        if ((prngVal & 0x700) == 0) {
                            Main.drawFrame(g, 74 + (prngVal >> 14 & 1), midX, midY - (prngVal >> 5 & 7));
                            if ((prngVal >> 6 & 3) == 0) {
                                Main.drawFrame(g, 76 + (prngVal >> 8 & 1), midX - 9 - 3, midY - 27);
                            }
                            if ((prngVal >> 8 & 3) == 0) {
                                Main.drawFrame(g, 78 + (prngVal >> 9 & 1), midX + 9 + 3, midY - 27);
                            }
                        }
                        break;
                    case 1:
                        if ((prngVal & 0x100) == 0) {
                            Main.drawFrameAt(g, 63, midX, midY + ((prngVal >> 5 & 7) * 22 >> 4) - 27, prngVal >> 14);
                            Main.drawFrameAt(g, (prngVal & 0x1000) == 0 ? 64 : 65, midX, midY, prngVal >> 1);
                        }
                        break;
                    default:
                        if ((prngVal & 0x300) == 0) {
                            Main.drawFrameAt(g, 80 + (prngVal >> 14 & 1), midX, midY - ((prngVal >> 5 & 7) * 22 >> 4), prngVal >> 5 & 1);
                        }
                        break;
                }
                // Only visible columns update the previous position.
                prevX = sx;
                prevY = sy;
            }
        }
    }

    // Draws the items whose bit 0x40 differs from the requested layer.
    public static final void drawItems(boolean inFront) {
        final Graphics g = Main.graphics;
        // inFront true draws items with bit 0x40 clear; false draws those with it set.
        final int layer = inFront ? 64 : 0;
        for (int index = 0; index < eventCount; index++) {
            int flags;
            if (((flags = eventFlags[index]) & 64) != layer) {
                int packedPos;
                int x = ((packedPos = eventPositions[index]) >> 16) - viewX;
                int y = (packedPos & 0xFFFF) - viewY;
                if (x + 44 >= 0 && x - 44 <= screenWidth && y + 44 >= 0 && y - 44 <= screenHeight) {
                    int kind;
                    // Kind 0 uses frame 49; otherwise 49 + 3 * boardType + kind, e.g. theme 2, kind
                    // 1 gives 56.
                    Main.drawFrame(g, (kind = flags & 63) > 0 ? 49 + boardType * 3 + kind : 49, x, y);
                }
            }
        }
    }

    public static final void drawSprites() {
        final Graphics g = Main.graphics;
        // Last frame's claimant, compared below to decide whether the slide positions restart.
        final int previousClaimant = countdownSprite;
        if (showChallenges) {
            // While showChallenges the slots are cleared every frame and claimed again in the loop
            // below. Their x values slide 1 px per frame toward 220 and 240.
            countdownSprite = -1;
            linkedCountdownSprite = -1;
            countdownAssigned = false;
            countdownX = countdownX <= 220 ? 220 : countdownX - 1;
            linkedCountdownX = linkedCountdownX <= 240 ? 240 : linkedCountdownX - 1;
        }
        for (int i = 0; i < spriteCount; i++) {
            final Actor actor;
            final int typeID = (actor = sprites[i]).kind;
            final boolean alive = actor.isActive();
            if (typeID != -1) {
                final int x = worldToScreenX(actor.x);
                final int y = worldToScreenY(actor.y);
                boolean inViewport = x + 44 >= 0 && x - 44 <= screenWidth && y + 44 >= 0 && y - 44 <= screenHeight;
                if (showChallenges) {
                    int radius;
                    // Only a positive radius from worldToPixels(actor.radius) draws arcs.
                    if (inViewport && alive && (radius = worldToPixels(actor.radius)) > 0) {
                        g.setColor(Actor.isHazardType(actor.typeCode) ? 0x70FC00 : 0xFF4040);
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
                    final int iconType;
                    if ((iconType = actor.challengeClass) != -1) {
                        // Only the first counting sprite in array order with x > 220 claims the
                        // slots; its in-place icon is then not drawn.
                        if (x > 220 && !countdownAssigned) {
                            countdownAssigned = true;
                            countdownSprite = i;
                            linkedCountdownSprite = sprites[i].nextChallengeIndex;
                            // A new claimant restarts the slide at 240 and 260; the same sprite
                            // keeps sliding.
                            if (countdownSprite != previousClaimant) {
                                countdownX = 240;
                                linkedCountdownX = 260;
                            }
                        } else if (inViewport) {
                            drawCountdownIcon(x, iconType, false);
                        }
                    }
                }
                int frame;
                // frameForKind returning -1 means no frame is drawn.
                if (inViewport && (frame = frameForKind(typeID)) != -1) {
                    drawFrameAt(g, frame, x, y, iconFrame);
                }
            }
        }
        // The slot icons are drawn after every sprite, so they appear on top.
        if (showChallenges) {
            if (countdownSprite != -1) {
                drawCountdownIcon(countdownX, sprites[countdownSprite].challengeClass, false);
            }
            if (linkedCountdownSprite != -1) {
                drawCountdownIcon(linkedCountdownX, sprites[linkedCountdownSprite].challengeClass, false);
            }
        }
    }

    /*
     * Holds the program's shared static state as a MIDlet, together with the drawing and text helpers
     * that read it. The static fields are set elsewhere and read here. Character sprites are drawn per
     * heading from 64-character strings: a 32-step direction index picks a two-character offset, and
     * the point is then drawn through drawFrameAt. The HUD countdown icon, screen borders, rounded
     * panels and list rows draw straight into the shared graphics. Each pushPackedFrame or pushPackedFrameAt
     * call is paired with a later popTransform. Nine 46x46 board-cell images are created once with
     * createCellImages and then redrawn by renderCellImages.
     */

    public static int damageIconStart;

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
        // challengeScale must be nonzero here or the division throws. It is the challenge's target times
        // 65536 / 360 (applyActorContact), so the running figure challengeValue at half the target gives 180.
        if ((sweep = (challengeValue << 16) / challengeScale) < 0) {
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
     * Returns a y position and sets iconFrame as a side effect; iconFrame is reset to 0 on every call.
     * For example, 5 gives 27 + 3 = 30, 9 gives 33 with iconFrame 1, and any value outside 2..10
     * gives -1.
     */
    public static final int frameForKind(int kind) {
        iconFrame = 0;
        if (kind >= 2 && kind <= 7) {
            return 27 + (kind - 2);
        }
        if (kind >= 8 && kind <= 10) {
            iconFrame = kind - 8;
            return 33;
        }
        return -1;
    }

    /**
     * Both strings are read at the same index with the same frame parameter, so two frame-20
     * points are drawn for one heading.
     */
    public static final void drawEncodedOutline(int x, int y, int index, String firstOffsets, String secondOffsets) {
        drawEncodedPoint(20, index, index, x, y, firstOffsets);
        drawEncodedPoint(20, index, index, x, y, secondOffsets);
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
    public static final void drawEncodedLayers(int x, int y, int index, String backOffsets, String middleOffsets, String frontOffsets, int frame) {
        drawEncodedPoint(frame, index, index, x, y, backOffsets);
        drawEncodedPoint(frame, index, index + 32, x, y, middleOffsets);
        drawEncodedPoint(frame, index, index + 64, x, y, frontOffsets);
        if (frame == 18) {
            drawEncodedPoint(22, index, index, x, y, "^b^`_``__]`]`[_]b]`]`\\_[]\\][[[]\\]Y][\\[[\\^[^[`\\^Y^[^[_\\`^_^```^_");
        }
    }

    // Each index selects a pair of characters holding an x/y offset stored as char code - 100.
    public static final void drawEncodedPoint(int frame, int index, int param, int x, int y, String offsets) {
        // offsets must hold at least 2 * index + 2 characters, so a heading index of up to 31 needs 64.
        // As an example of the format, a character 'd' (code 100) means an offset of 0 and 'Z'
        // (code 90) means -10.
        drawFramePoint(frame, param, x + 1 * (offsets.charAt(index << 1) - 100), y + 1 * (offsets.charAt((index << 1) + 1) - 100));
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
                int clockAngle;
                // dx and dy come from mulSin and mulCos of the current Clock.now() value and that
                // field. The clock is read again on each pass, so the two lines can differ.
                int dx = mulSin(clockAngle = (int) Clock.now(), 4622436 >> (phase << 2) & 0xf);
                int dy = mulCos(clockAngle, 4622436 >> (phase << 2) & 0xf);
                drawLine(graphics, x - dx + 4, y - dy + 4, x + dx + 4, y + dy + 4);
            }
        }
        drawFrameAt(graphics, frame, x, y, param);
    }

    public static final void drawWheel(int slot) {
        int wheelX = worldToScreenX(posX[slot]);
        int wheelY = worldToScreenY(posY[slot]);
        // The frame parameter is wheelPhase of the marker's world x shifted right by 11, so it
        // changes as the item moves horizontally.
        drawFrameAt(graphics, 16, wheelX, wheelY, wheelPhase(posX[slot]) >> 11);
    }

    /**
     * Draws the character at entity index, sampled at offset fixedDivInt(-3, 10), plus the two
     * item markers. Type 2 uses its own outline strings and frame 19. Other types use frame 17
     * (type 0) or 18 (type 1), and type 1 also draws a spark trail. The outline is drawn first,
     * then the markers, then the layers on top.
     */
    public static final void drawCar(int index, int firstWheel, int secondWheel, int type) {
        int screenX = worldToScreenX(slotX(index, fixedDivInt(-3, 10), 0));
        int screenY = worldToScreenY(slotY(index, fixedDivInt(-3, 10), 0));
        int angle;
        // heading reduced to one of 32 directions
        int direction = (angle = normalizeAngle(toDegrees(Main.angle[index]) + 6)) * 32 / 360 & 0x1f;
        int layer = 0;
        if (type != 2) {
            int topFrame = type == 0 ? 17 : 18;
            drawEncodedOutline(screenX, screenY, direction, "H^IaJdLgOiSlVlYo^paodngliilelbo_pZoWnTlQiOeLbL_IZHWITJQLOOLSLVIY",
                    "q_p[oUmRlNiKeHbH_G[HUIRKNLKOHSHVGYH]IcKfLjOmSpVpYq]pcofmjlmipepb");
            if (type == 1) {
                drawSparkTrail(direction, screenX, screenY);
            }
            drawWheel(firstWheel);
            drawWheel(secondWheel);
            drawEncodedLayers(screenX, screenY, direction, "CXDZE]HaKeOhQiSkXkZj]iafech_i]k[kVjTiQfMcI_F]E[CVCTDQEMHIKFOEQCS",
                    "XWXWVWSWSVTVTTUVWVWVWXW[V[VZTZVYVWVWXW[W[XZXZZYXWXWXWVWSXSXTZTXU",
                    "lXlTkPiNiKeGaD\\CXBTBPCNEKEGIDMCRBVBZC^E`EcIgMjRkVlZl^k`icigejak\\", topFrame);
        } else {
            drawEncodedOutline(screenX, screenY, direction, "EaFeIiKlOoTrXr\\taseriolmoirdr`t\\sWrSoOmLiIdF`F\\DWESFOILKIOFTFXD\\",
                    "tas]sXrTpOnKjIeFaD]EXETFOHKJINFSDWE[E`FdHiJmNoSrWt[s`sdripmnojre");
            drawWheel(firstWheel);
            drawWheel(secondWheel);
            drawEncodedLayers(screenX, screenY, direction, "?[A`BaFgJiNmRmVm[m`kajgfibm^mZmVmQkLjKfEbC^?Z?V?Q?LAKBEFCJ?N?R?V",
                    "YZZXZWZVYUZTYVYVZSXRWRVRUSTRVSVSSRRTRURVSWRXSVSVRYTZUZVZWYXZVYVY",
                    "m[mWmRmLmHjEcA^@[?W?R?L?H?EBAI@N?Q?U?Z?`?dBgIkNlQmUmZm`mdmgjkcl^", 19);
        }
        // Only the local player gets the status overlays below.
        if (index == bodySlot) {
            if (changed) {
                // damageIconStart is -1 when no timer is running. The first frame only stores the tick,
                // later frames draw frame 15 above the head, and after more than 1000 ticks the
                // flag and timer are cleared.
                if (damageIconStart == -1) {
                    damageIconStart = getTickCount();
                } else if (getTickCount() - damageIconStart > 1000) {
                    damageIconStart = -1;
                    changed = false;
                } else {
                    drawFrameAt(graphics, 15, screenX - 18, screenY - 66, 0);
                }
            }
            // The active pie icon is drawn over the character's x, and hudText is centred at y 46
            // just under it.
            if (actionCode != -1 && showChallenges) {
                drawCountdownIcon(screenX, actionCode, true);
                if (hudText != null) {
                    drawText(1, hudText, screenX, 46, 17);
                }
            }
            if (achievementPopup) {
                // achievementPopupStart holds this timer's start tick, with -1 meaning none. The early returns
                // skip drawing on the frame the timer starts and the frame it expires, so frame 13
                // is shown only in between.
                if (achievementPopupStart == -1) {
                    achievementPopupStart = getTickCount();
                    return;
                }
                if (getTickCount() - achievementPopupStart > 1000) {
                    achievementPopupStart = -1;
                    achievementPopup = false;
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
        pushPackedFrameAt(282561604550670L, leftOffset, 0);
        graphics.setColor(16777215);
        drawLine(graphics, 0, 0, 0, screenHeight - 1);
        drawLine(graphics, 0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
        graphics.setColor(0);
        drawLine(graphics, 1, 0, 1, screenHeight - 2);
        drawLine(graphics, 1, screenHeight - 2, screenWidth - 1, screenHeight - 2);
        popTransform();
        pushPackedFrameAt(62488531457605646L, rightOffset, 0);
        graphics.setColor(16777215);
        drawLine(graphics, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(graphics, screenWidth - 1, screenHeight - 1, 0, screenHeight - 1);
        graphics.setColor(0);
        drawLine(graphics, screenWidth - 2, 0, screenWidth - 2, screenHeight - 2);
        drawLine(graphics, screenWidth - 2, screenHeight - 2, 0, screenHeight - 2);
        popTransform();
        pushPackedFrameAt(62487818493034511L, rightOffset, 0);
        graphics.setColor(16777215);
        drawLine(graphics, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(graphics, screenWidth - 1, 0, 0, 0);
        graphics.setColor(0);
        drawLine(graphics, screenWidth - 2, 1, screenWidth - 2, screenHeight - 1);
        drawLine(graphics, screenWidth - 2, 1, 0, 1);
        popTransform();
        pushPackedFrameAt(281848639979535L, leftOffset, 0);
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
     * In full mode, topColor and top are ignored. The back buffer is copied at y 10, with a fixed
     * 241-pixel-wide strip above it and a fill of color from y 138 down. useDefaultHills is true only
     * while this runs.
     */
    public static final void drawBackground(int topColor, int color, int top, boolean full) {
        Graphics graphics = Main.graphics;
        if (full) {
            useDefaultHills = true;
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
            useDefaultHills = false;
            return;
        }
        // In partial mode, the backdrop is drawn first and then everything from top to the bottom
        // of the screen is covered with color.
        drawBands(top, color, topColor, 5, 7);
        graphics.setColor(color);
        fillRectangle(graphics, 0, top, screenWidth, screenHeight - top);
    }

    public static final void fillDownTriangle(int color) {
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

    public static final void fillUpTriangle(int color) {
        Graphics graphics;
        (graphics = Main.graphics).setColor(color);
        int offset = 0;
        for (int length = screenWidth - 1; length >= 0; length -= 2) {
            // The same triangle as fillDownTriangle, mirrored upward from the bottom row.
            drawLine(graphics, offset, screenHeight - offset - 1, offset + length, screenHeight - offset - 1);
            offset++;
        }
    }

    /**
     * Types 6 and 7 draw a box and types 8 and 9 draw level bars; the higher type of each pair is
     * the highlighted one. Type 15 draws the damage bar only while damage is below 100. Any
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
                if (damage < 100) {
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
                    fillRectangle(graphics, x + 2, y + 2, (100 - damage) * 20971 >> 16, 4);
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
     * "true" turns the link on. The URL and name keys end with the current language code. gameLinkName
     * keeps its old value when no name property exists.
     */
    public static final void initGameLink() {
        String appProperty;
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "true".equals(appProperty)) {
            gameLinkEnabled = true;
            String language = instance.languageCode;
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(language).toString());
            String linkName;
            if ((linkName = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(language).toString())) != null) {
                gameLinkName = unescape(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    public static void paintGameLinkStatus() {
        instance.drawTextBoxScreen(null, null, true, true);
    }

    public static boolean isGameLinkEnabled() {
        return gameLinkEnabled;
    }

    /**
     * The active player is released before the request is handed to the platform.
     * MIDlet.platformRequest returns true when the MIDlet must exit before the request can be
     * served, and that result drives getGameLinkStatusText. Any exception is swallowed, leaving
     * linkNeedsExit unchanged.
     */
    public final void launchGameLink() {
        try {
            releaseActivePlayer();
            linkNeedsExit = platformRequest(gameLinkUrl);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void leaveGameLink() {
        playMenuTrack();
    }

    public static String getGameLinkStatusText() {
        if (linkNeedsExit) {
            return getString(182);
        }
        return getString(181);
    }

    /**
     * The two packed transforms are both pushed before the menu paints and both popped afterwards.
     * The scroll indicators are drawn after the pops, outside those transforms.
     */
    public static void drawTextBox() {
        GameMenu menu = findEntry();
        pushPackedFrame(1689146227949774L);
        drawFrameOutline();
        pushPackedFrame(5066893191545017L);
        menu.draw(graphics);
        popTransform();
        popTransform();
        if (GameMenu.canScrollUp()) {
            drawTextDownArrow();
        }
        if (GameMenu.canScrollDown()) {
            drawTextUpArrow();
        }
    }

    public static int getModeCount() {
        return 4;
    }

    public static String getModeLabel(int row) {
        return getString(94 + row);
    }

    public static String getLevelSubtitle() {
        return getString(88 + levelIndex);
    }

    /**
     * Returns the stored levelTitle when levelIndex equals titleLevel. Otherwise it rebuilds the text
     * through the shared textBuffer, which wipes whatever that buffer held.
     */
    public final String getCurrentLevelTitle() {
        if (levelIndex != titleLevel) {
            textBuffer.setLength(0);
            textBuffer.append(getString(94 + levelIndex));
            levelTitle = textBuffer.toString();
        }
        return levelTitle;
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
        pushPackedFrame(3378103461609661L);
        int selected = getValue();
        int count = getCount();
        // These three steps scroll up to the selection, scroll down to it, and stop the window
        // from running past the end. For example, with 10 items, selection 8 and listScrollTop 0, the
        // offset becomes 8 - 7 + 1 = 2, so rows 2..8 are shown.
        if (selected < listScrollTop) {
            listScrollTop = selected;
        }
        if (selected >= listScrollTop + 7) {
            listScrollTop = selected - 7 + 1;
        }
        if (listScrollTop + 7 > count) {
            listScrollTop = maxOf(0, count - 7);
        }
        int visible = minOf(7, getCount());
        // Centres the visible rows, each 27 pixels tall, vertically on the screen.
        int top = (screenHeight - visible * 27) / 2 + 1;
        for (int row = 0; row < visible; row++) {
            paintListItem(row + listScrollTop, row, top);
        }
        popTransform();
        // The indicators appear when rows are hidden above or below the window.
        if (listScrollTop > 0) {
            drawListUpArrow();
        }
        if (listScrollTop < getCount() - 7) {
            drawListDownArrow();
        }
    }

    private static void paintListItem(int index, int row, int top) {
        // A row's y is its row number times the low field of the packed value, plus top.
        pushPackedFrameAt(3378103461609499L, 0, row * unpackHeight(3378103461609499L) + top);
        int selected = index == getValue() ? 1 : 0;
        String label;
        // A label equal to string 70 is replaced by the game link name read in initGameLink.
        if ((label = getLabel(index)).equals(getString(70))) {
            label = gameLinkName;
        }
        int labelWidth = measureText(0, label);
        int slotValue = getListIconFlags(index);
        pushPackedFrame(3378103461609496L);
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
        pushPackedFrame(7037291042045972L);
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
        cellImages = new Image[9];
        cellGraphics = new Graphics[9];
        cellScroll = new int[9];
        int cell = 9;
        while (--cell >= 0) {
            cellImages[cell] = Image.createImage(46, 46);
            cellGraphics[cell] = cellImages[cell].getGraphics();
        }
    }

    /**
     * Saves cursorIndex and useDefaultHills and restores them at the end, so setting cursorIndex to each
     * cell in turn does not leak out to callers. Each open cell is drawn one terrain line at a
     * time, and blocked cells are filled with a single colour.
     */
    public static final void renderCellImages() {
        int savedCursor = Main.cursorIndex;
        boolean savedDirty = Main.useDefaultHills;
        Main.useDefaultHills = false;
        int cell = 9;
        while (--cell >= 0) {
            Main.cursorIndex = cell;
            // The counter starts at cell * 460 and goes up once per line, and drawTerrain gets
            // twice its value. For cell 2, the lines receive 1840, 1842 and so on, and the counter
            // ends at 966.
            cellScroll[cell] = cell * 10 * 46;
            if (!isCellBlocked(boardType, cell)) {
                setColors(boardType, cell);
                for (int line = 0; line < 46; line++) {
                    drawTerrain(cellGraphics[cell], cellScroll[cell]++ * 2, line, 46);
                }
                continue;
            }
            cellGraphics[cell].setColor(6052956);
            cellGraphics[cell].fillRect(0, 0, 46, 46);
        }
        Main.useDefaultHills = savedDirty;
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
     * panel. Nearly every painter wraps its work in a pushPackedFrame, pushPackedFrameAt or pushFrame call and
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
        	pushPackedFrameAt(6192771614441527L, idx%3*65+boardOffsetX, idx/3*55);
            pushPackedFrame(7881634358362158L);
        	boolean open = !isCellBlocked(boardType, idx);
        	saveClip(g);
        	
            // The five clip bands trim the tile's corners: the top and bottom rows are inset by 3
            // pixels on each side and the rows next to them by 1, while the middle band covers the
            // full width.
            intersectClip(g, 3, 0, screenWidth-3-3, 1);
            // Two copies 46 pixels apart make the tile wrap as it scrolls; cellScroll 50 gives a
            // shift of 4, so the copies land at x 42 and -4.
            g.drawImage(cellImages[idx], 46 - cellScroll[idx]%46, 0, 0);
            g.drawImage(cellImages[idx], 0 - cellScroll[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 1, 1, screenWidth-1-1, 1);
            g.drawImage(cellImages[idx], 46 - cellScroll[idx]%46, 0, 0);
            g.drawImage(cellImages[idx], 0 - cellScroll[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 0, 2, screenWidth, screenHeight-2-3);
            g.drawImage(cellImages[idx], 46 - cellScroll[idx]%46, 0, 0);
            g.drawImage(cellImages[idx], 0 - cellScroll[idx]%46, 0, 0);
            // Particles are drawn only for even cells, inside the middle clip band and without
            // moving them; idx 4 draws seeds 6 to 8, so particlePositions must hold at least 15 entries.
            if( idx % 2 == 0 && open)
                animateRange(idx/2*3, idx/2*3+3, false);
            
            restoreClip(g);
            intersectClip(g, 1, screenHeight-3, screenWidth-2, 1);
            g.drawImage(cellImages[idx], 46 - cellScroll[idx]%46, 0, 0);
            g.drawImage(cellImages[idx], 0 - cellScroll[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 3, screenHeight-2, screenWidth-6, 1);
            g.drawImage(cellImages[idx], 46 - cellScroll[idx]%46, 0, 0);
            g.drawImage(cellImages[idx], 0 - cellScroll[idx]%46, 0, 0);
            restoreClip(g);
            
            drawCellMark(open, idx);
            
            {
            	// The first pop closes pushPackedFrame and the second closes pushPackedFrameAt, so the
            	// highlight is drawn in the cell's positioned frame.
            	popTransform();
                if (idx == cursorIndex && highlight)
                	drawHighlight(g);
            }
            popTransform();
        }
	}
	public static final void drawHighlight(Graphics g) {
		pushPackedFrame(6192771613917236L);
        drawFrame(g, 14, screenWidth/2, screenHeight/2);
        popTransform();
	}
	/**
	 * Draws frame 12 centred on the cell: variant 0 on a blocked cell; in mode 1 on a cell with a
	 * recorded result, variant 2 if the result reached the target and variant 1 otherwise. Other
	 * cells get nothing.
	 */
	public static final void drawCellMark(boolean open, int idx) {
		if( !open )
		{
            pushPackedFrame(16326008211505166L);
            drawFrameAt(graphics, 12, screenWidth/2, screenHeight/2, 0);
        	popTransform();
            return;
		}
		int variant;
        Graphics g = graphics;
        if( open && gameMode == 1 && (variant = getCellResult(boardType, idx)) >= 0 )
        {
        	pushPackedFrame(16326008211505166L);
            // Replaces the result just stored in variant with the variant to draw.
            variant = getGoldScore(boardType, idx) <= getCellResult(boardType, idx) ? 2 : 1;
            drawFrameAt(g, 12, screenWidth/2, screenHeight/2, variant);
            
        	popTransform();
        }
	}

	/**
	 * Draws, and when move is true also moves, the particles whose seeds lie in
	 * particlePositions[start..end).
	 */
	public static void animateRange(int start, int end, boolean move ) {
        if( boardType == 0 )
            return;
        Graphics g = graphics;
        boolean isStarry = boardType == 2;
        g.setColor(isStarry?16777215:10070766);
        int point, seed = Clock.nextRandom(), shift = 0;
        for (int i = start; i < end; i++)
        {
            point = particlePositions[i];
            if( point == 0 )
            	point = Clock.nextRandom();
                
            // move the point, packed as x in the high half and y in the low half
            if( move )
            {
                // shift stays in 0..31 through the & 31, so it can be used as a shift count when
                // building mix.
                shift = shift + (seed & 3) + (point & 3) & 31;
                int mix = seed ^ (seed << shift);
                if( isStarry )
                    point = point + ((mix >> 3) % 2 + 1) - (absValue(mix % 3) << 16);
                else
                    point = point + (8 + (mix & 7)) - (mix & 0x70000);
            }
            // wrap both coordinates into the 46 pixel tile
            int x = (point >> 16) % 46;
            // Java's % can give a negative result, so -3 is moved to 43 to keep the point inside
            // 0..45.
            if( x < 0 ) x = 46 + x;
            int y = (point & 0xffff) % 46;
            if( y < 0 ) y = 46 + y;
            if( isStarry )
            	fillRectangle(g, x, y, 1, 1);
            else
            	drawLine(g, x, y, x-1, y+1);
            // The moved or newly seeded value is stored back, so a zero seed is replaced at most
            // once unless the random value is itself zero.
            particlePositions[i] = point;
        }
	}

	/**
	 * Scrolls the cursor cell by one step. A blocked cell never scrolls, and a set skipNextTileStep
	 * swallows exactly one step.
	 */
	public static void stepTile() {
        if( isCellBlocked(boardType, cursorIndex) )
            return;
        if( !skipNextTileStep )
        {
        	setColors(boardType, cursorIndex);
            // Terrain is drawn into the tile's own image at column cellScroll%46 before the counter
            // advances, so the next display shift shows the freshly drawn column.
            drawTerrain(cellGraphics[cursorIndex], cellScroll[cursorIndex]*2, cellScroll[cursorIndex]%46, 46);
            cellScroll[cursorIndex]++;
        }
        else
            skipNextTileStep = false;
	}

	/**
	 * Cheaper version of drawBoard for the cursor cell alone: no clip bands, and its particles
	 * move as they are drawn.
	 */
	public static void drawSelection(boolean highlight) {
		Graphics g = graphics;
		
        pushPackedFrameAt(6192771614441527L, cursorIndex%3*65+boardOffsetX, cursorIndex/3*55);
        pushPackedFrame(7881634358362158L);
    	
        boolean open = !isCellBlocked(boardType, cursorIndex);
        
        g.drawImage(cellImages[cursorIndex], 46 - cellScroll[cursorIndex]%46, 0, 0);

        g.drawImage(cellImages[cursorIndex], 0 - cellScroll[cursorIndex]%46, 0, 0);
        if( cursorIndex % 2 == 0 && open)
            animateRange(cursorIndex/2*3, cursorIndex/2*3+3, true);
        drawCellMark(open, cursorIndex);
        
        {
        	popTransform();
            if (highlight)
            	drawHighlight(g);
        }
        
        popTransform();
	}

	public static void selectPrevTile() {
		// The four select methods wrap around the grid; up from cell 1 gives -2, which becomes 7,
		// the bottom of the same column. Each asks for a full repaint, so drawBoardScreen redraws the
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

	public static boolean isCurrentCellLocked() {
		return isCellBlocked(boardType, cursorIndex);
	}
	/**
	 * In mode 1, a cell that already has a result (>= 0) cannot be moved on; in every other mode
	 * any cell can.
	 */
	public static boolean canPlayCurrentCell() {
		if( gameMode == 1 ) {
			int result = getCellResult(boardType, cursorIndex);
			if( result >= 0 )
				return false;
			else
				return true;
        }
        else
            return true;
	}

	public static final void drawListUpArrow()
	{
		pushPackedFrame(30681111765450765L);
		drawUpArrow();
		popTransform();
	}
	/**
	 * Draws the same diagonal edge three times, each layer inset further: black, then white, then
	 * a fill colour, building a layered border. drawDownArrow does the same with the top
	 * diagonals.
	 */
	public static final void drawUpArrow()
	{
		fillUpTriangle(0);
		pushFrame(2, 2, screenWidth - 4, screenHeight - 2 - 1);
		fillUpTriangle(16777215);
		popTransform();
        pushFrame(4, 3, screenWidth - 8, screenHeight-3-2);
        fillUpTriangle(16681524);
        popTransform();
	}
	public static final void drawListDownArrow()
	{
		pushPackedFrame(30681992233746445L);
		drawDownArrow();
		popTransform();
	}
	public static final void drawDownArrow()
	{
		fillDownTriangle(0);
		pushFrame(2, 1, screenWidth - 4, screenHeight - 2 - 1);
		fillDownTriangle(16777215);
		popTransform();
        pushFrame(4, 2, screenWidth - 8, screenHeight-3-2);
        fillDownTriangle(16681524);
        popTransform();
	}

	public static final void drawTextUpArrow()
	{
		pushPackedFrame(30680978621464589L);
		drawUpArrow();
		popTransform();
	}
	public static final void drawTextDownArrow()
	{
		pushPackedFrame(30681992233746445L);
		drawDownArrow();
		popTransform();
	}

	/**
	 * With showSky set, draws a header bar split at half the height; without it, the area is filled with
	 * one solid colour.
	 */
	public static final void drawBackdrop(boolean showSky)
	{
		if( showSky )
			drawBackground(5402497, 861251, (screenHeight>>1), showSky);
		else
			fillFrame(861251);
	}

	public static final void drawDivider()
	{
		pushPackedFrame(15728647L);
	      fillFrame(861251);
	      popTransform();
	      // Two bands of three one-pixel lines; the second band uses the colours in reverse order
	      // so that it mirrors the first.
	      pushPackedFrame(25785532419L);
	      Graphics g = graphics;
	      g.setColor(397342);
	      drawLine(g, 0, 0, screenWidth, 0);
	      g.setColor(16645111);
	      drawLine(g, 0, 1, screenWidth, 1);
	      g.setColor(11384514);
	      drawLine(g, 0, 2, screenWidth, 2);
	      popTransform();
	      pushPackedFrame(1275621015555L);
	      g = graphics;
	      g.setColor(11384514);
	      drawLine(g, 0, 0, screenWidth, 0);
	      g.setColor(16645111);
	      drawLine(g, 0, 1, screenWidth, 1);
	      g.setColor(397342);
	      drawLine(g, 0, 2, screenWidth, 2);
	      popTransform();
	}

	public static final void drawCornerFrame()
	{
		pushPackedFrame(16607891221184630L);
		drawFrameAt(graphics, 10, screenWidth, screenHeight, 0);
	    popTransform();
	}

    public static final void drawResultTriangle()
    {
      pushPackedFrame(63333192610807816L);
      Graphics g = graphics;
      g.setColor(16777215);
      // Each row starts one pixel further right and is two pixels shorter. At width 10 the rows
      // span 0..9, 1..8, 2..7 and so on, which draws a centred triangle that ends once the length
      // goes negative.
      for (int y = 0, length = screenWidth - 1; length >= 0; length -= 2, y += 1){
    	  drawLine(g, y, y, y + length, y);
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
      pushPackedFrame(38670434324L);
      s.equals(getString(-1));
      drawWrappedText(g, 0, 0, screenWidth, screenHeight, s, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
      popTransform();
    }

    public static final void drawWrappedText(String s)
    {
      if (s == null) {
        return;
      }
      pushPackedFrame(141749649424L);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 1, 1, Graphics.VCENTER | Graphics.HCENTER);
      popTransform();
    }

	/**
	 * Draws filled dots in variant 2 and then empty in variant 1, 16 pixels apart and centred. With a
	 * width of 240 and 5 dots, rowWidth is 80 and left is 86, so the dots sit at 88, 104, 120, 136 and 152.
	 */
	public static final void drawDots(int filled, int empty)
	{
	      int i = 0;
	      int total = filled + empty;
	      int rowWidth = 16 * total;
	      pushPackedFrame(141749649424L);
	      int left = screenWidth / 2 - rowWidth / 2 + 6;
	      int dotX = left + 2;
	      while (i < filled)
	      {
	        drawFrameAt(graphics, 12, dotX, screenHeight / 2, 2);
	        dotX += 16;
	        i += 1;
	      }
	      i = 0;
	      while (i < empty)
	      {
	        drawFrameAt(graphics, 12, dotX, screenHeight / 2, 1);
	        dotX += 16;
	        i += 1;
	      }
	      popTransform();
	    }

	public static final void drawStatus(boolean showScore, boolean showBest)
	{
		if( showScore )
		{
			drawScore();
			drawNitroBar();
		}
		// The best text shows only in mode 2, only when a best value exists and only if the caller
		// asks for it.
		if(gameMode == 2 && showBest && bestValue > 0 )
            drawText(1, bestText, 238, 27, 24);
	}

	public static final void drawScore() {
		pushPackedFrame(39969463879073809L);
		int value = score;
		int x = screenWidth, digitFrame = 5;
		// A do-while, so a score of 0 still draws one digit. Each digit is picked by moving frame
		// 5 up by digit*17, so 307 draws 7, 0 and 3 at 13, 26 and 39 pixels in from the right
		// edge.
		do{
			x -= 13;
			drawFrame(graphics, digitFrame, x, 0-value%10*17);
		}while((value /= 10) > 0);
		popTransform();
	}

	public static final void drawNitroBar()
	{
		pushPackedFrame(562967139778577L);
	    Graphics g = graphics;
	    // fullSegments counts the full 16-unit segments. The partial segment is clipped from partialTop down, so
	    // it fills from the bottom: nitroLevel 40 gives fullSegments 2, partialTop = 17-8*17/16 = 9, and a
	    // half-height fill at x 20.
	    int fullSegments = nitroLevel / 16;
	    int x = 0;
	    for( int i=0; i<8; i++)
      {
		    
		    drawFrameAt(g, 26, x, 0, i < fullSegments ? 1 : 0);
        x += 10;
      }
      int partialTop = 17 - (nitroLevel - fullSegments * 16) * 17 / 16;
      intersectClip(g, 0, partialTop, 99, 17);
      drawFrameAt(g, 26, fullSegments*10, 0, 1);
      popTransform();
	}

	public static final void drawMessage(String s)
	{
		// Two nested transforms, so two pops follow.
		pushPackedFrame(1689150522917066L);
		drawFrameOutline();
		pushPackedFrame(3378073396838573L);
		drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 0, 1, Graphics.TOP | Graphics.HCENTER);
		popTransform();
		popTransform();
	}

	public static final void showBlank()
	{
	    pushPackedFrame(15728660L);
	    fillFrame(0);
	    popTransform();
	    drawSoftKeyBar(0);
	}

	public static final void drawSoftKeyBar(int color)
	{
		drawSoftKeys(true, color);
	}

	/**
	 * When fill is true the area is filled with colour color first; the left and right soft-key labels
	 * are then drawn in an inner frame.
	 */
	public static final void drawSoftKeys(boolean fill, int color)
	{
		pushPackedFrame(1288505917460L);
		if( fill )
			fillFrame(color);
		pushPackedFrame(282763482497044L);
		String left = getFirstSoftKeyLabel();
		String right = getSecondSoftKeyLabel();
		drawStringAligned(0, left, 6);
		drawStringAligned(0, right, 10);
		popTransform();
		popTransform();
	}

	public static final void drawLoadingPanel(String caption)
	{
	    Graphics g = graphics;
		if( caption != null )
		{
			pushPackedFrame(13511395892002830L);
		    drawStringAligned(1, caption, 3);
		    popTransform();
		}
	    pushPackedFrame(13511481791348758L);
	    fillFrame(0);
	    g.setColor(12803344);
	    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
	    
	    // Progress runs twice as fast through the first half: shown = 2*done up to done = total/2 and total/2+done
	    // after that, against scale = 1.5*total. A total of 0 gives shown 0 and scale 1, which avoids dividing by
	    // zero.
	    int total = loadProgress[0];
	    int done = loadProgress[1];
	    int shown, scale;
	    if( total == 0 )
	    {
	    	shown = 0; scale = 1;
	    }
	    else
	    {
		    if( done <= total / 2 )
		    	shown = 2 * done;
		    else
		    	shown = total / 2 + done;
		    scale = total * 3 / 2;
	    }
	    
	    // The bar always keeps a minimum width of screenWidth/16. With width 160, total 10 and
	    // progress 5: 10 + 146*10/15 = 107.
	    int barWidth = screenWidth / 16 + (screenWidth - 4 - screenWidth / 16) * minOf(shown, scale) / scale; 
	    
	    g.setColor(16419383);
	    fillRectangle(g, 2, 2, barWidth, screenHeight - 4);
	    popTransform();
	}

	public final void drawListScreen(String caption, String text, boolean showOverlay, boolean showSky)
	{
		// A full redraw happens only on input or when getValue() has changed since the last one;
		// the new value is then saved so that the next call can compare against it.
		if( isFullRepaint() || shownValue != getValue() )
		{
			drawScreen(caption, showOverlay, showSky);
			drawWrappedText(text);
			shownValue = getValue();
			drawList();
		}
		if( listRepaintPending )
		{
			drawList();
			listRepaintPending = false;
		}
	}
	/**
	 * Painting order matters: the background comes first, then the optional overlay, the divider
	 * and the caption, and the soft keys last. The soft-key area is filled only when no overlay is
	 * shown.
	 */
	public static void drawScreen(String caption, boolean showOverlay, boolean showSky)
	{
		drawBackdrop(showSky);
		if( showOverlay )
			drawCornerFrame();
		drawDivider();
		drawCenteredText(caption);
		drawSoftKeys(!showOverlay, 861251);
	}

	public final void maybeDrawScreen(String caption, boolean showOverlay, boolean showSky)
	{
		if( isFullRepaint() )
			drawScreen(caption, showOverlay, showSky);
	}

	public final void drawTextBoxScreen(String caption, String text, boolean showOverlay, boolean showSky)
	{
		if( isFullRepaint() )
		{
			drawScreen(caption, showOverlay, showSky);
			drawWrappedText(text);
			drawTextBox();
		}
	}

	/**
	 * On input the whole board is repainted; otherwise only the cursor cell is redrawn and
	 * animated.
	 */
	public final void drawBoardScreen()
	{
		if( isFullRepaint() )
		{
			drawScreen(getString(79+boardType), false, true);
			drawBoard(true);
		}
		else
			drawSelection(true);
	}
	public static void showDialog(String caption)
	{
		if( isFullRepaint() )
		{
		    drawBackdrop(false);
		    drawStringAligned(1, caption, 3);
		    drawDivider();
		    drawSoftKeyBar(861251);
		}
	}

	public final void showPrompt(String caption, String message, boolean showOverlay, boolean showSky)
	{
		if( isFullRepaint() )
			drawScreen(caption, showOverlay, showSky);
		drawMessage(message);
	}

	public static void showAlert(String message)
	{
		if( isFullRepaint() )
			drawSoftKeyBar(0);
		drawMessage(message);
	}

	public static void drawPlainScreen(boolean showSky)
	{
		drawBackdrop(showSky);
		drawDivider();
	}

	public static void showNotice(String caption) {
		if( isFullRepaint() )
		{
			fillFrame(861251);
		    drawDivider();
			}
	    drawLoadingPanel(caption);
	}

	public static void drawFinalScore(boolean showBest) {
		
		
		renderFrame(0);
		drawStatus(true, showBest);
		drawResultTriangle();
	}

	public static void drawLiveRun() {
		drawSceneScreen(gameMode != 1, false);
		drawStatus(true, true);
	}

	public static void drawReplayRun() {
		panelSlidingIn = false;
		drawSceneScreen(true, false);
		drawStatus(true, true);
	}
	public static void drawPlainScene() {
		pushPackedFrame(15728960L);
        renderFrame(0);
        popTransform();
        showBlank();
    }

	public static void drawCaptionScreen() {
		if( isFullRepaint() )
		{
            pushPackedFrame(15728960L);
	        fillFrame(4090504);
	        drawStringAligned(0, getString(18), 3);
            popTransform();
            showBlank();
		}
	}

    /**
     * Each handler below only picks a caption by getString index and hands it to one of the screen
     * painters above.
     */
    public final void paintLoadingNotice() { showNotice(null); }
    public final void paintBoardTablesLoading() { showNotice(getString(3)); }
    public final void paintBoardTilesLoading() { showNotice(getString(1)); }
    public final void paintLockedCellAlert() { showAlert(getString(31)); }
    public final void paintState59() { drawPlainScene(); }
    public final void paintState33() { drawCaptionScreen(); }
    public final void paintMenuGraphicsLoading() { showNotice(getString(1)); }
    public final void paintBoardMenu() { drawListScreen(getString(79+boardType), null, false, false); }
    public final void paintModeList() { drawListScreen(getString(0), null, false, false); }
    public final void paintResults() { drawTextBoxScreen(getString(79+boardType), null, false, false); }
    public final void paintState4() { drawTextBoxScreen(getString(94), null, false, false); }
    public final void paintState62() { drawPlainScene(); }
    public final void paintState49() { drawCaptionScreen(); }

    public final void paintOverallRank() { drawTextBoxScreen(getString(95), null, false, false); }

    /**
     * Turns the board's filled-cell count into 0 to 5 filled dots, using the same steps as
     * starsForCount; 6 filled cells give 3 filled dots and 2 empty ones.
     */
    public final void paintBoardGrade() {
      drawTextBoxScreen(getString(79+boardType), null, false, false);
      if (isFullRepaint())
      {
        int targetsMet = countTargetsMet(boardType);
        int stars = 0;
               if(targetsMet >= 9) stars = 5;
        else if(targetsMet >= 7) stars = 4;
        else if(targetsMet >= 5) stars = 3;
        else if(targetsMet >= 3) stars = 2;
        else if(targetsMet >= 1) stars = 1;
        drawDots(stars, 5 - stars);
      }
    }
    public final void paintRunFailed() { drawFinalScore(false); }
    public final void paintSceneParsing() { showNotice(getString(2)); }
    public final void paintSceneLoading() { showNotice(getString(2)); }
    public final void paintReplayLoading() { showNotice(getString(1)); }
    public final void paintReplaySceneLoading() { showNotice(getString(1)); }
    public final void paintState36() { showNotice(getString(1)); }

    public final void paintState37() { showNotice(getString(1)); }

    public final void paintMainMenu() { drawListScreen(null, null, true, true); }
    public final void paintBoard() { drawBoardScreen(); }
    /**
     * The caption depends on gameMode: 1 and 2 each have their own string, and every other mode
     * uses string 77.
     */
    public final void paintState17() {
    String caption = null;
    if( gameMode == 1 )
      caption = getString(95);
    else if( gameMode == 2 )
    	caption = getString(78);
    else
    	caption = getString(77);
    drawListScreen(caption, null, false, true);
    }
    public final void paintState60() { drawListScreen(getString(62), null, true, true); }
    public final void paintOptions() { drawListScreen(getString(4), null, true, true); }
    public final void paintBoardList() { drawListScreen(getString(6), null, true, true); }
    public final void paintState15() { showPrompt(null, getString(29), true, true); }
    public final void paintSoundPrompt() { showPrompt(getString(0), getString(30), false, false); }
    public final void paintExitPrompt() { showPrompt(getString(0), getString(39), false, false); }
    public final void paintState48() { showPrompt(getString(62), getString(38), false, true); }
    public final void paintState41() { drawPlainScreen(false); }
    public final void paintState47() { drawPlainScreen(false); }
    public final void paintState28() { showDialog(getString(27)); }
    public final void paintSavingNotice() { showNotice(getString(2)); }

    public final void paintState65() { maybeDrawScreen(getString(28), true, true); }
    public final void paintHelp() { drawTextBoxScreen(getString(28), null, true, true); }
    public final void paintState66() { maybeDrawScreen(getString(66), true, true); }
    public final void paintAbout() { drawTextBoxScreen(getString(66), getCurrentLevelTitle(), true, true); }
    public final void paintState67() { maybeDrawScreen(getString(5), true, true); }
    public final void paintState29() { drawTextBoxScreen(getString(5), null, true, true); }
    public final void paintState11() { drawBoardScreen(); }
    public final void paintResetPrompt() { showPrompt(getString(4), getString(32), true, true); }
    public final void paintPlayedCellAlert() { showAlert(getString(33)); }
    public final void paintState38() { showNotice(getString(3)); }
    public final void paintState50() { drawPlainScreen(false); }
    public final void paintState39() { showNotice(getString(1)); }
    public final void paintState43() { showNotice(getString(1)); }
    public final void paintRunCleared() { drawFinalScore(true); }
    public final void paintLivePlay() { drawLiveRun(); }
    public final void paintReplay() { drawReplayRun(); }
    public static void paintPreview() { drawSceneScreen(false, false); }
    public static void paintClapperSlideIn() { drawSceneScreen(true, false); }
    public static void paintState23() { drawSceneScreen(true, false); }
    public static void paintState24() { drawSceneScreen(false, true); }
    public static void paintState25() { drawSceneScreen(false, true); }
    public static void paintState26() { drawSceneScreen(false, true); }
    /**
     * Sets panelSlidingIn before drawing; drawReplayRun clears it before its own draw.
     */
    public static void paintClapperHold() { panelSlidingIn = true; drawSceneScreen(true, false); }
    public final void paintState34() { showPrompt(getString(79+boardType), getString(34), false, true); }
    public final void paintState35() { String s;
                   if( gameMode == 1 ) { s = getString(35); }
    else  { s = getString(36); }
    showPrompt(getString(79+boardType), s, false, true);}
    public final void paintState42() { showPrompt(getString(79+boardType), getString(37), false, true); }

    /**
     * Clears the times and marks for all 27 cells of the three boards.
     */
    public static final void resetCellTargets()
    {
      for (int i = 0; i < 27; i++)
      {
    	runResults[i] = 0;
    	cellMarked[i] = false;
      }
    }

    /**
     * Clears results to -1 (no result), unlocks every cell and zeroes the counts, then resets
     * bestTime to 0 and lastOpenCell to 2.
     */
    public static final void resetCells()
    {
      int i = 0;
      for (; i < 27; i++)
      {
    	stuntResults[i] = -1;
    	cellLocked[i] = false;
    	cellPlayCounts[i] = 0;
      }
      bestTime = 0;
      lastOpenCell = 2;
    }

    /**
     * board is the board (0 to 2) and cell the cell (0 to 8). The table read depends on the current
     * gameMode: mode 1 uses stuntResults, other modes use runResults.
     */
    public static final int getCellResult(int board, int cell)
    {
      int index = board * 9 + cell;
      return gameMode == 1 ? stuntResults[index] : runResults[index];
    }

    public static final int getCellCount(int board, int cell)
    {
      return cellPlayCounts[board * 9 + cell];
    }

    /**
     * Counts the cells whose stuntResults result has reached the cell's target. It always reads
     * stuntResults, whatever gameMode is.
     */
    public static final int countTargetsMet(int board)
    {
      int count = 0;
      int offset = board * 9;
      for (int cell = 0; cell < 9; cell++)
        if (getGoldScore(board, cell) <= stuntResults[offset + cell])
          count++;
      return count;
    }

    /**
     * Sums the star score of each of the three boards, so the result lies between 0 and 15.
     */
    public static final int totalStars()
    {
      int firstBoard = countTargetsMet(0);
      int secondBoard = countTargetsMet(1);
      int thirdBoard = countTargetsMet(2);
      return starsForCount(firstBoard) + starsForCount(secondBoard) + starsForCount(thirdBoard);
    }

    /**
     * Maps a filled count to stars: 0 gives 0, 1 to 2 give 1, 3 to 4 give 2, 5 to 6 give 3, 7 to 8
     * give 4, and 9 gives 5.
     */
    public static final int starsForCount(int count)
    {
      int stars = 0;
           if (count >= 9) stars = 5;
      else if (count >= 7) stars = 4;
      else if (count >= 5) stars = 3;
      else if (count >= 3) stars = 2;
      else if (count >= 1) stars = 1;
      return stars;
    }

    /**
     * Chooses the table by the mode argument rather than by gameMode, in the same way
     * getCellResult chooses; board is the board and cell the cell.
     */
    public static final void setCellValue(int mode, int board, int cell, int value)
    {
      int flatIndex = board * 9 + cell;
      if (mode == 1) {
        stuntResults[flatIndex] = value;
      } else {
        runResults[flatIndex] = value;
      }
    }

    /**
     * These setters use the same board*9+cell index, so board must be 0 to 2 and cell 0 to 8 to stay
     * within the 27 entries the reset loops cover.
     */
    public static final void setCellLocked(int board, int cell, boolean locked)
    {
      int i = board * 9 + cell;
      cellLocked[i] = locked;
    }

    public static final void setCellMarked(int board, int cell, boolean marked)
    {
      int i = board * 9 + cell;
      cellMarked[i] = marked;
    }

    public static final boolean isCellMarked(int board, int cell)
    {
      int index = board * 9 + cell;
      return cellMarked[index];
    }

    public static final void setCellCount(int board, int cell, int count)
    {
      int index = board * 9 + cell;
      cellPlayCounts[index] = count;
    }

    /**
     * Start x of the running stretch on the front wheel only (handleFrontWheelRide) and on the rear wheel
     * only (handleRearWheelRide); 0 while no such stretch runs, as level x is always above 0.
     */
    public static int frontWheelRideStart;
    public static int rearWheelRideStart;
    /**
     * Seed of the last readBits call and the state of the bit stream it started.
     */
    private static int bitSeed;
    private static int bitState;

    /**
     * The per-frame action of live play, the twin of updateReplayFrame with the keys in place of the
     * recording: one 60 ms step of the run clock, the film camera, the slots, the rival and the
     * helicopter, then the player's input and the physics.
     */
    public static void updateGameFrame() {
        gameClock.update();
        updateRunFrame();
        runPhysicsStep(fixedDivInt(60, 1000));
        if (bossAlive) {
            updateRival();
        }
        if (isLost || canDrop) {
            updateHelicopter();
        }
        updateInput();
        followVehicle();
    }

    /**
     * Per-step update of live play and replay alike, run before the slots move: the film camera
     * follows the vehicle by one 60 ms step, and its frame (drawScreenBorders) shows from the
     * first step on (startIntro hid it).
     */
    public static void updateRunFrame() {
        hasWarning = true;
        stepCamera(fixedDivInt(60, 1000), bodySlot);
    }

    /**
     * Runs when drawTrack met water columns in this frame: draws the water again over the rival
     * car, which renderFrame draws after drawSpecialTiles, and clears the count for the next frame.
     */
    public static void drawWaterColumns() {
        drawSpecialTiles();
        waterColumnCount = 0;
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
     * drawCar); a full meter ends the run with reason 13.
     */
    public static void addDamage(int amount) {
        changed = true;
        damage = minOf(damage + amount, 100);
        if (damage == 100) {
            endGame(13);
        }
    }

    /**
     * Adds nitro; the bar holds 128 (8 segments of 16).
     */
    public static void addEnergy(int amount) {
        nitroLevel = minOf(nitroLevel + amount, 128);
    }

    /**
     * Stretch on the front wheel only: end false keeps its start x, end true scores 10 for each
     * whole unit ridden forward since then and closes the stretch.
     */
    public static void handleFrontWheelRide(int x, boolean end) {
        if (!end) {
            if (frontWheelRideStart == 0) {
                frontWheelRideStart = x;
            }
        } else if (frontWheelRideStart != 0) {
            addScore(maxOf(0, x - frontWheelRideStart) / 4096 * 10);
            frontWheelRideStart = 0;
        }
    }

    /**
     * Stretch on the rear wheel only, kept and scored as in handleFrontWheelRide.
     */
    public static void handleRearWheelRide(int x, boolean end) {
        if (!end) {
            if (rearWheelRideStart == 0) {
                rearWheelRideStart = x;
            }
        } else if (rearWheelRideStart != 0) {
            addScore(maxOf(0, x - rearWheelRideStart) / 4096 * 10);
            rearWheelRideStart = 0;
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
     * lastOpenCell, the last open index of the progress record (2 on a fresh record: the first row
     * of board 0). storeResult moves it on.
     */
    public static boolean isCellBlocked(int board, int cell) {
        return board * 9 + cell > lastOpenCell;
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
        rankGold = stageCleared && score >= getGoldScore(boardType, levelIndex);
        rankSilver = stageCleared && score >= getSilverScore(boardType, levelIndex);
        rankBronze = stageCleared && score >= getBronzeScore(boardType, levelIndex);
        if (stageCleared) {
            if (gameMode == 1 || score > getCellResult(boardType, levelIndex)) {
                setCellValue(gameMode, boardType, levelIndex, score);
            }
            lastOpenCell = maxOf(lastOpenCell, minOf(26, boardType * 9 + levelIndex + 3));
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
    public static int wheelPhase(int x) {
        return absValue(x);
    }

    /**
     * Appends a line with the text of each achievement earned in this run; bit n has text 98 + n.
     */
    public static void appendAchievements() {
        for (int bit = 0; bit < 17; ++bit) {
            if (isFlagSet(1 << bit)) {
                textBuffer.append("|");
                textBuffer.append(getAchievementText(bit));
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
