package qualero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import suite.Phone;
import unnamed.AiCar;

/** A quick race as a user runs it: the menus, then the keys held through every checkpoint to the finish. */
public class RaceTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @Test
    public void drivesTrackZeroThroughEveryCheckpointToTheResult() {
        startToMenu();
        Phone.key(DOWN); // main menu: quick race
        Phone.key(FIRE);
        waitScene(84, 2000);
        Phone.key(FIRE); // first mode, its description
        waitScene(43, 2000);
        Phone.key(FIRE);
        waitScene(79, 2000);
        assertEquals("tracks 0-2 start unlocked", 3, Main.unlockedTrackCount());
        Phone.key(FIRE); // track 0
        waitScene(96, 2000);
        Phone.key(FIRE); // car 0
        waitScene(42, 10000);
        assertEquals(9, Main.bonusCount);
        assertEquals(1, Main.stageMultiplier);

        drive(90000);
        waitScene(69, 5000);
        for (int i = 0; i < Main.bonusCount; i++) {
            assertTrue("checkpoint " + i, Main.player.visited[i]);
        }
        int time = Main.player.penaltyTimer - Main.raceStartTime;
        assertTrue("a race time", time > 5000 && time < 90000);
        assertEquals("the best time of track 0", Main.formatTime(time), Main.bestTimeText(0));
        assertTrue("the reward track", Main.isTrackUnlocked(3));
        assertTrue("the reward car", Main.isCarUnlocked(1));
        Phone.key(RIGHT_SOFT);
        waitScene(6, 2000);
    }

    /** Starts the game with no records and chooses the language: the main menu is shown. */
    static void startToMenu() {
        Phone.startWithoutRecords("qualero.Main");
        waitScene(102, 10000);
        Phone.key(FIRE);
        waitScene(6, 20000);
    }

    static void waitScene(int scene, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (Main.getCurrentScene() != scene && System.currentTimeMillis() < end) {
            Phone.pause(20);
        }
        assertEquals("scene", scene, Main.getCurrentScene());
    }

    /**
     * Holds the keys a driver would: UP, and LEFT or RIGHT toward the next checkpoint, DOWN before sharp
     * turns; backs out when stuck. Ends when the race is over.
     */
    static void drive(long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        boolean[] held = new boolean[5];
        long end = System.currentTimeMillis() + ms;
        long stuckSince = 0;
        long reverseUntil = 0;
        while (Main.getCurrentScene() == 42 && System.currentTimeMillis() < end) {
            boolean[] want = new boolean[5];
            AiCar car = Main.player;
            int next = Main.bonusCount - car.lap;
            if (next >= 0 && next < Main.bonusCount) {
                long target = Main.cards[next].position;
                int dx = Main.vectorX(target) - Main.vectorX(car.position);
                int dy = Main.vectorY(target) - Main.vectorY(car.position);
                int aim = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
                int turn = ((aim - (AiCar.normalizeAngle(car.heading) >> 2)) % 360 + 540) % 360 - 180;
                int speed = Main.lengthSquared(car.velocity);
                long now = System.currentTimeMillis();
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
                    want[turn > 0 ? 3 : 2] = true;
                } else {
                    want[Math.abs(turn) > 50 && speed > 9000 ? 1 : 0] = true;
                    if (turn > 6) {
                        want[2] = true;
                    } else if (turn < -6) {
                        want[3] = true;
                    }
                }
            }
            int[] codes = {UP, DOWN, LEFT, RIGHT};
            for (int k = 0; k < 4; k++) {
                if (want[k] != held[k]) {
                    if (want[k]) {
                        display.keyPressed(codes[k]);
                    } else {
                        display.keyReleased(codes[k]);
                    }
                    held[k] = want[k];
                }
            }
            Phone.pause(15);
        }
        int[] codes = {UP, DOWN, LEFT, RIGHT};
        for (int k = 0; k < 4; k++) {
            if (held[k]) {
                display.keyReleased(codes[k]);
            }
        }
    }
}
