/*
 * Runs the game's menu layer. The constructor loads settings through subclass hooks and shows a
 * splash canvas, and the splash later hands control to the main menu. Each menu or form registers
 * this object as its command listener, and each show method records its id in screen.
 * handleCommand then routes OK and Back by that screen and the selected item. List positions are
 * turned into fixed item constants through the enabled flags and mapSelection, so menus can hide
 * entries without renumbering. Settings persist as one record in a record store, written by
 * writeState and read by readState, and destroyApp saves them on exit.
 */
package com.bradetro.j2me.skatetrix;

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

import com.bradetro.j2me.common.Globals;

/**
 * Base MIDlet handling the splash screen, the menus and the settings storage.
 */
public class GameMidlet extends MIDlet implements CommandListener
{

	/**
	 * Name of the record store whose first record holds the serialized settings; loadSettings
	 * opens it without creating it, while saveSettings creates it on demand.
	 */
	public static final String RECORD_STORE_NAME = "MGAMES";


				// states
	protected static final int SCREEN_MAIN = 0;
	protected static final int SCREEN_NEW_GAME = 1;
	protected static final int SCREEN_PAUSE = 2;
	protected static final int SCREEN_LEVELS = 3;
	protected static final int SCREEN_DIFFICULTY = 4;
	protected static final int SCREEN_HIGH_SCORES = 5;
	protected static final int SCREEN_HELP = 6;
	protected static final int SCREEN_GAMEPLAY_HELP = 7;
	protected static final int SCREEN_CONTROLS_HELP = 8;
	protected static final int SCREEN_CREDITS = 9;
	protected static final int SCREEN_OPTIONS = 10;
	protected static final int SCREEN_LOAD_SAVE = 11;
	protected static final int SCREEN_DEMO_INTRO = 12;
	protected static final int SCREEN_DEMO_OUTRO = 13;
	protected static final int SCREEN_DEMO_LIMITS = 14;
	protected static final int SCREEN_EXIT = 15;
	/**
	 * SCREEN_NONE is current during the splash and after startGame; Back does nothing while it is
	 * set.
	 */
	protected static final int SCREEN_NONE = 16;
	

    /**
     * Size of the enabled array; mapSelection only adjusts indexes below this.
     */
    protected static final int ITEM_COUNT = 10;

	/**
	 * Item constants are logical menu positions returned by mapSelection; the help, load/save,
	 * new-game and options menus reuse the first few simply as positions 0, 1 and 2.
	 */
	protected static final int ITEM_CONTINUE = 0;
	protected static final int ITEM_START = 1;
	protected static final int ITEM_LOAD_SAVE = 2;
	protected static final int ITEM_OPTIONS = 3;
	protected static final int ITEM_HIGH_SCORES = 4;
	protected static final int ITEM_HELP = 5;
	protected static final int ITEM_QUIT = 6;
	protected static final int ITEM_EXIT = 7;


	protected static final int STATE_IDLE = 0;
	protected static final int STATE_PAUSED = 1;

	protected static final int STATE_OVER = 2;


	protected static final int MODE_FREE = 0;
	protected static final int MODE_TIMED = 1;

	protected static final int DIFFICULTY_EASY = 0;
	protected static final int DIFFICULTY_MEDIUM = 1;
	protected static final int DIFFICULTY_HARD = 2;

	protected static final int MOVE_LEFT = 0;
	/**
	 * MOVE_RIGHT is also used by showOptions as an index into enabled, where it flags slot 1.
	 */
	protected static final int MOVE_RIGHT = 1;		
	
	
	// UI STUFF
	public SplashScreen splash;
	public Display display;
	
	public RecordStore recordStore;
	public long recordId;
	
	// commands	
	public Command okCommand = new Command("OK", Command.OK, 1);
    public Command backCommand = new Command("Back", Command.EXIT, 2);
    public Command quitCommand = new Command("Quit", Command.EXIT, 1);
    
    // flags
    public static boolean soundsOn;
    /**
     * Both flags are static so SoundCanvas can read them; the options menu toggles them.
     */
    public static boolean vibrationOn;
	
	/**
	 * When true the main menu lists Continue; pauseApp and pauseGame set it, and choosing Continue
	 * clears it.
	 */
	public boolean hasSave;
	
