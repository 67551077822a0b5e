// Plain stand-in for the JSR-184 (M3G) API, written for this project: no renderer, no file parsing.
// Only the members the qualero code calls.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
	private Loader() {
	}

	// Ignores the data and returns a fresh graph of root groups carrying the user ids that
	// qualero's loadCarModel looks up: 100 holds a Camera as child 0; 550, 551, 560 and 561 hold
	// one Mesh whose single submesh has a texture on unit 0 (the paint is put there); 200, 555,
	// 660, 661 and 999 are empty. The groups have no parent, so the game can add them to its
	// own worlds.
	public static Object3D[] load(byte[] data, int offset) throws IOException {
		Group cameraGroup = group(100);
		cameraGroup.addChild(new Camera());
		return new Object3D[] { cameraGroup, group(200), texturedGroup(550), texturedGroup(551), group(555),
				texturedGroup(560), texturedGroup(561), group(660), group(661), group(999) };
	}

	private static Group group(int userID) {
		Group group = new Group();
		group.userID = userID;
		return group;
	}

	private static Group texturedGroup(int userID) {
		Group group = group(userID);
		group.addChild(new Mesh(new Appearance[] { new Appearance(new Texture2D()) }));
		return group;
	}
}
