/*
 * Moves, fires and draws the player's ship together with its two detachable wings. Positions are
 * kept in scaled units and converted to pixels only in paint, by 11/24 across and 11/16 down, so
 * the 384 by 240 field maps to 176 by 165 pixels. The flags field drives update like a phase
 * machine: dying (64), leaving (16) and entering (8) take precedence over player control. Bits 1
 * and 2 mark each wing, 4 draws an extra tile while timer runs, and 32 marks wings that have come
 * loose. Each update reads game.keysDown and spawns shots through game.spawnProjectile.
 */
package com.bradetro.j2me.boomer;

import javax.microedition.lcdui.Graphics;

public class PlayerShip
{

	BoomerCanvas game;

	int frame;

	int x, y;
	int width, height;
	int hSpeed, vSpeed;
	int hTarget, vTarget;
	int maxY, minY;
	int maxX, minX;
	int state;
	int shadowX;
	int wingTopY, wingBottomY;
	int flags;
	int active;
	int index;
	int fireCooldown;
	int flashTimer;
	int timer;
	int blinkTimer;

	boolean visible;
	boolean blinkOn;

	PlayerShip(BoomerCanvas in_game, int in_index, int unused, int in_state)
	{
		game = in_game;
		visible = true;
		blinkOn = true;
		index = in_index;
		state = in_state;
		active = 1;
		// Converts the tile size from pixels into scaled units, so an 11-pixel tile becomes 24
		// units wide and 16 units high.
		width = (game.tileSheets[(index >> 7)].tileWidth * 24) / 11;
		height = (game.tileSheets[(index >> 7)].tileHeight * 16) / 11;
		state = 0;
		blinkTimer = 0;
		flags = 0;
		minY = 0;
		maxY = 240 - height;
		minX = -4;
		maxX = 0 + 384 - width;
		reset();
	}

	public void reset()
	{
		active = 1;

		// Starts off the left edge. With a width of 48, x starts at -64, and entering at 12 units
		// a tick reaches the stop at x = 20 after 7 ticks.
		x = -width * 4 / 3;
		// Picks the start row from levelStartCount: the middle, the upper quarter or the lower
		// quarter of the 240-unit height. Any other value keeps the previous y.
		switch (game.levelStartCount)
		{
			case 0: y = 0 + (240 >> 1) - (height >> 1); break;
			case 1: y = 0 + (240 >> 2) - (height >> 1); break;
			case 2: y = 0 + (240 * 3 >> 2) - (height >> 1); break;
		}
		flags |= 8;
		flags |= 4;
		// Counts the ticks after entry ends during which paint draws the extra tile for flag 4.
		timer = 20;

		shadowX = x + 4;
		// Wing rows are placed relative to the ship's vertical centre, 31 units above it and 15
		// units below it.
		wingTopY = y + (height >> 1) - 31;
		wingBottomY	= y + (height >> 1) + 15;

		hSpeed = 0;
		vSpeed = 0;
		hTarget = 0;
		vTarget = 0;
		fireCooldown = 4;
		flashTimer = 0;
		frame = 0;
	}

	/**
	 * Fires the main shot on every call, plus one shot from each attached wing while the wings are
	 * on. In state 1 it also fires a shot from the ship's bottom, at most once per 10 ticks
	 * through flashTimer. With a cooldown of 4 and update's decrement, holding fire shoots every
	 * fourth tick.
	 */
	public void fire()
	{
		game.spawnProjectile(x + width - 13, y + 8, 18, 0, 0, 0, 0, 6, true);
		fireCooldown = 4;
		if ((flags & 32) == 0) //have legs
		{
			if ((flags & 1) != 0)
				game.spawnProjectile(x + (width >> 1), wingTopY, 18, 0, 0, 0, 0, 6, true);
			if ((flags & 2) != 0)
				game.spawnProjectile(x + (width >> 1), wingBottomY, 18, 0, 0, 0, 0, 6, true);
		}
		if (state == 1 && flashTimer == 0)
		{
			int px = x + (width >> 1);
			int py = y + height;
			game.spawnProjectile(px, py, 16, 6, 0, 2, 1, 0, true);
			flashTimer = 10;
		}
	}

