/*
 * Runs one kart race on a 96x65 screen. Loading goes in order: loadTrack builds the track view and
 * the player kart, loadImages slices the sprite sheets, and setupRace builds circular lists of
 * karts and roadside scenery that are kept sorted by track position. start then creates the
 * periodic ticker, and each run advances the track, timer, race order and collisions and then
 * repaints. paint draws the track, then the sprites of three lists from farthest to nearest, then
 * the HUD and the countdown banner. countdown, playerKart, trackData and kartList are shared by
 * the input, tick and paint paths, and most paths return early while playerKart or trackData is
 * null.
 */
package com.bradetro.j2me.button;

import com.bradetro.j2me.racetrack.TrackPoint;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run performs one game step. start passes this canvas to a PeriodicTask with an argument of 100.
 */
public final class RaceCanvas extends FullCanvas implements Runnable {
	private ButtonMidlet midlet;
	private Runtime runtime;

	private PeriodicTask ticker;

	private Sound[] sounds;
	/**
	 * Cleared on the first exception from the vibration call, so later calls skip it.
	 */
	public static boolean vibrationEnabled = true;

	/**
	 * Cleared on the first exception from a sound play, so later plays are skipped.
	 */
	public boolean soundEnabled = true;

	public long startTime;
	/**
	 * Milliseconds already run when pause stopped the ticker; start shifts startTime back by it
	 * and then zeroes it.
	 */
	public int elapsed;

	public int localIndex;

	/**
	 * Mode 1 hides the other karts, skips bumping, placing and overtake sounds, and ends after two
	 * lap wraps. Mode 2 also awards points in finishRace.
	 */
	public int gameMode;

	private Image hudBackground;

	/**
	 * Ring of roadside scenery in increasing track position; cursor and head are the nearest and
	 * farthest visible nodes, recomputed every frame.
	 */
	private RacerNode obstacles;
	private RacerNode cursor;
	private RacerNode head;
	private Lane[] carSprites;

	/**
	 * Ring of all karts, player included, re-sorted by value each tick; listStart and listEnd
	 * bound the visible window.
	 */
	private RacerNode kartList;
	private RacerNode listStart;
	private RacerNode listEnd;
	private Lane[] kartSprites;

	/**
	 * Slots 0-5 come from imageNames, 6-9 share the kart sheet, and 10-11 are track scenery. The
	 * frame arrays hold one cell of each sheet.
	 */
	Image[] images;

	int[] imageWidths;

	int[] imageHeights;

	int[] frameWidths;

	int[] frameHeights;
	public int elapsedTicks = 0;
	private int lastPlayedSound = -1;

	/**
	 * Minutes, tens of seconds and seconds of the current lap. All three set to 9 is the cap,
	 * which drawTimer shows as 9:59.
	 */
	public int timerHundreds;
	public int timerTens;
	public int timerOnes;
	/**
	 * Lap time packed as minutes*100 + tens*10 + ones, so 1:23 is 123.
	 */
	public int raceTime;
	/**
	 * Lowest raceTime over completed laps; 9999 means no lap yet.
	 */
	public int bestTime;
	public long lastTick;
	public long now;

	/**
	 * Advanced 7 pixels per HUD glyph.
	 */
	public int labelX;
	public int position;
	/**
	 * Together with lastOvertakeTime, limits the overtake sound to one per second of changes.
	 */
	public int lastPosition;
	public long lastOvertakeTime;

	public int trackIndex = 1;

	public TrackView trackData;

	private AiRacer playerKart;

	public boolean paused = false;
	private int scale;
	private int scaleDivisor;
	/**
	 * 4 arms the intro, 3 to 1 show digits, 0 is the "Go!" phase and -1 means racing. Any value >=
	 * 0 blocks steering.
	 */
	private int countdown = 0;

	public static Random random;

	private int startIndex = 0;

	/**
	 * Grid of each sheet by image slot; frames run down a column first. Font frames 0-9 are drawn
	 * for digits, 10 between minutes and seconds, and 12 before the place digit.
	 */
	public static final int[] frameColumns = { 1, 1, 1, 1, 2, 1, 2, 2, 2, 2, 1,
			1, 3 };
	public static final int[] frameRows = { 13, 3, 4, 4, 3, 2, 3, 3, 3, 3, 4, 4,
			4 };

