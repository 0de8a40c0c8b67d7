/*
 * Loads one track's control points and item list from a byte archive into a CarPhysics and a
 * linked set of RacerNode, then renders the road each frame. update() steps the physics, projects
 * the points and rebuilds a per-row table of 53 road scanlines, so it must run before drawing.
 * drawBackground then fills the sky, scrolls the background image by heading changes, fills the
 * ground and calls drawLines, which draws one horizontal road segment for each filled row.
 */
package com.bradetro.j2me.button;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import com.bradetro.j2me.racetrack.CarPhysics;
import com.bradetro.j2me.racetrack.TrackPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a pseudo-3D racetrack on the host's display.
 */
public class TrackView {

    /**
     * Built in loadTrack, so it is null until the constructor has called loadTrack.
     */
    public CarPhysics track;

    private AiRacer game;

    /**
     * Row tables for rows 0 to 52. lineY holds each row's interpolated depth, not a screen y, and
     * Integer.MAX_VALUE marks a row with no road.
     */
    private int[] lineX = new int[48 + 5];
    int[] lineY = new int[48 + 5];
    private int[] lineScale = new int[48 + 5];

    /**
     * Topmost row that has road, reset to 52 by every buildLines.
     */
    public int firstLine;

    public int trackLength;

    public byte[] scratchBuffer;
    public byte[] markers;

    private TrackPoint position;

    public short offset;
    /**
     * Holds the 16-bit form from packColor, and drawLines expands it again with unpackColor.
     */
    public short roadColor;
    public int skyColor;

    public int groundColor;

    // Background sprite and scroll state.
    public Image background;
    private int backgroundHeight;
    private int backgroundWidth;
    private int scrollLimit;
    /**
     * Left edge of the background image, kept between -backgroundWidth and 96 by drawBackground.
     */
    private int scrollX;
    /**
     * Heading seen at the previous drawBackground, so scrolling follows only the change.
     */
    private int lastHeading;

    /**
     * Overwritten in loadTrack with twice the first short of the track record.
     */
    public int trackWidth = 256;

    public int stepLength;

    /**
     * List of RacerNode read from the items section, with cursor starting at items and next at the
     * node before it.
     */
    public RacerNode items;
    public RacerNode cursor;
    public RacerNode next;

    public Lane[] racers;

    public static final String[] backgroundNames = {
            "BG_Mountains",
            "BG_Desert",
            "BG_Icy",
            "BG_City",
            "BG_Alien",
    };

    /**
     * Background selection indexed by track.
     */
    public static final int[] backgroundIndex = { 0, 1, 2, 3, 0, 1, 2, 3, 4, 4 };

    public TrackView(AiRacer game, int trackIndex, byte[] bytes) {
        this.game = game;
        skyColor = TrackConfig.skyColors[trackIndex];
        groundColor = TrackConfig.groundOffsets[trackIndex];
        roadColor = packColor(TrackConfig.roadColors[trackIndex]);

        offset = -256;

        initBuffers();

        position = new TrackPoint(0, 0, 0);

        // Tracks 0 to 7 cycle through the first four backgrounds, and tracks 8 and 9 both use
        // index 4.
        background = ImageLoader.loadImage(backgroundNames[backgroundIndex[trackIndex]]);
        backgroundHeight = background.getHeight();
        backgroundWidth = background.getWidth();
        scrollLimit = 96 - backgroundWidth;

        loadTrack(trackIndex, bytes);
    }

    /**
     * Walks the track from distance -1000 to 12288 and projects each sample. For each pair of
     * rising samples it fills the rows between them by linear interpolation in 12-bit fixed point.
     * Nearer samples come first, so a row keeps the first value written to it.
     */
    private void buildLines() {
        firstLine = 52;

        int distance = -1000;

        int s1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int x1 = Integer.MIN_VALUE;

        // Marks every row unfilled before each rebuild.
        for (int y = 0; y < 53; y++) {
            lineY[y] = Integer.MAX_VALUE;
        }

        int z2;
        // The step grows with depth: z2 = 10 gives 64, and z2 = 100 gives 400, so far samples are
        // spaced wider.
        for (; distance < 12288; distance += Math.max(z2 << 2, 64)) {
            TrackPoint p = track.pointAt(distance);

            int scale = project(p);
            int x2 = p.x;
            int y2 = p.y;
            z2 = p.z;
            int dy = y1 - y2;

            // A sample is used only if it lies above the previous one on screen, sits within rows
            // 0 to 52 and is not nearer than the previous one. The previous values are still
            // replaced below either way.
            if ((dy > 0) && (y2 < 53) && (y2 >= 0) && (z2 >= z1)) {
                if ((y2 < firstLine) && (y2 >= 0)) {
                    firstLine = y2;
                }

                // No earlier sample is recorded yet, so the previous x, z and scale copy the
                // current ones and every step is zero.
                if (y1 == Integer.MIN_VALUE) {
                    x1 = x2;
                    z1 = z2;
                    s1 = scale;
                }

                // Per-line steps interpolating from the current point back to the previous one.
                int stepX = ((x1 - x2) << 12) / dy;
                int stepZ = ((z1 - z2) << 12) / dy;
                int stepS = ((s1 - scale) << 12) / dy;

                // Clamp so screenY never passes row 52.
                if (53 - y2 < dy) {
                    dy = 53 - y2;
                }

                // Fills rows y2 + dy - 1 down to y2, because the decrement happens before screenY
                // is computed.
                while ((y2 + dy > 0) && (dy-- > 0)) {
                    int screenY = y2 + dy;
                    int screenZ = z2 + ((dy * stepZ) >> 12);

                    if (lineY[screenY] == Integer.MAX_VALUE) {
                        lineScale[screenY] = scale + ((dy * stepS) >> 12);
                        lineX[screenY] = x2 + ((dy * stepX) >> 12);
                        lineY[screenY] = screenZ;
                    }
                }
            }

            x1 = x2;
            y1 = y2;
            z1 = z2;
            s1 = scale;

            // Caps the stored row so the next dy is measured from at most row 53.
            if (y1 > 53) {
                y1 = 53;
            }
        }
    }

