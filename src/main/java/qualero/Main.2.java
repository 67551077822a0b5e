package qualero;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.Clock;

public class Main extends MIDlet implements PlayerListener, Runnable
{
   public static int framerate = 60;

   public static Main app;

   public static final Object lock = new Object();
   public static Graphics screenGraphics;
   public static int mainState;
   public static int subState;
   public static int stateTimer;
   public static final int[] clipTypes = new int[11];
   public static final Object[] clips = new Object[11];
   public static final int[] clipStates = new int[11];
   public static int currentClip = -1;
   public static final String[] pages = new String[228];
   private static final int[] pageOffsets = new int[228];
   /**
    * This table has entries for 0 to 90 degrees inclusive, and sinScaled derives the other
    * quadrants from it.
    */
   public static final int[] sineTable = new int[91];
   // [0] = items still to load, [1] = items loaded so far
   public static int[] loadProgress;
   public static final byte[] dataBuffer;
   public static DataInputStream loadStream;
   public static int loadFlags;
   public static int loadIndex;
   public static int streamOffset;
   public static int rangeStart;
   public static int rangeEnd;
   private static boolean pagesLoaded;
   private static boolean imagesLoaded;
   private static boolean clipsLoaded;
   private static boolean extrasLoaded;
   private static long loadStartTime;
   private static boolean loadStarted;
   private static boolean forceReload;
   private static byte[][] spriteData;
   private static byte[][] imageHeaders;
   private static byte[][] palettes;
   private static int paletteCount;
   private static Image[] images;
   private static byte[] imageNeeded;
   private static int imageCount;
   private static boolean blockUnread;
   private static int blockType;
   private static int blockWidth;
   private static int blockHeight;
   private static int blockLength;
   private static byte[] patchBytes;
   private static boolean bufferValid;
   public static String statusMessage;
   public int displayIndex;
   public static int[] settings;
   public static int offsetX;
   public static int offsetY;
   public static int areaWidth;
   public static int areaHeight;
   public static int cursorX;
   public static int cursorY;
   private static int extraTotal;
   private static int extraIndex;
   public static int soundLevel;

   private final Player createPlayer(int cl) {
      Player player = null;
      try {
         // If any step fails, the player returned is null or only partly set up.
         player = (Player)getClip(cl);
         player.addPlayerListener(this);
         player.setMediaTime(0);
         applyVolume(player);
      }
      catch (Exception exception) {
         ; 
      }
      return player;
   }

   private static void prefetchPlayer(Player player) {
      try 
      {
         player.prefetch();
      }
      catch (Exception exception)
      {
         ; 
      }
   }
   
   public static final String getPageName(int file) {
      if (file < 0) {
         return null;
      }
      else {
         return pages[file];
      }
   }
   
   public static final String getLabel(int label) {
      // 666 reads a JAD attribute instead of a page, and any failure returns a fixed message.
      if (label == 666) {

         try {
             return (((MIDlet) app).getAppProperty("GameLinkName-" + app.label));
         } catch (Exception exception) {
             return "Error getting JAD variable";
         }

      } else {
         return pages[0 + label];
      }
   }
   
   /**
    * The 3 header bytes and the 2-byte count make the first entry start at offset 5. Each stored
    * offset points past the 2-byte ID, at the entry's length field. Example: the first entry's
    * length field is at offset 7. An offset of 0 therefore always means the page is absent.
    */
   public static final void loadPageIndex() {
      try {
         DataInputStream dis = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/" + Main.app.label));
         dis.readUnsignedByte();
         dis.readUnsignedByte();
         dis.readUnsignedByte();
         int nCells = dis.readUnsignedShort();
         int dataOffset = 5;
         for(int i=0; i<nCells; i++)
         {
            int ID = dis.readUnsignedShort();
            dataOffset += 2;
            pageOffsets[ID] = dataOffset;
            int len = dis.readUnsignedShort();
            dis.skipBytes(len);
            dataOffset += 2 + len;
         }
         dis.close();
      }
      catch (Exception exception)
      {
         ; 
      }
   }

   public static final int countMissingPages()
   {
      int missingPages = 0;
      
      for(int ID=0; ID<228; ID++)
         {
            if((tableValue(5, ID, 0) & loadFlags) != 0)
            {
               if(pages[ID] == null && pageOffsets[ID] != 0)
               {
               missingPages++;
               }
            }
            else
            {
               // Pages outside the current flags are released, so they count as missing when they
               // are selected again.
               pages[ID] = null;
            }
         }
      
      return missingPages;
   }

