package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import suite.Phone;

public class StartTest {
    @Test
    public void startsFullScreenAndKeepsItsFrameLoopRunning() {
        Phone.start("qualero.Main");
        assertEquals("running", 1, Phone.waitFor(Main.class, "appState", 1, 5000));
        Display display = Display.getDisplay(Main.app);
        for (int i = 0; i < 100 && display.getCurrent() != Main.canvas; i++) {
            Phone.pause(50);
        }
        assertSame(Main.canvas, display.getCurrent());
        assertEquals(240, Main.canvas.getWidth());
        assertEquals(320, Main.canvas.getHeight());
        int frames = Main.cellCount;
        Phone.pause(1000);
        assertTrue("the frame loop ticks", Main.cellCount > frames + 5);
    }
}
