// Stand-in for the device vendor's DirectUtils API, implemented with the MIDP 2.0 Graphics.drawRegion;
// written for this project. Only the members the code calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	// The image is turned counter-clockwise and the turned image is then mirrored, which is the
	// order the callers' frame offsets assume (drawImageFrame). Mirror then turn clockwise by the
	// same angle gives that image, so it is Sprite's TRANS_MIRROR_ROTn. Indexed by
	// [FLIP_HORIZONTAL 1 | FLIP_VERTICAL 2][rotation / 90].
	private static final int[][] TRANSFORMS = {
		{ Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 },
		{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 },
		{ Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90 },
		{ Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_NONE, Sprite.TRANS_ROT270 }
	};

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int flips = ((manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0) | ((manipulation & FLIP_VERTICAL) != 0 ? 2 : 0);
				int turns = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flips][turns], x, y, anchor);
			}
		};
	}
}