   public static final void openPageStream() 
   {
      if (loadStream == null) 
      {
         loadStream = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/" + Main.app.label));
         streamOffset = 0;//Offset from file
         loadIndex = -1;//Cell index
         advancePageIndex();
      }
   
   }

   public static final boolean readPageStep() 
   {
      boolean found = false;
   
      // At most one page is read per call. Pages that are already loaded are skipped over.
      while(loadIndex < 228 && !found) {
         try 
         {
            // Skips only move forward, so pages must appear in the file in ascending ID order for
            // these offsets to line up.
            loadStream.skipBytes(pageOffsets[loadIndex] - streamOffset);
            int length = loadStream.readUnsignedShort();
            if(pages[loadIndex] == null) 
            {
               // readUTF reads its own 2-byte prefix. streamOffset stays correct only if the
               // stored length covers that prefix and the text bytes.
               pages[loadIndex] = loadStream.readUTF();
               loadProgress[1]++;
               found = true;
            } 
            else 
            {
               loadStream.skipBytes(length);
            }
         
            streamOffset = pageOffsets[loadIndex] + 2 + length;
            advancePageIndex();
         }
         catch (Exception exception) 
         {
            ;
         }
      }
   
      if(loadIndex == 228) 
      {
         try 
         {
            loadStream.close();
         }
         catch (Exception exception) 
         {
            ;
         }
      
         loadStream = null;
         return true;
      } 
      else 
      {
         return false;
      }
   }
   
   private static void advancePageIndex()
   {
      // Stops on the next page that is selected by loadFlags and present in the file, or at 228
      // when none remain.
      for(loadIndex++; loadIndex < 228 && ((tableValue(5, loadIndex, 0) & loadFlags) == 0 || pageOffsets[loadIndex] == 0); loadIndex++)
      {
         ;
      }
   
   }
   
   public static final int normalizeAngle(int angle, int delta) 
   {
      int value;
      // The result is always in 0 to 359. Example: 350 + 20 gives 10, and 0 - 30 gives 330.
      for(value = angle + delta; value < 0; value += 360)
      {
         ;
      }
   
      while(value >= 360) 
      {
         value -= 360;
      }
   
      return value;
   }
    
   public static final int angleDelta(int from, int to) 
   {
      int delta = from - to;
      if(delta > 180) {
         delta = 360 - delta;
         
      } else if(delta < -180) {
         delta = 360 + delta;
      }
   
      return delta;
   }
    
   public static final int signOf(int value) {
      if(value == 0) 
      {
         return 0;
      } 
      else 
      {
         return value < 0?-1:1;
      }
   }
    
   public static final int absInt(int value) {
      return value < 0?-value:value;
   }
    
   public static final int maxInt(int a, int b) {
      return a > b?a:b;
   }
    
   public static final int minInt(int a, int b) {
      return a < b?a:b;
   }
    
   public static final int clampInt(int value, int min, int max) {
      // min is checked first, so min wins if min exceeds max.
      if(value < min) 
      {
         return min;
      } 
      else 
      {
         return value > max?max:value;
      }
   }
    
   public static final int cosScaled(int angle, int scale) {
      return sinScaled(angle + 90, scale);
   }
    
   public static final int sinScaled(int angle, int scale) {
      int normalized = angle % 360;
      long result = 0L;
      if(normalized < 0) {
         normalized += 360;
      }
   
      // Folds the angle into the first quadrant. Example: 120 reads entry 60, 200 reads minus
      // entry 20, and -30 becomes 330 and reads minus entry 30.
      switch(normalized / 90) 
      {
      case 0:
         result = (long)sineTable[normalized];
         break;
      case 1:
         result = (long)sineTable[180 - normalized];
         break;
      case 2:
         result = -(long)sineTable[normalized - 180];
         break;
      case 3:
         result = -(long)sineTable[360 - normalized];
      }
   
      // The table entries act as fractions of 65536, and the product is formed in a long to avoid
      // overflow before the shift.
      return (int)(result * (long)scale >> 16);
   }

