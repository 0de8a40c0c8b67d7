package com.bradetro.j2me.colin;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;
import com.nokia.mid.ui.DeviceControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Test bodies, run inside the MIDlet's class loader by ColinTest. */
public class ColinBody {

    static final int UP = -1, DOWN = -2, SELECT = -5, SOFT2 = -7;

    /** Waits until the menu shows, skipping its slide-in with 0 as a player may; then it takes keys. */
    static MenuCanvas settle(ColinMidlet c) throws Exception {
        Host.waitFor(c, MenuCanvas.class, 3000);
        if (c.menu.introActive) {
            Host.key(c, 48);
        }
        return c.menu;
    }

    /** Presses the keys on the menu, each once the menu is ready for it, and waits for a change. */
    static MenuCanvas press(ColinMidlet c, int... keys) throws Exception {
        String before = null;
        for (int i = 0; i < keys.length; i++) {
            settle(c);
            before = state(c);
            Host.key(c, keys[i]);
        }
        // The last key has acted once the screen, menu, row or settings differ.
        for (int i = 0; i < 250 && before.equals(state(c)); i++) {
            Thread.sleep(20);
        }
        if (c.display.getCurrent() instanceof RaceScreen) {
            return c.menu;
        }
        return settle(c);
    }

    static String state(ColinMidlet c) {
        MenuCanvas menu = c.menu;
        return c.display.getCurrent() + " " + menu.menuType + " " + menu.selected + " "
                + menu.items + " " + (menu.items == null ? null : menu.items[0]) + " "
                + c.levelMask + " " + c.extrasLevel + " " + c.soundEnabled + c.vibraOn;
    }

