/*
 * Holds the program's shared static state as a MIDlet, together with the drawing and text helpers
 * that read it. The static fields are set elsewhere and read here. Character sprites are drawn per
 * heading from 64-character strings: a 32-step direction index picks a two-character offset, and
 * the point is then drawn through drawFrameAt. The HUD countdown icon, screen borders, rounded
 * panels and list rows draw straight into the shared graphics. Each drawPacked or drawPackedAt
 * call is paired with a later popTransform. Nine 46x46 board-cell images are created once with
 * createCellImages and then redrawn by renderCellImages.
 */
package unnamed;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static Engine canvas;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static final int[] slotValues = new int[6];
    public static final int[] boardCells = new int[91];
    public static DataInputStream dataStream;
    public static int loadStep;
    public static int inputMask;
    public static int[] layerIds;
    public static int levelIndex;
    public static int frameCounter;
    public static int flagMask;
    public static StringBuffer logBuffer;
    public static boolean boxFlag;
    public static int rowCount;
    public static int[] flags;
    public static boolean[] activeSlots;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] angleTable;
    public static int[] coinFrame;
    public static int activeTime;
    public static int localPlayer;
    public static int actionCode;
    public static String hudText;
    public static boolean dragging;
    public static boolean hasHazard;
    public static int colorA;
    public static int colorB;
    public static int bannerX;
    public static int bannerW;
    public static int effectSlotA;
    public static int progress;
    public static int gameMode;
    public static int boardType;
    public static boolean alarmActive;
    public static boolean hasLost;
    public static int menuIndex;
    public static boolean changed;
    public static int prevPick;
    public static Image backBuffer;
    public static int backgroundKey;
    public static int footerHeight;
    public static int bannerH;
    public static int boxA;
    public static int boxB;
    public static boolean bulletHit;
    public static int boxC;
    public static int boxD;
    public static int boxG;
    public static int carAngle;
    public static int scrollX;
    public static int scrollY;
    public static int lastY;
    public static boolean busy;
    public static int countdownTotal;
    public static int countdownElapsed;
    public static int menuTop;
    public static int bitmapScale;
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
    public static int cursorIndex;
    /**
     * Cached cell images with their Graphics and per-cell terrain counters, all nine entries long;
     * they stay null until createCellImages runs.
     */
    public static Image[] frameImages;
    public static Graphics[] frameGraphics;
    public static int[] frameIds;
    public static boolean frameFlagA;
    public int selection;
    public static final int[] bonusTable;
    public static final int[] bonusTimes;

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
        // countdownTotal must be nonzero here or the division throws. Example: elapsed 3 and total
        // 1000 give 196608 / 1000 = 196 degrees.
        if ((sweep = (countdownElapsed << 16) / countdownTotal) < 0) {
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
                int dx = mulSin(seed = Clock.now(), 4622436 >> (phase << 2) & 0xf);
                int dy = mulCos(seed, 4622436 >> (phase << 2) & 0xf);
                drawLine(graphics, x - dx + 4, y - dy + 4, x + dx + 4, y + dy + 4);
            }
        }
        drawFrameAt(graphics, frame, x, y, param);
    }

    public static final void drawPlayerMarker(int n) {
        int markerX = toScreenX(itemX[n]);
        int markerY = toScreenY(itemY[n]);
        // The frame parameter is markerPhase of the marker's world x shifted right by 11, so it
        // changes as the item moves horizontally.
        drawFrameAt(graphics, 16, markerX, markerY, markerPhase(itemX[n]) >> 11);
    }

    /**
     * Draws the character at entity index, sampled at offset fixedDivInt(-3, 10), plus the two
     * item markers. Type 2 uses its own outline strings and frame 19. Other types use frame 17
     * (type 0) or 18 (type 1), and type 1 also draws a spark trail. The outline is drawn first,
     * then the markers, then the layers on top.
     */
    public static final void drawCharacter(int index, int firstMarker, int secondMarker, int type) {
        int screenX = toScreenX(entityX(index, fixedDivInt(-3, 10), 0));
        int screenY = toScreenY(entityY(index, fixedDivInt(-3, 10), 0));
        int angle;
        // heading reduced to one of 32 directions
        int direction = (angle = normalizeAngle(slotOffset(coinFrame[index]) + 6)) * 32 / 360 & 0x1f;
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
        if (index == localPlayer) {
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
        clipRect(graphics, 0, 0, screenWidth, screenHeight - footerHeight);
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
            // Setting backgroundKey to Integer.MAX_VALUE makes later backdrop drawing see a key
            // that no real background has matched.
            if (backgroundKey != Integer.MAX_VALUE) {
                backgroundKey = Integer.MAX_VALUE;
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
        fillBackdrop(top, color, param, 5, 7);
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
            String language = instance.languageCode;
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
        GameMenu menu = getActiveMenu();
        drawPacked(1689146227949774L);
        drawFrameOutline();
        drawPacked(5066893191545017L);
        menu.paint(graphics);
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
     * through the shared logBuffer, which wipes whatever that buffer held.
     */
    public final String getCurrentLevelTitle() {
        if (levelIndex != noteIndex) {
            logBuffer.setLength(0);
            logBuffer.append(getString(94 + levelIndex));
            noteText = logBuffer.toString();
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
        if ((type = itemType(index)) == 25) {
            return 0x20005000 | getVolume();
        }
        return 0;
    }

    // Shows up to 7 rows and keeps the selected one inside the visible window.
    public final void drawList() {
        drawPacked(3378103461609661L);
        int selected = getSelectedIndex();
        int count = getItemCount();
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
        int visible = minOf(7, getItemCount());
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
        if (noteCount < getItemCount() - 7) {
            drawMenuBox();
        }
    }

    private static void paintListItem(int index, int row, int top) {
        // A row's y is its row number times the low field of the packed value, plus top.
        drawPackedAt(3378103461609499L, 0, row * unpackLow(3378103461609499L) + top);
        int selected = index == getSelectedIndex() ? 1 : 0;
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
     * Builds the text in the shared logBuffer and returns a new String each call. A blocked cell
     * gives string 13. In mode 1, a negative value gives string 14 and other values give string 16
     * plus the value. Other modes give string 17 plus the value.
     */
    public static final String getCellStatusText() {
        logBuffer.setLength(0);
        int available;
        if ((available = !isCellBlocked(boardType, cursorIndex) ? 1 : 0) != 0) {
            int value = cellValue(boardType, cursorIndex);
            if (gameMode == 1) {
                if (value < 0) {
                    logBuffer.append(getString(14));
                } else {
                    logBuffer.append(getString(16));
                    logBuffer.append(" ");
                    logBuffer.append(String.valueOf(value));
                }
            } else {
                logBuffer.append(getString(17));
                logBuffer.append(" ");
                logBuffer.append(String.valueOf(value));
            }
        } else {
            logBuffer.append(getString(13));
        }
        return logBuffer.toString();
    }

    /**
     * Must run before renderCellImages, which reads the arrays it allocates. The loop counts down
     * and fills indices 8 to 0.
     */
    public static final void createCellImages() {
        frameFlagA = true;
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
     * Only raises frameFlagA; the images themselves are not redrawn here.
     */
    public static final void invalidateCellImages() {
        frameFlagA = true;
    }
}
