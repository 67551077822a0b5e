package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import suite.Phone;

/** The host takes the screen away (hideNotify): the game pauses under the bar, and its left soft key resumes it. */
public class PauseTest {
    @Test
    public void hideNotifyPausesAndTheLeftSoftKeyResumesWhereItStopped() {
        Phone.startWithoutRecords("qualero.Main");
        Phone.waitFor(Main.class, "currentScene", 102, 5000);
        Phone.key(-5);
        assertEquals(6, Phone.waitFor(Main.class, "currentScene", 6, 20000));
        Phone.key(-2);
        assertEquals(1, MenuTest.cursor(6));
        Display display = Display.getDisplay(Main.app);
        display.setCurrent(new Form("call"));
        display.setCurrent(Main.canvas);
        assertEquals("paused", 2, Phone.waitFor(Main.class, "appState", 2, 2000));
        int time = Main.getFrameTime();
        Phone.key(-2); // other keys do nothing while paused
        Phone.pause(300);
        assertEquals(1, MenuTest.cursor(6));
        assertEquals("the game clock stands", time, Main.getFrameTime());
        Phone.key(-6); // "Resume"
        assertEquals("running", 1, Phone.intField(Main.class, "appState"));
        Phone.pause(300);
        assertTrue("the game clock runs again", Main.getFrameTime() > time);
        assertEquals(6, Phone.intField(Main.class, "currentScene"));
        Phone.key(-2);
        assertEquals("the menu goes on from the same entry", 2, MenuTest.cursor(6));
    }
}
