package com.bradetro.j2me.button;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/**
 * Drives ButtonMidlet in MicroEmulator's headless host on the 96x65 device: one test a job, then
 * the rules the jobs rest on. Keys go through the host; checks run in ButtonBody.
 */
public class ButtonTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT2 = -7, KEY0 = 48;

    private MIDlet m;

    @Before
    public void start() throws Throwable {
        m = Host.start("com.bradetro.j2me.button.ButtonMidlet", "--rms", "memory", "--device", "device/button.xml");
        body("fresh");
    }

    /** destroyApp needs a menu: the host ends each test's MIDlet as the next test starts. */
    @After
    public void leaveRace() throws Throwable {
        body("leaveRace");
    }

    private void body(String method) throws Throwable {
        Host.run(m, "com.bradetro.j2me.button.ButtonBody", method);
    }

    /** Presses keys as a player does: each after the menu has taken the last one, skipping fades with 0. */
    private void press(int... keys) throws Exception {
        for (int key : keys) {
            settle();
            Host.key(m, key);
        }
        settle();
    }

    /** Waits until the menu is on screen and idle; a fade is skipped with 0, as a player may. */
    private void settle() throws Exception {
        for (int i = 0; i < 300; i++) {
            Object menu = m.getClass().getField("menu").get(m);
            if (menu == null) {
                return;
            }
            if (Display.getDisplay(m).getCurrent() == menu && !flag(menu, "committed")) {
                if (!flag(menu, "fading")) {
                    // The menu's timer stops on its next tick; a key before that tick is lost with
                    // it, so the key waits for the stop.
                    Field timer = menu.getClass().getSuperclass().getDeclaredField("timer");
                    timer.setAccessible(true);
                    if (timer.get(menu) == null) {
                        Thread.sleep(150);
                        return;
                    }
                } else {
                    Host.key(m, KEY0);
                }
            }
            Thread.sleep(30);
        }
    }

    private static boolean flag(Object menu, String name) throws Exception {
        return menu.getClass().getField(name).getBoolean(menu);
    }

    @Test
    public void logoSplashAndMainMenuWithoutContinue() throws Throwable {
        body("splash");
        press();
        body("continueSkipped");
        press(UP);
        body("exitSelected");
    }

    @Test
    public void quickRaceFromTheMenus() throws Throwable {
        press(SELECT, SELECT);
        body("trackList");
        press(UP);
        body("bigCity");
        press(SELECT, RIGHT);
        body("racerGrid");
        press(SELECT);
        body("quickRace");
        press(SELECT);
        body("tryAgain");
    }

    @Test
    public void timeTrialTwoTimedLapsAlone() throws Throwable {
        body("timeTrial");
    }

    @Test
    public void raceKeysSteerSpeedItemsAndShakes() throws Throwable {
        body("keys");
    }

    @Test
    public void rightSoftKeyPausesAndContinueResumes() throws Throwable {
        body("racing");
        Host.key(m, SOFT2);
        body("pausedMenu");
        press(SELECT);
        body("resumed");
    }

    @Test
    public void resultsThenTryAgainMenu() throws Throwable {
        body("postRaceMenu");
    }

    @Test
    public void cupPointsStandingsAndLastRace() throws Throwable {
        body("cup");
    }

    @Test
    public void cupPointsByDistanceAndStandingsSort() throws Throwable {
        body("cupRules");
    }

    @Test
    public void resultRecordsAndUnlockRules() throws Throwable {
        body("unlockRules");
    }

    @Test
    public void trackListEntriesMapToUnlockedTracks() throws Throwable {
        body("trackListRule");
    }

    @Test
    public void optionsDoneKeepsBackRestores() throws Throwable {
        press(DOWN, SELECT);
        body("options");
        press(SELECT, DOWN, SELECT);
        body("toggled");
        press(SOFT2);
        body("restored");
        press(DOWN, SELECT, SELECT, DOWN, SELECT, DOWN, SELECT);
        body("kept");
    }

    @Test
    public void recordsPagedByLeftAndRight() throws Throwable {
        press(DOWN, DOWN, SELECT);
        body("records");
    }

    @Test
    public void helpPages() throws Throwable {
        press(DOWN, DOWN, DOWN, SELECT);
        body("help");
    }

    @Test
    public void exitSavesTheRecord() throws Throwable {
        body("setRecords");
        press(UP, SELECT);
        body("savedRecord");
    }

    @Test
    public void recordReadAtTheNextStart() throws Throwable {
        body("setRecords");
        // The host ends this MIDlet (destroyApp) as it starts the next one.
        m = Host.start("com.bradetro.j2me.button.ButtonMidlet", "--rms", "memory", "--device", "device/button.xml");
        body("loadedRecord");
    }

    @Test
    public void rollingStartIsNotTimed() throws Throwable {
        body("rollingStart");
    }

    @Test
    public void destroyedMidRace() throws Throwable {
        body("destroyedMidRace");
    }

    @Test(timeout = 20000)
    public void ringOfTwoSorts() throws Throwable {
        body("ringOfTwo");
    }

    @Test
    public void minimisedMidRaceThenContinued() throws Throwable {
        body("racing");
        MIDletBridge.getMIDletAccess(m).pauseApp();
        MIDletBridge.getMIDletAccess(m).startApp();
        body("pausedMenu");
        press(SELECT);
        body("resumed");
    }
}