	/**
	 * The state picks the special weapon. State 2 fires a fan of five shots mirrored about the
	 * level one, and states 3 to 5 fire one shot each. weaponType counts the remaining uses, and
	 * using the last one drops state back to 0. Each sound is stopped before it is played again.
	 */
	public void useSpecial()
	{
		switch (state)
		{
			case 2:
			{
				int px = x + width - 13;
				int py = y + 8;
				game.spawnProjectile(px, py, 6, 8, 0, 0, 2, 0, true);
				game.spawnProjectile(px, py, 12, 4, 0, 0, 2, 0, true);
				game.spawnProjectile(px, py, 18, 0, 0, 0, 2, 0, true);
				game.spawnProjectile(px, py, 12, -4, 0, 0, 2, 0, true);
				game.spawnProjectile(px, py, 6, -8, 0, 0, 2, 0, true);
			} break;
			case 3: game.spawnProjectile(x + width, y + 8, 0, 0, 0, 0, 3, 0, true); break;
			case 4: game.spawnProjectile(x + width, 0, 18, 0, 0, 0, 4, 0, true); break;
			case 5: game.spawnProjectile(x + width - 13, y + 8, 15, 10, 0, 0, 5, 0, true); break;
		}
		if (game.midlet.soundOn)
		{
			switch (state)
			{
				case 2: game.swarmSound.stop(); game.swarmSound.play(1); break;
				case 3: game.beamSound.stop(); game.beamSound.play(1); break;
				case 4: game.wallSound.stop(); game.wallSound.play(1); break;
				case 5: game.homingSound.stop(); game.homingSound.play(1); break;
			}
		}
		game.weaponType--;
		game.dirtyFlags |= 4;
		if (game.weaponType == 0)
			state = 0;
	}

	public void update()
	{
		if ((flags & 64) != 0) // has died
		{
			// Counts down the timer that reset set. When it runs out, the ship switches to leaving
			// and flies off to the right.
			timer -= 1;
			flags &= ~4;
			if (timer <= 0)
			{
				flags &= ~64;
				flags |= 16; //is leaving
			}
			return;
		}
		if ((flags & 16) != 0) // is leaving
		{
			x += 24;

			// Once the ship is past the right edge, the canvas is put into state 2 and its state
			// timer restarts.
			if (x > (0 + 384))
			{
				game.state = 2;
				game.stateTimer = 0;
			}

			shadowX = x + 4;

			return;
		}
		if ((flags & 8) != 0) // is entering
		{
			x += 12;

			if (x >= 20)
			{
				x = 20;
				flags &= ~8;
			}

			shadowX = x + 4;

			return;
		}

		if (active == 0)
			return;

		// Key 0 moves up, 1 down, 2 right, 3 left. Both keys of a pair held count as neither.
		if (game.keysDown[1] && !game.keysDown[0])
		{
			// Holding a direction sets the movement to the full target at once. Speed builds by 2
			// per tick vertically (3 horizontally), and a reversal zeroes it first. The built-up
			// speed only matters after the key is released.
			vTarget = 8;
			if (vSpeed < 0) vSpeed = 0;
			if (vSpeed < vTarget) vSpeed += 2;
		}
		if (game.keysDown[0] && !game.keysDown[1])
		{
			vTarget = -8;
			if (vSpeed > 0) vSpeed = 0;
			if (vSpeed > vTarget) vSpeed -= 2;
		}
		if (game.keysDown[2] && !game.keysDown[3])
		{
			hTarget = 12;
			if (hSpeed < 0) hSpeed = 0;
			if (hSpeed < hTarget) hSpeed += 3;
		}
		if (game.keysDown[3] && !game.keysDown[2])
		{
			hTarget = -12;
			if (hSpeed > 0) hSpeed = 0;
			if (hSpeed > hTarget) hSpeed -= 3;
		}

		// When neither or both keys of an axis are held, the speed decays and becomes the
		// movement. After holding right for four ticks, hSpeed is 12, so the release glides 9, 6,
		// 3 and then 0 units.
		if (game.keysDown[1] == game.keysDown[0])
			decelerateVertical();
		if (game.keysDown[3] == game.keysDown[2])
			decelerateHorizontal();

		move();

		if (game.keysDown[4] && fireCooldown == 0)
			fire();
		// The special key is cleared after use, so one press fires one special.
		if (game.keysDown[5] && game.weaponType != 0)
		{
			useSpecial();
			game.keysDown[5] = false;
		}
		if (fireCooldown > 0)
			fireCooldown--;
		if (flashTimer > 0)
			flashTimer--;

		// Hides the wings at the listed ticks and toggles blinkOn at others. On reaching 0, the
		// wings come loose if any are attached, and the special weapon state ends.
		if (blinkTimer > 0)
		{
			blinkTimer--;

			switch (blinkTimer)
			{
				case 30: case 20: case 15: case 10: case 7: case 5: case 3: case 1: case 0:
				visible = false;
				break;
				default:
				visible = true;
				break;
			}

			if (blinkTimer == 30 || blinkTimer == 27 || blinkTimer == 23 || blinkTimer == 20 || blinkTimer == 17 || blinkTimer == 13 || blinkTimer == 10 || blinkTimer == 7)
			{
				game.dirtyFlags |= 4;
				blinkOn = !blinkOn;
			}

			if (blinkTimer == 0)
			{
				if ((flags & 3) != 0)
					flags |= 32;
				state = 0;
				game.dirtyFlags |= 4;
				blinkOn = true;
			}
		}

		// When timer reaches 0, flag 4 is cleared, which stops paint drawing the extra tile.
		if (timer > 0)
		{
			timer--;
			if (timer == 0)
				flags &= ~4;
		}
	}

