/*
 * Holds one table's game state and drives it: update runs due events, moves the ball and advances
 * the flippers each frame, and paint draws the layers scrolled by the ball's altitude. Scripted
 * behaviour is a linked list of Pending entries after the events head node. Each entry runs a
 * chain of Step commands through executeCommand, and a code-6 step requeues the rest of its chain
 * after value * 50 ms. Scoring, extra balls, nudging and tilt are tracked here and read by Ball.
 */
package com.bradetro.j2me.roger;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Table {
	public Image background;
	public Image plunger;
	public Image ballImage;
	public Image highlightImage;
	public Ball ball;
	public RogerCanvas canvas;
	public Pending events;
	public Actor objects;
	public Actor[] sprites;
	public TriggerGroup paddles[];
	public short tiles[];
	public short sinTable[];
	public Sound sounds[];
	
	public int score;
	public int lives;
	public int plungerOffset;
	public int shakeOffset;
	public boolean ballReady;

	/**
	 * While set, Ball suspends gravity and follows 0xFE00 tiles, and paint draws highlightImage
	 * with the ball on top of everything.
	 */
	public boolean highlightOn;
	
	public Sprite leftFlipper;
	public Sprite rightFlipper;
	
	/**
	 * Tilt meter in milliseconds, drained by the time elapsed since lastTickTime at each nudge.
	 */
	public int timeRemaining;
	public long lastTickTime;
	
	/**
	 * Set on tilt; Ball then stops updating objects on hits, and Ball.reset clears it.
	 */
	public boolean gameOver;
	public int nextExtraBallScore;
	public long startTime;

	public Step command;
	
	private int frameCounter = 0;
	public int bonusCount;
	
	private static final String messages[] = { 
		"HORROR!", "TILT!", "WARNING!", "BONUS!", "RAMP OPEN",
		"VORTEX!", "SKILL SHOT!", "BUMPERS", "SKITTLES", "MUSCLE!",
		"SINKHOLE!", "TELEPORT!", "DRAIN!", "COUNTDOWN!",
		"30 secs", "20 sec", "10 secs", "5 secs", "4 secs", "3 secs", 
		"2 secs", "1 sec", "TIME UP!", "ZERO", "GRAVITY!", "BUMPER 2!", "NEW BALL!",
		"RECORD!", "29 secs", "28 secs", "27 secs", "26 secs", "25 secs", "24 secs", 
		"23 secs", "22 secs", "21 secs", "19 secs", "18 secs", "17 secs",
		"16 secs", "15 secs", "14 secs", "13 secs", "12 secs", "11 secs",
		"9 secs",
		"8 secs",
		"7 secs",
		"6 secs"
	};
	
	public Table(RogerCanvas canvas) {
		this.canvas = canvas;
		sinTable = ResourceLoader.loadTable("trig");
		ResourceLoader.loadLevel("table", this);
		ball = new Ball(this);
		leftFlipper = new Sprite(this);
		rightFlipper = new Sprite(this);
		background = ResourceLoader.loadImage("table");
		ResourceLoader.loadLevelGraphics("skudata", this);
		
		command = new Step(0, 6, 20);
		command.following = new Step(3, 4, 3);
		
		reset();
	}
	
	/**
	 * Resets the ball, then replaces the event list with a fresh, empty head node, dropping
	 * anything queued.
	 */
	public void reset() {
		ball.reset();
		events = new Pending(null, 0, null, null);
		shakeOffset = 0;

		lives = 3;
		score = 0;
		
		leftFlipper.reset();
		rightFlipper.reset();
		
		nextExtraBallScore = 25000;
		
		bonusCount = 0;

		Actor actor = objects;
		while (actor != null) {
			actor.reset();
			
			actor = actor.next;
		}
	}
	
	public void executeCommand(Step currentStep) {
		// Operands of 64 or more address paddles[operand - 64]; smaller ones address sprites.
		int operand = currentStep.value;
		switch (currentStep.code) {
		case 0:
			addScore(operand);
			break;
		case 1:
			if (operand >= 64) {
				paddles[operand - 64].setEnabled(true);
			} else {
				sprites[operand].active = true;
			}
			break;
		case 2:
			if (operand >= 64) {
				paddles[operand - 64].setEnabled(false);
			} else {
				sprites[operand].active = false;
			}
			break;
		case 3:
			if (operand >= 64) {
				// Toggling a group enables it only when none of its members is active.
				paddles[operand - 64].setEnabled(paddles[operand - 64].countActive() == 0);
			} else {
				sprites[operand].active = !sprites[operand].active;
			}
			break;
		case 4:
			showMessage(operand);
			
			break;
		case 7:
			paddles[operand-64].fireActions();
			break;
		case 8:
			playSound(operand);
			break;
		case 9:
			// 255 restores the default 11000, and zero gravity also pushes the ball at angle 230.
			if (operand == 255) {
				ball.gravity = 110 * 100;
			} else {
				ball.gravity = operand * 100;
			}
			if (ball.gravity == 0) {
				ball.setVelocity(5, 9, 1, 230);
			}
			break;
		case 10:
			TriggerGroup set = null;
			Actor actor = null;
			if (operand >= 64) {
				set = paddles[operand - 64];
			} else {
				actor = sprites[operand];
			}
			// Unlinks every queued event for that actor or group; after a removal the walker stays
			// put, so consecutive matches are all removed.
			Pending pending = events;
			while (pending.nextPending != null) {
				if ( (actor != null && pending.nextPending.actor == actor) ||
						(set != null && pending.nextPending.set == set) ) {
					pending.nextPending = pending.nextPending.nextPending;
				} else {
					pending = pending.nextPending;
				}
			}
			break;
		case 11:
			addScore(operand * 100);
			break;
		case 12:
			addScore(operand * 1000);
			break;
		case 13:
			if (bonusCount < 10) {
				bonusCount++;
			}
			break;
		case 14:
			awardExtraBall();
			break;
		case 15:
			// Pauses kinds 9, 6, 5 and 8 and also deactivates kind 9; paint draws a paused actor
			// once more and then clears paused.
			Actor obj = objects;
			while (obj != null) {
				if (obj.kind == 9 || 
					obj.kind == 6 || 
					obj.kind == 5 || 
					obj.kind == 8) {
					if (obj.kind == 9) {
						obj.active = false;						
					}
					obj.paused = true;
				}
				obj = obj.next;
			}
			break;
		}
	}
	
	/**
	 * A due entry is run and then unlinked, with the walker held in place. Entries that runEvent
	 * appends get times of at least now, so they wait for a later call.
	 */
	public void processEvents() {
		long now = System.currentTimeMillis();
		Pending pending = events;
		while (pending.nextPending != null) {
			if (pending.nextPending.time < now) {
				Pending triggered = pending.nextPending;
				runEvent(triggered);
				pending.nextPending = triggered.nextPending;
			} else {
				pending = pending.nextPending;
			}
		}
	}

	
	/**
	 * Executes consecutive type-3 steps. A code-6 step stops the run and queues whatever follows
	 * it, for the same actor and group.
	 */
	private void runEvent(Pending pending) {
		Step currentStep = pending.step;
		while (currentStep != null && currentStep.type == 3) {
			if (currentStep.code == 6) {
				scheduleEvent(currentStep, pending.actor, pending.set);
				return;
			} else {
				executeCommand(currentStep);
			}
			currentStep = currentStep.following;
		}
	}

	/**
	 * Appends at the tail. The first step only supplies the delay (value * 50 ms) and is not
	 * executed itself.
	 */
	public void scheduleEvent(Step firstStep, Actor actor, TriggerGroup set) {
		Pending last = events;
		while (last.nextPending != null) {
			last = last.nextPending;
		}
		
		last.nextPending = new Pending(firstStep.following, System.currentTimeMillis() +
					firstStep.value * 50, actor, set);
	}

	/**
	 * The table has 256 steps per turn, and negative angles are brought into range first; cos is a
	 * quarter turn (64) ahead.
	 */
	public int sin(int angle) {
		while (angle < 0) {
			angle += 256;
		}
		return sinTable[angle & 0xFF];
	}
	
	public int cos(int angle) {
		return sin(angle + 64);
	}
	
	public void paint(Graphics g) {
		// The playfield is the 128x114 area below a 14-pixel strip. A nudge blacks it out and
		// shifts the drawing 5 up for direction -1, or sideways by direction. Because shakeOffset
		// is cleared at the end, the shift lasts one frame.
		g.setClip(0, 14, 128, 114);
		if (shakeOffset != 0) {
			g.setColor(0);
			g.fillRect(0, 14, 128, 114);
			
			if (shakeOffset == -1) {
				g.translate(0, -5);
			} else {
				g.translate(shakeOffset, 0);
			}
		}
		g.drawImage(background, 0, ball.altitude, Graphics.TOP | Graphics.LEFT);
		
		int alt = ball.altitude;
		
		if (highlightOn) {
			g.drawImage(highlightImage, 3 + (ball.xPos >> 15) - 4, 2 + ball.altitude + (ball.yPos >> 15) - 4, Graphics.TOP | Graphics.LEFT);
		}
		
		// Actors other than kind 11 are drawn under the ball; kinds 11 and 13 are drawn again
		// above the flippers.
		Actor actor = objects;
		while (actor != null) {
			if (actor.image != null && (actor.paused || actor.active)) {
				if (actor.kind != 11 && (alt + actor.bottom > 0 || alt + actor.baseY < 114)) {
					g.drawImage(actor.image, actor.baseX, alt + actor.baseY, Graphics.TOP | Graphics.LEFT);
					actor.paused = false;
				}
			}
			actor = actor.next;
		}
		
		if (ball.showBall && !highlightOn) {
			g.drawImage(ballImage, (ball.xPos >> 15) - 4, ball.altitude + (ball.yPos >> 15) - 4, Graphics.TOP | Graphics.LEFT);
		}
		
		g.drawImage(plunger, 117, ball.altitude + 229 + (plungerOffset >> 0), Graphics.TOP | Graphics.LEFT);
			
		g.drawImage(leftFlipper.currentImage, leftFlipper.width, ball.altitude + leftFlipper.height, Graphics.TOP | Graphics.LEFT);
		g.drawImage(rightFlipper.currentImage, rightFlipper.width, ball.altitude + rightFlipper.height, Graphics.TOP | Graphics.LEFT);

		actor = objects;
		while (actor != null) {
			if (actor.kind == 11 || actor.kind == 13) {
				if (actor.image != null) {
					if ((alt + actor.bottom > 0 || alt + actor.baseY < 114)) {
						g.drawImage(actor.image, actor.baseX, alt + actor.baseY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			
			actor = actor.next;
		}

		if (highlightOn) {
			g.drawImage(ballImage, (ball.xPos >> 15) - 4, ball.altitude + (ball.yPos >> 15) - 4, Graphics.TOP | Graphics.LEFT);
		}
		
		shakeOffset = 0;
	}

	public void showMessage(int index) {
		canvas.showMessageOnce(messages[index]);
	}

	/**
	 * Capped at 9999900. At most one extra ball is awarded per call: 24000 plus 60000 moves the
	 * threshold from 25000 to 50000 and awards a single ball.
	 */
	public void addScore(int additional) {
		score += additional;
		if (score > 9999900) {
			score = 9999900;
		}
		
		if (score >= nextExtraBallScore) {
			nextExtraBallScore += 25000;
			awardExtraBall();
		}
	}


	public void awardExtraBall() {
		// Lives stop at 10, and no sound or message is given then.
		if (lives < 10) {
			playSound(5);
			showMessage(26);
			lives++;
		}
	}
	
	/**
	 * Each nudge adds 10000 ms to a meter that drains in real time. Three nudges half a second
	 * apart give 10000, 19500 (a warning, over 15000) and 29000 (a tilt, over 20000). A tilt
	 * doubles gravity and sets gameOver.
	 */
	public void nudge(int direction) {
		if (timeRemaining > 0) {
			timeRemaining -= System.currentTimeMillis() - lastTickTime;
			if (timeRemaining < 0) {
				timeRemaining = 0;
			}
		}
		timeRemaining += 10000;
		lastTickTime = System.currentTimeMillis();
		
		if (timeRemaining > 20000) {
			showMessage(1);
			ball.gravity = 220 * 100;
			gameOver = true;
		} else if (timeRemaining > 15000) {
			showMessage(2);
		}
		
		ball.kick(direction);
		shakeOffset = direction;
	}
	
	public void playSound(int index) {
		if (sounds != null && index < sounds.length) {
			RogerMidlet.playSound(sounds[index]);
		}
	}

	public void update() {
		processEvents();
		ball.update();
		leftFlipper.advance();
		rightFlipper.advance();
		// Flipper moving flags are cleared after advance, so they last one frame.
		leftFlipper.moving = false;
		rightFlipper.moving = false;
		
		// DeviceControl.setLights is called once every 128 frames.
		if ( (frameCounter++ & 0x7F) == 0) {
			DeviceControl.setLights(0, 100);
		}
	}
	
	public void endGame() {
		playSound(2);
		canvas.stopTicker();
		canvas.restart();
	}
	
}
