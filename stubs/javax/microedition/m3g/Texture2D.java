// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	private Image2D image;

	Texture2D() {
	}

	public void setImage(Image2D image) {
		this.image = image;
	}
}
