/*
 * Main is the MIDlet's shared static state and drawing layer: it paints a three-by-three board of
 * scrolling tiles, the framed menu and dialog screens, and the score, level bar and progress
 * panel. Nearly every painter wraps its work in a drawPacked, drawPackedAt or pushRegion call and
 * closes it with a matching popTransform, so nested calls must stay balanced or later drawing
 * lands in the wrong place. The many onX handlers pick a caption from getString by index and pass
 * it to one of a few screen painters. The per-cell result tables hold three boards of nine cells
 * each, indexed as board*9+cell.
 */
package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{
	public  static Engine	canvas;
    public  static Display   display;
    public  static Main main;
    public  static final Object lock = new Object();
    
    public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
    public static int scrollX;
    public static int scrollY;
    private static int[] stackBuf = new int[72];
    private static int stackTop;
    
    public static final Object[] slotObjects = new Object[6];
    public static final int[] slotValues = new int[6];
    public static int currentObject = -1;
    
    private static final byte[] playerFlags = new byte[6];
    
    private static boolean preferLoopA = true;
    private static boolean preferLoopB = true;
    private static int currentIndex = -1;
    
    private static Object activePlayer;
    
    private static boolean dataLoaded;
    private static boolean paused;
    private static int volumeLevel = 3;

    
    private static int savedVolume = 3;
    
    private static int RESULT_LOW = 1;
    private static int RESULT_PASS = 2;
    private static int RESULT_MISSING = 3;

    public static final String[] labelTable = new String[183];
    private static final int[] pageOffsets = new int[183];
    private static String lastString;
    
    public static final int[] boardCells = new int[91];
    
    /**
     * drawPanel reads index 0 as the total and index 1 as the progress toward it.
     */
    public static int[] counters;
    public static int flagMask;
    private static boolean drawDirty;
 

    private static boolean busy3;
    
    private static boolean iDone;
    private static boolean aDone;
    
    private static long startTime;
    private static boolean flagN;
    private static boolean dirty;
    private static byte[][] chunksA;
    private static byte[][] chunksB;
    
    private static byte[][] chunksC;
    private static int chunkIndex;
    private static Image[] images;
    private static byte[] chunkBuf;
    private static int bufPos;
    private static boolean bufFull;
    private static int bufCount;
    private static int bufLimit;
    private static int bufMark;
    private static int bufStart;
    private static byte[] byteBuf2;
    private static boolean bufReady;
    private static byte[][] chunksD;
    private static byte[][] chunksE;
    private static Font[] fonts;
    public static int focusIndex;
    private static int focusPrev;
    private static long heldKeys;
    private static long pendingReleaseKeys;
    private static long heldActions;
    private static long heldActionsNegative;
    private static long pendingReleaseActions;
    private static long pendingReleaseActionsNegative;
    private static int pressTime;
    private static int releaseTime;
    private static int frameAtPress;
    private static int gridSize;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final GameMenu[] entries;
    private static short[] lineLengths;
    private static char alignChar;
    private static int itemCount;
    private static int adlerSeed;
    private static int adlerLow;
    private static int adlerHigh;
    
    private static Thread[] threads;
    private static Image[] images2;
    
    private static int logoFrame;
    private static int logoFrameTime;
    private static boolean busy4;
    
    private static long[] longBuf;
    
    private static int[] intBuf;
    private static final Clock2 mainEngine;
    
    private static int currentState;
    
    public static StringBuffer logBuffer;
    
    public static boolean busy;
    
    public static int accumulatedFlags;
    public static boolean active;
    public static boolean[] stateFlags;
    public static int count;
    public static short[] soundIds;
    public static int[] eventKeys;
    public static int actionCount;
    public static int colorA;
    public static int colorB;
    public static int headerState;
    public static boolean flagA;
    public static int currentWaypoint;
    /**
     * Drawn by drawScore as decimal digits, right-aligned.
     */
    public static int bestScore;
    /**
     * drawLevelBar turns this into eight segments of 16 units each, so values of 128 and up show a
     * full bar.
     */
    public static int drainCount;
    /**
     * The code checks the values 1 and 2; mode 1 reads results from bonusTable, and every other
     * mode reads them from bonusTimes.
     */
    public static int gameMode;
    /**
     * Selects one of the three boards (0 to 2) in the cell tables and the caption
     * getString(79+boardType); 0 turns off the particles and 2 switches them to single white
     * pixels.
     */
    public static int boardType;
    public static int bestTime;
    public static int bestScore2;
    public static int bestValue;
    public static String bestText;
    /**
     * Each entry packs a particle position, x in the high 16 bits and y in the low 16; 0 means not
     * yet seeded, and animateRange then replaces it with a random value.
     */
    public static int[] cellSeeds;

    
    public static int iconK;
    public static int boxF;
    public static int boxH;
    public static int boxI;
    public static int boxJ;
    public static String labelB;
    public static boolean labelFlag;
    /**
     * Horizontal offset added to every cell's column position on the board.
     */
    public static int boardOffsetX;
    /**
     * Selected board cell, kept in 0..8 by the select methods; row is cursorIndex/3 and column is
     * cursorIndex%3.
     */
    public static int cursorIndex;
    /**
     * These three arrays are per cell: the tile image, a Graphics used by stepTile to draw terrain
     * into that tile, and a scroll counter whose value mod 46 is the horizontal shift.
     */
    public static Image[] frameImages;
    public static Graphics[] frameGraphics;
    public static int[] frameIds;
    public static boolean frameFlagA;
    public static boolean frameFlagB;
    /**
     * Last getValue() result seen by updateScreen; a change forces a full redraw.
     */
    public int instanceIndex;
    /**
     * When set, updateScreen paints the scrollable list one extra time and clears the flag.
     */
    public static boolean instanceFlag;
    /**
     * The five bonus arrays hold 27 entries, three boards of nine cells, addressed as
     * board*9+cell; bonusTable holds -1 for a cell with no result.
     */
    public static final int[] bonusTable;
    public static final int[] bonusTimes;
    public static final boolean[] bonusFlagsA;
    public static final boolean[] bonusFlagsB;
    public static final int[] bonusScores;
    
    public static int codeA;
    public static int codeB;
	
	
	
	/**
	 * Paints all nine cells. Each cell is placed at column idx%3*65+boardOffsetX and row idx/3*55,
	 * so idx 5 lands at x 130+boardOffsetX, y 55. The highlight goes only on the cursor cell, and
	 * only when highlight is true.
	 */
	public static final void drawBoard(boolean highlight) {
		Graphics g = graphics;
		drawWrappedText(getBoardCaption());
        
        for (int idx = 0; idx < 9; idx++)
        {
        	drawPackedAt(6192771614441527L, idx%3*65+boardOffsetX, idx/3*55);
            drawPacked(7881634358362158L);
        	boolean b = !isCellBlocked(boardType, idx);
        	popTransformSave(g);
        	
            // The five clip bands trim the tile's corners: the top and bottom rows are inset by 3
            // pixels on each side and the rows next to them by 1, while the middle band covers the
            // full width.
            intersectClip(g, 3, 0, screenWidth-3-3, 1);
            // Two copies 46 pixels apart make the tile wrap as it scrolls; frameIds 50 gives a
            // shift of 4, so the copies land at x 42 and -4.
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 1, 1, screenWidth-1-1, 1);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 0, 2, screenWidth, screenHeight-2-3);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            // Particles are drawn only for even cells, inside the middle clip band and without
            // moving them; idx 4 draws seeds 6 to 8, so cellSeeds must hold at least 15 entries.
            if( idx % 2 == 0 && b)
                animateRange(idx/2*3, idx/2*3+3, false);
            
            restoreClip(g);
            intersectClip(g, 1, screenHeight-3, screenWidth-2, 1);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            intersectClip(g, 3, screenHeight-2, screenWidth-6, 1);
            g.drawImage(frameImages[idx], 46 - frameIds[idx]%46, 0, 0);
            g.drawImage(frameImages[idx], 0 - frameIds[idx]%46, 0, 0);
            restoreClip(g);
            
            drawCursor(b, idx);
            
            {
            	// The first pop closes drawPacked and the second closes drawPackedAt, so the
            	// highlight is drawn in the cell's positioned frame.
            	popTransform();
                if (idx == cursorIndex && highlight)
                	drawHighlight(g);
            }
            popTransform();
        }
	}
	public static final void drawHighlight(Graphics g) {
		drawPacked(6192771613917236L);
        drawFrame(g, 14, screenWidth/2, screenHeight/2);
        popTransform();
	}
	/**
	 * Draws frame 12 centred on the cell: variant 0 on a blocked cell; in mode 1 on a cell with a
	 * recorded result, variant 2 if the result reached the target and variant 1 otherwise. Other
	 * cells get nothing.
	 */
	public static final void drawCursor(boolean b, int idx) {
		if( !b )
		{
            drawPacked(16326008211505166L);
            drawFrameAt(graphics, 12, screenWidth/2, screenHeight/2, 0);
        	popTransform();
            return;
		}
		int k;
        Graphics g = graphics;
        if( b && gameMode == 1 && (k = getCellResult(boardType, idx)) >= 0 )
        {
        	drawPacked(16326008211505166L);
            // Replaces the result just stored in k with the variant to draw.
            k = getCellTarget(boardType, idx) <= getCellResult(boardType, idx) ? 2 : 1;
            drawFrameAt(g, 12, screenWidth/2, screenHeight/2, k);
            
        	popTransform();
        }
	}
	
	/**
	 * Draws, and when b is true also moves, the particles whose seeds lie in
	 * cellSeeds[start..end).
	 */
	public static void animateRange(int start, int end, boolean b ) {
        if( boardType == 0 )
            return;
        Graphics g = graphics;
        boolean sn = boardType == 2;
        g.setColor(sn?16777215:10070766);
        int r, r2 = Clock2.nextRandom(), index = 0;
        for (int i = start; i < end; i++)
        {
            r = cellSeeds[i];
            if( r == 0 )
            	r = Clock2.nextRandom();
                
            // move the point, packed as x in the high half and y in the low half
            if( b )
            {
                // index stays in 0..31 through the & 31, so it can be used as a shift count when
                // building mix.
                index = index + (r2 & 3) + (r & 3) & 31;
                int mix = r2 ^ (r2 << index);
                if( sn )
                    r = r + ((mix >> 3) % 2 + 1) - (absValue(mix % 3) << 16);
                else
                    r = r + (8 + (mix & 7)) - (mix & 0x70000);
            }
            // wrap both coordinates into the 46 pixel tile
            int x = (r >> 16) % 46;
            // Java's % can give a negative result, so -3 is moved to 43 to keep the point inside
            // 0..45.
            if( x < 0 ) x = 46 + x;
            int y = (r & 0xffff) % 46;
            if( y < 0 ) y = 46 + y;
            if( sn )
            	fillRectangle(g, x, y, 1, 1);
            else
            	drawLine(g, x, y, x-1, y+1);
            // The moved or newly seeded value is stored back, so a zero seed is replaced at most
            // once unless the random value is itself zero.
            cellSeeds[i] = r;
        }
	}

	/**
	 * Scrolls the cursor cell by one step. A blocked cell never scrolls, and a set frameFlagB
	 * swallows exactly one step.
	 */
	public static void stepTile() {
        if( isCellBlocked(boardType, cursorIndex) )
            return;
        if( !frameFlagB )
        {
        	advanceCell(boardType, cursorIndex);
            // Terrain is drawn into the tile's own image at column frameIds%46 before the counter
            // advances, so the next display shift shows the freshly drawn column.
            drawTerrain(frameGraphics[cursorIndex], frameIds[cursorIndex]*2, frameIds[cursorIndex]%46, 46);
            frameIds[cursorIndex]++;
        }
        else
            frameFlagB = false;
	}
	
	/**
	 * Cheaper version of drawBoard for the cursor cell alone: no clip bands, and its particles
	 * move as they are drawn.
	 */
	public static void drawSelection(boolean b) {
		Graphics g = graphics;
		
        drawPackedAt(6192771614441527L, cursorIndex%3*65+boardOffsetX, cursorIndex/3*55);
        drawPacked(7881634358362158L);
    	
        boolean b3 = !isCellBlocked(boardType, cursorIndex);
        
        g.drawImage(frameImages[cursorIndex], 46 - frameIds[cursorIndex]%46, 0, 0);

        g.drawImage(frameImages[cursorIndex], 0 - frameIds[cursorIndex]%46, 0, 0);
        if( cursorIndex % 2 == 0 && b3)
            animateRange(cursorIndex/2*3, cursorIndex/2*3+3, true);
        drawCursor(b3, cursorIndex);
        
        {
        	popTransform();
            if (b)
            	drawHighlight(g);
        }
        
        popTransform();
	}
	
	public static void selectPrevTile() {
		// The four select methods wrap around the grid; up from cell 1 gives -2, which becomes 7,
		// the bottom of the same column.
		cursorIndex = cursorIndex == 0 ? 8 : cursorIndex - 1;
	}
	
	public static void selectNextTile() {
		cursorIndex = cursorIndex == 8 ? 0 : cursorIndex + 1;
	}
	
	public static void selectUpTile() {
		cursorIndex -= 3;
        cursorIndex = cursorIndex < 0 ? cursorIndex+9:cursorIndex;
	}
	
	public static void selectDownTile() {
		cursorIndex += 3;
        cursorIndex = cursorIndex >= 9 ? cursorIndex-9:cursorIndex;
	}
	
	
	public static boolean isCurrentFilled() {
		return isCellBlocked(boardType, cursorIndex);
	}
	/**
	 * In mode 1, a cell that already has a result (>= 0) cannot be moved on; in every other mode
	 * any cell can.
	 */
	public static boolean canCurrentMove() {
		if( gameMode == 1 ) {
			int k = getCellResult(boardType, cursorIndex);
			if( k >= 0 )
				return false;
			else
				return true;
        }
        else
            return true;
	}
	
	
	
	public static final void drawTitleBox()
	{
		drawPacked(30681111765450765L);
		drawTitleFrame();
		popTransform();
	}
	/**
	 * Draws the same diagonal edge three times, each layer inset further: black, then white, then
	 * a fill colour, building a layered border. drawMenuFrame does the same with the top
	 * diagonals.
	 */
	public static final void drawTitleFrame()
	{
		drawBottomDiagonals(0);
		pushRegion(2, 2, screenWidth - 4, screenHeight - 2 - 1);
		drawBottomDiagonals(16777215);
		popTransform();
        pushRegion(4, 3, screenWidth - 8, screenHeight-3-2);
        drawBottomDiagonals(16681524);
        popTransform();
	}
	public static final void drawMenuBox()
	{
		drawPacked(30681992233746445L);
		drawMenuFrame();
		popTransform();
	}
	public static final void drawMenuFrame()
	{
		drawTopDiagonals(0);
		pushRegion(2, 1, screenWidth - 4, screenHeight - 2 - 1);
		drawTopDiagonals(16777215);
		popTransform();
        pushRegion(4, 2, screenWidth - 8, screenHeight-3-2);
        drawTopDiagonals(16681524);
        popTransform();
	}
	
	public static final void drawTitleSmall()
	{
		drawPacked(30680978621464589L);
		drawTitleFrame();
		popTransform();
	}
	public static final void drawMenuSmall()
	{
		drawPacked(30681992233746445L);
		drawMenuFrame();
		popTransform();
	}
	
	/**
	 * With b set, draws a header bar split at half the height; without it, the area is filled with
	 * one solid colour.
	 */
	public static final void drawFooter(boolean b)
	{
		if( b )
			drawHeaderBar(5402497, 861251, (screenHeight>>1), b);
		else
			setFillColor(861251);
	}
	
	public static final void drawDivider()
	{
		drawPacked(15728647L);
	      setFillColor(861251);
	      popTransform();
	      // Two bands of three one-pixel lines; the second band uses the colours in reverse order
	      // so that it mirrors the first.
	      drawPacked(25785532419L);
	      Graphics g = graphics;
	      g.setColor(397342);
	      drawLine(g, 0, 0, screenWidth, 0);
	      g.setColor(16645111);
	      drawLine(g, 0, 1, screenWidth, 1);
	      g.setColor(11384514);
	      drawLine(g, 0, 2, screenWidth, 2);
	      popTransform();
	      drawPacked(1275621015555L);
	      g = graphics;
	      g.setColor(11384514);
	      drawLine(g, 0, 0, screenWidth, 0);
	      g.setColor(16645111);
	      drawLine(g, 0, 1, screenWidth, 1);
	      g.setColor(397342);
	      drawLine(g, 0, 2, screenWidth, 2);
	      popTransform();
	}
	
	public static final void drawOverlay2()
	{
		drawPacked(16607891221184630L);
		drawFrameAt(graphics, 10, screenWidth, screenHeight, 0);
	    popTransform();
	}
	
	
	
    public static final void drawDiagonals()
    {
      drawPacked(63333192610807816L);
      Graphics g = graphics;
      g.setColor(16777215);
      // Each row starts one pixel further right and is two pixels shorter. At width 10 the rows
      // span 0..9, 1..8, 2..7 and so on, which draws a centred triangle that ends once the length
      // goes negative.
      for (int y = 0, x = screenWidth - 1; x >= 0; x -= 2, y += 1){
    	  drawLine(g, y, y, y + x, y);
      }
      popTransform();
    }
    public static final void drawCenteredText(String s)
    {
      Graphics g = graphics;
      // With no text, frame 0 is drawn at a fixed y of 47 in place of a caption.
      if (s == null)
      {
        drawFrame(g, 0, screenWidth / 2, 47);
        return;
      }
      drawPacked(38670434324L);
      s.equals(getString(-1));
      drawTextBlock(g, 0, 0, screenWidth, screenHeight, s, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
      popTransform();
    }
    
    public static final void drawWrappedText(String s)
    {
      if (s == null) {
        return;
      }
      drawPacked(141749649424L);
      drawTextBlock(graphics, 0, 0, screenWidth, screenHeight, s, 1, 1, Graphics.VCENTER | Graphics.HCENTER);
      popTransform();
    }
	
	/**
	 * Draws p1 dots in variant 2 and then p2 in variant 1, 16 pixels apart and centred. With a
	 * width of 240 and 5 dots, k is 80 and m is 86, so the dots sit at 88, 104, 120, 136 and 152.
	 */
	public static final void drawDots(int p1, int p2)
	{
	      int i = 0;
	      int j = p1 + p2;
	      int k = 16 * j;
	      drawPacked(141749649424L);
	      int m = screenWidth / 2 - k / 2 + 6;
	      int n = m + 2;
	      while (i < p1)
	      {
	        drawFrameAt(graphics, 12, n, screenHeight / 2, 2);
	        n += 16;
	        i += 1;
	      }
	      i = 0;
	      while (i < p2)
	      {
	        drawFrameAt(graphics, 12, n, screenHeight / 2, 1);
	        n += 16;
	        i += 1;
	      }
	      popTransform();
	    }

	public static final void drawStatus(boolean showScore, boolean showExtra)
	{
		if( showScore )
		{
			drawScore();
			drawLevelBar();
		}
		// The best text shows only in mode 2, only when a best value exists and only if the caller
		// asks for it.
		if(gameMode == 2 && showExtra && bestValue > 0 )
            drawTextAt(1, bestText, 238, 27, 24);
	}
	
	public static final void drawScore() {
		drawPacked(39969463879073809L);
		int n = bestScore;
		int x = screenWidth, num = 5;
		// A do-while, so a score of 0 still draws one digit. Each digit is picked by moving frame
		// 5 up by digit*17, so 307 draws 7, 0 and 3 at 13, 26 and 39 pixels in from the right
		// edge.
		do{
			x -= 13;
			drawFrame(graphics, num, x, 0-n%10*17);
		}while((n /= 10) > 0);
		popTransform();
	}
	
	public static final void drawLevelBar()
	{
		drawPacked(562967139778577L);
	    Graphics g = graphics;
	    // times counts the full 16-unit segments. The partial segment is clipped from y1 down, so
	    // it fills from the bottom: drainCount 40 gives times 2, y1 = 17-8*17/16 = 9, and a
	    // half-height fill at x 20.
	    int times = drainCount / 16;
	    int x = 0;
	    for( int i=0; i<8; i++)
      {
		    
		    drawFrameAt(g, 26, x, 0, i < times ? 1 : 0);
        x += 10;
      }
      int y1 = 17 - (drainCount - times * 16) * 17 / 16;
      intersectClip(g, 0, y1, 99, 17);
      drawFrameAt(g, 26, times*10, 0, 1);
      popTransform();
	}
	
	public static final void drawMessage(String s)
	{
		// Two nested transforms, so two pops follow.
		drawPacked(1689150522917066L);
		drawFrameOutline();
		drawPacked(3378073396838573L);
		drawTextBlock(graphics, 0, 0, screenWidth, screenHeight, s, 0, 1, Graphics.TOP | Graphics.HCENTER);
		popTransform();
		popTransform();
	}
	
	public static final void showBlank()
	{
	    drawPacked(15728660L);
	    setFillColor(0);
	    popTransform();
	    drawHeader(0);
	}

	public static final void drawHeader(int c)
	{
		drawInfo(true, c);
	}
	
	/**
	 * When p is true the area is filled with colour c first; the left and right soft-key labels
	 * are then drawn in an inner frame.
	 */
	public static final void drawInfo(boolean p, int c)
	{
		drawPacked(1288505917460L);
		if( p )
			setFillColor(c);
		drawPacked(282763482497044L);
		String left = getLeftSoftKeyText();
		String right = getRightSoftKeyText();
		drawText(0, left, 6);
		drawText(0, right, 10);
		popTransform();
		popTransform();
	}
	
	public static final void drawPanel(String s)
	{
	    Graphics g = graphics;
		if( s != null )
		{
			drawPacked(13511395892002830L);
		    drawText(1, s, 3);
		    popTransform();
		}
	    drawPacked(13511481791348758L);
	    setFillColor(0);
	    g.setColor(12803344);
	    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
	    
	    // Progress runs twice as fast through the first half: k2 = 2*i up to i = x/2 and x/2+i
	    // after that, against m = 1.5*x. A total of 0 gives k2 0 and m 1, which avoids dividing by
	    // zero.
	    int x = counters[0];
	    int i = counters[1];
	    int k2, m;
	    if( x == 0 )
	    {
	    	k2 = 0; m = 1;
	    }
	    else
	    {
		    if( i <= x / 2 )
		    	k2 = 2 * i;
		    else
		    	k2 = x / 2 + i;
		    m = x * 3 / 2;
	    }
	    
	    // The bar always keeps a minimum width of screenWidth/16. With width 160, total 10 and
	    // progress 5: 10 + 146*10/15 = 107.
	    int n = screenWidth / 16 + (screenWidth - 4 - screenWidth / 16) * minOf(k2, m) / m; 
	    
	    g.setColor(16419383);
	    fillRectangle(g, 2, 2, n, screenHeight - 4);
	    popTransform();
	}
	
	public final void updateScreen(String p1, String p2, boolean p3, boolean p4)
	{
		// A full redraw happens only on input or when getValue() has changed since the last one;
		// the new value is then saved so that the next call can compare against it.
		if( hasInput() || instanceIndex != getValue() )
		{
			drawScreen(p1, p3, p4);
			drawWrappedText(p2);
			instanceIndex = getValue();
			paintScrollableList();
		}
		if( instanceFlag )
		{
			paintScrollableList();
			instanceFlag = false;
		}
	}
	/**
	 * Painting order matters: the background comes first, then the optional overlay, the divider
	 * and the caption, and the soft keys last. The soft-key area is filled only when no overlay is
	 * shown.
	 */
	public static void drawScreen(String s, boolean p3, boolean p4)
	{
		drawFooter(p4);
		if( p3 )
			drawOverlay2();
		drawDivider();
		drawCenteredText(s);
		drawInfo(!p3, 861251);
	}

	public final void maybeDrawScreen(String s, boolean p3, boolean p4)
	{
		if( hasInput() )
			drawScreen(s, p3, p4);
	}
	
	public final void maybeDrawWithBar(String p1, String p2, boolean p3, boolean p4)
	{
		if( hasInput() )
		{
			drawScreen(p1, p3, p4);
			drawWrappedText(p2);
			paintMainScreen();
		}
	}
	
	/**
	 * On input the whole board is repainted; otherwise only the cursor cell is redrawn and
	 * animated.
	 */
	public final void showMenu()
	{
		if( hasInput() )
		{
			drawScreen(getString(79+boardType), false, true);
			drawBoard(true);
		}
		else
			drawSelection(true);
	}
	public static void showDialog(String s)
	{
		if( hasInput() )
		{
		    drawFooter(false);
		    drawText(1, s, 3);
		    drawDivider();
		    drawHeader(861251);
		}
	}
	
	public final void showPrompt(String p1, String s, boolean p3, boolean p4)
	{
		if( hasInput() )
			drawScreen(p1, p3, p4);
		drawMessage(s);
	}
	
	
	public static void showAlert(String s)
	{
		if( hasInput() )
			drawHeader(0);
		drawMessage(s);
	}
	
	public static void drawEndScreen(boolean p1)
	{
		drawFooter(p1);
		drawDivider();
	}
	
	public static void showNotice(String s) {
		if( hasInput() )
		{
			setFillColor(861251);
		    drawDivider();
			}
	    drawPanel(s);
	}
	
	public static void drawFinalScore(boolean highScore) {
		
		
		renderFrame(0);
		drawStatus(true, highScore);
		drawDiagonals();
	}
	
	public static void startGame4() {
		drawGameScreen(gameMode != 1, false);
		drawStatus(true, true);
	}
	
	public static void resumeGame3() {
		flagA = false;
		drawGameScreen(true, false);
		drawStatus(true, true);
	}
	public static void openHelp() {
		drawPacked(15728960L);
        renderFrame(0);
        popTransform();
        showBlank();
    }
    
	public static void openOptions2() {
		if( hasInput() )
		{
            drawPacked(15728960L);
	        setFillColor(4090504);
	        drawText(0, getString(18), 3);
            popTransform();
            showBlank();
		}
	}
	
    /**
     * Each handler below only picks a caption by getString index and hands it to one of the screen
     * painters above.
     */
    public final void onNoAction() { showNotice(null); }
    public final void onOptionA() { showNotice(getString(3)); }
    public final void onOptionB() { showNotice(getString(1)); }
    public final void onOptionC() { showAlert(getString(31)); }
    public final void onResetAction() { openHelp(); }
    public final void onHelpAction() { openOptions2(); }
    public final void onOptionD() { showNotice(getString(1)); }
    public final void onLevelAction() { updateScreen(getString(79+boardType), null, false, false); }
    public final void onStartAction() { updateScreen(getString(0), null, false, false); }
    public final void onPlayAction() { maybeDrawWithBar(getString(79+boardType), null, false, false); }
    public final void onInfoAction() { maybeDrawWithBar(getString(94), null, false, false); }
    public final void onResetAlt() { openHelp(); }
    public final void onHelpAlt() { openOptions2(); }
    
    public final void onScoreAction() { maybeDrawWithBar(getString(95), null, false, false); }
    
    /**
     * Turns the board's filled-cell count into 0 to 5 filled dots, using the same steps as
     * scoreForCount; 6 filled cells give 3 filled dots and 2 empty ones.
     */
    public final void onStatsAction() {
      maybeDrawWithBar(getString(79+boardType), null, false, false);
      if (hasInput())
      {
        int a = countFilledColumns(boardType);
        int j = 0;
               if(a >= 9) j = 5;
        else if(a >= 7) j = 4;
        else if(a >= 5) j = 3;
        else if(a >= 3) j = 2;
        else if(a >= 1) j = 1;
        drawDots(j, 5 - j);
      }
    }
    public final void onCloseAction() { drawFinalScore(false); }
    public final void onOptionE() { showNotice(getString(2)); }
    public final void onOptionF() { showNotice(getString(2)); }
    public final void onOptionG() { showNotice(getString(1)); }
    public final void onOptionH() { showNotice(getString(1)); }
    public final void onOptionI() { showNotice(getString(1)); }
    
    public final void onOptionJ() { showNotice(getString(1)); }
    
    public final void onContinue() { updateScreen(null, null, true, true); }
    public final void onBack() { showMenu(); }
    /**
     * The caption depends on gameMode: 1 and 2 each have their own string, and every other mode
     * uses string 77.
     */
    public final void onLevelSelect() {
    String s = null;
    if( gameMode == 1 )
      s = getString(95);
    else if( gameMode == 2 )
    	s = getString(78);
    else
    	s = getString(77);
    updateScreen(s, null, false, true);
    }
    public final void onNextAction() { updateScreen(getString(62), null, true, true); }
    public final void onQuitAction() { updateScreen(getString(4), null, true, true); }
    public final void onSaveAction() { updateScreen(getString(6), null, true, true); }
    public final void onLoadAction() { showPrompt(null, getString(29), true, true); }
    public final void onSoundAction() { showPrompt(getString(0), getString(30), false, false); }
    public final void onVibrateAction() { showPrompt(getString(0), getString(39), false, false); }
    public final void onExitAction() { showPrompt(getString(62), getString(38), false, true); }
    public final void onPauseAction() { drawEndScreen(false); }
    public final void onResumeAction() { drawEndScreen(false); }
    public final void onRestartAction() { showDialog(getString(27)); }
    public final void onMenuAction() { showNotice(getString(2)); }
    
    public final void onTutorialAction() { maybeDrawScreen(getString(28), true, true); }
    public final void onTutorialAlt() { maybeDrawWithBar(getString(28), null, true, true); }
    public final void onAboutAction() { maybeDrawScreen(getString(66), true, true); }
    public final void onAboutAlt() { maybeDrawWithBar(getString(66), getCachedLabel(), true, true); }
    public final void onCreditsAction() { maybeDrawScreen(getString(5), true, true); }
    public final void onCreditsAlt() { maybeDrawWithBar(getString(5), null, true, true); }
    public final void onBackAction() { showMenu(); }
    public final void onSettingsAction() { showPrompt(getString(4), getString(32), true, true); }
    public final void onRankAction() { showAlert(getString(33)); }
    public final void onOptionK() { showNotice(getString(3)); }
    public final void onOptionL() { drawEndScreen(false); }
    public final void onOptionM() { showNotice(getString(1)); }
    public final void onOptionN() { showNotice(getString(1)); }
    public final void onOptionO() { drawFinalScore(true); }
    public final void onOptionP() { startGame4(); }
    public final void onOptionQ() { resumeGame3(); }
    public static void onModeA() { drawGameScreen(false, false); }
    public static void onModeB() { drawGameScreen(true, false); }
    public static void onModeC() { drawGameScreen(true, false); }
    public static void onModeD() { drawGameScreen(false, true); }
    public static void onModeE() { drawGameScreen(false, true); }
    public static void onModeF() { drawGameScreen(false, true); }
    /**
     * Sets flagA before drawing; resumeGame3 clears it before its own draw.
     */
    public static void onModeG() { flagA = true; drawGameScreen(true, false); }
    public final void onSelectA() { showPrompt(getString(79+boardType), getString(34), false, true); }
    public final void onSelectB() { String s;
                   if( gameMode == 1 ) { s = getString(35); }
    else  { s = getString(36); }
    showPrompt(getString(79+boardType), s, false, true);}
    public final void onSelectC() { showPrompt(getString(79+boardType), getString(37), false, true); }
    
    /**
     * Clears the times and marks for all 27 cells of the three boards.
     */
    public static final void resetCellTargets()
    {
      for (int i = 0; i < 27; i++)
      {
    	bonusTimes[i] = 0;
    	bonusFlagsB[i] = false;
      }
    }
    
    /**
     * Clears results to -1 (no result), unlocks every cell and zeroes the counts, then resets
     * bestTime to 0 and bestScore2 to 2.
     */
    public static final void resetCells()
    {
      int i = 0;
      for (; i < 27; i++)
      {
    	bonusTable[i] = -1;
    	bonusFlagsA[i] = false;
    	bonusScores[i] = 0;
      }
      bestTime = 0;
      bestScore2 = 2;
    }
    
    /**
     * col is the board (0 to 2) and pos the cell (0 to 8). The table read depends on the current
     * gameMode: mode 1 uses bonusTable, other modes use bonusTimes.
     */
    public static final int getCellResult(int col, int pos)
    {
      int rowOffset = col * 9 + pos;
      return gameMode == 1 ? bonusTable[rowOffset] : bonusTimes[rowOffset];
    }
    
    public static final int getCellCount(int col, int pos)
    {
      return bonusScores[col * 9 + pos];
    }
    
    
    
    /**
     * Counts the cells whose bonusTable result has reached the cell's target. It always reads
     * bonusTable, whatever gameMode is.
     */
    public static final int countFilledColumns(int col)
    {
      int i = 0;
      int offset = col * 9;
      for (int l = 0; l < 9; l++)
        if (getCellTarget(col, l) <= bonusTable[offset + l])
          i++;
      return i;
    }
    
    
    
    /**
     * Sums the star score of each of the three boards, so the result lies between 0 and 15.
     */
    public static final int totalFilledScore()
    {
      int a1 = countFilledColumns(0);
      int a2 = countFilledColumns(1);
      int a3 = countFilledColumns(2);
      return scoreForCount(a1) + scoreForCount(a2) + scoreForCount(a3);
    }
    
    
    /**
     * Maps a filled count to stars: 0 gives 0, 1 to 2 give 1, 3 to 4 give 2, 5 to 6 give 3, 7 to 8
     * give 4, and 9 gives 5.
     */
    public static final int scoreForCount(int filled)
    {
      int i = 0;
           if (filled >= 9) i = 5;
      else if (filled >= 7) i = 4;
      else if (filled >= 5) i = 3;
      else if (filled >= 3) i = 2;
      else if (filled >= 1) i = 1;
      return i;
    }
    
    
    /**
     * Chooses the table by the mode argument rather than by gameMode, in the same way
     * getCellResult chooses; row is the board and col the cell.
     */
    public static final void setCellValue(int mode, int row, int col, int value)
    {
      int flatIndex = row * 9 + col;
      if (mode == 1) {
        bonusTable[flatIndex] = value;
      } else {
        bonusTimes[flatIndex] = value;
      }
    }
    
    /**
     * These setters use the same board*9+cell index, so row must be 0 to 2 and col 0 to 8 to stay
     * within the 27 entries the reset loops cover.
     */
    public static final void setCellLocked(int row, int col, boolean locked)
    {
      int i = row * 9 + col;
      bonusFlagsA[i] = locked;
    }
    
    public static final void setCellMarked(int row, int col, boolean marked)
    {
      int i = row * 9 + col;
      bonusFlagsB[i] = marked;
    }
    
    public static final boolean isCellMarked(int row, int col)
    {
      int index = row * 9 + col;
      return bonusFlagsB[index];
    }
    
    public static final void setCellCount(int row, int col, int val)
    {
      int index = row * 9 + col;
      bonusScores[index] = val;
    }
}
