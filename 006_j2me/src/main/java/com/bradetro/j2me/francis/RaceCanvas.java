/*
 * Runs one race on a 240 x 320 canvas: it loads resources behind a progress bar, simulates the
 * player's car and an optional opponent, and draws the track layers, cars and HUD. The constructor
 * reads shared lookup tables, then loadTrack and loadCarSprites fill the three TrackMap layers,
 * the Track and the car images, calling advanceLoad so the load screen repaints and so loading
 * stops early once screenState leaves 0. setupRace creates the cars on the loaded track, and
 * resume hands the canvas to a TimerTicker. Each run call advances a screenState machine (load
 * screen, fly-over, countdown, racing, outro), steps the cars in 17 ms slices through updateCars
 * and advanceCar, moves the camera and repaints, while the key handlers only set flags in the
 * player car's inputs array.
 */
package com.bradetro.j2me.francis;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.thomas.TrackMap;
import com.bradetro.j2me.ui.GameCanvas;
import com.bradetro.j2me.ui.TimerTicker;
import com.bradetro.j2me.util.Vec3;

/**
 * Shared fields tie the methods together: screenState and stateTimer pick the phase,
 * cars[currentCar] is the car the keys drive, and opponent is null in mode 0. The layers and track
 * must come from loadTrack before setupRace builds cars on the track. The class implements
 * Runnable, and resume passes it to the TimerTicker it creates.
 */
public final class RaceCanvas extends GameCanvas implements Runnable
{
  /**
   * Countdown captions, walked from the last index down to 0; startCountdown and showCountdownText
   * read them, and index 0 plays sound 7 and hands over to racing.
   */
  public static String[] countdownMessages;
  /**
   * Only chooses the anchor drawFrame uses: 20 (TOP | LEFT) when set, 0 otherwise.
   */
  public boolean flipped = false;
  public static final int[] stepOffsets = { 525824, 1314560, 2169088, 3154944, 4206848, 5324288, 6572800, 7756288, 9005056, 10253568, 11371264, 12488960, 13606144, 14592000, 15446528, 16235008, 16761088 };
  /**
   * Indexed by the configuration passed to setupRace and copied into the opponent's carMode in
   * mode 1; one entry per configuration, seven in all, matching carConfigs.
   */
  public static final byte[] carModes = { 0, 1, 2, 1, 1, 1, 1 };
  /**
   * Per-configuration levels for the opponent's stats 0, 1 and 2; setupRace applies a level only
   * when it is above 1, so a 1 leaves the stat as Car built it. For configuration 3, {4, 2, 3}
   * sets stats 0 and 2 and leaves stat 1.
   */
  public static final byte[][] carConfigs = { { 3, 3, 3 }, { 3, 2, 2 }, { 3, 2, 2 }, { 4, 2, 3 }, { 3, 3, 3 }, { 4, 3, 3 }, { 4, 2, 3 } };
  /**
   * With wipeYs, the four corners of the 240 x 320 screen in clockwise order, passed to
   * prepareGraphics while screenState is 2.
   */
  public static final int[] wipeXs = { 0, 240, 240, 0 };
  public static final int[] wipeYs = { 0, 0, 320, 320 };
  public FrancisMidlet midlet;
  public TimerTicker timer;
  public byte[][] tileData;
  /**
   * Row 0 holds the player's seven frames and row 1 the opponent's; drawCar picks a row with the
   * same index it uses in activeCars, so the two arrays must stay in the same order.
   */
  public Image[][] carImages;
  public Image[] shadowImages;
  public Image[] smokeImages;
  /**
   * Two images picked by leadState: 0 when the player is level or ahead, 1 when behind. Static, so
   * they are loaded once and kept across races.
   */
  public static Image[] indicatorImages;
  public static int leadState;
  /**
   * Static fly-over counter: run divides it by 2 to get the waypoint, so each waypoint stays in
   * focus for two frames, and it is reset to 0 before the countdown starts.
   */
  static int pathIndex = 0;
  /**
   * Smoke animation frame, advanced by tickTimers once per 100 ms counted in frameTimer and
   * wrapped at smokeImages.length.
   */
  public int smokeFrame;
  public int frameTimer = 100;
  public static Font bigFont = Font.getFont(64, 0, 16);
  public static Font smallFont = Font.getFont(64, 0, 16);
  private Font labelFont;
  /**
   * Ten characters laid out as sign, two minute digits, ':', two second digits, '.', three
   * millisecond digits; advanceCar overwrites only the sign and digits, so the separators stay in
   * place.
   */
  char[] timerText = { ' ', ' ', ' ', ':', ' ', ' ', '.', ' ', ' ', ' ' };
  /**
   * Milliseconds the lap or gap time stays on screen; advanceCar sets it to 5000, tickTimers
   * counts it down and run derives fadeColor from it.
   */
  public int displayTimer;
  /**
   * Slot in cars that the keys drive. In two-player play the outro toggles it from 0 to 1 after
   * the first run and exits when it wraps back to 0.
   */
  public int currentCar;
  public Car[] cars = new Car[2];
  public Car opponent;
  public Car focusCar;
  /**
   * Draw order for drawCar and drawCarShadow: setupRace puts the player's car at index 0 in both
   * modes and the opponent at index 1 when there is one.
   */
  public Car[] activeCars;
  /**
   * One mask per car frame, indexed [x][y] as decodeMask builds it; static, so it is filled once
   * and shared by every collision test.
   */
  public static boolean[][][] collisionMasks;
  /**
   * carVector, impulseVector and posVector are scratch vectors that collideCars clears and
   * rewrites on each hit, so their values carry no meaning between calls.
   */
  public Vec3 carVector;
  public Vec3 impulseVector;
  public Vec3 posVector;
  public Vec3 scratchVector;
  public Track track;
  public TrackMap backLayer;
  public TrackMap midLayer;
  public TrackMap frontLayer;
  /**
   * 0 runs the player alone with opponent null, 1 races an opponent driven by autoDrive, and 2
   * adds a ghost opponent that only steps through stepAi and is left out of car collisions.
   */
  public int gameMode;
  /**
   * Milliseconds left in the current phase; each phase lowers it by frameDelta and moves on when
   * it runs out.
   */
  public int stateTimer;
  /**
   * loadProgress counts advanceLoad units and loadTotal, set by computeLoadTotal, is the number
   * expected; drawLoadScreen divides one by the other for the bar.
   */
  public int loadProgress;
  public int loadTotal;
  /**
   * ARGB colour with an alpha in its top byte computed from a timer; in racing, paint only tests
   * it for non-zero to decide whether to show timerText.
   */
  public int fadeColor;
  public int countdownIndex;
  public String overlayText;
  /**
   * Horizontal pixel offset whose use depends on the phase: how far the countdown caption slides,
   * or how far the outro wipe has covered the screen.
   */
  public int wipeOffset;
  /**
   * lastTime is the timestamp of the last frame, frameDelta the milliseconds since the one before,
   * and lastEventTime when the lead-change sound last played.
   */
  public long lastTime;
  public long frameDelta;
  public long lastEventTime;
  /**
   * Set when pauseGame is called during loading; the pause is applied when the load screen ends,
   * or dropped when a key press resumes the clocks first.
   */
  public boolean pausePending;
  /**
   * startLatch and finishLatch record the first accelerate press of the countdown: a press while
   * countdownIndex is 1 sets finishLatch and gives a boost at the start, and any earlier press
   * sets startLatch and rules that boost out.
   */
  public boolean startLatch;
  public boolean finishLatch;
  /**
   * Set when the game opened the menu itself, and by exitToMenu; hideNotify consumes it instead of
   * pausing again.
   */
  public boolean midletPaused;
  /**
   * Fixed point from which drawCarShadow projects airborne cars onto the ground.
   */
  public Vec3 cameraPos;
  public Vec3 cameraOffset = new Vec3();
  /**
   * When the last pause began, or 0 when none is open; resumeClocks adds the elapsed time to each
   * car's pauseOffset and clears it.
   */
  private long pauseStart;
  /**
   * Track number as passed to loadTrack, before the mirrored adjustment; used for the name on the
   * load screen.
   */
  public int trackIndex;
  /**
   * Seven rows of seven frames: row 0 is built from the unpatched car data, rows 1 to 6 from the
   * six palettes in /res/g.
   */
  public Image[][] allCarImages;
  /**
   * powerslideActive and powerslideCount are static and updated from drawCar, so they count
   * painted frames rather than physics slices; totalPowerslide collects each finished run of
   * counted frames.
   */
  private static boolean powerslideActive = false;
  private static int powerslideCount = 0;
  public static int totalPowerslide = 0;
  public int carConfigIndex;
  /**
   * Number spliced into "/res/car" + carSkin + ".dat" when loadCarSprites reads the car frames.
   */
  public static int carSkin = 2;
  public byte[][] carData;
  /**
   * While set, both key handlers return at once and no input flag changes.
   */
  public boolean inputLocked;
  private static final int[][] fallbackColors = { new int[] { 15633152, 16751625 }, new int[] { 12000335, 15415888 }, new int[] { 15581063, 15584159, 16772039, 16046772 }, new int[] { 13734204, 9721873 }, new int[] { 14937495, 9351756 }, new int[] { 12978688, 14961920 }, new int[] { 8821248, 13920, 18560, 10926592 } };
  
  /**
   * Reads the shared Track and Vec3 tables from one resource before any race exists; cars, layers
   * and images are created later by setupRace, loadTrack and loadCarSprites.
   */
  public RaceCanvas(FrancisMidlet midlet)
  {
    super(midlet);
    this.midlet = midlet;
    carVector = new Vec3();
    impulseVector = new Vec3();
    posVector = new Vec3();
    scratchVector = new Vec3();
    carImages = new Image[2][7];
    cameraPos = new Vec3(524288, 524288, 100000);
    BlockReader tableFile;
    // Track.loadTables and Vec3.loadTables read "/res/j" in sequence, so their order must match the
    // file.
    Track.loadTables(tableFile = new BlockReader("/res/j"));
    Vec3.loadTables(tableFile);
    tableFile.close();
    
    System.gc();
    Font.getFont(64, 1, 0);Font.getFont(64, 1, 0);
    labelFont = Font.getFont(0, 1, 0);Font.getFont(0, 1, 16);
  }
  
