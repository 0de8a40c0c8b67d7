/*
 * Holds three parallel six-entry tables of timing thresholds; at every index the high value
 * exceeds the mid, which exceeds the low.
 */
package com.bradetro.j2me.luke;

/**
 * Lookup tables of timing thresholds.
 */
public class Thresholds
{
  final public static int[] highTimes = { 2500, 2300, 2100, 2100, 2100, 2300};

  final public static int[] midTimes = { 2000, 1900, 1700, 1700, 1700, 1900};

  final public static int[] lowTimes = { 1600, 1500, 1400, 1400, 1400, 1500};

}
