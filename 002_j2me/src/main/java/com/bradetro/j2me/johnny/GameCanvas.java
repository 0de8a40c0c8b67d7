/*
 * Runs a three-mode shooting gallery on a 128-pixel Nokia full-screen canvas, where number keys 1
 * to 9 fire at a 3x3 grid of targets. A repeating timer calls run, which steps a state machine:
 * load the level (6), scroll the briefing text (7), play (5), and show results (8). Level tables
 * are read once per mode from resource files, and loadLevel takes its timing, goal and weighted
 * sprite list from the active table. paint, key handlers and commandAction share the state field
 * and the dirty flags, so a frame redraws only the HUD, background or targets that changed.
 * Commands are kept in a Vector and drawn as text, and the soft keys trigger them.
 */
package com.bradetro.j2me.johnny;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.sprite.SpriteSheet;
import com.bradetro.j2me.timer.RepeatTask;

public class GameCanvas extends FullCanvas implements CommandListener, Runnable {

   Random random = new Random();
   SpriteSheet fontSprite;
   int glyphHeight;
   /**
    * Active mode's table of shorts: slot 0 holds the level count, then one block per level (see
    * loadLevel for the layout).
    */
   short[] levelData = null;
   short[][] levelsData = null;
   int levelOffset;
   int spritesOffset;
   int spriteCount;
   int totalWeight;
   SpriteSheet[] sprites;
   private KujuMidlet midlet;
   private CommandListener commandListener;
   /**
    * The second argument is the MIDP command type (7 EXIT, 4 OK, 1 SCREEN); paint and
    * handleKeyCode pick commands by testing for type 7.
    */
   private Command exitCommand = new Command("Exit", 7, 5);
   private Command playCommand = new Command("Play", 4, 2);
   private Command pauseCommand = new Command("Pause", 7, 2);
   private Command okCommand = new Command("OK", 4, 2);
   private Command retryCommand = new Command("Retry", 1, 3);
   private Command restartCommand = new Command("Restart", 1, 3);
   private Command blankCommand = new Command("", 4, 1);
   private Vector commands;
   private boolean needsReset;
   boolean repaintNeeded;
   boolean hudDirty;
   boolean backgroundDirty;
   boolean firstFrame;
   /**
    * One Target per grid slot; slot = row * 3 + column, and key '1' + slot fires at it.
    */
   private Target[] targets;
   int levelCount;
   int score;
   /**
    * Seven decimal digits of the score, most significant first, drawn by the HUD; addScore keeps
    * them in step with score.
    */
   int[] digits;
   int targetCount;
   /**
    * State codes used here: 4 after construction, 6 load level on the next tick, 7 briefing, 5
    * playing, 8 results, 3 after Exit.
    */
   int state;
   int level;
   int retriesLeft;
   /**
    * Selects the level table (0, 1 or 2); mode 2 has its own rules in run, handleKeyCode, addScore
    * and isLevelWon.
    */
   int mode;
   /**
    * In mode 2, marks that the first target of the level has been spawned; loadLevel clears it.
    */
   boolean allHit;
   private long nextSpawnTime;
   private RepeatTask timer;
   Image backgroundImage;
   Image hudImage;
   Image iconImage;
   Image coverImage;
   Image hitImage;
   /**
    * Frames left to draw the hit flash image; onMiss sets it to 3 and run counts it down.
    */
   int hitFlashTicks;
   /**
    * Ticks left before modes 0 and 1 may spawn; resetCounters sets it to 20 and run decrements it
    * each tick.
    */
   int spawnCooldown;
   Image spareImage;
   Image unusedImage;
   int unusedCounter;
   int unusedFlag;
   int secondsLeft;
   long deadline;
   int bonusHits;
   int hitCount;
   /**
    * Counts spawned non-stationary targets; the results screen shows it as the denominator of
    * "Hits".
    */
   int missCount;
   int correctShots;
   int totalShots;
   int targetGoal;
   int timeLimit;
   long roundDelay;
   int unusedTally;
   int maxSpawnInterval;
   int lives;
   int missesLeft;
   int hitsToLose;
   int unusedLimit;
   /**
    * True while '#' is held: shots and misses are ignored and the cover image is drawn over the
    * grid.
    */
   boolean hiding;
   Runtime runtime;
   Font font;
   /**
    * Counts briefing ticks; paintPlaying scrolls the text up 2 pixels per tick.
    */
   int frameCounter;
   /**
    * Three wrapped text blocks, indexed 0 title, 1 mission, 2 hint; each block is an array of char
    * lines ending at the first null.
    */
   char[][][] textLines;
   String titleText;
   String missionText;
   String hintText;
   boolean textReady = false;
   long unusedStamp = 0L;
   String unusedText = null;
   /**
    * Counts run calls so the backlight is refreshed on one tick in every 128.
    */
   int tickCounter;
   String unusedLabel;
   long lastTick = 0L;


