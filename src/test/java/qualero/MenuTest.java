package qualero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import suite.Phone;

/** The main menu and the screens it leads to, driven with keys through the shipped scene tables. */
public class MenuTest {
    @BeforeClass
    public static void startAtTheMainMenu() {
        Ui.toMainMenu();
    }

    static int scene() {
        return Phone.intField(Main.class, "currentScene");
    }

    static int cursor(int scene) {
        return ((int[]) Phone.field(Main.class, "sceneSelections"))[scene];
    }

    /** Moves the focus of the shown menu down to a row, as a user does. */
    static void focus(int row) {
        for (int i = 0; i < 8 && cursor(scene()) != row; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(row, cursor(scene()));
    }

    @Test
    public void eachEntryOpensItsScreenWithItsSoftKeysAndBackReturnsToTheEntry() {
        // entry row -> scene: career, quick race, options, help, exit dialog (row 4 is the more-games link)
        int[][] entries = {{0, 44}, {1, 84}, {2, 7}, {3, 87}, {5, 8}};
        assertEquals(Main.getPageName(4), Main.getPrimaryLabel()); // "select"; the main menu has no right key
        assertNull(Main.getSecondaryLabel());
        Ui.assertPlays(0); // the title clip
        for (int[] entry : entries) {
            focus(entry[0]);
            Phone.key(Phone.FIRE);
            assertEquals(entry[1], scene());
            Ui.assertPlays(entry[1] == 8 ? 0 : 2); // the menu clip; the exit dialog keeps the title's
            // lists go back with command 6, the exit dialog with its "no", command 3
            assertEquals(Main.getPageName(entry[1] == 8 ? 3 : 6), Main.getSecondaryLabel());
            Phone.key(Phone.RIGHT_SOFT);
            assertEquals(6, scene());
            assertEquals("the focus stays on the entry", entry[0], cursor(6));
            Ui.assertPlays(0);
        }
    }

    @Test
    public void theMenuFocusWrapsAroundBothWays() {
        focus(0);
        Phone.key(Phone.UP);
        assertEquals(5, cursor(6));
        Phone.key(Phone.DOWN);
        assertEquals(0, cursor(6));
    }

    @Test
    public void optionsSetTheVolumeWithLeftRightAndFireAndToggleAutoAccelerate() {
        focus(2);
        Phone.key(Phone.FIRE);
        assertEquals(7, scene());
        focus(0); // volume row: gauge of 4 segments, the volume filled
        int volume = Main.getVolume();
        Phone.key(Phone.LEFT);
        assertEquals((volume + 4) % 5, Main.getVolume());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals((volume + 1) % 5, Main.getVolume());
        assertEquals(0x40000000 | Main.getVolume() << 24, Main.optionState(0) & 0xff000000);
        Phone.key(Phone.FIRE); // on or off: silence, or back to level 3
        assertEquals(Main.getVolume() == 0 ? 0 : 3, Main.getVolume());
        Phone.key(Phone.FIRE);
        boolean muted = Main.autoAccelerate;
        focus(1); // auto-accelerate row: one segment, filled while on
        Phone.key(Phone.FIRE);
        assertEquals(!muted, Main.autoAccelerate);
        assertEquals(0x20000000 | (Main.autoAccelerate ? 1 : 0) << 24, Main.optionState(1) & 0xff000000);
        int before = Main.getVolume();
        Phone.key(Phone.LEFT); // LEFT/RIGHT act on the volume row only
        assertEquals(before, Main.getVolume());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, scene());
    }

    @Test
    public void helpTextShowsInTheBoxPageByPage() {
        focus(3);
        Phone.key(Phone.FIRE);
        assertEquals(87, scene());
        focus(0);
        Phone.key(Phone.FIRE);
        assertEquals("help text", 21, scene());
        int pages = Phone.intField(unnamed.Board.class, "pageCount");
        assertTrue("the help text takes pages", pages > 1);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.intField(unnamed.Board.class, "page"));
        Phone.key(Phone.UP);
        assertEquals(0, Phone.intField(unnamed.Board.class, "page"));
        // FIRE turns to the next page while pages remain unread, then closes the text
        for (int p = 1; p < pages; p++) {
            Phone.key(Phone.FIRE);
            assertEquals(p, Phone.intField(unnamed.Board.class, "page"));
            assertEquals(21, scene());
        }
        Phone.key(Phone.FIRE);
        assertEquals(87, scene());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, scene());
    }

    @Test
    public void moreGamesOpensTheJadUrlWithPlatformRequest() {
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        Message.addListener((level, title, text, e) -> requests.add(title + " " + text));
        focus(4);
        assertEquals("More games", Main.getListCommandLabel(4)); // the JAD's GameLinkName-en
        Phone.key(Phone.FIRE);
        for (int i = 0; i < 40 && requests.isEmpty(); i++) {
            Phone.pause(50);
        }
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).endsWith("http://localhost:8080/games/en"));
        assertEquals(6, scene());
    }

    static int[] pixels(Image image, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }

    /** Between frames shouldRedraw() is false: the painters redraw in part, as on a frame with no full repaint. */
    @Test
    public void aPartialRepaintKeepsTheCaptionAndLeavesTheTransformStackAsItFoundIt() {
        Image caption = Image.createImage(240, 320);
        Image page = Image.createImage(240, 320);
        synchronized (Main.lock) {
            Main.beginFrame(caption.getGraphics());
            Main.drawMenuBackground();
            Main.drawHeader(Main.getPageName(54));
            Main.beginFrame(page.getGraphics());
            Main.showListWithDetail(Main.getPageName(54), null); // the empty detail page
            Main.drawHudScreen(); // the wait screen's bar
            assertEquals(2, Phone.intField(Main.class, "transformStackSize"));
        }
        assertArrayEquals(pixels(caption, 37, 5, 60, 15), pixels(page, 37, 5, 60, 15));
    }

    @Test
    public void textOnTheFootOfABoxAndALineDrawnRightToLeftLandWhereAsked() {
        Image image = Image.createImage(240, 320);
        synchronized (Main.lock) {
            Main.beginFrame(image.getGraphics());
            Main.fillScreen(0);
            Main.drawWrappedText(Main.graphics, 0, 100, 240, 50, "#1", 0, 0, 36); // bottom left of rows 100-149
            Main.drawGradientLine(100, 10, 0, 10, 0xff0000, 0xff0000);
        }
        assertEquals(0xffffff, pixels(image, 2, 145, 1, 1)[0] & 0xffffff);
        assertEquals(0xff0000, pixels(image, 50, 10, 1, 1)[0] & 0xffffff);
    }

    @Test
    public void aLineBrokenOnARunOfBlanksAndTheLastFieldOfATextKeepEveryCharacter() {
        synchronized (Main.lock) {
            assertEquals("aa  ".length(), Main.fitLineLength(0, 14, "aa  bb", 0)); // "bb" starts the next line
        }
        assertEquals("b", Main.getField("a,b", 1, ','));
    }
}
