package qualero;
import java.util.Timer;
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
import unnamed.Board2;
import unnamed.Cell;

public class Main extends MIDlet implements PlayerListener, Runnable {
   public static int frameRate = 60;
   public static final Object lock = new Object();
   public static Graphics graphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int scrollY;
   public static int cameraY2;
   private static int cellCount2;
   public static final int[] clipDataOffsets = new int[11];
   public static final Object[] clips = new Object[11];
   public static final int[] slotFlags = new int[11];
   private static boolean clipSwitchPending;
   private Board2 engine;
   private Timer timer;
   public static int[] stats;
   public static int flagMask;
   public static int clipCursor;
   private static boolean exitRequested;
   private static boolean recordSaved;
   private static long lastTime;
   private static boolean dirty;
   private static byte[] imageData;
   private static int bufferCursor;
   private static byte[] backup;
   public static int[] colorIndex;
   public int labelId;
   private static int cellHeight;
   public static int bestTime;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   private static int[] scratch;
   private static boolean finished;
   private static boolean sceneReady;
   private static byte[] stepTable;
   private static byte stepCount;
   private static int stepIndex;
   private static Image backBuffer;
   private static Graphics backGraphics;
   private static int loadIndex;
   private static int funds;
   private static boolean cacheValid;
   private static boolean redrawPending;
   private static boolean[] dirtyCells;
   private static boolean cellDirty;
   private static String cachedNumber;
   private static int cachedNumberKey;
   private static String cachedTimeText;
   private static int cachedTimeKey;
   private static String cachedClockText;
   private static int cachedClockKey;
   public static AiCar player;
   public static boolean inProgress;
   public static int activeIndex;
   private static int menuIndex;
   public static StringBuffer textBuffer;
   public static boolean debugView;
   private static int viewOffsetX;
   private static int viewOffsetY;
   private static byte[] levelData;
   private static int[] nodeValues;
   private static int[] nodeLinks;
   private static int nodeCount;
   public static AiCar[] dialogs;
   public static boolean hasDialogs;
   public static int levelIndex;
   public static AiCar[] bonusLevels;
   private static boolean[] flagArray;
   public static int reserveCount;
   private static final byte[] boardCells;
   private static boolean boardReady;
   private static byte[] boardBuffer;
   private static int[] boardOffsets;
   private static long cursorPosition;
   private static int[] costs;
   private static boolean[] lockedItems;
   private static boolean[] seenItems;
   public static AiCar[] actors;
   public static boolean buttonsReady;
   public static int currentLevel;
   public static int[] labelOffsets;
   private static int dirtyCount;
   public static final int[] colorTable2;
   public static final int[] animTable;
   public static final int[] bonusRatio;
   public static int pendingSlot;
   public static int hitCount;
   public static int playerSlotIndex;
   public static byte playerSlotValue;
   public static int cursor;
   public static byte[] highScoreFlags;
   public static int[] highScores;
   public static int carIndex;
   private static byte[] nameBuffer;
   public static AiCar[] activePlayers;
   public static int activeCount;
   public static Cell[] cards;
   public static int chainCount;
   public static int hintCount;
   public static int rankedCount;
   public static int difficulty;
   public static byte[] trackVariants;
   public static byte[] levelProgress;
   public static int creditsBase;
   public static int bestStreak;
   public static int cursorTop;
   public static int colCount;
   public static int stage;
   public static int bonusTimer;
   public static boolean bonusFlag;
   public static boolean debugMode;
   private static int score;
   private static int credits;
   private static String creditsText;
   private static String scoreText;
   public static boolean muted;
   private static int hudX;
   private static int hudY;
   private static int hudWidth;
   private static int queueFrom;
   private static int queueCount;
   public static int frameIndex;
   private static final byte[] cellFlags;
   private static int cellIndex;
   private static boolean sceneLoaded;
   private static Graphics3D graphics3D;
   private static World mainWorld;
   private static World backWorld;
   private static Background background;
   private static Camera[] cameras;
   private static Group[] carRoots;
   private static Group[] wheelGroups;
   private static Group[] bodyGroups;
   private static Group[][] boneGroups;
   private static Group[][] partGroups;
   private static Group[][] detailGroups;
   private static Group[] carNodes;
   private static int worldIndex;
   private static int cameraIndex;
   private static int errorState;
   private static String[] labels;
   private static byte[] directionTable;
   private static int directionIndex;
   public static int bitSet;

