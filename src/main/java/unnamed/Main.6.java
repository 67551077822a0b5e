/*
 * Main MIDlet whose static fields hold the whole game state, shared by every method below and by
 * the screen and actors. It runs staged loading by turning requested task bits into pending work
 * that drainPendingTasks performs one bit per call, while the load methods poll isReady and raise
 * key 68 when done. It assembles menu and result strings in the shared textBuffer, and does 20.12
 * fixed-point math where 4096 is 1.0. Terrain comes from buildEdges as a sampled spline, sprites
 * are added in x order, then updateSlots steps up to ten linked bodies against both.
 */
package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

   public static GameScreen screen;
   public static Display display;
   public static Main instance;
   /**
    * Shared monitor object; nothing in this class synchronizes on it.
    */
   public static final Object lock = new Object();
   public static Graphics graphics;
   public static int viewWidth;
   public static int viewHeight;
   public static int frameCounter;
   /**
    * Six parallel entries, one per sound, matched index for index with soundVolumes.
    */
   public static final Object[] soundPlayers = new Object[6];
   public static final int[] soundVolumes = new int[6];
   public static int activeSound = -1;
   public static final String[] texts = new String[183];
   public static int[] progress;
   public static int tickCount;
   public static String statusMessage;
   public static int keyCode;
   public static int[] keyBuffer;
   public static int keyBufferLength;
   private static final Clock clock;
   /**
    * Row key used with getTableValue and the menu id switch in adjustSelection.
    */
   private static int menuId;
   /**
    * Every entry holds -128 after resetBuffer; bufferLength counts the entries in use.
    */
   private static int[] bufferValues;
   private static int bufferLength;
   private static int menuStartTime;
   /**
    * Tick at which the current menu times out; Integer.MAX_VALUE means it never does.
    */
   private static int menuTimeout;
   /**
    * Bit set of load and save work still to do; drainPendingTasks clears one bit per call.
    */
   private static int pendingTasks;
   /**
    * Only the low 24 bits are merged into pendingTasks by flushDirtyFlags.
    */
   public static int requestedTasks;
   public static StringBuffer textBuffer;
   public static boolean loadingComplete;
   /**
    * Accumulates the bits passed to isReady by the load methods; none of them clears it.
    */
   public static int loadedMask;
   public static boolean soundEnabled;
   public static int cameraX;
   public static int cameraY;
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
   public static Actor[] actors;
   public static int actorCount;
   public static int[] actorSlots;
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
   public static int[] velX;
   public static int[] velY;
   public static int[] contactNormalX;
   public static int[] contactNormalY;
   public static int[] angle;
   public static int[] angularVelocity;
   public static int stateTimer;
   public static int stateCounter;
   public static byte[] stateData;
   public static int bodySlot;
   public static int rearWheelSlot;
   public static int frontWheelSlot;
   public static int spawnX;
   public static int spawnY;
   public static String playerName;
   public static boolean paused;
   public static boolean menuVisible;
   public static boolean vibrationEnabled;
   public static int cursorX;
   public static int cursorY;
   public static int scrollOffset;
   public static int scrollTarget;
   public static int scrollLimit;
   public static boolean selectionActive;
   public static int selectedActor;
   public static int stuntCount;
   public static int stuntScore;
   public static int comboCount;
   public static int comboTimer;
   public static int airTime;
   public static int flipCount;
   public static int flipAngle;
   public static int landingTimer;
   public static int crashTimer;
   public static int finishTimer;
   public static boolean finished;
   public static int lapCount;
   public static boolean replayActive;
   public static boolean demoMode;
   public static int timeLimit;
   public static int elapsedTime;
   public static int bestTime;
   public static int timeBonus;
   public static int checkpointCount;
   public static int score;
   public static int gameMode;
   public static int worldIndex;
   public static int stageIndex;
   public static boolean stageCleared;
   public static boolean collisionsEnabled;
   public static boolean hintShown;
   public static boolean rankGold;
   public static boolean rankSilver;
   public static boolean rankBronze;
   public static boolean stageFailed;
   public static int[] unlockedStages;
   private static boolean bufferReady;
   public static boolean boardExpanded;
   public static int loadStep;
   public static int zoomLevel;
   public static int skyOffset;
   public static boolean iconsLoaded;
   public static int pendingStage;
   public static boolean iconsDirty;
   public static boolean gameStarted;

   /**
    * Restarts the menu clock; if key value 62 passes checkCondition, the high 16 bits of the
    * menu's table entry give the timeout in ticks, e.g. 0x00640000 gives start + 100, and zero
    * means no timeout.
    */
   private static final void updateTimers() {
      clock.update();
      menuStartTime = getTickCount();
      if (checkCondition(getKeyValue(62) & 255)) {
         int timeout;
         if ((timeout = getTableValue(0, menuId, 1) >>> 16) > 0) {
            menuTimeout = menuStartTime + timeout;
         } else {
            menuTimeout = 2147483647;
         }
      }

   }

   /**
    * Marks the buffer empty by zeroing the length and writing -128 into every entry, not only the
    * used ones.
    */
   private static final void resetBuffer() {
      bufferLength = 0;

      for(int index = 0; index < bufferValues.length; ++index) {
         bufferValues[index] = -128;
      }

   }

   /**
    * Only the menu ids listed in the switch move the index, through moveIndex with the stack
    * depth; other menus and an empty stack return false. True means the index really changed and
    * was stored.
    */
   public static final boolean adjustSelection() {
      if (getStackDepth() == 0) {
         return false;
      } else {
         int current;
         int selection = current = getCurrentIndex();
         switch(menuId) {
         case 1:
         case 7:
         case 17:
         case 44:
         case 60:
         case 63:
            selection = moveIndex(getCurrentIndex(), getStackDepth(), true);
         }

         if (selection != current) {
            setCurrentIndex(selection);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Performs at most one task per call in fixed priority order: record load, then record save for
    * "stuntman2gd" and then "gamefile", then ensureInitialized, palette, sky buffer, board size
    * and icons. Each task clears its bit and bumps progress[1], so the caller loops until true
    * comes back, meaning nothing is left.
    */
   public final boolean drainPendingTasks() {
      if ((pendingTasks & 2) != 0) {
         loadRecord("stuntman2gd");
         pendingTasks &= -3;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 1) != 0) {
         saveRecord("stuntman2gd");
         pendingTasks &= -2;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 8) != 0) {
         loadRecord("gamefile");
         pendingTasks &= -9;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 4) != 0) {
         saveRecord("gamefile");
         pendingTasks &= -5;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 16) != 0) {
         ensureInitialized();
         pendingTasks &= -17;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 32) != 0) {
         initPalette();
         pendingTasks &= -33;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 64) != 0) {
         initSkyBuffer();
         pendingTasks &= -65;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 128) != 0) {
         advanceBoardSize();
         pendingTasks &= -129;
         progress[1]++;
         return pendingTasks == 0;
      } else if ((pendingTasks & 256) != 0) {
         // The icon task is counted and cleared even when nothing is dirty, so progress still
         // advances.
         if (iconsDirty) {
            renderIconImages();
            iconsDirty = false;
         }

         pendingTasks &= -257;
         progress[1]++;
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
      progress[1] = 0;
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
            setPendingKey(68);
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
    * The shift binds before the or, so mask is 5 | (32 << worldIndex); world 2 gives 5 | 128 =
    * 133. Only in state 22 is the stage bit added and, on completion, pendingStage copied into
    * stageIndex.
    */
   public static void applyLayout() {
      if (loadingComplete) {
         loadingComplete = false;
         resetProgress();
         if (getCurrentState() == 22) {
            stageIndex = pendingStage;
         }

      } else {
         requestedTasks = 16;
         requestedTasks = requestedTasks | 64;
         int mask = 5 | 32 << worldIndex;
         int stageBit = 0;
         if (getCurrentState() == 22) {
            stageBit = bitValue(blendLow(worldIndex, stageIndex));
         }

         loadedMask |= mask | stageBit;
         if (isReady(loadedMask)) {
            requestedTasks = 0;
            loadingComplete = true;
            setPendingKey(68);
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
            setPendingKey(68);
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
            setPendingKey(68);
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
            setPendingKey(68);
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
         int mask = 5 | 32 << worldIndex;
         requestedTasks = 1;
         mask |= bitValue(blendLow(worldIndex, stageIndex));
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
            setPendingKey(68);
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
      if ((version = ((MIDlet)instance).getAppProperty("MIDlet-Version")) == null) {
         version = "VERSION INFO MISSING!";
      }

      replaceArgument(textBuffer, 0, version);
      return textBuffer.toString();
   }

   /**
    * A single space stands in when no actor is selected, so the label is never empty.
    */
   public static String getSelectedLabel() {
      if (selectedActor >= 0) {
         Actor selected;
         return describeEvent(selected = actors[selectedActor], selectedActor);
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
            int best = cellValue(worldIndex, stageIndex);
            textBuffer.append(String.valueOf(best));
         }
      }

      // Mode 1 compares the score with blendAux; with target 500 and score 320, 180 goes into
      // argument 0 of text 180, otherwise text 179 is used.
      if (gameMode == 1 && stageCleared) {
         int target = blendAux(worldIndex, stageIndex);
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
      int filled = countFilledColumns(worldIndex);
      int grade;
      grade = scoreForCount(filled);
      textBuffer.setLength(0);
      textBuffer.append(getString(21));
      textBuffer.append("|");
      textBuffer.append(getString(154 + worldIndex * 6 + (5 - grade)));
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
      selectTrack(1 + blendLow(worldIndex, stageIndex));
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
      cameraX = projectX(120);
      cameraY = projectX(160);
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

      cameraX = x;
      cameraY = y + cameraOffset;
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
    * World to screen: x grows to the right of the camera, while y is taken as cameraY - y because
    * screen y grows downward.
    */
   public static final int distanceX(int x) {
      return fixedToInt((x - cameraX + 44683) * 11);
   }

   public static final int distanceY(int y) {
      return fixedToInt((59578 + cameraY - y) * 11);
   }

   public static final int negDistanceX() {
      return -distanceX(0);
   }

   public static final int negDistanceY() {
      return -distanceY(119156);
   }

   public static final void clearCounters() {
      actorCount = 0;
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
      (actor = actors[actorCount]).type = type;
      actor.radius = projectX(radius);
      actor.x = projectX(x);
      actor.y = projectX(320 - y);
      actor.subtype = subtype;
      actor.setActive(active);
      actor.tag = tag;
      return actorCount++;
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
      int high = actorCount - 2;
      int next = actorCount / 2;
      int current;
      do {
         current = next;
         Actor actor;
         if ((actor = actors[current]).x + actor.radius <= x) {
            Actor following;
            if ((following = actors[current + 1]).x + following.radius >= x) {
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
         if ((actor = actors[index++]).type != -1) {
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
               actor.type = -1;
            }
         }
      } while(actor.x - actor.radius < x + radius && index < actorCount);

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
      return velX[slot] - fixedMul(y - posY[slot], angularVelocity[slot]);
   }

   public static final int slotTop(int slot, int x) {
      return velY[slot] + fixedMul(x - posX[slot], angularVelocity[slot]);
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

         velX[free] = 0;
         velY[free] = 0;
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
         vx = slotLeft(parent, y);
         vy = slotTop(parent, x);
         rotation = 0;
      } else {
         vx = velX[slot];
         // 40960 is 10.0 in 20.12, taken off vy each step before the position moves.
         vy = velY[slot] - fixedMul(40960, dt);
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
         velX[parent] += fixedDiv(scaledX, slotMass[parent]);
         velY[parent] += fixedDiv(scaledY, slotMass[parent]);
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
            velX[parent] -= fixedDiv(scaledX, slotMass[parent]);
            velY[parent] -= fixedDiv(scaledY, slotMass[parent]);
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
      velX[slot] = fixedMul(vx, 4055);
      velY[slot] = fixedMul(vy, 4055);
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
}
