package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import suite.Phone;

/**
 * Rival 0 left from his menu: the bump waits its 1.5 s of driving again. Raced for a bet: won, the money grows by the
 * bet; doubled and lost, it shrinks by twice the bet.
 */
public class BetTest {
    @Test
    public void backingOutLeavesTimeToSteerAwayAWonBetPaysItAndADoubledLostBetCostsTwice() {
        CareerTest.startCareer();
        Phone.pause(500); // free drive runs a moment, then the rival is met
        CareerTest.meet(0);
        Ui.await(34, 2000);
        Phone.pause(2000); // the menu is read, then left
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(42, 2000);
        assertFalse("the rival is not met again at once", Main.isTimedOut());
        synchronized (Main.lock) {
            Main.setScore(100); // rival 0, rated 100 here, takes the player on
        }
        int credits = Main.getCredits();
        int bet = offer(100);
        assertEquals("100 points against a rating of 100: the table's bet", 1000, bet);
        Phone.key(Phone.FIRE); // accept
        Ui.await(78, 2000); // double it?
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(42, 10000);
        assertEquals("the bet is paid in", credits - bet, Main.getCredits());
        CareerTest.race(Main.player);
        Ui.await(58, 5000);
        assertEquals(credits + bet, Main.getCredits());
        assertEquals(100 + 40, Main.getScore());
        assertEquals(1, Main.levelWins[0]);
        Phone.key(Phone.FIRE);
        Ui.await(42, 10000);

        credits = Main.getCredits();
        bet = offer(100);
        assertEquals("140 points against 100: a smaller bet", 900, bet);
        Phone.key(Phone.FIRE);
        Ui.await(78, 2000);
        Phone.key(Phone.FIRE); // double it
        Ui.await(75, 2000);
        assertEquals(2 * bet, Main.betAmount);
        Phone.key(Phone.FIRE); // one doubling only: the player outranks the rival
        CareerTest.race(Main.activePlayers[1]);
        Ui.await(59, 5000);
        assertEquals(credits - 2 * bet, Main.getCredits());
        assertEquals(140, Main.getScore());
        Ui.await(42, 15000);
    }

    /** Meets rival 0, rated rating, and chooses the race for money: returns the bet offered. */
    static int offer(int rating) {
        synchronized (Main.lock) {
            Main.highScores[0] = rating;
            Main.updateRivalAttitudes();
        }
        assertEquals("willing", 0, Main.levelTrend[0]);
        CareerTest.meet(0);
        Ui.await(34, 2000);
        CareerTest.choose(23);
        Ui.await(75, 2000);
        return Main.betAmount;
    }
}