   /**
    * creditsBase and bestStreak are set by initLevel, so initLevel must have run for the current
    * race.
    */
   public static final void awardRaceWin(int slot) {
      ++bonusTimer;
      setCredits(getCredits() + creditsBase);
      setScore(getScore() + bestStreak);
      cycleTrack(slot);
   }

   public static final void rotateSlot(int slot) {
      cycleTrack(slot);
   }

   private static final void cycleTrack(int slot) {
      if(slot >= 5 && slot <= 7) {
         int raceSlot = slot - 5;
         // Variants cycle through 0 to 3 and wrap back to 0; slots outside 5 to 7 are ignored.
         trackVariants[raceSlot] = (byte)((trackVariants[raceSlot] + 1) % 4);
      }

   }

   public static void applyRaceReward() {
      // -1 is the no-slot value set by initLevel; in that case the reward is paid as credits
      // instead.
      if(playerSlotIndex != -1) {
         setUnlocked(carIndex, true);
         setUnlocked(playerSlotIndex, true);
         setTableValue(playerSlotIndex, 7, playerSlotValue);
      } else {
         setCredits(getCredits() + pendingSlot * 2);
      }

      setScore(getScore() + hitCount);
   }

   public static void countActiveUnits() {
      // Slot 0 is always counted; the loop only tests the others.
      rankedCount = 1;

      for(int i = 1; i < activeCount; ++i) {
         if(activePlayers[i].outranks()) {
            ++rankedCount;
         }
      }

   }

   public static void releaseMemory() {
      clearCounter();
      exitGame();
      System.gc();
      enableRenderer();
   }

   /**
    * Layout: the bonus flag byte, credits and score as 4-byte ints, the debugMode byte, the level
    * and state blocks, five 4-byte high scores, five flag bytes, then bonusTimer. Returns the
    * offset just past the last byte, and readReadySlot must mirror this order.
    */
   public static final int writeReadySlot(byte[] buf, int b) {
      buf[b++] = (byte)(bonusFlag?1:0);
      b = writeIntLE(buf, writeIntLE(buf, b, getCredits()), getScore());
      buf[b++] = (byte)(debugMode?1:0);
      b = writeState(buf, writeLevels(buf, b));

      int var3;
      for(var3 = 0; var3 < 5; ++var3) {
         b = writeIntLE(buf, b, highScores[var3]);
      }

      for(var3 = 0; var3 < 5; ++var3) {
         buf[b++] = highScoreFlags[var3];
      }

      b = writeIntLE(buf, b, bonusTimer);
      return b;
   }

   public static final int readReadySlot(byte[] buf, int offset) {
      // Only a stored 1 reads back as true; any other byte gives false.
      bonusFlag = buf[offset++] == 1;
      // Each int is four little-endian bytes. The mask after each shift removes the sign extension
      // of Java's signed bytes, so a byte of 0x80 adds 0x8000 rather than a negative value. Fields
      // must be read in exactly the order writeReadySlot writes them.
      setCredits(buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216);
      setScore(buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216);
      debugMode = buf[offset++] == 1;
      offset = readState(buf, readLevels(buf, offset));

      int var4;
      for(var4 = 0; var4 < 5; ++var4) {
         highScores[var4] = buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216;
      }

      for(var4 = 0; var4 < 5; ++var4) {
         highScoreFlags[var4] = buf[offset++];
      }

      bonusTimer = buf[offset++] & 255 | buf[offset++] << 8 & '\uff00' | buf[offset++] << 16 & 16711680 | buf[offset++] << 24 & -16777216;
      return offset;
   }

   public static final void resetProgress() {
      bonusFlag = false;
      // A new game starts with 10000 credits.
      setCredits(10000);
      setScore(0);
      debugMode = false;
      resetLevels();
      resetSlots();
      resetBudgets();
      updatePlayerStates();
      bonusTimer = 0;
   }

   public static boolean canContinue() {
      return isActive();
   }

   public static final int getScore() {
      return score;
   }

   public static final String getScoreText() {
      if(scoreText == null) {
         scoreText = formatTime(score);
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
         creditsText = formatNumber(credits);
      }

      return creditsText;
   }

