/*
 * Runs a grid-based stealth game on a full-screen canvas through five screens picked by
 * screenState: splash, level intro, play, level-end or caught screen, and final score screen. Each
 * call of run advances one tick of the current screen and then repaints it. paint draws that same
 * screen, while keyPressed and keyReleased pass input through shared fields such as queuedMove,
 * moveQueued and actionState. loadLevel builds the cell grid, the tile lanes and two patrols per
 * guard from LevelData, and loadLevelImages recolours the PNG data by patching its palette. A
 * level moves from play to the goal, a fade, the second patrol, the exit, and then scoring in
 * computeLevelScore and advanceAfterDelay.
 */
package com.bradetro.j2me.sooty;

import com.bradetro.j2me.graphics.TileSheet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all game state in public fields shared by run, paint and the key handlers, so each tick
 * reads what the previous input and paint calls left behind.
 */
public class SootyGameCanvas extends FullCanvas implements Runnable {
    // First level index of each difficulty.
    public static final byte[] modeOffsets = new byte[]{1, 8, 21, 41};
    /**
     * Owner that supplies the sound, vibration and font settings, stores scores and level
     * progress, and switches between the other screens.
     */
    public SootyMidlet midlet;
    /**
     * Colour that fills the 96 by 65 play area before the scroller paints over it.
     */
    public int backColor = 0;
    public Sprite player;
    public Image pixel;
    public Image nokiaLogo;
    public Image splashImage;
    public Image background;
    public Image tileSheet;
    public Image overlay;
    public Image hud;
    public Image[] levelImages;
    public TileSheet pieceSheet;
    public TileSheet digitFont;
    public TileSheet jediSheet;
    public TileSheet droidSheet;
    public TileSheet geonosianSheet;
    public TileSheet alertSheet;
    /**
     * Ticker that drives the game; a null timer means it has been stopped, and ensureScreen or
     * showNotify create a fresh one.
     */
    public Ticker screen;
    public Scroller scroller;
    /**
     * Four-phase cycle (0 to 3) that times each walking step of the player in updatePlayerMove.
     */
    public Cycler stepper;
    public Sprite[] sprites;
    /**
     * Second walker for each guard, swapped into sprites[i].walker once the goal has been reached
     * and the fade-out has finished.
     */
    public Walker[] guardStates;
    /**
     * First patrol walker for each guard; sprites[i] draws the same guard.
     */
    public Walker[] guards;
    public Sprite goal;
    public Sprite exit;
    /**
     * Guard that spotted the player, drawn with the blinking alert while turnPhase is 3; null at
     * level start or restart.
     */
    public Sprite caughtBy;
    public Sound[] sounds;
    public Image trickImage;
    /**
     * Cells indexed grid[column][row], with 8 columns and gridRows rows. 0 is open floor, 1 is a
     * tile that blocks movement and sight, 5 is the exit cell and 6 is the goal. Moves are allowed
     * only onto 0 or 5.
     */
    public byte[][] grid;
    /**
     * Palette of the level images now loaded; loadLevel reloads the images only when a level asks
     * for a different one.
     */
    public byte paletteIndex;
    /**
     * 0 splash, 1 level intro, 2 play, 4 level done or caught, 5 mode completed.
     */
    public byte screenState;
    /**
     * 0 standing, 1 walking, 2 using the mind trick, 3 caught or out of time.
     */
    public byte turnPhase;
    /**
     * Move waiting for the next step boundary: 0 moveRight, 1 moveLeft, 2 moveDown, 3 moveUp, -1
     * none.
     */
    public byte queuedMove = -1;
    /**
     * Look-around state: 0 off, 1 starting, 2 scrolling back, 3 looking, 4 scrolling by +1 and 5
     * by -1 while a key is held.
     */
    public byte actionState;
    /**
     * 2 means no fade, 0 fading to black, 1 fading back in. Play logic only runs while this is not
     * 0.
     */
    public byte transition;
    /**
     * Tick counter reused by each screen: splash length, caught alarm, and the auto-advance delay
     * of the level-done screen.
     */
    public short frameCounter;
    public byte level;
    public int score;
    /**
     * Starts at 5 on a full reset, drops when caught or when time runs out, and rises on every
     * third level of a mode.
     */
    public byte continues;
    public short levelScore;
    /**
     * Set to 2000 by grantBonus before each following level, then reduced by 250 for each droid
     * sighting and 500 for each other guard's sighting.
     */
    public short bonusPoints;
    /**
     * Set to 1000 in loadLevel and reduced by 250 for each mind trick.
     */
    public short timeBonus;
    public boolean newRecord;
    public byte difficulty;
    /**
     * Number of rows in the grid, taken from the level's column count.
     */
    public byte gridRows;
    /**
     * Time allowed for the level in seconds; also the divisor in computeLevelScore.
     */
    public short timeLimit;
    /**
     * Clock shown as minutes:tens-of-seconds plus ones, counted down one digit at a time with
     * borrow in drawHud.
     */
    public byte secondsOnes;
    public byte secondsTens;
    public byte minutes;
    /**
     * Mind-trick charge, where 65536 is full. run adds 220 per tick, so a fully drained charge
     * refills in about 298 ticks, and drawHud shows stepScale >> 12 dots: 16 at full.
     */
    public int stepScale = 65536;
    /**
     * Net scroll applied by look-around, so the return can undo it exactly.
     */
    public short slideOffset;
    /**
     * Adds 256 per walking tick; moves along a row scroll every tick, moves across columns every
     * second tick.
     */
    public short moveAccumulator;
    /**
     * Ticks left on the mind trick, set to 100 by useMindTrick and counted down by run.
     */
    public short trickTimeLeft;
    /**
     * Time of the last clock tick or fade step. drawHud and the fade in paint both compare against
     * it and reset it.
     */
    public long lastFrameTime;
    /**
     * Set when play restarts from the checkpoint, so computeLevelScore subtracts the seconds
     * already used before it.
     */
    public boolean resumed;
    /**
     * Seconds already used when the player first stood next to the goal.
     */
    public short elapsedAtCheckpoint;
    public byte checkpointX;
    public byte checkpointY;
    /**
     * Resting offset of the player sprite; the walk shifts it away from here and stopMoving puts
     * it back.
     */
    public byte homeX;
    public byte homeY;
    /**
     * Toggles at each step boundary so the walk alternates its frames.
     */
    public byte facing;
    /**
     * Direction of the current step: 0 row + 1, 1 row - 1, 2 column + 1, 3 column - 1.
     */
    public byte moveDirection;
    /**
     * Black overlay value in 4444 ARGB format: the top nibble is alpha, so 4096 is one alpha step
     * and 61440 is fully opaque.
     */
    public int fadeAmount;
    // HUD positions of the dots showing the mind trick charge.
    public static short[] powerDotX = new short[]{88, 88, 93, 93, 94, 94, 93, 93, 88, 88, 83, 83, 82, 82, 83, 83};
    /**
     * Each index pairs with powerDotX; drawHud draws the first stepScale >> 12 of these positions.
     */
    public static short[] powerDotY = new short[]{51, 51, 52, 52, 57, 57, 62, 62, 63, 63, 62, 62, 57, 57, 52, 52};
    /**
     * Play drawing is skipped while this is false, which releaseImages sets after dropping the
     * sprite sheets.
     */
    public boolean imagesLoaded;
    /**
     * While true, the level intro shows the loading text and will not accept the key that starts
     * play.
     */
    public boolean loading;
    /**
     * In endless mode the clock, score and continues are left alone, and a finished level returns
     * to the level select.
     */
    public boolean endless;
    public boolean goalReached;
    public boolean exited;
    /**
     * True while the current walking direction should keep repeating at each step boundary;
     * keyReleased clears it.
     */
    public boolean moveQueued;
    public boolean redraw;
    /**
     * True while a direction key is down; copied into moveQueued after a queued move starts.
     */
    public boolean keyHeld;
    public boolean invulnerable;
    /**
     * Counts paint calls while caught; bit 2 flips the alert frame every 4 paints, and after 20
     * paints every guard is marked.
     */
    public byte blinkFrame;
    /**
     * screenState values named for paint; 0 is the splash.
     */
    private static final byte LEVEL_INFO = 1;
    private static final byte PLAY_LEVEL = 2;
    private static final byte LEVEL_DONE = 4;
    private static final byte GAME_OVER = 5;

    /**
     * Sounds and splash images are loaded before the midlet is stored, and screenState 0 starts on
     * the splash.
     */
    public SootyGameCanvas(SootyMidlet midlet) {
        this.loadSounds();
        this.loadSplashImages();
        this.screenState = 0;
        this.midlet = midlet;
    }

