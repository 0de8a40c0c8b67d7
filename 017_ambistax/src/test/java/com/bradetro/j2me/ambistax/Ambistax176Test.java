package com.bradetro.j2me.ambistax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests
 * (the quit test starts a new one). The bodies are in Play176.
 */
public class Ambistax176Test {
    static final String MIDLET = "com.bradetro.j2me.ambistax.GameMidlet";
    private static MIDlet midlet;

    static void start() throws Exception {
        midlet = Host.start(MIDLET, "--device", "device/ambistax176.xml");
    }

    private static void play(String job) throws Throwable {
        if (midlet == null)
            start();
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

    @Test
    public void quitSavesTheGameAndBestThatTheNextStartContinues() throws Throwable {
        play("quit");
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        RecordStore rs = RecordStore.openRecordStore("AMBISTAX", false);
        byte[] record = rs.getRecord(1);
        assertEquals(4 + 1 + 344, record.length);
        assertEquals(321, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record)).readInt());
        // Each start has a new store in memory, so the record is handed on to the next MIDlet,
        // once the host has made it the current one.
        MIDlet old = midlet;
        start();
        for (int i = 0; i < 250 && (midlet == old || MIDletBridge.getMIDletContext(midlet) == null); i++) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        rs = RecordStore.openRecordStore("AMBISTAX", true);
        rs.addRecord(record, 0, record.length);
        play("restored");
    }
}
