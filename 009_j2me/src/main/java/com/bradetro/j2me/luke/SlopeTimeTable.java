package com.bradetro.j2me.luke;

/**
 * Three parallel tables of six entries; at every index gold exceeds silver, which exceeds bronze.
 */
public class SlopeTimeTable {
	
	// The gold, silver and bronze times
	public static final int[] goldTimes = {3500, 3500, 3700, 2100, 2100, 2300};
	public static final int[] silverTimes = {2500, 2500, 2500, 1700, 1700, 1900};
	public static final int[] bronzeTimes = {1200, 1200, 1200, 1400, 1400, 1500};
	
	// Constructor
	public SlopeTimeTable() { }

}
