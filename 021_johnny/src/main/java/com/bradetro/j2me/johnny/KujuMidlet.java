package com.bradetro.j2me.johnny;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Start of the 176x208 build: the splash, then a mode list with each mode's best score, the pause
 * list, and the best scores in the record store "JOHNNY" (a sound byte, then one int per mode).
 */
public class KujuMidlet extends MIDlet implements CommandListener {

	static final String[] modeNames = {"Story", "Firing Range", "Marksman"};

	/** Set before this MIDlet covers the canvas, so the hideNotify that follows does not pause. */
	public boolean ignoreHide;

	Display display;
	MissionCanvas gameCanvas;
	int[] highScores = new int[3];
	boolean soundOn = true;
	long pausedAt;

	public KujuMidlet() {
		display = Display.getDisplay(this);
		loadScores();
		SoundManager.initSounds();
		SplashScreen splash = new SplashScreen(this);
		display.setCurrent(splash);
		splash.startLoader();
	}

	public void startApp() {
	}

	public void pauseApp() {
		pauseGame(true);
	}

	public void destroyApp(boolean unconditional) {
		saveScores();
		notifyDestroyed();
	}

	void splashFinished() {
		showModes();
	}

	/** Exit on the briefing or results screen. */
	void stopTimer() {
		showModes();
	}

	void showModes() {
		List list = new List("Mode Select", List.IMPLICIT);
		for (int i = 0; i < 3; i++) {
			list.append(modeNames[i] + " " + highScores[i], null);
		}
		list.append("Quit", null);
		show(list, true);
	}

	private void show(List list, boolean coversGame) {
		list.setCommandListener(this);
		ignoreHide = coversGame;
		display.setCurrent(list);
	}

	/**
	 * Stops the game's timer; over the game screen the pause list follows, and pausedAt lets
	 * Continue extend the round by the time paused. After the host's pause the game's own
	 * hideNotify runs, which marks its screen for a full redraw.
	 */
	void pauseGame(boolean hostPause) {
		if (gameCanvas == null) {
			return;
		}
		gameCanvas.stopTimer();
		if (display.getCurrent() == gameCanvas) {
			pausedAt = System.currentTimeMillis();
			List list = new List("Pause Screen", List.IMPLICIT);
			list.append("Continue", null);
			list.append("End Game", null);
			show(list, !hostPause);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		List list = (List) displayable;
		int idx = list.getSelectedIndex();
		if (list.getTitle().equals("Pause Screen")) {
			if (idx == 0) {
				gameCanvas.addTime(System.currentTimeMillis() - pausedAt);
				display.setCurrent(gameCanvas);
				gameCanvas.startTimer();
			} else {
				showModes();
			}
		} else if (idx < 3) {
			// The list index is the mode: Story 0, Firing Range 1, Marksman 2, from level 1.
			if (gameCanvas == null) {
				gameCanvas = new MissionCanvas(this);
			}
			gameCanvas.clearCommands();
			gameCanvas.setMode(idx);
			gameCanvas.startLevel(1);
			display.setCurrent(gameCanvas);
			gameCanvas.startTimer();
		} else {
			destroyApp(true);
		}
	}

	/** Keeps the higher score of the mode and saves it. */
	void submitScore(int mode, int score) {
		if (highScores[mode] < score) {
			highScores[mode] = score;
			saveScores();
		}
	}

	/** No store, or a short record, leaves the defaults for what is not read. */
	void loadScores() {
		try {
			RecordStore store = RecordStore.openRecordStore("JOHNNY", false);
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						store.enumerateRecords(null, null, false).nextRecord()));
				soundOn = in.readByte() == 1;
				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = in.readInt();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** One record, overwritten in place; a failure keeps the scores in memory only. */
	void saveScores() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(soundOn ? 1 : 0);
			for (int i = 0; i < highScores.length; i++) {
				out.writeInt(highScores[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("JOHNNY", true);
			try {
				if (store.getNumRecords() > 0) {
					store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data,
							0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** Ids start at 1: sound id - 1 of SoundManager. */
	void playSound(int id) {
		if (soundOn) {
			SoundManager.playSound(id - 1);
		}
	}

	/**
	 * Replaces every "{i}" with args[i]. Example: format("Story {0}\n", {"120"}) gives "Story
	 * 120\n". The search restarts from the start, so args[i] must not contain its own token.
	 */
	public static String format(String format, String[] args) {
		StringBuffer buf = new StringBuffer(format);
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

	/**
	 * Two hex digits per byte, and an odd trailing digit is ignored. Example: "0aff" gives {10,
	 * -1}. Values above 7f become negative bytes.
	 */
	public static byte[] decodeBytes(String str) throws Exception {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			try {
				bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
			} catch (NumberFormatException ex) {
				throw new Exception("");
			}
		}
		return bytes;
	}
}
