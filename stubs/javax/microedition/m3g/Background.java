// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public class Background extends Object3D {
	private int color;
	private boolean colorClearEnabled = true;

	public Background() {
	}

	public void setColor(int argb) {
		color = argb;
	}

	public void setColorClearEnable(boolean enable) {
		colorClearEnabled = enable;
	}
}
