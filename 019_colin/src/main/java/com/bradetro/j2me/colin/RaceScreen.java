/*
 * Runs one race on a 128×128 canvas, with the player and three rival cars sharing a track, a lap
 * timer and a race position. Loading is staged through loadGame() and loadImages(), and each stage
 * bumps loadStep so paint() can show a progress bar. resume() then places the player and creates
 * the PeriodicTask that calls run() with this screen and a 125 interval. Each tick counts down the
 * start, moves the cars, times laps, ranks racers and resolves collisions before repainting.
 * Drawing merges the position-sorted racers array with the ring of trackside nodes from far to
 * near, so nearer objects cover farther ones.
 */
package com.bradetro.j2me.colin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import com.bradetro.j2me.io.PackedResourceReader;
import com.bradetro.j2me.racetrack.Physics;
import com.bradetro.j2me.racetrack.Vertex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Race game screen: the player races three rival cars for three laps around the track.
public class RaceScreen extends GameCanvasBase implements Runnable {
  // Private static constants
  private static final Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
  
  /**
   * Seeded from the clock in the constructor and shared through this static field.
   */
  public static Random random;
  public static ColinMidlet midlet;
  
  /**
   * Non-null only while the race is ticking. paint(), run() and both key handlers test it before
   * touching race state.
   */
  private static PeriodicTask ticker;
  private static Image[][] spriteSheets = new Image[3][];
  private static Image[][] frameSheets = new Image[3][];
  
  // Public instance variables
  public int carIndex;               // Current car selection
  /**
   * Each record is one skid mark: a track position, a lateral offset, and the screen X and Y last
   * projected for it. loadGame() sizes all four arrays to 6.
   */
  public int[] markerPos;            // Track positions of skid marks during last spin-out
  public int[] markerOffset;
  public int[] markerX;
  public int[] markerY;
  public int markerCount;            // Number of skid marks in the above 4 arrays
  public int rank;                   // Current race position (1-4)
  public int lastRank;               // Race position on previous UI update cycle
  public long lastRankChange;        // Time previous race position received
  public int startPos;               // Start position on the track
  public int level = 1;              // Level number
  private int stage;
  public long lastTime;              // Time of the last time event
  public int pausedTime;             // Time elapsed when the game was paused
  public int minutes;                // Time diplay values for the lap timer
  public int tensSeconds;
  public int seconds;
  public long bestTime;              // Best lap time during current race
  public long lapStart;              // Start time of current lap
  public long now;                   // Start time of current update cycle
  /**
   * loadGame() sets it to 5, and resume() sets it to 64 for a new race. run() lowers it each tick
   * while it is positive, and drawCountdown() sets it to -1 once the start is given. Steering keys
   * and collisions are ignored until it goes negative.
   */
  public int countdown;              // Pre-race countdown timer
  public int messageTimer;           // Timed instruction message
  public Track track;
  public static Car player;          // Player race car instance
  
  // Private instance variables
  private RingNode nodeHead;         // Ring of trackside object nodes around the track
  /**
   * Kept between frames, so each seek() starts from the node found on the previous frame.
   */
  private RingNode nearNode;         // Trackside node at the near edge of the view
  private RingNode farNode;          // Trackside node at the far edge of the view
  /**
   * Exactly two states: state 0 for nodes on one side of the road and state 1 for the other.
   * loadTrack() shares them among all of its nodes.
   */
  private RoadPoint[] carSprites;       // Sprites for trackside items
  /**
   * sortRacers() keeps this in descending track position, so index 0 is the car furthest along its
   * current lap.
   */
  private RingNode[] racers;         // All race racers currently sorted by position
  private RoadPoint[] rivalSprites;     // Rival car sprites
  private Image background;          // Background image
  
  // These hold the frames of each of the player car's actions (see drawRacer())
  public Image[] playerFrames;
  /**
   * Holds 8 frames, while playerFrames holds 12. The extra four player frames, indices 8 to 11,
   * are the steering poses chosen in drawRacer().
   */
  public Image[] rivalFrames;
  
  // These hold the trackside item images by variant and distance (see drawNode())
  public Image[][] roadImages;
  
  public Image[] digitImages;        // Images of the 10 digit characters
  public Image[] countdownImages;    // Images depicting the countdown traffic lights
  public Image markerImage;          // Image of the car's skid marks
  public Image[] trailImages;
  public Image[] lightImages;
  public Image[] flagImages;
  public Image[] signImages;
  public Image[] ghostImages;
  public Image finishImage;          // Image passed to the results screen when the player wins
  
  public boolean paused;             // Whether the game is suspended
  public boolean finished;           // Set when the player completes the race (successfully 
                                     // or otherwise)
  public boolean loading;            // Set while the game is loading
  /**
   * Counts up to 39 during a full load: 3 steps come from loadGame() and 36 from loadImages().
   * drawLoading() divides by that total.
   */
  public int loadStep;               // Index of the current loading step
  public boolean ready;
  public boolean skipHide;           // True when the game itself caused this screen to be hidden
  private Runtime runtime;
  
  // Public constructor
  public RaceScreen(ColinMidlet mMidlet, int iLevel) {
    super(false);
    
    midlet = mMidlet;
    level = iLevel;
    
    runtime = Runtime.getRuntime();
    random = new Random(System.currentTimeMillis());
  }
  
  // Private method definitions
  private final void setupRacers() {
    // rc changes to 1 from the rival whose index equals carIndex and stays 1 after that. With
    // carIndex 0, all rivals use sprite state 3 and the player uses state 2.
    int rc = 0;
    rivalSprites = new RoadPoint[3];
    racers = new RingNode[4];
    
    for(int i=0; i<3; i++) {
      if(i == carIndex) {
        rc = 1;
      }
      
      // Rivals skip the sprite used by the player's car
      int spriteIndex = rc + 2;
      
      rivalSprites[i] = new RoadPoint(1);
      rivalSprites[i].setState(spriteIndex, 38, 30);
    }
    
    for(int i=0; i<3; i++) {
      // Rivals start 1500 units apart, counting back from track.length: at length, length-1500 and
      // length-3000. Lanes alternate 0, 2, 0, and slipLevel runs 1 to 3.
      int pos = track.length - i * 1500;
      Car car = new Car(rivalSprites[i], pos, this);
      
      car.setLane((byte) ((i % 2) << 1));
      car.lapCount = -1;
      car.slipLevel = (byte)(i + 1);
      racers[i] = car;
    }
    
    rc = 2 + carIndex;
    
    // The player's Car is built without a sprite in loadGame(), so it gets its own RoadPoint here
    // before it joins the racers.
    player.buffer = new RoadPoint(1);
    player.buffer.setState(rc, 38, 30);
    
    racers[3] = player;
    
    // Sorts the new racers so drawRacers() and updateRace() can rely on descending order from the
    // first frame.
    sortRacers();
  }
  
