/*
 * Sets a temporary file root as a system property once before the tests. It then starts the game
 * in the emulator with an in-memory record store, a device file, and the properties of georgi.jad
 * from the test resources. Jobs run in one shared MIDlet, and the intro and exit tests start their
 * own. The exit test then clears the field so that the next job starts a new one.
 */
package com.bradetro.j2me.georgi;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bradetro.j2me.test.Host;

/**
 * Each job is driven through the program as a player would, in one MIDlet shared by the tests
 * (the intro and exit tests start their own). The bodies are in GeorgiBody.
 */
public class GeorgiTest {
    private static MIDlet midlet;

    @BeforeClass
    public static void fileRoot() throws Exception {
        // createTempFile reserves a unique path, and delete frees it, so the path can serve as a
        // file root. The wallpaper job looks for its file under it.
        File root = File.createTempFile("siemens", "");
        root.delete();
        System.setProperty("siemens.file.root", root.getPath());
    }

    static MIDlet start() throws Exception {
        // The jad path comes from the class's resource URL, so georgi.jad must be a file on the
        // test classpath.
        return midlet = Host.start("com.bradetro.j2me.georgi.GeorgiMidlet", "--rms", "memory",
                "--device", "device/georgi.xml", "--propertiesjad",
                new File(GeorgiTest.class.getResource("/georgi.jad").toURI()).getPath());
    }

    private static void play(String job) throws Throwable {
        // Lazy start for whichever job runs first without its own MIDlet.
        if (midlet == null)
            start();
        Host.run(midlet, "com.bradetro.j2me.georgi.GeorgiBody", job);
    }

    @Test public void introSkipsOnTheRightSoftKeyOnly() throws Throwable { start(); play("intro"); }
    @Test public void infoAndAboutWithTheVersion() throws Throwable { play("infoAbout"); }
    /**
     * The ended MIDlet cannot run further jobs, so the field is cleared for the next play to start
     * a new one.
     */
    @Test public void exitEndsTheMidlet() throws Throwable { start(); play("exit"); midlet = null; }
    @Test public void profilesAreCreatedChosenAndDeleted() throws Throwable { play("profiles"); }
    @Test public void storyThenStagesWhereLockedOnesIgnoreFire() throws Throwable { play("stages"); }
    @Test public void difficultyBriefingAndVehicleStartTheRace() throws Throwable { play("toRace"); }
    @Test public void raceKeysDriveShootAndSwitchWeapons() throws Throwable { play("raceKeys"); }
    @Test public void straightShotsFlyAndEnd() throws Throwable { play("shots"); }
    @Test public void pauseBoxAndPauseMenu() throws Throwable { play("pause"); }
    @Test public void finishScoresUnlocksAndKeepsTheBest() throws Throwable { play("finish"); }
    @Test public void deathAsksTheNameWhenTheTotalPlacesThenGameOver() throws Throwable { play("death"); }
    @Test public void lastStageEndsWithTheEnding() throws Throwable { play("lastStage"); }
    @Test public void optionsToggleEffectsAndVibration() throws Throwable { play("options"); }
    @Test public void allStagesPassedInstallsTheWallpaper() throws Throwable { play("wallpaper"); }
    @Test public void cheatCodeUnlocksEveryStage() throws Throwable { play("cheat"); }
    @Test public void highScoresKeepDescendingOrder() throws Throwable { play("highScores"); }
    @Test public void unlocksFollowProgressAndCompletion() throws Throwable { play("unlocks"); }
    @Test public void storeRoundTrip() throws Throwable { play("store"); }
}
