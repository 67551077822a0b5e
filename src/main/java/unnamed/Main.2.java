/*
 * Loads the program's strings, sprite descriptors and images bit by bit from packaged resources,
 * and holds the math, text and drawing helpers that use them. readOffsets indexes the per-language
 * string file once. loadFrames reads descriptors and palettes from "/outfits", and pixel data
 * comes from "/images". update drives a staged loader: it counts what the current mask needs, then
 * stepLoad runs images, tracks, strings and pending tasks in that order within a time budget, with
 * progress kept in counters. The image and string stages share columnOffset and dataStream, so
 * they must never run at the same time.
 */
package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
  /**
   * Milliseconds that one update call may keep calling stepLoad before it returns.
   */
  public static int frameDelay = 60;

  public static Engine canvas;

  public static Display display;

  public static Main instance;

  public static final Object lock = new Object();

  public static Graphics graphics;

  public static int scrollX;

  public static int scrollY;

  public static final Object[] slotObjects = new Object[6];

  public static final int[] slotValues = new int[6];

  public static int currentObject = -1;

  /**
   * Non-zero codes that evaluate returns and that runCheck writes into its report; 0 means the
   * text fits.
   */
  private static int RESULT_LOW = 1;

  private static int RESULT_PASS = 2;

  private static int RESULT_MISSING = 3;

  public static final String[] labelTable = new String[183];

  /**
   * Byte offset of each entry's length field in the language file, set by readOffsets; 0 means the
   * entry is absent, because real offsets start at 7.
   */
  private static final int[] pageOffsets = new int[183];

  /**
   * null when no check report is shown; an empty string when every checked string passed.
   */
  private static String lastString;

  public static final int[] boardCells = new int[91];

  /**
   * Index 0 holds the total number of items to load and index 1 the number loaded so far; each
   * reader increments index 1.
   */
  public static int[] counters;

  public static final byte[] packedData;

  public static DataInputStream dataStream;

  public static int flagMask;

  /**
   * Cursor shared by two stages: an image index while images load (markLoaded sets it to 0), then
   * an entry index while strings load (openStream resets it).
   */
  public static int columnOffset;

  /**
   * In readNextPage this is the byte position dataStream has reached, so each skip can be worked
   * out relative to it.
   */
  public static int fontBaseCache;

  public static int fontStyleCache;

  public static int flags2;

  /**
   * Stage flags for update: drawDirty true means the string stage is done, busy3 the image stage,
   * iDone the track stage and aDone the pending-task stage.
   */
  private static boolean drawDirty;

  private static boolean busy3;

  private static boolean iDone;

  private static boolean aDone;

  /**
   * Clock value when the current load cycle began; update holds back completion until 1000 ms
   * after it.
   */
  private static long startTime;

  private static boolean flagN;

  private static boolean dirty;

  /**
   * Per-object descriptor: a two-byte length n, an n-byte block (anchor, ticks, offsets, cell
   * size, frame count at index 8, then 4-byte frame records), a two-byte image count and two-byte
   * image indices.
   */
  private static byte[][] chunksA;

  /**
   * Per-image 5-byte record: a two-byte palette index, a bit depth and a two-byte group number.
   */
  private static byte[][] chunksB;

  private static byte[][] chunksC;

  private static int chunkIndex;

  private static Image[] images;

  /**
   * Per-image flag that markLoaded sets to 1 when a visible object uses that image.
   */
  private static byte[] chunkBuf;

  /**
   * Number of images, as read by loadFrames.
   */
  private static int bufPos;

  /**
   * True while the current group's data record is still unread, so loadNextImage must skip it when
   * it reaches the next group.
   */
  private static boolean bufFull;

  private static int bufCount;

  /**
   * Width and height of palette-indexed data; their product is its byte length.
   */
  private static int bufLimit;

  private static int bufMark;

  private static int bufStart;

  /**
   * Indexed pixel data of the current group, kept so later images in the group can reuse it with
   * their own palettes.
   */
  private static byte[] byteBuf2;

  private static boolean bufReady;

  private static byte[][] chunksE;

  public static String statusText;

  public static int focusIndex;

  private static int[] itemList;

  private static int bufferPos;

  private static int padB;

  private static int deadline;

  private static int alphaLimit;

  public static int camX;

  public static int scrollOffset;

  public static String hudText;

  public static int cameraY;

  public static int bestCount;

  public static int bestIndex;

  public static boolean busy2;

  /**
   * Reads a 3-byte header and an entry count, then walks the entries, each made of an index, a
   * length and a payload. Example: the first index sits at bytes 5-6, so its length field is at 7
   * and pageOffsets gets 7; a payload of 10 bytes puts the next entry at 19.
   */
  public static final void readOffsets() {
    try {
      DataInputStream data = new DataInputStream(
              instance.getClass().getResourceAsStream('/' + instance.languageCode));
      data.readUnsignedByte();
      data.readUnsignedByte();
      data.readUnsignedByte();
      int size = data.readUnsignedShort();
      int index = 5;
      for (int i = 0; i < size; i++) {
        int libIx = data.readUnsignedShort();
        index += 2;
        pageOffsets[libIx] = index;
        int libSize = data.readUnsignedShort();
        data.skipBytes(libSize);
        index = index + 2 + libSize;
      }
      data.close();
    } catch (Exception ignore) {
    }
  }

  /**
   * Entries whose getTableValue(5, i, 0) shares a bit with flagMask are kept and counted when not
   * loaded but present in the file; all other entries are dropped to free memory.
   */
  public static final int countUnloaded() {
    int cnt = 0;
    for (int i = 0; i < 183; i++)
      if ((getTableValue(5, i, 0) & flagMask) != 0) {
        if (labelTable[i] == null && pageOffsets[i] != 0)
          cnt++;
      } else {
        labelTable[i] = null;
      }
    return cnt;
  }

  /**
   * Sets columnOffset to -1 and then calls advanceIndex, which moves it to the first needed entry
   * that exists; position tracking starts at byte 0.
   */
  public static final void openStream() {
    if (dataStream == null) {
      dataStream = new DataInputStream(
              instance.getClass().getResourceAsStream('/' + instance.languageCode));
      fontBaseCache = 0;
      columnOffset = -1;
      advanceIndex();
    }
  }

  /**
   * Loads at most one missing string per call and skips entries already loaded. It returns true
   * only once every entry has been passed, then closes the stream so the next openStream reopens
   * the file.
   */
  public static final boolean readNextPage() {
    boolean done = false;
    while (columnOffset < 183 && !done) {
      try {
        dataStream.skipBytes(pageOffsets[columnOffset] - fontBaseCache);
        int length = dataStream.readUnsignedShort();
        if (labelTable[columnOffset] == null) {
          // The position update below assumes the stored length covers this whole UTF record,
          // including its own length prefix.
          labelTable[columnOffset] = dataStream.readUTF();
          counters[1]++;
          done = true;
        } else {
          dataStream.skipBytes(length);
        }
        fontBaseCache = pageOffsets[columnOffset] + 2 + length;
        advanceIndex();
      } catch (Exception ignore) {
      }
    }
    if (columnOffset == 183) {
      try {
        dataStream.close();
      } catch (Exception ignore) {
      }
      dataStream = null;
      return true;
    }
    return false;
  }

  /**
   * Works as a toggle: a second call clears the report and calls markDirty(true). Otherwise it
   * loads every string at once, tests each record in "/$check" and then restores the normal set of
   * strings.
   */
  public static final void runCheck() {
    if (lastString != null) {
      lastString = null;
      markDirty(true);
      return;
    }
    int mf = flagMask;
    // A mask of all ones selects every entry, so the check covers every string in the file.
    flagMask = -1;
    countUnloaded();
    openStream();
    while (!readNextPage())
      ;
    StringBuffer buf = new StringBuffer();
    try {
      DataInputStream data = new DataInputStream(
              instance.getClass().getResourceAsStream("/$check"));
      // Each record holds a string index (-1 ends the list), a width, a height, a font index and
      // two flags; failures are added as "index:code", separated by commas.
      int stringIx = data.readShort();
      while (stringIx != -1) {
        int width = data.readUnsignedShort();
        int height = data.readUnsignedShort();
        int fontIndex = data.readUnsignedByte();
        boolean noSplit = data.readBoolean();
        boolean multi = data.readBoolean();
        String text = getString(stringIx);
        if (text != null) {
          int ok = evaluate(text, width, height, fontIndex, noSplit, multi);
          if (ok != 0) {
            if (buf.length() != 0)
              buf.append(", ");
            buf.append(stringIx);
            buf.append(':');
            buf.append(ok);
          }
        }
        stringIx = data.readShort();
      }
      data.close();
      System.gc();
      try {
        Thread.sleep(50L);
      } catch (Exception ignore) {
      }
    } catch (Exception ignore) {
    }
    // Restoring the mask and calling countUnloaded again drops the strings that the check loaded
    // outside the normal mask.
    flagMask = mf;
    countUnloaded();
    openStream();
    while (!readNextPage())
      ;
    lastString = buf.toString();
  }

  /**
   * Draws nothing when there is no report. A non-empty report fills the top half in one colour and
   * prints the failures; an empty one fills it in another colour.
   */
  public static final void drawReport(Graphics g, int w, int h) {
    if (lastString == null)
      return;
    if (lastString.length() > 0) {
      g.setColor(16711680);
      fillRectangle(g, 0, 0, w, h / 2);
      g.setColor(16777215);
      g.drawString(lastString, 0, 0, 0);
    } else {
      g.setColor(65280);
      fillRectangle(g, 0, 0, w, h / 2);
    }
  }

  /**
   * Steps past entries that do not match flagMask or are absent from the file; it stops at 183
   * when nothing is left.
   */
  private static void advanceIndex() {
    for (columnOffset++; columnOffset < 183 &&
            (((getTableValue(5, columnOffset, 0) & flagMask) == 0) || pageOffsets[columnOffset] == 0); columnOffset++)
      ;
  }

  /**
   * The justify mode wraps the text and needs the total height from fitLines to fit. The trim mode
   * wraps it but compares only one line height. Otherwise the text must fit on one line in both
   * width and height.
   */
  private static final int evaluate(String text, int width, int height, int fontIndex, boolean justify, boolean trim) {
    if (getFontFlag(fontIndex) == 1 && hasUnsupportedChars(text, fontIndex))
      return RESULT_PASS;
    int lineHeight = getBaseline(fontIndex);
    if (justify) {
      if (!matchesWords(text, width, fontIndex))
        return RESULT_MISSING;
      int rw = fitLines(width, height, text, fontIndex, fontIndex);
      if (rw > height)
        return RESULT_LOW;
      return 0;
    }
    if (trim) {
      if (!matchesWords(text, width, fontIndex))
        return RESULT_MISSING;
      if (lineHeight > height)
        return RESULT_LOW;
      return 0;
    }
    int lineLength = (getFontFlag(fontIndex) == 1) ? getTextAdvance(fontIndex) : lineHeight;
    int w = measureText(fontIndex, text);
    return (w <= width && lineLength <= height) ? 0 : RESULT_LOW;
  }

  /**
   * Cuts the text into lines with measureLineLength; every line except the last must end in a
   * space, '-', '_' or '|'. Example: "ab cd" with room for "ab " breaks after the space, so it
   * passes. A zero-length line stops the scan and counts as a pass.
   */
  private static final boolean matchesWords(String text, int width, int fontIndex) {
    int length = text.length();
    for (int position = 0; position < length; ) {
      int wl = measureLineLength(fontIndex, width, text, position);
      if (wl == 0)
        break;
      position += wl;
      if (position >= length)
        break;
      char c = text.charAt(position - 1);
      if (c != ' ' && c != '-' && c != '_' && c != '|')
        return false;
    }
    return true;
  }

  public static final String unescape(String str) {
    StringBuffer buf = new StringBuffer();
    if (str != null) {
      int index = str.indexOf("\\u");
      int prevIndex = -2;
      int len = str.length();
      while (index < len && index >= 0) {
        if (index > 0)
          buf.append(str.substring((prevIndex >= 0) ? (prevIndex + 6) : 0, index));
        buf.append(parseUnicodeChar(str.substring(index + 2, index + 6)));
        prevIndex = index;
        index = str.indexOf("\\u", index + 1);
      }
      if (prevIndex >= 0) {
        buf.append(str.substring(prevIndex + 6));
      } else if (prevIndex == -2) {
        buf.append(str);
      }
    }
    return buf.toString();
  }

  public static final String parseUnicodeChar(String s) {
    return String.valueOf((char) Short.parseShort(s.trim(), 16));
  }

  /**
   * Example: -30 gives 360 + (-30) = 330; -360 gives 360 + 0 = 360, which the second test turns
   * into 0.
   */
  public static final int normalizeAngle(int v) {
    if (v < 0)
      v = 360 + v % 360;
    if (v >= 360)
      v %= 360;
    return v;
  }

  public static final int signOf(int v) {
    return (v == 0) ? 0 : ((v < 0) ? -1 : 1);
  }

  public static final int absValue(int v) {
    return (v < 0) ? -v : v;
  }

  public static final int maxOf(int a, int b) {
    return (a > b) ? a : b;
  }

  public static final int minOf(int a, int b) {
    return (a < b) ? a : b;
  }

  public static final int clampValue(int v, int min, int max) {
    return (v < min) ? min : ((v > max) ? max : v);
  }

  // boardCells holds a quarter sine table (0..90 degrees) in 16.16 fixed point
  public static final int mulSin2(int a, int v) {
    a %= 360;
    long hex = 0L;
    if (a < 0)
      a = 360 + a;
    // The angle is mapped into the first quadrant through symmetry. Example: 200 lands in case 2
    // and uses -boardCells[20]; -90 becomes 270 and uses -boardCells[90].
    switch (a / 90) {
      case 0:
        hex = boardCells[a];
        break;
      case 1:
        hex = boardCells[180 - a];
        break;
      case 2:
        hex = -boardCells[a - 180];
        break;
      case 3:
        hex = -boardCells[360 - a];
        break;
    }
    // The long product keeps v times the table value from overflowing before the 16 fraction bits
    // are shifted out.
    return (int) (hex * v >> 16L);
  }

  // Replaces each "{n}" placeholder whose number equals argNumber
  public static final void replaceArgument(StringBuffer buf, int argNumber, String arg) {
    for (int i = 0; i < buf.length(); i++) {
      if (buf.charAt(i) == '{') {
        int val = 0;
        for (int j = i + 1; j < i + 4 && j < buf.length(); j++) {
          int d = buf.charAt(j) - 48;
          if (d < 0 || d >= 10) {
            // 77 above '0' is '}'. Only one or two digits fit before the brace, because the scan
            // stops 3 characters past '{'. Example: "{12}" with argNumber 12 is replaced, and "{}"
            // matches argNumber 0.
            if (d == 77 && val == argNumber) {
              j++;
              buf.delete(i, j);
              buf.insert(i, arg);
              // Moves i past the inserted text so that it is never scanned again.
              i += arg.length() - 1;
            }
            break;
          }
          val = val * 10 + d;
        }
      }
    }
  }

  /**
   * Example: "a,b,c" with index 1 and ',' returns "b". An index past the last token returns null.
   */
  public static final String tokenAt(String s, int tokenIx, char delim) {
    int len = s.length();
    int pos = 0;
    while (pos < len - 1) {
      int i = s.indexOf(delim, pos);
      if (i == -1)
        i = len;
      if (tokenIx == 0)
        return s.substring(pos, i);
      pos = i + 1;
      tokenIx--;
    }
    return null;
  }

  public static final int bitCount(int v) {
    int c = 0;
    // Loops 32 times, until the shifted bit overflows to 0, so the sign bit of a negative value is
    // counted too.
    for (int i = 1; i != 0; i <<= 1) {
      if ((v & i) != 0)
        c++;
    }
    return c;
  }

  /**
   * Bit 0x2 adds +1 and bit 0x8 adds -1; in dirY, 0x4 adds +1 and 0x1 adds -1. When both opposite
   * bits are set they cancel to 0. Example: 0x6 gives (1, 1).
   */
  public static final int dirX(int dir) {
    return ((dir & 0x2) == 0 ? 0 : 1) + ((dir & 0x8) == 0 ? 0 : -1);
  }

  public static final int dirY(int dir) {
    return ((dir & 0x4) == 0 ? 0 : 1) + ((dir & 0x1) == 0 ? 0 : -1);
  }

  /**
   * Passing -1 as the range bounds means no object is chosen by range, only by flag mask.
   */
  public static final boolean isReady(int obj) {
    return update(obj, -1, -1, true, true);
  }

  /**
   * Makes a single read into packedData, so it returns the bytes that read delivered, or 0 if
   * opening or reading fails.
   */
  public static final int readResource(String name) {
    int len = 0;
    try {
      DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream(name));
      len = data.read(packedData);
      data.close();
    } catch (Exception ignore) {
    }
    return len;
  }

  public static final int readInto(DataInputStream data, byte[] buf, int off, int len) throws Exception {
    data.readFully(buf, off, len);
    return len;
  }

  /**
   * Called once per frame. It recounts needed items when its arguments or dirty differ from the
   * cached ones; otherwise it advances loading. It returns true only when all four stages are done
   * and at least 1000 ms have passed since the cycle began.
   */
  private static final boolean update(int mf, int fs, int f2, boolean loadImages, boolean gc) {
    if (isDisabled()) {
      counters[0] = 1;
      counters[1] = 0;
      return false;
    }
    long clock = Clock2.now();
    if (!flagN) {
      startTime = clock;
      int pending = flushDirtyFlags();
      aDone = pending == 0;
      if (!aDone) {
        counters[0] = pending;
        counters[1] = 0;
      }
      flagN = true;
    }
    if (!dirty && mf == flagMask && fs == fontStyleCache && f2 == flags2) {
      if (drawDirty && busy3 && iDone && aDone) {
        if (clock - startTime < 1000L)
          return false;
        flagN = false;
        return true;
      }
      int time = frameDelay;
      // stepLoad is evaluated first, so one step always runs; more steps follow only when
      // loadImages is true and time is left in frameDelay.
      while (stepLoad() && loadImages && Clock2.now() - clock < time)
        ;
      return false;
    }
    dirty = false;
    flagMask = mf;
    fontStyleCache = fs;
    flags2 = f2;
    if (aDone) {
      counters[0] = 0;
      counters[1] = 0;
    }
    // markLoaded runs before countUnloaded, so columnOffset starts at 0 for the image stage.
    int imageCount = markLoaded();
    busy3 = imageCount == 0;
    int trackCount = countValidTracks();
    iDone = trackCount == 0;
    int stringCount = countUnloaded();
    drawDirty = stringCount == 0;
    counters[0] += imageCount + trackCount + stringCount;
    if (gc)
      System.gc();
    return false;
  }

  /**
   * Runs one step of the first unfinished stage and returns false only when every stage is
   * finished.
   */
  private static boolean stepLoad() {
    if (!busy3) {
      busy3 = loadImagesStep();
      return true;
    }
    if (!iDone) {
      openAudioStream();
      iDone = loadNextTrack();
      return true;
    }
    if (!drawDirty) {
      openStream();
      drawDirty = readNextPage();
      return true;
    }
    if (!aDone) {
      aDone = instance.drainPendingTasks();
      return true;
    }
    return false;
  }

  public static final void drawFrame(Graphics g, int object, int x, int y) {
    drawFrameAt(g, object, x, y, 0);
  }

  public static final void drawFrameAt(Graphics g, int object, int x, int y, int phase) {
    drawSprite(g, object, chunksA[object], x, y, phase);
  }

  public static final boolean hasFrame(int object) {
    return (chunksA[object] != null);
  }

  /**
   * A stored width of 0 means each frame is a whole image, so the width of frame 0's image is
   * used.
   */
  public static final int frameWidth(int object) {
    byte[] chunk = chunksA[object];
    int w = chunk[6] & 0xFF;
    if (w == 0) {
      Image im = frameImage(object, 0);
      w = im.getWidth();
    }
    return w;
  }

  public static final int frameHeight(int object) {
    byte[] chunk = chunksA[object];
    int h = chunk[7] & 0xFF;
    if (h == 0) {
      Image im = frameImage(object, 0);
      h = im.getHeight();
    }
    return h;
  }

  public static final Image frameImage(int object, int frame) {
    int imageIx = frameIndex(object, frame);
    return images[imageIx];
  }

  /**
   * Copies each descriptor into chunksA at its stored slot. It then reads the palettes, each three
   * bytes times a stored count, and finally one 5-byte record per image, sizing the image arrays
   * to match.
   */
  public static final void loadFrames() {
    try {
      DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
      data.skipBytes(3);
      int count = data.readUnsignedShort();
      for (int i = 0; i < count; i++) {
        int chunkIx = data.readUnsignedShort();
        int nameLength = data.readUnsignedShort();
        byte[] name = new byte[nameLength];
        readInto(data, name, 0, nameLength);
        int frameCount = data.readUnsignedShort();
        byte[] frames = new byte[frameCount * 2];
        readInto(data, frames, 0, frameCount * 2);
        byte[] chunk = new byte[2 + nameLength + 2 + frameCount * 2];
        chunksA[chunkIx] = chunk;
        chunk[0] = (byte) (nameLength >> 8);
        chunk[1] = (byte) nameLength;
        System.arraycopy(name, 0, chunk, 2, nameLength);
        chunk[2 + nameLength + 0] = (byte) (frameCount >> 8);
        chunk[2 + nameLength + 1] = (byte) frameCount;
        System.arraycopy(frames, 0, chunk, 2 + nameLength + 2, frameCount * 2);
      }
      chunkIndex = data.readUnsignedShort();
      chunksC = new byte[chunkIndex][];
      for (int j = 0; j < chunkIndex; j++) {
        int chunkLength = 3 * data.readUnsignedShort();
        byte[] chunk = new byte[chunkLength];
        readInto(data, chunk, 0, chunkLength);
        chunksC[j] = chunk;
      }
      bufPos = data.readUnsignedShort();
      chunksB = new byte[bufPos][];
      chunkBuf = new byte[bufPos];
      images = new Image[bufPos];
      for (int k = 0; k < bufPos; k++) {
        byte[] chunk = new byte[5];
        readInto(data, chunk, 0, 5);
        chunksB[k] = chunk;
      }
      data.close();
    } catch (Exception ignore) {
    }
  }

  /**
   * Marks the images that visible objects use, frees images no longer needed and returns how many
   * needed images are still missing; it then resets the image cursor.
   */
  public static final int markLoaded() {
    int cnt = 0;
    int i;
    for (i = 0; i < bufPos; i++)
      chunkBuf[i] = 0;
    for (i = 0; i < 84; i++)
      if (isVisible(i)) {
        int frameCount = frameCount(i);
        for (int j = 0; j < frameCount; j++) {
          int imageIx = frameIndex(i, j);
          chunkBuf[imageIx] = 1;
        }
      }
    for (i = 0; i < bufPos; i++) {
      if (chunkBuf[i] == 0) {
        images[i] = null;
        continue;
      }
      if (images[i] == null)
        cnt++;
    }
    columnOffset = 0;
    bufFull = true;
    return cnt;
  }

  /**
   * Loads images until one is decoded or the list ends. At the end it closes the stream and stores
   * each visible object's frame count at descriptor index 8, so drawSprite can animate.
   */
  public static final boolean loadImagesStep() {
    for (boolean done = false; columnOffset < bufPos && !done; done = loadNextImage())
      ;
    if (columnOffset == bufPos) {
      try {
        dataStream.close();
      } catch (Exception ignore) {
      }
      dataStream = null;
      for (int i = 0; i < 84; i++) {
        if (isVisible(i)) {
          int frameCount = frameCount(i);
          if (frameCount > 0) {
            Image image = images[frameIndex(i, 0)];
            chunksA[i][8] = (byte) frameCountOf(chunksA[i], image, frameCount);
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Reads "/images" after its 5-byte header. When the group changes, saved data is no longer
   * valid, and an unread group record is skipped. Images in one group share one data record, which
   * hasPrevSame lets later images reuse without reading again. The cursor advances even when an
   * exception occurs.
   */
  private static boolean loadNextImage() {
    boolean done = false;
    try {
      if (dataStream == null) {
        dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
        dataStream.skipBytes(5);
      }
      int group = frameGroup(columnOffset);
      if (columnOffset != 0 && group != frameGroup(columnOffset - 1)) {
        bufReady = false;
        if (bufFull) {
          int off = readHeaderSize();
          dataStream.skipBytes(off);
        }
        bufFull = true;
      }
      boolean pre = hasPrevSame(group, columnOffset);
      if (chunkBuf[columnOffset] == 1 && images[columnOffset] == null) {
        bufFull = false;
        images[columnOffset] = readImage(pre);
        done = true;
      }
    } catch (Exception ignore) {
    }
    columnOffset++;
    return done;
  }

  private static boolean isVisible(int object) {
    if (hasFrame(object) &&
            ((getTableValue(6, object, 0) & flagMask) != 0 ||
                    (fontStyleCache <= object && object <= flags2)))
      return true;
    return false;
  }

  /**
   * True when an earlier image of the same group was decoded from the data now buffered.
   */
  private static boolean hasPrevSame(int group, int i) {
    return (bufReady && i > 0 && group == frameGroup(i - 1) &&
            ((images[i - 1] != null) ? true : hasPrevSame(group, i - 1)));
  }

  private static int frameGroup(int object) {
    byte[] chunk = chunksB[object];
    return (chunk[3] & 0xFF) << 8 | chunk[4] & 0xFF;
  }

  private static int frameCount(int object) {
    byte[] chunk = chunksA[object];
    int nameLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    return (chunk[nameLength + 2 + 0] & 0xFF) << 8 | chunk[nameLength + 2 + 1] & 0xFF;
  }

  private static int frameIndex(int object, int frame) {
    byte[] chunk = chunksA[object];
    int nameLength = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    int off = nameLength + 2 + 2 + frame * 2;
    return (chunk[off] & 0xFF) << 8 | chunk[off + 1] & 0xFF;
  }

  /**
   * Type 2 records give width and height, so their length is the product; other records give a
   * length directly.
   */
  private static int readHeaderSize() throws Exception {
    bufCount = dataStream.readUnsignedByte();
    if (bufCount == 2) {
      bufLimit = dataStream.readUnsignedShort();
      bufMark = dataStream.readUnsignedShort();
      return bufLimit * bufMark;
    }
    return dataStream.readUnsignedShort();
  }

  /**
   * A reused record already holds its type in bufCount. If palette decoding produces no image, it
   * falls back to the raw path.
   */
  private static Image readImage(boolean single) throws Exception {
    if (!single)
      bufCount = dataStream.readUnsignedByte();
    Image image = null;
    if (bufCount == 2)
      image = readPaletteImage(single);
    if (image == null)
      image = readRawImage(single);
    counters[1]++;
    return image;
  }

  /**
   * Encodes the group's indexed pixels with this image's own palette and bit depth into
   * packedData, then builds the image from those bytes.
   */
  private static final Image readPaletteImage(boolean single) throws Exception {
    byte[] chunk = chunksB[columnOffset];
    int chunkIx = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    int bits = chunk[2] & 0xFF;
    if (!single) {
      bufLimit = dataStream.readUnsignedShort();
      bufMark = dataStream.readUnsignedShort();
      byteBuf2 = new byte[bufLimit * bufMark];
      bufReady = true;
      readInto(dataStream, byteBuf2, 0, bufLimit * bufMark);
    }
    byte[] pal = chunksC[chunkIx];
    int n = writeChunk(packedData, byteBuf2, bufLimit, bufMark, pal, bits, true);
    return loadImageFromBytes(packedData, n);
  }

  /**
   * Raw bytes stay in packedData under bufStart for reuse; byteBuf2 is cleared because the group
   * holds no indexed data.
   */
  private static final Image readRawImage(boolean single) throws Exception {
    if (!single) {
      bufStart = dataStream.readUnsignedShort();
      readInto(dataStream, packedData, 0, bufStart);
      bufReady = true;
      byteBuf2 = null;
    }
    return loadImageFromBytes(packedData, bufStart);
  }

  /**
   * Offsets the position, then chooses between whole-image frames (width 0) and cells cut from the
   * sheet in frame 0's image. With no frame count, or no sheet image, it draws a placeholder.
   */
  private static final void drawSprite(Graphics g, int object, byte[] chunk, int x, int y, int phase) {
    x += chunk[4];
    y += chunk[5];
    int width = chunk[6] & 0xFF;
    int height = chunk[7] & 0xFF;
    byte m = chunk[2];
    int frameCount = chunk[8] & 0xFF;
    if (frameCount == 0) {
      drawPlaceholder(g, object, x, y, width, height, phase);
      return;
    }
    int ticks = chunk[3];
    // A set top bit means tens of units. Example: byte 0x83 gives 3 * 10 = 30, and then phase 95
    // with 2 frames selects 95 / 30 % 2 = 1.
    if ((ticks & 0x80) != 0)
      ticks = (ticks & 0x7F) * 10;
    int frame = (ticks > 0) ? phase / ticks % frameCount : 0;
    int transform = 0;
    int n;
    // A block longer than 7 bytes holds 4-byte frame records: source frame, transform, x offset
    // and y offset.
    if ((n = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF) != 7) {
      int off = 2 + 7 + frame * 4;
      transform = chunk[1 + off] & 0xFFFFFF0F;
      x += chunk[2 + off];
      y += chunk[3 + off];
      frame = chunk[0 + off];
    }
    int imageIndex = 0;
    if (width == 0) {
      Image image = frameImage(object, frame);
      // Example: transform 5 gives 1 * 90 | 4 << 11 = 8282; 0 means the image is drawn directly
      // with anchor m.
      imageIndex = (transform & 0x3) * 90 | (transform & 0xC) << 11;
      if (imageIndex == 0) {
        g.drawImage(image, x, y, m);
        return;
      }
      drawImageDirect(g, image, x, y, m, imageIndex);
      return;
    }
    // Applies the Graphics anchor bits by hand: RIGHT or HCENTER shifts x, and BOTTOM or VCENTER
    // shifts y.
    if ((m & 0x8) > 0) {
      x -= width;
    } else if ((m & 0x1) > 0) {
      x -= width / 2;
    }
    if ((m & 0x20) > 0) {
      y -= height;
    } else if ((m & 0x2) > 0) {
      y -= height / 2;
    }
    // An odd transform turns the cell a quarter turn, so width and height are swapped.
    if (transform % 2 == 1) {
      imageIndex = width;
      width = height;
      height = imageIndex;
    }
    Image image = frameImage(object, 0);
    if (image == null) {
      drawPlaceholder(g, object, x, y, width, height, phase);
      return;
    }
    drawImageFrame(g, x, y, width, height, image, frame, transform);
  }

  /**
   * Gives the number of frame records when present, otherwise the image count or the number of
   * cells in the sheet. Example: a 64x32 sheet with 16x16 cells gives 4 * 2 = 8.
   */
  private static final int frameCountOf(byte[] chunk, Image image, int frameCount) {
    int n = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;
    if (n != 7)
      return (n - 2 - 5) / 4;
    int width = chunk[6] & 0xFF;
    int height = chunk[7] & 0xFF;
    if (width == 0)
      return frameCount;
    return image.getWidth() / width * (image.getHeight() / height);
  }

  public static final Font defaultFont() {
    // Face, style and size 0 are the system face, plain style and medium size.
    return Font.getFont(0, 0, 0);
  }

  public static final int drawText(int object, String str, int x, int y, int m) {
    return drawTextAt(object, graphics, str, x, y, m);
  }

  /**
   * Only objects whose first chunksE byte is 1 are rendered, through renderText; every other
   * object returns 0.
   */
  public static final int drawObject(int object, Graphics g, Object b, int x, int y, int w, int h, int m) {
    byte fontObject;
    if ((fontObject = chunksE[object][0]) == 1)
      return renderText(object, g, b, x, y, w, h, m);
    return 0;
  }

  public static final int drawTextAt(int object, Graphics g, String str, int x, int y, int m) {
    // Passes start 0 and the string length in the two slots after the string, followed by the
    // coordinates and anchor.
    return drawObject(object, g, str, 0, str.length(), x, y, m);
  }
}
