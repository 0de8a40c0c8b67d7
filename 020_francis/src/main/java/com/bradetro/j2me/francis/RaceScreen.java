/*
 * Runs one race on a canvas: it loads the track map and car sprites, builds the player's car and
 * an optional opponent, steps both cars each frame and draws the map, cars and HUD. The integer
 * state drives the flow: 0 while loading, 1 and 2 for opening timers, 6 for a camera pan along the
 * track, 7 to skip that pan in continue mode, 3 for the countdown, 4 for racing and 5 for the
 * finishing wipe. run advances the current state and then redraws; while racing, updateStanding
 * steps the cars in 30 ms slices through advanceCar, which resolves wall and car hits with
 * solveImpulse and records lap times. loadTrack must run before setupRace, which needs the Track
 * it builds, and loadCarImages must fill the sprites and size tables before cars are drawn or
 * collide. The scratch vectors and the Vec3.pool slots are shared by the collision methods, so
 * those methods must not run at the same time.
 */
package com.bradetro.j2me.francis;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.thomas.TrackMap;
import com.bradetro.j2me.ui.GameCanvas;
import com.bradetro.j2me.ui.TimerTicker;
import com.bradetro.j2me.util.Vec3;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends GameCanvas implements Runnable {

    public FrancisMidlet midlet;
    
    public Track track;
    
    /**
     * Cars in drawing order: index 0 is the current player's car and index 1 the opponent, if any;
     * paintCar uses the same index into images.
     */
    public Car[] activeCars;    
    public Car player;    
    public Car opponent;
    /**
     * Two slots so that, in continue mode, each player has a car; currentCar picks the slot in
     * play and toggles between 0 and 1 when a run ends.
     */
    public Car[] cars = new Car[2];
    public int currentCar;
    
    /**
     * 0 means no opponent, 1 an AI-driven opponent, 2 a ghost opponent that only plays back
     * recorded data.
     */
    public int mode;   
    public TrackMap physics;
    
    /**
     * Colour list per level, assigned to the map's tileColors in loadTrack using the level after
     * the 8x8 shift.
     */
    public static final int[][] palettes = {
        {15633152, 16751625}, 
        {12000335, 15415888},
        {15581063, 15584159, 16772039, 16046772},
        {13734204, 9721873},
        {14937495, 9351756}, 
        {12978688, 14961920},
        {8821248, 13920, 18560, 10926592}};   
    
    /**
     * aiType given to the AI opponent in mode 1, indexed by level.
     */
    public static final byte[] trackTypes = {0, 1, 2, 1, 1, 1, 1};  
    /**
     * Per level, three upgrade values for slots 0, 1 and 2 of the AI opponent; a value of 1 or
     * less leaves that slot at its default.
     */
    public static final byte[][] upgradeLevels = {{3,3,3},{3,2,2},{3,2,2},{4,2,3},{3,3,3},{4,3,3},{4,2,3}};
    
    public int loadProgress;
    /**
     * Level passed to setupRace, kept so that continue mode can start the same level again for the
     * second player.
     */
    public int startPosition;
    
    /**
     * Milliseconds left in the current state's phase; each state decrements it by the frame delta
     * and acts when it falls to zero or below.
     */
    public int stateTimer;
    public int state;  

    public int selectedTrack;
    
    public TimerTicker ticker;

    public Image[][] images;
    
    public String banner;
    /**
     * Index into messages of the banner being shown; it counts down to 0, and reaching 0 ends the
     * countdown.
     */
    public int countdownIndex;
    
    /**
     * slideOffset shifts banners left and sets the width of the finish wipe; fadeColor holds an
     * alpha in its top byte, and paint draws the lap split only while it is non-zero.
     */
    public int slideOffset, fadeColor;
    /**
     * frameTime is the clock reading at the start of the current frame, frameDelta the
     * milliseconds since the previous frame, and lastSwapTime when a position-change sound last
     * played.
     */
    public long frameTime, frameDelta, lastSwapTime;

    public int hudOffset;

    /**
     * Milliseconds left for the lap split display; set to 3000 on a lap and run down by tickFlash.
     */
    public int flashTimer;
    
    /**
     * pausePending defers a pause asked for in states 0 or 1; launchReady and boostReady record
     * the first accelerate press in the countdown, and only the press made on the second-to-last
     * banner gives boostReady.
     */
    public boolean pausePending, launchReady, boostReady;
    
    /**
     * Countdown banners, shown from the last entry down to index 0; it must be set and non-empty
     * before startCountdown.
     */
    public static String[] messages; 

    /**
     * Clock reading when the game was paused, or 0 if no pause is open; resumeTiming adds the gap
     * to each car's pausedTime.
     */
    private long pausedAt;

    /**
     * Step counter for the camera pan in state 6; it is static and counts half tiles, so each tile
     * stays in focus for two frames.
     */
    static int pathIndex = 0;
    
    public Vec3 scratchVec1;
    public Vec3 scratchVec2;
    public Vec3 scratchVec3;
    public Vec3 scratchVec4;

    /**
     * Reads the shared Track and Vec3 tables from one resource, in that order, and closes it
     * before any race is set up.
     */
    public RaceScreen(FrancisMidlet midlet) {
        super(midlet);
        new Vec3();
        this.midlet = midlet;
        scratchVec1 = new Vec3();
        scratchVec2 = new Vec3();
        scratchVec3 = new Vec3();
        scratchVec4 = new Vec3();
        
        BlockReader reader = new BlockReader("/res/j");
        
        Track.loadTables(reader);
        Vec3.loadTables(reader);
        reader.close();
        
        System.gc();
    }

    // === INITIALIZATION ===
    
    public final void setupRace(int mode, int level, byte[] opponentUpgrades) {
        // Builds the current player's car and, for a non-zero mode, the opponent, then picks how
        // the opponent moves; track must already exist from loadTrack.
        this.mode = mode;
        this.startPosition = level;
        
        cars[currentCar] = new Car(track, this);
        cars[currentCar].recording = true;
        player = cars[currentCar];
        track.addKart(cars[currentCar]);
        cars[currentCar].heading = cars[currentCar].startHeading;
        
        // The array's three entries are applied to the current player's car, each only when it is
        // at least 2, in the slot order 2, 0, 1.
        if (opponentUpgrades[2] >= 2)
            cars[currentCar].setUpgrade(2, opponentUpgrades[2]);

        if (opponentUpgrades[0] >= 2)
            cars[currentCar].setUpgrade(0, opponentUpgrades[0]);

        if (opponentUpgrades[1] >= 2)
            cars[currentCar].setUpgrade(1, opponentUpgrades[1]);
        
        if (this.mode != 0) {
            opponent = new Car(track, this);
            // The opponent starts on the other lane until setOpponentData places it again on the forward one.
            opponent.side = false;            
            track.addKart(opponent);
            opponent.heading = opponent.startHeading;
            activeCars = (new Car[]{cars[currentCar], opponent});
        } else {
            activeCars = (new Car[]{cars[currentCar]});
            opponent = null;
        }
        
        // In mode 1, level indexes the seven-row tables, so it must be 0 to 6.
        if (mode == 1) {
            opponent.autoDrive = true;
            opponent.aiType = trackTypes[level];
            if (upgradeLevels[level][0] > 1) opponent.setUpgrade(0, upgradeLevels[level][0]);
            if (upgradeLevels[level][1] > 1) opponent.setUpgrade(1, upgradeLevels[level][1]);
            if (upgradeLevels[level][2] > 1) opponent.setUpgrade(2, upgradeLevels[level][2]);
        } else {
            // Every mode except 1 records the player's run; mode 2 also turns the opponent into a
            // ghost.
            if (mode == 2) opponent.ghost = true;
            cars[currentCar].startRecording();
        }
    }
    
    /**
     * Moves the opponent to the other lane, registers it on the track again, resets its heading
     * and loads its playback; it needs a non-null opponent, so setupRace must have run with a
     * non-zero mode.
     */
    public final void setOpponentData(byte[] opponentData) {
        opponent.side = true;
        track.addKart(opponent);
        opponent.heading = opponent.startHeading;
        opponent.loadGhost(opponentData);
    }
    
    // === ANIMATION TICKER ===
    
    public final synchronized void startTicker() {
        // Any running ticker is stopped first so that two tickers never drive the same screen; the
        // new one uses a 70 ms period.
        stopTicker();
        ticker = new TimerTicker(this, 70);
        skipHideNotify = false;
        
        // Clears all three input flags so that a key still held when the game paused does not stay
        // pressed after resuming.
        if (cars[currentCar] != null && cars[currentCar].keys != null) {
            cars[currentCar].keys[0] = false;
            cars[currentCar].keys[1] = false;
            cars[currentCar].keys[2] = false;
        }
    }

    public final synchronized void stopTicker() {
        if (ticker != null) {
            ticker.stop();
            ticker = null;
        }
    }
    
    // === GAME LOOP ===
    
    private void beginFrame() {        
        // Restarts both cars' clocks from the same instant; run calls this when the opening banner
        // of the race clears.
        long now = System.currentTimeMillis();
        frameTime = now;
        cars[currentCar].resetClock(now);
        if (opponent != null) opponent.resetClock(now);
    }
    
    private void resumeTiming() {        
        // Moves lapStartTime forward by the time since the last frame, so a pause does not count
        // toward the lap: with frameTime 10000 and now 13000 the start moves 3000 ms later.
        cars[currentCar].lapStartTime -= frameTime - System.currentTimeMillis();
        if (opponent != null) opponent.lapStartTime -= frameTime - System.currentTimeMillis();
        
        // Only a pause opened by pauseGame sets pausedAt; its length goes into each car's
        // pausedTime and pausedAt goes back to 0 so it is counted once.
        if (pausedAt != 0) {
            long paused = System.currentTimeMillis() - pausedAt;
            pausedAt = 0;
            cars[currentCar].pausedTime += paused;
            if (opponent != null) opponent.pausedTime += paused;
        }
        
        // Resetting frameTime keeps the next run from seeing the whole pause as one frame delta.
        frameTime = System.currentTimeMillis();
    }
    
    public final void pauseGame() {        
        // Only states 2, 3 and 4 can pause at once; states 0 and 1 set pausePending, and states 5,
        // 6 and 7 ignore the request.
        if (state == 4 || state == 3 || state == 2) {
            stopTicker();
            releaseImages();
            pausedAt = System.currentTimeMillis();
            // Showing the menu hides this canvas; the flag makes the next hideNotify return
            // without calling pauseGame again.
            skipHideNotify = true;
            midlet.showMainMenu();
        } else if (state == 0 || state == 1) {
            pausePending = true;
        }
    }
    
    public boolean skipHideNotify;
    
    /**
     * Losing the screen pauses the game unless the hide was expected, in which case the flag is
     * used up once.
     */
    public final void hideNotify() {
        if (skipHideNotify) {
            skipHideNotify = false;
            return;
        }
        pauseGame();
    }

    public final void showNotify() {}
    
    public final void run() {
        // Nothing runs until setupRace and loadTrack have built the cars and track.
        if (cars == null || track == null) return;
        
        try {
            // While a pause is pending, only state 1 keeps its timer running; the other states
            // skip their update and just redraw until a key press clears the flag.
            if (!pausePending || state == 1) {
                long now = System.currentTimeMillis();
                frameDelta = now - frameTime;
                frameTime = now;

                if (state == 1) {
                    // Capping the step at 100 ms means a long stall only takes 100 ms off the
                    // timer.
                    stateTimer -= (frameDelta > 100 ? 100 : frameDelta);
                    
                    if (stateTimer >= 0) {
                        // The offset grows from 0 to 50 as the timer runs from 1000 to 0; at 500
                        // ms left it is 50 * 500 / 1000 = 25.
                        slideOffset = 50 * (1000 - stateTimer) / 1000;
                        requestRepaint(); flushRepaints();
                        // Returning here skips the camera and map redraw for this frame.
                        return;
                    }
                    
                    state = 2;
                    stateTimer = 2000;
                    // A pause requested during loading is carried out now, since state 2 is one
                    // that pauseGame acts on.
                    if (pausePending) {
                        pausePending = false;
                        pauseGame();
                    }
                }
                
                if (state == 6) {
                    // pan the camera along the track segments, then start the countdown
                    int idx = (pathIndex / 2);
                    
                    // idx runs over the length of tileTypes but reads tilePositions, so both
                    // arrays must hold one entry per tile.
                    if (idx < track.tileTypes.length) {
                        // Each position byte packs the tile column in its high nibble and the row
                        // in its low nibble; 0x35 gives column 3, row 5 and a focus of (280, 440),
                        // the centre of an 80-unit tile.
                        int tileX = (track.tilePositions[idx] & 240) >> 4;
                        int tileY = (track.tilePositions[idx] & 15);
                        physics.setFocus(80 * tileX + 40, 80 * tileY + 40);
                        pathIndex++;
                    } else {
                        // pathIndex is static, so it is reset here to start the next race's pan
                        // from the first tile.
                        pathIndex = 0;
                        startCountdown();
                    }
                }
                
                if (state == 4) {
                    // racing state
                    if (banner != null || cars[currentCar].autoDrive) {
                        stateTimer -= (frameDelta > 100 ? 100 : frameDelta);
                        
                        // The boost forced at the start ends once less than 500 ms of the banner
                        // remain.
                        if (banner != null && stateTimer - 500 < 0)
                            boostReady = false;
                        
                        if (stateTimer < 0) {
                            // The opening banner clears and both car clocks restart; otherwise the
                            // post-finish delay has run out and the finish wipe starts.
                            if (banner != null) {
                                banner = null;
                                beginFrame();
                            } else {
                                flashTimer = 0;
                                state = 5;
                                stateTimer = 1500;
                                slideOffset = 0;
                            }
                        }
                    }
                    
                    // 65536 is 1.0 in 16.16 fixed point.
                    if (boostReady) cars[currentCar].boost = 65536;
                    
                    tickFlash((int)frameDelta);
                    System.currentTimeMillis();
                    updateStanding((int)frameDelta);
                    
                    if (flashTimer > 0) {
                        // For the first 600 ms the split blinks: the quotient flashTimer / 250
                        // switches parity every 250 ms, so at 2900 (11, odd) it shows and at 2700
                        // (10, even) fadeColor 0 hides it.
                        if (flashTimer > 2400 && (flashTimer / 250) % 2 == 0) {
                            fadeColor = 0;
                        } else {
                            fadeColor = 0xFF000000;
                        }
                        
                        // Over the last 1500 ms the alpha falls linearly; at 750 ms left it is 255
                        // * 750 / 1500 = 127.
                        if (flashTimer < 1500) {
                            int alpha = 255 * flashTimer / 1500;
                            alpha = alpha < 0 ? 0 : alpha;
                            fadeColor = alpha << 24;
                        }
                    }
                } else if (state == 3) {
                    // countdown state
                    stateTimer -= frameDelta;
                    
                    if (stateTimer > 500) {
                        // The banner slides from 79 at 1000 ms to 0 at 500 ms, matching the 79 set
                        // by showCountdownBanner; at 750 ms it is 158 * 250 / 1000 = 39.
                        slideOffset = 158 * (stateTimer - 500) / 1000;
                        slideOffset = slideOffset < 0 ? 0 : slideOffset;
                    } else {
                        slideOffset = 0;
                        // In the last 500 ms the banner stays put and its alpha fades from 255 to
                        // 0.
                        int alpha = 255 * stateTimer / 500;
                        alpha = alpha < 0 ? 0 : alpha;
                        fadeColor = alpha << 24;
                    }
                    
                    // Only the first accelerate press of the countdown counts: on the
                    // second-to-last banner it earns the boost, and on any other banner it sets
                    // launchReady, which rules the boost out.
                    if (!boostReady && !launchReady) {
                        if (countdownIndex == 1) {
                            if (cars[currentCar].keys[0])
                                boostReady = true;
                        } else {
                            if (cars[currentCar].keys[0])
                                launchReady = true;
                        }
                    }
                    
                    // Each banner lasts 1000 ms; when it runs out the next one appears, and once
                    // index 0 is shown both cars' lap clocks start at the same reading and racing
                    // begins.
                    if (stateTimer <= 0) {
                        countdownIndex--;
                        showCountdownBanner();
                        
                        if (countdownIndex <= 0) {
                            cars[currentCar].lapStartTime = System.currentTimeMillis();
                            if (opponent != null) opponent.lapStartTime = cars[currentCar].lapStartTime;
                            slideOffset = 0;
                            state = 4;
                            if (boostReady) {
                            }
                        }
                    }
                } else if (state == 2) {
                    stateTimer -= frameDelta;
                    // The 2000 ms timer is scaled to 0 to 15 and placed in bits 12 to 15; at 1000
                    // ms left that is 7, giving 0x7000.
                    int alpha = 15 * stateTimer / 2000;
                    alpha = alpha < 0 ? 0 : alpha;
                    fadeColor = 0 | (alpha << 12);
                    
                    if (stateTimer <= 0) {
                        // Continue mode skips the track pan and goes through state 7 straight to
                        // the countdown.
                        if (!midlet.continueMode) {
                            state = 6;
                        } else {
                            state = 7;
                        }
                    }
                } else if (state == 7) {
                    startCountdown();
                } else if (state == 5) {
                    stateTimer -= frameDelta;
                    if (stateTimer <= 0) {
                        if (midlet.continueMode) {
                            // Incrementing and masking with 1 toggles 0 to 1 and 1 to 0; landing
                            // on 0 means both players have raced, so the results are shown.
                            currentCar++;
                            currentCar &= 1;
                            
                            System.out.println("current car = " + currentCar);
                            
                            FrancisMidlet.lastLevel = currentCar;
                            
                            if (currentCar == 0) {
                                finishRace();
                            } else {
                                midlet.startLevel(startPosition, 0, midlet.isHardMode);
                                startCountdown();
                            }
                        } else {
                            finishRace();
                        }
                    } else {
                        // The wipe widens from 0 to 266 over 1500 ms; at 750 ms left it is 266 -
                        // 133 = 133.
                        slideOffset = 266 - (266 * stateTimer / 1500);
                    }
                }
            }

            // State 6 sets the camera focus itself during the pan, so the car-following camera is
            // left out there.
            if (state != 6) updateCamera();
            boolean changed = physics.shiftBuffer();
            physics.redraw(changed);
            requestRepaint(); flushRepaints();
            
            try 
            {
                // Sleeping 100 ms here holds the calling thread after every frame, on top of the
                // ticker's period.
                Thread.sleep(100);
            } 
            catch (InterruptedException e) {}
            
        } catch (Exception e) {
            // An exception in a frame is printed and the method returns normally.
            e.printStackTrace();
        }
        
    }
    
    public final void updateCamera() {
        // During the finish wipe the camera stays where it is.
        if (state == 5) return;
        
        if (player != null) {            
            if (player.state == 0) player.snapToTrack();
            
            // The focus is the car's position plus its look-ahead, converted to map units.
            int cx = Track.toUnits(player.posX + player.lookAheadX);
            int cy = Track.toUnits(player.posY + player.lookAheadY);
            int driftX = 0, driftY = 0;
            
            if (player.state == 0) {                 
                // The division runs before the multiply, so each drift component is a multiple of
                // 30: a velocity component of 300000 gives -30 * 1 = -30, anything below 250000 in
                // size gives 0, and the clamp limits it to ±30.
                driftX = -30 * (player.velocity.xComp / 250000);
                driftY = -30 * (player.velocity.yComp / 250000);
                
                driftX = driftX > 30 ? 30 : driftX;
                driftX = driftX < -30 ? -30 : driftX;
                
                driftY = driftY > 30 ? 30 : driftY;
                driftY = driftY < -30 ? -30 : driftY;
            }
            
            physics.setFocus(cx, cy);
            physics.updateCamera(driftX, driftY);
        }
    }
    
    public final void updateStanding(int dt) {
        // After finishing, the player's car is driven by the AI toward the opponent.
        if (cars[currentCar].autoDrive) {
            cars[currentCar].driveAi(dt, opponent);
        }
        
        cars[currentCar].update(dt);
        // An AI opponent is steered and updated here, while a ghost only plays back its recording;
        // any other opponent gets no update here.
        if (opponent != null) {            
            if (opponent.autoDrive) {
                opponent.driveAi(dt, cars[currentCar]);                
                opponent.update(dt);
            } else if (opponent.ghost) {
                opponent.playGhost(dt);
            }
        }

        // 1 means the player is behind the opponent in mode 1: fewer laps, then a lower segment,
        // then a smaller position on the same lane.
        int oldPositions = 0;
        if (mode == 1) {            
            if (cars[currentCar].laps < opponent.laps) {
                oldPositions = 1;
            } else if (cars[currentCar].laps == opponent.laps) {
                if (cars[currentCar].segIndex < opponent.segIndex) {
                    oldPositions = 1;
                } else if (cars[currentCar].segIndex == opponent.segIndex) {
                    if (cars[currentCar].side == opponent.side) {
                        if (cars[currentCar].position < opponent.position) {
                            oldPositions = 1;
                        }
                    } else {
                        // On different lanes the positions are divided by each lane's tile length,
                        // scaled by 4096; position 2000 of 8000 gives 1024 against 3000 of 9000
                        // giving 1365, so the player is behind.
                        int len = track.getTileSpeed(cars[currentCar].segIndex, cars[currentCar].side);
                        int len2 = track.getTileSpeed(opponent.segIndex, opponent.side);
                        if (((cars[currentCar].position << 12) / len) < ((opponent.position << 12) / len2)) {
                            oldPositions = 1;
                        }
                    }
                }
            }
        }
        
        // The frame is split into 30 ms physics steps with the remainder as a last short step: 70
        // ms runs 30, 30 and 10, and 20 ms runs a single 20 ms step. In every step the player
        // moves before the opponent.
        for (int i = 30; i <= dt; i += 30) {            
            advanceCar(cars[currentCar], opponent, 30);
            if (opponent != null) {                
                advanceCar(opponent, cars[currentCar], 30);
            }
        }
        
        int remainder = dt % 30;
        if (remainder != 0) {
            advanceCar(cars[currentCar], opponent, remainder);
            if (opponent != null) {
                advanceCar(opponent, cars[currentCar], remainder);
            }
        }

        // This ranking must match the one computed before the steps, since the two results are
        // compared to detect a change of place.
        int newPositions = 0;        
        if (mode == 1) {            
            if (cars[currentCar].laps < opponent.laps) {
                newPositions = 1;
            } else if (cars[currentCar].laps == opponent.laps) {
                if (cars[currentCar].segIndex < opponent.segIndex) {
                    newPositions = 1;
                } else if (cars[currentCar].segIndex == opponent.segIndex) {
                    if (cars[currentCar].side == opponent.side) {
                        if (cars[currentCar].position < opponent.position) {
                            newPositions = 1;                        }
                    } else {
                        int len = track.getTileSpeed(cars[currentCar].segIndex, cars[currentCar].side);
                        int len2 = track.getTileSpeed(opponent.segIndex, opponent.side);
                        if (((cars[currentCar].position << 12) / len) < ((opponent.position << 12) / len2)) {
                            newPositions = 1;
                        }
                    }
                }
            }
        }
        
        // handle position swapping
        if (newPositions != oldPositions) {
            // A change only plays a sound once more than 1000 ms have passed since the last one
            // and no banner is up; sound 4 means the player moved ahead and 5 that they fell
            // behind.
            long timeDiff = frameTime - lastSwapTime;            
            if (timeDiff > 1000 && banner == null) {
                if (newPositions < oldPositions) {
                    playSound(4);
                } else if (newPositions > oldPositions) {
                    playSound(5);
                }
                lastSwapTime = frameTime;
            }
        }
    }
    
    /**
     * Moves one car for one step, resolves its collisions and handles a completed lap; it returns
     * whether the car hit a wall or the other car.
     */
    public final boolean advanceCar(Car car, Car opponent, int dt) {
        boolean collided = false;

        int oldGridX = Track.toUnits(car.posX);
        int oldGridY = Track.toUnits(car.posY);
        int oldFrame = car.frame;
        int oldTransform = car.transform;

        car.move(dt, track);
        car.updateSprite();

        // Collisions are only tested when the car's map unit, sprite frame or transform changed
        // during the step.
        if (oldGridX != Track.toUnits(car.posX)
                || oldGridY != Track.toUnits(car.posY)
                || oldFrame != car.frame
                || oldTransform != car.transform) {
            
            // Ghost cars never collide, and a car racing a ghost is only tested against walls.
            if (!car.ghost) {                
                if (opponent != null && opponent.ghost) {
                    collided = handleCollision(car, null);
                } else {
                    collided = handleCollision(car, opponent);
                }
            }
        }

        boolean playerFinished = false;
        
        // lastLap trails laps by one when a lap has just been completed; elapsed is measured to
        // the start of the frame, not of the step.
        if (car.laps > car.lastLap) {
            int elapsed = (int)(frameTime - car.lapStartTime);
            car.lapStartTime = frameTime;           
            car.lastLap = car.laps;
            
            if (!car.ghost) {
                car.lapTimes[car.laps - 1] = elapsed;
                car.recordEvent(3);
                
                // check for race completion (5 laps)
                if (car.laps >= 5) {                    
                    if (car == cars[currentCar]) {
                        playerFinished = true;
                        beginRacing();
                    } else if (cars[currentCar].laps < 5) {
                        car.lastLap = Integer.MAX_VALUE;
                        return collided;
                    }
                }
            }
            
            if (car == cars[currentCar]) {
                playSound(8);
            }

            int lapTime = -1;
            // A split is shown in mode 1 once the opponent has reached at least the same lap
            // count, so both lap arrays hold car.laps entries, and in mode 2 on each of the
            // player's laps.
            if (opponent != null 
                    && ((mode == 1 && opponent.laps >= car.laps) 
                            || (mode == 2 && car == cars[currentCar]))) {                
                
                flashTimer = 3000;                
                int p1Total = 0, p2Total = 0;
                
                // Totals cover laps 0 to car.laps - 1 for both cars, so opponent.lapTimes must
                // already hold that many entries.
                for (int i = 0; i < car.laps; i++) {
                    p1Total += car.lapTimes[i];
                    p2Total += opponent.lapTimes[i];
                }
                
                lapTime = Math.abs(p1Total - p2Total);                
                // '+' means the player's total is higher, whether the player is car or the
                // opponent argument; paint draws '+' red, '-' green and ' ' blue.
                if ((car == cars[currentCar] && p1Total > p2Total)
                        || (opponent == cars[currentCar] && p1Total < p2Total)) {
                    timeText[0] = '+';
                } else {
                    timeText[0] = '-';
                }
            } else if (mode == 0 && car == cars[currentCar]) {
                
                flashTimer = 3000;
                
                if (playerFinished) {
                    lapTime = 0;
                    for (int i = 0; i < car.laps; i++) {
                        lapTime += car.lapTimes[i];
                    }
                } else {
                    lapTime = car.lapTimes[car.laps - 1];
                }
                timeText[0] = ' ';
            }
            
            if (lapTime != -1) {
                // Digits are written into mm:ss.mmm; 83456 ms gives 01:23.456, and only two minute
                // digits exist, so times must stay under 100 minutes.
                int mins = lapTime / 60000;
                int secs = (lapTime % 60000) / 1000;
                int ms = lapTime % 1000;                
                timeText[1] = (char)('0' + mins / 10);
                timeText[2] = (char)('0' + mins % 10);
                timeText[4] = (char)('0' + secs / 10);
                timeText[5] = (char)('0' + secs % 10);
                timeText[7] = (char)('0' + ms / 100);
                timeText[8] = (char)('0' + (ms % 100) / 10);
                timeText[9] = (char)('0' + ms % 10);
            }
        }
        
        return collided;
    }    
    
    public final void tickFlash(int dt) {
        if (flashTimer > 0)
            flashTimer -= dt;
    }
    
    /**
     * Enters the countdown from the last message; resetting frameTime stops the time spent panning
     * from counting as the first countdown frame.
     */
    public final void startCountdown() {
        state = 3;
        stateTimer = 1000;
        countdownIndex = messages.length - 1;
        banner = messages[countdownIndex];        
        flashTimer = 0;
        frameTime = System.currentTimeMillis();

        launchReady = false;
        boostReady = false;
        slideOffset = 256;
        
        showCountdownBanner();
    }
    
    public final void showCountdownBanner() {
        // Each banner plays sound 6, the last one (index 0) sound 7, and gets a fresh 1000 ms, a
        // full slide of 79 and an opaque fade.
        banner = messages[countdownIndex];        
        if (countdownIndex == 0) {            
            playSound(7);
        } else {
            playSound(6);
        }        
        stateTimer = 1000;
        slideOffset = 79;
        fadeColor = 0xFF000000;
    }
    
    /**
     * Called when the player completes the fifth lap: auto-drive takes over, recording stops, and
     * 750 ms later run starts the finish wipe.
     */
    public final void beginRacing() {
        cars[currentCar].autoDrive = true;
        cars[currentCar].recording = false;
        stateTimer = 750;
    }

    public final void finishRace() {
        // Set so that leaving the screen for the results does not trigger a pause.
        skipHideNotify = true;
        
        boolean won = false;
        // A win is only possible in mode 1 and means the opponent was not marked as finishing
        // first; the other modes always report false.
        if (mode == 1) {
            won = opponent.lastLap != Integer.MAX_VALUE;
        }
        
        stopTicker();
        releaseImages();
        midlet.showLevelResult(won);
    }

    // === COLLISION DETECTION ===
    
    public final boolean checkRivalCollision(Car car) {
        // Tests the player's car against the opponent, or the opponent against the player, first
        // by bounding boxes and then by collision masks, without recording a contact point.
        boolean hit = false;
        
        int carOffX = car.offsetX;
        int carOffY = car.offsetY;
        int carX = Track.toUnits(car.posX) - carOffX;
        int carY = Track.toUnits(car.posY) - carOffY;
        
        byte carW = Car.spriteWidths[car.frame];
        byte carH = Car.spriteHeights[car.frame];
        byte testW = carW;
        byte testH = carH;
        
        // A transform with bit 0 set draws the sprite turned a quarter, so the box uses the height
        // as width and the width as height.
        if ((car.transform & 3) == 3 || (car.transform & 1) == 1) {            
            testW = carH;
            testH = carW;
        }
        
        Car target = null;
        
        if (car == cars[currentCar] && opponent != null) {
            target = opponent;
        } else if (car == opponent) {
            target = cars[currentCar];
        }
        
        if (target != null) {
            // Ghosts never collide.
            if (!car.ghost && !target.ghost) {
                int targetOffX = target.offsetX;
                int targetOffY = target.offsetY;
                int targetX = Track.toUnits(target.posX) - targetOffX;
                int targetY = Track.toUnits(target.posY) - targetOffY;
                
                byte targetW = Car.spriteWidths[target.frame];
                byte targetH = Car.spriteHeights[target.frame];
                byte targetTestW = targetW;
                byte targetTestH = targetH;
                
                if ((target.transform & 3) == 3 || (target.transform & 1) == 1) {                    
                    targetTestW = targetH;
                    targetTestH = targetW;
                }
                
                if (rectsOverlap(carX, carY, testW, testH, targetX, targetY, targetTestW, targetTestH)) {                    
                    hit = TrackMap.overlapCells(carX, carY, carW, carH, RaceScreen.collisionMasks[car.frame],
                            car.transform, 1, targetX, targetY, targetW, targetH, RaceScreen.collisionMasks[target.frame],
                            target.transform, -1, null, null);
                }
            }
        }
        
        return hit;
    }
    
    public final boolean handleCollision(Car car, Car opponent) {
        // Tests the car against the walls and, with no wall hit, against the opponent; a wall hit
        // pushes the car off along the wall's normal.
        boolean hit = false;
        
        int offX = car.offsetX;
        int offY = car.offsetY;
        int x = Track.toUnits(car.posX) - offX;
        int y = Track.toUnits(car.posY) - offY;
        
        byte imgW = Car.spriteWidths[car.frame];
        byte imgH = Car.spriteHeights[car.frame];
        byte testW = imgW;
        byte testH = imgH;
        
        if ((car.transform & 3) == 3 || (car.transform & 1) == 1) {            
            testW = imgH;
            testH = imgW;
        }
        
        TrackMap collisionSet = null;
        
        // For state 1 a wall is a hit only once wallContact is set, which happens when the car
        // leaves an overlap it was in, unless skipNextExit uses up that one exit.
        if (car.state == 1) {            
            if (car.wallContact) {
                collisionSet = physics;
                hit = physics.hitTest(x, y, imgW, imgH, car.transform,
                        RaceScreen.collisionMasks[car.frame], true);
            } else {                
                if (physics.hitTest(x, y, imgW, imgH, car.transform,
                        RaceScreen.collisionMasks[car.frame], true)) {                    
                    if (!car.overlapping) {
                        car.overlapping = true;
                    }
                } else {
                    if (car.overlapping) {
                        car.overlapping = false;
                        
                        if (car.skipNextExit) {
                            car.skipNextExit = false;
                        } else {
                            car.wallContact = true;
                            car.height = 0x4000;
                        }
                    }
                }
            }
        } else if (car.state == 4 && car.height < 0x1710) {            
            collisionSet = physics;
            hit = physics.hitTest(x, y, imgW, imgH, car.transform,
                    RaceScreen.collisionMasks[car.frame], true);            
            if (hit) {
                car.wallContact = true;
                car.state = 1;
            }
        }
        
        if (hit) {            
            boolean blowUp = false;
            
            if (car.state == 3) {                
                blowUp = true;
                car.position = car.reverseDistance;
                car.side = !car.side;
                car.flipped = !car.flipped;
                car.stop();
                car.impactSpeed = car.speed;
            } else if (car.state == 0) {                
                car.stop();
                car.impactSpeed = car.speed;
                car.snapToTrack();
                track.retreat(car, 0x2000);
            }
            
            int sumX = 0, sumY = 0, pixelCount = 0;
            int centroidX = 0, centroidY = 0;
            
            // Hit cells are read up to the -1 terminator or the end of the array; a true hitTest
            // must leave at least one entry, or the divisions by pixelCount would throw.
            for (int i = 0; i < collisionSet.hitColumns.length; i++) {                
                if (collisionSet.hitColumns[i] == -1) break;
                sumX += collisionSet.hitColumns[i];
                sumY += collisionSet.hitRows[i];
                centroidX += collisionSet.hitOffsetX[i];
                centroidY += collisionSet.hitOffsetY[i];
                pixelCount++;
            }
            
            int localPixelX = x + centroidX / pixelCount;
            int localPixelY = y + centroidY / pixelCount;
            
            int localX = Track.toFixed(localPixelX);
            int localY = Track.toFixed(localPixelY);
            
            int averageX = 0, averageY = 0;
            
            // averageX is the centre of the mean hit cell: columns 3 and 4 with tileWidth 8 give 7
            // * 8 / 2 + 4 = 32.
            if (!blowUp) {                
                averageX = Track.toFixed(
                        sumX * collisionSet.tileWidth / pixelCount
                        + (collisionSet.tileWidth >> 1));
                averageY = Track.toFixed(
                        sumY * collisionSet.tileHeight / pixelCount
                        + (collisionSet.tileHeight >> 1));
            }
            
            scratchVec3.clear();
            // Arm from the car's box centre to the mean contact point, in fixed point.
            scratchVec3.xComp = localX - Track.toFixed(x + (testW >> 1));
            scratchVec3.yComp = localY - Track.toFixed(y + (testH >> 1));            
            scratchVec1.clear();
            // Multiplying the two values after shifting each right by 8 approximates (a * b) >> 16
            // without a 64-bit intermediate.
            scratchVec1.xComp = (car.impactSpeed >> 8) * (scratchVec3.yComp >> 8);
            scratchVec1.yComp = (car.impactSpeed >> 8) * (scratchVec3.xComp >> 8);
            scratchVec1.add(car.velocity);
            
            scratchVec2.clear();
            
            if (blowUp) {
                scratchVec2.xComp = scratchVec1.xComp;
                scratchVec2.yComp = scratchVec1.yComp;
            } else {                
                // The normal points from the centre of the hit cells to the car's centre, so the
                // impulse pushes the car away from the wall.
                scratchVec2.xComp = Track.toFixed(x + (testW >> 1)) - averageX;
                scratchVec2.yComp = Track.toFixed(y + (testH >> 1)) - averageY;
            }
            
            scratchVec2.normalize();
            
            // Mass 0 and no second arm leave the wall out of the impulse as a body.
            int impulse = solveImpulse(scratchVec1, car.mass, 0,
                    scratchVec2, scratchVec3, null,
                    car.inertia, 0, false);
            
            car.applyImpulse(impulse, scratchVec2, scratchVec3);
        } else {            
            // Two cars bounce only when both or neither are in state 4; a car in state 4 passes a
            // car that is not.
            if (opponent != null && ((car.state != 4 && opponent.state != 4)
                    || (car.state == 4 && opponent.state == 4))) {                
                hit = bounceCars(car, opponent);
            }
        }

        if (hit) {
            car.onCollision();
            car.updateSprite();
        }
        
        return hit;
    }
    
    /**
     * Resolves a hit between two cars: if their boxes and masks overlap, it stops or reverses them
     * by state and applies equal and opposite impulses at the contact point.
     */
    public final boolean bounceCars(Car carA, Car carB) {
        boolean hit = false;
        
        int aX = Track.toUnits(carA.posX) - carA.offsetX;
        int aY = Track.toUnits(carA.posY) - carA.offsetY;
        int bX = Track.toUnits(carB.posX) - carB.offsetX;
        int bY = Track.toUnits(carB.posY) - carB.offsetY;
        
        byte aW = Car.spriteWidths[carA.frame];
        byte aH = Car.spriteHeights[carA.frame];
        byte bW = Car.spriteWidths[carB.frame];
        byte bH = Car.spriteHeights[carB.frame];
        
        byte aTestW, aTestH, bTestW, bTestH;
        
        if ((carA.transform & 3) == 3 || (carA.transform & 1) == 1) {            
            aTestW = aH;
            aTestH = aW;
        } else {
            aTestW = aW;
            aTestH = aH;
        }
        
        if ((carB.transform & 3) == 3 || (carB.transform & 1) == 1) {            
            bTestW = bH;
            bTestH = bW;
        } else {
            bTestW = bW;
            bTestH = bH;
        }
        
        if (rectsOverlap(aX, aY, aTestW, aTestH, bX, bY, bTestW, bTestH)) {            
            int[] contactX = new int[1];
            int[] contactY = new int[1];            
            // The contact point is returned relative to carB's box.
            hit = TrackMap.overlapCells(aX, aY, aW, aH, RaceScreen.collisionMasks[carA.frame],
                    carA.transform, 1, bX, bY, bW, bH, RaceScreen.collisionMasks[carB.frame],
                    carB.transform, 0, contactX, contactY);
            if (hit) {                
                // Both cars on the ground side by side on the same segment, on a tile type 5 whose
                // previous tile is not type 6, take a rule of their own: a position gap under
                // 12000 stops both, and a gap under 22000 stops only the car behind.
                if (carA.state == 0 && carB.state == 0) {                    
                    if (carA.segIndex == carB.segIndex && carA.side != carB.side) {
                        int tileW = (track.tileTypes[carA.segIndex] & 240) >> 4;
                        int speedDiff = carA.position - carB.position;
                        
                        if (tileW == 5) {
                            // This reads the previous segment, so a type-5 tile must not be
                            // segment 0.
                            int prevTileW = (track.tileTypes[carA.segIndex - 1] & 240) >> 4;
                            if (prevTileW != 6) {
                                if (Vec3.abs(speedDiff) < 12000) {
                                    carA.stop();
                                    carB.stop();
                                } else if (speedDiff > 0 && speedDiff < 22000) {
                                    carB.stop();
                                } else if (speedDiff < 0 && speedDiff > -22000) {
                                    carA.stop();
                                }
                            }
                        }
                    }
                }

                if (carA.state == 3) {                    
                    carA.position = carA.reverseDistance;
                    carA.side = !carA.side;
                    carA.flipped = !carA.flipped;
                    carA.stop();
                    carA.impactSpeed = carA.speed;
                } else if (carA.state == 4) {
                    carA.stop();
                }
                
                if (carB.state == 3) {                    
                    carB.position = carB.reverseDistance;
                    carB.side = !carB.side;
                    carB.flipped = !carB.flipped;
                    carB.stop();
                    carB.impactSpeed = carB.speed;
                } else if (carB.state == 4) {
                    carB.stop();
                }
                
                int impactX = Track.toFixed(contactX[0] + bX);
                int impactY = Track.toFixed(contactY[0] + bY);
                
                scratchVec3.clear();
                scratchVec3.xComp = impactX - Track.toFixed(aX + (aTestW >> 1));
                scratchVec3.yComp = impactY - Track.toFixed(aY + (aTestH >> 1));                
                scratchVec4.clear();
                scratchVec4.xComp = impactX - Track.toFixed(bX + (bTestW >> 1));
                scratchVec4.yComp = impactY - Track.toFixed(bY + (bTestH >> 1));                
                Vec3 n1 = Vec3.pool[0];
                n1.clear();
                // A car in state 1 spins at the speed it had on impact, any other at its current
                // speed.
                int carSpeedScale = carA.state == 1 ? carA.impactSpeed >> 8 : carA.speed >> 8;
                n1.xComp = carSpeedScale * (scratchVec3.yComp >> 8);
                n1.yComp = carSpeedScale * (scratchVec3.xComp >> 8);
                n1.add(carA.velocity);                
                Vec3 n2 = Vec3.pool[1];
                n2.clear();
                int opponentSpeedScale = carB.state == 1 ? carB.impactSpeed >> 8 : carB.speed >> 8;
                n2.xComp = opponentSpeedScale * (scratchVec4.yComp >> 8);
                n2.yComp = opponentSpeedScale * (scratchVec4.xComp >> 8);
                n2.add(carB.velocity);
                
                scratchVec1.clear();
                // The relative velocity is copied into scratchVec1 here, because solveImpulse
                // overwrites Vec3.pool[0], which n1 uses.
                Vec3.subtract(n1, n2, scratchVec1);
                scratchVec2.clear();
                // The normal points from carB's centre to carA's centre.
                scratchVec2.xComp = Track.toFixed(aX + (aTestW >> 1)) - Track.toFixed(bX + (bTestW >> 1));
                scratchVec2.yComp = Track.toFixed(aY + (aTestH >> 1)) - Track.toFixed(bY + (bTestH >> 1));
                scratchVec2.normalize();
                
                int response = solveImpulse(scratchVec1, carA.mass, carB.mass,
                        scratchVec2, scratchVec3, scratchVec4,
                        carA.inertia, carB.inertia, true);
                
                // carA takes the impulse and carB its negative, each about its own contact arm.
                carA.applyImpulse(response, scratchVec2, scratchVec3);
                carB.applyImpulse(-response, scratchVec2, scratchVec4);
            }
        }
        
        return hit;
    }
    
    /**
     * Computes the impulse along the collision normal from the relative
     * velocity and the bodies' mass and rotation terms; the second body's
     * rotation term is only included when bothBodies is set.
     */
    public final int solveImpulse(Vec3 relativeVelocity, int mass1, int mass2, Vec3 toContactPoint, Vec3 armVector1, Vec3 armVector2, int angular1, int angular2, boolean bothBodies) {
        int angularContrib1 = 0;
        int angularContrib2 = 0;

        // This overwrites Vec3.pool[0], so a caller must not keep a value there across this call.
        // bounceCars has finished with n1, which is also temp[0], before it calls in.
        Vec3 perpVec = Vec3.pool[0];
        perpVec.clear();
        
        // body 1's rotation term
        Vec3 arm = Vec3.cross(armVector1, toContactPoint, perpVec);
        // Each rotational term is the normal dotted with ((arm x normal) / inertia) x arm, the
        // usual rigid-body term for a contact off the centre of mass.
        arm.divideBy(angular1);
        angularContrib1 = Vec3.tripleProduct(toContactPoint, arm, armVector1);

        if (bothBodies) {
            // body 2's rotation term
            perpVec.clear();
            
            arm = Vec3.cross(armVector2, toContactPoint, perpVec);
            arm.divideBy(angular2);
            angularContrib2 = Vec3.tripleProduct(toContactPoint, arm, armVector2);
        }

        int relVelDotNormal = Vec3.dot(relativeVelocity, toContactPoint);

        // 131072 is 2.0 in 16.16 fixed point
        long unnormalizedImpulse = -(long)relVelDotNormal * 131072L;
        // With a relative speed of -1.0 (-65536) along the normal and a denominator of 131072 the
        // impulse is 65536; a denominator of zero throws ArithmeticException.
        int finalImpulse = (int)(unnormalizedImpulse / (mass1 + mass2 + angularContrib1 + angularContrib2));
        return finalImpulse;
    }
    
    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: x1 0 with width 10 and
     * x2 10 overlap.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {        
        int left1 = x1, right1 = x1 + w1, top1 = y1, bottom1 = y1 + h1;
        int left2 = x2, right2 = x2 + w2, top2 = y2, bottom2 = y2 + h2;
        
        if (right1 < left2) return false;
        if (bottom1 < top2) return false;
        if (left1 > right2) return false;
        if (top1 > bottom2) return false;
        
        return true;
    }
        
    // === RENDERING ===
    
    public final void paint(Graphics g) {        
        try {            
            // Nothing is drawn while loading or during state 1.
            if (state == 0 || state == 1) 
                return;
            
            if (physics == null || physics.surface == null) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                return;
            }            
            physics.drawBuffer(g);
            
            if (state != 5) {
                
                // The clip keeps cars out of the bottom four rows, where the power bar is drawn.
                g.setClip(0, 0, 128, 156);
                
                if (images != null) {
                    // A ghost is always drawn under the player; otherwise the lower car is drawn
                    // first so the higher one appears on top.
                    if (mode == 2 && opponent != null) {
                        paintCar(g, 1);
                        paintCar(g, 0);
                    } else if (opponent != null) {
                        if (opponent.height <= cars[currentCar].height) {
                            paintCar(g, 1);
                            paintCar(g, 0);
                        } else {
                            paintCar(g, 0);
                            paintCar(g, 1);
                        }
                    } else {
                        paintCar(g, 0);
                    }
                }
            }
            
            if (state == 4) {
                // race hud
                
                g.setFont(smallFont);                
                // Shows the lap in progress, capped at 5 so the finish lap does not read 6/5.
                int lap = cars[currentCar].laps + 1;
                lap = lap > 5 ? 5 : lap;
                g.drawString("LAP " + lap + "/5", 2, 146, 24);
                
                if (flashTimer > 0) {
                    g.setFont(smallFont);
                    if (fadeColor != 0) {
                        if (timeText[0] == '+') {
                            g.setColor(0xFF0000);
                        } else if (timeText[0] == '-') {
                            g.setColor(0x00FF00);
                        } else {
                            g.setColor(0x0000FF);
                        }
                        
                        // Anchor 65 is BASELINE | HCENTER, centring the split on the screen.
                        g.drawChars(timeText, 0, timeText.length, 64, 80, 65);
                    }
                }
                
                g.setClip(0, 0, 128, 160);
                // power maps onto 0 to 128 pixels: 85000 gives 64, drawn as eight 8-pixel cells,
                // and the black fill covers the rest of the bar from x = 8 + boost.
                int boost = player.power * 128 / 170000;
                boost = boost < 128 ? boost : 128;
                g.setColor(0);
                g.fillRect(8 + boost, 154, 128 - boost, 6);
                
                int pixelCount = boost / 8;
                int startX = 8;
                g.setColor(0x00FF00);
                
                for (int i = 0; i < pixelCount; i++) {
                    if (i == 16) {
                        g.setColor(0xFF0000);
                    }
                    g.fillRect(startX + 1, 154, 7, 6);
                    startX += 8;
                }
                
                g.setFont(smallFont);
                
                g.setColor(0);
                // Black one pixel right and below, then white, gives the lap text a drop shadow.
                g.drawString("LAP " + lap + "/5", 2 + 1, 146 - 6, 20);
                
                g.setColor(0xFFFFFF);
                g.drawString("LAP " + lap + "/5", 2, 146 - 7, 20);
            } else if (state == 5) {
                // checkered finish wipe
                paintCountdownWipe(g);
            }
            
            if (banner != null) {
                
                g.setFont(bigFont);                
                g.setColor(0);
                // Anchor 17 is TOP | HCENTER; the banner is drawn in black, then in red one pixel
                // up and left, and slideOffset moves both left.
                g.drawString(banner, 59 - slideOffset, 69, 17);
                
                g.setColor(0xFF0000);
                g.drawString(banner, 58 - slideOffset, 68, 17);
                
                if (midlet.continueMode && currentCar == 0) {
                    g.setColor(0);
                    g.drawString("PLAYER 1", 71, 71, 17);
                    
                    g.setColor(0xFFFFFF);
                    g.drawString("PLAYER 1", 70, 70, 17);
                } else if (midlet.continueMode && currentCar == 1) {
                    g.setColor(0);
                    g.drawString("PLAYER 2", 71, 71, 17);
                    
                    g.setColor(0xFFFFFF);
                    g.drawString("PLAYER 2", 70, 70, 17);
                }
            }
            
        } catch (Throwable t) {}
    }
    
    public final void paintCar(Graphics g, int carIndex) {
        // activeCars and images share the index, so car 1's sprites are the opponent's skin.
        Car car = activeCars[carIndex];
        car.updateSprite();
        
        int flags = car.transform;
        int offX = car.offsetX;
        int offY = car.offsetY;
        Image carSprite = images[carIndex][car.frame];
        int carX = Track.toUnits(car.posX) - offX;
        int carY = Track.toUnits(car.posY) - offY;
        int screenX = physics.toScreenX(carX);
        int screenY = physics.toScreenY(carY);
        
        if (!car.ghost) {
            // The powerslide counter runs per painted frame while a non-ghost car is on the ground
            // and drifting or holding the start boost; once that stops, the count is added to the
            // static total and reset. The counter is static, so both cars feed the same one.
            if (car.height == 0 && (car.isDrifting() || car.recording
                    && boostReady && state == 4)) {
                
                if (car.isPowersliding()) {
                    powerslideActive = true;
                } else {
                    powerslideActive = false;
                }
                
                if (powerslideActive) {
                    powerslideCounter++;                    
                    
                    g.setColor(0);
                    g.drawString("POWERSLIDE " + powerslideCounter, 12, 12, 0);
                    
                    g.setColor(0xFFFFFF);
                    g.drawString("POWERSLIDE " + powerslideCounter, 10, 10, 0);
                } else {                    
                    if (car.isPowersliding()) {
                        powerslideActive = true;
                    } else {                        
                        powerslideActive = false;
                    }
                }        
            } else if (powerslideActive) {
                powerslideTotal += powerslideCounter;
                powerslideActive = false;
                powerslideCounter = 0;
            }
        }
     
        // Anchor 20 is TOP | LEFT, so the sprite's top-left corner is placed at the car's screen
        // position.
        drawFrame(g, carSprite, screenX, screenY, 20, flags);
        
        if (carIndex == 1 && midlet.continueMode) {
            g.setColor(0x77FF77);
            g.setFont(bigFont);
            g.drawString("PL1", screenX, screenY - 10, 0);
        }
        
        if (carIndex == 0 && midlet.mode == 1) {
            g.setColor(0x77FF77);            
            g.setFont(bigFont);
            g.drawString("PL1", screenX, screenY - 10, 0);
        }
        
    }
    
    /**
     * Draws the finish wipe: black up to slideOffset, with a checkered band up to 128 pixels wide
     * behind its right edge and the car sprite leading it.
     */
    public final void paintCountdownWipe(Graphics g) {    
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, slideOffset, 160);
        
        int min = slideOffset - 128;
        int checkSize = 16;
        min = min < 0 ? 0 : min;        
        // Columns of 16 pixels step left from slideOffset; each column starts its squares at row 0
        // or 16 in turn, and squares repeat every 32 rows, giving a checkerboard.
        for (int x = slideOffset; x > min; x -= 16) {
            
            if (checkSize == 16) {
                checkSize = 0;
            } else {
                checkSize = 16;
            }
            
            for (int y = checkSize; y < 160; y += 32) {
                g.setColor(0xFFFFFF);
                g.fillRect(x - 16, y, 16, 16);
            }
        }
        
        int arrowX = slideOffset + 10;        
        // The sprite is drawn only while it is on screen, but the arrow lines that follow are
        // always drawn.
        if (arrowX < 128) {
            drawFrame(g, images[0][0], arrowX, 80, 20, 1);
        }
     
        int arrowY = 80 + images[0][0].getWidth() / 2;
        g.setColor(0);
        g.drawLine(arrowX, arrowY, arrowX - 10, arrowY - 10);
        g.drawLine(arrowX, arrowY, arrowX - 10, arrowY + 10);
    }
    
    public final void updateHudLayout(int unused, int mode) {
        // From a base of 29: -8, -6 with a map, -8, +5, +5 with an opponent and +2 once masks
        // exist; with all three that is 19.
        hudOffset = 29;
        hudOffset -= 8;
        
        if (physics != null)
            hudOffset -= 6;
        
        hudOffset -= 8;
        hudOffset += 5;
        
        if (mode != 0) {
            hudOffset += 5;
        }
        
        if (collisionMasks != null)
            hudOffset += 2;
    }
    
    /**
     * Adds to the load counter and repaints while loading; a true result tells the loaders to stop
     * at that step and return true, which happens whenever state is not 0.
     */
    public final boolean addLoadProgress(int amount) {
        loadProgress += amount;
        
        if (state == 0) {
            requestRepaint();
            flushRepaints();
        }
        
        if (state == 0) return false;
        
        return true;
    }

    // === LEVEL LOADING ===
    
    public final boolean loadTrack(int level, boolean is8x8) {    
        // selectedTrack keeps the level as given, while an 8x8 track subtracts 6 to choose its
        // resource file and palette.
        selectedTrack = level;

        if (is8x8) {
            level -= 6; 
        }
        
        System.gc();        
        slideOffset = 256;
        
        // load track data
        BlockReader lReader = new BlockReader("/res/a");
        BlockReader xReader = new BlockReader("/res/d" + (level + 1));
        
        // The tile set and TrackMap are made once and kept; later calls only load a new map.
        if (physics == null) {
            byte the_data[] = lReader.readBlock();
            lReader.close();
            System.gc();
            physics = new TrackMap(0, 0, 128, 156, true, null);
            addLoadProgress(1);
            BlockReader lReader2 = new BlockReader("/res/e");
            addLoadProgress(1);
            physics.loadMap(the_data, null, lReader2, null);
            addLoadProgress(4);
        }
        
        // The level file holds the tile block first and the track block second, so the two reads
        // must keep this order.
        byte the_data[] = xReader.readBlock();
        addLoadProgress(1);
        physics.loadTiles(the_data);
        
        // On an early stop the palette and the Track are not set up for this level.
        if (addLoadProgress(1)) {
            xReader.close();
            return true;
        }

        // level indexes the seven palettes, so it must be 0 to 6 after the 8x8 shift.
        physics.tileColors = palettes[level];
        
        System.gc();        
        track = new Track(xReader.readBlock(), is8x8);
        xReader.close();
        
        if (addLoadProgress(1))
            return true;
        
        System.gc();
        System.gc();
        return false;
    }
    
    public final boolean loadAssets(boolean loadP2, int p1Skin, int p2Skin) {
        return loadCarImages(loadP2, p1Skin, p2Skin);
    }
    
    /**
     * Builds five sprite frames for each car from one PNG set, giving each car its own palette,
     * then fills the static size, overlay, shadow and mask tables; it returns true if loading
     * stopped early.
     */
    public final boolean loadCarImages(boolean loadP2, int p1Skin, int p2Skin) {        
        images = new Image[2][5];
        
        BlockReader carSpriteReader = new BlockReader("/res/g");        
        addLoadProgress(1);
        
        byte[] plteChunk1 = null;
        byte[] plteChunk2 = null;
        
        // A skin of -1 keeps the palette stored in the PNGs.
        if (p1Skin != -1) {            
            plteChunk1 = carSpriteReader.read(p1Skin);
        }
        
        if (p2Skin != -1) {
            plteChunk2 = carSpriteReader.read(p2Skin);
        }
        
        // advance is called six times before the five sprite blocks are read with readBlock.
        for (int i = 0; i < 6; i++)
            carSpriteReader.advance();
        
        for (int i = 0; i < images[0].length; i++) {
            byte[] spriteData = carSpriteReader.readBlock();
            
            // patchPalette edits spriteData in place, so each image is created after exactly the
            // palettes meant for it; with only a player skin, the second car's image is made
            // before the data is patched.
            if (plteChunk1 != null && plteChunk2 != null) {                
                patchPalette(spriteData, plteChunk1);
                images[0][i] = Image.createImage(spriteData, 0, spriteData.length);
                if (loadP2) {
                    patchPalette(spriteData, plteChunk2);
                    images[1][i] = Image.createImage(spriteData, 0, spriteData.length);
                    addLoadProgress(1);
                }
                
            } else if (plteChunk2 != null) {
                images[0][i] = Image.createImage(spriteData, 0, spriteData.length);                
                if (loadP2) {
                    patchPalette(spriteData, plteChunk2);
                    images[1][i] = Image.createImage(spriteData, 0, spriteData.length);
                    addLoadProgress(1);
                }                
            } else if (plteChunk1 != null) {                
                if (loadP2) {
                    images[1][i] = Image.createImage(spriteData, 0, spriteData.length);
                    addLoadProgress(1);
                }                
                patchPalette(spriteData, plteChunk1);                
                images[0][i] = Image.createImage(spriteData, 0, spriteData.length);
            } else {
                images[0][i] = Image.createImage(spriteData, 0, spriteData.length);
                if (loadP2) {
                    images[1][i] = images[0][i];
                    addLoadProgress(1);
                }
            }
            
            if (addLoadProgress(1)) {
                carSpriteReader.close();
                return true;
            }
        }
        
        System.gc();
        
        // Sizes come from the player's images and are set once; they are stored as bytes, so a
        // frame wider or taller than 127 pixels would turn negative.
        if (Car.spriteWidths == null) {
            Car.spriteWidths = new byte[5];
            Car.spriteHeights = new byte[5];
            
            for (int i = 0; i < 5; i++) {
                Car.spriteWidths[i] = (byte)images[0][i].getWidth();
                Car.spriteHeights[i] = (byte)images[0][i].getHeight();
            }
        }        
        Car.overlayData = carSpriteReader.readBlock();
        Car.shadowData = carSpriteReader.readBlock();        
        
        // On the first call the five mask blocks are read and skipped, leaving each entry null.
        if (collisionMasks == null) {
            collisionMasks = new boolean[5][][];
            
            for (int i = 0; i < 5; i++) {
                carSpriteReader.readBlock();
                collisionMasks[i] = null;
            }
            
            if (addLoadProgress(2)) {
                carSpriteReader.close();
                return true;
            }
        }

        carSpriteReader.close();
        System.gc();
        return false;
    }
    
    /**
     * Frees both cars' sprites; paint skips cars while images is null.
     */
    public final void releaseImages() {        
        if (images != null) {            
            for (int i = 0; i < 5; i++) {
                images[0][i] = null;
                images[1][i] = null;
            }
            images[0] = null;
            images[1] = null;
            images = null;
            System.gc();
        }
    }
    
    /**
     * Reloads the car sprites only; state is held at 0 so that addLoadProgress never signals an
     * early stop, then restored.
     */
    public final void reloadTrack() {        
        int oldState = state;
        hudOffset = 6;
        loadProgress = 0;
        
        if (mode != 0) {
            hudOffset += 5;
        }
        
        state = 0;
        boolean loadP2 = false;
        int p2Skin = -1;
        
        // The opponent's skin is the track's number plus one in mode 1 and skin 5 for a ghost;
        // mode 0 loads no second set, and the player always uses skin 0.
        if (mode == 1) {
            loadP2 = true;
            p2Skin = selectedTrack + 1;
        } else if (mode == 2) {
            loadP2 = true;
            p2Skin = 5;
        }
        
        loadAssets(loadP2, 0, p2Skin);
        state = oldState;
    }
    
    // replaces the PLTE chunk of a PNG image with the given palette (and CRC)
    public static final void patchPalette(byte[] data, byte[] plteChunk) {        
        // Chunks follow the 8-byte PNG signature; each has a 4-byte length, a 4-byte type, its
        // data and a 4-byte CRC, hence the step of chunkLen + 12, and the search stops before
        // offset 1860.
        int pos = 8;
        while (pos < 1860) {
            int chunkLen = 
                (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 |
                (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
            
            if (data[pos + 4] == 80 && data[pos + 5] == 76 &&
                data[pos + 6] == 84 && data[pos + 7] == 69) {
                
                // Only a 48-byte palette (16 RGB entries) is replaced, with 52 bytes from
                // plteChunk: the new colours followed by their CRC. The search ends at the first
                // PLTE chunk whatever its size.
                if (chunkLen == 48) {
                    System.arraycopy(plteChunk, 0, data, pos + 8, chunkLen + 4);
                    break;
                }
                break;
            } else {
                pos += chunkLen + 12;
            }
        }
    }

    // === INPUT HANDLING ===
    
    public final void onKeyPressed(int keyCode) {        
        // Keys act only after loading and the opening slide, in state 2 or later.
        if (cars[currentCar] != null && cars[currentCar].keys != null 
                && state > 1) {
            
            // Any key ends a pending pause, and the lap clocks are shifted past the time it
            // lasted.
            if (pausePending) {
                pausePending = false;
                resumeTiming();
            }
            
            // A key press skips the track pan.
            if (state == 6) {
                startCountdown();
            }
            
            if (keyCode == 13) {
                pauseGame();
            }
            
            // While the car drives itself, only the pause and skip actions above respond.
            if (!cars[currentCar].autoDrive) {
                switch (keyCode) {
                  case 2:
                  case 5:
                  case 17:
                  case 19:
                    // keys[0] and keys[2] exclude each other: pressing one clears the other.
                    cars[currentCar].keys[0] = true;
                    cars[currentCar].keys[2] = false;
                    break;
    
                  case 4:
                  case 15:
                    cars[currentCar].keys[1] = true;
                    break;
    
                  case 6:
                  case 16:
                    cars[currentCar].keys[1] = true;
                    break;
                    
                  case 8:
                  case 18:
                    cars[currentCar].keys[2] = true;
                    cars[currentCar].keys[0] = false;
                }
            }
        }
    }

    public final void onKeyReleased(int keyCode) {        
        // Releases are handled in every state and during auto-drive, so a key never stays set
        // after it is let go.
        if (cars[currentCar] == null) return;
        
        switch (keyCode) {
          case 2:
          case 5:
          case 17:
          case 19:
            cars[currentCar].keys[0] = false;
            break;

          case 4:
          case 15:
            cars[currentCar].keys[1] = false;
            break;

          case 6:
          case 16:
            cars[currentCar].keys[1] = false;
            break;
                
          case 8:
          case 18:
            cars[currentCar].keys[2] = false;
        }
    }
    
// === INSTANCE VARIABLES ===
    
    public static boolean[][][] collisionMasks;

    // sign followed by mm:ss.mmm
    char[] timeText = {' ', ' ', ' ', ':', ' ', ' ', '.', ' ', ' ', ' '};

    /**
     * Static and updated while drawing both cars, so the powerslide counter is shared by every car
     * on screen.
     */
    private static boolean powerslideActive = false;
    private static int powerslideCounter = 0;
    
    public static int powerslideTotal = 0;    
    
    /**
     * Proportional face; bold large for banners and labels, plain medium for the HUD.
     */
    public static Font bigFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(64, 0, 0);
    
}
