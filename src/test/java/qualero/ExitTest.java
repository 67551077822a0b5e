package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import suite.Phone;

/** Exit from the main menu: the confirmation, and yes saves the settings record and ends the MIDlet. */
public class ExitTest {
    @Test
    public void yesOnTheExitDialogSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Ui.toMainMenu();
        Phone.key(Phone.UP); // the focus wraps up to the last entry, exit
        Phone.key(Phone.FIRE);
        assertEquals("exit?", 8, Phone.intField(Main.class, "currentScene"));
        Main.setVolume(1); // a setting that differs from the defaults
        Phone.key(Phone.FIRE); // yes
        Phone.pause(500);
        assertNotSame(Main.app, MIDletBridge.getCurrentMIDlet());
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("tomakigd", false);
        byte[] record = store.getRecord(1);
        assertEquals(155, record.length);
        assertEquals("volume", 1, record[1]);
    }
}
