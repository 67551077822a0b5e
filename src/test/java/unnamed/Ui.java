package unnamed;

import static org.junit.Assert.assertEquals;

import suite.Phone;

/** Drives unnamed.Main through its screens with keys, as a player does. */
final class Ui {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
        assertEquals("state", state, Phone.waitFor(Main.class, "currentState", state, ms));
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
}
