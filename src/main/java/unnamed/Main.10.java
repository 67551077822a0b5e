/*
 * Renders a side-scrolling scene from static state shared by every method: a particle layer, a
 * 240x128 sky-and-hill image kept up to date one column at a time, colour bands above the horizon,
 * ground tiles from per-column type and height arrays, far silhouettes, items and sprites. viewX
 * and viewY place the world on screen; cameraX drives the sky image. drawTrack sets firstColumn
 * and endColumn, and drawSpecialTiles narrows and reuses them, so it must run after drawTrack in a
 * frame. initSkyBuffer creates backGC and must run before drawScene or scrollSkyBuffer.
 */
package unnamed;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so the draw methods read camera, track and theme state directly instead
 * of taking it as parameters.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {

    public static Engine canvas;

    public static Display display;

    public static Main instance;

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

    public static int scrollX;

    public static int scrollY;

    public static final int[] slotValues = new int[6];

    public static DataInputStream dataInput;
    public static int loadingProgress;
    /**
     * volatile, so a write from one thread is seen by others without holding lock.
     */
    public static volatile int resId;
    /**
     * scrollSkyBuffer shifts the change since lastCameraX right by 13, so the sky image moves one
     * column per 8192 units.
     */
    public static int cameraX;
    /**
     * drawScene puts the horizon at 90 + (scrollOffset >> 14).
     */
    public static int scrollOffset;
    public static Actor[] sprites;
    public static int spriteCount;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletSpeed;
    public static int gameTimer;
    /**
     * Indexed by track column; drawTrack, drawSpecialTiles and drawMountains use each entry as the
     * world Y of that column's surface.
     */
    public static short[] soundIds;
    /**
     * Tile type per track column; type 7 is skipped by drawTrack's frame pass and drawn by
     * drawSpecialTiles.
     */
    public static byte[] byteTable;
    public static int trackLength;
    /**
     * Packed position: x in the upper 16 bits, y in the lower 16, as drawItems unpacks it.
     */
    public static int[] eventKeys;
    /**
     * Low 6 bits choose the item kind; bit 0x40 chooses which drawItems pass draws it.
     */
    public static int[] eventFlags;
    public static int eventCount;
    public static int eventEffectA;
    public static int eventEffectB;
    public static String eventName;
    public static boolean eventTimer;
    public static boolean eventActive;
    /**
     * Theme 0, 1 or 2; picks colours, frame numbers and hill shapes. Other values get no hills in
     * drawTerrain and the default decorations in drawMountains.
     */
    public static int bgStyle;
    public static boolean autoPlay;
    public static boolean alarmActive;
    public static int boardColor;
    public static int trackColor;
    /**
     * One packed particle per entry, x in the upper half and y in the lower; 0 means not yet
     * seeded.
     */
    public static int[] cellSeeds;
    /**
     * Created once by initSkyBuffer; used as a circular buffer whose seam is at colIdx % 240.
     */
    public static Image backBuffer;
    public static Graphics backGC;
    public static int colIdx;
    /**
     * Camera value the sky image was last brought up to; it trails cameraX by less than 8192.
     */
    public static int lastCameraX;
    public static int skyClipInset;
    public static int spriteVariant;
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
    public static int waterColumns;
    /**
     * Set by drawTrack, then narrowed to 0..trackLength by drawSpecialTiles.
     */
    public static int firstColumn;
    public static int endColumn;
    /**
     * Index into sprites whose countdown icon is drawn at countdownX, or -1; drawSprites reassigns
     * it every frame while alarmActive.
     */
    public static int countdownSprite;
    public static int countdownX;
    /**
     * sprites[countdownSprite].linkedIndex, drawn at linkedCountdownX.
     */
    public static int linkedCountdownSprite;
    public static int linkedCountdownX;
    public static boolean countdownAssigned;
    public static int viewX;
    public static int viewY;
    /**
     * When set, drawTerrain draws the theme 0 hills whatever bgStyle is.
     */
    public static boolean defaultTerrain;

    // Moves and draws the background particles: dots when bgStyle is 2, slanted streaks otherwise.
    public static final void updateStars(int scrollDX, int scrollDY) {
        Graphics g = graphics;
        boolean isStarry = bgStyle == 2;
        g.setColor(isStarry ? 0xFFFFFF : 0x99AAEE);
        // One seed per frame shared by all particles; the running shift below makes each particle
        // use different bits of it.
        int seed = Rng.next();
        int shift = 0;
        int i = cellSeeds.length;
        while (--i >= 0) {
            int star;
            // A zero entry is seeded from Rng.next() on first use.
            if ((star = cellSeeds[i]) == 0) {
                star = Rng.next();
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
            int a;
            // Java % can be negative, so 240 is added back; e.g. -5 % 240 = -5, which becomes 235.
            if ((a = ((moved >> 16) - (scrollDX >> layer)) % 240) < 0) {
                a = 240 + a;
            }
            int b;
            if ((b = ((moved & 0xffff) + (scrollDY >> layer)) % 320) < 0) {
                b = 320 + b;
            }
            if (isStarry) {
                fillRectangle(g, a, b, layer + 1, layer + 1);
            } else {
                drawLine(g, a, b, a - 2, b + 3);
            }
            // The unwrapped value is kept, so wrapping to the screen happens only when drawing.
            cellSeeds[i] = moved;
        }
    }

    /**
     * Fills all land columns first and then draws the edge frames, so frames overlay the fills.
     * Columns are 22 px wide, starting one left of viewX / 22, 13 in all; e.g. viewX = 100 gives
     * columns 3..15, with column 3 at x = -34.
     */
    public static final void drawTrack() {
        final Graphics g = Main.graphics;
        final int length = Main.trackLength;
        Main.firstColumn = viewX / 22 - 1;
        endColumn = Main.firstColumn + 11 + 2;
        for (int col = Main.firstColumn; col < endColumn; col++) {
            // Off-track columns read the height that clampValue gives; itemID is read only when
            // clampValue returns col unchanged and stays 0 otherwise.
            final int tile = Main.clampValue(col, 0, length - 1);
            byte itemID = 0;
            if (col == tile) {
                itemID = byteTable[tile];
            }
            int yOffset;
            // Columns whose surface is 320 or more below viewY are skipped.
            if ((yOffset = soundIds[tile] - viewY) < 320) {
                final int x = col * 22 - viewX;
                if (itemID != 7) {
                    g.setColor(boardColor);
                    // Types 2, 3, 5 and 6 start their fill 22 px lower.
                    if (itemID >= 2 && itemID <= 6 && itemID != 4) {
                        yOffset += 22;
                    }
                    fillRectangle(g, x, yOffset + 22, 22, 320 - (yOffset - 22));
                } else {
                    // A water column gets only a 6-px dark strip ending at its surface here;
                    // drawSpecialTiles draws its body.
                    g.setColor(0x192C2D);
                    fillRectangle(g, x, yOffset - 5, 22, 6);
                    waterColumns++;
                }
            }
        }
        for (int col = Main.firstColumn; col < endColumn; col++) {
            final int tile = Main.clampValue(col, 0, length - 1);
            byte iID = 0;
            if (col == tile) {
                iID = byteTable[tile];
            }
            int y;
            // Off-track columns alternate between 0 and 1 px of y offset (col & 1); water is
            // skipped.
            if (iID != 7 && (y = soundIds[tile] - viewY + (col != tile ? col & 1 : 0)) <= 320) {
                final int x = col * 22 - viewX;
                // The last argument is iID >> 2: 1 for types 4 to 6, 0 below 4.
                drawFrameAt(g, Main.tileFrame(iID), x - 3, y, iID >> 2);
            }
        }
    }

    // Draws the water tiles (type 7) and redraws the land tiles on both sides of them.
    public static final void drawSpecialTiles() {
        final Graphics g = Main.graphics;
        // Keeps the range drawTrack left, clamped so every byteTable and soundIds index is in
        // bounds.
        Main.firstColumn = Main.maxOf(Main.firstColumn, 0);
        endColumn = Main.minOf(endColumn, trackLength);
        for (int col = Main.firstColumn; col < endColumn; col++) {
            final byte t = Main.byteTable[col];
            final short height = Main.soundIds[col];
            if (t == 7) {
                g.setColor(0x5A8490);
                // The water body starts 22 px below the surface.
                fillRectangle(g, col * 22 - viewX, height - viewY + 22, 22, 320 - (height - viewY - 22));
            }
        }
        // A second pass, so water and neighbour frames sit on top of all the fills from the first
        // pass.
        for (int col = Main.firstColumn; col < endColumn; col++) {
            byte iID;
            if ((iID = Main.byteTable[col]) == 7) {
                final short height = Main.soundIds[col];
                drawFrameAt(g, Main.tileFrame(iID), col * 22 - viewX - 3, height - viewY, iID >> 2);
                int left = col - 1;
                int right = col + 1;
                // Land neighbours are drawn again so their frames overlap the water fill; they are
                // bounds-checked against the track, not against firstColumn..endColumn.
                if (left >= 0 && byteTable[left] != 7) {
                    short leftHeight = soundIds[col - 1];
                    Main.drawFrameAt(g, Main.tileFrame(byteTable[left]), left * 22 - viewX - 3, leftHeight - viewY, byteTable[left] >> 2);
                }
                if (right < trackLength && byteTable[right] != 7) {
                    short rightHeight = soundIds[right];
                    Main.drawFrameAt(g, Main.tileFrame(byteTable[right]), right * 22 - viewX - 3, rightHeight - viewY, byteTable[right] >> 2);
                }
            }
        }
    }

    /**
     * Type 7 maps to frame 36; other types map to 37 + 4 * bgStyle + type, with types above 3
     * folded down by 3, so 1 and 4 share a frame. E.g. bgStyle 1, type 5 gives 37 + 4 + 2 = 43.
     */
    public static final int tileFrame(int type) {
        if (type != 7) {
            if (type > 3) {
                type -= 3;
            }
            return 37 + (bgStyle << 2) + type;
        }
        return 36;
    }

    /**
     * Repaints the whole sky image around the current camera. The 241 calls cover world columns
     * -1..239 at the same x, so colIdx ends at 240 (seam at 0) and lastCameraX matches cameraX.
     */
    public static final void initSkyBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(240, 128);
            backGC = backBuffer.getGraphics();
        }
        colIdx = -1;
        lastCameraX = cameraX;
        skyScrollRight = false;
        int xx = 241;
        while (--xx >= 0) {
            Main.drawTerrain(backGC, colIdx, colIdx, 128);
            colIdx++;
        }
    }

    public static final void drawScene() {
        // With theme 1 and autoPlay, a frame where the low 7 bits of Rng.next() are zero draws
        // nothing and only calls setFillColor(horizonColor).
        if (bgStyle == 1 && autoPlay && (Rng.next() & 0x7F) == 0) {
            setFillColor(horizonColor);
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
        Main.setClipRect(g, 0, 0, 240 - wx + 1, 320 - skyClipInset);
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
        if ((scroll = cameraX - lastCameraX >> 13) != 0) {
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
            lastCameraX = cameraX - (cameraX - lastCameraX & 0x1fff);
        }
    }

    // Draws one background column: the sky gradient, then the hill layers of the current theme.
    public static final void drawTerrain(Graphics g, int worldX, int x, int height) {
        // Sky takes 141/256 of the column; for height 128 that is 70 rows of sky and 58 below.
        final int skyH = height * 141 >> 8;
        final int belowH = height - skyH;
        // Same as the bgStyle 0 path below, except that the first fill is skyH tall instead of
        // height.
        if (defaultTerrain) {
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
            Main.drawSparkle(g, x, ridge, y - ridge >> 1);
            if (y < skyH) {
                y = skyH;
            }
            int grd = 0xFF0000;
            // 0xFF0000 divided by the row count is a 16.16 step, so grd >> 16 falls from 255
            // toward 0 over the upper band.
            final int grad = 0xFF0000 / (skyH + (belowH >> 1) - y);
            for (; y < skyH + (belowH >> 1); y++) {
                // Weight is that ramp minus noise, floored at 0.
                int weight = (grd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                // Upper band mixes layer1Color with a 130-weighted blend of layer3Color and
                // layer1Color.
                g.setColor(Main.blendColor(Main.blendColor(layer3Color, layer1Color, 130), layer1Color, weight));
                Main.fillRectangle(g, x, y, 1, 1);
                grd -= grad;
            }
            // The lower band restarts the ramp over the rows left down to height.
            int lowerGrd = 0xFF0000;
            final int lowerGrad = 0xFF0000 / (height - y);
            for (; y < height; y++) {
                int weight = (lowerGrd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(layer3Color, Main.blendColor(layer3Color, layer1Color, 130), weight));
                Main.fillRectangle(g, x, y, 1, 1);
                lowerGrd -= lowerGrad;
            }
            return;
        }
        drawGradient(g, worldX, x, skyH);
        // Theme 0: same hills as the defaultTerrain path, with the first fill height-tall.
        if (bgStyle == 0) {
            int ridge = Main.minOf(skyH - ((smoothNoise(worldX, 1, 4) + smoothNoise(worldX, 5, 2) + valueNoise(worldX, 5, 2)) * (skyH + (skyH >> 1)) >> 8) + (skyH >> 2),
                    skyH) - smoothNoise(worldX, 5, 3);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, Main.minOf(ridge, skyH), 1, height);
            int y = skyH + (skyH - Main.minOf(ridge, skyH) >> 2);
            g.setColor(layer1EdgeColor);
            Main.drawSparkle(g, x, ridge, y - ridge >> 1);
            if (y < skyH) {
                y = skyH;
            }
            int grd = 0xFF0000;
            final int grad = 0xFF0000 / (skyH + (belowH >> 1) - y);
            for (; y < skyH + (belowH >> 1); y++) {
                int weight = (grd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(Main.blendColor(layer3Color, layer1Color, 130), layer1Color, weight));
                Main.fillRectangle(g, x, y, 1, 1);
                grd -= grad;
            }
            int lowerGrd = 0xFF0000;
            final int lowerGrad = 0xFF0000 / (height - y);
            for (; y < height; y++) {
                int weight = (lowerGrd >> 16) - Main.noiseOctave(worldX * y / belowH * 700 >> 8, y * y / belowH >> 3, 2, 1);
                if (0 > weight) {
                    weight = 0;
                }
                g.setColor(Main.blendColor(layer3Color, Main.blendColor(layer3Color, layer1Color, 130), weight));
                Main.fillRectangle(g, x, y, 1, 1);
                lowerGrd -= lowerGrad;
            }
            return;
        }
        // Theme 1 draws five layers back to front, each a fill plus an edge in its edge colour;
        // the +10000 and +9000 offsets give the far layers a profile unlike the near ones.
        if (bgStyle == 1) {
            int plainsUpper = skyH - ((smoothNoise(worldX, 1, 5) + smoothNoise(worldX, 5, 2)) * skyH >> 8);
            int plainsUpperFar = skyH - ((smoothNoise(worldX + 10000, 1, 5) + smoothNoise(worldX + 10000, 5, 2)) * skyH >> 8);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, plainsUpper, 1, skyH);
            g.setColor(layer1EdgeColor);
            Main.drawSparkle(g, x, plainsUpper, smoothNoise(worldX, 3, 7) >> 1);
            g.setColor(layer2Color);
            Main.fillRectangle(g, x, plainsUpperFar, 1, skyH);
            g.setColor(layer2EdgeColor);
            Main.drawSparkle(g, x, plainsUpperFar, smoothNoise(worldX + 10000, 3, 7) >> 1);
            // The lower pair sits about 90/256 of belowH under skyH.
            int plainsLower = skyH + (belowH * 90 >> 8) - ((smoothNoise(worldX, 1, 6) + smoothNoise(worldX, 4, 3)) * skyH >> 8);
            int plainsLowerFar = skyH + (belowH * 90 >> 8) - ((smoothNoise(worldX + 9000, 1, 6) + smoothNoise(worldX + 9000, 4, 3)) * skyH >> 8);
            g.setColor(layer3Color);
            Main.fillRectangle(g, x, plainsLower, 1, skyH);
            g.setColor(layer3EdgeColor);
            Main.drawSparkle(g, x, plainsLower, smoothNoise(worldX, 3, 7) >> 1);
            g.setColor(layer4Color);
            Main.fillRectangle(g, x, plainsLowerFar + 5, 1, skyH);
            g.setColor(layer4EdgeColor);
            Main.drawSparkle(g, x, plainsLowerFar + 5, smoothNoise(worldX + 10000, 3, 7) >> 1);
            int frontGrassTopY = skyH + belowH - ((smoothNoise(worldX, 1, 7) + smoothNoise(worldX, 3, 4)) * skyH >> 8);
            g.setColor(layer5Color);
            Main.fillRectangle(g, x, frontGrassTopY, 1, skyH);
            g.setColor(layer5EdgeColor);
            Main.drawSparkle(g, x, frontGrassTopY, smoothNoise(worldX, 3, 7) >> 1);
            return;
        }
        if (bgStyle == 2) {
            // Theme 2 uses valueNoise for the masonry heights.
            int backMasonryTop = skyH - ((valueNoise(worldX, 1, 4) + valueNoise(worldX, 4, 2)) * skyH >> 8);
            int backMasonryTopFar = skyH - ((valueNoise(worldX + 10000, 1, 4) + valueNoise(worldX + 10000, 4, 2)) * skyH >> 8);
            g.setColor(layer1Color);
            Main.fillRectangle(g, x, backMasonryTop, 1, skyH);
            g.setColor(layer1EdgeColor);
            Main.drawSparkle(g, x, backMasonryTop, (smoothNoise(worldX, 3, 7) >> 1) + 5);
            g.setColor(layer2Color);
            Main.fillRectangle(g, x, backMasonryTopFar, 1, skyH);
            g.setColor(layer2EdgeColor);
            Main.drawSparkle(g, x, backMasonryTopFar, smoothNoise(worldX + 10000, 3, 7));
            int pillarTop = skyH + skyH - (((valueNoise(worldX + 10000, 0, 4) << 1) + valueNoise(worldX + 10000, 3, 2)) * skyH >> 8);
            // Drawn only where pillarTop is lower on screen than backMasonryTopFar, with length
            // twice the gap, still in layer2EdgeColor.
            if (backMasonryTopFar < pillarTop) {
                Main.drawSparkle(g, x, pillarTop, pillarTop - backMasonryTopFar << 1);
            }
            int towerTop = (skyH >> 1) + skyH - (((valueNoise(worldX + 10000, 0, 4) << 2) + valueNoise(worldX + 10000, 3, 2)) * skyH >> 8);
            if (backMasonryTopFar < towerTop) {
                Main.drawSparkle(g, x, towerTop, towerTop - backMasonryTopFar << 1);
            }
            // Front masonry sits about 180/256 of belowH under skyH.
            int frontMasonryTop = skyH + (belowH * 180 >> 8) - ((valueNoise(worldX, 1, 4) + valueNoise(worldX, 3, 2)) * skyH >> 8);
            g.setColor(layer3Color);
            Main.fillRectangle(g, x, frontMasonryTop, 1, skyH);
            g.setColor(layer3EdgeColor);
            Main.drawSparkle(g, x, frontMasonryTop, smoothNoise(worldX, 3, 7) + 6);
        }
    }

    // Draws one sky column from skyColor down to horizonColor, shaded by cloud noise.
    public static final void drawGradient(Graphics g, int worldX, int x, int hs) {
        // Each channel is held in bits 16..23 with a 16-bit fraction, so per-row steps keep their
        // fractions; e.g. red 0 to 0xFF over 70 rows steps by 0xFF0000 / 70.
        int r = skyColor & 0xff0000;
        int gl = (skyColor & 0xff00) << 8;
        int b = (skyColor & 0xff) << 16;
        int rStep = ((horizonColor & 0xff0000) - r) / hs;
        int gStep = (((horizonColor & 0xff00) << 8) - gl) / hs;
        int bStep = (((horizonColor & 0xff) << 16) - b) / hs;
        for (int j1 = 0; j1 < hs; j1++) {
            // depth runs from 128 at the top of the column to nearly 256 at the bottom.
            int depth = j1 * 128 / hs + 128;
            int column = worldX;
            int wave = sin(depth) * 200 >> 16;
            int density;
            int cover;
            // Cover is 255 where cloud density exceeds depth and drops by the shortfall otherwise;
            // e.g. density 150, depth 200 gives 205.
            if ((density = 255 - smoothNoiseOctave(column, wave, 1, 4) - smoothNoiseOctave(column - 3, wave, 3, 3) - smoothNoiseOctave(column + 3, wave, 3, 2)) > depth) {
                cover = 255;
            } else {
                cover = 255 - (depth - density);
            }
            // The weight is about cover^4 / 2^24: cover 255 gives 252 and cover 128 gives 16, so
            // clouds fade fast. The base colour is repacked from the fixed-point channels.
            int shaded = blendColor(cloudShadeColor, r & 0xff0000 | gl >> 8 & 0xff00 | b >> 16, (cover * cover * cover >> 16) * cover >> 8);
            int lit = blendColor(cloudLightColor, shaded, cover * cover * cover >> 16);
            // Blends toward horizonColor by (depth - 128) * 2, from 0 at the top to 254 at the
            // bottom.
            g.setColor(blendColor(lit, horizonColor, depth - 128 << 1));
            Main.fillRectangle(g, x, j1, 1, 1);
            r += rStep;
            gl += gStep;
            b += bStep;
        }
    }

    public static final void drawHorizon(int n) {
        // 16 bands from skyColor to skyTopColor; mask 3 widens every fourth band, so the bands
        // span 68 px above n.
        Main.drawBands(n, skyColor, skyTopColor, 4, 3);
    }

    /**
     * Fills the sky above y1 with colour bands that blend from c1 to c2, each band drawn above the last.
     * @param y1 Screen Y position of the first band
     * @param c1 Start colour
     * @param c2 End colour
     * @param n1 Base-2 logarithm of the band count
     * @param n2 Mask of band indices; a band whose index has none of these bits makes the next one thicker
     */
    public static final void drawBands(int y1, int c1, int c2, int n1, int n2) {
        final Graphics g = Main.graphics;
        int bandWidth = 2;
        int r1 = c1 & 0xFF0000;
        int g1 = (c1 & 0x00FF00) << 8;
        int b1 = (c1 & 0x0000FF) << 16;
        // Each step is 1/(2^n1) of the channel difference; the arithmetic shift rounds negative
        // differences down.
        int rDiff = (c2 & 0xFF0000) - r1 >> n1;
        int gDiff = ((c2 & 0x00FF00) << 8) - g1 >> n1;
        int bDiff = ((c2 & 0x0000FF) << 16) - b1 >> n1;
        for (int i = 0; i < (1 << n1); i++) {
            // Takes the integer part of each fixed-point channel and repacks it as 0xRRGGBB.
            g.setColor((r1 & 0xFF0000) | ((g1 >> 16) << 8) | (b1 >> 16));
            Main.fillRectangle(g, 0, y1, 240, bandWidth);
            y1 -= bandWidth;
            r1 += rDiff;
            g1 += gDiff;
            b1 += bDiff;
            if ((i & n2) == 0) {
                bandWidth++;
            }
        }
        // Fills from the top of the screen down into the last band, in that band's colour, which
        // is still set on g.
        Main.fillRectangle(g, 0, 0, 240, y1 + bandWidth);
    }

    /**
     * Draws a silhouette for each column plus one at the midpoint to the previous visible column,
     * all in trackColor. sx = 2 * (col * 22 - l) - 120 doubles distances from x = 120, so columns
     * land 44 px apart.
     */
    public static final void drawMountains() {
        final Graphics g;
        (g = Main.graphics).setColor(trackColor);
        final int l = Main.negDistanceX();
        final int overlap = negDistanceY();
        int rnd = Main.trackLength;
        int xp;
        // xp is l floored at 0.
        final int startCol = (xp = l <= 0 ? 0 : l) / 22 - 1;
        final int endCol = startCol + 11 + 1;
        rnd--;
        // py and px hold the previous silhouette's x and y; they start at -100 and 320 for the
        // first midpoint.
        int py = -100;
        int px = 320;
        int polyBase;
        // polyBase is 59 for theme 1, 70 for theme 2 and 66 otherwise.
        if ((polyBase = bgStyle == 1 ? 59 : 66) == 66 && bgStyle == 2) {
            polyBase = 70;
        }
        final int fillOffset = bgStyle == 1 ? 66 : 44;
        for (int col = startCol; col < endCol; col++) {
            int sx;
            if ((sx = 120 - (120 - (col * 22 - l) << 1)) + fillOffset >= 0 && sx - fillOffset <= 240) {
                final int prngVal = hash(col);
                // Averages four nearby heights (columns -4, -1, +1, +4), clamped to
                // 0..trackLength-2, then adds 66 and hash jitter: 0..15 for theme 1, 0..3
                // otherwise.
                int sy = (soundIds[clampValue(col - 1, 0, rnd - 1)] + soundIds[clampValue(col - 4, 0, rnd - 1)]
                        + soundIds[clampValue(col + 4, 0, rnd - 1)] + soundIds[clampValue(col + 1, 0, rnd - 1)] >> 2)
                        - overlap + 66 + (bgStyle == 1 ? prngVal & 15 : prngVal & 3);
                Main.fillRectangle(g, sx, sy, 22, 320 - sy);
                int sx2 = sx + py >> 1;
                int sy2 = sy + px >> 1;
                Main.fillRectangle(g, sx2, sy2, 22, 320 - sy2);
                // The frame number adds two bits of prngVal + col to polyBase; the midpoint uses
                // the next two bits.
                Main.drawFrame(g, polyBase + (prngVal + col & 3), sx + 11, sy);
                Main.drawFrame(g, polyBase + (prngVal + col >> 2 & 3), sx2 + 11, sy2);
                switch (bgStyle) {
                    case 0:
                        // Theme 0 adds decorations only when bits 8..10 of the hash are zero, with
                        // further bits choosing the extra frames.
                        if ((prngVal & 0x700) == 0) {
                            Main.drawFrame(g, 74 + (prngVal >> 14 & 1), sx2, sy2 - (prngVal >> 5 & 7));
                            if ((prngVal >> 6 & 3) == 0) {
                                Main.drawFrame(g, 76 + (prngVal >> 8 & 1), sx2 - 9 - 3, sy2 - 27);
                            }
                            if ((prngVal >> 8 & 3) == 0) {
                                Main.drawFrame(g, 78 + (prngVal >> 9 & 1), sx2 + 9 + 3, sy2 - 27);
                            }
                        }
                        break;
                    case 1:
                        if ((prngVal & 0x100) == 0) {
                            Main.drawFrameAt(g, 63, sx2, sy2 + ((prngVal >> 5 & 7) * 22 >> 4) - 27, prngVal >> 14);
                            Main.drawFrameAt(g, (prngVal & 0x1000) == 0 ? 64 : 65, sx2, sy2, prngVal >> 1);
                        }
                        break;
                    default:
                        if ((prngVal & 0x300) == 0) {
                            Main.drawFrameAt(g, 80 + (prngVal >> 14 & 1), sx2, sy2 - ((prngVal >> 5 & 7) * 22 >> 4), prngVal >> 5 & 1);
                        }
                        break;
                }
                // Only visible columns update the previous position.
                py = sx;
                px = sy;
            }
        }
    }

    // Draws the items whose bit 0x40 differs from the requested layer.
    public static final void drawItems(boolean glow) {
        final Graphics g = Main.graphics;
        // glow true draws items with bit 0x40 clear; false draws those with it set.
        final int layer = glow ? 64 : 0;
        for (int index = 0; index < eventCount; index++) {
            int q;
            if (((q = eventFlags[index]) & 64) != layer) {
                int p;
                int x = ((p = eventKeys[index]) >> 16) - viewX;
                int y = (p & 0xFFFF) - viewY;
                if (x + 44 >= 0 && x - 44 <= screenWidth && y + 44 >= 0 && y - 44 <= screenHeight) {
                    int kind;
                    // Kind 0 uses frame 49; otherwise 49 + 3 * bgStyle + kind, e.g. theme 2, kind
                    // 1 gives 56.
                    Main.drawFrame(g, (kind = q & 63) > 0 ? 49 + bgStyle * 3 + kind : 49, x, y);
                }
            }
        }
    }

    public static final void drawSprites() {
        final Graphics g = Main.graphics;
        // Last frame's claimant, compared below to decide whether the slide positions restart.
        final int cachedIdx = countdownSprite;
        if (alarmActive) {
            // While alarmActive the slots are cleared every frame and claimed again in the loop
            // below. Their x values slide 1 px per frame toward 220 and 240.
            countdownSprite = -1;
            linkedCountdownSprite = -1;
            countdownAssigned = false;
            countdownX = countdownX <= 220 ? 220 : countdownX - 1;
            linkedCountdownX = linkedCountdownX <= 240 ? 240 : linkedCountdownX - 1;
        }
        for (int i = 0; i < spriteCount; i++) {
            final Actor a;
            final int typeID = (a = sprites[i]).type;
            final boolean alive = a.isActive();
            if (typeID != -1) {
                final int x = distanceX(a.x);
                final int y = distanceY(a.y);
                boolean inViewport = x + 44 >= 0 && x - 44 <= screenWidth && y + 44 >= 0 && y - 44 <= screenHeight;
                if (alarmActive) {
                    int radius;
                    // Only a positive radius from unprojectX(a.range) draws arcs.
                    if (inViewport && alive && (radius = unprojectX(a.range)) > 0) {
                        g.setColor(Actor.isAlly(a.faction) ? 0x70FC00 : 0xFF4040);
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
                    final int ic;
                    if ((ic = a.countdown) != -1) {
                        // Only the first counting sprite in array order with x > 220 claims the
                        // slots; its in-place icon is then not drawn.
                        if (x > 220 && !countdownAssigned) {
                            countdownAssigned = true;
                            countdownSprite = i;
                            linkedCountdownSprite = sprites[i].linkedIndex;
                            // A new claimant restarts the slide at 240 and 260; the same sprite
                            // keeps sliding.
                            if (countdownSprite != cachedIdx) {
                                countdownX = 240;
                                linkedCountdownX = 260;
                            }
                        } else if (inViewport) {
                            drawCountdownIcon(x, ic, false);
                        }
                    }
                }
                int frame;
                // resolveIconY returning -1 means no frame is drawn.
                if (inViewport && (frame = resolveIconY(typeID)) != -1) {
                    drawFrameAt(g, frame, x, y, spriteVariant);
                }
            }
        }
        // The slot icons are drawn after every sprite, so they appear on top.
        if (alarmActive) {
            if (countdownSprite != -1) {
                drawCountdownIcon(countdownX, sprites[countdownSprite].countdown, false);
            }
            if (linkedCountdownSprite != -1) {
                drawCountdownIcon(linkedCountdownX, sprites[linkedCountdownSprite].countdown, false);
            }
        }
    }

}
