// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	// Orientation as a unit quaternion (x, y, z, w).
	private float qx, qy, qz, qw = 1.0f;

	// Multiplies the orientation from the right by a rotation of angle degrees about (ax, ay, az).
	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		double half = Math.toRadians(angle) / 2;
		float s = (float) Math.sin(half) / len;
		float x = ax * s, y = ay * s, z = az * s, w = (float) Math.cos(half);
		float nx = qw * x + qx * w + qy * z - qz * y;
		float ny = qw * y - qx * z + qy * w + qz * x;
		float nz = qw * z + qx * y - qy * x + qz * w;
		float nw = qw * w - qx * x - qy * y - qz * z;
		qx = nx;
		qy = ny;
		qz = nz;
		qw = nw;
	}
}
