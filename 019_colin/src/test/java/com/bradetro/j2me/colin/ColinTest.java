package com.bradetro.j2me.colin;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import com.bradetro.j2me.test.Host;

/**
 * Drives 019's ColinMidlet in MicroEmulator's headless host on its 128x128 device: one test a
 * job, then the rules the jobs rest on. Each test starts the MIDlet afresh; checks run in
 * ColinBody.
 */
public class ColinTest {

    private MIDlet m;

    private void run(String method) throws Throwable {
        m = Host.start("com.bradetro.j2me.colin.ColinMidlet", "--rms", "memory", "--device",
                "device/colin128.xml");
        Host.run(m, "com.bradetro.j2me.colin.ColinBody", method);
    }

    /** The host would save this MIDlet into the next one's store as it starts: end it unsaved. */
    @After
    public void end() throws Throwable {
        Host.run(m, "com.bradetro.j2me.colin.ColinBody", "end");
    }

    @Test public void intro() throws Throwable { run("intro"); }
    @Test public void mainMenu() throws Throwable { run("mainMenu"); }
    @Test public void newRace() throws Throwable { run("newRace"); }
    @Test public void race() throws Throwable { run("race"); }
    @Test public void pause() throws Throwable { run("pause"); }
    @Test public void lap() throws Throwable { run("lap"); }
    @Test public void result() throws Throwable { run("result"); }
    @Test public void unlocks() throws Throwable { run("unlocks"); }
    @Test public void rewin() throws Throwable { run("rewin"); }
    @Test public void lapTimes() throws Throwable { run("lapTimes"); }
    @Test public void options() throws Throwable { run("options"); }
    @Test public void lapRecords() throws Throwable { run("lapRecords"); }
    @Test public void help() throws Throwable { run("help"); }
    @Test public void saveLoad() throws Throwable { run("saveLoad"); }
    @Test public void quit() throws Throwable { run("quit"); }
    @Test public void cheats() throws Throwable { run("cheats"); }
}
