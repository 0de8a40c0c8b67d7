package com.bradetro.j2me.boomer;

import com.bradetro.j2me.graphics.TiledImage;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas holding all game state. Each tick runs spawns, movement, effects, scrolling
 * and collisions, then draws. Play coordinates span 384 by 240 units and are drawn at 11/24 and
 * 11/16 scale.
 */
public class BoomerCanvas extends FullCanvas {
		
	long startTime = System.currentTimeMillis();
	char[] hudChars = new char[2];
	char[] charBuffer = new char[3];
	
	// Game flow states
	static final int SPLASH = 0;
	static final int BRIEFING = 1;
	static final int RESULTS = 2;
	static final int SCROLL = 3;
	static final int GAMING = 4;
	static final int GAMEOVER = 5;
	static final int GAMEOVER_EXIT = 6;
	
	Random random;
	
	// Tracking
	int state;
	int stateTimer;
	
	int frameCounter;
	
	int mapWidth, mapHeight;	// Level Dimensions
	
	// Key States
	boolean[] keysDown;
	
	// Images
	TiledImage splashImage;
	int splashStage;
	TiledImage[] tileSheets;
	TiledImage tileSheet;
	
	// Level state
	byte tiles[][];									//Level Tile Map
	/**
	 * Indexed by sheet and frame. Frame ids keep the sheet in bits 7 and up and the frame in the
	 * low 7 bits.
	 */
	byte[][][] tileGraphics;						// Sprite collision masks [sheet][frame]
	int[] enemyFrames;
	int offset;		//Screen Pixel Offset
	boolean scrolling, levelDone;
	int offsetTiles;
	byte collideTiles[];							// Health of damaged tiles
	byte[] tileX, tileY;							// Positions of damaged tiles
	int enemyCount, enemiesToBeSpawned;
	int flashTimer, projCursor;
	int enemyDestroyCount, enemiesHit;
	int[] enemyDelay;
	byte[] enemyType, enemyRow, path, enemyId, enemyHealth, enemyFireRate;
	int projectilesToBeSpawned;
	int[] projDelay;
	byte [] projRow, projId, projVel;
	byte [][] tiles2;							// Collision mask per tile id
	/**
	 * Bits: 1 solid, 4 breakable, 8, 16 and 32 break effects; the top two bits pick the health
	 * class.
	 */
	byte[] collideMod;							// Tile flags
	byte[] flashTiles;
	int[][] bombFrames;
	int[][] reserveD;
	int[][] reserveC;
	int frames11x11;
	byte[] collapseId;							// Collapsed Tile Ids
	
	int frames44x22;
	int frames22x22;
	int frames44x44;
	int frames22x11;
	int reserveP;
	int pendingCount;
	int[][] spareGrid, altGrid;
	int levelStartCount;
	int killCount, hitCount;
	
	int respawnTimer;
	int gameOverTimer;
	int continues;
	
	// Briefings and Completion reports
	char[][] briefing;
	char[][] completionBonus;
	char[][] completionAlert;
	Font font;
	int missionObjectiveType;
	int missionCompleteBonus;
	int missionTotal;
	int requiredPercent;
	int alienBonus;
	int percentScore;
	/**
	 * Bits 0 and 1 pick the results page, 0x04 fading out, 0x08 fading in, 0x10 advance, 0x20
	 * counting the bonus.
	 */
	int missionFlags;
	boolean levelLoaded;
	int level;
	int loadedLevel;
	int spawnWavesDelay;
		
	// Actor Data
    PlayerShip player;
	Actor[] enemies;
    Actor[] enemyData;
    Projectile[] projectiles;
    AttackWaves enemyMover;
    BoomerMidlet midlet;
    FrameSequence effect;
    Ticker Ticker;
    
    // Sound clip references
    Sound homingSound;
    Sound swarmSound;
    Sound wallSound;
    Sound beamSound;
    Sound powerUpSound;

    // Sounds and Vibration
	boolean vibrating;
	int vibPhase;
	int vibTimer;
	
	// Score and state
	int score;
	int weaponType;
	int lives;

	int spawnWavesFrame;
	int spawnStepScroll;
	int screenHeight, screenWidth;

	// dirty flags
	byte dirtyFlags;
	
	// Synchronizing methods
	boolean busy;
	int scrollY;
	boolean missionComplete;

	int fade;
	boolean loopStopped;
    
	BoomerCanvas(BoomerMidlet midlet) {
		this.midlet = midlet;
		screenHeight = getHeight();
		screenWidth = getWidth();
				
		random = new Random();
		// Slots: 0 up, 1 down, 2 right, 3 left, 4 and 5 other keys.
		keysDown = new boolean[6];
		
		// Set keys to unpressed state
		int i=0;
		while (i<6) {
			keysDown[i] = false; 
			i++;
		}

		loadSplash();
		
		repaint();
	}
	
	/**
	 * Load the first events, beginning with the splash screen
	 */
	public void loadSplash() {
		// Load splash graphic
		try {
			splashImage = new TiledImage(Image.createImage("/res/Splash.png"), 1, 2, false);
		} catch (Exception e) {
		}

		// Play theme
		if (midlet.soundOn)
		{
			Sound themeTune = loadSound("/res/themeTune.ott");
			themeTune.play(1);
		}
	}
	
	/**
	 * Loads all level imagery parts and assets
	 */
	public void loadAssets() {
		LevelLoader loader = new LevelLoader(this);
		loader.loadLevels("/res/Level09.bgd");
		
		// Load imagery
		try {
			tileSheet = new TiledImage(Image.createImage("/res/all_tiles.png"), 8, 9, true);
			tileSheets = new TiledImage[5];
			
			tileSheets[0] = new TiledImage(Image.createImage("/res/11x11_hor.png"), 6, 8, true);
			tileSheets[1] = new TiledImage(Image.createImage("/res/22x11_hor.png"), 2, 3, true);
			tileSheets[2] = new TiledImage(Image.createImage("/res/22x22_hor.png"), 7, 3, true);
			tileSheets[3] = new TiledImage(Image.createImage("/res/44x22_hor.png"), 3, 6, true);
			tileSheets[4] = new TiledImage(Image.createImage("/res/44x44_hor.png"), 5, 3, true);
		} catch (Exception e) {
		}
		
		homingSound = loadSound("/res/homingMissiles.ott");
		swarmSound = loadSound("/res/swarmingMissiles.ott");
		wallSound = loadSound("/res/energyWall.ott");
		beamSound = loadSound("/res/energyBeam.ott");
		powerUpSound = loadSound("/res/powerUp.ott");
	}
	
	/**
	 * Resets the game state and all variables
	 */
	public void resetState() {
		score = 0;
		lives = 3;
		weaponType = 0;
		continues = 3;
		level = 1;
		// Only a failed objective clears this flag again.
		missionComplete = true;
		player = null;
		enemies = null;
		projectiles = null;
		effect = null;
		// BRIEFING with stateTimer 0 makes the next tick lay out the first briefing.
		state = BRIEFING;
		stateTimer = 0;
	}
	
	/**
	 * Loads the wave data of a level
	 * @param num
	 */
	public void loadLevel(int num) {
		LevelLoader loader = new LevelLoader(this);
		String name = "/res/Level0" + num + ".lgd";
		spawnWavesDelay = 0;
		enemyCount = 0;
		projCursor = 0;
		enemyDestroyCount = 0;
		enemiesHit = 0;
		loader.loadWaves(name);
		this.loadedLevel = num;
	}

	/**
	 * Loads the startup info needed for the game level and resets the actor engine
	 * @param num
	 */
	public void startLevel(int num) {
		// Check if level loaded by mission briefing
		if (levelLoaded) {
			// The flag is consumed here, so a later start without a briefing loads the waves
			// itself.
			levelLoaded = false;
		} else {
			loadLevel(num);
		}

		// Init current level
		if (enemies == null) {
			enemies = new Actor[8];
		}
		// Actor and projectile pools are allocated once and reused. Clearing flagsExtra and type
		// frees every slot without new allocations.
		for (int i=0; i<enemies.length; i++) {
			if (enemies[i] == null) {
				enemies[i] = new Actor(i, this);
			} else {
				enemies[i].flagsExtra = 0;
			}
		}

		// Init projectiles
		if (projectiles == null) {
			projectiles = new Projectile[15];
		}
		for (int i=0; i<projectiles.length; i++) {
			if (projectiles[i] == null) {
				projectiles[i] = new Projectile(this);
			} else {
				projectiles[i].state = 0;
			}
		}
		
		// Create player
		if (player == null) {
			player = new PlayerShip(this, 0x180, 0, 0);
		 } else {
			 player.reset();
			 // Clearing bit 0x10 lets collision checks run again; tick skips them while 0x10 or
			 // 0x40 is set.
			 player.flags &= ~0x10;
		 }
		 
		 // Reset enemy mover
		 if (enemyMover == null) {
			 enemyMover = new AttackWaves(this);
		 }
		 
		 effect = null;
		 
		// Reset breakable tiles
		if (collideTiles != null) {
			// Five damage slots track breakable tiles. On a restart they are zeroed instead of
			// reallocated.
			for (int i=0; i<collideTiles.length; i++) {
			    collideTiles[i] = 0;
				tileX[i] = 0;
				tileY[i] = 0;
			}
		} else {
		    collideTiles = new byte[5];
			tileX = new byte[5];
			tileY = new byte[5];
		}
		
        for (int i = 0; i < 6; i++) {
            this.keysDown[i] = false;
        }
        	
        scrolling = true;
        levelDone = false;

        spawnWavesFrame = 16;
        spawnStepScroll = 0;
        offset = 0;
        offsetTiles = 0;

        flashTimer = 0;
        stateTimer = 0;
        respawnTimer = 0;
         
        // 0x1e sets all four HUD dirty bits: 0x10 background, 0x02 lives, 0x04 weapon, 0x08 score.
        // The whole HUD is redrawn on the first frame.
        dirtyFlags |= 0x1e;

		// state becomes GAMING last, after every pool and counter above is ready.
		busy = false;
		state = GAMING;
	}
	
	/**
	 * Replaces the game timer with a new one
	 */
	public void restartTimer() {
		// The old Ticker is stopped first so two game loops never run at once.
		if (Ticker != null)
		{
			Ticker.stop();
			Ticker = null;
		}
		
		Ticker = new Ticker(this);
		loopStopped = false;
	}
	
