package com.bradetro.j2me.colin;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import com.bradetro.j2me.test.Host;

/**
 * Drives ColinMidlet in MicroEmulator's headless host on its 176x208 device: one test a job,
 * then the rules the jobs rest on. Each test starts the MIDlet afresh; checks run in ColinBody.
 */
public class ColinTest {

    private MIDlet m;

    private void run(String method) throws Throwable {
        m = Host.start("com.bradetro.j2me.colin.ColinMidlet", "--rms", "memory", "--device",
                "device/colin.xml");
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
    @Test public void preview() throws Throwable { run("preview"); }
    @Test public void race() throws Throwable { run("race"); }
    @Test public void pause() throws Throwable { run("pause"); }
    @Test public void result() throws Throwable { run("result"); }
    @Test public void unlocks() throws Throwable { run("unlocks"); }
    @Test public void rewin() throws Throwable { run("rewin"); }
    @Test public void options() throws Throwable { run("options"); }
    @Test public void lapRecords() throws Throwable { run("lapRecords"); }
    @Test public void lapTimes() throws Throwable { run("lapTimes"); }
    @Test public void help() throws Throwable { run("help"); }
    @Test public void demo() throws Throwable { run("demo"); }
    @Test public void noIdleDemo() throws Throwable { run("noIdleDemo"); }
    @Test public void trackMapping() throws Throwable { run("trackMapping"); }
    @Test public void saveLoad() throws Throwable { run("saveLoad"); }
    @Test public void quit() throws Throwable { run("quit"); }
    @Test public void cheats() throws Throwable { run("cheats"); }
}
