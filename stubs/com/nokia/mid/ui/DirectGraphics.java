/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;

	/**
	 * Draws the image, mirrored left to right when manipulation holds FLIP_HORIZONTAL.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	/**
	 * Fills the polygon with argbColor, blended over what is below by its alpha.
	 */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
