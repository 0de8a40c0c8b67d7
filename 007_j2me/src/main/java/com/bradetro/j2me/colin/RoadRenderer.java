/*
 * Draws the road surface row by row from the horizon down to row 183, using each row's centre x,
 * depth and scale from xCoords, depths and scales. Depth is offset by game.position and picks the
 * colour bands, a start line band, and the lane markings chosen by markingStyle. setup allocates
 * the 184-row arrays and picks colours by variant; advance drops the arrays, so drawCars must only
 * run between setup and advance.
 */
package com.bradetro.j2me.colin;

import javax.microedition.lcdui.Graphics;

public class RoadRenderer extends TrackRenderer {
    public int fillColor;
    public int edgeColor;
    public int horizonColor;
    public int markingStyle;

    public RoadRenderer(Car car, int index, byte[] data) {
        super(car, index, data);
    }

    public void drawCars(Graphics graphics) {
        // Each screen line is drawn 24 pixels below its row index.
        int y = 24 + this.horizon;

        for(int row = this.horizon; row < 184; ++row) {
            int depth;
            // Integer.MAX_VALUE marks a row with no road; the row is skipped, but y still
            // advances.
            if ((depth = this.depths[row]) != Integer.MAX_VALUE) {
                int centerX = this.xCoords[row];
                // A scale of 4096 gives a half width of scaledLength / 2 and a 12-pixel stripe;
                // smaller scales shrink both.
                int halfWidth = this.scaledLength * this.scales[row] >> 13;
                int stripeWidth = 12 * this.scales[row] >> 12;
                int halfStripe = stripeWidth >> 1;
                // Reduced by one to serve as the stripe's end offset; a stripe that rounds to 0
                // becomes -1, and its markings are skipped.
                --stripeWidth;
                // Working in eighths of position, depth wraps once past lapCount / 8, so the bands
                // repeat every lap.
                depth += this.game.position >> 3;
                if (depth > Car.lapCount >> 3) {
                    depth -= Car.lapCount >> 3;
                }

                if (depth > 500 && depth < 520) {
                    // start/finish line
                    graphics.setColor(16711680);
                    graphics.drawLine(centerX - halfWidth, y, centerX + halfWidth, y);
                } else {
                    // Bands of 128 out of every 256 depth units alternate: one draws a full-width
                    // horizonColor line behind an edgeColor road, the other draws only a fillColor
                    // road.
                    if ((depth & 255) > 128) {
                        graphics.setColor(this.horizonColor);
                        graphics.drawLine(0, y, 176, y);
                        graphics.setColor(this.edgeColor);
                        graphics.drawLine(centerX - halfWidth, y, centerX + halfWidth, y);
                    } else {
                        graphics.setColor(this.fillColor);
                        graphics.drawLine(centerX - halfWidth, y, centerX + halfWidth, y);
                    }

                    if (stripeWidth >= 0) {
                        // Style 13 draws a dashed centre plus two solid lines inset one stripe
                        // from each edge; style 14 draws a solid centre with those inset lines
                        // dashed; any other value draws a dashed centre and solid lines at the
                        // edges. Dashes use depth bands of 64 out of 128.
                        if (this.markingStyle == 13) {
                            if ((depth & 127) > 64) {
                                graphics.setColor(16777215);
                                graphics.drawLine(centerX - halfStripe, y, centerX + halfStripe, y);
                            }

                            graphics.setColor(13417250);
                            graphics.drawLine(centerX - halfWidth + stripeWidth, y, centerX - halfWidth + stripeWidth + stripeWidth, y);
                            graphics.drawLine(centerX + halfWidth - stripeWidth - stripeWidth, y, centerX + halfWidth - stripeWidth, y);
                        } else if (this.markingStyle == 14) {
                            graphics.setColor(16777215);
                            graphics.drawLine(centerX - halfStripe, y, centerX + halfStripe, y);
                            if ((depth & 127) > 64) {
                                graphics.drawLine(centerX - halfWidth + stripeWidth, y, centerX - halfWidth + stripeWidth + stripeWidth, y);
                                graphics.drawLine(centerX + halfWidth - stripeWidth - stripeWidth, y, centerX + halfWidth - stripeWidth, y);
                            }
                        } else {
                            graphics.setColor(16777215);
                            if ((depth & 127) > 64) {
                                graphics.drawLine(centerX - halfStripe, y, centerX + halfStripe, y);
                            }

                            graphics.drawLine(centerX - halfWidth, y, centerX - halfWidth + stripeWidth, y);
                            graphics.drawLine(centerX + halfWidth - stripeWidth, y, centerX + halfWidth, y);
                        }
                    }
                }
            }

            ++y;
        }

    }

    /**
     * Colours and marking style are looked up by variant, so variant must be set before this runs.
     */
    public void setup() {
        this.xCoords = new int[184];
        this.depths = new int[184];
        this.scales = new int[184];
        this.fillColor = CarData.flatColors[this.variant];
        this.edgeColor = CarData.grayColors[this.variant];
        this.horizonColor = CarData.shadeColorsDim[this.variant];
        this.markingStyle = TrackRenderer.imageIds[this.variant];
        this.paused = false;
    }

    /**
     * Sets paused and frees the row arrays; a later drawCars call would throw
     * NullPointerException.
     */
    public void advance() {
        this.paused = true;
        this.xCoords = null;
        this.depths = null;
        this.scales = null;
        System.gc();
    }
}
