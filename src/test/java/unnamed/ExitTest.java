package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import suite.Phone;

public class ExitTest {
    /**
     * Yes at the exit prompt saves the settings record and ends the MIDlet; the record holds the
     * volume and the progress in readRecord's layout, as the next start reads it.
     */
    @Test
    public void yesSavesTheSettingsAndEnds() throws Exception {
        Ui.toMainMenu(true);
        Ui.choose(23);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.RIGHT_SOFT);
        Main.stuntResults[26] = 1234;
        Main.lastOpenCell = -5;
        Ui.choose(27);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(0, Main.getCurrentState());
        assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("stuntman2gd", false);
        assertEquals(396, store.getRecordSize(1));
        assertEquals(2, store.getRecord(1)[0]);
        Main.instance.resetRecord("stuntman2gd");
        Main.setVolume(3);
        Main.loadRecord("stuntman2gd");
        assertEquals(2, Main.getVolume());
        assertEquals(1234, Main.stuntResults[26]);
        assertEquals(-5, Main.lastOpenCell);
    }
}
