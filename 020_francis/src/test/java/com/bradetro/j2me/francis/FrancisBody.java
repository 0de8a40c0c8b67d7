/*
 * Drives the running FrancisMidlet through its screens and checks the public state of
 * FrancisMidlet, MenuScreen, RaceScreen and Car afterwards. Each body sends keys through Host.key
 * or calls screen and MIDlet methods directly, then blocks in a polling helper until the expected
 * menu id or race state holds. All bodies act on one MIDlet, so several reset what they change
 * (raceActive, soundOn, continueMode, record slots) to leave the main menu for the next one. The
 * helpers at the end share one pattern: short sleeps in a bounded loop, then an assertion that
 * names what was seen instead.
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

import org.microemu.MIDletBridge;

import com.bradetro.j2me.io.BlockReader;
import com.bradetro.j2me.test.Host;

/** Test bodies of FrancisTest, run in the MIDlet's class loader. */
public class FrancisBody {
    /**
     * These are the negative navigation codes that LanguageSelector.keyPressed handles directly;
     * -7 is the right soft key, which GameCanvas.mapKey turns into 13.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

    /** Picks French on the language screen, which the MIDlet shows first. */
    public static void language(MIDlet m) throws Exception {
        assertTrue(current(m) instanceof LanguageSelector);
        // init shows the screen, then loads the flags and clears the choice: wait for the flags
        java.lang.reflect.Field flags = LanguageSelector.class.getDeclaredField("preview");
        flags.setAccessible(true);
        // The wait is bounded at 500 polls of 20 ms, about 10 s; the field is read by reflection
        // because it is private.
        for (int i = 0; i < 500 && flags.get(current(m)) == null; i++)
            Thread.sleep(20);
        Host.key(m, RIGHT);        // flag 1
        Host.key(m, DOWN);         // flag 2, in the middle
        Host.key(m, DOWN);         // flag 3
        Host.key(m, RIGHT);        // flag 4
        // FIRE is -5, which copies selection 4 into lastSelection and sets finished, ending
        // LanguageSelector's polling with French.
        Host.key(m, FIRE);
        // Id 1 is the main menu, the screen home waits for as well.
        menu(m, 1);
    }

    public static void splash(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        // Locale 4 is the index chosen on the language screen, and the string table is then the
        // French one.
        assertEquals(4, FrancisMidlet.locale);
        assertEquals("Menu fr", FrancisMidlet.g(0));
        assertNull("the logo and splash images are dropped", f.menu.splashImages);
        home(m);
        assertEquals("Continue", f.menu.items[0]);
        // The Continue entry is enabled exactly when a race is running or a championship is saved
        // as unfinished.
        assertEquals(f.raceActive || f.finished, f.menu.enabled[0]);
    }

    public static void storeError(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        f.showError();
        // showError opens screen 27, whose first page holds the save-failure text.
        assertEquals("Could not save.", menu(m, 27).pageItems[0][0]);
        Host.key(m, FIRE);
        menu(m, 1);
    }

    public static void newGame(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        home(m);
        f.profileSet = false;
        // With profileSet false and an empty name, entry 1 of the main menu opens the name input,
        // screen 6, rather than the race menu.
        f.playerName = new char[3];
        select(m, 1);
        MenuScreen s = menu(m, 6);
        Host.key(m, '2');          // A
        Host.key(m, '3');          // D, on the next slot
        Host.key(m, '3');          // E in its place
        // key, unlike Host.key alone, also calls Host.settle, so inputChars is read only after the
        // last press was applied.
        key(m, '4');               // G, on the last slot
        assertEquals("AEG", new String(s.inputChars));
        Host.key(m, FIRE);
        menu(m, 2);
        assertEquals("AEG", new String(f.playerName));
        assertTrue(f.profileSet);
        // a race under way is dropped only after the prompt
        f.raceActive = true;
        home(m);
        select(m, 1);
        menu(m, 35);
        Host.key(m, FIRE);
        menu(m, 2);
        assertFalse(f.raceActive);
    }

