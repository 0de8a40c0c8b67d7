/*
 * Runs the game canvas. Each call to run first performs any queued pendingAction while busy is
 * set: menu switches, level loading, results or name entry. It then advances the screen that
 * screenState selects (0 intro, 1 menus through MenuScreen, 2 racing) and repaints synchronously.
 * Race state lives mostly in static fields and in doubly linked PoolNode lists kept in ascending
 * sortKey; their visible windows are the front and rear pointers in world.simulation, realigned to
 * reserveA and reserveB every frame. updateGame runs a fixed chain of steps per frame, and the
 * left and right rule lists loaded per level decide objectives, lamp signals and the end of a run.
 */
package com.bradetro.j2me.georgi;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.PackedResourceReader;
import com.bradetro.j2me.racetrack.TrackPath;
import com.bradetro.j2me.racetrack.Vector3;

public class RaceScreen extends AudioCanvas implements Runnable {

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * boldFont and boldFontAlt request the same face, style and size; drawOverlay uses the Alt one
     * for banners and boldFont for the final countdown line.
     */
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font boldFontAlt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Eight colours cycled while boostTimer runs. drawSpeedBar picks index (boostTimer & 511) >>
     * 6, which already lies in 0 to 7, so the modulo never wraps. Example: boostTimer 1500 gives
     * 476 >> 6 = 7.
     */
    public static final int pulseColors[] = {8508671, 10608639, 12708607, 14808575, 16777215, 14808575, 12708607, 10608639};
    /**
     * Seven colours shown full screen while flashTimer counts down from the 250 set by
     * triggerFlash. drawGame maps 250 to index 0 and 125 to 7 - 875 / 250 = 4. A value of 1 maps
     * to 7, which is clamped to 6.
     */
    public static final int fadeColors[] = {10816, 32704, 8508671, 16777215, 8508671, 32704, 10816};
    public static Random random;
    public static GeorgiMidlet midlet;
    public static MenuScreen menuScreen;
    private static TimerRunner ticker;
    public static RoadRenderer world;

    public static Car player;
    public static TrackPath trackPath;
    /**
     * Pools built once by initPools: eight Cars and forty PoolNodes linked through next.
     * drawSorted stops drawing when the node it has just drawn is obstaclePool.
     */
    public static Car vehiclePool;
    public static PoolNode obstaclePool;
    /**
     * Counts cars spawned from spawn entries, including ones removed at once for overlapping. From
     * four on, updateSpawns passes true to hasPassed.
     */
    public static int spawnCount;

    /**
     * 0 intro, 1 menu, 2 race; paint, keyPressed, keyRepeated and run all dispatch on it.
     */
    public static int screenState;

    /**
     * Indexed by a node's flags byte. loadSprites builds it once and it is kept across levels.
     */
    private static SpriteBank spriteBanks[];
    /**
     * Banks the current level draws: six fixed entries, then the ids listed in the level chunk.
     * markUsedImages loads only the images reached from these.
     */
    private static int spriteIds[];

// loading
    private static boolean usedImages[];

    /**
     * Starting global image index of each of the four image files /res/f, g, h and i, set by
     * loadLoadingImages. loadSprites adds them to bank image ids, and loadImageBatches uses them
     * to place the tiles it reads.
     */
    private static int batchBase0;
    private static int batchBase1;
    private static int batchBase2;
    private static int batchBase3;
    private static int totalImages;
    /**
     * Stays below zero until the first load has read the shared tables. loadLoadingImages then
     * sets it to 4, and that value divides each image file's entry count.
     */
    public static int levelIndex = -1;

// UI
    public static Image hudImages[];

    public static int frameCounter = 0;

// intro screen
    private Runtime runtime;
    /**
     * 0 to 2 select the intro image. 3 means the intro is done, and updateIntro then queues
     * pendingAction 1.
     */
    private int introStage;
    private Image introImage2;
    private Image introImage0;
    private Image introImage1;
    /**
     * Start time of the current intro stage. handleIntroKey sets it to -3000 so that the next 3000
     * ms test passes at once.
     */
    private long introTime;

// game
    public static int trackIndex;
    /**
     * Level 0 is the only one that shows hints (spawnTraffic and unlockCheckpoint return
     * otherwise). Together with variant it picks chunk levelNumber * 3 + variant in /res/a and
     * /res/s.
     */
    public static int levelNumber = 0;
    /**
     * Also selects column 3 + variant of vehicleInfo and 15 + variant of vehicleStats.
     * vehicleStats rows have 18 columns, so only 0 to 2 stay inside a row.
     */
    public static int variant = 0;
    public static boolean sceneFlag;
    public static boolean cheatFlag;
    /**
     * Level currently held in memory, -1 before any load. prepareLoading adds 40 progress steps
     * when it differs from levelNumber, and loadImageBatches takes them off again.
     */
    public static int loadedLevel = -1;
    public long levelStartTime;
    /**
     * Milliseconds of race time to carry over: startTicker moves levelStartTime back by it and
     * then zeroes it.
     */
    public int elapsedSnapshot;
    /**
     * Race clock digits shown as M:SS: timerDigit0 is minutes, timerDigit1 tens of seconds,
     * timerDigit2 seconds.
     */
    public int timerDigit0;
    public int timerDigit1;
    public int timerDigit2;
    /**
     * Time at which the last whole second was counted. drawTimer and drawRadar also blink by
     * currentTime - lastTickTime.
     */
    public long lastTickTime;
    public long currentTime;
    public long lastFrameTime;
    /**
     * Milliseconds since the last game update, capped at 100. Every timer and simulation step in
     * the frame uses it.
     */
    public int frameDelta;
    /**
     * Counts drawSorted calls; marker sprites cycle through frames animFrame % 5.
     */
    public int animFrame;
    /**
     * Millisecond countdowns lowered by frameDelta in updateTimers, updateEndPause and
     * updateDeathTimer.
     */
    public static int boostTimer;
    public static int flashTimer;
    public static int leftSignalTimer;
    public static int rightSignalTimer;
    public static int startCountdown;
    public static int deathTimer;
    /**
     * Set once the player is within 20 track points of the end, which shows the remaining-distance
     * banner. The player's finish clears it.
     */
    public static boolean crashFlag;
    /**
     * The level's kind-6 rule row. [1] is the typeId of traffic to pass, [2] and [3] give the
     * countdown start, and [4] is the typeId counted as crossed by the case-4 weapon. Null when
     * the level has none or it is settled.
     */
    public int bonusObjective[];
    /**
     * Last traffic node whose typeId equals bonusObjective[1]; getting past it settles the
     * objective as met.
     */
    public PoolNode targetNode;
    /**
     * Objective countdown drawn as triggerStage:triggerMinutes triggerSeconds. triggerStage is
     * therefore the minute digit, and the other two are the tens and units of seconds.
     */
    public boolean triggerActive;
    public int triggerStage;
    public int triggerMinutes;
    public int triggerSeconds;
    /**
     * Level obstacles in ascending sortKey, read from the level chunk or inserted in order by
     * addObstacle. findTrackNode relies on this order to stop early.
     */
    private PoolNode trafficHead;
    /**
     * Pickups and sparks in ascending sortKey. Its first node is a head created in
     * loadLevelObjects that is not given a position.
     */
    private PoolNode pickupHead;
    /**
     * Every active Car, the player included, kept in ascending sortKey by sortVehicles.
     */
    public static Car vehicleHead;
    private SpawnEntry spawnHead;
    /**
     * Collected type-2 nodes, pushed at the front; rule kind 3 counts them.
     */
    private PoolNode typeTwoHead;
    /**
     * Nodes and car copies removed as scored; rule kinds 0 and 1 count them by type and subtype.
     */
    private PoolNode typeOneHead;
    /**
     * Particles in ascending sortKey, an order that addParticle keeps.
     */
    private ParticleEffect particleHead;
    /**
     * Next spawn entry not yet spawned; resetLevelState starts it at spawnHead.
     */
    private SpawnEntry spawnCursor;
    /**
     * For each list, drawSorted keeps the node where its walk ends (leftHeads) and the node it is
     * at (rightHeads). Entries 0 to 2 are the simulation windows and 3 is the particle list.
     */
    private PoolNode leftHeads[];
    private PoolNode rightHeads[];
    /**
     * Tables read from /res/b, with 3, 11, 18, 6, 6 and 13 values per row in declaration order. In
     * the first five, column 0 is the subtype setNodeType looks up and column 1 a sprite bank.
     * trackInfo is indexed by trackIndex.
     */
    public static int typeInfo[][];
    public static int vehicleInfo[][];
    public static int vehicleStats[][];
    public static int mapTable[][];
    public static int specialInfo[][];
    public static int trackInfo[][];
    /**
     * Objective rules per side. Element 0 is the kind, 0 to 6, and the rest are its arguments as
     * parseRule reads them.
     */
    public static int leftRules[][];
    public static int rightRules[][];
    /**
     * Per rule: 0 undecided, 1 met, 2 failed.
     */
    public static byte leftRuleState[];
    public static byte rightRuleState[];
    /**
     * Per side: 0 open, 1 every rule decided, 2 failed. drawSignals lights the lamp for 1 and 2.
     */
    public static byte leftRuleStatus;
    public static byte rightRuleStatus;
    /**
     * Highest count seen so far per side (0 left, 1 right), so a signal fires only when a count
     * rises.
     */
    public static int typeTwoCounts[] = new int[2];
    public static int typeZeroCounts[] = new int[2];
    public static int typeOneCounts[] = new int[2];
    /**
     * Type 1 or 2 cars destroyed with penalty; rule kind 4 fails once this exceeds its limit.
     */
    public int finishCount;
    /**
     * Durability allowance from a kind-2 rule, shifted left 12, or zero when there is none.
     * updateDeathTimer ends the run once durability has fallen markerLevel below maximum, and rule
     * kind 2 fails once it falls further than that.
     */
    public static int markerLevel;
    /**
     * Count of bonusObjective[4] nodes crossed and the sortKey of the last one. A node within 4096
     * of lastCrossX is not counted again, and obstacleKind reads lastCrossX too.
     */
    public static int crossCount;
    public static int lastCrossX;
    /**
     * Level bonus points, typeId 6, linked in file order.
     */
    public static PoolNode bonusHead;
    /**
     * Distance covered at the finish, from computeRank.
     */
    public static int rank;
    public static int resultA;
    public static int resultB;
    /**
     * removeObstacle raises bonusScore and lowers penalty by a vehicleStats value times 10.
     */
    public static int bonusScore;
    public static int penalty;
    /**
     * True for a frame in which a type 1 or 3 weapon is active. drawObject then draws the trail
     * and keeps the player overlay lit.
     */
    private boolean guideActive;
    /**
     * Flying shots, advanced each frame by updateCollisionsStep.
     */
    public static CarState carStates;
    public static CarState spareStates;
    /**
     * Flips each time the player's boost overlay is considered. It halves the overlay's blink
     * rate, changes the shift of the aim jitter and swaps trail shades.
     */
    private boolean flickerPhase;
    /**
     * suspended stops updateGame; paused keeps it stopped and shows the notice. resumeGame lifts
     * suspended only when not paused, so leaving a pause needs the key in handleGameKey.
     */
    public boolean suspended;
    public boolean paused;
    /**
     * A hint box is up. While true, updateGame only runs updateEndPause, and the next key
     * dismisses it.
     */
    public boolean showingCheckpoint;
    public int checkpointIndex;
    public int checkpointX;
    public int checkpointY;
    public boolean checkpointAnim;
    /**
     * Seven hint flags for level 0. All are true, so no hint is shown, when the save slot is
     * marked unused.
     */
    public boolean unlocked[];
    /**
     * True while run is performing a pendingAction. paint then draws only the progress screen, and
     * run returns at once if called again.
     */
    public static boolean busy;
    public static int progressCount;
    public static int progressTotal;
    public static boolean loadFailed;
    /**
     * Queued by input or game events and performed at the start of the next run: 1 main menu, 2
     * quit prompt, 3 back to the race, 4 load level, 5 results, 6 name entry.
     */
    public int pendingAction = 0;
    /**
     * Refills player durability every frame and blocks boost pulses.
     */
    public static boolean autoThrottle;
    /**
     * Shared scratch vectors. Methods overwrite them freely (drawObject and setCheckpointPos both
     * use tempA), so a result must be read before any other call that uses the same vector.
     */
    public static Vector3 tempA;
    public static Vector3 tempB;
    public static Vector3 tempC;
    public static Vector3 tempD;
    public static Vector3 tempE;
    public static Image extraImage;
    /**
     * Name of the current load step.
     */
    public static String loadStage;

    /**
     * Builds the shared state and loads the menu images before the intro images. screenState 0
     * starts the intro.
     */
    public RaceScreen(GeorgiMidlet gameMidlet) {
        midlet = gameMidlet;
        leftHeads = new PoolNode[4];
        rightHeads = new PoolNode[4];
        runtime = Runtime.getRuntime();
        random = new Random(System.currentTimeMillis());
        tempA = new Vector3();
        tempB = new Vector3();
        tempC = new Vector3();
        tempD = new Vector3();
        tempE = new Vector3();
        initMenu();
        screenState = 0;
        loadLoadingScreen();
    }

