package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import suite.Phone;

public class SettingsTest {
    private static Object playing() {
        return Phone.field(Main.class, "activePlayer");
    }

    /**
     * No at the sound prompt mutes; in the options the volume row's select unmutes and starts the
     * title music (slot 0), and LEFT/RIGHT cycle the volume 0-4 with wrap-around.
     */
    @Test
    public void soundPromptAndTheOptionsVolumeRow() {
        Ui.toMainMenu(false);
        assertEquals(0, Main.getVolume());
        assertNull(playing());
        Ui.choose(23);
        Ui.choose(25);
        assertEquals(3, Main.getVolume());
        assertSame(Main.slotPlayers[0], playing());
        Phone.key(Phone.RIGHT);
        assertEquals(4, Main.getVolume());
        Phone.key(Phone.RIGHT);
        assertEquals(0, Main.getVolume());
        assertNull(playing());
        Phone.key(Phone.LEFT);
        assertEquals(4, Main.getVolume());
        assertSame(Main.slotPlayers[0], playing());
        assertEquals(0x20005004, Main.getItemIconFlags(0));
    }
}
