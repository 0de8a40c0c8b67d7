/*
 * Fills a BoomerCanvas with level data read from two resource files at fixed byte offsets.
 * loadLevels reads a header of counts, then the actor table, the per-group grids, the frame ids,
 * the per-tile tables and five tile graphic sheets. loadWaves reads the map, the enemy and
 * projectile spawn lists and the mission objective. Every field is read in file order through one
 * running offset, so any change to the file layout needs the same change in read order. loadWaves
 * uses enemyData, which loadLevels creates, so loadLevels has to run first.
 */
package com.bradetro.j2me.boomer;

import com.bradetro.j2me.io.ResourceReader;

public class LevelLoader
{
	BoomerCanvas game;

	LevelLoader(BoomerCanvas game)
	{
		this.game = game;
	}

	void loadLevels(String fileLocation)
	{
		ResourceReader loader = new ResourceReader(fileLocation);

		// Offset 0 holds pendingCount. Offsets 1 to 4 hold the group count, the per-tile table
		// count, the enemyFrames count and the actor count, which size every array below.
		int idx = 0, size = 0;
		int tmpINT1, tmpINT2, tmpINT3;

		game.pendingCount = loader.readUnsignedByte(idx++);
		tmpINT1 = loader.readUnsignedByte(idx++);
		tmpINT2 = loader.readUnsignedByte(idx++);
		tmpINT3 = loader.readUnsignedByte(idx++);
		size = loader.readUnsignedByte(idx++);

		// the five tile sheet sizes in the header are skipped, fixed counts are used
		game.frames11x11 = 48; idx++;
		game.frames22x11 = 6; idx++;
		game.frames22x22 = 21; idx++;
		game.frames44x22 = 18; idx++;
		game.frames44x44 = 15; idx++;

		game.enemyData = new Actor[size];
		for (int i = 0; i < size; i++)
			game.enemyData[i] = new Actor(i, game);
		// A stored shot frame of 0 means none. Any other value is offset by 7, so 3 becomes 10.
		for (int i = 0; i < size; i++) {
			int tmpInt = loader.readUnsignedByte(idx++);
			game.enemyData[i].shotFrame = (tmpInt > 0) ? (tmpInt + 7) : 0; }
		for (int i = 0; i < size; i++)
			game.enemyData[i].flags = loader.readUnsignedByte(idx++);

		// Each group's length. spareGrid, altGrid and bombFrames all share these lengths, and
		// their reads depend on them.
		int[] sizes = new int[tmpINT1];
		for (int i = 0; i < tmpINT1; i++)
			sizes[i] = loader.readUnsignedByte(idx++);

		game.collideMod = new byte[tmpINT2];
		for (int i = 0; i < tmpINT2; i++)
			game.collideMod[i] = (byte)loader.readUnsignedByte(idx++);

		game.spareGrid = new int[tmpINT1][];
		for (int i = 0; i < tmpINT1; i++)
		{
			game.spareGrid[i] = new int[sizes[i]];
			for (int j = 0; j < sizes[i]; j++)
				game.spareGrid[i][j] = loader.readUnsignedByte(idx++);
		}

		game.altGrid = new int[tmpINT1][];
		for (int i = 0; i < tmpINT1; i++)
		{
			game.altGrid[i] = new int[sizes[i]];
			for (int j = 0; j < sizes[i]; j++)
				game.altGrid[i][j] = loader.readUnsignedByte(idx++);
		}

		// Each 16-bit value below advances the offset by two.
		game.enemyFrames = new int[tmpINT3];
		for (int i = 0; i < tmpINT3; i++, idx += 2)
			game.enemyFrames[i] = loader.readUnsignedShort(idx);
		for (int i = 0; i < size; i++, idx += 2)
			game.enemyData[i].frameId = loader.readUnsignedShort(idx);

		game.bombFrames = new int[tmpINT1][];
		for (int i = 0; i < tmpINT1; i++)
		{
			game.bombFrames[i] = new int[sizes[i]];
			for (int j = 0; j < sizes[i]; j++, idx += 2)
				game.bombFrames[i][j] = loader.readUnsignedShort(idx);
		}

		game.flashTiles = new byte[tmpINT2];
		for (int i = 0; i < tmpINT2; i++)
			game.flashTiles[i] = (byte)loader.readUnsignedByte(idx++);

		game.collapseId = new byte[tmpINT2];
		for (int i = 0; i < tmpINT2; i++)
			game.collapseId[i] = (byte)loader.readUnsignedByte(idx++);

		// Each of the tmpINT2 entries takes a fixed 66 bytes, whatever its content.
		game.tiles2 = new byte[tmpINT2][66];
		for (int i = 0; i < tmpINT2; i++)
			for (int j = 0; j < 66; j++)
				game.tiles2[i][j] = (byte)loader.readUnsignedByte(idx++);

		// Five sheets with fixed frame counts and fixed bytes per frame. Together they take 48*22
		// + 6*33 + 21*66 + 18*132 + 15*264 = 8976 bytes at the end of the file.
		game.tileGraphics = new byte[5][][];

		game.tileGraphics[0] = new byte[game.frames11x11][22];
		for (int i = 0; i < game.frames11x11 + 0; i++)
			for (int j = 0; j < 22; j++)
				game.tileGraphics[0][i][j] = (byte)loader.readUnsignedByte(idx++);

		game.tileGraphics[1] = new byte[game.frames22x11][33];
		for (int i = 0; i < game.frames22x11 + 0; i++)
			for (int j = 0; j < 33; j++)
				game.tileGraphics[1][i][j] = (byte)loader.readUnsignedByte(idx++);

		game.tileGraphics[2] = new byte[game.frames22x22][66];
		for (int i = 0; i < game.frames22x22 + 0; i++)
			for (int j = 0; j < 66; j++)
				game.tileGraphics[2][i][j] = (byte)loader.readUnsignedByte(idx++);

		game.tileGraphics[3] = new byte[game.frames44x22][132];
		for (int i = 0; i < game.frames44x22 + 0; i++)
			for (int j = 0; j < 132; j++)
				game.tileGraphics[3][i][j] = (byte)loader.readUnsignedByte(idx++);

		game.tileGraphics[4] = new byte[game.frames44x44][264];
		for (int i = 0; i < game.frames44x44 + 0; i++)
			for (int j = 0; j < 264; j++)
				game.tileGraphics[4][i][j] = (byte)loader.readUnsignedByte(idx++);
	}

