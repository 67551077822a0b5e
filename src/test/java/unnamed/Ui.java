package unnamed;

import static org.junit.Assert.assertEquals;
import static suite.Phone.DOWN;
import static suite.Phone.FIRE;
import static suite.Phone.LEFT_SOFT;
import static suite.Phone.RIGHT_SOFT;

import suite.Phone;

/** Drives unnamed.Main through its screens with keys, as a player does. */
final class Ui {
    private Ui() {
    }

    /** Starts with no record store, picks the first language and answers the sound prompt. */
    static void toMainMenu(boolean sound) {
        Phone.startWithoutRecords("unnamed.Main");
        await(68, 8000);
        Phone.key(FIRE);
        await(8, 20000);
        Phone.key(sound ? LEFT_SOFT : RIGHT_SOFT);
        await(1, 3000);
    }

    static void await(int state, long ms) {
        Phone.waitFor(Main.class, "currentState", state, ms);
    }

    static int selected() {
        return Main.getItem(Main.getSelection());
    }

    /** Moves the list cursor down onto the command and presses FIRE. */
    static void choose(int command) {
        for (int i = 0; i < Main.getItemCount() && selected() != command; i++) {
            Phone.key(DOWN);
        }
        assertEquals("list item", command, selected());
        Phone.key(FIRE);
    }

    /** From the main menu, opens board 0 of the mode on row mode of the mode list. */
    static void openBoard(int mode) {
        choose(22);
        await(2, 2000);
        for (int i = 0; i < mode; i++) {
            Phone.key(DOWN);
        }
        Phone.key(FIRE);
        await(63, 2000);
        Phone.key(FIRE);
        await(54, 20000);
    }

    /** FIRE on the board cursor's cell and skip the scene preview: the run starts. */
    static void startCell() {
        Phone.key(FIRE);
        await(12, 20000);
        Phone.key(RIGHT_SOFT);
        await(56, 10000);
    }
}
