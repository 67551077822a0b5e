package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import suite.Phone;

/** The main menu and the screens it opens; every test starts and ends on the main menu. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Ui.toMainMenu(true);
    }

    @After
    public void backOnTheMainMenu() {
        assertEquals(1, Main.getCurrentState());
    }

    private static int page() {
        return Phone.intField(GameMenu.class, "page");
    }

    /** Each entry opens its screen; its back key returns to the menu with the entry still selected. */
    @Test
    public void entriesOpenTheirScreensAndBackReturns() {
        int[][] entryScreenBack = {{23, 7, Phone.RIGHT_SOFT}, {26, 6, Phone.RIGHT_SOFT}, {27, 61, Phone.RIGHT_SOFT}};
        for (int[] e : entryScreenBack) {
            Ui.choose(e[0]);
            assertEquals(e[1], Main.getCurrentState());
            Phone.key(e[2]);
            assertEquals(1, Main.getCurrentState());
            assertEquals(e[0], Ui.selected());
        }
    }

    @Test
    public void listCursorWrapsAtBothEnds() {
        while (Main.getSelection() != 0) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.UP);
        assertEquals(Main.getItemCount() - 1, Main.getSelection());
        Phone.key(Phone.DOWN);
        assertEquals(0, Main.getSelection());
    }

    /** Back walks the chain of screens: reset prompt to options, options to the main menu. */
    @Test
    public void backReturnsToTheStateItCameFrom() {
        Ui.choose(23);
        Ui.choose(28);
        assertEquals(58, Main.getCurrentState());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(7, Main.getCurrentState());
        Phone.key(Phone.RIGHT_SOFT);
    }

    /** Help turns its pages with the arrows; once read, any key leaves it. */
    @Test
    public void helpTurnsPagesWithTheArrows() {
        Ui.choose(24);
        assertEquals(30, Main.getCurrentState());
        assertTrue(GameMenu.canScrollUp() && !GameMenu.canScrollDown());
        Phone.key(Phone.DOWN);
        assertEquals(1, page());
        assertTrue(GameMenu.canScrollUp() && GameMenu.canScrollDown());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, page());
        Phone.key(Phone.UP);
        assertEquals(1, page());
        Phone.key(Phone.FIRE);
    }

    /** About shows the suite's MIDlet-Version; the soft key turns pages, then offers ok. */
    @Test
    public void aboutCarriesTheVersionAndOffersOkOnceRead() {
        Ui.choose(26);
        assertTrue(Main.instance.getModeString().startsWith("#93 1.0.0|"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, page());
        assertEquals("#40", Main.getFirstSoftKeyLabel());
        Phone.key(Phone.LEFT_SOFT);
    }

    /** More games is labelled and launched from the JAD; ok returns to the menu. */
    @Test
    public void moreGamesLaunchesTheJadsLink() {
        assertEquals("More games", Main.labelA);
        Ui.choose(30);
        assertEquals(69, Main.getCurrentState());
        assertEquals("http://localhost:8080/games/en", Main.labelB);
        assertEquals(Main.getString(181), Main.instance.getModeString());
        Phone.key(Phone.FIRE);
        assertEquals("a link name in Korean", "\uB354 \uAC8C\uC784", Main.unescape("\\uB354 \\uAC8C\\uC784"));
    }
}
