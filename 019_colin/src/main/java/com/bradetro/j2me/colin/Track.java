package com.bradetro.j2me.colin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.racetrack.Physics;
import com.bradetro.j2me.racetrack.Vertex;

/**
 * The track as the race sees it: the spline from /res/l, its projection onto the 112 road rows
 * drawn at y 16 + row, and the sky, skyline and ground behind the road. The road itself is drawn
 * by the subclass.
 */
public abstract class Track {

    /**
     * Indexed by track 0..9: the skyline image id, 13..15, and so the road texture, 0..2.
     */
    public static final int[] imageIds = { 13, 14, 13, 14, 15, 14, 15, 15, 13, 14 };

    public Car focusCar;
    public int trackIndex;

    public int[] rowDistance;
    public int[] rowCentre;
    public int[] rowScale;
    public int horizonY;
    public int skyColor;
    public int groundColor;
    public Image skyline;
    public int skylineWidth;

    public int kerbWidth;
    public int centreLineShift;
    public int kerbColor;
    public boolean drawVerge;
    public boolean stripedKerbs;
    public boolean texturedRoad;
    public boolean released;

    public byte[] laneLayout;

    public int length;
    public int rowCount;
    public int roadWidth;
    public Physics road;

    public Track(Car car, int trackIndex, byte[] data) {
        this.focusCar = car;
        this.trackIndex = trackIndex;
        skyColor = PaletteTable.highlightPalette[trackIndex];
        groundColor = PaletteTable.darkPalette[trackIndex];
        kerbColor = PaletteTable.darkPalette[trackIndex];
        // The road looks follow the skyline set: 13 striped kerbs, 14 plain ones, 15 a textured
        // road.
        drawVerge = true;
        stripedKerbs = imageIds[trackIndex] != 14;
        texturedRoad = imageIds[trackIndex] == 15;
        centreLineShift = 5;
        skyline = GameCanvasBase.loadImage(imageIds[trackIndex]);
        skylineWidth = skyline.getWidth();
        loadTrack(trackIndex, data);
        initBuffers();
    }

    // Samples the track ahead and fills depth, x and scale for each road row, interpolating
    // between consecutive projected samples.
    protected void projectTrack() {
        // The horizon starts at the last row, 111, and only moves up as samples land higher.
        horizonY = 111;
        int x1 = -1000;
        int x2 = Integer.MIN_VALUE;
        int y2 = Integer.MIN_VALUE;
        int z2 = Integer.MIN_VALUE;
        int s2 = Integer.MIN_VALUE;
        // MAX_VALUE marks a row as unfilled; the first sample to reach a row keeps it, and that
        // sample is the nearest.
        for (int i = 0; i < 112; ++i) {
            rowDistance[i] = Integer.MAX_VALUE;
        }
        // Samples are spaced by the previous depth, never less than 16 units, so distant track is
        // sampled more sparsely.
        for (; x1 < 32768; x1 += z2 > 16 ? z2 : 16) {
            Vertex point = road.pointAtOffset(x1);
            int s1 = scale(point);
            int x3 = point.x;
            int y1 = point.y;
            int z1 = point.z;
            int rows;
            // A span is filled only when the new sample lies above the previous one on screen, is
            // inside rows 0..111 and is no nearer.
            if ((rows = y2 - y1) > 0 && y1 < 112 && y1 >= 0 && z1 >= z2) {
                if (y1 < horizonY) {
                    horizonY = y1;
                }
                // On the first sample, copying its own values makes every delta zero.
                if (y2 == Integer.MIN_VALUE) {
                    x2 = x3;
                    z2 = z1;
                    s2 = s1;
                }
                // Per-row steps are in 12-bit fixed point.
                int dx = (x2 - x3 << 12) / rows;
                int dz = (z2 - z1 << 12) / rows;
                int dScale = (s2 - s1 << 12) / rows;
                if (112 - y1 < rows) {
                    rows = 112 - y1;
                }
                // Fills from the bottom of the span up to row y1.
                while (y1 + rows > 0 && --rows >= 0) {
                    int row = y1 + rows;
                    if (rowDistance[row] == Integer.MAX_VALUE) {
                        rowScale[row] = s1 + ((rows * dScale) >> 12);
                        rowCentre[row] = x3 + ((rows * dx) >> 12);
                        rowDistance[row] = z1 + ((rows * dz) >> 12);
                    }
                }
            }
            x2 = x3;
            y2 = y1;
            z2 = z1;
            s2 = s1;
            // A sample below the road counts as its bottom edge.
            if (y2 > 112) {
                y2 = 112;
            }
        }
    }