	public void decelerateVertical()
	{
		if (vSpeed > 0)
		{
			vSpeed -= 2;
			if (vSpeed < 0)
				vSpeed = 0;
		}
		else if (vSpeed < 0)
		{
			vSpeed += 2;
			if (vSpeed > 0)
				vSpeed = 0;
		}
		vTarget = vSpeed;
	}

	public void decelerateHorizontal()
	{
		if (hSpeed > 0)
		{
			hSpeed -= 3;
			if (hSpeed < 0)
				hSpeed = 0;
		}
		else if (hSpeed < 0)
		{
			hSpeed += 3;
			if (hSpeed > 0)
				hSpeed = 0;
		}
		hTarget = hSpeed;
	}

	/**
	 * Moves by the targets, not the speeds. x is clamped to the range -4 to 384 minus the width,
	 * and y to the range 0 to 240 minus the height.
	 */
	public void move()
	{
		x += hTarget;

		if (x > maxX) x = maxX;
		if (x < minX) x = minX;

		y += vTarget;

		if ((flags & 32) == 0) //have legs
		{
			wingTopY += vTarget;
			wingBottomY += vTarget;
			shadowX = x + 4;
		}
		else
		{
			// Loose wings spread apart 6 units a tick and drift left. Each wing flag clears once
			// its wing leaves the screen. When both are gone or the pair passes the left edge,
			// flags 1, 2 and 32 (35 in all) are cleared.
			wingTopY -= 6;
			wingBottomY += 6;
			shadowX -= 6;

			if (wingTopY + 11 < 0)
				flags &= ~1;
			if (wingBottomY > 0 + 240)
				flags &= ~2;

			if ((flags & 3) == 0 || shadowX + 22 < minX)
			{
				flags &= ~35;
				state = 0;
				game.dirtyFlags |= 4;
			}
		}

		// After y is clamped, attached wings are re-anchored to the ship's centre so they do not
		// keep the movement the ship was denied.
		if (y > maxY || y < minY)
		{
			if (y > maxY) y = maxY;
			if (y < minY) y = minY;
			if ((flags & 32) == 0)
			{
				int cy = y + (height >> 1);
				wingTopY = cy - 31;
				wingBottomY	= cy + 15;
			}
		}
	}

	public void paint(Graphics g)
	{
		if (active == 0)
			return;

		// Converts from scaled units back to pixels; for example, x = 384 gives 176.
		int shipX = (x * 11) / 24;
		int shipY = (y * 11) / 16;

		if ((flags & 4) != 0) //has entered
			if (timer != 4 && timer != 8 && timer != 12 && (flags & 64) == 0) //not dying
				game.tileSheets[3].drawTile(6, g, shipX, shipY, true);

		int legsX = (shadowX * 11) / 24;

		if ((flags & 1) != 0) //has top wing
		{
			int legsY = (wingTopY * 11) / 16;
			if (visible)
				game.tileSheets[0].drawTile(16, g, legsX + 1, legsY + 1, true);
			game.tileSheets[1].drawTile(1, g, legsX, legsY, true);
		}
		if ((flags & 2) != 0) //has bottom wing
		{
			int legsY = (wingBottomY * 11) / 16;
			if (visible)
				game.tileSheets[0].drawTile(16, g, legsX + 1, legsY + 1, true);
			game.tileSheets[1].drawTile(1, g, legsX, legsY, true);
		}

		game.tileSheets[3].drawTile(0, g, shipX, shipY, true);

		// The frame value encodes both sheet and tile: the high bit selects sheet 1 and the low 7
		// bits select the tile. So 128 draws tile 0 of sheet 1, and 1 draws tile 1 of sheet 0.
		// Entering or leaving (flags 24) uses the same frame as moving right.
		if (game.keysDown[3])
			frame = 1;
		else if (game.keysDown[2] || (flags & 24) != 0)
			frame = 128;
		else
			frame = 0;

		int animIndex = (frame >> 7);
		int frameW = game.tileSheets[animIndex].tileWidth;

		// Places the frame so its right edge lands 16 pixels past shipX, whatever the frame's
		// width.
		int cx = shipX - frameW + 16;

		game.tileSheets[animIndex].drawTile(frame & 127, g, cx, shipY + 6, true);
	}

}
