/*
 * Runs one race of a perspective-projected racing game on a 176x208 screen. loadImages and
 * loadRace read packed resources into car and HUD images, the track renderer, roadside sprites and
 * four racers. startRace creates the ticker with this canvas, and run performs one tick:
 * countdown, timer, lap and placing logic, collisions, then a repaint. paint draws the track, then
 * roadside sprites and cars merged far to near, then the HUD and any countdown overlay. The racers
 * array, re-sorted by track position every tick, is shared by the drawing, placing and collision
 * code, and key events steer the player only after the countdown ends.
 */
package com.bradetro.j2me.colin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.PackedResourceReader;
import com.bradetro.j2me.racetrack.TrackCamera;
import com.bradetro.j2me.racetrack.Vertex;

/**
 * run holds a single game tick. The ticker field being non-null is what paint, keyPressed,
 * keyReleased and run test before doing any race work.
 */
public class RaceCanvas extends GameScreen implements Runnable {

	private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Random random;
	public static ColinMidlet midlet;
	/**
	 * Non-null only between startRace and stopTicker; static, so it is shared across canvas
	 * instances.
	 */
	private static PeriodicTask ticker;
	/**
	 * Indexed by variant 0-2. Once loadImages fills a slot, later loads of that variant reuse the
	 * arrays without reading resources.
	 */
	private static Image[][] cachedPlayerCarImages = new Image[3][];
	private static Image[][] cachedRivalCarImages = new Image[3][];

	/** Car variant index, 0-2. */
	public int variant;
	/**
	 * Track positions of skid marks, written two at a time by recordSkidMarks. Recording stops
	 * once five slots are used, and a pair written from four ends at index 5, hence six slots.
	 */
	public int[] markerPositions;
	/**
	 * Lateral offsets, paired with markerPositions by index and scaled by the projection in
	 * recordSkidMarks.
	 */
	public int[] markerOffsets;
	public int[] markerScreenX;    // skid marker screen X
	public int[] markerScreenY;    // skid marker screen Y
	public int markerCount;        // entries in skid tracking arrays
	/**
	 * Race place 1-4, recomputed each tick in updateRace as one plus the rivals ahead; it also
	 * indexes digitImages.
	 */
	public int position;
	public int lastPosition;
	public int startLine;
	/**
	 * Used so the overtaking sound plays at most once per second.
	 */
	public long lastPositionChangeTime;
	public int level = 1;
	private int introStep;
	/**
	 * Set at race start and at countdown end. stopTicker moves it to the stop time, and a resume
	 * shifts it back by pausedDuration.
	 */
	public long pauseTimestamp;
	public int pausedDuration;
	public int elapsedMinutes;
	public int secondsTens;
	public int secondsOnes;
	/**
	 * Fastest lap in milliseconds; Long.MAX_VALUE until a lap after the first line crossing
	 * completes.
	 */
	public long bestTime;
	public long raceStartTime;
	public long currentTime;
	/**
	 * Above 0 while the car rolls in and the lights run, 0 for the tick the lights finish, and -1
	 * once racing; steering keys act only below 0.
	 */
	public int countdown;
	public int autoDriveFrame;
	public TrackRenderer track;
	public static Car player;

	// set by loadTrack
	private TrackNode spriteListHead;
	/**
	 * Cursor marks the nearest roadside sprite of the draw window and scan the farthest.
	 * drawRacers moves both with find every frame.
	 */
	private TrackNode spriteListCursor;
	private TrackNode spriteListScan;
	private RoadPoint[] decorSprites; // set by loadTrack
	private TrackNode[] racers;             // bubble-sorted by position each frame
	private RoadPoint[] carSprites; // set by loadRace
	private Image background;
	public Image[] playerCarImages;     // 0-11
	public Image[] rivalCarImages;  // 0-7
	public Image[][] carImageSets;
	public Image[] digitImages;

	/** Countdown lamp images. */
	public Image[] countdownLights;
	public Image markerImage;
	public Image[] tyreImages;     // idx: 0, 1, 2 same as 0
	public Image[] exhaustImagesLeft;
	public Image[] exhaustImagesRight;
	public Image[] skidMarkLeft;
	public Image[] skidMarkRight;
	public Image winImage;

	public boolean paused;
	public boolean finished;
	public boolean loading;
	/**
	 * Counts finished load steps; drawLoading treats 39 as a full bar.
	 */
	public int loadProgress;
	public boolean gameStarted;
	/**
	 * Set by pauseGame before it opens the menu, so the next hideNotify clears it instead of
	 * pausing again.
	 */
	public boolean hidePending;
	private Runtime runtime;

	public RaceCanvas(ColinMidlet aMidlet, int startLevel) {
		super(false);
		RaceCanvas.midlet = aMidlet;
		level = startLevel;
		runtime = Runtime.getRuntime();
		RaceCanvas.random = new Random(System.currentTimeMillis());
	}

	/**
	 * Creates the rival cars and their {@link #carSprites}, builds {@link #racers}
	 * with the player last, then {@link #sortRacers()}.
	 */
	private final void createRacers() {
		int i = 0;
		carSprites = new RoadPoint[3];
		racers = new TrackNode[4];
		// i becomes 1 at the rival whose index equals variant, so earlier rivals get slot 2 and
		// the rest slot 3; variant 1 gives slots 2, 3, 3.
		for (int j = 0; j < 3; j++) {
			if (j == variant)
				i = 1;
			int spriteSlot = (i + 2);
			carSprites[j] = new RoadPoint(1);
			carSprites[j].setState(spriteSlot, 38, 30);
		}

		for (int j = 0; j < 3; j++) {
			// Rivals start 0, 1500 and 3000 units behind track.length in lanes 0, 2, 0, with
			// target lane j+1 and lapsDone -1, as startRace sets for the player.
			int startPos = track.length - (j * 1500);
			Car car;
			(car = new Car(carSprites[j], startPos, this)).setLane((byte) ((j % 2) << 1));
			car.lapsDone = -1;
			car.targetLane = (byte) (j + 1);
			racers[j] = car;
		}

		// The player's sprite slot is variant + 2 and it goes last; sortRacers then orders all
		// four.
		i = variant + 2;
		player.engine = new RoadPoint(1);
		player.engine.setState(i, 38, 30);
		racers[3] = player;
		sortRacers();
	}

	public void hideNotify() {
		if (!hidePending)
			pauseGame();
		else
			hidePending = false;
	}

	public void pauseGame() {
		// The player is left in aiMode 2 with no steer, the ticker is stopped (recording
		// pausedDuration) and the menu is shown. paused makes the next startRace resume rather
		// than reset.
		paused = true;
		if (ticker != null) {
			player.steerReady = true;
			player.finished = true;
			player.clearSteer(player.pendingSteer);
			player.aiMode = 2;
			stopTicker();
			onRaceEnd();
			if (track != null)
				track.advance();
			System.gc();
			hidePending = true;
			midlet.showMainMenuFromGame();
		}
	}

