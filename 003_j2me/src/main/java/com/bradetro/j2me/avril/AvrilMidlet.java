/*
 * Runs the level-based game on top of GameMidlet: it keeps a score per level, unlocks levels from
 * those scores, and moves between the level list, the game canvas and the high score form. onInit
 * must run before the other methods, because it builds levelSet, levelScores and levelThresholds,
 * which buildLevelList then fills along with levelUnlocked. The inherited screen field records
 * which display is up (3 for the level list, 16 for the game, 5 for high scores), and
 * handleCommand reads it to decide what a list selection means. Pausing stores the canvas's
 * remaining time in recordId so showLevel can resume the timer, and readState and writeState
 * persist the sound flag and one score per level.
 */
package com.bradetro.j2me.avril;

import com.bradetro.j2me.skatetrix.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class AvrilMidlet extends GameMidlet
    implements CommandListener
{
	/**
	 * Labels indexed by level; onInit and buildLevelList read one per level, so
	 * levelSet.levelCount must not exceed these eleven entries.
	 */
	public static final String[] LEVEL_LABELS = {
        "1    ", "2    ", "3    ", "4    ", "5    ", "6    ", "7    ", "8    ", "9    ", "10    ", "11    "
    };
    public static final byte LEVEL_GROUP = 3;
    public static final byte BYTE_LIMIT = 8;

    public AvrilMidlet()
    {
    }

    public static void main(String args[])
    {
    	System.out.println("XhwhGrfg");
    }

    public void onInit()
    {
        levelSet = new LevelData();
        levelScores = new LevelScore[levelSet.levelCount];
        for(int i = 0; i < levelSet.levelCount; i++)
            levelScores[i] = new LevelScore(formatMessage("Level %d", LEVEL_LABELS[i]), 0);

        // Allocated before buildLevelList, which writes every entry of it.
        levelThresholds = new int[levelSet.levelCount];
        buildLevelList();
    }

    public void onReady()
    {
    }

    /**
     * Called when a level ends. With advancing set, it moves currentLevel forward and starts that
     * level if it is unlocked; otherwise it returns to the menu. levelUnlocked holds 1 or -1
     * flags, not level numbers, so newlevel only tells unlocked from locked.
     */
    public void nextLevel()
    {
        if(gameCanvas != null)
            gameCanvas.stopGameLoop();
        if(advancing)
        {
            int newlevel = -1;
            // Rebuilding first refreshes levelUnlocked with the score just earned, so a level this
            // run unlocked is already counted.
            buildLevelList();
            currentLevel++;
            if(currentLevel >= levelUnlocked.length || currentLevel < 0)
                newlevel = -1;
            else
                newlevel = levelUnlocked[currentLevel];
            // If the next level is locked, a later unlocked one becomes currentLevel but the menu
            // is still shown. Example: after level 2, with level 3 locked and level 4 unlocked,
            // currentLevel ends at 4.
            if(newlevel == -1)
            {
                // look for the next unlocked level
                for(int i = currentLevel + 1; i < levelSet.levelCount; i++)
                {
                    newlevel = levelUnlocked[i];
                    if(newlevel != -1)
                    {
                        currentLevel = i;
                        break;
                    }
                }

                // No later level is unlocked, so this undoes the increment and currentLevel stays
                // on the level just played.
                if(newlevel == -1)
                    currentLevel--;
                backToMenu();
            } else
            {
                showLevel(true, currentLevel);
            }
        } else
        {
            backToMenu();
        }
    }

    /**
     * Builds an implicit List (type 3) of the unlocked levels in level order. As a side effect it
     * rewrites levelUnlocked and levelThresholds, and it needs levelCount to be at least 3.
     */
    public List buildLevelList()
    {
        List list = new List("Levels", 3);
        int levels = levelSet.levelCount;
        levelUnlocked = new int[levels];
        int listed = 0;
        // The first three levels are always listed and unlocked.
        for(int i = 0; i < 3; i++)
        {
            list.append(formatMessage("Level %d", LEVEL_LABELS[i]), null);
            levelThresholds[i] = levelSet.getGoalScore(i);
            levelUnlocked[i] = 1;
            listed++;
        }

        // level i + 3 is unlocked once level i reaches its goal score
        for(int i = 0; i < levels - 3; i++)
        {
            int nextLevel = i + 3;
            // The threshold for nextLevel is stored here before a later pass of this loop reads it
            // as levelThresholds[i].
            levelThresholds[nextLevel] = levelSet.getGoalScore(nextLevel);
            levelUnlocked[nextLevel] = -1;
            // Example with 11 levels: i runs from 0 to 7. If level 0 reached its goal and level 1
            // did not, level 3 is listed and level 4 is not, so list positions stop matching level
            // indexes.
            if(levelScores[i].score >= levelThresholds[i])
            {
                list.append(formatMessage("Level %d", LEVEL_LABELS[nextLevel]), null);
                levelUnlocked[nextLevel] = 1;
            }
        }

        return list;
    }

    public void startGame(boolean doget)
    {
        showLevel(doget, currentLevel);
    }

    /**
     * Shows the game canvas, creating it on first use. A true docreate loads level newlevel; false
     * resumes the current one.
     */
    public void showLevel(boolean docreate, int newlevel)
    {
        screen = 16;
        needsRedraw = true;
        if(gameCanvas == null)
        {
            gameCanvas = new GameScreen(this);
            gameCanvas.fadeStep = -1;
        }
        if(docreate)
            gameCanvas.changeLevel(newlevel);
        // MicroEmulator hides a canvas that is shown again over itself (the next level, from the
        // result screen), and that hide would pause the game.
        if(display.getCurrent() != gameCanvas)
            display.setCurrent(gameCanvas);
        // The saved state is consumed here, so a later startApp does not pause again.
        hasSave = false;
        gameCanvas.needsClear = true;
        // Resuming without a new level hands back the time pauseGame stored; only a recordId above
        // -1 is passed to the timer.
        if(!docreate && recordId > -1L)
            gameCanvas.resetTimer(true, recordId, true);
        gameCanvas.startGameLoop();
    }

    public void showLevels()
    {
        List list = buildLevelList();
        list.addCommand(okCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
        // Screen 3 tells handleCommand that a selection on this list picks a level.
        screen = 3;
    }

    public void startApp()
    {
        // When the app resumes after pauseApp saved a running game, it calls the inherited
        // pauseGame() instead of restarting the loop.
        if(hasSave && gameCanvas != null)
            pauseGame();
    }

    public void pauseApp()
    {
        pauseGame(true);
    }

    public void pauseGame(boolean doPause)
    {
        if(gameCanvas != null)
            gameCanvas.stopGameLoop();
        // Only a game that is actually on screen is saved. Its timeRemaining goes into recordId so
        // showLevel can pass it back to resetTimer.
        if(display.getCurrent() instanceof GameScreen)
        {
            hasSave = true;
            recordId = gameCanvas.timeRemaining;
            pauseGame();
        }
        // pauseApp passes true, because the MIDlet must then report itself paused through
        // notifyPaused.
        if(doPause)
            notifyPaused();
    }

    public void handleCommand(Command c, Displayable d)
    {
        boolean backHandled = false;
        // Back on the game canvas pauses the game instead of reaching the inherited handler.
        if("Back".equals(c.getLabel()))
        {
            if(d instanceof GameScreen)
            {
                backHandled = true;
                pauseGame();
            }
        } else
        if(d instanceof List)
        {
            List curList = (List)d;
            curList.getTitle();
            int item = curList.getSelectedIndex();
            if(screen == 3)
            {
                // The first three entries are always levels 0 to 2.
                if(item < 3)
                {
                    currentLevel = item;
                } else
                {
                    // map the list position onto the unlocked levels
                    int itm = item;
                    // Each level whose score met its goal adds one list entry, so itm counts down
                    // until it reaches the last fixed position. Example: item 4, with levels 0 and
                    // 2 at their goals, gives itm 3 at i 0 and 2 at i 2, so level 5 is chosen.
                    for(int i = 0; i < 5; i++)
                    {
                        if(levelScores[i].score < levelThresholds[i])
                            continue;
                        itm--;
                        if(itm == 2)
                        {
                            currentLevel = i + 3;
                            break;
                        }
                    }

                }
                startGame(true);
                backHandled = true;
            }
        }
        // Every command not handled above goes to GameMidlet.
        if(!backHandled)
            super.handleCommand(c, d);
    }

    public void onNoSave()
    {
        soundsOn = true;
        for(int i = 0; i < levelScores.length; i++)
            levelScores[i].score = 0;

    }

    public void readState(DataInputStream ds)
        throws IOException
    {
        // Defaults are set first, so a stream that ends early (caught as EOFException) leaves the
        // unread scores at 0.
        onNoSave();
        try
        {
            // The layout matches writeState: one byte, 1 for sounds on, then one int per level.
            soundsOn = ds.readByte() == 1;
            for(int i = 0; i < levelScores.length; i++)
                levelScores[i].score = ds.readInt();

        }
        catch(EOFException e) { }
    }

    public void writeState(DataOutputStream ds)
        throws IOException
    {
        ds.writeByte((byte)(soundsOn ? 1 : 0));
        for(int i = 0; i < levelSet.levelCount; i++)
            ds.writeInt(levelScores[i].score);

    }

    public void showHighScores()
    {
        Form form = new Form("Hi Scores");
        // Levels with a score of 0 are left out.
        for(int i = 0; i < levelSet.levelCount; i++)
            if(levelScores[i].score > 0)
                form.append((new StringBuffer()).append(levelScores[i].name).append("  ").append(levelScores[i].score).append("\n").toString());

        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        // 5 marks the high score form.
        screen = 5;
    }

    public void showMessage(String text)

    {
    }

    /**
     * Goal score per level, filled by buildLevelList from levelSet.
     */
    public int levelThresholds[];
    public GameScreen gameCanvas;
    public LevelData levelSet;
    public LevelScore levelScores[];
    /**
     * 1 for an unlocked level and -1 for a locked one, rebuilt on each buildLevelList call.
     */
    public int levelUnlocked[];
    /**
     * When set, nextLevel tries the following level; when clear, it returns to the menu.
     */
    public boolean advancing;
    public boolean ignoreHide;
    public int levelProgress;
    /**
     * Index into levelScores of the level being played or chosen.
     */
    public int currentLevel;

    public class LevelScore
    {
        public String name = " ";
        public int score = 0;

        public LevelScore(String name, int score)
        {
            this.name = name;
            this.score = score;
        }
    }
}
