/*
 * Runs one kart race on a 176x220 screen. It loads three tile layers, the track and the kart
 * images from resources, sets up the player kart and an optional second kart, and then drives a
 * state machine from run(). gameState orders the phases: loading (0), load wipe (1), fade (2),
 * track flyover (6) or its two-player shortcut (7), countdown (3), racing (4) and the closing wipe
 * (5). During racing it steps the karts, resolves collisions against layer masks and between
 * karts, detects overtakes and lap completions, and formats lap times that paint() draws.
 * loadTrack must run before setupRace, which builds karts on trackMap. loadCarImages must run
 * before racing, because collision and drawing read the frame sizes, masks and images it fills.
 */
package com.bradetro.j2me.francis;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.thomas.TrackMap;
import com.bradetro.j2me.ui.GameCanvas;
import com.bradetro.j2me.ui.TimerTicker;
import com.bradetro.j2me.util.Vec3;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts both as the canvas and as the Runnable handed to its TimerTicker. The tick in run() and the
 * key callbacks change the same fields, and only startTimer and stopTimer are synchronized.
 */
public final class RaceCanvas extends GameCanvas implements Runnable {
	/**
	 * Texts are used in reverse: the countdown starts at the last entry and ends on index 0, which
	 * plays sound 7 instead of 6. The array must be assigned before startCountdown runs.
	 */
	public static String[] countdownTexts;
	public boolean anchorTopLeft = false;
	public static final int[] tireKindCents = (new int[] {
		525824, 1314560, 2169088, 3154944, 4206848, 5324288, 6572800,
		7756288, 9005056, 10253568, 11371264, 12488960, 13606144,
		14592000, 15446528, 16235008, 16761088
	});
	/**
	 * Indexed by the opponent selection in setupRace and gives the assisted opponent's difficulty.
	 * It has seven entries, so selectionIndex must be 0 to 6 in mode 1.
	 */
	public static final byte[] tireSizeIndex;
	/**
	 * For each selection, three tuning levels applied to the opponent's tuning slots 0, 1 and 2. A
	 * value of 1 or less leaves that slot at its default.
	 */
	public static final byte[][] tyreStatIndecies;
	public static final int[] tireFrameX;
	public static final int[] tireFrameY;
	public FrancisMidlet midlet;
	public TimerTicker thread;
	public byte[][] packedData;
	public Image[][] carImages;
	public Image[] carShadowImages;
	public Image[] smokeImages;
	/**
	 * Two badges indexed by racePosition: 0 while the player is level or ahead, 1 while behind the
	 * opponent.
	 */
	public static Image[] positionBadges;
	/**
	 * Written by advanceCars on every racing tick and read by paint. Outside mode 1 the comparison
	 * is skipped, so the value stays 0.
	 */
	public static int racePosition;
	/**
	 * Counts flyover frames. run() halves it, so the camera moves to the next track segment every
	 * second frame.
	 */
	static int flyoverStep;
	public int smokeFrame;
	/**
	 * Milliseconds left on the current smoke frame. tickAnimation carries any overshoot into the
	 * next 100 ms period.
	 */
	public int smokeTimer = 100;
	public static Font bigFont;
	public static Font smallFont;
	private Font labelFont;
	/**
	 * Laid out as sign, two minute digits, ':', two second digits, '.', three millisecond digits.
	 * stepCar fills slots 0 to 2, 4 to 5 and 7 to 9, and paint draws all ten. Example: 83456 ms
	 * becomes " 01:23.456".
	 */
	char[] endLapTimeBuffer = (new char[] {
		' ', ' ', ' ', ':', ' ', ' ', '.', ' ', ' ', ' '
	});
	/**
	 * Milliseconds the lap time stays on screen. It is set to 5000, counted down by tickAnimation,
	 * and drives the blink and fade in run().
	 */
	public int lapTimeDisplay;
	/**
	 * Either 0 or 1, selecting the live playerKarts slot. In two-player mode it advances after
	 * each finished run, so the two players race the same track in turn.
	 */
	public int currentPlayer;
	public Kart[] playerKarts = new Kart[2];
	public Kart kart2;
	public Kart playerCar;
	/**
	 * Index 0 is the live player kart and index 1 the second kart when one exists; carImages uses
	 * the same indices.
	 */
	public Kart[] kartArray;
	/**
	 * For each sprite segment, an [x][y] grid of solid pixels. The field is static, so the grids
	 * are decoded once and kept for later races.
	 */
	public static boolean[][][] collisionMasks;
	/**
	 * impulseVec, normalVec and contactVec are scratch vectors reused by resolveCollision, so no
	 * vectors are allocated during a tick.
	 */
	public Vec3 impulseVec;
	public Vec3 normalVec;
	public Vec3 contactVec;
	public Vec3 spareVec;
	public Track trackMap;
	public TrackMap bgLayer;
	public TrackMap animLayer;
	public TrackMap fxLayer;
	/**
	 * 0 has no second kart, 1 adds a second kart driven through sense(), and 2 adds a second kart
	 * that replays data given to loadSecondCarData.
	 */
	public int gameMode;
	public int gameState;
	/**
	 * Milliseconds left in the current phase. Each phase reloads it: 2000 for the fade, 1000 per
	 * countdown step, 750 after finishing and 1500 for the closing wipe.
	 */
	public int stateTimer;
	public int loadProgress;
	public int loadTotal;
	/**
	 * Holds an alpha value in the top byte (alpha << 24). A value of 0 hides the lap-time overlay
	 * in paint.
	 */
	public int fadeColour;
	public int countdownIndex;
	public String gameMessage;
	/**
	 * Pixel offset shared by the wipes and the sliding message text; its meaning depends on
	 * gameState.
	 */
	public int wipeOffset;
	/**
	 * Time of the last tick. Frame deltas and lap times are measured against it, so it is reset
	 * whenever timing restarts.
	 */
	public long prevClock;
	public long frameDelta;
	/**
	 * Time the last overtake sound played; it limits those sounds to one per second.
	 */
	public long lastPositionSound;
	public boolean isPaused;
	public boolean isWaitingToStart;
	public boolean boostReady;
	/**
	 * Set before the canvas hides itself for the menu or the results, so that the following
	 * hideNotify does not pause again. startTimer clears it, and hideNotify consumes it.
	 */
	public boolean suppressPause;
	/**
	 * Fixed-point position that shadows are cast from; drawCarShadow projects airborne karts away
	 * from it.
	 */
	public Vec3 lightSource;
	public Vec3 shadowDir = new Vec3();
	/**
	 * Set when pausing into the menu. resumeTiming adds the time since then to each kart's
	 * clockBase and zeroes it again.
	 */
	private long pauseStartTime;
	public int trackId;
	public Image[][] colouredCarImages;
	/**
	 * Static, so both karts drawn by drawCar share one streak. powerslideCount counts the frames
	 * in the current streak, and powerslideTotal accumulates finished streaks.
	 */
	private static boolean powersliding;
	private static int powerslideCount;
	public static int powerslideTotal;
	public int opponentIndex;
	/**
	 * Selects which /res/car<n>.dat file loadCarImages reads the car frames from.
	 */
	public static int tireFrameIndex;
	/**
	 * PNG bytes for each car frame. loadCarImages patches each palette into these arrays in place.
	 */
	public byte[][] carImageData;

	static {
		int[][] kartColours = {
			{15633152, 16751625}, {12000335, 15415888},
			{15581063, 15584159, 16772039, 16046772},
			{13734204, 9721873}, {14937495, 9351756},
			{12978688, 14961920}, {8821248, 13920, 18560, 10926592}
		};
		tireSizeIndex = (new byte[] {
			0, 1, 2, 1, 1, 1, 1
		});
		tyreStatIndecies = (new byte[][] {
			{
				3, 3, 3
			}, {
				3, 2, 2
			}, {
				3, 2, 2
			}, {
				4, 2, 3
			}, {
				3, 3, 3
			}, {
				4, 3, 3
			}, {
				4, 2, 3
			}
		});
		tireFrameX = new int[] {
			0, 176, 176, 0
		};
		tireFrameY = new int[] {
			0, 0, 220, 220
		};
		flyoverStep = 0;
		// Font.getFont(64, 0, 16) is a proportional, plain, large font in MIDP, used for both the
		// messages and the HUD.
		bigFont = Font.getFont(64, 0, 16);
		smallFont = Font.getFont(64, 0, 16);
		powersliding = false;
		powerslideCount = 0;
		powerslideTotal = 0;
		tireFrameIndex = 2;
	}