   public static final int randomBelow(int bound) {
      // bound must be nonzero, because % by zero throws ArithmeticException.
      return absInt(Clock.nextRandom()) % bound;
   }

   public static final byte[] toBytes(String text) {
      byte[] bytes = new byte[text.length()];
      for(int i = 0; i < text.length(); i++) {
         // Only the low 8 bits of each char are kept.
         bytes[i] = (byte)(0xff & text.charAt(i));
      }
      return bytes;
   }

   // Replaces every "{n}" placeholder whose number n equals index with the given text.
   public static final void replacePlaceholder(StringBuffer buffer, int index, String text) {
      for(int pos = 0; pos < buffer.length(); pos++) {
         if(buffer.charAt(pos) == '{') {
            int number = 0;
            int end = pos + 1;
            while(end < pos + 4 && end < buffer.length()) {
               int digit;
               if((digit = buffer.charAt(end) - 48) >= 0 && digit < 10) {
                  number = number * 10 + digit;
                  end++;
                  continue;
               }
               if(digit == 77 && number == index) {
                  end++;
                  buffer.delete(pos, end);
                  buffer.insert(pos, text);
                  pos += text.length() - 1;
               }
               break;
            }
         }
      }
   }

   // Returns the field at the given position of a text split by the separator, or null.
   public static final String getField(String text, int field, char separator) {
      int length = text.length();
      int end;
      // Adjacent separators yield an empty field, and empty text returns null.
      for(int start = 0; start < length - 1; start = end + 1) {
         if((end = text.indexOf(separator, start)) == -1) {
            end = length;
         }
         if(field == 0) {
            return text.substring(start, end);
         }
         field--;
      }
      return null;
   }

   public static final int directionX(int directions) {
      // Bit 2 adds one and bit 8 subtracts one, so setting both cancels to 0.
      return ((directions & 2) == 0 ? 0 : 1) + ((directions & 8) == 0 ? 0 : -1);
   }

   public static final int directionY(int directions) {
      return ((directions & 4) == 0 ? 0 : 1) + ((directions & 1) == 0 ? 0 : -1);
   }

   // Vectors are packed into a long: x in the high 32 bits, y in the low 32 bits.
   public static long packVector(int x, int y) {
      // y is masked so that a negative y does not sign-extend over x. Example: (1, -1) packs to
      // 0x00000001FFFFFFFF.
      return (long)x << 32 | y & 0xffffffffL;
   }

   public static long vectorFromAngle(int angle, int length) {
      // y is negated, so an angle of 90 gives a negative y.
      return packVector(cosScaled(angle, length), -sinScaled(angle, length));
   }

   public static int vectorX(long vector) {
      return (int)(vector >> 32);
   }

   public static int vectorY(long vector) {
      return (int)vector;
   }

   public static long addVectors(long first, long second) {
      // Each half is added separately and wraps on its own, with no carry between x and y.
      return (long)((int)(first >> 32) + (int)(second >> 32)) << 32 | (int)first + (int)second & 0xffffffffL;
   }

   public static long subtractVectors(long first, long second) {
      return (long)((int)(first >> 32) - (int)(second >> 32)) << 32 | (int)first - (int)second & 0xffffffffL;
   }

   public static long scaleVector(long vector, int factor) {
      return (long)((int)(vector >> 32) * factor) << 32 | (int)vector * factor & 0xffffffffL;
   }

   public static long scaleVectorFixed(long vector, int factor) {
      return packVector(fixedMul(vectorX(vector), factor), fixedMul(vectorY(vector), factor));
   }

   public static long divideVector(long vector, int divisor) {
      return (long)((int)(vector >> 32) / divisor) << 32 | (int)vector / divisor & 0xffffffffL;
   }

   public static long divideVectorFixed(long vector, int divisor) {
      return packVector(fixedDiv(vectorX(vector), divisor), fixedDiv(vectorY(vector), divisor));
   }

   public static long negateVector(long vector) {
      // Two's complement negation of the whole long also negates both halves, except for the
      // carry. If y is nonzero, ~y + 1 does not carry, so 1 << 32 is added to turn ~x into -x. If
      // y is zero, the +1 carries into the high half by itself. Example: (3, 0) becomes (-3, 0).
      return ~vector + (1L << ((int)vector == 0 ? 0 : 32) | 1L);
   }

