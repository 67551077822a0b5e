/*
 * Tests that call the game's rule methods directly on Main's static state, with no keys. Each test
 * starts from reset(), which rebuilds the tables and counters and puts a three-slot car at rest.
 * step() then sets the body's position, turn, fall speed and ground contact before one handleInput
 * call. Score, flags, damage and the run's end are read back from Main's fields. start() brings
 * the game to its main menu once for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a run rests on: props met by the body, driving, flips, jumps, damage, and what modes 1 and 2 keep of a run. */
public class RulesTest {
    /**
     * Fixed-point scale of positions and speeds: 100 * UNIT is 100 units, the measure that scoring
     * counts in.
     */
    private static final int UNIT = 4096;
    private static final int BODY = 0, REAR = 1, FRONT = 2;

    @BeforeClass
    public static void start() {
        Ui.toMainMenu(false);
    }

    /** A car of three slots standing still; nothing scored, no damage. */
    @Before
    public void reset() {
        Main.initTables();
        Main.clearCounters();
        Main.resetState();
        Main.resetAchievements();
        Main.gameMode = 0;
        Main.drifting = Main.airborne = false;
        Main.bodySlot = BODY;
        Main.rearWheelSlot = REAR;
        Main.frontWheelSlot = FRONT;
        for (int slot = 0; slot < 3; slot++) {
            // All three slots stand at x = 100 units with no speed and no turn.
            Main.posX[slot] = 100 * UNIT;
            Main.velocityX[slot] = Main.velocityY[slot] = Main.angle[slot] = 0;
        }
    }

    /** One step of handleInput with the car at x, turned by degrees, falling at vy, and which slots touch the ground. */
    private static void step(int x, int degrees, int vy, boolean body, boolean wheels) {
        Main.posX[BODY] = x;
        Main.velocityX[BODY] = UNIT;
        Main.velocityY[BODY] = vy;
        // Ceiling of degrees * UNIT / 57, taken by negating floorDiv; 180 degrees gives 737280 /
        // 57 = 12934.7, so 12935.
        Main.angle[BODY] = -Math.floorDiv(-degrees * UNIT, 57);
        Main.slotHit[BODY] = body;
        // Both wheels always share one flag for being hit and for being grounded.
        Main.slotHit[REAR] = Main.slotHit[FRONT] = Main.slotGrounded[REAR] = Main.slotGrounded[FRONT] = wheels;
        Main.handleInput(0, 0, false);
    }

    @Test
    public void propsInReachAreTakenAndTheFinishLineEndsTheRun() {
        // Kinds 0, 2, 7 and 1 are placed at x 110, 220, 300 and 440 px: start line, box, can and
        // finish.
        Main.addSprite(0, 0, 110, 220, 0, true, 8);
        Main.addSprite(2, 22, 220, 209, 0, false, -1);
        Main.addSprite(7, 22, 300, 190, 0, false, -1);
        Main.addSprite(1, 0, 440, 220, 0, true, 8);
        // y = 320 - 209 = 111 px. A body at x 225 with a 14 px reach covers the box at 220 but not
        // the can at 300.
        int r = Main.pixelsToWorld(14), y = Main.pixelsToWorld(320 - 209);
        Main.collideSprites(Main.pixelsToWorld(225), y, r, BODY);
        assertEquals("the start line behind the body is passed", -1, Main.sprites[0].kind);
        assertEquals("the box broke: score and damage", 250, Main.score);
        assertEquals(5, Main.damage);
        assertEquals(-1, Main.sprites[1].kind);
        assertEquals("the can is out of reach", 7, Main.sprites[2].kind);
        // The big can adds 2500 to the box's 250.
        Main.collideSprites(Main.pixelsToWorld(300), y, r, BODY);
        assertEquals("the big can: score and nitro", 2750, Main.score);
        assertEquals(48, Main.nitroLevel);
        assertFalse(Main.stageCleared);
        Main.collideSprites(Main.pixelsToWorld(450), y, r, BODY);
        assertTrue(Main.stageCleared);
        assertFalse("props no longer count once the run is over", Main.collisionsEnabled);
    }

    @Test
    public void drivingWithBothWheelsDownScoresFivePerUnit() {
        // From 100 units to 110 units plus 100: ten whole units at 5 each make 50, and the
        // leftover fraction adds nothing.
        step(100 * UNIT, 0, 0, false, true);
        step(110 * UNIT + 100, 0, 0, false, true);
        assertEquals(50, Main.score);
        step(120 * UNIT, 0, 0, false, false);
        assertEquals("not while in the air", 50, Main.score);
    }

