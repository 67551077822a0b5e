/*
 * Checks that a start with no stored record gives the default settings and unlocks, then
 * round-trips a record through writeSettings and readSettings. The round-trip test first writes
 * the live state into its own buffer and reads that buffer back at the end, so the class-wide game
 * state it changes is put back.
 */
package qualero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import suite.Phone;

/** The 155-byte settings and progress record (writeSettings/readSettings) and the defaults without one. */
public class SettingsTest {
    @BeforeClass
    public static void startWithNoRecord() {
        // The record stores are kept in memory, so the game starts with no stored record and falls
        // back to its defaults.
        Ui.toMainMenu();
    }

    @Test
    public void aMissingRecordGivesTheDefaults() {
        assertEquals(3, Main.getVolume());
        assertTrue(Main.isAudioEnabled());
        assertFalse("auto-accelerate off", Main.autoAccelerate);
        for (int i = 0; i < 12; i++) {
            // Of the twelve cars, only 0 and 3 start unlocked; of the tracks, only 0 to 2.
            assertEquals("car " + i, i == 0 || i == 3, Main.isCarUnlocked(i));
            assertEquals("track " + i, i <= 2, Main.isTrackUnlocked(i));
        }
        assertEquals(10000, Main.getCredits());
    }

    /** The settings part is set by its bytes, the career part through the game; both read back and write again alike. */
    @Test
    public void theRecordLayoutReadsBackAsWritten() {
        // Holds the game's lock while the static state is set, written and read back.
        synchronized (Main.lock) {
            byte[] saved = new byte[200];
            // Keeps the live state so that the final readSettings can restore it.
            Main.writeSettings(saved, 0);
            Main.resetProgress();
            Main.setScore(678);
            Main.setSlotFieldAt(2, 6, (byte) 1);
            Main.setSlotFieldAt(2, 4, (byte) 1);
            Main.carIndex = 2;
            Main.highScores[3] = 333;
            Main.levelTrend[1] = -1;
            Main.levelWins[4] = 2;
            Main.trackVariants[1] = 3;
            Main.raceWinCount = 7;
            Main.resumeAvailable = true;
            Main.goalShown = true;
            // This is a copy, because the highScores array itself is compared with it after the
            // read.
            int[] ratings = Main.highScores.clone();
            byte[] record = new byte[200];
            Main.writeSettings(record, 0);
            record[1] = 1; // volume
            record[2] = 1; // auto-accelerate on
            record[3 + 5] = 1; // car 5 unlocked
            record[15 + 7] = 1; // track 7 unlocked
            record[27 + 4 * 2] = 57; // best time of track 2, little-endian: 0x3039 = 12345
            record[27 + 4 * 2 + 1] = 48;
            record[76] = (byte) 0xE1; // credits, little-endian: 0x10E1 = 4321
            record[77] = 0x10;
            // Wipes the career state and the car choice, so each value asserted below can only
            // come from the record.
            Main.resetProgress();
            Main.carIndex = 0;
            Main.readSettings(record, 0);
            assertEquals(1, Main.getVolume());
            assertTrue(Main.autoAccelerate);
            assertTrue(Main.isCarUnlocked(5));
            assertTrue(Main.isTrackUnlocked(7));
            assertEquals(12345, ((int[]) Phone.field(Main.class, "bestTimes"))[2]);
            assertEquals(4321, Main.getCredits());
            assertEquals(678, Main.getScore());
            assertEquals(2, Main.carIndex);
            // Slot 2 was activated through setSlotFieldAt, and slot 0 is expected to be active as
            // well after the read.
            assertTrue(Main.isSlotActive(0) && Main.isSlotActive(2));
            assertEquals(1, Main.getSlotField(4));
            assertArrayEquals(ratings, Main.highScores);
            assertEquals(-1, Main.levelTrend[1]);
            assertEquals(2, Main.levelWins[4]);
            assertEquals(3, Main.trackVariants[1]);
            assertEquals(7, Main.raceWinCount);
            assertTrue(Main.resumeAvailable && Main.goalShown);
            byte[] again = new byte[200];
            // Only the 155-byte prefix is compared, so the rewrite must match the record byte for
            // byte, including the hand-set settings bytes.
            assertEquals(155, Main.writeSettings(again, 0));
            assertArrayEquals(Arrays.copyOf(record, 155), Arrays.copyOf(again, 155));
            Main.readSettings(saved, 0);
        }
    }
}
