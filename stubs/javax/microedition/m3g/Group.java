// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private final Vector children = new Vector();

	Group() {
	}

	// As in M3G, a node has at most one parent: a node that already has one is refused.
	public void addChild(Node child) {
		if (child.parent != null) {
			throw new IllegalArgumentException();
		}
		children.addElement(child);
		child.parent = this;
	}

	// A node that is not a child of this group (or null) is ignored, as in M3G.
	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			children.removeElement(child);
			child.parent = null;
		}
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public int getChildCount() {
		return children.size();
	}
}