    public static void singleRace(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        newRace(m, 0);
        MenuScreen s = menu(m, 8);
        // Entry 4 stands for the fifth track, beyond the tracks unlocked at this point.
        assertFalse("tracks past the unlocked count are disabled", s.enabled[4]);
        select(m, 0);
        RaceScreen r = race(m, 4);
        assertEquals(1, r.activeCars.length);
        Car car = r.cars[r.currentCar];
        // four laps are behind; the fifth ends the race
        for (int i = 0; i < 4; i++)
            car.lapTimes[i] = 20000;
        // laps and lastLap are both set to 4, so the car counts the next lap crossing as lap five.
        car.lastLap = car.laps = 4;
        // UP is -1, the accelerate key; the call goes to the canvas directly, not through the
        // event queue.
        r.keyPressed(UP);
        // Up to 1500 polls of 20 ms, about 30 s, for a whole lap to be driven.
        for (int i = 0; i < 1500 && car.laps < 5; i++)
            Thread.sleep(20);      // a whole lap is driven first, which may outlast the menu's wait
        menu(m, 11);
        r.keyReleased(UP);
        assertEquals(5, car.laps);
        assertTrue(f.recordBeaten);
        assertTrue(f.recordIds[0] != -1);
        // Four preset laps of 20000 give 80000 before the driven fifth lap, so the total must lie
        // above that and below the 300000 of an empty slot.
        assertTrue(f.recordTimes[0] > 80000 && f.recordTimes[0] < 300000);
        // The record saved under slot 0 must be byte for byte the car's replay.
        assertArrayEquals(car.getReplayData(), f.loadRecord(0));
        Host.key(m, FIRE);
        menu(m, 12);
        select(m, 2);              // main menu
        menu(m, 1);
    }

    public static void controls(MIDlet m) throws Exception {
        newRace(m, 0);
        menu(m, 8);
        select(m, 1);
        RaceScreen r = race(m, 3);
        // State 3 is the countdown; the accelerator is pressed once countdownIndex reaches 1.
        while (r.state == 3 && r.countdownIndex != 1)
            Thread.sleep(10);
        r.keyPressed(UP);
        // Up to 250 polls of 20 ms, about 5 s, while the race is still counting down.
        for (int i = 0; i < 250 && !r.boostReady && r.state == 3; i++)
            Thread.sleep(20);      // armed on a tick; it goes 500 ms into the race
        assertTrue("accelerating on 1 gives the start boost", r.boostReady);
        race(m, 4);
        Car car = r.cars[r.currentCar];
        r.keyReleased(UP);
        // keys[0] is the accelerator: '8' through the event queue leaves it off, and '2'
        // (KEY_NUM2) sent straight to the canvas turns it on.
        assertFalse(car.keys[0]);
        Host.key(m, '8');
        assertFalse(car.keys[0]);
        r.keyPressed('2');
        assertTrue(car.keys[0]);
        r.keyPressed(DOWN);
        assertTrue(car.keys[2]);
        // keys[2] is the brake, and pressing it must also clear keys[0].
        assertFalse("braking lets go of the accelerator", car.keys[0]);
        r.keyReleased(DOWN);
        boolean side = car.side;
        r.keyPressed('6');
        assertTrue(car.keys[1]);
        // Holding '6' sets keys[1]; the loop waits up to 10 s for the side flag to flip.
        for (int i = 0; i < 1000 && car.side == side; i++)
            Thread.sleep(10);
        r.keyReleased('6');
        assertTrue("the car changed lane", car.side != side);
        // pause also returns to the main menu, so the race is left active for later bodies to
        // clear.
        pause(m, r);
    }

