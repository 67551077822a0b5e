package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import suite.Phone;
import unnamed.AiCar;

/** The career as a user plays it: a new career on the map, an offer raced and paid, quit, continued, the goal. */
public class CareerTest {
    @Test
    public void anOfferIsPaidTheCareerIsKeptAndTheGoalEndsIt() throws Exception {
        startCareer();
        assertEquals(10000, Main.getCredits());
        assertEquals(0, Main.getScore());
        for (int i = 0; i < 9; i++) {
            assertEquals("actor " + i, Main.actorX[i], Main.actors[i].tileX());
            assertEquals("actor " + i, Main.actorY[i], Main.actors[i].tileY());
        }
        Phone.hold(true, Phone.UP); // east on street 4, toward the special cars' route on street 7
        while (Main.player.tileX() < 68) {
            Phone.pause(20);
        }
        Phone.hold(false, Phone.UP);
        Phone.hold(true, Phone.DOWN);
        while (Main.lengthSquared(Main.player.velocity) > 100) {
            Phone.pause(20);
        }
        Phone.hold(false, Phone.DOWN);
        AiCar special = null;
        for (int i = 0; i < 300 && special == null; i++) {
            Phone.pause(200);
            synchronized (Main.lock) {
                for (AiCar car : Main.markers) {
                    if (car.active && special == null) { // a special car spawned ahead
                        special = car;
                        car.boosting = true; // boostTime 0: the boost ends on its next frame
                        car.setPosition(Main.cellCenter(31, 84)); // it reaches the flooded dip on street 2
                    }
                }
            }
        }
        Phone.pause(1500); // in the water it stops, warns and after 1000 ms goes
        Field topSpeed = AiCar.class.getDeclaredField("topSpeed");
        topSpeed.setAccessible(true);
        synchronized (Main.lock) {
            assertEquals("its top speed after the boost", 18000, topSpeed.getInt(special));
            assertFalse(special.active);
            int spawned = 0;
            for (AiCar car : Main.markers) {
                spawned += car.active ? 1 : 0;
            }
            assertEquals("special cars spawned", spawned, Main.spawnedMarkerCount);
        }

        meet(5); // the first race-offer giver
        Ui.await(32, 2000);
        int prize = Main.creditsBase;
        assertTrue(prize >= 2000);
        Phone.key(Phone.FIRE);
        race(Main.player);
        Ui.await(58, 5000);
        Ui.assertPlays(4); // the results clip
        Phone.key(Phone.FIRE);
        Ui.await(42, 10000);
        assertEquals(10000 + prize, Main.getCredits());
        assertEquals(15, Main.getScore()); // the first giver's points
        assertEquals(1, Main.raceWinCount);

        Phone.key(Phone.LEFT_SOFT); // quit the career: it is saved
        Ui.await(45, 2000);
        Phone.key(Phone.FIRE);
        Ui.await(6, 5000);
        synchronized (Main.lock) {
            Main.setCredits(1);
            Main.loadSave(); // the record as the next start reads it
        }
        assertEquals(10000 + prize, Main.getCredits());
        while (Main.getScore() <= Main.highScores[4]) {
            cheat("3263"); // +100 points
        }
        choose(15); // career
        Ui.await(44, 2000);
        assertEquals("new and continue", 2, Main.getListCommandCount());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Ui.await(92, 10000); // the goal: past the top rival
        Phone.key(Phone.FIRE);
        Ui.await(42, 2000);
        assertTrue(Main.goalShown);
        assertEquals(10000 + prize, Main.getCredits());
    }

    /** From a start without records, starts a new career: free drive. */
    static void startCareer() {
        Ui.toMainMenu();
        Phone.key(Phone.FIRE); // career
        Ui.await(44, 2000);
        Phone.key(Phone.FIRE); // new
        Ui.await(42, 10000);
        assertTrue(Main.inProgress && Main.actorsPlaced);
    }

    /** What driving into actor i does (AiCar's bump or the garage cell). */
    static void meet(int actor) {
        synchronized (Main.lock) {
            Main.nearActorIndex = actor;
            Main.dispatchPendingAction();
        }
    }

    /** Waits for the race to run, then takes winner through its checkpoints in turn to the finish. */
    static void race(AiCar winner) {
        Ui.await(42, 10000);
        Phone.pause(300);
        synchronized (Main.lock) {
            while (winner.finishTime == 0) {
                Main.advancePlayer(winner, Main.checkpointCount - winner.checkpointsLeft);
            }
        }
    }

    /** Types *digits#: the cheat entry. */
    static void cheat(String digits) {
        Phone.key(42);
        for (int i = 0; i < digits.length(); i++) {
            Phone.key(digits.charAt(i));
        }
        Phone.key(35);
    }

    /** Moves the focus of the current menu to command and selects it. */
    static void choose(int command) {
        int[] commands = (int[]) Phone.field(Main.class, "listCommands");
        for (int i = 0; i < 12 && commands[Main.getListSelection()] != command; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(command, commands[Main.getListSelection()]);
        Phone.key(Phone.FIRE);
    }
}
