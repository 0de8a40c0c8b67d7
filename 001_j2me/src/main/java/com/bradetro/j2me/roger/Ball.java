/*
 * Simulates the pinball ball in fixed point, where one pixel is 32768 (1 << 15) and one tile cell
 * is 65536, so each cell of the 64-column tiles map covers two pixels. Table calls update once per
 * frame. It either holds the ball in a kickout until its launch time, or applies gravity, the
 * plunger stop and the drain check before moveAndCollide. moveAndCollide steps the ball through
 * the map in sub-steps, bounces it off walls and flippers, and calls object updates on fresh hits.
 * Until setPath supplies collision points, pointCount stays zero and velocity never moves the
 * ball.
 */
package com.bradetro.j2me.roger;

/**
 * Maintains the current position and velocity of
 * the ball.
 */
public class Ball {
	/** The associated table */
	private Table table;
	
	/** The x position in fixed-point 1:16.15 */
	public int xPos;
	/** The y position in fixed-point 1:16.15 */
	public int yPos;
	/** The x velocity in fixed-point 1:16.15 px/frame */
	public int velX;
	/** The y velocity in fixed-point 1:16.15 px/frame */
	public int velY;

	/**
	 * Vertical offset that Table.paint adds to everything it draws; updateAltitude sets it from y,
	 * 14 near the top down to -128 near the bottom.
	 */
	public int altitude;

	/**
	 * Added to velY every frame unless highlightOn is set; the default 11000 is about a third of a
	 * pixel per frame per frame.
	 */
	public int gravity;
	
	/**
	 * Cleared while a kind-7 object holds the ball; Table.paint draws the ball only when this is
	 * set.
	 */
	public boolean showBall;
	
    /**
     * Nonzero while the ball is held: the clock time in milliseconds at which launchObject is
     * triggered and the ball released.
     */
    private long launchTime;
    private Actor launchObject;

	/**
	 * Collision path from setPath: pointCount points, each an (x, y) cell offset, plus the same
	 * offset flattened to a tiles index.
	 */
	private int pointCount;
	private byte offsetsX[];
	private byte offsetsY[];
	private int tileIndices[];
	/**
	 * Tiles touched in the current sub-step, at most one entry per object byte.
	 */
	private int hitTiles[];
	private int hitCount;
	/**
	 * Tiles touched in the previous sub-step; an object listed here is not hit again, so it fires
	 * once per contact rather than once per sub-step.
	 */
	private int lastHits[];
	private int lastHitCount;
	/**
	 * Set after a move in which a flipper pixel launched the ball; during the next move flipper
	 * tiles are collected like ordinary tiles.
	 */
	private boolean flipperHit;
	/**
	 * Counts sub-steps spent with highlightOn set and no 0xFE00 tile under the path; past 50,
	 * highlightOn is cleared.
	 */
	private int stuckCounter;

	/**
	 * Constructs a new ball object with the given parent table.
	 * 
	 * @param table the parent table for the ball
	 */
	public Ball(Table table) {
		// table must be assigned before reset, which writes table fields and runs update.
		this.table = table;
		reset();
	}

	/**
	 * Both arrays must have the same length. An offset of (1, 2) becomes index 2 * 64 + 1 = 129,
	 * the same cell relative to the ball on the 64-wide map. Each point adds at most one entry per
	 * sub-step, so the hit arrays are sized to pointCount.
	 */
	public void setPath(byte[] offsetsX, byte[] offsetsY) {
		int len = offsetsX.length;
		pointCount = len;
		this.offsetsX = offsetsX;
		this.offsetsY = offsetsY;
		tileIndices = new int[len];
		for (int i = 0; i < len; i++) {
			tileIndices[i] = (offsetsY[i] * 64) + offsetsX[i];
		}
		hitTiles = new int[len];
		lastHits = new int[len];
	}
	
	/**
	 * Puts the ball at (121, 225) with zero speed and default gravity, and clears tilt, timer and
	 * ready state. With plungerOffset at 0, the closing update adds one frame of gravity and then
	 * runs the shooter-lane test, which sets the ball on the plunger top and zeroes velY because
	 * 11000 is below the 32768 bounce threshold.
	 */
	public void reset() {
		table.gameOver = false;
		setPosition(121, 225);
		setVelocity(1, 0, 1, 0);
		gravity = 110 * 100;
		launchTime = 0;
		launchObject = null;
		table.ballReady = true;
		table.startTime = 0;
		hitCount = 0;
		lastHitCount = 0;
		flipperHit = false;
		stuckCounter = 0;
		showBall = true;
		table.timeRemaining = 0;
		
		update();
	}
	
