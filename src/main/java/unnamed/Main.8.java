/*
 * Runs the game as one MIDlet whose state lives entirely in static fields, so the static methods
 * share it without passing it around. handleInput applies one step of control to the per-slot
 * physics arrays, scores tricks and ends runs when a challenge fails; stepPhysics then moves the
 * camera. A small state machine slides the panel between cursorY -90 and 53, and the draw methods
 * offset their output by that slide. Inputs can be packed into rawBuf, serialized, and replayed
 * one byte per frame through updateFrame2, which feeds them back into handleInput. Achievement
 * bits are kept in rawMark.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static Engine canvas;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenMode;
    public static int refreshState;
    /**
     * Both arrays have a fixed length of 6, so any slot index used with them must be 0 to 5.
     */
    public static final Object[] slotObjects = new Object[6];
    public static final int[] slotValues = new int[6];
    public static int[] valueTable;
    public static int lineSpacing;
    public static int selectedItem;
    public static String statusText;
    public static int[] effectTable;
    public static int tickLength;
    /**
     * Set to 5 or 8 by the start, resume and options handlers, and zeroed once isReady accepts
     * accumulatedFlags.
     */
    public static int inputMask;
    public static StringBuffer logBuffer;
    /**
     * When true, the next call to handleStart, handleResume or handleOptions only clears it and
     * calls resumeProgress, instead of starting anything.
     */
    public static boolean confirmPending;
    /**
     * Bits are only ever ORed in here (3 or 5), never cleared, so flags from earlier handler calls
     * still count toward isReady.
     */
    public static int accumulatedFlags;
    public static boolean changed;
    public static int[] keyTable;
    public static Actor[] sprites;
    public static int spriteCount;
    public static int[] scoreTable;
    public static boolean[] bulletAlive;
    public static boolean[] bulletHit;
    public static boolean[] active2;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] bounceXs;
    public static int[] bounceYs;
    public static int[] bonuses;
    public static int[] coinValue;
    public static int[] trackOffsets;
    public static int[] coinState;
    public static int tickBase;
    public static int cameraX;
    public static int halfWidth;
    public static int viewBottom;
    public static int viewRight;
    public static short[] tileMap;
    public static int stageCount;
    public static int[] scoreDigits;
    public static int bonusTotal;
    public static int effectSlotA;
    public static int effectSlotB;
    public static int activeIndex;
    public static int actionCount;
    public static String hudText;
    /**
     * drifting marks that drift scoring is running, and colorA holds the posX from which the next
     * scoring block is measured.
     */
    public static boolean drifting;
    public static int colorA;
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
    public static int spawnCount;
    public static int lastAction;
    public static int drainCount;
    public static boolean forceInput;
    public static String labelText;
    public static int gameMode;
    public static int boardType;
    public static int levelIndex;
    public static boolean flagP;
    public static boolean flagQ;
    public static boolean flagR;
    public static boolean flagS;
    public static int bestScoreSoFar;
    public static boolean paused;
    public static int menuTop;
    public static int menuBottom;
    public static boolean introShown;
    public static boolean hasWarning;
    public static boolean runComplete;
    public static boolean hasLost;
    public static int cursorIndex;
    public static boolean soundOn;
    public static int volume;
    public static int stageIndex;
    public static int terrainType;
    public static boolean firstRound;
    public static boolean isNewBest;
    public static boolean isBelow;
    public static boolean hasMadeMatch;
    public static boolean savedIsNewBest;
    public static boolean savedIsBelow;
    public static boolean savedHasMadeMatch;
    public static boolean savedFirstRound;
    public static int menuIndex;
    public static int maxLevel;
    public static int[] unlockTable;
    public static int tutorialStep;
    public static String titleText;
    public static int mode;
    public static Clock2 loop;
    public static boolean canDrop;
    public static boolean isLost;
    public static Graphics bufferGraphics;
    public static int shakeTimer;
    public static int flashTimer;
    public static int boxI;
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
        boolean bulletAliveB = bulletAlive[effectSlotB];
        boolean bulletAliveA = bulletAlive[activeIndex];

        boolean bulletHitB = bulletHit[effectSlotB];
        boolean bulletHitA = bulletHit[activeIndex];
        boolean bulletAliveH = bulletAlive[effectSlotA];
        // This value is later passed to mulCos and mulSin, so the thrust follows it; it is also
        // compared against dragOriginX to measure rotation while no slot is alive.
        slotOffset = slotOffsetOf(effectSlotA);
        posX = itemX[effectSlotA];
        posY = itemY[effectSlotA];
        velX = bounceXs[effectSlotA];
        // Keeps the body from moving back past sprites[0].position: backward velocity there is
        // zeroed, and velX is zeroed with it so the rest of this step sees no backward motion.
        if (posX < sprites[0].position && velX < 0) {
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
                if (dragMax < sprites[focusActorIndex].extent) {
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
                if (itemX[effectSlotA] < sprites[focusActorIndex].position) {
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
                hudText = String.valueOf(velX2 = roundUnit(sprites[focusActorIndex].position - itemX[effectSlotA]) - 2);
                if (posX > sprites[focusActorIndex].position) {
                    endGame(12);
                } else if (velX <= 0) {
                    bounceXs[effectSlotA] = (bounceXs[activeIndex] = (bounceXs[effectSlotB] = 0));
                    active2[effectSlotA] = (active2[activeIndex] = (active2[effectSlotB] = true));
                    stopX = posX;
                    endRound();
                }
            } else if (bestIndex > 0) {
                hudText = String.valueOf(velX2 = roundUnit(sprites[focusActorIndex].position - posX) - 2);
                if (posX > sprites[focusActorIndex].position) {
                    endGame(11);
                }
            }
        }
        if (spin != 0) {
            // Each unit of spin adds 6 * 1024 = 6144 to the body's coinState.
            coinState[effectSlotA] += spin * 6 * 1024;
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
        updateCamera(maxOf(itemX[effectSlotA] + bounceXs[effectSlotA] / 8, cameraX - halfWidth + 44683), itemY[effectSlotA]);
    }

    /**
     * -1 marks the waypoint, label, focus and challenge fields as unset; handleInput only acts on
     * the challenge fields while they are above 0.
     */
    public static final void resetState() {
        currentWaypoint = 0;
        labelIndex = -1;
        bestCount = -1;
        focusActorIndex = -1;
        bestIndex = -1;
        baseLine = -1;
        bestScore3 = -1;
        dragging2 = false;
        hasHint = false;
        gameOver = false;
        currentValue = 0;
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
            if (loop.time - cameraX2 > 2500) {
                ++cursorSpeed;
                resetAnimationDown();
            }
            return;
        }
        if (cursorSpeed == 3 && animateDown()) {
            cursorSpeed = 0;
            setPendingKey(68);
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
     * Skips the slide-in and holds right away; loop.tick runs first so that loop.time is current
     * when stored as the hold start.
     */
    public final void startGame2() {
        cursorSpeed = 2;
        loop.tick();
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
            setPendingKey(68);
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
            setPendingKey(68);
        }
    }

    /**
     * Sets the origin at the current waypoint, then scans forward, wrapping to 0, for the next
     * actor of a listed kind, or of kind 2-5 or 22 with a nonzero argument. sprites must hold at
     * least one such actor, or the scan never stops. Landing on kind 0 puts the origin back at the
     * first actor.
     */
    public static void advanceWaypoint() {
        setOrigin(sprites[currentWaypoint].position);
        int n2 = 0;
        while (n2 == 0) {
            ++currentWaypoint;
            currentWaypoint = ((currentWaypoint >= spriteCount) ? 0 : currentWaypoint);
            final Actor actor = sprites[currentWaypoint];
            if (actor.kind == 1 || actor.kind == 0 || (actor.kind >= 11 && actor.kind <= 21) || actor.kind == 23 || actor.kind == 24 || actor.kind == 26) {
                n2 = 1;
            } else {
                n2 = (actor.kind >= 2 && actor.kind <= 5 || actor.kind == 22) ? ((actor.argument != 0) ? 1 : 0) : 0;
            }
        }
        if (sprites[currentWaypoint].kind == 0) {
            setOrigin(sprites[0].position);
        }
    }

    public static void checkCheckpoint() {
        // Kind 0 finishes at once; otherwise moveTowards is called each time and key 68 is posted
        // when it returns true.
        if (sprites[currentWaypoint].kind == 0 || moveTowards(sprites[currentWaypoint].position)) {
            setPendingKey(68);
        }
    }

    public static void resetToFirstWaypoint() {
        setOrigin(sprites[0].position);
    }

    public static final void drawTop() {
        // Both branches give 53 - cursorY, so the offset is 0 when the panel is fully in and 143
        // at the start of the slide.
        drawPackedAt(43629149676699825L, 0, (cursorY < 0) ? (53 + -1 * cursorY) : (53 - cursorY));
        drawFrame(screenGraphics, 23, screenWidth, screenHeight);
        popTransform();
    }

    public static final void drawMenuBackground(boolean b) {
        drawPacked(1146771996725L);
        Graphics graphics = screenGraphics;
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
            instance.draw(screenGraphics);
        }
        popTransform();
    }

    public static final void drawPanel() {
        drawPackedAt(43629149676699825L, 0, (cursorY < 0) ? (53 + -1 * cursorY) : (53 - cursorY));
        final Graphics screenGraphics = Main.screenGraphics;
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
        if (hasInput() || cursorY < 53 || b) {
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
        final int argument = actor.argument;
        final int extent = actor.extent;
        
        String s = " ";
        switch(kind) {
        default: {
            s = " ";
            break;
        }
        case 0: {
            // logBuffer is shared and reused, so each case copies it with toString before
            // returning.
            logBuffer.setLength(0);
            logBuffer.append(getString(115));
            s = logBuffer.toString();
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
            if (Actor.isLocked(argument)) {
                s = getString(117);
                break;
            }
            if (Actor.isBlocked(argument)) {
                s = getString(118);
                break;
            }
            if (Actor.isSwitch(argument) || Actor.isTrap(argument)) {
                s = getString(120);
                break;
            }
            s = " ";
            break;
        }
        case 5: {
            if (Actor.isBlocked(argument)) {
                s = getString(119);
                break;
            }
            if (Actor.isSwitch(argument) || Actor.isTrap(argument)) {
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
                    n2 = sprites[j].extent;
                    break;
                }
            }
            n = roundUnit(absValue(n2 - extent));
            logBuffer.setLength(0);
            logBuffer.append(getString(122));
            replaceArgument(logBuffer, 0, String.valueOf(n));
            s = logBuffer.toString();
            break;
        }
        case 21: {
            int n3 = 0;
            for (int k = i + 1; k < spriteCount; ++k) {
                if (sprites[k].kind == 25) {
                    n3 = sprites[k].position;
                    break;
                }
            }
            // Same as kind 20, but it compares the absolute positions of this actor and the next
            // kind-25 actor.
            n = roundUnit(absValue(n3) - absValue(actor.position));
            logBuffer.setLength(0);
            logBuffer.append(getString(121));
            replaceArgument(logBuffer, 0, String.valueOf(n));
            s = logBuffer.toString();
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
                final int argument2 = sprites[l].argument;
                String s3;
                if (Actor.isSwitch(argument2)) {
                    s3 = getString(131);
                }
                else {
                    if (!Actor.isTrap(argument2)) {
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
                initPair(sprites[i].position, sprites[i].extent, kind == 14);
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
        if (!bulletAlive[bossHealth]) {
            if (tooFast) {
                if (!bulletAlive[pairTail]) {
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
            final int[] array = bounceXs;
            final int n4 = bossHealth;
            array[n4] += coinValue[bossHealth] * n;
            final int[] array2 = bounceYs;
            final int n5 = bossHealth;
            array2[n5] -= bonuses[bossHealth] * n;
        }
        final int slotOffsetOf = slotOffsetOf(pairSlot);
        // When slotOffsetOf leaves the range -60 to 60, coinState is nudged by intToFixed(2)
        // toward the opposite sign on each step.
        if (slotOffsetOf < -60 || slotOffsetOf > 60) {
            final int n6 = (slotOffsetOf < 0) ? 1 : -1;
            final int[] coinState = Main.coinState;
            final int pairSlot = Main.pairSlot;
            coinState[pairSlot] += intToFixed(n6 * 2);
        }
        final int n7 = itemX[effectSlotA];
        final int n8 = itemX[pairSlot];
        // An enraged pair stops chasing once the player is more than 16384 ahead. A normal pair,
        // after more than 5 steps, ends the run with endGame(6) if the player falls more than
        // 32768 behind it, and halves its own velocity first.
        if (bossEnraged && n7 > n8 + 16384) {
            clearPairActive();
        }
        else if (!bossEnraged && progress > 5 && n7 + 32768 < n8) {
            final int[] array3 = bounceXs;
            final int pairSlot2 = Main.pairSlot;
            array3[pairSlot2] /= 2;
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
            setPendingKey(67);
        }
    }

    /**
     * Layout: the count through writeInt, then boardType, levelIndex and gameMode as one byte
     * each, then rawPos input bytes. It returns the offset just past the data, and the array must
     * have room for all of it.
     */
    public static int serializeInputs(final byte[] array, final int n) {
        int n2 = 0;
        n2 = n;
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
     * Rewinds playback to the first recorded byte before the level and actors are reset.
     */
    public static void resetRun() {
        playbackIndex = 0;
        runComplete = false;
        resetLevel();
        resetActors();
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
            loop.tick();
            updateState();
            scheduleTick(fixedDivInt(60, 1000));
            if (bossAlive && b) {
                updatePair();
            }
            if ((isLost || canDrop) && b) {
                updateCrash();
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
        if (confirmPending) {
            confirmPending = false;
            resumeProgress();
            return;
        }
        autoPlay = true;
        accumulatedFlags |= 5;
        int flags = accumulatedFlags;
        inputMask = 5;
        if (isReady(flags)) {
            inputMask = 0;
            confirmPending = true;
            setPendingKey(68);
        }
    }

    public static void handleStart() {
        if (confirmPending) {
            confirmPending = false;
            resumeProgress();
            return;
        }
        // A fresh start clears the recording and turns replay off before asking isReady; if that
        // passes, key 68 is posted and the next call goes to resumeProgress.
        rawPos = 0;
        autoPlay = false;
        accumulatedFlags |= 3;
        int flags = accumulatedFlags;
        inputMask = 5;
        if (isReady(flags)) {
            inputMask = 0;
            confirmPending = true;
            setPendingKey(68);
        }
    }

    public static void handleOptions() {
        if (confirmPending) {
            confirmPending = false;
            resumeProgress();
            return;
        }
        // Unlike the other two handlers, this one uses input mask 8.
        inputMask = 8;
        accumulatedFlags |= 5;
        if (isReady(accumulatedFlags)) {
            inputMask = 0;
            confirmPending = true;
            setPendingKey(68);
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
}
