/*
 * Parses the two binary level resources into GameScreen fields through a ResourceReader. Each read
 * uses an offset pos that moves on by the width just consumed: one for bytes and two for shorts.
 * loadSprites fills enemy types, movement patterns, shooter data and five banks of fixed-size
 * shapes, while loadMap fills the map grid and the wave and item tables. loadMap scans enemyTypes
 * to turn the boss id into an index, so loadSprites must run first. Both formats are plain
 * sequences whose counts sit in a short header, so any change to field order or width has to be
 * matched in the files.
 */
package com.bradetro.j2me.boomer;

import com.bradetro.j2me.io.ResourceReader;

/**
 * This is a helper class for GameScreen, which takes care of loading the
 * level sprite and map files.
 */
public class LevelLoader
{
    /**
     * The screen whose level fields both loaders overwrite.
     */
    GameScreen game;
    
    // Constructor
    LevelLoader(GameScreen gs)
    {
        game = gs;
    }
    
    // Load the map / sprites from the map / sprite files.
    void loadSprites(String fn)
    {
        ResourceReader ar;
        int pos = 0, enemypatterns, shooterpatterns, enemytypes, location;
        int[] enemypatternsizes;
        ar = new ResourceReader(fn);
        // Header values start at offset 1; the data blocks start at offset 11
        pos++; game.spriteSet = ar.readUnsignedByte(pos);
        pos++; enemypatterns = ar.readUnsignedByte(pos);
        pos++; shooterpatterns = ar.readUnsignedByte(pos);
        pos++; location = ar.readUnsignedByte(pos);
        pos++; enemytypes = ar.readUnsignedByte(pos);
        // These counts are fixed in code, not read from the file, so the file must hold 48, 6, 21,
        // 18 and 15 shapes of 6, 12, 24, 36 and 72 bytes: 2592 bytes in all.
        game.shapeCount6 = 48;
        game.shapeCount12 = 6;
        game.shapeCount24 = 21;
        game.shapeCount36 = 18;
        game.shapeCount72 = 15;
        // These six increments skip offsets 6 to 10 and leave pos at 11.
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        // Every Enemy is created before any of its fields is read, because the file stores each
        // field as a column across all types.
        game.enemyTypes = new Enemy[enemytypes];
        for (int i=0; i<enemytypes;i++)
            game.enemyTypes[i] = new Enemy(i, game);
        for (int i=0; i<enemytypes;i++)
        {
            int tmp = ar.readUnsignedByte(pos); pos++;
            // A stored energy of 0 stays 0, and any other value is raised by 7, so 5 becomes 12.
            game.enemyTypes[i].energy = ( (tmp > 0) ? (tmp + 7) : 0);
        }
        for (int i=0; i<enemytypes;i++)
        {
            game.enemyTypes[i].scoreValue = ar.readUnsignedByte(pos);pos++;
        }
        // The sizes are read once and reused for the X, Y and time arrays, so all three have the
        // same length for each pattern.
        enemypatternsizes = new int[enemypatterns];
        for (int i=0; i<enemypatterns;i++)
        {
            enemypatternsizes[i] =  ar.readUnsignedByte(pos);pos++;
        }
        game.shooterTypes = new byte[shooterpatterns];
        for (int i=0; i<shooterpatterns;i++)
        {
            game.shooterTypes[i] = (byte)ar.readUnsignedByte(pos);pos++;
        }
        game.patternX= new int[enemypatterns][];
        for (int i=0; i<enemypatterns;i++)
        {
            game.patternX[i] = new int[enemypatternsizes[i]];
            for (int j=0; j<enemypatternsizes[i]; j++)
            {
                game.patternX[i][j]= ar.readUnsignedByte(pos);pos++;
            }
        }
        game.patternY= new int[enemypatterns][];
        for (int i=0; i<enemypatterns;i++)
        {
            game.patternY[i] = new int[enemypatternsizes[i]];
            for (int j=0; j<enemypatternsizes[i]; j++)
            {
                game.patternY[i][j] = ar.readUnsignedByte(pos);pos++;
            }
        }
        // Location entries, enemy ids and pattern times are 16-bit values, so pos moves by 2 for
        // each.
        game.locations = new int[location];
        for (int i=0; i<location;i++)
        {
            game.locations[i] = ar.readUnsignedShort(pos);pos+=2;
        }
        for (int i=0; i<enemytypes;i++)
        {
            // loadMap matches the map's boss type against these ids.
            game.enemyTypes[i].id = ar.readUnsignedShort(pos);pos+=2;
        }
        game.patternTime= new int[enemypatterns][];
        for (int i=0; i<enemypatterns;i++)
        {
            game.patternTime[i] = new int[enemypatternsizes[i]];
            for (int j=0; j<enemypatternsizes[i]; j++)
            {
                game.patternTime[i][j] = ar.readUnsignedShort(pos);pos+=2;
            }
        }
        game.shooterX = new byte[shooterpatterns];
        for (int i=0; i<shooterpatterns;i++)
        {
            game.shooterX[i] = (byte)ar.readUnsignedByte(pos);pos++;
        }
        game.shooterY = new byte[shooterpatterns];
        for (int i=0; i<shooterpatterns;i++)
        {
            game.shooterY[i] = (byte)ar.readUnsignedByte(pos);pos++;
        }
        // Each shooter pattern owns a fixed 12-byte record.
        game.shooterData= new byte[shooterpatterns][12];
        for (int i=0; i<shooterpatterns;i++)
        {
            for (int j=0; j<12; j++)
            {
                game.shooterData[i][j] = (byte)ar.readUnsignedByte(pos);pos++;
            }
        }
        // Bank k holds shapes of 6, 12, 24, 36 or 72 bytes respectively.
        game.shapes= new byte[5][][];
        game.shapes[0] = new byte[game.shapeCount6][6];
        for (int i=0; i<game.shapeCount6; i++)
        {
            for (int j=0; j<6; j++)
            {
                game.shapes[0][i][j] = (byte)ar.readUnsignedByte(pos);pos++;
            }
        }
        game.shapes[1] = new byte[game.shapeCount12][12];
        for (int i=0; i<game.shapeCount12; i++)
        {
            for (int j=0; j<12; j++)
            {
                game.shapes[1][i][j] = (byte)ar.readUnsignedByte(pos);pos++;
            }
        }
        game.shapes[2] = new byte[game.shapeCount24][24];
        for (int i=0; i<game.shapeCount24; i++)
        {
            for (int j=0; j<24; j++)
            {
                game.shapes[2][i][j] = (byte)ar.readUnsignedByte(pos);pos++;
            }
        }
        game.shapes[3] = new byte[game.shapeCount36][36];
        for (int i=0; i<game.shapeCount36; i++)
        {
            for (int j=0; j<36; j++)
            {
                game.shapes[3][i][j] = (byte)ar.readUnsignedByte(pos);pos++;
            }
        }
        game.shapes[4] = new byte[game.shapeCount72][72];
        for (int i=0; i<game.shapeCount72; i++)
        {
            for (int j=0; j<72; j++)
            {
                game.shapes[4][i][j] = (byte)ar.readUnsignedByte(pos);pos++;
            }
        }
   }
   
