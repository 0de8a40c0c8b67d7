/*
 * Runs the game's application lifecycle and menu screens around a single BoomerCanvas, and keeps
 * the sound and vibration settings and five high scores in a one-record store. The constructor
 * loads the settings before it builds the canvas. startApp shows the canvas once, and pauseApp
 * swaps it for the main menu and stops the timer. commandAction then routes each menu choice, form
 * and command to startGame, showOptions, the score and instruction forms or destroyApp. Screens
 * are told apart by their titles, so those strings also act as routing keys. updateHighScores
 * merges game.score into the table at game over, at the start of a new game and on exit.
 */
package com.bradetro.j2me.boomer;

import javax.microedition.lcdui.Alert;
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

public class BoomerMidlet extends MIDlet implements CommandListener
{

	Command okCommand;
	Command backCommand;
	Command selectCommand;
	Command exitCommand;

	/**
	 * Set when the record store is full on open or write. showMainMenu shows one alert for it and
	 * then clears it.
	 */
	boolean memoryLow;
	/**
	 * True while a paused game can be resumed. It adds the Continue row to the main menu, which
	 * shifts the menu's indices.
	 */
	boolean canContinue;
	boolean soundOn;
	boolean vibrationOn;

	BoomerCanvas game;
	Display display;

	/**
	 * Five scores, highest first, kept in that order by updateHighScores.
	 */
	int[] highScores;

    public BoomerMidlet()
    {
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		exitCommand = new Command("Exit", Command.EXIT, 1);

		soundOn = true;
		vibrationOn = false;

		highScores = new int[5];

		// Must run after highScores is allocated, because loadSettings adds the decoded bytes into
		// the entries and relies on them still being zero.
		loadSettings();
		game = new BoomerCanvas(this);
    }

