/*
 * Draws the road in perspective into a 128x112 area as four bands of 28 rows. Each band is built
 * in a 16-bit ARGB 4444 buffer from prefilled rows and drawn with DirectGraphics at y 16+row*28.
 * Per-row tables inherited from Track give each screen row a distance, a scale and a road centre.
 * initBuffers must run before drawTrack to allocate the rows, tables and road texture, and
 * releaseBuffers drops them all.
 */
package com.bradetro.j2me.colin;

import com.bradetro.j2me.io.PackedResourceReader;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRenderer extends Track {
    
    /**
     * Grey-palette pixel that fills grassRow.
     */
    public short horizonLevel;
    /**
     * Light-palette pixel that fills roadRow.
     */
    public short roadColor;
    public short dangerColor;

	public short[] pixelBuffer;
	public short[] sourcePixels;
	
	public short[] grassRow;
	public short[] blankRow;
	public short[] roadRow;
	public short[] kerbRow;
	public short[] dangerRow;
	public short[] shadowRow;
	public short[] tempRow;
	
	protected DirectGraphics directGraphics;
	
    public TrackRenderer(Car car, int baseColorIndex, byte[] shadePalette) {
    	super(car, baseColorIndex, shadePalette);
    }
    
    public void drawTrack(Graphics g) {
		Car car = focusCar;
		int lapLength = Car.lapLength;

        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
		// the screen is drawn in four bands of 28 rows each
		for (int row = 0; row < 4; row++) {
			int renderLevel;
			// Bands wholly above horizonY are not drawn at all. Other bands are first cleared to
			// blankRow, whose 0 pixels are fully transparent.
			if ((renderLevel = row * 28) + 28 > horizonY) {
				for (int o = 0, count = 28; count != 0; o += 128, --count) {
					System.arraycopy(blankRow, 0, pixelBuffer, o, 128);
				}
				int pos = 0;
				int o = 28;
				// In the band holding the horizon, rows above it stay clear, and a horizon at 111
				// or lower ends drawing for the frame.
				if (renderLevel < horizonY) {
					if (horizonY >= 111) {
						return;
					}
					int skipped = horizonY - renderLevel;
					pos += skipped * 128;
					o -= skipped;
					renderLevel = horizonY;
				}
				for (; o != 0; pos += 128, ++renderLevel, --o) {
					int distance;
					// Integer.MAX_VALUE marks a row with no road, and a distance of 0 is raised to
					// 1.
					if ((distance = rowDistance[renderLevel]) != Integer.MAX_VALUE) {
						if (distance == 0) {
							distance = 1;
						}

						int scale = rowScale[renderLevel];
						int roadThickness;
						// Widths are scaled in 1/4096 units, so roadWidth 160 at scale 2048 spans
						// 80 pixels.
						int drawThickness = roadThickness = roadWidth * scale >> 12;
						int leftKerb;
						int rightKerb = leftKerb = kerbWidth * scale >> 12;
						int roadLeft;
						int leftX = roadLeft = rowCentre[renderLevel] - (roadThickness >> 1);

						// clip the road against the left and right screen edges
						if (roadLeft < 0) {
							drawThickness += roadLeft;
							if ((leftKerb += roadLeft) < 0) {
								leftKerb = 0;
							}
							leftX = 0;
						}
						int rightX;
						if ((rightX = leftX + drawThickness - 128) >= 0) {
							rightKerb -= rightX;
							drawThickness = 128 - leftX;
							if (rightKerb < 0) {
								rightKerb = 0;
							}
						}
						boolean boosted = false;
						int stripe;
						// stripe counts eighths of position plus the row's distance, wrapped at
						// one lap. Masked with 127 it alternates every 64, so stripe 200 gives 72
						// and picks roadRow for the verge.
						if ((stripe = (focusCar.position >> 3) + distance) > lapLength >> 3) {
							stripe -= lapLength >> 3;
						}
						if ((stripe & 0x7F) > 64) {
							if (drawVerge) {
								System.arraycopy(roadRow, 0, pixelBuffer, pos, 128);
							}
							if (stripedKerbs) {
								boosted = true;
							}
						} else if (drawVerge) {
							System.arraycopy(kerbRow, 0, pixelBuffer, pos, 128);
						}
						if (drawThickness > leftKerb + rightKerb) {
							// Stripe values 301 to 324 paint the whole road in dangerColor.
							if (stripe > 300 && stripe < 325) {
								System.arraycopy(dangerRow, 0, pixelBuffer, pos + leftX, drawThickness);
							} else {
								if (texturedRoad && (pos & 1) == 0) {
									// The texture column is the pixel's share of the road width in
									// 128ths, and the texture row is (stripe>>2)&31 of the 128x32
									// texture.
									int texStart = (leftX - roadLeft << 7) / roadThickness + ((stripe >> 2 & 0x1f) << 7);
									for (int index = drawThickness - 1; index >= 0; index--) {
										shadowRow[index] = sourcePixels[texStart + (index << 7) / roadThickness];
									}
								}
								// The boosted look keeps red kerbs by painting dangerRow across
								// the road and grassRow between the kerbs.
								if (boosted && !texturedRoad) {
									System.arraycopy(dangerRow, 0, pixelBuffer, pos + leftX, drawThickness);
									System.arraycopy((texturedRoad ? shadowRow : grassRow), leftKerb, pixelBuffer, pos + leftX + leftKerb, drawThickness - (leftKerb + rightKerb));
								} else {
									System.arraycopy((texturedRoad ? shadowRow : grassRow), 0, pixelBuffer, pos + leftX, drawThickness);
									if (!texturedRoad) {
										// centre line
										int lineWidth = roadThickness >> centreLineShift;
										int lineLeft;
										int lineRight;
										// The centre line is roadThickness>>centreLineShift wide,
										// centred and clipped to the row, and copied from
										// tempRow's all-ones pixels.
										int lineOverflow = (lineRight = (lineLeft = roadLeft + (roadThickness - lineWidth >> 1)) + lineWidth) - 128;
										if ((lineLeft > 0 && lineLeft < 128) || (lineRight > 0 && lineOverflow < 0)) {
											if (lineLeft < 0) {
												lineWidth += lineLeft;
												lineLeft = 0;
											}
											if (lineOverflow > 0) {
												lineWidth -= lineOverflow;
											}
											System.arraycopy(tempRow, 0,
													pixelBuffer, pos + lineLeft, lineWidth);
										}
									}
								}
							}
						}
					}
				}
				// Transparent pixels keep what is already underneath; 4444 selects the 16-bit
				// pixel format.
				directGraphics.drawPixels(pixelBuffer, true, 0, 128, 0, 16 + row * 28, 128, 28, 0, 4444);
			}
    	}
    }

	/**
	 * The 112 rows match four 28-row bands. pixelBuffer holds 28*128 pixels and sourcePixels holds
	 * a 128x32 texture.
	 */
	public final void initBuffers() {
		rowCentre = new int[112];
	    rowDistance = new int[112];
	    rowScale = new int[112];
	    roadColor = toPixel(PaletteTable.lightPalette[trackIndex]);
	    horizonLevel = toPixel(PaletteTable.greyPalette[trackIndex]);
	    pixelBuffer = new short[7 << 9];
	    sourcePixels = new short[1 << 12];
	    blankRow = new short[128];
	    roadRow = new short[128];
	    kerbRow = new short[128];
	    grassRow = new short[128];
	    dangerRow = new short[128];
	    shadowRow = new short[128];
	    
	    if (!texturedRoad) {
		    int k = 127;
		    tempRow = new short[128];
		    while (k >= 0) {
		        tempRow[k] = -1;
		        --k;
		    }
	    }

	    // -65536 is 0xFFFF0000, opaque red in ARGB.
	    dangerColor = toPixel(-65536);
	    short kerbPixel = toPixel(kerbColor);
	    int k = 127;
		while (k >= 0) {
            blankRow[k] = 0;
	        roadRow[k] = roadColor;
			kerbRow[k] = kerbPixel;
			grassRow[k] = horizonLevel;
			dangerRow[k] = dangerColor;
			--k;
		}
	    Graphics g2;
		Image tempImage = null;
	    DirectGraphics dg8888 = null;
	    
		byte[] imageData;
	    int si = Track.imageIds[trackIndex] - 13;
	    
	    try {
	        // The texture chunk is drawn at x 64 and again at x 0 with manipulation 8192
	        // (FLIP_HORIZONTAL), then read back as 4444 pixels.
	        tempImage = Image.createImage((imageData = new PackedResourceReader("/res/j").readChunkAt(si)), 0, imageData.length);
	        dg8888 = DirectUtils.getDirectGraphics((g2 = Image.createImage(128, 32).getGraphics()));
	        g2.drawImage(tempImage, 64, 0, 20);
	        dg8888.drawImage(tempImage, 0, 0, 20, 8192);
	        dg8888 = DirectUtils.getDirectGraphics(g2);
	    } catch (Exception e) {
	    }
	    
	    dg8888.getPixels(sourcePixels, 0, 128, 0, 0, 128, 32, 4444);
	    released = false;
	}

    /**
     * Sets released first, nulls every buffer and requests garbage collection; initBuffers must
     * run again before any further drawing.
     */
    public final void releaseBuffers() {
	    released = true;
	    rowCentre = null;
	    rowDistance = null;
	    rowScale = null;
	    pixelBuffer = null;
	    sourcePixels = null;
	    blankRow = null;
	    roadRow = null;
	    kerbRow = null;
	    grassRow = null;
	    dangerRow = null;
	    shadowRow = null;
	    tempRow = null;
	    System.gc();
	}
}
