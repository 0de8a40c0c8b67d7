/*
 * Drives FrancisMidlet through its menus, races and record stores as a player would, then checks
 * the state each path leaves behind. The helpers screen(), pick(), next() and home() wait for a
 * settled MenuScreen, identified by its numRows id, and select rows by setting selected and
 * pressing 5. race() and go() follow RaceCanvas.screenState to the countdown and then to the
 * running race (state 4). boot() fills static fields that language() and splash() assert, so those
 * two only hold once boot() has run in this class loader; lap, ghost, rms and topFive use Track,
 * Car and the MIDlet directly, without menus.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.test.Host;
import com.nokia.mid.ui.DeviceControl;

/** Test bodies of FrancisTest, run in the MIDlet's class loader. */
public class FrancisBody {
    /**
     * Set by boot() if any poll during start-up sees a menu of type 6.
     */
    static boolean sawTitle;
    /**
     * Captured right after start-up. boot() zeroes lightLevel before the choice, so a light of 100
     * shows that start-up set it.
     */
    static int language, light;

    static FrancisMidlet f(MIDlet m) {
        return (FrancisMidlet) m;
    }

    static Displayable current(MIDlet m) {
        return Display.getDisplay(m).getCurrent();
    }

    /**
     * Polls up to 20 s for the menu to show screen id, settled so that it takes keys: for 100 ms,
     * as a screen's id is set before its effect starts and its selection is reset.
     */
    static MenuScreen screen(MIDlet m, int id) throws Exception {
        // 1000 polls of 20 ms give the 20 s limit. settled counts consecutive matching polls and
        // drops to 0 on any miss, so five in a row are needed: about 100 ms of a stable screen.
        for (int i = 0, settled = 0; i < 1000; i++) {
            MenuScreen menu = f(m).menu;
            // The menu must be the current displayable, carry id in numRows, be of neither type 5
            // nor type 6, and have no effect running and no pause.
            if (menu != null && current(m) == menu && menu.numRows == id && menu.type != 5
                    && menu.type != 6 && !menu.effectRunning && !menu.isPaused) {
                if (++settled == 5)
                    return menu;
            } else
                settled = 0;
            Thread.sleep(20);
        }
        MenuScreen menu = f(m).menu;
        // The failure names the last numRows/type/effectRunning/isPaused seen and the displayable
        // on screen.
        throw new AssertionError("no screen " + id + " but " + (menu == null ? null
                : menu.numRows + "/" + menu.type + "/" + menu.effectRunning + "/" + menu.isPaused)
                + " on " + current(m));
    }

    /** Selects a row of the menu as the player does: move the selection there, press 5. */
    static void pick(MIDlet m, int row) throws Exception {
        // The row is set directly rather than reached with arrow keys; only the confirming 5 goes
        // through the host.
        f(m).menu.selected = row;
        Host.key(m, '5');
    }

    static void next(MIDlet m, int id, int row) throws Exception {
        // Waiting first keeps the 5 from landing on the screen being left.
        screen(m, id);
        pick(m, row);
    }

    static void home(MIDlet m) throws Exception {
        FrancisMidlet f = f(m);
        // A race on screen at state 2 or above is paused first, and a non-menu screen gets 300 ms
        // to give way.
        if (current(m) == f.game && f.game.screenState >= 2)
            f.game.pauseGame();
        if (!(current(m) instanceof MenuScreen))
            Thread.sleep(300);
        // Clearing the race flags and screenState before showMainMenu() lets every body start from
        // the same main menu (id 1).
        f.raceInProgress = f.hasSavedRace = false;
        f.game.screenState = -1;
        f.showMainMenu();
        screen(m, 1);
    }

    /** From a car chooser or the loading screens, waits for the race and skips to its start. */
    static RaceCanvas race(MIDlet m) throws Exception {
        RaceCanvas g = f(m).game;
        // Up to 20 s until the game is current at state 2 or above; each poll that finds the car
        // chooser sends -6, whose release confirms the chooser's car.
        for (int i = 0; i < 1000 && !(current(m) == g && g.screenState >= 2); i++) {
            if (current(m) instanceof GhostRecorder)
                Host.key(m, -6);
            Thread.sleep(20);
        }
        // Then until state 3 or 4, sending 1 whenever state 6 shows.
        for (int i = 0; i < 1000 && g.screenState != 3 && g.screenState != 4; i++) {
            if (g.screenState == 6)
                Host.key(m, '1');
            Thread.sleep(20);
        }
        assertSame("race on screen, state " + g.screenState, g, current(m));
        return g;
    }