	/**
	 * Game loop method called per frame containing game logic
	 */
	public void tick() {
		// Update lights
		if ((frameCounter++ & 127) == 0) {
			// Every 128 ticks the backlight is set again.
			DeviceControl.setLights(0, 100);
		}

		// Check for splash state
		if (state == SPLASH) {
			stateTimer++;
			// The first splash frame shows for 51 ticks and the second for 2 more. A key press
			// sets stateTimer to 50 to move on at the next tick.
			if ((stateTimer > 50 && splashStage == 0) || (stateTimer > 1 && splashStage == 1)) {
				stateTimer = 0;
				repaint();
				splashStage++;
				if (splashStage == 2) {
					// End splash sequence
					stopTimer();
					
					// Load game assets
					splashImage = null;
					this.loadAssets();
					
					// The loop was stopped above and stays stopped until restartTimer creates a
					// new Ticker.
					midlet.showMainMenu();
				}
			}
		}
		
		if (state == BRIEFING || state == RESULTS || state == SCROLL) {
			updateMission();
		}

		if (state == GAMEOVER) {
			// gameOverTimer starts at 59, so the screen redraws every 10 ticks as the continue
			// countdown goes from 5 to 0. onGameOver runs when it reaches 0.
			if (gameOverTimer % 10 == 0) {
				repaint();
			}
			if (gameOverTimer == 0) {
				midlet.onGameOver();
			}
			gameOverTimer--;
		}

		// Is InGame?
		if (state == GAMING) {
			updateSpawns();
			updateEnemies();
			updateProjectiles();
			updateEffects();
			updateScroll();
			
			// Bits 0x10 and 0x40 of player.flags suspend all collision checks. destroyEnemy sets 0x40
			// when a multi-part target dies.
			if ((player.flags & 0x50) == 0) {
				checkCollisions();
			}

			// Respawn player
			if (respawnTimer > 0) {
				respawnTimer--;
				if (respawnTimer == 0) {
					checkRespawn(); // Can result in game over
				}
			}
			
			if ((state == GAMING) || (state == GAMEOVER)) {
				repaint();
			}
			
			// The game-over tune plays only on the tick checkRespawn switches to GAMEOVER, since
			// this block is skipped from the next tick on.
			if (state == GAMEOVER && midlet.soundOn) {
				Sound gameOverTune = loadSound("/res/gameOver.ott");
				gameOverTune.play(1);
			}
			
			// Load the next level
			if (levelDone) {
				// Finishing a level here goes straight to the next one without briefing or
				// results.
				levelDone = false;
				level++;
				startLevel(level);
			}
		}
		
		// Task vibration
		if (vibrating) {
			// loseLife arms this with vibPhase 0 and vibTimer 1. The next tick starts a 300 ms pulse, and
			// three ticks later vibration ends.
			vibTimer--;
			if (vibTimer == 0) {
				try {
					switch (vibPhase) {
					case 0:
						vibPhase = 1;
						vibTimer = 3;
						DeviceControl.startVibra(50, 300);
						break;
					case 1:
						vibrating = false;
						break;
					}
				} catch (Exception e) {
					// Vibration not supported!
					vibrating = false;
					// The option is turned off so later events do not try to vibrate again.
					midlet.vibrationOn = false;
				}
			}
		}
		
		// Update the screen
		serviceRepaints();
	}
	
	/**
	 * Stops the game timing thread which suspends the game
	 */
	synchronized void stopTimer() {
		// Calling it with no Ticker does nothing, so the splash, pause and halt paths may all call
		// it.
		if (Ticker == null)
		{
			return;
		}
		
		Ticker.stop();
		Ticker = null;
		loopStopped = true;
	}
		
	/**
	 * Stops the game loop
	 */
	void haltGame() {
		stopTimer();
	}
		
	/**
	 * Handles the briefing, results and ending screens: texts, fades and bonus count
	 */
	public void updateMission() {
		String missionData;
		
		// busy stops keyPressed from calling advanceMission while this method is part-way through.
		busy = true;
		// stateTimer 0 marks the first tick of a screen: the text is laid out and a fade in
		// begins.
		if (stateTimer == 0) {
			// State specific initialization
			fade = 0;
			missionFlags |= 0x08; // Fade in
			missionFlags &= ~0x04; // Fade out
			if (state == BRIEFING) {
				
				setMessageLines("Mission Objective", 1);
				switch (level) {
				case 1:
					missionData = "1. Alien Attack! Scramble to defend Space Station Alpha!";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 50% of the alien missiles.";
					setMessageLines(missionData, 3);
					break;
				case 2:
					missionData = "2. Investigate a weak signal coming from a mysterious moon.";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 100% of the cloak generators.";
					setMessageLines(missionData, 3);
					break;
				case 3:
					missionData = "3. Enter the moon\u2019s caverns to destroy the alien manufacturing base!";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 66% of the factories.";
					setMessageLines(missionData, 3);
					break;
				case 4:
					missionData = "4. Move on to the neighbouring moon to investigate a massive power surge!";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 66% of the worker drones.";
					setMessageLines(missionData, 3);
					break;
				case 5:
					missionData = "5. Pass through the alien wormhole inside the moon and destroy it from the other side!";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 83% of the power generators.";
					setMessageLines(missionData, 3);
					break;
				case 6:
					missionData = "6. Enter the atmosphere of a nearby gas planet to refuel the Nova.";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 87% of the fuel tankers.";
					setMessageLines(missionData, 3);
					break;
				case 7:
					missionData = "7. Assault the alien home planet and sabotage their wormhole generators!";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 100% of the wormhole generator arrays.";
					setMessageLines(missionData, 3);
					break;
				case 8:
					missionData = "8. Make your escape through the last of the collapsing wormholes!";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 100% of the research ships.";
					setMessageLines(missionData, 3);
					break;
				case 9:
					missionData = "9. An alien fleet has survived and attacked your planet! Destroy it!";
					setMessageLines(missionData, 2);
					missionData = "Objective: Destroy 100% of the alien Motherships.";
					setMessageLines(missionData, 3);
					break;
				}

				// Load level according to briefing
				if (loadedLevel != level) {
					// Waves load during the briefing, and levelLoaded tells startLevel not to load
					// them again.
					loadLevel(level);
					levelLoaded = true;
				}
				
			} if (state == RESULTS) {
				missionData = "Mission Results";
				setMessageLines(missionData, 1);
				missionData = "Mission Objective";
				setMessageLines(missionData, 2);
				// The low two bits of missionFlags pick the results page: 0 enemy bonus, 1 perfect
				// bonus, 2 level bonus, 3 objective completion.
				int notice = missionFlags & 0x03;
				switch (notice) {
				case 0: // Enemy bonus
					// 20 points per destroyed enemy, e.g. 37 kills give 740.
					alienBonus = enemyDestroyCount * 20;
					break;
				case 1: // Perfect bonus
					alienBonus = 5000;
					break;
				case 2: // Level Bonus
					alienBonus = missionCompleteBonus;
					break;
				case 3: // Completion bonus
			        if (missionTotal == 0) {
			            percentScore = 0;
			        } else {
			            // Integer division rounds down, so 5 hits of 6 gives 83, which exactly
			            // meets an 83 percent requirement and earns 830. Missing the requirement
			            // clears missionComplete and the bonus.
			            percentScore = ((enemiesHit * 100) / missionTotal);
			        }
					alienBonus = percentScore * 10;
					if (percentScore < requiredPercent)
					{
						missionComplete = false;
						alienBonus = 0;
					}
					break;
				}
				
			} if (state == SCROLL) {
				scrollY = 0;
				
				if (missionComplete) {
					missionData = "You have completed your mission! But your homeworld has one last task for you\u2026";
					setMessageLines(missionData, 1);
				} else {
					missionData = "You survived your mission! Next time, try to complete all your objectives for a special reward.";
					setMessageLines(missionData, 1);
				}
			}
		}
		
		// Fade out screen
		if ((missionFlags & 0x04) != 0 && fade > 0) {
			// Fades move 17 per tick, so 0 to 255 takes 15 ticks. A finished fade out raises 0x10
			// so the next screen follows.
			fade -= 17;
			if (fade <= 0)
			{
				missionFlags &= ~0x04; // Fade out
				missionFlags |= 0x10; // Advance to next event
			}	
		}
		
		// Fade in screen
		if ((missionFlags & 0x08) != 0 && fade < 255) {
			fade += 17;
			if (fade >= 255)
			{
				missionFlags &= ~0x08; // Fade in
				if (state == RESULTS)
				{
					// Start counting the bonus
					missionFlags |= 0x20;
				}
			}	
		}
		
		stateTimer++;
		
		// The end text stays 75 ticks before fading out.
		if (state == SCROLL && stateTimer >= 75) {
			missionFlags |= 0x04; // Fade out
		}
		
		// Apply completion bonus
		if ((missionFlags & 0x20) != 0) {
			// The bonus moves into the score 50 points per tick, so 740 takes 15 ticks. When it
			// runs out the screen fades out.
			if (alienBonus < 50) {
				score += alienBonus;
				alienBonus = 0;
			} else {
				score += 50;
				alienBonus -= 50;
			}
			if (alienBonus <= 0) {
				missionFlags &= ~0x20; // Bonus counted
				missionFlags |= 0x04;  // Fade out
			}
		}
		
		// If fadeout complete trigger event
		if ((missionFlags & 0x10) != 0) {
			// A finished fade out advances the flow instead of drawing this tick.
			advanceMission();
		} else {
			repaint();
		}
		
		busy = false;
	}
	
	/**
	 * Called when event completes and flow control procedes onto next event
	 */
	public void advanceMission() {
		// Reset mission result flags
		missionFlags &= ~0x3c;
		// The 0x3c mask clears the fade, advance and counting bits, while page bits 0x03 survive
		// to choose the next results page. The text arrays are dropped until the next screen lays
		// out its own.
		stateTimer = 0;
		
		briefing = null;
		completionBonus = null;
		completionAlert = null;
		int notice;
		
		if (state == BRIEFING) {
			// Start level
			stateTimer=-1;
			startLevel(level);
		} else if (state == RESULTS) {
			// A bonus still being counted is added in full, so skipping a page with a key loses no
			// points.
			score += alienBonus;
			notice = missionFlags & 0x03;
			switch (notice) {
			case 0:
				// Switch to perfect bonus
				missionFlags &= ~0x03;
				// Only a run with every spawned enemy destroyed shows the perfect bonus page;
				// otherwise page 1 is skipped.
				if (enemyDestroyCount == enemiesToBeSpawned) {
					missionFlags |= 0x01;
				} else {
					missionFlags |= 0x02;
				}
				break;
			case 1:
				// Switch to level bonus
				missionFlags &= ~0x03;
				missionFlags |= 0x02;
				break;
			case 2:
				// Switch to completion bonus
				missionFlags &= ~0x03;
				missionFlags |= 0x03;
				break;
			case 3:
				// Show briefing of next level, goto scrolling!
				missionFlags &= ~0x03;
				// After level 8 the end text comes before level 9. After level 9 the game ends.
				if (level == 8) {
					state = SCROLL;
				} else if (level > 8) {
					midlet.onGameOver();
					return;
				} else {
					level++;
					state = BRIEFING;
				}
				break;
			}
			fade = 0;
		} else if (state == SCROLL) {
			// If missionOk
			if (missionComplete) {
				// missionComplete starts true in resetState and any failed objective clears it, so
				// level 9 is reached only with every earlier objective met.
				missionComplete = false;

				level++;
				state = BRIEFING;
			} else {
				midlet.onGameOver();
				return;
			}
		}
	}

	/**
	 * Scrolls the map and advances the tile flash timer
	 */
	public void updateScroll() {
		int i = 0;
		
		// Move map
		if (scrolling) {
			// At six units per tick one 96-unit column passes every 16 ticks. offset stays between
			// -90 and 0, and offsetTiles wraps to 0 at mapWidth so the map loops.
			offset -= 6;
			
			// If tile complete, move forward
			if (offset <= -96)
			{
				offsetTiles++;
				offset += 96;
				if ((offsetTiles) >= mapWidth) {
					offsetTiles = 0;
				}
			}
		}
		
		if ((collideMod != null) && (flashTiles != null)) {
			flashTimer++;
		}
		
		// After the first cycle flashTimer runs through 1 to 20.
		if (flashTimer > 20) {
			flashTimer -= 20;
		}
	}
	
