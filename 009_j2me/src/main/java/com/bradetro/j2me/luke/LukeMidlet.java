package com.bradetro.j2me.luke;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
 * Runs the menus and the score store around the game canvas. screenMode records which screen is up
 * so commandAction can route its commands: 1 main menu, 2 options, 3 high score menu, 4
 * instructions, 5 game mode menu, 6 high score details, 7 slope list, 8 slope description, 9 in
 * race, 11 retry prompt, 12 new record, 13 run results.
 */
public class LukeMidlet extends MIDlet
		implements CommandListener {
	
	// The instance of the game canvas
	private SkiRaceCanvas game;
	
	// Values that define the screen's mode
	private int screenMode;
	
	// Unlocked slopes, best and last score variables
	public short downhillUnlocked = 31, slalomUnlocked = 31;
	/**
	 * Index n of every score array is slope n of slopeNames, so all four arrays must stay length
	 * 10; the record loops take their count from downhillBest. Bit n of each unlocked mask lists
	 * slope n, and the start value 31 sets bits 0 to 4, the first five slopes. Downhill bests are
	 * points, and higher wins.
	 */
	public int[] downhillBest = {3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000}, downhillLast;
	public int bigRampBest, bigRampLast;
  /**
   * Slalom bests are milliseconds, and lower wins; the default 150000 shows as 02:30.00.
   */
  public int[] slalomBest = {150000, 150000, 150000, 150000, 150000, 150000, 150000, 150000, 150000, 150000}, slalomLast;
  public boolean newHighScore;
  public boolean newSlopeUnlocked;
  
  // The 'back' command - returns user to previous screen
  public Command backCommand;
  public Command okCommand;
  
  // Set once the retry prompt has been answered
  private boolean answered = false;
  
  // Flags to determine if the intro screen and/or tutorial has already been seen
  public boolean introSeen = false;
  public boolean tutorialSeen = false;
	
  // The slope names for titles and menus
  public static final String[] slopeNames = {"St Canton", "Esper", "Val Desire",
  	"Avorice", "Arrabiata", "Vaisbies", "St Maurice", "Hobson Dip", "Wistful",
  	"Canaff"};
  
  // Default constructor for LukeMidlet
	public LukeMidlet() {
		// The canvas exists before startApp, so loadRecords can write its sound and vibrate flags.
		game = new SkiRaceCanvas(this);
		backCommand = new Command("Back", Command.BACK, 1);
		okCommand = new Command("OK", Command.OK, 1);
    downhillLast = new int[10];
    slalomLast = new int[10];
	}

  // Default behaviour of start application; it runs again on resume after pauseApp
	public void startApp() {
    // Light 0 at level 100: full backlight while the game runs.
    DeviceControl.setLights(0, 100);
    Displayable current = Display.getDisplay(this).getCurrent();
    if(current == null) {
      // First start: records are read once, as only destroyApp saves them.
      loadRecords();
      resumeGame();
    } else if(current == game && game.state != 2) {
      // Resume: the timer restarts only under the canvas; the face picker runs without it.
      game.startTimer();
    }
	}

  // Default behaviour of pause application
	public void pauseApp() {
		// Stop the timer
		game.stopTimer();
	}

  // Default behaviour of destroy application
	public void destroyApp(boolean unconditional) {
    // Saving comes before game is cleared because saveRecords reads its sound and vibrate flags;
    // after this nothing may touch game.
    saveRecords();
    Display.getDisplay(this).setCurrent(null);
    // Stop the timer and destroy the game object
    game.stopTimer();
    game = null;
    
    // Tidy up
    System.gc();
		notifyDestroyed();	
	}

	// Shows the given Displayable, adds the back command if the boolean is true, updates screenMode
	protected void showScreen(Displayable newScreen, int mode, boolean addBackCommand) {
		// Add the back command if boolean states
		if(addBackCommand) {
			// Each call gets a newly built screen, so Back is added once per screen.
			newScreen.addCommand(backCommand);
		}
		
		// List the midlet as the listener for the Displayable
		newScreen.setCommandListener(this);
	  Display.getDisplay(this).setCurrent(newScreen);
		
		// Set the screen mode
		screenMode = mode;
	}

	// Stops the timer and shows the main menu
	public void exitToMenu() {
	  game.stopTimer();
	  showMainMenu();
	}

	// Implementation of the commandAction method of the CommandListener interface
	public void commandAction(Command c, Displayable s) {
		// Check the screen mode
		int index = -1;
		String title = null;
    int slope;
    // index and title are filled only for a selection in a List; for other commands they stay -1
    // and null.
    if(s instanceof List && c == List.SELECT_COMMAND) {
    	index = ((List) s).getSelectedIndex();
      title = ((List) s).getString(index);
    }
		switch(screenMode) {
			case 1:
				// Back pressed from main menu - quit the game
				if(c == backCommand) {
					quit();
				} else if(c == List.SELECT_COMMAND) {
          if(title == "New Game") {
            // State 0 drops any run in progress, so the main menu stops offering Continue.
            game.setState(0);
						showSlopeMenu();
					} else if(title == "Continue") {
            // Images freed when the menu opened must be reloaded before the canvas runs again.
            game.loadImages();
            resumeGame();
					} else if(title == "Options") {
						showOptions();
					} else if(title == "High Scores") {
						showHighScores();
					} else if(title == "Instructions") {
						showInstructions();
					} else if(title == "Exit") {
						quit();
					}
				}
				break;
			case 2:
				if(c == backCommand) {
					// Back pressed from options - return to main menu
					showMainMenu();
				} else if(c == List.SELECT_COMMAND) {
					if(title == "Sounds On" || title == "Sounds Off") {
						game.soundEnabled = !game.soundEnabled;
					} else if(title == "Shakes On" || title == "Shakes Off") {
						game.vibrateEnabled = !game.vibrateEnabled;
					}
					showOptions();
				}
				break;
			case 3:
				if(c == backCommand) {
					// Back pressed from high scores menu - return to main menu
					showMainMenu();
				} else if(c == List.SELECT_COMMAND) {
					if(title == "Downhill") {
						showHighScoreDetails(0);
					} else if(title == "Slalom") {
						showHighScoreDetails(2);
					} else if(title == "Big Ramp") {
						showHighScoreDetails(1);
					}
				}
				break;
			case 4:
				if(c == backCommand) {
					// Back pressed from info screen - return to main menu
					showMainMenu();
				}
				break;
			case 5:
				if(c == backCommand) {
					// Back pressed from game mode menu - return to main menu
					showMainMenu();
				} else if(c == List.SELECT_COMMAND) {
					// Mode codes shared with game.mode and showHighScoreDetails: 0 downhill, 1 big
					// ramp, 2 slalom.
					if(title == "Downhill") {
						showSlopeList(0);
					} else if(title == "Slalom") {
						showSlopeList(2);
					} else if(title == "Big Ramp") {
						game.mode = 1;
						// Course 0 is the Big Ramp; slopes use course ids 1 to 10.
						game.loadCourse((byte) 0);
						startRace();
					}
				}
				break;
			case 6:
				if(c == backCommand) {
					// Back pressed from high score details - return to the high scores menu
					showHighScores();
				}
				break;
			case 7:
				if (c == backCommand) {
					showSlopeMenu();
				} else if (c == List.SELECT_COMMAND) {
					// The first five list positions equal slope numbers. This holds while slopes 0
					// to 4 stay unlocked: the start mask sets them and updates only add bits.
					if (index < 5) {
						game.loadCourse((byte) (index + 1));
						showSlopeDescription(index);
					} else {
						// Map the list position to the matching unlocked slope
						slope = 5;
						// index becomes the 1-based list position and slope counts the listed
						// entries. Example: with slopes 0-4 and 7 unlocked, position 5 becomes 6;
						// bits 5 and 6 are clear, bit 7 brings slope to 6, which equals index, so
						// slope becomes 7 and course 8 loads.
						index++;
						switch(game.mode) {
							case 0:
								for(int n = 5; n < 10; n++) {
									if(((1 << n) & downhillUnlocked) != 0) {
										slope++;
										if(slope == index) {
											slope = n;
											break;
										}
									}
								}
								break;
							case 2:
								for(int n = 5; n < 10; n++) {
									if(((1 << n) & slalomUnlocked) != 0) {
										slope++;
										if(slope == index) {
											slope = n;
											break;
										}
									}
								}
								break;
						}
						game.loadCourse((byte) (slope + 1));
						showSlopeDescription(slope);
					}
				}
				break;
			case 8:
				if(c == backCommand) {
					// Back pressed from slope description - return to the slope menu
					showSlopeList(game.mode);
				} else if(c == this.okCommand) {
					// OK selected - start the race
          startRace();
				}
				break;
			case 9:
				if(c == backCommand) {
					// Back pressed during game - return to the slope selection
					if(game.mode == 1) {
						showSlopeMenu();
					} else {
						showSlopeList(game.mode);
					}
				}
				break;
			case 11:
				if(c == List.SELECT_COMMAND) {
					if(title == "Yes") {
						// Only allow the retry to be chosen once
						synchronized(this) {
							// answered stops a second Yes arriving before the canvas replaces the
							// prompt; showRetryPrompt clears it for the next run.
							if(!answered) {
								answered = true;
								// User has chosen to try again
								game.setState(3);
								game.resetRun();
                resumeGame();
							}
						}
					} else if(title == "No") {
						// User has chosen to exit to main menu
						showMainMenu();
					}
				}
				break;
			case 13:
				if (c == this.okCommand) {
			    // Scores are stored only when OK is pressed on the results screen, once per run.
			    if(updateScores()) {
			      showNewRecord();
			    } else {
			      showRetryPrompt();
			    }
			  }
				break;
			// Mode 12, the new record screen, has no case, so its OK lands here and returns to the
			// main menu.
			default:
				showMainMenu();
				break;
		}
	}
	
  // Switches to the gaming canvas and starts the timer
  protected void resumeGame() {
    game.startTimer();
    Display.getDisplay(this).setCurrent(game);
  }

  // Shows the main menu
  protected void showMainMenu() {
		List mainMenu = new List("Virtually Board II", List.IMPLICIT);
    // Add different menu options if the user is in the middle of playing a game
    if(game != null && game.state == 3) {
      // Delete the images whilst in the menu to free up some memory
      game.freeImages();
      // State 3 marks a run in progress, set on retry. Images are freed while the menu is up and
      // Continue reloads them.
      mainMenu.append("Continue",  null);
      mainMenu.append("New Game",  null);
    } else {
      mainMenu.append("New Game",  null);
    }
    mainMenu.append("Options",  null);
		mainMenu.append("High Scores",  null);
		mainMenu.append("Instructions",  null);
		mainMenu.append("Exit",  null);
    showScreen(mainMenu, 1, true);
  }

  // Shows the game mode menu
  protected void showSlopeMenu() {
    List slopeMenu = new List("Virtually Board II", List.IMPLICIT);
    slopeMenu.append("Downhill", null);
    slopeMenu.append("Slalom", null);
    slopeMenu.append("Big Ramp", null);
    
    showScreen(slopeMenu, 5, true);
  }

  // Shows the options screen
  protected void showOptions() {
		List options = new List("Options", List.IMPLICIT);
		options.append((game.soundEnabled ? "Sounds On" : "Sounds Off"), null);
		options.append((game.vibrateEnabled ? "Shakes On" : "Shakes Off"), null);
    showScreen(options, 2, true);
  }

  // Shows the high scores menu
  protected void showHighScores() {
		List highScores = new List("High Scores", List.IMPLICIT);
		highScores.append("Downhill",  null);
		highScores.append("Slalom",  null);
		highScores.append("Big Ramp",  null);
    showScreen(highScores, 3, true);
  }

  // Shows the list of slopes
  protected void showSlopeList(int mode) {
    List slopeList = new List("Select Slope", List.IMPLICIT);
    // Storing the mode lets Back from a slope description return to the same list.
    game.mode = mode;
    switch(mode) {
		case 0:
			for(int n = 0; n < 10; n++) {
				// Only unlocked slopes are listed, in slope order; case 7 of commandAction relies
				// on this order to map a position back to a slope.
				if(((1 << n) & downhillUnlocked) != 0) {
					slopeList.append(slopeNames[n], null);
				}
			}
			break;
		case 2:
			for(int n = 0; n < 10; n++) {
				if(((1 << n) & slalomUnlocked) != 0) {
					slopeList.append(slopeNames[n], null);
				}
			}
			break;
		}
    showScreen(slopeList, 7, true);
  }

  // Shows the instructions screen
  protected void showInstructions() {
    Form info = new Form("Instructions");
    
    info.append("Controls:\nLeft: 4\nRight: 6\nSpeed up: 2\nSlow down: 8\nJump: 5\nTricks: 4 and 6 while jumping then 5 to land the jump.\n");
    info.append("Downhill: Speed down the slope doing as many tricks as possible. Jump off ramps and moguls for maximum air, then press 4 or 6 to do different tricks and then 5 to land the jump.\n");
    info.append("Slalom: Get down the slope in the fastest time possible but beware - each gate missed adds 5 secs to your time.\n");
    info.append("Big Ramp: Try and get the highest jump you can to give you time to do as many tricks as possible.\n\n");
    info.append("Copyright \u00A9 2003 Example Studio. All rights reserved.");
    
    showScreen(info, 4, true);
  }

  // Shows the highscores screen
  protected void showHighScoreDetails(int mode) {
  	Form infoForm = null;
  	StringBuffer details = new StringBuffer();
  	switch(mode) {
		case 0:
			infoForm = new Form("Downhill High Scores");
      for(int n = 0; n < 10; n++) {
        if(((1 << n) & downhillUnlocked) != 0) {
          details.append(slopeNames[n]).append('\n');
          details.append("Best:").append(" ");
          details.append(downhillBest[n]).append('\n');
          details.append("Your last:").append(" ");
          details.append(downhillLast[n]).append("\n\n");
        }
      }
			break;
		case 1:
			infoForm = new Form("Big Ramp High Scores");
      details.append("Best:").append(" ");
      details.append(bigRampBest).append('\n');
      details.append("Your last:").append(" ");
      details.append(bigRampLast);
			break;
		case 2:
			infoForm = new Form("Slalom High Scores");
      for(int n = 0; n < 10; n++) {
        if(((1 << n) & slalomUnlocked) != 0) {
          details.append(slopeNames[n]).append('\n');
          details.append("Best:").append(" ");
          appendTime(details, slalomBest[n]);
          details.append('\n');
          details.append("Your last:").append(" ");
          appendTime(details, slalomLast[n]);
          details.append("\n\n");
        }
      }
			break;
		}
  	infoForm.append(details.toString());
    
    showScreen(infoForm, 6, true);
  }

  // Starts the game
  protected void startRace() {
  	// Mark the screen as the in-game screen
  	screenMode = 9;
    // The canvas is shown without showScreen, so screenMode is set by hand above.
    game.setState(2);
    Display.getDisplay(this).setCurrent(game);
  }

  // Shows the slope descriptions
  protected void showSlopeDescription(int slope) {
    Form description = new Form("Slope Description");
    switch(slope) {
    case 0:
      description.append("Austria\nA gentle, weaving slope. Perfect for beginners.");
      break;
    case 1:
      description.append("USA\nMore challenging, but still an easy ride.");
      break;
    case 2:
      description.append("France\nA sweeping downhill, built for speed.");
      break;
    case 3:
      description.append("France\nA tricky track, board carefully!");
      break;
    case 4:
      description.append("Italy\nWeave your way carefully through this complex track.");
      break;
    case 5:
      description.append("Switzerland\nAn icy piste, a thrill to ride.");
      break;
    case 6:
      description.append("Switzerland\nA steep, white knuckle ride. Hold on!");
      break;
    case 7:
      description.append("USA\nA scary slope, keep your wits about you.");
      break;
    case 8:
      description.append("Canada\nA real challenge, good luck!");
      break;
    case 9:
      description.append("Canada\nThe final test. Are you up to it?");
      break;
    }
    description.addCommand(this.okCommand);
    
    showScreen(description, 8, true);
  }

  // Displays the stats for a run
  protected void showRunResults() {
  	Form infoForm = new Form("");
  	StringBuffer details = new StringBuffer();
  	switch(game.mode) {
		case 0:
			details.append("Trick Points\n");
			details.append(game.previousScore + "\n\n");
			details.append("Landing Points\n");
			details.append(game.baseScore + "\n\n");
			details.append("Time Bonus\n");
			details.append(game.bonus + "\n\n");
			details.append("Score\n");
			details.append(game.score);
			// Landing points are cleared once shown; in downhill updateScores reads only score.
			game.baseScore = 0;
			break;
		case 1:
			details.append("Trick Points\n");
			details.append(game.previousScore);
			// Trick points are doubled when the landing scored, the same value updateScores
			// stores.
			if(game.baseScore > 0) {
				details.append(" ");
				details.append("x2");
			}
			break;
		case 2:
			details.append("Time Taken\n");
			appendTime(details, game.elapsedTime);
			details.append("\n\n");
			details.append("Penalties\n");
			details.append(game.score + "\n\n");
			details.append("Total Time\n");
			// In slalom, score counts missed gates and each adds 5000 ms. Example: 62340 ms with 2
			// misses gives 72340, shown as 01:12.34.
			appendTime(details, ((long) game.elapsedTime) + (5 * 1000 * game.score));
			break;
		}
  	infoForm.append(details.toString());
  	infoForm.addCommand(okCommand);
  	
  	// There is no Back here; only OK leaves, and it goes through updateScores.
  	showScreen(infoForm, 13, false);
  }
  
  // Displays the 'New Record' message
  private void showNewRecord() {
  	Form newHigh = new Form(null);
  	newHigh.append("New High Score!");
    newHigh.append("\n\n");
    if(newSlopeUnlocked) {
    	newHigh.append("You unlocked a new slope!");
    }
    newHigh.addCommand(okCommand);
    
    showScreen(newHigh, 12, false);
    // The flags are cleared once shown so the next run starts without them.
    newHighScore = false;
    newSlopeUnlocked = false;
  }
  
  // Displays the 'Try Again' message
  private void showRetryPrompt() {
  	// Allow the user to answer again
  	answered = false;
  	
  	List tryAgain = new List("Try again?", List.IMPLICIT);
  	tryAgain.append("Yes", null);
  	tryAgain.append("No", null);
  	
  	showScreen(tryAgain, 11, false);
  }
  
  // Stores the run's result, checks for a new high score
  // and unlocks the next slope if one was earned
  private boolean updateScores() {
		// courseId is the slope number plus one, so this bit is slope + 5. Course 1 (slope 0) with
		// a new best unlocks slope 5, and course 5 unlocks slope 9. Only courses 1 to 5 unlock,
		// and the unlock opens the slope in both modes.
		int unlockPos = 1 << (game.courseId + 4);
    switch(game.mode) {
		case 0:
			downhillLast[game.courseId - 1] = game.score;
			// A downhill run must score above the best, so the starting 3000 has to be beaten.
			newHighScore = game.score > downhillBest[game.courseId - 1];
			if(newHighScore) {
				downhillBest[game.courseId - 1] = game.score;
				newSlopeUnlocked = game.courseId < 6 && ((downhillUnlocked & unlockPos) == 0); 
				if(newSlopeUnlocked) {
					downhillUnlocked |= unlockPos;
					slalomUnlocked |= unlockPos;
				}
			}
			break;
		case 1:
			int points = game.previousScore;
			if(game.baseScore > 0) {
				points *= 2;
			}
			if(points > bigRampBest) {
				bigRampBest = points;
				newHighScore = true;
			}
			bigRampLast = points;
			break;
		case 2:
			// Slalom time is elapsed ms plus 5000 ms per missed gate. A best of zero or less
			// counts as no record.
			slalomLast[game.courseId - 1] = game.elapsedTime +  (5 * 1000 * game.score);
			if(slalomBest[game.courseId - 1] <= 0) {
				newHighScore = true;
			} else {
				newHighScore = ((game.elapsedTime +  (5 * 1000 * game.score)) <
					slalomBest[game.courseId - 1]);
			}
			if(newHighScore) {
				slalomBest[game.courseId - 1] = game.elapsedTime +  (5 * 1000 * game.score);
				newSlopeUnlocked = game.courseId < 6 && ((slalomUnlocked & unlockPos) == 0); 
				if(newSlopeUnlocked) {
					downhillUnlocked |= unlockPos;
					slalomUnlocked |= unlockPos;
				}
			}
			break;
		}
    return newHighScore;
	}

  // Appends a formatted time to the buffer
  private void appendTime(StringBuffer timeBuffer, long rawTime) {
    long time = rawTime;
    int count = 0;
    int buffer;

    while(time >= 10 * 60 * 1000) {
      count++;
      time -= 10 * 60 * 1000;
    }
    buffer = 48 + count;
    timeBuffer.append((char) buffer);
    count = 0;
    while(time >= 60 * 1000) {
      count++;
      time -= 60 * 1000;
    }
    buffer = 48 + count;
    timeBuffer.append((char) buffer);
    timeBuffer.append(':');
    count = 0;
    while(time >= 10 * 1000) {
      count++;
      time -= 10 * 1000;
    }
    buffer = 48 + count;
    timeBuffer.append((char) buffer);
    count = 0;
    while(time >= 1000) {
      count++;
      time -= 1000;
    }
    buffer = 48 + count;
    timeBuffer.append((char) buffer);
    timeBuffer.append('.');
    count = 0;
    while(time >= 100) {
      count++;
      time -= 100;
    }
    buffer = 48 + count;
    timeBuffer.append((char) buffer);
    count = 0;
    while(time >= 10) {
      count++;
      time -= 10;
    }
    buffer = 48 + count;
    timeBuffer.append((char) buffer);
  }

  // Called when the user selects Exit from the menu
	public void quit() {
		// Stop the timer and tidy up
		destroyApp(true);
		notifyDestroyed();
	}

  // The following two methods will persist the users high scores to a file

  public void loadRecords() {
    // Reads the single record saveRecords writes, in the same field order: two flag bytes, four
    // ints for each of ten slopes, big ramp best and last, both masks, one flag byte, 179 bytes in
    // all. A missing store throws on open and falls to loadDefaults, as does a short or unreadable
    // record; fields read before the failure keep their new values.
    RecordStore rs = null;
    try
    {
      ByteArrayInputStream bi;
      DataInputStream di;
      RecordEnumeration re;

      rs = RecordStore.openRecordStore("Luke", false);
      if ((rs != null) && (rs.getNumRecords() > 0))
      {
        re = rs.enumerateRecords(null, null, false);
        bi = new ByteArrayInputStream(re.nextRecord());
        di = new DataInputStream(bi);
        game.soundEnabled = (di.readByte() == 1);
        game.vibrateEnabled = (di.readByte() == 1);
        for(int n = 0; n < downhillBest.length; n++) {
        	// Set the best scores and last runs
          downhillBest[n] = di.readInt();
          downhillLast[n] = di.readInt();
          slalomBest[n] = di.readInt();
          slalomLast[n] = di.readInt();
        }
        bigRampBest = di.readInt();
        bigRampLast = di.readInt();
        // The masks are saved as ints, and the cast keeps the low 16 bits.
        downhillUnlocked = (short) di.readInt();
        slalomUnlocked = (short) di.readInt();
        // Set the introSeen variable, which is set as a byte
        introSeen = (di.readByte() == 1);
      } else {
      	loadDefaults();
      }
    }
    catch (Exception e) 
    {
    	// Load the defaults if the records can't be read
    	loadDefaults();
    }finally
    {
      try
      {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (Exception e){}
    }
  }
  
  /**
   * Default bests come from metadata.dat, 44 bytes from offset 2588, just after the slope tables
   * GameState reads; the 21 shorts use 42 of them. Slalom defaults are stored in seconds and
   * scaled to ms. On IOException the values read so far stay.
   */
  private void loadDefaults() {
  	DataInputStream oStream = null;
  	try {
	    ResourceLoader res = new ResourceLoader();
	  	byte[] metadata = res.loadResource("/res/metadata.dat", true);
	  	
	  	// Open the input stream
  		oStream = new DataInputStream(new ByteArrayInputStream(metadata, 2588, 0x2c));
  		
  		for(int n = 0; n < 10; n++) {
  			downhillBest[n] = oStream.readShort();
  		}
  		
  		for(int n = 0; n < 10; n++) {
  			slalomBest[n] = oStream.readShort() * 1000;
  		}
  		
  		bigRampBest = oStream.readShort();
		} catch (IOException ioe) {
		} finally {
		  if(oStream != null) {
		    try {
		      oStream.close();
		    } catch (IOException ioe) {}
		    oStream = null;
		  }
		  oStream = null;
		}
  }

  public void saveRecords()
  {
    RecordStore rs = null;
    try
    {
      byte[] b;
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(bo);
      d.writeByte((byte) (game.soundEnabled ? 1 : 0));
      d.writeByte((byte) (game.vibrateEnabled ? 1 : 0));
      for(int n = 0; n < downhillBest.length; n++) {
      	d.writeInt(downhillBest[n]);
      	d.writeInt(downhillLast[n]);
        d.writeInt(slalomBest[n]);
        d.writeInt(slalomLast[n]);
      }
      d.writeInt(bigRampBest);
      d.writeInt(bigRampLast);
      d.writeInt(downhillUnlocked);
      d.writeInt(slalomUnlocked);
      // One byte covers both the intro and tutorial flags; loadRecords restores it into introSeen
      // only.
      d.writeByte((byte) ((introSeen | tutorialSeen) ? 1 : 0));
      d.flush();
      b = bo.toByteArray();
      // All data lives in one record of store "Luke", and later saves overwrite it in place.
      rs = RecordStore.openRecordStore("Luke", true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      if (rs.getNumRecords() > 0) {
        int id = re.nextRecordId();
        rs.setRecord(id, b, 0, b.length);
      } else {
        rs.addRecord(b, 0, b.length);
      }
    } catch (RecordStoreFullException rsfe) {
      // The warning is skipped on the one platform whose microedition.platform string starts with
      // the checked prefix. The alert shows for 5 s, then returns to the current screen. Any other
      // exception loses the save without notice.
      String platform = System.getProperty( "microedition.platform" );
      boolean nokia6600 = (platform != null &&
                           platform.startsWith( "Nokia6600/3.42.1" ));

      if (!nokia6600) {
        Alert alert = new Alert("", "Memory shortage: Record will not be saved.", null, AlertType.WARNING);
        alert.setTimeout(5000);
        Displayable previous = Display.getDisplay(this).getCurrent();
        Display.getDisplay(this).setCurrent(alert, previous);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
}
