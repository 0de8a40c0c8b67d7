package com.bradetro.j2me.johnny;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.sprite.SpriteSheet;

/**
 * This class represents one target. The flash frames are static and shared
 * by all targets.
 */
class Target
{
	static Random random = new Random();
	private int targetIndex; // which target type
	private int spriteIndex;
	/**
	 * 0 means idle, 1 to 3 appearing or up, 4 and 5 hit and fading. paint draws frame state - 1.
	 */
	int state;
	private int ticks; // time in this state
	private int step;

	// Run time data
	public int drawX, drawY, flashX, flashY, flashWidth, flashHeight, clipX, clipY, clipWidth, clipHeight, flashOffsetX, flashOffsetY;
	public boolean shouldFire;
	public boolean stationary, enabled;
	static public Image[] flashFrames = new Image[3];

	// Level data for this target
	boolean escaping, flashDrawn = false;
	short[] levelData;
	int dataOffset, recordOffset;
	int timeLimit, fireInterval, hitChance, health, flashFrame;
	Image backgroundImage;
	int levelIndex;

	public Target(int levelIndex)
	{
		this.levelIndex = levelIndex;
		enabled = false;
	}

	/**
	 * This tells the target what level mode to use
	 */
	public void setLevel(short[] levelData, int dataOffset, Image backgroundImage)
	{
		this.levelData = levelData;
		this.dataOffset = dataOffset;
		// enable flag for this target follows the 7-short level header
		int offset = dataOffset + 7 + levelIndex * 1;
		// A disabled target is put in state 5 and stays inert. update, hit and paint all return
		// early for it.
		enabled = this.levelData[offset] == 1;
		if (!enabled)
			state = 5;
		else
		{
			escaping = false;
			state = 0;
		}
		ticks = 0;
		step = 0;
		this.backgroundImage = backgroundImage;
		flashFrame = -1;
		shouldFire = false;
	}

	/**
	 * Advance the animation and timers; returns true when a repaint is needed
	 */
	public boolean update()
	{
		boolean repaint = false;
		if (!enabled || state == 0)
			return repaint;
		// Escaping steps the state down one per three calls until it reaches 0.
		if (escaping)
		{
			if (step == 2)
			{
				state--;
				if (state == 0)
					escaping = false;
				repaint = true;
				step = 0;
			}
			else
			{
				step++;
			}
		}
		else if (state != 3)
		{
			if (step == 2)
			{
				state++;
				repaint = true;
				if (state > 5)
					state = 0;
				step = 0;
			}
			else
			{
				step++;
			}
		}
		else if (state <= 3)
		{
			ticks++;
			// Handle time limit for this target
			if (ticks > timeLimit)
				escaping = true;
			// Handle firing intervals for this target
			if (state == 3 && fireInterval > 0)
			{
				if (ticks % fireInterval == 0)
					flashFrame = 0;
				if (flashFrame >= 0)
				{
					flashFrame++;
					if (flashFrame > 6)
					{
						flashFrame = -1;
						// A value from 0 to 127 is compared against hitChance, so the chance is
						// hitChance/128. For example, 32 gives 25%.
						shouldFire = (((random.nextInt() >>> 1) & 127) < hitChance);
					}
				}
			}
		}
		return repaint;
	}

