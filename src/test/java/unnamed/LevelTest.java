package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The 27 shipped scene files load through loadLevel, and the fixed-point and spline rules the track rests on. */
public class LevelTest {
    @BeforeClass
    public static void start() {
        Ui.toMainMenu(false);
    }

    private static int column(int x) {
        return Main.worldToPixels(x) / 22;
    }

    @Test
    public void everySceneLoadsFromItsFileWithStartFinishTrackAndASettledCar() throws Exception {
        Main.gameMode = 0;
        for (int board = 0; board < 3; board++) {
            for (int cell = 0; cell < 9; cell++) {
                String name = "movie-" + board + "-level-" + cell;
                DataInputStream file = new DataInputStream(Main.class.getResourceAsStream(name));
                int points = file.readByte();
                int columns = file.readUnsignedShort();
                Main.boardType = board;
                Main.levelIndex = cell;
                Main.loadLevel();
                assertEquals(name, columns, Main.columnCount);
                assertEquals(name, 6 * (points - 1), Main.edgeCount);
                Actor start = Main.sprites[0];
                assertEquals(name, 0, start.kind);
                int finish = -1;
                for (int i = 1; i < Main.spriteCount; i++) {
                    assertTrue(name + " props in x order", Main.sprites[i - 1].x <= Main.sprites[i].x);
                    assertTrue(name + " no stunt kinds outside mode 1", !Main.isEnemyType(Main.sprites[i].kind));
                    finish = Main.sprites[i].kind == 1 ? i : finish;
                }
                assertTrue(name + " has a finish", finish > 0);
                int end = Main.sprites[finish].x;
                assertTrue(name + " track runs past the finish", Main.edgeX[Main.edgeCount - 1] > end);
                assertTrue(name + " columns cover the finish", column(end) < columns);
                // The start stands on the track, and the car settled on it next to the start.
                int ground = Main.evalSegmentAt(0, start.x);
                assertTrue(name, Math.abs(start.y - ground) < 4096);
                int body = Main.bodySlot;
                assertTrue(name, Main.posX[body] > start.x && Main.posX[body] < start.x + 3 * 4096);
                assertTrue(name + " wheels on the ground", Main.slotGrounded[Main.rearWheelSlot] && Main.slotGrounded[Main.frontWheelSlot]);
                // The tiles are drawn at the track's height, in screen px (y down).
                int c = column(start.x);
                assertTrue(name, Math.abs(Main.columnHeights[c] - Main.worldToPixels(Main.pixelsToWorld(320) - Main.evalSegmentAt(0, Main.pixelsToWorld(22 * c + 11)))) < 6);
            }
        }
    }

    @Test
    public void fixedPointAndSplineMath() {
        Main.initTables();
        assertEquals(12288, Main.fixedMul(8192, 6144));
        assertEquals(2048, Main.fixedDiv(4096, 8192));
        assertEquals(8192, Main.isqrt(16384));
        assertEquals(4096, Main.pixelsToWorld(11));
        // 512 steps to the turn: sin 90 degrees is one (16 bits), sin 180 none, sin 270 minus one.
        assertTrue(Math.abs(Main.sin(128) - 65536) < 100);
        assertEquals(-Main.sin(128), Main.sin(384));
        assertEquals(0, Main.mulSin(180, 4096) / 8);
        // The spline passes through its points: t = 0 and t = 1 give p1 and p2.
        assertEquals(100, Main.smoothValue(0, 100, 200, 300, 0));
        assertEquals(200, Main.smoothValue(0, 100, 200, 300, 4096));
        // Three points falling by 100 px every 110 px: six samples per segment, linear in between,
        // world y = 320 - screen y; the normal of a flat stretch points straight up.
        Main.buildEdges(3, new short[] {0, 110, 220, 100, 200, 300});
        assertEquals(12, Main.edgeCount);
        assertTrue(Math.abs(Main.evalSegmentAt(0, Main.pixelsToWorld(55)) - Main.pixelsToWorld(320 - 150)) < 64);
        Main.computeNormal(Main.findSegment(Main.pixelsToWorld(55)));
        assertTrue(Main.normalX > 0 && Main.normalY > 0);
        assertEquals(4096, Main.isqrt(Main.dotProduct(Main.normalX, Main.normalY, Main.normalX, Main.normalY)), 8);
        Main.buildEdges(2, new short[] {0, 220, 100, 100});
        Main.computeNormal(Main.findSegment(Main.pixelsToWorld(50)));
        assertEquals(0, Main.normalX);
        assertEquals(4096, Main.normalY);
        assertEquals("outside the track: the last sample's height", Main.edgeY[Main.edgeCount - 1], Main.evalSegmentAt(0, -4096));
    }
}
