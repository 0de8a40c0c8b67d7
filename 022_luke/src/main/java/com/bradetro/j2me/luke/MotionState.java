package com.bradetro.j2me.luke;

public class MotionState
{
  /**
   * Current state number.
   */
  public int current = -1;

  /**
   * Kind of motion this state tracks.
   */
  public final int type;

  /**
   * Half of the order passed to set().
   */
  public int base;

  /**
   * Target value; five times the base for type 1.
   */
  public int target;

  /**
   * Limit passed to set().
   */
  public int limit;


  public MotionState(int state)
  {
    type = state;
  }


  /**
   * Set the current state
   */
  public void set(int state, int order, int normalState)
  {
    current = state;
    // The arithmetic shift rounds toward negative infinity: order 7 gives base 3, and -3 gives -2.
    base = order >> 1;
    limit = normalState;
    target = base;

    if (type == 1)
    {
      // For example, order 7 gives a target of 15.
      target = base * 5;
    }
  }

}
