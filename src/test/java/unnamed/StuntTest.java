package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stunt-mode scenes of board 0 driven by a script of input steps (one byte per 60 ms step, as the
 * replay stores them) through the game's own step, updateReplayFrame, while the game waits on its main
 * menu.
 */
public class StuntTest {
    static final int GAS = 1, BRAKE = 2, COAST = 0, LEAN_BACK = 4;

    @BeforeClass
    public static void start() {
        Ui.toMainMenu(false);
        Main.initTables();
    }

    /** Loads cell of board 0 in mode 1 as a run starts (states 14 and 56) and plays the steps. */
    static void drive(int cell, int... stepsAndCounts) {
        load(cell);
        play(stepsAndCounts);
    }

    static void load(int cell) {
        Main.gameMode = 1;
        Main.boardType = 0;
        Main.levelIndex = cell;
        Main.resetAchievements();
        Main.loadLevel();
        Main.resetState();
    }

    /** Plays pairs of (input byte, step count). */
    static void play(int... stepsAndCounts) {
        Main.rawPos = 0;
        for (int i = 0; i < stepsAndCounts.length; i += 2) {
            for (int k = 0; k < stepsAndCounts[i + 1]; k++) {
                Main.rawBuf[Main.rawPos++] = (byte) stepsAndCounts[i];
            }
        }
        Main.playbackIndex = 0;
        while (Main.playbackIndex < Main.rawPos) {
            Main.updateReplayFrame();
        }
    }

    static int kindAt(int i) {
        return Main.sprites[i].kind;
    }

    /** Cell 0: gas past the stop line, then brake: the car stops short of the mark and the scene is cleared. */
    @Test
    public void stoppingBeforeTheMarkClearsAndDrivingThroughFails() {
        drive(0, GAS, 55, BRAKE, 30);
        assertTrue(Main.stageCleared);
        int mark = Main.sprites[Main.focusActorIndex].x;
        assertTrue(Main.stopX > 0 && Main.stopX < mark);
        assertTrue("the must-hit box was hit and scored", Main.score >= 250);
        drive(0, GAS, 90);
        assertTrue(Main.stageFailed);
        assertEquals("passed the mark", 12, Main.labelIndex);
        assertEquals(Main.getString(151), Main.getCurrentLabel());
    }

    /** Cell 3: the backflip line sits past the ramp's lip; leaning back in the air turns the car over once. */
    @Test
    public void aBackflipIsJudgedOnLanding() {
        drive(3, GAS, 56, GAS | LEAN_BACK, 40, GAS, 30);
        assertFalse(Main.flipChallenge || Main.stageFailed);
        assertTrue("flip bonus", Main.score > 2000);
        drive(3, GAS, 50, GAS | LEAN_BACK, 50);
        assertEquals("less than half a turn", 9, Main.labelIndex);
    }

    /** Mode 1 spawns the stunt kinds and a kind-32 line right after a must-hit prop; other modes skip them. */
    @Test
    public void onlyModeOneSpawnsTheStuntPropsAndMissingTheMustHitPropFails() {
        Main.gameMode = 0;
        Main.boardType = 0;
        Main.levelIndex = 0;
        Main.loadLevel();
        int plain = Main.spriteCount;
        load(0);
        assertEquals(plain + 3, Main.spriteCount);
        assertEquals(2, kindAt(1));
        assertEquals(32, kindAt(2));
        assertEquals(26, kindAt(3));
        // As if the car had jumped over the must-hit box: crossing its line ends the run.
        load(0);
        Main.sprites[1].kind = -1;
        play(GAS, 50);
        assertEquals(8, Main.labelIndex);
    }

    /** Cell 1: the rival starts at its line; a player who lets go falls behind and the rival gets away. */
    @Test
    public void theRivalGetsAwayFromAPlayerWhoStops() {
        drive(1, GAS, 42, COAST, 60);
        assertFalse(Main.bossAlive);
        assertEquals(6, Main.labelIndex);
    }

    /** Cell 2: the helicopter flies in and its drops hit a car that keeps under it. */
    @Test
    public void helicopterDropsDamageTheCar() {
        int[] script = {GAS, 30, COAST, 10};
        int[] pulses = new int[script.length + 28];
        System.arraycopy(script, 0, pulses, 0, script.length);
        for (int i = script.length; i < pulses.length; i += 4) {
            pulses[i] = GAS;
            pulses[i + 1] = 3;
            pulses[i + 2] = COAST;
            pulses[i + 3] = 10;
        }
        drive(2, pulses);
        assertTrue(Main.isLost);
        // The scene's box, crate and glass add 14 at most; the rest are drops (10 each).
        assertTrue("damage " + Main.damage, Main.damage >= 24);
    }
}
