package qualero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import suite.Phone;

/** The start flow through the shipped /qualero resources and scene tables: language list, splash, main menu. */
public class StartFlowTest {
    @Test
    public void languageListThenSplashThenMainMenuWithItsEntries() {
        Phone.startWithoutRecords("qualero.Main");
        assertEquals("language list", 102, Phone.waitFor(Main.class, "currentScene", 102, 5000));
        Phone.key(-5); // FIRE takes the language shown first
        assertEquals("splash while loading", 95, Phone.waitFor(Main.class, "currentScene", 95, 2000));
        assertEquals("main menu", 6, Phone.waitFor(Main.class, "currentScene", 6, 20000));
        int count = Phone.intField(Main.class, "listCommandCount");
        int[] entries = Arrays.copyOf((int[]) Phone.field(Main.class, "listCommands"), count);
        // career, quick race, options, help, the JAD's more-games link, exit
        assertArrayEquals(new int[] {15, 16, 17, 18, 666, 42}, entries);
    }
}
