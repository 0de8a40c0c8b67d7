/*
 * Runs one jump trick for the skier. beginTrick turns takeoff speed and flag bits into a level and
 * launch velocity, and update advances the jump once per tick. handleInput turns key presses
 * during the jump into hit animations and scores, and endTrick chooses between a clean landing and
 * a crash. Everything comes from one shared byte table: the per-variant block at dataOffset holds
 * a segment count, an origin and five-byte segment records, while fixed indexes above 2400 hold
 * frame, animation and score tables. While running, update grows a line segment by segment over
 * the trick image, and render draws it; the canvas skier's state and height fields are read and
 * written throughout.
 */
package com.bradetro.j2me.luke;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrickRunner
{
	private SkiRaceCanvas	game;
	private byte				frame;
	private int					lastInput	= -1;
	/**
	 * Spin accumulator; update adds spinRate each tick and compares its value shifted right by
	 * four before and after.
	 */
	private short				phase;
	/**
	 * Trick level from beginTrick, 0 to 8, or 99 when the takeoff qualifies for none; it indexes
	 * the velocity and spin tables.
	 */
	private byte				level;
	/**
	 * Accumulated from velocity each tick; it also lifts the drawn image, and the trick ends once
	 * it is zero or below.
	 */
	public byte					distance;
	private byte				spinRate;

	/**
	 * Per-segment line endpoints relative to originX and originY, sized segmentCount + 1 by
	 * beginTrick; steer moves only the end, the start stays at the seed point.
	 */
	private int[]				startX;
	private int[]				endX;
	private int[]				startY;
	private int[]				endY;
	private int					originX;
	private int					originY;

	private byte				segment;
	private byte				segmentCount;
	/**
	 * Value of elapsed when the current segment began, so elapsed - lastMarkTick is the segment's
	 * age in ticks.
	 */
	private byte				lastMarkTick;
	/**
	 * Offset from dataOffset to the current five-byte segment record: 3 for segment 0, then 3 + 5
	 * × segment.
	 */
	private byte				stride;

	private byte				velocity;
	private byte				tickCount;
	private byte				elapsed;

	public boolean				active		= false;
	public boolean				inCombo		= false;
	public boolean				running		= false;
	public boolean				paused;
	private boolean			isSmall;

	/**
	 * Key that opened the combo; key 6 selects the second half of the frame table row.
	 */
	private int					kind;
	private int					previousInput;
	public int					variant;

	public Image				image;
	private int					dataOffset;
	private byte				comboStep;
	/**
	 * Hits landed this trick; the award for hit n is the 16-bit value at 2450 + 2 × (n - 1).
	 */
	private byte				hitCount;
	/**
	 * Penalty gathered from refused presses and from releases during a hit; only the award in
	 * update clears it.
	 */
	private int					pendingScore;
	private GameState			skier;
	/**
	 * When set, the hit animation steps skier height through animBase + 1 to animBase + 4 as
	 * animTimer counts down from 5.
	 */
	private boolean			hasExtra;
	private int					animBase;
	private int					animTimer;

	private byte[]				data;

	public TrickRunner(SkiRaceCanvas canvas, byte[] data, int variant)
	{
		this.variant = variant;
		this.game = canvas;
		this.data = data;
		this.distance = 0;
		// The assignment inside the condition both stores isSmall and picks the block: variant 1
		// uses offset 9, any other variant offset 55.
		if (this.isSmall = variant == 1)
		{
			this.dataOffset = 9;
			this.image = canvas.loader.loadImage("tricko_2.png");
		}
		else
		{
			this.dataOffset = 55;
			this.image = canvas.loader.loadImage("tricko_1.png");
		}
		// The first two bytes of the block are the segment count and the image's base x.
		this.segmentCount = data[this.dataOffset + 0];
		this.originX = data[this.dataOffset + 1];
		this.skier = canvas.skier;
		this.pendingScore = 0;
	}

	/**
	 * Flag bit 0x10 selects which table of levels applies. With it set, bits 0x01, 0x02, 0x04 and
	 * 0x08 are tested in that order for levels 0 to 8; without it, 0x01 is ignored and 0x02 to
	 * 0x08 give levels 0 to 4. For example flags 0x14 at speed 300 takes the 0x04 branch and 300 >
	 * 256 gives level 3.
	 */
	public final void beginTrick(int speed, byte flags)
	{
		this.velocity = 0;
		// Branches that miss every threshold leave 99, for example 0x02 without 0x10 at speed 256
		// or less.
		this.level = 99;
		this.running = false;
		if ((flags & 0x10) == 16)
		{
			if ((flags & 0x01) == 1)
			{
				if (speed > 256)
					this.level = 0;
			}
			else if ((flags & 0x02) == 2)
			{
				if (speed > 256)
					this.level = 1;
				else
					this.level = 0;
			}
			else if ((flags & 0x04) == 4)
			{
				if (speed > 500)
					this.level = 5;
				else if (speed > 384)
					this.level = 4;
				else if (speed > 256)
					this.level = 3;
				else if (speed > 128)
					this.level = 2;
				else
					this.level = 0;
			}
			else if ((flags & 0x08) == 8)
			{
				if (speed > 384)
					this.level = 8;
				else if (speed > 256)
					this.level = 7;
				else if (speed > 128)
					this.level = 6;
				else
					this.level = 5;
			}
		}
		else if ((flags & 0x02) == 2)
		{
			if (speed > 256)
				this.level = 0;
		}
		else if ((flags & 0x04) == 4)
		{
			if (speed > 384)
				this.level = 2;
			else if (speed > 256)
				this.level = 1;
			else if (speed > 128)
				this.level = 0;
		}
		else if ((flags & 0x08) == 8)
		{
			if (speed > 384)
				this.level = 4;
			else if (speed > 256)
				this.level = 3;
			else if (speed > 128)
				this.level = 2;
			else
				this.level = 1;
		}
		// A takeoff below 64 or with no level only sets height 28; the trick never becomes active.
		if (speed >= 64 && this.level != 99)
		{
			this.skier.setState(4);
			// Launch velocity comes from the first bytes of the table, indexed by level.
			this.velocity = this.data[0 + this.level];
			this.active = true;
			this.tickCount = 0;
			this.distance = 0;
			this.game.skier.height = 11;
			// With variant 2 or level 0 the jump still flies and lands, but running stays false,
			// so no line is drawn and handleInput ignores presses.
			if (this.variant != 2 && this.level > 0)
			{
				if (this.isSmall)
					this.spinRate = this.data[47 + this.level];
				else
					this.spinRate = this.data[78 + this.level];
				this.phase = 0;
				// Arrays get a spare slot beyond segmentCount; advanceSegment never moves past
				// segmentCount - 1.
				this.startX = new int[this.segmentCount + 1];
				this.startY = new int[this.segmentCount + 1];
				this.endX = new int[this.segmentCount + 1];
				this.endY = new int[this.segmentCount + 1];
				this.elapsed = 0;
				this.segment = 0;
				this.comboStep = 0;
				this.hitCount = 0;
				this.stride = 3;
				this.lastMarkTick = 0;
				// Segment 0 starts as a zero-length line at the first record's point.
				this.startX[0] = this.endX[0] = this.data[this.dataOffset + 3 + 0];
				this.startY[0] = this.endY[0] = this.data[this.dataOffset + 3 + 1];
				this.originX = this.data[this.dataOffset + 1];
				this.originY = this.data[this.dataOffset + 2];
				this.running = true;
			}
		}
		else
			this.skier.height = 28;
	}

	/**
	 * Per tick while active: finish or advance a hit animation, grow distance from velocity, end
	 * the trick when distance is zero or below, and while running move the image and grow the
	 * line.
	 */
	public final void update()
	{
		if (this.active)
		{
			// State 5 is the hit animation started by handleInput.
			if (this.skier.state == 5)
			{
				this.animTimer--;
				if (this.animTimer == 0)
				{
					// award the hit's score minus the accumulated penalty, never below zero
					short lastRead = SkiRaceCanvas.toShort(this.data[2450 + this.hitCount * 2 - 2],
							this.data[2450 + this.hitCount * 2 - 1]);
					// Example: a table value of 300 with pendingScore 120 adds 180; with
					// pendingScore 400 the clamp adds 0.
					short delta = (short) (lastRead - this.pendingScore);
					if (delta < 0)
						delta = 0;
					this.pendingScore = 0;
					this.game.score += delta;
					this.skier.setState(4);
					this.skier.height = 11;
				}
				else if (this.hasExtra)
					this.skier.height = this.data[this.animBase + (5 - this.animTimer)];
			}
			this.tickCount += 1;
			this.elapsed += 1;
			// Non-small variants add half of velocity and the small one a third; from velocity 10
			// the non-small gains are 5, 4, 4, 3 as velocity falls by one each tick.
			this.distance += this.isSmall ? this.velocity / 3 : this.velocity >>> 1;
			this.velocity--;
			if (this.distance <= 0)
			{
				this.endTrick();
				return;
			}
			if (this.running)
			{
				this.originX = this.data[this.dataOffset + 1];
				// The image rises as distance grows, since y is the block's base y minus distance.
				this.originY = this.data[this.dataOffset + 2] - this.distance;
				this.advanceSegment();
				this.steer();
				// If phase >> 4 jumps by more than one in a tick, the line gets an extra tick of
				// growth, so faster spins draw faster; spinRate 40 moves it from 0 to 2 on the
				// first tick and triggers this.
				byte prev = (byte) (this.phase >>> 4);
				this.phase = (short) (this.phase + this.spinRate);
				if (this.spinRate != 0 && (this.phase >>> 4) - prev > 1)
				{
					this.elapsed += 1;
					this.advanceSegment();
					this.steer();
				}
			}
			return;
		}
		else
			return;
	}

	/**
	 * Moves on once the current segment's age equals byte 3 of its record, unless it is already
	 * the last, and seeds the new segment as a zero-length line at its record's point. The test is
	 * exact equality, which works because elapsed rises by one before each call.
	 */
	private final void advanceSegment()
	{
		if (this.elapsed - this.lastMarkTick == this.data[this.dataOffset + this.stride + 3]
				&& this.segment < this.segmentCount - 1)
		{
			this.segment += 1;
			this.lastMarkTick = this.elapsed;
			this.stride += 5;
			this.startX[this.segment] = this.endX[this.segment] = this.data[this.dataOffset + this.stride + 0];
			this.startY[this.segment] = this.endY[this.segment] = this.data[this.dataOffset + this.stride + 1];
		}
	}

	/**
	 * Extends the current segment's end one step in the direction coded in byte 4 of its record,
	 * where lower y is higher on screen. Codes 1, 3, 5 and 7 move one axis every tick and the
	 * other only on odd or even ticks of the segment's age, giving shallower slopes; code 4 and
	 * unknown codes move right.
	 */
	private final void steer()
	{
		boolean oddTick = (this.elapsed - this.lastMarkTick & 1) == 1;
		switch (this.data[this.dataOffset + this.stride + 4])
		{
			case 0:
				this.endY[this.segment]--;
				break;
			case 1:
				if (oddTick)
					this.endX[this.segment]++;
				this.endY[this.segment]--;
				break;
			case 2:
				this.endX[this.segment]++;
				this.endY[this.segment]--;
				break;
			case 3:
				this.endX[this.segment]++;
				if (!oddTick)
					this.endY[this.segment]--;
				break;
			case 5:
				this.endX[this.segment]++;
				if (oddTick)
					this.endY[this.segment]++;
				break;
			case 6:
				this.endX[this.segment]++;
				this.endY[this.segment]++;
				break;
			case 7:
				if (oddTick)
					this.endX[this.segment]--;
				this.endY[this.segment]--;
				break;
			case 4:
			default:
				this.endX[this.segment]++;
				break;
		}
	}

	/**
	 * The landing counts as clean when height is 28, which release sets outside a hit, or the
	 * trick is a low non-combo one, as long as no hit animation is playing; otherwise the canvas
	 * crash handler runs. Afterwards the flags and hit count are reset for the next beginTrick.
	 */
	private final void endTrick()
	{
		if ((this.skier.height == 28 || this.level <= 2 && !this.inCombo) && this.skier.state != 5)
		{
			// The bonus at 2462 counts only for levels above 2 or combos. In mode 1 it goes to
			// baseScore alone.
			if (this.level > 2 || this.inCombo)
			{
				short score = SkiRaceCanvas.toShort(this.data[2462], this.data[2463]);
				if (this.game.mode != 1)
					this.game.score += score;
				this.game.baseScore += score;
			}
			this.game.vibrate(50);
			this.skier.height = 28;
			this.skier.activate();
		}
		else
			this.game.crashInto((LinkNode) null);
		// Variant 1 copies score into previousScore and calls triggerFinish after every trick,
		// clean or not.
		if (this.variant == 1)
		{
			this.game.previousScore = this.game.score;
			this.game.triggerFinish();
		}
		if (this.skier.state == 8)
			this.skier.height = 29;
		this.running = false;
		this.active = false;
		this.inCombo = false;
		this.hitCount = 0;
	}

	/**
	 * A press during a running jump becomes a hit: it picks an animation frame, puts the skier in
	 * state 5 and starts the five-tick timer that update counts down. Presses on the first segment
	 * do nothing, and a press refused because a hit is playing or the game is paused adds the
	 * penalty instead.
	 */
	public void handleInput(int input)
	{
		if (this.skier.state != 5 && this.running && !this.paused)
		{
			if (this.segment != 0 && this.segment != this.segmentCount)
			{
				this.skier.setState(5);
				if (this.inCombo)
				{
					// A different key advances the combo cycle; repeating the previous key replays
					// the last frame.
					if (this.previousInput != input)
					{
						if (this.isSmall)
						{
							// Each difficulty owns a 12-byte row at (difficulty - 1) × 12, and key
							// 6 uses its second six bytes; difficulty 2 on the small variant with
							// kind 6 reads from 2514 + 6 + 12 = 2532 onward.
							int off = (this.game.difficulty - 1 << 3) + (this.game.difficulty - 1 << 2);
							this.frame = this.data[2514 + (this.kind == 6 ? 6 : 0) + off + this.comboStep];
						}
						else
						{
							int off = (this.game.difficulty - 1 << 3) + (this.game.difficulty - 1 << 2);
							this.frame = this.data[2466 + (this.kind == 6 ? 6 : 0) + off + this.comboStep];
						}
						this.comboStep = (byte) (this.comboStep + 1);
						// comboStep cycles 1 to 5. Step 0 is read only for the opening hit.
						if (this.comboStep > 5)
							this.comboStep = 1;
					}
					else
						this.frame = (byte) this.lastInput;
				}
				else
				{
					if (this.isSmall)
					{
						int off = (this.game.difficulty - 1 << 3) + (this.game.difficulty - 1 << 2);
						this.frame = this.data[2514 + (input == 6 ? 6 : 0) + off];
					}
					else
					{
						int off = (this.game.difficulty - 1 << 3) + (this.game.difficulty - 1 << 2);
						this.frame = this.data[2466 + (input == 6 ? 6 : 0) + off];
					}
					// The opening hit reads step 0 and records its key; later hits stay in that
					// key's half of the row whatever keys follow.
					this.inCombo = true;
					this.kind = input;
					this.comboStep = 1;
				}
				this.previousInput = input;
				this.lastInput = this.frame;
				// A value above 1 at 2438 + frame enables the stepped heights in update, and the
				// byte at 2402 + frame gives the animation start as an offset from 2414.
				this.hasExtra = this.data[2438 + this.frame] > 1;
				this.animBase = 2414 + this.data[2402 + this.frame];
				this.skier.height = this.data[this.animBase];
				this.animTimer = 5;
				this.hitCount = (byte) (this.hitCount + 1);
			}
		}
		else
		{
			if (this.running)
				this.addPendingScore();
			return;
		}
	}

	/**
	 * Adds the 16-bit penalty stored at indexes 2464 and 2465; it is subtracted from the next hit
	 * award.
	 */
	public void addPendingScore()
	{
		this.pendingScore += SkiRaceCanvas.toShort(this.data[2464], this.data[2465]);
	}

	/**
	 * Outside a hit this sets height 28, which endTrick counts as a clean landing; during a hit it
	 * costs the penalty.
	 */
	public void release()
	{
		if (this.skier.state != 5)
			this.skier.height = 28;
		else
			this.addPendingScore();
	}

	/**
	 * Shown only while a line is running and the skier isn't in state 8. The image is anchored
	 * top-left at the origin. Each segment from the current one back to 0 is drawn two pixels
	 * wide, doubled across x for codes below 3 and across y otherwise, and records with thickness
	 * above 2 get a third, diagonally offset line. The colour changes once the last segment is
	 * reached.
	 */
	public final void render(Graphics g)
	{
		if (this.running && this.skier.state != 8)
		{
			g.drawImage(this.image, this.originX, this.originY, 16 | 4);
			if (this.segment != this.segmentCount - 1)
				g.setColor(16711935);
			else
				g.setColor(16711680);
			for (byte i = this.segment; i >= 0; i = (byte) (i - 1))
			{
				byte dir = this.data[this.dataOffset + 3 + 5 * i + 4];
				g.drawLine(this.originX + this.startX[i], this.originY + this.startY[i], this.originX + this.endX[i],
						this.originY + this.endY[i]);
				if (dir < 3)
					g.drawLine(this.originX + this.startX[i] + 1, this.originY + this.startY[i], this.originX
							+ this.endX[i] + 1, this.originY + this.endY[i]);
				else
					g.drawLine(this.originX + this.startX[i], this.originY + this.startY[i] + 1, this.originX
							+ this.endX[i], this.originY + this.endY[i] + 1);
				byte thickness = this.data[this.dataOffset + 3 + 5 * i + 2];
				if (thickness > 2)
				{
					g.drawLine(this.originX + this.startX[i] + 1, this.originY + this.startY[i] + 1, this.originX
							+ this.endX[i] + 1, this.originY + this.endY[i] + 1);
				}
				continue;
			}
		}
	}
}
