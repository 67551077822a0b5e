package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** What a finished quick race leaves behind beyond RaceTest: the best time across a restart, the reward, the lists. */
public class ResultTest {
    @BeforeClass
    public static void start() {
        Ui.toMainMenu();
    }

    @Test
    public void keepsTheBestTimeOfATrackAcrossARestart() {
        synchronized (Main.lock) {
            Main.currentStage = 2; // the race's track
            Main.raceStartTime = 1000;
            Main.player.finishTime = 31000; // the finish stamp
            assertTrue("no time yet", Main.isBestTime());
            Main.storeBestTime();
            Main.saveSave();
            Main.clearBestTimes();
            assertEquals(Main.getPageName(212), Main.bestTimeText(2));
            Main.loadSave();
            assertEquals(Main.formatTime(30000), Main.bestTimeText(2));
            Main.player.finishTime = 41000;
            assertFalse("slower", Main.isBestTime());
            Main.player.finishTime = 30000;
            assertTrue("faster", Main.isBestTime());
        }
    }

    /** Track 1 has its reward pending until it is given; the choice lists then skip what is still locked. */
    @Test
    public void aRewardIsPendingUntilGivenAndTheListsSkipLockedTracksAndCars() {
        synchronized (Main.lock) {
            Main.currentStage = 1; // track 1 rewards track 4 and car 2
            assertTrue(Main.isRewardPending());
            Main.unlockRewards();
            assertFalse(Main.isRewardPending());
            assertEquals(4, Main.unlockedTrackCount());
            assertEquals(4, Main.unlockedTrackAt(3));
            assertEquals(3, Main.unlockedCarCount());
            assertEquals(Main.getPageName(184), Main.carName(1)); // cars 0, 2, 3
        }
    }
}
