/*
 * Runs one match of a turn-based game in which two sides take alternating attempts, each recorded
 * as a success or not, over five turns with sudden death after that. A StateMachine built in
 * buildStates holds the phase. handleKey is called repeatedly to advance timed and animated
 * states, applyAim, tryFire and confirm react to player input, and paint draws whatever the
 * current state shows. Each turn passes through a banner, three meter choices (states 4 to 6), a
 * roll and hand-over (7 to 9), the attempt (10, 11) and a score board (12), then state 13 scores
 * it. playerOne, turnCount, shotResults and timer are shared by all of these. timer goes back to
 * -1 whenever the state changes, so each state's countdown starts fresh.
 */
package com.bradetro.j2me.sisyphus;

import com.bradetro.j2me.environment.Tables;
import com.bradetro.j2me.fsm.StateMachine;
import com.bradetro.j2me.ui.KujuMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class LevelScreen {
	/**
	 * Indexed by level, which stays in 0..4 while play continues, and passed to player.randomize
	 * on the computer's turn.
	 */
	private static final int[] shotLimits = { 0, 1, 2, 3, 3 };
	private static final int[] frameIds = { 0, 1, 2, 3, 4 };
	/**
	 * Indexed by the choice 0..2 and reversed, so choice 0 sets gear 2 and choice 2 sets gear 0.
	 */
	private static final int[] heightFrames = { 2, 1, 0 };
	private static final int[] aimFrames = { 0, 1, 2 };
	private static final int[] curlFrames = { 0, 1, 2 };
	protected StateMachine stateMachine;
	private final boolean vsComputer;
	private int level;
	private int turnCount;
	private boolean playerOne;
	/**
	 * Row 0 is player one and row 1 is player two, with one slot per turn. A slot is true when the
	 * attempt ended in player mode 1. From turn 5 on, only slot 0 is written and read.
	 */
	private boolean[][] shotResults;
	/**
	 * Countdown for the current state. -1 means not started yet, and tickTimer loads the start
	 * value on its first call.
	 */
	private int timer;
	private final BoulderSprite arena;
	private final Vehicle player;
	private final Font font = Font.getDefaultFont();

	LevelScreen(boolean vsComputer) {
		// arena must exist before player, because Vehicle takes it. shotResults must be allocated
		// before resetRound, which clears it and mirrors the arena.
		buildStates();
		arena = new BoulderSprite();
		player = new Vehicle(arena);
		this.vsComputer = vsComputer;
		level = 0;
		shotResults = new boolean[2][5];
		resetRound();
		timer = -1;
	}

	/**
	 * The argument goes both to arena.advance or player.update and to tickTimer, where it is
	 * subtracted from the countdown. Each case calls step with an input number, and the
	 * transitions in buildStates decide where that lands.
	 */
	final void handleKey(int key) {
		short state = stateMachine.getCurrent();
		switch (state) {
		case 0:
			// Input 4 leads to state 1, the level banner. Input 3 leads to state 2.
			if (vsComputer)
				stateMachine.step((short) 4);
			else
				stateMachine.step((short) 3);
			break;
		case 3:
			// On the computer's turn, the choices are randomized and input 4 jumps from 3 to 7,
			// skipping the three meter states. A human gets input 3, which leads to state 4.
			if (vsComputer && !playerOne) {
				player.randomize(shotLimits[level]);
				player.computeSpeed();
				stateMachine.step((short) 4);
				Sisyphus.unloadSprites(
						playerOne ? Tables.emptySetC : Tables.emptySetB);
				Sisyphus.loadSprites(
						playerOne ? Tables.emptySetB : Tables.emptySetC);
			} else {
				Sisyphus.unloadSprites(
						playerOne ? Tables.emptySetC : Tables.emptySetB);
				Sisyphus.loadSprites(Tables.emptySetA);
				stateMachine.step((short) 3);
			}
			break;
		case 4:
		case 5:
		case 6:
		case 8:
			arena.advance(key, false);
			// Both inputs lead from 8 to 9. In two-player mode this case never leaves 8; confirm
			// moves on with input 2 once the hand-over message has been read.
			if ((state == 8) && vsComputer) {
				if (playerOne)
					stateMachine.step((short) 4);
				else
					stateMachine.step((short) 2);
			}
			break;
		case 7:
			arena.advance(key, false);
			// Both inputs lead from 7 to 8. The roll is started here only when the flags match the
			// condition.
			if (vsComputer && playerOne) {
				arena.startRoll(frameIds[level], player.getSpeed(),
						player.getGearRatio());
				stateMachine.step((short) 4);
			} else
				stateMachine.step((short) 3);
			break;
		case 2:
			// The countdown starts at 4000, then input 0 moves to state 3.
			if (tickTimer(key))
				stateMachine.step((short) 0);
			else
				arena.advance(key, false);
			break;
		case 11:
			arena.advance(key, true);
			player.update(key);
			// falls through to the timed states
		case 1:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
			// On input 0: 1 goes to 2, 11 to 12, 12 to 13, 14, 15 and 17 go to 18, and 16 goes to
			// 2.
			if (tickTimer(key))
				stateMachine.step((short) 0);
			break;
		case 9:
			// timer is -1 only on the first call after entering state 9, so sound 0 plays once.
			if (timer < 0)
				Sisyphus.playSound(0);
			if (tickTimer(key)) {
				stateMachine.step((short) 0);
				Sisyphus.playSoundAt(10, 100L);
			} else
				arena.advance(key, false);
			break;
		case 10:
			// Mode 0 means the attempt is still running. Any other mode ends it, and only mode 1
			// is stored as a success.
			if (player.getMode() != 0) {
				if (playerOne)
					shotResults[0][isFinalRound() ? 0
							: turnCount] = player.getMode() == 1;
				else
					shotResults[1][isFinalRound() ? 0
							: turnCount] = player.getMode() == 1;
				stateMachine.step((short) 0);
				if (player.getMode() == 3)
					Sisyphus.playSoundAt(10, 100L);
				if (player.getMode() == 1)
					Sisyphus.playSoundAt(30, 500L);
			} else {
				arena.advance(key, true);
				player.update(key);
			}
			break;
		case 13:
			arena.reset();
			player.reset();
			int score = computeScore();
			int pending = shotsLeft(score < 0);
			// Play continues while the trailing side can still catch up. Example: turnCount 2,
			// player one just played, score +2. shotsLeft(false) = max(0, 5-3) + 1 = 3, and since
			// 2 <= 3 the turn passes to player two.
			if (Math.abs(score) <= pending) {
				stateMachine.step((short) 5);
				// turnCount grows only when player one comes up again, so one turn index covers
				// both players' attempts.
				playerOne = !playerOne;
				if (playerOne)
					turnCount++;
				arena.setMirrored(playerOne);
			} else if (vsComputer) {
				if (score > 0) {
					// Reaching level 5 goes to state 15, so shotLimits and frameIds are never
					// indexed with 5.
					level++;
					if (level < 5) {
						resetRound();
						stateMachine.step((short) 6);
						Sisyphus.playSound(1);
					} else {
						stateMachine.step((short) 7);
						Sisyphus.playSound(2);
					}
				} else {
					stateMachine.step((short) 8);
					Sisyphus.playSound(3);
				}
			} else {
				stateMachine.step((short) 9);
				Sisyphus.playSound(2);
			}
			break;
		}
		// Any move to a new state clears the countdown, and tickTimer reloads it on its next call.
		if (state != stateMachine.getCurrent())
			timer = -1;
	}

	final void paint(Graphics g) {
		short state = stateMachine.getCurrent();
		// Background sprite 0 is drawn in every state except 0 and 18.
		if ((state != 0) && (state != 18)) {
			Sisyphus.drawSprite(0, g, 0, 0, 20);
		}
		switch (state) {
		case 1:
		case 16:
			drawMessage(g,
					KujuMidlet.fillPlaceholder("Level %d",
							String.valueOf(level + 1)));
			break;
		case 14:
			drawMessage(g, "Game Over!");
			break;
		case 15:
			drawMessage(g, "You Win!");
			break;
		case 17:
			drawMessage(g,
					(computeScore() >= 0 ? "Player 1 Wins!" : "Player 2 Wins!"));
			break;
		case 8:
			drawBoard(g);
			if (!vsComputer)
				drawMessage(g, KujuMidlet.fillPlaceholder(
						"Pass the phone to Player %d. Press '5' when ready.",
						String.valueOf(playerOne ? 2 : 1)));
			break;
		case 3:
			drawBoard(g);
			drawTurnArrow(g);
			break;
		case 2:
			drawBoard(g);
			drawTurnArrow(g);
			break;
		case 11:
			drawBoard(g);
			drawShotMarker(g);
			break;
		case 12:
			drawScores(g, 88, 156);
			break;
		case 9:
		case 10:
			// Falls through, so the board is drawn after drawPlayers. The state < 7 test limits
			// the meter to states 4 to 6.
			drawPlayers(g);
		case 4:
		case 5:
		case 6:
		case 7:
			drawBoard(g);
			if (state < 7) {
				drawMeter(g);
			}
			break;
		}
	}

	final boolean isIdle() {
		return stateMachine.isAccepting();
	}

	/**
	 * aim must be 0..2, since it indexes three-entry tables. An accepted choice steps with input 1
	 * (4 to 5, 5 to 6, 6 to 7) and restarts the timer. In any other state it returns false and
	 * changes nothing.
	 */
	final boolean applyAim(int aim) {
		boolean accepted;
		switch (stateMachine.getCurrent()) {
		case 4:
			player.setGear(heightFrames[aim]);
			accepted = true;
			break;
		case 5:
			player.setSteer(aimFrames[aim]);
			accepted = true;
			break;
		case 6:
			player.setTurn(curlFrames[aim]);
			accepted = true;
			// Curl is the last choice, so speed is computed from all three choices. The sprite set
			// is then swapped from A to the current player's set, as handleKey does for the
			// computer.
			player.computeSpeed();
			Sisyphus.unloadSprites(Tables.emptySetA);
			Sisyphus.loadSprites(playerOne ? Tables.emptySetB : Tables.emptySetC);
			break;
		default:
			accepted = false;
		}
		if (accepted) {
			stateMachine.step((short) 1);
			timer = -1;
			Sisyphus.playSound(4);
		}
		return accepted;
	}

	final boolean tryFire(int key) {
		boolean accepted;
		// Accepted only in state 10 with an idle arena, and not when vsComputer and playerOne are
		// both true. The state is not changed here; handleKey sees the result through
		// player.getMode.
		if ((stateMachine.getCurrent() == 10) && arena.isIdle()
				&& !(vsComputer && playerOne)) {
			accepted = true;
			arena.beginSlide(key);
		} else
			accepted = false;
		return accepted;
	}

	final boolean confirm() {
		// Input 2 has transitions only from states 1, 2, 8, 12, 14, 15, 16 and 17. The timer is
		// reset only when step reports a move.
		if (stateMachine.step((short) 2)) {
			timer = -1;
			return true;
		}
		return false;
	}

	private final void buildStates() {
		stateMachine = new StateMachine((short) 19, (short) 10, (short) 0,
				(short) 18);
		// Each call reads as (from state, input, to state), which matches the step calls in
		// handleKey.
		stateMachine.setTransition((short) 0, (short) 4, (short) 1);
		stateMachine.setTransition((short) 0, (short) 3, (short) 2);
		stateMachine.setTransition((short) 1, (short) 0, (short) 2);
		stateMachine.setTransition((short) 1, (short) 2, (short) 2);
		stateMachine.setTransition((short) 2, (short) 0, (short) 3);
		stateMachine.setTransition((short) 2, (short) 2, (short) 3);
		stateMachine.setTransition((short) 3, (short) 3, (short) 4);
		stateMachine.setTransition((short) 3, (short) 4, (short) 7);
		stateMachine.setTransition((short) 4, (short) 1, (short) 5);
		stateMachine.setTransition((short) 5, (short) 1, (short) 6);
		stateMachine.setTransition((short) 6, (short) 1, (short) 7);
		stateMachine.setTransition((short) 7, (short) 4, (short) 8);
		stateMachine.setTransition((short) 7, (short) 3, (short) 8);
		stateMachine.setTransition((short) 8, (short) 4, (short) 9);
		stateMachine.setTransition((short) 8, (short) 2, (short) 9);
		stateMachine.setTransition((short) 9, (short) 0, (short) 10);
		stateMachine.setTransition((short) 10, (short) 0, (short) 11);
		stateMachine.setTransition((short) 11, (short) 0, (short) 12);
		stateMachine.setTransition((short) 12, (short) 0, (short) 13);
		stateMachine.setTransition((short) 12, (short) 2, (short) 13);
		// State 13 has five exits: 5 to the next turn (2), 8 to the loss (14), 7 to the win (15),
		// 6 to the next level (16), and 9 to the two-player result (17).
		stateMachine.setTransition((short) 13, (short) 5, (short) 2);
		stateMachine.setTransition((short) 13, (short) 8, (short) 14);
		stateMachine.setTransition((short) 13, (short) 7, (short) 15);
		stateMachine.setTransition((short) 13, (short) 6, (short) 16);
		stateMachine.setTransition((short) 13, (short) 9, (short) 17);
		stateMachine.setTransition((short) 14, (short) 0, (short) 18);
		stateMachine.setTransition((short) 14, (short) 2, (short) 18);
		stateMachine.setTransition((short) 15, (short) 0, (short) 18);
		stateMachine.setTransition((short) 15, (short) 2, (short) 18);
		stateMachine.setTransition((short) 16, (short) 0, (short) 2);
		stateMachine.setTransition((short) 16, (short) 2, (short) 2);
		stateMachine.setTransition((short) 17, (short) 0, (short) 18);
		stateMachine.setTransition((short) 17, (short) 2, (short) 18);
	}

	private final void resetRound() {
		// Called at construction and on each new level. Player one always starts with an empty
		// record.
		turnCount = 0;
		playerOne = true;
		for (int u = 0; u < 2; u++) {
			for (int v = 0; v < 5; v++)
				shotResults[u][v] = false;
		}
		arena.setMirrored(playerOne);
	}

	private final boolean tickTimer(int elapsed) {
		// Start values are 4000 for state 2, 500 for state 9 and 2000 otherwise. Example in state
		// 9 with 120 per call: 500, 380, 260, 140, 20, 0, so it returns true on the fifth call.
		if (timer < 0)
			switch (stateMachine.getCurrent()) {
			case 2:
				timer = 4000;
				break;
			case 9:
				timer = 500;
				break;
			case 11:
				timer = 2000;
				break;
			default:
				timer = 2000;
			}
		// Clamped at 0 so that a started timer never falls back to the -1 "not started" value.
		timer = Math.max(0, timer - elapsed);
		return timer == 0;
	}

	private final int computeScore() {
		int score;
		// A positive score means player one leads. In sudden death, only slot 0 counts, and player
		// two's slot counts only once player two has played this turn.
		if (isFinalRound()) {
			score = (shotResults[0][0] ? 1 : 0);
			if (!playerOne)
				score -= (shotResults[1][0] ? 1 : 0);
		} else {
			score = 0;
			// Runs through the current turn inclusive. Player two's slot for that turn is still
			// false until they play, so it adds nothing.
			for (int i = 0; i <= turnCount; i++) {
				score += (shotResults[0][i] ? 1 : 0);
				score += (shotResults[1][i] ? -1 : 0);
			}
		}
		return score;
	}

	private final int shotsLeft(boolean playerTwo) {
		// Counts the attempts left to the trailing side, plus player two's attempt this turn when
		// player one leads and has just played. Example: turnCount 4 and player one leads, giving
		// 0 + 1 = 1.
		int shots = Math.max(0, 5 - (turnCount + 1));
		if (!playerTwo && playerOne)
			shots++;
		return shots;
	}

	private final boolean isFinalRound() {
		return turnCount >= 5;
	}

	private final void drawMeter(Graphics g) {
		int iconW = Sisyphus.getSpriteWidth(6);
		int iconH = Sisyphus.getSpriteHeight(6);
		int arrowW = Sisyphus.getSpriteWidth(8);
		int arrowH = Sisyphus.getSpriteHeight(8);
		// The marker starts 16 px left of centre under the first icon and moves 16 px further
		// right for each icon.
		int arrowX0 = ((iconW - arrowW) >> 1) - 16;
		int arrowY0 = iconH - (arrowH >> 1);
		int textId;
		String label;
		switch (stateMachine.getCurrent()) {
		case 4:
			textId = 12;
			label = "Height";
			break;
		case 5:
			textId = 13;
			label = "Aim";
			break;
		default:
			textId = 14;
			label = "Curl";
		}
		// Three icons with 2-px gaps span 3*iconW + 4, so half that is subtracted to centre them
		// on (88, 104).
		int offsetX = 88 - ((3 * iconW >> 1) + 2);
		int offsetY = 104 - (iconH >> 1);
		g.translate(offsetX, offsetY);
		for (int i = 0; i < 3; i++) {
			drawMeterIcon(g, i);
			g.translate(arrowX0, arrowY0);
			drawPlayerMarker(g, i);
			g.translate(-arrowX0, -arrowY0);
			// offsetX keeps pace with every translate, so the final translate(-offsetX, -offsetY)
			// restores the origin.
			offsetX += iconW + 2;
			g.translate(iconW + 2, 0);
			arrowX0 += 16;
		}
		g.setFont(font);
		if (label != null) {
			int labelW = 46;
			int labelH = font.getHeight() + 2;
			// After the loop the origin sits past the third icon, so it moves back 66 px and up
			// one label height to place the box.
			g.translate(-66, -labelH);
			int labelX = labelW >> 1;
			drawFrame(g, labelX, 0 + (labelH >> 1), labelW, labelH - 2);
			// white outline behind the black label text
			g.setColor(16777215);
			g.drawString(label, labelX, 1, 17);
			g.drawString(label, labelX, 3, 17);
			g.drawString(label, labelX - 1, 2, 17);
			g.drawString(label, labelX + 1, 2, 17);
			g.setColor(0);
			g.drawString(label, labelX, 2, 17);
			g.translate(66, labelH);
		}
		Sisyphus.drawSprite(textId, g, 0, 0, 10);
		g.translate(-offsetX, -offsetY);
	}

	final void drawMeterIcon(Graphics g, int idx) {
		int meterKind = 6;
		short screenState = stateMachine.getCurrent();
		// In the curl state, sprite 7 replaces 6 when steer is 0 and this icon's curl is 0, or
		// both are 2.
		if (screenState == 6) {
			int currentSteer = player.getSteer();
			if (((currentSteer == 0) && (curlFrames[idx] == 0))
					|| (((currentSteer == 2) && (curlFrames[idx] == 2))))
				meterKind = 7;
		}
		Sisyphus.drawSprite(meterKind, g, 0, 0, 20);
		int lineY;
		// In the aim state, sprite 15 sits at one third of the height and the glyph at two thirds.
		// Otherwise the glyph is centred vertically.
		if (screenState == 5) {
			lineY = Sisyphus.getSpriteHeight(6) * 2 / 3;
			Sisyphus.drawSprite(15, g, Sisyphus.getSpriteWidth(6) >> 1,
					Sisyphus.getSpriteHeight(6) - lineY, 3);
		} else
			lineY = Sisyphus.getSpriteHeight(6) >> 1;
		int frameId;
		switch (screenState) {
		case 4:
			// heightFrames is reversed: idx 0 maps to value 2 and frame 18, while idx 2 maps to
			// value 0 and frame 20.
			switch (heightFrames[idx]) {
			case 0:
				frameId = 20;
				break;
			case 1:
				frameId = 19;
				break;
			default:
				frameId = 18;
			}
			break;
		case 5:
			switch (aimFrames[idx]) {
			case 0:
				frameId = 16;
				break;
			case 1:
				frameId = 17;
				break;
			default:
				frameId = 18;
			}
			break;
		default:
			switch (curlFrames[idx]) {
			case 0:
				frameId = 21;
				break;
			case 1:
				frameId = 22;
				break;
			default:
				frameId = 23;
			}
		}
		Sisyphus.drawSprite(frameId, g, Sisyphus.getSpriteWidth(6) >> 1, lineY,
				3);
	}

	final void drawPlayerMarker(Graphics g, int idx) {
		// Sprite 8 is drawn with frame 9, 10 or 11 centred on it according to idx.
		Sisyphus.drawSprite(8, g, 0, 0, 20);
		int frameId;
		switch (idx) {
		case 0:
			frameId = 9;
			break;
		case 1:
			frameId = 10;
			break;
		default:
			frameId = 11;
		}
		Sisyphus.drawSprite(frameId, g, Sisyphus.getSpriteWidth(8) >> 1,
				Sisyphus.getSpriteHeight(8) >> 1, 3);
	}

	private final void drawPlayers(Graphics g) {
		if (arena.isIdle()) {
			Sisyphus.drawSprite(24, g, 60, 38, 17);
			Sisyphus.drawSprite(25, g, 87, 38, 3);
			Sisyphus.drawSprite(26, g, 114, 38, 17);
			Sisyphus.drawSprite(27, g, 34, 81, 36);
			Sisyphus.drawSprite(28, g, 140, 81, 40);
		}
	}

	private void drawTurnArrow(Graphics g) {
		// blinks every 500 ms while the timer runs
		if ((timer > 0) && ((timer / 500) % 2 == 0)) {
			int fIdLeft;
			int fIdRight;
			boolean lIsPlayerTurn;
			boolean rIsPlayerTurn;
			// Sprite 1 goes to the position of the side whose turn it is. Against the computer,
			// the other side's sprite is skipped. Example: timer 3400 gives 3400/500 = 6, even, so
			// it is shown; 3600 gives 7 and is hidden.
			if (playerOne) {
				fIdLeft = 1;
				fIdRight = 2;
				lIsPlayerTurn = true;
				rIsPlayerTurn = !vsComputer;
			} else {
				fIdLeft = 2;
				fIdRight = 1;
				lIsPlayerTurn = !vsComputer;
				rIsPlayerTurn = true;
			}
			if (lIsPlayerTurn)
				Sisyphus.drawSprite(fIdLeft, g, 68, 83, 3);
			if (rIsPlayerTurn)
				Sisyphus.drawSprite(fIdRight, g, 85, 48, 3);
		}
	}

	private void drawBoard(Graphics g) {
		// The draw order is swapped in mode 1, so the arena is painted over the player.
		if (player.getMode() == 1) {
			player.draw(g);
			arena.paint(g);
		} else {
			arena.paint(g);
			player.draw(g);
		}
		int fIdHand;
		// In state 9 the offset rises through 0..3 as the timer runs out. Example: timer 200 gives
		// 800/500 = 1 and offset 2, and timer 100 gives offset 3. Earlier states use 0 and later
		// states use 3.
		if (stateMachine.getCurrent() == 9) {
			if (timer < 0)
				fIdHand = 0;
			else
				fIdHand = Math.max(0, 3 - ((timer << 2) / 500));
		} else if (stateMachine.getCurrent() < 9)
			fIdHand = 0;
		else
			fIdHand = 3;
		// Offset 3 for either player (35 or 40) also draws the next sprite above it.
		if (playerOne)
			fIdHand += 32;
		else
			fIdHand += 37;
		Sisyphus.drawSprite(fIdHand, g, 50, 190, 36);
		if ((fIdHand == 32 + 3) || (fIdHand == 32 + 8)) {
			Sisyphus.drawSprite(fIdHand + 1, g, 49, 121, 40);
		}
	}

	private void drawShotMarker(Graphics g) {
		int fIdResult;
		// Mode 1 shows sprite 29, mode 3 shows 30, and anything else shows 31.
		switch (player.getMode()) {
		case 1:
			fIdResult = 29;
			break;
		case 3:
			fIdResult = 30;
			break;
		default:
			fIdResult = 31;
		}
		int delta;
		// Before the first tick timer is -1, which is treated as 2000, the start value for state
		// 11.
		if (timer < 0)
			delta = 2000;
		else
			delta = timer;
		// slides in during the first 250 ms and out during the last 250 ms
		int shiftX = 0;
		// travel = 88 + half the sprite width. At 2000 the centre is at -width/2, at 1750 it
		// reaches x 88, and at 0 it lands at 176 + width/2.
		if (delta >= 1750) {
			shiftX -= (88 + (Sisyphus.getSpriteWidth(fIdResult) >> 1))
					* (delta - 1750) / 250;
		} else if (delta < 250) {
			int travel = 88 + (Sisyphus.getSpriteWidth(fIdResult) >> 1);
			shiftX += travel - (delta * travel) / 250;
		}
		Sisyphus.drawSprite(fIdResult, g, 88 + shiftX, 104, 3);
	}

	private void drawScores(Graphics g, int x, int y) {
		// Each frame is centred on (x, y), and x and y are moved to its top-left for the cells.
		// Sprite 5 marks a success and 4 a miss, in 16-px columns per turn.
		if (isFinalRound()) {
			drawFrame(g, x, y, 2 << 3, 4 << 3);
			x -= 8;
			y -= 2 << 3;
			Sisyphus.drawSprite(shotResults[0][0] ? 5 : 4, g, x, y, 20);
			if (!playerOne)
				Sisyphus.drawSprite(shotResults[1][0] ? 5 : 4, g, x, y + 16, 20);
		} else {
			drawFrame(g, x, y, 10 << 3, 4 << 3);
			x -= 5 << 3;
			y -= 2 << 3;
			for (int i = 0; i <= turnCount; i++) {
				Sisyphus.drawSprite(shotResults[0][i] ? 5 : 4, g, x, y, 20);
				// Player two's cell for the current turn is omitted while player one has played
				// and player two has not.
				if ((i != turnCount) || !playerOne)
					Sisyphus.drawSprite(shotResults[1][i] ? 5 : 4, g, x, y + 16,
							20);
				x += 16;
			}
			Sisyphus.drawSprite(1, g, 0, y, 20);
			Sisyphus.drawSprite(2, g, 0, y + 16, 20);
		}
	}

	private void drawMessage(Graphics g, String text) {
		// Frame height equals text height, so drawOutlinedLines gets zero leading.
		String[] lines = wrapText(Tables.defaultFont, text, 132);
		int textH = lines.length * Tables.defaultFont.getHeight();
		int frameH = textH;
		drawFrame(g, 88, 104, 132, frameH);
		drawOutlinedLines(g, Tables.defaultFont, 0, lines, 88, 104, 132,
				frameH);
	}

	// Bevelled border around a box of 16-pixel tiles centred on the point.
	private final void drawFrame(Graphics g, int centerX, int centerY, int w,
			int h) {
		// Sizes are rounded up to whole 16-px tiles. Example: w 46 gives 3 tiles, 48 px, with x0 =
		// centerX - 24.
		int tilesW = (w + 15) / 16;
		int tilesH = (h + 15) / 16;
		int pixW = tilesW * 16;
		int pixH = tilesH * 16;
		int x0 = centerX - ((tilesW * 16) >> 1);
		int y0 = centerY - ((tilesH * 16) >> 1);

		// Two rings of lines are drawn 1 and 2 px outside the tile area. They must come before the
		// loop, because the loop advances y0.
		g.setColor(7566203);
		g.drawLine(x0 - 1, y0, x0 - 1, y0 + (pixH - 1));
		g.drawLine(x0 + pixW, y0, x0 + pixW, y0 + (pixH - 1));
		g.setColor(5397099);
		g.drawLine(x0 - 1, y0 - 1, x0 + pixW, y0 - 1);
		g.setColor(7566203);
		g.drawLine(x0 - 1, y0 + pixH, x0 + pixW, y0 + pixH);
		g.setColor(12434902);
		g.drawLine(x0 - 2, y0 - 2, x0 - 2, y0 + pixH + 1);
		g.drawLine(x0 + pixW + 1, y0 - 2, x0 + pixW + 1, y0 + pixH + 1);
		g.setColor(16250879);
		g.drawLine(x0 - 2, y0 - 2, x0 + pixW + 1, y0 - 2);
		g.setColor(10855869);
		g.drawLine(x0 - 2, y0 + pixH + 1, x0 + pixW + 1, y0 + pixH + 1);

		for (int u = 0; u < tilesH; u++) {
			int x = x0;
			for (int v = 0; v < tilesW; v++) {
				Sisyphus.drawSprite(3, g, x, y0, 20);
				x += 16;
			}
			y0 += 16;
		}
	}

	private final void drawOutlinedLines(Graphics g, Font font, int color,
			String[] lines, int x, int centerY, int maxW, int maxH) {
		int lineH = font.getHeight();
		int textH = lineH * lines.length;
		// Any height beyond the text is spread between lines, and a single line gets none. The
		// block is then centred on centerY.
		int leading = lines.length == 1 ? 0 : (maxH - textH)
				/ (lines.length - 1);
		int y = centerY - ((textH + leading * (lines.length - 1)) >> 1);
		int rowH = leading + lineH;
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			// White copies offset one pixel in each direction form an outline behind the coloured
			// text.
			g.setColor(16777215);
			g.drawString(lines[i], x - 1, y, 17);
			g.drawString(lines[i], x + 1, y, 17);
			g.drawString(lines[i], x, y - 1, 17);
			g.drawString(lines[i], x, y + 1, 17);
			g.setColor(color);
			g.drawString(lines[i], x, y, 17);
			y += rowH;
		}
	}

	private final String[] wrapText(Font font, String text, int pixMax) {
		// Greedy wrapping: the text from cursor to i is measured, and a break is made once it
		// reaches pixMax.
		Vector sink = new Vector();
		int cursor = 0;
		int breakIndex = 0;
		for (int i = 1; i <= text.length(); i++) {
			int stringW = font.substringWidth(text, cursor, i - cursor);
			// The break goes at the last space after cursor if there is one. Otherwise it goes one
			// character back, but a line always keeps at least one character.
			if (stringW >= pixMax) {
				if (breakIndex > cursor)
					i = breakIndex;
				else if (i - cursor > 1)
					i--;
				sink.addElement(text.substring(cursor, i));
				// A space at the break is skipped so the next line does not start with it.
				if ((text.charAt(i) == ' ') && (i < text.length() - 1))
					i++;
				cursor = i;
			} else if (i == text.length()) {
				sink.addElement(text.substring(cursor, i));
			} else if (text.charAt(i) == ' ') {
				breakIndex = i;
			}
		}
		String[] lines = new String[sink.size()];
		for (int u = 0; u < sink.size(); u++)
			lines[u] = (String) sink.elementAt(u);
		return lines;
	}
}