    public static void championship(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        newRace(m, 1);
        assertEquals(0, f.stage);
        menu(m, 9);
        Host.key(m, FIRE);
        RaceScreen r = race(m, 4);
        assertEquals(1, r.mode);
        // Mode 1 is the championship, where the opponent drives itself.
        assertTrue(r.opponent.autoDrive);
        end(r, true);
        menu(m, 10);
        // FIRE on the result screen 10 moves stage from 0 to 1 and opens the upgrade choice,
        // screen 14.
        key(m, FIRE);
        assertEquals(1, f.stage);
        menu(m, 14);
        select(m, 0);              // traction
        // Choosing traction raises currentScores[0] to 2.
        assertEquals(2, f.currentScores[0]);
        menu(m, 28);
        Host.key(m, FIRE);
        menu(m, 9);
        Host.key(m, FIRE);
        r = race(m, 4);
        // With one try left, losing leaves none: the result says "0 tries left", screen 16 follows
        // and the championship ends.
        f.remaining = 1;
        end(r, false);
        assertEquals("0 tries left", ((Object[]) menu(m, 10).pageItems[0])[2]);
        Host.key(m, FIRE);
        menu(m, 16);
        assertEquals(0, f.remaining);
        assertFalse(f.raceActive);
        Host.key(m, FIRE);
        menu(m, 1);
    }

    public static void championshipEnd(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        f.recordCount = 4;
        f.recordIds = new int[] {-1, -1, -1, -1};
        f.recordTimes = new int[] {300000, 300000, 300000, 300000};
        f.recordNames = new char[][] {"AAA".toCharArray(), "BBB".toCharArray(), "CCC".toCharArray(), "DDD".toCharArray()};
        // savedScores is the baseline the final bonus is measured against.
        f.savedScores = new byte[] {1, 1, 1};
        newRace(m, 1);
        menu(m, 9);
        // Stage 3 with scores {2, 3, 1} is set after screen 9 shows, just before FIRE starts the
        // race.
        f.stage = 3;
        f.currentScores = new byte[] {2, 3, 1};
        Host.key(m, FIRE);
        end(race(m, 4), true);
        menu(m, 10);
        Host.key(m, FIRE);
        menu(m, 15);
        key(m, FIRE);
        // Winning this stage grows recordCount from 4 to 5 and the id array to five entries.
        assertEquals("the fifth slot opens", 5, f.recordCount);
        assertEquals(5, f.recordIds.length);
        assertEquals("Track 5 is open.", menu(m, 25).pageItems[0][0]);
        Host.key(m, FIRE);
        // The bonus is currentScores minus savedScores: 2-1, 3-1 and 1-1 give +1, +2 and +0.
        assertEquals("Grip +1 Drag +2 Speed +0", menu(m, 26).pageItems[0][1]);
        Host.key(m, FIRE);
        menu(m, 1);
        // After the last screen the current scores become the saved ones.
        assertArrayEquals(new byte[] {2, 3, 1}, f.savedScores);
    }

    /** On a fresh install the six default slots hold four open ones; the first record opens the fifth. */
    public static void firstRecordOpensSlot(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        byte count = f.recordCount;
        int[] ids = f.recordIds, times = f.recordTimes;
        // The real record arrays are kept so the finally block can put them back.
        char[][] names = f.recordNames;
        f.recordCount = 4;
        // Six slots exist but only four count as open, as on a fresh install.
        f.recordIds = new int[] {-1, -1, -1, -1, -1, -1};
        f.recordTimes = new int[] {300000, 300000, 300000, 300000, 300000, 300000};
        f.recordNames = new char[][] {"AAA".toCharArray(), "BBB".toCharArray(), "CCC".toCharArray(),
                "DDD".toCharArray(), "LOT".toCharArray(), "LOT".toCharArray()};
        f.showNameInput();
        menu(m, 15);
        try {
            f.handleSelect();      // fire, on this thread: a throw fails the test, not the event thread
            assertEquals(5, f.recordCount);
            assertEquals(5, f.recordIds.length);
            // The fourth slot keeps its name: the new record opens the fifth instead of
            // overwriting it.
            assertEquals("DDD", new String(f.recordNames[3]));
            menu(m, 25);
        } finally {
            f.recordCount = count;
            f.recordIds = ids;
            f.recordTimes = times;
            f.recordNames = names;
        }
        home(m);
    }

