package qualero;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import suite.Phone;

/** Drives qualero.Main through its scenes with keys, as a player does. */
final class Ui {
    private Ui() {
    }

    /** Starts the game with no records and chooses the first language: the main menu is shown. */
    static void toMainMenu() {
        Phone.startWithoutRecords("qualero.Main");
        await(102, 10000);
        Phone.key(Phone.FIRE);
        await(6, 20000);
    }

    /** The clip plays: it is the current one and its Player has started. */
    static void assertPlays(int clip) {
        assertEquals("clip", clip, Main.getCurrentClip());
        assertEquals(Player.STARTED, ((Player) Phone.field(Main.class, "currentPlayer")).getState());
    }

    static void await(int scene, long ms) {
        Phone.waitFor(Main.class, "currentScene", scene, ms);
    }
}
