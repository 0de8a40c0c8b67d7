/*
 * Each JUnit test hands the test host a device description and the KujuMidlet class name, then
 * names one JohnnyBody method, by a string, for the host to run against the started MIDlet. All
 * tests go through run, so they differ only in that string. A renamed body in JohnnyBody needs its
 * string changed here too.
 */
package com.bradetro.j2me.johnny;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.bradetro.j2me.test.Host;

/** Each test starts the MIDlet on the 128x128 device and runs one body of JohnnyBody. */
public class JohnnyTest {

    /**
     * Declared to throw Throwable so that whatever the body throws, assertion errors included,
     * reaches JUnit as the test's failure.
     */
    private static void run(String body) throws Throwable {
        // The MIDlet is named as a string and the device is passed as an option pair, so
        // Host.start loads both rather than this class linking to them.
        MIDlet m = Host.start("com.bradetro.j2me.johnny.KujuMidlet", "--device",
                "device/johnny128.xml");
        // The body runs against the MIDlet instance just started, so each test starts the MIDlet
        // before its body runs.
        Host.run(m, "com.bradetro.j2me.johnny.JohnnyBody", body);
    }

    @Test
    public void intro() throws Throwable {
        run("intro");
    }

    @Test
    public void start() throws Throwable {
        run("start");
    }

    @Test
    public void modes() throws Throwable {
        run("modes");
    }

    @Test
    public void hiScores() throws Throwable {
        run("hiScores");
    }

    @Test
    public void help() throws Throwable {
        run("help");
    }

    @Test
    public void quit() throws Throwable {
        run("quit");
    }

    @Test
    public void briefing() throws Throwable {
        run("briefing");
    }

    @Test
    public void shoot() throws Throwable {
        run("shoot");
    }

    @Test
    public void innocent() throws Throwable {
        run("innocent");
    }

    @Test
    public void enemyFire() throws Throwable {
        run("enemyFire");
    }

    @Test
    public void cover() throws Throwable {
        run("cover");
    }

    @Test
    public void pause() throws Throwable {
        run("pause");
    }

    @Test
    public void results() throws Throwable {
        run("results");
    }

    @Test
    public void nextLevel() throws Throwable {
        run("nextLevel");
    }

    @Test
    public void records() throws Throwable {
        run("records");
    }

    @Test
    public void backlight() throws Throwable {
        run("backlight");
    }

    @Test
    public void points() throws Throwable {
        run("points");
    }

    @Test
    public void accuracy() throws Throwable {
        run("accuracy");
    }

    @Test
    public void levelWalk() throws Throwable {
        run("levelWalk");
    }
}
