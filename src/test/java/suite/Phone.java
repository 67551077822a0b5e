package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in the MicroEmulator host (headless, 240x320, the suite's JAD) and drives it as a user would. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet class in this JVM; surefire runs each test class in a fresh JVM. */
    public static void start(String midlet) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--propertiesjad", "suite.jad", midlet});
    }

    /** As start, with the record stores kept in memory: the MIDlet starts with none. */
    public static void startWithoutRecords(String midlet) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--rms", "memory", "--propertiesjad", "suite.jad", midlet});
    }

    /** As startWithoutRecords, with the application properties read from another JAD file. */
    public static void startWithoutRecords(String midlet, String jad) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--rms", "memory", "--propertiesjad", jad, midlet});
    }

    /** Presses and releases a key on the current screen, as the phone's keypad does. */
    public static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        pause(120);
        display.keyReleased(code);
        pause(120);
    }

    /** Presses (down) or releases the keys without waiting, as a thumb holding them does. */
    public static void hold(boolean down, int... codes) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int code : codes) {
            if (down) {
                display.keyPressed(code);
            } else {
                display.keyReleased(code);
            }
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a static field of the game, whatever its visibility. */
    public static int intField(Class<?> owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    /** Reads a static field of the game of any type, whatever its visibility. */
    public static Object field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to ms for a static int field of the game to reach the value, and asserts that it did. */
    public static void waitFor(Class<?> owner, String name, int value, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (intField(owner, name) != value && System.currentTimeMillis() < end) {
            pause(50);
        }
        assertEquals(name, value, intField(owner, name));
    }

    /**
     * Starts the game's MIDlet: it runs (appState 1), shows its canvas full screen at 240x320, and
     * its loop ticks (the static int counter grows).
     */
    public static void assertStartsFullScreen(Class<?> main, String counter) {
        start(main.getName());
        waitFor(main, "appState", 1, 5000);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 100 && display.getCurrent() != field(main, "canvas"); i++) {
            pause(50);
        }
        Displayable canvas = (Displayable) field(main, "canvas");
        assertSame(canvas, display.getCurrent());
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        int frames = intField(main, counter);
        pause(1000);
        assertTrue("the loop ticks", intField(main, counter) > frames + 5);
    }
}
