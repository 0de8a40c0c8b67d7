/*
 * Loads one of five tracks, or its reversed form, from a packed byte array into a TrackCamera,
 * then projects the track onto screen rows and paints the sky, backdrops and ground. update
 * advances and renders the camera, then calls projectTrack, which fills depths, xCoords and scales
 * for each of the 184 rows and sets horizon. paint reads the camera heading to scroll two
 * wrap-around backdrop images, fills the ground from the horizon down, and leaves car drawing to
 * the subclass.
 */
package com.bradetro.j2me.colin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.racetrack.TrackCamera;
import com.bradetro.j2me.racetrack.Vertex;

public abstract class TrackRenderer {

    /**
     * Track image index per variant 0..9; the constructor loads the overlay at this index plus 6.
     */
    public static final int[] imageIds = { 13, 14, 13, 14, 15, 14, 15, 15, 13, 14 };
    
    // state
    public boolean active;
    public boolean loaded;
    public boolean finished;
    public boolean paused;
    
    protected Car game;
    
    protected int variant;
    
    /**
     * Per screen row 0..183, the road's projected depth, x and scale; a depth of Integer.MAX_VALUE
     * marks a row no sample reached. This class never allocates these arrays, so they must exist
     * with at least 184 entries before update runs.
     */
    public int[] depths;
    protected int[] xCoords;
    protected int[] scales;
    protected int cameraPosition;
    public int groundColor;
    public int steps;
    /**
     * Topmost screen row the road reaches, as set by projectTrack; it stays 183 when no sample
     * fills a row.
     */
    public int horizon;
    public int skyColor;
    public Image trackImage;
    public Image overlayImage;
    public int stepSize;
    public int overlayWidth;
    public int overlayY;

    /**
     * One 4-bit value per entry, unpacked by loadTrack and reversed for variants 5..9.
     */
    public byte[] nibbles;

    public int length;
    public int pointCount;
    protected int trackHeight;
    protected int trackWidth;
    public int scaledLength;
    public TrackCamera trackData;
    
    protected Vertex scratchPoint;

    protected int wrapOffset;
    protected int trackX;

    public TrackRenderer(Car game, int variant, byte[] data) {
        this.game = game;
        this.variant = variant;
        skyColor = CarData.highlightColors[variant];
        groundColor = CarData.shadeColors[variant];
        // setup runs before the rest of this constructor, so code in it sees scratchPoint, the
        // images and trackData still null.
        setup();
        scratchPoint = new Vertex(0, 0, 0);
        trackImage = GameScreen.loadImage(imageIds[variant]);
        trackHeight = trackImage.getHeight();
        trackWidth = trackImage.getWidth();
        // 176 is the screen width that paint fills and tiles across.
        wrapOffset = 176 - trackWidth;
        overlayImage = GameScreen.loadImage(imageIds[variant] + 6);
        overlayWidth = overlayImage.getWidth();
        overlayY = trackHeight - overlayImage.getHeight();
        loadTrack(variant, data);
        active = true;
        loaded = true;
        finished = false;
        steps = variant == 2 ? 5 : 4;
    }
    
