/*
 * Tracks one flipper's position as a stage from 1 to 3, each with its own image, moved one step at
 * a time toward back (-1) or forward (+1). advance makes a step only while moving is false and
 * sets it true, and nothing in this class clears it. packedPixel reads a per-pixel tile map,
 * chosen by direction or by resting stage, and returns it with an alpha weight.
 */
package com.bradetro.j2me.roger;

import javax.microedition.lcdui.Image;

/**
 * A flipper animated through three stages, with per-pixel maps for the
 * moving and resting states. This class handles which image to show.
 */
public class Sprite {

	public short[] leftTiles;
	public short[] backTiles;
	public short[] forwardTiles;
	public short[] centerTiles;
	
	private Table owner;
	
	public int stage;
	public int direction;
	public int width;
	public int height;
	public int halfWidth;
	public int halfHeight;
	public int stride;
	public int unusedIndex;
	
	public Image fullImage;
	public Image midImage;
	public Image nearImage;
	public Image currentImage;	
	public boolean moving;

	public Sprite(Table owner) {
		this.owner = owner;
		this.direction = 0;
		this.stage = 3;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Halves round down, so a width of 15 gives 7.
		this.halfWidth = width / 2;
		this.halfHeight = height / 2;
	}

	public void moveBack() {
		// Only moving back is blocked after game over, so a flipper can still return forward.
		if (!owner.gameOver) {
			this.direction = -1;
			this.advance();
		}
	}

	public void moveForward() {
		this.direction = 1;
		this.advance();
	}

	public void reset() {
		this.direction = 0;
		this.stage = 3;
		this.currentImage = fullImage;
	}

	public void advance() {
		if (!this.moving && this.direction != 0) {
			// At a limit, the direction is cleared instead of stepping past stage 1 or 3, and
			// moving is still set.
			if (this.direction == -1 && this.stage == 1 || this.direction == 1 && this.stage == 3) {
				this.direction = 0;
			} else {
				this.stage += this.direction;
				
				switch (this.stage) {
					case 1: this.currentImage = nearImage; break;
					case 2: this.currentImage = midImage; break;
					case 3: this.currentImage = fullImage; break;
				}
			}
			
			this.moving = true;
		}
	}

	public int packedPixel(int x, int y) {
		int alpha;

		// stride is the row length of the tile arrays, which can differ from width.
		int pos = y * this.stride + x;
		short pixel = 0;
		alpha = 0;
		
		if (direction == 1) {
			pixel = forwardTiles[pos];
			alpha = 650;
		} else if (direction == -1) {
			pixel = backTiles[pos];
			alpha = 650;
		} else if (stage == 3) {
			pixel = centerTiles[pos];
			alpha = 0x78;
		} else if (stage == 1) {
			pixel = leftTiles[pos];
			alpha = 0x78;
		}
		
		if (pixel == 0) {
			alpha = 0;
		}
		
		// Only the low byte of the tile value is kept. Forward tile 0x0137 gives 650 << 8 | 0x37 =
		// 166455, and 650 spills past bit 16.
		return alpha << 8 | pixel & 0xff;
	}
}
