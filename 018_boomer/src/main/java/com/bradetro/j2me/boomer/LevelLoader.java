package com.bradetro.j2me.boomer;

import com.bradetro.j2me.io.DataReader;

public class LevelLoader
{
	BoomerCanvas game;

	LevelLoader(BoomerCanvas game)
	{
		this.game = game;
	}

	/**
	 * Fields are read strictly in file order, so any change in reading order or size shifts every
	 * later value.
	 */
	void loadLevels(String fileLocation)
	{
		DataReader loader = new DataReader(fileLocation);

		int idx = 0, size = 0;
		int tmpINT1, tmpINT2, tmpINT3;

		// Header: pending count, grid count, tile count, frame count, enemy type count, then five
		// sheet sizes.
		game.pendingCount = loader.readByte(idx++);
		tmpINT1 = loader.readByte(idx++);
		tmpINT2 = loader.readByte(idx++);
		tmpINT3 = loader.readByte(idx++);
		size = loader.readByte(idx++);

		// the five tile sheet sizes in the header are skipped, fixed counts are used
		game.reserveY = 48; idx++;
		game.reserveX = 6; idx++;
		game.reserveW = 21; idx++;
		game.reserveV = 18; idx++;
		game.reserveU = 15; idx++;

		game.enemyTypes = new Actor[size];
		for (int i = 0; i < size; i++)
			game.enemyTypes[i] = new Actor(i, game);
		for (int i = 0; i < size; i++) {
			int tmpInt = loader.readByte(idx++);
			// A non-zero value is offset by 7 (3 becomes 10). Zero stays 0.
			game.enemyTypes[i].shotFrame = (tmpInt > 0) ? (tmpInt + 7) : 0; }
		for (int i = 0; i < size; i++)
			game.enemyTypes[i].flags = loader.readByte(idx++);

		int[] sizes = new int[tmpINT1];
		for (int i = 0; i < tmpINT1; i++)
			sizes[i] = loader.readByte(idx++);

		game.tileFlags = new byte[tmpINT2];
		for (int i = 0; i < tmpINT2; i++)
			game.tileFlags[i] = (byte)loader.readByte(idx++);

		game.spareGrid = new int[tmpINT1][];
		for (int i = 0; i < tmpINT1; i++)
		{
			game.spareGrid[i] = new int[sizes[i]];
			for (int j = 0; j < sizes[i]; j++)
				game.spareGrid[i][j] = loader.readByte(idx++);
		}

		game.altGrid = new int[tmpINT1][];
		for (int i = 0; i < tmpINT1; i++)
		{
			game.altGrid[i] = new int[sizes[i]];
			for (int j = 0; j < sizes[i]; j++)
				game.altGrid[i][j] = loader.readByte(idx++);
		}

		game.enemyFrames = new int[tmpINT3];
		// readShort does not advance idx, so the loop steps it by 2.
		for (int i = 0; i < tmpINT3; i++, idx += 2)
			game.enemyFrames[i] = loader.readShort(idx);
		for (int i = 0; i < size; i++, idx += 2)
			game.enemyTypes[i].frameId = loader.readShort(idx);

		game.mapTiles = new int[tmpINT1][];
		for (int i = 0; i < tmpINT1; i++)
		{
			game.mapTiles[i] = new int[sizes[i]];
			for (int j = 0; j < sizes[i]; j++, idx += 2)
				game.mapTiles[i][j] = loader.readShort(idx);
		}

		game.levelData = new byte[tmpINT2];
		for (int i = 0; i < tmpINT2; i++)
			game.levelData[i] = (byte)loader.readByte(idx++);

		game.tileCollapse = new byte[tmpINT2];
		for (int i = 0; i < tmpINT2; i++)
			game.tileCollapse[i] = (byte)loader.readByte(idx++);

		// Each tile carries 66 bytes of pixel data.
		game.tilePixels = new byte[tmpINT2][66];
		for (int i = 0; i < tmpINT2; i++)
			for (int j = 0; j < 66; j++)
				game.tilePixels[i][j] = (byte)loader.readByte(idx++);

		// Five sheets with 22, 33, 66, 132 and 264 bytes per frame. With the fixed counts this is
		// 1056 + 198 + 1386 + 2376 + 3960 = 8976 bytes.
		game.tileGraphics = new byte[5][][];

		game.tileGraphics[0] = new byte[game.reserveY][22];
		for (int i = 0; i < game.reserveY + 0; i++)
			for (int j = 0; j < 22; j++)
				game.tileGraphics[0][i][j] = (byte)loader.readByte(idx++);

		game.tileGraphics[1] = new byte[game.reserveX][33];
		for (int i = 0; i < game.reserveX + 0; i++)
			for (int j = 0; j < 33; j++)
				game.tileGraphics[1][i][j] = (byte)loader.readByte(idx++);

		game.tileGraphics[2] = new byte[game.reserveW][66];
		for (int i = 0; i < game.reserveW + 0; i++)
			for (int j = 0; j < 66; j++)
				game.tileGraphics[2][i][j] = (byte)loader.readByte(idx++);

		game.tileGraphics[3] = new byte[game.reserveV][132];
		for (int i = 0; i < game.reserveV + 0; i++)
			for (int j = 0; j < 132; j++)
				game.tileGraphics[3][i][j] = (byte)loader.readByte(idx++);

		game.tileGraphics[4] = new byte[game.reserveU][264];
		for (int i = 0; i < game.reserveU + 0; i++)
			for (int j = 0; j < 264; j++)
				game.tileGraphics[4][i][j] = (byte)loader.readByte(idx++);
	}

