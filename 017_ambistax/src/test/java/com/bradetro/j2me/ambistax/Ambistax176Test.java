/*
 * Drives GameMidlet on a host emulator with the ambistax176 device, one job per test, and runs
 * each job as a static method of Play176 named by the job. The MIDlet is kept in a static field
 * and started lazily on the memory store, so the jobs share one running program. The quit test
 * instead starts a MIDlet on the file store, quits it, and starts a second one that must read what
 * the first one saved.
 */
package com.bradetro.j2me.ambistax;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests
 * (the quit test starts two on the host's file store). The bodies are in Play176.
 */
public class Ambistax176Test {
    static final String MIDLET = "com.bradetro.j2me.ambistax.GameMidlet";
    /**
     * Holds the MIDlet started most recently; start replaces it, and play reuses it instead of
     * starting a new one.
     */
    private static MIDlet midlet;

    static void start(String rms) throws Exception {
        // The rms argument chooses the store kind ("memory" or "file"), and the device file fixes
        // the screen the game sees.
        midlet = Host.start(MIDLET, "--rms", rms, "--device", "device/ambistax176.xml");
    }

    private static void play(String job) throws Throwable {
        if (midlet == null)
            start("memory");
        // The job name is the Play176 method that Host runs with this MIDlet.
        Host.run(midlet, "com.bradetro.j2me.ambistax.Play176", job);
    }

    @Test public void difficultyListShowsTheBestAndStartsAGame() throws Throwable { play("difficulty"); }
    @Test public void upAndDownMoveTheInsertRowAndOpenAGap() throws Throwable { play("moveRow"); }
    @Test public void leftAndRightSwapThePair() throws Throwable { play("swap"); }
    @Test public void fireInsertsThePairAndTheTimeBarForcesIt() throws Throwable { play("insert"); }
    @Test public void runOfThreeClearsWithItsPointsAndTheColumnBonus() throws Throwable { play("clearRun"); }
    @Test public void tenLinesRaiseTheLevelAndPassingTheBestSounds() throws Throwable { play("levelUp"); }
    @Test public void fullColumnEndsTheGameWithBannerThenTheList() throws Throwable { play("gameOver"); }
    @Test public void softKeyAndHostPauseThenContinue() throws Throwable { play("pause"); }
    @Test public void lowestRunClearsFirstAndWholeColumnScoresTheBonus() throws Throwable { play("findRun"); }
    @Test public void saveThenLoadGivesTheSameGame() throws Throwable { play("saveLoad"); }
    @Test public void secondBlockStartsWhereTheRightDropBegins() throws Throwable { play("queueX"); }

    /** Quit writes the record in the file store, which the next start reads itself. */
    @Test
    public void quitSavesTheGameAndBestThatTheNextStartContinues() throws Throwable {
        // The file store keeps the record after the MIDlet ends, which the restart needs.
        start("file");
        MIDlet quitting = midlet;
        play("quit");
        // Polls for up to 500 × 20 ms = 10 s until the quitting MIDlet's context is gone, meaning
        // notifyDestroyed has taken effect.
        for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(quitting) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(quitting));
        // This start's constructor loads the record that Quit wrote.
        start("file");
        // Ensures that restored checks the new MIDlet and not the one that quit.
        assertNotSame("the next MIDlet is current", quitting, midlet);
        play("restored");
    }
}
