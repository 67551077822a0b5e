// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public class World extends Group {
	private Camera activeCamera;
	private Background background;

	public World() {
	}

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}

	public void setBackground(Background background) {
		this.background = background;
	}
}