	/**
	 * Spawns the enemies and map objects due at the current scroll position
	 */
	public void updateSpawns() {
		// Move map
		boolean scrolledTile = false;

		if (scrolling) {
			// The spawn clock advances every 24 units of scroll, four times per 96-unit tile
			// column, and spawns are checked only on those steps.
			spawnStepScroll += 6;
			if (spawnStepScroll >= 24) {
				spawnWavesFrame++;
	            scrolledTile = true;
				spawnStepScroll -= 24;
			}
		}
		
		if (scrolledTile) {
		// Check if we need to spawn enemy waves
		int i = enemyCount;
		// Entries are walked from enemyCount, and the walk stops at the first entry still in the
		// future, so wave data must be sorted by delay. An entry due exactly at spawnWavesFrame +
		// 1 is spawned and its delay cleared.
		if (i < enemiesToBeSpawned) {
			do {
				if (enemyDelay[i] > (spawnWavesFrame + 1)) {
					break;
				}
				
				if (enemyDelay[i] == (spawnWavesFrame + 1)) {
					spawnEnemy(i);
					// enemyCount keeps the last spawned entry, so the next step resumes the walk
					// there instead of at zero.
					enemyCount = i;
					enemyDelay[i] = 0;
				}
				i++;
			} while (i < enemiesToBeSpawned);
		}
		
		// Map objects use the same scheme, with projCursor as their cursor and projDelay as their
		// due steps.
		i = projCursor;
		if (i < projectilesToBeSpawned) {
			do {
				if (projDelay[i] > (spawnWavesFrame + 1)) {
					break;
				}
				if (projDelay[i] == (spawnWavesFrame + 1)) {
					spawnEnemyFromMap(i);
					projCursor = i;
					projDelay[i] = 0;
				}
				i++;
			} while (i < projectilesToBeSpawned);
		}
		}
	}
	
	/**
	 * Puts a projectile into the first free slot
	 */
	public void spawnProjectile(int posX, int posY, int velX, int velY, int accelX, int accelY, int kind, int frame, boolean playerShot) {
		int bestSlot = -1;
		
		// Find Slot
		int i = projectiles.length - 1;
		// The search runs from the last slot down. When all 15 slots are busy, the shot is
		// silently dropped.
		while (i>=0) {		
			if (projectiles[i].state == 0) {
				bestSlot = i;
				break;
			}
			i--;
		}
		
		if (bestSlot != -1) {
			projectiles[bestSlot].setup(posX, posY, velX, velY, accelX, accelY, kind, frame, playerShot);
		}
	}
	
	/**
	 * Moves projectiles and frees those that left the play area
	 */
	public void updateProjectiles() {
		int i = projectiles.length - 1;
		while (i >= 0) {
			if (projectiles[i].state != 0) {
				projectiles[i].update();
				// Shots are freed once their whole box has left the 384 by 240 play area, since
				// the lower bounds subtract width and height.
				if ((projectiles[i].posX < 0 - projectiles[i].width) 
						|| (projectiles[i].posX > 384) 
						|| (projectiles[i].posY < 0 - projectiles[i].height) 
						|| (projectiles[i].posY > 240)) {
					projectiles[i].state = 0;
				}
			}
			i--;
		}
	}

	/**
	 * Spawns enemy wave entry slotId
	 * @param slotId
	 */
	public void spawnEnemy(int slotId) {
		int bestDistance = 0;
		int bestSlot = -1;
		
		int i = enemies.length - 1;
		// Find Slot
		while (i >= 0) {
			if (enemies[i].flagsExtra == 0) {
				bestSlot = i;
				break;
			}
			i--;
		}
		
		if (bestSlot != -1) {
			enemies[bestSlot].copyFrom(enemyData[enemyType[slotId]]);
			// 408 lies past the right edge of the 384-unit play area, so enemies enter from off
			// screen.
			enemies[bestSlot].posX = 408 - spawnStepScroll;
			// Rows are 16 play units high, so wave row 3 starts at y 48.
			enemies[bestSlot].posY = (enemyRow[slotId] * 16) - 0;
			enemies[bestSlot].yOffset = enemies[bestSlot].posY;
			// Set flight speed
			switch (path[slotId]) 
			{
			// Path values 0 to 3 set speeds in steps of 3 across and 2 down. Any other value keeps
			// the speeds copied from the template.
			case 0:
				enemies[bestSlot].hSpeed = 3;
				enemies[bestSlot].vSpeed = 2;
				break;
			case 1:
				enemies[bestSlot].hSpeed = 6;
				enemies[bestSlot].vSpeed = 4;
				break;
			case 2:
				enemies[bestSlot].hSpeed = 9;
				enemies[bestSlot].vSpeed = 6;
				break;
			case 3:
				enemies[bestSlot].hSpeed = 12;
				enemies[bestSlot].vSpeed = 8;
				break;
			}
			
			enemies[bestSlot].type = enemyId[slotId];
			// flagsExtra doubles as hit points. 0 marks the slot as free, which every slot search
			// and update loop relies on.
			enemies[bestSlot].flagsExtra = enemyHealth[slotId];
			enemies[bestSlot].fireRate = enemyFireRate[slotId];
			// Sheet frame sizes are in pixels. Scaling by 16/11 and 24/11 gives play units, so a
			// 22 by 11 frame becomes a 48 by 16 box.
			enemies[bestSlot].height = (tileSheets[enemies[bestSlot].frameId >> 7].tileHeight * 16) / 11;
			enemies[bestSlot].width = (tileSheets[enemies[bestSlot].frameId >> 7].tileWidth * 24) / 11;
			
			// A fireRate of 0 means the enemy never fires and avoids the division. Otherwise the
			// first shot comes after a random delay below 100 / fireRate ticks, e.g. 0 to 24 for
			// fireRate 4.
			if (enemies[bestSlot].fireRate == 0) {
				enemies[bestSlot].fireTimer = -1;
			} else {
				enemies[bestSlot].fireTimer = Math.abs(random.nextInt()) % (100/enemies[bestSlot].fireRate);
			}
			enemies[bestSlot].state = 0;
			enemies[bestSlot].multiPart = false;
			
			// Types 19, 21 and 23 are multi-part targets. multiPart restricts hits to their exposed
			// section, and their destruction sets player.flags bit 0x40.
			if ((enemies[bestSlot].type == 19) 
					|| (enemies[bestSlot].type == 21) 
					|| (enemies[bestSlot].type == 23)) {
				enemies[bestSlot].state = 0;
				enemies[bestSlot].multiPart = true;
				if (level == 9) {
					enemies[bestSlot].shotFrame = 47;
				}
			}
		}
	}

	/**
	 * Spawns map object entry slotId as a power-up carrier
	 * @param slotId
	 */
	public void spawnEnemyFromMap(int slotId) {
		int bestDistance = 0;
		int bestSlot = -1;
		
		int i = enemies.length - 1;
		// Find Slot
		while (i >= 0) {
			if (enemies[i].flagsExtra == 0) {
				bestSlot = i;
				break;
			}
			i--;
		}
		
		if (bestSlot != -1) {
			enemies[bestSlot].id = projId[slotId];
			enemies[bestSlot].frameId = enemyFrames[enemies[bestSlot].id];
			enemies[bestSlot].posX = 408 - spawnStepScroll;
			enemies[bestSlot].posY = (projRow[slotId] * 16) - 0;
			enemies[bestSlot].yOffset = enemies[bestSlot].posY;
			// Set flight speed
			switch (projVel[slotId]) 
			{
			case 0:
				enemies[bestSlot].hSpeed = 3;
				enemies[bestSlot].vSpeed = 2;
				break;
			case 1:
				enemies[bestSlot].hSpeed = 6;
				enemies[bestSlot].vSpeed = 4;
				break;
			case 2:
				enemies[bestSlot].hSpeed = 9;
				enemies[bestSlot].vSpeed = 6;
				break;
			case 3:
				enemies[bestSlot].hSpeed = 12;
				enemies[bestSlot].vSpeed = 8;
				break;
			}
			
			enemies[bestSlot].type = 6;
			// Map objects are power-up carriers. 999 hit points keep them on screen under fire,
			// and flags bit 4 makes touching them collect the power-up.
			enemies[bestSlot].flagsExtra = 999;
			enemies[bestSlot].fireRate = 0;
			enemies[bestSlot].fireTimer = -1;
			enemies[bestSlot].height = (tileSheets[enemies[bestSlot].frameId >> 7].tileHeight * 16) / 11;
			enemies[bestSlot].width = (tileSheets[enemies[bestSlot].frameId >> 7].tileWidth * 24) / 11;
			enemies[bestSlot].flags = 4;
		}
	}
	
	/**
	 * Moves the player and enemies, freeing enemies that left the screen
	 */
	public void updateEnemies() {
		
		player.update();
		
		int i = enemies.length - 1;
		while (i>=0) {
			if (enemies[i].flagsExtra != 0) {
				enemyMover.applyMovement(enemies[i]);
				// Enemies are freed only once fully past the left edge.
				if (enemies[i].posX < (0 - enemies[i].width))
				{
					enemies[i].flagsExtra = 0;
				}
			}
			i--;
		}
	}
	
	/**
	 * Adds an effect to the effect list
	 */
	public void spawnEffect(int seqIndex, int posX, int posY, int velX, int velY) {
		FrameSequence newEffect = new FrameSequence(this, seqIndex, posX, posY, velX, velY);
		
		// Append to effect list
		if (effect == null) {
			effect = newEffect;
		} else {
			effect.append(newEffect);
		}
	}
	
	/**
	 * Removes finished effects and advances the rest
	 */
	public void updateEffects() {
		// Remove animation effects
		if (effect != null) {
			effect.removeDone();
		}
		
		// Update positions
		if (effect != null) {
			effect.advance();
		}
	}
			
	/**
	 * Applies a collected power-up
	 * @param e
	 */
	public void applyPowerUp(Actor e) {
		// An extra life (id 1) leaves wings and invulnerability as they are. Any other power-up
		// first strips both wings.
		int newWeaponType = e.id;
		
		// An extra life keeps the current weapons
		if (newWeaponType != 1) {
			// Clear weapons
			player.flags &= ~3;
			player.blinkTimer = 0;
			// Update weapon icon
			dirtyFlags |= 0x04;
		} else {
			// Update lives indicator
			dirtyFlags |= 0x02;
		}
		
		// Assign weapon
		switch (newWeaponType) {
		case 0:
			player.blinkTimer = 150;
			player.state = 1;
			weaponType = 0;
			break;
		case 1:
			// At 3 lives an extra life only plays the sound.
			if (lives < 3) {
				lives++;
			}
			break;
		case 2:
			player.flags &= ~0x20;
			player.flags |= 1;
			player.flags |= 2;
			player.blinkTimer = 150;
			player.state = 0;
			weaponType = 0;
			break;
		case 3:
			player.state = 5;
			weaponType = 3;
			break;
		case 4:
			player.state = 2;
			weaponType = 3;
			break;
		case 5:
			player.state = 3;
			weaponType = 3;
			break;
		case 6:
			player.state = 4;
			weaponType = 1;
			break;
		}
		
		if (midlet.soundOn) {
			// Stopping first restarts the clip if it is still playing.
			powerUpSound.stop();
			powerUpSound.play(1);
		}
		// Remove power-up from screen
		e.flagsExtra = 0;
	}

