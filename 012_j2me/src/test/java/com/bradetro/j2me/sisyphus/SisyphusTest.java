/*
 * Starts the Sisyphus MIDlet through Host for each test, then has Host run one named method of
 * SisyphusBody on it, where the key presses and checks live. The sound test starts twice on
 * file-backed record stores, so the second start reads what the first one stored.
 */
package com.bradetro.j2me.sisyphus;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.bradetro.j2me.test.Host;

/** Sisyphus started as MicroEmulator starts it, driven through its own screens. */
public class SisyphusTest {

    private static final String MIDLET = "com.bradetro.j2me.sisyphus.Sisyphus";

    /**
     * The options go straight to Host.start, as the "--rms file" pair does for the sound test.
     */
    private static void run(String body, String... options) throws Throwable {
        MIDlet m = Host.start(MIDLET, options);
        Host.run(m, "com.bradetro.j2me.sisyphus.SisyphusBody", body);
    }

    @Test
    public void splashIsSkippedToTheMainMenu() throws Throwable {
        run("splashToMenu");
    }

    @Test
    public void onePlayerPlaysALevelAgainstTheComputer() throws Throwable {
        run("onePlayer");
    }

    @Test
    public void twoPlayersPassThePhoneAndTheMatchEndsInTheMenu() throws Throwable {
        run("twoPlayer");
    }

    @Test
    public void pausedMatchContinuesFromTheMenu() throws Throwable {
        run("pauseAndContinue");
    }

    @Test
    public void soundSettingIsReadBackAtTheNextStart() throws Throwable {
        // Only the host's record stores go: user.home is target/home under Maven, but not in
        // every runner.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        // Order matters: the first start toggles sound and quits, so the second start can find the
        // setting stored.
        run("toggleSoundAndQuit", "--rms", "file");
        run("soundReadBack", "--rms", "file");
    }

    @Test
    public void helpShowsGameplayControlsAndCredits() throws Throwable {
        run("help");
    }

    @Test
    public void bestOfFiveThenSuddenDeath() throws Throwable {
        run("decision");
    }

    @Test
    public void computerKeeperSavesTheShotItDivesAt() throws Throwable {
        run("computerKeeper");
    }

    /**
     * Deletes depth first. listFiles gives null for a plain file or a missing path, which ends the
     * loop, and a folder's children go before it because a folder must be empty to be removed; a
     * missing folder is left as it is.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