    @Test
    public void aBackflipOfNineHundredDegreesAndALongJumpScoreOnLanding() {
        // The turn grows to 950 degrees while both wheels are off the ground, and nothing scores
        // until the landing step.
        step(100 * UNIT, 0, 0, false, false);
        step(180 * UNIT, 500, 0, false, false);
        assertEquals(0, Main.score);
        step(230 * UNIT, 950, 0, false, true);
        assertEquals("5 for each degree past 180", (950 - 180) * 5, Main.score);
        assertTrue(Main.isFlagSet(1024));
        assertFalse(Main.isFlagSet(512));
        assertTrue("a jump of 130 units", Main.isFlagSet(2));
        Main.resetAchievements();
        Main.score = 0;
        step(100 * UNIT, 0, 0, false, false);
        // A turn of -900 scores the same way, (900 - 180) * 5 = 3600, and sets flag 512 instead of
        // 1024. Ten units in the air is too short for flag 2.
        step(110 * UNIT, -900, 0, false, true);
        assertEquals(720 * 5, Main.score);
        assertTrue("forward flip", Main.isFlagSet(512));
        assertFalse("a short jump", Main.isFlagSet(2));
    }

    @Test
    public void hardLandingsDamageAFullMeterEndsTheRunAndSoDoesTheRoof() {
        // Each pair lifts the car off the ground first, so the following step is a landing at the
        // given fall speed.
        step(100 * UNIT, 0, 0, false, false);
        step(110 * UNIT, 0, -40000, false, true);
        assertEquals("on the wheels: half the excess speed of 20000 in 40000, times 10 %", 5, Main.damage);
        step(120 * UNIT, 0, 0, false, false);
        step(130 * UNIT, 0, -60000, true, false);
        assertEquals("on the body: times 25 %", 5 + 25, Main.damage);
        assertFalse(Main.stageFailed);
        // These nine steps, turned over by 180 degrees, follow the body-only step above, ten in
        // all. The next one ends the run with label 14.
        for (int i = 1; i < 10; i++) {
            step(130 * UNIT, 180, 0, true, false);
        }
        assertFalse("10 steps on the body alone are allowed", Main.stageFailed);
        step(130 * UNIT, 180, 0, true, false);
        assertEquals(14, Main.labelIndex);
        Main.resetState();
        assertEquals("a new run starts with an empty meter", 0, Main.damage);
        // Four body landings at -60000, 25 each, take the emptied meter to 100.
        for (int i = 0; i < 4; i++) {
            step(100 * UNIT, 0, 0, false, false);
            step(110 * UNIT, 0, -60000, true, false);
        }
        assertTrue(Main.stageFailed);
        assertEquals("damage meter full", 13, Main.labelIndex);
    }

    /** Mode 1 keeps one result per cell, judged against the cell's target (table 8, column 1); mode 2 gives no medal, bronze, silver or gold by the cell's targets. */
    @Test
    public void stuntModesKeepOneRunPerCellAndMedalsGoByTheTargets() {
        Main.resetCells();
        Main.resetCellTargets();
        Main.boardType = 0;
        Main.stageCleared = true;
        Main.gameMode = 1;
        Main.levelIndex = 2;
        // One below gold: the result is stored but meets no target.
        Main.score = Main.getGoldScore(0, 2) - 1;
        Main.storeResult();
        assertEquals(Main.score, Main.getCellResult(0, 2));
        Main.cursorIndex = 2;
        assertFalse("no second try", Main.canPlayCurrentCell());
        assertEquals(0, Main.countTargetsMet(0));
        // Every cell of boards 0 to 2 has targets above zero in strictly rising order.
        for (int board = 0; board < 3; board++) {
            for (int cell = 0; cell < 9; cell++) {
                int bronze = Main.getBronzeScore(board, cell), silver = Main.getSilverScore(board, cell);
                assertTrue(board + "/" + cell, 0 < bronze && bronze < silver && silver < Main.getGoldScore(board, cell));
            }
        }
        Main.gameMode = 2;
        Main.levelIndex = 0;
        // The scores are just below bronze, then bronze, silver and gold. Entry i expects string
        // 26 - i in the status text, from 26 for no medal down to 23 for gold.
        int[] scores = {Main.getBronzeScore(0, 0) - 1, Main.getBronzeScore(0, 0), Main.getSilverScore(0, 0), Main.getGoldScore(0, 0)};
        for (int medal = 0; medal < 4; medal++) {
            Main.score = scores[medal];
            Main.storeResult();
            assertTrue(Main.getStatusText(), Main.getStatusText().indexOf(Main.getString(26 - medal)) > 0);
        }
    }
}