	/**
	 * Removes a side wing from the player ship
	 * @param wingBit
	 */
	public void stopWeapon(int wingBit) {
		// Remove bonus
		player.flags &= ~wingBit;
		if (wingBit == 1) {
			spawnEffect(0, player.shadowX + 24, player.wingTopY + 8, 0, 0);
		} else if (wingBit == 2) {
			spawnEffect(0, player.shadowX + 24, player.wingBottomY + 8, 0, 0);
		}
		// Once neither wing bit remains, the ship returns to the base weapon state and the icon is
		// redrawn.
		if ((player.flags & 3) == 0) {
			player.state = 0;
			player.blinkTimer = 0;
			player.blinkOn = true;
			dirtyFlags |= 0x04; // Update weapon type icon
		}
	}
	
	/**
	 * Destroys the player ship and removes a life
	 */
	public void loseLife() {
		// active works as the ship's hit points. 0 stops all player collision checks until the
		// ship is reset.
		player.active = 0;

		// Halt movement, force destruction
		player.hSpeed = 0;
		player.vSpeed = 0;
		spawnEffect(0, player.x + (player.width >> 1), player.y + (player.height >> 1), 0, 0);
		// Remove side wings
		if ((player.flags & 1) != 0) {
			stopWeapon(1);
		}
		if ((player.flags & 2) != 0) {
			stopWeapon(2);
		}
		// If supported, vibrate
		if ((!vibrating && midlet.vibrationOn)) {
				vibrating = true;
				vibPhase = 0;
				vibTimer = 1;
		}
		
		// Remove a life
		lives--;
		
		// Update indicator
		dirtyFlags |= 0x02; 
		
		// Weapon returns to normal
		weaponType = 0;
		player.state = 0;
		player.blinkTimer = 0;
		player.blinkOn = true;
		dirtyFlags |= 0x04; // Update weapon type icon
		// The ship returns, or the game ends, 15 ticks later through checkRespawn.
		respawnTimer = 15;
	}
	
	/**
	 * Removes a destroyed enemy and updates the tallies
	 * @param e
	 */
	public void destroyEnemy(Actor e) {
		// Remove enemy from screen
		e.flagsExtra = 0;
		spawnEffect(0, e.posX + (e.width >> 1), e.posY + (e.height >> 1), 0, 0);
		// Only enemies whose id matches the objective count towards the completion percentage.
		// Every kill counts for the enemy bonus.
		if (e.id == missionObjectiveType) {
			enemiesHit++;
		}
		
		// Update destruction tally
		enemyDestroyCount++;

		if (e.multiPart) {
			// Multi-part target destroyed
			player.flags |= 0x40;
			player.timer = 15;
			
			if (midlet.vibrationOn) {
				try {
					DeviceControl.startVibra(50, 600);
				} catch (Exception ex) {
					// Vibration not supported
					midlet.vibrationOn = false;
				}
			}
		}
	}

	/**
	 * Ends or keeps a projectile after a hit, with result 1 or 2 selecting the hit effect
	 */
	public void resolveProjectile(Projectile p, int result) {
		// Result 1 shows effect 1; result 2 shows effect 2 drifting at half the shot speed. Kinds
		// 0 and 2 end on any hit, kind 1 starts its detonation timer once, and kind 5 stays alive.
		switch (p.kind) {
		case 0:
		case 2:
			p.state = 0;
			if (result == 1) {
				spawnEffect(1, p.posX + (p.width >> 1), p.posY + (p.height >> 1), 0, 0);
			} else if (result == 2) {
				spawnEffect(2, p.posX + (p.width >> 1), p.posY + (p.height >> 1), p.velX >> 1, p.velY >> 1);
			}
			break;
		case 1:
			// Set bomb detonate timer if not set
			if (p.timer == 0) {
				// The timer runs one tick longer than the first bomb animation.
				p.timer = bombFrames[0].length + 1;
			}
			break;
		case 5:
			if (result == 2) {
				spawnEffect(2, p.posX + (p.width >> 1), p.posY + (p.height >> 1), p.velX >> 1, p.velY >> 1);
			}
			// Persists after the hit
			break;
		}
	}
	
	/**
	 * Damages a breakable tile and swaps it for its collapsed version once destroyed
	 */
	public void markTile(int tileIndex, int tileX, int tileY, int health) {
		int tmpX, tmpY;
		int i,bestSlot;
		
		bestSlot = -1;
		
		// Check if slot already in queue
		i = this.tileX.length-1;
		// A tile already in the table keeps its slot so its damage adds up.
		while (i>=0) {
			if ((this.tileX[i] == tileX) && (this.tileY[i] == tileY)) {
				bestSlot = i;
				break;
			}
			i--;
		}
		
		if (bestSlot == -1) {
			// A new tile takes a slot whose tile has scrolled off or is already broken. If all
			// five slots hold intact on-screen tiles, the damage is dropped.
			i = this.tileX.length-1;
			while (i>=0) {
				// Keep slots of damaged tiles still on screen
				if ((this.tileX[i] >= offsetTiles) && (this.collideTiles[i] > 0))
				{
					i--;
					continue;
				}
				bestSlot = i;
				this.tileX[i] = (byte) tileX;
				this.tileY[i] = (byte) tileY;
				// The top two bits of collideMod set the health of a freshly damaged tile: 127, 2,
				// 6 or 20. For example, a class 2 tile breaks after 6 points of damage.
				switch ((collideMod[tileIndex] >> 6) & 3) {
					case 0:
						this.collideTiles[i] = (byte) 127;
						break;
					case 1:
						this.collideTiles[i] = (byte) 2;
						break;
					case 2:
						this.collideTiles[i] = (byte) 6;
						break;
					case 3:
						this.collideTiles[i] = (byte) 20;
						break;
				}
				break;
			}
		}
			
		if (bestSlot == -1) {
			// No free slots
			return;
		}
		
		this.collideTiles[bestSlot] -= health;
		
		//	Check if we need to break the tile
		if (this.collideTiles[bestSlot] <= 0) {
			// Swap the current tile with the destroyed variant
			tiles[tileX][tileY] = collapseId[tileIndex];
			
			// Calculate tile coordinates from grid position and scroll settings
			tmpX = (tileX - offsetTiles) * 96 + offset;
			// tmpX follows the scroll: column 7 with offsetTiles 5 and offset -30 gives 2 * 96 -
			// 30 = 162.
			tmpY = tileY * 16;

			// Bits 8, 16 and 32 each add an explosion at a fixed point within the broken tile.
			if ((this.collideMod[tileIndex] & 8) != 0) {
				spawnEffect(0, tmpX + 8, tmpY + 8, 0, 0);
			}
			if ((this.collideMod[tileIndex] & 16) != 0) {
				spawnEffect(0, tmpX + 24, tmpY + 8, 0, 0);
			}
			if ((this.collideMod[tileIndex] & 32) != 0) {
				spawnEffect(0, tmpX + 16, tmpY + 8, 0, 0);
			}
		}
	}
	
	/**
	 * Ends the game or brings the player back after losing a life
	 */
	public void checkRespawn() {
		if (lives <= 0) {
			state = GAMEOVER;
			gameOverTimer = 59;
			return;
		}
		player.reset();
	}
	
