package qualero;
import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.AiCar;
import unnamed.Board2;
import unnamed.Cell;
import unnamed.Clock;

public class Main extends MIDlet implements PlayerListener, Runnable {
  public static int frameRate = 60;
  public static Main instance;
  public static final Object lock = new Object();
  public static Graphics graphics;
  public static int gameState;
  public static int screenState;
  public static int keyState;
  private static int[] scratchTable = new int[72];
  private static int scratchSize;
  public static final int[] slotSizes = new int[11];
  public static final Object[] slotObjects = new Object[11];
  public static int currentSlot = -1;
  private static final byte[] slotFlags = new byte[11];
  private static boolean soundEnabled = true;
  private static boolean vibrationEnabled = true;
  private static int pendingSlot = -1;
  private static Object pendingObject;
  private static boolean paused;
  private static boolean interrupted;
  private static int volume = 3;
  private static int savedVolume = 3;
  private Board2 board;
  private Timer timer;
  private boolean running;
  private static final int[] textOffsets = new int[228];
  public static final int[] imageOffsets = new int[91];
  public static int[] imageSizes;
  public static final byte[] resourceData;
  public static DataInputStream input;
  public static int canvasWidth;
  public static int canvasHeight;
  public static int centerX;
  public static int centerY;
  public static int viewTop;
  private static boolean loaded;
  private static boolean initialized;
  private static boolean hidden;
  private static boolean exiting;
  private static long lastTick;
  private static boolean repaintPending;
  private static boolean fullRepaint;
  private static byte[][] imageBytes;
  private static byte[][] soundBytes;
  private static byte[][] textBytes;
  private static int imageCount;
  private static Image[] images;
  private static byte[] imageFlags;
  private static int loadedGroup;
  public static String message;
  public static int messageTimer;
  public static int[][] tables;
  public static int[] tableOffsets;
  public String title;
  public static int modeIndex;
  public static int selectedCar;
  public static int scrollX;
  public static int scrollY;
  public static int levelWidth;
  public static int levelHeight;
  public static boolean playerPlaced;
  public static AiCar player;
  public static long cameraLead;
  public static int followIndex;
  public static StringBuffer textBuffer;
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
  public static int markerStep;
  public static AiCar[] vehicles;
  private static boolean[] vehicleActive;
  public static int vehicleCount;
  private static final byte[] cells;
  private static boolean levelLoaded;
  private static byte[] spawnData;
  private static int[] spawnOffsets;
  public static int hudMode;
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
  public static int selectedActor;
  public static String[] actorLabels;
  public static int[] actorLabelOffsets;
  public static final int[] layoutX;
  public static final int[] layoutY;
  public static final int[] layoutColors;
  public static int menuX;
  public static int menuY;
  public static int menuSelection;
  public static byte menuPhase;
  public static int menuScroll;
  public static final int[] colorTable;
  public static AiCar[] followTargets;
  public static Cell[] spawnEntities;
  public static int maxSpawns;
  public static int currentTrack;
  public static int raceResult;
  public static int raceLaps;
  public static int currentLap;
  public static int startTime;
  public static int raceMode;
  public static int raceStage;
  public static boolean demoMode;
  public static int loopCount;
  public static byte[] saveData;
  private static int loadStep;
  public static int frameCount;

  /**
   * Adds random values of at least 268435455 until the seed reaches 1073741823. randomShift then
   * starts from the clock's tick count.
   */
  private static final void seedTimer() {
    do {
      int v;
      if ((v = randomInt(Integer.MAX_VALUE)) < 268435455) {
        v = 268435455;
      }

      if (randomSeed == 0) {
        randomSeed = v;
      } else {
        randomSeed += v;
      }
    } while (randomSeed < 1073741823);

    randomShift = clock.ticks;
  }

  public static void stopRandom() {
    clock.stop();
  }

  public static void startRandom() {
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
    return pack(24576 + 49152 * x, 24576 + 49152 * y);
  }

  /**
   * Offsets scale one cell by offset/100, so 50 moves the car about half a cell.
   */
  public static final void placeAt(
      AiCar car, int x, int y, int direction, int xOffset, int yOffset) {
    long position = cellCenter(x, y);
    if (yOffset != 0 || xOffset != 0) {
      position =
          addVec(
              position,
              pack(fixedMul(49152, fixedDiv(xOffset, 100)), fixedMul(49152, fixedDiv(yOffset, 100))));
    }

    car.setPosition(position);
    car.setTarget(x, y, direction);
    car.respawn(directionAngle(direction));
  }

