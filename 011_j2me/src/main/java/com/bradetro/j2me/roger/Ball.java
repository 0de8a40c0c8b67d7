package com.bradetro.j2me.roger;

/**
 * Positions hold 15 fraction bits (pixel = pos >> 15). Tiles are 2x2 px, 48 per row, so a tile
 * index is (posY >> 16) * 48 + (posX >> 16).
 */
public class Ball {

    // Physics controller and game state
    private GameWorld game;
    /* Position and velocity */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int speed;
    /* Gravity */
    public int gravity;
    public boolean ballVisible;
    /* Collision Detection */
    private long holdUntil;
    private TableElement kicker;
    private int pathLength;
    private byte[] pathDx,  pathDy;
    private int[] pathOffsets;
    private int[] foundTiles;
    private int[] hitTiles;
    private int foundCount;
    private int hitCount;
    /* Set after the ball was launched out of a goal */
    private boolean collided;
    private int stuckCount;

    // Simple ball class constructor
    public Ball(GameWorld g) {
        this.game = g;
        resetBall();
    }

    /**
     * Set the outline of the ball used for collision detection
     * and store the pre-calculated tile offsets
     * @param x x offsets of the outline points
     * @param y y offsets of the outline points
     */
    public void setPath(byte[] x, byte[] y) {
        int i, l = x.length;
        pathLength = l;
        pathDx = x;
        pathDy = y;
        // Store pre-calculate offsets
        pathOffsets = new int[l];
        for (i = 0; i < l; i++) {
            // These are tile-index offsets. For example, point x = 1, y = -1 gives -47. Path
            // arrays must be equally long, and move records at most one tile per point per step,
            // so l entries are enough.
            pathOffsets[i] = y[i] * 48 + x[i];
        }
        foundTiles = new int[l];
        hitTiles = new int[l];
    }

    /**
     * Reset the ball to the start position
     * and clear its collision state
     */
    public void resetBall() {
        game.overdrive = false;
        setPosition(91, 175);
        launch(1, 0, 1, 0);
        gravity = 11000;
        holdUntil = 0L;
        kicker = null;
        game.dirty = true;
        game.matchTime = 0L;
        foundCount = 0;
        hitCount = 0;
        collided = false;
        stuckCount = 0;
        ballVisible = true;
        game.tension = 0;
        update();
    }

    // Under gravity increase velocity
    // Detect wall collisions, adjust speed if the ball it refracted
    // Move the ball if necessary
    // Detect and handle collisions on each step
    public void update() {
        // The ball is held by an element until holdUntil
        if (holdUntil != 0L) {
            // A held ball is pinned to the kicker and skips gravity. On release, the kicker's tile
            // is put in hitTiles so the next step treats it as already touched and does not call
            // step() again.
            if (System.currentTimeMillis() >= holdUntil) {
                holdUntil = 0L;
                kicker.draw();
                ballVisible = true;
                if (kicker.state == 7) {
                    hitTiles[hitCount] = game.tiles[(posY >> 16) * 48 + (posX >> 16)];
                } else {
                    hitTiles[hitCount] = (kicker.type << 8);
                }
                hitCount++;
            } else {
                if (kicker.state == 7) {
                    ballVisible = false;
                }
                setPosition(kicker.posX + kicker.frameStep + 2, kicker.posY + kicker.phase + 2);
            }
            return;
        }
        if (!game.ballHeld) {
            velY += gravity;
        }
        if (posX > (92 << 15)) {
            posX = (92 << 15);
        }
        // Stop the ball on the plunger in the launch lane
        if (posX >= (89 << 15) && posY + velY > (175 + (game.offset >> 1)) << 15 && velY >= 0) {
            posY = (175 + (game.offset >> 1)) << 15;
            game.dirty = true;
            // Set the velX & velY
            velX = 0;
            if (velY > (1 << 15)) {
                velY = -(velY >> 2);
            } else {
                velY = 0;
            }
        }
        if (posY + velY >= (193 << 15)) {
            // Restart the ball, and decrement lives
            restart();
            if (game.lives <= 0) {
                return;
            }
        }
        if (pathLength > 0) {
            try {
                move();
            } catch (Exception e) {
                foundCount = 0;
            }
        }
        updateSpeed();
    }