	public synchronized void startRace() {
		// A fresh start puts the player 9360 units behind startLine (4500 before track.length) at
		// speed 240. run takes 6 off the speed per tick, so the car stops after 40 ticks, when
		// countdown has fallen from 64 to 24, the value at which drawIntro's lights begin.
		if (!paused) {
			bestTime = Long.MAX_VALUE;
			raceStartTime = pauseTimestamp = System.currentTimeMillis();
			startLine = track.length - 4500;
			player.position = startLine - 9360;
			player.speedValue = 240;
			player.setLane((byte) 2);
			player.heading = track.trackData.heading;
			player.lapsDone = -1;
			lastPosition = 4;
			position = 4;
			countdown = 64;
			track.update();
			sortRacers();
			secondsOnes = 0;
			secondsTens = 0;
			elapsedMinutes = 0;
		} else {
			// Resuming moves pauseTimestamp back by the paused time. It also restarts
			// raceStartTime so updateTimer does not count the pause as elapsed seconds.
			pauseTimestamp = System.currentTimeMillis() - pausedDuration;
			raceStartTime = System.currentTimeMillis();
		}
		// Only one ticker exists at a time, because stopTicker nulls it.
		if (ticker == null)
			ticker = new PeriodicTask(this, 111);
		paused = false;
		pausedDuration = 0;
	}

	public synchronized void stopTicker() {
		if (ticker != null) {
			ticker.cancelTimer();
			ticker = null;
			// pausedDuration is the time since pauseTimestamp; the resume branch of startRace
			// subtracts it from the clock again.
			long now = System.currentTimeMillis();
			pausedDuration = (int) (now - pauseTimestamp);
			pauseTimestamp = now;
		}
	}

