package unnamed;

import java.util.TimerTask;
import qualero.Main;

/**
 * Fires when a timed clip has played for its duration and starts it again, for players that do
 * not loop by themselves. Main schedules one per start of such a clip and cancels it when the
 * clip is released.
 */
public final class Board2 extends TimerTask {
    public Board2(Main game) {
    }

    public void run() {
        synchronized (Main.lock) {
            Main.restartCurrentClip();
        }
    }
}