	/**
	 * Checks all collisions between the player, enemies, projectiles and the map
	 */
	public void checkCollisions() {
		int frameId=0;
		// Bit 4 of player.flags selects frame 390 for the player mask. Frame ids keep the sheet in
		// bits 7 and up and the frame in the low 7 bits, so 390 is sheet 3, frame 6.
		if ((player.flags & 4) != 0) {
				frameId = 390;// Sheet 3, frame 6
		} else  {
			frameId = 384;// Sheet 3, frame 0
		}
		
		/******
		 * PLAYER COLLIDES WITH GEOMETRY?
		 ******/
		if (player.active > 0) {
			if (hitsTile(player.x, player.y, player.width, player.height, tileGraphics[3][0], 10)){
				loseLife();
			}
			if ((player.flags & 1) != 0) {
				// Wings are tested as 48 by 16 boxes against mask sheet 1, frame 1. Hitting
				// geometry costs only the wing.
				if (hitsTile(player.shadowX, player.wingTopY, 48, 16, tileGraphics[1][1], 10)) {
					stopWeapon(1);
				}
			}
			if ((player.flags & 2) != 0) {
				if (hitsTile(player.shadowX, player.wingBottomY, 48, 16, tileGraphics[1][1], 10)) {
					stopWeapon(2);
				}
			}
		}
		
		/******
		 * PLAYER COLLIDES WITH ENEMIES?
		 ******/
			int i = enemies.length - 1;
			while (i>=0) {
				// Only enemies with positive hit points are tested. Power-ups are collected by the
				// ship or by either wing.
				if (enemies[i].flagsExtra > 0) {
					if (player.active>0) {
						if (collidesWithSprite(player.x, player.y, player.width, player.height, tileGraphics[frameId >> 7][frameId & 127], 
								enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height, 
								tileGraphics[enemies[i].frameId >> 7][enemies[i].frameId & 127])) {
							// Check power up
							if ((enemies[i].flags & 4) != 0) {
								applyPowerUp(enemies[i]);
							} else {
								// Without bit 4 the ship loses as many hit points as the enemy has
								// left, and an ordinary enemy loses 10. With bit 4 the ship rams
								// for 1 point and earns 10 score.
								if ((player.flags & 4) == 0) {
									// Enemy collided with player
									player.active -= enemies[i].flagsExtra;
									if (!enemies[i].multiPart) {
										enemies[i].flagsExtra -= 10;
									}

								} else {
										// Player destroys enemy
										enemies[i].flagsExtra--; 
										score += 10;
										dirtyFlags |= 0x8;
								}
								if (player.active <= 0) {
									loseLife();
								}	
								
								if (enemies[i].flagsExtra <= 0) {
									destroyEnemy(enemies[i]);
								}
							}
						}

						// Check Left Side Wing Collisions
						if ((player.flags & 1) != 0) {
							
							if (collidesWithSprite(player.shadowX, player.wingTopY, 48, 16, tileGraphics[1][1],  
									enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height,
									tileGraphics[enemies[i].frameId >> 7][enemies[i].frameId & 127])) {
								// Check power up
								if ((enemies[i].flags & 4) != 0) {
									applyPowerUp(enemies[i]);
								} else {
									
									// Pilot sacrifices wing to shoot down enemy
									stopWeapon(1);
									
									enemies[i].flagsExtra -= 10;
									if (enemies[i].flagsExtra <= 0) {
										destroyEnemy(enemies[i]);
									}
								}
							}
						}

						// Check Right Side Wing Collisions
						if ((player.flags & 2) != 0) {
							if (collidesWithSprite(player.shadowX, player.wingBottomY, 48, 16, tileGraphics[1][1],  
									enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height,
								tileGraphics[enemies[i].frameId >> 7][enemies[i].frameId & 127])) {
								// Check power up
								if ((enemies[i].flags & 4) != 0) {
									applyPowerUp(enemies[i]);
								} else {
									
									// Pilot sacrifices wing to shoot down enemy
									stopWeapon(2);
									
									enemies[i].flagsExtra -= 10;
									if (enemies[i].flagsExtra <= 0) {
										destroyEnemy(enemies[i]);
									}
								}
							}
						}
					}
				}
				i--;
			}
	
		/******
		 *	PROJECTILES
		 ******/	
			i = projectiles.length - 1;
			while (i>=0) {
				// Projectile still active
				if (projectiles[i].state > 0) {
					// Player projectile against enemies
					if (projectiles[i].playerShot) {
						// The player's own shots damage enemies and enemy shots. Other shots
						// hurt the ship and its wings.
						for (int j = enemies.length - 1; j >= 0; j--) {
							// Kinds 1, 3 and 4 hit an enemy again only after its 10-tick hitTimer
							// runs out. Other kinds hit on every tick they overlap.
							if (enemies[j].flagsExtra > 0
									&& (enemies[j].hitTimer <= 0
											|| (projectiles[i].kind != 3 && projectiles[i].kind != 4 && projectiles[i].kind != 1))
									&& projectileHitsSprite(projectiles[i],
											enemies[j].posX, enemies[j].posY, enemies[j].width, enemies[j].height, 
											tileGraphics[enemies[j].frameId >> 7][enemies[j].frameId & 127])) {
								
								// Bits 3 and 4 of the flags of a multi-part target name its
								// exposed section: y 0 to 20, 20 to 42 or 42 to 64 from its top. A
								// hit outside it ends with effect 1 and deals no damage.
								if (enemies[j].multiPart) {
									// Only the exposed section of a multi-part target takes hits
									int section = (enemies[j].flags & 0x18) >> 3;
									if (section == 1 && !rectsOverlap(projectiles[i].posX, projectiles[i].posY, 
											projectiles[i].posX + projectiles[i].width, projectiles[i].posY + projectiles[i].height, 
											enemies[j].posX, enemies[j].posY, enemies[j].posX + enemies[j].width, enemies[j].posY + 20)) {
										resolveProjectile(projectiles[i], 1);
										continue;
									}
									if (section == 2 && !rectsOverlap(projectiles[i].posX, projectiles[i].posY, 
											projectiles[i].posX + projectiles[i].width, projectiles[i].posY + projectiles[i].height, 
											enemies[j].posX, enemies[j].posY + 20, enemies[j].posX + enemies[j].width, enemies[j].posY + 42)) {
										resolveProjectile(projectiles[i], 1);
										continue;
									}
									if (section == 3 && !rectsOverlap(projectiles[i].posX, projectiles[i].posY, 
											projectiles[i].posX + projectiles[i].width, projectiles[i].posY + projectiles[i].height, 
											enemies[j].posX, enemies[j].posY + 42, enemies[j].posX + enemies[j].width, enemies[j].posY + 64)) {
										resolveProjectile(projectiles[i], 1);
										continue;
									}
									enemies[j].hit = true;
								}
								
								// Apply damage
								int oldDestruction = enemies[j].flagsExtra;
								enemies[j].flagsExtra -= projectiles[i].state;
								
								// Power-ups and multi-part targets not marked hit show effect 1;
								// all other hits show effect 2.
								if (enemies[j].multiPart && !enemies[j].hit || (enemies[j].flags & 4) != 0) {
									resolveProjectile(projectiles[i], 1);
								} else {
									resolveProjectile(projectiles[i], 2);
								}
								if (enemies[j].flagsExtra <= 0) {
									// Destroy enemy
									destroyEnemy(enemies[j]);
								} else if (projectiles[i].kind == 3 
										|| projectiles[i].kind == 4 
										|| projectiles[i].kind == 1) {
									enemies[j].hitTimer = 10;
								}
								
								if (projectiles[i].kind == 5 && enemies[j].multiPart && enemies[j].hit) {
									projectiles[i].state = 0;
								}
								// Add to score
								if ((enemies[j].flags & 4) == 0 ) {
									// Score is 10 per hit point removed. For example, a 3-point
									// shot on a 2-point enemy scores 30 as its health drops to -1.
									score += (10 * (oldDestruction - enemies[j].flagsExtra));
									dirtyFlags |= 0x8;
								}
							}
						}
						
						// Player projectile against enemy projectiles
						int j = projectiles.length - 1;
						while (j>=0) {
							if (projectiles[j].state > 0 && !projectiles[j].playerShot
									&& projectileHitsSprite(projectiles[i], 
											projectiles[j].posX, projectiles[j].posY, projectiles[j].width, projectiles[j].height,
											tileGraphics[projectiles[j].frame >> 7][projectiles[j].frame & 127])) {
								// Check for damage
								int oldStrength = projectiles[j].state;
								// A shot's strength is its type. Both shots lose strength, but on
								// the player's side only kinds 0 and 2 lose it, so other kinds
								// keep going through enemy shots.
								projectiles[j].state -= projectiles[i].state;
								if (projectiles[i].kind == 0 || projectiles[i].kind == 2)
								{
									projectiles[i].state -= oldStrength;
								}
								if (projectiles[j].state <= 0)
								{
									resolveProjectile(projectiles[j], 0); // Destroy
								}
								if (projectiles[i].state <= 0)
								{
									resolveProjectile(projectiles[i], 1); // Destroy									
								}
							}
							j--;
						}
					}
					
					// Enemy projectile against player and side wings
					if (!projectiles[i].playerShot && player.active > 0) {
						if (projectileHitsSprite(projectiles[i], 
									player.x, player.y, player.width, player.height,				
									tileGraphics[frameId >> 7][frameId & 127])) {
							if ((player.flags & 4) == 0) {
								// With player.flags bit 4 set, enemy shots are absorbed without
								// damage.
								player.active -= projectiles[i].state;
							}
							resolveProjectile(projectiles[i], 0);
							if (player.active <= 0) {
								loseLife();
							}
						}
		
						if ((player.flags & 1) != 0) {
							if (projectileHitsSprite(projectiles[i], 
									player.shadowX, player.wingTopY, 48, 16,
									tileGraphics[1][1])) {
								resolveProjectile(projectiles[i], 0);
								stopWeapon(1);
							}
						}
						if ((player.flags & 2) != 0) {
							if (projectileHitsSprite(projectiles[i], 
									player.shadowX, player.wingBottomY, 48, 16,					
									tileGraphics[1][1])) {
								resolveProjectile(projectiles[i], 0);
								stopWeapon(2);
							}
						}
					}
					
					// Projectile against the map
					if (damageTiles(projectiles[i])) {
						// Player shots hitting the map show effect 1; enemy shots just vanish.
						if (projectiles[i].playerShot) {
							resolveProjectile(projectiles[i], 1);
						} else {
							resolveProjectile(projectiles[i], 0);
						}
					}
				}
				i--;
			}
	}
	
	/*
	 * Checks a sprite against the solid map tiles, damaging breakable ones
	 */
	public boolean hitsTile(int spriteX, int spriteY, int sprWidth, int sprHeight, byte[] spriteGraphics, int health) {
		int tileCount = 0;
		int tilesHigh = 0;

		tileCount = 2 + (sprWidth / 96);
		tilesHigh = 2 + (sprHeight / 16);
		
		    int Ulc = tileIndexAt(spriteX, spriteY, 1);
	        int Ulr = tileIndexAt(spriteX, spriteY, 2);
	        int Lrc = tileIndexAt(spriteX + sprWidth, spriteY + sprHeight, 1);
	        int Lrr = tileIndexAt(spriteX + sprWidth, spriteY + sprHeight, 2);
	        
		// All four corners outside the play area means the sprite is fully off screen and nothing
		// is tested.
		if (Ulc == -1 && Ulr == -1 && Lrc == -1 && Lrr == -1) {
			return false;
		}
		
	      // A corner outside the play area is replaced by trying other points along the sprite
	      // edges, so a partly visible sprite can still get a column and row range.
	      int x;
	        
		// Search for corners that lie on screen
		if (Ulc == -1) {
			x = 0; 
			while ( (Ulc == -1) && (x < tileCount) ) {
				Ulc = tileIndexAt(spriteX + (x * 96), spriteY, 1);
				x++;
			}

			    x = 0; 
			    while ((Ulc == -1) && (x < tileCount)) {
			        Ulc = tileIndexAt(spriteX + (x * 96), spriteY + sprHeight, 1);
			        x++;
			    }
			}
		    
			if (Ulr == -1) {
			    x = 0; 
			    while ((Ulr == -1) && (x < tilesHigh)) {
			        Ulr = tileIndexAt(spriteX, spriteY + (x * 16), 2);
			        x++;
			    }

			    x = 0; 
			    while ((Ulr == -1) && (x < tilesHigh)) {
			        Ulr = tileIndexAt(spriteX + sprWidth, spriteY + (x * 16), 2);
			        x++;
			    }
			}
		    
			if (Lrc == -1) {
			    x = 0; 
			    while ((Lrc == -1) && (x < tilesHigh)) {
			        Lrc = tileIndexAt(spriteX + sprWidth - (x * 96), spriteY, 1);
			        x++;
			    }

			    x = 0; 
			    while ((Lrc == -1) && (x < tilesHigh)) {
			        Lrc = tileIndexAt(spriteX + sprWidth - (x * 96), spriteY + sprHeight, 1);
			        x++;
			    }
			}
		    
			if (Lrr == -1) {
			    x = 0; 
			    while ((Lrr == -1) && (x < tilesHigh)) {
			        Lrr = tileIndexAt(spriteX, spriteY + sprHeight - (x * 16), 2);
			        x++;
			    }

			    x = 0; 
			    while ((Lrr == -1) && (x < tilesHigh)) {
			        Lrr = tileIndexAt(spriteX + sprWidth, spriteY + sprHeight - (x * 16), 2);
			        x++;
			    }
			}

		    // Crop offscreen tiles
		    if ((Ulc == -1) || (Ulr == -1) || (Lrc == -1) || (Lrr == -1)) {
		        // If any bound stays unresolved, the sprite reports no hit with the map.
		        return false;
		    }

		    int c, r;			    
		    c = Ulc;
		    // Scans columns Ulc to Lrc and rows Ulr to Lrr. Ids at or beyond collideMod.length and
		    // the empty id 100 carry no collision data, and collideMod bit 1 marks a solid tile.
		    while (c<=Lrc) {
			    r = Ulr;
			    while (r<=Lrr) {
				    	// Outside the map
					 if ((c >= mapWidth) || (c < 0) || (r >= mapHeight) || (r < 0))  {
						// A cell outside the map ends the whole test with no hit rather than
						// skipping that cell.
						return false;
					}
					// Does tile have collision?
					if (tiles[c][r] < collideMod.length && tiles[c][r] != 100 && (collideMod[tiles[c][r]] & 1) != 0)
				{
				        	int xlocation, ylocation;
				        	
						// Tile position in play units, then the sprite offset and size are
						// converted to mask pixels. 96 * 11 / 24 = 44 and 16 * 11 / 16 = 11, so
						// one tile maps onto its 44 by 11 mask.
						xlocation = (c - offsetTiles) * 96 + offset;
					    ylocation = r * 16;
					    
					    // Sprite position relative to the tile, in mask pixels
					    xlocation = ((spriteX - xlocation) * 11) / 24;
					    ylocation = ((spriteY - ylocation) * 11) / 16;
					    int maskWidth = (sprWidth * 11) / 24;
					    int maskHeight = (sprHeight * 11) / 16;
					    if (pixelsOverlap(tiles2[tiles[c][r]], spriteGraphics, 
					    		44, 11, maskWidth, maskHeight, xlocation, ylocation)) {		    	
					            // Breakable tile takes damage
					            if ((collideMod[tiles[c][r]] & 4) != 0) {
				            	// collideMod bit 4 marks a breakable tile. It takes the caller's
				            	// health value as damage: 10 for the player ship, the shot
				            	// strength for projectiles.
				            	markTile(tiles[c][r], c, r, health);
				            }
				            // The first solid overlap ends the search, so at most one tile is
				            // damaged per call.
				            return true;
				        }
				}
			    r++;
		    }
		    c++;
		    }
		return false;
	} 
	
