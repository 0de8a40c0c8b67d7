/*
 * Runs one level of the skate game on a fixed 176 by 208 canvas. startGameLoop hands this Runnable
 * to a PeriodicTask with an argument of 50. Each run advances the timer, the skater, the crash and
 * recovery counters, scrolling, jump gravity and collisions, then forces a repaint. paint draws
 * the level intro while the static phase counts from 0 to 40, then the play field and HUD. Once
 * gameOver is set, paint hands over to drawResultScreen, which keeps counting phase until it calls
 * the midlet's nextLevel. Tuning values are read from fixed indices of the loader's byte array,
 * and key input only acts while phase is exactly 40.
 */
package com.bradetro.j2me.avril;

import com.bradetro.j2me.graphics.ScrollingBackground;
import com.bradetro.j2me.graphics.SpriteSheet;
import com.bradetro.j2me.graphics.TileMap;
import com.bradetro.j2me.resource.ResourceLoader;
import com.bradetro.j2me.skatetrix.GameMidlet;
import com.bradetro.j2me.skatetrix.PeriodicTask;
import com.bradetro.j2me.skatetrix.SoundCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ---------------------------------------------------------------------------
// Skate game screen
// ---------------------------------------------------------------------------
public class GameScreen extends SoundCanvas implements Runnable {

    //-----------------------------------------------------------------------
    // Layout constants
    //-----------------------------------------------------------------------
    final static int marginPad = 4;
    /**
     * Padding added to the measured text width and to the font height when a label image is sized.
     */
    final static int borderSize = 8;

    public final static int STATE_SECOND = 11;
    public final static byte STATE_NONE = 0;
    public final static int STATE_FIRST = 10;

    //-----------------------------------------------------------------------
    // Screen size and label cache
    //-----------------------------------------------------------------------
    protected int screenWidth = 0;
    protected int screenHeight = 0;

    /**
     * Two-slot label cache: labelTexts[id] is the text last rendered into labelImages[id], so
     * getLabel only builds a new image when the text for that slot changes.
     */
    protected String labelTexts[];
    protected Image labelImages[];

    //-----------------------------------------------------------------------
    // Game state
    //-----------------------------------------------------------------------
    private PeriodicTask gameLoop = null;

    private TileMap tileMap;
    public Skater skater;

    private ScrollingBackground background;
    private SpriteSheet tileImages;

    private SpriteSheet overlayImages;
    private int animState;
    private LevelData levels;

    private int startX;
    private int startY;
    /**
     * When set, the next paint fills the whole screen black once and clears the flag;
     * resetLevelState and the end of the intro set it.
     */
    boolean needsClear;

    /**
     * Frame counters for a jump: airTimer paces gravity steps against loader data entry 64, and
     * trickTimer paces jumpStartPose steps against entry 65.
     */
    private int airTimer;
    private int trickTimer;
    /**
     * crashTimer counts frames spent fallen and recoverTimer counts frames after getting up;
     * collisions are not checked while either is running.
     */
    private int crashTimer;
    private boolean recovering;
    private int recoverTimer;
    /**
     * Per-frame scroll pacing: the A pair drives the tile map and the B pair the scenery, and each
     * counter scrolls once it passes its step.
     */
    private int scrollStepA;
    private int scrollCounterA;
    private int scrollStepB;
    private int scrollCounterB;
    private boolean unlockedNext;
    private boolean fallen;
    private boolean jumpRequested;
    /**
     * Static frame counter shared by paint, run, keyPressed and drawResultScreen. paint raises it
     * from 0 to 40 during the intro, it stays at 40 during play, and drawResultScreen raises it
     * from 40 after game over.
     */
    public static int phase;
    protected int spareCounter;

    private int levelIndex;

    /**
     * Points above the level threshold needed for "Gnarly" rather than "Radical".
     */
    private int gnarlyMargin = 500;
    /**
     * Last whole second for which a countdown sound was played, so each warning sound plays only
     * once per second value.
     */
    private int lastWarning;

    private int fontHeight;

    public AvrilMidlet midlet;
    private ResourceLoader loader;

    private Font font;

    private boolean resultShown;

    /**
     * paint shows the game only when this is -1; any other value draws overlay frame fadeStep over
     * black, when overlayImages is set, and returns.
     */
    public int fadeStep;
    boolean countdown;                // true = count down, false = up
    /**
     * Timer value in milliseconds, written by resetTimer and updateTimer and read by drawTime and
     * the end-of-level check.
     */
    public long timeRemaining;

    // Timer display parameters
    boolean showTenths;
    /**
     * startMillis is when resetTimer last ran; updateTimer adds the time since then to timeOffset,
     * or subtracts it.
     */
    long timeOffset;
    long startMillis;
    SpriteSheet digitImages;
    /**
     * gameOver is set once the level ends and switches paint to the result screen; goalReached
     * makes sound 6 play only the first time the score reaches the threshold.
     */
    private boolean gameOver;
    private boolean goalReached;