   public static final long rotateVector(long vector, int angle) {
      int x = vectorX(vector);
      int y = vectorY(vector);
      // Rotates by the angle: x' = x cos - y sin, y' = y cos + x sin.
      return packVector(cosScaled(angle, x) - sinScaled(angle, y), cosScaled(angle, y) + sinScaled(angle, x));
   }

   public static final int vectorAngle(long vector) {
      int x = vectorX(vector);
      int y = vectorY(vector);
      // Axis cases return before any division. A zero vector yields 270.
      if(x == 0) {
         if(y > 0) {
            return 90;
         }
         return 270;
      }
      if(y == 0) {
         if(x > 0) {
            return 0;
         }
         return 180;
      }
      // The smaller magnitude is always divided by the larger, so the atan argument never exceeds
      // one.
      int absX = absInt(x);
      int absY = absInt(y);
      if(x > 0) {
         if(y > 0) {
            if(absX > absY) {
               return atanDegrees(fixedDiv(absY, absX));
            }
            return 90 - atanDegrees(fixedDiv(absX, absY));
         }
         if(absX > absY) {
            return 360 - atanDegrees(fixedDiv(absY, absX));
         }
         return 270 + atanDegrees(fixedDiv(absX, absY));
      }
      if(y > 0) {
         if(absX > absY) {
            return 180 - atanDegrees(fixedDiv(absY, absX));
         }
         return 90 + atanDegrees(fixedDiv(absX, absY));
      }
      if(absX > absY) {
         return 180 + atanDegrees(fixedDiv(absY, absX));
      }
      return 270 - atanDegrees(fixedDiv(absX, absY));
   }

   public static final int readResource(String path) {
      int length = 0;
      try {
         DataInputStream dis = new DataInputStream(app.getClass().getResourceAsStream(path));
         // One read call may return fewer bytes than the resource holds, or -1 at end of stream.
         // If opening fails, the result is 0.
         length = dis.read(dataBuffer);
         dis.close();
      }
      catch (Exception exception) {
         ;
      }
      return length;
   }

   public static final int readResourceChunk(String path, int chunk, boolean hasHeader) {
      int length = 0;
      try {
         DataInputStream dis = new DataInputStream(app.getClass().getResourceAsStream(path));
         if(hasHeader) {
            dis.skipBytes(3);
         }
         int size;
         // Chunks are length-prefixed, and a zero length ends the list. The length of the
         // requested chunk is returned, or 0 if it is not found.
         length = size = dis.readUnsignedShort();
         int index = 0;
         while(size > 0) {
            if(index == chunk) {
               dis.readFully(dataBuffer, 0, size);
               break;
            }
            dis.skipBytes(size);
            length = size = dis.readUnsignedShort();
            index++;
         }
         dis.close();
         return length;
      }
      catch (Exception exception) {
         ;
      }
      return length;
   }
   
   public static final boolean refreshState(int presetID, int minID, int maxID, boolean onlyCheckRate, boolean recycle) 
   {
      return updateState(presetID, minID, maxID, onlyCheckRate, recycle);
   }
    
   public static final int readFully(DataInputStream dis, byte[] buffer, int offset, int length) throws Exception {
      dis.readFully(buffer, offset, length);
      return length;
   }
    
