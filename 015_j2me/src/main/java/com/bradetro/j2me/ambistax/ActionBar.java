/*
 * Animates and scores a vertical stack of twelve tile slots, with slot 0 drawn at the bottom.
 * select moves the cursor and start hands over a tile; update then advances a state machine by
 * elapsed milliseconds. It opens a gap at the cursor (PICK), slides the tile in (PUT) and lets
 * gaps close (CANCEL). It then clears each run of three or more matching tiles (GROUP), shows a
 * clear-the-bar bonus (GROUP_BONUS) and rests in FREE until reset. slotLevels holds per-slot pixel
 * gaps that draw adds beneath each tile, so tiles rise and fall smoothly.
 */
package com.bradetro.j2me.ambistax;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ActionBar {

	// UI states
	private static final int EMPTY = 0;
	private static final int PICK = EMPTY + 1;
	private static final int PUT = PICK + 1;
	private static final int CANCEL = PUT + 1;
	private static final int GROUP = CANCEL + 1;
	private static final int GROUP_BONUS = GROUP + 1;
	private static final int FREE = GROUP_BONUS + 1;
	private static final int SLOTS = 12;
	private static final int SLOT_HEIGHT = 5;
	private static final int BAR_WIDTH = 15;
	private static final int FILL_TIME = 200;
	private static final int PICK_TIME = 250;
	private static final int MOVE_TIME = 400;
	private static final int GROUP_TIME = 1000;
	private static final int GROUP_FRAMES = 9;
	private static final int WAIT = 1000;
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int state = EMPTY;
	private Tile[] cards = new Tile[SLOTS];
	/**
	 * Extra pixels drawn below each slot's tile; a nonzero level lifts that tile and every tile
	 * above it.
	 */
	private int[] slotLevels = new int[SLOTS];
	/**
	 * Slot the incoming tile goes into; select changes it only in EMPTY.
	 */
	private int cursor;
	private Tile card;
	/**
	 * Horizontal pixel distance of the incoming tile from the bar; PUT slides it to zero.
	 */
	private int offset;
	private int speed;
	private Image icon;
	private Tile runCard;
	/**
	 * runStart is the run's first slot and runEnd is one past its last; in GROUP_BONUS they are
	 * set to 0 and 3 only to place the bonus number.
	 */
	private int runStart;
	private int runEnd;
	/**
	 * Milliseconds left in GROUP or GROUP_BONUS.
	 */
	private int timer;
	private int iconFrame;
	private int points;
	private int bonus;
	private ScoreTracker source; // Supplies the score for runs and the bonus for clearing the bar.

	ActionBar(ScoreTracker source) {
		for (int i = 0; i < SLOTS; i++) {
			cards[i] = new Tile();
			slotLevels[i] = 0;
		}
		cursor = 0;
		card = null;
		offset = 0;
		speed = 0;
		icon = null;
		runCard = null;
		runStart = 0;
		runEnd = 0;
		timer = 0;
		iconFrame = 0;
		points = 0;
		bonus = 0;
		this.source = source;
	}

	/**
	 * FREE and unknown states do nothing, so the bar rests until reset.
	 */
	final void update(int elapsed) {
		switch (state) {
		case EMPTY:
		case PICK:
			fillSlots(elapsed);
			break;
		case PUT:
			finishMove(elapsed);
			break;
		case CANCEL:
			drainSlots(elapsed);
			break;
		case GROUP:
			shrinkIcon(elapsed);
			break;
		case GROUP_BONUS:
			countdownBonus(elapsed);
			break;
		default:
			break;
		}
	}

	/**
	 * Ignored outside EMPTY or for a slot outside 0 to 11.
	 */
	final void select(int slot) {
		if ((state == EMPTY) && (slot >= 0) && (slot < SLOTS)) {
			cursor = slot;
		}
	}

	final void start(Tile newCard, int newOffset) {
		if (state == EMPTY) {
			card = newCard;
			offset = newOffset;
			// Speed is in pixels per second so the slide lasts MOVE_TIME: an offset of 40 gives
			// 1000*40/400 = 100, so a 100 ms frame moves the tile 10 pixels.
			speed = Math.max(1, GROUP_TIME * Math.abs(newOffset) / MOVE_TIME);
			state = PICK;
		}
	}

	/**
	 * Only a finished bar is reopened; the cursor returns to the bottom slot.
	 */
	final void reset() {
		if (state == FREE) {
			cursor = 0;
			state = EMPTY;
		}
	}

	final boolean isDone() {
		return (state == FREE);
	}

	/**
	 * collapse keeps empty tiles above filled ones, so a tile in the top slot means every slot is
	 * used.
	 */
	final boolean isFull() {
		return !cards[SLOTS - 1].isEmpty();
	}

	final void draw(Graphics graphics, int x, int y) {
		final int height = SLOTS * SLOT_HEIGHT;
		// Walks up from the bar's bottom edge, adding each slot's gap before its tile.
		int slotY = y + height;
		for (int s = 0; s < SLOTS; s++) {
			slotY -= slotLevels[s];
			slotY -= SLOT_HEIGHT;
			cards[s].draw(graphics, x, slotY);
		}
		if (state == GROUP) {
			if ((icon == null) && (runCard != null)) {
				icon = runCard.getImage(iconFrame);
			}
			if (icon != null) {
				// Icons sit at the run's unlifted positions. findRun left a gap of run length
				// times SLOT_HEIGHT at runStart, so the tiles above still appear where they were
				// and the icons fill the vacated slots.
				int iconY = (y + height) - ((runStart + 1) * SLOT_HEIGHT);
				for (int slot = runStart; slot < runEnd; slot++) {
					MediaUtil.drawImage(graphics, icon, x, iconY);
					iconY -= SLOT_HEIGHT;
				}
			}
		}
		if ((state == GROUP) || (state == GROUP_BONUS)) {
			// The number rises from the run's lowest slot at timer GROUP_TIME to its highest at
			// zero: for runStart 2 and runEnd 5 it starts 13 and ends 23 pixels above the bottom.
			final int bonusY = y + height - (SLOT_HEIGHT * runEnd) + 2 + (SLOT_HEIGHT * (runEnd - (runStart + 1)) * timer / GROUP_TIME);
			KujuMidlet.drawNumber(graphics, state == GROUP ? points : bonus, x + 8, bonusY);
		}
		if ((state == PICK) || (state == PUT)) {
			// Places the incoming tile in the gap opened under slot cursor.
			int cardY = (y + height) - (SLOT_HEIGHT * (cursor + 1));
			for (int s = 0; s < cursor; s++) {
				cardY -= slotLevels[s];
			}
			card.draw(graphics, x + offset, cardY);
		}
		graphics.setColor(0x000000);
		graphics.drawRect(x, y, BAR_WIDTH, height - 1);
	}

	/**
	 * Field order must match write exactly; icon is not stored and is fetched again from runCard
	 * and iconFrame when null.
	 */
	final void read(DataInputStream stream) throws IOException {
		state = stream.readInt();
		cursor = stream.readInt();
		offset = stream.readInt();
		speed = stream.readInt();
		runStart = stream.readInt();
		runEnd = stream.readInt();
		timer = stream.readInt();
		iconFrame = stream.readInt();
		points = stream.readInt();
		bonus = stream.readInt();
		for (int i = 0; i < SLOTS; i++) {
			cards[i].read(stream);
			slotLevels[i] = stream.readInt();
		}
		card = new Tile();
		card.read(stream);
		// Mirrors write, which stores runCard only in GROUP.
		if (state == GROUP) {
			runCard = new Tile();
			runCard.read(stream);
		}
	}

	final void write(DataOutputStream stream) throws IOException {
		stream.writeInt(state);
		stream.writeInt(cursor);
		stream.writeInt(offset);
		stream.writeInt(speed);
		stream.writeInt(runStart);
		stream.writeInt(runEnd);
		stream.writeInt(timer);
		stream.writeInt(iconFrame);
		stream.writeInt(points);
		stream.writeInt(bonus);
		for (int i = 0; i < SLOTS; i++) {
			cards[i].write(stream);
			stream.writeInt(slotLevels[i]);
		}
		// Writes an empty tile when none is held, so read can always read one.
		if (card == null) {
			card = new Tile();
		}
		card.write(stream);
		// Only GROUP's drawing uses runCard, so no other state stores it.
		if (state == GROUP) {
			runCard.write(stream);
		}
	}

	/**
	 * In EMPTY the cursor slot opens a 2-pixel hint gap, and in PICK a full SLOT_HEIGHT gap for
	 * the incoming tile. The pixels it grows by are then taken from the other gaps, bottom up, so
	 * those gaps close at the same pace. Example: a 100 ms frame in PICK gives speed 5*100/200 =
	 * 2.
	 */
	private final void fillSlots(int elapsed) {
		int speed;
		int slotMax;
		if (state == EMPTY) {
			slotMax = 2;
			speed = Math.max(1, (slotMax * elapsed) / PICK_TIME);
		} else {
			slotMax = SLOT_HEIGHT;
			speed = Math.max(1, (SLOT_HEIGHT * elapsed) / FILL_TIME);
		}
		final int filled = countFilled();
		// A cursor above the stack needs no gap, so the whole speed goes to closing the others.
		if (cursor < filled) {
			speed = Math.min((slotMax - slotLevels[cursor]), speed);
			slotLevels[cursor] += speed;
		}
		for (int s = 0; (s < filled) && (speed > 0); s++) {
			if (s != cursor) {
				if (speed > slotLevels[s]) {
					speed = Math.max(0, speed - slotLevels[s]);
					slotLevels[s] = 0;
				} else {
					slotLevels[s] -= speed;
					speed = 0;
				}
			}
		}
		for (int s = filled; s < SLOTS; s++) {
			slotLevels[s] = 0;
		}
		// No hint gap is shown under the bottom slot while waiting.
		if (state == EMPTY) {
			slotLevels[0] = 0;
		}
		// PICK ends when the cursor gap is full and every other gap is closed.
		if (state == PICK) {
			boolean finished = true;
			if ((cursor < filled) && (slotLevels[cursor] < slotMax)) {
				finished = false;
			}
			for (int s = 0; (s < filled) && finished; s++) {
				if ((s != cursor) && (slotLevels[s] > 0)) {
					finished = false;
				}
			}
			if (finished) {
				state = PUT;
			}
		}
	}

	/**
	 * Moves offset toward zero from either side without overshoot; on arrival the tile is inserted
	 * and the bar settles in CANCEL.
	 */
	private final void finishMove(int elapsed) {
		final int step = Math.max(1, (speed * elapsed) / 1000);
		if (offset < 0) {
			offset = Math.min(offset + step, 0);
		} else {
			offset = Math.max(offset - step, 0);
		}
		if (offset == 0) {
			insertCard(card, cursor);
			cursor = 0;
			state = CANCEL;
		}
	}

	/**
	 * Closes gaps bottom up with a shared budget of SLOT_HEIGHT pixels per FILL_TIME. It looks for
	 * a run only once all gaps are closed, so clearing waits for tiles to land.
	 */
	private final void drainSlots(int elapsed) {
		int speed = Math.max((SLOT_HEIGHT * elapsed) / FILL_TIME, 1);
		boolean finished = true;
		for (int s = 0; s < SLOTS; s++) {
			if (slotLevels[s] > 0) {
				finished = false;
				if (speed > slotLevels[s]) {
					speed = Math.max(0, speed - slotLevels[s]);
					slotLevels[s] = 0;
				} else {
					slotLevels[s] -= speed;
					speed = 0;
				}
			}
		}
		if (finished) {
			findRun();
			if (runCard != null) {
				state = GROUP;
			} else if (bonus > 0) {
				timer = WAIT;
				runStart = 0;
				runEnd = runStart + 3;
				state = GROUP_BONUS;
				KujuMidlet.playSound(7);
			} else {
				state = FREE;
			}
		}
	}

	/**
	 * Steps iconFrame down from GROUP_FRAMES toward 0 as timer runs out; 500 ms left gives
	 * 9*500/1000 = 4. Clearing icon makes draw fetch the new frame. Afterwards CANCEL lets the
	 * tiles above fall and checks for another run.
	 */
	private final void shrinkIcon(int elapsed) {
		timer -= elapsed;
		if (timer > 0) {
			final int frame = GROUP_FRAMES * timer / GROUP_TIME;
			if (frame < iconFrame) {
				iconFrame = frame;
				icon = null;
			}
		} else {
			state = CANCEL;
		}
	}

	private final void countdownBonus(int elapsed) {
		timer -= elapsed;
		if (timer <= 0) {
			bonus = 0;
			state = FREE;
		}
	}

	/**
	 * Scans up from slot 0 for the first span of three or more consecutive same-type tiles, ending
	 * at an empty slot or the top. Example: A A B B B then empty gives runStart 2 and runEnd 5.
	 */
	private final void findRun() {
		runEnd = 0;
		runStart = 0;
		boolean done = false;
		int runCount = 0;
		while (!done && (runEnd < SLOTS)) {
			runEnd++;
			if ((runEnd == SLOTS) || cards[runEnd].isEmpty() || !cards[runEnd].sameType(cards[runStart])) {
				runCount = runEnd - runStart;
				if (runCount >= 3) {
					done = true;
				} else {
					runStart = runEnd;
				}
			}
		}
		if (done) {
			runCard = cards[runStart];
			icon = null;
			timer = GROUP_TIME;
			iconFrame = GROUP_FRAMES;
			// The sound index is capped at 3.
			KujuMidlet.playSound(Math.min(source.getCount(), 3));
			points = source.scoreGroup(runCount);
			// A bonus is given only when the run holds every tile in the bar.
			if (runCount == countFilled()) {
				bonus = source.scoreBonus();
			} else {
				bonus = 0;
			}
			// Each removal collapses the rest down into runStart and adds SLOT_HEIGHT to its gap,
			// leaving a gap equal to the run's height.
			while (runCount-- > 0) {
				resetSlot(runStart);
			}
		} else {
			runCard = null;
		}
	}

	/**
	 * Shifts the tiles above slot up by one, overwriting the top slot's tile, then clears all
	 * gaps. collapse pulls the tile down, with a gap so it visibly falls, if it landed above an
	 * empty slot.
	 */
	private final void insertCard(Tile newCard, int slot) {
		for (int s = SLOTS - 1; (s > slot) && (s > 0); s--) {
			cards[s] = cards[s - 1];
		}
		cards[slot] = newCard;
		for (int s = 0; s < SLOTS; s++) {
			slotLevels[s] = 0;
		}
		collapse();
	}

	private final void resetSlot(int slot) {
		cards[slot] = new Tile();
		collapse();
	}

	/**
	 * Repeats until no empty tile lies below the topmost filled one. Each pass shifts the rest
	 * down, puts an empty tile at the top and adds SLOT_HEIGHT at that slot, so the tiles above
	 * keep their drawn position until the gap drains.
	 */
	private final void collapse() {
		boolean drain = true;
		while (drain) {
			drain = false;
			final int filled = countFilled();
			for (int s = 0; (s < filled) && !drain; s++) {
				if (cards[s].isEmpty()) {
					for (int t = s; t < (SLOTS - 1); t++) {
						cards[t] = cards[t + 1];
					}
					cards[SLOTS - 1] = new Tile();
					slotLevels[s] += SLOT_HEIGHT;
					drain = true;
				}
			}
		}
	}

	/**
	 * Counts up to and including the highest non-empty slot.
	 */
	private final int countFilled() {
		int filled = SLOTS;
		while ((filled > 0) && cards[filled - 1].isEmpty()) {
			filled--;
		}
		return filled;
	}
}
