/*
 * Stand-in for the phone's Nokia UI API: a Canvas in full-screen mode, so that the soft keys
 * reach keyPressed. Commands stay overridable, as the games use them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