	/**
	 * Handle a hit on this target
	 */
	public boolean hit()
	{
		if (!enabled)
			return false;
		// Only states 1 to 3 take damage. A hit during escape can still kill the target.
		if (!(state < 1 || state > 3))
		{
			health--;
			if (health <= 0)
			{
				state = 4;
				escaping = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Activate the target - depends on the records in levelData for this targetIndex
	 */
	public void activate(int targetIndex, int timesDeduction,
		SpriteSheet[] sprites)
	{
		this.targetIndex = targetIndex;
		// skip the level header and the 9 enable flags; each target record is 35 shorts
		recordOffset = dataOffset + 7 + 9 + this.targetIndex * 35;
		state = 1;
		ticks = 0;
		step = 0;
		escaping = false;
		timeLimit = levelData[recordOffset + 5];
		if (timesDeduction != 0)
		{
			timeLimit -= timesDeduction;
			// The time limit never drops below 5 ticks, however large the deduction.
			if (timeLimit < 5)
				timeLimit = 5;
		}
		spriteIndex = this.targetIndex;
		flashFrame = -1;
		fireInterval = levelData[recordOffset + 3];
		hitChance = levelData[recordOffset + 4];
		health = levelData[recordOffset + 1];
		stationary = levelData[recordOffset + 0] == 0;
		// the record ends with three 8-short position blocks
		int recordOffsetTarget = recordOffset
			+ 35
			- (3 - levelIndex % 3)
			* 8;
		// positions are relative to the game area at (4, 0)
		drawX = 4
			+ levelData[recordOffsetTarget
				+ 0];
		drawY = 0
			+ levelData[recordOffsetTarget
				+ 1];
		flashX = 4
			+ levelData[recordOffsetTarget
				+ 2];
		flashY = 0
			+ levelData[recordOffsetTarget
				+ 3];
		flashWidth = levelData[recordOffsetTarget
			+ 4];
		flashHeight = levelData[recordOffsetTarget
			+ 5];
		int frameWidth = sprites[spriteIndex].frameWidth;
		int frameHeight = sprites[spriteIndex].frameHeight;
		// The clip is the intersection of the sprite frame and the flash rectangle. A width or
		// height of 0 means they do not overlap.
		clipX = drawX > flashX ? drawX : flashX;
		clipY = drawY > flashY ? drawY : flashY;
		int clipWidth = drawX + frameWidth < flashX + flashWidth ? drawX
			+ frameWidth : flashX + flashWidth;
		this.clipWidth = clipWidth - clipX < 0 ? 0 : clipWidth - clipX;
		int clipHeight = drawY + frameHeight < flashY + flashHeight ? drawY
			+ frameHeight : flashY + flashHeight;
		this.clipHeight = clipHeight - clipY < 0 ? 0 : clipHeight - clipY;
		flashOffsetX = 4
			+ levelData[recordOffsetTarget
				+ 6];
		flashOffsetY = 0
			+ levelData[recordOffsetTarget
				+ 7];
	}

	/**
	 * Get the points for this target - depends on timing and level
	 */
	public int getPoints()
	{
		int scoreFactor = levelData[recordOffset + 2];
		// Faster hits score more. Take timeLimit 40, ticks 10 and factor 5: (40 - 10 + 2) * 5 =
		// 160. ticks stops at timeLimit + 1, so the bonus is at least 1.
		int bonus = timeLimit - ticks + 2;
		return bonus * scoreFactor;
	}

	/**
	 * Find out whether this target is doing something interesting
	 */
	public boolean isActive()
	{
		return state != 0 && enabled;
	}

	/**
	 * Draw the target and its muzzle flash, restoring the background first
	 */
	void paint(Graphics g, SpriteSheet[] spriteSheets)
	{
		if (!enabled)
			return;
		// The flash area is repainted with the background before redrawing, so a finished flash
		// leaves no trace.
		if (flashDrawn)
		{
			g.setClip(flashX, flashY, flashWidth, flashHeight);
			g.drawImage(backgroundImage, 4,
				0, Graphics.TOP | Graphics.LEFT);
			flashDrawn = false;
		}
		if (state != 0)
		{
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			spriteSheets[spriteIndex].drawFrame(state - 1, g, drawX, drawY);
			flashDrawn = true;
			if (flashFrame > 0 && flashFrame <= 6)
			{
				// Flash frames 1 to 3 use image 0, and 4 to 6 use image 1.
				g.drawImage(Target.flashFrames[(flashFrame - 1) / 3],
					flashOffsetX, flashOffsetY, Graphics.HCENTER
						| Graphics.VCENTER);
			}
		}
	}
}
