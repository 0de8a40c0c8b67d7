/*
 * Shows an intro sequence on a canvas, advanced by run once per RepeatingTask tick. In state 0 a
 * ball hops along parabolic arcs over a logo for 50 ticks, and in state 1 a full splash image
 * stays up for 40 ticks. In state 2 the timer stops, the images are freed and the midlet returns
 * to its menu. While no timer exists paint shows only a white screen, so startTimer must run for
 * the sequence to appear.
 */
package com.bradetro.j2me.ambistax;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseCanvas implements Runnable {

    /**
     * Ball path stops in 1/256 of the logo size, as x then y.
     */
    private static final int BALL_PATH[][] = {
        {19, 24},
        {105, 82},
        {200, 82},
        {240, 32}
    };
    int state;
    public int countdown;
    public boolean paused;
    public KujuMidlet midlet;
    Image splashImage;
    Image logoImage;
    Image ballImage;
    int logoY;
    int ballX;
    int ballY;
    int[] xStops;
    int[] yStops;
    /**
     * Pixels the ball moves right per tick.
     */
    int ballStep;
    /**
     * The ball is between stop stopIndex and the next stop.
     */
    int stopIndex;
    private RepeatingTask timer;

    SplashScreen(KujuMidlet midlet) {
        loadImages();
        this.midlet = midlet;
    }

    void loadImages() {
        try {
            logoImage = Image.createImage("/res/kujulogo.png");
            ballImage = Image.createImage("/res/kujuball.png");
            splashImage = Image.createImage("/res/splash.png");
        } catch (IOException ex) {
            System.out.println("logoInit: " + ex);
            logoImage = Image.createImage(1, 1);
            ballImage = Image.createImage(1, 1);
        }
        int width = logoImage.getWidth();
        int height = logoImage.getHeight();
        // Centres the logo vertically on the canvas.
        this.logoY = (getHeight() >> 1) - (height >> 1);
        this.xStops = new int[4];
        this.yStops = new int[4];
        for (int i = 0; i < this.xStops.length; i++) {
            // For example, a logo 96 pixels wide puts the second stop at 96*105>>8 = 39.
            this.xStops[i] = (width * BALL_PATH[i][0] >> 8);
            this.yStops[i] = (height * BALL_PATH[i][1] >> 8);
        }
        // A width of 96 gives 3 pixels per step.
        this.ballStep = (width / 25);
        this.stopIndex = 0;
        this.ballX = this.xStops[0];
        this.ballY = this.yStops[0];
        this.countdown = 50;
    }

    void paintSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 96, 65);
        g.drawImage(this.logoImage, 0, this.logoY, Graphics.TOP | Graphics.LEFT);

        // Centres the ball image on its point, with y measured from the logo's top.
        g.drawImage(this.ballImage, this.ballX - (this.ballImage.getWidth() >> 1), this.logoY + this.ballY - (this.ballImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    void animateBall() {
        if (this.stopIndex < this.yStops.length - 1) {
            // Moves to the next segment once this step reaches or passes the segment's end stop.
            if (this.ballX + this.ballStep >= this.xStops[(this.stopIndex + 1)]) {
                this.stopIndex += 1;
            }
            this.ballX = Math.min(this.ballX + this.ballStep, this.xStops[(this.xStops.length - 1)]);
            // Segment 1 uses the peaked arc and segment 2 the arc that ends at the last stop.
            this.ballY = computeBallY(this.ballX, this.stopIndex == 1, this.stopIndex == 2);
            repaint(0, 0, this.width, this.height);
        }
    }

    void releaseImages() {
        this.logoImage = (this.ballImage = null);
        this.xStops = (this.yStops = null);
        System.gc();
    }

    /**
     * Returns y on a parabola for the current segment, where range is the segment width and x0 the
     * distance into it. Segment 0 runs from stop 0's height to stop 1's. Segment 1 starts and ends
     * at stop 1's height and reaches stop 0's height at its middle. Segment 2 runs from stop 2's
     * height to stop 3's. Past the last segment y stays at the final stop.
     */
    int computeBallY(int x, boolean peak, boolean below) {
        if (this.stopIndex >= this.yStops.length - 1) {
            return this.yStops[(this.yStops.length - 1)];
        }
        int range = this.xStops[(this.stopIndex + 1)] - this.xStops[this.stopIndex];
        int x0 = Math.min(range, x - this.xStops[this.stopIndex]);
        int ybase;
        int deltaY;
        int divisor;
        if (peak) {
            ybase = this.yStops[0];
            deltaY = this.yStops[1] - ybase;
            // ybase comes back to yStops[0], the height at the arc's turning point.
            ybase = this.yStops[1] - deltaY;
            divisor = (range >> 1) * (range >> 1);
            x0 -= (range >> 1);
        } else if (below) {
            ybase = this.yStops[3];
            deltaY = this.yStops[2] - ybase;
            x0 -= range;
            divisor = range * range;
        } else {
            ybase = this.yStops[0];
            deltaY = this.yStops[1] - ybase;
            divisor = range * range;
        }
        // min caps the result at ybase + deltaY when x0 runs past the parabola's span.
        return ybase + Math.min(deltaY, x0 * x0 * deltaY / divisor);
    }

    public void keyPressed(int code) {
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (this.timer != null) {
            if (this.state == 0) {
                paintSplash(g);
            } else if (this.state == 1) {
                g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, this.width, this.height);
        }
    }

    public void startTimer() {
        if (this.timer == null) {
            // Only one timer is created, ticking with period 50.
            this.timer = new RepeatingTask(this, 50);
        }
    }

    public void stopTimer() {
        if (this.timer != null) {
            this.timer.stop();
        }
        this.timer = null;
        // Forces an immediate repaint, now the white fill because timer is null, so paint stops
        // drawing images before run releases them.
        repaint(0, 0, this.width, this.height);
        serviceRepaints();
    }

    public void run() {
        if (this.state == 2) {
            stopTimer();
            releaseImages();
            this.midlet.resetToMenu();
        } else if (this.state == 0) {
            this.countdown -= 1;
            // State 0 ends after 50 ticks and state 1 after 40.
            if (this.countdown == 0) {
                this.state = 1;
                this.countdown = 40;
                repaint(0, 0, this.width, this.height);
            } else if (!this.paused) {
                animateBall();
            }
        } else if (this.state == 1) {
            this.countdown -= 1;
            if (this.countdown == 0) {
                this.state = 2;
            }
        }
    }
}
