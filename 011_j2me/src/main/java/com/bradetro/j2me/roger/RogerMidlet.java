/*
 * MIDlet that drives the game's menus and screens. startApp builds the game canvas and a
 * background ResourceLoader, loads sound and high-score settings from a record store and shows the
 * main menu. commandAction switches on the command type and then on the screen field, which every
 * show method sets before it changes the display, so screen must match what is shown. OK commands
 * that need loaded resources pass through waitForLoad, which shows a loading screen and runs the
 * command again from a second thread. Settings in VibraControl are saved as one record when the
 * app is destroyed.
 */
package com.bradetro.j2me.roger;

import com.bradetro.j2me.menu.MenuCanvas;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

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
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class RogerMidlet extends MIDlet implements CommandListener, Runnable {
	private Display display;
	private MenuScreen menu;
	/**
	 * Number of the current screen: 0 main menu, 1 help, 2 options, 3 records, 18 loading, and
	 * other values for prompt and info pages.
	 */
	private int screen;
	/**
	 * Saved by waitForLoad so that run can run the waiting command again on the same screen.
	 */
	private int waitingScreen;
	private Command waitingCmd;
	/**
	 * Snapshot taken when Options opens; BACK on Options restores it, and it picks between the
	 * Back and Cancel labels.
	 */
	private boolean savedSounds;
	private boolean savedVibra;
	public static Sound introSound;
	public static Sound confirmSound;
	public static Sound selectSound;
	public GameCanvas gameScreen;
	public GameWorld board;
	public ResourceLoader loader;

	/**
	 * Index order matches the cases for screen 0 in commandAction.
	 */
	public static final String[] mainMenuItems = { "Continue", "New Game", "Options", "Records", "Help", "Exit" };
	public static final String[] helpItems = { "Game Help", "Controls" };
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		// On a resume the existing screens and loader are kept as they are.
		if (loader != null) return;
		// Created before showMainMenu, which reads gameScreen.paused.
		gameScreen = new GameCanvas(this);
		loader = new ResourceLoader(this);

		display = Display.getDisplay(this);

		// Settings are loaded before the intro sound plays, because playSound checks soundsOn.
		loadSettings();

		introSound = ResourceLoader.readSound(ResourceLoader.readResource("sounds", true), 275);
		enterMenu(true);
		playSound(introSound);

		// Loads in the background. waitForLoad holds back actions that need the loaded resources.
		loader.setPriority(Thread.MIN_PRIORITY);
		loader.start();

	}

	public void enterMenu(boolean animated) {
		showMainMenu(animated);
		DeviceControl.setLights(0, 100);
		System.gc();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean b) {
		// Settings are saved before the display is cleared; menu Exit and BACK on the main menu
		// also end up here.
		saveSettings();
		display.setCurrent(null);
		menu = null;
		System.gc();
		notifyDestroyed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.microedition.lcdui.CommandListener#commandAction(javax.microedition
	 * .lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command cmd, Displayable d) {
		switch (cmd.getCommandType()) {
			case Command.OK: {
				// Images are released on every OK, before any screen is chosen.
				menu.releaseImages();
				switch (screen) {
					case 0:
						switch (((MenuCanvas) menu).selectedIndex) {
							case 0: 
									playSound(selectSound);
									if (!waitForLoad(cmd)) break;
									showGame(); 
									break;
							// Unlike Continue, New Game clears paused before showing the game.
							case 1: 
									playSound(selectSound);
									if (!waitForLoad(cmd)) break;
									gameScreen.paused = false; 
									showGame();
									break;
							case 2:
									playSound(selectSound);
									// Taken before the options change, so Cancel can restore them.
									savedSounds = VibraControl.soundsOn;
									savedVibra = VibraControl.shakesOn;
									showOptions(); 
									break;
							case 3:
									playSound(selectSound);
									showRecords();
									break;
							case 4:
									playSound(selectSound);
									showHelp();
									break;
							case 5: 
									destroyApp(true); 
									break;
						}
						break;
					case 1:
						switch (((MenuCanvas) menu).selectedIndex) {
							case 0:
									if (!waitForLoad(cmd)) break;
									showPrompt(
											23, 
											TableCanvas.keyMaskL, 
											"Help", 
											0); 
									break;
							case 1: 
									showPrompt(10, TableCanvas.keyMaskE, "Controls", 0); 
									break;
						}
						break;
					case 2:
						switch (((MenuCanvas) menu).selectedIndex) {
							case 0:
								// After a toggle, the back command is rebuilt as "Back" when both
								// values match the snapshot and "Cancel" otherwise. The labels are
								// then refreshed through the current displayable, which must be
								// the menu.
								VibraControl.soundsOn = !VibraControl.soundsOn;
								playSound(selectSound);
								menu.addCommand(new Command(
										(savedSounds == VibraControl.soundsOn &&
												savedVibra == VibraControl.shakesOn) ? "Back" : "Cancel", 
										Command.BACK, 1));
								((MenuScreen)display.getCurrent()).updateItems(getOptionLabels());
								menu.addCommand(new Command(
										(savedSounds == VibraControl.soundsOn &&
												savedVibra == VibraControl.shakesOn) ? "Back" : "Cancel", 
										Command.BACK, 1));
								break;
							case 1:
								VibraControl.shakesOn = !VibraControl.shakesOn;
								if (VibraControl.shakesOn) {
									try {
										// A short vibration previews shakes being turned on; any
										// failure is ignored.
										DeviceControl.startVibra(50, 50);
									} catch (Exception e) {
									}
								}
								menu.addCommand(new Command(
										(savedSounds == VibraControl.soundsOn &&
												savedVibra == VibraControl.shakesOn) ? "Back" : "Cancel", 
										Command.BACK, 1));
								((MenuScreen)display.getCurrent()).updateItems(getOptionLabels());
								menu.addCommand(new Command(
										(savedSounds == VibraControl.soundsOn &&
												savedVibra == VibraControl.shakesOn) ? "Back" : "Cancel", 
										Command.BACK, 1));
								break;
							case 2:
								playSound(selectSound);
								showMainMenu(false);
						}
						break;
					// While TableCanvas.running is false, OK moves through a chain of pages: 10 to
					// 31, and 23 through 30 one by one. An offset of -1 adds no Next command, so
					// 30 and 31 end their chains.
					case 10:
						if(!TableCanvas.running) {
							showPrompt(
									31, 
									TableCanvas.keyMaskF, 
									"Controls", 
									-1);
							return;
						}
						break;
					case 21:
						playSound(selectSound);
						showMainMenu(false);
						break;
					case 22:
						playSound(selectSound);
						showMainMenu(false);
						break;
					case 23:
						if(!TableCanvas.running) {
							showPrompt(
									24, 
									TableCanvas.keyMaskM, 
									"LAUNCHING", 
									0);
							return;
						}
						break;
					case 24:
						if(!TableCanvas.running) {
							showPrompt(
									25, 
									TableCanvas.keyMaskN, 
									"BALL CONTROL", 
									0);
							return;
						}
						break;
					case 25:
						if(!TableCanvas.running) {
							showPrompt(
									26, 
									TableCanvas.keyMaskO, 
									"BALL CONTROL", 
									0);
							return;
						}
						break;
					case 26:
						if(!TableCanvas.running) {
							showPrompt(
									27, 
									TableCanvas.keyMaskP, 
									"NUDGING", 
									0);
							return;
						}
						break;
					case 27:
						if(!TableCanvas.running) {
							showPrompt(
									28, 
									TableCanvas.keyMaskQ, 
									"NUDGING", 
									0);
							return;
						}
						break;
					case 28:
						if(!TableCanvas.running) {
							showPrompt(
									29, 
									TableCanvas.keyMaskR, 
									"DRAINING", 
									0);
							return;
						}
						break;
					case 29:
						if(!TableCanvas.running) {
							showPrompt(
									30, 
									TableCanvas.keyMaskS, 
									"BACKBOX", 
									-1);
							return;
						}
						break;
				}
				break;
			}
			case Command.BACK:
			case Command.EXIT: {

				// The confirm sound plays for every BACK or EXIT, whatever the screen.
				playSound(confirmSound);
				switch (screen) {
					case 0:
						destroyApp(true);
						break;
					case 1:
						showMainMenu(false);
						break;
					case 2:
						// Undoes any changes.
						VibraControl.soundsOn = savedSounds;
						VibraControl.shakesOn = savedVibra;
						showMainMenu(false);
						break;
					case 3:
						showMainMenu(false);
						break;
					case 10:
						showHelp();
						break;
					case 12:
						showHelp();
						break;
					case 13:
						showHelp();
						break;
					case 14:
						showHelp();
						break;
					case 15:
						showHelp();
						break;
					case 16:
						showHelp();
						break;
					case 17:
						showHelp();
						break;
					case 18:
						// Back from the loading screen sets screen to 0, so run drops the waiting
						// command.
						showMainMenu(false);
						break;
					case 19:
						showHelp();
						break;
					case 20:
						showHelp();
						break;
					case 23:
						showHelp();
						break;
					case 24:
						showHelp();
						break;
					case 25:
						showHelp();
						break;
					case 26:
						showHelp();
						break;
					case 27:
						showHelp();
						break;
					case 28:
						showHelp();
						break;
					case 29:
						showHelp();
						break;
					case 30:
						showHelp();
						break;
					case 31:
						showHelp();
						break;
					case 32:
						showMainMenu(false);
						break;
					case 99:
						showMainMenu(false);
						break;
				}
				break;
			}
		}
	}

	/**
	 * Reads back data from record store and restores values for game.
	 *
	 */
	public void loadSettings() {
		// Record 1 holds a sounds byte, a shakes byte, then one int per high-score slot, in the
		// same order saveSettings writes them. If the store does not have exactly one record, an
		// empty one is added so saveSettings has record 1, and the defaults stay.
		RecordStore rs = null;
		try {
			// Open the RecordStore, create if it does not exist.
			rs = RecordStore.openRecordStore("roger", true);
			if (rs.getNumRecords() != 1) {
				rs.addRecord(null, 0, 0);
				return;
			}

			byte[] settings = rs.getRecord(1);
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			bais = new ByteArrayInputStream(settings);
			dis = new DataInputStream(bais);

			// Any byte other than 1 reads as false; a short record throws partway and leaves the
			// later values unchanged.
			VibraControl.soundsOn = (dis.readByte() == 1) ? true : false;
			VibraControl.shakesOn = (dis.readByte() == 1) ? true : false;
			for (int i = 0; i < VibraControl.highScores.length; i++) {
				VibraControl.highScores[i] = dis.readInt();
			}

		} catch (Exception e) {
			// Prevents the game from crashing if the
			// program cannot read settings from record store for some reason.
			return;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves settings to record store as byte array.
	 *
	 */
	public void saveSettings() {
		// setRecord needs record 1 to exist already, which loadSettings makes sure of.
		RecordStore rs = null;
		try {
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(VibraControl.soundsOn ? 1 : 0);
			dos.writeByte(VibraControl.shakesOn ? 1 : 0);
			for (int i = 0; i < VibraControl.highScores.length; i++) {
				dos.writeInt(VibraControl.highScores[i]);
			}
			dos.flush();
			byte[] settings = baos.toByteArray();

			// Open the RecordStore, create if it does not exist
			rs = RecordStore.openRecordStore("roger", true);
			rs.setRecord(1, settings, 0, settings.length);
		} catch (RecordStoreFullException e) {
			// A full store shows a 5-second warning, except where platformId returns 6600.
			if(ResourceLoader.platformId() != 6600) {
				final Alert al = new Alert("Warning",
						"Memory shortage: High scores will not be saved.", null,
						AlertType.WARNING);
				al.setTimeout(5000);
				display.setCurrent(al);
			}
		} catch (Exception e) {
			// Prevents the game from crashing if the
			// program cannot save settings to record store for some reason.
			return;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing when sounds are off or the sound is null; play(1) plays it once, and errors are
	 * swallowed.
	 */
	public static void playSound(Sound s) {
		if (!VibraControl.soundsOn || s == null) return;
		try {
			s.play(1);
		} catch (Exception e) {
		}
	}

	/**
	 * Creates and shows the main menu.
	 * @param showSplash Flag enabled when it also defines the startup state.
	 */
	public final void showMainMenu(boolean showSplash) {
		// One MenuScreen instance serves every menu; it is created here the first time, so the
		// other show methods need this one to have run first.
		screen = 0;
		if (menu == null) {
			menu = new MenuScreen(
					this, 
					0, 
					"Main Menu", 
					mainMenuItems, 
					showSplash, 
					(gameScreen.paused ? 0 : 1));
		} else {
			menu.configure(
					0, 
					"Main Menu", 
					mainMenuItems, 
					showSplash, 
					(gameScreen.paused ? 0 : 1));
		}
		// Commands are added again after every configure.
		menu.addCommand(new Command("Select", Command.OK, 1));
		menu.addCommand(new Command("Exit", Command.EXIT, 1));
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	public final void showOptions() {
		screen = 2;
		menu.configure(
				2, 
				"Options", 
				getOptionLabels(), 
				false);
		menu.setCommandListener(this);
		menu.addCommand(new Command("Select", Command.OK, 1));
		menu.addCommand(new Command((
				savedSounds == VibraControl.soundsOn &&
				savedVibra == VibraControl.shakesOn) ? "Back" : "Cancel", 
			Command.BACK, 1));
		display.setCurrent(menu);
	}

	/**
	 * Order matches cases 0, 1 and 2 for screen 2 in commandAction.
	 */
	private final String[] getOptionLabels() {
		return new String[] { 
				(VibraControl.soundsOn ? "Sounds On" : "Sounds Off"), 
				(VibraControl.shakesOn ? "Shakes On" : "Shakes Off"),
				"Done" 
		};
	}

	/**
	 * One label per high-score slot, in stored order.
	 */
	public final void showRecords() {
		screen = 3;
		menu.configure(
				3, 
				"Records", 
				getRecordLabels(), 
				false, 
				0,
				true);
		menu.shadowEnabled = true;
		menu.setCommandListener(this);
		menu.addCommand(new Command("Back", Command.BACK, 1));
		display.setCurrent(menu);
	}

	public final String[] getRecordLabels() {
		final String[] labels = new String[VibraControl.highScores.length];
		for (int i = 0; i < VibraControl.highScores.length; i++) {
			labels[i] = "" + VibraControl.highScores[i];
		}
		return labels;
	}

	public final void showHelp() {
		screen = 1;
		menu.configure(
				1, 
				"Help", 
				helpItems, 
				true);
		menu.setCommandListener(this);
		menu.addCommand(new Command("Select", Command.OK, 1));
		menu.addCommand(new Command("Back", Command.BACK, 1));
		display.setCurrent(menu);
	}

	/**
	 * Helper function that shows rules and key mappings.
	 */
	public final void showPrompt(int id, long[] masks, String title, int offset) {
		screen = id;
		TableCanvas s = new TableCanvas(board, id, masks, menu);
		s.statusText = title;
		s.setCommandListener(this);
		switch(offset) {
			case 0:
				s.addCommand(new Command("Next", Command.OK, 1));
				break;
			case 1:
				s.addCommand(new Command("Select", Command.OK, 1));
				break;
		}
		s.addCommand(new Command("Back", Command.BACK, 1));
		display.setCurrent(s);
	}

	/**
	 * Same as showPrompt, but without a Back command.
	 */
	public final void showInfo(int id, long[] masks, String title, int offset) {
		screen = id;
		TableCanvas s = new TableCanvas(board, id, masks, menu);
		s.statusText = title;
		switch(offset) {
			case 0:
				s.addCommand(new Command("Next", Command.OK, 1));
				break;
			case 1:
				s.addCommand(new Command("Select", Command.OK, 1));
				break;
		}
		s.setCommandListener(this);
		display.setCurrent(s);
	}

	public final boolean waitForLoad(Command cmd) {
		// Returns true once the loader is ready. Else it shows the wait screen, returns false and
		// waits on a thread of its own, so that a command sent on the event thread does not stop
		// the wait screen from painting or its Back from working.
		if (!loader.ready) {
			// Saved first, because showPrompt replaces screen with 18.
			waitingScreen = screen;
			waitingCmd = cmd;
			showPrompt(18, TableCanvas.keyMaskI, "Loading..", -1);
			new Thread(this).start();
			return false;
		}
		return true;
	}

	public void run() {
		// Polls every 250 ms until the loader is ready, then runs the waiting command again,
		// unless Back has left the wait screen.
		try {
			while (!loader.ready)
				Thread.sleep(250);
		} catch (InterruptedException e) {
			// An interrupt ends the wait without waiting further.
		}
		// Restoring the screen before the call matters because commandAction switches on it. For
		// example, a waiting New Game goes back to screen 0 and runs case 1 again, this time on
		// this thread.
		if (screen == 18) {
			screen = waitingScreen;
			commandAction(waitingCmd, menu);
		}
	}

	public final void checkHighScore() {
		// The score is multiplied by 10 in place before it is compared and stored.
		board.score *= 10;
		// The table is kept in descending order, so a score qualifies only by beating the last
		// entry outright.
		if (board.score > VibraControl.highScores[VibraControl.highScores.length - 1]) {
			showInfo(22, TableCanvas.keyMaskK, "Game Over", 0);
			boolean found = false;
			int buffer = 0;
			// Puts the score at the first lower entry and moves each later entry down one place,
			// so the last one drops off. Example: {50,30,10} with 40 gives {50,40,30}.
			for (int i = 0; i < VibraControl.highScores.length; i++) {
				if (found) {
					int old = VibraControl.highScores[i];
					VibraControl.highScores[i] = buffer;
					buffer = old;
					continue;
				}

				if (board.score > VibraControl.highScores[i]) {
					buffer = VibraControl.highScores[i];
					VibraControl.highScores[i] = board.score;
					found = true;
				}
			}
		} else {
			showInfo(21, TableCanvas.keyMaskJ, "Game Over", 0);
		}
	}

	private void showGame() {
		// Menu images are cleared before the game resumes and is shown.
		menu.clearImages();
		gameScreen.resume();
		display.setCurrent(gameScreen);
	}
}