   public static final void setCredits(int value) {
      credits = value;
      creditsText = null;
   }

   public static boolean isRewardPending() {
      int reward = tableValue(14, hintCount, 3);
      int item = tableValue(14, hintCount, 4);
      if(isSeen(reward) && (clampNonNegative(item) != item || isItemUnlocked(item))) {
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
      return !debugMode && isScoreAboveLimit();
   }

   public static void markFinished() {
      debugMode = true;
   }

   public static boolean isBonusAvailable() {
      return bonusFlag;
   }

   public static boolean isInProgress() {
      return inProgress;
   }

   public static boolean isActive() {
      return inProgress && !isNotStalled();
   }

   public static void initLevel() {
      pendingSlot = 0;
      hitCount = 0;
      playerSlotIndex = -1;
      playerSlotValue = -1;
      cursor = 0;
      int raceSlot = currentLevel - 5;
      // Each race slot owns four table rows starting at row 12, one per track variant; for
      // example, currentLevel 6 with variant 2 gives row 18. currentLevel must be at least 5, or
      // raceSlot indexes trackVariants with a negative value.
      cursorTop = 12 + 4 * raceSlot + trackVariants[raceSlot];
      colCount = tableValue(14, cursorTop, 2);
      stage = tableValue(14, cursorTop, 1);
      // Any stage above 3 is capped at 3.
      if(stage + 1 > 4) {
         stage = 3;
      }

      int b = getSlotValue();
      // Example: b = 1234 gives 2000 + 82 + 6 = 2088, rounded down to a multiple of 50 as 2050,
      // before the column bonus is added.
      creditsBase = 2000 + b / 15 + b % 100 * 2 / 10;
      creditsBase -= creditsBase % 50;
      if(colCount == 1) {
         creditsBase += 250;
      } else if(colCount == 2) {
         creditsBase += 350;
      } else if(colCount == 3) {
         creditsBase += 550;
      } else if(colCount >= 4) {
         creditsBase += 750;
      }

      // The streak is 15 at level 5 and rises by 5 per level, so it is 25 at level 7.
      bestStreak = 15 + 5 * (currentLevel - 5);
   }

   public static String buildSummary() {
      String f = formatNumber(creditsBase);
      resetTextBuffer(getPageName(140));
      replaceTokens(textBuffer, 0, getPageName(206 + colCount));
      replaceTokens(textBuffer, 1, String.valueOf(stage));
      replaceTokens(textBuffer, 2, f);
      return textBuffer.toString();
   }

   public static String buildRewardText() {
      int br = tableValue(14, hintCount, 3);
      int rr = tableValue(14, hintCount, 4);
      if(br != 0 && !isSeen(br)) {
         textBuffer.setLength(0);
         textBuffer.append(getPageName(142));
         replaceTokens(textBuffer, 0, getPageName(166 + tableValue(14, br, 0)));
      } else {
         textBuffer.setLength(0);
         textBuffer.append(getPageName(143));
         replaceTokens(textBuffer, 0, getPageName(182 + rr));
      }

      return textBuffer.toString();
   }

   public static void restoreSelections() {
      markSeen(tableValue(14, hintCount, 3));
      unlockItem(tableValue(14, hintCount, 4));
   }

   public static void flushBuffers() {
      unlockAll();
   }

   // Indexes dialogs, actors, active players (from the second one), bonus levels and finally the player as one list.
   public static final AiCar getEntry(int index, int dialogCount, int actorCount, int playerCount, int bonusCount) {
      if(index < dialogCount) {
         return dialogs[index];
      }

      if(index < dialogCount + actorCount) {
         return actors[index - dialogCount];
      }

      if(index < playerCount + dialogCount + actorCount) {
         // The +1 skips activePlayers[0]. Because playerCount is activeCount - 1, this group
         // covers activePlayers[1] through activePlayers[activeCount - 1].
         return activePlayers[index - dialogCount - actorCount + 1];
      }

      if(index < playerCount + dialogCount + actorCount + bonusCount + reserveCount) {
         return bonusLevels[index - playerCount - dialogCount - actorCount - bonusCount];
      }

      return player;
   }

   public static final void resolveOverlaps() {
      int dialogCount = hasDialogs?3:0;
      int actorCount = buttonsReady?8:0;
      int playerCount = chainCount == -1?0:activeCount - 1;
      int bonusCount = 0;
      // The trailing 1 counts the player, which getEntry returns for any index past the other
      // groups.
      int total = dialogCount + actorCount + playerCount + bonusCount + reserveCount + 1;
      boolean changed = true;

      // Restart the scan from the first entry after every colliding pair.
      restart:
      while(changed) {
         changed = false;

         for(int i = 0; i < total; ++i) {
            AiCar a;
            if((a = getEntry(i, dialogCount, actorCount, playerCount, bonusCount)).active) {
               for(int j = i + 1; j < total; ++j) {
                  AiCar b;
                  if((b = getEntry(j, dialogCount, actorCount, playerCount, bonusCount)).active && areInRange(a, b)) {
                     if(!a.recovering) {
                        a.enterRecovery();
                     }

                     if(!b.recovering) {
                        b.enterRecovery();
                     }

                     changed = true;
                     continue restart;
                  }
               }
            }
         }
      }

      // Only active entries that are not recovering after the scan are rewound; entries put into
      // recovery keep their state.
      for(int i = 0; i < total; ++i) {
         AiCar entry;
         if((entry = getEntry(i, dialogCount, actorCount, playerCount, bonusCount)).active && !entry.recovering) {
            entry.rewind();
         }
      }

   }

   public static final boolean isPositionFree(int x, int y, AiCar ignore, boolean withMargin) {
      int dialogCount = hasDialogs?3:0;
      int actorCount = buttonsReady?8:0;
      int playerCount = chainCount == -1?0:activeCount - 1;
      int bonusCount = 0;
      int total = dialogCount + actorCount + playerCount + bonusCount + reserveCount + 1;

      for(int i = 0; i < total; ++i) {
         Cell inst;
         if((inst = getEntry(i, dialogCount, actorCount, playerCount, bonusCount)) != ignore && inst.active) {
            int radius = withMargin?1:0;
            int ix = inst.getX();
            int iy = inst.getY();
            // With the margin, the blocked area is the 3x3 square around (x, y); without it, only
            // an exact match blocks. The ignored entry is compared by reference.
            if(inst.active && ix >= x - radius && ix <= x + radius && iy >= y - radius && iy <= y + radius) {
               return false;
            }
         }
      }

      return true;
   }

   public static final boolean areInRange(AiCar a, AiCar b) {
      // Both axes must be within 82000, so the range is a square, not a circle.
      int dx = absInt(fixedWhole(a.basePoint) - fixedWhole(b.basePoint));
      int dy = absInt(fixedFraction(a.basePoint) - fixedFraction(b.basePoint));
      if(dx <= 82000 && dy <= 82000) {
         // b.tryPassCar(a) runs only when a.tryPassCar(b) returns false.
         return a.tryPassCar(b) || b.tryPassCar(a);
      } else {
         return false;
      }
   }

   public static boolean isSupported() {
      return true;
   }

   public static void handleNoSelection() {
      // Toggles between silence and level 3.
      if(getVolume() == 0) {
         setVolume(3);
      } else {
         setVolume(0);
      }

      markDirty(false);
   }

   public static void toggleMute() {
      muted = !muted;
      AiCar.holdLine = false;
   }

   public static void cycleNext() {
      int dir;
      if((dir = dirX(getDirectionKey())) != 0 && getTextById(getSceneScore()).equals(getPageName(37))) {
         int slot;
         // Volume wraps through 0 to 4 in both directions.
         if((slot = getVolume() + dir) >= 5) {
            slot = 0;
         }

         if(slot < 0) {
            slot = 4;
         }

         setVolume(slot);
         clearPressedKeys();
         markDirty(false);
      }
   }

   public static void clearCounter() {
      hudY = 0;
   }

   public static void requestSave() {
      startThreadWithPriority(10, 10);
   }

   public static void runBlockingSave() {
      inProgress = true;
      resetState();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestLoad() {
      startThreadWithPriority(9, 10);
   }

   public static void runBlockingLoad() {
      inProgress = true;

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestPause() {
      startThreadWithPriority(11, 10);
   }

   public static void runBlockingPause() {
      bonusFlag = true;
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestResume() {
      startThreadWithPriority(7, 10);
   }

   public static void runBlockingResume() {
      markRecordSaved();
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestExit() {
      startThreadWithPriority(5, 10);
   }

   public final void runExit() {
      resetSaveSlots();
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void requestRestart() {
      startThreadWithPriority(8, 10);
   }

   public static void runRestart() {
      initFlags();
      resetProgress();
      saveSave();

      while(!waitAndCollect(true)) {
      }
   }

   public static void processPendingActions() {
      boolean retry = true;
      // Bit 1 is always set on the request, whatever the caller passed.
      hudWidth |= 1;
      // Unless bit 32 is set, merge the stored flags into the request.
      if((hudWidth & 32) != 32) {
         int flags = hudX & 2 | hudX & 8 | hudX & buildFlagMask();
         hudWidth |= flags;
         hudX |= hudWidth;
      }

      long start = System.currentTimeMillis();

      // The loop ends only when refreshState returns true and at least 500 ms have passed since
      // start. A throwable from either call is swallowed, System.gc runs, and the whole attempt
      // repeats.
      while(retry) {
         try {
            if(queueCount == 0) {
               if(refreshState(hudWidth, -1, -1, true, false)) {
                  retry = !waitForFrame((int)(System.currentTimeMillis() - start));
               }
               continue;
            }

            // The range is inclusive: queueFrom 4 with queueCount 3 refreshes 4 through 6.
            if(refreshState(hudWidth, queueFrom, queueFrom + queueCount - 1, true, false)) {
               retry = !waitForFrame((int)(System.currentTimeMillis() - start));
            }
         } catch (Throwable var9) {
            System.gc();
         }
      }

   }

   public static void resetGame() {
      exitGame();
      hudY = 0;
   }

   private static final boolean queueUpdate(int nr, int from, int to) {
      // hudY counts calls since the last clearCounter. Only the first call stores its arguments
      // and starts the worker; later calls are dropped until the counter is reset.
      ++hudY;
      if(hudY == 1) {
         hudWidth = nr;
         queueFrom = from;
         queueCount = to;
         startThreadWithPriority(14, 10);
      }

      return true;
   }

   public final void onPause() {
      clearCounter();
      exitGame();
   }

   public final void onResume() {
      clearCounter();
      exitGame();
   }

   public static final int identity(int current) {
      return current;
   }

   private static final int buildFlagMask() {
      return 0x6fc0 | 0x8000 | 0x1000 | 0x10000 | 0x80000 | 0x40000 | 0x100000 | 0x20000 | 0x200000 | 0x1000000
            | 0x800000 | 0x2000000 | 0x400000 | 0x40 | 0x80 | 0x100 | 0x200 | 0x400 | 0x800 | 0x1000
            | 0x2000 | 0x4000 | 0x8000 | 0x10000 | 0x20000 | 0x40000 | 0x80000 | 0x100000 | 0x200000
            | 0x400000 | 0x800000 | 0x1000000 | 0x2000000;
   }

   public static void clearFlags() {
      queueUpdate(0, 0, 0);
   }

   public final void onDestroy() {
      clearCounter();
   }

   public static void setFlagsHigh() {
      queueUpdate(32, 0, 0);
   }

   public static void setFlagsMenu() {
      queueUpdate(14 | buildFlagMask(), 0, 0);
   }

   public static void requestSound() {
      startThreadWithPriority(4, 10);
   }

   public static void quitRace() {
      // Progress is saved with the bonus flag set only while a race is in progress.
      if(inProgress) {
         bonusFlag = true;
         saveSave();
      }

      inProgress = false;
      finishRound();
      waitAndCollect(false);
   }

   public static void requestHelp() {
      startThreadWithPriority(13, 10);
   }

   public static void finishSceneLoad() {
      loadScene();
      waitAndCollect(false);
   }

   public static void setFlagsSave() {
      queueUpdate(67108882, getCarSkinId(), 1);
   }

   public static void setFlagsBack() {
      queueUpdate(10 | buildFlagMask(), 0, 0);
   }

   public static void requestQuit() {
      showToast((String)null);
      startThreadWithPriority(12, 10);
   }

   public static void stopAll() {
      finishRound();
      loadLevel(true);
      layoutButtons();
      showMenu2();
      waitAndCollect(false);
   }

   public static void setFlagsRetry() {
      queueUpdate(10 | buildFlagMask(), 0, 0);
   }

   public static void requestReset() {
      startThreadWithPriority(6, 10);
   }

   public static void performTurn() {
      if(inProgress) {
         bonusFlag = true;
         saveSave();
         // currentLevel is read before loadLevel runs, and that earlier value picks the stage.
         int level = currentLevel;
         loadLevel(false);
         if(level >= 0 && level <= 4) {
            // Example: progress 3 and cursor 1 give min(1, 3) + 1 = 2. The result never exceeds 2.
            int cost = minInt(2, minInt(1, levelProgress[level]) + cursor);
            int slot = level;
            // A level with any progress starts at slot level + 5.
            if(levelProgress[level] != 0) {
               slot += 5;
            }

            startStage(slot, level, clampNonNegative(tableValue(12, level, 2)), false, cost);
         } else {
            int cost = 0;
            // A bonusTimer of 0 gives a cost of -2, a value up to 5 gives -1, and a higher value
            // gives 0.
            if(bonusTimer == 0) {
               cost -= 2;
            } else if(bonusTimer <= 5) {
               --cost;
            }

            startStage(cursorTop, level, clampNonNegative(findBreakpoint()), false, cost);
         }

         showMenu2();
      } else {
         loadLevel(false);
         performAutoMove();
      }

      waitAndCollect(false);
   }

   /**
    * The argument is the milliseconds already elapsed, not a start time. Below 500 the method
    * sleeps for the remainder and returns false so the caller retries. Otherwise it calls
    * System.gc and posts key 51 while holding lock.
    */
   private static final boolean waitForFrame(int start) {
      if(start < 500) {
         try {
            Thread.sleep((long)(500 - start));
         } catch (Throwable var4) {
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
    * With diff set, the blocking callers poll every 200 ms until getElapsedMs reaches 500. Without
    * it, the key is posted at once.
    */
   private static final boolean waitAndCollect(boolean diff) {
      if(diff && getElapsedMs() < 500) {
         try {
            Thread.sleep(200L);
         } catch (Throwable var2) {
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

   private static final void performAutoMove() {
      startStage(findSeenIndex(bestTime), -1, -1, true, -1);
      showMenu2();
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

         difficulty = 0;
         followCar(player);
         return;
      case 8820:
         setCredits(getCredits() + 100000);
         return;
      case 12899:
         setScore(getScore() + 100);
         updatePlayerStates();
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
            difficulty = 0;
            followCar(activePlayers[1]);
            return;
         }
         break;
      case 26679:
         if(inProgress) {
            return;
         }

         difficulty = 0;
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
      // Audio is enabled for any nonzero byte, while muted needs exactly 1.
      setAudioEnabled(buf[offset++] != 0);
      setVolume(buf[offset++]);
      muted = buf[offset++] == 1;
      return readReadySlot(buf, loadFlags(buf, offset));
   }

   /**
    * Three settings bytes come first, then the flag block, then the progress block from
    * writeReadySlot. readSettings reads them back in the same order.
    */
   public static int writeSettings(byte[] buf, int b) {
      buf[b++] = (byte)(isAudioEnabled()?1:0);
      buf[b++] = (byte)getVolume();
      buf[b++] = (byte)(muted?1:0);
      return writeReadySlot(buf, writeFlags(buf, b));
   }

   public static void resetToDefaults() {
      setAudioEnabled(true);
      setVolume(3);
      muted = false;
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

   public static final int blendColor(int t, int steps, int color1, int color2) {
      int r1 = getRed(color1);
      int g1 = getGreen(color1);
      int b1 = getBlue(color1);
      int dr = getRed(color2 & 16711680) - r1;
      int dg = getGreen(color2 & '\uff00') - g1;
      int db = getBlue(color2 & 255) - b1;
      // The fraction applied is steps / t, so t is the divisor and must not be 0. For example, t 4
      // and steps 1 move a quarter of the way to color2.
      return packRgb(r1 + dr * steps / t, g1 + dg * steps / t, b1 + db * steps / t);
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
      int length = minInt(20, maxInt(dx, dy));

      for(int i = 0; i < length; ++i) {
         int color = packRgb(r1 + dr * i / length, g1 + dg * i / length, b1 + db * i / length);
         graphics.setColor(color);
         drawLine(graphics, x1 + dx * i / length, y1 + dy * i / length, x1 + dx * (i + 1) / length, y1 + dy * (i + 1) / length);
      }

   }
}
