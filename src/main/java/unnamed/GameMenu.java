package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text box that shows its label a page at a time. Main keeps three of them and opens at most
 * one per state, so the text, its layout and the page shown are static. The arrow keys turn the
 * pages both ways; while a later page is still unread the box offers the next-page command in
 * the soft keys, and once the last page has been shown it offers none and is no longer open.
 */
public final class GameMenu {
    /**
     * Command the box offers while it is open; activate turns to the next page.
     */
    private static final int NEXT_PAGE = 1;
    private static String label;
    private static boolean hasUnderscore;
    /**
     * Character count of each wrapped line of the label.
     */
    private static short[] lineLengths;
    /**
     * First line, first character and height of each page.
     */
    private static int[] pageLines;
    private static int[] pageOffsets;
    private static int[] pageHeights;
    private static int pageCount;
    private static int page;
    private static boolean open;
    /**
     * 2 centres each page vertically in the box, as bit 2 of the drawWrappedText flags does.
     */
    private final int style;
    private int width;
    private int height;
    private int headingFontId;
    private int defaultFontId;
    private int flags;

    public GameMenu(int style) {
        this.style = style;
    }

    /**
     * rect is packed as by packRect; only its size is used, since the caller pushes the rectangle
     * before draw.
     */
    public void setup(long rect, int headingFontId, int defaultFontId, int flags) {
        width = Main.unpackWidth(rect);
        height = Main.unpackHeight(rect);
        this.headingFontId = headingFontId;
        this.defaultFontId = defaultFontId;
        this.flags = flags;
    }

    /**
     * Wraps the text to the box width and cuts the lines into pages of the box height, then shows
     * the first page.
     */
    public void setLabel(String s) {
        int length = s.length();
        label = s;
        hasUnderscore = Main.hasUnderscore(s);
        lineLengths = new short[length + 1];
        pageLines = new int[length + 1];
        pageOffsets = new int[length + 1];
        pageHeights = new int[length + 1];
        pageCount = 0;
        int lineCount = 0;
        int offset = 0;
        int fontId = -1;
        int used = 0;
        while (offset < length) {
            int lineHeight = Main.getBaseline(fontId = Main.selectStyleValue(fontId, s, offset, headingFontId, defaultFontId));
            // A line that does not fit below the others starts a new page.
            if (pageCount == 0 || used > 0 && used + lineHeight > height) {
                pageLines[pageCount] = lineCount;
                pageOffsets[pageCount] = offset;
                ++pageCount;
                used = 0;
            }
            used += lineHeight;
            pageHeights[pageCount - 1] = used;
            // A line that takes no character (a glyph wider than the box) ends the layout.
            if ((lineLengths[lineCount] = (short) Main.measureLineLength(fontId, width, s, offset)) == 0) {
                break;
            }
            offset += lineLengths[lineCount];
            ++lineCount;
        }
        pageLines[pageCount] = lineCount;
        page = 0;
        open = pageCount > 1;
    }

    public int getCommand() {
        return open ? NEXT_PAGE : -128;
    }

    public void activate() {
        showPage(page + 1);
    }

    public void update() {
        showPage(Main.moveIndex(page, pageCount, false));
    }

    private static void showPage(int p) {
        if (p != page && p < pageCount) {
            page = p;
            if (page == pageCount - 1) {
                open = false;
            }
            Main.markDirty(true);
        }
    }

    public static void dispose() {
        label = null;
        pageCount = 0;
        page = 0;
        open = false;
    }

    /**
     * Draws the current page at the origin of the current frame.
     */
    public void draw(Graphics g) {
        if (label == null || pageCount == 0) {
            return;
        }
        int y = 0;
        if (style == 2) {
            y = (height - pageHeights[page]) / 2;
        }
        Main.drawLines(g, 0, y, label, pageOffsets[page], lineLengths, -1, pageLines[page], pageLines[page + 1] - pageLines[page], headingFontId, defaultFontId, flags, hasUnderscore);
    }

    public static boolean isOpen() {
        return open;
    }

    /**
     * The text can move up: a later page exists (drawTextBox marks it at the bottom).
     */
    public static boolean canScrollUp() {
        return page < pageCount - 1;
    }

    /**
     * The text can move down: an earlier page exists (marked at the top).
     */
    public static boolean canScrollDown() {
        return page > 0;
    }
}
