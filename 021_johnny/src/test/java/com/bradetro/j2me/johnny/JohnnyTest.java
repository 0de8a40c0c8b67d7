/*
 * JUnit tests that each start the Johnny MIDlet through Host with the device file and then hand
 * one named body of the body class to Host.run. Of the 14 tests, 13 go through run and so use the
 * memory record store. recordsKeptAcrossStarts instead uses the file store and starts the MIDlet
 * twice, checking in the second start what the first one wrote.
 */
package com.bradetro.j2me.johnny;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/** Each test starts the MIDlet on the 176x208 device and runs one body of JohnnyBody. */
public class JohnnyTest {

    /**
     * Classes are named here as strings and passed to Host by name, so renaming the MIDlet or body
     * class, or moving the device file, breaks every test here.
     */
    static final String MIDLET = "com.bradetro.j2me.johnny.KujuMidlet",
            BODY = "com.bradetro.j2me.johnny.JohnnyBody", DEVICE = "device/johnny176.xml";

    /**
     * Each call makes its own Host.start with the memory store, so no records are carried from one
     * test into the next.
     */
    private static void run(String body) throws Throwable {
        Host.run(Host.start(MIDLET, "--rms", "memory", "--device", DEVICE), BODY, body);
    }

    @Test
    public void intro() throws Throwable {
        run("intro");
    }

    @Test
    public void modes() throws Throwable {
        run("modes");
    }

    @Test
    public void briefing() throws Throwable {
        run("briefing");
    }

    @Test
    public void header() throws Throwable {
        run("header");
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

    /** Bests go to the file store "JOHNNY"; the next start lists them. */
    @Test
    public void recordsKeptAcrossStarts() throws Throwable {
        // The file store keeps what the first MIDlet saved, so the second start can read it back.
        MIDlet m = Host.start(MIDLET, "--rms", "file", "--device", DEVICE);
        Host.run(m, BODY, "records");
        // The second start's MIDlet is left current, and the line below ends it.
        Host.run(Host.start(MIDLET, "--rms", "file", "--device", DEVICE), BODY, "recordsRead");
        // Passing true to destroyApp makes the shutdown unconditional in MIDP.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
    }

    @Test
    public void backlight() throws Throwable {
        run("backlight");
    }

    @Test
    public void targetRules() throws Throwable {
        run("targetRules");
    }
}
