package com.bradetro.j2me.georgi;

import com.bradetro.j2me.io.PackedResourceReader;
import com.bradetro.j2me.racetrack.CarCamera;
import com.bradetro.j2me.racetrack.TrackPath;
import com.bradetro.j2me.racetrack.Vector3;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds the per-scanline road state (projected screen x, camera depth, scale and
 * track position) from the camera of the player's car, and draws the sky, the
 * backdrops, the ground and the road on-screen.
 *
 * The road is re-computed every frame: a forward pass samples the track from the
 * car towards the horizon, with growing steps, and interpolates the scanlines
 * between two samples. A second (backwards) pass does the same for the lines
 * between the car and the screen bottom ({@link #computeRoad}).
 *
 * Level descriptor layout in {@code /res/r}, one chunk per level, in order:
 *   u8        track index
 *   u8 R,G,B  sky colour
 *   u8 R,G,B  ground colour
 *   u8, u8    strip texture image bank, mask bank
 *   u8        marker count N
 *   then N x [u8 type, u8 R, u8 G, u8 B, u8 flags, u8 flags] place-marker entries
 *   u8        backdrop type: 0 = none, 1 = single backdrop image, n>1 = n pieces
 *             type 1: u8 img bank, u8 mask bank
 *             otherwise: u8 half backdrop width, u8 backdrop height,
 *                        then n x [u8 img bank, u8 mask bank, s8 startX, u8 drawY]
 *   u8        far backdrop bank (0xff = none); if used a u8 mask bank and
 *             a s8 y-offset, i.e. {@link #farBackdropY}
 *   u8        trailing byte
 */
public class RoadRenderer {

    public int trackId;
    /** Sky colour, 0xAARRGGBB. */
    private int skyColor;
    /** Ground colour, 0xAARRGGBB. */
    private int groundColor;
    public CarCamera simulation;
    public int segmentCount;
    /** One strip image per 4-pixel step of the road width, pre-stretched. */
    private Image[] strips;
    public int[] screenX;
    /** Camera depth per scanline; {@code Integer.MAX_VALUE} marks a line not yet set. */
    public int[] screenY;
    public int[] curveOffset;
    public int[] scale;
    /** Width of the strip texture image, i.e. of the widest road strip. */
    private int stripWidth;
    /**
     * Is the renderer disabled and the level to be reloaded?
     */
    public boolean dirty;
    /**
     * Topmost scanline covered by the road
     */
    public int firstLine;
    /** The car angle when the street was last rendered */
    public int lastPosition;
    /** Horizontal offset of the backdrop image scrolling */
    int backdropOffset;
    /** Vertical offset of the far backdrop image, relative to the horizon */
    private int farBackdropY;
    /** The width of the "backdrop" image */
    private int backdropWidth;
    /** The height of the "backdrop" image */
    private int backdropHeight;
    /** One big repeating image, used as backdrop */
    private Image backdrop;
    /** The width of the "far backdrop" image */
    private int farBackdropWidth;
    /**
     * One big repeating image, which is displayed far away to get the illusion of
     * depth, used as a supplementary backdrop: Parallax scrolling
     */
    private Image farBackdrop;
    /**
     * -1 matches no bank or level, so the first loadStrips and loadLevel calls always decode.
     */
    private int loadedImgBank = -1;
    private int loadedMaskBank = -1;
    private int loadedLevel = -1;
    private byte markerCount;
    private byte[] markerType;
    private byte[] markerFlags;
    private byte[] markerFlags2;
    private int[] markerColor;
    /** Scratch point for the track samples of the renderer */
    private static Vector3 tempPoint = new Vector3();

    /**
     * Constructor
     *
     * @param car the player's car
     * @param trackId track id
     */
    public RoadRenderer(Car car, int trackId) {
        this.trackId = trackId;
        initialize(car);
    }

    /**
     * Initialize the renderer
     *
     * @param car the player's car
     */
    public void initialize(Car car) {
        simulation = new CarCamera();
        simulation.setCar(car);
        // One entry per scanline of the 144-line screen; every loop over these arrays runs over
        // indexes 0 to 143.
        screenX = new int[144];
        screenY = new int[144];
        scale = new int[144];
        curveOffset = new int[144];
        dirty = false;
    }

    /**
     * Loads and decodes the all the necessary sources
     *
     * @param levelIndex the level to be shown
     */
    public void loadLevel(int levelIndex) {
        // A dirty renderer reloads even the same level; otherwise an already loaded level costs
        // nothing.
        if (dirty || levelIndex != this.loadedLevel) {
            backdrop = null;
            farBackdrop = null;

            // temporary source for loading level data header
            PackedResourceReader packFile = new PackedResourceReader("/res/r");
            byte[] data = packFile.readChunkAt(levelIndex);
            packFile.close();

            // counting bytes
            int i = 0;

            // Track index
            loadTrack(data[i++] & 0xFF);

            // Sky color
            skyColor = rgb(data[i++] & 0xFF, data[i++] & 0xFF, data[i++] & 0xFF);

            // Ground color
            groundColor = rgb(data[i++] & 0xFF, data[i++] & 0xFF, data[i++] & 0xFF);

            // loading progress
            RaceScreen.progressTick();

            // id of the image loaded (road)
            int roadTextures = data[i++] & 0xFF;

            // id of the second image loaded (masked)
            int roadMask = data[i++] & 0xFF;

            // loading strips texture
            loadStrips(roadTextures, roadMask);

            // place markers
            byte nextMarker = data[i++];
            // Entries are read only for a positive count; a zero count reads no entries and keeps
            // the earlier marker arrays.
            if (nextMarker > 0) {
                markerCount = nextMarker;
                markerType = new byte[markerCount];
                markerFlags = new byte[markerCount];
                markerFlags2 = new byte[markerCount];
                markerColor = new int[markerCount];
                for (int n = 0; n < markerCount; n++) {
                    markerType[n] = (byte) data[i++];
                    markerColor[n] = rgb(data[i++] & 0xFF, data[i++] & 0xFF, data[i++] & 0xFF);
                    markerFlags[n] = (byte) data[i++];
                    markerFlags2[n] = (byte) data[i++];
                }
            }

            // image sources
            PackedResourceReader imgSource = new PackedResourceReader("/res/n");
            PackedResourceReader mskSource = new PackedResourceReader("/res/o");
            // Sized to the largest chunk so any image chunk fits; the same two buffers are reused
            // for every read below.
            byte[] imgBuffer = new byte[imgSource.maxChunkSize()];
            byte[] mskBuffer = new byte[mskSource.maxChunkSize()];

            int backdropType = data[i++] & 0xFF;
            if (backdropType == 0) {
                backdrop = null;
            } else if (backdropType == 1) {
                // one big repeating image
                int imgId = data[i++] & 0xFF;
                int maskId = data[i++] & 0xFF;
                // Only the first size bytes of the buffer decode, since the buffer can be longer
                // than this chunk.
                int size = imgSource.readChunkIntoAt(imgId, imgBuffer);
                // A mask id of 255 means the image is used without a mask.
                if (maskId != 255) {
                    mskSource.readChunkIntoAt(maskId, mskBuffer);
                    backdrop = Image.createImage(RaceScreen.replacePalette(imgBuffer, mskBuffer), 0, size);
                } else {
                    backdrop = Image.createImage(imgBuffer, 0, size);
                }
                backdropWidth = backdrop.getWidth();
                backdropHeight = backdrop.getHeight();
            } else {
                // piece together temporary sources
                backdropWidth = (data[i++] & 0xFF) << 1;
                backdropHeight = (data[i++] & 0xFF);
                // Mutable image that every piece below is drawn into.
                backdrop = Image.createImage(backdropWidth, backdropHeight);
                Graphics graphics = backdrop.getGraphics();

                for (int n = 0; n < backdropType; n++) {
                    int imgId = data[i++] & 0xFF;
                    int maskId = data[i++] & 0xFF;
                    int startX = (data[i++]);
                    int drawY = data[i++] & 0xFF;

                    Image tempBackdrop = null;
                    int size = imgSource.readChunkIntoAt(imgId, imgBuffer);

                    // mask is applied to the image
                    if (maskId != 255) {
                        mskSource.readChunkIntoAt(maskId, mskBuffer);
                        tempBackdrop = Image.createImage(RaceScreen.replacePalette(imgBuffer, mskBuffer), 0, size);
                    } else {
                        tempBackdrop = Image.createImage(imgBuffer, 0, size);
                    }

                    int tempBckWidth = tempBackdrop.getWidth();
                    // Moves startX to 0 or left of it so the tiling covers the left edge; e.g.
                    // startX 30 with a 64 wide piece gives -34, then draws at -34, 30, 94...
                    while (startX > 0) {
                        startX -= tempBckWidth;
                    }
                    for (; startX < backdropWidth; startX += tempBckWidth) {
                        // Bottom-anchored at backdropHeight - drawY, so drawY is the height of the
                        // piece's bottom above the backdrop's bottom edge.
                        graphics.drawImage(tempBackdrop, startX, backdropHeight - drawY,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }

            // 255 means no far backdrop; otherwise the byte is the image chunk id.
            int largeBackdropType = data[i++] & 0xFF;
            // one big repeating image for the far background
            if (largeBackdropType != 255) {
                int msk = data[i++] & 0xFF;
                // Signed byte, so the far backdrop can sit above or below the horizon.
                farBackdropY = data[i++];
                int size = imgSource.readChunkIntoAt(largeBackdropType, imgBuffer);
                if (msk != 255) {
                    mskSource.readChunkIntoAt(msk, mskBuffer);
                    farBackdrop = Image.createImage(RaceScreen.replacePalette(imgBuffer, mskBuffer), 0, size);
                } else {
                    farBackdrop = Image.createImage(imgBuffer, 0, size);
                }
                farBackdropWidth = farBackdrop.getWidth();
            } else {
                farBackdrop = null;
            }

            int backdropType2 = data[i++] & 0xFF;

            // closing sources
            imgSource.close();
            mskSource.close();

            // loading progress
            RaceScreen.progressTick();

            // we can safely set it!
            this.loadedLevel = levelIndex;
        }
    }

    /**
     * Loading the textures for the strips; the image (with optional mask) is
     * stretched for every 4th column step by the factor
     * {@code (stripWidth - c) / stripWidth}.
     *
     * @param imgBank  id of the image to load
     * @param maskBank id of the mask to load, 255 for none
     */
    public void loadStrips(int imgBank, int maskBank) {
        // is cached?
        if (strips != null && loadedImgBank == imgBank && loadedMaskBank == maskBank) {
            // Reports loading progress even when nothing has to be decoded.
            RaceScreen.advanceProgress(16);
            return;
        }

        // Old strips are dropped before decoding, so both sets are never kept at the same time.
        strips = null;

        // first resource package - image bank
        PackedResourceReader imgPack = new PackedResourceReader("/res/p");
        byte[] imgBuffer = imgPack.readChunkAt(imgBank);
        Image imgStripes = null;

        // if no mask is defined
        if (maskBank == 255) {
            imgStripes = Image.createImage(imgBuffer, 0, imgBuffer.length);
        } else {
            // second resource package
            PackedResourceReader mskPack = new PackedResourceReader("/res/q");
            byte[] mskBuffer = mskPack.readChunkAt(maskBank);
            mskPack.close();
            imgStripes = Image.createImage(RaceScreen.replacePalette(imgBuffer, mskBuffer), 0,
                    imgBuffer.length);
        }

        stripWidth = imgStripes.getWidth();

        // Index c >> 2 stays in range only when stripWidth is a multiple of 4.
        strips = new Image[stripWidth >> 2];

        for (int c = 0, i = 0; c < stripWidth; c += 4, i++) {
            // 16.16 factor shrinking by 4 columns per strip; e.g. stripWidth 128: c = 0 gives
            // 0x10000 (full width), c = 64 gives 0x8000 (half width).
            int strX = (((stripWidth - c) << 16) / stripWidth);
            strips[c >> 2] = stretchImage(imgStripes, strX);
            // One progress tick per 4 strips.
            if ((i % 4) == 3) {
                RaceScreen.progressTick();
            }
        }

        // we can safely set it!
        this.loadedImgBank = imgBank;
        this.loadedMaskBank = maskBank;
        imgPack.close();
    }

    /**
     * Stretches an image horizontally.
     *
     * @param image tex
     * @param factor the stretch for the img, with radix point after 16th bit; 1.5
     *               == 0x18000, 2.2 == 0x23333, 0.333 == 0x5555
     * @return an {@link Image} of strech * width
     */
    public static Image stretchImage(Image image, int factor) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Rounded to the nearest pixel; e.g. width 10 with 0x8000 gives 5, with 0x18000 gives 15.
        int calculatedWidth = (width * factor + 0x8000) >> 16;

        // 1/factor translated
        int step = (1 << 30) / factor;
        int position = 0;

        Image resultImage = Image.createImage(calculatedWidth, height);
        Graphics graphics = resultImage.getGraphics();
        for (int i = 0; i < calculatedWidth; i++) {
            // A one-column clip plus a shifted draw copies source column position >> 14 onto
            // output column i, which stretches the image without a scaled draw call.
            graphics.setClip(i, 0, 1, height);
            graphics.drawImage(image, i - (position >> 14), 0, Graphics.LEFT | Graphics.TOP);
            position += step;
        }
        return resultImage;
    }

    /**
     * @return the loading cost of the level: 0 if it is already loaded, else 18.
     */
    public int priorityFor(int levelIndex) {
        if (dirty || levelIndex != loadedLevel) {
            return 18;
        }
        return 0;
    }

    /**
     * Called every frame to update the state of the renderer.
     */
    public void update() {
        if (!dirty) {
            simulation.updateView();

            // project the road onto the scanlines
            computeRoad();
        }
    }

    /**
     * Called every frame to draw the street to the {@code gr} {@link Graphics}
     * context.
     */
    public void render(Graphics gr) {
        if (dirty) {
            return;
        }

        // first road scanline
        int horizonY = firstLine;
        // y where backdrop image and the horizon starts
        int backdropY = 60 - simulation.getTiltAngle();
        // backdrop image to be drawn from the top; we have to modify the clip
        gr.setClip(0, 0, 132, backdropY);
        // filling sky
        gr.setColor(skyColor);
        gr.fillRect(0, 0, 132, backdropY);

        // angle >> 12 is taken over 360 of a full turn; e.g. 90 with a 256 wide backdrop gives
        // offset 64.
        backdropOffset = (((simulation.car.heading >> 12) * backdropWidth) / 360);

        // drawing the far backdrop image
        if (farBackdrop != null) {
            int farOffset = (((simulation.car.heading >> 12) * farBackdropWidth) / 360);
            int farY = backdropY + farBackdropY;

            // Brings the offset into the range -width to 0, so the tiling loop starts at or left
            // of the screen edge.
            while (farOffset > 0) {
                farOffset -= farBackdropWidth;
            }

            while (farOffset < -farBackdropWidth) {
                farOffset += farBackdropWidth;
            }

            // Tiles repeat until the 132-pixel screen width is covered.
            for (; farOffset < 132; farOffset += farBackdropWidth) {
                gr.drawImage(farBackdrop, farOffset, farY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // drawing the backdrop image
        if (backdrop != null) {
            // Same wrapping as for the far backdrop; the near backdrop is drawn second, so it
            // covers the far one.
            while (backdropOffset > 0) {
                backdropOffset -= backdropWidth;
            }

            while (backdropOffset < -backdropWidth) {
                backdropOffset += backdropWidth;
            }

            for (; backdropOffset < 132; backdropOffset += backdropWidth) {
                gr.drawImage(backdrop, backdropOffset, backdropY,
                             Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // top-most y pos of the ground
        int sarasota = (firstLine < backdropY) ? firstLine : backdropY;

        lastPosition = simulation.car.heading;

        // The sky clip ended at the horizon, so the full screen clip has to be restored before the
        // ground is filled.
        gr.setClip(0, 0, 132, 144);
        gr.setColor(groundColor);
        gr.fillRect(0, sarasota, 132, 144 - sarasota);

        drawMarkers(gr);
    }

    /**
     * Draws the road texture, in bands of two scanlines.
     */
    public void drawMarkers(Graphics gr) {
        // Each band covers lines i and i + 1 through the 2-line clip, so only even offsets from
        // firstLine are read.
        for (int i = firstLine; i < 144; i += 2) {
            // Lines left unset by computeRoad have no road.
            if (screenY[i] == Integer.MAX_VALUE) {
                continue;
            }
            int x = screenX[i];
            // texture drawing
            int halfTempSW = (roadWidth * scale[i]) >> 12;
            int tempSW = (halfTempSW > stripWidth) ? stripWidth : halfTempSW;
            // Half width rounded up, used for the centred clip.
            halfTempSW = (tempSW + 1) >> 1;

            if (tempSW <= 0) {
                continue;
            }

            // Track position bits 7 and 8 give 0 to 3, doubled to a 0 to 6 pixel vertical shift
            // that moves the texture as the car advances.
            int dx = ((curveOffset[i] >> 7) & 0x3);
            int dingdongSquared = (dx << 1);

            // Strip k is 4k columns narrower than the widest; e.g. tempSW equal to stripWidth
            // picks strip 0.
            Image ipa = strips[((stripWidth - tempSW) >> 2)];

            // Skips bands lying wholly outside the 132-pixel screen.
            if (x - halfTempSW < 132 && x + halfTempSW > 0) {
                gr.setClip(x - halfTempSW, i, tempSW, 2);
                gr.drawImage(ipa, x, i - dingdongSquared,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Road width of the track, scaled by {@link #scale} per scanline. */
    public int roadWidth;

    /**
     * Alpha is always 0xFF, so the colour is opaque.
     */
    public static int rgb(int r, int g, int b) {
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Loads the track from res/c: the path points and road width, the track arc
     * and the segments; also resets the car's angle to its target angle.
     */
    public void loadTrack(int track) {
        PackedResourceReader reloc = new PackedResourceReader("/res/c");
        // Each track uses three consecutive chunks: points, arc, segments.
        byte[] positions = reloc.readChunkAt(track * 3); // positions
        int b = 0;

        TrackPath trackPath = new TrackPath();

        // Big-endian 16-bit value whose high byte is sign-extended; it counts coordinates, three
        // per point.
        int ptsN = (((positions[b++] << 8) + (positions[b++] & 0xFF)) / 3);

        // track base width
        roadWidth = (((positions[b++] << 8) + (positions[b++] & 0xFF)) * 220) >> 8;
        roadWidth = (roadWidth > 256) ? 256 : roadWidth;

        for (int i = 0; i < ptsN; i++) {
            // Each coordinate is a signed big-endian 16-bit value.
            int rx = ((positions[b++] << 8) + (positions[b++] & 0xFF));
            int ry = ((positions[b++] << 8) + (positions[b++] & 0xFF));
            int rz = ((positions[b++] << 8) + (positions[b++] & 0xFF));
            trackPath.addPoint(rx, ry, rz);
        }

        b = 0;
        // track arc
        byte[] arc = reloc.readChunkAt(track * 3 + 1);
        // Two bytes per entry; an odd trailing byte is never read, and values above 32767 wrap
        // negative in the short.
        int cut = arc.length >> 1;
        short[] trackArc = new short[cut];
        for (int i = 0; i < cut; i++) {
            trackArc[i] += ((((int) arc[b++]) & 0xFF) << 8);
            trackArc[i] += ((((int) arc[b++]) & 0xFF) << 0);
        }

        segmentCount = trackPath.initialise(trackArc, reloc.readChunkAt(track * 3 + 2));

        // Resets the car's angle to its target angle for the new track.
        simulation.car.heading = simulation.car.targetHeading;

        // Publishes the path globally for other classes to use.
        RaceScreen.trackPath = trackPath;
        reloc.close();
    }

    /**
     * Computes the projected road per scanline in screenX, screenY, scale and
     * curveOffset.
     */
    public void computeRoad() {
        // cache
        if (screenY == null) {
            return;
        }

        // Stays at 143 when no forward sample lands on an unset line.
        int resY = 143; // starting from near
        int startZ = 256;

        // no line set yet
        for (int i = 0; i < 144; i++) {
            screenY[i] = Integer.MAX_VALUE;
        }

        // sampling origin on the track path
        int dt = simulation.car.sortKey - (((simulation.car.sortKey >> 12) - 2) << 12);

        // the car's point in screen space
        Vector3 v0 = simulation.cameraPoints.getPoint(dt, tempPoint);
        // projectCamera replaces x and y with screen coordinates and leaves z as depth; the values
        // are copied to locals before tempPoint is passed in again.
        int screenScale = projectCamera(v0);
        int originX = v0.x;
        int originY = v0.y;
        int originZ = v0.z;

        int zs = startZ;

        // coordinates of the previous sample
        int x1 = originX;
        int y1 = originY;
        int z1 = originZ;
        int screenScale2 = screenScale;
        int t1 = simulation.car.sortKey;

        // last line count of the back pass
        int resY2 = 0;

        // forward pass: iterate until we hit the far z plane or run out of track
        while (z1 < 800 && zs < 10 * 4096) {
            v0 = simulation.cameraPoints.getPoint(dt + zs, tempPoint);
            int screenScale_0 = projectCamera(v0);
            int x0 = v0.x;
            int y0 = v0.y;
            int z0 = v0.z;
            int t = simulation.car.sortKey + zs;

            int roady = y1 - y0;

            //check if we hit far z plane
            if (z0 < z1) {
                // Depth decreasing means the road turns back towards the camera; forcing zs to the
                // limit ends the pass.
                zs = 10 * 4096;
            }
            // the sample is above the previous one and on screen
            else if (roady > 0 && y0 >= 0) {
                // resY follows the topmost fresh sample, which becomes firstLine.
                if (y0 < resY && screenY[y0] == Integer.MAX_VALUE) {
                    resY = y0;
                    simulation.reserveB = simulation.car.sortKey + zs;
                }

                // Per-line slopes in 12-bit fixed point; e.g. x1 - x0 = 10 over roady = 5 gives
                // roadx = 2 << 12.
                int dscale = ((screenScale2 - screenScale_0) << 12) / roady;
                int roadx = ((x1 - x0) << 12) / roady;
                int roadz = ((z1 - z0) << 12) / roady;
                int roadt = ((t1 - t) << 12) / roady;

                if (144 - y0 < roady) {
                    roady = 144 - y1;
                }

                // Walks upwards from the previous sample's line; each accumulator is reduced
                // before use, so the last written line gets the new sample's exact values.
                int y3 = y1;
                int s_s = roady * dscale;
                int x_x = roady * roadx;
                int z_z = roady * roadz;
                int t_t = roady * roadt;

                // interpolate the lines between the two samples
                while (y3 > 1 && roady-- > 0) {
                    y3--;
                    s_s -= dscale;
                    x_x -= roadx;
                    z_z -= roadz;
                    t_t -= roadt;

                    // Only unset lines are written, so nearer road already placed covers farther
                    // road.
                    if (screenY[y3] == Integer.MAX_VALUE) {
                        scale[y3] = screenScale_0 + (s_s >> 12);
                        screenX[y3] = x0 + (x_x >> 12);
                        screenY[y3] = z0 + (z_z >> 12);
                        curveOffset[y3] = t + (t_t >> 12);
                    }
                }
            }

            // now modify our vars to the new given coords
            x1 = x0;
            y1 = y0;
            z1 = z0;
            screenScale2 = screenScale_0;
            t1 = t;

            // Caps the start of the next span one below the bottom line.
            if (y1 > 144) {
                y1 = 144;
            }

            // here we increase the amount of space between samples to avoid
            // having to sample too many of them
            zs += startZ;
            if (startZ < 1024) {
                startZ += 32;
            }
        }

        // back pass: lines between the car and the screen bottom
        x1 = originX;
        y1 = originY;
        z1 = originZ;
        screenScale2 = screenScale;
        t1 = simulation.car.sortKey;
        // The back pass steps 256 behind the car each sample until a sample projects below the
        // bottom line.
        zs = -256;
        while (y1 < 144) {
            v0 = simulation.cameraPoints.getPoint(dt + zs, tempPoint);
            int screenScale_0 = projectCamera(v0);
            int x0 = v0.x;
            int y0 = v0.y;
            int z0 = v0.z;
            int t = simulation.car.sortKey + zs;

            int roady = y0 - y1;
            // Height of the last span, needed for the correction after the loop.
            resY2 = roady;

            if (roady > 0) {
                int roadx = ((x0 - x1) << 12) / roady;
                int roadz = ((z0 - z1) << 12) / roady;
                int dscale = ((screenScale_0 - screenScale2) << 12) / roady;
                int roadt = ((t - t1) << 12) / roady;

                int y3 = y1;
                int s_s = roady * dscale;
                int x_x = roady * roadx;
                int z_z = roady * roadz;
                int t_t = roady * roadt;

                if (144 - y1 < roady) {
                    roady = 144 - y1;
                }

                // Lines are written from the previous sample's line downwards, starting at that
                // sample's values, and are overwritten even when already set.
                while (roady-- > 0) {
                    scale[y3] = screenScale_0 - (s_s >> 12);
                    screenX[y3] = x0 - (x_x >> 12);
                    screenY[y3] = z0 - (z_z >> 12);
                    curveOffset[y3] = t - (t_t >> 12);
                    y3++;

                    s_s -= dscale;
                    x_x -= roadx;
                    z_z -= roadz;
                    t_t -= roadt;
                }
            }

            x1 = x0;
            y1 = y0;
            z1 = z0;
            screenScale2 = screenScale_0;
            t1 = t;

            zs -= 256;
        }

        // back to the last sample taken, then correct the overshoot below the screen bottom
        zs += 256;
        if (resY2 > 0) {
            int perLine = 1048576 / resY2;
            zs += ((v0.y - 144) * perLine) >> 12;
        }

        simulation.reserveA = simulation.car.sortKey + zs;

        this.firstLine = resY;
    }

    /**
     * Projects a point in camera space to screen coordinates, in place, using a
     * fixed-point focal length.
     *
     * @param point camera space point; x and y are replaced by screen coordinates
     * @return the projection ratio (focal length / z) used for the scaling
     */
    public static int projectCamera(Vector3 point) {
        // Z =0 is invalid
        if (point.z == 0) {
            // Keeps the division below from dividing by zero.
            point.z = 1;
        }

        // Focal length 176 in 12-bit fixed point (0xB0000 = 176 << 12): z = 176 gives scale 4096
        // (1.0), z = 352 gives 2048.
        int screenScale = 0xB0000 / point.z;

        // The road centre maps to x = 66, the middle of the 132-wide screen, and depth-zero height
        // to line 116; e.g. scale 2048 and x 100 give 116.
        point.x = ((screenScale * (point.x)) >> 12) + 66;
        point.y = ((screenScale * (point.y)) >> 12) + 116;
        return screenScale;
    }

}