   /**
    * A call with a new preset, a new range or forceReload only resets the stage flags and counts,
    * then returns false. Repeating the same arguments advances loading. The method returns true
    * once, when every stage is done, and then clears loadStarted.
    */
   private static final boolean updateState(int presetID, int minID, int maxID, boolean onlyCheckRate, boolean recycle) 
   {
      if(isAudioBusy()) {
         // While audio is busy, progress reads 0 of 1 and nothing loads.
         loadProgress[0] = 1;
         loadProgress[1] = 0;
         return false;
      } 
      else 
      {
         long now = Clock.now();
         if(!loadStarted) {
            loadStartTime = now;
            int pendingExtras = zeroValue();
            extrasLoaded = pendingExtras == 0;
            if(!extrasLoaded) 
            {
               loadProgress[0] = pendingExtras;
               loadProgress[1] = 0;
            }
         
            loadStarted = true;
         }
      
         if(!forceReload && presetID == loadFlags && minID == rangeStart && maxID == rangeEnd) 
         {
            if(!(pagesLoaded && imagesLoaded && clipsLoaded && extrasLoaded))
            {
               // one loading step, or as many as fit in 200 ms when rate-limited
               while(continueLoading() && onlyCheckRate && Clock.now() - now < 200L) {
                  ;
               }
            
               return false;
            } 
            else if(onlyCheckRate && now - loadStartTime < 1000L) {
               return false;
            }
         
            loadStarted = false;
            return true;
         } 
         else 
         {
            forceReload = false;
            loadFlags = presetID;
            rangeStart = minID;
            rangeEnd = maxID;
            if(extrasLoaded) 
            {
               loadProgress[0] = 0;
               loadProgress[1] = 0;
            }
         
            int pendingImages = countPendingImages();
            imagesLoaded = pendingImages == 0;
            int pendingClips = countClipSlots();
            clipsLoaded = pendingClips == 0;
            int missingPages = countMissingPages();
            pagesLoaded = missingPages == 0;
            // This adds to the count rather than resetting it, so that pending extras counted at
            // start are kept when extras are not yet done.
            loadProgress[0] += pendingImages + pendingClips + missingPages;
            if(recycle) 
            {
               System.gc();
            }
         
            return false;
         }
      }
   }
    
   /**
    * Only one stage runs per call, in the order images, clips, pages, extras. The image and page
    * stages share loadStream and loadIndex, and each stage closes and nulls the stream before the
    * next one opens its own.
    */
   private static boolean continueLoading() 
   {
      if(!imagesLoaded) 
      {
         imagesLoaded = loadImages();
      } 
      else if(!clipsLoaded) 
      {
         openClipStream();
         clipsLoaded = applyState();
      } 
      else if(!pagesLoaded) {
         openPageStream();
         pagesLoaded = readPageStep();
      } 
      else if(!extrasLoaded) {
         extrasLoaded = alwaysTrue();
      } 
      else 
      {
         return false;
      }
   
      return true;
   }
   
   public static final void drawSprite(Graphics g, int spriteIndex, int x, int y) {
      drawSpriteFrame(g, spriteIndex, x, y, 0);
   }

   public static final void drawSpriteFrame(Graphics g, int spriteIndex, int x, int y, int frame) 
   {
      drawSpriteData(g, spriteIndex, spriteData[spriteIndex], x, y, frame);
   }
   
   public static final boolean hasSprite(int spriteIndex) {
      return spriteData[spriteIndex] != null;
   }

   public static final int getSpriteBase(int spriteIndex) {
      return spriteData[spriteIndex][8] & 255;
   }
   
   public static final int spriteDelay(int spriteIndex) {
      byte delay;
      // With the high bit of byte 3 set, the low seven bits count tens. Example: 0x85 gives 50 and
      // 0x05 gives 5.
      return (delay = spriteData[spriteIndex][3]) < 0?(delay & 0x7f) * 10:delay & 0x7f;
   }

   public static final int spriteArea(int spriteIndex) {
      return getSpriteBase(spriteIndex) * spriteDelay(spriteIndex);
   }

   public static final int spriteWidth(int spriteIndex) {
      int width = spriteData[spriteIndex][6] & 255;
      // A stored width of 0 means the width of frame 0's image, which must already be loaded.
      return width == 0?getSpriteImage(spriteIndex, 0).getWidth():width;
   }

   public static final int spriteHeight(int spriteIndex) {
      int height = spriteData[spriteIndex][7] & 255;
      return height == 0?getSpriteImage(spriteIndex, 0).getHeight():height;
   }
   
   public static final Image getSpriteImage(int spriteIndex, int spriteVersion) {
      int imageIndex = frameImageIndex(spriteIndex, spriteVersion);
      return images[imageIndex];
   }
   
