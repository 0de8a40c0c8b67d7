/*
 * Holds a pair of tile slots, left and right, that may be null. shift swaps the slots; setTile and
 * removeTile ignore indexes outside 0 and 1. draw paints each tile present 18 pixels apart, with
 * the adder image between them while shooting. write fills null slots with empty tiles so exactly
 * two types are saved, and read always rebuilds two non-null tiles.
 */
package com.bradetro.j2me.ambistax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileStack {
  private static final Image adderImage = KujuMidlet.loadImage("/res/adder.png");
  private Tile tiles[];

  TileStack() {
    tiles = new Tile[2];
  }

  final void shift() {
    Tile firstTile = tiles[0];
    // With two slots the loop runs once, so the two tiles swap.
    for (int i = 0; i < 1; i++)
      tiles[i] = tiles[i + 1];
    tiles[1] = firstTile;
  }

  final void setTile(int index, Tile t) {
    if ((index >= 0) && (index < 2))
      tiles[index] = t;
  }

  final Tile removeTile(int index) {
    Tile removedTile = null;
    if ((index >= 0) && (index < 2)) {
      removedTile = tiles[index];
      tiles[index] = null;
    }
    return removedTile;
  }

  final void draw(Graphics g, int stackX, int stackY, boolean shooting) {
    // Translating here and undoing it at the end lets every offset be relative to the stack.
    g.translate(stackX, stackY);
    if (tiles[0] != null)
      tiles[0].draw(g, 0, 0);
    if (tiles[1] != null)
      tiles[1].draw(g, 18, 0);
    if (shooting)
      g.drawImage(adderImage, 17, 2, Graphics.VCENTER | Graphics.HCENTER);
    g.translate(-stackX, -stackY);
  }

  final void read(DataInputStream dis) throws IOException {
    for (int i = 0; i < 2; i++) {
      tiles[i] = new Tile();
      tiles[i].read(dis);
    }
  }

  final void write(DataOutputStream dos) throws IOException {
    for (int i = 0; i < 2; i++) {
      if (tiles[i] == null)
        tiles[i] = new Tile();
      tiles[i].write(dos);
    }
  }
}
