package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import suite.Phone;

/** A stunt run driven with keys is recorded, kept in the replay record and played back from the board menu. */
public class ReplayTest {
    /** Body x in level px. */
    private static int bodyX() {
        return Main.posX[Main.bodySlot] * 11 / 4096;
    }

    @Test
    public void aRecordedRunReplaysFromTheStoreToTheSameEndState() {
        Ui.toMainMenu(false);
        Ui.openBoard(1);
        assertEquals("stunt mode", 1, Main.gameMode);
        Ui.startCell();
        // Throttle past the stop line, then brake to a stop before the mark: the stop challenge is met.
        Phone.hold(true, Phone.UP);
        for (int i = 0; i < 200 && bodyX() < 720; i++) {
            Phone.pause(20);
        }
        Phone.hold(false, Phone.UP);
        Phone.hold(true, Phone.DOWN);
        Ui.await(46, 10000);
        Phone.hold(false, Phone.DOWN);
        assertTrue(Main.stageCleared);
        int stopX = Main.stopX, score = Main.score, steps = Main.rawPos;
        Phone.key(Phone.FIRE);
        Ui.await(51, 2000);
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(54, 20000);
        // Only the record store still holds the run, as after a restart.
        Main.rawPos = 0;
        Arrays.fill(Main.rawBuf, (byte) 0);
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(44, 2000);
        Ui.choose(34);
        Ui.await(57, 20000);
        assertEquals(steps, Main.rawPos);
        // The replay ends with command 67 and returns to the board, the run as it was driven.
        Ui.await(54, 30000);
        assertTrue(Main.stageCleared);
        assertEquals(stopX, Main.stopX);
        assertEquals(score, Main.score);
    }
}