    /**
     * Projects the world point into screen space and returns its depth scale.
     */
    public int project(TrackPoint point) {
        // Avoids division by zero. The point is changed in place.
        if (point.z == 0) {
            point.z = 1;
        }
        // 150 is held with 12 fractional bits (614400). A depth of 4096 gives factor = 150, and the
        // result is centred at x 48 with 73 added to y.
        int max = (int) (150L << 12);

        int factor = max / point.z;

        // Overwrites x and y with screen coordinates. For example, z = 8192 gives factor 75, and x
        // = 100 becomes 1 + 48 = 49.
        point.x = ((factor * point.x) >> 12) + 48;
        point.y = ((factor * point.y) >> 12) + 73;

        return factor;
    }

    public void drawLines(Graphics g) {
        // Row r is drawn at screen y 12 + r. y1 also advances for skipped rows, so rows stay
        // aligned.
        int y1 = 12 + firstLine;
        boolean dirty = true;

        for (int x = firstLine; x < 53; x++) {
            int y2 = lineY[x];

            if (y2 == Integer.MAX_VALUE) {
                y1++;
                continue;
            }

            int lx = lineX[x];
            // Half-width in pixels. For example, trackWidth 256 with scale 150 gives 38400 >> 13 =
            // 4, so the line spans lx - 4 to lx + 4.
            int lw = ((trackWidth * lineScale[x]) >> 13);

            // Combines game.value / 8 with the row depth and wraps once by lapLength / 8. Rows
            // with pos 301 to 324 are drawn black, and dirty restores the road colour only after
            // such a row.
            int pos = ((game.value >> 3) + y2);

            if (pos > (AiRacer.lapLength >> 3)) {
                pos -= (AiRacer.lapLength >> 3);
            }

            if (pos > 300 && pos < 325) {
                g.setColor(0);
                dirty = true;
            } else if (dirty) {
                g.setColor(unpackColor(roadColor));
                dirty = false;
            }

            int x1 = lx - lw;
            int x2 = lx + lw;
            g.drawLine(x1, y1, x2, y1);
            y1++;
        }
    }

