/*
 * Runs one round of play: a two-piece queue sits between two Column stacks that share one
 * ScoreTracker and one cursor row. While aiming a countdown runs, and launch, from the player or
 * on timeout, sends queue piece 0 into the left column and piece 1 into the right. Once both
 * columns are done, the turn's score and lines are added; a full column ends the game, otherwise
 * the level may rise, the preview pieces move into the queue and the queue slides into place
 * before aiming resumes. Game over shows an overlay whose halves close together before the
 * finished state.
 */
package com.bradetro.j2me.ambistax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game {
   /**
    * Base aiming time in ms per difficulty, scaled by speed and added to 1200.
    */
   private static final int[] TIME_LIMITS = { 8800, 5800, 2800 };
   /**
    * Factors applied to speed on each level-up, as fractions of 256.
    */
   private static final int[] SPEED_FACTORS = { 204, 204, 170 };
   private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   // 0 aiming, 1 resolving the drop, 2 sliding the queue in, 3 game over animation, 4 finished
   private int state;
   private final Image background;
   private final Image timeBar;
   private Image gameOverImage;
   private int difficulty;
   private int level;
   /**
    * Fixed-point scale where 256 means 1.0, shrunk on each level-up.
    */
   private int speed;
   private int timeLimit;
   private int score;
   private int highScore;
   private int lines;
   private ScoreTracker scorer;
   private Column leftColumn;
   private Column rightColumn;
   private PieceQueue queue;
   private int cursor;
   /**
    * Pixels the queue is drawn below its row, eased back to 0 after new pieces arrive.
    */
   private int slideOffset;
   private int timeLeft;
   private Tile[] nextBlocks = new Tile[2];
   private int gameOverTimer;
   private int splitOffset;

   Game(int difficulty, int highScore) {
      this.state = 0;
      this.difficulty = difficulty;
      this.background = KujuMidlet.loadImage("/res/background.png");
      this.timeBar = KujuMidlet.loadImage("/res/timebar.png");
      this.gameOverImage = null;
      this.level = 1;
      this.speed = 256;
      // At speed 256 this is the plain table value plus 1200, e.g. 10000 ms on difficulty 0.
      this.timeLimit = 1200 + TIME_LIMITS[this.difficulty];
      this.score = 0;
      this.highScore = highScore;
      this.scorer = new ScoreTracker(difficulty);
      this.scorer.setMultiplier(this.level);
      this.leftColumn = new Column(this.scorer);
      this.rightColumn = new Column(this.scorer);
      this.queue = new PieceQueue();
      this.cursor = 0;
      this.slideOffset = 0;
      this.timeLeft = this.timeLimit;
      // The queue takes the first two random pieces and the preview is refilled, so both are
      // filled from the start.
      this.fillNextBlocks();
      this.pushNextBlocks();
   }

   final void update(int delta) {
      switch(this.state) {
      case 0:
         this.tickAiming(delta);
         break;
      case 1:
         this.tickResolving(delta);
         break;
      case 2:
         this.tickSliding(delta);
         break;
      case 3:
         this.tickGameOver(delta);
      case 4:
      }

      // Columns keep animating while sliding and during game over; the aiming and resolving ticks
      // update them themselves.
      if(this.state >= 2) {
         this.leftColumn.update(delta);
         this.rightColumn.update(delta);
      }
   }

   final void moveCursorDown() {
      if(this.state == 0) {
         // Row 0 is drawn at the bottom, so incrementing moves the cursor up one row on screen,
         // wrapping from 11 to 0.
         ++this.cursor;
         if(this.cursor >= 12) {
            this.cursor = 0;
         }

         this.leftColumn.setCursor(this.cursor);
         this.rightColumn.setCursor(this.cursor);
      }

   }

   final void moveCursorUp() {
      if(this.state == 0) {
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 11;
         }

         this.leftColumn.setCursor(this.cursor);
         this.rightColumn.setCursor(this.cursor);
      }

   }

   final void rotateQueue() {
      if(this.state == 0) {
         this.queue.rotate();
      }

   }

   final void launch() {
      if(this.state == 0) {
         // The left column's piece starts at x 30, the queue's x, and the right column's at x 61;
         // each slides toward its own column.
         int offset = 29;
         this.leftColumn.startDrop(this.queue.peek(0), offset);
         this.rightColumn.startDrop(this.queue.peek(1), -offset);
         this.state = 1;
      }

   }

   final boolean isGameOver() {
      return this.state == 4;
   }

   final int getScore() {
      return this.score;
   }

   final void render(Graphics graphics, int width, int height) {
      graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The bar is clipped to a lower part in proportion to time left; with half the time left 96
      // of its 192 pixels show.
      int barTop = 2 + (192 - 192 * this.timeLeft / this.timeLimit);
      int barHeight = 192 * this.timeLeft / this.timeLimit;
      graphics.setClip(54, barTop, 12, barHeight);
      graphics.drawImage(this.timeBar, 54, 2, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 176, 208);
      // The queue is centred on the cursor row counted from the bottom: cursor 0 puts it 11 * 16 +
      // 8 = 184 pixels below the board top.
      int rowOffset = (12 - (this.cursor + 1)) * 16 + 8;
      int queueY = 2 + rowOffset;
      this.queue.render(graphics, 60 - 29 - 1, queueY + this.slideOffset, this.state == 0 || this.state == 2);
      this.leftColumn.render(graphics, 60 - 29 - 1 - 29, 2);
      this.rightColumn.render(graphics, 60 + 29 + 1, 2);
      this.nextBlocks[0].drawNext(graphics, 133, 65);
      this.nextBlocks[1].drawNext(graphics, 152, 65);
      KujuMidlet.drawNumber(graphics, this.score, 150, 113);
      KujuMidlet.drawNumber(graphics, this.lines, 150, 150);
      KujuMidlet.drawNumber(graphics, this.level, 150, 180);
      if(this.state == 3 || this.state == 4) {
         int centerX = 88;
         int centerY = 104;
         int left = centerX - 176 / 2;
         int top = centerY - 208 / 2;
         if(this.splitOffset <= 0) {
            MediaUtil.drawImage(graphics, this.gameOverImage, left, top);
         } else {
            // the two halves of the overlay slide together
            graphics.setClip(left, top - this.splitOffset, 176, 208 / 2);
            // The upper half is lifted by splitOffset and the lower half lowered by it, each
            // clipped to its own half.
            MediaUtil.drawImage(graphics, this.gameOverImage, left, top - this.splitOffset);
            graphics.setClip(left, top + 208 / 2 + this.splitOffset, 176, 208 / 2);
            MediaUtil.drawImage(graphics, this.gameOverImage, left, top + this.splitOffset);
            graphics.setClip(0, 0, 176, 208);
         }
      }

   }

   final void load(DataInputStream stream) throws IOException {
      // Read in the order save writes, with columns and queue after the plain fields.
      this.state = stream.readInt();
      this.difficulty = stream.readInt();
      this.level = stream.readInt();
      this.speed = stream.readInt();
      this.timeLimit = stream.readInt();
      this.lines = stream.readInt();
      this.score = stream.readInt();
      this.cursor = stream.readInt();
      this.slideOffset = stream.readInt();
      this.timeLeft = stream.readInt();
      this.gameOverTimer = stream.readInt();
      this.splitOffset = stream.readInt();
      this.leftColumn.load(stream);
      this.rightColumn.load(stream);
      this.queue.load(stream);

      for(int i = 0; i < this.nextBlocks.length; ++i) {
         this.nextBlocks[i] = new Tile();
         this.nextBlocks[i].read(stream);
      }

      // The multiplier and overlay image are rebuilt from the loaded level and state rather than
      // read.
      this.scorer.setMultiplier(this.level);
      if(this.state == 3) {
         this.createGameOverImage();
      }

   }

   final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.state);
      stream.writeInt(this.difficulty);
      stream.writeInt(this.level);
      stream.writeInt(this.speed);
      stream.writeInt(this.timeLimit);
      stream.writeInt(this.lines);
      stream.writeInt(this.score);
      stream.writeInt(this.cursor);
      stream.writeInt(this.slideOffset);
      stream.writeInt(this.timeLeft);
      stream.writeInt(this.gameOverTimer);
      stream.writeInt(this.splitOffset);
      this.leftColumn.save(stream);
      this.rightColumn.save(stream);
      this.queue.save(stream);

      for(int i = 0; i < this.nextBlocks.length; ++i) {
         if(this.nextBlocks[i] == null) {
            this.nextBlocks[i] = new Tile();
         }

         this.nextBlocks[i].write(stream);
      }

   }

   private final void tickAiming(int delta) {
      this.timeLeft -= delta;
      // Running out of time launches the current pieces just as the player would.
      if(this.timeLeft < 0) {
         this.launch();
      }

      this.leftColumn.update(delta);
      this.rightColumn.update(delta);
   }

   private final void tickResolving(int delta) {
      // Nothing is scored until both columns have finished every match.
      if(this.leftColumn.isCleared() && this.rightColumn.isCleared()) {
         this.score += this.scorer.getScore();
         this.lines += this.scorer.getCount();
         if(!this.leftColumn.isFull() && !this.rightColumn.isFull()) {
            // Plays only on the turn the score first passes the high score: before at or below it,
            // now above.
            if(this.score > this.highScore && this.score - this.scorer.getScore() <= this.highScore) {
               MediaUtil.playSound(4);
            }

            this.scorer.reset();
            // A level is gained per 10 lines, so 10 lines at level 1 reach level 2; on difficulty
            // 0 speed drops from 256 to 204 and the limit to 1200 + (8800 * 204 >> 8) = 8212 ms.
            if(this.lines / 10 >= this.level) {
               ++this.level;
               this.speed = this.speed * SPEED_FACTORS[this.difficulty] >> 8;
               this.timeLimit = 1200 + (TIME_LIMITS[this.difficulty] * this.speed >> 8);
               this.timeLeft = this.timeLimit;
               this.scorer.setMultiplier(this.level);
               MediaUtil.playSound(5);
               MediaUtil.vibrate(25, 100L);
            }

            this.pushNextBlocks();
            this.cursor = 0;
            // The queue starts 12 pixels below its row and slides up.
            this.slideOffset = 12;
            this.state = 2;
         } else {
            // The overlay then runs 4500 ms, its halves starting 104 pixels from their places.
            this.createGameOverImage();
            this.gameOverTimer = 4500;
            this.splitOffset = 208 / 2;
            this.state = 3;
            MediaUtil.playSound(6);
         }
      } else {
         this.leftColumn.update(delta);
         this.rightColumn.update(delta);
      }

   }

   private final void tickSliding(int delta) {
      // 60 pixels per second, so the 12-pixel slide takes about 200 ms.
      int step = Math.max(1, 60 * delta / 1000);
      this.slideOffset = Math.max(this.slideOffset - step, 0);
      if(this.slideOffset == 0) {
         // Columns return to idle only after the slide, and the aiming clock restarts.
         this.leftColumn.resetAfterClear();
         this.rightColumn.resetAfterClear();
         this.timeLeft = this.timeLimit;
         this.state = 0;
      }

   }

   private final void tickGameOver(int delta) {
      this.gameOverTimer = Math.max(0, this.gameOverTimer - delta);
      // The first 1500 ms bring the halves from 104 pixels to 0, e.g. 3750 ms left gives 750 * 104
      // / 1500 = 52; the joined overlay then holds 3000 ms.
      int remaining = Math.max(0, this.gameOverTimer - 3000);
      if(remaining > 0) {
         this.splitOffset = remaining * 104 / 1500;
      } else {
         this.splitOffset = 0;
      }

      if(this.gameOverTimer <= 0) {
         this.state = 4;
      }

   }

   private final void createGameOverImage() {
      // The text is drawn once into an off-screen 176 by 208 image.
      this.gameOverImage = MediaUtil.createImage(176, 208);
      this.drawGameOverText(this.gameOverImage.getGraphics(), 176, 208);
   }

   // '$' in the text starts a new line; each line is drawn outlined and centred
   private final void drawGameOverText(Graphics graphics, int width, int height) {
      graphics.setFont(MediaUtil.defaultFont);
      int lineCount = 1;

      for(int i = 0; i < "GAME$OVER".length(); ++i) {
         if("GAME$OVER".charAt(i) == '$') {
            ++lineCount;
         }
      }

      int x = width >> 1;
      // The shift halves the whole difference, centring the block of lines: with two lines y is
      // (208 - (font height + 3)) / 2.
      int y = height - (MediaUtil.defaultFont.getHeight() + 3) * (lineCount - 1) >> 1;
      StringBuffer buffer = new StringBuffer();

      String line;
      for(int i = 0; i < "GAME$OVER".length(); ++i) {
         if("GAME$OVER".charAt(i) == '$') {
            // Black copies one pixel off in each direction form the outline under the green text.
            graphics.setColor(0);
            line = buffer.toString();
            KujuMidlet.drawCenteredString(graphics, line, x + 1, y);
            KujuMidlet.drawCenteredString(graphics, line, x - 1, y);
            KujuMidlet.drawCenteredString(graphics, line, x, y + 1);
            KujuMidlet.drawCenteredString(graphics, line, x, y - 1);
            graphics.setColor(0x00FF00);
            KujuMidlet.drawCenteredString(graphics, line, x, y);
            buffer = new StringBuffer();
            y += MediaUtil.defaultFont.getHeight() + 3;
         } else {
            buffer.append("GAME$OVER".charAt(i));
         }
      }

      // The last line has no trailing '$', so it is drawn after the loop.
      graphics.setColor(0);
      line = buffer.toString();
      KujuMidlet.drawCenteredString(graphics, line, x + 1, y);
      KujuMidlet.drawCenteredString(graphics, line, x - 1, y);
      KujuMidlet.drawCenteredString(graphics, line, x, y + 1);
      KujuMidlet.drawCenteredString(graphics, line, x, y - 1);
      graphics.setColor(0x00FF00);
      KujuMidlet.drawCenteredString(graphics, line, x, y);
   }

   private final void fillNextBlocks() {
      for(int i = 0; i < this.nextBlocks.length; ++i) {
         this.nextBlocks[i] = Tile.randomTile();
      }

   }

   private final void pushNextBlocks() {
      // Copies the preview into the queue slots, then draws fresh preview pieces.
      for(int i = 0; i < this.nextBlocks.length; ++i) {
         this.queue.set(i, this.nextBlocks[i]);
      }

      this.fillNextBlocks();
   }
}
