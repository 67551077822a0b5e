package qualero;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import unnamed.AiCar;
import unnamed.Clock;
import unnamed.Entity;
import unnamed.Sprite;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int frameRate = 60;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int scrollY;
    public static int cameraY2;
    public static final byte[] packedData;
    public static DataInputStream input;
    public static int flagMask;
    public static int bytePos;
    public static int mapHeight2;
    private static boolean firstImage;
    public static String statusText;
    public static int[] colorIndex;
    public String label;
    public static int cellCount;
    public static volatile int appState;
    public static int mapWidth;
    public static final Clock clock;
    public static int centerY;
    public static AiCar[] actors;
    public static int currentLevel;
    public static String[] labels;
    public static int[] labelOffsets;
    public static int cameraX;
    public static int cameraY;
    public static int firstCol;
    public static int frameIndex;
    public static int firstRow;
    public static int cursorBottom;
    public static int dragX;
    public static int dragY;
    public static int tileSize;
    public static byte[] bonusData;
    // Per map cell: low nibble is the neighbour mask, high nibble the open corner.
    private static final byte[] cellFlags;
    private static int indexEq;

    private static final void drawTileLayer(boolean store) {
        // This flips every 512 ticks.
        boolean pulseOff = (clock.ticks >> 9 & 1) == 0;
        int index = 0;
        int screenY = tileSize * firstRow - dragY;
        int originY = 0;
        int originX = 0;
        for (int row = firstRow; row <= cursorBottom; row++) {
            int screenX = tileSize * firstCol - dragX;
            // The store pass reads cells from the map and caches them row by row in bonusData. The
            // other pass reads that cache, so it must follow a store pass over the same window,
            // and bonusData must hold every visible cell.
            if (store) {
                originY = -1;
                originX = -1;
            }

            for (int col = firstCol; col <= frameIndex; col++) {
                byte cell;
                if (store) {
                    cell = getCellValue(col, row);
                    bonusData[index] = cell;
                    byte value;
                    if ((value = cellValue(col, row)) != 0) {
                        // The origin is set once per row at its first non-zero overlay cell. Every
                        // later entry in the row shares the cell centre row * 32 + 16 and this
                        // offset.
                        if (originY == -1) {
                            originY = row * 32 + 16;
                            originX = (screenY - cameraY - 135) * tileSize / 271;
                        }

                        int centerX = col * 32 + 16;
                        drawTileEntry(value, col, row, cell, screenX, screenY, pulseOff, centerX, originY,
                                centerX + (screenX - cameraX - 118) * tileSize / 236,
                                originY + originX);
                    }
                } else {
                    cell = bonusData[index];
                }

                index++;

                // The store pass outlines kinds 3, 5 and 7, and the other pass outlines kinds 4, 6
                // and 8.
                if (store && (cell == 3 || cell == 5 || cell == 7)
                        || !store && (cell == 4 || cell == 6 || cell == 8)) {
                    drawTileOutline(store, cell, col, row, screenX, screenY);
                }

                screenX += tileSize;
            }

            screenY += tileSize;
        }

        drawTileGrid(store);
        drawTileOverlay(store);
    }

    /**
     * This walks bonusData in the same row-major order as drawTileLayer. It must therefore see the
     * window that filled the cache.
     */
    private static void drawTileOverlay(boolean store) {
        Graphics graphics = Main.graphics;
        int spriteId = store ? 59 : 60;
        int index = 0;
        int screenY = tileSize * firstRow - dragY;
        for (int row = firstRow; row <= cursorBottom; row++) {
            int screenX = tileSize * firstCol - dragX;
            for (int col = firstCol; col <= frameIndex; col++) {
                byte cell = bonusData[index];
                index++;

                if (store && (cell == 3 || cell == 5 || cell == 7)
                        || !store && (cell == 4 || cell == 6 || cell == 8 || cell == 42 || cell == 59)) {
                    drawTile(graphics, col, row, cell, screenX, screenY, tileSize, spriteId);
                }

                screenX += tileSize;
            }

            screenY += tileSize;
        }
    }

    private static void drawTile(Graphics graphics, int col, int row, int kind, int x,
                                 int y, int size, int spriteId) {
        int mask = getCellMask(col, row);

        int color;
        // Kinds 3 to 7 use colour entries 0 to 4. Every other kind, including 8, uses entry 6.
        if (kind >= 3 && kind < 8) {
            color = Sprite.colors[kind - 3];
        } else {
            color = Sprite.colors[6];
        }

        graphics.setColor(color);
        fillRect(graphics, x, y, size, size);

        // Each pair test needs one of two adjacent sides, so at most one side is missing when this
        // branch is taken.
        if ((mask & 3) != 0 && (mask & 6) != 0 && (mask & 9) != 0 && (mask & 12) != 0) {
            // Connected on every side pair: draw a single wall edge or an inner corner.
            if ((mask & 14) != 0 && (mask & 1) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x, y, size, 8);
                graphics.setColor(3355443);
                fillRect(graphics, x, y + 8, size, 2);
            } else if ((mask & 0xB) != 0 && (mask & 4) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x, y + size - 8, size, 8);
                graphics.setColor(3355443);
                fillRect(graphics, x, y + size - 8 - 1 - 1, size, 2);
            } else if ((mask & 7) != 0 && (mask & 8) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x, y, 8, size);
                graphics.setColor(3355443);
                fillRect(graphics, x + 8, y, 2, size);
            } else if ((mask & 0xD) != 0 && (mask & 2) == 0) {
                graphics.setColor(0);
                fillRect(graphics, x + size - 8, y, 8, size);
                graphics.setColor(3355443);
                fillRect(graphics, x + size - 8 - 1 - 1, y, 2, size);
            } else if (mask == 15) {
                int corner;
                // The grey 10 by 10 square is drawn first and the black 8 by 8 over it, which
                // leaves a 2-pixel grey rim around the open corner.
                if ((corner = getCellHighNibble(col, row)) == 1) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x, y, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x, y, 8, 8);
                } else if (corner == 2) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x + size - 8 - 1 - 1, y, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x + size - 8, y, 8, 8);
                } else if (corner == 3) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x + size - 8 - 1 - 1, y + size - 8 - 1 - 1, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x + size - 8, y + size - 8, 8, 8);
                } else if (corner == 4) {
                    graphics.setColor(3355443);
                    fillRect(graphics, x, y + size - 8 - 1 - 1, 10, 10);
                    graphics.setColor(0);
                    fillRect(graphics, x, y + size - 8, 8, 8);
                }
            }
        } else {
            // Cells that fail the pair test take their sprite frame straight from the 0 to 15
            // mask.
            drawSpriteFrame(graphics, spriteId, x, y, mask);
        }
    }

    // Draws a line of 16-pixel sprite segments from (fromX, fromY) to (toX, toY), clipped to the given box.
    public static final void drawBeam(int fromX, int style, int toX, int fromY, int toY,
                                      int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int dx = abs(toX - fromX);
        int dy = abs(toY - fromY);
        int steep = dx <= dy ? 1 : 0;
        int major = max(dx, dy);
        int minor;
        // A purely horizontal or vertical line, or a single point, has minor 0 and draws nothing
        // at all.
        if ((minor = min(dx, dy)) != 0 && major != 0) {
            int left = min(toX, fromX);
            int top = min(fromY, toY);
            saveClip(graphics);
            clipRect(graphics, clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
            // The clip is narrowed first to the given box and then to the line's bounding box, so
            // segment sprites cannot spill past either end.
            clipRect(graphics, left, top, dx + 1, dy + 1);
            int frameBase = 0;
            // frameBase adds 8 when going right, 16 when going up and 32 for shallow lines, giving
            // eight-frame groups from 0 to 56.
            if (fromX < toX) {
                frameBase += 8;
            }
            if (toY < fromY) {
                frameBase += 16;
            }
            if (steep == 0) {
                frameBase += 32;
            }
            // slope is 0 to 7 because minor never exceeds major, so it picks one of eight frames
            // in the direction group chosen by frameBase. Each segment moves 2 * slope + 1 pixels
            // along the minor axis per 16 along the major one.
            int slope = 15 * minor / major >> 1;
            int frame = frameBase + slope;
            // The step is set when 2 * slope + 1 misses the true 16 * minor / major. For
            // minor/major = 1/2, slope is 3 and the step is 7 instead of 8.
            int oddStep = (slope << 1) + 1 != 16 * minor / major ? 1 : 0;
            int rightward = fromX < toX ? 1 : 0;
            int downward = toY > fromY ? 1 : 0;
            int adjustX = 1;
            int segX;
            int segY;
            int stepX;
            int stepY;
            if (steep != 0) {
                segX = toX;
                segY = toY;
                stepX = (slope << 1) + 1;
                stepY = 16;
            } else {
                segX = fromX;
                segY = fromY;
                stepX = 16;
                stepY = (slope << 1) + 1;
                adjustX = 0;
            }
            // A segment is placed by its top-left corner, so starting it 16 back and reversing the
            // step keeps the sprite on the line's side of the start point.
            if (steep != 0 && downward != 0 || steep == 0 && downward == 0) {
                segY -= 16;
                stepY = -stepY;
            }
            if (steep != 0 && rightward != 0 || steep == 0 && rightward == 0) {
                segX -= 16;
                stepX = -stepX;
            }
            // This is major / 16 rounded up, so 40 pixels give 3 segments.
            int segments = (major - 1) / 16 + 1;
            for (int n = 0; n < segments; n++) {
                int segFrame = frame;
                int moveX = stepX;
                int moveY = stepY;
                // Alternate segments take the next steeper frame to approximate odd slopes.
                if (oddStep != 0 && n % 2 == 1 && segFrame + 1 >> 3 == segFrame >> 3) {
                    segFrame++;
                    if (adjustX != 0) {
                        moveX += sign(stepX) << 1;
                    } else {
                        moveY += sign(stepY) << 1;
                    }
                }
                int fillW;
                int fillH;
                int fillY;
                int fillX;
                // Each strip spans the segments still to come, so the strips together fill the
                // region between the remaining line and one leg.
                if (steep != 0) {
                    fillW = abs(moveX);
                    fillH = 16 * (segments - n - 1);
                    if (downward != 0) {
                        fillY = segY - 16 * (segments - n - 1);
                    } else {
                        fillY = segY + 16;
                    }
                    if (rightward != 0) {
                        fillX = segX + 16 + moveX;
                    } else {
                        fillX = segX;
                    }
                } else {
                    fillW = 16 * (segments - n - 1);
                    fillH = abs(moveY);
                    if (downward != 0) {
                        fillY = segY;
                    } else {
                        fillY = segY + 16 + moveY;
                    }
                    if (rightward != 0) {
                        fillX = segX + 16;
                    } else {
                        fillX = segX - 16 * (segments - n - 1);
                    }
                }
                if (segX + 16 >= clipLeft && segX <= clipRight && segY + 16 >= clipTop && segY <= clipBottom) {
                    drawSpriteFrame(graphics, 136, segX, segY, segFrame);
                }
                if (fillW > 0 && fillH > 0 && fillX + fillW >= clipLeft && fillX <= clipRight
                        && fillY + fillH >= clipTop && fillY <= clipBottom) {
                    fillRect(graphics, fillX, fillY, fillW, fillH);
                }
                segX += moveX;
                segY += moveY;
            }
            // The two legs meet at (toX, fromY). Both use whatever colour the graphics context
            // already holds.
            drawHLine(graphics, min(fromX, toX), fromY, max(fromX, toX));
            drawVLine(graphics, toX, min(toY, fromY), max(toY, fromY));
            restoreClip(graphics);
        }
    }

    public static final void drawRacer(AiCar car, int frame, int model, int heading, boolean withLights) {
        int x = toScreen(car.getX());
        int y = toScreen(car.getY());
        drawSpriteFrame(graphics, 81 + model - 9, x, y, frame);
        if (withLights) {
            // An inactive car gets no lamps, beam or rear dots, because every part of
            // drawRacerLights needs headlights.
            drawRacerLights(car, x, y, heading, !car.inactive);
        }
    }

    // Bits 0-3, 4-7 and 8-11 of lampBits choose the lamps drawn with sprites 137, 138 and 139.
    public static final void drawLights(int lampBits, int x, int y, int angle, int spread, int distance) {
        int leftAngle = 90 + angle + spread;
        int rightAngle = 90 + angle - spread;
        int radius = distance << 7;
        int cosRight = cosScaled(rightAngle, radius) >> 7;
        int cosLeft = cosScaled(leftAngle, radius) >> 7;
        int sinRight = sinScaled(rightAngle, radius) >> 7;
        int sinLeft = sinScaled(leftAngle, radius) >> 7;
        for (int group = 0; group <= 2; group++) {
            // Each group uses 4 bits. Bits 1 and 2 are the front pair at plus and minus spread,
            // and bits 4 and 8 are the same offsets mirrored behind.
            int bits = lampBits >> 4 * group;
            int sprite = 137 + group;
            if ((bits & 1) != 0) {
                drawSpriteFrame(graphics, sprite, x + sinLeft, y - cosLeft, random(2));
            }
            if ((bits & 2) != 0) {
                drawSpriteFrame(graphics, sprite, x + sinRight, y - cosRight, random(2));
            }
            if ((bits & 4) != 0) {
                drawSpriteFrame(graphics, sprite, x - sinRight, y + cosRight, random(2));
            }
            if ((bits & 8) != 0) {
                drawSpriteFrame(graphics, sprite, x - sinLeft, y + cosLeft, random(2));
            }
        }
    }

    public static final void drawRacerLights(AiCar car, int x, int y, int heading, boolean headlights) {
        int angle = -(AiCar.toDegrees(car.direction) >> 2);
        int spread = car.lampSpread;
        int distance = car.lampDistance;
        if (headlights) {
            drawLights(3, x, y, angle, spread, distance);
            int beamX = x + cosScaled(heading, 64);
            int beamY = y - sinScaled(heading, 64);
            graphics.setColor(10070715);
            drawDots(3, beamX, beamY, 32);
        }
        // Braking wins over signalling, and neither is drawn without headlights.
        if (headlights && (car.braking || car.signalling)) {
            int rearX = x - cosScaled(heading, 40);
            int rearY = y + sinScaled(heading, 40);
            if (car.braking) {
                // 3072 is 3 << 10, which selects both rear lamps of group 2, sprite 139. The
                // signalling case below lights one rear lamp of sprite 137.
                drawLights(3072, x, y, angle, spread, distance);
                graphics.setColor(14505284);
            } else {
                drawLights(4, x, y, angle, spread, distance);
                graphics.setColor(15645644);
            }
            drawDots(2, rearX, rearY, 16);
        }
    }

    public static final void drawTeamRacer(AiCar car, int frame, int team, int variant, int heading, boolean withLights) {
        int x = toScreen(car.getX());
        int y = toScreen(car.getY());
        drawSpriteFrame(graphics, 61 + team * 5 + variant, x, y, frame);
        if (withLights) {
            drawRacerLights(car, x, y, heading, true);
        }
    }

    public static final void drawSpinner(Entity entity, int sprite, int frame, int color, int grow, int sweep) {
        int x = toScreen(entity.getX());
        int y = toScreen(entity.getY());
        // One full turn takes 1300 ticks.
        int rotation = clock.ticks % 1300 * 360 / 1300;
        graphics.setColor(color);
        int diameter = 32 + grow;
        for (int n = 0; n < 3; n++) {
            // Three arcs sit 120 degrees apart, each centred in its slot. A sweep of 60 starts 30
            // degrees in. The disc drawn after them covers the middle, leaving a ring grow / 2
            // pixels wide.
            graphics.fillArc(x - (diameter >> 1), y - (diameter >> 1), diameter, diameter,
                    (rotation + n * 120 + (120 - sweep >> 1)) % 360, sweep);
        }
        graphics.setColor(3355443);
        graphics.fillArc(x - 16, y - 16, 32, 32, 0, 360);
        drawSpriteFrame(graphics, sprite, x, y, frame);
    }

    public static final void drawEntity(Entity entity, int sprite, int frame) {
        int x = toScreen(entity.getX());
        int y = toScreen(entity.getY());
        drawSpriteFrame(graphics, sprite, x, y, frame);
    }

    public static final void drawSplash(AiCar car) {
        if (car.splashTime == 0) {
            return;
        }
        int age;
        // age is clamped to 0 to 1000, so the diameter is age / 32, at most 31. The blob count
        // grows from 3 to 6.
        int diameter = (age = min(1000, max(0, Entity.currentTime() - car.splashTime))) * 2 >> 6;
        int x = toScreen(packedX(car.splashPos));
        int y = toScreen(packedY(car.splashPos));
        for (int n = 0; n < 3 + age / 300; n++) {
            graphics.setColor(17527);
            graphics.fillArc(x - 16 - (diameter >> 1) + random(32), y - 16 - (diameter >> 1) + random(32),
                    diameter, diameter, 0, 360);
        }
    }

    // Draws the half-tile joint of a two-cell piece (kinds 43 to 50) in its owner's sprite.
    public static final void drawCellJoint(Graphics graphics, int col, int row, int x, int y, int kind) {
        saveClip(graphics);
        clipRect(graphics, x, y, 32, 32);
        // Kinds 43, 44, 47 and 48 join horizontally, and the rest join vertically. An odd kind
        // looks left or up for kind + 1, and an even kind looks right or down for kind - 1.
        int odd = kind % 2 == 1 ? 1 : 0;
        int horizontal;
        int linkedX = (horizontal = kind != 43 && kind != 44 && kind != 47 && kind != 48 ? 0 : 1) != 0
                && (odd != 0 && cellKind(col - 1, row) == kind + 1 || odd == 0 && cellKind(col + 1, row) == kind - 1) ? 1 : 0;
        int linkedY = horizontal == 0
                && (odd != 0 && cellKind(col, row - 1) == kind + 1 || odd == 0 && cellKind(col, row + 1) == kind - 1) ? 1 : 0;
        int ownerCol = col;
        int ownerRow = row;
        // An even half takes its owner from the neighbouring cell: the linked one if found, else
        // the one on the opposite side.
        if (odd == 0) {
            if (horizontal != 0) {
                ownerCol += linkedX != 0 ? 1 : -1;
            } else {
                ownerRow += linkedY != 0 ? 1 : -1;
            }
        }
        int owner = cellOwner(ownerCol, ownerRow);
        int variant = ownerVariant(ownerCol, ownerRow, owner);
        int offsetX;
        int offsetY;
        // The sprite is centred on one axis and placed on a cell edge on the other, so the 32 by
        // 32 clip keeps only the half that lies in this cell.
        if (horizontal != 0) {
            offsetX = odd != 0 ? linkedX != 0 ? 0 : 32 : linkedX != 0 ? 32 : 0;
            offsetY = 16;
        } else {
            offsetX = 16;
            offsetY = odd != 0 ? linkedY != 0 ? 0 : 32 : linkedY != 0 ? 32 : 0;
        }
        int frame = horizontal != 0 ? linkedX != 0 ? 0 : 8 : linkedY != 0 ? 12 : 4;
        int sprite;
        // Owners below 4 use the team sprite formula of drawTeamRacer, and the rest count from
        // sprite 81.
        if (owner < 4) {
            sprite = 61 + owner * 5 + variant;
        } else {
            sprite = 81 + owner - 4;
        }
        drawSpriteFrame(graphics, sprite, x + offsetX, y + offsetY, frame);
        restoreClip(graphics);
    }

    public static final void drawCell(Graphics graphics, int col, int row, int x, int y) {
        byte value;
        // The low 6 bits hold the kind and bit 6 holds the shade, which adds 1 to the sprite id.
        int kind = (value = getCellValue(col, row)) & 0x3f;
        int shade = (value & 0x40) >> 6;
        int frame = 0;
        int sprite = -1;
        switch (kind) {
            case 1:
            case 55:
            case 56:
            case 57:
            case 58:
                sprite = 18;
                break;
            case 2:
            case 51:
            case 52:
            case 53:
            case 54:
                drawCellShape(graphics, col, row, x, y, 2, 16 + shade, false);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                graphics.setColor(0);
                fillRect(graphics, x, y, 32, 32);
                return;
            case 9:
                sprite = 22;
                break;
            case 10:
                sprite = 24;
                frame = cellKind(col - 1, row) == 1 ? 1 : 0;
                break;
            case 11:
                drawCellShape(graphics, col, row, x, y, kind, 20 + shade, false);
                return;
            case 12:
                sprite = 26;
                break;
            case 13: {
                sprite = 28;
                int left = cellKind(col - 1, row);
                int right = cellKind(col + 1, row);
                // Frame 1 needs both horizontal neighbours to be among kinds 1, 13, 20 and 21.
                frame = left != 1 && left != 13 && left != 21 && left != 20
                        || right != 1 && right != 13 && right != 21 && right != 20 ? 0 : 1;
                break;
            }
            case 14:
                sprite = 30;
                break;
            case 15:
                sprite = 30;
                frame = 1;
                break;
            case 16:
                sprite = 32;
                break;
            case 17:
                sprite = 32;
                frame = 1;
                break;
            case 18:
                sprite = 34;
                break;
            case 19:
                sprite = 34;
                frame = 1;
                break;
            case 20:
                sprite = 36;
                break;
            case 21:
                sprite = 36;
                frame = 1;
                break;
            case 22: {
                byte overlay;
                // A negative overlay byte is treated as -1, so only a value of exactly 2 selects
                // sprite 38.
                if (((overlay = cellValue(col, row)) & ~0x7f) != 0) {
                    overlay = -1;
                }
                if (overlay == 2) {
                    drawCellShape(graphics, col, row, x, y, kind, 38 + shade, false);
                    return;
                }
                drawCellShape(graphics, col, row, x, y, kind, 16 + shade, false);
                return;
            }
            case 23:
            case 24:
            case 25:
                drawCellShape(graphics, col, row, x, y, kind, 40 + (kind - 23 << 1) + shade, true);
                return;
            case 26:
                sprite = 46;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                sprite = 48;
                frame = kind - 27;
                break;
            case 35:
            case 36:
                sprite = 50;
                frame = kind - 35;
                break;
            case 37:
            case 38:
                sprite = 52;
                frame = kind - 37;
                break;
            case 39:
            case 40:
                sprite = 54;
                frame = kind - 39;
                break;
            case 41:
                sprite = 56;
                break;
            case 42:
                sprite = 28;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
                drawCellShape(graphics, col, row, x, y, 2, 16 + shade, false);
                drawCellJoint(graphics, col, row, x, y, kind);
                return;
            case 47:
            case 48:
            case 49:
            case 50:
                drawSpriteFrame(graphics, 18 + shade, x, y, 0);
                drawCellJoint(graphics, col, row, x, y, kind);
                return;
            case 59:
                sprite = 26;
                break;
            default:
                break;
        }
        if (sprite != -1) {
            drawSpriteFrame(graphics, sprite + shade, x, y, frame);
        }
    }

    private static final void drawCellShape(Graphics graphics, int col, int row, int x, int y, int kind,
                                            int sprite, boolean blended) {
        int frame;
        // Masks 0 to 14 are used as frames directly. A full mask adds the open corner, which gives
        // frames 15 to 19.
        if ((frame = getCellMask(col, row)) == 15) {
            frame = 15 + getCellHighNibble(col, row);
        }
        drawSpriteFrame(graphics, sprite, x, y, frame);
    }

    private static final int getCellMask(int col, int row) {
        return cellFlags[row * mapWidth + col] & 0xf;
    }

    // Bits: 1 up, 2 right, 4 down, 8 left.
    private static final int computeNeighbourMask(int col, int row, int kind, boolean strict) {
        int mask = 0;
        if (connects(col, row - 1, kind, strict)) {
            mask = 1;
        }
        if (connects(col + 1, row, kind, strict)) {
            mask |= 2;
        }
        if (connects(col - 1, row, kind, strict)) {
            mask |= 8;
        }
        if (connects(col, row + 1, kind, strict)) {
            mask |= 4;
        }
        return mask;
    }

    private static final int getCellHighNibble(int col, int row) {
        return (cellFlags[row * mapWidth + col] & 0xf0) >> 4;
    }

    // Returns the first diagonal that does not connect: 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left, else 0.
    private static final int findOpenCorner(int col, int row, int kind) {
        if (!connects(col - 1, row - 1, kind, false)) {
            return 1;
        }
        if (!connects(col + 1, row - 1, kind, false)) {
            return 2;
        }
        if (!connects(col + 1, row + 1, kind, false)) {
            return 3;
        }
        if (!connects(col - 1, row + 1, kind, false)) {
            return 4;
        }
        return 0;
    }

    /**
     * This fills a fixed 120 by 120 grid at row * mapWidth + col. It must run before any drawing
     * reads cellFlags. The stored value is at most (4 << 4) + 15 = 79, so the byte never turns
     * negative.
     */
    public static final void buildCellFlags() {
        for (int row = 0; row < 120; row++) {
            for (int col = 0; col < 120; col++) {
                int kind;
                // Kinds 23 to 25 do not join their own kind; they join only the kinds listed for
                // them in connects.
                boolean strict = (kind = cellKind(col, row)) >= 23 && kind <= 25;
                int flags = (findOpenCorner(col, row, kind) << 4) + computeNeighbourMask(col, row, kind, strict);
                cellFlags[row * mapWidth + col] = (byte) flags;
            }
        }
    }

    /**
     * The relation is not symmetric. A 59 joins a 4, but a 4 joins only its own kind or kind 0. A
     * kind 0 neighbour counts as joined for every kind.
     */
    private static final boolean connects(int col, int row, int kind, boolean strict) {
        int other = cellKind(col, row);
        if (!strict && kind == other) {
            return true;
        }
        if (other == 0) {
            return true;
        }
        switch (kind) {
            case 2:
            case 22:
            case 43:
            case 44:
            case 45:
            case 46:
            case 51:
            case 52:
            case 53:
            case 54:
                if (other >= 2 && other <= 8 || other >= 22 && other <= 25 || other >= 42 && other <= 46
                        || other >= 51 && other <= 54
                        || other == 39 || other == 40 || other == 35 || other == 36 || other == 11 || other == 10
                        || other == 59) {
                    return true;
                }
                break;
            case 11:
                if (other != 1 && (other < 47 || other > 58) && (other < 3 || other > 9) && other != 35 && other != 36) {
                    break;
                }
                return true;
            case 23:
            case 24:
            case 25:
                if (other >= 3 && other <= 8 || other == 42 || other == 59) {
                    return true;
                }
                break;
            case 42:
                if (other == 59) {
                    return true;
                }
                break;
            case 59:
                if (other != 4 && other != 42) {
                    break;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private static final void drawSelectedLabel() {
        // currentLevel indexes actors, labels and labelOffsets together, and a negative value
        // draws no label.
        if (showLabels() && currentLevel >= 0) {
            int x = toScreen(actors[currentLevel].getX());
            int y = toScreen(actors[currentLevel].getY());
            drawText(1, labels[currentLevel], x, y + labelOffsets[currentLevel], 33);
        }
    }

    // Index of the last 32-pixel tile touched by a span of the given length starting at offset.
    private static int lastTileIndex(int firstTile, int offset, int length) {
        int overflow;
        int tiles = (overflow = length - (32 - offset % 32)) / 32;
        if (overflow % 32 != 0) {
            tiles++;
        }
        return firstTile + tiles;
    }
}
