package com.bradetro.j2me.francis;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests,
 * started on the 240x320 device with its records in memory. The bodies are in FrancisBody.
 */
public class FrancisTest {
    static final String MIDLET = "com.bradetro.j2me.francis.FrancisMidlet";
    static final String BODY = "com.bradetro.j2me.francis.FrancisBody";
    private static MIDlet midlet;

    /**
     * startApp polls the language picker, so the host is started on a thread of its own. Now and
     * then MicroEmulator's event queue stalls right after the choice and the display never leaves
     * the picker, although the MIDlet runs on; the MIDlet is then started once more.
     */
    private static void play(String job) throws Throwable {
        for (int attempt = 0; attempt < 2 && midlet == null; attempt++) {
            final MIDlet before = MIDletBridge.getCurrentMIDlet();
            new Thread() {
                public void run() {
                    try {
                        Host.start(MIDLET, "--rms", "memory", "--device", "device/francis240.xml",
                                "--propertiesjad", "src/test/resources/france.jad");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            MIDlet m = null;
            for (int i = 0; i < 500 && m == null; i++) {
                Thread.sleep(20);
                m = MIDletBridge.getCurrentMIDlet();
                if (m == before || Display.getDisplay(m).getCurrent() == null)
                    m = null;
            }
            Host.run(m, BODY, "boot");
            for (int i = 0; i < 500 && midlet == null; i++) {
                Thread.sleep(20);
                if (Display.getDisplay(m).getCurrent().getClass().getName().endsWith("MenuScreen"))
                    midlet = m;
            }
        }
        Host.run(midlet, BODY, job);
    }

    @Test public void languagePickerLoadsTheStringsAndLightsUp() throws Throwable { play("language"); }
    @Test public void splashShowsTheTitleThenTheMainMenu() throws Throwable { play("splash"); }
    @Test public void continueIsOffUntilARaceIsPausedThenResumesIt() throws Throwable { play("continueRace"); }
    @Test public void newGameTakesInitialsThenAsksToAbandonASavedRace() throws Throwable { play("newGame"); }
    @Test public void singleRaceChoosesACarThenLoadsTheTrack() throws Throwable { play("singleRace"); }
    @Test public void championshipRetriesDefeatsAndUpgrades() throws Throwable { play("championship"); }
    @Test public void aRecordSavesTheGhostThatAGhostRaceLoads() throws Throwable { play("ghostRace"); }
    @Test public void aRecordBesideAUserTrackSavesItsGhost() throws Throwable { play("recordBesideUserTrack"); }
    @Test public void twoPlayersRaceInTurn() throws Throwable { play("twoPlayers"); }
    @Test public void raceKeysBoostAccelerateBrakeAndChangeLane() throws Throwable { play("raceKeys"); }
    @Test public void optionsToggleSoundAndCruiseResetRecordsAndEditInitials() throws Throwable { play("options"); }
    @Test public void helpPagesTurnAndGoBack() throws Throwable { play("help"); }
    @Test public void userTrackIsLaidThenRaced() throws Throwable { play("userTrack"); }
    @Test public void operatorEntryShowsThePromo() throws Throwable { play("operator"); }
    @Test public void pauseByHostOrFocusThenQuitPrompt() throws Throwable { play("pauseAndQuit"); }
    @Test public void trackCountsALapWhenTheCarPassesTheLastTile() throws Throwable { play("lap"); }
    @Test public void ghostDataReplaysTheLapTimes() throws Throwable { play("ghost"); }
    @Test public void settingsRoundTripThroughTheRecordStore() throws Throwable { play("rms"); }
    @Test public void powerSlideScoreEntersTheTopFiveInOrder() throws Throwable { play("topFive"); }
}
