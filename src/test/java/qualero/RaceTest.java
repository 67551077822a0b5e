/*
 * Runs a quick race through the menus on track 0 with car 0, then lets drive() steer by checkpoint
 * geometry until the race scene ends. Afterwards it checks that every checkpoint was visited, that
 * the finish time was stored as track 0's best, and that the reward track and car are unlocked.
 */
package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import suite.Phone;
import unnamed.AiCar;

/** A quick race as a user runs it: the menus, then the keys held through every checkpoint to the finish. */
public class RaceTest {
    @Test
    public void drivesTrackZeroThroughEveryCheckpointToTheResult() {
        Ui.toMainMenu();
        Phone.key(Phone.DOWN); // main menu: quick race
        Phone.key(Phone.FIRE);
        Ui.await(84, 2000);
        Phone.key(Phone.FIRE); // first mode, its description
        Ui.await(43, 2000);
        Phone.key(Phone.FIRE);
        Ui.await(79, 2000);
        // Before any race, three tracks are unlocked.
        assertEquals("tracks 0-2 start unlocked", 3, Main.unlockedTrackCount());
        Phone.key(Phone.FIRE); // track 0
        Ui.await(96, 2000);
        Phone.key(Phone.FIRE); // car 0
        Ui.await(42, 10000);
        assertEquals(9, Main.checkpointCount);
        assertEquals(1, Main.lapCount);

        // Allows at most 90 s of driving; drive() also returns as soon as the scene leaves 42.
        drive(90000);
        Ui.await(69, 5000);
        for (int i = 0; i < Main.checkpointCount; i++) {
            assertTrue("checkpoint " + i, Main.player.visited[i]);
        }
        // finishTime is measured from raceStartTime; a result outside 5 to 90 s fails.
        int time = Main.player.finishTime - Main.raceStartTime;
        assertTrue("a race time", time > 5000 && time < 90000);
        assertEquals("the best time of track 0", Main.formatTime(time), Main.bestTimeText(0));
        assertTrue("the reward track", Main.isTrackUnlocked(3));
        assertTrue("the reward car", Main.isCarUnlocked(1));
        Phone.key(Phone.RIGHT_SOFT);
        Ui.await(6, 2000);
    }

    /**
     * Holds the keys a driver would: UP, and LEFT or RIGHT toward the next checkpoint, DOWN before sharp
     * turns; backs out when stuck. Ends when the race is over.
     */
    static void drive(long ms) {
        // Indices 0 to 3 of want and held match these keys: UP, DOWN, LEFT, RIGHT.
        int[] codes = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT};
        boolean[] held = new boolean[5];
        long end = System.currentTimeMillis() + ms;
        long stuckSince = 0;
        long reverseUntil = 0;
        while (Main.getCurrentScene() == 42 && System.currentTimeMillis() < end) {
            boolean[] want = new boolean[5];
            AiCar car = Main.player;
            // The next checkpoint's index is the count minus those left; for example, 9
            // checkpoints with 9 left gives 0.
            int next = Main.checkpointCount - car.checkpointsLeft;
            // With 0 left the index is 9, out of range, so no key is wanted and all are released.
            if (next >= 0 && next < Main.checkpointCount) {
                long target = Main.checkpoints[next].position;
                int dx = Main.vectorX(target) - Main.vectorX(car.position);
                int dy = Main.vectorY(target) - Main.vectorY(car.position);
                // dy is negated so that a target with a smaller y gives a positive angle,
                // counterclockwise from +x.
                int aim = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
                // The heading, normalized and shifted right by 2, is compared with aim in degrees.
                // The +540, %360 and -180 fold the difference into -180..179. For example, aim 10
                // and heading 350 give -340, then 200, then 20.
                int turn = ((aim - (AiCar.normalizeAngle(car.heading) >> 2)) % 360 + 540) % 360 - 180;
                int speed = Main.lengthSquared(car.velocity);
                long now = System.currentTimeMillis();
                // Squared speed under 200 counts as stuck; after 1.5 s stuck, the car reverses for
                // 700 ms.
                if (speed < 200) {
                    if (stuckSince == 0) {
                        stuckSince = now;
                    } else if (now - stuckSince > 1500) {
                        reverseUntil = now + 700;
                        stuckSince = 0;
                    }
                } else {
                    stuckSince = 0;
                }
                if (now < reverseUntil) {
                    want[1] = true;
                    // While reversing, the opposite key is pressed: RIGHT for a positive turn.
                    want[turn > 0 ? 3 : 2] = true;
                } else {
                    // DOWN replaces UP when the turn exceeds 50 degrees and squared speed exceeds
                    // 9000.
                    want[Math.abs(turn) > 50 && speed > 9000 ? 1 : 0] = true;
                    // Turns within 6 degrees either way get no steering key.
                    if (turn > 6) {
                        want[2] = true;
                    } else if (turn < -6) {
                        want[3] = true;
                    }
                }
            }
            for (int k = 0; k < 4; k++) {
                // Keys are pressed or released only when their wanted state changes.
                if (want[k] != held[k]) {
                    Phone.hold(want[k], codes[k]);
                    held[k] = want[k];
                }
            }
            Phone.pause(15);
        }
        // Releases every key at the end so that none stays held after the race.
        Phone.hold(false, codes);
    }
}
