/*
 * Runs the game's lifecycle and menus. At construction it shows an animated logo canvas. After
 * that it shows menus built as lists and forms. It sends their commands through commandAction,
 * which picks the action from the screen title and the selected index. A game runs in a game
 * canvas that is created once and reused. Pausing stops the canvas timer and records pausedAt, so
 * that startGame can later extend the canvas deadline by the time spent paused. Three high scores
 * and the sound flag are kept in one record of the "JOHNNY" record store: one byte for the flag,
 * then one int per score.
 */
package com.bradetro.j2me.johnny;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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

public class KujuMidlet extends MIDlet implements CommandListener {

	public int[] marks;

	public LogoCanvas logoCanvas;
	public GameCanvas gameCanvas;
	public Display display;

	public int[] slots ={-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	public Command okCommand = new Command("OK", Command.OK, 1);
	public Command backCommand = new Command("Back", Command.BACK, 1);

	/**
	 * Static, and saved as the first byte of the score record. resetScores sets it back to true,
	 * and the pause menu toggles it.
	 */
	public static boolean soundOn;

	// Runtime state
	public boolean paused;
	public boolean isReady;

	public int  pendingLevel;
	public int level;
	public int mode;
	/**
	 * -1 means no pause is pending. pauseGame sets it, and a resuming startGame uses it once and
	 * then clears it.
	 */
	long pausedAt;
	// Hi scores persistence
	public int[] highScores;
	/**
	 * Templates whose {0} is filled by format in showHiScores. Index i labels highScores[i].
	 */
	public String[] scoreLabels;
	public RecordStore recordStore;

	public String message;

	public KujuMidlet() {

		System.getProperty("microedition.platform");

		// logMessage and showDebugLog index into this array, so it must hold an array before
		// either is called.
		debugLog = null;

		SoundManager.init();

		// Set up the graphics and player canvas objects
		display = Display.getDisplay(this);

		logoCanvas = new LogoCanvas(this);

		// The logo canvas drives its own timer and calls showMainMenu when its animation finishes.
		loading = true;
		display.setCurrent(logoCanvas);
		logoCanvas.startTimer();
		
		highScores = new int[3];
		scoreLabels = new String[3];
		scoreLabels[0] = "Story {0}\n";
		scoreLabels[1] = "Range {0}\n";
		scoreLabels[2] = "Marksman {0}\n";
		level = 1;
		mode = 0;
		pausedAt = -1;
		// This must come after highScores is allocated, because both readScores and resetScores
		// write into that array.
		loadScores();
	}

	public String[] debugLog;
	public boolean loading = false;

	/**
	 * Called by the platform both on first start and on resume. On resume with a game in progress,
	 * it shows the pause menu instead of dropping the player straight back into play.
	 */
	public void startApp() 
	{
		if (paused && gameCanvas!=null)
		{
			showPauseMenu();
		}
	}

	public void pauseApp() 
	{
		pauseGame(true);
	}
	
	/**
	 * pausedAt is only set while the game canvas is showing, so a resume can extend the deadline
	 * by the time spent paused.
	 */
	public void pauseGame(boolean notifyHost)
	{
		// The timer is stopped even when the canvas is not on screen. pausedAt is only recorded
		// when the canvas is the current screen, so a pause from a menu does not overwrite a
		// pending pause time.
		if (gameCanvas != null)
			gameCanvas.stopTimer();
		
		if (display.getCurrent() instanceof GameCanvas)
		{
			paused = true; // Set to paused
                        pausedAt = System.currentTimeMillis();
			showPauseMenu();
		}
		
		// When notifyHost is true, notifyPaused tells the application manager that the MIDlet has
		// entered the Paused state.
		if (notifyHost)
			notifyPaused();
	}

	public void destroyApp(boolean unconditional) 
	{
		// Scores and the sound flag are written before notifyDestroyed ends the MIDlet.
		saveScores();
		notifyDestroyed();
	}

	// State
	// =======================================================================

	public void startGame(boolean reset, int level, int mode, boolean isResume) 
	{
		loading = true; 
		// The first game start discards the logo canvas and its images to free memory. Later calls
		// skip this because the field is then null.
		if (logoCanvas !=null)
		{
			// Abort logo startup canvas
			logoCanvas.stopTimer();
			logoCanvas.releaseImages();
			logoCanvas = null;
			System.gc();
		}

		if (gameCanvas == null)
		{
			gameCanvas = new GameCanvas(this);
		}

		// With reset true, a new game starts at the given level and mode. With reset false, the
		// existing canvas continues where it stopped.
		if (reset)
		{
			gameCanvas.clearCommands();
			gameCanvas.setMode(mode);
			gameCanvas.resetGame(level);
		}
		
		display.setCurrent(gameCanvas);	
		
		// On a resume after a pause, the deadline moves by the paused time. For example, paused at
		// 10000 ms and resumed at 13500 ms extends it by 3500 ms. pausedAt is then cleared so the
		// extension is applied only once.
		if (!reset && pausedAt > -1)
		{
			gameCanvas.extendDeadline(System.currentTimeMillis() - pausedAt);
			pausedAt = -1;
		}
                paused = false;
		gameCanvas.startTimer();
	}

	// Menu pages

	public void showMainMenu() {
		// Clearing paused makes Back from the Help list return here rather than to the pause
		// screen, because commandAction tests this flag.
		paused = false;

		// create the list
		List list = new List("Main Menu", List.IMPLICIT);
		// The order of entries must match the switch on the selected index in commandAction: 0
		// Start, 1 Modes, 2 Hi Scores, 3 Help, 4 Quit.
		list.append("Start", null);

		list.append("Modes", null);
		
		list.append("Hi Scores", null);
		
		list.append("Help", null);
		
		list.append("Quit", null);


		list.addCommand(okCommand);


		list.setCommandListener(this);

		// display the list
		display.setCurrent(list);
	}

	public void showPauseMenu() {
		// create the list
		List list = new List("Pause Screen", List.IMPLICIT);
		list.append("Continue ", null);

		// The star marks sound as on. commandAction rebuilds this list after each toggle so the
		// marker stays current.
		list.append("Sounds" + (soundOn?" *":""), null);

		list.append("Help", null);
		list.append("End Game", null);


		list.addCommand(okCommand);


		list.setCommandListener(this);

		// display the list
		display.setCurrent(list);
	}

	public void showModeSelect() 
	{
		// create the list
		List list = new List("Mode Select", List.IMPLICIT);

		// The selected index becomes the mode number: 0 Story, 1 Firing Range, 2 Marksman.
		list.append("Story", null);
		
		list.append("Firing Range", null);
		list.append("Marksman", null);


		list.addCommand(okCommand);

		list.addCommand(backCommand);


		list.setCommandListener(this);

		// display the list
		display.setCurrent(list);
	}

	public void showHiScores() 
	{

		Form hiScores = new Form("Hi Scores");

		String[] labelArgs = new String[1];

		for (int i = 0; i < 3; i++) {
			// For example, highScores[1] = 250 turns "Range {0}\n" into "Range 250\n".
			labelArgs[0] = "" + highScores[i];
			hiScores.append(format(scoreLabels[i], labelArgs));
		}
		hiScores.addCommand(backCommand);

		hiScores.setCommandListener(this);
		display.setCurrent(hiScores);

	}

	public void doNothing()
	{
		
	}

	public void showHelp() {

		// commandAction matches the title "Help " including its trailing space, so both strings
		// must stay identical.
		List help = new List("Help ", List.IMPLICIT);
		
		help.append("Gameplay", null);
		help.append("Controls", null);
		help.append("Credits", null);

		help.addCommand(okCommand);
		help.addCommand(backCommand);
		help.setCommandListener(this);
		display.setCurrent(help);
	}

	public void showGameplayHelp() {
		
		Form gameplay = new Form("Gameplay");

		gameplay
				.append("Story Mode "
						+ "\nUse your stun gun to shoot the enemy within the time limit." +
						" Avoid shooting at innocents or " +
						"being shot as these will cause you to lose a life." +
						" You're limited to three attempts, so use them wisely. " +
						"\nFiring Range" +
						" \nHone your shooting skills at " +
						"the firing range. Three different scenarios mean " +
						"you'll be ready to face anything! " +
						"\nMarksman Mode " +
						"\nShoot down one target to trigger the next. Don't miss" +
						" any or it's game over! ");

		gameplay.addCommand(backCommand);

		gameplay.setCommandListener(this);
		display.setCurrent(gameplay);

	}

	public void showControls() 
	{

		Form controls = new Form("Controls");

		controls
				.append("Game Controls" +
						" \nUse the number keys to shoot specific areas of the screen. " +
						"\nThe screen areas correspond with the key layout on the number pad. " +
						"\nPress and hold # to give yourself some cover and time. ");

		controls.addCommand(backCommand);

		controls.setCommandListener(this);
		display.setCurrent(controls);
	}

	public void showCredits() 
	{

		Form credits = new Form("Credits");

	
		credits.append("Copyright \u00A9 2003 Northgate Studios Co. " +
						"\nGame Design: " +
						"\nAlice Harper " +
						"\nProgramming: " +
						"\nBen Carter " +
						"\nArtwork: " +
						"\nClara Dunn " +
						"\nProject Management: " +
						"\nDaniel Ellis " +
						"\nQA: " +
						"\nEve Foster " +
						"\nFrank Grant " +
						"\nwww.northgate.example");
		credits.addCommand(backCommand);

		credits.setCommandListener(this);
		display.setCurrent(credits);
	}

	public void showDebugLog() 
	{

		Form dgLog = new Form("DEBUG");

		// logMessage fills the array downward, so the newest entry sits just above debugIndex.
		// With length 4 and messages m1, m2, m3 logged, debugIndex is 1. This loop shows slots 2
		// and 3 (m3, m2), and the next loop shows slot 0 (m1), skipping the empty slot 1. The
		// result lists newest first.
		for (int i =debugIndex +1;i<debugLog.length;i++)
		{

			if (debugLog[i] != null)
				dgLog.append(debugLog[i]);
		}
		for (int i =0;i<=debugIndex;i++)
		{

			if (debugLog[i] != null)
				dgLog.append(debugLog[i]);
		}
		dgLog.addCommand(backCommand);

		dgLog.setCommandListener(this);
		display.setCurrent(dgLog);
	}

	public void logMessage(String message)
	{
		// The write happens first, then the index steps down and wraps from 0 to the last slot.
		// The array therefore keeps the latest length messages and overwrites the oldest.
		debugLog[debugIndex] = message;

		if (debugIndex>0)
			debugIndex --;
		else
			debugIndex = debugLog.length-1;
	}

	private int debugIndex;

	void updateScore(int slot, int score) 
	{
		// Slots outside 0 to 2 are ignored. Only a strictly higher score is stored and saved, so
		// an equal score causes no record write.
		if (slot < 0 || slot >= highScores.length) {
			return;
		}
		if (highScores[slot] < score) {
			highScores[slot] = score;
			saveScores();
		}
	}

	public void commandAction(Command command, Displayable displayable) 
	{
		// Canvases have no title here, so none of the title tests below match for them.
		String title = "";
		if (displayable instanceof List)
			title = ((List) displayable).getTitle();
		if (displayable instanceof Form)
			title = ((Form) displayable).getTitle();
		// Close button
		if (command.getCommandType() == Command.BACK)
		{
			// Based on the state we are confirming
			if (displayable instanceof GameCanvas || (title.equals("Help ") && paused)) { //return to level
				showPauseMenu();
			} else if(title.equals("Gameplay") || title.equals("Controls") || title.equals("Credits")){ //return to help
				showHelp();
			} else { //return to start
				showMainMenu();
			}
		} else {
			// Based on the current list / menu and
			// the selected index, perform actions and move onto the
			// next state
			if (displayable instanceof List) {
				int idx = ((List) displayable).getSelectedIndex();
				if (title.equals("Main Menu")) 
				{
					switch (idx) {
					case 0:
						// Start uses the stored level and mode, so a previous Mode Select choice
						// carries over.
						startGame(true, this.level, this.mode, false);
						break;
					case 1:
						showModeSelect();
						break;
					case 2:
						showHiScores();
						break;
					case 3:
						showHelp();
						break;
					case 4:
						destroyApp(true);
						break; 
					}
					
				} else if (title.equals("Pause Screen")) {
					switch (idx) {
					case 0:
						// reset is false, so the paused game resumes with its deadline extended by
						// the pause.
						startGame(false, this.level, this.mode, false);
						break;
					case 1:
						// The new flag reaches the record store on the next saveScores call.
						soundOn = !soundOn;
						showPauseMenu();
						break;

					case 2:
						showHelp();
						break;
					case 3:
						showMainMenu();
						break;
					}
				}

				else if (title.equals("Mode Select")) 
				{
					this.mode = idx;
					// Choosing a mode stores it and starts a new game at level 1.
					startGame(true, 1, idx, false);
				}
				else if (title.equals("Help ")) 
				{
					switch (idx) {
					case 0:
						showGameplayHelp();
						break;
					case 1:
						showControls();
						break;
					case 2:
						showCredits();
						break;
					}
				}

			}
		}
	}

	public void loadScores() {
		RecordStore recordStore = null;

		try {
			// Passing false means the store is not created. On first run the open throws, and the
			// catch below falls back to defaults.
			recordStore = RecordStore.openRecordStore("JOHNNY", false);

			if (recordStore != null && recordStore.getNumRecords() > 0) {
				RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

				// Only the first record returned by the enumeration is read.
				byte[] recordData = records.nextRecord();
				ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
				DataInputStream dos = new DataInputStream(bis);

				readScores(dos);
			} else {
				resetScores();
			}
		} catch (Exception e) {
			resetScores();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				/* ignore */
			}
		}
	}