    /**
     * Called to start or restart ticking. During a race it moves levelStartTime back by
     * elapsedSnapshot so race time resumes where it stopped, and it restarts the second counter.
     * The ticker is created only once, and resetting lastFrameTime keeps the first frameDelta
     * small.
     */
    public synchronized void startTicker() {
        if (screenState == 2) {
            levelStartTime = System.currentTimeMillis() - elapsedSnapshot;
            lastTickTime = System.currentTimeMillis();
        }
        if (ticker == null) {
            ticker = new TimerRunner(this, 50);
        }
        elapsedSnapshot = 0;
        lastFrameTime = System.currentTimeMillis();
    }

    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        resumeGame();
    }

    /**
     * Any hide of the canvas suspends updates. During a race or a pending return or load it also
     * pauses and lets MenuScreen refresh its titles, but not while busy or already paused. It
     * releases all controls so that a key held at the hide does not stay applied.
     */
    public void pauseGame() {
        if (screenState == 2 || pendingAction == 4 || pendingAction == 3) {
            if (!busy && !paused) {
                MenuScreen.refreshTitles();
            }
            paused = true;
            clearPlayerInput();
        }
        suspended = true;
    }

    /**
     * suspended is cleared only when not paused, so a hide during a race leaves the pause notice
     * up until the player presses the key.
     */
    public void resumeGame() {
        if (suspended) {
            suspended = paused;
        }
    }

    /**
     * Clips to the 132x176 screen. A throw in any draw is swallowed, so one bad frame does not
     * stop later paints.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        if (busy || loadFailed) {
            drawProgress(graphics);
            return;
        }
        try {
            switch (screenState) {
                case 0:
                    drawIntro(graphics);
                    break;
                case 1:
                    drawLoading(graphics);
                    break;
                case 2:
                    drawGame(graphics);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Before the ticker exists only white is drawn. Stages 0 and 1 show their image on white and
     * stage 2 on black. The small triangle near the bottom right is drawn in all three.
     */
    public void drawIntro(Graphics graphics) {
        if (ticker != null) {
            switch (introStage) {
                case 0:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(introImage0, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 1:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(introImage1, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 176);
                    graphics.drawImage(introImage2, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                default:
                    break;
            }
            int triX = 116;
            int triY = 174;
            graphics.setColor(8508671);
            graphics.fillTriangle(triX, triY, triX + 5, triY - 6, triX - 5, triY - 6);
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 132, 176);
        }
    }

    public void drawLoading(Graphics graphics) {
        if (menuScreen != null && menuScreen.imagesLoaded()) {
            menuScreen.paint(graphics);
        }
    }

    /**
     * While flashTimer runs, the whole screen is one fade colour and the scene and HUD are
     * skipped. Otherwise it draws the road, then the sorted objects, then the HUD below row 144,
     * so each layer covers the one before. flag stays false, so the pause notice shows whenever
     * paused.
     */
    public void drawGame(Graphics graphics) {
        if (player != null && world != null && ticker != null) {
            boolean flag = false;
            if (flashTimer > 0) {
                int fadeIndex = fadeColors.length - (flashTimer * fadeColors.length) / 250;
                if (fadeIndex >= fadeColors.length) {
                    fadeIndex = fadeColors.length - 1;
                }
                graphics.setColor(fadeColors[fadeIndex]);
                graphics.fillRect(0, 0, 132, 176);
            } else {
                world.render(graphics);
                drawSorted(graphics);
                graphics.setClip(0, 0, 132, 176);
                drawHud(graphics);
            }
            drawOverlay(graphics, flag);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
        }
    }

    /**
     * Drawn only for pendingAction 4. The first call (progressCount 0) clears the screen and draws
     * the title, level name and frame; later calls only extend the bar over what is already there.
     * Example: 12 of 80 steps gives 114 * 12 / 80 = 17 pixels.
     */
    public void drawProgress(Graphics graphics) {
        if (pendingAction != 4) {
            return;
        }
        int barWidth = (114 * progressCount) / progressTotal;
        if (barWidth > 114) {
            barWidth = 114;
        }
        if (progressCount == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
        }
        String levelName = "";
        // Levels 1 to 9 map to strings 115 to 123. Any other value, 0 included, gets 122.
        switch (levelNumber) {
            case 1:
                levelName = GeorgiMidlet.getString(115);
                break;
            case 2:
                levelName = GeorgiMidlet.getString(116);
                break;
            case 3:
                levelName = GeorgiMidlet.getString(117);
                break;
            case 4:
                levelName = GeorgiMidlet.getString(118);
                break;
            case 5:
                levelName = GeorgiMidlet.getString(119);
                break;
            case 6:
                levelName = GeorgiMidlet.getString(120);
                break;
            case 7:
                levelName = GeorgiMidlet.getString(121);
                break;
            case 8:
                levelName = GeorgiMidlet.getString(122);
                break;
            case 9:
                levelName = GeorgiMidlet.getString(123);
                break;
            default:
                levelName = GeorgiMidlet.getString(122);
                break;
        }
        int textY = 40;
        // Measured with a null Graphics only to get the text height. If the name would run past
        // row 172, the bar moves up to y 20; with textY 40 this takes a height above 113.
        int textHeight = MenuScreen.drawWrappedText(null, levelName,
                8, 62, 132 - 16, 176, plainFont, 1, true, 0, 8508671);
        if (textY + 19 + textHeight > 172) {
            textY = 20;
        }
        if (progressCount == 0) {
            int indent = 20;
            int textX = 8;
            // Wide columns place the name at x 124 with indent 24 instead.
            if (MenuScreen.currentColumns() == MenuScreen.columnsWide) {
                indent = 24;
                textX = 124;
            }
            MenuScreen.drawWrappedText(graphics, levelName,
                    textX, textY + 6 + 16, 124 - 8, 176, plainFont, 1, true, indent, 8508671);
        }
        graphics.setColor(0xffffff);
        if (progressCount == 0) {
            graphics.drawString(new StringBuffer().append(GeorgiMidlet.getString(65)).append("...").toString(), 5, textY - 4, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (progressCount == 0) {
            graphics.drawRect(5, textY - 3, 119, 11);
        }
        graphics.fillRect(8, textY, barWidth, 6);
    }

    /**
     * Draws the three simulation windows and the particles back to front. rightHeads start at each
     * window's rear pointer and leftHeads hold its front pointer. Each round draws the node with
     * the highest sortKey among the current ends and steps that list back through prev. A list is
     * done once its front node is drawn, and drawing stops when every list is done.
     */
    private void drawSorted(Graphics graphics) {
        if (leftHeads != null && rightHeads != null) {
            animFrame++;
            leftHeads[0] = world.simulation.frontLeftWheel;
            leftHeads[1] = world.simulation.frontRightWheel;
            leftHeads[2] = world.simulation.frontSuspension;
            rightHeads[0] = world.simulation.rearLeftWheel;
            rightHeads[1] = world.simulation.rearRightWheel;
            rightHeads[2] = world.simulation.rearSuspension;
            // The particle list has no window, so its rear end is found by walking to the tail.
            leftHeads[3] = rightHeads[3] = particleHead;
            if (particleHead != null) {
                while (rightHeads[3].next != null) {
                    rightHeads[3] = rightHeads[3].next;
                }
            }
            // merge the lists back to front by sort key
            do {
                int bestKey = Integer.MIN_VALUE;
                PoolNode best = null;
                int bestIndex = 0;
                for (int ic = 0; ic < rightHeads.length; ic++) {
                    if (rightHeads[ic] != null && rightHeads[ic].sortKey > bestKey) {
                        best = rightHeads[ic];
                        bestKey = rightHeads[ic].sortKey;
                        bestIndex = ic;
                    }
                }
                if (best == null) {
                    return;
                }
                drawObject(graphics, best);
                if (best == obstaclePool) {
                    return;
                }
                rightHeads[bestIndex] = best.prev;
                if (best == leftHeads[bestIndex]) {
                    rightHeads[bestIndex] = null;
                }
            } while (true);
        }
    }

    /**
     * Projects node.track through the camera and skips anything at z <= 0 or z >= 800. It then
     * walks up the rows of world.screenY from the node's row while their depth is nearer than the
     * node, so road in front hides the sprite's lower part. The player always draws down to row
     * 144.
     */
    private void drawObject(Graphics graphics, PoolNode node) {
        Vector3 proj = tempA;
        world.simulation.transformPoint(node.track, proj);
        if (proj.z <= 0 || proj.z >= 800) {
            return;
        }
        int scale = world.projectCamera(proj);
        if (node == player && guideActive) {
            drawTrail(graphics);
        }
        int stripStart = 0;
        int y = proj.y;
        int z = proj.z;
        // The walk starts at row 143 at most, so a node below the scene starts clipping there; a
        // node above the scene is not drawn.
        if (y - stripStart >= 144) {
            stripStart = y - 144 + 1;
        } else if (y < 0) {
            return;
        }
        int rowDepth = world.screenY[y - stripStart];
        for (; z > rowDepth && rowDepth != Integer.MAX_VALUE; rowDepth = world.screenY[y - stripStart]) {
            stripStart++;
        }
        // Steps back one row, so screenBottom is the row below the first row at or beyond the
        // node's depth. When the node's own row already is, screenBottom is y + 1.
        stripStart--;
        int screenBottom = y - stripStart;
        if (node == player) {
            screenBottom = 144;
        }
        if (node instanceof ParticleEffect) {
            ((ParticleEffect) node).draw(graphics, proj.x, y, scale);
        } else {
            // Prints the node's details when its bank is not loaded. typeId holds the type in bits
            // 0 to 2 and the subtype above them.
            if (spriteBanks[node.flags] == null) {
                int typeNum = node.typeId & 7;
                int sub = (node.typeId & 0xfffffff8) >> 3;
                System.out.println(new StringBuffer().append("Null spriteID: ").append(node.flags).toString());
                System.out.println(new StringBuffer().append("Obstacle.mTypeID=").append(node.typeId).append("  (type=").append(typeNum).append(", subtype=").append(sub).append(")").toString());
                System.out.println(new StringBuffer().append("ClassHash: ").append(node).toString());
            }
            // Nodes a rule targets get marker bank 71 (left) or 72 (right), drawn from where the
            // main sprite ended, with frame animFrame % 5.
            int kind = obstacleKind(node);
            int spriteEnd = spriteBanks[node.flags].drawSprite(graphics, proj.x, y, screenBottom, node.variant, scale, kind != 0);
            if (kind == 1) {
                spriteBanks[71].drawSprite(graphics, proj.x, spriteEnd, screenBottom, animFrame % 5, scale, false);
            } else if (kind == 2) {
                spriteBanks[72].drawSprite(graphics, proj.x, spriteEnd, screenBottom, animFrame % 5, scale, false);
            }
            // The player's overlay, bank 6, blinks every other draw while boosting and stays lit
            // while a guide weapon is on. getStepCount picks its frame.
            if (node == player && (player.boostFlag || guideActive)) {
                flickerPhase = !flickerPhase;
                if (flickerPhase || guideActive) {
                    int sb = player.getStepCount(guideActive);
                    spriteBanks[6].drawSprite(graphics, proj.x, y, screenBottom, sb, scale, false);
                }
            }
        }
    }

    /**
     * Shows one message at a time, by priority: pause notice, hint box, remaining distance, start
     * countdown. Each text is drawn twice, black and then white one pixel off, for a shadow.
     */
    public void drawOverlay(Graphics graphics, boolean flag) {
        try {
            if (paused && !flag) {
                MenuScreen.drawMessageBoxNotice(graphics, levelNumber);
            } else if (showingCheckpoint) {
                MenuScreen.drawMessageBox(graphics, checkpointIndex, !checkpointAnim, checkpointX, checkpointY);
            } else if (crashFlag) {
                // Remaining distance, counted from the finish at pointCount - 10, at two cells per
                // hundred shown. Example: pointCount 200 and segment 185 give 3, shown as 300m.
                int lapKm = ((trackPath.pointCount - player.segment - 10) / 2) + 1;
                int textY = MenuScreen.drawWrappedText(graphics, GeorgiMidlet.getString(144),
                        67, 87 - boldFontAlt.getHeight(), 124, 176, boldFontAlt, 2, true, 17, 0);
                MenuScreen.drawWrappedText(graphics, GeorgiMidlet.getString(144),
                        66, 86 - boldFontAlt.getHeight(), 124, 176, boldFontAlt, 2, true, 17, 0x00ffffff);
                graphics.setFont(boldFontAlt);
                graphics.setColor(0);
                graphics.drawString(new StringBuffer().append(lapKm).append("00m").toString(),
                        67, 91 - boldFontAlt.getHeight() + textY, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x00ffffff);
                graphics.drawString(new StringBuffer().append(lapKm).append("00m").toString(),
                        66, 90 - boldFontAlt.getHeight() + textY, Graphics.HCENTER | Graphics.TOP);
            } else if (startCountdown > 0) {
                graphics.setFont(boldFontAlt);
                graphics.setColor(0);
                graphics.drawString(GeorgiMidlet.getString(266), 66, 88 - boldFontAlt.getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(0x00ffffff);
                graphics.drawString(GeorgiMidlet.getString(266), 67, 88 - boldFontAlt.getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
                // String 265 is added only in the last 1000 ms of the 2000 ms countdown that
                // resetLevelState sets.
                if (startCountdown < 1000) {
                    graphics.setFont(boldFont);
                    graphics.setColor(0);
                    graphics.drawString(GeorgiMidlet.getString(265), 66, 90, Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.setColor(0x00ffffff);
                    graphics.drawString(GeorgiMidlet.getString(265), 67, 91, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Draws the panel at row 144, under the 144-row scene, then each readout. drawAmmo's bar uses
     * the colour set here; drawSpeedBar may change it and restores it at its end.
     */
    public void drawHud(Graphics graphics) {
        if (hudImages == null) {
            return;
        }
        graphics.setColor(8508671);
        graphics.drawImage(hudImages[0], 0, 144, Graphics.TOP | Graphics.LEFT);
        drawTimer(graphics);
        drawLives(graphics);
        drawScore(graphics);
        drawAmmo(graphics);
        drawSignals(graphics);
        drawSpeedBar(graphics);
        drawRadar(graphics);
    }

    /**
     * Normally repairLevel, in 4096 units, becomes up to five icons: 2048 gives (5 * 2048) >> 12 =
     * 2. While recovering, recoverTimer % 500 = 120 gives 380 / 100 + 1 = 4. Icons 3, 2 and 1 then
     * get frames 2, 1 and 0, and icon 0 ends the loop.
     */
    public void drawLives(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        int lives;
        if (player.recovering) {
            lives = ((500 - (player.recoverTimer % 500)) / 100) + 1;
        } else {
            lives = (5 * player.repairLevel) >> 12;
        }
        int shown = lives > 5 ? 5 : lives;
        int k = shown - 1;
        for (; k >= 0; k--) {
            if (player.recovering) {
                int frame = 3 - (shown - k);
                if (frame < 0) {
                    return;
                }
                graphics.drawImage(hudImages[1 + frame], 7 + (k * 5), 162, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(hudImages[2], 7 + (k * 5), 162, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A side's lamp is lit when its status is met or failed. A running signal timer overrides that
     * with a blink lit in the second half of each 500 ms. Hint 4 holds the left lamp lit and hint
     * 5 the right. A failed side shows the failed image except while a hint is up.
     */
    public void drawSignals(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        boolean leftOn = leftRuleStatus == 1 || leftRuleStatus == 2;
        boolean rightOn = rightRuleStatus == 1 || rightRuleStatus == 2;
        if (leftSignalTimer > 0) {
            if (showingCheckpoint) {
                // While a hint is up and the left timer runs, the right lamp starts unlit; only
                // its own timer can light it.
                rightOn = false;
                if (checkpointIndex == 4) {
                    leftOn = true;
                } else {
                    leftOn = (leftSignalTimer % 500) > 250;
                }
            } else {
                leftOn = (leftSignalTimer % 500) > 250;
            }
        }
        if (rightSignalTimer > 0) {
            if (showingCheckpoint && checkpointIndex == 5) {
                rightOn = true;
            } else {
                rightOn = (rightSignalTimer % 500) > 250;
            }
        }
        int leftImage = 6;
        if (leftOn) {
            if (leftRuleStatus == 2 && !showingCheckpoint) {
                leftImage = 7;
            } else {
                leftImage = 5;
            }
        }
        graphics.drawImage(hudImages[leftImage], 72, 152, Graphics.TOP | Graphics.LEFT);
        int rightImage = 9;
        if (rightOn) {
            if (rightRuleStatus == 2 && !showingCheckpoint) {
                rightImage = 10;
            } else {
                rightImage = 8;
            }
        }
        graphics.drawImage(hudImages[rightImage], 67, 150, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * While an objective countdown runs it replaces the race clock, in colour column 1. In the
     * last ten seconds it blinks to column 2: twice a second at 5 s or less (250 to 500 ms and
     * after 750 ms into each second), otherwise once (after 500 ms). Digit 10 is the colon.
     */
    public void drawTimer(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        int spacing = 8;
        if (triggerActive) {
            int blinkColor = 1;
            if (triggerStage == 0 && (triggerMinutes == 0 || (triggerMinutes == 1 && triggerSeconds == 0))) {
                int elapsed = (int) (currentTime - lastTickTime);
                if (triggerSeconds <= 5) {
                    if (elapsed > 750 || (elapsed > 250 && elapsed < 500)) {
                        blinkColor = 2;
                    }
                } else if (elapsed > 500) {
                    blinkColor = 2;
                }
            }
            drawDigitAt(graphics, 9, 150, triggerStage, blinkColor);
            drawDigitAt(graphics, 15, 150, 10, blinkColor);
            drawDigitAt(graphics, 12 + spacing, 150, triggerMinutes, blinkColor);
            drawDigitAt(graphics, 12 + (spacing * 2), 150, triggerSeconds, blinkColor);
        } else {
            drawDigit(graphics, 9, 150, timerDigit0);
            drawDigit(graphics, 15, 150, 10);
            drawDigit(graphics, 12 + spacing, 150, timerDigit1);
            drawDigit(graphics, 12 + (spacing * 2), 150, timerDigit2);
        }
    }

    /**
     * Three digits of player.speed: 137 shows 1, 3 and 7.
     */
    public void drawScore(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        int spacing = 8;
        drawDigit(graphics, 101, 150, player.speed / 100);
        drawDigit(graphics, 101 + spacing, 150, (player.speed % 100) / 10);
        drawDigit(graphics, 101 + (spacing * 2), 150, player.speed % 10);
    }

    /**
     * Draws blips for cars from just behind the player back to the cursor found below. Each sits
     * at x 66 plus the column offset, scaled so 1024000 column units span 132 pixels: an offset of
     * 512000 is 66 pixels right. Subtypes 1 and 2 get their own colour.
     */
    public void drawRadar(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        PoolNode first = player.prev;
        PoolNode cursor = first;
        int count = 0;
        // Finds the farthest car to show: at most four steps behind the player, and never one at
        // or below reserveA - 20480.
        for (; cursor != null && count++ < 4 && cursor.prev != null &&
                cursor.prev.sortKey > world.simulation.reserveA - 20480; cursor = cursor.prev) {
        }
        int radarX = 66;
        while (first != null && first.sortKey >= cursor.sortKey) {
            int blipX = ((first.column - player.column) * 132) / 1024000 + 66;
            int nodeType = (first.typeId & 0xfffffff8) >> 3;
            if (nodeType != 1 && nodeType != 2) {
                graphics.setColor(15469824);
            } else {
                graphics.setColor(10674175);
            }
            // Frozen cars are hidden in the second half of each second, which makes them blink.
            if (((Car) first).frozen && (int) (currentTime - lastTickTime) > 500) {
                first = first.prev;
                continue;
            }
            graphics.fillRect(blipX - 3, 144, 6, 3);
            first = first.prev;
        }
    }

    /**
     * Shows the current weapon's icon twice and a bar of up to 11 pixels for counter over
     * cooldown: 3 of 6 gives 5.
     */
    public void drawAmmo(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        if (player.currentWaypoint.counter > 0) {
            graphics.drawImage(hudImages[player.currentWaypoint.handling], 98, 161, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(hudImages[player.currentWaypoint.handling], 47, 150, Graphics.TOP | Graphics.LEFT);
            int barLen = (11 * player.currentWaypoint.counter) / player.currentWaypoint.cooldown;
            if (barLen > 11) {
                barLen = 11;
            }
            graphics.fillRect(114, 164, barLen, 6);
        }
    }

    /**
     * Draws the durability bar, 42 pixels for getRemaining over maxDurability, after a zero
     * maximum is replaced by 409600. markerLevel adds a line where the run would end: maxDur
     * 409600 and markerLevel 204800 put it 21 pixels in.
     */
    public void drawSpeedBar(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        int maxDur = player.maxDurability;
        if (player.maxDurability == 0) {
            player.maxDurability = 409600;
            maxDur = 409600;
        }
        if (autoThrottle) {
            player.setRemaining(maxDur >> 12);
        }
        int barW = (42 * player.getRemaining()) / maxDur;
        if (boostTimer > 0) {
            // Pulses through pulseColors while boostTimer runs.
            int colorIndex = ((boostTimer & 511) >> 6) % pulseColors.length;
            graphics.setColor(pulseColors[colorIndex]);
        }
        graphics.fillRect(45, 166, barW, 4);
        if (markerLevel > 0) {
            int markX = (42 * (maxDur - markerLevel)) / maxDur;
            graphics.setColor(16729156);
            graphics.drawLine(45 + markX, 164, 45 + markX, 171);
        }
        graphics.setColor(8508671);
    }

    private void drawDigit(Graphics graphics, int x, int y, int digit) {
        drawDigitAt(graphics, x, y, digit, 0);
    }

    /**
     * The digit strip has one 7-pixel row per symbol (10 is the colon) and one 6-pixel column per
     * colour. Clipping to a 6x7 cell and shifting the image leaves only that cell showing.
     * Example: digit 3 in column 2 draws the image at x - 12, y - 21.
     */
    private void drawDigitAt(Graphics graphics, int x, int y, int digit, int offset) {
        int h = 7;
        int w = 6;
        graphics.setClip(x, y, w, h);
        graphics.drawImage(hudImages[4], x - (offset * w), y - (digit * h), 20);
    }

    /**
     * Draws the guide beam from the weapon's start point to its end point as four lines a pixel
     * apart. typeId 1 takes one colour set and other types another, and flickerPhase swaps the
     * shades each draw.
     */
    private void drawTrail(Graphics graphics) {
        CarType wp = player.currentWaypoint;
        boolean isRed = wp.typeId == 1;
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(isRed ? 11141290 : 49344);
        graphics.drawLine(wp.startX - 2, wp.startY, wp.endX, wp.endY);
        graphics.setColor(isRed ? 13382604 : 32768);
        graphics.drawLine(wp.startX + 1, wp.startY, wp.endX, wp.endY);
        if (flickerPhase) {
            graphics.setColor(isRed ? 16761087 : 49152);
            graphics.drawLine(wp.startX - 1, wp.startY, wp.endX, wp.endY);
            graphics.setColor(isRed ? 16742348 : 65535);
            graphics.drawLine(wp.startX, wp.startY, wp.endX, wp.endY);
        } else {
            graphics.setColor(isRed ? 16742399 : 4259648);
            graphics.drawLine(wp.startX, wp.startY, wp.endX, wp.endY);
            graphics.setColor(isRed ? 16764159 : 4259839);
            graphics.drawLine(wp.startX - 1, wp.startY, wp.endX, wp.endY);
        }
    }

    public void keyPressed(int keyCode) {
        switch (screenState) {
            case 0:
                handleIntroKey(keyCode);
                break;
            case 1:
                if (menuScreen != null) {
                    // Menu keys go to MenuScreen together with their MIDP game action.
                    menuScreen.handleKey(keyCode, getGameAction(keyCode));
                }
                break;
            case 2:
                handleGameKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Releasing a key undoes only its own control: steering keys centre the wheel, accelerator
     * keys release it, and the boost and spare keys clear their flags.
     */
    public void keyReleased(int keyCode) {
        switch (screenState) {
            case 2:
                if (ticker != null && player != null) {
                    switch (keyCode) {
                        case -62:
                        case -61:
                        case 52:
                        case 54:
                            player.steerCenter();
                            break;
                        case -60:
                        case 56:
                            player.releaseAccelerator();
                            break;
                        case -26:
                        case 53:
                            player.boostFlag = false;
                            break;
                        case 57:
                        case 2147483645:
                            player.spareFlag = false;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops every held control; pauseGame calls it so nothing stays pressed through a pause.
     */
    public void clearPlayerInput() {
        if (player == null) {
            return;
        }
        player.steerCenter();
        player.releaseAccelerator();
        player.boostFlag = false;
        player.spareFlag = false;
    }

    /**
     * In menus only the directional game actions repeat (UP, LEFT, RIGHT, DOWN), and never for key
     * codes -1 and -4. In a race, repeats act as fresh presses while play is running and no hint
     * is up.
     */
    public void keyRepeated(int keyCode) {
        if (screenState == 1) {
            int action = getGameAction(keyCode);
            if ((action == 1 || action == 6 || action == 2 || action == 5) && keyCode != -1 && keyCode != -4) {
                keyPressed(keyCode);
            }
        }
        if (screenState == 2 && !suspended && !paused && !showingCheckpoint) {
            keyPressed(keyCode);
        }
    }

    /**
     * Only key -4 skips. It jumps to stage 2 with introTime at -3000, so the next update leaves
     * the intro; pressed in stage 2 it also stops the sound.
     */
    public void handleIntroKey(int keyCode) {
        if (keyCode != -4) {
            return;
        }
        introTime = -3000L;
        if (introStage == 2) {
            stopSound();
        }
        introStage = 2;
    }

    /**
     * Works in two passes. First come the pane switch and the -4 and -1 keys, which work even when
     * suspended: in pause, -4 resumes and -1 queues the quit prompt. Then, only while running, a
     * key either dismisses a hint or drives the car.
     */
    public void handleGameKey(int keyCode) {
        if (ticker == null || player == null) {
            return;
        }
        switch (keyCode) {
            case -62:
            case 54:
                if (MenuScreen.twoLines && MenuScreen.selectedPane == 0) {
                    MenuScreen.selectedPane = 1;
                }
                break;
            case -61:
            case 52:
                if (MenuScreen.twoLines && MenuScreen.selectedPane == 1) {
                    MenuScreen.selectedPane = 0;
                }
                break;
            case -4:
                if (paused) {
                    suspended = false;
                    paused = false;
                    break;
                }
                MenuScreen.refreshTitles();
                suspended = true;
                paused = true;
                break;
            case -1:
                if (paused) {
                    pendingAction = 2;
                    break;
                }
                MenuScreen.refreshTitles();
                suspended = true;
                paused = true;
                break;
            default:
                break;
        }
        if (suspended) {
            return;
        }
        // Any key closes a hint. Hints 2 to 4 chain to the next one, and a newly shown 3 to 5
        // starts a 5000 ms arrow blink, on the right lamp for 5 and the left otherwise.
        if (showingCheckpoint) {
            showingCheckpoint = false;
            checkpointAnim = false;
            leftSignalTimer = 0;
            rightSignalTimer = 0;
            if (checkpointIndex >= 2 && checkpointIndex < 5) {
                checkpointIndex++;
                if (unlockCheckpoint(checkpointIndex)) {
                    checkpointX = 77;
                    checkpointY = 150;
                    checkpointAnim = true;
                    if (checkpointIndex == 5) {
                        rightSignalTimer = 5000;
                    } else {
                        leftSignalTimer = 5000;
                    }
                }
            }
            return;
        }
        // Each action has two key codes.
        switch (keyCode) {
            case -62:
            case 54:
                player.steerLeft();
                break;
            case -61:
            case 52:
                player.steerRight();
                break;
            case -60:
            case 56:
                player.accelerate();
                break;
            case -59:
            case 50:
                player.clearSpin();
                break;
            case -26:
            case 53:
                player.boostFlag = true;
                break;
            case 49:
            case 2147483646:
                player.startSpin();
                break;
            case 51:
            case 2147483644:
                player.advanceWaypoint();
                break;
            case 57:
            case 2147483645:
                player.spareFlag = true;
                break;
            default:
                break;
        }
    }

    /**
     * busy blocks re-entry while a long action such as level loading runs inside this call. On
     * failure, case 4 leaves pendingAction at 4, so the next call runs the load again. After any
     * action the current screen updates and repaints synchronously, and throws are swallowed.
     */
    public void run() {
        if (busy) {
            return;
        }
        if (pendingAction != 0) {
            busy = true;
            loadFailed = false;
            progressCount = 0;
            switch (pendingAction) {
                case 1:
                    // Intro images are dropped before the menu images load.
                    releaseLoadingScreen();
                    initMenu();
                    menuScreen.showMainMenu();
                    screenState = 1;
                    break;
                case 2:
                    releaseHudImages();
                    initMenu();
                    menuScreen.showQuitConfirm();
                    screenState = 1;
                    break;
                case 3:
                    // Menu images are released before the HUD images load.
                    menuScreen.releaseImages();
                    loadHudImages();
                    screenState = 2;
                    break;
                case 4:
                    // Clears the pause state, sets the progress total and draws the first progress
                    // screen before loading.
                    paused = false;
                    suspended = false;
                    prepareLoading();
                    menuScreen.releaseImages();
                    try {
                        if (!loadLevel()) {
                            if (world != null) {
                                world.trackId = -1;
                            }
                            loadFailed = true;
                            busy = false;
                            return;
                        }
                        loadHudImages();
                    } catch (Throwable t) {
                        if (world != null) {
                            world.trackId = -1;
                        }
                        loadFailed = true;
                        busy = false;
                        return;
                    }
                    screenState = 2;
                    break;
                case 5:
                    releaseHudImages();
                    initMenu();
                    menuScreen.showResults();
                    screenState = 1;
                    break;
                case 6:
                    releaseHudImages();
                    initMenu();
                    menuScreen.showNameEntry();
                    screenState = 1;
                    break;
                default:
                    break;
            }
            pendingAction = 0;
            busy = false;
        }
        try {
            switch (screenState) {
                case 0:
                    updateIntro();
                    break;
                case 1:
                    updateMenu();
                    break;
                case 2:
                    updateGame();
                    break;
                default:
                    break;
            }
            repaint(0, 0, 132, 176);
            serviceRepaints();
        } catch (Throwable t) {
        }
    }

    /**
     * Stages 0 to 2 each last 3000 ms; stage 3 queues pendingAction 1 for the main menu.
     */
    public void updateIntro() {
        switch (introStage) {
            case 0:
                if (System.currentTimeMillis() - introTime >= 3000L) {
                    introStage = 1;
                    introTime = System.currentTimeMillis();
                }
                break;
            case 1:
                if (System.currentTimeMillis() - introTime >= 3000L) {
                    introStage = 2;
                    introTime = System.currentTimeMillis();
                }
                break;
            case 2:
                if (System.currentTimeMillis() - introTime >= 3000L) {
                    introStage = 3;
                }
                break;
            case 3:
                if (pendingAction == 0) {
                    pendingAction = 1;
                }
                break;
            default:
                break;
        }
    }

    public void updateMenu() {
        if (menuScreen == null || !menuScreen.imagesLoaded()) {
            return;
        }
        menuScreen.update();
    }

    /**
     * Returning while suspended leaves lastFrameTime old, so the first frame after a pause has a
     * long delta that the 100 ms cap cuts down. Steps run in this order: clock and timers, spawns,
     * car moves, hazards, world update, window realignment to the new reserve range, particles,
     * weapons, objective, rules, end check and hints.
     */
    public void updateGame() {
        if (suspended) {
            return;
        }
        frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();
        if (frameDelta > 100) {
            frameDelta = 100;
        }
        if (player == null || ticker == null) {
            return;
        }
        flashScreen();
        if (showingCheckpoint) {
            updateEndPause();
            return;
        }
        updateClock();
        updateTimers();
        updateSpawns();
        updateVehicles();
        updateHazards();
        world.update();
        updateTrackTriggers();
        updateParticles();
        updateCollisions();
        checkBonusNodes();
        updateSpawnStates(false);
        updateDeathTimer();
        spawnTraffic();
    }

    /**
     * More than 2000 ms since the last count, as after a pause, resyncs without counting.
     * Otherwise one second is counted each time more than 1000 ms has passed, and the objective
     * countdown ticks with it. 0:59 rolls to 1:00; at 9:59 all three digits become 9, and
     * timerDigit1 at 9 stops further counting.
     */
    private void updateClock() {
        currentTime = System.currentTimeMillis();
        if (currentTime - lastTickTime > 2000L) {
            lastTickTime = currentTime;
            return;
        }
        if (currentTime - lastTickTime <= 1000L) {
            return;
        }
        lastTickTime += 1000L;
        if (timerDigit2 == 9 && timerDigit1 != 9) {
            timerDigit2 = 0;
            if (timerDigit1 == 5) {
                timerDigit1 = 0;
                if (timerDigit0 == 9) {
                    timerDigit0 = 9;
                    timerDigit1 = 9;
                    timerDigit2 = 9;
                } else {
                    timerDigit0++;
                }
            } else {
                timerDigit1++;
            }
        } else if (timerDigit1 != 9) {
            timerDigit2++;
        }
        tickCountdown();
    }

    /**
     * Counts the objective down one second per call; 1:00 becomes 0:59 by lowering the minute
     * digit and setting the seconds to 5 and 9. At 0:00 every kind-6 rule on both sides fails and
     * signals, and the objective and countdown end.
     */
    private void tickCountdown() {
        if (!triggerActive) {
            return;
        }
        if (triggerSeconds > 0) {
            triggerSeconds--;
            return;
        }
        if (triggerMinutes > 0) {
            triggerMinutes--;
            triggerSeconds = 9;
            return;
        }
        if (triggerStage > 0) {
            triggerStage--;
            triggerMinutes = 5;
            triggerSeconds = 9;
            return;
        }
        for (int i = 0; i < leftRuleState.length; i++) {
            if (leftRules[i][0] == 6) {
                leftRuleState[i] = 2;
                leftRuleStatus = 2;
                bonusObjective = null;
                startSignal(true);
            }
        }
        for (int i = 0; i < rightRuleState.length; i++) {
            if (rightRules[i][0] == 6) {
                rightRuleState[i] = 2;
                rightRuleStatus = 2;
                bonusObjective = null;
                startSignal(false);
            }
        }
        triggerActive = false;
    }

    /**
     * Starts a 1500 ms pulse. It is not restarted while one runs, and never under autoThrottle.
     */
    public static void activateBoost() {
        if (!autoThrottle && boostTimer <= 0) {
            boostTimer = 1500;
        }
    }

    /**
     * Merges the traffic and pickup windows from the highest sortKey down, like drawSorted. Each
     * node of the objective's type already behind the player restarts the countdown from
     * bonusObjective[2] and [3] (45 gives 4 and 5). Reaching targetNode instead marks each kind-6
     * rule not yet failed as met and clears the objective.
     */
    private void checkBonusNodes() {
        if (bonusObjective == null || triggerActive) {
            return;
        }
        PoolNode[] leftCheckHeads = new PoolNode[2];
        leftCheckHeads[0] = world.simulation.frontLeftWheel;
        leftCheckHeads[1] = world.simulation.frontRightWheel;
        PoolNode[] leftCheckTails = new PoolNode[2];
        leftCheckTails[0] = world.simulation.rearLeftWheel;
        leftCheckTails[1] = world.simulation.rearRightWheel;
        do {
            int bestKey = Integer.MIN_VALUE;
            PoolNode best = null;
            int bestIndex = 0;
            for (int ic = 0; ic < leftCheckTails.length; ic++) {
                if (leftCheckTails[ic] != null && leftCheckTails[ic].sortKey > bestKey) {
                    best = leftCheckTails[ic];
                    bestKey = leftCheckTails[ic].sortKey;
                    bestIndex = ic;
                }
            }
            if (best == null) {
                break;
            }
            leftCheckTails[bestIndex] = best.prev;
            if (best == leftCheckHeads[bestIndex]) {
                leftCheckTails[bestIndex] = null;
            }
            if (best.typeId != bonusObjective[1] || best.sortKey >= player.sortKey) {
                continue;
            }
            if (best == targetNode) {
                for (int ic = 0; ic < leftRuleState.length; ic++) {
                    if (leftRules[ic][0] == 6 && leftRuleState[ic] != 2) {
                        leftRuleState[ic] = 1;
                    }
                }
                for (int ic = 0; ic < rightRuleState.length; ic++) {
                    if (rightRules[ic][0] == 6 && rightRuleState[ic] != 2) {
                        rightRuleState[ic] = 1;
                    }
                }
                bonusObjective = null;
                break;
            }
            triggerStage = bonusObjective[2];
            triggerMinutes = bonusObjective[3] / 10;
            triggerSeconds = bonusObjective[3] % 10;
            triggerActive = true;
        } while (true);
    }

    /**
     * After the world moves, slides each window end back to the edge of the reserve range. The
     * front pointers of the traffic, pickup, car and spawn lists go to reserveA and the rear ones
     * to reserveB. A null pointer restarts from its list head.
     */
    private void updateTrackTriggers() {
        PoolNode a = world.simulation.frontLeftWheel;
        if (a == null) {
            a = trafficHead;
        }
        world.simulation.frontLeftWheel = alignStart(a);
        PoolNode b = world.simulation.rearLeftWheel;
        if (b == null) {
            b = trafficHead;
        }
        world.simulation.rearLeftWheel = alignEnd(b);
        PoolNode c = world.simulation.frontRightWheel;
        if (c == null) {
            c = pickupHead;
        }
        world.simulation.frontRightWheel = alignStart(c);
        PoolNode d = world.simulation.rearRightWheel;
        if (d == null) {
            d = pickupHead;
        }
        world.simulation.rearRightWheel = alignEnd(d);
        Car carHead = world.simulation.frontSuspension;
        if (carHead == null) {
            carHead = vehicleHead;
        }
        world.simulation.frontSuspension = (Car) alignStart(carHead);
        Car carTail = world.simulation.rearSuspension;
        if (carTail == null) {
            carTail = vehicleHead;
        }
        world.simulation.rearSuspension = (Car) alignEnd(carTail);
        SpawnEntry entryHead = world.simulation.frontAxle;
        if (entryHead == null) {
            entryHead = spawnHead;
        }
        world.simulation.frontAxle = (SpawnEntry) alignStart(entryHead);
        SpawnEntry entryTail = world.simulation.rearAxle;
        if (entryTail == null) {
            entryTail = spawnHead;
        }
        world.simulation.rearAxle = (SpawnEntry) alignEnd(entryTail);
    }

    /**
     * Slides a list pointer to the node beside reserveA. Starting above it, the pointer stops
     * at the lowest key still above reserveA. Starting at or below it, the pointer stops at the
     * highest key still below, or at the last node. node must not be null.
     */
    private PoolNode alignStart(PoolNode node) {
        if (node.sortKey > world.simulation.reserveA) {
            for (; node.prev != null && node.prev.sortKey > world.simulation.reserveA;
					node = node.prev) {
            }
        } else {
            for (; node.next != null && node.next.sortKey < world.simulation.reserveA;
					node = node.next) {
            }
        }
        return node;
    }

    /**
     * Same as alignStart, measured against reserveB.
     */
    private PoolNode alignEnd(PoolNode node) {
        if (node.sortKey > world.simulation.reserveB) {
            for (; node.prev != null && node.prev.sortKey > world.simulation.reserveB;
					node = node.prev) {
            }
        } else {
            for (; node.next != null && node.next.sortKey < world.simulation.reserveB;
					node = node.next) {
            }
        }
        return node;
    }

    /**
     * Removes a node from the traffic list and moves trafficHead and the two traffic window ends
     * to a neighbour when they point at it. The node's own links are left as they are.
     */
    private void unlinkNode(PoolNode node) {
        PoolNode prev = node.prev;
        PoolNode next = node.next;
        if (prev == null) {
            trafficHead = next;
        } else {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        if (node == world.simulation.rearLeftWheel) {
            world.simulation.rearLeftWheel = prev != null ? prev : next;
        }
        if (node == world.simulation.frontLeftWheel) {
            world.simulation.frontLeftWheel = next != null ? next : prev;
        }
    }

    /**
     * Pushes at the front; the counting rules do not depend on order.
     */
    private void pushTypeTwo(PoolNode node) {
        if (typeTwoHead == null) {
            typeTwoHead = node;
            node.prev = null;
            node.next = null;
        } else {
            typeTwoHead.prev = node;
            node.next = typeTwoHead;
            typeTwoHead = node;
            node.prev = null;
        }
    }

    private void pushTypeOne(PoolNode node) {
        if (typeOneHead == null) {
            typeOneHead = node;
            node.prev = null;
            node.next = null;
        } else {
            typeOneHead.prev = node;
            node.next = typeOneHead;
            typeOneHead = node;
            node.prev = null;
        }
    }

    /**
     * Inserts a type 1, subtype 19 node into the traffic list before the first node whose sortKey
     * is at least position, or after the tail when all are smaller, and places it on the track.
     */
    public void addObstacle(int position, int column) {
        PoolNode cursor = trafficHead;
        for (; cursor.sortKey < position && cursor.next != null; cursor = cursor.next) {
        }
        PoolNode node;
        if (cursor.sortKey < position) {
            node = cursor.next = new PoolNode();
            node.prev = cursor;
        } else {
            node = new PoolNode();
            cursor.prev.next = node;
            node.prev = cursor.prev;
            cursor.prev = node;
            node.next = cursor;
        }
        node.sortKey = position;
        node.column = column;
        setNodeType(node, 1, 19);
        trackPath.getOffsetPoint(node.sortKey, node.column, node.track);
    }

    /**
     * Inserts in ascending sortKey, before the first particle with an equal or larger key: keys
     * 10, 20, 30 plus a new 20 give 10, new 20, 20, 30.
     */
    public void addParticle(ParticleEffect particle) {
        if (particleHead == null) {
            particleHead = particle;
            particle.prev = null;
            particle.next = null;
        } else {
            PoolNode cursor = particleHead;
            for (; cursor.next != null && cursor.sortKey < particle.sortKey; cursor = cursor.next) {
            }
            if (cursor == particleHead && cursor.sortKey >= particle.sortKey) {
                particleHead.prev = particle;
                particle.next = particleHead;
                particleHead = particle;
                particle.prev = null;
            } else if (cursor.sortKey < particle.sortKey) {
                cursor.next = particle;
                particle.prev = cursor;
                particle.next = null;
            } else {
                PoolNode before = cursor.prev;
                before.next = particle;
                particle.prev = before;
                cursor.prev = particle;
                particle.next = cursor;
            }
        }
    }

    private void updateParticles() {
        ParticleEffect next;
        // next is read first, so unlinking the current particle does not break the walk; update
        // returning true means the particle has finished.
        for (ParticleEffect particle = particleHead; particle != null; particle = next) {
            next = (ParticleEffect) particle.next;
            if (particle.update(frameDelta)) {
                particle.release();
                if (particle.prev == null) {
                    particleHead = (ParticleEffect) particle.next;
                } else {
                    particle.prev.next = particle.next;
                }
                if (particle.next != null) {
                    particle.next.prev = particle.prev;
                }
            }
        }
    }

    public void updateVehicles() {
        if (player == null) {
            return;
        }
        // surfaceType counts the steps a car has taken this frame. Every AI update runs before
        // any car moves.
        for (Car car = vehicleHead; car != null; car = (Car) car.next) {
            car.surfaceType = 0;
            if (car != player) {
                car.updateAI(frameDelta);
            }
        }
        // The frame is stepped in slices of at most 20 ms, so 55 ms runs 20, 20 and 15. A car
        // takes a slice only while its step count is at most the pass number, so no car moves
        // twice in one pass. moveAndCollide hands back a different next car when it removes the
        // one that was next.
        int remaining = frameDelta;
        int pass = 0;
        int step;
        for (; remaining > 0; remaining -= step) {
            step = remaining > 20 ? 20 : remaining;
            Car next;
            for (Car car = vehicleHead; car != null; car = next) {
                next = (Car) car.next;
                if (car.surfaceType <= pass && stepCar(car, step)) {
                    next = moveAndCollide(car, step, next);
                }
            }
            pass++;
        }
        // Moves change sortKeys, so the list is re-sorted once per frame before the gear update.
        sortVehicles();
        player.updateGear();
    }

    /**
     * Runs one physics slice: speed, steering, weapons (which may emit a particle), integration
     * and track position, in that order. It returns false once the car reaches the finish and true
     * when it should go on to collision tests. With pointCount 200, the banner starts at segment
     * 181 and the finish at 191.
     */
    public boolean stepCar(Car car, int dt) {
        car.updateSpeed();
        car.updateSteerForce();
        car.updateSteerAngle();
        ParticleEffect particle = car.updateWeapons(dt);
        if (particle != null) {
            addParticle(particle);
        }
        car.integrate(dt);
        car.updateTrackPosition(dt);
        car.surfaceType++;
        if (car == player && car.segment > trackPath.pointCount - 20) {
            crashFlag = true;
        }
        if (car.segment > trackPath.pointCount - 10) {
            // The player's finish runs the final rule pass, fixes the rank and asks run for
            // results. Other cars simply leave the list. In both cases the car skips
            // collision this step.
            if (car == player) {
                updateSpawnStates(true);
                computeRank();
                pendingAction = 5;
                crashFlag = false;
            } else {
                car.unlink();
            }
            return false;
        }
        car.updateCorners();
        car.updateEdges();
        return true;
    }

    // bubble sort of the vehicle list by sort key
    public void sortVehicles() {
        int swapped;
        do {
            swapped = 0;
            Car car = vehicleHead;
            Object unusedObj = null;
            Car next;
            for (; car != null; car = next) {
                next = (Car) car.next;
                if (next != null && next.sortKey < car.sortKey) {
                    swapped++;
                    bubbleSwap(car);
                    if (car == vehicleHead) {
                        vehicleHead = next;
                    }
                }
            }
        } while (swapped > 0);
    }

    /**
     * Swaps node with the node after it, which must exist, and moves vehicleHead when node was
     * first.
     */
    private void bubbleSwap(PoolNode node) {
        PoolNode prev = node.prev;
        PoolNode cur = node.next;
        PoolNode after = node.next.next;
        if (prev != null) {
            prev.next = cur;
            cur.prev = prev;
        } else {
            vehicleHead = (Car) cur;
            cur.prev = null;
        }
        cur.next = node;
        node.prev = cur;
        if (after != null) {
            after.prev = node;
        }
        node.next = after;
    }

    /**
     * typeId keeps the type in bits 0 to 2 and the subtype above them. Types 3 and 1 read bit 0 of
     * their flag column, specialInfo[4] or vehicleInfo[10]; every other type counts as solid.
     */
    public static boolean isSolid(PoolNode node) {
        boolean result = true;
        int typeNum = node.typeId & 7;
        if (typeNum == 3) {
            int sub = (node.typeId & 0xfffffff8) >> 3;
            result = (specialInfo[sub][4] & 1) != 0;
        } else if (typeNum == 1) {
            int sub = (node.typeId & 0xfffffff8) >> 3;
            result = (vehicleInfo[sub][10] & 1) != 0;
        }
        return result;
    }

    /**
     * Only type 3 can be a ramp, marked by bit 2 (value 4) of specialInfo column 4.
     */
    public static boolean isRamp(PoolNode node) {
        boolean result = false;
        if ((node.typeId & 7) == 3) {
            int sub = (node.typeId & 0xfffffff8) >> 3;
            result = (specialInfo[sub][4] & 4) != 0;
        }
        return result;
    }

    /**
     * Returns 1 when a left rule targets the node, 2 for a right rule and 0 otherwise, testing
     * left first. Type 1 matches rule kind 0, type 2 kind 3, and type 5 kind 1 only while
     * drifting. Type 1 subtypes 3 to 6 are also marked right when more than 4096 past lastCrossX.
     */
    public int obstacleKind(PoolNode node) {
        int typeNum = node.typeId & 7;
        int sub = (node.typeId & 0xfffffff8) >> 3;
        int idx;
        if (typeNum == 1) {
            for (idx = 0; idx < leftRules.length; idx++) {
                if (leftRules[idx][0] == 0 && leftRules[idx][1] == sub) {
                    return 1;
                }
            }
            for (idx = 0; idx < rightRules.length; idx++) {
                if (rightRules[idx][0] == 0 && rightRules[idx][1] == sub) {
                    return 2;
                }
            }
            if (sub == 3 || sub == 4 || sub == 5 || sub == 6) {
                if (node.sortKey - 4096 > lastCrossX) {
                    return 2;
                }
            }
        } else if (typeNum == 2) {
            for (idx = 0; idx < leftRules.length; idx++) {
                if (leftRules[idx][0] == 3 && leftRules[idx][1] == sub) {
                    return 1;
                }
            }
            for (idx = 0; idx < rightRules.length; idx++) {
                if (rightRules[idx][0] == 3 && rightRules[idx][1] == sub) {
                    return 2;
                }
            }
        } else if (typeNum == 5 && ((Car) node).drifting) {
            for (idx = 0; idx < leftRules.length; idx++) {
                if (leftRules[idx][0] == 1 && leftRules[idx][1] == sub) {
                    return 1;
                }
            }
            for (idx = 0; idx < rightRules.length; idx++) {
                if (rightRules[idx][0] == 1 && rightRules[idx][1] == sub) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Type 1 subtypes 7 to 10 are reset in place rather than removed when broken.
     */
    public boolean isSpinnable(PoolNode node) {
        int typeNum = node.typeId & 7;
        int sub = (node.typeId & 0xfffffff8) >> 3;
        if (typeNum == 1 && (sub == 7 || sub == 8 || sub == 9 || sub == 10)) {
            return true;
        }
        return false;
    }

    /**
     * Spawns every entry the player has passed. If a new car overlaps another, it is removed and
     * the method returns without advancing spawnCursor, so the same entry is tried again next
     * frame.
     */
    public void updateSpawns() {
        updateSpawnQueue();
        boolean isFinal = spawnCount >= 4;
        while (spawnCursor != null && spawnCursor.hasPassed(player.sortKey, isFinal)) {
            Car spawned = spawnCursor.spawnObject();
            if (spawned != null) {
                spawnCount++;
                spawned.updateCorners();
                spawned.updateEdges();
                if (findCollider(spawned) != null) {
                    spawned.unlink();
                    return;
                }
            }
            spawnCursor = (SpawnEntry) spawnCursor.next;
            isFinal = spawnCount >= 4;
        }
    }

    private void updateSpawnQueue() {
        // Cars beyond reserveA - 12288 or reserveB + 24576 leave the list. Drifting cars that
        // are not frozen stay. Frozen ones are removed as scored.
        int minX = world.simulation.reserveA - 12288;
        int maxX = world.simulation.reserveB + 24576;
        Car car = vehicleHead;
        while (car != null) {
            if (car != player && (car.sortKey < minX || car.sortKey > maxX)) {
                if (car.drifting && !car.frozen) {
                    car = (Car) car.next;
                    continue;
                }
                if (car.frozen) {
                    car = (Car) removeObstacle(car, 0, 0, true, false);
                    continue;
                }
                car = car.unlink();
                continue;
            }
            car = (Car) car.next;
        }
    }

    /**
     * Unlinks every car except the player before a new level is built.
     */
    public void removeFarVehicles() {
        Car car = vehicleHead;
        while (car != null) {
            if (car != player) {
                car = car.unlink();
                continue;
            }
            car = (Car) car.next;
        }
    }

    /**
     * Walks the traffic window from its rear pointer down through prev, stopping before
     * frontLeftWheel, and updates type 1 subtypes 20 and 21.
     */
    public void updateHazards() {
        PoolNode node = world.simulation.rearLeftWheel;
        while (node != null && node != world.simulation.frontLeftWheel) {
            if ((node.typeId & 7) == 1) {
                int sub = (node.typeId & 0xfffffff8) >> 3;
                if (sub == 20 || sub == 21) {
                    updateMovingHazard(node);
                }
            }
            node = node.prev;
        }
    }

    /**
     * Cycles the node's frame through 0, 1 and 2 and casts a beam toward the track point at
     * sortKey - 4096, shorter by 35 for each frame step. If the beam crosses the player,
     * durability drops by frameDelta * 100 (4000 at 40 ms), with a boost pulse and a particle on
     * the hazard's side. Otherwise a spark marks the beam's end.
     */
    public void updateMovingHazard(PoolNode node) {
        node.variant++;
        if (node.variant > 2) {
            node.variant = 0;
        }
        int sortKey = node.sortKey - 4096;
        Vector3 cell = trackPath.getPoint(sortKey, tempA);
        cell.subtract(node.track);
        int heading = Vector3.angle(cell.x, cell.z) << 12;
        Vector3 direction = tempB;
        direction.x = 0;
        direction.y = 0;
        direction.z = player.emptyType.maxSpeed - node.variant * 35;
        Vector3.rotateY(direction, 0x168000 - heading, direction);
        if (projectCheck(node.track, direction)) {
            int spin = (frameDelta * 25) << 2;
            player.reduceRemaining(spin);
            activateBoost();
            int side = node.column < player.column ? -(player.scale >> 1) : player.scale >> 1;
            ParticleEffect effect = ParticleEffect.spawn(player.column + side, player.height,
					player.sortKey - 1, (byte) 0);
            if (effect != null) {
                addParticle(effect);
            }
            return;
        }
        Vector3 offsetVec = tempC;
        offsetVec.set(node.track);
        offsetVec.add(direction);
        spawnSpark(offsetVec, sortKey, 1, 2);
    }

    /**
     * Runs after the move has been applied. Against another car, collideCars gives the hit
     * strength and this car returns to its previous pose. When the player is involved, the other
     * car loses trackInfo[trackIndex][11] * hit << 4 (cost 5, hit 3 gives 240) and is removed
     * below zero. The player loses vehicleStats[its subtype][11] * hit << 4.
     */
    public Car moveAndCollide(Car car, int dt, Car keep) {
        Car other = findCollider(car);
        if (other != null) {
            int hit = Car.collideCars(car, other);
            car.heading = car.prevHeading;
            car.segmentOffset = car.prevSegmentOffset;
            car.segment = car.prevSegment;
            car.setPosition(car.prevSortKey, car.prevColumn, car.prevHeight);
            car.updateCorners();
            car.updateEdges();
            if (car == player) {
                int idx = (other.typeId & 0xfffffff8) >> 3;
                int cost = trackInfo[trackIndex][11];
                int step = vehicleStats[idx][11];
                other.reduceRemaining(cost * hit << 4);
                if (other.getRemaining() < 0) {
                    // keep is the car the caller's loop goes on with, so it moves past a car about
                    // to be removed.
                    if (other == keep) {
                        keep = (Car) other.next;
                    }
                    removeObstacle(other, 0, 0, true, false);
                }
                player.reduceRemaining(step * hit << 4);
            } else if (other == player) {
                int idx = (car.typeId & 0xfffffff8) >> 3;
                int cost = trackInfo[trackIndex][11];
                int step = vehicleStats[idx][11];
                car.reduceRemaining(cost * hit << 4);
                if (car.getRemaining() < 0) {
                    Car dropped = (Car) removeObstacle(car, 0, 0, true, false);
                }
                player.reduceRemaining(step * hit << 4);
            }
        } else {
            // With no car hit, the first traffic node touched is handled. Types 0 and 2 are
            // pickups, collected only by the player; other types block. Type 1 subtype 19, the
            // kind addObstacle makes, counts as a ramp and is removed as scored without penalty.
            // Other ramps are dropped from the list, and anything else sends the car back to its
            // previous pose.
            PoolNode node = findTrackNode(car);
            if (node != null) {
                int kind = node.typeId & 7;
                int subType = (node.typeId & 0xfffffff8) >> 3;
                if (kind != 2 && kind != 0) {
                    car.spinFlag = true;
                    boolean ramp = isRamp(node);
                    boolean solid = isSolid(node);
                    if (kind == 1 && subType == 19) {
                        ramp = true;
                    }
                    int hit = Car.collideWithNode(car, node, ramp);
                    if (kind == 1 && subType == 19) {
                        removeObstacle(node, 0, 0, true, true);
                        int unusedCoord = vehicleInfo[subType][6] << 12;
                    } else if (ramp) {
                        unlinkNode(node);
                    } else {
                        car.segmentOffset = car.prevSegmentOffset;
                        car.segment = car.prevSegment;
                        car.heading = car.prevHeading;
                        car.setPosition(car.prevSortKey, car.prevColumn, car.prevHeight);
                        car.updateCorners();
                        car.updateEdges();
                    }
                    // The car takes damage from specialInfo column 3 or vehicleInfo column 6,
                    // times hit << 4. A player hitting a solid non-ramp blocker damages it too.
                    // Broken spinnable nodes reset together with one neighbour, other broken type
                    // 1 nodes move to the scored list, and broken type 3 nodes only leave the
                    // list.
                    int dist;
                    if (kind == 3) {
                        dist = specialInfo[subType][3] * hit << 4;
                        if (solid && !ramp && car == player) {
                            node.reduceRemaining(trackInfo[trackIndex][11] * hit << 4);
                            if (node.getRemaining() < 0) {
                                unlinkNode(node);
                            }
                        }
                    } else {
                        dist = vehicleInfo[subType][6] * hit << 4;
                        if (solid && !ramp && car == player) {
                            node.reduceRemaining(trackInfo[trackIndex][11] * hit << 4);
                            if (node.getRemaining() < 0) {
                                if (isSpinnable(node)) {
                                    node.setRemaining(2097088);
                                    node.variant = 1;
                                    node.scale = 0;
                                    PoolNode leftN = node.next;
                                    PoolNode rightN = node.prev;
                                    if (leftN != null && isSpinnable(leftN)) {
                                        leftN.setRemaining(2097088);
                                        leftN.variant = 1;
                                        leftN.scale = 0;
                                    } else if (rightN != null && isSpinnable(rightN)) {
                                        rightN.setRemaining(2097088);
                                        rightN.variant = 1;
                                        rightN.scale = 0;
                                    }
                                } else {
                                    unlinkNode(node);
                                    pushTypeOne(node);
                                }
                            }
                        }
                    }
                    car.reduceRemaining(dist);
                    // Other cars that are frozen are removed on any hit, and ones whose durability
                    // falls below zero are removed without penalty.
                    if (car != player) {
                        if (car.frozen) {
                            Car dropped = (Car) removeObstacle(car, 0, 0, true, false);
                        } else if (car.getRemaining() < 0) {
                            Car dropped = (Car) removeObstacle(car, 0, 0, true, true);
                        }
                    }
                } else if (car == player) {
                    unlinkNode(node);
                    // Type 0 sets the player's gear from its subtype; type 2 is kept on its own
                    // list for rule kind 3.
                    if (kind == 0) {
                        car.setGear(subType);
                    } else {
                        pushTypeTwo(node);
                    }
                }
            }
        }
        return keep;
    }

    /**
     * Broad test first: sortKeys closer than 4096, each car spanning ±2048, then collidesWith. The
     * whole list is scanned.
     */
    public Car findCollider(Car car) {
        Car other = vehicleHead;
        for (; other != null; other = (Car) other.next) {
            if (other != car) {
                int a = car.sortKey;
                int b = other.sortKey;
                if (a - 2048 < b + 2048 && a + 2048 > b - 2048 && car.collidesWith(other)) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * Relies on the traffic list's ascending order: only nodes strictly inside car.sortKey ± 2048
     * are tested, and the scan stops at the first node beyond. A car at 10000 tests nodes 7953 to
     * 12047.
     */
    public PoolNode findTrackNode(Car car) {
        PoolNode node = trafficHead;
        for (; node != null; node = node.next) {
            int key = car.sortKey;
            int lo = key - 2048;
            int hi = key + 2048;
            int nodeKey = node.sortKey;
            if (lo < nodeKey && hi > nodeKey) {
                if (car.collidesWithNode(node)) {
                    return node;
                }
            } else if (hi < nodeKey) {
                return null;
            }
        }
        return null;
    }

    public void updateDeathTimer() {
        if (autoThrottle) {
            player.setRemaining(player.maxDurability >> 12);
        }
        int durability = player.getRemaining();
        // durability becomes the margin above the end line: max 409600, marker 204800 and
        // remaining 250000 leave 45200.
        if (markerLevel > 0) {
            durability = player.getRemaining() -
                    (player.maxDurability - markerLevel);
        }
        if (durability <= 0) {
            // The first frame at or below the line starts a 2000 ms sequence, with the player on
            // its bank's last frame, and then run opens showNameEntry: the name form when the run's
            // total places (then the high-score table), otherwise the game over. Climbing back above
            // the line cancels it.
            if (deathTimer <= 0) {
                deathTimer = 2000;
                ParticleEffect effect = ParticleEffect.spawn(player.column, player.height,
						player.sortKey - 1, (byte) 1);
                if (effect != null) {
                    addParticle(effect);
                }
                vibrate(100, 2000);
            } else {
                // Each frame takes at least 20 ms off, so the 2000 ms sequence lasts at most 100
                // frames.
                deathTimer -= frameDelta > 20 ? frameDelta : 20;
                player.variant = (byte) (spriteBanks[player.flags].size() - 1);
                ParticleEffect effect = ParticleEffect.spawn(player.column, player.height,
						player.sortKey + 128, (byte) 1);
                if (effect != null) {
                    addParticle(effect);
                }
                if (deathTimer <= 0) {
                    pendingAction = 6;
                    deathTimer = 0;
                }
            }
        } else {
            deathTimer = 0;
        }
    }

    /**
     * For each side still open, undecided rules are evaluated in order. The first failure fails
     * the whole side and stops the loop, and a met rule signals. The side turns to 1 once no rule
     * is undecided, which happens at once when it has no rules.
     */
    public void updateSpawnStates(boolean raceOver) {
        if (leftRuleStatus == 0 && leftRuleState != null) {
            int done = 0;
            for (int i = 0; i < leftRuleState.length; i++) {
                if (leftRuleState[i] == 0) {
                    byte result = evaluateRule(leftRules[i], raceOver, true);
                    if (result == 2) {
                        leftRuleStatus = 2;
                        startSignal(true);
                        break;
                    }
                    leftRuleState[i] = result;
                    if (result == 1) {
                        startSignal(true);
                        done++;
                    }
                } else {
                    done++;
                }
            }
            if (done == leftRuleState.length) {
                leftRuleStatus = 1;
            }
        }
        if (rightRuleStatus == 0 && rightRuleState != null) {
            int done = 0;
            for (int i = 0; i < rightRuleState.length; i++) {
                if (rightRuleState[i] == 0) {
                    byte result = evaluateRule(rightRules[i], raceOver, false);
                    if (result == 2) {
                        rightRuleStatus = 2;
                        startSignal(false);
                        break;
                    }
                    rightRuleState[i] = result;
                    if (result == 1) {
                        startSignal(false);
                        done++;
                    }
                } else {
                    done++;
                }
            }
            if (done == rightRuleState.length) {
                rightRuleStatus = 1;
            }
        }
    }

    /**
     * Returns 0 while undecided, 1 when met and 2 when failed. raceOver is true only for the
     * end-of-race pass from stepCar, where an undecided rule has to resolve.
     */
    private byte evaluateRule(int[] rule, boolean raceOver, boolean isLeft) {
        switch (rule[0]) {
            case 0:
            // Kinds 0 and 1 count scored nodes: type 1 of the rule's subtype, or type 5 of that
            // subtype, where -1 matches any subtype except 1 and 2. parseRule keeps the bytes
            // signed, which is how -1 arrives. The rule is met only when the count equals need
            // exactly.
            case 1: {
                int subType = rule[1];
                int need = rule[2];
                PoolNode node = typeOneHead;
                int count = 0;
                for (; node != null; node = node.next) {
                    int nodeType = node.typeId & 7;
                    int nodeSub = (node.typeId & 0xfffffff8) >> 3;
                    if (rule[0] == 0 && nodeType == 1 && nodeSub == subType) {
                        count++;
                    } else if (rule[0] == 1 && nodeType == 5 && (nodeSub == subType ||
                            (subType == -1 && nodeSub != 2 && nodeSub != 1))) {
                        count++;
                    }
                }
                if (rule[0] == 0 && count > typeZeroCounts[isLeft ? 0 : 1]) {
                    startSignal(isLeft);
                    typeZeroCounts[isLeft ? 0 : 1] = count;
                }
                if (rule[0] == 1 && count > typeOneCounts[isLeft ? 0 : 1]) {
                    startSignal(isLeft);
                    typeOneCounts[isLeft ? 0 : 1] = count;
                }
                if (count == need) {
                    return 1;
                }
                if (raceOver) {
                    return 2;
                }
                break;
            }
            // Fails as soon as durability drops below maximum minus markerLevel; met if it holds
            // to the finish.
            case 2:
                if (player.getRemaining() < player.maxDurability - markerLevel) {
                    return 2;
                }
                if (raceOver) {
                    return 1;
                }
                break;
            // Counts collected type-2 nodes of the rule's subtype, with the same exact-match test.
            case 3: {
                int subType = rule[1];
                int need = rule[2];
                PoolNode node = typeTwoHead;
                int count = 0;
                for (; node != null; node = node.next) {
                    int nodeType = node.typeId & 7;
                    int nodeSub = (node.typeId & 0xfffffff8) >> 3;
                    if (nodeType == 2 && nodeSub == subType) {
                        count++;
                    }
                }
                if (count > typeTwoCounts[isLeft ? 0 : 1]) {
                    startSignal(isLeft);
                    typeTwoCounts[isLeft ? 0 : 1] = count;
                }
                if (count == need) {
                    return 1;
                }
                if (raceOver) {
                    return 2;
                }
                break;
            }
            // Fails once finishCount exceeds the limit; met at the finish.
            case 4: {
                int limit = rule[1];
                if (finishCount > limit) {
                    return 2;
                }
                if (raceOver) {
                    return 1;
                }
                break;
            }
            // Fails once the clock passes the limit of minute rule[2] and seconds rule[3], so a
            // 2:30 limit fails at 2:31. Within the limit, rule[1] of -1 is met at the finish. Any
            // other rule[1] copies that rule's state on the same side and stops the countdown when
            // that state is met.
            case 5: {
                int minuteLimit = rule[2];
                int secondLimit = rule[3];
                int idx = rule[1];
                if (timerDigit0 <= minuteLimit &&
                        (timerDigit0 != minuteLimit ||
                                timerDigit1 * 10 + timerDigit2 <= secondLimit)) {
                    if (idx == -1 && raceOver) {
                        return 1;
                    }
                    if (idx != -1) {
                        if (isLeft) {
                            if (leftRuleState[idx] == 1) {
                                triggerActive = false;
                            }
                            return leftRuleState[idx];
                        }
                        if (rightRuleState[idx] == 1) {
                            triggerActive = false;
                        }
                        return rightRuleState[idx];
                    }
                    break;
                }
                return 2;
            }
            // Takes the first kind-6 rule, left side before right, and returns its state. At the
            // finish an undecided one is settled as met.
            case 6: {
                int i;
                for (i = 0; i < leftRuleState.length; i++) {
                    if (leftRules[i][0] == 6) {
                        if (raceOver && leftRuleState[i] == 0) {
                            leftRuleState[i] = 1;
                        }
                        return leftRuleState[i];
                    }
                }
                for (i = 0; i < rightRuleState.length; i++) {
                    if (rightRules[i][0] == 6) {
                        if (raceOver && rightRuleState[i] == 0) {
                            rightRuleState[i] = 1;
                        }
                        return rightRuleState[i];
                    }
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Adds segmentOffset and each passed segment's arc length in 4096 units, then scales. A total
     * of 40960 << 12 gives (40960 * 100) >> 12 = 1000.
     */
    public static void computeRank() {
        int total = player.segmentOffset;
        for (int k = 0; k < player.segment; k++) {
            total += trackPath.getArcLength(k) << 12;
        }
        rank = ((total >> 12) * 100) >> 12;
    }

    /**
     * When a lamp blink ends, each kind-4 rule is evaluated again and its result becomes the
     * side's status: 2 when finishCount is over the limit, otherwise 0. A side failed by a
     * destroyed car therefore reopens unless it is over the limit.
     */
    public void updateTimers() {
        int i;
        if (leftSignalTimer > 0) {
            leftSignalTimer -= frameDelta;
            if (leftSignalTimer <= 0) {
                for (i = 0; i < leftRuleState.length; i++) {
                    if (leftRules[i][0] == 4) {
                        leftRuleStatus = evaluateRule(leftRules[i], false, true);
                    }
                }
            }
        }
        if (rightSignalTimer > 0) {
            rightSignalTimer -= frameDelta;
            if (rightSignalTimer <= 0) {
                for (i = 0; i < rightRuleState.length; i++) {
                    if (rightRules[i][0] == 4) {
                        rightRuleStatus = evaluateRule(rightRules[i], false, true);
                    }
                }
            }
        }
        if (boostTimer > 0) {
            boostTimer -= frameDelta;
        }
        if (flashTimer > 0) {
            flashTimer -= frameDelta;
        }
        if (startCountdown > 0) {
            startCountdown -= frameDelta;
        }
    }

    /**
     * Starts a 2500 ms lamp blink and a short vibration.
     */
    public void startSignal(boolean isLeft) {
        if (isLeft) {
            leftSignalTimer = 2500;
        } else {
            rightSignalTimer = 2500;
        }
        vibrate(50, 500);
    }

    /**
     * Starts the 250 ms full-screen fade drawn by drawGame.
     */
    public static void triggerFlash() {
        flashTimer = 250;
    }

    /**
     * Level 0 only; shows the first matching hint not yet seen, at most one per frame. Hint 6 is
     * for a car of subtype 1 or 2 in the car window whose sortKey is less than 12288 past the
     * player's. Otherwise, for traffic 0 to 12288 ahead: hint 0 for type 0 subtype 8, hint 1 for
     * other type 0, hint 2 for a rule-targeted node.
     */
    public void spawnTraffic() {
        if (levelNumber != 0) {
            return;
        }
        if (!unlocked[6]) {
            for (PoolNode node = world.simulation.rearSuspension; node != null; node = node.prev) {
                int nodeType = (node.typeId & 0xfffffff8) >> 3;
                int dist = node.sortKey - player.sortKey;
                if (node != player && dist < 12288 && (nodeType == 1 || nodeType == 2)) {
                    setCheckpointPos(node);
                    unlockCheckpoint(6);
                    return;
                }
            }
        }
        PoolNode node = world.simulation.rearLeftWheel;
        while (node != null) {
            int typeNum = node.typeId & 7;
            int subType = (node.typeId & 0xfffffff8) >> 3;
            int dist = node.sortKey - player.sortKey;
            if (dist > 0 && dist < 12288) {
                if (typeNum == 0) {
                    if (subType == 8) {
                        if (unlockCheckpoint(0)) {
                            setCheckpointPos(node);
                            return;
                        }
                    } else if (unlockCheckpoint(1)) {
                        setCheckpointPos(node);
                        return;
                    }
                } else if (obstacleKind(node) != 0 && unlockCheckpoint(2)) {
                    setCheckpointPos(node);
                    return;
                }
            }
            node = node.prev;
        }
    }

    /**
     * Calls drawSprite with a null Graphics only for the end row it returns, so the hint box
     * points at the top of the sprite and its marker.
     */
    public void setCheckpointPos(PoolNode node) {
        Vector3 point = tempA;
        world.simulation.transformPoint(node.track, point);
        int scale = world.projectCamera(point);
        int kind = obstacleKind(node);
        int spriteEnd = spriteBanks[node.flags].drawSprite(null, point.x, point.y, 0, node.variant, scale, true);
        if (kind == 1) {
            spriteEnd = spriteBanks[71].drawSprite(null, point.x, spriteEnd, 0, 0, scale, true);
        } else if (kind == 2) {
            spriteEnd = spriteBanks[72].drawSprite(null, point.x, spriteEnd, 0, 0, scale, true);
        }
        checkpointY = spriteEnd;
        checkpointX = point.x;
    }

    /**
     * Returns false outside level 0 or when the hint was already shown. When the last hint is
     * seen, the slot is marked unused and saved, which makes loadLevel treat all hints as seen
     * from then on. Showing a hint stops both lamp blinks.
     */
    public boolean unlockCheckpoint(int index) {
        if (levelNumber != 0 || unlocked[index]) {
            return false;
        }
        unlocked[index] = true;
        boolean allUnlocked = true;
        for (int i = 0; i < unlocked.length; i++) {
            if (!unlocked[i]) {
                allUnlocked = false;
            }
        }
        if (allUnlocked) {
            GeorgiMidlet.slotUsed[GeorgiMidlet.currentSlot - 1] = false;
            GeorgiMidlet.saveGame();
        }
        checkpointIndex = index;
        showingCheckpoint = true;
        leftSignalTimer = 0;
        rightSignalTimer = 0;
        return true;
    }

    /**
     * While a hint is up, only the lamp timers run. When one runs out, the arrow stops and
     * checkpointX becomes -1.
     */
    public void updateEndPause() {
        if (leftSignalTimer > 0) {
            leftSignalTimer -= frameDelta;
            if (leftSignalTimer < 0) {
                checkpointAnim = false;
                checkpointX = -1;
            }
        }
        if (rightSignalTimer > 0) {
            rightSignalTimer -= frameDelta;
            if (rightSignalTimer < 0) {
                checkpointAnim = false;
                checkpointX = -1;
            }
        }
    }

    /**
     * The order matters: tables before objects (setNodeType reads them), image bases before
     * sprites, sprite ids before used images, rules before linkTargets, and resetLevelState last.
     * Tables, image bases and particle frames are read only while levelIndex is below zero, so
     * only on the first load. Any throw returns false.
     */
    public boolean loadLevel() {
        try {
            if (levelNumber == 0) {
                unlocked = new boolean[7];
                if (!GeorgiMidlet.slotUsed[GeorgiMidlet.currentSlot - 1]) {
                    for (int i = 0; i < 7; i++) {
                        unlocked[i] = true;
                    }
                }
            }
            removeFarVehicles();
            clearLevelRefs();
            initPools();
            player = new Car();
            player.updateGear();
            player.initWaypoints();
            if (world == null) {
                world = new RoadRenderer(player, levelNumber);
            }
            world.initialize(player);
            world.loadLevel(levelNumber);
            progressTick();
            if (levelIndex < 0) {
                loadLoadingImages();
                progressTick();
                loadLevelTables();
                progressTick();
                ParticleEffect.initPool(world);
                ParticleEffect.loadFrames();
                progressTick();
            }
            player.setRemaining(trackInfo[trackIndex][12]);
            loadLevelObjects();
            progressTick();
            loadSpriteIds();
            progressTick();
            loadSprites();
            progressTick();
            loadStage = "loadLevel: used image list";
            markUsedImages();
            progressTick();
            loadImageBatches();
            progressTick();
            loadObstacleData();
            linkTargets();
            progressTick();
            resetLevelState();
            loadedLevel = levelNumber;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Estimates the progress steps: 24, plus 40 when another level is loaded, plus the world's
     * count for the level or 18 without a world, plus 3 on the first load. A first load with no
     * world gives 24 + 40 + 18 + 3 = 85. loadImageBatches later swaps the 40 for one step per
     * image it reads.
     */
    public void prepareLoading() {
        progressTotal = 24;
        if (loadedLevel != levelNumber) {
            progressTotal += 40;
        }
        if (world != null) {
            progressTotal += world.priorityFor(levelNumber);
        } else {
            progressTotal += 18;
        }
        if (levelIndex < 0) {
            progressTotal += 3;
        }
        repaint(0, 0, 132, 176);
        serviceRepaints();
    }

    public static void progressTick() {
        advanceProgress(1);
    }

    /**
     * Repaints through GeorgiMidlet.game at once, because the load runs inside run and no other
     * paint happens until it ends.
     */
    public static void advanceProgress(int amount) {
        progressCount += amount;
        GeorgiMidlet.game.repaint(0, 0, 132, 176);
        GeorgiMidlet.game.serviceRepaints();
    }

    /**
     * Gives each image file a range of global indexes, one per levelIndex entries. Counts 40, 24,
     * 16 and 8 give bases 0, 10, 16 and 20 and totalImages 22. Runs only while totalImages is
     * zero.
     */
    private void loadLoadingImages() {
        if (totalImages > 0) {
            return;
        }
        levelIndex = 4;
        batchBase0 = 0;
        PackedResourceReader r0 = new PackedResourceReader("/res/f");
        batchBase1 = batchBase0 + (r0.getCount() / levelIndex);
        r0.close();
        r0 = new PackedResourceReader("/res/g");
        batchBase2 = batchBase1 + (r0.getCount() / levelIndex);
        r0.close();
        r0 = new PackedResourceReader("/res/h");
        batchBase3 = batchBase2 + (r0.getCount() / levelIndex);
        r0.close();
        r0 = new PackedResourceReader("/res/i");
        totalImages = batchBase3 + (r0.getCount() / levelIndex);
        r0.close();
    }

    public void loadLevelTables() {
        // Reads six chunks in order, each a row count byte followed by unsigned bytes for each
        // row.
        PackedResourceReader reader = new PackedResourceReader("/res/b");
        int pos = 0;
        byte[] data = reader.readChunk();
        int count = data[pos++] & 0xff;
        typeInfo = new int[count][3];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 3; j++) {
                typeInfo[i][j] = data[pos++] & 0xff;
            }
        }
        pos = 0;
        data = reader.readChunk();
        count = data[pos++] & 0xff;
        vehicleInfo = new int[count][11];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 11; j++) {
                vehicleInfo[i][j] = data[pos++] & 0xff;
            }
        }
        pos = 0;
        data = reader.readChunk();
        count = data[pos++] & 0xff;
        vehicleStats = new int[count][18];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 18; j++) {
                vehicleStats[i][j] = data[pos++] & 0xff;
            }
        }
        pos = 0;
        data = reader.readChunk();
        count = data[pos++] & 0xff;
        mapTable = new int[count][6];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                mapTable[i][j] = data[pos++] & 0xff;
            }
        }
        pos = 0;
        data = reader.readChunk();
        count = data[pos++] & 0xff;
        specialInfo = new int[count][6];
        for (int i = 0; i < count; i++) {
            // specialInfo rows take 5 or 6 bytes. Column 5 is present only when bit 1 (value 2) of
            // column 4 is set; otherwise it is Integer.MIN_VALUE, which setNodeType turns into
            // scale 0.
            for (int j = 0; j < 5; j++) {
                if (j == 4) {
                    specialInfo[i][4] = data[pos++] & 0xff;
                    if ((specialInfo[i][4] & 2) > 0) {
                        specialInfo[i][5] = data[pos++] & 0xff;
                    } else {
                        specialInfo[i][5] = Integer.MIN_VALUE;
                    }
                } else {
                    specialInfo[i][j] = data[pos++] & 0xff;
                }
            }
        }
        pos = 0;
        data = reader.readChunk();
        count = data[pos++] & 0xff;
        trackInfo = new int[count][13];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 13; j++) {
                trackInfo[i][j] = data[pos++] & 0xff;
            }
        }
        reader.close();
    }

    /**
     * Reads the level chunk: a sprite id count byte and its ids (skipped here, read by
     * loadSpriteIds), one more byte, then four sections each led by a 16-bit big-endian count:
     * pickups, obstacles, spawn entries and bonus points. Pickups hang off a fresh head node; the
     * other lists start empty.
     */
    public void loadLevelObjects() {
        PackedResourceReader reader = new PackedResourceReader("/res/a");
        byte[] data = reader.readChunkAt(levelNumber * 3 + variant);
        int pos = (data[0] & 0xff) + 1;
        int count = data[pos++] & 0xff;
        player.typeId = (short) trackIndex;
        player.flags = (byte) trackInfo[trackIndex][1];
        player.setup(trackIndex, trackInfo[trackIndex], false);
        int pickupIndex = 0;
        int pickupCount = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
        pickupHead = new PoolNode();
        PoolNode pickup = pickupHead;
        pickup.flags = 71;
        for (; pickupIndex < pickupCount; pickupIndex++) {
            byte subtype = data[pos++];
            pickup.linkNext(new PoolNode());
            pickup = pickup.next;
            setNodeFromBytes(pickup, (byte) 3, subtype, data[pos++], data[pos++], data[pos++], data[pos++], data[pos++]);
        }
        int obstacleIndex = 0;
        int obstacleCount = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
        trafficHead = null;
        PoolNode obstacle = trafficHead;
        int lastTenth = -1;
        while (obstacleIndex < obstacleCount) {
            byte type = data[pos++];
            byte subtype = data[pos++];
            if (obstacle == null) {
                trafficHead = obstacle = new PoolNode();
            } else {
                obstacle.linkNext(new PoolNode());
                obstacle = obstacle.next;
            }
            setNodeFromBytes(obstacle, type, subtype, data[pos++], data[pos++], data[pos++], data[pos++], data[pos++]);
            obstacleIndex++;
            // Adds a progress step each time another tenth of the obstacles is read: 200 obstacles
            // tick every 20.
            if (obstacleIndex / (obstacleCount / 10) > lastTenth) {
                lastTenth = obstacleIndex / (obstacleCount / 10);
                progressTick();
            }
        }
        int spawnIndex = 0;
        int spawnTotal = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
        SpawnEntry spawn = null;
        spawnHead = null;
        for (; spawnIndex < spawnTotal; spawnIndex++) {
            byte subtype = data[pos++];
            if (spawnHead != null) {
                SpawnEntry next = new SpawnEntry();
                spawn.linkNext(next);
                spawn = next;
            } else {
                spawn = spawnHead = new SpawnEntry();
            }
            setNodeFromBytes(spawn, (byte) 4, subtype, data[pos++], data[pos++], data[pos++], data[pos++], data[pos++]);
            spawn.kind = subtype;
            // offset is a signed byte shifted left 12; tall is set only when its byte is 1.
            spawn.offset = data[pos++] << 12;
            spawn.tall = (data[pos++] & 0xff) == 1;
        }
        int bonusIndex = 0;
        int bonusCount = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
        bonusHead = null;
        PoolNode prevBonus = null;
        for (; bonusIndex < bonusCount; bonusIndex++) {
            // The bonus key is a 32-bit big-endian value and the column a signed byte shifted left
            // 12.
            int key = ((data[pos++] & 0xff) << 24) + ((data[pos++] & 0xff) << 16) +
                    ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 0);
            int column = data[pos++] << 12;
            PoolNode bonus = new PoolNode();
            bonus.typeId = 6;
            bonus.sortKey = key;
            bonus.column = column;
            trackPath.getOffsetPoint(bonus.sortKey, bonus.column, bonus.track);
            if (bonusHead == null) {
                bonusHead = bonus;
                prevBonus = bonus;
            } else {
                prevBonus.linkNext(bonus);
                prevBonus = bonus;
            }
        }
        reader.close();
    }

    /**
     * Adds a big-endian 32-bit key from b3 to b6 to sortKey and sets column from signed b7 (-2
     * gives -8192). Type and table values then come from b1 and b2.
     */
    private void setNodeFromBytes(PoolNode node, byte b1, byte b2,
			byte b3, byte b4, byte b5, byte b6, byte b7) {
        node.sortKey += ((b3 & 0xff) << 24);
        node.sortKey += ((b4 & 0xff) << 16);
        node.sortKey += ((b5 & 0xff) << 8);
        node.sortKey += ((b6 & 0xff) << 0);
        node.column = b7 << 12;
        setNodeType(node, b1, b2);
    }

    /**
     * Packs typeId as type | subtype << 3 (type 1, subtype 19 gives 153) and places the node. The
     * first table row whose column 0 equals the subtype sets flags from column 1, scale as (v <<
     * 12) * 50 / 255 (255 gives 204800), and durability for types 1 and 3. Type 5 and unknown
     * types stop after placing; with no matching row, flags and scale are unchanged.
     */
    private void setNodeType(PoolNode node, int type, int subtype) {
        node.typeId = (short) (type & 0xff | (subtype & 0xff) << 3);
        trackPath.getOffsetPoint(node.sortKey, node.column, node.track);
        int remainingIndex = -1;
        int[][] table;
        int colIndex;
        switch (type) {
            case 0:
                table = mapTable;
                colIndex = 5;
                break;
            case 1:
                table = vehicleInfo;
                colIndex = 2;
                remainingIndex = 3 + variant;
                break;
            case 2:
                table = typeInfo;
                colIndex = 2;
                break;
            case 3:
                table = specialInfo;
                colIndex = 5;
                remainingIndex = 2;
                break;
            case 4:
                table = vehicleStats;
                colIndex = 8;
                break;
            case 5: {
                int[][] trackTable = trackInfo;
                int unusedCol = 8;
                return;
            }
            default:
                return;
        }
        int sub = subtype & 0xff;
        int row = 0;
        while (row < table.length) {
            if (table[row][0] != sub) {
                row++;
                continue;
            }
            node.flags = (byte) table[row][1];
            int colValue = table[row][colIndex];
            int scaled;
            if (colValue == Integer.MIN_VALUE) {
                scaled = 0;
            } else {
                scaled = ((colValue << 12) * 50) / 255;
            }
            if (remainingIndex != -1) {
                node.setRemaining(table[row][remainingIndex] << 12);
            }
            node.scale = scaled;
            break;
        }
    }

    /**
     * Reads the rule chunk: the left count and rules, then the right count and rules. The
     * countdown and marker are cleared first because parseRule sets them for kinds 5, 6 and 2.
     */
    public void loadObstacleData() {
        PackedResourceReader reader = new PackedResourceReader("/res/s");
        byte[] data = reader.readChunkAt(levelNumber * 3 + variant);
        int pos = 0;
        markerLevel = 0;
        triggerActive = false;
        triggerStage = 0;
        triggerSeconds = 0;
        triggerMinutes = 0;
        triggerSeconds = 0;
        int leftCount = data[pos++] & 0xff;
        leftRuleStatus = 0;
        leftRules = new int[leftCount][];
        leftRuleState = new byte[leftCount];
        for (int i = 0; i < leftCount; i++) {
            pos = parseRule(data, pos, i, leftRules);
        }
        int rightCount = data[pos++] & 0xff;
        rightRuleStatus = 0;
        rightRules = new int[rightCount][];
        rightRuleState = new byte[rightCount];
        for (int i = 0; i < rightCount; i++) {
            pos = parseRule(data, pos, i, rightRules);
        }
        reader.close();
    }

    /**
     * The kind sets the rule's length, and its arguments are kept as signed bytes. Kinds 5 and 6
     * start the countdown from [2] and [3], so 45 gives tens 4 and units 5.
     */
    private int parseRule(byte[] data, int pos, int index, int[][] rules) {
        int kind = data[pos++] & 0xff;
        switch (kind) {
            case 0:
                rules[index] = new int[3];
                break;
            case 1:
                rules[index] = new int[3];
                break;
            case 2:
                rules[index] = new int[2];
                break;
            case 3:
                rules[index] = new int[3];
                break;
            case 4:
                rules[index] = new int[2];
                break;
            case 5:
                rules[index] = new int[4];
                break;
            case 6:
                rules[index] = new int[5];
                break;
            default:
                break;
        }
        rules[index][0] = kind;
        for (int j = 1; j < rules[index].length; j++) {
            rules[index][j] = data[pos++];
        }
        if (kind == 5 || kind == 6) {
            triggerActive = true;
            triggerStage = rules[index][2];
            triggerSeconds = rules[index][3];
            triggerMinutes = triggerSeconds / 10;
            triggerSeconds = triggerSeconds % 10;
        }
        if (kind == 2) {
            markerLevel = rules[index][1] << 12;
        }
        return pos;
    }

    /**
     * The last kind-6 rule found becomes the objective, a right-side rule over a left-side one.
     * targetNode is the last traffic node with typeId bonusObjective[1].
     */
    private void linkTargets() {
        bonusObjective = null;
        for (int i = 0; i < leftRuleState.length; i++) {
            if (leftRules[i][0] == 6) {
                bonusObjective = leftRules[i];
            }
        }
        for (int i = 0; i < rightRuleState.length; i++) {
            if (rightRules[i][0] == 6) {
                bonusObjective = rightRules[i];
            }
        }
        if (bonusObjective != null) {
            PoolNode node = trafficHead;
            for (; node != null; node = node.next) {
                if (node.typeId == bonusObjective[1]) {
                    targetNode = node;
                }
            }
        }
    }

    /**
     * Puts the player at the start and clears per-race lists, counters and timers. spawnCursor is
     * reset and the world updated before the car list restarts with just the player. The 2000 ms
     * start countdown and the clock begin now.
     */
    public void resetLevelState() {
        player.resetPosition(8192, 0);
        clearParticles();
        typeOneHead = null;
        typeTwoHead = null;
        finishCount = 0;
        typeTwoCounts = new int[2];
        typeZeroCounts = new int[2];
        typeOneCounts = new int[2];
        crossCount = 0;
        lastCrossX = 0;
        boostTimer = 0;
        flashTimer = 0;
        leftSignalTimer = 0;
        rightSignalTimer = 0;
        player.heading = player.targetHeading;
        spawnCursor = spawnHead;
        world.update();
        vehicleHead = player;
        bonusScore = 0;
        penalty = 0;
        resultB = 0;
        resultA = 0;
        rank = 0;
        showingCheckpoint = false;
        crashFlag = false;
        startCountdown = 2000;
        lastTickTime = levelStartTime = System.currentTimeMillis();
        timerDigit2 = 0;
        timerDigit1 = 0;
        timerDigit0 = 0;
    }

    /**
     * Sizes spriteIds as the count byte plus six fixed banks: trackIndex, 6, 7, 71, 72 and column
     * 1 of vehicleInfo row 19. The level's ids follow.
     */
    public void loadSpriteIds() {
        PackedResourceReader reader = new PackedResourceReader("/res/a");
        byte[] data = reader.readChunkAt(levelNumber * 3 + variant);
        reader.close();
        int pos = 0;
        spriteIds = new int[(data[pos++] & 0xff) + 6];
        spriteIds[0] = trackIndex;
        spriteIds[1] = 6;
        spriteIds[2] = 7;
        spriteIds[3] = 71;
        spriteIds[4] = 72;
        spriteIds[5] = vehicleInfo[19][1];
        for (int k = 6; k < spriteIds.length; k++) {
            spriteIds[k] = data[pos++] & 0xff;
        }
    }

    /**
     * Builds every bank once. /res/e holds thresholds, and each bank takes the base of the last
     * threshold not above its index: thresholds 0, 30, 50, 60 give bank 35 batchBase1. Only
     * threshold indexes 0 to 3 have a base; any others shift by 0.
     */
    public void loadSprites() {
        if (spriteBanks != null) {
            return;
        }
        PackedResourceReader reader = new PackedResourceReader("/res/e");
        byte[] data = reader.readChunk();
        int length = data.length;
        int pos = 0;
        int[] offsets = new int[length];
        for (int i = 0; i < length; i++) {
            offsets[i] = data[pos++] & 0xff;
        }
        reader.close();
        PackedResourceReader spriteReader = new PackedResourceReader("/res/d");
        int imageCount = spriteReader.getCount();
        spriteBanks = new SpriteBank[imageCount];
        for (int i = 0; i < imageCount; i++) {
            byte[] bankData = spriteReader.readChunk();
            spriteBanks[i] = new SpriteBank(bankData);
            int base = 0;
            int idx = offsets.length - 1;
            while (idx >= 0) {
                if (i < offsets[idx]) {
                    idx--;
                    continue;
                }
                switch (idx) {
                    case 0:
                        base = batchBase0;
                        break;
                    case 1:
                        base = batchBase1;
                        break;
                    case 2:
                        base = batchBase2;
                        break;
                    case 3:
                        base = batchBase3;
                        break;
                    default:
                        break;
                }
                break;
            }
            spriteBanks[i].shiftIds((short) base);
        }
        spriteReader.close();
    }

    /**
     * Marks every image used by any bank in spriteIds; each bank's id list ends at -1.
     */
    public void markUsedImages() {
        usedImages = new boolean[totalImages];
        for (int i = spriteIds.length - 1; i >= 0; i--) {
            short[] ids = spriteBanks[spriteIds[i]].getIds();
            for (int j = 0; j < ids.length && ids[j] != -1; j++) {
                usedImages[ids[j]] = true;
            }
        }
    }

    /**
     * Clears tiles no bank needs and frees memory. It then reads, file by file, only the needed
     * tiles not yet loaded, adding one progress step for each. One buffer is reused and grown to
     * the largest chunk; k is the entry within a file and batchBase + k its global index.
     */
    public void loadImageBatches() {
        SpriteBank.allocate(totalImages);
        for (int i = 0; i < usedImages.length; i++) {
            if (!usedImages[i]) {
                SpriteBank.clearTiles(i, 1);
            }
        }
        System.gc();
        progressTick();
        if (loadedLevel != levelNumber) {
            progressTotal -= 40;
        }
        boolean needsLoad = false;
        for (int i = 0; i < usedImages.length; i++) {
            if (usedImages[i] && SpriteBank.tiles[i][0] == null) {
                needsLoad = true;
                progressTotal++;
            }
        }
        if (!needsLoad) {
            return;
        }
        PackedResourceReader reader = new PackedResourceReader("/res/f");
        byte[] buffer = new byte[reader.maxChunkSize()];
        for (int k = 0; k < reader.getCount() / levelIndex; k++) {
            int idx = batchBase0 + k;
            if (usedImages[idx] && SpriteBank.tiles[idx][0] == null) {
                SpriteBank.loadTile(reader, buffer, idx, k);
                progressTick();
            }
        }
        reader.close();
        reader = new PackedResourceReader("/res/g");
        if (reader.maxChunkSize() > buffer.length) {
            buffer = new byte[reader.maxChunkSize()];
        }
        for (int k = 0; k < reader.getCount() / levelIndex; k++) {
            int idx = batchBase1 + k;
            if (usedImages[idx] && SpriteBank.tiles[idx][0] == null) {
                SpriteBank.loadTile(reader, buffer, idx, k);
                progressTick();
            }
        }
        reader.close();
        reader = new PackedResourceReader("/res/h");
        if (reader.maxChunkSize() > buffer.length) {
            buffer = new byte[reader.maxChunkSize()];
        }
        for (int k = 0; k < reader.getCount() / levelIndex; k++) {
            int idx = batchBase2 + k;
            if (usedImages[idx] && SpriteBank.tiles[idx][0] == null) {
                SpriteBank.loadTile(reader, buffer, idx, k);
                progressTick();
            }
        }
        reader.close();
        reader = new PackedResourceReader("/res/i");
        if (reader.maxChunkSize() > buffer.length) {
            buffer = new byte[reader.maxChunkSize()];
        }
        for (int k = 0; k < reader.getCount() / levelIndex; k++) {
            int idx = batchBase3 + k;
            if (usedImages[idx] && SpriteBank.tiles[idx][0] == null) {
                SpriteBank.loadTile(reader, buffer, idx, k);
                progressTick();
            }
        }
        reader.close();
    }

    /**
     * Reads the three intro images in order, and introTime starts stage 0. A failure leaves the
     * images null.
     */
    private void loadLoadingScreen() {
        try {
            PackedResourceReader reader = new PackedResourceReader("/res/l");
            reader.readChunk();
            byte[] data = reader.buffer;
            introImage0 = Image.createImage(data, 0, data.length);
            reader.readChunk();
            data = reader.buffer;
            introImage1 = Image.createImage(data, 0, data.length);
            reader.readChunk();
            data = reader.buffer;
            introImage2 = Image.createImage(data, 0, data.length);
            reader.close();
            introTime = System.currentTimeMillis();
        } catch (Throwable t) {
        }
    }

    /**
     * Skips the load when the last image is already present. Otherwise it reads twenty images,
     * with a progress step every fourth, 5 in all.
     */
    public static void loadHudImages() {
        if (hudImages != null && hudImages[hudImages.length - 1] != null) {
            return;
        }
        hudImages = new Image[20];
        PackedResourceReader reader = new PackedResourceReader("/res/k");
        byte[] buffer = new byte[reader.maxChunkSize()];
        for (int i = 0; i < hudImages.length; i++) {
            int len = reader.readChunkInto(buffer);
            hudImages[i] = Image.createImage(buffer, 0, len);
            if (i % 4 == 0) {
                progressTick();
            }
        }
        reader.close();
    }

    /**
     * Creates the menu once and reloads its images when they have been released.
     */
    public void initMenu() {
        if (menuScreen == null) {
            menuScreen = new MenuScreen(this);
        }
        if (!menuScreen.imagesLoaded()) {
            menuScreen.loadImages();
        }
    }

    /**
     * Drops every list head and window pointer of the previous level before new lists are built.
     */
    public void clearLevelRefs() {
        trafficHead = null;
        typeTwoHead = null;
        typeOneHead = null;
        pickupHead = null;
        spawnHead = null;
        vehicleHead = null;
        spawnCursor = null;
        leftHeads = new PoolNode[4];
        rightHeads = new PoolNode[4];
        targetNode = null;
        if (world != null && world.simulation != null) {
            world.simulation.frontLeftWheel = null;
            world.simulation.frontRightWheel = null;
            world.simulation.rearLeftWheel = null;
            world.simulation.rearRightWheel = null;
        }
        System.gc();
    }

    public void releaseHudImages() {
        hudImages = null;
    }

    private void releaseLoadingScreen() {
        introImage0 = null;
        introImage1 = null;
        introImage2 = null;
    }

    /**
     * Releases every particle. Only prev is cleared, so next still leads the walk on.
     */
    public void clearParticles() {
        if (particleHead != null) {
            ParticleEffect particle = particleHead;
            for (; particle != null; particle = (ParticleEffect) particle.next) {
                particle.release();
                particle.prev = null;
            }
            particleHead = null;
        }
    }

    // copies a new palette into the PLTE chunk of PNG data
    public static final byte[] replacePalette(byte[] data, byte[] palette) {
        // Chunks start after the 8-byte PNG signature. Each has a 4-byte length, a 4-byte type,
        // its data and a 4-byte CRC, so the next chunk starts length + 12 later. The copy takes
        // length + 4 bytes, so palette must hold the data and its CRC. Only the first 1860 bytes
        // are searched, and data is changed in place.
        int pos = 8;
        while (pos < 1860) {
            int length = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
            if (data[pos + 4] == 80 && data[pos + 5] == 76 && data[pos + 6] == 84 &&
                    data[pos + 7] == 69) {
                System.arraycopy(palette, 0, data, pos + 8, length + 4);
                break;
            }
            pos += length + 12;
        }
        return data;
    }

    /**
     * Builds the pools once: 40 PoolNodes and 8 Cars linked through next.
     */
    public static void initPools() {
        if (obstaclePool == null) {
            PoolNode head = obstaclePool = new PoolNode();
            for (int i = 1; i < 40; i++) {
                head = head.next = new PoolNode();
            }
        }
        if (vehiclePool == null) {
            PoolNode head = vehiclePool = new Car();
            for (int i = 1; i < 8; i++) {
                head = head.next = new Car();
            }
        }
    }

    /**
     * Inserts node in ascending order before the first node with an equal or larger key, and
     * returns the head, which may now be node.
     */
    public PoolNode linkNext(PoolNode head, PoolNode node) {
        PoolNode prevNode = null;
        PoolNode cursor = head;
        int key = node.sortKey;
        while (cursor != null && key > cursor.sortKey) {
            prevNode = cursor;
            cursor = cursor.next;
        }
        if (prevNode == null) {
            if (head == null) {
                head = node;
            } else {
                head.prev = node;
                node.next = head;
                node.prev = null;
                head = node;
            }
        } else {
            prevNode.next = node;
            node.prev = prevNode;
            node.next = cursor;
            if (cursor != null) {
                cursor.prev = node;
            }
        }
        return head;
    }

    /**
     * Runs flying shots and sparks, then counts down weapon timers: grip on the current entry and
     * power on every entry of the ring. Aiming runs only while boost, fire or a grip timer is on.
     * Two boost probes start offset sideways from the car and one weapon probe starts centred.
     */
    private void updateCollisions() {
        guideActive = false;
        updatePickups();
        updateCollisionsStep();
        Car car = player;
        CarType wp = car.currentWaypoint;
        if (wp.lastGrip > 0) {
            wp.lastGrip -= frameDelta;
        }
        do {
            if (wp.lastPower > 0) {
                wp.lastPower -= frameDelta;
            }
            wp = wp.nextType;
        } while (wp != car.currentWaypoint);
        if (car.boostFlag || car.spareFlag || car.currentWaypoint.lastGrip > 0) {
            // The aim starts at heading - 2048 and adds or subtracts 4 << 12 for steerState 1 or
            // 2, with the sign flipped when steeringReversed.
            int angle = car.heading - 2048;
            if (car.steerState == 1) {
                angle += (car.steeringReversed ? -4 : 4) << 12;
            }
            if (car.steerState == 2) {
                angle -= (car.steeringReversed ? -4 : 4) << 12;
            }
            Vector3 hitVec = tempE;
            Vector3 lookVec = tempB;
            Vector3 offsetVec = tempC;
            lookVec.y = car.track.y + (player.scale >> 14);
            int cosV = Vector3.cos(angle >> 12) >> 6;
            int sinV = Vector3.sin(angle >> 12) >> 6;
            int dx = (cosV * car.wheelbase) >> 7;
            int dz = (sinV * car.wheelbase) >> 7;
            int leftX = (car.track.x << 12) - dz;
            int rightZ = (car.track.z << 12) + dx;
            int wide = (cosV * 61440) >> 7;
            int wideZ = (sinV * 61440) >> 7;
            int far = (cosV * 143360) >> 7;
            int farZ = (sinV * 143360) >> 7;
            if (car.boostFlag) {
                // The offsets jitter with the frame time: x between 0 and 3, length between
                // maxSpeed and maxSpeed + 63.
                int spin = (int) lastFrameTime >> (flickerPhase ? 5 : 0);
                offsetVec.x = spin & 3;
                offsetVec.y = 0;
                offsetVec.z = player.emptyType.maxSpeed + (spin & 63);
                Vector3.rotateY(offsetVec, 0x168000 - angle, offsetVec);
                int hitDist = car.sortKey + trackPath.distanceAt(
						player.emptyType.maxSpeed << 12, car.segment);
                trackPath.getPoint(hitDist, tempA);
                offsetVec.y = tempA.y - lookVec.y;
                lookVec.x = (leftX - wide - farZ) >> 12;
                lookVec.z = (rightZ - wideZ + far) >> 12;
                PoolNode hitA = findBlocker(lookVec, offsetVec, hitVec);
                if (hitA != null) {
                    // applyDrag returning true means the blocker is destroyed; otherwise it only
                    // sparks and, for a car, slides.
                    if (player.emptyType.applyDrag(hitA)) {
                        removeObstacle(hitA, hitVec.x, 0, true, false);
                    } else {
                        flagCollision(hitA, hitVec);
                    }
                } else {
                    Vector3 point = tempA;
                    point.set(lookVec);
                    point.add(offsetVec);
                    spawnSpark(point, hitDist, 1, 1);
                }
                lookVec.x = (leftX + wide - farZ) >> 12;
                lookVec.z = (rightZ + wideZ + far) >> 12;
                PoolNode hitB = findBlocker(lookVec, offsetVec, hitVec);
                if (hitB != null) {
                    if (player.emptyType.applyDrag(hitB)) {
                        removeObstacle(hitB, hitVec.x, 0, true, false);
                    } else {
                        flagCollision(hitB, hitVec);
                    }
                } else {
                    Vector3 point = tempA;
                    point.set(lookVec);
                    point.add(offsetVec);
                    spawnSpark(point, hitDist, 1, 1);
                }
            }
            lookVec.x = (leftX - farZ) >> 12;
            lookVec.y = car.track.y - 9;
            lookVec.z = (rightZ + far) >> 12;
            Vector3 probeVec = tempD;
            int spinB = (int) lastFrameTime >> (flickerPhase ? 5 : 0);
            offsetVec.x = spinB & 3;
            offsetVec.y = 0;
            offsetVec.z = player.currentWaypoint.maxSpeed + (spinB & 63);
            Vector3.rotateY(offsetVec, 0x168000 - angle, offsetVec);
            PoolNode hitC = findBlocker(lookVec, offsetVec, hitVec);
            if (hitC == null) {
                probeVec.set(lookVec);
                probeVec.add(offsetVec);
                int distC = trackPath.distanceAt(player.currentWaypoint.maxSpeed << 12, car.segment);
                trackPath.getPoint(car.sortKey + distC, tempA);
                probeVec.y = tempA.y;
            } else {
                probeVec.set(hitC.track);
                probeVec.add(hitVec);
            }
            // Firing needs charges left and a spent power timer. Types 0 and 2 launch a flying
            // shot. Type 4 freezes every car in the window, clears hazards from both node windows
            // and flashes. Type 6 sets the spare timer and freezes nearby cars.
            if (car.spareFlag) {
                if (car.currentWaypoint.counter > 0 &&
                        car.currentWaypoint.lastPower <= 0) {
                    switch (car.currentWaypoint.typeId) {
                        case 0:
                            CarState.obtain().start(car, offsetVec, true);
                            break;
                        case 2:
                            CarState.obtain().start(car, offsetVec, false);
                            break;
                        case 4: {
                            Car target = world.simulation.frontSuspension;
                            // stop is the car after the rear pointer, so the rear car of the
                            // window is included.
                            Car stop = (Car) world.simulation.rearSuspension.next;
                            for (; target != null && target != stop; target = (Car) target.next) {
                                if (target != player) {
                                    player.currentWaypoint.applyDrag(target);
                                    target.frozen = true;
                                }
                            }
                            PoolNode a1 = world.simulation.rearLeftWheel;
                            // The walk stops at the node before frontLeftWheel, so frontLeftWheel itself is
                            // included.
                            PoolNode m1 = world.simulation.frontLeftWheel.prev;
                            while (a1 != null && a1 != m1) {
                                if ((a1.typeId & 7) == 1) {
                                    int sub = (a1.typeId & 0xfffffff8) >> 3;
                                    if (sub == 17 || sub == 18 || sub == 20 || sub == 21) {
                                        PoolNode hazard = a1;
                                        a1 = a1.prev;
                                        removeObstacle(hazard, 0, 0, true, false);
                                        continue;
                                    }
                                    if (bonusObjective != null && bonusObjective[4] == a1.typeId &&
                                            a1.sortKey - 4096 > lastCrossX) {
                                        lastCrossX = a1.sortKey;
                                        triggerActive = false;
                                        crossCount++;
                                        startSignal(false);
                                    }
                                }
                                a1 = a1.prev;
                            }
                            PoolNode c21 = world.simulation.rearRightWheel;
                            PoolNode m2 = world.simulation.frontRightWheel.prev;
                            while (c21 != null && c21 != m2) {
                                if ((c21.typeId & 7) == 1) {
                                    int sub = (c21.typeId & 0xfffffff8) >> 3;
                                    // c21 steps back first and the node it left is removed, so the
                                    // walk goes on from a node still in the list.
                                    if (sub == 17 || sub == 18) {
                                        c21 = c21.prev;
                                        removeObstacle(c21.next, 0, 0, true, false);
                                        continue;
                                    }
                                    if (bonusObjective != null && bonusObjective[4] == c21.typeId &&
                                            c21.sortKey - 4096 > lastCrossX) {
                                        lastCrossX = c21.sortKey;
                                        triggerActive = false;
                                        crossCount++;
                                        startSignal(false);
                                    }
                                }
                                c21 = c21.prev;
                            }
                            triggerFlash();
                            break;
                        }
                        case 6:
                            // The spare timer starts only after the previous one has run out.
                            if (player.spare <= 0) {
                                player.spare = player.currentWaypoint.grip;
                                markNearbyGhosts();
                            }
                            break;
                        default:
                            break;
                    }
                    car.currentWaypoint.tick();
                }
                // One use per press: spareFlag is cleared even when nothing fired, and an
                // emptied entry moves on to the next.
                player.spareFlag = false;
                if (car.currentWaypoint.counter <= 0) {
                    car.advanceWaypoint();
                }
            }
            // Type 5 lays a spark above the player while its grip timer runs.
            if (car.currentWaypoint.typeId == 5 && car.currentWaypoint.lastGrip > 0) {
                tempA.x = player.track.x;
                tempA.y = player.track.y - 15;
                tempA.z = player.track.z;
                spawnSpark(tempA, player.sortKey - 1, 4, 1);
            }
            // Types 1 and 3 are the guide beam. A blocker hit is removed, and the beam's ends are
            // stored for drawTrail.
            if ((car.currentWaypoint.typeId == 1 || car.currentWaypoint.typeId == 3) &&
                    car.currentWaypoint.lastGrip > 0) {
                guideActive = true;
                if (hitC != null) {
                    boolean destroyed = player.currentWaypoint.applyDrag(hitC);
                    removeObstacle(hitC, hitVec.x, 0, destroyed, false);
                }
                player.currentWaypoint.setSegment(lookVec, probeVec);
            }
        }
    }

    /**
     * Freezes the cars just behind the player, at most five and none at or below reserveA -
     * 20480, whose column lies within 61440 of the player's.
     */
    private void markNearbyGhosts() {
        PoolNode m1 = player.prev;
        if (m1 != null) {
            PoolNode f1 = m1;
            int steps = 0;
            for (; f1 != null && steps++ < 4 && f1.prev != null &&
                    f1.prev.sortKey > world.simulation.reserveA - 20480; f1 = f1.prev) {
            }
            for (; m1 != null && m1.sortKey >= f1.sortKey; m1 = m1.prev) {
                if (Math.abs(m1.column - player.column) < 61440) {
                    ((Car) m1).frozen = true;
                }
            }
        }
    }

    /**
     * columnOffset and heightOffset offset the particle, and destroyed scores the removal. A car
     * returns the next car in the list; any other node returns null.
     */
    public PoolNode removeObstacle(PoolNode node, int columnOffset, int heightOffset, boolean destroyed, boolean noPenalty) {
        int height = 0;
        int effectKind = 2;
        // Particle kind 0 is for a car, 1 for a destroyed car and 2 for anything else.
        if (node instanceof Car) {
            height = ((Car) node).height;
            effectKind = 0;
            if (destroyed) {
                effectKind = 1;
            }
        }
        ParticleEffect effect = ParticleEffect.spawn(node.column + columnOffset, height + heightOffset,
				node.sortKey - 1, (byte) effectKind);
        if (effect != null) {
            addParticle(effect);
        }
        if (destroyed) {
            if (node instanceof Car) {
                // Scoring: subtypes other than 1 and 2 add vehicleStats column 15 + variant, times
                // 10, to bonusScore. Subtypes 1 and 2, unless noPenalty, count in finishCount,
                // subtract the same amount from penalty and fail every side that has a kind-4
                // rule. A copy keeps the typeId for the counting rules.
                int kind = (node.typeId & 0xfffffff8) >> 3;
                if (kind != 1 && kind != 2) {
                    bonusScore += vehicleStats[kind][15 + variant] * 10;
                } else if (!noPenalty) {
                    finishCount++;
                    penalty -= vehicleStats[kind][15 + variant] * 10;
                    for (int i = 0; i < leftRuleState.length; i++) {
                        if (leftRules[i][0] == 4) {
                            leftRuleStatus = 2;
                            startSignal(true);
                        }
                    }
                    for (int i = 0; i < rightRuleState.length; i++) {
                        if (rightRules[i][0] == 4) {
                            rightRuleStatus = 2;
                            startSignal(false);
                        }
                    }
                }
                PoolNode copy = new PoolNode();
                copy.typeId = node.typeId;
                pushTypeOne(copy);
                return ((Car) node).unlink();
            }
            // Broken spinnable nodes stay in place, reset with 2097088 and frame 1, together with
            // one spinnable neighbour, next tried before prev.
            if (isSpinnable(node)) {
                node.setRemaining(2097088);
                node.variant = 1;
                node.scale = 0;
                PoolNode leftN = node.next;
                PoolNode rightN = node.prev;
                if (leftN != null && isSpinnable(leftN)) {
                    leftN.setRemaining(2097088);
                    leftN.variant = 1;
                    leftN.scale = 0;
                } else if (rightN != null && isSpinnable(rightN)) {
                    rightN.setRemaining(2097088);
                    rightN.variant = 1;
                    rightN.scale = 0;
                }
            } else {
                unlinkNode(node);
                if ((node.typeId & 7) == 1) {
                    pushTypeOne(node);
                }
            }
        }
        return null;
    }

    /**
     * Tests the segment from pos to pos + dir in fixed point. t is the projection in 4096ths of
     * dir, and 0 to 4096 lies within the segment. The perpendicular distance squared is then
     * compared with the radius. Example: dir (4096, 0) and offset (2048, 100) give t 2048 and
     * distance squared 10000. out is the vector from the centre to the nearest point.
     */
    public static PoolNode findBlocker(Vector3 pos, Vector3 dir, Vector3 out) {
        PoolNode found = null;
        int limit = world.simulation.reserveB;
        int dirX = dir.x;
        int dirZ = dir.z;
        int dirLen = (dirX * dirX + dirZ * dirZ) >> 12;
        if (dirLen == 0) {
            dirLen = 1;
        }
        Car car = world.simulation.frontSuspension;
        // Cars are tested first and the first car hit wins, so line-A obstacles are only tried
        // when no car blocks the segment. The walk stops at reserveB, which assumes the car list
        // runs in ascending sortKey.
        for (; car != null && car.sortKey < limit; car = (Car) car.next) {
            if (car == world.simulation.car) {
                continue;
            }
            int ox = car.track.x - pos.x;
            int oz = car.track.z - pos.z;
            int radius = (car.scale >> 13) * (car.scale >> 13);
            int t = (ox * dirX + oz * dirZ) / dirLen;
            if (t >= 0 && t <= 4096) {
                int px = ox - ((t * dirX) >> 12);
                int pz = oz - ((t * dirZ) >> 12);
                if (px * px + pz * pz < radius) {
                    found = car;
                    out.x = -px;
                    out.y = -(player.scale >> 14);
                    out.z = -pz;
                    break;
                }
            }
        }
        if (found == null) {
            PoolNode node = world.simulation.frontLeftWheel;
            for (; node != null && node.sortKey < limit; node = node.next) {
                int kind = node.typeId & 7;
                if ((kind == 3 || kind == 1) && isSolid(node) && !isRamp(node)) {
                    int ox = node.track.x - pos.x;
                    int oz = node.track.z - pos.z;
                    int radius = (node.scale >> 12) * (node.scale >> 12);
                    int t = (ox * dirX + oz * dirZ) / dirLen;
                    if (t >= 0 && t <= 4096) {
                        int px = ox - ((t * dirX) >> 12);
                        int pz = oz - ((t * dirZ) >> 12);
                        if (px * px + pz * pz < radius) {
                            found = node;
                            out.x = -px;
                            out.y = -(player.scale >> 14);
                            out.z = -pz;
                            return found;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * The same segment test, against the player only.
     */
    public static boolean projectCheck(Vector3 pos, Vector3 dir) {
        int dirX = dir.x;
        int dirZ = dir.z;
        int dirLen = (dirX * dirX + dirZ * dirZ) >> 12;
        if (dirLen == 0) {
            dirLen = 1;
        }
        int ox = player.track.x - pos.x;
        int oz = player.track.z - pos.z;
        int radius = (player.scale >> 13) * (player.scale >> 13);
        int t = (ox * dirX + oz * dirZ) / dirLen;
        if (t >= 0 && t <= 4096) {
            int px = ox - ((t * dirX) >> 12);
            int pz = oz - ((t * dirZ) >> 12);
            if (px * px + pz * pz < radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sparks at the node's sortKey - 10; a type 5 car also slides for 750 ms.
     */
    private void flagCollision(PoolNode node, Vector3 offset) {
        Vector3 point = tempA;
        point.set(node.track);
        point.add(offset);
        spawnSpark(point, node.sortKey - 10, 0, 2);
        if ((node.typeId & 7) == 5) {
            ((Car) node).slideTimer = 750;
        }
    }

    /**
     * Works only inside the reserve range. A pooled node with flags 7 marks a spark for
     * updatePickups; lane goes in variant and kind in remaining, which counts frames down. It is
     * inserted in order from the pickup window's front, or through linkNext when it lands before
     * or after every node. The window ends then widen to include it.
     */
    public void spawnSpark(Vector3 pos, int key, int lane, int kind) {
        PoolNode next;
        if (key <= world.simulation.reserveA || key >= world.simulation.reserveB) {
            return;
        }
        PoolNode spark = PoolNode.obtain(3);
        spark.track.set(pos);
        spark.sortKey = key;
        spark.flags = 7;
        spark.variant = (byte) lane;
        spark.remaining = (short) kind;
        for (next = world.simulation.frontRightWheel; next != null && key > next.sortKey; next = next.next) {
        }
        if (next != null && next.prev != null) {
            next.prev.next = spark;
            spark.prev = next.prev;
            spark.next = next;
            next.prev = spark;
        } else {
            spark.next = null;
            spark.prev = null;
            pickupHead = linkNext(pickupHead, spark);
        }
        next = world.simulation.frontRightWheel;
        if (next == null || next != null && key < next.sortKey) {
            world.simulation.frontRightWheel = spark;
        }
        next = world.simulation.rearRightWheel;
        if (next == null || next != null && key > next.sortKey) {
            world.simulation.rearRightWheel = spark;
        }
    }

    /**
     * Unlinks from the pickup list, moves pickupHead and the window ends off the node, and returns
     * it to its pool.
     */
    public void removeFromLists(PoolNode node) {
        PoolNode prev = node.prev;
        PoolNode next = node.next;
        if (node == pickupHead) {
            pickupHead = next;
        }
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        if (node == world.simulation.rearRightWheel) {
            world.simulation.rearRightWheel = prev != null ? prev : next;
        }
        if (node == world.simulation.frontRightWheel) {
            world.simulation.frontRightWheel = next != null ? next : prev;
        }
        node.recycle();
    }

    /**
     * Only sparks (flags 7) change. Lane 3 moves 3 down in y and 1 down in x each frame. When its
     * counter ends a spark is removed, except lane 2, which turns into lane 3 for 3 more frames.
     */
    private void updatePickups() {
        PoolNode node = pickupHead;
        while (node != null) {
            if (node.flags != 7) {
                node = node.next;
                continue;
            }
            if (node.variant == 3) {
                node.track.y -= 3;
                node.track.x--;
            }
            PoolNode next = node.next;
            if (--node.remaining <= 0) {
                if (node.variant != 2) {
                    removeFromLists(node);
                } else {
                    node.variant = 3;
                    node.remaining = 3;
                }
            }
            node = next;
        }
    }

    /**
     * Each flying state either finishes, by hitting its follow target or sparking where it
     * stopped, or moves by its step vector pos and lays sparks this frame. States without steering
     * test hits with types[0], the others with types[2].
     */
    private void updateCollisionsStep() {
        CarState state = carStates;
        while (state != null) {
            if (!state.useSteering) {
                if (state.stepFollow()) {
                    int unused = 0;
                    if (state.follow != null) {
                        boolean hit = player.types[0].applyDrag(state.follow);
                        removeObstacle(state.follow, 0, 0, hit, false);
                    } else {
                        spawnSpark(state.startPos, state.position, 0, 6);
                    }
                    state = state.unlink();
                    continue;
                }
                // Laying sparks advances startPos by pos before each spark: three steps here and
                // two for the steering kind below.
                state.startPos.add(state.pos);
                spawnSpark(state.startPos, state.position - 2, 3, 5);
                state.startPos.add(state.pos);
                spawnSpark(state.startPos, state.position - 1, 3, 6);
                state.startPos.add(state.pos);
                spawnSpark(state.startPos, state.position, 2, 1);
                state = state.next;
                continue;
            }
            if (state.step()) {
                int unused = 0;
                if (state.follow != null) {
                    boolean hit = player.types[2].applyDrag(state.follow);
                    removeObstacle(state.follow, 0, 0, hit, false);
                } else {
                    spawnSpark(state.startPos, state.position, 0, 5);
                }
                state = state.unlink();
                continue;
            }
            state.startPos.add(state.pos);
            spawnSpark(state.startPos, state.position - 2, 3, 3);
            state.startPos.add(state.pos);
            spawnSpark(state.startPos, state.position, 0, 1);
            state = state.next;
        }
    }
}
