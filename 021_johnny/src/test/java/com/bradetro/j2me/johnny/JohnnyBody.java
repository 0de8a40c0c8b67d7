package com.bradetro.j2me.johnny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DeviceControl;

import com.bradetro.j2me.test.Host;

/**
 * Test bodies, run inside the MIDlet's class loader. Level data: 002's files. Story level 1: one
 * enemy type in the middle row (life 40 ticks, factor 5, fires every 10 ticks), goal 3, 30 s,
 * briefing 3 s; level 2 adds an innocent in the top row. Firing Range and Marksman: level 1 only.
 */
public final class JohnnyBody {

    static final int LEFT = -6, RIGHT = -7, HASH = 35;

    public static void intro(MIDlet m) throws Exception {
        SplashScreen s = (SplashScreen) Host.waitFor(m, SplashScreen.class, 2000);
        assertEquals(SplashScreen.stateRolling, s.state);
        Host.key(m, '5');
        for (int i = 0; i < 500 && s.state == SplashScreen.stateRolling; i++) {
            Thread.sleep(20);
        }
        assertEquals(SplashScreen.stateSplash, s.state);
        Host.key(m, '5');
        assertEquals("Mode Select", title(m));
        assertEquals("Story 0,Firing Range 0,Marksman 0,Quit", items(m));
        // a host pause before the first game leaves the list as it is
        ((KujuMidlet) m).pauseApp();
        assertEquals("Mode Select", title(m));
    }

    public static void modes(MIDlet m) throws Exception {
        for (int i = 0; i < 3; i++) {
            MissionCanvas g = start(m, i);
            assertEquals(i, g.gameType);
            assertEquals(1, g.level);
            assertSame(g.levels[i], g.levelData);
            assertEquals(3, g.hitTarget);
            assertEquals("Play,Exit", commands(g));
            Host.key(m, RIGHT);
            assertEquals("Mode Select", title(m));
        }
    }

    public static void briefing(MIDlet m) throws Exception {
        MissionCanvas g = start(m, 0);
        Image screen = Host.paint(g, 176, 208);
        for (int i = 0; i < 250 && count(screen, 0, 0, 176, 180, 0xffffff) == 0; i++) {
            Thread.sleep(20);
            screen = Host.paint(g, 176, 208);
        }
        assertTrue("briefing text", count(screen, 0, 0, 176, 180, 0xffffff) > 0);
        assertEquals(3, g.wrappedText.length);
        assertTrue(g.wrappedText[1].length > 1);
        // Play starts at once; the briefing's 3 s start it by themselves
        key(m, LEFT);
        waitState(g, 5, 1000);
        assertEquals("Pause", commands(g));
        Host.key(m, RIGHT);
        Host.choose(m, "End Game");
        g = start(m, 0);
        waitState(g, 5, 5000);
    }

    public static void header(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        g.hudDirty = true;
        g.splashPending = true;
        Image screen = Host.paint(g, 176, 208);
        // the top 60 rows of splash.png above the field, the red frame beside it, the HUD below
        assertEquals(0x283ca0, rgb(screen, 100, 30));
        assertEquals(0x990000, rgb(screen, 10, 100));
        assertEquals(0x3c3c3c, rgb(screen, 60, 184));
        assertFalse(g.splashPending);
    }

    public static void shoot(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        int slot = up(g, false);
        key(m, '1' + slot);
        assertEquals(1, g.hits);
        assertEquals(1, g.correctHits);
        assertTrue(g.score > 0);
        // no target stands in the top row of level 1: the shot counts and does nothing else
        key(m, '1');
        assertEquals(2, g.shotsFired);
        assertEquals(50, g.getAccuracy());
        assertEquals(3, g.livesLeft);
        win(m, g);
        assertEquals(3, g.hits);
    }

    public static void innocent(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        win(m, g);
        Host.key(m, LEFT);
        waitBriefing(g);
        assertEquals(2, g.level);
        key(m, LEFT);
        play(g);
        // the ticks that bring the innocent up may let enemies fire and cost a life first
        int slot = up(g, true), lives = g.livesLeft, score = g.score;
        key(m, '1' + slot);
        assertEquals(lives - 1, g.livesLeft);
        assertEquals(score, g.score);
        assertEquals(5, g.state);
    }

    public static void enemyFire(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        Target t = targets(g)[up(g, false)];
        for (int i = 0; i < 40 && t.blinkFrame < 1; i++) {
            g.run();
        }
        Image screen = Host.paint(g, 176, 208);
        assertEquals("muzzle flash", 0xffff00, rgb(screen, t.markX, t.markY));
        for (int i = 0; i < 200 && g.strikes == 4; i++) {
            g.run();
        }
        assertEquals(3, g.strikes);
        assertEquals(3, g.livesLeft);
        assertEquals("hit flash", 0xff0000, rgb(Host.paint(g, 176, 208), 88, 122));
        for (int i = 0; i < 3; i++) {
            g.penalize();
        }
        assertEquals(2, g.livesLeft);
        assertEquals(4, g.strikes);
    }

