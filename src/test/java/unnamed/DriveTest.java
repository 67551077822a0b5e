package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import suite.Phone;

/**
 * A player opens board 0 from the main menu, drives cell 0 to the finish with the keys, reads the
 * result and finds the cell kept on the board; a second run, on cell 3, crashes on the ramp and
 * ends with its failure. The progress record holds both, as after a restart.
 */
public class DriveTest {
    /** Starts the run on the board cursor's cell and drives with the keys held until the run is over. */
    static void drive(int endState, int... keys) {
        Ui.startCell();
        Phone.hold(true, keys);
        Ui.await(endState, 30000);
        Phone.hold(false, keys);
    }

    @Test
    public void aDriveReachesTheFinishIsScoredAndKeptAndACrashFails() throws Exception {
        Ui.toMainMenu(false);
        Ui.openBoard(0);
        assertEquals(0, Main.boardType);
        assertTrue("cell 3 is locked at first", Main.isCellBlocked(0, 3));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Ui.await(64, 2000);
        Ui.await(54, 4000);
        Phone.key(Phone.UP);

        drive(46, Phone.UP);
        assertTrue(Main.stageCleared);
        int score = Main.score;
        // 5 for each unit driven with both wheels down, 250 for the box on the way.
        assertTrue("score " + score, score > 250 + 5 * 80);
        Phone.key(Phone.FIRE);
        Ui.await(51, 2000);
        String result = Main.getStatusText();
        assertTrue(result, result.indexOf(Main.getString(16) + " " + score) >= 0);
        assertTrue(result.indexOf(Main.getString(22)) < 0);
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(54, 20000);
        assertEquals(score, Main.getCellResult(0, 0));
        assertEquals(1, Main.getCellCount(0, 0));
        assertFalse("the cell below is open now", Main.isCellBlocked(0, 3));
        assertEquals(Main.getString(17) + " " + score, Main.getCellStatusText());

        // Throttle and lean forward from the start: the car noses over the ramp onto its roof.
        Phone.key(Phone.DOWN);
        drive(40, Phone.UP, Phone.RIGHT);
        assertTrue(Main.stageFailed);
        assertEquals("lying on its roof", 14, Main.labelIndex);
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(51, 2000);
        assertTrue(Main.getStatusText().indexOf(Main.getString(22)) >= 0);
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(54, 20000);
        assertEquals("a failed run keeps no best", 0, Main.getCellResult(0, 3));
        assertEquals(1, Main.getCellCount(0, 3));
        assertTrue(Main.isCellBlocked(0, 6));

        // Forget the progress in memory and read the record back (task 2), as the start does.
        Main.runResults[0] = Main.cellPlayCounts[3] = Main.lastOpenCell = 0;
        Field tasks = Main.class.getDeclaredField("pendingTasks");
        tasks.setAccessible(true);
        tasks.setInt(null, 2);
        synchronized (Main.lock) {
            Main.instance.drainPendingTasks();
        }
        assertEquals(score, Main.getCellResult(0, 0));
        assertEquals(1, Main.getCellCount(0, 3));
        assertFalse(Main.isCellBlocked(0, 3));
    }
}
