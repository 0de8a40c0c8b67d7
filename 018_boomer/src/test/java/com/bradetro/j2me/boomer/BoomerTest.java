/*
 * Runs each Boomer job by starting a new BoomerMidlet with the memory record store and the boomer
 * device, then having Host call the Play method of that name. The last test checks ResourceReader
 * directly, without a MIDlet.
 */
package com.bradetro.j2me.boomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.bradetro.j2me.io.ResourceReader;
import com.bradetro.j2me.test.Host;

/** Each job is driven through BoomerMidlet as MicroEmulator starts it; the bodies are in Play. */
public class BoomerTest {
    static final String MIDLET = "com.bradetro.j2me.boomer.BoomerMidlet";

    private static void play(String job) throws Throwable {
        // A new MIDlet is started for every job instead of reusing the previous one.
        MIDlet m = Host.start(MIDLET, "--rms", "memory", "--device", "device/boomer.xml");
        Host.run(m, "com.bradetro.j2me.boomer.Play", job);
    }

    @Test public void splashTakesAnyKeyThenLoadsAndShowsTheMainMenu() throws Throwable { play("splash"); }
    @Test public void optionsToggleSoundsAndVibrationAndSaveAtOnce() throws Throwable { play("options"); }
    @Test public void highScoresShowTheTopFiveAndANewOne() throws Throwable { play("highScores"); }
    @Test public void instructionsShowTheControls() throws Throwable { play("instructions"); }
    @Test public void briefingLoadsTheMissionThenResultsCountTheBonuses() throws Throwable { play("briefingAndResults"); }
    @Test public void keysMoveFireAndFireTheSpecial() throws Throwable { play("moveAndFire"); }
    @Test public void shipCollectsAPowerUp() throws Throwable { play("collectPowerUp"); }
    @Test public void shotsHitEnemiesAndBreakTiles() throws Throwable { play("hits"); }
    @Test public void bossKillEndsTheLevelAndMissionNineNeedsEveryObjective() throws Throwable { play("bossAndEnd"); }
    @Test public void lastLifeLostOffersContinuesUntilNoneAreLeft() throws Throwable { play("gameOver"); }
    @Test public void rightSoftKeyOrHidingPausesAndContinueResumes() throws Throwable { play("pause"); }
    @Test public void deathAndBossKillVibrateAndTheBacklightIsKeptOn() throws Throwable { play("vibration"); }
    @Test public void exitMergesTheScoreAndSaves() throws Throwable { play("exit"); }
    @Test public void powerUpsEachGiveTheirWeapon() throws Throwable { play("powerUpEffects"); }
    @Test public void masksCollideOnlyWhereSetPixelsMeet() throws Throwable { play("masks"); }
    @Test public void scoresMergeAndRoundTripLittleEndian() throws Throwable { play("scoreTable"); }

    @Test
    public void resourceReaderSkipsItsHeaderAndReadsSignedAndUnsigned() {
        // AttackWaves.dat: [00 22] header, 00, then the first sequence [00 08] 0 1 2 1 0 -1 -2 -1
        ResourceReader r = new ResourceReader("/res/AttackWaves.dat");
        // The reader drops the two-byte header, so a file of 0x22 bytes leaves 32 bytes of data.
        assertEquals(0x22 - 2, r.data.length);
        // Offsets count from after the header: offsets 1 and 2 hold 00 08, the first sequence's
        // length of 8.
        assertEquals(8, r.readUnsignedShort(1));
        // The sequence's values 0 1 2 1 0 -1 -2 -1 sit at offsets 3 to 10, so offset 9 holds -2,
        // which reads as 254 unsigned.
        assertEquals(-2, r.readByte(9));
        assertEquals(254, r.readUnsignedByte(9));
        // A missing resource leaves data null rather than throwing.
        assertNull(new ResourceReader("/res/none.dat").data);
    }
}
