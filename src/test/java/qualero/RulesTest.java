package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import suite.Phone;
import unnamed.AiCar;
import unnamed.Cell;

/** The rules the race rests on: fixed point and vectors, collisions, checkpoint and lap order, ranking. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Ui.toMainMenu();
    }

    static void near(int expected, int actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 2);
    }

    @Test
    public void fixedPointAndVectors() {
        assertEquals(24576, Main.fixedMul(8192, 12288)); // 2.0 * 3.0
        assertEquals(12288, Main.fixedDiv(24576, 8192));
        assertEquals(8192, Main.fixedSqrt(16384));
        long up = Main.vectorFromAngle(90, 4096); // angles count counter-clockwise, y grows down
        near(0, Main.vectorX(up));
        near(-4096, Main.vectorY(up));
        assertEquals(90, Main.vectorAngle(Main.packVector(0, 5)));
        assertEquals(180, Main.vectorAngle(Main.packVector(-3, 0)));
        near(45, Main.vectorAngle(Main.packVector(100, 100)));
        long turned = Main.rotateVector(Main.packVector(4096, 0), 90);
        near(0, Main.vectorX(turned));
        near(4096, Main.vectorY(turned));
        assertEquals(Main.packVector(-3, 7), Main.negateVector(Main.packVector(3, -7)));
        assertEquals(Main.packVector(-3, 0), Main.negateVector(Main.packVector(3, 0)));
        assertEquals(16384, Main.lengthSquared(Main.packVector(8192, 0)));
        assertEquals(Main.packVector(122880, 73728), Main.cellCenter(2, 1));
        assertEquals(2, Main.toTile(122880));
        assertEquals(1439, AiCar.normalizeAngle(-1));
        assertEquals(20, Main.angleDelta(10, 350));
        assertEquals(-20, Main.angleDelta(350, 10));
    }

    @Test
    public void wallsBounceCarsBackAndCarsPushEachOther() {
        synchronized (Main.lock) {
            Main.loadLevel(false);
            // heading up from the street on rows 16-20 into the block above (rows 9-15): the move is
            // refused, the car comes back at half speed
            AiCar car = Main.player;
            Main.placeAt(car, 12, 17, 0, 0, 0);
            car.velocity = Main.vectorFromAngle(90, 10000);
            int y = car.tileY();
            for (int i = 0; i < 10 && Main.vectorY(car.velocity) < 0; i++) {
                car.update(); // proposes the move
                Main.resolveOverlaps(); // commits it
            }
            assertTrue(Main.vectorY(car.velocity) > 3000 && Main.vectorY(car.velocity) < 5000);
            assertTrue(car.tileY() >= 16 && car.tileY() <= y);
            // a car running into the back of a standing one slows down and pushes it on
            AiCar other = new AiCar(Main.app, 2, 2, -1, 0);
            Main.placeAt(car, 40, 18, 1, 0, 0);
            Main.placeAt(other, 40, 18, 1, 60, 10);
            car.velocity = Main.packVector(8000, 0);
            assertTrue(car.collideWith(other));
            assertTrue(Main.vectorX(car.velocity) < 8000);
            assertTrue(Main.vectorX(other.velocity) > 0);
        }
    }

    @Test
    public void checkpointsCountOnlyInOrderAndTheLastLapEndsTheRace() {
        synchronized (Main.lock) {
            Main.loadLevel(false);
            Main.startStage(1, -1, -1, true, -1); // track 1: two laps of 9 checkpoints
            Main.clock.time += 20000; // the race runs
            AiCar player = Main.player;
            assertEquals(2, Main.lapCount);
            assertEquals(8, player.checkpointsLeft); // the start (card 0) counts as passed
            Main.advancePlayer(player, 3);
            assertEquals(8, player.checkpointsLeft);
            for (int i = 1; i < 9; i++) {
                Main.advancePlayer(player, i);
            }
            assertEquals(0, player.lapsLeft); // the last lap: every card again, the start first
            assertEquals(9, player.checkpointsLeft);
            Main.advancePlayer(player, 5);
            assertEquals(9, player.checkpointsLeft);
            assertEquals(0, player.finishTime);
            for (int i = 0; i < 9; i++) {
                Main.advancePlayer(player, i);
            }
            assertTrue("finished", player.finishTime != 0);
        }
    }

    @Test
    public void opponentsAheadRankBeforeThePlayerAndTheLastOfALapIsEliminated() {
        synchronized (Main.lock) {
            Main.loadLevel(false);
            Main.startStage(4, 0, 2, false, 0); // track 4: one opponent, elimination over three laps
            Main.clock.time += 20000;
            AiCar player = Main.player;
            AiCar rival = Main.activePlayers[1];
            assertEquals(2, Main.activeCount);
            Main.updateRacePosition();
            assertEquals(1, Main.racePosition);
            Main.advancePlayer(rival, 1);
            Main.advancePlayer(rival, 2);
            Main.updateRacePosition();
            assertEquals(2, Main.racePosition);
            for (int i = 1; i < 4; i++) {
                Main.advancePlayer(player, i);
            }
            Main.updateRacePosition();
            assertEquals(1, Main.racePosition);
            for (int i = 3; i < 9; i++) {
                Main.advancePlayer(rival, i);
            }
            assertEquals("the player trails the first lap: out", 2, Main.roundResult);
            assertTrue(player.finishTime != 0);
            // on a one-lap track an opponent that finishes first beats the player
            Main.loadLevel(false);
            Main.startStage(0, 0, 2, false, 0);
            rival = Main.activePlayers[1];
            for (int i = 1; i < 9; i++) {
                Main.advancePlayer(rival, i);
            }
            assertTrue(rival.finishTime != 0);
            Main.updateRacePosition();
            assertEquals(2, Main.racePosition);
        }
    }

    /** 127 slots hold the entities: at that count an effect makes room for the next one. */
    @Test(timeout = 20000)
    public void atTheSlotLimitAnEffectMakesRoomForANewEntity() {
        synchronized (Main.lock) {
            Main.loadLevel(false);
            while (Phone.intField(Main.class, "entityCount") < 127) {
                new Cell(Main.app, 13).setCell(10, 10);
            }
        }
        new Cell(Main.app, 13).setCell(10, 10); // outside the lock: it would spin for a free slot
        assertEquals(127, Phone.intField(Main.class, "entityCount"));
    }
}
