/*
 * Starts the game MIDlet and checks its full-screen canvas and ticking frame counter.
 */
package qualero;

import org.junit.Test;
import suite.Phone;

public class StartTest {
    @Test
    public void startsFullScreenAndKeepsItsFrameLoopRunning() {
        Phone.assertStartsFullScreen(Main.class, "frameNumber");
    }
}
