package com.bradetro.j2me.colin;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;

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
    static Callback settle(ColinMidlet c) throws Exception {
        Host.waitFor(c, Callback.class, 3000);
        if (c.menu.transitioningIn) {
            Host.key(c, 48);
        }
        return c.menu;
    }

    /** Presses the keys on the menu, each once the menu is ready for it, and waits for a change. */
    static Callback press(ColinMidlet c, int... keys) throws Exception {
        String before = null;
        for (int i = 0; i < keys.length; i++) {
            settle(c);
            before = state(c);
            Host.key(c, keys[i]);
        }
        // The host's event thread handles keys in turn; the last one has acted once the menu,
        // its row, its options, the settings or the screen differ.
        for (int i = 0; i < 250 && before.equals(state(c)); i++) {
            Thread.sleep(20);
        }
        if (c.display.getCurrent() instanceof RaceCanvas) {
            RaceCanvas race = (RaceCanvas) c.display.getCurrent();
            for (int i = 0; i < 500 && (race.loading || !(c.raceActive || race.gameStarted)); i++) {
                Thread.sleep(20);
            }
            return c.menu;
        }
        return settle(c);
    }

    static String state(ColinMidlet c) {
        Callback menu = c.menu;
        return c.display.getCurrent() + " " + menu.type + " " + menu.selected + " " + menu.items
                + " " + (menu.items == null ? null : menu.items[0]) + " " + c.unlockedMask + " "
                + c.unlockedCars + " " + c.exitRequested;
    }

    static boolean waitUntil(RaceCanvas race, int countdownBelow, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (race.countdown >= countdownBelow && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return race.countdown < countdownBelow;
    }

    /**
     * Any key ends each of the two intro stages early; then the main menu shows. The test ticks
     * the intro in place of its timer, so its own count cannot run out: one tick after a key, the
     * next stage has begun.
     */
    public static ColinMidlet intro(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        SplashCanvas splash = (SplashCanvas) Host.waitFor(c, SplashCanvas.class, 1000);
        splash.stopTimer();
        for (int stage = splash.state; stage < 2; stage++) {
            Host.key(c, 53);
            for (int i = 0; i < 250 && splash.delay != 0; i++) {
                Thread.sleep(20);
            }
            splash.run();
            assertEquals(stage + 1, splash.state);
        }
        splash.run();
        Host.waitFor(c, Callback.class, 1000);
        assertEquals(0, c.menu.type);
        assertSame(ColinMidlet.mainMenuItems, c.menu.items);
        return c;
    }

    /** Continue is greyed with no race: the selection starts below it and steps over it. */
    public static void mainMenu(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        assertEquals(1, settle(c).selected);
        assertEquals(6, press(c, UP).selected);
        assertEquals(1, press(c, DOWN).selected);
        assertEquals(2, press(c, DOWN).selected);
    }

    /** New Race: track select with a preview, car select with pictures, then the race. */
    public static RaceCanvas newRace(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        Callback menu = press(c, SELECT);
        assertEquals(1, menu.type);
        assertArrayEquals(new String[] {"1-NY", "2-Paris"}, menu.items);
        press(c, DOWN, SELECT);
        assertEquals(5, menu.type);
        assertArrayEquals(new String[] {"Vela Elise"}, menu.items);
        assertNotNull(((Image[]) field(menu, "images"))[0]);
        press(c, SELECT);
        RaceCanvas race = (RaceCanvas) Host.waitFor(c, RaceCanvas.class, 3000);
        assertTrue(c.raceActive);
        assertEquals(1, race.level);
        assertEquals(0, race.variant);
        assertFalse(race.loading);
        assertTrue(race.countdown > 0);
        return race;
    }

    /** Track select shows each open track's preview, loaded by ImageLoader and cut by GameScreen. */
    public static void preview(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        Callback menu = press(c, SELECT);
        for (int i = 0; i < 250 && menu.preview == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull("no preview: GameScreen.scaleImage reads it back with DirectGraphics.getPixels",
                menu.preview);
        assertEquals(112, menu.preview.getWidth());
        assertEquals(64, menu.preview.getHeight());
        assertEquals(CarData.highlightColors[0], pixel(menu.preview, 56, 50));
    }

    /** After the countdown the keys drive, the HUD paints over the road, and cars collide. */
    public static void race(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        RaceCanvas race = newRace(m);
        // 65 ticks of 111 ms and more, each with a System.gc(): over 7 s here, and slower on CI.
        assertTrue(waitUntil(race, 0, 30000));
        Car player = RaceCanvas.player;
        race.keyPressed(50);
        for (int i = 0; i < 250 && player.speedValue <= 20; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, player.aiMode);
        assertTrue(player.speedValue > 20);
        race.keyReleased(50);
        assertEquals(2, player.aiMode);
        race.keyPressed(52);
        for (int i = 0; i < 250 && player.lastSteer != -1; i++) {
            Thread.sleep(20);
        }
        assertEquals(-1, player.lastSteer);
        race.keyReleased(52);
        race.keyPressed(56);
        assertEquals(3, player.aiMode);
        race.keyReleased(56);

        Image screen = Host.paint(race, 176, 208);
        assertEquals(0x303030, pixel(screen, 2, 2));
        assertEquals(0xc00000, pixel(screen, 88, 190));

        // The player catches a slower car straight ahead: a tenth of its speed passes over.
        race.pauseGame();
        Object[] racers = (Object[]) field(race, "racers");
        Car rival = (Car) (racers[0] == player ? racers[1] : racers[0]);
        for (int i = 0; i < racers.length; i++) {
            ((Car) racers[i]).position = 1000 + 5000 * i;
        }
        player.position = 30000;
        rival.position = 30200;
        player.priority = rival.priority = 0;
        player.speedValue = 400;
        rival.speedValue = 100;
        race.sortRacers();
        race.resolveCollisions();
        assertEquals(360, player.speedValue);
        assertEquals(140, rival.speedValue);
    }

    /** The right soft key pauses the race on the menu, and Continue resumes it. */
    public static void pause(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        RaceCanvas race = newRace(m);
        Host.key(c, SOFT2);
        Callback menu = settle(c);
        assertTrue(race.paused);
        assertTrue(c.raceActive);
        assertEquals(0, menu.type);
        assertEquals(0, menu.selected);
        int countdown = race.countdown;
        Thread.sleep(300);
        assertEquals(countdown, race.countdown);
        press(c, SELECT);
        Host.waitFor(c, RaceCanvas.class, 2000);
        assertFalse(race.paused);
        for (int i = 0; i < 250 && race.countdown >= countdown; i++) {
            Thread.sleep(20);
        }
        assertTrue(race.countdown < countdown);
    }

    /** The third lap crossing ends the race: result, then the retry menu. */
    public static void result(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        RaceCanvas race = newRace(m);
        Car player = RaceCanvas.player;
        // Past the lights, two laps done, and just short of the line.
        player.lapsDone = 2;
        player.position = race.track.length - 10;
        race.countdown = -1;
        Callback menu = settle(c);
        // The race's ticker shows the result, then clears raceActive.
        for (int i = 0; i < 250 && c.raceActive; i++) {
            Thread.sleep(20);
        }
        assertEquals(10, menu.type);
        assertFalse(c.raceActive);
        assertTrue(c.lapRecords[1] > 0);
        String text = (String) ((Object[]) field(menu, "bodyLines"))[0];
        assertTrue(text, text.startsWith("Race Complete!\nYou Finished: "));
        assertTrue(text, text.indexOf("Fastest Lap: " + ColinMidlet.formatTime(c.lapRecords[1])) > 0);
        assertTrue(text, text.indexOf("New Lap Record!") > 0);
        press(c, SELECT);
        assertEquals(11, menu.type);
        assertArrayEquals(ColinMidlet.retryMenuItemsShort, menu.items);
        press(c, DOWN, DOWN, SELECT);
        assertEquals(0, menu.type);
    }

    /** A win on track n opens n + 2; the second and third cars open at 5 and 8. */
    public static void unlocks(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        RaceCanvas race = newRace(m);
        Car player = RaceCanvas.player;
        // Two laps ahead of the field, first once the race has counted the places; then the line.
        player.lapsDone = 2;
        race.countdown = -1;
        for (int i = 0; i < 250 && race.position != 1; i++) {
            Thread.sleep(20);
        }
        player.position = race.track.length - 10;
        Callback menu = settle(c);
        assertEquals(10, menu.type);
        String text = (String) ((Object[]) field(menu, "bodyLines"))[0];
        assertTrue(text, text.startsWith("Race Complete!\nYou Finished: 1"));
        assertTrue(text, text.indexOf("4-Paris II unlocked!") > 0);
        assertEquals(0xB, c.unlockedMask);
        assertTrue(c.menu.marked[1]);
        assertEquals(2, c.unlockTrack(0));
        assertEquals(0xF, c.unlockedMask);
        assertEquals(0, c.unlockTrack(1));
        assertEquals(3, c.unlockTrack(2));
        assertEquals(5, c.unlockedTracks);
        assertEquals(2, c.unlockedCars);
        assertEquals(4, c.lastTrackIndex);
        assertEquals(2, c.unlockTrack(3));
        assertEquals(2, c.unlockTrack(4));
        assertEquals(3, c.unlockTrack(5));
        assertEquals(3, c.unlockedCars);
        assertArrayEquals(ColinMidlet.carNames, ColinMidlet.unlockedCarNames);
        assertEquals(8, ColinMidlet.unlockedTrackNames.length);
        assertEquals("8-Tokyo III", ColinMidlet.unlockedTrackNames[7]);
        // Wins on tracks 8 and 9 open nothing but count towards the cars.
        assertEquals(0, c.unlockTrack(9));
        assertTrue(c.menu.marked[9]);
    }

    /** A second win on track 8 opens no car again: with all three open, a fourth would throw. */
    public static void rewin(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        int[] wins = {0, 2, 4, 6, 8, 1, 8};
        int[] codes = {2, 2, 3, 2, 0, 3, 0};
        for (int i = 0; i < wins.length; i++) {
            assertEquals(codes[i], c.unlockTrack(wins[i]));
        }
        assertEquals(3, c.unlockedCars);
    }

    /** Options: the Sounds row switches sound off and on. */
    public static void options(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        Callback menu = press(c, DOWN, SELECT);
        assertEquals(2, menu.type);
        assertArrayEquals(new String[] {"Sounds *"}, menu.items);
        press(c, SELECT);
        assertFalse(c.soundsOn);
        assertEquals("Sounds", menu.items[0]);
        press(c, SELECT);
        assertTrue(c.soundsOn);
        assertEquals("Sounds *", menu.items[0]);
        press(c, SOFT2);
        assertEquals(0, menu.type);
    }

    /** Lap Records lists every track's best lap and marks the tracks won. */
    public static void lapRecords(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        c.recordLapTime(83456, 1);
        c.unlockTrack(1);
        Callback menu = press(c, DOWN, DOWN, SELECT);
        assertEquals(3, menu.type);
        assertArrayEquals(ColinMidlet.trackNames, menu.items);
        assertEquals("1:23.45", menu.details[1]);
        assertEquals("0:00.00", menu.details[0]);
        assertTrue(menu.marked[1]);
        assertFalse(menu.marked[0]);
        press(c, SOFT2);
        assertEquals(0, menu.type);
    }

    /** recordLapTime keeps the best time, 0 meaning none; formatTime shows M:SS.hh. */
    public static void lapTimes(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        assertTrue(c.recordLapTime(83456, 2));
        assertFalse(c.recordLapTime(90000, 2));
        assertTrue(c.recordLapTime(80000, 2));
        assertEquals(80000, c.lapRecords[2]);
        assertEquals("1:23.45", ColinMidlet.formatTime(83456));
        assertEquals("0:05.09", ColinMidlet.formatTime(5099));
        assertEquals("10:00.00", ColinMidlet.formatTime(600000));
    }

    /** Help: the four pages, each left with Back. */
    public static void help(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        Callback menu = press(c, DOWN, DOWN, DOWN, SELECT);
        assertEquals(4, menu.type);
        int[] types = {6, 7, 8, 9};
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < i; k++) {
                press(c, DOWN);
            }
            press(c, SELECT);
            assertEquals(types[i], menu.type);
            assertEquals(4, menu.mode);
            if (i == 1) {
                // The page's images are set last, after its timer has started.
                for (int k = 0; k < 250 && field(menu, "images") == null; k++) {
                    Thread.sleep(20);
                }
                assertNotNull(((Image[]) field(menu, "images"))[2]);
            }
            press(c, SOFT2);
            assertEquals(4, menu.type);
        }
        press(c, SOFT2);
        assertEquals(0, menu.type);
    }

    /** The Demo row starts an AI race; a soft key returns to the menu. */
    public static void demo(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        press(c, DOWN, DOWN, DOWN, DOWN, SELECT);
        DemoCanvas demo = (DemoCanvas) Host.waitFor(c, DemoCanvas.class, 3000);
        for (int i = 0; i < 250 && demo.loading; i++) {
            Thread.sleep(20);
        }
        assertTrue(demo.gameStarted);
        assertFalse(c.raceActive);
        int position = RaceCanvas.player.position;
        for (int i = 0; i < 250 && RaceCanvas.player.position == position; i++) {
            Thread.sleep(20);
        }
        assertTrue(RaceCanvas.player.position != position);
        Host.key(c, SOFT2);
        assertEquals(0, settle(c).type);
        assertFalse(demo.gameStarted);
    }

    /** The idle timer's demo does not start while a race is on, running or paused. */
    public static void noIdleDemo(MIDlet m) throws Exception {
        ColinMidlet c = (ColinMidlet) m;
        DemoCanvas race = (DemoCanvas) newRace(m);
        race.onPauseHook();
        assertFalse(race.gameStarted);
        assertSame(race, c.display.getCurrent());
        Host.key(c, SOFT2);
        settle(c);
        race.onPauseHook();
        assertFalse(race.gameStarted);
        assertSame(c.menu, c.display.getCurrent());
    }

    /** With tracks 0, 1 and 3 open, list index 2 races track 3; the demo picks open tracks only. */
    public static void trackMapping(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        c.unlockedMask = 0xb;
        c.unlockedTracks = 3;
        c.rebuildTrackNames();
        press(c, SELECT);
        assertArrayEquals(new String[] {"1-NY", "2-Paris", "4-Paris II"}, c.menu.items);
        assertEquals(5, press(c, DOWN, DOWN, SELECT).type);
        assertEquals(3, c.raceView.level);

        c.unlockedMask = 0x201;
        c.unlockedTracks = 2;
        DemoCanvas demo = (DemoCanvas) c.raceView;
        int seen = 0;
        for (int i = 0; i < 40; i++) {
            demo.chooseCarAndTrack();
            assertTrue("track " + demo.level, demo.level == 0 || demo.level == 9);
            seen |= 1 << demo.level;
        }
        assertEquals(0x201, seen);
    }

    /** saveRecords writes the 52-byte "Colin" record, and loadRecords brings the state back. */
    public static void saveLoad(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        c.soundsOn = false;
        c.unlockTrack(0);
        c.recordLapTime(65000, 0);
        c.saveRecords();
        RecordStore store = RecordStore.openRecordStore("Colin", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(52, store.getRecordSize(store.enumerateRecords(null, null, false).nextRecordId()));
        store.closeRecordStore();

        c.soundsOn = true;
        c.unlockedMask = 3;
        c.unlockedTracks = 2;
        c.lapRecords[0] = 0;
        c.menu.marked[0] = false;
        c.loadRecords();
        assertFalse(c.soundsOn);
        assertEquals(7, c.unlockedMask);
        assertEquals(3, c.unlockedTracks);
        assertEquals(65000, c.lapRecords[0]);
        assertTrue(c.menu.marked[0]);
        assertArrayEquals(new String[] {"1-NY", "2-Paris", "3-NY II"}, ColinMidlet.unlockedTrackNames);
    }

    /** Quit on the main menu saves the settings in the record store and ends the MIDlet. */
    public static void quit(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        press(c, DOWN, SELECT, SELECT);
        assertFalse(c.soundsOn);
        settle(c);
        press(c, SOFT2, UP);
        c.menu.keyPressed(SELECT);
        assertTrue(c.exitRequested);
        RecordStore store = RecordStore.openRecordStore("Colin", false);
        assertEquals(0, store.enumerateRecords(null, null, false).nextRecord()[0]);
        store.closeRecordStore();
    }

    /** Drops the record store and ends the MIDlet unsaved, so the next test starts afresh. */
    public static void end(MIDlet m) throws Exception {
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("Colin");
        }
        m.notifyDestroyed();
    }

    /** Digit codes typed on a menu open all tracks, all cars, or reset the progress. */
    public static void cheats(MIDlet m) throws Exception {
        ColinMidlet c = intro(m);
        c.recordLapTime(70000, 4);
        press(c, 57, 49, 48, 52, 49, 51, 57, 55);
        assertEquals(1023, c.unlockedMask);
        assertEquals(10, ColinMidlet.unlockedTrackNames.length);
        press(c, 57, 49, 48, 51, 49, 57, 52, 54);
        assertEquals(3, c.unlockedCars);
        press(c, 57, 49, 48, 51, 57, 49, 55, 55);
        assertEquals(3, c.unlockedMask);
        assertEquals(1, c.unlockedCars);
        assertEquals(0, c.lapRecords[4]);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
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
