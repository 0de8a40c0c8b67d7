/*
 * Abstract full-screen canvas that records the screen width and height once, at construction, for
 * subclasses; its paint draws nothing.
 */
package com.bradetro.j2me.ambistax;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas {
  // Screen dimensions
  protected int width;
  protected int height;

  public BaseCanvas() {
    super();

    width = getWidth();
    height = getHeight();
  }

  protected void paint(Graphics g) { }
}