  /**
   * Takes yOffset before xOffset, the reverse of placeAt. Only the first call after a level reset
   * places the player.
   */
  public static final void placePlayer(int x, int y, int direction, int yOffset, int xOffset) {
    if (!playerPlaced) {
      placeAt(player, x, y, direction, xOffset, yOffset);
      playerPlaced = true;
      updateScore();
    }
  }

  /**
   * Shifts the seed right by a rotating 0..25 bits on each call, so consecutive calls read
   * different bit windows of the same seed. n must not be zero.
   */
  public static final int randomBelow(int n) {
    return (randomSeed >> randomShift++ % 26) % n;
  }

  public static boolean isDemoMode() {
    return demoMode;
  }

  // Reads the route table: size, route count, then per route its id, entry count and entries
  // of three bytes, a length byte and that many data bytes.
  public static final int parseRoutes(int p) {
    int size;
    routeData = new byte[size = resourceData[p++] << 8 & 0xff00 | resourceData[p++] & 0xff];
    byte count;
    routeOffsets = new int[count = resourceData[p++]];
    int start = p;
    for (int i = 0; i < count; i++) {
      byte id = resourceData[p++];
      routeOffsets[id] = p - 1 - start;

      byte entries;
      if ((entries = resourceData[p++]) > maxRouteEntries) {
        maxRouteEntries = entries;
      }

      for (int j = 0; j < entries; j++) {
        p += 3;
        byte length = resourceData[p++];
        p += length;
      }
    }

    routeEntryOffsets = new int[maxRouteEntries];
    System.arraycopy(resourceData, start, routeData, 0, size - 1);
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
          new AiCar(instance, 5, 1, 9 + i, tableValue(17, i, 0));
    }
  }

  public static final void showMarkers() {
    if (!markersShown) {
      for (int i = 0; i <= 2; i++) {
        markers[i].setVisible(false);
        markers[i].setCell(0, 0);
        markers[i].respawn(0);
      }

      markerStep = 0;
      markersShown = true;
    }
  }

  public static final void hideMarkers() {
    if (markersShown) {
      for (int i = 0; i <= 2; i++) {
        markers[i].release();
      }

      markerStep = 0;
      markersShown = false;
    }
  }

  public static final void createVehicles() {
    for (int i = 0; i < 5; i++) {
      vehicles[i] =
          new AiCar(instance, 7, 3, 13, 0);
      vehicleActive[i] = false;
    }

    vehicleCount = 0;
  }

  public static final void clearVehicleTiles() {
    for (int y = 0; y < levelHeight; y++) {
      for (int x = 0; x < levelWidth; x++) {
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
        vehicles[i].release();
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
        vehicles[i].release();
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
      return paletteIndex((x * 37 + y * 19) % 5);
    }

    return 0;
  }

  /**
   * Hash values 4..6 are used as the type directly; 0..3 go through spriteIndex.
   */
  public static final int vehicleType(int x, int y) {
    int hash;
    int type;
    if ((type = (hash = y * 19 + x * 37) % 7) >= 4) {
      return type;
    }

    return spriteIndex(type);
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
        vehicles[i].setLook(type, variant);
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
    int flag = (layer = layerAt(x, y)) & 0x40;
    setLayerAt(x, y, (byte) ((layer & 0x3f) + delta | flag));
  }

  /**
   * On the first call this parses the level resource: width byte, height byte, the layer grid, the
   * cell grid, the spawn table (three bytes per spawn: x, y, direction), then the routes. Later
   * calls skip parsing and only restore the cells and vehicle tiles. The player always starts at
   * spawn group 12, index 0.
   */
  public static final void loadLevel(boolean withPlayer) {
    if (!levelLoaded) {
      loadResource("/qualero/levels", 0, false);
      levelWidth = resourceData[0];
      levelHeight = resourceData[1];
      int p = readCells(readLayer(2));
      int size;
      spawnData = new byte[size = resourceData[p++] << 8 & 0xff00 | resourceData[p++] & 0xff];
      byte count;
      spawnOffsets = new int[count = resourceData[p++]];
      int start = p;
      for (int i = 0; i < count; i++) {
        byte id = resourceData[p++];
        spawnOffsets[id] = p - 1 - start;
        byte entries = resourceData[p++];
        p += entries * 3;
        if (entries > maxSpawns) {
          maxSpawns = entries;
        }
      }

      System.arraycopy(resourceData, start, spawnData, 0, size);
      spawnEntities = new Cell[maxSpawns];
      parseRoutes(p);
      prepareLevel();
      levelLoaded = true;
      resetLevel(false);
    } else {
      resetLevel(true);
    }

    if (withPlayer) {
      placePlayer(spawnX(12, 0), spawnY(12, 0), spawnDirection(12, 0), 0, 0);
      player.resetState();
    }

    rebuildView();
    System.gc();
  }

  public static final int spawnCount(int group) {
    return spawnData[spawnOffsets[group] + 1];
  }

  public static final int spawnX(int group, int index) {
    return spawnData[spawnOffsets[group] + 2 + index * 3 + 0];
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
      for (int i = levelWidth * levelHeight - 1; i >= 0; i--) {
        cells[i] = (byte) (cells[i] & 0x7f);
      }

      clearVehicleTiles();
    }

    resetEntities();
    hideMarkers();
    clearVehicles();
    resetHud();
    playerPlaced = false;
  }

  public static final int tileAt(int x, int y) {
    return layerAt(x, y) & 0x3f;
  }

  public static final byte cellAt(int x, int y) {
    return cells[x + y * levelWidth];
  }

  public static final void destroyCell(int x, int y, long value) {
    int index = x + y * levelWidth;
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
        Cell.spawnEffect(instance, 16, tilePosition(x, y), value);
        return;
      default:
        effect = 13;
        break;
    }

    if (effect != 0) {
      Cell.spawnEffect(instance, effect, tilePosition(x, y));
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
    int index = x + y * levelWidth;
    byte type;
    if ((type = cells[index]) == 1 || type >= 20 && type <= 41) {
      cells[index] = (byte) (cells[index] | 0xffffff80);
      destroyNeighbors(x, y);
      Cell.spawnEffect(instance, 17, tilePosition(x, y));
    }
  }

  /**
   * Converts cells to fixed point; a width of 20 gives 983040.
   */
  public static final int toFixedPoint(int gv) {
    return gv * 49152;
  }

  private static final int readLayer(int p) {
    for (int y = 0; y < levelHeight; y++) {
      for (int x = 0; x < levelWidth; x++) {
        setLayerAt(x, y, resourceData[p]);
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
    for (int y = 0; y < levelHeight; y++) {
      for (int x = 0; x < levelWidth; x++) {
        byte b = resourceData[p];
        cells[x + y * levelWidth] = b;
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
    int oldCellX = (toPixels(xOf(cameraPosition)) - 118) / 32;
    int oldCellY = (toPixels(yOf(cameraPosition)) - 135) / 32;

    int tx = xOf(target);
    int ty = yOf(target);
    int clampedX = clamp(tx, viewHalfWidth, toFixedPoint(levelWidth) - viewHalfWidth);
    int clampedY = clamp(ty, viewHalfHeight, toFixedPoint(levelHeight) - viewHalfHeight);
    long position;
    if ((position = pack(clampedX, clampedY)) == cameraPosition) {
      return;
    }

    cameraPosition = position;
    if (oldCellX != (toPixels(clampedX) - 118) / 32 || oldCellY != (toPixels(clampedY) - 135) / 32) {
      repaintViewport();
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
  public static void advanceClock() {
    if (player.velocity != 0L) {
      triggerEvent(54);
    }

    cameraLead = mulVec(cameraLead, 9);
    cameraLead = divVec(cameraLead, 10);
    updateScore();
    if (abs(xOf(cameraLead)) < 300 && abs(yOf(cameraLead)) < 300) {
      triggerEvent(54);
    }
  }

  /**
   * The lead is the average of the target's velocity and the previous lead, and the camera aims
   * four leads ahead. It falls back to the player when no follow target is set.
   */
  public static final void updateScore() {
    Cell target;
    if ((target = followTargets[followIndex]) == null) {
      target = player;
    }

    cameraLead = divVec(addVec(target.velocity, cameraLead), 2);
    moveCamera(addVec(target.position, mulVec(cameraLead, 4)));
  }

  public static String modeName() {
    return getText(118 + modeIndex);
  }

  public static String modeDescription() {
    return getText(122 + modeIndex);
  }

  public static int modeCount() {
    return 4;
  }

  public static String modeNameAt(int mode) {
    return getText(118 + mode);
  }

  public final void requestRedraw2() {
    redrawRequested = true;
  }

  public static String infoText(int infoPage) {
    return getText(178 + infoPage);
  }

  public static final int writeBestTimes(byte[] data, int p) {
    for (int i = 0; i < 12; i++) {
      p = writeInt(data, p, bestTimes[i]);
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
    if (bestTimes[currentTrack] != 0 && bestTimes[currentTrack] < player.raceTime - startTime) {
      return false;
    }

    return true;
  }

  public static final void storeBestTime() {
    bestTimes[currentTrack] = player.raceTime - startTime;
  }

  public static final String bestTimeText(int track) {
    if (bestTimes[track] == 0) {
      return getText(212);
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
  public static final void resetProgress() {
    for (int i = 0; i < 12; i++) {
      carsUnlocked[i] = false;
    }

    if (resolveCar(0) == 0) {
      carsUnlocked[0] = true;
    }

    if (resolveCar(3) == 3) {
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
    if (raceResult == 2) {
      beginFormat(getText(150));
      fillPlaceholder(textBuffer, 0, "");
      return textBuffer.toString();
    }

    String best = bestTimeText(currentTrack);
    String time = formatTime(player.raceTime - startTime);
    beginFormat(getText(158));
    fillPlaceholder(textBuffer, 0, time);
    fillPlaceholder(textBuffer, 1, best);
    return textBuffer.toString();
  }

  public static boolean isCarUnlocked(int i) {
    return carsUnlocked[i];
  }

  public static boolean isTrackUnlocked(int i) {
    return tracksUnlocked[i];
  }

  public static void unlockCar(int i) {
    if (resolveCar(i) == i) {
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
      if (carsUnlocked[i] && resolveCar(i) == i) {
        count++;
      }
    }

    return count;
  }

  public static String carName(int i) {
    return getText(182 + unlockedCarAt(i));
  }

  /**
   * Counts only unlocked cars that resolveCar maps to themselves. For example, with cars 0, 3 and
   * 5 counted, i = 2 returns 5. An i out of range returns 0.
   */
  public static final int unlockedCarAt(int i) {
    int index = -1;

    for (int j = 0; j < 12; j++) {
      // The ++index is evaluated only for counted cars, because of short-circuiting.
      if (carsUnlocked[j] && resolveCar(j) == j && ++index == i) {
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
    return getText(166 + tableValue(14, unlockedTrackAt(i), 0));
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
      int car = resolveCar(tableValue(12, i, 2));
      actors[i] =
          new AiCar(instance, 1, 3, i, spriteIndex(tableValue(16, car, 0)));
      actors[i].setModel(car, tableValue(16, car, 7), 0);
    }

    for (int i = 5; i <= 7; i++) {
      actors[i] =
          new AiCar(instance, 3, 3, i, spriteIndex(tableValue(13, i - 5, 0)));
    }

    actors[8] =
        new AiCar(instance, 4, 2, 8, -1);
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
                imageWidth(61 + 5 * tableValue(16, resolveCar(tableValue(12, i, 2)), 0)) / 2;
            textId = 199 + i;
          } else if (i >= 5 && i <= 7) {
            actorLabelOffsets[i] -= imageWidth(61 + 5 * spriteIndex(tableValue(13, i - 5, 0))) / 2;
            textId = 204;
          } else {
            actorLabelOffsets[i] -= imageWidth(143) / 2;
            textId = 205;
          }

          beginFormat(getText(147));
          fillPlaceholder(textBuffer, 0, getText(textId));
          actorLabels[i] = textBuffer.toString();
        }
      }

      for (int i = 0; i < actors.length; i++) {
        if (i >= 0 && i <= 4) {
          int car = resolveCar(tableValue(12, i, 2));
          actors[i].setModel(car, tableValue(16, car, 7), 0);
          actors[i].configure(1, 3, i, spriteIndex(tableValue(16, car, 0)));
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

          actors[i].setTarget(actorX[i], actorY[i], direction);
          actors[i].respawn(directionAngle(direction));
        }
      }

      actorsPlaced = true;
    }
  }
}
