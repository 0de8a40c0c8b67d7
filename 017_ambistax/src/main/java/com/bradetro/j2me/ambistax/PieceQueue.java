package com.bradetro.j2me.ambistax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pair waiting to be inserted, for the 176x208 board. Tile 0 is drawn at x 0 and tile 1 at
 * x 31, where each column's drop starts (Game.launch); TileStack is 015's 96x65 twin.
 */
final class PieceQueue {
   private static final Image adderImage = KujuMidlet.loadImage("/res/adder.png");
   private Tile[] tiles = new Tile[2];

   // With two slots, rotating swaps them.
   final void rotate() {
      Tile first = this.tiles[0];
      this.tiles[0] = this.tiles[1];
      this.tiles[1] = first;
   }

   final Tile peek(int index) {
      return this.tiles[index];
   }

   final void set(int index, Tile tile) {
      this.tiles[index] = tile;
   }

   // Draws nothing while the pair is out of the queue.
   final void render(Graphics graphics, int x, int y, boolean show) {
      if(show) {
         this.tiles[0].draw(graphics, x, y);
         this.tiles[1].draw(graphics, x + 31, y);
         graphics.drawImage(adderImage, x + 30, y + 8, Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   final void load(DataInputStream stream) throws IOException {
      for(int i = 0; i < 2; ++i) {
         this.tiles[i] = new Tile();
         this.tiles[i].read(stream);
      }
   }

   final void save(DataOutputStream stream) throws IOException {
      for(int i = 0; i < 2; ++i) {
         this.tiles[i].write(stream);
      }
   }
}
