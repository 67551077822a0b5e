/*
 * Checks career rules straight on Main's static state, each test first calling resetProgress so no
 * test sees another's changes. The tests settle a bet staked with a car, test costs against
 * credits at the exact boundary, and test rival ratings and the score thresholds that set a
 * rival's trend. Every step runs inside synchronized (Main.lock).
 */
package qualero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the career rests on: a car staked on a bet, prices and money checks, rival ratings and moods. */
public class CareerRulesTest {
    /**
     * Runs once before all tests in the class, so each test finds the game already at the main
     * menu.
     */
    @BeforeClass
    public static void start() {
        Ui.toMainMenu();
    }

    /** For his car: the player's car is staked, a win brings it back with the rival's, painted his way. */
    @Test
    public void aCarStakedOnABetIsLostAndAWinBringsItBackWithTheRivals() {
        // Holding Main.lock keeps other code that synchronizes on it from changing the static
        // fields between these steps.
        synchronized (Main.lock) {
            Main.resetProgress();
            Main.betAmount = 0;
            Main.playerSlotIndex = 2;
            Main.pickedType = 3;
            // With betAmount 0 no money is staked; after settling, slot 0 is inactive.
            Main.settleBet();
            assertFalse(Main.isSlotActive(0));
            // The reward makes slot 0 active again and also activates slot 2, while credits stay
            // at the 10000 the reset gave.
            Main.applyRaceReward();
            assertTrue(Main.isSlotActive(0) && Main.isSlotActive(2));
            assertEquals(10000, Main.getCredits());
            // getSlotField reads the slot chosen by carIndex, so pointing it at slot 2 shows that
            // its field 7 holds the pickedType 3 set above.
            Main.carIndex = 2;
            assertEquals(3, Main.getSlotField(7));
        }
    }

    @Test
    public void pricesAndMoneyChecks() {
        synchronized (Main.lock) {
            Main.resetProgress();
            Main.selectedFreeSlot = 0; // the first free slot, 1
            assertEquals(22000, Main.getSlotCost());
            // 21999 is refused and 22000 accepted, so canPayCost passes when credits equal the
            // cost.
            Main.setCredits(21999);
            assertFalse(Main.canPayCost());
            Main.setCredits(22000);
            assertTrue(Main.canPayCost());
            assertEquals("60 % of the price", 6000, Main.getSlotValue());
            Main.selectedUpgrade = 3;
            assertEquals(2000, Main.getUpgradeCost());
            // The same boundary holds for the 2000 upgrade: 1999 fails and 2000 passes.
            Main.setCredits(1999);
            assertFalse(Main.canUpgrade());
            Main.setCredits(2000);
            assertTrue(Main.canUpgrade());
            // Setting field 3 to 1 takes the single wheel upgrade, so canUpgrade is false even
            // with 2000 credits.
            Main.setSlotField(3, (byte) 1);
            assertFalse("wheels have one upgrade", Main.canUpgrade());
            Main.selectedSlotType = 0;
            assertFalse("the same paint", Main.canRepaint());
            // A different paint type costs 500, again accepted at exactly 500.
            Main.selectedSlotType = 1;
            Main.setCredits(499);
            assertFalse(Main.canRepaint());
            Main.setCredits(500);
            assertTrue(Main.canRepaint());
        }
    }

    @Test
    public void ratingsAreRerolledAndMoodsFollowTheScore() {
        synchronized (Main.lock) {
            Main.resetProgress();
            for (int i = 0; i < 5; i++) {
                // After the reset every rival's rating lies in (base - 20, base + 20], where base
                // is table 12 column 0 for that rival.
                int base = Main.tableValue(12, i, 0);
                assertTrue("rival " + i, Main.highScores[i] > base - 20 && Main.highScores[i] <= base + 20);
            }
            // With rival 0 at 100, scores 49, 50, 150 and 151 give trends -1, 0, 0 and 1, so
            // scores from 50 to 150 leave the rival neutral.
            Main.highScores[0] = 100;
            int[] scores = {49, 50, 150, 151};
            int[] moods = {-1, 0, 0, 1};
            for (int i = 0; i < 4; i++) {
                Main.setScore(scores[i]);
                Main.updateRivalAttitudes();
                assertEquals("score " + scores[i], moods[i], Main.levelTrend[0]);
            }
            Main.setScore(100);
            // Three wins against rival 0 raise its trend to 1 even at an equal score of 100.
            Main.levelWins[0] = 3;
            Main.updateRivalAttitudes();
            assertEquals("beaten three times", 1, Main.levelTrend[0]);
            Main.setScore(Main.highScores[4] + 1);
            // The clone keeps the values from before the reroll; once the score passes
            // highScores[4], rerollRivalRatings leaves every rating unchanged.
            int[] ratings = Main.highScores.clone();
            Main.rerollRivalRatings();
            assertArrayEquals("past the top rival they stand", ratings, Main.highScores);
        }
    }}