    /** Lets the countdown run out; the race is then on. */
    static Car go(RaceCanvas g) throws Exception {
        // Up to 500 polls of 20 ms (10 s) for state 4; the car returned is the one at currentCar.
        for (int i = 0; i < 500 && g.screenState != 4; i++)
            Thread.sleep(20);
        assertEquals(4, g.screenState);
        return g.cars[g.currentCar];
    }

    /** Runs the car's fifth lap line: the race moves on to its results. */
    static void finish(MIDlet m, Car car, int screenId) throws Exception {
        // Four recorded laps plus a fifth counted lap make the next update see the finish.
        car.lapsRecorded = 4;
        car.laps = 5;
        screen(m, screenId);
    }

    /** The opponent runs its fifth lap line first, then the player. */
    static void lose(MIDlet m, Car car) throws Exception {
        Car opponent = f(m).game.opponent;
        opponent.lapsRecorded = 4;
        opponent.laps = 5;
        // Up to 5 s for the opponent's lapsRecorded to reach Integer.MAX_VALUE before the player
        // finishes, so results screen 10 reflects the opponent coming first.
        for (int i = 0; i < 250 && opponent.lapsRecorded != Integer.MAX_VALUE; i++)
            Thread.sleep(20);
        finish(m, car, 10);
    }

    public static void boot(MIDlet m) throws Exception {
        // The first screen is the five-slot MenuCanvas picker.
        MenuCanvas picker = (MenuCanvas) current(m);
        // The picker takes keys once start() has started its thread.
        for (int i = 0; i < 500 && picker.thread == null; i++)
            Thread.sleep(20);
        Thread.sleep(200);
        DeviceControl.lightLevel = 0;
        // From slot 0, moveRight() takes the picker to slot 1.
        Host.key(m, '6');
        // The choice is pressed on this thread, so the event thread must have moved the cursor.
        Host.settle(m);
        // Pressed without a release: the splash comes up within the release's 60 ms, and a key
        // there cuts the logos short, which may skip the title.
        picker.keyPressed(-5);
        // 4000 polls of 5 ms wait up to 20 s for the main menu; the short step gives sawTitle more
        // chances to catch the type-6 screen.
        for (int i = 0; i < 4000 && (f(m).menu == null || f(m).menu.numRows != 1); i++) {
            sawTitle |= f(m).menu != null && f(m).menu.type == 6;
            Thread.sleep(5);
        }
        language = FrancisMidlet.languageIndex;
        light = DeviceControl.lightLevel;
    }

    public static void language(MIDlet m) throws Exception {
        // The values come from boot(): the language chosen at start-up and the light level it set.
        assertEquals(1, language);
        assertEquals("Continue", FrancisMidlet.getString(2));
        assertEquals("GO", RaceCanvas.countdownMessages[0]);
        assertEquals(100, light);
    }

    public static void splash(MIDlet m) throws Exception {
        assertTrue("the title logo came after the first one", sawTitle);
        home(m);
        // Row 5 of the main menu is the track editor that userTrack() opens.
        assertEquals("User track", f(m).menu.menu[5]);
    }

    public static void continueRace(MIDlet m) throws Exception {
        home(m);
        pick(m, 0);
        // With resumeAvailable still false, row 0 must leave the main menu on screen.
        Thread.sleep(300);
        assertSame("Continue is off with nothing to resume", f(m).menu, current(m));
        f(m).resumeAvailable = true;
        pick(m, 1);
        next(m, 2, 0);
        next(m, 8, 0);
        RaceCanvas g = race(m);
        // -7 leaves the running race for the main menu, where row 0 must now be visible.
        Host.key(m, -7);
        screen(m, 1);
        assertTrue(f(m).menu.visible[0]);
        int state = g.screenState;
        pick(m, 0);
        // Resuming must bring back the same RaceCanvas in its saved state with its timer running
        // again.
        for (int i = 0; i < 250 && current(m) != g; i++)
            Thread.sleep(20);
        for (int i = 0; i < 250 && g.timer == null; i++)
            Thread.sleep(20);
        assertSame(g, current(m));
        assertEquals(state, g.screenState);
        assertNotNull(g.timer);
        Host.key(m, '5');
        for (int i = 0; i < 250 && g.pausePending; i++)
            Thread.sleep(20);
        assertFalse("a key ends the resumed race's pause", g.pausePending);
    }

