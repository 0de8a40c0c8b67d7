/*
 * Drives a grid stealth game on a 128 by 128 screen. It loads art, sounds and level data, runs one
 * game tick per call to run, draws the current screen in paint, and turns key presses into steps,
 * scrolling and alerts. A state byte selects splash, level intro, play, results or victory, and a
 * phase byte tracks idle, stepping, alert and spotted within play. Levels are read through
 * LevelLoader into a byte tile map, per-column tile stacks on the Playfield and guard sprites
 * driven by Walker routes. Standing next to the goal fades the screen, moves every guard onto a
 * second route set, and then the player must reach the exit tile.
 */
package com.bradetro.j2me.sooty;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.bradetro.j2me.graphics.TileSheet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	// First level number of each difficulty
	public static final byte[] difficultyOffsets = {1, 8, 21, 41};

	public SootyMidlet midlet;

	public Playfield playfield;

	public Ticker ticker;
	public Cycler cycler;

	/**
	 * Walkers built from the level's first route set; each guard sprite starts bound to the entry
	 * with the same index.
	 */
	public Walker guards[];
	/**
	 * Second route set, indexed like guards; run rebinds each sprite to its entry here once the
	 * goal fade-out ends.
	 */
	public Walker guardsBackup[];
	/**
	 * Per-cell tile kinds indexed [colIndex][rowIndex] and sized 8 by columns in loadLevel.
	 * Movement passes only 0 and 5, a 1 blocks a guard's line of sight, and 5 and 6 mark the
	 * special and goal tiles.
	 */
	public byte tileMap[][];
	/**
	 * Eight slots, of which loadSounds fills ids 0 to 5; playSound loads any empty id from its
	 * resource each time it plays.
	 */
	public Sound sounds[];
	public Sprite goalTile;
	public Sprite specialTile;
	/**
	 * Guard sprites, one per walker, in the same order as guards and guardsBackup.
	 */
	public Sprite sprites[];
	public Sprite caughtBy; // guard that spotted the player
	public Sprite player;

	public Image nokiaLogo;
	public Image splashImage;
	public Image backgroundImage;
	public Image shadowImage;
	public Image overlayImage;
	public Image hudImage;
	public Image flashImage;
	/**
	 * Indexed by a tile group from the level data; any group at or past its length of 17 draws
	 * from itemSheet instead.
	 */
	public Image tileImages[];
	public TileSheet itemSheet;
	public TileSheet digitSheet;
	public TileSheet jediSheet;
	public TileSheet droidSheet;
	public TileSheet geonosianSheet;
	public TileSheet alertSheet;
	/**
	 * Counts paint frames during the spotted sequence; its bit 2 blinks the alert marker, and
	 * values over 20 add markers on all guards.
	 */
	public byte frameCounter;
	public Image mindTrickImage;

	public int backgroundColor = 0;
	/**
	 * Palette set currently loaded; loadLevel reloads the images only when a level names a
	 * different one.
	 */
	public byte paletteIndex;
	/**
	 * Screen state: 0 splash, 1 level intro, 2 play, 4 results, 5 victory.
	 */
	public byte state;
	/**
	 * Play phase: 0 idle, 1 stepping, 2 just used an alert, 3 spotted or out of time.
	 */
	public byte phase;
	/**
	 * Direction queued by a key pressed while stepping and applied when the current step ends; -1
	 * means none.
	 */
	public byte pendingDir = -1;
	/**
	 * Scroll-view mode driven by the 0 key: 1 entering, 3 waiting, 4 and 5 scrolling while a key
	 * is held, 2 scrolling back, 0 off.
	 */
	public byte moveState;
	public byte fadeState;
	/**
	 * Tick counter for timed screens: splash length, spotted sequence and the delay on the results
	 * screen.
	 */
	public short stateTimer;
	/**
	 * Absolute level number across all difficulties; difficultyOffsets gives the first one of
	 * each.
	 */
	public byte level;
	public int totalScore;
	public byte continues;
	public short levelScore;
	/**
	 * Reset to 2000 by setBonus and cut by 250 or 500 each time a guard spots the player.
	 */
	public short bonusScore;
	/**
	 * Reset to 1000 per level and cut by 250 per alert; it is added to the level score only while
	 * positive.
	 */
	public short timeBonus;
	public boolean newRecord;
	public byte difficulty;
	/**
	 * Number of cells along rowIndex in the current level; colIndex always spans 8.
	 */
	public byte columns;
	public short timeLimit;
	public byte secondsOnes;
	public byte secondsTens;
	public byte minutes;
	/**
	 * Alert energy in units of 1/65536. 65536 is full, run refills 220 per tick, triggerAlert
	 * needs it full and empties it, and the HUD shows moveProgress >> 12 pips.
	 */
	public int moveProgress = 65536;
	/**
	 * Net scroll steps taken in scroll-view mode, so that mode 2 can scroll the same distance
	 * back.
	 */
	public short moveOffset;
	/**
	 * Scroll accumulator in units of 1/256 for the playfield slide during a step.
	 */
	public short moveSubstep;
	/**
	 * Ticks left in an alert, starting from 100. While it is nonzero, tricked guards neither move
	 * nor see the player, and they block the cells they stand on.
	 */
	public short alertCooldown;
	/**
	 * Shared timestamp for the one-second clock in drawHud and the 100 ms fade steps in paint.
	 */
	public long lastTickMillis;
	/**
	 * Set by restartLevel so that computeScore deducts pausedTime.
	 */
	public boolean retry;
	public short pausedTime; // time used before reaching the goal, deducted after a retry
	/**
	 * Player cell saved on reaching the goal and used as the restart point.
	 */
	public byte savedX;
	public byte savedY;
	public byte baseX; // player draw offset
	public byte baseY;
	/**
	 * Alternates 0 and 1 on each step so the walk poses wrap every two steps.
	 */
	public byte turnCounter;
	/**
	 * Direction of the current step: 0 rowIndex+1, 1 rowIndex-1, 2 colIndex+1, 3 colIndex-1.
	 */
	public byte moveDir;
	/**
	 * Alpha of the fade overlay in ARGB 4444 form, from 0 (clear) to 0xf000 (opaque black),
	 * changed in steps of 0x1000.
	 */
	public int fadeLevel;

	/**
	 * Sixteen pip positions around a ring in the HUD image drawn at (91, 92); drawHud plots the
	 * first moveProgress >> 12 of them, so a full bar fills all 16.
	 */
	public static short[] hudPipXs = {107, 113, 118, 121, 122, 121, 118, 113, 107, 101, 96, 93, 92, 93, 96, 101};
	public static short[] hudPipYs = {93, 94, 97, 102, 108, 114, 119, 122, 123, 122, 119, 114, 108, 102, 97, 94,};

	/**
	 * True while the sheet images are loaded; paint skips the play screen while it is false.
	 */
	public boolean ready;
	/**
	 * Shows Loading on the level intro and blocks the OK key until loadLevel finishes.
	 */
	public boolean loading;
	/**
	 * Practice play: no clock, no running total, running out of continues never ends the game, and
	 * results go back to the level menu.
	 */
	public boolean practice;
	/**
	 * Set once the player stands next to the goal. From then on guards follow guardsBackup, the
	 * exit check applies, and a restart resumes from the saved cell.
	 */
	public boolean caught;
	/**
	 * Set when the player reaches the exit tile after the goal; the level ends once the fade-out
	 * completes.
	 */
	public boolean exitReached;
	/**
	 * Whether a direction key is still down; a step that ends with it false takes pendingDir or
	 * stops.
	 */
	public boolean keyHeld;
	/**
	 * Copied into keyHeld when a queued direction is applied at the end of a step.
	 */
	public boolean keyPending;
	public boolean moving;
	/**
	 * While true, checkCaught never reports a sighting.
	 */
	public boolean invulnerable;

	/**
	 * Sounds and splash images load first so the splash state can draw at once.
	 */
	public GameCanvas(SootyMidlet midlet) {
		super();

		loadSounds();
		loadSplash();

		state = 0; // Splashes

		this.midlet = midlet;
	}

	/**
	 * Load failures are swallowed and leave the splash images null.
	 */
	public void loadSplash() {
		// load splash files
		try {
			nokiaLogo = Image.createImage("/res/nokia.png");
			splashImage = Image.createImage("/res/splash.png");

			stateTimer = 0;
		} catch (Exception ex) {
		}
	}

	/**
	 * Creates the character, digit and alert sheets, the player sprite and the HUD pip image, and
	 * sets ready only if every load succeeds.
	 */
	public void loadSprites() {
		// Load all the sprites and normal images
		try {
			droidSheet = new TileSheet(Image.createImage("/res/droid.png"), 4, 1, true);
			// Guards
			geonosianSheet = new TileSheet(Image.createImage("/res/geonosian.png"), 4, 2, true);
			// Player
			jediSheet = new TileSheet(Image.createImage("/res/jedi.png"), 5, 5, true);

			digitSheet = new TileSheet(Image.createImage("/res/6x10numbers.png"), 1, 11, false);
			alertSheet = new TileSheet(Image.createImage("/res/alert.png"), 1, 2, true);
			mindTrickImage = Image.createImage("/res/mindtrick.png");

			// init player sprite
			player = new Sprite(0, 0, null, null, jediSheet, 1, 2);

			// Player's resting draw offset, taken from its initial bias; updateMovement and
			// stopMove shift the player from it.
			baseX = (byte) (player.biasX - 4);
			baseY = (byte) ((player.biasY + 0));

			// Step cycler for the player; updateMovement treats its frames 0 to 3 as one cell
			// step.
			cycler = new Cycler(0, 1, 0, 4);

			hudImage = Image.createImage("/res/hud.png");
			// Pip image, a 3 by 3 cyan square drawn for each 4096 units of alert energy.
			flashImage = Image.createImage(3, 3);
			Graphics graphics = flashImage.getGraphics();
			graphics.setColor(0x00ffff);
			graphics.fillRect(0, 0, 3, 3);
			ready = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reloads the sprites and a fresh Playfield, reusing any background already loaded, and enters
	 * the level intro. With restart it also resets continues to 5 and all scores for a new game.
	 */
	public void startLevel(boolean restart) {
		// Set the initial game state
		try {
			loadSprites();
			playfield = new Playfield();
			if (backgroundImage != null) {
				playfield.buildTiles(backgroundImage, shadowImage, overlayImage);
			}

			stateTimer = 0;
			state = 1; // Level intro
			fadeState = 2; // 0 fade out, 1 fade in, 2 steady
			fadeLevel = 0;
			phase = 0;
			caught = false;
			exitReached = false;
			moveState = 0;

			if (restart) {
				continues = 5;
				level = 0;
				totalScore = 0;
				levelScore = 0;
				bonusScore = 0;
				timeBonus = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds everything for one level: palette images when needed, the tile map, tile stacks per
	 * column, guards with both route sets, the player's start, clock digits and per-level flags.
	 */
	public void loadLevel(int levelID) {
		// Load the level from its flat file representation

		level = (byte) levelID;
		LevelLoader levelLoader = new LevelLoader(this);
		levelLoader.load(levelID);

		columns = (byte) levelLoader.columns;
		timeLimit = (short) levelLoader.timeLimit;

		repaint();

		// Palette images are rebuilt only when the set changes, since loadPalette recreates every
		// tile and background image.
		if (paletteIndex != levelLoader.palette) {
			paletteIndex = (byte) levelLoader.palette;
			loadPalette(paletteIndex);
		}

		lastTickMillis = System.currentTimeMillis();
		// Each level starts with a full alert bar.
		moveProgress = 0x10000;

		columns = (byte) levelLoader.columns;
		playfield.setLevel(columns);

		// A fresh map each level, so cells without a tile read 0 and can be walked.
		tileMap = new byte[8][columns];

		player.colIndex = levelLoader.playerCol;
		player.rowIndex = levelLoader.playerRow;
		player.baseX = 15;
		player.biasX = baseX;
		player.biasY = baseY;
		playfield.startSlide(player);
		byte currentCol = -1;
		Sprite tile = null;
		Sprite stackHead = null;
		Image tileImage = null;
		int tileColumn = 0;
		int tileRow = 0;

		// Clears all 8 column stacks before rebuilding them.
		for (int i = 0; i < 8; i++) {
			playfield.setStack(i, null); // null all tiles
		}

		boolean useSheet;

		// Build the tile stacks
		for (int i = 0; i < levelLoader.tileCount; i++) {
			// Groups past the last tileImages slot use the animated item sheet.
			if (levelLoader.tileGroups[i] >= tileImages.length) {
				useSheet = true;
			} else {
				useSheet = false;
				tileImage = tileImages[levelLoader.tileGroups[i]];
			}

			int layer = 1;

			if (levelLoader.tileCols[i] != currentCol) {
				if (currentCol != -1) {
					playfield.setStack(currentCol, stackHead); // set stack head
				}

				currentCol = levelLoader.tileCols[i];

				if (useSheet) {
					tile = new Sprite(levelLoader.tileCols[i], levelLoader.tileRows[i], null, null, itemSheet, 1, layer);
				} else {
					tile = new Sprite(levelLoader.tileCols[i], levelLoader.tileRows[i], null, null, tileImage, layer);
				}

				stackHead = tile;
			} else {
				if (useSheet) {
					tile.forward = new Sprite(levelLoader.tileCols[i], levelLoader.tileRows[i], null, tile, itemSheet, 1, layer);
				} else {
					tile.forward = new Sprite(levelLoader.tileCols[i], levelLoader.tileRows[i], null, tile, tileImage, layer);
				}

				tile = tile.forward;
			}

			// The tile at goalCol/goalRow is the goal (kind 6). Any other item-sheet tile
			// becomes specialTile (kind 5), and the last one wins.
			if (levelLoader.tileCols[i] == levelLoader.goalCol && levelLoader.tileRows[i] == levelLoader.goalRow) {
				goalTile = tile;
				goalTile.kind = 6;
			} else {
				if (useSheet) {
					specialTile = tile;
					specialTile.kind = 5;
					specialTile.biasX = 2;
					specialTile.biasY = -32;
				}
			}

			// Written after the goal and special marking, so the map holds 6 at the goal and 5 at
			// the special tile.
			tileMap[levelLoader.tileCols[i]][levelLoader.tileRows[i]] = tile.kind;
		}

		// Stores the last column's chain, which the loop never closes itself.
		playfield.setStack(currentCol, stackHead); // set stack
		playfield.rebuildBuckets();

		guards = new Walker[levelLoader.totalCount]; // Guards
		guardsBackup = new Walker[levelLoader.totalCount]; // Walkers used after the goal is reached
		sprites = new Sprite[levelLoader.totalCount]; // Sprites

		byte cycleRate = 0;
		byte guardLayer = 3;
		byte cycleFrames = 4;
		TileSheet walkerImages = null;

		// Each guard gets a Walker on the first route set and a sprite on the playfield. Tailed
		// guards use a two-frame cycle on layer 3, the others a four-frame cycle on layer 4.
		for (int i = 0; i < guards.length; i++) {
			if (levelLoader.hasTail[i]) {
				cycleRate = 2;
				guardLayer = 3;
				cycleFrames = 2;
				walkerImages = geonosianSheet;
			} else {
				cycleRate = 2;
				guardLayer = 4;
				cycleFrames = 4;
				walkerImages = droidSheet;
			}

			guards[i] = new Walker((byte) levelLoader.guardCols[i],
				(byte) levelLoader.guardRows[i],
				levelLoader.frames[i],
				levelLoader.loopA[i],
				new Cycler(0, cycleRate, 0, cycleFrames)
			);
			sprites[i] = new Sprite(0, 0, null, null, walkerImages, 0, guardLayer, guards[i]);
			playfield.insert(sprites[i]);
		}

		// Backup walkers use the same per-guard settings but are not inserted; run binds them to
		// the existing sprites after the goal.
		for (int i = 0; i < guardsBackup.length; i++) {
			if (levelLoader.hasTail[i]) {
				cycleRate = 2;
				guardLayer = 3;
				cycleFrames = 2;
			} else {
				cycleRate = 2;
				guardLayer = 4;
				cycleFrames = 4;
			}

			guardsBackup[i] = new Walker((byte) levelLoader.backupCols[i],
				(byte) levelLoader.backupRows[i], levelLoader.moves[i], levelLoader.loopB[i],
				new Cycler(0, cycleRate, 0, cycleFrames)
			);
		}

		playfield.insert(player);
		// Per-level resets; timeBonus starts at 1000 and loses 250 per alert.
		levelScore = 0;
		moving = false;
		phase = 0;
		caughtBy = null;
		caught = false;
		exitReached = false;
		moveState = 0;
		timeBonus = 1000;

		// Splits timeLimit into clock digits; 150 s gives 2, 3 and 0 for 2:30.
		minutes = (byte) (timeLimit / 60);
		secondsTens = (byte) (timeLimit % 60 / 10);
		secondsOnes = (byte) (timeLimit % 10);
		pendingDir = -1;
		keyHeld = false;
		keyPending = false;
		turnCounter = 0;
		retry = false;
		loading = false;
	}

	/**
	 * Puts the player back on the cell saved in reachedGoal with a full clock. Guards stay as they
	 * are and caught stays set, so only the exit remains. Setting retry makes computeScore
	 * subtract the time used before the goal.
	 */
	public void restartLevel() {
		player.colIndex = savedX;
		player.rowIndex = savedY;
		player.baseX = 15;
		player.biasX = baseX;
		player.biasY = baseY;
		playfield.startSlide(player);
		// Re-registers the player after the buckets are cleared; guard sprites are inserted again
		// on the next run tick.
		playfield.rebuildBuckets();
		playfield.insert(player);

		exitReached = false;

		levelScore = 0;
		moving = false;
		phase = 0;
		caughtBy = null;

		moveState = 0;

		moveProgress = 65536; // Reset HUD

		minutes = (byte) (timeLimit / 60);
		secondsTens = (byte) (timeLimit % 60 / 10);
		secondsOnes = (byte) (timeLimit % 10);
		pendingDir = -1;
		keyHeld = false;
		keyPending = false;
		turnCounter = 0;
		retry = true;
		loading = false;
	}


	/**
	 * Creates a Ticker for this canvas when none exists or the last one has stopped, which shows
	 * as a null timer.
	 */
	public void initLoader() {
		// Start the ticker if it is not running
		try {
			if (ticker == null || ticker.timer == null) {
				ticker = new Ticker(this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One game tick for the current state. Every path ends with a synchronous repaint, except
	 * leaving the splash, which returns first.
	 */
	public void run() {
		// Sets light 0 to level 100 on every tick.
		DeviceControl.setLights(0, 100);

		try {
			switch (state) {
				case 0: // Splash screens
					// Roughly 80 ticks of splash; paint shows the first image until tick 40 and
					// the second after that.
					stateTimer++;
					if (stateTimer > 80) {
						// Drops the splash images and stops the ticker before handing control to
						// the menu.
						nokiaLogo = null;
						splashImage = null;
						ticker.stop();
						System.gc();
						midlet.showMainMenu();
						return;
					}

					break;

				case 2: // Game state in-play
					// Spotted sequence: a sound and optional vibration every 10 ticks, then the
					// results screen after tick 30.
					if (phase == 3) {
						stateTimer++;
						if (stateTimer % 10 == 0) {
							playSound(3);
							if (midlet.vibraOn) {
								DeviceControl.startVibra(50, 400L);
							}
						}
						if (stateTimer > 30) {
							stateTimer = 0;
							state = 4;
						}
						break;
					}
					// A finished fade-out (steady and fully opaque) starts the fade-in and applies
					// whatever caused it. Reaching the exit ends the level; otherwise the goal was
					// reached and the guards switch routes.
					if (fadeState == 2 && fadeLevel >= 0xf000) {
						fadeState = 1;
						if (exitReached) {
							// On the final level outside practice the score is recorded and the
							// victory screen follows; any other finished level goes to results.
							computeScore();
							if (!practice && !isNotFinalLevel()) {
								newRecord = midlet.addScore(totalScore, difficulty);
								midlet.gameInProgress = false;
								state = 5;
								midlet.unlockMaster();
								phase = 0;
								break;
							}
							state = 4;
							break;
						}
						// Rebinds each sprite to its backup walker, resets it and points it at the
						// first cell of its path.
						for (int i = sprites.length - 1; i >= 0; i--) {
							sprites[i].walker = guardsBackup[i];
							sprites[i].walker.sprite = sprites[i];
							byte startCol = sprites[i].walker.path[0][0];
							byte startRow = sprites[i].walker.path[0][1];
							sprites[i].walker.reset();
							sprites[i].walker.setDirection(startCol, startRow);
						}
						specialTile.baseX = 0;
					}
					// Game logic runs during the fade-in and steady states, never while fading
					// out.
					if (fadeState != 0) {
						for (int i = 0; i < sprites.length; i++) {
							Walker w = sprites[i].walker;
							// A guard with bit 4 set in direction is tricked, and both its
							// movement and its animation freeze.
							if ((w.direction & 4) == 0) {
								Cycler cyc = w.frameCounter;
								int frameA = cyc.current;
								int frameB = cyc.next();
								if (frameA != frameB) {
									// When the frame wraps to 0 before the step is done, the guard
									// advances. Once the step is done, the guard moves on to its
									// next step at frame 0 for kind 3 or at frame 2 for kind 4.
									if (frameB == 0 && !w.stepDone) {
										w.advance();
									} else {
										if (w.stepDone
											&& (frameB == 0 && w.sprite.kind == 3 || frameB == 2 && w.sprite.kind == 4)) {
										w.nextStep();
										}
									}
								}
							}
						}

						// Scroll mode and player stepping run before the checks below, so those
						// checks see the new position.
						updateKeyRepeat();
						updateMovement();
						// Only one outcome per tick, in this order: goal, exit, then being
						// spotted.
						if (reachedGoal()) {
							caught = true;
							fadeState = 0;
							playSound(2);
							if (midlet.vibraOn) {
								DeviceControl.startVibra(10, 1000L);
							}
						} else if (onExitTile()) {
							exitReached = true;
							fadeState = 0;
							playSound(7);
						} else if (checkCaught()) {
							// Every sighting costs a continue; outside practice, reaching zero
							// records the score at once.
							phase = 3;
							continues--;
							frameCounter = 0;
							if (!practice && continues == 0) {
								midlet.addScore(totalScore, difficulty);
							}
						}
						// Re-registers every sprite after this tick's moves.
						playfield.rebuildBuckets();
						for (int i = 0; i < sprites.length; i++) {
							playfield.insert(sprites[i]);
						}

						playfield.insert(player);
						// Refills the alert bar by 220 per tick up to full; from empty this takes
						// 298 ticks.
						moveProgress += 220;
						if (moveProgress > 65536) {
							moveProgress = 65536;
						}

						// Counts the alert down; when it reaches zero every tricked guard loses
						// bit 4 and resumes.
						if (alertCooldown != 0) {
							alertCooldown--;
							if (alertCooldown == 0) {
								for (int i = 0; i < sprites.length; i++) {
									Walker w = sprites[i].walker;
									if ((w.direction & 4) != 0) {
										w.direction -= 4;
									}
								}
							}
							// Ten ticks after an alert (cooldown 90) the alert pose ends. Phase is
							// set to 1 so that stopMove acts and restores the idle pose.
							if (phase != 2 || alertCooldown != 90) {
								break;
							}

							phase = 1;
							stopMove();
						}
					}

					break;

				case 4: // Results
					// Results advance on their own only after a completed level outside practice;
					// in other cases the select key sets stateTimer to 50.
					if (!practice && phase != 3) {
						stateTimer++;
					}

					if (stateTimer >= 50) {
						stateTimer = 0;

						advanceTurn();
					}

					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Raises the midlet's unlocked count for the current difficulty, counted from 1 within each
	 * difficulty: easy level 3 stores 3, medium level 10 stores 3, hard level 22 stores 2. Returns
	 * true when it raised a count.
	 */
	public boolean updateUnlocks() {
		// Update unlocked levels
		switch (difficulty) {
			case 0:
				if (midlet.easyLevelCount < level) {
					midlet.easyLevelCount = level;
					return true;
				}
			case 1:
				if (midlet.mediumLevelCount < (level - 8 + 1)) {
					midlet.mediumLevelCount = (byte) (level - 7);
					return true;
				}
			case 2:
				if (midlet.hardLevelCount < (level - 21 + 1)) {
					midlet.hardLevelCount = (byte) (level - 20);
					return true;
				}
			default:
				break;
		}
		return false;
	}

	/**
	 * Advances the player's step while phase is 1. Each tick moves the step cycler: frame changes
	 * update the pose and draw offset, frame 3 moves the grid cell, and frame 0 ends the step and
	 * decides whether to stop, carry on or turn. The playfield scrolls by one unit on every
	 * stepping tick.
	 */
	public void updateMovement() {
		if (phase == 1) {
			int previousFrame = cycler.current;
			int nextFrame = cycler.next();
			byte scrollDir = moveDir;
			if (previousFrame != nextFrame) {
				// The pose advances when leaving odd frames, two per step, and 4 is subtracted
				// every second step. From pose 16 this gives 17 and 18 on the first step, 19 and
				// 20 on the second, then 16 again.
				player.baseX += previousFrame & 1;
				if (nextFrame == 0) { // end of a step
					if (turnCounter == 0) {
						turnCounter = 1;
					} else {
						turnCounter = 0;
						player.baseX -= 4;
					}

					// Stops if the next cell in the same direction is off the map, holds a tile
					// other than 0 or 5, or is blocked by a tricked guard.
					switch (moveDir) {
						case 0:
							if (player.rowIndex == columns - 1
								|| tileMap[player.colIndex][player.rowIndex + 1] != 0
								&& tileMap[player.colIndex][player.rowIndex + 1] != 5
								|| !isFree(player.colIndex, player.rowIndex + 1)) {
								stopMove();
						}
						break;
						case 1:
							if (player.rowIndex == 0
								|| tileMap[player.colIndex][player.rowIndex - 1] != 0
								&& tileMap[player.colIndex][player.rowIndex - 1] != 5
								|| !isFree(player.colIndex, player.rowIndex - 1)) {
								stopMove();
						}
						break;
						case 2:
							if (player.colIndex == 7
								|| tileMap[player.colIndex + 1][player.rowIndex] != 0
								&& tileMap[player.colIndex + 1][player.rowIndex] != 5
								|| !isFree(player.colIndex + 1, player.rowIndex)) {
								stopMove();
						}
						break;
						case 3:
							if (player.colIndex == 0
								|| tileMap[player.colIndex - 1][player.rowIndex] != 0
								&& tileMap[player.colIndex - 1][player.rowIndex] != 5
								|| !isFree(player.colIndex - 1, player.rowIndex)) {
								stopMove();
						}
					}
					// Once the key is released, a queued direction turns the player at the step
					// boundary and an empty queue stops them; a held key keeps walking the same
					// way.
					if (!keyHeld) {
						switch (pendingDir) {
							case 0:
								moveRight();
								break;
							case 1:
								moveLeft();
								break;
							case 2:
								moveDown();
								break;
							case 3:
								moveUp();
								break;
							default:
								stopMove();
						}
						keyHeld = keyPending;
						pendingDir = -1;
					}
				} else if (nextFrame == 3) {
					switch (moveDir) {
						case 0:
							player.rowIndex++;
							break;
						case 1:
							player.rowIndex--;
							break;
						case 2:
							player.colIndex++;
							break;
						case 3:
							player.colIndex--;
					}
				}

				// Draw offset for each frame relative to the current cell: (2,1) and (3,2) toward
				// the target, then (-2,-1) from the new cell it switched to at frame 3. The signs
				// follow the direction.
				int distBaseX = 0;
				int distBaseY = 0;

				if (nextFrame == 1) {
					distBaseX = 2;
					distBaseY = 1;
				} else if ( nextFrame == 2) {
					distBaseX = 3;
					distBaseY = 2;
				} else if ( nextFrame == 3) {
					distBaseX = -2;
					distBaseY = -1;
				}

				switch (moveDir) {
					case 0:
						player.biasX = (byte) (baseX + distBaseX);
						player.biasY = (byte) (baseY - distBaseY);
						break;
					case 1:
						player.biasX = (byte) (baseX - distBaseX);
						player.biasY = (byte) (baseY + distBaseY);
						break;
					case 2:
						player.biasX = (byte) (baseX + distBaseX);
						player.biasY = (byte) (baseY + distBaseY);
						break;
					case 3:
						player.biasX = (byte) (baseX - distBaseX);
						player.biasY = (byte) (baseY - distBaseY);
				}
			}
			// Adds exactly 256 each tick and removes 256 per scroll, so the playfield moves one
			// unit per stepping tick, in the direction captured at the start of the tick.
			moveSubstep += 256;
			if (moveSubstep >= 256) {
				do {
					if (moveSubstep < 256) {
						break;
					}
					switch (scrollDir) {
						case 0:
							moveSubstep -= 256;
							playfield.moveBy(1, false);
							break;
						case 1:
							moveSubstep -= 256;
							playfield.moveBy(-1, false);
							break;
						case 2:
							moveSubstep -= 256;
							playfield.moveBy(1, false);
							break;
						case 3:
							moveSubstep -= 256;
							playfield.moveBy(-1, false);
					}
				} while (true);
			}
		}
	}

	/**
	 * The score is the remaining seconds scaled to 7500 over the full limit, plus any positive
	 * timeBonus and bonusScore. For example, 60 of 120 s left gives 3750, plus 1000 with no
	 * alerts. After a retry the seconds used before the goal are subtracted, with a floor of 0.
	 */
	public void computeScore() {
		int secondsLeft = minutes * 60 + secondsTens * 10 + secondsOnes;
		if (retry) {
			secondsLeft -= pausedTime;
			if (secondsLeft < 0) {
				secondsLeft = 0;
			}
		}
		levelScore = (short) (secondsLeft * 7500 / timeLimit);
		if (timeBonus > 0) {
			levelScore += timeBonus;
		}
		if (bonusScore > 0) {
			levelScore += bonusScore;
		}
		if (!practice) {
			totalScore += levelScore;
			// Every third level of a difficulty earns a continue; easy level 3 gives (3 - 1 + 1) %
			// 3 == 0.
			if ((level - difficultyOffsets[difficulty] + 1) % 3 == 0) {
				continues++;
			}
		}
	}

	/**
	 * The last levels are 7, 20, 40 and 45 for difficulties 0 to 3, and an unknown difficulty
	 * counts as final.
	 */
	public boolean isNotFinalLevel() {
		switch (difficulty) {
			case 0:
				if (level == 7) {
					return false;
				}
				break;
			case 1:
				if (level == 20) {
					return false;
				}
				break;
			case 2:
				if (level == 40) {
					return false;
				}
				break;
			case 3:
				if (level == 45) {
					return false;
				}
				break;
			default:
				return false;
		}

		return true;
	}

	/**
	 * Scans guards from the last one back and stops at the first that sees the player, charging
	 * its penalty; tricked guards are skipped. Within two cells on both axes, kind 4 guards see
	 * along their row or column in either direction, and other guards see only in the direction
	 * they face. At distance two, a kind 1 tile between them blocks the view.
	 */
	public boolean checkCaught() {
		if (invulnerable) {
			return false;
		}

		boolean spotted = false;
		int playerCol = player.colIndex;
		int playerRow = player.rowIndex;

		for (int i = sprites.length - 1; i >= 0 && !spotted; i--) {
			Sprite sprite = sprites[i];
			Walker walker = sprite.walker;
			if ((walker.direction & 4) == 0) { // skip guards under a mind trick
				int col = sprite.getColumn();
				int row = sprite.getRow();
				int colDelta = playerCol - col;
				int rowDelta = playerRow - row;
				int colDistance = Math.abs(colDelta);
				int rowDistance = Math.abs(rowDelta);
				int facing = walker.direction & 3;
				if (colDistance == 0 && rowDistance == 0) { // same cell
					spotted = true;
				} else if (colDistance < 3 && rowDistance < 3) {
					if (sprite.kind == 4) {
						if (playerCol == col || playerRow == row) {
							spotted = true;
							int midCol = col;
							int midRow = row;
							if (colDistance == 2) {
								// Addition binds tighter than the shift, so this is the midpoint:
								// columns 2 and 4 give 3.
								midCol = col + playerCol >> 1;
							} else if (rowDistance == 2) {
								midRow = row + playerRow >> 1;
							}

							if (tileMap[midCol][midRow] == 1) {
								spotted = false;
							}
						}
					} else if (facing == 3 && colDelta < 0 || facing == 2 && colDelta > 0
							|| facing == 0 && rowDelta > 0 || facing == 1 && rowDelta < 0) {
						switch (facing) {
							case 0:
							case 1:
								// A guard facing along rows sees the next row, including its two
								// diagonals, and the cell two rows straight ahead unless a kind 1
								// tile lies between.
								if (colDistance < 2) {
									if (rowDistance == 1) {
										spotted = true;
									} else if (colDistance == 0 && tileMap[col][row + rowDelta / 2] != 1) {
										spotted = true;
									}
								}
								break;
							case 2:
							case 3:
								if (rowDistance < 2) {
									if (colDistance == 1) {
										spotted = true;
									} else if (rowDistance == 0 && tileMap[col + colDelta / 2][row] != 1) {
										spotted = true;
									}
								}
						}
					}
				}

				if (spotted) {
					if (sprite.kind == 4) {
						// Sighting penalties come off bonusScore: 250 for kind 4 and 500 for kind
						// 3.
						bonusScore -= 250;
					} else if (sprite.kind == 3) {
						bonusScore -= 500;
					}

					caughtBy = sprite;
				}
			}
		}
		return spotted;
	}

	/**
	 * The goal counts once the player is orthogonally next to it. This saves the restart cell and
	 * the seconds used so far; with 30 left of 90, it saves 60.
	 */
	public boolean reachedGoal() {
		if (!caught
			&& (Math.abs(player.colIndex - goalTile.colIndex) == 0 && Math.abs(player.rowIndex - goalTile.rowIndex) == 1
			|| Math.abs(player.colIndex - goalTile.colIndex) == 1 && Math.abs(player.rowIndex - goalTile.rowIndex) == 0)) {
			savedX = (byte) player.colIndex;
			savedY = (byte) player.rowIndex;
			pausedTime = (short) (timeLimit - (60 * minutes + 10 * secondsTens + secondsOnes));
			return true;
		}

		return false;
	}

	/**
	 * Exit check after the goal: the player's column must match the special tile's, and the row
	 * must be the tile's own or one past it.
	 */
	public boolean onExitTile() {
		return caught
			&& player.colIndex == specialTile.colIndex && (player.rowIndex == specialTile.rowIndex || player.rowIndex == specialTile.rowIndex + 1);
	}

	/**
	 * Runs scroll-view mode each tick. Entering resets the offset, held direction keys scroll one
	 * unit per tick, and returning scrolls back toward zero by up to two units per tick; an offset
	 * of 5 goes to 3, 1, then 0. moveOffset counts only the steps for which moveBy did not return
	 * 3.
	 */
	public void updateKeyRepeat() {
		int step = 0;

		switch (moveState) {
			case 1:
				moveState = 3;
				moveOffset = 0;
				player.baseX = 20;
				break;
			case 2:
				if (moveOffset < -1) {
					step = 2;
				} else if (moveOffset == -1) {
					step = 1;
				} else {
					if (moveOffset == 1) {
						step = -1;
					} else if (moveOffset > 1) {
						step = -2;
					}
				}
				break;
			case 4:
				if (keyHeld) {
					step = 1;
				}
				break;
			case 5:
				if (keyHeld) {
					step = -1;
				}
		}
		if (step != 0 && playfield.moveBy(step, true) != 3) {
			moveOffset += step;
		}
		// Back at zero the mode ends, and phase 1 lets stopMove reset the pose.
		if (moveState == 2 && moveOffset == 0) {
			moveState = 0;
			player.baseX = 20;
			phase = 1;
			stopMove();
		}
	}

	/**
	 * Chooses what follows the results screen. After being spotted or timing out, it gives game
	 * over, a restart from the saved goal cell, or a reload of the same level. After a finished
	 * level, it goes to the level menu in practice or on to the next level.
	 */
	public void advanceTurn() {
		if (phase == 3) {
			if (!practice && continues <= 0) {
				ticker.stop();
				unloadImages();
				midlet.gameInProgress = false;
				midlet.returnToMainMenu();
				caught = false;
				exitReached = false;
				return;
			}

			if (caught) {
				restartLevel();
				state = 2;
				return;
			}

			loadLevel(level);
			state = 1;
			return;
		}
		if (practice) {
			ticker.stop();
			unloadImages();
			midlet.gameInProgress = false;
			midlet.showLevelMenu(difficulty);
			caught = false;
			exitReached = false;
			return;
		}


		playfield.reset();
		setBonus();
		loading = true;
		level++;
		state = 1; // Level intro

		// Paints the intro showing Loading before the blocking load below.
		repaint();
		serviceRepaints();

		updateUnlocks();
		loadLevel(level);
	}

	/**
	 * Draws the current state. The play screen also advances the fade and, through drawHud, the
	 * clock, so both depend on paint being called.
	 */
	public void paint(Graphics graphics) {
		try {
			switch (state) {
				case 0:
					if (stateTimer < 40) {
						graphics.drawImage(nokiaLogo, 0, 0, 4 | 16);
					} else {
						graphics.drawImage(splashImage, 0, 0, 4 | 16);
					}

					break;

				case 1: // draw intro
					drawLevelIntro(graphics);
					break;

				case 2:
					if (this.ready) {
						graphics.setColor(backgroundColor);
						graphics.fillRect(0, 0, 128, 128);

						playfield.paint(graphics);

						drawHud(graphics);
						// The spotted sequence marks the guard that saw the player, and from frame
						// 21 every other guard as well.
						if (phase == 3) {
							frameCounter++;
							drawSprite(caughtBy, graphics);
							if (frameCounter > 20) {
								for (int i = 0; i < sprites.length; i++) {
									if (sprites[i] != caughtBy) {
										drawSprite(sprites[i], graphics);
									}
								}
							}
						}

						// Mind-trick icons show steadily until the last 30 cooldown ticks, then
						// blink every 4 ticks.
						if (alertCooldown > 30 || (alertCooldown & 4) != 0) {
							for (int i = sprites.length - 1; i >= 0; i--) {
								Sprite sprite = sprites[i];
								if ((sprite.walker.direction & 4) != 0) {
									int screenX = playfield.screenX(sprite);
									int screenY = playfield.screenY(sprite);
									if (sprite.kind == 3) {
										screenX += 5;
										screenY -= 15;
									} else {
										screenX -= 2;
										screenY -= 18;
									}
									// Draws only when the image can overlap the 128-pixel screen.
									if (screenX > -26 && screenX < 128 && screenY > -38 && screenY < 128) {
										graphics.drawImage(mindTrickImage, screenX, screenY, 20);
									}
								}
							}
						}

						// Covers the screen in the fade colour using 16-row bands from one reused
						// ARGB 4444 buffer, 8 bands for 128 rows.
						if (fadeState != 2) {
							int fadeH = 16;
							short[] fadeRow = new short[fadeH * 128];

							for (int i = fadeRow.length - 1; i >= 0; i--) {
								fadeRow[i] = (short) fadeLevel;
							}

							DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

							for (int i = 0; i < 128; i += fadeH) {
								directGraphics.drawPixels(fadeRow, true, 0, 128, 0, i, 128, fadeH, 0, 4444);
							}

							// Moves one alpha step of 0x1000 every 100 ms. A full fade takes 15
							// steps, about 1.5 s, plus one more to settle into steady state 2,
							// which run watches for.
							if (System.currentTimeMillis() - lastTickMillis > 100L) {
								lastTickMillis = System.currentTimeMillis();
								if (fadeState == 0) {
									if (fadeLevel < 0xf000) {
										fadeLevel += 4096;
										if (fadeLevel > 0xf000) {
											fadeLevel = 0xf000;
										}
									} else {
										fadeState = 2;
									}
								} else if (fadeLevel > 0) {
									fadeLevel -= 4096;
									if (fadeLevel < 0) {
										fadeLevel = 0;
									}
								} else {
									fadeState = 2;
								}
							}
						}
					}

					break;

				case 4:
					drawResult(graphics);
					break;

				case 5:
					drawVictory(graphics);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Draws the blinking alert marker above a guard, at the same offset for both kinds;
	 * frameCounter bit 2 picks frame 0 or 1, switching every 4 frames.
	 */
	public void drawSprite(Sprite sprite, Graphics graphics) {
		if (sprite == null) {
			return;
		}

		int screenX = playfield.screenX(sprite);
		int screenY = playfield.screenY(sprite);

		if (sprite.kind == 3) {
			screenX += 4;
			screenY -= 20;
		} else {
			screenX += 4;
			screenY -= 20;
		}

		if (screenX > -26 && screenX < 128 && screenY > -38 && screenY < 128) {
			alertSheet.drawFrame(((frameCounter & 4) >> 2), graphics, screenX, screenY, 20);
		}
	}

	/**
	 * Draws the HUD ring with one pip per 4096 of alert energy, and outside practice runs and
	 * shows the clock. The clock ticks once per second of lastTickMillis, and only while not
	 * fading out or spotted.
	 */
	public void drawHud(Graphics graphics) {
		int pipCount = moveProgress >> 12;

		graphics.drawImage(hudImage, 91, 92, 20);

		for (int i = 0; i < pipCount; i++) {
			graphics.drawImage(flashImage, hudPipXs[i], hudPipYs[i], 20);
		}
		if (!practice) {
			if (fadeState != 0 && phase != 3) {
				long now = System.currentTimeMillis();
				if (now - lastTickMillis > 1000L) {
					lastTickMillis = now;
					secondsOnes--;
					if (secondsOnes < 0) {
						secondsOnes = 9;
						secondsTens--;
						if (secondsTens < 0) {
							secondsTens = 5;
							minutes--;
							// Running out of time works like being spotted: results in phase 3 and
							// a lost continue, with the score recorded when continues reach zero.
							if (minutes < 0) {
								secondsOnes = 0;
								secondsTens = 0;
								minutes = 0;
								state = 4;
								phase = 3;
								continues--;
								if (continues == 0) {
									midlet.addScore(totalScore, difficulty);
								}
							}
						}
					}
					// Warning sound once the clock reads 0:09.
					if ((minutes == 0) && (secondsTens == 0) && (secondsOnes == 9)) {
						playSound(6);
					}
				}
			}

			// Frame 10 of the digit sheet sits between the minutes digit and the tens digit.
			digitSheet.draw(10, graphics, 10, 4);
			digitSheet.draw(minutes, graphics, 4, 4);
			digitSheet.draw(secondsTens, graphics, 15, 4);
			digitSheet.draw(secondsOnes, graphics, 23, 4);
		}
	}

	/**
	 * Shows the level number within its difficulty, so medium level 8 shows as Level 1; the time
	 * limit appears only outside practice.
	 */
	public void drawLevelIntro(Graphics graphics) {
		Font font = graphics.getFont();

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);

		graphics.setColor(16772710); //font colour
		int levelNumber = level;
		if (difficulty == 1) {
			levelNumber = levelNumber - 7;
		} else if (difficulty == 2) {
			levelNumber = levelNumber - 20;
		} else if (difficulty == 3) {
			levelNumber = levelNumber - 40;
		}

		if (levelNumber > 0) {
			graphics.drawString("Level " + levelNumber, 64, 44, 1 | 16);
		}
		if (!practice && timeLimit != 0) {
			int minutes = timeLimit / 60;
			int tens = timeLimit % 60 / 10;
			int ones = timeLimit % 10;

			graphics.drawString("Time Limit: " + minutes + ":" + tens + ones, 64, 64, 1 | 16);
		}
		if (loading) {
			graphics.drawString("Loading\u2026", 5, 111, 4 | 16);
		} else {
			graphics.drawString("OK", 5, 111, 4 | 16);
		}
	}

	/**
	 * Phase 3 shows the spotted or out-of-time text with the continues left. Otherwise it shows a
	 * level summary with scores and the percentage of the difficulty done; medium level 14 is
	 * level 7 of 13, which gives 53%.
	 */
	public void drawResult(Graphics graphics) {
		Font font = graphics.getFont();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);

		graphics.setColor(16772710);

		String title;
		String text1 = "";
		String text2 = "";
		String text3 = "";
		int textY1, textY2, textY3, textY4 = 0, textX = 64;

		if (phase == 3) {
			textY1 = 5;
			textY2 = 45;
			textY3 = 85;
			if (minutes == 0 && secondsTens == 0 && secondsOnes == 0) {
				title = "You ran out of time!";
			} else {
				title = "You were spotted!";
			}

			if (practice || continues != 0) {
				if (!practice) {
					text1 = "Continues left: " + continues;
				}
				text2 = "Get Ready!";
			} else {
				text2 = "Game Over";
				text1 = "Continues left: " + continues;
			}

			graphics.drawString("OK", 5, 111, 4 | 16);
		} else { // Level completed
			int levelsPerDiff = 7;

			int levelInDifficulty = level;
			// Difficulty - Levels per
			if (difficulty == 1) {
				levelsPerDiff = 13;
				levelInDifficulty = levelInDifficulty - 7;
			} else if (difficulty == 2) {
				levelsPerDiff = 20;
				levelInDifficulty = levelInDifficulty - 20;
			} else if (difficulty == 3) {
				levelsPerDiff = 5;
				levelInDifficulty = levelInDifficulty - 40;
			}
			int completedPercentage = 100 * levelInDifficulty / levelsPerDiff;
			title = "Level " + levelInDifficulty + " completed";

			if (!practice) {
				text1 = "Level Score: " + levelScore;
			}

			if (!practice) {
				text2 = "Total Score: " + totalScore;
				text3 = completedPercentage + "% complete";
			}
			textY1 = 5;
			textY2 = 36;
			textY3 = 67;
			textX = 64;
			textY4 = 100;

			if (practice) {
				graphics.drawString("Next", 5, 111, 4 | 16);
			}
		}

		MenuScreen.drawWrappedTextLeading(graphics, title, textX, textY1, 122, 128, font, 3, true, 17);
		MenuScreen.drawWrappedTextLeading(graphics, text1, textX, textY2, 122, 128, font, 3, true, 17);
		MenuScreen.drawWrappedTextLeading(graphics, text2, textX, textY3, 122, 128, font, 3, true, 17);
		MenuScreen.drawWrappedTextLeading(graphics, text3, textX, textY4, 122, 128, font, 3, true, 17);
	}

	/**
	 * Final screen for each difficulty with the total score, plus a record line when addScore
	 * reported a new one.
	 */
	public void drawVictory(Graphics graphics) {
		Font font = graphics.getFont();
		int lineHeight = font.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);

		graphics.setColor(16772710);

		String text = "";
		String text1 = "";
		String scoreLine = "Score: " + totalScore;
		String recordLine = "";

		if (newRecord) {
			recordLine = "New Record!";
		}

		if (difficulty == 0) {
			text = "Congratulations! Easy mode completed!";
			text1 = "Now try Medium";
		} else if (difficulty == 1) {
			text = "Congratulations! Medium mode completed!";
			text1 = "Now try Hard";
		} else if (difficulty == 2) {
			text = "Congratulations! Hard mode completed!";
		} else if (difficulty == 3) {
			text = "Congratulations! Master mode completed!";
		}

		graphics.drawString("Next", 5, 111, 4 | 16);
		MenuScreen.drawWrappedTextLeading(graphics, text + "\n" + text1 + "\n" + scoreLine + "\n" + recordLine, 64, 2, 122, 128, font, 0, true, 17);
	}

	/**
	 * Uses a full alert bar to trick the guards nearest the player by squared distance, all of
	 * them on ties (up to 8 slots), for 100 ticks. The player turns along the larger axis toward
	 * the first nearest guard: player (3,4) and guard (3,6) give towardsRow 2 and pose 24. It
	 * costs the whole bar and 250 of time bonus, and sets phase 2. Without a full bar it returns
	 * false and does nothing.
	 */
	public boolean triggerAlert() {
		if (moveProgress == 0x10000) {
			int nearestDistance = Integer.MAX_VALUE;
			int[] nearest = {-1, -1, -1, -1, -1, -1, -1, -1};
			int nearestCount = 1;
			int unusedCount = 0;
			int playerCol = player.colIndex;
			int playerRow = player.rowIndex;
			int colDelta = 0;
			int rowDelta = 0;
			int towardsCol = 0;
			int towardsRow = 0;

			// Find the guards closest to the player
			for (int i = 0; i < sprites.length; i++) {
				colDelta = playerCol - sprites[i].getColumn();
				rowDelta = playerRow - sprites[i].getRow();
				int distance = colDelta * colDelta + rowDelta * rowDelta;

				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearestCount = 1;
					nearest[nearestCount - 1] = i;
					towardsCol = -colDelta;
					towardsRow = -rowDelta;
				} else if (distance == nearestDistance) {
					nearestCount++;
					nearest[nearestCount - 1] = i;
				}
			}

			for (int j = 0; j < nearestCount; j++) {
				// Bit 4 in direction marks a tricked guard; run clears it when the cooldown ends.
				sprites[nearest[j]].walker.direction += 4;
			}

			alertCooldown = 100;

			// Face the player towards the nearest guard
			if (Math.abs(towardsCol) > Math.abs(towardsRow)) {
				if (towardsCol > 0) {
					player.baseX = 22;
				} else {
					player.baseX = 21;
				}
			} else if (towardsRow > 0) {
				player.baseX = 24;
			} else {
				player.baseX = 23;
			}

			moveProgress -= 0x10000;
			playSound(4);
			timeBonus -= 250;
			phase = 2;
			return true;
		}
		return false;
	}

	/**
	 * Handles keys for each state. In play, the idle phase starts moves, scroll mode and alerts,
	 * while any other phase only queues the next direction.
	 */
	public void keyPressed(int keyCode) {
		switch (state) {
			case 0:
				// Skips ahead: the first press jumps to the second image, and a later one ends the
				// splash within two ticks.
				if (keyCode == -7 || keyCode == -6) {
					if (stateTimer < 40) {
						stateTimer = 40;
					} else {
						stateTimer = 79;
					}
				}
				break;
			case 1:
				// OK is ignored until loadLevel clears loading.
				if (!loading) {
					if (keyCode == -6 || keyCode == -5) {
						stateTimer = 0;
						state = 2;
					}
				}
				break;
			case 2:
				if (phase == 0) {
					switch (keyCode) {
						case -1:
						case '2':
							// In scroll mode these keys scroll the view instead of walking.
							if (moveState != 0) {
								moveState = 4;
								keyHeld = true;
						} else {
							moveRight();
						}
						break;

						case -2:
						case '8':
							if (moveState != 0) {
								moveState = 5;
								keyHeld = true;
						} else {
							moveLeft();
						}
						break;

						case -3:
						case '4':
							if (moveState == 0) {
								moveUp();
						}
						break;

						case -4:
						case '6':
							if (moveState == 0) {
								moveDown();
						}
						break;

						case 35: // Alert
						case 42: // Alert
							triggerAlert();
							break;

						case '0':
							if (moveState == 0) {
								moveState = 1;
								playSound(5);
							} else {
								moveState = 2;
							}

							break;

						case -7: // pause
							ticker.stop();
							unloadImages();
							midlet.showPauseMenu();
							break;
					}
				} else {
					// Queue codes match the switch in updateMovement: '2' queues 0 (rowIndex+1),
					// '8' queues 1, '4' queues 3 and '6' queues 2.
					switch (keyCode) {
						case -1:
						case '2':
							if (moveState == 0) {
								pendingDir = 0;
								keyPending = true;
							}
							break;
						case -2:
						case '8':
							if (moveState == 0) {
								pendingDir = 1;
								keyPending = true;
							}
							break;
						case -3:
						case '4':
							if (moveState == 0) {
								pendingDir = 3;
								keyPending = true;
							}
							break;
						case -4:
						case '6':
							if (moveState == 0) {
								pendingDir = 2;
								keyPending = true;
							}
							break;
						case -7:
							ticker.stop();
							unloadImages();
							midlet.showPauseMenu();
					}
				}
				break;
			case 4:
				// Select keys end the wait at once, since run advances when stateTimer reaches 50.
				if (keyCode == -6 || keyCode == -5) {
					stateTimer = 50;
				} else if (keyCode == -7) {
					if (phase == 3) {
						ticker.stop();
						unloadImages();
						if (practice) {
							midlet.showLevelMenu(difficulty);
						} else {
							midlet.showPauseMenu();
						}
					} else {
						ticker.stop();
						unloadImages();
						midlet.showPauseMenu();
					}
				}

				break;

			case 5:
				if (keyCode == -6 || keyCode == -5) {
					ticker.stop();

					unloadImages();
					midlet.returnToMainMenu();
				}
				break;
		}
	}

	/**
	 * Each move method sets the direction and phase 1, then checks the target cell. It stops at
	 * once if that cell is off the map, not a 0 or 5 tile, or blocked; otherwise it sets the first
	 * walk pose and marks the key as held.
	 */
	public void moveLeft() {
		moveDir = 1;
		phase = 1;

		if (player.rowIndex == 0
			|| tileMap[player.colIndex][player.rowIndex - 1] != 0
			&& tileMap[player.colIndex][player.rowIndex - 1] != 5
			|| !isFree(player.colIndex, player.rowIndex - 1)) {
			stopMove();
		} else {
			keyHeld = true;
			player.baseX = 11;
			turnCounter = 0;
		}
	}

	public void moveRight() {
		moveDir = 0;
		phase = 1;

		if (player.rowIndex >= columns - 1
			|| tileMap[player.colIndex][player.rowIndex + 1] != 0
			&& tileMap[player.colIndex][player.rowIndex + 1] != 5
			|| !isFree(player.colIndex, player.rowIndex + 1)) {
			stopMove();
		} else {
			keyHeld = true;
			player.baseX = 16;
			turnCounter = 0;
		}
	}

	public void moveDown() {
		moveDir = 2;
		phase = 1;

		if (player.colIndex == 7
			|| tileMap[player.colIndex + 1][player.rowIndex] != 0
			&& tileMap[player.colIndex + 1][player.rowIndex] != 5
			|| !isFree(player.colIndex + 1, player.rowIndex)) {
			stopMove();
		} else {
			keyHeld = true;
			player.baseX = 1;
			turnCounter = 0;
		}
	}

	public void moveUp() {
		moveDir = 3;
		phase = 1;

		if (player.colIndex == 0
			|| tileMap[player.colIndex - 1][player.rowIndex] != 0
			&& tileMap[player.colIndex - 1][player.rowIndex] != 5
			|| !isFree(player.colIndex - 1, player.rowIndex)) {
			stopMove();
		} else {
			keyHeld = true;
			player.baseX = 6;
			turnCounter = 0;
		}
	}

	/**
	 * Cells are blocked only by tricked guards and only while an alert lasts; with no alert every
	 * cell is free.
	 */
	public boolean isFree(int colIndex, int rowIndex) {
		if (0 != alertCooldown) {
			for (int i = 0; i < sprites.length; i++) {
				Sprite sprite = sprites[i];
				if ((sprite.walker.direction & 4) != 0
					&& sprite.getColumn() == colIndex
					&& sprite.getRow() == rowIndex) { // blocked by a tricked guard
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Any release clears both flags, whichever key it was.
	 */
	public void keyReleased(int keyCode) {
		keyHeld = false;
		keyPending = false;
	}

	/**
	 * Acts only while stepping. It returns to phase 0, resets the draw offset and turn counter,
	 * and sets the idle pose for the last direction: 15, 10, 0 or 5.
	 */
	public void stopMove() {
		if (phase == 1) {
			phase = 0;
			player.biasX = baseX;
			player.biasY = baseY;
			turnCounter = 0;

			switch (moveDir) {
				case 0:
					player.baseX = 15;
					break;
				case 1:
					player.baseX = 10;
					break;
				case 2:
					player.baseX = 0;
					break;
				case 3:
					player.baseX = 5;
					break;
			}
		}
	}

	/**
	 * Plays only when sound is on; ids without a preloaded Sound, including 6 and 7, are loaded
	 * from their resource for each play.
	 */
	public void playSound(int id) {
		if (midlet.soundOn) {
			if (sounds[id] != null) {
				sounds[id].play(1);
			} else {
				String path = "";
				switch (id) {
					case 0:
						path = "/res/fwd.ott";
						break;
					case 1:
						path = "/res/back.ott";
						break;
					case 2:
						path = "/res/door.ott";
						break;
					case 3:
						path = "/res/spot.ott";
						break;
					case 4:
						path = "/res/trick.ott";
						break;
					case 5:
						path = "/res/sight.ott";
						break;
					case 6:
						path = "/res/countdwn.ott";
						break;
					case 7:
						path = "/res/exit.ott";
				}
				loadSound(path).play(1);
			}
		}
	}

	public void loadSounds() {
		sounds = new Sound[8];
		sounds[0] = loadSound("/res/fwd.ott");
		sounds[1] = loadSound("/res/back.ott");
		sounds[2] = loadSound("/res/door.ott");
		sounds[3] = loadSound("/res/spot.ott");
		sounds[4] = loadSound("/res/trick.ott");
		sounds[5] = loadSound("/res/sight.ott");
	}

	/**
	 * Reads at most 256 bytes in a single read into a Sound of type 1; any failure returns null.
	 */
	public Sound loadSound(String path) {
		Sound result;
		byte[] buffer = new byte[256];
		Sound sound = null;
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			int read = stream.read(buffer);
			stream.close();
			byte[] data = new byte[read];
			System.arraycopy(buffer, 0, data, 0, read);
			sound = new Sound(data, 1);
		} catch (Exception ex) {
		}
		result = sound;
		return result;
	}

	/**
	 * Frees the large sheet images and clears ready so paint skips the play screen; loadImages
	 * must run before play resumes.
	 */
	public void unloadImages() {
		ready = false;
		jediSheet.sheetImage = null;
		droidSheet.sheetImage = null;
		geonosianSheet.sheetImage = null;
		alertSheet.sheetImage = null;

		System.gc();
	}

	public void loadImages() {
		ready = true;
		try {
			jediSheet.sheetImage = Image.createImage("/res/jedi.png");
			droidSheet.sheetImage = Image.createImage("/res/droid.png");
			geonosianSheet.sheetImage = Image.createImage("/res/geonosian.png");
			alertSheet.sheetImage = Image.createImage("/res/alert.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Restarts ticking if needed and resets lastTickMillis so that time spent hidden is not taken
	 * off the clock.
	 */
	public void showNotify() {
		if (ticker == null || ticker.timer == null) {
			ticker = new Ticker(this);
		}

		lastTickMillis = System.currentTimeMillis();
	}

	public void hideNotify() {

		pauseGame();
	}

	/**
	 * Acts only if a ticker is running. It stops the ticker and the sounds, and outside the splash
	 * it frees images and opens the pause menu.
	 */
	public void pauseGame() {
		if (ticker != null) {
			if (ticker.timer != null) {
				ticker.stop();
			} else {
				return;
			}
			stopSounds();
			if (state != 0) {
				unloadImages();
				keyHeld = false;
				midlet.showPauseMenu();
			}
			return;
		}
	}

	public void stopSounds() {
		if (sounds != null) {
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i] != null) {
					sounds[i].stop();
				}
			}
			return;
		} else {
			return;
		}
	}

	/**
	 * Per-level bonus pools, restored before each new level.
	 */
	public void setBonus() {
		bonusScore = 2000;
		timeBonus = 1000;
	}

	/**
	 * Reads length-prefixed PNGs from images.dat in a fixed order: 15 tile images recoloured with
	 * palette_N, then the background, shadow and overlay with palettes a, c and d. Next comes one
	 * image kept as it is in slot 16 for the goal, then the item sheet with palette b. An existing
	 * playfield, goal tile and special tile are given the new images.
	 */
	public void loadPalette(int index) {
		// Load the level images from images.dat, recoloured with the palettes of this set
		DataInputStream images = null;
		try {
			byte[] files = readResource("palette_" + index);
			images = new DataInputStream(getClass().getResourceAsStream("/res/images.dat"));
			tileImages = new Image[17];

			byte[] palette;
			int length;
			byte[] data;

			for (int i = 0; i < 15; i++) {
				length = readIntFrom(images);
				data = new byte[length];
				images.readFully(data, 0, length);
				applyPalette(data, files);
				tileImages[i] = Image.createImage(data, 0, length);
			}

			// Background image
			palette = readResource("palette_" + index + "a");
			length = readIntFrom(images);
			data = new byte[length];
			images.readFully(data, 0, length);
			applyPalette(data, palette);
			backgroundImage = Image.createImage(data, 0, length);

			// Shadow image
			palette = readResource("palette_" + index + "c");
			length = readIntFrom(images);
			data = new byte[length];
			images.readFully(data, 0, length);
			applyPalette(data, palette);
			shadowImage = Image.createImage(data, 0, length);

			// Overlay image
			palette = readResource("palette_" + index + "d");
			length = readIntFrom(images);
			data = new byte[length];
			images.readFully(data, 0, length);
			applyPalette(data, palette);
			overlayImage = Image.createImage(data, 0, length);
			if (playfield != null) {
				playfield.buildTiles(backgroundImage, shadowImage, overlayImage);
			}

			length = readIntFrom(images);
			data = new byte[length];
			images.readFully(data, 0, length);
			tileImages[16] = Image.createImage(data, 0, length);
			if (goalTile != null) {
				goalTile.image = tileImages[16];
			}

			// Item sheet
			palette = readResource("palette_" + index + "b");
			length = readIntFrom(images);
			data = new byte[length];
			images.readFully(data, 0, length);
			applyPalette(data, palette);
			itemSheet = new TileSheet(Image.createImage(data, 0, length), 1, 2, true);
			if (specialTile != null) {
				specialTile.animation = itemSheet;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (images != null) {
					images.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads /res/<name>.dat with a single read of at most 256 bytes; returns null on failure.
	 */
	public byte[] readResource(String name) {
		byte[] result;

		byte[] buffer = new byte[256];
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream("/res/" + name + ".dat");
			int read = stream.read(buffer);
			result = new byte[read];
			System.arraycopy(buffer, 0, result, 0, read);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ex) {
			}
		}

		return result;

	}

	// Replaces the data of the PLTE chunk of a PNG with the given palette
	public static void applyPalette(byte[] bitmap, byte[] palette) {

		// Walks PNG chunks from offset 8, just past the signature, where each chunk takes its
		// length plus 12 bytes for length, type and CRC. At PLTE it copies length plus 4 bytes, so
		// the palette must hold the PLTE data followed by its 4-byte CRC.
		int paletteLength = 8;
		int chunkLength = 0;

		for (int chunkCount = 0; paletteLength < 1860 || chunkCount > 20; chunkCount++) {
			chunkLength = bytesToInt(copyBytes(bitmap, paletteLength, 4));
			if (new String(copyBytes(bitmap, paletteLength + 4, 4)).equals("PLTE")) {
				System.arraycopy(palette, 0, bitmap, paletteLength + 8, chunkLength + 4);
				break;
			}

			paletteLength += chunkLength + 12;
		}
	}

	/**
	 * Returns a copy of `to` bytes starting at `from`; the parameter named to is a count.
	 */
	public static final byte[] copyBytes(byte[] bytes, int from, int to) {
		byte[] result = new byte[to];
		System.arraycopy(bytes, from, result, 0, to);
		return result;
	}

	/**
	 * Reads the first four bytes as an unsigned big-endian int; {0, 0, 1, 2} gives 258.
	 */
	public static final int bytesToInt(byte[] bytes) {
		int[] values = new int[bytes.length];

		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] < 0) {
				values[i] = 256 + bytes[i];
			} else {
				values[i] = bytes[i];
			}
		}

		int value = (values[0] << 24) + (values[1] << 16) + (values[2] << 8) + values[3];

		return value;
	}

	/**
	 * Reads a big-endian 4-byte length prefix one byte at a time.
	 */
	public static final int readIntFrom(InputStream stream) throws IOException {
		byte[] bytes = new byte[4];

		for (int i = 0; i < 4; i++) {
			bytes[i] = (byte) stream.read();
		}

		return bytesToInt(bytes);
	}
}
