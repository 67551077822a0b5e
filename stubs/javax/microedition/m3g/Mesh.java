// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

public class Mesh extends Node {
	private final Appearance[] appearances;

	Mesh(Appearance[] appearances) {
		this.appearances = appearances;
	}

	public int getSubmeshCount() {
		return appearances.length;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}
}