    public static void recordRace(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        // With all records cleared no ghost exists, so the record-race entry 2 of the race menu is
        // disabled.
        f.clearRecords();
        home(m);
        f.profileSet = true;
        select(m, 1);
        MenuScreen s = menu(m, 2);
        assertFalse("no ghost stored: the record race is disabled", s.enabled[2]);
        Host.key(m, DOWN);
        key(m, DOWN);
        // Two DOWN presses end on entry 3, so DOWN skips over disabled entry 2.
        assertEquals("the disabled entry is stepped over", 3, s.selected);
        // a ghost of track 2, made by a recording car
        Car maker = new Car(f.engine.track, f.engine);
        maker.recording = true;
        maker.startRecording();
        maker.recordEvent(2);
        f.recordTimes[1] = 90000;
        // Slot 1 gets the replay of one recorded event and a time of 90000, which enables the
        // track 2 row.
        f.saveRecord(1, maker.getReplayData());
        f.showRecords();
        menu(m, 2);
        select(m, 2);
        s = menu(m, 4);
        assertEquals(f.recordIds.length, s.rows[0].length);
        // Slot 0 is still empty, so its row is disabled, and there is one row per record slot.
        assertFalse(s.enabled[0]);
        select(m, 1);
        RaceScreen r = race(m, 4);
        assertEquals(2, r.mode);
        assertEquals(1, f.stage);
        assertTrue(r.opponent.ghost);
        // The ghost's first lap time comes from the saved replay, so it matches the maker's.
        assertEquals(maker.lapTimes[0], r.opponent.lapTimes[0]);
        pause(m, r);
        // The paused race is marked over so later bodies start clean.
        f.raceActive = false;
    }

    public static void twoPlayers(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        RaceScreen r = trackRace(m, 3);
        assertEquals(0, r.currentCar);
        assertTrue(f.continueMode);
        r.cars[0].lapTimes = new int[] {1000, 1000, 1000, 1000, 1000};
        r.stateTimer = 0;
        // Setting state 5 with a zero timer makes the race loop end the finish wipe at once, as a
        // real finish would.
        r.state = 5;               // the finish wipe of player 1 ends: player 2 races
        for (int i = 0; i < 500 && r.currentCar != 1; i++)
            Thread.sleep(20);
        race(m, 4);
        assertEquals(1, r.currentCar);
        r.cars[1].lapTimes = new int[] {900, 900, 900, 900, 900};
        r.stateTimer = 0;
        r.state = 5;
        Object[] page = menu(m, 11).pageItems[0];
        assertEquals("Player 2 wins", page[4]);
        // Five laps of 1000 give 5000 ms, shown as 00'05'000; five of 900 give 4500, shown as
        // 00'04'500, and the lower total wins.
        assertEquals("00'05'000", page[1]);
        assertEquals("00'04'500", page[3]);
        Host.key(m, FIRE);
        menu(m, 12);
        f.continueMode = false;
        f.raceActive = false;
    }

    public static void options(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        home(m);
        FrancisMidlet.soundOn = true;
        FrancisMidlet.accelLocked = false;
        select(m, 3);
        MenuScreen s = menu(m, 3);
        // FIRE on entry 0 flips soundOn and the entry's label follows.
        key(m, FIRE);
        assertFalse(FrancisMidlet.soundOn);
        assertEquals("Sound off", s.items[0]);
        select(m, 3);
        // Entry 3 toggles accelLocked the same way.
        assertTrue(FrancisMidlet.accelLocked);
        assertEquals("Accel lock on", s.items[3]);
        FrancisMidlet.accelLocked = false;
        f.playerName = new char[3];
        select(m, 1);
        menu(m, 6);
        Host.key(m, BACK);         // on an empty first initial: back
        menu(m, 3);
        // A saved record gives the clear-records entry something to remove.
        f.saveRecord(0, new byte[20]);
        select(m, 2);
        menu(m, 17);
        Host.key(m, FIRE);
        // Screen 17 asks for confirmation and screen 18 reports that the records are cleared.
        menu(m, 18);
        assertEquals(-1, f.recordIds[0]);
        assertNull(f.loadRecord(0));
        Host.key(m, FIRE);
        menu(m, 3);
        Host.key(m, BACK);
        menu(m, 1);
        FrancisMidlet.soundOn = true;
    }

