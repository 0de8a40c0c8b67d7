package com.bradetro.j2me.avril;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests
 * (the splash and quit tests start their own). The bodies are in AvrilBody.
 */
public class AvrilTest {
    static final String MIDLET = "com.bradetro.j2me.avril.AvrilMidlet";
    private static MIDlet midlet;

    static void start() throws Exception {
        midlet = Host.start(MIDLET, "--device", "device/avril.xml");
    }

    private static void play(String job) throws Throwable {
        if (midlet == null)
            start();
        Host.run(midlet, "com.bradetro.j2me.avril.AvrilBody", job);
    }

    @Test public void anyKeySkipsTheLogoThenTheSplash() throws Throwable { start(); play("splash"); }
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

    @Test
    public void quitSavesSoundAndScoresThatTheNextStartReads() throws Throwable {
        play("quit");
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        RecordStore rs = RecordStore.openRecordStore("MGAMES", false);
        byte[] record = rs.enumerateRecords(null, null, false).nextRecord();
        assertEquals(1 + 8 * 4, record.length);
        // Each start has a new store in memory, so the record is handed on to the next MIDlet,
        // once the host has made it the current one.
        MIDlet old = midlet;
        start();
        for (int i = 0; i < 250 && (midlet == old || MIDletBridge.getMIDletContext(midlet) == null); i++) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        rs = RecordStore.openRecordStore("MGAMES", true);
        rs.addRecord(record, 0, record.length);
        play("restored");
    }
}
