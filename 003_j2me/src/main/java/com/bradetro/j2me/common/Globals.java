/*
 * Holds one public static int that any class can read and write.
 */
package com.bradetro.j2me.common;

public class Globals
{
    public static int value;

}