    public void drawBackground(Graphics g) {
        // The horizon moves up as the tilt grows.
        int horizon = 35 - track.getTilt();

        g.setColor(skyColor);
        g.fillRect(0, 12, 96, horizon);

        int heading = track.host.heading;
        int deltaHeading = heading - lastHeading;

        // Wraps the change into -180 to 180, so a heading going from 350 to 10 scrolls by 20
        // rather than by -340.
        if (deltaHeading > 180) {
            deltaHeading -= 360;
        } else if (deltaHeading < -180) {
            deltaHeading += 360;
        }

        lastHeading = heading;
        scrollX += deltaHeading;

        // Keeps scrollX in range. The second and third draws cover the gap at the left or right
        // edge of the 96-pixel view.
        if (scrollX > 96) {
            scrollX -= backgroundWidth;
        } else if (scrollX < -backgroundWidth) {
            scrollX += backgroundWidth;
        }

        g.drawImage(background, scrollX, horizon, Graphics.BOTTOM | Graphics.LEFT);

        if (scrollX > 0) {
            g.drawImage(background, scrollX - backgroundWidth, horizon, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (scrollX < -(backgroundWidth - 96)) {
            g.drawImage(background, scrollX + backgroundWidth, horizon, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The ground starts at the higher of the horizon and the first road row.
        if (12 + firstLine < horizon) {
            horizon = 12 + firstLine;
        }

        g.setColor(groundColor);
        g.fillRect(0, horizon, 96, 65 - horizon);

        drawLines(g);
    }

    /**
     * The order matters: physics, then projection, then scanlines built from the projected track.
     */
    public void update() {
        track.step();
        track.projectPoints();
        buildLines();
    }

    public int getTrackSize() {
        return track.steerDelta;
    }

    /**
     * Each track has fixed offsets into the archive. The track record is a 2-byte count of shorts,
     * then the width and x, y, z triples. The items record is a size byte followed by 4-byte
     * entries.
     */
    public void loadTrack(int trackIndex, byte[] archive) {
        int trackOffset = -1;
        int itemsOffset = -1;
        switch (trackIndex) {
            case 0:
                trackOffset = 0;      itemsOffset = 520;     break;
            case 1:
                trackOffset = 529;    itemsOffset = 1043;    break;
            case 2:
                trackOffset = 1052;   itemsOffset = 1494;    break;
            case 3:
                trackOffset = 1503;   itemsOffset = 1969;    break;
            case 4:
                trackOffset = 1978;   itemsOffset = 2486;    break;
            case 5:
                trackOffset = 2495;   itemsOffset = 2931;    break;
            case 6:
                trackOffset = 2940;   itemsOffset = 3382;    break;
            case 7:
                trackOffset = 3391;   itemsOffset = 3773;    break;
            case 8:
                trackOffset = 3782;   itemsOffset = 4386;    break;
            case 9:
                trackOffset = 4395;   itemsOffset = 4891;    break;
            default:
                break;
        }

        DataInputStream istream;

        try {
            short arraySize = (istream = new DataInputStream(
                    new ByteArrayInputStream(archive, trackOffset, 2))).readShort();

            int points = (arraySize / 3);

            istream.close();

            this.track = new CarPhysics(game, 150);

            istream = new DataInputStream(
                    new ByteArrayInputStream(archive, trackOffset + 2, (arraySize << 1)));

            trackWidth = (istream.readShort() << 1);

            for (int n = 0; n < points; n++) {
                short x = istream.readShort();
                short y = istream.readShort();
                short z = istream.readShort();
                this.track.addPoint(x, y, z);
            }

            istream.close();

            trackLength = this.track.closeLoop();

            stepLength = trackWidth / 15;

            racers = new Lane[5];

            racers[0] = new Lane(2);
            racers[1] = new Lane(3);
            racers[2] = new Lane(4);
            racers[3] = new Lane(5);
            racers[4] = new Lane(5);

            // The stored byte is signed, so adding 128 gives a length from 0 to 255. For example,
            // -28 gives 100 bytes, which is 25 entries.
            arraySize = (istream = new DataInputStream(
                    new ByteArrayInputStream(archive, itemsOffset, 1))).readByte();
            arraySize += 128;
            istream.close();

            istream = new DataInputStream(
                    new ByteArrayInputStream(archive, itemsOffset + 1, arraySize));

            // Each entry holds whole, tenths and lateral bytes plus one byte that is skipped.
            for (int n = 0; n < (arraySize / 4); n++) {
                byte whole = istream.readByte();
                byte tenths = istream.readByte();
                byte lateral = istream.readByte();
                istream.readByte();
                // whole is in whole units and tenths in tenths. For example, 3 and 5 give 12288 + 2048 =
                // 14336.
                RacerNode racer = new RacerNode(racers[0], lateral, (whole << 12) + ((tenths << 12) / 10));
                // The first node becomes the head, and later nodes are linked through items.link.
                if (items == null) {
                    items = racer;
                } else {
                    items.link(racer);
                }
            }

            cursor = items;
            next = items.prev;

        } catch (IOException e) {
        }
    }

    /**
     * Keeps the top 4 bits of each channel as 0xFRGB. For example, 0x123456 becomes 0xF135.
     */
    public short packColor(int rgb) {
        return (short) (0xf000 |
                (((rgb & 0xf00000) >> 20) << 8) |
                (((rgb & 0xf000) >> 12) << 4) |
                (((rgb & 0xf0) >> 4)));
    }

    private static int unpackColor(short argb) {
        // Multiplying a nibble by 0x11 repeats it, so 0xF135 becomes 0x113355 and the leading
        // nibble is dropped.
        int r = ((argb >> 8) & 0xf) * 0x11;
        int gr = ((argb >> 4) & 0xf) * 0x11;
        int b = (argb & 0xf) * 0x11;
        return (r << 16) | (gr << 8) | b;
    }

    /**
     * Allocates the scratch buffer and 12 markers set to -1. releaseBuffers nulls both, so this
     * must run again before they are used.
     */
    public final void initBuffers() {
        scratchBuffer = new byte[636];
        markers = new byte[12];
        for (int i = 0; i < 12; i++) {
            markers[i] = -1;
        }
    }

    public final void releaseBuffers() {
        scratchBuffer = null;
        markers = null;
        System.gc();
    }

}