  // Pauses the game when the screen is hidden, unless the game hid it itself
  public void hideNotify() {
    // pause() sets skipHide just before it shows the pause menu. The hide caused by that menu then
    // clears the flag instead of pausing a second time.
    if(skipHide == false) {
      pause();
    } else {
      skipHide = false;
    }
  }
  
  // This method suspends the game
  public void pause() {
    // Nothing below runs unless the ticker exists, so pausing a screen that is not racing only
    // sets the flag. Images and track data are released here, so they must be loaded again before
    // the race can be drawn.
    paused = true;
    
    if(ticker != null) {
      Car carRef = player;
      
      player.steerReady = true;
      carRef.finished = true;
      
      player.cancelSteer(player.steerTarget);
      
      player.behaviour = 2;
      
      stopTimer();
      releaseImages();
      
      if(track != null) {
        track.release();
      }
      
      System.gc();
      
      skipHide = true;
      midlet.showPauseMenu();
    }
  }
  
  // Starts a new race, or continues the race after a pause
  public synchronized void resume() {
    // If the game was not paused, this starts a new race. bestTime starts at Long.MAX_VALUE so the
    // first timed lap always replaces it. The player starts 9360 units behind startPos, at speed
    // 240, and coasts down during the countdown. lapCount -1 makes the first crossing of the line
    // bring it to 0.
    if(paused == false) {
      bestTime = Long.MAX_VALUE;
      lapStart = lastTime = System.currentTimeMillis();
      startPos = track.length - 4500;
      
      player.position = startPos - 9360;
      player.speed = 240;
      player.setLane((byte) 2);
      player.heading = track.road.startState;
      
      player.lapCount = -1;
      lastRank = rank = 4;
      countdown = 64;
      
      track.step();
      sortRacers();
      
      minutes = tensSeconds = seconds = 0;
    } else {
      // Moves lastTime back by the time elapsed before the pause, so time spent in the pause menu
      // is not counted.
      lastTime = (System.currentTimeMillis() - pausedTime);
      lapStart = System.currentTimeMillis();
    }
    
    if(ticker == null) {
      // A ticker is created only if none exists. This means a second resume() call cannot start a
      // second ticker.
      ticker = new PeriodicTask(this, 125);
    }
    
    paused = false;
    pausedTime = 0;
  }
  
  // Stops the game ticker
  public synchronized void stopTimer() {
    // Records how long the race ran since lastTime into pausedTime. resume() subtracts that value
    // to continue from the same point.
    if(ticker != null) {
      ticker.cancelTimer();
      ticker = null;
      
      long now = System.currentTimeMillis();
      pausedTime = (int) (now - lastTime);
      lastTime = now;
    }
  }
  
