package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import suite.Phone;

public class StartTest {
    @Test
    public void startsFullScreenAndKeepsItsLoopRunning() {
        Phone.start("unnamed.Main");
        assertEquals("running", 1, Phone.waitFor(Main.class, "appState", 1, 5000));
        Display display = Display.getDisplay(Main.instance);
        for (int i = 0; i < 100 && display.getCurrent() != Main.canvas; i++) {
            Phone.pause(50);
        }
        assertSame(Main.canvas, display.getCurrent());
        assertEquals(240, Main.canvas.getWidth());
        assertEquals(320, Main.canvas.getHeight());
        int frames = Main.frameCounter;
        Phone.pause(1000);
        assertTrue("the game loop ticks", Main.frameCounter > frames + 5);
    }
}