    /**
     * Use the ball's y coordinate to scroll the table
     */
    private void updateSpeed() {
        // The scroll is continuous between the limits. For example, y = 100 gives 11 - 73 = -62,
        // and y = 168 gives -130.
        if (posY < (27 << 15)) {
            speed = 11;
        } else if (posY > (168 << 15)) {
            speed = -130;
        } else {
            speed = 11 - ((posY >> 15) - 27);
        }
    }

    /**
     * The bulk of the collision detection is happening here
     */
    private void move() {
        // Find the greatest absolute value
        int ax = velX, ay = velY;
        int max;
        if (ax < 0) {
            ax = -ax;
        }
        if (ay < 0) {
            ay = -ay;
        }
        max = (ay > ax) ? ay : ax;
        // Split the move into steps of about one pixel
        int steps = ((max + 16383) >> 15);
        if (steps == 0) {
            steps = 1;
        }
        // Setup the delta step
        int dx = velX / steps;
        // The division remainder is lost on each move.
        int dy = velY / steps;
        int i = 0, j, k; // Loop counter
        // Set when a goal tile was touched during this move
        int found = 0, t;

        while (steps-- != 0) {
            posX += dx;
            posY += dy;
            // Convert velocity to a direction
            int rebound = -1, xoffset;
            // Amount to increase speed by
            int reboundSpeed = 0;
            // rebound on held ball
            int held = -1;
            int nx = posX >> 16;
            int ny = posY >> 16;
            // We are finding the offset for each collidable tile
            int dest = ny * 48 + nx;
            for (i = 0; i < pathLength; i++) {
                xoffset = pathOffsets[i];
                if ((t = game.tiles[dest + xoffset]) == 0) {
                    continue;
                }
                // Store the attributes of the bumper
                int type = t & 0xff00;
                // Goal tiles are ignored while collided is set. It is set when the ball is
                // launched from a goal and cleared only after a whole move touches no goal tile,
                // so an overlapping ball is not relaunched.
                if ((type == 0x300 || type == 0x400) && !collided) {
                    // Goal
                    Goal g = type == 0x300 ? game.homeGoal : game.awayGoal;
                    k = pathDx[i];
                    found = 1;
                    int ng = g.hitTest(nx + k - g.offsetX, ny + pathDy[i] - g.offsetY);
                    // The high byte of the result is the strength and the low byte the angle. Mode
                    // 0 rebounds, other modes launch, and mode 1 launches at speed 1.
                    if ((ng >> 8) > 0) {
                        if (g.mode != 0) {
                            game.playSound(3);
                            GameCanvas.vibrate(64);
                            int vel = 16;
                            switch (g.level) {
                                case 1:
                                    vel = 16;
                                    break;
                                case 2:
                                    vel = 14;
                                    break;
                                case 3:
                                    vel = 11;
                                    break;
                            }
                            if (g.mode == 1) {
                                vel = 1;
                            }
                            // Launch the ball from the goal
                            launch(5, vel, 1, (ng & 0xff) + 64);
                            collided = true;
                        } else {
                            rebound = ng & 255;
                        }
                        reboundSpeed = ng >> 8;
                    }
                } else if (type == 0xfe00) {
                    // Hold ball
                    held = t & 0xff;
                } else {
                    j = 1;
                    // A sprite type is recorded once per step even if several outline points touch
                    // it.
                    for (int z = 0; z < foundCount; z++) {
                        if (type == (foundTiles[z] & 0xff00)) {
                            j = 0;
                        }
                    }
                    // j here is equals to 1 when no collision is detected
                    // aka, it is a new collision
                    if (xoffset != 0 && (type >> 8) != 0) {
                        int state = game.sprites[type >> 8].state;
                        if (state == 7 || state == 8) {
                            j = 0;
                        }
                    }
                    if (j != 0) {
                        foundTiles[foundCount] = t;
                        foundCount++;
                    }
                }
            }

            // When the ball is tableHeld, catch it!
            if (game.ballHeld) {
                if (held != -1) {
                    posX -= dx;
                    posY -= dy;
                    // The ball steps back, then moves one tile (1 << 16) in the direction given by
                    // the hold tile's low byte. Other values only step back.
                    switch ((held + 64) & 0xff) {
                        case 0xbf:
                            posX -= (1 << 16);
                            break;
                        case 0x3f:
                            posX += (1 << 16);
                            break;
                        case 0x7f:
                            posY += (1 << 16);
                            break;
                        case 0xff:
                            posY -= (1 << 16);
                            break;
                    }
                    stuckCount = 0;
                } else {
                    // More than 30 steps in a row without a hold tile release the ball.
                    stuckCount++;
                    if (stuckCount > 30) {
                        game.ballHeld = false;
                    }
                }
            }
            // Handle the tiles touched on this step
            if (reboundSpeed == 0) {
                for (i = 0; i < foundCount; i++) {
                    int w = foundTiles[i];
                    // The high byte selects the sprite
                    int state = w & 0xff00;
                    // A high byte of 0 is plain wall. Strength 180 keeps about 180/256 of the
                    // speed, as ri = MA * 180 >> 8.
                    if (state == 0) {
                        rebound = w & 255;
                        reboundSpeed = 180;
                        continue;
                    }
                    // Check to see if the object has been hit, and if it can be really hit
                    int bounce = 10;
                    j = 1;
                    // A sprite already touched on the previous step is not stepped again, so one
                    // contact calls step() once however long it lasts.
                    for (int z = 0; z < hitCount; z++) {
                        if (state == (hitTiles[z] & 0xff00)) {
                            j = 0;
                        }
                    }
                    // j is 1 when the sprite was not touched on the previous step
                    if (j != 0) {
                        if (!game.overdrive) {
                            bounce = game.sprites[state >> 8].step();
                            if (holdUntil != 0) {
                                // step() caught the ball, so the move loop ends here.
                                steps = 0;
                            }
                        } else {
                            // In overdrive, sprites are not stepped. States 7-9 let the ball pass,
                            // and others bounce at strength 10.
                            switch (game.sprites[state >> 8].state) {
                                case 7:
                                case 8:
                                case 9:
                                    bounce = 0;
                                    break;
                            }
                        }
                        if (bounce != 0) {
                            rebound = w & 255;
                            reboundSpeed = bounce;
                        }
                        continue;
                    } else if (hitCount < 2) {
                        // Sprite still touched from the previous step
                        switch ((game.sprites[state >> 8]).state) {
                            case 6:
                                rebound = w & 255;
                                reboundSpeed = 180;
                                break;
                            default:
                        }
                    }
                }
            }
            if (rebound != -1) {
                // Calculate the delta in velocity
                rebound += 192;
                int vx = game.cos(rebound), vy = game.sin(rebound);
                int normalX = vx, normalY = vy;
                // Unit velocity
                int A = velX;
                int B = velY;
                int MA = magnitude(A, B);
                // magnitude never returns 0, so these divisions cannot divide by zero.
                A /= MA;
                B /= MA;
                // Rebound is the cos of the angle between position and speed
                int o = (vx * A + vy * B) >> (15);
                // Only rebound when moving into the surface
                if (o > 0) {
                    posX -= dx;
                    posY -= dy;
                    // Take another step back
                    steps++;
                    // o is not a unit vector, it has some proportion to velocity cos
                    vx = normalX * o >> (14);
                    vy = normalY * o >> (14);
                    // The amount we should rebound by
                    int ri = (MA * reboundSpeed) >> (8);
                    // ri here is relative to the speed of the ball
                    velX = (A - vx) * ri;
                    velY = (B - vy) * ri;
                    // This is the algorithm to travel back on the normal path
                    int D = magnitude(dx, dy);
                    int dxu = dx / D;
                    int dyu = dy / D;
                    dx = (dxu - vx) * D;
                    dy = (dyu - vy) * D;
                }
            }
            // This step's tiles become the "previous step" set for the next comparison.
            hitCount = foundCount;
            System.arraycopy(foundTiles, 0, hitTiles, 0, hitCount);
            foundCount = 0;
        }
        if (found == 0) {
            collided = false;
        }
    }

