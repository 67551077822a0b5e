package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. It fills the whole 240 by 320 screen, since the game draws its own soft-key
 * labels, and hands painting and key events to Main.
 */
public final class Engine extends Canvas {

    public Engine() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        Main.paint(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        Main.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Main.onKeyReleased(keyCode);
    }

    /**
     * Called from the loop thread outside the lock, so it can wait for the paint to finish.
     */
    public void repaintFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Called while holding Main.lock; paint takes the lock too, so this only asks for a repaint.
     */
    public void refresh() {
        repaint();
    }

    protected void hideNotify() {
        Main.pauseGameLocked();
    }
}