    public static void newGame(MIDlet m) throws Exception {
        home(m);
        f(m).resumeAvailable = false;
        // Empty initials send row 1 to the initials screen (id 6).
        f(m).initials = new char[3];
        pick(m, 1);
        screen(m, 6);
        // Each round sends a 2 and then -6, one round per initial; the first initial then reads
        // 'A'.
        for (int i = 0; i < 3; i++) {
            Host.key(m, '2');
            Host.key(m, -6);
        }
        screen(m, 2);
        assertEquals('A', f(m).initials[0]);
        assertTrue(f(m).resumeAvailable);
        // With a saved race, row 1 goes through screen 35, whose row 0 clears hasSavedRace on the
        // way to screen 2.
        f(m).hasSavedRace = true;
        f(m).showMainMenu();
        next(m, 1, 1);
        screen(m, 35);
        pick(m, 0);
        screen(m, 2);
        assertFalse(f(m).hasSavedRace);
    }

    public static void singleRace(MIDlet m) throws Exception {
        toTracks(m, 0);
        // The previous chooser's thread is noted, so the wait below accepts only the thread of a
        // fresh start().
        Thread before = f(m).recorder == null ? null : f(m).recorder.thread;
        pick(m, 1);
        // The chooser sets the car it shows after starting its thread: wait for that thread.
        for (int i = 0; i < 500; i++) {
            // GhostRecorder.start() sets selection from carSkin after starting its thread, so a
            // key sent before that thread exists could be overwritten.
            Thread t = current(m) instanceof GhostRecorder ? f(m).recorder.thread : null;
            if (t != null && t != before)
                break;
            Thread.sleep(20);
        }
        // 6 steps the selection right one, wrapping after 4, and the -6 release stores selection +
        // 1 as carSkin.
        Host.key(m, '6');
        Host.key(m, -6);
        RaceCanvas g = race(m);
        assertEquals(3, RaceCanvas.carSkin);
        assertEquals(1, f(m).levelIndex);
        assertEquals(0, g.gameMode);
        assertNull(g.opponent);
    }

    static void toTracks(MIDlet m, int mode) throws Exception {
        home(m);
        f(m).resumeAvailable = true;
        pick(m, 1);
        screen(m, 2);
        // Mode 1 opens the car chooser and no menu, so only the other modes wait here: 4 for mode
        // 2, 8 for modes 0 and 3.
        pick(m, mode);
        if (mode != 1)
            screen(m, mode == 2 ? 4 : 8);
    }

    public static void championship(MIDlet m) throws Exception {
        toTracks(m, 1);
        for (int i = 0; i < 500 && !(current(m) instanceof GhostRecorder); i++)
            Thread.sleep(20);
        Host.key(m, -6);
        // Screen 9 is the championship race prompt, and each loss leads to screen 10.
        next(m, 9, 0);
        RaceCanvas g = race(m);
        assertEquals(1, g.gameMode);
        assertTrue(g.opponent.autoDrive);
        lose(m, go(g));
        assertFalse("the opponent came first", f(m).raceWon);
        // Two more losses count triesLeft down from 2 to 1; after the third, screen 16 leads back
        // to the main menu.
        for (int tries = 2; tries > 0; tries--) {
            next(m, 10, 0);
            next(m, 9, 0);
            assertEquals(tries, f(m).triesLeft);
            lose(m, go(race(m)));
        }
        pick(m, 0);
        screen(m, 16);
        pick(m, 0);
        screen(m, 1);
        // A won race: the upgrade choice, the stat page, then the next race.
        f(m).levelIndex = 0;
        f(m).triesLeft = 3;
        f(m).showRetryPrompt();
        next(m, 9, 0);
        finish(m, go(race(m)), 10);
        assertTrue(f(m).raceWon);
        pick(m, 0);
        screen(m, 14);
        // Row 1 of screen 14 leads to stat page 28 with currentStats[1] at 2, and then to the next
        // level's prompt.
        pick(m, 1);
        screen(m, 28);
        assertEquals(2, f(m).currentStats[1]);
        pick(m, 0);
        screen(m, 9);
        assertEquals(1, f(m).levelIndex);
    }

