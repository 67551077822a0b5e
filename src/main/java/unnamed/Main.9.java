/*
 * A MIDlet that keeps the game's shared state in static fields and supplies the fixed-point
 * helpers that draw it: sine lookup, a 3D rotate-and-project pipeline, hashed value noise,
 * particle shapes and save-record encoding. initGame2 sets the sequence constants and startSession
 * resets the camera. updateState then moves a four-phase sequence on by one step per frame, and
 * drawState, called from renderFrame, draws it. Projected drawing works as a pen: drawProjected
 * keeps its last point in cursorX/cursorY2, so every stroke begins with a call that has draw set
 * to false. readRecord and writeRecord must walk the same byte layout for each record name.
 */
package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static Engine stage;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int tickCount;
    public static int scrollX;
    public static int GameState;
    public static final Object[] resources = new Object[6];
    public static final int[] resourceIds = new int[6];
    public int counter;
    public static int[] tileIndexes;
    public static int levelIndex;
    public static int frameCounter;
    /**
     * Declared volatile so that a write from one thread is seen by reads on other threads without
     * taking a lock.
     */
    public static volatile int keyState;
    private static int[] savedTable;
    private static final Clock mainEngine;
    public static int camX;
    public static int scrollOffset;
    public static int[] typeCosts;
    public static byte[] buffer;
    public static int[] bulletX;
    public static int[] spriteHeights;
    public static int[] bulletSpeed;
    public static int[] trackX;
    public static int[] trackY;
    /**
     * sin() reads only indices 0..127 as one quarter wave and folds the other three quarters of a
     * 512-step circle onto it. Callers shift results right by 16, so a table value of 65536 stands
     * for one.
     */
    public static int[] sinTable;
    public static int activeTime;
    public static short[] soundIds;
    public static byte[] byteTable;
    public static int columnCount;
    public static int bonusPoints;
    public static boolean hasPendingLink;
    public static int effectSlotA;
    public static int effectSlotB;
    public static int activeIndex;
    public static int actionCount;
    public static int actionCode;

    public static boolean gameOver;
    public static int slotIndex;
    public static int pairSlot;
    public static int lastAction;
    public static int spawnCount;
    public static boolean busy2;
    public static boolean cheatB;
    public static int progress;
    public static boolean autoPlay;
    public static boolean ended;
    public static int bestTime;
    public static int bestScore2;
    public static boolean hasWarning;
    public static int maxLevel;
    public static int bestTime2;
    public static String bestText;
    public static int[] colorsA;
    public static int[] colorsB;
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
    public static int bannerY;
    public static int viewHeight;
    public static int bannerH;
    public static int tintColor;
    public static int shadeColor;
    public static int bannerSpeed;
    public static int bannerAlpha;
    public static int iconA;
    public static int iconB;
    public static int fogColor;
    public static int iconD;
    public static int iconF;
    public static int carX;
    public static int carY;
    public static int carAngle;
    public static int pendingLinks;
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * readRecord and writeRecord each treat these five arrays as holding 27 entries.
     */
    public static final int[] bonusTable;
    public static final int[] bonusTimes;
    public static final boolean[] bonusFlagsA;
    public static final boolean[] bonusFlagsB;
    public static final int[] bonusScores;
    public static int codeA;
    public static int codeB;

    /**
     * Scatters count small stars around (x, y). Each offset is the readBits value modulo spread,
     * given a sign by a one-bit read and scaled by scale/256; a raw offset of 300 with scale 128
     * lands 150 pixels out. A spread of zero throws ArithmeticException.
     */
    public static final void drawParticles(int color, int x, int y, int count, int radius, int seed, int spread, int scale) {
        Graphics g;
        (g = screenGraphics).setColor(color);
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
        Graphics g = screenGraphics;
        int px = distanceX(actor.x);
        int py = distanceY(actor.y);
        int alpha = actor.strength() * actor.scale >> 8;
        g.setColor(blendColor(0xFFFFFF, fogColor, alpha));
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
        Graphics g = screenGraphics;
        int level = actor.strength();
        // The tint and shade colours are averaged channel by channel. Masking with 0xFEFEFE before
        // the halving shift stops each channel's low bit from spilling into the channel below, so
        // 0x010203 becomes 0x000101.
        g.setColor(blendColor(0xFFFFFF, ((tintColor & 0xFEFEFE) >> 1) + ((shadeColor & 0xFEFEFE) >> 1), level));
        // The diameter grows with strength, from 9 at level 0 to 9 + 19 = 28 at level 256.
        int size = 9 + (19 * level >> 8);
        g.drawArc(distanceX(actor.x) - (size >> 1), actor.y + 9 - (size >> 1), size, size, 0, 360);
    }

    /**
     * Updates or draws one particle trail depending on the actor flags
     */
    public static final void drawObject(Actor actor) {
        // sx and sy wobble by up to ±4 pixels as elapsedTime advances, since the sine values are
        // multiplied by 4 and shifted down by 16.
        int sx = sin(elapsedTime() >> 1) * 4 >> 16;
        int sy = cos(elapsedTime() >> 1) * 4 >> 16;
        screenGraphics.setColor(0);
        int px = distanceX(actor.x);
        int py = distanceY(actor.y);
        if ((actor.flags & 1) != 0) {
            // A trail of zero means no earlier position has been stored, so the first frame with
            // flag 1 only records a position and draws nothing.
            if (actor.trail != 0) {
                // Unpacks the stored previous position: the top 16 bits hold x, the low 15 bits
                // hold the size of y, and bit 15 makes that y negative.
                drawTrail(px - sx, py - sx, distanceX(projectX(actor.trail >> 16)), distanceY((actor.trail & 0x8000) != 0 ? -projectX(actor.trail & 0x7FFF) : projectX(actor.trail & 0x7FFF)), 15 * actor.scale >> 12, 0xFFAA00);
            }
            // Packs the current position for the next frame: (x - sx) goes into the upper half,
            // (|y| - sy) is masked to 15 bits, and bit 15 (32768) is set when y is negative.
            actor.trail = unprojectX(actor.x) - sx << 16 | absValue(unprojectX(actor.y)) - sy & 0x7FFF | ((actor.y < 0) ? 32768 : 0);
        }
        if ((actor.flags & 2) != 0) {
            fillRectangle(screenGraphics, px, py, 3 * actor.scale >> 12, 3 * actor.scale >> 12);
        }
        if ((actor.flags & 4) != 0) {
            drawLine(screenGraphics, px - sx, py - sy, px + sx, py + sx);
            drawLine(screenGraphics, px - sx + 1, py - sy + 1, px + sx + 1, py + sx + 1);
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
        int seed = Clock.next();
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
        (g = screenGraphics).setColor(color);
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
        drawFrameAt(screenGraphics, color, x, y, actor.strength() >> 4);
    }

    /**
     * Resets the in-memory values behind one record name and does nothing for an unknown name. The
     * first name zeroes the scores, unlocks, bestTime and both codes, and sets bestScore2 to 2;
     * the second clears the input data.
     */
    public final void resetRecord(String s) {
        if (s.equals("stuntman2gd")) {
            busy2 = false;
            resetScores();
            resetUnlocks();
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
        cameraMinY = (int)   0x00D80000L;
        cameraMaxY =  0x00780000;
        cameraSpeed = 0x0002C000;
        enemyCount3 = (int)0x00001C28L;
        comboBonus = (int)0x000005A1L;
        dropSpeedY = (int)0xFFFFF1ECL;
        // An angle of -1 marks that no target is active. spawnTarget sets it to 30, and
        // updateState sets -1 again when the target is removed.
        hoverTile.angle = -1;
        // This radius is the half-width of the square hit box that updateState checks against the
        // track point.
        hoverTile.radius = projectX(typeCosts[30]);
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
                int dist = absValue(hoverTile.x - trackX[effectSlotA]);
                int distY = absValue(hoverTile.y - trackY[effectSlotA]);
                // A hit needs both axis distances to be inside the radius. It awards 20 progress
                // when a link is pending and 10 otherwise, then removes the target with a burst.
                if (dist < hoverTile.radius && distY < hoverTile.radius) {
                    hoverTile.angle = -1;
                    hasHover = false;
                    int bonus;
                    addProgress(bonus = (hasPendingLink ? 20 : 10));
                    Actor.emitBurst(hoverTile.x, hoverTile.y, 0, 7, 10, 10);
                } else if (trackY[effectSlotA] > hoverTile.y) {
                    hoverTile.angle = -1;
                    hasHover = false;
                    Actor.emitBurst(hoverTile.x, hoverTile.y, 0, 7, 10, 10);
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
                debrisTarget.x = trackX[effectSlotA];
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
            debrisTarget.x = trackX[effectSlotA];
            int floor = evalSegmentAt(0, debrisTarget.x);
            int dist;
            if ((dist = absValue(debrisTarget.y - floor)) < fixedCode) {
                debrisTarget.y = floor + fixedCode;
            }
            // debrisFalling latches, so endRound is called only once and never after the game has
            // ended.
            if (!ended && !debrisFalling && trackY[effectSlotA] > debrisTarget.y) {
                debrisFalling = true;
                endRound();
            }
        }
    }

    public static final void drawState() {
        Graphics g;
        (g = screenGraphics).setColor(0);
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
                cursorX = smoothNoise((trackX[effectSlotA] >> 10) + (row >> 1), 4, 6);
                g.drawRect(x - cursorX, row, debrisWidth, debrisHeight);
                row -= debrisHeight;
            }
            if (debrisFalling) {
                drawFrame(g, 34, x - smoothNoise((trackX[effectSlotA] >> 10) + (y - 22 >> 1), 4, 6), y - 22);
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
            drawLine(screenGraphics, sx, sy, cursorX, cursorY2);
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
        screenGraphics.fillArc(px - (d >> 1), cy - (d >> 1), d, d, 0, 360);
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
            if ((Clock.next() & 0xFF00) > i) {
                fillRectangle(g, x, y, 1, 1);
            }
            ++y;
            i += step;
        }
    }

    public static final void renderFrame(int height) {
        startFrame(15728960L);
        // Reset at the start of each frame. The link is opened only if drawing raised this count
        // above zero.
        pendingLinks = 0;
        viewHeight = height;
        // A non-zero height clips that many rows off the bottom of the screen.
        if (viewHeight != 0) {
            setClipRect(screenGraphics, 0, 0, screenWidth, tickCount - viewHeight);
        }
        drawScene();

        if (isLost || canDrop) {
            drawState();
        }
        // The view offsets are recorded before the item and track passes that follow.
        viewOffsetX = negDistanceX();
        viewOffsetY = negDistanceY();
        // Items are drawn in two passes, one behind the track and one in front of it, so this
        // order sets the layering.
        drawItems(false);
        drawTrack();
        drawItems(true);
        drawEffect(effectSlotA, effectSlotB, activeIndex, maxLevel);
        drawSpecialTiles();
        if (pairSlot != -1) {
            drawEffect(pairSlot, lastAction, spawnCount, bestTime2);
        }
        if (pendingLinks > 0) {
            openGameLink();
        }
        sortSprites();
        if (autoPlay) {
            updateStars(camX >> 8, scrollOffset >> 10);
        }
        drawMountains();
        if (hasWarning) {
            drawScreenBorder();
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
        int segment = clampValue(unprojectX(trackX[i]) / 22, 0, columnCount - 1);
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
        int x = trackX[i];
        int y = 119156 - projectX(soundIds[segment]) - 2000;
        Actor.emitDust(x + Clock.next() % range, y + Clock.next() % 2000);
        Actor.emitDust(x + Clock.next() % range, y + Clock.next() % 2000);
        Actor.emitDust(x + Clock.next() % range, y + Clock.next() % 2000);
    }
}
