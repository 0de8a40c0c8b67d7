/*
 * Runs every game test as its own JUnit test: Host starts a fresh SootyMidlet with the given
 * record store and device profile, then runs the SootyBody method whose name is passed. The bodies
 * do the checking, so a failure there fails the matching test here.
 */
package com.bradetro.j2me.sooty;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.bradetro.j2me.test.Host;

/** One test a job, then the rules: each starts the MIDlet on the 96x65 device and runs a body. */
public class SootyTest {

    private static void run(String body, String rms) throws Throwable {
        // The rms value goes to Host as the --rms option: "memory" for most tests, "file" where a
        // record must survive into the next start.
        MIDlet m = Host.start("com.bradetro.j2me.sooty.SootyMidlet", "--rms", rms, "--device",
                "device/sooty96.xml");
        Host.run(m, "com.bradetro.j2me.sooty.SootyBody", body);
    }

    private static void run(String body) throws Throwable {
        run(body, "memory");
    }

    @Test public void splash() throws Throwable { run("splash"); }
    @Test public void mainMenu() throws Throwable { run("mainMenu"); }
    @Test public void newGame() throws Throwable { run("newGame"); }
    @Test public void training() throws Throwable { run("training"); }
    @Test public void move() throws Throwable { run("move"); }
    @Test public void mindTrick() throws Throwable { run("mindTrick"); }
    @Test public void lookAhead() throws Throwable { run("lookAhead"); }
    @Test public void goalExitVictory() throws Throwable { run("goalExitVictory"); }
    @Test public void spottedAndOutOfTime() throws Throwable { run("spottedAndOutOfTime"); }
    @Test public void pause() throws Throwable { run("pause"); }
    @Test public void options() throws Throwable { run("options"); }
    @Test public void records() throws Throwable { run("records"); }
    @Test public void help() throws Throwable { run("help"); }
    @Test public void cheatCodes() throws Throwable { run("cheatCodes"); }

    /** Exit writes the record; the next start reads it back from the file store. */
    @Test
    public void exitSavesAndTheNextStartRestores() throws Throwable {
        // Order matters: restored checks the values that exitSaves set before picking Exit (4321,
        // vibration off, five medium levels).
        run("exitSaves", "file");
        run("restored", "file");
    }

    @Test public void levelData() throws Throwable { run("levelData"); }
    @Test public void submitScore() throws Throwable { run("submitScore"); }
    @Test public void computeLevelScore() throws Throwable { run("computeLevelScore"); }
}
