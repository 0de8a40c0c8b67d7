package com.bradetro.j2me.luke;

public class GameState {
	
	// Fields
	public int state;
	public int lateral;
	public int trickScore;
	public int speed;
	public byte height;
	public short maxSpeed;
	public byte acceleration;
	public byte turnRate;
	public byte turnDrag;
	
	// Default constructor
	public GameState() {
		this.state = 0;
		reset();
	}
	
	// Sets the state
	public void setState(int s) {
		// Only from state 1 can any state be set; from any other state only 4, 5 and 8 are
		// accepted, and anything else is ignored.
		if(this.state == 1 || s == 8 || s == 4
				|| s == 5) {
			this.state = s;
		}
	}

	// Activates the game
	public void activate() {
		// activate never leaves states 8 and 9.
		if(this.state != 8 && this.state != 9) {
			this.state = 1; // Active
		}
	}

	// Explicit setSpeed method
	public void setSpeed(int s) {
		this.speed = s;
	}

	// Resets attributes
	public void reset() {
		// Unlike resetState, this also clears lateral and trickScore.
		this.lateral = 0;
		this.trickScore = 0;
		this.state = 1; // Active
		this.setSpeed(32);
		this.height = 28;
	}

	// Resets the state to active, speed to default and height to default
	public void resetState() {
		this.state = 1; // Active
		this.setSpeed(32);
		this.height = 28;
	}
	
	/* 		This method will load the selected slopes data into the given game state
	* 			Given the slope ID as an index, the slope is loaded into the various
	* 			gamestate variables
	*/
	public void loadSlopeData(int index, byte[] metadata) {
		// Tables from 2568: max speeds as byte pairs, then turn rates at 2576, turn drags at 2580 and
		// accelerations at 2584, four entries each, so only index 0 to 3 stays inside its own table.
		this.maxSpeed = SkiRaceCanvas.toShort(
				metadata[2568 + (2 * index)],
				metadata[2568 + ((2 * index) + 1)]);
		this.acceleration = metadata[2584 + index];
		this.turnRate = metadata[2576 + index];
		this.turnDrag = metadata[2580 + index];
	}
}
