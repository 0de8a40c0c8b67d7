/*
 * Each test method passes a method name of FootballBody to run, which Host looks up by name, so a
 * renamed body fails only at run time. The field m is set by run and read by end, so each test
 * gets its own MIDlet.
 */
package com.bradetro.j2me.roger;

import javax.microedition.midlet.MIDlet;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/** One test a job, then the rules: each starts the MIDlet on the 96x65 device and runs one body. */
public class FootballTest {

    private MIDlet m;

    /** Ends the MIDlet, which saves its store, then drops the store: each test starts afresh. */
    @After
    public void end() throws Exception {
        // Only a MIDlet that still has a context is destroyed; the exit body ends its own MIDlet.
        if (MIDletBridge.getMIDletContext(m) != null)
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
        try {
            RecordStore.deleteRecordStore("roger");
        } catch (Exception e) {
            // none was saved
        }
    }

    private void run(String body) throws Throwable {
        m = Host.start("com.bradetro.j2me.roger.RogerMidlet", "--device",
                "device/roger96.xml");
        Host.run(m, "com.bradetro.j2me.roger.FootballBody", body);
    }

    @Test public void introShowsLogoSplashThenLettersAndAKeyStopsTheJingle() throws Throwable { run("intro"); }
    @Test public void newGameSkipsLockedContinueAndLaunchesOnTheTable() throws Throwable { run("newGame"); }
    @Test public void rightSoftKeyPausesAndContinueWaitsForKey2() throws Throwable { run("pauseAndContinue"); }
    @Test public void goalKeysMoveTheirGoals() throws Throwable { run("flippers"); }
    @Test public void nudgesWarnThenTilt() throws Throwable { run("nudge"); }
    @Test public void backboxRecoloursItsMessageThroughDirectGraphics() throws Throwable { run("backbox"); }
    @Test public void targetsBumperAndKickOutRunTheirScripts() throws Throwable { run("scripts"); }
    @Test public void extraBallEvery25000CappedAt10AndDrainBonus() throws Throwable { run("scoring"); }
    @Test public void gameOverEntersScoresStrictlyAboveTheLast() throws Throwable { run("gameOver"); }
    @Test public void recordsShowTheTopTen() throws Throwable { run("records"); }
    @Test public void optionsToggleSoundsAndShakesAndBackCancels() throws Throwable { run("options"); }
    @Test public void helpWalksEightPagesAndControlsTwo() throws Throwable { run("help"); }
    @Test public void loadingScreenWaitsForTheLoader() throws Throwable { run("loading"); }
    @Test public void exitSavesSettingsAndScoresThatTheNextStartReads() throws Throwable { run("exit"); }
}