	/**
	 * Id of the screen shown last; handleCommand routes by this value alone, so every show method
	 * must update it.
	 */
	protected int screen;
	/**
	 * Per-slot flags indexed by ITEM_ constants; a true slot is an item left out of the current
	 * List, and mapSelection skips over it.
	 */
	protected boolean[] enabled;
	
	public String title;
	public String[] menuItems;
	private int lastAction;
	
	public boolean needsRedraw = false;
	
	/**
	 * main
	 */
	public GameMidlet()
	{
		System.getProperty("microedition.platform");
    Globals.value = 0;

	recordId = -1;
	
		
		display = Display.getDisplay(this);
		
		// start up the splash screen
		splash = new SplashScreen(this);
		
		needsRedraw = true;
		
		// onInit runs after display and splash exist but before loadSettings, so a subclass can
		// prepare whatever readState fills in.
		onInit();

		loadSettings();

					// set these for the splash screen but go to NONE
		screen = GameMidlet.SCREEN_NONE;
		// The array must exist before resetSelections, which writes each slot.
		enabled = new boolean[GameMidlet.ITEM_COUNT];
		resetSelections();

		// onReady runs once settings are loaded and the flags are reset, just before the splash is
		// shown.
		onReady();

		display.setCurrent(splash);
		// From here the splash's timer thread drives the hand-off to showMainMenu.
		splash.start();
	}	
	
	/**
	 * Sub class hook
	 */
	public void onInit()
	{
	}	

	/**
	 * Sub class hook
	 */
	public void onReady()
	{
	}

	/**
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp()
	{
	}
	

	/**
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp()
	{
		// Pausing during the splash skips straight to the main menu; pausing while any other
		// Canvas is shown marks a save, so Continue appears, and shows the pause menu.
		if(display.getCurrent() instanceof SplashScreen)
			showMainMenu();
		else
			if(display.getCurrent() instanceof Canvas)
			{
				hasSave = true;	
				pauseGame();
			}
	}


	/**
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional)
	{
		// Settings are saved on every destroy, whether it comes from the Quit command, the Quit
		// item or the platform.
		saveSettings();
	}	

	/**
	 * Return to the menu.
	 */
	public void backToMenu()
	{
		showMainMenu();
	}


	/**
	 * Start or continue to play game depending on parameter
	 * @param continueGame continue game else start a new one
	 */
	public void startGame(boolean continueGame)
	{
		// Setting SCREEN_NONE makes Back a no-op during play; the base method does not use
		// continueGame.
		screen = SCREEN_NONE;
		needsRedraw = true;	
	}
	

	/**
	 * Display menu allowing to play new game or continue existing game
	 */
	public void showMainMenu()
	{
		List menu = new List("Sk8Trix", List.IMPLICIT);

		resetSelections();

		// Continue is listed only when there is a save; otherwise its slot is flagged, so
		// mapSelection shifts every later List index up by one.
		if (hasSave) {
			menu.append("Continue", null);
		} else {
			enabled[ITEM_CONTINUE] = true;
		}
		menu.append("New Game", null);
		// Load/Save is never listed, so its slot is always flagged; for example, with no save,
		// List index 1 (Options) becomes 2 at slot 0 and 3 at slot 2, which gives ITEM_OPTIONS.
		enabled[ITEM_LOAD_SAVE] = true;
		menu.append("Options", null);
	  	menu.append("Hi Scores", null);
	  	menu.append("Help", null);
	  	menu.append("Quit", null);
	  	enabled[ITEM_EXIT] = true;

        menu.addCommand(okCommand);
        menu.addCommand(quitCommand);
        menu.setCommandListener(this);

        display.setCurrent(menu);
        
		// The splash calls this from its timer thread when done, and pauseApp may call it
		// mid-splash. Taking splash under the lock makes the hand-off happen once and frees it.
		SplashScreen s;
		synchronized(this)
		{
			s = splash;
			splash = null;
		}
		if(s != null)
		{
			s.stop();
			System.gc();
		}		
		// screen is assigned last, so a caller such as pauseGame can overwrite it afterwards.
		screen = SCREEN_MAIN;
	}	
	
	
	/**
	 * Choose level before starting new game
	 */
	public void showNewGameMenu()
	{
		List menu = new List("New Game", List.IMPLICIT);

		resetSelections();

		menu.append("Start", null);
		// Start stays at List index 0 and maps to ITEM_CONTINUE; flagging slot 1 makes Levels
		// (index 1) map to ITEM_LOAD_SAVE, which the SCREEN_NEW_GAME branch sends to showLevels.
		enabled[ITEM_START] = true;
	  	menu.append("Levels", null);

        menu.addCommand(okCommand);
        menu.addCommand(backCommand);
        menu.setCommandListener(this);

        display.setCurrent(menu);
        screen = SCREEN_NEW_GAME;
	}
	

