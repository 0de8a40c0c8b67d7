/*
 * Game block with a colour type from 0 to 3, or -1 when empty; randomTile gives a random type, and
 * the package constructor gives an empty tile. Drawing and getImage use shared sprite sheets and
 * skip empty tiles, with getImage returning null for them. read and write store only the type, as
 * one int, so saved data round-trips exactly.
 */
package com.bradetro.j2me.ambistax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Tile {
  private static com.bradetro.j2me.graphics.SpriteSheet tileImages = new com.bradetro.j2me.graphics.SpriteSheet(KujuMidlet.loadImage("/res/tiles.png"), 1, 4, false);
  private static com.bradetro.j2me.graphics.SpriteSheet nextImages = new com.bradetro.j2me.graphics.SpriteSheet(KujuMidlet.loadImage("/res/nexts.png"), 1, 4, false);
  private static Random random = new Random();
  private int           type;

  static final Tile randomTile() {
    // Math.abs keeps the remainder from going negative, so the type is always 0 to 3.
    return new Tile(Math.abs(random.nextInt()) % 4);
  }

  Tile() {
    type = -1;
  }

  final void draw(Graphics g, int x, int y) {
    if ((type >= 0) && (type < 4))
      g.drawImage(tileImages.frames[type], x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  final void drawNext(Graphics g, int x, int y) {
    if ((type >= 0) && (type < 4))
      g.drawImage(nextImages.frames[type], x, y, Graphics.TOP | Graphics.LEFT);
  }

  final Image getImage(int transform) {
    Image i = null;
    if ((type >= 0) && (type < 4))
      i = MediaUtil.applyDither(tileImages.frames[type], transform);
    return i;
  }

  final boolean sameType(Tile t) {
    // Two empty tiles count as the same type.
    return (type == t.type);
  }

  final boolean isEmpty() {
    return (type == -1);
  }

  final void read(DataInputStream dis) throws IOException {
    type = dis.readInt();
  }

  final void write(DataOutputStream dos) throws IOException {
    dos.writeInt(type);
  }

  /**
   * Any type out of range becomes the empty tile.
   */
  private Tile(int newType) {
    if ((newType >= 0) && (newType < 4))
      type = newType;
    else
      type = -1;
  }
}