    public static void ghostRace(MIDlet m) throws Exception {
        // The same best time that options() sees a reset produce; finishing at once beats it and
        // saves a ghost.
        f(m).bestTimes[0] = 0x493e0;
        f(m).userTrackLoaded = false;
        toTracks(m, 0);
        pick(m, 0);
        finish(m, go(race(m)), 11);
        assertTrue(f(m).isNewRecord);
        assertTrue(f(m).shadowRecordIds[0] >= 0);
        // Mode 2 then races that saved ghost as the opponent.
        toTracks(m, 2);
        pick(m, 0);
        RaceCanvas g = race(m);
        assertEquals(2, g.gameMode);
        assertTrue(g.opponent.ghost);
    }

    /** A record on a shipped track while a user track is loaded keeps its ghost too. */
    public static void recordBesideUserTrack(MIDlet m) throws Exception {
        f(m).bestTimes[0] = 0x493e0;
        f(m).shadowRecordIds[0] = -1;
        f(m).twoPlayer = false;
        // The flag is restored in finally so later bodies see no user track.
        f(m).userTrackLoaded = true;
        try {
            toTracks(m, 0);
            pick(m, 0);
            finish(m, go(race(m)), 11);
            assertTrue(f(m).isNewRecord);
            assertTrue("the record's ghost is saved", f(m).shadowRecordIds[0] >= 0);
        } finally {
            f(m).userTrackLoaded = false;
        }
    }

    public static void twoPlayers(MIDlet m) throws Exception {
        toTracks(m, 3);
        // Mode 3 leads to screen 8, where row 2 starts a two-player race.
        pick(m, 2);
        RaceCanvas g = race(m);
        assertTrue(f(m).twoPlayer);
        assertEquals(0, g.currentCar);
        Car one = go(g);
        one.lapsRecorded = 4;
        one.laps = 5;
        // Player 1's run is saved as the ghost that player 2 races.
        for (int i = 0; i < 500 && g.currentCar != 1; i++)
            Thread.sleep(20);
        race(m);
        assertEquals(2, g.gameMode);
        assertTrue(g.opponent.ghost);
        finish(m, go(g), 11);
        // The results list names the players.
        assertTrue(f(m).menu.list[0][0].toString().indexOf("Player") >= 0);
        f(m).twoPlayer = false;
    }

    public static void raceKeys(MIDlet m) throws Exception {
        f(m).twoPlayer = false;
        toTracks(m, 0);
        pick(m, 0);
        RaceCanvas g = race(m);
        Car car = g.cars[g.currentCar];
        // Up to 10 s (2000 polls of 5 ms) for the countdown to reach index 1, so the accelerate
        // press lands before the start.
        for (int i = 0; i < 2000 && g.countdownIndex != 1; i++)
            Thread.sleep(5);
        // Pressed without a release, so the key is still held as the countdown ends.
        display(m, "keyPressed", '2');
        go(g);
        assertTrue("accelerate held on the last count", g.finishLatch || car.boost != 0);
        assertTrue(car.inputs[0]);
        for (int i = 0; i < 500 && car.speed <= 0; i++)
            Thread.sleep(20);
        assertTrue(car.speed > 0);
        // The release and a key 8 must clear the accelerate input within 5 s.
        display(m, "keyReleased", '2');
        Host.key(m, '8');
        for (int i = 0; i < 250 && car.inputs[0]; i++)
            Thread.sleep(20);
        assertFalse(car.inputs[0]);
        boolean side = car.side;
        // 4 is held until the car's side flips, then released.
        display(m, "keyPressed", '4');
        for (int i = 0; i < 250 && car.side == side; i++)
            Thread.sleep(20);
        display(m, "keyReleased", '4');
        assertTrue("4 changes lane", car.side != side);
    }

    /**
     * Reaches the private accessor object behind Display and invokes its key method by name, so a
     * press and its release can be sent apart.
     */
    static void display(MIDlet m, String name, int key) throws Exception {
        java.lang.reflect.Field field = Display.class.getDeclaredField("accessor");
        field.setAccessible(true);
        Object a = field.get(Display.getDisplay(m));
        java.lang.reflect.Method method = a.getClass().getMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(a, key);
    }