  /**
   * Builds the player's car in slot currentCar and, unless mode is 0, an opponent, and registers
   * both with track, so loadTrack must have run first. Player stats from stats are applied only at
   * 2 or more, and in mode 1 the opponent's come from carConfigs[configIndex]. In mode 1 neither
   * car's start is called here; in the other modes the player's car is started at once.
   */
  public final void setupRace(int mode, int configIndex, byte[] stats)
  {
    gameMode = mode;
    carConfigIndex = configIndex;
    // In a two-player second run currentCar is 1, so the new car fills slot 1.
    cars[currentCar] = new Car(track, this);
    cars[currentCar].recording = true;
    focusCar = cars[currentCar];
    track.addKart(cars[currentCar]);
    cars[currentCar].model = cars[currentCar].startHeading;
    if (stats[2] >= 2) {
      cars[currentCar].setStat(2, stats[2]);
    }
    if (stats[0] >= 2) {
      cars[currentCar].setStat(0, stats[0]);
    }
    if (stats[1] >= 2) {
      cars[currentCar].setStat(1, stats[1]);
    }
    if (gameMode != 0)
    {
      opponent = new Car(track, this);
      // The opponent starts on side true; restoreOpponent sets it back to false when a recorded
      // run is loaded.
      opponent.side = true;
      track.addKart(opponent);
      opponent.model = opponent.startHeading;
      // Player first, so index 0 in activeCars and row 0 of carImages both mean the player's car.
      activeCars = new Car[] { cars[currentCar], opponent };
    }
    else
    {
      activeCars = new Car[] { cars[currentCar] };
      opponent = null;
    }
    if (gameMode == 1)
    {
      opponent.autoDrive = true;
      opponent.carMode = carModes[configIndex];
      if (carConfigs[configIndex][0] > 1) {
        opponent.setStat(0, carConfigs[configIndex][0]);
      }
      if (carConfigs[configIndex][1] > 1) {
        opponent.setStat(1, carConfigs[configIndex][1]);
      }
      if (carConfigs[configIndex][2] > 1) {
        opponent.setStat(2, carConfigs[configIndex][2]);
      }
    }
    else
    {
      if (mode == 2) {
        opponent.ghost = true;
      }
      cars[currentCar].start();
    }
  }
  
  /**
   * Registers the existing opponent with the track again on side false and loads its recorded run
   * from snapshot; needs setupRace to have created an opponent, so gameMode must be non-zero.
   */
  public final void restoreOpponent(byte[] snapshot)
  {
    opponent.side = false;
    track.addKart(opponent);
    opponent.model = opponent.startHeading;
    opponent.restoreFrom(snapshot);
  }
  
  /**
   * Replaces any running ticker with a new one at 70 and clears the three input flags, so a key
   * released while the game was paused does not stay pressed. Synchronized with stopTimer so the
   * two never swap timer at the same time.
   */
  public final synchronized void resume()
  {
    stopTimer();
    timer = new TimerTicker(this, 70);
    midletPaused = false;
    if ((cars[currentCar] != null) && (cars[currentCar].inputs != null))
    {
      cars[currentCar].inputs[0] = false;
      cars[currentCar].inputs[1] = false;
      cars[currentCar].inputs[2] = false;
    }
  }
  
  /**
   * A second call finds timer null and does nothing.
   */
  public final synchronized void stopTimer()
  {
    if (timer != null)
    {
      timer.stop();
      timer = null;
    }
  }
  
  /**
   * Gives lastTime and both cars' clocks the same instant, so racing timing starts from one point
   * once the last countdown caption is removed.
   */
  private void stampCars()
  {
    long now = System.currentTimeMillis();
    lastTime = now;
    cars[currentCar].setClock(now);
    if (opponent != null) {
      opponent.setClock(now);
    }
  }
  
  /**
   * Moves lapStart forward by the time since lastTime so a pause is not counted in lap times: with
   * lastTime 10000 and now 13000, lapStart grows by 3000. The pause length since pauseStart is
   * also added to each car's pauseOffset, and lastTime is reset so the next frameDelta stays
   * small.
   */
  private void resumeClocks()
  {
    cars[currentCar].lapStart -= lastTime - System.currentTimeMillis();
    if (opponent != null) {
      opponent.lapStart -= lastTime - System.currentTimeMillis();
    }
    if (pauseStart != 0L)
    {
      long pausedFor = System.currentTimeMillis() - pauseStart;
      pauseStart = 0L;
      cars[currentCar].pauseOffset += pausedFor;
      if (opponent != null) {
        opponent.pauseOffset += pausedFor;
      }
    }
    lastTime = System.currentTimeMillis();
  }
  
  /**
   * In states 2, 3 and 4 the timer stops, the pause start is recorded and the main menu opens;
   * during loading (0 and 1) the pause is only noted in pausePending; in states 5, 6 and 7 only
   * the sound stops.
   */
  public final void pauseGame()
  {
    stopSound();
    if ((screenState == 4) || (screenState == 3) || (screenState == 2))
    {
      stopTimer();
      pauseStart = System.currentTimeMillis();
      midletPaused = true;
      midlet.showMainMenu();
    }
    else if ((screenState == 0) || (screenState == 1))
    {
      pausePending = true;
    }
  }
  
  /**
   * Called when the canvas is hidden. If midletPaused is already set the flag is cleared and
   * nothing else happens; otherwise the game pauses as if the player asked.
   */
  public final void hideNotify()
  {
    stopSound();
    if (midletPaused) {
      midletPaused = false;
    } else {
      pauseGame();
    }
  }
  
  public final void showNotify() {}
  