    public static void help(MIDlet m) throws Exception {
        home(m);
        select(m, 4);
        menu(m, 5);
        Host.key(m, FIRE);
        // Help pages 29 to 33 show messageItems 0 to 4 in order, and FIRE steps to the next one.
        for (int page = 29; page <= 33; page++) {
            assertEquals(FrancisMidlet.messageItems[page - 29], menu(m, page).pageItems[0][0]);
            Host.key(m, FIRE);
        }
        // FIRE on page 33 leaves that page showing; only BACK leaves it.
        menu(m, 33);
        Host.key(m, BACK);
        menu(m, 5);
        select(m, 1);
        // Entry 1 of the help menu opens screen 20, the key list.
        assertTrue(((String) menu(m, 20).pageItems[0][0]).startsWith("2/5/up"));
        Host.key(m, BACK);
        menu(m, 5);
        Host.key(m, BACK);
        menu(m, 1);
    }

    public static void pauseAndContinue(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        RaceScreen r = trackRace(m, 0);
        pause(m, r);
        MenuScreen s = menu(m, 1);
        // Pausing drops the race ticker.
        assertNull(r.ticker);
        assertTrue(s.enabled[0]);
        Host.key(m, FIRE);         // Continue
        assertSame(r, Host.waitFor(m, RaceScreen.class, 5000));
        assertEquals(4, r.state);
        assertNotNull(r.ticker);
        assertNotNull(r.images);
        // The resumed race is running again but holds still until a key is pressed.
        assertTrue("it stands until a key is pressed", r.pausePending);
        r.keyPressed(UP);
        assertFalse(r.pausePending);
        r.keyReleased(UP);
        // hideNotify is called directly, standing in for the device taking the screen away.
        r.hideNotify();            // an interruption pauses as well
        menu(m, 1);
        assertNull(r.ticker);
        f.raceActive = false;
    }

