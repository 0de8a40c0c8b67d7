/*
 * Holds the game's global state in static fields and persists it: sound and vibration settings, a
 * five-entry high-score table, three player profiles with level bitmasks, and per-level scores.
 * startApp loads the localized strings first, then the saved data, then creates and shows the
 * RaceScreen; later calls only reshow it. saveGame and loadGame serialize everything as one record
 * in the record store "Georgi", so their field orders must match exactly. Most profile methods
 * index the per-slot arrays with currentSlot-1, so currentSlot must be 1 to 3 when they run.
 */
package com.bradetro.j2me.georgi;

import com.bradetro.j2me.io.PackedResourceReader;
import com.bradetro.j2me.racetrack.Vector3;
import com.siemens.mp.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class GeorgiMidlet extends MIDlet
{
	public static String strings[];
	/**
	 * Entry id here matches chunk id in "/res/u" as read by installMedia.
	 */
	public static final String mediaPaths[] = {"a:\\Pictures\\Wallpaper\\SpyHunter.jpg",
												"a:\\Sounds\\Ringtones\\SpyHunter.mid"};
	public static RaceScreen game;
	public static Display display;
	public static String version="1.0";
	public static boolean rightToLeft;
	
	public static boolean vibrationOn = true;
	public static int musicVolume = 75;
	public static int effectsVolume = 75;
	public static int savedMusicVolume = 75;
	public static int savedEffectsVolume = 75;
	public static String[] playerNames;
	public static String[][] rankings;
	/**
	 * Indexed by profile slot minus one, so entry 0 belongs to playerNames[1]; markLevelComplete
	 * sets bit n for level n, and in the complete mask only when the level was completed.
	 */
	public static int[] progressMasks = new int[3];
	public static int[] completeMasks = new int[3];
	public static boolean[] slotUsed = new boolean[3];
	/**
	 * Entry 0 is never recomputed, so the first level stays unlocked; updateUnlocks rewrites
	 * entries 1 to 9.
	 */
	public static boolean[] unlockedFlags = {true,false,false,false,false,false,false,false,false,false};
	
	public static int levelScores[] = new int[10];
	/**
	 * One row of ten level scores per profile, with the same slot-minus-one indexing; levelScores
	 * is the working copy for the active slot.
	 */
	public static int[][] savedScores = new int[3][10];
	
	public static int currentSlot;
	/**
	 * Four entries for three profiles; index 3 is only read by isBonusUnlocked and is saved and
	 * loaded with the rest.
	 */
	public static boolean[] slotDone = new boolean[4];
	public static boolean[] slotBonus = new boolean[4];
	public static boolean unlockDisabled;
	public static boolean bonusDisabled;
	public static boolean loadFailed;
	public static boolean cheatMode;

	/**
	 * Kept in descending order by insertHighScore; entry i matches column i of rankings.
	 */
	public static int[] highScoreValues = {
		20000,
		10000,
		5000,
		2500,
		1000
	};

	static
	{
		// Runs at class load while rankings is still null, so this default table is always built;
		// row 0 holds rank labels, row 1 names, row 2 scores as text, and loadGame later replaces
		// it.
		if (rankings == null || rankings[1][0] == null)
		{
			rankings = new String[3][5];
			
			rankings[0][0] = "1."; 
			rankings[1][0] = "RFW";
			rankings[2][0] = Integer.toString(highScoreValues[0]);
			
			rankings[0][1] = "2.";
			rankings[1][1] = "ADE"; 
			rankings[2][1] = Integer.toString(highScoreValues[1]);
			
			rankings[0][2] = "3."; 
			rankings[1][2] = "HAR";
			rankings[2][2] = Integer.toString(highScoreValues[2]);
			
			rankings[0][3] = "4.";
			rankings[1][3] = "LUC";
			rankings[2][3] = Integer.toString(highScoreValues[3]);
			
			rankings[0][4] = "5."; 
			rankings[1][4] = "MAT";
			rankings[2][4] = Integer.toString(highScoreValues[4]);
		}

	}

	public void startApp()
	{
		if (game == null)
		{
			Vector3.loadSinTable();
			// Strings must be loaded before loadGame, which copies strings[17] into
			// playerNames[0].
			strings = loadStrings();
			version = getAppProperty("MIDlet-Version");

			//Every slot starts out marked as used; loadGame() reads the saved flags.
			for (int i=0; i<slotUsed.length; i++)
			{
				slotUsed[i] = true;
			}
			
			// loadGame returns 0 or 2; with no stored record it saves the defaults, including the
			// true slotUsed flags set above.
			if (loadGame() != 0)
			{
				//An error occurred in the save/load code.
				loadFailed = true;
			}
			
			game = new RaceScreen(this);

			display = Display.getDisplay(this);
			display.setCurrent(game);
			game.startTicker();
		}
		else
		{
			// Resuming only reshows the existing screen; no data is reloaded.
			display.setCurrent(game);
		}
	}


	public void pauseApp()
	{
	}


	public void destroyApp(boolean unconditional)
	{
		//Make sure data gets saved
		GeorgiMidlet.saveGame();
		
		//Close all of the player resources when quitting
		RaceScreen.releasePlayers();
		
		notifyDestroyed();
	}
	
	public String[] loadStrings()
	{
		// A locale such as "fr-FR" is cut to "fr" and "/res/fr.loc" is tried; a missing or
		// one-character property falls back to the Locale app property.
		String locale = System.getProperty("microedition.locale");
		
		if (locale == null || locale.length() < 2)
		{
			locale = this.getAppProperty("Locale");
		}
		else
		{
			//We only care about the first two characters of locale
			locale = locale.substring(0,2);
		}
		
		PackedResourceReader reader = new PackedResourceReader("/res/"+locale+".loc");
		// An empty reader means no file for that language, so the Locale property, or "en" when it
		// is unset, is used instead; rightToLeft is judged on that final code.
		if (reader.getCount() == 0)
		{
			//No resources found.  Load defaults
			locale = this.getAppProperty("Locale");
			if (locale == null)
			{
				locale = "en";  //Hardcoded in case the property is missing
			}
			reader = new PackedResourceReader("/res/"+locale+".loc");
		}
		
		//TODO: This is only a partial list of right-to-left languages
		if (locale.equals("ar") ||		// Arabic
			locale.equals("he") ||		// Hebrew
			locale.equals("fa") ||		// Persian
			locale.equals("ur")			// Urdu
			)
		{
			rightToLeft = true;
		}
		
		// The first chunk holds a big-endian short count followed by that many modified UTF-8
		// strings; if reading stops early the unread places stay null, and if the count cannot be
		// read the method returns null.
		byte[] data = reader.readChunk();
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		String[] strings = null;
		
		try
		{
			short stringCount = din.readShort();
			strings = new String[stringCount];
			for (int idx = 0; idx < stringCount; idx++)
			{
				strings[idx] = din.readUTF();
			}
			din.close();
			bin.close();
		}
		catch (IOException e)
		{
		}
		finally
		{
			reader.close();
		}
		
		return strings;
	}
	
	public static String getString(int idx)
	{
		return strings[idx];
	}

	public static String[][] getHighScoreTable()
	{
		if (rankings == null || rankings[0][0] == null)
		{
			//Just in case rankings were requested before these strings were loaded
			loadGame();
		}
		
		return rankings;
	}

	public static String[] getPlayerNames()
	{
		if (playerNames == null)
		{
			loadGame();
		}
		return playerNames;
	}

	public static void toggleVibration()
	{
		vibrationOn = !vibrationOn;
	}

	public static void adjustMusicVolume(boolean up)
	{
		// Each step moves the level by 6 and clamps it to 0..100: from 75, four steps up give 99
		// and a fifth gives 105, clamped to 100.
		int modifier = 6;
		if (!up)
		{
			modifier = -modifier;
		}
		musicVolume = musicVolume + modifier;
		if (musicVolume > 100)
		{
			musicVolume = 100;
		}
		if (musicVolume < 0)
		{
			musicVolume = 0;
		}
	}

	public static void toggleMusic()
	{
		// Muting remembers the level in savedMusicVolume; any non-positive level restores it.
		if (musicVolume > 0)
		{
			savedMusicVolume = musicVolume;
			musicVolume = 0;
		}
		else
		{
			musicVolume = savedMusicVolume;
		}
	}

	public static void adjustEffectsVolume(boolean up)
	{
		int modifier = 6;
		if (!up)
		{
			modifier = -modifier;
		}
		effectsVolume = effectsVolume + modifier;
		if (effectsVolume > 100)
		{
			effectsVolume = 100;
		}
		if (effectsVolume < 0)
		{
			effectsVolume = 0;
		}
	}

	public static void toggleEffects()
	{
		if (effectsVolume > 0)
		{
			savedEffectsVolume = effectsVolume;
			effectsVolume = 0;
		}
		else
		{
			effectsVolume = savedEffectsVolume;
		}
	}

	/**
	 * Stores the name in the first empty profile and selects that profile
	 * @return save game error code
	 */
	public static int addPlayer(String name)
	{
		// Slot 0 is skipped because playerNames[0] holds a fixed string; the first slot with an
		// empty name takes the new one. playerNames must be loaded, and only the two masks are
		// reset for the new slot.
		for (int idx = 1; idx < playerNames.length; idx++)
		{
			if (playerNames[idx].equals(""))
			{
				playerNames[idx] = name;
				progressMasks[idx-1] = 0;
				completeMasks[idx-1] = 0;
				
				// Saving before currentSlot changes is harmless because currentSlot is not part of
				// the record.
				int r = GeorgiMidlet.saveGame();
				currentSlot = idx;
				return r;
			}
		}
		
		// All three slots are taken; 2 is the same code saveGame returns on failure.
		return 2;
	}
	
	public static int removePlayer()
	{
		// currentSlot must be 1 to 3. The slot is cleared first, then each later profile moves
		// down one place: removing slot 1 copies slot 2 into 1 and slot 3 into 2.
		playerNames[currentSlot] = "";
		progressMasks[currentSlot-1] = 0;
		completeMasks[currentSlot-1] = 0;
		GeorgiMidlet.slotBonus[currentSlot-1] = false;
		GeorgiMidlet.slotDone[currentSlot-1] = false;
		
		//Also clear any saved scores
		clearLevelScores();
		
		// With currentSlot 3 this loop does not run and only the clearing below applies.
		for (int idx = currentSlot; idx < progressMasks.length; idx++)
		{
			playerNames[idx] = playerNames[idx+1];
			progressMasks[idx-1] = progressMasks[idx];
			completeMasks[idx-1] = completeMasks[idx];
			GeorgiMidlet.slotBonus[idx-1] = GeorgiMidlet.slotBonus[idx];
			GeorgiMidlet.slotDone[idx-1] = GeorgiMidlet.slotDone[idx]; 
			slotUsed[idx-1] = slotUsed[idx];
			System.arraycopy(
					savedScores[idx],
					0,
					savedScores[idx-1],
					0,
					savedScores[idx].length
					);
		}
		
		// The last slot is emptied after the shift so it does not duplicate the profile that moved
		// down.
		playerNames[3] = "";
		progressMasks[2] = 0;
		completeMasks[2] = 0;
		GeorgiMidlet.slotBonus[2] = false;
		GeorgiMidlet.slotDone[2] = false;
		slotUsed[2] = true;
		for (int idx = 0; idx < GeorgiMidlet.levelScores.length; idx++)
		{
			GeorgiMidlet.savedScores[2][idx] = 0;
		}

		int r = GeorgiMidlet.saveGame();
		// Afterwards no profile is selected; slot-based methods need a new currentSlot before they
		// are called.
		currentSlot = 0;
		return r;
	}
	
	public static boolean qualifiesForHighScore(int score)
	{
		// Strictly greater: a score equal to an entry does not qualify, so with the default table
		// 1000 fails and 1001 passes.
		for (int i = 0; i < highScoreValues.length; i++)
		{
			if (score > highScoreValues[i])
			{
				return true;
			}
		}
		return false;
	}

	public static void markLevelComplete(int id, boolean completed)
	{
		// id must be 0 to 9 to fit the ten-level masks; level 3 sets bit value 8.
		progressMasks[currentSlot-1] = progressMasks[currentSlot-1] | (int)(1<<id);// 2^id
		if (completed)
		{
			completeMasks[currentSlot-1] = completeMasks[currentSlot-1] | (int)(1<<id);// 2^id;
		}
		updateUnlocks();
	}

	public static int insertHighScore(String name, int score)
	{
		for (int idx = 0; idx < highScoreValues.length; idx++)
		{
			// The first entry beaten is the insertion point; entries from there move down and the
			// last is dropped. With the defaults, 7000 lands at index 2, giving 20000, 10000,
			// 7000, 5000, 2500. Row 0 labels are not moved.
			if (score > highScoreValues[idx])
			{
				if (idx < highScoreValues.length-1)
				{
					System.arraycopy(highScoreValues, idx, highScoreValues, idx+1, highScoreValues.length-idx-1);
					System.arraycopy(rankings[1], idx, rankings[1], idx+1, rankings[1].length-idx-1);
					System.arraycopy(rankings[2], idx, rankings[2], idx+1, rankings[2].length-idx-1);
				}

				highScoreValues[idx] = score;
				rankings[1][idx] = name;
				rankings[2][idx] = Integer.toString(score);

				break;
			}
		}

		// The table is saved even when the score did not place, and the save code is returned.
		return saveGame();
	}
	
	public static int saveGame()
	{
		int ret = 2;
		RecordStore rs = null;

		//Make sure playerNames has a valid set of values before saving the game
		ensurePlayerNames();
		
		// ensurePlayerNames runs first because writeUTF on a null name would throw and the save
		// would return 2.
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);

			// Record layout, read back in the same order by loadGame: two volume ints, the
			// vibration flag, four done and bonus flag pairs, five name and score pairs, three
			// profiles as name, progress mask, complete mask and used flag, then 3 times 10 level
			// scores. Rank labels and playerNames[0] are not stored.
			dout.writeInt(musicVolume);
			dout.writeInt(effectsVolume);
			dout.writeBoolean(vibrationOn);

			// Write all of the game data
			for (int idx = 0; idx < slotDone.length; idx++)
			{
				dout.writeBoolean(slotDone[idx]);
				dout.writeBoolean(slotBonus[idx]);
			}

			for (int idx = 0; idx < 5; idx++)
			{
				dout.writeUTF(rankings[1][idx]);
				dout.writeInt(highScoreValues[idx]);
			}
			
			for (int idx = 0; idx < progressMasks.length; idx++)
			{
				dout.writeUTF(playerNames[idx+1]);
				dout.writeInt(progressMasks[idx]);
				dout.writeInt(completeMasks[idx]);
				dout.writeBoolean(slotUsed[idx]);
			}
			
			for (int idx = 0; idx < savedScores.length; idx++)
			{
				for (int idx2 = 0; idx2 < savedScores[idx].length; idx2++)
				{
					dout.writeInt(savedScores[idx][idx2]);
				}
			}

			dout.flush();
			byte[] data = bout.toByteArray();

			// Save all of this data to persistent storage
			rs = RecordStore.openRecordStore("Georgi", true);
			// Only one record is kept: the first enumerated record is overwritten, or a new one is
			// added when the store is empty.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(re.nextRecordId(), data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}

			ret = 0;
		}
		catch (RecordStoreFullException e)
		{
			//TODO: Make a message for this
			ret = 2;
		}
		catch (RecordStoreException e)
		{
			//TODO: Make a message for this
			ret = 2;
		}
		catch (Throwable e)
		{
			//TODO: Make a message for this
			ret = 2;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (RecordStoreException e)
				{
					//nothing to do
				}
			}
		}

		return ret;
	}

	/**
	 * Load game data from record store
	 * @return error code or 0 for success
	 */
	public static int loadGame()
	{
		int ret = 2;
		RecordStore rs = null;

		// Load data from storage
		try
		{
			// Opening with create set makes a missing store, which the empty case below fills.
			rs = RecordStore.openRecordStore("Georgi", true);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// On a first run the defaults are saved and that save's result is returned; the
			// finally block still closes this handle.
			if (re.numRecords() == 0)
			{
				//No records found.  Just save the defaults for future use.
				return saveGame();
			}

			byte[] data = re.nextRecord();

			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);

			// Values go straight into the static state, so a truncated record ends in an exception
			// and 2 with the fields read so far already replaced.
			musicVolume = din.readInt();
			effectsVolume = din.readInt();
			vibrationOn = din.readBoolean();
			
			for (int idx = 0; idx < slotDone.length; idx++)
			{
				slotDone[idx] = din.readBoolean();
				slotBonus[idx] = din.readBoolean();
			}

			rankings = new String[3][5];
			for (int idx = 0; idx < 5; idx++)
			{
				rankings[0][idx] = new StringBuffer().append(idx+1).append(".").toString();
				// When MenuScreen.currentColumns() equals MenuScreen.columnsWide the dot goes
				// before the number, giving ".1" instead of "1.".
				if (MenuScreen.currentColumns() == MenuScreen.columnsWide)
				{
					//Dot before the rank number
					rankings[0][idx] = new StringBuffer().append(".").append(idx+1).toString();
				}
				rankings[1][idx] = din.readUTF();

				highScoreValues[idx] = din.readInt();
				rankings[2][idx] = Integer.toString(highScoreValues[idx]);
			}
			
			playerNames = new String[4];
			// strings must already be loaded; otherwise this throws and the load returns 2.
			playerNames[0] = strings[17];
			playerNames[1] = "";
			playerNames[2] = "";
			playerNames[3] = "";
			
			for (int idx = 0; idx < progressMasks.length; idx++)
			{
				playerNames[idx+1] = (din.readUTF());
				progressMasks[idx] = din.readInt();
				completeMasks[idx] = din.readInt();
				slotUsed[idx] = din.readBoolean();
			}
			
			for (int idx = 0; idx < savedScores.length; idx++)
			{
				for (int idx2 = 0; idx2 < savedScores[idx].length; idx2++)
				{
					savedScores[idx][idx2] = din.readInt();
				}
			}
			
			ret = 0;
		}
		catch (RecordStoreFullException e)
		{
			//TODO: Make a string for this error
			ret = 2;
		}
		catch (RecordStoreException e)
		{
			//TODO: Make a string for this error
			ret = 2;
		}
		catch (Throwable e)
		{
			//TODO: Make a string for this error
			ret = 2;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (RecordStoreException e1)
				{
					//TODO: handle this error
				}
			}
		}
		return ret;
	}
	
	/**
	 * Make sure playerNames array is initialized.
	 */
	public static void ensurePlayerNames()
	{
		// A null entry 0 also triggers a rebuild; profile slots 1 to 3 then start empty.
		if (playerNames == null || playerNames[0] == null)
		{
			playerNames = new String[4];
			playerNames[0] = strings[17];
			playerNames[1] = "";
			playerNames[2] = "";
			playerNames[3] = "";
		}
	}

	public static void updateUnlocks()
	{
		// Requires currentSlot 1 to 3.
		int progress = progressMasks[currentSlot-1];
		int complete = completeMasks[currentSlot-1];
		//Check to see if all levels are in the bonus list
		boolean stunt = ( (complete & 1) == 1);
		
		// Entries 1 to 8 follow progress bits 0 to 7, so playing level n unlocks entry n+1. The
		// last entry needs complete bits 0 to 8 all set: a complete mask of 511 sets it, while 255
		// leaves it false.
		for (int idx = 1; idx < unlockedFlags.length - 1; idx++)
		{
			int mask = (int)(1<<(idx-1));
			unlockedFlags[idx] =((progress & mask) == mask);
			if ( (complete & (1<<idx)) != (1<<idx))
			{
				//One or more levels have not yet been completed.
				stunt = false;
			}
		}
		unlockedFlags[unlockedFlags.length-1] = stunt;
		
		if (cheatMode)
		{
			//Cheat: unlock everything
			for (int idx = 1; idx < unlockedFlags.length; idx++)
			{
				unlockedFlags[idx] = true;
			}
			// 1023 sets all ten level bits in both masks.
			progressMasks[currentSlot-1] = 1023;
			completeMasks[currentSlot-1] = 1023;
		}
	}

	public static void loadLevelScores()
	{
		//Transfer saved scores to runtime array
		for (int i = 0; i < levelScores.length; i++)
		{
			// Copies the active slot's stored row into the working array; currentSlot must be 1 to
			// 3.
			levelScores[i] = savedScores[currentSlot-1][i];
		}
	}

	public static void resetLevelScores()
	{
		// Clears the current run's results and working scores; the slot's stored row is left as
		// is.
		RaceScreen.bonusScore = 0;
		RaceScreen.penalty = 0;
		RaceScreen.resultA = 0;
		RaceScreen.resultB = 0;
		RaceScreen.rank = 0;

		for (int idx = 0; idx < levelScores.length; idx++)
		{
			levelScores[idx] = 0;
		}
	}


	public static void saveLevelScores()
	{
		//Transfer runtime score data to saved array
		for (int i = 0; i < levelScores.length; i++)
		{
			// Working scores reach the record only after this copy and a later saveGame.
			savedScores[currentSlot-1][i] = levelScores[i];
		}
	}

	public static void clearLevelScores()
	{
		//Reset the saved scores of the current slot
		for (int i = 0; i < levelScores.length; i++)
		{
			// Only the stored row is zeroed; the working levelScores array is unchanged.
			savedScores[currentSlot-1][i] = 0;
		}
	}

	public static int recordScore(int idx, int score)
	{
		// Keeps the best score per level and returns the sum of all ten; with 500 stored,
		// recordScore(0, 300) keeps 500.
		if (levelScores[idx] < score)
		{
			levelScores[idx] = score;
		}
		int combinedScore = 0;
		for (int i = 0; i < levelScores.length; i++)
		{
			combinedScore += levelScores[i];
		}
		return combinedScore;
	}


	public static int checkAchievement()
	{
		// At most one award per call, in order: 0 when progress bits 0 to 8 (mask 511) are all set
		// and the slot is not yet done, 1 when all ten complete bits (mask 1023) are set and the
		// bonus is not yet flagged, else -1. Each flag is set as it is awarded, so each is
		// reported once.
		if (!unlockDisabled && !slotDone[currentSlot-1] && 
				(progressMasks[currentSlot-1] & (int)(1<<9)-1) == (int)(1<<9)-1 )
		{
			slotDone[currentSlot-1] = true;
			return 0;
		}
		else if (!bonusDisabled && !slotBonus[currentSlot-1] &&
				(completeMasks[currentSlot-1] & (int)(1<<10)-1) == (int)(1<<10)-1 )
		{
			slotBonus[currentSlot-1] = true;
			return 1;
		}
		return -1;
	}

	public final static boolean isBonusUnlocked()
	{
		// Only a true value in slotDone[3] blocks the bonus once the current slot is done.
		return !unlockDisabled && slotDone[currentSlot - 1] && !slotDone[3];
	}


	public static int installMedia(int id, boolean isTest)
	{
		// Return codes: 0 written, 1 already present, 2 not enough space, 3 any other failure.
		int ret = 3;

		try
		{
			String path = mediaPaths[id];

			// A non-negative File.exists result counts as already present; in test mode this check
			// is skipped and the file is written anyway.
			if (!isTest && File.exists(mediaPaths[id]) >= 0)
			{
				//File already exists
				ret = 1;
			}
			else
			{
				PackedResourceReader prm = new PackedResourceReader("/res/u");
				byte mediaData[] = prm.readChunkAt(id);
				prm.close();
				
				// The card must have the chunk size plus 8192 bytes free.
				if (File.spaceAvailable() < mediaData.length + 8192)
				{
					//File is too big for memory card
					ret = 2;
				}
				else
				{
					File file = new File();
					int fd = file.open(path);

					if (fd < 0)
					{
						ret = 3;
					}
					else
					{
						int result = -1;
						// If write throws or returns a negative value, the descriptor is closed in
						// the finally block; after a successful write it is closed below and that
						// close result decides the code.
						try
						{
							result = file.write(
									fd,
									mediaData,
									0,
									mediaData.length);
						}
						finally
						{
							if (result < 0)
							{
								file.close(fd);
							}
						}
						if (result >= 0)
						{
							result = file.close(fd);
							if (result >= 0)
							{
								ret = 0;
							}
							else
							{
								ret = 3;
							}
						}
						else
						{
							ret = 3;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			ret = 3;
		}
		catch (IllegalArgumentException e)
		{
			ret = 3;
		}
		catch (SecurityException e)
		{
			ret = 3;
		}
		catch (Throwable e)
		{
			ret = 3;
		}
		
		return ret;
	}
}