   public GameCanvas(KujuMidlet midlet) {
      this.midlet = midlet;
      this.runtime = Runtime.getRuntime();
      // Starts in state 4, which run and paint do not handle, so nothing happens until resetGame
      // moves the game to state 6.
      this.state = 4;
      this.commands = new Vector(3, 1);
      this.targets = new Target[9];

      int i;
      for(i = 0; i < 9; ++i) {
         this.targets[i] = new Target(i);
      }

      this.textLines = new char[3][][];
      System.gc();
      // Must run before setMode below, which indexes levelsData.
      this.loadLevelData();
      String prefix = "";
      String path = "";

      try {
         this.fontSprite = new SpriteSheet(Image.createImage("/res/font.png"), 1, 11, false);
         // glyphHeight is taken from the font sheet's frameWidth.
         this.glyphHeight = this.fontSprite.frameWidth;

         for(i = 0; i < 3; ++i) {
            // Builds "/res/bullet1.png" to "/res/bullet3.png" for the shared Target.flashFrames.
            path = (new StringBuffer()).append(prefix).append("/res/bullet").append(i + 1).append(".png").toString();
            Target.flashFrames[i] = Image.createImage(path);
         }
      } catch (Exception e) {
         ;
      }

      // Seven entries, one per score digit, matching the divisor 1000000 in addScore.
      this.digits = new int[7];
      this.setMode(0);
   }

   void logTimed(String text, long time) {
   }

   void setMode(int mode) {
      this.mode = mode;
      // Throws if loadLevelData has not filled levelsData or mode is outside 0 to 2.
      this.levelData = this.levelsData[this.mode];
   }

   /**
    * Prepares a new round: dirty flags force a full repaint, the clock starts one second ahead
    * with secondsLeft = timeLimit, and shot tallies clear. timeLimit comes from the last
    * loadLevel, so the caller must load the level first.
    */
   private void resetCounters() {
      this.needsReset = false;
      this.repaintNeeded = true;
      this.hudDirty = true;
      this.backgroundDirty = true;
      this.firstFrame = true;
      this.deadline = System.currentTimeMillis() + 1000L;
      this.secondsLeft = this.timeLimit;
      this.hitCount = 0;
      this.missCount = 0;
      this.correctShots = 0;
      this.totalShots = 0;
      this.hitFlashTicks = 0;
      this.spawnCooldown = 20;
      this.hiding = false;
   }

   /**
    * Starts a run at the given level and puts the game in state 6, so the next tick loads it.
    * Retries refill to 3 only when starting at level 1, so a retry keeps the already decremented
    * count.
    */
   void resetGame(int level) {
      this.level = level;
      this.score = 0;
      if(level == 1) {
         this.retriesLeft = 3;
      }

      for(int i = 0; i < 7; ++i) {
         this.digits[i] = 0;
      }

      this.lives = 3;
      this.missesLeft = 4;
      this.bonusHits = 0;
      this.clearText();
      this.resetCounters();
      this.state = 6;
   }

