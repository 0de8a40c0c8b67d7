/*
 * Runs a racing game as a MIDlet. startApp blocks on a language picker, loads the string table and
 * settings, then hands control to a MenuScreen whose commands come back through commandAction.
 * Each show method passes a screen number to the menu, and handleBack and handleSelect read it
 * back from menu.numRows to choose the next screen or start a race, so those numbers form the
 * navigation map. prepareLevel frees menu and race graphics, then starts a thread whose run calls
 * startGame to load the track, the cars and any ghost, and showResults brings the player back into
 * the menus. Options, best times, high scores and a saved championship share one record in
 * FR_RMS_MAIN, ghost data lives in FR_RMS_SHADOWS, and shadowRecordIds links each track to its
 * ghost record.
 */
package com.bradetro.j2me.francis;

import com.bradetro.j2me.io.BlockReader;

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

public class FrancisMidlet
	extends MIDlet
	implements CommandListener, Runnable
{

	/**
	 * Sets defaults that loadSettings may overwrite: four open tracks, every stat at 1, no ghost
	 * record (-1) in any of the eight track slots, the default best time 0x493e0 everywhere, and
	 * five empty high-score entries. trackInitials holds ten rows while bestTimes and
	 * shadowRecordIds hold eight. initials starts as three '\0' chars, which showInitialsEntry
	 * reads as never entered.
	 */
	public FrancisMidlet() {
		trackCount = 4;
		userTrackLoaded = false;
		currentStats = (new byte[] { 1, 1, 1 });
		savedStats = (new byte[] { 1, 1, 1 });
		shadowRecordIds = (new int[] { -1, -1, -1, -1, -1, -1, -1, -1 });
		bestTimes = (new int[] { 0x493e0, 0x493e0, 0x493e0, 0x493e0, 0x493e0, 0x493e0, 0x493e0, 0x493e0 });
		trackInitials = (new char[][] {
			new char[] {
				'R', 'J', 'C'
			}, new char[] {
				'L', 'O', 'J'
			}, new char[] {
				'D', 'C', 'H'
			}, new char[] {
				'J', 'A', 'C'
			}, new char[] {
				'L', 'O', 'T'
			}, new char[] {
				'L', 'O', 'T'
			}, new char[] {
				'L', 'O', 'T'
			}, new char[] {
				'L', 'O', 'T'
			}, new char[] {
				'L', 'O', 'T'
			}, new char[] {
				'L', 'O', 'T'
			}
		});
		twoPlayer = false;
		highScoreTimes = (new int[] { 0, 0, 0, 0, 0 });
		highScoreNames = (new String[] { "...", "...", "...", "...", "..." });
		initials = new char[3];
	}

	public final synchronized void startApp() {
			// game is the setup guard, so a later startApp, such as one after pauseApp, skips all
			// of this.
			if(game==null){
				display = Display.getDisplay(this);
				game = new RaceCanvas(this);
				RaceCanvas.setLights(100);

				//--------------------lang selection------------------------------
				MenuCanvas langScreen = new MenuCanvas();
				langScreen.start(this, game);
				// Blocks here until a language is chosen. Each poll waits a frame: MicroEmulator's
				// event queue can lose a paint request that meets its dispatcher, and the host then
				// stops the MIDlet.
				while ((!langScreen.isFinished())) {
					langScreen.refresh();
					try {
						Thread.sleep(langScreen.frameDelay);
					}
					catch (InterruptedException e) {}
				}
				// The chosen index drives loadStrings, and index 0 also makes paintBackground draw
				// splashImage on top.
				languageIndex = langScreen.getLastSelection();
				System.gc();
				try 
				{
					// splashImage is built from the third tile data block of the race canvas; if
					// that fails the exception is dropped and splashImage stays null.
					splashImage = Image.createImage(game.tileData[2], 0, game.tileData[2].length);
				}catch (Exception e) {} 
				//--------------------end lang selection--------------------------

				//Check for a French Build
				String s = null;
				// Region is read as an app property, and only the exact value France sets
				// frenchRegion, which together with language index 4 adds a seventh main-menu item
				// in initStrings.
				if( (s = getAppProperty( "Region" )) != null ){
					if(s.compareTo("France") == 0)
						frenchRegion = true;
				}

				System.out.println("language - "+languageIndex);		
				// The table must be loaded before initStrings, because every label array there
				// comes from getString, which returns empty text while strings is null.
				strings = loadStrings();
				initStrings();

				hasExtraSlot = false;

				menu = new MenuScreen(this, display, true);
				menu.switchDisplay(display, this);

				// loadSettings returns false only after a RecordStoreException, because an empty
				// store is filled with defaults and counts as success. So the intro is shown only
				// in that case, and firstRun keeps it from showing twice.
				if (!(loadSettings()) && (!firstRun)) {
					firstRun = true;
					showIntro();
				}
				else{
					menu.startTicker();
				}
		}

	}

	public final void pauseApp() {
		// Only a race on screen needs pausing; the menus hold no running state.
		if ((game != null) && (display.getCurrent() == game))
			game.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		// Settings are written before notifyDestroyed so the options, the records and any stored
		// championship survive the exit.
		saveSettings();
		notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// The code below still runs after destroyApp.
		if (command.getCommandType() == Command.EXIT) {
			destroyApp(false);
		}
		// The cases line up with the screen numbers the show methods pass to the menu: 17 from
		// showResetConfirm, 35 from showAbandonPrompt, 36 from showQuitPrompt, and so on.
		if (displayable == menu) {
			// Back is recognised by its label text, so the back command's label must equal
			// MenuScreen.backString, which initStrings sets from string 68.
			if ((command.getLabel()).equals(MenuScreen.backString)) {
				handleBack();
			}
			else {
				handleSelect();
			}
		}
		// The menu is repainted after every command because the handlers above rebuild its
		// contents in place. This is skipped while prepareLevel has set menu to null.
		if (menu != null) {
			menu.repaintScreen();
			menu.flushRepaints();
		}
	}

	/**
	 * Maps the current screen number to the screen Back returns to. A screen number with no case
	 * leaves the display unchanged.
	 */
	public final void handleBack() {
		int opt = menu.numRows;
		switch(opt){
			case 1:
				showQuitPrompt(); break;
			case 2: //Choose player mode
			case 3: //options
			case 5: //help
			case 35:
				showMainMenu(); break;
			case 4: //race times
				// raceMode is 1 when the times table was opened from level select and 0 when it
				// was opened through the main menu, so Back returns to the screen that opened it.
				if (raceMode == 1){
					showLevelSelect(); break;
				}
				showMainMenu(); break;
			case 6:
				// lastState holds the screen that initials entry was opened from, and 1 is the
				// main menu.
				if (lastState == 1){
					showMainMenu(); break;
				}
				showOptionsMenu(); break;
			case 7:
				showInitialsEntry(); break;
			case 8: //track select
				showLevelSelect(); break;
			case 9:
				// Screen 9 is the retry prompt, and lastState is the screen showRetryPrompt was
				// called from. From level select (2) Back returns there, from screen 23 Back does
				// nothing, and from anywhere else it goes to the main menu.
				if (lastState == 2){
					showLevelSelect(); break;
				}
				if (lastState == 23) return;
				showMainMenu(); break;
			case 17: //prompt reset settings
				showOptionsMenu(); break;
			case 20:
			case 21:
			case 29: //info help items
			case 30:
			case 31:
			case 32:
			case 33:
				showHelp(); break;
			case 23:
				showLevelSelect(); break;
			case 26: //change stat screen
			{
				// Back on the stat summary throws away the championship's stat gains by restoring
				// the saved values, then persists them.
				currentStats[0] = savedStats[0];
				currentStats[1] = savedStats[1];
				currentStats[2] = savedStats[2];
				saveSettings();
				showMainMenu();
			}
			break;
			case 36:
				showMainMenu(); break;
		}
	}

	/**
	 * Acts on the highlighted row (menu.selected) of the current screen. The outer switch chooses
	 * by screen number and the inner switches by row.
	 */
	public final void handleSelect() {
		int opt = menu.numRows;
		switch (opt) {
			case 1:
				MenuScreen.stopSound();
				switch (menu.selected) {
					case 0:
						resumeRace();
						break;

					case 1:
						// resumeAvailable stays false until initials have been confirmed once. The
						// first Start therefore opens initials entry, and confirming there sets
						// the flag and opens level select.
						if (!resumeAvailable) {
							showInitialsEntry();
							break;
						}
						else{
							// Starting again while a race is live or stored first asks for
							// confirmation on screen 35, and confirming clears both flags.
							if ((raceInProgress) || (hasSavedRace)) {
								showAbandonPrompt(); break;
							}
							showLevelSelect();
							break;
						}
					case 2:
						raceMode = 0;
						showHighScores();
						break;
					case 3: //options
						showOptionsMenu();
						break;
					case 4: //help
						showHelp();
						break;
					case 5:
					{
						// Blocks this event-handling call until the user track loader has
						// finished.
						loadUserTrack();
					}
					break;
					case 6:
					try {
						String url = "http://portal.example/0/accueil/Retour?SA=EXTJEUXMOBI";
						// platformRequest returning true means the platform wants the MIDlet to
						// exit before it handles the request. Either way the main menu is shown
						// again, so that it takes keys.
						if(platformRequest(url)){
							LoaderDialog dialog = new LoaderDialog();
							dialog.start(this, game, 0);
							System.gc();
						}
						showMainMenu();
					}
					catch (Exception e) {
						LoaderDialog dialog = new LoaderDialog();
						dialog.start(this, game, 0);
						System.gc();
						showMainMenu();
					}
					break;
					default:
						break;
				}
				break;
			
//------------------choose race mode screen-------------------------------		
			case 2:
				// Choosing any race mode drops a championship stored from an earlier session.
				hasSavedRace = false;
				if (menu.selected == 0) {
					twoPlayer = false;
					showTrackSelect();
				}
				else if (menu.selected == 1) {
					// Starting a championship sets level 0, three tries and every championship
					// stat back to 1. The ghost recorder is started before the retry prompt, which
					// shows level 1.
					twoPlayer = false;
					levelIndex = 0;
					triesLeft = 3;
					currentStats[0] = 1;
					currentStats[1] = 1;
					currentStats[2] = 1;
					if(twoPlayer == false){
						if(recorder == null) recorder = new GhostRecorder();
						recorder.start(this, game, languageIndex);
					}
					showRetryPrompt();
				}
				else if (menu.selected == 2) {
					twoPlayer = false;
					raceMode = 1;
					showRaceTimes();
				}
				else if(menu.selected == 3){ //two player game
					System.out.println("TWO PLAYER RACE SELECTED...");
					// Two-player mode resets currentCar to the first car, and the result screen
					// later reads both cars' lap times.
					twoPlayer = true;
					game.currentCar = 0;
					showTrackSelect();
				}
				break;
//---------------options menu - -------------------------------------------			
			case 3:
				// Turns the row into a fixed option id. Without the music row, every row after the
				// first moves up by one, so row 1 becomes 2 (initials) and row 3 becomes 4
				// (vibration). With the extra slot, rows and ids match.
				int i;
				if (hasExtraSlot) {
					i = menu.selected;
				}
				else if (menu.selected > 0) {
					i = menu.selected + 1;
				}
				else {
					i = menu.selected;
				}
				switch (i) {

					case 0: {
						soundOn = !soundOn;
						// The label is changed in place, and commandAction repaints after this
						// handler returns.
						menu.menu[0] = (soundOn) ? (getString(41)) : (getString(42));
						MenuScreen.playSound(1);
						break;
					}
					case 2: {
						showInitialsEntry(); break;
					}
					case 3: {
						showResetConfirm();
						break;
					}
					case 4: {
						vibrateOn = !vibrateOn;
						// Vibration is always the last row: index 3 without the music row and
						// index 4 with it.
						if (!hasExtraSlot) {
							menu.menu[3] = (vibrateOn) ? (getString(45)) : (getString(46));
						}
						else {
							menu.menu[4] = (vibrateOn) ? (getString(45)) : (getString(46));
						}
					}
					break;
				}
				break;
			case 17:
				// Reset confirmed: records and ghosts are cleared, then screen 18 confirms it.
				resetSettings();
				showAfterReset();
				break;
			case 4:
				// A table built without a left-key label (menu.lsk null) sends Select to the high
				// scores. Otherwise the selected row's track starts a ghost race.
				if (menu.lsk == null) {
					showHighScores(); break;
				}
				startGhostRace(menu.selected);
				break;
			case 18:
				showOptionsMenu(); break;
			case 23:
				showRetryPrompt(); break;
			case 24:
				showLevelSelect(); break;
			case 27:
				showMainMenu(); break;
			case 28:
				showRetryPrompt(); break;
			case 29:
			case 30:
			case 31:
			case 32:
				// Help pages chain: Select on screen 29 shows 30, and so on up to 33, the first
				// page without a left key.
				showMessage(menu.numRows + 1);
				break;
			case 34:
				showTimeAttackScores(); break;
			case 35:
				// Abandon confirmed: with both flags cleared, the next saveSettings stores no
				// championship.
				raceInProgress = false;
				hasSavedRace = false;
				showLevelSelect(); break;
			case 36:
				destroyApp(false); break;
			case 5:
				showInfo(menu.selected); break;
			case 6:
				// The text entry's buffer becomes the initials, which are persisted at the next
				// saveSettings.
				initials = menu.text_entry_text;
				if (lastState == 1) {
					resumeAvailable = true;
					showLevelSelect();
				}
				else {
					showOptionsMenu();
				}
				System.gc();
				break;
//---------------------Track Select----------------------------------------			
			case 8:
				// Rows 6 and above set time-attack mode.
				timeAttack = (menu.selected >= 6);
				// In single-player races the ghost recorder is started, and this thread keeps
				// polling until the recorder reports it is loaded.
				if(twoPlayer == false){
					if(recorder == null) recorder = new GhostRecorder();
					recorder.start(this, game, languageIndex);
					while(recorder.isLoaded() == false)
						System.out.println("1111111111111111111 ="+recorder.isLoaded());
	
					System.out.println("222222222222 ="+recorder.isLoaded());
				}
				System.out.println("STARTING TIME ATTACK GAME");
				// Type 0 is a plain race on the chosen track.
				prepareLevel(menu.selected, 0, timeAttack);			
				break;
			case 9:
				// Retry prompt confirmed: the current championship level runs as type 1.
				prepareLevel(levelIndex, 1, false);
				break;
			case 10:
				// raceWon is true when the race was won. Winning level 3 makes levelIndex 4, which
				// ends the championship and goes to initials entry.
				if(raceWon == true){
					levelIndex++;
					if (levelIndex == 4){
						raceInProgress = false;
						showNameEntry();
					}
					else{
						showUpgradeChoice();					
					}
				}
				else{ 
					// triesLeft counts the remaining tries at a level. showResults refills it to 3
					// on a win, and running out ends the run with the defeat screen.
					triesLeft--;
					if(triesLeft > 0) showRetryPrompt();
					else{
						raceInProgress = false;
						showDefeat();
					}
				}
				break;
			case 11:
				// A new record on level 4 while five tracks are open unlocks a sixth and shows
				// choice screen 1 instead of the usual prompt.
				if ((isNewRecord) && (trackCount == 5) && (levelIndex == 4)){
					trackCount++;
					showChoice(1);
				}
				else{
					// gameMode 2 gets the ghost-race prompt (screen 13), and every other mode gets
					// the plain one (screen 12).
					if(game.gameMode == 2)
						showStartPrompt(isNewRecord, false);
					else
						showStartPrompt(isNewRecord, true);
				}
				break;
			case 12:
				raceInProgress = false;
				// Plain-race prompt rows are: race again, choose another track, main menu.
				if (menu.selected == 0) {
					prepareLevel(levelIndex, 0, timeAttack);
				}
				else if (menu.selected == 1) {
					showTrackSelect();
				}
				else {
					showMainMenu();
				}
				break;
			case 13:
				raceInProgress = false;
				// Ghost-race prompt rows are: race the ghost again, race times table, main menu.
				if (menu.selected == 0) {
					startGhostRace(levelIndex);
				}
				else if (menu.selected == 1) {
					showRaceTimes();
				}
				else {
					showMainMenu();
				}
				break;
			case 14:
				// The menu index is the stat index. showUpgradeChoice disables any stat that is
				// already at its cap.
				currentStats[menu.selected]++;
				showStatsChoice(menu.selected);
				break;
			case 15:
			// After championship name entry, the first completion opens a fifth track and shows
			// choice 0. Later completions go straight to the stat summary.
			if(trackCount == 4){
				trackCount++;
				showChoice(0);
			}
			else showStatChanges();
			break;
			case 16:
				showMainMenu(); break;
			case 25:
				// The choice screen continues by levelType: a championship goes to the stat
				// summary, and plain and ghost races go to their prompts.
				if (levelType == 1){
					showStatChanges();
				}
				else if(levelType == 0){
					showStartPrompt(isNewRecord, true);
				}
				else{
					showStartPrompt(isNewRecord, false);
				}
				break;
			case 26:
				// Confirming the summary makes the championship stats the stats used by every
				// other race, then saves them.
				savedStats[0] = currentStats[0];
				savedStats[1] = currentStats[1];
				savedStats[2] = currentStats[2];
				saveSettings();
				showMainMenu();
				break;
		}
	}


// writes the settings to Phone Memory..
	public final boolean saveSettings() {
		// Writes one byte array in a fixed order that loadSettings reads back field by field, so
		// both must change together. The order is: flags, trackCount, initials, savedStats, five
		// time and name pairs, then for each open track its best time, initials and ghost id, then
		// the saved-race block and the car skin.
		RecordStore recordStore = null;
		boolean bReturn = false;

		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeBoolean(soundOn);
			dataOutputStream.writeBoolean(musicOn);
			dataOutputStream.writeBoolean(vibrateOn);
			dataOutputStream.writeByte(trackCount);
			dataOutputStream.writeBoolean(resumeAvailable);

			for (int i = 0; i < initials.length; i++) {
				dataOutputStream.writeChar(initials[i]);
			}

			for (int i = 0; i < savedStats.length; i++) {
				dataOutputStream.writeByte(savedStats[i]);
			}
			
			System.out.println("writing RMS");
			for (int i = 0; i < 5; i++) {
				dataOutputStream.writeInt(highScoreTimes[i]);
				dataOutputStream.writeUTF(highScoreNames[i]);
			}

			for (int i = 0; i < trackCount; i++) {
				dataOutputStream.writeInt(bestTimes[i]);
				for (int k = 0; k < trackInitials[i].length; k++) {
					dataOutputStream.writeChar(trackInitials[i][k]);
				}
				dataOutputStream.writeInt(shadowRecordIds[i]);
			}

			// A championship (levelType 1) is stored while it runs, or while it is still waiting
			// from storage, so it can be resumed after a restart. Plain and ghost races are never
			// stored.
			boolean raceStored = ((raceInProgress) && (levelType == 1)) || (hasSavedRace);
			dataOutputStream.writeBoolean(raceStored);
			if (raceStored) {
				dataOutputStream.writeByte(levelIndex);
				dataOutputStream.writeByte(triesLeft);
				for (int i = 0; i < currentStats.length; i++) {
					dataOutputStream.writeByte(currentStats[i]);
				}
			}
			dataOutputStream.writeInt(RaceCanvas.carSkin);
			dataOutputStream.flush();

			byte record[] = byteArrayOutputStream.toByteArray();

			//open or create the record store
			recordStore = RecordStore.openRecordStore("FR_RMS_MAIN", true);

			RecordEnumeration recordEnem = recordStore.enumerateRecords(null,
					null, false);

			// The store holds a single record: the first record found is overwritten, and one is
			// added only when the store is empty.
			if (recordStore.getNumRecords() > 0) {
				int recId =  recordEnem.nextRecordId();
				recordStore.setRecord(recId, record, 0, record.length);
			}
			else{
				recordStore.addRecord(record, 0, record.length);
			}
			
			bReturn = true;
		}
		catch (RecordStoreException e) {}
		catch (Exception exception1) {
			// Any exception other than RecordStoreException is printed but still reports success;
			// only a RecordStoreException returns false.
			exception1.printStackTrace();
			bReturn = true;
		}
		finally{
			// The store is closed on every path, including failures.
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				}
				catch (RecordStoreException recordstoreexception) {}
			}
		}
		
		return bReturn;
	}