    // Kick the ball upwards (signalled by callign this with -1)
    // Or sideways -ve - left, +ve right
    public void kick(int dx) {
        if (!game.ballHeld) {
            if (dx == -1) {
                // 5 << 15 is 5 px per update upward.
                velY -= (5 << (8 + 7));
            } else {
                // A positive dx lowers velX, and every sideways kick also pushes up by half as
                // much. For example, dx = 2 subtracts 2 px from velX and 1 px from velY.
                velX -= (dx << 15);
                velY -= (dx << 14);
            }
        }
    }

    public void holdBy(int frames, TableElement element) {
        // hold for the given number of frames
        holdUntil = System.currentTimeMillis() + frames * 50;
        // While the ball is being held wrap it to that element
        kicker = element;
        setPosition(element.posX + element.frameStep + 2, element.posY + element.phase + 2);
    }

    // set position fully
    // convert x and y down using fixedpoint
    public void setPosition(int x, int y) {
        posX = x << 15;
        posY = y << 15;
    }

    // velType:
    // 1 = constant
    // 2 = current speed + extra
    // 3 = random strength
    // 4 = percentage of current speed
    // 5 = at least the extra speed
    // 6 = current speed
    // angType:
    // 3 = random angle
    // 6 = keep the current direction
    public void launch(int velType, int velExtra, int angType, int angExtra) {
        // Speed I would like to launch the ball at
        int t;
        switch (velType) {
            case 0:
                break;
            case 1:
                // extra = constant speed
                velExtra <<= 8;
                break;
            case 2:
                velExtra = (velExtra << 8) + magnitude(velX, velY);
                break;
            case 3:
                // 0 to 255
                velExtra = (int) (System.currentTimeMillis() & 255) << 8;
                break;
            case 4:
                // set the velocity to a percentage
                velExtra = magnitude(velX, velY) * velExtra / 100;
                break;
            case 5:
                // make sure the ball has a minimum velocity
                velExtra <<= 8;
                if ((t = magnitude(velX, velY)) > velExtra) {
                    velExtra = t;
                }
                break;
            case 6:
                velExtra = magnitude(velX, velY);
                break;
        }

        switch (angType) {
            case 3:
                angExtra = (int) (System.currentTimeMillis() & 255);
                break;
        }
        // Calculate the speed and angle
        if ((angExtra = angExtra & 255) < 0) {
            angExtra += 256;
        }
        // Every launch speed is scaled by 225/256.
        int velocity = (((velExtra) * 225) >> (8));

        // magnitude is never 0, so t cannot be zero here.
        if (angType == 6) {
            // Scale the speed in the general direction
            t = magnitude(velX, velY);
            velX = velX * velocity / t;
            velY = velY * velocity / t;
            return;
        }
        if (angExtra == 128 || angExtra == 64) {
            angExtra--;
        }
        if (angExtra == 251 || angExtra == 5) {
            angExtra--;
        }
        if (angExtra == 252 || angExtra == 6) {
            angExtra++;
        }
        velX = (velocity * (game.cos(angExtra))) >> 8;
        velY = (velocity * (game.sin(angExtra))) >> 8;
    }

