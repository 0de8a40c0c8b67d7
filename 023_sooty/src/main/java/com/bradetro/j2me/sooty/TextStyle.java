package com.bradetro.j2me.sooty;

import javax.microedition.lcdui.Font;

/**
 * How the game canvas writes its texts: in the menu's small font.
 */
public class TextStyle
{
  public Font font;
}
