package qualero;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.Cache;
import unnamed.CanvasHolder;
import unnamed.Clock;
import unnamed.Entity;
import unnamed.Item;

public class Main extends MIDlet implements PlayerListener, Runnable {

	public static int frameRate = 60;
	public static CanvasHolder canvas;
	public static Main app;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int gameState;
	private Timer timer;
	private boolean timerActive;
	public static final byte[] resourceData;
	public static int loadStep;
	private static boolean resumePending;
	private static byte[][] slotData;
	private static int slotCount;
	public static String statusText;
	private static int menuIndex;
	private static int menuOffset;
	private static int[] menuItems;
	private static int rowCount;
	public String label;
	public int labelId;
	private static int cellWidth;
	private static int cellHeight;
	private static int gridOffset;
	private static int colCount2;
	private static final Cache[] cacheSlots;
	private static short[] shortBuffer;
	private static char charCode;
	private static int cellCount3;
	public static int[] cellLayout;
	public static int gameTime;
	public static int bestTime2;
	public static int clipX;
	public static int clipY;
	public static int clipHeight;
	public static int clipWidth;
	public static int bestTime;
	public static int lapTime;
	public static volatile int runState;
	private static int scrollOffset;
	private static int scrollTarget;
	private static boolean menuDirty;
	private static boolean menuVisible;
	private static Cache activeBox;
	private static int boxX;
	private static int boxY;
	private static boolean boxVisible;
	public static int keyCode;
	public static int keyState;
	public static boolean keyPressed;
	public static Entity player;
	public static boolean gameOver;
	public static long startTime;
	public static int score;
	public static int highScore;
	public static String playerName;
	public static StringBuffer textBuffer;
	public static boolean soundOn;
	private static int cursorX;
	private static int cursorY;
	public static final Clock clock;
	public static int carCount;
	public static Entity[] cars;
	public static boolean raceStarted;
	public static int lap;
	public static Entity[] opponents;
	public static int trackIndex;
	public static int trackLength;
	public static int position;
	public static int checkpoint;
	public boolean started;
	public static int messageTimer;
	public static final int[] valueTable;
	public static final int[] offsetTable;
	public static int[] sceneStack;
	public static int selectedItem;
	public static Item[] items;
	public static int itemCount;
	public static int viewX;
	public static int viewY;
	public static byte[] saveData;
	private static int fadeLevel;
	private static int fadeTarget;
	private static int fadeStep;
	public static int bestScore;

	public static final void drawImageFrame(final Graphics g, int x, int y, int w, int h, final Image image, int frameIndex, final int transform) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		final int imgW = image.getWidth();
		final int imgH = image.getHeight();
		final int framesPerRow = imgW / w;
		// Frames sit in rows of imgW / w cells, so with a 64-wide sheet and w 16, frame 5 lies at
		// srcX 16, srcY h.
		int srcX = frameIndex % framesPerRow * w;
		int srcY = frameIndex / framesPerRow * h;

		final int clippedX = maxInt(x, clipX);
		final int clippedY = maxInt(y, clipY);
		// Narrows the clip to the frame cell intersected with the caller's clip, so the rest of
		// the sheet never shows; the caller's clip is put back at the end.
		setClipRect(g, clippedX, clippedY, minInt(x + w, clipX + clipW) - clippedX, minInt(y + h, clipY + clipH) - clippedY);

		boolean swap = false;
		switch (transform & 3) {
		case 1: {
			swap = true;
			final int tmp = srcX;
			srcX = srcY;
			srcY = imgW - tmp - w;
			break;
		}
		case 2:
			srcX = imgW - srcX - w;
			srcY = imgH - srcY - h;
			break;
		case 3: {
			swap = true;
			final int tmp = imgH - srcY - h;
			srcY = srcX;
			srcX = tmp;
			break;
		}
		}

		int dx;
		int dy;
		// The offsets move the whole sheet so the chosen cell lands at x, y after mirroring; with
		// a quarter turn the sheet's width and height trade places.
		switch (transform & 12) {
		case 4:
			dx = x - (swap ? imgH - (srcX + h) : imgW - (srcX + w));
			dy = y - srcY;
			break;
		case 8:
			dx = x - srcX;
			dy = y - (swap ? imgW - (srcY + w) : imgH - (srcY + h));
			break;
		case 12:
			dx = x - (swap ? imgH - (srcX + h) : imgW - (srcX + w));
			dy = y - (swap ? imgW - (srcY + w) : imgH - (srcY + h));
			break;
		default:
			dx = x - srcX;
			dy = y - srcY;
			break;
		}

