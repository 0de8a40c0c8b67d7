/*
 * Gives the game canvas sound, vibration, backlight and image loading. The constructor loads a
 * small or full sound set from one packed resource. Playback and vibration are gated by static
 * flags shared by all instances, and both stay off until enabled. loadImage either decodes whole
 * images from packed files or cuts 56x32 sprites from three sheet images.
 */
package com.bradetro.j2me.colin;

import com.bradetro.j2me.io.PackedResourceReader;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvasBase extends FullCanvas {

	/**
	 * Top-left corner in the sheet for sprite indexes 3 to 12, paired entry by entry with
	 * spriteOffsetY.
	 */
	private static final int[] spriteOffsetX = new int[] {
			144, 114, 20, 0, 38, 32, 83, 137, 109, 63
	};

	private static final int[] spriteOffsetY = new int[] {
			14, 22, 16, 22, 15, 24, 17, 17, 8, 20
	};

	private static final String[] imagePaths = new String[] {
		"/res/a",
		"/res/b",
		"/res/c"
	};

	private Sound[] sounds;
	private boolean useSmallSoundSet;
	private static boolean soundEnabled;
	private int currentSound;

	private static boolean vibrationEnabled;

	public GameCanvasBase(boolean small) {
		this.useSmallSoundSet = small;
		this.loadSounds(false);
	}

	public static final boolean isSoundSupported() {
		return true;
	}

	public static final boolean isVibrationSupported() {
		return true;
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	/**
	 * Records the index so stopSound stops the same sound; while sound is off, nothing plays and
	 * nothing is recorded.
	 */
	public void playSound(int soundIdx) {
		if (soundEnabled) {
			currentSound = soundIdx;
			sounds[soundIdx].play(1);
		}
	}

	public void stopSound() {
		if (soundEnabled) {
			sounds[currentSound].stop();
		}
	}

	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	/**
	 * An IllegalStateException from startVibra is dropped, so a failed vibration does not reach
	 * the caller.
	 */
	public static void vibrate(int intensity, int duration) {
		if (vibrationEnabled) {
			try {
				DeviceControl.startVibra(intensity, duration);
			} catch (IllegalStateException e) {
			}
		}
	}

	public static void flashLights() {
		DeviceControl.setLights(0, 100);
	}

	/**
	 * Any failure, and any index outside 0..15, yields null. Indexes 0-2 come from packed chunks,
	 * and 2 is chunk 0 recoloured by a palette chunk. Indexes 3-12 are cut from sheets 13-15;
	 * index 8, for example, uses sheet 14 at offset (32, 24).
	 */
	public static Image loadImage(int imageIdx) {
		
		try {
			
			Image image;
			PackedResourceReader reader;
			
			switch (imageIdx) {
			case 0:
			case 1:
			case 2:
				reader = new PackedResourceReader("/res/d");
				byte[] imageData = reader.readChunkAt(imageIdx == 1 ? 1 : 0);
				if (imageIdx == 2) {
					reader = new PackedResourceReader("/res/g");
					RaceScreen.applyPalette(imageData, reader.readChunkAt(2), 0);
				}
				image = Image.createImage(imageData, 0, imageData.length);
				return image;
			case 3:
			case 5:
			case 11:
				return createSprite(loadImage(13), imageIdx);
			case 4:
			case 6:
			case 8:
			case 12:
				return createSprite(loadImage(14), imageIdx);
			case 7:
			case 9:
			case 10:
				return createSprite(loadImage(15), imageIdx);
			case 13:
			case 14:
			case 15:
				image = Image.createImage(imagePaths[imageIdx - 13]);
				return image;
			default:
			}
		} catch (Throwable t) {
		}
		return null;
	}

	public static Track createRenderer(Car car, int baseColor, byte[] palette) {
		return new TrackRenderer(car, baseColor, palette);
	}

	/**
	 * The small set takes chunks 0 to 2; the full set seeks to 3 and reads eight chunks in
	 * sequence. Each Sound is built from reader.data right after its read.
	 */
	private void loadSounds(boolean notification) {
		
		PackedResourceReader reader = new PackedResourceReader("/res/h");
		
		if (useSmallSoundSet) {
			sounds = new Sound[3];
			reader.readChunkAt(0);
			sounds[0] = new Sound(reader.data, 1);
			reader.readChunkAt(1);
			sounds[1] = new Sound(reader.data, 1);
			reader.readChunkAt(2);
			sounds[2] = new Sound(reader.data, 1);
			return;
		}
		int soundCount = 8;
		sounds = new Sound[soundCount];
		reader.seek(3);
		for (int i = 0; i < soundCount; i++) {
			reader.readChunk();
			sounds[i] = new Sound(reader.data, 1);
		}
	}

	/**
	 * Draws the sheet shifted left and up by the table offset into a blank 56x32 image (anchor 20
	 * is TOP|LEFT), so only that region remains.
	 */
	private static Image createSprite(Image sourceImage, int spriteIndex) {
		
		Image sprite;
		Graphics g = (sprite = Image.createImage(56, 32)).getGraphics();

		int indx = spriteIndex - 3;
		g.drawImage(sourceImage,
				-spriteOffsetX[indx], -spriteOffsetY[indx], 20);

		return sprite;
	}
}