   /**
    * Reads eight header bytes from offset 1 and then the map column by column, width outer and
    * height inner. After the map come seven bytes per wave and then four bytes per item.
    */
   void loadMap(String fn)
   {
        int pos = 0;
        ResourceReader ar;
        ar = new ResourceReader(fn);
        // Header values start at offset 1; the map data starts at offset 9
        pos++;game.mapWidth = ar.readUnsignedByte(pos);
        pos++;game.mapHeight = ar.readUnsignedByte(pos);
        // The length is stored in hundreds, so a header byte of 12 gives 1200.
        pos++;game.levelLength = ar.readUnsignedByte(pos)*100;
        pos++;game.waveCount = ar.readUnsignedByte(pos);
        pos++;game.itemCount = ar.readUnsignedByte(pos);
        pos++;game.startLane = ar.readUnsignedByte(pos);
        pos++;game.bossType = ar.readUnsignedByte(pos);
        pos++;game.levelSetting = ar.readUnsignedByte(pos);
        pos++;
        game.map = new byte[game.mapWidth][game.mapHeight];
        for (int i=0; i<game.mapWidth; i++)
            for (int j=0; j<game.mapHeight; j++)
            {
                // readByte keeps map cells signed, unlike the unsigned reads elsewhere.
                game.map[i][j] = (byte)ar.readByte(pos);pos++;
            }
        game.wavePosition = new int[game.waveCount];
        game.waveY = new byte[game.waveCount];
        game.waveSize = new byte[game.waveCount];
        game.wavePattern = new byte[game.waveCount];
        game.waveEnemy = new byte[game.waveCount];
        game.waveShooter = new byte[game.waveCount];
        game.waveFlags = new byte[game.waveCount];
        for (int i=0; i<game.waveCount; i++)
        {
            game.wavePosition[i] = ar.readUnsignedByte(pos);pos++;
            game.waveY[i] = (byte)ar.readUnsignedByte(pos);pos++;
            game.waveSize[i] = (byte)ar.readUnsignedByte(pos);pos++;
            game.wavePattern[i] = (byte)ar.readUnsignedByte(pos);pos++;
            game.waveEnemy[i] = (byte)ar.readUnsignedByte(pos);pos++;
            game.waveShooter[i] = (byte)ar.readUnsignedByte(pos);pos++;
            game.waveFlags[i] = (byte)ar.readUnsignedByte(pos);pos++;
        }
        // The header stores an enemy id. This loop replaces it with the matching index into
        // enemyTypes, taking the last match if ids repeat; with no match, bossType keeps the raw
        // id.
        int bossId = game.bossType;
        for (int i=0; i<game.enemyTypes.length; i++)
        {
            if (game.enemyTypes[i].id == bossId)
            {
                game.bossType = i;
            }
        }
        // Counting runs after that conversion, so waveEnemy indices are compared with the boss
        // index.
        game.bossWaveCount = 0;
        for (int i=0; i<game.waveEnemy.length; i++)
            if (game.waveEnemy[i] == game.bossType)
                game.bossWaveCount++;
        // The wave and item counters are reset so that the loaded level starts at its first
        // entries.
        game.nextWave=0;
        game.nextItem=0;
        game.itemPosition = new int[game.itemCount];
        game.itemY = new byte[game.itemCount];
        game.itemType = new byte[game.itemCount];
        game.itemValue = new byte[game.itemCount];
        for (int i=0; i<game.itemCount; i++)
        {
            game.itemPosition[i] = ar.readUnsignedByte(pos);pos++;
            game.itemY[i] = (byte)ar.readUnsignedByte(pos);pos++;
            game.itemType[i] = (byte)ar.readUnsignedByte(pos);pos++;
            game.itemValue[i] = (byte)ar.readUnsignedByte(pos);pos++;
        }
    }
}