	/**
	 * Loads the lookup tables for Track and Vec3 from /res/j once for the canvas. Any exception
	 * ends the constructor early and is ignored, so those tables may stay unloaded.
	 */
	public RaceCanvas(FrancisMidlet midlet) {
		super(midlet);
		try {
			this.midlet = midlet;
			impulseVec = new Vec3();
			normalVec = new Vec3();
			contactVec = new Vec3();
			spareVec = new Vec3();
			carImages = new Image[2][7];
			lightSource = new Vec3(524288, 524288, 100000);
			BlockReader tables = new BlockReader("/res/j");
			Track.loadTables(tables);
			Vec3.loadTables(tables);
			tables.close();
			System.gc();
			Font.getFont(64, 1, 0);
			Font.getFont(64, 1, 0);
			// Bold medium system font, used for the PL1 tags and restored after the big message
			// font in paint.
			labelFont = Font.getFont(0, 1, 0);
			Font.getFont(0, 1, 16);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Builds the player kart on trackMap, so loadTrack must have run first, and applies the three
	 * tuning values from carSetupData (at least three entries; a value below 2 keeps the default).
	 * It then creates the second kart the mode needs. Any exception stops setup at that point.
	 */
	public final void setupRace(int mode, int selectionIndex,
			byte[] carSetupData) {
		try {
			gameMode = mode;
			opponentIndex = selectionIndex;
			playerKarts[currentPlayer] = new Kart(trackMap, this);
			// The player's drive is recorded so that, in two-player mode, getRecording can pass it
			// on as the shadow for the next player.
			playerKarts[currentPlayer].recording = true;
			playerCar = playerKarts[currentPlayer];
			trackMap.addKart(playerKarts[currentPlayer]);
			playerKarts[currentPlayer].heading = playerKarts[currentPlayer].startHeading;
			if (carSetupData[2] >= 2) {
				playerKarts[currentPlayer].setTuning(2, carSetupData[2]);
			}
			if (carSetupData[0] >= 2) {
				playerKarts[currentPlayer].setTuning(0, carSetupData[0]);
			}
			if (carSetupData[1] >= 2) {
				playerKarts[currentPlayer].setTuning(1, carSetupData[1]);
			}
			if (gameMode != 0) {
				kart2 = new Kart(trackMap, this);
				// loadSecondCarData later sets this back to false and registers the kart again
				// when replay data arrives.
				kart2.side = true;
				trackMap.addKart(kart2);
				kart2.heading = kart2.startHeading;
				kartArray = (new Kart[] {
					playerKarts[currentPlayer], kart2
				});
			} else {
				kartArray = (new Kart[] {
					playerKarts[currentPlayer]
				});
				kart2 = null;
			}
			// In mode 1 the opponent is assisted, and selectionIndex picks its difficulty and
			// tuning from the two static tables.
			if (gameMode == 1) {
				kart2.assist = true;
				kart2.difficulty = tireSizeIndex[selectionIndex];
				if (tyreStatIndecies[selectionIndex][0] > 1) {
					kart2.setTuning(0, tyreStatIndecies[selectionIndex][0]);
				}
				if (tyreStatIndecies[selectionIndex][1] > 1) {
					kart2.setTuning(1, tyreStatIndecies[selectionIndex][1]);
				}
				if (tyreStatIndecies[selectionIndex][2] > 1) {
					kart2.setTuning(2, tyreStatIndecies[selectionIndex][2]);
				}
			} else {
				// Only mode 2 marks the second kart as replaying. Modes 0 and 2 start the player's
				// recording here; mode 1 does not call startRecording.
				if (mode == 2) {
					kart2.playing = true;
				}
				playerKarts[currentPlayer].startRecording();
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Valid only after setupRace in a mode that created kart2. It registers kart2 on the track
	 * again and hands it the bytes to replay. If kart2 is null, the exception is swallowed and
	 * nothing happens.
	 */
	public final void loadSecondCarData(byte[] carData) {
		try {
			kart2.side = false;
			trackMap.addKart(kart2);
			kart2.heading = kart2.startHeading;
			kart2.startPlayback(carData);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Replaces any running ticker with a new TimerTicker built with this canvas and 70. It also
	 * clears the three input flags, so keys held before a pause do not carry over. Being
	 * synchronized with stopTimer, two concurrent callers cannot both keep a ticker.
	 */
	public final synchronized void startTimer() {
		try {
			stopTimer();
			thread = new TimerTicker(this, 70);
			suppressPause = false;
			if (playerKarts[currentPlayer] != null && playerKarts[currentPlayer].flags != null) {
				playerKarts[currentPlayer].flags[0] = false;
				playerKarts[currentPlayer].flags[1] = false;
				playerKarts[currentPlayer].flags[2] = false;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Does nothing when no ticker exists; otherwise stops the ticker and drops the reference.
	 */
	public final synchronized void stopTimer() {
		try {
			if (thread != null) {
				thread.stop();
				thread = null;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Gives every kart's clock one shared timestamp, so the player and the second kart stay in
	 * step. run() calls it when the final countdown text expires.
	 */
	private void tickCars() {
		try {
			long now = System.currentTimeMillis();
			prevClock = now;
			playerKarts[currentPlayer].setClock(now);
			if (kart2 != null) {
				kart2.setClock(now);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Ends an in-game pause. Moving markTime forward by the time since the last tick keeps the
	 * pause out of the lap time; for example, prevClock 10000, now 13000 and markTime 4000 give
	 * 7000. A recorded menu pause is also added to clockBase. prevClock is reset last, so the next
	 * frameDelta starts near zero.
	 */
	private void resumeTiming() {
		try {
			// shift the lap start by the time spent paused
			playerKarts[currentPlayer].markTime -= prevClock - System.currentTimeMillis();
			if (kart2 != null) {
				kart2.markTime -= prevClock - System.currentTimeMillis();
			}
			if (pauseStartTime != 0L) {
				long pausedFor = System.currentTimeMillis() - pauseStartTime;
				pauseStartTime = 0L;
				playerKarts[currentPlayer].clockBase += pausedFor;
				if (kart2 != null) {
					kart2.clockBase += pausedFor;
				}
			}
			prevClock = System.currentTimeMillis();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * From fade, countdown or racing, it stops the ticker and opens the main menu, setting
	 * suppressPause so the resulting hideNotify does not pause twice. During loading or the load
	 * wipe it only sets isPaused, which run() turns into a menu pause when the wipe ends.
	 */
	public final void pauseGame() {
		try {
			if (gameState == 4 || gameState == 3 || gameState == 2) {
				stopTimer();
				pauseStartTime = System.currentTimeMillis();
				suppressPause = true;
				midlet.showMainMenu();
			} else {
				if (gameState == 0 || gameState == 1) {
					isPaused = true;
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * A hide that the canvas caused itself is consumed here; any other hide pauses the game.
	 */
	public final void hideNotify() {
		try {
			if (suppressPause) {
				suppressPause = false;
				return;
			}
			pauseGame();
		} catch (Exception ex) {
			return;
		}
	}

	public final void showNotify() {
	}

	/**
	 * One tick: state logic first, then the layers are shifted, redrawn and repainted. It returns
	 * at once while trackMap is null. While isPaused, states other than 1 skip the state logic but
	 * still redraw.
	 */
	public final void run() {
		try {
			if (playerKarts == null
					|| trackMap == null) {
				return;
			}
			try {
				if (!isPaused || gameState == 1) {
					long now = System.currentTimeMillis();
					frameDelta = now - prevClock;
					prevClock = now;
					if (gameState == 1) {
						// Frame deltas are capped at 100 ms, so a long stall uses up only 100 ms
						// of the wipe.
						stateTimer = (int) (stateTimer
								- (frameDelta > 100L ? 100L
										: frameDelta));
						// The load wipe ends in the 2000 ms fade. A pause requested during loading
						// becomes a menu pause at this point.
						if (stateTimer < 0) {
							gameState = 2;
							stateTimer = 2000;
							if (isPaused) {
								isPaused = false;
								pauseGame();
							}
						} else {
							// wipeOffset rises from 0 to 80 over the last second; stateTimer 500
							// gives (1000 - 500) * 80 / 1000 = 40. This state returns early and
							// skips the layer redraw.
							wipeOffset = (1000 - stateTimer) * 80 / 1000;
							requestRepaint();
							flushRepaints();
							return;
						}
					}
					if (gameState == 6) {
						// fly the camera along the track before the countdown
						int step = flyoverStep / 2;
						// Each tilePositions entry packs the column in its high nibble and the row
						// in its low nibble, and segments are 80 pixels apart, so 0x23 centres the
						// view on (200, 280).
						if (step < trackMap.tileTypes.length) {
							int col = (trackMap.tilePositions[step] & 0xf0) >> 4;
							int row = trackMap.tilePositions[step] & 0xf;
							int centreX = 80 * col + 40;
							int centreY = 80 * row + 40;
							fxLayer.setFocus(centreX, centreY);
							animLayer.setFocus(centreX, centreY);
							bgLayer.setFocus(centreX, centreY);
							flyoverStep++;
						} else {
							flyoverStep = 0;
							// After the last segment the countdown starts; a key press in
							// onKeyPressed can also cut the flyover short.
							startCountdown();
						}
					}
					if (gameState == 4) {
						// In racing, the timer only runs while the final countdown text is shown
						// or once the player kart is assisted after finishing.
						if (gameMessage != null || playerKarts[currentPlayer].assist) {
							stateTimer = (int) (stateTimer
									- (frameDelta > 100L ? 100L
											: frameDelta));
							// The start boost ends 500 ms before the final countdown text
							// disappears.
							if (gameMessage != null
									&& stateTimer - 500 < 0) {
								boostReady = false;
							}
							if (stateTimer < 0) {
								// Expiry first clears the text and gives the karts a shared clock.
								// After a finish, with no text left, it starts the 1500 ms closing
								// wipe.
								if (gameMessage != null) {
									gameMessage = null;
									tickCars();
								} else {
									lapTimeDisplay = 0;
									gameState = 5;
									stateTimer = 1500;
									wipeOffset = 0;
								}
							}
						}
						if (boostReady) {
							playerKarts[currentPlayer].grip = 65536;
						}
						tickAnimation((int) frameDelta);
						System.currentTimeMillis();
						advanceCars((int) frameDelta);
						if (lapTimeDisplay > 0) {
							// Over 4000 ms the overlay blinks every 250 ms: 4750 / 250 = 19 is odd
							// and gives opaque black, while 4500 / 250 = 18 gives 0, which paint
							// treats as hidden.
							if (lapTimeDisplay > 4000
									&& lapTimeDisplay / 250 % 2 == 0) {
								fadeColour = 0;
							} else {
								fadeColour = -16777216;
							}
							// Below 2500 ms the alpha fades linearly: 1250 ms gives 255 * 1250 /
							// 2500 = 127 in the top byte, and 0 at the end hides the overlay.
							if (lapTimeDisplay < 2500) {
								int alpha = 255 * lapTimeDisplay / 2500;
								alpha = alpha < 0 ? 0 : alpha;
								fadeColour = alpha << 24;
							}
						}
					} else {
						if (gameState == 3) {
							stateTimer = (int) (stateTimer
									- frameDelta);
							if (stateTimer > 500) {
								// The text slides from 206 toward 0 as stateTimer falls to 500.
								// Each step starts at 1000, which gives 206 * 500 / 1000 = 103,
								// the same offset showCountdownText sets. Below 500 only the alpha
								// fades.
								wipeOffset = 206 * (stateTimer - 500) / 1000;
								wipeOffset = wipeOffset < 0 ? 0 : wipeOffset;
							} else {
								wipeOffset = 0;
								int alpha = 255 * stateTimer / 500;
								alpha = alpha < 0 ? 0 : alpha;
								fadeColour = alpha << 24;
							}
							// Pressing flag 0 on the last step before zero arms the start boost.
							// Pressing it on an earlier step sets isWaitingToStart, which blocks
							// the boost for the rest of this countdown.
							if (!boostReady && !isWaitingToStart) {
								if (countdownIndex == 1) {
									if (playerKarts[currentPlayer].flags[0]) {
										boostReady = true;
									}
								} else {
									if (playerKarts[currentPlayer].flags[0]) {
										isWaitingToStart = true;
									}
								}
							}
							if (stateTimer <= 0) {
								// At index 0 the final text shows, both karts start lap timing
								// from the same instant, and racing begins. The final text stays
								// up in racing until its timer runs out.
								countdownIndex--;
								showCountdownText();
								if (countdownIndex <= 0) {
									playerKarts[currentPlayer].markTime = System.currentTimeMillis();
									if (kart2 != null) {
										kart2.markTime = playerKarts[currentPlayer].markTime;
									}
									wipeOffset = 0;
									gameState = 4;
									if (boostReady) {
										vibrate(65, 500);
									}
								}
							}
						} else {
							if (gameState == 2) {
								stateTimer = (int) (stateTimer
										- frameDelta);
								int alpha = 255 * stateTimer / 2000;
								fadeColour = 0 | (alpha < 0 ? 0 : alpha) << 24;
								// Single-player runs go to the flyover; two-player runs go to
								// state 7, which starts the countdown on the next tick without
								// one.
								if (!midlet.twoPlayer) {
									gameState = 6;
								} else {
									gameState = 7;
								}
							} else {
								if (gameState == 7) {
									startCountdown();
								} else {
									if (gameState == 5) {
										stateTimer = (int) (stateTimer
												- frameDelta);
										if (stateTimer <= 0) {
											// In two-player mode, the end of player 1's run saves
											// that run's recording as the shadow and starts a
											// mode-2 race for player 2. The end of player 2's run
											// wraps currentPlayer to 0 and shows the results. If
											// the save fails, the tick returns without redrawing.
											if (midlet.twoPlayer) {
												currentPlayer++;
												currentPlayer &= 1;
												if (currentPlayer == 0) {
													returnToMenu();
												} else {
													byte[] data = playerKarts[0]
															.getRecording();
													if (!midlet
															.saveShadow(
																	midlet.trackIndex,
																	data)) {
														return;
													}
													midlet.startRace(
															opponentIndex,
															2, false);
												}
											} else {
												returnToMenu();
											}
										} else {
											// wipeOffset grows from 0 to 362 over 1500 ms; at 750
											// ms left it is 181.
											wipeOffset = 362 - 362 * stateTimer
													/ 1500;
										}
									}
								}
							}
						}
					}
				}
				// The flyover sets the focus itself, so the kart camera is skipped there.
				if (gameState != 6) {
					updateCamera();
				}
				// All three buffers shift before any of them redraws, and the layers redraw in the
				// order bgLayer, animLayer, fxLayer.
				boolean fxDirty = fxLayer.shiftBuffer();
				boolean animDirty = animLayer.shiftBuffer();
				boolean bgDirty = bgLayer.shiftBuffer();
				bgLayer.redraw(bgDirty);
				animLayer.redraw(animDirty);
				fxLayer.redraw(fxDirty);
				requestRepaint();
				flushRepaints();
				return;
			} catch (Exception ex) {
				return;
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Focuses all three layers on the player kart's position plus its slide, with an offset tied
	 * to velocity. Once the player is assisted or the closing wipe runs, the offset is zero.
	 */
	public final void updateCamera() {
		try {
			if (playerKarts[currentPlayer].assist || gameState == 5) {
				fxLayer.updateCamera(0, 0);
				animLayer.updateCamera(0, 0);
				bgLayer.updateCamera(0, 0);
			} else {
				if (playerCar != null) {
					if (playerCar.state == 0) {
						playerCar.computeDrive();
					}
					int cameraX = Track.toUnits(playerCar.posX
							+ playerCar.slideX);
					int cameraY = Track.toUnits(playerCar.posY
							+ playerCar.slideY);
					int offsetX = 0;
					int offsetY = 0;
					if (playerCar.state == 0) {
						// lead the camera in the direction of travel
						offsetX = -72 * (playerCar.velocity.xComp / 250000);
						offsetY = -70 * (playerCar.velocity.yComp / 250000);
						offsetX = offsetX > 72 ? 72 : offsetX;
						offsetX = offsetX < -72 ? -72 : offsetX;
						offsetY = offsetY > 70 ? 70 : offsetY;
						offsetY = offsetY < -70 ? -70 : offsetY;
					}
					fxLayer.setFocus(cameraX, cameraY);
					fxLayer.updateCamera(offsetX, offsetY);
					animLayer.setFocus(cameraX, cameraY);
					animLayer.updateCamera(offsetX, offsetY);
					bgLayer.setFocus(cameraX, cameraY);
					bgLayer.updateCamera(offsetX, offsetY);
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Runs sensing or replay, updates grip, then steps the karts in 17 ms slices plus a remainder;
	 * for example, 40 ms becomes 17, 17 and 6. In each slice the player steps before the second
	 * kart. In mode 1, comparing who is behind before and after the steps detects overtakes.
	 */
	public final void advanceCars(int elapsed) {
		try {
			if (playerKarts[currentPlayer].assist) {
				playerKarts[currentPlayer].sense(elapsed, kart2);
			}
			playerKarts[currentPlayer].updateGrip(elapsed);
			if (kart2 != null) {
				if (kart2.assist) {
					kart2.sense(elapsed, playerKarts[currentPlayer]);
					kart2.updateGrip(elapsed);
				} else {
					if (kart2.playing) {
						kart2.advancePlayback(elapsed);
					}
				}
			}
			// 1 while the player is behind the opponent
			int behindBefore = 0;
			// Compares laps first, then segment, then position. On the same side positions compare
			// directly. On different sides each position is shifted left 12 bits and divided by
			// getTileSpeed for its segment and side: position 100 over 400 gives 1024 and 300 over
			// 1000 gives 1228, so the player counts as behind.
			if (gameMode == 1) {
				if (playerKarts[currentPlayer].laps < kart2.laps) {
					behindBefore = 1;
				} else {
					if (playerKarts[currentPlayer].laps == kart2.laps) {
						if (playerKarts[currentPlayer].segIndex < kart2.segIndex) {
							behindBefore = 1;
						} else {
							if (playerKarts[currentPlayer].segIndex == kart2.segIndex) {
								if (playerKarts[currentPlayer].side == kart2.side) {
									if (playerKarts[currentPlayer].position < kart2.position) {
										behindBefore = 1;
									}
								} else {
									int playerLength = trackMap.getTileSpeed(
											playerKarts[currentPlayer].segIndex,
											playerKarts[currentPlayer].side);
									int opponentLength = trackMap.getTileSpeed(
											kart2.segIndex,
											kart2.side);
									if ((playerKarts[currentPlayer].position << 12) / playerLength < (kart2.position << 12)
											/ opponentLength) {
										behindBefore = 1;
									}
								}
							}
						}
					}
				}
			}
			for (int step = 17; step <= elapsed; step += 17) {
				stepCar(playerKarts[currentPlayer], kart2, 17);
				if (kart2 != null) {
					stepCar(kart2, playerKarts[currentPlayer], 17);
				}
			}
			int remainder = elapsed % 17;
			if (remainder != 0) {
				stepCar(playerKarts[currentPlayer], kart2, remainder);
				if (kart2 != null) {
					stepCar(kart2, playerKarts[currentPlayer], remainder);
				}
			}
			int behindAfter = 0;
			if (gameMode == 1) {
				if (playerKarts[currentPlayer].laps < kart2.laps) {
					behindAfter = 1;
				} else {
					if (playerKarts[currentPlayer].laps == kart2.laps) {
						if (playerKarts[currentPlayer].segIndex < kart2.segIndex) {
							behindAfter = 1;
						} else {
							if (playerKarts[currentPlayer].segIndex == kart2.segIndex) {
								if (playerKarts[currentPlayer].side == kart2.side) {
									if (playerKarts[currentPlayer].position < kart2.position) {
										behindAfter = 1;
									}
								} else {
									int playerLength = trackMap.getTileSpeed(
											playerKarts[currentPlayer].segIndex,
											playerKarts[currentPlayer].side);
									int opponentLength = trackMap.getTileSpeed(
											kart2.segIndex,
											kart2.side);
									if ((playerKarts[currentPlayer].position << 12) / playerLength < (kart2.position << 12)
											/ opponentLength) {
										behindAfter = 1;
									}
								}
							}
						}
					}
				}
			}
			long sinceLast = prevClock - lastPositionSound;
			if (behindAfter != behindBefore && sinceLast > 1000L && gameMessage == null) {
				// Getting ahead plays sound 4 and falling behind plays sound 5. This happens at
				// most once per second and never while a text is showing.
				if (behindAfter < behindBefore) {
					playSound(4);
				} else {
					if (behindAfter > behindBefore) {
						playSound(5);
					}
				}
				lastPositionSound = prevClock;
			}
			racePosition = behindAfter;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Moves one kart by elapsed ms and tests collision only when its tile, segment or transform
	 * changed. It then handles a completed lap: it stores the lap time, records event 3 and may
	 * fill endLapTimeBuffer with a 5000 ms display. Returns whether a collision hit.
	 */
	public final boolean stepCar(Kart kart, Kart other, int elapsed) {
		boolean hit = false;
		try {
			int oldTileX = Track.toUnits(kart.posX);
			int oldTileY = Track.toUnits(kart.posY);
			int oldSegment = kart.segment;
			int oldTransform = kart.segmentKind;
			kart.update(elapsed, trackMap);
			kart.computeOffset();
			// Collision is only tested when the kart changed tile, sprite segment or transform.
			// Against the other kart it is only tested when that kart is not a ghost.
			if (oldTileX != Track.toUnits(kart.posX)
					|| oldTileY != Track.toUnits(kart.posY)
					|| oldSegment != kart.segment || oldTransform != kart.segmentKind) {
				// A replaying kart never collides. A live kart ignores a replaying other kart but
				// still hits the layers.
				if (!kart.playing) {
					if (other == null
							|| !other.playing) {
						hit = resolveCollision(kart, other);
					} else {
						hit = resolveCollision(kart, null);
					}
				}
			}
			boolean raceFinished = false;
			// laps exceeds lapsMark only right after a lap is crossed, and lapsMark then catches
			// up, so each lap is handled once.
			if (kart.laps <= kart.lapsMark) {
				return hit;
			}
			// Lap time is measured from prevClock, so every slice in one tick uses the same
			// timestamp.
			int lapTime = (int) (prevClock - kart.markTime);
			kart.markTime = prevClock;
			kart.lapsMark = kart.laps;
			if (!kart.playing) {
				kart.records[kart.laps - 1] = lapTime;
				kart.recordEvent(3);
				// The fifth lap ends the race for the player. If the second kart finishes while
				// the player has fewer than five laps, lapsMark becomes Integer.MAX_VALUE, so its
				// later laps are ignored and returnToMenu passes false for that case.
				if (kart.laps >= 5) {
					if (kart == playerKarts[currentPlayer]) {
						raceFinished = true;
						finishRace();
					} else {
						if (playerKarts[currentPlayer].laps < 5) {
							kart.lapsMark = Integer.MAX_VALUE;
							return hit;
						}
					}
				}
			}
			if (kart == playerKarts[currentPlayer]) {
				playSound(8);
			}
			int shownTime = -1;
			// In mode 1, once the other kart has reached at least as many laps, and in mode 2 on
			// each player lap, the difference of cumulative totals is shown. A '+' means the
			// player is slower and a '-' faster; for example, totals 61000 against 60000 for the
			// player give '+' and 1000 ms.
			if (other != null
					&& ((gameMode == 1 && other.laps >= kart.laps) || (gameMode == 2 && kart == playerKarts[currentPlayer]))) {
				lapTimeDisplay = 5000;
				int total = 0;
				int otherTotal = 0;
				for (int lap = 0; lap < kart.laps; lap++) {
					total += kart.records[lap];
					otherTotal += other.records[lap];
				}
				shownTime = Math.abs(total - otherTotal);
				if ((kart == playerKarts[currentPlayer] && total > otherTotal)
						|| (other == playerKarts[currentPlayer] && total < otherTotal)) {
					endLapTimeBuffer[0] = '+';
				} else {
					endLapTimeBuffer[0] = '-';
				}
			} else {
				// In solo mode the player sees each lap time, and after the fifth lap the race
				// total, with a blank sign.
				if (gameMode == 0
						&& kart == playerKarts[currentPlayer]) {
					lapTimeDisplay = 5000;
					if (raceFinished) {
						shownTime = 0;
						for (int lap = 0; lap < kart.laps; lap++) {
							shownTime += kart.records[lap];
						}
					} else {
						shownTime = kart.records[kart.laps - 1];
					}
					endLapTimeBuffer[0] = ' ';
				}
			}
			if (shownTime != -1) {
				// format as mm:ss.mmm
				int minutes = shownTime / 60000;
				int seconds = shownTime % 60000 / 1000;
				int millis = shownTime % 1000;
				endLapTimeBuffer[1] = (char) (48 + minutes / 10);
				endLapTimeBuffer[2] = (char) (48 + minutes % 10);
				endLapTimeBuffer[4] = (char) (48 + seconds / 10);
				endLapTimeBuffer[5] = (char) (48 + seconds % 10);
				endLapTimeBuffer[7] = (char) (48 + millis / 100);
				endLapTimeBuffer[8] = (char) (48 + millis % 100 / 10);
				endLapTimeBuffer[9] = (char) (48 + millis % 10);
				return hit;
			}
		} catch (Exception ex) {
			return hit;
		}
		return hit;
	}

	/**
	 * Counts down the lap display and advances the smoke animation at most one frame per call. The
	 * overshoot carries over: smokeTimer 30 minus 70 is -40, so the frame advances and the timer
	 * becomes 60. smokeImages must be loaded first.
	 */
	public final void tickAnimation(int elapsed) {
		try {
			if (lapTimeDisplay > 0) {
				lapTimeDisplay -= elapsed;
			}
			smokeTimer -= elapsed;
			if (smokeTimer < 0) {
				smokeFrame++;
				if (smokeFrame >= smokeImages.length) {
					smokeFrame = 0;
				}
				smokeTimer += 100;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Enters the countdown at the last text with the start flags cleared. Resetting prevClock
	 * keeps the flyover's elapsed time out of the first countdown frame.
	 */
	public final void startCountdown() {
		try {
			gameState = 3;
			stateTimer = 1000;
			countdownIndex = countdownTexts.length - 1;
			gameMessage = countdownTexts[countdownIndex];
			lapTimeDisplay = 0;
			prevClock = System.currentTimeMillis();
			isWaitingToStart = false;
			boostReady = false;
			wipeOffset = 352;
			showCountdownText();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Restarts the 1000 ms step with the text at offset 103 and fully opaque. The last text plays
	 * sound 7 and the others play sound 6.
	 */
	public final void showCountdownText() {
		try {
			gameMessage = countdownTexts[countdownIndex];
			if (countdownIndex == 0) {
				playSound(7);
			} else {
				playSound(6);
			}
			stateTimer = 1000;
			wipeOffset = 103;
			fadeColour = -16777216;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Hands the player kart to assist and stops recording. The 750 ms then runs in racing before
	 * the closing wipe starts.
	 */
	public final void finishRace() {
		try {
			playerKarts[currentPlayer].assist = true;
			playerKarts[currentPlayer].recording = false;
			stateTimer = 750;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * suppressPause is set before the ticker stops and the results show, so the hide that follows
	 * does not open the pause menu. kart2 must exist in mode 1.
	 */
	public final void returnToMenu() {
		try {
			suppressPause = true;
			boolean opponentFinished = (gameMode == 1 && kart2.lapsMark != Integer.MAX_VALUE);
			stopTimer();
			midlet.showTrackResult(opponentFinished);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Tests a kart's mask against the tile layers and, when nothing hits, against the other kart.
	 * A layer hit becomes an impulse along a normal that points from the averaged touched tiles to
	 * the kart's centre. Any hit rewinds the kart one step and recomputes its offset, and a player
	 * hit also vibrates.
	 */
	public final boolean resolveCollision(Kart kart, Kart other) {
		boolean hit = false;
		try {
			int pivotX = kart.offsetX;
			int pivotY = kart.offsetY;
			int left = Track.toUnits(kart.posX) - pivotX;
			int top = Track.toUnits(kart.posY) - pivotY;
			byte frameW = Kart.frameWidths[kart.segment];
			byte frameH = Kart.frameHeights[kart.segment];
			byte boxW = frameW;
			byte boxH = frameH;
			// When bit 0 of segmentKind is set, width and height swap for the bounding box, while
			// hitTest still gets the frame size together with the transform.
			if ((kart.segmentKind & 0x3) == 3 || (kart.segmentKind & 0x1) == 1) {
				boxW = frameH;
				boxH = frameW;
			}
			TrackMap hitLayer = null;
			// In state 1 the fxLayer is solid. The animLayer only blocks a crashed kart.
			// Otherwise, overlapping it marks the kart offTrack, and leaving it again either
			// clears stuck or, if the kart is not stuck, starts a crash with height 16384.
			if (kart.state == 1) {
				hitLayer = fxLayer;
				hit = fxLayer.hitTest(left, top, frameW,
						frameH, kart.segmentKind,
						collisionMasks[kart.segment], true);
				if (!hit) {
					if (kart.crashed) {
						hitLayer = animLayer;
						hit = animLayer.hitTest(left, top,
								frameW, frameH, kart.segmentKind,
								collisionMasks[kart.segment],
								true);
					} else if (animLayer.hitTest(left, top,
							frameW, frameH, kart.segmentKind,
							collisionMasks[kart.segment],
							true)) {
						if (!kart.offTrack) {
							kart.offTrack = true;
						}
					} else {
						if (kart.offTrack) {
							kart.offTrack = false;
							if (kart.stuck) {
								kart.stuck = false;
							} else {
								kart.crashed = true;
								kart.height = 16384;
							}
						}
					}
				}
			} else {
				// In state 4 only karts lower than 5904 can hit the animLayer, which crashes them
				// and puts them in state 1.
				if (kart.state == 4
						&& kart.height < 5904) {
					hitLayer = animLayer;
					hit = animLayer.hitTest(left, top, frameW,
							frameH, kart.segmentKind,
							collisionMasks[kart.segment],
							true);
					if (hit) {
						kart.crashed = true;
						kart.state = 1;
					}
				}
			}
			if (hit) {
				int bounceBack = 0;
				// State 3 undoes the move by restoring prevPosition and flipping side and parity;
				// state 0 retreats along the track by 8192. Both start recovery with recoil set to
				// forward speed. bounceBack makes the normal follow the impulse instead of
				// pointing away from the tiles.
				if (kart.state == 3) {
					bounceBack = 1;
					kart.position = kart.prevPosition;
					kart.side = !kart.side;
					kart.sideParity = !kart.sideParity;
					kart.startRecovery();
					kart.recoil = kart.forwardSpeed;
				} else {
					if (kart.state == 0) {
						kart.startRecovery();
						kart.recoil = kart.forwardSpeed;
						kart.computeDrive();
						trackMap.retreat(kart, 8192);
					}
				}
				// average the touched tiles to find the contact point
				int sumCol = 0;
				int sumRow = 0;
				int count = 0;
				int sumX = 0;
				int sumY = 0;
				// The lists of touched cells end at the first -1 or at the array's end. Their sums
				// give the mean cell and the mean pixel offset.
				for (int c = 0; c < hitLayer.hitColumns.length && hitLayer.hitColumns[c] != -1; c++) {
					sumCol += hitLayer.hitColumns[c];
					sumRow += hitLayer.hitRows[c];
					sumX += hitLayer.hitOffsetX[c];
					sumY += hitLayer.hitOffsetY[c];
					count++;
				}
				// The contact point is the mean offset from the box corner. The tile point is the
				// mean column times tile width plus half a tile; for example, columns 3 and 5 with
				// 16-pixel tiles give 8 * 16 / 2 + 8 = 72.
				int contactX = Track.toFixed(left + sumX / count);
				int contactY = Track.toFixed(top + sumY / count);
				int tileX = 0;
				int tileY = 0;
				if (bounceBack == 0) {
					tileX = Track.toFixed(sumCol * hitLayer.tileWidth / count
							+ (hitLayer.tileWidth >> 1));
					tileY = Track.toFixed(sumRow * hitLayer.tileHeight / count
							+ (hitLayer.tileHeight >> 1));
				}
				contactVec.clear();
				// contactVec points from the box centre to the contact point. The operands are
				// shifted down 8 bits before multiplying, which keeps the fixed-point products
				// within int range.
				contactVec.xComp = contactX - Track.toFixed(left + (boxW >> 1));
				contactVec.yComp = contactY - Track.toFixed(top + (boxH >> 1));
				impulseVec.clear();
				impulseVec.xComp = (kart.recoil >> 8) * (contactVec.yComp >> 8);
				impulseVec.yComp = (kart.recoil >> 8) * (contactVec.xComp >> 8);
				impulseVec.add(kart.velocity);
				normalVec.clear();
				if (bounceBack != 0) {
					normalVec.xComp = impulseVec.xComp;
					normalVec.yComp = impulseVec.yComp;
				} else {
					normalVec.xComp = Track.toFixed(left + (boxW >> 1)) - tileX;
					normalVec.yComp = Track.toFixed(top + (boxH >> 1)) - tileY;
				}
				normalVec.normalize();
				// Called in one-body form: the other mass and inertia are 0 and twoBodies is
				// false.
				kart.applyImpulse(computeImpulse(impulseVec, kart.mass, 0,
						normalVec, contactVec, null, kart.inertia, 0, false),
						normalVec, contactVec);
			} else {
				// Karts collide with each other only when both are in state 4 or neither is.
				if (other != null
						&& ((kart.state != 4 && other.state != 4) || (kart.state == 4
								&& other.state == 4))) {
					hit = checkCarOverlap(kart, other);
				}
			}
			if (hit) {
				kart.rewind();
				kart.computeOffset();
				if (kart == playerKarts[currentPlayer]) {
					vibrate(75, 50);
				}
			}
		} catch (Exception ex) {
		}
		return hit;
	}

	/**
	 * A bounding-box test with sizes swapped by transform comes first. Only if the boxes touch
	 * does TrackMap.overlapCells compare both masks pixel by pixel, writing into two one-element
	 * arrays.
	 */
	public final boolean checkCarOverlap(Kart kart, Kart other) {
		boolean hit = false;
		try {
			int left = Track.toUnits(kart.posX) - kart.offsetX;
			int top = Track.toUnits(kart.posY) - kart.offsetY;
			int otherLeft = Track.toUnits(other.posX) - other.offsetX;
			int otherTop = Track.toUnits(other.posY) - other.offsetY;
			byte frameW = Kart.frameWidths[kart.segment];
			byte frameH = Kart.frameHeights[kart.segment];
			byte otherFrameW = Kart.frameWidths[other.segment];
			byte otherFrameH = Kart.frameHeights[other.segment];
			byte boxW;
			byte boxH;
			if ((kart.segmentKind & 0x3) != 3 && (kart.segmentKind & 0x1) != 1) {
				boxW = frameW;
				boxH = frameH;
			} else {
				boxW = frameH;
				boxH = frameW;
			}
			byte otherBoxW;
			byte otherBoxH;
			if ((other.segmentKind & 0x3) != 3 && (other.segmentKind & 0x1) != 1) {
				otherBoxW = otherFrameW;
				otherBoxH = otherFrameH;
			} else {
				otherBoxW = otherFrameH;
				otherBoxH = otherFrameW;
			}
			if (rectsOverlap(left, top, boxW, boxH,
					otherLeft, otherTop, otherBoxW, otherBoxH)) {
				int[] outX = new int[1];
				int[] outY = new int[1];
				hit = TrackMap.overlapCells(left, top, frameW, frameH,
						collisionMasks[kart.segment], kart.segmentKind, 1,
						otherLeft, otherTop, otherFrameW, otherFrameH,
						collisionMasks[other.segment], other.segmentKind, 0,
						outX, outY);
			}
		} catch (Exception ex) {
		}
		return hit;
	}

	/**
	 * Returns -(impulse · normal) * 131072 divided by both masses plus the angular terms, computed
	 * in long and cast to int. For example, a dot of -65536 with a denominator of 131072 gives
	 * 65536. Vec3.pool[0] is used as scratch, and a zero denominator throws inside the try, so the
	 * result is 0.
	 */
	public final int computeImpulse(Vec3 impulse,
			int massA, int massB, Vec3 normal, Vec3 contactA,
			Vec3 contactB, int inertiaA, int inertiaB, boolean twoBodies) {
		long result = 0L;
		try {
			Vec3 temp = Vec3.pool[0];
			int angularB = 0;
			temp.clear();
			Vec3 armA = Vec3.cross(contactA, normal, temp);
			armA.divideBy(inertiaA);
			int angularA = Vec3.tripleProduct(normal, armA, contactA);
			if (twoBodies) {
				temp.clear();
				Vec3 armB = Vec3.cross(contactB, normal, temp);
				armB.divideBy(inertiaB);
				angularB = Vec3.tripleProduct(normal, armB, contactB);
			}
			int dot = Vec3.dot(impulse, normal);
			result = -(long) dot * 131072L / (massA + massB + angularA + angularB);
		} catch (Exception ex) {
		}
		return (int) result;
	}

	/**
	 * Edges count as inclusive, so boxes that only touch still overlap: (0,0,10,10) and (10,5,4,4)
	 * overlap, while (0,0,10,10) and (11,0,4,4) do not.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		boolean overlap = false;
		try {
			int left1 = x1;
			int right1 = x1 + w1;
			int top1 = y1;
			int bottom1 = y1 + h1;
			int left2 = x2;
			int right2 = x2 + w2;
			int top2 = y2;
			int bottom2 = y2 + h2;
			if (right1 < left2) {
				overlap = false;
			} else {
				if (bottom1 < top2) {
					overlap = false;
				} else {
					if (left1 > right2) {
						overlap = false;
					} else {
						if (top1 > bottom2) {
							overlap = false;
						} else {
							overlap = true;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return overlap;
	}

	/**
	 * Runs the same two-stage test as checkCarOverlap against the given kart's partner. Returns
	 * false when either kart replays, or when the kart is neither the live player kart nor kart2.
	 */
	public final boolean collidesWithOther(Kart kart) {
		boolean hit = false;
		try {
			int pivotX = kart.offsetX;
			int pivotY = kart.offsetY;
			int left = Track.toUnits(kart.posX) - pivotX;
			int top = Track.toUnits(kart.posY) - pivotY;
			byte frameW = Kart.frameWidths[kart.segment];
			byte frameH = Kart.frameHeights[kart.segment];
			byte boxW = frameW;
			byte boxH = frameH;
			if ((kart.segmentKind & 0x3) == 3 || (kart.segmentKind & 0x1) == 1) {
				boxW = frameH;
				boxH = frameW;
			}
			Kart other = null;
			if (kart == playerKarts[currentPlayer]
					&& kart2 != null) {
				other = kart2;
			} else {
				if (kart == kart2) {
					other = playerKarts[currentPlayer];
				}
			}
			if (other != null
					&& !kart.playing
					&& !other.playing) {
				int otherPivotX = other.offsetX;
				int otherPivotY = other.offsetY;
				int otherLeft = Track.toUnits(other.posX)
						- otherPivotX;
				int otherTop = Track.toUnits(other.posY)
						- otherPivotY;
				byte otherFrameW = Kart.frameWidths[other.segment];
				byte otherFrameH = Kart.frameHeights[other.segment];
				byte otherBoxW = otherFrameW;
				byte otherBoxH = otherFrameH;
				if ((other.segmentKind & 0x3) == 3 || (other.segmentKind & 0x1) == 1) {
					otherBoxW = otherFrameH;
					otherBoxH = otherFrameW;
				}
				if (rectsOverlap(left, top, boxW, boxH,
						otherLeft, otherTop, otherBoxW, otherBoxH)) {
					hit = TrackMap.overlapCells(left, top, frameW, frameH,
							collisionMasks[kart.segment], kart.segmentKind, 1,
							otherLeft, otherTop, otherFrameW, otherFrameH,
							collisionMasks[other.segment], other.segmentKind, -1,
							null, null);
				}
			}
		} catch (Exception ex) {
		}
		return hit;
	}

	/**
	 * Loading states draw only the loading screen. Otherwise it draws the bgLayer buffer, then
	 * (except in the closing wipe) the shadows and karts clipped above the 8-pixel bar, the mode-1
	 * badge, the HUD or the wipe, and any message. The screen stays black until bgLayer has tile
	 * images, and any Throwable ends the frame.
	 */
	public final void paint(Graphics graphics) {
		try {
			try {
				if (gameState == 0
						|| gameState == 1) {
					drawLoadingScreen(graphics);
					return;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				if (bgLayer != null
						&& bgLayer.tileImages != null) {
					bgLayer.drawBuffer(graphics);
					if (gameState != 5) {
						graphics.setClip(0, 0, 176, 212);
						if (carImages != null) {
							if (kart2 != null) {
								drawCarShadow(graphics, 1);
							}
							drawCarShadow(graphics, 0);
							// Draw order decides which kart appears on top. A replaying kart is
							// always drawn under the player; otherwise the higher kart is drawn
							// last, and a tie puts the player on top.
							if (gameMode == 2
									&& kart2 != null) {
								drawCar(graphics, 1);
								drawCar(graphics, 0);
							} else if (kart2 != null) {
								if (kart2.height <= playerKarts[currentPlayer].height) {
									drawCar(graphics, 1);
									drawCar(graphics, 0);
								} else {
									drawCar(graphics, 0);
									drawCar(graphics, 1);
								}
							} else {
								drawCar(graphics, 0);
							}
						}
						if (gameMode == 1
								&& positionBadges != null) {
							graphics.drawImage(positionBadges[racePosition],
									164, 208, 33);
						}
					}
					if (gameState == 4) {
						graphics.setFont(smallFont);
						// The lap is shown counting from 1 and is capped at 5 once the race is
						// finished.
						int lap = playerKarts[currentPlayer].laps + 1;
						if (lap > 5) {
							lap = 5;
						}
						graphics.drawString("LAP " + lap + "/5", 2, 199, 24);
						// The time is drawn twice: a black copy offset by one pixel as a shadow,
						// then red for '+', green for '-' or blue for a solo time.
						if (lapTimeDisplay > 0 && fadeColour != 0) {
							graphics.setColor(0);
							graphics.drawChars(endLapTimeBuffer, 0,
									endLapTimeBuffer.length, 89, 107, 65);
							if (endLapTimeBuffer[0] == '+') {
								graphics.setColor(16711680);
							} else {
								if (endLapTimeBuffer[0] == '-') {
									graphics.setColor(65280);
								} else {
									graphics.setColor(255);
								}
							}
							graphics.drawChars(endLapTimeBuffer, 0,
									endLapTimeBuffer.length, 88, 106, 65);
						}
						graphics.setClip(0, 0, 176, 220);
						// speed bar
						int barWidth = playerCar.speed * 176 / 170000;
						barWidth = barWidth < 176 ? barWidth : 176;
						graphics.setColor(0);
						graphics.fillRect(0 + barWidth, 212, 176 - barWidth, 8);
						int segmentCount = barWidth / 8;
						int segX = 0;
						graphics.setColor(-16711936);
						for (int segment = 0; segment < segmentCount; segment++) {
							if (segment == 16) {
								graphics.setColor(-65536);
							}
							graphics.fillRect(segX + 1, 212, 7, 8);
							segX += 8;
						}
						graphics.setFont(smallFont);
						graphics.setColor(-16777216);
						graphics.drawString("LAP " + lap + "/5", 3, 193, 20);
						graphics.setColor(-1);
						graphics.drawString("LAP " + lap + "/5", 2, 192, 20);
					} else if (gameState == 5) {
						drawIntroWipe(graphics);
					}
					if (gameMessage != null) {
						gameMessage.compareTo("3");
						graphics.setFont(bigFont);
						graphics.setColor(0);
						// The message is offset left by wipeOffset from x 88 with a one-pixel
						// black shadow. Two-player runs add PLAYER 1 or PLAYER 2 below it.
						graphics.drawString(gameMessage, 89 - wipeOffset, 59, 17);
						graphics.setColor(16711680);
						graphics.drawString(gameMessage, 88 - wipeOffset, 58, 17);
						if (midlet.twoPlayer && currentPlayer == 0) {
							graphics.setColor(-16777216);
							graphics.drawString("PLAYER 1", 71, 71, 17);
							graphics.setColor(-1);
							graphics.drawString("PLAYER 1", 70, 70, 17);
						} else {
							if (midlet.twoPlayer
									&& currentPlayer == 1) {
								graphics.setColor(-16777216);
								graphics.drawString("PLAYER 2", 71, 71, 17);
								graphics.setColor(-1);
								graphics.drawString("PLAYER 2", 70, 70, 17);
							}
						}
						graphics.setFont(labelFont);
					}
					return;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				return;
			} catch (Throwable throwable) {
				return;
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Draws kart index (0 player, 1 second kart) with its segment image and transform, relative to
	 * the animLayer's scroll. Smoke goes under a grounded, non-replaying kart that is fast, or
	 * under the recording kart while the start boost holds. A PL1 tag is drawn over kart 1 in
	 * two-player runs and over kart 0 when the midlet's mode is 1.
	 */
	public final void drawCar(Graphics graphics, int index) {
		try {
			Kart kart = kartArray[index];
			kart.computeOffset();
			int transform = kart.segmentKind;
			int pivotX = kart.offsetX;
			int pivotY = kart.offsetY;
			Image image = carImages[index][kart.segment];
			int tileX = Track.toUnits(kart.posX) - pivotX;
			int tileY = Track.toUnits(kart.posY) - pivotY;
			int screenX = animLayer.toScreenX(tileX);
			int screenY = animLayer.toScreenY(tileY);
			if (!kart.playing) {
				if (kart.height == 0
						&& (kart.isFast() || (kart.recording
								&& boostReady && gameState == 4))) {
					graphics.drawImage(this.smokeImages[smokeFrame],
							screenX + pivotX, screenY + pivotY, 3);
					// While a smoking kart is on a ramp, each drawn frame adds one to
					// powerslideCount and shows it. When a frame without smoke follows a counted
					// frame, the count moves into powerslideTotal.
					if (kart.isOnRamp()) {
						powersliding = true;
					} else {
						powersliding = false;
					}
					if (powersliding) {
						powerslideCount++;
						graphics.setColor(-16777216);
						graphics.drawString("POWERSLIDE " + powerslideCount, 12, 12, 0);
						graphics.setColor(-1);
						graphics.drawString("POWERSLIDE " + powerslideCount, 10, 10, 0);
					} else {
						if (kart.isOnRamp()) {
							powersliding = true;
						} else {
							powersliding = false;
						}
					}
				} else {
					if (powersliding) {
						powerslideTotal += powerslideCount;
						powersliding = false;
						powerslideCount = 0;
					}
				}
			}
			drawFrame(graphics, image, screenX, screenY, 20, transform);
			if (index == 1 && midlet.twoPlayer) {
				graphics.setColor(-8913033);
				graphics.setFont(labelFont);
				graphics.drawString("PL1", screenX, screenY - 10, 0);
			}
			if (index == 0 && midlet.mode == 1) {
				graphics.setColor(-8913033);
				graphics.setFont(labelFont);
				graphics.drawString("PL1", screenX, screenY - 10, 0);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Only airborne karts that are not replaying get a shadow. scale is the height divided by the
	 * light-to-kart z difference, in 16.16; for example, height 16384 gives z -83616 and scale
	 * -12841. The shadow is offset by scale along the normalized direction. paint draws shadows
	 * before karts, so they sit underneath.
	 */
	public final void drawCarShadow(Graphics graphics, int index) {
		try {
			Kart kart = kartArray[index];
			kart.computeOffset();
			if (!kart.playing
					&& kart.height != 0) {
				int transform = kart.segmentKind;
				int pivotX = kart.offsetX;
				int pivotY = kart.offsetY;
				// project the airborne kart away from the light source
				shadowDir.xComp = kart.posX
						- lightSource.xComp;
				shadowDir.yComp = kart.posY
						- lightSource.yComp;
				shadowDir.zComp = kart.height
						- lightSource.zComp;
				int scale = (kart.height << 16) / shadowDir.zComp;
				shadowDir.normalize();
				int shadowX = Track.toUnits(kart.posX
						- (scale >> 8) * (shadowDir.xComp >> 8)) - pivotX;
				int shadowY = Track.toUnits(kart.posY
						- (scale >> 8) * (shadowDir.yComp >> 8)) - pivotY;
				int screenX = animLayer.toScreenX(shadowX);
				int screenY = animLayer.toScreenY(shadowY);
				drawFrame(graphics, this.carShadowImages[kart.segment], screenX, screenY, 20,
						transform);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Paints the closing wipe: black up to wipeOffset, then a band of 22-pixel white squares
	 * trailing the edge by up to 176 pixels. Columns alternate between starting rows 0 and 22 and
	 * step by 44, so the squares form a checkerboard. The player's first car frame and an arrow
	 * ride just past the edge.
	 */
	public final void drawIntroWipe(Graphics graphics) {
		try {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, wipeOffset, 220);
			// chequered band trailing the black area
			int rowStart = 22;
			int stopX = wipeOffset - 176;
			stopX = stopX < 0 ? 0 : stopX;
			for (int x = wipeOffset; x > stopX; x -= 22) {
				if (rowStart == 22) {
					rowStart = 0;
				} else {
					rowStart = 22;
				}
				for (int y = rowStart; y < 220; y += 44) {
					graphics.setColor(16777215);
					graphics.fillRect(x - 22, y, 22, 22);
				}
			}
			int carX = wipeOffset + 10;
			if (carX < 176) {
				drawFrame(graphics, carImages[0][0], carX, 110, 20, 1);
			}
			int arrowY = 110 + carImages[0][0].getWidth() / 2;
			graphics.setColor(0);
			graphics.drawLine(carX, arrowY, carX - 10, arrowY - 10);
			graphics.drawLine(carX, arrowY, carX - 10, arrowY + 10);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Fills the cells in proportion to progress: loadProgress * 8 / loadTotal, so 10 of 40 gives 2
	 * cells, and state 1 fills every cell. The loading label cycles through one to three dots with
	 * loadProgress, and the track name is drawn right-aligned in both states.
	 */
	public final void drawLoadingScreen(Graphics graphics) {
		try {
			graphics.setClip(0, 0, 176, 220);
			FrancisMidlet.paintBackground(graphics);
			int filled = 0;
			if (gameState == 0) {
				if (loadTotal > 0) {
					filled = loadProgress * 8 / loadTotal;
				}
			} else {
				filled = 8;
			}
			int x = 25;
			for (int cell = 0; cell < 7; cell++) {
				graphics.drawImage(FrancisMidlet.hudImage, x, 110,
						20);
				graphics.drawImage(FrancisMidlet.hudImage, x + 10, 110,
						20);
				int arrowX = x + 1 - cell;
				if (cell < filled) {
					graphics.drawImage(FrancisMidlet.arrowImage, arrowX + 10, 112, 20);
					graphics.drawImage(FrancisMidlet.arrowImage, arrowX, 112, 20);
					graphics.drawImage(FrancisMidlet.spareImage, arrowX + 20, 112, 20);
				}
				x += 20;
			}
			graphics.drawImage(FrancisMidlet.bannerImage, x, 110,
					20);
			graphics.setFont(smallFont);
			if (gameState == 0) {
				String loadingText;
				int dots = loadProgress % 3;
				if (dots == 0) {
					loadingText = FrancisMidlet.getString(13) + ".";
				} else {
					if (dots == 1) {
						loadingText = FrancisMidlet.getString(13) + "..";
					} else {
						loadingText = FrancisMidlet.getString(13) + "...";
					}
				}
				graphics.setColor(3355443);
				graphics.drawString(loadingText, 26, 85, 20);
				graphics.setColor(15658734);
				graphics.drawString(loadingText, 25, 84, 20);
			}
			graphics.setFont(smallFont);
			graphics.setColor(3355443);
			graphics.drawString(FrancisMidlet.trackNames[trackId], 167, 155, 24);
			graphics.setColor(15658734);
			graphics.drawString(FrancisMidlet.trackNames[trackId], 166, 154, 24);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Adds up the progress units for the bar: 29 base, 6 less for each layer already built, 7 for
	 * the car frames, 7 more for a second car, and 7, 3 and 2 for shadows, smoke and masks still
	 * missing. For example, a first load with two cars gives 29 + 7 + 7 + 7 + 3 + 2 = 55.
	 */
	public final void computeLoadTotal(int track, int twoCars) {
		try {
			loadTotal = 4 * 7 + 1;
			if (bgLayer != null) {
				loadTotal -= 6;
			}
			if (animLayer != null) {
				loadTotal -= 6;
			}
			if (fxLayer != null) {
				loadTotal -= 6;
			}
			loadTotal += 7;
			if (twoCars != 0) {
				loadTotal += 7;
			}
			if (carShadowImages == null) {
				loadTotal += 7;
			}
			if (smokeImages == null) {
				loadTotal += 3;
			}
			if (collisionMasks == null) {
				loadTotal += 2;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Adds to the progress and, while loading (state 0), repaints at once. It returns true once
	 * gameState has left 0, and the loaders then stop early.
	 */
	public final boolean advanceLoad(int amount) {
		try {
			loadProgress += amount;
			if (gameState == 0) {
				requestRepaint();
				flushRepaints();
			}
		} catch (Exception ex) {
		}
		if (gameState != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads each layer's tile map and the Track from the track file, building a layer from /res/a
	 * first if it is missing. Layers and their tile sets persist, so later loads read only the
	 * per-track blocks. Returns true when aborted because gameState changed, and false when
	 * finished or on an exception. Both readers are closed in finally.
	 */
	public final boolean loadTrack(int track, boolean mirrored) {
		BlockReader layerFile = null;
		BlockReader trackFile = null;
		try {
			// When the midlet's trackBuilder is active, it is repainted after each loading step.
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			trackId = track;
			// A mirrored track's id is 6 higher but it reads the plain track's file: id 8 reads
			// /res/d3, while trackId keeps 8 for the name.
			if (mirrored) {
				track -= 6;
			}
			System.gc();
			wipeOffset = 352;
			if (animLayer == null) {
				layerFile = new BlockReader("/res/a");
			}
			trackFile = new BlockReader("/res/d" + (track + 1));
			if (bgLayer == null) {
				byte[] layerData = layerFile.readBlock();
				bgLayer = new TrackMap(0, 0, 176, 212, false, null);
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(1);
				BlockReader tileFile = new BlockReader("/res/c");
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(1);
				bgLayer.loadMap(layerData, null, tileFile, null);
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(4);
			}
			byte[] mapData = trackFile.readBlock();
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			advanceLoad(1);
			bgLayer.loadTiles(mapData);
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			if (advanceLoad(1)) {
				return true;
			}
			System.gc();
			if (animLayer == null) {
				byte[] layerData = layerFile.readBlock();
				animLayer = new TrackMap(0, 0, 176, 212, true, null);
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(1);
				BlockReader tileFile = new BlockReader("/res/e");
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(1);
				animLayer.loadMap(layerData, null, tileFile, null);
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(4);
			}
			mapData = trackFile.readBlock();
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			advanceLoad(1);
			animLayer.loadTiles(mapData);
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			if (advanceLoad(1)) {
				return true;
			}
			System.gc();
			if (fxLayer == null) {
				byte[] layerData = layerFile.readBlock();
				fxLayer = new TrackMap(0, 0, 176, 212, false, null);
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(1);
				BlockReader tileFile = new BlockReader("/res/f");
				if (midlet.trackBuilder != null
						&& midlet.trackBuilder.isActive()) {
					midlet.trackBuilder.repaint();
				}
				advanceLoad(1);
				fxLayer.loadMap(layerData, null, tileFile, null);
				layerFile.close();
				layerFile = null;
				advanceLoad(4);
			}
			mapData = trackFile.readBlock();
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			advanceLoad(1);
			fxLayer.loadTiles(mapData);
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			if (advanceLoad(1)) {
				return true;
			}
			System.gc();
			trackMap = new Track(trackFile.readBlock(), mirrored);
			trackFile.close();
			trackFile = null;
			// clear the start-line tiles from the last segment's 4x4 block
			int last = trackMap.tilePositions.length - 1;
			// Segment nibbles are multiplied by 4 to give tile indices, so 0x23 starts the 4x4
			// block at tile column 8 and row 12.
			int startCol = (trackMap.tilePositions[last] & 0xf0) >> 2;
			int startRow = (trackMap.tilePositions[last] & 0xf) << 2;
			for (int col = startCol; col < startCol + 4; col++) {
				for (int row = startRow; row < startRow + 4; row++) {
					if (fxLayer.byteTiles[row][col] >= 44
							&& fxLayer.byteTiles[row][col] <= 55) {
						fxLayer.byteTiles[row][col] = 0;
					}
				}
			}
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			if (advanceLoad(1)) {
				return true;
			}
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			System.gc();
			// The animLayer and fxLayer reuse bgLayer's tile images, and the buffers are built
			// only after every map has loaded.
			bgLayer.initBuffer();
			animLayer.tileImages = bgLayer.tileImages;
			animLayer.initBuffer();
			fxLayer.tileImages = bgLayer.tileImages;
			fxLayer.initBuffer();
			if (midlet.trackBuilder != null
					&& midlet.trackBuilder.isActive()) {
				midlet.trackBuilder.repaint();
			}
			System.gc();
		} catch (Exception ex) {
		} finally {
			if (layerFile != null) {
				layerFile.close();
			}
			if (trackFile != null) {
				trackFile.close();
			}
		}
		return false;
	}

	/**
	 * Delegates to loadCarImages and returns false on an exception.
	 */
	public final boolean loadAssets(boolean twoCars, int colour, int opponentColour) {
		try {
			return loadCarImages(twoCars, colour, opponentColour);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Builds the seven car frames in seven colourings and selects the player's and the opponent's
	 * set. It then fills the static tables once and keeps them: frame sizes, steering and physics
	 * blocks, shadows, smoke, masks and badges. colour and opponentColour select a palette from 0
	 * to 5, or -1 for the unpatched frames. Returns true only when advanceLoad reports an abort.
	 */
	public final boolean loadCarImages(boolean twoCars, int colour, int opponentColour) {
		BlockReader carFile = null;
		try {
			System.out.println("Loading cars images = " + carImages);
			colouredCarImages = (Image[][]) null;
			if (colouredCarImages == null) {
				colouredCarImages = new Image[7][7];
				byte[][] palettes = new byte[6][];
				carFile = new BlockReader("/res/g");
				for (int p = 0; p < 6; p++) {
					palettes[p] = carFile.readBlock();
				}
				advanceLoad(1);
				carImageData = loadPackedResource("/res/car" + tireFrameIndex + ".dat");
				for (int frame = 0; frame < 7; frame++) {
					byte[] pngData = carFile.readBlock();
					try {
						colouredCarImages[0][frame] = Image.createImage(carImageData[frame], 0,
								carImageData[frame].length);
					} catch (Exception exception) {
					}
					// Each palette overwrites the previous one in the same byte array, so only the
					// PLTE data differs between the images created.
					for (int p = 0; p < 6; p++) {
						patchPngPalette(carImageData[frame], palettes[p]);
						try {
							colouredCarImages[p + 1][frame] = Image.createImage(
									carImageData[frame], 0, carImageData[frame].length);
						} catch (Exception exception) {
						}
					}
					advanceLoad(1);
					if (twoCars) {
						advanceLoad(1);
					}
				}
				System.gc();
			}
			for (int frame = 0; frame < 7; frame++) {
				carImages[0][frame] = colouredCarImages[colour + 1][frame];
				if (twoCars) {
					carImages[1][frame] = colouredCarImages[opponentColour + 1][frame];
				}
			}
			// The frame sizes come from the player's set and are cast to byte, so a frame of 128
			// pixels or more turns negative.
			if (Kart.frameWidths == null) {
				Kart.frameWidths = new byte[7];
				Kart.frameHeights = new byte[7];
				for (int frame = 0; frame < 7; frame++) {
					Kart.frameWidths[frame] = (byte) carImages[0][frame]
							.getWidth();
					Kart.frameHeights[frame] = (byte) carImages[0][frame]
							.getHeight();
				}
			}
			if (carFile != null) {
				Kart.steeringData = carFile.readBlock();
				Kart.physicsData = carFile.readBlock();
				if (carShadowImages == null) {
					carShadowImages = new Image[7];
					for (int frame = 0; frame < carShadowImages.length; frame++) {
						byte[] is = carFile.readBlock();
						carShadowImages[frame] = Image.createImage(is, 0, is.length);
						if (advanceLoad(1)) {
							return true;
						}
					}
				} else {
					// When images are already cached, their blocks are skipped with advance() so
					// the following blocks still line up.
					for (int frame = 0; frame < 7; frame++) {
						carFile.advance();
					}
				}
				System.gc();
				if (smokeImages == null) {
					smokeImages = new Image[3];
					for (int frame = 0; frame < smokeImages.length; frame++) {
						byte[] is = carFile.readBlock();
						smokeImages[frame] = Image.createImage(is, 0, is.length);
						if (advanceLoad(1)) {
							return true;
						}
					}
				} else {
					for (int frame = 0; frame < 3; frame++) {
						carFile.advance();
					}
				}
				System.gc();
				if (collisionMasks == null) {
					collisionMasks = new boolean[7][][];
					for (int frame = 0; frame < 7; frame++) {
						byte[] is = carFile.readBlock();
						collisionMasks[frame] = decodeCollisionMask(is);
					}
					if (advanceLoad(2)) {
						return true;
					}
				}
				if (positionBadges == null) {
					positionBadges = new Image[2];
					byte[] is = carFile.readBlock();
					positionBadges[0] = Image.createImage(is, 0, is.length);
					byte[] is2 = carFile.readBlock();
					positionBadges[1] = Image.createImage(is2, 0, is2.length);
				}
				carFile.close();
				carFile = null;
				System.gc();
			}
			return false;
		} catch (Exception ex) {
			return false;
		} finally {
			if (carFile != null) {
				carFile.close();
			}
		}
	}

	/**
	 * Reads the width from byte 1 and the height from byte 3, then a bitmap from byte 4 with rows
	 * padded to whole bytes and the lowest bit first. For example, width 12 gives 2 bytes per row,
	 * and pixel (9, 1) is bit 1 of byte 1 + 4 + 2 = 7. A size above 127 reads as negative and
	 * makes the allocation throw.
	 */
	public static final boolean[][] decodeCollisionMask(byte[] is) {
		byte width = is[1];
		byte height = is[3];
		boolean[][] bools = new boolean[width][height];
		try {
			int bytesPerRow = width / 8;
			if (width % 8 != 0) {
				bytesPerRow++;
			}
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// 4 is the offset where the bitmask starts
					bools[x][y] = (is[x / 8 + 4 + y * bytesPerRow] & 1 << x
							% 8) != 0;
				}
			}
		} catch (Exception ex) {
		}
		return bools;
	}

	/*
	 * Replaces the PLTE chunk data of a PNG image with the given palette.
	 */
	public static final void patchPngPalette(byte[] is, byte[] palette) {
		// Walks chunks from just after the 8-byte PNG signature, but only within the first 1860
		// bytes. palette must hold 52 bytes: the new colour data followed by the chunk's CRC.
		int i = 8;
		try {
			int chunkLength;
			for (; i < 1860; i += chunkLength + 12) {
				chunkLength = (is[i] & 0xFF) << 24 | (is[i + 1] & 0xFF) << 16 | (is[i + 2] & 0xFF) << 8 | is[i + 3] & 0xFF;
				// check if this chunk is PLTE (palette)
				if (is[i + 4] == 80 && is[i + 5] == 76
						&& is[i + 6] == 84 && is[i + 7] == 69) {
					// only a 16-colour palette is replaced, together with its CRC
					if (chunkLength == 48) {
						System.arraycopy(palette, 0, is, i + 8, chunkLength + 4);
					}
					return;
				}
				// 4 for the length, 4 for the type and 4 for the CRC, the rest is content
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Ignored until loading ends and the player kart has flags. Any key first ends an in-game
	 * pause and skips the flyover, and key 13 opens the pause menu. Unless the player is assisted,
	 * codes 19, 17, 2 and 5 set flag 0 and clear flag 2, codes 8 and 18 do the reverse, and 4, 15,
	 * 6 and 16 set flag 1.
	 */
	public final void onKeyPressed(int key) {
		try {
			if (playerKarts[currentPlayer] == null
					|| playerKarts[currentPlayer].flags == null
					|| gameState <= 1) {
				return;
			}
			if (isPaused) {
				isPaused = false;
				resumeTiming();
			}
			if (gameState == 6) {
				startCountdown();
			}
			if (key == 13) {
				pauseGame();
			}
			if (playerKarts[currentPlayer].assist) {
				return;
			}
			switch (key) {
			case 19:
			case 17:
			case 2:
			case 5:
				playerKarts[currentPlayer].flags[0] = true;
				playerKarts[currentPlayer].flags[2] = false;
				break;
			case 4:
			case 15:
				playerKarts[currentPlayer].flags[1] = true;
				break;
			case 6:
			case 16:
				playerKarts[currentPlayer].flags[1] = true;
				break;
			case 8:
			case 18:
				playerKarts[currentPlayer].flags[2] = true;
				playerKarts[currentPlayer].flags[0] = false;
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Clears the flag each code sets. Releasing any of 4, 15, 6 or 16 clears flag 1, even while
	 * another of them is still held.
	 */
	public final void onKeyReleased(int key) {
		try {
			if (playerKarts == null
					|| playerKarts[currentPlayer].assist
					|| playerKarts[currentPlayer].flags == null) {
				return;
			}
			switch (key) {
			case 19:
			case 17:
			case 2:
			case 5:
				playerKarts[currentPlayer].flags[0] = false;
				break;
			case 4:
			case 15:
				playerKarts[currentPlayer].flags[1] = false;
				break;
			case 6:
			case 16:
				playerKarts[currentPlayer].flags[1] = false;
				break;
			case 8:
			case 18:
				playerKarts[currentPlayer].flags[2] = false;
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens a classpath resource and unpacks it with readPackedArray. On a failure it logs the
	 * error and returns null.
	 */
	public final byte[][] loadPackedResource(String resPath) {
		byte[][] is = (byte[][]) null;
		try {
			InputStream in = getClass().getResourceAsStream(resPath);
			DataInputStream dataInputStream = new DataInputStream(in);
			is = readPackedArray(dataInputStream);
			dataInputStream.close();
		} catch (Exception e) {
			System.out.println(" error in load image()=" + e);
		}
		return is;
	}

	/**
	 * Reads a big-endian short count, then for each entry an int length and that many bytes. A
	 * negative count or length, or a short read, yields null.
	 */
	public final byte[][] readPackedArray(DataInputStream stream) {
		byte[][] is;
		try {
			short count = stream.readShort();
			is = new byte[count][];
			for (int entry = 0; entry < count; entry++) {
				is[entry] = new byte[stream.readInt()];
				stream.readFully(is[entry]);
			}
		} catch (Throwable throwable) {
			is = (byte[][]) null;
			System.out.println(" error in unpack =" + throwable);
		}
		return is;
	}

	/**
	 * Draws one frame of a horizontal strip by clipping to that frame and shifting the image left
	 * by frameWidth * frame; frame 2 of 16-pixel frames draws the image at x - 32. The clip is
	 * then reset to the whole canvas, and anchorTopLeft chooses anchor 20 over 0.
	 */
	public final void drawSprite(Graphics graphics, Image img, int x, int y, int frame,
			int frameWidth, int frameHeight) {
		int anchor;
		if (anchorTopLeft) {
			anchor = 20;
		} else {
			anchor = 0;
		}
		try {
			int frameOffset = frameWidth * frame;
			graphics.setClip(x, y, frameWidth, frameHeight);
			graphics.drawImage(img, x - frameOffset, y, anchor);
			graphics.setClip(0, 0, getWidth(), getHeight());
			return;
		} catch (Exception e) {
			System.out.println("error in frame no=" + frame);
			return;
		}
	}
}
