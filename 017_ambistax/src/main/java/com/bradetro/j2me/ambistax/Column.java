/*
 * Animates and resolves one 12-slot stack of tiles, with slot 0 at the bottom, as a state machine
 * advanced by update. startDrop begins a turn: the gap at the cursor widens to a full row, the
 * incoming tile slides sideways into it and is inserted, then the per-slot gaps close to animate
 * falling. After that findMatch removes one run of three or more alike tiles at a time, and the
 * column loops through the clearing animation and settling until no run is left. The gaps array is
 * shared by removal, settling and drawing, and the column stays done until resetAfterClear makes
 * it idle again.
 */
package com.bradetro.j2me.ambistax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Column {
   private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   // 0 idle, 1 opening a gap, 2 block sliding in, 3 settling, 4 clearing a match, 5 showing a bonus, 6 done
   private int state;
   /**
    * Slot 0 is the bottom row; compact keeps every empty slot above the highest occupied one.
    */
   private Tile[] blocks;
   /**
    * Extra pixels drawn below each slot; removing a run leaves 16 per tile under the slot the rest
    * fall into, and settling shrinks these to zero.
    */
   private int[] gaps;
   private Tile dropBlock;
   private int cursor;
   /**
    * Horizontal pixel distance of the incoming tile from the column; its sign sets the side it
    * slides in from, and it counts down to zero.
    */
   private int dropOffset;
   private Image clearImage;
   private Tile matchedBlock;
   private int timer;
   private int frame;
   /**
    * First slot of the matched run; matchEnd is one past its last slot, and both also place the
    * score number.
    */
   private int matchStart;
   private int matchEnd;
   private int points;
   private int dropSpeed;
   private int bonus;
   private ScoreTracker scorer;

   /**
    * Each slot starts as a fresh Tile, the same value removeAt uses to clear a slot, so load
    * always has an object to read into.
    */
   Column(ScoreTracker scorer) {
      this.state = 0;
      this.blocks = new Tile[12];
      this.gaps = new int[12];

      for(int i = 0; i < 12; ++i) {
         this.blocks[i] = new Tile();
         this.gaps[i] = 0;
      }

      this.cursor = 0;
      this.dropBlock = null;
      this.dropOffset = 0;
      this.dropSpeed = 0;
      this.clearImage = null;
      this.matchedBlock = null;
      this.matchStart = 0;
      this.matchEnd = 0;
      this.timer = 0;
      this.frame = 0;
      this.points = 0;
      this.bonus = 0;
      this.scorer = scorer;
   }

   final void update(int delta) {
      switch(this.state) {
      case 0:
      case 1:
         this.tickShift(delta);
         break;
      case 2:
         this.tickDrop(delta);
         break;
      case 3:
         this.tickSettle(delta);
         break;
      case 4:
         this.tickClear(delta);
         break;
      case 5:
         this.tickBonus(delta);
      }

   }

   final void setCursor(int cursor) {
      // Ignored once a drop has begun, so the gap being opened stays put.
      if(this.state == 0 && cursor >= 0 && cursor < 12) {
         this.cursor = cursor;
      }

   }

   final void startDrop(Tile block, int offset) {
      if(this.state == 0) {
         this.dropBlock = block;
         this.dropOffset = offset;
         // Pixels per second chosen so the slide lasts about 400 ms whatever the distance: an
         // offset of 29 gives 29000 / 400 = 72.
         this.dropSpeed = Math.max(1, 1000 * Math.abs(offset) / 400);
         this.state = 1;
      }

   }

   final void resetAfterClear() {
      if(this.state == 6) {
         this.cursor = 0;
         this.state = 0;
      }

   }

   final boolean isCleared() {
      return this.state == 6;
   }

   final boolean isFull() {
      return !this.blocks[11].isEmpty();
   }

   final void render(Graphics graphics, int x, int y) {
      byte rows = 12;
      // Drawing works upward from the bottom edge, each slot first skipping its own gap, so a gap
      // opens space beneath that slot's tile.
      int blockY = y + 16 * rows;

      int drawY;
      for(int slot = 0; slot < 12; ++slot) {
         blockY -= this.gaps[slot];
         blockY -= 16;
         this.blocks[slot].draw(graphics, x, blockY);
      }

      if(this.state == 4) {
         if(this.clearImage == null && this.matchedBlock != null) {
            this.clearImage = this.matchedBlock.getImage(this.frame);
         }

         if(this.clearImage != null) {
            // The cleared rows are drawn without gaps, which is exactly where the 16 * length gap
            // left under matchStart lies.
            drawY = y + 16 * rows - (this.matchStart + 1) * 16;

            for(int i = this.matchStart; i < this.matchEnd; ++i) {
               MediaUtil.drawImage(graphics, this.clearImage, x, drawY);
               drawY -= 16;
            }
         }
      }

      if(this.state == 4 || this.state == 5) {
         // As timer falls from 1000 to 0 the number rises from the centre of row matchStart to the
         // centre of row matchEnd - 1; a bonus with 0 and 3 rises from row 0 to row 2.
         drawY = y + 16 * rows - this.matchEnd * 16 + 8 + (this.matchEnd - (this.matchStart + 1)) * 16 * this.timer / 1000;
         KujuMidlet.drawNumber(graphics, this.state == 4?this.points:this.bonus, x + 14, drawY);
      }

      if(this.state == 1 || this.state == 2) {
         // Only the gaps below the cursor lift the incoming tile, so it lands inside the gap
         // opened under the cursor slot.
         drawY = y + 16 * rows - (this.cursor + 1) * 16;

         for(int i = 0; i < this.cursor; ++i) {
            drawY -= this.gaps[i];
         }

         this.dropBlock.draw(graphics, x + this.dropOffset, drawY);
      }

      graphics.setColor(0);
      drawY = 16 * rows - 1;
      graphics.drawRect(x, y, 28, drawY);
   }

   final void load(DataInputStream stream) throws IOException {
      // Read in exactly the order save writes.
      this.state = stream.readInt();
      this.cursor = stream.readInt();
      this.dropOffset = stream.readInt();
      this.dropSpeed = stream.readInt();
      this.matchStart = stream.readInt();
      this.matchEnd = stream.readInt();
      this.timer = stream.readInt();
      this.frame = stream.readInt();
      this.points = stream.readInt();
      this.bonus = stream.readInt();

      for(int i = 0; i < 12; ++i) {
         this.blocks[i].read(stream);
         this.gaps[i] = stream.readInt();
      }

      this.dropBlock = new Tile();
      this.dropBlock.read(stream);
      if(this.state == 4) {
         this.matchedBlock = new Tile();
         this.matchedBlock.read(stream);
      }

   }

   final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.state);
      stream.writeInt(this.cursor);
      stream.writeInt(this.dropOffset);
      stream.writeInt(this.dropSpeed);
      stream.writeInt(this.matchStart);
      stream.writeInt(this.matchEnd);
      stream.writeInt(this.timer);
      stream.writeInt(this.frame);
      stream.writeInt(this.points);
      stream.writeInt(this.bonus);

      for(int i = 0; i < 12; ++i) {
         this.blocks[i].write(stream);
         stream.writeInt(this.gaps[i]);
      }

      // A fresh Tile is written when no drop was started, so load always finds this record.
      if(this.dropBlock == null) {
         this.dropBlock = new Tile();
      }

      this.dropBlock.write(stream);
      if(this.state == 4) {
         this.matchedBlock.write(stream);
      }

   }

   // widens the gap at the cursor and closes all other gaps
   private final void tickShift(int delta) {
      // Idle shows only a 2-pixel marker gap, grown over 250 ms; opening for a drop grows a full
      // 16-pixel row over 200 ms, e.g. delta 50 gives a step of 16 * 50 / 200 = 4.
      int target = 0;
      int step = 0;
      if(this.state == 0) {
         target = 2;
         step = Math.max(1, target * delta / 250);
      } else {
         target = 16;
         step = Math.max(1, target * delta / 200);
      }

      int count = this.countBlocks();
      int i;
      int j;
      if(this.cursor < count) {
         // The growth is clamped at the target and that same amount is then taken from the other
         // gaps, lowest first; once the cursor gap is full the others stop shrinking, while a
         // cursor above every tile leaves the step whole.
         step = Math.min(target - this.gaps[this.cursor], step);
         this.gaps[this.cursor] += step;
      }

      for(i = 0; i < count && step > 0; ++i) {
         if(i != this.cursor) {
            if(step > this.gaps[i]) {
               step = Math.max(0, step - this.gaps[i]);
               this.gaps[i] = 0;
            } else {
               this.gaps[i] -= step;
               step = 0;
            }
         }
      }

      for(i = count; i < 12; ++i) {
         this.gaps[i] = 0;
      }

      if(this.state == 0) {
         this.gaps[0] = 0;
      }

      // The slide starts only when the cursor gap is full, or the cursor is above every tile, and
      // every other gap is closed.
      if(this.state == 1) {
         boolean finished = true;
         if(this.cursor < count && this.gaps[this.cursor] < target) {
            finished = false;
         }

         j = 0;

         while(j < count && finished) {
            if(j != this.cursor && this.gaps[j] > 0) {
               finished = false;
            }

            ++j;
         }

         if(finished) {
            this.state = 2;
         }
      }

   }

   private final void tickDrop(int delta) {
      // With dropSpeed 72 and delta 50 the tile moves 3 pixels; clamping stops it from passing
      // zero on either side.
      int step = Math.max(1, this.dropSpeed * delta / 1000);
      if(this.dropOffset < 0) {
         this.dropOffset = Math.min(this.dropOffset + step, 0);
      } else {
         this.dropOffset = Math.max(this.dropOffset - step, 0);
      }

      if(this.dropOffset == 0) {
         this.insert(this.dropBlock, this.cursor);
         this.cursor = 0;
         this.state = 3;
      }

   }

   private final void tickSettle(int delta) {
      // Matching waits for a tick that starts with every gap already zero.
      int step = Math.max(16 * delta / 200, 1);
      boolean settled = true;

      for(int i = 0; i < 12; ++i) {
         if(this.gaps[i] > 0) {
            settled = false;
            if(step > this.gaps[i]) {
               step = Math.max(0, step - this.gaps[i]);
               this.gaps[i] = 0;
            } else {
               this.gaps[i] -= step;
               step = 0;
            }
         }
      }

      if(settled) {
         this.findMatch();
         // Clearing returns to settling, so runs formed by the fall are found in turn; the bonus
         // from the last run found is shown once no run is left.
         if(this.matchedBlock != null) {
            this.state = 4;
         } else if(this.bonus > 0) {
            this.timer = 1000;
            this.matchStart = 0;
            this.matchEnd = this.matchStart + 3;
            this.state = 5;
            MediaUtil.playSound(7);
         } else {
            this.state = 6;
         }
      }

   }

   private final void tickClear(int delta) {
      this.timer -= delta;
      if(this.timer > 0) {
         // For example timer 450 gives frame 4; dropping clearImage makes render fetch that
         // frame's image.
         int nextFrame = this.timer * 9 / 1000;
         if(nextFrame < this.frame) {
            this.frame = nextFrame;
            this.clearImage = null;
         }
      } else {
         this.state = 3;
      }

   }

   private final void tickBonus(int delta) {
      this.timer -= delta;
      if(this.timer <= 0) {
         this.bonus = 0;
         this.state = 6;
      }

   }

   // looks for a run of at least three matching blocks and removes it
   private final void findMatch() {
      // For types A, A, A, B from slot 0, matchEnd stops at 3 with length 3; a shorter run
      // restarts the scan from matchEnd.
      this.matchEnd = 0;
      this.matchStart = 0;
      boolean found = false;
      int length = 0;

      while(!found && this.matchEnd < 12) {
         ++this.matchEnd;
         if(this.matchEnd == 12 || this.blocks[this.matchEnd].isEmpty() || !this.blocks[this.matchEnd].sameType(this.blocks[this.matchStart])) {
            length = this.matchEnd - this.matchStart;
            if(length >= 3) {
               found = true;
            } else {
               this.matchStart = this.matchEnd;
            }
         }
      }

      if(found) {
         this.matchedBlock = this.blocks[this.matchStart];
         this.clearImage = null;
         this.timer = 1000;
         this.frame = 9;
         // The sound index rises with the scorer's count, capped at 3.
         MediaUtil.playSound(0 + Math.min(this.scorer.getCount(), 3));
         this.points = this.scorer.scoreGroup(length);
         // The bonus is scored only when the run holds every tile in the column.
         if(length == this.countBlocks()) {
            this.bonus = this.scorer.scoreBonus();
         } else {
            this.bonus = 0;
         }

         // Each removal compacts the tiles above down into matchStart, so removing at one index
         // length times takes the whole run.
         for(int i = 0; i < length; ++i) {
            this.removeAt(this.matchStart);
         }
      } else {
         this.matchedBlock = null;
      }

   }

   private final void insert(Tile block, int index) {
      // Shifts tiles from index upward one slot, overwriting the one in the top slot.
      int i = 12 - 1;

      while(i > index) {
         this.blocks[i] = this.blocks[i - 1];
         --i;
         if(i <= 0) {
            break;
         }
      }

      this.blocks[index] = block;

      for(i = 0; i < 12; ++i) {
         this.gaps[i] = 0;
      }

      // A tile placed above the stack falls here: with 3 tiles and index 5 it ends in slot 3 with
      // a 32-pixel gap under it.
      this.compact();
   }

   private final void removeAt(int index) {
      this.blocks[index] = new Tile();
      this.compact();
   }

   // moves blocks down over empty slots, leaving a gap to animate the fall
   private final void compact() {
      // Each pass shifts everything above the lowest empty slot down one and adds a row of gap
      // there, then rescans with a fresh count.
      boolean moved = true;

      while(moved) {
         moved = false;
         int count = this.countBlocks();

         for(int i = 0; i < count && !moved; ++i) {
            if(this.blocks[i].isEmpty()) {
               for(int j = i; j < 12 - 1; ++j) {
                  this.blocks[j] = this.blocks[j + 1];
               }

               this.blocks[12 - 1] = new Tile();
               this.gaps[i] += 16;
               moved = true;
            }
         }
      }
   }

   private final int countBlocks() {
      int count;
      // Gives one past the highest occupied slot, or 0 for an empty column.
      for(count = 12; count > 0 && this.blocks[count - 1].isEmpty(); --count) {
         ;
      }

      return count;
   }
}