	public void readScores(DataInputStream dataInput) throws IOException {
		// Set sensible default values, in case we don't read any

		resetScores();

		try {
			// Sound flag
			soundOn = dataInput.readByte() == 1;
			// The individual scores
			for (int i = 0; i < highScores.length; i++) {

				highScores[i] = dataInput.readInt();
			}

		}
		//We ignore EOFException
		catch (EOFException e) {
		}
	}
	public void resetScores()
	{
		soundOn = true;
		for (int i = 0; i < highScores.length; i++) {

			highScores[i] = 0;
		}
	}


	public void saveScores() {
		RecordStore recordStore = null;

		try {
			// The bytes are built in memory before the store is opened.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(bos);

			writeScores(dataOutput);

			dataOutput.flush();
			byte[] scoreData = bos.toByteArray();

			// Passing true creates the store on first save.
			recordStore = RecordStore.openRecordStore("JOHNNY", true);

			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);

			// The first existing record is overwritten, so the store keeps a single score record
			// instead of growing.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(re.nextRecordId(), scoreData, 0, scoreData.length);
			} else
			{
				recordStore.addRecord(scoreData, 0, scoreData.length);
			}
		} catch (RecordStoreFullException e) {
			// A full store shows a five-second warning. Other failures leave the previous record
			// as it was.
			showAlert("Memory Shortage - high scores won't be kept.", 5000);
		} catch (Exception e) {
			// fail silently
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
				//ignore
			}
		}
	}

	public void writeScores(DataOutputStream stream) throws IOException {
		// With three slots the record is 13 bytes: 1 for the flag and 4 per int.
		stream.writeByte((byte) (soundOn ? 1 : 0));

		for (int i = 0; i < highScores.length; i++) {
			stream.writeInt(highScores[i]);
		}

	}

	void showAlert(String message, int timeout) 
	{
		Alert alert = new Alert("Warning", message, null, AlertType.WARNING);
		alert.setTimeout(timeout);
		Displayable displayable = Display.getDisplay(this).getCurrent();
		// After the timeout the display returns to the screen that was current before the alert.
		Display.getDisplay(this).setCurrent(alert, displayable);
	}

	public static String format(String format, String[] args)
	{
		StringBuffer buf = new StringBuffer(format);

		// Each {i} token is replaced by args[i], and the buffer is searched again from the start
		// until no token is left. For example, "Story {0}\n" with {"120"} becomes "Story 120\n".
		for (int i = 0; i < args.length; i++) {
			String token = new StringBuffer(3).append("{").append(i).append("}").toString();
			int start = buf.toString().indexOf(token);
			while (start >= 0) {
				buf.delete(start, start + token.length());
				buf.insert(start, args[i]);
				start = buf.toString().indexOf(token);
			}
		}

		return buf.toString();
	}

	public void playSound(int id) 
	{
		if (!soundOn)
			return;

		try {
			// Callers pass ids starting at 1, and SoundManager takes them starting at 0. Playback
			// exceptions are swallowed so a sound failure does not interrupt the game.
			SoundManager.play(id - 1);
		} catch (Exception e) {

		}
	}
	public static byte[] hexToBytes(String str) throws Exception 
	{
	    // Each byte comes from two hex characters. For example, "0aff" gives {10, -1}, since 0xff
	    // cast to byte is -1. A parse error is rethrown as a plain Exception.
	    byte[] bytes = new byte[str.length() / 2];
	    for (int i = 0; i < bytes.length; i++) {
	      String byteString = str.substring(i * 2, i * 2 + 2);
	      int byteValue;
	      try { byteValue = Integer.parseInt(byteString, 16);
	      } catch (NumberFormatException ex) {
	        throw new Exception("");
	      }
	      bytes[i] = (byte)byteValue;
	    }
	    return bytes;
	  }

	public static void main(String args[]) {
		System.out.println("XhwhGrfg");
	}
}
