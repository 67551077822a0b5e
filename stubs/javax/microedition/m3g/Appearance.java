// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private final Texture2D[] textures;

	Appearance(Texture2D texture) {
		textures = new Texture2D[] { texture };
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}
}
