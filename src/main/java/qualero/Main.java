package qualero;

import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AiCar;
import unnamed.Board2;
import unnamed.Board;
import unnamed.CanvasHolder;
import unnamed.Cell;
import unnamed.Clock;
import unnamed.Sprite;

/**
 * MIDlet holding the game's shared static state and the screen painters. Drawing in this part
 * follows one pattern: pushRegion opens a region and a matching popTransform closes it before
 * the method returns, including on early returns.
 */
public class Main extends MIDlet implements PlayerListener, Runnable
{
  public static final void attachMidlet(Main midlet)
  {
    app = midlet;
    display = Display.getDisplay(midlet);
    canvas = new CanvasHolder();

    try
    {
      String gameLinkSetting;
      if (((gameLinkSetting = app.getAppProperty("GameLinkEnabled")).equals("true")) || (gameLinkSetting.equals("TRUE")))
      {
        gameLinkEnabled = true;
      }
    }
    catch (Exception ex)
    {
    }
  }

  public static final long getViewport()
  {
    int depth;
    if ((depth = transformStackSize) < 6)
    {
      return packRect(0, 0, 240, 320);
    }

    return packRect(transformStack[(depth - 6)], transformStack[(depth - 5)], transformStack[(depth - 2)], transformStack[(depth - 1)]);
  }

  public static final void pushRegion(long rect)
  {
    pushRegionAt(rect, 0, 0);
  }

  public static final void pushRegionAt(long rect, int offsetX, int offsetY) {
    int height = (int)rect & 0xFFFF;
    int width = (int)(rect >> 16) & 0xFFFF;
    int y = ((int)(rect >> 32) & 0xFFFF) - regionOriginY;

    int x;

    pushRect((x = ((int)(rect >> 48) & 0xFFFF) - regionOriginX) + offsetX, y + offsetY, width, height, x, y);
  }

  // Restores the translation, clip and size saved by pushRect
  public static final void popTransform()
  {
    transformStackSize -= 2;

    int offsetY = transformStack[(--transformStackSize)];
    int offsetX = transformStack[(--transformStackSize)];
    int translateY = transformStack[(--transformStackSize)];
    int translateX = transformStack[(--transformStackSize)];
    screenHeight = transformStack[(transformStackSize - 1)];
    screenWidth = transformStack[(transformStackSize - 2)];
    graphics.translate(-translateX, -translateY);
    setClipRect(graphics, 0, 0, screenWidth, screenHeight);

    regionOriginX -= offsetX;
    regionOriginY -= offsetY;
  }

  public static final int drawText(int font, String text, int anchor)
  {
    if (text == null)
    {
      return 0;
    }

    int x = 0;
    int y = 0;

    if ((anchor & 8) != 0)
    {
      x = screenWidth;
    }
    else if ((anchor & 1) != 0)
    {
      x = screenWidth / 2;
    }

    if ((anchor & 32) != 0)
    {
      y = screenHeight;
    }
    else if ((anchor & 2) != 0)
    {
      y = screenHeight / 2;
    }
    else if ((anchor & 64) != 0)
    {
      y = getDescent(font);
    }

    return drawString(font, text, x, y, anchor);
  }

  // Packs x, y, width and height into 16-bit fields of one long
  public static final long packRect(int x, int y, int width, int height)
  {
    return (long)x << 48 | (long)y << 32 | width << 16 | height;
  }

  public static final int unpackWidth(long rect)
  {
    return (int)(rect >> 16) & 0xFFFF;
  }

  public static final int unpackHeight(long rect)
  {
    return (int)rect & 0xFFFF;
  }

  public static void beginFrame(Graphics g)
  {
    graphics = g;
    resetStack();

    if (isPaused())
    {
      graphics.setColor(0);
      fillRect(graphics, 0, 0, 240, 320);
    }
  }

  public static void releaseGraphics()
  {
    graphics = null;
  }

  // Saves the new translation and size on the stack, then translates and clips to it
  private static final void pushRect(int x, int y, int width, int height, int offsetX, int offsetY)
  {
    transformStack[(transformStackSize++)] = x;

    transformStack[(transformStackSize++)] = y;

    transformStack[(transformStackSize++)] = offsetX;

    transformStack[(transformStackSize++)] = offsetY;

    transformStack[(transformStackSize++)] = width;

    screenWidth = width;
    transformStack[(transformStackSize++)] = height;
    screenHeight = height;

    graphics.translate(x, y);
    clipRect(graphics, 0, 0, width, height);

    regionOriginX += offsetX;
    regionOriginY += offsetY;
  }

  private static final void resetStack()
  {
    transformStackSize = 0;
    regionOriginX = 0;
    regionOriginY = 0;

    transformStack[(transformStackSize++)] = 240;
    screenWidth = 240;
    transformStack[(transformStackSize++)] = 320;
    screenHeight = 320;
  }

  public static boolean isAudioBusy()
  {
    return false;
  }

  public static final void stopCurrentClip()
  {
    if (currentPlayer != null)
    {
      stopPlayer(currentPlayer);
      app.detachPlayer(currentPlayer);
      currentPlayer = null;
    }

    resumeClipIndex = -1;
    currentClip = -1;
  }

  public static final void playClip(int index)
  {
    if (getClip(index) == null)
    {
      return;
    }

    if (isContinuousClip(index))
    {
      if (isCurrentClipPlaying(index))
      {
        return;
      }

      if ((currentClip != -1) && (clips[index] == clips[currentClip]) && (isCurrentClipPlaying(currentClip)) && (isContinuousClip(currentClip)))
      {
        currentClip = index;
        return;
      }
    }

    stopCurrentClip();

    if (audioSuspended)
    {
      if (isLoopingClip(index))
      {
        resumeClipIndex = index;
      }

      return;
    }

    currentClip = index;

    if (!shouldPlayClip(index))
    {
      return;
    }

    currentPlayer = app.startClipPlayer(index);
  }

  public static final int getVolume()
  {
    return volumeLevel;
  }

  public static final void setVolume(int volume)
  {
    volumeLevel = volume;

    if ((currentPlayer != null) && (isPlayerStarted(currentPlayer)))
    {
      applyVolume(currentPlayer);
    }
  }

  public static final boolean isContinuousClip(int index)
  {
    if ((clipFlags[index] & 0x1) == 1)
    {
      return true;
    }

    return false;
  }

  public static final boolean isLoopingClip(int index)
  {
    if ((clipFlags[index] & 0x2) != 0)
    {
      return true;
    }

    return false;
  }

  public static final void setAudioEnabled(boolean enabled)
  {
    if (enabled != isAudioEnabled())
    {
      if (enabled)
      {
        volumeLevel = savedVolume;
      }
      else
      {
        savedVolume = volumeLevel;
        volumeLevel = 0;
      }

      refreshClip();
    }
  }

  public static final boolean isAudioEnabled()
  {
    if (volumeLevel > 0)
    {
      return true;
    }

    return false;
  }

  // Reads the clip headers; a clip with parent -1 carries its own length-prefixed data
  public static final void loadClipTable()
  {
    for (int slot = 0; slot < 11; slot++)
    {
      clipParents[slot] = -2;
    }

    InputStream resource;
    DataInputStream stream = null;

    try {
      if ((resource = app.getClass().getResourceAsStream("/qualero/audio")) == null) {
        return;
      }
      stream = new DataInputStream(resource);

      stream.skipBytes(3);

      int count = stream.readUnsignedByte();

      int offset = 4;

      for (int slot = 0; slot < count; slot++)
      {
        offset++;

        if (stream.readBoolean())
        {
          boolean looping = stream.readBoolean();

          int flags = stream.readUnsignedByte();

          clipFlags[slot] = (byte)(flags | (looping ? 2 : 0));

          byte parent = stream.readByte();

          offset += 3;
          clipDataOffsets[slot] = offset;

          if (parent == -1)
          {
            int size = stream.readUnsignedShort();

            stream.skipBytes(size);

            offset += 2 + size;
          }
          else
          {
            clips[slot] = clips[parent];
          }

          clipParents[slot] = parent;
        }
      }

      stream.close();
    }
    catch (Exception ex)
    {
    }

    audioReady = true;
  }

  public static final int countPendingClips()
  {
    int missing = 1;

    for (int slot = 0; slot < 11; slot++)
    {
      if (isClipLoadable(slot))
      {
        for (int other = slot + 1; other < 11; other++)
        {
          if ((clipParents[other] != slot) || (clips[other] == null))
            continue;
          clips[slot] = clips[other];
          break;
        }

        if (clips[slot] == null)
        {
          missing++;
        }

      }
      else
      {
        clearClip(slot);

        for (int other = slot + 1; other < 11; other++)
        {
          if (clipParents[other] == slot)
          {
            clearClip(other);
          }
        }
      }
    }

    return missing;
  }

  public static final void openClipStream()
  {
    if (loadStream == null)
    {
      loadStream = new DataInputStream(app.getClass().getResourceAsStream("/qualero/audio"));
      streamOffset = 0;
      loadIndex = 0;
    }
  }

  public static final boolean loadNextClip()
  {
    if (loadIndex < 11)
    {
      try
      {
        if ((isClipLoadable(loadIndex)) && (clips[loadIndex] == null))
        {
          loadStream.skipBytes(clipDataOffsets[loadIndex] - streamOffset);

          int size = loadStream.readUnsignedShort();

          clips[loadIndex] = app.readClipPlayer(loadIndex, loadStream, size);

          streamOffset = (clipDataOffsets[loadIndex] + 2 + size);

          loadProgress[1] += 1;
        }

        loadIndex += 1;
      }
      catch (Exception ex)
      {
      }
    }

    if (loadIndex == 11)
    {
      closeClipStream();

      for (int slot = 10; slot >= 0; slot--) {
        if ((tableValue(7, slot, 0) & loadFlags) == 0) {
          if (clipParents[slot] == -1)
            clearClip(slot);
        }
        else if (clipParents[slot] >= 0) {
          clips[slot] = clips[clipParents[slot]];
        }
      }
      loadProgress[1] += 1;
      return true;
    }

    return false;
  }

  public static final Object getClip(int index)
  {
    return clips[index];
  }

  public static final void clearClip(int index)
  {
    clips[index] = null;
  }

  public static final int getCurrentClip()
  {
    return currentClip;
  }

  public static final void suspendClip()
  {
    if ((!audioReady) && (currentClip == -1))
    {
      audioSuspended = true;
      return;
    }

    int clip = currentClip;
    Object player = currentPlayer;

    stopCurrentClip();
    releaseClip(clip, player);

    if (clip != -1)
    {
      resumeClipIndex = clip;
    }

    audioSuspended = true;
  }

  public static final void resumeClip()
  {
    if (!audioReady)
    {
      audioSuspended = false;
      return;
    }

    if (!audioSuspended)
    {
      suspendClip();
    }

    app.loadPendingClip();

    audioSuspended = false;

    if (resumeClipIndex != -1)
    {
      playClip(resumeClipIndex);
    }

    resumeClipIndex = -1;
  }

  public static final void refreshClip()
  {
    if (currentClip == -1)
    {
      return;
    }

    if (shouldPlayClip(currentClip))
    {
      if (isLoopingClip(currentClip))
      {
        int clip = currentClip;

        stopCurrentClip();
        playClip(clip);
      }
    }
    else if (currentPlayer != null)
    {
      stopPlayer(currentPlayer);
      app.detachPlayer(currentPlayer);
      currentPlayer = null;
    }
  }

  private static boolean isClipLoadable(int index) {
    if (clipParents[index] == -1) {
      if ((tableValue(7, index, 0) & loadFlags) != 0) {
        return true;
      }
      for (int other = index + 1; other < 11; other++) {
        if ((clipParents[other] == index) && ((tableValue(7, other, 0) & loadFlags) != 0)) {
          return true;
        }
      }
    }
    return false;
  }

  private static void closeClipStream() {
    if (loadStream != null) {
      try {
        loadStream.close();
      } catch (Exception e) {}
      loadStream = null;
    }
  }

  private static final boolean isCurrentClipPlaying(int index) {
    if ((currentClip == index) && (currentPlayer != null))
    {
      if (isLoopingClip(index)) {
        return true;
      }

      if (isPlayerStarted(currentPlayer)) {
        return true;
      }
    }

    return false;
  }

  private static final boolean shouldPlayClip(int index)
  {
    if (!isAudioEnabled())
    {
      return false;
    }

    if (isContinuousClip(index))
    {
      return continuousClipsEnabled;
    }

    return otherClipsEnabled;
  }

  public final void initAudio()
  {
    timer = new Timer();

    loadClipTable();
  }

  public final Object readClipPlayer(int index, DataInputStream stream, int size)
  {
    Player player;

    try
    {
      byte[] buffer = new byte[size];

      readFully(stream, buffer, 0, size);

      player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/midi");

      prefetchPlayer(player);
    }
    catch (Exception ex)
    {
      return null;
    }

    return player;
  }

  public final Object startClipPlayer(int index)
  {
    Player player;

    if ((player = prepareClipPlayer(index)) != null)
    {
      try
      {
        isTimed = isLoopingClip(index);
        player.start();

        if (isTimed)
        {
          long duration = player.getDuration() / 1000L;

          restartTask = new Board2(app);

          timer.schedule(restartTask, duration);
        }
      }
      catch (Exception ex)
      {
      }
    }

    return player;
  }

  public static void stopPlayer(Object o)
  {
    Player player = (Player)o;
    try {
      player.stop();
    } catch (Exception ex) {
    }
  }

  public final void detachPlayer(Object o)
  {
    Player player;
    (player = (Player)o).removePlayerListener(this);

    if (restartTask != null) {
      restartTask.cancel();

      restartTask = null;
    }
  }

  public static void applyVolume(Object o) {
    Control control;
    Player player;
    if ((control = (player = (Player)o).getControl("VolumeControl")) != null) {
      VolumeControl volumeControl;
      (volumeControl = (VolumeControl)control).setLevel(getVolume() * 100 / 4);
    }
  }

  public static void releaseClip(int index, Object player) {
    if (index != -1) {
      int parent;
      if ((parent = clipParents[index]) == -1) {
        parent = index;
      }

      clearClip(parent);

      int other = parent + 1;

      while (other < 11) {
        if (clipParents[other] == parent) {
          clearClip(other);
        }
        other++;
      }
    }

    if (player != null) {
      try {
        ((Player)player).close();
      } catch (Exception ex) {
      }
    }
  }

  public final void loadPendingClip() {
    if (resumeClipIndex == -1) {
      return;
    }

    InputStream resource;
    DataInputStream stream = null;

    try {
      if ((resource = app.getClass().getResourceAsStream("/qualero/audio")) == null) {
        return;
      }
      stream = new DataInputStream(resource);

      int index;

      if ((index = clipParents[resumeClipIndex]) == -1) {
        index = resumeClipIndex;
      }

      stream.skipBytes(clipDataOffsets[index]);

      int size = stream.readUnsignedShort();

      clips[index] = readClipPlayer(index, stream, size);

      int other = 10;
      while (other > index) {
        if ((clipParents[other] == index) && ((tableValue(7, other, 0) & loadFlags) != 0)) {
          clips[other] = clips[index];
        }
        other--;
      }

      if ((tableValue(7, index, 0) & loadFlags) == 0) {
        clearClip(index);
      }

      stream.close();
    }
    catch (Exception ex)
    {
      return;
    }

    if (!isLoopingClip(resumeClipIndex)) {
      resumeClipIndex = -1;
    }
  }

  public static boolean isPlayerStarted(Object o)
  {
    if (((Player)o).getState() == Player.STARTED)
    {
      return true;
    }

    return false;
  }

  public final void playerUpdate(Player player, String eventName, Object eventData)
  {
    if ("deviceAvailable".equals(eventName))
    {
      refreshClip();
      return;
    }

    if ("deviceUnavailable".equals(eventName))
    {
      try
      {
        Thread.sleep(2000L);
      }
      catch (Exception ex)
      {
      }

      refreshClip();
    }
  }

  public static void restartCurrentClip()
  {
    int clip;

    if ((clip = getCurrentClip()) >= 0)
    {
      stopCurrentClip();
      playClip(clip);
    }
  }

  public static int framePeriod = 60;

  public static CanvasHolder canvas;

  public static Display display;

  public static Main app;

  public static final Object lock = new Object();

  public static boolean gameLinkEnabled = false;

  public static Graphics graphics;

  public static int screenWidth;

  public static int screenHeight;

  public static int regionOriginX;

  public static int regionOriginY;

  private static int[] transformStack = new int[72];

  private static int transformStackSize;

  public static final int[] clipDataOffsets = new int[11];

  public static final Object[] clips = new Object[11];

  public static final int[] clipParents = new int[11];

  public static int resumeClipIndex = -1;

  private static final byte[] clipFlags = new byte[11];

  private static boolean continuousClipsEnabled = true;

  private static boolean otherClipsEnabled = true;

  private static int currentClip = -1;

  private static Object currentPlayer;

  private static boolean audioReady;

  private static boolean audioSuspended;

  private static int volumeLevel = 3;

  private static int savedVolume = 3;

  private Board2 restartTask;

  private Timer timer;

  private boolean isTimed;

  public static final String[] pages = new String[228];

  private static final int[] pageOffsets = new int[228];

  /**
   * This table has entries for 0 to 90 degrees inclusive, and sinScaled derives the other
   * quadrants from it.
   */
  public static final int[] sineTable = new int[91];

  // [0] = items still to load, [1] = items loaded so far
  public static int[] loadProgress;

  public static final byte[] packedData;

  public static DataInputStream loadStream;

  public static int loadFlags;

  public static int loadIndex;

  public static int streamOffset;

  public static int rangeStart;

  public static int rangeEnd;

  private static boolean pagesLoaded;

  private static boolean imagesLoaded;

  private static boolean clipsLoaded;

  private static boolean extrasLoaded;

  private static long loadStartTime;

  private static boolean loadStarted;

  private static boolean forceReload;

  private static byte[][] spriteData;

  private static byte[][] imageHeaders;

  private static byte[][] palettes;

  private static int paletteCount;

  private static Image[] images;

  private static byte[] imageNeeded;

  private static int imageCount;

  private static boolean blockUnread;

  private static int blockType;

  private static int blockWidth;

  private static int blockHeight;

  private static int blockLength;

  private static byte[] paletteBackup;

  private static boolean bufferValid;

  private static byte[][] glyphTables;

  private static byte[][] fontInfo;

  private static Font[] fonts;

  public static String fontSampleText;

  public static int fontIndex;

  private static int cheatCode;

  private static long pressedActions;

  private static long pendingActionReleases;

  private static long heldKeys;

  private static long heldNegativeKeys;

  private static long pendingKeyReleases;

  private static long pendingNegativeKeyReleases;

  private static int lastPressTime;

  private static int lastReleaseTime;

  private static int pressFrame;

  public static int[][] tables;

  public static int[] tableColumns;

  private static int[] atanTable;

  private static int languageCount;

  public String languageCode;

  public int languageIndex;

  private static int savedClipHeight;

  private static int savedClipX;

  private static int savedClipY;

  private static int savedClipWidth;

  private static final Board[] sceneBoards;

  private static short[] wrappedLineLengths;

  private static char alignTag;

  private static int widestLineWidth;

  public static int[] crcTable;

  public static int selectedMode;

  public static int selectedTrack;

  public static int selectedCar;

  public static int selectedActiveSlot;

  public static int selectedFreeSlot;

  public static int selectedSlotType;

  public static int selectedUpgrade;

  private static Thread[] threads;

  private static Image[] splashImages;

  private static int splashFrame;

  private static int splashShownTime;

  public static int frameNumber;

  public static volatile int appState;

  private static boolean pauseBlocked;

  // per state: bit n set means command n belongs to that state
  private static long[] commandMasks;

  private static int[] sceneSelections;

  private static final Clock gameTimer;

  private static int currentScene;

  private static int queuedCode;

  private static int[] softkeyCommands;

  private static int[] listCommands;

  private static int listCommandCount;

  private static int stateStartTime;

  private static int stateEndTime;

  private static int frameTime;

  private static boolean repaintPending;

  private static boolean fullRepaintPending;

  private static boolean fullRepaintThisFrame;

  private static Board stateTextBox;

  private static int itemCount;

  private static int listCursor;

  private static boolean exitActionDone;

  private static boolean secondaryActionDone;

  private static boolean actionsArmed;

  private static boolean sceneChanging;

  private static int lastMenuCommand;

  private static int[] backLinks;

  private static Cell firstEntity;

  private static boolean entityUpdateStopped;

  public static int mapWidth;

  public static int mapHeight;

  private static byte[] tileMap;

  private static Cell[] entitySlots;

  private static byte nextSlot;

  private static int entityCount;

  private static Image backBuffer;

  private static Graphics backBufferGraphics;

  private static int bufferTileX;

  private static int bufferTileY;

  private static boolean bufferDirty;

  private static boolean bufferInvalid;

  private static boolean[] dirtyTiles;

  private static boolean tileStillDirty;

  private static String moneyText;

  private static int moneyValue;

  private static String numberText;

  private static int numberValue;

  private static String timeText;

  private static int timeValue;

  public static boolean playerPlaced;

  public static AiCar player;

  public static boolean inProgress;

  public static long cameraLead;

  public static int activeIndex;

  public static int frameCounter;

  public static String message;

  private static int messageTime;

  public static StringBuffer textBuffer;

  public static boolean debugView;

  private static int randomSeed;

  private static int randomShift;

  public static final Clock clock;

  private static byte[] routeData;

  private static int[] routeOffsets;

  private static int[] routeEntryOffsets;

  private static int currentRoute;

  public static int maxRouteEntries;

  public static AiCar[] markers;

  public static boolean markersShown;

  public static int spawnedMarkerCount;

  public static AiCar[] vehicles;

  private static boolean[] vehicleActive;

  public static int vehicleCount;

  private static final byte[] cells;

  private static boolean levelLoaded;

  private static byte[] spawnData;

  private static int[] spawnOffsets;

  public static int debrisCheckColumn;

  public static int viewHalfWidth;

  public static int viewHalfHeight;

  private static long cameraPosition;

  public boolean redrawRequested;

  private static int[] bestTimes;

  private static boolean[] carsUnlocked;

  private static boolean[] tracksUnlocked;

  public static AiCar[] actors;

  public static int[] actorX;

  public static int[] actorY;

  public static boolean actorsPlaced;

  public static int nearActorIndex;

  public static String[] actorLabels;

  public static int[] actorLabelOffsets;

  private static int actorActionTime;

  public static final int[] lowScorePercent;

  public static final int[] maxTargetPercent;

  public static final int[] highScorePercent;

  public static int betAmount;

  public static int betScoreReward;

  public static int playerSlotIndex;

  public static byte pickedType;

  public static int betDoublings;

  /**
   * Holds 1, -1 or 0 per level 0 to 4, as set by updateRivalAttitudes. getRivalRefusalText and
   * isRivalWilling read it.
   */
  public static byte[] levelTrend;

  public static int[] highScores;

  public static int carIndex;

  // Four slots of eight bytes each; byte 6 marks an active slot.
  private static byte[] slotData;

  public static final int[] winLimits;

  public static AiCar[] activePlayers;

  public static int activeCount;

  public static Cell[] checkpoints;

  public static int maxSpawns;

  public static int checkpointCount;

  public static int stageType;

  public static int currentStage;

  public static int stageSpawnGroup;

  public static int lapCount;

  public static int racePosition;

  public static int roundResult;

  public static byte[] trackVariants;

  public static byte[] levelWins;

  public static int creditsBase;

  public static int raceScoreReward;

  public static int raceStageIndex;

  public static int raceStageType;

  public static int raceOpponentCount;

  public static int raceStartTime;

  public static int stageRival;

  public static int splitStartTime;

  public static int raceWinCount;

  public static boolean resumeAvailable;

  public static boolean goalShown;

  private static int score;

  private static int credits;

  private static String creditsText;

  private static String scoreText;

  public static boolean autoAccelerate;

  private static int accumulatedFlags;

  private static int queuedRequests;

  private static int queuedFlags;

  private static int queueFrom;

  private static int queueCount;

  public static int cameraX;

  public static int cameraY;

  public static int focusX;

  public static int focusY;

  public static int firstCol;

  public static int lastCol;

  public static int firstRow;

  public static int lastRow;

  public static int layerOffsetX;

  public static int layerOffsetY;

  public static int tileSize;

  public static int halfTileSize;

  public static int particleCount;

  public static int lastParticleCount;

  public static byte[] visibleCells;

  // Per map cell: low nibble is the neighbour mask, high nibble the open corner.
  private static final byte[] cellFlags;

  private static int listTopRow;

  private static boolean rendererReady;

  private static Graphics3D graphics3D;

  private static World mainWorld;

  private static World backWorld;

  private static Background background;

  private static Camera[] cameras;

  private static Group[] carRoots;

  private static Group[] shadowGroups;

  private static Group[] lightGroups;

  private static Group[][] spoilerGroups;

  private static Group[][] frontWheels;

  private static Group[][] wheelTrimGroups;

  private static Group[] cameraGroups;

  private static int loadedCar;

  private static int loadedPaint;

  private static int wheelSetIndex;

  private static int spoilerIndex;

  private static int lastSteerTime;

  private static int steerSpeed;

  private static boolean carInScene;

  private static String[] rankLines;

  private static char[] charBuffer;

  private static byte[] headerBytes;

  private static byte[] footerBytes;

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
  public static int lastPanelStamp;

  static
  {
    // Sine of each whole degree from 1 to 90 by repeated rotation, 16-bit fraction
    long sin = 0L;
    long cos = 16777216L;
    long cosStep = 2555L;
    long sinStep = 292802L;

    for (int degree = 0; degree < 90; degree++)
    {
      long prevCos = cos;
      cos -= (cosStep * cos >> 24) + (sinStep * sin >> 24);
      sin += (sinStep * prevCos >> 24) - (cosStep * sin >> 24);
      sineTable[(degree + 1)] = (int)(sin >> 8);
    }

    loadProgress = new int[2];

    packedData = new byte[32078];

    loadStarted = false;

    spriteData = new byte[288][];

    fontInfo = new byte[3][];
    fonts = new Font[3];

    fontIndex = -1;
    cheatCode = -1;

    sceneBoards = new Board[5];

    wrappedLineLengths = new short[20];

    threads = new Thread[16];

    appState = 0;

    commandMasks = new long[103];
    sceneSelections = new int[103];

    gameTimer = new Clock(null);

    currentScene = 0;
    queuedCode = -1;

    softkeyCommands = new int[6];
    listCommands = new int[16];

    stateEndTime = Integer.MAX_VALUE;

    sceneChanging = false;
    lastMenuCommand = -128;

    backLinks = new int[103];

    tileMap = new byte[14400];
    entitySlots = new Cell[128];

    backBuffer = null;
    backBufferGraphics = null;

    bufferTileX = 0;
    bufferTileY = 0;

    bufferDirty = false;
    bufferInvalid = true;

    dirtyTiles = new boolean[90];

    moneyValue = -1;
    numberValue = -1;
    timeValue = -1;

    textBuffer = new StringBuffer(50);

    clock = new Clock(getGameTimer());

    currentRoute = -1;

    markers = new AiCar[3];

    vehicles = new AiCar[5];

    vehicleActive = new boolean[5];

    cells = new byte[14400];

    levelLoaded = false;

    bestTimes = new int[12];

    carsUnlocked = new boolean[12];
    tracksUnlocked = new boolean[12];

    actors = new AiCar[9];

    actorX = new int[9];
    actorY = new int[9];

    actorsPlaced = false;
    nearActorIndex = -1;

    lowScorePercent = new int[]{50, 50, 50, 50, 50};
    maxTargetPercent = new int[]{200, 200, 200, 200, 200};
    highScorePercent = new int[]{150, 150, 150, 150, 150};

    levelTrend = new byte[5];
    highScores = new int[5];

    slotData = new byte[32];

    winLimits = new int[]{3, 3, 3, 3, 3};

    stageType = -1;
    roundResult = 0;

    trackVariants = new byte[3];
    levelWins = new byte[5];

    visibleCells = new byte[90];

    cellFlags = new byte[14400];

    cameras = new Camera[4];

    carRoots = new Group[4];

    shadowGroups = new Group[4];
    lightGroups = new Group[4];
    spoilerGroups = new Group[4][2];
    frontWheels = new Group[4][2];
    wheelTrimGroups = new Group[4][2];
    cameraGroups = new Group[4];

    rankLines = new String[6];
    charBuffer = new char[3];

    // Flat profiles of the menu backdrop: (width, height) pairs in 1/256 of the screen width; ten blocks 26 wide
    // (24 px of 240) cover the screen, and every block of a profile has the same height.
    headerBytes = toBytes("\032\024\032\024\032\024\032\024\032\024\032\024\032\024\032\024\032\024\032\024");
    footerBytes = toBytes("\032\050\032\050\032\050\032\050\032\050\032\050\032\050\032\050\032\050\032\050");
  }

   private final Player prepareClipPlayer(int index) {
      Player player = null;
      try {
         // If any step fails, the player returned is null or only partly set up.
         player = (Player)getClip(index);
         player.addPlayerListener(this);
         player.setMediaTime(0);
         applyVolume(player);
      }
      catch (Exception exception) {
         ; 
      }
      return player;
   }

   private static void prefetchPlayer(Player player) {
      try 
      {
         player.prefetch();
      }
      catch (Exception exception)
      {
         ; 
      }
   }

   public static final String getPageName(int id) {
      if (id < 0) {
         return null;
      }
      else {
         return pages[id];
      }
   }

   public static final String getLabel(int label) {
      // 666 reads a JAD attribute instead of a page, and any failure returns a fixed message.
      if (label == 666) {

         try {
             return app.getAppProperty("GameLinkName-" + app.languageCode);
         } catch (Exception exception) {
             return "Error getting JAD variable";
         }

      } else {
         return pages[label];
      }
   }

   /**
    * The 3 header bytes and the 2-byte count make the first entry start at offset 5. Each stored
    * offset points past the 2-byte ID, at the entry's length field. Example: the first entry's
    * length field is at offset 7. An offset of 0 therefore always means the page is absent.
    */
   public static final void loadPageIndex() {
      try {
         DataInputStream dis = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/" + Main.app.languageCode));
         dis.readUnsignedByte();
         dis.readUnsignedByte();
         dis.readUnsignedByte();
         int pageCount = dis.readUnsignedShort();
         int dataOffset = 5;
         for(int i=0; i<pageCount; i++)
         {
            int ID = dis.readUnsignedShort();
            dataOffset += 2;
            pageOffsets[ID] = dataOffset;
            int len = dis.readUnsignedShort();
            dis.skipBytes(len);
            dataOffset += 2 + len;
         }
         dis.close();
      }
      catch (Exception exception)
      {
         ; 
      }
   }

   public static final int countMissingPages()
   {
      int missingPages = 0;
      
      for(int ID=0; ID<228; ID++)
         {
            if((tableValue(5, ID, 0) & loadFlags) != 0)
            {
               if(pages[ID] == null && pageOffsets[ID] != 0)
               {
               missingPages++;
               }
            }
            else
            {
               // Pages outside the current flags are released, so they count as missing when they
               // are selected again.
               pages[ID] = null;
            }
         }
      
      return missingPages;
   }

   public static final void openPageStream() 
   {
      if (loadStream == null) 
      {
         loadStream = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/" + Main.app.languageCode));
         streamOffset = 0;//Offset from file
         loadIndex = -1;//Cell index
         advancePageIndex();
      }
   
   }

   public static final boolean readPageStep() 
   {
      boolean found = false;
   
      // At most one page is read per call. Pages that are already loaded are skipped over.
      while(loadIndex < 228 && !found) {
         try 
         {
            // Skips only move forward, so pages must appear in the file in ascending ID order for
            // these offsets to line up.
            loadStream.skipBytes(pageOffsets[loadIndex] - streamOffset);
            int length = loadStream.readUnsignedShort();
            if(pages[loadIndex] == null) 
            {
               // readUTF reads its own 2-byte prefix. streamOffset stays correct only if the
               // stored length covers that prefix and the text bytes.
               pages[loadIndex] = loadStream.readUTF();
               loadProgress[1]++;
               found = true;
            } 
            else 
            {
               loadStream.skipBytes(length);
            }
         
            streamOffset = pageOffsets[loadIndex] + 2 + length;
            advancePageIndex();
         }
         catch (Exception exception) 
         {
            ;
         }
      }
   
      if(loadIndex == 228) 
      {
         try 
         {
            loadStream.close();
         }
         catch (Exception exception) 
         {
            ;
         }
      
         loadStream = null;
         return true;
      } 
      else 
      {
         return false;
      }
   }

   private static void advancePageIndex()
   {
      // Stops on the next page that is selected by loadFlags and present in the file, or at 228
      // when none remain.
      for(loadIndex++; loadIndex < 228 && ((tableValue(5, loadIndex, 0) & loadFlags) == 0 || pageOffsets[loadIndex] == 0); loadIndex++)
      {
         ;
      }
   
   }

   public static final int normalizeAngle(int angle, int delta) 
   {
      int value;
      // The result is always in 0 to 359. Example: 350 + 20 gives 10, and 0 - 30 gives 330.
      for(value = angle + delta; value < 0; value += 360)
      {
         ;
      }
   
      while(value >= 360) 
      {
         value -= 360;
      }
   
      return value;
   }

   public static final int angleDelta(int from, int to) 
   {
      int delta = from - to;
      if(delta > 180) {
         delta = delta - 360;
         
      } else if(delta < -180) {
         delta = 360 + delta;
      }
   
      return delta;
   }

   public static final int signOf(int value) {
      if(value == 0) 
      {
         return 0;
      } 
      else 
      {
         return value < 0?-1:1;
      }
   }

   public static final int absInt(int value) {
      return value < 0?-value:value;
   }

   public static final int maxInt(int a, int b) {
      return a > b?a:b;
   }

   public static final int minInt(int a, int b) {
      return a < b?a:b;
   }

   public static final int clampInt(int value, int min, int max) {
      // min is checked first, so min wins if min exceeds max.
      if(value < min) 
      {
         return min;
      } 
      else 
      {
         return value > max?max:value;
      }
   }

   public static final int cosScaled(int angle, int scale) {
      return sinScaled(angle + 90, scale);
   }

   public static final int sinScaled(int angle, int scale) {
      int normalized = angle % 360;
      long result = 0L;
      if(normalized < 0) {
         normalized += 360;
      }
   
      // Folds the angle into the first quadrant. Example: 120 reads entry 60, 200 reads minus
      // entry 20, and -30 becomes 330 and reads minus entry 30.
      switch(normalized / 90) 
      {
      case 0:
         result = sineTable[normalized];
         break;
      case 1:
         result = sineTable[180 - normalized];
         break;
      case 2:
         result = -(long)sineTable[normalized - 180];
         break;
      case 3:
         result = -(long)sineTable[360 - normalized];
      }
   
      // The table entries act as fractions of 65536, and the product is formed in a long to avoid
      // overflow before the shift.
      return (int)(result * (long)scale >> 16);
   }

   public static final int randomBelow(int bound) {
      // bound must be nonzero, because % by zero throws ArithmeticException.
      return absInt(Clock.nextRandom()) % bound;
   }

   public static final byte[] toBytes(String text) {
      byte[] bytes = new byte[text.length()];
      for(int i = 0; i < text.length(); i++) {
         // Only the low 8 bits of each char are kept.
         bytes[i] = (byte)(0xff & text.charAt(i));
      }
      return bytes;
   }

   // Replaces every "{n}" placeholder whose number n equals index with the given text.
   public static final void replacePlaceholder(StringBuffer buffer, int index, String text) {
      for(int pos = 0; pos < buffer.length(); pos++) {
         if(buffer.charAt(pos) == '{') {
            int number = 0;
            int end = pos + 1;
            while(end < pos + 4 && end < buffer.length()) {
               int digit;
               if((digit = buffer.charAt(end) - 48) >= 0 && digit < 10) {
                  number = number * 10 + digit;
                  end++;
                  continue;
               }
               if(digit == 77 && number == index) {
                  end++;
                  buffer.delete(pos, end);
                  buffer.insert(pos, text);
                  pos += text.length() - 1;
               }
               break;
            }
         }
      }
   }

   // Returns the field at the given position of a text split by the separator, or null.
   public static final String getField(String text, int field, char separator) {
      int length = text.length();
      int end;
      // Adjacent separators yield an empty field, and empty text returns null.
      for(int start = 0; start < length; start = end + 1) {
         if((end = text.indexOf(separator, start)) == -1) {
            end = length;
         }
         if(field == 0) {
            return text.substring(start, end);
         }
         field--;
      }
      return null;
   }

   public static final int directionX(int directions) {
      // Bit 2 adds one and bit 8 subtracts one, so setting both cancels to 0.
      return ((directions & 2) == 0 ? 0 : 1) + ((directions & 8) == 0 ? 0 : -1);
   }

   public static final int directionY(int directions) {
      return ((directions & 4) == 0 ? 0 : 1) + ((directions & 1) == 0 ? 0 : -1);
   }

   // Vectors are packed into a long: x in the high 32 bits, y in the low 32 bits.
   public static long packVector(int x, int y) {
      // y is masked so that a negative y does not sign-extend over x. Example: (1, -1) packs to
      // 0x00000001FFFFFFFF.
      return (long)x << 32 | y & 0xffffffffL;
   }

   public static long vectorFromAngle(int angle, int length) {
      // y is negated, so an angle of 90 gives a negative y.
      return packVector(cosScaled(angle, length), -sinScaled(angle, length));
   }

   public static int vectorX(long vector) {
      return (int)(vector >> 32);
   }

   public static int vectorY(long vector) {
      return (int)vector;
   }

   public static long addVectors(long first, long second) {
      // Each half is added separately and wraps on its own, with no carry between x and y.
      return (long)((int)(first >> 32) + (int)(second >> 32)) << 32 | (int)first + (int)second & 0xffffffffL;
   }

   public static long subtractVectors(long first, long second) {
      return (long)((int)(first >> 32) - (int)(second >> 32)) << 32 | (int)first - (int)second & 0xffffffffL;
   }

   public static long scaleVector(long vector, int factor) {
      return (long)((int)(vector >> 32) * factor) << 32 | (int)vector * factor & 0xffffffffL;
   }

   public static long scaleVectorFixed(long vector, int factor) {
      return packVector(fixedMul(vectorX(vector), factor), fixedMul(vectorY(vector), factor));
   }

   public static long divideVector(long vector, int divisor) {
      return (long)((int)(vector >> 32) / divisor) << 32 | (int)vector / divisor & 0xffffffffL;
   }

   public static long divideVectorFixed(long vector, int divisor) {
      return packVector(fixedDiv(vectorX(vector), divisor), fixedDiv(vectorY(vector), divisor));
   }

   public static long negateVector(long vector) {
      // Two's complement negation of the whole long also negates both halves, except for the
      // carry. If y is nonzero, ~y + 1 does not carry, so 1 << 32 is added to turn ~x into -x. If
      // y is zero, the +1 carries into the high half by itself. Example: (3, 0) becomes (-3, 0).
      return ~vector + (1L << ((int)vector == 0 ? 0 : 32) | 1L);
   }

   public static final long rotateVector(long vector, int angle) {
      int x = vectorX(vector);
      int y = vectorY(vector);
      // Rotates by the angle: x' = x cos - y sin, y' = y cos + x sin.
      return packVector(cosScaled(angle, x) - sinScaled(angle, y), cosScaled(angle, y) + sinScaled(angle, x));
   }

   public static final int vectorAngle(long vector) {
      int x = vectorX(vector);
      int y = vectorY(vector);
      // Axis cases return before any division. A zero vector yields 270.
      if(x == 0) {
         if(y > 0) {
            return 90;
         }
         return 270;
      }
      if(y == 0) {
         if(x > 0) {
            return 0;
         }
         return 180;
      }
      // The smaller magnitude is always divided by the larger, so the atan argument never exceeds
      // one.
      int absX = absInt(x);
      int absY = absInt(y);
      if(x > 0) {
         if(y > 0) {
            if(absX > absY) {
               return findAngleIndex(fixedDiv(absY, absX));
            }
            return 90 - findAngleIndex(fixedDiv(absX, absY));
         }
         if(absX > absY) {
            return 360 - findAngleIndex(fixedDiv(absY, absX));
         }
         return 270 + findAngleIndex(fixedDiv(absX, absY));
      }
      if(y > 0) {
         if(absX > absY) {
            return 180 - findAngleIndex(fixedDiv(absY, absX));
         }
         return 90 + findAngleIndex(fixedDiv(absX, absY));
      }
      if(absX > absY) {
         return 180 + findAngleIndex(fixedDiv(absY, absX));
      }
      return 270 - findAngleIndex(fixedDiv(absX, absY));
   }

   public static final int readResource(String path) {
      int length = 0;
      try {
         DataInputStream dis = new DataInputStream(app.getClass().getResourceAsStream(path));
         // One read call may return fewer bytes than the resource holds, or -1 at end of stream.
         // If opening fails, the result is 0.
         length = dis.read(packedData);
         dis.close();
      }
      catch (Exception exception) {
         ;
      }
      return length;
   }

   public static final int readResourceChunk(String path, int chunk, boolean hasHeader) {
      int length = 0;
      try {
         DataInputStream dis = new DataInputStream(app.getClass().getResourceAsStream(path));
         if(hasHeader) {
            dis.skipBytes(3);
         }
         int size;
         // Chunks are length-prefixed, and a zero length ends the list. The length of the
         // requested chunk is returned, or 0 if it is not found.
         length = size = dis.readUnsignedShort();
         int index = 0;
         while(size > 0) {
            if(index == chunk) {
               dis.readFully(packedData, 0, size);
               break;
            }
            dis.skipBytes(size);
            length = size = dis.readUnsignedShort();
            index++;
         }
         dis.close();
         return length;
      }
      catch (Exception exception) {
         ;
      }
      return length;
   }

   public static final boolean loadResources(int presetID, int minID, int maxID, boolean onlyCheckRate, boolean recycle) 
   {
      return advanceLoading(presetID, minID, maxID, onlyCheckRate, recycle);
   }

   public static final int readFully(DataInputStream dis, byte[] buffer, int offset, int length) throws Exception {
      dis.readFully(buffer, offset, length);
      return length;
   }

   /**
    * A call with a new preset, a new range or forceReload only resets the stage flags and counts,
    * then returns false. Repeating the same arguments advances loading. The method returns true
    * once, when every stage is done, and then clears loadStarted.
    */
   private static final boolean advanceLoading(int presetID, int minID, int maxID, boolean onlyCheckRate, boolean recycle) 
   {
      if(isAudioBusy()) {
         // While audio is busy, progress reads 0 of 1 and nothing loads.
         loadProgress[0] = 1;
         loadProgress[1] = 0;
         return false;
      } 
      else 
      {
         long now = Clock.now();
         if(!loadStarted) {
            loadStartTime = now;
            int pendingExtras = zeroValue();
            extrasLoaded = pendingExtras == 0;
            if(!extrasLoaded) 
            {
               loadProgress[0] = pendingExtras;
               loadProgress[1] = 0;
            }
         
            loadStarted = true;
         }
      
         if(!forceReload && presetID == loadFlags && minID == rangeStart && maxID == rangeEnd) 
         {
            if(!(pagesLoaded && imagesLoaded && clipsLoaded && extrasLoaded))
            {
               // one loading step, or as many as fit in 200 ms when rate-limited
               while(continueLoading() && onlyCheckRate && Clock.now() - now < 200L) {
                  ;
               }
            
               return false;
            } 
            else if(onlyCheckRate && now - loadStartTime < 1000L) {
               return false;
            }
         
            loadStarted = false;
            return true;
         } 
         else 
         {
            forceReload = false;
            loadFlags = presetID;
            rangeStart = minID;
            rangeEnd = maxID;
            if(extrasLoaded) 
            {
               loadProgress[0] = 0;
               loadProgress[1] = 0;
            }
         
            int pendingImages = countPendingImages();
            imagesLoaded = pendingImages == 0;
            int pendingClips = countPendingClips();
            clipsLoaded = pendingClips == 0;
            int missingPages = countMissingPages();
            pagesLoaded = missingPages == 0;
            // This adds to the count rather than resetting it, so that pending extras counted at
            // start are kept when extras are not yet done.
            loadProgress[0] += pendingImages + pendingClips + missingPages;
            if(recycle) 
            {
               System.gc();
            }
         
            return false;
         }
      }
   }

   /**
    * Only one stage runs per call, in the order images, clips, pages, extras. The image and page
    * stages share loadStream and loadIndex, and each stage closes and nulls the stream before the
    * next one opens its own.
    */
   private static boolean continueLoading() 
   {
      if(!imagesLoaded) 
      {
         imagesLoaded = loadImages();
      } 
      else if(!clipsLoaded) 
      {
         openClipStream();
         clipsLoaded = loadNextClip();
      } 
      else if(!pagesLoaded) {
         openPageStream();
         pagesLoaded = readPageStep();
      } 
      else if(!extrasLoaded) {
         extrasLoaded = alwaysTrue();
      } 
      else 
      {
         return false;
      }
   
      return true;
   }

   public static final void drawSprite(Graphics g, int spriteIndex, int x, int y) {
      drawSpriteFrame(g, spriteIndex, x, y, 0);
   }

   public static final void drawSpriteFrame(Graphics g, int spriteIndex, int x, int y, int frame) 
   {
      drawSprite(g, spriteIndex, spriteData[spriteIndex], x, y, frame);
   }

   public static final boolean hasSprite(int spriteIndex) {
      return spriteData[spriteIndex] != null;
   }

   public static final int animationFrameCount(int spriteIndex) {
      return spriteData[spriteIndex][8] & 255;
   }

   public static final int spriteDelay(int spriteIndex) {
      byte delay;
      // With the high bit of byte 3 set, the low seven bits count tens. Example: 0x85 gives 50 and
      // 0x05 gives 5.
      return (delay = spriteData[spriteIndex][3]) < 0?(delay & 0x7f) * 10:delay & 0x7f;
   }

   public static final int animationDuration(int spriteIndex) {
      return animationFrameCount(spriteIndex) * spriteDelay(spriteIndex);
   }

   public static final int spriteWidth(int spriteIndex) {
      int width = spriteData[spriteIndex][6] & 255;
      // A stored width of 0 means the width of frame 0's image, which must already be loaded.
      return width == 0?getSpriteImage(spriteIndex, 0).getWidth():width;
   }

   public static final int spriteHeight(int spriteIndex) {
      int height = spriteData[spriteIndex][7] & 255;
      return height == 0?getSpriteImage(spriteIndex, 0).getHeight():height;
   }

   public static final Image getSpriteImage(int spriteIndex, int frame) {
      int imageIndex = frameImageIndex(spriteIndex, frame);
      return images[imageIndex];
   }

   public static final void loadSpriteTables()
   {
      try
      {
         DataInputStream dis = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/outfits"));
         
         dis.skipBytes(3);
      
         //OUTFITS
         int nOutfits = dis.readUnsignedShort();
      
         for(int i=0; i<nOutfits; i++)
         {
            int sprite = dis.readUnsignedShort();
            int definitionLength = dis.readUnsignedShort(); 
            byte[] definition = new byte[definitionLength];
            readFully(dis, definition, 0, definitionLength);
            
            int imageIndexCount = dis.readUnsignedShort();
         
            byte[] imageIndices = new byte[imageIndexCount * 2];
            readFully(dis, imageIndices, 0, imageIndexCount * 2);
            byte[] record = new byte[4 + definitionLength + imageIndexCount * 2];
            spriteData[sprite] = record;
            
            record[0] = (byte) (definitionLength >> 8);
            record[1] = (byte) (definitionLength >> 0);
            System.arraycopy(definition, 0, record, 2, definitionLength);
            
            record[2 + definitionLength] = (byte) (imageIndexCount >> 8);
            record[3 + definitionLength] = (byte) (imageIndexCount >> 0);
            System.arraycopy(imageIndices, 0, record, 4 + definitionLength, imageIndexCount * 2);
         }
      
         //COLORS
         paletteCount = dis.readUnsignedShort();
         palettes = new byte[paletteCount][];
      
         for(int i=0; i<paletteCount; i++)
         {
            int dataLength = dis.readUnsignedShort() * 3;
            byte[] data = new byte[dataLength];
            readFully(dis, data, 0, dataLength);
            palettes[i] = data;
         }
         
         //IMAGES
         imageCount = dis.readUnsignedShort();
         imageHeaders = new byte[imageCount][];
         imageNeeded = new byte[imageCount];
         images = new Image[imageCount];
      
         for(int i=0; i<imageCount; i++)
         {
            byte[] data = new byte[5];
            readFully(dis, data, 0, 5);
            imageHeaders[i] = data;
         }
            
         dis.close();
      }
      catch (Exception exception)
      {
         ; 
      }
   
   }

   /**
    * Images used by several sprites are counted once. Unneeded images are dropped. loadIndex and
    * blockUnread are reset for loadImages.
    */
   public static final int countPendingImages() 
   {
      int pending = 0;
   
      int index;
      for(index = 0; index < imageCount; index++) 
      {
         imageNeeded[index] = 0;
      }
   
      for(index = 0; index < 288; ++index) 
      {
         if(isSpriteNeeded(index)) 
         {
            int frameCount = spriteFrameCount(index);
         
            for(int frame = 0; frame < frameCount; frame++) 
            {
               int imageIndex = frameImageIndex(index, frame);
               imageNeeded[imageIndex] = 1;
            }
         }
      }
   
      for(index = 0; index < imageCount; index++) 
      {
         if(imageNeeded[index] == 0) 
         {
            images[index] = null;
         } 
         else if(images[index] == null) 
         {
            ++pending;
         }
      }
   
      loadIndex = 0;
      blockUnread = true;
      return pending;
   }

   public static final boolean loadImages() 
   {
      boolean loaded;
   
      for(loaded = false; loadIndex < imageCount && !loaded; loaded = loadNextImage()) {
         ;
      }
   
      if(loadIndex == imageCount) {
         try 
         {
            loadStream.close();
         }
         catch (Exception exception) 
         {
            ;
         }
      
         loadStream = null;
      
         for(int sprite = 0; sprite < 288; ++sprite) 
         {
            int frameCount;
            if(isSpriteNeeded(sprite) && (frameCount = spriteFrameCount(sprite)) > 0) 
            {
               Image firstImage = images[frameImageIndex(sprite, 0)];
               // Byte 8 is what animationFrameCount returns, so sprite bases are only valid after this
               // pass.
               spriteData[sprite][8] = (byte)frameCountOf(spriteData[sprite], firstImage, frameCount);
            }
         }
      
         return true;
      } 
      else 
      {
         return false;
      }
   }

   /**
    * Consecutive images with the same key share one block of the images file. When the key changes
    * and no image read the previous block, that block is skipped so the stream stays aligned.
    * loadIndex advances even when an exception is thrown, so a failing image is passed over.
    */
   private static boolean loadNextImage() 
   {
      boolean loaded = false;
   
      try {
         if(loadStream == null) {
            loadStream = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/images"));
            loadStream.skipBytes(5);
         }
      
         int key = imageKey(loadIndex);
         if(loadIndex != 0 && key != imageKey(loadIndex - 1)) 
         {
            bufferValid = false;
            if(blockUnread) 
            {
               int blockSize = readBlockHeader();
               loadStream.skipBytes(blockSize);
            }
         
            blockUnread = true;
         }
      
         boolean reuse = canReuseImage(key, loadIndex);
         if(imageNeeded[loadIndex] == 1 && images[loadIndex] == null) {
            blockUnread = false;
            images[loadIndex] = readImage(reuse);
            loaded = true;
         }
      } 
      catch (Exception exception) 
      {
         ;
      }
   
      loadIndex++;
      return loaded;
   }

   private static boolean isSpriteNeeded(int spriteIndex) 
   {
      return !hasSprite(spriteIndex)?false:(tableValue(6, spriteIndex, 0) & loadFlags) != 0 || spriteIndex >= rangeStart && spriteIndex <= rangeEnd;
   }

   // True when the data buffer still holds this image's block and an earlier image of that block is loaded.
   private static boolean canReuseImage(int key, int index) 
   {
      return !bufferValid?false:(index <= 0?false:(key != imageKey(index - 1)?false:(images[index - 1] != null?true:canReuseImage(key, index - 1))));
   }

   private static int imageKey(int index) 
   {
      byte[] header;
      return ((header = imageHeaders[index])[3] & 255) << 8 | header[4] & 255;
   }

   private static int spriteFrameCount(int spriteIndex) 
   {
      byte[] data;
      int definitionLength = ((data = spriteData[spriteIndex])[0] & 255) << 8 | data[1] & 255;
      return (data[definitionLength + 2] & 255) << 8 | data[definitionLength + 3] & 255;
   }

   private static int frameImageIndex(int spriteIndex, int frame) 
   {
      byte[] data;
      int definitionLength;
      // Sprite record layout: 2-byte colors length, the colors, 2-byte frame count, then one
      // 2-byte image index per frame. Example: with 10 color bytes, frame 1's index is at bytes 16
      // and 17.
      int pos = (definitionLength = ((data = spriteData[spriteIndex])[0] & 255) << 8 | data[1] & 255) + 4 + frame * 2;
      return (data[pos] & 255) << 8 | data[pos + 1] & 255;
   }

   private static int readBlockHeader() throws Exception 
   {
      blockType = loadStream.readUnsignedByte();
      // Type 2 blocks store width and height, and the payload is their product. Other types store
      // the byte count directly.
      if(blockType == 2) 
      {
         blockWidth = loadStream.readUnsignedShort();
         blockHeight = loadStream.readUnsignedShort();
         return blockWidth * blockHeight;
      } 
      else 
      {
         return loadStream.readUnsignedShort();
      }
   }

   private static Image readImage(boolean reuse) throws Exception 
   {
      // On reuse, the type and the block bytes are already in memory and must not be read from the
      // stream again.
      if(!reuse) 
      {
         blockType = loadStream.readUnsignedByte();
      }
   
      Image image = null;
      byte flags = imageHeaders[loadIndex][2];
      int palette;
      // The high nibble of flag byte 2 is a 1-based palette number, and 0 selects the raw path.
      // Example: flags 0x30 uses palettes[2].
      if((palette = (flags & 240) >> 4) > 0 && palette <= paletteCount) {
         image = readPalettedImage(reuse, palettes[palette - 1]);
      } else {
         image = readRawImage(reuse);
      }
   
      ++loadProgress[1];
      return image;
   }

   private static final Image readPalettedImage(boolean reuse, byte[] palette) throws Exception
   {
      if(!reuse) {
         blockLength = loadStream.readUnsignedShort();
         readFully(loadStream, packedData, 0, blockLength);
         bufferValid = true;
      }
   
      for(int pos = skipSignature(0); !isEndChunk(pos); pos = patchPaletteChunk(reuse, pos, palette)) 
      {
         ;
      }
   
      return createImage(packedData, blockLength);
   }

   private static final Image readRawImage(boolean reuse) throws Exception {
      if(!reuse) {
         blockLength = loadStream.readUnsignedShort();
         readFully(loadStream, packedData, 0, blockLength);
         bufferValid = true;
         paletteBackup = null;
      } else if(paletteBackup != null) {
         // On reuse, bytes from offset 41 are put back from paletteBackup before the image is rebuilt
         // from the same buffer.
         System.arraycopy(paletteBackup, 0, packedData, 41, paletteBackup.length);
      }
   
      return createImage(packedData, blockLength);
   }

	// Draws the frame of a sprite definition that is current at the given time.
	private static final void drawSprite(Graphics graphics, int spriteIndex, byte[] sprite, int baseX, int baseY, int frameTime) {
		int x = baseX + sprite[4];
		int y = baseY + sprite[5];
		int w = sprite[6] & 255;
		int h = sprite[7] & 255;
		byte anchor = sprite[2];
		int frameCount;
		// A sprite with zero frames draws nothing.
		if ((frameCount = sprite[8] & 255) == 0) return;
		byte delayByte;
		int delay;
		if (((delayByte = sprite[3]) & 128) != 0) {
			// With the high bit set the delay is in steps of ten, so 0x85 gives 50 while 0x05
			// gives 5.
			delay = (delayByte & 127) * 10;
		} else {
			delay = delayByte & 127;
		}
		int frame;
		// A zero delay pins the sprite to frame 0.
		frame = delay > 0 ? frameTime / delay % frameCount : 0;
		int flip = 0;
		int definitionLength;
		// Any definitionLength other than 7 carries four bytes per frame from offset 9: frame index, flip, x
		// offset, y offset. The frame number is replaced by that frame's index.
		if ((definitionLength = (sprite[0] & 255) << 8 | sprite[1] & 255) != 7) {
			int entry = 9 + frame * 4;
			flip = sprite[1 + entry] & ~240;
			x += sprite[2 + entry];
			y += sprite[3 + entry];
			frame = sprite[entry];
		}
		if (w == 0) {
			Image image = getSpriteImage(spriteIndex, frame);
			int rotation;
			// Bits 0-1 of flip count quarter turns (2 gives 180 degrees); bits 2 and 3 shift to
			// 8192 and 16384, the DirectGraphics horizontal and vertical flip flags.
			if ((rotation = (flip & 3) * 90 | (flip & 12) << 11) == 0) {
				graphics.drawImage(image, x, y, anchor);
			} else {
				drawImageTransformed(graphics, image, x, y, anchor, rotation);
			}
		} else {
			// drawImageFrame takes a top-left corner, so the RIGHT/HCENTER and BOTTOM/VCENTER
			// anchor bits are resolved here.
			if ((anchor & 8) > 0) {
				x -= w;
			} else if ((anchor & 1) > 0) {
				x -= w / 2;
			}
			if ((anchor & 32) > 0) {
				y -= h;
			} else if ((anchor & 2) > 0) {
				y -= h / 2;
			}
			// A quarter or three-quarter turn swaps the cell's width and height.
			if (flip % 2 == 1) {
				int swap = w;
				w = h;
				h = swap;
			}
			Image image;
			if ((image = getSpriteImage(spriteIndex, 0)) == null) return;
			drawImageFrame(graphics, x, y, w, h, image, frame, flip);
		}
	}

	private static final int frameCountOf(byte[] sprite, Image image, int fallback) {
		int definitionLength;
		if ((definitionLength = (sprite[0] & 255) << 8 | sprite[1] & 255) != 7)
			return (definitionLength - 7) / 4;
		int cols = sprite[6] & 255;
		int rows = sprite[7] & 255;
		return cols == 0 ? fallback : image.getWidth() / cols * (image.getHeight() / rows);
	}

	// If the PNG chunk at pos is PLTE, replaces its data with src and recomputes its CRC.
	// Returns the offset just past the chunk.
	private static final int patchPaletteChunk(boolean keepBackup, int pos, byte[] palette) {
		int size = readInt(pos);
		int next;
		int magic = readInt(next = pos + 4);
		int start = next + 4;
		int end;
		if (magic == 1347179589) {
			if (!keepBackup) {
				// The backup also takes the 4 bytes after the data, the old CRC. With keepBackup
				// true an earlier backup is left untouched.
				paletteBackup = new byte[size + 4];
				System.arraycopy(packedData, start, paletteBackup, 0, size + 4);
			}
			System.arraycopy(palette, 0, packedData, start, size);
			int crcPos = start + size;
			// The CRC covers the 4-byte chunk type plus the data, hence the start 4 bytes before
			// the data; a size of 48 hashes 52 bytes.
			int crc = (int)crc32(packedData, crcPos - size - 4, size + 4);
			// PNG stores the CRC big-endian, so the low byte is written last.
			for (int i = 3; i >= 0; --i) {
				packedData[crcPos + i] = (byte)crc;
				crc >>>= 8;
			}
			end = crcPos + 4;
		} else {
			end = start + size + 4;
		}
		return end;
	}

	// True if the PNG chunk at pos is the IEND chunk.
	private static final boolean isEndChunk(int pos) {
		int value;
		return (value = readInt(pos + 4)) == 1229278788;
	}

	private static final int skipSignature(int pos) {
		return pos + 8;
	}

	// Reads a big-endian int from packedData.
	private static final int readInt(int pos) {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			int shifted;
			value = shifted = value << 8 | packedData[pos++] & 255;
		}
		return value;
	}

	public static final Font defaultFont() {
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int font, String text, int x, int y, int flags) {
		return drawText(font, graphics, text, x, y, flags);
	}

	public static final int drawText(int font, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
		byte type;
		// Only type-1 bitmap fonts are drawn; other types return a width of 0.
		if ((type = fontInfo[font][0]) == 1) {
			return drawChars(font, graphics, text, start, count, x, y, flags);
		}
		return 0;
	}

	public static final int drawText(int font, Graphics graphics, String text, int x, int y, int flags) {
		return drawText(font, graphics, text, 0, text.length(), x, y, flags);
	}

	public static final int charWidth(int font, char c) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return advanceOf(fontInfo[font], c);
		}
		return 0;
	}

	public static final int charSpacing(int font, char c) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return gapOf(fontInfo[font], c);
		}
		return 0;
	}

	public static final int measureText(int font, Object text, int start, int count) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return measureChars(font, text, start, count);
		}
		return 0;
	}

	public static final int getDescent(int font) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return fontDescentOf(font);
		}
		return 0;
	}

	public static final int getAscent(int font) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return fontAscentOf(font);
		}
		return 0;
	}

	public static final void loadFonts() {
		readResource("/qualero/fnt");
		int pos = 3;
		byte[] data = packedData;
		++pos;
		byte glyphTableCount;
		// Byte 3 holds the tile count; each entry is prefixed by a 16-bit big-endian length.
		glyphTables = new byte[glyphTableCount = data[3]][];
		for (int i = 0; i < glyphTableCount; ++i) {
			int len = (packedData[pos++] & 255) << 8 | packedData[pos++] & 255;
			glyphTables[i] = new byte[len];
			System.arraycopy(packedData, pos, glyphTables[i], 0, len);
			pos += len;
		}
		byte fontCount = packedData[pos++];
		for (int i = 0; i < fontCount; ++i) {
			int len = (packedData[pos++] & 255) << 8 | packedData[pos++] & 255;
			// fontInfo must already have room for fontCount entries.
			fontInfo[i] = new byte[len];
			System.arraycopy(packedData, pos, fontInfo[i], 0, len);
			pos += len;
		}
		for (int i = 0; i < 3; ++i) {
			if (fontInfo[i][0] == 0) {
				byte style = fontInfo[i][1];
				// Type-0 entries map to system fonts; the style byte packs face (96), style (7)
				// and size (24) as MIDP Font constants.
				fonts[i] = Font.getFont(style & 96, style & 7, style & 24);
			}
		}
	}

	private static final int drawChars(int font, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
		if (count == 0) return 0;
		byte[] info = fontInfo[font];
		boolean isString = text instanceof String;
		int baseY = y + info[3];
		byte spriteIdx = info[7];
		byte shadowIdx = info[9];
		int hasShadow = info[8] != 0 ? 1 : 0;
		int ascent = fontAscentOf(font);
		int baseWidth = spriteWidth(spriteIdx);
		byte shadowOffset = info[6];
		// Flags follow Graphics anchors: RIGHT (8), HCENTER (1), BOTTOM (32), VCENTER (2) and
		// BASELINE (64).
		if ((flags & 8) > 0) {
			x -= measureChars(font, text, start, count);
		} else if ((flags & 1) > 0) {
			x -= measureChars(font, text, start, count) / 2;
		}
		if ((flags & 32) > 0) {
			baseY -= ascent;
		} else if ((flags & 2) > 0) {
			baseY -= ascent / 2;
		} else if ((flags & 64) > 0) {
			baseY -= ascent - info[4];
		}
		int startX = x;
		int gap = 0;
		for (int idx = start; idx < start + count; ++idx) {
			// The previous character's gap is applied before this one, so no gap precedes the
			// first.
			int px = x + gap;
			char c1 = isString ? ((String)text).charAt(idx) : ((char[])text)[idx];
			int glyph = glyphIndex(font, c1);
			gap = gapOf(info, c1);
			if (glyph == -2) {
				// Glyph missing from the font: draw a red box in its place
				graphics.setColor(16711680);
				fillRect(graphics, px, baseY, baseWidth, ascent);
			} else if (glyph != -1) {
				drawSpriteFrame(graphics, spriteIdx, px, baseY, glyph);
				int shadow;
				if (hasShadow != 0 && (shadow = shadowGlyphIndex(font, c1)) != -1) {
					drawSpriteFrame(graphics, shadowIdx, px, baseY + shadowOffset, shadow);
				}
			}
			x = px + advanceOf(info, c1);
			// A trailing character without a glyph, such as a space, keeps its gap in the returned
			// width.
			if (glyph == -1 && idx == start + count - 1) {
				x += gap;
			}
		}
		return count == 0 ? 0 : x - startX;
	}

	private static final int glyphIndex(int font, char c) {
		if (c >= 33 && c <= 255) {
			byte set = fontInfo[font][11];
			// Tables cover characters 33 to 255, 223 entries; 'A' reads entry 32, and its shadow
			// entry 255.
			return glyphTables[set][c - 33];
		} else {
			return -1;
		}
	}

	private static final int shadowGlyphIndex(int font, char c) {
		if (c >= 33 && c <= 255) {
			byte set = fontInfo[font][11];
			return glyphTables[set][223 + c - 33];
		} else {
			return -1;
		}
	}

	private static final int advanceOf(byte[] info, char c) {
		if (c >= 33 && c <= 255) {
			// A nonzero info[10] gives per-character widths from offset 12; otherwise every glyph
			// advances by the sprite width.
			return info[10] != 0 ? info[12 + c - 33] - info[1] + spriteWidth(info[7]) : spriteWidth(info[7]);
		} else {
			return 0;
		}
	}

	private static final int gapOf(byte[] info, char c) {
		if (c >= 33 && c <= 255) {
			return info[1] - spriteWidth(info[7]);
		} else {
			byte gap;
			// Characters outside the glyph range use info[2] as spacing; a negative value means
			// the sprite width.
			return (gap = info[2]) < 0 ? spriteWidth(info[7]) : info[2];
		}
	}

	// Measures the text width; '|' is ignored and '}' skips itself and the two preceding characters.
	private static final int measureChars(int font, Object text, int start, int count) {
		byte[] info = fontInfo[font];
		if (count == 0) {
			return 0;
		} else {
			int width = 0;
			String str = null;
			char[] chars = null;
			if (text instanceof String) {
				str = (String)text;
			} else {
				chars = (char[])text;
			}

			for (int k = count - 1; k >= 0; --k) {
				char c;
				if ((c = str != null ? str.charAt(start + k) : chars[start + k]) != 124) {
					if (c == 125) {
						k -= 2;
					} else {
						width += advanceOf(info, c);
						// The last character contributes no gap.
						if (k < count - 1) {
							width += gapOf(info, c);
						}
					}
				}
			}

			return width;
		}
	}

	private static final int fontAscentOf(int font) {
		byte[] info = fontInfo[font];
		return spriteHeight(info[7]) + info[3] + info[4];
	}

	private static final int fontDescentOf(int font) {
		byte[] info = fontInfo[font];
		return spriteHeight(info[7]) + info[3] + fontInfo[font][5];
	}

	// Steps to the next bitmap font and collects the characters it can draw.
	public static final void nextFont() {
		++fontIndex;
		// After the third font, fontIndex goes to -1 and the text is cleared, which hides
		// drawFontSample. Recursion skips fonts that are not bitmap or lack sprite images.
		if (fontIndex >= 3) {
			fontIndex = -1;
			fontSampleText = null;
		} else {
			byte type;
			if ((type = fontInfo[fontIndex][0]) != 1) {
				nextFont();
			} else if (getSpriteImage(fontInfo[fontIndex][7], 0) != null
					&& getSpriteImage(fontInfo[fontIndex][9], 0) != null) {
				StringBuffer buffer = new StringBuffer();

				for (char c = 33; c <= 255; ++c) {
					int glyph;
					if ((glyph = glyphIndex(fontIndex, c)) != -1 && glyph != -2) {
						buffer.append(c);
					}
				}
				fontSampleText = buffer.toString();
			} else {
				nextFont();
			}
		}
	}

	public static final void drawFontSample(Graphics graphics, int width, int height) {
		if (fontSampleText != null) {
			graphics.setColor(6710886);
			fillRect(graphics, 0, 0, width, height);
			drawWrappedText(graphics, 0, 0, width, height, fontSampleText, fontIndex, fontIndex, 6);
		}
	}

	public static final int getDirectionKey() {
		// Game actions UP, DOWN, LEFT, RIGHT map to 1, 4, 8, 2; when several are down, the earlier
		// one in this order wins.
		return isActionPressed(1) ? 1 : (isActionPressed(6) ? 4 : (isActionPressed(2) ? 8 : (isActionPressed(5) ? 2 : 0)));
	}

	public static final int getDirectionMask() {
		int mask = 0;
		if (isActionPressed(1)) {
			mask = 1;
		}
		if (isActionPressed(6)) {
			mask |= 4;
		}
		if (isActionPressed(2)) {
			mask |= 8;
		}
		if (isActionPressed(5)) {
			mask |= 2;
		}
		return mask;
	}

	public static final boolean isKeyHeld(int key) {
		// Non-negative key codes are tracked in heldKeys, negative ones by magnitude in heldNegativeKeys;
		// codes beyond 63 either way are never recorded.
		if (key >= 0) {
			if ((heldKeys & 1L << key) > 0L) {
				return true;
			}
		} else if ((heldNegativeKeys & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	public static final boolean isActionPressed(int key) {
		if ((pressedActions & 1L << key) > 0L) {
			return true;
		}
		return false;
	}

	public static final void clearPressedActions() {
		pressedActions = 0L;
	}

	public static final void clearHeldKeys() {
		heldKeys = 0L;
		heldNegativeKeys = 0L;
	}

	public static final int getPressTime() {
		return lastPressTime;
	}

	public static final int getReleaseTime() {
		return lastReleaseTime;
	}

	public static final int getRepeatKey(int key, int threshold) {
		int now = getFrameTime();
		int pressed = getPressTime();
		int released = getReleaseTime();
		return key == pressed && (pressed < released || now - pressed < threshold) ? -pressed : pressed;
	}

	// Drops the keys whose release arrived within the same frame as their press.
	public static final void applyPendingReleases() {
		pressedActions &= ~pendingActionReleases;
		pendingActionReleases = 0L;
		heldKeys &= ~pendingKeyReleases;
		pendingKeyReleases = 0L;
		heldNegativeKeys &= ~pendingNegativeKeyReleases;
		pendingNegativeKeyReleases = 0L;
	}

	public static final void keyPressed(int key) {
		synchronized(lock) {
			// Recorded before the zero-key check, so even key code 0 resets the frame that
			// keyReleased compares against.
			pressFrame = frameNumber;
			if (key == 0) {
				return;
			}

			lastPressTime = getFrameTime();
			if (key >= 0 && key <= 63) {
				heldKeys |= 1L << key;
				// Pressing again cancels a release still pending from this frame, so press,
				// release, press within one frame leaves the key down.
				pendingKeyReleases &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				heldNegativeKeys |= 1L << -key;
				pendingNegativeKeyReleases &= ~(1L << -key);
			}

			if (handleSoftKey(key)) {
				return;
			}

			int gameAction;
			if ((gameAction = gameActionOf(key)) != 0) {
				pressedActions |= 1L << gameAction;
				pendingActionReleases &= ~(1L << gameAction);
			}

			handleDigitKey(key);
			if (pressQueuedKey()) {
				return;
			}

			if (handleNavigation()) {
				return;
			}

			if (gameAction != 0 && dispatchGameAction(gameAction)) {
				return;
			}

			dispatchCode(50);
			return;
		}
	}

	public static final void keyReleased(int key) {
		synchronized(lock) {
			if (key == 0) {
				return;
			}

			lastReleaseTime = getFrameTime();
			// A release in the same frame as its press (frameNumber not yet advanced) is only marked
			// pending, so the key stays down until applyPendingReleases runs and a quick tap is still
			// seen by that frame.
			if (frameNumber > pressFrame) {
				if (key >= 0 && key <= 63) {
					heldKeys &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					heldNegativeKeys &= ~(1L << -key);
				}
			} else if (key >= 0 && key <= 63) {
				pendingKeyReleases |= 1L << key;
			} else if (key < 0 && key >= -63) {
				pendingNegativeKeyReleases |= 1L << -key;
			}

			int gameAction;
			if ((gameAction = gameActionOf(key)) != 0) {
				if (frameNumber > pressFrame) {
					pressedActions &= ~(1L << gameAction);
				} else {
					pendingActionReleases |= 1L << gameAction;
				}
			}
		}
	}

	public static final int moveCursor(int cursor, int count, boolean wrap, int delta) {
		if (delta != 0) {
			cursor += delta;
			--count;
			if (cursor < 0) {
				// count is an item count, so the last index is count - 1; from 0 with delta -1 and
				// count 5 this gives 4 when wrapping, 0 otherwise.
				cursor = wrap ? count : 0;
			}

			if (cursor > count) {
				cursor = wrap ? 0 : count;
			}

			// Clearing presses makes one key press move the cursor only once.
			clearPressedActions();
		}

		return cursor;
	}

	public static final int moveCursorByKey(int cursor, int count, boolean wrap) {
		return moveCursor(cursor, count, wrap, directionY(getDirectionKey()));
	}

	public static final int gameActionOf(int key) {
		if (key == 0) {
			// Key 0 reports FIRE, while -6 and -7 never produce a game action.
			return 8;
		} else if (key == -6) {
			return 0;
		} else {
			return key == -7 ? 0 : canvas.getGameAction(key);
		}
	}

	// '*' starts a code, digits are collected as hex nibbles, '#' submits it.
	private static final void handleDigitKey(int key) {
		if (key == 42) {
			cheatCode = 0;
		} else if (key == 35) {
			applyCheat(cheatCode);
			if (cheatCode == 872) {
				nextFont();
			}

			cheatCode = -1;
		} else if (key >= 48 && key <= 57) {
			// Each digit becomes one hex nibble, so *12# submits 0x12 = 18; only the last eight
			// digits fit.
			cheatCode <<= 4;
			cheatCode |= key - 48;
		}
	}

	public static final void loadSave() {
		loadRecord("tomakigd");
	}

	public static final void loadRecord(String name) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				resetToDefaults();
				return;
			}

			// An absent or empty store, or any read error, falls back to defaults.
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				resetToDefaults();
				return;
			}

			// Record 1 is copied into packedData, which must be large enough to hold it.
			store.getRecord(1, packedData, 0);
			readSettings(packedData, 0);
			store.closeRecordStore();
		} catch (Exception e) {
			resetToDefaults();
			try { store.closeRecordStore(); } catch (Exception x) {}
		}
	}

	public static final void saveSave() {
		saveRecord("tomakigd");
	}

	public static final void saveRecord(String name) {
		RecordStore store = null;
		try {
			int length = writeSettings(packedData, 0);
			store = RecordStore.openRecordStore(name, true);
			// The first save adds what becomes record 1; later saves overwrite record 1. Errors
			// are ignored.
			if (store.getNumRecords() == 0) {
				store.addRecord(packedData, 0, length);
			} else {
				store.setRecord(1, packedData, 0, length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			try { store.closeRecordStore(); } catch (Exception x) {}
		}

	}

	public static final int writeIntLE(byte[] dest, int pos, int value) {
		// Little-endian, the reverse of readInt: 0x01020304 is written 04 03 02 01. Returns pos +
		// 4.
		dest[pos++] = (byte)(value & 255);
		int next;
		dest[pos++] = (byte)((next = value >> 8) & 255);
		dest[pos++] = (byte)((next >>= 8) & 255);
		dest[pos++] = (byte)(next >> 8 & 255);
		return pos;
	}

	public static final int tableValue(int table, int row, int col) {
		// Rows are stored flat, tableColumns[table] values per row.
		return tables[table][tableColumns[table] * row + col];
	}

	public static final int tableLength(int table) {
		return tables[table].length / tableColumns[table];
	}

	// Each table holds its column count, the byte width of each column, the row count,
	// then the rows as big-endian values whose first byte is signed.
	public static final void loadTables() {
		readResource("/qualero/db");
		int pos = 3;
		byte[] data = packedData;
		++pos;
		byte tableCount;
		tables = new int[tableCount = data[3]][];
		tableColumns = new int[tableCount];

		for (int i = 0; i < tableCount; ++i) {
			byte columns;
			byte[] byteWidths = new byte[(columns = packedData[pos++])];

			for (int k = 0; k < columns; ++k) {
				byteWidths[k] = packedData[pos++];
			}

			int rows;
			// The row count is a 16-bit big-endian value.
			int[] values = new int[(rows = (packedData[pos++] & 255) << 8 | packedData[pos++] & 255) * columns];
			int idx = 0;

			for (int r = 0; r < rows; ++r) {
				for (int c = 0; c < columns; ++c) {
					int value = 0;

					for (int b = 0; b < byteWidths[c]; ++b) {
						int shifted = value << 8;
						int piece = packedData[pos++];
						// Only the first byte keeps its sign: a two-byte column FF FE reads as -2,
						// 00 FE as 254.
						if (b > 0) {
							piece &= 255;
						}

						value = shifted | piece;
					}

					values[idx++] = value;
				}
			}

			tables[i] = values;
			tableColumns[i] = columns;
		}

	}

	// Fixed-point helpers with 12 fractional bits.
	public static final int fixedToInt(int value) {
		return value >> 12;
	}

	public static final int intToFixed(int value) {
		return value << 12;
	}

	public static final int fixedMul(int a, int b) {
		// Widening to long keeps the product from overflowing before the shift; 2.0 times 3.0 is
		// 8192 * 12288 >> 12 = 24576, or 6.0.
		return (int)((long)a * b >> 12);
	}

	public static final int fixedDiv(int a, int b) {
		// A zero divisor throws ArithmeticException.
		return (int)(((long)a << 12) / b);
	}

	public static final int fixedDivInt(int a, int b) {
		// This shifts in int, so a must stay within about plus or minus 2^19.
		return intToFixed(a) / b;
	}

	// Bitwise integer square root of a fixed-point value.
	public static final int fixedSqrt(int value) {
		// Shifting by 12 first keeps the result in the same fixed-point scale: 4.0 (16384) becomes
		// 2^26, whose root 8192 is 2.0.
		long remaining = (long)value << 12;
		long root = 0L;

		// 2^42 is the largest power of four needed, since value << 12 stays below 2^43. A negative
		// input yields 0.
		for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
			long trial = root + bit;
			root >>= 1;
			if (trial <= remaining) {
				remaining -= trial;
				root += bit;
			}
		}

		return (int)root;
	}

	// Binary search in the lookup table; stops once an entry lies within 572 of the target.
	public static final int findAngleIndex(int angle) {
		if (atanTable == null) {
			atanTable = new int[]{0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930,
					15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964,
					33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991,
					56970, 59009, 61113, 63287, 65536};
		}

		// Angle 100 gives target 1600; the search visits indices 22, 10 and 4, then stops at 1
		// (1144, within 572).
		int target = angle << 4;
		int low = 0;
		int high = atanTable.length - 1;
		int mid = high / 2;

		int value;
		int diff;
		while ((diff = absInt((value = atanTable[mid]) - target)) >= 572) {
			if (value > target) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}

			mid = (low + high) / 2;
			// If the range closes with no close entry, the last midpoint is returned.
			if (low >= high) {
				break;
			}
		}

		return mid;
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			// Any load failure returns null, so callers must check.
			return null;
		}
	}

	public static final Image createImage(byte[] bytes, int length) {
		return Image.createImage(bytes, 0, length);
	}

	public static final void drawImageTransformed(Graphics graphics, Image image, int x, int y, int anchor, int rotation) {
		DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, rotation);
	}

	public static final void drawImageFrame(final Graphics g, int x, int y, int w, int h, final Image image, int frameIndex, final int transform) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		final int imgW = image.getWidth();
		final int imgH = image.getHeight();
		final int framesPerRow = imgW / w;
		// Frames sit in rows of imgW / w cells, so with a 64-wide sheet and w 16, frame 5 lies at
		// srcX 16, srcY h.
		int srcX = frameIndex % framesPerRow * w;
		int srcY = frameIndex / framesPerRow * h;

		final int clippedX = maxInt(x, clipX);
		final int clippedY = maxInt(y, clipY);
		// Narrows the clip to the frame cell intersected with the caller's clip, so the rest of
		// the sheet never shows; the caller's clip is put back at the end.
		setClipRect(g, clippedX, clippedY, minInt(x + w, clipX + clipW) - clippedX, minInt(y + h, clipY + clipH) - clippedY);

		boolean swap = false;
		switch (transform & 3) {
		case 1: {
			swap = true;
			final int tmp = srcX;
			srcX = srcY;
			srcY = imgW - tmp - w;
			break;
		}
		case 2:
			srcX = imgW - srcX - w;
			srcY = imgH - srcY - h;
			break;
		case 3: {
			swap = true;
			final int tmp = imgH - srcY - h;
			srcY = srcX;
			srcX = tmp;
			break;
		}
		}

		int dx;
		int dy;
		// The offsets move the whole sheet so the chosen cell lands at x, y after mirroring; with
		// a quarter turn the sheet's width and height trade places.
		switch (transform & 12) {
		case 4:
			dx = x - (swap ? imgH - (srcX + h) : imgW - (srcX + w));
			dy = y - srcY;
			break;
		case 8:
			dx = x - srcX;
			dy = y - (swap ? imgW - (srcY + w) : imgH - (srcY + h));
			break;
		case 12:
			dx = x - (swap ? imgH - (srcX + h) : imgW - (srcX + w));
			dy = y - (swap ? imgW - (srcY + w) : imgH - (srcY + h));
			break;
		default:
			dx = x - srcX;
			dy = y - srcY;
			break;
		}

		// Bits 0-1 of the transform count quarter turns and bits 2-3 are mirror flags; they are
		// packed as degrees with the flags shifted up by 11, so transform 5 gives 90 | 8192 =
		// 8282. Zero takes the plain drawImage path.
		final int rotation = (transform & 3) * 90 | (transform & 12) << 11;
		if (rotation == 0) {
			g.drawImage(image, dx, dy, 20);
		} else {
			drawImageTransformed(g, image, dx, dy, 20, rotation);
		}
		setClipRect(g, clipX, clipY, clipW, clipH);
	}

	public static void runFrameLoop() {
		while (!isNotCurrentThread(1)) {
			final long start = Clock.now();
			advanceFrameCount();
			final long stop = Clock.now();
			final int frameTime = (int) (stop - start);
			canvas.present();
			// framePeriod is the frame period in milliseconds, not frames per second. With 60, a 25
			// ms frame waits 35 ms and a 55 ms frame still waits the 10 ms floor. The wait counts
			// from before present(), so presenting eats into it.
			final int sleep = maxInt(10, framePeriod - frameTime);

			do {
				Thread.yield();
			} while (Clock.now() - stop < sleep);
		}
	}

	public static void startFrameLoop() {
		startThreadDefault(1);
	}

	public static void stopFrameLoopOnShutdown() {
		clearThreadSlot(1);
	}

	public static void stopFrameLoop() {
		clearThreadSlot(1);
	}

	public static void drawFrame(Graphics g, int w, int h) {
		if (!isPaused()) {
			updateTimer();
			updateState();
			applyPendingReleases();
		}
		setClipRect(g, 0, 0, w, h);
		renderScene(g);
		pressQueuedKey();
	}

	public static boolean handleSoftKey(int key) {
		// While paused every key is consumed and only the left soft key acts, resuming play.
		if (isPaused()) {
			if (key == -6) {
				resumeFromSoftKey();
			}
			return true;
		}

		// Left soft key
		if (key == -6) {
			// If the first scene request fails, the fallback scene is requested; key 0 opens scene
			// 3 and other keys are not handled.
			if (dispatchSoftkeyCommand(0))
				return true;
			dispatchSoftkeyCommand(5);
		// Right soft key
		} else if (key == -7) {
			if (dispatchSoftkeyCommand(1))
				return true;
			dispatchSoftkeyCommand(3);
		} else {
			if (key != 0)
				return false;
			dispatchSoftkeyCommand(3);
		}
		return true;
	}

	public final void drawLanguageMenu() {
		final Graphics g = Main.graphics;
		setClipRect(g, 0, 0, 240, 320);
		g.setColor(0x00FFFFFF);
		fillRect(g, 0, 0, 240, 320);

		final Font font = defaultFont();
		final int lineHeight = font.getHeight() + 2;
		final int areaHeight = 320 - lineHeight;
		// Rows shrink below the font's line height only when all of them would not fit above the
		// bottom labels. With an 18-pixel line and 5 rows, rows stay 18 and start at 151 - 45 =
		// 106.
		final int rowHeight = minInt(lineHeight, areaHeight / (languageCount == 0 ? 1 : languageCount));
		g.setFont(font);
		int start = 0;
		int rowY = areaHeight / 2 - languageCount * rowHeight / 2;

		for (int j = 0; j < languageCount; j++) {
			int end;
			// Names are listed in the same order and count as the codes in "en,de,es,fr,it";
			// languageIndex indexes both, and every translated label list too.
			if ((end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf(',', start)) == -1)
				end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
			if (languageIndex == j) {
				// selected entry: outlined text
				g.setColor(0x00444444);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1 + 1, 17);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1 - 1, 17);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120 + 1, rowY + 1, 17);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120 - 1, rowY + 1, 17);
				g.setColor(0x00990099);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1, 17);
			} else {
				g.setColor(0x00444444);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1, 17);
			}
			rowY += rowHeight;
			start = end + 1;
		}

		g.setColor(0x00444444);
		final String selectLabel = getSelectLabel();
		final String exitLabel = getExitLabel();
		// Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the soft key labels in the
		// corners.
		g.drawString(selectLabel, 2, 318, 36);
		g.drawString(exitLabel, 238, 318, 40);
	}

	public final void updateLanguageCode() {
		languageCode = getField("en,de,es,fr,it", languageIndex, ',');
	}

	public static String getResumeLabel() {
		return getField("Resume,Weiter,Seguir,Retour,Riprendi", app.languageIndex, ',');
	}

	public static String getPausedLabel() {
		return getField("Paused,Pausiert,En pausa,Pause,In pausa", app.languageIndex, ',');
	}

	public static String getExitLabel() {
		return getField("Exit,Been.,Salir,Quit.,Esci", app.languageIndex, ',');
	}

	public static String getSelectLabel() {
		return getField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", app.languageIndex, ',');
	}

	private static String getSavedLanguage() {
		return null;
	}

	private static void countLanguages() {
		languageCount = 1;

		// The count is commas plus one: 4 commas give 5 languages.
		for (int i = "en,de,es,fr,it".indexOf(',', 0); i != -1; i = "en,de,es,fr,it".indexOf(',', i + 1)) {
			languageCount++;
		}
	}

	/**
	 * Wraps around; languageCount must be set through refreshLanguageCount first.
	 */
	public final void nextLanguage() {
		languageIndex++;
		if (languageIndex >= languageCount)
			languageIndex = 0;

		markDirty(true);
	}

	public final void previousLanguage() {
		languageIndex--;
		if (languageIndex < 0)
			languageIndex = languageCount - 1;

		markDirty(true);
	}

	public final void findLanguageIndex() {
		languageCode = getSavedLanguage();

		// When no saved code is found, languageIndex keeps its current value.
		if (languageCode != null)
			while (!languageCode.equals(getField("en,de,es,fr,it", languageIndex, ',')))
				languageIndex++;
	}

	public final void refreshLanguageCount() {
		countLanguages();
	}

	public final boolean hasNoLanguage() {
		findLanguageIndex();

		if (languageCode == null) {
			return true;
		} else {
			return false;
		}
	}

	public static final void saveClip(Graphics g) {
		// Only one clip is kept; a second save before restoring overwrites the first.
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2)
	{
		drawLine(g, x1, y, x2, y);
	}

	public static final void drawVerticalLine(Graphics g, int x, int y1, int y2)
	{
		drawLine(g, x, y1, x, y2);
	}

	public static final int getRed(int color) {
		return (color >> 16) & 0xff;
	}

	public static final int getGreen(int color) {
		return (color >> 8) & 0xff;
	}

	public static final int getBlue(int color) {
		return color & 0xff;
	}

	/**
	 * Components are not masked, so each must already be 0-255.
	 */
	public static final int packRgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	// The scene entry packs the kind in bits 0-7, the slot in bits 8-15 and the text id in bits 16-23.
	public static final Board getSceneTextBox() {
		// Only kind 1 entries map to a slot; any other kind gives null.
		final int entry;
		if (((entry = tableValue(0, getCurrentScene(), 2)) & 0xff) != 1)
			return null;
		return sceneBoards[entry >> 8 & 0xff];
	}

	public static final Board getSceneTextBoxWithText() {
		// Call only when the scene entry has kind 1: the box is used without a null check. Text
		// id 0 uses the scene's computed string, otherwise string 65 + id.
		final Board box = getSceneTextBox();
		final int textId = tableValue(0, getCurrentScene(), 2) >> 16 & 0xff;
		box.setText(textId == 0 ? app.getSceneText() : getPageName(65 + textId));
		return box;
	}

	public static final void storeTextBox(Board box, int index, long rect, int headingStyle, int bodyStyle, int anchor) {
		box.setup(rect, headingStyle, bodyStyle, anchor);
		sceneBoards[index] = box;
	}

	public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String s, int headingStyle, int bodyStyle, int anchor) {
		// Fills the shared wrappedLineLengths with line lengths, so this must run right before the loop
		// and no other measuring may come in between.
		final int textHeight = measureTextHeight(width, height, s, headingStyle, bodyStyle);
		int pos = 0;
		int style = -1;
		for (int line = 0; line < 20 && wrappedLineLengths[line] >= 0; line++) {
			style = styleAt(style, s, pos, headingStyle, bodyStyle);
			final int lineHeight = getAscent(style);
			if (line == 0) {
				// 0x2 is VCENTER and 0x20 is BOTTOM; both move only the first line and the rest
				// follow from it.
				if ((anchor & 0x2) != 0)
					y = y + height / 2 - textHeight / 2 + lineHeight / 2;
				else if ((anchor & 0x20) != 0)
					y = y + height - textHeight + lineHeight;
			}
			drawTextSegment(g, style, s, pos, wrappedLineLengths[line], -1, x, y, anchor, false, width);
			y += lineHeight;
			pos += wrappedLineLengths[line];
		}
	}

	// Splits the text into at most 20 lines, stores their lengths and returns the total height.
	public static final int measureTextHeight(int width, int maxHeight, String s, int headingStyle, int bodyStyle) {
		int totalHeight = 0;
		int pos = 0;
		int line = 0;
		int style = -1;
		final int length = s.length();
		while (line < 20 && pos < length && totalHeight < maxHeight) {
			style = styleAt(style, s, pos, headingStyle, bodyStyle);
			final int lineHeight = getAscent(style);
			wrappedLineLengths[line] = (short) fitLineLength(style, width, s, pos);
			totalHeight = totalHeight + lineHeight;
			pos = pos + wrappedLineLengths[line];
			line++;
		}

		// Reaching 20 lines returns maxHeight + 1 so callers see an overflow; wrappedLineLengths then has
		// no -1 end mark.
		if (line >= 20)
			return maxHeight + 1;

		// Unused entries are set to -1, which is where drawWrappedText stops.
		while (line < 20)
			wrappedLineLengths[line++] = -1;

		return totalHeight;
	}

	// Returns how many characters from start fit on one line of the given width.
	public static final int fitLineLength(int style, int maxWidth, String s, int start) {
		final int length = s.length();
		if (length < 1 || start >= length)
			return 0;

		int lastBreak = -1;
		boolean forcedBreak = false;
		int pos = start;
		int spacing = 0;
		updateAlignTag(s, start - 2);
		// An {i} tag in effect starts the line one 24-pixel tab stop in.
		int width = 'i' == alignTag ? 24 : 0;
		while (!forcedBreak && width < maxWidth && pos < length) {
			width += spacing;
			char ch = s.charAt(pos);
			spacing = charSpacing(style, ch);
			if (ch == '{') {
				pos++;
				// skip the tag; a 't' tag moves to the next tab stop
				for (; ch != '}' && pos < length; pos++) {
					if ((ch = s.charAt(pos)) == 't')
						width = (width / 24 + 1) * 24;
				}
				if (pos < length) {
					width += spacing;
					ch = s.charAt(pos);
					spacing = charSpacing(style, ch);
					width += charWidth(style, ch);
				}
			} else {
				width += charWidth(style, ch);
			}
			if (ch != ' ' && ch != '\t') {
				// A hyphen allows a break right after it, provided the line still fits.
				if (ch == '-' && width < maxWidth) {
					lastBreak = pos;
					// widestLineWidth keeps the widest fitted width seen so far and is never reset
					// here.
					if (width > widestLineWidth)
						widestLineWidth = width;
					pos++;
					continue;
				}
				if (ch == '|') {
					forcedBreak = true;
					pos++;
					continue;
				}
				if (0 < width && width < maxWidth)
					pos++;
				continue;
			}
			// A blank is a break point unless it comes before ':', '?' or '!', keeping that mark
			// with its word. A blank before a digit breaks only if the char before it is not a
			// digit, so digit groups stay on one line.
			if (pos < length - 1) {
				final char next;
				if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
					char previous;
					if (pos > 0 && ((previous = s.charAt(pos - 1)) < '0' || previous > '9')) {
						lastBreak = pos;
						if (width > widestLineWidth)
							widestLineWidth = width;
					}
				} else if (next != ':' && next != '?' && next != '!') {
					lastBreak = pos;
					if (width > widestLineWidth)
						widestLineWidth = width;
				}
			} else {
				lastBreak = pos;
				if (width > widestLineWidth)
					widestLineWidth = width;
			}
			pos++;
		}

		if (!forcedBreak && pos < length) {
			char ch = s.charAt(pos);
			if (ch == ' ' || ch == '\t') {
				while (pos < length && ((ch = s.charAt(pos)) == ' ' || ch == '\t')) {
					pos++;
				}
			} else if (lastBreak > -1) {
				// Without a trailing blank the line backs up to just after the last break point;
				// with no break point the overlong word is cut where it stopped fitting.
				pos = lastBreak + 1;
			}
		}

		if (width < maxWidth && width > widestLineWidth)
			widestLineWidth = width;

		return pos - start;
	}

	public static final void drawTextLines(Graphics g, int x, int y, String s, int start, short[] lineLengths, int limit, int firstLine, int lineCount, int headingStyle, int bodyStyle, int anchor, boolean selected) {
		int pos = start;
		int style = -1;
		for (int line = 0; line < lineCount; line++) {
			final short lineLength = lineLengths[firstLine + line];
			// The alignment tag is looked up near the line's end so a tag inside the line applies
			// to it.
			updateAlignTag(s, pos + lineLength - 2);
			style = styleAt(style, s, pos, headingStyle, bodyStyle);
			drawTextSegment(g, style, s, pos, lineLength, limit, x, y, anchor, selected, unpackWidth(getViewport()));
			y = y + getAscent(style);
			pos += lineLength;
		}
	}

	// A line starting a paragraph with an {h} tag uses the heading style.
	public static final int styleAt(int current, String s, int pos, int headingStyle, int bodyStyle) {
		final int length = s.length();
		// With no current style this scans back to the paragraph start; otherwise the style
		// changes only at the start of a new paragraph.
		if (current < 0) {
			if (length - pos > 2) {
				char next = s.charAt(pos + 1);
				char afterNext = s.charAt(pos + 2);
				for (int i = pos; i >= 0; i--) {
					final char ch;
					if ((ch = s.charAt(i)) == '{' && next == 'h' && afterNext == '}' && (i == 0 || s.charAt(i - 1) == '|'))
						return headingStyle;
					if (ch == '|')
						return bodyStyle;
					afterNext = next;
					next = ch;
				}
			}
			return bodyStyle;
		}
		if (pos > 0 && s.charAt(pos - 1) != '|')
			return current;
		if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}')
			return headingStyle;
		return bodyStyle;
	}

	public static final int indexOfTag(String s, char tag, int start, int end) {
		// Only tags ending before end count; 123 is '{'.
		for (int idx = s.indexOf(123, start); idx >= start && idx < end - 2; idx = s.indexOf(123, idx + 3)) {
			if (s.charAt(idx + 1) == tag && s.charAt(idx + 2) == '}')
				return idx;
		}
		return -1;
	}

	public static final boolean isDisabled() {
		return false;
	}

	private static final void drawTextSegment(Graphics g, int style, String s, int start, int length, int limit, int x, int y, int anchor, boolean selected, int boxWidth) {
		final int fullLength = length;
		if (limit >= 0)
			length = limit;
		char ch;
		// Trailing blanks and the '|' paragraph mark are never drawn, so they don't affect
		// centring.
		for (; length > 0 && ((ch = s.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {
		}
		int end = start + length;
		final int rightTag;
		// Text after an {r} tag is drawn by the recursive call at the end, right-aligned with
		// anchor 24 (TOP | RIGHT) at the box edge.
		if ((rightTag = indexOfTag(s, 'r', start, end)) >= start)
			end = rightTag + 3;
		// An {c} tag forces HCENTER and drops LEFT and RIGHT (-13 clears bits 4 and 8); any other
		// tag forces LEFT and drops HCENTER and RIGHT (-10 clears bits 1 and 8). {i} also indents
		// by one 24-pixel tab.
		if (alignTag != '\0') {
			if (alignTag == 'c') {
				anchor |= 1;
				anchor &= -13;
			} else {
				anchor |= 4;
				anchor &= -10;
				if (alignTag == 'i')
					x += 24;
			}
		}
		if ((anchor & 1) != 0) {
			if (limit < 0) {
				x += boxWidth / 2;
			} else {
				// With a reveal limit the centre comes from the full line width, so partly shown
				// text does not drift as it grows. A box 200 wide and text 120 wide gives x = 40 +
				// 2 = 42.
				x = boxWidth - measureText(style, s, start, fullLength);
				x = x / 2 + 2;
				anchor &= -2;
			}
		} else if ((anchor & 0x8) != 0) {
			x += boxWidth;
		}
		int pos = start;
		int open = s.indexOf('{', pos);
		while (open >= 0 && open < end) {
			x += drawText(style, g, s, pos, open - pos, x, y, anchor);
			if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
				pos = end;
				break;
			}
			if (s.charAt(pos - 1) == 't')
				x = (x / 24 + 1) * 24;
			pos++;
			open = s.indexOf('{', pos);
		}
		drawText(style, g, s, pos, end - pos, x, y, anchor);
		if (end < start + length)
			drawTextSegment(g, style, s, end, length + start - end, limit, 0, y, 24, selected, boxWidth);
	}

	// Finds the alignment tag ({l}, {c} or {i}) in effect at the given position.
	private static final void updateAlignTag(String s, int from) {
		for (int i = from; i >= 0; i--) {
			char ch;
			if ((ch = s.charAt(i)) == '|') {
				alignTag = '\0';
				return;
			}
			if (ch == '}' && i > 1 && s.charAt(i - 2) == '{' && ((ch = s.charAt(i - 1)) == 'l' || ch == 'c' || ch == 'i'))
			{
				alignTag = ch;
				return;
			}
		}
		alignTag = '\0';
	}

	public static Board newTextBox() {
		return new Board(0);
	}

	public static Board newDirtyTextBox() {
		final Board box = new Board(0);
		box.forceFullRepaint = true;
		return box;
	}

	public static Board newCenteredTextBox() {
		return new Board(2);
	}

	// CRC-32 checksum; the lookup table is built on first use.
	public static long crc32(byte[] data, int off, int len) {
		// Uses the reflected 0xEDB88320 polynomial; the table lives in crcTable. The result is
		// the unsigned 32-bit value in a long, and len 0 gives 0.
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				for (int bit = 7; bit >= 0; bit--) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}
				crcTable[n] = value;
			}
		}
		while (--len >= 0) {
			crc = crcTable[(crc ^ data[off++]) & 0xff] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffL;
	}

	public static void initTextBoxes() {
		// Fills sceneBoards 0-4, which getSceneTextBox reads, so this must run before any scene looks
		// a slot up.
		storeTextBox(app.dirtyTextBox(), 0, 6192763032699103L, 1, 0, 8);
		storeTextBox(app.centeredTextBox(), 1, 6756421655855159L, 1, 0, 8);
		storeTextBox(app.plainTextBox(), 2, 6756421655855159L, 1, 0, 8);
		storeTextBox(app.plainTextBox(), 3, 6192994960933024L, 1, 0, 8);
		storeTextBox(app.centeredTextBox(), 4, 6192994960933024L, 1, 0, 8);
	}

	public final String getSceneText() {
		switch (getCurrentScene()) {
			case 32:
				return buildOfferText();
			case 33:
				return buildCostText();
			case 35:
				return buildValueText();
			case 38:
				return getRankTextScene38();
			case 43:
				return modeDescription();
			case 54:
				return getRankTextScene54();
			case 56:
				return buildUpgradeCostText();
			case 69:
				return resultText();
			case 71:
				return buildPaintCostText();
			case 73:
				return getRankText();
			case 75:
				return buildBetText();
			case 77:
				return getRivalRefusalText();
			case 80:
				return getRivalSubtitle();
			case 86:
				return buildRewardText();
			case 91:
				return getRivalTitle();
			default:
				return null;
		}
	}

	public static final int getValue() {
		// The scene numbers here must match those in setValue and getSceneItemCount, which pair each
		// value with its saved count.
		switch (getCurrentScene()) {
			case 70:
				return selectedActiveSlot;
			case 72:
				return selectedSlotType;
			case 74:
				return selectedUpgrade;
			case 76:
				return selectedFreeSlot;
			case 79:
				return selectedTrack;
			case 84:
				return selectedMode;
			case 96:
				return selectedCar;
			default:
				return getListSelection();
		}
	}

	public static final void setValue(int value) {
		// The old value is read before the write so tryAdvanceState runs only when the value
		// really changes.
		final int rememberedValue = getValue();

		switch (getCurrentScene()) {
			case 70:
				selectedActiveSlot = value;
				break;
			case 72:
				selectedSlotType = value;
				break;
			case 74:
				selectedUpgrade = value;
				break;
			case 76:
				selectedFreeSlot = value;
				break;
			case 79:
				selectedTrack = value;
				break;
			case 84:
				selectedMode = value;
				break;
			case 96:
				selectedCar = value;
				break;
			default:
				setListSelection(value);
				break;
		}

		if (value != rememberedValue)
			refreshCommands();
	}

	public static final int getSceneItemCount() {
		switch (getCurrentScene()) {
			case 70:
				return countActiveSlots();
			case 72:
				return getPaintCount();
			case 74:
				return getUpgradeCount();
			case 76:
				return countInactiveSlots();
			case 79:
				return unlockedTrackCount();
			case 84:
				return modeCount();
			case 96:
				return unlockedCarCount();
			default:
				return getListCommandCount();
		}
	}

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
				return getPaintSwatch(i);
			case 74:
				return getUpgradeGauge(i);
		}
		return optionState(i);
	}

	public static final String sceneStringValue(int i) {
		switch (getCurrentScene()) {
			case 70:
				return getTitleForSlot(i);
			case 72:
				return getPaintName(i);
			case 74:
				return getUpgradeName(i);
			case 76:
				return getTitleForFreeSlot(i);
			case 79:
				return trackName(i);
			case 84:
				return modeNameAt(i);
			case 96:
				return carName(i);
		}
		return getListCommandLabel(i);
	}

	/**
	 * The task number is the thread slot it runs in. Slots 0 and 2 do nothing.
	 */
	public final void runThreadTask(int task) {
		switch (task) {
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
				quitCareer();
				return;
			case 5:
				runClearBestTimes();
				return;
			case 6:
				loadRace();
				return;
			case 7:
				runBestTimeSave();
				return;
			case 8:
				runClearProgress();
				return;
			case 9:
				runContinueCareer();
				return;
			case 10:
				runNewCareer();
				return;
			case 11:
				runCareerSave();
				return;
			case 12:
				loadCareerMap();
				return;
			case 13:
				runCarModelLoad();
				return;
			case 14:
				runResourceLoad();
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
			runThreadTask(slot);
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
		boolean notCurrent;
		synchronized (threads) {
			notCurrent = threads[slot] != Thread.currentThread();
		}
		return notCurrent;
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
		initTextBoxes();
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
		splashImages = null;
	}

	public static final void loadSplashImages() {
		splashImages = new Image[2];
		splashImages[0] = loadImage("/qualero/splash.png");
		for (int i = 1; i < 2; i++) {
			splashImages[i] = loadImage(new StringBuffer().append("/qualero/splash.png").append(i + 1).toString());
		}
		initCommandMasks();
	}

	/**
	 * Shows image 0 and switches to image 1 once 3000 ms have passed since the last draw. The
	 * frame is capped at the last of the two cached images. Each forced redraw resets splashShownTime,
	 * which delays the switch.
	 */
	private static final void drawSplashFrame() {
		int now = getElapsedMs();
		int frame = splashFrame;
		if (now - splashShownTime > 3000 && frame < 1) {
			frame++;
		}
		if (shouldRedraw() || frame != splashFrame) {
			clearSplashBackground();
			// Anchor 3 is HCENTER|VCENTER, so the image is centred on the 240x320 screen.
			graphics.drawImage(splashImages[frame], 120, 160, 3);
			splashFrame = frame;
			splashShownTime = now;
			// Once the next image is shown, the previous one is dropped to free memory.
			if (splashFrame > 0) {
				splashImages[splashFrame - 1] = null;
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
			pauseGame();
		}
	}

	public static final void advanceFrameCount() {
		synchronized (lock) {
			frameNumber++;
		}
	}

	/**
	 * The empty block only waits until any current holder of lock has released it.
	 */
	public static final void waitForLock() {
		synchronized (lock) {
		}
	}

	public static final void pauseGameLocked() {
		synchronized (lock) {
			pauseGame();
		}
	}

	public static final void resumeGameNow() {
		resumeGame();
	}

	/**
	 * Drawing holds lock, so a frame never interleaves with a code being dispatched.
	 */
	public static final void paintFrame(Graphics graphics, int width, int height) {
		synchronized (lock) {
			drawFrame(graphics, width, height);
			if (isPaused()) {
				drawPauseBar(graphics);
			}
			drawFontSample(graphics, width, height);
		}
	}

	private static final void drawPauseBar(Graphics graphics) {
		// Always 106. The bar therefore starts at y 214, the rule is drawn at 216, and the paused
		// label is drawn at 220.
		int barHeight = maxInt(44, 106);
		graphics.setColor(0);
		fillRect(graphics, 0, 320 - barHeight, 240, barHeight);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
		graphics.setFont(defaultFont());
		// Anchor 17 is TOP|HCENTER. The resume label below uses 36, BOTTOM|LEFT, so it sits on the
		// bottom edge.
		graphics.drawString(getPausedLabel(), 120, 320 - barHeight + 6, 17);
		graphics.drawString(getResumeLabel(), 2, 318, 36);
	}

	/**
	 * appState is 0 before the first startup. It moves to 1 when resumeGame starts the timer, and
	 * to 2 when pauseGame stops it. While it is 2, paintFrame overlays the bar with the paused
	 * label.
	 */
	public static final boolean isPaused() {
		if (appState == 2) {
			return true;
		}
		return false;
	}

	public static final void resumeGame() {
		clearPressedActions();
		clearHeldKeys();
		if (appState == 2) {
			appState = 1;
			startTimer();
			startFrameLoop();
			resumeClip();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void pauseGame() {
		// While pauseBlocked is set, this returns without changing state. That also applies when
		// pauseApp calls it.
		if (pauseBlocked) {
			return;
		}
		if (appState == 1) {
			appState = 2;
			// Keys are cleared on both transitions, so a key held across the switch does not act
			// afterwards.
			clearPressedActions();
			clearHeldKeys();
			suspendClip();
			markDirty(true);
			stopTimer();
			stopFrameLoop();
			canvas.refresh();
		}
	}

	// ============================
	// APP LIFECYCLE
	// ============================
	public final void shutdown() {
		synchronized (lock) {
			resetTimer();
			stopFrameLoopOnShutdown();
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
			// alone. resumeGame here moves the new state 2 to 1 and starts the timer.
			if (appState == 0) {
				appState = 2;
				attachMidlet(this);
				loadTables();
				resumeGame();
				display.setCurrent(canvas);
				loadSplashImages();
			}
		}
	}

	public static final int getFrameTime() {
		return gameTimer.time;
	}

	public static final int getElapsedMs() {
		// Capped at stateEndTime - stateStartTime. With stateStartTime 1000, stateEndTime 5000 and a frame
		// time of 7000, the result is 4000.
		return minInt(getFrameTime() - stateStartTime, stateEndTime - stateStartTime);
	}

	public static final int getRemainingMs() {
		// Never negative. Once the frame time passes stateEndTime, this returns 0.
		return maxInt(stateEndTime - getFrameTime(), 0);
	}

	public static final int getCurrentScene() {
		return currentScene;
	}

	public static final Clock getGameTimer() {
		return gameTimer;
	}

	// -128 marks an unassigned soft key slot
	public static final String getPrimaryLabel() {
		int command;
		if ((command = softkeyCommands[0]) == -128) {
			command = softkeyCommands[5];
		}
		if (command == -128) {
			return null;
		}
		return getLabel(command);
	}

	public static final String getSecondaryLabel() {
		int command;
		if ((command = softkeyCommands[1]) == -128) {
			command = softkeyCommands[3];
		}
		if (command == -128) {
			return null;
		}
		return getLabel(command);
	}

	public static final boolean dispatchSoftkeyCommand(int slot) {
		int command;
		if ((command = softkeyCommands[slot]) == -128) {
			return false;
		}
		dispatchCode(command);
		return true;
	}

	public static final int getListCommandCount() {
		return listCommandCount;
	}

	/**
	 * sceneSelections is indexed by scene and holds that scene's selected item. runCurrentItem dispatches
	 * the menu code at that index.
	 */
	public static final int getListSelection() {
		return sceneSelections[currentScene];
	}

	public static final void setListSelection(int selection) {
		sceneSelections[currentScene] = selection;
		markDirty(false);
	}

	public static final String getListCommandLabel(int index) {
		return getLabel(listCommands[index]);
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
		boolean animated = (tableValue(0, currentScene, 1) & 0xff) != 0;
		if (!repaintPending && !animated && !isPaused()) {
			return false;
		}
		return true;
	}

	public static final boolean shouldRedraw() {
		if (!fullRepaintThisFrame && !isPaused()) {
			return false;
		}
		return true;
	}

	public static final void startTimer() {
		gameTimer.start();
	}

	public static final void stopTimer() {
		gameTimer.stop();
	}

	public static final void resetTimer() {
		gameTimer.reset();
	}

	/**
	 * The back link in backLinks is written only on forward moves. Going back with -4 therefore
	 * never points a scene at itself. The old scene's state is unloaded before currentScene
	 * changes, and the new one is loaded after.
	 */
	private static final void changeScene(int scene, boolean returning) {
		int previousScene = currentScene;
		if (!returning) {
			backLinks[scene] = previousScene;
		}
		sceneChanging = true;
		leaveState();
		currentScene = scene;
		enterState();
		sceneChanging = false;
		// A forced full repaint is requested only when the scene really changed.
		markDirty(previousScene != scene);
	}

	private static final boolean trySoftkeyCommand(int slot) {
		if (softkeyCommands[slot] != -128) {
			dispatchSoftkeyCommand(slot);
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
	public static final boolean dispatchGameAction(int gameAction) {
		if (gameAction == 8 && trySoftkeyCommand(5)) {
			return true;
		}
		if (gameAction == -8 && trySoftkeyCommand(4)) {
			return true;
		}
		if (dispatchCode(-gameAction)) {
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
			String url = app
					.getAppProperty(new StringBuffer().append("GameUrl-").append(app.languageCode).toString());
			// Under MIDP, platformRequest returns true when the MIDlet must exit before the
			// request can go ahead.
			if (app.platformRequest(url)) {
				exitGame();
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
		if (itemCount > 0) {
			int previousIndex = listCursor;
			listCursor = moveCursorByKey(listCursor, itemCount, true);
			if (listCursor != previousIndex) {
				markDirty(false);
				setValue(listCursor);
			}
		}
		// A visible board whose trigger code matches takes the code before the state table is
		// consulted.
		if (stateTextBox != null && stateTextBox.getCommand() == code) {
			stateTextBox.activate();
			checkMenuCommand();
			return true;
		}
		int previousScene = currentScene;
		int packed;
		// low byte: condition, next byte: action, upper bits: result
		if (!checkCondition((packed = getCommandEntry(code)) & 0xff)) {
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
				app.requestRedraw();
				return;
			case 3:
				toggleSound();
				return;
			case 4:
				toggleAutoAccelerate();
				return;
			case 5:
				cycleVolume();
				return;
			case 6:
				restartCurrentClip();
				return;
			case 7:
				clearCounter();
				return;
			case 8:
				queueExclusiveLoad();
				return;
			case 9:
				queueDefaultLoad();
				return;
			case 10:
				queueMenuLoad();
				return;
			case 11:
				requestQuitCareer();
				return;
			case 12:
				app.onPause();
				return;
			case 13:
				queueRetryLoad();
				return;
			case 14:
				requestRaceLoad();
				return;
			case 15:
				requestClearBestTimes();
				return;
			case 16:
				requestBestTimeSave();
				return;
			case 17:
				requestClearProgress();
				return;
			case 18:
				app.onDestroy();
				return;
			case 19:
				resetClock();
				return;
			case 20:
				updateMenuFrame();
				return;
			case 21:
				updateRaceFrame();
				return;
			case 22:
				updateFinishFrame();
				return;
			case 23:
				stopClock();
				return;
			case 24:
				startClock();
				return;
			case 25:
				respawnPlayer();
				return;
			case 26:
				removeActorsAndClearCounter();
				return;
			case 27:
				app.playMenuOrResultsTune();
				return;
			case 28:
				playTitleTune();
				return;
			case 29:
				onExit();
				return;
			case 30:
				restartRace();
				return;
			case 31:
				sellCar();
				return;
			case 32:
				buyCar();
				return;
			case 33:
				paintCar();
				return;
			case 34:
				upgradeCar();
				return;
			case 35:
				selectSlotByIndex();
				return;
			case 36:
				leaveGarageView();
				return;
			case 37:
				updateSteering();
				return;
			case 38:
				applyRaceReward();
				return;
			case 39:
				findNearbyActor();
				return;
			case 40:
				enterGarageView();
				return;
			case 41:
				initRivalChallenge();
				return;
			case 42:
				doubleBet();
				return;
			case 43:
				settleBet();
				return;
			case 44:
				setupPinkSlip();
				return;
			case 45:
				selectWonCar();
				return;
			case 46:
				refreshSlots();
				return;
			case 47:
				requestNewCareer();
				return;
			case 48:
				requestContinueCareer();
				return;
			case 49:
				requestCareerSave();
				return;
			case 50:
				app.onResume();
				return;
			case 51:
				queueBackLoad();
				return;
			case 52:
				requestMapLoad();
				return;
			case 53:
				queueCarSkinLoad();
				return;
			case 54:
				requestCarModelLoad();
				return;
			case 55:
				checkPendingAction();
				return;
			case 56:
				markGoalShown();
				return;
			case 57:
				unlockRewards();
				return;
			case 58:
				unlockEverything();
				return;
			case 59:
				decayCameraLead();
				return;
			case 60:
				resetCar();
				return;
			case 61:
				initOffer();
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
				app.updateLanguageCode();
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
	 * 255 means no action. Any other value is both a thread slot and the runThreadTask number.
	 */
	private static final void startOptionalTask(int task) {
		if (task == 255) {
			return;
		}
		startThreadDefault(task);
	}

	private static final void runCurrentItem() {
		int item = sceneSelections[currentScene];
		dispatchCode(listCommands[item]);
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
			exitGame();
		} else if (result == -4) {
			// Passing true keeps the target's own back link, so repeated -4 walks back along the
			// recorded chain.
			changeScene(backLinks[currentScene], true);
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
	private static final void exitGame() {
		currentScene = 0;
		clearCommands();
		app.destroyApp(true);
		app.notifyDestroyed();
	}

	private static final void runDeferredAction(int result) {
		int index = tableValue(2, result - 103, 0);
		// Has no bound. The entry list for a result must end with an entry whose condition holds.
		// Condition byte 0 always does, because unlisted codes evaluate true. For result 105 the
		// scan starts at tableValue(2, 2, 0).
		while (true) {
			int value;
			if (checkCondition((value = tableValue(3, index, 0)) & 0xff)) {
				runAction(value >> 8 & 0xff);
				processResult(value >> 16);
				return;
			}
			index++;
		}
	}

	// bit 7 negates the condition selected by the lower bits
	private static final boolean checkCondition(int condition) {
		// Code 0 and any unlisted code evaluate true, so 0x80 always evaluates false. For example,
		// 0x84 means isGameOver() is false.
		boolean result = true;
		switch (condition & 0x7f) {
			case 1:
				result = app.redrawRequested;
				break;
			case 2:
				result = isSupported();
				break;
			case 3:
				result = isBestTime();
				break;
			case 4:
				result = isGoalShown();
				break;
			case 5:
				result = hasSavedCareer();
				break;
			case 6:
				result = isRewardPending();
				break;
			case 7:
				result = isGoalReached();
				break;
			case 8:
				result = lostPinkSlip();
				break;
			case 9:
				result = isInFreeDrive();
				break;
			case 10:
				result = canContinue();
				break;
			case 11:
				result = isInProgress();
				break;
			case 12:
				result = isNotInFreeDrive();
				break;
			case 13:
				result = canUpgrade();
				break;
			case 14:
				result = canPayCost();
				break;
			case 15:
				result = hasTwoOrMoreActive();
				break;
			case 16:
				result = canRepaint();
				break;
			case 17:
				result = hasOpenSlot();
				break;
			case 18:
				result = isRivalWilling();
				break;
			case 19:
				result = canAffordDouble();
				break;
			case 20:
				result = canDoubleAgain();
				break;
			case 21:
				result = hasTwoOrMoreReady();
				break;
			case 22:
				result = canRaceForCar();
				break;
			case 23:
				result = canAffordBet();
				break;
			case 24:
				result = wonPinkSlip();
				break;
			case 25:
				result = app.hasNoLanguage();
				break;
			default:
				break;
		}
		if (condition > 127) {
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
		// For the duration of this frame, fullRepaintThisFrame tells shouldRedraw() that a full repaint
		// was requested. It is reset to false after drawing.
		fullRepaintThisFrame = fullRepaintPending;
		fullRepaintPending = false;
		beginFrame(graphics);
		switch (currentScene) {
			case 1:
				drawHudScreenWithoutCaption();
				break;
			case 2:
				paintHudWaiting();
				break;
			case 3:
				app.onHudStarting();
				break;
			case 4:
				app.onRecordList();
				break;
			case 5:
				paintMenuRedraw();
				break;
			case 6:
				paintMenuUntitled();
				break;
			case 7:
				paintMenu();
				break;
			case 8:
				paintNoticeOpening();
				break;
			case 9:
				paintSplash();
				break;
			case 10:
				paintMenuEntering();
				break;
			case 11:
				paintMenuLeaving();
				break;
			case 12:
				paintHudStarting();
				break;
			case 13:
				paintNoticeClosing();
				break;
			case 14:
				paintHudPaused();
				break;
			case 15:
				paintMenuOpening();
				break;
			case 16:
				paintHudResuming();
				break;
			case 17:
				paintMenuClosing();
				break;
			case 18:
				paintHudStopped();
				break;
			case 19:
				paintMenuChanging();
				break;
			case 20:
				paintHudFinishing();
				break;
			case 21:
				paintRecordList();
				break;
			case 22:
				paintNoticeWaiting();
				break;
			case 23:
				paintHudFinished();
				break;
			case 24:
				paintHudCrashed();
				break;
			case 25:
				paintHudRespawning();
				break;
			case 26:
				paintMenuIfPaused();
				break;
			case 27:
				paintRepaintDetail();
				break;
			case 28:
				paintHudOverlay();
				break;
			case 29:
				paintNoticeRetrying();
				break;
			case 30:
				paintNoticeFailed();
				break;
			case 31:
				paintHudReplay();
				break;
			case 32:
				app.paintBoardDialog();
				break;
			case 33:
				app.paintBoardNotice();
				break;
			case 34:
				app.paintTrackRecordMessage();
				break;
			case 35:
				// The garage's sale text (buildValueText) in the notice box: no rival is selected there.
				app.paintBoardNotice();
				break;
			case 36:
				app.paintTrackRecordClosing();
				break;
			case 37:
				app.paintTrackRecordNew();
				break;
			case 38:
				app.paintTrackRecordBest();
				break;
			case 39:
				paintHudSpectating();
				break;
			case 40:
				app.onHudStopped();
				break;
			case 41:
				paintRace();
				break;
			case 42:
				paintRaceWithWarning();
				break;
			case 43:
				paintUpgradeDetail();
				break;
			case 44:
				paintSubMenu();
				break;
			case 45:
				paintNoticeDone();
				break;
			case 46:
				paintRaceOverlay();
				break;
			case 47:
				paintPurchaseDetail();
				break;
			case 48:
				paintRaceRunning();
				break;
			case 49:
				paintRaceCountdown();
				break;
			case 50:
				paintRaceEnding();
				break;
			case 51:
				paintHudReady();
				break;
			case 52:
				paintListDetailEmpty();
				break;
			case 53:
				paintListDetailBlank();
				break;
			case 54:
				paintRecordListOpening();
				break;
			case 55:
				paintRecordListClosing();
				break;
			case 56:
				paintMenuRefresh();
				break;
			case 57:
				paintHudIdle();
				break;
			case 58:
				paintResultLap();
				break;
			case 59:
				paintResultRace();
				break;
			case 60:
				app.onHudCrashed();
				break;
			case 61:
				paintHudGo();
				break;
			case 62:
				app.onHudOverlay();
				break;
			case 63:
				paintHudLap();
				break;
			case 64:
				app.onHudOverlayEntering();
				break;
			case 65:
				paintHudLastLap();
				break;
			case 66:
				app.onHudOverlayLeaving();
				break;
			case 67:
				paintOverlayLap();
				break;
			case 68:
				paintMenuDetail();
				break;
			case 69:
				paintOverlayResults();
				break;
			case 70:
				paintPurchasePage();
				break;
			case 71:
				paintWarningDialog();
				break;
			case 72:
				paintRepaintPage();
				break;
			case 73:
				paintWarningNotice();
				break;
			case 74:
				paintUpgradePage();
				break;
			case 75:
				paintOverlayUntitled();
				break;
			case 76:
				paintListPageNext();
				break;
			case 77:
				paintOverlayPaused();
				break;
			case 78:
				paintOverlayWaiting();
				break;
			case 79:
				app.paintSelection();
				break;
			case 80:
				paintMessage();
				break;
			case 81:
				paintMessageIfPaused();
				break;
			case 82:
				paintOverlayLastLap();
				break;
			case 83:
				paintOverlayResuming();
				break;
			case 84:
				paintListPage();
				break;
			case 85:
				app.onRaceWithWarning();
				break;
			case 86:
				app.paintTrackRecordSaved();
				break;
			case 87:
				paintMenuExtra();
				break;
			case 88:
				paintHudFinal();
				break;
			case 89:
				app.onHudReady();
				break;
			case 90:
				app.paintTrackRecordDone();
				break;
			case 91:
				paintOverlayClosing();
				break;
			case 92:
				paintFinalDialog();
				break;
			case 93:
				paintOverlayFinishing();
				break;
			case 94:
				paintOverlayClosed();
				break;
			case 95:
				tickSplash();
				break;
			case 96:
				app.paintSelectionConfirm();
				break;
			case 97:
				paintMapOverlay();
				break;
			case 98:
				app.paintMiniMapFrame();
				break;
			case 99:
				paintOverlayFinished();
				break;
			case 100:
				app.paintMiniMap();
				break;
			case 102:
				app.drawLanguageMenu();
				break;
		}
		// Runs for every scene number, including ones with no case above, such as 101.
		releaseGraphics();
		fullRepaintThisFrame = false;
		actionsArmed = true;
	}

	public static final void updateTimer() {
		gameTimer.update();
	}

  public static final void updateState() {
    // Command 49 is issued once the state time reaches the limit set in startStateTimer.
    if (frameTime >= stateEndTime) {
      dispatchCode(49);
    }
    int actions;
    // Column 0 of a state's row in table 0 packs four action bytes. Bits 0-7 run on every update,
    // 8-15 on leave, 16-23 on enter, and the top byte runs once as the exit action.
    runAction((actions = tableValue(0, currentScene, 0)) & 0xff);
    if (actionsArmed) {
      if (!exitActionDone) {
        exitActionDone = true;
        // The unsigned shift makes the top byte come out as 0 to 255.
        runAction(actions >>> 24);
      }
      if (!secondaryActionDone) {
        secondaryActionDone = true;
        startOptionalTask(tableValue(0, currentScene, 1) >> 8 & 0xff);
      }
    }
    if (stateTextBox != null) {
      stateTextBox.update();
      checkMenuCommand();
    }
  }

  private static void checkMenuCommand() {
    if (stateTextBox != null) {
      int command = stateTextBox.getCommand();
      // Acts only when the menu selection changes. The selected command replaces softkey slots 0
      // and 5, while -128 means nothing is selected and restores the state's own commands.
      if (lastMenuCommand != command) {
        removeCommand(softkeyCommands[0]);
        removeCommand(softkeyCommands[5]);
        if (command != -128) {
          lastMenuCommand = command;
          addCommand(command);
        } else {
          lastMenuCommand = -128;
          refreshCommands();
        }
        markDirty(true);
      }
    }
  }

  public static final void refreshCommands() {
    if (!sceneChanging) {
      // Rebuilding is skipped while commands are locked, or when the shown commands already match
      // the mask and conditions.
      if (!commandsChanged()) {
        return;
      }
      clearCommands();
      addCommands();
      markDirty(true);
    }
  }

  private static final void enterState() {
    exitActionDone = false;
    actionsArmed = false;
    secondaryActionDone = false;
    runAction(tableValue(0, currentScene, 0) >> 16 & 0xff);
    int menuType;
    if ((menuType = tableValue(0, currentScene, 2) & 0xff) == 1) {
      stateTextBox = getSceneTextBoxWithText();
    } else if (menuType == 2) {
      itemCount = getSceneItemCount();
      listCursor = getValue();
      // Clamps a stale item index; with no items it becomes -1.
      if (listCursor >= itemCount) {
        listCursor = itemCount - 1;
        setValue(listCursor);
      }
    }
    addCommands();
    startStateTimer();
  }

  private static final void leaveState() {
    int actions = tableValue(0, currentScene, 0);
    // The exit action runs at most once per visit, here only if updateState has not already run
    // it.
    if (!exitActionDone) {
      runAction(actions >>> 24);
      exitActionDone = true;
    }
    runAction(actions >> 8 & 0xff);
    if (stateTextBox != null) {
      Board.closeAll();
    }
    stateTextBox = null;
    itemCount = 0;
    listCursor = 0;
    clearCommands();
  }

  // rows of table 4 are keyed by state in the low half and command in the high half
  private static final int findCommandRow(int command) {
    // For example, state 6 and command 3 give 6 | 3 << 16 = 196614.
    int key = currentScene | command << 16;
    int rows = tableLength(4);
    for (int row = 0; row < rows; row++) {
      if (tableValue(4, row, 0) == key) {
        return row;
      }
    }
    return -1;
  }

  private static final int getCommandEntry(int command) {
    int row;
    if ((row = findCommandRow(command)) == -1) {
      return 0;
    }
    return tableValue(4, row, 1);
  }

  public static void initCommandMasks() {
    clearCommands();
    commandMasks[1] = 0L;
    commandMasks[2] = 0L;
    commandMasks[3] = 0L;
    commandMasks[4] = 0L;
    commandMasks[5] = 1L;
    commandMasks[6] = 4398047002640L;
    commandMasks[7] = 3710851743824L;
    commandMasks[8] = 12L;
    commandMasks[9] = 0L;
    commandMasks[10] = 1L;
    commandMasks[11] = 1L;
    commandMasks[12] = 0L;
    commandMasks[13] = 12L;
    commandMasks[14] = 0L;
    commandMasks[15] = 1L;
    commandMasks[16] = 0L;
    commandMasks[17] = 384L;
    commandMasks[18] = 0L;
    commandMasks[19] = 384L;
    commandMasks[20] = 0L;
    commandMasks[21] = 128L;
    commandMasks[22] = 12L;
    commandMasks[23] = 0L;
    commandMasks[24] = 0L;
    commandMasks[25] = 0L;
    commandMasks[26] = 1095216660560L;
    commandMasks[27] = 1L;
    commandMasks[28] = 0L;
    commandMasks[29] = 12L;
    commandMasks[30] = 12L;
    commandMasks[31] = 0L;
    commandMasks[32] = 1L;
    commandMasks[33] = 3072L;
    commandMasks[34] = 58720336L;
    commandMasks[35] = 1L;
    commandMasks[36] = 1L;
    commandMasks[37] = 1L;
    commandMasks[38] = 1L;
    commandMasks[39] = 0L;
    commandMasks[40] = 0L;
    commandMasks[41] = 0L;
    commandMasks[42] = 4128L;
    commandMasks[43] = 8194L;
    commandMasks[44] = 6291536L;
    commandMasks[45] = 12L;
    commandMasks[46] = 0L;
    commandMasks[47] = 1L;
    commandMasks[48] = 0L;
    commandMasks[49] = 0L;
    commandMasks[50] = 0L;
    commandMasks[51] = 0L;
    commandMasks[52] = 1L;
    commandMasks[53] = 1L;
    commandMasks[54] = 1L;
    commandMasks[55] = 1L;
    commandMasks[56] = 1L;
    commandMasks[57] = 0L;
    commandMasks[58] = 1L;
    commandMasks[59] = 0L;
    commandMasks[60] = 0L;
    commandMasks[61] = 0L;
    commandMasks[62] = 0L;
    commandMasks[63] = 0L;
    commandMasks[64] = 0L;
    commandMasks[65] = 0L;
    commandMasks[66] = 0L;
    commandMasks[67] = 0L;
    commandMasks[68] = 622703149072L;
    commandMasks[69] = 64L;
    commandMasks[70] = 80L;
    commandMasks[71] = 12L;
    commandMasks[72] = 576L;
    commandMasks[73] = 12L;
    commandMasks[74] = 80L;
    commandMasks[75] = 12L;
    commandMasks[76] = 576L;
    commandMasks[77] = 12L;
    commandMasks[78] = 12L;
    commandMasks[79] = 80L;
    commandMasks[80] = 1L;
    commandMasks[81] = 1L;
    commandMasks[82] = 0L;
    commandMasks[83] = 12L;
    commandMasks[84] = 80L;
    commandMasks[85] = 0L;
    commandMasks[86] = 128L;
    commandMasks[87] = 1572944L;
    commandMasks[88] = 0L;
    commandMasks[89] = 0L;
    commandMasks[90] = 16448L;
    commandMasks[91] = 64L;
    commandMasks[92] = 12L;
    commandMasks[93] = 12L;
    commandMasks[94] = 1L;
    commandMasks[95] = 0L;
    commandMasks[96] = 80L;
    commandMasks[97] = 0L;
    commandMasks[98] = 0L;
    commandMasks[99] = 0L;
    commandMasks[100] = 0L;
    commandMasks[101] = 0L;
    commandMasks[102] = 422212465065984L;
    changeScene(101, false);
  }

  private static final void addCommands() {
    int command = 0;
    long mask = commandMasks[currentScene];
    int added = 0;
    // Bit n of the state's mask stands for command n: 12 offers commands 2 and 3, and 384 offers
    // commands 7 and 8. The loop ends once no higher bits remain.
    for (; mask != 0L; mask >>= 1) {
      // A command is added only when its condition byte from table 4 passes. A command with no row
      // there is checked with condition 0.
      if (mask % 2L != 0L && checkCondition(getCommandEntry(command) & 0xff)) {
        addCommand(command);
        added++;
        // In state 6 the extra command 666 goes into the list right after the fifth added command.
        if (currentScene == 6 && added == 5 && gameLinkEnabled) {
          addCommand(666);
        }
      }
      command++;
    }
    int selection;
    // Keeps a remembered list selection within the now shorter list; an empty list leaves it at
    // -1.
    if ((selection = sceneSelections[currentScene]) > 0 && selection > listCommandCount - 1) {
      sceneSelections[currentScene] = listCommandCount - 1;
    }
    // Forces checkMenuCommand to compare against "no command", so the menu's current selection is
    // applied again.
    lastMenuCommand = -128;
    checkMenuCommand();
  }

  public static final void addCommand(int command) {
    int slot;
    // 666 is put in the list without a table 1 lookup.
    if (command == 666) {
      slot = 2;
    } else {
      slot = tableValue(1, command, 0);
    }
    // slot 2 is the list, the others are fixed softkey slots
    if (slot == 2) {
      listCommands[listCommandCount++] = command;
      return;
    }
    softkeyCommands[slot] = command;
  }

  public static final void removeCommand(int command) {
    // -128 marks an empty slot and is ignored.
    if (command == -128) {
      return;
    }
    int slot;
    if ((slot = tableValue(1, command, 0)) == 2) {
      for (int index = 0; index < listCommandCount; index++) {
        if (listCommands[index] == command) {
          // Shifts the rest of the array left over the removed entry; the stale last element lies
          // beyond listCommandCount.
          System.arraycopy(listCommands, index + 1, listCommands, index, listCommands.length - (index + 1));
          listCommandCount--;
          break;
        }
      }
      return;
    }
    softkeyCommands[slot] = -128;
  }

  private static final boolean commandsChanged() {
    int command = 0;
    // Returns true as soon as one masked command is shown but should not be, or should be shown
    // but is not.
    for (long mask = commandMasks[currentScene]; mask != 0L; mask >>= 1) {
      if (mask % 2L != 0L) {
        if (checkCondition(getCommandEntry(command) & 0xff)) {
          if (!isCommandShown(command)) {
            return true;
          }
        } else if (isCommandShown(command)) {
          return true;
        }
      }
      command++;
    }
    return false;
  }

  private static final boolean isCommandShown(int command) {
    int slot;
    if ((slot = tableValue(1, command, 0)) == 2) {
      boolean found = false;
      for (int index = 0; index < listCommandCount; index++) {
        if (listCommands[index] == command) {
          found = true;
          break;
        }
      }
      return found;
    }
    if (softkeyCommands[slot] == command) {
      return true;
    }
    return false;
  }

  private static final void startStateTimer() {
    gameTimer.update();
    stateStartTime = getFrameTime();
    if (checkCondition(getCommandEntry(49) & 0xff)) {
      int timeout;
      // The top 16 bits of column 1 hold the timeout, from 0 to 65535. A value of 0 means the
      // state never times out.
      if ((timeout = tableValue(0, currentScene, 1) >>> 16) > 0) {
        stateEndTime = stateStartTime + timeout;
        return;
      }
      stateEndTime = Integer.MAX_VALUE;
    }
  }

  private static final void clearCommands() {
    listCommandCount = 0;
    for (int index = 0; index < softkeyCommands.length; index++) {
      softkeyCommands[index] = -128;
    }
  }

  public static final boolean handleNavigation() {
    if (getListCommandCount() == 0) {
      return false;
    }
    int focus;
    int newFocus = focus = getListSelection();
    switch (currentScene) {
      case 6:
      case 7:
      case 26:
      case 34:
      case 44:
      case 68:
      case 87:
        // Only these states move focus with the keys.
        newFocus = moveCursorByKey(getListSelection(), getListCommandCount(), true);
        break;
      default:
        break;
    }
    if (newFocus != focus) {
      setListSelection(newFocus);
      return true;
    }
    return false;
  }

  // one 32 pixel tile is 49152 fixed-point units
  public static final int toFixed(int pixels) {
    // Multiplying first keeps precision: 1 pixel is 1536 units and 236 pixels are 362496. Inputs
    // above about 43690 pixels overflow int.
    return pixels * 49152 / 32;
  }

  public static final int toPixels(int fixed) {
    // Truncates, so 49152 gives 32 while 1535 gives 0.
    return fixed * 32 / 49152;
  }

  public static final Cell getFirstEntity() {
    return firstEntity;
  }

  public static final void updateEntities() {
    // Cleared at the start of every pass. Once it is set during an update, the rest of the list
    // waits for the next frame.
    entityUpdateStopped = false;
    for (Cell entity = Main.firstEntity; entity != null; entity = entity.getNext()) {
      entity.update();
      if (entityUpdateStopped) {
        return;
      }
    }
  }

  public static final void removeAllEntities() {
    // Relies on remove() taking the head out of the list; otherwise this loop would not end.
    while (firstEntity != null) {
      firstEntity.remove();
    }
  }

  public static final void addEntity(Cell entity) {
    // Registering first gives the entity the slot id that placeInCell writes into the map.
    registerEntity(entity);
    insertEntity(entity, null, firstEntity);
    entity.onAdded();
  }

  public static final void removeEntity(Cell entity) {
    unregisterEntity(entity);
    unlinkEntity(entity);
    entity.onRemoved();
  }

  // keeps the entity list sorted by layer
  public static final void insertEntity(Cell entity, Cell previous, Cell next) {
    // Walks forward past lower layers, then back past higher ones. Starting from the head, the
    // entity lands before any existing entries of the same layer.
    int layer = entity.getLayer();
    for (; next != null && next.getLayer() < layer; next = next.getNext()) {
      previous = next;
    }
    for (; previous != null && previous.getLayer() > layer; previous = previous.getPrevious()) {
      next = previous;
    }
    Cell.link(previous, entity);
    Cell.link(entity, next);
    // No predecessor means the entity is the new head.
    if (previous == null) {
      Main.firstEntity = entity;
    }
  }

  public static final void unlinkEntity(Cell entity) {
    if (entity == firstEntity) {
      firstEntity = entity.getNext();
    }
    Cell.link(entity.getPrevious(), entity.getNext());
  }

  public static final Cell getEntityBySlot(byte slotId) {
    // Reverses the id encoding: -1 maps back to index 0 and -127 to index 126.
    return entitySlots[-(slotId + 1)];
  }

  public static final void registerEntity(Cell entity) {
    ensureFreeSlot();
    allocateSlot(entity);
    entityCount++;
    placeInCell(entity);
  }

  public static final void unregisterEntity(Cell entity) {
    removeFromCell(entity, entity.getChainX(), entity.getChainY());
    freeSlot(entity);
    entityCount--;
  }

  public static final void moveEntity(Cell entity, long previousPosition) {
    int previousTileX = toTile(vectorX(previousPosition));
    int newTileX = entity.getChainX();
    int previousTileY = toTile(vectorY(previousPosition));
    int newTileY = entity.getChainY();
    if (newTileX != previousTileX || newTileY != previousTileY) {
      removeFromCell(entity, previousTileX, previousTileY);
      placeInCell(entity);
    }
  }

  private static final void ensureFreeSlot() {
    // At 127 entities or more, the first disposable entity in list order is removed to make room.
    // If none is disposable, nothing is removed.
    if (entityCount < 127) {
      return;
    }
    for (Cell entity = getFirstEntity(); entity != null; entity = entity.getNext()) {
      if (entity.isDisposable()) {
        entity.remove();
        return;
      }
    }
  }

  // a map cell holds either a tile type (>= 0) or the slot id (< 0) of its first entity;
  // the entities of a cell are chained, and the last one holds the tile type
  private static final void placeInCell(Cell entity) {
    // The entity becomes the new head of its cell chain. Its own link keeps the previous cell
    // value, whether that was a tile type or the former head's slot id.
    int tileX = entity.getChainX();
    int tileY = entity.getChainY();
    entity.cellLink = getRawTile(tileX, tileY);
    setRawTile(tileX, tileY, entity.slotId);
  }

  private static final void removeFromCell(Cell entity, int tileX, int tileY) {
    // The entity must be somewhere in this cell's chain, since the walk stops only on reaching it.
    Cell current = getEntityAt(tileX, tileY);
    Cell previous = null;
    for (; current != entity; current = current.getNextInCell()) {
      previous = current;
    }
    // A head entity hands its link back to the map cell; otherwise the predecessor skips over it.
    // Either way the tile type at the end of the chain is kept.
    if (previous == null) {
      setRawTile(tileX, tileY, entity.cellLink);
    } else {
      previous.cellLink = entity.cellLink;
    }
    entity.cellLink = 0;
  }

  public static final int tileCenter(int tile) {
    // 24576 is half a tile, so tile 2 is centred at 122880.
    return tile * 49152 + 24576;
  }

  public static final long tileCenterPosition(int tileX, int tileY) {
    return packVector(tileCenter(tileX), tileCenter(tileY));
  }

  public static final int toTile(int fixed) {
    // Plain division truncates toward zero, which would put small negative values on tile 0.
    // Shifting down by one tile keeps them negative: -1 gives tile -1, which isInsideMap rejects.
    if (fixed < 0) {
      return (fixed - 49152) / 49152;
    }
    return fixed / 49152;
  }

  public static final boolean isOnMap(long position) {
    return isInsideMap(toTile(vectorX(position)), toTile(vectorY(position)));
  }

  public static final boolean isInsideMap(int tileX, int tileY) {
    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
      return true;
    }
    return false;
  }

  public static final void setTile(int tileX, int tileY, byte type) {
    Cell entity;
    if ((entity = getEntityAt(tileX, tileY)) == null) {
      tileMap[tileY * mapWidth + tileX] = type;
    } else {
      // Follows slot ids down the chain to the last entity, whose link holds the tile type, so the
      // entities stay attached while the type changes.
      for (byte link = entity.cellLink; link < 0; link = (entity = getEntityBySlot(link)).cellLink) {}
      entity.cellLink = type;
    }
    invalidateTile(tileX, tileY);
  }

  public static final Cell getEntityAt(int tileX, int tileY) {
    if (!isInsideMap(tileX, tileY)) {
      return null;
    }
    byte value;
    if ((value = tileMap[tileY * mapWidth + tileX]) >= 0) {
      return null;
    }
    return getEntityBySlot(value);
  }

  public static final byte getTileType(int tileX, int tileY) {
    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
      byte value;
      if ((value = tileMap[tileY * mapWidth + tileX]) < 0) {
        return getEntityBySlot(value).getTileType();
      }
      return value;
    }
    // Anything off the map reads as type 0.
    return 0;
  }

  /**
   * Unlike getTileType there is no bounds check here, so callers must pass coordinates inside the
   * map.
   */
  public static final byte getTileTypeFast(int tileX, int tileY) {
    byte value;
    if ((value = tileMap[tileY * mapWidth + tileX]) < 0) {
      return getEntityBySlot(value).getTileType();
    }
    return value;
  }

  private static final byte getRawTile(int tileX, int tileY) {
    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
      return tileMap[tileY * mapWidth + tileX];
    }
    return 0;
  }

  private static final void setRawTile(int tileX, int tileY, byte value) {
    tileMap[tileY * mapWidth + tileX] = value;
  }

  private static final void allocateSlot(Cell entity) {
    while (entitySlots[nextSlot] != null) {
      nextSlot++;
      // Only indices 0 to 126 are handed out, which keeps every id within the byte range down to
      // -127.
      if (nextSlot == 127) {
        nextSlot = 0;
      }
    }
    entitySlots[nextSlot] = entity;
    // Slot ids are stored negated and offset by one, so index 0 becomes -1 and index 126 becomes
    // -127. A negative byte in the map therefore always means an entity, never a tile type.
    entity.slotId = (byte) -(nextSlot + 1);
  }

  private static final void freeSlot(Cell entity) {
    entitySlots[-(entity.slotId + 1)] = null;
  }

  public static final void createBackBuffer() {
    // The buffer is created once and then reused.
    if (backBuffer == null) {
      backBuffer = Image.createImage(288, 320);
      backBufferGraphics = backBuffer.getGraphics();
    }
  }

  public static final Graphics getBackBufferGraphics() {
    return backBufferGraphics;
  }

  public static final void invalidateBackBuffer() {
    bufferInvalid = true;
    markBackBufferDirty();
  }

  public static final void invalidateTile(int tileX, int tileY) {
    // Tiles outside the current buffer window need no flag, because isTileDirty reports every such
    // tile as dirty once it scrolls in.
    if (isTileOutsideBuffer(tileX, tileY)) {
      return;
    }
    // The buffer holds 9 by 10 tiles of 32 pixels, 288 by 320, and each map tile wraps onto one
    // buffer cell. The flag index therefore runs from 0 to 89.
    dirtyTiles[tileY % 10 * 9 + tileX % 9] = true;
    markBackBufferDirty();
  }

  public static final void markBackBufferDirty() {
    bufferDirty = true;
  }

  // the back buffer wraps around, so it is drawn in up to four pieces
  public static final void drawMap() {
    Graphics graphics = Main.graphics;
    long camera;
    // The camera packs x in the high 32 bits and y in the low 32. 118 and 135 are half of the 236
    // by 271 view, so left and top give the view's top-left corner in pixels.
    int left = toPixels((int) ((camera = getCameraPosition()) >> 32)) - 118;
    int top = toPixels((int) (camera & 0xffffffffL)) - 135;
    if (bufferDirty) {
      redrawBackBuffer(left, top);
    }
    // This is the wrapped offset of the view's corner inside the buffer. With left at 400, offsetX
    // is 112 and splitX 176, so the last 60 columns of the view come from the buffer's left edge.
    int offsetX = left % 288;
    int offsetY = top % 320;
    int splitX = 288 - offsetX;
    int splitY = 320 - offsetY;
    // view rectangle packed as 16-bit x, y, width and height
    pushRegion(563065933005071L);
    int clipWidth = 236 < splitX ? 236 : splitX;
    int clipHeight = 271 < splitY ? 271 : splitY;
    setClipRect(graphics, 0, 0, clipWidth, clipHeight);
    // Anchor 20 is TOP | LEFT.
    graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
    // Each further piece is drawn only when the wrap edge falls inside the view.
    if (splitY < 271) {
      setClipRect(graphics, 0, splitY, clipWidth, 271 - splitY);
      graphics.drawImage(backBuffer, -offsetX, splitY, 20);
    }
    if (splitX < 236) {
      setClipRect(graphics, splitX, 0, 236 - splitX, clipHeight);
      graphics.drawImage(backBuffer, splitX, -offsetY, 20);
    }
    if (splitX < 236 && splitY < 271) {
      setClipRect(graphics, splitX, splitY, 236 - splitX, 271 - splitY);
      graphics.drawImage(backBuffer, splitX, splitY, 20);
    }
    popTransform();
  }

  private static final boolean isTileDirty(int tileX, int tileY) {
    if (bufferInvalid) {
      return true;
    }
    if (tileY >= bufferTileY && tileX >= bufferTileX && tileY < bufferTileY + 10 && tileX < bufferTileX + 9) {
      return dirtyTiles[tileY % 10 * 9 + tileX % 9];
    }
    return true;
  }

  private static final boolean isTileOutsideBuffer(int tileX, int tileY) {
    if (tileY >= bufferTileY && tileX >= bufferTileX && tileY < bufferTileY + 10 && tileX < bufferTileX + 9) {
      return false;
    }
    return true;
  }

  private static final void redrawBackBuffer(int left, int top) {
    // Cleared before drawing so that a tile asking to stay dirty can set it again and be redrawn
    // on the next frame.
    bufferDirty = false;
    int firstTileX = left / 32;
    int firstTileY = top / 32;
    int lastMapX = mapWidth - 1;
    int lastBufferX = firstTileX + 9 - 1;
    // The window is cut at the map's last column and row, so no tile past the map is drawn.
    int lastTileX = lastMapX < lastBufferX ? lastMapX : lastBufferX;
    int lastMapY = mapHeight - 1;
    int lastBufferY = firstTileY + 10 - 1;
    int lastTileY = lastMapY < lastBufferY ? lastMapY : lastBufferY;
    for (int tileY = firstTileY; tileY <= lastTileY; tileY++) {
      int bufferY = tileY * 32 % 320;
      int rowOffset = tileY % 10 * 9;
      for (int tileX = firstTileX; tileX <= lastTileX; tileX++) {
        // This uses the previous window, so tiles that have just scrolled into view are redrawn
        // along with flagged ones. The window moves only after the loop.
        if (isTileDirty(tileX, tileY)) {
          int bufferX = tileX * 32 % 288;
          // drawTile may set this to keep the tile dirty.
          tileStillDirty = false;
          drawCell(backBufferGraphics, tileX, tileY, bufferX, bufferY);
          dirtyTiles[rowOffset + tileX % 9] = tileStillDirty;
          if (tileStillDirty) {
            bufferDirty = true;
          }
        }
      }
    }
    // Restores a clip covering the whole buffer after drawing.
    setClipRect(backBufferGraphics, 0, 0, 288, 320);
    bufferTileX = firstTileX;
    bufferTileY = firstTileY;
    bufferInvalid = false;
  }

  public final Board plainTextBox() {
    return newTextBox();
  }

  public final Board dirtyTextBox() {
    return newDirtyTextBox();
  }

  public final Board centeredTextBox() {
    return newCenteredTextBox();
  }

  public static void playResultsTune() {
    playClip(4);
  }

  public static void playMenuTune() {
    playClip(2);
  }

  public final void playMenuOrResultsTune() {
    if (hasResults()) {
      playResultsTune();
      return;
    }
    playMenuTune();
  }

  public static void playTitleTune() {
    playClip(0);
  }

  public static void onExit() {
    shutdownApp();
  }

  public static final void shutdownApp() {
    app.shutdown();
  }

  public static void restartRace() {
    finishRound();
    clearVehicles();
    setupTrack(currentStage);
    resetCamera();
    resetHud();
    // Every entity is placed again at its current tile after the track is set up.
    for (Cell entity = getFirstEntity(); entity != null; entity = entity.getNext()) {
      entity.setCell(entity.getChainX(), entity.getChainY());
    }
  }

  // "$" followed by the digits, grouped by three with the localized separator
  public static final String formatMoney(int amount) {
    int value = amount;
    // Returns the cached text when the amount repeats. Otherwise the text is rebuilt in the shared
    // textBuffer, overwriting its contents.
    if (amount == moneyValue) {
      return moneyText;
    }
    setText("");
    StringBuffer buffer = textBuffer;
    String separator;
    if ((separator = getPageName(215)) == null || separator.length() == 0) {
      separator = " ";
    }
    int digitCount = 0;
    buffer.append('$');
    while (true) {
      int digit = amount % 10;
      amount /= 10;
      // Digits are inserted right after the '$', lowest first, with a separator after every third
      // one while digits remain. For example, 1234567 with "," gives "$1,234,567".
      buffer.insert(1, (char) (48 + digit));
      if (amount == 0) {
        moneyValue = value;
        moneyText = buffer.toString();
        return moneyText;
      }
      if (digitCount++ % 3 == 2) {
        buffer.insert(1, separator);
      }
    }
  }

  public static final String formatNumberText(int value) {
    if (value == Main.numberValue) {
      return numberText;
    }
    setText(getPageName(154));
    StringBuffer buffer;
    replacePlaceholder(buffer = textBuffer, 0, String.valueOf(value));
    Main.numberValue = value;
    numberText = buffer.toString();
    return numberText;
  }

  public static final int getSeconds(int millis) {
    return millis / 1000 % 60;
  }

  public static final int getMinutes(int millis) {
    // Minutes wrap at 60, so whole hours are dropped.
    return millis / 60 / 1000 % 60;
  }

  public static final String formatTime(int millis) {
    if (millis == Main.timeValue) {
      return timeText;
    }
    setText("");
    StringBuffer buffer;
    (buffer = textBuffer).append(getMinutes(millis));
    buffer.append(getPageName(211));
    int seconds;
    // Seconds are zero-padded: 125000 ms gives minutes 2 and seconds 5, written as "2", then
    // string 211, then "05".
    if ((seconds = getSeconds(millis)) < 10) {
      buffer.append(0);
    }
    buffer.append(seconds);
    Main.timeValue = millis;
    timeText = buffer.toString();
    return timeText;
  }

  public static void resetView() {
    resetCamera();
    resetHud();
  }

  public static final void setText(String text) {
    textBuffer.setLength(0);
    textBuffer.append(text);
  }

  private static final void expireMessage() {
    // Messages stay for 1500 ms of game clock time.
    if (message != null && messageTime + 1500 < clock.time) {
      message = null;
    }
  }

  public static final void showMessage(String text) {
    message = text;
    messageTime = clock.time;
  }

  public static final int lengthSquared(long vector) {
    int x = vectorX(vector);
    int y = vectorY(vector);
    // This is the squared length with no square root, for comparing against squared distances.
    return fixedMul(x, x) + fixedMul(y, y);
  }

  public static void initGame() {
    // 236 pixels are 362496 units, so half the view width is 181248 and half the height, from 271
    // pixels, is 208128.
    viewHalfWidth = toFixed(236) / 2;
    viewHalfHeight = toFixed(271) / 2;
    System.gc();
    initRenderer();
    randomSeed = randomBelow(Integer.MAX_VALUE);
    player = new AiCar(app, 0, 0, -1, -1);
    createMarkers();
    createVehicles();
    createActors();
    initPlayerArray();
    createBackBuffer();
  }

  public static void resetClock() {
    clock.reset();
  }

  public static void updateMenuFrame() {
    frameCounter++;
    driveCars();
    updateEntities();
    updateRacePosition();
  }

  public static void updateRaceFrame() {
    frameCounter++;
    clock.update();
    driveCars();
    // A value of 0 marks a race that has not started. The first race frame records both the start
    // time and the first checkpoint time.
    if (raceStartTime == 0) {
      raceStartTime = clock.time;
      splitStartTime = raceStartTime;
    }
    updateEntities();
    resolveOverlaps();
    updateCamera();
    // A hint shown here ends the frame early, skipping the overlay, sounds and message expiry.
    if (actorsPlaced && checkEvent(42) && showHint()) {
      return;
    }
    if (getCurrentScene() == 42) {
      updateRacePosition();
    }
    updateSounds();
    expireMessage();
  }

  public static void updateFinishFrame() {
    frameCounter++;
    clock.update();
    driveCars();
    updateEntities();
    resolveOverlaps();
    updateRacePosition();
    // After 1500 of state time the next state is chosen: 58 for first place, 59 for any other
    // finish, and 53 when the race was not completed.
    if (getElapsedMs() > 1500) {
      if (inProgress) {
        if (racePosition == 1) {
          pressKey(58);
        } else {
          pressKey(59);
        }
      } else {
        pressKey(53);
      }
    }
    expireMessage();
  }

  /**
   * Adds random values of at least 268435455 until the seed reaches 1073741823. randomShift then
   * starts from the clock's tick count.
   */
  private static final void seedRandom() {
    do {
      int step;
      if ((step = randomBelow(Integer.MAX_VALUE)) < 268435455) {
        step = 268435455;
      }

      if (randomSeed == 0) {
        randomSeed = step;
      } else {
        randomSeed += step;
      }
    } while (randomSeed < 1073741823);

    randomShift = clock.time;
  }

  public static void stopClock() {
    clock.stop();
  }

  public static void startClock() {
    clock.start();
  }

  /**
   * Maps direction 0 to 90 degrees, 1 to 0, 2 to 270, and any other value to 180.
   */
  public static final int directionAngle(int direction) {
    if (direction == 0) {
      return 90;
    }

    if (direction == 1) {
      return 0;
    }

    if (direction == 2) {
      return 270;
    }

    return 180;
  }

  /**
   * One cell is 49152 fixed-point units, and 24576 is half a cell. For example, cell (2, 1) gives
   * x 122880 and y 73728.
   */
  public static final long cellCenter(int x, int y) {
    return packVector(24576 + 49152 * x, 24576 + 49152 * y);
  }

  /**
   * Offsets scale one cell by offset/100, so 50 moves the car about half a cell.
   */
  public static final void placeAt(
      AiCar car, int x, int y, int direction, int xOffset, int yOffset) {
    long position = cellCenter(x, y);
    if (yOffset != 0 || xOffset != 0) {
      position =
          addVectors(
              position,
              packVector(fixedMul(49152, fixedDiv(xOffset, 100)), fixedMul(49152, fixedDiv(yOffset, 100))));
    }

    car.setPosition(position);
    car.setSpawnPoint(x, y, direction);
    car.reset(directionAngle(direction));
  }

  /**
   * Takes yOffset before xOffset, the reverse of placeAt. Only the first call after a level reset
   * places the player.
   */
  public static final void placePlayer(int x, int y, int direction, int yOffset, int xOffset) {
    if (!playerPlaced) {
      placeAt(player, x, y, direction, xOffset, yOffset);
      playerPlaced = true;
      updateCamera();
    }
  }

  /**
   * Shifts the seed right by a rotating 0..25 bits on each call, so consecutive calls read
   * different bit windows of the same seed. n must not be zero.
   */
  public static final int nextRandom(int n) {
    return (randomSeed >> randomShift++ % 26) % n;
  }

  public static boolean isGoalShown() {
    return goalShown;
  }

  // Reads the route table: size, route count, then per route its id, entry count and entries
  // of three bytes, a length byte and that many data bytes.
  public static final int parseRoutes(int p) {
    int size;
    routeData = new byte[size = packedData[p++] << 8 & 0xff00 | packedData[p++] & 0xff];
    byte count;
    routeOffsets = new int[count = packedData[p++]];
    int start = p;
    for (int i = 0; i < count; i++) {
      byte id = packedData[p++];
      routeOffsets[id] = p - 1 - start;

      byte entries;
      if ((entries = packedData[p++]) > maxRouteEntries) {
        maxRouteEntries = entries;
      }

      for (int j = 0; j < entries; j++) {
        p += 3;
        byte length = packedData[p++];
        p += length;
      }
    }

    routeEntryOffsets = new int[maxRouteEntries];
    System.arraycopy(packedData, start, routeData, 0, size - 1);
    return p;
  }

  // Indexes the entries of the given route unless it is already the current one.
  private static final void selectRoute(int route) {
    if (currentRoute != route) {
      int p = routeOffsets[route];
      byte count = routeData[p + 1];
      p += 2;

      for (int i = 0; i < count; i++) {
        byte id = routeData[p];
        routeEntryOffsets[id] = p;
        p += 3;
        p += routeData[p] + 1;
      }

      currentRoute = route;
    }
  }

  public static final int routeEntryCount(int route) {
    return routeData[routeOffsets[route] + 1];
  }

  /**
   * Route values are signed bytes.
   */
  public static final int routeEntryX(int route, int entry) {
    selectRoute(route);
    return routeData[routeEntryOffsets[entry] + 1];
  }

  public static final int routeEntryY(int route, int entry) {
    selectRoute(route);
    return routeData[routeEntryOffsets[entry] + 2];
  }

  public static final int routeEntryLength(int route, int entry) {
    selectRoute(route);
    return routeData[routeEntryOffsets[entry] + 3];
  }

  public static final int routeEntryByte(int route, int entry, int index) {
    selectRoute(route);
    return routeData[routeEntryOffsets[entry] + 4 + index];
  }

  public static final void createMarkers() {
    for (int i = 0; i <= 2; i++) {
      markers[i] =
          new AiCar(app, 5, 1, 9 + i, tableValue(17, i, 0));
    }
  }

  public static final void showMarkers() {
    if (!markersShown) {
      for (int i = 0; i <= 2; i++) {
        markers[i].setActive(false);
        markers[i].setCell(0, 0);
        markers[i].reset(0);
      }

      spawnedMarkerCount = 0;
      markersShown = true;
    }
  }

  public static final void hideMarkers() {
    if (markersShown) {
      for (int i = 0; i <= 2; i++) {
        markers[i].remove();
      }

      spawnedMarkerCount = 0;
      markersShown = false;
    }
  }

  public static final void createVehicles() {
    for (int i = 0; i < 5; i++) {
      vehicles[i] =
          new AiCar(app, 7, 3, 13, 0);
      vehicleActive[i] = false;
    }

    vehicleCount = 0;
  }

  public static final void clearVehicleTiles() {
    for (int y = 0; y < mapHeight; y++) {
      for (int x = 0; x < mapWidth; x++) {
        int tile;
        if ((tile = tileAt(x, y)) >= 51 && tile <= 58) {
          adjustCell(x, y, -8);
        }
      }
    }
  }

  public static final void removeVehicle(AiCar car) {
    for (int i = 0; i < 5; i++) {
      if (vehicles[i] == car) {
        vehicles[i].remove();
        vehicleActive[i] = false;
        vehicleCount--;

        AiCar removed = vehicles[i];

        // Moves the following active vehicles down one slot.
        for (int j = i + 1; j < 5; j++) {
          if (!vehicleActive[j]) {
            return;
          }

          vehicleActive[j - 1] = true;
          vehicles[j - 1] = vehicles[j];
          vehicleActive[j] = false;
          vehicles[j] = removed;
        }

        return;
      }
    }
  }

  public static final void clearVehicles() {
    for (int i = 0; i < 5; i++) {
      if (vehicleActive[i]) {
        vehicles[i].remove();
        vehicleActive[i] = false;
      }
    }

    vehicleCount = 0;
  }

  /**
   * The cell hash makes the same cell always give the same look. Only types below 4 get a palette
   * variant.
   */
  public static final int vehicleVariant(int x, int y, int type) {
    if (type < 4) {
      return clampNonNegative((x * 37 + y * 19) % 5);
    }

    return 0;
  }

  /**
   * Hash values 4..6 are used as the type directly; 0..3 go through spriteIndex.
   */
  public static final int vehicleType(int x, int y) {
    int type;
    if ((type = (y * 19 + x * 37) % 7) >= 4) {
      return type;
    }

    return clampIndex(type);
  }

  /**
   * Returns false when all five slots are active. Vehicle tiles come in two-cell pairs: an odd
   * tile pairs with tile+1 one cell left or up, and an even tile pairs with tile-1 one cell right
   * or down. The car is placed at the cell with the odd tile and offset 50% toward its partner.
   * Both cells get 8 added to their tile, so 43 becomes 51; clearVehicleTiles undoes this for
   * tiles 51..58.
   */
  public static final boolean spawnVehicle(int x, int y, int tile) {
    for (int i = 0; i < 5; i++) {
      if (!vehicleActive[i]) {
        boolean odd = tile % 2 == 1;
        boolean horizontal = tile == 43 || tile == 44 || tile == 47 || tile == 48;
        boolean pairedX =
            horizontal
                && (odd && tileAt(x - 1, y) == tile + 1 || !odd && tileAt(x + 1, y) == tile - 1);
        boolean pairedY =
            !horizontal
                && (odd && tileAt(x, y - 1) == tile + 1 || !odd && tileAt(x, y + 1) == tile - 1);
        int cellX = x;
        int cellY = y;
        if (!odd) {
          if (horizontal) {
            cellX += pairedX ? 1 : -1;
          } else {
            cellY += pairedY ? 1 : -1;
          }
        }

        int type = vehicleType(cellX, cellY);
        int variant = vehicleVariant(cellX, cellY, type);
        int otherX = cellX + (horizontal ? (pairedX ? -1 : 1) : 0);
        int otherY = cellY + (horizontal ? 0 : (pairedY ? -1 : 1));
        adjustCell(cellX, cellY, 8);
        adjustCell(otherX, otherY, 8);
        int direction = horizontal ? (pairedX ? 1 : 3) : (pairedY ? 2 : 0);
        vehicles[i].setModel(type, variant);
        placeAt(
            vehicles[i],
            cellX,
            cellY,
            direction,
            horizontal ? (pairedX ? -50 : 50) : 0,
            horizontal ? 0 : (pairedY ? -50 : 50));
        vehicles[i].setOrigin(vehicles[i].getX(), vehicles[i].getY());
        vehicleActive[i] = true;
        vehicleCount++;
        return true;
      }
    }

    return false;
  }

  /**
   * Keeps bit 0x40, drops bit 0x80 and adds delta to the low six bits.
   */
  public static final void adjustCell(int x, int y, int delta) {
    byte layer;
    int flag = (layer = getTileType(x, y)) & 0x40;
    setTile(x, y, (byte) ((layer & 0x3f) + delta | flag));
  }

  /**
   * On the first call this parses the level resource: width byte, height byte, the layer grid, the
   * cell grid, the spawn table (three bytes per spawn: x, y, direction), then the routes. Later
   * calls skip parsing and only restore the cells and vehicle tiles. The player always starts at
   * spawn group 12, index 0.
   */
  public static final void loadLevel(boolean withPlayer) {
    if (!levelLoaded) {
      readResourceChunk("/qualero/levels", 0, false);
      mapWidth = packedData[0];
      mapHeight = packedData[1];
      int p = readCells(readLayer(2));
      int size;
      spawnData = new byte[size = packedData[p++] << 8 & 0xff00 | packedData[p++] & 0xff];
      byte count;
      spawnOffsets = new int[count = packedData[p++]];
      int start = p;
      for (int i = 0; i < count; i++) {
        byte id = packedData[p++];
        spawnOffsets[id] = p - 1 - start;
        byte entries = packedData[p++];
        p += entries * 3;
        if (entries > maxSpawns) {
          maxSpawns = entries;
        }
      }

      System.arraycopy(packedData, start, spawnData, 0, size);
      checkpoints = new Cell[maxSpawns];
      parseRoutes(p);
      buildCellFlags();
      levelLoaded = true;
      resetLevel(false);
    } else {
      resetLevel(true);
    }

    if (withPlayer) {
      placePlayer(spawnX(12, 0), spawnY(12, 0), spawnDirection(12, 0), 0, 0);
      player.reloadStats();
    }

    invalidateBackBuffer();
    System.gc();
  }

  public static final int spawnCount(int group) {
    return spawnData[spawnOffsets[group] + 1];
  }

  public static final int spawnX(int group, int index) {
    return spawnData[spawnOffsets[group] + 2 + index * 3];
  }

  public static final int spawnY(int group, int index) {
    return spawnData[spawnOffsets[group] + 2 + index * 3 + 1];
  }

  public static final int spawnDirection(int group, int index) {
    return spawnData[spawnOffsets[group] + 2 + index * 3 + 2];
  }

  private static final void resetLevel(boolean restore) {
    // Clears the destroyed bit 0x80 on every cell.
    if (restore) {
      for (int i = mapWidth * mapHeight - 1; i >= 0; i--) {
        cells[i] = (byte) (cells[i] & 0x7f);
      }

      clearVehicleTiles();
    }

    removeAllEntities();
    hideMarkers();
    clearVehicles();
    resetHud();
    playerPlaced = false;
  }

  public static final int tileAt(int x, int y) {
    return getTileType(x, y) & 0x3f;
  }

  public static final byte cellAt(int x, int y) {
    return cells[x + y * mapWidth];
  }

  public static final void destroyCell(int x, int y, long value) {
    int index = x + y * mapWidth;
    byte type;
    if ((type = cells[index]) == 2) {
      triggerCell(x, y);
    }

    // The type is read before the 0x80 mark is set, so the checks below still see the original
    // cell code.
    cells[index] = (byte) (cells[index] | 0xffffff80);
    if (type == 8) {
      destroyNeighbors(x, y);
    }

    int effect;
    switch (type) {
      case 13:
      case 17:
        effect = 18;
        break;
      case 14:
        effect = 14;
        break;
      case 15:
      case 16:
      case 18:
        effect = 15;
        break;
      case 19:
        Cell.playEffect(app, 16, tileCenterPosition(x, y), value);
        return;
      default:
        effect = 13;
        break;
    }

    if (effect != 0) {
      Cell.playEffect(app, effect, tileCenterPosition(x, y));
    }
  }

  private static final void destroyNeighbors(int x, int y) {
    destroyConnected(x, y - 1);
    destroyConnected(x, y + 1);
    destroyConnected(x - 1, y);
    destroyConnected(x + 1, y);
  }

  /**
   * Marking a cell sets bit 0x80, which makes the byte negative, so a marked cell fails both type
   * tests below and the recursion never revisits it. Depth grows with the size of the connected
   * region of type 1 or 20..41.
   */
  private static final void destroyConnected(int x, int y) {
    int index = x + y * mapWidth;
    byte type;
    if ((type = cells[index]) == 1 || type >= 20 && type <= 41) {
      cells[index] = (byte) (cells[index] | 0xffffff80);
      destroyNeighbors(x, y);
      Cell.playEffect(app, 17, tileCenterPosition(x, y));
    }
  }

  /**
   * Converts cells to fixed point; a width of 20 gives 983040.
   */
  public static final int toFixedPoint(int cellDistance) {
    return cellDistance * 49152;
  }

  private static final int readLayer(int p) {
    for (int y = 0; y < mapHeight; y++) {
      for (int x = 0; x < mapWidth; x++) {
        setTile(x, y, packedData[p]);
        p++;
      }
    }

    return p;
  }

  /**
   * Cell codes 42..50 record start cells for the actors: 42..46 go to actors 0..4, 47..49 to
   * actors 5..7, and 50 to actor 8. For example, code 48 sets actor 6.
   */
  private static final int readCells(int p) {
    for (int y = 0; y < mapHeight; y++) {
      for (int x = 0; x < mapWidth; x++) {
        byte b = packedData[p];
        cells[x + y * mapWidth] = b;
        p++;
        switch (b) {
          case 42:
          case 43:
          case 44:
          case 45:
          case 46:
            actorX[b - 42] = x;
            actorY[b - 42] = y;
            break;
          case 47:
          case 48:
          case 49:
            actorX[b - 47 + 5] = x;
            actorY[b - 47 + 5] = y;
            break;
          case 50:
            actorX[8] = x;
            actorY[8] = y;
            break;
          default:
            break;
        }
      }
    }

    return p;
  }

  public static long getCameraPosition() {
    return cameraPosition;
  }

  /**
   * The target is clamped so the view's half size stays inside the level. A full viewport repaint
   * happens only when the view crosses a 32-pixel boundary; smaller moves only change
   * cameraPosition. An unchanged position returns early.
   */
  public static final void moveCamera(long target) {
    int oldCellX = (toPixels(vectorX(cameraPosition)) - 118) / 32;
    int oldCellY = (toPixels(vectorY(cameraPosition)) - 135) / 32;

    int tx = vectorX(target);
    int ty = vectorY(target);
    int clampedX = clampInt(tx, viewHalfWidth, toFixedPoint(mapWidth) - viewHalfWidth);
    int clampedY = clampInt(ty, viewHalfHeight, toFixedPoint(mapHeight) - viewHalfHeight);
    long position;
    if ((position = packVector(clampedX, clampedY)) == cameraPosition) {
      return;
    }

    cameraPosition = position;
    if (oldCellX != (toPixels(clampedX) - 118) / 32 || oldCellY != (toPixels(clampedY) - 135) / 32) {
      markBackBufferDirty();
    }
  }

  public static void resetCamera() {
    resetCameraLead();
  }

  public static final void resetCameraLead() {
    cameraLead = 0L;
  }

  /**
   * The lead decays to 90% per call, so 1000 becomes 900, then 810. Event 54 fires while the
   * player moves, and again once the lead is under 300 on both axes.
   */
  public static void decayCameraLead() {
    if (player.velocity != 0L) {
      pressKey(54);
    }

    cameraLead = scaleVector(cameraLead, 9);
    cameraLead = divideVector(cameraLead, 10);
    updateCamera();
    if (absInt(vectorX(cameraLead)) < 300 && absInt(vectorY(cameraLead)) < 300) {
      pressKey(54);
    }
  }

  /**
   * The lead is the average of the target's velocity and the previous lead, and the camera aims
   * four leads ahead. It falls back to the player when no follow target is set.
   */
  public static final void updateCamera() {
    Cell target;
    if ((target = activePlayers[activeIndex]) == null) {
      target = player;
    }

    cameraLead = divideVector(addVectors(target.velocity, cameraLead), 2);
    moveCamera(addVectors(target.position, scaleVector(cameraLead, 4)));
  }

  public static String modeName() {
    return getPageName(118 + selectedMode);
  }

  public static String modeDescription() {
    return getPageName(122 + selectedMode);
  }

  public static int modeCount() {
    return 4;
  }

  public static String modeNameAt(int mode) {
    return getPageName(118 + mode);
  }

  public final void requestRedraw() {
    redrawRequested = true;
  }

  public static String infoText(int infoPage) {
    return getPageName(178 + infoPage);
  }

  public static final int writeBestTimes(byte[] data, int p) {
    for (int i = 0; i < 12; i++) {
      p = writeIntLE(data, p, bestTimes[i]);
    }

    return p;
  }

  /**
   * Reads each time as four little-endian bytes, 12 times in all, or 48 bytes.
   */
  public static final int readBestTimes(byte[] data, int p) {
    for (int i = 0; i < 12; i++) {
      bestTimes[i] =
          data[p++] & 0xff
              | data[p++] << 8 & 0xff00
              | data[p++] << 16 & 0xff0000
              | data[p++] << 24 & ~0xffffff;
    }

    return p;
  }

  public static final void clearBestTimes() {
    for (int i = 0; i < 12; i++) {
      bestTimes[i] = 0;
    }
  }

  public static void resetBestTimes() {
    clearBestTimes();
  }

  /**
   * A stored zero means no time yet. An equal time still counts as best.
   */
  public static boolean isBestTime() {
    if (bestTimes[currentStage] != 0 && bestTimes[currentStage] < player.finishTime - raceStartTime) {
      return false;
    }

    return true;
  }

  public static final void storeBestTime() {
    bestTimes[currentStage] = player.finishTime - raceStartTime;
  }

  public static final String bestTimeText(int track) {
    if (bestTimes[track] == 0) {
      return getPageName(212);
    }

    return formatTime(bestTimes[track]);
  }

  /**
   * Layout is 12 car flags, 12 track flags, then the best times. readProgress reads them in the
   * same order.
   */
  public static final int writeProgress(byte[] data, int p) {
    for (int i = 0; i < 12; i++) {
      data[p++] = (byte) (carsUnlocked[i] ? 1 : 0);
    }

    for (int i = 0; i < 12; i++) {
      data[p++] = (byte) (tracksUnlocked[i] ? 1 : 0);
    }

    return writeBestTimes(data, p);
  }

  public static final int readProgress(byte[] data, int p) {
    for (int i = 0; i < 12; i++) {
      carsUnlocked[i] = data[p++] != 0;
    }

    for (int i = 0; i < 12; i++) {
      tracksUnlocked[i] = data[p++] != 0;
    }

    return readBestTimes(data, p);
  }

  /**
   * Cars 0 and 3 are unlocked only when resolveCar maps them to themselves. Tracks 0..2 always
   * start unlocked.
   */
  public static final void initFlags() {
    for (int i = 0; i < 12; i++) {
      carsUnlocked[i] = false;
    }

    if (identity(0) == 0) {
      carsUnlocked[0] = true;
    }

    if (identity(3) == 3) {
      carsUnlocked[3] = true;
    }

    for (int i = 0; i < 12; i++) {
      tracksUnlocked[i] = false;
    }

    tracksUnlocked[0] = true;
    tracksUnlocked[1] = true;
    tracksUnlocked[2] = true;
    clearBestTimes();
  }

  /**
   * Result 2 uses text 150, which shows no time.
   */
  public static String resultText() {
    if (roundResult == 2) {
      setText(getPageName(150));
      replacePlaceholder(textBuffer, 0, "");
      return textBuffer.toString();
    }

    String best = bestTimeText(currentStage);
    String time = formatTime(player.finishTime - raceStartTime);
    setText(getPageName(158));
    replacePlaceholder(textBuffer, 0, time);
    replacePlaceholder(textBuffer, 1, best);
    return textBuffer.toString();
  }

  public static boolean isCarUnlocked(int i) {
    return carsUnlocked[i];
  }

  public static boolean isTrackUnlocked(int i) {
    return tracksUnlocked[i];
  }

  public static void unlockCar(int i) {
    if (identity(i) == i) {
      carsUnlocked[i] = true;
    }
  }

  public static void unlockTrack(int i) {
    tracksUnlocked[i] = true;
  }

  public static void unlockAll() {
    for (int i = 0; i < 12; i++) {
      unlockCar(i);
    }

    for (int i = 0; i < 12; i++) {
      unlockTrack(i);
    }
  }

  public static int selectedCarModel() {
    return tableValue(16, unlockedCarAt(selectedCar), 0);
  }

  public static int selectedCarStat(int i) {
    return tableValue(16, unlockedCarAt(selectedCar), 1 + i);
  }

  public static int selectedCarPaint() {
    return tableValue(16, unlockedCarAt(selectedCar), 7);
  }

  public static int unlockedCarCount() {
    int count = 0;

    for (int i = 0; i < 12; i++) {
      if (carsUnlocked[i] && identity(i) == i) {
        count++;
      }
    }

    return count;
  }

  public static String carName(int i) {
    return getPageName(182 + unlockedCarAt(i));
  }

  /**
   * Counts only unlocked cars that resolveCar maps to themselves. For example, with cars 0, 3 and
   * 5 counted, i = 2 returns 5. An i out of range returns 0.
   */
  public static final int unlockedCarAt(int i) {
    int index = -1;

    for (int j = 0; j < 12; j++) {
      // The ++index is evaluated only for counted cars, because of short-circuiting.
      if (carsUnlocked[j] && identity(j) == j && ++index == i) {
        return j;
      }
    }

    return 0;
  }

  public static int unlockedTrackCount() {
    int count = 0;

    for (int i = 0; i < 12; i++) {
      if (tracksUnlocked[i]) {
        count++;
      }
    }

    return count;
  }

  public static String trackName(int i) {
    return getPageName(166 + tableValue(14, unlockedTrackAt(i), 0));
  }

  /**
   * Returns the i-th unlocked track, or 0 when i is out of range.
   */
  public static final int unlockedTrackAt(int i) {
    int index = -1;

    for (int j = 0; j < 12; j++) {
      if (tracksUnlocked[j] && ++index == i) {
        return j;
      }
    }

    return 0;
  }

  /**
   * Actors 0..4 take their car from table 12 column 2, actors 5..7 their sprite from table 13, and
   * actor 8 has no sprite index.
   */
  public static final void createActors() {
    for (int i = 0; i <= 4; i++) {
      int car = identity(tableValue(12, i, 2));
      actors[i] =
          new AiCar(app, 1, 3, i, clampIndex(tableValue(16, car, 0)));
      actors[i].setOpponent(car, tableValue(16, car, 7), 0);
    }

    for (int i = 5; i <= 7; i++) {
      actors[i] =
          new AiCar(app, 3, 3, i, clampIndex(tableValue(13, i - 5, 0)));
    }

    actors[8] =
        new AiCar(app, 4, 2, 8, -1);
  }

  public static final boolean isActor(AiCar car) {
    for (int i = 0; i < 9; i++) {
      if (actors[i] == car) {
        return true;
      }
    }

    return false;
  }

  /**
   * Labels are built once. Each offset starts at zero and is moved left by half its sprite width
   * to center the label. Actors 0..4 re-read their car from table 12 on every placement.
   */
  public static final void placeActors() {
    if (!actorsPlaced) {
      if (actorLabels == null) {
        actorLabels = new String[9];
        actorLabelOffsets = new int[9];

        for (int i = 0; i < 9; i++) {
          int textId;
          if (i <= 4) {
            actorLabelOffsets[i] -=
                spriteWidth(61 + 5 * tableValue(16, identity(tableValue(12, i, 2)), 0)) / 2;
            textId = 199 + i;
          } else if (i >= 5 && i <= 7) {
            actorLabelOffsets[i] -= spriteWidth(61 + 5 * clampIndex(tableValue(13, i - 5, 0))) / 2;
            textId = 204;
          } else {
            actorLabelOffsets[i] -= spriteWidth(143) / 2;
            textId = 205;
          }

          setText(getPageName(147));
          replacePlaceholder(textBuffer, 0, getPageName(textId));
          actorLabels[i] = textBuffer.toString();
        }
      }

      for (int i = 0; i < actors.length; i++) {
        if (i >= 0 && i <= 4) {
          int car = identity(tableValue(12, i, 2));
          actors[i].setOpponent(car, tableValue(16, car, 7), 0);
          actors[i].configure(1, 3, i, clampIndex(tableValue(16, car, 0)));
        }

        actors[i].setCell(actorX[i], actorY[i]);
        if (i <= 8) {
          int direction;
          if (i <= 4) {
            direction = tableValue(12, i, 3);
          } else if (i <= 7) {
            direction = tableValue(13, i - 5, 2);
          } else {
            direction = 0;
          }

          actors[i].setSpawnPoint(actorX[i], actorY[i], direction);
          actors[i].reset(directionAngle(direction));
        }
      }

      actorsPlaced = true;
    }
  }

    /**
     * Guarded by actorsPlaced so the actors are removed only once.
     */
    public static final void removeActors() {
        if (Main.actorsPlaced) {
            for (int i = 0; i < Main.actors.length; i++) {
                Main.actors[i].remove();
            }
            Main.actorsPlaced = false;
            Main.nearActorIndex = -1;
        }
    }

    public static final boolean isNear(final Cell other) {
        return Main.areAdjacent(Main.player, other);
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
        // This is true once 1500 clock units have passed since actorActionTime was stamped.
        // dispatchPendingAction restamps it for indices 0 to 7 but not for 8.
        if (Main.actorsPlaced && Main.clock.time > Main.actorActionTime + 1500) {
            return true;
        }
        return false;
    }

    /**
     * Scans actors 0 to 8, so actors must hold at least 9 entries. nearActorIndex ends at the first
     * one near the player, or -1.
     */
    public static final void findNearbyActor() {
        if (isTimedOut()) {
            Main.nearActorIndex = -1;
            for (int i = 0; i < 9; ++i) {
                if (isNear(Main.actors[i])) {
                    Main.nearActorIndex = i;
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
        if (Main.nearActorIndex != -1) {
            if (Main.nearActorIndex >= 0 && Main.nearActorIndex <= 4) {
                Main.actorActionTime = Main.clock.time;
                pressKey(57);
                return true;
            }
            if (Main.nearActorIndex >= 5 && Main.nearActorIndex <= 7) {
                Main.actorActionTime = Main.clock.time;
                pressKey(56);
                return true;
            }
            if (Main.nearActorIndex == 8) {
                pressKey(55);
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in order: a reached win limit, then a score above highScore * highScorePercent /
     * 100, set 1. A score below highScore * lowScorePercent / 100 sets -1, stored as byte 255.
     * Otherwise the entry stays 0. The reset at the top makes each |= act as a plain assignment.
     */
    public static final void updateRivalAttitudes() {
        for (int i = 0; i < 5; ++i) {
            Main.levelTrend[i] = 0;
            if (Main.levelWins[i] >= Main.winLimits[i]) {
                Main.levelTrend[i] |= 0x1;
            } else if (getScore() > Main.highScores[i] * Main.highScorePercent[i] / 100) {
                Main.levelTrend[i] |= 0x1;
            } else if (getScore() < Main.highScores[i] * Main.lowScorePercent[i] / 100) {
                Main.levelTrend[i] |= (byte)255;
            }
        }
    }

    public static final void rerollRivalRatings() {
        if (isScoreAboveLimit()) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            Main.highScores[i] = tableValue(12, i, 0) - 20 + randomBelow(40) + 1;
        }
        updateRivalAttitudes();
    }

    public static boolean hasTwoOrMoreReady() {
        if (countSlots(true) > 1) {
            return true;
        }
        return false;
    }

    public static boolean isRivalWilling() {
        if (Main.levelTrend[Main.nearActorIndex] == 0) {
            return true;
        }
        return false;
    }

    public static boolean canAffordDouble() {
        // Credits must exceed twice the bet strictly, and no pick may be held.
        if (getCredits() > Main.betAmount * 2 && Main.playerSlotIndex == -1) {
            return true;
        }
        return false;
    }

    public static boolean canAffordBet() {
        if (getCredits() >= Main.betAmount) {
            return true;
        }
        return false;
    }

    /**
     * Returns base scaled by a factor that moves only a third of the way from 100 toward target,
     * rounded down to a multiple of divisor. Target is 100 * highScore / score, capped at
     * maxTargetPercent for the level, and stays at that cap when the score is zero or less. For example,
     * target 160 gives factor 120 and target 40 gives factor 80; base 45 with factor 120 gives 54,
     * which becomes 50 for divisor 10.
     */
    private static final int computeAdjustedTarget(final int base, final int divisor) {
        final int highScore = Main.highScores[Main.nearActorIndex];
        int target = Main.maxTargetPercent[Main.nearActorIndex];
        if (getScore() > 0) {
            target = 100 * highScore / getScore();
        }
        if (target > Main.maxTargetPercent[Main.nearActorIndex]) {
            target = Main.maxTargetPercent[Main.nearActorIndex];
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

    public static void selectWonCar() {
        Main.carIndex = Main.playerSlotIndex;
    }

    public static void initRivalChallenge() {
        Main.creditsBase = 0;
        Main.raceScoreReward = 0;
        Main.betDoublings = 0;
        Main.playerSlotIndex = -1;
        Main.pickedType = -1;
        // This is 45 adjusted and rounded down to tens. Level 4 then gets 1.5 times that.
        Main.betScoreReward = computeAdjustedTarget(45, 10);
        if (Main.nearActorIndex == 4) {
            Main.betScoreReward = Main.betScoreReward * 3 / 2;
        }
        // The bet is rounded down to hundreds.
        Main.betAmount = computeAdjustedTarget(tableValue(12, Main.nearActorIndex, 1), 100);
    }

    public static boolean wonPinkSlip() {
        if (Main.roundResult == 1 && Main.playerSlotIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * The pick's type comes from table 16 column 7 and its slot from column 0. It clears the bet
     * and adds 15 to betScoreReward.
     */
    public static void setupPinkSlip() {
        final int profile = tableValue(12, Main.nearActorIndex, 2);
        Main.pickedType = (byte)tableValue(16, profile, 7);
        Main.playerSlotIndex = tableValue(16, clampNonNegative(profile), 0);
        Main.betAmount = 0;
        Main.betScoreReward += 15;
    }

    public static void doubleBet() {
        ++Main.betDoublings;
        Main.betAmount *= 2;
    }

    public static boolean lostPinkSlip() {
        if (Main.roundResult == 2 && Main.playerSlotIndex != -1) {
            return true;
        }
        return false;
    }

    public static boolean canDoubleAgain() {
        // While the score is still below the level's high score, two doublings are allowed;
        // otherwise only one. betDoublings counts doublings made by doubleBet.
        final int limit = (Main.highScores[Main.nearActorIndex] > getScore()) ? 2 : 1;
        if (Main.betDoublings < limit) {
            return true;
        }
        return false;
    }

    public static boolean canRaceForCar() {
        if (ownsRivalCarModel()) {
            return false;
        }
        // Refuses unless the offered pick is worth at least 1.5 times the current slot; value * 2
        // must not be below current * 3. It then requires the score to be under 90% of the high
        // score, e.g. high score 100 with score 89 passes and score 90 does not.
        if (getSlotValueAt(clampNonNegative(tableValue(12, Main.nearActorIndex, 2))) * 2 < getSlotValue() * 3) {
            return false;
        }
        if (Main.highScores[Main.nearActorIndex] * 9 > getScore() * 10) {
            return true;
        }
        return false;
    }

    public static String buildBetText() {
        final String s = formatMoney(Main.betAmount);
        setText(getPageName(98 + Main.nearActorIndex));
        replacePlaceholder(Main.textBuffer, 0, s);
        return Main.textBuffer.toString();
    }

    public static String getRivalTitle() {
        return getPageName(93 + Main.nearActorIndex);
    }

    public static String getRivalSubtitle() {
        return getPageName(113 + Main.nearActorIndex);
    }

    public static String getRivalRefusalText() {
        if (Main.levelTrend[Main.nearActorIndex] < 0) {
            return getPageName(103 + Main.nearActorIndex);
        }
        return getPageName(108 + Main.nearActorIndex);
    }

    public static boolean ownsRivalCarModel() {
        return isSlotActive(tableValue(16, clampNonNegative(tableValue(12, Main.nearActorIndex, 2)), 0));
    }

    /**
     * With a pick, the current slot is deactivated instead of charging betAmount.
     */
    public static void settleBet() {
        if (Main.playerSlotIndex != -1) {
            setSlotActive(Main.carIndex, false);
            return;
        }
        setCredits(getCredits() - Main.betAmount);
    }

    /**
     * The layout is 33 bytes: carIndex, then all 32 slot bytes. readGarage must read them in the
     * same order. The returned value is the next free position.
     */
    public static final int writeGarage(final byte[] buf, int pos) {
        buf[pos++] = (byte)Main.carIndex;
        System.arraycopy(slotData, 0, buf, pos, 32);
        pos += 32;
        return pos;
    }

    public static final int readGarage(final byte[] buf, int pos) {
        // carIndex comes back as a signed byte; slot numbers 0 to 3 fit unchanged.
        Main.carIndex = buf[pos++];
        System.arraycopy(buf, pos, Main.slotData, 0, 32);
        pos += 32;
        return pos;
    }

    /**
     * After the zeroing, byte 6 of slot 0 is not 2, so slot 0 becomes the only active slot and the
     * loop stops. selectFirstActiveSlot then makes it current.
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
        selectFirstActiveSlot();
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
        selectFirstActiveSlot();
    }

    /**
     * Leaves carIndex on the first slot whose byte 6 is 1. If no slot is active, carIndex ends at
     * 3.
     */
    public static final void selectFirstActiveSlot() {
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

    public static boolean canRepaint() {
        if (getPaintCost() > getCredits()) {
            return false;
        }
        return isPaintChanged();
    }

    public static final boolean isPaintChanged() {
        if (Main.selectedSlotType != getSlotField(7)) {
            return true;
        }
        return false;
    }

    public static void selectSlotByIndex() {
        Main.carIndex = findActiveSlotIndex(Main.selectedActiveSlot);
    }

    public static boolean canUpgrade() {
        if (getUpgradeCost() > getCredits()) {
            return false;
        }
        return isUpgradeBelowMax();
    }

    /**
     * Fields 3, 4 and 5 may be raised only from 0 to 1. The other fields may be raised while below
     * 4.
     */
    public static final boolean isUpgradeBelowMax() {
        final byte level = getSlotField(Main.selectedUpgrade);
        if (Main.selectedUpgrade != 3 && Main.selectedUpgrade != 4 && Main.selectedUpgrade != 5) {
            if (level < 4) {
                return true;
            }
            return false;
        }
        else {
            if (level < 1) {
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
    public static void sellCar() {
        setCredits(getCredits() + getSlotValue());
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.carIndex * 8 + i] = 0;
        }
        selectFirstActiveSlot();
    }

    /**
     * Charges the price of the free slot chosen by selectedFreeSlot. Then that slot is cleared and marked
     * active as the current slot.
     */
    public static void buyCar() {
        setCredits(getCredits() - getSlotCost());
        Main.carIndex = findFreeSlotIndex(Main.selectedFreeSlot);
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.carIndex * 8 + i] = 0;
        }
        setSlotField(6, (byte)1);
    }

    public static void paintCar() {
        setSlotField(7, (byte)Main.selectedSlotType);
        setCredits(getCredits() - getPaintCost());
    }

    public static void upgradeCar() {
        setSlotField(Main.selectedUpgrade, (byte)(getSlotField(Main.selectedUpgrade) + 1));
        setCredits(getCredits() - getUpgradeCost());
    }

    public static final int getSlotCost() {
        return tableValue(10, findFreeSlotIndex(Main.selectedFreeSlot), 0);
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
    public static final int getSlotValueAt(final int profile) {
        final int model = clampIndex(tableValue(16, profile, 0));
        int value = tableValue(10, model, 0);
        for (int i = 0; i < 6; ++i) {
            value += tableValue(16, profile, 1 + i) * tableValue(11, i, 0) * tableValue(10, model, 1) / 100;
        }
        return value * 60 / 100;
    }

    /**
     * Scans table 16 rows carIndex * 3 to carIndex * 3 + 2. It returns the row just before the
     * first one worth more than the current slot, but never less than the first row. If no row is
     * worth more, it returns the last row. For carIndex 1 the rows are 3 to 5.
     */
    public static final int findOpponentProfile() {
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

    public static final int getPaintCost() {
        return tableValue(10, Main.carIndex, 2);
    }

    public static final int getUpgradeCost() {
        return tableValue(11, Main.selectedUpgrade, 0) * tableValue(10, Main.carIndex, 1) / 100;
    }

    public static String buildCostText() {
        final String s = formatMoney(getSlotCost());
        setText(getPageName(126 + findFreeSlotIndex(Main.selectedFreeSlot)));
        replacePlaceholder(Main.textBuffer, 1, s);
        return Main.textBuffer.toString();
    }

    public static String buildPaintCostText() {
        final String s = formatMoney(getPaintCost());
        setText(getPageName(141));
        replacePlaceholder(Main.textBuffer, 0, s);
        return Main.textBuffer.toString();
    }

    public static String buildValueText() {
        final String s = formatMoney(getSlotValue());
        setText(getPageName(130 + Main.carIndex));
        replacePlaceholder(Main.textBuffer, 1, s);
        return Main.textBuffer.toString();
    }

    public static String buildUpgradeCostText() {
        final String s = formatMoney(getUpgradeCost());
        setText(getPageName(134 + Main.selectedUpgrade));
        replacePlaceholder(Main.textBuffer, 1, s);
        return Main.textBuffer.toString();
    }

    public static void leaveGarageView() {
        releaseRenderer();
        removeActors();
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

    public static String getTitleForSlot(final int n) {
        return slotCarName(findActiveSlotIndex(n));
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
        return slotCarName(findFreeSlotIndex(n));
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

    public static int getUpgradeCount() {
        return 6;
    }

    public static int getUpgradeGauge(final int part) {
        if (part != 3 && part != 4 && part != 5) {
            return packGaugeValue(1073741824, getSlotField(part), 11658501);
        }
        return packGaugeValue(268435456, getSlotField(part), 11658501);
    }

    public static String getUpgradeName(final int i) {
        return getPageName(160 + i);
    }

    public static int getPaintCount() {
        return 5;
    }

    public static int getPaintSwatch(final int i) {
        return packGaugeValue(Integer.MIN_VALUE, 1, tableValue(15, i, 0));
    }

    public static String getPaintName(final int i) {
        return getPageName(194 + i);
    }

    /**
     * The layout is 8 bytes: 3 level seeds, then 5 win counts. readLevels must mirror this order.
     */
    public static final int writeLevels(final byte[] buf, int pos) {
        for (int i = 0; i < 3; ++i) {
            buf[pos++] = Main.trackVariants[i];
        }
        for (int i = 0; i < 5; ++i) {
            buf[pos++] = Main.levelWins[i];
        }
        return pos;
    }

    public static final int readLevels(final byte[] buf, int pos) {
        for (int i = 0; i < 3; ++i) {
            Main.trackVariants[i] = buf[pos++];
        }
        for (int i = 0; i < 5; ++i) {
            Main.levelWins[i] = buf[pos++];
        }
        return pos;
    }

    public static final void resetLevels() {
        for (int i = 0; i < 3; ++i) {
            Main.trackVariants[i] = (byte)randomBelow(4);
        }
        for (int i = 0; i < 5; ++i) {
            Main.levelWins[i] = 0;
        }
    }

    /**
     * stageType -1 means no stage is running. The player at index 0 stays; cards and the other
     * active cars are removed.
     */
    public static final void finishRound() {
        if (Main.stageType != -1) {
            for (int i = 0; i < Main.checkpointCount; ++i) {
                if (Main.checkpoints[i].spawned) {
                    Main.checkpoints[i].remove();
                }
            }
            for (int i = 1; i < Main.activeCount; ++i) {
                Main.activePlayers[i].remove();
            }
            Main.stageType = -1;
            Main.nearActorIndex = -1;
        }
    }

    public static final void initPlayerArray() {
        Main.activePlayers = new AiCar[4];
    }

    public static final int getStageMultiplier(final int stageType) {
        switch (stageType) {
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
    public static final void startStage(final int stageIndex, final int actorIndex, final int profile, final boolean singleCar, final int aggression) {
        Main.currentStage = stageIndex;
        Main.stageRival = actorIndex;
        showMessage(null);
        if (singleCar) {
            Main.activeCount = 1;
        }
        else {
            Main.activeCount = tableValue(14, stageIndex, 1) + 1;
        }
        if (Main.activeCount > 4) {
            Main.activeCount = 4;
        }
        Main.stageSpawnGroup = tableValue(14, stageIndex, 0);
        Main.stageType = tableValue(14, stageIndex, 2);
        Main.checkpointCount = spawnCount(Main.stageSpawnGroup);
        Main.roundResult = 0;
        Main.racePosition = 1;
        Main.raceStartTime = 0;
        Main.lapCount = getStageMultiplier(Main.stageType);
        if (Main.activePlayers[0] == null) {
            Main.activePlayers[0] = Main.player;
            for (int i = 1; i < 4; ++i) {
                Main.activePlayers[i] = Main.actors[i];
            }
        }
        for (int i = 1; i < 4; ++i) {
            Main.activePlayers[i].configure(2, 1, -1, 0);
        }
        // A start point with z 0 or 2 spreads the cars along x; any other z spreads them along y.
        final int axis = (spawnDirection(Main.stageSpawnGroup, 0) != 0 && spawnDirection(Main.stageSpawnGroup, 0) != 2) ? 0 : 1;
        // The extra 60 shift applies only with four cars. Then the player sits at -60 and
        // opponents at -180, 60 and 180; with three cars the opponents sit at -120 and 120.
        final int offsetStep = (Main.activeCount % 4 == 0) ? 60 : 0;
        Main.player.prepare();
        Main.player.reloadStats();
        placePlayer(spawnX(Main.stageSpawnGroup, 0), spawnY(Main.stageSpawnGroup, 0), spawnDirection(Main.stageSpawnGroup, 0), (axis == 0) ? (-offsetStep) : 0, (axis != 0) ? (-offsetStep) : 0);
        for (int i = 1; i < Main.activeCount; ++i) {
            int opponentProfile = clampNonNegative(profile);
            int color;
            // Stages above 4 derive each opponent's type from the current slot's field 7 plus the
            // car index, modulo 5. Other stages read it from table 12 and table 16.
            if (Main.stageRival > 4) {
                color = (getSlotField(7) + i) % 5;
            }
            else {
                color = tableValue(16, clampNonNegative(tableValue(12, Main.stageRival, 2)), 7);
            }
            // Car 2 starts 3 below profile, floored at 0. Car 3 uses profile rounded up to a multiple of
            // 3, capped at 11. For example, profile 4 gives 4, 1 and 6 for cars 1, 2 and 3.
            if (i == 2) {
                opponentProfile = maxInt(profile - 3, 0);
            }
            else if (i == 3) {
                opponentProfile = minInt((profile + 2) / 3 * 3, 11);
            }
            // i starts at 1, so car 2 gets aggression - 1 and cars 1 and 3 get aggression + 1.
            Main.activePlayers[i].setOpponent(opponentProfile, color, (i == 0) ? aggression : ((i == 2) ? (aggression - 1) : (aggression + 1)));
            Main.activePlayers[i].prepare();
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
            placeAt(Main.activePlayers[i], spawnX(Main.stageSpawnGroup, 0), spawnY(Main.stageSpawnGroup, 0), spawnDirection(Main.stageSpawnGroup, 0), offsetX, offsetY);
        }
    }

    /**
     * Cards beyond checkpointCount are marked visited so they never count. checkpointsLeft holds the number of
     * cards still to reach. With keepFirst, card 0 counts as already passed and the highlight
     * starts on card 1. Only the human car with keepFirst spawns the card sprites.
     */
    public static final void layoutCheckpoints(final AiCar car, final boolean keepFirst) {
        for (int i = 0; i < Main.maxSpawns; ++i) {
            final boolean present = i < Main.checkpointCount;
            car.visited[i] = !present;
            if (present && car.isPlayer() && keepFirst) {
                Main.checkpoints[i] = Cell.spawn(Main.app, 8 + spawnDirection(Main.stageSpawnGroup, i), i);
                Main.checkpoints[i].setCell(spawnX(Main.stageSpawnGroup, i), spawnY(Main.stageSpawnGroup, i));
                Main.checkpoints[i].setHighlighted(false);
            }
        }
        if (keepFirst) {
            car.visited[0] = true;
        }
        if (car.isPlayer()) {
            Main.checkpoints[keepFirst ? 1 : 0].setHighlighted(true);
        }
        car.checkpointsLeft = (keepFirst ? (Main.checkpointCount - 1) : Main.checkpointCount);
    }

    public static final boolean isLastCard(final int index) {
        if (Main.player.lapsLeft == 0 && Main.player.checkpointsLeft == 1 && index == Main.checkpointCount - 1) {
            return true;
        }
        return false;
    }

    public static final void onPlayerArrived(final Cell card) {
        for (int i = 0; i < Main.activeCount; ++i) {
            // A card counts only when it is the car's next checkpoint, index checkpointCount - checkpointsLeft, and
            // the car is adjacent to it.
            if (card.checkpointIndex == Main.checkpointCount - Main.activePlayers[i].checkpointsLeft && areAdjacent(card, Main.activePlayers[i])) {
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
        int points = 20 + Main.checkpoints[index].variant - 8;
        car.setSpawnPoint(spawnX(Main.stageSpawnGroup, index), spawnY(Main.stageSpawnGroup, index), spawnDirection(Main.stageSpawnGroup, index));
        car.visited[index] = true;
        car.checkpointsLeft--;
        if (car.isPlayer() && index + 1 < Main.checkpointCount && !car.visited[index + 1]) {
            Main.checkpoints[index + 1].setHighlighted(true);
        }
        // When the last card of the final segment is reached, the round ends. In an earlier
        // segment, the cards are laid out again for the next segment, and the human sees the split
        // time since splitStartTime.
        if (car.checkpointsLeft == 0) {
            if (car.lapsLeft == 0) {
                endRound(car);
                points = 25;
            }
            else {
                car.lapsLeft--;
                layoutCheckpoints(car, false);
                if (car.isPlayer()) {
                    if (car.lapsLeft >= 0) {
                        final String s = formatTime(Main.clock.time - Main.splitStartTime);
                        setText(getPageName(151));
                        replacePlaceholder(Main.textBuffer, 0, s);
                        showMessage(Main.textBuffer.toString());
                    }
                    Main.splitStartTime = Main.clock.time;
                }
                if (Main.stageType == 4) {
                    rescueTrailingPlayer(car.lapsLeft + 1);
                }
            }
        }
        else {
            car.updateProgress();
        }
        if (car.isPlayer()) {
            Main.checkpoints[index].setHighlighted(false);
            Cell.spawn(Main.app, points, Main.checkpoints[index].slotId);
        }
    }

    /**
     * Acts only when exactly one car has reached minSegment. If that car is the player, the player
     * loses and the round ends; otherwise that car advances its state.
     */
    public static final void rescueTrailingPlayer(final int minSegment) {
        int index = -1;
        for (int i = 0; i < Main.activeCount; ++i) {
            if (Main.activePlayers[i].lapsLeft >= minSegment) {
                if (index != -1) {
                    index = -1;
                    break;
                }
                index = i;
            }
        }
        if (index >= 0) {
            if (Main.activePlayers[index] == Main.player) {
                Main.roundResult = 2;
                endRound(Main.player);
                return;
            }
            Main.activePlayers[index].startRemoval();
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
        showMessage(getPageName(223 + reason));
    }

    /**
     * Picks the smallest non-zero finishTime, which is a finish stamp. It returns null when no
     * car has one. endRound stamps the finishing car before calling this.
     */
    public static final AiCar findFastestPlayer() {
        int best = Integer.MAX_VALUE;
        AiCar fastest = null;
        for (int i = 0; i < Main.activeCount; ++i) {
            if (Main.activePlayers[i].finishTime != 0 && Main.activePlayers[i].finishTime < best) {
                best = Main.activePlayers[i].finishTime;
                fastest = Main.activePlayers[i];
            }
        }
        return fastest;
    }

    public static final void endRound(final AiCar car) {
        car.finishTime = Main.clock.time;
        for (int i = 0; i < Main.checkpointCount; ++i) {
            Main.checkpoints[i].setHighlighted(false);
        }
        for (int i = 0; i < Main.activeCount; ++i) {
            Main.activePlayers[i].stall();
        }
        // Win or loss is applied only while roundResult is still 0, so a round is scored once.
        if (Main.inProgress && Main.roundResult == 0) {
            if (car.isPlayer()) {
                handleWin();
            }
            else {
                handleLoss();
            }
        }
        int messageId;
        if (!Main.inProgress) {
            messageId = 153;
        }
        else if (Main.roundResult == 1) {
            messageId = 152;
        }
        else {
            messageId = 150;
        }
        // The reported time is measured from cameraMode.
        final String s = formatTime((findFastestPlayer()).finishTime - Main.raceStartTime);
        setText(getPageName(messageId));
        replacePlaceholder(Main.textBuffer, 0, s);
        showMessage(Main.textBuffer.toString());
        pressKey(52);
    }

    public static void loseRound() {
        handleLoss();
    }

    /**
     * Levels 0 to 4 are left as they are. Other values go to cycleTrackAfterLoss before the budgets are
     * rerolled.
     */
    private static final void handleLoss() {
        Main.roundResult = 2;
        if (Main.stageRival < 0 || Main.stageRival > 4) {
            cycleTrackAfterLoss(Main.stageRival);
        }
        rerollRivalRatings();
    }

    private static final void handleWin() {
        Main.roundResult = 1;
        // Only levels 0 to 4 count wins toward winLimits.
        if (Main.stageRival >= 0 && Main.stageRival <= 4) {
            ++Main.levelWins[Main.stageRival];
            applyRaceReward();
        }
        else {
            awardOfferWin(Main.stageRival);
        }
        rerollRivalRatings();
    }

    public static final boolean isSessionActive() {
        if (Main.inProgress && Main.stageType != -1) {
            return true;
        }
        return false;
    }

    public static boolean isNotInFreeDrive() {
        return isOutsideFreeDrive();
    }

    /**
     * This is false only while competing with no stage running.
     */
    public static final boolean isOutsideFreeDrive() {
        if (Main.inProgress && !isSessionActive()) {
            return false;
        }
        return true;
    }

    public static void respawnPlayer() {
        Main.player.requestRespawn();
    }

   /**
    * creditsBase and raceScoreReward are set by initOffer, so initOffer must have run for the current
    * race.
    */
   public static final void awardOfferWin(int actorIndex) {
      ++raceWinCount;
      setCredits(getCredits() + creditsBase);
      setScore(getScore() + raceScoreReward);
      cycleTrack(actorIndex);
   }

   public static final void cycleTrackAfterLoss(int actorIndex) {
      cycleTrack(actorIndex);
   }

   private static final void cycleTrack(int actorIndex) {
      if(actorIndex >= 5 && actorIndex <= 7) {
         int offerIndex = actorIndex - 5;
         // Variants cycle through 0 to 3 and wrap back to 0; slots outside 5 to 7 are ignored.
         trackVariants[offerIndex] = (byte)((trackVariants[offerIndex] + 1) % 4);
      }

   }

   public static void applyRaceReward() {
      // -1 is the no-slot value set by initOffer; in that case the reward is paid as credits
      // instead.
      if(playerSlotIndex != -1) {
         setSlotActive(carIndex, true);
         setSlotActive(playerSlotIndex, true);
         setSlotFieldAt(playerSlotIndex, 7, pickedType);
      } else {
         setCredits(getCredits() + betAmount * 2);
      }

      setScore(getScore() + betScoreReward);
   }

   public static void updateRacePosition() {
      // Slot 0 is always counted; the loop only tests the others.
      racePosition = 1;

      for(int i = 1; i < activeCount; ++i) {
         if(activePlayers[i].ranksBeforePlayer()) {
            ++racePosition;
         }
      }

   }

   public static void enterGarageView() {
      clearCounter();
      removeActors();
      System.gc();
      enableRenderer();
   }

   /**
    * Layout: the bonus flag byte, credits and score as 4-byte ints, the goalShown byte, the level
    * and state blocks, five 4-byte high scores, five flag bytes, then raceWinCount. Returns the
    * offset just past the last byte, and readCareer must mirror this order.
    */
   public static final int writeCareer(byte[] buf, int pos) {
      buf[pos++] = (byte)(resumeAvailable?1:0);
      pos = writeIntLE(buf, writeIntLE(buf, pos, getCredits()), getScore());
      buf[pos++] = (byte)(goalShown?1:0);
      pos = writeGarage(buf, writeLevels(buf, pos));

      int i;
      for(i = 0; i < 5; ++i) {
         pos = writeIntLE(buf, pos, highScores[i]);
      }

      for(i = 0; i < 5; ++i) {
         buf[pos++] = levelTrend[i];
      }

      pos = writeIntLE(buf, pos, raceWinCount);
      return pos;
   }

   public static final int readCareer(byte[] buf, int offset) {
      // Only a stored 1 reads back as true; any other byte gives false.
      resumeAvailable = buf[offset++] == 1;
      // Each int is four little-endian bytes. The mask after each shift removes the sign extension
      // of Java's signed bytes, so a byte of 0x80 adds 0x8000 rather than a negative value. Fields
      // must be read in exactly the order writeCareer writes them.
      setCredits(buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216);
      setScore(buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216);
      goalShown = buf[offset++] == 1;
      offset = readGarage(buf, readLevels(buf, offset));

      int i;
      for(i = 0; i < 5; ++i) {
         highScores[i] = buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216;
      }

      for(i = 0; i < 5; ++i) {
         levelTrend[i] = buf[offset++];
      }

      raceWinCount = buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216;
      return offset;
   }

   public static final void resetProgress() {
      resumeAvailable = false;
      // A new game starts with 10000 credits.
      setCredits(10000);
      setScore(0);
      goalShown = false;
      resetLevels();
      resetSlots();
      rerollRivalRatings();
      updateRivalAttitudes();
      raceWinCount = 0;
   }

   public static boolean canContinue() {
      return isInFreeDrive();
   }

   public static final int getScore() {
      return score;
   }

   public static final String getScoreText() {
      if(scoreText == null) {
         scoreText = formatNumberText(score);
      }

      return scoreText;
   }

   /**
    * All writes must go through this setter so the cached text is cleared and rebuilt on the next
    * read. The same applies to setCredits.
    */
   public static final void setScore(int value) {
      score = value;
      scoreText = null;
   }

   public static final int getCredits() {
      return credits;
   }

   public static final String getCreditsText() {
      if(creditsText == null) {
         creditsText = formatMoney(credits);
      }

      return creditsText;
   }

   public static final void setCredits(int value) {
      credits = value;
      creditsText = null;
   }

   public static boolean isRewardPending() {
      int rewardTrack = tableValue(14, currentStage, 3);
      int rewardCar = tableValue(14, currentStage, 4);
      if(isTrackUnlocked(rewardTrack) && (clampNonNegative(rewardCar) != rewardCar || isCarUnlocked(rewardCar))) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isScoreAboveLimit() {
      // The score must be strictly greater than the entry at index 4; a tie does not count.
      return getScore() > highScores[4];
   }

   public static boolean isGoalReached() {
      return !goalShown && isScoreAboveLimit();
   }

   public static void markGoalShown() {
      goalShown = true;
   }

   public static boolean hasSavedCareer() {
      return resumeAvailable;
   }

   public static boolean isInProgress() {
      return inProgress;
   }

   public static boolean isInFreeDrive() {
      return inProgress && !isOutsideFreeDrive();
   }

   public static void initOffer() {
      betAmount = 0;
      betScoreReward = 0;
      playerSlotIndex = -1;
      pickedType = -1;
      betDoublings = 0;
      int offerIndex = nearActorIndex - 5;
      // Each race slot owns four table rows starting at row 12, one per track variant; for
      // example, nearActorIndex 6 with variant 2 gives row 18. nearActorIndex must be at least 5, or
      // offerIndex indexes trackVariants with a negative value.
      raceStageIndex = 12 + 4 * offerIndex + trackVariants[offerIndex];
      raceStageType = tableValue(14, raceStageIndex, 2);
      raceOpponentCount = tableValue(14, raceStageIndex, 1);
      // Any raceOpponentCount above 3 is capped at 3.
      if(raceOpponentCount + 1 > 4) {
         raceOpponentCount = 3;
      }

      int carValue = getSlotValue();
      // Example: carValue = 1234 gives 2000 + 82 + 6 = 2088, rounded down to a multiple of 50 as 2050,
      // before the column bonus is added.
      creditsBase = 2000 + carValue / 15 + carValue % 100 * 2 / 10;
      creditsBase -= creditsBase % 50;
      if(raceStageType == 1) {
         creditsBase += 250;
      } else if(raceStageType == 2) {
         creditsBase += 350;
      } else if(raceStageType == 3) {
         creditsBase += 550;
      } else if(raceStageType >= 4) {
         creditsBase += 750;
      }

      // The streak is 15 at level 5 and rises by 5 per level, so it is 25 at level 7.
      raceScoreReward = 15 + 5 * (nearActorIndex - 5);
   }

   public static String buildOfferText() {
      String prizeText = formatMoney(creditsBase);
      setText(getPageName(140));
      replacePlaceholder(textBuffer, 0, getPageName(206 + raceStageType));
      replacePlaceholder(textBuffer, 1, String.valueOf(raceOpponentCount));
      replacePlaceholder(textBuffer, 2, prizeText);
      return textBuffer.toString();
   }

   public static String buildRewardText() {
      int rewardTrack = tableValue(14, currentStage, 3);
      int rewardCar = tableValue(14, currentStage, 4);
      if(rewardTrack != 0 && !isTrackUnlocked(rewardTrack)) {
         textBuffer.setLength(0);
         textBuffer.append(getPageName(142));
         replacePlaceholder(textBuffer, 0, getPageName(166 + tableValue(14, rewardTrack, 0)));
      } else {
         textBuffer.setLength(0);
         textBuffer.append(getPageName(143));
         replacePlaceholder(textBuffer, 0, getPageName(182 + rewardCar));
      }

      return textBuffer.toString();
   }

   public static void unlockRewards() {
      unlockTrack(tableValue(14, currentStage, 3));
      unlockCar(tableValue(14, currentStage, 4));
   }

   public static void unlockEverything() {
      unlockAll();
   }

   // Indexes dialogs, actors, active players (from the second one), bonus levels and finally the player as one list.
   public static final AiCar getEntry(int index, int markerCount, int actorCount, int opponentCount, int bonusCount) {
      if(index < markerCount) {
         return markers[index];
      }

      if(index < markerCount + actorCount) {
         return actors[index - markerCount];
      }

      if(index < opponentCount + markerCount + actorCount) {
         // The +1 skips activePlayers[0]. Because opponentCount is activeCount - 1, this group
         // covers activePlayers[1] through activePlayers[activeCount - 1].
         return activePlayers[index - markerCount - actorCount + 1];
      }

      if(index < opponentCount + markerCount + actorCount + bonusCount + vehicleCount) {
         return vehicles[index - opponentCount - markerCount - actorCount - bonusCount];
      }

      return player;
   }

   public static final void resolveOverlaps() {
      int markerCount = markersShown?3:0;
      int actorCount = actorsPlaced?8:0;
      int opponentCount = stageType == -1?0:activeCount - 1;
      int bonusCount = 0;
      // The trailing 1 counts the player, which getEntry returns for any index past the other
      // groups.
      int total = markerCount + actorCount + opponentCount + bonusCount + vehicleCount + 1;
      boolean changed = true;

      // Restart the scan from the first entry after every colliding pair.
      restart:
      while(changed) {
         changed = false;

         for(int i = 0; i < total; ++i) {
            AiCar a;
            if((a = getEntry(i, markerCount, actorCount, opponentCount, bonusCount)).active) {
               for(int j = i + 1; j < total; ++j) {
                  AiCar b;
                  if((b = getEntry(j, markerCount, actorCount, opponentCount, bonusCount)).active && checkCollision(a, b)) {
                     if(!a.recovering) {
                        a.undoMove();
                     }

                     if(!b.recovering) {
                        b.undoMove();
                     }

                     changed = true;
                     continue restart;
                  }
               }
            }
         }
      }

      // Only active entries that are not recovering after the scan commit their move; entries put into
      // recovery keep their state.
      for(int i = 0; i < total; ++i) {
         AiCar entry;
         if((entry = getEntry(i, markerCount, actorCount, opponentCount, bonusCount)).active && !entry.recovering) {
            entry.commitMove();
         }
      }

   }

   public static final boolean isPositionFree(int x, int y, AiCar ignore, boolean withMargin) {
      int markerCount = markersShown?3:0;
      int actorCount = actorsPlaced?8:0;
      int opponentCount = stageType == -1?0:activeCount - 1;
      int bonusCount = 0;
      int total = markerCount + actorCount + opponentCount + bonusCount + vehicleCount + 1;

      for(int i = 0; i < total; ++i) {
         Cell entry;
         if((entry = getEntry(i, markerCount, actorCount, opponentCount, bonusCount)) != ignore && entry.active) {
            int radius = withMargin?1:0;
            int ix = entry.tileX();
            int iy = entry.tileY();
            // With the margin, the blocked area is the 3x3 square around (x, y); without it, only
            // an exact match blocks. The ignored entry is compared by reference.
            if(entry.active && ix >= x - radius && ix <= x + radius && iy >= y - radius && iy <= y + radius) {
               return false;
            }
         }
      }

      return true;
   }

   public static final boolean checkCollision(AiCar a, AiCar b) {
      // Both axes must be within 82000, so the range is a square, not a circle.
      int dx = absInt(vectorX(a.nextPosition) - vectorX(b.nextPosition));
      int dy = absInt(vectorY(a.nextPosition) - vectorY(b.nextPosition));
      if(dx <= 82000 && dy <= 82000) {
         // b.tryPassCar(a) runs only when a.tryPassCar(b) returns false.
         return a.collideWith(b) || b.collideWith(a);
      } else {
         return false;
      }
   }

   public static boolean isSupported() {
      return true;
   }

   public static void toggleSound() {
      // Toggles between silence and level 3.
      if(getVolume() == 0) {
         setVolume(3);
      } else {
         setVolume(0);
      }

      markDirty(false);
   }

   public static void toggleAutoAccelerate() {
      autoAccelerate = !autoAccelerate;
      AiCar.throttleLatched = false;
   }

   public static void cycleVolume() {
      int dir;
      if((dir = directionX(getDirectionKey())) != 0 && getListCommandLabel(getListSelection()).equals(getPageName(37))) {
         int volume;
         // Volume wraps through 0 to 4 in both directions.
         if((volume = getVolume() + dir) >= 5) {
            volume = 0;
         }

         if(volume < 0) {
            volume = 4;
         }

         setVolume(volume);
         clearPressedActions();
         markDirty(false);
      }
   }

   public static void clearCounter() {
      queuedRequests = 0;
   }

   public static void requestNewCareer() {
      startThreadWithPriority(10, 10);
   }

   public static void runNewCareer() {
      inProgress = true;
      resetState();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestContinueCareer() {
      startThreadWithPriority(9, 10);
   }

   public static void runContinueCareer() {
      inProgress = true;

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestCareerSave() {
      startThreadWithPriority(11, 10);
   }

   public static void runCareerSave() {
      resumeAvailable = true;
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestBestTimeSave() {
      startThreadWithPriority(7, 10);
   }

   public static void runBestTimeSave() {
      storeBestTime();
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestClearBestTimes() {
      startThreadWithPriority(5, 10);
   }

   public final void runClearBestTimes() {
      resetBestTimes();
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestClearProgress() {
      startThreadWithPriority(8, 10);
   }

   public static void runClearProgress() {
      initFlags();
      resetProgress();
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void runResourceLoad() {
      boolean retry = true;
      // Bit 1 is always set on the request, whatever the caller passed.
      queuedFlags |= 1;
      // Unless bit 32 is set, merge the stored flags into the request.
      if((queuedFlags & 32) != 32) {
         int flags = accumulatedFlags & 2 | accumulatedFlags & 8 | accumulatedFlags & buildFlagMask();
         queuedFlags |= flags;
         accumulatedFlags |= queuedFlags;
      }

      long start = System.currentTimeMillis();

      // The loop ends only when loadResources returns true and at least 500 ms have passed since
      // start. A throwable from either call is swallowed, System.gc runs, and the whole attempt
      // repeats.
      while(retry) {
         try {
            if(queueCount == 0) {
               if(loadResources(queuedFlags, -1, -1, true, false)) {
                  retry = !waitForFrame((int)(System.currentTimeMillis() - start));
               }
               continue;
            }

            // The range is inclusive: queueFrom 4 with queueCount 3 refreshes 4 through 6.
            if(loadResources(queuedFlags, queueFrom, queueFrom + queueCount - 1, true, false)) {
               retry = !waitForFrame((int)(System.currentTimeMillis() - start));
            }
         } catch (Throwable e) {
            System.gc();
         }
      }

   }

   public static void removeActorsAndClearCounter() {
      removeActors();
      queuedRequests = 0;
   }

   private static final boolean queueResourceLoad(int groupMask, int firstId, int count) {
      // queuedRequests counts calls since the last clearCounter. Only the first call stores its arguments
      // and starts the worker; later calls are dropped until the counter is reset.
      ++queuedRequests;
      if(queuedRequests == 1) {
         queuedFlags = groupMask;
         queueFrom = firstId;
         queueCount = count;
         startThreadWithPriority(14, 10);
      }

      return true;
   }

   public final void onPause() {
      clearCounter();
      removeActors();
   }

   public final void onResume() {
      clearCounter();
      removeActors();
   }

   public static final int identity(int car) {
      return car;
   }

   private static final int buildFlagMask() {
      return 0x6fc0 | 0x8000 | 0x1000 | 0x10000 | 0x80000 | 0x40000 | 0x100000 | 0x20000 | 0x200000 | 0x1000000
            | 0x800000 | 0x2000000 | 0x400000 | 0x40 | 0x80 | 0x100 | 0x200 | 0x400 | 0x800 | 0x1000
            | 0x2000 | 0x4000 | 0x8000 | 0x10000 | 0x20000 | 0x40000 | 0x80000 | 0x100000 | 0x200000
            | 0x400000 | 0x800000 | 0x1000000 | 0x2000000;
   }

   public static void queueDefaultLoad() {
      queueResourceLoad(0, 0, 0);
   }

   public final void onDestroy() {
      clearCounter();
   }

   public static void queueExclusiveLoad() {
      queueResourceLoad(32, 0, 0);
   }

   public static void queueMenuLoad() {
      queueResourceLoad(14 | buildFlagMask(), 0, 0);
   }

   public static void requestQuitCareer() {
      startThreadWithPriority(4, 10);
   }

   public static void quitCareer() {
      // Progress is saved with the bonus flag set only while a race is in progress.
      if(inProgress) {
         resumeAvailable = true;
         saveSave();
      }

      inProgress = false;
      finishRound();
      waitAndCollect(false);
   }

   public static void requestCarModelLoad() {
      startThreadWithPriority(13, 10);
   }

   public static void runCarModelLoad() {
      resetCar();
      waitAndCollect(false);
   }

   public static void queueCarSkinLoad() {
      queueResourceLoad(67108882, getCarSkinId(), 1);
   }

   public static void queueBackLoad() {
      queueResourceLoad(10 | buildFlagMask(), 0, 0);
   }

   public static void requestMapLoad() {
      showMessage(null);
      startThreadWithPriority(12, 10);
   }

   public static void loadCareerMap() {
      finishRound();
      loadLevel(true);
      placeActors();
      showMarkers();
      waitAndCollect(false);
   }

   public static void queueRetryLoad() {
      queueResourceLoad(10 | buildFlagMask(), 0, 0);
   }

   public static void requestRaceLoad() {
      startThreadWithPriority(6, 10);
   }

   public static void loadRace() {
      if(inProgress) {
         resumeAvailable = true;
         saveSave();
         // nearActorIndex is read before loadLevel runs, and that earlier value picks the stage.
         int actorIndex = nearActorIndex;
         loadLevel(false);
         if(actorIndex >= 0 && actorIndex <= 4) {
            // Example: progress 3 and betDoublings 1 give min(1, 3) + 1 = 2. The result never exceeds 2.
            int aggression = minInt(2, minInt(1, levelWins[actorIndex]) + betDoublings);
            int stageIndex = actorIndex;
            // A level with any progress starts at slot level + 5.
            if(levelWins[actorIndex] != 0) {
               stageIndex += 5;
            }

            startStage(stageIndex, actorIndex, clampNonNegative(tableValue(12, actorIndex, 2)), false, aggression);
         } else {
            int aggression = 0;
            // A raceWinCount of 0 gives a cost of -2, a value up to 5 gives -1, and a higher value
            // gives 0.
            if(raceWinCount == 0) {
               aggression -= 2;
            } else if(raceWinCount <= 5) {
               --aggression;
            }

            startStage(raceStageIndex, actorIndex, clampNonNegative(findOpponentProfile()), false, aggression);
         }

         showMarkers();
      } else {
         loadLevel(false);
         startQuickRace();
      }

      waitAndCollect(false);
   }

   /**
    * The argument is the milliseconds already elapsed, not a start time. Below 500 the method
    * sleeps for the remainder and returns false so the caller retries. Otherwise it calls
    * System.gc and posts key 51 while holding lock.
    */
   private static final boolean waitForFrame(int elapsed) {
      if(elapsed < 500) {
         try {
            Thread.sleep(500 - elapsed);
         } catch (Throwable e) {
            ;
         }

         return false;
      } else {
         System.gc();
         synchronized(lock) {
            pressKey(51);
         }

         return true;
      }
   }

   /**
    * With waitMinimum set, the blocking callers poll every 200 ms until getElapsedMs reaches 500. Without
    * it, the key is posted at once.
    */
   private static final boolean waitAndCollect(boolean waitMinimum) {
      if(waitMinimum && getElapsedMs() < 500) {
         try {
            Thread.sleep(200L);
         } catch (Throwable e) {
            ;
         }

         return false;
      } else {
         System.gc();
         synchronized(lock) {
            pressKey(51);
         }

         return true;
      }
   }

   private static final void startQuickRace() {
      startStage(unlockedTrackAt(selectedTrack), -1, -1, true, -1);
      showMarkers();
   }

   private static final void resetState() {
      resetProgress();
   }

   public static int zeroValue() {
      return 0;
   }

   public static boolean alwaysTrue() {
      return true;
   }

   // Debug cheat codes.
   public static void applyCheat(int code) {
      switch(code) {
      case 550:
         // This check avoids a modulo by zero when no players are active.
         if(activeCount == 0) {
            activeIndex = 0;
         } else {
            activeIndex = (activeIndex + 1) % activeCount;
         }

         updateActiveView();
         return;
      case 2374:
         if(!inProgress) {
            return;
         }

         roundResult = 0;
         followCar(player);
         return;
      case 8820:
         setCredits(getCredits() + 100000);
         return;
      case 12899:
         setScore(getScore() + 100);
         updateRivalAttitudes();
         return;
      case 14131:
         unlockAll();
         return;
      case 22131:
         if(!inProgress) {
            return;
         }

         // Cycles to the second active player only if that slot is filled.
         if(activePlayers[1] != null) {
            roundResult = 0;
            followCar(activePlayers[1]);
            return;
         }
         break;
      case 26679:
         if(inProgress) {
            return;
         }

         roundResult = 0;
         followCar(player);
         return;
      case 157299:
         debugView = !debugView;
         break;
      default:
         break;
      }
   }

   public static int readSettings(byte[] buf, int offset) {
      // Audio is enabled for any nonzero byte, while autoAccelerate needs exactly 1.
      setAudioEnabled(buf[offset++] != 0);
      setVolume(buf[offset++]);
      autoAccelerate = buf[offset++] == 1;
      return readCareer(buf, readProgress(buf, offset));
   }

   /**
    * Three settings bytes come first, then the flag block, then the progress block from
    * writeCareer. readSettings reads them back in the same order.
    */
   public static int writeSettings(byte[] buf, int pos) {
      buf[pos++] = (byte)(isAudioEnabled()?1:0);
      buf[pos++] = (byte)getVolume();
      buf[pos++] = (byte)(autoAccelerate?1:0);
      return writeCareer(buf, writeProgress(buf, pos));
   }

   public static void resetToDefaults() {
      setAudioEnabled(true);
      setVolume(3);
      autoAccelerate = false;
      initFlags();
      resetProgress();
   }

   public static final void drawGradientBackground(boolean vertical, int color1, int color2) {
      int length = vertical?screenHeight:screenWidth;
      int r1 = getRed(color1);
      int g1 = getGreen(color1);
      int b1 = getBlue(color1);
      int dr = getRed(color2 & 16711680) - r1;
      int dg = getGreen(color2 & '\uff00') - g1;
      int db = getBlue(color2 & 255) - b1;
      // There are at most 100 bands, or 20 when length is 1, which min still cuts to 1. A length
      // of 0 draws nothing and divides by nothing.
      int steps = minInt(length == 1?20:100, length);

      for(int i = 0; i < steps; ++i) {
         int color = packRgb(r1 + dr * i / steps, g1 + dg * i / steps, b1 + db * i / steps);
         graphics.setColor(color);
         if(vertical) {
            // Band edges come from i * size / steps, so the bands tile the screen with no gaps; at
            // 320 px and 100 steps they are 3 or 4 px high. The last band stops one step short of
            // color2.
            fillRect(graphics, 0, screenHeight * i / steps, screenWidth, screenHeight * (i + 1) / steps - screenHeight * i / steps);
         } else {
            fillRect(graphics, screenWidth * i / steps, 0, screenWidth * (i + 1) / steps - screenWidth * i / steps, screenHeight);
         }
      }

   }

   public static final int blendColor(int total, int step, int color1, int color2) {
      int r1 = getRed(color1);
      int g1 = getGreen(color1);
      int b1 = getBlue(color1);
      int dr = getRed(color2 & 16711680) - r1;
      int dg = getGreen(color2 & '\uff00') - g1;
      int db = getBlue(color2 & 255) - b1;
      // The fraction applied is step / total, so total is the divisor and must not be 0. For example, total 4
      // and step 1 move a quarter of the way to color2.
      return packRgb(r1 + dr * step / total, g1 + dg * step / total, b1 + db * step / total);
   }

   public static final void drawGradientLine(int x1, int y1, int x2, int y2, int color1, int color2) {
      int r1 = getRed(color1);
      int g1 = getGreen(color1);
      int b1 = getBlue(color1);
      int dr = getRed(color2 & 16711680) - r1;
      int dg = getGreen(color2 & '\uff00') - g1;
      int db = getBlue(color2 & 255) - b1;
      int dx = x2 - x1;
      int dy = y2 - y1;
      // There are at most 20 segments, each with its own interpolated color.
      int length = minInt(20, maxInt(absInt(dx), absInt(dy)));

      for(int i = 0; i < length; ++i) {
         int color = packRgb(r1 + dr * i / length, g1 + dg * i / length, b1 + db * i / length);
         graphics.setColor(color);
         drawLine(graphics, x1 + dx * i / length, y1 + dy * i / length, x1 + dx * (i + 1) / length, y1 + dy * (i + 1) / length);
      }

   }

    public static final void drawHeaderBar(boolean minimal, boolean showCaption)
    {
        Graphics g = graphics;
        if(!minimal)
        {
            pushRegion(566951411723L);
            fillScreen(0);
            popTransform();
            pushRegion(566943547395L);
            drawGradientBackground(false, 0, 14191889);
            popTransform();
            pushRegion(33777564148826115L);
            drawGradientBackground(false, 14191889, 0);
            popTransform();
            pushRegion(592713351171L);
            drawGradientBackground(false, 0, 14191889);
            popTransform();
            pushRegion(33777589918629891L);
            drawGradientBackground(false, 14191889, 0);
            popTransform();
            pushRegion(566951411723L);
            g.setColor(5584904);
            fillRect(graphics, 0, 9, screenWidth, 1);
            g.setColor(4073993);
            fillRect(graphics, 0, 10, screenWidth, 1);
            popTransform();
        } else
        {
            pushRegion(566951411723L);
            g.setColor(0);
            fillRect(graphics, 0, 3, screenWidth, 3);
            popTransform();
        }
        // Sweeping highlight that crosses the bar once per second
        int phase = getFrameTime() % 1000;
        // The sweep runs from -40 to about screenWidth, so it starts and ends off the bar. With
        // screenWidth 240 it spans 280 px: phase 0 gives -40, 500 gives 100 and 999 gives 239.
        int sweepX = -40 + (screenWidth + 20 + 20) * phase / 1000;
        pushRegionAt(579821895683L, sweepX, 0);
        drawGradientBackground(false, 0, 16777215);
        popTransform();
        pushRegionAt(5630079356108803L, sweepX, 0);
        drawGradientBackground(false, 16777215, 0);
        popTransform();
        if(showCaption)
        {
            pushRegion(635670888467L);
            drawText(1, getPageName(213), 33);
            popTransform();
        }
    }

    public static final int packGaugeValue(int kindBits, int filled, int color)
    {
        // The shift binds before the OR, so filled takes the top byte. Any kindBits or color set
        // above bit 23 merge into it.
        return kindBits | filled << 24 | color;
    }

    public static final void fillScreen(int color)
    {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    public static final void updateViewport()
    {
        long position = getCameraPosition();
        focusX = toPixels(vectorX(position));
        focusY = toPixels(vectorY(position));
        // 118 and 135 are half of the 236 x 271 view (271 / 2 rounded down), which keeps the focus
        // centred.
        cameraX = focusX - 118;
        cameraY = focusY - 135;
        // Division truncates toward zero, so any camera position from -31 to 31 gives row or
        // column 0.
        firstRow = cameraY / 32;
        lastRow = lastTileIndex(firstRow, cameraY, 271);
        firstCol = cameraX / 32;
        lastCol = lastTileIndex(firstCol, cameraX, 236);
    }

    public static final void renderMap(boolean withSprites)
    {
        // Last frame's particle total has to be saved before the reset and before anything below
        // calls addParticles, which reads it for throttling.
        lastParticleCount = particleCount;
        particleCount = 0;
        updateViewport();
        drawMap();
        pushRegion(563065933005071L);
        drawGround();
        // The translate is undone before popTransform so later drawing is back in screen
        // coordinates.
        graphics.translate(-cameraX, -cameraY);
        if(withSprites)
            updateSprites();
        drawTileLayers();
        drawSelectedLabel();
        drawMarkers();
        graphics.translate(cameraX, cameraY);
        popTransform();
    }

    private static final void drawTileLayers()
    {
        tileSize = 40;
        halfTileSize = tileSize >> 1;
        // The offset scales the focus from 32 px map units to this layer's tile size. Tempo 320
        // gives 400 - 320 = 80 on the 40 px layer and 480 - 320 = 160 on the 48 px layer, so the
        // larger layer shifts further.
        layerOffsetY = focusY * tileSize / 32 - focusY;
        layerOffsetX = focusX * tileSize / 32 - focusX;
        // tileSize, halfTileSize, layerOffsetX and layerOffsetY are shared statics that the drawing code reads.
        // They must be set before each layer is drawn.
        drawTileLayer(true);
        tileSize = 48;
        halfTileSize = tileSize >> 1;
        layerOffsetY = focusY * tileSize / 32 - focusY;
        layerOffsetX = focusX * tileSize / 32 - focusX;
        drawTileLayer(false);
    }

    private static final void drawGround()
    {
        Graphics g;
        (g = graphics).setColor(10070715);
        for(int speck = 0; speck < 2; speck++)
        {
            int x = randomBelow(236);
            int y = randomBelow(271);
            int frame = nextRandom(3);
            byte value;
            // Specks fall only on cells whose value is outside 3..9. The screen point is mapped
            // back to a 32 px cell through the camera.
            if(((value = getTileType((cameraX + x) / 32, (cameraY + y) / 32)) < 3 || value > 8) && value != 9)
                drawSpriteFrame(g, 147, x, y, frame);
        }

    }

    private static final void updateSprites()
    {
        for(Cell cell = getFirstEntity(); cell != null; cell = cell.getNext())
            if(cell.active)
                cell.draw();

    }

    public static final void addParticles(int count, int x, int y, int spread)
    {
        particleCount += count;
        int peak;
        // peak counts both last frame's total and this frame's running total, so bursts are
        // thinned once more than 10 are asked for. For example, 3 requested with peak 30 draws 1,
        // and 2 with peak 40 still draws 1 because of the floor. particleCount grows by the requested
        // count, not the drawn one.
        if((peak = maxInt(lastParticleCount, particleCount)) > 10)
            count = maxInt(1, count * 10 / peak);
        for(int particle = 0; particle < count; particle++)
        {
            int offsetX = nextRandom(spread) - (spread >> 1);
            int offsetY = nextRandom(spread) - (spread >> 1);
            drawLine(graphics, x + offsetX, y + offsetY, x + offsetX + 4, y + offsetY + 4);
        }

    }

    private static final void drawDirectionIcon(int x, int y, boolean highlighted)
    {
        Graphics g = graphics;
        drawSpriteFrame(g, highlighted ? 141 : 142, x, y, nextRandom(2));
    }

    private static final void drawHorizontalBar(int x, int y, int length, boolean forward, boolean highlighted)
    {
        if(!forward)
            length = -length;
        Graphics g = graphics;
        g.setColor(highlighted ? 0x555555 : 0x444444);
        drawLine(g, x, y, x + length, y);
        drawLine(g, x, y + 1, x + length, y + 1);
    }

    private static final void drawVerticalBar(int x, int y, int length, boolean forward, boolean highlighted)
    {
        if(!forward)
            length = -length;
        Graphics g = graphics;
        g.setColor(highlighted ? 0x555555 : 0x444444);
        drawLine(g, x, y, x, y + length);
        drawLine(g, x + 1, y, x + 1, y + length);
    }

    private static final boolean connectsFence(int value)
    {
        return value >= 20 && value <= 41 || value == 1 || value == 8;
    }

    private static final void drawWallEdges(int x, int y, int col, int row, boolean highlighted)
    {
        int mask = 0;
        // Mask bits: 1 means right is passable, 2 left, 4 up, 8 down. When both sides on an axis
        // are set, one full-tile bar is centred on the point. When only one is set, a half bar
        // reaches toward that neighbour.
        if(col + 1 < mapWidth && connectsFence(cellAt(col + 1, row)))
            mask = 1;
        if(col - 1 >= 0 && connectsFence(cellAt(col - 1, row)))
            mask |= 2;
        if(row - 1 >= 0 && connectsFence(cellAt(col, row - 1)))
            mask |= 4;
        if(row + 1 < mapHeight && connectsFence(cellAt(col, row + 1)))
            mask |= 8;
        if((mask & 3) == 3)
            drawHorizontalBar(x - halfTileSize, y, tileSize, true, highlighted);
        else
        if((mask & 1) != 0)
            drawHorizontalBar(x, y, halfTileSize, true, highlighted);
        else
        if((mask & 2) != 0)
            drawHorizontalBar(x, y, halfTileSize, false, highlighted);
        if((mask & 0xc) == 12)
            drawVerticalBar(x, y - halfTileSize, tileSize, true, highlighted);
        else
        if((mask & 4) != 0)
            drawVerticalBar(x, y, halfTileSize, false, highlighted);
        else
        if((mask & 8) != 0)
            drawVerticalBar(x, y, halfTileSize, true, highlighted);
    }

    private static final void drawLineColored(int x1, int y1, int x2, int y2, int color)
    {
        int leftX;
        int leftY;
        int rightX;
        int rightY;
        if(x1 < x2)
        {
            rightX = x2;
            rightY = y2;
            leftX = x1;
            leftY = y1;
        } else
        {
            rightX = x1;
            rightY = y1;
            leftX = x2;
            leftY = y2;
        }
        Graphics g = graphics;
        g.setColor(color);
        drawLine(g, leftX, leftY, rightX, rightY);
        // The four offset lines make the stroke about 2 px thick. The endpoints are ordered left
        // to right first so the +1 offsets always land on the same side.
        drawLine(g, leftX, leftY, rightX + 1, rightY);
        drawLine(g, leftX, leftY, rightX, rightY + 1);
        drawLine(g, leftX + 1, leftY, rightX + 1, rightY);
    }

    private static final void drawTileIcon(int kind, int x1, int y1, int x2, int y2)
    {
        int shiftX = 0;
        int shiftY = 0;
        if(kind == 9)
            shiftY = -1;
        else
        if(kind == 10)
            shiftY = 1;
        else
        if(kind == 11)
            shiftX = 1;
        else
        if(kind == 12)
            shiftX = -1;
        Graphics g = graphics;
        // The icon sits 3/4 of the way from (x1, y1) to (x2, y2); for x1 0 and x2 40 that is 30.
        // Kinds 9..12 nudge it by one pixel.
        drawSpriteFrame(g, 140, x1 + ((x2 - x1) * 3 >> 2) + shiftX, y1 + ((y2 - y1) * 3 >> 2) + shiftY, nextRandom(2));
    }

    private static final void drawTileDecor(int col, int row, int screenX, int screenY)
    {
        byte value = cellAt(col, row);
        int tileCenterX = col * 32 + 16;
        int tileCenterY = row * 32 + 16;
        // The decor moves by its screen offset from the view centre (118, 135), scaled from view
        // size to tileSize. A tile 118 px right of centre on the 40 px layer moves 20 px.
        int drawX = tileCenterX + (screenX - cameraX - 118) * tileSize / 236;
        int drawY = tileCenterY + (screenY - cameraY - 135) * tileSize / 271;
        if(value < 51 || value > 60)
            return;
        int sprite;
        // Values 51..55 map to sprites 120..124 and 56..60 to 125..129.
        if(value >= 51 && value <= 55)
            sprite = 120 + value - 51;
        else
            sprite = 125 + value - 56;
        int shiftX = 0;
        int shiftY = 0;
        int above;
        // These checks run above, below, right, left. On each axis the later neighbour wins, so a
        // 3..8 cell below overrides one above and a left one overrides a right one.
        if((above = tileAt(col, row - 1)) >= 3 && above <= 8)
            shiftY = spriteHeight(sprite) - halfTileSize - 2 + 8;
        int below;
        if((below = tileAt(col, row + 1)) >= 3 && below <= 8)
            shiftY = -((spriteHeight(sprite) >> 1) - halfTileSize - 2 + 8);
        int right;
        if((right = tileAt(col + 1, row)) >= 3 && right <= 8)
            shiftX = -((spriteWidth(sprite) >> 1) - halfTileSize - 2 + 8);
        int left;
        if((left = tileAt(col - 1, row)) >= 3 && left <= 8)
            shiftX = spriteWidth(sprite) - halfTileSize - 2 + 8;
        drawSprite(graphics, sprite, drawX + shiftX, drawY + shiftY);
    }

    private static final void drawCursor(int x1, int y1, int x2, int y2, boolean highlighted)
    {
        Graphics g = graphics;
        // addParticles draws in the current colour, so the colour set here is the particle colour.
        // drawLineColored then replaces it.
        g.setColor(10070715);
        g.setColor(10070715);
        addParticles(3, x1, y1, 32);
        drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
        drawDirectionIcon(x2, y2, highlighted);
    }

    private static final void drawSelectedTile(int x1, int y1, int x2, int y2, boolean highlighted, boolean powered, int kind)
    {
        Graphics g = graphics;
        if(powered)
        {
            g.setColor(16768307);
            g.setColor(16768307);
            addParticles(2, x1, y1, 32);
        }
        drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
        if(powered)
            drawTileIcon(kind, x1, y1, x2, y2);
    }

    private static final void drawBlockShadow(int x1, int y1, int x2, int y2, boolean highlighted, int kind)
    {
        Graphics g = graphics;
        drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
        if(kind == 3 || kind == 4)
            g.setColor(highlighted ? 2250137 : 13175);
        else
            g.setColor(highlighted ? 7816209 : 5579264);
        // Kinds 4 and 6 get a 13 px horizontal mark from x2-7 to x2+5. The others get a vertical
        // one. The second mark is offset by one pixel in both directions.
        if(kind == 4 || kind == 6)
            fillRect(g, x2 - 7, y2, 13, 1);
        else
            fillRect(g, x2, y2 - 7, 1, 13);
        if(kind == 3 || kind == 4)
            g.setColor(highlighted ? 5605597 : 3368635);
        else
            g.setColor(highlighted ? 16750882 : 14513920);
        if(kind == 4 || kind == 6)
            fillRect(g, x2 - 6, y2 + 1, 13, 1);
        else
            fillRect(g, x2 - 1, y2 - 6, 1, 13);
    }

    private static void drawTileTexture(int x1, int y1, int x2, int y2, boolean highlighted, boolean powered, int kind, 
            int col, int row)
    {
        Graphics g = graphics;
        if(kind >= 38 && kind <= 41 && powered)
        {
            g.setColor(16768307);
            addParticles(2, x1, y1, 32);
        }
        // Kinds 21 and those with kind % 4 of 2 or 3 lie horizontal. In each group of four from 22
        // to 41, the first two are horizontal and the last two vertical.
        boolean horizontal = kind != 20 && (kind == 21 || kind % 4 == 2 || kind % 4 == 3);
        if(horizontal)
            drawHorizontalBar(x2 - halfTileSize, y2, tileSize, true, highlighted);
        else
            drawVerticalBar(x2, y2 - halfTileSize, tileSize, true, highlighted);
        if(kind >= 22 && kind <= 41)
        {
            int lightColor;
            int darkColor;
            // Colour bands come in fours: 22-25, 26-29, 30-33, 34-37, and 38-41 as the final else.
            if(kind >= 22 && kind <= 25)
            {
                lightColor = highlighted ? 11180407 : 7762252;
                darkColor = highlighted ? 7829316 : 5788729;
            } else
            if(kind >= 26 && kind <= 29)
            {
                lightColor = highlighted ? 7833634 : 5135638;
                darkColor = highlighted ? 5596689 : 2962957;
            } else
            if(kind >= 30 && kind <= 33)
            {
                lightColor = highlighted ? 16750882 : 10641686;
                darkColor = highlighted ? 7816209 : 5517835;
            } else
            if(kind >= 34 && kind <= 37)
            {
                lightColor = highlighted ? 2271982 : 1270154;
                darkColor = highlighted ? 1144746 : 1003633;
            } else
            {
                lightColor = highlighted ? 11180407 : 8943445;
                darkColor = highlighted ? 7829316 : 555522;
            }
            // The subtraction binds before the shift, so this is (tileSize - 28) >> 1. The rail is
            // therefore 28 px long on both layers: 40 gives inset 6 and 14 px each side of centre,
            // and 48 gives inset 10 and again 14.
            int inset = tileSize - 28 >> 1;
            int railStart;
            int railEnd;
            if(horizontal)
            {
                railStart = x2 - halfTileSize + inset;
                railEnd = x2 + halfTileSize - inset;
            } else
            {
                railStart = y2 - halfTileSize + inset;
                railEnd = y2 + halfTileSize - inset;
            }
            int shiftX = horizontal ? 0 : kind % 4 == 0 ? 1 : 0;
            // The three rows y2..y2+2 (or columns x2..x2+2) always end with the middle one dark,
            // because the dark pair is drawn last. The shift only picks which outer row is light.
            // Horizontal with kind % 4 == 2 gives light y2 and dark y2+1, y2+2; otherwise dark y2,
            // y2+1 and light y2+2. Vertical with kind % 4 == 0 puts light on the right; otherwise
            // light is on the left.
            int shiftY = horizontal ? kind % 4 == 2 ? 0 : 1 : 0;
            g.setColor(lightColor);
            if(horizontal)
            {
                drawLine(g, railStart, y2 + shiftY, railEnd, y2 + shiftY);
                drawLine(g, railStart, y2 + (shiftY + 1), railEnd, y2 + (shiftY + 1));
            } else
            {
                drawLine(g, x2 + (shiftX + 1), railStart, x2 + (shiftX + 1), railEnd);
                drawLine(g, x2 + shiftX, railStart, x2 + shiftX, railEnd);
            }
            g.setColor(darkColor);
            if(horizontal)
            {
                drawLine(g, railStart, y2 + 2 - shiftY, railEnd, y2 + 2 - shiftY);
                drawLine(g, railStart, y2 + 2 - (shiftY + 1), railEnd, y2 + 2 - (shiftY + 1));
            } else
            {
                drawLine(g, x2 + 2 - shiftX, railStart, x2 + 2 - shiftX, railEnd);
                drawLine(g, x2 + 2 - (shiftX + 1), railStart, x2 + 2 - (shiftX + 1), railEnd);
            }
            if(kind >= 38 && kind <= 41 && powered)
            {
                int sparkShiftX = 0;
                int sparkShiftY = 0;
                if(kind == 39)
                    sparkShiftY = 1;
                if(kind == 41)
                    sparkShiftX = 1;
                drawSpriteFrame(g, 140, x2 + 1 - sparkShiftX, y2 + sparkShiftY, nextRandom(2));
            }
        }
    }

    private static final void drawTileEntry(int kind, int col, int row, byte flags, int offsetX, int offsetY, boolean powered, int x1, 
            int y1, int x2, int y2)
    {
        // Bit 0x40 of flags selects the lighter highlighted palette everywhere below.
        boolean highlighted = (flags & 0x40) != 0;
        Graphics g = graphics;
        if(kind == 2)
        {
            drawCursor(x1, y1, x2, y2, highlighted);
            return;
        }
        if(kind >= 9 && kind <= 12)
        {
            drawSelectedTile(x1, y1, x2, y2, highlighted, powered, kind);
            return;
        }
        if(kind == 8)
        {
            drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
            drawWallEdges(x2, y2, col, row, highlighted);
            return;
        }
        if(kind == 3 || kind == 5 || kind == 4 || kind == 6)
        {
            drawBlockShadow(x1, y1, x2, y2, highlighted, kind);
            return;
        }
        if(kind == 1)
        {
            // Same order as in drawCursor: this colour is used by addParticles before
            // drawDirectionIcon runs.
            g.setColor(10070715);
            addParticles(3, x1, y1, 32);
            drawDirectionIcon(x2, y2, highlighted);
            drawWallEdges(x2, y2, col, row, highlighted);
            return;
        }
        if(kind >= 20 && kind <= 41)
        {
            drawTileTexture(x1, y1, x2, y2, highlighted, powered, kind, col, row);
            return;
        }
        // Kinds outside those handled above, and outside 13..19 here (such as 0, 7 and 42 and up),
        // draw nothing.
        if(kind >= 13 && kind <= 19)
            drawSprite(g, 92 + kind - 13, x1, y1);
    }

    // Casts the tile's shadow away from the view focus and scatters debris along its edges
    private static final void drawTileShadow(boolean lowDetail, int kind, int col, int row, int screenX, int screenY)
    {
        int mask = getCellMask(col, row);
        int edgeX = screenX;
        int edgeY = screenY;
        int cornerOffsetX = 0;
        int cornerOffsetY = 0;
        if((mask & 3) == 0)
        {
            edgeX += tileSize;
            cornerOffsetX += 32;
        } else
        if((mask & 6) == 0)
        {
            edgeX += tileSize;
            edgeY += tileSize;
            cornerOffsetX += 32;
            cornerOffsetY += 32;
        } else
        if((mask & 0xc) == 0)
        {
            edgeY += tileSize;
            cornerOffsetY = 32;
        }
        boolean rightOfFocus = edgeX > focusX;
        boolean aboveFocus = edgeY < focusY;
        int cornerX = cornerOffsetX + col * 32;
        int cornerY = cornerOffsetY + row * 32;
        graphics.setColor(0);
        // Every shadow is clipped to the camera rectangle 236 x 271. Which edge casts it depends
        // on which side of the focus (focusX, focusY) that edge lies.
        if(!rightOfFocus && aboveFocus && (mask & 3) == 0)
            drawBeam(cornerX, cornerY - 1, edgeX, cornerY - 1, edgeY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(!rightOfFocus && aboveFocus && (mask & 0xc) == 0)
            drawBeam(edgeX, edgeY, cornerX, edgeY, cornerY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && aboveFocus && (mask & 9) == 0)
            drawBeam(cornerX, cornerY - 1, edgeX, cornerY - 1, edgeY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && aboveFocus && (mask & 6) == 0)
            drawBeam(edgeX - 1, edgeY, cornerX, edgeY, cornerY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(!rightOfFocus && !aboveFocus && (mask & 9) == 0)
            drawBeam(edgeX, edgeY - 1, cornerX, edgeY - 1, cornerY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(!rightOfFocus && !aboveFocus && (mask & 6) == 0)
            drawBeam(cornerX, cornerY, edgeX - 1, cornerY, edgeY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && !aboveFocus && (mask & 3) == 0)
            drawBeam(edgeX - 1, edgeY - 1, cornerX, edgeY - 1, cornerY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && !aboveFocus && (mask & 0xc) == 0)
            drawBeam(cornerX, cornerY, edgeX, cornerY, edgeY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        if(kind != 42 && kind != 59)
        {
            boolean drawDebris = true;
            // Near columns debrisCheckColumn-4..+5, debris is left out if a 42 or 59 lies within two
            // cells to either side.
            if(col >= debrisCheckColumn - 4 && col <= debrisCheckColumn + 5)
            {
                byte left = getTileType(col - 1, row);
                byte farLeft = getTileType(col - 2, row);
                byte right = getTileType(col + 1, row);
                byte farRight = getTileType(col + 2, row);
                if(left == 42 || farLeft == 42 || right == 42 || farRight == 42 || left == 59 || farLeft == 59 || right == 59 || farRight == 59)
                    drawDebris = false;
            }
            if(drawDebris)
            {
                int startX = screenX + halfTileSize;
                int endX = col * 32 + 16;
                int endY = row * 32;
                int startY = screenY;
                int sideX = screenX;
                int sideEndX = col * 32;
                int sideY = screenY + halfTileSize;
                int sideEndY = row * 32 + 16;
                int verticalNeed;
                int verticalBlock;
                if(aboveFocus)
                {
                    startY += tileSize;
                    endY += 32;
                    verticalNeed = 1;
                    verticalBlock = 4;
                } else
                {
                    verticalNeed = 4;
                    verticalBlock = 1;
                }
                int horizontalNeed;
                int horizontalBlock;
                if(!rightOfFocus)
                {
                    sideX += tileSize;
                    sideEndX += 32;
                    horizontalNeed = 8;
                    horizontalBlock = 2;
                } else
                {
                    horizontalNeed = 2;
                    horizontalBlock = 8;
                }
                int deltaY = endY - startY;
                int deltaX = endX - startX;
                int sideDeltaX = sideEndX - sideX;
                int sideDeltaY = sideEndY - sideY;
                for(int pass = 0; pass < 2; pass++)
                {
                    int sprite;
                    int baseX;
                    int stepX;
                    int baseY;
                    int stepY;
                    int length;
                    int seed;
                    if(pass == 0)
                    {
                        if((mask & verticalNeed) == 0 || (mask & verticalBlock) != 0)
                            continue;
                        sprite = 130;
                        baseX = startX;
                        stepX = deltaX;
                        baseY = startY;
                        stepY = deltaY;
                        length = deltaY;
                        // The seed depends only on col and row, so debris stays put from frame to
                        // frame. Each 2-bit field gates one sprite. For col 3, row 5: (303 + 235)
                        // >> 2 = 134, so only the (seed & 0x30) slot is zero.
                        seed = col * 101 + row * 47 >> absInt(row - col) % 3;
                    } else
                    {
                        if(pass != 1 || (mask & horizontalNeed) == 0 || (mask & horizontalBlock) != 0)
                            continue;
                        sprite = 133;
                        baseX = sideX;
                        stepX = sideDeltaX;
                        baseY = sideY;
                        stepY = sideDeltaY;
                        length = sideDeltaX;
                        seed = col * 149 + row * 83 >> absInt(col - row) % 3;
                    }
                    // Kinds 5 and 6 use the next sprite and kinds 7 and 8 the one after that.
                    if(kind != 5 && kind != 6)
                    {
                        if(kind == 7 || kind == 8)
                            sprite += 2;
                    } else
                    {
                        sprite++;
                    }
                    int distance = absInt(length);
                    // Longer edges get more debris. At 15 px or more, and not lowDetail, up to
                    // four sprites sit at 1/5..4/5 of the edge. From 7 px (or lowDetail) up to two
                    // sit at thirds. From 3 to 6 px one sits at the midpoint. Below 3 px nothing
                    // is drawn.
                    if(!lowDetail && distance >= 15)
                    {
                        if((seed & 3) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + (stepX << 2) / 5, baseY + (stepY << 2) / 5, 0);
                        if((seed & 0xc) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + stepX * 3 / 5, baseY + stepY * 3 / 5, 0);
                        if((seed & 0x30) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + (stepX << 1) / 5, baseY + (stepY << 1) / 5, 0);
                        if((seed & 0xc0) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + stepX / 5, baseY + stepY / 5, 0);
                    } else
                    if(distance >= 7)
                    {
                        if((seed & 3) == 0 || (seed & 0xc) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + (stepX << 1) / 3, baseY + (stepY << 1) / 3, 0);
                        if((seed & 0x30) == 0 || (seed & 0xc0) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + stepX / 3, baseY + stepY / 3, 0);
                    } else
                    if(distance >= 3 && ((seed & 3) == 0 || (seed & 0xc) == 0 || (seed & 0x30) == 0 || (seed & 0xc0) == 0))
                    {
                        drawSpriteFrame(graphics, sprite, baseX + (stepX >> 1), baseY + (stepY >> 1), 0);
                    }
                }
            }
        }
    }

    private static final void drawTileGrid(boolean skip)
    {
        if(skip)
            return;
        // Rows and columns are walked inclusively from first to last, using the tileSize and drag
        // offsets set by the last layer setup.
        int y = tileSize * firstRow - layerOffsetY;
        for(int row = firstRow; row <= lastRow; row++)
        {
            int x = tileSize * firstCol - layerOffsetX;
            for(int col = firstCol; col <= lastCol; col++)
            {
                drawTileDecor(col, row, x, y);
                x += tileSize;
            }

            y += tileSize;
        }

    }

    private static final void drawTileLayer(boolean store) {
        // This flips every 512 ticks.
        boolean pulseOff = (clock.time >> 9 & 1) == 0;
        int index = 0;
        int screenY = tileSize * firstRow - layerOffsetY;
        int centerY = 0;
        int shiftY = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            int screenX = tileSize * firstCol - layerOffsetX;
            // The store pass reads cells from the map and caches them row by row in visibleCells. The
            // other pass reads that cache, so it must follow a store pass over the same window,
            // and visibleCells must hold every visible cell.
            if (store) {
                centerY = -1;
                shiftY = -1;
            }

            for (int col = firstCol; col <= lastCol; col++) {
                byte cell;
                if (store) {
                    cell = getTileType(col, row);
                    visibleCells[index] = cell;
                    byte value;
                    if ((value = cellAt(col, row)) != 0) {
                        // The origin is set once per row at its first non-zero overlay cell. Every
                        // later entry in the row shares the cell centre row * 32 + 16 and this
                        // offset.
                        if (centerY == -1) {
                            centerY = row * 32 + 16;
                            shiftY = (screenY - cameraY - 135) * tileSize / 271;
                        }

                        int centerX = col * 32 + 16;
                        drawTileEntry(value, col, row, cell, screenX, screenY, pulseOff, centerX, centerY,
                                centerX + (screenX - cameraX - 118) * tileSize / 236,
                                centerY + shiftY);
                    }
                } else {
                    cell = visibleCells[index];
                }

                index++;

                // The store pass outlines kinds 3, 5 and 7, and the other pass outlines kinds 4, 6
                // and 8.
                if (store && (cell == 3 || cell == 5 || cell == 7)
                        || !store && (cell == 4 || cell == 6 || cell == 8)) {
                    drawTileShadow(store, cell, col, row, screenX, screenY);
                }

                screenX += tileSize;
            }

            screenY += tileSize;
        }

        drawTileGrid(store);
        drawTileOverlay(store);
    }

    /**
     * This walks visibleCells in the same row-major order as drawTileLayer. It must therefore see the
     * window that filled the cache.
     */
    private static void drawTileOverlay(boolean store) {
        Graphics graphics = Main.graphics;
        int spriteId = store ? 59 : 60;
        int index = 0;
        int screenY = tileSize * firstRow - layerOffsetY;
        for (int row = firstRow; row <= lastRow; row++) {
            int screenX = tileSize * firstCol - layerOffsetX;
            for (int col = firstCol; col <= lastCol; col++) {
                byte cell = visibleCells[index];
                index++;

                if (store && (cell == 3 || cell == 5 || cell == 7)
                        || !store && (cell == 4 || cell == 6 || cell == 8 || cell == 42 || cell == 59)) {
                    drawTile(graphics, col, row, cell, screenX, screenY, tileSize, spriteId);
                }

                screenX += tileSize;
            }

            screenY += tileSize;
        }
    }

    private static void drawTile(Graphics graphics, int col, int row, int kind, int x,
                                 int y, int size, int spriteId) {
        int mask = getCellMask(col, row);

        int color;
        // Kinds 3 to 7 use colour entries 0 to 4. Every other kind, including 8, uses entry 6.
        if (kind >= 3 && kind < 8) {
            color = Sprite.colors[kind - 3];
        } else {
            color = Sprite.colors[6];
        }

        graphics.setColor(color);
        fillRect(graphics, x, y, size, size);

        // Each pair test needs one of two adjacent sides, so at most one side is missing when this
        // branch is taken.
        if ((mask & 3) != 0 && (mask & 6) != 0 && (mask & 9) != 0 && (mask & 12) != 0) {
            // Connected on every side pair: draw a single wall edge or an inner corner.
            if ((mask & 14) != 0 && (mask & 1) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x, y, size, 8);
                graphics.setColor(3355443);
                fillRect(graphics, x, y + 8, size, 2);
            } else if ((mask & 0xB) != 0 && (mask & 4) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x, y + size - 8, size, 8);
                graphics.setColor(3355443);
                fillRect(graphics, x, y + size - 8 - 1 - 1, size, 2);
            } else if ((mask & 7) != 0 && (mask & 8) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x, y, 8, size);
                graphics.setColor(3355443);
                fillRect(graphics, x + 8, y, 2, size);
            } else if ((mask & 0xD) != 0 && (mask & 2) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x + size - 8, y, 8, size);
                graphics.setColor(3355443);
                fillRect(graphics, x + size - 8 - 1 - 1, y, 2, size);
            } else if (mask == 15) {
                int corner;
                // The grey 10 by 10 square is drawn first and the black 8 by 8 over it, which
                // leaves a 2-pixel grey rim around the open corner.
                if ((corner = getOpenCorner(col, row)) == 1) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x, y, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x, y, 8, 8);
                } else if (corner == 2) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x + size - 8 - 1 - 1, y, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x + size - 8, y, 8, 8);
                } else if (corner == 3) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x + size - 8 - 1 - 1, y + size - 8 - 1 - 1, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x + size - 8, y + size - 8, 8, 8);
                } else if (corner == 4) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x, y + size - 8 - 1 - 1, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x, y + size - 8, 8, 8);
                }
            }
        } else {
            // Cells that fail the pair test take their sprite frame straight from the 0 to 15
            // mask.
            drawSpriteFrame(graphics, spriteId, x, y, mask);
        }
    }

    // Draws a line of 16-pixel sprite segments from (fromX, fromY) to (toX, toY), clipped to the given box.
    public static final void drawBeam(int fromX, int unusedFromY, int toX, int fromY, int toY,
                                      int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int dx = absInt(toX - fromX);
        int dy = absInt(toY - fromY);
        int steep = dx <= dy ? 1 : 0;
        int major = maxInt(dx, dy);
        int minor;
        // A purely horizontal or vertical line, or a single point, has minor 0 and draws nothing
        // at all.
        if ((minor = minInt(dx, dy)) != 0 && major != 0) {
            int left = minInt(toX, fromX);
            int top = minInt(fromY, toY);
            saveClip(graphics);
            clipRect(graphics, clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
            // The clip is narrowed first to the given box and then to the line's bounding box, so
            // segment sprites cannot spill past either end.
            clipRect(graphics, left, top, dx + 1, dy + 1);
            int frameBase = 0;
            // frameBase adds 8 when going right, 16 when going up and 32 for shallow lines, giving
            // eight-frame groups from 0 to 56.
            if (fromX < toX) {
                frameBase += 8;
            }
            if (toY < fromY) {
                frameBase += 16;
            }
            if (steep == 0) {
                frameBase += 32;
            }
            // slope is 0 to 7 because minor never exceeds major, so it picks one of eight frames
            // in the direction group chosen by frameBase. Each segment moves 2 * slope + 1 pixels
            // along the minor axis per 16 along the major one.
            int slope = 15 * minor / major >> 1;
            int frame = frameBase + slope;
            // The step is set when 2 * slope + 1 misses the true 16 * minor / major. For
            // minor/major = 1/2, slope is 3 and the step is 7 instead of 8.
            int oddStep = (slope << 1) + 1 != 16 * minor / major ? 1 : 0;
            int rightward = fromX < toX ? 1 : 0;
            int downward = toY > fromY ? 1 : 0;
            int adjustX = 1;
            int segX;
            int segY;
            int stepX;
            int stepY;
            if (steep != 0) {
                segX = toX;
                segY = toY;
                stepX = (slope << 1) + 1;
                stepY = 16;
            } else {
                segX = fromX;
                segY = fromY;
                stepX = 16;
                stepY = (slope << 1) + 1;
                adjustX = 0;
            }
            // A segment is placed by its top-left corner, so starting it 16 back and reversing the
            // step keeps the sprite on the line's side of the start point.
            if (steep != 0 && downward != 0 || steep == 0 && downward == 0) {
                segY -= 16;
                stepY = -stepY;
            }
            if (steep != 0 && rightward != 0 || steep == 0 && rightward == 0) {
                segX -= 16;
                stepX = -stepX;
            }
            // This is major / 16 rounded up, so 40 pixels give 3 segments.
            int segments = (major - 1) / 16 + 1;
            for (int n = 0; n < segments; n++) {
                int segFrame = frame;
                int moveX = stepX;
                int moveY = stepY;
                // Alternate segments take the next steeper frame to approximate odd slopes.
                if (oddStep != 0 && n % 2 == 1 && segFrame + 1 >> 3 == segFrame >> 3) {
                    segFrame++;
                    if (adjustX != 0) {
                        moveX += signOf(stepX) << 1;
                    } else {
                        moveY += signOf(stepY) << 1;
                    }
                }
                int fillW;
                int fillH;
                int fillY;
                int fillX;
                // Each strip spans the segments still to come, so the strips together fill the
                // region between the remaining line and one leg.
                if (steep != 0) {
                    fillW = absInt(moveX);
                    fillH = 16 * (segments - n - 1);
                    if (downward != 0) {
                        fillY = segY - 16 * (segments - n - 1);
                    } else {
                        fillY = segY + 16;
                    }
                    if (rightward != 0) {
                        fillX = segX + 16 + moveX;
                    } else {
                        fillX = segX;
                    }
                } else {
                    fillW = 16 * (segments - n - 1);
                    fillH = absInt(moveY);
                    if (downward != 0) {
                        fillY = segY;
                    } else {
                        fillY = segY + 16 + moveY;
                    }
                    if (rightward != 0) {
                        fillX = segX + 16;
                    } else {
                        fillX = segX - 16 * (segments - n - 1);
                    }
                }
                if (segX + 16 >= clipLeft && segX <= clipRight && segY + 16 >= clipTop && segY <= clipBottom) {
                    drawSpriteFrame(graphics, 136, segX, segY, segFrame);
                }
                if (fillW > 0 && fillH > 0 && fillX + fillW >= clipLeft && fillX <= clipRight
                        && fillY + fillH >= clipTop && fillY <= clipBottom) {
                    fillRect(graphics, fillX, fillY, fillW, fillH);
                }
                segX += moveX;
                segY += moveY;
            }
            // The two legs meet at (toX, fromY). Both use whatever colour the graphics context
            // already holds.
            drawHorizontalLine(graphics, minInt(fromX, toX), fromY, maxInt(fromX, toX));
            drawVerticalLine(graphics, toX, minInt(toY, fromY), maxInt(toY, fromY));
            restoreClip(graphics);
        }
    }

    public static final void drawRacer(AiCar car, int frame, int model, int heading, boolean withLights) {
        int x = toPixels(car.getX());
        int y = toPixels(car.getY());
        drawSpriteFrame(graphics, 81 + model - 9, x, y, frame);
        if (withLights) {
            // An inactive car gets no lamps, beam or rear dots, because every part of
            // drawRacerLights needs headlights.
            drawRacerLights(car, x, y, heading, !car.retiring);
        }
    }

    // Bits 0-3, 4-7 and 8-11 of lampBits choose the lamps drawn with sprites 137, 138 and 139.
    public static final void drawLights(int lampBits, int x, int y, int angle, int spread, int distance) {
        int leftAngle = 90 + angle + spread;
        int rightAngle = 90 + angle - spread;
        int radius = distance << 7;
        int cosRight = cosScaled(rightAngle, radius) >> 7;
        int cosLeft = cosScaled(leftAngle, radius) >> 7;
        int sinRight = sinScaled(rightAngle, radius) >> 7;
        int sinLeft = sinScaled(leftAngle, radius) >> 7;
        for (int group = 0; group <= 2; group++) {
            // Each group uses 4 bits. Bits 1 and 2 are the front pair at plus and minus spread,
            // and bits 4 and 8 are the same offsets mirrored behind.
            int bits = lampBits >> 4 * group;
            int sprite = 137 + group;
            if ((bits & 1) != 0) {
                drawSpriteFrame(graphics, sprite, x + sinLeft, y - cosLeft, randomBelow(2));
            }
            if ((bits & 2) != 0) {
                drawSpriteFrame(graphics, sprite, x + sinRight, y - cosRight, randomBelow(2));
            }
            if ((bits & 4) != 0) {
                drawSpriteFrame(graphics, sprite, x - sinRight, y + cosRight, randomBelow(2));
            }
            if ((bits & 8) != 0) {
                drawSpriteFrame(graphics, sprite, x - sinLeft, y + cosLeft, randomBelow(2));
            }
        }
    }

    public static final void drawRacerLights(AiCar car, int x, int y, int heading, boolean headlights) {
        int angle = -(AiCar.normalizeAngle(car.heading) >> 2);
        int spread = car.lightSpread;
        int distance = car.lightRange;
        if (headlights) {
            drawLights(3, x, y, angle, spread, distance);
            int beamX = x + cosScaled(heading, 64);
            int beamY = y - sinScaled(heading, 64);
            graphics.setColor(10070715);
            addParticles(3, beamX, beamY, 32);
        }
        // Braking wins over signalling, and neither is drawn without headlights.
        if (headlights && (car.braking || car.reversing)) {
            int rearX = x - cosScaled(heading, 40);
            int rearY = y + sinScaled(heading, 40);
            if (car.braking) {
                // 3072 is 3 << 10, which selects both rear lamps of group 2, sprite 139. The
                // signalling case below lights one rear lamp of sprite 137.
                drawLights(3072, x, y, angle, spread, distance);
                graphics.setColor(14505284);
            } else {
                drawLights(4, x, y, angle, spread, distance);
                graphics.setColor(15645644);
            }
            addParticles(2, rearX, rearY, 16);
        }
    }

    public static final void drawTeamRacer(AiCar car, int frame, int team, int variant, int heading, boolean withLights) {
        int x = toPixels(car.getX());
        int y = toPixels(car.getY());
        drawSpriteFrame(graphics, 61 + team * 5 + variant, x, y, frame);
        if (withLights) {
            drawRacerLights(car, x, y, heading, true);
        }
    }

    public static final void drawSpinner(Cell entity, int sprite, int frame, int color, int grow, int sweep) {
        int x = toPixels(entity.getX());
        int y = toPixels(entity.getY());
        // One full turn takes 1300 ticks.
        int rotation = clock.time % 1300 * 360 / 1300;
        graphics.setColor(color);
        int diameter = 32 + grow;
        for (int n = 0; n < 3; n++) {
            // Three arcs sit 120 degrees apart, each centred in its slot. A sweep of 60 starts 30
            // degrees in. The disc drawn after them covers the middle, leaving a ring grow / 2
            // pixels wide.
            graphics.fillArc(x - (diameter >> 1), y - (diameter >> 1), diameter, diameter,
                    (rotation + n * 120 + (120 - sweep >> 1)) % 360, sweep);
        }
        graphics.setColor(3355443);
        graphics.fillArc(x - 16, y - 16, 32, 32, 0, 360);
        drawSpriteFrame(graphics, sprite, x, y, frame);
    }

    public static final void drawEntity(Cell entity, int sprite, int frame) {
        int x = toPixels(entity.getX());
        int y = toPixels(entity.getY());
        drawSpriteFrame(graphics, sprite, x, y, frame);
    }

    public static final void drawSplash(AiCar car) {
        if (car.timeoutSince == 0) {
            return;
        }
        int age;
        // age is clamped to 0 to 1000, so the diameter is age / 32, at most 31. The blob count
        // grows from 3 to 6.
        int diameter = (age = minInt(1000, maxInt(0, Cell.now() - car.timeoutSince))) * 2 >> 6;
        int x = toPixels(vectorX(car.position));
        int y = toPixels(vectorY(car.position));
        for (int n = 0; n < 3 + age / 300; n++) {
            graphics.setColor(17527);
            graphics.fillArc(x - 16 - (diameter >> 1) + randomBelow(32), y - 16 - (diameter >> 1) + randomBelow(32),
                    diameter, diameter, 0, 360);
        }
    }

    // Draws the half-tile joint of a two-cell piece (kinds 43 to 50) in its owner's sprite.
    public static final void drawCellJoint(Graphics graphics, int col, int row, int x, int y, int kind) {
        saveClip(graphics);
        clipRect(graphics, x, y, 32, 32);
        // Kinds 43, 44, 47 and 48 join horizontally, and the rest join vertically. An odd kind
        // looks left or up for kind + 1, and an even kind looks right or down for kind - 1.
        int odd = kind % 2 == 1 ? 1 : 0;
        int horizontal;
        int linkedX = (horizontal = kind != 43 && kind != 44 && kind != 47 && kind != 48 ? 0 : 1) != 0
                && (odd != 0 && tileAt(col - 1, row) == kind + 1 || odd == 0 && tileAt(col + 1, row) == kind - 1) ? 1 : 0;
        int linkedY = horizontal == 0
                && (odd != 0 && tileAt(col, row - 1) == kind + 1 || odd == 0 && tileAt(col, row + 1) == kind - 1) ? 1 : 0;
        int ownerCol = col;
        int ownerRow = row;
        // An even half takes its owner from the neighbouring cell: the linked one if found, else
        // the one on the opposite side.
        if (odd == 0) {
            if (horizontal != 0) {
                ownerCol += linkedX != 0 ? 1 : -1;
            } else {
                ownerRow += linkedY != 0 ? 1 : -1;
            }
        }
        int owner = vehicleType(ownerCol, ownerRow);
        int variant = vehicleVariant(ownerCol, ownerRow, owner);
        int offsetX;
        int offsetY;
        // The sprite is centred on one axis and placed on a cell edge on the other, so the 32 by
        // 32 clip keeps only the half that lies in this cell.
        if (horizontal != 0) {
            offsetX = odd != 0 ? linkedX != 0 ? 0 : 32 : linkedX != 0 ? 32 : 0;
            offsetY = 16;
        } else {
            offsetX = 16;
            offsetY = odd != 0 ? linkedY != 0 ? 0 : 32 : linkedY != 0 ? 32 : 0;
        }
        int frame = horizontal != 0 ? linkedX != 0 ? 0 : 8 : linkedY != 0 ? 12 : 4;
        int sprite;
        // Owners below 4 use the team sprite formula of drawTeamRacer, and the rest count from
        // sprite 81.
        if (owner < 4) {
            sprite = 61 + owner * 5 + variant;
        } else {
            sprite = 81 + owner - 4;
        }
        drawSpriteFrame(graphics, sprite, x + offsetX, y + offsetY, frame);
        restoreClip(graphics);
    }

    public static final void drawCell(Graphics graphics, int col, int row, int x, int y) {
        byte value;
        // The low 6 bits hold the kind and bit 6 holds the shade, which adds 1 to the sprite id.
        int kind = (value = getTileType(col, row)) & 0x3f;
        int shade = (value & 0x40) >> 6;
        int frame = 0;
        int sprite = -1;
        switch (kind) {
            case 1:
            case 55:
            case 56:
            case 57:
            case 58:
                sprite = 18;
                break;
            case 2:
            case 51:
            case 52:
            case 53:
            case 54:
                drawCellShape(graphics, col, row, x, y, 2, 16 + shade, false);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                graphics.setColor(0);
                fillRect(graphics, x, y, 32, 32);
                return;
            case 9:
                sprite = 22;
                break;
            case 10:
                sprite = 24;
                frame = tileAt(col - 1, row) == 1 ? 1 : 0;
                break;
            case 11:
                drawCellShape(graphics, col, row, x, y, kind, 20 + shade, false);
                return;
            case 12:
                sprite = 26;
                break;
            case 13: {
                sprite = 28;
                int left = tileAt(col - 1, row);
                int right = tileAt(col + 1, row);
                // Frame 1 needs both horizontal neighbours to be among kinds 1, 13, 20 and 21.
                frame = left != 1 && left != 13 && left != 21 && left != 20
                        || right != 1 && right != 13 && right != 21 && right != 20 ? 0 : 1;
                break;
            }
            case 14:
                sprite = 30;
                break;
            case 15:
                sprite = 30;
                frame = 1;
                break;
            case 16:
                sprite = 32;
                break;
            case 17:
                sprite = 32;
                frame = 1;
                break;
            case 18:
                sprite = 34;
                break;
            case 19:
                sprite = 34;
                frame = 1;
                break;
            case 20:
                sprite = 36;
                break;
            case 21:
                sprite = 36;
                frame = 1;
                break;
            case 22: {
                byte overlay;
                // A negative overlay byte is treated as -1, so only a value of exactly 2 selects
                // sprite 38.
                if (((overlay = cellAt(col, row)) & ~0x7f) != 0) {
                    overlay = -1;
                }
                if (overlay == 2) {
                    drawCellShape(graphics, col, row, x, y, kind, 38 + shade, false);
                    return;
                }
                drawCellShape(graphics, col, row, x, y, kind, 16 + shade, false);
                return;
            }
            case 23:
            case 24:
            case 25:
                drawCellShape(graphics, col, row, x, y, kind, 40 + (kind - 23 << 1) + shade, true);
                return;
            case 26:
                sprite = 46;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                sprite = 48;
                frame = kind - 27;
                break;
            case 35:
            case 36:
                sprite = 50;
                frame = kind - 35;
                break;
            case 37:
            case 38:
                sprite = 52;
                frame = kind - 37;
                break;
            case 39:
            case 40:
                sprite = 54;
                frame = kind - 39;
                break;
            case 41:
                sprite = 56;
                break;
            case 42:
                sprite = 28;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
                drawCellShape(graphics, col, row, x, y, 2, 16 + shade, false);
                drawCellJoint(graphics, col, row, x, y, kind);
                return;
            case 47:
            case 48:
            case 49:
            case 50:
                drawSpriteFrame(graphics, 18 + shade, x, y, 0);
                drawCellJoint(graphics, col, row, x, y, kind);
                return;
            case 59:
                sprite = 26;
                break;
            default:
                break;
        }
        if (sprite != -1) {
            drawSpriteFrame(graphics, sprite + shade, x, y, frame);
        }
    }

    private static final void drawCellShape(Graphics graphics, int col, int row, int x, int y, int kind,
                                            int sprite, boolean blended) {
        int frame;
        // Masks 0 to 14 are used as frames directly. A full mask adds the open corner, which gives
        // frames 15 to 19.
        if ((frame = getCellMask(col, row)) == 15) {
            frame = 15 + getOpenCorner(col, row);
        }
        drawSpriteFrame(graphics, sprite, x, y, frame);
    }

    private static final int getCellMask(int col, int row) {
        return cellFlags[row * mapWidth + col] & 0xf;
    }

    // Bits: 1 up, 2 right, 4 down, 8 left.
    private static final int computeNeighbourMask(int col, int row, int kind, boolean strict) {
        int mask = 0;
        if (connects(col, row - 1, kind, strict)) {
            mask = 1;
        }
        if (connects(col + 1, row, kind, strict)) {
            mask |= 2;
        }
        if (connects(col - 1, row, kind, strict)) {
            mask |= 8;
        }
        if (connects(col, row + 1, kind, strict)) {
            mask |= 4;
        }
        return mask;
    }

    private static final int getOpenCorner(int col, int row) {
        return (cellFlags[row * mapWidth + col] & 0xf0) >> 4;
    }

    // Returns the first diagonal that does not connect: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left, else 0.
    private static final int findOpenCorner(int col, int row, int kind) {
        if (!connects(col - 1, row - 1, kind, false)) {
            return 1;
        }
        if (!connects(col + 1, row - 1, kind, false)) {
            return 2;
        }
        if (!connects(col + 1, row + 1, kind, false)) {
            return 3;
        }
        if (!connects(col - 1, row + 1, kind, false)) {
            return 4;
        }
        return 0;
    }

    /**
     * This fills a fixed 120 by 120 grid at row * mapWidth + col. It must run before any drawing
     * reads cellFlags. The stored value is at most (4 << 4) + 15 = 79, so the byte never turns
     * negative.
     */
    public static final void buildCellFlags() {
        for (int row = 0; row < 120; row++) {
            for (int col = 0; col < 120; col++) {
                int kind;
                // Kinds 23 to 25 do not join their own kind; they join only the kinds listed for
                // them in connects.
                boolean strict = (kind = tileAt(col, row)) >= 23 && kind <= 25;
                int flags = (findOpenCorner(col, row, kind) << 4) + computeNeighbourMask(col, row, kind, strict);
                cellFlags[row * mapWidth + col] = (byte) flags;
            }
        }
    }

    /**
     * The relation is not symmetric. A 59 joins a 4, but a 4 joins only its own kind or kind 0. A
     * kind 0 neighbour counts as joined for every kind.
     */
    private static final boolean connects(int col, int row, int kind, boolean strict) {
        int other = tileAt(col, row);
        if (!strict && kind == other) {
            return true;
        }
        if (other == 0) {
            return true;
        }
        switch (kind) {
            case 2:
            case 22:
            case 43:
            case 44:
            case 45:
            case 46:
            case 51:
            case 52:
            case 53:
            case 54:
                if (other >= 2 && other <= 8 || other >= 22 && other <= 25 || other >= 42 && other <= 46
                        || other >= 51 && other <= 54
                        || other == 39 || other == 40 || other == 35 || other == 36 || other == 11 || other == 10
                        || other == 59) {
                    return true;
                }
                break;
            case 11:
                if (other != 1 && (other < 47 || other > 58) && (other < 3 || other > 9) && other != 35 && other != 36) {
                    break;
                }
                return true;
            case 23:
            case 24:
            case 25:
                if (other >= 3 && other <= 8 || other == 42 || other == 59) {
                    return true;
                }
                break;
            case 42:
                if (other == 59) {
                    return true;
                }
                break;
            case 59:
                if (other != 4 && other != 42) {
                    break;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private static final void drawSelectedLabel() {
        // nearActorIndex indexes actors, labels and labelOffsets together, and a negative value
        // draws no label.
        if (isTimedOut() && nearActorIndex >= 0) {
            int x = toPixels(actors[nearActorIndex].getX());
            int y = toPixels(actors[nearActorIndex].getY());
            drawString(1, actorLabels[nearActorIndex], x, y + actorLabelOffsets[nearActorIndex], 33);
        }
    }

    // Index of the last 32-pixel tile touched by a span of the given length starting at offset.
    private static int lastTileIndex(int firstTile, int offset, int length) {
        int overflow;
        int tiles = (overflow = length - (32 - offset % 32)) / 32;
        if (overflow % 32 != 0) {
            tiles++;
        }
        return firstTile + tiles;
    }

	private static void drawMarkers() {
		if (actorsPlaced) {
			for (int actorIndex = 0; actorIndex < 9; ++actorIndex) {
				final AiCar car;
				car = Main.actors[actorIndex];
				int color = 0;
				if (actorIndex <= 4) {
					color = 16711680;
				} else if (actorIndex <= 7) {
					color = 255;
				} else if (actorIndex == 8) {
					color = 65280;
				}
				
				// Actors 0–4 are red and are marked only while their flag is 0. Actors 5–7 are
				// blue and actor 8 is green; the last two groups are always marked.
				if (actorIndex >= 5 || Main.levelTrend[actorIndex] == 0) {
					drawOffscreenMarker(car, color, false);
				}
			}
		}
		
		if (Main.stageType != -1) {
			// Index 0 of activePlayers is skipped.
			for (int playerIndex = 1; playerIndex < Main.activeCount; ++playerIndex) {
				drawOffscreenMarker(Main.activePlayers[playerIndex], 16711680, false);
			}
			
			if (Main.player.checkpointsLeft != 0) {
				// checkpointsLeft must be between 1 and checkpointCount, or the checkpoints index falls outside the
				// array.
				drawOffscreenMarker(Main.checkpoints[Main.checkpointCount - Main.player.checkpointsLeft], 65280, true);
			}
		}
	}

	/**
	 * Distances are squared, so the thresholds are 800² and 480²; farther targets get smaller
	 * markers (4, 8 or 12 pixels). Edge bits: 8 left, 2 right, 1 top, 4 bottom.
	 */
	private static void drawOffscreenMarker(final Cell cell, final int color, final boolean blinkWhenNear) {
		final int targetX = toPixels(vectorX(cell.position));
		final int targetY = toPixels(vectorY(cell.position));
		final int playerX = toPixels(vectorX(Main.player.position));
		final int playerY = toPixels(vectorY(Main.player.position));
		
		final int distanceSquared;
		int markerSize;
		if ((distanceSquared = (targetX - playerX) * (targetX - playerX) + (targetY - playerY) * (targetY - playerY)) >= 640000) {
			markerSize = 4;
		} else if (distanceSquared >= 230400) {
			markerSize = 8;
		} else {
			markerSize = 12;
		}
		
		final int inset = 6 - markerSize >> 1;
		int markerX = targetX;
		int markerY = targetY;
		int edges = 0;
		
		if (targetX < Main.cameraX + inset) {
			edges = 8;
			markerX = Main.cameraX + inset;
		}
		
		if (targetX > Main.cameraX + 236 - markerSize - inset) {
			edges |= 2;
			markerX = Main.cameraX + 236 - 6 + inset;
		}
		
		if (targetY < Main.cameraY + inset) {
			edges |= 1;
			markerY = Main.cameraY + inset;
		}
		
		if (targetY > Main.cameraY + 271 - markerSize - inset) {
			edges |= 4;
			markerY = Main.cameraY + 271 - 6 + inset;
		}
		
		// A marker is drawn only when the target was clamped to an edge, that is, when it is
		// outside the view.
		if (edges != 0) {
			// With blinkWhenNear set, a target closer than 480 blinks, showing while (frameTime >> 7) is even.
			if (!blinkWhenNear || distanceSquared >= 230400 || (distanceSquared < 230400 && (getFrameTime() >> 7) % 2 == 0)) {
				Main.graphics.setColor(color);
				fillRect(Main.graphics, markerX, markerY, markerSize, markerSize);
			}
		}
	}

	/**
	 * Positions wrap at 288 by 320. The segment is joined to the end point only when both points
	 * are within 32 pixels and in the same 32-pixel cell; otherwise a short jittered scratch is
	 * drawn at the start point.
	 */
	public static final void drawTrail(final int color, final long from, final long to) {
		int fromX = toPixels(vectorX(from)) % 288;
		int fromY = toPixels(vectorY(from)) % 320;
		int toX = toPixels(vectorX(to)) % 288;
		int toY = toPixels(vectorY(to)) % 320;
		long joinTo;
		if (absInt(fromX - toX) <= 32 && absInt(fromY - toY) <= 32) {
			if (fromX / 32 == toX / 32 && fromY / 32 == toY / 32) {
				joinTo = to;
			} else {
				joinTo = 0L;
			}
		} else {
			joinTo = 0L;
		}
		
		final Graphics backGraphics;
		if ((backGraphics = getBackBufferGraphics()) != null) {
			backGraphics.setColor(color);
			
			for (int stroke = 0; stroke < 3; ++stroke) {
				final int jitterX = nextRandom(3);
				final int jitterY = nextRandom(3);
				
				if (joinTo != 0L) {
					// Each stroke is drawn twice, one pixel apart, to make it two pixels thick.
					drawLine(backGraphics, fromX + jitterX, fromY + jitterY, toX, toY);
					drawLine(backGraphics, fromX + jitterX + 1, fromY + jitterY + 1, toX + 1, toY + 1);
				} else {
					final int endJitterX = nextRandom(3);
					final int endJitterY = nextRandom(3);
					
					drawLine(backGraphics, fromX + jitterX, fromY + jitterY, fromX + endJitterX, fromY + endJitterY);
					drawLine(backGraphics, fromX + jitterX + 1, fromY + jitterY + 1, fromX + endJitterX + 1, fromY + endJitterY + 1);
				}
			}
		}
	}

	public static final void drawListRows(boolean selectedOnly) {
		pushRegion(1013628010557L);
		
		final int selected = getValue();
		final int entryCount = getSceneItemCount();

		// These steps keep the selected row inside a three-row window, then pull the window back
		// so it does not pass the last row. Example: selected 5 with listTopRow 1 gives listTopRow 3,
		// showing rows 3 to 5.
		if ( selected < Main.listTopRow) {
			listTopRow = selected;
		}
		
		if (selected >= Main.listTopRow + 3) {
			listTopRow = selected - 3 + 1;
		}
		
		if (Main.listTopRow + 3 > entryCount) {
			listTopRow = maxInt(0, entryCount - 3);
		}
		
		final int visibleRows = minInt(3, getSceneItemCount());
		for (int i = 0; i < visibleRows; ++i) {
			drawRow(i + Main.listTopRow, i, selectedOnly);
		}
		
		// The scale arrows appear only when rows are hidden above or below the window.
		if (listTopRow > 0) {
			drawUpArrow();
		}
	
		if (listTopRow < getSceneItemCount() - 3) {
			drawDownArrow();
		}
		
		popTransform();
	}

	private static final void drawRowHighlight() {
		final int darkColor = 14894336;
		final int lightColor = 16759298;

		final int phase;
		final int fillWeight;
		// phase runs from -479 to 0. The blend weight rises and falls as a triangle over a 240-unit
		// half cycle: -100 gives 104, -300 gives 176.
		if ((phase = -(getFrameTime() / 10) % 480) < -476) {
			fillWeight = 4 - (480 + phase);
		} else if (phase < -236) {
			fillWeight = 476 + phase;
		} else {
			fillWeight = 4 - phase;
		}
		fillArea(1022202806277L, blendColor(240, fillWeight, darkColor, lightColor));
		
		pushRegion(2534296993136653L);
		
		final int lineWeight;
		if (phase < -467) {
			lineWeight = 13 - (480 + phase);
		} else if (phase < -227) {
			lineWeight = 467 + phase;
		} else {
			lineWeight = 13 - phase;
		}
		
		graphics.setColor(blendColor(240, lineWeight, darkColor, lightColor));

		for (int i = 0; i < 5; ++i) {
			drawLine(graphics, 0, i, Main.screenWidth, Main.screenHeight - (5 - i));
		}
		
		popTransform();
		
		pushRegion(4786131180650501L);
		
		int bandX;
		// Wrapping bandX keeps the first gradient band on screen while the second band follows 240
		// further on.
		if (phase < -240) {
			bandX = phase + 480;
		} else {
			bandX = phase;
		}
		
		for (int j = 0; j < 5; ++j) {
			drawGradientLine(bandX, j, bandX + 240, j, darkColor, lightColor);
			drawGradientLine(phase + 240, j, phase + 480, j, lightColor, darkColor);
		}
		
		popTransform();
	}

	private static final void drawRow(int item, final int slot, final boolean selectedOnly) {
		
		final boolean selected = item == getValue();
		
		pushRegionAt(1017922977810L, 0, slot * 18);
		
		if (!selectedOnly || selected) {
			final int gauge = sceneIntValue(item);
			final int gaugeKind = gauge & 0xf0000000;
		
			if (selected) {
				drawRowHighlight();
			}
			
			if (gaugeKind != 0) {
				drawRowGauge(gauge);
			}
			
			pushRegion(7600859469971470L);
			drawText(0, sceneStringValue(item), 36);
			
			popTransform();
		}
		
		popTransform();
	}

	public static final void drawVerticalArrow(final boolean pointUp) {
		final Graphics graphics = Main.graphics;
		// Row i is 1 + 2i wide and centred, forming a triangle. The inner fill is 4 pixels
		// narrower, leaving a dark edge, and pointUp flips the triangle vertically.
		for (int span = 0, i = 0; i < screenHeight; ++i,span += 2) {
			int left = screenWidth / 2 - i;
			int width = 1 + span;
			graphics.setColor(0);
			fillRect(Main.graphics, left, pointUp ? i : screenHeight - i - 1, width, 1);
			
			if (i != screenHeight - 1) {
				if ((width = 1 + (span - 4)) > 0) {
					left = screenWidth / 2 - (i - 2);
					graphics.setColor(11658501);
					fillRect(Main.graphics, left, pointUp ? i : screenHeight - i - 1, width, 1);
				}
			}
		}
	}

	public static final void drawHorizontalArrow(final boolean pointLeft) {
		final Graphics graphics;
		(graphics = Main.graphics).setColor(11658501);
		// Column i is 1 + 2i tall and centred vertically; pointLeft mirrors it left to right.
		for (int span = 0, i = 0; i < screenWidth; ++i, span += 2) {
			fillRect(Main.graphics, pointLeft ? i : screenWidth - i - 1, screenHeight / 2 - i, 1, 1 + span);
		}
	}

	public static final void drawSideArrows() {
		pushRegion(1970891773116431L);
		drawHorizontalArrow(true);
		popTransform();
		pushRegion(63613911672750095L);
		drawHorizontalArrow(false);
		popTransform();
	}

	private static final void drawUpArrow() {
		pushRegion(62207017825927176L);
		drawVerticalArrow(true);
		popTransform();
	}

	private static final void drawDownArrow() {
		pushRegion(62207176739717128L);
		drawVerticalArrow(false);
		popTransform();
	}

	private static final void drawRowGauge(final int spec) {
		// top nibble: gauge kind and segment count, next nibble: filled segments, rest: color
		final int kindBits = spec & 0xf0000000;
		int count = kindBits >> 28;
		int filled = (spec & 0xf000000) >> 24;
		int color = spec & 0xffffff;
		// Top nibble 2 means a single segment with a fixed colour, plus sprite 9 when the second
		// nibble is not zero.
		if (kindBits == 536870912) {
			count = 1;
			color = 2576797;
		}
		final Graphics graphics = Main.graphics;
		pushRegion(47007373380091911L);
		graphics.setColor(1249810);
		
		// Top nibble 8 makes the value negative, so it is compared with MIN_VALUE. It draws one
		// 35-pixel bar inside a border.
		if (kindBits == Integer.MIN_VALUE) {
			fillRect(Main.graphics, 0, 0, 37, screenHeight);
			graphics.setColor(color);
			fillRect(Main.graphics, 1, 0, 35, screenHeight);
		} else {
			fillRect(Main.graphics, 0, 0, 1 + count * 9, screenHeight);
			
	
			// Segments are 8 pixels wide on a 9-pixel pitch. Once i reaches the filled count,
			// every later segment takes the empty colour. Example: count 3 with 2 filled gives a
			// 28-pixel frame and an empty third segment.
			for (int i = 0; i < count; ++i) {
				if (i >= filled && kindBits != 536870912) {
					color = 2576797;
				}
				
				graphics.setColor(color);
				fillRect(Main.graphics, 1 + i * 9, 0, 8, screenHeight);
			}
		}
		
		popTransform();
		if (kindBits == 536870912 && filled != 0) {
			pushRegion(47288831175098379L);
			drawSprite(Main.graphics, 9, 0, screenHeight);
			popTransform();
		}
	}

	public static final void initRenderer() {
		// Loops until Graphics3D.getInstance succeeds, collecting garbage before each try. It
		// never returns if no instance is ever available.
		while (true) {
			System.gc();
			try {
				Main.graphics3D = Graphics3D.getInstance();
				Main.graphics3D.resetLights();
			} catch (Throwable t) {}
			if (Main.graphics3D != null) {
				break;
			}
		}
		
		Main.mainWorld = new World();
		Main.backWorld = new World();
		setupBackground(Main.mainWorld);
		setupBackground(Main.backWorld);
		
		System.gc();
	}

	public static final void enableRenderer() {
		if (!Main.rendererReady) {
			try {
				// -1 cannot match any real car, paint or part, so the next attach loads
				// everything.
				Main.loadedCar = -1;
				Main.loadedPaint = -1;
				Main.wheelSetIndex = -1;
				Main.spoilerIndex = -1;
				Main.carInScene = false;
				Main.rendererReady = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static final void releaseRenderer() {
		if (Main.rendererReady) {
			detachCarFromWorld();
			if (Main.loadedCar >= 0) {
				removeWheels();
				removeSpoiler();
				removeShadow();
			}
			clearCarRefs();
			Main.loadedCar = -1;
			Main.rendererReady = false;
			System.gc();
		}
	}

	private static void clearCarRefs() {
		for (int i = 0; i < 4; ++i) {
			Main.cameras[i] = null;
			Main.carRoots[i] = null;
			Main.spoilerGroups[i][0] = null;
			Main.spoilerGroups[i][1] = null;
			Main.frontWheels[i][0] = null;
			Main.frontWheels[i][1] = null;
			Main.wheelTrimGroups[i][0] = null;
			Main.wheelTrimGroups[i][1] = null;
			Main.lightGroups[i] = null;
			Main.shadowGroups[i] = null;
			System.gc();
		}
	}

	/**
	 * Each car has five skins: car 0 starts at 99, car 3 at 114. Any other carIndex gives 0.
	 */
	public static final int getCarSkinId() {
		final byte paint = getSlotField(7);
		if (Main.carIndex == 0) {
			return 99 + paint;
		}

		if (Main.carIndex == 1) {
			return 104 + paint;
		}

		if (Main.carIndex == 2) {
			return 109 + paint;
		}

		if (Main.carIndex == 3) {
			return 114 + paint;
		}

		return 0;
	}

	private static String buildCarPath(final int car) {
		setText("/qualero/car");
		Main.textBuffer.append(car);
		Main.textBuffer.append(".m3g");
		return Main.textBuffer.toString();
	}

	private static void loadCarModel() throws IOException {
		if (Main.carRoots[Main.carIndex] == null) {
			System.gc();
			final int resourceLen;
			final int loadOffset;
			// move the loaded bytes to the end of the buffer so the loader can read them from offset loadOffset
			if ((loadOffset = Main.packedData.length - (resourceLen = readResource(buildCarPath(Main.carIndex)))) != 0) {
				for (int i = 0; i < resourceLen; ++i) {
					final byte[] packedData = Main.packedData;
					final int target = packedData.length - 1 - i;
					packedData[target] = packedData[resourceLen - 1 - i];
				}
			}
			
			// Loader.load parses from offset loadOffset to the end of the array. When the file fills the
			// whole buffer, loadOffset is 0 and the move above is skipped.
			final Object3D[] objects = Loader.load(Main.packedData, loadOffset);
			for (int j = 0; j < objects.length; ++j) {
				final int userID;
				// The user IDs stored in the model file decide which slot each root object fills;
				// objects with other IDs are ignored. The group with ID 100 must have a Camera as
				// child 0, or the cast throws.
				switch (userID = objects[j].getUserID()) {
					case 100: {
						Main.cameras[Main.carIndex] = (Camera)((Group)objects[j]).getChild(0);
						Main.cameraGroups[Main.carIndex] = (Group)objects[j];
						break;
					}
					
					case 200: {
						Main.lightGroups[Main.carIndex] = (Group)objects[j];
						break;
					}
					
					case 550: {
						Main.frontWheels[Main.carIndex][0] = (Group)objects[j];
						break;
					}
					
					case 551: {
						Main.frontWheels[Main.carIndex][1] = (Group)objects[j];
						break;
					}
					
					case 555: {
						Main.carRoots[Main.carIndex] = (Group)objects[j];
						break;
					}
					
					case 560: {
						Main.wheelTrimGroups[Main.carIndex][0] = (Group)objects[j];
						break;
					}
					
					case 561: {
						Main.wheelTrimGroups[Main.carIndex][1] = (Group)objects[j];
						break;
					}
					
					case 660: {
						Main.spoilerGroups[Main.carIndex][0] = (Group)objects[j];
						break;
					}

					case 661: {
						Main.spoilerGroups[Main.carIndex][1] = (Group)objects[j];
						break;
					}
					
					case 999: {
						Main.shadowGroups[Main.carIndex] = (Group)objects[j];
						break;
					}
					
					default:
						break;
				}
				
			}
		}
		System.gc();
	}

	private static void detachCarFromWorld() {
		if (Main.carInScene) {
			((Group)Main.mainWorld).removeChild(Main.carRoots[Main.loadedCar]);
			((Group)Main.mainWorld).removeChild(Main.lightGroups[Main.loadedCar]);
			((Group)Main.mainWorld).removeChild(Main.cameraGroups[Main.loadedCar]);
			Main.carInScene = false;
		}
		System.gc();
	}

	/**
	 * Parts are detached using the old loadedCar before clearCarRefs drops the references.
	 * loadedCar is updated last, so the remove helpers still refer to the previous car. Slot
	 * fields 3 and 4 index two-element arrays, so they must be 0 or 1. The spoiler group is added
	 * without a null check, so the model must contain it.
	 */
	private static void attachCar() throws IOException {
		if (Main.loadedCar != Main.carIndex) {
			if (Main.loadedCar >= 0 && Main.carRoots[Main.loadedCar] != null) {
				detachCarFromWorld();
				removeWheels();
				removeSpoiler();
				removeShadow();
			}
			clearCarRefs();
			loadCarModel();
			
			Main.loadedPaint = -1;
			Main.wheelSetIndex = getSlotField(3);
			Main.spoilerIndex = getSlotField(4);
			
			if (Main.frontWheels[Main.carIndex][Main.wheelSetIndex] != null) {
				Main.carRoots[Main.carIndex].addChild(Main.frontWheels[Main.carIndex][Main.wheelSetIndex]);
			}
			if (Main.wheelTrimGroups[Main.carIndex][Main.wheelSetIndex] != null) {
				Main.carRoots[Main.carIndex].addChild(Main.wheelTrimGroups[Main.carIndex][Main.wheelSetIndex]);
			}
			Main.carRoots[Main.carIndex].addChild(Main.spoilerGroups[Main.carIndex][Main.spoilerIndex]);
			((Group)Main.backWorld).addChild((Node)shadowGroups[carIndex]);
			Main.graphics3D.resetLights();
			((Group)Main.mainWorld).addChild((Node)carRoots[carIndex]);
			Main.carInScene = true;
			((Node)Main.carRoots[Main.carIndex]).setRenderingEnable(true);
			Main.loadedCar = Main.carIndex;
		}
	}

	private static void setupBackground(final World world) {
		(Main.background = new Background()).setColor(16777215);
		Main.background.setColorClearEnable(false);
		world.setBackground((Background)Main.background);
	}

	public static final void renderScene() {
		if (!Main.rendererReady) {
			return;
		}
		// The light group and the camera-holding node are added for this render only and removed
		// again. M3G lets a node have a single parent, so they must leave backWorld before the
		// second pass can add them to mainWorld.
		try {
			Main.backWorld.addChild(Main.lightGroups[Main.carIndex]);
			Main.backWorld.addChild(Main.cameraGroups[Main.carIndex]);
			Main.cameras[Main.carIndex].setPerspective(45.0f, 1.1538461f, 0.01f, 1000.0f);
			Main.backWorld.setActiveCamera(Main.cameras[Main.carIndex]);
			Main.graphics3D.bindTarget(Main.graphics, true, 14);
			Main.graphics3D.setViewport(0, 0, Main.screenWidth, Main.screenHeight);
			Main.graphics3D.render(Main.backWorld);
			Main.backWorld.removeChild(Main.cameraGroups[Main.carIndex]);
			Main.backWorld.removeChild(Main.lightGroups[Main.carIndex]);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Releasing in finally keeps the target from staying bound after a failed render,
			// which would make the next bindTarget throw.
			Main.graphics3D.releaseTarget();
		}
		try {
			Main.mainWorld.addChild(Main.lightGroups[Main.carIndex]);
			Main.mainWorld.addChild(Main.cameraGroups[Main.carIndex]);
			Main.cameras[Main.carIndex].setPerspective(45.0f, 1.1538461f, 0.01f, 1000.0f);
			Main.mainWorld.setActiveCamera(Main.cameras[Main.carIndex]);
			Main.graphics3D.bindTarget(Main.graphics, true, 14);
			Main.graphics3D.setViewport(0, 0, Main.screenWidth, Main.screenHeight);
			Main.graphics3D.render(Main.mainWorld);
			Main.mainWorld.removeChild(Main.cameraGroups[Main.carIndex]);
			Main.mainWorld.removeChild(Main.lightGroups[Main.carIndex]);
		} catch (Exception ex2) {
			ex2.printStackTrace();
		} finally {
			Main.graphics3D.releaseTarget();
		}
	}

	/**
	 * The very first call only records the time (lastSteerTime is 0), so the car does not turn by
	 * the whole clock value. Speed builds by 4000 per call below 20000 in magnitude and by 2000
	 * above that, drifts toward zero by 3000 without input and stops there, and is clamped to ±60000.
	 */
	public static void updateSteering() {
		if (Main.lastSteerTime != 0) {
			final int directionMask = getDirectionMask();
			boolean turning = false;
			if ((directionMask & 0x2) != 0 || isKeyHeld(54)) {
				if (Main.steerSpeed < 20000) {
					Main.steerSpeed += 4000;
				} else {
					Main.steerSpeed += 2000;
				}
				turning = true;
			}
			
			if ((directionMask & 0x8) != 0 || isKeyHeld(52)) {
				if (Main.steerSpeed > -20000) {
					Main.steerSpeed -= 4000;
				} else {
					Main.steerSpeed -= 2000;
				}
				turning = true;
			}
			
			if (!turning) {
				Main.steerSpeed += signOf(Main.steerSpeed) * -minInt(3000, absInt(Main.steerSpeed));
			}
			if (Main.steerSpeed < -60000) {
				Main.steerSpeed = -60000;
			} else if (Main.steerSpeed > 60000) {
				Main.steerSpeed = 60000;
			}
			
			// The angle in degrees is elapsed time times speed divided by 10^6. Example: 50 time
			// units at 60000 give 3 degrees, and 60 at 4000 give 0.24.
			final float degrees = (getFrameTime() - Main.lastSteerTime) * (float)Main.steerSpeed / 1000000;
			((Transformable)Main.carRoots[Main.loadedCar]).postRotate(degrees, 0.0f, 1.0f, 0.0f);
			((Transformable)Main.shadowGroups[Main.loadedCar]).postRotate(degrees, 0.0f, 1.0f, 0.0f);
		}
		Main.lastSteerTime = getFrameTime();
	}

	public static final void resetCar() {
		try {
			attachCar();
			applyTexture(getSlotField(7));
			setWheelSet(getSlotField(3));
			setSpoiler(getSlotField(4));
			Main.lastSteerTime = 0;
			Main.steerSpeed = 0;
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void applyTexture(final int paint) throws IOException {
		if (paint != Main.loadedPaint) {
			final Image image;
			final Image2D image2D;
			// The sprite index follows the same rule as getCarSkinId, with five paints per car:
			// car 2, paint 1 gives 110. Format 99 is Image2D.RGB.
			image2D = new Image2D(99, image = getSpriteImage(99 + Main.carIndex * 5 + paint, 0));

			System.gc();
			if (Main.frontWheels[Main.loadedCar][0] != null) {
				replaceTexture(Main.frontWheels[Main.loadedCar][0], image2D);
			} else if (Main.frontWheels[Main.loadedCar][1] != null) {
				replaceTexture(Main.frontWheels[Main.loadedCar][1], image2D);
			}
			
			if (Main.wheelTrimGroups[Main.loadedCar][0] != null) {
			replaceTexture(Main.wheelTrimGroups[Main.loadedCar][0], image2D);
			} else if (Main.wheelTrimGroups[Main.loadedCar][1] != null) {
				replaceTexture(Main.wheelTrimGroups[Main.loadedCar][1], image2D);
			}
			Main.loadedPaint = paint;
		}
	}

	/**
	 * This searches depth-first and replaces only the first texture found on unit 0, then stops.
	 * It returns whether any texture was replaced.
	 */
	private static boolean replaceTexture(final Group group, final Image2D image) {
	
		final int childCount = group.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			final Node child;
			if ((child = group.getChild(i)) instanceof Mesh) {
				final Mesh mesh;
				final int submeshCount = (mesh = (Mesh)child).getSubmeshCount();
				for (int j = 0; j < submeshCount; ++j) {
					final Texture2D texture;
					
					final Appearance appearance = mesh.getAppearance(j);
					if (appearance != null && (texture = appearance.getTexture(0)) != null) {
						texture.setImage(image);
						return true;
					}
				}
			} else if (child instanceof Group) {
				if (replaceTexture((Group)child, image)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void removeWheels() {
		if (Main.frontWheels[Main.loadedCar][Main.wheelSetIndex] != null) {
			Main.carRoots[Main.loadedCar].removeChild(Main.frontWheels[Main.loadedCar][Main.wheelSetIndex]);
		}
		if (Main.wheelTrimGroups[Main.loadedCar][Main.wheelSetIndex] != null) {
			Main.carRoots[Main.loadedCar].removeChild(Main.wheelTrimGroups[Main.loadedCar][Main.wheelSetIndex]);
		}
	}

	private static void removeSpoiler() {
		Main.carRoots[Main.loadedCar].removeChild(Main.spoilerGroups[Main.loadedCar][Main.spoilerIndex]);
	}

	private static void removeShadow() {
		Main.backWorld.removeChild(shadowGroups[loadedCar]);
	}

	private static void setWheelSet(final int wheelSet) {
		if (wheelSet != Main.wheelSetIndex) {
			removeWheels();
			Main.wheelSetIndex = wheelSet;
			if (Main.frontWheels[Main.loadedCar][Main.wheelSetIndex] != null) {
				Main.carRoots[Main.loadedCar].addChild(Main.frontWheels[Main.loadedCar][Main.wheelSetIndex]);
			}
			if (Main.wheelTrimGroups[Main.loadedCar][Main.wheelSetIndex] != null) {
				Main.carRoots[Main.loadedCar].addChild(Main.wheelTrimGroups[Main.loadedCar][Main.wheelSetIndex]);
			}
			Main.wheelSetIndex = wheelSet;
		}
	}

	private static void setSpoiler(final int spoilerIndex) {
		if (spoilerIndex != Main.spoilerIndex) {
			removeSpoiler();
			Main.spoilerIndex = spoilerIndex;
			Main.carRoots[Main.loadedCar].addChild(Main.spoilerGroups[Main.loadedCar][Main.spoilerIndex]);
			Main.spoilerIndex = spoilerIndex;
		}
	}

	public static String getRankText() {
		return buildRankText();
	}

	public static String getRankTextScene54() {
		return buildRankText();
	}

	public static String getRankTextScene38() {
		return buildRankText();
	}

	/**
	 * rank counts high scores below the current score. The table is read as ascending, so rank is the
	 * insertion point. Example: scores 10,20,30,40,50 with a score of 25 give rank = 2, and the rows
	 * are 10,20,25,30,40,50.
	 */
	private static final String buildRankText() {
		int rank = 0;
		for (int i = 0; i < 5 && Main.highScores[i] < getScore(); ++i) {
			++rank;
		}
		
		for (int j = 0; j < 6; ++j) {
			setText(getPageName(146));
			if (rank == j) {
				replacePlaceholder(Main.textBuffer, 0, getPageName(218));
				replacePlaceholder(Main.textBuffer, 1, String.valueOf(getScore()));
			} else {
				int scoreIndex = j;
				if (rank < j) {
					--scoreIndex;
				}
				replacePlaceholder(Main.textBuffer, 0, getPageName(199 + scoreIndex));
				replacePlaceholder(Main.textBuffer, 1, String.valueOf(Main.highScores[scoreIndex]));
			}
			Main.rankLines[j] = Main.textBuffer.toString();
		}
		
		setText(getPageName(145));
		// Rows are inserted in reverse, so the highest score comes first in the text.
		for (int k = 0; k < 6; ++k) {
			replacePlaceholder(Main.textBuffer, k, Main.rankLines[5 - k]);
		}
		return Main.textBuffer.toString();
	}

	public static final void drawMenuBackground() {
		pushRegion(15728707L);
		drawGradientBackground(true, 0, 3158064);
		popTransform();
		drawTitleBackground();
	}

	public static final void drawMenuGradients() {
		pushRegion(287778537619L);
		drawGradientBackground(true, 3158064, 5395026);
		popTransform();
		
		pushRegion(919138730005L);
		drawGradientBackground(true, 5395026, 5131854);
		popTransform();
	}

	public static final void clearGarageArea() {
		pushRegion(287778537640L);
		fillScreen(0);
		popTransform();
	}

	public static final void clearDarkBand() {
		pushRegion(1009333043263L);
		fillScreen(0);
		popTransform();
	}

	public static final void drawDarkBand(final boolean cutCorner) {
		pushRegion(1009333043263L);
		drawGradientBackground(true, 5131854, 0);
		popTransform();
		if (cutCorner) {
			pushRegion(1009333043263L);
			graphics.setColor(0);
			for (int i = 0; i < 12; ++i) {
				drawLine(graphics, 0, i, 17 - i, i);
			}
			popTransform();
		}
	}

	public static final void drawOverlayGradients() {
		pushRegion(919138730005L);
		drawGradientBackground(true, 5131854, 5395026);
		popTransform();
		
		pushRegion(1009333043263L);
		drawGradientBackground(true, 5131854, 0);
		popTransform();
	}

	public static final void drawOverlayText() {
		if (Main.message != null) {
			pushRegion(1407503747580024L);
			drawWrappedText(Main.graphics, 0, 0, screenWidth, screenHeight, Main.message, 0, 1, 17);
			popTransform();
		}
	}

	public static final void drawSceneBackdrop() {
		pushRegion(287778537524L);
		drawGradientBackground(true, 3158064, 5395026);
		popTransform();
		
		pushRegion(287778537524L);
		// 0x333333 grey. The back layer scrolls slower than the front one (time/13 against
		// time/5).
		drawProfile(Main.footerBytes, '3' << 16 | ('3' << 8 | '3'), getFrameTime() / 13);
		drawProfile(Main.headerBytes, 0, getFrameTime() / 5);
		popTransform();
	}

	private static final void drawProfile(final byte[] blocks, final int color, final int scroll) {
		final Graphics graphics = Main.graphics;
		graphics.setColor(color);
		// Pairs of bytes give width and height, both scaled by screenWidth/256, so the array needs
		// at least 20 entries. A block that crosses the right edge is drawn again one screen width
		// to the left, so the strip wraps without a gap.
		int barX = (Main.screenWidth * (256 - scroll % 255) >> 8);
		int readIndex = 0;

		for (int i = 0; i < 10; ++i) {
			final int barWidth = Main.screenWidth * blocks[readIndex++] >> 8;
			final int barHeight = Main.screenWidth * blocks[readIndex++] >> 8;
			final int barTop = Main.screenHeight - barHeight;
			if (barX < Main.screenWidth) {
				fillRect(Main.graphics, barX, barTop, barWidth, barHeight);
			}
			if (barX + barWidth > Main.screenWidth) {
				fillRect(Main.graphics, barX - Main.screenWidth, barTop, barWidth, barHeight);
			}
			barX += barWidth;
		}
	}

	public static final void drawLeftMarker() {
		pushRegion(17195598055L);
		drawSprite(Main.graphics, 15, Main.screenWidth / 2, 0);
		popTransform();
	}

	public static final void drawRightMarker() {
		pushRegion(42965401825L);
		drawSprite(Main.graphics, 13, Main.screenWidth / 2, Main.screenHeight);
		popTransform();
	}

	public static final void drawRenderedFrame() {
		pushRegion(115979845840L);		
		renderScene();
		popTransform();
	}

	public static final void drawDialogText(final String text) {
		pushRegion(1407387783528466L);
		drawText(2, text, 36);
		popTransform();
	}

    /**
     * Repaints only the HUD fields whose values changed. With force set, the enclosing bar was
     * already cleared by drawHudBar, so each field clears its own region only on incremental
     * passes.
     */
    public static final void drawRaceHud(boolean force) {
        // The lap counter is shown only for races of more than one lap.
        if (lapCount > 1 && (force || player.lapsLeft != lastLapsShown)) {
            pushRegion(1688871339950095L);
            if (!force) {
                fillScreen(0);
            }

            // Builds the "done/total" text as ASCII digits, so both values must stay in 0..9. For
            // example, lapCount 3 and lapsRemaining 2 give '1', then the separator, then
            // '3'.
            charBuffer[0] = (char) (lapCount - player.lapsLeft + 48);
            // The separator is taken once from page 216. After it is set it is reused on every
            // later pass.
            if (charBuffer[1] == '\0') {
                charBuffer[1] = getPageName(216).charAt(0);
            }

            charBuffer[2] = (char) (lapCount + 48);
            drawChars(0, graphics, charBuffer, 0, 3, 0, screenHeight, 36);
            lastLapsShown = player.lapsLeft;
            popTransform();
        }

        if (force || player.boostsUsed != lastChargesShown) {
            pushRegion(25614265834143753L);
            if (!force) {
                fillScreen(0);
            }

            // Empty slots come first and filled ones last. With maxCharges 3 and charges 1, slots
            // 0 and 1 use sprite 7 and slot 2 uses sprite 8.
            for (int slot = 0; slot < player.boostCharges; slot++) {
                int spriteId = 7;
                if (slot >= player.boostCharges - player.boostsUsed) {
                    spriteId = 8;
                }

                // x is slot*13 + slot - 1, a 14-pixel pitch that starts at -1: slots 0, 1 and 2
                // land at -1, 13 and 27.
                drawSprite(graphics, spriteId, slot * 13 + (slot - 1), 0);
            }
            lastChargesShown = player.boostsUsed;
            popTransform();
        }

        // The position is shown only when more than one racer is active.
        if (activeCount > 1 && (force || racePosition != lastPositionShown)) {
            pushRegion(45036017753325583L);
            if (!force) {
                fillScreen(0);
            }

            // racePosition is 1-based: position 1 reads page 219, position 2 reads page 220.
            drawText(0, new StringBuffer().append(getPageName(219 + racePosition - 1)).append("").toString(), 40);
            lastPositionShown = racePosition;
            popTransform();
        }
    }

    public static final void drawTimeHud(boolean raceScreen, boolean force) {
        // With raceScreen and goalShown both set, only the forced pass draws, and it shows page 214 in
        // place of the two values. Incremental passes then draw nothing.
        if (raceScreen && goalShown) {
            if (force) {
                drawText(0, getPageName(214), 33);
                return;
            }
        } else {
            if (force || getScore() != lastPrimaryShown) {
                pushRegion(2251821294944271L);
                if (!force) {
                    fillScreen(0);
                }

                drawText(0, getScoreText(), 36);
                lastPrimaryShown = getScore();
                popTransform();
            }

            if (force || getCredits() != lastSecondaryShown) {
                pushRegion(37717668360421391L);
                if (!force) {
                    fillScreen(0);
                }

                drawText(0, getCreditsText(), 40);
                lastSecondaryShown = getCredits();
                popTransform();
            }
        }
    }

    /**
     * Opens two nested regions, the bar and its content area, and closes both at the end. The bar
     * is cleared only on a full redraw.
     */
    public static final void drawHudBar(boolean raceScreen) {
        boolean fullRedraw = shouldRedraw();
        pushRegion(15728667L);
        if (fullRedraw) {
            fillScreen(0);
        }

        pushRegion(1407387783528466L);
        if (stageType != -1) {
            drawRaceHud(fullRedraw);
        } else if (inProgress && stageType == -1) {
            drawTimeHud(raceScreen, fullRedraw);
        }

        popTransform();
        popTransform();
    }

    public static final void drawList(boolean showBusy) {
        Board board = getSceneTextBox();
        pushRegion(5911283761152221L);
        if (board != null) {
            board.draw(graphics);
        }

        popTransform();
        if (showBusy) {
            drawBusyIndicator();
        } else {
            if (board != null && Board.canScrollDown()) {
                pushRegion(62206279091552264L);
                drawVerticalArrow(true);
                popTransform();
            }

            if (board != null && Board.canScrollUp()) {
                pushRegion(62207176739717128L);
                drawVerticalArrow(false);
                popTransform();
            }
        }
    }

    public static final void drawBoardOverlay() {
        Board board;
        if ((board = getSceneTextBox()) != null) {
            pushRegion(6756421655855159L);
            board.draw(graphics);
            popTransform();
            drawBusyIndicator();
        }
    }

    public static final void fillArea(long value, int colour) {
        pushRegion(value);
        fillScreen(colour);
        popTransform();
    }

    private static final void drawBottomLine(long value, int colour) {
        pushRegion(value);
        graphics.setColor(colour);
        drawRect(graphics, 0, screenHeight - 1, screenWidth - 1, 0);
        popTransform();
    }

    private static final void drawBorder(long value, int colour) {
        pushRegion(value);
        graphics.setColor(colour);
        drawRect(graphics, 0, 0, screenWidth, screenHeight);
        popTransform();
    }

    private static final void fillGradient(long value, int colour, int colour2) {
        pushRegion(value);
        drawGradientBackground(false, colour, colour2);
        popTransform();
    }

    public static final void drawFrame(boolean skipListPanel) {
        fillArea(1065152217089L, 9226794);
        drawBottomLine(1408388496621580L, 9226794);
        fillGradient(4786083936010241L, 9226794, 4221986);
        if (!skipListPanel) {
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
        pushRegion(115979845672L);
        pushRegion(9851740149645322L);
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

        drawListRows(flag);
    }

    public static final void drawSoftKeys() {
        pushRegion(1279915982870L);
        fillScreen(0);
        pushRegion(2534559000166418L);
        drawText(0, getPrimaryLabel(), 36);
        drawText(0, getSecondaryLabel(), 40);
        popTransform();
        popTransform();
    }

    public static final void drawStatusText(String text) {
        if (text == null) {
            return;
        }

        pushRegion(7600747802918931L);
        drawText(2, text, 36);
        popTransform();
    }

    public static final void drawBusyIndicator() {
        Board board;
        // Shown only while a board exists and is either not done or still busy.
        if ((board = getSceneTextBox()) != null && (!board.isDone() || Board.canScrollUp())) {
            pushRegion(32370893632765955L);
            int phase;
            // Folds the 4000 ms cycle into a triangle wave that rises 0..2000 and falls back. For
            // example, 3000 becomes 1000. The three squares therefore pulse between the two
            // colours.
            if ((phase = getFrameTime() % 4000) > 2000) {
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
        pushRegion(3096233335324695L);
        drawSprite(graphics, 6, 12, 11);
        popTransform();
        pushRegion(10414595620995087L);
        drawText(2, caption, 36);
        popTransform();
        pushRegion(44473067800035343L);
        drawText(0, getCreditsText(), 40);
        popTransform();
    }

    public static final void drawRaceScreen() {
        if (shouldRedraw()) {
            clearScreen();
            drawSoftKeys();
        }

        drawHudBar(true);
        renderMap(true);
        drawOverlayText();
        if (debugView) {
            pushRegion(563065933005071L);
            drawText(1, new StringBuffer().append(player.tileX()).append(",").append(player.tileY()).toString(), 0);
            popTransform();
        }
    }

    public static final void clearScreen() {
        pushRegion(15728960L);
        fillScreen(0);
        popTransform();
    }

    public static final void showMessageById(int id) {
        showMessage(getPageName(id), true);
    }

    public static final void clearPanel() {
        pushRegion(914843762689L);
        fillScreen(0);
        popTransform();
    }

    public static final void showMessage(String text, boolean withSprites) {
        if (shouldRedraw()) {
            clearScreen();
            drawHudBar(false);
            renderMap(withSprites);
            drawSoftKeys();
        }

        // The stamp check must come before lastPanelStamp is updated. The else branch stores the new stamp
        // first, so the next call with the same stamp takes the cheap path.
        if (!shouldRedraw() && getValue() == lastPanelStamp) {
            drawPage(true);
        } else {
            lastPanelStamp = getValue();
            drawOverlayGradients();
            clearPanel();
            drawStatusText(text);
            drawPage(false);
        }
    }

    public static final void showResultById(int id) {
        showResult(getPageName(id));
    }

    public static final void showResult(String text) {
        if (shouldRedraw()) {
            drawHudBar(false);

            renderMap(true);
            drawSoftKeys();
        }

        drawOverlayGradients();
        clearPanel();
        drawStatusText(text);
        drawFrame(true);
        pushRegion(6756421655855159L);
        if (playerSlotIndex != -1) {
            // Starting value of the count-up. When finishState is 2 the start equals primaryValue,
            // so the gap passed to sinScaled is zero. Otherwise the count-up starts baseTime +
            // penaltyTime below it.
            int startScore = getScore() + (roundResult == 2 ? 0 : -(raceScoreReward + betScoreReward));
            // The angle runs 0..90 as elapsed time goes from 300 to 1800 ms, and it is clamped
            // outside that range. For example, 1050 ms gives 45.
            String scoreLabel = formatNumberText(startScore + sinScaled(90 * (maxInt(300, minInt(1800, getElapsedMs())) - 300) / 1500, getScore() - startScore));
            setText(getPageName(roundResult == 2 ? 159 : 156));
            replacePlaceholder(textBuffer, 1, scoreLabel);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 1, 20);
        } else {
            // Start of the secondary count-up. When finishState is 2 the start is secondaryValue +
            // lapOffset. Otherwise it is secondaryValue - bonusTime - 2*lapOffset.
            int startCredits = getCredits() + creditsBase * (roundResult == 2 ? 0 : -1) + betAmount * (roundResult == 2 ? 1 : -2);
            int startScore = getScore() + (roundResult == 2 ? 0 : -(raceScoreReward + betScoreReward));
            // The primary value animates over 1950..3450 ms, after the secondary value has
            // finished over 300..1800 ms. The two never move at the same time.
            int scoreGain = sinScaled(90 * (maxInt(1950, minInt(3450, getElapsedMs())) - 1950) / 1500, getScore() - startScore);
            int creditsGain = sinScaled(90 * (maxInt(300, minInt(1800, getElapsedMs())) - 300) / 1500, getCredits() - startCredits);
            String scoreLabel = formatNumberText(startScore + scoreGain);
            String creditsLabel = formatMoney(startCredits + creditsGain);
            setText(getPageName(155));
            replacePlaceholder(textBuffer, 1, scoreLabel);
            // Token 1 receives the primary text and token 0 the secondary text in template 155.
            replacePlaceholder(textBuffer, 0, creditsLabel);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 1, 20);
        }

        popTransform();
    }

    public static final void showOverlayById(int id, boolean withSprites) {
        showOverlay(getPageName(id), withSprites);
    }

    public static final void showMapOverlayById(int id) {
        showOverlay(getPageName(id), true);
    }

    public static final void showOverlay(String text, boolean withSprites) {
        if (shouldRedraw()) {
            clearScreen();
            drawHudBar(false);
            renderMap(withSprites);
            drawOverlayGradients();
            clearPanel();
            drawStatusText(text);
            drawFrame(true);
            drawSoftKeys();
        }

        drawBoardOverlay();
    }

    public static final void showMenuById(int id, boolean withArrows) {
        showMenu(getPageName(id), withArrows);
    }

    public static final void showMenu(String text, boolean withArrows) {
        if (shouldRedraw()) {
            drawMenuBackground();
            drawSoftKeys();
            clearGarageArea();
        }

        drawSceneBackdrop();
        drawRenderedFrame();
        if (withArrows) {
            drawSideArrows();
        }

        drawStatusText(text);
        // Same stamp caching as showMessage. The list panel and frame are redrawn only when the
        // stamp changed or a full redraw is pending.
        if (!shouldRedraw() && getValue() == lastPanelStamp) {
            drawPage(true);
        } else {
            lastPanelStamp = getValue();
            drawDarkBand(true);
            drawPage(false);
        }
    }

    public static final void redrawMenuById(int id) {
        redrawMenu();
    }

    public static final void redrawMenu() {
        if (shouldRedraw()) {
            drawMenuBackground();
            drawSoftKeys();
            clearGarageArea();
            drawDarkBand(true);
            drawSoftKeys();
            drawFrame(true);
        }

        drawSceneBackdrop();
        drawRenderedFrame();
        drawSideArrows();
        drawBoardOverlay();
    }

    public static final void showListById(int id) {
        showList(getPageName(id));
    }

    public static final void showList(String text) {
        if (shouldRedraw()) {
            drawMenuBackground();
            drawHeader(text);
        } else {
            drawMenuBackground();
            drawHeader(text);
        }

        drawMenuGradients();
        drawLeftMarker();
        drawRightMarker();
        if (!shouldRedraw() && getValue() == lastPanelStamp) {
            drawPage(true);
        } else {
            lastPanelStamp = getValue();
            drawDarkBand(false);
            drawPage(false);
            drawSoftKeys();
        }
    }

    public static final void showListWithDetail(String text, String detail) {
        if (shouldRedraw()) {
            drawMenuBackground();
            drawHeader(text);
            drawDarkBand(false);
            drawFrame(true);
            drawSoftKeys();
        } else {
            drawMenuBackground();
            drawHeader(text);
        }

        drawMenuGradients();
        drawLeftMarker();
        drawRightMarker();
        drawStatusText(detail);
        drawBoardOverlay();
    }

    public static final void showDialogById(int id) {
        showDialog(getPageName(id));
    }

    public static final void showDialog(String text) {
        if (shouldRedraw()) {
            drawMenuBackground();
            drawMenuGradients();
            drawDarkBand(false);
            drawDialogText(text);
            drawList(false);
            drawSoftKeys();
        }
    }

    public static final void showScrollableList() {
        if (shouldRedraw()) {
            clearScreen();
            drawMenuBackground();
            clearGarageArea();
            clearDarkBand();
            drawSoftKeys();
        }

        drawSceneBackdrop();
        drawRenderedFrame();
        drawList(true);
    }

    public static final void drawHudScreen() {
        pushRegion(15728960L);
        if (shouldRedraw()) {
            fillScreen(0);
        }

        drawHeaderBar(!shouldRedraw(), true);
        popTransform();
    }

    public static int optionState(int itemId) {
        String text;
        // Option rows are recognised by comparing their label with pages 37 and 38. Any other item
        // yields 0.
        if ((text = getListCommandLabel(itemId)).equals(getPageName(37))) {
            return packGaugeValue(1073741824, getVolume(), 11658501);
        }

        if (text.equals(getPageName(38))) {
            return packGaugeValue(536870912, autoAccelerate ? 1 : 0, 11658501);
        }

        return 0;
    }

    public static void drawHudScreenWithoutCaption() {
        pushRegion(15728960L);
        if (shouldRedraw()) {
            fillScreen(0);
        }

        drawHeaderBar(!shouldRedraw(), false);
        popTransform();
    }

    public static void paintHudWaiting() {
        drawHudScreen();
    }

    public static void paintSplash() {
        clearScreen();
        drawSoftKeys();
        pushRegion(15728960L);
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

    public static void paintMenuIfPaused() {
        if (isPaused()) {
            showMenuById(47, true);
        }

        drawSoftKeys();
    }

    public static void paintSubMenu() {
        showMenuById(48, true);
    }

    public final void paintBoardDialog() {
        showDialog(getSceneText());
    }

    public final void onRecordList() {
        paintRecordList();
    }

    public static void paintRecordList() {
        showScrollableList();
    }

    public final void paintBoardNotice() {
        showDialog(getSceneText());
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
        // Must be computed before showMenu, because showMenu stores the current stamp in lastPanelStamp.
        // Checked afterwards, the comparison would always match and the info panel would never be
        // drawn.
        int changed = !shouldRedraw() && getValue() == lastPanelStamp ? 0 : 1;
        showMenu(null, false);
        if (changed != 0) {
            drawSelectionInfo();
        }
    }

    public final void paintSelectionConfirm() {
        int changed = !shouldRedraw() && getValue() == lastPanelStamp ? 0 : 1;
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
        pushRegion(5911502804746317L);
        fillScreen(0);
        int entry = unlockedTrackAt(selectedTrack);
        String text = bestTimeText(tableValue(14, entry, 0));
        setText(getPageName(149));
        replacePlaceholder(textBuffer, 0, getPageName(206 + tableValue(14, entry, 2)));
        replacePlaceholder(textBuffer, 1, text);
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

    public static void paintRepaintPage() {
        showListById(55);
        // The record line is drawn only when a first record exists. The third-record page below
        // always draws its line.
        if (isPaintChanged()) {
            drawStatusText(formatMoney(getPaintCost()));
        }
    }

    public static void paintRepaintDetail() {
        showListWithDetail(getPageName(55), formatMoney(getPaintCost()));
    }

    public static void paintListPageNext() {
        showListById(56);
    }

    public static void paintUpgradePage() {
        showListById(57);
        if (isUpgradeBelowMax()) {
            drawStatusText(formatMoney(getUpgradeCost()));
        }
    }

    public static void paintUpgradeDetail() {
        showListWithDetail(getPageName(57), formatMoney(getUpgradeCost()));
    }

    public static void paintPurchasePage() {
        showListById(58);
        drawStatusText(formatMoney(getSlotCost()));
    }

    public static void paintPurchaseDetail() {
        showListWithDetail(getPageName(54), formatMoney(getSlotCost()));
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
        if (stageType != -1 && getElapsedMs() < 500 && (raceStartTime == 0 || clock.time - raceStartTime < 1000)) {
            pushRegion(563065933005071L);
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
        String text = formatNumberText(highScores[track]);
        setText(getPageName(157));
        replacePlaceholder(textBuffer, 0, getPageName(199 + track));
        replacePlaceholder(textBuffer, 1, text);
        return textBuffer.toString();
    }

    public final void paintTrackRecordOpening() {
        showOverlay(trackRecordText(nearActorIndex), true);
    }

    public final void paintTrackRecordClosing() {
        showOverlay(trackRecordText(nearActorIndex), true);
    }

    public final void paintTrackRecordNew() {
        showOverlay(trackRecordText(nearActorIndex), true);
    }

    public final void paintTrackRecordBest() {
        showOverlay(trackRecordText(nearActorIndex), true);
    }

    public final void paintTrackRecordSaved() {
        showOverlay(trackRecordText(nearActorIndex), true);
    }

    public final void paintTrackRecordMessage() {
        showMessage(trackRecordText(nearActorIndex), true);
    }

    public final void paintTrackRecordDone() {
        showOverlay(trackRecordText(nearActorIndex), true);
    }

    public static void paintRaceCountdown() {
        drawRaceScreen();
        pushRegion(563065933005071L);
        // Clamps the seconds left to 0..3, and the frame is 3 - shown. With 2500 ms left this
        // gives frame 0, and with 500 ms frame 2. Java division truncates toward zero, so -500
        // still gives frame 2 and only -1000 or less reaches frame 3.
        int shown = maxInt(0, minInt(getRemainingMs() / 1000 + 1, 3));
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

    public static void paintMessageIfPaused() {
        if (isPaused()) {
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
            case 1: {
                return 3361885;
            }
            case 2: {
                return 4941946;
            }
            case 3: case 4: case 5: case 6: case 7: case 8: {
                return 1979458;
            }
            case 9: {
                return 4030120;
            }
            case 10: {
                return 3361885;
            }
            case 11: {
                return 6395235;
            }
            case 12: {
                return 4941946;
            }
            case 13: case 41: {
                return 2177609;
            }
            case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: {
                return 3361885;
            }
            case 22: case 23: case 24: case 25: case 35: case 36: {
                return 4941946;
            }
            case 26: case 27: case 28: case 29: case 30: case 31: {
                return 3361885;
            }
            case 32: case 33: case 34: {
                return 3361885;
            }
            case 37: case 38: {
                return 3361885;
            }
            case 39: case 40: case 43: case 44: case 45: case 46: {
                return 4941946;
            }
            case 42: case 59: {
                return 1979458;
            }
            case 47: case 48: case 49: case 50: {
                return 3361885;
            }
            case 51: case 52: case 53: case 54: {
                return 4941946;
            }
            case 55: case 56: case 57: case 58: {
                return 3361885;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Draws a 120x120-cell track map. With frameOnly set, only the frame is drawn on a full redraw.
     */
    private final void drawMiniMap(boolean frameOnly) {
        int offset = 0;
        // Always 1, so the map is 120 px square. Its origin is (236-120)/2 = 58 and (271-120)/2 =
        // 75, and markers are 3 px.
        int scale = minInt(1, 2);
        int sizeX = 120 * scale;
        int sizeY = 120 * scale;
        int originX = (236 - sizeX) / 2;
        int originY = (271 - sizeY) / 2;
        int markerSize = maxInt(scale, 3);
        pushRegion(563065933005071L);
        Graphics graphics = Main.graphics;
        // The border is 3 px of one colour with a 2 px inner band over it. Cells and racer markers
        // are repainted only on a full redraw.
        if (shouldRedraw()) {
            graphics.setColor(6259352);
            fillRect(Main.graphics, originX - 3, originY - 3, sizeX + 6, sizeY + 6);
            graphics.setColor(1979458);
            fillRect(Main.graphics, originX - 2, originY - 2, sizeX + 4, sizeY + 4);
            if (frameOnly) {
                // The early return closes the region first, keeping pushRegion and
                // popTransform balanced.
                popTransform();
                return;
            }

            for (int cellX = 0; cellX < 120; ++cellX) {
                for (int cellY = 0; cellY < 120; ++cellY) {
                    graphics.setColor(cellColor(tileAt(cellX, cellY)));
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

                fillRect(Main.graphics, originX + actors[i].tileX() * scale - markerSize / 2, originY + actors[i].tileY() * scale - markerSize / 2, markerSize, markerSize);
            }
        }

        int cellX = player.tileX();
        int cellY = player.tileY();
        // Blinks every 300 ms. The off phase repaints the cell's own colour, so the marker is
        // erased without a full redraw.
        if (getFrameTime() / 300 % 2 == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(cellColor(tileAt(cellX, cellY)));
        }

        fillRect(Main.graphics, originX + cellX * scale - markerSize / 2, originY + cellY * scale - markerSize / 2, markerSize, markerSize);
        popTransform();
    }

    public final void paintMiniMapFrame() {
        if (shouldRedraw()) {
            clearScreen();
            drawHudBar(false);
            renderMap(true);
            drawSoftKeys();
        }

        drawMiniMap(true);
    }

    public final void paintMiniMap() {
        if (shouldRedraw()) {
            clearScreen();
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


  // ---- Small helpers

  public static final void drawRect(Graphics g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  // The left soft key while paused resumes the game; handleSoftKey calls it only while isPaused.
  public static final void resumeFromSoftKey() {
    resumeGame();
  }

  // Every car on the map takes its turn at the wheel before the entities move: the player's
  // from the keys (state 0), the others' along their routes.
  public static void driveCars() {
    for (Cell entity = getFirstEntity(); entity != null; entity = entity.getNext()) {
      if (entity instanceof AiCar) {
        ((AiCar) entity).runState();
      }
    }
  }

  // Set by a trigger cell (overlay code 2) until showHint hands its hint to the state table.
  private static boolean hintPending;

  public static final void triggerCell(int x, int y) {
    hintPending = true;
  }

  // Whether the current state's table 4 has a row for code.
  public static boolean checkEvent(int code) {
    return getCommandEntry(code) != 0;
  }

  // Dispatches code 42 for a pending hint; true when the state table took it.
  public static boolean showHint() {
    if (!hintPending) {
      return false;
    }
    hintPending = false;
    return pressKey(42);
  }

  // A race has a result once handleWin or handleLoss has set roundResult (1 won, 2 lost).
  public static boolean hasResults() {
    return roundResult != 0;
  }

  // Clip 1 carries the race (0, 2 and 4 are the title, menu and results clips of showScreen);
  // playClip leaves a repeating clip that already plays alone.
  public static void updateSounds() {
    playClip(1);
  }

  // Forgets what the HUD drew last, so every field of it is drawn again.
  public static void resetHud() {
    lastLapsShown = -1;
    lastChargesShown = -1;
    lastPositionShown = -1;
    lastPrimaryShown = -1;
    lastSecondaryShown = -1;
  }

  // Starts the stage again as startStage did: the same rival (stageRival) and number of cars.
  public static void setupTrack(int stage) {
    startStage(stage, stageRival, -1, activeCount == 1, -1);
  }

  // Name of garage slot slot: the first car profile (table 16 row) built on that base model.
  public static String slotCarName(int slot) {
    for (int car = 0; car < 12; car++) {
      if (tableValue(16, car, 0) == slot) {
        return getPageName(182 + car);
      }
    }
    return null;
  }

  // The camera follows car when it is one of activePlayers, else the player.
  public static void followCar(AiCar car) {
    activeIndex = 0;
    for (int i = 0; i < activeCount; i++) {
      if (activePlayers[i] == car) {
        activeIndex = i;
      }
    }
    updateActiveView();
  }

  // The view jumps to the followed car instead of gliding there.
  public static void updateActiveView() {
    resetCameraLead();
    updateCamera();
  }
}
