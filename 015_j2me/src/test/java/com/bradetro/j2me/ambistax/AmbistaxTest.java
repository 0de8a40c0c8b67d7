package com.bradetro.j2me.ambistax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests
 * (the splash test starts its own, the quit test two on the host's file store). The bodies are
 * in Play.
 */
public class AmbistaxTest {
    static final String MIDLET = "com.bradetro.j2me.ambistax.KujuMidlet";
    private static MIDlet midlet;

    static MIDlet start(String rms) throws Exception {
        return midlet = Host.start(MIDLET, "--rms", rms, "--device", "device/ambistax.xml");
    }

    private static void play(String job) throws Throwable {
        if (midlet == null)
            start("memory");
        Host.run(midlet, "com.bradetro.j2me.ambistax.Play", job);
    }

    @Test public void splashIgnoresKeysThenShowsTheMainList() throws Throwable { start("memory"); play("splash"); }
    @Test public void newGameStartsAtTheChosenDifficulty() throws Throwable { play("newGame"); }
    @Test public void difficultyMenuSetsTheLevel() throws Throwable { play("difficulty"); }
    @Test public void rightSoftKeyPausesAndContinueResumes() throws Throwable { play("pauseAndContinue"); }
    @Test public void focusLossPausesAndTheHostResumes() throws Throwable { play("focusLoss"); }
    @Test public void optionsToggleSoundsAndShakes() throws Throwable { play("options"); }
    @Test public void hiScoresShowTheTopThree() throws Throwable { play("hiScores"); }
    @Test public void scoreEntersTheTableBelowEqualScores() throws Throwable { play("addHighScore"); }
    @Test public void helpShowsGameplayControlsAndCredits() throws Throwable { play("help"); }

    /** Quit writes the records in the file store, which the next start reads itself. */
    @Test
    public void quitSavesSettingsAndGameThatTheNextStartReads() throws Throwable {
        MIDlet quitting = start("file");
        play("quit");
        // Select on Quit, pressed here: the host's key release would find no MIDlet any more.
        MIDletBridge.getMIDletAccess(quitting).getDisplayAccess().keyPressed(-5); // the MIDlet ends here
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(quitting) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(quitting));
        assertNotSame("the next MIDlet is current", quitting, start("file"));
        play("restored");
    }

    @Test public void upAndDownMoveTheInsertRow() throws Throwable { play("moveRow"); }
    @Test public void leftAndRightSwapThePair() throws Throwable { play("swap"); }
    @Test public void fireInsertsThePairAndTheTimeBarForcesIt() throws Throwable { play("insert"); }
    @Test public void runOfThreeClearsWithItsPointsAndTheColumnBonus() throws Throwable { play("clearRun"); }
    @Test public void tenGroupsRaiseTheLevelAndPassingTheTableSounds() throws Throwable { play("levelUp"); }
    @Test public void fullColumnEndsTheGameWithBannerThenHiScore() throws Throwable { play("gameOver"); }
    @Test public void lowestRunClearsFirstAndWholeColumnScoresTheBonus() throws Throwable { play("findRun"); }
    @Test public void saveThenLoadGivesTheSameBoard() throws Throwable { play("saveLoad"); }

    @Test
    public void groupAndBonusPointsFollowTheDifficulty() {
        assertEquals(5, new ScoreTracker(0).scoreGroup(3));
        assertEquals(10, new ScoreTracker(1).scoreGroup(3));
        ScoreTracker medium = new ScoreTracker(1);
        assertEquals(100, medium.scoreBonus());
        assertEquals(200, medium.scoreBonus());
        assertEquals(300, medium.getScore());
    }
}
