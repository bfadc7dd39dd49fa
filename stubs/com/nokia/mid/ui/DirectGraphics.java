// Stands in for the Nokia UI API interface of the same name, written from the game's calls
// (not copied from Nokia); DirectUtils.getDirectGraphics gives the implementation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws 16-bit ARGB 4444 pixels; manipulation 0 or FLIP_HORIZONTAL. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    /** Draws an image turned 0, 90, 180 or 270 degrees counter-clockwise, or flipped (8192). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills a polygon with a translucent ARGB colour. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
