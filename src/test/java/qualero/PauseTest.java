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
        Ui.toMainMenu();
        Phone.key(Phone.DOWN);
        assertEquals(1, MenuTest.cursor(6));
        Display display = Display.getDisplay(Main.app);
        display.setCurrent(new Form("call"));
        display.setCurrent(Main.canvas);
        Phone.waitFor(Main.class, "appState", 2, 2000); // paused
        int time = Main.getFrameTime();
        Phone.key(Phone.DOWN); // other keys do nothing while paused
        Phone.pause(300);
        assertEquals(1, MenuTest.cursor(6));
        assertEquals("the game clock stands", time, Main.getFrameTime());
        Phone.key(Phone.LEFT_SOFT); // "Resume"
        assertEquals("running", 1, Phone.intField(Main.class, "appState"));
        Phone.pause(300);
        assertTrue("the game clock runs again", Main.getFrameTime() > time);
        assertEquals(6, Phone.intField(Main.class, "currentScene"));
        Phone.key(Phone.DOWN);
        assertEquals("the menu goes on from the same entry", 2, MenuTest.cursor(6));
    }
}