    /**
     * The screen size is fixed, and the loader must exist before the images are made, since their
     * sizing values come from its data. If an image fails to load, the exception is swallowed and
     * that field stays null.
     */
    public GameScreen(AvrilMidlet parent) {
        midlet = parent;
        levels = midlet.levelSet;

        screenWidth = 176;
        screenHeight = 208;

        update();
        loader = new ResourceLoader("/res/metadata_7650.dat");

        //---------------------------------------------------------------
        // Initialize game state
        //---------------------------------------------------------------
        tileMap = null;
        phase = 0;

        try {
            background = new ScrollingBackground(
                Image.createImage("/res/bg.png"),
                loader.data[1],
                false);
            tileImages = new SpriteSheet(
                Image.createImage("/res/tiles.png"),
                1,
                loader.data[74],
                false);
        } catch (Exception e) { }

        // loadLevelData creates the skater, so it must run before resetLevelState, which calls
        // skater.initialize.
        loadLevelData();
        resetLevelState();
    }

    /**
     * Puts every per-level counter and flag back to its start and sets phase to 0 so the intro
     * plays again. It also replaces the label cache, so the next labels are rebuilt with the
     * current font. Called from the constructor and from changeLevel.
     */
    private void resetLevelState() {
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        labelImages = new Image[2];
        labelTexts = new String[2];

        startX = loader.data[7];
        startY = loader.data[7];
        airTimer = 0;
        scrollCounterA = 0;
        scrollCounterB = 0;
        trickTimer = 0;
        crashTimer = 0;
        gameOver = false;
        recovering = false;
        recoverTimer = 0;
        needsClear = true;
        phase = 0;
        unlockedNext = false;
        resultShown = false;
        goalReached = false;
        skater.initialize();
    }

    //-----------------------------------------------------------------------
    // Background Loop Control
    //-----------------------------------------------------------------------
    public synchronized void startGameLoop() {
        // The hide flag is cleared even when a loop is already running; a second call then returns
        // without making another task.
        midlet.ignoreHide = false;
        if (gameLoop != null) return;
        gameLoop = new PeriodicTask(this, 50);
    }

    public synchronized void stopGameLoop() {
        // Nulling the task lets a later startGameLoop create a fresh one.
        if (gameLoop == null) return;
        gameLoop.stop();
        gameLoop = null;
    }

    protected void hideNotify() {
        // ignoreHide lets exactly one hide pass without pausing; the flag is consumed here.
        if (midlet.ignoreHide) midlet.ignoreHide = false;
        else midlet.pauseGame(false);
    }

    protected void showNotify() { }