		// Bits 0-1 of the transform count quarter turns and bits 2-3 are mirror flags; they are
		// packed as degrees with the flags shifted up by 11, so transform 5 gives 90 | 8192 =
		// 8282. Zero takes the plain drawImage path.
		final int rotation = (transform & 3) * 90 | (transform & 12) << 11;
		if (rotation == 0) {
			g.drawImage(image, dx, dy, 20);
		} else {
			drawImageRegion(g, image, dx, dy, 20, rotation);
		}
		setClipRect(g, clipX, clipY, clipW, clipH);
	}

	public static void runFrameLoop() {
		while (!isThreadStopped(1)) {
			final long start = Clock.currentMillis();
			stepFrame();
			final long stop = Clock.currentMillis();
			final int frameTime = (int) (stop - start);
			canvas.present();
			// frameRate is the frame period in milliseconds, not frames per second. With 60, a 25
			// ms frame waits 35 ms and a 55 ms frame still waits the 10 ms floor. The wait counts
			// from before present(), so presenting eats into it.
			final int sleep = maxInt(10, frameRate - frameTime);

			do {
				Thread.yield();
			} while (Clock.currentMillis() - stop < sleep);
		}
	}

	public static void showMenu() {
		startThread(1);
	}

	public static void openDefaultMenu() {
		clearThreadSlot(1);
	}

	public static void openMenu() {
		clearThreadSlot(1);
	}

	public static void drawFrame(Graphics g, int w, int h) {
		if (!isRunning()) {
			finishTimer();
			resetView();
			resetScene();
		}
		setClipRect(g, 0, 0, w, h);
		renderScene(g);
		renderOverlay();
	}

	public static boolean handleSoftKey(int key) {
		// While running every key is consumed and only the left soft key acts, toggling pause.
		if (isRunning()) {
			if (key == -6) {
				togglePause();
			}
			return true;
		}

		// Left soft key
		if (key == -6) {
			// If the first scene request fails, the fallback scene is requested; key 0 opens scene
			// 3 and other keys are not handled.
			if (requestScene(0))
				return true;
			requestScene(5);
		// Right soft key
		} else if (key == -7) {
			if (requestScene(1))
				return true;
			requestScene(3);
		} else {
			if (key != 0)
				return false;
			requestScene(3);
		}
		return true;
	}

	public final void drawLanguageMenu() {
		final Graphics g = Main.graphics;
		setClipRect(g, 0, 0, 240, 320);
		g.setColor(0x00FFFFFF);
		fillRect(g, 0, 0, 240, 320);

		final Font font = defaultFont();
		final int lineHeight = font.getHeight() + 2;
		final int areaHeight = 320 - lineHeight;
		// Rows shrink below the font's line height only when all of them would not fit above the
		// bottom labels. With an 18-pixel line and 5 rows, rows stay 18 and start at 151 - 45 =
		// 106.
		final int rowHeight = minInt(lineHeight, areaHeight / (rowCount == 0 ? 1 : rowCount));
		g.setFont(font);
		int start = 0;
		int rowY = areaHeight / 2 - rowCount * rowHeight / 2;

		for (int j = 0; j < rowCount; j++) {
			int end;
			// Names are listed in the same order and count as the codes in "en,de,es,fr,it";
			// labelId indexes both, and every translated label list too.
			if ((end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf((char) 44, start)) == -1)
				end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
			if (labelId == j) {
				// selected entry: outlined text
				g.setColor(0x00444444);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1 + 1, 17);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1 - 1, 17);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120 + 1, rowY + 1, 17);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120 - 1, rowY + 1, 17);
				g.setColor(0x00990099);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1, 17);
			} else {
				g.setColor(0x00444444);
				g.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 120, rowY + 1, 17);
			}
			rowY += rowHeight;
			start = end + 1;
		}

		g.setColor(0x00444444);
		final String selectLabel = getSelectLabel();
		final String exitLabel = getExitLabel();
		// Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the soft key labels in the
		// corners.
		g.drawString(selectLabel, 2, 318, 36);
		g.drawString(exitLabel, 238, 318, 40);
	}

	public final void updateLabel() {
		label = fieldAt("en,de,es,fr,it", labelId, ',');
	}

	public static String getResumeLabel() {
		return fieldAt("Resume,Weiter,Seguir,Retour,Riprendi", app.labelId, ',');
	}

	public static String getPausedLabel() {
		return fieldAt("Paused,Pausiert,En pausa,Pause,In pausa", app.labelId, ',');
	}

	public static String getExitLabel() {
		return fieldAt("Exit,Been.,Salir,Quit.,Esci", app.labelId, ',');
	}

	public static String getSelectLabel() {
		return fieldAt("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", app.labelId, ',');
	}

	private static String getSavedLanguage() {
		return null;
	}

	private static void countLanguages() {
		rowCount = 1;

		// The count is commas plus one: 4 commas give 5 languages.
		for (int i = "en,de,es,fr,it".indexOf((char) 44, 0); i != -1; i = "en,de,es,fr,it".indexOf((char) 44, i + 1)) {
			rowCount++;
		}
	}

	/**
	 * Wraps around; rowCount must be set through refreshLanguageCount first.
	 */
	public final void nextLanguage() {
		labelId++;
		if (labelId >= rowCount)
			labelId = 0;

		selectLanguage(true);
	}

	public final void previousLanguage() {
		labelId--;
		if (labelId < 0)
			labelId = rowCount - 1;

		selectLanguage(true);
	}

	public final void findLanguageIndex() {
		label = getSavedLanguage();

		// When no saved code is found, labelId keeps its current value.
		if (label != null)
			while (!label.equals(fieldAt("en,de,es,fr,it", labelId, ',')))
				labelId++;
	}

	public final void refreshLanguageCount() {
		countLanguages();
	}

	public final boolean hasNoLanguage() {
		findLanguageIndex();

		if (label == null) {
			return true;
		} else {
			return false;
		}
	}

	public static final void saveClip(Graphics g) {
		// Only one clip is kept; a second save before restoring overwrites the first.
		cellWidth = g.getClipX();
		cellHeight = g.getClipY();
		gridOffset = g.getClipWidth();
		colCount2 = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		setClipRect(g, cellWidth, cellHeight, gridOffset, colCount2);
	}

	public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2)
	{
		drawLine(g, x1, y, x2, y);
	}

	public static final void drawVerticalLine(Graphics g, int x, int y1, int y2)
	{
		drawLine(g, x, y1, x, y2);
	}

	public static final int getRed(int color) {
		return (color >> 16) & 0xff;
	}

	public static final int getGreen(int color) {
		return (color >> 8) & 0xff;
	}

	public static final int getBlue(int color) {
		return color & 0xff;
	}

	/**
	 * Components are not masked, so each must already be 0-255.
	 */
	public static final int packRgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	// The scene entry packs the kind in bits 0-7, the slot in bits 8-15 and the text id in bits 16-23.
	public static final Cache getSceneSlot() {
		// Only kind 1 entries map to a slot; any other kind gives null.
		final int entry;
		if (((entry = lookupSceneEntry(0, getCurrentScene(), 2)) & 0xff) != 1)
			return null;
		return cacheSlots[entry >> 8 & 0xff];
	}

	public static final Cache getSceneSlotWithText() {
		// Call only when the scene entry has kind 1: the slot is used without a null check. Text
		// id 0 uses the scene's computed string, otherwise string 65 + id.
		final Cache slot = getSceneSlot();
		final int textId = lookupSceneEntry(0, getCurrentScene(), 2) >> 16 & 0xff;
		slot.setText(textId == 0 ? app.getStringValue() : getString(65 + textId));
		return slot;
	}

	public static final void storeSlot(Cache slot, int index, long value, int a, int b, int c) {
		slot.setup(value, a, b, c);
		cacheSlots[index] = slot;
	}

	public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String s, int headingStyle, int bodyStyle, int anchor) {
		// Fills the shared shortBuffer with line lengths, so this must run right before the loop
		// and no other measuring may come in between.
		final int textHeight = measureLineCount(width, height, s, headingStyle, bodyStyle);
		int pos = 0;
		int style = -1;
		for (int line = 0; line < 20 && shortBuffer[line] >= 0; line++) {
			style = styleAt(style, s, pos, headingStyle, bodyStyle);
			final int lineHeight = 0 + getAscent(style);
			if (line == 0) {
				// 0x2 is VCENTER and 0x20 is BOTTOM; both move only the first line and the rest
				// follow from it.
				if ((anchor & 0x2) != 0)
					y = y + height / 2 - textHeight / 2 + lineHeight / 2;
				else if ((anchor & 0x20) != 0)
					y = height - textHeight + lineHeight;
			}
			drawTextSegment(g, style, s, pos, shortBuffer[line], -1, x, y, anchor, false, width);
			y += lineHeight;
			pos += shortBuffer[line];
		}
	}

	// Splits the text into at most 20 lines, stores their lengths and returns the total height.
	public static final int measureLineCount(int width, int maxHeight, String s, int headingStyle, int bodyStyle) {
		int totalHeight = 0;
		int pos = 0;
		int line = 0;
		int style = -1;
		final int length = s.length();
		while (line < 20 && pos < length && totalHeight < maxHeight) {
			style = styleAt(style, s, pos, headingStyle, bodyStyle);
			final int lineHeight = 0 + getAscent(style);
			shortBuffer[line] = (short) measureLineWidth(style, width, s, pos);
			totalHeight = totalHeight + lineHeight;
			pos = pos + shortBuffer[line];
			line++;
		}

		// Reaching 20 lines returns maxHeight + 1 so callers see an overflow; shortBuffer then has
		// no -1 end mark.
		if (line >= 20)
			return maxHeight + 1;

		// Unused entries are set to -1, which is where drawWrappedText stops.
		while (line < 20)
			shortBuffer[line++] = -1;

		return totalHeight;
	}

	// Returns how many characters from start fit on one line of the given width.
	public static final int measureLineWidth(int style, int maxWidth, String s, int start) {
		final int length = s.length();
		if (length < 1 || start >= length)
			return 0;

		int lastBreak = -1;
		boolean forcedBreak = false;
		int pos = start;
		int spacing = 0;
		updateTextStyle(s, start - 2);
		// An {i} tag in effect starts the line one 24-pixel tab stop in.
		int width = 'i' == charCode ? 24 : 0;
		while (!forcedBreak && width < maxWidth && pos < length) {
			width += spacing;
			char ch = s.charAt(pos);
			spacing = charSpacing(style, ch);
			if (ch == '{') {
				pos++;
				// skip the tag; a 't' tag moves to the next tab stop
				for (; ch != '}' && pos < length; pos++) {
					if ((ch = s.charAt(pos)) == 't')
						width = (width / 24 + 1) * 24;
				}
				if (pos < length) {
					width += spacing;
					ch = s.charAt(pos);
					spacing = charSpacing(style, ch);
					width += charWidth(style, ch);
				}
			} else {
				width += charWidth(style, ch);
			}
			if (ch != ' ' && ch != '\t') {
				// A hyphen allows a break right after it, provided the line still fits.
				if (ch == '-' && width < maxWidth) {
					lastBreak = pos;
					// cellCount3 keeps the widest fitted width seen so far and is never reset
					// here.
					if (width > cellCount3)
						cellCount3 = width;
					pos++;
					continue;
				}
				if (ch == '|') {
					forcedBreak = true;
					pos++;
					continue;
				}
				if (0 < width && width < maxWidth)
					pos++;
				continue;
			}
			// A blank is a break point unless it comes before ':', '?' or '!', keeping that mark
			// with its word. A blank before a digit breaks only if the char before it is not a
			// digit, so digit groups stay on one line.
			if (pos < length - 1) {
				final char next;
				if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
					char previous;
					if (pos > 0 && ((previous = s.charAt(pos - 1)) < '0' || previous > '9')) {
						lastBreak = pos;
						if (width > cellCount3)
							cellCount3 = width;
					}
				} else if (next != ':' && next != '?' && next != '!') {
					lastBreak = pos;
					if (width > cellCount3)
						cellCount3 = width;
				}
			} else {
				lastBreak = pos;
				if (width > cellCount3)
					cellCount3 = width;
			}
			pos++;
		}

		if (!forcedBreak && pos < length) {
			char ch = s.charAt(pos);
			if (ch == ' ' || ch == '\t') {
				while ((ch == ' ' || ch == '\t') && pos < length) {
					ch = s.charAt(pos);
					pos++;
				}
			} else if (lastBreak > -1) {
				// Without a trailing blank the line backs up to just after the last break point;
				// with no break point the overlong word is cut where it stopped fitting.
				pos = lastBreak + 1;
			}
		}

		if (width < maxWidth && width > cellCount3)
			cellCount3 = width;

		return pos - start;
	}

	public static final void drawTextLines(Graphics g, int x, int y, String s, int start, short[] lineLengths, int limit, int firstLine, int lineCount, int headingStyle, int bodyStyle, int anchor, boolean selected) {
		int pos = start;
		int style = -1;
		for (int line = 0; line < lineCount; line++) {
			final short lineLength = lineLengths[firstLine + line];
			// The alignment tag is looked up near the line's end so a tag inside the line applies
			// to it.
			updateTextStyle(s, pos + lineLength - 2);
			style = styleAt(style, s, pos, headingStyle, bodyStyle);
			drawTextSegment(g, style, s, pos, lineLength, limit, x, y, anchor, selected, viewportWidth(getViewport()));
			y = y + getAscent(style) + 0;
			pos += lineLength;
		}
	}

	// A line starting a paragraph with an {h} tag uses the heading style.
	public static final int styleAt(int current, String s, int pos, int headingStyle, int bodyStyle) {
		final int length = s.length();
		// With no current style this scans back to the paragraph start; otherwise the style
		// changes only at the start of a new paragraph.
		if (current < 0) {
			if (length - pos > 2) {
				char next = s.charAt(pos + 1);
				char afterNext = s.charAt(pos + 2);
				for (int i = pos; i >= 0; i--) {
					final char ch;
					if ((ch = s.charAt(i)) == '{' && next == 'h' && afterNext == '}' && (i == 0 || s.charAt(i - 1) == '|'))
						return headingStyle;
					if (ch == '|')
						return bodyStyle;
					afterNext = next;
					next = ch;
				}
			}
			return bodyStyle;
		}
		if (pos > 0 && s.charAt(pos - 1) != '|')
			return current;
		if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}')
			return headingStyle;
		return bodyStyle;
	}

	public static final int indexOfTag(String s, char tag, int start, int end) {
		// Only tags ending before end count; 123 is '{'.
		for (int idx = s.indexOf(123, start); idx >= start && idx < end - 2; idx = s.indexOf(123, idx + 3)) {
			if (s.charAt(idx + 1) == tag && s.charAt(idx + 2) == '}')
				return idx;
		}
		return -1;
	}

	public static final boolean isDisabled() {
		return false;
	}

	private static final void drawTextSegment(Graphics g, int style, String s, int start, int length, int limit, int x, int y, int anchor, boolean selected, int boxWidth) {
		final int fullLength = length;
		if (limit >= 0)
			length = limit;
		char ch;
		// Trailing blanks and the '|' paragraph mark are never drawn, so they don't affect
		// centring.
		for (; length > 0 && ((ch = s.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {
		}
		int end = start + length;
		final int rightTag;
		// Text after an {r} tag is drawn by the recursive call at the end, right-aligned with
		// anchor 24 (TOP | RIGHT) at the box edge.
		if ((rightTag = indexOfTag(s, 'r', start, end)) >= start)
			end = rightTag + 3;
		// An {c} tag forces HCENTER and drops LEFT and RIGHT (-13 clears bits 4 and 8); any other
		// tag forces LEFT and drops HCENTER and RIGHT (-10 clears bits 1 and 8). {i} also indents
		// by one 24-pixel tab.
		if (charCode != '\0') {
			if (charCode == 'c') {
				anchor |= 1;
				anchor &= -13;
			} else {
				anchor |= 4;
				anchor &= -10;
				if (charCode == 'i')
					x += 24;
			}
		}
		if ((anchor & 1) != 0) {
			if (limit < 0) {
				x += boxWidth / 2;
			} else {
				// With a reveal limit the centre comes from the full line width, so partly shown
				// text does not drift as it grows. A box 200 wide and text 120 wide gives x = 40 +
				// 2 = 42.
				x = boxWidth - measureText(style, s, start, fullLength);
				x = x / 2 + 2;
				anchor &= -2;
			}
		} else if ((anchor & 0x8) != 0) {
			x += boxWidth;
		}
		int pos = start;
		int open = s.indexOf((char) 123, pos);
		while (open >= 0 && open < end) {
			x += drawText(style, g, s, pos, open - pos, x, y, anchor);
			if ((pos = s.indexOf((char) 125, pos)) < 0 || pos >= end) {
				pos = end;
				break;
			}
			if (s.charAt(pos - 1) == 't')
				x = (x / 24 + 1) * 24;
			pos++;
			open = s.indexOf((char) 123, pos);
		}
		drawText(style, g, s, pos, end - pos, x, y, anchor);
		if (end < start + length)
			drawTextSegment(g, style, s, end, length + start - end, limit, 0, y, 24, selected, boxWidth);
	}

	// Finds the alignment tag ({l}, {c} or {i}) in effect at the given position.
	private static final void updateTextStyle(String s, int from) {
		for (int i = from; i >= 0; i--) {
			char ch;
			if ((ch = s.charAt(i)) == '|') {
				charCode = '\0';
				return;
			}
			if (ch == '}' && i > 1 && s.charAt(i - 2) == '{' && ((ch = s.charAt(i - 1)) == 'l' || ch == 'c' || ch == 'i'))
			{
				charCode = ch;
				return;
			}
		}
		charCode = '\0';
	}

	public static Cache newCache() {
		return new Cache(0);
	}

	public static Cache newDirtyCache() {
		final Cache obj = new Cache(0);
		obj.dirty = true;
		return obj;
	}

	public static Cache newWideCache() {
		return new Cache(2);
	}

	// CRC-32 checksum; the lookup table is built on first use.
	public static long crc32(byte[] data, int off, int len) {
		// Uses the reflected 0xEDB88320 polynomial; the table lives in cellLayout. The result is
		// the unsigned 32-bit value in a long, and len 0 gives 0.
		int crc = -1;
		if (cellLayout == null) {
			cellLayout = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				for (int bit = 7; bit >= 0; bit--) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}
				cellLayout[n] = value;
			}
		}
		while (--len >= 0) {
			crc = cellLayout[(crc ^ data[off++]) & 0xff] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffL;
	}

	public static void initTable() {
		// Fills cacheSlots 0-4, which getSceneSlot reads, so this must run before any scene looks
		// a slot up.
		storeSlot(app.getSecondaryCanvas(), 0, 6192763032699103L, 1, 0, 8);
		storeSlot(app.getTertiaryCanvas(), 1, 6756421655855159L, 1, 0, 8);
		storeSlot(app.getPrimaryCanvas(), 2, 6756421655855159L, 1, 0, 8);
		storeSlot(app.getPrimaryCanvas(), 3, 6192994960933024L, 1, 0, 8);
		storeSlot(app.getTertiaryCanvas(), 4, 6192994960933024L, 1, 0, 8);
	}

	public final String getStringValue() {
		switch (getCurrentScene()) {
			case 32:
				return buildSummary();
			case 33:
				return buildCostText();
			case 35:
				return buildValueText();
			case 38:
				return getRankTextOther();
			case 43:
				return buildStatusText3();
			case 54:
				return getRankTextAlt();
			case 56:
				return buildLevelCostText();
			case 69:
				return buildStatusText();
			case 71:
				return buildUpkeepText();
			case 73:
				return getRankText();
			case 75:
				return buildStatusText2();
			case 77:
				return getPlayerStatusText();
			case 80:
				return getPlayerSubtitle();
			case 86:
				return getSubtitleText();
			case 91:
				return getPlayerTitle();
			default:
				return null;
		}
	}

	public static final int getValue() {
		// The scene numbers here must match those in setValue and getSavedValue, which pair each
		// value with its saved count.
		switch (getCurrentScene()) {
			case 70:
				return clipY;
			case 72:
				return clipWidth;
			case 74:
				return bestTime;
			case 76:
				return clipHeight;
			case 79:
				return bestTime2;
			case 84:
				return gameTime;
			case 96:
				return clipX;
			default:
				return getSceneScore();
		}
	}

	public static final void setValue(int value) {
		// The old value is read before the write so tryAdvanceState runs only when the value
		// really changes.
		final int rememberedValue = getValue();

		switch (getCurrentScene()) {
			case 70:
				clipY = value;
				break;
			case 72:
				clipWidth = value;
				break;
			case 74:
				bestTime = value;
				break;
			case 76:
				clipHeight = value;
				break;
			case 79:
				bestTime2 = value;
				break;
			case 84:
				gameTime = value;
				break;
			case 96:
				clipX = value;
				break;
			default:
				setSceneScore(value);
				break;
		}

		if (value != rememberedValue)
			tryAdvanceState();
	}

	public static final int getSavedValue() {
		switch (getCurrentScene()) {
			case 70:
				return countActiveSlots();
			case 72:
				return getSlotTypeCount();
			case 74:
				return countSeenItems();
			case 76:
				return getMaxSlots();
			case 79:
				return countUnlockedItems();
			case 84:
				return getVersionCode();
			case 96:
				return countInactiveSlots();
			default:
				return getCoinCount();
		}
	}

}
