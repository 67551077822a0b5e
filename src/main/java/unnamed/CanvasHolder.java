package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import qualero.Main;

/**
 * The game's Canvas, full screen at 240x320. It hands painting and raw key codes to Main.
 */
public final class CanvasHolder extends Canvas {
    public CanvasHolder() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        Main.paintFrame(g, getWidth(), getHeight());
    }

    protected void keyPressed(int key) {
        Main.keyPressed(key);
    }

    protected void keyReleased(int key) {
        Main.keyReleased(key);
    }

    /**
     * The screen was taken away, by a call for example: the game pauses.
     */
    protected void hideNotify() {
        Main.pauseGameLocked();
    }

    /**
     * Paints the frame now; the frame thread calls this outside the lock, which paint takes.
     */
    public void present() {
        repaint();
        serviceRepaints();
    }

    /**
     * Only asks for a paint, since callers hold the lock that paint waits for.
     */
    public void refresh() {
        repaint();
    }
}
