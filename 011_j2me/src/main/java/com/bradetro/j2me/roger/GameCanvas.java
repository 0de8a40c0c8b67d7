/*
 * Runs a pinball-style game screen on a 96-pixel-wide display. Each tick of the Ticker calls
 * run(), which grows the launch power while key 2 is held, advances the GameWorld held in state
 * and repaints. Painting draws an 11-pixel status strip that shows a message or the score, and
 * then the world. Key presses and releases drive the two goals, table shakes, the ball launch and
 * pausing. resume() must run before the first tick or paint, because it binds state from the
 * midlet and starts the Ticker.
 */
package com.bradetro.j2me.roger;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the game, the motor, the constituent
 * that displays stuff onscreen and deals with keypresses
 * and creates the game threads and so on.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

  // the main app - mainly for calling back to
  // when the game is paused or over
  public RogerMidlet midlet;

  // game thread/timer thingy
  private Ticker ticker;

  public long startTime;

  // the state of the game
  public GameWorld state;

  // a bloke that comes up with random numbers
  public Random random;

  private char digits[];
  private boolean fireHeld;
  private boolean inputBlocked;
  public boolean useBuffer;

  // the pixel offset of the score marquee
  public int digitOffset = 0;

  /**
   * Static, so the paused flag is shared by every instance; resume() checks it to choose between
   * starting a fresh game and continuing the old one.
   */
  public static boolean paused;

  public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  /**
   * Constructs a new GameCanvas
   *
   * One time off init
   */
  public GameCanvas(RogerMidlet midlet) {

    startTime = System.currentTimeMillis();
    random = new Random();

    this.midlet = midlet;

    fireHeld = false;
    useBuffer = true;
    if ("EN-UK".startsWith("CHI")) {
      useBuffer = false;
    }
    // Model 6600 always uses the offscreen buffer; model 6230 gets a bold large font and draws the
    // score digits 5 pixels further left, at x 35 instead of 40.
    int model = ResourceLoader.platformId();
    if (model == 6600) {
      useBuffer = true;
    }
    if (model == 6230) {
      largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      digitOffset = 5;
    }
  }

  /**
   * Only a fresh start (not paused) resets the world, the message animation and the digits. Digits
   * are created once and then kept. The Ticker is created only if stopTicker() has cleared it.
   * Input stays blocked until key 2 is pressed while the world is not dirty.
   */
  public synchronized void resume() {

    if (!paused) {
      phase = -999;
      if (digits == null) {
        digits = new char[8];
        for (int i = 0; i < 8; i++) {
          digits[i] = '0';
        }
      }
      showMessage("");
    }

    state = midlet.board;
    if (ticker == null) {
      ticker = new Ticker(this, 100);
    }
    if (!paused) {
      state.reset();
    }

    paused = false;
    inputBlocked = !state.dirty;
  }

  public synchronized void stopTicker() {
    if (ticker != null) {
      ticker.stop();
      ticker = null;
    }
  }

  public void pauseGame() {
    // Only a game with lives left can pause. A finished game stays on this screen so the game-over
    // path can run.
    if (state.lives > 0) {
      paused = true;
      stopTicker();
      midlet.showMainMenu(false);
    }
  }

  public void paint(Graphics g) {

    g.setClip(0, 0, 96, 11);
    paintStatus(g);
    state.paint(g);
  }

  public void keyRepeated(int i) {
  }

  public void keyPressed(int i) {
    // While input is blocked, only the right soft key (code -7) and key 2 get through, so the "Hit
    // 2" prompt can be dismissed and the game can still be paused.
    if (!inputBlocked || i == -7 || i == Canvas.KEY_NUM2) {
      switch (i) {
        case -7: { // right soft key
          pauseGame();
          break;
        }
        case Canvas.KEY_NUM2: {
          inputBlocked = false;
          // fireHeld makes the charge sound play once per press. It is cleared only in
          // keyReleased.
          if (!fireHeld) {
           if (state.dirty) {
             state.playSound(4);
             fireHeld = true;
           }
          }
          break;
        }
        case Canvas.KEY_NUM4: {
          state.homeGoal.press();
          break;
        }
        case Canvas.KEY_NUM6: {
          state.awayGoal.press();
          break;
        }
        case Canvas.KEY_NUM5: {
          state.homeGoal.press();
          state.awayGoal.press();
          break;
        }
       case Canvas.KEY_NUM7: {
          if (!state.overdrive) {
            state.shake(-5);
          }
          break;
       }
       case Canvas.KEY_NUM8:{
           if (!state.overdrive) {
            state.shake(-1);
          }
          break;
       }
       case Canvas.KEY_NUM9: {
          if (!state.overdrive) {
            state.shake(5);
          }
          break;
       }
      }
    }
  }

  public void keyReleased(int i) {
    switch (i) {
      case Canvas.KEY_NUM2: {
        fireHeld = false;
        if (state.offset > 0 && state.dirty) {
          // The power is 4 plus the charge offset plus jitter. Shift counts on an int use only
          // their low five bits, so 62 acts as 30 and leaves the low two bits sign-extended, which
          // gives -2 to 1. At the full offset of 20 the power is 22 to 25.
          state.ball.launch(1,
                            4 + state.offset * 1 +
                            ((random.nextInt() << 62) >> 62),
                            1, 0);

          state.ball.setPosition(91, 174);
          state.offset = 0;
          // Clearing dirty ends the launch phase, so pressing 2 again does nothing until the world
          // sets dirty once more.
          state.dirty = false;
          state.matchTime = System.currentTimeMillis();
        }
        break;
      }
      case Canvas.KEY_NUM4: {
        state.homeGoal.release();
        break;
      }
      case Canvas.KEY_NUM6: {
        state.awayGoal.release();
        break;
      }
      case Canvas.KEY_NUM5: {
        state.homeGoal.release();
        state.awayGoal.release();
        break;
      }
    }
  }

  public void run() {
    if (!inputBlocked) {
      // The charge grows by 2 per tick below 10 and by 1 after that, capped at 20: 0, 2, 4 … 10,
      // 11 … 20, which takes 15 ticks. The ball is drawn lower as the charge grows.
      if (fireHeld && state.offset < 20) {

        state.offset += (state.offset < 10) ? 2 : 1;

        if (state.ball != null) {
          state.ball.setPosition(91, 174 + state.offset);
        }
      }
      state.update();
    }
    repaint();
    serviceRepaints();
  }

  public static void vibrate(int length) {

    if (VibraControl.shakesOn) {
      try {
        DeviceControl.startVibra(50, length);
      } catch (Exception e) {
        // Any failure turns vibration off for the rest of the session, so later calls skip the
        // device call.
        VibraControl.shakesOn = false;
      }
    }
  }

  public void hideNotify() {
    if (state.lives != 0) {
      paused = true;
      pauseGame();
    }
  }

  private void updateDigits() {
    int rem = state.score;
    int digit = 0;
    int count = 0;
    // Seven columns, from millions down to units, fill digits[0..6]. A fixed '0' is then added at
    // the end. A score of 1234 shows as "00012340".
    for (int column = 1000000; column > 0; column /= 10) {
      while (rem >= column) {
        count ++;
        rem -= column;
      }
      digits[digit++] = (char)('0' + count);
      count = 0;
    }
    digits[7] = '0';
  }

  public Image bufferImage;
  private short[] bufferPixels;
  private Graphics bufferGraphics;
  private DirectGraphics directGraphics;

  public void showMessage(String message) {

    this.message = message;
    if (useBuffer) {
      if (bufferImage == null) {
        bufferImage = Image.createImage(96, 11);
        bufferGraphics = bufferImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
        bufferPixels = new short[96 * 11];
      }
      drawMessage(bufferGraphics, 0);
      // The rendered text is read back as 4444 ARGB pixels, so each 16-bit value can be tested
      // against 0xf000, which is opaque black in that format.
      directGraphics.getPixels(bufferPixels, 0, 96, 0, 0, 96, 11, DirectGraphics.TYPE_USHORT_4444_ARGB);
      // fake anti-aliasing

      int i = 0;
      int count2 = 0;
      // Rows are walked from the bottom up. The row counter i and the column counter count2 each
      // cycle 0, 1, 2. Rows 10, 7, 4 and 1 (i == 0) turn lit pixels in every third column black
      // and colour the other lit pixels. On the remaining rows, lit pixels in every third column
      // are coloured and black pixels in the other columns are filled with a third colour.
      for (int row = 10; row >= 0; row--) {
        int end = ((row + 1) * 96);
        for (int col = row * 96; col < end; col++) {
          if (i == 0) {
            if ((count2 == 0) && (bufferPixels[col] != (short)0xf000)) {
              bufferPixels[col] = (short)0xf000;
            } else if ((count2 != 0) && (bufferPixels[col] != (short)0xf000)) {
              bufferPixels[col] = (short)0xff50;
            }
          } else {
            if ((count2 == 0) && (bufferPixels[col] != (short)0xf000)) {
              bufferPixels[col] = (short)0xff50;
            } else if ((count2 != 0) && (bufferPixels[col] == (short)0xf000)) {
              bufferPixels[col] = (short)0xf700;
            }
          }
          count2 ++;
          if (count2 == 3) {
            count2 = 0;
          }
        }
        count2 = 0;
        i ++;
        if (i == 3) {
          i = 0;
        }
      }

      directGraphics.drawPixels(bufferPixels, false, 0, 96, 0, 0, 96, 11, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
  }

  private String message;

  public void exitToMenu() {

    paused = false;
    midlet.checkHighScore();
  }

  public static String formatMessage(String format, String value) {

    int start;

    // Only the first "{0}" is replaced, with the value trimmed. "Balls {0}" with "3" gives "Balls
    // 3". A format without the placeholder is returned unchanged.
    if ((start = format.indexOf("{0}")) >= 0) {
      int end = start + "{0}".length();
      return format.substring(0, start) + value.trim() +
             format.substring(end);
    } else {
      return format;
    }
  }

  public long lastMessageTime;

  public void showMessageThrottled(String message) {

    if (!state.overdrive) {
    // A message can be shown at most once a second, and not at all in overdrive. If the status
    // strip is idle, phase 3 starts the slide-in animation.
    if (System.currentTimeMillis() > lastMessageTime + 1000) {
      showMessage(message);
      lastMessageTime = System.currentTimeMillis();
      if (phase == -999) {
        phase = 3;
      }
    }
    }
  }

  /**
   * -999 marks the status strip as idle, so the next paint picks what to show. 0 holds the message
   * still. Values above 0 are slide-in frames that count down.
   */
  public int phase = -999;

  public void drawMessage(Graphics g, int y) {

    g.setColor(0);
    g.fillRect(0, 0, 96, 11);

    g.setColor(0xffee00);
    g.setFont(largeFont);
    if (message != null) {
      g.drawString(message, 48, y + 11, Graphics.BOTTOM | Graphics.HCENTER);
    } else {
      // A null message means score mode, which shows all eight digit chars.
      g.drawChars(digits, 0, 8, 40 - digitOffset, y + 11, Graphics.BOTTOM | Graphics.LEFT);
    }
  }

  public void paintStatus(Graphics g) {

    // In idle state the current buffer is drawn, and then the next content is chosen. "Hit 2" and
    // the ball count move phase to 0. Score mode stays at -999, so the digits are refreshed on
    // every paint.
    if (phase == -999) {
      if (useBuffer) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        drawMessage(g, 0);
      }
      if (inputBlocked) {
        showMessage("Hit 2");
        phase = 0;
      } else if (!state.dirty) {
        updateDigits();
        showMessage(null);
      } else {
        showMessage(formatMessage("Balls {0}", ("" + state.lives)));
        phase = 0;
      }
    }

    if (phase != -999) {
      // Phase 3 draws at y -9, then -6, then -3, then 0, so the message slides down into place
      // over three paints. After 2 seconds from lastMessageTime the strip returns to idle.
      int y = phase > 0 ? -(phase * 3) : 0;
      if (useBuffer) {
        g.drawImage(bufferImage, 0, y, Graphics.TOP | Graphics.LEFT);
      } else {
        drawMessage(g, y);
      }
      if (phase > 0) {
        phase--;
      }
      if (System.currentTimeMillis() > lastMessageTime + 2000) {
        phase = -999;
      }
    }
  }

}