	/**
	 * Updates the ball position, velocity, table collisions
	 * and triggers objects.
	 */
	public void update() {
        // While launchTime is set, the ball is parked at the launching object's position plus 4
        // and none of the physics below runs.
        if (launchTime != 0) {              // Ball is in kickout
            if (System.currentTimeMillis() >= launchTime) {
                launchTime = 0;
            	launchObject.trigger();
                showBall = true;
                // The launcher is written into lastHits so the first free sub-step does not count
                // it as a fresh hit: kind 7 records the tile under the ball, others record layer
                // << 8, because hits are compared by high byte.
                if (launchObject.kind == 7) {      // Kickout
                    lastHits[lastHitCount] = table.tiles[(yPos >> 16) * 64 + (xPos >> 16)];
                    
                } else {
                    lastHits[lastHitCount] = launchObject.layer << 8;
                }
            	lastHitCount++;
            	return;
            }
            
            if (launchObject.kind == 7) {
                showBall = false;
            }

            setPosition(launchObject.baseX + launchObject.delay + 4, launchObject.baseY + launchObject.phase + 4);
            return;
    	}

    	// Gravity is suspended while highlightOn is set.
    	if (!table.highlightOn) {
        	velY += gravity;
    	}
    	
        if (xPos > 4063232) {                       // At right, limit the ball's x to 62
            xPos = 4063232;
        }
        
        // 3833856 is x 117 px. If this frame's fall would pass the plunger top at 225 +
        // plungerOffset pixels, the ball lands on it and is ready to launch.
        if (xPos >= 3833856 &&                      // At shooter lane, and going down
                (yPos + velY) > ((225 + (table.plungerOffset >> 0)) << 15) &&
                velY >= 0)
        {
            yPos = ((225 + (table.plungerOffset >> 0)) << 15);     // Stop on the plunger

            table.ballReady = true;
            velX = 0;
            // 32768 is one pixel per frame; faster falls rebound at a quarter of the speed, so
            // velY 65536 becomes -16384.
            if (velY > 32768) {                     // Bounce off plunger if moving fast enough
                velY = -(velY >> 2);
            } else {
                velY = 0;
            }
        }

        // 8257536 is y 252 px. drain either resets the ball or ends the game; after the last life
        // nothing else runs this frame.
        if ((yPos + velY) >= 8257536 ) {                // Below the table
            drain();
            
            if (table.lives <= 0) {
            	return;
            }
        }

        if (pointCount > 0) {                   // Ball collision points are defined
            // Any exception during the move, such as a tiles index out of range, abandons the
            // remaining sub-steps and empties the current hit list.
            try {
            	moveAndCollide();               // Check collisions (maybe bounce)
            } catch (Exception ex) {
            	hitCount = 0;
            }
        }
        
        updateAltitude();
    }

	private void updateAltitude() {
		// 1867776 and 6520832 are y 57 and 199 px; in between, altitude drops one per pixel, so y
		// 100 gives 14 - 43 = -29.
		if (yPos < 1867776) {			// y is before 57, so no altitude adjustment
			altitude = 14;
		} else if (yPos > 6520832) {	// y is below 199, so max adjustment
			altitude = -128;
		} else {                        // Otherwise altitude is 14 at y 57, and -128 at y 199
			altitude = 14 - ((yPos >> 15) - 57);    // Only y is used for altitude
		}
	}