	public static final String[] imageNames = { "hud_font", "pow_up", "present",
			"slick", "turbo", "skid" };
	public static final String[] trackNames = { "flowers", "tree", "cactus",
			"rocks", "icehole", "penguin", "building", "tree", "alien", "ufo" };

	/**
	 * Row per track index. Image slot 10 takes the first name and slot 11 the second; for
	 * trackIndex 1, {2, 3} gives "cactus" and "rocks".
	 */
	public static final int[][] carNameIndices = { { 1, 0 }, { 2, 3 },
			{ 4, 5 }, { 6, 7 }, { 1, 0 }, { 2, 3 }, { 4, 5 }, { 6, 7 },
			{ 9, 8 }, { 9, 8 }, };

	/**
	 * MIDP constants for a proportional, bold, medium font.
	 */
	private static final Font hudFont = Font.getFont(32, 1, 0);

	public RaceCanvas(ButtonMidlet midlet, int trackIndex) {
		this.midlet = midlet;

		this.trackIndex = trackIndex;

		runtime = Runtime.getRuntime();
		// Static, so the static and drawing helpers share one seeded generator.
		RaceCanvas.random = new Random(System.currentTimeMillis());
	}

	public void loadTrack(int trackIndex, byte[] track) {
		this.trackIndex = trackIndex;
		// The player is created without a sprite; createPlayers assigns one.
		this.playerKart = new AiRacer(null, 0);
		this.trackData = new TrackView(playerKart, this.trackIndex, track);
		AiRacer.setTrack(this.trackData);
		this.scaleDivisor = (gameMode == 1 ? 2 : 3);
		// For example, with trackLength 40960 and divisor 3: 40960 >> 12 = 10, and 1360 / 3 / 10 =
		// 45.
		this.scale = 1360 / scaleDivisor / (trackData.trackLength >> 12);
		// Arms the countdown so the next start plays the intro.
		this.countdown = 4;
	}

	public void unloadTrack() {
		this.playerKart = null;
		if (this.trackData != null) {
			this.trackData.releaseBuffers();
			this.trackData = null;
			// The static track reference held by AiRacer is cleared as well.
			AiRacer.track = null;
		}
		System.gc();
	}

	/**
	 * initSpriteFrames needs the frame sizes from loadImages, and createPlayers needs the
	 * playerKart from loadTrack.
	 */
	public void setupRace(byte[] racers) {
		this.initSpriteFrames();
		this.createPlayers();
		this.createObstacles();

		this.playerKart.loadData(this.localIndex, racers, true);
		boolean gotAiRacer = false;
		// Walks the ring once from kartList. gotAiRacer keeps the loop going on the first pass
		// even if kartList is the player, and the loop stops when the walk returns to kartList.
		// Each AI kart passes its sprite slot minus 6 (0-3) as its index.
		for (RacerNode node = kartList; node != null
				&& (gotAiRacer == false || node != kartList); node = node.next) {
			if (node != playerKart) {
				((AiRacer) node).loadData(-6 + node.sprite.rank, racers, false);
				gotAiRacer = true;
			}
		}

	}

	public synchronized void start() {
		midlet.transitioning = false;

		// After start, paused is true and marks a race in progress, so the next start resumes;
		// finishRace clears it to force a reset.
		if (!paused) // new race: reset timers and grid
		{
			bestTime = 9999;
			startTime = lastTick = System.currentTimeMillis();

			timerHundreds = timerTens = timerOnes = 0;

			if (gameMode == 1) {
				playerKart.setLane((byte) 1);
				playerKart.value = 0;
				playerKart.lap = 0;
				lastPosition = 1;
				position = 1;
			} else {
				// For example, AI karts start at trackLength-1, -1501 and -3001, so the player at
				// -4500 is last (4th). Lap -1 makes the first wrap reach lap 0.
				playerKart.value = trackData.trackLength - 4500;
				playerKart.setLane((byte) 2);
				playerKart.lap = -1;
				lastPosition = 4;
				position = 4;
			}
			// The player moved, so the ring is sorted again before the window ends are taken.
			kartList = kartList.sort();
			listStart = kartList;
			listEnd = kartList.prev;

			timerHundreds = timerTens = timerOnes = 0;

			startIndex = 0;
		} else {
			// Keeps the countdown clock continuous across the pause.
			startTime = System.currentTimeMillis() - elapsed;
			lastTick = System.currentTimeMillis();

			// Reacquires the buffers that pause released.
			trackData.initBuffers();
		}

		hudBackground = ImageLoader.loadImage("hud_bg");
		if (ticker == null) {
			ticker = new PeriodicTask(this, 100);
		}

		paused = true;
		elapsed = 0;
	}