    public static void options(MIDlet m) throws Exception {
        home(m);
        pick(m, 3);
        MenuScreen menu = screen(m, 3);
        boolean sound = FrancisMidlet.soundOn;
        pick(m, 0);
        // The toggle follows the release on the event thread, so the label is polled until it
        // changes.
        for (int i = 0; i < 500 && menu.menu[0].equals(sound ? "Sound on" : "Sound off"); i++)
            Thread.sleep(20);      // on the release, on the event thread
        assertTrue(sound != FrancisMidlet.soundOn);
        assertEquals(FrancisMidlet.soundOn ? "Sound on" : "Sound off", menu.menu[0]);
        next(m, 3, 3);
        for (int i = 0; i < 500 && !"Cruise on".equals(menu.menu[3]); i++)
            Thread.sleep(20);
        assertTrue(FrancisMidlet.vibrateOn);
        assertEquals("Cruise on", menu.menu[3]);
        // Row 2 goes through confirm screens 17 and 18, and the reset puts best time 1 back to
        // 0x493e0.
        f(m).bestTimes[1] = 1234;
        next(m, 3, 2);
        screen(m, 17);
        pick(m, 0);
        screen(m, 18);
        assertEquals(0x493e0, f(m).bestTimes[1]);
        pick(m, 0);
        screen(m, 3);
        // Row 1 of options opens the initials screen (id 6).
        pick(m, 1);
        screen(m, 6);
    }

    public static void help(MIDlet m) throws Exception {
        home(m);
        pick(m, 4);
        // Screen 5's row 0 leads to 29 and then 30; -7 backs out to 5, and row 3 opens 21.
        screen(m, 5);
        pick(m, 0);
        screen(m, 29);
        pick(m, 0);
        screen(m, 30);
        Host.key(m, -7);
        screen(m, 5);
        pick(m, 3);
        screen(m, 21);
    }

    public static void userTrack(MIDlet m) throws Exception {
        home(m);
        pick(m, 5);
        // Row 5 opens the GameEngine editor, which sets busy in start().
        for (int i = 0; i < 250 && !(current(m) instanceof GameEngine); i++)
            Thread.sleep(20);
        assertTrue(GameEngine.busy);
        // Up, right, down and left round a square of four cells, then keep it.
        for (int i = 0; i < 4; i++)
            Host.key(m, new int[] { '2', '6', '8', '4' }[i]);
        Host.key(m, -5);
        for (int i = 0; i < 250 && !f(m).userTrackLoaded; i++)
            Thread.sleep(20);
        assertTrue(f(m).userTrackLoaded);
        // With four shipped tracks, the user track takes row 4 of the track menu.
        f(m).trackCount = 4;
        toTracks(m, 0);
        assertEquals("User Track", f(m).menu.menu[4]);
        pick(m, 4);
        RaceCanvas g = race(m);
        // buildTrack() gave one entry per cell, so the square yields four tile types.
        assertEquals(4, g.track.tileTypes.length);
    }

    public static void operator(MIDlet m) throws Exception {
        // French region plus languageIndex 4 put the operator row at index 6.
        assertTrue("Region France, from the test's JAD", FrancisMidlet.frenchRegion);
        FrancisMidlet.languageIndex = 4;
        FrancisMidlet.initStrings();
        try {
            home(m);
            MenuScreen menu = f(m).menu;
            assertEquals("+ de juex", menu.menu[6]);
            pick(m, 6);
            // This host answers the request with false: the main menu comes back and takes keys.
            Host.settle(m);
            // The request is settled once pendingCmd clears; the menu must then still move on -2.
            for (int i = 0; i < 500 && menu.pendingCmd != null; i++)
                Thread.sleep(20);
            int row = screen(m, 1).selected;
            Host.key(m, -2);
            Host.settle(m);
            assertTrue(f(m).menu.selected != row);
            // LoaderDialog ignores keys until its counter passes 100, so 4 is sent up to 50 times
            // until it gives way.
            new LoaderDialog().start(m, f(m).game, 0);
            for (int i = 0; i < 250 && !(current(m) instanceof LoaderDialog); i++)
                Thread.sleep(20);
            assertTrue(current(m) instanceof LoaderDialog);
            // 4 closes the promo once its counter has run, and means nothing to the main menu,
            // which takes the release.
            for (int i = 0; i < 50 && current(m) instanceof LoaderDialog; i++)
                Host.key(m, '4');
            screen(m, 1);
        } finally {
            // The boot language and its strings are restored even if an assertion fails.
            FrancisMidlet.languageIndex = language;
            FrancisMidlet.initStrings();
        }
    }