    public static void quit(MIDlet m) throws Exception {
        home(m);
        // Sound is switched off first so that the settings written on exit show it.
        FrancisMidlet.soundOn = false;
        Host.key(m, BACK);
        menu(m, 36);
        Host.key(m, FIRE);
        // Up to 250 polls of 20 ms for the MIDlet to be destroyed and its context removed.
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(m) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(m));
        FrancisMidlet.soundOn = true;
        RecordStore rs = RecordStore.openRecordStore("FR_RMS_MAIN", false);
        // The first byte of the first record in the main store holds the sound flag.
        assertEquals("sound off was saved", 0, rs.enumerateRecords(null, null, false).nextRecord()[0]);
    }

    public static void lapOnTrack(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        BlockReader level = new BlockReader("/res/d1");
        // The first block of the level file is skipped; the second holds the track.
        level.readBlock();
        Track track = new Track(level.readBlock(), false);
        Car car = new Car(track, f.engine);
        track.addKart(car);
        int wraps = 0, tiles = 0;
        // At most 20 tiles are tried, so a track that never wraps fails the count rather than
        // looping forever.
        while (wraps == 0 && tiles < 20) {
            car.position += track.getTileSpeed(car.segIndex, car.side);
            if (track.advance(car))
                wraps++;
            tiles++;
        }
        assertEquals("a lap of the eight tiles", 8, tiles);
        assertEquals(0, car.segIndex);
        // Car.move counts the lap when Track wraps
        car.segIndex = 7;
        // The car stands 100 units short of the end of tile 7, so one move with power 60000
        // carries it over the wrap.
        car.position = track.getTileSpeed(7, car.side) - 100;
        car.heading = car.startHeading;
        car.power = 60000;
        car.move(70, track);
        assertEquals(1, car.laps);
        assertEquals(0, car.segIndex);
        // diagonal tiles (type 1) heading 5, down and left, and 7, up and left, in cell 3,3
        track = new Track(new byte[] {0x33, 0x15, 0x33, 0x17}, false);
        car = new Car(track, f.engine);
        track.addKart(car);
        car.position = 1 << 15;     // 23168 on each axis
        track.advance(car);
        // Positions are 16.16 fixed point, so cell 3 is 3 << 16 = 196608; heading 5 subtracts
        // 23168 from x and adds it to y.
        assertEquals((3 << 16) - 23168, car.posX);
        assertEquals((3 << 16) + 23168, car.posY);
        car.segIndex = 1;
        track.advance(car);
        // Heading 7 subtracts 23168 on both axes from the same cell.
        assertEquals((3 << 16) - 23168, car.posX);
        assertEquals((3 << 16) - 23168, car.posY);
    }

    public static void replayRoundTrip(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        Car a = new Car(f.engine.track, f.engine);
        a.recording = true;
        a.startRecording();
        a.lapTimes = new int[] {11, 22, 33, 44, 55};
        a.segIndex = 3;
        a.position = 5 << 10;
        a.recordEvent(2);
        byte[] data = a.getReplayData();
        // A replay is 20 bytes of header plus 5 bytes for the one recorded event.
        assertEquals(20 + 5, data.length);
        Car b = new Car(f.engine.track, f.engine);
        b.loadGhost(data);
        assertArrayEquals(a.lapTimes, b.lapTimes);
        assertTrue(b.ghost);
        // The ghost resumes from the recorded segIndex of 3 as its next segment.
        assertEquals(3, b.nextSegment);
    }

    public static void settingsRoundTrip(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        f.playerName = "XYZ".toCharArray();
        f.highScores[4] = 77;
        f.recordTimes[2] = 12345;
        f.raceActive = true;
        f.mode = 1;
        f.stage = 2;
        f.remaining = 2;
        // A running championship (raceActive with mode 1) is saved with the other settings.
        assertTrue(f.saveSettings());
        f.playerName = "AAA".toCharArray();
        f.highScores[4] = 0;
        f.recordTimes[2] = 0;
        f.stage = 0;
        f.raceActive = false;
        assertTrue(f.loadSettings());
        assertEquals("XYZ", new String(f.playerName));
        assertEquals(77, f.highScores[4]);
        assertEquals(12345, f.recordTimes[2]);
        // On load the saved running race comes back as finished, the flag the Continue entry also
        // checks.
        assertTrue("a running championship comes back as saved", f.finished);
        assertEquals(2, f.stage);
        assertEquals(2, f.remaining);
        f.finished = false;
        // finished is cleared and saved again so later runs don't find a championship to continue.
        f.saveSettings();
    }

    public static void addHighScore(MIDlet m) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        f.highScores = new int[] {10, 20, 30, 40, 50};
        f.highNames = new String[] {"a", "b", "c", "d", "e"};
        f.playerName = "NEW".toCharArray();
        f.addHighScore(35);
        // Scores are kept ascending: 35 goes between 30 and 40, and the lowest, 10, drops out
        // along with its name.
        assertArrayEquals(new int[] {20, 30, 35, 40, 50}, f.highScores);
        assertArrayEquals(new String[] {"b", "c", "NEW", "d", "e"}, f.highNames);
        f.addHighScore(5);
        // A score below the lowest kept one, here 5 against 20, leaves the table unchanged.
        assertArrayEquals(new int[] {20, 30, 35, 40, 50}, f.highScores);
    }

    // ---- helpers

    static Displayable current(MIDlet m) {
        return Display.getDisplay(m).getCurrent();
    }

    /** Waits until the menu shows the screen of the given id and takes keys. */
    static MenuScreen menu(MIDlet m, int id) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        Host.settle(m);
        // Each wait is bounded at 15 s, after which the assertion names the id actually shown.
        long end = System.currentTimeMillis() + 15000;
        // for 100 ms, as a screen's id is set before its animation starts and its selection is reset
        for (int settled = 0; System.currentTimeMillis() < end; Thread.sleep(20)) {
            MenuScreen s = f.menu;
            // The screen must be current, show the id, have stopped animating and have a mode
            // below 5 for five polls in a row.
            if (s != null && current(m) == s && s.defaultIndex == id && !s.animating && s.mode < 5) {
                if (++settled == 5)
                    return s;
            } else
                settled = 0;
        }
        throw new AssertionError("no menu " + id + " but " + (f.menu == null ? -1 : f.menu.defaultIndex)
                + " on " + current(m));
    }

    /** Waits until the race shows and reaches the state. */
    static RaceScreen race(MIDlet m, int state) throws Exception {
        RaceScreen r = ((FrancisMidlet) m).engine;
        // Up to 1000 polls of 20 ms, about 20 s, for the race screen to be current in the given
        // state.
        for (int i = 0; i < 1000 && (current(m) != r || r.state != state); i++)
            Thread.sleep(20);
        assertEquals("pending pause " + r.pausePending + ", timer " + r.stateTimer + ", ticker " + r.ticker,
                state, r.state);
        return r;
    }

    /** Ends the race as the finish wipe does, the opponent first or not. */
    static void end(RaceScreen r, boolean won) {
        // Five laps of 20000 give the current car a total of 100000.
        r.cars[r.currentCar].lapTimes = new int[] {20000, 20000, 20000, 20000, 20000};
        if (!won)
            r.opponent.lastLap = Integer.MAX_VALUE;
        r.stateTimer = 0;
        r.state = 5;
    }

    /** Pauses the race with the right soft key; its release doesn't reach the menu as Back. */
    static void pause(MIDlet m, RaceScreen r) throws Exception {
        // BACK is the right soft key that pauses the race, and screen 1 is the main menu it leads
        // to.
        Host.key(m, BACK);
        menu(m, 1);
    }

    /** From the main menu, through New game, to the entry of the race menu. */
    static void newRace(MIDlet m, int entry) throws Exception {
        FrancisMidlet f = (FrancisMidlet) m;
        f.raceActive = false;
        // Both flags are cleared so the main menu offers no race to continue and New game leads
        // straight on.
        f.finished = false;
        home(m);
        f.profileSet = true;
        select(m, 1);
        menu(m, 2);
        select(m, entry);
    }

    /** Races track 1 in the mode of the race menu's entry: single race or two players. */
    static RaceScreen trackRace(MIDlet m, int entry) throws Exception {
        newRace(m, entry);
        menu(m, 8);
        // Entry 0 of the track menu is track 1.
        select(m, 0);
        return race(m, 4);
    }

    /** Back to the main menu. */
    static void home(MIDlet m) throws Exception {
        ((FrancisMidlet) m).showMainMenu();
        menu(m, 1);
    }

    /** Moves the selection down to the entry and presses fire. */
    static void select(MIDlet m, int entry) throws Exception {
        MenuScreen s = ((FrancisMidlet) m).menu;
        // At most 20 DOWN presses, each settled, before the entry must be the selected one.
        for (int i = 0; i < 20 && s.selected != entry; i++)
            key(m, DOWN);
        assertEquals(entry, s.selected);
        key(m, FIRE);
    }

    /** Sends the key, then waits until the event thread has handled it and what it set off there. */
    static void key(MIDlet m, int code) throws Exception {
        Host.key(m, code);
        Host.settle(m);
    }
}
