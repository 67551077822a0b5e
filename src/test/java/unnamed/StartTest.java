/*
 * Checks that the game starts full screen and frameCounter keeps advancing.
 */
package unnamed;

import org.junit.Test;
import suite.Phone;

public class StartTest {
    @Test
    public void startsFullScreenAndKeepsItsLoopRunning() {
        Phone.assertStartsFullScreen(Main.class, "frameCounter");
    }
}