   public static final void loadSpriteTables()
   {
      try
      {
         DataInputStream dis = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/outfits"));
         
         dis.skipBytes(3);
      
         //OUTFITS
         int nOutfits = dis.readUnsignedShort();
      
         for(int i=0; i<nOutfits; i++)
         {
            int sprite = dis.readUnsignedShort();
            int colorsLength = dis.readUnsignedShort(); 
            byte[] colors = new byte[colorsLength];
            readFully(dis, colors, 0, colorsLength);
            
            int framesLength = dis.readUnsignedShort();
         
            byte[] frames = new byte[framesLength * 2];
            readFully(dis, frames, 0, framesLength * 2);
            byte[] tempDest = new byte[4 + colorsLength + framesLength * 2];
            spriteData[sprite] = tempDest;
            
            tempDest[0] = (byte) (colorsLength >> 8);
            tempDest[1] = (byte) (colorsLength >> 0);
            System.arraycopy(colors, 0, tempDest, 2, colorsLength);
            
            tempDest[2 + colorsLength] = (byte) (framesLength >> 8);
            tempDest[3 + colorsLength] = (byte) (framesLength >> 0);
            System.arraycopy(frames, 0, tempDest, 4 + colorsLength, framesLength * 2);
         }
      
         //COLORS
         paletteCount = dis.readUnsignedShort();
         palettes = new byte[paletteCount][];
      
         for(int i=0; i<paletteCount; i++)
         {
            int dataLength = dis.readUnsignedShort() * 3;
            byte[] data = new byte[dataLength];
            readFully(dis, data, 0, dataLength);
            palettes[i] = data;
         }
         
         //IMAGES
         imageCount = dis.readUnsignedShort();
         imageHeaders = new byte[imageCount][];
         imageNeeded = new byte[imageCount];
         images = new Image[imageCount];
      
         for(int i=0; i<imageCount; i++)
         {
            byte[] data = new byte[5];
            readFully(dis, data, 0, 5);
            imageHeaders[i] = data;
         }
            
         dis.close();
      }
      catch (Exception exception)
      {
         ; 
      }
   
   }
   
   /**
    * Images used by several sprites are counted once. Unneeded images are dropped. loadIndex and
    * blockUnread are reset for loadImages.
    */
   public static final int countPendingImages() 
   {
      int pending = 0;
   
      int index;
      for(index = 0; index < imageCount; index++) 
      {
         imageNeeded[index] = 0;
      }
   
      for(index = 0; index < 288; ++index) 
      {
         if(isSpriteNeeded(index)) 
         {
            int frameCount = spriteFrameCount(index);
         
            for(int frame = 0; frame < frameCount; frame++) 
            {
               int imageIndex = frameImageIndex(index, frame);
               imageNeeded[imageIndex] = 1;
            }
         }
      }
   
      for(index = 0; index < imageCount; index++) 
      {
         if(imageNeeded[index] == 0) 
         {
            images[index] = null;
         } 
         else if(images[index] == null) 
         {
            ++pending;
         }
      }
   
      loadIndex = 0;
      blockUnread = true;
      return pending;
   }
   
   public static final boolean loadImages() 
   {
      boolean loaded;
   
      for(loaded = false; loadIndex < imageCount && !loaded; loaded = loadNextImage()) {
         ;
      }
   
      if(loadIndex == imageCount) {
         try 
         {
            loadStream.close();
         }
         catch (Exception exception) 
         {
            ;
         }
      
         loadStream = null;
      
         for(int sprite = 0; sprite < 288; ++sprite) 
         {
            int frameCount;
            if(isSpriteNeeded(sprite) && (frameCount = spriteFrameCount(sprite)) > 0) 
            {
               Image firstImage = images[frameImageIndex(sprite, 0)];
               // Byte 8 is what getSpriteBase returns, so sprite bases are only valid after this
               // pass.
               spriteData[sprite][8] = (byte)frameCountOf(spriteData[sprite], firstImage, frameCount);
            }
         }
      
         return true;
      } 
      else 
      {
         return false;
      }
   }
   
   /**
    * Consecutive images with the same key share one block of the images file. When the key changes
    * and no image read the previous block, that block is skipped so the stream stays aligned.
    * loadIndex advances even when an exception is thrown, so a failing image is passed over.
    */
   private static boolean loadNextImage() 
   {
      boolean loaded = false;
   
      try {
         if(loadStream == null) {
            loadStream = new DataInputStream(Main.app.getClass().getResourceAsStream("/qualero/images"));
            loadStream.skipBytes(5);
         }
      
         int key = imageKey(loadIndex);
         if(loadIndex != 0 && key != imageKey(loadIndex - 1)) 
         {
            bufferValid = false;
            if(blockUnread) 
            {
               int blockSize = readBlockHeader();
               loadStream.skipBytes(blockSize);
            }
         
            blockUnread = true;
         }
      
         boolean reuse = canReuseImage(key, loadIndex);
         if(imageNeeded[loadIndex] == 1 && images[loadIndex] == null) {
            blockUnread = false;
            images[loadIndex] = readImage(reuse);
            loaded = true;
         }
      } 
      catch (Exception exception) 
      {
         ;
      }
   
      loadIndex++;
      return loaded;
   }
   
