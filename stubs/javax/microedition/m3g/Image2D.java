// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public class Image2D extends Object3D {
	private final int format;
	private final Object image;

	public Image2D(int format, Object image) {
		this.format = format;
		this.image = image;
	}
}
