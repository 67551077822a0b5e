package unnamed;

import java.util.Random;

/**
 * A pausable clock. time holds the milliseconds that passed while the clock ran, brought up to
 * date by update. A clock without a parent counts real time; a child clock counts the time of its
 * parent, so it advances only while its parent runs. A new clock runs.
 */
public final class Clock {
    private static final Random random = new Random();
    private final Clock parent;
    public int time;
    private boolean running;
    /**
     * The parent's time (or the real time for a clock without a parent) at the last update.
     */
    private long mark;

    public Clock(Clock parent) {
        this.parent = parent;
        running = true;
        mark = source();
    }

    private long source() {
        return parent == null ? now() : parent.time;
    }

    public void start() {
        if (!running) {
            running = true;
            mark = source();
        }
    }

    public void stop() {
        if (running) {
            update();
            running = false;
        }
    }

    public void reset() {
        time = 0;
        mark = source();
    }

    public void update() {
        if (running) {
            long t = source();
            time += (int) (t - mark);
            mark = t;
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static int nextRandom() {
        return random.nextInt();
    }
}