   private static boolean isSpriteNeeded(int spriteIndex) 
   {
      return !hasSprite(spriteIndex)?false:(tableValue(6, spriteIndex, 0) & loadFlags) != 0 || spriteIndex >= rangeStart && spriteIndex <= rangeEnd;
   }
   
   // True when the data buffer still holds this image's block and an earlier image of that block is loaded.
   private static boolean canReuseImage(int key, int index) 
   {
      return !bufferValid?false:(index <= 0?false:(key != imageKey(index - 1)?false:(images[index - 1] != null?true:canReuseImage(key, index - 1))));
   }
   
   private static int imageKey(int index) 
   {
      byte[] header;
      return ((header = imageHeaders[index])[3] & 255) << 8 | header[4] & 255;
   }
   
   private static int spriteFrameCount(int spriteIndex) 
   {
      byte[] data;
      int colorsLength = ((data = spriteData[spriteIndex])[0] & 255) << 8 | data[1] & 255;
      return (data[colorsLength + 2] & 255) << 8 | data[colorsLength + 3] & 255;
   }
   
   private static int frameImageIndex(int spriteIndex, int spriteVersion) 
   {
      byte[] data;
      int colorsLength;
      // Sprite record layout: 2-byte colors length, the colors, 2-byte frame count, then one
      // 2-byte image index per frame. Example: with 10 color bytes, frame 1's index is at bytes 16
      // and 17.
      int pos = (colorsLength = ((data = spriteData[spriteIndex])[0] & 255) << 8 | data[1] & 255) + 4 + spriteVersion * 2 + 0;
      return (data[pos] & 255) << 8 | data[pos + 1] & 255;
   }
   
   private static int readBlockHeader() throws Exception 
   {
      blockType = loadStream.readUnsignedByte();
      // Type 2 blocks store width and height, and the payload is their product. Other types store
      // the byte count directly.
      if(blockType == 2) 
      {
         blockWidth = loadStream.readUnsignedShort();
         blockHeight = loadStream.readUnsignedShort();
         return blockWidth * blockHeight;
      } 
      else 
      {
         return loadStream.readUnsignedShort();
      }
   }
   
   private static Image readImage(boolean reuse) throws Exception 
   {
      // On reuse, the type and the block bytes are already in memory and must not be read from the
      // stream again.
      if(!reuse) 
      {
         blockType = loadStream.readUnsignedByte();
      }
   
      Image image = null;
      byte flags = imageHeaders[loadIndex][2];
      int palette;
      // The high nibble of flag byte 2 is a 1-based palette number, and 0 selects the raw path.
      // Example: flags 0x30 uses palettes[2].
      if((palette = (flags & 240) >> 4) > 0 && palette <= paletteCount) {
         image = decodeRuns(reuse, palettes[palette - 1]);
      } else {
         image = readRawImage(reuse);
      }
   
      ++loadProgress[1];
      return image;
   }
   
   private static final Image decodeRuns(boolean reuse, byte[] palette) throws Exception
   {
      if(!reuse) {
         blockLength = loadStream.readUnsignedShort();
         readFully(loadStream, dataBuffer, 0, blockLength);
         bufferValid = true;
      }
   
      for(int pos = skipChunkHeader(0); !isHeaderAt(pos); pos = writeRecord(reuse, pos, palette)) 
      {
         ;
      }
   
      return ensureBytes(dataBuffer, blockLength);
   }
   
   private static final Image readRawImage(boolean reuse) throws Exception {
      if(!reuse) {
         blockLength = loadStream.readUnsignedShort();
         readFully(loadStream, dataBuffer, 0, blockLength);
         bufferValid = true;
         patchBytes = null;
      } else if(patchBytes != null) {
         // On reuse, bytes from offset 41 are put back from patchBytes before the image is rebuilt
         // from the same buffer.
         System.arraycopy(patchBytes, 0, dataBuffer, 41, patchBytes.length);
      }
   
      return ensureBytes(dataBuffer, blockLength);
   }
}