    /**
     * Projects the point in place, overwriting x and y, and returns the scale: the 176-column,
     * 184-row projection of the larger build narrowed to 128 columns (x 8/11) and 112 rows
     * (y 14/23). Depth 1000 gives scale 744. A z of 0 becomes 1 to avoid dividing by zero.
     */
    public int scale(Vertex point) {
        if (point.z == 0) {
            point.z = 1;
        }
        int scale = 744727 / point.z;
        point.x = 64 + ((scale * point.x) >> 12);
        point.y = 131 + ((scale * point.y >> 12) * 77 / 92);
        return scale;
    }

    /** Sky, the skyline turning with the car's heading, the ground, then the road. */
    public void draw(Graphics graphics) {
        int bank = 64 - road.computeBank() * 14 / 23;
        graphics.setColor(skyColor);
        graphics.fillRect(0, 16, 128, bank - 16);
        // Turns the heading in degrees into a pixel offset across the image width.
        int skylineX = (((focusCar.heading << 12) * skylineWidth) / 360) >> 12;
        if (skylineX > 128) {
            skylineX -= skylineWidth;
        } else if (skylineX < -skylineWidth) {
            skylineX += skylineWidth;
        }
        // Anchor 36 is BOTTOM | LEFT, so the skyline sits on the bank line, with copies to the
        // left or right so the 128-pixel strip has no gap.
        graphics.drawImage(skyline, skylineX, bank, 36);
        if (skylineX > 0) {
            graphics.drawImage(skyline, skylineX - skylineWidth, bank, 36);
        }
        if (skylineX < -(skylineWidth - 128)) {
            graphics.drawImage(skyline, skylineX + skylineWidth, bank, 36);
        }
        // The ground starts at the higher of the bank line and the projected horizon.
        if (16 + horizonY < bank) {
            bank = 16 + horizonY;
        }
        graphics.setColor(groundColor);
        graphics.fillRect(0, bank, 128, 128 - bank);
        drawTrack(graphics);
    }

    /** Moves the camera with the car and projects the road; idle while the buffers are gone. */
    public void step() {
        if (!released) {
            road.update();
            road.render();
            projectTrack();
        }
    }

    public int getCurve() {
        return road.headingDelta;
    }

    public void release() {
        releaseBuffers();
    }

    /** RGB to a 4444 pixel, opaque. */
    public static short toPixel(int rgb) {
        return (short) (0xF000 | (rgb >> 12 & 0xF00) | (rgb >> 8 & 0xF0) | (rgb >> 4 & 0xF));
    }

    /**
     * Indices 5..9 reuse the data of 0..4 with points and lane layout reversed; only 0..9 have
     * offsets.
     */
    public void loadTrack(int index, byte[] data) {
        boolean reversed = false;
        if (index > 4) {
            reversed = true;
            index -= 5;
        }
        int pointsOffset = -1;
        int layoutOffset = -1;
        switch (index) {
            case 0:
                pointsOffset = 0;
                layoutOffset = 562;
                break;
            case 1:
                pointsOffset = 787;
                layoutOffset = 1367;
                break;
            case 2:
                pointsOffset = 1593;
                layoutOffset = 2179;
                break;
            case 3:
                pointsOffset = 2414;
                layoutOffset = 2970;
                break;
            case 4:
                pointsOffset = 3202;
                layoutOffset = 3806;
                break;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, pointsOffset, 2));
            // The count of shorts in the point block: one leading width, then x, y, z triples.
            short valueCount = in.readShort();
            rowCount = valueCount / 3;
            road = new Physics(focusCar, 250);
            in = new DataInputStream(new ByteArrayInputStream(data, pointsOffset + 2, valueCount << 1));
            roadWidth = in.readShort() * 3;
            for (int i = 0; i < rowCount; ++i) {
                road.addPoint(in.readShort(), in.readShort(), in.readShort(), reversed);
            }
            // A signed byte count, then two 4-bit values a byte, low nibble first, stored with a
            // -128 bias.
            byte count = data[layoutOffset];
            laneLayout = new byte[count];
            for (int j = 0; j < count; j++) {
                int packed = data[layoutOffset + 1 + (j >> 1)] + 128;
                laneLayout[j] = (byte) ((j & 1) == 0 ? packed & 0xF : (packed & 0xF0) >> 4);
            }
            if (reversed) {
                for (int k = 0; k < laneLayout.length / 2; ++k) {
                    byte tmp = laneLayout[k];
                    laneLayout[k] = laneLayout[laneLayout.length - k - 1];
                    laneLayout[laneLayout.length - k - 1] = tmp;
                }
            }
            length = road.closeTrack();
        } catch (IOException ex) {
            return;
        }
        // A road width of 3000 gives a kerb of 200.
        kerbWidth = roadWidth / 15;
    }

    public abstract void drawTrack(Graphics g);

    public abstract void initBuffers();

    public abstract void releaseBuffers();
}
