package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API (served by no registry), built on MIDP 2.0's Image and
 * Graphics.drawRegion.
 */
public final class DirectUtils {
    /** Sprite transforms for {no flip, horizontal flip} by counter-clockwise 0, 90, 180, 270. */
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90}
    };

    private DirectUtils() {
    }

    /** A mutable image of that size, filled with that colour (MIDP images are opaque). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Nokia's createImage keeps the alpha byte, but setColor ignores the top byte, so every
        // colour fills solid here.
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean mirror = (manipulation & 0x2000) != 0;
                int quarters = (manipulation & 0x1FFF) / 90;
                // A vertical flip is a horizontal flip turned by 180 degrees.
                if ((manipulation & 0x4000) != 0) {
                    mirror = !mirror;
                    quarters += 2;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        TRANSFORMS[mirror ? 1 : 0][quarters % 4], x, y, anchor);
            }
        };
    }
}