	/**
	 * Splits the frame's velocity into sub-steps of about a pixel, because the step count is the
	 * larger speed component rounded to the nearest pixel. For velX 50000 and velY -20000: (50000
	 * + 16383) >> 15 = 2 steps of (25000, -10000). Anything slower than half a pixel per frame
	 * takes one step.
	 */
	private void moveAndCollide() {
        int dx = velX;
        int dy = velY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int steps = dx > dy ? dx : dy;
        if (((steps + 16383) >> 15) != 0) {
            steps = ((steps + 16383) >> 15);
        } else {
            steps = 1;
        }
        dx = velX / steps;
        dy = velY / steps;

        boolean collision = false;
        while (steps-- != 0) {
            xPos += dx;
            yPos += dy;
            
            // Cell coordinates: >> 16 halves the pixel position.
            int x = (xPos >> 16);
            int y = (yPos >> 16);

            // Per sub-step results: angleHit is the surface angle to bounce off (-1 for none),
            // velocityFactor is the speed scale (0 for none), and applyFriction is the low byte of
            // a 0xFE00 tile (-1 for none).
            int angleHit = -1;
            int velocityFactor = 0;
            int applyFriction = -1;
            int offset = (y * 64) + x;
            for (int i = 0; i < pointCount; i++) {
                int pointOffset = tileIndices[i];
                int tile = table.tiles[offset + pointOffset];

                // A tile's high byte is the object index (0 for plain walls) and its low byte is
                // the surface angle.
                if (tile != 0) {
                    int tileIndex = tile & 0xFF00;
                    // Flipper tiles 0x300 and 0x400 get the pixel-accurate test only while
                    // flipperHit is clear; otherwise they are collected like other tiles.
                    if ( (tileIndex != 0x300 && tileIndex != 0x400) || flipperHit) {
                        if (tileIndex == 0xFE00) {
                            applyFriction = tile & 0xff;
                        } else {
                            boolean isNew = true;

                            // Entries are deduplicated by high byte, and all plain walls share
                            // high byte 0, so only the first wall point found in a sub-step is
                            // kept.
                            for (int t = 0; t < hitCount; t++) {	// See if we've already hit this one.
                                if (tileIndex == (hitTiles[t] & 0xFF00)) {
                                    isNew = false;
                                }
                            }

                            // Objects of kind 7 and 8 register only through the path point at
                            // offset 0.
                            if (pointOffset != 0 && tileIndex >> 8 != 0) {
                                int kind = table.sprites[tileIndex >> 8].kind;
                                if (kind == 7 || kind == 8) {
                                    isNew = false;
                                }
                            }
                            
                            if (isNew) {                // We haven't hit it this iteration - so add it.
                                hitTiles[hitCount] = tile;
                                hitCount++;
                            }
                        }
                    } else {
                        // The point's position relative to the flipper's centre selects a packed
                        // pixel: the bits above 8 are a strength and the low byte is a surface
                        // angle.
                        Sprite flipper = (tileIndex == 0x300) ? table.leftFlipper : table.rightFlipper;

                        collision = true;                   // The collision was with a flipper

                        int pixel = flipper.packedPixel(x + offsetsX[i] - flipper.halfWidth, y + offsetsY[i] - flipper.halfHeight);
                        int strength = pixel >> 8;
                        if (strength > 0) {       // The pixel hit a non-blank flipper pixel
                            // The ball is launched at angle 64 + pixel angle, with speed 16, 14 or
                            // 11 by stage, or 1 for direction 1. Under id 5, setVelocity keeps the
                            // current speed if that is higher.
                            if (flipper.direction != 0) {    // The flipper is up/down not sideways
                            	table.playSound(3);
                            	RogerCanvas canvas = table.canvas;
                            	canvas.vibrate(64);
                                int speed = 16;
                                switch (flipper.stage) {
                                case 1:
                                	speed = 16;
                                	break;
                                case 2:
                                	speed = 14;
                                	break;
                                case 3:
                                	speed = 11;
                                	break;
                                }
                                if (flipper.direction == 1) {	// Flipper pointing up
                                    speed = 1;
                                }

                                setVelocity(5, speed, 1, 64 + (pixel & 0xFF));

                                flipperHit = true;
                            } else {                        // Sideways flipper, so bounce instead
                                // With direction 0, the pixel angle is used for an ordinary bounce
                                // below, scaled by strength.
                                angleHit = pixel & 0xFF;
                            }
                            velocityFactor = strength;
                        }
                    }
                }
			}
			// With highlightOn, a 0xFE00 tile undoes the sub-step and moves the ball one cell (two
			// pixels) by its low byte plus 64: 0x3F is +x, 0x7F is +y, 0xBF is -x and 0xFF is -y.
			if (table.highlightOn) {
				if (applyFriction == -1) {
					stuckCounter++;
					if (stuckCounter > 50) {
						table.highlightOn = false;
					}
				} else {
					xPos -= dx;
					yPos -= dy;
					switch ( (applyFriction+64) & 0xff) {
					case 0x3f:
						xPos += 65536;
						break;
					case 0x7F:
						yPos += 65536;
						break;
					case 0xBF:
						xPos -= 65536;
						break;
					case 0xFF:
						yPos -= 65536;
						break;
					}
					
					stuckCounter = 0;
				}
			}
            // Tile hits are used only if no flipper pixel set velocityFactor; every entry is
            // scanned, and the last one that bounces decides angleHit and velocityFactor.
            if (velocityFactor == 0) {               // No flipper bounce above.
                for (int i = 0; i < hitCount; i++) {
                    int objIndex = hitTiles[i] & 0xFF00;
                    if (objIndex != 0) {            // There was a table object hit
                        boolean isNew = true;
                        for (int t = 0; t < lastHitCount; t++) {    // Only do fresh object hits 
                            if (objIndex == (lastHits[t] & 0xFF00)) {
                                isNew = false;
                            }
                        }
                        if (isNew) {
                            int hitAngle;
                        	// A fresh object hit calls the object's update, and its return is the
                        	// bounce scale, 0 meaning no bounce. While gameOver is set no object
                        	// updates: kinds 7 to 9 pass through and others bounce weakly at 10.
                        	if (!table.gameOver) {
	                        	hitAngle = table.sprites[objIndex >> 8].update();
	                        	// Zeroing the loop counter ends the move after this sub-step,
	                        	// unless the bounce below adds a step back.
	                        	if (launchTime != 0) {                    // Ball was caught for a kickout
	                        		steps = 0;
	                        	}
                        	} else {
                        		switch (table.sprites[objIndex >> 8].kind) {
                        		case 7:
                        		case 8:
                        		case 9:
                        			hitAngle = 0;
                        			break;
                        		default:
                        			hitAngle = 10;
                        			break;
                        		}
                        	}

                            if (hitAngle != 0) { 
                                angleHit = hitTiles[i] & 0xFF;
                                velocityFactor = hitAngle;
                            }
                        } else {
                        	// An object of kind 6 that is still touched keeps bouncing at 180
                        	// while the previous sub-step listed fewer than two tiles.
                        	if (lastHitCount < 2) {
                        		switch (table.sprites[objIndex >> 8].kind) {
                        		case 6:
                        			angleHit = hitTiles[i] & 0xff;
                        			velocityFactor = 180;
                        			break;
                        		}
                        	}
                        }
                    } else {                            // Edge of the table hit. Bounce!
                        // A plain wall bounces at a scale of 180/256, so the speed keeps about
                        // 70%.
                        angleHit = hitTiles[i] & 0xFF;
                        velocityFactor = 180;
                    }
                }
            }

            if (angleHit != -1) {                    // We need to bounce, so bounced back.
                // Adding 192 turns the surface angle into the direction compared with the motion;
                // a positive dot product dj means the ball is moving into the surface.
                int angle = angleHit + 64 + 128; 
                int ax = table.cos(angle);
                int ay = table.sin(angle);

                int length = distance(velX, velY);
                int nx = velX / length;
                int ny = velY / length;

                int dj = (ax * nx + ay * ny) >> 15;
                // The sub-step is undone and steps is incremented to redo it. The velocity becomes
                // its direction minus the projected component, scaled by length * velocityFactor
                // >> 8, so at 180 the speed is scaled by 180/256. The remaining per-step
                // displacement is reflected the same way, without the scale.
                if (dj > 0) {                   // We're moving into it, so bounce.
                    xPos -= dx;
                    yPos -= dy;
                    steps++;

                    ax = (ax * dj) >> 14;
                    ay = (ay * dj) >> 14;

                    int angDamage = ((length * velocityFactor) >> 8);
                    velX = (nx - ax) * angDamage;
                    velY = (ny - ay) * angDamage;

                    length = distance(dx, dy);
                    int dx1 = dx / length;
                    int dy2 = dy / length;

                    dx = (dx1 - ax) * length;
                    dy = (dy2 - ay) * length;
                }
            }
            // Current hits become the previous hits for the next sub-step's freshness test.
            lastHitCount = hitCount;
            System.arraycopy(hitTiles, 0, lastHits, 0, lastHitCount);
            hitCount = 0;
        }
        if (!collision) {               // No flipper was touched during this move
            flipperHit = false;
        }
	}

