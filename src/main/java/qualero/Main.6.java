package qualero;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.Board;
import unnamed.AiCar;
import unnamed.Clock;
import unnamed.Cell;

public class Main extends MIDlet implements PlayerListener, Runnable {
  public static int updateInterval = 60;
  public static Main instance;
  public static final Object lock = new Object();
  public static boolean secretCommandEnabled = false;
  public static Graphics graphics;
  public static int canvasWidth;
  public static int canvasHeight;
  public static int frameCount;
  private static int[] resourceOffsets = new int[72];
  public static final int[] optionValues = new int[11];
  public static int selectedIndex = -1;
  private static final byte[] optionFlags = new byte[11];
  private static boolean soundEnabled = true;
  private static boolean vibrationEnabled = true;
  private static int pendingTrack = -1;
  private static boolean paused;
  private static int lives = 3;
  public static final String[] strings = new String[228];
  public static final int[] numberTable = new int[91];
  public static int[] tableData;
  public static final byte[] byteData;
  public static DataInputStream input;
  public static int loadProgress;
  private static Image[] images;
  private static int imageCount;
  private static int loadStep;
  public static int[][] tables;
  public String appName;
  public int appState;
  public static int[] scores;
  public static int score;
  public static int bestScore;
  public static int position;
  public static int totalLaps;
  public static int bonus;
  // per state: bit n set means command n belongs to that state
  private static long[] commandMasks;
  private static int[] listSelection;
  private static final Clock stateClock;
  private static int currentState;
  private static int[] softkeyCommands;
  private static int[] listCommands;
  private static int listCommandCount;
  private static int stateStartTime;
  private static int stateTimeout;
  private static int stateTime;
  private static Board stateMenu;
  private static int itemCount;
  private static int itemIndex;
  private static boolean exitActionDone;
  private static boolean secondaryActionDone;
  private static boolean actionsArmed;
  private static boolean commandsLocked;
  private static int lastMenuCommand;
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
  public static AiCar player;
  public static boolean raceCompleted;
  public static int viewMode;
  public static int frameCounter;
  public static String message;
  private static int messageTime;
  public static StringBuffer textBuffer;
  public static boolean hudVisible;
  private static int randomValue;
  public static final Clock gameClock;
  private static int[] checkpoints;
  public static int trackIndex;
  public static AiCar[] opponents;
  public static boolean raceStarted;
  public static int opponentCount;
  public static AiCar[] racers;
  public static int cameraX;
  public static int cameraY;
  public static int halfViewWidth;
  public static int halfViewHeight;
  public boolean started;
  public static boolean tutorialActive;
  public static byte difficulty;
  public static int raceTimer;
  public static int[] raceStates;
  public static int carType;
  public static int finishPosition;
  public static byte[] saveData;
  public static byte[] settingsData;
  public static int raceTime;
  public static int bestLapTime;
  public static int lapTime;
  public static int totalTime;
  public static int currentLap;
  public static int raceStartTime;
  public static int lapStartTime;
  public static int lastCheckpointTime;
  public static int pauseTime;
  public static boolean boostActive;
  public static boolean brakeActive;
  public static boolean nitroActive;
  public static int money;
  public static int prize;
  public static int upgradeLevel;
  public static int engineLevel;
  public static int tyreLevel;
  public static int armorLevel;
  public static int speed;
  public static int maxSpeed;
  public static int acceleration;
  public static int handling;
  public static int damage;
  public static int fuel;
  public static int distance;
  public static byte[] replayData;
  private static int replayIndex;
  private static boolean replaying;
  public static int replayLength;

  public static final void updateState() {
    // Command 49 is issued once the state time reaches the limit set in startStateTimer.
    if (stateTime >= stateTimeout) {
      executeCommand(49);
    }
    int actions;
    // Column 0 of a state's row in table 0 packs four action bytes. Bits 0-7 run on every update,
    // 8-15 on leave, 16-23 on enter, and the top byte runs once as the exit action.
    runAction((actions = getTableValue(0, currentState, 0)) & 0xff);
    if (actionsArmed) {
      if (!exitActionDone) {
        exitActionDone = true;
        // The unsigned shift makes the top byte come out as 0 to 255.
        runAction(actions >>> 24);
      }
      if (!secondaryActionDone) {
        secondaryActionDone = true;
        runSecondaryAction(getTableValue(0, currentState, 1) >> 8 & 0xff);
      }
    }
    if (stateMenu != null) {
      stateMenu.update();
      checkMenuCommand();
    }
  }

