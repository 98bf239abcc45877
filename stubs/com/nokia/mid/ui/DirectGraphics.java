/*
 * Only drawImage is declared, while Nokia's DirectGraphics also draws polygons, triangles and
 * pixels.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API (served by no registry): drawing with flips and
 * rotations. manipulation is 0x2000 (flip horizontal) and/or 0x4000 (flip vertical) plus 0, 90,
 * 180 or 270 degrees of counter-clockwise rotation; the flips come first.
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
