/*
 * Runs one round of a tile-stacking game as a state machine that update drives. In state 0 a turn
 * timer counts down and the pile and reels can be moved. State 1 waits for both reels to finish a
 * spin, and state 2 pauses briefly before the next turn. State 3 animates the game-over banner,
 * and state 4 marks the end. advanceFrame, retreatFrame, commitPile and startSpin act only in
 * state 0. Each turn the preview pair in blocks feeds pile slots 0 and 1, and score, distance and
 * level grow from the one ScoreTracker that both reels share.
 */
package com.bradetro.j2me.ambistax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameBoard
{
    /**
     * Base turn time by difficulty index, in deltaTime units. It is scaled by speedScale and has
     * 1200 added, so difficulty must be 0, 1 or 2.
     */
    private static final int[] levelTimes = new int[]
    {
        8800, 5800, 2800
    };
    /**
     * Per-level speed factors out of 256, by difficulty. Each level up multiplies speedScale by
     * the entry and shifts right by 8, so 204 cuts the scaled time to about 80% per level.
     */
    private static final int[] levelMultipliers = new int[]
    {
        204, 204, 170
    };
    private static final Font font;
    private int state = 0;
    private final Image background;
    private final Image timeBar;
    private Image gameOverImage;
    private int difficulty;
    private int level;
    /**
     * Fixed-point factor in which 256 means 1.0; it only ever shrinks, on level up.
     */
    private int speedScale;
    /**
     * Full turn length for the current level. timeLeft restarts from it each turn, and drawGame
     * divides by it to size the time bar.
     */
    private int levelTime;
    /**
     * Running sum of scorer.getCount over spins; the level rises when distance / 10 reaches the
     * level number.
     */
    private int distance;
    private int score;
    private int targetScore;
    private ScoreTracker scorer;
    private ActionBar leftReel;
    private ActionBar rightReel;
    private TileStack pile;
    /**
     * Height step 0..11 shared by the pile and both reels; it wraps in both directions and resets
     * to 0 each turn.
     */
    private int frameIndex;
    /**
     * Countdown in ticks, 60 per 1000 deltaTime units, during state 2. It is also added to the
     * pile's y, so the pile slides up as the count drops to 0.
     */
    private int waitTicks;
    private int timeLeft;
    /**
     * Next pair of tiles, drawn as previews. refreshBlocks moves them into pile slots 0 and 1 and
     * draws a fresh pair.
     */
    private Tile[] blocks;
    private int overTimer;
    /**
     * Pixels by which the banner halves are pushed apart. It drops from 32 to 0 during the first
     * 1500 units of overTimer.
     */
    private int overOffset;

    GameBoard(int difficulty, int targetScore)
    {
        this.difficulty = difficulty;
        this.background = KujuMidlet.loadImage("/res/background.png");
        this.timeBar = KujuMidlet.loadImage("/res/timebar.png");
        this.gameOverImage = null;
        this.level = 1;
        this.speedScale = 256;
        // Level 1 uses the unscaled base time; for example, difficulty 0 gives 1200 + 8800 =
        // 10000.
        this.levelTime = (1200 + levelTimes[this.difficulty]);
        this.score = 0;
        this.targetScore = targetScore;
        this.scorer = new ScoreTracker(difficulty);
        this.scorer.setMultiplier(this.level);
        // Both reels report to the same scorer, so landPiece reads one combined result for each
        // spin.
        this.leftReel = new ActionBar(this.scorer);
        this.rightReel = new ActionBar(this.scorer);
        this.pile = new TileStack();
        this.frameIndex = 0;
        this.waitTicks = 0;
        this.timeLeft = this.levelTime;
        this.blocks = new Tile[2];
        // fillBlocks makes a first pair, and refreshBlocks then moves it into the pile and makes
        // the pair shown as the preview.
        fillBlocks();
        refreshBlocks();
    }

    final void update(int deltaTime)
    {
        switch (this.state)
        {
            case 0:
                tickTime(deltaTime);
                break;
            case 1:
                landPiece(deltaTime);
                break;
            case 2:
                tickWait(deltaTime);
                break;
            case 3:
                tickGameOver(deltaTime);
        }
        // States 0 and 1 already update the reels in tickTime and landPiece.
        if (this.state > 1)
        {
            this.leftReel.update(deltaTime);
            this.rightReel.update(deltaTime);
        }
    }

    final void advanceFrame()
    {
        if (this.state == 0)
        {
            this.frameIndex += 1;
            // Wraps 11 to 0 so the pile stays within the 12 height steps that drawGame maps to y.
            if (this.frameIndex >= 12)
            {
                this.frameIndex = 0;
            }
            this.leftReel.select(this.frameIndex);
            this.rightReel.select(this.frameIndex);
        }
    }

    final void retreatFrame()
    {
        if (this.state == 0)
        {
            this.frameIndex -= 1;
            if (this.frameIndex < 0)
            {
                this.frameIndex = 11;
            }
            this.leftReel.select(this.frameIndex);
            this.rightReel.select(this.frameIndex);
        }
    }

    final void commitPile()
    {
        if (this.state == 0)
        {
            this.pile.shift();
        }
    }

    final void startSpin()
    {
        if (this.state == 0)
        {
            // The reels get the same speed in opposite directions; the tiles in pile slots 0 and 1
            // leave the pile for the reels.
            int VEL = 16;
            this.leftReel.start(this.pile.removeTile(0), VEL);
            this.rightReel.start(this.pile.removeTile(1), -VEL);
            this.state = 1;
        }
    }

    final boolean isOver()
    {
        // State 4 is reached only after tickGameOver runs out the banner timer.
        return this.state == 4;
    }

    final int getScore()
    {
        return this.score;
    }

    final void drawGame(Graphics g, int offsetX, int offsetY)
    {
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The bar drains from the top. For example, with half the level time left it is 30 pixels
        // tall, clipped from y 30 to 60.
        int barHeight = 60 * this.timeLeft / this.levelTime;
        g.setClip(30, 60 - barHeight, 6, barHeight);
        g.drawImage(this.timeBar, 30, 0, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip for the rest of the frame.
        g.setClip(0, 0, 96, 65);

        // Each height step lifts the pile 5 pixels: step 0 gives y 57 and step 11 gives y 2.
        int pileY = (12 - (this.frameIndex + 1)) * 5 + 2;
        int halfPileWidth = 34 >> 1;
        this.pile.draw(g, 33 - halfPileWidth, pileY + this.waitTicks, (this.state == 0) || (this.state == 2));
        this.leftReel.draw(g, 33 - halfPileWidth - 16, 0);
        this.rightReel.draw(g, 33 + halfPileWidth, 0);

        this.blocks[0].drawNext(g, 72, 15);
        this.blocks[1].drawNext(g, 83, 15);

        KujuMidlet.drawNumber(g, this.score, 81, 31);
        KujuMidlet.drawNumber(g, this.distance, 81, 46);
        KujuMidlet.drawNumber(g, this.level, 81, 60);
        if ((this.state == 3) || (this.state == 4))
        {
            int gw = 48;
            int gh = 32;
            int ox = 48 - gw;
            int oy = 32 - gh;
            // While overOffset is positive, the banner is drawn twice through clips. The top 32
            // rows are shifted up by overOffset and the rest are shifted down by it, so the halves
            // close together as overOffset falls to 0.
            if (this.overOffset <= 0)
            {
                MediaUtil.drawImage(g, this.gameOverImage, ox, oy);
            }
            else
            {
                g.setClip(ox, oy - this.overOffset, 96, gh);
                MediaUtil.drawImage(g, this.gameOverImage, ox, oy - this.overOffset);
                g.setClip(ox, oy + gh + this.overOffset, 96, gh);
                MediaUtil.drawImage(g, this.gameOverImage, ox, oy + this.overOffset);
                g.setClip(0, 0, 96, 65);
            }
        }
    }

    /**
     * Must read fields in exactly the order save writes them. The scorer is not stored, so only
     * its multiplier is restored from level. The banner image is not stored either and is rebuilt
     * for state 3.
     */
    final void load(DataInputStream in)
            throws IOException
    {
        this.state = in.readInt();
        this.difficulty = in.readInt();
        this.level = in.readInt();
        this.speedScale = in.readInt();
        this.levelTime = in.readInt();
        this.distance = in.readInt();
        this.score = in.readInt();
        this.frameIndex = in.readInt();
        this.waitTicks = in.readInt();
        this.timeLeft = in.readInt();
        this.overTimer = in.readInt();
        this.overOffset = in.readInt();
        // Reels, pile and blocks follow the scalar fields. The reels and pile must already exist,
        // because the constructor builds them.
        this.leftReel.read(in);
        this.rightReel.read(in);
        this.pile.read(in);
        for (int i = 0; i < this.blocks.length; i++)
        {
            this.blocks[i] = new Tile();
            this.blocks[i].read(in);
        }
        this.scorer.setMultiplier(this.level);
        if (this.state == 3)
        {
            renderGameOver();
        }
    }

    final void save(DataOutputStream out)
            throws IOException
    {
        out.writeInt(this.state);
        out.writeInt(this.difficulty);
        out.writeInt(this.level);
        out.writeInt(this.speedScale);
        out.writeInt(this.levelTime);
        out.writeInt(this.distance);
        out.writeInt(this.score);
        out.writeInt(this.frameIndex);
        out.writeInt(this.waitTicks);
        out.writeInt(this.timeLeft);
        out.writeInt(this.overTimer);
        out.writeInt(this.overOffset);
        this.leftReel.write(out);
        this.rightReel.write(out);
        this.pile.write(out);
        for (int i = 0; i < this.blocks.length; i++)
        {
            // A null slot becomes a blank Tile, so every slot writes a record and load's per-slot
            // read stays in step.
            if (this.blocks[i] == null)
            {
                this.blocks[i] = new Tile();
            }
            this.blocks[i].write(out);
        }
    }

    private final void tickTime(int deltaTime)
    {
        this.timeLeft -= deltaTime;
        if (this.timeLeft < 0)
        {
            // When time runs out the spin starts by itself, exactly as if startSpin had been
            // called.
            startSpin();
        }
        this.leftReel.update(deltaTime);
        this.rightReel.update(deltaTime);
    }

    private final void landPiece(int deltaTime)
    {
        // Nothing is scored until both reels finish; until then they keep updating.
        if ((this.leftReel.isDone()) && (this.rightReel.isDone()))
        {
            this.score += this.scorer.getScore();
            this.distance += this.scorer.getCount();
            // If either reel is full, the game ends.
            if ((!this.leftReel.isFull()) && (!this.rightReel.isFull()))
            {
                // Plays only on the spin that carries the score past targetScore. It reads
                // scorer.getScore, so it must stay before scorer.reset.
                if ((this.score > this.targetScore) && (this.score - this.scorer.getScore() <= this.targetScore))
                {
                    // For example, with target 100, a score of 90 and a spin of 20, the new score
                    // is 110 > 100 and the old score 90 <= 100, so the sound plays.
                    KujuMidlet.playSound(4);
                }
                this.scorer.reset();
                // At most one level per spin. Distance 10 at level 1 moves to level 2, and level 3
                // then needs distance 20.
                if (this.distance / 10 >= this.level)
                {
                    this.level += 1;
                    // Level 2 on difficulty 0 gives speedScale 256*204>>8 = 204 and levelTime 1200
                    // + (8800*204>>8) = 1200 + 7012 = 8212. The 1200 part is never scaled.
                    this.speedScale = (this.speedScale * levelMultipliers[this.difficulty] >> 8);
                    this.levelTime = (1200 + (levelTimes[this.difficulty] * this.speedScale >> 8));
                    this.timeLeft = this.levelTime;
                    this.scorer.setMultiplier(this.level);

                    KujuMidlet.playSound(5);
                    KujuMidlet.vibrate(25, 100L);
                }
                refreshBlocks();
                this.frameIndex = 0;
                // Waits 12 ticks before the next turn, with the pile starting 12 pixels low.
                this.waitTicks = 12;
                this.state = 2;
            }
            else
            {
                // The banner image is built once here, and drawGame uses it in states 3 and 4.
                renderGameOver();
                this.overTimer = 4500;
                this.overOffset = 32;
                this.state = 3;
                KujuMidlet.playSound(6);
            }
        }
        else
        {
            this.leftReel.update(deltaTime);
            this.rightReel.update(deltaTime);
        }
    }

    private final void tickWait(int deltaTime)
    {
        // Converts deltaTime to ticks at 60 per 1000, at least 1 per call. deltaTime 50 gives 3,
        // so 12 ticks take 4 calls.
        int dt = Math.max(1, 60 * deltaTime / 1000);
        this.waitTicks = Math.max(this.waitTicks - dt, 0);
        if (this.waitTicks == 0)
        {
            // The next turn starts with cleared reels and the full level time.
            this.leftReel.reset();
            this.rightReel.reset();
            this.timeLeft = this.levelTime;
            this.state = 0;
        }
    }

    private final void tickGameOver(int deltaTime)
    {
        this.overTimer = Math.max(0, this.overTimer - deltaTime);
        // Only the first 1500 of the 4500 units animate. At overTimer 3750, rem is 750 and the
        // offset is 750*32/1500 = 16. From 3000 down the banner stays closed until 0 ends the
        // game.
        int rem = Math.max(0, this.overTimer - 3000);
        if (rem > 0)
        {
            this.overOffset = (rem * 32 / 1500);
        }
        else
        {
            this.overOffset = 0;
        }
        if (this.overTimer <= 0)
        {
            this.state = 4;
        }
    }

    private final void renderGameOver()
    {
        // Draws onto a fresh screen-sized image, so the text is its only content.
        this.gameOverImage = MediaUtil.createImage(96, 65);
        drawGameOverText(this.gameOverImage.getGraphics(), 96, 65);
    }

    private final void drawGameOverText(Graphics g, int w, int h)
    {
        g.setFont(MediaUtil.defaultFont);
        // Counts the '$' separators to get the number of lines, 2 for this text.
        int lineCount = 1;
        for (int i = 0; i < "GAME$OVER".length(); i++)
        {
            if ("GAME$OVER".charAt(i) == '$')
            {
                lineCount++;
            }
        }
        int cx = w >> 1;
        // Centres the block of lines vertically. Each gap after a line is the font height plus 3,
        // and the start y is half of h minus those gaps.
        int cy = (h - (MediaUtil.defaultFont.getHeight() + 3) * (lineCount - 1) >> 1);
        StringBuffer lineBuffer = new StringBuffer();
        for (int i = 0; i < "GAME$OVER".length(); i++)
        {
            if ("GAME$OVER".charAt(i) == '$')
            {
                // Each line is drawn four times in black, one pixel off in each direction, then
                // once in white on top, which outlines the text.
                g.setColor(0);
                KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx + 1, cy);
                KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx - 1, cy);
                KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx, cy + 1);
                KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx, cy - 1);
                g.setColor(16777215);
                KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx, cy);
                lineBuffer = new StringBuffer();
                cy += MediaUtil.defaultFont.getHeight() + 3;
            }
            else
            {
                lineBuffer.append("GAME$OVER".charAt(i));
            }
        }
        // The last line has no trailing '$', so it is drawn after the loop.
        g.setColor(0);
        KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx + 1, cy);
        KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx - 1, cy);
        KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx, cy + 1);
        KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx, cy - 1);
        g.setColor(16777215);
        KujuMidlet.drawCenteredString(g, lineBuffer.toString(), cx, cy);
    }

    private final void fillBlocks()
    {
        for (int i = 0; i < this.blocks.length; i++)
        {
            this.blocks[i] = Tile.randomTile();
        }
    }

    private final void refreshBlocks()
    {
        for (int i = 0; i < this.blocks.length; i++)
        {
            // The pile takes the current pair in slots 0 and 1, the same slots that startSpin
            // removes.
            this.pile.setTile(i, this.blocks[i]);
        }
        fillBlocks();
    }

    static
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
