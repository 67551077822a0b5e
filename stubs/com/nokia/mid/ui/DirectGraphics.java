// Stand-in for the device vendor's DirectGraphics API, implemented (in DirectUtils) with the MIDP 2.0
// Graphics.drawRegion; written for this project. Only the members the code calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;

	// manipulation: counter-clockwise rotation in degrees (0, 90, 180, 270) | FLIP_HORIZONTAL | FLIP_VERTICAL.
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
