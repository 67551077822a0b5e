package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.microemu.MIDletBridge;
import suite.Phone;

/** A stunt run driven with keys is recorded, kept in the replay record and played back from the board menu. */
public class ReplayTest {
    private static void hold(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /** Body x in level px. */
    private static int bodyX() {
        return Main.posX[Main.effectSlotA] * 11 / 4096;
    }

    @Test
    public void aRecordedRunReplaysFromTheStoreToTheSameEndState() {
        Ui.toMainMenu(false);
        Ui.choose(22);
        Ui.await(2, 2000);
        Phone.key(Ui.DOWN);
        Phone.key(Ui.FIRE);
        assertEquals("stunt mode", 1, Main.gameMode);
        Ui.await(63, 2000);
        Phone.key(Ui.FIRE);
        Ui.await(54, 20000);
        Phone.key(Ui.FIRE);
        Ui.await(12, 20000);
        Phone.key(Ui.RIGHT_SOFT);
        Ui.await(56, 10000);
        // Throttle past the stop line, then brake to a stop before the mark: the stop challenge is met.
        hold(Ui.UP, true);
        for (int i = 0; i < 200 && bodyX() < 720; i++) {
            Phone.pause(20);
        }
        hold(Ui.UP, false);
        hold(Ui.DOWN, true);
        Ui.await(46, 10000);
        hold(Ui.DOWN, false);
        assertTrue(Main.stageCleared);
        int stopX = Main.stopX, score = Main.score, steps = Main.rawPos;
        Phone.key(Ui.FIRE);
        Ui.await(51, 2000);
        Phone.key(Ui.RIGHT_SOFT);
        Ui.await(54, 20000);
        // Only the record store still holds the run, as after a restart.
        Main.rawPos = 0;
        Arrays.fill(Main.rawBuf, (byte) 0);
        Phone.key(Ui.RIGHT_SOFT);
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