    // Samples the track ahead and fills depth, x and scale for each screen row,
    // interpolating between consecutive projected samples.
    protected void projectTrack() {
        horizon = 183;
        int x1 = -1000;
        int x2 = Integer.MIN_VALUE;
        int y2 = Integer.MIN_VALUE;
        int z2 = Integer.MIN_VALUE;
        int s2 = Integer.MIN_VALUE;
        for (int i = 0; i < 184; ++i) {
            depths[i] = Integer.MAX_VALUE;
        }
        // Each step advances along the track by the last sample's depth, at least 16, so farther
        // samples are spaced wider; sampling stops at 32768.
        for (; x1 < 32768; x1 += (z2 * 1) > 16 ? (z2 * 1) : 16) {
            Vertex point = this.trackData.pointAt(x1);
            int s1 = projectPoint(point);
            int x3 = point.x;
            int y1 = point.y;
            int z1 = point.z;
            int rows;
            // A sample opens a span only if it sits above the previous sample on screen, lies in
            // rows 0..183 and is no nearer. A sample that dips behind a rise or comes closer fills
            // nothing but still becomes the previous sample.
            if ((rows = y2 - y1) > 0 && y1 < 184 && y1 >= 0 && z1 >= z2) {
                if (y1 < horizon && y1 >= 0) {
                    horizon = y1;
                }
                // On the first sample y2 is Integer.MIN_VALUE, so y2 - y1 wraps to a large
                // positive count for y1 > 0, which the clip below cuts to 184 - y1. Copying the
                // sample into the previous slots makes every delta zero, so rows y1..183 all get
                // its values.
                if (y2 == Integer.MIN_VALUE) {
                    x2 = x3;
                    z2 = z1;
                    s2 = s1;
                }
                // Deltas are per row in 12-bit fixed point, and x2 - x3 << 12 shifts the
                // difference. With y2 120, z2 400, y1 100 and z1 600, rows is 20 and dz is -40960,
                // so row 110 gets depth 600 - 100 = 500.
                int dx = (x2 - x3 << 12) / rows;
                int dz = (z2 - z1 << 12) / rows;
                int dScale = (s2 - s1 << 12) / rows;
                if (184 - y1 < rows) {
                    rows = 184 - y1;
                }
                // Rows are filled from y1 + rows - 1 up to y1. Only rows still at MAX_VALUE are
                // written, so the first, nearest span to reach a row keeps it.
                while (y1 + rows > 0 && --rows >= 0) {
                    int row = y1 + rows;
                    int depth = z1 + ((rows * dz) >> 12);
                    if (depths[row] == Integer.MAX_VALUE) {
                        this.scales[row] = s1 + ((rows * dScale) >> 12);
                        this.xCoords[row] = x3 + ((rows * dx) >> 12);
                        depths[row] = depth;
                    }
                }
            }
            x2 = x3;
            y2 = y1;
            z2 = z1;
            s2 = s1;
            // The clamp caps the next span's row count at the distance from the screen bottom.
            if (y2 > 184) {
                y2 = 184;
            }
        }
    }
    
    public int projectPoint(Vertex point) {
        // Zero depth is raised to 1 to avoid dividing by zero; the point itself is overwritten
        // with screen coordinates.
        if (point.z == 0) {
            point.z = 1;
        }
        // With z 1000 the scale is 1024, and x 400 maps to 88 + (1024*400 >> 12) = 188; 88 is half
        // the 176-pixel width.
        int scale = 1024000 / point.z;
        point.x = 88 + ((scale * point.x) >> 12);
        point.y = 216 + ((scale * point.y) >> 12);
        return scale;
    }
    
    public void paint(Graphics graphics) {        
        if (trackImage != null) {
            // bank is 105 minus the camera's computeBank value; the sky ends there and both
            // backdrops hang from it.
            int bank = 105 - this.trackData.computeBank();
            graphics.setColor(skyColor);
            graphics.fillRect(0, 24, 176, bank);
            // Heading 0..360 maps onto the image width in 12-bit fixed point; heading 90 with a
            // 352-pixel image gives x 88.
            this.trackX = (((this.trackData.car.heading << 12) * trackWidth) / 360) >> 12;
            int overlayHorizon = ((this.trackData.car.heading << 12) * overlayWidth / 360) >> 12;
            int overlayY = bank - 0;
            // The position is wrapped to within one image width of the screen, then at most one
            // extra copy is drawn on each side so the 176-pixel view has no gap.
            if (overlayHorizon > 176) {
                overlayHorizon -= overlayWidth;
            }
            else if (overlayHorizon < -overlayWidth) {
                overlayHorizon += overlayWidth;
            }
            // Anchor 36 is BOTTOM|LEFT, so each image's bottom sits on bank; the overlay is drawn
            // first and the track image covers it.
            graphics.drawImage(overlayImage, overlayHorizon, overlayY, 36);
            if (overlayHorizon > 0) {
            	graphics.drawImage(overlayImage, overlayHorizon - overlayWidth, overlayY, 36);
            }
            if (overlayHorizon < -(overlayWidth - 176)) {
            	graphics.drawImage(overlayImage, overlayHorizon + overlayWidth, overlayY, 36);
            }
            if (this.trackX > 176) {
                this.trackX -= trackWidth;
            }
            else if (this.trackX < -trackWidth) {
                this.trackX += trackWidth;
            }
            graphics.drawImage(trackImage, this.trackX, bank, 36);
            if (this.trackX > 0) {
            	graphics.drawImage(trackImage, this.trackX - trackWidth, bank, 36);
            }
            if (this.trackX < -(trackWidth - 176)) {
            	graphics.drawImage(trackImage, this.trackX + trackWidth, bank, 36);
            }
            // When the road horizon is higher than bank, the ground starts there instead, leaving
            // no gap between backdrop and road.
            final int horizonY = 24 + horizon;
            if (horizonY < bank) {
                bank = horizonY;
            }
            this.cameraPosition = this.trackData.car.heading;
            graphics.setColor(groundColor);
            graphics.fillRect(0, bank, 176, 208 - bank);
            // Cars are drawn last, over sky, backdrops and ground.
            drawCars(graphics);
        }
    }
    
