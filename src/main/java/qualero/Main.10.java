package qualero;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.Cell;
import unnamed.Clock;

public class Main extends MIDlet implements PlayerListener, Runnable
{

    public static int frameRate = 60;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static final int[] clipDataOffsets = new int[11];
    private boolean isTimed;
    public static final byte[] packedData;
    public static DataInputStream input;
    public static int[] colorIndex;
    public String label;
    public static int cellCount;
    public static int mapWidth;
    public static int mapHeight;
    public static final Clock clock;
    public static int elapsedSeconds;
    public static int centerY;
    public static byte flagByte;
    public static int bestStreak;
    public static int colCount;
    public static int bonusTimer;
    public static int cameraX;
    public static int cameraY;
    public static int tempo;
    public static int ammo;
    public static int firstCol;
    public static int frameIndex;
    public static int firstRow;
    public static int cursorBottom;
    public static int dragX;
    public static int dragY;
    public static int tileSize;
    public static int fadeTarget;
    public static int animStep;
    public static int bonusCount2;
    private static int tickCounter;

    public static final void drawHeaderBar(boolean minimal, boolean showCaption)
    {
        Graphics g = graphics;
        if(!minimal)
        {
            apertureBegin(566951411723L);
            fillScreen(0);
            popTransform();
            apertureBegin(566943547395L);
            drawGradient(false, 0, 14191889);
            popTransform();
            apertureBegin(33777564148826115L);
            drawGradient(false, 14191889, 0);
            popTransform();
            apertureBegin(592713351171L);
            drawGradient(false, 0, 14191889);
            popTransform();
            apertureBegin(33777589918629891L);
            drawGradient(false, 14191889, 0);
            popTransform();
            apertureBegin(566951411723L);
            g.setColor(5584904);
            fillRect(graphics, 0, 9, screenWidth, 1);
            g.setColor(4073993);
            fillRect(graphics, 0, 10, screenWidth, 1);
            popTransform();
        } else
        {
            apertureBegin(566951411723L);
            g.setColor(0);
            fillRect(graphics, 0, 3, screenWidth, 3);
        }
        // Sweeping highlight that crosses the bar once per second
        int phase = frameTime() % 1000;
        // The sweep runs from -40 to about screenWidth, so it starts and ends off the bar. With
        // screenWidth 240 it spans 280 px: phase 0 gives -40, 500 gives 100 and 999 gives 239.
        int sweepX = -40 + (screenWidth + 20 + 20) * phase / 1000;
        apertureBeginAt(579821895683L, sweepX, 0);
        drawGradient(false, 0, 16777215);
        popTransform();
        apertureBeginAt(5630079356108803L, sweepX, 0);
        drawGradient(false, 16777215, 0);
        popTransform();
        if(showCaption)
        {
            apertureBegin(635670888467L);
            drawText(1, getString(213), 33);
            popTransform();
        }
    }

    public static final int makeArgb(int rgb, int alpha, int extraBits)
    {
        // The shift binds before the OR, so alpha fills the top byte. Any rgb or extraBits set
        // above bit 23 merge into it.
        return rgb | alpha << 24 | extraBits;
    }