    public static void cover(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        g.keyPressed(HASH);
        assertTrue(g.holdPause);
        key(m, '5');
        assertEquals(0, g.shotsFired);
        g.penalize();
        assertEquals(4, g.strikes);
        assertEquals("cover tile", 0x804000, rgb(Host.paint(g, 176, 208), 35, 69));
        g.keyReleased(HASH);
        assertFalse(g.holdPause);
        key(m, '5');
        assertEquals(1, g.shotsFired);
    }

    public static void pause(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        g.startTimer();
        long deadline = g.deadline;
        Host.key(m, RIGHT);
        assertEquals("Pause Screen", title(m));
        assertEquals("Continue,End Game", items(m));
        Thread.sleep(400);
        Host.choose(m, "Continue");
        for (int i = 0; i < 500 && Display.getDisplay(m).getCurrent() != g; i++) {
            Thread.sleep(20);
        }
        assertSame(g, Display.getDisplay(m).getCurrent());
        assertTrue(g.deadline - deadline >= 400);
        // the host's pause does the same, and the game's hideNotify marks a full redraw
        g.splashPending = false;
        ((KujuMidlet) m).pauseApp();
        assertEquals("Pause Screen", title(m));
        for (int i = 0; i < 500 && !g.splashPending; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.splashPending);
        Host.choose(m, "End Game");
        // the mode list follows the pause list on the event thread
        for (int i = 0; i < 500 && !"Mode Select".equals(title(m)); i++) {
            Thread.sleep(20);
        }
        assertEquals("Mode Select", title(m));
    }

    public static void results(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        g.loseLife();
        g.loseLife();
        g.loseLife();
        assertEquals(8, g.state);
        assertFalse(g.isObjectiveMet());
        // level 1: no Retry
        assertEquals("Restart,Exit", commands(g));
        assertTrue("results text", count(Host.paint(g, 176, 208), 0, 0, 176, 180, 0) > 0);
        Host.key(m, LEFT);
        waitBriefing(g);
        assertEquals(1, g.level);
        Host.key(m, RIGHT);
        g = play(m, 1);
        win(m, g);
        assertTrue(g.isObjectiveMet());
        assertEquals("Restart,Exit", commands(g));
        assertEquals("Story 0,Firing Range " + g.score + ",Marksman 0,Quit", exit(m));
        // Marksman: a shot that misses ends the round, and the round counts as won
        g = play(m, 2);
        key(m, '1');
        assertEquals(8, g.state);
        assertTrue(g.isObjectiveMet());
    }

    public static void nextLevel(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        // the goal reached while the clock shows 0 still wins the round
        g.timeLeft = 0;
        g.deadline = Long.MAX_VALUE;
        win(m, g);
        assertTrue(g.isObjectiveMet());
        assertEquals("OK,Exit", commands(g));
        Host.key(m, LEFT);
        waitBriefing(g);
        assertEquals(2, g.level);
        // Retry only above level 1, while retries are left
        for (int retries = 2; retries >= 0; retries--) {
            key(m, LEFT);
            play(g);
            g.loseLife();
            g.loseLife();
            g.loseLife();
            assertEquals(retries, g.retries);
            assertEquals(retries > 0 ? "Retry,Exit" : "Restart,Exit", commands(g));
            Host.key(m, LEFT);
            waitBriefing(g);
            assertEquals(retries > 0 ? 2 : 1, g.level);
        }
        assertEquals(3, g.retries);
    }

