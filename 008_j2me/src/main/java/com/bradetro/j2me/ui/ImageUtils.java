package com.bradetro.j2me.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws an image turned by one of the 12 rotation codes that the tile cells hold, the codes of the
 * race canvases' drawFrame: 0-3 turn by 0, 90, 180, 270 degrees, 4-11 mirror and turn.
 */
public final class ImageUtils
{
    public static final int[] TRANSFORMS = { 0, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90 };

    private ImageUtils()
    {
    }

    public static final void drawTransformed(Graphics g, Image image, int x, int y, int anchor, int rot)
    {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[rot], x, y, anchor);
    }
}
