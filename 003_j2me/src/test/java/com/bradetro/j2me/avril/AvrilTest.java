/*
 * Starts the game MIDlet through Host with a chosen record store and device file, then passes each
 * job name, with the AvrilBody class name, to Host.run. The running MIDlet is kept in a static
 * field. Tests that do not start their own reuse whatever the last start left, and whichever of
 * them runs first without one starts an in-memory MIDlet. The quit test waits for the quitting
 * MIDlet's context to disappear before it starts a second one on the same file store.
 */
package com.bradetro.j2me.avril;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests
 * (the splash test starts its own, the quit test two on the host's file store). The bodies are
 * in AvrilBody.
 */
public class AvrilTest {
    static final String MIDLET = "com.bradetro.j2me.avril.AvrilMidlet";
    private static MIDlet midlet;

    /**
     * Replaces the shared MIDlet. rms becomes the --rms option, "memory" or "file" in these tests.
     */
    static void start(String rms) throws Exception {
        midlet = Host.start(MIDLET, "--rms", rms, "--device", "device/avril.xml");
    }

    private static void play(String job) throws Throwable {
        // Lazy start, so a job still has a MIDlet whatever order the tests run in.
        if (midlet == null)
            start("memory");
        Host.run(midlet, "com.bradetro.j2me.avril.AvrilBody", job);
    }

    /**
     * A fresh MIDlet is started here so that this job sees the program from its first screen.
     */
    @Test public void anyKeySkipsTheLogoThenTheSplash() throws Throwable { start("memory"); play("splash"); }
    @Test public void newGameStartStartsTheLevelAfterItsIntro() throws Throwable { play("newGame"); }
    @Test public void levelsListsOnlyUnlockedLevels() throws Throwable { play("levels"); }
    @Test public void keysPushJumpFlipAndGrind() throws Throwable { play("keys"); }
    @Test public void lastFiveSecondsBeep() throws Throwable { play("countdown"); }
    @Test public void slopesRailsFallsAndTheFatalTile() throws Throwable { play("collisions"); }
    @Test public void crashRecoversAndATimeOutDuringItEndsTheLevel() throws Throwable { play("crashTimeOut"); }
    @Test public void goalReachedUnlocksAndGoesOnMissedGoalGoesToTheMenu() throws Throwable { play("levelEnd"); }
    @Test public void pauseKeyShowsContinueWhichRestoresTheClock() throws Throwable { play("pause"); }
    @Test public void optionsToggleSounds() throws Throwable { play("options"); }
    @Test public void hiScoresListBestPerLevel() throws Throwable { play("hiScores"); }
    @Test public void helpShowsGameplayControlsAndCredits() throws Throwable { play("help"); }
    @Test public void flipScoresByComboAndDoubleJumpHasAWindow() throws Throwable { play("flipAndDoubleJump"); }
    @Test public void eachLevelLoadsItsScoringAndTheTileStripIsThisPartsOwn() throws Throwable { play("levelData"); }

    /** Quit writes the record in the file store, which the next start reads itself. */
    @Test
    public void quitSavesSoundAndScoresThatTheNextStartReads() throws Throwable {
        start("file");
        // Kept aside because the start below overwrites the shared field.
        MIDlet quitting = midlet;
        play("quit");
        // Polls up to 500 times at 20 ms, about 10 s, until the emulator drops the quit MIDlet's
        // context.
        for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(quitting) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(quitting));
        // The second start uses the same file store, so the restored job reads what the quit job
        // wrote.
        start("file");
        assertNotSame("the next MIDlet is current", quitting, midlet);
        play("restored");
    }
}