	/**
	 * Pause while in game
	 */
	public void pauseGame()
	{
		hasSave = true;
		showMainMenu();
		// Reuses the main menu with Continue shown, then overrides screen; handleCommand routes
		// SCREEN_PAUSE the same way as SCREEN_MAIN.
		screen = SCREEN_PAUSE;
	}

	
	
	/**
	 * Display level chooser menu.
	 */
	public void showLevels() 
	{
	}
	
	/**
	 * Set game difficulty
	 */
	public void showDifficulty()
	{
		Form difficulty = new Form("Difficulty");
      
        difficulty.append("Difficulty");
        difficulty.addCommand(backCommand);
        difficulty.setCommandListener(this);
      	display.setCurrent(difficulty);
        // Back from this form returns to the New Game menu.
        screen = SCREEN_DIFFICULTY;        
	}


	/**
	 * Display high scores listing
	 */
	public void showHighScores()
	{
		// Only records the screen id and shows nothing new; Back then falls to the default case
		// and shows the main menu.
		screen = SCREEN_HIGH_SCORES;
	}
	
	
	/**
	 * Display first help menu 
	 */
	public void showHelp()
	{
		List menu = new List("Help", List.IMPLICIT);

		// No slots are flagged, so List indexes 0 to 2 pass through mapSelection unchanged and are
		// read as ITEM_CONTINUE, ITEM_START and ITEM_LOAD_SAVE.
		resetSelections();

		menu.append("Gameplay", null);
		
		menu.append("Controls", null);
	  	
	  	menu.append("Credits", null);
	  	
        menu.addCommand(okCommand);
        menu.addCommand(backCommand);
        menu.setCommandListener(this);
        display.setCurrent(menu);
        
        screen = SCREEN_HELP;
	}

	/**
	 * Display gameplay help
	 */
	public void showGameplayHelp()
	{
		Form gameplay = new Form("Gameplay");
      
      	gameplay.append("Do jumps, grinds and trix to rack up the required points to move to the next level.");
      	gameplay.addCommand(backCommand);
		gameplay.setCommandListener(this);
      	display.setCurrent(gameplay);
      	
        screen = SCREEN_GAMEPLAY_HELP;        
	}
	

	/**
	 * Display controls help
	 */
	public void showControls()
	{
		Form controls = new Form("Controls");
      
      	controls.append("Controls: \nLeft-4; \nRight-6; \nJump-2; \nFlip-5; \nGrind-7. \nHit jump twice to try a double jump!" +
      			" \nPress 0 to pause the game.");
      	controls.addCommand(backCommand);
		controls.setCommandListener(this);
      	display.setCurrent(controls);
      	
        screen = SCREEN_CONTROLS_HELP;        
	}	


	/**
	 *	Display credit help
	 */
	public void showCredits()
	{
		Form credits = new Form("Credits");
      
      	credits.append("Copyright \u00A9 2003 Example Studio Ltd.\nGame Design: \nPat Green \nSam Brown \nProgramming: \nAlex Gray \nJo White \nArtwork: \nKim Black \nProject Management: " +
      			"\nLee Stone \nQA: \nMax Field \nwww.studio.example");
      	credits.addCommand(backCommand);
		credits.setCommandListener(this);
      	display.setCurrent(credits);
      	
        screen = SCREEN_CREDITS;        
	}
	

