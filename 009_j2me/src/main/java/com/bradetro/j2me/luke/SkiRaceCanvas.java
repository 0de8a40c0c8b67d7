/*
 * Runs a pseudo-3D skiing race on a 176x208 full-screen canvas: a splash screen, a 2x2 face
 * picker, and the race itself, switched through setState. The race rests on a TrackSpline built
 * from courses.dat by loadCourse and a doubly linked list of LinkNode obstacles ordered by
 * distance, whose cursorNode follows skier.trickScore down the course. Each run() call is one
 * tick: rider update, forward movement, sideways drift, obstacle hits, steering effects, then
 * computeHorizon fills per-row depth, centre and scale tables before repainting. drawSnowMask and
 * drawObjects read those tables as a depth buffer, so terrain crests hide the track and objects
 * behind them. Entering the race needs mode and difficulty set, loadCourse before resetRun, and
 * the metadata loaded by initLevelArrays before borders and slope data are read.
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

/**
 * Every fixed size in this class (176 wide, 208 high, halves of 88 and 104) matches the full
 * display that FullCanvas provides.
 */
public class SkiRaceCanvas extends FullCanvas implements Runnable {
    private LukeMidlet midlet;

    /**
     * Screen mode: 1 splash, 2 face picker, 3 race, 0 nothing loaded; in 4 run does nothing and a
     * key press returns to the main menu. Change it only through setState so images are freed and
     * loaded.
     */
    public int state;

    /**
     * Counts run ticks on the splash, which is left once it passes 50; a key press sets it to 50
     * so the next tick leaves.
     */
    private int splashTicks;
    /**
     * -1 while racing; set to 40 when the finish begins, then counted down one per tick until
     * finishRun runs at 0.
     */
    private int finishCountdown = -1;

    private RepeatingTask repeatTask;
    public ResourceLoader loader;
    private Sound[] sounds;
    public byte[] metadata;
    public boolean vibrateEnabled = false;
    public boolean soundEnabled = true;
    private TrickRunner rider;
    private Image splashImage;
    private Image mountainImage;
    private Image hudImage;
    private Image snowImage;
    private Image borderImage;
    /**
     * Screen position of the skier sprite; leanX takes only 63, 58 or 68, since updateSkier shifts
     * it 5 px only from the centre.
     */
    private int leanX = 63;
    private int leanY = 158;
    /**
     * Ticks left of the current lean or pose; at 0 updateSkier restores frame 28 and leanX and
     * parks it at -1.
     */
    private int leanTimer;
    public int score = 0;
    public int bonus = 0;
    public int previousScore = 0;
    public int baseScore = 0;
    /**
     * While the clock runs, race time is now minus startTime; while stopped, elapsedTime holds the
     * time so far, and finishRun reads it.
     */
    public long startTime;
    public int elapsedTime;
    public byte courseId;
    public byte difficulty;
    /**
     * 0, 1 or 2; picks record size, obstacle table, scenery, jump rules, clock display and
     * scoring, so it must be set before loadCourse and setState(3).
     */
    public int mode;
    /**
     * Starts at -1 so the first race frame builds scoreChars.
     */
    private int lastScore = -1;
    private Font font;
    private TrackSpline track;
    public GameState skier;
    private LinkNode headNode;
    private LinkNode cursorNode;
    /**
     * One entry per screen row, filled by computeHorizon: horizonY is the nearest track depth
     * (Integer.MAX_VALUE for none), horizonX the projected centre x, horizonScale the projection
     * factor; horizonRow is the highest row the track reaches.
     */
    private int[] horizonX;
    private int[] horizonY;
    private int[] horizonScale;
    private int horizonRow;
    /**
     * Previous projected sample during computeHorizon's walk.
     */
    private Vector3 pointCursor;

    private boolean firstRun = true;
    private char[] digitBuffer = new char[2];
    public int frameCount;
    /**
     * pixelBuffer holds one 176x104 half-screen of 4444 ARGB pixels; clearRow (0) is fully
     * transparent and blankRow (-1, all bits set) is opaque white.
     */
    private short[] pixelBuffer;
    private short[] blankRow;
    private short[] clearRow;

    private DirectGraphics directGraphics;
    /**
     * Nine shared TrackPosition objects; each LinkNode uses one as its owner, so placing a style
     * sets sprite sheet and size for all nodes that use it.
     */
    private TrackPosition[] skierStyles;
    /**
     * trackLength is 4096 units per spline segment; finishLine is the trickScore at which the
     * finish starts.
     */
    private int trackLength;
    private int finishLine;
    /**
     * Crash wait in ticks, counted down by updateSkier in state 8.
     */
    private int respawnDelay;
    public char[] timeChars;
    public char[] scoreChars;
    /**
     * A trick queued by an obstacle (-1 for none) and the ticks before run fires it.
     */
    private int pendingTrick;
    private int trickTimer;

    private Image facesImage;
    /**
     * Track x divided by 64 at the previous tick, the base for updateDrift.
     */
    private int driftBase;
    /**
     * Mode 1 only: set once the run's jump has begun, so advanceSkier doesn't start a second one.
     */
    private boolean jumped;
    private Image crowdImage;
    /**
     * Mode 1 only: the snow fill's top row, which clipHorizon only raises in value during a run;
     * resetRun sets it to 0.
     */
    private int snowLine;
    /**
     * Projection constant shared by projectPoint and the TrackSpline built in loadCourse.
     */
    public int scale;

    /**
     * Seconds left in the pre-start countdown; lastTickTime is when the last count was taken.
     */
    public int countdownSecs;
    public long lastTickTime;
    private Sound beep;
    /**
     * Node hit in the last crash; the respawn places the skier past it.
     */
    private LinkNode pendingNode;

    /**
     * Sprite sheets indexed 0..6: 0 is the border image used for the skier, 1-5 the scenery, 6 the
     * digit glyphs.
     */
    Image[] images;
    int[] imageWidths;
    int[] imageHeights;
    int[] cellWidths;
    int[] cellHeights;
    /**
     * Frame grid per sheet: sheet 0 has 5 columns of 6 frames, sheets 1-5 one column of 4, sheet 6
     * one column of 12 glyphs.
     */
    int[] cellColumns = {5, 1, 1, 1, 1, 1, 1};
    int[] cellRows = {6, 4, 4, 4, 4, 4, 12};

    /**
     * loader must exist before setState(1), which loads the splash through it.
     */
    public SkiRaceCanvas(LukeMidlet midlet) {
        this.midlet = midlet;
        loader = new ResourceLoader();
        firstRun = true;
        skier = new GameState();
        // state is still 0 here, so setState frees nothing and only loads the splash.
        setState(1);
        pendingTrick = -1;
        skierStyles = new TrackPosition[9];

        // Style index i is passed to each TrackPosition; buildTrack and scatterObstacles refer to
        // these by index.
        for (int i = 0; i < 9; i++) {
            skierStyles[i] = new TrackPosition(i);
        }

        scale = 170;
    }

