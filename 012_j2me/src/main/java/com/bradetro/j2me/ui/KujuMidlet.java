/*
 * Drives the MIDlet's menu flow: the constructor shows a splash canvas and loads settings from a
 * record store, and the first showMainMenu replaces the splash and releases it. Each show method
 * builds a List or Form, registers this object as its command listener and records the visible
 * screen in screen. handleCommand switches on that value, and on the selected entry, to pick the
 * next screen. Menus that hide entries flag them in menuEnabled so mapSelectedIndex can turn a
 * visible row back into a fixed menu index. Settings are read at construction and written from
 * destroyApp.
 */
package com.bradetro.j2me.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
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

public class KujuMidlet extends MIDlet implements CommandListener
{
    /**
     * Fetched once in the constructor and used by every show method to swap the visible screen.
     */
    public Display display;
    public long timestamp;

    public Command okCommand;
    public Command backCommand;
    /**
     * When true, showMainMenu adds a Continue row, which shifts every later row down by one.
     */
    public boolean gameInProgress;

    /**
     * Static and toggled from the options menu; setDefaults turns both on whenever no saved state
     * is read.
     */
    public static boolean soundOn;
    public static boolean musicOn;

    // app state
    protected int screen;// menu being displayed

    /**
     * One flag per fixed menu index, ten slots; a true flag marks that index as absent from the
     * visible list. clearMenu resets them before each menu is built.
     */
    protected boolean[] menuEnabled;

    protected boolean ready;

    public KujuMidlet()
    {
    	System.getProperty("microedition.platform");

        FeedbackCanvas.mode = 0;

    	okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 1);

        timestamp = -1L;

        // The display must be fetched before the splash canvas can be made current below.
        display = Display.getDisplay(this);

        // The splash runs its own timer and calls showMainMenu on this object when its last state
        // is reached.
        splashScreen = new SplashScreen(KujuMidlet.this);
        splashScreen.startTimer();
        display.setCurrent(splashScreen);

        initMenu();
        loadProgress();

        screen = PLAY_ENGINE_SCREEN;
        // Allocated here because clearMenu, showMainMenu and mapSelectedIndex all index this
        // array.
        menuEnabled = new boolean[10];
        clearMenu();

