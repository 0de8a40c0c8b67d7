/*
 * Runs a time-trial racing game as a MIDlet. startApp builds the race engine and the shared menu,
 * waits for a language choice, loads the strings and saved settings, and then hands control to the
 * menu ticker. Menu commands come back through commandAction, which dispatches on the id of the
 * screen now shown (menu.defaultIndex) to goBack or handleSelect. The show* builders each push a
 * page with its own id, so the ids passed in the builders and the cases in both dispatchers must
 * stay in step. A race loads on a separate thread through run and runRace, and its results come
 * back through showLevelResult and the result pages. Settings, records and an unfinished
 * championship share one RMS record, while the shadow data for each record lives in a second store
 * addressed by recordIds.
 */
package com.bradetro.j2me.francis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// ============================================================
// FrancisMidlet -- time-trial race midlet
// ============================================================
// application entry class: it wires together the menu system,
// the race engine, and the storage layer, and it drives
// every top-level screen of the game (main menu, mode menu,
// level select, upgrade picker, new-record screen, high score
// screens, options, confirmations, promo and info pages).
// ============================================================

public class FrancisMidlet
        extends MIDlet
        implements CommandListener, Runnable
{

    // main menu text strings
    public static String[] mainMenuItems;
    // level names shown on the level select screen
    public static String[] upgradeItems;
    // info menu items
    public static String[] optionItems;
    // message/help page bodies
    public static String[] messageItems;
    // titles shown above message/info pages
    public static String[] labelItems;
    // game mode menu items
    public static String[] raceItems;
    // prompt texts shown when a new record slot is unlocked
    public static String[] promptItems;

    // Externalized user-facing strings
    public static String[] strings;

    // enables the extra main menu entry
    public static boolean extraUnlocked = false;

    // race engine
    public RaceScreen engine;
    /**
     * Shared menu screen that every page builder reconfigures in place; its defaultIndex holds the
     * id of the page now shown.
     */
    public MenuScreen menu;
	public Display display;
	// the id of the screen to return to
    public int pendingState;
    
    // player initials for record keeping
    public char[] playerName = new char[3];

    // race type: 0 single level, 1 championship, 2 against a stored shadow
    public byte mode;
    
    // track counter / stage
    public byte stage;

    // attempts left in the championship
    public byte remaining;

    // upgrade levels of the current championship
    public byte[] currentScores = {1, 1, 1};
    // stored upgrade levels
    public byte[] savedScores = {1, 1, 1};

    // the total time of the last race in string form
    public String timeText;
    
    /**
     * Number of usable record slots. It starts at 4 and is raised to 5 and then 6 when a
     * championship unlocks a slot, and it decides how many entries of recordTimes, recordIds and
     * recordNames saveSettings writes and loadSettings reads.
     */
    public byte recordCount = 4;
    // record ids in the shadow store for the stored best times
    public int[] recordIds = {-1, -1, -1, -1, -1, -1};
    // record times in milliseconds
    public int[] recordTimes = {300000, 300000, 300000, 300000, 300000, 300000};
    // initials of the record holders
    public char[][] recordNames = {{'A', 'A', 'A'}, {'B', 'B', 'B'}, {'C', 'C', 'C'}, {'D', 'D', 'D'}, {'L', 'O', 'T'},
            {'L', 'O', 'T'}};

    // player settings
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    public static boolean accelLocked = false;

    /**
     * Set by runRace once a race is loaded. It enables Continue on the main menu, and together
     * with mode 1 it makes saveSettings store the championship.
     */
    public boolean raceActive;
    
    /**
     * Restored from the saved-championship flag by loadSettings; when true, startRace opens the
     * level intro instead of resuming the engine.
     */
    public boolean finished;

    /**
     * True for levels 6 and above, which are loaded as hard tracks.
     */
    public boolean isHardMode;
    
    /**
     * False until initials are first confirmed on the name entry page. Until then the Play entry
     * on the main menu opens name entry instead of the mode menu.
     */
    public boolean profileSet;

    /**
     * Copy of the record argument of showLevelResult. The finish dialog (id 10) advances the stage
     * when it is true and uses up an attempt when it is false.
     */
    public boolean retryFlag;

    /**
     * Set by showTimeResult when the total time beats the stored record and the record was kept;
     * the race result and unlock prompt handlers read it to pick the next page.
     */
    public boolean recordBeaten;

	/**
	 * Starts false, so the first storage failure in startApp shows the error page.
	 */
	public boolean firstRun;
    
    // which menu the record table was opened from
    private int selectedMode;
    /**
     * Set by the fourth game mode entry. startLevel then copies lastLevel into engine.currentCar,
     * and showLevelResult shows the two-car comparison from showRaceWinner instead of the record
     * comparison.
     */
    public boolean continueMode;

    /**
     * Drawn by paintBackground as the full-screen base image.
     */
    public static Image backgroundImage;
    /**
     * Drawn 11 times along the ground line by paintBackground; skipped while null.
     */
    public static Image tileImage;
    /**
     * Drawn by paintBackground centred at the bottom edge; skipped while null.
     */
    public static Image overlayImage;
    
    /**
     * Copied into engine.currentCar by startLevel when continueMode is set.
     */
    public static int lastLevel;
    
    /**
     * Index chosen on the language selector. It picks the strings resource in loadStrings and the
     * main menu variant in initArrays.
     */
    public static int locale = 0;

    /**
     * Logo loaded once in startApp; it stays null when loading fails and is drawn by
     * paintBackground for locale 0.
     */
    private static Image superslotImage = null;
    
    // high score board
    public int[] highScores = {0, 0, 0, 0, 0};
    /**
     * Initials paired with highScores; both arrays are kept in ascending score order, so index 4
     * holds the best entry.
     */
    public String[] highNames = {"...", "...", "...", "...", "..."};

    // =========================================================
    // midlet lifecycle
    // =========================================================
    
    public final synchronized void startApp()
    {
    	// Setup runs only while the engine does not exist yet, so a later startApp call after a
    	// pause changes nothing.
    	if (engine == null)
    	{
    		display = Display.getDisplay(this);
    		// make sure the game engine is instantiated
    		engine = new RaceScreen(this);
    		
    		// The language selector is driven in a busy loop here, so startApp does not return
    		// until a language is chosen.
    		LanguageSelector res = new LanguageSelector();
    		res.init(this);
        	while (!res.isDone())
        	{
        		res.update();
        	}
        	
        	// Must be stored before loadStrings, which uses locale to pick the resource file.
        	locale = res.getSelection();
        	
        	System.gc();
        	
        	// create logo
    		try {
    			// A failed load is ignored and leaves the logo null.
    			superslotImage = Image.createImage("/res/ui/superslot.png");
    		} catch (Exception ex) {
    		}
        	
        	// Strings must be loaded before initArrays, because g returns an empty string while
        	// strings is null and every menu label would come out blank.
        	strings = loadStrings();
    		initArrays();
        	// create menu object
    		menu = new MenuScreen(this, display, true);
    		menu.showOn(display, this);
    		
    		// loadSettings returns false only on a RecordStoreException. In that case the error
    		// page (id 27) is shown and the ticker is not started here.
    		boolean ret = loadSettings();
    		if(!ret)
    		{
    			
    			if(!firstRun)
    			{
    				// show error that the RMS could not be loaded or saved
    				firstRun = true;
    				showError();
    				return;
    			}
    			
    		}
    		// begin display loop for menu
    		menu.startTicker();
    		
    	}
    }
    
    /**
     * Nothing is released on pause; the engine and menu persist until startApp is called again,
     * where the null check skips setup.
     */
    public final void pauseApp()
    {
    }
    
    /**
     * Settings are saved before the MIDlet ends, so leaving through Exit or the quit confirmation
     * keeps options, records and an unfinished championship.
     */
    public final void destroyApp(boolean unconditional) 
    {
    	saveSettings();
        notifyDestroyed();
    }
    
    // =========================================================
    // menu callbacks
    // =========================================================
    
    // called on keypress if any defined screen is active
    public final void commandAction(Command c, Displayable d)
    {
    	
    	// Exit commands from any screen save and end the MIDlet through destroyApp.
    	if (c.getCommandType() == Command.EXIT) 
    	{
            destroyApp(false);
        }
        
		// Only commands from the menu screen are dispatched to goBack or handleSelect; commands
		// from the race screen get only the Exit handling above.
		if (d == menu)
		{
    		// A command counts as Back when its label text matches MenuScreen.backLabel. Every other
    		// command from the menu is treated as a select.
    		if ((c.getLabel()).equals(MenuScreen.backLabel))
    		{
    			goBack();
    		}
    		else
    		{
    			handleSelect();
    		}
		}
		
		// The menu is repainted after every command so that the page a handler just built is shown
		// at once.
		if(menu != null)
		{
			menu.requestRepaint();
			menu.flushRepaints();
		}
    }
    
    // =========================================================
    // back command handling
    // =========================================================
    
    public final void goBack()
    {
    	
        // Maps the id of the page now shown to the page Back should lead to; ids not listed do
        // nothing.
        switch (menu.defaultIndex)
        {
        	// Back on the main menu asks for confirmation (id 36) instead of quitting.
        	case 1:
        		// main menu
        	{
        		showQuitDialog();
        		return;
        	}
        	case 2:
        		// game mode menu
        	case 3:
        		// options menu
        	case 5:
        		// info menu
        	case 35:
        		// promo page
        	{
        		showMainMenu();
        		return;
        	}
        	case 4:
        		// record table
        	{
        		// selectedMode is 1 when the record list was opened from the game mode menu, so
        		// Back returns there; showRecords builds that game mode menu (id 2), not the
        		// record table.
        		if (selectedMode == 1)
        		{
        			showRecords();
                    return;	
        		}
            	showMainMenu();
                return;
        	}
        	// pendingState was saved by showNameEntry. A value of 1 means name entry was opened
        	// from the main menu, so Back goes there; otherwise it returns to options.
        	case 6:
           		// name input
        		if (pendingState == 1)
        		{
        			showMainMenu();
        			return;
        		}
        		else
        		{
                	showOptions();
                	return;
        		}
        	case 7:
        	{
        		showNameEntry();
            	return;
        	}
        	case 8:
            	// level select
            {
            	showRecords();
                return;
            }
        		
        	case 9:
            	// level intro
        	{
        		// pendingState holds the page shown before the level intro (saved by
        		// showGameOver). From the game mode menu (2) Back returns to it, and from id 23
        		// Back stays on the intro.
        		if (pendingState == 2)
        		{
        			showRecords();
                	return;
        		}
        		if (pendingState == 23)
        		{
                	return;
        		}
            	showMainMenu();
                return;
        	}
        	case 17:
           		// clear data confirmation
        	{
                showOptions();
                return;
            }
        	case 23:
            {
                	showRecords();
                	return;
            }
        	// Info pages 29 to 33 and message pages 20 and 21 all return to the info menu (id 5).
        	case 29:
        	case 32:
        	case 30:
        	case 31:
        	case 33:
        		// info pages
        	case 20:
        	case 21:
        		// message pages
        	{
        		showStartMenu();
        		return;
        	}
        	case 36:
        	{
        		// quit confirmation
        		showMainMenu();
        		return;
        	}
        	// Back on the upgrade summary discards the upgrades chosen in this championship by
        	// copying savedScores over currentScores, and saves that state before leaving.
        	case 26:
        		// upgrade summary: discard the new upgrade levels
        	{
        		currentScores[0] = savedScores[0];
        		currentScores[1] = savedScores[1];
        		currentScores[2] = savedScores[2];
        		saveSettings();
        		showMainMenu();
                return;
            }
        	default:
        		break;
        } 
    } 
    
    public final void handleSelect()
    {
        // check which screen the command came from
        switch (menu.defaultIndex) 
        {
        
	        case 1:
	        //main menu 
	        {
	            // Any menu sound still playing is stopped before the next page is chosen.
	            menu.stopSound();
	            switch (menu.selected) 
	            {
	           		//continue
	            	case 0:
	            	{
	            		// Continue is enabled only when raceActive or finished is true (see
	            		// showMainMenu), so startRace always has something to resume.
	            		startRace();
	            		break;
	            	}
                   	case 1:
                        {
                        	System.out.println(" mProfileSet=" + profileSet);
                        	// On first play the player enters initials first; pendingState then
                        	// becomes 1, and confirming the name leads on to the game mode menu.
                        	if (!profileSet)
                        	{
                        		System.out.println(" BBBBBBBBBB=");
                                //Start a new character
                                showNameEntry();
                        	}
                        	else
                        	{
                        		// With a race or saved championship pending, the promo page is
                        		// shown; selecting there drops the pending race and opens the game
                        		// mode menu.
                        		if (raceActive)
                        		{
                        			showPromo();
                        		}
                        		 else if (finished)
                        		 {
                        			 showPromo();
                        		 }
                        		else
                        		{
                                    showRecords();
                        		}
                        	}
                        	
                        	break;
                        }
                    	//high scores menu item
                    	case 2:
                    	{
                    		// selectedMode 0 marks the table as opened from the main menu; it
                    		// picks the table title, and goBack uses it to return to the main
                    		// menu.
                    		selectedMode = 0;
                            showHighScoreListPrivate();
                            break;
                    	}
                    	//options menu item
                    	case 3:
                    	{
                    		showOptions();
                    		break;
                    	}
                    	//info menu item
                    	case 4:
                    	{
                    		showStartMenu();
                    		break;
                    	}
                    	default:
                    		break;
	            }
	            return;
	        }//main menu end 

	        // Game mode menu rows follow raceItems: 0 level select, 1 new championship, 2 record
	        // list, 3 two-car comparison.
	        case 2:
	        // game mode menu
	        {
	        	finished = false;
	        	if (menu.selected == 0)
	        	{
	        		continueMode = false;
	        		// Despite its name, showHighScoreList builds the level select page (id 8).
	        		showHighScoreList();
	        		return;
	        	}
	        	if (menu.selected == 1)
	        	{
	        		// new championship
	        		continueMode = false;
	        		// A new championship starts at stage 0 with 3 attempts and every upgrade at
	        		// level 1, then shows the level intro for stage 1.
	        		stage = 0;
	        		remaining = 3;
	        		currentScores[0] = 1;
	        		currentScores[1] = 1;
	        		currentScores[2] = 1;
	        		showGameOver();
	        		return;
	        	}
	        	if (menu.selected == 2)
	        	{
	        		continueMode = false;
	        		selectedMode = 1;
	        		// The record list entry is enabled only when some record has a stored shadow
	        		// (see showRecords).
	        		showCarSelect();
	        		return;
	        	}
	        	if (menu.selected == 3)
	        	{
	        		continueMode = true;
	        		// The comparison mode resets the engine to car 0 before the level select is
	        		// shown.
	        		engine.currentCar = 0;
	        		showHighScoreList();
	        		return;
	        	}
	        	break;
	        }
	      
	        case 3:
	         //options menu
	        {
	        	// Option rows follow the order built by showOptions: 0 sound, 1 name, 2 clear
	        	// data, 3 accelerometer lock.
	        	switch (menu.selected) 
	            {
	        	   
	                case 0: 
	                //flip audio-on flag
	                {
	                	soundOn = !soundOn;
	                	// The row label is swapped in place, so the toggled text appears without
	                	// rebuilding the page.
	                	menu.items[0] = soundOn?g(41):g(42);
	                	menu.playSound(1);
	                    return;
	                }
	                case -1: 
	        	        //flip vibrate-on flag
	                {
	                	vibrateOn = !vibrateOn;
	                	menu.items[-1] = vibrateOn?g(43):g(44);
	                	return;
	                }
	            	case 1:
	            		//open name input
	            	{		
	            		showNameEntry();
	            	    	return;
	            	}
	            	case 2:
	            	{
	            		 // Clearing data goes through the confirmation page (id 17) before
	            		 // anything is deleted.
	            		 showConfirm();
	            	     return;
	            	}
	            	case 3:
	            		//flip accelerometer-lock flag
	            	{
	            		// Only the flag changes here; it is written to storage by the next
	            		// saveSettings.
	            		accelLocked = !accelLocked;
	            		System.out.println("sAcclocked =" + accelLocked );
	            		menu.items[3] = accelLocked?g(45):g(46);
						return;
	            	}
	            	default:
	            		return;
	            }
	        }//options end

	        case 4:
	        // record table
	        {
	        	// A null left label marks the high score table from showHighScoreListPrivate,
	        	// where selecting only redraws it. The record list from showCarSelect has a label,
	        	// and the selected row starts a race against that record's shadow.
	        	if (menu.leftLabel == null)
	    		{
	        		showHighScoreListPrivate();
	    			return;
	    		}
	        	selectLevel(menu.selected);
	        	return;
	        }
	        
	        case 24:
	        {
	        	showRecords();
	        	return;
	        }
	       
	        case 26:
	        // upgrade summary: keep the new upgrade levels
	        	{
	        		// Selecting on the upgrade summary keeps the new levels by copying them into
	        		// savedScores and saving.
	        		savedScores[0] = currentScores[0];
            		savedScores[1] = currentScores[1];
            		savedScores[2] = currentScores[2];
	        		saveSettings();
	        		showMainMenu();
		            return;
	        	}
	        
	        case 28:
	        {
	        	// After the page showing the changed upgrade (id 28), the intro for the next stage
	        	// follows.
	        	showGameOver();
                return;
	        }
        	case 27:
			// error page
        	{
        		showMainMenu();
				break;
        	}
        	case 34:
           	{
            	showHighScores();
            	return;
           	}
	        case 23:
	        {
	        	showGameOver();
                return;
	        }
	        case 25:
	        // unlock prompt
	        {
	        	// After an unlock prompt, a championship (mode 1) goes on to the upgrade summary;
	        	// a single level race (mode 0) offers a restart, and a record race offers a rerun
	        	// against the record.
	        	if (mode == 1)
	        	{
	        		showStatDiff();
	        	}
	        	else if (mode == 0)
	        	{
	        		showContinueDialog(recordBeaten, true);
	        	}
	        	else
	        	{
	        		showContinueDialog(recordBeaten, false);
	        	}
	        	
	            return;
	        }
	        case 36:
		    // quit confirmation
		    	{
		            destroyApp(false);
		            return;
		    	}
	        case 16:
	        // quit page
	        	{
	        		showMainMenu();
	        		return;
	        	}
	        case 5:
	        // info menu
	        {
	        	// The selected info row picks the message page; row 0 opens the first of the info
	        	// pages.
	        	showMessage(menu.selected);
	        	return;
	        }
	        case 6:
	        // name input
	        {
	        	// The entered initials become the player's name for records and the high score
	        	// table.
	        	playerName = menu.inputChars;
        		if (pendingState == 1)
        		{
        			//first time starting so go to records
        			profileSet = true;
        			showRecords();
                	return;
        		}
        		else
        		{
                	showOptions();
                    return;
        		}
	        }
	        
	        case 8:
	        // level select
	        {
	        	// Rows 6 and above count as hard levels.
	        	isHardMode = menu.selected >= 6;
	            //begin selected level
	        	startLevel(menu.selected, 0, isHardMode);

	            return;
	        }
	        case 9:
        	// level intro
	        {
	        	// Starting from the level intro always runs a championship race (type 1) on the
	        	// normal track of the current stage.
	        	startLevel(stage, 1, false);
	        	return;
	        }
	        case 10:
        	// finish dialog
            {
            	// retryFlag true means the stage was cleared. Reaching stage 4 ends the
            	// championship with the new record name page; otherwise an upgrade is picked
            	// first.
            	if (retryFlag)
            	{
            		stage++;
                	
            		// last stage finished
            		if (stage == 4)
            		{
            			raceActive = false;
            			showNameInput();
            			return;
            		}
            		
            		showUpgradePicker();
            		return;
            	}
            	// A failed attempt uses one of the remaining tries. For example remaining 3
            	// becomes 2 and the intro is shown again; remaining 1 becomes 0 and the
            	// championship ends on the quit page (id 16).
            	remaining--;
                if (remaining > 0)
                {
                	showGameOver();
                	return;
                }
            	raceActive = false;
                showQuit();
                return;
            }
	        case 11:
	        // race result
	        {
	        	// A beaten record can unlock a record slot. With 5 slots at stage 4 a sixth is
	        	// added and prompt 1 shown; with 6 slots at stage 5 prompt 3 is shown and the
	        	// count stays 6. growRecordArrays runs after the count is set because it sizes the
	        	// arrays from recordCount.
	        	if (recordBeaten)
	        	{
	        		
	        		if (recordCount == 5 && stage == 4)
	        		{
	        			recordCount++;
	        			showPrompt(1);
						growRecordArrays();
						return;
	        		}
	        		else if (recordCount == 6 && stage == 5)
	        		{
	        			recordCount = 6;
	        			showPrompt(3);
						growRecordArrays();
						return;
	        		}
	        	}
	        	// A record race (engine mode 2) gets the rerun dialog (id 13); other races get the
	        	// restart dialog (id 12).
	        	if (engine.mode == 2)
	        	{
	        		showContinueDialog(recordBeaten, false);
	        	}
	        	else
	        	{
	        		showContinueDialog(recordBeaten,  true);
	        	}
	            return;
	        }
	        case 18:
	        {
	           showOptions();
	           return;
	        }
	
        	case 35:
	            	// promo page
	           	{
	           		// Selecting on the promo page drops the pending race before the game mode menu
	           		// opens.
	           		raceActive = false;
	           		System.gc();
	            	showRecords();
	            	return;
	           	}
	    	 case 17:
	            //clear save data confirmation
	        {
	        	// Records are reset and the shadow store deleted before the notice page (id 18)
	        	// appears; selecting there returns to options.
	        	clearRecords();
	        	showNotice();
		    	return;
	        }
	    	case 13:
	    	{
	    		raceActive = false;
    			
    			// Rerun dialog after a record race: row 0 races the same record again, row 1
    			// returns to the record list, and any other row goes to the main menu.
    			if(menu.selected == 0)
    			{
    				selectLevel(stage);
    			}
    			else if (menu.selected == 1)
    			{
    				showCarSelect();
    			}
    			else
    			{
    				showMainMenu();
    			}
    			
    			return;
	    	}
	    	case 12:
	    	{
	    		raceActive = false;
	    		
	    		// Restart dialog: row 0 repeats the same level as a single race (type 0) with the
	    		// same hardness, row 1 opens level select, and any other row goes to the main
	    		// menu.
	    		if(menu.selected == 0)
    			{
    				startLevel(stage, 0, isHardMode);
    			}
    			else if (menu.selected == 1)
    			{
    				showHighScoreList();
    			}
    			else
    			{
    				showMainMenu();
    			}
	    		return;
	    	}
	    	case 14:
	     	// upgrade picker
	    	{
	    		// The row index is the upgrade category index into currentScores, because
	    		// showUpgradePicker lists traction, aerodynamics and speed in that order. Rows at
	    		// the cap are disabled there, so the level cannot pass it through this page.
	    		currentScores[menu.selected]++;
	    		showStatChange(menu.selected);
	    		return;
	    	}
	    	case 15:
			// new record name page
	    	{
	    		// The first finished championship unlocks a fifth record slot with prompt 0. The
	    		// prompt page (id 25) then leads, in mode 1, to the upgrade summary; later
	    		// championships go there directly.
	    		if (recordCount == 4)
	    		{
	    			recordCount++;
	    			showPrompt(0);
		    		growRecordArrays();
		    		return;
	    		}
	    		
	    		showStatDiff();
	    		return;
	    	}
	    	case 29:
	    	case 30:
	    	case 31:
	    	case 32:
	    		// info pages: show the next one
	    	{
	    		// Info pages 29 to 32 lead to the next page; page 33 has no next label.
	    		showInfo(menu.defaultIndex + 1);
	    		return;
	    	}
			default:
				break;
        }
    
    }

    
    // =========================================================
    // save data management
    // =========================================================

    /////////////////////////////////////////////////////////
    // name      : saveSettings
    // description: writes settings, records and the running
    // championship to the main record store.
    ////////////////////////////////////////////////////////
    
    public final boolean saveSettings()
    {
    	// The byte layout written here must match loadSettings field for field: four flags, three
    	// name chars, three saved upgrade bytes, five score and name pairs, the record count, one
    	// time, three chars and one shadow id per record, a saved-championship flag, and, if that
    	// flag is set, stage, attempts and three current upgrade bytes.
    	RecordStore r= null;
    	try
		{
    		ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(o); 

			//Sound
			dos.writeBoolean(FrancisMidlet.soundOn);
			dos.writeBoolean(FrancisMidlet.vibrateOn);
			dos.writeBoolean(accelLocked);
			System.out.println("111 =");
			dos.writeBoolean(profileSet);

			for( int j = 0; j < playerName.length; j++ )
			{
				dos.writeChar(  playerName[ j ] );
				System.out.println("222 =");
			}
			 
			for( int j = 0; j < savedScores.length; j++ )
			{
				dos.writeByte(  savedScores[ j ] );
				System.out.println("333 =");
			}
			
			for( int j = 0; j < 5; j++ )
			{
				dos.writeInt(  highScores[ j ] );
				dos.writeUTF(highNames[j]);
			}

	          dos.writeByte(recordCount);
	          System.out.println(" 444=");
			
			for( int j = 0; j < this.recordCount; j++ )
			{
				dos.writeInt(  recordTimes[ j ] );
				for (int k = 0; k < recordNames[j].length; k++)
				{
					dos.writeChar(recordNames[j][k]);
				}
				dos.writeInt(recordIds[j]);
			}
			// A championship is stored while one is running (raceActive in mode 1) or when one
			// restored from storage is still pending (finished); loadSettings puts this flag back
			// into finished.
			boolean save = (raceActive && mode == 1)|| finished;

			dos.writeBoolean(save);

			if (save)
			{
				dos.writeByte(stage);
				dos.writeByte(remaining);
				for( int j = 0; j < this.currentScores.length; j++ )
				{
					dos.writeByte(  currentScores[ j ] );
				}
			}
			
			// Flush the output
			dos.flush();
			byte[] temp1 = o.toByteArray();
			

			// The store is created if missing. It holds a single record, which is overwritten if
			// present and added otherwise.
			r = RecordStore.openRecordStore("FR_RMS_MAIN", true);
			RecordEnumeration re = r.enumerateRecords(null, null, false);
			
			if(r.getNumRecords()>0)
			{
				r.setRecord(re.nextRecordId(), temp1, 0, temp1.length);
			}
			else
			{
				r.addRecord(temp1, 0, temp1.length);
			}
			
			System.out.println("5555555555 =");
			System.out.println(" 66666666=");

		} catch (RecordStoreException e) {
			
			return false;
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			// The store is closed in every case, including after a failed write.
			if (r != null)
			{
				try {
					r.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		
		return true;
    }
    
    /*
     * Loads the settings from the main record store; writes the
     * defaults if there is no record yet.
     */
    public final boolean loadSettings()
    {
    	RecordStore r= null;
    	try
		{
    		// Opening with create set means a first launch finds an empty store instead of an
    		// exception.
    		r = RecordStore.openRecordStore("FR_RMS_MAIN", true);
    		RecordEnumeration re = r.enumerateRecords(null, null, false);
    		
            // An empty store gets the current defaults written, and the result of that write is
            // returned.
            if (re.numRecords() == 0)
            {
            	// If the record doesn't exist
            	return saveSettings();
            }
			
    		byte[] temp1 = re.nextRecord();
			ByteArrayInputStream i;
			DataInputStream dis;

			i = new ByteArrayInputStream(temp1);
			dis = new DataInputStream(i);
			//Sound
			soundOn = dis.readBoolean();
			vibrateOn = dis.readBoolean();
			accelLocked = dis.readBoolean();
			profileSet = dis.readBoolean();

			for( int j = 0; j < playerName.length; j++ )
			{
				playerName[ j ] = dis.readChar();
			}
			
			for( int j = 0; j < savedScores.length; j++ )
			{
				savedScores[ j ] = dis.readByte();
			}
			
			for( int j = 0; j < 5; j++ )
			{
				highScores[ j ] = dis.readInt();
				highNames[j] = dis.readUTF();
			}

			// The record arrays are rebuilt at the stored count, replacing the six-entry defaults;
			// each name is read as exactly three chars, matching what saveSettings writes for
			// three-char names.
			recordCount = dis.readByte();
			
			recordTimes = new int[recordCount];
			this.recordIds = new int[recordCount];
			this.recordNames = new char[recordCount][];
			
			for( int j = 0; j < recordCount; j++ )
			{
				recordTimes[ j ] = dis.readInt();
				this.recordNames[j] = new char[3];
				for (int k = 0; k < recordNames[j].length; k++)
				{
					recordNames[j][k] = dis.readChar();
				}
				this.recordIds[j] = dis.readInt();
			}
			
			// The saved-championship flag becomes finished; when set, the stage, attempts and
			// current upgrades follow in the record.
			finished = dis.readBoolean();

			if (finished)
			{
				stage = dis.readByte();
				remaining = dis.readByte();
				
				for( int j = 0; j < currentScores.length; j++ )
				{
					currentScores[ j ] = dis.readByte();
				}
			}
		} catch (RecordStoreException e) {
			
			// Returns false only on a RecordStoreException; other read errors are printed and
			// leave fields loaded so far, with true returned.
			return false;
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (r != null)
			{
				try {
					r.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		
		return true;
    }

    /////////////////////////////////////////////////////////
    // name      : clearRecords
    // description: resets the records and deletes the shadow store
    ////////////////////////////////////////////////////////
    public final void clearRecords()
    {
		// Only the first recordCount slots are reset, each to 300000 ms (shown as 05'00'000 by
		// formatTime), id -1 and the default name.
		for (int i = 0; i < this.recordCount; i++)
		{	
			this.recordIds[i] = -1;
			this.recordNames[i] = new char[]{'L','O','T'};
			this.recordTimes[i] = 300000;
		}
		try
		{
			// The reset records are saved before the shadow store is deleted; a failure in either
			// step is only printed.
			saveSettings();
			
			// delete shadow store
			RecordStore.deleteRecordStore("F_R_SHAD");
    	}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /////////////////////////////////////////////////////////
    // name      : loadRecord
    // remark     : loads in shadow record for stage. returns null
    // if no record exists.
    ////////////////////////////////////////////////////////
    public final byte[] loadRecord(int stage)
    {
    	
    	RecordStore r= null;
    	byte[] temp1 = null;
    	try
		{
    		// The store is opened without creating it, so a missing store, or a slot whose id is
    		// -1, raises an exception that is caught, and null is returned.
    		r = RecordStore.openRecordStore("F_R_SHAD", false);
			temp1 = r.getRecord(this.recordIds[stage]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (r != null)
			{
				try {
					r.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		
		return temp1;
    }
    
    /////////////////////////////////////////////////////////
    // name      : saveRecord
    // description: Saves shadow data for record.
    ////////////////////////////////////////////////////////
    public final boolean saveRecord(int stage, byte[] shadows)
    {
    	RecordStore r= null;
		
		try
		{
			int id;
			r = RecordStore.openRecordStore("F_R_SHAD", true);
			
			// A slot that already has a shadow is overwritten in place; otherwise a new record is
			// added and its id kept for the slot.
			if ((id = this.recordIds[stage]) != -1)
			{
				r.setRecord(id, shadows, 0, shadows.length);
			}
			else
			{
				id = r.addRecord( shadows, 0, shadows.length );
			}
			
			this.recordIds[stage] = id;
			
			// The main store is saved so the new shadow id persists; its result becomes the return
			// value, and false is returned on any exception.
			return saveSettings();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			if (r != null)
			{
				try {
					r.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		return false;
    }
    
    /////////////////////////////////////////////////////////
    // name      : growRecordArrays
    // description: Grows all the record arrays. size set by recordCount
    ////////////////////////////////////////////////////////
    public final void growRecordArrays()
    {
		// Precondition: recordCount must already be raised. Entries beyond recordCount in the
		// old arrays are dropped. New slots get the default time 300000, id -1 and name LOT.
		int[] t = this.recordTimes;
		this.recordTimes = new int[recordCount];
		System.arraycopy( t, 0, this.recordTimes, 0, Math.min(t.length, recordCount) );
		// The default-fill loops start at the old length, so only added slots get defaults. For
		// example growing from 4 to 5 copies four entries and sets index 4 to 300000.
		for (int i = t.length; i < this.recordTimes.length; i++)
		{
			this.recordTimes[i] = 300000;
		}
		t = recordIds;
		this.recordIds = new int[recordCount];
		System.arraycopy( t, 0, this.recordIds, 0, Math.min(t.length, recordCount) );
		for (int i = t.length; i < this.recordIds.length; i++)
		{
			this.recordIds[i] = -1;
		}
		
		char[][] n = recordNames;
		this.recordNames = new char[recordCount][];
		
		for (int i = 0; i < n.length && i < recordCount; i++)
		{
			this.recordNames[i] = n[i];
		}
		for (int i = n.length; i < this.recordNames.length; i++)
		{
			this.recordNames[i] = new char[]{'L','O','T'};
		}
    }
    
    /////////////////////////////////////////////////////////
    // name      : startRace
    // description = continues the current race or championship
    /////////////////////////////////////////////////////////
    public final void startRace()
    {
    	// A restored championship resumes at its level intro instead of the engine.
    	if (finished)
    	{
    		showGameOver();
    		return;
    	}

    	// Engine state -1 starts a fresh race at stage modulo 6 in the current mode, hard when the
    	// stage is above 5.
    	if (engine.state == -1)
    	{
    		startLevel( stage % 6, mode, this.stage > 5);	
    	}
    	else if (engine.state == 3)
    	{
    		// In state 3 the track is reloaded and the race restarts with a countdown.
    		engine.showOn(this.display, this);
			menu.stopTicker();
			engine.reloadTrack();
			engine.startCountdown();
			engine.startTicker();
    	}
    	else if (engine.state == 4 || engine.state == 2)
    	{
    		// state is cleared while reloadTrack runs and then put back, so the engine resumes in
    		// the paused or stopped state it had.
    		int lastState = engine.state;
    		engine.state = 0;
    		engine.showOn(this.display, this);
    		engine.pausePending = true;
			engine.reloadTrack();
			engine.state = lastState;
			engine.startTicker();
    	}
    	else
    	{
    		// Any other state starts the championship race for the current stage.
    		startLevel(this.stage, 1, false);
    	}
    }
    
    /////////////////////////////////////////////////////////
    // name      : startLevel
    // description = Starts a new level.
    /////////////////////////////////////////////////////////
    public final void startLevel(int levelNo, int raceType, boolean hard)
    {
    	//remove menuitems
    	menu.stopTicker();
    	// Memory is collected before the old race data is dropped and the new track is loaded.
    	System.gc();
    	System.gc();
    	if (engine == null)
        {
        	engine = new RaceScreen(this);
        }
    	
    	// In comparison mode the engine car is restored from lastLevel before the race loads.
    	if (continueMode)
    	{
    		engine.currentCar = lastLevel;
    	}
        
       // mode, stage and isHardMode are set before the loader thread starts, because runRace reads
       // its parameters from these fields.
       this.mode = (byte)raceType;
       this.stage = (byte)levelNo;
       isHardMode = hard;
       
       engine.showOn(display, this);
       
       // Free up memory
       engine.physics = null;
       RaceScreen.collisionMasks = null;
       engine.images = null;
      
		// Loading runs on its own thread, not on the key or ticker thread that called here.
		new Thread(this).start();
		// The caller pauses briefly after starting the loader thread.
		delayBriefly();
   }
   
   /////////////////////////////////////////////////////////
   // name      : delayBriefly
   // description: collects garbage and sleeps for a moment
   ////////////////////////////////////////////////////////
   public final void delayBriefly()
   {
   	try
   	{
   		// Two collections run before the 200 ms sleep; an interrupted sleep is ignored.
   		System.gc();
   		System.gc();
   		Thread.sleep(200L);
   	}
   	catch (java.lang.Exception p)
   	{
   	}
   }
   
   /**
    * Entry point of the loader thread started by startLevel.
    */
   public final void run() 
   {
   	runRace();
   }
   
   /////////////////////////////////////////////////////////
   // name      : runRace
   // description = Fire up new engine.
   /////////////////////////////////////////////////////////
   public final void runRace()
   {
       	// Parameters are copied from fields that startLevel set before starting this thread.
       	byte levelNo = this.stage;
       	byte raceType = this.mode;
       	boolean hard = isHardMode;
   		
   		engine.state = 0;
   		engine.fadeColor = 61440;
   		engine.loadProgress = 0;
   		engine.updateHudLayout(levelNo, raceType);
		
		// A true result from loadTrack, and from loadAssets below, is handled as a failed load:
		// the ticker stops, images are released and the main menu is shown.
		if (engine.loadTrack(levelNo, hard))
		{
			engine.stopTicker();
			engine.releaseImages();
			showMainMenu();
			return;
		}
		
		boolean useShadow = false;
		
		// shadow to load, -1 for none
		int shadNo = -1;

		byte[] upgrades;
		
		// get shadow according to race type
		if (raceType == 1)
		{
			upgrades = currentScores;
			useShadow = true;
			shadNo = (levelNo + 1) % 5;
		}
		else if (raceType == 2)
		{
			upgrades = savedScores;
			useShadow = true;
			shadNo = 5;
		}
		else
		{
			upgrades = savedScores;
		}
		
		if (engine.loadAssets(useShadow, 0, shadNo))
		{
			engine.stopTicker();
			engine.releaseImages();
			showMainMenu();
			return;
		}

		engine.setupRace(raceType, levelNo, upgrades);
		engine.physics.initBuffer();
		
       	// The race is now live, so Continue is enabled and a championship will be saved.
       	finished = false;
       	raceActive = true;
		
		engine.state = 1;
		engine.stateTimer = 1000;
		
		if (raceType == 2)
		{
			// Record races take their ghost from the shadow store. This is done after the intro state is set so
			// the data is not reset by it.
			byte[] shadowData = loadRecord(levelNo);
			
			engine.setOpponentData(shadowData);
		}
	
		engine.startTicker();
		// The powerslide total is cleared for the new race; showLevelResult later enters it into
		// the high score table.
		RaceScreen.powerslideTotal = 0;
   }
   
   // level > 5 is a hard level
   public final void selectLevel(int level)
   {
	   // Starts the level as a record race (type 2) against its stored shadow; levels 6 and above
	   // use the hard track.
	   isHardMode = level >= 6;
	   startLevel(level, 2, isHardMode);
   }
    
   // =========================================================
   // page builders -- each method shows one menu screen
   // =========================================================

    public final void showMainMenu()
    {
    	if (menu == null)
    	{
    		menu = new MenuScreen(this, display, false);
    	}
    	
    	// The splash images are released before the main menu is built.
    	if(menu.splashImages != null)
		{
			menu.splashImages[0] = null;
			menu.splashImages[1] = null;
			menu.splashImages = null;
		}
    	
    	boolean[] enableItems = new boolean[mainMenuItems.length];
    	
    	// Every entry except Continue is enabled; Continue follows raceActive or finished, and the
    	// page id is 1.
    	for (int i = 1; i < enableItems.length; i++)
    	{
    		enableItems[i] = true;
    	}

    	// continue is only available during a race or championship
    	enableItems[0] = raceActive || finished;
    	
    	menu.setItemsEnabled(mainMenuItems, null, null, 1, g(67), g(7), g(0), 0, enableItems);
    	
    	menu.showOn(display, this);
    }
    
    public final void showPromo()
    {
    	System.gc();
		Object[][] pages =
    	{
            { 
            	g(127)
            }
    	};
		
		int[][] pageSettings = 
    	{
    		{  17       }
    	};
		
		int[][] pageBackground =
    	{
    		{ 0xEEEEEE }
    	};
		// Promo page, id 35; selecting drops the pending race and Back returns to the main menu.
		menu.setPages(pages, pageSettings, pageBackground, 35, g(69), g(68), g(9));
    }
    
    public final void showOptions()
    {	
    	// Row order must match the option cases in handleSelect; rows 0 and 3 show the current
    	// state of their flag.
    	String[] items = new String[4];
    	items[0] = soundOn?g(41):g(42);
    	items[1] = g(47);
    	items[2] = g(48);
    	items[3] = accelLocked?g(45):g(46);

		int state = 3;
	    
	    menu.setItems(items, null, null, state, g(67), g(68), g(4), 2);
    }
    
    public final void showLevelResult(boolean record)
    {
    	
    	// create menu object if needed
    	if (menu == null)
    	{
    		menu = new MenuScreen(this, display, false);
    	}
    	
    	// Clearing a stage restores the full three attempts for the next one.
    	if (record)
    	{
    		remaining = 3;
    	}
    	
    	this.retryFlag = record;
    	
    	int i = 0;
    	int total = 0;
    	int bestTime = Integer.MAX_VALUE;
    	
		// Totals all lap times and finds the best lap. For example laps 40000, 38000 and 39000
		// give a total of 117000 and a best of 38000; with no laps the best stays
		// Integer.MAX_VALUE, which formatTime shows as 99'59'999.
		while(i < engine.cars[engine.currentCar].lapTimes.length)
		{
			total += engine.cars[engine.currentCar].lapTimes[i];
			if (engine.cars[engine.currentCar].lapTimes[i] < bestTime)
			{
				bestTime = engine.cars[engine.currentCar].lapTimes[i];
			}
			i++;
		}
		
		// Championship races (engine mode 1) show the finish dialog with a success or failure
		// sound; other races show a time or comparison result and enter the powerslide total into
		// the high score table.
		if (engine.mode == 1)
		{
			showFinishDialog(bestTime, total, record);
			if (record)
	    	{
	    		menu.playSound(2);
	    	}
			else
			{
				menu.playSound(3);
			}
		}
		else
		{
			if (continueMode)
			{
				showRaceWinner(bestTime, total, this.stage);
			}
			else
			{
				showTimeResult(bestTime, total, this.stage);
			}
			
			addHighScore(RaceScreen.powerslideTotal);
		}
		
    	menu.showOn(display, this);
    }
    
    public final void showRecords()
    {
    	// mode select menu items
    	System.gc();
    	// Builds the game mode menu (id 2); the record race entry (row 2) is enabled only when
    	// some slot has a stored shadow.
    	menu.setItems( raceItems , null, null, 2, g(67), g(68), g(3), 0);
    	
    	boolean yetAnotherRecord = false;
    	
    	for (int i = 0; i < recordIds.length; i++)
    	{
    		if(recordIds[i] != -1)
    		{
    			yetAnotherRecord = true;
    			break;
    		}
    	}

    	menu.setEnabled(new boolean[]{true,true,yetAnotherRecord, true});
    }
    
    public final void showHighScoreList()
    {
    	String[] items = new String[6];
    	boolean[] enableItems =  new boolean[6];
		// Level select, id 8: the first six level names are listed, and only the first recordCount
		// rows are enabled; with 4 slots rows 0 to 3 can be chosen.
		for( int i = 0; i < 6; i++ )
		{
			items[  i ] = upgradeItems[i];
			if (i < this.recordCount)
			{
				enableItems[i] = true;
			}
		}
		
		menu.setItemsEnabled(items, null, null, 8, g(67), g(68), g(11), 0, enableItems);
    }
    
    // record list which leads to a race against a stored shadow
    private void showCarSelect()
    {
    	// Table of position, name and time for every slot; only slots with a stored shadow are
    	// selectable.
    	String[] starsFalls = new String[recordIds.length];
		String[] timeFalls = new String[recordIds.length];
		String[] nameFalls = new String[recordIds.length];
		
		for( int j = 0; j < starsFalls.length; j++ )
		{
			starsFalls[ j ] = (j + 1)  + ".";
			timeFalls[j] = FrancisMidlet.formatTime(this.recordTimes[j]);
			nameFalls[j] = new String(recordNames[j]);
		}
		
		String[][] columns = new String[][]{starsFalls, nameFalls, timeFalls};
		
		int unusedCount = 0;
		
		// only records with a stored shadow can be selected
		boolean[] enableStar = new boolean[recordIds.length];
		for (int i = 0; i < recordIds.length; i++)
		{
			if(recordIds[i] != -1)
			{
				enableStar[i] = true;
				unusedCount++;
			}
		}
		
		// With no stored shadow no page is built, and the previous page stays up.
		if (unusedCount > 0)
		{
			menu.setTable(columns, 4, unusedCount > 0 ? g(107) : null, g(68), selectedMode == 0 ? g(5): g(108), enableStar);
		}
    }
    
    public final void showFinishDialog(int bestTime, int totalTime, boolean isFinish)
    {
		Object[][] pages;
		int[][] pageSettings;
		int[][] pageBackground;
		String title = isFinish?g(24):g(25);
		
		if (isFinish)
		{
			String timeBest = FrancisMidlet.formatTime(bestTime);
			String timeTotal = FrancisMidlet.formatTime(totalTime);
			
			pages = new Object[][] 
	    	{
	            { title, g(15), timeBest, g(16), timeTotal}
	    	};
			
			pageSettings = new int[][] 
	    	{
	    		{  17,  20,  24,  20, 24}
	    	};
			
			pageBackground = new int[][] 
	    	{
	    		{  0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE}
	    	};
		}
		else
		{
			// On failure the text tells how many attempts will be left. remaining 2 uses its own
			// string, and otherwise {0} becomes remaining - 1, so 3 shows "2".
			String message = remaining == 2 ? g(27): formatMessage(g(26), new String[]{"" + (remaining - 1)});
			
			pages = new Object[][] 
	    	{
	            { title, "", message }
	    	};
			
			pageSettings = new int[][] 
	    	{
	    		{  17, 17 , 17  }
	    	};
			
			pageBackground = new int[][] 
	    	{
	    		{   0xEEEEEE, 0xEEEEEE, 0xEEEEEE }
	    	};
		}
		
    	// Finish dialog, id 10; its select handler decides between the next stage, another attempt
    	// and the end of the championship.
    	menu.setPages(pages, pageSettings, pageBackground, 10,  g(69), null, g(9));
    }
    
    // level intro page
    public final void showGameOver()
    {
    	// The page shown before is kept in pendingState so Back from the intro can return to it.
    	pendingState = menu.defaultIndex;
    	
    	String title = pendingState != 2 && pendingState != 23 ? g(68) : g(68);
		
		Object[][] pages = 
    	{
            { "",  formatMessage(g(23), new String[]{"" + (stage + 1)})}
    	};
		
		int[][] pageSettings = 
    	{
    		{  0,   17     }
    	};
		
		int[][] pageBackground = 
    	{
    		{	-1, 0xEEEEEE }
    	};
    	
    	menu.setPages(pages, pageSettings, pageBackground, 9, g(69), title, g(9));
    }
    
    // player enters initials
    public final void showNameEntry()
    {
    	// Returning from page 7 keeps the saved origin, so Back from name entry still reaches the
    	// right page.
    	if (menu.defaultIndex != 7)
    	{
    		pendingState = menu.defaultIndex;
    	}
        
	    // Name entry starts at the first char while the third is still empty, otherwise at the
	    // last.
	    menu.setTextEntry(g(49), playerName, 6, playerName[2] == '\0' ? 0 : 2, g(69), g(70), g(68), g(92), g(49));
    }
    
    public final void showConfirm()
    {
		Object[][] pages = 
    	{
            { 
            	g(94)
            }
    	};
		
		int[][] pageSettings = 
    	{
    		{  17       }
    	};
		
		int[][] pageBackground = 
    	{
    		{  0xEEEEEE }
    	};
		// Clear data confirmation, id 17; selecting clears, Back returns to options.
		menu.setPages(pages, pageSettings, pageBackground, 17, g(92), g(68), g(93));
    }
    
    public final void showNotice()
    {
		Object[][] pages = 
    	{
            { 
            	g(96)
            }
    	};
		
		int[][] pageSettings = 
    	{
    		{  17       }
    	};
		
		int[][] pageBackground = 
    	{
    		{  0xEEEEEE }
    	};
		
		// Notice after clearing, id 18; selecting returns to options.
		menu.setPages(pages, pageSettings, pageBackground, 18, g(69), null, g(95));
    }
    
    // info menu
    public final void showStartMenu()
    {
        // Info menu, id 5; the selected row goes to showMessage.
        menu.setItems( optionItems , null, null, 5, g(67), g(68), g(6), 0);
    }
    
    // =========================================================
    // info pages
    // =========================================================

    public final void showMessage(int prizeIndex)
    {
    	// Row 0 opens the chain of info pages starting at id 29.
    	if (prizeIndex == 0)
        {
			showInfo(29); 
			return;
        }

    	String message;
    	int state;
    	// Row 1 becomes message page 20; other rows become page 21, and both lead back to the info
    	// menu.
    	if (prizeIndex == 1)
    	{
    		message = g(53);
    		state = 20;
    	}
    	else if (prizeIndex == 127)
        {
    		message =  "Plus de jeux sur ton mobile ?  Envoie PLUS au 2 33 33 . ou clique sur Orange World > Juex";
    		state = 21;
    	}
    	else
    	{
    		message = g(60);
    		state = 21;
    	}
    	
    	// Index 127 is mapped to 0 so the title lookup stays inside the three-entry labelItems.
    	if (prizeIndex == 127)
    	{
    		prizeIndex = 0;
    	}
 
    	Object[][] pages = 
        {
            { 
            	message 
            }
        };
    	
    	int[][] pageSettings = 
        {
        	{  17     }
        };
    	
    	int[][] pageBackground = 
        {
        	{  0xEEEEEE }
        };
			
		menu.setPages(pages, pageSettings, pageBackground, state, null, g(68), labelItems[prizeIndex]);
    }
    
    public final void showInfo(int index)
    {
		// Page ids 29 to 33 map to messageItems indexes 0 to 4.
		String message = messageItems[index - 29];
		
    	Object[][] pages = 
        {
            { 
            	message 
            }
        };
    	
    	int[][] pageSettings = 
        {
        	{  17     }
        };
    	
    	int[][] pageBackground = 
        {
        	{  0xEEEEEE }
        };
    	String label = g(70);
    	
    	// the last info page has no next page
    	if (index >= 33)
    	{
    		label = null;
    	}
		menu.setPages(pages, pageSettings, pageBackground, index, label, g(68), labelItems[0]);
    }
    
    public final void showTimeResult(int bestTime, int totalTime, int idx)
    {
		String fixturemessageOne = FrancisMidlet.formatTime(bestTime);
		timeText = FrancisMidlet.formatTime(totalTime);
		
		String fixturemessageThree = "";
		int altTime = 0;
		
		// compare with the stored record time for this level
		if (idx < this.recordTimes.length)
		{
			altTime = this.recordTimes[idx] - totalTime;
			fixturemessageThree = FrancisMidlet.formatTime(this.recordTimes[idx]);
		}
		
		recordBeaten = false;
		
		if (altTime > 0)
		{
			recordBeaten = true;
			
			// Outside a championship a beaten record is kept only when the car has replay data;
			// the time, the player's initials and the replay are stored in the slot of the level.
			if (engine.mode != 1)
			{
				byte[] recordReplay = engine.cars[engine.currentCar].getReplayData();
				
				if (recordReplay == null)
				{
					recordBeaten = false;
				}
				else
				{
					recordTimes[idx] = totalTime;
					recordNames[idx][0] = playerName[0];
					recordNames[idx][1] = playerName[1];
					recordNames[idx][2] = playerName[2];
						
					// If the shadow cannot be saved, the error page replaces the result page.
					if (!saveRecord(idx, recordReplay))
					{
						showError();
						return;
					}
				}
			}
			
			if (recordBeaten)
			{
				menu.playSound(2);
			}
			else
			{
				menu.playSound(3);
			}
		}
		
		Object[][] pages = new Object[][] 
	    {
	        { g(15), fixturemessageOne, g(16), timeText, g(17), fixturemessageThree, "PowerSlide:", Integer.toString(RaceScreen.powerslideTotal) }
	    };
		
		int[][] pageSettings = new int[][] 
	    {
	    	{  20,  24,  20, 24, 20, 24, 20, 20 }
	    };
			
		int[][] pageBackground = new int[][] 
	    {
	    	{  0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE }
	    };
		
    	// Race result page, id 11; its select handler reads recordBeaten and timeText set here.
    	menu.setPages(pages, pageSettings, pageBackground, 11, g(69), null, g(14));
    }
    
    public final void showContinueDialog(boolean fail, boolean restart)
    {
    	String[] items;
		String message = null;
    	// The fail argument receives recordBeaten from its callers, so true picks the text for a
    	// beaten record.
    	if (fail)
    	{
    		message = g(18)+"\n" + timeText;
    	}
    	else
    	{
    		message = g(19)+"\n" + timeText;
    	}
    	
    	items = new String[3];
    	
    	items[0] = g(20);
    	items[2] = g(1);
    	int state;
    	
    	// restart picks the restart dialog (id 12) for level races and the rerun dialog (id 13)
    	// for record races; only the middle row text differs.
    	if (restart)
    	{
    		state = 12;
    		items[1] = g(21);
    	}
    	else
    	{
    		state = 13;
    		items[1] = g(22);
    	}
    	
    	// In comparison mode the dialog is shown without the time message.
    	if (continueMode)
    	{
    		message = null;
    	}
    	
    	menu.setItems(items, message, null, state, g(67), null, g(14), 0);
    }
    
    public final void showRaceWinner(int bestTime, int totalTime, int idx)
    {
		FrancisMidlet.formatTime(bestTime);
		// timeText is set for the continue dialog that follows.
		timeText = FrancisMidlet.formatTime(totalTime);

	    int i = 0;
		int total2 = 0;
	    int total = 0;
    	
		// Sums the laps of cars 0 and 1 over the lap count of the current car; the lower total
		// wins, and a tie goes to the second car.
		while(i < engine.cars[engine.currentCar].lapTimes.length)
		{
			total2 += engine.cars[0].lapTimes[i];
			total += engine.cars[1].lapTimes[i];
			i++;
		}
		
		String winnerText = "";

		try
		{
			if (total2 < total)
			{
				winnerText = "Player 1 wins";
			}
			else
			{
				winnerText = "Player 2 wins";
			}
		} catch (Exception ex) {
		}
		String timeBest = FrancisMidlet.formatTime(total2);
		String timeTotal = FrancisMidlet.formatTime(total);
		
		Object[][] pages = 
    	{
            { "Player 1 time", timeBest, "Player 2 time", timeTotal, winnerText, " "}
    	};
		
		int[][] pageSettings = 
    	{
    		{  20,      24,     20,       24,    20,    24  }
    	};
		
		int[][] pageBackground =
    	{
    		{ 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE, 0xEEEEEE  }
    	};
		// Uses the race result id 11, so selecting leads on through the same handler as
		// showTimeResult.
		menu.setPages(pages, pageSettings, pageBackground, 11, g(69), null, g(14));
    }
    
    // shows the prompt for a newly unlocked record slot
    public final void showPrompt(int messageIndex)
    {
    	// promptItems index 3 gets its own header; indexes 0 and 1 share the other one.
    	String message = promptItems[messageIndex];
    	
    	Object[][] pages = 
    	{
            { message }
    	};
    	
    	int[][] pageSettings = 
    	{
    		{  17     }
    	};
    	
    	int[][] pageBackground = 
    	{
    		{ 0xEEEEEE  }
    	};
    	
    	String header = messageIndex == 3 ? g(62) : g(61);
    	
    	// Unlock prompt, id 25; the next page depends on the race mode.
    	menu.setPages(pages, pageSettings, pageBackground, 25, g(69), null, header);
    }
    
    // shows all 3 upgrade categories and disables maxed out
    // categories
    public final void showUpgradePicker()
    {
    	int levels = 3;
    	
    	boolean[] enableUpgrade = new boolean[]{true, true, true};
    	
	    // Upgrades are capped at level 3 through stage 4 and at 4 after that.
	    if(stage >4)
	    {
	    	levels = 4;
	    }

	    // Each row shows the next level, clamped to the cap, and a category already at the cap is
	    // disabled. For example speed at 3 on stage 2 gives 4, which is clamped to 3 and disabled.
	    int i = currentScores[2] + 1;
	    if(i > levels)
	    {
	    	i = levels;
	    	enableUpgrade[2] = false;
	    }

	    int t = currentScores[0] + 1;
	    if(t > levels)
	    {
	    	t = levels;
	    	enableUpgrade[0] = false;
	    }
	    
	    int x = currentScores[1] + 1;
	    if(x > levels)
	    {
	    	x = levels;
	    	enableUpgrade[1] = false;
	    }
		
	    String speedString = formatMessage(g(101), new String[]{"" + i});
	    String tractionString = formatMessage(g(99), new String[]{"" + t});
		String aerodynamicsString = formatMessage(g(100), new String[]{"" + x});

		// Row order traction, aerodynamics, speed matches currentScores indexes 0, 1, 2, which the
		// upgrade handler increments by row.
		String[] items = new String[]{tractionString, aerodynamicsString, speedString};

		int state = 14;
	    
	    menu.setItems(items, g(29), null, state, g(67), null, g(28), 0);
    	
    	menu.setEnabled(enableUpgrade);
    }
    
    // shows the new level of the chosen upgrade
    public final void showStatChange(int value)
    {
		String[] level = new String[]{"" + currentScores[value]};

		int[][] pageSettings = new int[][] 
    	{
    		{  17,   17, 17,    17  }
    	};

		Object[][] pages = new Object[][]
		{
			{ null, " ", null, null }
		};
		Object[] messages = pages[0];
		
		// Index 2 is speed, 0 traction and 1 aerodynamics, matching the picker order.
		if (value == 2 )
		{
			messages[0] = formatMessage(g(101), level);
			messages[2] = g(33);
		}
		else if (value == 0 )
		{
			messages[0] = formatMessage(g(99), level);
			messages[2] = g(31);
		}
		else
		{
			messages[0] = formatMessage(g(100), level);
			messages[2] = g(32);
		}
		
		// Page id 28; selecting moves on to the next stage intro.
		menu.setPages(pages, pageSettings, (int[][]) null, 28, g(69), null , g(30));
    }

    public final void showQuit()
    {
		String message = g(40);
		Object[][] pages = 
    	{
            { message }
    	};
		
		int[][] pageSettings = 
    	{
    		{  17     }
    	};
		
		int[][] pageBackground = 
    	{
    		{  0xEEEEEE }
    	};

		// Championship over page, id 16; selecting returns to the main menu.
		menu.setPages(pages, pageSettings, pageBackground, 16, g(69), null , g(40));
    }

    // shows the difference between the new and the stored upgrade levels
    public final void showStatDiff()
    {
		String[] changeStrings = new String[3];
				
		// Each category shows its change from the saved level with a sign; current 3 against saved
		// 1 gives "+2", and no change gives "+0".
		int change = currentScores[2] - this.savedScores[2];
		int m = currentScores[0] - this.savedScores[0];
		int s = currentScores[1] - this.savedScores[1];

		if (change >= 0)
		{
			changeStrings[2] = "+" + change;
		}
		else
		{
			changeStrings[2] = "" + change;
		}
		
		if (m >= 0)
		{
			changeStrings[0] = "+" + m;
		}
		else
		{
			changeStrings[0] = "" + m;
		}

		if (s >= 0)
		{
			changeStrings[1] = "+" + s;
		}
		else
		{
			changeStrings[1] = "" + s;
		}
				
		String obHelp = formatMessage(g(97), changeStrings);

		Object[][] pages2 = new Object[][]{
            	{    g(37), obHelp }
    	};

		int[][] pageSettings2 = 
    	{
    		{  17,       17 }
    	};
	
		int[][] pageBackground = 
    	{
    		{  0xEEEEEE, 0xEEEEEE}
    	};
	
		// Upgrade summary, id 26; selecting keeps the new levels and Back discards them.
		menu.setPages(pages2, pageSettings2, pageBackground, 26, g(38), g(39), g(36));
    }
    
    // new record page with the player's initials
    public final void showNameInput()
    {
    	Object[][] pages = 
    	{
            { new String(playerName), null, g(35) }
    	};
		
		int[][] pageSettings = 
    	{
    		{  17,   17,    17    }
    	};
		
		int[][] pageColors = 
    	{
    		{  	0xEEEEEE,   -1,    0xEEEEEE }
    	};
    	// New record name page, id 15, shown when a championship ends.
    	menu.setPages(pages, pageSettings, pageColors, 15, g(69), null, g(34));
    }
    
    public final void showError()
    {
    	Object[][] pages = 
    	{
    		{ g(66)}
    	};
		
		int[][] pageSettings = 
    	{
    		{  17     }
    	};
		
		int[][] pageBackground = 
    	{
    		{  0xEEEEEE }
    	};
    	
        // Storage error page, id 27; selecting returns to the main menu.
        menu.setPages(pages, pageSettings, pageBackground, 27,  g(69), null, g(65));
    }
    
    /**
     * Loads string values from the resource file for the selected language.
     * @return the string array containing the strings
     */
    public final String[] loadStrings()
    {
		String property = System.getProperty("microedition.locale");
		
		if (property == null || property.length() < 2)
		{
			// the result is not used
			getAppProperty("Locale");
		}
		
		String ll = "";
		// The locale index picks the two-letter resource name; any index outside 0 to 4 falls back
		// to the same file as index 2.
		switch ( FrancisMidlet.locale)
		{
			case 0: ll = "sp"; break;
			case 1: ll = "gr"; break;
			case 2: ll = "en"; break;
			case 3: ll = "it"; break;
			case 4: ll = "fr"; break;
			default: ll = "en"; break;
		}

		com.bradetro.j2me.io.BlockReader fileReader = new com.bradetro.j2me.io.BlockReader("/res/" + ll + ".loc");
		
		// If the file has no blocks, the first two letters are tried, and then the name from the
		// Locale application property.
		if (fileReader.getBlockCount() == 0)
		{
			// No such file, try short locale
			fileReader.close();
			String id = ll.substring(0, 2);
			fileReader = new com.bradetro.j2me.io.BlockReader("/res/" + id + ".loc");
			if (fileReader.getBlockCount() == 0)
			{
				// No such file, try app property
				fileReader.close();
				String appLocale = getAppProperty("Locale");
				
				fileReader = new com.bradetro.j2me.io.BlockReader("/res/" + appLocale + ".loc");
			}
		}
    	
    	byte[] temp1 = fileReader.readBytes();
		ByteArrayInputStream i;
		DataInputStream dis;
		String[] strings = null;
		
		i = new ByteArrayInputStream(temp1);
		dis = new DataInputStream(i);
		
		try
		{
			// The resource holds a short count followed by that many UTF strings. A read error
			// leaves the array as far as it was filled, or null when the count could not be read.
			short n = dis.readShort();
			strings = new String[n];
			
			for( int j = 0; j < n; j++ )
			{
				strings[ j ] = dis.readUTF();
			}
			
			dis.close();
			i.close();
		}
		catch (IOException e)
		{ 
		}
		finally
		{
			fileReader.close();
		}
    	
    	 return strings;
    }
    
    /*######################################################
    # 
    # NAME: g
    # PARAM: int id -- ID of string to return
    # RETURN: String
    # DESC: Returns a translated String with id 'id'
    #######################################################*/
    public static final String g(int id)
    {
    	// Returns an empty string until loadStrings has run; an id outside the loaded table throws
    	// ArrayIndexOutOfBoundsException.
    	if (strings == null)
    	{
    		return "";
    	}
    	return strings[id];
    }
    
    public static final void initArrays()
    {
    	// The main menu gets a sixth entry only when extraUnlocked is set and locale is 4; the
    	// first five rows keep the order that handleSelect case 1 relies on.
    	if (extraUnlocked && locale == 4)
    	{
    		mainMenuItems = new String[]{   g(2),    g(3),      g(5),      g(4),   g(6),  "+ de jeux"};
    	}
    	else
    	{
    		mainMenuItems = new String[]{   g(2),    g(3),      g(5),      g(4),   g(6)	};
    	}
    	
		 upgradeItems = new String[]{   g(74),   g(75),     g(76),    g(77),   g(78),   g(79),   g(80),   g(81),
				 								   g(82),   g(83),      g(84),   g(85),    g(86),     g(87)};
		 
		 optionItems = new String[]{    g(50),   g(51),     g(52)   };
		 
		 messageItems = new String[]{   g(55),   g(56),g(57),g(58),g(59)};
		 
		 labelItems = new String[]{     g(50), g(51), g(52) };
		 // Row order must match the game mode cases in handleSelect: level select, championship,
		 // record list, comparison.
		 raceItems = new String[]{          g(8), g(9), g(108), g(114)};
		 promptItems =  new String[]{   g(88), g(89), g(90), g(91)};
		 String[] extraLabels =  new String[]{   g(109), g(110), g(111), g(112)};
		 RaceScreen.messages = new String[]{         g(73), "1", "2", "3"};
		 
		 // commandAction recognises Back by comparing labels with MenuScreen.backLabel, so every Back
		 // label must use g(68).
		 MenuScreen.okLabel = g(67);
		 MenuScreen.backLabel = g(68);
    }
    
    /**
     * Formats a time in milliseconds as mm'ss'mmm
     * @return the formatted time
     */
    public static final String formatTime(int time)
    {
    	final char[] str = new char[] 
		    	 						{
		    	   	    					' ',' ','\'',' ',' ','\'',' ',' ',' '
		    	 	    				};
    	// Times are clamped to 5999999 ms so the minutes fit two digits. For example 83456 gives
    	// min 1, sec 23 and mil 456, written as 01'23'456.
    	int pTime = time >= 5999999 ? 5999999 : time;
    	
    	int min	= pTime / 60000;
		int sec	= (pTime % 60000) / 1000;
		int mil	= pTime % 1000;
		
		str[0] = (char)('0' + min/10);
		str[1] = (char)('0' + min%10);
		str[3] = (char)('0' + sec/10);
		str[4] = (char)('0' + sec%10);
		str[6] = (char)('0' + mil/100);
		str[7] = (char)('0' + mil%100/10);
		str[8] = (char)('0' + mil%10);
		
		return new String(str);
    }
    
    /**
     * Formats a string with parameters. Any sequence in the form '{#}' where # is 
     * a parameter index will be replaced with the parameter value. eg., formatMessage("h={0}", 
     * new String[] {"5"}) will produce "h=5".
     * @param text the text
     * @param params the parameter array for the string
     * @return the formatted String
     */
    public static final String formatMessage(String text, String[] params)
    {
    	StringBuffer newtext = new StringBuffer(text);
    			
    	// Placeholders are replaced index by index, each by searching again from the start; every
    	// occurrence of the same placeholder is replaced.
    	for (int i = 0; i < params.length; i++)
    	{
    		String toReplace = new StringBuffer(3).append("{").append(i).append("}").toString();
    		int index = newtext.toString().indexOf(toReplace);
    		
    		while (index >= 0)
    		{
    			newtext.delete(index, index + toReplace.length());
    			newtext.insert(index, params[i]);
    			
    			index = newtext.toString().indexOf(toReplace);
    		}
    	}
    	
    	return newtext.toString();
    }
    
    public static final synchronized void paintBackground(Graphics g)
    {
    	// The fill assumes a 128 by 160 screen.
    	g.setColor(0x314341);
    	g.fillRect(0, 0, 128, 160);
    	g.setColor(0xF30502);
    	g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    	int x = 0;
    	// plot 11 tiles along the ground
    	for (int i = 0; i < 11; i++)
    	{
    		if (tileImage != null)
    		{
    			g.drawImage(tileImage, x, 140, Graphics.TOP | Graphics.LEFT);
    		}
    		
    		x += 12;
    	}
    	
    	for (int y = 21; y < 140; y += 4)
    	{
    		int endY;
    		for (endY = y + 1; endY >= 140; endY--)
    		{
    		}
    		g.drawLine(-1, y, -1, endY);
    	}
    	
    	// overlay placed in the center at the bottom
    	if (overlayImage != null)
    	{
    		g.drawImage(overlayImage, 64, 160, Graphics.BOTTOM | Graphics.HCENTER);
    	}
    	
    	// logo for the first language
    	if(locale == 0)
    	{
    		g.drawImage(superslotImage, 0, 0, 0);
    	}
    }
    
    /**
     * creates a new high score table with the score inserted and
     * copies it over the current one
     * @param score
     */
    public final void addHighScore(int score)
    {
    	// Keeps the table in ascending order with the best score at index 4.
    	int[]   tempHighsScores = new int[5];
    	String[] tempHighNames = new String[5];
    	
    	// Walks down from the top until the score is at least the stored one, inserts it there and
    	// shifts lower entries down, dropping index 0. For example {10,20,30,40,50} with 35
    	// becomes {20,30,35,40,50}; a score below all five leaves the table as it was.
    	for (int i = 4; i >= 0;)
    	{
    		// current score is less than indexed place?
    		if (score < highScores[i])
    		{
    			tempHighsScores[i] = highScores[i];
    			tempHighNames[i] = highNames[i];
    			i--;
    		}
    		else
    		{
    			// set current score in index
    			tempHighsScores[i] = score;
    			//copy player name into index
    			tempHighNames[i] = new String(playerName);
    			
    			// cascade down previous scores lower in index than current score
    			for (int j = i-1; j > -1; j--)
    			{
    				tempHighsScores[j] = highScores[j+1];
    				tempHighNames[j] = highNames[j+1];
    			}
    			
    			break;
    		}
    	}
    	
    	// finally copy our temp arrays to the high score array
		for( int i = 0; i < 5; i++ )
		{
			this.highScores[i] = tempHighsScores[i];
			highNames[i] = tempHighNames[i];
		}
    }
    
    public final void showHighScores()
    {
    	System.gc();
    	String[][] columns = new String[5][];
    	columns[0][0] = highNames + "   " + Integer.toString(highScores[4]);
    	columns[0][1] = highNames + "   " + Integer.toString(highScores[3]);
    	columns[0][2] = highNames + "   " + Integer.toString(highScores[2]);
    	columns[0][3] = highNames + "   " + Integer.toString(highScores[1]);
    	columns[0][4] = highNames + "   " + Integer.toString(highScores[0]);
    	
    	boolean[] enable = new boolean[4];
    	
    	enable[0] = false;
    	enable[1] = false;
    	enable[2] = false;
    	enable[3] = false;
    	
    	menu.setTable(columns, 4, "PowerSlide", g(68), g(5), enable);
    }
    
    // high score table, best score first
	private void showHighScoreListPrivate()
	{
		String[] levels = new String[5];
		String[] starsFalls = new String[5];
		String[] timeFalls = new String[5];
		
		// Lists the best entry first by reading from index 4 down.
		for( int j = 0; j < 5; j++ )
		{
			levels[ j ] = (j + 1) + " " + highNames[4 - j];
			starsFalls[j] = "   ";
			timeFalls[j] = "  . " + Integer.toString(highScores[4 - j]);
		}

		String[][] columns = new String[][]{levels, timeFalls, starsFalls};
		
		boolean[] enableStar = new boolean[5];
		for (int i = 0; i < 5; i++)
		{
			enableStar[i] = true;
		}
		
		// A null left label makes select on this table (id 4) only redraw it; the title depends on
		// where the table was opened from.
		menu.setTable(columns, 4, null, g(68), this.selectedMode == 0 ? g(5) : g(108), enableStar);
	}

    public final void showQuitDialog()
    {
    	System.gc();
    	
		Object[][] pages = 
    	{
            { 
            	g(128)
            }
    	};
		
		int[][] pageSettings = 
    	{
    		{  17     }
    	};
		
		int[][] pageBackground = 
    	{
    		{  0xEEEEEE }
    	};
		
		// Quit confirmation, id 36; selecting ends the MIDlet through destroyApp, Back returns to
		// the main menu.
		menu.setPages(pages, pageSettings, pageBackground, 36, g(122), g(123), g(9));	
    }
}