  // This method handles redrawing the screen
  public void paint(Graphics g) {
    // Layers are drawn in order: the road, then the racers and trackside objects, then the HUD,
    // then the countdown overlay. Any Throwable is swallowed, so a frame drawn while the race is
    // being torn down just stops partway.
    g.setClip(0, 0, 128, 128);
    
    try {
      if(loading) {
        drawLoading(g, "Loading...");
        return;
      }
      
      if(player == null ||
         track == null ||
         ticker == null) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        return;
      }
      
      track.draw(g);
      drawRacers(g);
      drawScreen(g);
      
      if(countdown >= 0) {
        g.setClip(0, 0, 128, 128);
        drawCountdown(g);
      }
    } catch(Throwable e) {}
  }
  
  // This method draws the loading progress feedback on-screen
  public void drawLoading(Graphics g, String prompt) {
    // Example: at loadStep 13 the bar is 96*13/39 = 32 pixels wide, and at 39 it fills all 96
    // pixels.
    int progressWidth = 96 * loadStep / 39;
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0xFFFFFF);
    g.setFont(midlet.menu.font);
    
    int ty = 63;
    int maxWidth = 102;
    
    // A prompt wider than 102 pixels wraps onto two lines, so it starts one line height plus 2
    // pixels higher to stay above the bar.
    if(midlet.menu.font.stringWidth(prompt) > maxWidth) {
      ty -= midlet.menu.font.getHeight() + 2;
    }
    
    MenuCanvas.drawWrappedText(g, prompt, 13, ty, maxWidth, 100, midlet.menu.font, 3, true, 36);
    g.drawRect(13, 65, 101, 9);
    g.fillRect(16, 68, progressWidth, 4);
  }
  
  // This method draws a race car to the screen
  public void drawRacer(Graphics g, Car car, int x, int y, int imageIndex, int clipHeight) {
    Image imageBuffer;
    
    // Once the countdown ends, the player's car is never clipped and stays pinned between screen
    // rows 117 and 122, whatever the projection gives.
    if(car == player && countdown <= 0) {
      clipHeight = 0;
      
      if(y < 117) {
        y = 117;
      }
      
      if(y > 122) {
        y = 122;
      }
    }
    
    int actionIndex = 0;
    
    // Only the nearest size, imageIndex 0, has steering poses. A steerDir from -2 to 2 maps to
    // frames 9, 8, base, 10 and 11.
    if(imageIndex == 0) {
      switch(car.steerDir) {
        case -2: actionIndex = 9; break;
        case -1: actionIndex = 8; break;
        case 1: actionIndex = 10; break;
        case 2: actionIndex = 11; break;
      }
    }
    
    imageBuffer = car == player ? playerFrames[actionIndex + imageIndex] : rivalFrames[actionIndex + imageIndex];
    
    int ih = imageBuffer.getHeight();
    int iw = imageBuffer.getWidth();
    
    // When the clip would hide the whole image, nothing is drawn.
    if(clipHeight > ih) {
      return;
    }
    
    // The clip cuts clipHeight rows off the bottom of the sprite, where terrain covers it.
    // Centering at x + iw/2 puts the image's left edge at x.
    g.setClip(0, y - ih, 128, ih - clipHeight);
    g.drawImage(imageBuffer, x + (iw >> 1), y - ih, Graphics.TOP | Graphics.HCENTER);
    
    int mw = markerImage.getWidth();
    int mh = markerImage.getHeight();
    
    // Skid marks are drawn only with the player's car, and not while it is turning.
    if(car != player || car.turning) {
      return;
    }
    
    for(int i=0; i<markerCount; i++) {
      g.setClip(markerX[i], markerY[i], mw, mh);
      g.drawImage(markerImage, markerX[i], markerY[i], Graphics.TOP | Graphics.LEFT);
    }
  }
  
  // Records skid marks during a spin-out and projects them to screen coordinates
  public final void updateMarkers(int size) {
    // While the car spins, each call adds two marks at the current position, 25 units on either
    // side of size. When steerDir is -2, both marks shift 8 units further. Adding only while fewer
    // than 5 exist keeps the count at most 6, which is the array size.
    if(player.spinOut == false || markerCount >= 5) {
      ;
    } else {
      int offset = 0;
      
      if(player.steerDir == -2) {
        offset = 8;
      }
      
      markerPos[markerCount] = player.position;
      markerOffset[markerCount++] = (size - 25) + offset;
      
      markerPos[markerCount] = player.position;
      markerOffset[markerCount++] = (size + 25) + offset;
    }
    
    // Once the car is more than 2000 units past the newest mark, all marks are dropped at once.
    if(Math.abs(player.position - markerPos[markerCount - 1]) > 2000) {
      markerCount = 0;
    } else {
      for(int i=0; i<markerCount; i++) {
        int markerDelta = markerPos[i] - player.position;
        
        if(markerDelta > -2000 && markerDelta <= 0) {
          Vertex tp = track.road.pointAtOffset(markerDelta);
          int ms = track.scale(tp);
          
          // The offset is scaled by the track's fixed-point factor, where 4096 means 1.0. For
          // example, an offset of 25 at a scale of 2048 moves the mark 12 pixels.
          markerX[i] = tp.x + ((markerOffset[i] * ms) >> 12);
          markerY[i] = 16 + tp.y;
        }
      }
    }
  }
  
  // Draws the race cars and the trackside nodes in view, interleaved by track position
  private final void drawRacers(Graphics g) {
    // The view runs from 1000 units behind the player to 16384 units ahead, wrapping past
    // track.length. When the far edge wraps, minPos ends up below the near edge, which sets wrap.
    int minPos = (player.position - 1000) + 16384;
    
    if(minPos > track.length) {
      minPos -= track.length;
    }
    
    int maxPos = (player.position - 1000) + 16384;
    
    // nearNode is positioned at the near edge and farNode at the far edge. Drawing then walks prev
    // links from the far node back toward nearNode.
    nearNode = nearNode.seek(player.position - 1000, track.length, nodeHead, false);
    RingNode node = farNode = farNode.seek(minPos, track.length, nodeHead, true);
    
    int farIndex = racers.length - 1;
    int nearIndex = 0;
    boolean wrap = false;
    
    if(minPos < player.position - 1000) {
      wrap = true;
    }
    
    // nearIndex becomes the first racer, in descending order, that lies before the far edge.
    // farIndex becomes the last racer still ahead of the near edge. When the view wraps, the
    // visible run is the tail of the array (small positions just past the line) followed by the
    // head (large positions behind the line), so the drawing loop wraps its index to 0.
    for(int i=0; i<racers.length; i++) {
      if(racers[i].position >= minPos) {
        continue;
      }
      
      nearIndex = i;
      
      if(wrap) {
        for(int j=0; j<nearIndex; j++) {
          farIndex = j;
          
          if(racers[j].position < player.position - 1000) {
            farIndex--;
            break;
          }
        }
      } else {
        for(i++; i<racers.length; i++) {
          if(racers[i].position < player.position - 1000) {
            farIndex = i - 1;
            break;
          }
        }
      }
      
      break;
    }
    
    int i = nearIndex;
    RingNode racer = racers[nearIndex];
    RingNode toDraw = null;
    boolean nodesDone = node == null ? true : player.distanceTo(nearNode, track.length) < -1000;
    boolean racersDone = false;
    
    // This merges nodes and racers by position, always drawing the one further ahead first. Each
    // nearer object is then painted over the ones behind it.
    while(nodesDone == false || racersDone == false) {
      if(nodesDone == false && (racersDone == true || node.position > racer.position)) {
        toDraw = node;
        node = node.prev;
        
        if(node.next == nearNode) {
          nodesDone = true;
        }
      } else if(racersDone == false) {
        toDraw = racer;
        i++;
        
        if(i == farIndex + 1) {
          racersDone = true;
        } else {
          if(i == racers.length) {
            i = 0;
          }
          
          racer = racers[i];
        }
      }
      
      drawNode(g, toDraw);
    }
  }
  
  // Draws a racer or trackside node, using a level-of-detail image chosen by its distance
  private final void drawNode(Graphics g, RingNode node) {
    int nodeDist = player.distanceTo(node, track.length);
    
    // The same window as drawRacers(): anything more than 1000 units behind or 16384 or more ahead
    // is skipped.
    if(nodeDist <= -1000 || nodeDist >= 16384) {
      return;
    }
    
    Vertex tp = track.road.pointAt(nodeDist);
    
    int ts = track.scale(tp);
    
    if(tp.y < track.horizonY) {
      return;
    }
    
    // The node's lateral offset is scaled by the projection factor, with 4096 meaning 1.0. A
    // negative size places the node on the other side of the road.
    int nodeX = tp.x + ((node.size * ts) >> 12);
    
    // Slot 1 marks car sprites. Skid marks are updated only while drawing the player's car, so
    // they are projected from the same road point in the same frame.
    if(node.buffer.slot == 1 && (Car) node == player) {
      if(player.spinOut || markerCount > 0) {
        updateMarkers(node.size);
      }
    }
    
    int si = 0;
    
    // The image for this distance band supplies the half-width used to center the node and the
    // height used for clipping. Cars measure a rival frame and trackside nodes a road image.
    if(node.buffer.slot == 1) {
      si = getFrameIndex(node.buffer.slot, nodeDist);
      
      Image imageBuffer;
      
      int ih = (imageBuffer = rivalFrames[si + (0)]).getHeight();
      int iw = imageBuffer.getWidth();
      node.buffer.offset = iw >> 1;
      node.buffer.height = ih;
    } else {
      si = getFrameIndex(node.buffer.slot, nodeDist);
      
      Image imageBuffer;
      
      int ih = (imageBuffer = roadImages[0][si]).getHeight();
      int iw = imageBuffer.getWidth();
      node.buffer.offset = iw >> 1;
      node.buffer.height = ih;
    }
    
    nodeX -= node.buffer.offset;
    
    int nodeVisibleY = 0;
    int nodeHeight = node.buffer.height;
    
    if((nodeVisibleY = tp.y - nodeHeight) < 0) {
      nodeVisibleY = 0;
    }
    
    // Other nodes are culled if their top is below row 111, if they are farther than the road
    // drawn at their top row (hidden behind a rise), or if they are entirely off the right edge.
    if(node != player) {
      if(nodeVisibleY > 111) {
        return;
      }
      
      if(tp.z >= track.rowDistance[nodeVisibleY] || tp.y < 0) {
        return;
      }
      
      if(nodeX >= 128) {
        return;
      }
    }
    
    int nodeClipY = 0;
    
    // Rows below screen row 112 are clipped off. For example, a base at tp.y 115 clips 115-112+1 =
    // 4 rows.
    if(tp.y >= 112) {
      nodeClipY = tp.y - 112 + 1;
    }
    
    if(node != player) {
      // Clipping grows further while the sprite's bottom row is farther than the road drawn on
      // that row, which hides the part behind the crest of a hill.
      while(tp.z > track.rowDistance[tp.y - nodeClipY] && nodeClipY < nodeHeight) {
        nodeClipY++;
      }
    }
    
    // A single clipped row is ignored, and the player's car is never clipped.
    if(nodeClipY == 1 || node == player) {
      nodeClipY = 0;
    }
    
    if(nodeClipY >= nodeHeight) {
      return;
    }
    
    if(node.buffer.slot == 1) {
      drawRacer(g, (Car) node, nodeX, 16 + tp.y, si, nodeClipY);
    } else {
      si = getFrameIndex(node.buffer.slot, nodeDist);
      
      int nodeDrawY = 16 + tp.y - nodeHeight;
      
      g.setClip(0, nodeDrawY, 128, nodeHeight - nodeClipY);
      g.drawImage(roadImages[node.buffer.distance][si], nodeX, nodeDrawY, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  // Selects a level-of-detail image index for the given distance
  public int getFrameIndex(int type, int distance) {
    // Returns the first band whose threshold exceeds the distance, or the last band if none does.
    // For example, with thresholds {1000, 4000}, a distance of 2500 gives 1, and 9000 also gives
    // 1.
    int[] speedList = PaletteTable.speedSteps[type];
    int imageIndex;
    
    for(imageIndex=0; imageIndex<speedList.length; imageIndex++) {
      if(distance < speedList[imageIndex]) {
        return imageIndex;
      }
    }
    
    return imageIndex - 1;
  }
  
  /**
   * The background image is drawn over the scene as the HUD frame, and the four readouts are drawn
   * on top of it.
   */
  public void drawScreen(Graphics g) {
    g.setClip(0, 0, 128, 128);
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    
    drawSpeed(g);
    drawRank(g);
    drawTimer(g);
    drawLap(g);
  }
  
  // This method draws the race position indicator
  public final void drawRank(Graphics g) {
    // rank runs from 1 to 4, so it indexes a digit image directly.
    g.drawImage(digitImages[rank], 44, 5, Graphics.TOP | Graphics.LEFT);
  }
  
  // Displays the lap timer
  public final void drawTimer(Graphics g) {
    // Shown as M:SS, using the three digits that updateLapTime() advances.
    g.drawImage(digitImages[minutes], 94, 5, Graphics.TOP | Graphics.LEFT);
    g.drawImage(digitImages[tensSeconds], 106, 5, Graphics.TOP | Graphics.LEFT);
    g.drawImage(digitImages[seconds], 115, 5, Graphics.TOP | Graphics.LEFT);
  }
  
  // Displays the player car's speed
  public final void drawSpeed(Graphics g) {
    int speed;
    
    if("8".equals("1    ")) {
      speed = (player.speed << 1) / 5;
    } else {
      speed = player.speed >> 2;
    }
    
    // Splits the speed into three digits. For 123: hi = 1, lo = 12 so lomid = 12 - 10 = 2, and mid
    // = 23 so literal = 23 - 20 = 3.
    int lo = speed / 10;
    int mid = speed % 100;
    int hi = speed / 100;
    int lomid = lo - hi * 10;
    int literal = mid - lomid * 10;
    
    g.drawImage(digitImages[hi], 60, 5, Graphics.TOP | Graphics.LEFT);
    g.drawImage(digitImages[lomid], 69, 5, Graphics.TOP | Graphics.LEFT);
    g.drawImage(digitImages[literal], 78, 5, Graphics.TOP | Graphics.LEFT);
  }
  
  public final void drawLap(Graphics g) {
    // lapCount starts at -1 and becomes 0 when the car first crosses the line, so the display
    // shows 0 until a lap has been completed.
    g.drawImage(digitImages[player.lapCount + 1], 4, 5, Graphics.TOP | Graphics.LEFT);
  }
  
  private void drawCountdown(Graphics g) {
    // While the player coasts from 240 down to 0, losing 6 per tick for 40 ticks, a message
    // blinks. It is hidden whenever bits 1 and 2 of messageTimer are both clear. It reads "Auto
    // Drive" below 18 and "Get Ready" from 18 to 23, and nothing is shown after that.
    if(player.speed != 0) {
      messageTimer++;
      
      if((messageTimer & 6) == 0) {
        return;
      }
      
      if(messageTimer < 18) {
        drawCenteredMessage(g, "Auto Drive", "Auto Drive");
        return;
      }
      
      if(messageTimer < 24) {
        drawCenteredMessage(g, "Get Ready", "Get Ready");
      }
      
      return;
    }
    
    drawLights(g);
    
    // The lights start after the coast, at countdown 64-40 = 24. Values 24, 16, 8 and 0 play
    // sounds 1, 2, 3 and 4.
    if(countdown % 8 == 0) {
      playSound(4 - (countdown / 8));
    }
    
    // At zero the race starts: the countdown goes to -1, the lap clock restarts, and the light
    // images are dropped because they are no longer drawn.
    if(countdown == 0) {
      countdown = -1;
      player.setBehaviour(2);
      lapStart = lastTime = System.currentTimeMillis();
      
      countdownImages = null;
      return;
    }
  }
  
  public void drawLights(Graphics g) {
    // Three lights spaced one and a half light widths apart, with the middle one centered on x =
    // 64.
    int lightSpacing = 3 * (countdownImages[0].getWidth() >> 1);
    int x = 64 - (countdownImages[0].getWidth() >> 1) - lightSpacing;
    // Light i shows image 1 while i < 3 - lit. For example, at countdown 16 lit is 2, so only
    // light 0 uses image 1. At countdown 0 all three use image 0.
    int lit = countdown / 8;
    
    for(int i=0; i<3; i++) {
      int imageIndex = (i < 3 - lit && countdown != 0) ? 1 : 0;
      g.drawImage(countdownImages[imageIndex], x + (lightSpacing * i), 42, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  public static final void drawCenteredMessage(Graphics g, String text, String measure) {
    // The box is sized from measure but shows text, and it is centered on screen point (64, 42).
    int w = labelFont.stringWidth(measure) + 8;
    int h = labelFont.getHeight() + 8;
    int y = 42 - (labelFont.getHeight() >> 1);
    
    g.setFont(labelFont);
    g.setColor(0);
    g.fillRoundRect((128 - w) >> 1, 42 - (h >> 1), w - 1, h - 1, 4, 4);
    g.setColor(0xFFFFFF);
    g.drawRoundRect((128 - w) >> 1, 42 - (h >> 1), w - 1, h - 1, 4, 4);
    g.drawString(text, 64, y, Graphics.TOP | Graphics.HCENTER);
  }
  
  /**
   * Repeats are routed through keyPressed(), so a held key keeps re-queuing its steering.
   */
  public void keyRepeated(int key) {
    keyPressed(key);
  }
  
  public void keyPressed(int key) {
    if(ticker == null || player == null) {
      return;
    }
    
    // The -7 key pauses even during the countdown, because it is checked before the countdown
    // guard.
    if(key == -7) {
      pause();
      return;
    }
    
    if(countdown >= 0) {
      return;
    }
    
    // Keys 6 and -4 queue steer direction 2, and keys 4 and -3 queue direction 1. The corner keys
    // add a behaviour: 9 and 7 give behaviour 3, as 8 and -2 do alone, and 3 and 1 give behaviour
    // 1, as 2, -1 and 5 do alone.
    switch(key) {
      case Canvas.KEY_NUM6:
      case -4:
        player.queueSteer(2);
        break;
      case Canvas.KEY_NUM9:
        player.queueSteer(2);
        player.setBehaviour(3);
        break;
      case Canvas.KEY_NUM3:
        player.queueSteer(2);
        player.setBehaviour(1);
        break;
      case Canvas.KEY_NUM4:
      case -3:
        player.queueSteer(1);
        break;
      case Canvas.KEY_NUM7:
        player.queueSteer(1);
        player.setBehaviour(3);
        break;
      case Canvas.KEY_NUM1:
        player.queueSteer(1);
        player.setBehaviour(1);
        break;
      case Canvas.KEY_NUM2:
      case -1:
      case Canvas.KEY_NUM5:
        player.setBehaviour(1);
        break;
      case Canvas.KEY_NUM8:
      case -2:
        player.setBehaviour(3);
        break;
    }
  }
  
  public void keyReleased(int key) {
    if(ticker == null || player == null) {
      return;
    }
    
    if(countdown >= 0) {
      return;
    }
    
    // Each release undoes what the matching press set: it cancels the same steer direction and
    // returns the behaviour to 2. Behaviour 2 is also what pause() and the end of the countdown
    // set.
    switch(key) {
      case Canvas.KEY_NUM6:
      case -4:
        player.cancelSteer(2);
        break;
      case Canvas.KEY_NUM4:
      case -3:
        player.cancelSteer(1);
        break;
      case Canvas.KEY_NUM2:
      case -1:
      case Canvas.KEY_NUM8:
      case -2:
      case Canvas.KEY_NUM5:
        player.setBehaviour(2);
        break;
      case Canvas.KEY_NUM9:
        player.cancelSteer(2);
        player.setBehaviour(2);
        break;
      case Canvas.KEY_NUM3:
        player.cancelSteer(2);
        player.setBehaviour(2);
        break;
      case Canvas.KEY_NUM7:
        player.cancelSteer(1);
        player.setBehaviour(2);
        break;
      case Canvas.KEY_NUM1:
        player.cancelSteer(1);
        player.setBehaviour(2);
        break;
    }
  }
  
  /**
   * Called once per ticker period. The player and ticker checks make a tick that arrives after
   * release() or stopTimer() do nothing but repaint.
   */
  public void run() {
    try {
      if(player == null) {
        return;
      }
      
      if(ticker == null) {
        return;
      }
      
      flashLights();
      
      // During the countdown the player is held in lane 2 at the start heading while its speed
      // falls by 6 per tick, never below 0.
      if(countdown > 0) {
        countdown--;
        
        player.setLane((byte) 2);
        player.heading = track.road.startState;
        player.speed -= 6;
        player.speed = player.speed < 0 ? 0 : player.speed;
      } else {
        updateLapTime();
        
        updateRace();
      }
      
      // The track, frame counter and collisions stop advancing once the race is finished. The
      // repaint below still runs, even after a swallowed Throwable.
      if(finished == false) {
        track.step();
        Car.frameCounter++;
        collideRacers();
      }
    } catch(Throwable e) {}
    
    repaint(0, 0, 128, 128);
    serviceRepaints();
  }
  
  // This method updates the current laptime display
  private void updateLapTime() {
    now = System.currentTimeMillis();
    
    if(countdown >= 0) {
      lapStart = now;
      return;
    }
    
    // Only one second is counted per call. Advancing lapStart by 1000 rather than resetting it
    // carries the remainder forward, so a slow tick is caught up over later calls.
    if((now - lapStart) > 1000) {
      lapStart += 1000;
      
      // When the display reaches 9:59 it is set to 9, 9, 9. Because tensSeconds is then 9, every
      // later call returns before counting.
      if(seconds == 9 && tensSeconds != 9) {
        seconds = 0;
        
        if(tensSeconds == 5) {
          tensSeconds = 0;
          
          if(minutes == 9) {
            minutes = 9;
            tensSeconds = 9;
            seconds = 9;
            return;
          }
          
          minutes++;
          return;
        }
        
        tensSeconds++;
        return;
      }
      
      if(tensSeconds == 9) {
        return;
      }
      
      seconds++;
    }
  }
  
  // Advances the player car, counts laps and updates the race position
  protected void updateRace() {
    if(player == null) {
      return;
    }
    
    player.update(false);
    
    // Crossing track.length wraps the position and counts a lap. The first crossing only brings
    // lapCount from -1 to 0, so no time is recorded for it.
    if(player.position > track.length) {
      player.position -= track.length;
      player.lapCount++;
      
      long laptime = (System.currentTimeMillis() - lapStart);
      // Since lapStart trails the shown seconds by less than a second, this is the displayed time
      // plus the fraction. For example, 1:23 with lapStart 400 ms ago gives 60000 + 20000 + 3000 +
      // 400 = 83400.
      long total = (minutes * 60000L) + (tensSeconds * 10000L) + (seconds * 1000L) + laptime;
      
      if(player.lapCount > 0) {
        if(bestTime > total) {
          bestTime = total;
        }
        
        minutes = tensSeconds = seconds = 0;
      }
      
      // lapCount reaches 3 after three full laps, and that ends the race.
      if(player.lapCount > 2) {
        finishRace();
        return;
      }
    }
    
    Car current;
    int i;
    
    // The rank starts at 1 and goes up by one for each rival whose tickRacing() reports it ahead
    // of the player.
    for(i=0, rank=1; i<racers.length; i++) {
      if((current = (Car)racers[i]) == player) {
        continue;
      }
      
      if(current.tickRacing(player) < 0) {
        rank++;
      }
    }
    
    if(rank != lastRank) {
      long now = System.currentTimeMillis();
      
      // A rise in position plays a sound only if the previous rank change was more than a second
      // ago. Any change restarts that second.
      if(rank < lastRank) {
        if((now - lastRankChange) > 1000) {
          playSound(0);
        }
      }
      
      lastRank = rank;
      lastRankChange = now;
    }
    
    sortRacers();
  }
  
  // Sort all racers by their position on the current track
  public synchronized void sortRacers() {
    // Repeated adjacent swaps sort racers into descending position. The player counts 250 units
    // further ahead, so a rival at 5100 sorts behind a player at 4900 (5150). Resume() shares this
    // lock.
    int swaps;
    
    do {
      swaps = 0;
      
      for(int i=0; i<racers.length - 1; i++) {
        RingNode c1 = racers[i];
        RingNode c2 = racers[i + 1];
        
        int pos1 = c1.position;
        int pos2 = c2.position;
        
        if(c1 == player) {
          pos1 += 250;
        } else if(c2 == player) {
          pos2 += 250;
        }
        
        if(pos2 <= pos1) {
          continue;
        }
        
        racers[i] = c2;
        racers[i + 1] = c1;
        swaps++;
      }
    } while(swaps != 0);
  }
  
  /**
   * No collisions are checked while the countdown is above 0.
   */
  public void collideRacers() {
    if(track == null) {
      ;
    } else {
      if(countdown > 0) {
        return;
      }
      
      boolean playerRacing = false;
      
      for(int i=0; i<racers.length; i++) {
        Car car1 = (Car) racers[i];
        
        for(int j=i+1; j<racers.length; j++) {
          int difX;
          int deltaZ;
          Car car2 = (Car) racers[j];
          
          // Pairs count as touching when car2 is between 1 and 499 units ahead of car1 and their
          // lateral offsets differ by less than 50.
          if((deltaZ = car1.distanceTo(car2, track.length)) > 0 && deltaZ < 500
              && (difX = car1.size - car2.size) < 50 && difX > -50) {
            int angleOfCollision = Physics.angleOf(difX << 2, deltaZ);
            
            // Angles over 90 are folded back toward 0. For example, 350 becomes |350-360| = 10.
            if(angleOfCollision > 90) {
              int correction = angleOfCollision - 360;
              angleOfCollision = correction > 0 ? correction : -correction;
            }
            
            int carVector = difX > 0 ? angleOfCollision : -angleOfCollision;
            
            // Within 30 degrees of straight on, car1 hands speed to car2 in proportion to its own
            // speed and the sine term. Between 30 and 60 degrees the cars also steer toward each
            // other's side. Beyond 60 degrees they only steer, in the opposite directions.
            if(carVector > -30 && carVector < 30) {
              int sv = 90 - (carVector > 0 ? carVector : -carVector);
              
              int shove = (car1.speed / 10) * track.road.sinOf(sv);
              shove >>= 15;
              car2.speed += shove;
              car1.speed -= shove;
            } else if(carVector >= -60 && carVector <= 60) {
              int sv = 90 - (carVector > 0 ? carVector : -carVector);
              int shove = (car1.speed / 10) * track.road.sinOf(sv);
              shove >>= 15;
              car2.speed += shove;
              car1.speed -= shove;
              
              if(difX < 0) {
                car1.steerLeft = true;
                car2.steerRight = true;
              } else {
                car1.steerRight = true;
                car2.steerLeft = true;
              }
            } else {
              if(difX < 0) {
                car1.steerRight = true;
                car2.steerLeft = true;
              } else {
                car1.steerLeft = true;
                car2.steerRight = true;
              }
            }
            
            if(car1 == player || car2 == player) {
              playerRacing = true;
            }
          }
        }
      }
      
      // The device vibrates once per tick if any colliding pair included the player.
      if(playerRacing) {
        vibrate(100, 100);
      }
    }
  }
  
  private void finishRace() {
    // The ticker stops first so no tick runs against the player and track that release() discards.
    stopTimer();
    release();
    
    boolean record = midlet.recordTime(bestTime, level);
    int stars = 0;
    
    // Only a win reads the star bits. Bits 1 and 2 select the win sound and the two flags passed
    // to the results screen, and the finish image is sent only for first place.
    if(rank == 1) {
      stars = midlet.getStars(level);
      
      if((stars & 3) != 0) {
        playSound(7);
      } else {
        playSound(6);
      }
    } else {
      playSound(5);
    }
    
    midlet.showResults(rank, bestTime, record, (stars & 2) != 0, (stars & 1) != 0, rank == 1 ? finishImage : null);
    finished = true;
  }
  
  public void onShow() {}
  public void onHide() {}
  
  public void loadGame() {
    // Must run before loadTrack() and setupRacers(), because both read the renderer's length, rows
    // and road width.
    byte[] roadSource = readResource("/res/l");
    
    player = new Car(null, 0, this);
    track = GameCanvasBase.createRenderer(player, level, roadSource);
    
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();

    // Levels below 5 use their layout forwards. Levels 5 and up reuse layout level-5 in reverse.
    loadTrack(level, roadSource, level < 5);
    
    Car.initTrack(track);
    
    stage = 3;
    countdown = 5;
    messageTimer = 2;
    
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();
    
    setupRacers();
    player.setCarClass(carIndex, true);
    
    int i;
    
    for(i=0; i<racers.length; i++) {
      Car car;
      
      if((car = (Car) racers[i]) != player) {
        car.setCarClass(carIndex, false);
      }
    }
    
    // This is the third of loadGame()'s three progress steps, which together with loadImages()'s
    // 36 make the 39 that drawLoading() divides by.
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();
    
    finished = false;
    markerCount = 0;
    // Six slots match the maximum count that updateMarkers() can reach.
    markerPos = new int[6];
    markerOffset = new int[6];
    markerX = new int[6];
    markerY = new int[6];
  }
  
  // Loads the trackside objects of the given level from the track data
  public void loadTrack(int levelIndex, byte[] file, boolean forward) {
    try {
      if(!forward) {
        levelIndex -= 5;
      }
      
      int trackDataOffset = -1;
      
      // Each layout starts at a fixed offset in the track data. The first byte there plus 128
      // gives the record bytes that follow.
      switch(levelIndex) {
        case 0: trackDataOffset = 610; break;
        case 1: trackDataOffset = 1416; break;
        case 2: trackDataOffset = 2229; break;
        case 3: trackDataOffset = 3017; break;
        case 4: trackDataOffset = 3857; break;
      }
      
      carSprites = new RoadPoint[2];
      carSprites[0] = new RoadPoint(0);
      carSprites[0].setState(0, 20, 20);
      carSprites[1] = new RoadPoint(0);
      carSprites[1].setState(1, 20, 20);
      
      DataInputStream segmentStream = new DataInputStream(new ByteArrayInputStream(file, trackDataOffset++, 1));
      // For example, a size byte of -28 gives 100 bytes. Shifting right by 2 below turns that into
      // 25 four-byte records of row, column, an unused byte and type.
      int segmentSize = segmentStream.readByte();
      segmentSize += 128;
      segmentStream.close();
      segmentStream = new DataInputStream(new ByteArrayInputStream(file, trackDataOffset, segmentSize));
      
      segmentSize >>= 2;
      nodeHead = null;
      
      for(int i=0; i<segmentSize; i++) {
        int row = segmentStream.readByte();
        int column = segmentStream.readByte();
        segmentStream.readByte();
        byte type = segmentStream.readByte();
        
        // Reverse layouts mirror each record: the row becomes rowCount-row-2 and the column
        // becomes 10-column.
        if(!forward) {
          row = track.rowCount - row - 2;
          column = 10 - column;
        }
        
        // Forward layouts keep types 0 and 2, and reverse layouts keep types 1 and 3.
        if(type == 3 || type == 1 ? forward : !forward) {
          continue;
        }
        
        // Types 0 and 1 give side 0 (placed at +x), types 2 and 3 give side 1 (placed at -x).
        int side = type / 2;
        // The row is the whole part and the column tenths of a row, in units of 4096. For example,
        // row 3 column 5 gives 12288 + 2048 = 14336.
        int position = (row << 12) + (((column << 12) / 10));
        // Nodes sit 100 units beyond half the road width, on the side given by side.
        int x = (track.roadWidth >> 1) + 100;
        
        RingNode newNode = new RingNode(carSprites[side], side == 0 ? x : -x, position);
        
        if(nodeHead == null) {
          nodeHead = newNode;
        } else {
          nodeHead.insert(newNode, forward == false);
        }
      }
      
      // Reverse insertion leaves the head one node off, so the head moves to the next node before
      // both view cursors start from it.
      if(!forward) {
        nodeHead = nodeHead.next;
      }
      
      nearNode = farNode = nodeHead;
    } catch(Throwable e) {}
  }
  
  public void release() {
    // Setting finished stops run() from stepping the track, and clearing player makes every later
    // tick return early.
    finished = true;
    player = null;
    
    if(track != null) {
      track.release();
      track = null;
      Car.track = null;
    }
    
    System.gc();
  }
  
  // This method loads the images which will be used for the current race
  public final void loadImages(boolean moving) {
    PackedResourceReader imageReader = new PackedResourceReader("/res/d");
    PackedResourceReader paletteReader = new PackedResourceReader("/res/g");
    
    byte[] paletteA = null;
    byte[] paletteB = null;
    byte[] buffer = null;
    
    playerFrames = new Image[12];
    rivalFrames = new Image[8];
    
    // The car class picks the palettes. Class 0 reads the next palette chunk for the rivals, and
    // class 1 reads chunk 1. Any other class reads chunk 3 for the rivals and chunk 2 for the
    // player, because its images need recoloring.
    if(carIndex == 0) {
      paletteA = paletteReader.readChunk();
    } else if(carIndex == 1) {
      paletteA = paletteReader.readChunkAt(1);
    } else {
      paletteA = paletteReader.readChunkAt(3);
      paletteB = paletteReader.readChunkAt(2);
    }
    
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();
    
    if(carIndex != 1) {
      buffer = imageReader.readChunkAt(0);
      imageReader.seek(2);
    } else {
      buffer = imageReader.readChunkAt(1);
      imageReader.seek(13);
    }
    
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();
    
    if(paletteB != null) {
      applyPalette(buffer, paletteB, 0);
    }
    
    // The first image chunk becomes frame 11. The seek then moves to the chunks that fill frames 0
    // to 10.
    playerFrames[11] = Image.createImage(buffer, 0, buffer.length);
    
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();
    
    for(int i=0; i<11; i++) {
      buffer = imageReader.readChunk();
      
      if(paletteB != null) {
        applyPalette(buffer, paletteB, 0);
      }
      
      // applyPalette() edits buffer in place, so the player frame must be created before paletteA
      // recolors the same bytes for the rival frame.
      playerFrames[i] = Image.createImage(buffer, 0, buffer.length);
      
      loadStep++;
      repaint(0, 0, 128, 128);
      serviceRepaints();
      
      if(i < 8) {
        if(paletteA != null) {
          applyPalette(buffer, paletteA, 0);
        }
        
        rivalFrames[i] = Image.createImage(buffer, 0, buffer.length);
        loadStep++;
        repaint(0, 0, 128, 128);
        serviceRepaints();
      }
    }
    
    System.gc();
    
    imageReader = new PackedResourceReader("/res/e");
    buffer = imageReader.readChunk();
    
    if(markerImage == null) {
      markerImage = Image.createImage(buffer, 0, buffer.length);
    }
    
    buffer = imageReader.readChunk();
    
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();
    
    if(digitImages == null) {
      // The digit sheet holds ten glyphs stacked vertically. Each glyph is copied by drawing the
      // sheet shifted up by i glyph heights into a one-glyph image.
      Image digitSheet = Image.createImage(buffer, 0, buffer.length);
      digitImages = new Image[10];
      
      int dw = digitSheet.getWidth();
      int dh = digitSheet.getHeight() / 10;
      
      for(int i=0; i<10; i++) {
        loadStep++;
        repaint(0, 0, 128, 128);
        serviceRepaints();
        
        digitImages[i] = Image.createImage(dw, dh);
        digitImages[i].getGraphics().drawImage(digitSheet, 0, -i * dh, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      // Images kept from an earlier load are not rebuilt, but their progress steps are still
      // counted so the bar reaches 39.
      loadStep += 10;
      repaint(0, 0, 128, 128);
      serviceRepaints();
    }
    
    if(background == null) {
      buffer = imageReader.readChunk();
      background = Image.createImage(buffer, 0, buffer.length);
    } else {
      // Skipping the chunk keeps the reader aligned with the countdown light chunks that follow.
      imageReader.skipChunk();
    }
    
    loadStep++;
    repaint(0, 0, 128, 128);
    serviceRepaints();
    
    if(countdownImages == null) {
      buffer = imageReader.readChunk();
      countdownImages = new Image[2];
      
      countdownImages[0] = Image.createImage(buffer, 0, buffer.length);
      buffer = imageReader.readChunk();
      countdownImages[1] = Image.createImage(buffer, 0, buffer.length);
    }
    
    if(roadImages == null) {
      // Two variants, each with one image per distance band of type 0.
      roadImages = new Image[2][PaletteTable.speedSteps[0].length];
      
      imageReader = new PackedResourceReader("/res/k");
      
      for(int i=0; i<2; i++) {
        for(int j=0; j<PaletteTable.speedSteps[0].length; j++) {
          buffer = imageReader.readChunk();
          roadImages[i][j] = Image.createImage(buffer, 0, buffer.length);
        }
        
        loadStep++;
        repaint(0, 0, 128, 128);
        serviceRepaints();
      }
    } else {
      loadStep += 2;
      repaint(0, 0, 128, 128);
      serviceRepaints();
    }
  }
  
  public void releaseImages() {
    // Dropping these references lets the collector reclaim the images. loadImages() rebuilds the
    // ones it finds null.
    playerFrames = null;
    rivalFrames = null;
    digitImages = null;
    roadImages = null;
    background = null;
    countdownImages = null;
    markerImage = null;
    trailImages = null;
    signImages = null;
    ghostImages = null;
    lightImages = null;
    flagImages = null;
    
    System.gc();
  }
  
  // Utility routines
  public static final byte[] readResource(String path) {
    InputStream resourceStream = null;
    byte[] buffer = null;
    
    try {
      resourceStream = path.getClass().getResourceAsStream(path);
      // Resources start with a two-byte big-endian length and one further byte that is read and
      // discarded.
      buffer = new byte[(resourceStream.read() << 8) + resourceStream.read()];
      
      resourceStream.read();
      int total = 0;
      
      // read() may return fewer bytes than asked, so the loop repeats until the buffer is full or
      // the stream ends.
      while(total < buffer.length) {
        int count = resourceStream.read(buffer, total, buffer.length - total);
        
        if(count < 0) {
          break;
        }
        
        total += count;
      }
      resourceStream.close();
    } catch(Exception e) {}
    
    return buffer;
  }
  
  // Overwrites the PLTE chunk data (and CRC) of a PNG image in place with the given palette
  public static final byte[] applyPalette(byte[] srcImage, byte[] palette, int offset) {
    int chunkCount = 0;
    int chunkSize;
    
    // PNG chunks start after the 8-byte signature. Each chunk takes its data length plus 12 bytes
    // for the length, type and CRC fields.
    for(int chunkOffset = 8; chunkOffset < 1860 || chunkCount > 20; chunkOffset += chunkSize + 12) {
      chunkSize = bytesToInt(copyRange(srcImage, chunkOffset, 4));
      
      if(new String(copyRange(srcImage, chunkOffset + 4, 4)).equals("PLTE")) {
        // Overwrites the chunk's data and its 4-byte CRC, so palette must hold at least
        // chunkSize+4 bytes after offset. The modified source array is returned.
        return copyInto(srcImage, copyRange(palette, offset, palette.length), chunkOffset + 8, chunkSize + 4);
      }
    }
    
    return null;
  }
  
  public static final byte[] copyRange(byte[] src, int offset, int len) {
    byte[] dest = new byte[len];
    
    System.arraycopy(src, offset, dest, 0, len);
    
    return dest;
  }
  
  public static final byte[] copyInto(byte[] dest, byte[] src, int destOffset, int len) {
    System.arraycopy(src, 0, dest, destOffset, len);
    
    return dest;
  }
  
  // Reads a big-endian 32-bit integer from the first four bytes
  public static final int bytesToInt(byte[] src) {
    // Bytes are widened to 0 to 255 before shifting. For example, 0, 0, 1, 0x2C gives 256 + 44 =
    // 300. src needs at least four bytes.
    int[] unsigned = new int[src.length];
    
    for(int i=0; i<src.length; i++) {
      if(src[i] < 0) {
        unsigned[i] = 256 + src[i];
      } else {
        unsigned[i] = src[i];
      }
    }
    
    int val = (unsigned[0] << 24) + (unsigned[1] << 16) + (unsigned[2] << 8) + unsigned[3];
    System.gc();
    return val;
  }
}