    private void clearScreen(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    //-----------------------------------------------------------------------
    protected Image buildLabelImage(String text) {
        // Renders text in a black rounded box on a new mutable image, which MIDP fills white at
        // creation. Text too wide for the screen once padded is split into two lines near the
        // middle. For a 20-character string the search checks characters 10 and 10, then 11 and 9,
        // then 12 and 8, moving outward and taking the first space, which is dropped. With no
        // space, the text is cut at length / 2 and nothing is dropped.
        int stringWidth = font.stringWidth(text);
        int labelWidth = stringWidth + borderSize;

        int labelHeight = fontHeight + borderSize;

        String line2 = null;
        String line1 = null;
        boolean singleLine = labelWidth <= screenWidth;

        if (!singleLine) {
            int textLen = text.length();
            boolean spaceAsSep = true;
            int sepIndex = -1;

            for (int i = (textLen + 1) / 2; i < textLen; i++) {
                if (text.charAt(i) == ' ') {
                    sepIndex = i;
                    break;
                }
                if (text.charAt(textLen - i) == ' ') {
                    sepIndex = textLen - i;
                    break;
                }
            }
            if (sepIndex == -1) {
                sepIndex = textLen / 2;
                spaceAsSep = false;
            }

            line1 = text.substring(0, sepIndex);
            line2 = text.substring(spaceAsSep ? sepIndex + 1 : sepIndex);
            labelWidth = Math.max(font.stringWidth(line1) + borderSize,
                                  font.stringWidth(line2) + borderSize);
            // Two lines take twice the font height plus 12 rows of padding; line1 is drawn at
            // marginPad and line2 just below the middle.
            labelHeight = 2 * fontHeight + 12;
        }

        // Round the width up to a multiple of 4.
        labelWidth = (labelWidth + 3) & ~3;

        // The width was rounded up above, so 45 becomes 48 and 44 stays 44.
        Image img = Image.createImage(labelWidth, labelHeight);
        Graphics g = img.getGraphics();

        g.setFont(font);
        g.setColor(0x000000);
        g.drawRoundRect(0, 0, labelWidth - 1, labelHeight - 1,
                        marginPad, marginPad);
        int textX = labelWidth / 2;
        if (singleLine) {
            // A single-line label is fontHeight + 8 rows high, so this top edge works out to about
            // 4 rows, which centres the text vertically.
            int textY = labelHeight / 2 - fontHeight / 2;
            g.drawString(text, textX, textY, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(line1, textX, marginPad, Graphics.TOP | Graphics.HCENTER);
            g.drawString(line2, textX, labelHeight / 2 + 2, Graphics.TOP | Graphics.HCENTER);
        }

        return img;
    }

    //-----------------------------------------------------------------------
    protected Image getLabel(int id, String newString) {
        // A slot starts with null text, so the first call for each id always builds an image;
        // passing the same text again returns the cached image.
        if (!newString.equals(labelTexts[id])) {
            labelTexts[id] = newString;
            labelImages[id] = buildLabelImage(newString);
        }
        return labelImages[id];
    }

    /**
     * Copies two blocks out of the loader data. The tile block starts at index 73 and takes
     * data[73] * data[74] + 2 bytes, so it includes those two size bytes; with sizes 4 and 3 it is
     * 14 bytes and the next block starts at 87. That block begins with its count byte. Its length
     * is a header of data[offset + 1] + 2 * count + 2 bytes, then one record-count byte and 3
     * bytes per record.
     */
    private void loadLevelData() {
        int tileDataLength = loader.data[73] * loader.data[74] + 2;
        int offset = 73;
        byte[] tileData = new byte[tileDataLength];
        for (int i = 0; i < tileDataLength; i++)
            tileData[i] = loader.data[offset++];

        byte blockCount = loader.data[offset];
        int headerLength = loader.data[offset + 1] + 2 * blockCount + 2;
        int blockDataLength = headerLength + (loader.data[offset + headerLength] * 3 + 1);
        byte[] blockData = new byte[blockDataLength];
        for (int i = 0; i < blockDataLength; i++)
            blockData[i] = loader.data[offset++];

        byte[][] vTiles = levels.loadTileMap(0);

        // The skater is built first because the tile map is given the skater's centre x as its
        // starting scroll position.
        skater = new Skater(loader.data[7], 0, loader);

        // bounds
        tileMap = new TileMap(
            0,
            loader.data[4] + 0,
            screenWidth,
            loader.data[3],
            tileImages,
            loader.data[5],
            vTiles,
            false,
            tileData,
            blockData,
            skater.xOffset + skater.getWidth() / 2);

        skater.loadScoring(vTiles);

        // Until the intro ends, the timer counts up from 0 without hundredths; paint restarts it
        // for the level at phase 40.
        loadDigitsAndStart(false, 0, false);
    }

    //-----------------------------------------------------------------------
    // Main game loop
    //-----------------------------------------------------------------------
    public void run() {
        // Each tick runs in a fixed order: timer, skater update and goal check, then either the
        // crash countdown or recovery, edge stop, scrolling, end check, collisions and jump
        // physics, and finally a blocking repaint.
        jumpRequested = false;

        // Time only advances once the intro has finished; on the result screen it still advances,
        // but drawResultScreen resets it every frame.
        if (phase >= 40) updateTimer();

        //-------------------------------------------------------------------
        // Update skater
        //-------------------------------------------------------------------
        skater.update();
        // The threshold is stored per level in the midlet; goalReached keeps the sound from
        // repeating on later ticks while the score stays above it.
        if (skater.score >= midlet.levelThresholds[levelIndex] && !goalReached) {
            goalReached = true;
            SoundCanvas.playSound(6);
        }

        //-------------------------------------------------------------------
        // Handle crash state
        //-------------------------------------------------------------------
        if (fallen) {
            // The crash lasts while crashTimer counts past data[66]. With a limit of 3 the counter
            // goes from 0 to 4 over four ticks, and the fifth tick resets the skater and starts
            // recovery.
            if (crashTimer > loader.data[66]) {
                crashTimer = 0;
                fallen = false;
                skater.reset();
                recovering = true;
                recoverTimer = 0;
            } else {
                ++crashTimer;
            }
        } else {
            //---------------------------------------------------------------
            // Handle recovery
            //---------------------------------------------------------------
            if (recovering) {
                // Recovery works the same way with data[67] and keeps collisions off until it
                // ends.
                if (recoverTimer > loader.data[67]) recovering = false;
                else ++recoverTimer;
            }

            //---------------------------------------------------------------
            // Edge detection
            //---------------------------------------------------------------
            int dist = tileMap.scrollX - (skater.xOffset + skater.getWidth() / 2);
            dist += skater.speed;

            if (dist < 0 || dist >= tileMap.pixelWidth - screenWidth)
                skater.speed = 0;

            //---------------------------------------------------------------
            // Background scrolling
            //---------------------------------------------------------------
            if (skater.speed != 0) {
                // The step shrinks as speed grows; the division applies only to 2 * |speed|. With
                // data[68] of 4 and speed 6 the step is 4 - 12 / 4 = 1, so the map scrolls 1 pixel
                // every second tick. At speed 10 it is -1, so the counter is always past it and
                // the map scrolls 2 pixels per tick after the first. The sign of speed picks the
                // direction.
                scrollStepA = loader.data[68] - 2 * Math.abs(skater.speed) / loader.data[68];
                scrollStepB = loader.data[69] - 2 * Math.abs(skater.speed) / loader.data[69];

                if (scrollCounterA > scrollStepA) {
                    if (skater.speed > 0)
                        tileMap.scroll(scrollCounterA - scrollStepA);
                    else
                        tileMap.scroll(-(scrollCounterA - scrollStepA));
                    scrollCounterA = 0;
                }
                ++scrollCounterA;

                // The scenery uses its own step from data[69], so it can scroll at a different
                // rate than the tile map.
                if (scrollCounterB > scrollStepB) {
                    if (skater.speed > 0)
                        background.scroll(scrollCounterB - scrollStepB);
                    else
                        background.scroll(-(scrollCounterB - scrollStepB));
                    scrollCounterB = 0;
                }
                ++scrollCounterB;
            }

            //---------------------------------------------------------------
            // End-of-level check
            //---------------------------------------------------------------
            if (tileMap.currentTile == 99 || (levels.unlocked && timeRemaining <= 0)) {
                // The level ends when tileMap.currentTile is 99 or, in timed mode, when the
                // countdown reaches 0. This block runs once and stops the skater, and paint shows
                // the result screen from then on.
                if (!gameOver) {
                    gameOver = true;
                    long played = timeRemaining;
                    if (levels.unlocked)
                        played = levels.getTimeLimit(levelIndex) - timeRemaining;
                    skater.speed = 0;
                }
            } else {
                if (!gameOver) {
                    // Collisions are skipped while fallen or still recovering, so the skater
                    // cannot be felled again straight after getting up.
                    if (!gameOver && !fallen && !recovering)
                        checkCollisions();
                    
                    if (jumpRequested && !skater.jumping)
                        skater.startJump(0, false);

                    // trickTimer raises jumpStartPose by one, up to 20, each time it passes data[65].
                    // Gravity works the same way: each time airTimer passes data[64], data[8] is
                    // taken off jumpPower and y moves by it, with a smaller y being higher.
                    if (skater.jumping) {
                        byte airLimitUp = loader.data[65];
                        if (trickTimer > airLimitUp) {
                            if (skater.jumpStartPose < 20)
                                ++skater.jumpStartPose;
                            trickTimer = 0;
                        }

                        byte airLimitDown = loader.data[64];
                        if (airTimer > airLimitDown) {
                            skater.jumpPower -= loader.data[8];
                            skater.yOffset -= skater.jumpPower;
                            
                            int landingY = tileMap.groundY + loader.data[4] + 0;
                            // The skater is clamped to the ground line but stays jumping while
                            // airborne (a flip) is set.
                            if (skater.yOffset >= landingY) {
                                skater.yOffset = landingY;
                                if (!skater.airborne)
                                    skater.jumping = false;
                            }
                            // airTimer is only reset after a gravity step, so with a limit of 2 a
                            // step comes every third tick.
                            airTimer = 0;
                        }

                        ++airTimer;
                        ++trickTimer;
                    } else {
                        // On the ground the skater follows the ground line. If the ground line has
                        // moved by more than data[5], a jump with zero power starts and gravity
                        // takes over.
                        int groundY = tileMap.groundY + loader.data[4] + 0;
                        int diff;
                        if ((diff = Math.abs(skater.yOffset - groundY)) > loader.data[5]) {
                            skater.jumping = true;
                            skater.jumpPower = 0;
                        } else {
                            // Within that range the skater snaps to the ground and the combo ends.
                            // The pose follows the tile: 3 and 15 give pose 5 facing right or 7
                            // facing left, 5 and 16 the reverse, and every other tile gives pose
                            // 0.
                            skater.yOffset = groundY;
                            skater.resetCombo();
                            switch (tileMap.currentTile) {
                                default:
                                case 10:
                                case 7:
                                case 12:
                                case 13:
                                case 14:
                                case 0:
                                case 1:
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                case 9:
                                case 11:
                                    skater.pose = 0;
                                    break;
                                case 3:
                                case 15:
                                    if (skater.facingRight)
                                        skater.pose = 5;
                                    else
                                        skater.pose = 7;
                                    break;
                                case 5:
                                case 16:
                                    if (skater.facingRight)
                                        skater.pose = 7;
                                    else
                                        skater.pose = 5;
                                    break;
                            }
                        }
                    }

                    // fallen comes from this tick's checkCollisions, so the crash starts on the
                    // same tick as the hit.
                    if (fallen)
                        skater.crash();
                }
            }
        }

        // serviceRepaints blocks until the pending paint has run, so paint's changes to phase and
        // gameOver land before the next tick.
        repaint(0, 0, 176, 208);
        serviceRepaints();
    }

    //-----------------------------------------------------------------------
    // Return to the menu
    //-----------------------------------------------------------------------
    private void quitGame() {
        // Leaves through the same pause call that hideNotify uses.
        midlet.pauseGame(false);
    }

    //-----------------------------------------------------------------------
    // Draw result screen (game over overlay)
    //-----------------------------------------------------------------------
    private void drawResultScreen(Graphics g) {
        // This is called every frame once gameOver is set, with phase counting frames from 40. Up
        // to 99 it shows the result message, from 100 to 159 the unlock message, and after that it
        // calls nextLevel. Without an unlock, phase jumps straight to 160.
        int valueX = 167;
        int valueY = 23;

        // Resetting every frame pins the timer to a countdown from 0, so the HUD shows zero time;
        // drawTime plays no warnings because gameOver is set.
        resetTimer(true, 0, true);
        drawTime(g, 3, 23);
        drawNumber(g, skater.score, valueX, valueY);

        if (phase < 100) {
            String msg = "Game Over";

            // The best score per level is kept in the midlet.
            if (skater.score > midlet.levelScores[levelIndex].score)
                midlet.levelScores[levelIndex].score = skater.score;

            // advancing is set only when the threshold was met and a later level exists.
            if (skater.score >= midlet.levelThresholds[levelIndex]
                && levelIndex < levels.levelCount - 1)
                midlet.advancing = true;
            else
                midlet.advancing = false;

            // Levels below 5 can unlock the entry three places on, so levelUnlocked and LEVEL_LABELS
            // must hold index levelIndex + 3.
            if (levelIndex < 5) {
                // With a threshold of 2000 and a margin of 500, a score of 2600 gives "Gnarly",
                // 2200 gives "Radical" and 1900 keeps "Game Over". unlockedNext is set only when
                // the entry three places on is not already 1.
                if (skater.score >= midlet.levelThresholds[levelIndex] + gnarlyMargin) {
                    msg = "Gnarly";
                    if (midlet.levelUnlocked[levelIndex + 3] != 1)
                        unlockedNext = true;
                } else if (skater.score >= midlet.levelThresholds[levelIndex]) {
                    msg = "Radical";
                    if (midlet.levelUnlocked[levelIndex + 3] != 1)
                        unlockedNext = true;
                }

                // resultShown makes the sound play once: sound 0 when something unlocks, 7 when
                // the entry three places on is still not 1, and none otherwise.
                if (!resultShown) {
                    resultShown = true;
                    if (unlockedNext)
                        playSound(0);
                    else if (midlet.levelUnlocked[levelIndex + 3] != 1)
                        playSound(7);
                }
            } else {
                // From index 5 on nothing unlocks. The final message is used when allLevelsCleared
                // holds; otherwise the same Gnarly and Radical scale applies, with sound 0 for a
                // pass and 7 for a miss, each played once.
                if (allLevelsCleared()) {
                    msg = "Sk8Trix complete! Awesome!";
                } else {
                    if (skater.score >= midlet.levelThresholds[levelIndex]) {
                        if (skater.score >= midlet.levelThresholds[levelIndex] + gnarlyMargin) {
                            msg = "Gnarly";
                        } else {
                            msg = "Radical";
                        }
                        if (!resultShown)
                            playSound(0);
                    } else {
                        if (!resultShown)
                            playSound(7);
                    }
                    resultShown = true;
                }
            }

            // Uses slot 0 of the label cache, so the image is only rebuilt when the message text
            // changes.
            Image img = getLabel(0, msg);
            g.drawImage(img, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (phase < 160) {
            if (unlockedNext) {
                String unlockMsg = "";
                if (levelIndex < 5) {
                    // resultShown was already set during the message stage, so no second sound
                    // plays for this message.
                    unlockMsg = GameMidlet.formatMessage("Level %d unlocked", AvrilMidlet.LEVEL_LABELS[levelIndex + 3]);
                    Image msgImg = getLabel(0, unlockMsg);
                    g.drawImage(msgImg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (!resultShown)
                    playSound(0);
                resultShown = true;
            } else {
                // Skipping to 160 makes the next frame call nextLevel.
                phase = 160;
            }
        } else {
            midlet.nextLevel();
        }

        ++phase;
    }

    /**
     * True only on the last level with a score strictly above its threshold, and with every
     * earlier level's best score strictly above its own threshold.
     */
    private boolean allLevelsCleared() {
        boolean cleared = levelIndex == levels.levelCount - 1
            && skater.score > midlet.levelThresholds[levels.levelCount - 1];
        for (int i = 0; i < levels.levelCount - 1; i++)
            cleared = cleared && (midlet.levelScores[i].score > midlet.levelThresholds[i]);
        return cleared;
    }

    //-----------------------------------------------------------------------
    // Main paint method
    //-----------------------------------------------------------------------
    protected void paint(Graphics g) {
        //-------------------------------------------------------------------
        // Fade overlay
        //-------------------------------------------------------------------
        if (fadeStep != -1) {
            if (overlayImages != null) {
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                overlayImages.drawFrame(fadeStep, g,
                    0,
                    screenHeight / 2 - overlayImages.frameHeight / 2);
            }
            return;
        }

        //-------------------------------------------------------------------
        // Full screen clear
        //-------------------------------------------------------------------
        if (needsClear) {
            clearScreen(g);
            needsClear = false;
        }

        //-------------------------------------------------------------------
        // Draw game over result screen overlay or regular game elements
        //-------------------------------------------------------------------
        if (gameOver) {
            drawResultScreen(g);
            return;
        }

        //-------------------------------------------------------------------
        // Clear the area behind the skater
        //-------------------------------------------------------------------
        if (phase < 40) {
            // During the intro, the box just above skater.yOffset, the skater's height plus 10 rows, is
            // cleared behind the labels.
            g.setColor(0x000000);
            g.fillRect(
                skater.xOffset,
                skater.yOffset - 1 - (skater.getHeight() + 9),
                skater.getWidth(),
                skater.getHeight() + 9 + 1);
        }

        // Sky strip
        g.setColor(0xCAEDF9);
        // From here layers are drawn back to front, each covering the earlier ones: sky strip,
        // tile map, scenery, ground fill, skater, HUD and the intro labels.
        g.fillRect(0, 34, screenWidth, 4);

        //-------------------------------------------------------------------
        // Tile map background
        //-------------------------------------------------------------------
        tileMap.draw(g);

        // Background scenery
        background.draw(g, 0, 38);

        //-------------------------------------------------------------------
        // Ground fill
        //-------------------------------------------------------------------
        g.setColor(0x7788AA);
        // data[2] * 3 / 3 equals data[2], so the fill runs from 38 rows below data[2] down to
        // data[4], and is skipped when that height is not positive.
        int boundsY = loader.data[2] * 3 / 3 + 38;
        int boundsBottom = loader.data[4] + 0;
        if (boundsBottom - boundsY > 0)
            g.fillRect(0, boundsY, screenWidth, boundsBottom - boundsY);

        //-------------------------------------------------------------------
        // Skater
        //-------------------------------------------------------------------
        skater.paint(g);

        //-------------------------------------------------------------------
        // Timer + score HUD
        //-------------------------------------------------------------------
        int valueX = 167;
        // valueX is the right edge of the six-digit score.
        int valueY = 23;

        drawTime(g, 3, 23);
        drawNumber(g, skater.score, valueX, valueY);

        // paint, not run, advances phase here, so the intro lasts 40 painted frames whatever the
        // tick rate.
        if (phase < 40) {
            // Label
            Image labelImg = getLabel(0, GameMidlet.formatMessage("Level %d", AvrilMidlet.LEVEL_LABELS[levelIndex]));
            // Both labels are cached in slots 0 and 1, so they are built once per level and then
            // only drawn.
            g.drawImage(labelImg, screenWidth >> 1, 1 + marginPad + 25, Graphics.HCENTER | Graphics.TOP);

            labelImg = getLabel(1, GameMidlet.formatMessage("%d Required", String.valueOf(midlet.levelThresholds[levelIndex])));
            g.drawImage(labelImg, screenWidth >> 1, 1 + marginPad + 45, Graphics.HCENTER | Graphics.TOP);
            // At 40 the screen is cleared and the level timer starts: a countdown from the level's
            // limit when timed, otherwise a count-up from 0.
            if (++phase == 40) {
                needsClear = true;
                resetTimer(levels.unlocked,
                           levels.unlocked ? levels.getTimeLimit(levelIndex) : 0,
                           true);
            }
        }
    }

    //-----------------------------------------------------------------------
    // Game controls
    //-----------------------------------------------------------------------
    private void leanForward() {
        // Leaning only changes speed on the ground; in the air these keys do nothing.
        if (!skater.jumping) {
            skater.speedUp();
        }
    }

    private void leanBack() {
        if (!skater.jumping) {
            skater.slowDown();
        }
    }

    private void jump() {
        skater.beginFlip();
    }

    //-----------------------------------------------------------------------
    // Key event handlers
    //-----------------------------------------------------------------------
    protected void keyPressed(int key) {
        // Key code -7 and the 0 key leave the game
        if (key != -7 && key != Canvas.KEY_NUM0) {
            // After game over, every key except the two exit keys is ignored.
            if (gameOver)
                return;

            // Moves only count during play, when phase is exactly 40, and not while skater.state
            // is 5.
            if (skater.state != 5 && phase == 40) {
                // Negative codes are the device's own key codes
                switch (key) {
                    case -5:
                    case Canvas.KEY_NUM5:
                        jump();
                        break;

                    case -4:
                    case Canvas.KEY_NUM6:
                        leanForward();
                        break;

                    case -3:
                    case Canvas.KEY_NUM4:
                        leanBack();
                        break;

                    case -2:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        // Keys -2, 7, 8 and 9 all toggle spinning, which checkCollisions treats as
                        // grinding.
                        skater.toggleSpin();
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        // trickTimer restarts so that jumpStartPose counting begins afresh for this
                        // jump.
                        skater.startJump(loader.data[9], true);
                        trickTimer = 0;
                        break;

                    default:
                        break;
                }
            }
        } else {
            quitGame();
        }
    }

    protected void keyReleased(int key) {
        // Any key release, including keys that did nothing, stops the skater's movement.
        skater.stopMoving();
    }

    protected void keyRepeated(int key) {
    }

    protected void onTick() {
    }

    //-----------------------------------------------------------------------
    // Tiles checked against the skater's grind state
    //-----------------------------------------------------------------------
    public boolean isCrashTile(int tile) {
        // Tile types 6, 15 and 16 count as crash tiles; checkCollisions looks up the type of the
        // ground tile at the current scroll x.
        return tile == 6
            || tile == 15
            || tile == 16;
    }

    //-----------------------------------------------------------------------
    // Collision detection
    //-----------------------------------------------------------------------
    private void checkCollisions() {
        // Samples the collision layer at three points, measured from the map's top at data[4]. The
        // front is at scrollX plus half the skater width, the back at scrollX minus half, and the
        // centre at scrollX, each raised by its per-pose offset. A set top bit marks a flagged
        // tile and is removed before comparing, so a raw -124 becomes 4.
        int baseY = skater.yOffset - loader.data[4] - 0;

        // --- Front wheel ---
        int frontOffset = skater.getPoseFlag(0);
        byte frontTile = tileMap.collisionAt(
            tileMap.scrollX + skater.getWidth() / 2,
            baseY - frontOffset);
        // Clear the top bit
        if ((frontTile & ~0x7F) != 0)
            frontTile -= -128;

        // --- Back wheel ---
        int backOffset = skater.getPoseFlag(1);
        byte backTile = tileMap.collisionAt(
            tileMap.scrollX - skater.getWidth() / 2,
            baseY - backOffset);
        if ((backTile & ~0x7F) != 0)
            backTile -= -128;

        // --- Centre, between both wheels ---
        int halfDiff = Math.abs(frontOffset - backOffset) / 2;
        byte centerTile = tileMap.collisionAt(tileMap.scrollX, baseY - halfDiff);
        boolean flagged = (centerTile & ~0x7F) != 0;
        if (flagged)
            centerTile -= -128;

        // On the ground, a centre tile of 2 or 4 fells the skater only when flagged; unflagged, it
        // sets fallen to false and the checks go on.
        if (!skater.jumping && (centerTile == 2 || centerTile == 4)) {
            fallen = flagged;
            if (fallen) return;
        }

        // Tiles 3 and 5 start a stationary skater moving
        if (centerTile == 3 && skater.speed == 0)
            skater.speed--;
        else if (centerTile == 5 && skater.speed == 0)
            skater.speed++;

        // --- On-ground crash detection ---
        if (!skater.jumping) {
            boolean crashDetect = isCrashTile(
                tileMap.typeOf(tileMap.tileAt(tileMap.scrollX, tileMap.groundY)));

            // Grinding on a crash tile scores every tick. With jumpFrames of 4, grinding at speed
            // -5 survives the crash tile, while speed 3 or not grinding fells the skater.
            if (skater.spinning && crashDetect) {
                skater.accumulateScore();
            }

            // This overwrites any earlier result. A crash tile fells the skater unless they are
            // grinding at an absolute speed of at least jumpFrames. Grinding while the centre
            // tile is non-zero but not a crash tile also fells them.
            fallen = (crashDetect
                && (!skater.spinning || Math.abs(skater.speed) < skater.jumpFrames))
                || (!crashDetect && centerTile != 0 && skater.spinning);
        }

        // --- Landing checks ---
        if (centerTile == 7) {
            // Tile 7 fells the skater even in the air. Touching any non-zero sample while airborne
            // (a flip) is set fells them and clears airborne.
            fallen = true;
        } else if (skater.jumping && skater.airborne
                   && (centerTile != 0 || backTile != 0 || frontTile != 0)) {
            fallen = true;
            skater.airborne = false;
        }
    }

    //-----------------------------------------------------------------------
    // Level switching
    //-----------------------------------------------------------------------
    void changeLevel(int index) {
        // Loads the new tiles, moves the skater back to its start x and scrolls the map there.
        // resetLevelState then sets phase to 0, so the intro replays and paint restarts the timer
        // at its end.
        byte[][] vTiles = levels.loadTileMap(index);
        skater.xOffset = loader.data[7];
        skater.speed = 0;
        if (tileMap != null) {
            tileMap.setTiles(vTiles);
            tileMap.scrollTo(
                skater.xOffset + skater.getWidth() / 2);
        }
        resetTimer(levels.unlocked,
                   levels.unlocked ? levels.getTimeLimit(index) : 0,
                   true);
        levelIndex = index;
        skater.loadScoring(vTiles);
        resetLevelState();
    }

    //-----------------------------------------------------------------------
    // Digit rendering
    //-----------------------------------------------------------------------
    private void loadDigitsAndStart(boolean countDown, long timeOff, boolean useTenths) {
        // The digit sheet has 11 frames: 0 to 9 by value, and frame 10, which drawTime uses as the
        // separator. A failed load is swallowed.
        try {
            digitImages = new SpriteSheet(
                Image.createImage("/res/6x10numbers.png"), 1, 11, false);
        } catch (Exception e) { }

        resetTimer(countDown, timeOff, useTenths);
    }

    public void updateTimer() {
        // In count-down mode the value is the offset minus elapsed ms: an offset of 60000 after
        // 15000 ms gives 45000. It goes on below 0, so a level whose time runs out during a crash
        // ends once the skater is up.
        long delta = System.currentTimeMillis() - startMillis;
        if (countdown)
            timeRemaining = timeOffset - delta;
        else
            timeRemaining = timeOffset + delta;
    }

    //-----------------------------------------------------------------------
    // Reset timer
    //-----------------------------------------------------------------------
    public void resetTimer(boolean mode, long timeOff, boolean useTenths) {
        // A mode of true counts down from timeOff and false counts up from it; all values are
        // milliseconds.
        timeOffset = timeOff;
        timeRemaining = timeOff;
        startMillis = System.currentTimeMillis();
        countdown = mode;
        showTenths = useTenths;
    }

    //-----------------------------------------------------------------------
    // Draw number
    //-----------------------------------------------------------------------
    public void drawNumber(Graphics g, int number, int x, int y) {
        // Draws six digits right to left, 8 pixels apart, ending at x, with leading zeros, because
        // the do-while runs for format 5 down to 0. A score of 1234 shows as 001234, and digits
        // beyond six are not shown.
        int format = 5;
        int cw = 8;
        g.setColor(0x000000);
        // Blanks a strip 49 pixels wide starting 41 pixels left of x before the digits are drawn.
        g.fillRect(x - 1 - cw * format, y - 1, cw * (format + 1) + 1, 6);

        int divisor = 0;
        do {
            int digit = number % 10;
            digitImages.drawFrame(digit, g, x - cw * divisor, y);
            number /= 10;
            ++divisor;
        } while (format-- > 0);
    }

    //-----------------------------------------------------------------------
    // Draw time
    //-----------------------------------------------------------------------
    public void drawTime(Graphics g, int x, int y) {
        // Shifting right by 10 divides by 1024, so 45230 ms shows 44 seconds; minutes are drawn as
        // one digit frame.
        long seconds = timeRemaining >> 10;
        int secs = (int) (seconds % 60L);
        int mins = (int) (seconds / 60L);

        int cw = 7;
        digitImages.drawFrame(mins, g, x, y);
        digitImages.drawFrame(10, g, x + cw, y);
        digitImages.drawFrame(secs / 10, g, x + cw * 2, y);
        digitImages.drawFrame(secs % 10, g, x + cw * 3, y);

        if (showTenths) {
            // timeRemaining / 10 gives hundredths, and only the last two digits are drawn: 45230
            // gives 4523, so 23, and the clock reads 0:44.23.
            long raw = timeRemaining / 10;
            int tenths = (int) raw % 100;
            digitImages.drawFrame(10, g, x + cw * 4, y);
            digitImages.drawFrame(tenths / 10, g, x + cw * 5, y);
            digitImages.drawFrame(tenths % 10, g, x + cw * 6, y);
        }

        // Countdown sounds for the final seconds
        if (countdown && !gameOver && mins == 0) {
            // In the last five seconds of a countdown each second plays its own sound, from 5 at
            // four seconds down to 1 at zero, and lastWarning keeps each to one play.
            if (secs == 4 && lastWarning != 4) {
                lastWarning = 4;
                SoundCanvas.playSound(5);
            } else if (secs == 3 && lastWarning != 3) {
                lastWarning = 3;
                SoundCanvas.playSound(4);
            } else if (secs == 2 && lastWarning != 2) {
                lastWarning = 2;
                SoundCanvas.playSound(3);
            } else if (secs == 1 && lastWarning != 1) {
                lastWarning = 1;
                SoundCanvas.playSound(2);
            } else if (secs == 0 && lastWarning != 0) {
                lastWarning = 0;
                SoundCanvas.playSound(1);
            }
        }
    }
}
