package qualero;

import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.CanvasHolder;

public class Main extends MIDlet implements PlayerListener, Runnable {
	public static int frameRate = 60;
	public static CanvasHolder canvas;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int scrollY;
	public static int cameraY2;
	public static final int[] clipDataOffsets = new int[11];
	public static final Object[] clips = new Object[11];
	public static final int[] slotFlags = new int[11];
	public static final byte[] packedData;
	public static DataInputStream input;
	public static int flagMask;
	public static int clipCursor;
	public static int bytePos;
	public static int mapHeight2;
	public static int mapOffset;
	private static byte[] backup;
	private static byte[][] tileData;
	private static byte[][] fontInfo;
	private static Font[] fonts;
	public static String statusText;
	public static int fontIndex;
	private static int bonusPoints;
	private static long frameStartMs;
	private static long lastFrameMs;
	private static long heldKeys;
	private static long elapsedMs;
	private static long lastTickMs;
	private static long pendingNegativeKeys;
	private static int coinCount2;
	private static int lifeCount;
	private static int savedFrame;
	public static int[][] colorTable;
	public static int[] colorIndex;
	private static int[] columnHeights;
	public String label;
	public int labelId;
	private static int colCount2;
	public static int[] cellLayout;
	public static int gameTime;
	public static int bestTime;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int cellCount;
	public static long elapsedTicks;
	public static int frameCounter;
	public static byte stateByte;
	public static int cursorLeft;
	public static int creditsBase;
	public static int cursorTop;
	public static int cursorBottom;
	public static int dragX;
	public static int dragY;
	public static int tileSize;
	public static int fadeTarget;
	public static int animStep;
	public static int bitSet;
	private static int errorState;

	// Draws the frame of a sprite definition that is current at the given time.
	private static final void drawSprite(Graphics graphics, int imageSet, byte[] sprite, int baseX, int baseY, int frameTime) {
		int x = baseX + sprite[4];
		int y = baseY + sprite[5];
		int w = sprite[6] & 255;
		int h = sprite[7] & 255;
		byte anchor = sprite[2];
		int frameCount;
		// A sprite with zero frames draws nothing.
		if ((frameCount = sprite[8] & 255) == 0) return;
		byte delayByte;
		int delay;
		if (((delayByte = sprite[3]) & 128) != 0) {
			// With the high bit set the delay is in steps of ten, so 0x85 gives 50 while 0x05
			// gives 5.
			delay = (delayByte & 127) * 10;
		} else {
			delay = delayByte & 127;
		}
		int frame;
		// A zero delay pins the sprite to frame 0.
		frame = (frame = delay > 0 ? frameTime / delay % frameCount : 0);
		int flip = 0;
		int kind;
		// Any kind other than 7 carries four bytes per frame from offset 9: frame index, flip, x
		// offset, y offset. The frame number is replaced by that frame's index.
		if ((kind = (sprite[0] & 255) << 8 | sprite[1] & 255) != 7) {
			int entry = 9 + frame * 4;
			flip = sprite[1 + entry] & ~240;
			x += sprite[2 + entry];
			y += sprite[3 + entry];
			frame = sprite[0 + entry];
		}
		if (w == 0) {
			Image image = getSpriteImage(imageSet, frame);
			int rotation;
			// Bits 0-1 of flip count quarter turns (2 gives 180 degrees); bits 2 and 3 shift to
			// 8192 and 16384, the DirectGraphics horizontal and vertical flip flags.
			if ((rotation = (flip & 3) * 90 | (flip & 12) << 11) == 0) {
				graphics.drawImage(image, x, y, anchor);
			} else {
				drawImageRegion(graphics, image, x, y, anchor, rotation);
			}
		} else {
			// drawImageFrame takes a top-left corner, so the RIGHT/HCENTER and BOTTOM/VCENTER
			// anchor bits are resolved here.
			if ((anchor & 8) > 0) {
				x -= w;
			} else if ((anchor & 1) > 0) {
				x -= w / 2;
			}
			if ((anchor & 32) > 0) {
				y -= h;
			} else if ((anchor & 2) > 0) {
				y -= h / 2;
			}
			// A quarter or three-quarter turn swaps the cell's width and height.
			if (flip % 2 == 1) {
				int swap = w;
				w = h;
				h = swap;
			}
			Image image;
			if ((image = getSpriteImage(imageSet, 0)) == null) return;
			drawImageFrame(graphics, x, y, w, h, image, frame, flip);
		}
	}