// gets the stored settings from Phone Memory and loads them..	
	public final boolean loadSettings() {
		// Reads the single record in the order saveSettings writes it. An empty store is first
		// filled with defaults through saveSettings, and that call's result is returned.
		RecordStore recordStore = null;
		boolean bReturn = false;
		try {

			recordStore = RecordStore.openRecordStore("FR_RMS_MAIN", true);

			RecordEnumeration recordEnem = recordStore.enumerateRecords(null,
					null, false);

			if (recordEnem.numRecords() == 0) {
				bReturn = saveSettings();
			}
			else {
				byte data[] = recordEnem.nextRecord();
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
				DataInputStream dataInputStream = new DataInputStream(
						byteArrayInputStream);
				soundOn = dataInputStream.readBoolean();
				musicOn = dataInputStream.readBoolean();
				vibrateOn = dataInputStream.readBoolean();
				// trackCount decides how many per-track entries follow, so it must be read before
				// them.
				trackCount = dataInputStream.readByte();
				resumeAvailable = dataInputStream.readBoolean();

				for (int i = 0; i < initials.length; i++) {
					initials[i] = dataInputStream.readChar();
				}

				for (int i = 0; i < savedStats.length; i++) {
					savedStats[i] = dataInputStream.readByte();
				}

				for (int i = 0; i < 5; i++) {
					highScoreTimes[i] = dataInputStream.readInt();
					highScoreNames[i] = dataInputStream.readUTF();
				}

				// bestTimes and shadowRecordIds are recreated with eight zeroed slots. A zero best
				// time counts as the default both here and in showRaceFinish.
				bestTimes = new int[8];

				try {
					// Sets the slot two past the last open track to the default. An index past the
					// array end is absorbed by the catch.
					bestTimes[trackCount+1] = 0x493e0;
				}
				catch (Exception exception1) {}

				shadowRecordIds = new int[8];

				for (int i = 0; i < trackCount; i++) {
					bestTimes[i] = dataInputStream.readInt();
					// A zero time is read as the default, and any track at the default loses its
					// ghost id, so no ghost is offered without a real time.
					if (bestTimes[i] == 0) {
						bestTimes[i] = 0x493e0;
					}
					trackInitials[i] = new char[3];
					for (int l = 0; l < trackInitials[i].length; l++) {
						trackInitials[i][l] = dataInputStream.readChar();
					}
					shadowRecordIds[i] = dataInputStream.readInt();
					if (bestTimes[i] == 0x493e0) {
						shadowRecordIds[i] = -1;
					}
				}

				// hasSavedRace marks a championship to resume, and its level, tries and stats
				// follow only when it is true.
				hasSavedRace = dataInputStream.readBoolean();
				if (hasSavedRace) {
					levelIndex = dataInputStream.readByte();
					triesLeft = dataInputStream.readByte();
					for (int i = 0; i < currentStats.length; i++) {
						currentStats[i] = dataInputStream.readByte();
					}
				}
				// The car skin is the last field. If the stream ends before it, the generic catch
				// keeps everything already read and returns true.
				RaceCanvas.carSkin = dataInputStream.readInt();
			bReturn = true;
			}
		}
		catch (RecordStoreException e) {}
		catch (Exception exception1) {
			exception1.printStackTrace();
			bReturn = true;
		}
		finally{
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				}
				catch (RecordStoreException recordstoreexception) {}
			}
		}
		
		return bReturn;
	}

	public final void resetSettings() {
		// Only open tracks (below trackCount) and the five high scores are cleared. trackCount,
		// stats and options are kept.
		for (int i = 0; i < trackCount; i++) {
			shadowRecordIds[i] = -1;
			trackInitials[i] = (new char[] {
				'R', 'N', 'D'
			});
			bestTimes[i] = 0x493e0;
		}

		for (int i = 0; i < 5; i++) {
			highScoreNames[i] = "...";
			highScoreTimes[i] = 0;
		}
		try {
			// Saving first stores the -1 ghost ids, then the whole ghost store is deleted. A
			// missing store is ignored.
			saveSettings();
			try {
				RecordStore.deleteRecordStore("FR_RMS_SHADOWS");
			}
			catch (Exception exception) {

			}
		}
		catch (Exception exception1) {
			exception1.printStackTrace();
		}
	}