    public static final void fillScreen(int color)
    {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    public static final void updateViewport()
    {
        long position = cursorPosition();
        tempo = toTiles(fixedWhole(position));
        ammo = toTiles(fixedFraction(position));
        // 118 and 135 are half of the 236 x 271 view (271 / 2 rounded down), which keeps the focus
        // centred.
        cameraX = tempo - 118;
        cameraY = ammo - 135;
        // Division truncates toward zero, so any camera position from -31 to 31 gives row or
        // column 0.
        firstRow = cameraY / 32;
        cursorBottom = advanceByWidth(firstRow, cameraY, 271);
        firstCol = cameraX / 32;
        frameIndex = advanceByWidth(firstCol, cameraX, 236);
    }

    public static final void renderMap(boolean withSprites)
    {
        // Last frame's particle total has to be saved before the reset and before anything below
        // calls addParticles, which reads it for throttling.
        bonusCount2 = animStep;
        animStep = 0;
        updateViewport();
        paintView();
        apertureBegin(563065933005071L);
        drawGround();
        // The translate is undone before popTransform so later drawing is back in screen
        // coordinates.
        graphics.translate(-cameraX, -cameraY);
        if(withSprites)
            updateSprites();
        drawTileLayers();
        drawSelectedLabel();
        drawMarkers();
        graphics.translate(cameraX, cameraY);
        popTransform();
    }

    private static final void drawTileLayers()
    {
        tileSize = 40;
        fadeTarget = tileSize >> 1;
        // The offset scales the focus from 32 px map units to this layer's tile size. Tempo 320
        // gives 400 - 320 = 80 on the 40 px layer and 480 - 320 = 160 on the 48 px layer, so the
        // larger layer shifts further.
        dragY = ammo * tileSize / 32 - ammo;
        dragX = tempo * tileSize / 32 - tempo;
        // tileSize, fadeTarget, dragX and dragY are shared statics that the drawing code reads.
        // They must be set before each layer is drawn.
        drawTileLayer(true);
        tileSize = 48;
        fadeTarget = tileSize >> 1;
        dragY = ammo * tileSize / 32 - ammo;
        dragX = tempo * tileSize / 32 - tempo;
        drawTileLayer(false);
    }

    private static final void drawGround()
    {
        Graphics g;
        (g = graphics).setColor(10070715);
        for(int speck = 0; speck < 2; speck++)
        {
            int x = randomInt(236);
            int y = randomInt(271);
            int frame = nextRandom(3);
            byte value;
            // Specks fall only on cells whose value is outside 3..9. The screen point is mapped
            // back to a 32 px cell through the camera.
            if(((value = getCellValue((cameraX + x) / 32, (cameraY + y) / 32)) < 3 || value > 8) && value != 9)
                drawSpriteFrame(g, 147, x, y, frame);
        }

    }

    private static final void updateSprites()
    {
        for(Cell cell = firstCell(); cell != null; cell = cell.next())
            if(cell.active)
                cell.update();

    }

    public static final void addParticles(int count, int x, int y, int spread)
    {
        animStep += count;
        int peak;
        // peak counts both last frame's total and this frame's running total, so bursts are
        // thinned once more than 10 are asked for. For example, 3 requested with peak 30 draws 1,
        // and 2 with peak 40 still draws 1 because of the floor. animStep grows by the requested
        // count, not the drawn one.
        if((peak = maxInt(bonusCount2, animStep)) > 10)
            count = maxInt(1, count * 10 / peak);
        for(int particle = 0; particle < count; particle++)
        {
            int offsetX = nextRandom(spread) - (spread >> 1);
            int offsetY = nextRandom(spread) - (spread >> 1);
            drawLine(graphics, x + offsetX, y + offsetY, x + offsetX + 4, y + offsetY + 4);
        }

    }

    private static final void drawDirectionIcon(int x, int y, boolean highlighted)
    {
        Graphics g = graphics;
        drawSpriteFrame(g, highlighted ? 141 : 142, x, y, nextRandom(2));
    }

    private static final void drawHorizontalBar(int x, int y, int length, boolean forward, boolean highlighted)
    {
        if(!forward)
            length = -length;
        Graphics g = graphics;
        g.setColor(highlighted ? 0x555555 : 0x444444);
        drawLine(g, x, y, x + length, y);
        drawLine(g, x, y + 1, x + length, y + 1);
    }

    private static final void drawVerticalBar(int x, int y, int length, boolean forward, boolean highlighted)
    {
        if(!forward)
            length = -length;
        Graphics g = graphics;
        g.setColor(highlighted ? 0x555555 : 0x444444);
        drawLine(g, x, y, x, y + length);
        drawLine(g, x + 1, y, x + 1, y + length);
    }

    private static final boolean isPassable(int value)
    {
        return value >= 20 && value <= 41 || value == 1 || value == 8;
    }

    private static final void drawWallEdges(int x, int y, int col, int row, boolean highlighted)
    {
        int mask = 0;
        // Mask bits: 1 means right is passable, 2 left, 4 up, 8 down. When both sides on an axis
        // are set, one full-tile bar is centred on the point. When only one is set, a half bar
        // reaches toward that neighbour.
        if(col + 1 < mapWidth && isPassable(cellValue(col + 1, row)))
            mask = 1;
        if(col - 1 >= 0 && isPassable(cellValue(col - 1, row)))
            mask |= 2;
        if(row - 1 >= 0 && isPassable(cellValue(col, row - 1)))
            mask |= 4;
        if(row + 1 <= mapHeight && isPassable(cellValue(col, row + 1)))
            mask |= 8;
        if((mask & 3) == 3)
            drawHorizontalBar(x - fadeTarget, y, tileSize, true, highlighted);
        else
        if((mask & 1) != 0)
            drawHorizontalBar(x, y, fadeTarget, true, highlighted);
        else
        if((mask & 2) != 0)
            drawHorizontalBar(x, y, fadeTarget, false, highlighted);
        if((mask & 0xc) == 12)
            drawVerticalBar(x, y - fadeTarget, tileSize, true, highlighted);
        else
        if((mask & 4) != 0)
            drawVerticalBar(x, y, fadeTarget, false, highlighted);
        else
        if((mask & 8) != 0)
            drawVerticalBar(x, y, fadeTarget, true, highlighted);
    }

    private static final void drawLineColored(int x1, int y1, int x2, int y2, int color)
    {
        int leftX;
        int leftY;
        int rightX;
        int rightY;
        if(x1 < x2)
        {
            rightX = x2;
            rightY = y2;
            leftX = x1;
            leftY = y1;
        } else
        {
            rightX = x1;
            rightY = y1;
            leftX = x2;
            leftY = y2;
        }
        Graphics g = graphics;
        g.setColor(color);
        drawLine(g, leftX, leftY, rightX, rightY);
        // The four offset lines make the stroke about 2 px thick. The endpoints are ordered left
        // to right first so the +1 offsets always land on the same side.
        drawLine(g, leftX, leftY, rightX + 1, rightY);
        drawLine(g, leftX, leftY, rightX, rightY + 1);
        drawLine(g, leftX + 1, leftY, rightX + 1, rightY);
    }

    private static final void drawTileIcon(int kind, int x1, int y1, int x2, int y2)
    {
        int shiftX = 0;
        int shiftY = 0;
        if(kind == 9)
            shiftY = -1;
        else
        if(kind == 10)
            shiftY = -1;
        else
        if(kind == 11)
            shiftX = 1;
        else
        if(kind == 12)
            shiftX = -1;
        Graphics g = graphics;
        // The icon sits 3/4 of the way from (x1, y1) to (x2, y2); for x1 0 and x2 40 that is 30.
        // Kinds 9..12 nudge it by one pixel.
        drawSpriteFrame(g, 140, x1 + ((x2 - x1) * 3 >> 2) + shiftX, y1 + ((y2 - y1) * 3 >> 2) + shiftY, nextRandom(2));
    }

    private static final void drawTileDecor(int col, int row, int screenX, int screenY)
    {
        byte value = cellValue(col, row);
        int tileCenterX = col * 32 + 16;
        int tileCenterY = row * 32 + 16;
        // The decor moves by its screen offset from the view centre (118, 135), scaled from view
        // size to tileSize. A tile 118 px right of centre on the 40 px layer moves 20 px.
        int drawX = tileCenterX + (screenX - cameraX - 118) * tileSize / 236;
        int drawY = tileCenterY + (screenY - cameraY - 135) * tileSize / 271;
        if(value < 51 || value > 60)
            return;
        int sprite;
        // Values 51..55 map to sprites 120..124 and 56..60 to 125..129.
        if(value >= 51 && value <= 55)
            sprite = 120 + value - 51;
        else
            sprite = 125 + value - 56;
        int shiftX = 0;
        int shiftY = 0;
        int above;
        // These checks run above, below, right, left. On each axis the later neighbour wins, so a
        // 3..8 cell below overrides one above and a left one overrides a right one.
        if((above = cellKind(col, row - 1)) >= 3 && above <= 8)
            shiftY = spriteHeight(sprite) - fadeTarget - 2 + 8;
        int below;
        if((below = cellKind(col, row + 1)) >= 3 && below <= 8)
            shiftY = -((spriteHeight(sprite) >> 1) - fadeTarget - 2 + 8);
        int right;
        if((right = cellKind(col + 1, row)) >= 3 && right <= 8)
            shiftX = -((spriteWidth(sprite) >> 1) - fadeTarget - 2 + 8);
        int left;
        if((left = cellKind(col - 1, row)) >= 3 && left <= 8)
            shiftX = spriteWidth(sprite) - fadeTarget - 2 + 8;
        drawSprite(graphics, sprite, drawX + shiftX, drawY + shiftY);
    }

    private static final void drawCursor(int x1, int y1, int x2, int y2, boolean highlighted)
    {
        Graphics g = graphics;
        // addParticles draws in the current colour, so the colour set here is the particle colour.
        // drawLineColored then replaces it.
        g.setColor(10070715);
        g.setColor(10070715);
        addParticles(3, x1, y1, 32);
        drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
        drawDirectionIcon(x2, y2, highlighted);
    }

    private static final void drawSelectedTile(int x1, int y1, int x2, int y2, boolean highlighted, boolean powered, int kind)
    {
        Graphics g = graphics;
        if(powered)
        {
            g.setColor(16768307);
            g.setColor(16768307);
            addParticles(2, x1, y1, 32);
        }
        drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
        if(powered)
            drawTileIcon(kind, x1, y1, x2, y2);
    }

    private static final void drawBlockShadow(int x1, int y1, int x2, int y2, boolean highlighted, int kind)
    {
        Graphics g = graphics;
        drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
        if(kind == 3 || kind == 4)
            g.setColor(highlighted ? 2250137 : 13175);
        else
            g.setColor(highlighted ? 7816209 : 5579264);
        // Kinds 4 and 6 get a 13 px horizontal mark from x2-7 to x2+5. The others get a vertical
        // one. The second mark is offset by one pixel in both directions.
        if(kind == 4 || kind == 6)
            fillRect(g, x2 - 7, y2, 13, 1);
        else
            fillRect(g, x2, y2 - 7, 1, 13);
        if(kind == 3 || kind == 4)
            g.setColor(highlighted ? 5605597 : 3368635);
        else
            g.setColor(highlighted ? 16750882 : 14513920);
        if(kind == 4 || kind == 6)
            fillRect(g, x2 - 6, y2 + 1, 13, 1);
        else
            fillRect(g, x2 - 1, y2 - 6, 1, 13);
    }

    private static void drawTileTexture(int x1, int y1, int x2, int y2, boolean highlighted, boolean powered, int kind, 
            int col, int row)
    {
        Graphics g = graphics;
        if(kind >= 38 && kind <= 41 && powered)
        {
            g.setColor(16768307);
            addParticles(2, x1, y1, 32);
        }
        // Kinds 21 and those with kind % 4 of 2 or 3 lie horizontal. In each group of four from 22
        // to 41, the first two are horizontal and the last two vertical.
        boolean horizontal = kind != 20 && (kind == 21 || kind % 4 == 2 || kind % 4 == 3);
        if(horizontal)
            drawHorizontalBar(x2 - fadeTarget, y2, tileSize, true, highlighted);
        else
            drawVerticalBar(x2, y2 - fadeTarget, tileSize, true, highlighted);
        if(kind >= 22 && kind <= 41)
        {
            int lightColor;
            int darkColor;
            // Colour bands come in fours: 22-25, 26-29, 30-33, 34-37, and 38-41 as the final else.
            if(kind >= 22 && kind <= 25)
            {
                lightColor = highlighted ? 11180407 : 7762252;
                darkColor = highlighted ? 7829316 : 5788729;
            } else
            if(kind >= 26 && kind <= 29)
            {
                lightColor = highlighted ? 7833634 : 5135638;
                darkColor = highlighted ? 5596689 : 2962957;
            } else
            if(kind >= 30 && kind <= 33)
            {
                lightColor = highlighted ? 16750882 : 10641686;
                darkColor = highlighted ? 7816209 : 5517835;
            } else
            if(kind >= 34 && kind <= 37)
            {
                lightColor = highlighted ? 2271982 : 1270154;
                darkColor = highlighted ? 1144746 : 1003633;
            } else
            {
                lightColor = highlighted ? 11180407 : 8943445;
                darkColor = highlighted ? 7829316 : 555522;
            }
            // The subtraction binds before the shift, so this is (tileSize - 28) >> 1. The rail is
            // therefore 28 px long on both layers: 40 gives inset 6 and 14 px each side of centre,
            // and 48 gives inset 10 and again 14.
            int inset = tileSize - 28 >> 1;
            int railStart;
            int railEnd;
            if(horizontal)
            {
                railStart = x2 - fadeTarget + inset;
                railEnd = x2 + fadeTarget - inset;
            } else
            {
                railStart = y2 - fadeTarget + inset;
                railEnd = y2 + fadeTarget - inset;
            }
            int shiftX = horizontal ? 0 : kind % 4 == 0 ? 1 : 0;
            // The three rows y2..y2+2 (or columns x2..x2+2) always end with the middle one dark,
            // because the dark pair is drawn last. The shift only picks which outer row is light.
            // Horizontal with kind % 4 == 2 gives light y2 and dark y2+1, y2+2; otherwise dark y2,
            // y2+1 and light y2+2. Vertical with kind % 4 == 0 puts light on the right; otherwise
            // light is on the left.
            int shiftY = horizontal ? kind % 4 == 2 ? 0 : 1 : 0;
            g.setColor(lightColor);
            if(horizontal)
            {
                drawLine(g, railStart, y2 + shiftY, railEnd, y2 + shiftY);
                drawLine(g, railStart, y2 + (shiftY + 1), railEnd, y2 + (shiftY + 1));
            } else
            {
                drawLine(g, x2 + (shiftX + 1), railStart, x2 + (shiftX + 1), railEnd);
                drawLine(g, x2 + shiftX, railStart, x2 + shiftX, railEnd);
            }
            g.setColor(darkColor);
            if(horizontal)
            {
                drawLine(g, railStart, y2 + 2 - shiftY, railEnd, y2 + 2 - shiftY);
                drawLine(g, railStart, y2 + 2 - (shiftY + 1), railEnd, y2 + 2 - (shiftY + 1));
            } else
            {
                drawLine(g, x2 + 2 - shiftX, railStart, x2 + 2 - shiftX, railEnd);
                drawLine(g, x2 + 2 - (shiftX + 1), railStart, x2 + 2 - (shiftX + 1), railEnd);
            }
            if(kind >= 38 && kind <= 41 && powered)
            {
                int sparkShiftX = 0;
                int sparkShiftY = 0;
                if(kind == 39)
                    sparkShiftY = 1;
                if(kind == 41)
                    sparkShiftX = 1;
                drawSpriteFrame(g, 140, x2 + 1 - sparkShiftX, y2 + sparkShiftY, nextRandom(2));
            }
        }
    }

    private static final void drawTileEntry(int kind, int col, int row, byte flags, int offsetX, int offsetY, boolean powered, int x1, 
            int y1, int x2, int y2)
    {
        // Bit 0x40 of flags selects the lighter highlighted palette everywhere below.
        boolean highlighted = (flags & 0x40) != 0;
        Graphics g = graphics;
        if(kind == 2)
        {
            drawCursor(x1, y1, x2, y2, highlighted);
            return;
        }
        if(kind >= 9 && kind <= 12)
        {
            drawSelectedTile(x1, y1, x2, y2, highlighted, powered, kind);
            return;
        }
        if(kind == 8)
        {
            drawLineColored(x1, y1, x2, y2, highlighted ? 0x555555 : 0x444444);
            drawWallEdges(x2, y2, col, row, highlighted);
            return;
        }
        if(kind == 3 || kind == 5 || kind == 4 || kind == 6)
        {
            drawBlockShadow(x1, y1, x2, y2, highlighted, kind);
            return;
        }
        if(kind == 1)
        {
            // Same order as in drawCursor: this colour is used by addParticles before
            // drawDirectionIcon runs.
            g.setColor(10070715);
            addParticles(3, x1, y1, 32);
            drawDirectionIcon(x2, y2, highlighted);
            drawWallEdges(x2, y2, col, row, highlighted);
            return;
        }
        if(kind >= 20 && kind <= 41)
        {
            drawTileTexture(x1, y1, x2, y2, highlighted, powered, kind, col, row);
            return;
        }
        // Kinds outside those handled above, and outside 13..19 here (such as 0, 7 and 42 and up),
        // draw nothing.
        if(kind >= 13 && kind <= 19)
            drawSprite(g, 92 + kind - 13, x1, y1);
    }

    // Casts the tile's shadow away from the view focus and scatters debris along its edges
    private static final void drawTileShadow(boolean lowDetail, int kind, int col, int row, int screenX, int screenY)
    {
        int mask = neighbourMask(col, row);
        int edgeX = screenX;
        int edgeY = screenY;
        int cornerOffsetX = 0;
        int cornerOffsetY = 0;
        if((mask & 3) == 0)
        {
            edgeX += tileSize;
            cornerOffsetX += 32;
        } else
        if((mask & 6) == 0)
        {
            edgeX += tileSize;
            edgeY += tileSize;
            cornerOffsetX += 32;
            cornerOffsetY += 32;
        } else
        if((mask & 0xc) == 0)
        {
            edgeY += tileSize;
            cornerOffsetY = 32;
        }
        boolean rightOfFocus = edgeX > tempo;
        boolean aboveFocus = edgeY < ammo;
        int cornerX = cornerOffsetX + col * 32;
        int cornerY = cornerOffsetY + row * 32;
        graphics.setColor(0);
        // Every shadow is clipped to the camera rectangle 236 x 271. Which edge casts it depends
        // on which side of the focus (tempo, ammo) that edge lies.
        if(!rightOfFocus && aboveFocus && (mask & 3) == 0)
            fillClippedShadow(cornerX, cornerY - 1, edgeX, cornerY - 1, edgeY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(!rightOfFocus && aboveFocus && (mask & 0xc) == 0)
            fillClippedShadow(edgeX, edgeY, cornerX, edgeY, cornerY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && aboveFocus && (mask & 9) == 0)
            fillClippedShadow(cornerX, cornerY - 1, edgeX, cornerY - 1, edgeY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && aboveFocus && (mask & 6) == 0)
            fillClippedShadow(edgeX - 1, edgeY, cornerX, edgeY, cornerY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(!rightOfFocus && !aboveFocus && (mask & 9) == 0)
            fillClippedShadow(edgeX, edgeY - 1, cornerX, edgeY - 1, cornerY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(!rightOfFocus && !aboveFocus && (mask & 6) == 0)
            fillClippedShadow(cornerX, cornerY, edgeX - 1, cornerY, edgeY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && !aboveFocus && (mask & 3) == 0)
            fillClippedShadow(edgeX - 1, edgeY - 1, cornerX, edgeY - 1, cornerY, cameraX, cameraY, cameraX + 236, cameraY + 271);
        else
        if(rightOfFocus && !aboveFocus && (mask & 0xc) == 0)
            fillClippedShadow(cornerX, cornerY, edgeX, cornerY, edgeY - 1, cameraX, cameraY, cameraX + 236, cameraY + 271);
        if(kind != 42 && kind != 59)
        {
            boolean drawDebris = true;
            // Near columns elapsedSeconds-4..+5, debris is left out if a 42 or 59 lies within two
            // cells to either side.
            if(col >= elapsedSeconds - 4 && col <= elapsedSeconds + 5)
            {
                byte left = getCellValue(col - 1, row);
                byte farLeft = getCellValue(col - 2, row);
                byte right = getCellValue(col + 1, row);
                byte farRight = getCellValue(col + 2, row);
                if(left == 42 || farLeft == 42 || right == 42 || farRight == 42 || left == 59 || farLeft == 59 || right == 59 || farRight == 59)
                    drawDebris = false;
            }
            if(drawDebris)
            {
                int startX = screenX + fadeTarget;
                int endX = col * 32 + 16;
                int endY = row * 32;
                int startY = screenY;
                int sideX = screenX;
                int sideEndX = col * 32;
                int sideY = screenY + fadeTarget;
                int sideEndY = row * 32 + 16;
                int verticalNeed;
                int verticalBlock;
                if(aboveFocus)
                {
                    startY += tileSize;
                    endY += 32;
                    verticalNeed = 1;
                    verticalBlock = 4;
                } else
                {
                    verticalNeed = 4;
                    verticalBlock = 1;
                }
                int horizontalNeed;
                int horizontalBlock;
                if(!rightOfFocus)
                {
                    sideX += tileSize;
                    sideEndX += 32;
                    horizontalNeed = 8;
                    horizontalBlock = 2;
                } else
                {
                    horizontalNeed = 2;
                    horizontalBlock = 8;
                }
                int deltaY = endY - startY;
                int deltaX = endX - startX;
                int sideDeltaX = sideEndX - sideX;
                int sideDeltaY = sideEndY - sideY;
                for(int pass = 0; pass < 2; pass++)
                {
                    int sprite;
                    int baseX;
                    int stepX;
                    int baseY;
                    int stepY;
                    int length;
                    int seed;
                    if(pass == 0)
                    {
                        if((mask & verticalNeed) == 0 || (mask & verticalBlock) != 0)
                            continue;
                        sprite = 130;
                        baseX = startX;
                        stepX = deltaX;
                        baseY = startY;
                        stepY = deltaY;
                        length = deltaY;
                        // The seed depends only on col and row, so debris stays put from frame to
                        // frame. Each 2-bit field gates one sprite. For col 3, row 5: (303 + 235)
                        // >> 2 = 134, so only the (seed & 0x30) slot is zero.
                        seed = col * 101 + row * 47 >> absInt(row - col) % 3;
                    } else
                    {
                        if(pass != 1 || (mask & horizontalNeed) == 0 || (mask & horizontalBlock) != 0)
                            continue;
                        sprite = 133;
                        baseX = sideX;
                        stepX = sideDeltaX;
                        baseY = sideY;
                        stepY = sideDeltaY;
                        length = sideDeltaX;
                        seed = col * 149 + row * 83 >> absInt(col - row) % 3;
                    }
                    // Kinds 5 and 6 use the next sprite and kinds 7 and 8 the one after that.
                    if(kind != 5 && kind != 6)
                    {
                        if(kind == 7 || kind == 8)
                            sprite += 2;
                    } else
                    {
                        sprite++;
                    }
                    int distance = absInt(length);
                    // Longer edges get more debris. At 15 px or more, and not lowDetail, up to
                    // four sprites sit at 1/5..4/5 of the edge. From 7 px (or lowDetail) up to two
                    // sit at thirds. From 3 to 6 px one sits at the midpoint. Below 3 px nothing
                    // is drawn.
                    if(!lowDetail && distance >= 15)
                    {
                        if((seed & 3) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + (stepX << 2) / 5, baseY + (stepY << 2) / 5, 0);
                        if((seed & 0xc) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + stepX * 3 / 5, baseY + stepY * 3 / 5, 0);
                        if((seed & 0x30) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + (stepX << 1) / 5, baseY + (stepY << 1) / 5, 0);
                        if((seed & 0xc0) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + stepX / 5, baseY + stepY / 5, 0);
                    } else
                    if(distance >= 7)
                    {
                        if((seed & 3) == 0 || (seed & 0xc) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + (stepX << 1) / 3, baseY + (stepY << 1) / 3, 0);
                        if((seed & 0x30) == 0 || (seed & 0xc0) == 0)
                            drawSpriteFrame(graphics, sprite, baseX + stepX / 3, baseY + stepY / 3, 0);
                    } else
                    if(distance >= 3 && ((seed & 3) == 0 || (seed & 0xc) == 0 || (seed & 0x30) == 0 || (seed & 0xc0) == 0))
                    {
                        drawSpriteFrame(graphics, sprite, baseX + (stepX >> 1), baseY + (stepY >> 1), 0);
                    }
                }
            }
        }
    }

    private static final void drawTileGrid(boolean skip)
    {
        if(skip)
            return;
        // Rows and columns are walked inclusively from first to last, using the tileSize and drag
        // offsets set by the last layer setup.
        int y = tileSize * firstRow - dragY;
        for(int row = firstRow; row <= cursorBottom; row++)
        {
            int x = tileSize * firstCol - dragX;
            for(int col = firstCol; col <= frameIndex; col++)
            {
                drawTileDecor(col, row, x, y);
                x += tileSize;
            }

            y += tileSize;
        }

    }

    
}