	/**
	 * Ignored while highlightOn is set. Direction -1 subtracts 163840 (five pixels per frame) from
	 * velY. Any other direction subtracts direction << 15 from velX and half that from velY, so 1
	 * gives -32768 and -16384.
	 */
	public void kick(int direction) {
		if (!table.highlightOn) {
			if (direction == -1) {
				velY -= 2.5 * 65536;
			} else {
				velX -= direction << 15;
				velY -= direction << 14;
			}
		}
	}
	
	/**
	 * Holds the ball at the actor for delay * 50 ms, so delay 20 gives one second; update performs
	 * the release.
	 */
	public void launch(int delay, Actor actor) {
		launchTime = System.currentTimeMillis() + delay * 50;
		launchObject = actor;
		setPosition(actor.baseX + actor.delay + 4, actor.baseY + actor.phase + 4);
	}
	
	/**
	 * id picks the magnitude: 1 is factor << 8, 2 is factor << 8 plus the current speed, 3 comes
	 * from the clock, 4 is factor percent of the current speed, 5 is the greater of factor << 8
	 * and the current speed, and 6 is the current speed. Other ids leave factor unchanged. Type 3
	 * takes the angle from the clock, and type 6 keeps the current direction and only rescales it.
	 */
	public void setVelocity(int id, int factor, int type, int angle) {
		switch (id) {
		case 1:
			factor <<= 8;
			break;
		case 2:
			factor <<= 8;
			factor += distance(velX, velY);
			break;
		case 3:
			factor = (int) (System.currentTimeMillis() & 0xFF) << 8;
			break;
		case 4:
			factor = (distance(velX, velY) * factor) / 100;
			break;
		case 5:
			factor <<= 8;
			int speed = distance(velX, velY);
			if (speed > factor) {
				factor = speed;
			}
			break;
		case 6:
			factor = distance(velX, velY);
			break;
		}
		
		switch (type) {
		case 3:
			angle = (int) (System.currentTimeMillis() & 0xFF);
			break;
		}
		
		angle &= 0xFF;
		if (angle < 0) {
			angle += 256;
		}
		
		// Scales by 255/256, so 4096 becomes 4080.
		factor *= 0xFF;
		factor >>= 8;
		
		if (type == 6) {
			int speed = distance(velX, velY);
			velX = (velX * factor) / speed;
			velY = (velY * factor) / speed;
		} else {
			if (angle == 0x80 || angle == 0x40) {
				angle--;
			}
			
			velX = (factor * table.cos(angle)) >> 8;
			velY = (factor * table.sin(angle)) >> 8;
		}
	}
	
