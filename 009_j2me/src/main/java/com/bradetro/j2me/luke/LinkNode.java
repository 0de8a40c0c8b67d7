/*
 * Doubly linked list node holding a key, a score and its owning TrackPosition.
 */
package com.bradetro.j2me.luke;

public class LinkNode
{

	public LinkNode next;
	public LinkNode prev;
	public int key;
	public int score;
	public TrackPosition owner;

	public LinkNode(TrackPosition owner, int key, int score)
	{
		this.key = key;
		this.owner = owner;
		this.score = score;
	}
}