    public static void pauseAndQuit(MIDlet m) throws Exception {
        toTracks(m, 0);
        pick(m, 0);
        RaceCanvas g = race(m);
        go(g);
        // pauseApp() must drop the race's timer and show the main menu; resumeRace() brings the
        // race back to state 4.
        f(m).pauseApp();
        screen(m, 1);
        assertNull(g.timer);
        f(m).resumeRace();
        go(g);
        Host.key(m, '5');
        // After 5 and hideNotify() the main menu shows; -7 then leads to screen 36, and a second
        // -7 returns to 1.
        g.hideNotify();
        screen(m, 1);
        Host.key(m, -7);
        screen(m, 36);
        Host.key(m, -7);
        screen(m, 1);
    }

    public static void lap(MIDlet m) throws Exception {
        // Block 3 of /res/d1 is read as track data.
        Track track = new Track(new BlockReader("/res/d1").read(3), false);
        Car car = new Car(track, f(m).game);
        track.addKart(car);
        // The car sits on the last segment, 100 below getTileSpeed() for that segment and side.
        car.segIndex = track.tileTypes.length - 1;
        car.position = track.getTileSpeed(car.segIndex, car.side) - 100;
        car.speed = 65536;
        // At speed 65536, one move of 70 carries the car past that segment's end onto segment 0
        // and counts lap 1.
        car.move(70, track);
        assertEquals(1, car.laps);
        assertEquals(0, car.segIndex);
    }

    public static void ghost(MIDlet m) throws Exception {
        Track track = new Track(new BlockReader("/res/d1").read(3), false);
        Car car = new Car(track, f(m).game);
        track.addKart(car);
        car.start();
        car.lapTimes[0] = 12345;
        // One recorded event, then the ghost data round-trips through restoreFrom() into a second
        // car, keeping lap time 12345 and setting ghost.
        car.recordEvent(2);
        byte[] data = car.getGhostData();
        Car ghost = new Car(track, f(m).game);
        track.addKart(ghost);
        ghost.restoreFrom(data);
        assertEquals(12345, ghost.lapTimes[0]);
        assertTrue(ghost.ghost);
    }

    public static void rms(MIDlet m) throws Exception {
        FrancisMidlet f = f(m);
        f.trackCount = 5;
        f.bestTimes[4] = 61000;
        f.trackInitials[4] = new char[] { 'X', 'Y', 'Z' };
        f.highScoreTimes[4] = 777;
        f.highScoreNames[4] = "ABC";
        RaceCanvas.carSkin = 4;
        // Values saved for a fifth track are overwritten, then loadSettings() must bring them
        // back, including carSkin.
        assertTrue(f.saveSettings());
        f.trackCount = 4;
        f.bestTimes[4] = 0;
        f.highScoreTimes[4] = 0;
        RaceCanvas.carSkin = 1;
        assertTrue(f.loadSettings());
        assertEquals(5, f.trackCount);
        assertEquals(61000, f.bestTimes[4]);
        assertEquals('Z', f.trackInitials[4][2]);
        assertEquals(777, f.highScoreTimes[4]);
        assertEquals("ABC", f.highScoreNames[4]);
        assertEquals(4, RaceCanvas.carSkin);
        // The settings sit in one record of FR_RMS_MAIN.
        assertEquals(1, RecordStore.openRecordStore("FR_RMS_MAIN", false).getNumRecords());
    }

    public static void topFive(MIDlet m) throws Exception {
        FrancisMidlet f = f(m);
        f.highScoreTimes = new int[] { 10, 20, 30, 40, 50 };
        f.highScoreNames = new String[] { "a", "b", "c", "d", "e" };
        f.initials = new char[] { 'N', 'E', 'W' };
        // 35 goes in keeping ascending order: 10 drops out, 20 and 30 shift down, and 35 takes
        // index 2 under the name NEW.
        f.recordScore(35);
        assertArrayEquals(new int[] { 20, 30, 35, 40, 50 }, f.highScoreTimes);
        assertEquals("NEW", f.highScoreNames[2]);
        assertEquals("b", f.highScoreNames[0]);
        // 5 is below every entry, so the list stays unchanged.
        f.recordScore(5);
        assertArrayEquals(new int[] { 20, 30, 35, 40, 50 }, f.highScoreTimes);
    }
}
