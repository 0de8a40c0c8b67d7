/*
 * Runs the game's lifecycle and menus. The constructor loads the sound, shake and high-score
 * settings from the "settings" record store and builds the GameScreen; startApp shows that screen,
 * and pauseApp or a game over swaps in LCDUI lists and forms. Every menu screen uses this object
 * as its CommandListener, and commandAction routes first by command type and then by the screen's
 * title, so the titles built in the show methods must match the strings compared there. High
 * scores are merged with GameScreen.score by updateHighScores and written back with the options by
 * saveSettings, which also runs on destroyApp.
 */
package com.bradetro.j2me.boomer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Main MIDlet of Boomer.
 */
public class BoomerMidlet extends MIDlet implements CommandListener
{
    // Commands
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
    Command selectCommand = new Command("Select", Command.OK, 1);
    Command exitCommand = new Command("Exit", Command.EXIT, 1);
    
    /**
     * Set when the record store reports it is full; showMainMenu shows a one-time alert for it and
     * clears it.
     */
    boolean memoryLow;
    /**
     * True while a paused game can be resumed: it puts Continue at index 0 of the main menu, and
     * startGame clears it.
     */
    boolean canContinue;
    boolean soundsOn = true;
    boolean shakesOn = true;
    
    GameScreen gameScreen;
    Display display;
    
    // Highest 5 scores
    int[] highScores = new int[5];

    // Constructor
    public BoomerMidlet()
    {
        // Load settings
        loadSettings();
        
        // Create game screen
        gameScreen = new GameScreen(this);
    }
        
