/*
 * Drives one running MIDlet through its screens the way a player would, each public static method
 * being one job that FrancisTest runs by name through Host. All of them share the static m and f
 * that language sets, so language must run first on a fresh MIDlet. Most jobs start from home(),
 * reach a screen by its id with screen() or pick(), send keys with Host.key, and then assert on
 * fields of FrancisMidlet, its menu or its RaceCanvas. Each wait is a poll in 10 or 20 ms steps
 * with a cap, so a screen that never comes fails with an assertion rather than hanging.
 */
package com.bradetro.j2me.francis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;

/** Test bodies of FrancisTest, run in the MIDlet's class loader. */
public class FrancisBody {
    /**
     * Set once by language and read by every other body and helper; they stay null until language
     * has run on the current MIDlet.
     */
    static MIDlet m;
    static FrancisMidlet f;

    /** The language picker: down from the top-left flag to the middle one (English), then fire. */
    public static void language(MIDlet midlet) throws Exception {
        m = midlet;
        f = (FrancisMidlet) midlet;
        SelectCanvas picker = (SelectCanvas) waitFor(SelectCanvas.class);
        // Polls up to 500 times, 20 ms apart (about 10 s), for the picker's thread before any key
        // is sent.
        for (int i = 0; i < 500 && picker.thread == null; i++)
            Thread.sleep(20);          // its strip is loaded
        Host.key(m, -2);
        Host.key(m, -5);
        // Screen id 1 is the main menu, the same screen home() waits for.
        screen(1);
    }

    public static void languageChosen(MIDlet midlet) throws Exception {
        // Locale 2 is what the English flag gives; operator also sets it back to 2 when it is
        // done.
        assertEquals(2, FrancisMidlet.locale);
        assertEquals("Select", FrancisMidlet.getString(67));
        assertEquals(4, f.game.packedData.length);
        // Label 5 of the main menu is the entry that userTrack selects to open the TrackBuilder.
        home();
        assertEquals(FrancisMidlet.getString(117), f.menu.labels[5]);
    }

    public static void newGame(MIDlet midlet) throws Exception {
        home();
        // With no saved game, New Game goes straight to the initials screen (id 6). The abandon
        // job sets the flag the other way and gets the abandon prompt instead.
        f.hasSavedGame = false;
        f.playerInitials = new char[3];
        pick(1, 1);
        screen(6);
        // Each digit key gives the first letter of its keypad group: 2 gives A, 3 gives D and 4
        // gives G, which the assertion below reads back as ADG.
        Host.key(m, '2');
        Host.key(m, '3');
        Host.key(m, '4');
        Host.key(m, -5);
        screen(2);
        assertEquals("ADG", new String(f.playerInitials));
        assertTrue(f.hasSavedGame);
    }

    public static void abandon(MIDlet midlet) throws Exception {
        home();
        // A saved game with a race running makes New Game ask first on screen 35. Select confirms,
        // which leaves raceActive false.
        f.hasSavedGame = true;
        f.raceActive = true;
        pick(1, 1);
        screen(35);
        Host.key(m, -5);
        screen(2);
        assertFalse(f.raceActive);
    }

    public static void singleRace(MIDlet midlet) throws Exception {
        home();
        // With four tracks open, entry 4 of the track list (screen 8) is the first locked one.
        f.trackCount = 4;
        f.showTrackSelect();
        // Entry 0 of the mode screen (2) leads to the track list for a single race, which the
        // gameMode of 0 asserted below confirms.
        pick(2, 0);
        screen(8);
        assertFalse(f.menu.enabled[4]);
        f.menu.selected = 4;           // a locked track: nothing happens
        Host.key(m, -5);
        // Gives the event thread time to act on the select. The menu must still be the track list
        // afterwards, with its 8 as the id.
        Thread.sleep(300);
        assertEquals(8, f.menu.itemCount);
        // Set to 2 so that the 3 found after the chooser's keys shows the choice moved by one.
        RaceCanvas.tireFrameIndex = 2;
        pick(8, 1);
        waitFor(MenuCanvas.class);     // the car chooser
        for (int i = 0; i < 500 && f.menu.pendingCommand != null; i++)
            Thread.sleep(20);          // its start sets the car shown after showing it
        f.game.gameState = 8;          // no race yet
        // After these two keys the race is under way (state 3) and the tire frame has gone from 2
        // to 3.
        Host.key(m, -4);
        Host.key(m, -6);
        state(3);
        assertEquals(3, RaceCanvas.tireFrameIndex);
        // Entry 1 of the track list is track index 1, raced alone, so there is no second kart.
        assertEquals(1, f.trackIndex);
        assertEquals(0, f.game.gameMode);
        assertNull(f.game.kart2);
        assertEquals(6, f.game.trackMap.tileTypes.length);
    }

