package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;
import suite.Phone;

/**
 * With sound on, a mode-2 run on cell 0 driven to the finish plays the cleared run's track (slot 4)
 * and gets gold in its results; a crash on cell 3 plays the failed run's track (slot 5).
 */
public class EndTrackTest {
    private static void drive(int endState, int track, int... keys) {
        DriveTest.drive(endState, keys);
        assertEquals(track, Phone.intField(Main.class, "currentIndex"));
        assertEquals(Player.STARTED, ((Player) Phone.field(Main.class, "activePlayer")).getState());
    }

    @Test
    public void aClearedRunAndACrashEachPlayTheirTrack() {
        Ui.toMainMenu(true);
        Ui.openBoard(2);
        drive(46, 4, Phone.UP);
        Phone.key(Phone.FIRE);
        Ui.await(51, 2000);
        assertTrue("above the target of 500", Main.getStatusText().indexOf(Main.getString(23)) > 0);
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(54, 20000);
        Phone.key(Phone.DOWN);
        drive(40, 5, Phone.UP, Phone.RIGHT);
    }
}