		ready = false;
        onStart();
    }

    public void initMenu()
    {
    }

    public void onStart()
    {
    }

    public void startApp()
    {

    }

    public void pauseApp()
    {
    	// If the splash screen is displayed when the app is suspended (by pressing the red on key
    	// for example) then bring up the main menu and do nothing more
    	if (display.getCurrent() instanceof SplashScreen)
    	{
            showMainMenu();
    	}
    	// If any other canvas (the game board) is displayed, mark the game as in progress
    	// and bring up the pause menu.
    	else if (display.getCurrent() instanceof Canvas)
    	{
    	    // Lists and Forms are not Canvas instances, so suspending while a menu is shown
    	    // changes nothing.
    	    gameInProgress = true;
    		pauseGame();
    	}
    }

    public void destroyApp(boolean unconditional)
    {
        // The Quit entry calls this before notifyDestroyed, so quitting from the menu also saves.
        saveProgress();
    }

    public void onResume()
    {
    	showMainMenu();
    }

    public void resetState(boolean hasPowerup)
    {
    	// Switch back to the game engine screen
    	screen = PLAY_ENGINE_SCREEN;
    }


    public void showMainMenu()
    {
        List mainMenu = new List("Penalty Challenge", List.IMPLICIT);
        // Flags must be cleared before this menu sets its own, since the previous menu may have
        // left its flags set.
        clearMenu();
        // flagged entries are hidden; mapSelectedIndex skips over them
        if (gameInProgress) {
        	mainMenu.append("Continue", null);
        } else  {
        	// With no game running there is no Continue row, so index 0 is flagged hidden.
        	menuEnabled[0] = true;
        }
        mainMenu.append("New Game", null);
        // Indices 2 and 4 never appear as rows here, so the visible rows map to New Game 1,
        // Options 3, Help 5 and Quit 6, or to 0 to 6 minus 2 and 4 when Continue is present.
        menuEnabled[2] = true;
        mainMenu.append("Options", null);
        menuEnabled[4] = true;
        mainMenu.append("Help", null);
        mainMenu.append("Quit", null);
        mainMenu.addCommand(okCommand);
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
        // The first time the menu appears the splash is still referenced; its timer is stopped and
        // the reference dropped so the canvas can be collected.
        if (splashScreen != null)
        {
        	splashScreen.stopTimer();
        	splashScreen = null;
        	System.gc();
        }

        // Set last so a caller such as pauseGame can overwrite it afterwards.
        screen = MAIN_MENU_SCREEN;
    }

    public void startNewGame()
    {
    	gameInProgress = false;
        resetState(true);
    }

    public void pauseGame()
    {
    	// Must be set before showMainMenu so that the Continue row is included.
    	gameInProgress = true;
        showMainMenu();
        // Must come after showMainMenu, which sets MAIN_MENU_SCREEN; handleCommand treats both
        // values alike.
        screen = PAUSED_SCREEN;
    }

    public void showBackForm()
    {
        Form aboutForm = new Form("xxx");
        aboutForm.append("xxx");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        display.setCurrent(aboutForm);
        screen = BACK_FORM_SCREEN;
    }

    public void showBackForm2()
    {
        Form helpForm = new Form("xxx");
        helpForm.append("xxx");
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
        screen = BACK_FORM_2_SCREEN;
    }

    public void showExtra()
    {
        // Only records the screen; nothing is displayed here.
        screen = EXTRA_SCREEN;
    }

    public void showHelp()
    {
        List helpMenu = new List("Help", List.IMPLICIT);
        clearMenu();
        helpMenu.append("Gameplay", null);
        helpMenu.append("Controls", null);
        helpMenu.append("Credits", null);
        helpMenu.addCommand(okCommand);
        helpMenu.addCommand(backCommand);
        helpMenu.setCommandListener(this);
        display.setCurrent(helpMenu);

        screen = HELP_MENU_SCREEN;
    }

    public void showGameplay()
    {
        Form gameplayForm = new Form("Gameplay");
        gameplayForm.append("Hold your nerve to take on up to 5 levels of increasingly difficult opponents. " +
        		"Or challenge a friend to a one-off competition.");
        gameplayForm.addCommand(backCommand);
        gameplayForm.setCommandListener(this);
        display.setCurrent(gameplayForm);
        screen = GAMEPLAY_FORM_SCREEN;
    }

    public void showControls()
    {
        Form controlsForm = new Form("Controls");
        controlsForm.append("Kicking: \n4, 5 or 6: Select aiming option \n"+
        		"Goal Keeper: \n1, 2, 3, 4 or 6: Dive in that direction ");
        controlsForm.addCommand(backCommand);
        controlsForm.setCommandListener(this);
        display.setCurrent(controlsForm);
        screen = CONTROLS_FORM_SCREEN;
    }

    public void showCredits()
    {
        Form creditsForm = new Form("Credits");
        creditsForm.append("Copyright \u00A9 2003 Sample Studio "+
        		"Co \n"+
                "Published by publisher.example"+"\n"+
                "Game Design: \nAlex Reed"+" \n"+
                "Programming: \nSam Carter"+" \n"+
                "Artwork: \nJordan Lee"+" \n"+
                "Project Management: \nCasey Moore"+" \n"+
                "QA: \nRobin Hale"+" \n"
                +"www.studio.example");
        creditsForm.addCommand(backCommand);
        creditsForm.setCommandListener(this);
        display.setCurrent(creditsForm);
        screen = CREDITS_FORM_SCREEN;
    }

    public void showOptions()
    {
        List optionsMenu = new List("Options", List.IMPLICIT);
        //Options
        clearMenu();
        // The asterisk marks the enabled state; the label is rebuilt each time the list is shown.
        if (soundOn) {
        	optionsMenu.append("Sounds *", null);
        }
        else
        {
        	optionsMenu.append("Sounds", null);
        }
        // the music entry is hidden
        menuEnabled[1] = true;
        optionsMenu.addCommand(okCommand);
        optionsMenu.addCommand(backCommand);
        optionsMenu.setCommandListener(this);
        display.setCurrent(optionsMenu);
        screen = OPTIONS_MENU_SCREEN;
    }

    public void showSampleList()
    {
        List gameMenu = new List("xxx", List.IMPLICIT);
        clearMenu();
        gameMenu.append("xxx", null);
        gameMenu.append("xxx", null);
        gameMenu.addCommand(okCommand);
        gameMenu.addCommand(backCommand);
        gameMenu.setCommandListener(this);
        display.setCurrent(gameMenu);
        screen = SAMPLE_LIST_SCREEN;
    }

    public void loadProgress()
    {
        RecordStore rs = null;
        try
        {
            // Passing false makes a missing store throw instead of being created, which lands in
            // the catch and applies defaults.
            rs = RecordStore.openRecordStore("MGAMES", false);

            if (rs!=null && rs.getNumRecords() > 0)
            {
                byte[] data;

                // read game state from persistent store
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // Only the first record returned by the enumeration is read; saveProgress keeps a
                // single record.
                data = re.nextRecord();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // In this class readState throws IOException, so the catch below applies defaults
                // even when a record exists.
                readState(in);
            }
            else
            {
                setDefaults();
            }
        }
        catch (Exception ex)
        {
            setDefaults();
        }
        finally
        {
            try
            {
                // Closing is attempted whether reading succeeded or not; a failure while closing
                // is ignored.
                if (rs!=null) rs.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    public void readState(DataInputStream in) throws IOException
    {
    	throw new IOException("O");
    }

    public void setDefaults()
    {
        soundOn = true;
        musicOn = true;
    }

    public void saveProgress()
    {
        RecordStore rs = null;

        try
        {
            // saved game information
            ByteArrayOutputStream savedGame = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(savedGame);
            writeState(dos);
            // Flushing before toByteArray makes every byte written by writeState reach the buffer.
            dos.flush();

            byte[] data = savedGame.toByteArray();

            // write recordstore
            rs = RecordStore.openRecordStore("MGAMES", true);

            // The enumeration is created before the count check so that its first record id can be
            // reused for the overwrite.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            // replace recordStore record
        	if (rs.getNumRecords() > 0)
        	{
                // Overwrites the existing record, so the store never grows past one record.
                rs.setRecord(re.nextRecordId(), data, 0, data.length);
        	}
        	else
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreFullException e)
        {
            Alert alert = new Alert("Warning", "Memory shortage: " +
            		"High scores will not be saved.", null, AlertType.WARNING);
            alert.setTimeout(5000);
            // The two-argument setCurrent shows the warning for five seconds and then returns to
            // the screen that was displayed before it.
            Displayable current = Display.getDisplay(this).getCurrent();
            Display.getDisplay(this).setCurrent(alert, current);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (rs != null) rs.closeRecordStore();
            }
            catch (Exception ex){}
        }
    }

    public void writeState(DataOutputStream out) throws IOException
    {
        throw new IOException("O");
    }

    public void runOptionOne()
    {
    }

    public void runOptionTwo()
    {
    }

    public void commandAction(Command c, Displayable d)
    {
        handleCommand(c, d);
    }

    public void handleCommand(Command c, Displayable d)
    {
        // Back ignores any selection and depends only on which screen is recorded.
        if (c == backCommand) // back (now general to all)
        {
            switch (screen)
            {
            	case BACK_FORM_2_SCREEN:
            	case BACK_FORM_SCREEN:
                    startNewGame();
                    break;
            	    // goto help screen
            	case GAMEPLAY_FORM_SCREEN:
            	case CONTROLS_FORM_SCREEN:
                case CREDITS_FORM_SCREEN:
            		showHelp();
                    break;
            	// Back during play has no effect here.
            	case PLAY_ENGINE_SCREEN:
            		break;
                // default: goto main menu
                default:
                	showMainMenu();
            }
        }
        else
        {
            // Stays -1 for Forms and canvases, and -1 matches no case in the index switches below.
            int selectedI = -1;

            if (d instanceof List)
                selectedI = mapSelectedIndex(((List)d).getSelectedIndex());

            switch (screen)
            {
                case MAIN_MENU_SCREEN:
                case PAUSED_SCREEN:
                	switch (selectedI)
                	{
                		// Case numbers are fixed menu indices from mapSelectedIndex, not visible
                		// row positions: 0 Continue, 1 New Game, 2 sample list, 3 Options, 4
                		// extra, 5 Help, 6 Quit.
                		case 0:
                            gameInProgress = false;
                            resetState(false);
                			break;
                  		case 1:
                            startNewGame();
                			break;
                 		case 2:
                 		    showSampleList();
              			    break;
                 		case 3:
                            showOptions();
              			    break;
            			case 4:
            				showExtra();
            				break;
                 		case 5:
                            showHelp();
              			    break;
                 		case 6:
                    			destroyApp(true);
                                notifyDestroyed();
                		    break;
                	}
                    break;
                case GAME_MENU_SCREEN:
                	switch (selectedI)
                	{
                		case 0:
                		{
                            gameInProgress = false;
                            resetState(true);
                		}
                		break;
                		case 1:
                		    showBackForm2();
                		    break;
                		case 2:
                 		    showBackForm();
             			    break;
                	}
                    break;
                case HELP_MENU_SCREEN:
                	switch (selectedI)
                	{
                		case 0:
                		    showGameplay();
                		   	break;
                		case 1:
                 		    showControls();
                		   	break;
                		case 2:
                 		    showCredits();
                		   	break;
                	}
                    break;
                // showOptions hides index 1, so only the sound toggle is reachable; the list is
                // rebuilt after each toggle so its label shows the new value.
                case OPTIONS_MENU_SCREEN:
                	switch (selectedI)
                	{
                		case 0:
                		    soundOn = !soundOn;
                		   	break;
                		case 1:
                		    musicOn = !musicOn;
                		   	break;
                	}
                    showOptions();
            	    break;
                case SAMPLE_LIST_SCREEN:
                	switch (selectedI)
                	{
                		case 0:
                			runOptionOne();
                		    break;
                		case 1:
                		    runOptionTwo();
                		    break;
                	}
                	break;
                // These screens act on any command without reading the selection.
                case HIGH_SCORE_SCREEN:
                    resetState(true);
            	    break;
                case USER_END_DUEL_SCREEN:
                    showMainMenu();
            	    break;
                case HOST_END_DUEL_SCREEN:
                    showMainMenu();
            	    break;
            }
        }
    }

    protected void clearMenu()
    {
    	for (int i = 0; i < menuEnabled.length; i++ )
    	{
    		menuEnabled[i] = false;
    	}

    }

    // turns the index of a visible list entry into the index of the full menu, skipping hidden entries
    protected int mapSelectedIndex(int raw)
    {
        int mapped = raw;

        if (mapped < menuEnabled.length)
        {
    	    // The loop bound grows as mapped grows, so every hidden index at or below the result
    	    // is skipped. Example with no game running (flags 0, 2, 4): row 1 starts at 1; i=0 is
    	    // flagged, giving 2; i=2 is flagged, giving 3; the loop stops at 3, Options. A raw
    	    // value of -1 skips the loop and is returned unchanged.
    	    for (int i = 0; i <= mapped; i++)
    	    {
    		    if (menuEnabled[i]) mapped++;
    	    }
        }
    	return mapped;
    }

    public static String fillPlaceholder(String src, String repl)
    {
        final String PSEUDO_REPLACE = "%d";// pseudo-specifier

        // Only the first occurrence is replaced; any later %d is kept as it is.
        int patternIndex = src.indexOf(PSEUDO_REPLACE);

        if (patternIndex >= 0)
        {
            int replLen = PSEUDO_REPLACE.length();
            int pattEnd = patternIndex+replLen;
            String strLeft = src.substring(0, patternIndex);
            String strRight = src.substring(pattEnd);

            StringBuffer strbuf = new StringBuffer();

            strbuf.append(strLeft);
            // repl is trimmed and is read only when a placeholder exists. Example: src "Score: %d
            // pts" with repl " 42 " gives "Score: 42 pts".
            strbuf.append(repl.trim());
            strbuf.append(strRight);

            return strbuf.toString();
        }

        return src;
    }

    // screens
    protected static final int
    	MAIN_MENU_SCREEN = 0,
    	GAME_MENU_SCREEN = 1,
    	PAUSED_SCREEN = 2,
    	BACK_FORM_SCREEN = 3,
    	BACK_FORM_2_SCREEN = 4,
    	EXTRA_SCREEN = 5,
    	HELP_MENU_SCREEN = 6,
    	GAMEPLAY_FORM_SCREEN = 7,
    	CONTROLS_FORM_SCREEN = 8,
    	CREDITS_FORM_SCREEN = 9,
    	OPTIONS_MENU_SCREEN = 10,
    	SAMPLE_LIST_SCREEN = 11,
    	HIGH_SCORE_SCREEN = 12,
    	USER_END_DUEL_SCREEN = 13,
    	HOST_END_DUEL_SCREEN = 14,
    	PLAY_ENGINE_SCREEN = 16
        ;
    public boolean paused = false;
    /**
     * Set in the constructor and cleared by the first showMainMenu; pauseApp checks the displayed
     * screen rather than this field.
     */
    public SplashScreen splashScreen;
}
