/*
 * Keeps a circular doubly-linked ring of nodes that each carry a buffer, a size and a position. A
 * new node links to itself; insertBefore and insert splice another node in beside it, seek walks
 * forward by position, and distanceTo measures the position gap between two nodes with
 * wrap-around.
 */
package com.bradetro.j2me.colin;

/** A node in a circular doubly-linked list with insertion and seeking methods.
 */
public class RingNode
{
	public RingNode prev;
	public RingNode next;
	public RoadPoint buffer;
	public int size;
	public int position;
	public static Thread drainThread = null;
	
	public RingNode(RoadPoint buffer, int size, int position)
	{
		this.size = size;
		this.buffer = buffer;
		this.position = position;
		
		next = this;
		prev = this;
	}
	
	/**
	 * Splices n between prev and this; n's old links are overwritten without being unlinked, so n
	 * should not still sit in another ring.
	 */
	public void insertBefore(RingNode n)
	{
		prev.next = n;
		n.prev = prev;
		n.next = this;
		prev = n;
	}
	
	public void insert(RingNode n, boolean after)
	{
		if (after)
		{
			next.prev = n;
			n.next = next;
			n.prev = this;
			next = n;
		}
		else
		{
			insertBefore(n);
		}
	}
	
	public RingNode seek(int end, int span, RingNode hint, boolean findOutside)
	{
		RingNode p = this;
		
		boolean foundHint = false;
		
		// Until hint is passed, this stops at the first node whose position reaches end; after
		// hint it keeps going until back at the start node, or until hint is met a second time.
		while (foundHint ? ((p.position + span) < end || p != this) : (p.position < end))
		{
			p = p.next;
			if (!foundHint)
			{
				foundHint = (p == hint);
			}
			else
			{
				if (p == hint)
				{
					break;
				}
			}
		}
		
		return findOutside ? p.prev : p;
	}
	
	public int distanceTo(RingNode q, int ringsize)
	{
		int delta = q.position - position;
		// Example: position 1000, q at 200, ringsize 2048 gives -800 + 2048 = 1248; with ringsize
		// 20000 the sum 19200 exceeds 16384, so -800 is returned.
		if (delta < 0 && (delta + ringsize) <= 16384)
		{
			delta += ringsize;
		}
		return delta;
	}
}
