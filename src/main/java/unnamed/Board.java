package unnamed;

import javax.microedition.lcdui.Graphics;
import qualero.Main;

/**
 * A boxed text that shows a page at a time. Main keeps five of them and opens at most one per
 * state, so the text, its layout and the page shown are static. The arrow keys turn the pages both
 * ways; while a later page is still unread the box offers the next-page command in the soft keys,
 * and once the last page has been shown it offers none and is done.
 */
public final class Board {
    /**
     * Command the box offers while pages remain unread; activate turns to the next page.
     */
    private static final int NEXT_PAGE = 1;
    private static String text;
    /**
     * Character count of each wrapped line of the text.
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
     * A dirty box asks for a full repaint when it turns a page; the others repaint only
     * themselves.
     */
    public boolean forceFullRepaint;
    /**
     * 2 centres each page vertically in the box, as bit 2 of the drawWrappedText anchor does.
     */
    private final int kind;
    private long rect;
    private int width;
    private int height;
    private int headingStyle;
    private int bodyStyle;
    private int anchor;

    public Board(int kind) {
        this.kind = kind;
    }

    /**
     * rect is packed as by packRect, in screen coordinates; draw pushes it.
     */
    public void setup(long rect, int headingStyle, int bodyStyle, int anchor) {
        this.rect = rect;
        width = Main.unpackWidth(rect);
        height = Main.unpackHeight(rect);
        this.headingStyle = headingStyle;
        this.bodyStyle = bodyStyle;
        this.anchor = anchor;
    }

    /**
     * Wraps the text to the box width and cuts the lines into pages of the box height, then shows
     * the first page.
     */
    public void setText(String s) {
        int length = s.length();
        text = s;
        lineLengths = new short[length + 1];
        pageLines = new int[length + 1];
        pageOffsets = new int[length + 1];
        pageHeights = new int[length + 1];
        pageCount = 0;
        int lineCount = 0;
        int offset = 0;
        int style = -1;
        int used = 0;
        while (offset < length) {
            int lineHeight = Main.getAscent(style = Main.styleAt(style, s, offset, headingStyle, bodyStyle));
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
            if ((lineLengths[lineCount] = (short) Main.fitLineLength(style, width, s, offset)) == 0) {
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
        showPage(Main.moveCursorByKey(page, pageCount, false));
    }

    private void showPage(int p) {
        if (p != page && p < pageCount) {
            page = p;
            if (page == pageCount - 1) {
                open = false;
            }
            Main.markDirty(forceFullRepaint);
        }
    }

    public static void closeAll() {
        text = null;
        pageCount = 0;
        page = 0;
        open = false;
    }

    public void draw(Graphics g) {
        if (text == null || pageCount == 0) {
            return;
        }
        int y = 0;
        if (kind == 2) {
            y = (height - pageHeights[page]) / 2;
        }
        Main.pushRegion(rect);
        Main.drawTextLines(g, 0, y, text, pageOffsets[page], lineLengths, -1, pageLines[page], pageLines[page + 1] - pageLines[page],
                headingStyle, bodyStyle, anchor, false);
        Main.popTransform();
    }

    /**
     * False while pages remain unread.
     */
    public boolean isDone() {
        return !open;
    }

    /**
     * An earlier page exists.
     */
    public static boolean canScrollDown() {
        return page > 0;
    }

    /**
     * A later page exists.
     */
    public static boolean canScrollUp() {
        return page < pageCount - 1;
    }
}
