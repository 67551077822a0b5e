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
        assertSame(Main.canvas, Display.getDisplay(Main.instance).getCurrent());
        assertEquals(240, Main.canvas.getWidth());
        assertEquals(320, Main.canvas.getHeight());
        int frames = Main.frameCounter;
        Phone.pause(1000);
        assertTrue("the game loop ticks", Main.frameCounter > frames + 5);
    }
}
