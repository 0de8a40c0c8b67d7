/*
 * Runs a game canvas with three screens: a splash screen that times out, a 2×2 face picker, and a
 * race along a spline track drawn in perspective. During a race, run() advances one game tick. It
 * handles the countdown or the finish sequence, moves player.trickScore (the code's distance along
 * the track) by player.speed, and steps cursorNode through a linked list of TrackNode obstacles
 * sorted by distance. It then applies collisions and player state, and rebuilds the per-screen-row
 * arrays that paint() reads. Drawing layers sky, snow, track surface, obstacles from far to near,
 * HUD digits and the rider, all cut from sprite sheets by drawSprite. loadCourse must build track
 * and the obstacle list before reset() and the first tick read them.
 */
package com.bradetro.j2me.luke;

import com.bradetro.j2me.racetrack.TrackSpline;
import com.bradetro.j2me.racetrack.Vector3;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable
{
    private LukeMidlet midlet;
    /**
     * Screen state: 1 splash, 2 face picker, 3 race; setState(0) is used when handing control to
     * the midlet's other screens.
     */
    public int state;
    /**
     * Splash tick counter: run() leaves the splash once it exceeds 50, and any key sets it to 50
     * so the very next tick leaves.
     */
    private int idleTicks;
    /**
     * -1 while racing; set to 40 when the finish is reached, then counted down once per run()
     * call, with finishRace called when it hits 0.
     */
    private int finishCountdown = -1;
    private RepeatingTask ticker;
    public ResourceLoader assets;
    private Sound[] sounds;
    public byte[] metadata;
    public boolean vibrates = false;
    public boolean soundOn = true;
    private Skier skier;
    private Image splashImage;
    private Image mountainImage;
    private Image hudImage;
    private Image snowImage;
    private Image boarderImage;
    private int skierX = 51;
    private int skierY = 98;
    /**
     * Ticks before the rider returns to frame 28 at x 51. While it is at least 1, both the sprite
     * and the collision x are shifted 5 toward the turn side. It is set to -1 once it runs out.
     */
    private int trickTicks;
    public int score = 0;
    public int bonusScore = 0;
    public int prevScore = 0;
    public int penalty = 0;
    /**
     * startTime and pauseTime together give the race clock; pauseTime holds elapsed ms while
     * stopped, and after the finish it holds the frozen race time.
     */
    public long startTime;
    public int pauseTime;
    public byte courseId;
    public byte faceId;
    public int mode;
    /**
     * Starts at -1 so the first race frame always builds scoreChars.
     */
    private int lastScore = -1;
    private Font font;
    private TrackSpline track;
    public GameState player;
    /**
     * firstNode is the head of the obstacle list; cursorNode is the next node ahead of the rider,
     * the one checkCollisions tests.
     */
    private TrackNode firstNode;
    private TrackNode cursorNode;
    /**
     * These three arrays are indexed by screen row 0..127, despite their names. They hold track
     * centre x, depth of the nearest surface on that row (Integer.MAX_VALUE when none) and
     * projection factor, and updateHorizon rebuilds them each tick.
     */
    private int[] columnX;
    private int[] columnY;
    private int[] columnScale;
    /**
     * Topmost screen row reached by the track surface; obstacles projected above it are not drawn,
     * and drawHorizon skips bands above it.
     */
    private int clipTop;
    private Vector3 sampleCursor;
    private boolean firstRun;
    private char[] digitBuf = new char[2];
    public int frameCount;
    /**
     * pixelBuf holds 32 rows of 128 ARGB 4444 pixels; groundRow is a fully transparent row and
     * skyRow an opaque white one, copied in by drawHorizon.
     */
    private short[] pixelBuf;
    private short[] skyRow;
    private short[] groundRow;
    private DirectGraphics directGfx;
    /**
     * One MotionState per obstacle type, shared by every TrackNode of that type, so loadImages
     * sizes them once for all nodes.
     */
    private MotionState[] spriteTypes;
    private int trackLength;
    /**
     * Distance along the track at which the finish sequence starts; set by loadCourse from
     * trackLength and mode.
     */
    private int finishPos;
    /**
     * Ticks left before a crashed rider is restarted by updatePlayer; triggerFinish sets it to
     * Integer.MAX_VALUE so no restart comes before finishRace.
     */
    private int pendingDelay;
    public char[] timeChars;
    public char[] scoreChars;
    /**
     * Delayed jump: when pendingTicks counts down to 0, run() makes skier jump with pendingType;
     * -1 means no jump is queued.
     */
    private int pendingType;
    private int pendingTicks;
    private Image facesImage;
    /**
     * Track centre x divided by 64 at the previous tick, so updateSlope applies only the change.
     */
    private int lastSlope;
    /**
     * Set once the mode 1 jump at a type 7 node has started, by aimJump or updateTrack, so it
     * fires only once until reset.
     */
    private boolean finishTriggered;
    private Image crowdImage;
    /**
     * Screen row where the crowd band meets the snow in mode 1; clipHorizon only ever raises it
     * toward 127 until reset sets it to 0.
     */
    private int crowdTop;
    /**
     * Projection focal length used by projectSample and passed to TrackSpline.
     */
    public int scale;
    /**
     * Seconds left before the start; run() lowers it by one per second with a beep.
     */
    public int countdown;
    public long lastBeepTime;
    private Sound beep;
    private TrackNode pendingNode;
    
    Image[] images;
    int[] imageWidths;
    int[] imageHeights;
    int[] cellWidths;
    int[] cellHeights;

    /**
     * Grid of each sprite sheet: sheet 0 has 5 columns of 6 frames, sheets 1 to 5 have a single
     * column of 4 frames, sheet 6 a single column of 12 digit frames.
     */
    int[] cellsPerRow = {5, 1, 1, 1, 1, 1, 1};
    int[] cellsPerCol = {6, 4, 4, 4, 4, 4, 12};

    /**
     * Starts on the splash screen; setState(1) runs while state is still 0, so nothing is torn
     * down first.
     */
    public RaceCanvas(LukeMidlet midlet) {
        this.midlet = midlet;
        this.assets = new ResourceLoader();
        this.firstRun = true;
        this.player = new GameState();
        setState(1);
        this.pendingType = -1;
        this.spriteTypes = new MotionState[9];
        for (int i = 0; i < 9; i++) {
            this.spriteTypes[i] = new MotionState(i);
        }
        this.scale = 120;
    }

    /**
     * Frees what the old state loaded before switching, then loads what the new state needs, so
     * calling setState(3) while racing drops and reloads the race images.
     */
    public void setState(int newState) {
        switch (state) {
            case 1:
                splashImage = null;
                break;

            case 3:
                mountainImage = null;
                hudImage = null;
                snowImage = null;
                crowdImage = null;
                timeChars = null;
                scoreChars = null;
                boarderImage = null;
                releaseImages();
                break;
        }

        state = newState;

        System.gc();
        switch (newState) {
            case 1:
                splashImage = assets.loadImage("splash.png");
                break;

            case 2:
                faceId = 1;
                break;

            case 3:
                System.gc();
                mountainImage = assets.loadImage("mountain.png");
                hudImage = assets.loadImage("hud.png");
                snowImage = assets.loadImage("snow.png");
                // state already holds newState here, so this test is true whenever firstRun is,
                // and loadLevel runs only for the first race.
                if (firstRun && state == 3) {
                    loadLevel();
                    firstRun = false;
                }
                // Order matters: loadLevel provides metadata for loadBorders and
                // player.loadSlopeData, and loadImages takes boarderImage as sprite sheet 0.
                loadBorders();
                player.loadSlopeData(faceId - 1, metadata);
                loadImages();
                if (mode == 1) {
                    crowdImage = assets.loadImage("crowds.png");
                }
                // timeChars and scoreChars hold digit values 0 to 9 used as frame numbers, not
                // characters; slots 1 and 4 are never drawn, because drawTime uses fixed frames
                // for the separators.
                timeChars = new char[7];
                timeChars[1] = ':';
                timeChars[4] = '.';
                scoreChars = new char[5];
                break;
        }
    }

    /**
     * Loads data kept for the whole session: metadata, which loadBorders, player.loadSlopeData and
     * Skier read; the three 128-entry row arrays; the pixel buffers; and a Skier of variant 0.
     */
    public void loadLevel() {
        this.metadata = assets.loadResource("/res/metadata.dat", true);
        this.columnX = new int[128];
        this.columnY = new int[128];
        this.columnScale = new int[128];
        this.sampleCursor = new Vector3();
        initBuffers();
        this.skier = new Skier(this, metadata, 0);
        // System face, plain style, small size.
        this.font = Font.getFont(0, 0, 8);
    }

    /**
     * Creates the RepeatingTask once, with this canvas and 80. It then shifts startTime back by
     * the stored pauseTime so the clock resumes where stopTimer froze it; pauseTime 5000 makes the
     * clock read 5 s at once.
     */
    public synchronized void startTimer() {
        if (ticker == null) {
            ticker = new RepeatingTask(this, 80);
        }
        startTime = System.currentTimeMillis() - (long) pauseTime;
        pauseTime = 0;
    }
    
    /**
     * While finishCountdown is -1, saves the elapsed race time into pauseTime. During the finish,
     * pauseTime already holds the time frozen by updateTrack, so it is kept for finishRace.
     */
    public synchronized void stopTimer() {
        if (ticker != null) {
            ticker.cancelTimer();
            ticker = null;
            if (finishCountdown == -1) {
                long now = System.currentTimeMillis();
                pauseTime = (int) (now - startTime);
                startTime = now;
            }
        }
    }

    public void paint(Graphics graphics) {
        switch (state) {
            case 1:
                if (splashImage == null) {
                    graphics.drawString("Splash goes here", 0, 0, 20);
                } else {
                    graphics.drawImage(splashImage, 0, 0, 20);
                }
                break;

            case 2:
                // faces.png is loaded on the first picker frame and dropped when a face is
                // confirmed.
                if (facesImage == null) {
                    facesImage = assets.loadImage("faces.png");
                }
                if (facesImage != null) {
                    graphics.drawImage(facesImage, 0, 0, 20);
                    // The sheet is a 2×2 grid of 64-pixel faces numbered 1 2 / 3 4. The cases
                    // shift the box by a pixel so neighbouring boxes line up; faceId 4 gives x 63,
                    // y 62, w 64, h 65.
                    int x = 0, y = 0, w = 64, h = 64;
                    switch (faceId) {
                        case 1:
                            x = 0;
                            y = 0;
                            w++;
                            break;

                        case 2:
                            x = w - 1;
                            y = 0;
                            break;

                        case 3:
                            x = 0;
                            y = h - 2;
                            w++;
                            h++;
                            break;

                        case 4:
                            x = w - 1;
                            y = h - 2;
                            h++;
                            break;
                    }
                    // Three nested yellow rectangles form a 3-pixel border, with black outlines
                    // just outside and just inside it.
                    graphics.setColor(0xFFFF00);
                    graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
                    graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
                    graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
                    graphics.setColor(0);
                    graphics.drawRect(x, y, w, h);
                    graphics.drawRect(x + 4, y + 4, w - 8, h - 8);
                }
                break;

            case 3:
                frameCount++;
                drawScene(graphics);
                break;
        }
    }

    /**
     * Paints one race frame back to front: sky, mountain, crowd or snow fill, track surface,
     * obstacles, HUD, rider, then any overlay text. It uses the row arrays, clipTop and crowdTop
     * left by the last updateHorizon call.
     */
    public final void drawScene(Graphics graphics) {
        int scrollX = track.getYaw();
        // Equals 20 + getPitch().
        int horizonY = -(-20 + -track.getPitch());
        if (mode == 1) {
            // In mode 1 the horizon moves up as crowdTop grows and down with skier.height. With
            // crowdTop 80 and height 0 it is -35 - 20 = -55, so the negative-height fillRect draws
            // no sky.
            horizonY = -35 - (crowdTop >> 2) + skier.height;
        }
        graphics.setColor(0x88ddff);
        graphics.fillRect(0, 0, 128, horizonY);
        // Anchor 17 is HCENTER | TOP; the mountain scrolls against getYaw().
        graphics.drawImage(mountainImage, 36 - scrollX, horizonY, 17);
        if (mode == 1 && crowdImage != null) {
            // The crowd band sits 128 rows below the horizon. The image is drawn at x 0 and again
            // mirrored at x 64, 25 rows above that line, with white filled below.
            int crowdY = horizonY + 128;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, crowdY, 128, 128 - crowdY);
            if (directGfx == null) {
                directGfx = DirectUtils.getDirectGraphics(graphics);
            }
            directGfx.drawImage(crowdImage, 0, (crowdY - 25), 20, 0);
            directGfx.drawImage(crowdImage, 64, (crowdY - 25), 20, DirectGraphics.FLIP_HORIZONTAL);
            // Once the node behind the cursor is type 7, the snow fill is skipped and the white
            // under the crowd stays visible.
            if (((cursorNode.prev == null) || (cursorNode.prev.motion.type != 7))) {
                graphics.setColor(0xdeeeee);
                graphics.fillRect(0, crowdTop, 128, 128 - crowdTop);
            }
        } else {
            graphics.setColor(0xdeeeee);
            // Snow colour from the top of the track surface down; drawHorizon then lays the white
            // track over it.
            graphics.fillRect(0, clipTop, 128, 128 - clipTop);
        }
        drawHorizon(graphics);
        drawObstacles(graphics);
        graphics.drawImage(hudImage, 0, 0, 20);
        graphics.setColor(0);
        // The digits are rebuilt only when the score has changed since the last frame.
        if (score != lastScore) {
            updateScoreChars();
            lastScore = score;
        }
        drawScore(graphics, 2, 4);
        graphics.setColor(0xffff00);
        // Bar width is speed/16 + speed/128; speed 128 gives 8 + 1 = 9 pixels.
        graphics.fillRect(46, 5, (player.speed >> 4) + (player.speed >> 7), 5);
        if (mode == 0 || mode == 2) {
            drawTime(graphics, 87, 4);
        }
        skier.draw(graphics);
        if (!skier.crashed) {
            // Spray shows only in the first 27 ticks of the 40-tick finish, and not while airborne.
            if (snowImage != null && finishCountdown > 0 && finishCountdown > 13 && player.state != 8) {
                graphics.drawImage(snowImage, skierX + (trickTicks < 1 ? 0 : 1) * 5 * (player.state == 3 ? 1 : -1), skierY, 20);
            }
            // player.height doubles as the frame number in sheet 0. With 6 frames per column,
            // frame 17 is column 2, row 5.
            drawSprite(graphics, skierX + (trickTicks < 1 ? 0 : 5) * (player.state == 3 ? 1 : -1), skierY, 0, player.height, 0);
        } else {
            // While airborne (skier.crashed), a grey 6×8 block is drawn under the sprite centre, and
            // the sprite is raised by skier.height.
            int blockY = skierY + cellHeights[0];
            if (mode == 1) {
                blockY += (skier.height - 4);
            }
            graphics.setColor(0x808080);
            graphics.fillRect(skierX + (cellWidths[0] >> 1) - 3, blockY, 6, 8);
            drawSprite(graphics, skierX, skierY - skier.height, 0, player.height, 0);
        }
        // drawSprite leaves a one-cell clip behind, so the whole screen is restored before the
        // text is drawn.
        graphics.setClip(0, 0, 128, 128);
        if (finishCountdown > 0) {
            graphics.setFont(Font.getFont(32, 1, 0));
            String text = "FINISH!";
            graphics.setColor(0);
            // Four black copies one pixel off on each diagonal outline the red text; the font
            // switches to bold medium monospace and back to plain small.
            graphics.drawString(text, 65, 61, 17);
            graphics.drawString(text, 65, 59, 17);
            graphics.drawString(text, 63, 61, 17);
            graphics.drawString(text, 63, 59, 17);
            graphics.setColor(0xff0000);
            graphics.drawString("FINISH!", 64, 60, 17);
            graphics.setFont(Font.getFont(32, 0, 8));
            // Holds the rider still on every frame of the finish sequence.
            player.speed = 0;
        } else if (countdown > 0) {
            graphics.setFont(Font.getFont(32, 1, 0));
            graphics.setColor(0);
            graphics.drawString(countdown + "...", 64, 60, 17);
            graphics.setFont(Font.getFont(32, 0, 8));
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Negative codes are the Nokia FullCanvas keys: -1 up, -2 down, -3 left, -4 right, -5 select,
     * -6 and -7 soft keys. Codes 48 to 56 are the keypad characters '0' to '8'.
     */
    public void keyPressed(int keyCode) {
        if (state == 1) {
            // Any key on the splash makes the next run() tick leave it.
            this.idleTicks = 50;
            return;
        } else if (state == 2) {
            switch (keyCode) {
                case -7:
                    setState(0);
                    midlet.commandAction(midlet.backCommand, this);
                    break;

                case -6:
                case -5:
                case 48:
                case 53:
                    // Starts the race. The picker image is freed before the race images load, and
                    // reset runs after setState(3) so that skier and metadata exist.
                    setFaceId(faceId);
                    facesImage = null;
                    System.gc();
                    setState(3);
                    reset();
                    startTimer();
                    break;

                case -4:
                case 54:
                    // Moves within the 2×2 face grid; moves that would leave the grid are ignored.
                    if (faceId == 1 || faceId == 3) faceId++;
                    break;

                case -3:
                case 52:
                    if (faceId == 2 || faceId == 4) faceId--;
                    break;

                case -2:
                case 56:
                    if (faceId == 1 || faceId == 2) faceId += 2;
                    break;

                case -1:
                case 50:
                    if (faceId == 3 || faceId == 4) faceId -= 2;
                    break;
            }
            // After a confirm, the race ticks take over the repainting.
            if (state != 3) {
                repaint();
                serviceRepaints();
            }
            return;
        } else if ((finishCountdown > 0) || (countdown > 0)) {
            return;
        }
        // Any soft key, select or 0 opens the main menu and freezes the clock.
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 48:
                midlet.showMainMenu();
                stopTimer();
                break;

            case -4:
            case 54:
                // States 4, 5 and 8 block the turn. In 4 and 5 the key steers skier instead, and
                // in 8 (set by onCrash) it does nothing.
                if (player.state != 4 && player.state != 5 && player.state != 8) {
                    player.setState(3);
                } else {
                    if (player.state != 8) {
                        skier.steer(6);
                    }
                }
                break;

            case -3:
            case 52:
                if (player.state != 4 && player.state != 5 && player.state != 8) {
                    player.setState(2);
                } else {
                    if (player.state != 8) {
                        skier.steer(4);
                    }
                }
                break;

            // Only the keypad 8 and 2 act here; the down and up arrows have no race case.
            case 56:
                if (player.state == 5) {
                    skier.tuck();
                } else {
                    if (player.state != 8 && player.state != 4) {
                        // State 7 brakes by 12 per tick in updatePlayer. Leaving state 6's frame 5
                        // restores frame 28 and clears trickTicks.
                        player.setState(7);
                        if (player.height == 5) {
                            player.height = 28;
                            trickTicks = 0;
                        }
                    }
                }
                break;

            case 50:
                if (player.state == 5) {
                    skier.tuck();
                } else {
                    if (player.state != 8 && player.state != 4) {
                        // State 6 accelerates in updatePlayer; frame 5 is held for 16 ticks, and
                        // then updatePlayer puts back frame 28.
                        player.setState(6);
                        player.height = 5;
                        trickTicks = 16;
                    }
                }
                break;

            case 53:
                if (player.state != 8) {
                    if (player.state != 4 && player.state != 5) {
                        player.height = 11;
                        // In mode 1 the jump strength depends on when the key is pressed. In mode
                        // 0, a jump queued by a ramp contact fires at once with bit 0x10 added,
                        // giving 0x14 or 0x12. Otherwise the plain jump type 17 is used.
                        if (mode == 1) {
                            aimJump();
                        } else if (pendingType != -1 && mode != 2) {
                            skier.jump(player.speed, (byte)(pendingType | 0x10));
                            pendingType = -1;
                            pendingTicks = 0;
                        } else {
                            skier.jump(player.speed, (byte)17);
                        }
                    } else {
                        // In states 4 and 5 the key calls stand or tuck on skier.
                        if (player.state != 5) {
                            skier.stand();
                        } else {
                            skier.tuck();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Releasing any key hands control back through player.activate, unless skier is not created
     * yet, skier.crashed is set, or the countdown or finish is running.
     */
    public void keyReleased(int keyCode) {
        if (skier != null && player != null && !skier.crashed) {
            if (finishCountdown > 0 || countdown > 0) {
                return;
            }
            player.activate();
        }
    }
    
    /**
     * Scales the jump by how far trickScore has gone between the previous node and a type 7 cursor
     * node. With distances 4096 and 8192, span/100 is 40; trickScore 6144 gives ratio 51, and
     * speed 164 gives target 64 + 51*100/100 = 115. finishTriggered stops updateTrack from
     * starting its own jump for this node.
     */
    private final void aimJump() {
        if (cursorNode.motion.type == 7) {
            final TrackNode node1 = cursorNode;
            final TrackNode node2 = cursorNode.prev;
            final int span = node1.distance - node2.distance;
            final int ratio = (player.trickScore - node2.distance) / (span / 100);
            final int origin = 64;
            final int target = origin + ratio * Math.max(player.speed - origin, 1) / 100;
            finishTriggered = true;
            skier.jump(target, (byte)24);
        } else {
            skier.jump(player.speed, (byte)17);
        }
    }

    public void run() {
        // Splash ticks only count toward the timeout.
        if (state == 1) {
            idleTicks++;
            if (idleTicks > 50) {
                setState(0);
                midlet.returnToMenu();
            }
            return;
        }
        if (finishCountdown > 0) {
            // At 0 the race ends and the rest of the tick is skipped.
            finishCountdown--;
            if (finishCountdown == 0) {
                finishRace();
                return;
            }
        } else if (state == 3 && (mode == 0 || mode == 2) && countdown == 0) {
            updateTimeChars();
        }
        if (countdown != 0) {
            // One step per second, each with a beep. The step to 0 starts the clock, switches to a
            // 1500 Hz, 500 ms tone and resets player.
            if (System.currentTimeMillis() - lastBeepTime > 1000L) {
                countdown--;
                if (countdown == 0) {
                    startTime = System.currentTimeMillis();
                    pauseTime = 0;
                    beep = new Sound(1500, 500L);
                    player.reset();
                }
                if (soundOn) {
                    beep.play(1);
                }
                lastBeepTime = System.currentTimeMillis();
            }
        } else if (player.state == 1 && player.speed < player.maxSpeed) {
            player.speed = player.speed + 2;
        }
        // Ramp contacts in checkCollisions queue their jump a few ticks ahead.
        if (pendingTicks > 0) {
            pendingTicks--;
            if (pendingTicks == 0) {
                skier.jump(player.speed, (byte)pendingType);
                pendingType = -1;
            }
        }
        // Order matters. updateTrack moves trickScore and cursorNode and sets track.position,
        // which updateSlope and checkCollisions read. updateHorizon runs last so paint sees this
        // tick's rows, and serviceRepaints paints before run returns.
        skier.update();
        updateTrack();
        updateSlope();
        checkCollisions();
        updatePlayer();
        updateHorizon();
        repaint();
        serviceRepaints();
    }

    /**
     * Vibrates at strength 50 for millis ms; the first failure turns vibration off for the rest of
     * the session.
     */
    public void vibrate(int millis) {
        if (vibrates) {
            try {
                DeviceControl.startVibra(50, millis);
            } catch (Exception e) {
                vibrates = false;
            }
        }
    }

    /**
     * Four tone clips sit at fixed offsets in the courses.dat bytes loadCourse passes in. Clip 0
     * plays at the finish, 1 on a crash, 2 when the rider hits a type 1 node and 3 when passing
     * one.
     */
    public void loadSounds(byte[] data) {
        sounds = new Sound[4];
        sounds[0] = loadSound(data, 7473);
        sounds[1] = loadSound(data, 7500);
        sounds[2] = loadSound(data, 7520);
        sounds[3] = loadSound(data, 7534);
    }

    /**
     * Each clip is a 2-byte big-endian length followed by that many bytes of tone data; bytes 0x00
     * 0x19 mean 25 bytes follow.
     */
    public Sound loadSound(byte[] data, int offset) {
        int length = (data[offset] << 8) | data[offset + 1];
        byte[] buf = new byte[length];
        System.arraycopy(data, offset + 2, buf, 0, length);
        Sound sound = new Sound(buf, Sound.FORMAT_TONE);
        sound.init(buf, Sound.FORMAT_TONE);
        return sound;
    }

    /**
     * Errors from play are swallowed so that a sound failure does not stop the game tick.
     */
    public void playSound(int index) {
        if (soundOn && sounds != null && sounds[index] != null) {
            try {
                sounds[index].play(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Leaving the canvas mid-race, before state 9, sends the player back to the menu.
     */
    public void hideNotify() {
        if (state == 3 && player != null && player.state != 9) {
            midlet.returnToMenu();
        }
    }

    /**
     * Puts the race back at the start of the course. It needs track and firstNode from loadCourse
     * and skier from loadLevel.
     */
    public void reset() {
        player.reset();
        cursorNode = firstNode;
        track.setPosition(player.lateral, player.trickScore);
        // Seeding lastSlope from the current position stops updateSlope from applying the whole
        // track offset as one shove on the first tick.
        lastSlope = track.position.x >> 6;
        finishTriggered = false;
        if (mode == 1) {
            crowdTop = 0;
            // Mode 1 uses Skier variant 1 and the other modes variant 0; a new Skier is built only
            // when the variant differs.
            if (skier.variant != 1) {
                skier = new Skier(this, metadata, 1);
            }
        } else if (skier.variant != 0) {
            skier = new Skier(this, metadata, 0);
        }
        System.gc();
        startTime = System.currentTimeMillis();
        pauseTime = 0;
        score = 0;
        penalty = 0;
        prevScore = 0;
        skierX = 51;
        skierY = 98;
        skier.crashed = false;
        skier.ducked = false;
        finishCountdown = -1;
        // Three countdown steps of one second each follow, driven by run(); the first 1000 Hz beep
        // plays now.
        countdown = 3;
        lastBeepTime = System.currentTimeMillis();
        if (soundOn) {
            beep = new Sound(1000, 250L);
            beep.play(1);
        }
    }

    /**
     * pauseTime holds the frozen race time in ms. Mode 0 adds a bonus of (240000 - ms)/48, never
     * below 0, so 120000 ms gives 2500; prevScore keeps the score before the bonus, less penalty.
     * Mode 1 sets score to prevScore, doubled when penalty is positive. Mode 2 keeps the score
     * unchanged.
     */
    private void finishRace() {
        int elapsed = pauseTime;
        switch (mode) {
            case 0:
                bonusScore = (240000 - elapsed) / 48;
                if (bonusScore < 0) {
                    bonusScore = 0;
                }
                prevScore = score - penalty;
                score += bonusScore;
                break;

            case 1:
                if (penalty > 0) {
                    score = prevScore * 2;
                } else {
                    score = prevScore;
                }
                break;
        }

        // State 9 also stops hideNotify from sending the player to the menu. stopTimer keeps
        // pauseTime because finishCountdown is 0, not -1.
        player.state = 9;
        stopTimer();
        setState(0);
        midlet.showResults();
    }

    /**
     * Shows crash frame 6 when skier.height is above 0, else 29. updatePlayer restarts the run
     * after pendingDelay ticks, 512 units past node, or 512 past the current position when node is
     * null.
     */
    public void onCrash(TrackNode node) {
        playSound(1);
        vibrate(250);
        if (skier.height > 0) {
            player.height = 6;
        } else {
            player.height = 29;
        }
        player.setSpeed(0);
        player.setState(8);
        pendingDelay = 15;
        pendingNode = node;
    }

    private void updatePlayer() {
        // The turn offset and lean frame wear off one tick at a time, except while crashed.
        if (trickTicks > 0 && player.state != 8) {
            trickTicks--;
            if (trickTicks == 0) {
                player.height = 28;
                skierX = 51;
                trickTicks = -1;
            }
        }
        switch (player.state) {
            // Turning left: lateral drops by turnRate and is held at -175 with speed 16. Each turn
            // tick costs turnDrag while speed is above 5. During the finish, frame 6 shows once
            // fewer than 20 ticks remain.
            case 2:
                player.lateral -= player.turnRate;
                if (finishCountdown > 0) {
                    if (finishCountdown < 20) {
                        player.height = 6;
                    }
                } else if (player.lateral < -175) {
                    player.lateral = -175;
                    player.setSpeed(16);
                } else {
                    player.height = 17;
                }
                if (trickTicks < 1) {
                    trickTicks = 4;
                    // The 5-pixel sprite shift is applied only from the centre position 51, so
                    // repeated turn ticks do not stack it.
                    if (skierX == 51) {
                        skierX -= 5;
                    }
                }
                if (player.speed > 5) {
                    player.speed -= player.turnDrag;
                }
                break;

            // Turning right mirrors the left turn: lateral rises to at most 175, with frames 23,
            // and 18 late in the finish.
            case 3:
                player.lateral += player.turnRate;
                if (finishCountdown > 0) {
                    if (finishCountdown < 20) {
                        player.height = 18;
                    }
                } else if (player.lateral > 175) {
                    player.lateral = 175;
                    player.setSpeed(16);
                } else {
                    player.height = 23;
                }
                if (trickTicks < 1) {
                    trickTicks = 4;
                    if (skierX == 51) {
                        skierX += 5;
                    }
                }
                if (player.speed > 5) {
                    player.speed -= player.turnDrag;
                }
                break;

            // Accelerating adds player.acceleration per tick while below maxSpeed.
            case 6:
                if (player.speed < player.maxSpeed) {
                    player.speed += player.acceleration;
                }
                break;

            case 7:
                if (player.speed > 12) {
                    player.speed -= 12;
                }
                break;

            case 8:
                // After the crash delay, restart just past the obstacle that was hit
                if (pendingDelay-- < 0) {
                    // With pendingDelay 15 the restart comes on the 17th tick, since the test sees
                    // 15 down to 0 before -1. Moving the cursor to the next node skips the
                    // obstacle that was hit.
                    if (pendingNode == null) {
                        player.trickScore += 512;
                    } else {
                        player.trickScore = pendingNode.distance + 512;
                        cursorNode = pendingNode.next;
                    }
                    pendingNode = null;
                    player.resetState();
                }
                break;
        }
    }

    /**
     * Tests the cursor node only once it lies within this tick's travel. Adding 175 maps lateral
     * plus the turn offset onto the 0..350 range of node x. A hit is an overlap of 14 on either
     * side of the rider with motion.target on either side of the node. Lateral 0 gives x 175,
     * which hits a node at 175 with target 10 but misses one at 200, since 189 is not above 190.
     */
    private void checkCollisions() {
        if (cursorNode.distance <= player.trickScore + player.speed) {
            int x = player.lateral + (trickTicks < 1 ? 0 : 5) * (player.state == 3 ? 1 : -1) + 175;
            if (x + 14 > cursorNode.x - cursorNode.motion.target && x - 14 < cursorNode.x + cursorNode.motion.target) {
                switch (cursorNode.motion.type) {
                    case 0:
                        // Crashes unless the skier is airborne (crashed) and at least 44 high.
                        if (skier.crashed && skier.height >= 44) {
                            break;
                        }
                        onCrash(cursorNode);
                        break;

                    // Inside the band a type 1 node plays sound 2; passing outside it scores a
                    // point with sound 3.
                    case 1:
                        playSound(2);
                        break;

                    // Types 2 and 4 queue a jump through pendingTicks, with a 3-tick delay and
                    // type 4 or a 2-tick delay and type 2.
                    case 2:
                        if (!skier.crashed && player.state != 8) {
                            player.height = 11;
                            pendingTicks = 3;
                            pendingType = 4;
                        }
                        break;

                    case 3:
                        if (!skier.crashed) {
                            onCrash(cursorNode);
                        }
                        break;

                    case 4:
                        if (!skier.crashed && player.state != 8) {
                            player.height = 11;
                            pendingTicks = 2;
                            pendingType = 2;
                        }
                        break;
                }
            } else if (cursorNode.motion.type == 1) {
                score++;
                playSound(3);
            }
        }
    }

    /**
     * Builds the obstacle list from data at offset, behind a dummy head that is dropped at the
     * end. It always appends two closing nodes, so a node lies past the finish. Outside mode 1 it
     * then adds a random side node in every gap.
     */
    private void buildObstacles(byte[] data, int offset) {
        TrackNode head = new TrackNode(null, 0, 0);
        firstNode = head;
        try {
            // The first two bytes give the byte length of the records: 4 bytes each, or 3 in mode
            // 2, where the sprite byte is left out and type 1 is used.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, offset, 2));
            short byteLength = stream.readShort();
            stream.close();
            stream = new DataInputStream(new ByteArrayInputStream(data, offset + 2, byteLength));
            int count = byteLength / (mode != 2 ? 4 : 3);
            for (int k = 0; k < count; k++) {
                int typeIndex = stream.readByte() - 1;
                byte lane = stream.readByte();
                // Maps the signed byte -128..127 onto about 0..348 track units; byte 0 gives
                // 128*89600>>16 = 175, the centre.
                int x = (stream.readByte() + 128) * 89600 >> 16;
                byte spriteType;
                if (mode != 2) {
                    spriteType = stream.readByte();
                } else {
                    spriteType = 1;
                }
                // Distance is typeIndex whole 4096-unit steps plus lane tenths of a step: bytes 4
                // and 5 give 3*4096 + 20480/10 = 14336.
                head.next = new TrackNode(spriteTypes[spriteType], x, (typeIndex << 12) + (lane << 12) / 10);
                head.next.prev = head;
                head = head.next;
            }
            stream.close();
        } catch (IOException error) {
        }
        // Closing nodes at finishPos (x 175) and 100 units beyond (x 0).
        head.next = new TrackNode(spriteTypes[5], 175, finishPos);
        head.next.prev = head;
        TrackNode finish = head.next;
        finish.next = new TrackNode(spriteTypes[5], 0, finishPos + 100);
        finish.next.prev = finish;
        firstNode = firstNode.next;
        firstNode.prev = null;
        cursorNode = firstNode;
        if (mode != 1) {
            placeObstacles();
        }
    }
    
    /**
     * Moves the rider by speed along the track. Past finishPos, unless skier.crashed, it starts
     * the finish once; otherwise it advances the cursor and the spline position.
     */
    private void updateTrack() {
        player.trickScore += player.speed;
        if (player.trickScore > finishPos && !skier.crashed) {
            if (finishCountdown == -1) {
                playSound(0);
                finishCountdown = 40;
                trickTicks = 49;
                // The race time is frozen here into pauseTime, which stopTimer and finishRace then
                // keep.
                pauseTime = (int) (System.currentTimeMillis() - startTime) + pauseTime;
                // The rider turns toward the centre: left of centre turns right (state 3, frame
                // 23), otherwise left.
                if (player.lateral < 0) {
                    player.height = 23;
                    player.state = 3;
                } else {
                    player.height = 17;
                    player.state = 2;
                }
            }
        } else {
            // cursorNode moves at most one node per tick.
            if (cursorNode.next != null && player.trickScore > cursorNode.distance) {
                cursorNode = cursorNode.next;
            }
            track.setPosition(player.lateral, player.trickScore);
            // In mode 1, passing a type 7 node with no jump key pressed starts a type 8 jump at
            // the current speed.
            if (mode == 1 && !finishTriggered && cursorNode.prev != null && cursorNode.prev.motion.type == 7) {
                finishTriggered = true;
                skier.jump(player.speed, (byte)8);
            }
        }
    }

    /**
     * Samples the spline ahead and projects each sample to a screen row. Between successive
     * samples it fills every row with interpolated centre x, depth and scale, keeping the nearest
     * surface per row. clipTop ends as the highest row reached.
     */
    private void updateHorizon() {
        clipTop = 127;
        Vector3 cursor = sampleCursor;
        int pos = 8;
        int prevScale = 0;
        cursor.z = 0;
        cursor.y = 0;
        cursor.x = 0;
        for (int k = 0; k < 128; k++) {
            columnY[k] = Integer.MAX_VALUE;
        }
        // Past a type 7 node in mode 1, every row stays empty.
        if ((mode == 1 && cursorNode.prev != null) && cursorNode.prev.motion.type == 7) {
            return;
        }
        int screenY;
        // Sample spacing grows with depth: the step is the last sample's depth z, never less than
        // 32, out to 20480 units ahead.
        for (; pos < 20480; pos += Math.max(screenY * 1, 32)) {
            Vector3 sample = track.sample(pos);
            if (sample.z == Integer.MAX_VALUE) {
                break;
            }
            int scaleNow = projectSample(sample);
            int centerX = sample.x;
            int row = sample.y;
            screenY = sample.z;
            int prevCenterX = cursor.x;
            int prevRow = cursor.y;
            int prevScreenY = cursor.z;
            int span = prevRow - row;
            // A segment is filled only if it climbs the screen (span > 0), touches the screen rows
            // and is not nearer than the previous sample.
            if (span > 0 && ((row < 128 || prevRow <= 128) && (row >= 0 || prevRow >= 0) && screenY >= prevScreenY)) {
                if (row < clipTop && row >= 0) {
                    clipTop = row;
                }
                // Per-row slopes in 20.12 fixed point, so the row k below the new sample gets
                // value + (k*slope >> 12).
                int dx = (prevCenterX - centerX << 12) / span;
                int dy = (prevScreenY - screenY << 12) / span;
                int dScale = (prevScale - scaleNow << 12) / span;
                // Rows below the bottom of the screen are cut off.
                if (128 - row < span) {
                    span = 128 - row;
                }
                while (true) {
                    int idx;
                    if (row + span > 0) {
                        int old = span;
                        span = old - 1;
                        if (old > 0) {
                            idx = row + span;
                            int y = screenY + (span * dy >> 12);
                            // Keeps the smallest depth per row, so a nearer rise hides the track
                            // behind it.
                            if (y > 0 && y < columnY[idx]) {
                                columnScale[idx] = (scaleNow + (span * dScale >> 12));
                                columnX[idx] = (centerX + (span * dx >> 12));
                                columnY[idx] = y;
                            }
                            continue;
                        }
                    }
                    break;
                }
            }
            cursor.x = centerX;
            cursor.y = row;
            cursor.z = screenY;
            prevScale = scaleNow;
        }
        if (mode == 1) {
            clipHorizon();
        }
    }
    
    /**
     * In mode 1, finds the next type 7 node ahead and projects its distance. Rows between clipTop
     * and that row copy clipTop's values, and all rows above it are cleared. crowdTop rises to the
     * midpoint between that row and the projected row of the node before it, or to 127 if that row
     * is off screen.
     */
    private final void clipHorizon() {
        TrackNode node = cursorNode;
        while (node != null) {
            if (node.motion.type == 7) {
                break;
            }
            node = node.next;
        }
        if (node != null) {
            TrackNode prevNode = node.prev;
            Vector3 first = track.sample(node.distance - player.trickScore);
            projectSample(first);
            int row = first.y;
            if (row < 128) {
                int sc = columnScale[clipTop];
                int cx = columnX[clipTop];
                int cy = columnY[clipTop];
                while (clipTop > row) {
                    clipTop--;
                    columnScale[clipTop] = sc;
                    columnX[clipTop] = cx;
                    columnY[clipTop] = cy;
                }
                clipTop = row;
            } else {
                clipTop = 127;
            }
            for (int k = 0; k < clipTop; k++) {
                columnY[k] = Integer.MAX_VALUE;
            }
            Vector3 second = track.sample(prevNode.distance - player.trickScore);
            projectSample(second);
            int row2 = second.y;
            if (row2 < 128) {
                int mid = row + (row2 - row >> 1);
                if (mid > crowdTop && mid < 128) {
                    crowdTop = mid;
                }
                return;
            }
            crowdTop = 127;
        }
    }

    /**
     * Perspective projection in place: factor = scale*4096/z, then x and y are scaled and moved to
     * centre 64 and baseline 136. With scale 120 and z 480, factor is 1024 (a quarter), so x 200
     * becomes 64 + 50 = 114. z is raised from 0 to 1 to avoid division by zero, and is left as the
     * depth.
     */
    private final int projectSample(Vector3 sample) {
        if (sample.z == 0) {
            sample.z = 1;
        }
        int factor = (scale << 12) / sample.z;
        sample.x = 64 + (factor * sample.x >> 12);
        sample.y = 136 + (factor * sample.y >> 12);
        return factor;
    }
    
    /**
     * Each case gives byte offsets in courses.dat of the course's track points, of its obstacle
     * list for modes 0 and 1, and of its list for mode 2.
     */
    public void loadCourse(byte courseId) {
        int offset = -1;
        int obstaclesOffset = -1;
        int downhillOffset = -1;
        this.track = null;
        byte[] data = assets.loadResource("/res/courses.dat", true);
        this.courseId = courseId;
        switch (this.courseId) {
            case 0:
                offset = 0;
                obstaclesOffset = 80;
                downhillOffset = 90;
                break;

            case 1:
                offset = 92;
                obstaclesOffset = 394;
                downhillOffset = 564;
                break;

            case 2:
                offset = 1622;
                obstaclesOffset = 1924;
                downhillOffset = 2126;
                break;

            case 3:
                offset = 2272;
                obstaclesOffset = 2478;
                downhillOffset = 2652;
                break;

            case 4:
                offset = 2786;
                obstaclesOffset = 3064;
                downhillOffset = 3282;
                break;

            case 5:
                offset = 3413;
                obstaclesOffset = 3715;
                downhillOffset = 4025;
                break;

            case 6:
                offset = 4195;
                obstaclesOffset = 4497;
                downhillOffset = 4843;
                break;

            case 7:
                offset = 5028;
                obstaclesOffset = 5330;
                downhillOffset = 5652;
                break;

            case 8:
                offset = 5831;
                obstaclesOffset = 6133;
                downhillOffset = 6487;
                break;

            case 9:
                offset = 6660;
                obstaclesOffset = 6962;
                downhillOffset = 7312;
                break;

            case 10:
                offset = 710;
                obstaclesOffset = 1012;
                downhillOffset = 1434;
                break;
        }
        this.track = new TrackSpline(scale);
        try {
            // The header counts 16-bit values, three per point (id, x, y), so the body is twice
            // that many bytes; x and y are scaled by 10.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, offset, 2));
            short byteLength = stream.readShort();
            int count = byteLength / 3;
            stream.close();
            stream = new DataInputStream(new ByteArrayInputStream(data, offset + 2, byteLength << 1));
            for (int k = 0; k < count; k++) {
                short id = stream.readShort();
                int x = stream.readShort() * 10;
                int y = stream.readShort() * 10;
                track.addPoint(id, x, y);
            }
            stream.close();
            // Gives (count - 3) segments of 4096 units; 20 points give 17*4096 = 69632. Modes 0
            // and 2 put the finish two segments (8192) before the end, mode 1 at the end.
            trackLength = count - 3 << 12;
            if (mode == 1) {
                finishPos = trackLength;
            } else {
                finishPos = trackLength - 8192;
            }
        } catch (IOException e) {
        }
        switch (mode) {
            case 0:
            case 1:
                buildObstacles(data, obstaclesOffset);
                break;

            case 2:
                buildObstacles(data, downhillOffset);
                break;
        }
        // The sound clips come from the same bytes, so they load before data is dropped.
        loadSounds(data);
        data = null;
        System.gc();
    }

    public void setFaceId(byte faceId) {
        this.faceId = faceId;
    }

    /**
     * Faces 2 to 4 patch bytes from metadata into the image data before decoding, at offsets 772
     * apart; face 1 uses the file unchanged.
     */
    public void loadBorders() {
        byte[] data = assets.loadResource("/res/boarders.dat", false);
        switch (faceId) {
            case 2:
                ResourceLoader.extractPalette(data, metadata, 86, 772);
                break;

            case 3:
                ResourceLoader.extractPalette(data, metadata, 858, 772);
                break;

            case 4:
                ResourceLoader.extractPalette(data, metadata, 1630, 772);
                break;
        }
        boarderImage = Image.createImage(data, 0, data.length);
    }
    
    /**
     * First counts the nodes from cursorNode whose distance is under 20480 ahead, the same range
     * as updateHorizon.
     */
    private void drawObstacles(Graphics graphics) {
        int count = 0;
        int limit = player.trickScore + 20480;
        TrackNode node = cursorNode;
        if (node == null) {
            return;
        }
        while (node.next != null) {
            if (node.distance >= limit) {
                break;
            }
            count++;
            node = node.next;
        }
        if (count == 0) {
            return;
        }
        // Walks back from the farthest node in range, so nearer sprites are drawn over farther
        // ones.
        TrackNode cur = node.prev;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int remaining;
        while (cur != null && (remaining = count--) != 0) {
            // Nodes at or behind the rider are skipped.
            int dist = cur.distance - player.trickScore;
            if (dist <= 0) {
                cur = cur.prev;
            } else {
                Vector3 sample = track.sample(dist);
                int scaleNow = projectSample(sample);
                // A node projected above clipTop is beyond the visible surface and is skipped.
                if (sample.y < clipTop) {
                    cur = cur.prev;
                } else if (mode == 1 && ((cur.motion.type == 6) || (cur.motion.type == 7))) {
                    if ((sample.y < 128) && ((sample.z <= columnY[sample.y]) || (sample.z <= columnY[sample.y - 1]))) {
                        // Half of the 350-unit track width at this depth: 350*factor/8192.
                        int halfWidth = (350 * scaleNow >> 13);
                        graphics.setColor(0xff);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.drawLine(sample.x - halfWidth, sample.y, sample.x + halfWidth, sample.y);
                    }
                    cur = cur.prev;
                } else {
                    // Left edge of the track on screen, plus node x scaled to this depth, minus
                    // the type's base offset.
                    int x = sample.x - (350 * scaleNow >> 13) + (cur.x * scaleNow >> 12) - cur.motion.base;
                    int imgIndex = cur.motion.current;
                    int limitValue = cur.motion.limit;
                    // limit is the sprite height in rows; the sprite is drawn only if the surface
                    // at its top row lies farther than the sprite.
                    int colIndex = sample.y - limitValue;
                    if (colIndex < 0) {
                        colIndex = 0;
                    }
                    if (colIndex < 128 && sample.z < columnY[colIndex] && sample.y >= 0) {
                        int sub = 0;
                        if (sample.y >= 128) {
                            sub = sample.y - 128 + 1;
                        }
                        // sub counts the bottom rows hidden by nearer terrain, after first
                        // skipping rows below the screen.
                        while (sample.z > columnY[sample.y - sub] && sub < limitValue) {
                            sub++;
                        }
                        // A single hidden row is ignored.
                        if (sub == 1) {
                            sub = 0;
                        }
                        if (sub < limitValue) {
                            int size;
                            // Farther nodes use higher frames: beyond highTimes frame 3, then 2,
                            // 1, and frame 0 when nearest.
                            if (dist > Thresholds.highTimes[cur.motion.type]) {
                                size = 3;
                            } else if (dist > Thresholds.midTimes[cur.motion.type]) {
                                size = 2;
                            } else if (dist > Thresholds.lowTimes[cur.motion.type]) {
                                size = 1;
                            } else {
                                size = 0;
                            }
                            int cellHeight = cellHeights[imgIndex];
                            // Type 1 is drawn as a pair spread by target + base on either side.
                            if (cur.motion.type == 1) {
                                int spread = (cur.motion.target + cur.motion.base) * scaleNow >> 12;
                                drawSprite(graphics, x - spread, sample.y - cellHeight, imgIndex, size, sub);
                                drawSprite(graphics, x + spread, sample.y - cellHeight, imgIndex, size, sub);
                            } else if (cur.motion.type == 5) {
                                int spread = (350 + (cur.motion.base << 1)) * scaleNow >> 13;
                                drawSprite(graphics, x - spread, sample.y - cellHeight, imgIndex, size, sub);
                                drawSprite(graphics, x + spread, sample.y - cellHeight, imgIndex, size, sub);
                                if ((sample.y < 128) && ((sample.z <= columnY[sample.y]) || (sample.z <= columnY[sample.y - 1]))) {
                                    graphics.setColor(0xff0000);
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    graphics.drawLine(sample.x - spread, sample.y, sample.x + spread, sample.y);
                                }
                            } else {
                                drawSprite(graphics, x, sample.y - cellHeight, imgIndex, size, sub);
                            }
                        }
                    }
                    cur = cur.prev;
                }
            }
        }
        // drawSprite changes the clip, so the saved clip is put back.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Bends in the track push the skier sideways. The change in the track centre since the last
     * tick, divided by 64, is taken off player.lateral.
     */
    private void updateSlope() {
        int slope = track.position.x >> 6;
        player.lateral -= slope - lastSlope;
        lastSlope = slope;
        // Being pushed past either edge holds the rider there at speed 16, as turning into it
        // does.
        if (player.lateral > 175) {
            player.lateral = 175;
            player.setSpeed(16);
        }
        if (player.lateral < -175) {
            player.lateral = -175;
            player.setSpeed(16);
        }
    }

    /**
     * Splits the elapsed ms, capped at 599990 (9:59.99), into digits by repeated subtraction.
     * 83457 ms gives 1, 2, 3, 4, 5 in slots 0, 2, 3, 5 and 6, shown as 1:23.45.
     */
    private void updateTimeChars() {
        int min = Math.min(599990, (int) (System.currentTimeMillis() - startTime));
        int mins = 0;
        while (min >= 60000) {
            mins++;
            min -= 60000;
        }
        timeChars[0] = (char) mins;
        int tenSecs = 0;
        while (min >= 10000) {
            tenSecs++;
            min -= 10000;
        }
        timeChars[2] = (char) tenSecs;
        int secs = 0;
        while (min >= 1000) {
            secs++;
            min -= 1000;
        }
        timeChars[3] = (char) secs;
        int tenths = 0;
        while (min >= 100) {
            tenths++;
            min -= 100;
        }
        timeChars[5] = (char) tenths;
        int hundredths = 0;
        while (min >= 10) {
            hundredths++;
            min -= 10;
        }
        timeChars[6] = (char) hundredths;
    }

    /**
     * Splits score into five decimal digits by repeated subtraction: 1234 gives 0, 1, 2, 3, 4.
     */
    private void updateScoreChars() {
        int value = score;
        int tenThousands = 0;
        while (value >= 10000) {
            tenThousands++;
            value -= 10000;
        }
        scoreChars[0] = (char) tenThousands;
        int thousands = 0;
        while (value >= 1000) {
            thousands++;
            value -= 1000;
        }
        scoreChars[1] = (char) thousands;
        int hundreds = 0;
        while (value >= 100) {
            hundreds++;
            value -= 100;
        }
        scoreChars[2] = (char) hundreds;
        int tens = 0;
        while (value >= 10) {
            tens++;
            value -= 10;
        }
        scoreChars[3] = (char) tens;
        int ones = 0;
        while (value > 0) {
            ones++;
            value--;
        }
        scoreChars[4] = (char) ones;
    }
    
    private void initBuffers() {
        // 32 rows of 128 pixels: one screen band for drawHorizon.
        pixelBuf = new short[4096];
        groundRow = new short[128];
        skyRow = new short[128];
        for (int k = 0; k < 128; k++) {
            groundRow[k] = 0x0000;
            // 0x0000 is fully transparent and 0xffff opaque white in ARGB 4444.
            skyRow[k] = (short) 0xffff;
        }
    }

    /**
     * Draws the track surface in four 32-row bands. Each band is cleared to transparent, then each
     * row gets an opaque white span of the track's width around that row's centre x. Drawing with
     * transparency leaves the snow fill visible on both sides.
     */
    private void drawHorizon(Graphics graphics) {
        int unusedA = -1;
        int unusedB = 128;
        int unusedC = -1;
        int unusedD = -1;
        final int top = clipTop;
        if (directGfx == null) {
            directGfx = DirectUtils.getDirectGraphics(graphics);
        }
        for (int band = 0; band < 4; band++) {
            final int col = band * 32;
            // Bands wholly above clipTop have no surface and are skipped.
            if (col + 32 > top) {
                int dst;
                int rows;
                // Band 0 clears and draws only its last 17 rows, screen rows 15 to 31, starting at
                // offset 15*128 = 1920.
                if (band == 0) {
                    dst = 1920;
                    rows = 17;
                } else {
                    dst = 0;
                    rows = 32;
                }
                while (true) {
                    int rowsLeft = rows;
                    rows--;
                    if (rowsLeft == 0) {
                        break;
                    }
                    System.arraycopy(groundRow, 0, pixelBuf, dst, 128);
                    dst += 128;
                }
                int dstIndex = 0;
                int colIndex = col;
                int colsLeft = 32;
                while (true) {
                    int colCount = colsLeft;
                    colsLeft--;
                    if (colCount == 0) {
                        break;
                    }
                    int colY;
                    if ((colY = columnY[colIndex]) != Integer.MAX_VALUE) {
                        if (colY == 0) {
                            int unused = 1;
                        }
                        // Full track width of 350 units at this row's scale, clipped to the
                        // 128-pixel screen.
                        int spanWidth = 350 * columnScale[colIndex] >> 12;
                        int startX = columnX[colIndex] - (spanWidth >> 1);
                        if (startX < 0) {
                            spanWidth += startX;
                            startX = 0;
                        }
                        if (startX + spanWidth >= 128) {
                            spanWidth = 128 - startX;
                        }
                        if (spanWidth > 0) {
                            System.arraycopy(skyRow, 0, pixelBuf, dstIndex + startX, spanWidth);
                        }
                    }
                    dstIndex += 128;
                    colIndex++;
                }
                if (band == 0) {
                    // Offset 1920, scan length 128, placed at y 15, 128×17 pixels, no flip, ARGB
                    // 4444 format.
                    directGfx.drawPixels(pixelBuf, true, 1920, 128, 0, 15, 128, 17, 0, 4444);
                } else {
                    directGfx.drawPixels(pixelBuf, true, 0, 128, 0, band * 32, 128, 32, 0, 4444);
                }
            }
        }
    }
    
    /**
     * Joins two bytes big-endian; only lower needs masking, because the short cast drops upper's
     * sign bits. Bytes 0x12 and 0xF0 give 0x12F0.
     */
    public static final short packShort(byte upper, byte lower) {
        return (short) ((lower & 0xff) | (upper << 8));
    }

    /**
     * Draws the digits as m, frame 10, ss, frame 11, hh, stepping 5 or 6 pixels between frames.
     */
    public void drawTime(Graphics graphics, int x, int y) {
        drawSprite(graphics, x, y, (int) 6, (int) timeChars[0], (int) 0);
        x += 5;
        drawSprite(graphics, x, y, (int) 6, (int) 10, (int) 0);
        x += 5;
        drawSprite(graphics, x, y, (int) 6, (int) timeChars[2], (int) 0);
        x += 6;
        drawSprite(graphics, x, y, (int) 6, (int) timeChars[3], (int) 0);
        x += 5;
        drawSprite(graphics, x, y, (int) 6, (int) 11, (int) 0);
        x += 5;
        drawSprite(graphics, x, y, (int) 6, (int) timeChars[5], (int) 0);
        x += 6;
        drawSprite(graphics, x, y, (int) 6, (int) timeChars[6], (int) 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Five score digits, 6 pixels apart, starting 6 pixels right of x.
     */
    public void drawScore(Graphics graphics, int x, int y) {
        x += 6;
        drawSprite(graphics, x, y, (int) 6, (int) scoreChars[0], (int) 0);
        x += 6;
        drawSprite(graphics, x, y, (int) 6, (int) scoreChars[1], (int) 0);
        x += 6;
        drawSprite(graphics, x, y, (int) 6, (int) scoreChars[2], (int) 0);
        x += 6;
        drawSprite(graphics, x, y, (int) 6, (int) scoreChars[3], (int) 0);
        x += 6;
        drawSprite(graphics, x, y, (int) 6, (int) scoreChars[4], (int) 0);
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Sheet 0 is the boarder image and sheet 6 the digits. Obstacle sheets 1 to 5 load only
     * outside mode 1. Cell size is image size divided by the sheet's grid; a sheet that fails to
     * load stays null with cell size 0.
     */
    void loadImages() {
        images = new Image[7];
        imageWidths = new int[7];
        imageHeights = new int[7];
        cellWidths = new int[7];
        cellHeights = new int[7];
        images[0] = boarderImage;
        try {
            if (mode != 1) {
                images[1] = Image.createImage("/res/trees.png");
                images[2] = Image.createImage("/res/flag.png");
                images[3] = Image.createImage("/res/ramp.png");
                images[4] = Image.createImage("/res/rock.png");
                images[5] = Image.createImage("/res/mogul.png");
            }
            images[6] = Image.createImage("/res/5x7numbers.png");
        } catch (IOException error) {
        }
        for (int k = 0; k < 7; k++) {
            if (images[k] != null) {
                imageWidths[k] = images[k].getWidth();
                imageHeights[k] = images[k].getHeight();
                cellWidths[k] = imageWidths[k] / cellsPerRow[k];
                cellHeights[k] = imageHeights[k] / cellsPerCol[k];
            }
        }
        // The MotionState sizes are set once (current stays -1 until set) and only outside mode 1;
        // type 5 reuses sheet 2.
        if (spriteTypes[0].current == -1 && mode != 1) {
            spriteTypes[0].set(1, cellWidths[1], cellHeights[1]);
            spriteTypes[1].set(2, cellWidths[2], cellHeights[2]);
            spriteTypes[2].set(3, cellWidths[3], cellHeights[3]);
            spriteTypes[3].set(4, cellWidths[4], cellHeights[4]);
            spriteTypes[4].set(5, cellWidths[5], cellHeights[5]);
            spriteTypes[5].set(2, cellWidths[2], cellHeights[2]);
        }
    }

    /**
     * Drops every sheet and size table; loadImages must run again before drawSprite is used.
     */
    void releaseImages() {
        if (images == null) {
            return;
        }
        for (int k = 0; k < 7; k++) {
            images[k] = null;
        }
        images = null;
        imageWidths = null;
        imageHeights = null;
        cellWidths = null;
        cellHeights = null;
    }

    /**
     * Clips to one cell, less clipBottom rows at the bottom, then offsets the whole sheet so the
     * chosen frame lands at x, y. frame / cellsPerCol picks the column and frame % cellsPerCol the
     * row: frame 17 of sheet 0 is column 2, row 5.
     */
    private void drawSprite(Graphics graphics, int x, int y, int spriteType, int frame, int clipBottom) {
        int cellW = cellWidths[spriteType];
        int cellH = cellHeights[spriteType];
        graphics.setClip(x, y, cellW, cellH - clipBottom);
        graphics.drawImage(images[spriteType], x - frame / cellsPerCol[spriteType] * cellW, y - frame % cellsPerCol[spriteType] * cellH, 0x10 | 0x4);
    }

    /**
     * Just past a type 7 node, stops the rider and starts the 40-tick finish. A crashed rider
     * keeps the crash frame and never restarts; otherwise the finish sound plays with a left turn
     * on frame 17.
     */
    public final void triggerFinish() {
        if ((cursorNode.prev != null) && (cursorNode.prev.motion.type == 7)) {
            player.setSpeed(0);
            finishCountdown = 40;
            if (player.state == 8) {
                pendingDelay = Integer.MAX_VALUE;
            } else {
                playSound(0);
                trickTicks = 49;
                player.height = 17;
                player.state = 2;
            }
        }
    }

    /**
     * Inserts one node of type 0 into each gap between adjacent nodes, at a random distance from 5
     * to gap - 6 past the earlier node. Its x alternates between -1049..0 and 350..1399, both
     * beside the 0..350 track range. Moving to created.next skips the new node, so each original
     * gap gets exactly one.
     */
    private void placeObstacles() {
        Random random = new Random();
        TrackNode node = cursorNode;
        MotionState spriteType = spriteTypes[0];
        int unused = 0;
        int flip = 1;
        while (node.next != null) {
            int distance = node.distance + 5 + (random.nextInt() >>> 1) % (node.next.distance - node.distance - 10);
            int x;
            if (flip != 0) {
                x = -((random.nextInt() >>> 1) % 1050);
            } else {
                x = 350 + (random.nextInt() >>> 1) % 1050;
            }
            flip = flip == 0 ? 1 : 0;
            TrackNode created = new TrackNode(spriteType, x, distance);
            created.next = node.next;
            created.prev = node;
            node.next.prev = created;
            node.next = created;
            node = created.next;
        }
    }
}
