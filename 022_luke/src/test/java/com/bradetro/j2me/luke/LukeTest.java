package com.bradetro.j2me.luke;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/** Each test starts the game as the host does and walks one job (LukeBody holds the steps). */
public class LukeTest {

    static final String BODY = "com.bradetro.j2me.luke.LukeBody";

    static MIDlet midlet;

    static MIDlet start() throws Exception {
        midlet = Host.start("com.bradetro.j2me.luke.LukeMidlet");
        return midlet;
    }

    /**
     * Ends the game here: the next start would end it after making its own record store, and the
     * save would land there.
     */
    @After
    public void end() throws Exception {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (RuntimeException e) {
            // gone already, or its canvas was told to hide after destroyApp cleared it
        }
    }

    /** Starts the game, leaves the splash with a key and runs the body from the main menu. */
    static void walk(String body) throws Throwable {
        MIDlet m = start();
        Host.key(m, 53);
        Host.run(m, BODY, body);
    }

    @Test
    public void startsThe128x128CanvasWhoseSplashLeavesByItself() throws Throwable {
        Host.run(start(), BODY, "splashByTicks");
    }

    @Test
    public void newGameListsUnlockedSlopesAndDescribesTheChosenOne() throws Throwable {
        walk("slopeChoice");
    }

    @Test
    public void slopeListPositionMapsPastALockedGap() throws Throwable {
        walk("slopeMapping");
    }

    @Test
    public void boarderPickMovesOnTheGridAndSwapsPalette() throws Throwable {
        walk("boarderPick");
    }

    @Test
    public void countdownHoldsTheRiderThenStartsTheClock() throws Throwable {
        walk("countdown");
    }

    @Test
    public void raceSteersSpeedsBrakesCrashesAndJumps() throws Throwable {
        walk("race");
    }

    @Test
    public void trickHitAndLandingScore() throws Throwable {
        walk("trickLanded");
    }

    @Test
    public void trickNotLandedCrashes() throws Throwable {
        walk("trickCrashed");
    }

    @Test
    public void downhillResultsRecordUnlockAndRetry() throws Throwable {
        walk("downhillFinish");
    }

    @Test
    public void slalomAddsFiveSecondsPerMissedGate() throws Throwable {
        walk("slalomFinish");
    }

    @Test
    public void bigRampDoublesLandedTrickPoints() throws Throwable {
        walk("bigRampFinish");
    }

    @Test
    public void recordsFollowEachModesRule() throws Throwable {
        walk("scoreRules");
    }

    @Test
    public void menuInRaceThenContinue() throws Throwable {
        walk("menuAndContinue");
    }

    @Test
    public void optionsToggleSoundsAndShakes() throws Throwable {
        walk("optionsAndShakes");
    }

    @Test
    public void highScoresPerMode() throws Throwable {
        walk("highScores");
    }

    @Test
    public void instructions() throws Throwable {
        walk("instructions");
    }

    @Test
    public void recordsLoadBackAndExitSavesThem() throws Throwable {
        walk("exitSaves");
    }

    @Test
    public void resumeKeepsTheScreenAndRecords() throws Throwable {
        MIDlet m = start();
        Host.key(m, 53);
        Host.run(m, BODY, "beforeResume");
        MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDletBridge.getMIDletAccess(m).startApp();
        Host.run(m, BODY, "afterResume");
        MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDletBridge.getMIDletAccess(m).startApp();
        Host.run(m, BODY, "raceResumed");
    }
}
