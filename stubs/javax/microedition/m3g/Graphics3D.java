// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public final class Graphics3D {
	private static Graphics3D instance;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	// Draws nothing.
	public void render(World world) {
	}

	public void releaseTarget() {
	}

	public void resetLights() {
	}
}