    public static void raceKeys(MIDlet midlet) throws Exception {
        RaceCanvas g = race(0, 0);
        Kart k = g.playerKarts[0];
        until(g, 1);                   // accelerate on "1" arms the start boost
        // Key code 50 is the character '2', pressed while the countdown is on step 1.
        g.keyPressed(50);
        for (int i = 0; i < 250 && !g.boostReady && g.gameState == 3; i++)
            Thread.sleep(20);          // armed on a tick; it goes 500 ms into the race
        assertTrue(g.boostReady);
        state(4);
        // Waits up to 10 s for the kart to move before the brake is tried.
        for (int i = 0; i < 500 && k.speed <= 0; i++)
            Thread.sleep(20);
        assertTrue(k.speed > 0);
        g.keyPressed(56);              // brake
        // Braking sets flag 2 and clears flag 0, the same flag that finish() sets to hold
        // accelerate.
        assertTrue(k.flags[2]);
        assertFalse(k.flags[0]);
        g.keyReleased(56);
        // The lane change lands on a later tick, so side is polled until it flips, for up to 10 s.
        boolean side = k.side;
        g.keyPressed(52);              // change lane
        for (int i = 0; i < 500 && k.side == side; i++)
            Thread.sleep(20);
        g.keyReleased(52);
        assertTrue(k.side != side);
        stop(g);
    }

    public static void records(MIDlet midlet) throws Exception {
        // 300000 is the time a reset leaves (see options), so any finished run on track 0 beats it
        // and sets newRecord.
        f.bestTimes[0] = 300000;
        f.shadowRecordIds[0] = -1;
        RaceCanvas g = race(0, 0);
        finish(g);
        screen(11);
        Kart k = g.playerKarts[0];
        assertTrue(f.newRecord);
        // The best time is the sum of the five lap records, from records[0] to records[4].
        assertEquals(k.records[0] + k.records[1] + k.records[2] + k.records[3] + k.records[4], f.bestTimes[0]);
        // The ghost that was saved, played back in a fresh Kart on the same track, must give the
        // same lap records as the run that saved it.
        byte[] ghost = f.loadShadow(0);
        Kart replay = new Kart(g.trackMap, g);
        replay.startPlayback(ghost);
        assertArrayEquals(k.records, replay.records);
        assertTrue(replay.playing);
        Host.key(m, -5);
        screen(12);                    // retry, track list or menu
    }

    /** A record on a shipped track while a user track is loaded keeps its ghost too. */
    public static void recordBesideUserTrack(MIDlet midlet) throws Exception {
        f.userTrackAvailable = true;
        // The flag is cleared in finally, so a failed run does not leave it set for the jobs after
        // this one.
        try {
            records(midlet);
        } finally {
            f.userTrackAvailable = false;
        }
    }

    public static void ghostRace(MIDlet midlet) throws Exception {
        home();
        f.bestTimes[2] = 90000;
        f.shadowRecordIds[2] = -1;
        // A hand-made 20-byte ghost for track 2 is stored before the race so that ghost mode finds
        // it; the assertion on records[4] expects 9 from it.
        assertTrue(f.saveShadow(2, new byte[] {0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 0, 9}));
        pick(1, 1);
        // If New Game led to the initials screen (id 6), select takes it on to the mode screen.
        if (f.menu.itemCount == 6)
            Host.key(m, -5);
        pick(2, 2);
        screen(4);
        // Setting state 8 holds the race until a mode is chosen. Entry 2 of that menu is the ghost
        // race, which sets gameMode to 2.
        f.game.gameState = 8;
        f.menu.selected = 2;
        Host.key(m, -5);
        state(3);
        assertEquals(2, f.game.gameMode);
        assertTrue(f.game.kart2.playing);
        assertEquals(9, f.game.kart2.records[4]);
        stop(f.game);
        f.clearRecords();              // the store is closed, so it goes
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            assertFalse(stores[i].equals("FR_RMS_SHADOWS"));
    }

