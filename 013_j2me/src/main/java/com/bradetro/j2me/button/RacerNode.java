package com.bradetro.j2me.button;

/**
 * A node of a circular doubly linked ring. value is the position along the track, compared modulo
 * trackLength, and distance shifts the sprite sideways.
 */
public class RacerNode {
	public Lane sprite;
	public int distance;
	public int value;

	public RacerNode next;
	public RacerNode prev;

	/**
	 * A new node is a ring of one.
	 */
	public RacerNode(Lane sprite, int distance, int value) {
		this.distance = distance;
		this.sprite = sprite;
		this.value = value;
		this.next = this.prev = this;
	}

	/**
	 * Inserts the node before this one, which is the tail when this is the head.
	 */
	public void link(RacerNode node) {
		prev.next = node;
		node.prev = prev;
		node.next = this;
		prev = node;
	}

	// Walks the circular list to the first node reaching the given value,
	// passing the end node at most once; with prev set returns the node before.
	public RacerNode findNode(int value, int trackLength, RacerNode end,
			boolean prev) {
		RacerNode node = this;

		boolean wrapped = false;

		while ((wrapped == false && node.value < value)
				|| (wrapped == true && (node.value + trackLength < value && node != this))) {
			node = node.next;

			if (wrapped == false) {
				if (node == end) {
					wrapped = true;
				}
			} else {
				if (node == end) {
					break;
				}
			}
		}

		return prev ? node.prev : node;
	}

	/**
	 * Bubble sort by ascending value. A swapped node is compared again at its new place, and the
	 * smallest node is returned as the head.
	 */
	public RacerNode sort() {
		RacerNode head = this;
		RacerNode node;

		boolean swapped;
		do {
			swapped = false;
			node = head;
			while (node.next != head) {
				if (node.value > node.next.value) {
					node.swapWithNext();
					swapped = true;

					if (node == head) {
						head = node.prev;
					}
				} else {
					node = node.next;
				}
			}
		} while (swapped != false);

		return head;
	}

	public void swapWithNext() {
		// In a ring of two, swapping leaves the links as they are.
		if (this.next.next == this) {
			return;
		}
		// Save next.next before the links change.
		final RacerNode nextNext = this.next.next;

		prev.next = this.next;

		this.next.prev = prev;
		this.next.next.prev = this;

		this.next.next = this;
		prev = this.next;
		this.next = nextNext;
	}

	public int distanceTo(RacerNode node, int trackLength) {
		int distance;
		// A node behind counts as ahead across the line when that is within 12288. With
		// trackLength 40960, going from 40000 to 1000 gives 1960.
		if (((distance = node.value - this.value) < 0)) {
			if (distance + trackLength <= 12288) {
				distance += trackLength;
			}
		}
		return distance;
	}
}
