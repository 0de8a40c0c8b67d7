package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests
 * (after quit, the next test starts another). The bodies are in FrancisBody.
 */
public class FrancisTest {
    static final String MIDLET = "com.bradetro.j2me.francis.FrancisMidlet";
    private static MIDlet midlet;

    private static void play(String job) throws Throwable {
        if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) {
            midlet = start();
            Host.run(midlet, "com.bradetro.j2me.francis.FrancisBody", "language");
        }
        Host.run(midlet, "com.bradetro.j2me.francis.FrancisBody", job);
    }

    /**
     * startApp waits in a loop until a language is picked, so the host is started on a thread of
     * its own, and the test waits for the language screen. The display is looked up only once
     * startApp has made it: two threads that make it at once would make two.
     */
    static MIDlet start() throws Exception {
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--device", "device/francis128.xml", MIDLET});
            }
        }.start();
        Thread.sleep(100);
        for (int i = 0; i < 500; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != midlet && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
                    && Display.getDisplay(m).getCurrent() != null)
                return m;
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet shows no screen");
    }

    @Test public void languageThenLogoAndSplashOpenTheMainMenu() throws Throwable { play("splash"); }
    @Test public void storeErrorShowsItsPageThenTheMainMenu() throws Throwable { play("storeError"); }
    @Test public void newGameAsksInitialsFirstThenConfirmsDroppingARace() throws Throwable { play("newGame"); }
    @Test public void singleRaceOfFiveLapsSavesTheRecordAndItsGhost() throws Throwable { play("singleRace"); }
    @Test public void keysDriveTheCarAndAccelerateOnOneGivesTheStartBoost() throws Throwable { play("controls"); }
    @Test public void championshipWinUpgradesAndLastTryEndsIt() throws Throwable { play("championship"); }
    @Test public void championshipEndUnlocksASlotAndKeepsTheUpgrades() throws Throwable { play("championshipEnd"); }
    @Test public void firstRecordOnAFreshInstallOpensTheFifthSlot() throws Throwable { play("firstRecordOpensSlot"); }
    @Test public void recordRaceIsDisabledWithoutGhostThenRacesIt() throws Throwable { play("recordRace"); }
    @Test public void twoPlayersRaceInTurnsThenTheWinnerShows() throws Throwable { play("twoPlayers"); }
    @Test public void optionsToggleSoundAndLockAndClearRecords() throws Throwable { play("options"); }
    @Test public void helpPagesChainAndBackReturns() throws Throwable { play("help"); }
    @Test public void rightSoftKeyPausesAndContinueResumes() throws Throwable { play("pauseAndContinue"); }
    @Test public void quitAsksThenSavesTheSettings() throws Throwable { play("quit"); }
    @Test public void trackWrapsALapAfterItsLastTile() throws Throwable { play("lapOnTrack"); }
    @Test public void replayDataLoadsBackAsAGhost() throws Throwable { play("replayRoundTrip"); }
    @Test public void settingsStoreRoundTrip() throws Throwable { play("settingsRoundTrip"); }
    @Test public void highScoreGoesInOrderAndLowestDrops() throws Throwable { play("addHighScore"); }
}