    // Fixed-point length of the vector (x, y), never 0
    private int magnitude(long x, long y) {
        int s = 0;
        // While n is too large, it is divided by 4 and s counts the halvings of the root, which
        // are undone afterwards. The result is at least 1 so callers can divide by it.
        long n = ((x * x) + (y * y)) >> 15;
        while (n >= 65536) {
            n >>= 2;
            s++;
        }
        int root = 0, i = 32768, c = 15, j;
        do {
            if (n >= (j = ((root << 1) + i) << c--)) {
                root += i;
                n -= j;
            }
        } while ((i >>= 1) != 0);
        int result;
        if ((result = (1 << s) * root) == 0) {
            result = 1;
        }
        return result;
    }

    public int getX() {
        // Convert and return the x coord to screen coordinates
        return (posX >> 15);
    }

    public int getY() {
        // Convert and return y coord to screen coordinates
        return (posY >> 15);
    }

    // Restart the ball
    public void restart() {
        game.playSound(1);
        // Clear pending events and reset the table elements
        game.events.next = null;
        TableElement e = game.objects;
        while (e != null) {
            e.reset();
            e = e.next;
        }
        game.screen.lastMessageTime = 0L;
        game.showMessage(12);
        // A drain costs a life only when the score is above 0. The combo bonus and game.script run
        // only outside overdrive.
        if (game.score > 0) {
            if (!game.overdrive) {
                GameCanvas.vibrate(220);
                if (game.combo > 0) {
                    game.addScore(game.combo * 500);
                    game.scheduleEvent(game.script, null, null);
                }
            }
            game.lives--;
            if (game.lives <= 0) {
                // When the game ends, resetBall is skipped and update returns early because lives
                // are 0.
                game.endGame();
                return;
            }
        }
        resetBall();
    }
}