	/**
	 * Sets the current position of the ball to the supplied
	 * absolute coordinates.
	 * 
	 * @param x the x pixel position of the ball
	 * @param y the y pixel position of the ball
	 */
	public void setPosition(int x, int y) {
		xPos = (x << 15);
		yPos = (y << 15);
	}
	
	/**
	 * Gets the x pixel position of the ball, truncated.
	 * 
	 * @return the x pixel position of the ball
	 */
	public int getX() {
		return (xPos >> 15);
	}
	
	/**
	 * Gets the y pixel position of the ball, truncated.
	 * 
	 * @return the y pixel position of the ball
	 */
	public int getY() {
		return (yPos >> 15);
	}
	
	/**
	 * Integer square root of (dx² + dy²) >> 15. Bit pairs are shifted off until the value fits in
	 * 16 bits, the root is built one bit at a time, and then it is shifted back one bit per pair
	 * removed. One pixel per frame, (32768, 0), gives 181. It never returns 0, so callers can
	 * divide by it.
	 */
	private int distance(long dx, long dy) {
        int length = 0;
        long num = (((dx * dx) + (dy * dy)) >> 15);
        while (num >= 65536) {
            num >>= 2;
            length++;
        }

        int guess = 0;
        int base = 32768;
        int i = 15;
        do {
            int step = ((guess << 1) + base) << i--;
            if (num >= step) {
                guess += base;
                num -= step;
            }
            base >>= 1;
        } while (base != 0);

        int root = (guess << length);
        if (root == 0) {
            root = 1;
        }
        
        return root;
    }

	/**
	 * Clears all queued events by cutting them off the events head node, deactivates kind-8
	 * objects and shows message 12. A life is lost only when score is above zero. If the game is
	 * not tilted, the bonus pays 500 per count and queues command. The last life ends the game
	 * without a reset.
	 */
	public void drain() {
		table.playSound(1);
		
		table.events.nextPending = null;
    	Actor actor = table.objects;
    	while (actor != null) {
    		if (actor.kind == 8) {
    			actor.active = false;
    		}
    		
    		actor = actor.next;
    	}
    	
		table.canvas.startTime = 0;
		table.showMessage(12);
		
		if (table.score > 0) {
			if (!table.gameOver) {
				RogerCanvas canvas = table.canvas;
				canvas.vibrate(220);
				if (table.bonusCount > 0) {
					table.addScore(table.bonusCount * 500);
					table.scheduleEvent(table.command, null, null);
				}
			}
			
			table.lives--;
			if (table.lives <= 0) {
				table.endGame();
				return;
			}
		}
		
		reset();	
	}

}