    /**
     * Releases what the old state held, collects garbage, then loads for the new state, so the
     * freed images can be reclaimed before new ones arrive. For 3 the order matters:
     * initLevelArrays loads metadata, which loadBorders and skier.loadSlopeData read, and
     * loadBorders must precede loadImages, which puts borderImage into sheet 0.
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
                borderImage = null;
                freeImages();
                break;
        }

        state = newState;
        System.gc();

        switch (newState) {
            case 1:
                splashImage = loader.loadImage("splash.png");
                break;

            case 2:
                difficulty = 1;
                break;

            case 3:
                System.gc();
                mountainImage = loader.loadImage("mountain.png");
                hudImage = loader.loadImage("hud.png");
                snowImage = loader.loadImage("snow.png");

                // state is already 3 here, so this tests only firstRun: the level arrays are built
                // once and kept across races.
                if (firstRun && state == 3) {
                    initLevelArrays();
                    firstRun = false;
                }

                loadBorders();
                // difficulty runs 1..4, so the slope data index is 0..3.
                skier.loadSlopeData(difficulty - 1, metadata);
                loadImages();

                if (mode == 1) {
                    crowdImage = loader.loadImage("crowds.png");
                }

                // Slots 0, 2, 3, 5 and 6 receive digit values 0-9 from updateTimeChars, not
                // character codes; drawTime draws glyphs 10 and 11 in place of the ':' and '.'
                // slots.
                timeChars = new char[7];
                timeChars[1] = ':';
                timeChars[4] = '.';
                scoreChars = new char[5];
                break;
        }
    }

    public void initLevelArrays() {
        metadata = loader.loadResource("/res/metadata.dat", true);
        // 208 entries, one per screen row.
        horizonX = new int[208];
        horizonY = new int[208];
        horizonScale = new int[208];
        pointCursor = new Vector3();
        allocateBuffers();
        rider = new TrickRunner(this, metadata, 0);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Resuming counts time already run: with elapsedTime 5000, startTime becomes now minus 5000,
     * so the clock continues from 5 s. At most one RepeatingTask is kept.
     */
    public synchronized void startTimer() {
        if (repeatTask == null) {
            repeatTask = new RepeatingTask(this, 70);
        }

        startTime = System.currentTimeMillis() - elapsedTime;
        elapsedTime = 0;
    }

    /**
     * Stores the time so far only while no finish is under way, because advanceSkier froze the
     * race time when the finish began and finishRun, which calls this with finishCountdown at 0,
     * must keep that value.
     */
    public synchronized void stopTimer() {
        if (repeatTask != null) {
            repeatTask.cancelTimer();
            repeatTask = null;

            if (finishCountdown == -1) {
                long now = System.currentTimeMillis();
                elapsedTime = (int) (now - startTime);
                startTime = now;
            }
        }
    }

    public void paint(Graphics graphics) {
        switch (state) {
            case 1:
                if (splashImage == null) {
                    // Anchor 20 is TOP|LEFT.
                    graphics.drawString("Splash goes here", 0, 0, 20);
                } else {
                    graphics.drawImage(splashImage, 0, 0, 20);
                }
                break;

            case 2:
                // faces.png is loaded on the first picker frame and released when a face is
                // chosen.
                if (facesImage == null) {
                    facesImage = loader.loadImage("faces.png");
                }

                if (facesImage != null) {
                    graphics.drawImage(facesImage, 0, 0, 20);
                    int highlightX = 0;
                    int highlightY = 0;
                    int boxWidth = 88;
                    int boxHeight = 104;

                    // The picker is a 2x2 grid of 88x104 cells: 1 top-left, 2 top-right, 3
                    // bottom-left, 4 bottom-right. The 1-px adjustments line the frame up with the
                    // grid and screen edges: choice 4 starts at (87,102) with 88x105, so drawRect
                    // reaches column 175 and row 207.
                    switch (difficulty) {
                        case 1:
                            highlightX = 0;
                            highlightY = 0;
                            boxWidth += 1;
                            break;
                        case 2:
                            highlightX = boxWidth - 1;
                            highlightY = 0;
                            break;
                        case 3:
                            highlightX = 0;
                            highlightY = boxHeight - 2;
                            boxWidth += 1;
                            boxHeight += 1;
                            break;
                        case 4:
                            highlightX = boxWidth - 1;
                            highlightY = boxHeight - 2;
                            boxHeight += 1;
                            break;
                    }

                    // Black outlines at insets 0 and 4 around three colour outlines at 1-3 make a
                    // 5-px frame.
                    graphics.setColor(16776960);
                    graphics.drawRect(highlightX + 1, highlightY + 1, boxWidth - 2, boxHeight - 2);
                    graphics.drawRect(highlightX + 2, highlightY + 2, boxWidth - 4, boxHeight - 4);
                    graphics.drawRect(highlightX + 3, highlightY + 3, boxWidth - 6, boxHeight - 6);
                    graphics.setColor(0);
                    graphics.drawRect(highlightX, highlightY, boxWidth, boxHeight);
                    graphics.drawRect(highlightX + 4, highlightY + 4, boxWidth - 8, boxHeight - 8);
                }
                break;

            case 3:
                // frameCount counts race frames painted.
                frameCount += 1;
                drawFrame(graphics);
        }
    }

