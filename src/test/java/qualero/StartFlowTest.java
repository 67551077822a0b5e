package qualero;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import org.junit.Test;
import suite.Phone;

/** The start flow through the shipped /qualero resources and scene tables: language list, splash, main menu. */
public class StartFlowTest {
    @Test
    public void languageListThenSplashThenMainMenuWithItsEntries() {
        Phone.startWithoutRecords("qualero.Main");
        Ui.await(102, 5000); // language list
        Phone.key(Phone.FIRE); // takes the language shown first
        Ui.await(95, 2000); // splash while loading
        Ui.await(6, 20000); // main menu
        int count = Phone.intField(Main.class, "listCommandCount");
        int[] entries = Arrays.copyOf((int[]) Phone.field(Main.class, "listCommands"), count);
        // career, quick race, options, help, the JAD's more-games link, exit
        assertArrayEquals(new int[] {15, 16, 17, 18, 666, 42}, entries);
    }
}