	/**
	 * The elapsed time is recorded only if a ticker was running. The track buffers are released
	 * either way.
	 */
	public synchronized void pause() {
		if (ticker != null) {
			ticker.stop();
			ticker = null;
			long now = System.currentTimeMillis();
			elapsed = (int) (now - startTime);
			startTime = now;
		}

		if (trackData != null) {
			trackData.releaseBuffers();
		}
		System.gc();
		Thread.currentThread();
		Thread.yield();
	}

	public void paint(Graphics g) {
		// Painting waits until loading and setupRace are done, and stops after unloadTrack.
		if (playerKart == null || trackData == null || obstacles == null) {
			return;
		}

		// drawFrame leaves the clip at the last cell, so each drawing stage restores the full
		// screen first.
		g.setClip(0, 0, 96, 65);
		trackData.drawBackground(g);
		drawSprites(g);

		g.setClip(0, 0, 96, 65);
		g.drawImage(hudBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawBoostBar(g);
		drawPlace(g);
		drawItem(g);
		drawTimer(g);
		if (countdown >= 0) {
			g.setClip(0, 0, 96, 65);
			drawCountdown(g);
		}
	}

	/**
	 * y is the bottom edge. clipping hides that many rows from the bottom.
	 */
	public void drawKart(Graphics g, AiRacer racer, int x, int y, int frame,
			int clipping) {
		// Once racing, the player kart is pinned to rows 57-62 and never clipped.
		if (racer == playerKart && countdown <= 0) {
			clipping = 0;
			if (y < 57)
				y = 57;
			if (y > 62)
				y = 62;
		}

		int frameOffset = 0;
		if (frame == 0) {
			// States 2 and 3 (steering) use frames 4 and 5.
			switch (racer.state) {
			case 2:
				frameOffset = 4;
				break;
			case 3:
				frameOffset = 5;
				break;
			case 8:
			case 9:
			case 10:
				// Skid states pick at random: v=0 uses racers[4] with frame 0 and kart frame 5,
				// v=1 uses racers[3] with frame 1 and kart frame 4, and v=2 or 3 uses racers[3]
				// with frame 1 and no offset. Two effect frames are drawn 11 pixels apart.
				int v = random.nextInt() & 3;
				int dx = -1;
				int minRank = 3;
				int i = 1;
				if (v == 0) {
					frameOffset = 5;
					minRank = 4;
					i = 0;
				} else if (v == 1) {
					frameOffset = 4;
				}
				drawFrame(g, x, y + dx, trackData.racers[minRank].rank, i,
						0);
				drawFrame(g, x + 11, y + dx, trackData.racers[minRank].rank,
						i, 0);
				break;
			}
		}

		drawFrame(g, x, y - frameHeights[racer.sprite.rank], racer.sprite.rank,
				frame + frameOffset, clipping);

		// Boost adds the slot 4 overlay 3 pixels right.
		if (racer.boostTicks > 0) {
			drawFrame(g, x + 3, y - frameHeights[4], 4, frame + frameOffset,
					clipping);
		}
	}

	public void keyRepeated(int key) {
		keyPressed(key);
	}

	/**
	 * Digit keys arrive as ASCII codes. 7, 9 and -5 use the held item; 4 and -3 steer into state
	 * 2; 6 and -4 into state 3; 2, 5 and -1 into state 4; 8 and -2 into state 5.
	 */
	public void keyPressed(int key) {
		if (playerKart == null) {
			return;
		}
		switch (key) {
		case -7:
			paused = true;
			// Pausing during the intro restarts it from 4 on resume.
			if (countdown >= 0) {
				countdown = 4;
			}
			pause();
			midlet.showMenu(false);
			break;
		default:
			if (countdown >= 0) {
				return;
			}
			switch (key) {
			case 55:
			case 57:
			case -5:
				// Event 2 hands the item to the items ring using the racers[1] sprite. Event 1
				// gives 40 ticks of boost. Both consume the event.
				if (playerKart.pendingEvent == 2) {
					playSound(3);
					playerKart.handOver(trackData.items, trackData.racers[1]);
				} else if (playerKart.pendingEvent == 1) {
					playSound(3);
					playerKart.boostTicks = 40;
					playerKart.pendingEvent = -1;
				}
				break;
			case 52:
			case -3:
				playerKart.setState(2);
				break;
			case 54:
			case -4:
				playerKart.setState(3);
				break;
			case 50:
			case 53:
			case -1:
				playerKart.setState(4);
				break;
			case 56:
			case -2:
				playerKart.setState(5);
				break;
			}
			break;
		}
	}

	public void keyReleased(int key) {
		if (playerKart != null) {
			playerKart.clearStateIfDone();
		}
	}

	public void run() {
		if (playerKart != null) {
			trackData.update();
			AiRacer.clock++;
			// Race logic already runs in the "Go!" phase (0), but updateTimer keeps the lap clock
			// held until countdown is -1. Collisions run even during the intro.
			if (countdown <= 0) {
				updateTimer();
				updateRace();
			}
			updateCollisions();
			this.repaint();
			// Forces the paint to finish inside this tick.
			this.serviceRepaints();
		}
	}

	public static void vibrate(int duration) {
		if (RaceCanvas.vibrationEnabled) {
			try {
				DeviceControl.startVibra(50, duration);
			} catch (Exception ex) {
				RaceCanvas.vibrationEnabled = false;
			}
		}
	}

	/**
	 * play(1) plays the clip once.
	 */
	public void playSound(int soundIndex) {
		if (this.soundEnabled) {
			if (sounds != null && sounds[soundIndex] != null) {
				try {
					sounds[soundIndex].play(1);
				} catch (Exception ex) {
					this.soundEnabled = false;
				}
			}
		}
	}

	public void hideNotify() {
		// transitioning suppresses exactly one hide.
		if (midlet.transitioning) {
			midlet.transitioning = false;
			return;
		}

		// Any other hide is treated like the pause key.
		paused = true;
		pause();
		midlet.showMenu(false);
	}

	private void updateTimer() {
		now = System.currentTimeMillis();

		if (this.countdown >= 0) {
			lastTick = now;
			return;
		}

		// Adds at most one second per tick, and advances lastTick by 1000 rather than to now, so
		// lag carries over. For example, 0:59 has ones 9 and tens 5, which become 0 and 0 with
		// hundreds 1. At 9:59 everything becomes 9 and stays.
		if (now - lastTick > 1000) {
			lastTick += 1000;

			if (timerOnes == 9 && timerTens != 9) {
				timerOnes = 0;

				if (timerTens == 5) {
					timerTens = 0;

					if (timerHundreds == 9) {
						timerHundreds = timerTens = timerOnes = 9;
					} else {
						++timerHundreds;
					}
				} else {
					++timerTens;
				}
			} else {
				if (timerTens != 9) {
					++timerOnes;
				}
			}
		}
	}

	public void drawItem(Graphics g) {
		// The held event number is also the frame of slot 1.
		if (playerKart.pendingEvent > 0) {
			drawFrame(g, -1, -3, 1, playerKart.pendingEvent, 0);
		}
	}

	public void drawPlace(Graphics g) {
		if (gameMode != 1) {
			labelX = 30;
			drawFrame(g, labelX, 0, 0, 12, 0);
			drawFrame(g, labelX += 7, 0, 0, position, 0);
		}
	}

	public void drawTimer(Graphics g) {
		labelX = 64;
		drawFrame(g, labelX, 0, 0, timerHundreds, 0);
		drawFrame(g, labelX += 7, 0, 0, 10, 0);
		drawFrame(g, labelX += 7, 0, 0, timerTens != 9 ? timerTens : 5, 0);
		drawFrame(g, labelX += 7, 0, 0, timerOnes, 0);
	}

	public void drawBoostBar(Graphics g) {
		// Black while above the target speed, such as during a boost; otherwise white. The width
		// is 80 pixels at target speed.
		g.setColor(playerKart.speed > playerKart.targetSpeed ? 0x0 : 0xFFFFFF);
		g.fillRect(14, 7, 80 * playerKart.speed / playerKart.targetSpeed, 2);
	}

	final void loadImages(byte[] data) {
		images = new Image[12];

		imageWidths = new int[12];
		imageHeights = new int[12];

		frameWidths = new int[12];
		frameHeights = new int[12];

		Image kartImage = ImageLoader.loadImage("kart");

		for (int i = 6; i <= 9; ++i) {
			images[i] = kartImage;
		}

		for (int i = 0; i < 12; ++i) {
			if (i < 6 || i > 9) {
				String name;

				if (i < 6) {
					name = imageNames[i];
				} else {
					// i % 2 maps slot 10 to the first name and slot 11 to the second.
					name = trackNames[carNameIndices[this.trackIndex][i % 2]];
				}

				images[i] = ImageLoader.loadImage(name);
			}

			// A missing image leaves its sizes at 0.
			if (images[i] != null) {
				imageWidths[i] = images[i].getWidth();
				imageHeights[i] = images[i].getHeight();

				// With trimImages, one pixel is dropped from the width and height before slicing.
				if (midlet.trimImages) {
					imageWidths[i]--;
					imageHeights[i]--;
				}

				frameWidths[i] = imageWidths[i] / frameColumns[i];
				frameHeights[i] = imageHeights[i] / frameRows[i];
			}
		}
	}

	private void drawFrame(Graphics g, int x, int y, int index, int frameIndex,
			int clipping) {
		int fw = frameWidths[index];
		int fh = frameHeights[index];

		g.setClip(x, y, fw, fh - clipping);
		// Shifts the sheet so the chosen cell lands in the clip. For example, slot 0 frame 12 is
		// column 12/13 = 0 and row 12, so the sheet is drawn 12 cell heights up.
		g.drawImage(images[index], x - (frameIndex / frameRows[index] * fw), y
				- (frameIndex % frameRows[index] * fh), Graphics.TOP
				| Graphics.LEFT);
	}

	private void finishRace() {
		final int[] ranks = new int[4];

		if (gameMode == 2) {
			AiRacer winner = null;
			// Mode 2 makes four passes, each picking the kart with the largest position() above 0.
			// The winner's lap and value are zeroed, its place is stored as sprite slot minus 6,
			// and it earns 4, 3, 2 or 1 points.
			for (int place = 0, maxDistance = 0; place < 4; ++place, maxDistance = 0) {
				AiRacer racer = (AiRacer) kartList;

				do {
					final int distance;
					if ((distance = racer.position()) > maxDistance) {
						maxDistance = distance;
						winner = racer;
					}
				} while ((racer = (AiRacer) racer.next) != kartList);

				winner.lap = 0;
				winner.value = 0;

				ranks[place] = winner.sprite.rank - 6;

				ButtonMidlet.scores[winner.sprite.rank - 6] += 4 - place;
			}
		}

		this.playSound(0);
		// Clears paused so the next start resets the grid.
		paused = false;
		pause();
		releaseSounds();
		unloadTrack();
		if (gameMode != 2) {
			this.midlet.buildResultScreen();
		} else {
			midlet.showRaceResults(ranks);
		}
	}

	private void updateRace() {
		if (playerKart == null) {
			return;
		}
		playerKart.advance();
		// On crossing the line, the lap time is stored and the lap clock resets. The lap that
		// brings the counter to 0 is not counted toward the best time.
		if (playerKart.value > trackData.trackLength) {
			playerKart.value -= trackData.trackLength;
			++playerKart.lap;

			this.raceTime = timerHundreds * 100 + timerTens * 10 + timerOnes;

			if (playerKart.lap > 0) {
				if (bestTime > raceTime) {
					bestTime = raceTime;
				}
			}
			timerHundreds = timerTens = timerOnes = 0;

			// Mode 1 finishes when lap reaches 2, other modes when it reaches 3.
			if ((playerKart.lap > 1 && gameMode == 1)
					|| (playerKart.lap > 2 && gameMode != 1)) {
				finishRace();
				return;
			}

			// Each lap restores every consumed item (racers[2] sprite) to a collectable one
			// (racers[0]).
			for (RacerNode item = trackData.items, first = trackData.items;;) {
				if ((item.sprite == trackData.racers[2])) {
					item.sprite = trackData.racers[0];
				}
				if ((item = item.next) == first) {
					break;
				}
			}
		}

		// Starts in first place and adds one for each AI kart whose update against the player
		// returns a negative value.
		position = 1;

		AiRacer racer = (AiRacer) kartList;

		do {
			if (racer != playerKart) {
				if (racer.update(playerKart) < 0) {
					++position;
				}
			}
		} while ((racer = (AiRacer) racer.next) != kartList);

		if (position != lastPosition) {
			long now = System.currentTimeMillis();

			// The sound plays only on a gain of place, more than one second after the last change;
			// any change restarts that second.
			if (position < lastPosition
					&& now - lastOvertakeTime > 1000L
							&& gameMode != 1) {
				playSound(1);
			}

			lastPosition = position;
			lastOvertakeTime = now;
		}

		kartList = kartList.sort();
	}

	private void drawSprites(Graphics g) {
		// Window from 1000 behind to 12288 ahead, wrapped at the line. With trackLength 20000 and
		// player value 15000, it runs from 14000 to 7288.
		int first = playerKart.value - 1000;
		int last = first + 12288;
		final int trackLength = trackData.trackLength;

		if (last > trackLength) {
			last = last - trackLength;
		}

		cursor = cursor.findNode(first, trackLength, obstacles, false);
		head = head.findNode(last, trackLength, obstacles, true);

		listStart = kartList.findNode(first, trackLength, kartList, false);
		listEnd = kartList.findNode(last, trackLength, kartList, true);

		trackData.cursor = trackData.items.findNode(first, trackLength,
				trackData.items, false);
		trackData.next = trackData.next.findNode(last, trackLength,
				trackData.items, true);

		// walk the three lists back from their far ends, drawing the farthest node first
		RacerNode obstacle = head;
		RacerNode kart = listEnd;
		RacerNode item = trackData.next;

		// A list whose nearest visible node is more than 1000 behind the player has nothing to
		// draw.
		boolean obstaclesDone = playerKart.distanceTo(cursor, trackLength) < -1000;
		boolean kartsDone = playerKart.distanceTo(listStart, trackLength) < -1000;
		boolean itemsDone = playerKart.distanceTo(trackData.cursor, trackLength) < -1000;

		while ((obstaclesDone == false || kartsDone == false || itemsDone == false)) {
			RacerNode node;

			// Merges the three lists by descending value so that farther sprites are drawn first
			// and nearer ones cover them. Each list stops once its walk steps back past its near
			// bound.
			if (!obstaclesDone
					&& (kartsDone || obstacle.value
							> kart.value) && (itemsDone || obstacle.value > item.value))
			{
				node = obstacle;
				obstacle = obstacle.prev;
				obstaclesDone = obstacle.next == cursor;
			} else if (!itemsDone && (kartsDone || item.value > kart.value)) {
				node = item;
				item = item.prev;
				itemsDone = item.next == trackData.cursor;
			} else {
				node = kart;
				kart = kart.prev;
				kartsDone = kart.next == listStart;
			}

			drawKartNode(g, node);
		}
	}

	private final void drawKartNode(Graphics g, RacerNode kart) {
		int distance;

		if ((distance = playerKart.distanceTo(kart, trackData.trackLength)) > -1000
				&& distance < 12288) {
			TrackPoint tp = trackData.track.pointAt(distance);
			int scale = trackData.project(tp);
			if (tp.y >= trackData.firstLine) {
				// The lateral offset is scaled as fixed point (>> 12) by the projection, then the
				// sprite's speed field is subtracted. The 12 added to y offsets the play area
				// below the HUD.
				int x = tp.x + (kart.distance * scale >> 12) - kart.sprite.speed;
				int kartZ = kart.sprite.distance;

				int y;
				if ((y = tp.y - kartZ) < 0)
					y = 0;
				// lineY holds the depth of each scanline. The sprite is drawn only if it lies
				// nearer than the terrain at its top row.
				if (y < 53 && tp.z < trackData.lineY[y] && tp.y >= 0) {
					int clipping = 0;
					if (tp.y >= 53) {
						clipping = tp.y - 53 + 1;
					}
					// Counts the bottom rows hidden by nearer terrain, starting below row 53. If
					// the whole sprite height is hidden, nothing is drawn.
					for (; tp.z > trackData.lineY[tp.y - clipping]; clipping++) {
						if (clipping >= kartZ) {
							break;
						}
					}

					if (clipping == 1)
						clipping = 0;
					if (clipping >= kartZ)
						return;

					int frameIndex = 0;
					int lane = kart.sprite.lane;
					// Larger distances pick higher frames, using the lane's three thresholds
					// checked in decreasing order.
					if (distance > TrackConfig.maxSpeeds[lane]) {
						frameIndex = 3;
					} else if (distance > TrackConfig.minSpeeds[lane]) {
						frameIndex = 2;
					} else if (distance > TrackConfig.thresholds[lane]) {
						frameIndex = 1;
					}

					// Lane 1 marks karts. In mode 1 only the player kart is drawn.
					if (kart.sprite.lane == 1) {
						if (gameMode != 1 || kart == playerKart) {
							drawKart(g, (AiRacer) kart, x, 12 + tp.y,
									frameIndex, clipping);
						}
					} else {
						drawFrame(g, x, 12 + (tp.y - frameHeights[kart.sprite.rank]),
								kart.sprite.rank, frameIndex, clipping);
					}
				}
			}
		}
	}

	private final void createObstacles() {
		carSprites = new Lane[2];
		for (int i = 0, frame; i < 2; ++i) {
			frame = i + 10;
			carSprites[i] = new Lane(0);
			carSprites[i].set(frame, frameWidths[frame], frameHeights[frame]);
		}

		final int count = 10;
		// Ten scenery nodes, one per equal interval over trackLength + 12288. The >>> 1 makes the
		// random value non-negative before %. Each node is placed at least half the track width
		// plus 100 to one random side.
		final int interval = (trackData.trackLength + 12288) / count;
		obstacles = null;

		for (int i = 0, start, offset, sign; i < count; ++i) {
			start = i * interval + ((random.nextInt() >>> 1) % interval);
			offset = (trackData.trackWidth >> 1) + 100
					+ ((random.nextInt() >>> 1) % trackData.trackWidth);
			sign = random.nextInt() & 1;
			if (sign == 0) {
				offset = -offset;
			}

			RacerNode car = new RacerNode(carSprites[i & 1], offset, start);

			if (obstacles == null) {
				obstacles = car;
			} else {
				// link inserts before the head, that is, at the tail. Starts rise with i, so the
				// ring is already sorted.
				obstacles.link(car);
			}
		}

		cursor = head = obstacles;
	}

	/**
	 * Sound slots as played: 0 finish, 1 overtake or slick hit, 2 item pickup, 3 item use, 4
	 * countdown step, 5 go.
	 */
	public final void loadSounds(byte[] data) {
		sounds = new Sound[6];

		sounds[0] = ImageLoader.loadSound(data, 4900);
		sounds[1] = ImageLoader.loadSound(data, 4970);
		sounds[2] = ImageLoader.loadSound(data, 4994);
		sounds[3] = ImageLoader.loadSound(data, 5063);
		sounds[4] = ImageLoader.loadSound(data, 5087);
		sounds[5] = ImageLoader.loadSound(data, 5104);
	}

	public final void releaseSounds() {
		sounds = null;
		System.gc();
	}

	private final void initSpriteFrames() {
		// The items ring shows the racers[0] and racers[1] sprites. Skids draw the racers[3] and
		// racers[4] sprites.
		trackData.racers[0].set(2, frameWidths[2], frameHeights[2]);
		trackData.racers[1].set(3, frameWidths[3], frameHeights[3]);
		trackData.racers[3].set(5, frameWidths[5], frameHeights[5]);
		trackData.racers[4].set(5, frameWidths[5], frameHeights[5]);
	}

	private final void createPlayers() {
		kartSprites = new Lane[3];
		kartList = null;

		final int kartCount = 3;
		int offset = 0;

		for (int i = 0, sprite; i < kartCount; ++i) {
			if (i == localIndex) {
				offset = 1;
			}
			// Skips the player's own kart slot. For example, with localIndex 1 the AI karts get
			// slots 6, 8 and 9, and the player gets 7.
			sprite = (((i + offset) % 4) + 6);
			kartSprites[i] = new Lane(1);
			kartSprites[i].set(sprite, frameWidths[sprite], frameHeights[sprite]);
		}

		AiRacer racer;
		for (int i = 0, start; i < 3; ++i) {
			start = (trackData.trackLength) - 1500 * i - 1;

			(racer = new AiRacer(kartSprites[i], start)).setLane((byte) (i % 2 << 1));
			racer.lap = -1;
			racer.turnMode = (byte) (1 + i);

			if (kartList == null) {
				kartList = racer;
			} else {
				kartList.link(racer);
			}
		}

		final int playerSprite = (localIndex + 6);
		playerKart.sprite = new Lane(1);
		playerKart.sprite.set(playerSprite, frameWidths[playerSprite],
				frameHeights[playerSprite]);

		// The player joins the ring and the ring is sorted so that value order holds before the
		// first tick.
		kartList.link(playerKart);
		kartList = kartList.sort();

		this.listStart = kartList;
		this.listEnd = kartList.prev;
	}

	public void updateCollisions() {
		if (this.trackData == null) {
			return;
		}

		AiRacer kart = (AiRacer) kartList;
		AiRacer next = (AiRacer) kart.next;

		// Walks each kart with its ring successor once. When next is ahead by less than speed/4
		// and within 40 sideways, a faster kart loses a quarter of its speed and next gains a
		// sixteenth, except in mode 1.
		do {
			int distance;
			if (((distance = kart.distanceTo(next, trackData.trackLength)) > 0)
					&& distance < (kart.speed >> 2)) {
				if (Math.abs(kart.distance - next.distance) < 40) {
					if (gameMode != 1 && kart.speed > next.speed) {
						kart.speed -= kart.speed >> 2;
						next.speed += next.speed >> 4;

						if (kart == playerKart) {
							vibrate(100);
						}
					}
				}
			}

			RacerNode item = trackData.items;
			do {
				// Only the first item ahead within the kart's speed and within 40 sideways is
				// handled. In mode 1 only the player collects.
				if (((distance = kart.distanceTo(item, trackData.trackLength)) > 0)
						&& distance < kart.speed
						&& (gameMode != 1 || kart == playerKart)
						&& Math.abs(kart.distance - item.distance) < 40) {
					// A collectable item becomes consumed and grants event 1 or 2 at random.
					if (item.sprite == trackData.racers[0]) {
						item.sprite = trackData.racers[2];
						if (kart == playerKart) {
							playSound(2);
						}
						kart.pendingEvent = (random.nextInt() & 1) + 1;
					}

					// A slick spins the player for 8 locked ticks, toward the side away from the
					// slick, and stops an AI kart. The slick is then unlinked from the ring.
					if (item.sprite == trackData.racers[1]) {
						if (kart == playerKart) {
							kart.lockTicks = 8;

							if (kart.distance < item.distance) {
								kart.setState(9);
							} else {
								kart.setState(10);
							}
							if (kart == playerKart) {
								playSound(1);
							}
						} else {
							kart.speed = 0;
						}

						item.prev.next = item.next;
						item.next.prev = item.prev;

						// Moves the ring head along so trackData.items never points at a removed
						// node.
						if (item == trackData.items) {
							trackData.items = item.next;
						}
					}

					break;
				}
			} while ((item = item.next) != trackData.items);

			kart = next;
			next = (AiRacer) next.next;
		} while (kart != kartList);
	}

	private void drawCountdown(Graphics g) {
		int elapsed = (int) (System.currentTimeMillis() - startTime);

		// At 4 no banner is shown and 500 ms is added, so the first step comes after half a
		// second. 3, 2 and 1 each show for just over a second.
		if (countdown > 0) {
			if (countdown < 4) {
				drawBanner(g, String.valueOf(countdown), "Go!");
			} else {
				elapsed += 500;
			}

			// Lowers the camera during the intro. For example, at countdown 3 and 0 ms it is (3000
			// - 0 - 2000) / 10 = 100, and it is clamped at 0.
			trackData.track.eyeHeight = Math
					.max(((countdown * 1000 - elapsed - 2000) / 10), 0);

			if (elapsed > 1000) {
				--countdown;

				if (countdown == 0) {
					playSound(5);
				} else {
					playSound(4);
				}

				// startTime is reused here as the clock of the last countdown step.
				startTime = System.currentTimeMillis();
			}
		} else {
			drawBanner(g, "Go!", "Go!");

			// "Go!" stays for 500 ms, then racing starts at -1.
			if (elapsed > 500) {
				countdown = -1;
			}
		}
	}

	public static final void drawBanner(Graphics g, String text, String maxText) {
		// Sized by maxText, so the digits and "Go!" share one box centred on the screen.
		final int width = hudFont.stringWidth(maxText) + 8;
		final int height = hudFont.getHeight() + 8;
		final int x = (96 - width) >> 1;
		final int y = (65 - height) >> 1;
		final int ty = (65 - hudFont.getHeight()) >> 1;

		g.setFont(hudFont);
		g.setColor(0x0);
		g.fillRoundRect(x, y, width - 1, height - 1, 4, 4);
		g.setColor(0xFFFFFF);
		g.drawRoundRect(x, y, width - 1, height - 1, 4, 4);
		g.drawString(text, 96 >> 1, ty, Graphics.TOP | Graphics.HCENTER);
	}

	public void release() {
		if (images != null) {
			for (int i = 0; i < images.length; ++i) {
				images[i] = null;
			}
			images = null;
		}

		kartList = null;

		if (this.trackData != null) {
			// Also clears the track's point data.
			this.trackData.track.clear();
		}
		System.gc();
	}
}
