// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public abstract class Object3D {
	int userID;

	public int getUserID() {
		return userID;
	}
}
