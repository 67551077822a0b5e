package qualero;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.AiCar;
import unnamed.Board;
import unnamed.Board2;
import unnamed.CanvasHolder;
import unnamed.Cell;
import unnamed.Clock;

public class Main extends MIDlet implements PlayerListener, Runnable
{
  public static final void attachMidlet(Main midlet)
  {
    app = midlet;
    display = Display.getDisplay(midlet);
    canvas = new CanvasHolder();

    try
    {
      String debugGameLink;
      if (((debugGameLink = ((MIDlet)app).getAppProperty("GameLinkEnabled")).equals("true")) || (debugGameLink.equals("TRUE")))
      {
        debugMode2 = true;
      }
    }
    catch (Exception ex)
    {
    }
  }

  public static final long getViewport()
  {
    int depth;
    if ((depth = cellCount2) < 6)
    {
      return packRect(0, 0, 240, 320);
    }

    return packRect(cellData[(depth - 6)], cellData[(depth - 5)], cellData[(depth - 2)], cellData[(depth - 1)]);
  }

  public static final void drawPackedRect(long rect)
  {
    drawPackedRectAt(rect, 0, 0);
  }

  public static final void drawPackedRectAt(long rect, int offsetX, int offsetY) {
    int height = (int)rect & 0xFFFF;
    int width = (int)(rect >> 16) & 0xFFFF;
    int y = ((int)(rect >> 32) & 0xFFFF) - cameraY2;

    int x;

    pushRect((x = ((int)(rect >> 48) & 0xFFFF) - scrollY) + offsetX, y + offsetY, width, height, x, y);
  }

  // Restores the translation, clip and size saved by pushRect
  public static final void popTransform()
  {
    cellCount2 -= 2;

    int offsetY = cellData[(--cellCount2)];
    int offsetX = cellData[(--cellCount2)];
    int translateY = cellData[(--cellCount2)];
    int translateX = cellData[(--cellCount2)];
    screenHeight = cellData[(cellCount2 - 1)];
    screenWidth = cellData[(cellCount2 - 2)];
    graphics.translate(-translateX, -translateY);
    setClipRect(graphics, 0, 0, screenWidth, screenHeight);

    scrollY -= offsetX;
    cameraY2 -= offsetY;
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
      x = 0 + screenWidth;
    }
    else if ((anchor & 1) != 0)
    {
      x = 0 + screenWidth / 2;
    }

    if ((anchor & 32) != 0)
    {
      y = 0 + screenHeight;
    }
    else if ((anchor & 2) != 0)
    {
      y = 0 + screenHeight / 2;
    }
    else if ((anchor & 64) != 0)
    {
      y = 0 + getDescent(font);
    }