	public void paint(Graphics g) {
		// Order matters: track, then sprites and cars far to near, then HUD, then the countdown
		// overlay on top. Any Throwable is swallowed, leaving the frame as drawn so far.
		g.setClip(0, 0, 176, 208);
		try {
			if (loading) {
				drawLoading(g, "Loading...");
				return;
			}
			// The screen stays black until a race is loaded and its ticker is running.
			if (player == null || track == null || ticker == null) {
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 208);
				return;
			}
			track.paint(g);
			drawRacers(g);
			drawScene(g);
			if (countdown >= 0) {
				g.setClip(0, 0, 176, 208);
				drawIntro(g);
			}
		} catch (Throwable throwable) {
		}
	}

	public void drawLoading(Graphics g, String text) {
		// The bar reaches 144 pixels at 39 steps; loadProgress 13 gives 48.
		int barWidth = (144 * loadProgress) / 39;
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xffffff);
		g.setFont(midlet.menu.font);
		int textY = 95;
		int maxWidth = 150;
		// Text wider than 150 pixels moves up by one font line plus 2 pixels, leaving room for a
		// wrapped second line.
		if (midlet.menu.font.stringWidth(text) > maxWidth)
			textY -= midlet.menu.font.getHeight() + 2;
		Callback.drawWrappedText(g, text, 13, textY, maxWidth, 100, midlet.menu.font, 3, true, 36);
		g.drawRect(13, 97, 149, 11);
		g.fillRect(16, 100, barWidth, 6);
	}

	public void drawRacer(Graphics graphics, Car car, int x, int y, int sizeIndex, int hiddenRows) {
		// Once racing, the player's car is never clipped, and its bottom edge is held between rows
		// 197 and 202 whatever the projection gives.
		if (car == player && countdown <= 0) {
			hiddenRows = 0;
			if (y < 197)
				y = 197;
			if (y > 202)
				y = 202;
		}
		int steerFrame = 0;
		// Only the nearest size (sizeIndex 0) has steering frames. lastSteer -2, -1, 1 and 2
		// select frames 9, 8, 10 and 11, which are added to sizeIndex to index the image arrays.
		if (sizeIndex == 0) {
			switch (car.lastSteer) {
				case -2:
					steerFrame = 9;
					break;
				case -1:
					steerFrame = 8;
					break;
				case 1:
					steerFrame = 10;
					break;
				case 2:
					steerFrame = 11;
					break;
				default:
					break;
			}
		}
		Image image;
		int imageHeight = (image = car == player
				? playerCarImages[steerFrame + sizeIndex]
				: rivalCarImages[steerFrame + sizeIndex]).getHeight();
		int imageWidth = image.getWidth();
		// hiddenRows trims that many rows off the bottom through the clip. The image is centred on
		// baseX, so its left edge lands on x.
		if (hiddenRows <= imageHeight) {
			graphics.setClip(0, y - imageHeight, 176, imageHeight - hiddenRows);
			int baseX = x + (imageWidth >> 1);
			graphics.drawImage(image, baseX, y - imageHeight, Graphics.TOP | Graphics.HCENTER);
			int markerWidth = markerImage.getWidth();
			int markerHeight = markerImage.getHeight();
			if (car == player) {
				// Effects are drawn only when nothing is hidden. Tyres show in aiMode 3, exhaust
				// when offTrack above speed 40, and skid marks on track below speed 100 in aiMode
				// 1 with no steering.
				if (hiddenRows == 0) {
					if (car.aiMode == 3)
						drawTyres(graphics, car, baseX, y - imageHeight);
					if (car.offTrack) {
						if (car.speedValue > 40)
							drawExhaust(graphics, car, baseX, y - imageHeight);
					} else if (car.speedValue < 100 && car.aiMode == 1 && car.lastSteer == 0)
						drawSkidMarks(graphics, car, baseX, y - imageHeight);
				}
				if (car.offTrack) {
					return;
				}
				// Each marker is clipped to its own rectangle at the screen position
				// recordSkidMarks computed.
				for (int idx = 0; idx < markerCount; idx++) {
					graphics.setClip(markerScreenX[idx], markerScreenY[idx], markerWidth, markerHeight);
					graphics.drawImage(markerImage, markerScreenX[idx], markerScreenY[idx], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public void drawTyres(Graphics g, Car car, int x, int y) {
		// Variant 1 places its two tyre images 18 rows down, the other variants 14. Each lastSteer
		// value has its own horizontal offsets per variant.
		if (variant == 1) {
			switch (car.lastSteer) {
				case -2:
					g.drawImage(tyreImages[variant], (x - 7), (y + 18), Graphics.TOP | Graphics.LEFT);
					g.drawImage(tyreImages[variant], (x + 25), (y + 18), Graphics.TOP | Graphics.LEFT);
					return;
				case -1:
					g.drawImage(tyreImages[variant], (x - 13), (y + 18), Graphics.TOP | Graphics.LEFT);
					g.drawImage(tyreImages[variant], (x + 20), (y + 18), Graphics.TOP | Graphics.LEFT);
					return;
				case 1:
					g.drawImage(tyreImages[variant], (x + 8), (y + 18), Graphics.TOP | Graphics.LEFT);
					g.drawImage(tyreImages[variant], (x - 25), (y + 18), Graphics.TOP | Graphics.LEFT);
					return;
				case 2:
					g.drawImage(tyreImages[variant], (x + 2), (y + 18), Graphics.TOP | Graphics.LEFT);
					g.drawImage(tyreImages[variant], (x - 30), (y + 18), Graphics.TOP | Graphics.LEFT);
					return;
			}
			g.drawImage(tyreImages[variant], (x - 19), (y + 18), Graphics.TOP | Graphics.LEFT);
			g.drawImage(tyreImages[variant], (x + 15), (y + 18), Graphics.TOP | Graphics.LEFT);
			return;
		}
		switch (car.lastSteer) {
			case -2:
				g.drawImage(tyreImages[variant], (x - 3), (y + 14), Graphics.TOP | Graphics.LEFT);
				g.drawImage(tyreImages[variant], (x + 23), (y + 14), Graphics.TOP | Graphics.LEFT);
				return;
			case -1:
				g.drawImage(tyreImages[variant], (x - 11), (y + 14), Graphics.TOP | Graphics.LEFT);
				g.drawImage(tyreImages[variant], (x + 17), (y + 14), Graphics.TOP | Graphics.LEFT);
				return;
			case 1:
				g.drawImage(tyreImages[variant], (x + 6), (y + 14), Graphics.TOP | Graphics.LEFT);
				g.drawImage(tyreImages[variant], (x - 22), (y + 14), Graphics.TOP | Graphics.LEFT);
				return;
			case 2:
				g.drawImage(tyreImages[variant], (x - 2), (y + 14), Graphics.TOP | Graphics.LEFT);
				g.drawImage(tyreImages[variant], (x - 28), (y + 14), Graphics.TOP | Graphics.LEFT);
				return;
		}
		g.drawImage(tyreImages[variant], (x - 16), (y + 14), Graphics.TOP | Graphics.LEFT);
		g.drawImage(tyreImages[variant], (x + 12), (y + 14), Graphics.TOP | Graphics.LEFT);
	}

	public void drawExhaust(Graphics g, Car car, int x, int y) {
		// Three frames cycle on the frame counter, which run advances once per unfinished tick.
		// The left and right images shift together with lastSteer.
		int frame = Car.frameCounter % 3;
		Image image = exhaustImagesLeft[frame];
		Image rightImage = exhaustImagesRight[frame];
		switch (car.lastSteer) {
			case -2:
				g.drawImage(image, x - 29, y + 18, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rightImage, x + 26, y + 16, Graphics.TOP | Graphics.LEFT);
				return;
			case -1:
				g.drawImage(image, x - 35, y + 17, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rightImage, x + 20, y + 17, Graphics.TOP | Graphics.LEFT);
				return;
			case 1:
				g.drawImage(image, x - 42, y + 17, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rightImage, x + 13, y + 17, Graphics.TOP | Graphics.LEFT);
				return;
			case 2:
				g.drawImage(image, x - 48, y + 16, Graphics.TOP | Graphics.LEFT);
				g.drawImage(rightImage, x + 7, y + 18, Graphics.TOP | Graphics.LEFT);
				return;
		}
		g.drawImage(image, x - 38, y + 18, Graphics.TOP | Graphics.LEFT);
		g.drawImage(rightImage, x + 17, y + 18, Graphics.TOP | Graphics.LEFT);
	}

	public void drawSkidMarks(Graphics g, Car car, int x, int y) {
		// Two frames alternate on the low bit of the frame counter.
		int frame = Car.frameCounter & 1;
		Image leftImage = skidMarkLeft[frame];
		Image rightImage = skidMarkRight[frame];
		g.drawImage(leftImage, (x - 42), (y + 13), Graphics.TOP | Graphics.LEFT);
		g.drawImage(rightImage, (x + 18), (y + 13), Graphics.TOP | Graphics.LEFT);
	}

	public final void recordSkidMarks(int lateral) {
		// Callers come here only while the player is crashing or marks exist, and while crashing a
		// pair is added first, so markerCount - 1 is a valid index below. Each pair sits at the
		// player's position, 30 units either side of lateral, shifted 16 when lastSteer is -2.
		if (player.crashing && markerCount < 5) {
			int steerShift = 0;
			if (player.lastSteer == -2)
				steerShift = 16;
			markerPositions[markerCount] = player.position;
			markerOffsets[markerCount++] = lateral + (-30 + steerShift);
			markerPositions[markerCount] = player.position;
			markerOffsets[markerCount++] = lateral + (30 + steerShift);
		}
		// All marks are dropped once the player is more than 2000 units from the newest one.
		if (Math.abs(player.position - markerPositions[markerCount - 1]) > 2000) {
			markerCount = 0;
			return;
		}
		for (int k = 0; k < markerCount; k++) {
			int delta;
			// Only marks from 2000 units behind up to the player are reprojected. The offset is
			// scaled by the projection factor over 4096, so offset 30 at scale 2048 gives 15
			// pixels, and the +24 matches the row offset drawSprite uses.
			if ((delta = markerPositions[k] - player.position) > -2000 && delta <= 0) {
				Vertex vertex;
				int scale = track.projectPoint(vertex = track.trackData.pointAt(delta));
				markerScreenX[k] = vertex.x + ((markerOffsets[k] * scale) >> 12);
				markerScreenY[k] = 24 + vertex.y;
			}
		}
	}

	/** Draws roadside sprites and racers back to front, merging both by track position. */
	private final void drawRacers(Graphics graphics) {
		int windowEnd;
		int windowStart;
		// The window runs from 1000 behind the player to 32768 ahead, the range drawSprite
		// accepts. windowEnd wraps past track.length: length 100000 with the player at 90000 gives
		// start 89000 and end 21768.
		windowEnd = (windowStart = player.position - 1000) + 0x8000;
		int trackLength = track.length;
		TrackNode drawNode = null;
		boolean racersDone = false;
		if (windowEnd > trackLength)
			windowEnd -= trackLength;
		// Both cursors are searched from where they stood last frame rather than from the head.
		spriteListCursor = spriteListCursor.find(windowStart, trackLength, spriteListHead, false);
		TrackNode sceneryNode = spriteListScan = spriteListScan.find(windowEnd, trackLength, spriteListHead, true);
		int endIdx = racers.length - 1;
		int startIdx = 0;
		boolean wrapDraw = windowEnd < windowStart;
		// racers is in descending position, so startIdx is the first racer before windowEnd (the
		// farthest to draw) and endIdx the last at or after windowStart. When the window wraps,
		// the drawn racers run from startIdx to the end and on from index 0 to endIdx, so the walk
		// below wraps its index.
		for (int idx = 0; idx < racers.length; idx++) {
			if (racers[idx].position < windowEnd) {
				startIdx = idx;
				if (wrapDraw) {
					for (int innerIdx = 0; innerIdx < startIdx; innerIdx++) {
						endIdx = innerIdx;
						if (racers[innerIdx].position < windowStart) {
							endIdx--;
							break;
						}
					}
					break;
				}
				idx++;
				for (; idx < racers.length; idx++)
					if (racers[idx].position < windowStart) {
						endIdx = idx - 1;
						break;
					}
				break;
			}
		}

		int racerIdx = startIdx;
		TrackNode racerNode = racers[racerIdx];
		boolean sceneryDone;
		// With no sprite in the window, or the cursor more than 1000 units behind the player, only
		// racers are drawn.
		if (sceneryNode == null)
			sceneryDone = true;
		else
			sceneryDone = player.gap(spriteListCursor, track.length) < -1000;
		// Merges two far-to-near sequences. Scenery walks back through prev from the scan node
		// until it passes the cursor, and racers walk forward by index. Whichever has the larger
		// position is drawn first, so nearer objects paint over it.
		while (!sceneryDone || !racersDone) {
			if (!sceneryDone && (racersDone || sceneryNode.position > racerNode.position)) {
				drawNode = sceneryNode;
				sceneryDone = (sceneryNode = sceneryNode.prev).next == spriteListCursor;
			} else if (!racersDone) {
				drawNode = racerNode;
				racerIdx++;
				if (racerIdx == endIdx + 1) {
					racersDone = true;
				} else {
					if (racerIdx == racers.length)
						racerIdx = 0;
					racerNode = racers[racerIdx];
				}
			}
			drawSprite(graphics, drawNode);
		}

	}

	/** Main culling/projection draw for one TrackNode; drawRacer for cars. */
	private final void drawSprite(Graphics graphics, TrackNode node) {
		int gap;
		// Only nodes from 1000 behind to 32768 ahead are projected, and only if they land at or
		// below the horizon. priority serves as the lateral offset, scaled like the skid marks.
		if ((gap = player.gap(node, track.length)) > -1000 && gap < 32768) {
			Vertex vertex = track.trackData.copyPointAt(gap);
			int scale = track.projectPoint(vertex);
			if (vertex.y >= track.horizon) {
				int centreX = vertex.x + ((node.priority * scale) >> 12);
				// The skid marks are updated while the player's own node is projected, using its
				// lateral offset.
				if (node.engine.slot == 1 && (Car) node == player && (player.crashing || markerCount > 0))
					recordSkidMarks(node.priority);
				int frame;
				int imageHeight;
				Image image;
				// The size frame comes from the gap; the image's half width and height are stored
				// on the engine for placement.
				if (node.engine.slot == 1) {
					frame = lookupImageIndex(node.engine.slot, gap);
					imageHeight = (image = rivalCarImages[frame]).getHeight();
					int imageWidth = image.getWidth();
					node.engine.offset = imageWidth >> 1;
					node.engine.height = imageHeight;
				} else {
					frame = lookupImageIndex(node.engine.slot, gap);
					imageHeight = (image = carImageSets[0][frame]).getHeight();
					int imageWidth = image.getWidth();
					node.engine.offset = imageWidth >> 1;
					node.engine.height = imageHeight;
				}
				int left = centreX - node.engine.offset;
				int spriteHeight = node.engine.height;
				int topRow;
				if ((topRow = vertex.y - spriteHeight) < 0)
					topRow = 0;
				// Other sprites are drawn only if their top row is above 184, they are nearer than
				// the road depth stored for that row, and they start left of the right edge.
				if (node == player || topRow < 184 && vertex.z < track.depths[topRow] && vertex.y >= 0 && left < 176) {
					// hiddenRows counts bottom rows to clip: first rows below 184, then rows where
					// the road is nearer than the sprite. A single hidden row is ignored, and the
					// player is never clipped.
					int hiddenRows = 0;
					if (vertex.y >= 184)
						hiddenRows = vertex.y - 184 + 1;
					if (node != player)
						while (vertex.z > track.depths[vertex.y - hiddenRows] && hiddenRows < spriteHeight)
							hiddenRows++;
					if (hiddenRows == 1 || node == player)
						hiddenRows = 0;
					if (hiddenRows < spriteHeight) {
						// Cars go through drawRacer with the size frame as sizeIndex. Other
						// sprites use the carImageSets set chosen by the engine's distance field,
						// under the same clip.
						if (node.engine.slot == 1) {
							drawRacer(graphics, (Car) node, left, 24 + vertex.y, frame, hiddenRows);
							return;
						}
						frame = lookupImageIndex(node.engine.slot, gap);
						topRow = (24 + vertex.y) - spriteHeight;
						graphics.setClip(0, topRow, 176, spriteHeight - hiddenRows);
						graphics.drawImage(carImageSets[node.engine.distance][frame], left, topRow, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	public int lookupImageIndex(int i, int gap) {
		// Thresholds {1000, 4000, 9000} would give index 1 for gap 2500 and index 2 for gap 12000.
		int[] thresholds = CarData.thresholdTable[i];
		// Returns the first index whose threshold exceeds gap, or the last index if none does. The
		// loop reuses i.
		for (i = 0; i < thresholds.length; i++)
			if (gap < thresholds[i])
				return i;

		return i - 1;
	}

	public void drawScene(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawSpeed(g);
		drawPosition(g);
		drawTimer(g);
		drawLap(g);
	}

	public final void drawPosition(Graphics graphics) {
		graphics.drawImage(digitImages[position], 60, 8, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawTimer(Graphics graphics) {
		graphics
				.drawImage(digitImages[elapsedMinutes], 129, 8, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(digitImages[secondsTens], 148, 8, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(digitImages[secondsOnes], 161, 8, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawSpeed(Graphics graphics) {
		int speed;
		// The two literals differ, so the shown speed is speedValue / 4. The digits then split out
		// as: speed 120 gives hundreds 1, tens 12 - 10 = 2 and units 20 - 20 = 0.
		if ("8".equals("1    "))
			speed = (player.speedValue << 1) / 5;
		else
			speed = player.speedValue >> 2;
		int wholeTens = speed / 10;
		int lastTwo = speed % 100;
		int hundreds = speed / 100;
		int tens = wholeTens - 10 * hundreds;
		int units = lastTwo - 10 * tens;
		graphics.drawImage(digitImages[hundreds], 81, 8, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(digitImages[tens], 94, 8, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(digitImages[units], 107, 8, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawLap(Graphics graphics) {
		// lapsDone starts at -1, so the display reads 0 until the first line crossing.
		graphics.drawImage(digitImages[player.lapsDone + 1], 4, 8, Graphics.TOP | Graphics.LEFT);
	}

	private void drawIntro(Graphics g) {
		// Banners blink while the player still rolls in, and the lights run once its speed is 0.
		// Sounds 1 to 4 play at countdowns 24, 16, 8 and 0. At 0 racing begins: countdown becomes
		// -1, the player gets aiMode 2 and both timer marks reset.
		if (this.player.speedValue == 0) {
			drawLights(g);
			if (this.countdown % 8 == 0)
				playSound(4 - this.countdown / 8);
			if (this.countdown == 0) {
				this.countdown = -1;
				this.player.setAiMode(2);
				this.pauseTimestamp = System.currentTimeMillis();
				this.raceStartTime = this.pauseTimestamp;
			}
		} else {
			this.autoDriveFrame++;
			// autoDriveFrame & 6 is zero for two frames in every eight, which makes the banner
			// blink. "Auto Drive" shows below frame 18, "Get Ready" from 18 to 23, and nothing
			// after.
			if ((this.autoDriveFrame & 0x6) != 0) {
				if (this.autoDriveFrame < 18) {
					drawBanner(g, "Auto Drive", "Auto Drive");
					return;
				}
				if (this.autoDriveFrame < 24)
					drawBanner(g, "Get Ready", "Get Ready");
			}
		}
	}

	public void drawLights(Graphics g) {
		int spacing = 3 * (this.countdownLights[0].getWidth() >> 1);
		// Lamps are one and a half image widths apart, with the middle lamp centred on column 88;
		// width 20 gives spacing 30 and lamps at 48, 78 and 108.
		int firstX = 88 - (this.countdownLights[0].getWidth() >> 1) - spacing;
		int stage = this.countdown / 8;
		for (int lamp = 0; lamp < 3; lamp++) {
			int lightIndex = 0;
			// A lamp is lit while lamp < 3 - countdown / 8. Countdown 24 lights none, 16 lights one
			// and 8 lights two; at 0 all are drawn unlit.
			if ((lamp < 3 - stage) && (this.countdown != 0))
				lightIndex = 1;
			g.drawImage(this.countdownLights[lightIndex], firstX + lamp * spacing, 69, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	public static final void drawBanner(Graphics graphics, String text, String widthText) {
		int boxWidth = font.stringWidth(widthText) + 8;
		int boxHeight = font.getHeight() + 8;
		// textY centres the font on row 69 like the box. In 176 - boxWidth >> 1 the subtraction
		// binds first, so it halves the free width.
		int textY = 69 - font.getHeight() / 2;
		graphics.setFont(font);
		graphics.setColor(0x000000);
		// The box is the text width plus 8, centred horizontally and on row 69. widthText sets the
		// width while text is drawn.
		graphics.fillRoundRect(176 - boxWidth >> 1, 69 - boxHeight / 2, boxWidth - 1, boxHeight - 1, 4, 4);
		graphics.setColor(0xffffff);
		graphics.drawRoundRect(176 - boxWidth >> 1, 69 - boxHeight / 2, boxWidth - 1, boxHeight - 1, 4, 4);
		graphics.drawString(text, 88, textY, Graphics.TOP | Graphics.HCENTER);
	}

	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public void keyPressed(int keyCode) {
		if (ticker != null && player != null) {
			// Key -7 pauses even during the countdown; every other key is ignored until countdown
			// goes negative.
			if (keyCode == -7) {
				pauseGame();
				return;
			}
			if (countdown >= 0) {
				return;
			}
			// Digit keys are the codes of '1' to '9' (49-57). 4 and 6 queue steer 1 and 2, 8
			// selects aiMode 3, and 2 and 5 select aiMode 1. The corner keys combine a steer with
			// a mode, and the negative codes share the same actions.
			switch (keyCode) {
				case -4:
				case 54:
					player.queueSteerLeft(2);
					return;
				case -3:
				case 52:
					player.queueSteerLeft(1);
					return;
				case -2:
				case 56:
					player.setAiMode(3);
					return;
				case -1:
				case 50:
				case 53:
					player.setAiMode(1);
					return;
				case 49:
					player.queueSteerLeft(1);
					player.setAiMode(1);
					return;
				case 51:
					player.queueSteerLeft(2);
					player.setAiMode(1);
					return;
				case 55:
					player.queueSteerLeft(1);
					player.setAiMode(3);
					return;
				case 57:
					player.queueSteerLeft(2);
					player.setAiMode(3);
					return;
				default:
					return;
			}
		}
	}

	public void keyReleased(int keyCode) {
		// Undoes keyPressed: the matching steer is cleared, and mode keys return the player to
		// aiMode 2, the mode also set on pause and at countdown end.
		if (ticker != null && player != null && countdown < 0) {
			switch (keyCode) {
				case -4:
				case 54:
					player.clearSteer(2);
					break;
				case -3:
				case 52:
					player.clearSteer(1);
					return;
				case -2:
				case -1:
				case 50:
				case 53:
				case 56:
					player.setAiMode(2);
					return;
				case 49:
				case 55:
					player.clearSteer(1);
					player.setAiMode(2);
					break;
				case 51:
				case 57:
					player.clearSteer(2);
					player.setAiMode(2);
					break;
				default:
					return;
			}
		}
	}

	public void run() {
		// While countdown is above 0, the player is held in lane 2 on the track heading and slowed
		// by 6 per tick down to 0. From countdown 0 on, the timer and race logic run instead.
		System.gc();
		try {
			if (player == null)
				return;
			if (ticker == null)
				return;
			GameScreen.release();
			if (countdown <= 0) {
				updateTimer();
				updateRace();
			} else {
				countdown--;
				player.setLane((byte) 2);
				player.heading = track.trackData.heading;
				player.speedValue -= 6;
				player.speedValue = player.speedValue >= 0 ? player.speedValue : 0;
			}
			// Once finishRace sets finished, the track, frame counter and collisions stop, but the
			// screen is still repainted.
			if (!finished) {
				track.update();
				Car.frameCounter++;
				resolveCollisions();
			}
		} catch (Throwable throwable) {
		}
		// serviceRepaints makes the pending paint finish before run returns.
		repaint(0, 0, 176, 208);
		serviceRepaints();
	}

	private void updateTimer() {
		currentTime = System.currentTimeMillis();
		// During the countdown the start mark follows the clock, so no seconds accrue.
		if (countdown >= 0) {
			raceStartTime = currentTime;
			return;
		}
		// At most one second is added per call, and raceStartTime advances by exactly 1000, so a
		// late tick is caught up over the following ticks. Digits roll like a clock, with 1:59
		// becoming 2:00. At 9:59 all three are set to 9, and from then on secondsTens is 9, so
		// nothing changes.
		if (currentTime - raceStartTime > 1000) {
			raceStartTime += 1000;
			if (secondsOnes == 9 && secondsTens != 9) {
				secondsOnes = 0;
				if (secondsTens == 5) {
					secondsTens = 0;
					if (elapsedMinutes == 9) {
						elapsedMinutes = 9;
						secondsTens = 9;
						secondsOnes = 9;
						return;
					}
					elapsedMinutes++;
					return;
				}
				secondsTens++;
				return;
			}
			if (secondsTens != 9)
				secondsOnes++;
		}
	}

	protected void updateRace() {
		if (player == null)
			return;
		player.update(false);
		// Crossing track.length wraps the position and counts a lap. The lap time is the clock
		// digits plus the part-second since raceStartTime, so 1:23 and 400 ms give 83400. The
		// first crossing only moves lapsDone from -1 to 0, and the third full lap ends the race.
		if (player.position > track.length) {
			player.position -= track.length;
			player.lapsDone++;
			long lapElapsed = System.currentTimeMillis() - raceStartTime;
			long lapTime = elapsedMinutes * 60000L + secondsTens * 10000L + secondsOnes * 1000L + lapElapsed;
			if (player.lapsDone > 0) {
				if (bestTime > lapTime)
					bestTime = lapTime;
				secondsOnes = 0;
				secondsTens = 0;
				elapsedMinutes = 0;
			}
			if (player.lapsDone > 2) {
				finishRace();
				return;
			}
		}
		// The place is one plus the rivals for which updateAgainst returns a negative value.
		position = 1;
		for (int i = 0; i < racers.length; i++) {
			Car car;
			if ((car = (Car) racers[i]) != player)
				if (car.updateAgainst(player) < 0)
					position++;
		}

		if (position != lastPosition) {
			long now;
			// Sound 0 plays only on moving up a place and only if the last change was over a
			// second ago; the change time is updated either way.
			if ((now = System.currentTimeMillis()) - lastPositionChangeTime > 1000
					&& position < lastPosition)
				playSound(0);
			lastPosition = position;
			lastPositionChangeTime = now;
		}
		sortRacers();
	}

	public synchronized void sortRacers() {
		// Bubble sort into descending track position, with the player counted 400 units further
		// on. A rival at 5000 and the player at 4700 compare as 5000 and 5100, so the player sorts
		// first; drawRacers relies on this order.
		boolean swapped;
		do {
			swapped = false;
			for (int i = 0; i < racers.length - 1; i++) {
				TrackNode first = racers[i];
				TrackNode second = racers[i + 1];
				int firstPos = first.position;
				int secondPos = second.position;
				if (first == player)
					firstPos += 400;
				else if (second == player) {
					secondPos += 400;
				}
				if (secondPos > firstPos) {
					racers[i] = second;
					racers[i + 1] = first;
					swapped = true;
				}
			}

		} while (swapped);
	}

	/** Pairwise collision check between racers: transfers speed and sets steering nudges. */
	public void resolveCollisions() {
		// Skipped during the rolling start.
		if (track == null || countdown > 0)
			return;
		boolean playerCollided = false;
		for (int i = 0; i < racers.length; i++) {
			Car car = (Car) racers[i];
			for (int j = i + 1; j < racers.length; j++) {
				Car other = (Car) racers[j];
				int gap = car.gap(other, track.length);
				int lateral;
				// A pair collides when other is 1 to 499 units ahead of car by gap and their
				// lateral offsets differ by less than 50.
				if (gap > 0 && gap < 500 && (lateral = car.priority - other.priority) < 50 && lateral > -50) {
					// Headings past 90 are folded by their distance from 360, so 350 becomes 10.
					// The result is then signed by lateral.
					int heading = TrackCamera.computeHeading(lateral << 2, gap);
					if (heading > 90) {
						int wrapped = heading - 360;
						heading = wrapped > 0 ? wrapped : -wrapped;
					}
					int angle = lateral > 0 ? heading : -heading;
					// Under 30 degrees the cars only trade speed. From 30 to 60 they trade speed
					// and get turn flags pushing them apart, and wider angles only get the turn
					// flags.
					if (angle > -30 && angle < 30) {
						// The shift applies to the whole product, because >> binds looser than *.
						// Whatever car loses, other gains, so their summed speed stays unchanged.
						int transfer = car.speedValue / 10 * track.trackData.sinDegrees(90 - (angle > 0 ? angle : -angle)) >> 15;
						other.speedValue += transfer;
						car.speedValue -= transfer;
					} else if (angle >= -60 && angle <= 60) {
						int transfer = car.speedValue / 10 * track.trackData.sinDegrees(90 - (angle > 0 ? angle : -angle)) >> 15;
						other.speedValue += transfer;
						car.speedValue -= transfer;
						if (lateral < 0) {
							car.turnLeft = true;
							other.turnRight = true;
						} else {
							car.turnRight = true;
							other.turnLeft = true;
						}
					} else if (lateral < 0) {
						car.turnRight = true;
						other.turnLeft = true;
					} else {
						car.turnLeft = true;
						other.turnRight = true;
					}
					if (car == player || other == player)
						playerCollided = true;
				}
			}

		}

		// resetLayout is called at most once per tick, however many collisions involved the
		// player.
		if (playerCollided)
			GameScreen.resetLayout(100, 100);
	}

	/** Called once the final lap is done: records the best lap, checks unlocks, plays the result sound and shows the result screen. */
	private void finishRace() {
		// The ticker stops first, so no further tick runs while the result is shown.
		stopTicker();
		onLoadComplete();
		boolean newRecord = midlet.recordLapTime(bestTime, level);
		int unlockFlags = 0;
		// unlockTrack returns bit flags. Bits 0 and 1 reach the result screen separately, and
		// either one selects sound 7 over 6; non-winners get sound 5 and no win image.
		if (position == 1) {
			unlockFlags = midlet.unlockTrack(level);
			if ((unlockFlags & 3) != 0)
				playSound(7);
			else
				playSound(6);
		} else {
			playSound(5);
		}
		midlet.showRaceResult(position, bestTime, newRecord, (unlockFlags & 2) != 0, (unlockFlags & 1) != 0, position == 1 ? winImage : null);
		finished = true;
	}

	public void onPauseHook() {
	}

	public void onResumeHook() {
	}

	/** Loads /res/l, builds the {@link TrackRenderer} and {@link #loadTrack}, {@link Car#init},
	 * {@link #createRacers} and resets the skid markers. */
	public void loadRace() {
		// The player must exist before the renderer is built from it. The renderer must exist
		// before loadTrack, which reads pointCount and scaledLength, and before createRacers,
		// which reads track.length.
		byte[] data = readResource("/res/l");
		player = new Car(null, 0, this);
		track = GameScreen.createRenderer(player, level, data);
		// These three progress steps plus the 36 made by an uncached loadImages add up to the 39
		// that drawLoading treats as full.
		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		// Levels below 5 load their sprites forwards; the others mirror the same tables.
		loadTrack(level, data, (level < 5));
		Car.init(track);
		introStep = 3;
		countdown = 5;
		autoDriveFrame = 2;
		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		createRacers();
		// The player and rivals all get the variant's difficulty, told apart by the flag.
		player.setDifficulty(variant, true);
		for (int i = 0; i < racers.length; i++) {
			Car car;
			if ((car = (Car) racers[i]) != player)
				car.setDifficulty(variant, false);
		}

		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		finished = false;
		// Six slots match recordSkidMarks, which writes at most index 5.
		markerCount = 0;
		markerPositions = new int[6];
		markerOffsets = new int[6];
		markerScreenX = new int[6];
		markerScreenY = new int[6];
	}

	/** Reads the roadside sprites of a track from the /res/l data into a linked list. */
	public void loadTrack(int level, byte[] bytes, boolean forward) {
		try {
			DataInputStream input;

			int i;
			int offset = -1;
			// Levels 5-9 reuse the tables of levels 0-4.
			if (!forward)
				i = level - 5;
			else
				i = level;
			switch (i) {
				case 0:
					offset = 610;
					break;
				case 1:
					offset = 1416;
					break;
				case 2:
					offset = 2229;
					break;
				case 3:
					offset = 3017;
					break;
				case 4:
					offset = 3857;
					break;
			}
			decorSprites = new RoadPoint[2];
			decorSprites[0] = new RoadPoint(0);
			decorSprites[0].setState(0, 20, 20);
			decorSprites[1] = new RoadPoint(0);
			decorSprites[1].setState(1, 20, 20);
			input = new DataInputStream(new ByteArrayInputStream(bytes, offset, 1));
			// The first byte, read signed and offset by 128, is the table length in bytes (0-255).
			// Each entry takes four bytes, so length 100 gives 25 entries.
			i = 128 + input.readByte();
			input.close();
			input = new DataInputStream(new ByteArrayInputStream(bytes, offset + 1, i));
			i >>= 2;
			spriteListHead = null;
			for (int entry = 0; entry < i; entry++) {
				int segment = input.readByte();
				int fraction = input.readByte();
				int spriteType = input.readByte();
				byte kind = input.readByte();
				if (!forward) {
					// When forward is false, segment and tenths are mirrored so placement
					// counts from the far end of the track.
					segment = track.pointCount - segment - 2;
					fraction = 10 - fraction;
				}
				// Kinds 1 and 3 are kept only when forward is false; all other kinds only
				// when it is true.
				if (kind == 3 || kind == 1) {
					if (forward)
						continue;
				} else if (!forward)
					continue;
				spriteType = kind / 2;
				// Positions are 4096 units per segment plus tenths: segment 3, fraction 5 gives
				// 12288 + 2048 = 14336.
				int trackPos = (segment << 12) + ((fraction << 12) / 10);
				// Kinds 0-1 give sprite 0, placed 100 units beyond half the scaled length on the
				// positive side; kinds 2-3 give sprite 1 on the negative side.
				TrackNode newNode = new TrackNode(decorSprites[spriteType], spriteType != 0
						? -(100 + (track.scaledLength >> 1))
						: 100 + (track.scaledLength >> 1), trackPos);
				// The first node becomes the head, and later ones are linked in by insertLinked,
				// told whether the list is built in reverse.
				if (spriteListHead == null)
					spriteListHead = newNode;
				else
					spriteListHead.insertLinked(newNode, !forward);
			}

			// When forward is false, the head moves on to the node after the first one
			// inserted. Both cursors start at the head.
			if (!forward)
				spriteListHead = spriteListHead.next;
			spriteListCursor = spriteListScan = spriteListHead;
		} catch (Throwable e) {
		}
	}

	public void onLoadComplete() {
	}

	/** Loads the car, HUD and effect images; car frames are cached per variant. */
	public final void loadImages(boolean finished) {
		// On a cache hit only the car frames come from the cache; the other images stay on this
		// instance if already loaded. Progress jumps to 39, a full bar.
		if (RaceCanvas.cachedPlayerCarImages[variant] != null) {
			playerCarImages = RaceCanvas.cachedPlayerCarImages[variant];
			rivalCarImages = RaceCanvas.cachedRivalCarImages[variant];
			loadProgress = 39;
			return;
		}
		PackedResourceReader carReader = new PackedResourceReader("/res/d");
		PackedResourceReader paletteReader = new PackedResourceReader("/res/g");
		playerCarImages = new Image[12];
		rivalCarImages = new Image[8];
		byte[] lightChunk = null;
		byte[] colorChunk;
		// Variant 0 takes the reader's next palette chunk and variant 1 the chunk at 1. Variant 2
		// takes the chunk at 3, plus chunk 2, which is applied to every player frame as well.
		if (variant == 0)
			colorChunk = paletteReader.readChunk();
		else if (variant == 1)
			colorChunk = paletteReader.readChunkAt(1);
		else { // implying 2
			colorChunk = paletteReader.readChunkAt(3);
			lightChunk = paletteReader.readChunkAt(2);
		}
		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		byte[] lastFrame;
		// Variants 0 and 2 take frame 11 from chunk 0 and then read frames after seek(2); variant
		// 1 uses chunk 1 and seek(13).
		if (variant != 1) { // 0 or 2
			lastFrame = carReader.readChunkAt(0);
			carReader.seek(2);
		} else {
			lastFrame = carReader.readChunkAt(1);
			carReader.seek(13);
		}
		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		if (lightChunk != null)
			applyPalette(lastFrame, lightChunk, 0);
		playerCarImages[11] = Image.createImage(lastFrame, 0, lastFrame.length);
		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		// Frames 0-10 follow the seek position in order. Frame 11 came from lastFrame above, and
		// only frames 0-7 get rival copies.
		for (int frame = 0; frame < 11; frame++) {
			byte[] frameBytes = carReader.readChunk();
			if (lightChunk != null)
				applyPalette(frameBytes, lightChunk, 0);
			playerCarImages[frame] = Image.createImage(frameBytes, 0, frameBytes.length);
			loadProgress++;
			repaint(0, 0, 176, 208);
			serviceRepaints();
			if (frame < 8) {
				// applyPalette rewrote frameBytes in place, so each rival frame is the matching
				// player frame recoloured, on top of the lightChunk palette for variant 2.
				if (colorChunk != null)
					applyPalette(frameBytes, colorChunk, 0);
				rivalCarImages[frame] = Image.createImage(frameBytes, 0, frameBytes.length);
				loadProgress++;
				repaint(0, 0, 176, 208);
				serviceRepaints();
			}
		}
		RaceCanvas.cachedPlayerCarImages[variant] = playerCarImages;
		RaceCanvas.cachedRivalCarImages[variant] = rivalCarImages;
		System.gc();
		PackedResourceReader resourceReaderE;
		// /res/e is read in a fixed order: marker, digits, background, lights. The marker and
		// digit chunks are read even when already loaded, and the background is skipped rather
		// than left, so later reads stay aligned.
		byte[] chunk = (resourceReaderE = new PackedResourceReader("/res/e")).readChunk();
		if (markerImage == null)
			markerImage = Image.createImage(chunk, 0, chunk.length);
		chunk = resourceReaderE.readChunk();
		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		if (digitImages == null) {
			Image digitSheet = Image.createImage(chunk, 0, chunk.length);
			digitImages = new Image[10];
			int digitWidth = digitSheet.getWidth();
			// The digit sheet is a vertical strip of ten equal cells. Each digit is cut out by
			// drawing the sheet shifted up by digit * digitHeight.
			int digitHeight = digitSheet.getHeight() / 10;
			for (int digit = 0; digit < 10; digit++) {
				loadProgress++;
				repaint(0, 0, 176, 208);
				serviceRepaints();
				digitImages[digit] = Image.createImage(digitWidth, digitHeight);
				digitImages[digit].getGraphics().drawImage(digitSheet, 0, -digit * digitHeight,
						Graphics.TOP | Graphics.LEFT);
			}

		} else {
			// Ten steps are added so the total matches a load that cuts the digits.
			loadProgress += 10;
			repaint(0, 0, 176, 208);
			serviceRepaints();
		}
		if (background == null) {
			chunk = resourceReaderE.readChunk();
			background = Image.createImage(chunk, 0, chunk.length);
		} else {
			resourceReaderE.skipChunk();
		}
		loadProgress++;
		repaint(0, 0, 176, 208);
		serviceRepaints();
		if (countdownLights == null) {
			chunk = resourceReaderE.readChunk();
			countdownLights = new Image[2];
			countdownLights[0] = Image.createImage(chunk, 0, chunk.length);
			chunk = resourceReaderE.readChunk();
			countdownLights[1] = Image.createImage(chunk, 0, chunk.length);
		}
		if (carImageSets == null) {
			// Two sets of size frames are read in order from /res/k, one frame per entry of the
			// first threshold table.
			carImageSets = new Image[2][CarData.thresholdTable[0].length];
			PackedResourceReader resourceReaderK = new PackedResourceReader("/res/k");
			for (int set = 0; set < 2; set++) {
				for (int size = 0; size < CarData.thresholdTable[0].length; size++) {
					chunk = resourceReaderK.readChunk();
					carImageSets[set][size] = Image.createImage(chunk, 0, chunk.length);
				}
				loadProgress++;
				repaint(0, 0, 176, 208);
				serviceRepaints();
			}
		} else {
			loadProgress += 2;
			repaint(0, 0, 176, 208);
			serviceRepaints();
		}
		if (tyreImages == null) {
			PackedResourceReader resourceReaderY = new PackedResourceReader("/res/y");
			tyreImages = new Image[3];
			chunk = resourceReaderY.readChunk();
			// Tyre slot 2 shares the image of slot 0, because drawTyres indexes by variant 0-2.
			tyreImages[0] = tyreImages[2] = Image.createImage(chunk, 0, chunk.length);
			chunk = resourceReaderY.readChunk();
			tyreImages[1] = Image.createImage(chunk, 0, chunk.length);
			chunk = resourceReaderY.readChunk();
			winImage = Image.createImage(chunk, 0, chunk.length);
			exhaustImagesLeft = new Image[3];
			exhaustImagesRight = new Image[3];
			for (int idx = 0; idx < 3; idx++) {
				chunk = resourceReaderY.readChunk();
				exhaustImagesLeft[idx] = Image.createImage(chunk, 0, chunk.length);
			}

			for (int idx = 0; idx < 3; idx++) {
				chunk = resourceReaderY.readChunk();
				exhaustImagesRight[idx] = Image.createImage(chunk, 0, chunk.length);
			}

			skidMarkLeft = new Image[2];
			skidMarkRight = new Image[2];
			for (int idx = 0; idx < 2; idx++) {
				chunk = resourceReaderY.readChunk();
				skidMarkLeft[idx] = Image.createImage(chunk, 0, chunk.length);
			}

			for (int idx = 0; idx < 2; idx++) {
				chunk = resourceReaderY.readChunk();
				skidMarkRight[idx] = Image.createImage(chunk, 0, chunk.length);
			}

			return;
		}
	}

	public void onRaceEnd() {
	}

	/** Reads a resource whose first two bytes give its length, followed by one skipped byte. */
	public static final byte[] readResource(String path) {
		byte[] data = null;
		try {
			InputStream input;
			// The length is big-endian 16 bits, so bytes 0x01, 0x02 give 258. The paths used here
			// start with '/' and so resolve from the root. On an exception the result is null if
			// the array was not yet made, otherwise the array as far as it was filled.
			data = new byte[((input = path.getClass().getResourceAsStream(path)).read() << 8)
					+ input.read()];
			input.read();
			new DataInputStream(input).readFully(data, 0, data.length);
			input.close();
		} catch (Exception e) {
		}
		return data;
	}

	/** Replaces the PLTE chunk contents of a PNG image with the given palette bytes. */
	public static final byte[] applyPalette(byte[] png, byte[] palette, int offset) {
		// A PNG starts with an 8-byte signature, and each chunk holds a 4-byte length, a 4-byte
		// type, its data and a 4-byte CRC, hence the step of length + 12. The PLTE data and CRC
		// are overwritten in the same png array, from palette bytes at offset. Null results if no
		// PLTE chunk starts before byte 1860.
		int pos = 8;
		int tries = 0;
		while (pos < 1860 || tries > 20) {
			int chunkLength = bytesToInt(subBytes(png, pos, 4));
			if (new String(subBytes(png, pos + 4, 4)).equals("PLTE")) {
				png = copyBytes(png, subBytes(palette, offset, palette.length), pos + 8, chunkLength + 4);
				return png;
			}
			pos += chunkLength + 12;
		}
		return null;
	}

	public static final byte[] subBytes(byte[] src, int offset, int length) {
		// System.arraycopy throws if offset + length passes the end of src.
		byte[] result = new byte[length];
		System.arraycopy(src, offset, result, 0, length);
		return result;
	}

	public static final byte[] copyBytes(byte[] dest, byte[] src, int offset, int length) {
		// It writes into dest itself and returns it, so callers may ignore the result.
		System.arraycopy(src, 0, dest, offset, length);
		return dest;
	}

	public static final int bytesToInt(byte[] bytesArray) {
		// Reads the first four bytes as an unsigned big-endian value, each negative byte lifted by
		// 256: {0, 0, 1, 2} gives 258.
		int[] intArray = new int[bytesArray.length];

		for (int i = 0; i < bytesArray.length; i++) {
			if (bytesArray[i] < 0) {
				intArray[i] = 256 + bytesArray[i];
			} else {
				intArray[i] = bytesArray[i];
			}
		}

		int integer = (intArray[0] << 24) + (intArray[1] << 16) + (intArray[2] << 8) + intArray[3];
		System.gc();

		return integer;
	}

}