  private static void checkMenuCommand() {
    if (stateMenu != null) {
      int command = stateMenu.getSelectedCommand();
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
        showCommands(true);
      }
    }
  }

  public static final void refreshCommands() {
    if (!commandsLocked) {
      // Rebuilding is skipped while commands are locked, or when the shown commands already match
      // the mask and conditions.
      if (!commandsChanged()) {
        return;
      }
      clearCommands();
      addCommands();
      showCommands(true);
    }
  }

  private static final void enterState() {
    exitActionDone = false;
    actionsArmed = false;
    secondaryActionDone = false;
    runAction(getTableValue(0, currentState, 0) >> 16 & 0xff);
    int menuType;
    if ((menuType = getTableValue(0, currentState, 2) & 0xff) == 1) {
      stateMenu = createStateMenu();
    } else if (menuType == 2) {
      itemCount = getItemCount();
      itemIndex = getItemIndex();
      // Clamps a stale item index; with no items it becomes -1.
      if (itemIndex >= itemCount) {
        itemIndex = itemCount - 1;
        setItemIndex(itemIndex);
      }
    }
    addCommands();
    startStateTimer();
  }

  private static final void leaveState() {
    int actions = getTableValue(0, currentState, 0);
    // The exit action runs at most once per visit, here only if updateState has not already run
    // it.
    if (!exitActionDone) {
      runAction(actions >>> 24);
      exitActionDone = true;
    }
    runAction(actions >> 8 & 0xff);
    if (stateMenu != null) {
      Board.closeAll();
    }
    stateMenu = null;
    itemCount = 0;
    itemIndex = 0;
    clearCommands();
  }

  // rows of table 4 are keyed by state in the low half and command in the high half
  private static final int findCommandRow(int command) {
    // For example, state 6 and command 3 give 6 | 3 << 16 = 196614.
    int key = currentState | command << 16;
    int rows = getTableRowCount(4);
    for (int row = 0; row < rows; row++) {
      if (getTableValue(4, row, 0) == key) {
        return row;
      }
    }
    return -1;
  }

  private static final int getCommandCondition(int command) {
    int row;
    if ((row = findCommandRow(command)) == -1) {
      return 0;
    }
    return getTableValue(4, row, 1);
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
    setFlag(101, false);
  }

  private static final void addCommands() {
    int command = 0;
    long mask = commandMasks[currentState];
    int added = 0;
    // Bit n of the state's mask stands for command n: 12 offers commands 2 and 3, and 384 offers
    // commands 7 and 8. The loop ends once no higher bits remain.
    for (; mask != 0L; mask >>= 1) {
      // A command is added only when its condition byte from table 4 passes. A command with no row
      // there is checked with condition 0.
      if (mask % 2L != 0L && checkCondition(getCommandCondition(command) & 0xff)) {
        addCommand(command);
        added++;
        // In state 6 the extra command 666 goes into the list right after the fifth added command.
        if (currentState == 6 && added == 5 && secretCommandEnabled) {
          addCommand(666);
        }
      }
      command++;
    }
    int selection;
    // Keeps a remembered list selection within the now shorter list; an empty list leaves it at
    // -1.
    if ((selection = listSelection[currentState]) > 0 && selection > listCommandCount - 1) {
      listSelection[currentState] = listCommandCount - 1;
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
      slot = getTableValue(1, command, 0);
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
    if ((slot = getTableValue(1, command, 0)) == 2) {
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
    for (long mask = commandMasks[currentState]; mask != 0L; mask >>= 1) {
      if (mask % 2L != 0L) {
        if (checkCondition(getCommandCondition(command) & 0xff)) {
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
    if ((slot = getTableValue(1, command, 0)) == 2) {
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
    stateClock.update();
    stateStartTime = getTime();
    if (checkCondition(getCommandCondition(49) & 0xff)) {
      int timeout;
      // The top 16 bits of column 1 hold the timeout, from 0 to 65535. A value of 0 means the
      // state never times out.
      if ((timeout = getTableValue(0, currentState, 1) >>> 16) > 0) {
        stateTimeout = stateStartTime + timeout;
        return;
      }
      stateTimeout = Integer.MAX_VALUE;
    }
  }

  private static final void clearCommands() {
    listCommandCount = 0;
    for (int index = 0; index < softkeyCommands.length; index++) {
      softkeyCommands[index] = -128;
    }
  }

  public static final boolean handleNavigation() {
    if (getPressedKey() == 0) {
      return false;
    }
    int focus;
    int newFocus = focus = getFocusIndex();
    switch (currentState) {
      case 6:
      case 7:
      case 26:
      case 34:
      case 44:
      case 68:
      case 87:
        // Only these states move focus with the keys.
        newFocus = moveFocus(getFocusIndex(), getPressedKey(), true);
        break;
      default:
        break;
    }
    if (newFocus != focus) {
      setFocusIndex(newFocus);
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
    removeFromCell(entity, entity.getTileX(), entity.getTileY());
    freeSlot(entity);
    entityCount--;
  }

  public static final void moveEntity(Cell entity, long position) {
    int tileX = toTile(getX(position));
    int oldTileX = entity.getTileX();
    int tileY = toTile(getY(position));
    int oldTileY = entity.getTileY();
    if (oldTileX != tileX || oldTileY != tileY) {
      removeFromCell(entity, tileX, tileY);
      placeInCell(entity);
    }
  }

  private static final void ensureFreeSlot() {
    // At 128 entities or more, the first disposable entity in list order is removed to make room.
    // If none is disposable, nothing is removed.
    if (entityCount < 128) {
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
    int tileX = entity.getTileX();
    int tileY = entity.getTileY();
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
    return makePosition(tileCenter(tileX), tileCenter(tileY));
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
    return isInsideMap(toTile(getX(position)), toTile(getY(position)));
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
    setViewport(563065933005071L);
    int clipWidth = 236 < splitX ? 236 : splitX;
    int clipHeight = 271 < splitY ? 271 : splitY;
    setClip(graphics, 0, 0, clipWidth, clipHeight);
    // Anchor 20 is TOP | LEFT.
    graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
    // Each further piece is drawn only when the wrap edge falls inside the view.
    if (splitY < 271) {
      setClip(graphics, 0, splitY, clipWidth, 271 - splitY);
      graphics.drawImage(backBuffer, -offsetX, splitY, 20);
    }
    if (splitX < 236) {
      setClip(graphics, splitX, 0, 236 - splitX, clipHeight);
      graphics.drawImage(backBuffer, splitX, -offsetY, 20);
    }
    if (splitX < 236 && splitY < 271) {
      setClip(graphics, splitX, splitY, 236 - splitX, 271 - splitY);
      graphics.drawImage(backBuffer, splitX, splitY, 20);
    }
    resetViewport();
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
          drawTile(backBufferGraphics, tileX, tileY, bufferX, bufferY);
          dirtyTiles[rowOffset + tileX % 9] = tileStillDirty;
          if (tileStillDirty) {
            bufferDirty = true;
          }
        }
      }
    }
    // Restores a clip covering the whole buffer after drawing.
    setClip(backBufferGraphics, 0, 0, 288, 320);
    bufferTileX = firstTileX;
    bufferTileY = firstTileY;
    bufferInvalid = false;
  }

  public final Board mainMenu() {
    return createMainMenu();
  }

  public final Board optionsMenu() {
    return createOptionsMenu();
  }

  public final Board pauseMenu() {
    return createPauseMenu();
  }

  public static void showResultsScreen() {
    showScreen(4);
  }

  public static void showMenuScreen() {
    showScreen(2);
  }

  public final void showNextScreen() {
    if (hasResults()) {
      showResultsScreen();
      return;
    }
    showMenuScreen();
  }

  public static void showTitleScreen() {
    showScreen(0);
  }

  public static void onExit() {
    exitApp();
  }

  public static final void exitApp() {
    shutdown();
  }

  public static void restartRace() {
    resetRace();
    resetCars();
    setupTrack(player.track);
    resetCamera();
    resetHud();
    // Every entity is placed again at its current tile after the track is set up.
    for (Cell entity = getFirstEntity(); entity != null; entity = entity.getNext()) {
      entity.placeAt(entity.getTileX(), entity.getTileY());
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
    if ((separator = getString(215)) == null || separator.length() == 0) {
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
    setText(getString(154));
    StringBuffer buffer;
    insertParameter(buffer = textBuffer, 0, String.valueOf(value));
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
    buffer.append(getString(211));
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
    if (message != null && messageTime + 1500 < gameClock.time) {
      message = null;
    }
  }

  public static final void showMessage(String text) {
    message = text;
    messageTime = gameClock.time;
  }

  public static final int lengthSquared(long vector) {
    int x = getX(vector);
    int y = getY(vector);
    // This is the squared length with no square root, for comparing against squared distances.
    return multiply(x, x) + multiply(y, y);
  }

  public static void initGame() {
    // 236 pixels are 362496 units, so half the view width is 181248 and half the height, from 271
    // pixels, is 208128.
    halfViewWidth = toFixed(236) / 2;
    halfViewHeight = toFixed(271) / 2;
    System.gc();
    loadResources();
    randomValue = random(Integer.MAX_VALUE);
    player = new AiCar(instance, 0, 0, -1, -1);
    loadTrackData();
    loadCars();
    loadHud();
    loadSounds();
    createBackBuffer();
  }

  public static void resetClock() {
    gameClock.reset();
  }

  public static void updateMenuFrame() {
    frameCounter++;
    handleInput();
    updateEntities();
    updateOverlay();
  }

  public static void updateRaceFrame() {
    frameCounter++;
    gameClock.update();
    handleInput();
    // A value of 0 marks a race that has not started. The first race frame records both the start
    // time and the first checkpoint time.
    if (raceStartTime == 0) {
      raceStartTime = gameClock.time;
      lastCheckpointTime = raceStartTime;
    }
    updateEntities();
    updateCars();
    updateCamera();
    // A hint shown here ends the frame early, skipping the overlay, sounds and message expiry.
    if (tutorialActive && checkEvent(42) && showHint()) {
      return;
    }
    if (getRaceStatus() == 42) {
      updateOverlay();
    }
    updateSounds();
    expireMessage();
  }

  public static void updateFinishFrame() {
    frameCounter++;
    gameClock.update();
    handleInput();
    updateEntities();
    updateCars();
    updateOverlay();
    // After 1500 of state time the next state is chosen: 58 for first place, 59 for any other
    // finish, and 53 when the race was not completed.
    if (getStateTime() > 1500) {
      if (raceCompleted) {
        if (finishPosition == 1) {
          setState(58);
        } else {
          setState(59);
        }
      } else {
        setState(53);
      }
    }
    expireMessage();
  }
}
