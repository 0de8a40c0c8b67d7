/*
 * Starts one SootyMidlet on the 128x128 device description before any test, and brings it to level
 * 1's intro with RulesBody.intro. Each test then runs one RulesBody method by name inside the
 * MIDlet's class loader. All tests share that instance, so state one body leaves behind is seen by
 * the bodies that run after it.
 */
package com.bradetro.j2me.sooty;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bradetro.j2me.test.Host;

/** The rules the jobs rest on, on one MIDlet that shows the intro of level 1. */
public class RulesTest {

    private static MIDlet m;

    @BeforeClass
    public static void start() throws Throwable {
        m = Host.start("com.bradetro.j2me.sooty.SootyMidlet", "--device", "device/sooty128.xml");
        Host.run(m, "com.bradetro.j2me.sooty.RulesBody", "intro");
    }

    @Test
    public void addScore() throws Throwable {
        Host.run(m, "com.bradetro.j2me.sooty.RulesBody", "addScore");
    }

    @Test
    public void computeScore() throws Throwable {
        Host.run(m, "com.bradetro.j2me.sooty.RulesBody", "computeScore");
    }

    @Test
    public void saveAndLoad() throws Throwable {
        Host.run(m, "com.bradetro.j2me.sooty.RulesBody", "saveAndLoad");
    }

    @Test
    public void sight() throws Throwable {
        Host.run(m, "com.bradetro.j2me.sooty.RulesBody", "sight");
    }
}
