/*
 * Serves as the MIDlet entry point and a shared static toolkit for the rest of the program. It
 * lays out and draws wrapped text with inline brace tags, where '|' separates paragraphs, and
 * keeps the per-line lengths and the current alignment in static fields that the measuring and
 * drawing calls share. It encodes 8-bit palette pixels into an in-memory PNG with its own CRC-32
 * and Adler-32 code. It also runs up to four worker threads through one Runnable, routes menu
 * queries by the current state, and steps a two-frame logo splash shown while loading.
 */
package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
   public static Engine stage;
   public static Display display;
   public static Main instance;
   /**
    * Monitor that runLoadSequence holds while it posts its final action, so that step cannot
    * interleave with other code that locks on it.
    */
   public static final Object lock = new Object();
   public static Graphics graphics;
   public String languageCode;
   public static int scrollX;
   public static final String[] labelTable = new String[183];
   public static int[] counters;
   public static int fontBaseCache;
   public static int focusIndex;
   /**
    * One saved clip rectangle, filled by saveClip and read by restoreClip; a second saveClip
    * overwrites it, so save and restore pairs cannot nest.
    */
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipWidth;
   private static int savedClipHeight;
   private static final GameMenu[] entries;
   /**
    * Character count of each wrapped line, filled by fitLines and read by drawWrappedText; a value
    * of -1 marks the end when fewer than 20 lines are used.
    */
   private static short[] lineLengths;
   /**
    * Alignment tag letter ('l', 'c' or 'i') found by updateAlignFromTag, or 0 when the paragraph
    * has none; measureLineLength and drawTextLine read it right after that call.
    */
   private static char alignChar;
   /**
    * Running maximum of measured line widths, which measureLineLength only raises.
    */
   private static int itemCount;
   /**
    * Lookup table for computeCrc32, built on first use and reused by every later call.
    */
   private static int[] angleTable;
   private static int adlerSeed;
   private static int adlerLow;
   private static int adlerHigh;
   public static int bitmapScale;
   private static Thread[] threads;
   private static Image[] images2;
   private static int logoFrame;
   private static int logoFrameTime;
   public static volatile int eventFlag;
   private static boolean busy5;
   private static boolean dirtyPending;
   private static boolean drawn;
   private static GameMenu currentEntry;
   public static int inputMask;
   public static StringBuffer logBuffer;
   public static boolean busy;
   public static int accumulatedFlags;
   public static boolean active;
   public static int camX;
   public static int camTargetX;
   public static int camTargetY;
   public static int enemyCount;
   public static int cursor_;
   public static Actor[] sprites;
   public static int spriteCount;
   public static int[] layerIds;
   public static byte[] buffer;
   public static int[] bulletX;
   public static int[] bulletY;
   public static int[] bulletSpeed;
   public static boolean[] bulletAlive;
   public static boolean[] bulletHit;
   public static boolean[] active2;
   public static int[] itemX;
   public static int[] itemY;
   public static int[] ids;
   public static int[] flags;
   public static int cameraBias;
   public static int boardWidth;
   public static int cameraX;
   public static int halfWidth;
   public static byte[] byteTable;
   public static int columnCount;
   public static int[] eventKeys;
   public static int effectSlotB;
   public static int activeIndex;
   public static int menuTop;
   public static int lastY;
   public static int headerState;
   public static boolean flagA;
   public static int currentWaypoint;
   public static int cursorY;
   public static int cursorFrame;
   public static int cursorSpeed;
   public static int cameraX2;
   public static int cameraY;
   public static boolean busy2;
   public static int boxE;
   public static int boxG;
   public static boolean boxFlag;

   public final void countLanguages() {
      refreshLanguageCount();
   }

   public final boolean isReady() {
      this.syncLanguage();
      // Returns true only when syncLanguage has left no language code set.
      return this.languageCode == null;
   }

   public static final void saveClip(Graphics g) {
      savedClipX = g.getClipX();
      savedClipY = g.getClipY();
      savedClipWidth = g.getClipWidth();
      savedClipHeight = g.getClipHeight();
   }

   public static final void restoreClip(Graphics g) {
      setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
   }

   public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
      g.clipRect(x, y, width, height);
   }

   public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   public static final void fillRectangle(Graphics g, int x, int y, int width, int height) {
      g.fillRect(x, y, width, height);
   }

   // Blends two RGB colours; scale256 runs from 0 (color1) to 256 (color2).
   public static final int blendColor(int color1, int color2, int scale256) {
      // The red and blue channels are scaled together in one multiply, since the 8-bit gap between
      // them absorbs the carry, and green is scaled on its own; the top byte is dropped. Example:
      // blending 0x000000 toward 0xFF0000 at 128 gives 0xFF0000*128>>8 = 0x7F8000, which the
      // 0xFF00FF mask reduces to 0x7F0000.
      return (color1 & 16711935) + (((color2 & 16711935) - (color1 & 16711935)) * scale256 >> 8) & 16711935 | (color1 & '\uff00') + (((color2 & '\uff00') - (color1 & '\uff00')) * scale256 >> 8) & '\uff00';
   }

   public static final GameMenu findEntry() {
      // Bits 0-7 of the state's table word must be 1 for the state to have an entry, and bits 8-15
      // pick the slot in entries.
      int packed = getTableValue(0, getCurrentState(), 2);
      if ((packed & 255) != 1) {
         return null;
      } else {
         return entries[packed >> 8 & 255];
      }
   }

   public static final GameMenu createEntryWithLabel() {
      GameMenu entry = findEntry();
      // Bits 16-23 of the same word choose the label: 0 uses the state's mode string, and n uses
      // string 87 + n. findEntry returns null when the low byte is not 1, so this must only be
      // called in states that have an entry.
      int labelIndex = getTableValue(0, getCurrentState(), 2) >> 16 & 255;
      entry.setLabel(labelIndex == 0 ? instance.getModeString() : getString(87 + labelIndex));
      return entry;
   }

   public static final void storeEntry(GameMenu entry, int index, long label, int param2, int param3, int param4) {
      entry.setup(label, param2, param3, param4);
      entries[index] = entry;
   }

   /**
    * Lays out the text with fitLines first, then draws each stored line, moving down by its font
    * baseline. Bit 2 of flags centres the block vertically inside height, and bit 32 places its
    * last line at the bottom of height.
    */
   public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String s, int popupFontId, int defaultFontId, int flags) {
      int lineCount = 0;
      boolean hasUnderscore = hasUnderscore(s);
      int textHeight = fitLines(width, height, s, popupFontId, defaultFontId);
      int offset = 0;
      int fontId = -1;

      for(int i = 0; i < 20; ++i) {
         short n;
         // A -1 ends the line list; after a 20-line overflow there is no terminator, so the loop
         // limit of 20 ends drawing.
         if ((n = lineLengths[i]) < 0) {
            break;
         }

         int baseline = getBaseline(fontId = selectStyleValue(fontId, s, offset, popupFontId, defaultFontId));
         int lineHeight = baseline + 0;
         if (i == 0) {
            if ((flags & 2) != 0) {
               // Example: height 100, textHeight 40 and lineHeight 20 give y + 50 - 20 + 10, so
               // the first baseline sits 40 below y.
               y = y + height / 2 - textHeight / 2 + lineHeight / 2;
            } else if ((flags & 32) != 0) {
               y = height - textHeight + lineHeight;
            }
         }

         drawTextLine(g, fontId, s, offset, n, -1, x, y, flags, hasUnderscore, width);
         y += lineHeight;
         offset += n;
      }

   }

   // Splits the text into at most 20 lines; returns the height used, or height + 1 if it does not fit.
   public static final int fitLines(int width, int height, String s, int popupFontId, int defaultFontId) {
      int lineCount = 0;
      int heightUsed = 0;
      int offset = 0;
      int fontId = -1;
      int maxLen = s.length();

      // The loop stops once the height is reached, so the last line stored may cross height; each
      // line's font is picked first so its baseline is known.
      while(lineCount < 20 && offset < maxLen && heightUsed < height) {
         int baseline = getBaseline(fontId = selectStyleValue(fontId, s, offset, popupFontId, defaultFontId));
         int lineHeight = baseline + 0;
         lineLengths[lineCount] = (short)measureLineLength(fontId, width, s, offset);
         heightUsed += lineHeight;
         offset += lineLengths[lineCount];
         ++lineCount;
      }

      if (lineCount >= 20) {
         // Reaching 20 lines counts as not fitting even when the height would allow more.
         return height + 1;
      } else {
         for(int i = lineCount; i < 20; ++i) {
            lineLengths[i] = -1;
         }

         return heightUsed;
      }
   }

   // Returns how many characters from offset fit on one line of the given width.
   public static final int measureLineLength(int fontId, int width, String s, int offset) {
      // Accumulates glyph widths from offset until the width is reached, a '|' ends the paragraph,
      // or the text ends. It records break points after spaces, hyphens and underscores, then
      // rewinds to the last one if it stopped mid-word. The leading of each character is added one
      // pass late, so the last glyph's leading is not counted.
      int maxLen;
      if ((maxLen = s.length()) >= 1 && offset < maxLen) {
         int breakOffset = -1;
         boolean tagEnd = false;
         int initialOffset = offset;
         int charWidth = 0;
         updateAlignFromTag(s, offset - 2);
         // An {i} tag in effect indents the line by 24 pixels.
         int lineWidth = 105 == alignChar ? 24 : 0;

         while(!tagEnd && lineWidth < width && offset < maxLen) {
            lineWidth += charWidth;
            char currentChar = s.charAt(offset);
            charWidth = charLeading(fontId, currentChar);
            if (currentChar == 123) {
               ++offset;

               // Skips over a brace tag without drawing it; a 't' inside moves the width to the
               // next multiple of 24. Example: width 30 becomes (30/24 + 1)*24 = 48.
               for(; currentChar != 125 && offset < maxLen; ++offset) {
                  if ((currentChar = s.charAt(offset)) == 116) {
                     lineWidth = (lineWidth / 24 + 1) * 24;
                  }
               }

               if (offset < maxLen) {
                  int widthBefore = lineWidth + charWidth;
                  currentChar = s.charAt(offset);
                  charWidth = charLeading(fontId, currentChar);
                  lineWidth = widthBefore + measureChar(fontId, currentChar);
               }
            } else {
               lineWidth += measureChar(fontId, currentChar);
            }

            if (currentChar != 32 && currentChar != 9) {
               // A hyphen is a break point that stays on this line.
               if (currentChar == 45 && lineWidth < width) {
                  breakOffset = offset;
                  if (lineWidth > itemCount) {
                     itemCount = lineWidth;
                  }

                  ++offset;
               } else if (currentChar == 95 && lineWidth < width) {
                  breakOffset = offset;
                  if (lineWidth > itemCount) {
                     itemCount = lineWidth;
                  }

                  ++offset;
                  lineWidth -= measureChar(fontId, currentChar) + charWidth;
               } else if (currentChar == 124) {
                  tagEnd = true;
                  ++offset;
               } else if (0 < lineWidth && lineWidth < width) {
                  ++offset;
               }

               continue;
            }

            // a space or tab may end the line unless it stands before a digit or punctuation
            if (offset < maxLen - 1) {
               char next;
               // A space before a digit is a break point only if the character before the space is
               // not also a digit, which keeps numbers such as "1 000" together.
               if ((next = s.charAt(offset + 1)) >= 48 && next <= 57) {
                  char prev;
                  if (offset > 0 && ((prev = s.charAt(offset - 1)) < 48 || prev > 57)) {
                     breakOffset = offset;
                     if (lineWidth > itemCount) {
                        itemCount = lineWidth;
                     }
                  }
               } else if (next != 58 && next != 63 && next != 33) {
                  breakOffset = offset;
                  if (lineWidth > itemCount) {
                     itemCount = lineWidth;
                  }
               }
            } else {
               breakOffset = offset;
               if (lineWidth > itemCount) {
                  itemCount = lineWidth;
               }
            }

            ++offset;
         }

         if (!tagEnd && offset < maxLen) {
            char currentChar;
            // Stopped on whitespace: consume the run of blanks so the next line does not start
            // with them.
            if ((currentChar = s.charAt(offset)) == 32 || currentChar == 9) {
               while((currentChar == 32 || currentChar == 9) && offset < maxLen) {
                  currentChar = s.charAt(offset);
                  ++offset;
               }
            } else if (breakOffset > -1) {
               // Stopped mid-word: rewind to just after the last break point, if there was one.
               offset = breakOffset + 1;
            }
         }

         if (lineWidth < width && lineWidth > itemCount) {
            itemCount = lineWidth;
         }

         return offset - initialOffset;
      } else {
         // Empty text or an offset at or past the end gives a zero-length line.
         return 0;
      }
   }

   /**
    * Draws lineCount precomputed lines starting at index firstLine of charCounts, beginning at
    * character strStart. charLimit caps how many characters of each line are drawn, with -1
    * meaning all. The width comes from the unpacked viewport, not from a parameter.
    */
   public static final void drawLines(Graphics g, int x, int y, String s, int strStart, short[] charCounts, int charLimit, int firstLine, int lineCount, int popupFontId, int defaultFontId, int flags, boolean hasUnderscore) {
      int offset = strStart;
      int fontId = -1;

      for(int i = 0; i < lineCount; ++i) {
         short n = charCounts[firstLine + i];
         fontId = selectStyleValue(fontId, s, offset, popupFontId, defaultFontId);
         // Alignment is looked up by scanning back from near this line's end, so the tag of the
         // line's own paragraph applies.
         updateAlignFromTag(s, offset + n - 2);
         drawTextLine(g, fontId, s, offset, n, charLimit, x, y, flags, hasUnderscore, unpackWidth(viewportPacked()));
         int baseline = getBaseline(fontId);
         int lineHeight = baseline + 0;
         y += lineHeight;
         offset += n;
      }

   }

   // Picks value1 for a paragraph that starts with the {h} tag, value2 otherwise.
   public static final int selectStyleValue(int fontId, String s, int offset, int value1, int value2) {
      int maxLen = s.length();
      if (fontId < 0) {
         if (maxLen - offset > 2) {
            char prev1 = s.charAt(offset + 1);
            char prev2 = s.charAt(offset + 2);

            for(int i = offset; i >= 0; --i) {
               char current;
               // prev1 and prev2 hold the two characters after i, so this matches "{h}" starting
               // at i.
               if ((current = s.charAt(i)) == 123 && prev1 == 104 && prev2 == 125
                     && (i == 0 || s.charAt(i - 1) == 124)) {
                  return value1;
               }

               if (current == 124) {
                  return value2;
               }

               prev2 = prev1;
               prev1 = current;
            }
         }

         return value2;
      } else if (offset > 0 && s.charAt(offset - 1) != 124) {
         return fontId;
      } else {
         return maxLen - offset > 2 && s.charAt(offset) == 123 && s.charAt(offset + 1) == 104 && s.charAt(offset + 2) == 125 ? value1 : value2;
      }
   }

   public static final int indexOfTag(String s, char tagChar, int from, int to) {
      int offset;
      // A match must end before to, so only starts below to - 2 are tried; after a miss the search
      // resumes three characters on.
      for(offset = s.indexOf(123, from); offset >= from && offset < to - 2; offset = s.indexOf(123, offset + 3)) {
         if (s.charAt(offset + 1) == tagChar && s.charAt(offset + 2) == 125) {
            return offset;
         }
      }

      return -1;
   }

   public static final boolean hasUnderscore(String s) {
      return s.indexOf(95) >= 0;
   }

   /**
    * Trims trailing blanks and '|', removes underscores, and splits at an {r} tag. It sets x from
    * the alignment tag or flags, then draws the text piece by piece between brace tags through
    * drawObject, advancing x by each returned width.
    */
   private static final void drawTextLine(Graphics g, int fontId, String s, int offset, int maxLen, int charLimit, int x, int y, int flags, boolean hasUnderscore, int viewportW) {
      int length = maxLen;
      if (charLimit >= 0) {
         length = charLimit;
      }

      while(length > 0) {
         char c;
         // Trailing spaces, tabs and the paragraph mark are not drawn.
         if ((c = s.charAt(offset + length - 1)) != 32 && c != 9 && c != 124) {
            break;
         }

         --length;
      }

      if (hasUnderscore) {
         StringBuffer sb = new StringBuffer();

         for(int i = 0; i < length; ++i) {
            char current;
            if ((current = s.charAt(offset + i)) == 95) {
               // Underscores are hidden, except one that ends the line, which shows as '-'.
               // Example: a line "mark_" draws as "mark-".
               if (i == length - 1) {
                  sb.append('-');
               }
            } else {
               sb.append(current);
            }
         }

         s = sb.toString();
         offset = 0;
         length = s.length();
      }

      int drawMaxW = offset + length;
      int tagW;
      // Text up to and including an {r} tag is drawn here, and the rest is drawn by the recursive
      // call at the end.
      if ((tagW = indexOfTag(s, 'r', offset, drawMaxW)) >= offset) {
         drawMaxW = tagW + 3;
      }

      if (alignChar != 0) {
         // {c} forces bit 1 and clears bits 4 and 8; {l} and {i} force bit 4 and clear bits 1 and
         // 8, and {i} also indents by 24.
         if (alignChar == 99) {
            flags |= 1;
            flags &= -13;
         } else {
            flags |= 4;
            flags &= -10;
            if (alignChar == 105) {
               x += 24;
            }
         }
      }

      if ((flags & 1) != 0) {
         if (charLimit < 0) {
            x += viewportW / 2;
         } else {
            // While only part of a line is revealed, x is fixed from the width of the whole line
            // and the centre bit is cleared, so the text grows from a steady left edge instead of
            // shifting.
            x = (viewportW - measureRange(fontId, s, offset, maxLen)) / 2 + 2;
            flags &= -2;
         }
      } else if ((flags & 8) != 0) {
         x += viewportW;
      }

      int initialOffset = offset;
      int nextTag = s.indexOf(123, offset);

      while(nextTag >= 0 && nextTag < drawMaxW) {
         x += drawObject(fontId, g, s, offset, nextTag - offset, x, y, flags);
         if ((offset = s.indexOf(125, offset)) < 0 || offset >= drawMaxW) {
            offset = drawMaxW;
            break;
         }

         // A tag that ends in 't' moves x to the next 24-pixel tab stop. Example: 50 becomes 72.
         if (s.charAt(offset - 1) == 116) {
            x = (x / 24 + 1) * 24;
         }

         ++offset;
         nextTag = s.indexOf(123, offset);
      }

      drawObject(fontId, g, s, offset, drawMaxW - offset, x, y, flags);
      // text after an {r} tag is drawn again from the left edge
      if (drawMaxW < initialOffset + length) {
         // The text after {r} restarts at x 0 with flags 24; bit 8 then moves x to the right edge.
         drawTextLine(g, fontId, s, drawMaxW, initialOffset + length - drawMaxW, charLimit, 0, y, 24, hasUnderscore, viewportW);
      }

   }

   // Finds the alignment tag ({l}, {c} or {i}) in effect for the paragraph before the given offset.
   private static final void updateAlignFromTag(String s, int offset) {
      // Scans backward until a '|' paragraph mark, taking the nearest {l}, {c} or {i}. A negative
      // offset skips the loop and clears the alignment.
      for(int i = offset; i >= 0; --i) {
         char current;
         if ((current = s.charAt(i)) == 124) {
            alignChar = 0;
            return;
         }

         char tag;
         if (current == 125 && i > 1 && s.charAt(i - 2) == 123
               && ((tag = s.charAt(i - 1)) == 108 || tag == 99 || tag == 105)) {
            alignChar = tag;
            return;
         }
      }

      alignChar = 0;
   }

   public static GameMenu createEntry() {
      return new GameMenu(0);
   }

   public static GameMenu createAltEntry() {
      return new GameMenu(2);
   }

   // Writes a palette PNG (signature, IHDR, PLTE, optional tRNS, stored-deflate IDAT, IEND) into buf; returns its length.
   public static final int writeChunk(byte[] buf, byte[] pixels, int width, int height, byte[] chunkData, int chunkType, boolean hasZeroChunk) {
      // Every chunk is written as length, type, data, then a CRC-32 over type and data, and
      // chunkStart marks where each CRC begins. buf must be large enough for the whole file.
      int offset = 0;
      offset = writeInt2(buf, offset, -1991225785);
      offset = writeInt2(buf, offset, 218765834);
      int len = 13;
      offset = writeInt2(buf, offset, len);
      int chunkStart = offset;
      offset = writeInt2(buf, offset, 1229472850);
      offset = writeInt2(buf, offset, width);
      offset = writeInt2(buf, offset, height);
      // This word and the single byte after it fill the five IHDR fields that follow width and
      // height.
      offset = writeInt2(buf, offset, 134414336);
      buf[offset++] = 0;
      offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      len = chunkData.length;
      offset = writeInt2(buf, offset, len);
      chunkStart = offset;
      offset = writeInt2(buf, offset, 1347179589);

      int i;
      for(i = 0; i < chunkData.length; ++i) {
         buf[offset++] = chunkData[i];
      }

      offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      // The optional transparency chunk holds one byte, 0, so it covers only palette entry 0.
      if (hasZeroChunk) {
         len = 1;
         offset = writeInt2(buf, offset, len);
         chunkStart = offset;
         offset = writeInt2(buf, offset, 1951551059);
         buf[offset++] = 0;
         offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      }

      byte[] dataPixels = transformPixels(pixels, width, height, chunkType);
      // Each row gains one filter byte of 0. The IDAT length is 11 + len: 2 bytes of zlib header,
      // 5 bytes of stored-block header, the data, and a 4-byte Adler-32.
      len = dataPixels.length + height;
      offset = writeInt2(buf, offset, 11 + len);
      chunkStart = offset;
      offset = writeInt2(buf, offset, 1229209940);
      buf[offset++] = 120;
      buf[offset++] = -38;
      // Byte 1 opens a single final stored block, followed by its 16-bit length and that length's
      // one's complement. Only 16 bits of len are written, so the pixels plus one byte per row
      // must stay below 65536.
      buf[offset++] = 1;
      buf[offset++] = (byte)len;
      buf[offset++] = (byte)(len >>> 8);
      buf[offset++] = (byte)(len ^ 255);
      buf[offset++] = (byte)(len >>> 8 ^ 255);
      int count = offset;

      for(int row = 0; row < height; ++row) {
         buf[offset++] = 0;

         for(i = 0; i < width; ++i) {
            buf[offset++] = dataPixels[row * width + i];
         }
      }

      // The Adler-32 covers only the raw rows that follow the block header.
      offset = writeInt2(buf, offset, (int)adler32(buf, count, offset - count));
      offset = writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
      len = 0;
      offset = writeInt2(buf, offset, len);
      chunkStart = offset;
      offset = writeInt2(buf, offset, 1229278788);
      return writeInt2(buf, offset, (int)computeCrc32(buf, chunkStart, offset - chunkStart));
   }

   /**
    * Writes value big-endian at offset and returns the offset just past it.
    */
   private static int writeInt2(byte[] buf, int offset, int value) {
      buf[offset++] = (byte)(value >>> 24);
      buf[offset++] = (byte)(value >>> 16);
      buf[offset++] = (byte)(value >>> 8);
      buf[offset++] = (byte)value;
      return offset;
   }

   // Rotates (low two bits) and flips (bits 4 and 8) an 8-bit pixel buffer.
   private static byte[] transformPixels(byte[] pixels, int width, int height, int transform) {
      // Transform 0 returns the input array itself, not a copy.
      if (transform == 0) {
         return pixels;
      } else {
         byte[] result = new byte[width * height];
         // The low two bits choose a quarter-turn count, written into an array of the same width
         // and height. Case 2 is a half turn. Example: with width 3 and height 2, pixel (0,0) goes
         // to index (2-0-1)*3 + 2 = 5, the last one.
         switch (transform & 3) {
            case 1:
               for(int y = 0; y < height; ++y) {
                  for(int x = 0; x < width; ++x) {
                     int src = y * width + x;
                     int dst = (height - x - 1) * width + y;
                     result[dst] = pixels[src];
                  }
               }
               break;
            case 2:
               for(int y = 0; y < height; ++y) {
                  for(int x = 0; x < width; ++x) {
                     int src = y * width + x;
                     int dst = (height - y - 1) * width + (width - x - 1);
                     result[dst] = pixels[src];
                  }
               }
               break;
            case 3:
               for(int y = 0; y < height; ++y) {
                  for(int x = 0; x < width; ++x) {
                     int src = y * width + x;
                     int dst = x * width + (width - y - 1);
                     result[dst] = pixels[src];
                  }
               }
               break;
            default:
               System.arraycopy(pixels, 0, result, 0, width * height);
         }

         // Flips run after the rotation: bit 8 swaps rows top to bottom, then bit 4 swaps columns
         // left to right.
         if ((transform & 8) != 0) {
            for(int x = 0; x < width; ++x) {
               for(int y = 0; y < height / 2; ++y) {
                  int i1 = y * width + x;
                  int i2 = (height - y - 1) * width + x;
                  byte temp = result[i1];
                  result[i1] = result[i2];
                  result[i2] = temp;
               }
            }
         }

         if ((transform & 4) != 0) {
            for(int y = 0; y < height; ++y) {
               for(int x = 0; x < width / 2; ++x) {
                  int i1 = y * width + x;
                  int i2 = y * width + width - x - 1;
                  byte temp = result[i1];
                  result[i1] = result[i2];
                  result[i2] = temp;
               }
            }
         }

         return result;
      }
   }

   // CRC-32 with a lazily built lookup table.
   public static long computeCrc32(byte[] data, int offset, int length) {
      // The register starts as all ones and is complemented at the end, and the result is masked
      // to an unsigned 32-bit value.
      int crc = -1;
      if (angleTable == null) {
         angleTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int c = n;

            for(int k = 7; k >= 0; --k) {
               if ((c & 1) != 0) {
                  c = -306674912 ^ c >>> 1;
               } else {
                  c >>>= 1;
               }
            }

            angleTable[n] = c;
         }
      }

      while(--length >= 0) {
         crc = angleTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return (long)(~crc) & 4294967295L;
   }

   // Adler-32; init restarts the checksum, otherwise it continues from the last call.
   public static long updateAdler32(boolean init, byte[] buf, int offset, int length) {
      if (init) {
         adlerSeed = 1;
         adlerLow = adlerSeed & '\uffff';
         adlerHigh = adlerSeed >>> 16;
      }

      while(true) {
         while(length > 0) {
            // Sums are reduced modulo 65521 at least every 5552 bytes, which keeps the 32-bit sums
            // from overflowing. Running state lives in static fields, so calls from two threads
            // would mix.
            int k = length < 5552 ? length : 5552;
            length -= k;

            while(--k >= 0) {
               adlerLow += buf[offset++] & 255;
               adlerHigh += adlerLow;
            }

            adlerLow %= 65521;
            adlerHigh %= 65521;
         }

         int sum;
         // The high sum goes in the upper half. Example: an empty buffer after init gives 1.
         return (long)(sum = adlerHigh << 16 | adlerLow) & 4294967295L;
      }
   }

   public static long adler32(byte[] buf, int offset, int length) {
      return updateAdler32(true, buf, offset, length);
   }

   public static void loadEntries() {
      // Fills slots 0 to 2 of entries, which are the only indices findEntry can return for these
      // entries.
      storeEntry(createEntry(), 0, 5066893191545017L, 1, 1, 13);
      storeEntry(createAltEntry(), 1, 3378073396838573L, 1, 1, 13);
      storeEntry(createAltEntry(), 2, 1127063852875805L, 1, 1, 13);
   }

   public final String getModeString() {
      // Gives the label text for states whose entry label index is 0; any other state yields null.
      switch (getCurrentState()) {
         case 4:
            return getCurrentLabel2();
         case 6:
            return getVersionText();
         case 12:
            return getSelectedLabel();
         case 27:
            return getBackLabel();
         case 29:
            return getToggleLabel();
         case 30:
            return getHelpLabel();
         case 51:
            return getStatusText();
         case 52:
            return getTrackInfo();
         case 53:
            return getRankText();
         case 69:
            return getGameLinkLabel();
         default:
            return null;
      }
   }

   public static final int getValue() {
      switch (getCurrentState()) {
         case 2:
            // State 2 edits bitmapScale; every other state edits the current index.
            return bitmapScale;
         default:
            return getCurrentIndex();
      }
   }

   public static final void setValue(int newVal) {
      // The old value is read before the write, so a refresh happens only when the value really
      // changes.
      int oldVal = getValue();
      switch (getCurrentState()) {
         case 2:
            bitmapScale = newVal;
            break;
         default:
            setCurrentIndex(newVal);
      }

      if (newVal != oldVal) {
         refreshIfChanged();
      }

   }

   public static final int getCount() {
      switch (getCurrentState()) {
         case 2:
            return getMenuCount();
         default:
            return getStackDepth();
      }
   }

   public static final int getSlotValue(int index) {
      return slotValueOf(index);
   }

   public static final String getLabel(int i) {
      switch (getCurrentState()) {
         case 2:
            return getModeLabel(i);
         default:
            return getItemLabel(i);
      }
   }

   /**
    * Task 0 is the game loop and task 1 the load sequence; the task number is the thread's slot in
    * threads.
    */
   public final void runTask(int task) {
      switch (task) {
         case 0:
            runGameLoop();
            break;
         case 1:
            runLoadSequence();
      }

   }

   public final void run() {
      int idx;
      synchronized(threads) {
         // A thread not registered in a slot returns at once.
         if ((idx = findCurrentThreadIndex()) == -1) {
            return;
         }
      }

      try {
         this.runTask(idx);
      } catch (Exception var4) {
      }

      synchronized(threads) {
         // The slot is cleared only if it still holds this thread, so a newer thread started in
         // the same slot is not erased.
         if (!isThreadStale(idx)) {
            clearThread(idx);
         }

      }
   }

   public static final boolean isThreadStale(int idx) {
      synchronized(threads) {
         return threads[idx] != Thread.currentThread();
      }
   }

   public static final void clearThread(int idx) {
      synchronized(threads) {
         threads[idx] = null;
      }
   }

   public static final void startThread(int idx) {
      // Priority 1 is Thread.MIN_PRIORITY.
      startThreadWithPriority(idx, 1);
   }

   public static final void startThreadWithPriority(int idx, int priority) {
      Thread t = new Thread(instance);
      t.setPriority(priority);
      synchronized(threads) {
         // The slot is filled before start so run can find its own index.
         threads[idx] = t;
      }

      t.start();
   }

   private static final int findCurrentThreadIndex() {
      Thread t = Thread.currentThread();

      for(int i = 0; i < 4; ++i) {
         if (threads[i] == t) {
            return i;
         }
      }

      return -1;
   }

   public final void destroyApp(boolean unconditional) {
      this.updateFrame();
   }

   public final void startApp() {
      this.startGame();
   }

   public static void updateLogo() {
      drawLogoFrame();
   }

   public final void runLoadSequence() {
      // Waits 500 ms, then loads fonts, frames, entries, audio and offsets. It then pads with
      // sleep until getProgress reaches 4000, skipping waits under 100, and posts action 65 under
      // the shared lock.
      int loadDelay = 500;

      try {
         Thread.sleep((long)loadDelay);
      } catch (Exception var6) {
      }

      this.loadFonts();
      loadFrames();
      loadEntries();
      initAudio();
      readOffsets();
      int remainingDelay;
      if ((remainingDelay = 4000 - getProgress()) >= 100) {
         try {
            Thread.sleep((long)remainingDelay);
         } catch (Exception var4) {
         }
      }

      synchronized(Main.lock) {
         processAction(65);
      }
   }

   public static void clearLogoImages() {
      images2 = null;
   }

   public static final void loadLogoImages() {
      images2 = new Image[2];
      images2[0] = loadImage("/logo.png");

      // Later logo frames are named by appending the frame number to "/logo.png", so frame 1 loads
      // "/logo.png2".
      for(int i = 1; i < 2; ++i) {
         images2[i] = loadImage(new StringBuffer().append("/logo.png").append(i + 1).toString());
      }

      initStateTable();
   }

   private static final void drawLogoFrame() {
      int currentTime = getProgress();
      int index = Main.logoFrame;
      // The frame advances once more than 2000 has passed since the last redraw, and never beyond
      // frame 1.
      if (currentTime - logoFrameTime > 2000 && index < 1) {
         ++index;
      }

      // Input forces a redraw and also resets logoFrameTime, so pressing keys delays the switch to
      // the next frame.
      if (hasInput() || index != Main.logoFrame) {
         clearScreen();
         // Anchor 3 centres the image horizontally and vertically on 120, 160.
         graphics.drawImage(images2[index], 120, 160, 3);
         logoFrame = index;
         logoFrameTime = currentTime;
         if (logoFrame > 0) {
            // Once a later frame is on screen, the one before it is released; it is not needed
            // again.
            images2[logoFrame - 1] = null;
         }
      }

   }

}