    public static void records(MIDlet m) throws Exception {
        KujuMidlet k = (KujuMidlet) m;
        title(m);
        // a store left by an earlier run goes first
        try {
            RecordStore.deleteRecordStore("JOHNNY");
        } catch (Exception e) {
            // none
        }
        k.highScores = new int[3];
        k.submitScore(0, 120);
        k.submitScore(0, 50);
        assertEquals(120, k.highScores[0]);
        DataInputStream in = record();
        assertEquals(1, in.readByte());
        assertEquals(120, in.readInt());
        k.highScores[0] = 0;
        k.loadScores();
        assertEquals(120, k.highScores[0]);
        k.highScores[2] = 42;
        Host.choose(m, "Quit");
        in = record();
        in.readByte();
        assertEquals(120, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(42, in.readInt());
    }

    /** A second start lists the bests that the first one saved. */
    public static void recordsRead(MIDlet m) throws Exception {
        modeList(m);
        assertEquals("Story 120,Firing Range 0,Marksman 42,Quit", items(m));
    }

    public static void backlight(MIDlet m) throws Exception {
        MissionCanvas g = play(m, 0);
        DeviceControl.lightLevel = 0;
        for (int i = 0; i < 128; i++) {
            g.run();
        }
        assertEquals(100, DeviceControl.lightLevel);
    }

    public static void targetRules(MIDlet m) throws Exception {
        MissionCanvas g = start(m, 0);
        g.stopTimer();
        Target t = targets(g)[3];
        t.setSlot(0, 0, g.targetImages);
        // column 0's block of the record: drawX 5, drawY 40, flashX 20, flashY 50
        int block = g.levelOffset + 16 + 11;
        assertEquals(5, g.levelData[block]);
        assertEquals(28 + 5, t.imageX);
        assertEquals(62 + 40, t.imageY);
        assertEquals(28 + 20, t.markX);
        assertEquals(62 + 50, t.markY);
        for (int i = 0; i < 16; i++) {
            t.update();
        }
        assertEquals(3, t.state);
        // life 40 ticks, 10 shown, factor 5
        assertEquals((40 - 10 + 2) * 5, t.getPoints());
        // Marksman's streak shortens the life, to 5 ticks at least
        t.setSlot(0, 38, g.targetImages);
        assertEquals((5 + 2) * 5, t.getPoints());
    }

    // ---------------------------------------------------------------------------------------

    /** Skips the logo and the splash with a key each and waits for the mode list. */
    static void modeList(MIDlet m) throws Exception {
        SplashScreen s = (SplashScreen) Host.waitFor(m, SplashScreen.class, 2000);
        Host.key(m, '5');
        for (int i = 0; i < 500 && s.state == SplashScreen.stateRolling; i++) {
            Thread.sleep(20);
        }
        Host.key(m, '5');
        assertEquals("Mode Select", title(m));
    }

    /** From the intro or the mode list: the mode's entry; waits for the briefing. */
    static MissionCanvas start(MIDlet m, int mode) throws Exception {
        // a key that leaves a game shows the mode list a little later
        if (Display.getDisplay(m).getCurrent() instanceof SplashScreen) {
            modeList(m);
        }
        // after End Game the pause list stays current until the event thread shows the mode list
        for (int i = 0; i < 500 && !"Mode Select".equals(title(m)); i++) {
            Thread.sleep(20);
        }
        Host.choose(m, items(m).split(",")[mode]);
        MissionCanvas g = (MissionCanvas) Host.waitFor(m, MissionCanvas.class, 2000);
        waitBriefing(g);
        return g;
    }

    /** Starts a game, presses Play and ticks the game from the test from then on. */
    static MissionCanvas play(MIDlet m, int mode) throws Exception {
        MissionCanvas g = start(m, mode);
        key(m, LEFT);
        return play(g);
    }

    /** After Play: the key's handler starts the timer that this stops. */
    static MissionCanvas play(MissionCanvas g) throws Exception {
        waitState(g, 5, 1000);
        g.stopTimer();
        return g;
    }

    /** Exit from the results: the mode list's entries. */
    static String exit(MIDlet m) throws Exception {
        Host.key(m, RIGHT);
        title(m);
        return items(m);
    }

    /** Ticks until a target of the kind is fully up; returns its slot. */
    static int up(MissionCanvas g, boolean innocent) throws Exception {
        Target[] targets = targets(g);
        for (int i = 0; i < 400; i++) {
            for (int slot = 0; slot < 9; slot++) {
                if (targets[slot].state == 3 && targets[slot].innocent == innocent) {
                    return slot;
                }
            }
            g.run();
            Thread.sleep(15);
        }
        throw new AssertionError("no target up");
    }

    /** Shoots targets until the round ends. */
    static void win(MIDlet m, MissionCanvas g) throws Exception {
        while (g.state == 5) {
            key(m, '1' + up(g, false));
        }
        assertEquals(8, g.state);
    }

    /** Waits for the briefing and its commands, which its first tick adds after the state. */
    static void waitBriefing(MissionCanvas g) throws Exception {
        waitState(g, 7, 2000);
        for (int i = 0; i < 500 && commands(g).indexOf("Exit") < 0; i++) {
            Thread.sleep(20);
        }
    }

    /** Presses and releases the key, then waits until the event thread has handled both. */
    static void key(MIDlet m, int keyCode) throws Exception {
        Host.key(m, keyCode);
        Host.settle(m);
    }

    static void waitState(MissionCanvas g, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + Math.max(millis, 5000);
        while (g.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, g.state);
    }

    static Target[] targets(MissionCanvas g) throws Exception {
        return (Target[]) field(g, "targets");
    }

    static String commands(MissionCanvas g) throws Exception {
        Vector commands = (Vector) field(g, "commands");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) {
            b.append(i == 0 ? "" : ",").append(((Command) commands.elementAt(i)).getLabel());
        }
        return b.toString();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The title of the current list, once one shows. */
    static String title(MIDlet m) throws Exception {
        return ((List) Host.waitFor(m, List.class, 2000)).getTitle();
    }

    static String items(MIDlet m) throws Exception {
        List l = (List) Host.waitFor(m, List.class, 2000);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l.size(); i++) {
            b.append(i == 0 ? "" : ",").append(l.getString(i));
        }
        return b.toString();
    }

    static DataInputStream record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("JOHNNY", false);
        byte[] data = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertEquals(13, data.length);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    static int count(Image image, int x, int y, int w, int h, int colour) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            n += (pixels[i] & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }
}