	/**
	 * Needs loadLevels first, because briefingType is matched against enemyTypes.
	 */
	void loadWaves(String fileLocation)
	{
		DataReader loader = new DataReader(fileLocation);

		int idx = 0;

		game.mapWidth = loader.readByte(idx++);
		game.mapHeight = loader.readByte(idx++);
		// Stored in hundreds, so a byte of 12 gives 1200.
		game.timeLimit = 100 * loader.readByte(idx++);
		game.enemyQuota = loader.readByte(idx++);
		game.projectileQuota = loader.readByte(idx++);
		game.levelStartCount = loader.readByte(idx++);
		game.briefingType = loader.readByte(idx++);
		game.targetPercent = loader.readByte(idx++);

		game.tileMap = new byte[game.mapWidth][game.mapHeight];
		// y is the inner loop, so the file holds the map column by column.
		for (int x = 0; x < game.mapWidth; x++)
			for (int y = 0; y < game.mapHeight; y++)
				game.tileMap[x][y] = (byte)loader.readSignedByte(idx++);

		game.enemySpawnFrames = new int[game.enemyQuota];
		game.enemySpawnX = new byte[game.enemyQuota];
		game.enemyWeaponType = new byte[game.enemyQuota];
		game.enemyRole = new byte[game.enemyQuota];
		game.enemyTypeIndex = new byte[game.enemyQuota];
		game.enemyHealth = new byte[game.enemyQuota];
		game.enemyRate = new byte[game.enemyQuota];
		// Seven bytes per enemy entry, in this field order.
		for (int i = 0; i < game.enemyQuota; i++)
		{
			game.enemySpawnFrames[i] = loader.readByte(idx++);
			game.enemySpawnX[i] = (byte)loader.readByte(idx++);
			game.enemyWeaponType[i] = (byte)loader.readByte(idx++);
			game.enemyRole[i] = (byte)loader.readByte(idx++);
			game.enemyTypeIndex[i] = (byte)loader.readByte(idx++);
			game.enemyHealth[i] = (byte)loader.readByte(idx++);
			game.enemyRate[i] = (byte)loader.readByte(idx++);
		}

		// The file stores a frame id. It becomes the index of the matching enemy type, with the
		// last match winning, and stays unchanged if none match.
		for (int i = 0; i < game.enemyTypes.length; i++)
			if (game.enemyTypes[i].frameId == game.briefingType)
				game.briefingType = i;

		game.totalEnemies = 0;
		for (int i = 0; i < game.enemyTypeIndex.length; i++)
			if (game.enemyTypeIndex[i] == game.briefingType)
				game.totalEnemies++;
		game.killCount = 0;
		game.hitCount = 0;

		game.projectileSpawnFrames = new int[game.projectileQuota];
		game.projectileSpawnX = new byte[game.projectileQuota];
		game.projectileGrade = new byte[game.projectileQuota];
		game.projectileTypeIndex = new byte[game.projectileQuota];
		// Four bytes per projectile entry.
		for (int i = 0; i < game.projectileQuota; i++)
		{
			game.projectileSpawnFrames[i] = loader.readByte(idx++);
			game.projectileSpawnX[i] = (byte)loader.readByte(idx++);
			game.projectileGrade[i] = (byte)loader.readByte(idx++);
			game.projectileTypeIndex[i] = (byte)loader.readByte(idx++);
		}
	}
}
