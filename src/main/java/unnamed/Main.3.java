/*
 * Loads bitmap-font and data-table resources into shared static arrays, then measures and draws
 * text glyph by glyph from them. It tracks key state from canvas callbacks, saves and loads one
 * RMS record per store, does 12-bit fixed-point math, draws rotated or flipped frames from image
 * sheets, runs the timed frame loop and paints a language picker. recordBuffer is shared scratch
 * space: readResource fills it before loadFonts or loadTables parses it, and loadRecord and
 * saveRecord reuse it, so each use overwrites the last. Key masks are changed under lock by
 * onKeyPressed and onKeyReleased, and paintFrame applies deferred releases once per frame.
 * loadFonts must run before any text method, because they all index chunksE and chunksD.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {
    /**
     * Target frame period in milliseconds; runGameLoop sleeps whatever the tick left of it, but
     * never less than 10 ms.
     */
    public static int frameDelay = 60;
    public static Engine canvas;
    public static Display display;
    public static Main instance;
    /**
     * Monitor held by onKeyPressed and onKeyReleased, so key callbacks never interleave their mask
     * updates.
     */
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    public static int screenHeight;
    public static int scrollX;
    public static final int[] boardCells = new int[91];
    /**
     * Shared scratch buffer: resource bytes, record bytes and parse input all pass through it, and
     * every user overwrites it.
     */
    public static final byte[] recordBuffer;
    public static DataInputStream dataStream;
    public static int flagMask;
    public static int columnOffset;
    public static int fontBaseCache;
    public static int fontStyleCache;
    public static int flags2;
    private static byte[][] chunksD;
    /**
     * Font descriptors. Byte 0 is the type: 1 means bitmap font, and the public measure methods
     * return 0 for any other type; 0 means system font. Byte 7 is the glyph frame set, byte 9 the
     * accent frame set, byte 10 the proportional flag, byte 11 the chunksD index, and bytes 12
     * onward per-char widths.
     */
    private static byte[][] chunksE;
    private static Font[] fonts;
    public static String validChars;
    public static int validCharsFont;
    /**
     * Accumulates the digits typed after '*' until '#' ends the code.
     */
    private static int focusPrev;
    /**
     * Bit per game action, read by isKeyPressed; heldActions and heldActionsNegative hold raw key
     * codes 0..63 and -1..-63, read by isKeyHeld.
     */
    private static long heldKeys;
    /**
     * Releases that arrived in the same frame as their press; applyReleases clears them later, so
     * each press stays visible for one frame.
     */
    private static long pendingReleaseKeys;
    private static long heldActions;
    private static long heldActionsNegative;
    private static long pendingReleaseActions;
    private static long pendingReleaseActionsNegative;
    /**
     * Tick count of the latest press; releaseTime holds the latest release, and checkLongPress
     * compares the two.
     */
    private static int pressTime;
    private static int releaseTime;
    /**
     * Frame number at the last press, compared in onKeyReleased to decide whether a release can
     * apply at once.
     */
    private static int frameAtPress;
    /**
     * Each table flattened row-major; gridRow holds its column count.
     */
    public static int[][] grid;
    public static int[] gridRow;
    /**
     * Number of entries in the language list, set by countLanguages.
     */
    private static int gridSize;
    public String playerName;
    /**
     * Index of the selected language in every comma list below.
     */
    public int counter;
    public static int[] angleTable;
    public static int bitmapScale;
    public static int frameCounter;
    public static volatile int eventFlag;
    private static int padMax;
    private static boolean busy5;
    public static int inputMask;
    public static StringBuffer logBuffer;
    public static boolean busy;
    public static int accumulatedFlags;
    public static boolean active;
    public static int camX;
    public static int scrollOffset;
    public static int camTargetX;
    public static int camTargetY;
    public static int recordIndex;
    public static int[] edgeXs;
    public static int[] edgeYs;
    public static int enemyCount;
    public static int cursor;
    public static int[] bounceXs;
    public static int[] coinValue;
    public static int[] coinFrame;
    public static int activeTime;
    public static boolean checkA;
    public static boolean hasPendingLink;
    public static int effectSlotA;
    public static int actionCount;
    public static int baseLine;
    public static int bestScore3;
    public static int dragMax;
    public static boolean busy2;
    public static int[] colorTable;

    /**
     * Glyph width without the trailing gap. Advance plus charLeading gives the full step: for a
     * proportional font with frame width 8, byte 1 = 9 and a table width of 7, advance is 7-9+8 =
     * 6 and leading is 9-8 = 1, a step of 7.
     */
    public static final int measureChar(final int n, final char c) {
        return (Main.chunksE[n][0] == 1) ? getCharAdvance(Main.chunksE[n], c) : 0;
    }

    public static final int charLeading(final int n, final char c) {
        return (Main.chunksE[n][0] == 1) ? getCharSpacing(Main.chunksE[n], c) : 0;
    }

    /**
     * Any object other than a String is cast to char[].
     */
    public static final int measureText(final int n, final Object o) {
        return (o instanceof String) ? measureRange(n, o, 0, ((String)o).length()) : measureRange(n, o, 0, ((char[])o).length);
    }

    public static final int measureRange(final int n, final Object o, final int n2, final int n3) {
        return (Main.chunksE[n][0] == 1) ? measureString(n, o, n2, n3) : 0;
    }

    public static final int getLineHeight(final int n) {
        return (Main.chunksE[n][0] == 1) ? getFontMaxWidth(n) : 0;
    }

    public static final int getBaseline(final int n) {
        return (Main.chunksE[n][0] == 1) ? getFontWidth(n) : 0;
    }

    public static final boolean hasUnsupportedChars(final String s, final int n) {
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            if (char1 != '{' && char1 != '}' && char1 != '|' && char1 != '_' && getGlyphIndex(n, char1) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int getFontFlag(final int n) {
        return Main.chunksE[n][0];
    }

    /**
     * Resource layout: byte 3 holds the glyph-table count; each table is a 16-bit big-endian
     * length followed by its bytes; then one count byte and the font descriptors in the same form.
     * Counts are signed bytes, so at most 127.
     */
    public static final void loadFonts() {
        readResource("/fnt");
        // byte 3 holds the number of glyph tables
        int n3 = 4;
        final byte chunkCount = Main.recordBuffer[3];
        Main.chunksD = new byte[chunkCount][];
        for (int i = 0; i < chunkCount; ++i) {
            // Length as 16-bit big-endian, e.g. bytes 0x01 0x2C give 300.
            final int n4 = Main.recordBuffer[n3++] << 8 & 0xFF00 | (Main.recordBuffer[n3++] & 0xFF);
            Main.chunksD[i] = new byte[n4];
            System.arraycopy(Main.recordBuffer, n3, Main.chunksD[i], 0, n4);
            n3 += n4;
        }
        // chunksE must already have at least this many slots; only its entries are filled here.
        final byte b = Main.recordBuffer[n3++];
        for (int j = 0; j < b; ++j) {
            final int n5 = Main.recordBuffer[n3++] << 8 & 0xFF00 | (Main.recordBuffer[n3++] & 0xFF);
            Main.chunksE[j] = new byte[n5];
            System.arraycopy(Main.recordBuffer, n3, Main.chunksE[j], 0, n5);
            n3 += n5;
        }
        // Only fonts 0 and 1 can be system fonts. The style byte packs face (0x60), style (0x07)
        // and size (0x18), matching the MIDP Font constants.
        for (int k = 0; k < 2; ++k) {
            if (Main.chunksE[k][0] == 0) {
                final byte style = Main.chunksE[k][1];
                Main.fonts[k] = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
            }
        }
    }

    /**
     * Arguments are font, target, text, start, length, x, y and MIDP anchor bits. Returns the
     * width drawn from the anchored x, with no gap after the last glyph unless it is a blank.
     */
    private static final int drawText(final int n, final Graphics graphics, final Object o, final int n2, final int n3, int n4, int n5, final int n6) {
        if (n3 == 0) {
            return 0;
        }
        final byte[] array = Main.chunksE[n];
        final boolean b = o instanceof String;
        // Byte 3 is a vertical offset added to every glyph row.
        int n9 = n5 + array[3];
        final byte n10 = array[7];
        final byte n11 = array[9];
        final boolean b2 = array[8] != 0;
        final int fontWidth = getFontWidth(n);
        final int frameWidth = frameWidth(n10);
        final int n12 = array[6];
        // Anchors RIGHT (8) and HCENTER (1) shift x by all or half the measured width; e.g. a
        // 40-pixel string centred at 120 starts at 100.
        if ((n6 & 0x8) > 0) {
            n4 -= measureString(n, o, n2, n3);
        }
        else if ((n6 & 0x1) > 0) {
            n4 -= measureString(n, o, n2, n3) / 2;
        }
        // BOTTOM (32), VCENTER (2) and BASELINE (64) shift y by the line height, half of it, or
        // the height less byte 4.
        if ((n6 & 0x20) > 0) {
            n9 -= fontWidth;
        }
        else if ((n6 & 0x2) > 0) {
            n9 -= fontWidth / 2;
        }
        else if ((n6 & 0x40) > 0) {
            n9 -= fontWidth - array[4];
        }
        final int n13 = n4;
        int charAdvance = 0;
        for (int i = n2; i < n2 + n3; ++i) {
            // charAdvance still holds the previous char's gap here, so the gap is added before the
            // current glyph.
            final int n14 = n4 + charAdvance;
            final char c = b ? ((String)o).charAt(i) : ((char[])o)[i];
            final int glyphIndex = getGlyphIndex(n, c);
            charAdvance = getCharSpacing(array, c);
            if (glyphIndex == -2) {
                // missing glyph: draw a red box instead
                graphics.setColor(16711680);
                fillRectangle(graphics, n14, n9, frameWidth, fontWidth);
            }
            else if (glyphIndex != -1) {
                drawFrameAt(graphics, n10, n14, n9, glyphIndex);
                if (b2) {
                    final int glyphAccent = getGlyphAccent(n, c);
                    if (glyphAccent != -1) {
                        // The accent uses its own frame set, shifted down by byte 6.
                        drawFrameAt(graphics, n11, n14, n9 + n12, glyphAccent);
                    }
                }
            }
            n4 = n14 + getCharAdvance(array, c);
            // A trailing blank keeps its gap, so trailing spaces add width.
            if (glyphIndex == -1 && i == n2 + n3 - 1) {
                n4 += charAdvance;
            }
        }
        if (n3 == 0) {
            return 0;
        }
        return n4 - n13;
    }

    private static final int getGlyphIndex(final int n, final char c) {
        if (c < '!' || c > '\u00ff') {
            return -1;
        }
        return Main.chunksD[Main.chunksE[n][11]][c - 33];
    }

    private static final int getGlyphAccent(final int n, final char c) {
        if (c < '!' || c > '\u00ff') {
            return -1;
        }
        return Main.chunksD[Main.chunksE[n][11]][223 + c - 33];
    }

    private static final int getCharAdvance(final byte[] array, final char c) {
        if (c < '!' || c > '\u00ff') {
            return 0;
        }
        if (array[10] != 0) {
            return array[12 + c - 33] - array[1] + frameWidth(array[7]);
        }
        return frameWidth(array[7]);
    }

    private static final int getCharSpacing(final byte[] array, final char c) {
        if (c < '!' || c > '\u00ff') {
            if (array[2] < 0) {
                return frameWidth(array[7]);
            }
            return array[2];
        }
        else {
            return array[1] - frameWidth(array[7]);
        }
    }

    /**
     * Walks backward so that a '}' can drop itself and the two chars before it; e.g. "A{2}"
     * measures only 'A'. '|' adds nothing. Every counted char except the last of the range adds
     * its gap, so the result has no trailing gap.
     */
    private static final int measureString(final int n, final Object o, final int n2, final int n3) {
        final byte[] array = Main.chunksE[n];
        if (n3 == 0) {
            return 0;
        }
        int n4 = 0;
        String s = null;
        char[] array2 = null;
        if (o instanceof String) {
            s = (String)o;
        }
        else {
            array2 = (char[])o;
        }
        for (int i = n3 - 1; i >= 0; --i) {
            final char c = (s != null) ? s.charAt(n2 + i) : array2[n2 + i];
            if (c != '|') {
                if (c == '}') {
                    i -= 2;
                }
                else {
                    n4 += getCharAdvance(array, c);
                    if (i < n3 - 1) {
                        n4 += getCharSpacing(array, c);
                    }
                }
            }
        }
        return n4;
    }

    public static final int getTextAdvance(final int n) {
        // Glyph frame height less the accent offset in byte 6.
        return frameHeight(Main.chunksE[n][7]) - Main.chunksE[n][6];
    }

    private static final int getFontWidth(final int n) {
        // Frame height plus the offsets in bytes 3 and 4; getFontMaxWidth uses byte 5 instead of
        // byte 4.
        return frameHeight(Main.chunksE[n][7]) + Main.chunksE[n][3] + Main.chunksE[n][4];
    }

    private static final int getFontMaxWidth(final int n) {
        return frameHeight(Main.chunksE[n][7]) + Main.chunksE[n][3] + Main.chunksE[n][5];
    }

    /**
     * Each call steps validCharsFont from -1 to 0, 1, then back to -1, where the list is cleared.
     * Fonts that are not bitmap fonts, or whose glyph or accent frame set has no image, are
     * skipped by recursing; recursion ends once the index reaches 2.
     */
    public static final void buildValidChars() {
        ++validCharsFont;
        if (validCharsFont >= 2) {
            validCharsFont = -1;
            Main.validChars = null;
            markDirty(true);
            return;
        }
        if (Main.chunksE[validCharsFont][0] != 1) {
            buildValidChars();
            return;
        }
        if (frameImage(Main.chunksE[validCharsFont][7], 0) != null && frameImage(Main.chunksE[validCharsFont][9], 0) != null) {
            final StringBuffer sb = new StringBuffer();
            // Collects every char that has a real glyph, leaving out blanks (-1) and missing
            // glyphs (-2).
            for (char ch = '!'; ch <= '\u00ff'; ++ch) {
                final int glyphIndex = getGlyphIndex(validCharsFont, ch);
                if (glyphIndex != -1 && glyphIndex != -2) {
                    sb.append(ch);
                }
            }
            Main.validChars = sb.toString();
            return;
        }
        buildValidChars();
    }

    public static final void drawValidChars(final Graphics graphics, final int n, final int n2) {
        // Draws nothing while the list is off (null).
        if (Main.validChars != null) {
            graphics.setColor(6710886);
            fillRectangle(graphics, 0, 0, n, n2);
            drawWrappedText(graphics, 0, 0, n, n2, Main.validChars, validCharsFont, validCharsFont, 6);
        }
    }

    /**
     * Maps game actions UP, DOWN, LEFT and RIGHT to bits 1, 4, 8 and 2. Only the first held one
     * counts, in that order, so UP wins over any other.
     */
    public static final int getDirectionBits() {
        if (isKeyPressed(1)) {
            return 1;
        }
        if (isKeyPressed(6)) {
            return 4;
        }
        if (isKeyPressed(2)) {
            return 8;
        }
        if (isKeyPressed(5)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isKeyHeld(final int n) {
        if (n >= 0) {
            // Raw codes 0..63 and negated codes -1..-63 live in separate masks.
            return (Main.heldActions & 1L << n) > 0L;
        }
        return (Main.heldActionsNegative & 1L << -n) > 0L;
    }

    public static final boolean isKeyPressed(final int n) {
        return (Main.heldKeys & 1L << n) > 0L;
    }

    public static final void clearPressed() {
        // Clears only the game-action mask; raw key masks remain.
        Main.heldKeys = 0L;
    }

    public static final void clearReleased() {
        Main.heldActions = 0L;
        Main.heldActionsNegative = 0L;
    }

    public static final int getPressTime() {
        return Main.pressTime;
    }

    public static final int getReleaseTime() {
        return Main.releaseTime;
    }

    public static final void clearTimes() {
        Main.releaseTime = (Main.pressTime = 0);
    }

    /**
     * n is a press time the caller kept. A newer press returns its own time. The same press, still
     * held (no later release) for at least n2 ticks, returns it positive; otherwise it returns it
     * negated. E.g. press 100, n=100, n2=20: tick 130 gives 100, tick 110 gives -100.
     */
    public static final int checkLongPress(final int n, final int n2) {
        final int tickCount = getTickCount();
        final int pressTime = getPressTime();
        final int releaseTime = getReleaseTime();
        if (n != pressTime) {
            return pressTime;
        }
        if (pressTime >= releaseTime && tickCount - pressTime >= n2) {
            return pressTime;
        }
        return -pressTime;
    }

    /**
     * Called from paintFrame, so releases deferred in onKeyReleased take effect one frame later.
     */
    public static final void applyReleases() {
        Main.heldKeys &= ~Main.pendingReleaseKeys;
        Main.pendingReleaseKeys = 0L;
        Main.heldActions &= ~Main.pendingReleaseActions;
        Main.pendingReleaseActions = 0L;
        Main.heldActionsNegative &= ~Main.pendingReleaseActionsNegative;
        Main.pendingReleaseActionsNegative = 0L;
    }

    public static final void onKeyPressed(final int n) {
        synchronized (Main.lock) {
            // Recorded before the zero check, so even code 0 updates the frame used by
            // onKeyReleased.
            Main.frameAtPress = Main.frameCounter;
            if (n == 0) {
                return;
            }
            Main.pressTime = getTickCount();
            if (n >= 0 && n <= 63) {
                Main.heldActions |= 1L << n;
                // A new press cancels a release still pending for the same key.
                Main.pendingReleaseActions &= ~(1L << n);
            }
            else if (n < 0 && n >= -63) {
                Main.heldActionsNegative |= 1L << -n;
                Main.pendingReleaseActionsNegative &= ~(1L << -n);
            }
            // Soft keys are consumed before game-action bits are set, so they never reach the
            // handlers below.
            if (handleSoftKey(n)) {
                return;
            }
            final int gameAction3 = getGameAction3(n);
            if (gameAction3 != 0) {
                Main.heldKeys |= 1L << gameAction3;
                Main.pendingReleaseKeys &= ~(1L << gameAction3);
            }
            // Digits and '*'/'#' feed the code builder even when a later handler consumes the key.
            handleKeyCode(n);
            // Handlers run in order and the first to return true stops the chain; if none does,
            // processAction(63) runs.
            if (handlePendingKey()) {
                return;
            }
            if (adjustSelection()) {
                return;
            }
            if (gameAction3 != 0 && handleKey(gameAction3)) {
                return;
            }
            processAction(63);
        }
    }

    public static final void onKeyReleased(final int n) {
        synchronized (Main.lock) {
            if (n == 0) {
                return;
            }
            Main.releaseTime = getTickCount();
            // a key released in the same frame it was pressed is cleared on the next frame
            if (Main.frameCounter > Main.frameAtPress) {
                if (n >= 0 && n <= 63) {
                    Main.heldActions &= ~(1L << n);
                }
                else if (n < 0 && n >= -63) {
                    Main.heldActionsNegative &= ~(1L << -n);
                }
            }
            else if (n >= 0 && n <= 63) {
                Main.pendingReleaseActions |= 1L << n;
            }
            else if (n < 0 && n >= -63) {
                Main.pendingReleaseActionsNegative |= 1L << -n;
            }
            // The game-action bit follows the same clear-now or defer rule as the raw key bit.
            final int gameAction3 = getGameAction3(n);
            if (gameAction3 != 0) {
                if (Main.frameCounter > Main.frameAtPress) {
                    Main.heldKeys &= ~(1L << gameAction3);
                }
                else {
                    Main.pendingReleaseKeys |= 1L << gameAction3;
                }
            }
        }
    }

    /**
     * Arguments are index, count, wrap flag and delta. With count 5 and index 4, a delta of +1
     * gives 0 when wrapping and 4 when clamping. clearPressed consumes the move so a held key
     * steps only once.
     */
    public static final int wrapIndex(int n, int n2, final boolean b, final int n3) {
        if (n3 != 0) {
            n += n3;
            --n2;
            if (n < 0) {
                n = (b ? n2 : 0);
            }
            if (n > n2) {
                n = (b ? 0 : n2);
            }
            clearPressed();
        }
        return n;
    }

    public static final int moveIndex(final int n, final int n2, final boolean b) {
        // Uses dirY of the current direction bits as the delta.
        return wrapIndex(n, n2, b, dirY(getDirectionBits()));
    }

    public static final int getGameAction3(final int n) {
        // Codes -6 and -7, which handleSoftKey handles, never map to a game action; code 0 maps to
        // 8.
        if (n == 0) {
            return 8;
        }
        if (n == -6) {
            return 0;
        }
        if (n == -7) {
            return 0;
        }
        return ((Canvas)Main.canvas).getGameAction(n);
    }

    // digits typed between '*' and '#' build a hex code
    private static final void handleKeyCode(final int i) {
        // 42 is '*': it starts a new code.
        if (i == 42) {
            Main.focusPrev = 0;
            return;
        }
        // 35 is '#': the finished code is checked against the known values, then set to -1. Digits
        // typed without a new '*' build on -1 and stay negative.
        if (i == 35) {
            handleCheatKey(Main.focusPrev);
            if (Main.focusPrev == 1927 && Main.instance.playerName != null) {
                runCheck();
            }
            if (Main.focusPrev == 872) {
                buildValidChars();
            }
            Main.focusPrev = -1;
            return;
        }
        if (i >= 48 && i <= 57) {
            // Each decimal digit becomes one hex nibble, so "*12#" gives 0x12.
            Main.focusPrev <<= 4;
            Main.focusPrev |= i - 48;
        }
    }

    /**
     * A missing store makes openRecordStore throw, so a missing store, an empty store or any read
     * failure all end in resetRecord.
     */
    public static final void loadRecord(final String s) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(s, false);
            if (openRecordStore == null) {
                Main.instance.resetRecord(s);
                return;
            }
            if (openRecordStore.getNumRecords() == 0) {
                Main.instance.resetRecord(s);
                return;
            }
            int recordSize = 0;
            // Only record 1 is used; a record longer than recordBuffer throws and leads to
            // resetRecord.
            openRecordStore.getRecord(1, Main.recordBuffer, 0);
            Main.instance.readRecord(s, Main.recordBuffer, recordSize);
            openRecordStore.closeRecordStore();
        }
        catch (final Exception ex) {
            Main.instance.resetRecord(s);
        }
    }

    /**
     * writeRecord serializes into recordBuffer and returns the byte count. Record 1 is added on
     * first save and overwritten after that. Failures are swallowed, so nothing is saved and the
     * caller is not told.
     */
    public static final void saveRecord(final String s) {
        try {
            final int n = Main.instance.writeRecord(s, Main.recordBuffer, 0);
            final RecordStore openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(Main.recordBuffer, 0, n);
            }
            else {
                openRecordStore.setRecord(1, Main.recordBuffer, 0, n);
            }
            openRecordStore.closeRecordStore();
        }
        catch (final Exception ex) {}
    }

    /**
     * Little-endian, unlike the big-endian resource data: 0x01020304 becomes 04 03 02 01. Returns
     * the next free offset.
     */
    public static final int writeInt(final byte[] array, int n, final int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >> 8 & 0xFF);
        array[n++] = (byte)(n2 >> 16 & 0xFF);
        array[n++] = (byte)(n2 >> 24 & 0xFF);
        return n;
    }

    public static final int getTableValue(final int n, final int n2, final int n3) {
        // Table n, row n2, column n3; with 3 columns, row 2 column 1 reads index 7.
        return Main.grid[n][Main.gridRow[n] * n2 + n3];
    }

    public static final int getTableRowCount(final int n) {
        return Main.grid[n].length / Main.gridRow[n];
    }

    /**
     * Per table: one column-count byte, one byte width per column, a 16-bit big-endian row count,
     * then the values row by row, each using its column's width.
     */
    public static final void loadTables() {
        readResource("/db");
        // byte 3 holds the number of tables
        int n3 = 4;
        final byte tableCount = Main.recordBuffer[3];
        Main.grid = new int[tableCount][];
        Main.gridRow = new int[tableCount];
        for (int i = 0; i < tableCount; ++i) {
            final byte n4 = Main.recordBuffer[n3++];
            final byte[] array = new byte[n4];
            for (int j = 0; j < n4; ++j) {
                array[j] = Main.recordBuffer[n3++];
            }
            final int n6 = Main.recordBuffer[n3++] << 8 & 0xFF00 | (Main.recordBuffer[n3++] & 0xFF);
            final int[] array2 = new int[n6 * n4];
            int n5 = 0;
            for (int k = 0; k < n6; ++k) {
                for (int l = 0; l < n4; ++l) {
                    // big-endian value, sign taken from its first byte
                    int n7 = 0;
                    for (int n8 = 0; n8 < array[l]; ++n8) {
                        // Only the first byte keeps its sign. Width 2 with bytes 0xFF 0x38 gives
                        // -256 | 0x38 = -200, and width 0 gives 0.
                        int value = Main.recordBuffer[n3++];
                        if (n8 > 0) {
                            value &= 0xFF;
                        }
                        n7 = n7 << 8 | value;
                    }
                    array2[n5++] = n7;
                }
            }
            Main.grid[i] = array2;
            Main.gridRow[i] = n4;
        }
    }

    /**
     * Fixed point with 12 fraction bits: 4096 is 1.0, and shifting right rounds toward negative
     * infinity.
     */
    public static final int fixedToInt(final int n) {
        return n >> 12;
    }

    public static final int intToFixed(final int n) {
        return n << 12;
    }

    public static final int fixedMul(final int n, final int n2) {
        // The product is formed in long so it cannot overflow before the shift: 6144 × 8192 >> 12
        // = 12288, i.e. 1.5 × 2.0 = 3.0.
        return (int)(n * (long)n2 >> 12);
    }

    public static final int fixedDiv(final int n, final int n2) {
        // A zero divisor throws ArithmeticException.
        return (int)(((long)n << 12) / n2);
    }

    public static final int fixedDivInt(final int n, final int n2) {
        // n must satisfy |n| < 524288, or n << 12 overflows int.
        return intToFixed(n) / n2;
    }

    public static final Image loadImage(final String name) {
        try {
            // Returns null instead of throwing when the resource is missing or unreadable.
            return Image.createImage(name);
        }
        catch (final Exception ex) {
            return null;
        }
    }

    public static final Image loadImageFromBytes(final byte[] array, final int n) {
        return Image.createImage(array, 0, n);
    }

    public static final void drawImageDirect(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4) {
        // Nokia DirectGraphics draws with an anchor plus a rotation/flip manipulation.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, n, n2, n3, n4);
    }

    /**
     * Arguments are target, x, y, frame width and height, sheet image, frame index and transform.
     * Frames are read row-major: a 64-wide sheet of 16×16 frames at index 5 gives column 1, row 1,
     * source (16,16).
     */
    public static final void drawImageFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final Image image, final int n5, final int n6) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int width = image.getWidth();
        final int height = image.getHeight();
        int n7 = n5 % (width / n3) * n3;
        int n8 = n5 / (width / n3) * n4;
        // Clips to the destination rectangle within the current clip, so the only part of the
        // sheet visible is this frame; the old clip is restored at the end.
        final int max = maxOf(n, clipX);
        final int max2 = maxOf(n2, clipY);
        final int min = minOf(n + n3, clipX + clipWidth);
        final int min2 = minOf(n2 + n4, clipY + clipHeight);
        setClipRect(graphics, max, max2, min - max, min2 - max2);
        // low two bits: rotation in quarter turns; bits 2 and 3: flips
        boolean b = false;
        // DirectGraphics turns the whole sheet, so the frame's source corner is recomputed in the
        // turned sheet's coordinates; b marks 90 and 270 degrees, where width and height swap.
        switch (n6 & 0x3) {
            case 1: {
                final int n9 = n8;
                n8 = width - n7 - n3;
                n7 = n9;
                b = true;
                break;
            }
            case 2: {
                n7 = width - n7 - n3;
                n8 = height - n8 - n4;
                b = false;
                break;
            }
            case 3: {
                final int n9 = height - n8 - n4;
                n8 = n7;
                n7 = n9;
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        int n10 = 0;
        int n11 = 0;
        // Flips mirror the turned sheet, so the offset is measured from its opposite edge.
        switch (n6 & 0xC) {
            case 4: {
                n10 = n - (b ? (height - (n7 + n4)) : (width - (n7 + n3)));
                n11 = n2 - n8;
                break;
            }
            case 8: {
                n10 = n - n7;
                n11 = n2 - (b ? (width - (n8 + n3)) : (height - (n8 + n4)));
                break;
            }
            case 12: {
                n10 = n - (b ? (height - (n7 + n4)) : (width - (n7 + n3)));
                n11 = n2 - (b ? (width - (n8 + n3)) : (height - (n8 + n4)));
                break;
            }
            default: {
                n10 = n - n7;
                n11 = n2 - n8;
                break;
            }
        }
        // Builds the manipulation: quarter turns × 90 degrees, and flip bits 4 and 8 shifted to
        // 8192 and 16384 (FLIP_HORIZONTAL, FLIP_VERTICAL); anchor 20 is TOP|LEFT.
        final int n12 = (n6 & 0x3) * 90 | (n6 & 0xC) << 11;
        if (n12 != 0) {
            drawImageDirect(graphics, image, n10, n11, 20, n12);
        }
        else {
            graphics.drawImage(image, n10, n11, 20);
        }
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void runGameLoop() {
        while (!isThreadStale(0)) {
            final long a = Clock.now();
            tick();
            // Elapsed time of the tick is subtracted from frameDelay: with 60, a 45 ms tick sleeps
            // 15 ms, and a 55 ms tick still sleeps the 10 ms minimum.
            final int n = (int)(Clock.now() - a);
            Main.canvas.repaintFrame();
            try {
                Thread.sleep(maxOf(10, Main.frameDelay - n));
            }
            catch (final Exception ex) {}
        }
    }

    public static void openMainMenu() {
        startThread(0);
    }

    public static void openOptionsMenu() {
        clearThread(0);
    }

    public static void openExitMenu() {
        clearThread(0);
    }

    public static void paintFrame(final Graphics graphics, final int n, final int n2) {
        // While not running, timers advance and deferred key releases are applied once per painted
        // frame.
        if (!isRunning()) {
            updateTimer();
            updateCurrent();
            applyReleases();
        }
        setClipRect(graphics, 0, 0, n, n2);
        renderState(graphics);
        handlePendingKey();
    }

    public static boolean handleSoftKey(final int n) {
        // While running, every key is consumed and only -6 acts, by pausing.
        if (isRunning()) {
            if (n == -6) {
                pauseGameLocked();
            }
            return true;
        }
        // Each soft key tries a first key slot and falls back to a second if it is not taken.
        if (n == -6) {
            if (!activateKey(0)) {
                activateKey(5);
            }
            return true;
        }
        if (n == -7) {
            if (!activateKey(1)) {
                activateKey(3);
            }
            return true;
        }
        if (n != 0) {
            return false;
        }
        activateKey(3);
        return true;
    }

    public final void paintLanguageMenu() {
        final Graphics screenGraphics = Main.screenGraphics;
        // Layout is fixed to a 240×320 screen.
        setClipRect(screenGraphics, 0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        fillRectangle(screenGraphics, 0, 0, 240, 320);
        final Font defaultFont = defaultFont();
        final int lineHeight = defaultFont.getHeight() + 2;
        final int n3 = 320 - lineHeight;
        final int n4 = minOf(lineHeight, n3 / ((Main.gridSize == 0) ? 1 : Main.gridSize));
        screenGraphics.setFont(defaultFont);
        int n5 = 0;
        int n6 = n3 / 2 - Main.gridSize * n4 / 2;
        final String s = "English,Deutsch,Español,Français,Italiano";
        for (int i = 0; i < Main.gridSize; ++i) {
            final int index;
            // Walks the comma list by index, so entry i is the text between the commas; anchor 17
            // is TOP|HCENTER.
            final int n8 = ((index = s.indexOf(44, n5)) == -1) ? s.length() : index;
            if (this.counter == i) {
                // selected entry is drawn with an outline
                screenGraphics.setColor(4473924);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1 + 1, 17);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1 - 1, 17);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 121, n6 + 1, 17);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 119, n6 + 1, 17);
                screenGraphics.setColor(10027161);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1, 17);
            }
            else {
                screenGraphics.setColor(4473924);
                screenGraphics.drawSubstring(s, n5, n8 - n5, 120, n6 + 1, 17);
            }
            n6 += n4;
            n5 = n8 + 1;
        }
        screenGraphics.setColor(4473924);
        final String selectLabel = getSelectLabel();
        final String exitLabel = getExitLabel();
        // Anchors 36 and 40 put the labels in the bottom-left and bottom-right corners.
        screenGraphics.drawString(selectLabel, 2, 318, 36);
        screenGraphics.drawString(exitLabel, 238, 318, 40);
    }

    public final void loadLanguageCode() {
        // The codes follow the same order as the menu names, so counter picks the matching code.
        this.playerName = tokenAt("en,de,es,fr,it", this.counter, ',');
    }

    public static String getResumeLabel() {
        return tokenAt("Resume,Weiter,Seguir,Retour,Riprendi", Main.instance.counter, ',');
    }

    public static String getPausedLabel() {
        return tokenAt("Paused,Pausiert,En pausa,Pause,In pausa", Main.instance.counter, ',');
    }

    public static String getExitLabel() {
        return tokenAt("Exit,Been.,Salir,Quit.,Esci", Main.instance.counter, ',');
    }

    public static String getSelectLabel() {
        return tokenAt("Select,Wählen,Selec.,Sélect.,Selez.", Main.instance.counter, ',');
    }

    private static String readSavedLanguage() {
        // Always returns null, so syncLanguage never enters its search.
        return null;
    }

    private static void countLanguages() {
        Main.gridSize = 1;
        // Entries = commas + 1, so this list gives 5.
        for (int i = "en,de,es,fr,it".indexOf(',', 0); i != -1; i = "en,de,es,fr,it".indexOf(',', i + 1)) {
            ++Main.gridSize;
        }
    }

    public final void nextLanguage() {
        ++this.counter;
        // Both step methods wrap around and mark the screen for repaint.
        if (this.counter >= Main.gridSize) {
            this.counter = 0;
        }
        markDirty(true);
    }

    public final void previousLanguage() {
        --this.counter;
        if (this.counter < 0) {
            this.counter = Main.gridSize - 1;
        }
        markDirty(true);
    }

    public final void syncLanguage() {
        this.playerName = readSavedLanguage();
        if (this.playerName != null) {
            while (true) {
                final String tokenAt = tokenAt("en,de,es,fr,it", this.counter, ',');
                if (this.playerName.equals(tokenAt)) {
                    break;
                }
                ++this.counter;
            }
        }
    }
}
