package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import suite.Phone;

public class StartFlowTest {
    /** Language list, logo while loading, sound prompt, then the main menu with its entries. */
    @Test
    public void languageListAndLoadingLeadToTheMainMenu() {
        Phone.startWithoutRecords("unnamed.Main");
        Ui.await(68, 8000);
        Phone.key(Ui.DOWN);
        Phone.key(Ui.FIRE);
        assertEquals("logo", 19, Main.getCurrentState());
        Ui.await(8, 20000);
        assertEquals("de", Main.instance.playerName);
        assertEquals("#30", Main.getString(30));
        Phone.key(Ui.FIRE);
        Ui.await(1, 3000);
        int[] entries = {22, 23, 24, 26, 27, 30};
        assertEquals(entries.length, Main.getItemCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], Main.getItem(i));
        }
    }
}