    public void update() {
        if (!this.paused) {
            // The camera must be updated and rendered before projectTrack samples it; while paused
            // all three steps are skipped and the last projection stays.
            this.trackData.update();
            this.trackData.render();
            projectTrack();
        }
    }
    
    public int getSegmentCount() {
        return trackData.headingDelta;
    }
    
    public void loadTrack(int index, byte[] data) {
        boolean reversed = false;
        // Variants 5..9 reuse tracks 0..4 with reversed points and nibbles.
        if (index > 4) {
            reversed = true;
            index -= 5;
        }
        int pointsOffset = -1;
        int nibblesOffset = -1;
        switch (index) {
            case 0: {
                pointsOffset = 0;
                nibblesOffset = 562;
                break;
            }
            case 1: {
                pointsOffset = 787;
                nibblesOffset = 1367;
                break;
            }
            case 2: {
                pointsOffset = 1593;
                nibblesOffset = 2179;
                break;
            }
            case 3: {
                pointsOffset = 2414;
                nibblesOffset = 2970;
                break;
            }
            case 4: {
                pointsOffset = 3202;
                nibblesOffset = 3806;
                break;
            }
        }
        DataInputStream in = null;
        DataInputStream nibbleStream = null;
        try {
            in = new DataInputStream(new ByteArrayInputStream(data, pointsOffset, 2));
            // The points block starts with a big-endian count of the shorts that follow.
            short valueCount = in.readShort();
            pointCount = valueCount / 3;
            in.close();
            in = null;
            trackData = new TrackCamera(this.game, 250);
            in = new DataInputStream(new ByteArrayInputStream(data, pointsOffset + 2, valueCount << 1));
            // Of valueCount shorts, the first times 3 becomes scaledLength and the rest form one
            // triple per point, so a block of 280 shorts gives 93 points and uses all of them.
            // Running out of data throws EOFException, which is caught below.
            scaledLength = in.readShort() * 3;
            for (int i = 0; i < pointCount; ++i) {
                trackData.addPoint(in.readShort(), in.readShort(), in.readShort(), reversed);
            }
            in.close();
            in = null;
            in = new DataInputStream(new ByteArrayInputStream(data, nibblesOffset, 2));
            // The nibble block starts with a one-byte count n, and its (n + 1) / 2 packed bytes
            // follow from the next byte.
            byte nibbleCount = in.readByte();
            final int packedLength = (nibbleCount + 1) / 2;
            in.close();
            in = null;
            nibbleStream = new DataInputStream(new ByteArrayInputStream(data, nibblesOffset + 1, packedLength));
            int[] packed = new int[packedLength];
            nibbles = new byte[nibbleCount];
            int packedIndex;
            // each byte holds two 4-bit values, low nibble first
            for (int j = 0; j < nibbleCount - 1; j += 2) {
                // readByte is signed, and adding 128 maps -128..127 onto 0..255; raw 0x05 becomes
                // 133 (0x85), which gives nibbles 5 and then 8.
                packed[packedIndex = j >> 1] = nibbleStream.readByte() + 128;
                nibbles[j] = (byte)(packed[packedIndex] & 0xF);
                nibbles[j + 1] = (byte)((packed[packedIndex] & 0xF0) >> 4);
            }
            // An odd count leaves one more byte, and only its low nibble is used; for n = 5, the
            // pairs fill entries 0..3 and packed[2] gives entry 4.
            if ((nibbleCount & 0x1) == 0x1) {
                packed[nibbleCount >> 1] = nibbleStream.readByte() + 128;
                nibbles[nibbleCount - 1] = (byte)(packed[nibbleCount >> 1] & 0xF);
            }
            if (reversed) {
                for (int k = 0; k < nibbles.length / 2; ++k) {
                    final byte tmp = this.nibbles[k];
                    nibbles[k] = nibbles[nibbles.length - k - 1];
                    nibbles[nibbles.length - k - 1] = tmp;
                }
            }
            length = trackData.closeTrack();
        }
        catch (IOException ex) {
            // On a read error the method returns here, before length and stepSize are set.
            return;
        }
        stepSize = scaledLength / 15;
    }

    public abstract void setup();

    public abstract void advance();

    /**
     * Called at the end of each paint while trackImage is set.
     */
    public abstract void drawCars(Graphics graphics);
}