    public static void championship(MIDlet midlet) throws Exception {
        home();
        f.showTrackSelect();
        // Entry 1 of the mode screen is the championship, which sets gameMode to 1 after the car
        // chooser.
        pick(2, 1);
        waitFor(MenuCanvas.class);
        Host.key(m, -6);
        screen(9);                     // "Race 1", three tries
        assertEquals(3, f.lapsLeft);
        f.game.gameState = 8;
        Host.key(m, -5);
        state(3);
        RaceCanvas g = f.game;
        assertEquals(1, g.gameMode);
        // The second kart is set 5 laps back, so the player's finish gives the result screen 10
        // with lapMode set.
        g.kart2.laps = -5;
        finish(g);
        screen(10);
        assertTrue(f.lapMode);
        Host.key(m, -5);
        screen(14);                    // an upgrade
        pick(14, 0);
        screen(28);
        assertEquals(2, f.currentStats[0]);
        Host.key(m, -5);
        screen(9);
        assertEquals(1, f.trackIndex);
        // Three lost races in a row make lapsLeft fall 2, 1, 0. Each loss goes back to race screen
        // 9, except the last, which leads to screen 16.
        for (int tries = 2; tries >= 0; tries--) {
            f.showTrackResult(false);
            screen(10);
            Host.key(m, -5);
            screen(tries > 0 ? 9 : 16);
            assertEquals(tries, f.lapsLeft);
        }
        // A win on track index 3 while four tracks are open ends the championship and opens a
        // fifth track.
        f.trackIndex = 3;
        f.trackCount = 4;
        f.showTrackResult(true);
        pick(10, 0);
        screen(15);                    // champion
        Host.key(m, -5);
        screen(25);                    // a track unlocked
        assertEquals(5, f.trackCount);
        Host.key(m, -5);
        screen(26);                    // keep the upgrades
        Host.key(m, -5);
        screen(1);
        // Screen 26 keeps the upgrades, so the saved stats now equal the current ones.
        assertArrayEquals(f.currentStats, f.savedStats);
    }

    public static void twoPlayers(MIDlet midlet) throws Exception {
        home();
        f.showTrackSelect();
        // Entry 3 of the mode screen sets twoPlayer and goes to the track list.
        pick(2, 3);
        screen(8);
        assertTrue(f.twoPlayer);
        f.game.gameState = 8;
        pick(8, 0);
        state(3);
        finish(f.game);
        // Player 1's finish hands over to player 2. This polls up to 10 s for currentPlayer to
        // leave 0.
        for (int i = 0; i < 500 && f.game.currentPlayer == 0; i++)
            Thread.sleep(20);
        state(3);                      // player 2 against player 1's run
        assertEquals(2, f.game.gameMode);
        assertTrue(f.game.kart2.playing);
        finish(f.game);
        screen(11);
        String winner = (String) f.menu.pages[0][4];
        assertTrue(winner.equals("Player 1 wins") || winner.equals("Player 2 wins"));
        // Cleared here, since the flag would otherwise carry into later jobs on the shared MIDlet.
        f.twoPlayer = false;
    }

