/*
 * Runs the game's MIDlet lifecycle, menu navigation and saved settings. The constructor builds the
 * game canvas and then restores state from the record store straight into it, and destroyApp
 * writes the same fields back. All menus share one MenuScreen whose menuType id tells
 * commandAction which screen a command came from, and each show method refills that screen with
 * items and a new id. Starting or resuming a level releases the menu and hands the display to the
 * canvas. High scores are kept in four five-slot lists, highest first.
 */
package com.bradetro.j2me.sooty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SootyMidlet extends MIDlet implements CommandListener {
	public GameCanvas game;
	public MenuScreen menu;
	public Display display;
	/**
	 * Index order matters: commandAction's main-menu case maps selected 0 to Continue through 5 to
	 * Exit.
	 */
	public static final String[] MAIN_MENU_ITEMS = {
		"Continue",
		"New Game",
		"Options",
		"Records",
		"Help",
		"Exit"
	};
	/**
	 * unlockMaster replaces this with a five-item array; selected 1 to 4 in the new game menu
	 * start levels 1, 8, 21 and 41.
	 */
	public static String[] difficultyMenuItems = {
		"Training",
		"Easy",
		"Medium",
		"Hard"
	};
	public static String[] easyMediumHardItems = {
		"Easy",
		"Medium",
		"Hard"
	};
	/**
	 * Edited in place whenever sound or vibration is toggled or loaded, so the labels show the
	 * current state.
	 */
	public static String[] optionItems = {
		"Sound On",
		"Vibra On",
		"Done"
	};
	public static String[] recordMenuItems = {
		"Easy",
		"Medium",
		"Hard"
	};
	public static final String[] helpMenuItems = {
		"Game Help",
		"Controls",
		"About"
	};
	public static final String[] controlsText = {
		"Up: 2 \nDown: 8 \nLeft: 4 \nRight: 6 \nMind Trick: * or # \nForce Sight: 0, then 2 and 8 to view ahead or behind"
	};
	public static final String[] helpPages = {
		"You are Jedi Master Mace Windu. Your mission: to pass unseen through the many halls of the Geonosian Execution Arena.",
		"Avoid being spotted by the guards and droids, but don't run out of time! Activate the power switch on each level to open the exit door.",
		"Guards can see two squares ahead, and also one square diagonally left and right.",
		"Droids can see two squares in all 4 directions at all times! Be Careful!",
		"Use the Mind Trick to stop the nearest enemy from moving for a short time. \nUse the Force sight to look and plan ahead."
	};
	/**
	 * Parallel to helpPages: a path gives that page an image, null gives none.
	 */
	public static final String[] helpImages = {
		null,
		null,
		"/res/help_1.png",
		"/res/help_2.png",
		null
	};
	public static final String[] aboutText = {
		"Copyright \u00A9 2003 Example Corp. All rights reserved. All STAR WARS-related property \u00A9 2003 Sample Games Inc. \u00A9 2003 Sample Pictures Inc. & TM. All Rights Reserved"
	};
	/**
	 * The pending copies hold the values from when Options was opened, so Back can undo toggles
	 * made there.
	 */
	public boolean soundOn = true;
	public boolean soundOnPending = true;
	public boolean vibraOn = true;
	public boolean vibraOnPending = true;

	public boolean optionsOpen = false;

	public boolean gameInProgress = false;
	/**
	 * True until a level is started or resumed in this run; the first resume then loads the saved
	 * level number.
	 */
	public boolean firstStart = true;
	/**
	 * Stats lengths 7, 13 and 20 match the level ranges each difficulty starts at: easy 1-7,
	 * medium 8-20, hard 21-40.
	 */
	public short[] easyStats = new short[7]; 
    public int[] easyScores = new int[5];
    public short[] mediumStats = new short[13];
    public int[] mediumScores = new int[5];
    public short[] hardStats = new short[20];
    public int[] hardScores = new int[5];
    public int[] masterScores = new int[5];	
	
    /**
     * Number of levels each training level menu lists.
     */
    public byte easyLevelCount = 1;
    public byte mediumLevelCount = 1;
    public byte hardLevelCount = 1;
    
    public boolean masterUnlocked;

	
	public SootyMidlet() {
		// game must exist before loadGame, which writes level, scores and difficulty directly into
		// it.
		game = new GameCanvas(this);
		display = Display.getDisplay(this);
		loadGame();
	}

	
	
	public void startApp() {
		game.initLoader();
		display.setCurrent(game);
		return;
	}
	
	public void pauseApp() {
		// Pauses whichever of canvas or menu is showing before reporting the pause.
		if(display.getCurrent() == game) {
			game.pauseGame();
		} else {
			menu.pause();
		}
		
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional) {
		saveGame();
		
		notifyDestroyed();
	}
	
	public void saveGame() {
		RecordStore r = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeByte(soundOn ? 1: 0);
			dos.writeByte(vibraOn ? 1: 0);
			
			dos.writeByte(easyLevelCount);
			dos.writeByte(mediumLevelCount);
			dos.writeByte(hardLevelCount);

			// The resume flag is 1 only for a non-practice game in progress that is past the first
			// level of its difficulty (1, 8 or 21); otherwise loadGame restores gameInProgress as
			// false.
			if(!game.practice && gameInProgress && game.level != 1 && game.level != 8 && game.level != 21) {
				dos.writeByte(1);
			} else {
				dos.writeByte(0);
			}
			
			// loadGame reads this layout in exactly this order: 17 bytes of settings and game
			// state, 40 shorts of stats, 20 ints of scores and one boolean, 178 bytes in all, so
			// any change must be mirrored there.
			dos.writeByte(game.level);
			dos.writeInt(game.totalScore);
			dos.writeShort(game.bonusScore);
			dos.writeShort(game.timeBonus);
			dos.writeByte(game.continues);
			dos.writeByte(game.difficulty);
			
			for(int i = 0; i < easyStats.length; i++) {
				dos.writeShort(easyStats[i]);
			}
			for(int i = 0; i < easyScores.length; i++) {
				dos.writeInt(easyScores[i]);
			}
			for(int i = 0; i < mediumStats.length; i++) {
				dos.writeShort(mediumStats[i]);
			}
			for(int i = 0; i < mediumScores.length; i++) {
				dos.writeInt(mediumScores[i]);
			}
			for(int i = 0; i < hardStats.length; i++) {
				dos.writeShort(hardStats[i]);
			}
			for(int i = 0; i < hardScores.length; i++) {
				dos.writeInt(hardScores[i]);
			}
			for(int i = 0; i < masterScores.length; i++) {
				dos.writeInt(masterScores[i]);
			}
			dos.writeBoolean(masterUnlocked);

			dos.flush();
			byte[] ba = baos.toByteArray();
			
			r = RecordStore.openRecordStore("sooty", true); 
			RecordEnumeration re = r.enumerateRecords(null,null,false);	
			// Only one record is kept: the first one enumerated is overwritten, or one is added to
			// a new store.
			if(r.getNumRecords() > 0) {			
				r.setRecord(re.nextRecordId(), ba, 0, ba.length);
			} else {
				r.addRecord(ba, 0, ba.length);
			}
		} catch (Exception e) {
			// unable to save game
			Alert alert = new Alert("Warning", "Memory shortage: Settings will not be saved.", null, AlertType.WARNING);
			// Any failure while writing shows a ten-second warning, after which the screen that
			// was showing comes back.
			alert.setTimeout(10000);
			Displayable current = display.getCurrent();
			display.setCurrent(alert, current);
		} finally {
			try {
				if(r != null) {
					r.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	public void loadGame() {
		RecordStore r = null;
		
		try {
			try {
				// A missing store means no save yet, so every field keeps its default.
				r = RecordStore.openRecordStore("sooty", false);
			} catch (RecordStoreNotFoundException e) {
				return;
			}
			
			if(r != null) {
				if(r.getNumRecords() > 0) {
					RecordEnumeration re = r.enumerateRecords(null,null,false);
					ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
					
					DataInputStream dis = new DataInputStream(bais);
					
					soundOn = (dis.readByte() == 1) ? true : false;
					vibraOn = (dis.readByte() == 1) ? true : false;
					
					// The option labels are static and are rebuilt here to match the loaded flags.
					optionItems[0] = (soundOn == true) ? "Sound On" : "Sound Off";
					optionItems[1] = (vibraOn == true) ? "Vibra On" : "Vibra Off";
					
					easyLevelCount = dis.readByte();
					mediumLevelCount = dis.readByte();
					hardLevelCount = dis.readByte();
					
					// Fields are assigned as they are read, so a short record leaves the earlier
					// ones loaded and the rest at their defaults; the exception is swallowed
					// below.
					gameInProgress = (dis.readByte() == 1) ? true : false;
					
					game.level = dis.readByte();
					game.totalScore = dis.readInt();
					game.bonusScore = dis.readShort();
					game.timeBonus = dis.readShort();
					game.continues = dis.readByte();
					game.difficulty = dis.readByte();
					
					for(int i = 0; i < easyStats.length; i++) {
						easyStats[i] = dis.readShort();
					}
					for(int i = 0; i < easyScores.length; i++) {
						easyScores[i] = dis.readInt();
					}
					for(int i = 0; i < mediumStats.length; i++) {
						mediumStats[i] = dis.readShort();
					}
					for(int i = 0; i < mediumScores.length; i++) {
						mediumScores[i] = dis.readInt();
					}
					for(int i = 0; i < hardStats.length; i++) {
						hardStats[i] = dis.readShort();
					}
					for(int i = 0; i < hardScores.length; i++) {
						hardScores[i] = dis.readInt();
					}
					for(int i = 0; i < masterScores.length; i++) {
						masterScores[i] = dis.readInt();
					}
					masterUnlocked = dis.readBoolean();
					// The Master menu entries live in static arrays that are not saved, so they
					// are rebuilt here.
					if(masterUnlocked) {
						unlockMaster();
					}
				}
			}
		} catch (Exception e) {
			// something went wrong
		} finally {
			try {
				if(r != null) {
					r.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Inserts score into list 0 easy, 1 medium, 2 hard or 3 master (list must be one of these).
	 * The score goes before the first entry it strictly beats, later entries shift down and the
	 * last drops off. Example: {500,300,200,0,0} with 300 gives {500,300,300,200,0}, the tie
	 * placed below. Returns false when it beats no entry.
	 */
	public boolean addScore(int score, int list) {

		int[] scores = null;
		boolean inserted = false;
		
		switch(list) {
			case 0: // easy
				scores = easyScores;
				break;
			case 1: // medium
				scores = mediumScores;
				break;
			case 2: // hard
				scores = hardScores;
				break;
			case 3: // master
				scores = masterScores;
				break;
		}

		for(int i = 0; i < scores.length; i++) {
			if(score > scores[i]) {
				System.arraycopy(scores, i, scores, i+1, scores.length - i - 1);
				scores[i] = score;
				inserted = true;
				break;
			}
		}
		
		return inserted;
	}
	
	// also called when a saved game with Master unlocked is loaded
	public void unlockMaster() {
		masterUnlocked = true;
		
		// New arrays are built from the first four and first three items plus Master, so a second
		// call gives the same menus rather than a second Master entry.
		difficultyMenuItems = new String[] {
			difficultyMenuItems[0],
			difficultyMenuItems[1],
			difficultyMenuItems[2],
			difficultyMenuItems[3],
			"Master"
		};
		
		recordMenuItems = new String[] {
			recordMenuItems[0],
			recordMenuItems[1],
			recordMenuItems[2],
			"Master"
		};
	}
	
	public void showMainMenu() {
		// Creates the single MenuScreen and registers this as its listener; the other show methods
		// reuse it through setupMenu, so this must run first.
		menu = new MenuScreen(this, MAIN_MENU_ITEMS, (byte) 0, "Select", "Exit", "Mind Tricks");
		display.setCurrent(menu);
		menu.setCommandListener(this);
	}
	
	public void returnToMainMenu() {
		menu.setupMenu(MAIN_MENU_ITEMS, (byte) 0, "Select", "Exit", "Mind Tricks");
		display.setCurrent(menu);
	}

	public void showPauseMenu() {
		menu.mindTricks = true;
		gameInProgress = true;
		
		menu.setupMenu(MAIN_MENU_ITEMS, (byte) 0, "Select", "Exit", "Mind Tricks");
		display.setCurrent(menu);
	}
	
	public void showNewGameMenu() {
		menu.setupMenu(difficultyMenuItems, (byte) 1, "Select", "Back", "New Game");
	}
	
	public void showDifficultyMenu() {
		menu.setupMenu(easyMediumHardItems, (byte) 2, "Select", "Back", "Training");
	}
	
	/**
	 * Lists Level 1 to Level n for the unlocked count; commandAction adds the selected index to
	 * the difficulty's first level, so medium with selected 2 starts level 10.
	 */
	public void showLevelMenu(byte difficulty) {
		int levels = 0;
		int levelOffset = 0;
		String title = null;
		
		switch(difficulty) {
			case 0: // easy
				title = "Easy";
				levelOffset = 1;
				levels = easyLevelCount;
				break;
			case 1: // medium
				title = "Medium";
				levelOffset = 8;
				levels = mediumLevelCount;
		       	break;
			case 2: // hard
				title = "Hard";
				levelOffset = 21;
				levels = hardLevelCount;
				break;
		}

		String[] strings = new String[levels];
		for (int i = 1; i < levels + 1; i++) {
			strings[i-1] = new String("Level " + i);
		}
		
		// level menus are ids 13 (easy), 14 (medium) and 15 (hard)
		menu.setupMenu(strings, (byte)(13 + difficulty), "Select", "Back", title);
		display.setCurrent(menu);
	}
	
	public void showOptions(boolean ready) {
		// With ready true the options menu opens and the current flags are saved as pending. With
		// false, as from Done, calls alternate between menu.beginFire and returning to the main
		// menu, tracked by optionsOpen.
		if (ready) {
			soundOnPending = soundOn;
			vibraOnPending = vibraOn;
			menu.showMenu(optionItems, (byte) 3, "Select", "Back", "Options");
			return;
		}
		if (!optionsOpen) {
			menu.beginFire();
			optionsOpen = true;
		} else {
			returnToMainMenu();
			optionsOpen = false;
		}
	}
	
	public void showRecordsMenu() {
		menu.setupMenu(recordMenuItems, (byte) 4, "Select", "Back", "Records");
	}
	
	public void showHelpMenu() {
		menu.setupMenu(helpMenuItems, (byte) 9, "Select", "Back", "Help");
	}

	public void showEasyRecords() {
		String[] strings = new String[easyScores.length];
		
		for(int i = 0; i < easyScores.length; i++) {
			// Rows read like "1.   500"; a null first label is passed, and only Back leads away.
			strings[i] = "" + (i+1) + ".   " + easyScores[i];
		}
		
		menu.showMenuSilent(strings, (byte) 5, null, "Back", "Records");
	}

	public void showMediumRecords() {
		String[] strings = new String[mediumScores.length];
		
		for(int i = 0; i < mediumScores.length; i++) {
			strings[i] = "" + (i+1) + ".   " + mediumScores[i];
		}
		
		menu.showMenuSilent(strings, (byte) 6, null, "Back", "Records");
	}

	public void showHardRecords() {
		String[] strings = new String[hardScores.length];
		
		for(int i = 0; i < hardScores.length; i++) {
			strings[i] = "" + (i+1) + ".   " + hardScores[i];
		}
		
		menu.showMenuSilent(strings, (byte) 7, null, "Back", "Records");
	}

	public void showMasterRecords() {
		String[] strings = new String[masterScores.length];
		
		for(int i = 0; i < masterScores.length; i++) {
			strings[i] = "" + (i+1) + ".   " + masterScores[i];
		}
		
		menu.showMenuSilent(strings, (byte) 8, null, "Back", "Records");
	}	
	
	public void showGameHelp() {
		menu.showPages(helpPages, helpImages, (byte) 10, "Next", "Back", "Game Help");
	}
	
	public void showControls() {
		menu.showPages(controlsText, null, (byte) 11, "Next", "Back", "Controls");
	}
	
	public void showAbout() {
		menu.showPages(aboutText, null, (byte) 12, "Next", "Back", "About");
	}
	
	public void resumeGame() {
		menu.release();
		gameInProgress = true;

		// The first resume of the run starts the level loaded from the save; a canvas that is not
		// ready reloads its images; otherwise it simply continues. Both later branches reset
		// lastTickMillis to now before showing the canvas.
		if(firstStart) {
			firstStart = false;
			game.startLevel(false);
			game.loading = true;
			game.initLoader();
			display.setCurrent(game);
			game.loadLevel(game.level);
		} else if (!game.ready) {
			game.loadImages();
			game.lastTickMillis = System.currentTimeMillis();
			game.initLoader();
			display.setCurrent(game);
		} else {
			game.lastTickMillis = System.currentTimeMillis();
			game.initLoader();
			display.setCurrent(game);
		}
		
	}
	
	public void startLevel(int level, boolean practice) {
		menu.release();
		firstStart = false;
		gameInProgress = true;
		// Same sequence as resumeGame's first-start branch, but with startLevel(true), the
		// practice flag and setBonus applied before the level is loaded.
		game.startLevel(true);
		game.practice = practice;
		game.setBonus();
		game.loading = true;
		game.initLoader();
		display.setCurrent(game);
		game.loadLevel(level);
		
	}
	
	public void commandAction(Command c, Displayable s) {
		try {

		
		// A command labelled Back goes up one screen by menuType; any other label acts on
		// menu.selected. The whole handler is wrapped so an exception is printed and not thrown
		// back to the caller.
		if(s == menu) {
			if(c.getLabel().equals("Back")) {
				switch(menu.menuType) {
					case 1: // new game menu
						returnToMainMenu();
						break;
					case 2: // training difficulty menu
						showNewGameMenu();
						break;
					case 13: // level menus
					case 14:
					case 15:
						showDifficultyMenu();
						break;
					case 3: // options
						// Back from Options restores the flags saved when Options opened, undoing
						// toggles made there.
						soundOn = soundOnPending;
						if(soundOn == false) {
							optionItems[0] = "Sound Off";
						} else {
							optionItems[0] = "Sound On";
						}
						vibraOn = vibraOnPending;
						if(vibraOn == false) {
							optionItems[1] = "Vibra Off";
						} else {
							optionItems[1] = "Vibra On";
						}
						returnToMainMenu();
						break;
					case 4: // records menu
						returnToMainMenu();
						break;
					case 5: // record lists
					case 6:
					case 7:
					case 8:
						showRecordsMenu();
						break;
					case 9: // help menu
						returnToMainMenu();
						break;
					case 10: // help pages
					case 11:
					case 12:
						showHelpMenu();
						break;
					case 0: // main menu
						// Back on the main menu saves and exits, like the Exit item.
						destroyApp(true);
						break;
				}
			} else {
				
				switch(menu.menuType) {
					case 0: // main menu
						switch(menu.selected) {
							case 0:
								resumeGame();
								break;
							case 1:
								showNewGameMenu();
								break;
							case 2:
								showOptions(true);
								break;
							case 3:
								showRecordsMenu();
								break;
							case 4:
								showHelpMenu();
								break;
							case 5:
								destroyApp(true);
								break;
						}
						break;
					case 1: // new game menu
						switch(menu.selected) {
							case 0:
								showDifficultyMenu();
								break;
						
							// Each choice fixes difficulty and starts the first level of its
							// range; index 4 exists only after unlockMaster.
							case 1: // easy
								game.difficulty = 0;
								startLevel(1, false);
								break;
							case 2: // medium
								game.difficulty = 1;
								startLevel(8, false);
								break;
							case 3: // hard
								game.difficulty = 2;
								startLevel(21, false);
								break;
							case 4: // master
								game.difficulty = 3;
								startLevel(41, false);
								break;
						}
						break;
					case 2: // training difficulty menu
						switch(menu.selected) {
							case 0: // easy
								showLevelMenu((byte) 0);
								break;
							case 1: // medium
								showLevelMenu((byte) 1);
								break;
							case 2: // hard
								showLevelMenu((byte) 2);
								break;
						}
						
						break;
						
					case 13: // easy level menu
						game.difficulty = 0;
						// Training levels start at the difficulty's first level plus the selected
						// index, with practice set.
						startLevel(1 + menu.selected, true);
						break;
					case 14: // medium level menu
						game.difficulty = 1;
						startLevel(8 + menu.selected, true);
						break;
					case 15: // hard level menu
						game.difficulty = 2;
						startLevel(21 + menu.selected, true);
						break;
						
					case 3: // options
						switch(menu.selected) {
							case 0: // Sound
								// Toggles take effect at once; Back later reverts them from the
								// pending copies, while Done keeps them. Turning sound on plays
								// sound 0 straight away.
								if(soundOn == true) {
									optionItems[0] = "Sound Off";
									soundOn = false;
								} else {
									optionItems[0] = "Sound On";
									soundOn = true;
									game.playSound(0);
								}
								menu.cancelCommand = menu.createCommand("Cancel");
								break;
							case 1: // Vibra
								if(vibraOn == true) {
									optionItems[1] = "Vibra Off";
									vibraOn = false;
								} else {
									optionItems[1] = "Vibra On";
									vibraOn = true;
								}
								menu.cancelCommand = menu.createCommand("Cancel");
								break;
							case 2:
								showOptions(false);
								break;
						}
					case 5: // record lists
					case 6:
					case 7:
					case 8:
						break;

					case 4: // records menu
						switch(menu.selected) {
							case 0: // easy
								showEasyRecords();
								break;
							case 1: // medium
								showMediumRecords();
								break;
							case 2: // hard
								showHardRecords();
								break;
							case 3: // master
								showMasterRecords();
								break;
						}
						break;
						
					case 9: // help menu
						switch(menu.selected) {
							case 0: // game help
								showGameHelp();
								break;
							case 1: // controls
								showControls();
								break;
							case 2: // about
								showAbout();
								break;
						}
						break;
					case 10: // help pages
					case 11:
					case 12:
						break;
				}
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