	private static final int frameCountOf(byte[] sprite, Image image, int fallback) {
		int kind;
		if ((kind = (sprite[0] & 255) << 8 | sprite[1] & 255) != 7)
			return (kind - 7) / 4;
		int cols = sprite[6] & 255;
		int rows = sprite[7] & 255;
		return cols == 0 ? fallback : image.getWidth() / cols * (image.getHeight() / rows);
	}

	// If the PNG chunk at pos is PLTE, replaces its data with src and recomputes its CRC.
	// Returns the offset just past the chunk.
	private static final int writeRecord(boolean keepBackup, int pos, byte[] src) {
		int size = readInt(pos);
		int next;
		int magic = readInt(next = pos + 4);
		int start = next + 4;
		int end;
		if (magic == 1347179589) {
			if (!keepBackup) {
				// The backup also takes the 4 bytes after the data, the old CRC. With keepBackup
				// true an earlier backup is left untouched.
				backup = new byte[size + 4];
				System.arraycopy(packedData, start, backup, 0, size + 4);
			}
			System.arraycopy(src, 0, packedData, start, size);
			int crcPos = start + size;
			// The CRC covers the 4-byte chunk type plus the data, hence the start 4 bytes before
			// the data; a size of 48 hashes 52 bytes.
			int crc = (int)crc32(packedData, crcPos - size - 4, size + 4);
			// PNG stores the CRC big-endian, so the low byte is written last.
			for (int i = 3; i >= 0; --i) {
				packedData[crcPos + i] = (byte)crc;
				crc >>>= 8;
			}
			end = crcPos + 4;
		} else {
			end = start + size + 4;
		}
		return end;
	}

	// True if the PNG chunk at pos is the IEND chunk.
	private static final boolean isHeaderAt(int pos) {
		int value;
		return (value = readInt(pos + 4)) == 1229278788;
	}

	private static final int skipChunkHeader(int pos) {
		return pos + 8;
	}