   /**
    * Parses one level block from levelData, loads its background, HUD and sprite images, passes
    * the block to every target, and formats the briefing texts. Each block is a 16-short header
    * followed by spriteCount records of 35 shorts. Header: spriteCount, backgroundId, targetGoal,
    * timeLimit, maxSpawnInterval, hitsToLose, roundDelay in seconds, then 9 more shorts. In a
    * record, offset 7 is the sprite id, 8 its spawn weight, 9 its size and grid row, and 10 its
    * column mask.
    */
   private void loadLevel(int levelNumber) {
      int index = 0;
      this.clearText();
      System.gc();
      this.levelCount = this.levelData[index];
      ++index;

      // skip the data blocks of the preceding levels
      for(int skipped = 1; skipped < levelNumber; ++skipped) {
         this.spriteCount = this.levelData[index + 0];
         // Example: to reach level 3 when levels 1 and 2 hold 2 and 3 sprites, index goes 1, then
         // 1+16+70 = 87, then 87+16+105 = 208.
         index += 16 + this.spriteCount * 35;
      }

      this.levelOffset = index;
      this.allHit = false;
      this.spriteCount = this.levelData[index];
      ++index;
      short backgroundId = this.levelData[index];
      ++index;
      this.targetCount = 9;
      this.targetGoal = this.levelData[index];
      ++index;
      this.timeLimit = this.levelData[index];
      ++index;
      this.maxSpawnInterval = this.levelData[index];
      ++index;
      this.hitsToLose = this.levelData[index];
      ++index;
      this.roundDelay = (long)this.levelData[index];
      ++index;
      // Turns seconds into milliseconds; run uses it as the briefing time before play starts by
      // itself.
      this.roundDelay *= 1000L;
      // Sprite records start after the 7 header values read above and 9 more header shorts.
      this.spritesOffset = this.levelOffset + 7 + 9;
      this.totalWeight = 0;

      for(int i = 0; i < this.spriteCount; ++i) {
         // Sums the weights so spawnTarget can roll a value in 0 to totalWeight - 1.
         this.totalWeight += this.levelData[this.spritesOffset + i * 35 + 8];
      }

      try {
         String path = null;
         if(this.sprites != null) {
            // Drops the old sheets and images and collects garbage before new images are created,
            // so both sets never have to fit in memory together.
            for(int i = this.sprites.length - 1; i >= 0; --i) {
               this.sprites[i] = null;
            }
         }

         this.sprites = null;
         this.sprites = new SpriteSheet[this.spriteCount];
         System.gc();
         path = (new StringBuffer()).append("/res/bg").append(backgroundId).append(".png").toString();
         this.backgroundImage = null;
         this.hudImage = null;
         this.iconImage = null;
         this.coverImage = null;
         this.hitImage = null;
         this.spareImage = null;
         System.gc();
         this.backgroundImage = Image.createImage(path);
         this.hudImage = Image.createImage("/res/hud.png");
         String iconPath;
         // Mode 0 shows life icons in the HUD; the other modes show target icons.
         if(this.mode == 0) {
            iconPath = "/res/icons/life.png";
         } else {
            iconPath = "/res/icons/target.png";
         }

         this.iconImage = Image.createImage(iconPath);
         this.coverImage = Image.createImage("/res/icons/cover.png");
         this.hitImage = Image.createImage("/res/hit.png");

         for(int i = 0; i < this.spriteCount; ++i) {
            short spriteId = this.levelData[this.spritesOffset + i * 35 + 7];
            short spriteSize = this.levelData[this.spritesOffset + i * 35 + 9];
            System.gc();
            // The size field picks small, medium or big art; spawnTarget reads the same field as
            // the grid row.
            switch(spriteSize) {
            case 0:
               path = (new StringBuffer()).append("/res/sprite").append(spriteId).append("small.png").toString();
               break;
            case 1:
               path = (new StringBuffer()).append("/res/sprite").append(spriteId).append("med.png").toString();
               break;
            default:
               path = (new StringBuffer()).append("/res/sprite").append(spriteId).append("big.png").toString();
            }

            Image sheetImage = Image.createImage(path);
            this.sprites[i] = new SpriteSheet(sheetImage, 1, 5, true);
         }
      } catch (Exception e) {
         ;
      }

      for(int i = 0; i < 9; ++i) {
         this.targets[i].setLevel(this.levelData, this.levelOffset, this.backgroundImage);
      }

      // Set after loading, so run and finishRound see the level that was loaded.
      this.level = levelNumber;
      String[] args = new String[1];
      args[0] = (new StringBuffer()).append("").append(this.level).toString();
      this.frameCounter = 0;
      switch(this.mode) {
      case 0:
         this.titleText = KujuMidlet.format("LEVEL {0}", args);
         switch(this.level) {
         case 1:
            this.missionText = "Penny Peril - your mission is as follows. Infiltrate the secret offices by way of the car park. You need to stun at least {0} enemy agents to progress.";
            this.hintText = "Avoid hitting the innocents.";
            break;
         case 2:
            this.missionText = "Deep inside the laboratory, you have to neutralise {0} opposition forces to obtain dangerous blueprints.";
            this.hintText = "Some of the scientists are double agents on our side, so be wary of hitting them!";
            break;
         case 3:
            this.missionText = "You\'ve been invited to attend a boardroom meeting. It\'s rumoured there will be an enemy ambush, and as the only armed agent, it\'s up to you to keep order.";
            this.hintText = "Don\'t stun Deidre, the tea lady!";
            break;
         case 4:
            this.missionText = "Location: Cocktail Party. Wear your smartest dress, Penny! British intelligence reveals that enemy agents are planning to take the guests hostage.";
            this.hintText = "Keep a low profile and to avoid an international incident, don\'t aim at any hostages!";
            break;
         case 5:
            this.missionText = "You\'ve reached the opposition warehouse. Be ruthless, Penny - the enemy must not be allowed to use the secret technology they stole! ";
            this.hintText = "If you successfully pass this mission, you\'ll be hailed a British hero!";
            break;
         case 6:
            this.missionText = " ";
            this.hintText = " ";
            break;
         case 7:
            this.missionText = " ";
            this.hintText = " ";
            break;
         default:
            this.missionText = " ";
            this.hintText = " ";
         }
         break;
      case 1:
         this.titleText = KujuMidlet.format("LEVEL {0}", args);
         switch(this.level) {
         case 1:
            this.missionText = "Shoot as many targets as you can within the time limit.";
            this.hintText = " ";
            break;
         case 2:
            this.missionText = "Location: Car Park. Mission: Fire at any hostiles. Avoid hitting the good guys. Your accuracy is being rated!";
            this.hintText = " ";
            break;
         case 3:
            this.missionText = "Location: Warehouse. Mission: Take out as many enemies as possible within the time limit.";
            this.hintText = " ";
            break;
         default:
            this.missionText = " ";
            this.hintText = " ";
         }
         break;
      case 2:
         this.titleText = "Agent Peril, the following is a test of all your shooting skills and reaction times.";
         this.missionText = "Shoot each target as it appears. Don\'t miss or let the targets disappear.";
         this.hintText = "When you shoot a target, a new one will appear. Good luck, Penny!";
      }

      // Every mission and hint text is then formatted with the level's goal, so "{0}" becomes
      // targetGoal (for example "at least 12 enemy agents").
      args[0] = (new StringBuffer()).append("").append(this.targetGoal).toString();
      this.missionText = KujuMidlet.format(this.missionText, args);
      this.hintText = KujuMidlet.format(this.hintText, args);
   }

   void clearText() {
      this.textReady = false;
      this.titleText = null;
      this.missionText = null;
      this.hintText = null;
   }

   public void setCommandListener(CommandListener listener) {
      this.commandListener = listener;
   }