  /**
   * One frame. With pausePending set only state 1 keeps moving, but the layers are still shifted,
   * redrawn and repainted, so a pending pause freezes the race without blanking the screen.
   */
  public final void run()
  {
    // Nothing to simulate until setupRace and loadTrack have filled cars and track.
    if ((cars == null) || (track == null)) {
      return;
    }
    try
    {
      if ((!pausePending) || (screenState == 1))
      {
        long now = System.currentTimeMillis();
        frameDelta = now - lastTime;
        lastTime = now;
        if (screenState == 1)
        {
          // Deltas are capped at 100 ms here and in racing, so one long frame cannot skip most of
          // the phase.
          stateTimer = ((int)(stateTimer - (frameDelta > 100L ? 100L : frameDelta)));
          if (stateTimer >= 0)
          {
            // The offset grows from 0 to 80 as stateTimer falls from 1000: with 500 ms left it is
            // (1000 - 500) * 80 / 1000 = 40. Returning here skips the layer redraw below, which
            // the load screen does not draw.
            wipeOffset = ((1000 - stateTimer) * 80 / 1000);
            repaintScreen();
            flushRepaints();
            return;
          }
          // The load screen is over: state 2 gets 2000 ms, and a pause that arrived during loading
          // is applied now that pauseGame acts on it.
          screenState = 2;
          stateTimer = 2000;
          if (pausePending)
          {
            pausePending = false;
            pauseGame();
          }
        }
        // Fly the camera along the track waypoints before the countdown
        if (screenState == 6)
        {
          int waypoint;
          // The waypoint is pathIndex / 2, so the camera stays on each one for two frames.
          if ((waypoint = pathIndex / 2) < track.tileTypes.length)
          {
            // tilePositions packs the column in the high nibble and the row in the low one;
            // waypoint cells are 80 pixels square and the focus is the centre, so 0x23 gives
            // column 2, row 3 and focus (200, 280).
            int column = (track.tilePositions[waypoint] & 0xF0) >> 4;
            int row = track.tilePositions[waypoint] & 0xF;
            int centerX = 80 * column + 40;
            int centerY = 80 * row + 40;
            frontLayer.setFocus(centerX, centerY);midLayer.setFocus(centerX, centerY);backLayer.setFocus(centerX, centerY);
            pathIndex += 1;
          }
          else
          {
            // After the last waypoint the counter is reset for the next race and the countdown
            // begins.
            pathIndex = 0;
            startCountdown();
          }
        }
        if (screenState == 4)
        {
          // The racing timer runs only while a countdown caption is still shown or after
          // markFinished has put the player on autoDrive.
          if ((overlayText != null) || (cars[currentCar].autoDrive))
          {
            stateTimer = ((int)(stateTimer - (frameDelta > 100L ? 100L : frameDelta)));
            // The start boost from finishLatch lasts only until 500 ms of the caption remain.
            if ((overlayText != null) && (stateTimer - 500 < 0)) {
              finishLatch = false;
            }
            if (stateTimer < 0) {
              // The first expiry removes the caption and restarts the clocks; when the timer runs
              // out again with no caption, which markFinished arranges by setting 750 ms, the
              // outro starts.
              if (overlayText != null) {
                overlayText = null;stampCars();
              } else {
                System.out.println("SETTING OUTRO...");
                System.out.println("current car = " + currentCar);
                displayTimer = 0;
                screenState = 5;
                stateTimer = 1500;wipeOffset = 0;
              }
            }
          }
          // Boost is held at 65536 every frame while the start latch is on.
          if (finishLatch) {
            cars[currentCar].boost = 65536;
          }
          tickTimers((int)frameDelta);
          System.currentTimeMillis();
          updateCars((int)frameDelta);
          // Above 4000 ms the time blinks every 250 ms between 0, which paint treats as hidden,
          // and opaque black: 4250 / 250 = 17 is odd and shows, 4500 gives 18 and hides. Below
          // 2500 the alpha falls with the timer, so 1250 ms gives 255 * 1250 / 2500 = 127, that is
          // 0x7F000000.
          if (displayTimer > 0)
          {
            if ((displayTimer > 4000) && (displayTimer / 250 % 2 == 0)) {
              fadeColor = 0;
            } else {
              fadeColor = -16777216;
            }
            if (displayTimer < 2500)
            {
              int alpha;
              fadeColor = ((alpha = 255 * displayTimer / 2500) < 0 ? 0 : alpha) << 24;
            }
          }
        }
        else if (screenState == 3)
        {
          // Countdown steps use the raw frameDelta, without the 100 ms cap.
          stateTimer = ((int)(stateTimer - frameDelta));
          // In the first 500 ms of each 1000 ms step the caption slides from 135 to 0 (750 ms left
          // gives 270 * 250 / 1000 = 67); in the last 500 ms the offset stays 0 and the alpha
          // fades from 255 to 0.
          if (stateTimer > 500)
          {
            wipeOffset = (270 * (stateTimer - 500) / 1000);
            wipeOffset = wipeOffset < 0 ? 0 : wipeOffset;
          }
          else
          {
            wipeOffset = 0;
            int alpha;
            fadeColor = ((alpha = 255 * stateTimer / 500) < 0 ? 0 : alpha) << 24;
          }
          // Only the first accelerate press counts: at countdownIndex 1 it earns the start boost,
          // and any earlier press sets startLatch and so rules the boost out.
          if ((!finishLatch) && (!startLatch)) {
            if (countdownIndex == 1)
            {
              if (cars[currentCar].inputs[0]) {
                finishLatch = true;
              }
            }
            else if (cars[currentCar].inputs[0]) {
              startLatch = true;
            }
          }
          // Each expiry shows the next caption; at index 0 both cars' lapStart share one timestamp
          // and racing begins with the last caption still on screen.
          if (stateTimer <= 0)
          {
            countdownIndex -= 1;
            showCountdownText();
            if (countdownIndex <= 0)
            {
              cars[currentCar].lapStart = System.currentTimeMillis();
              if (opponent != null) {
                opponent.lapStart = cars[currentCar].lapStart;
              }
              wipeOffset = 0;
              screenState = 4;
            }
          }
        }
        else if (screenState == 2)
        {
          // State 2 computes a fade and then moves on in the same frame: a single player gets the
          // fly-over (6), two players go straight to the countdown through state 7.
          stateTimer = ((int)(stateTimer - frameDelta));
          int alpha;
          fadeColor = 0 | ((alpha = 255 * stateTimer / 2000) < 0 ? 0 : alpha) << 24;
          if (!midlet.twoPlayer) {
            screenState = 6;
          } else {
            screenState = 7;
          }
        }
        else if (screenState == 7)
        {
          startCountdown();
        }
        else if (screenState == 5)
        {
          stateTimer = ((int)(stateTimer - frameDelta));
          if (stateTimer <= 0)
          {
            // In two-player play currentCar flips between 0 and 1. After player 1 the ghost data
            // of car 0 is saved and the level is prepared again in mode 2; after player 2 the
            // results are shown. If saving fails the method returns before the redraw, with
            // currentCar already changed.
            if (midlet.twoPlayer)
            {
              System.out.println("current car = " + currentCar);
              currentCar += 1;
              currentCar &= 0x1;
              if (currentCar == 0)
              {
                exitToMenu();
              }
              else
              {
                byte[] shadow = cars[0].getGhostData();
                if (!midlet.saveShadow(midlet.levelIndex, shadow))
                {
                  System.out.println("ERROR SAVING SHADOW");
                  return;
                }
                midlet.prepareLevel(carConfigIndex, 2, false);
              }
            }
            else
            {
              exitToMenu();
            }
          }
          else
          {
            // The outro wipe grows from 0 to 490 pixels over 1500 ms; with 750 ms left it is 490 -
            // 245 = 245.
            wipeOffset = (490 - 490 * stateTimer / 1500);
          }
        }
      }
      // The fly-over sets the layer focus itself, so the car-following camera is skipped there.
      if (screenState != 6) {
        updateCamera();
      }
      // Every layer shifts first and is then redrawn back to front, each told whether its own
      // buffer moved.
      boolean frontChanged = frontLayer.shiftBuffer();
      boolean midChanged = midLayer.shiftBuffer();
      boolean backChanged = backLayer.shiftBuffer();
      backLayer.redraw(backChanged);
      midLayer.redraw(midChanged);
      frontLayer.redraw(frontChanged);
      repaintScreen();
      flushRepaints();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * While the player drives and the outro is not running, all three layers focus on focusCar plus
   * its focus offset, and a grounded car adds a lead offset. After finishing (autoDrive) or during
   * the outro the focus stays where it was and only the offsets return to 0.
   */
  public final void updateCamera()
  {
    if ((!cars[currentCar].autoDrive) && (screenState != 5))
    {
      if (focusCar != null)
      {
        // A grounded car is settled before its position is read for the camera.
        if (focusCar.state == 0) {
          focusCar.settle();
        }
        int cellX = Track.toUnits(focusCar.posX + focusCar.focusOffsetX);
        int cellY = Track.toUnits(focusCar.posY + focusCar.focusOffsetY);
        int offsetX = 0;int offsetY = 0;
        // Look ahead in the direction of travel
        if (focusCar.state == 0)
        {
          // The view leads the car opposite to the sign of its velocity, clamped to ±72
          // horizontally and ±70 vertically. For example, velocity.xComp 500000 gives -144, which
          // clamps to -72.
          int leadX = -72 * (focusCar.velocity.xComp / 250000);
          // The division comes before the multiply, so the lead moves in whole steps and a
          // component smaller than 250000 in size gives no lead at all.
          int leadY = -70 * (focusCar.velocity.yComp / 250000);
          int clampedX;
          offsetX = (clampedX = leadX > 72 ? 72 : leadX) < -72 ? -72 : clampedX;
          int clampedY;
          offsetY = (clampedY = leadY > 70 ? 70 : leadY) < -70 ? -70 : clampedY;
        }
        // All layers get the same focus and offset so they scroll together.
        frontLayer.setFocus(cellX, cellY);frontLayer.updateCamera(offsetX, offsetY);
        midLayer.setFocus(cellX, cellY);midLayer.updateCamera(offsetX, offsetY);
        backLayer.setFocus(cellX, cellY);backLayer.updateCamera(offsetX, offsetY);
      }
      return;
    }
    frontLayer.updateCamera(0, 0);midLayer.updateCamera(0, 0);backLayer.updateCamera(0, 0);
  }
  
  /**
   * Lets each car react and steer first, then moves both cars in fixed slices and, in mode 1,
   * compares who leads before and after. A change in leader plays a sound only if more than 1000
   * ms have passed since the last one and no caption is shown: 4 when the player moves ahead, 5
   * when they fall behind.
   */
  public final void updateCars(int delta)
  {
    // A finished player on autoDrive steers against the opponent before its normal tick; a ghost
    // opponent only replays through stepAi and takes no tick.
    if (cars[currentCar].autoDrive) {
      cars[currentCar].tickWith(delta, opponent);
    }
    cars[currentCar].tick(delta);
    if (opponent != null) {
      if (opponent.autoDrive)
      {
        opponent.tickWith(delta, cars[currentCar]);
        opponent.tick(delta);
      }
      else if (opponent.ghost)
      {
        opponent.stepAi(delta);
      }
    }
    // Ranking in mode 1, where opponent is set: fewer laps, then a lower segIndex, then less
    // position on the same segment means behind. Cars on different sides compare position in
    // 1/4096 units of each side's getTileSpeed value, so position 2048 against 8192 gives 1024.
    int wasBehind = 0;
    if (gameMode == 1) {
      if (cars[currentCar].laps < opponent.laps) {
        wasBehind = 1;
      } else if (cars[currentCar].laps == opponent.laps) {
        if (cars[currentCar].segIndex < opponent.segIndex) {
          wasBehind = 1;
        } else if (cars[currentCar].segIndex == opponent.segIndex) {
          if (cars[currentCar].side == opponent.side)
          {
            if (cars[currentCar].position < opponent.position) {
              wasBehind = 1;
            }
          }
          else
          {
            int playerLength = track.getTileSpeed(cars[currentCar].segIndex, cars[currentCar].side);
            int opponentLength = track.getTileSpeed(opponent.segIndex, opponent.side);
            if ((cars[currentCar].position << 12) / playerLength < (opponent.position << 12) / opponentLength) {
              wasBehind = 1;
            }
          }
        }
      }
    }
    // Step the simulation in 17 ms slices
    for (int step = 0; step + 17 <= delta; step += 17)
    {
      advanceCar(cars[currentCar], opponent, 17);
      if (opponent != null) {
        advanceCar(opponent, cars[currentCar], 17);
      }
    }
    int remainder;
    // A delta of 40 runs two 17 ms slices and then this 6 ms remainder; 34 runs two slices and no
    // remainder. The player always moves before the opponent within a slice.
    if ((remainder = delta % 17) != 0)
    {
      advanceCar(cars[currentCar], opponent, remainder);
      if (opponent != null) {
        advanceCar(opponent, cars[currentCar], remainder);
      }
    }
    int isBehind = 0;
    if (gameMode == 1) {
      if (cars[currentCar].laps < opponent.laps) {
        isBehind = 1;
      } else if (cars[currentCar].laps == opponent.laps) {
        if (cars[currentCar].segIndex < opponent.segIndex) {
          isBehind = 1;
        } else if (cars[currentCar].segIndex == opponent.segIndex) {
          if (cars[currentCar].side == opponent.side)
          {
            if (cars[currentCar].position < opponent.position) {
              isBehind = 1;
            }
          }
          else
          {
            int playerLength = track.getTileSpeed(cars[currentCar].segIndex, cars[currentCar].side);
            int opponentLength = track.getTileSpeed(opponent.segIndex, opponent.side);
            if ((cars[currentCar].position << 12) / playerLength < (opponent.position << 12) / opponentLength) {
              isBehind = 1;
            }
          }
        }
      }
    }
    long sinceEvent;
    if ((isBehind != wasBehind) && ((sinceEvent = lastTime - lastEventTime) > 1000L) && (overlayText == null))
    {
      if (isBehind < wasBehind) {
        playSound(4);
      } else if (isBehind > wasBehind) {
        playSound(5);
      }
      lastEventTime = lastTime;
    }
    // paint shows indicatorImages[leadState].
    leadState = isBehind;
  }
  
  /**
   * Moves car by delta, tests collisions only when its pixel position, frame or orientation
   * changed and it is not a ghost, then handles a newly completed lap. Returns whether a collision
   * happened.
   */
  public final boolean advanceCar(Car car, Car other, int delta)
  {
    boolean collided = false;
    int oldX = Track.toUnits(car.posX);
    int oldY = Track.toUnits(car.posY);
    int oldFrame = car.frame;
    int oldOrientation = car.orientation;
    car.move(delta, track);
    car.refreshBounds();
    if (((oldX != Track.toUnits(car.posX)) || (oldY != Track.toUnits(car.posY)) || (oldFrame != car.frame) || (oldOrientation != car.orientation)) && (!car.ghost)) {
      // A ghost other is passed as null, so only the tile layers are tested.
      if ((other != null) && (!other.ghost)) {
        collided = collideCars(car, other);
      } else {
        collided = collideCars(car, null);
      }
    }
    boolean finished = false;
    // Lap time is measured against lastTime, the frame timestamp, so every slice of one frame sees
    // the same clock.
    if (car.laps > car.lapsRecorded)
    {
      int lapTime = (int)(lastTime - car.lapStart);
      car.lapStart = lastTime;
      car.lapsRecorded = car.laps;
      if (!car.ghost)
      {
        // lapTimes starts at 0, so lap 1 lands in lapTimes[0]; ghosts record nothing here.
        car.lapTimes[(car.laps - 1)] = lapTime;
        car.recordEvent(3);
        // Five laps end the race, and the player switches to autoDrive through markFinished.
        if (car.laps >= 5) {
          if (car == cars[currentCar])
          {
            finished = true;
            markFinished();
          }
          else if (cars[currentCar].laps < 5)
          {
            // Integer.MAX_VALUE marks an opponent that finished five laps before the player.
            // laps can never exceed it, so this car records no more laps, and exitToMenu reads
            // this marker to decide the result.
            car.lapsRecorded = Integer.MAX_VALUE;
            return collided;
          }
        }
      }
      // Sound 8 marks each of the player's laps, including the last.
      if (car == cars[currentCar]) {
        playSound(8);
      }
      // shownTime stays -1 when nothing is to be shown, leaving timerText untouched.
      int shownTime = -1;
      // Mode 1 shows the gap when a car completes a lap the other already has; mode 2 shows it
      // only for the player's laps. Totals cover car.laps laps, and the sign is '+' when the
      // player's total is the larger, that is when the player trails.
      if ((other != null) && (((gameMode == 1) && (other.laps >= car.laps)) || ((gameMode == 2) && (car == cars[currentCar]))))
      {
        displayTimer = 5000;
        int carTotal = 0;int otherTotal = 0;
        for (int lap = 0; lap < car.laps; lap++)
        {
          carTotal += car.lapTimes[lap];
          otherTotal += other.lapTimes[lap];
        }
        shownTime = Math.abs(carTotal - otherTotal);
        if (((car == cars[currentCar]) && (carTotal > otherTotal)) || ((other == cars[currentCar]) && (carTotal < otherTotal))) {
          timerText[0] = '+';
        } else {
          timerText[0] = '-';
        }
      }
      else if ((gameMode == 0) && (car == cars[currentCar]))
      {
        displayTimer = 5000;
        if (finished)
        {
          shownTime = 0;
          for (int lap = 0; lap < car.laps; lap++) {
            shownTime += car.lapTimes[lap];
          }
        }
        else
        {
          shownTime = car.lapTimes[(car.laps - 1)];
        }
        timerText[0] = ' ';
      }
      // Format as " mm:ss.mmm" after the sign character
      if (shownTime != -1)
      {
        // For 83456 ms this gives minutes 1, seconds 23 and millis 456, so the digits read
        // 01:23.456.
        int minutes = shownTime / 60000;
        int seconds = shownTime % 60000 / 1000;
        int millis = shownTime % 1000;
        timerText[1] = ((char)(48 + minutes / 10));
        timerText[2] = ((char)(48 + minutes % 10));
        timerText[4] = ((char)(48 + seconds / 10));
        timerText[5] = ((char)(48 + seconds % 10));
        timerText[7] = ((char)(48 + millis / 100));
        timerText[8] = ((char)(48 + millis % 100 / 10));
        timerText[9] = ((char)(48 + millis % 10));
      }
    }
    return collided;
  }
  
  /**
   * displayTimer counts down only while positive. The smoke frame advances at most once per call
   * and frameTimer keeps the overshoot: 30 ms left and a delta of 70 gives -40, one step, then 60.
   */
  public final void tickTimers(int delta)
  {
    if (displayTimer > 0) {
      displayTimer -= delta;
    }
    frameTimer -= delta;
    if (frameTimer < 0)
    {
      smokeFrame += 1;
      if (smokeFrame >= smokeImages.length) {
        smokeFrame = 0;
      }
      frameTimer += 100;
    }
  }
  
  /**
   * Enters the countdown with the last caption; lastTime is reset so the first countdown
   * frameDelta leaves out the fly-over, and both latches are cleared for a fresh start boost.
   */
  public final void startCountdown()
  {
    screenState = 3;
    stateTimer = 1000;
    countdownIndex = (countdownMessages.length - 1);
    overlayText = countdownMessages[countdownIndex];
    displayTimer = 0;
    lastTime = System.currentTimeMillis();
    startLatch = false;
    finishLatch = false;
    wipeOffset = 480;
    showCountdownText();
  }
  
  /**
   * Shows the caption at countdownIndex, plays sound 7 for index 0 and 6 otherwise, and restarts
   * the 1000 ms step with the slide at 135 and an opaque fade, the values the countdown branch of
   * run starts from.
   */
  public final void showCountdownText()
  {
    overlayText = countdownMessages[countdownIndex];
    if (countdownIndex == 0) {
      playSound(7);
    } else {
      playSound(6);
    }
    stateTimer = 1000;
    wipeOffset = 135;
    fadeColor = -16777216;
  }
  
  /**
   * Hands the player's car to autoDrive and stops recording; the 750 ms timer then runs in the
   * racing branch and starts the outro when it expires.
   */
  public final void markFinished()
  {
    cars[currentCar].autoDrive = true;
    cars[currentCar].recording = false;
    stateTimer = 750;
  }
  
  /**
   * A win is reported only in mode 1 when the opponent did not get the Integer.MAX_VALUE marker
   * from advanceCar; modes 0 and 2 always report false.
   */
  public final void exitToMenu()
  {
    midletPaused = true;
    boolean won = (gameMode == 1) && (opponent.lapsRecorded != Integer.MAX_VALUE);
    stopTimer();
    midlet.showResults(won);
  }
  
  /**
   * Tests car against the track layers first, choosing the layer by car.state, and answers a wall
   * hit with an impulse; only when no wall was hit does it test against other. Either kind of hit
   * ends with onHit and refreshBounds. Returns whether anything was hit.
   */
  public final boolean collideCars(Car car, Car other)
  {
    boolean hit = false;
    int anchorX = car.anchorX;
    int anchorY = car.anchorY;
    int left = Track.toUnits(car.posX) - anchorX;
    int top = Track.toUnits(car.posY) - anchorY;
    byte width = Car.spriteWidths[car.frame];
    byte height = Car.spriteHeights[car.frame];
    byte boxWidth = width;
    byte boxHeight = height;
    // The test comes down to an odd orientation, since (o & 3) == 3 implies (o & 1) == 1:
    // orientations 1 and 3 swap the box's width and height, 0 and 2 keep them.
    if (((car.orientation & 0x3) == 3) || ((car.orientation & 0x1) == 1))
    {
      boxWidth = height;
      boxHeight = width;
    }
    TrackMap layer = null;
    // State 1 always tests the front layer; the mid layer counts as a hit only while the car is on
    // it, and otherwise only entering and leaving its overlap is tracked.
    if (car.state == 1)
    {
      layer = frontLayer;
      if (!(hit = frontLayer.hitTest(left, top, width, height, car.orientation, collisionMasks[car.frame], true))) {
        if (car.onMidLayer)
        {
          layer = midLayer;
          hit = midLayer.hitTest(left, top, width, height, car.orientation, collisionMasks[car.frame], true);
        }
        else if (midLayer.hitTest(left, top, width, height, car.orientation, collisionMasks[car.frame], true))
        {
          if (!car.touchingMid) {
            car.touchingMid = true;
          }
        }
        else if (car.touchingMid)
        {
          car.touchingMid = false;
          if (car.skipMid) {
            car.skipMid = false;
          } else {
            car.onMidLayer = true;car.height = 16384;
          }
        }
      }
    }
    else if ((car.state == 4) && (car.height < 5904))
    {
      layer = midLayer;
      if (hit = midLayer.hitTest(left, top, width, height, car.orientation, collisionMasks[car.frame], true))
      {
        car.onMidLayer = true;
        car.state = 1;
      }
    }
    if (hit)
    {
      boolean turnedBack = false;
      // A state 3 hit sends the car back: position returns to nextProgress, side and reversed
      // flip, and the impulse later follows carVector rather than a tile.
      if (car.state == 3)
      {
        turnedBack = true;
        car.position = car.nextProgress;
        car.side = (!car.side);
        car.reversed = (!car.reversed);
        car.resetPhysics();
        car.scale = car.baseScale;
      }
      else if (car.state == 0)
      {
        car.resetPhysics();
        car.scale = car.baseScale;
        car.settle();
        track.retreat(car, 8192);
      }
      // Average the tiles and pixel offsets that were hit
      int sumColumns = 0;int sumRows = 0;int count = 0;int sumOffsetX = 0;int sumOffsetY = 0;
      // The hit list ends at the array end or at the first -1.
      for (int i = 0; (i < layer.hitColumns.length) && (layer.hitColumns[i] != -1); i++)
      {
        sumColumns += layer.hitColumns[i];
        sumRows += layer.hitRows[i];
        sumOffsetX += layer.hitOffsetX[i];
        sumOffsetY += layer.hitOffsetY[i];
        count++;
      }
      int contactX = Track.toFixed(left + sumOffsetX / count);
      int contactY = Track.toFixed(top + sumOffsetY / count);
      int tileCenterX = 0;int tileCenterY = 0;
      if (!turnedBack)
      {
        tileCenterX = Track.toFixed(sumColumns * layer.tileWidth / count + (layer.tileWidth >> 1));
        tileCenterY = Track.toFixed(sumRows * layer.tileHeight / count + (layer.tileHeight >> 1));
      }
      posVector.clear();
      // posVector is the lever arm from the car box's centre to the contact point.
      posVector.xComp = (contactX - Track.toFixed(left + (boxWidth >> 1)));
      posVector.yComp = (contactY - Track.toFixed(top + (boxHeight >> 1)));
      carVector.clear();
      // (a >> 8) * (b >> 8) approximates (a * b) >> 16 while staying within int; the swapped
      // components combine the arm with car.scale before velocity is added.
      carVector.xComp = ((car.scale >> 8) * (posVector.yComp >> 8));
      carVector.yComp = ((car.scale >> 8) * (posVector.xComp >> 8));
      carVector.add(car.velocity);
      impulseVector.clear();
      if (turnedBack)
      {
        impulseVector.xComp = carVector.xComp;
        impulseVector.yComp = carVector.yComp;
      }
      else
      {
        // Otherwise the normal points from the averaged tile centre to the car box's centre,
        // pushing the car away from the tiles.
        impulseVector.xComp = (Track.toFixed(left + (boxWidth >> 1)) - tileCenterX);
        impulseVector.yComp = (Track.toFixed(top + (boxHeight >> 1)) - tileCenterY);
      }
      impulseVector.normalize();
      // A single-body bounce: massB and inertiaB are 0 and armB null, which computeBounce accepts
      // when twoBodies is false.
      car.applyBounce(computeBounce(carVector, car.bounceMass, 0, impulseVector, posVector, null, car.bounceRadius, 0, false), impulseVector, posVector);
    }
    else if ((other != null) && (((car.state != 4) && (other.state != 4)) || ((car.state == 4) && (other.state == 4))))
    {
      hit = testCarCollision(car, other);
    }
    if (hit)
    {
      car.onHit();
      car.refreshBounds();
    }
    return hit;
  }
  
  /**
   * A bounding-box check with orientation-swapped sizes comes first; only an overlap goes on to
   * the per-pixel mask test in TrackMap.overlapCells.
   */
  public final boolean testCarCollision(Car car, Car other)
  {
    int left = Track.toUnits(car.posX) - car.anchorX;
    int top = Track.toUnits(car.posY) - car.anchorY;
    int otherLeft = Track.toUnits(other.posX) - other.anchorX;
    int otherTop = Track.toUnits(other.posY) - other.anchorY;
    byte width = Car.spriteWidths[car.frame];
    byte height = Car.spriteHeights[car.frame];
    byte otherWidth = Car.spriteWidths[other.frame];
    byte otherHeight = Car.spriteHeights[other.frame];
    byte boxWidth;
    byte boxHeight;
    if (((car.orientation & 0x3) != 3) && ((car.orientation & 0x1) != 1))
    {
      boxWidth = width;
      boxHeight = height;
    }
    else
    {
      boxWidth = height;
      boxHeight = width;
    }
    byte otherBoxWidth;
    byte otherBoxHeight;
    if (((other.orientation & 0x3) != 3) && ((other.orientation & 0x1) != 1))
    {
      otherBoxWidth = otherWidth;
      otherBoxHeight = otherHeight;
    }
    else
    {
      otherBoxWidth = otherHeight;
      otherBoxHeight = otherWidth;
    }
    if (rectsOverlap(left, top, boxWidth, boxHeight, otherLeft, otherTop, otherBoxWidth, otherBoxHeight))
    {
      int[] hitX = new int[1];
      int[] hitY = new int[1];
      return TrackMap.overlapCells(left, top, width, height, collisionMasks[car.frame], car.orientation, 1, otherLeft, otherTop, otherWidth, otherHeight, collisionMasks[other.frame], other.orientation, 0, hitX, hitY);
    }
    return false;
  }
  
  /**
   * Impulse size for one contact: minus the velocity's component along normal, times 131072, over
   * the summed masses plus the rotational term Vec3.tripleProduct builds from each lever arm and
   * inertia. The dot product is widened to long before the multiply so it cannot overflow.
   * Vec3.pool[0] is overwritten as scratch, so callers must not hold it across this call; with
   * twoBodies false, armB and inertiaB are never read.
   */
  public final int computeBounce(Vec3 velocity, int massA, int massB, Vec3 normal, Vec3 armA, Vec3 armB, int inertiaA, int inertiaB, boolean twoBodies)
  {
    Vec3 temp = Vec3.pool[0];
    int termB = 0;
    temp.clear();
    Vec3 crossA = Vec3.cross(armA, normal, temp);
    crossA.divideBy(inertiaA);
    int termA = Vec3.tripleProduct(normal, crossA, armA);
    if (twoBodies)
    {
      temp.clear();
      Vec3 crossB = Vec3.cross(armB, normal, temp);
      crossB.divideBy(inertiaB);
      termB = Vec3.tripleProduct(normal, crossB, armB);
    }
    int dot = Vec3.dot(velocity, normal);
    return (int)(-(long)dot * 131072L / (massA + massB + termA + termB));
  }
  
  /**
   * Edges are inclusive: a right edge equal to the other's left edge still counts, so (0, 0, 10,
   * 10) and (10, 0, 5, 5) overlap.
   */
  public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
  {
    int left1 = x1;
    int right1 = x1 + width1;
    int top1 = y1;
    int bottom1 = y1 + height1;
    int left2 = x2;
    int right2 = x2 + width2;
    int top2 = y2;
    int bottom2 = y2 + height2;
    boolean overlap;
    if (right1 < left2) {
      overlap = false;
    } else if (bottom1 < top2) {
      overlap = false;
    } else if (left1 > right2) {
      overlap = false;
    } else if (top1 > bottom2) {
      overlap = false;
    } else {
      overlap = true;
    }
    return overlap;
  }
  
  /**
   * Finds the other car of the player/opponent pair, skips ghosts, and returns whether the two
   * masks overlap, using the same box-then-mask test as testCarCollision but passing -1 and no
   * position arrays to overlapCells.
   */
  public final boolean collideWithOpponent(Car car)
  {
    boolean hit = false;
    int anchorX = car.anchorX;
    int anchorY = car.anchorY;
    int left = Track.toUnits(car.posX) - anchorX;
    int top = Track.toUnits(car.posY) - anchorY;
    byte width = Car.spriteWidths[car.frame];
    byte height = Car.spriteHeights[car.frame];
    byte boxWidth = width;
    byte boxHeight = height;
    if (((car.orientation & 0x3) == 3) || ((car.orientation & 0x1) == 1))
    {
      boxWidth = height;
      boxHeight = width;
    }
    Car other = null;
    if ((car == cars[currentCar]) && (opponent != null)) {
      other = opponent;
    } else if (car == opponent) {
      other = cars[currentCar];
    }
    if ((other != null) && (!car.ghost) && (!other.ghost))
    {
      int otherAnchorX = other.anchorX;
      int otherAnchorY = other.anchorY;
      int otherLeft = Track.toUnits(other.posX) - otherAnchorX;
      int otherTop = Track.toUnits(other.posY) - otherAnchorY;
      byte otherWidth = Car.spriteWidths[other.frame];
      byte otherHeight = Car.spriteHeights[other.frame];
      byte otherBoxWidth = otherWidth;
      byte otherBoxHeight = otherHeight;
      if (((other.orientation & 0x3) == 3) || ((other.orientation & 0x1) == 1))
      {
        otherBoxWidth = otherHeight;
        otherBoxHeight = otherWidth;
      }
      if (rectsOverlap(left, top, boxWidth, boxHeight, otherLeft, otherTop, otherBoxWidth, otherBoxHeight)) {
        hit = TrackMap.overlapCells(left, top, width, height, collisionMasks[car.frame], car.orientation, 1, otherLeft, otherTop, otherWidth, otherHeight, collisionMasks[other.frame], other.orientation, -1, null, null);
      }
    }
    return hit;
  }
  
  /**
   * Draw order: black screen, back buffer, shadows, cars, lead indicator, then the phase's HUD or
   * wipe and the countdown caption. Any Throwable is printed and the frame stays as drawn so far.
   */
  public final void paint(Graphics g)
  {
    try
    {
      if ((screenState == 0) || (screenState == 1))
      {
        drawLoadScreen(g);
        return;
      }
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      // Until loadTrack has built the back layer and its tiles, only the black screen shows.
      if ((backLayer == null) || (backLayer.tileImages == null))
      {
        g.setColor(0);g.fillRect(0, 0, 240, 320);return;
      }
      backLayer.drawBuffer(g);
      if (screenState != 5)
      {
        // The clip stops at row 312, keeping cars off the 8-pixel bar drawn across the bottom in
        // racing.
        g.setClip(0, 0, 240, 312);
        if (carImages != null)
        {
          // Shadows go under both cars. A ghost is always drawn below the player; otherwise the
          // lower car is drawn first so an airborne one overlaps it.
          if (opponent != null) {
            drawCarShadow(g, 1);
          }
          drawCarShadow(g, 0);
          if ((gameMode == 2) && (opponent != null))
          {
            drawCar(g, 1);
            drawCar(g, 0);
          }
          else if (opponent != null)
          {
            if (opponent.height <= cars[currentCar].height)
            {
              drawCar(g, 1);
              drawCar(g, 0);
            }
            else
            {
              drawCar(g, 0);
              drawCar(g, 1);
            }
          }
          else {
            drawCar(g, 0);
          }
        }
        if ((gameMode == 1) && (indicatorImages != null)) {
          // Anchor 33 is BOTTOM | HCENTER, placing the indicator's bottom centre at (228, 308).
          g.drawImage(indicatorImages[leadState], 228, 308, 33);
        }
      }
      if (screenState == 4)
      {
        int lap;
        // The lap shown is laps + 1, capped at 5 once the race is over.
        if ((lap = cars[currentCar].laps + 1) > 5) {
          lap = 5;
        }
        g.drawString("LAP " + lap + "/5", 2, 306, 24);
        if ((displayTimer > 0) && (fadeColor != 0))
        {
          g.setColor(0);
          // Drawn twice: a black copy one pixel down and right as a shadow, then the time in red
          // (0xFF0000) for '+', green (0x00FF00) for '-' and blue for a plain lap time.
          g.drawChars(timerText, 0, timerText.length, 121, 157, 65);
          if (timerText[0] == '+') {
            g.setColor(16711680);
          } else if (timerText[0] == '-') {
            g.setColor(65280);
          } else {
            g.setColor(255);
          }
          g.drawChars(timerText, 0, timerText.length, 120, 156, 65);
        }
        g.setClip(0, 0, 240, 320);
        // Distance bar along the bottom edge
        int barWidth;
        // The bar's length is focusCar.speed scaled so 170000 fills 240 pixels: speed 85000 gives
        // 120 pixels, drawn as 15 green 8-pixel segments, and segment index 16 onward turns red.
        // The unfilled part on the right is painted black.
        int filled = (barWidth = focusCar.speed * 240 / 170000) < 240 ? barWidth : 240;
        g.setColor(0);
        g.fillRect(0 + filled, 312, 240 - filled, 8);
        int segments = filled / 8;
        int x = 0;
        g.setColor(-16711936);
        for (int i = 0; i < segments; i++)
        {
          if (i == 16) {
            g.setColor(-65536);
          }
          g.fillRect(x + 1, 312, 7, 8);
          x += 8;
        }
        g.setColor(-16777216);
        g.drawString("LAP " + lap + "/5", 3, 293, 20);
        g.setColor(-1);
        g.drawString("LAP " + lap + "/5", 2, 292, 20);
      }
      else if (screenState == 2)
      {
        // State 2 hands the four screen corners and the fade colour to prepareGraphics.
        prepareGraphics(g, wipeXs, 0, wipeYs, 0, 4, fadeColor);
      }
      else if (screenState == 5)
      {
        drawWipe(g);
      }
      if (overlayText != null)
      {
        overlayText.compareTo("3");
        g.setFont(bigFont);
        g.setColor(0);
        // The caption slides left by wipeOffset and gets a black shadow one pixel down and right.
        g.drawString(overlayText, 121 - wipeOffset, 92, 17);
        g.setColor(16711680);
        g.drawString(overlayText, 120 - wipeOffset, 91, 17);
        if ((midlet.twoPlayer) && (currentCar == 0))
        {
          g.setColor(-16777216);
          g.drawString("PLAYER 1", 71, 71, 17);
          g.setColor(-1);
          g.drawString("PLAYER 1", 70, 70, 17);
        }
        else if ((midlet.twoPlayer) && (currentCar == 1))
        {
          g.setColor(-16777216);
          g.drawString("PLAYER 2", 71, 71, 17);
          g.setColor(-1);
          g.drawString("PLAYER 2", 70, 70, 17);
        }
        // Restores labelFont after the big caption font.
        g.setFont(labelFont);
      }
    }
    catch (Throwable t)
    {
      System.out.println("Exception in FrancisCanvas.paint");
      t.printStackTrace();
    }
  }
  
  /**
   * Draws activeCars[index] with carImages[index], placed through midLayer's screen mapping, and
   * adds smoke on the ground while drifting or while the player's start boost is on. Each painted
   * frame in a powerslide adds one to powerslideCount and shows it; when the smoke stops while the
   * count is running, it is added to totalPowerslide and reset.
   */
  public final void drawCar(Graphics g, int index)
  {
    Car car;
    (car = activeCars[index]).refreshBounds();
    int orientation = car.orientation;
    int anchorX = car.anchorX;
    int anchorY = car.anchorY;
    Image image = carImages[index][car.frame];
    int left = Track.toUnits(car.posX) - anchorX;
    int top = Track.toUnits(car.posY) - anchorY;
    int screenX = midLayer.toScreenX(left);
    int screenY = midLayer.toScreenY(top);
    if (!car.ghost) {
      if ((car.height == 0) && ((car.isDrifting()) || ((car.recording) && (finishLatch) && (screenState == 4))))
      {
        g.drawImage(smokeImages[smokeFrame], screenX + anchorX, screenY + anchorY, 3);
        // The count grows once per painted frame, so its rate follows the frame rate rather than
        // the physics slices.
        if (car.isPowerslide()) {
          powerslideActive = true;
        } else {
          powerslideActive = false;
        }
        if (powerslideActive)
        {
          powerslideCount += 1;
          g.setColor(-16777216);
          g.drawString("POWERSLIDE " + powerslideCount, 12, 12, 0);
          g.setColor(-1);
          g.drawString("POWERSLIDE " + powerslideCount, 10, 10, 0);
        }
        else if (car.isPowerslide())
        {
          powerslideActive = true;
        }
        else
        {
          powerslideActive = false;
        }
      }
      else if (powerslideActive)
      {
        // Only here does powerslideCount reach totalPowerslide.
        totalPowerslide += powerslideCount;
        powerslideActive = false;
        powerslideCount = 0;
      }
    }
    drawTransformedImage(g, image, screenX, screenY, 20, orientation);
    // "PL1" is drawn above the car at index 1 in two-player play and above the player's car when
    // midlet.levelType is 1.
    if ((index == 1) && (midlet.twoPlayer))
    {
      g.setColor(-8913033);
      g.setFont(labelFont);
      g.drawString("PL1", screenX, screenY - 10, 0);
    }
    if ((index == 0) && (midlet.levelType == 1))
    {
      g.setColor(-8913033);
      g.setFont(labelFont);
      g.drawString("PL1", screenX, screenY - 10, 0);
    }
  }
  
  /**
   * Draws nothing for ghosts or grounded cars. An airborne car's shadow is shifted from its ground
   * point along the unit vector from cameraPos to the car, scaled by (height << 16) / (height -
   * cameraPos.zComp), using the (a >> 8) * (b >> 8) product.
   */
  public final void drawCarShadow(Graphics g, int index)
  {
    Car car;
    (car = activeCars[index]).refreshBounds();
    if ((!car.ghost) && (car.height != 0))
    {
      int orientation = car.orientation;
      int anchorX = car.anchorX;
      int anchorY = car.anchorY;
      // Project the airborne car onto the ground away from the camera
      cameraOffset.xComp = (car.posX - cameraPos.xComp);
      cameraOffset.yComp = (car.posY - cameraPos.yComp);
      cameraOffset.zComp = (car.height - cameraPos.zComp);
      // The ratio is taken before normalize rescales cameraOffset.
      int ratio = (car.height << 16) / cameraOffset.zComp;
      cameraOffset.normalize();
      int left = Track.toUnits(car.posX - (ratio >> 8) * (cameraOffset.xComp >> 8)) - anchorX;
      int top = Track.toUnits(car.posY - (ratio >> 8) * (cameraOffset.yComp >> 8)) - anchorY;
      int screenX = midLayer.toScreenX(left);
      int screenY = midLayer.toScreenY(top);
      drawTransformedImage(g, shadowImages[car.frame], screenX, screenY, 20, orientation);
    }
  }
  
  /**
   * Outro wipe: black up to wipeOffset, a chequer of 22-pixel white squares in the 240 pixels
   * behind the edge, and the car image just ahead of the edge while it is on screen. With
   * wipeOffset 100 the columns end at x = 100, 78, 56, 34 and 12.
   */
  public final void drawWipe(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, wipeOffset, 320);
    // Chequered flag pattern trailing the wipe edge
    int rowStart = 22;
    int leftEdge;
    // stop keeps the chequer within 240 pixels of the edge and never left of x = 0.
    int stop = (leftEdge = wipeOffset - 240) < 0 ? 0 : leftEdge;
    for (int x = wipeOffset; x > stop; x -= 22)
    {
      // Each column flips between starting at row 0 and row 22, and squares repeat every 44
      // pixels, giving the chequer.
      if (rowStart == 22) {
        rowStart = 0;
      } else {
        rowStart = 22;
      }
      for (int y = rowStart; y < 320; y += 44)
      {
        g.setColor(16777215);
        g.fillRect(x - 22, y, 22, 22);
      }
    }
    int carX;
    if ((carX = wipeOffset + 10) < 240) {
      drawTransformedImage(g, carImages[0][0], carX, 160, 20, 1);
    }
    // Two lines from (carX, arrowY) back 10 pixels up and down form an arrow head pointing right.
    int arrowY = 160 + carImages[0][0].getWidth() / 2;
    g.setColor(0);
    g.drawLine(carX, arrowY, carX - 10, arrowY - 10);
    g.drawLine(carX, arrowY, carX - 10, arrowY + 10);
  }
  
  /**
   * The bar fills seven 20-pixel cells: filled is loadProgress * 8 / loadTotal, so 18 of 36 fills
   * four cells, and state 1 shows all of them. The caption's trailing dots cycle with loadProgress
   * % 3, and the track name is right-aligned by anchor 24 (TOP | RIGHT).
   */
  public final void drawLoadScreen(Graphics g)
  {
    try
    {
      g.setClip(0, 0, 240, 320);
      FrancisMidlet.paintBackground(g);
      int filled = 0;
      if (screenState == 0)
      {
        if (loadTotal > 0) {
          filled = loadProgress * 8 / loadTotal;
        }
      }
      else {
        filled = 8;
      }
      int x = 55;
      for (int i = 0; i < 7; i++)
      {
        g.drawImage(FrancisMidlet.iconImage5, x, 170, 20);
        g.drawImage(FrancisMidlet.iconImage5, x + 10, 170, 20);
        int barX = x + 1 - i;
        if (i < filled)
        {
          g.drawImage(FrancisMidlet.iconImage3, barX + 10, 172, 20);
          g.drawImage(FrancisMidlet.iconImage3, barX, 172, 20);
          g.drawImage(FrancisMidlet.iconImage2, barX + 20, 172, 20);
        }
        x += 20;
      }
      g.drawImage(FrancisMidlet.iconImage4, x, 170, 20);
      g.setFont(smallFont);
      if (screenState == 0)
      {
        int dots;
        String text;
        if ((dots = loadProgress % 3) == 0) {
          text = FrancisMidlet.getString(13) + ".";
        } else if (dots == 1) {
          text = FrancisMidlet.getString(13) + "..";
        } else {
          text = FrancisMidlet.getString(13) + "...";
        }
        g.setColor(3355443);
        g.drawString(text, 56, 131, 20);
        g.setColor(15658734);
        g.drawString(text, 55, 130, 20);
      }
      g.setFont(smallFont);
      g.setColor(3355443);
      g.drawString(FrancisMidlet.trackNames[trackIndex], 231, 238, 24);
      g.setColor(15658734);
      g.drawString(FrancisMidlet.trackNames[trackIndex], 230, 237, 24);
    }
    catch (Throwable t)
    {
      System.out.println("Exception in FrancisCanvas.drawLoadBar");
      t.printStackTrace();
    }
  }
  
  /**
   * Counts the advanceLoad units the coming loads will report: each existing layer removes the 6
   * its one-time creation adds in loadTrack, and the 7s, 3 and 2 match the per-frame, second-car,
   * shadow, smoke and mask steps of loadCarSprites. It must run before loading for the bar's
   * fraction to be right.
   */
  public final void computeLoadTotal(int unused, int twoCars)
  {
    loadTotal = 29;
    if (backLayer != null) {
      loadTotal -= 6;
    }
    if (midLayer != null) {
      loadTotal -= 6;
    }
    if (frontLayer != null) {
      loadTotal -= 6;
    }
    loadTotal += 7;
    if (twoCars != 0) {
      loadTotal += 7;
    }
    if (shadowImages == null) {
      loadTotal += 7;
    }
    if (smokeImages == null) {
      loadTotal += 3;
    }
    if (collisionMasks == null) {
      loadTotal += 2;
    }
  }
  
  /**
   * Adds amount and, during the load screen (state 0), repaints and flushes at once so the bar
   * moves while loading blocks. Returns true once screenState has left 0, which every loader takes
   * as the signal to stop and return true.
   */
  public final boolean advanceLoad(int amount)
  {
    loadProgress += amount;
    if (screenState == 0)
    {
      repaintScreen();
      flushRepaints();
    }
    if (screenState != 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Loads the three layers and the Track for one track number. Layer headers come from /res/a in
   * back, mid, front order, so the layers are built together on the first call and only their maps
   * are reloaded later; each layer map and then the Track data come in order from the numbered
   * /res/d file. Returns true if advanceLoad reports the load screen gone, and false both after a
   * full load and after a caught exception.
   */
  public final boolean loadTrack(int index, boolean mirrored)
  {
    BlockReader layerFile = null;
    BlockReader trackFile = null;
    try
    {
      // Each step also repaints the midlet's loader when one is active, besides advanceLoad's own
      // repaint.
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      trackIndex = index;
      // A mirrored track reads the data of the track six numbers lower, and the Track is built
      // mirrored; trackIndex keeps the number passed in.
      if (mirrored) {
        index -= 6;
      }
      System.gc();
      wipeOffset = 480;
      // /res/a is opened only while midLayer is missing; the header reads below rely on that.
      if (midLayer == null) {
        layerFile = new BlockReader("/res/a");
      }
      // The data files are numbered from 1, so index 0 reads /res/d1.
      trackFile = new BlockReader("/res/d" + (index + 1));
      if (backLayer == null)
      {
        byte[] header = layerFile.readBlock();
        backLayer = new TrackMap(0, 0, 240, 312, false, null);
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(1);
        BlockReader tileFile = new BlockReader("/res/c");
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(1);
        backLayer.loadMap(header, null, tileFile, null);
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(4);
      }
      byte[] backMap = trackFile.readBlock();
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      advanceLoad(1);
      backLayer.loadTiles(backMap);
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      // Each layer ends with this check, so loading can stop between layers once the load screen
      // is left.
      if (advanceLoad(1)) {
        return true;
      }
      System.gc();
      if (midLayer == null)
      {
        byte[] header = layerFile.readBlock();
        midLayer = new TrackMap(0, 0, 240, 312, true, null);
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(1);
        BlockReader tileFile = new BlockReader("/res/e");
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(1);
        midLayer.loadMap(header, null, tileFile, null);
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(4);
      }
      byte[] midMap = trackFile.readBlock();
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      advanceLoad(1);
      midLayer.loadTiles(midMap);
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      if (advanceLoad(1)) {
        return true;
      }
      System.gc();
      if (frontLayer == null)
      {
        byte[] header = layerFile.readBlock();
        frontLayer = new TrackMap(0, 0, 240, 312, false, null);
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(1);
        BlockReader tileFile = new BlockReader("/res/f");
        if ((midlet.loader != null) && (midlet.loader.isActive())) {
          midlet.loader.repaint();
        }
        advanceLoad(1);
        frontLayer.loadMap(header, null, tileFile, null);
        // /res/a is used up after the third header, so it is closed here; setting layerFile to
        // null keeps the finally block from closing it again.
        layerFile.close();
        layerFile = null;
        advanceLoad(4);
      }
      byte[] frontMap = trackFile.readBlock();
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      advanceLoad(1);
      frontLayer.loadTiles(frontMap);
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      if (advanceLoad(1)) {
        return true;
      }
      System.gc();
      // The fourth block of the track file is the Track data; the reader is closed and nulled so
      // the finally block skips it.
      track = new Track(trackFile.readBlock(), mirrored);
      trackFile.close();
      trackFile = null;
      // Clear tiles 44..55 from the 4x4 block around the last waypoint
      int last = track.tilePositions.length - 1;
      // (b & 0xF0) >> 2 is the column times 4 and (b & 0xF) << 2 the row times 4, so waypoint 0x23
      // clears front tiles in columns 8 to 11 and rows 12 to 15.
      int startColumn = (track.tilePositions[last] & 0xF0) >> 2;
      int startRow = (track.tilePositions[last] & 0xF) << 2;
      for (int column = startColumn; column < startColumn + 4; column++) {
        for (int row = startRow; row < startRow + 4; row++) {
          if ((frontLayer.byteTiles[row][column] >= 44) && (frontLayer.byteTiles[row][column] <= 55)) {
            frontLayer.byteTiles[row][column] = 0;
          }
        }
      }
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      if (advanceLoad(1)) {
        return true;
      }
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      System.gc();
      backLayer.initBuffer();
      // Mid and front share the back layer's tileset, assigned after backLayer.initBuffer().
      midLayer.tileImages = backLayer.tileImages;
      midLayer.initBuffer();
      frontLayer.tileImages = backLayer.tileImages;
      frontLayer.initBuffer();
      if ((midlet.loader != null) && (midlet.loader.isActive())) {
        midlet.loader.repaint();
      }
      System.gc();
    }
    catch (Exception e) {}
    finally
    {
      if (trackFile != null) {
        trackFile.close();
      }
      if (layerFile != null) {
        layerFile.close();
      }
    }
    return false;
  }
  
  /**
   * Wraps loadCarSprites so an exception becomes false; any other Throwable is printed first.
   */
  public final boolean loadCarImages(boolean twoCars, int playerSkin, int opponentSkin)
  {
    try
    {
      return loadCarSprites(twoCars, playerSkin, opponentSkin);
    }
    catch (Exception e)
    {
      return false;
    }
    catch (Throwable t)
    {
      System.out.println("Exception in FrancisCanvas.loadCarImages");
      t.printStackTrace();
      return false;
    }
  }
  
  /**
   * Builds every car image from /res/g and the car data file, then copies the two chosen rows into
   * carImages. /res/g holds six palettes, seven frame blocks, mask and palette data, seven
   * shadows, three smoke frames, seven masks and two indicators, in that order; shadows and smoke
   * already loaded are skipped with advance to keep the reader in step. Returns true only when
   * advanceLoad reports the load screen gone.
   */
  public final boolean loadCarSprites(boolean twoCars, int playerSkin, int opponentSkin)
  {
    BlockReader spriteFile = null;
    try
    {
      // Cleared first, so the branch below always runs and the images are rebuilt on each call.
      allCarImages = (Image[][])null;
      if (allCarImages == null)
      {
        allCarImages = new Image[7][7];
        byte[][] palettes = new byte[6][];
        spriteFile = new BlockReader("/res/g");
        for (int i = 0; i < 6; i++) {
          palettes[i] = spriteFile.readBlock();
        }
        advanceLoad(1);
        carData = loadResource("/res/car" + carSkin + ".dat");
        for (int frame = 0; frame < 7; frame++)
        {
          // Each frame block in /res/g is read to keep the reader in step; the image itself is
          // built from carData[frame].
          byte[] chunk = spriteFile.readBlock();
          try
          {
            allCarImages[0][frame] = Image.createImage(carData[frame], 0, carData[frame].length);
          }
          catch (Exception imageError) {}
          // patchPalette edits carData[frame] in place, so each skin replaces the previous palette
          // before its image is made; row 0 was built before any patch.
          for (int skin = 0; skin < 6; skin++)
          {
            patchPalette(carData[frame], palettes[skin]);
            try
            {
              allCarImages[(skin + 1)][frame] = Image.createImage(carData[frame], 0, carData[frame].length);
            }
            catch (Exception imageError) {}
          }
          advanceLoad(1);
          if (twoCars) {
            advanceLoad(1);
          }
        }
        System.gc();
      }
      for (int frame = 0; frame < 7; frame++)
      {
        // Skin s picks row s + 1, so values 0 to 5 select the six patched palettes.
        carImages[0][frame] = allCarImages[(playerSkin + 1)][frame];
        if (twoCars) {
          carImages[1][frame] = allCarImages[(opponentSkin + 1)][frame];
        }
      }
      // Sprite sizes are taken once from the player's frames and shared through Car's static
      // arrays by every car.
      if (Car.spriteWidths == null)
      {
        Car.spriteWidths = new byte[7];
        Car.spriteHeights = new byte[7];
        for (int frame = 0; frame < 7; frame++)
        {
          Car.spriteWidths[frame] = ((byte)carImages[0][frame].getWidth());
          Car.spriteHeights[frame] = ((byte)carImages[0][frame].getHeight());
        }
      }
      if (spriteFile != null)
      {
        // Car.maskData and Car.paletteData are read again on every call, unlike the shadow, smoke
        // and mask arrays.
        Car.maskData = spriteFile.readBlock();
        Car.paletteData = spriteFile.readBlock();
        if (shadowImages == null)
        {
          shadowImages = new Image[7];
          for (int i = 0; i < shadowImages.length; i++)
          {
            byte[] chunk = spriteFile.readBlock();
            shadowImages[i] = Image.createImage(chunk, 0, chunk.length);
            if (advanceLoad(1)) {
              return true;
            }
          }
        }
        else
        {
          // Skips the seven shadow blocks so the smoke blocks are read next.
          for (int i = 0; i < 7; i++) {
            spriteFile.advance();
          }
        }
        System.gc();
        if (smokeImages == null)
        {
          smokeImages = new Image[3];
          for (int i = 0; i < smokeImages.length; i++)
          {
            byte[] chunk = spriteFile.readBlock();
            smokeImages[i] = Image.createImage(chunk, 0, chunk.length);
            if (advanceLoad(1)) {
              return true;
            }
          }
        }
        else
        {
          for (int i = 0; i < 3; i++) {
            spriteFile.advance();
          }
        }
        System.gc();
        if (collisionMasks == null)
        {
          collisionMasks = new boolean[7][][];
          for (int i = 0; i < 7; i++)
          {
            byte[] chunk = spriteFile.readBlock();
            collisionMasks[i] = decodeMask(chunk);
          }
          // The masks count as two load units together, matching computeLoadTotal.
          if (advanceLoad(2)) {
            return true;
          }
        }
        if (indicatorImages == null)
        {
          indicatorImages = new Image[2];
          byte[] first = spriteFile.readBlock();
          indicatorImages[0] = Image.createImage(first, 0, first.length);
          byte[] second = spriteFile.readBlock();
          indicatorImages[1] = Image.createImage(second, 0, second.length);
        }
        spriteFile.close();
        spriteFile = null;
        System.gc();
      }
      return false;
    }
    catch (Exception e)
    {
      System.out.println(",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,");
      return false;
    }
    finally
    {
      if (spriteFile != null) {
        spriteFile.close();
      }
    }
  }
  
  // Unpacks a 1-bit mask: width at byte 1, height at byte 3, rows from byte 4
  public static final boolean[][] decodeMask(byte[] data)
  {
    // Bits are read lowest first within each byte and each row is padded to whole bytes: width 12
    // gives rowBytes 2, and pixel (9, 1) is bit 1 of byte 4 + 1 * 2 + 1 = 7.
    byte width = data[1];
    byte height = data[3];
    boolean[][] mask = new boolean[width][height];
    int rowBytes = width / 8;
    if (width % 8 != 0) {
      rowBytes++;
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        mask[x][y] = ((data[(y * rowBytes + x / 8 + 4)] & 1 << x % 8) != 0);
      }
    }
    return mask;
  }
  
  // Replaces the PLTE chunk of a PNG when it holds 16 colours (palette plus CRC)
  public static final void patchPalette(byte[] png, byte[] palette)
  {
    // Offset 8 skips the PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data and
    // a 4-byte CRC, which gives the step of length + 12. The walk ends with the PNG, so one
    // without a PLTE chunk (the shipped car*.dat frames) is left unchanged.
    int offset = 8;
    while ((offset < 1860) && (offset < png.length))
    {
      // Big-endian chunk length.
      int length = (png[offset] & 0xFF) << 24 | (png[(offset + 1)] & 0xFF) << 16 | (png[(offset + 2)] & 0xFF) << 8 | (png[(offset + 3)] & 0xFF);
      // 80, 76, 84 and 69 are the ASCII bytes of the chunk type PLTE.
      if ((png[(offset + 4)] != 80) || (png[(offset + 5)] != 76) || (png[(offset + 6)] != 84) || (png[(offset + 7)] != 69))
      {
        offset += length + 12;
        continue;
      }
      // A 48-byte PLTE is 16 three-byte colours; the copy takes length + 4 = 52 bytes so the
      // chunk's CRC is replaced too, and palette must hold at least that many. A PLTE of any other
      // size ends the walk with the PNG unchanged.
      if (length == 48)
      {
        System.arraycopy(palette, 0, png, offset + 8, length + 4);
        return;
      }
      break;
    }
  }
  
  /**
   * Ignored while inputLocked or before screenState reaches 2. Any key ends a pending pause by
   * resuming the clocks and skips the fly-over, and key 13 pauses after a 200 ms sleep. Keys 2, 5,
   * 17 and 19 set inputs[0] and clear inputs[2], keys 8 and 18 do the reverse, so key presses
   * never leave both set; keys 4, 15, 6 and 16 all set inputs[1].
   */
  public final void onKeyPressed(int key)
  {
    if (inputLocked) {
      return;
    }
    if ((cars[currentCar] != null) && (cars[currentCar].inputs != null) && (screenState > 1))
    {
      if (pausePending)
      {
        // Clears the pending pause and takes the waiting time out of the car clocks.
        pausePending = false;
        resumeClocks();
      }
      if (screenState == 6) {
        startCountdown();
      }
      if (key == 13)
      {
        try
        {
          Thread.sleep(200L);
        }
        catch (Exception e) {}
        pauseGame();
      }
      // A car on autoDrive ignores the driving keys, though the pause key and the fly-over skip
      // above still work.
      if (!cars[currentCar].autoDrive) {
        switch (key)
        {
        case 2: 
        case 5: 
        case 17: 
        case 19: 
          cars[currentCar].inputs[0] = true;
          cars[currentCar].inputs[2] = false;
          return;
        case 4: 
        case 15: 
          cars[currentCar].inputs[1] = true;
          return;
        case 6: 
        case 16: 
          cars[currentCar].inputs[1] = true;
          return;
        case 8: 
        case 18: 
          cars[currentCar].inputs[2] = true;
          cars[currentCar].inputs[0] = false;
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * Each release clears only the flag its key group sets; ignored while locked, during loading
   * (states 0 and 1), or once the player is on autoDrive.
   */
  public final void onKeyReleased(int key)
  {
    if (inputLocked) {
      return;
    }
    if ((cars == null) || (cars[currentCar] == null) || (cars[currentCar].autoDrive) || (cars[currentCar].inputs == null) || (screenState == 1) || (screenState == 0)) {
      return;
    }
    switch (key)
    {
    case 2: 
    case 5: 
    case 17: 
    case 19: 
      cars[currentCar].inputs[0] = false;
      return;
    case 4: 
    case 15: 
      cars[currentCar].inputs[1] = false;
      return;
    case 6: 
    case 16: 
      cars[currentCar].inputs[1] = false;
      return;
    case 8: 
    case 18: 
      cars[currentCar].inputs[2] = false;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Reads a block file from the classpath with readBlocks; returns null if the resource can't be
   * read.
   */
  public final byte[][] loadResource(String path)
  {
    byte[][] blocks = (byte[][])null;
    try
    {
      InputStream input = getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);
      blocks = readBlocks(stream);
      stream.close();
    }
    catch (Exception e)
    {
      System.out.println(" error in load image()=" + e);
    }
    return blocks;
  }
  
  /**
   * Format: a big-endian short count, then each block as a big-endian int length and that many
   * bytes, so blocks of 3 and 1 bytes take 2 + 4 + 3 + 4 + 1 = 14 bytes. Any failure, a short
   * stream included, returns null rather than a partial array.
   */
  public final byte[][] readBlocks(DataInputStream stream)
  {
    byte[][] blocks;
    try
    {
      short count = stream.readShort();
      blocks = new byte[count][];
      for (int i = 0; i < count; i++)
      {
        blocks[i] = new byte[stream.readInt()];
        stream.readFully(blocks[i]);
      }
    }
    catch (Throwable t)
    {
      blocks = (byte[][])null;
      System.out.println(" error in unpack =" + t);
    }
    return blocks;
  }
  
  /**
   * Draws frame frameIndex of a horizontal strip: the clip is set to one frame and the image is
   * shifted left by frameWidth * frameIndex, so frame 3 of 16-pixel frames is drawn at x - 48. The
   * clip is then reset to the whole canvas, replacing any clip the caller had set.
   */
  public final void drawFrame(Graphics g, Image image, int x, int y, int frameIndex, int frameWidth, int frameHeight)
  {
    int anchor;
    if (flipped) {
      anchor = 20;
    } else {
      anchor = 0;
    }
    try
    {
      int offset = frameWidth * frameIndex;
      g.setClip(x, y, frameWidth, frameHeight);
      g.drawImage(image, x - offset, y, anchor);
      g.setClip(0, 0, getWidth(), getHeight());
    }
    catch (Exception e)
    {
      System.out.println("error in frame no=" + frameIndex);
    }
  }
}