    public static void options(MIDlet midlet) throws Exception {
        home();
        pick(1, 3);
        screen(3);
        // The three flags are kept so that each can be checked as toggled once and then restored
        // at the end.
        boolean sound = FrancisMidlet.sound, music = FrancisMidlet.music, ghost = FrancisMidlet.ghostEnabled;
        pick(3, 0);                    // each acts on its release, on the event thread
        for (int i = 0; i < 500 && FrancisMidlet.sound == sound; i++)
            Thread.sleep(20);
        pick(3, 1);
        for (int i = 0; i < 500 && FrancisMidlet.music == music; i++)
            Thread.sleep(20);
        pick(3, 4);
        // The label of entry 4 becomes string 46 if the ghost was on before the toggle, and string
        // 45 if it was off.
        for (int i = 0; i < 500 && !f.menu.labels[4].equals(FrancisMidlet.getString(ghost ? 46 : 45)); i++)
            Thread.sleep(20);
        assertEquals(!sound, FrancisMidlet.sound);
        assertEquals(!music, FrancisMidlet.music);
        assertEquals(!ghost, FrancisMidlet.ghostEnabled);
        assertEquals(FrancisMidlet.getString(ghost ? 46 : 45), f.menu.labels[4]);
        pick(3, 2);
        screen(6);                     // initials again
        Host.key(m, -5);
        screen(3);
        // A time of 1000 on track 1 must go back to 300000 after the reset.
        f.bestTimes[1] = 1000;
        pick(3, 3);
        screen(17);                    // reset?
        Host.key(m, -5);
        screen(18);
        assertEquals(300000, f.bestTimes[1]);
        FrancisMidlet.sound = sound;
        FrancisMidlet.music = music;
        FrancisMidlet.ghostEnabled = ghost;
    }

    public static void help(MIDlet midlet) throws Exception {
        home();
        pick(1, 4);
        screen(5);
        pick(5, 1);
        screen(20);
        assertEquals(FrancisMidlet.getString(53), f.menu.pages[0][0]);
        // The right soft key leads back from the help page to the help list, screen 5.
        Host.key(m, -7);
        screen(5);
        pick(5, 0);
        screen(29);
        Host.key(m, -5);
        screen(30);
    }

    public static void userTrack(MIDlet midlet) throws Exception {
        home();
        // Four tracks are open, and entry 5 of the main menu opens the TrackBuilder with its
        // cursor on the start cell 0x77.
        f.trackCount = 4;
        f.menu.selected = 5;
        Host.key(m, -5);
        TrackBuilder b = (TrackBuilder) waitFor(TrackBuilder.class);
        Host.key(m, -5);               // not closed yet: stays
        // This move takes the cursor from the start cell 0x77 to 0x87, the first cell in the
        // assertion below.
        Host.key(m, -4);
        Host.key(m, -3);               // back into the laid cell: refused
        // The step back was refused in lay() on two counts: the start only closes a loop once
        // count reaches 4, and a move opposite the way in is a turn back. This key and the next
        // lay 0x88 and 0x78.
        Host.key(m, -2);
        Host.key(m, -3);
        assertSame(b, current());
        Host.key(m, -1);               // home: the loop is closed
        Host.key(m, -5);
        screen(1);
        for (int i = 0; i < 500 && !f.userTrackAvailable; i++)
            Thread.sleep(20);          // set by the menu's thread once the builder is done
        assertTrue(f.userTrackAvailable);
        f.showTrackSelect();
        pick(2, 0);
        screen(8);
        // With four shipped tracks open, the user track is entry 4 of the list.
        assertEquals("User Track", f.menu.labels[4]);
        pick(8, 4);
        waitFor(MenuCanvas.class);
        f.game.gameState = 8;
        Host.key(m, -6);
        state(3);
        Track t = f.game.trackMap;
        // build() puts the cell after the start first and the start last. Each piece is a quarter
        // turn of kind 2 from piece(): 0x22 for in 1 out 2, 0x24 for in 2 out 3, 0x26 for in 3 out
        // 0, and 0x20 where the last way in, 0, joins the first way out, 1.
        assertArrayEquals(new short[] {0x87, 0x88, 0x78, 0x77}, t.tilePositions);
        assertArrayEquals(new short[] {0x22, 0x24, 0x26, 0x20}, t.tileTypes);
        stop(f.game);
        f.userTrackAvailable = false;
    }

