package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
        assertEquals("More games", Main.gameLinkName);
        Ui.choose(30);
        assertEquals(69, Main.getCurrentState());
        assertEquals("http://localhost:8080/games/en", Main.gameLinkUrl);
        assertEquals(Main.getString(181), Main.instance.getModeString());
        Phone.key(Phone.FIRE);
        assertEquals("a link name in Korean", "\uB354 \uAC8C\uC784", Main.unescape("\\uB354 \\uAC8C\\uC784"));
    }

    /** A line that ends in two blanks leaves the next word whole; each paragraph keeps its own alignment tag; BOTTOM puts text at the foot of its box. */
    @Test
    public void wrappedTextKeepsWordsAndAlignsEachParagraphInItsBox() {
        Image image = Image.createImage(240, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 100);
        synchronized (Main.lock) {
            assertEquals("ab  ", "ab  cd".substring(0, Main.measureLineLength(0, 16, "ab  cd", 0)));
            Main.drawWrappedText(g, 0, 0, 240, 50, "{c}ab|{l}cd", 0, 0, Graphics.TOP | Graphics.LEFT);
            Main.drawWrappedText(g, 0, 50, 240, 50, "ef", 0, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        assertTrue("the first paragraph is centred", leftmostLit(image, 5) > 100);
        assertEquals("the second is on the left", 0, leftmostLit(image, 15));
        assertEquals("at the foot of the lower box", 0, leftmostLit(image, 95));
    }

    private static int leftmostLit(Image image, int y) {
        int[] row = new int[240];
        image.getRGB(row, 0, 240, 0, y, 240, 1);
        for (int x = 0; x < 240; x++) {
            if ((row[x] & 0xFFFFFF) != 0) {
                return x;
            }
        }
        return -1;
    }
}
