/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
 * DirectGraphics drawn through MIDP 2.0 Graphics. Translucent rows are drawn as images, since
 * MicroEmulator's drawRGB copies pixels without blending them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				// Anchor 0 means top-left, as for Graphics.drawImage.
				if (anchor == 0) {
					anchor = Graphics.TOP | Graphics.LEFT;
				}

				if ((manipulation & FLIP_HORIZONTAL) != 0) {
					g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
				} else {
					g.drawImage(image, x, y, anchor);
				}
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				int top = Integer.MAX_VALUE;
				int bottom = Integer.MIN_VALUE;

				for (int i = 0; i < nPoints; i++) {
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}

				// Each row is filled between pairs of edge crossings at the row's centre.
				int[] crossings = new int[nPoints];

				for (int y = top; y < bottom; y++) {
					int count = 0;

					for (int i = 0; i < nPoints; i++) {
						int x1 = xPoints[xOffset + i];
						int y1 = yPoints[yOffset + i];
						int x2 = xPoints[xOffset + (i + 1) % nPoints];
						int y2 = yPoints[yOffset + (i + 1) % nPoints];

						if ((y1 <= y) != (y2 <= y)) {
							crossings[count++] = x1 + (2 * y + 1 - 2 * y1) * (x2 - x1) / (2 * (y2 - y1));
						}
					}

					java.util.Arrays.sort(crossings, 0, count);

					for (int i = 0; i + 1 < count; i += 2) {
						int width = crossings[i + 1] - crossings[i];

						if (width > 0) {
							int[] row = new int[width];
							java.util.Arrays.fill(row, argbColor);
							g.drawImage(Image.createRGBImage(row, width, 1, true), crossings[i], y, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		};
	}
}
