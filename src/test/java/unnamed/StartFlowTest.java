/*
 * Starts the game from a copy of suite.jad without its GameLinkEnabled lines and picks the second
 * language. It then checks the logo state, the "de" language code, string lookups and the main
 * menu's five entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import suite.Phone;

public class StartFlowTest {
    /**
     * Language list, logo while loading, sound prompt, then the main menu with its entries; the
     * suite's JAD without GameLinkEnabled, so the more-games entry is left out.
     */
    @Test
    public void languageListAndLoadingLeadToTheMainMenu() throws Exception {
        List<String> jad = new ArrayList<String>(Files.readAllLines(Paths.get("suite.jad")));
        jad.removeIf(line -> line.startsWith("GameLinkEnabled"));
        // The temp file is removed when the JVM exits.
        File noLink = File.createTempFile("nolink", ".jad");
        noLink.deleteOnExit();
        Files.write(noLink.toPath(), jad);
        Phone.startWithoutRecords("unnamed.Main", noLink.getPath());
        Ui.await(68, 8000);
        // DOWN moves to the second language, which the test expects to be "de".
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("logo", 19, Main.getCurrentState());
        Ui.await(8, 20000);
        assertEquals("de", Main.instance.languageCode);
        assertEquals("a last token of one letter", "x", Main.tokenAt("de,x", 1, ','));
        assertEquals("#30", Main.getString(30));
        Phone.key(Phone.FIRE);
        Ui.await(1, 3000);
        int[] entries = {22, 23, 24, 26, 27};
        assertEquals(entries.length, Main.getItemCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], Main.getItem(i));
        }
    }
}