    /**
     * If either image fails to load it stays null; frameCounter restarts the 80-tick splash
     * timing.
     */
    public void loadSplashImages() {
        try {
            this.nokiaLogo = Image.createImage("/res/nokia.png");
            this.splashImage = Image.createImage("/res/splash.png");
            this.frameCounter = 0;
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the character, font and HUD images. Any failure leaves imagesLoaded false and the
     * rest of the sheets unset.
     */
    public void loadSprites() {
        try {
            this.droidSheet = new TileSheet(Image.createImage("/res/droid.png"), 4, 1, true);
            this.geonosianSheet = new TileSheet(Image.createImage("/res/geonosian.png"), 4, 2, true);
            this.jediSheet = new TileSheet(Image.createImage("/res/jedi.png"), 5, 5, true);
            this.digitFont = new TileSheet(Image.createImage("/res/3x5.png"), 1, 11, false);
            this.alertSheet = new TileSheet(Image.createImage("/res/alert.png"), 1, 2, true);
            this.trickImage = Image.createImage("/res/mindtrick.png");
            this.player = new Sprite(0, 0, null, null, this.jediSheet, 1, 2);
            // The resting offset is derived from the bias the player sprite got at construction,
            // shifted 4 to the left.
            this.homeX = (byte)(this.player.biasX - 4);
            this.homeY = (byte)(this.player.biasY + 0);
            this.stepper = new Cycler(0, 1, 0, 4);
            this.hud = Image.createImage("/res/hud.png");
            // A 2 by 2 image filled once, so each charge dot in drawHud is a single drawImage
            // call.
            this.pixel = Image.createImage(2, 2);
            Graphics graphics = this.pixel.getGraphics();
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 2, 2);
            this.imagesLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prepares a new run and shows the intro with no fade. The grid, guards and player position
     * come only from a later loadLevel.
     */
    public void newGame(boolean fullReset) {
        try {
            this.loadSprites();
            this.scroller = new Scroller();
            // A background exists only after an earlier loadLevelImages, so the new scroller
            // reuses it; otherwise loadLevelImages hands it over later.
            if (this.background != null) {
                this.scroller.createFrames(this.background, this.tileSheet, this.overlay);
            }

            this.frameCounter = 0;
            this.screenState = 1;
            this.transition = 2;
            this.fadeAmount = 0;
            this.turnPhase = 0;
            this.goalReached = false;
            this.exited = false;
            this.actionState = 0;
            // A full reset gives 5 continues and zero score; a partial reset keeps score, level
            // and continues.
            if (fullReset) {
                this.continues = 5;
                this.level = 0;
                this.score = 0;
                this.levelScore = 0;
                this.bonusPoints = 0;
                this.timeBonus = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a level from LevelData: the grid, one chain of tile sprites per column lane, the
     * guards with both patrols, and the player at the start cell. It then resets the per-level
     * state and fills the clock from timeLimit.
     */
    public void loadLevel(int levelIndex) {
        this.level = (byte) levelIndex;
        LevelData data = new LevelData(this);
        data.load(levelIndex);
        this.gridRows = (byte) data.columns;
        this.timeLimit = (short) data.timeLimit;
        this.repaint();
        // Level images are reloaded only on a palette change, because decoding them means
        // recolouring every PNG in images.dat.
        if (this.paletteIndex != data.palette) {
            this.paletteIndex = (byte) data.palette;
            this.loadLevelImages(this.paletteIndex);
        }

        this.lastFrameTime = System.currentTimeMillis();
        this.stepScale = 65536;
        this.gridRows = (byte) data.columns;
        this.scroller.setSlots(this.gridRows);
        // A fresh grid starts all zeros, so every cell not named by a tile is open floor.
        this.grid = new byte[8][this.gridRows];
        this.player.colIndex = data.startX;
        this.player.rowIndex = data.startY;
        // 15 is the standing frame for direction 0, the same one stopMoving picks.
        this.player.baseX = 15;
        this.player.biasX = this.homeX;
        this.player.biasY = this.homeY;
        this.scroller.centerOn(this.player);
        // currentLane, tile and laneHead carry the chain under construction across iterations of
        // the loop below.
        byte currentLane = -1;
        Sprite tile = null;
        Sprite laneHead = null;
        Image tileImage = null;

        // Empties all 8 column lanes before the new tiles are linked in.
        for (int lane = 0; lane < 8; ++lane) {
            this.scroller.replaceLane(lane, null);
        }

        // Tiles must come grouped by tileX. Each change of tileX hands the finished chain's head
        // to the scroller and starts a new chain, and tiles with the same tileX are linked through
        // forward.
        for (int index = 0; index < data.tileCount; ++index) {
            // Indices past the loaded images stand for the exit piece.
            boolean isExitPiece;
            if (data.tileImage[index] >= this.levelImages.length) {
                isExitPiece = true;
            } else {
                isExitPiece = false;
                tileImage = this.levelImages[data.tileImage[index]];
            }

            int type = 1;
            if (data.tileX[index] != currentLane) {
                if (currentLane != -1) {
                    this.scroller.replaceLane(currentLane, laneHead);
                }

                currentLane = data.tileX[index];
                if (isExitPiece) {
                    tile = new Sprite(data.tileX[index], data.tileY[index], null, null, this.pieceSheet, 1, type);
                } else {
                    tile = new Sprite(data.tileX[index], data.tileY[index], null, null, tileImage, type);
                }

                laneHead = tile;
            } else {
                if (isExitPiece) {
                    tile.forward = new Sprite(data.tileX[index], data.tileY[index], null, tile, this.pieceSheet, 1, type);
                } else {
                    tile.forward = new Sprite(data.tileX[index], data.tileY[index], null, tile, tileImage, type);
                }

                tile = tile.forward;
            }

            // The tile at the door position becomes the goal (kind 6). Otherwise an exit piece
            // becomes the exit (kind 5), drawn 32 pixels higher from the piece sheet.
            if (data.tileX[index] == data.doorX && data.tileY[index] == data.doorY) {
                this.goal = tile;
                this.goal.kind = 6;
            } else if (isExitPiece) {
                this.exit = tile;
                this.exit.kind = 5;
                this.exit.biasX = 2;
                this.exit.biasY = -32;
            }

            // The grid gets the tile's kind: 1 for plain tiles, 5 or 6 for exit and goal.
            this.grid[data.tileX[index]][data.tileY[index]] = tile.kind;
        }

        // The last chain is handed over here because the loop only flushes a lane when the next
        // tileX differs.
        this.scroller.replaceLane(currentLane, laneHead);
        this.scroller.rebuildLanes();
        this.guards = new Walker[data.guardCount];
        this.guardStates = new Walker[data.guardCount];
        this.sprites = new Sprite[data.guardCount];

        for (int index = 0; index < this.guards.length; ++index) {
            int counterStep;
            int type;
            int counterLimit;
            TileSheet sheet;
            // Geonosians (kind 3) count 0 to 2 per step and droids (kind 4) count 0 to 4, which
            // sets how often run advances each kind along its route.
            if (data.geonosian[index]) {
                counterStep = 2;
                type = 3;
                counterLimit = 2;
                sheet = this.geonosianSheet;
            } else {
                counterStep = 2;
                type = 4;
                counterLimit = 4;
                sheet = this.droidSheet;
            }

            this.guards[index] = new Walker((byte) data.guardX[index], (byte) data.guardY[index], data.guardRoute[index], data.guardMode[index], new Cycler(0, counterStep, 0, counterLimit));
            this.sprites[index] = new Sprite(0, 0, null, null, sheet, 0, type, this.guards[index]);
            this.scroller.insert(this.sprites[index]);
        }

        // The return patrol for each guard is built now, but it only replaces the first patrol
        // after the goal is reached.
        for (int index = 0; index < this.guardStates.length; ++index) {
            if (data.geonosian[index]) {
                this.guardStates[index] = new Walker((byte) data.returnX[index], (byte) data.returnY[index], data.returnRoute[index], data.returnMode[index], new Cycler(0, 2, 0, 2));
            } else {
                this.guardStates[index] = new Walker((byte) data.returnX[index], (byte) data.returnY[index], data.returnRoute[index], data.returnMode[index], new Cycler(0, 2, 0, 4));
            }
        }

        // The player is inserted after the guards.
        this.scroller.insert(this.player);
        this.levelScore = 0;
        this.redraw = false;
        this.turnPhase = 0;
        this.caughtBy = null;
        this.goalReached = false;
        this.exited = false;
        this.actionState = 0;
        // Time bonus is restored to 1000 for each level, before any mind trick reduces it.
        this.timeBonus = 1000;
        // The clock digits come from timeLimit; for example 125 seconds gives 2 minutes, 0 tens
        // and 5 ones, shown as 2:05.
        this.minutes = (byte) (this.timeLimit / 60);
        this.secondsTens = (byte) (this.timeLimit % 60 / 10);
        this.secondsOnes = (byte) (this.timeLimit % 10);
        this.queuedMove = -1;
        this.moveQueued = false;
        this.keyHeld = false;
        this.facing = 0;
        this.resumed = false;
        this.loading = false;
    }

    /**
     * Puts the player back on the cell recorded by nearGoal and refills the clock. The grid,
     * goalReached and the guards' current walkers are left as they are. resumed makes
     * computeLevelScore subtract the time used before the checkpoint.
     */
    public void restartFromCheckpoint() {
        this.player.colIndex = this.checkpointX;
        this.player.rowIndex = this.checkpointY;
        this.player.baseX = 15;
        this.player.biasX = this.homeX;
        this.player.biasY = this.homeY;
        this.scroller.centerOn(this.player);
        this.scroller.rebuildLanes();
        this.scroller.insert(this.player);
        this.exited = false;
        this.levelScore = 0;
        this.redraw = false;
        this.turnPhase = 0;
        this.caughtBy = null;
        this.actionState = 0;
        this.stepScale = 65536;
        this.minutes = (byte) (this.timeLimit / 60);
        this.secondsTens = (byte) (this.timeLimit % 60 / 10);
        this.secondsOnes = (byte) (this.timeLimit % 10);
        this.queuedMove = -1;
        this.moveQueued = false;
        this.keyHeld = false;
        this.facing = 0;
        this.resumed = true;
        this.loading = false;
    }

    /**
     * Replaces the ticker only when none exists or its timer has been stopped, so a running one is
     * never doubled.
     */
    public void ensureScreen() {
        try {
            if (this.screen == null || this.screen.timer == null) {
                this.screen = new Ticker(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One game tick. It keeps the backlight on, advances the current screen, and always ends with
     * a repaint that is flushed at once, except when the splash finishes and returns early.
     */
    public void run() {
        DeviceControl.setLights(0, 100);

        try {
            switch(this.screenState) {
                // The splash lasts 80 ticks, with the first logo for 40 of them; then both images
                // are dropped, the ticker stops and the midlet takes over.
                case 0:
                    ++this.frameCounter;
                    if (this.frameCounter > 80) {
                        this.nokiaLogo = null;
                        this.splashImage = null;
                        this.screen.stop();
                        System.gc();
                        this.midlet.splashDone();
                        return;
                    }
                    break;
                case 2:
                    // While caught, the alarm sounds on every tenth tick, so five times in 50
                    // ticks, and then the caught screen (state 4) appears.
                    if (this.turnPhase == 3) {
                        ++this.frameCounter;
                        if (this.frameCounter % 10 == 0) {
                            this.playSound(3);
                            if (this.midlet.vibrationOn) {
                                DeviceControl.startVibra(50, 400L);
                            }
                        }

                        if (this.frameCounter > 50) {
                            this.frameCounter = 0;
                            this.screenState = 4;
                        }
                        break;
                    }

                    // A fade to full black has just ended. If the player was at the exit, the
                    // level is scored; otherwise the goal was reached and the guards switch
                    // patrols behind the black screen. Either way the fade back in starts.
                    if (this.transition == 2 && this.fadeAmount >= 61440) {
                        this.transition = 1;
                        if (this.exited) {
                            this.computeLevelScore();
                            // Outside endless mode, finishing the mode's last level submits the
                            // score and goes to the final screen instead of the level-done screen.
                            if (!this.endless && !this.hasMoreLevels()) {
                                this.newRecord = this.midlet.submitScore(this.score, this.difficulty);
                                this.midlet.gameInProgress = false;
                                this.screenState = 5;
                                this.midlet.showGameCompleted();
                                this.turnPhase = 0;
                                break;
                            }
                            this.screenState = 4;
                            break;
                        }

                        // Past the door the guards switch to their second patrol.
                        for (int index = this.sprites.length - 1; index >= 0; --index) {
                            this.sprites[index].walker = this.guardStates[index];
                            this.sprites[index].walker.sprite = this.sprites[index];
                            byte startX = this.sprites[index].walker.path[0][0];
                            byte startY = this.sprites[index].walker.path[0][1];
                            this.sprites[index].walker.reset();
                            this.sprites[index].walker.setDirection(startX, startY);
                        }

                        // Sets the exit sprite's frame to 0.
                        this.exit.baseX = 0;
                    }

                    // Play logic is frozen while fading to black (transition 0) but runs during
                    // the fade back in.
                    if (this.transition != 0) {
                        for (int index = 0; index < this.sprites.length; ++index) {
                            Walker patrol = this.sprites[index].walker;
                            // Guards with bit 4 of direction set are under the mind trick and do
                            // not move. The others move only when their counter changes phase: at
                            // phase 0 they advance along the route, and once a step is done they
                            // take the next one at phase 0 (kind 3) or phase 2 (kind 4).
                            if ((patrol.direction & 4) == 0) {
                                Cycler metronome = patrol.frameCounter;
                                int previous = metronome.current;
                                int phase = metronome.next();
                                if (previous != phase) {
                                    if (phase == 0 && !patrol.stepDone) {
                                        patrol.advance();
                                    } else if (patrol.stepDone && (phase == 0 && patrol.sprite.kind == 3 || phase == 2 && patrol.sprite.kind == 4)) {
                                        patrol.nextStep();
                                    }
                                }
                            }
                        }

                        this.updateSlide();
                        this.updatePlayerMove();
                        // Each tick checks the goal first, then the exit, then sightings, so at
                        // most one of these can start a fade or a capture.
                        if (!this.nearGoal()) {
                            if (this.atExit()) {
                                this.exited = true;
                                this.transition = 0;
                                this.playSound(7);
                            } else if (this.checkSpotted()) {
                                this.turnPhase = 3;
                                --this.continues;
                                this.blinkFrame = 0;
                                // When the last continue is lost outside endless mode, the score
                                // is stored at once; the menu switch happens later in
                                // advanceAfterDelay.
                                if (!this.endless && this.continues == 0) {
                                    this.midlet.submitScore(this.score, this.difficulty);
                                }
                            }
                        } else {
                            this.goalReached = true;
                            this.transition = 0;
                            this.playSound(2);
                            if (this.midlet.vibrationOn) {
                                DeviceControl.startVibra(10, 2000L);
                            }
                        }

                        // The lanes are rebuilt and every guard and the player are inserted again
                        // each tick, so the scroller places them by their current cells.
                        this.scroller.rebuildLanes();

                        for (int index = 0; index < this.sprites.length; ++index) {
                            this.scroller.insert(this.sprites[index]);
                        }

                        this.scroller.insert(this.player);
                        // The charge refills by 220 per tick, capped at 65536.
                        this.stepScale += 220;
                        if (this.stepScale > 65536) {
                            this.stepScale = 65536;
                        }

                        // At 0 the trick wears off for every guard. At 90, ten ticks after use,
                        // the casting pose ends; turnPhase is set to 1 first because stopMoving
                        // only resets the pose from that phase.
                        if (this.trickTimeLeft != 0) {
                            --this.trickTimeLeft;
                            if (this.trickTimeLeft == 0) {
                                // The mind trick wears off.
                                for (int index = 0; index < this.sprites.length; ++index) {
                                    Walker patrol = this.sprites[index].walker;
                                    if ((patrol.direction & 4) != 0) {
                                        patrol.direction -= 4;
                                    }
                                }
                            }

                            if (this.turnPhase == 2 && this.trickTimeLeft == 90) {
                                this.turnPhase = 1;
                                this.stopMoving();
                            }
                        }
                    }
                    break;
                case 4:
                    // The done screen counts toward 80 ticks and then advances by itself. When
                    // caught or in endless mode the counter does not move, so only the soft key in
                    // keyPressed, which sets it to 80, moves on.
                    if (!this.endless && this.turnPhase != 3) {
                        ++this.frameCounter;
                    }

                    if (this.frameCounter >= 80) {
                        this.frameCounter = 0;
                        this.advanceAfterDelay();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Records how far the current mode has been reached, counted from its first level: for
     * example, medium level 10 stores 10 - 8 + 1 = 3. It returns true when it raises the stored
     * value.
     */
    public boolean unlockNextLevel() {
        switch(this.difficulty) {
            case 0:
                if (this.midlet.easyLevels < this.level) {
                    this.midlet.easyLevels = this.level;
                    return true;
                }
            case 1:
                if (this.midlet.mediumLevels < this.level - 8 + 1) {
                    this.midlet.mediumLevels = (byte)(this.level - 8 + 1);
                    return true;
                }
            case 2:
                if (this.midlet.hardLevels < this.level - 21 + 1) {
                    this.midlet.hardLevels = (byte)(this.level - 21 + 1);
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Advances one walking tick while turnPhase is 1. On each change of stepper phase it shifts
     * the sprite offset and frame. At phase 0 it checks the cell ahead and starts the next or
     * queued move, and at phase 3 it commits the move to the grid position. Every tick it also
     * scrolls the view toward the move.
     */
    public void updatePlayerMove() {
        if (this.turnPhase == 1) {
            int previous = this.stepper.current;
            int phase = this.stepper.next();
            // The direction is read before phase 0 can start a new move, so this tick's scroll
            // still follows the step already under way.
            byte direction = this.moveDirection;
            if (previous != phase) {
                // Phase changes add 0, 1, 0, 1 to the frame, so each step adds 2 and every second
                // step subtracts 4; the frame stays within four values, for example 16 to 19 after
                // moveRight.
                this.player.baseX += previous & 1;
                if (phase == 0) {
                    if (this.facing == 0) {
                        this.facing = 1;
                    } else {
                        this.facing = 0;
                        this.player.baseX -= 4;
                    }

                    // At a step boundary the walk stops if the next cell is off the grid, is not 0
                    // or 5, or holds a tricked guard; this mirrors the checks in the four move
                    // methods.
                    switch(this.moveDirection) {
                        case 0:
                            if (this.player.rowIndex == this.gridRows - 1 || this.grid[this.player.colIndex][this.player.rowIndex + 1] != 0 && this.grid[this.player.colIndex][this.player.rowIndex + 1] != 5 || !this.isCellFree(this.player.colIndex, this.player.rowIndex + 1)) {
                                this.stopMoving();
                            }
                            break;
                        case 1:
                            if (this.player.rowIndex == 0 || this.grid[this.player.colIndex][this.player.rowIndex - 1] != 0 && this.grid[this.player.colIndex][this.player.rowIndex - 1] != 5 || !this.isCellFree(this.player.colIndex, this.player.rowIndex - 1)) {
                                this.stopMoving();
                            }
                            break;
                        case 2:
                            if (this.player.colIndex == 7 || this.grid[this.player.colIndex + 1][this.player.rowIndex] != 0 && this.grid[this.player.colIndex + 1][this.player.rowIndex] != 5 || !this.isCellFree(this.player.colIndex + 1, this.player.rowIndex)) {
                                this.stopMoving();
                            }
                            break;
                        case 3:
                            if (this.player.colIndex == 0 || this.grid[this.player.colIndex - 1][this.player.rowIndex] != 0 && this.grid[this.player.colIndex - 1][this.player.rowIndex] != 5 || !this.isCellFree(this.player.colIndex - 1, this.player.rowIndex)) {
                                this.stopMoving();
                            }
                            break;
                        default:
                            break;
                    }

                    // While the key is held, moveQueued keeps the current direction. Once it is
                    // released, the queued move runs here, or the player stops if there is none,
                    // and walking continues only if a key is down again.
                    if (!this.moveQueued) {
                        switch(this.queuedMove) {
                            case 0:
                                this.moveRight();
                                break;
                            case 1:
                                this.moveLeft();
                                break;
                            case 2:
                                this.moveDown();
                                break;
                            case 3:
                                this.moveUp();
                                break;
                            default:
                                this.stopMoving();
                        }

                        this.moveQueued = this.keyHeld;
                        this.queuedMove = -1;
                    }
                } else if (phase == 3) {
                    switch(this.moveDirection) {
                        case 0:
                            ++this.player.rowIndex;
                            break;
                        case 1:
                            --this.player.rowIndex;
                            break;
                        case 2:
                            ++this.player.colIndex;
                            break;
                        case 3:
                            --this.player.colIndex;
                            break;
                        default:
                            break;
                    }
                }

                // Offsets from homeX and homeY per phase: 0 none, 1 (2,1), 2 (3,2), 3 (-2,-1). The
                // sign flips at phase 3 because the position has just moved to the next cell. Each
                // direction sets the signs; for example, direction 2 at phase 2 gives homeX + 3,
                // homeY + 2.
                int shiftX = 0;
                int shiftY = 0;
                if (phase == 1) {
                    shiftX = 2;
                    shiftY = 1;
                } else if (phase == 2) {
                    shiftX = 3;
                    shiftY = 2;
                } else if (phase == 3) {
                    shiftX = -2;
                    shiftY = -1;
                }

                switch(this.moveDirection) {
                    case 0:
                        this.player.biasX = (byte)(this.homeX + shiftX);
                        this.player.biasY = (byte)(this.homeY - shiftY);
                        break;
                    case 1:
                        this.player.biasX = (byte)(this.homeX - shiftX);
                        this.player.biasY = (byte)(this.homeY + shiftY);
                        break;
                    case 2:
                        this.player.biasX = (byte)(this.homeX + shiftX);
                        this.player.biasY = (byte)(this.homeY + shiftY);
                        break;
                    case 3:
                        this.player.biasX = (byte)(this.homeX - shiftX);
                        this.player.biasY = (byte)(this.homeY - shiftY);
                        break;
                    default:
                        break;
                }
            }

            // Moves along a row scroll one unit every tick; moves across columns need 512, so they
            // scroll one unit every second tick.
            this.moveAccumulator += 256;
            switch(direction) {
                case 0:
                    if (this.moveAccumulator >= 256) {
                        this.moveAccumulator -= 256;
                        this.scroller.scroll(1, false);
                    }
                    break;
                case 1:
                    if (this.moveAccumulator >= 256) {
                        this.moveAccumulator -= 256;
                        this.scroller.scroll(-1, false);
                    }
                    break;
                case 2:
                    if (this.moveAccumulator >= 512) {
                        this.moveAccumulator -= 512;
                        this.scroller.scroll(1, false);
                    }
                    break;
                case 3:
                    if (this.moveAccumulator >= 512) {
                        this.moveAccumulator -= 512;
                        this.scroller.scroll(-1, false);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Turns the remaining time into up to 7500 points and adds the time and sighting bonuses when
     * positive. Outside endless mode it adds the result to the total and may grant a continue.
     */
    public void computeLevelScore() {
        int secondsLeft = this.minutes * 60 + this.secondsTens * 10 + this.secondsOnes;
        // After a restart from the checkpoint, the seconds spent before it count against the
        // remaining time, never going below 0.
        if (this.resumed) {
            secondsLeft -= this.elapsedAtCheckpoint;
            if (secondsLeft < 0) {
                secondsLeft = 0;
            }
        }

        // For example, 60 of 120 seconds left gives 60 * 7500 / 120 = 3750. The product is
        // computed in int before narrowing to short.
        this.levelScore = (short)(secondsLeft * 7500 / this.timeLimit);
        if (this.timeBonus > 0) {
            this.levelScore += this.timeBonus;
        }

        if (this.bonusPoints > 0) {
            this.levelScore += this.bonusPoints;
        }

        if (!this.endless) {
            this.score += this.levelScore;
            // Every third level of a mode earns a continue.
            if ((this.level - modeOffsets[this.difficulty] + 1) % 3 == 0) {
                ++this.continues;
            }
        }

    }

    /**
     * The last levels are 7, 20, 40 and 45 for difficulties 0 to 3; any other difficulty counts as
     * having no more levels.
     */
    public boolean hasMoreLevels() {
        switch(this.difficulty) {
            case 0:
                return this.level != 7;
            case 1:
                return this.level != 20;
            case 2:
                return this.level != 40;
            case 3:
                return this.level != 45;
            default:
                return false;
        }
    }

    /**
     * Returns whether any guard not under the mind trick sees the player. It checks the guards
     * from last to first and stops at the first sighting, which also costs bonus points and is
     * stored in caughtBy.
     */
    public boolean checkSpotted() {
        // When invulnerable is set, nothing can spot the player.
        if (this.invulnerable) {
            return false;
        } else {
            boolean spotted = false;
            int playerX = this.player.colIndex;
            int playerY = this.player.rowIndex;

            for (int index = this.sprites.length - 1; index >= 0 && !spotted; --index) {
                Sprite sprite = this.sprites[index];
                Walker patrol = sprite.walker;
                // The low two bits of direction are the heading; bit 4 marks a tricked guard, who
                // sees nothing.
                if ((patrol.direction & 4) == 0) {
                    int guardX = sprite.getColumn();
                    int guardY = sprite.getRow();
                    int dx = playerX - guardX;
                    int dy = playerY - guardY;
                    int distanceX = Math.abs(dx);
                    int distanceY = Math.abs(dy);
                    int heading = patrol.direction & 3;
                    // Sharing a cell with a guard always counts as seen; beyond that, only cells
                    // less than 3 away on both axes are checked.
                    if (distanceX == 0 && distanceY == 0) {
                        spotted = true;
                    } else if (distanceX < 3 && distanceY < 3) {
                        if (sprite.kind == 4) {
                            // Droids look in every direction along a line; walls in between block the view.
                            if (playerX == guardX || playerY == guardY) {
                                spotted = true;
                                int betweenX = guardX;
                                int betweenY = guardY;
                                // At distance 2 the cell halfway between is checked: guard (3,2)
                                // and player (3,4) give cell (3,3), and a 1 there blocks the view.
                                // At distance 1 the guard's own cell is checked.
                                if (distanceX == 2) {
                                    betweenX = guardX + playerX >> 1;
                                } else if (distanceY == 2) {
                                    betweenY = guardY + playerY >> 1;
                                }

                                if (this.grid[betweenX][betweenY] == 1) {
                                    spotted = false;
                                }
                            }
                        } else if (heading == 3 && dx < 0
                                || heading == 2 && dx > 0
                                || heading == 0 && dy > 0
                                || heading == 1 && dy < 0) {
                            switch(heading) {
                                case 0:
                                case 1:
                                    // Facing along the row axis, the guard sees one cell ahead,
                                    // including the cells diagonally ahead, or two cells straight
                                    // ahead unless the middle cell is a 1; headings 2 and 3 do the
                                    // same along columns.
                                    if (distanceX < 2) {
                                        if (distanceY == 1) {
                                            spotted = true;
                                            break;
                                        }
                                        if (distanceX == 0 && this.grid[guardX][guardY + dy / 2] != 1) {
                                            spotted = true;
                                        }
                                    }
                                    break;
                                case 2:
                                case 3:
                                    if (distanceY < 2) {
                                        if (distanceX == 1) {
                                            spotted = true;
                                            break;
                                        }
                                        if (distanceY == 0 && this.grid[guardX + dx / 2][guardY] != 1) {
                                            spotted = true;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // A droid sighting costs 250 bonus points and any other 500, so bonusPoints
                    // can go negative, and computeLevelScore then skips it.
                    if (spotted) {
                        if (sprite.kind == 4) {
                            this.bonusPoints -= 250;
                        } else if (sprite.kind == 3) {
                            this.bonusPoints -= 500;
                        }

                        this.caughtBy = sprite;
                    }
                }
            }

            return spotted;
        }
    }

    /**
     * True the first time the player stands orthogonally next to the goal. That position and the
     * seconds used so far are saved as the checkpoint.
     */
    public boolean nearGoal() {
        if (!this.goalReached && (Math.abs(this.player.colIndex - this.goal.colIndex) == 0 && Math.abs(this.player.rowIndex - this.goal.rowIndex) == 1
                || Math.abs(this.player.colIndex - this.goal.colIndex) == 1 && Math.abs(this.player.rowIndex - this.goal.rowIndex) == 0)) {
            this.checkpointX = (byte) this.player.colIndex;
            this.checkpointY = (byte) this.player.rowIndex;
            // Elapsed time is the limit minus the clock: a 120-second limit with 1:05 left gives
            // 120 - 65 = 55.
            this.elapsedAtCheckpoint = (short)(this.timeLimit - (60 * this.minutes + 10 * this.secondsTens + this.secondsOnes));
            return true;
        } else {
            return false;
        }
    }

    /**
     * The exit only counts after the goal, on its column and on its row or the next one.
     */
    public boolean atExit() {
        return this.goalReached && this.player.colIndex == this.exit.colIndex && (this.player.rowIndex == this.exit.rowIndex || this.player.rowIndex == this.exit.rowIndex + 1);
    }

    /**
     * Runs one tick of the look-around: picks a scroll step for the current actionState, applies
     * it, and ends the look-around once the view has scrolled back to where it started.
     */
    public void updateSlide() {
        int step = 0;
        switch(this.actionState) {
            // Starting a look-around resets the offset and shows frame 20; from then on it is
            // state 3 until a key changes it.
            case 1:
                this.actionState = 3;
                this.slideOffset = 0;
                this.player.baseX = 20;
                break;
            case 2:
                // Scroll back to where the look-around started.
                if (this.slideOffset < -1) {
                    step = 2;
                } else if (this.slideOffset == -1) {
                    step = 1;
                } else if (this.slideOffset == 1) {
                    step = -1;
                } else if (this.slideOffset > 1) {
                    step = -2;
                }
                break;
            case 4:
                if (this.moveQueued) {
                    step = 1;
                }
                break;
            case 5:
                if (this.moveQueued) {
                    step = -1;
                }
                break;
            default:
                break;
        }

        // A scroll that returns 3 is not added to slideOffset, so the offset only counts scrolling
        // that was applied.
        if (step != 0 && this.scroller.scroll(step, true) != 3) {
            this.slideOffset += step;
        }

        // Back at the start, the player is put into the walking phase so stopMoving restores the
        // standing frame.
        if (this.actionState == 2 && this.slideOffset == 0) {
            this.actionState = 0;
            this.player.baseX = 20;
            this.turnPhase = 1;
            this.stopMoving();
        }

    }

    /**
     * Leaves the done or caught screen. After a capture it goes to the menu when no continues are
     * left, else to the checkpoint if the goal was reached, else back to the level's intro. A
     * finished level goes to the level select in endless mode, or otherwise on to the next level.
     */
    public void advanceAfterDelay() {
        if (this.turnPhase == 3) {
            if (!this.endless && this.continues <= 0) {
                this.screen.stop();
                this.releaseImages();
                this.midlet.gameInProgress = false;
                this.midlet.showMainMenu();
                this.goalReached = false;
                this.exited = false;
            } else if (this.goalReached) {
                // Going straight to state 2 skips the intro, since the level is still loaded.
                this.restartFromCheckpoint();
                this.screenState = 2;
            } else {
                this.loadLevel(this.level);
                this.screenState = 1;
            }
        } else if (this.endless) {
            this.screen.stop();
            this.releaseImages();
            this.midlet.gameInProgress = false;
            this.midlet.showLevelSelect(this.difficulty);
            this.goalReached = false;
            this.exited = false;
        } else {
            this.scroller.reset();
            this.grantBonus();
            this.loading = true;
            ++this.level;
            this.screenState = 1;
            this.repaint();
            this.serviceRepaints();
            this.unlockNextLevel();
            this.loadLevel(this.level);
        }

    }

    /**
     * Draws the screen selected by screenState. The play screen draws, in order, the scroller, the
     * HUD, the alert marks when caught, the trick icons, and the fade overlay, which also advances
     * here.
     */
    public void paint(Graphics graphics) {
        try {
            if (this.midlet.textStyle != null && this.midlet.textStyle.font != null) {
                graphics.setFont(this.midlet.textStyle.font);
            }

            switch(this.screenState) {
                case 0:
                    if (this.frameCounter < 40) {
                        graphics.drawImage(this.nokiaLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case LEVEL_INFO:
                    this.drawLevelIntro(graphics);
                    break;
                case PLAY_LEVEL:
                    // Play is not drawn while the sprite sheets are released.
                    if (this.imagesLoaded) {
                        graphics.setColor(this.backColor);
                        graphics.fillRect(0, 0, 96, 65);
                        this.scroller.paint(graphics);
                        this.drawHud(graphics);
                        // The guard that saw the player is marked at once; the other guards are
                        // marked only after 20 paints.
                        if (this.turnPhase == 3) {
                            ++this.blinkFrame;
                            this.drawSprite(this.caughtBy, graphics);
                            if (this.blinkFrame > 20) {
                                for (int index = 0; index < this.sprites.length; ++index) {
                                    if (this.sprites[index] != this.caughtBy) {
                                        this.drawSprite(this.sprites[index], graphics);
                                    }
                                }
                            }
                        }

                        // The trick icon blinks during its last frames.
                        if (this.trickTimeLeft > 30 || (this.trickTimeLeft & 4) != 0) {
                            for (int index = this.sprites.length - 1; index >= 0; --index) {
                                Sprite sprite = this.sprites[index];
                                if ((sprite.walker.direction & 4) != 0) {
                                    int drawX = this.scroller.xOf(sprite);
                                    int drawY = this.scroller.yOf(sprite);
                                    if (this.sprites[index].kind == 3) {
                                        drawX += 5;
                                        drawY -= 15;
                                    } else {
                                        drawX -= 2;
                                        drawY -= 18;
                                    }

                                    // Icons are drawn only when they can overlap the 96 by 65
                                    // screen; anchor 20 is TOP | LEFT.
                                    if (drawX > -26 && drawX < 96 && drawY > -38 && drawY < 65) {
                                        graphics.drawImage(this.trickImage, drawX, drawY, 20);
                                    }
                                }
                            }
                        }

                        // A 96 by 33 block of the fade colour is drawn at rows 0 and 33, which
                        // together cover all 65 rows.
                        if (this.transition != 2) {
                            int bandHeight = 32;
                            ++bandHeight;
                            short[] shade = new short[96 * bandHeight];

                            for (int index = shade.length - 1; index >= 0; --index) {
                                shade[index] = (short) this.fadeAmount;
                            }

                            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

                            for (int top = 0; top < 65; top += bandHeight) {
                                directGraphics.drawPixels(shade, true, 0, 96, 0, top, 96, bandHeight, 0, 4444);
                            }

                            // Every 100 ms the fade moves one alpha step, so a full fade takes 15
                            // steps, about 1.5 s. Reaching black or clear sets transition to 2,
                            // and run reacts to the black case.
                            if (System.currentTimeMillis() - this.lastFrameTime > 100L) {
                                this.lastFrameTime = System.currentTimeMillis();
                                if (this.transition == 0) {
                                    if (this.fadeAmount < 61440) {
                                        this.fadeAmount += 4096;
                                        if (this.fadeAmount > 61440) {
                                            this.fadeAmount = 61440;
                                        }
                                    } else {
                                        this.transition = 2;
                                    }
                                } else if (this.fadeAmount > 0) {
                                    this.fadeAmount -= 4096;
                                    if (this.fadeAmount < 0) {
                                        this.fadeAmount = 0;
                                    }
                                } else {
                                    this.transition = 2;
                                }
                            }
                        }
                    }
                    break;
                case LEVEL_DONE:
                    this.drawEndScreen(graphics);
                    break;
                case GAME_OVER:
                    this.drawScoreScreen(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the alert mark over a guard, switching between its two frames every 4 paints, and only
     * when it can be on screen; a null sprite draws nothing.
     */
    public void drawSprite(Sprite sprite, Graphics graphics) {
        if (sprite != null) {
            int drawX = this.scroller.xOf(sprite);
            int drawY = this.scroller.yOf(sprite);
            if (sprite.kind == 3) {
                drawX += 4;
                drawY -= 20;
            } else {
                drawX += 4;
                drawY -= 20;
            }

            if (drawX > -26 && drawX < 96 && drawY > -38 && drawY < 65) {
                this.alertSheet.drawFrame((this.blinkFrame & 4) >> 2, graphics, drawX, drawY, 20);
            }

        }
    }

    /**
     * Draws the HUD: the charge dots and, outside endless mode, the clock. It also counts the
     * clock down, because that check happens here on each paint of play.
     */
    public void drawHud(Graphics graphics) {
        int dots = this.stepScale >> 12;
        graphics.drawImage(this.hud, 82, 51, 20);

        for (int index = 0; index < dots; ++index) {
            graphics.drawImage(this.pixel, powerDotX[index], powerDotY[index], 20);
        }

        if (!this.endless) {
            // The clock does not run during a fade to black or while caught. During a fade back
            // in, the fade resets lastFrameTime every 100 ms, so the one-second gap is rarely
            // reached.
            if (this.transition != 0 && this.turnPhase != 3) {
                long now = System.currentTimeMillis();
                if (now - this.lastFrameTime > 1000L) {
                    this.lastFrameTime = now;
                    // Borrowing across digits: 1:00 goes to 0:59. Going below 0:00 sets the clock
                    // to 0:00, shows the done screen as caught, and takes a continue.
                    if (--this.secondsOnes < 0) {
                        this.secondsOnes = 9;
                        if (--this.secondsTens < 0) {
                            this.secondsTens = 5;
                            if (--this.minutes < 0) {
                                this.secondsOnes = 0;
                                this.secondsTens = 0;
                                this.minutes = 0;
                                this.screenState = 4;
                                this.turnPhase = 3;
                                --this.continues;
                                if (this.continues == 0) {
                                    this.midlet.submitScore(this.score, this.difficulty);
                                }
                            }
                        }
                    }

                    // A warning sound plays once when the clock reaches 0:09.
                    if (this.minutes == 0 && this.secondsTens == 0 && this.secondsOnes == 9) {
                        this.playSound(6);
                    }
                }
            }

            // Glyph 10 of the digit font sits between the minutes and the tens.
            this.digitFont.draw(10, graphics, 5, 2);
            this.digitFont.draw(this.minutes, graphics, 2, 2);
            this.digitFont.draw(this.secondsTens, graphics, 8, 2);
            this.digitFont.draw(this.secondsOnes, graphics, 12, 2);
        }

    }

    /**
     * Draws the intro: the level number within its mode, the time limit, and either the loading
     * text or OK.
     */
    public void drawLevelIntro(Graphics graphics) {
        graphics.getFont();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(16772710);
        // The number shown is counted from the mode's start: medium level 8 minus 7 shows Level 1.
        // Nothing is drawn for 0 or below.
        int shownLevel = this.level;
        if (this.difficulty == 1) {
            shownLevel -= 7;
        } else if (this.difficulty == 2) {
            shownLevel -= 20;
        } else if (this.difficulty == 3) {
            shownLevel -= 40;
        }

        if (shownLevel > 0) {
            graphics.drawString("Level " + shownLevel, 48, 6, Graphics.HCENTER | Graphics.TOP);
        }

        // The limit is formatted the same way as the clock, so 95 seconds shows 1:35.
        if (!this.endless && this.timeLimit != 0) {
            int limitMinutes = this.timeLimit / 60;
            int limitTens = this.timeLimit % 60 / 10;
            int limitOnes = this.timeLimit % 10;
            graphics.drawString("Time Limit: " + limitMinutes + ":" + limitTens + "" + limitOnes, 48, 18, Graphics.HCENTER | Graphics.TOP);
        }

        if (this.loading) {
            graphics.drawString("Loading…", 3, 55, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("OK", 3, 55, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws either the caught screen or the level-complete screen, choosing by turnPhase. Lines
     * that do not apply are left empty and are still passed to drawWrappedText.
     */
    public void drawEndScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(16772710);
        String continuesLine = "";
        String statusLine = "";
        String progressLine = "";
        int centerX = 48;
        int progressY = 0;
        int headlineY;
        int continuesY;
        int statusY;
        String headline;
        if (this.turnPhase == 3) {
            headlineY = 2;
            continuesY = 23;
            statusY = 43;
            // A clock at 0:00 means the capture came from running out of time, not from a guard.
            if (this.minutes == 0 && this.secondsTens == 0 && this.secondsOnes == 0) {
                headline = "You ran out of time!";
            } else {
                headline = "You were spotted!";
            }

            if (!this.endless && this.continues == 0) {
                continuesLine = "Continues left: " + this.continues;
                statusLine = "Game Over";
            } else {
                if (!this.endless) {
                    continuesLine = "Continues left: " + this.continues;
                }

                statusLine = "Get Ready!";
            }

            graphics.drawString("OK", 3, 55, Graphics.TOP | Graphics.LEFT);
        } else {
            // Progress is the mode's level count completed: medium (13 levels) level 14 shows as
            // level 7, and 100 * 7 / 13 = 53%.
            int levelsInMode = 7;
            int shownLevel = this.level;
            if (this.difficulty == 1) {
                levelsInMode = 13;
                shownLevel -= 7;
            } else if (this.difficulty == 2) {
                levelsInMode = 20;
                shownLevel -= 20;
            } else if (this.difficulty == 3) {
                levelsInMode = 5;
                shownLevel -= 40;
            }

            int percent = 100 * shownLevel / levelsInMode;
            headline = "Level " + shownLevel + " completed";
            if (!this.endless) {
                statusLine = "Total Score: " + this.score;
                progressLine = percent + "% complete";
            }

            headlineY = 2;
            continuesY = -1;
            statusY = 23;
            progressY = 43;
            // Only endless mode shows a Next soft key; otherwise run moves on by itself after 80
            // ticks.
            if (this.endless) {
                graphics.drawString("Next", 3, 55, Graphics.TOP | Graphics.LEFT);
            }
        }

        MenuScreen.drawWrappedText(graphics, headline, centerX, headlineY, 90, 65, graphics.getFont(), 1, true, 17);
        MenuScreen.drawWrappedText(graphics, continuesLine, centerX, continuesY, 90, 65, graphics.getFont(), 1, true, 17);
        MenuScreen.drawWrappedText(graphics, statusLine, centerX, statusY, 90, 65, graphics.getFont(), 1, true, 17);
        MenuScreen.drawWrappedText(graphics, progressLine, centerX, progressY, 90, 65, graphics.getFont(), 1, true, 17);
    }

    /**
     * Final screen after a mode's last level, with the total score and a record line when
     * submitScore reported a new best; a soft key returns to the main menu.
     */
    public void drawScoreScreen(Graphics graphics) {
        Font font = graphics.getFont();
        font.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(16772710);
        String headline = "";
        String scoreLine = "Score: " + this.score;
        String recordLine = "";
        if (this.newRecord) {
            recordLine = "New Record!";
        }

        if (this.difficulty == 0) {
            headline = "Easy mode completed!";
            String hint = "Now try Medium";
        } else if (this.difficulty == 1) {
            headline = "Medium mode completed!";
            String hint = "Now try Hard";
        } else if (this.difficulty == 2) {
            headline = "Hard mode completed!";
        } else if (this.difficulty == 3) {
            headline = "Master mode completed!";
        }

        graphics.drawString("Next", 3, 55, Graphics.TOP | Graphics.LEFT);
        MenuScreen.drawWrappedText(graphics, headline, 48, 2, 90, 65, font, 1, true, 17);
        MenuScreen.drawWrappedText(graphics, scoreLine, 48, 25, 90, 65, font, 1, true, 17);
        MenuScreen.drawWrappedText(graphics, recordLine, 48, 44, 90, 65, font, 1, true, 17);
    }

    /**
     * Spends a full charge to freeze the nearest guards for 100 ticks and turn the player toward
     * them. It returns false and changes nothing unless the charge is exactly full.
     */
    public boolean useMindTrick() {
        if (this.stepScale == 65536) {
            int nearestDistance = Integer.MAX_VALUE;
            // Holds up to 8 guard indices that share the smallest squared distance.
            int[] nearest = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
            int nearestCount = 1;
            int playerX = this.player.colIndex;
            int playerY = this.player.rowIndex;
            int towardX = 0;
            int towardY = 0;

            // Pick the closest guards; ties are all affected.
            for (int index = 0; index < this.sprites.length; ++index) {
                int dx = playerX - this.sprites[index].getColumn();
                int dy = playerY - this.sprites[index].getRow();
                int distance = dx * dx + dy * dy;
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestCount = 1;
                    nearest[nearestCount - 1] = index;
                    towardX = -dx;
                    towardY = -dy;
                } else if (distance == nearestDistance) {
                    ++nearestCount;
                    nearest[nearestCount - 1] = index;
                }
            }

            // Adding 4 sets the trick bit that checkSpotted, isCellFree, paint and run test; run
            // removes it when trickTimeLeft reaches 0.
            for (int index = 0; index < nearestCount; ++index) {
                this.sprites[nearest[index]].walker.direction += 4;
            }

            this.trickTimeLeft = 100;
            // The pose frame faces the larger axis of the offset to the first nearest guard; a
            // guard two rows ahead, (0,2), gives frame 24.
            if (Math.abs(towardX) > Math.abs(towardY)) {
                if (towardX > 0) {
                    this.player.baseX = 22;
                } else {
                    this.player.baseX = 21;
                }
            } else if (towardY > 0) {
                this.player.baseX = 24;
            } else {
                this.player.baseX = 23;
            }

            // The charge drops to 0 and refills through run; the trick also costs 250 of the time
            // bonus.
            this.stepScale -= 65536;
            this.playSound(4);
            this.timeBonus -= 250;
            this.turnPhase = 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Routes key codes by screen. The soft keys are -6, -7 and -5, the arrows are -1 to -4, and 48
     * to 56, 35 and 42 are the '0' to '8', '#' and '*' keys.
     */
    public void keyPressed(int keyCode) {
        switch(this.screenState) {
            case 0:
                // Skipping the splash jumps first to the second image, then to its last tick.
                if (keyCode == -6 || keyCode == -7) {
                    if (this.frameCounter < 40) {
                        this.frameCounter = 40;
                    } else {
                        this.frameCounter = 79;
                    }
                }
                break;
            case 1:
                // The intro cannot be left while the next level is still loading.
                if (!this.loading && (keyCode == -6 || keyCode == -5)) {
                    this.frameCounter = 0;
                    this.screenState = 2;
                }
                break;
            case 2:
                // While not standing, direction keys only queue a move for updatePlayerMove's next
                // step boundary. The right soft key still pauses.
                if (this.turnPhase != 0) {
                    switch(keyCode) {
                        case -7:
                            this.screen.stop();
                            this.releaseImages();
                            this.midlet.showPauseMenu();
                            break;
                        case -4:
                        case 54:
                            if (this.actionState == 0) {
                                this.queuedMove = 2;
                                this.keyHeld = true;
                            }
                            break;
                        case -3:
                        case 52:
                            if (this.actionState == 0) {
                                this.queuedMove = 3;
                                this.keyHeld = true;
                            }
                            break;
                        case -2:
                        case 56:
                            if (this.actionState == 0) {
                                this.queuedMove = 1;
                                this.keyHeld = true;
                            }
                            break;
                        case -1:
                        case 50:
                            if (this.actionState == 0) {
                                this.queuedMove = 0;
                                this.keyHeld = true;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // While standing, a direction key starts its move at once, unless a
                    // look-around is active; then the up and down keys scroll the view instead.
                    switch(keyCode) {
                        case -7:
                            this.screen.stop();
                            this.releaseImages();
                            this.midlet.showPauseMenu();
                            break;
                        case -4:
                        case 54:
                            if (this.actionState == 0) {
                                this.moveDown();
                            }
                            break;
                        case -3:
                        case 52:
                            if (this.actionState == 0) {
                                this.moveUp();
                            }
                            break;
                        case -2:
                        case 56:
                            if (this.actionState != 0) {
                                this.actionState = 5;
                                this.moveQueued = true;
                            } else {
                                this.moveLeft();
                            }
                            break;
                        case -1:
                        case 50:
                            if (this.actionState != 0) {
                                this.actionState = 4;
                                this.moveQueued = true;
                            } else {
                                this.moveRight();
                            }
                            break;
                        // Both '#' and '*' use the mind trick.
                        case 35:
                            this.useMindTrick();
                            break;
                        case 42:
                            this.useMindTrick();
                            break;
                        // '0' starts a look-around, or, if one is active, scrolls back to end it.
                        case 48:
                            if (this.actionState == 0) {
                                this.actionState = 1;
                                this.playSound(5);
                            } else {
                                this.actionState = 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                // The first two soft keys skip the remaining delay; the right soft key leaves, to
                // the level select if caught in endless mode and to the pause menu otherwise.
                if (keyCode != -6 && keyCode != -5) {
                    if (keyCode == -7) {
                        if (this.turnPhase == 3) {
                            this.screen.stop();
                            this.releaseImages();
                            if (this.endless) {
                                this.midlet.showLevelSelect(this.difficulty);
                            } else {
                                this.midlet.showPauseMenu();
                            }
                        } else {
                            this.screen.stop();
                            this.releaseImages();
                            this.midlet.showPauseMenu();
                        }
                    }
                } else {
                    this.frameCounter = 80;
                }
                break;
            case 5:
                if (keyCode == -6 || keyCode == -5) {
                    this.screen.stop();
                    this.releaseImages();
                    this.midlet.showMainMenu();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Starts a step toward row - 1. turnPhase is set to 1 first so that stopMoving resets the
     * standing frame when the cell is blocked.
     */
    public void moveLeft() {
        this.moveDirection = 1;
        this.turnPhase = 1;
        // The target must be on the grid, be floor or exit (0 or 5), and hold no tricked guard;
        // then the walk starts from frame 11.
        if (this.player.rowIndex != 0 && (this.grid[this.player.colIndex][this.player.rowIndex - 1] == 0 || this.grid[this.player.colIndex][this.player.rowIndex - 1] == 5) && this.isCellFree(this.player.colIndex, this.player.rowIndex - 1)) {
            this.moveQueued = true;
            this.player.baseX = 11;
            this.facing = 0;
        } else {
            this.stopMoving();
        }

    }

    /**
     * Same as moveLeft toward row + 1, limited by gridRows, walking from frame 16.
     */
    public void moveRight() {
        this.moveDirection = 0;
        this.turnPhase = 1;
        if (this.player.rowIndex < this.gridRows - 1 && (this.grid[this.player.colIndex][this.player.rowIndex + 1] == 0 || this.grid[this.player.colIndex][this.player.rowIndex + 1] == 5) && this.isCellFree(this.player.colIndex, this.player.rowIndex + 1)) {
            this.moveQueued = true;
            this.player.baseX = 16;
            this.facing = 0;
        } else {
            this.stopMoving();
        }

    }

    /**
     * Same toward column + 1, limited by the 8 columns, walking from frame 1.
     */
    public void moveDown() {
        this.moveDirection = 2;
        this.turnPhase = 1;
        if (this.player.colIndex != 7 && (this.grid[this.player.colIndex + 1][this.player.rowIndex] == 0 || this.grid[this.player.colIndex + 1][this.player.rowIndex] == 5) && this.isCellFree(this.player.colIndex + 1, this.player.rowIndex)) {
            this.moveQueued = true;
            this.player.baseX = 1;
            this.facing = 0;
        } else {
            this.stopMoving();
        }

    }

    /**
     * Same toward column - 1, walking from frame 6.
     */
    public void moveUp() {
        this.moveDirection = 3;
        this.turnPhase = 1;
        if (this.player.colIndex != 0 && (this.grid[this.player.colIndex - 1][this.player.rowIndex] == 0 || this.grid[this.player.colIndex - 1][this.player.rowIndex] == 5) && this.isCellFree(this.player.colIndex - 1, this.player.rowIndex)) {
            this.moveQueued = true;
            this.player.baseX = 6;
            this.facing = 0;
        } else {
            this.stopMoving();
        }

    }

    // Guards under the mind trick block their cell.
    public boolean isCellFree(int x, int y) {
        // Only tricked guards block a cell; a guard not under the trick can be walked into, and
        // checkSpotted then catches the player at distance 0.
        if (this.trickTimeLeft != 0) {
            for (int index = 0; index < this.sprites.length; ++index) {
                Sprite sprite = this.sprites[index];
                if ((sprite.walker.direction & 4) != 0 && sprite.getColumn() == x && sprite.getRow() == y) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Any key release clears both flags, so walking stops at the next step boundary unless a
     * queued move is waiting.
     */
    public void keyReleased(int keyCode) {
        this.moveQueued = false;
        this.keyHeld = false;
    }

    /**
     * Only a walking player is stopped. It returns to its resting offset and the standing frame of
     * the last direction: 15, 10, 0 or 5.
     */
    public void stopMoving() {
        if (this.turnPhase == 1) {
            this.turnPhase = 0;
            this.player.biasX = this.homeX;
            this.player.biasY = this.homeY;
            this.facing = 0;
            switch(this.moveDirection) {
                case 0:
                    this.player.baseX = 15;
                    break;
                case 1:
                    this.player.baseX = 10;
                    break;
                case 2:
                    this.player.baseX = 0;
                    break;
                case 3:
                    this.player.baseX = 5;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Plays a sound when sound is on. Preloaded sounds are replayed; a missing one is loaded from
     * its resource on each call, and loadSounds leaves indices 6 and 7 empty.
     */
    public void playSound(int index) {
        if (this.midlet.soundOn) {
            if (this.sounds[index] != null) {
                this.sounds[index].play(1);
            } else {
                String path = "";
                switch(index) {
                    case 0:
                        path = "/res/fwd.ott";
                        break;
                    case 1:
                        path = "/res/back.ott";
                        break;
                    case 2:
                        path = "/res/door.ott";
                        break;
                    case 3:
                        path = "/res/spot.ott";
                        break;
                    case 4:
                        path = "/res/trick.ott";
                        break;
                    case 5:
                        path = "/res/sight.ott";
                        break;
                    case 6:
                        path = "/res/countdwn.ott";
                        break;
                    case 7:
                        path = "/res/exit.ott";
                        break;
                    default:
                        break;
                }

                Sound sound = this.loadSound(path);
                sound.setGain(255);
                sound.play(1);
            }
        }

    }

    /**
     * Preloads six of the eight sounds into an array of 8; playSound loads the other two when they
     * are needed.
     */
    public void loadSounds() {
        this.sounds = new Sound[8];
        this.sounds[0] = this.loadSound("/res/fwd.ott");
        this.sounds[1] = this.loadSound("/res/back.ott");
        this.sounds[2] = this.loadSound("/res/door.ott");
        this.sounds[3] = this.loadSound("/res/spot.ott");
        this.sounds[4] = this.loadSound("/res/trick.ott");
        this.sounds[5] = this.loadSound("/res/sight.ott");
    }

    /**
     * Builds a tone sound from what one read returns, at most 256 bytes. Any failure inside the
     * try returns null.
     */
    public Sound loadSound(String path) {
        byte[] buffer = new byte[256];
        Sound sound = null;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            int read = stream.read(buffer);
            stream.close();
            byte[] data = new byte[read];
            System.arraycopy(buffer, 0, data, 0, read);
            sound = new Sound(data, Sound.FORMAT_TONE);
            sound.setGain(255);
        } catch (Exception ignored) {
        }

        return sound;
    }

    /**
     * Drops the four sprite sheet images and asks for garbage collection; imagesLoaded stops play
     * from being painted until reloadImages puts them back.
     */
    public void releaseImages() {
        this.imagesLoaded = false;
        this.jediSheet.sheetImage = null;
        this.droidSheet.sheetImage = null;
        this.geonosianSheet.sheetImage = null;
        this.alertSheet.sheetImage = null;
        System.gc();
    }

    /**
     * Reloads the images that releaseImages dropped, marking them loaded first.
     */
    public void reloadImages() {
        this.imagesLoaded = true;

        try {
            this.jediSheet.sheetImage = Image.createImage("/res/jedi.png");
            this.droidSheet.sheetImage = Image.createImage("/res/droid.png");
            this.geonosianSheet.sheetImage = Image.createImage("/res/geonosian.png");
            this.alertSheet.sheetImage = Image.createImage("/res/alert.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a ticker if none is running and resets lastFrameTime, so the clock and fade checks
     * measure from now and not from before the canvas was hidden.
     */
    public void showNotify() {
        if (this.screen == null || this.screen.timer == null) {
            this.screen = new Ticker(this);
        }

        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Hiding the canvas pauses the game.
     */
    public void hideNotify() {
        this.pauseGame();
    }

    /**
     * Acts only while a ticker is running. It stops the ticker and sounds, and except on the
     * splash it also drops the sprite images and opens the pause menu.
     */
    public void pauseGame() {
        if (this.screen != null && this.screen.timer != null) {
            this.screen.stop();
            this.stopSounds();
            if (this.screenState != 0) {
                this.releaseImages();
                this.moveQueued = false;
                this.midlet.showPauseMenu();
            }
        }

    }

    public void stopSounds() {
        if (this.sounds != null) {
            for (int index = 0; index < this.sounds.length; ++index) {
                if (this.sounds[index] != null) {
                    this.sounds[index].stop();
                }
            }

        }
    }

    /**
     * Resets both bonuses before the next level is loaded.
     */
    public void grantBonus() {
        this.bonusPoints = 2000;
        this.timeBonus = 1000;
    }

    // Loads the level images from images.dat, recoloured with the level's palettes.
    public void loadLevelImages(int palette) {
        DataInputStream stream = null;
        try {
            // images.dat holds length-prefixed PNGs in a fixed order: 15 tiles recoloured with
            // palette_N, the background with palette_Na, the door without recolouring, and the
            // piece sheet with palette_Nb.
            byte[] tilePalette = this.readPaletteData("palette_" + palette);
            stream = new DataInputStream(this.getClass().getResourceAsStream("/res/images.dat"));
            this.levelImages = new Image[17];

            for (int index = 0; index < 15; ++index) {
                int size = readInt(stream);
                byte[] data = new byte[size];
                stream.readFully(data, 0, size);
                applyPalette(data, tilePalette);
                this.levelImages[index] = Image.createImage(data, 0, size);
            }

            byte[] backgroundPalette = this.readPaletteData("palette_" + palette + "a");
            int backgroundSize = readInt(stream);
            byte[] backgroundData = new byte[backgroundSize];
            stream.readFully(backgroundData, 0, backgroundSize);
            applyPalette(backgroundData, backgroundPalette);
            this.background = Image.createImage(backgroundData, 0, backgroundSize);
            // A scroller, goal or exit that already exists is pointed at the new images, so a
            // palette change does not need the level rebuilt.
            if (this.scroller != null) {
                this.scroller.createFrames(this.background, this.tileSheet, this.overlay);
            }

            int doorSize = readInt(stream);
            byte[] doorData = new byte[doorSize];
            stream.readFully(doorData, 0, doorSize);
            this.levelImages[16] = Image.createImage(doorData, 0, doorSize);
            if (this.goal != null) {
                this.goal.image = this.levelImages[16];
            }

            byte[] piecePalette = this.readPaletteData("palette_" + palette + "b");
            int pieceSize = readInt(stream);
            byte[] pieceData = new byte[pieceSize];
            stream.readFully(pieceData, 0, pieceSize);
            applyPalette(pieceData, piecePalette);
            this.pieceSheet = new TileSheet(Image.createImage(pieceData, 0, pieceSize), 1, 2, true);
            if (this.exit != null) {
                this.exit.animation = this.pieceSheet;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Reads one palette resource in a single read of at most 256 bytes, returning just the bytes
     * read, or null after any failure.
     */
    public byte[] readPaletteData(String name) {
        byte[] buffer = new byte[256];

        InputStream stream = null;
        try {
            stream = this.getClass().getResourceAsStream("/res/" + name + ".dat");
            int read = stream.read(buffer);
            byte[] data = new byte[read];
            System.arraycopy(buffer, 0, data, 0, read);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Walks the PNG chunks and overwrites the PLTE chunk data (plus CRC) with the given palette.
    public static void applyPalette(byte[] png, byte[] palette) {
        // PNG chunks start after the 8-byte signature; each chunk is 4 length bytes, 4 type bytes,
        // the data and a 4-byte CRC, so the next one is length + 12 further on.
        int offset = 8;
        int chunkLength;

        for (int chunk = 0; offset < 1860 || chunk > 20; chunk++, offset = offset + chunkLength + 12) {
            chunkLength = bytesToInt(copyBytes(png, offset, 4));
            if (new String(copyBytes(png, offset + 4, 4)).equals("PLTE")) {
                // Copies length + 4 bytes, the colour data and its CRC, so the palette resource
                // must hold both; a 16-colour palette of 48 bytes copies 52.
                System.arraycopy(palette, 0, png, offset + 8, chunkLength + 4);
                break;
            }
        }

    }

    /**
     * Returns a new array holding length bytes of source starting at offset.
     */
    public static final byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(source, offset, copy, 0, length);
        return copy;
    }

    /**
     * Reads the first four bytes as an unsigned big-endian int: {0, 0, 1, 2} gives 258. Negative
     * bytes are mapped into 0 to 255 first.
     */
    public static final int bytesToInt(byte[] bytes) {
        int[] values = new int[bytes.length];

        for (int index = 0; index < bytes.length; ++index) {
            if (bytes[index] < 0) {
                values[index] = 256 + bytes[index];
            } else {
                values[index] = bytes[index];
            }
        }

        return (values[0] << 24) + (values[1] << 16) + (values[2] << 8) + values[3];
    }

    /**
     * Reads one big-endian 4-byte length from the stream, as the records in images.dat start with.
     */
    public static final int readInt(InputStream stream) throws IOException {
        byte[] bytes = new byte[4];

        for (int index = 0; index < 4; ++index) {
            bytes[index] = (byte) stream.read();
        }

        return bytesToInt(bytes);
    }
}
