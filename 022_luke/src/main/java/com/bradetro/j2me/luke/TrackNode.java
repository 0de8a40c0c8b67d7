package com.bradetro.j2me.luke;

/**
 * Obstacle list node: lateral x and distance down the course of one object of a MotionState's
 * type (null for the list head). RaceCanvas walks forward along next.
 */
public class TrackNode
{

	public TrackNode next;
	public TrackNode prev;
	public int x;
	public int distance;
	public MotionState motion;

	public TrackNode(MotionState motion, int x, int distance)
	{
		this.x = x;
		this.motion = motion;
		this.distance = distance;
	}
}