    /**
     * Reads only the first settings record. Byte 0 is the sound flag and byte 1 the shake flag,
     * followed by five scores of four bytes each, least significant byte first; bytes 0x10, 0x27,
     * 0, 0 give 16 + 39*256 = 10000. Because create is false, a store that does not exist yet
     * makes the open throw, the general catch absorbs it, and the field defaults stay in place.
     */
    public void loadSettings()
    {
        RecordStore rs = null;
        try
        {
            // Open record store
            rs = RecordStore.openRecordStore("settings", false);
            
            // Read record
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // With no records the defaults are kept.
            if (rs.getNumRecords() > 0)
            {
                // Fetch the first record
                byte[] rec = re.nextRecord();
                
                // Read the values
                int value = rec[0];
                soundsOn = (value == 1);
                value = rec[1];
                shakesOn = (value == 1);
                for (int s = 0; s < 5; s++)
                    for (int b = 0; b < 4; b++)
                    {
                        value = rec[2 + 4 * s + b];
                        // Java bytes are signed, so a stored 0xFF reads as -1 and adding 256 turns
                        // it back into 255 before the shift.
                        if ( value < 0 ) value += 256;
                        // Byte b lands in bits 8*b to 8*b+7 of score s.
                        highScores[s] += value << ( b * 8 );
                    }
            }
        }
        catch (RecordStoreFullException rsfe)
        {
            memoryLow = true;
        }
        catch (Exception e)
        {}
        finally
        {
             try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * Packs the same 22-byte layout that loadSettings reads, creates the store if it is missing,
     * and overwrites the first record or adds one when the store is empty.
     */
    public void saveSettings()
    {
        RecordStore rs = null;
        byte[] rec = new byte[ 2 + 5 * 4];
        
        // Save the values
        rec[0] = (byte) (soundsOn ? 1 : 0);
        rec[1] = (byte) (shakesOn ? 1 : 0);
        for (int i = 0; i < 5; i++)
            for (int x = 0; x < 4; x++)
                rec[2 + 4 * i + x] = (byte) ((highScores[i] >> 8 * x) & 0xff);

        try
        {
            // Open record store
            rs = RecordStore.openRecordStore("settings", true);
            
            // Read record
            RecordEnumeration rbre = rs.enumerateRecords(null, null, false);
            // Reusing the first record's id keeps the store to a single record instead of adding a
            // new one on every save.
            if (rs.getNumRecords() > 0)
                rs.setRecord(rbre.nextRecordId(), rec, 0, rec.length);
            else
                rs.addRecord(rec, 0, rec.length);
        }
        catch (RecordStoreFullException rsfe)
        {
            memoryLow = true;
        }
        catch (Exception e)
        {}
        finally
        {
             try { rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    // Start app
    public void startApp()
    {
        // Start GameScreen on the first call only; on resume the menu shown by pauseApp stays
        if (display == null)
        {
            gameScreen.start();
            display = Display.getDisplay(this);
            display.setCurrent(gameScreen);
        }
    }
    
    // Pause app
    public void pauseApp()
    {
        // Show the main menu
        if (display.getCurrent() instanceof GameScreen)
        {
            // A game is offered for Continue and stopped only when gameState is nonzero.
            if (gameScreen.gameState != 0)
            {
                canContinue = true;
                gameScreen.stop();
            }
            showMainMenu();
        }
    }
    
    // Destroy app
    public void destroyApp(boolean unconditional)
    {
        // Save values
        updateHighScores();
        // updateHighScores runs before the save so that the score of the game in progress is
        // merged into the table that gets written.
        saveSettings();        
        notifyDestroyed();
        display.setCurrent(null);    
        // Kill the GameScreen
        gameScreen.destroy();
    }
    
    // Show the main menu
    public void showMainMenu()
    {
        // A new List is built on each call. commandAction recognises it by this title, and when
        // canContinue is false every index shifts down by one.
        List mainMenu = new List("Space Impact III", Choice.IMPLICIT);
        if (canContinue)
            mainMenu.append("Continue", null);
        mainMenu.append("New Game", null);
        mainMenu.append("Options", null);
        mainMenu.append("High Scores", null);
        mainMenu.append("Instructions", null);
        mainMenu.append("Exit", null);
        mainMenu.addCommand(selectCommand);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);
        if (memoryLow)
        {
            // Clearing the flag before showing the alert makes it appear once per store-full
            // event.
            memoryLow = false;
            Alert alert = new Alert("Memory Low", "Memory shortage: High scores will not be saved.", null, null);
            alert.setTimeout(5000);
            // The alert times out after 5000 ms, after which the display moves on to the menu.
            display.setCurrent(alert, mainMenu);
        }
        else
        {
            display.setCurrent(mainMenu);
        }
    }
    
    // Show options
    public void showOptions(boolean selectShakes)
    {
        List optionsMenu = new List("Options", Choice.IMPLICIT);
        optionsMenu.append((soundsOn ? "Sounds On" : "Sounds Off"), null);
        optionsMenu.append((shakesOn ? "Shakes On" : "Shakes Off"), null);
        // After shakes is toggled the highlight stays on the second item, so repeated toggles
        // don't jump back to the first one.
        if (selectShakes) optionsMenu.setSelectedIndex(1, true);
        optionsMenu.addCommand(selectCommand);
        optionsMenu.addCommand(backCommand);
        optionsMenu.setCommandListener(this);
        display.setCurrent(optionsMenu);
    }
    
    // Start a game (new or continued)
    public void startGame(boolean newGame)
    {
        canContinue = false;
        if (!newGame)
        {
            // Resuming keeps the game state but ORs 30 (bits 1 to 4) into redrawFlags and clears
            // all six key states, so a key held at pause time doesn't stay pressed.
            gameScreen.redrawFlags |= 30;
            for (int i = 0; i < 6; i++)
                gameScreen.keys[i] = false;
        }
        else
        {
            // Before a new game starts, the previous score is folded into the table, which also
            // zeroes GameScreen.score.
            updateHighScores();
            gameScreen.newGame();
        }
        display.setCurrent(gameScreen);
        gameScreen.start();
    }
        
    // Show high scores
    public void showHighScores()
    {
        Form hsform = new Form("High Scores");
        for (int i = 0; i < 5; i++)
        {
            if (i != 0) hsform.append("\n");
            hsform.append(" " + highScores[i]);
        }
        hsform.addCommand(backCommand);
        hsform.setCommandListener(this);
        display.setCurrent(hsform);
    }

    // Show new high score
    public void showNewHighScore()
    {
        Form hsform = new Form("High Scores");
        hsform.append("New High Score!");
        hsform.addCommand(okCommand);
        hsform.setCommandListener(this);
        display.setCurrent(hsform);
    }

    // Show instructions
    public void showInstructions()
    {
        Form inform = new Form("Instructions");
        inform.append("Controls:\nUp: 2\nDown: 8\nLeft: 4\nRight: 6\nFire: 1, 3 or 5\nFire special: 7 or 9\n");
        inform.append("Blast your way through the invading aliens. Pick up special weapons and extra lives to assist you.\n");
        inform.append("Find alien leaders\' weak spots to defeat them. Complete all your mission objectives for a special reward.\n\nCopyright \u00a9 2003 Example Games. All rights reserved.");
        inform.addCommand(backCommand);
        inform.setCommandListener(this);
        display.setCurrent(inform);
    }
    
    // Called on game over
    public void onGameOver()
    {
        gameScreen.stop();
        if (updateHighScores())
            showNewHighScore();
        else
            showMainMenu();
    }
    
    // Update list
    public boolean updateHighScores()
    {
        boolean newScore = false;
        if (gameScreen != null)
        {
            // Merges the game's score into the top five by repeated selection. The five stored
            // scores and the game score fill six slots; then, five times, the largest slot is
            // taken and zeroed. For example, 50, 40, 30, 20, 10 with a game score of 35 become 50,
            // 40, 35, 30, 20, and 10 drops out.
            int scores[] = new int[6];
            System.arraycopy(highScores, 0, scores, 0, 5);
            scores[5] = gameScreen.score;
            for (int i = 0; i < 5; i++)
            {
                int score = 0, x = 0;
                for (int j = 0; j < 6; j++)
                {
                    // Strict greater-than keeps the first slot among ties, and score stays 0 once
                    // all remaining slots are zero, so unused places fill with 0.
                    if (scores[j] > score)
                    {
                        score = scores[j];
                        x = j;
                    }
                }
                highScores[i] = score;
                scores[x] = 0;
                if (score == gameScreen.score && score > 0) newScore = true;
            }
            // Zeroing the game score keeps a second call from inserting the same game again.
            gameScreen.score = 0;
        }
        return newScore;
    }
    
    /**
     * BACK and EXIT are handled before any title test, so they work from every screen. The OK on
     * the new-high-score form returns to the menu because that form shares the High Scores title.
     */
    public void commandAction(Command c, Displayable d)
    {
        String currentTitle = "";
        if (d instanceof List)
            currentTitle = ((List) d).getTitle();
        else if (d instanceof Form)
            currentTitle = ((Form) d).getTitle();
        if (c.getCommandType() == Command.BACK)
        {
            showMainMenu();
        }
        else if (c.getCommandType() == Command.EXIT)
        {
            destroyApp(true);
        }
        else if (currentTitle.equals("High Scores"))
        {
            if (c.getCommandType() == Command.OK)
                showMainMenu();
        }
        else if (d instanceof List)
        {
            int selectedMenuItem = ((List) d).getSelectedIndex();
            if (currentTitle.equals("Space Impact III"))
            {
                // When there is no Continue item, adding one lines the index up with the full
                // layout, so one switch serves both menus; for example, New Game at index 0
                // becomes case 1.
                if (!canContinue) selectedMenuItem++;
                switch (selectedMenuItem)
                {
                    case 0:
                        startGame(false);
                        break;
                    case 1:
                        startGame(true);
                        break;
                    case 2:
                        showOptions(false);
                        break;
                    case 3:
                        showHighScores();
                        break;
                    case 4:
                        showInstructions();
                        break;
                    case 5:
                        destroyApp(true);
                        break;
                }
            }
            else if (currentTitle.equals("Options"))
            {
                switch (selectedMenuItem)
                {
                    case 0:
                        soundsOn = !soundsOn;
                        break;
                    case 1:
                        shakesOn = !shakesOn;
                        break;
                }
                // Each toggle is saved at once, and the options list is rebuilt so its labels show
                // the new state.
                saveSettings();
                showOptions(selectedMenuItem == 1);
            }
            else if (currentTitle.equals("Continue"))
            {
                switch (selectedMenuItem)
                {
                    case 0:
                        startGame(false);
                        break;
                    case 1:
                        showNewHighScore();
                        break;
                }
            }
        }
    }
}