    /**
     * The French operator's entry (the test's JAD has Region France; French chosen): the host
     * answers the portal request with false and the main menu comes back, taking keys. Then the
     * promo page it shows when the request throws.
     */
    public static void operator(MIDlet midlet) throws Exception {
        assertTrue(FrancisMidlet.frenchRegion);
        FrancisMidlet.locale = 4;
        FrancisMidlet.initLabels();
        home();
        assertEquals(7, f.menu.labels.length);
        assertEquals("+ de juex", f.menu.labels[6]);
        pick(1, 6);
        Host.settle(m);
        for (int i = 0; i < 500 && f.menu.pendingCommand != null; i++)
            Thread.sleep(20);          // the held selection fires on a tick
        screen(1);
        // The selection changing on a key shows that the main menu takes keys again after the
        // portal step.
        int row = f.menu.selected;
        Host.key(m, -2);
        Host.settle(m);
        assertTrue(f.menu.selected != row);
        new SplashCanvas().start(m, f.game, 0);  // where the portal request throws
        SplashCanvas splash = (SplashCanvas) waitFor(SplashCanvas.class);
        // keys count after a second; pressed only, as a release would select on the menu
        for (int i = 0; i < 500 && current() == splash; i++) {
            splash.keyPressed(-5);
            Thread.sleep(20);
        }
        assertSame(f.menu, waitFor(MenuScreen.class));
        // English is restored for the jobs after this one.
        FrancisMidlet.locale = 2;
        FrancisMidlet.initLabels();
    }

    public static void pause(MIDlet midlet) throws Exception {
        RaceCanvas g = race(0, 0);
        state(4);
        g.keyPressed(-7);              // right soft key
        screen(1);
        assertTrue(f.menu.enabled[0]);
        pick(1, 0);                    // Continue
        waitFor(RaceCanvas.class);
        for (int i = 0; i < 500 && g.thread == null; i++)
            Thread.sleep(20);          // the menu's thread shows the race, then pauses and starts it
        assertTrue(g.isPaused);
        // Key code 50, the '2' key, ends the pause, and the race stays in state 4.
        g.keyPressed(50);
        assertFalse(g.isPaused);
        assertEquals(4, g.gameState);
        stop(g);
    }

    public static void settings(MIDlet midlet) throws Exception {
        // Most values are overwritten in memory after the save, so their asserts show that they
        // come back from the load.
        FrancisMidlet.ghostEnabled = true;
        f.topTimes[4] = 77;
        f.topNames[4] = "XYZ";
        f.bestTimes[1] = 12345;
        f.driverCodes[1] = new char[] {'A', 'B', 'C'};
        RaceCanvas.tireFrameIndex = 4;
        assertTrue(f.saveSettings());
        FrancisMidlet.ghostEnabled = false;
        f.topTimes[4] = 0;
        f.topNames[4] = "";
        f.bestTimes[1] = 300000;
        RaceCanvas.tireFrameIndex = 2;
        assertTrue(f.loadSettings());
        assertTrue(FrancisMidlet.ghostEnabled);
        assertEquals(77, f.topTimes[4]);
        assertEquals("XYZ", f.topNames[4]);
        assertEquals(12345, f.bestTimes[1]);
        assertEquals("ABC", new String(f.driverCodes[1]));
        assertEquals(4, RaceCanvas.tireFrameIndex);
        FrancisMidlet.ghostEnabled = false;
    }

    public static void topFive(MIDlet midlet) throws Exception {
        f.topTimes = new int[] {10, 20, 30, 40, 50};
        f.topNames = new String[] {"A", "B", "C", "D", "E"};
        f.playerInitials = new char[] {'X', 'Y', 'Z'};
        // 35 goes in at its place and the lowest, 10, drops out, so the list stays the five
        // highest in ascending order.
        f.recordTime(35);
        assertArrayEquals(new int[] {20, 30, 35, 40, 50}, f.topTimes);
        assertArrayEquals(new String[] {"B", "C", "XYZ", "D", "E"}, f.topNames);
        // 5 is below all five kept, so nothing changes.
        f.recordTime(5);
        assertArrayEquals(new int[] {20, 30, 35, 40, 50}, f.topTimes);
        // 60 goes last and 20 drops out; XYZ at index 4 is the name recorded with 60.
        f.recordTime(60);
        assertArrayEquals(new int[] {30, 35, 40, 50, 60}, f.topTimes);
        assertEquals("XYZ", f.topNames[4]);
    }

