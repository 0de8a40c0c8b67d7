/*
 * Runs each program job as a JUnit test on one MicroEmulator MIDlet kept in a static field. The
 * first play() starts that MIDlet with a memory record store and the France JAD, runs the language
 * body, and then runs the named FrancisBody method. The quit test ends the MIDlet and clears the
 * field, so the next play() starts and sets up a new one. The last test needs no MIDlet: it loads
 * the track tables and moves a Racer round a six-piece Track directly.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests and
 * started through the language picker (the quit test ends it). The bodies are in FrancisBody.
 */
public class FrancisTest {
    /**
     * Null before the first play() and again after quit, and play() keys off that to start a
     * MIDlet.
     */
    private static MIDlet midlet;

    private static void play(String job) throws Throwable {
        if (midlet == null) {
            midlet = Host.start("com.bradetro.j2me.francis.FrancisMidlet", "--rms", "memory",
                    "--propertiesjad", "src/test/resources/france.jad");
            Host.run(midlet, "com.bradetro.j2me.francis.FrancisBody", "language");
        }
        Host.run(midlet, "com.bradetro.j2me.francis.FrancisBody", job);
    }

    @Test public void languagePickerLoadsTheStringsAndTheMainMenu() throws Throwable { play("languageChosen"); }
    @Test public void newGameAsksForInitialsFirst() throws Throwable { play("newGame"); }
    @Test public void newGameDuringARaceAsksToAbandonIt() throws Throwable { play("abandon"); }
    @Test public void singleRaceSkipsALockedTrackAndRacesOnTheCarChosen() throws Throwable { play("singleRace"); }
    @Test public void raceKeysDriveTheKart() throws Throwable { play("raceKeys"); }
    @Test public void fiveLapsGiveTheTimeAndSaveTheGhost() throws Throwable { play("records"); }
    @Test public void aRecordBesideAUserTrackSavesItsGhost() throws Throwable { play("recordBesideUserTrack"); }
    @Test public void ghostRaceReplaysTheRecordAndClosesItsStore() throws Throwable { play("ghostRace"); }
    @Test public void championshipRetriesUpgradesAndEnds() throws Throwable { play("championship"); }
    @Test public void twoPlayersRaceInTurnsForTheWinner() throws Throwable { play("twoPlayers"); }
    @Test public void optionsToggleAndReset() throws Throwable { play("options"); }
    @Test public void helpShowsItsPages() throws Throwable { play("help"); }
    @Test public void userTrackIsLaidAsALoopAndRaced() throws Throwable { play("userTrack"); }
    @Test public void operatorEntryAsksForThePortal() throws Throwable { play("operator"); }
    @Test public void rightSoftKeyPausesAndContinueResumes() throws Throwable { play("pause"); }
    @Test public void settingsSurviveSaveAndLoad() throws Throwable { play("settings"); }
    @Test public void powerslideScoreEntersTheTopFiveInOrder() throws Throwable { play("topFive"); }

    @Test
    public void quitAsksThenSavesAndEnds() throws Throwable {
        play("quit");
        // The MIDlet has ended, so the field is cleared to force a fresh start.
        midlet = null;
    }

    /** A racer on the track data the program ships. */
    static class Racer extends RacerState {
        /**
         * Counts startFall calls, so the test can assert that a plain run round the loop makes
         * none.
         */
        int falls;
        public void recordEvent(int event) {
        }
        public void startFall() {
            falls++;
        }
    }

    @Test
    public void advanceWrapsALapAndRetreatTakesItBack() {
        // The tables are loaded first, before the Track is built.
        BlockReader tables = new BlockReader("/res/j");
        Track.loadTables(tables);
        com.bradetro.j2me.util.Vec3.loadTables(tables);
        // right along the top, two turns, left along the bottom, two turns: 6 pieces
        Track track = new Track(new byte[] {0x21, 0x12, 0x31, 0x22, 0x32, 0x24, 0x22, 0x16, 0x12, 0x26, 0x11, 0x20}, false);
        Racer r = new Racer();
        track.addKart(r);
        assertEquals(0, r.segIndex);
        assertEquals(90 << 16, r.startHeading);  // facing right on the top straight
        int wraps = 0;
        // 30 steps of 20000, 600000 in all, must give exactly one lap wrap and no fall.
        for (int step = 0; step < 30; step++) {
            r.position += 20000;
            if (track.advance(r))
                wraps++;
        }
        assertEquals(1, wraps);
        assertEquals(0, r.falls);
        int tile = r.segIndex;
        track.retreat(r, r.position + 1);
        assertEquals(tile - 1, r.segIndex);
        assertEquals(0, r.laps);
        // Retreating from piece 0 with laps at 1 goes back to the last piece, 5, and takes the lap
        // back.
        r.segIndex = 0;
        r.position = 0;
        r.laps = 1;
        track.retreat(r, 1);
        assertEquals(5, r.segIndex);
        assertEquals(0, r.laps);
        assertFalse(r.side);
        assertTrue(track.getTileSpeed(1, false) > track.getTileSpeed(1, true));
    }
}
