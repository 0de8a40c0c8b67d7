/*
 * Plays the start-up splash: it loads a track, car and finish image from a packed resource, slides
 * the car across the track image through four stops along curved steps, then shows the finish
 * image and opens the main menu. run is the tick: state 0 animates, state 1 holds the finish
 * image, and state 2 stops the timer, frees the images and leaves. Each state lasts 50 ticks, and
 * a key press zeroes the count so the next tick moves on.
 */
package com.bradetro.j2me.colin;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.PackedResourceReader;

public class SplashCanvas extends GameScreen implements Runnable {
    private PeriodicTask task;
    public ColinMidlet midlet;
    /**
     * Static and nulled by release2, so it is gone for any later instance.
     */
    private static int[][] positions = new int[][]{{19, 24}, {105, 82}, {200, 82}, {240, 32}};
    public Image carImage;
    public Image finishImage;
    public Image trackImage;
    public int[] xStops;
    public int[] yStops;
    /**
     * 0 while animating, 1 while showing the finish image, 2 when leaving.
     */
    int state;
    public int delay;
    public boolean paused;
    public int baseY;
    public int carX;
    public int carY;
    public int stepSize;
    public int stage;

    public SplashCanvas(ColinMidlet midlet) {
        super(true);
        this.midlet = midlet;

        try {
            // Chunks are read in order: track, then car, then finish image.
            PackedResourceReader reader = new PackedResourceReader("/res/f");
            reader.readChunkAt(0);
            this.trackImage = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            this.carImage = Image.createImage(reader.data, 0, reader.data.length);
            reader.readChunk();
            this.finishImage = Image.createImage(reader.data, 0, reader.data.length);
            int width = this.trackImage.getWidth();
            int height = this.trackImage.getHeight();
            // Centres the track image vertically.
            this.baseY = (this.getHeight() >> 1) - (height >> 1);
            this.xStops = new int[4];
            this.yStops = new int[4];
            // The car moves one 25th of the image width per tick, e.g. 7 for width 176.
            this.stepSize = width / 25;

            // positions are given in 1/256ths of the image size
            for(int i = 0; i < this.xStops.length; ++i) {
                // E.g. width 176 maps x values 19, 105, 200 and 240 to 13, 72, 137 and 165.
                this.xStops[i] = width * positions[i][0] >> 8;
                this.yStops[i] = height * positions[i][1] >> 8;
            }

            this.stage = 0;
            this.carX = this.xStops[0];
            this.carY = this.yStops[0];
            this.delay = 50;
        } catch (Throwable e) {
        }

    }

    void drawScene(Graphics graphics) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, 176, 208);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the 3 used in paint is HCENTER | VCENTER.
        graphics.drawImage(this.trackImage, 0, this.baseY, 20);
        graphics.drawImage(this.carImage, this.carX - (this.carImage.getWidth() >> 1), this.baseY + this.carY - (this.carImage.getHeight() >> 1), 20);
    }

    void advance() {
        // The stage advances when the next step would reach the next stop; x is capped at the last
        // stop, and movement ends once the last stage is reached.
        if (this.stage < this.xStops.length - 1) {
            if (this.carX + this.stepSize >= this.xStops[this.stage + 1]) {
                ++this.stage;
            }

            this.carX = Math.min(this.carX + this.stepSize, this.xStops[this.xStops.length - 1]);
            // Stage 1 takes the dip curve, stage 2 the falling curve, and other stages the rising
            // one.
            this.carY = this.computeY(this.carX, this.stage == 1, this.stage == 2);
            this.repaint(0, 0, 176, 208);
        }
    }

    void release2() {
        this.trackImage = null;
        this.carImage = null;
        this.finishImage = null;
        this.xStops = null;
        this.yStops = null;
        positions = null;
    }

    /**
     * Quadratic easing within the current segment, with x clamped to the segment end. Stage 0 goes
     * from y0 at its start to y1 at its end. Stage 1 starts at y1, reaches y0 halfway and returns
     * to y1. Stage 2 goes from y2 to y3. For example, with an image 256 tall and a stage 0 segment
     * of 100, x 50 gives 24 + 2500*58/10000 = 38.
     */
    int computeY(int x, boolean rising, boolean falling) {
        // From the last stage on, the car stays at the final stop's height.
        if (this.stage >= this.yStops.length - 1) {
            return this.yStops[this.yStops.length - 1];
        } else {
            int segment = this.xStops[this.stage + 1] - this.xStops[this.stage];
            x = Math.min(segment, x - this.xStops[this.stage]);
            int base;
            int rise;
            int divisor;
            if (rising) {
                rise = this.yStops[1] - this.yStops[0];
                base = this.yStops[1] - rise;
                divisor = (segment >> 1) * (segment >> 1);
                x -= segment >> 1;
            } else if (falling) {
                rise = this.yStops[2] - this.yStops[3];
                base = this.yStops[3];
                divisor = segment * segment;
                x -= segment;
            } else {
                rise = this.yStops[1] - this.yStops[0];
                base = this.yStops[0];
                divisor = segment * segment;
            }

            return base + Math.min(rise, x * x * rise / divisor);
        }
    }

    public void paint(Graphics graphics) {
        // Before startTimer or after stopTimer only a blank screen is drawn; state 2 draws
        // nothing.
        if (this.task != null) {
            if (this.state == 0) {
                this.drawScene(graphics);
            } else if (this.state == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(this.finishImage, 88, 104, 3);
            }
        } else {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, 176, 208);
        }

    }

    public void startTimer() {
        // Does nothing if a task already exists, so repeated calls don't stack timers.
        if (this.task == null) {
            this.task = new PeriodicTask(this, 50);
        }

    }

    public void stopTimer() {
        if (this.task != null) {
            this.task.cancelTimer();
        }

        this.task = null;
    }

    public void run() {
        if (this.state == 2) {
            // release2 nulls the arrays that advance reads, so the timer is stopped first.
            this.stopTimer();
            this.release2();
            this.midlet.showMainMenu();
        } else {
            if (this.state == 0) {
                --this.delay;
                // When the count runs out, the splash switches to the finish image with sound 0
                // and a fresh 50-tick count; the return skips this tick's movement.
                if (this.delay <= 0) {
                    this.state = 1;
                    this.playSound(0);
                    this.delay = 50;
                    this.repaint(0, 0, 176, 208);
                    return;
                }

                // paused freezes the car, but the countdown keeps running.
                if (!this.paused) {
                    this.advance();
                }
            } else if (this.state == 1) {
                --this.delay;
                if (this.delay <= 0) {
                    this.state = 2;
                }
            }

        }
    }

    public void keyPressed(int keyCode) {
        // Zeroing delay makes the next run leave the current state; in state 1 the sound is
        // stopped as well.
        this.delay = 0;
        if (this.state == 1) {
            this.stopSound();
        }

    }
}
