package suite;

import java.lang.reflect.Field;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a MIDlet in the MicroEmulator host (headless, 240x320, the suite's JAD) and drives it as a user would. */
public final class Phone {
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

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a static field of the game, whatever its visibility. */
    public static int intField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /** Waits up to ms for a static int field to reach the value; returns the last value read. */
    public static int waitFor(Class<?> owner, String name, int value, long ms) {
        long end = System.currentTimeMillis() + ms;
        int v = intField(owner, name);
        while (v != value && System.currentTimeMillis() < end) {
            pause(50);
            v = intField(owner, name);
        }
        return v;
    }
}