	/**
	 * Display options list. Only sounds for now.
	 */
	public void showOptions()
	{
		List menu = new List("Options", List.IMPLICIT);

		resetSelections();
		// The asterisk marks sounds as on; handleCommand calls showOptions after each toggle, so
		// the label is rebuilt from the new value.
		if (soundsOn) {
			menu.append("Sounds *", null);
		} else {
			menu.append("Sounds", null);
		}
		// Slot 1 lies past the single listed entry, so index 0 still maps to ITEM_CONTINUE, the
		// sound toggle.
		enabled[MOVE_RIGHT] = true;

        menu.addCommand(okCommand);
        menu.addCommand(backCommand);
        menu.setCommandListener(this);

        display.setCurrent(menu);
        
        screen = SCREEN_OPTIONS;
	}
	
	
	/**
	 * Display settings save/load menu
	 */
	public void showLoadSave()
	{
		List menu = new List("Load/Save", List.IMPLICIT);

		resetSelections();

		// Load and Save sit at indexes 0 and 1, which map unchanged to ITEM_CONTINUE and
		// ITEM_START and route to loadGame and saveGame.
		menu.append("Load", null);
		
	  	menu.append("Save", null);
	  	
        menu.addCommand(okCommand);
        menu.addCommand(backCommand);
        menu.setCommandListener(this);

        display.setCurrent(menu);
        screen = SCREEN_LOAD_SAVE;
	}
	

	/**
	 * Forms give handleCommand an index of -1, so OK here is routed by screen alone to
	 * startGame(true).
	 */
	private void showDemoIntro()
	{
		Form intro = new Form("Demo");
		intro.append("This demo game will only allow you to play on the first 3 levels. Get Ready!");
	  	intro.addCommand(okCommand);
		intro.setCommandListener(this);
	  	display.setCurrent(intro);
	  	
	    screen = SCREEN_DEMO_INTRO;        	
	}
	

	/**
	 * OK on this form returns to the main menu.
	 */
	private void showDemoOutro()
	{
		Form outro = new Form("Demo");
		outro.append("You have just played a demo version of Sk8Trix. ");
	  	outro.addCommand(okCommand);
		outro.setCommandListener(this);
	  	display.setCurrent(outro);
	  	
	    screen = SCREEN_DEMO_OUTRO;        	
	}	


	private void showDemoLimits()
	{
		Form limits = new Form("Demo");
		limits.append("Please note that High Scores are disabled in this demo version and you will only" +
				" be able to play the game on the first 3 levels. Get the full version to unlock five new" +
				" levels, high scores and unlimited play-time!");
	  	limits.addCommand(okCommand);
		limits.setCommandListener(this);
	  	display.setCurrent(limits);
	  	
	    screen = SCREEN_DEMO_LIMITS;        	
	}	

	/**
	 * Only sets the screen id; OK has no branch for SCREEN_EXIT, and Back from it shows the main
	 * menu.
	 */
	public void showExitPrompt()
	{
		screen = SCREEN_EXIT;		
	}


	/**
	 * Sub class hook
	 * @param message message received
	 */
	public void onMessage(String message)
	{
	}