    /**
     * Paints back to front: sky and mountains, ground fill, track mask, objects, HUD bar with
     * score, speed and time, the rider, the skier, then overlay text. The mountain image slides
     * against the track yaw and its top sits on the horizon row (anchor 17 is HCENTER|TOP).
     */
    public final void drawFrame(Graphics graphics) {
        int yaw = track.getYaw();
        int horizon = track.getPitch();

        if (mode == 1) {
            // Mode 1 takes the horizon from snowLine and rider.distance instead of track pitch:
            // snowLine 100 and distance 10 give -15 - 25 + 10 = -30.
            horizon = -15 - (snowLine >> 2) + rider.distance;
        }

        graphics.setColor(8837631);
        graphics.fillRect(0, 0, 176, horizon);
        graphics.drawImage(mountainImage, 62 - yaw, horizon, 17);

        if (mode == 1 && crowdImage != null) {
            // Below the crowd row the screen is filled white, then the crowd image is drawn twice,
            // the copy at x 88 flipped horizontally.
            int crowdY = horizon + 215;
            graphics.setColor(16777215);
            graphics.fillRect(0, crowdY, 176, 208 - crowdY);

            if (directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
            }

            directGraphics.drawImage(crowdImage, 0, crowdY - 38, 20, 0);
            directGraphics.drawImage(crowdImage, 88, crowdY - 38, 20, DirectGraphics.FLIP_HORIZONTAL);

            // The snow fill from snowLine is drawn unless the node just passed is kind 7.
            if (cursorNode.next == null || cursorNode.next.owner.kind != 7) {
                graphics.setColor(14610158);
                graphics.fillRect(0, snowLine, 176, 208 - snowLine);
            }
        } else {
            graphics.setColor(14610158);
            graphics.fillRect(0, horizonRow, 176, 208 - horizonRow);
        }

        // Track and objects go before the HUD image so the HUD covers anything under it.
        drawSnowMask(graphics);
        drawObjects(graphics);
        graphics.drawImage(hudImage, 0, 0, 20);
        graphics.setColor(0);

        // Score digits are rebuilt only when the score changes.
        if (score != lastScore) {
            updateScoreChars();
            lastScore = score;
        }

        drawScore(graphics, 7, 7);
        graphics.setColor(-256);
        // Speed bar width is speed/8 - speed/64 - speed/128, about a tenth of speed: speed 256
        // gives 32 - 4 - 2 = 26 px.
        graphics.fillRect(62, 6, (skier.speed >> 3) - (skier.speed >> 6) - (skier.speed >> 7), 10);

        // Mode 1 shows no clock.
        if (mode == 0 || mode == 2) {
            drawTime(graphics, 124, 7);
        }

        rider.render(graphics);

        // On the ground the sprite shifts 5 px toward the turn (right in state 3, left otherwise)
        // while leanTimer is at least 1.
        if (!rider.active) {
            // snow.png shows under the skier for the first 27 ticks of the finish (countdown 40
            // down to 14) unless crashed.
            if (snowImage != null && finishCountdown > 0 && finishCountdown > 13 && skier.state != 8) {
                graphics.drawImage(snowImage, leanX + (leanTimer < 1 ? 0 : 1) * 5 * (skier.state == 3 ? 1 : -1), leanY, 20);
            }

            drawSprite(graphics, leanX + (leanTimer < 1 ? 0 : 5) * (skier.state == 3 ? 1 : -1), leanY, 0, skier.height, 0);
        } else {
            // Airborne: a 6x8 shadow stays under the sprite's centre at ground level while the
            // sprite rises by rider.distance pixels; in mode 1 the shadow also moves with
            // distance.
            int spriteY = leanY + cellHeights[0];

            if (mode == 1) {
                spriteY += rider.distance - 4;
            }

            graphics.setColor(8421504);
            graphics.fillRect(leanX + (cellWidths[0] >> 1) - 3, spriteY, 6, 8);
            drawSprite(graphics, leanX, leanY - rider.distance, 0, skier.height, 0);
        }

        // drawSprite leaves the clip set to one cell, so it is widened again before text.
        graphics.setClip(0, 0, 176, 208);

        // Four black copies one pixel off on each diagonal outline the red text, centred on x 88
        // by anchor 17; speed is forced to 0 on every finish frame.
        if (finishCountdown > 0) {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            String text = "FINISH!";
            graphics.setColor(0);
            graphics.drawString(text, 89, 101, 17);
            graphics.drawString(text, 89, 99, 17);
            graphics.drawString(text, 87, 101, 17);
            graphics.drawString(text, 87, 99, 17);
            graphics.setColor(16711680);
            graphics.drawString("FINISH!", 88, 100, 17);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            skier.speed = 0;
        } else if (countdownSecs > 0) {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(0);
            // Pre-start countdown, e.g. "3...".
            graphics.drawString(new StringBuffer().append(countdownSecs).append("...").toString(), 88, 100, 17);
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
    }

    /**
     * Repeats act like fresh presses, so holding a steering or braking key keeps applying it on
     * devices that report repeats.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Negative codes are FullCanvas keys: -1 up, -2 down, -3 left, -4 right, -5 centre select, -6
     * left soft, -7 right soft; 48-57 are the keypad digits '0'-'9'.
     */
    public void keyPressed(int keyCode) {
        if (state == 1) {
            splashTicks = 50;
            return;
        }

        if (state == 2) {
            switch (keyCode) {
                case -7:
                    setState(0);
                    midlet.commandAction(midlet.backCommand, this);
                    break;
                case -6:
                case -5:
                case 48:
                case 53:
                    setFace(difficulty);
                    facesImage = null;
                    System.gc();
                    // setState(3) loads images and course data, resetRun places the skier and
                    // starts the 3-second countdown, and startTimer begins the ticks; from then on
                    // run repaints, so the picker repaint below is skipped.
                    setState(3);
                    resetRun();
                    startTimer();
                    break;
                case -4:
                case 54:
                    // Right moves 1 to 2 or 3 to 4; a face already in the right column stays.
                    if (difficulty != 1 && difficulty != 3) {
                        break;
                    }

                    difficulty++;
                    break;
                case -3:
                case 52:
                    if (difficulty != 2 && difficulty != 4) {
                        break;
                    }

                    difficulty--;
                    break;
                case -2:
                case 56:
                    // Down moves the top row to the bottom row by adding 2; up below does the
                    // reverse.
                    if (difficulty != 1 && difficulty != 2) {
                        break;
                    }

                    difficulty += 2;
                    break;
                case -1:
                case 50:
                    if (difficulty != 3 && difficulty != 4) {
                        break;
                    }

                    difficulty -= 2;
                    break;
            }

            if (state != 3) {
                repaint();
                serviceRepaints();
            }

            return;
        }

        // Any key in state 4 returns to the main menu; handling continues below afterwards.
        if (state == 4) {
            midlet.showMainMenu();
            stopTimer();
        }

        // Race keys are ignored during the start countdown and the finish.
        if (finishCountdown > 0 || countdownSecs > 0) {
            return;
        }

        switch (keyCode) {
            // Select, soft keys and '0' leave the race for the main menu.
            case -7:
            case -6:
            case -5:
            case 48:
                midlet.showMainMenu();
                stopTimer();
                break;
            case -4:
            case 54:
                // On the ground right steers (state 3) and left steers (state 2); in states 4 and
                // 5 the key goes to the rider as 6 or 4 instead, and a crashed skier (state 8)
                // ignores it.
                if (skier.state != 4 && skier.state != 5 && skier.state != 8) {
                    skier.setState(3);
                    break;
                }

                if (skier.state != 8) {
                    rider.handleInput(6);
                }
                break;
            case -3:
            case 52:
                if (skier.state != 4 && skier.state != 5 && skier.state != 8) {
                    skier.setState(2);
                    break;
                }

                if (skier.state != 8) {
                    rider.handleInput(4);
                }
                break;
            // '2' banks the rider's pending score in state 5; otherwise state 6 makes updateSkier
            // accelerate, with frame 5 shown for 16 ticks.
            case 50:
                if (skier.state == 5) {
                    rider.addPendingScore();
                    break;
                }

                if (skier.state != 8 && skier.state != 4) {
                    skier.setState(6);
                    skier.height = 5;
                    leanTimer = 16;
                }
                break;
            // '5' starts a jump on the ground: through launchJump in mode 1; with a trick queued
            // by an obstacle (and mode not 2) it fires that trick at once with bit 16 set and
            // cancels the delayed one; otherwise a plain 17. In state 4 it calls rider.release and
            // in state 5 it banks the score.
            case 53:
                if (skier.state != 8) {
                    if (skier.state != 4 && skier.state != 5) {
                        skier.height = 11;

                        if (mode == 1) {
                            launchJump();
                            return;
                        }

                        if (pendingTrick != -1 && mode != 2) {
                            rider.beginTrick(skier.speed, (byte) (pendingTrick | 16));
                            pendingTrick = -1;
                            trickTimer = 0;
                            return;
                        }

                        rider.beginTrick(skier.speed, (byte) 17);
                        break;
                    }

                    if (skier.state != 5) {
                        rider.release();
                        return;
                    }

                    rider.addPendingScore();
                    return;
                }
                break;
            // '8' brakes through state 7; if the accelerate pose (frame 5) is showing it becomes
            // frame 28 and the pose timer is cleared.
            case 56:
                if (skier.state == 5) {
                    rider.addPendingScore();
                    break;
                }

                if (skier.state != 4 && skier.state != 8) {
                    skier.setState(7);
                    if (skier.height == 5) {
                        skier.height = 28;
                        leanTimer = 0;
                    }
                }
                break;
        }
    }

    /**
     * Releasing a key hands the skier back to skier.activate, except while airborne or during the
     * countdown or finish; rider is null until the first race sets up the level.
     */
    public void keyReleased(int keyCode) {
        if (rider == null || skier == null || rider.active) {
            return;
        }

        if (finishCountdown > 0 || countdownSecs > 0) {
            return;
        }

        skier.activate();
    }

    /**
     * Mode 1 take-off. At a kind-7 node, ratio is the percent of the gap from the node behind
     * covered so far: next.score 1000, node.score 3000 and trickScore 2500 give 1500/20 = 75, and
     * speed 164 gives 64 + 75*100/100 = 139. The gap must be at least 100 or span/100 is zero and
     * the division throws.
     */
    private final void launchJump() {
        if (cursorNode.owner.kind == 7) {
            LinkNode node = cursorNode;
            LinkNode next = cursorNode.next;
            int span = node.score - next.score;
            int ratio = (skier.trickScore - next.score) / (span / 100);
            int baseSpeed = 64;
            int target = baseSpeed + ratio * Math.max(skier.speed - baseSpeed, 1) / 100;
            // Marks the jump taken so advanceSkier doesn't start its automatic one.
            jumped = true;
            rider.beginTrick(target, (byte) 24);
        } else {
            rider.beginTrick(skier.speed, (byte) 17);
        }
    }

    /**
     * One game tick, on the splash only counting; during a race the order is rider, forward move,
     * drift, obstacles, steering, then the row tables that paint reads, and serviceRepaints makes
     * the tick wait until that frame is drawn.
     */
    public void run() {
        if (state == 4) {
            return;
        }

        if (state == 1) {
            splashTicks += 1;

            if (splashTicks > 50) {
                setState(0);
                midlet.exitToMenu();
            }

            return;
        }

        // The clock text isn't refreshed during the finish, so the display holds the last time
        // shown.
        if (finishCountdown > 0) {
            finishCountdown -= 1;

            if (finishCountdown == 0) {
                finishRun();
                return;
            }
        } else if (state == 3 && (mode == 0 || mode == 2) && countdownSecs == 0) {
            updateTimeChars();
        }

        // Once more than a second has passed, one count is removed with a beep; at zero the race
        // clock restarts, the skier resets and a 1500 Hz 500 ms tone replaces resetRun's 1000 Hz
        // 250 ms tone for the start beep.
        if (countdownSecs != 0) {
            if (System.currentTimeMillis() - lastTickTime > 1000L) {
                countdownSecs -= 1;

                if (countdownSecs == 0) {
                    startTime = System.currentTimeMillis();
                    elapsedTime = 0;
                    beep = new Sound(1500, 500L);
                    skier.reset();
                }

                if (soundEnabled) {
                    beep.play(1);
                }

                lastTickTime = System.currentTimeMillis();
            }
        } else if (skier.state == 1 && skier.speed < skier.maxSpeed) {
            skier.speed += 2;
        }

        // Obstacle-queued trick: fires when trickTimer reaches 0, unless a '5' press already used
        // and cleared it.
        if (trickTimer > 0) {
            trickTimer -= 1;

            if (trickTimer == 0) {
                rider.beginTrick(skier.speed, (byte) pendingTrick);
                pendingTrick = -1;
            }
        }

        rider.update();
        advanceSkier();
        updateDrift();
        checkObstacles();
        updateSkier();
        computeHorizon();
        repaint();
        serviceRepaints();
    }

    /**
     * Any failure of DeviceControl turns vibration off for good; 50 is the vibra frequency on
     * Nokia's 0..100 scale.
     */
    public void vibrate(int duration) {
        if (vibrateEnabled) {
            try {
                DeviceControl.startVibra(50, duration);
            } catch (Exception ex) {
                vibrateEnabled = false;
            }
        }
    }

    /**
     * Four clips from fixed offsets in courses.dat: 0 plays at the finish, 1 on a crash, 2 and 3
     * for kind-1 nodes in checkObstacles.
     */
    public void loadSounds(byte[] data) {
        sounds = new Sound[4];
        sounds[0] = loadSound(data, 7473);
        sounds[1] = loadSound(data, 7500);
        sounds[2] = loadSound(data, 7520);
        sounds[3] = loadSound(data, 7534);
    }

    public Sound loadSound(byte[] data, int offset) {
        // Each clip is a 2-byte big-endian length followed by that many bytes, played as format 1,
        // Nokia's tone format.
        int length = data[offset] << 8 | data[offset + 1];
        byte[] soundBytes = new byte[length];
        System.arraycopy(data, offset + 2, soundBytes, 0, length);
        Sound sound = new Sound(soundBytes, 1);
        sound.init(soundBytes, 1);
        return sound;
    }

    /**
     * Silent when sound is off or the clips aren't loaded; playback errors are swallowed.
     */
    public void playSound(int index) {
        if (soundEnabled && sounds != null && sounds[index] != null) {
            try {
                sounds[index].play(1);
            } catch (Exception ignored) {
            }
        }
    }

    public void hideNotify() {
        // Hiding the canvas mid-race, before the skier reaches state 9, leaves to the menu.
        if (state == 3 && skier != null && skier.state != 9) {
            midlet.exitToMenu();
        }
    }

    /**
     * Needs loadCourse and the race setState first, since it uses track, headNode, rider and
     * metadata.
     */
    public void resetRun() {
        skier.reset();

        if (mode == 1) {
            // Mode 1 starts 500 units down the course.
            skier.trickScore = 500;
        }

        cursorNode = headNode;
        track.setPosition(skier.lateral, skier.trickScore);
        // The drift base comes from the start position, so updateDrift's first tick adds no
        // sideways push.
        driftBase = track.position.x >> 6;
        jumped = false;

        if (mode == 1) {
            snowLine = 0;

            // TrickRunner variant 1 serves mode 1 and variant 0 the others; it is rebuilt only
            // when the mode changed.
            if (rider.variant != 1) {
                rider = new TrickRunner(this, metadata, 1);
            }
        } else if (rider.variant != 0) {
            rider = new TrickRunner(this, metadata, 0);
        }

        System.gc();
        startTime = System.currentTimeMillis();
        elapsedTime = 0;
        score = 0;
        baseScore = 0;
        previousScore = 0;
        leanX = 63;
        leanY = 158;
        rider.active = false;
        rider.running = false;
        finishCountdown = -1;
        // Three-second countdown; taking lastTickTime now makes the first count drop after a full
        // second.
        countdownSecs = 3;
        lastTickTime = System.currentTimeMillis();

        if (soundEnabled) {
            beep = new Sound(1000, 250L);
            beep.play(1);
        }
    }

    /**
     * Turns the raw run into the final score, marks the skier finished, stops the clock and frees
     * the race screen before results are shown.
     */
    private void finishRun() {
        int elapsed = elapsedTime;

        switch (mode) {
            case 0:
                // Mode 0 time bonus: one point per 48 ms under 240 s, e.g. 96000 ms gives
                // 144000/48 = 3000; 240 s or more gives 0.
                bonus = (240000 - elapsed) / 48;

                if (bonus < 0) {
                    bonus = 0;
                }

                previousScore = score - baseScore;
                score += bonus;
                break;
            case 1:
                // Mode 1 doubles previousScore when baseScore is positive; mode 2 keeps the score
                // as it is.
                if (baseScore > 0) {
                    score = 2 * previousScore;
                } else {
                    score = previousScore;
                }
                break;
        }

        // State 9 keeps hideNotify from leaving; setState(0) frees race images but leaves score,
        // bonus and elapsedTime set.
        skier.state = 9;
        stopTimer();
        setState(0);
        midlet.showRunResults();
    }

    /**
     * Frame 6 if airborne, 29 on the ground. With respawnDelay 15, updateSkier's post-decrement
     * test fails for 15 down to 0 and passes on the 17th tick; pendingNode lets the respawn place
     * the skier past the node hit.
     */
    public void crashInto(LinkNode node) {
        playSound(1);
        vibrate(250);

        if (rider.distance > 0) {
            skier.height = 6;
        } else {
            skier.height = 29;
        }

        skier.setSpeed(0);
        skier.setState(8);
        respawnDelay = 15;
        pendingNode = node;
    }

    private void updateSkier() {
        // The pose timer is held while crashed.
        if (leanTimer > 0 && skier.state != 8) {
            leanTimer -= 1;

            if (leanTimer == 0) {
                skier.height = 28;
                leanX = 63;
                leanTimer = -1;
            }
        }

        // lateral is the sideways position, held within -250..250. State 2 moves it down and state
        // 3 moves it up, and hitting an edge drops speed to 16.
        switch (skier.state) {
            case 2:
                skier.lateral -= skier.turnRate;

                if (finishCountdown > 0) {
                    if (finishCountdown < 20) {
                        skier.height = 6;
                    }
                } else if (skier.lateral < -250) {
                    skier.lateral = -250;
                    skier.setSpeed(16);
                } else {
                    skier.height = 17;
                }

                // A lean starts only when none is running; leanX moves only from the centre, so it
                // stays within 58..68.
                if (leanTimer < 1) {
                    leanTimer = 4;

                    if (leanX == 63) {
                        leanX -= 5;
                    }
                }

                // Turning also slows the skier by turnDrag while speed is above 5.
                if (skier.speed > 5) {
                    skier.speed -= skier.turnDrag;
                }
                break;
            case 3:
                skier.lateral += skier.turnRate;

                if (finishCountdown > 0) {
                    if (finishCountdown < 20) {
                        skier.height = 18;
                    }
                } else if (skier.lateral > 250) {
                    skier.lateral = 250;
                    skier.setSpeed(16);
                } else {
                    skier.height = 23;
                }

                if (leanTimer < 1) {
                    leanTimer = 4;

                    if (leanX == 63) {
                        leanX += 5;
                    }
                }

                if (skier.speed > 5) {
                    skier.speed -= skier.turnDrag;
                }
                break;
            case 6:
                // State 6 adds acceleration each tick until maxSpeed.
                if (skier.speed < skier.maxSpeed) {
                    skier.speed += skier.acceleration;
                }
                break;
            case 7:
                // State 7 removes 12 per tick while speed is above 12.
                if (skier.speed > 12) {
                    skier.speed -= 12;
                }
                break;
            case 8:
                // Respawn 512 units past the crash node and point the cursor at the node after it;
                // with no node, just move 512 on.
                if (respawnDelay-- < 0) {
                    if (pendingNode == null) {
                        skier.trickScore += 512;
                    } else {
                        skier.trickScore = pendingNode.score + 512;
                        cursorNode = pendingNode.prev;
                    }

                    pendingNode = null;
                    skier.resetState();
                }
                break;
        }
    }

    /**
     * Only cursorNode, the nearest node ahead, is tested, and only once it is within this tick's
     * travel. x maps lateral -250..250 onto the 0..500 key range, plus the lean shift. A hit
     * needs the skier's ±24 to overlap key ± owner.offset.
     */
    private void checkObstacles() {
        if (cursorNode.score <= skier.trickScore + skier.speed) {
            // Example: lateral -100 while leaning in state 3 gives -100 + 5 + 250 = 155.
            int x = skier.lateral + (leanTimer < 1 ? 0 : 5) * (skier.state == 3 ? 1 : -1) + 250;

            // With key 200 and offset 30 this hits when 146 < x < 254.
            if (x + 24 > cursorNode.key - cursorNode.owner.offset && x - 24 < cursorNode.key + cursorNode.owner.offset) {
                switch (cursorNode.owner.kind) {
                    case 0:
                        // Kind 0 is cleared only by being airborne at least 44 px up; kind 3 only
                        // by being airborne at all.
                        if (rider.active && rider.distance >= 44) {
                            break;
                        }

                        crashInto(cursorNode);
                        break;
                    case 1:
                        playSound(2);
                        break;
                    case 2:
                        // Kinds 2 and 4 show frame 11 and queue trick 4 after 3 ticks or trick 2
                        // after 2 ticks, which a '5' press can fire early.
                        if (!rider.active && skier.state != 8) {
                            skier.height = 11;
                            trickTimer = 3;
                            pendingTrick = 4;
                        }
                        break;
                    case 3:
                        if (!rider.active) {
                            crashInto(cursorNode);
                        }
                        break;
                    case 4:
                        if (!rider.active && skier.state != 8) {
                            skier.height = 11;
                            trickTimer = 2;
                            pendingTrick = 2;
                        }
                        break;
                }
            } else if (cursorNode.owner.kind == 1) {
                score += 1;
                playSound(3);
            }
        }
    }

    // Reads the obstacle records into the node list and appends two finish nodes.
    private void buildTrack(byte[] data, int start) {
        // A temporary sentinel heads the chain; each record links behind the last through prev, so
        // prev points further down the course, and the sentinel is cut off at the end.
        LinkNode sentinel = new LinkNode(null, 0, 0);
        headNode = sentinel;
        LinkNode tail = sentinel;

        try {
            // The first two bytes give the byte length of the record block.
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(data, start, 2));
            short dataLength = header.readShort();
            header.close();
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(data, start + 2, dataLength));
            // Records are 4 bytes (two for position, one key, one style) or 3 in mode 2, where
            // style is fixed at 1.
            int count = dataLength / (mode == 2 ? 3 : 4);

            for (int i = 0; i < count; i++) {
                int column = body.readByte() - 1;
                byte kind = body.readByte();
                // Maps the signed byte onto the 0..500 key range: byte 0 gives 128 * 128000 >> 16
                // = 250, the centre.
                int key = (body.readByte() + 128) * 128000 >> 16;
                byte style;

                if (mode != 2) {
                    style = body.readByte();
                } else {
                    style = 1;
                }

                // Position is whole 4096-unit segments plus tenths: bytes 6 and 5 give 5 << 12
                // plus 5 * 4096 / 10, i.e. 20480 + 2048 = 22528. Records must come in rising
                // position, since cursorNode only moves forward through prev.
                LinkNode created = new LinkNode(skierStyles[style], key, (column << 12) + (kind << 12) / 10);
                tail.prev = created;
                created.next = tail;
                tail = created;
            }

            body.close();
        } catch (IOException ignored) {
        }

