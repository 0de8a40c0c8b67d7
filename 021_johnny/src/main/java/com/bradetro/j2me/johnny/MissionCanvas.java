/*
 * Runs a shooting game on a fixed 176×208 screen, where targets appear in a 3×3 grid and the digit
 * keys 1 to 9 fire at them. A timer task calls run, which moves a state value from intro text, to
 * play, to a results screen; paint draws whichever screen that state selects, and key and command
 * handlers move the state on. Level tables for three game modes are read once from resources;
 * loadLevel then reads one level's block of shorts to set the round parameters and the sprite
 * weights. Dirty flags shared between run, the handlers and paint limit each repaint to the parts
 * that changed.
 */
package com.bradetro.j2me.johnny;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MissionCanvas extends FullCanvas implements CommandListener, Runnable {
    private KujuMidlet midlet;
    private CommandListener commandListener;
    /**
     * Command types follow MIDP, where 7 is EXIT, 4 is OK and 1 is SCREEN; paint and handleKey
     * sort labels to the right or left soft key by whether the type is 7.
     */
    private Command exitCommand = new Command("Exit", 7, 5);
    private Command playCommand = new Command("Play", 4, 2);
    private Command pauseCommand = new Command("Pause", 7, 2);
    private Command okCommand = new Command("OK", 4, 2);
    private Command retryCommand = new Command("Retry", 1, 3);
    private Command restartCommand = new Command("Restart", 1, 3);
    private Command blankCommand = new Command("", 4, 1);
    private Vector commands;
    private boolean frozen;
    /**
     * Nine target slots forming a 3×3 grid; spawnTarget picks slot row * 3 + column, and handleKey
     * maps key '1'..'9' to index 0..8.
     */
    private Target[] targets;
    private long nextSpawnTime;
    private com.bradetro.j2me.timer.RepeatTask timer;
    int animTicks;
    boolean textReady = false;
    int level, maxLevel,levelOffset;
    short levelData[] = null;
    /**
     * One table of shorts per game mode, filled by loadLevelData; levelData points at the table
     * picked by setMode.
     */
    short[][] levels = null;
    String title, description;
    int frameCounter;
    /**
     * Three blocks of wrapped lines for the title, description and instructions, in that order,
     * filled by wrapText and drawn by drawText.
     */
    char[][][] wrappedText;
    /**
     * strikes counts penalties left before a life is lost and resets to 4; retries is reset to 3
     * only when level 1 starts.
     */
    int strikes, livesLeft, score, retries;
    Runtime runtime;
    Random random = new Random();
    /**
     * Seven decimal digits of score, most significant first, kept by addScore for drawing with the
     * glyph sheet.
     */
    int[] scoreDigits;
    int timeLeft, timeLimit, hitTarget, hits, spawned, spawnInterval, dataOffset,spriteCount,totalWeight, spareCount;
    int correctHits, shotsFired;
    int levelCount;
    /**
     * holdPause is true while the '#' key is held; the three dirty flags mark the HUD, the play
     * area background and the splash band for repainting.
     */
    boolean holdPause, topDirty,hudDirty,repaintNeeded,splashPending,flagged;
    Image background, hudImage, iconImage, splashImage, coverImage, hitImage, spareImage;
    private static final int STATE_GAME_OVER = 8;
    private static final int STATE_INTRO = 6;
    private static final int STATE_INTRO_FINISHED = 7;
    private static final int STATE_LEVEL_FINISHED = 8;
    private static final int STATE_QUIT = 3;
    private static final int STATE_RUNNING = 5;
    com.bradetro.j2me.sprite.SpriteSheet targetImages[];
    /**
     * Used as the end of the intro text time, then as the time of the next one-second countdown
     * tick, and on the results screen as the time it ends.
     */
    long deadline;
    com.bradetro.j2me.sprite.SpriteSheet glyphs;
    int fontSize;
    int spareCounter;
    int spareValue;
    int hitCount;
    long roundDelay;
    /**
     * Number of slots that run updates and paint draws; loadLevel sets it to all 9.
     */
    int activeTargets;
    int state;
    /**
     * Passed to each new target; in mode 2 it rises by one for every fifth correct hit.
     */
    int streak;
    private static final int GAME_SCORE_CHALLENGE = 1;
    private static final int MISSIONS = 0;
    String title2;
    String instructions;
    Font font;
    long spareTimestamp = 0L;
    long spareLong = 0L;
    String spareText = null;
    int spawnCooldown;
    int flashTimer;
    int gameType;


    /**
     * Builds the nine targets, reads every level table, loads the font sheet, the three bullet
     * images and the splash, and selects mode 0. A failure while loading images is swallowed, so
     * any image after the failing one stays null.
     */
    public MissionCanvas(KujuMidlet midlet) {
        this.midlet = midlet;
        runtime = Runtime.getRuntime();
        state = 4;
        commands = new Vector(3, 1);
        targets = new Target[9];
        for (int i = 0; i < 9; i++) {
            targets[i] = new Target(i);
        }

        wrappedText = new char[3][][];

        // Collects garbage before the level tables are read, since each table and its byte buffer
        // are held in memory together.
        System.gc();
        this.loadLevelData();
        Image fontImage = null;
        try {
            fontImage = Image.createImage("/res/font.png");
            glyphs = new com.bradetro.j2me.sprite.SpriteSheet(fontImage, 1, 11, false);
            fontSize = glyphs.frameHeight;
            fontImage = null;
            for (int i = 0; i < 3; i++) {
                String s = "/res/bullet" + (i + 1) + ".png";
                // The bullet images go into the markerImages array reached through targets[0],
                // from bullet1.png to bullet3.png.
                targets[0].markerImages[i] = Image.createImage(s);
            }
            splashImage = Image.createImage("/res/splash.png");
        } catch (Exception e) {
            fontImage = null;
        }
        scoreDigits = new int[7];
        // Mode 0 is selected at once, so levelData is ready for loadLevel before any game starts.
        setMode(0);

    }

    void ignoreHint(String hint) {
    }

    void ignoreLabel(String label, long someValue) {
    }

    /**
     * Selects the level table for a mode: 0 is MISSIONS, 1 is GAME_SCORE_CHALLENGE and 2 is the
     * reaction test. Any value above 2 indexes past levels.
     */
    void setMode(int mode) {
        gameType = mode;
        levelData = levels[gameType];
    }


    /**
     * Resets the per-round counters and forces a full repaint. timeLeft is copied from timeLimit,
     * which loadLevel sets, so startGame calls this again after the intro has loaded the level.
     */
    private void resetRound() {
        frozen = false;
        repaintNeeded = true;
        hudDirty = true;
        topDirty = true;
        splashPending = true;
        deadline = System.currentTimeMillis() + 1000L;
        timeLeft = timeLimit;
        hits = 0;
        spawned = 0;
        correctHits = 0;
        shotsFired = 0;
        flashTimer = 0;
        spawnCooldown = 20;
        holdPause = false;
    }

    /**
     * Starts a level from a zero score with 3 lives and 4 strikes, and leaves the level load to
     * run through STATE_INTRO. A retry keeps the retries count, because that count is reset only
     * for level 1.
     */
    void startLevel(int newLevel) {
        level = newLevel;
        score = 0;
        if (newLevel == 1) {
            retries = 3;
        }
        for (int i = 0; i < 7; i++) {
            scoreDigits[i] = 0;
        }
        livesLeft = 3;
        strikes = 4;
        streak = 0;
        clearText();
        resetRound();
        state = STATE_INTRO;
    }



    /**
     * Reads one level from levelData. Index 0 holds maxLevel, then each level takes 16 header
     * shorts plus 35 shorts per sprite. Any sprite or background image that fails to load is
     * skipped silently.
     */
    private void loadLevel(int level) {
        Object target = null;
        Object splash = null;
        int i = 0;
        clearText();
        System.gc();

        // read out the header-info
        maxLevel = levelData[i++];   // number of levels stated in the 'leveldata' file

        // skip over the data of the earlier levels
        for (int j = 1; j < level; j++) {
            // Skips earlier levels by their size. Example: with level 1 holding 2 sprites and
            // level 2 holding 3, i goes 1 → 1 + 16 + 70 = 87 → 87 + 16 + 105 = 208, so level 3
            // starts at 208.
            spriteCount = levelData[i + 0];
            i += 16 + (spriteCount * 35);
        }

        // copy local index into global
        levelOffset = i;

        // determine misc parameters based on the data just loaded
        flagged = false;
        // Header order is sprite count, background index, hit target, time limit in seconds, spawn
        // interval in ms, spareValue, and intro delay in seconds; roundDelay turns the delay into
        // ms, for example 5 becomes 5000.
        spriteCount = levelData[i++];
        short bgIndex = levelData[i++];
        activeTargets = 9;
        hitTarget = levelData[i++];
        timeLimit = levelData[i++];
        spawnInterval = levelData[i++];
        spareValue = levelData[i++];
        roundDelay = (((long) levelData[i++] * 1000L));

        // calculate weight distribution, which is used to randomly determine
        // what sprite image to use for each new target we must generate.
        dataOffset = levelOffset + 7 + 9;
        // Sprite records start 16 shorts after the level start. Field 8 of each record is its
        // spawn weight, and spawnTarget draws a number below this total.
        totalWeight = 0;
        for (int j = 0; j < spriteCount; j++) {
            totalWeight += levelData[dataOffset + (j * 35) + 8];
        }

        // LOAD VISUAL ELEMENTS
        try {
            // Old image references are cleared and garbage collected first, so the old and new
            // image sets are not both referenced while loading.
            Object pic = null;

            // release old target images..
            if (targetImages != null) {
                for (int j = targetImages.length - 1; j >= 0; j--) {
                    targetImages[j] = null;
                }
            }
            // re-instantiate array...
            targetImages = null;
            targetImages = new com.bradetro.j2me.sprite.SpriteSheet[spriteCount];

            System.gc();

            // The background file is chosen by the level's background index; the icon is life.png
            // in MISSIONS mode and target.png otherwise.
            String path = "/res/bg" + bgIndex + ".png";
            background = null;
            hudImage = null;
            iconImage = null;
            coverImage = null;
            hitImage = null;
            spareImage = null;

            System.gc();

            background = Image.createImage(path);
            hudImage = Image.createImage("/res/hud.png");
            path = "/res/icons/" + (gameType == MISSIONS ? "life" : "target") + ".png";
            iconImage = Image.createImage(path);
            coverImage = Image.createImage("/res/icons/cover.png");
            hitImage = Image.createImage("/res/hit.png");


            // Field 7 of a record names the sprite image and field 9 picks small, med or big;
            // spawnTarget reuses field 9 as the grid row.
            for (int j = 0; j < spriteCount; j++) {
                int spriteId = levelData[dataOffset + (j * 35) + 7];
                int spriteSize = levelData[dataOffset + (j * 35) + 9];
                System.gc();
                switch (spriteSize) {
                    case 0:
                        path = "/res/sprite" + spriteId + "small.png";
                        break;
                    case 1:
                        path = "/res/sprite" + spriteId + "med.png";
                        break;
                    default:
                        path = "/res/sprite" + spriteId + "big.png";
                }

                targetImages[j] = new com.bradetro.j2me.sprite.SpriteSheet(Image.createImage(path), 1, 5, true);

            }
        } catch (Exception ignored) {
        }

        // Every slot gets the level data and the background before any target is spawned.
        for (int j = 0; j < 9; j++) {
            targets[j].initFromData(levelData, levelOffset, background);
        }

        // STATIC STRINGS
        this.level = level;
        // The texts depend on mode and level number; mode 2 uses the same three texts for every
        // level, and unknown levels get a single space.
        String[] msgParam = new String[1];
        msgParam[0] = new StringBuffer().append("").append(this.level).toString();
        animTicks = 0;
        switch (gameType) {
            case MISSIONS:
                title = KujuMidlet.format("LEVEL {0}", msgParam);
                switch (this.level) {
                    case 1:
                        description = "Penny Peril - your mission is as follows. Infiltrate the secret offices by way of the car park. You need to stun at least {0} enemy agents to progress.";
                        instructions = "Avoid hitting the innocents.";
                        break;
                    case 2:
                        description = "You've successfully reached the enemy offices. You need to locate the laboratory but first you'll have to stun {0} enemy agents presenting a threat.     ";
                        instructions = "Watch out for the tea lady!";
                        break;
                    case 3:
                        description = "Deep inside the laboratory, you have to neutralise {0} opposition forces to obtain dangerous blueprints.";
                        instructions = "Some of the scientists are double agents on our side, so be wary of hitting them!";
                        break;
                    case 4:
                        description = "You've been invited to attend a boardroom meeting. It's rumoured there will be an enemy ambush, and as the only armed agent, it's up to you to keep order.";
                        instructions = "Don't stun Deidre, the tea lady!";
                        break;
                    case 5:
                        description = "Location: Cocktail Party. Wear your smartest dress, Penny! British intelligence reveals that enemy agents are planning to take the guests hostage.";
                        instructions = "Keep a low profile and to avoid an international incident, don't aim at any hostages!";
                        break;
                    case 6:
                        description = "Quick, Agent Peril! Make your way to the fancy house where many well-to-do society types have been taken hostage - save them! ";
                        instructions = "We needn't remind you that time is of the essence.         ";
                        break;
                    case 7:
                        description = "You've reached the opposition warehouse. Try to destroy every crate you see - the enemy must not be allowed to use the secret technology they stole! ";
                        instructions = "If you successfully pass this mission, you'll be hailed a British hero!";
                        break;
                    default:
                        description = " ";
                        instructions = " ";
                        break;
                }
                break;
            case GAME_SCORE_CHALLENGE:
                title = KujuMidlet.format("LEVEL {0}", msgParam);
                switch (this.level) {
                    case 1:
                        description = "Shoot as many targets as you can within the time limit.";
                        instructions = " ";
                        break;
                    case 2:
                        description = "Location: Car Park. Mission: Fire at any hostiles. Avoid hitting the good guys. Your accuracy is being rated!";
                        instructions = " ";
                        break;
                    case 3:
                        description = "Location: Warehouse. Mission: Take out as many enemies as possible within the time limit.";
                        instructions = " ";
                        break;
                    default:
                        description = " ";
                        instructions = " ";
                        break;
                }
                break;
            case 2:
                title = "Agent Peril, the following is a test of all your shooting skills and reaction times.";
                description = "Shoot each target as it appears. Don't miss or let the targets disappear.";
                instructions = "When you shoot a target, a new one will appear. Good luck, Penny!";
                break;
        }
        // Description and instructions are formatted with hitTarget as their only parameter; for
        // example, a hitTarget of 15 is what fills the {0} in the level 1 mission text.
        msgParam[0] = new StringBuffer().append("").append(hitTarget).toString();
        description = KujuMidlet.format(description, msgParam);
        instructions = KujuMidlet.format(instructions, msgParam);
    }

    void clearText() {
        textReady = false;
        title = null;
        description = null;
        instructions = null;
    }

    public void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    /**
     * Called for each timer tick. It advances the screen states and, while running, counts time,
     * updates targets and spawns new ones. Any exception ends that tick silently.
     */
    public void run() {
        try {
            // keep the backlight switched on
            if ((frameCounter++ & 127) == 0) {
                // frameCounter & 127 is zero once every 128 ticks, so the backlight call is
                // repeated at that rate.
                DeviceControl.setLights(0, 100);
            }

            // Loading and text wrapping happen once here, then the state moves on at once, so
            // later ticks never reload the level.
            if (state == STATE_INTRO) {
                loadLevel(level);

                /*
                 * Set initial deadline for intro state, i.e., how long intro text is displayed
                 */
                deadline = System.currentTimeMillis() + roundDelay;
                // Blocks 0 to 2 of wrappedText receive title, description and instructions;
                // textReady lets drawText run only after all three exist.
                wrapText(title, 0);
                wrapText(description, 1);
                wrapText(instructions, 2);
                textReady = true;
                state = STATE_INTRO_FINISHED;
                clearCommands();
                addCommand(playCommand);
                addCommand(exitCommand);
                repaint();
                return;
            }

            // The intro scrolls until roundDelay has passed, or until the Play command calls
            // startGame sooner.
            if (state == STATE_INTRO_FINISHED) {
                long now = System.currentTimeMillis();
                /*
                 * When the intro time is over, start the game
                 */
                if (now > deadline) {
                    startGame();
                }
                animTicks++;
                repaint();
                return;
            }

            // After the results deadline passes, the round is reset and the next tick reloads the
            // level through STATE_INTRO.
            if (state == STATE_LEVEL_FINISHED) {
                long dy = System.currentTimeMillis();
                if (dy > deadline) {
                    clearText();
                    resetRound();
                    state = STATE_INTRO;
                }
                animTicks++;
                repaint();
                return;
            }

            if (state != STATE_RUNNING) {
                return;
            }

            /*
             * Count down the hit flash and the spawn delay
             */
            flashTimer--;
            // Both counters fall by one per tick; paint shows the hit flash while flashTimer > 0,
            // and spawning waits until spawnCooldown reaches 0.
            spawnCooldown--;

            /*
             * Has our 1 second timer expired? If so, update seconds left
             */
            long now = System.currentTimeMillis();
            // The next tick is set from the planned deadline, not from now. Example: deadline
            // 10000 and now 10030 give 10030 + 970 = 11000, so lateness does not add up.
            if (now >= deadline) {
                deadline = now + (1000L - (now - deadline));
                /*
                 * When time runs out, finish the round
                 */
                if (timeLeft-- <= 0) {
                    // The post-decrement lets timeLeft reach -1 before the round ends, so
                    // isObjectiveMet fails on a timeout. Mode 2 never ends on time, and its
                    // timeLeft keeps going negative.
                    if (gameType!=2){
                        finishRound();
                    }
                }
                repaintNeeded = true;
                hudDirty = true;
            }

            /*
             * Count active targets...
             */
            int activeCount = 0;
            // challengeCount counts targets active before their update and activeCount those still
            // active after it; targetState keeps the state of the last target active before its
            // update.
            int challengeCount = 0;
            int targetState = 0;
            for (int i = 0; i < activeTargets; i++) {
                /*
                 * If a challenge level is running, determine target status
                 * so that we know when to finish the round.
                 */
                if ((gameType == 2)) {
                    // Mode 2 only: this records which targets were live before the update.
                    if (targets[i].isActive()) {
                        challengeCount++;
                        targetState=targets[i].state;
                    }
                }

                /*
                 * Update the target
                 */
                if (targets[i].update()) {
                    repaintNeeded = true;
                    // A target that comes back from update with its flashing flag set costs a
                    // strike through penalize, and the flag is cleared so it counts once.
                    if (targets[i].flashing){
                        targets[i].flashing=false;
                        penalize();
                    }
                }
                if (targets[i].isActive()) {
                    activeCount++;
                }
            }

            /*
             * If targets are finished, check if game/level is over
             * Otherwise spawn if time has expired, and a target
             * is not already spawned
             */
            if (gameType == 2) {
                // In mode 2, when the last live target stops, a state above 3 or at most 0 leads
                // to a new spawn and any other state ends the round. The flagged flag makes the
                // first spawn of a level happen only once.
                if (challengeCount > 0 && activeCount == 0) {
                    if (targetState > 3 || targetState <= 0) {
                        spawnTarget();
                        repaintNeeded = true;
                    } else {
                        finishRound();
                    }
                }
                else {
                    if (!flagged) {
                        spawnTarget();
                        repaintNeeded = true;
                        flagged = true;
                    }
                }
            } else if ((now > nextSpawnTime)) {
                // Modes 0 and 1 spawn only while a slot is free and the cooldown from resetRound
                // has run out.
                if ((activeCount < activeTargets) && spawnCooldown <= 0) {
                    if (spawnTarget()) {
                        repaintNeeded = true;
                    }
                }
                // >>> 1 clears the sign bit so the remainder is not negative; the delay is then
                // clamped to at least 50 ms. Example: a spawnInterval of 800 gives a delay from 50
                // to 799 ms.
                int delay = (random.nextInt() >>> 1) % spawnInterval;
                if (delay < 50) {
                    delay = 50;
                }
                nextSpawnTime = now + delay;
            }


            if (repaintNeeded == true) {
                repaint();
                repaintNeeded = false;
            }
            return;
        } catch (Exception exception) {
        }

    }

    /**
     * Picks a sprite by weight and a column allowed by its mask, and fills slot row * 3 + column
     * only if that slot is free. It returns false when that slot is busy. A totalWeight of zero
     * throws ArithmeticException.
     */
    private boolean spawnTarget() {
        boolean spawnedOne = false;
        // pick a sprite type at random, weighted by the level data
        int roll = (random.nextInt() >>> 1) % totalWeight;
        int i = 0;
        int spriteIndex = spriteCount - 1;
        // Weight ranges are walked from the last sprite down, and sprite 0 takes whatever is left.
        // Example: weights 5, 3 and 2 with roll 7: sprite 2 covers 0..1, sprite 1 covers 2..4, so
        // the loop falls through to sprite 0.
        while (spriteIndex > 0) {
            short weight = levelData[dataOffset + spriteIndex * 35 + 8];
            if (i <= roll && i + weight > roll) {
                break;
            }
            i += weight;
            --spriteIndex;
        }

        short row = levelData[dataOffset + spriteIndex * 35 + 9];
        short columnMask = levelData[dataOffset + spriteIndex * 35 + 10];
        // pick one of the columns allowed for this sprite
        int column;
        // Columns are drawn again until one whose bit is set in the mask is found. The mask must
        // have at least one of bits 0 to 2 set, or this loop never ends.
        do {
            column = (random.nextInt() >>> 1) % 3;
        } while ((1 << column & columnMask) >> column == 0);

        // The slot index matches the key mapping in handleKey, so the key for a target is row * 3
        // + column + 1.
        int slot = row * 3 + column;
        if (!targets[slot].isActive()) {
            targets[slot].setSlot(spriteIndex, streak, targetImages);
            if (targets[slot].innocent == false)
                ++spawned;
            spawnedOne = true;
        }

        return spawnedOne;
    }

    /**
     * Draws the screen for the current state; the results screen and the command labels are drawn
     * in full each time. In STATE_RUNNING only the parts flagged dirty are redrawn before the
     * targets, and any exception ends the paint silently.
     */
    public void paint(Graphics g) {
        if (font == null)
            font = Font.getFont(64, 0, 0);
        g.setFont(font);

        //purposely trap any painting problems.
        try {
            // Font.getFont(64, 0, 0) above asks for a proportional, plain, medium font; anchor 20
            // below is TOP|LEFT and 17 is TOP|HCENTER.
            if (state == STATE_INTRO) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
            }

            // The results lines are centred at x 88 and spaced 30 px apart; the Target line is
            // left out in mode 2.
            if (state == STATE_INTRO_FINISHED) {
                drawText(g);
            } else if (state == STATE_LEVEL_FINISHED) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0);
                int x =88, y = 15;
                String[] msgParams = new String[1];
                msgParams[0] = new StringBuffer().append("").append(score).toString();
                g.drawString(KujuMidlet.format("Score: {0}", msgParams), x, y, 17);
                y += 30;
                // Mode 2 shows the seconds used, timeLimit - timeLeft. With a limit of 60 and
                // timeLeft at -5, that is 65.
                if (gameType != 2) {
                    msgParams[0] = new StringBuffer().append("").append(hitTarget).toString();
                    g.drawString(KujuMidlet.format("Target: {0}", msgParams), x, y, 17);
                    y += 30;
                }
                String[] msgParams2 = new String[2];
                msgParams2[0] = new StringBuffer().append("").append(hits).toString();
                msgParams2[1] = new StringBuffer().append("").append(spawned).toString();
                g.drawString(KujuMidlet.format("Hits: {0}/{1}", msgParams2), x, y, 17);
                y += 30;

                if (gameType == 2) {
                    msgParams[0] = new StringBuffer().append("").append(this.timeLimit - this.timeLeft).toString();
                    g.drawString(KujuMidlet.format("Seconds: {0}", msgParams), x, y, 17);
                } else {
                    msgParams[0] = new StringBuffer().append("").append(getAccuracy()).toString();
                    g.drawString(KujuMidlet.format("Accuracy: {0}%", msgParams), x, y, 17);
                }
                y += 30;
                // finishRound has already moved a completed game back to level 1, so "GAME
                // COMPLETED" shows when the last level is passed.
                if (isObjectiveMet()) {
                    if (level == 1) {
                        g.drawString("GAME COMPLETED", x, y, 17);
                    } else {
                        g.drawString("SUCCESS", x, y, 17);
                    }
                } else {
                    g.drawString("GAME OVER", x, y, 17);
                }
            } else if (state == STATE_RUNNING) {
                if (hudDirty) {
                    // The splash is drawn clipped to the top 60 px, then the clip is reset to the
                    // full screen so later drawing is not cut.
                    if (splashPending) {
                        g.setColor(10027008);
                        g.fillRect(0, 0, 176, 208);
                        splashPending = false;
                        g.setClip(0, 0, 176, 60);
                        g.drawImage(splashImage, -1, -42, 20);
                        // restore clip
                        g.setClip(0, 0, 176, 208);
                    }

                    if (gameType != 2) {
                        // hud bg
                        g.drawImage(hudImage, 0, 182, 20);

                        // hud icons, letters, numbers
                        int iconX = 20;
                        int iconY = 188;
                        // Life icons are drawn 15 px apart from x 20; score digits are glyph
                        // frames 7 px apart from x 116.
                        for (int n = 0; n < livesLeft; n++) {
                            g.drawImage(iconImage, iconX, iconY, 20);
                            iconX += 15;
                        }
                        for (int n = 0; n < scoreDigits.length; n++) {
                            glyphs.drawFrame(scoreDigits[n], g, 116 + n * 7, 190);
                        }
                        // Time is drawn as two digit frames: timeLeft 47 gives tens 4 and ones 7.
                        int tens = timeLeft / 10;
                        glyphs.drawFrame(tens, g, 2, 190);
                        glyphs.drawFrame(this.timeLeft - tens * 10, g, 9, 190);
                    }
                    else {
                        // fill the hud area
                        g.setColor(10027008);
                        g.fillRect(0, 182, 176, 26);
                    }
                    hudDirty = false;
                }
                // The background is drawn only when flagged, so the targets paint over the last
                // frame. The hit flash below sets topDirty so the flash is cleared on the next
                // paint.
                if (topDirty) {
                    // background
                    g.drawImage(background, 28, 62, 20);
                    topDirty = false;
                }

                // draw targets...
                int sx = g.getClipX();
                // The clip is saved because target drawing may change it.
                int sy = g.getClipY();
                int sw = g.getClipWidth();
                int sh = g.getClipHeight();

                // loop through
                for (int i = 0; i < activeTargets; i++) {
                    targets[i].draw(g, targetImages);
                }

                // restore clip
                g.setClip(sx, sy, sw, sh);

                // While '#' is held, the cover image is tiled 5×5 over the play area. With an
                // image 8 px wide, half is 4 and the tiles sit at x 32, 48, 64 and so on.
                if (holdPause) {
                    int half = coverImage.getWidth() >> 1;
                    int col = 0;
                    while (col < 5) {
                        int row = 0;
                        while (row < 5) {
                            g.drawImage(coverImage, 28 + col * (half << 2) + half, 62 + row * (half << 2) + half, 20);
                            ++row;
                        }
                        ++col;
                    }
                }

                if (flashTimer > 0) {
                    g.drawImage(hitImage, 68, 102, 20);
                    topDirty = true;
                }
            }

            // Draw command buttons
            if (state != STATE_RUNNING) {
                // Commands are drawn from the newest; EXIT-type labels are placed 5 px from the
                // right edge and the others 5 px from the left, both at y 181.
                for (int idx = commands.size() - 1; idx >= 0; idx--) {
                    Command cmd = (Command) commands.elementAt(idx);
                    String label = cmd.getLabel();
                    if (cmd.getCommandType() == 7) {
                        g.drawString(cmd.getLabel(), 176 - font.stringWidth(label) - (2 + 3), 181, 20);
                    } else {
                        g.drawString(label, 2 + 3, 181, 20);
                    }
                }
            }
        } catch (Exception ist) {
        }

    }

    /**
     * Draws the three text blocks, moved up 2 px per animTicks step from y 170 so the intro text
     * scrolls. The clip keeps the text above the command labels at y 181.
     */
    public void drawText(Graphics g) {
        if (!textReady) {
            return;
        }
        if (font == null) {
            font = Font.getFont(64, 0, 0);
        }
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.setClip(0, 0, 176, 170);
        int x = 2;
        int y = 170 - animTicks * 2;
        int lineHeight = font.getHeight();
        if (wrappedText != null) {
            for (int block = 0; block < wrappedText.length; block++) {
                char[][] lines = wrappedText[block];
                if (lines != null) {
                    for (char[] line : lines) {
                        // A null line marks the unused rows of a block; drawing also stops once a
                        // line would start below the visible band.
                        if (line == null || y > lineHeight + 170) {
                            break;
                        }
                        g.drawChars(line, 0, line.length, x, y, 20);
                        y += lineHeight + 1;
                    }
                }
                y += 5;
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Wraps text into lines under 174 px: it grows a chunk 5 chars at a time, then shrinks it back
     * to a space or an inner hyphen. A word with no break point is cut and ends with a hyphen. The
     * result is stored in block slot of wrappedText.
     */
    public void wrapText(String text, int slot) {
        // splits the text into lines that fit the screen width, breaking at spaces or hyphens

        int position = 0;
        int length = text.length();
        int count = 5;
        int maxWidth = 174;
        if (font == null) {
            font = Font.getFont(64, 0, 0);
        }
        char[] c = text.toCharArray();
        // The line array is sized from the full text width: text 500 px wide gives 3 + 500 / 174 =
        // 5 rows.
        char[][] lines = new char[3 + (font.charsWidth(c, 0, length) / maxWidth)][];
        int lineCount = 0;
        while (position < length) {
            if (count + position > length) {
                count = length - position;
            }

            // The chunk grows in steps of 5 while it fits; if it passes the end of the text, it is
            // cut to the rest of the text and growth stops.
            while (font.charsWidth(c, position, count) < maxWidth) {
                count += 5;
                if (count + position <= length) {
                    continue;
                }
                count = length - position;
                break;
            }
            boolean hyphenBreak = false, forcedHyphen = false;
            // Each pass looks backward for a space, which cuts before it, or a hyphen that is not
            // the chunk's last char, which cuts after it. count becomes -1 only when no break
            // point is found.
            while (font.charsWidth(c, position, count) >= maxWidth) {
                for (int k = position + count - 1; k > position; k--) {
                    if (c[k] == ' ') {
                        count = k - position;
                        break;
                    }
                    if ((c[k] == '-') && (k != position + count - 1)) {
                        count = k - position + 1;
                        hyphenBreak = true;
                        break;
                    }
                    count = -1;
                }
                // A cut that was found is tested again, since the shorter chunk may still be too
                // wide.
                if (count != -1) {
                    continue;
                }
                // no break point found: cut the word and add a hyphen
                count = length - position;
                // Without a break point, the longest prefix that leaves room for a '-' is kept,
                // and its last char is later overwritten by the hyphen.
                if (font.charsWidth(c, position, count) >= maxWidth) {
                    for (int i = count - 1; i > 0; i--) {
                        if (font.charsWidth(c, position, i) < maxWidth - font.charWidth('-'))
                        {
                            count = i + 1;
                            forcedHyphen = true;
                            break;
                        }
                    }
                }
                break;
            }
            // A short final chunk skips the shrink loop and keeps its full length.
            lines[lineCount] = new char[count];

            System.arraycopy(c, position, lines[lineCount], 0, count);
            if (forcedHyphen) {
                lines[lineCount][(count - 1)] = '-';
            }
            // The next line starts after the kept hyphen, at the char the forced hyphen replaced,
            // or one past the break space.
            if (hyphenBreak) {
                position += count;
            } else if (forcedHyphen) {
                position += count - 1;
            } else {
                position += (count + 1);
            }
            count = 5;
            lineCount++;
        }

        wrappedText[slot] = lines;
    }

    /**
     * Returns correct hits as a whole percent of shots, capped at 100, and 0 when no shot was
     * fired.
     */
    public int getAccuracy() {
        if (shotsFired == 0)
            return 0;
        // 16-bit fixed point keeps the fraction through the integer divide: 3 of 4 gives 196608 /
        // 4 = 49152, times 100 is 4915200, and >> 16 gives 75.
        int percent = (correctHits << 16) / shotsFired * 100 >> 16;
        if (percent > 100) {
            percent = 100;
        }
        return percent;
    }

    public void addCommand(Command cmd) {
        commands.addElement(cmd);
    }

    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
    }

    /**
     * Stops the tick timer, shows the results screen, and offers commands by outcome. A win moves
     * level on; a loss spends a retry. The score is submitted when the game is won outright or
     * lost.
     */
    public void finishRound() {
        stopTimer();
        state = STATE_LEVEL_FINISHED;
        clearCommands();
        frozen = true;
        this.stopTimer();
        if (this.isObjectiveMet()) {
            midlet.playSound(1);
            level++;
            // Passing maxLevel wraps level to 1, so Restart and the results screen both treat this
            // as a completed game.
            if (level > maxLevel) {
                level = 1;
                addCommand(restartCommand);
                addCommand(exitCommand);
                midlet.submitScore(gameType, score);
            } else {
                addCommand(okCommand);
                addCommand(exitCommand);
            }
        } else {
            midlet.playSound(2);
            // Retry is offered only above level 1 with retries left; otherwise Restart restarts
            // from level 1.
            retries--;
            if ((level > 1) && (retries > 0)) {
                addCommand(retryCommand);
            } else {
                addCommand(restartCommand);
            }
            addCommand(exitCommand);
            midlet.submitScore(gameType, score);
        }
        repaint();
        this.serviceRepaints();
    }

    /**
     * Each penalty costs one of 4 strikes and starts a 3-tick hit flash; the fourth costs a life.
     * Nothing happens while '#' is held.
     */
    void penalize() {
        if (!holdPause) {
            strikes--;
            midlet.playSound(5);
            if (strikes <= 0) {
                loseLife();
            }
            flashTimer = 3;
        }
    }

    /**
     * A life restores 4 strikes; losing the last one ends the round, which isObjectiveMet marks as
     * failed unless in mode 2 or the hit target was already reached.
     */
    void loseLife() {
        livesLeft--;
        strikes = 4;
        if (livesLeft <= 0) {
            this.finishRound();
            repaintNeeded = true;
            hudDirty = true;
            repaint();
        }
    }

    /**
     * Forces every part of the screen to redraw, paints at once, and then starts the tick timer so
     * run drives the next state.
     */
    void beginPlay() {
        // force hud redraw
        repaintNeeded = true;
        hudDirty = true;
        topDirty = true;
        splashPending = true;
        frozen = false;

        // paint + show immediately
        repaint();
        // serviceRepaints makes the full paint finish before the first tick can change state.
        this.serviceRepaints();

        // 'start' game engine timer
        this.startTimer();
    }

    /**
     * Clears the midlet's ignoreHide flag; does nothing if a timer already exists, so repeated
     * calls do not start a second task.
     */
    public synchronized void startTimer() {
        midlet.ignoreHide = false;

        if (timer != null)
            return;

        this.timer = new com.bradetro.j2me.timer.RepeatTask(this, 50);
    }

    /**
     * Stops and drops the timer; does nothing when there is none, so calling it twice is harmless.
     */
    public synchronized void stopTimer() {
        if (timer == null)
            return;

        timer.stop();
        timer = null;

    }

    void onTimeout() {
        this.finishRound();
    }

    /**
     * When the midlet has set ignoreHide, one hide is skipped and the flag cleared; otherwise the
     * whole screen is marked for repaint, '#' hold is released and the midlet pauses the game.
     */
    protected void hideNotify() {
        if (midlet.ignoreHide) {
            midlet.ignoreHide = false;
            return;
        }
        // force total hud redraw
        repaintNeeded = true;
        hudDirty = true;
        topDirty = true;
        splashPending = true;
        holdPause = false;
        midlet.pauseGame(false);
    }

    protected void showNotify() {
    }

    /**
     * Removes each of the seven known commands so that a later add leaves just the commands for
     * the new screen.
     */
    void clearCommands() {
        //Removing all the commands from screen
        removeCommand(exitCommand);
        removeCommand(playCommand);
        removeCommand(okCommand);
        removeCommand(retryCommand);
        removeCommand(restartCommand);
        removeCommand(blankCommand);
        removeCommand(pauseCommand);
    }

    /**
     * The second resetRound here picks up the timeLimit just loaded and restarts the one-second
     * tick from now.
     */
    private void startGame() {
        clearText();
        state = STATE_RUNNING;
        resetRound();
        //Removing "PLAY" menu command once the Game Engine started
        clearCommands();
        //Adding "PAUSE" menu command
        addCommand(pauseCommand);
        beginPlay();
    }

    /**
     * Handles commands from this canvas. A command it does not act on here, or one from another
     * Displayable, is passed on to the listener set through setCommandListener.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == this) {
            //enable play game command and starts the game when the tutorial finishes.
            if ((c == playCommand) && ((state == STATE_INTRO) || (state == STATE_INTRO_FINISHED))) {
                startGame();
                return;
            }

            // Exit stops both this canvas's timer and the midlet's, and leaves the canvas in
            // STATE_QUIT.
            if (c == exitCommand) {
                stopTimer();
                clearCommands();
                state = STATE_QUIT;
                midlet.stopTimer();
                return;
            }

            // OK goes to the next level without startLevel, so score, lives and strikes carry
            // over; level was already moved on by finishRound.
            if (c == okCommand) {
                if (state == STATE_GAME_OVER) {
                }
                // clear buttons.
                clearCommands();
                // raise new state
                state = STATE_INTRO;
                beginPlay();
                return;
            }

            // Retry restarts the same level through startLevel, which resets score and lives but
            // keeps the retries count.
            if (c == retryCommand) {
                clearCommands();
                this.startLevel(level);
                beginPlay();
                return;
            }

            if (c == restartCommand) {
                clearCommands();
                this.startLevel(1);
                beginPlay();
                return;
            }

            // Pause marks everything for repaint so the screen is redrawn in full on return, then
            // hands over to the midlet.
            if (c == pauseCommand) {
                repaintNeeded = true;
                hudDirty = true;
                topDirty = true;
                splashPending = true;
                midlet.pauseGame(false);
                return;
            }
        }
        if (commandListener == null) {
            return;
        }

        commandListener.commandAction(c, d);
    }

    /**
     * Repeats count as new presses, so a held digit key keeps firing shots.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public void keyPressed(int key) {
        handleKey(key);
    }

    /**
     * Digit keys shoot while running and '#' holds the game; keys -7 and -6 trigger the newest
     * EXIT-type command or the newest other command, matching where paint draws their labels.
     */
    void handleKey(int keyCode) {
        if (state == STATE_RUNNING) {
            // ASCII '1'..'9' (49..57) become target indices 0..8. Every press counts as a shot for
            // getAccuracy, whether it hits or not.
            if ((keyCode >= 49) && (keyCode <= 57) && !holdPause) {
                keyCode -= 49;
                spareCount--;
                hudDirty = true;
                shotsFired++;
                // Only a hit on a non-innocent target counts toward accuracy; health at or below 0
                // means the target was taken down.
                if (targets[keyCode].takeHit()) {
                    if (!targets[keyCode].innocent) {
                        correctHits++;
                    }
                    if (targets[keyCode].health <= 0) {
                        // an innocent was taken down
                        if (targets[keyCode].innocent) {
                            loseLife();
                            midlet.playSound(4);
                        }
                        else {
                            addScore(targets[keyCode].getPoints());
                            // Mode 2 raises streak on every fifth correct hit, so for example hits
                            // 5 and 10 each add one.
                            if ((gameType == 2) && ((correctHits % 5) == 0)) {
                                streak++;
                            }
                        }
                    }
                } else if (gameType == 2) {
                    // A miss in mode 2 ends the challenge at once.
                    finishRound();
                    return;
                }

            } else if (keyCode == 35) {
                // '#' (35) holds the game: shots and penalties are ignored and the cover is drawn
                // until keyReleased clears it.
                holdPause = true;
                hudDirty = true;
            }

        }

        // Commands are searched from the newest, so the latest added command of the right kind is
        // the one run.
        if (keyCode == -7) {
            for (int idx = commands.size() - 1; idx >= 0; idx--) {
                Command cmd = (Command) commands.elementAt(idx);
                if (cmd.getCommandType() == 7) {
                    commandAction(cmd, this);
                    return;
                }
            }

            return;
        }
        if (keyCode == -6) {
            for (int idx = commands.size() - 1; idx >= 0; idx--) {
                Command cmd = (Command) commands.elementAt(idx);
                if (cmd.getCommandType() != 7) {
                    commandAction(cmd, this);
                    return;
                }
            }

            return;
        }
    }

    /**
     * Releasing '#' ends the hold and forces the background to be redrawn over the cover tiles.
     */
    public void keyReleased(int keyCode) {
        if (keyCode == 35) {
            holdPause = false;
            topDirty = true;
        }
    }

    // a scoring hit (good enemy)
    void addScore(int someValue) {
        // Only positive points count as hits toward hitTarget. The digit split below turns score
        // 12345 into 0, 0, 1, 2, 3, 4, 5.
        if (someValue > 0) {
            hits++;
        }
        score += someValue;

        // split the score into its seven decimal digits
        int remaining = score;
        int divisor = 1000000;
        for (int i = 0; i < 7; i++) {
            scoreDigits[i] = remaining / divisor;
            remaining -= scoreDigits[i] * divisor;
            divisor /= 10;
        }

        repaintNeeded = true;
        hudDirty = true;
        // Reaching hitTarget ends modes 0 and 1 at once; mode 2 continues.
        if (hits >= hitTarget && gameType != 2) {
            finishRound();
        }
    }


    /*
     * Loads the level data tables of the three game modes.
     */
    private void loadLevelData() {
        // Each mode file holds a short count N, one byte that is skipped, and then N big-endian
        // shorts. An exception stops loading silently and leaves later modes without data.
        try {
            levels = new short[3][];
            for (int i = 0; i < 3; i++) {
                // Files are named leveldata.dat0 to leveldata.dat2 under /res/metadata, one for
                // each game mode.
                InputStream fileStream = this.getClass().getResourceAsStream("/res/metadata/" + "leveldata.dat" + i);
                DataInputStream dis = new DataInputStream(fileStream);
                int dataLength = dis.readShort();
                dis.readByte();
                levelData = new short[dataLength];
                byte[] levelDataTmp = new byte[dataLength << 1];
                dis.readFully(levelDataTmp, 0, dataLength << 1);
                dis.close();
                dis = null;
                fileStream = null;
                System.gc();

                // The bytes are read in one block and the stream is closed before they are
                // decoded, so the resource stream is not open while the table is built.
                ByteArrayInputStream bais = new ByteArrayInputStream(levelDataTmp);
                DataInputStream dis2 = new DataInputStream(bais);
                int offset = 0;
                for (int j = 0; j < dataLength; j++) {
                    levelData[j] = dis2.readShort();
                }
                levels[i] = levelData;

                dis2.close();
                dis2 = null;
                bais = null;
                levelDataTmp = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * && binds before ||, so mode 2 always counts as met, while other modes need hitTarget reached
     * without running out of time.
     */
    public boolean isObjectiveMet() {
        return (timeLeft >= 0) && (hits >= hitTarget) || (gameType == 2);
    }

    /**
     * Moves the next one-second tick later by ms, which holds the countdown for that long.
     */
    public void addTime(long ms) {
        deadline += ms;
    }
}