	/**
	 * Opens the store without creating it, so a missing store throws and an empty one is checked;
	 * both end in onNoSave. Only the first record of an unordered enumeration is read, which
	 * matches saveSettings keeping a single record. The base readState always throws, so here
	 * every load ends in onNoSave unless a subclass overrides it.
	 */
	public void loadSettings()
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);

			if(store == null || store.getNumRecords() <= 0)
				onNoSave();
			else
			{
				RecordEnumeration recEnum = store.enumerateRecords(null, null, false);
				ByteArrayInputStream bais =
						new ByteArrayInputStream(recEnum.nextRecord());

				readState(new DataInputStream(bais));
			}
		}
		catch(Exception e)
		{
			onNoSave();
		}
		finally
		{
				// Closing sits in finally so the store is released after success or failure alike;
				// errors while closing are ignored.
				try
				{
					if(store != null)
						store.closeRecordStore();
				}
				catch(Exception e)
				{
				}
		}
	}                             	

	/**
	 * Subclass hook that restores settings from the saved record; the base version throws, and
	 * loadSettings treats that as having no save.
	 */
	public void readState(DataInputStream stream)
		throws IOException
	{
		throw new IOException("O");
	}

	/**
	 * Called when no usable settings record exists, including when readState fails partway.
	 */
	public void onNoSave()
	{
	}


	/**
	 * Serializes with writeState before opening the store, so a failing writeState leaves the
	 * store untouched. It then overwrites the first enumerated record, or adds one when the store
	 * is empty, so the store holds a single record. The base writeState throws, and the broad
	 * catch swallows that, so nothing is written unless a subclass overrides it.
	 */
	public void saveSettings()
	{
		RecordStore store = null;
			try
			{
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  DataOutputStream donstream = new DataOutputStream(baos);

			  writeState(donstream);
			  donstream.flush();
			  byte[] buf = baos.toByteArray();
			  store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			  RecordEnumeration recEnum = store.enumerateRecords(null, null, false);

				if (store.getNumRecords() > 0)
				{
					store.setRecord(recEnum.nextRecordId(), buf, 0, buf.length);
				}	
				else
				{
					store.addRecord(buf, 0, buf.length);
				}				  	
			}
			catch(RecordStoreFullException e)
			{			
			 	// A full store shows a 5-second warning and then returns to whatever screen was
			 	// current; all other errors are dropped.
			 	Alert alert = new Alert("Warning", "Memory shortage: High scores will not be saved.", null, AlertType.WARNING);
      			alert.setTimeout(5000);
        		Displayable current = Display.getDisplay(this).getCurrent();
        		Display.getDisplay(this).setCurrent(alert, current);
			}
			catch(Exception e)
			{
			}	
			finally
			{
				try
				{
					if(store != null)
						store.closeRecordStore();
				}
				catch(Exception e)
				{
				}
			}
	}

	/**
	 * The bytes written here are what loadSettings later hands to readState, so both must use the
	 * same field order.
	 */
	public void writeState(DataOutputStream stream)
		throws IOException
	{
		throw new IOException("O");
	}	

	public void loadGame()
	{
		
	}	

	public void saveGame()
	{
		
	}	

											//=====================================================//
											//             Event handlers and helpers              //
											//=====================================================//


	/**
	 * @see javax.microedition.lcdui.CommandListener#commandAction(Command command, Displayable commandDisplay)
	 */
	public void commandAction(Command command, Displayable commandDisplay)
	{
		// Delegates so a subclass can override handleCommand.
		handleCommand(command, commandDisplay);
	}

	/**
	 * Back climbs one level according to screen, and Quit saves and exits. Anything else is OK or
	 * a List selection, routed by screen and the mapped item index. Non-List displays yield -1,
	 * which matches no item case.
	 */
	public void handleCommand(Command command, Displayable commandDisplay)
	{
		if (command == backCommand)
		{
	      switch (screen)
	      {
	        case SCREEN_LEVELS: case SCREEN_DIFFICULTY:	      	
		      showNewGameMenu();
	          break;

	        case SCREEN_GAMEPLAY_HELP: case SCREEN_CONTROLS_HELP: case SCREEN_CREDITS:	      	
		      showHelp();
	          break;	          

	        // During the splash or play, Back is ignored.
	        case SCREEN_NONE:
	          break;	        	        	        	          	          

	      	default:
	      	  showMainMenu();
	      	  break;
	      }
		}
		else if (command == quitCommand)
		{
          destroyApp(true);
          notifyDestroyed();
        }
		else
		{
			int index;
			if (commandDisplay instanceof List)
			{
	          // getSelectedIndex gives -1 when nothing is selected; mapSelection returns negatives
	          // unchanged because its loop does not run.
	          index = mapSelection(((List)commandDisplay).getSelectedIndex());
		    }
	      	else
	      	{
	          index = -1;
	      	}
			switch (screen)
			{
				case SCREEN_MAIN: case SCREEN_PAUSE:
				{
			      switch (index)
			      {
		            case ITEM_CONTINUE:
		              // Clearing hasSave hides Continue the next time the main menu is built.
		              hasSave = false;
		              startGame(false);
		              break;
		            case ITEM_START:
		              showNewGameMenu();
		              break;                          
		            case ITEM_LOAD_SAVE:
		              showLoadSave();
		              break;			        				              
		            case ITEM_OPTIONS:
		              showOptions();
		              break;	
		            case ITEM_HIGH_SCORES:
		              showHighScores();
		              break;	
		            case ITEM_HELP:
					  showHelp();
					  break;	              
		            case ITEM_QUIT:
		              destroyApp(true);
		              notifyDestroyed();
		              break;
		            case ITEM_EXIT:
		              showExitPrompt();
		              break;
			      }
			      break;				
				}
				case SCREEN_NEW_GAME:
				{
			      switch (index)
			      {
		            // Start in the New Game list arrives here as index 0 and calls
		            // startGame(true).
		            case ITEM_CONTINUE:
		              hasSave = false;		            	
		              startGame(true);
		              break;		            
		            case ITEM_START:
		              showDifficulty();
		              break;              
		            case ITEM_LOAD_SAVE:
		              showLevels();
		              break;			              			              
			      }
			      break;				
				}	
				case SCREEN_HELP:
				{
			      switch (index)
			      {
		            case ITEM_CONTINUE:
		              showGameplayHelp();
		              break;              
		            case ITEM_START:
		              showControls();
		              break;
				    case ITEM_LOAD_SAVE:
				      showCredits();
				      break;
			      }
			      break;				
				}				
				case SCREEN_OPTIONS:
				  	switch (index)
			        {
		            	
		            	case ITEM_CONTINUE:
			           		// The toggled value persists only when destroyApp later saves the
			           		// settings.
			           		soundsOn = !soundsOn;
			              	break;
			              	
					    case ITEM_START:
					    	vibrationOn = !vibrationOn;
					      	break;

				    }	

			    showOptions();
			    break;
	
			    case SCREEN_LOAD_SAVE:
	            	switch (index)
	            	{
		            	case ITEM_CONTINUE:
		              		loadGame();
		              		break;			            
	            		case ITEM_START:
	              			saveGame();
	              			break;
		            }
		        break;				       				
				    				
				// Forms map to index -1, so these cases ignore the selection.
				case SCREEN_DEMO_INTRO:
					startGame(true);
				    break;
				    
				case SCREEN_DEMO_OUTRO:
					showMainMenu();
				    break;	
				case SCREEN_DEMO_LIMITS:
					showMainMenu();
				    break;	    
		    }
	    }
	}
	
	/**
	 * Each menu calls this before flagging its own hidden slots, so flags from the previous menu
	 * do not affect the next mapping.
	 */
	protected void resetSelections()
	{
		for (int i = 0; i < ITEM_COUNT; ++i)
		{
			enabled[i] = false;
		}
	}
	
	protected int mapSelection(int index)
	{
		/*
		* If some of the selection in the abstract model are not shown
		* then the selection in the List UI must be adjusted to account
		* for the items not shown.
		*/
		if (index < ITEM_COUNT)
		{
			// Walks slots 0 to index while index grows, adding one for each flagged slot, so each
			// hidden item pushes later entries past it. For example, with slots 0 and 2 flagged,
			// List index 4 becomes 5 at slot 0 and 6 at slot 2, and the result is 6 (ITEM_QUIT).
			for (int i = 0; i <= index; ++i)
			{
				if (enabled[i])
				{
					index++;
				}
			}
		}
		return index;
	}	
	
    // Substitutes the trimmed second string for the first "%d" in the
    // "from" string, and returns the result.
    public static String formatMessage(String from, String to) {
        // Only the first %d is replaced; for example, ("Level %d done", " 3 ") gives "Level 3
        // done", and a string without %d is returned as is.
        int frPos = from.indexOf("%d"), frLen = 0;
        if (frPos < 0)
            return from;
        frLen = "%d".length();
        return from.substring(0, frPos) + to.trim() + from.substring(frPos + frLen);
    }

    /**
     * Converts each pair of hex digits into one byte, high digit first, and drops an odd trailing
     * digit. Values above 7F wrap on the byte cast, so "FF" becomes -1. A pair that is not hex
     * raises a plain Exception.
     */
    public static byte[] hexToBytes(String hex) throws Exception
    {
        byte[] ret = new byte[hex.length()/2];
        for (int i=0; i<ret.length; i++) {
            int c = 0;
            String cc = hex.substring(i*2, i*2+2);
            try {
                c = Integer.parseInt(cc, 16);
            } catch (NumberFormatException nfe) {
                throw new Exception("");
            }
            ret[i] = (byte) c;
        }
        return ret;
    }}