    return drawString(font, text, x, y, anchor);
  }

  // Packs x, y, width and height into 16-bit fields of one long
  public static final long packRect(int x, int y, int width, int height)
  {
    return (long)x << 48 | (long)y << 32 | width << 16 | height;
  }

  public static final int unpackMidWord(long rect)
  {
    return (int)(rect >> 16) & 0xFFFF;
  }

  public static final int unpackLowWord(long rect)
  {
    return (int)rect & 0xFFFF;
  }

  public static void paintFrame(Graphics g)
  {
    graphics = g;
    resetStack();

    if (isRunning())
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
    cellData[(cellCount2++)] = x;

    cellData[(cellCount2++)] = y;

    cellData[(cellCount2++)] = offsetX;

    cellData[(cellCount2++)] = offsetY;

    cellData[(cellCount2++)] = width;

    screenWidth = width;
    cellData[(cellCount2++)] = height;
    screenHeight = height;

    graphics.translate(x, y);
    clipRect(graphics, 0, 0, width, height);

    scrollY += offsetX;
    cameraY2 += offsetY;
  }

  private static final void resetStack()
  {
    cellCount2 = 0;
    scrollY = 0;
    cameraY2 = 0;

    cellData[(cellCount2++)] = 240;
    screenWidth = 240;
    cellData[(cellCount2++)] = 320;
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
      app.releasePlayer(currentPlayer);
      currentPlayer = null;
    }

    selectedIndex = -1;
    currentClip = -1;
  }

  public static final void playClip(int index)
  {
    if (getClip(index) == null)
    {
      return;
    }

    if (isRepeatingClip(index))
    {
      if (isCurrentClipPlaying(index))
      {
        return;
      }

      if ((currentClip != -1) && (clips[index] == clips[currentClip]) && (isCurrentClipPlaying(currentClip)) && (isRepeatingClip(currentClip)))
      {
        currentClip = index;
        return;
      }
    }

    stopCurrentClip();

    if (clipSwitchPending)
    {
      if (isCachedClip(index))
      {
        selectedIndex = index;
      }

      return;
    }

    currentClip = index;

    if (!shouldPlayClip(index))
    {
      return;
    }

    currentPlayer = app.getItem(index);
  }

  public static final int getVolume()
  {
    return gridWidthHint;
  }

  public static final void setVolume(int volume)
  {
    gridWidthHint = volume;

    if ((currentPlayer != null) && (isPlayerStarted(currentPlayer)))
    {
      applyVolume(currentPlayer);
    }
  }

  public static final boolean isRepeatingClip(int index)
  {
    if ((byteSlots[index] & 0x1) == 1)
    {
      return true;
    }

    return false;
  }

  public static final boolean isCachedClip(int index)
  {
    if ((byteSlots[index] & 0x2) != 0)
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
        gridWidthHint = gridHeightHint;
      }
      else
      {
        gridHeightHint = gridWidthHint;
        gridWidthHint = 0;
      }

      refreshClip();
    }
  }

  public static final boolean isAudioEnabled()
  {
    if (gridWidthHint > 0)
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
      slotFlags[slot] = -2;
    }

    InputStream resource;
    DataInputStream stream = null;

    try {
      if ((resource = ((Object)app).getClass().getResourceAsStream("/qualero/audio")) == null) {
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
          boolean cached = stream.readBoolean();

          int flags = stream.readUnsignedByte();

          byteSlots[slot] = (byte)(flags | (cached ? 2 : 0));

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

          slotFlags[slot] = parent;
        }
      }

      stream.close();
    }
    catch (Exception ex)
    {
    }

    audioReady = true;
  }

  public static final int countClipSlots()
  {
    int missing = 1;

    for (int slot = 0; slot < 11; slot++)
    {
      if (isClipLoadable(slot))
      {
        for (int other = slot + 1; other < 11; other++)
        {
          if ((slotFlags[other] != slot) || (clips[other] == null))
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
          if (slotFlags[other] == slot)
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
    if (input == null)
    {
      input = new DataInputStream(((Object)app).getClass().getResourceAsStream("/qualero/audio"));
      bytePos = 0;
      clipCursor = 0;
    }
  }

  public static final boolean loadNextClip()
  {
    if (clipCursor < 11)
    {
      try
      {
        if ((isClipLoadable(clipCursor)) && (clips[clipCursor] == null))
        {
          input.skipBytes(clipDataOffsets[clipCursor] - bytePos);

          int size = input.readUnsignedShort();

          clips[clipCursor] = app.readClipPlayer(clipCursor, input, size);

          bytePos = (clipDataOffsets[clipCursor] + 2 + size);

          stats[1] += 1;
        }

        clipCursor += 1;
      }
      catch (Exception ex)
      {
      }
    }

    if (clipCursor == 11)
    {
      closeClipStream();

      for (int slot = 10; slot >= 0; slot--) {
        if ((tableValue(7, slot, 0) & flagMask) == 0) {
          if (slotFlags[slot] == -1)
            clearClip(slot);
        }
        else if (slotFlags[slot] >= 0) {
          clips[slot] = clips[slotFlags[slot]];
        }
      }
      stats[1] += 1;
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
      clipSwitchPending = true;
      return;
    }

    int clip = currentClip;
    Object player = currentPlayer;

    stopCurrentClip();
    releaseClip(clip, player);

    if (clip != -1)
    {
      selectedIndex = clip;
    }

    clipSwitchPending = true;
  }

  public static final void resumeClip()
  {
    if (!audioReady)
    {
      clipSwitchPending = false;
      return;
    }

    if (!clipSwitchPending)
    {
      suspendClip();
    }

    app.loadPendingClip();

    clipSwitchPending = false;

    if (selectedIndex != -1)
    {
      playClip(selectedIndex);
    }

    selectedIndex = -1;
  }

  public static final void refreshClip()
  {
    if (currentClip == -1)
    {
      return;
    }

    if (shouldPlayClip(currentClip))
    {
      if (isCachedClip(currentClip))
      {
        int clip = currentClip;

        stopCurrentClip();
        playClip(clip);
      }
    }
    else if (currentPlayer != null)
    {
      stopPlayer(currentPlayer);
      app.releasePlayer(currentPlayer);
      currentPlayer = null;
    }
  }

  private static boolean isClipLoadable(int index) {
    if (slotFlags[index] == -1) {
      if ((tableValue(7, index, 0) & flagMask) != 0) {
        return true;
      }
      for (int other = index + 1; other < 11; other++) {
        if ((slotFlags[other] == index) && ((tableValue(7, other, 0) & flagMask) != 0)) {
          return true;
        }
      }
    }
    return false;
  }

  private static void closeClipStream() {
    if (input != null) {
      try {
        input.close();
      } catch (Exception e) {}
      input = null;
    }
  }

  private static final boolean isCurrentClipPlaying(int index) {
    if ((currentClip == index) && (currentPlayer != null))
    {
      if (isCachedClip(index)) {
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

    if (isRepeatingClip(index))
    {
      return playWhenPlayable;
    }

    return flagDirty;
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

  public final Object getItem(int index)
  {
    Player player;

    if ((player = createPlayer(index)) != null)
    {
      try
      {
        isTimed = isCachedClip(index);
        player.start();

        if (isTimed)
        {
          long duration = player.getDuration() / 1000L;

          engine = new Board2(app);

          timer.schedule(engine, duration);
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

  public final void releasePlayer(Object o)
  {
    Player player;
    (player = (Player)o).removePlayerListener(this);

    if (isTimed) {
      engine.cancel();

      engine = null;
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
      if ((parent = slotFlags[index]) == -1) {
        parent = index;
      }

      clearClip(parent);

      int other = parent + 1;

      while (other < 11) {
        if (slotFlags[other] == parent) {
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
    if (selectedIndex == -1) {
      return;
    }

    InputStream resource;
    DataInputStream stream = null;

    try {
      if ((resource = ((Object)app).getClass().getResourceAsStream("/qualero/audio")) == null) {
        return;
      }
      stream = new DataInputStream(resource);

      int index;

      if ((index = slotFlags[selectedIndex]) == -1) {
        index = selectedIndex;
      }

      stream.skipBytes(clipDataOffsets[index]);

      int size = stream.readUnsignedShort();

      clips[index] = readClipPlayer(index, stream, size);

      int other = 10;
      while (other > index) {
        if ((slotFlags[other] == index) && ((tableValue(7, other, 0) & flagMask) != 0)) {
          clips[other] = clips[index];
        }
        other--;
      }

      if ((tableValue(7, index, 0) & flagMask) == 0) {
        clearClip(index);
      }

      stream.close();
    }
    catch (Exception ex)
    {
      return;
    }

    if (!isCachedClip(selectedIndex)) {
      selectedIndex = -1;
    }
  }

  public static boolean isPlayerStarted(Object o)
  {
    if (((Player)o).getState() == 400)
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

  public static int frameRate = 60;

  public static CanvasHolder canvas;

  public static Display display;

  public static Main app;

  public static final Object lock = new Object();

  public static boolean debugMode2 = false;

  public static Graphics graphics;

  public static int screenWidth;

  public static int screenHeight;

  public static int scrollY;

  public static int cameraY2;

  private static int[] cellData = new int[72];

  private static int cellCount2;

  public static final int[] clipDataOffsets = new int[11];

  public static final Object[] clips = new Object[11];

  public static final int[] slotFlags = new int[11];

  public static int selectedIndex = -1;

  private static final byte[] byteSlots = new byte[11];

  private static boolean playWhenPlayable = true;

  private static boolean flagDirty = true;

  private static int currentClip = -1;

  private static Object currentPlayer;

  private static boolean audioReady;

  private static boolean clipSwitchPending;

  private static int gridWidthHint = 3;

  private static int gridHeightHint = 3;

  private Board2 engine;

  private Timer timer;

  private boolean isTimed;

  public static final String[] strings = new String[228];

  private static final int[] lapTimes = new int[228];

  public static final int[] labelWidths = new int[91];

  public static int[] stats;

  public static final byte[] packedData;

  public static DataInputStream input;

  public static int flagMask;

  public static int clipCursor;

  public static int bytePos;

  public static int mapHeight2;

  public static int mapOffset;

  private static boolean inputLocked;

  private static boolean menuOpen;

  private static boolean redrawPending;

  private static boolean skipFrame;

  private static long lastTime;

  private static boolean hasImages;

  private static boolean dirty;

  private static byte[][] frameBuffersA;

  private static byte[][] frameBuffersB;

  private static byte[][] frameBuffersC;

  private static int frameCount;

  private static Image[] images;

  private static byte[] imageData;

  private static int imageCount;

  private static boolean firstImage;

  private static int blockType;

  private static int blockWidth;

  private static int blockHeight;

  private static int cursorA;

  private static byte[] backup;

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

  private static int lifeCount;

  private static int savedFrame;

  public static int[][] colorTable;

  public static int[] colorIndex;

  private static int[] columnHeights;

  private static int rowCount;

  public String label;

  public int labelId;

  private static int colCount2;

  private static int cellWidth;

  private static int cellHeight;

  private static int gridOffset;

  private static final Board[] effects;

  private static short[] shortBuffer;

  private static char charCode;

  private static int cellCount3;

  public static int[] cellLayout;

  public static int gameTime;

  public static int bestTime;

  public static int clipX;

  public static int clipY;

  public static int clipWidth;

  public static int clipHeight;

  public static int bestTime2;

  private static Thread[] clockSpot;

  private static Image[] imageCache;

  private static int imageCacheSize;

  private static int totalDistance;

  public static int cellCount;

  public static volatile int appState;

  private static boolean actionPressed;

  private static long[] timestamps;

  private static int[] intTable;

  private static final Clock defaultLook;

  private static int currentScene;

  private static int indexB;

  private static int[] arrayA;

  private static int[] arrayB;

  private static int coinCount;

  private static int levelCost;

  private static int bonusCount3;

  private static int frameTime;

  private static boolean rightPressed;

  private static boolean upPressed;

  private static boolean drawnLastFrame;

  private static Board activeBoard;

  private static int boardSize;

  private static int boardIndex;

  private static boolean flagA;

  private static boolean finished;

  private static boolean flagC;

  private static boolean cursorVisible;

  private static int cursorStep;

  private static int[] slotValues;

  private static Cell activeSprite;

  private static boolean spriteVisible;

  public static int mapWidth;

  public static int mapHeight;

  private static byte[] mapBuffer;

  private static Cell[] sprites;

  private static byte mapLayer;

  private static int mapLayerIndex;

  private static Image backBuffer;

  private static Graphics backGraphics;

  private static int loadIndex;

  private static int funds;

  private static boolean flagCache;

  private static boolean redrawAll;

  private static boolean[] dirtyCells;

  private static boolean cellDirty;

  private static String cachedNumber;

  private static int cachedNumberKey;

  private static String cachedTimeText;

  private static int cachedTimeKey;

  private static String cachedClockText;

  private static int cachedClockKey;

  public static boolean raceRunning;

  public static AiCar player;

  public static boolean resultsShown;

  public static long elapsedTicks;

  public static int activeIndex;

  public static int frameCounter;

  public static String statusMessage;

  private static int messageTimer;

  public static StringBuffer textBuffer;

  public static boolean debugView;

  private static int textX;

  private static int textY;

  public static final Clock clock;

  private static byte[] saveBuffer;

  private static int[] recordTimes;

  private static int[] recordLaps;

  private static int selectedRecord;

  public static int cursorX;

  public static AiCar[] dialogs;

  public static boolean dialogOpen;

  public static int levelIndex;

  public static AiCar[] bonusLevels;

  private static boolean[] flagArray;

  public static int reserveCount;

  private static final byte[] boardCells;

  private static boolean boardLoaded;

  private static byte[] trackData;

  private static int[] trackOffsets;

  public static int elapsedSeconds;

  public static int centerX;

  public static int centerY;

  private static long cursorPosition;

  public boolean finishedFlag;

  private static int[] costs;

  private static boolean[] itemsOwned;

  private static boolean[] itemsEquipped;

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

  public static byte raceMode;

  public static int cursor;

  public static byte[] scoreCars;

  public static int[] highScores;

  public static int carIndex;

  private static byte[] nameBuffer;

  public static final int[] offsetTable;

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

  public static byte[] trackSelection;

  public static byte[] carSelection;

  public static int creditsBase;

  public static int bestStreak;

  public static int cursorTop;

  public static int colCount;

  public static int stage;

  public static int cameraMode;

  public static int lastMillis;

  public static int dirtyCount;

  public static int bonusTimer;

  public static boolean bonusFlag;

  public static boolean debugMode;

  private static int creditsIndex;

  private static int credits;

  private static String creditsText;

  private static String scoreText;

  public static boolean creditsShown;

  private static int hudX;

  private static int hudY;

  private static int hudWidth;

  private static int hudHeight;

  private static int hudColor;

  public static int cameraX;

  public static int cameraY;

  public static int tempo;

  public static int ammo;

  public static int firstCol;

  public static int frameIndex;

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

  private static int sceneState;

  private static boolean sceneReady;

  private static Graphics3D graphics3D;

  private static World mainWorld;

  private static World backWorld;

  private static Background background;

  private static Camera[] cameras;

  private static Group[] carRoots;

  private static Group[] wheelGroups;

  private static Group[] bodyGroups;

  private static Group[][] boneGroups;

  private static Group[][] frontWheels;

  private static Group[][] rearWheels;

  private static Group[] carNodes;

  private static int viewIndex;

  private static int viewTarget;

  private static int errorState;

  private static int renderWidth;

  private static int renderHeight;

  private static int renderFrame;

  private static boolean carInScene;

  private static String[] carNames;

  private static char[] charBuffer;

  private static byte[] headerBytes;

  private static byte[] footerBytes;

  private static int scrollOffset;

  private static int scrollSpeed;

  private static int scrollTarget;

  private static int scrollMin;

  private static int scrollMax;

  public static int bitSet;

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
      labelWidths[(degree + 1)] = (int)(sin >> 8);
    }

    stats = new int[2];

    packedData = new byte[32078];

    hasImages = false;

    frameBuffersA = new byte[288][];

    fontInfo = new byte[3][];
    fonts = new Font[3];

    fontIndex = -1;
    bonusPoints = -1;

    effects = new Board[5];

    shortBuffer = new short[20];

    clockSpot = new Thread[16];

    appState = 0;

    timestamps = new long[103];
    intTable = new int[103];

    defaultLook = new Clock(null);

    currentScene = 0;
    indexB = -1;

    arrayA = new int[6];
    arrayB = new int[16];

    bonusCount3 = Integer.MAX_VALUE;

    cursorVisible = false;
    cursorStep = -128;

    slotValues = new int[103];

    mapBuffer = new byte[14400];
    sprites = new Cell[128];

    backBuffer = null;
    backGraphics = null;

    loadIndex = 0;
    funds = 0;

    flagCache = false;
    redrawAll = true;

    dirtyCells = new boolean[90];

    cachedNumberKey = -1;
    cachedTimeKey = -1;
    cachedClockKey = -1;

    textBuffer = new StringBuffer(50);

    clock = new Clock(getGameTimer());

    selectedRecord = -1;

    dialogs = new AiCar[3];

    bonusLevels = new AiCar[5];

    flagArray = new boolean[5];

    boardCells = new byte[14400];

    boardLoaded = false;

    costs = new int[12];

    itemsOwned = new boolean[12];
    itemsEquipped = new boolean[12];

    actors = new AiCar[9];

    buttonXs = new int[9];
    buttonYs = new int[9];

    buttonsReady = false;
    currentLevel = -1;

    colorTable2 = new int[]{};
    animTable = new int[]{};
    bonusRatio = new int[]{};

    scoreCars = new byte[5];
    highScores = new int[5];

    nameBuffer = new byte[32];

    offsetTable = new int[]{};

    chainCount = -1;
    difficulty = 0;

    trackSelection = new byte[3];
    carSelection = new byte[5];

    bonusData = new byte[90];

    cellFlags = new byte[14400];

    cameras = new Camera[4];

    carRoots = new Group[4];

    wheelGroups = new Group[4];
    bodyGroups = new Group[4];
    boneGroups = new Group[4][2];
    frontWheels = new Group[4][2];
    rearWheels = new Group[4][2];
    carNodes = new Group[4];

    carNames = new String[6];
    charBuffer = new char[3];

    headerBytes = stringToBytes("");
    footerBytes = stringToBytes("");
  }
}
