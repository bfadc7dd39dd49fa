// Stands in for the Nokia UI API class of the same name, written from the game's calls
// (not copied from Nokia), on the MIDP 2 API only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    /** A mutable image filled with the colour; MIDP mutable images are opaque, so alpha is dropped. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new MidpDirectGraphics(g);
    }
}

/**
 * DirectGraphics over a MIDP Graphics. Pixels with alpha go through Image.createRGBImage and
 * drawImage, which honour translation, clip and blending (MicroEmulator 2.0.4's drawRGB ignores
 * all three).
 */
class MidpDirectGraphics implements DirectGraphics {

    private final Graphics g;

    MidpDirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int c = (p >> 12 & 15) << 24 | (p >> 8 & 15) << 16 | (p >> 4 & 15) << 8 | p & 15;
                c *= 17; // each nibble n becomes n * 17, byte by byte
                argb[row * width + (flip ? width - 1 - col : col)] = transparency ? c : c | 0xFF000000;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
        case 0:
            transform = Sprite.TRANS_NONE;
            break;
        case 90: // Nokia turns counter-clockwise, Sprite clockwise
            transform = Sprite.TRANS_ROT270;
            break;
        case 180:
            transform = Sprite.TRANS_ROT180;
            break;
        case 270:
            transform = Sprite.TRANS_ROT90;
            break;
        case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;
        default:
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Even-odd scan-line fill of the polygon into one translucent image over its bounding box. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        if (nPoints < 3) {
            return;
        }
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left + 1, height = bottom - top + 1;
        int[] argb = new int[width * height];
        int[] crossings = new int[nPoints];
        for (int row = 0; row < height; row++) {
            double scanY = top + row + 0.5; // sample at the pixel centres
            int n = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                double x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                if ((y1 <= scanY) != (y2 <= scanY)) {
                    crossings[n++] = (int) Math.ceil(x1 + (scanY - y1) * (x2 - x1) / (y2 - y1) - 0.5);
                }
            }
            java.util.Arrays.sort(crossings, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                for (int px = crossings[k]; px < crossings[k + 1]; px++) {
                    argb[row * width + px - left] = argbColor;
                }
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