	// Reads a big-endian int from packedData.
	private static final int readInt(int pos) {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			int shifted;
			value = shifted = value << 8 | packedData[pos++] & 255;
		}
		return value;
	}

	public static final Font defaultFont() {
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int font, String text, int x, int y, int flags) {
		return drawText(font, graphics, text, x, y, flags);
	}

	public static final int drawText(int font, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
		byte type;
		// Only type-1 bitmap fonts are drawn; other types return a width of 0.
		if ((type = fontInfo[font][0]) == 1) {
			return drawChars(font, graphics, text, start, count, x, y, flags);
		}
		return 0;
	}

	public static final int drawText(int font, Graphics graphics, String text, int x, int y, int flags) {
		return drawText(font, graphics, text, 0, text.length(), x, y, flags);
	}

	public static final int charWidth(int font, char c) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return advanceOf(fontInfo[font], c);
		}
		return 0;
	}

	public static final int charSpacing(int font, char c) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return gapOf(fontInfo[font], c);
		}
		return 0;
	}

	public static final int measureText(int font, Object text, int start, int count) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return measureChars(font, text, start, count);
		}
		return 0;
	}

	public static final int getDescent(int font) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return fontDescentOf(font);
		}
		return 0;
	}

	public static final int getAscent(int font) {
		byte type;
		if ((type = fontInfo[font][0]) == 1) {
			return fontAscentOf(font);
		}
		return 0;
	}

	public static final void loadFonts() {
		readResourceBytes("/qualero/fnt");
		int pos = 3;
		byte[] data = packedData;
		++pos;
		byte tileCount;
		// Byte 3 holds the tile count; each entry is prefixed by a 16-bit big-endian length.
		tileData = new byte[tileCount = data[3]][];
		for (int i = 0; i < tileCount; ++i) {
			int len = (packedData[pos++] & 255) << 8 | packedData[pos++] & 255;
			tileData[i] = new byte[len];
			System.arraycopy(packedData, pos, tileData[i], 0, len);
			pos += len;
		}
		byte fontCount = packedData[pos++];
		for (int i = 0; i < fontCount; ++i) {
			int len = (packedData[pos++] & 255) << 8 | packedData[pos++] & 255;
			// fontInfo must already have room for fontCount entries.
			fontInfo[i] = new byte[len];
			System.arraycopy(packedData, pos, fontInfo[i], 0, len);
			pos += len;
		}
		for (int i = 0; i < 3; ++i) {
			if (fontInfo[i][0] == 0) {
				byte style = fontInfo[i][1];
				// Type-0 entries map to system fonts; the style byte packs face (96), style (7)
				// and size (24) as MIDP Font constants.
				fonts[i] = Font.getFont(style & 96, style & 7, style & 24);
			}
		}
	}

	private static final int drawChars(int font, Graphics graphics, Object text, int start, int count, int x, int y, int flags) {
		if (count == 0) return 0;
		byte[] info = fontInfo[font];
		boolean isString = text instanceof String;
		int baseY = y + info[3];
		byte spriteIdx = info[7];
		byte shadowIdx = info[9];
		int hasShadow = info[8] != 0 ? 1 : 0;
		int ascent = fontAscentOf(font);
		int baseWidth = spriteWidth(spriteIdx);
		byte shadowOffset = info[6];
		// Flags follow Graphics anchors: RIGHT (8), HCENTER (1), BOTTOM (32), VCENTER (2) and
		// BASELINE (64).
		if ((flags & 8) > 0) {
			x -= measureChars(font, text, start, count);
		} else if ((flags & 1) > 0) {
			x -= measureChars(font, text, start, count) / 2;
		}
		if ((flags & 32) > 0) {
			baseY -= ascent;
		} else if ((flags & 2) > 0) {
			baseY -= ascent / 2;
		} else if ((flags & 64) > 0) {
			baseY -= ascent - info[4];
		}
		int startX = x;
		int gap = 0;
		for (int idx = start; idx < start + count; ++idx) {
			// The previous character's gap is applied before this one, so no gap precedes the
			// first.
			int px = x + gap;
			char c1 = isString ? ((String)text).charAt(idx) : ((char[])text)[idx];
			int glyph = glyphIndex(font, c1);
			gap = gapOf(info, c1);
			if (glyph == -2) {
				// Glyph missing from the font: draw a red box in its place
				graphics.setColor(16711680);
				fillRect(graphics, px, baseY, baseWidth, ascent);
			} else if (glyph != -1) {
				drawSpriteFrame(graphics, spriteIdx, px, baseY, glyph);
				int shadow;
				if (hasShadow != 0 && (shadow = shadowGlyphIndex(font, c1)) != -1) {
					drawSpriteFrame(graphics, shadowIdx, px, baseY + shadowOffset, shadow);
				}
			}
			x = px + advanceOf(info, c1);
			// A trailing character without a glyph, such as a space, keeps its gap in the returned
			// width.
			if (glyph == -1 && idx == start + count - 1) {
				x += gap;
			}
		}
		return count == 0 ? 0 : x - startX;
	}

	private static final int glyphIndex(int font, char c) {
		if (c >= 33 && c <= 255) {
			byte set = fontInfo[font][11];
			// Tables cover characters 33 to 255, 223 entries; 'A' reads entry 32, and its shadow
			// entry 255.
			return tileData[set][c - 33];
		} else {
			return -1;
		}
	}

	private static final int shadowGlyphIndex(int font, char c) {
		if (c >= 33 && c <= 255) {
			byte set = fontInfo[font][11];
			return tileData[set][223 + c - 33];
		} else {
			return -1;
		}
	}

	private static final int advanceOf(byte[] info, char c) {
		if (c >= 33 && c <= 255) {
			// A nonzero info[10] gives per-character widths from offset 12; otherwise every glyph
			// advances by the sprite width.
			return info[10] != 0 ? info[12 + c - 33] - info[1] + spriteWidth(info[7]) : spriteWidth(info[7]);
		} else {
			return 0;
		}
	}

	private static final int gapOf(byte[] info, char c) {
		if (c >= 33 && c <= 255) {
			return info[1] - spriteWidth(info[7]);
		} else {
			byte gap;
			// Characters outside the glyph range use info[2] as spacing; a negative value means
			// the sprite width.
			return (gap = info[2]) < 0 ? spriteWidth(info[7]) : info[2];
		}
	}

	// Measures the text width; '|' is ignored and '}' skips itself and the two preceding characters.
	private static final int measureChars(int font, Object text, int start, int count) {
		byte[] info = fontInfo[font];
		if (count == 0) {
			return 0;
		} else {
			int width = 0;
			String str = null;
			char[] chars = null;
			if (text instanceof String) {
				str = (String)text;
			} else {
				chars = (char[])text;
			}

			for (int k = count - 1; k >= 0; --k) {
				char c;
				if ((c = str != null ? str.charAt(start + k) : chars[start + k]) != 124) {
					if (c == 125) {
						k -= 2;
					} else {
						width += advanceOf(info, c);
						// The last character contributes no gap.
						if (k < count - 1) {
							width += gapOf(info, c);
						}
					}
				}
			}

			return width;
		}
	}

	private static final int fontAscentOf(int font) {
		byte[] info = fontInfo[font];
		return spriteHeight(info[7]) + info[3] + info[4];
	}

	private static final int fontDescentOf(int font) {
		byte[] info = fontInfo[font];
		return spriteHeight(info[7]) + info[3] + fontInfo[font][5];
	}

	// Steps to the next bitmap font and collects the characters it can draw.
	public static final void nextFont() {
		++fontIndex;
		// After the third font, fontIndex goes to -1 and the text is cleared, which hides
		// drawTitle. Recursion skips fonts that are not bitmap or lack sprite images.
		if (fontIndex >= 3) {
			fontIndex = -1;
			statusText = null;
		} else {
			byte type;
			if ((type = fontInfo[fontIndex][0]) != 1) {
				nextFont();
			} else if (getSpriteImage(fontInfo[fontIndex][7], 0) != null
					&& getSpriteImage(fontInfo[fontIndex][9], 0) != null) {
				StringBuffer buffer = new StringBuffer();

				for (char c = 33; c <= 255; ++c) {
					int glyph;
					if ((glyph = glyphIndex(fontIndex, c)) != -1 && glyph != -2) {
						buffer.append(c);
					}
				}
				statusText = buffer.toString();
			} else {
				nextFont();
			}
		}
	}

	public static final void drawTitle(Graphics graphics, int width, int height) {
		if (statusText != null) {
			graphics.setColor(6710886);
			fillRect(graphics, 0, 0, width, height);
			drawWrappedText(graphics, 0, 0, width, height, statusText, fontIndex, fontIndex, 6);
		}
	}

	public static final int getDirectionKey() {
		// Game actions UP, DOWN, LEFT, RIGHT map to 1, 4, 8, 2; when several are down, the earlier
		// one in this order wins.
		return isKeyPressed(1) ? 1 : (isKeyPressed(6) ? 4 : (isKeyPressed(2) ? 8 : (isKeyPressed(5) ? 2 : 0)));
	}

	public static final int getDirectionMask() {
		int mask = 0;
		if (isKeyPressed(1)) {
			mask = 1;
		}
		if (isKeyPressed(6)) {
			mask |= 4;
		}
		if (isKeyPressed(2)) {
			mask |= 8;
		}
		if (isKeyPressed(5)) {
			mask |= 2;
		}
		return mask;
	}

	public static final boolean isKeyHeld(int key) {
		// Non-negative key codes are tracked in heldKeys, negative ones by magnitude in elapsedMs;
		// codes beyond 63 either way are never recorded.
		if (key >= 0) {
			if ((heldKeys & 1L << key) > 0L) {
				return true;
			}
		} else if ((elapsedMs & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	public static final boolean isKeyPressed(int key) {
		if ((frameStartMs & 1L << key) > 0L) {
			return true;
		}
		return false;
	}

	public static final void clearPressedKeys() {
		frameStartMs = 0L;
	}

	public static final void clearHeldKeys() {
		heldKeys = 0L;
		elapsedMs = 0L;
	}

	public static final int getPressTime() {
		return coinCount2;
	}

	public static final int getReleaseTime() {
		return lifeCount;
	}

	public static final int getRepeatKey(int key, int threshold) {
		int now = getFrameTime();
		int pressed = getPressTime();
		int released = getReleaseTime();
		return key == pressed && (pressed < released || now - pressed < threshold) ? -pressed : pressed;
	}

	// Drops the keys whose release arrived within the same frame as their press.
	public static final void clearPendingKeys() {
		frameStartMs &= ~lastFrameMs;
		lastFrameMs = 0L;
		heldKeys &= ~lastTickMs;
		lastTickMs = 0L;
		elapsedMs &= ~pendingNegativeKeys;
		pendingNegativeKeys = 0L;
	}

	public static final void keyPressed(int key) {
		synchronized(lock) {
			// Recorded before the zero-key check, so even key code 0 resets the frame that
			// keyReleased compares against.
			savedFrame = cellCount;
			if (key == 0) {
				return;
			}

			coinCount2 = getFrameTime();
			if (key >= 0 && key <= 63) {
				heldKeys |= 1L << key;
				// Pressing again cancels a release still pending from this frame, so press,
				// release, press within one frame leaves the key down.
				lastTickMs &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				elapsedMs |= 1L << -key;
				pendingNegativeKeys &= ~(1L << -key);
			}

			if (handleSoftKey(key)) {
				return;
			}

			int gameAction;
			if ((gameAction = getGameAction2(key)) != 0) {
				frameStartMs |= 1L << gameAction;
				lastFrameMs &= ~(1L << gameAction);
			}

			handleDigitKey(key);
			if (pressQueuedKey()) {
				return;
			}

			if (advanceLevel()) {
				return;
			}

			if (gameAction != 0 && handleKey(gameAction)) {
				return;
			}

			dispatchCode(50);
			return;
		}
	}

	public static final void keyReleased(int key) {
		synchronized(lock) {
			if (key == 0) {
				return;
			}

			lifeCount = getFrameTime();
			// A release in the same frame as its press (cellCount not yet advanced) is only marked
			// pending, so the key stays down until clearPendingKeys runs and a quick tap is still
			// seen by that frame.
			if (cellCount > savedFrame) {
				if (key >= 0 && key <= 63) {
					heldKeys &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					elapsedMs &= ~(1L << -key);
				}
			} else if (key >= 0 && key <= 63) {
				lastTickMs |= 1L << key;
			} else if (key < 0 && key >= -63) {
				pendingNegativeKeys |= 1L << -key;
			}

			int gameAction;
			if ((gameAction = getGameAction2(key)) != 0) {
				if (cellCount > savedFrame) {
					frameStartMs &= ~(1L << gameAction);
				} else {
					lastFrameMs |= 1L << gameAction;
				}
			}
		}
	}

	public static final int moveCursor(int cursor, int count, boolean wrap, int delta) {
		if (delta != 0) {
			cursor += delta;
			--count;
			if (cursor < 0) {
				// count is an item count, so the last index is count - 1; from 0 with delta -1 and
				// count 5 this gives 4 when wrapping, 0 otherwise.
				cursor = wrap ? count : 0;
			}

			if (cursor > count) {
				cursor = wrap ? 0 : count;
			}

			// Clearing presses makes one key press move the cursor only once.
			clearPressedKeys();
		}

		return cursor;
	}

	public static final int moveCursorByKey(int cursor, int count, boolean wrap) {
		return moveCursor(cursor, count, wrap, dirY(getDirectionKey()));
	}

	public static final int getGameAction2(int key) {
		if (key == 0) {
			// Key 0 reports FIRE, while -6 and -7 never produce a game action.
			return 8;
		} else if (key == -6) {
			return 0;
		} else {
			return key == -7 ? 0 : ((Canvas)canvas).getGameAction(key);
		}
	}

	// '*' starts a code, digits are collected as hex nibbles, '#' submits it.
	private static final void handleDigitKey(int key) {
		if (key == 42) {
			bonusPoints = 0;
		} else if (key == 35) {
			handleCommand(bonusPoints);
			if (bonusPoints == 872) {
				nextFont();
			}

			bonusPoints = -1;
		} else if (key >= 48 && key <= 57) {
			// Each digit becomes one hex nibble, so *12# submits 0x12 = 18; only the last eight
			// digits fit.
			bonusPoints <<= 4;
			bonusPoints |= key - 48;
		}
	}

	public static final void loadSave() {
		loadRecord("tomakigd");
	}

	public static final void loadRecord(String name) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(name, false)) == null) {
				resetToDefaults();
				return;
			}

			// An absent or empty store, or any read error, falls back to defaults.
			if (store.getNumRecords() == 0) {
				resetToDefaults();
				return;
			}

			// Record 1 is copied into packedData, which must be large enough to hold it.
			store.getRecord(1, packedData, 0);
			readSettings(packedData, 0);
			store.closeRecordStore();
		} catch (Exception e) {
			resetToDefaults();
		}
	}

	public static final void saveSave() {
		saveRecord("tomakigd");
	}

	public static final void saveRecord(String name) {
		try {
			int zero = 0;
			int length = writeSettings(packedData, 0);
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first save adds what becomes record 1; later saves overwrite record 1. Errors
			// are ignored.
			if (store.getNumRecords() == 0) {
				store.addRecord(packedData, 0, length);
			} else {
				store.setRecord(1, packedData, 0, length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	public static final int writeIntLE(byte[] dest, int pos, int value) {
		// Little-endian, the reverse of readInt: 0x01020304 is written 04 03 02 01. Returns pos +
		// 4.
		dest[pos++] = (byte)(value & 255);
		int next;
		dest[pos++] = (byte)((next = value >> 8) & 255);
		dest[pos++] = (byte)((next >>= 8) & 255);
		dest[pos++] = (byte)(next >> 8 & 255);
		return pos;
	}

	public static final int tableValue(int table, int row, int col) {
		// Rows are stored flat, colorIndex[table] values per row.
		return colorTable[table][colorIndex[table] * row + col];
	}

	public static final int tableLength(int table) {
		return colorTable[table].length / colorIndex[table];
	}

	// Each table holds its column count, the byte width of each column, the row count,
	// then the rows as big-endian values whose first byte is signed.
	public static final void loadTables() {
		readResourceBytes("/qualero/db");
		int pos = 3;
		byte[] data = packedData;
		++pos;
		byte tableCount;
		colorTable = new int[tableCount = data[3]][];
		colorIndex = new int[tableCount];

		for (int i = 0; i < tableCount; ++i) {
			byte columns;
			byte[] byteWidths = new byte[(columns = packedData[pos++])];

			for (int k = 0; k < columns; ++k) {
				byteWidths[k] = packedData[pos++];
			}

			int rows;
			// The row count is a 16-bit big-endian value.
			int[] values = new int[(rows = (packedData[pos++] & 255) << 8 | packedData[pos++] & 255) * columns];
			int idx = 0;

			for (int r = 0; r < rows; ++r) {
				for (int c = 0; c < columns; ++c) {
					int value = 0;

					for (int b = 0; b < byteWidths[c]; ++b) {
						int shifted = value << 8;
						int piece = packedData[pos++];
						// Only the first byte keeps its sign: a two-byte column FF FE reads as -2,
						// 00 FE as 254.
						if (b > 0) {
							piece &= 255;
						}

						value = shifted | piece;
					}

					values[idx++] = value;
				}
			}

			colorTable[i] = values;
			colorIndex[i] = columns;
		}

	}

	// Fixed-point helpers with 12 fractional bits.
	public static final int fixedToInt(int value) {
		return value >> 12;
	}

	public static final int intToFixed(int value) {
		return value << 12;
	}

	public static final int fixedMul(int a, int b) {
		// Widening to long keeps the product from overflowing before the shift; 2.0 times 3.0 is
		// 8192 * 12288 >> 12 = 24576, or 6.0.
		return (int)((long)a * b >> 12);
	}

	public static final int fixedDiv(int a, int b) {
		// A zero divisor throws ArithmeticException.
		return (int)(((long)a << 12) / b);
	}

	public static final int fixedDivInt(int a, int b) {
		// This shifts in int, so a must stay within about plus or minus 2^19.
		return intToFixed(a) / b;
	}

	// Bitwise integer square root of a fixed-point value.
	public static final int fixedSqrt(int value) {
		// Shifting by 12 first keeps the result in the same fixed-point scale: 4.0 (16384) becomes
		// 2^26, whose root 8192 is 2.0.
		long remaining = (long)value << 12;
		long root = 0L;

		// 2^42 is the largest power of four needed, since value << 12 stays below 2^43. A negative
		// input yields 0.
		for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
			long trial = root + bit;
			root >>= 1;
			if (trial <= remaining) {
				remaining -= trial;
				root += bit;
			}
		}

		return (int)root;
	}

	// Binary search in the lookup table; stops once an entry lies within 572 of the target.
	public static final int findAngleIndex(int angle) {
		if (columnHeights == null) {
			columnHeights = new int[]{0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930,
					15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964,
					33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991,
					56970, 59009, 61113, 63287, 65536};
		}

		// Angle 100 gives target 1600; the search visits indices 22, 10 and 4, then stops at 1
		// (1144, within 572).
		int target = angle << 4;
		int low = 0;
		int high = columnHeights.length - 1;
		int mid = (0 + high) / 2;

		int value;
		int diff;
		while ((diff = absInt((value = columnHeights[mid]) - target)) >= 572) {
			if (value > target) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}

			mid = (low + high) / 2;
			// If the range closes with no close entry, the last midpoint is returned.
			if (low >= high) {
				break;
			}
		}

		return mid;
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			// Any load failure returns null, so callers must check.
			return null;
		}
	}

	public static final Image createImage(byte[] bytes, int length) {
		return Image.createImage(bytes, 0, length);
	}

	public static final void drawImageRegion(Graphics graphics, Image image, int x, int y, int anchor, int rotation) {
		DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, rotation);
	}
}
