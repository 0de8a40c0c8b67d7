package com.bradetro.j2me.luke;

public class TrackPosition {
	
	// The lane being occupied
	public int lane;
	
	// Half of the lane increment
	public int halfSize;
	
	// This is the entity's column position along the track
	public int column;
	
	// The collision offset, four times larger for kind 1
	public int offset;
	
	// The type of object
	public final int kind;
	
	// Default constructor
	public TrackPosition(int type) {
		this.kind = type;
		// -1 marks an object not yet placed.
		this.lane = -1;
	}
	
	// Places the object on the given lane, etc.
	public void place(int laneToBeOn, int laneIncrement, int col) {
		this.lane = laneToBeOn;
		// The shift halves and rounds down: an increment of 21 gives halfSize 10, and kind 1 then
		// gets offset 40.
		this.halfSize = laneIncrement >> 1;
		this.column = col;
		this.offset = this.halfSize;
		if(this.kind == 1) {
			this.offset = this.halfSize * 4;
		}
	}
}