	/**
	 * Bounding box test followed by a pixel mask test of two sprites
	 */
	public boolean collidesWithSprite(int spriteX, int spriteY, int spriteWidth, int spriteHeight, byte[] spriteGraphics, int collideX, int collideY, int collideWidth, int collideHeight, byte[] collideGraphics) {
		int x;
		int y;
		// The cheap box test runs first. Only overlapping boxes reach the mask test, with offset
		// and sizes scaled from play units to mask pixels, e.g. a 48 by 16 wing box becomes a 22
		// by 11 mask.
		if (rectsOverlap(spriteX, spriteY, spriteX + spriteWidth, spriteY + spriteHeight,
				collideX, collideY, collideX + collideWidth, collideY + collideHeight)) {
			/*
			 * 	Check individual pixels
			 */
			x = ((collideX - spriteX) * 11) / 24;
			y = ((collideY - spriteY) * 11) / 16;
			spriteWidth = (spriteWidth * 11) / 24;
			spriteHeight = (spriteHeight * 11) / 16;
			collideWidth = (collideWidth * 11) / 24;
			collideHeight = (collideHeight * 11) / 16;
			if (pixelsOverlap(spriteGraphics, collideGraphics, 
					  spriteWidth, spriteHeight, collideWidth, collideHeight, 
					  x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests a projectile against a sprite; kinds 3 and 4 use their bounding box only
	 */
	public boolean projectileHitsSprite(Projectile p, int posX, int posY, int w, int h, byte[] gfx) {
		// The target is passed first, so collidesWithSprite measures the projectile's position
		// relative to the target.
		if ((p.kind != 3) && (p.kind != 4)) {
			return collidesWithSprite(posX, posY, w, h, gfx, p.posX, p.posY, p.width, p.height, tileGraphics[p.frame >> 7][p.frame & 127]);
		}
		return rectsOverlap(p.posX, p.posY, p.posX + p.width, p.posY + p.height, posX, posY, posX + w, posY + h);
	}
	
	/**
	 * Tests a projectile against the map, damaging breakable tiles
	 * @param p
	 * @return
	 */
	public boolean damageTiles(Projectile p) {
		if ((p.kind != 3) && (p.kind != 4)) {
			return hitsTile(p.posX, p.posY, p.width, p.height, tileGraphics[p.frame >> 7][p.frame & 127], p.state);
		}
		// Damage every breakable tile under the projectile
		int UlX = tileIndexAt(p.posX, p.posY, 1);
	    // Kinds 3 and 4 damage every breakable tile under their box on every tick and never report
	    // a hit, so the map never stops them.
	    int UlY = tileIndexAt(p.posX, p.posY, 2);
	    int LrX = tileIndexAt(p.posX + p.width, p.posY + p.height, 1);
	    int LrY = tileIndexAt(p.posX + p.width, p.posY + p.height, 2);
	    int c, r;
	    c = UlX;
	    while (c <= LrX) {
	        r = UlY;
		    while (r <= LrY) {
                if ((c < mapWidth) && (c >= 0) && (r < mapHeight) && (r >= 0)
                		&& (tiles[c][r] < collideMod.length) && (tiles[c][r] != 100)
                		&& ((collideMod[tiles[c][r]] & 4) != 0)) {
                	markTile(tiles[c][r], c, r, p.state);
                }
		        r++;
		    }
		    c++;
	    }
		return false;
	}
	
	/*
	 * 		Non-pixel perfect code
	 */
	public boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, 
	        int right2, int bottom2) {
	    
		boolean collision = true;
	    if ((right1 <= left2) || // 1 is left than 2 and do not touch
	        (bottom1 <= top2) || // 1 is above than 2 and do not touch.
	        (left1 >= right2) || // 1 is right than 2 and do not touch.
	        (top1 >= bottom2)) // 1 is under and 2 and do not touch.
	    {
	        collision = false;
	    }
	    return collision;
	}

	/**
	 * Tests two 1-bit masks, 8 pixels per byte, for a common set pixel.
	 * The offsets give the position of sprite2 relative to sprite1 in pixels.
	 */
	public boolean pixelsOverlap(byte[] sprite1, byte[] sprite2, int s1Width, int s1Height, int s2Width, int s2Height, 
			                 int offsetX, int offsetY) {
		int x = 0;
		int y = 0;
		
		int spriteA;
		int spriteB;
		int repeat;
		int rowA;
		int rowB;
		int blockA;
		int bitOverflow;
		int pixelsA;
		int pixelsNextA;
		int pixelsB;
		
		// Calculate variables based on data structures and relationship
		int initA = 0;		// bytes per row of A
		int initB = 0;		// bytes per row of B
		blockA = (offsetX / 8);		// Bytes A ahead
		// Mask rows are padded to whole bytes, so a 44-pixel tile row takes 6 bytes and a 10-pixel
		// row takes 2. The indexes a and b below are built from these row strides.
		initA = (s1Width / 8) + ((s1Width % 8) != 0 ? 1 : 0);
		initB = (s2Width / 8) + ((s2Width % 8) != 0 ? 1 : 0);
		
		// Initialize alignment values
		if (offsetX >= 0) {
			// For offsetX 13, mask B starts one byte into each row of A (blockA 1) and each B byte
			// is shifted right by 5 bits. The bits spilled out of it are tested against the
			// following A byte further down.
			spriteA = blockA;							// A0 X start
			spriteB = 0;								// B0 X start
			if ((initA - spriteA) < initB) {
				repeat = (initA - spriteA);
			} else {
				repeat = initB;
			}
			
			bitOverflow = (offsetX % 8);
		} else {
			// For a negative offsetX such as -3, blockA is 0 and A starts at the virtual byte -1,
			// which reads as empty. bitOverflow is 5, so B shifted left by 3 lines B pixel 3 up
			// with A pixel 0 in the following A byte.
			spriteA = -1;						// A0 X start
			spriteB = 0 - blockA;				// B0 X start
			if ((initB - spriteB) < initA) {
				repeat = (initB - spriteB);
			} else {
				repeat = initA;
			}
			
			bitOverflow = (8 - (-1 * offsetX) % 8);
		}
		
		// Only rows both masks share are scanned. y counts them, and rowA and rowB are the
		// matching row numbers in A and B.
		if (offsetY >= 0) {
			rowA = offsetY;							// A Y start
			rowB = 0;									// B Y start
			if ((s1Height - rowA) < s2Height) {		// Y end
				y = (s1Height - rowA);
			} else {
				y = s2Height;
			}
		} else {
			rowA = 0;					// A Y start
			rowB = 0 - offsetY;			// B Y start
			if ((s2Height - rowB) < s1Height) {		// Y end
				y = (s2Height - rowB);
			} else {
				y = s1Height;
			}
		}
		
		int a, b;
		// We have the two blocks of pixels only scan them
		while (y > 0) {
			// Do x scans for given y vector
			while (repeat > 0) {
				a = (spriteA + (rowA * initA));
				b = (spriteB + (rowB * initB));
				if (spriteA < 0) {
					a = -1;
				}
				
				pixelsA = 0x00;
				pixelsB = 0x00;
				if ((a < sprite1.length) && (a != -1)) {
					pixelsA = sprite1[a];
				}
				if (b < sprite2.length) {
					// Shifting a byte right copies its sign bit. For bitOverflow 5 the mask built
					// from -128 >> 4 keeps only the low 3 bits, so those copied 1s cannot cause a
					// false hit.
					pixelsB = (byte) (sprite2[b] >> bitOverflow);
					if ( ((pixelsB & 0x80) != 0) && (bitOverflow < 8) && (bitOverflow != 0) ) {
						pixelsB &= (byte) ~(-128 >> (bitOverflow - 1));
					}
				}
				if ((pixelsA & pixelsB) != 0) {
					return true;
				}
				
				pixelsNextA = 0x00;
				pixelsB = 0x00;
				
				if ((spriteA + 1 < initA) && ((spriteA + 1 + (rowA * initA)) < sprite1.length)) {
					pixelsNextA = sprite1[(spriteA + 1 + (rowA * initA))];
				}
				if (b < sprite2.length) {
					// Bits pushed out of the current A byte are tested against the next A byte.
					// The bound check stops at the end of A's row, so nothing is read from the
					// following row.
					pixelsB = (byte) (sprite2[b] << (8 - bitOverflow));
				}
				if ((bitOverflow != 0) && ((pixelsNextA & pixelsB) != 0)) {
					return true;
				}
				
				// Increment sprite pointers
				spriteA++;
				spriteB++;
				repeat--;
			}
			
			// Jump to the next rows
			rowA++;
			rowB++;
			y--;
			
			// Reset x vars
			if (offsetX >= 0) {
				// Column start, shift and repeat count are rebuilt for every row because the inner
				// loop used them up.
				spriteA = blockA;							// A0 X start
				spriteB = 0;								// B0 X start
				if ((initA - spriteA) < initB) {
					repeat = (initA - spriteA);
				} else {
					repeat = initB;
				}
				
				bitOverflow = (offsetX % 8);
			} else {
				spriteA = -1;						// A0 X start
				spriteB = 0 - blockA;				// B0 X start
				if ((initB - spriteB) < initA) {
					repeat = (initB - spriteB);
				} else {
					repeat = initA;
				}
				
				bitOverflow = (8 - (-1 * offsetX) % 8);
			}
		}
		return false;
	}
	
	/**
	 * 	Given a coordinate on screen it returns the map column (mode 1),
	 * 	the map row (mode 2) or the tile id (mode 0) at that point
	 * 
	 * @param coordX
	 * @param coordY
	 * @param mode
	 * @return
	 */
	public int tileIndexAt(int coordX, int coordY, int mode) {
		int matchX = -1;
		int matchY = -1;
		
		// Only points inside the 384 by 240 play area map to a tile. Anything else yields -1 for
		// both indexes and tile id 100.
		if ((coordX >= 0) && (coordX <= 384) && (coordY >= 0) && (coordY <= 240)) {
			matchY = coordY / 16; // Divide by height of tile
			if ((matchY > mapHeight) || (matchY < 0)) {
				matchY = -1;
			}
			
			/*
			 *	X Compensate for scrolling map
			 */
			matchX = (coordX + (offset * -1)) / 96 + offsetTiles;
			if (matchX >= mapWidth) {
				matchX = matchX - mapWidth;
			}
		} else {
			matchX = -1;
			matchY = -1;
		}
		byte tile;
		if ((matchX < mapWidth) && (matchX >= 0) && (matchY < mapHeight) && (matchY >= 0)) {
			tile = tiles[matchX][matchY];
		} else {
			// Id 100 stands for no tile, the same id drawing and collision skip for empty map
			// cells.
			tile = 100;
		}
		
		if (mode == 1) {
			return matchX;
		}
		if (mode == 2) {
			return matchY;
		}
		if (mode == 0) {
			return tile;
		}
		return -1;
	}
	
	/**
	 * Load the sound clip into memory at the path name specified
	 * @param path
	 * @return
	 */
	public Sound loadSound(String path) {
		// A clip is read with one read of at most 50 bytes, so tone files must fit in that. An
		// IOException leaves the result null.
		byte[] buffer = new byte[50]; // Read at most 50 bytes
    	Sound sound = null;
    	
    	// Open resource clip
		DataInputStream diStream = new DataInputStream(getClass().getResourceAsStream(path));
		try
		{
			int bytesRead = diStream.read(buffer);
			diStream.close();
		
			byte[] soundData = new byte[bytesRead];
			System.arraycopy(buffer, 0, soundData, 0, bytesRead);
			sound = new Sound(soundData, Sound.FORMAT_TONE);
			sound.init(soundData, Sound.FORMAT_TONE);
		} 
		catch(IOException ex)
		{
		}
		
		return sound;
	}

	/**
	 * Breaks a text into lines fitting the screen width
	 * @param message
	 * @param linesNeeded the text block to fill: 1, 2 or 3
	 */
	public void setMessageLines(String message, int linesNeeded) {
		char[][] stringData = null;
		int smallOffset = 0;
		int charArrayCounter = 0;
		int totalLines = 0;
	    boolean lastCharWasDash = false;
	    boolean forceAWrap = false;
	    int length = 0;
	    int i = 5;
		int widthAllowed = screenWidth - 2; // 2 for pixel border

	    length = message.length();
	    char[] stringbuffer;
	        
	    stringbuffer = new char[length];
	    message.getChars(0, length, stringbuffer, 0);
	    
	    // Estimate the number of lines from the text width
	    totalLines = 4 
	    + ((font.charsWidth(stringbuffer, 0, length) * 2) / screenWidth) 
	    - (font.charsWidth(stringbuffer, 0, length) / screenWidth);
	    
	    // Rows are estimated as 4 plus about the text width over the screen width, e.g. width 500
	    // on a 176-pixel screen gives 4 + 5 - 2 = 7. Unused rows stay null and the draw loops skip
	    // them.
	    stringData = new char[totalLines][];
	    while (smallOffset < length) {
	        // If adding i to smallOffset gives length, cap.
	        if ((smallOffset + i) > length) {
	            i = (length - smallOffset);
	        }
	        
	        // Grow the line until it is too wide
	        while (font.charsWidth(stringbuffer, smallOffset, i) < widthAllowed) {
	            i += 5;
	            if ((smallOffset + i) > length) {
	                i = (length - smallOffset);
	                break;
	            }
	        }
	        
	        lastCharWasDash = false;
	        forceAWrap = false;
	        
	        while (font.charsWidth(stringbuffer, smallOffset, i) >= widthAllowed) {

	            // The line, grown five characters at a time past the usable width, backs up to the
	            // last space, which is dropped, or the last dash, which stays on the line.
	            int j = smallOffset + i - 1;
	            if (lastCharWasDash) {
	                j--;
	            }
	            
	            // Break at the last space or dash
	            for (; j > smallOffset; j--) {
	                if (stringbuffer[j] == ' ') {
	                    i = j - smallOffset;
	                    lastCharWasDash = false;
	                    break;
	                } else if (stringbuffer[j] == '-') {
	                    i = j - smallOffset + 1; // Keep the dash on this line
	                    lastCharWasDash = true;
	                    break;
	                } else {
	                    i = -1;
	                }
	            }
	            if (i == -1) {
	                // No spaces found? Use rest of it  
	                i = (length - smallOffset);
	                
	                // Still too long: split the word and add a dash
	                if (font.charsWidth(stringbuffer, smallOffset, i) >= widthAllowed) {
	                    // A word with no break is cut at the widest prefix that leaves room for
	                    // '-'. Its last character is overwritten by the dash and starts the next
	                    // line again.
	                    for (int k = i - 1; k > 0; k--) {
	                        if (font.charsWidth(stringbuffer, smallOffset, k) < widthAllowed - font.charWidth('-')) {
	                            i = k + 1;
	                            forceAWrap = true;
	                            break;
	                        }
	                    }
	                }
	                break;
	            }
	        }
	        
	        stringData[charArrayCounter] = new char[i];
	        System.arraycopy(stringbuffer, smallOffset, stringData[charArrayCounter], 0, i);
	        
	        // Add separator if needed
	        if (forceAWrap) {
	        	stringData[charArrayCounter][i-1] = '-';
	        }
	        
	        if (lastCharWasDash) {
	            // Didn't add a space
	            smallOffset += (i);
	        } else if (forceAWrap) {
	            smallOffset += (i - 1);
	        } else {
	            // Added a space beyond the last
	            //  word, so skip
	            smallOffset += (i + 1);
	        }
	        // Reset max
	        i = 5;
	        charArrayCounter++;
	    }
	    
		// linesNeeded picks the target array: 1 briefing, 2 completionBonus, 3 completionAlert.
		switch (linesNeeded) {
		case 1:
			briefing = stringData;
			break;
		case 2:
			completionBonus = stringData;
			break;
		case 3:
			completionAlert = stringData;
			break;
		}
	}
	    
	protected void keyPressed(int keyCode) {
		
		if (state == SPLASH) {
			// Force splash screen progression
			stateTimer = 50;
		}
		else if ((state == BRIEFING || state == RESULTS || state == SCROLL) && !busy) {
			// Skip to the next mission screen
			busy = true;
			// busy keeps a key press from advancing the flow while updateMission is mid-update.
			advanceMission();
			busy = false;
		}
		else
		if (state == GAMEOVER) {
			if (continues > 0) {
				switch (keyCode) {
					// -6 and -7 are the soft keys. Continuing restarts the current level with the
					// score reset and one continue used.
					case -6: // Softkey 1
						state = GAMEOVER_EXIT;
						score = 0;
						lives = 3;
						weaponType = 0;
						continues--;
						startLevel(level);
						break;
					case -7: // Softkey 2
						state = GAMEOVER_EXIT;
						this.midlet.onGameOver();
						break;
				}
			} else {
				state = GAMEOVER_EXIT;
				this.midlet.onGameOver();
			}
		} else {
			// Send input to player movement control
			switch (keyCode) {
			// 55, 57 and -108 set input slot 5.
			case -108:
			case 55:
			case 57:
				keysDown[5] = true;
				break;
			case -7:
				// Pause game
				midlet.pauseApp();
				break;
			}
			// keyRepeated sets the direction and slot 4 flags, so a first press and a repeat act
			// the same.
			keyRepeated(keyCode);
		}
	}
	

	protected void keyReleased(int keyCode) {
		// Each direction has two codes: the game key code and the digit key as ASCII, e.g. up is
		// -1 or 50 for key 2.
		switch (keyCode) {
		case -4:	// right
		case 54:
			keysDown[2] = false;
			break;
		case -3:	// left
		case 52:
			keysDown[3] = false;
			break;
		case -2:	// down
		case 56:
			keysDown[1] = false;
			break;
		case -1:	// up
		case 50:
			keysDown[0] = false;
			break;
		case 49:
		case 51:
		case 53:
			keysDown[4] = false;
			break;
		case 55:
		case 57:
			keysDown[5] = false;
			break;
		}
	}
	
	protected void keyRepeated(int keyCode) {
		switch (keyCode) {
		case -4:	// right
		case 54:
			keysDown[2] = true;
			break;
		case -3:	// left
		case 52:
			keysDown[3] = true;
			break;
		case -2:	// down
		case 56:
			keysDown[1] = true;
			break;
		case -1:	// up
		case 50:
			keysDown[0] = true;
			break;
		case 49:
		case 51:
		case 53:
			keysDown[4] = true;
			break;
		}
	}
	
	public void paint(Graphics gc) {
		gc.setClip(0,0,screenWidth,screenHeight);
		// The font is created on the first paint. setMessageLines measures text with it, so text
		// layout needs a paint to have happened.
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			gc.setFont(font);
		}
		
		if (state == SPLASH && splashStage < 2) {
			// splashStage 0 shows frame 1 and stage 1 shows frame 0.
			int splashFrame = (splashStage == 1 ? 0 : 1);
			splashImage.drawTile(splashFrame, gc, (screenWidth - splashImage.tileWidth) >> 1, (screenHeight - splashImage.tileHeight) >> 1, false);
		}
		
		if (state == BRIEFING) {
			drawBriefing(gc);
		} else if (state == RESULTS) {
			drawResults(gc);
		} else if (state == SCROLL) {
			drawScroll(gc);
		} else if (state == GAMEOVER) {
			drawGameOver(gc);
		}
		
		if (state != GAMING) {
			return;
		}
		
		int deferredSlot = -1;
				
		gc.setColor(0);
		// The bottom 43 pixels belong to the HUD, which repaints only its dirty parts, so the game
		// area clear and clip stop above it.
		gc.fillRect(0,0,screenWidth,screenHeight - 43);
		gc.setClip(0,0,screenWidth,screenHeight - 43);
		
		drawBackground(gc);
		
		// Kinds 3 and 4 are drawn after the enemies
		int i = projectiles.length - 1;
		// Kinds 3 and 4 are held back and drawn after the enemies. Because the loop runs
		// downwards, the lowest-indexed one is used.
		while (i >= 0) {
			if (projectiles[i].state != 0) {
					if ((projectiles[i].kind != 3) && (projectiles[i].kind != 4)) {
						projectiles[i].render(gc);
				} else {
					deferredSlot = i;
				}
			}
			i--;
		}
	
		// Draw enemies
		i = enemies.length - 1;
		while (i>=0) {
			if (enemies[i].flagsExtra != 0) {
					enemies[i].paint(gc);
			}
			i--;
		}
		
		if (deferredSlot != -1) {
			projectiles[deferredSlot].render(gc);
		}
		
		player.paint(gc);
		
		// Effects should draw over all
		if (effect != null) {
			effect.paint(gc);
		}
		
		// Draw HUD on bottom
		drawHud(gc);
	}
	
	public void drawBackground(Graphics gc) {
		// Calculate start x
		int x = (offset * 11) / 24;
		// x is the scroll offset in pixels, e.g. offset -48 gives -22. Each column is 44 pixels
		// wide and each row 11 high.
		int tmpScrollX = offset;
		int m = 0;
		
		// Place background image
		for (int i=0; i<mapHeight; i++) {
			m = offsetTiles;
			for (int j=x; j<screenWidth; ) {
				int tmpTile = tiles[m][i];
				// Negative ids are drawn by their absolute value.
				if (tmpTile < 0) {
					tmpTile *= -1;
				}
				if (tmpTile != 100 && tileSheet != null) {
					tileSheet.drawTile(tmpTile, gc, j, (i*11), true);
				}
				j += 44;
				m++;
				if (m >= mapWidth) {
					m = 0;
				}
			}
		}
	}
	
	public void drawHud(Graphics gc) {
		int m;
		int m2;
		int tmpTile;
		
		int score;
		
		// The HUD strip is 43 pixels high from y 165, just below the 176 by 165 pixel play view:
		// 384 * 11 / 24 = 176 and 240 * 11 / 16 = 165.
		gc.setClip(0,165,176,43);
		
		if ((dirtyFlags & 0x10) != 0) {
			gc.setColor(0,0,0);
			gc.fillRect(0, 165, 176, 43);
			dirtyFlags &= ~0x10;
		}
		
		if ((dirtyFlags & 0x02) != 0) {
			// Lives	
			gc.setColor(0,0,0);
			gc.fillRect(2,166,62,43);
			m = 2;
			m2 = 166;

			// Draw lives
			for (int i=0; i < lives; i++) {
				// One icon per life, 12 pixels apart; 3 lives take 36 of the 62 cleared pixels.
				tileSheets[0].drawTile(40, gc, m, m2, true);
				m += 12;
			}
			dirtyFlags &= ~0x02; 
		}
		
		if ((dirtyFlags & 0x04) != 0) {
			gc.setColor(0,0,0);
			gc.fillRect(64,165,54,43);
			m = 64;
			m2 = 165;
			
			// Current Weapon
			boolean selectedWeapon = false;
			switch (player.state) {
			case 2:
				tileSheets[0].drawTile(25, gc, m, m2, true);
				selectedWeapon = true;
				break;
			case 3:
				tileSheets[0].drawTile(24, gc, m, m2, true);
				selectedWeapon = true;
				break;
			case 4:
				tileSheets[0].drawTile(28, gc, m, m2, true);
				selectedWeapon = true;
				break;
			case 5:
				tileSheets[0].drawTile(29, gc, m, m2, true);
				selectedWeapon = true;
				break;
			}
			
			if (selectedWeapon) {
				m += 11;

				// Draw weapon level
				tileSheets[0].drawTile(5, gc, m, m2, true);
				m += 9;
				tileSheets[0].drawTile(1 + weaponType, gc, m, m2, true);
			} else {
				if (player.state == 1
						&& player.blinkOn) {
					
					tileSheets[0].drawTile(13, gc, m, m2, true);
				
				} else {
					if ((player.flags & 3) != 0 
							&& player.blinkOn) {
						
						tileSheets[0].drawTile(27, gc, m, m2, true);
					
					} else {
						if (player.blinkOn) {
							
							tileSheets[0].drawTile(26, gc, m, m2, true);
						}
					}
				}
			}
			dirtyFlags &= ~0x04; 
		}

		
		if ((dirtyFlags & 0x8) != 0) {
			gc.setColor(0,0,0);
			gc.fillRect(118,165,58,43);
		// The score is split into six decimal digits drawn as frames 30 to 39, e.g. 12345 gives 0
		// 1 2 3 4 5. A leading digit above 9 is left blank.
		score = this.score;
		int[] scoreBuffer = new int[6];
		// Draw digits
		scoreBuffer[0] = (score / 100000);
		score -= (scoreBuffer[0]*100000);
		scoreBuffer[1] = (score / 10000);
		score -= (scoreBuffer[1]*10000);
		scoreBuffer[2] = (score / 1000);
		score -= (scoreBuffer[2]*1000);
		scoreBuffer[3] = (score / 100);
		score -= (scoreBuffer[3]*100);
		scoreBuffer[4] = (score / 10);
		score -= (scoreBuffer[4]*10);
		scoreBuffer[5] = (score / 1);
		score -= (scoreBuffer[5]*1);
		
		m = 118;
		m2 = 165;
	
		for (int i=0; i<6; i++) {
			// Draw digit
			if (scoreBuffer[i] < 10) {
				tmpTile = 30 + scoreBuffer[i];
				tileSheets[0].drawTile(tmpTile, gc, m, m2, true);
			}
			m += 9;
		}	
		dirtyFlags &= ~0x8; 
		}
	}
	
	/**
	 * Draws the scrolling mission briefing
	 * @param gc
	 */
	public void drawBriefing(Graphics gc) {
		int distance = 0;
		int bonus = 0;
		int sub = 0;
		int uplines = 0;
		
		gc.setFont(font);
		gc.setColor(0);
		gc.fillRect(0, 0, screenWidth, screenHeight);
		gc.setColor(fade,fade,0);
		
		int m = 2;
		// The text starts at the bottom of the screen and rises 4 pixels per tick. Once the
		// objective icon passes mid-screen, the fade out starts.
		int m2 = (screenHeight) - stateTimer * 4;
		
		if (briefing != null) {
			int j = briefing.length;
			for (uplines=0; uplines < j; uplines++) {
				if (briefing[uplines] != null) {
					gc.drawChars(briefing[uplines], 0, briefing[uplines].length, m, m2, Graphics.TOP|Graphics.LEFT);
					m2 += font.getHeight() + 1;
				}
			}
		}
		m2 += (5);
		if (completionBonus != null) {
			int j = completionBonus.length;
			for (uplines=0; uplines < j; uplines++) {
				if (completionBonus[uplines] != null) {
					gc.drawChars(completionBonus[uplines], 0, completionBonus[uplines].length, m, m2, Graphics.TOP|Graphics.LEFT);
					m2 += font.getHeight() + 1;
				}
			}
		}
		m2 += (5);

		if (completionAlert != null) {
			int j = completionAlert.length;
			for (uplines=0; uplines < j; uplines++) {
				if (completionAlert[uplines] != null) {
					gc.drawChars(completionAlert[uplines], 0, completionAlert[uplines].length, m, m2, Graphics.TOP|Graphics.LEFT);
					m2 += font.getHeight() + 1;
				}
			}
		}
		// Objective enemy icon
		int i = enemyData[missionObjectiveType].frameId;
		int renderX = (screenWidth >> 1) - (tileSheets[i >> 7].tileWidth >> 1);
		tileSheets[i >> 7].drawTile(i & 0x7F, gc, renderX, m2, true);
			
		if (m2 < (screenHeight >> 1)) {
			missionFlags |= 0x04; // Fade out
		}
	}
	
	/**
	 * Draws the mission results screen
	 * @param gc
	 */
	public void drawResults(Graphics gc) {
		int i = 0;
		
		gc.setFont(font);
		gc.setColor(0);
		gc.fillRect(0, 0, screenWidth, screenHeight);

		if (briefing == null) 
		{
			return;
		}
		// Title text
		if (missionFlags != 0x08 && missionFlags != 0x07) {
			gc.setColor(255, 255, 0);
		} else {
			gc.setColor(fade,fade,0);
		}
		int j = 2;
		int k = 2;
		int m = briefing.length;
		for (i=0; i < m; i++) {
			
			if (briefing[i] != null) {
				gc.drawChars(briefing[i], 0, briefing[i].length, j, k, Graphics.TOP|Graphics.LEFT);
				k += font.getHeight() + 1;
			}
		}
		k += 5;
		
		// Draw specific bonus results
		gc.setColor(fade,fade,0);
		switch (missionFlags & 0x03) {
		case 0:
			gc.drawString("Enemy Bonus", j, k, Graphics.TOP|Graphics.LEFT);
			k += font.getHeight() + 1;
			gc.drawString("" + enemyDestroyCount + "/" + enemiesToBeSpawned, j, k, Graphics.TOP|Graphics.LEFT);
			gc.drawString("" + alienBonus, screenWidth, k, Graphics.TOP|Graphics.RIGHT);
			break;
		case 1:
			gc.drawString("Perfect Bonus!", j, k, Graphics.TOP|Graphics.LEFT);
			k += font.getHeight() + 1;
			gc.drawString("" + alienBonus, screenWidth, k, Graphics.TOP|Graphics.RIGHT);
			break;
		case 2:
			gc.drawString("Level Bonus", j, k, Graphics.TOP|Graphics.LEFT);
			k += font.getHeight() + 1;
			gc.drawString("" + alienBonus, screenWidth, k, Graphics.TOP|Graphics.RIGHT);
			break;
		case 3:
			// Message value
			if (this.completionBonus != null) {
				int max = completionBonus.length;
				for (i=0; i < max; i++) {
					if (completionBonus[i] != null) {
						gc.drawChars(completionBonus[i], 0, completionBonus[i].length, j, k, Graphics.TOP|Graphics.LEFT);
						k += font.getHeight() + 1;
					}
				}
			} else {
				k += font.getHeight() + 1;
			}
			if (percentScore < requiredPercent) {
				gc.setColor(fade,0,0);
			} else {
				gc.setColor(0,fade,0);
			}
			gc.drawString("" + percentScore, j, k, Graphics.TOP|Graphics.LEFT);
			gc.setColor(fade,fade,0);
			gc.drawString("" + alienBonus, screenWidth, k, Graphics.TOP|Graphics.RIGHT);
			break;
		default:
			k += font.getHeight() + 1;
			break;
		}
		
		if (missionFlags != 0x08 && missionFlags != 0x07) {
			gc.setColor(0xffff00);
		} else {
			gc.setColor(fade,fade,0);
		}
		k += font.getHeight() + 1;
		// Total Score
		gc.drawString("Score", j, k, Graphics.TOP|Graphics.LEFT);
		gc.drawString("" + score, screenWidth, k, Graphics.TOP|Graphics.RIGHT);
	}

	/**
	 * Draws the scrolling end text
	 * @param gc
	 */
	public void drawScroll(Graphics gc) {
		gc.setFont(font);
		gc.setColor(0);
		gc.fillRect(0, 0, screenWidth, screenHeight);
		gc.setColor(fade,fade,0);
		
		int m = 2;
		int m2 = 2 + scrollY;
		int uplines = 0;
		if (briefing != null) {
			for (uplines=0; uplines < briefing.length; uplines++) {
				if (briefing[uplines] != null) {
					gc.drawChars(briefing[uplines], 0, briefing[uplines].length, m, m2, Graphics.TOP|Graphics.LEFT);
					m2 += font.getHeight() + 1;
				}
			}
		}
		// After 30 ticks the text rises 4 pixels per paint while its end is still below the
		// screen.
		if (stateTimer >= 30) {
			if (m2 >= screenHeight) {
				scrollY -= 4;
			}
		}
	}
	
	/**
	 * Draws the game over screen
	 * @param gc
	 */
	public void drawGameOver(Graphics gc) {
		gc.setFont(font);
		gc.setColor(0);
		gc.fillRect(0, 0, screenWidth, screenHeight);
		gc.setColor(0xffff00);
		int m2 = 60;
		drawCentered(gc, "Game Over", m2);
		
		// Do we have continuation credits?
		if (continues > 0) {
			// Done, prompt continue
			m2 += font.getHeight() + 1;
			// gameOverTimer / 10 counts down from 5 to 0.
			drawCentered(gc, "Continue " + (gameOverTimer / 10), m2);
			gc.drawString("Yes", 2, 190, Graphics.TOP|Graphics.LEFT);
			gc.drawString("No", screenWidth - 2, 190, Graphics.TOP|Graphics.RIGHT);
		}
	}

	/**
	 * Draws a string centred horizontally
	 * @param gc
	 * @param string
	 * @param y
	 */
	public void drawCentered(Graphics gc, String string, int y) {
		gc.drawString(string, (screenWidth - font.stringWidth(string)) >> 1, y, Graphics.TOP|Graphics.LEFT);
	}

	public void hideNotify() {
		// Losing the screen pauses the game unless the loop is already stopped.
		if (!this.loopStopped) {
			midlet.pauseApp();
		}
	}
}
