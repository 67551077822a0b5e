// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public class Camera extends Node {
	private float fovy, aspectRatio, near, far;

	Camera() {
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
