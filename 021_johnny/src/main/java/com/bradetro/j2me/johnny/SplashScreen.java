/*
 * Shows a logo with a ball hopping across it, then a full-screen splash image, then hands control
 * back to the midlet. The constructor loads the three images and works out the ball's four anchor
 * points from the logo size. startLoader must then be called so that run is driven tick by tick;
 * each call advances the state machine, and paint draws the picture the current state needs. Each
 * phase lasts a number of run calls held in timer, not clock time.
 */
package com.bradetro.j2me.johnny;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro canvas driven by a RepeatTask that calls run once per tick. It goes rolling, then splash,
 * then done. While rolling, the ball moves across the logo through four anchors; done frees the
 * images and calls splashFinished.
 */
public class SplashScreen extends FullCanvas implements Runnable {

    static final boolean debug = false;
    static final int stateRolling = 0;
    static final int stateSplash = 1;
    static final int stateDone = 2;
    int state;
    public int timer;
    public boolean paused;
    public KujuMidlet midlet;
    Image splashImage;
    Image logoImage;
    Image ballImage;
    int logoY;
    int ballX;
    int ballY;
    int[] stopX;
    int[] stopY;
    int stepSize;
    int stopIndex;
    /**
     * Both delays count run calls: the rolling phase lasts at most 50 and the splash at most 40.
     */
    static final int initialDelay = 50;
    static final int splashDelay = 40;
    private static final int margin = 8;

    private com.bradetro.j2me.timer.RepeatTask loader;

    /**
     * Example with a 100-pixel-square logo: the anchors come out at (7,9), (41,32), (78,32) and
     * (93,12), and stepSize is 4.
     */
    private static final int[][] stopFractions =
    {
        // These are x,y fractions (of 256) of the logo size for the 4 anchor
        // points of the ball, after which the stop index will increment
        {
        0x13, 0x18}
        , {
        0x69, 0x52}
        , {
        0xC8, 0x52}
        , {
        0xF0, 0x20}};

    SplashScreen(KujuMidlet m) {
        init();
        midlet = m;
    }

    void init() {
        try {
            logoImage = Image.createImage("/res/kujulogo60.png");
            ballImage = Image.createImage("/res/kujuball60.png");
            splashImage = Image.createImage("/res/splash.png");
        } catch (IOException e) {
            if (!debug) {
                System.out.println("logoInit: " + e);
            }
            // If any image fails to load, all three become 1x1 images, so the size arithmetic and
            // drawing below still have something to work on.
            logoImage = Image.createImage(1, 1);
            ballImage = Image.createImage(1, 1);
            splashImage = Image.createImage(1, 1);
        }

        // Calculate the logo and stop coordinates
        int w = logoImage.getWidth(), h = logoImage.getHeight();
        logoY = (getHeight() >> 1) - (h >> 1);
        {
            stopX = new int[4];
            stopY = new int[4];
            // step size is a 25th of the logo width
            stepSize = w / 25;
            for (int i = 0; i < stopX.length; i++) {
                stopX[i] = (w * stopFractions[i][0]) >> 8;
                stopY[i] = (h * stopFractions[i][1]) >> 8;
            }
        }
        stopIndex = 0;
        ballX = stopX[0];
        ballY = stopY[0];

        timer = initialDelay;
    }

    void drawScene(Graphics g) {
        // Fill the background
        g.setColor(0xFFFFFFFF);
        g.fillRect(0, 0, 176, 208);

        g.drawImage(logoImage, 0, logoY, Graphics.TOP | Graphics.LEFT);
        // Ball coordinates mark its centre relative to the logo's top-left corner, so half the
        // ball's size is subtracted and logoY is added.
        g.drawImage(ballImage, ballX - (ballImage.getWidth() >> 1),
                logoY + ballY - (ballImage.getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
    }

    void advanceBall() {
        // Once stopIndex reaches the last anchor, this test stops all further movement and
        // repaints. The index moves up before the step, so computeBallY works on the segment the
        // ball is entering, and ballX is clamped to the last anchor.
        if (stopIndex < stopX.length - 1) {
            if (ballX + stepSize >= stopX[stopIndex + 1]) {
                ++stopIndex;
            }
            ballX = Math.min(ballX + stepSize, stopX[stopX.length - 1]);
            ballY = computeBallY(ballX, stopIndex == 1, stopIndex == 2);
            repaint(0, 0, 176, 208);
        }
    }

    void releaseImages() {
        logoImage = null;
        ballImage = null;
        stopX = null;
        stopY = null;
        System.gc();
    }

    /**
     * Returns y0 plus a term that grows with x squared, capped at h. With the 100-pixel logo, x=24
     * on the first segment gives 9 + 17*17*23/1156 = 14. On the second segment x1 is measured from
     * the midpoint, so y is 32 at both ends and 9 at x=59, a hop. On the third, x1 counts down to
     * 0, taking y from 32 at x=78 to 12 at x=93.
     */
    int computeBallY(int x, boolean reverse, boolean linear) {
        if (stopIndex >= stopY.length - 1) {
            return stopY[stopY.length - 1];
        }
        int w = stopX[stopIndex + 1] - stopX[stopIndex];
        int x1 = Math.min(w, x - stopX[stopIndex]);
        int h;
        int y0;
        int divisor;
        if (reverse) {
            h = stopY[1] - stopY[0];
            y0 = stopY[1] - h;
            divisor = (w >> 1) * (w >> 1);
            x1 -= w >> 1;
        } else if (linear) {
            h = stopY[2] - stopY[3];
            y0 = stopY[3];
            x1 -= w;
            divisor = w * w;
        } else {
            h = stopY[1] - stopY[0];
            y0 = stopY[0];
            divisor = w * w;
        }
        // A segment under two pixels wide can make the divisor zero; y1 is then 0 instead of
        // dividing.
        int y1 = (divisor == 0) ? 0 : Math.min(h, (x1 * x1 * h) / divisor);
        return y0 + y1;
    }

    // MIDP operators
    public void paint(Graphics g) {
        // Until startLoader creates the task, only the white background is painted.
        if (loader != null) {
            if (state == stateRolling) {
                drawScene(g);
            } else if (state == stateSplash) {
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(0xFFFFFFFF);
            g.fillRect(0, 0, 176, 208);
        }
    }

    public void startLoader() {
        if (loader == null) {
            loader = new com.bradetro.j2me.timer.RepeatTask(this, initialDelay);
        }
    }

    public void stopLoader() {
        if (loader != null) {
            loader.stop();
        }
        loader = null;
    }

    public void run() {
        if (state == stateDone) {
            stopLoader();
            releaseImages();
            midlet.splashFinished();
        } else if (state == stateRolling) {
            // A key press sets timer to 0, so the next tick ends the current phase early. While
            // paused, the ball stays still but this countdown keeps running.
            if (--timer <= 0) {
                state = stateSplash;
                timer = splashDelay;
                repaint(0, 0, 176, 208);
            } else if (!paused) {
                advanceBall();
            }
        } else if (state == stateSplash) {
            if (--timer <= 0) {
                state = stateDone;
            }
        }
    }

    public void keyPressed(int keyCode) {
        timer = 0;
    }
}