    /**
     * Whether a paint of the race into a new image shows road (grey 0xAAAAAA) on its bottom rows.
     * The road renderer keeps the DirectGraphics of the first Graphics it painted on (the host's
     * screen), so it is dropped first; the host's own paint may take it back in between, so this
     * tries for up to two seconds.
     */
    static boolean roadShown(RaceScreen race) throws Exception {
        int[] rgb = new int[128 * 28];
        for (int tries = 0; tries < 100; tries++) {
            ((TrackRenderer) race.track).directGraphics = null;
            Host.paint(race, 128, 128).getRGB(rgb, 0, 128, 0, 100, 128, 28);
            for (int i = 0; i < rgb.length; i++) {
                if ((rgb[i] & 0xffffff) == 0xAAAAAA) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits until the race shows and has loaded. */
    static RaceScreen raceShown(ColinMidlet c) throws Exception {
        RaceScreen race = (RaceScreen) Host.waitFor(c, RaceScreen.class, 3000);
        for (int i = 0; i < 500 && (race.loading || !c.continueAvailable); i++) {
            Thread.sleep(20);
        }
        return race;
    }

    /**
     * Puts the player just short of the line, in the middle lane and heading along the road (a car
     * on the wall of a curve stops there until it is steered off). The ticker is stopped while the
     * player jumps and the racers are sorted again, as a tick does: a paint that saw them out of
     * order would never leave drawRacers.
     */
    static void atLine(RaceScreen race, Car player) {
        race.stopTimer();
        player.setLane((byte) 1);
        player.heading = race.track.road.startState;
        player.position = race.track.length - 10;
        race.sortRacers();
        race.paused = true;
        race.resume();
    }

    static void waitCountdown(RaceScreen race) throws Exception {
        // 65 ticks of 125 ms and more: over 8 s here, and slower on a loaded machine.
        for (int i = 0; i < 1500 && race.countdown >= 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(race.countdown < 0);
    }

    /**
     * Any key ends each of the two intro stages early; then 019's own menu shows (007's jar, on
     * the class path too, has a ColinMidlet and a menu of its own). The test ticks the intro in
     * place of its timer, so its own count cannot run out: one tick after a key, the next stage
     * has begun.
     */
    public static ColinMidlet intro(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        SplashScreen splash = (SplashScreen) Host.waitFor(c, SplashScreen.class, 1000);
        splash.stopTimer();
        for (int stage = splash.state; stage < 2; stage++) {
            Host.key(c, 53);
            for (int i = 0; i < 250 && splash.frameCounter != 0; i++) {
                Thread.sleep(20);
            }
            splash.run();
            assertEquals(stage + 1, splash.state);
        }
        splash.run();
        assertSame(MenuCanvas.class, Host.waitFor(c, MenuCanvas.class, 1000).getClass());
        assertEquals(0, c.menu.menuType);
        assertSame(ColinMidlet.mainMenuItems, c.menu.items);
        return c;
    }

    /** Continue is greyed with no race: the selection starts below it and steps over it. */
    public static void mainMenu(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        assertEquals(1, settle(c).selected);
        assertEquals(5, press(c, UP).selected);
        assertEquals(1, press(c, DOWN).selected);
        assertEquals(2, press(c, DOWN).selected);
    }

    /** New Race: track select with previews, car select with pictures, then the race. */
    public static RaceScreen newRace(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        MenuCanvas menu = press(c, SELECT);
        assertEquals(1, menu.menuType);
        assertArrayEquals(new String[] {"1-NY", "2-Paris"}, menu.items);
        for (int i = 0; i < 250 && menu.previewImage == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(56, menu.previewImage.getWidth());
        press(c, DOWN, SELECT);
        assertEquals(5, menu.menuType);
        assertArrayEquals(new String[] {"Vela Elise"}, menu.items);
        assertNotNull(((Image[]) field(menu, "images"))[0]);
        press(c, SELECT);
        RaceScreen race = raceShown(c);
        assertTrue(c.continueAvailable);
        assertEquals(1, race.level);
        assertFalse(race.loading);
        assertTrue(race.countdown > 0);
        return race;
    }

    /** After the lights the keys drive, the road paints, and a bump passes speed and vibrates. */
    public static void race(MIDlet m) throws Exception {
        RaceScreen race = newRace(m);
        waitCountdown(race);
        Car player = RaceScreen.player;
        race.keyPressed(50);
        assertEquals(1, player.behaviour);
        race.keyReleased(50);
        assertEquals(2, player.behaviour);
        race.keyPressed(52);
        for (int i = 0; i < 250 && player.steerDir >= 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(player.steerDir < 0);
        race.keyReleased(52);
        assertTrue(roadShown(race));

        // The player runs into a slower car straight ahead: a tenth of its speed passes over.
        race.stopTimer();
        RingNode[] racers = (RingNode[]) field(race, "racers");
        Car rival = (Car) (racers[0] == player ? racers[1] : racers[0]);
        for (int i = 0; i < racers.length; i++) {
            racers[i].position = 1000 + 5000 * i;
        }
        player.position = 30000;
        rival.position = 30200;
        player.size = rival.size = 0;
        player.speed = 400;
        rival.speed = 100;
        DeviceControl.vibraUntil = 0;
        race.sortRacers();
        race.collideRacers();
        assertEquals(360, player.speed);
        assertEquals(140, rival.speed);
        assertTrue(DeviceControl.vibraUntil > 0);
    }

    /** The right soft key pauses on the menu; Continue reloads what the pause dropped and races on. */
    public static void pause(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        RaceScreen race = newRace(m);
        Host.key(c, SOFT2);
        MenuCanvas menu = settle(c);
        assertTrue(race.paused);
        assertEquals(0, menu.menuType);
        assertEquals(0, menu.selected);
        int countdown = race.countdown;
        Thread.sleep(300);
        assertEquals(countdown, race.countdown);
        press(c, SELECT);
        assertSame(race, raceShown(c));
        assertFalse(race.paused);
        for (int i = 0; i < 250 && race.countdown >= countdown; i++) {
            Thread.sleep(20);
        }
        assertTrue(race.countdown < countdown);
        assertTrue(roadShown(race));
        assertNotNull(race.digitImages);
    }

    /** A lap counts when the player passes the track's length; the position wraps to the lap. */
    public static void lap(MIDlet m) throws Exception {
        RaceScreen race = newRace(m);
        waitCountdown(race);
        Car player = RaceScreen.player;
        int laps = player.lapCount;
        race.keyPressed(50);
        atLine(race, player);
        for (int i = 0; i < 250 && player.lapCount == laps; i++) {
            Thread.sleep(20);
        }
        assertEquals(laps + 1, player.lapCount);
        assertTrue(player.position < 2000);
        assertFalse(race.finished);
    }

    /** The third lap crossing in first place ends the race: result with unlock, then retry. */
    public static void result(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        RaceScreen race = newRace(m);
        Car player = RaceScreen.player;
        // Past the lights, two laps ahead of the field; then the line.
        player.lapCount = 2;
        race.countdown = -1;
        race.keyPressed(50);
        for (int i = 0; i < 250 && race.rank != 1; i++) {
            Thread.sleep(20);
        }
        atLine(race, player);
        MenuCanvas menu = settle(c);
        // The race's ticker shows the result, then clears continueAvailable.
        for (int i = 0; i < 250 && c.continueAvailable; i++) {
            Thread.sleep(20);
        }
        assertEquals(10, menu.menuType);
        assertFalse(c.continueAvailable);
        assertTrue(c.levelScores[1] > 0);
        String text = ((String[]) field(menu, "pageTexts"))[0];
        assertTrue(text, text.startsWith("Race Complete!\nYou Finished: 1st\nFastest Lap: "
                + ColinMidlet.formatTime(c.levelScores[1]) + "\nNew Lap Record!"));
        assertTrue(text, text.endsWith("4-Paris II unlocked!"));
        assertTrue(menu.checked[1]);
        press(c, SELECT);
        assertEquals(11, menu.menuType);
        assertArrayEquals(ColinMidlet.retryMenuItemsShort, menu.items);
        press(c, DOWN, DOWN, SELECT);
        assertEquals(0, menu.menuType);
    }

    /** A win on track n opens n + 2; the second and third cars open at 5 and 8. */
    public static void unlocks(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        assertEquals(2, c.getStars(1));
        assertEquals(0xB, c.levelMask);
        assertEquals(0, c.getStars(1));
        assertEquals(2, c.getStars(0));
        assertEquals(3, c.getStars(2));
        assertEquals(5, c.levelsUnlocked);
        assertEquals(2, c.extrasLevel);
        assertEquals(4, c.lastTrackIndex);
        assertEquals(2, c.getStars(3));
        assertEquals(2, c.getStars(4));
        assertEquals(3, c.getStars(5));
        assertEquals(3, c.extrasLevel);
        assertArrayEquals(ColinMidlet.carNames, ColinMidlet.unlockedCarNames);
        assertEquals("8-Tokyo III", ColinMidlet.unlockedTrackNames[7]);
        // Wins on tracks 8 and 9 open nothing but count towards the cars.
        assertEquals(0, c.getStars(9));
        assertTrue(c.menu.checked[9]);
    }

    /** A second win on track 8 opens no car again: with all three open, a fourth would throw. */
    public static void rewin(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        int[] wins = {0, 2, 4, 6, 8, 1, 8};
        int[] codes = {2, 2, 3, 2, 0, 3, 0};
        for (int i = 0; i < wins.length; i++) {
            assertEquals(codes[i], c.getStars(wins[i]));
        }
        assertEquals(3, c.extrasLevel);
    }

    /** recordTime keeps the best time, 0 meaning none; formatTime shows M:SS.hh. */
    public static void lapTimes(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        assertTrue(c.recordTime(83456, 2));
        assertFalse(c.recordTime(90000, 2));
        assertTrue(c.recordTime(80000, 2));
        assertEquals(80000, c.levelScores[2]);
        assertEquals("1:23.45", ColinMidlet.formatTime(83456));
        assertEquals("0:05.09", ColinMidlet.formatTime(5099));
    }

    /** Options: Sounds and Vibra switch off and on; switching vibra on vibrates. */
    public static void options(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        MenuCanvas menu = press(c, DOWN, SELECT);
        assertEquals(2, menu.menuType);
        assertArrayEquals(new String[] {"Sounds *", "Vibra *"}, menu.items);
        press(c, SELECT);
        assertFalse(c.soundEnabled);
        assertEquals("Sounds", menu.items[0]);
        press(c, SELECT);
        assertTrue(c.soundEnabled);
        press(c, DOWN, SELECT);
        assertFalse(c.vibraOn);
        assertEquals("Vibra", menu.items[1]);
        DeviceControl.vibraUntil = 0;
        press(c, SELECT);
        assertTrue(c.vibraOn);
        assertTrue(DeviceControl.vibraUntil > 0);
        press(c, SOFT2);
        assertEquals(0, menu.menuType);
    }

    /** Lap Records lists every track's best lap and checks the tracks won. */
    public static void lapRecords(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        c.recordTime(83456, 1);
        c.getStars(1);
        MenuCanvas menu = press(c, DOWN, DOWN, SELECT);
        assertEquals(3, menu.menuType);
        assertArrayEquals(ColinMidlet.trackNames, menu.items);
        assertEquals("1:23.45", menu.itemDetails[1]);
        assertEquals("0:00.00", menu.itemDetails[0]);
        assertTrue(menu.checked[1]);
        assertFalse(menu.checked[0]);
        press(c, SOFT2);
        assertEquals(0, menu.menuType);
    }

    /** Help: the four pages, each left with Back; Car Data shows the car pictures. */
    public static void help(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        MenuCanvas menu = press(c, DOWN, DOWN, DOWN, SELECT);
        assertEquals(4, menu.menuType);
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < i; k++) {
                press(c, DOWN);
            }
            press(c, SELECT);
            assertEquals(6 + i, menu.menuType);
            assertEquals(4, menu.mode);
            if (i == 1) {
                // The page's images are set last, after its timer has started.
                for (int k = 0; k < 250 && field(menu, "images") == null; k++) {
                    Thread.sleep(20);
                }
                assertNotNull(((Image[]) field(menu, "images"))[2]);
            }
            press(c, SOFT2);
            assertEquals(4, menu.menuType);
        }
        press(c, SOFT2);
        assertEquals(0, menu.menuType);
    }

    /** saveRecords writes the 52-byte "Colin" record; loadRecords, run at start, reads it back. */
    public static void saveLoad(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        c.soundEnabled = false;
        c.getStars(0);
        c.recordTime(65000, 0);
        c.saveRecords();
        RecordStore store = RecordStore.openRecordStore("Colin", false);
        assertEquals(52, store.getRecordSize(store.enumerateRecords(null, null, false).nextRecordId()));
        store.closeRecordStore();

        c.soundEnabled = true;
        c.levelMask = 3;
        c.levelsUnlocked = 2;
        c.levelScores[0] = 0;
        c.menu.checked[0] = false;
        c.loadRecords();
        assertFalse(c.soundEnabled);
        assertEquals(7, c.levelMask);
        assertEquals(65000, c.levelScores[0]);
        assertTrue(c.menu.checked[0]);
        assertArrayEquals(new String[] {"1-NY", "2-Paris", "3-NY II"}, ColinMidlet.unlockedTrackNames);
    }

    /** Quit on the main menu, reached by Up past the greyed Continue, saves and ends the MIDlet. */
    public static void quit(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        press(c, DOWN, SELECT, SELECT);
        assertFalse(c.soundEnabled);
        press(c, SOFT2, UP);
        assertEquals(5, c.menu.selected);
        c.menu.keyPressed(SELECT);
        RecordStore store = RecordStore.openRecordStore("Colin", false);
        assertEquals(0, store.enumerateRecords(null, null, false).nextRecord()[0]);
        store.closeRecordStore();
    }

    /** Digit codes typed on a menu open all tracks, all cars, or reset the progress. */
    public static void cheats(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        c.recordTime(70000, 4);
        press(c, 57, 49, 48, 52, 49, 51, 57, 55);
        assertEquals(1023, c.levelMask);
        assertEquals(10, ColinMidlet.unlockedTrackNames.length);
        press(c, 57, 49, 48, 51, 49, 57, 52, 54);
        assertEquals(3, c.extrasLevel);
        press(c, 57, 49, 48, 51, 57, 49, 55, 55);
        assertEquals(3, c.levelMask);
        assertEquals(1, c.extrasLevel);
        assertEquals(0, c.levelScores[4]);
    }

    /** Drops the record store and ends the MIDlet unsaved, so the next test starts afresh. */
    public static void end(MIDlet m) throws Exception {
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("Colin");
        }
        m.notifyDestroyed();
    }

    static Object field(Object o, String name) throws Exception {
        for (Class k = o.getClass(); ; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