	/**
	 * Reads an 8-byte header, then mapWidth*mapHeight map bytes, 7 bytes per enemy spawn and 4
	 * bytes per projectile spawn. For example, a width of 20 and height of 6 with 10 enemies and 4
	 * projectiles spans 8 + 120 + 70 + 16 = 214 bytes.
	 */
	void loadWaves(String fileLocation)
	{
		ResourceReader loader = new ResourceReader(fileLocation);

		int idx = 0;

		game.mapWidth = loader.readUnsignedByte(idx++);
		game.mapHeight = loader.readUnsignedByte(idx++);
		// The bonus is stored in hundreds, so a byte of 5 gives a bonus of 500.
		game.missionCompleteBonus = 100 * loader.readUnsignedByte(idx++);
		game.enemiesToBeSpawned = loader.readUnsignedByte(idx++);
		game.projectilesToBeSpawned = loader.readUnsignedByte(idx++);
		game.levelStartCount = loader.readUnsignedByte(idx++);
		game.missionObjectiveType = loader.readUnsignedByte(idx++);
		game.requiredPercent = loader.readUnsignedByte(idx++);

		// The map is stored column by column: every row of column 0, then column 1, and so on.
		// Unlike the other fields, map bytes are read as signed.
		game.tiles = new byte[game.mapWidth][game.mapHeight];
		for (int x = 0; x < game.mapWidth; x++)
			for (int y = 0; y < game.mapHeight; y++)
				game.tiles[x][y] = (byte)loader.readByte(idx++);

		game.enemyDelay = new int[game.enemiesToBeSpawned];
		game.enemyRow = new byte[game.enemiesToBeSpawned];
		game.path = new byte[game.enemiesToBeSpawned];
		game.enemyId = new byte[game.enemiesToBeSpawned];
		game.enemyType = new byte[game.enemiesToBeSpawned];
		game.enemyHealth = new byte[game.enemiesToBeSpawned];
		game.enemyFireRate = new byte[game.enemiesToBeSpawned];
		for (int i = 0; i < game.enemiesToBeSpawned; i++)
		{
			game.enemyDelay[i] = loader.readUnsignedByte(idx++);
			game.enemyRow[i] = (byte)loader.readUnsignedByte(idx++);
			game.path[i] = (byte)loader.readUnsignedByte(idx++);
			game.enemyId[i] = (byte)loader.readUnsignedByte(idx++);
			game.enemyType[i] = (byte)loader.readUnsignedByte(idx++);
			game.enemyHealth[i] = (byte)loader.readUnsignedByte(idx++);
			game.enemyFireRate[i] = (byte)loader.readUnsignedByte(idx++);
		}

		// The header stores the objective as a frame id. It is replaced by the index of the actor
		// whose frameId matches, with the last match winning, and kept unchanged if nothing
		// matches.
		int objectiveFrame = game.missionObjectiveType;
		for (int i = 0; i < game.enemyData.length; i++)
			if (game.enemyData[i].frameId == objectiveFrame)
				game.missionObjectiveType = i;

		// Counts the spawns of the objective type. This is why the remapping above has to come
		// first.
		game.missionTotal = 0;
		for (int i = 0; i < game.enemyType.length; i++)
			if (game.enemyType[i] == game.missionObjectiveType)
				game.missionTotal++;
		game.killCount = 0;
		game.hitCount = 0;

		game.projDelay = new int[game.projectilesToBeSpawned];
		game.projRow = new byte[game.projectilesToBeSpawned];
		game.projVel = new byte[game.projectilesToBeSpawned];
		game.projId = new byte[game.projectilesToBeSpawned];
		for (int i = 0; i < game.projectilesToBeSpawned; i++)
		{
			game.projDelay[i] = loader.readUnsignedByte(idx++);
			game.projRow[i] = (byte)loader.readUnsignedByte(idx++);
			game.projVel[i] = (byte)loader.readUnsignedByte(idx++);
			game.projId[i] = (byte)loader.readUnsignedByte(idx++);
		}
	}
}
