/*
 * Stand-in for the phone's Siemens resource API: the phone's own icons are not rebuilt; an icon
 * is a blank image of the phone's icon size.
 */
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {

    private static final int ICON_SIZE = 12;

    public static Image getCenterKeyIcon(int kind) {
        return Image.createImage(ICON_SIZE, ICON_SIZE);
    }
}
