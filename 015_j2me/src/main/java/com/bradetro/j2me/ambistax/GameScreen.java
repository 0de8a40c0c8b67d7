package com.bradetro.j2me.ambistax;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends BaseCanvas implements Runnable {
  private final KujuMidlet midlet;
  private final GameBoard game;
  private RepeatingTask    ticker;
  private long             lastTime;
  private boolean          firstFrame;
  private boolean          keys[];

  /**
   * Runs on the timer thread. The first tick after a start only records the time, because
   * startTicker resets lastTime. This avoids one huge delta covering the paused period.
   */
  public final void run() {
    int timeDelta = 0;
    long newTime = System.currentTimeMillis();

    // Give the game ticker a tick some more...
    if (lastTime > 0) {
      timeDelta = (int)(newTime - lastTime);
      applyKeys();
      game.update(timeDelta);
      this.repaint(0, 0, width, height);
      // Blocks until the frame is painted, so updates do not run ahead of drawing.
      this.serviceRepaints();
    }
    lastTime = newTime;

    // If the game is now over, sort out high scores etc.
    if (game.isOver()) {
      // Must stop before addHighScore, which drops this screen and its game.
      stopTicker();

      // Add high score!
      midlet.addHighScore(game.getScore());
    }
  }

  GameScreen(KujuMidlet midlet, GameBoard game) {
    this.midlet = midlet;
    this.game = game;

    ticker = null;
    lastTime = -1;
    firstFrame = true;
    keys = new boolean[5];
    for (int i = 0; i < 5; i ++)
      keys[i] = false;
  }

  final synchronized void startTicker() {
    if (ticker == null) {
      // The 10 ms period is only a request. run measures the real elapsed time.
      ticker = new RepeatingTask(this, 10);
      lastTime = -1;
    }
  }

  final synchronized void stopTicker() {
    if (ticker != null) {
      ticker.stop();
      ticker = null;
    }
  }

  // *** Display ***

  protected final void paint(Graphics g) {
    super.paint(g);

    // Draw the game state if there is one, otherwise clear the background.
    if (ticker != null) {
      if (firstFrame) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        firstFrame = false;
      }
      game.drawGame(g, 0, 0);
    } else {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
    }
  }

  // *** Input handling callbacks ***

  protected final void hideNotify() {
    // Leaving the screen, for example on an incoming call, stops play and shows the menu when a
    // game is running.
    midlet.pauseApp();
  }

  protected final void keyPressed(int code) {
    int action = this.getGameAction(code);

    // Soft keys are handled by their raw key codes
    if ((code == -6) || (code == -7)) {
      action = 0;
    }

    if (action != 0)
      code = MediaUtil.mapKeyCode(action);
    else
      code = MediaUtil.mapKeyCode(code);

    synchronized (keys) {
    switch (code) {
      case '2':
        keys[0] = true;
        break;
      case '8':
        keys[1] = true;
        break;
      case '4':
      case '6':
        // Toggled rather than set, so an even number of presses between ticks cancels out.
        keys[2] = !keys[2];
        break;
      case '5':
      case Canvas.FIRE:
        keys[3] = true;
        break;
      case -7:
        keys[4] = true;
        break;
    }
    }
  }

  protected final void keyRepeated(int code) {
    keyPressed(code);
  }

  /**
   * Keys are latched between ticks, then taken and cleared together and applied once. Pressing up
   * and down in the same tick moves neither way.
   */
  private final void applyKeys() {
    boolean keys[] = new boolean[5];
    synchronized (this.keys) {
      for (int i = 0; i < 5; i ++) {
        keys[i] = this.keys[i];
        this.keys[i] = false;
      }
    }
    // Handle user input
    if (keys[2])
      game.commitPile();
    if (keys[0]) {
      if (!keys[1])
        game.advanceFrame();
    } else if (keys[1])
      game.retreatFrame();
    if (keys[3])
      game.startSpin();
    if (keys[4])
      midlet.pauseApp();
  }
}
