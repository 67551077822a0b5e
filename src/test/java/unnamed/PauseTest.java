package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;
import suite.Phone;

public class PauseTest {
    /** Pixels of the bottom bar (y 214-319) that are not black: the "Paused" and resume labels on black. */
    private static int barText() {
        Image shot = Image.createImage(240, 320);
        Main.paint(shot.getGraphics(), 240, 320);
        int[] rgb = new int[240 * 106];
        shot.getRGB(rgb, 0, 240, 0, 214, 240, 106);
        int n = 0;
        for (int p : rgb) {
            n += (p & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * Another screen hiding the canvas (hideNotify) and the host's pauseApp both pause with the
     * bar; other keys are swallowed and the left soft key resumes the loop.
     */
    @Test
    public void hideNotifyAndPauseAppShowThePauseBarAndTheSoftKeyResumes() {
        Ui.toMainMenu(true);
        Display display = Display.getDisplay(Main.instance);
        display.setCurrent(new Form("call"));
        Phone.pause(300);
        assertEquals(2, Main.appState);
        display.setCurrent(Main.canvas);
        Phone.pause(300);
        int text = barText();
        assertTrue(text > 50 && text < 240 * 106 / 8);
        Phone.key(Phone.DOWN);
        assertEquals(2, Main.appState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, Main.appState);
        int frames = Main.frameCounter;
        Phone.pause(500);
        assertTrue(Main.frameCounter > frames + 3);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(2, Main.appState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, Main.appState);
        assertEquals(1, Main.getCurrentState());
    }
}