	/**
	 * Reads the first record: byte 0 is sound, byte 1 is vibration, then five 4-byte scores with
	 * the low byte first. Each byte is made unsigned before it is shifted, so bytes 0x10, 0x27,
	 * 0x00, 0x00 give 16 + 39 * 256 = 10000. The store is opened without creating it, so a first
	 * run keeps the constructor's defaults. Any error other than a full store is ignored.
	 */
	public void loadSettings()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("settings", false);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
    		if (store.getNumRecords() > 0)
			{
				byte[] data = re.nextRecord();
				soundOn = (data[0] == 1);
				vibrationOn = (data[1] == 1);
				for (int i = 0; i < 5; i++)
				{
					for (int b = 0; b < 4; b++)
					{
						int bv = data[2 + (4 * i) + b];
						bv += (bv < 0) ? 256 : 0;
						highScores[i] += (bv) << (8 * b);
					}
				}
			}
		}
		catch (RecordStoreFullException e)
		{
			memoryLow = true;
		}
		catch (Exception e)
		{
		} finally
		{
			try
			{
				store.closeRecordStore();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Writes the 22-byte layout that loadSettings reads: 2 flag bytes, then 5 scores of 4 bytes
	 * each, least significant byte first. Only one record is kept. The first existing id is
	 * overwritten; if there is none, a record is added.
	 */
	public void saveSettings()
	{
		RecordStore store = null;
		byte[] data = new byte[2 + (4 * 5)];
		data[0] = (byte)((soundOn) ? 1 : 0);
		data[1] = (byte)((vibrationOn) ? 1 : 0);
		for (int i = 0; i < 5; i++)
		{
			for (int b = 0; b < 4; b++)
				data[2 + (4 * i) + b] = (byte)((highScores[i] >> (8 * b)) & 0xff);
		}
		try
		{
			store = RecordStore.openRecordStore("settings", true);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			if (store.getNumRecords() > 0)
				store.setRecord(re.nextRecordId(), data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		}
		catch (RecordStoreFullException e)
		{
			memoryLow = true;
		}
		catch (Exception e)
		{
		} finally
		{
			try
			{
				store.closeRecordStore();
			} catch (Exception e)
			{
			}
		}
	}

    public void startApp()
    {
		// Starts the game on the first call only; on resume the menu shown by pauseApp stays
		if (display == null)
		{
			game.restartTimer();

			display = Display.getDisplay(this);
			display.setCurrent(game);
		}
    }

    public void pauseApp()
    {
		// Acts only while the game canvas is current, so pausing from a menu or form leaves that
		// screen showing. A game in state 0 is not offered for continuation, and its timer is left
		// alone.
		if (display.getCurrent() instanceof BoomerCanvas)
		{
			if (game.state != 0)
			{
				canContinue = true;
				game.stopTimer();
			}
			showMainMenu();
		}
    }

    public void destroyApp(boolean unconditional)
    {
 		// Folds the current score into the table before it is written, so a game quit partway
 		// through still counts.
 		updateHighScores();
		saveSettings();

		notifyDestroyed();
		display.setCurrent(null);
		game.haltGame();
    }

	public void showMainMenu()
	{
		List menu = new List("Space Impact III", List.IMPLICIT);
		if (canContinue) menu.append("Continue", null);
		menu.append("New Game", null);
		menu.append("Options", null);
		menu.append("High Scores", null);
		menu.append("Instructions", null);
		menu.append("Exit", null);
		menu.addCommand(selectCommand);
		menu.addCommand(exitCommand);
		menu.setCommandListener(this);
		// The alert is shown for five seconds before the menu, once per shortage, because the flag
		// is cleared here.
		if (memoryLow)
		{
			memoryLow = false;
			Alert alert = new Alert("Memory Low", "Memory shortage: High scores will not be saved.", null, null);
    		alert.setTimeout(5 * 1000);
			display.setCurrent(alert, menu);
		}
		else
			display.setCurrent(menu);
	}

	public void showOptions(boolean vibrationSelected)
	{
		List menu = new List("Options", List.IMPLICIT);
		menu.append((soundOn) ? "Sounds On" : "Sounds Off", null);
		menu.append((vibrationOn) ? "Vibration On" : "Vibration Off", null);
		// The list is rebuilt from scratch, so this keeps the highlight on the vibration row after
		// that row is toggled.
		if (vibrationSelected) menu.setSelectedIndex(1, true);
		menu.addCommand(selectCommand);
		menu.addCommand(backCommand);
		menu.setCommandListener(this);
		display.setCurrent(menu);
	}

	public void startGame(boolean newGame)
	{
		canContinue = false;
		// Resuming keeps the game state but sets bits 1 to 4 of dirtyFlags and clears all six key
		// states, so keys held at the moment of pausing do not stay pressed.
		if (!newGame)
		{
			game.dirtyFlags |= 0x1e;
			for (int i = 0; i < 6; i++)
				game.keysDown[i] = false;
		}
		else
		{
			// Records the finished game's score before resetState starts a fresh one.
			updateHighScores();
			game.resetState();
		}
		display.setCurrent(game);
		game.restartTimer();
	}

	public void showHighScores()
	{
		Form highScoresForm = new Form("High Scores");
		for (int i = 0; i < 5; i++)
		{
			if (i != 0)
				highScoresForm.append("\n");
			highScoresForm.append(" " + highScores[i]);
		}
		highScoresForm.addCommand(backCommand);
		highScoresForm.setCommandListener(this);
		display.setCurrent(highScoresForm);
	}

	public void showNewHighScore()
	{
		Form newHighScoreForm = new Form("High Scores");
		newHighScoreForm.append("New High Score!");
		newHighScoreForm.addCommand(okCommand);
		newHighScoreForm.setCommandListener(this);
		display.setCurrent(newHighScoreForm);
	}

	public void showInstructions()
	{
		Form instructionsForm = new Form("Instructions");

		instructionsForm.append("Controls:\nUp: 2\nDown: 8\nLeft: 4\nRight: 6\nFire: 1, 3 or 5\nFire special: 7 or 9\n");
		instructionsForm.append("Blast your way through the invading aliens. Pick up special weapons and extra lives to assist you.\n");
		instructionsForm.append("Find alien leaders' weak spots to defeat them. Complete all your mission objectives for a special reward.\n\nCopyright \u00a9 2003 Example Games. All rights reserved.");

		instructionsForm.addCommand(backCommand);
		instructionsForm.setCommandListener(this);
		display.setCurrent(instructionsForm);
	}

	/**
	 * Stops the timer before leaving the canvas. A score that made the table shows the
	 * congratulation form first, and its OK command leads back to the menu.
	 */
	public void onGameOver()
	{
		game.stopTimer();
		if (updateHighScores())
			showNewHighScore();
		else
			showMainMenu();
	}

	/**
	 * Merges game.score into the five-entry table by repeatedly taking the largest of six
	 * candidates and zeroing it, so the smallest one drops off. With scores 500, 300, 200, 100, 50
	 * and a score of 250, the table becomes 500, 300, 250, 200, 100. Ties go to the lower index
	 * because the test is strictly greater. The result is true when any kept nonzero entry equals
	 * the score, including an equal entry that was already present. Zeroing game.score afterwards
	 * means a second call adds nothing.
	 */
	public boolean updateHighScores()
	{
		boolean newHighScoreReached = false;
		if (game != null)
		{
			int[] tHighScores = new int[5 + 1];
			System.arraycopy(highScores, 0, tHighScores, 0, 5);
			tHighScores[5] = game.score;

			for (int i = 0; i < 5; i++)
			{
				int highestIndex = 0;
				int highestScore = 0;
				for (int t = 0; t < tHighScores.length; t++)
				{
					if (tHighScores[t] > highestScore)
					{
						highestScore = tHighScores[t];
						highestIndex = t;
					}
				}
				highScores[i] = highestScore;
				tHighScores[highestIndex] = 0;
				if (highestScore > 0 && highestScore == game.score)
					newHighScoreReached = true;
			}
			game.score = 0;
		}
		return newHighScoreReached;
	}

	public void commandAction(Command command, Displayable screen)
	{
		String screenName = "";
		if (screen instanceof List)
			screenName = ((List)screen).getTitle();
		else if (screen instanceof Form)
			screenName = ((Form)screen).getTitle();

		// Back returns to the main menu and Exit ends the app from any screen; both are checked
		// before any title is.
		if (command.getCommandType() == Command.BACK)
			showMainMenu();
		else if (command.getCommandType() == Command.EXIT)
			destroyApp(true);
		else if (screenName.equals("High Scores"))
		{
			if (command.getCommandType() == Command.OK)
				showMainMenu();
		}
		else if (screen instanceof List)
		{
			int choice = ((List)screen).getSelectedIndex();
			if (screenName.equals("Space Impact III"))
			{
				// Without the Continue row every index is one lower, so this shift restores the
				// case numbers. For example, New Game at index 0 becomes case 1.
				if (!canContinue) choice++;
				switch (choice)
				{
					case 0: startGame(false); break;
					case 1: startGame(true); break;
					case 2: showOptions(false); break;
					case 3: showHighScores(); break;
					case 4: showInstructions(); break;
					case 5: destroyApp(true); break;
				}
			}
			else if (screenName.equals("Options"))
			{
				switch (choice)
				{
					case 0: soundOn = !soundOn; break;
					case 1: vibrationOn = !vibrationOn; break;
				}
				// Each toggle is saved at once, then the list is rebuilt so it shows the new
				// labels.
				saveSettings();
				showOptions((choice == 1));
			}
			else if (screenName.equals("Continue"))
			{
				switch (choice)
				{
					case 0: startGame(false); break;
					case 1: showNewHighScore(); break;
				}
			}
		}
	}
}