// load a save shadow car data for the ghost race..	
	public final byte[] loadShadow(int index) {
		// Opens the ghost store without creating it. A missing store, a -1 id or a missing record
		// is printed and gives a null result.
		RecordStore store = null;
		byte record[] = null;
    	try
    	{
			store = RecordStore.openRecordStore("FR_RMS_SHADOWS",false);
  
	    	int idx = shadowRecordIds[index];  	
			System.out.println("LOADING SHADOW RECORD - "+idx);
			record = store.getRecord(idx);
    	}
		catch (Exception ex)
		{
			System.out.println("SHADOW LOAD ERROR - "+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (RecordStoreException ex) {}
			}
		}
		return record;
	}
//保存的Ghost車手數據 shadownRecord - indx is the index in the array shadowRecordIds, data is datatosave as byte array
	public final boolean saveShadow(int index, byte[] data){
		// An id of -1 means the track has no record yet, so one is added and its new id stored.
		// Otherwise the existing record is overwritten. The id only survives a restart if the
		// saveSettings call at the end succeeds, and its result is returned.
		RecordStore store = null;
		try{
			//保存Ghost數據
			store = RecordStore.openRecordStore("FR_RMS_SHADOWS",true);
			int recordId = -1;
			if ((recordId = shadowRecordIds[index]) != -1){
				System.out.println("UPDATING RECORD "+recordId);
				store.setRecord(recordId, data, 0, data.length);
			}
			else{
				//創建一個記錄
				recordId = store.addRecord(data, 0, data.length);
			}
			System.out.println("Saved " + data.length + " bytes to recordID " + recordId);
			shadowRecordIds[index] = recordId;
			return saveSettings();
		}
		catch (Exception e){
			System.out.println("ERROR SAVING SHADOW");
			e.printStackTrace();
			return false;
		}
		finally{
			if (store != null){
				try{
					store.closeRecordStore();
				}catch (RecordStoreException rsex){}
			}
		}		
	}

	public final void resumeRace() {
		// A championship restored from storage resumes at its retry prompt rather than mid-race.
		if (hasSavedRace) {
			showRetryPrompt();
		}
		else {
			// With screenState -1 the level is loaded again. A levelIndex above 5 is folded back
			// into 0-5 as a time-attack race, so 7 becomes track 1 in time-attack mode.
			if (game.screenState == -1) {
				prepareLevel(levelIndex % 6, levelType, levelIndex > 5);
			}
			else {
				// State 3 restarts the countdown before the race resumes.
				if (game.screenState == 3) {
					game.switchDisplay(display, this);
					game.startCountdown();
					game.resume();
				}
				else if ((game.screenState == 4) || (game.screenState == 2)) {
						// States 2 and 4 resume with pausePending set. screenState is saved and
						// written back because switchDisplay runs in between.
						int i = game.screenState;
						game.switchDisplay(display, this);
						game.pausePending = true;
						game.screenState = i;
						game.resume();
					}
				else {
					// Any other state restarts the current level as a championship race.
					prepareLevel(levelIndex, 1, false);
				}
			}
		}
	}

	/**
	 * type is the level type: 0 plain, 1 championship, 2 ghost. Types 2 and 5 keep the menu and race
	 * graphics. Every other type drops the menu (showMainMenu recreates it later) and clears the
	 * layer, car and effect images to free memory before loading. Loading then runs in run() on a
	 * minimum-priority thread.
	 */
	public final void prepareLevel(int level, int type, boolean timeAttackMode) {
		// The System.gc calls between the nulling steps let each released image set be collected
		// before the next one, and before loading allocates again.
		if ((type != 5) && (type != 2)) {
			menu.stopTicker();
			System.gc();
			System.gc();
			System.out.println("clearing resources");
			menu.releaseImages();
			menu = null;
			System.gc();
			if (game.backLayer != null){
				game.backLayer.surface = null;
			}
			System.gc();
			game.backLayer = null;
			System.gc();
			if (game.frontLayer != null){
				game.frontLayer.surface = null;
				}
			System.gc();
			game.frontLayer = null;
			System.gc();
			if (game.midLayer != null){
				game.midLayer.surface = null;
			}
				System.gc();
				game.midLayer = null;
				System.gc();
				RaceCanvas.collisionMasks = null;
				System.gc();
				game.shadowImages = null;
				System.gc();
				game.smokeImages = null;
				System.gc();
				System.gc();
				RaceCanvas.indicatorImages = null;
				System.gc();
				System.gc();
				game.allCarImages = null;
				System.gc();
			}
			// The arguments go into fields because run takes none; startGame reads them back on
			// the loader thread.
			levelType = (byte) type;
			levelIndex = (byte) level;
			timeAttack = timeAttackMode;
			System.out.println("PREPARE TO LOAD LEVEL");
			// Progress is reset and the total computed before the canvas is shown in screenState
			// 0, so the loading screen starts empty.
			game.loadProgress = 0;
			game.computeLoadTotal(level, type);
			game.screenState = 0;
			game.switchDisplay(display, this);
			Thread thread;
			(thread = new Thread(this)).setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

	public final void run() {
		// Any Throwable from loading, including an out-of-memory error, sends the player to the
		// main menu, which recreates the menu that prepareLevel dropped.
		try {
			startGame();
		} catch (Throwable t) {
			showMainMenu();
		}
	}

	public final void startGame() {
		// Input stays locked from here until the race is ready to run at the end.
		game.inputLocked = true;
		byte level, type;
		byte stats[];
		byte data[];
		boolean timeAttackMode;
		level = levelIndex;
		type = levelType;
		timeAttackMode = timeAttack;
		System.out.println("START GAME IN MIDLET");
		game.screenState = 0;
		game.fadeColor = 0xff000000;
			game.loadProgress = 0;
		game.computeLoadTotal(level, type);

		// loadTrack and loadCarImages return true on failure, which ends the start and shows the
		// main menu.
		if (game.loadTrack(level, timeAttackMode)) {
			showMainMenu();
			return;
		}
		
		// For the user track entry, the loader builds the track geometry into the canvas after the
		// normal track load.
		if ((level == userTrackIndex) && (userTrackLoaded)){
			loader.buildTrack(game);
			System.out.println("CREATING FINAL TRACK...");
		}
		
		boolean withOpponent = false;
		
		int id = -1;
		
		// Opponent car id: a championship uses (level + 1) % 5, so level 0 gives 1 and level 4
		// gives 0. A ghost race uses 5, and any other race loads no opponent (id -1).
		if (type == 1) {
			stats = currentStats;
			withOpponent = true;
			id = (level + 1) % 5;
		}
		else if (type == 2) {
			stats = savedStats;
			withOpponent = true;
			id = 5;
		}
		else {
			stats = savedStats;
		}
		
		if (game.loadCarImages(withOpponent, 0, id)) {
			showMainMenu();
			return;
		}
		game.setupRace(type, level, stats);
		
		// Once the race exists, the stored championship gives way to the live one, which
		// saveSettings then stores through raceInProgress.
		hasSavedRace = false;
		raceInProgress = true;
		game.screenState = 1;
		game.stateTimer = 1000;
		
		// The ghost's replay data for this track is handed to the canvas after setupRace.
		if(type==2){//LOAD SHADOW CAR FOR A GHOST RACE
			System.out.println("LOADING SHADOW DATA");
			data=loadShadow(level);
			game.restoreOpponent(data);
		}
		
		game.resume();
		// The powerslide score restarts at zero for each race, and showResults later passes it to
		// recordScore.
		RaceCanvas.totalPowerslide = 0;
		System.out.println("STARTING GAME...");
		game.inputLocked = false;
	}

	/**
	 * Tries to read the track's ghost record. A missing store, id or record throws, and the catch
	 * starts a plain race instead.
	 */
	public final void startGhostRace(int level) {
		System.out.println("GHOST RACE");
		timeAttack = level >= 6;
		try {
			RecordStore store = RecordStore.openRecordStore("FR_RMS_SHADOWS", false);
			try {
				store.getRecord(shadowRecordIds[level]);
			}
			finally {
				store.closeRecordStore();
			}
			prepareLevel(level, 2, timeAttack);
		}
		catch (Exception exception) {
			prepareLevel(level, 0, timeAttack);
		}
	}

	public final void showMainMenu() {
		// The menu is recreated after prepareLevel dropped it, and the start-up logos are released
		// the first time through.
		if (menu == null) {
			menu = new MenuScreen(this, display, false);
		}
		if (menu.logos != null) {
			menu.logos[0] = null;
			menu.logos[1] = null;
			menu.logos = null;
		}
		
		// Resume (row 0) is open only with a race live or stored, and then row 5 (loading the user
		// track) is closed. Every other row, including the optional seventh, is open.
		boolean enabled[] = new boolean[menuItems.length];
		for (int i = 1; i < enabled.length; i++) {
			enabled[i] = true;
		}
		enabled[0] = (raceInProgress) || (hasSavedRace);

		if ((raceInProgress) || (hasSavedRace)) {
			enabled[5] = false;
		}

		menu.showItemsEnabled(menuItems, null, null, 1, getString(67), getString(7), getString(0), 0, enabled);
		menu.switchDisplay(display, this);
	}

	public final void showOptionsMenu() {
		// Rows are sound, an optional music row, strings 47 and 48, then vibration: four rows, or
		// five with the extra slot. handleSelect case 3 maps them back by position.
		int count = 3;
		if (hasExtraSlot) {
			count++;
		}
		
		count++;
		
		String items[] = new String[count];
		int k = 0;
		
		items[k++] = (soundOn) ? (getString(41)) : (getString(42));

		if (hasExtraSlot) {
			items[k++] = (musicOn) ? (getString(43)) : (getString(44));
		}

		items[k++] = getString(47);
			items[k++] = getString(48);
		items[k] = (vibrateOn) ? (getString(45)) : (getString(46));

		menu.showItems(items, null, null, 3, getString(67), getString(68), getString(4), 2);
	}

	public final void showResults(boolean won){
		// The menu is created if prepareLevel dropped it, because this is where a finished race
		// returns to the menus.
		if (menu == null) {
			menu = new MenuScreen(this, display, false);
		}
		if (won) {
			// A win refills triesLeft, so the next championship level starts with three tries.
			triesLeft = 3;
		}
		raceWon = won;
		int totalTime = 0;

		// lowTime is the fastest lap and totalTime is the total of all laps. With no laps, lowTime stays
		// at Integer.MAX_VALUE and is later shown as 99'59'999.
		int lowTime = 0x7fffffff;
		
		// Times come from game.currentCar and are summed over all of its laps.
		for (int l = 0; l < game.cars[game.currentCar].lapTimes.length; l++) {
			totalTime += game.cars[game.currentCar].lapTimes[l];

			if (game.cars[game.currentCar].lapTimes[l] < lowTime)
				lowTime = game.cars[game.currentCar].lapTimes[l];
		}

		// gameMode 1 gets the championship debrief. Other modes show the race or two-player result
		// and record the powerslide score.
		if (game.gameMode == 1) {
			showDebrief(lowTime, totalTime, won);
			if (won) {
				MenuScreen.playSound(2);
			}
			else {
				MenuScreen.playSound(3);
			}
		}
		else {
			if(twoPlayer){
				showTwoPlayerResult(lowTime, totalTime, levelIndex);
			}
			else
				showRaceFinish(lowTime, totalTime, levelIndex);
			recordScore(RaceCanvas.totalPowerslide);
		}
		menu.switchDisplay(display, this);
	}

	public final void showAbandonPrompt() {
		// Screen 35: Select confirms and clears the race, and Back returns to the main menu.
		System.gc();
		Object aobj[][] = {
			new Object[] {
				getString(127)
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 35, getString(69), getString(68), getString(9));
	}

	public final void showQuitPrompt() {
		// Screen 36: Select exits through destroyApp, and Back returns to the main menu.
		System.gc();
		Object aobj[][] = {
			new Object[] {
				getString(128)
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 36, getString(122), getString(123), getString(9));
	}
	

	public final void showLevelSelect() {
		// Screen 2 rows are: track select, championship, race times, two player.
		System.gc();
		menu.showItems(levelNames, null, null, 2, getString(67), getString(68), getString(3), 0);

		boolean hasGhost = false;
		// The race times row is open only when one of the first four tracks has a ghost, since
		// showRaceTimes shows nothing otherwise.
		for (int k = 0; k < 4; k++) {
			if (shadowRecordIds[k] != -1) {
				hasGhost = true;
				break;
			}
		}

		menu.setEnabled(new boolean[] { true, true, hasGhost, true });
	}

	public final void showTrackSelect() {
		int userEntries = 0;
		
		if (trackCount == 5){
			trackNames[4] = getString(78);
		}

		if (trackCount == 6){
			trackNames[5] = getString(79);
		}
		
		if( (userTrackLoaded == true) &&(twoPlayer == false))  {
			userTrackIndex = trackCount;
			trackNames[userTrackIndex] = "User Track";
			userEntries = 1;
		}
		
		// Six track entries are always listed, plus the user track when one is loaded. Entries at
		// or past trackCount + userEntries are shown disabled; with trackCount 4 and no user track, entries
		// 0-3 are enabled.
		String names[] = new String[userEntries + 6];
		boolean enabled[] = new boolean[userEntries + 6];
		for (int i = 0; i < userEntries + 6; i++) {
			names[i] = trackNames[i];
			if (i < trackCount + userEntries) {
				enabled[i] = true;
			}
		}

		menu.showItemsEnabled(names, null, null, 8, getString(67), getString(68), getString(11), 0, enabled);
	}

	/**
	 * Lists the first four tracks' best time and initials. Rows with a ghost are enabled and start
	 * a ghost race through handleSelect case 4.
	 */
	private void showRaceTimes() {
		String ranks[] = new String[4];
		String times[] = new String[4];
		String names[] = new String[4];
		System.out.println("here 1");
		for (int i = 0; i < ranks.length; i++) {
			ranks[i] = (new StringBuffer()).append(i + 1).append(".").toString();
			times[i] = formatTime(bestTimes[i]);
			names[i] = new String(trackInitials[i]);
			// A time still at the default drops its ghost id here as well.
			if (bestTimes[i] == 0x493e0) {
				shadowRecordIds[i] = -1;
			}
		}
		System.out.println("here 2");


		String columns[][] = {
			ranks, names, times
		};

		int j;
		System.out.println("here 3");
		boolean enabled[] = new boolean[shadowRecordIds.length];
		for (j = 0; j < 4; j++) {
			if (shadowRecordIds[j] != -1) {
				enabled[j] = true;
			}
		}

		j = 0;
		for (int k = 0; k < enabled.length; k++) {
			if (enabled[k]) {
				j++;
			}
		}
		System.out.println("here 4");
		// With no ghost row the table is not shown and the current screen stays.
		if (j > 0) {
			menu.showTable(columns, 4, (j > 0) ? (getString(107)) : (null), getString(68), (raceMode == 0) ? (getString(5)) : (getString(108)), enabled);
		}
	}

	/**
	 * Screen 10: a win shows the best lap and the total, a loss shows the tries left. Select goes
	 * to handleSelect case 10, which decrements triesLeft on a loss.
	 */
	public final void showDebrief(int bestLap, int totalTime, boolean won) {
		System.out.println("END OF GAME DEBRIEFING..?");
		String title = (won) ? (getString(24)) : (getString(25));
		Object aobj[][];
		int ai[][];
		int ai1[][];
		if (won) {
			String bestLapText = formatTime(bestLap);
			String totalText = formatTime(totalTime);
			aobj = (new Object[][] {
					new Object[] {
							title, "", getString(15), bestLapText, getString(16), totalText
					}
			});
			ai = (new int[][] {
					new int[] {
							17, 17, 20, 24, 20, 24
					}
			});
			ai1 = (new int[][] {
					new int[] {
							0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee
					}
			});
		}
		else {
			String triesText;
			// triesLeft still holds the count from before that decrement, so triesLeft - 1 is what
			// will remain: 3 shows 2, and 2 uses its own string.
			if (triesLeft == 2) {
				triesText = getString(27);
			}
			else {
				triesText = formatMessage(getString(26), (new String[] {
						(new StringBuffer()).append("").append(triesLeft - 1).toString()
				}));
			}
			aobj = (new Object[][] {
					new Object[] {
							title, "", triesText
					}
			});
			ai = (new int[][] {
					new int[] {
							17, 17, 17
					}
			});
			ai1 = (new int[][] {
					new int[] {
							0xeeeeee, 0xeeeeee, 0xeeeeee
					}
			});
		}
		menu.showPages(aobj, ai, ai1, 10, getString(69), null, getString(9));
	}

	public final void showRetryPrompt() {
		String s;
		// Records the calling screen for handleBack case 9 before the menu switches to screen 9.
		lastState = menu.numRows;
		if ((lastState == 2) || (lastState == 23)) {
			s = getString(68);
		}
		else {
			s = getString(68);
		}
		// The level is shown one-based, so levelIndex 0 reads as 1.
		Object aobj[][] = {
			new Object[] {
				"", formatMessage(getString(23), (new String[] {
					(new StringBuffer()).append("").append(levelIndex + 1).toString()
				}))
			}
		};
		int ai[][] = {
			new int[] {
				0, 17
			}
		};
		int ai1[][] = {
			new int[] {
				-1, 0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 9, getString(69), s, getString(9));
	}

	public final void showInitialsEntry() {
		// lastState is kept when initials entry is reopened from screen 7, so Back still finds the
		// screen it first came from.
		if (menu.numRows != 7) {
			lastState = menu.numRows;
		}
		System.gc();
		// The cursor starts at 0 while the third initial is still '\0' and at 2 once initials
		// exist.
		menu.showTextEntry(getString(49), initials, 6, (initials[2] == '\0') ? (0) : (2),getString(69), getString(70), getString(68), getString(92), getString(49));
	}

	public final void showResetConfirm() {
		// Screen 17: Select resets all records, and Back returns to the options.
		Object aobj[][] = {
			new Object[] {
				getString(94)
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 17, getString(92), getString(68), getString(93));
	}

	public final void showAfterReset() {
		// Screen 18: Select returns to the options.
		Object aobj[][] = {
			new Object[] {
				getString(96)
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 18, getString(69), null, getString(95));
	}

	public final void showHelp() {
		// Screen 5; Select calls showInfo with the selected row.
		menu.showItems(helpItems, null, null, 5, getString(67), getString(68), getString(6), 0);
	}

	public final void showInfo(int i) {
		// Row 0 starts the chain of help pages at screen 29. Rows 1 and 2 use screens 20 and 21,
		// and any other row shows string 60. fallbackLabels[i] gives the page title.
		if (i == 0) {
			showMessage(29);
			return;
		}
		int screen = 21;
		String text;
		if (i == 1) {
			screen = 20;
			text = getString(53);
			String platform;
			// The text switches to string 54 when the microedition.platform property starts with a
			// given prefix.
			if (((platform = System.getProperty("microedition.platform")) != null) && (platform.startsWith("Nokia3650"))) {
			text = getString(54);
			}
		}
		else {
			if (i == 2){
				screen = 21;
				text = getString(126)+" "+getString(124);
			}
			else if (i==127)
			{
				screen = 21;
				text = "Plus de juex sur ton mobile ?  Envoie PLUS au 9 99 99.  ou cique sur Portail Mobile > Jeux";
			}
			else
			{
				text = getString(60);
			}
		}
		// i is set back to 0 so that fallbackLabels is indexed within its four entries.
		if (i==127) i=0;
		Object aobj[][] = {
			new Object[] {
				text
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, screen, null, getString(68), fallbackLabels[i]);
	}

	/**
	 * Screens 29 to 34 map to messages 0 to 5. Below 33 a left key leads on to the next page.
	 */
	public final void showMessage(int i) {
		Object aobj[][] = {
			new Object[] {
				messages[i - 29]
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		String s = (i < 33) ? (getString(70)) : (null);
		menu.showPages(aobj, ai, ai1, i, s, getString(68), fallbackLabels[0]);
	}

	public final void showRaceFinish(int bestLap, int totalTime, int level) {
		String bestLapText = formatTime(bestLap);
		// resultText keeps the formatted total for showStartPrompt.
		resultText = formatTime(totalTime);
		int gain = 0;
		String recordText = "";
		// A zero best time counts as the default before the comparison.
		if (bestTimes[level] == 0){
			bestTimes[level] = 0x493e0;
		}
		if (level == 4){
			bestTimes[level] = 0x493e0;
		}
		// gain is the old best minus the new total, so a positive value means a faster run. Level 4
		// is reset to 300000 first, so any run under five minutes counts as a record there. A
		// user-track run is never a record.
		if (level < bestTimes.length) {
			gain = bestTimes[level] - totalTime;
			recordText = formatTime(bestTimes[level]);
		}
		if ((level == userTrackIndex) && (userTrackLoaded))
			gain = 0;
			
		isNewRecord = false;
		if (gain > 0) {
			isNewRecord = true;
			
			// Outside championship mode a record needs ghost data from the player's car. Without
			// it the run is not a record and nothing is stored.
			if (game.gameMode != 1) {

				byte data[];

				if (( data = game.cars[game.currentCar].getGhostData()) == null) {
					isNewRecord = false;
				}
				else {
					// The new best and initials are set in memory here and reach storage through
					// the saveSettings call inside saveShadow, or at the next settings write.
					bestTimes[level] = totalTime;
					trackInitials[level][0] = initials[0];
					trackInitials[level][1] = initials[1];
					trackInitials[level][2] = initials[2];
					// Ghosts are stored only for the first four tracks and never for a loaded user
					// track. If storing fails, the method returns before showing the results.
					if (!((level == userTrackIndex) && (userTrackLoaded)) &&
						(level<4) &&
						(saveShadow(level, data) == false))
						return; //write to persistent mem failed
				}
			}
			if (isNewRecord) {
				MenuScreen.playSound(2);
			}
			else {
				MenuScreen.playSound(3);
			}
		}
		// Eight lines: best lap, total, previous best (empty when level is outside bestTimes), and
		// the powerslide score. Screen 11 leads to handleSelect case 11.
		Object aobj[][] = {
			new Object[] {
				getString(15), bestLapText, getString(16), resultText, getString(17), recordText, "PowerSlide:", Integer.toString(RaceCanvas.totalPowerslide)
			}
		};
		int ai[][] = {
			new int[] {
				20, 24, 20, 24, 20, 24, 20, 20,
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee,
			}
		};
		menu.showPages(aobj, ai, ai1, 11, getString(69), null, getString(14));
	}

	public final void showStartPrompt(boolean newRecord, boolean plainRace) {
		// Rows are: again, another track (screen 12) or race times (screen 13), and main menu. In
		// two-player mode the message is dropped.
		String message;
		if (newRecord) {
			message = (new StringBuffer()).append(getString(18)).append("\n\n").append(resultText).toString();
		}
		else {
			message = (new StringBuffer()).append(getString(19)).append("\n\n").append(resultText).toString();
		}
		String items[] = new String[3];
		int screen = 13;
		items[0] = getString(20);
		if (plainRace) {
			screen = 12;
			items[1] = getString(21);
		}
		else {
			items[1] = getString(22);
		}
		items[2] = getString(1);
		if (twoPlayer) {
			message = null;
		}
		menu.showItems(items, message, null, screen, getString(67), null, getString(14), 0);
	}

	/**
	 * Sums both cars' times over the current car's lap count. The lower total wins, and a tie goes
	 * to player 2.
	 */
	public final void showTwoPlayerResult(int bestLap, int totalTime, int level) {
		
		System.out.println("RESULT SCREEN TWO PLAYER..?");
		
		formatTime(bestLap);
		resultText = formatTime(totalTime);
		
		String winner;
		int player1Total = 0;
		int player2Total = 0;

		for (int l = 0; l < game.cars[game.currentCar].lapTimes.length; l++){
			player1Total += game.cars[0].lapTimes[l];
			player2Total += game.cars[1].lapTimes[l];
		}

		if(player1Total < player2Total)
			winner = "Player 1 wins";
		else
			winner = "Player 2 wins";
		
		String player1Text = formatTime(player1Total);
		String player2Text = formatTime(player2Total);
		
		Object aobj[][] = {
			new Object[] {
				"Player 1 time", player1Text, "Player 2 time", player2Text, winner, " ",
			}
		};
		int ai[][] = {
			new int[] {
				20, 24, 20, 24, 20, 24
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee, 0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 11, getString(69), null, getString(14));
	}

	/**
	 * Screen 25 shows characterNames[i], and handleSelect case 25 picks the next screen by
	 * levelType.
	 */
	public final void showChoice(int i) {
		Object aobj[][] = {
			new Object[] {
				characterNames[i]
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		String s = (i == 3) ? (getString(62)) : (getString(61));
		menu.showPages(aobj, ai, ai1, 25, getString(69), null, s);
	}

	/**
	 * Each row shows its stat after one step, capped at 3, or at 4 from levelIndex 5. A stat
	 * already at the cap shows the cap and its row is disabled. Example: speed 3 with cap 3 gives
	 * 4, which is clamped to 3, and the row is switched off.
	 */
	public final void showUpgradeChoice() {
		boolean enabled[] = {
			true, true, true
		};
		int cap = 3;
		if (levelIndex>=5) cap = 4;
		
		int start = currentStats[2] + 1;
		if (start > cap) {
			start = cap;
			enabled[2] = false;
		}

		int speed = currentStats[0] + 1;
		if (speed > cap) {
			speed = cap;
			enabled[0] = false;
		}

		int grip = currentStats[1] + 1;
		if (grip > cap) {
			grip = cap;
			enabled[1] = false;
		}

		String startText = formatMessage(getString(101), (new String[] {
			(new StringBuffer()).append("").append(start).toString()
		}));
		String speedText = formatMessage(getString(99), (new String[] {
			(new StringBuffer()).append("").append(speed).toString()
		}));
		String gripText = formatMessage(getString(100), (new String[] {
			(new StringBuffer()).append("").append(grip).toString()
		}));
		// Row order speed, grip, start matches currentStats indexes 0, 1 and 2, which handleSelect
		// case 14 raises by row.
		String items[] = {
			speedText, gripText, startText
		};
		menu.showItems(items, getString(29), null, 14, getString(67), null, getString(28), 0);
		menu.setEnabled(enabled);
	}

	/**
	 * Screen 28 confirms the raised stat with its new value, and Select leads to the next retry
	 * prompt.
	 */
	public final void showStatsChoice(int i) {
		String as[] = {
			(new StringBuffer()).append("").append(currentStats[i]).toString()
		};
		int ai[][] = {
			{ 17, 17, 17, 17 }
		};
		Object aobj[][] = new Object[][] {
			new Object[] {
				null, " ", null, null
			}
		};
		if (i == 2) {
			aobj[0][0] = formatMessage(getString(101), as);
			aobj[0][2] = getString(33);
		}
		else if (i == 0) {
			aobj[0][0] = formatMessage(getString(99), as);
			aobj[0][2] = getString(31);
		}
		else {
			aobj[0][0] = formatMessage(getString(100), as);
			aobj[0][2] = getString(32);
		}
		menu.showPages(aobj, ai, null, 28, getString(69), null, getString(30));
	}

	/**
	 * Screen 16: Select returns to the main menu.
	 */
	public final void showDefeat() {
		Object aobj[][] = {
			new Object[] {
				getString(40)
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 16, getString(69), null, getString(40));
	}

	/**
	 * Screen 26 shows championship stats minus saved stats with a sign, so current 3 and saved 1
	 * gives +2. Select keeps the new stats and Back restores the old ones.
	 */
	public final void showStatChanges() {
		String diffs[] = new String[3];
		String stats;
		int startDiff = currentStats[2] - savedStats[2];
		int speedDiff = currentStats[0] - savedStats[0];
		int gripDiff = currentStats[1] - savedStats[1];

		if (startDiff >= 0) {
			diffs[2] = (new StringBuffer()).append("+").append(startDiff).toString();
		}
		else {
			diffs[2] = (new StringBuffer()).append("").append(startDiff).toString();
		}

		if (speedDiff >= 0) {
			diffs[0] = (new StringBuffer()).append("+").append(speedDiff).toString();
		}
		else {
			diffs[0] = (new StringBuffer()).append("").append(speedDiff).toString();
		}

		if (gripDiff >= 0) {
			diffs[1] = (new StringBuffer()).append("+").append(gripDiff).toString();
		}
		else {
			diffs[1] = (new StringBuffer()).append("").append(gripDiff).toString();
		}

		stats = formatMessage(getString(97), diffs);

		Object aobj[][] = {
			new Object[] {
				getString(37), stats
			}
		};
		int ai[][] = {
			new int[] {
				17, 17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee, 0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 26, getString(38), getString(39), getString(36));
	}

	/**
	 * Screen 15 follows a win on the last championship level, and Select goes to handleSelect case
	 * 15.
	 */
	public final void showNameEntry() {
		Object aobj[][] = {
			new Object[] {
				new String(initials), null, getString(35)
			}
		};
		int ai[][] = {
			new int[] {
				17, 17, 17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee, -1, 0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 15, getString(69), null, getString(34));
	}

	/**
	 * Screen 27 is shown on first run, and Select goes to the main menu.
	 */
	public final void showIntro() {
		Object aobj[][] = {
			new Object[] {
				getString(66)
			}
		};
		int ai[][] = {
			new int[] {
				17
			}
		};
		int ai1[][] = {
			new int[] {
				0xeeeeee
			}
		};
		menu.showPages(aobj, ai, ai1, 27, getString(69), null, getString(65));
	}

	// reads the string table for the selected language
	public final String[] loadStrings() {
		String locale;
		if (((locale = System.getProperty("microedition.locale")) == null) || (locale.length() < 2)) {
			getAppProperty("Locale");
		}
		String lang;
		// languageIndex picks the file code, and an unknown index falls back to en.
		switch (languageIndex) {
			case 0:
				lang = "sp";
				break;
			case 1:
				lang = "gr";
				break;
			case 2:
				lang = "en";
				break;
			case 3:
				lang = "it";
				break;
			case 4:
				lang = "fr";
				break;
			default:
				lang = "en";
				break;
		}
		BlockReader file;
		// If a file yields no blocks, the first two letters of the code are tried, and then the
		// Locale app property as the file name.
		if ((file = new BlockReader("/res/" + lang + ".loc")).getBlockCount() == 0) {
			file.close();
			String shortLang = lang.substring(0, 2);
			if ((file = new BlockReader("/res/" + shortLang + ".loc")).getBlockCount() == 0) {
				file.close();
				String appLocale = getAppProperty("Locale");
				file = new BlockReader("/res/" + appLocale + ".loc");
			}
		}
		byte data[] = file.readBytes();
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		String table[] = null;
		try {
			short count;
			// The layout is a short count followed by that many UTF strings; each string's
			// position is the id getString uses.
			table = new String[count = dataInputStream.readShort()];
			for (int i = 0; i < count; i++) {
				table[i] = dataInputStream.readUTF();
			}
			dataInputStream.close();
			byteArrayInputStream.close();
		}
		catch (IOException e) {
			// On a read error the partly filled table is returned, so later ids may hold null.
			return table;
		}
		finally {
			file.close();
		}
		return table;
	}

	/**
	 * Returns empty text before the table is loaded. An id beyond the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String getString(int i) {
		if (strings == null) {
			return "";
		}
		return strings[i];
	}

	public static final void initStrings() {
		// Builds every static label array from the table, so it must run after loadStrings. It
		// also sets the menu and canvas strings that other classes read.
		if (frenchRegion && languageIndex == 4) {
			menuItems = new String[] { getString(2), getString(3), getString(5), getString(4), getString(6), getString(117), "+ de juex" };
		}
		else {
			menuItems = new String[] { getString(2), getString(3), getString(5), getString(4), getString(6), getString(117) };
		}
		trackNames = new String[] { getString(74), getString(75), getString(76), getString(77), getString(78), getString(79), getString(80),
				getString(81), getString(82), getString(83), getString(84), getString(85), getString(86), getString(87) };
		helpItems = new String[] { getString(50), getString(51), getString(117), getString(52) };
		messages = new String[] { getString(55), getString(56), getString(57), getString(118), getString(58), getString(59) };
		fallbackLabels = new String[] { getString(50), getString(51), getString(117), getString(52) };
		levelNames = new String[] { getString(8), getString(9), getString(108), getString(114) };
		characterNames = new String[] { getString(88), getString(89), getString(90), getString(91) };
		String spareLabels[] = { getString(109), getString(110), getString(111), getString(112) };
		RaceCanvas.countdownMessages = new String[] { getString(73), "1", "2", "3" };
		MenuScreen.okString = getString(67);
		MenuScreen.backString = getString(68);
	}

	// formats milliseconds as mm'ss'mmm
	public static final String formatTime(int time) {
		// Example: 83456 ms gives 1 minute, 23 seconds and 456 ms, written as 01'23'456. Any value
		// from 5999999 up shows 99'59'999. Each digit char is 48 ('0') plus the digit.
		char chars[] = { ' ', ' ', '\'', ' ', ' ', '\'', ' ', ' ', ' ' };
		if (time >= 5999999) {
			time = 5999999;
		}
		int minutes = time / 60000;
		int seconds = time % 60000 / 1000;
		int millis = time % 1000;
		chars[0] = (char) (48 + minutes / 10);
		chars[1] = (char) (48 + minutes % 10);
		chars[3] = (char) (48 + seconds / 10);
		chars[4] = (char) (48 + seconds % 10);
		chars[6] = (char) (48 + millis / 100);
		chars[7] = (char) (48 + millis % 100 / 10);
		chars[8] = (char) (48 + millis % 10);
		return new String(chars);
	}

	// replaces each {n} in the text with args[n]
	public static final String formatMessage(String text, String[] args) {
		// Each match is removed and the argument is inserted at the same index, then the search
		// starts over from the beginning. So "{0} of {1}" with {"2", "3"} gives "2 of 3".
		StringBuffer buffer = new StringBuffer(text);
		for (int i = 0; i < args.length; i++) {
			String token = new StringBuffer(3).append("{").append(i).append("}").toString();
			for (int index = buffer.toString().indexOf(token); index >= 0; index = buffer.toString().indexOf(token)) {
				buffer.delete(index, index + token.length());
				buffer.insert(index, args[i]);
			}
		}
		return buffer.toString();
	}

	/**
	 * Draws on a fixed 240x320 area: a fill, the background image, then 21 tiles every 12 pixels
	 * along rows at y 45, 280 and 300 for whichever strip images are loaded. The logo is anchored
	 * bottom-centre at 120, 320.
	 */
	public static final synchronized void paintBackground(Graphics graphics) {
		graphics.setColor(0x314341);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xf30502);
		graphics.drawImage(backgroundImage, 0, 0, 20);
		int i = 0;
		for (int l = 0; l < 21; l++) {
			if (roadTile != null) {
				graphics.drawImage(roadTile, i, 45, 20);
			}
			if (topStrip != null) {
				graphics.drawImage(topStrip, i, 280, 20);
			}
			if (bottomStrip != null) {
				graphics.drawImage(bottomStrip, i, 300, 20);
			}
			i += 12;
		}


		for (int j = 45; j < 300; j += 4) {
			int k;
			for (k = j + 1; k >= 300; k--) {
			}
			graphics.drawLine(16, j, 16, k);
		}

		if (logoImage != null) {
			graphics.drawImage(logoImage, 120, 320, 33);
		}

		if (languageIndex==0/*Spanish*/) {
			graphics.drawImage(splashImage, 0, 0, 0);
		}
	}

	/**
	 * Keeps five scores in ascending order with the best at index 4. Scanning down, the first slot
	 * whose score is not above the new one takes it, lower entries shift down one, and index 0
	 * drops off. Example: {0,0,0,0,5} with score 3 stops at index 3 and gives {0,0,0,3,5}. A score
	 * below all five changes nothing.
	 */
	public final void recordScore(int score) {
		//insert into top 5
		int[] 		times = new int[5];
		String[] 	names = new String[5];
		
		for(int n = 4; n >= 0; n--){
			if( score <  highScoreTimes[n])
			{
				times[n]  = highScoreTimes[n];
				names[n]  = highScoreNames[n];
			}
			else
			{
				times[n] = score;
				names[n] = new String(initials);
				for(int m = n-1; m >-1; m--){
					times[m] = highScoreTimes[m+1];
					names[m] = highScoreNames[m+1];
				}
				break;
			}
		}
		for (int n=0; n<5 ; n++){
			highScoreTimes[n] = times[n];
			System.out.println(times[n]);
			highScoreNames[n] = names[n];
		}
	}
	
	public final void showTimeAttackScores() {
		System.gc();
		String[][] tempStringArray;
 
		(tempStringArray = new String[5][])[0][0] = highScoreNames+"   "+Integer.toString(highScoreTimes[4]);
		tempStringArray[0][1] = highScoreNames+"   "+Integer.toString(highScoreTimes[3]);
		tempStringArray[0][2] = highScoreNames+"   "+Integer.toString(highScoreTimes[2]);
		tempStringArray[0][3] = highScoreNames+"   "+Integer.toString(highScoreTimes[1]);
		tempStringArray[0][4] = highScoreNames+"   "+Integer.toString(highScoreTimes[0]);
		
		boolean[] 	tempBoolArray = new boolean[4];
		tempBoolArray[0] = false;
		tempBoolArray[1] = false;
		tempBoolArray[2] = false;
		tempBoolArray[3] = false;
		menu.showTable(tempStringArray, 4, "PowerSlide", getString(68), getString(5), tempBoolArray);
	}
	
	/**
	 * Three columns of five rows with the best first. The arrays keep the highest at index 4, so
	 * row i reads index 4 - i, and the third column holds blank text.
	 */
	private void showHighScores() {
		String[][] tempStringArray = null;
		
		tempStringArray = new String[3/*columns*/][];
		tempStringArray[0] = new String[5/*rows*/];
		tempStringArray[1] = new String[5/*rows*/];
		tempStringArray[2] = new String[5/*rows*/];
		
		for (int i=0;i<5;i++)
		{
			tempStringArray[0/*columns*/][i] = (i+1)+" "+highScoreNames[4-i]+" ";
			tempStringArray[1/*columns*/][i] = "   "+Integer.toString(highScoreTimes[4-i]);
			tempStringArray[2/*columns*/][i] = "   ";
		}
		
		boolean tempBoolArray[] = new boolean[5];
		for (int k=0; k<tempBoolArray.length; k++){
			tempBoolArray[k]=true;
		}

		menu.showTable(tempStringArray, 4, null, getString(68), (raceMode==0)? getString(5) : getString(108), tempBoolArray);
	}

	
	/**
	 * Polls every 10 ms on the calling thread until the loader is idle, then records whether a
	 * track was loaded. showTrackSelect lists the track only in single-player mode.
	 */
	public final void loadUserTrack(){
		loader = new GameEngine();
		loader.start(game, this, this);
		while (loader.isBusy()) {
			try {
				Thread.sleep(10L);
			}
			catch (Exception exception) {
			}
		}		

		if(loader.isLoaded())
			userTrackLoaded = true;
		else
			userTrackLoaded = false;
		System.gc();
	}
	
	/**
	 * Three chars that are persisted and copied into track records and high scores.
	 */
	public char[] 		initials;
	
	/**
	 * levelType is 0 for plain, 1 for championship and 2 for ghost. Together with levelIndex and
	 * timeAttack, these are the values startGame reads.
	 */
	public byte 		levelType;
	public byte 		levelIndex;
	public byte 		triesLeft;
	/**
	 * currentStats drive championship races and savedStats drive all others. Index 0 is speed, 1
	 * grip and 2 start, and upgrades cap each at 3, or 4 from level 5.
	 */
	public byte[] 		currentStats;
	public byte[] 		savedStats;
	
	/**
	 * Starts at 4 and rises to 5 and 6 as tracks unlock. It is also the number of per-track
	 * entries in the settings record.
	 */
	public byte 		trackCount;
	/**
	 * For each track, its record id in FR_RMS_SHADOWS, or -1 when there is no ghost.
	 */
	public int[] 		shadowRecordIds;
	public int[] 		bestTimes;
	public char[][] 	trackInitials;
	
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static boolean vibrateOn = false;

	public RaceCanvas game;
	public Display 	 display;
	public MenuScreen menu;

	/**
	 * Set when loadSettings finds a stored championship, and cleared once a race starts, a mode is
	 * picked or the race is abandoned.
	 */
	public boolean hasSavedRace;
	public boolean timeAttack;
	/**
	 * Set when initials are first confirmed from the main menu, and persisted.
	 */
	public boolean resumeAvailable;
	public boolean raceWon;
	public boolean isNewRecord;

	public boolean twoPlayer;
	
	public String resultText;

	public int 		highScoreTimes[];
	public String[] highScoreNames;
	
	/**
	 * 1 when the times table came from level select, 0 when it came from the main menu.
	 */
	private int  raceMode;
	public static int languageIndex = 0;

	public boolean 		firstRun;
	/**
	 * Set by startGame. Cleared when a race is abandoned, a championship ends, or a plain or ghost
	 * prompt is answered.
	 */
	public boolean 		raceInProgress;
	
	/**
	 * When true, the options menu carries a music row.
	 */
	private static boolean	hasExtraSlot=false;
	
	/**
	 * Track index of the loaded user track, set by showTrackSelect; -1 until then.
	 */
	private static int userTrackIndex = -1;

	/**
	 * Screen number recorded before initials entry or a retry prompt, which decides where Back and
	 * confirm go next.
	 */
	public int lastState;

	public static Image backgroundImage;
	public static Image roadTile;
	public static Image bottomStrip;
	public static Image topStrip;
	public static Image logoImage;
	public static Image iconImage1;
	public static Image iconImage2;
	public static Image iconImage3;
	public static Image iconImage4;
	public static Image iconImage5;

	private static Image splashImage = null;
	public static boolean frenchRegion = false;
	
	public boolean userTrackLoaded;

	/**
	 * Set by loadUserTrack and used by startGame to build the user track.
	 */
	public GameEngine loader;
	public GhostRecorder recorder;
	
	public static String menuItems[];
	public static String trackNames[];
	public static String helpItems[];
	public static String messages[];
	public static String fallbackLabels[];
	public static String levelNames[];
	public static String characterNames[];
	public static String strings[];
}