        // Two style-5 finish nodes: one at finishLine with key 250, one 100 units further with key
        // 0.
        LinkNode finish = new LinkNode(skierStyles[5], 250, finishLine);
        tail.prev = finish;
        finish.next = tail;
        finish.prev = new LinkNode(skierStyles[5], 0, finishLine + 100);
        finish.prev.next = finish;
        // headNode becomes the first record, or the first finish node when there are none.
        headNode = headNode.prev;
        headNode.next = null;
        cursorNode = headNode;

        // Modes 0 and 2 add scenery between every pair of nodes.
        if (mode != 1) {
            scatterObstacles();
        }
    }

    private void advanceSkier() {
        // trickScore is the distance down the course; speed is added once per tick.
        skier.trickScore += skier.speed;

        // Crossing finishLine on the ground starts the finish once: sound, a 40-tick countdown, a
        // 49-tick pose and the race time frozen into elapsedTime.
        if (skier.trickScore > finishLine && !rider.active) {
            if (finishCountdown == -1) {
                playSound(0);
                finishCountdown = 40;
                leanTimer = 49;
                elapsedTime = (int) (System.currentTimeMillis() - startTime) + elapsedTime;

                // The finish carve heads toward the centre: left of centre takes state 3, which
                // raises lateral.
                if (skier.lateral < 0) {
                    skier.height = 23;
                    skier.state = 3;
                } else {
                    skier.height = 17;
                    skier.state = 2;
                }
            }

            return;
        }

        // The cursor advances at most one node per tick.
        if (cursorNode.prev != null && skier.trickScore > cursorNode.score) {
            cursorNode = cursorNode.prev;
        }

        track.setPosition(skier.lateral, skier.trickScore);

        // Mode 1 automatic jump just past a kind-7 node, unless launchJump already started one.
        if (mode == 1 && !jumped && cursorNode.next != null && cursorNode.next.owner.kind == 7) {
            jumped = true;
            rider.beginTrick(skier.speed, (byte) 8);
        }
    }

    // Projects the track ahead and stores the nearest slope span for each screen row.
    private void computeHorizon() {
        int prevFactor = 0;
        // i is the sample distance ahead; steps grow with depth, at least 32, so distant track is
        // sampled sparsely, out to 20480 units.
        int i = 8;
        horizonRow = 207;
        pointCursor.z = 0;
        pointCursor.y = 0;
        pointCursor.x = 0;

        for (int j = 0; j < 208; j++) {
            horizonY[j] = Integer.MAX_VALUE;
        }

        // Mode 1 right after a kind-7 node leaves every row empty.
        if (mode == 1 && cursorNode.next != null && cursorNode.next.owner.kind == 7) {
            return;
        }

        while (i < 20480) {
            Vector3 point = track.sample(i);

            if (point.z == Integer.MAX_VALUE) {
                break;
            }

            int factor = projectPoint(point);
            int worldX = point.x;
            int screenY = point.y;
            int depth = point.z;
            int prevWorldX = pointCursor.x;
            int prevScreenY = pointCursor.y;
            int prevDepth = pointCursor.z;
            int span = prevScreenY - screenY;

            // A pair of samples fills rows only when the new point is higher on screen, the pair
            // overlaps rows 0..208 and depth has not decreased.
            if (span > 0 && (screenY < 208 || prevScreenY <= 208) && (screenY >= 0 || prevScreenY >= 0) && depth >= prevDepth) {
                if (screenY < horizonRow && screenY >= 0) {
                    horizonRow = screenY;
                }

                // 12-bit fixed-point steps per row. Example: previous row 150 depth 100, new row
                // 140 depth 200: span 10, stepDepth -40960, so rows 149 down to 140 get depths 110
                // up to 200, and row 150 keeps its own value.
                int stepX = (prevWorldX - worldX << 12) / span;
                int stepDepth = (prevDepth - depth << 12) / span;
                int stepProjX = (prevFactor - factor << 12) / span;

                // Rows below the screen are dropped.
                if (208 - screenY < span) {
                    span = 208 - screenY;
                }

                while (screenY + span > 0) {
                    if (span-- <= 0) {
                        break;
                    }

                    int row = screenY + span;
                    int rowDepth = depth + (span * stepDepth >> 12);

                    // Each row keeps the nearest depth, so a nearer crest hides track further
                    // away.
                    if (rowDepth > 0 && rowDepth < horizonY[row]) {
                        horizonScale[row] = factor + (span * stepProjX >> 12);
                        horizonX[row] = worldX + (span * stepX >> 12);
                        horizonY[row] = rowDepth;
                    }
                }
            }

            pointCursor.x = worldX;
            pointCursor.y = screenY;
            pointCursor.z = depth;
            prevFactor = factor;
            i += Math.max(depth, 32);
        }

        if (mode == 1) {
            clipHorizon();
        }
    }

    /**
     * Mode 1: finds the first kind-7 node from the cursor on, copies the horizonRow entry up to
     * that node's screen row so the surface reaches it, empties the rows above, and raises
     * snowLine to halfway between that row and the node behind it (rows 120 and 160 give 140).
     */
    private final void clipHorizon() {
        LinkNode node;
        for (node = cursorNode; node != null && node.owner.kind != 7; node = node.prev) {
        }

        if (node != null) {
            LinkNode next = node.next;
            Vector3 hit = track.sample(node.score - skier.trickScore);
            projectPoint(hit);
            int row = hit.y;

            if (row < 208) {
                int savedScale = horizonScale[horizonRow];
                int savedX = horizonX[horizonRow];
                int savedY = horizonY[horizonRow];

                while (horizonRow > row) {
                    horizonRow -= 1;
                    horizonScale[horizonRow] = savedScale;
                    horizonX[horizonRow] = savedX;
                    horizonY[horizonRow] = savedY;
                }

                horizonRow = row;
            } else {
                horizonRow = 207;
            }

            for (int k = 0; k < horizonRow; k++) {
                horizonY[k] = Integer.MAX_VALUE;
            }

            Vector3 nextHit = track.sample(next.score - skier.trickScore);
            projectPoint(nextHit);
            int nextRow = nextHit.y;

            if (nextRow < 208) {
                int mid = row + (nextRow - row >> 1);

                if (mid > snowLine && mid < 208) {
                    snowLine = mid;
                }
            } else {
                snowLine = 207;
            }
        }
    }

    /**
     * Perspective divide in 12-bit fixed point, centred at (88, 216); writes the screen position
     * into point and returns the factor. Example: scale 170, z 1700 gives factor 409, so x 100
     * becomes 409*100 >> 12 = 9, plus 88 = 97. z 0 is treated as 1.
     */
    private final int projectPoint(Vector3 point) {
        if (point.z == 0) {
            point.z = 1;
        }

        int factor = (scale << 12) / point.z;
        point.x = (factor * point.x >> 12) + 88;
        point.y = (factor * point.y >> 12) + 216;
        return factor;
    }

    public void loadCourse(byte course) {
        track = null;
        byte[] courseData = loader.loadResource("/res/courses.dat", true);
        courseId = course;
        int baseOffset = -1;
        int normalOffset = -1;
        int hardOffset = -1;

        // Per course: byte offsets in courses.dat of the spline points, the obstacle records for
        // modes 0 and 1, and the mode 2 records.
        switch (courseId) {
            case 0:
                baseOffset = 0;
                normalOffset = 80;
                hardOffset = 90;
                break;
            case 1:
                baseOffset = 92;
                normalOffset = 394;
                hardOffset = 564;
                break;
            case 2:
                baseOffset = 1622;
                normalOffset = 1924;
                hardOffset = 2126;
                break;
            case 3:
                baseOffset = 2272;
                normalOffset = 2478;
                hardOffset = 2652;
                break;
            case 4:
                baseOffset = 2786;
                normalOffset = 3064;
                hardOffset = 3282;
                break;
            case 5:
                baseOffset = 3413;
                normalOffset = 3715;
                hardOffset = 4025;
                break;
            case 6:
                baseOffset = 4195;
                normalOffset = 4497;
                hardOffset = 4843;
                break;
            case 7:
                baseOffset = 5028;
                normalOffset = 5330;
                hardOffset = 5652;
                break;
            case 8:
                baseOffset = 5831;
                normalOffset = 6133;
                hardOffset = 6487;
                break;
            case 9:
                baseOffset = 6660;
                normalOffset = 6962;
                hardOffset = 7312;
                break;
            case 10:
                baseOffset = 710;
                normalOffset = 1012;
                hardOffset = 1434;
                break;
        }

        track = new TrackSpline(scale);

        try {
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(courseData, baseOffset, 2));
            short pointBytes = header.readShort();
            // The header counts 16-bit values, three per point (id, x, y), so the body is twice
            // that many bytes.
            int pointCount = pointBytes / 3;
            header.close();
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(courseData, baseOffset + 2, pointBytes << 1));
            int p = 0;

            while (p < pointCount) {
                short id = body.readShort();
                // Point coordinates are stored in tenths of track units.
                int x = body.readShort() * 10;
                int y = body.readShort() * 10;
                track.addPoint(id, x, y);
                p += 1;
            }

            body.close();
            // Three fewer segments than points, 4096 units each; modes 0 and 2 finish two segments
            // (8192) before the end.
            trackLength = pointCount - 3 << 12;

            if (mode == 1) {
                finishLine = trackLength;
            } else {
                finishLine = trackLength - 8192;
            }
        } catch (IOException ignored) {
        }

        // Records are read with the current mode, which also fixes their size.
        switch (mode) {
            case 0:
            case 1:
                buildTrack(courseData, normalOffset);
                break;
            case 2:
                buildTrack(courseData, hardOffset);
                break;
        }

        loadSounds(courseData);
        System.gc();
    }

    /**
     * The chosen face is kept in difficulty, which also picks slope data and the border colouring.
     */
    public void setFace(byte face) {
        difficulty = face;
    }

    /**
     * Faces 2-4 pass 772-byte blocks of metadata at 86, 858 and 1630 to extractPalette for the
     * border bytes; face 1 uses the file as loaded. metadata must already be loaded.
     */
    public void loadBorders() {
        byte[] borderData = loader.loadResource("/res/boarders.dat", false);

        switch (difficulty) {
            case 2:
                ResourceLoader.extractPalette(borderData, metadata, 86, 772);
                break;
            case 3:
                ResourceLoader.extractPalette(borderData, metadata, 858, 772);
                break;
            case 4:
                ResourceLoader.extractPalette(borderData, metadata, 1630, 772);
                break;
        }

        borderImage = Image.createImage(borderData, 0, borderData.length);
    }

    /**
     * Draws objects far to near so nearer ones paint over farther ones, hiding parts behind
     * terrain with the row depth tables.
     */
    private void drawObjects(Graphics graphics) {
        int count = 0;
        int limit = skier.trickScore + 20480;
        LinkNode node = cursorNode;

        if (node == null) {
            return;
        }

        // Walks ahead to the first node at least 20480 past the skier, counting steps; drawing
        // then runs back through next toward the skier.
        while (node.prev != null && node.score < limit) {
            node = node.prev;
            count += 1;
        }

        if (count == 0) {
            return;
        }

        LinkNode next = node.next;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // count limits the walk to the counted nodes, ending at cursorNode.
        while (next != null) {
            int remaining = count;
            count -= 1;

            if (remaining == 0) {
                break;
            }

            int dist = next.score - skier.trickScore;

            // Nodes at or behind the skier aren't drawn.
            if (dist > 0) {
                Vector3 point = track.sample(dist);
                int scaleFactor = projectPoint(point);

                // A point above horizonRow lies behind the visible track.
                if (point.y < horizonRow) {
                    next = next.next;
                    continue;
                }

                // Mode 1 kinds 6 and 7 are drawn as a line across the track width, when the row's
                // depth shows they are in front.
                if (mode == 1 && (next.owner.kind == 6 || next.owner.kind == 7)) {
                    if (point.y < 208 && (point.z <= horizonY[point.y] || point.z <= horizonY[point.y - 1])) {
                        int halfWidth = 500 * scaleFactor >> 13;
                        graphics.setColor(255);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.drawLine(point.x - halfWidth, point.y, point.x + halfWidth, point.y);
                    }

                    next = next.next;
                    continue;
                }

                // The track is 500 key units wide: the left edge is centre minus 500*factor/8192,
                // and key adds key*factor/4096. With factor 2048, key 250 lands back on the centre
                // (-125 + 125), less the sprite's halfSize.
                int spriteX = point.x - (500 * scaleFactor >> 13) + (next.key * scaleFactor >> 12) - next.owner.halfSize;
                int column = next.owner.column;
                // owner.column serves as the sprite's height in rows; its top row must be on
                // screen and in front of the surface there.
                int row = point.y - column;

                if (row < 0) {
                    row = 0;
                }

                if (row >= 208 || point.z >= horizonY[row] || point.y < 0) {
                    next = next.next;
                    continue;
                }

                // skip counts bottom rows to cut: rows below the screen, then rows where the
                // surface is nearer; drawSprite trims them by clip.
                int skip = 0;

                if (point.y >= 208) {
                    skip = point.y - 208 + 1;
                }

                while (point.z > horizonY[point.y - skip] && skip < column) {
                    skip += 1;
                }

                // A single hidden row is ignored.
                if (skip == 1) {
                    skip = 0;
                }

                if (skip >= column) {
                    next = next.next;
                    continue;
                }

                int level;

                // Farther distance bands, per kind from SlopeTimeTable, pick higher frames: frame
                // 3 past goldTimes, 0 inside bronzeTimes.
                if (dist > SlopeTimeTable.goldTimes[next.owner.kind]) {
                    level = 3;
                } else if (dist > SlopeTimeTable.silverTimes[next.owner.kind]) {
                    level = 2;
                } else if (dist > SlopeTimeTable.bronzeTimes[next.owner.kind]) {
                    level = 1;
                } else {
                    level = 0;
                }

                // owner.lane names the sheet; lifting by its cell height puts the sprite's bottom
                // on point.y.
                int lane = cellHeights[next.owner.lane];

                // Kind 1 is a pair of sprites either side of the key band; kind 5 a pair outside
                // the track edges joined by a red line.
                if (next.owner.kind == 1) {
                    int spread = (next.owner.offset + next.owner.halfSize) * scaleFactor >> 12;
                    drawSprite(graphics, spriteX - spread, point.y - lane, next.owner.lane, level, skip);
                    drawSprite(graphics, spriteX + spread, point.y - lane, next.owner.lane, level, skip);
                } else if (next.owner.kind == 5) {
                    int spread = (500 + (next.owner.halfSize << 1)) * scaleFactor >> 13;
                    drawSprite(graphics, spriteX - spread, point.y - lane, next.owner.lane, level, skip);
                    drawSprite(graphics, spriteX + spread, point.y - lane, next.owner.lane, level, skip);

                    if (point.y < 208 && (point.z <= horizonY[point.y] || point.z <= horizonY[point.y - 1])) {
                        graphics.setColor(16711680);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.drawLine(point.x - spread, point.y, point.x + spread, point.y);
                    }
                } else {
                    drawSprite(graphics, spriteX, point.y - lane, next.owner.lane, level, skip);
                }
            }

            next = next.next;
        }

        // drawSprite narrows the clip, so the saved clip is restored.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Track curvature pushes the skier sideways: the change in track x, divided by 64, is
     * subtracted from lateral every tick. The edge clamp is the same as for steering.
     */
    private void updateDrift() {
        // Example: track x from 6400 to 6464 makes driftNow go 100 to 101, so lateral drops by 1.
        int driftNow = track.position.x >> 6;
        skier.lateral -= driftNow - driftBase;
        driftBase = driftNow;

        if (skier.lateral > 250) {
            skier.lateral = 250;
            skier.setSpeed(16);
        }

        if (skier.lateral < -250) {
            skier.lateral = -250;
            skier.setSpeed(16);
        }
    }

    private void updateTimeChars() {
        // Splits elapsed milliseconds, capped at 599990 (9:59.99), into digits by repeated
        // subtraction: 83456 gives 1, 2, 3, 4, 5 for 1:23.45.
        int min = Math.min(599990, (int) (System.currentTimeMillis() - startTime));
        int minutes = 0;

        while (min >= 60000) {
            min -= 60000;
            minutes++;
        }

        timeChars[0] = (char) minutes;
        int seconds = 0;

        while (min >= 10000) {
            min -= 10000;
            seconds++;
        }

        timeChars[2] = (char) seconds;
        seconds = 0;

        while (min >= 1000) {
            min -= 1000;
            seconds++;
        }

        timeChars[3] = (char) seconds;
        int tenths = 0;

        while (min >= 100) {
            min -= 100;
            tenths++;
        }

        timeChars[5] = (char) tenths;
        tenths = 0;

        while (min >= 10) {
            min -= 10;
            tenths++;
        }

        timeChars[6] = (char) tenths;
    }

    private void updateScoreChars() {
        // Splits score into five digits, e.g. 4072 gives 0, 4, 0, 7, 2.
        int value = score;
        int tenThousands = 0;

        while (value >= 10000) {
            value -= 10000;
            tenThousands++;
        }

        scoreChars[0] = (char) tenThousands;
        int thousands = 0;

        while (value >= 1000) {
            value -= 1000;
            thousands++;
        }

        scoreChars[1] = (char) thousands;
        int hundreds = 0;

        while (value >= 100) {
            value -= 100;
            hundreds++;
        }

        scoreChars[2] = (char) hundreds;
        int tens = 0;

        while (value >= 10) {
            value -= 10;
            tens++;
        }

        scoreChars[3] = (char) tens;
        int ones = 0;

        while (value > 0) {
            value -= 1;
            ones++;
        }

        scoreChars[4] = (char) ones;
    }

    private void allocateBuffers() {
        // 18304 shorts is 176 x 104, one half-screen.
        pixelBuffer = new short[18304];
        clearRow = new short[176];
        blankRow = new short[176];

        for (int i = 0; i < 176; i++) {
            clearRow[i] = 0;
            blankRow[i] = -1;
        }
    }

    // Draws the snow surface as a 4444 ARGB pixel mask, one half of the screen at a time.
    private void drawSnowMask(Graphics graphics) {
        int width = 176;
        int horizon = horizonRow;

        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }

        int half = 0;

        while (half < 2) {
            // The screen is done in two 104-row halves; a half wholly above the horizon is
            // skipped.
            int startRow = half * 104;

            if (startRow + 104 <= horizon) {
                half += 1;
                continue;
            }

            int dstOffset;
            int rowsLeft;

            // The top half starts at row 22 (offset 3872 = 22 x 176), so only its 82 lower rows
            // are cleared and drawn.
            if (half == 0) {
                dstOffset = 3872;
                rowsLeft = 82;
            } else {
                dstOffset = 0;
                rowsLeft = 104;
            }

            int i;
            for (i = rowsLeft; i != 0; i--) {
                System.arraycopy(clearRow, 0, pixelBuffer, dstOffset, 176);
                dstOffset += 176;
            }

            int dst = 0;
            int rowsRemaining = 104;

            while (rowsRemaining != 0) {
                rowsRemaining -= 1;

                // Rows with track get an opaque span 500*scale/4096 px wide, centred on horizonX
                // and clipped to 0..176; all other pixels stay transparent so the ground fill
                // shows through.
                if ((i = horizonY[startRow]) != Integer.MAX_VALUE) {
                    int spanWidth = 500 * horizonScale[startRow] >> 12;
                    int x = horizonX[startRow] - (spanWidth >> 1);

                    if (x < 0) {
                        spanWidth += x;
                        x = 0;
                    }

                    if (x + spanWidth >= 176) {
                        spanWidth = 176 - x;
                    }

                    if (spanWidth > 0) {
                        System.arraycopy(blankRow, 0, pixelBuffer, dst + x, spanWidth);
                    }
                }

                dst += 176;
                startRow += 1;
            }

            if (half == 0) {
                directGraphics.drawPixels(pixelBuffer, true, 3872, width, 0, 22, 176, 82, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                directGraphics.drawPixels(pixelBuffer, true, 0, width, 0, half * 104, 176, 104, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            half += 1;
        }
    }

    /**
     * Joins two bytes big-endian; masking low stops sign extension, so high 0x01 and low 0xF0 give
     * 496.
     */
    public static final short toShort(byte high, byte low) {
        return (short) (low & 255 | high << 8);
    }

    /**
     * Draws M:SS.hh from sheet 6, using glyph 10 for the colon and 11 for the point; with x 124
     * the glyphs sit at 124, 129, 134, 140, 145, 150 and 156.
     */
    public void drawTime(Graphics graphics, int x, int y) {
        drawSprite(graphics, x, y, 6, (int) timeChars[0], 0);
        x += 5;
        drawSprite(graphics, x, y, 6, 10, 0);
        x += 5;
        drawSprite(graphics, x, y, 6, (int) timeChars[2], 0);
        x += 6;
        drawSprite(graphics, x, y, 6, (int) timeChars[3], 0);
        x += 5;
        drawSprite(graphics, x, y, 6, 11, 0);
        x += 5;
        drawSprite(graphics, x, y, 6, (int) timeChars[5], 0);
        x += 6;
        drawSprite(graphics, x, y, 6, (int) timeChars[6], 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Five digits 6 px apart, the first at x + 6.
     */
    public void drawScore(Graphics graphics, int x, int y) {
        x += 6;
        drawSprite(graphics, x, y, 6, (int) scoreChars[0], 0);
        x += 6;
        drawSprite(graphics, x, y, 6, (int) scoreChars[1], 0);
        x += 6;
        drawSprite(graphics, x, y, 6, (int) scoreChars[2], 0);
        x += 6;
        drawSprite(graphics, x, y, 6, (int) scoreChars[3], 0);
        x += 6;
        drawSprite(graphics, x, y, 6, (int) scoreChars[4], 0);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Sheets 1-5 load only outside mode 1, and a sheet that fails to load stays null with zero
     * sizes; cell size is image size divided by the grid.
     */
    void loadImages() {
        images = new Image[7];
        imageWidths = new int[7];
        imageHeights = new int[7];
        cellWidths = new int[7];
        cellHeights = new int[7];
        images[0] = borderImage;

        try {
            if (mode != 1) {
                images[1] = Image.createImage("/res/trees.png");
                images[2] = Image.createImage("/res/flag.png");
                images[3] = Image.createImage("/res/ramp.png");
                images[4] = Image.createImage("/res/rock.png");
                images[5] = Image.createImage("/res/mogul.png");
            }

            images[6] = Image.createImage("/res/5x7numbers.png");
        } catch (IOException ignored) {
        }

        for (int i = 0; i < 7; i++) {
            if (images[i] != null) {
                imageWidths[i] = images[i].getWidth();
                imageHeights[i] = images[i].getHeight();
                cellWidths[i] = imageWidths[i] / cellColumns[i];
                cellHeights[i] = imageHeights[i] / cellRows[i];
            }
        }

        // Styles are placed once, the first time sheets 1-5 load; style 5 shares sheet 2 with
        // style 1.
        if (skierStyles[0].lane == -1 && mode != 1) {
            skierStyles[0].place(1, cellWidths[1], cellHeights[1]);
            skierStyles[1].place(2, cellWidths[2], cellHeights[2]);
            skierStyles[2].place(3, cellWidths[3], cellHeights[3]);
            skierStyles[3].place(4, cellWidths[4], cellHeights[4]);
            skierStyles[4].place(5, cellWidths[5], cellHeights[5]);
            skierStyles[5].place(2, cellWidths[2], cellHeights[2]);
        }
    }

    void freeImages() {
        if (images == null) {
            return;
        }

        for (int i = 0; i < 7; i++) {
            images[i] = null;
        }

        images = null;
        imageWidths = null;
        imageHeights = null;
        cellWidths = null;
        cellHeights = null;
    }

    /**
     * Clips to one cell and offsets the whole sheet so frame's cell lands at (x, y); column is
     * frame / rows, row frame % rows. Sheet 0 frame 17 is column 2, row 5. clipInset trims rows
     * from the bottom.
     */
    private void drawSprite(Graphics graphics, int x, int y, int sheet, int frame, int clipInset) {
        int cellWidth = cellWidths[sheet];
        int cellHeight = cellHeights[sheet];
        graphics.setClip(x, y, cellWidth, cellHeight - clipInset);
        graphics.drawImage(images[sheet], x - frame / cellRows[sheet] * cellWidth, y - frame % cellRows[sheet] * cellHeight, 16 | 4);
    }

    /**
     * Mode 1 finish when the node just passed is kind 7; a crashed skier gets respawnDelay
     * Integer.MAX_VALUE so the crash never ends before finishRun.
     */
    public final void triggerFinish() {
        if (cursorNode.next != null && cursorNode.next.owner.kind == 7) {
            skier.setSpeed(0);
            finishCountdown = 40;

            if (skier.state == 8) {
                respawnDelay = Integer.MAX_VALUE;
            } else {
                playSound(0);
                leanTimer = 49;
                skier.height = 17;
                skier.state = 2;
            }
        }
    }

    /**
     * Inserts one scenery node (style 0) into each gap between neighbours, 5 units or more inside
     * both ends, alternating left of the track (key -1499..0) and right of it (500..1999).
     * Example: gap 8192 to 12288 places it at 8197..12282. Every gap must exceed 10 units for the
     * modulo to work.
     */
    private void scatterObstacles() {
        Random random = new Random();
        LinkNode node = headNode;
        TrackPosition style = skierStyles[0];
        int offset = 0;
        int toggle = 1;

        while (node.prev != null) {
            int distance = node.score + 5 + (random.nextInt() >>> 1) % (node.prev.score - node.score - 10);

            if (toggle != 0) {
                offset = -((random.nextInt() >>> 1) % 1500);
            } else {
                offset = 500 + (random.nextInt() >>> 1) % 1500;
            }

            toggle = toggle == 0 ? 1 : 0;
            LinkNode inserted = new LinkNode(style, offset, distance);
            inserted.prev = node.prev;
            inserted.next = node;
            node.prev.next = inserted;
            node.prev = inserted;
            node = inserted.prev;
        }
    }
}
