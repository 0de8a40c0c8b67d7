package com.bradetro.j2me.ambistax;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The 176x208 game screen: ticks the game with the real time elapsed and latches keys between
 * ticks, as 015's GameScreen does for its board.
 */
final class GameCanvas extends BaseCanvas implements Runnable {
   private final GameMidlet midlet;
   final Game game;
   private RepeatingTask ticker;
   private long lastTime;
   // 2 or up, 8 or down, 4 or 6 (toggled), 5 or fire, right soft key
   private boolean[] keys = new boolean[5];

   GameCanvas(GameMidlet midlet, Game game) {
      this.midlet = midlet;
      this.game = game;
   }

   /**
    * The first tick after a start only takes the time, so a pause is not counted.
    */
   public final void run() {
      long now = System.currentTimeMillis();
      if(this.lastTime > 0) {
         this.applyKeys();
         this.game.update((int)(now - this.lastTime));
         this.repaint(0, 0, this.width, this.height);
         this.serviceRepaints();
      }

      this.lastTime = now;
      if(this.game.isGameOver()) {
         this.stop();
         this.midlet.gameOver(this.game.getScore());
      }
   }

   final synchronized void start() {
      if(this.ticker == null) {
         this.ticker = new RepeatingTask(this, 10);
         this.lastTime = -1;
      }
   }

   // Returns whether the game was running.
   final synchronized boolean stop() {
      if(this.ticker == null) {
         return false;
      }

      this.ticker.stop();
      this.ticker = null;
      return true;
   }

   protected final void paint(Graphics graphics) {
      this.game.render(graphics, this.width, this.height);
   }

   protected final void hideNotify() {
      this.midlet.pause();
   }

   protected final synchronized void keyPressed(int code) {
      int action = this.getGameAction(code);
      if(code == -6 || code == -7) {
         action = 0;
      }

      switch(MediaUtil.mapKeyCode(action != 0 ? action : code)) {
      case '2':
         this.keys[0] = true;
         break;
      case '8':
         this.keys[1] = true;
         break;
      case '4':
      case '6':
         // An even number of presses within one tick cancels out.
         this.keys[2] = !this.keys[2];
         break;
      case '5':
      case Canvas.FIRE:
         this.keys[3] = true;
         break;
      case -7:
         this.keys[4] = true;
      }
   }

   // Key 2 moves the queue up: moveCursorDown raises the cursor row.
   private final void applyKeys() {
      // Taken and cleared under the lock keyPressed holds, so a press made meanwhile is kept for
      // the next tick.
      boolean[] keys = new boolean[5];
      synchronized(this) {
         for(int i = 0; i < 5; ++i) {
            keys[i] = this.keys[i];
            this.keys[i] = false;
         }
      }

      if(keys[2]) {
         this.game.rotateQueue();
      }

      if(keys[0]) {
         if(!keys[1]) {
            this.game.moveCursorDown();
         }
      } else if(keys[1]) {
         this.game.moveCursorUp();
      }

      if(keys[3]) {
         this.game.launch();
      }

      if(keys[4]) {
         this.midlet.pause();
      }
   }
}