   /**
    * One timer tick. It steps the state machine and, while playing, advances the clock, updates
    * and spawns targets, and repaints only when something changed. Any exception ends the tick
    * silently.
    */
   public void run() {
      try {
         if((this.tickCounter++ & 127) == 0) {
            // Keeps the backlight on at level 100; tickCounter & 127 is zero once every 128 ticks.
            DeviceControl.setLights(0, 100);
         }

         if(this.state == 6) {
            this.loadLevel(this.level);
            // The briefing stays up until roundDelay has passed or Play is chosen.
            this.deadline = System.currentTimeMillis() + this.roundDelay;
            this.wrapText(this.titleText, 0);
            this.wrapText(this.missionText, 1);
            this.wrapText(this.hintText, 2);
            this.textReady = true;
            this.state = 7;
            this.clearCommands();
            this.addCommand(this.playCommand);
            this.addCommand(this.exitCommand);
            this.repaint();
         } else if(this.state == 7) {
            if(System.currentTimeMillis() > this.deadline) {
               this.beginPlaying();
            }

            ++this.frameCounter;
            this.repaint();
         } else {
            long now;
            if(this.state == 8) {
               // When run is called in the results state after the deadline, the same level is
               // loaded again on the next tick.
               if(System.currentTimeMillis() > this.deadline) {
                  this.clearText();
                  this.resetCounters();
                  this.state = 6;
               }

               ++this.frameCounter;
               this.repaint();
            } else if(this.state == 5) {
               --this.hitFlashTicks;
               --this.spawnCooldown;
               now = System.currentTimeMillis();
               if(now >= this.deadline) {
                  // Schedules the next second from the missed deadline, not from now, so late
                  // ticks do not drift. Example: deadline 10000, now 10030, next deadline 10970.
                  this.deadline = now + (1000L - (now - this.deadline));
                  // Post-decrement: the round ends on the tick when secondsLeft was 0, leaving it
                  // at -1, so isLevelWon fails in modes 0 and 1. Mode 2 keeps counting below zero,
                  // and the results show timeLimit - secondsLeft as elapsed seconds.
                  if(this.secondsLeft-- <= 0 && this.mode != 2) {
                     this.finishRound();
                  }

                  this.repaintNeeded = true;
                  this.hudDirty = true;
               }

               int activeCount = 0;
               int activeBefore = 0;
               int lastState = 0;

               int i;
               for(i = 0; i < this.targetCount; ++i) {
                  // Mode 2 records whether a target was active before this update and the state of
                  // the last active one, to see how it ended.
                  if(this.mode == 2 && this.targets[i].isActive()) {
                     ++activeBefore;
                     lastState = this.targets[i].state;
                  }

                  if(this.targets[i].update()) {
                     this.repaintNeeded = true;
                     // A target that sets shouldFire costs the player a miss; the flag is cleared
                     // so it counts once.
                     if(this.targets[i].shouldFire) {
                        this.targets[i].shouldFire = false;
                        this.onMiss();
                     }
                  }

                  if(this.targets[i].isActive()) {
                     ++activeCount;
                  }
               }

               if(this.mode == 2) {
                  // In mode 2 one target is live at a time: when it goes inactive this tick, a
                  // final state of 1 to 3 ends the round, and any other state brings the next
                  // target.
                  if(activeBefore > 0 && activeCount == 0) {
                     if(lastState <= 3 && lastState > 0) {
                        this.finishRound();
                     } else {
                        this.spawnTarget();
                        this.repaintNeeded = true;
                     }
                  } else if(!this.allHit) {
                     this.spawnTarget();
                     this.repaintNeeded = true;
                     this.allHit = true;
                  }
               } else if(now > this.nextSpawnTime) {
                  // In modes 0 and 1 a spawn needs a free slot and an expired cooldown; the next
                  // spawn time is rolled even when no target appears.
                  if(activeCount < this.targetCount && this.spawnCooldown <= 0 && this.spawnTarget()) {
                     this.repaintNeeded = true;
                  }

                  // The shift makes the random value non-negative; the interval is 0 to
                  // maxSpawnInterval - 1, raised to at least 50.
                  int interval = (this.random.nextInt() >>> 1) % this.maxSpawnInterval;
                  if(interval < 50) {
                     interval = 50;
                  }

                  this.nextSpawnTime = now + (long)interval;
               }

               if(this.repaintNeeded) {
                  this.repaint();
                  this.repaintNeeded = false;
               }
            }
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Picks a sprite type by weight and a column allowed by its mask, and activates the target in
    * that grid slot. Returns false without spawning if the slot is busy.
    */
   private boolean spawnTarget() {
      boolean spawned = false;
      int roll = (this.random.nextInt() >>> 1) % this.totalWeight;
      int weightSum = 0;

      // pick a sprite type by its weight
      int spriteIndex;
      // Walks from the last record down; index 0 takes whatever no other record claims. Example:
      // weights 5, 3, 2 give index 2 rolls 0-1, index 1 rolls 2-4, index 0 rolls 5-9.
      for(spriteIndex = this.spriteCount - 1; spriteIndex > 0; --spriteIndex) {
         short weight = this.levelData[this.spritesOffset + spriteIndex * 35 + 8];
         if(weightSum <= roll && weightSum + weight > roll) {
            break;
         }

         weightSum += weight;
      }

      short row = this.levelData[this.spritesOffset + spriteIndex * 35 + 9];
      short columnMask = this.levelData[this.spritesOffset + spriteIndex * 35 + 10];

      int column;
      do {
         column = (this.random.nextInt() >>> 1) % 3;
      } while((1 << column & columnMask) >> column == 0);

      int slot = row * 3 + column;
      if(!this.targets[slot].isActive()) {
         this.targets[slot].activate(spriteIndex, this.bonusHits, this.sprites);
         if(!this.targets[slot].stationary) {
            // Stationary targets are not counted here, so the Hits denominator covers only moving
            // targets.
            ++this.missCount;
         }

         spawned = true;
      }

      return spawned;
   }

   /**
    * Draws whichever state is current. In play it redraws the HUD, background, cover and flash
    * only when flagged, but always paints the targets over them. Outside play, command labels are
    * drawn as text near the bottom.
    */
   public void paint(Graphics graphics) {
      if(this.font == null) {
         // Font.getFont(64, 0, 0) is a proportional, plain, medium font, created lazily on the
         // first paint.
         this.font = Font.getFont(64, 0, 0);
      }

      graphics.setFont(this.font);

      try {
         if(this.state == 6) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
         }

         if(this.state == 7) {
            this.paintPlaying(graphics);
         } else if(this.state == 8) {
            // Results screen: white background with black text, each line centred at x 64 (anchor
            // 17 is TOP|HCENTER), 15 pixels apart.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0);
            int x = 64;
            int y = 10;
            String[] args = new String[1];
            args[0] = (new StringBuffer()).append("").append(this.score).toString();
            graphics.drawString(KujuMidlet.format("Score: {0}", args), x, y, 17);
            y += 15;
            if(this.mode != 2) {
               args[0] = (new StringBuffer()).append("").append(this.targetGoal).toString();
               graphics.drawString(KujuMidlet.format("Target: {0}", args), x, y, 17);
               y += 15;
            }

            String[] hitArgs = new String[2];
            hitArgs[0] = (new StringBuffer()).append("").append(this.hitCount).toString();
            hitArgs[1] = (new StringBuffer()).append("").append(this.missCount).toString();
            graphics.drawString(KujuMidlet.format("Hits: {0}/{1}", hitArgs), x, y, 17);
            y += 15;
            if(this.mode == 2) {
               args[0] = (new StringBuffer()).append("").append(this.timeLimit - this.secondsLeft).toString();
               graphics.drawString(KujuMidlet.format("Seconds: {0}", args), x, y, 17);
            } else {
               args[0] = (new StringBuffer()).append("").append(this.accuracyPercent()).toString();
               graphics.drawString(KujuMidlet.format("Accuracy: {0}%", args), x, y, 17);
            }

            y += 15;
            if(this.isLevelWon()) {
               // After a win, level is 1 only when finishRound has wrapped past the last level, so
               // this marks the end of the game.
               if(this.level == 1) {
                  graphics.drawString("GAME COMPLETED", x, y, 17);
               } else {
                  graphics.drawString("SUCCESS", x, y, 17);
               }
            } else {
               graphics.drawString("GAME OVER", x, y, 17);
            }
         } else if(this.state == 5) {
            if(this.hudDirty) {
               // The whole screen is filled only on the first frame of a round; later HUD updates
               // clear just the bottom 8-pixel strip.
               if(this.firstFrame) {
                  graphics.setColor(10027008);
                  graphics.fillRect(0, 0, 128, 128);
                  this.firstFrame = false;
               }

               if(this.mode != 2) {
                  graphics.setColor(10027008);
                  graphics.fillRect(0, 120, 128, 8);
                  graphics.drawImage(this.hudImage, 51, 120, 20);
                  int x = 20;
                  int y = 121;

                  // One icon per remaining life, 8 pixels apart starting at x 20.
                  for(int i = 0; i < this.lives; ++i) {
                     graphics.drawImage(this.iconImage, x, y, 20);
                     x += 8;
                  }

                  for(int i = 0; i < this.digits.length; ++i) {
                     this.fontSprite.drawFrameClipped(this.digits[i], graphics, 84 + i * 5, 121);
                  }

                  // Splits the seconds into two digit frames, for example 47 into 4 and 7.
                  int tens = this.secondsLeft / 10;
                  this.fontSprite.drawFrameClipped(tens, graphics, 4, 120);
                  this.fontSprite.drawFrameClipped(this.secondsLeft - tens * 10, graphics, 9, 120);
               } else {
                  graphics.setColor(10027008);
                  graphics.fillRect(0, 120, 128, 8);
               }

               this.hudDirty = false;
            }

            if(this.backgroundDirty) {
               graphics.drawImage(this.backgroundImage, 4, 0, 20);
               this.backgroundDirty = false;
            }

            // The clip is saved before the targets paint and restored afterwards, so the cover and
            // flash drawing is not limited by any clip left by target painting.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            for(int i = 0; i < this.targetCount; ++i) {
               this.targets[i].paint(graphics, this.sprites);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if(this.hiding) {
               int half = this.coverImage.getWidth() >> 1;

               for(int column = 0; column < 5; ++column) {
                  for(int row = 0; row < 5; ++row) {
                     // Tiles a 5x5 grid of cover images spaced twice their width apart; with a
                     // 10-pixel cover (half 5), x runs 9, 29, 49 and so on.
                     graphics.drawImage(this.coverImage, 4 + column * (half << 2) + half, 0 + row * (half << 2) + half, 20);
                  }
               }
            }

            if(this.hitFlashTicks > 0) {
               graphics.drawImage(this.hitImage, 44, 40, 20);
               // Forces the background to be redrawn next frame so the flash image does not stay
               // on screen.
               this.backgroundDirty = true;
            }
         }

         if(this.state != 5) {
            for(int i = this.commands.size() - 1; i >= 0; --i) {
               Command command = (Command)this.commands.elementAt(i);
               String label = command.getLabel();
               // EXIT-type commands are right-aligned 5 pixels from the edge; all others are drawn
               // at the left.
               if(command.getCommandType() == 7) {
                  graphics.drawString(command.getLabel(), 128 - this.font.stringWidth(label) - 5, 112, 20);
               } else {
                  graphics.drawString(label, 5, 112, 20);
               }
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Draws the briefing: black screen, white text scrolled up from y 96 by 2 pixels per tick,
    * clipped to the top 96 rows. For example, at frameCounter 10 the first line sits at y 76.
    */
   public void paintPlaying(Graphics graphics) {
      if(this.textReady) {
         if(this.font == null) {
            this.font = Font.getFont(64, 0, 0);
         }

         graphics.setFont(this.font);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         graphics.setColor(16777215);
         graphics.setClip(0, 0, 128, 96);
         int x = 2;
         int y = 96 - this.frameCounter * 2;
         int lineHeight = this.font.getHeight();
         if(this.textLines != null) {
            for(int block = 0; block < this.textLines.length; ++block) {
               char[][] lines = this.textLines[block];
               if(lines != null) {
                  for(int i = 0; i < lines.length; ++i) {
                     char[] line = lines[i];
                     if(line == null) {
                        // A null entry ends a block, because wrapText allocates more lines than it
                        // fills.
                        break;
                     }

                     // Lines below the visible area are skipped, since y only increases from here.
                     if(y > 96 + lineHeight) {
                        break;
                     }

                     graphics.drawChars(line, 0, line.length, x, y, 20);
                     y += lineHeight + 1;
                  }
               }

               // Leaves a 5-pixel gap between title, mission and hint.
               y += 5;
            }
         }

         graphics.setClip(0, 0, 128, 128);
      }
   }

   /**
    * Splits text into lines narrower than 126 pixels and stores them in textLines[slot]. The line
    * array holds 3 + total width / 126 entries (a 400-pixel text gets 6), and unused entries stay
    * null. Each line grows 5 characters at a time until it is too wide, then is cut back to the
    * last space or hyphen.
    */
   public void wrapText(String text, int slot) {
      int lineIndex = 0;
      int start = 0;
      int length = text.length();
      int count = 5;
      int maxWidth = 126;
      if(this.font == null) {
         this.font = Font.getFont(64, 0, 0);
      }

      char[] chars = text.toCharArray();
      char[][] lines = new char[3 + this.font.charsWidth(chars, 0, length) / maxWidth][];

      while(start < length) {
         if(count + start > length) {
            count = length - start;
         }

         while(this.font.charsWidth(chars, start, count) < maxWidth) {
            count += 5;
            if(count + start > length) {
               count = length - start;
               break;
            }
         }

         boolean hyphenBreak = false;
         boolean forcedHyphen = false;

         while(this.font.charsWidth(chars, start, count) >= maxWidth) {
            // search backwards for a space or hyphen; -1 when none is found
            for(int pos = start + count - 1; pos > start; --pos) {
               if(chars[pos] == 32) {
                  count = pos - start;
                  break;
               }

               if(chars[pos] == 45 && pos != start + count - 1) {
                  count = pos - start + 1;
                  hyphenBreak = true;
                  break;
               }

               count = -1;
            }

            // With no break point, the rest of the text is taken; if it is still too wide, the
            // longest prefix that leaves room for '-' is kept, plus one character that is then
            // replaced by '-'.
            if(count == -1) {
               count = length - start;
               if(this.font.charsWidth(chars, start, count) >= maxWidth) {
                  for(int fit = count - 1; fit > 0; --fit) {
                     if(this.font.charsWidth(chars, start, fit) < maxWidth - this.font.charWidth('-')) {
                        count = fit + 1;
                        forcedHyphen = true;
                        break;
                     }
                  }
               }
               break;
            }
         }

         lines[lineIndex] = new char[count];
         System.arraycopy(chars, start, lines[lineIndex], 0, count);
         if(forcedHyphen) {
            lines[lineIndex][count - 1] = 45;
         }

         // A hyphen break starts the next line right after the hyphen; a forced hyphen restarts at
         // the overwritten character; a space break skips the space. After the last line, start
         // passes length and the loop ends.
         if(hyphenBreak) {
            start += count;
         } else if(forcedHyphen) {
            start += count - 1;
         } else {
            start += count + 1;
         }

         count = 5;
         ++lineIndex;
      }

      this.textLines[slot] = lines;
   }

   /**
    * Percentage of shots that hit a moving target, in 16.16 fixed point, capped at 100 and 0
    * before any shot. Example: 3 of 4 gives 196608 / 4 = 49152, * 100 = 4915200, >> 16 = 75.
    */
   public int accuracyPercent() {
      if(this.totalShots == 0) {
         return 0;
      } else {
         int percent = (this.correctShots << 16) / this.totalShots * 100 >> 16;
         if(percent > 100) {
            percent = 100;
         }

         return percent;
      }
   }

   public void addCommand(Command command) {
      this.commands.addElement(command);
   }

   public void removeCommand(Command command) {
      this.commands.removeElement(command);
   }

   /**
    * Ends the round: stops ticks, enters the results state, and sets up the next commands. A win
    * plays sound 1 and moves to the next level; past the last level it wraps to 1, offers Restart
    * and records the score. A loss plays sound 2, uses a retry, and offers Retry only above level
    * 1 while retries remain.
    */
   public void finishRound() {
      this.stopTimer();
      this.state = 8;
      this.clearCommands();
      this.needsReset = true;
      this.stopTimer();
      if(this.isLevelWon()) {
         this.midlet.playSound(1);
         ++this.level;
         if(this.level > this.levelCount) {
            this.level = 1;
            this.addCommand(this.restartCommand);
            this.addCommand(this.exitCommand);
            this.midlet.updateScore(this.mode, this.score);
         } else {
            this.addCommand(this.okCommand);
            this.addCommand(this.exitCommand);
         }
      } else {
         this.midlet.playSound(2);
         --this.retriesLeft;
         if(this.level > 1 && this.retriesLeft > 0) {
            this.addCommand(this.retryCommand);
         } else {
            this.addCommand(this.restartCommand);
         }

         this.addCommand(this.exitCommand);
         this.midlet.updateScore(this.mode, this.score);
      }

      this.repaint();
      // Paints the results at once, because the timer is no longer running to trigger a repaint.
      this.serviceRepaints();
   }

   /**
    * A miss costs one of 4 misses per life, unless the player is hiding. With 3 lives, 12 unhidden
    * misses end the round.
    */
   void onMiss() {
      if(!this.hiding) {
         --this.missesLeft;
         this.midlet.playSound(5);
         if(this.missesLeft <= 0) {
            this.loseLife();
         }

         this.hitFlashTicks = 3;
      }

   }

   /**
    * Each lost life refills the miss allowance to 4; the round ends when lives reach zero.
    */
   void loseLife() {
      --this.lives;
      this.missesLeft = 4;
      if(this.lives <= 0) {
         this.finishRound();
         this.repaintNeeded = true;
         this.hudDirty = true;
         this.repaint();
      }

   }

   void startPlaying() {
      this.repaintNeeded = true;
      this.hudDirty = true;
      this.backgroundDirty = true;
      this.firstFrame = true;
      this.needsReset = false;
      this.repaint();
      // Paints the first frame at once, before the timer starts ticking.
      this.serviceRepaints();
      this.startTimer();
   }

   public synchronized void startTimer() {
      this.midlet.loading = false;
      if(this.timer == null) {
         // Only one timer exists at a time, so repeated calls do not create a second ticker.
         this.timer = new RepeatTask(this, 50);
      }
   }

   public synchronized void stopTimer() {
      if(this.timer != null) {
         this.timer.stop();
         // Dropping the reference lets the next startTimer create a fresh task.
         this.timer = null;
      }
   }

   void restartRound() {
      this.finishRound();
   }

   /**
    * While the midlet flags loading, hiding only clears the flag. Otherwise the whole screen is
    * flagged for redraw, hiding is cleared so the cover does not stay up, and the game pauses.
    */
   protected void hideNotify() {
      if(this.midlet.loading) {
         this.midlet.loading = false;
      } else {
         this.repaintNeeded = true;
         this.hudDirty = true;
         this.backgroundDirty = true;
         this.firstFrame = true;
         this.hiding = false;
         this.midlet.pauseGame(false);
      }
   }

   protected void showNotify() {
   }

   void clearCommands() {
      this.removeCommand(this.exitCommand);
      this.removeCommand(this.playCommand);
      this.removeCommand(this.okCommand);
      this.removeCommand(this.retryCommand);
      this.removeCommand(this.restartCommand);
      this.removeCommand(this.blankCommand);
      this.removeCommand(this.pauseCommand);
   }

   /**
    * Order matters: resetCounters must follow the loadLevel done in state 6 so secondsLeft takes
    * the new level's timeLimit.
    */
   private void beginPlaying() {
      this.clearText();
      this.state = 5;
      this.resetCounters();
      this.clearCommands();
      this.addCommand(this.pauseCommand);
      this.startPlaying();
   }

   public void commandAction(Command command, Displayable displayable) {
      if(displayable == this) {
         // Play is accepted only during loading or briefing.
         if(command == this.playCommand && (this.state == 6 || this.state == 7)) {
            this.beginPlaying();
            return;
         }

         if(command == this.exitCommand) {
            this.stopTimer();
            this.clearCommands();
            this.state = 3;
            this.midlet.showMainMenu();
            return;
         }

         // The next level was already chosen by finishRound; state 6 makes the next tick load it.
         if(command == this.okCommand) {
            if(this.state == 8) {
               ;
            }

            this.clearCommands();
            this.state = 6;
            this.startPlaying();
            return;
         }

         if(command == this.retryCommand) {
            this.clearCommands();
            this.resetGame(this.level);
            this.startPlaying();
            return;
         }

         if(command == this.restartCommand) {
            this.clearCommands();
            this.resetGame(1);
            this.startPlaying();
            return;
         }

         // Flags a full redraw for when play resumes, then hands pausing to the midlet.
         if(command == this.pauseCommand) {
            this.repaintNeeded = true;
            this.hudDirty = true;
            this.backgroundDirty = true;
            this.firstFrame = true;
            this.midlet.pauseGame(false);
            return;
         }
      }

      // Commands from other displayables, and any not handled above, go to the external listener
      // if one is set.
      if(this.commandListener == null) {
         return;
      }

      this.commandListener.commandAction(command, displayable);
   }

   public void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   public void keyPressed(int keyCode) {
      this.handleKeyCode(keyCode);
   }

   /**
    * While playing, keys '1' to '9' (codes 49 to 57) fire at slots 0 to 8 and '#' (35) starts
    * hiding. In any state, key code -7 runs the most recently added EXIT-type command and -6 the
    * most recent other command.
    */
   void handleKeyCode(int keyCode) {
      Command command;
      if(this.state == 5) {
         // keys 1-9 shoot at the matching target slot
         if(keyCode >= 49 && keyCode <= 57 && !this.hiding) {
            --this.unusedLimit;
            this.hudDirty = true;
            ++this.totalShots;
            // A shot that hit() rejects is a miss; in mode 2 a single miss ends the round.
            if(!this.targets[keyCode - 49].hit()) {
               if(this.mode == 2) {
                  this.finishRound();
               }
            } else {
               if(!this.targets[keyCode - 49].stationary) {
                  ++this.correctShots;
               }

               if(this.targets[keyCode - 49].health <= 0) {
                  // Destroying a stationary target costs a life and plays sound 4; destroying any
                  // other target scores its points.
                  if(this.targets[keyCode - 49].stationary) {
                     this.loseLife();
                     this.midlet.playSound(4);
                  } else {
                     this.addScore(this.targets[keyCode - 49].getPoints());
                     // In mode 2 every fifth correct shot raises bonusHits, which is passed to
                     // each newly activated target.
                     if(this.mode == 2 && this.correctShots % 5 == 0) {
                        ++this.bonusHits;
                     }
                  }
               }
            }
         } else if(keyCode == 35) {
            this.hiding = true;
            this.hudDirty = true;
         }
      }

      if(keyCode == -7) {
         for(int i = this.commands.size() - 1; i >= 0; --i) {
            command = (Command)this.commands.elementAt(i);
            if(command.getCommandType() == 7) {
               this.commandAction(command, this);
               return;
            }
         }

      } else {
         if(keyCode == -6) {
            for(int i = this.commands.size() - 1; i >= 0; --i) {
               command = (Command)this.commands.elementAt(i);
               if(command.getCommandType() != 7) {
                  this.commandAction(command, this);
                  return;
               }
            }
         }

      }
   }

   public void keyReleased(int keyCode) {
      // Releasing '#' ends hiding and redraws the background over the cover.
      if(keyCode == 35) {
         this.hiding = false;
         this.backgroundDirty = true;
      }

   }

   /**
    * Adds points, counts a hit when the points are positive, and refreshes the seven HUD digits.
    * Example: score 12345 gives 0,0,1,2,3,4,5. In modes 0 and 1, reaching targetGoal ends the
    * round.
    */
   void addScore(int points) {
      if(points > 0) {
         ++this.hitCount;
      }

      this.score += points;
      int remaining = this.score;
      int divisor = 1000000;

      for(int i = 0; i < 7; ++i) {
         this.digits[i] = remaining / divisor;
         remaining -= this.digits[i] * divisor;
         divisor /= 10;
      }

      this.repaintNeeded = true;
      this.hudDirty = true;
      if(this.hitCount >= this.targetGoal && this.mode != 2) {
         this.finishRound();
      }

   }

   /**
    * Reads one table per mode from "/res/metadata/leveldata.dat0" to "dat2". Each file holds a
    * short count, one ignored byte, then count big-endian shorts. The bytes are read in one block
    * and then parsed, and each table is stored in levelsData.
    */
   private void loadLevelData() {
      try {
         this.levelsData = new short[3][];

         for(int i = 0; i < 3; ++i) {
            String path = (new StringBuffer()).append("/res/metadata/leveldata.dat").append(i).toString();
            InputStream resource = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resource);
            short count = stream.readShort();
            stream.readByte();
            this.levelData = new short[count];
            byte[] bytes = new byte[count << 1];
            stream.readFully(bytes, 0, count << 1);
            stream.close();
            System.gc();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            stream = new DataInputStream(byteStream);

            for(int j = 0; j < count; ++j) {
               this.levelData[j] = stream.readShort();
            }

            this.levelsData[i] = this.levelData;
            stream.close();
            System.gc();
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Mode 2 always counts as won; otherwise the goal must be met before the clock passed zero,
    * since a timeout leaves secondsLeft at -1.
    */
   public boolean isLevelWon() {
      return this.secondsLeft >= 0 && this.hitCount >= this.targetGoal || this.mode == 2;
   }

   public void extendDeadline(long delta) {
      this.deadline += delta;
   }

   void logText(String text) {
   }

}
