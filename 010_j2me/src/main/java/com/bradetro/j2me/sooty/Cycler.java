/*
 * Steps index from base toward base + count; each wrap back to base raises current by one, and
 * current wraps from min + range back to min. Example: Cycler(0, 2, 0, 3).next() gives 0, 1, 1, 2,
 * 2, 0.
 */
package com.bradetro.j2me.sooty;

public class Cycler
{
  protected int index;
  protected int base;
  protected int end;

  public int current;
  protected int min;
  protected int max;

  public Cycler (int index, int count, int current, int range)
  {
    this.base = index;
    this.index = index;

    this.end = index + count;

    this.min = current;
    this.current = current;

    this.max = current + range;
  }

  public int next ()
  {
    index++;
    if (index >= end)
    {
      index = base;
      current++;
      if (current >= max)
      {
        current = min;
      }
    }
    return current;
  }
}