    public static void quit(MIDlet midlet) throws Exception {
        home();
        // This count is what quit must save; the store is read back after the MIDlet has ended.
        f.trackCount = 5;
        // On the main menu the right soft key asks whether to quit (screen 36), and select
        // confirms.
        Host.key(m, -7);
        screen(36);
        Host.key(m, -5);
        // Polls up to 5 s for MicroEmulator to drop the MIDlet's context, which is the sign that
        // it has ended.
        for (int i = 0; i < 250 && org.microemu.MIDletBridge.getMIDletContext(m) != null; i++)
            Thread.sleep(20);
        RecordStore rs = RecordStore.openRecordStore("FR_RMS_MAIN", false);
        byte[] saved = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        assertEquals(5, saved[3]);     // sound, music, cruise, then the track count
    }

    // --- helpers

    static Displayable current() {
        return Display.getDisplay(m).getCurrent();
    }

    static Displayable waitFor(Class<?> screen) throws Exception {
        return Host.waitFor(m, screen, 10000);
    }

    /**
     * Waits until the menu shows the screen of that id, ready for keys: for 100 ms, as a screen's
     * id is set before its fade starts and its selection is reset.
     */
    static void screen(int id) throws Exception {
        // Five polls in a row, 20 ms apart, must find the right screen, and any miss starts the
        // count again. After 750 polls (about 15 s) it gives up.
        for (int i = 0, settled = 0; i < 750; i++) {
            MenuScreen s = f.menu;
            if (s != null && s.itemCount == id && !s.holding && !s.fadingIn && current() == s) {
                if (++settled == 5)
                    return;
            } else
                settled = 0;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen " + id + " but " + (f.menu == null ? "none" : f.menu.itemCount
                + (f.menu.holding ? " holding" : "") + (f.menu.fadingIn ? " fading" : "")) + " on " + current());
    }

    /** Chooses the entry of the menu screen with select. */
    static void pick(int id, int entry) throws Exception {
        screen(id);
        f.menu.selected = entry;
        Host.key(m, -5);
    }

    static void home() throws Exception {
        // A race whose thread is still running is stopped before the main menu is shown.
        if (f.game.thread != null)
            stop(f.game);
        f.raceActive = false;
        f.resumeAvailable = false;
        f.showMainMenu();
        screen(1);
    }

    static void stop(RaceCanvas g) {
        // Stops the race timer and clears raceActive, so the menus that follow see no race
        // running.
        g.stopTimer();
        f.raceActive = false;
    }

    static RaceCanvas race(int track, int mode) throws Exception {
        home();
        f.startRace(track, mode, false);
        state(3);
        return f.game;
    }

    /** Waits for the race state; the track fly-over is skipped with a key. */
    static void state(int s) throws Exception {
        // Polls up to 20 s; key code 48, the '0' key, skips state 6.
        for (int i = 0; i < 1000 && f.game.gameState != s; i++) {
            if (f.game.gameState == 6)
                f.game.keyPressed(48);
            Thread.sleep(20);
        }
        assertEquals(s, f.game.gameState);
    }

    static void until(RaceCanvas g, int countdown) throws Exception {
        // Polls every 10 ms, up to 5 s, for the given countdown step while in state 3.
        for (int i = 0; i < 500 && (g.gameState != 3 || g.countdownIndex != countdown); i++)
            Thread.sleep(10);
        assertEquals(countdown, g.countdownIndex);
    }

    /** Puts the player's kart on its last lap and holds accelerate until the race ends. */
    static void finish(RaceCanvas g) throws Exception {
        state(4);
        Kart k = g.playerKarts[g.currentPlayer];
        // With 4 laps already done the kart is on its last of five. flags[0] is set again every 20
        // ms, for up to 20 s, so the kart keeps accelerating until state 5.
        k.laps = 4;
        k.lapsMark = 4;
        for (int i = 0; i < 1000 && g.gameState != 5; i++) {
            k.flags[0] = true;
            Thread.sleep(20);
        }
        assertEquals(5, g.gameState);
    }
}

