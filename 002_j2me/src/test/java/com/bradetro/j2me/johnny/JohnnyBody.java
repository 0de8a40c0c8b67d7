/*
 * Drives the KujuMidlet game from inside its class loader: the logo and splash, List menus, Forms,
 * a GameCanvas whose nine target slots are shot with keys 1 to 9, and the JOHNNY record store.
 * start reaches the briefing, and play presses Play and then stops the canvas timer. After that,
 * ticks happen only when a scenario calls run(), which keeps counts such as lives and misses
 * deterministic. Waits poll every 20 ms within a bound, and field reads private members through
 * reflection.
 */
package com.bradetro.j2me.johnny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DeviceControl;

import com.bradetro.j2me.test.Host;

/** Test bodies, run inside the MIDlet's class loader. */
public final class JohnnyBody {

    /**
     * LEFT is the key that picks Play, OK or Retry and RIGHT the key that leaves a game or pauses
     * it, as the scenarios use them. HASH is 35, the character code of '#'.
     */
    static final int LEFT = -6, RIGHT = -7, HASH = 35;

    /**
     * The first '5' moves the logo to the splash and the second reaches the main menu. pauseApp
     * before any game has started must leave that menu in place.
     */
    public static void intro(MIDlet m) throws Exception {
        LogoCanvas logo = (LogoCanvas) Host.waitFor(m, LogoCanvas.class, 2000);
        assertEquals(LogoCanvas.STATE_LOGO, logo.state);
        Host.key(m, '5');
        for (int i = 0; i < 500 && logo.state == LogoCanvas.STATE_LOGO; i++) {
            Thread.sleep(20);
        }
        assertEquals(LogoCanvas.STATE_SPLASH, logo.state);
        Host.key(m, '5');
        assertEquals("Main Menu", entries(m));
        assertEquals("Start,Modes,Hi Scores,Help,Quit", items(m));
        // a host pause before the first game leaves the menu as it is
        ((KujuMidlet) m).pauseApp();
        assertEquals("Main Menu", entries(m));
    }

    /**
     * Starting Firing Range through Modes and then plain Start shows that Start reuses the last
     * chosen mode: Firing Range is mode 1.
     */
    public static void start(MIDlet m) throws Exception {
        GameCanvas g = start(m, "Firing Range");
        Host.key(m, RIGHT);
        g = start(m, null);
        assertEquals(1, g.mode);
        assertEquals(1, g.level);
        assertEquals("Play,Exit", commands(g));
    }

    /**
     * Each mode's index equals its position in names (Story 0, Firing Range 1, Marksman 2). Every
     * mode begins at level 1 with a goal of 3 and uses the same levelsData entry as levelData.
     */
    public static void modes(MIDlet m) throws Exception {
        String[] names = {"Story", "Firing Range", "Marksman"};
        for (int i = 0; i < 3; i++) {
            GameCanvas g = start(m, names[i]);
            assertEquals(i, g.mode);
            assertEquals(1, g.level);
            assertNotNull(g.levelsData[i]);
            assertSame(g.levelsData[i], g.levelData);
            assertEquals(3, g.targetGoal);
            Host.key(m, RIGHT);
        }
    }

    /**
     * The three scores are shown in mode order as one StringItem each, text then newline; the
     * middle label is "Range", not the full mode name.
     */
    public static void hiScores(MIDlet m) throws Exception {
        KujuMidlet k = menu(m);
        k.highScores = new int[] {10, 20, 30};
        Host.choose(m, "Hi Scores");
        Form f = (Form) Host.waitFor(m, Form.class, 2000);
        assertEquals("Hi Scores", f.getTitle());
        assertEquals("Story 10\n", ((StringItem) f.get(0)).getText());
        assertEquals("Range 20\n", ((StringItem) f.get(1)).getText());
        assertEquals("Marksman 30\n", ((StringItem) f.get(2)).getText());
        Host.command(m, "Back");
        assertEquals("Main Menu", entries(m));
    }

    /**
     * The Help list's title carries a trailing space. Each page is a Form titled by its entry, and
     * Back from a page returns to Help.
     */
    public static void help(MIDlet m) throws Exception {
        menu(m);
        Host.choose(m, "Help");
        waitList(m, "Help ");
        assertEquals("Gameplay,Controls,Credits", items(m));
        String[] pages = {"Gameplay", "Controls", "Credits"};
        for (int i = 0; i < 3; i++) {
            Host.choose(m, pages[i]);
            assertEquals(pages[i], ((Form) Host.waitFor(m, Form.class, 2000)).getTitle());
            Host.command(m, "Back");
            assertEquals("Help ", entries(m));
        }
        Host.command(m, "Back");
        waitList(m, "Main Menu");
        assertEquals("Main Menu", entries(m));
    }

    /**
     * The record holds 13 bytes: one byte that reads 1 with soundOn set, then the three scores as
     * ints in mode order.
     */
    public static void quit(MIDlet m) throws Exception {
        KujuMidlet k = menu(m);
        k.highScores = new int[] {0, 0, 42};
        KujuMidlet.soundOn = true;
        Host.choose(m, "Quit");
        DataInputStream in = record();
        assertEquals(1, in.readByte());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(42, in.readInt());
    }

    /**
     * Checks the briefing three ways: its text appears as white pixels in the top 128x96 within
     * about 5 s, LEFT leads to state 5 with only Pause, and with no key it moves to state 5 by
     * itself.
     */
    public static void briefing(MIDlet m) throws Exception {
        GameCanvas g = start(m, null);
        // the briefing's text comes in over its first frames
        Image screen = Host.paint(g, 128, 128);
        for (int i = 0; i < 250 && count(screen, 0, 0, 128, 96, 0xffffff) == 0; i++) {
            Thread.sleep(20);
            screen = Host.paint(g, 128, 128);
        }
        assertTrue(g.frameCounter > 0);
        assertTrue("briefing text", count(screen, 0, 0, 128, 96, 0xffffff) > 0);
        Host.key(m, RIGHT);
        assertEquals("Main Menu", entries(m));
        g = start(m, null);
        key(m, LEFT);
        waitState(g, 5, 10000);
        assertEquals("Pause", commands(g));
        Host.key(m, RIGHT);
        Host.choose(m, "End Game");
        g = start(m, null);
        // roundDelay is 3 seconds in level 1
        waitState(g, 5, 4000);
    }

    /**
     * Keys '1' to '9' shoot slots 0 to 8. A hit followed by an empty-slot shot gives 1 correct out
     * of 2 total, so 50 percent, with lives still 3. The loop then shoots until the goal of 3 hits
     * ends the round in state 8.
     */
    public static void shoot(MIDlet m) throws Exception {
        GameCanvas g = play(m, null);
        int slot = up(g, false);
        key(m, '1' + slot);
        assertEquals(1, g.hitCount);
        assertEquals(1, g.correctShots);
        assertTrue(g.score > 0);
        // no target stands in the top row of level 1: the shot counts and does nothing else
        key(m, '1');
        assertEquals(2, g.totalShots);
        assertEquals(1, g.correctShots);
        assertEquals(50, g.accuracyPercent());
        assertEquals(3, g.lives);
        assertEquals(5, g.state);
        while (g.state == 5) {
            key(m, '1' + up(g, false));
        }
        assertEquals(3, g.hitCount);
        assertEquals(8, g.state);
    }

    /**
     * Stationary targets are the ones up treats as innocent. Level 1 is won first, and LEFT twice
     * passes the next briefing into play. Shooting an innocent costs a life, leaves the score
     * unchanged and keeps the round in state 5.
     */
    public static void innocent(MIDlet m) throws Exception {
        GameCanvas g = play(m, null);
        win(m, g);
        Host.key(m, LEFT);
        waitBriefing(g);
        key(m, LEFT);
        play(g);
        // the ticks that bring the innocent up may let enemies fire and cost a life first
        int slot = up(g, true), lives = g.lives, score = g.score;
        key(m, '1' + slot);
        assertEquals(lives - 1, g.lives);
        assertEquals(score, g.score);
        assertEquals(5, g.state);
    }

    public static void enemyFire(MIDlet m) throws Exception {
        GameCanvas g = play(m, null);
        Target t = targets(g)[up(g, false)];
        // Ticks until the target's muzzle flash starts, at most 40 times, so its pixel can be read
        // at the flash offset.
        for (int i = 0; i < 40 && t.flashFrame < 1; i++) {
            g.run();
        }
        Image screen = Host.paint(g, 128, 128);
        assertEquals("muzzle flash", 0xffff00, rgb(screen, t.flashOffsetX, t.flashOffsetY));
        // An enemy shot lowers missesLeft from 4 to 3 without costing a life. Three onMiss calls
        // then take it from 3 to 0, which costs one life (3 to 2) and refills the counter to 4.
        for (int i = 0; i < 200 && g.missesLeft == 4; i++) {
            g.run();
        }
        assertEquals(3, g.missesLeft);
        assertEquals(3, g.lives);
        screen = Host.paint(g, 128, 128);
        assertEquals("hit flash", 0xff0000, rgb(screen, 64, 60));
        for (int i = 0; i < 3; i++) {
            g.onMiss();
        }
        assertEquals(2, g.lives);
        assertEquals(4, g.missesLeft);
    }

    /**
     * keyPressed and keyReleased go straight to the canvas, so hiding lasts until the release.
     * While hiding, key 5 fires nothing and onMiss leaves missesLeft at 4.
     */
    public static void cover(MIDlet m) throws Exception {
        GameCanvas g = play(m, null);
        g.keyPressed(HASH);
        assertTrue(g.hiding);
        key(m, '5');
        assertEquals(0, g.totalShots);
        g.onMiss();
        assertEquals(4, g.missesLeft);
        assertEquals("cover tile", 0x804000, rgb(Host.paint(g, 128, 128), 11, 7));
        g.keyReleased(HASH);
        assertFalse(g.hiding);
        key(m, '5');
        assertEquals(1, g.totalShots);
    }

    /**
     * The 400 ms spent on the Pause Screen pushes deadline back by at least as much, so paused
     * time is not counted against the round. pauseApp during play opens the same list. Sounds
     * loses its asterisk when sound is turned off, and Help returns to the Pause Screen.
     */
    public static void pause(MIDlet m) throws Exception {
        KujuMidlet k = (KujuMidlet) m;
        GameCanvas g = play(m, null);
        long deadline = g.deadline;
        Host.key(m, RIGHT);
        assertEquals("Pause Screen", entries(m));
        assertEquals("Continue ,Sounds *,Help,End Game", items(m));
        Thread.sleep(400);
        Host.choose(m, "Continue ");
        for (int i = 0; i < 500 && Display.getDisplay(m).getCurrent() != g; i++) {
            Thread.sleep(20);
        }
        assertSame(g, Display.getDisplay(m).getCurrent());
        assertTrue(g.deadline - deadline >= 400);
        k.pauseApp();
        assertEquals("Pause Screen", entries(m));
        Displayable before = Display.getDisplay(m).getCurrent();
        Host.choose(m, "Sounds *");
        // each list shows the next on the event thread
        for (int i = 0; i < 500 && Display.getDisplay(m).getCurrent() == before; i++) {
            Thread.sleep(20);
        }
        assertFalse(KujuMidlet.soundOn);
        assertEquals("Continue ,Sounds,Help,End Game", items(m));
        Host.choose(m, "Help");
        waitList(m, "Help ");
        Host.command(m, "Back");
        waitList(m, "Pause Screen");
        assertEquals("Pause Screen", entries(m));
        Host.choose(m, "End Game");
        waitList(m, "Main Menu");
        assertEquals("Main Menu", entries(m));
    }

    /**
     * Three lost lives end a Story round unwon with Restart and Exit. A won Firing Range round
     * stays at level 1 and stores its score as highScores[1]. In Marksman, a single shot at the
     * empty slot 0 ends the round and still counts as won.
     */
    public static void results(MIDlet m) throws Exception {
        KujuMidlet k = (KujuMidlet) m;
        GameCanvas g = play(m, null);
        g.loseLife();
        g.loseLife();
        g.loseLife();
        assertEquals(8, g.state);
        assertFalse(g.isLevelWon());
        assertEquals("Restart,Exit", commands(g));
        assertTrue("results text", count(Host.paint(g, 128, 128), 0, 0, 128, 96, 0) > 0);
        Host.key(m, RIGHT);
        g = play(m, "Firing Range");
        win(m, g);
        assertTrue(g.isLevelWon());
        assertEquals(1, g.level);
        assertEquals("Restart,Exit", commands(g));
        assertEquals(g.score, k.highScores[1]);
        Host.key(m, RIGHT);
        // Marksman: a shot that misses ends the round, and the round counts as won
        g = play(m, "Marksman");
        key(m, '1');
        assertEquals(8, g.state);
        assertTrue(g.isLevelWon());
    }

    public static void nextLevel(MIDlet m) throws Exception {
        GameCanvas g = play(m, null);
        // the goal reached while the clock shows 0 still wins the round
        g.secondsLeft = 0;
        // Long.MAX_VALUE keeps the deadline from being reached, so only the goal decides the
        // round.
        g.deadline = Long.MAX_VALUE;
        win(m, g);
        assertTrue(g.isLevelWon());
        assertEquals("OK,Exit", commands(g));
        Host.key(m, LEFT);
        waitBriefing(g);
        assertEquals(2, g.level);
        // From level 2 each loss uses one retry: 2, 1, 0. The commands read Retry,Exit while
        // retries remain and Restart,Exit at 0. After the last loss LEFT restarts at level 1 with
        // 3 retries.
        for (int retries = 2; retries >= 0; retries--) {
            key(m, LEFT);
            play(g);
            g.loseLife();
            g.loseLife();
            g.loseLife();
            assertEquals(retries, g.retriesLeft);
            assertEquals(retries > 0 ? "Retry,Exit" : "Restart,Exit", commands(g));
            Host.key(m, LEFT);
            waitBriefing(g);
        }
        assertEquals(1, g.level);
        assertEquals(3, g.retriesLeft);
        Host.key(m, RIGHT);
        assertEquals("Main Menu", entries(m));
    }

    public static void records(MIDlet m) throws Exception {
        KujuMidlet k = menu(m);
        k.highScores = new int[3];
        KujuMidlet.soundOn = true;
        // The lower 50 does not replace the stored 120. Each update writes the record, as the read
        // that follows shows.
        k.updateScore(0, 120);
        k.updateScore(0, 50);
        DataInputStream in = record();
        assertEquals(1, in.readByte());
        assertEquals(120, in.readInt());
        k.highScores[0] = 0;
        KujuMidlet.soundOn = false;
        k.loadScores();
        assertEquals(120, k.highScores[0]);
        assertTrue(KujuMidlet.soundOn);
        // the 13-byte record written and read back
        k.highScores = new int[] {1, 2, 3};
        KujuMidlet.soundOn = false;
        // writeScores and readScores round-trip through memory: one sound byte plus three
        // four-byte ints, 13 bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        k.writeScores(new DataOutputStream(bytes));
        assertEquals(13, bytes.size());
        k.highScores = new int[3];
        k.readScores(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertFalse(KujuMidlet.soundOn);
        assertEquals(3, k.highScores[2]);
    }

    public static void backlight(MIDlet m) throws Exception {
        GameCanvas g = play(m, null);
        // lightLevel is a static field here; 128 ticks are enough for the game to set it back to
        // 100.
        DeviceControl.lightLevel = 0;
        for (int i = 0; i < 128; i++) {
            g.run();
        }
        assertEquals(100, DeviceControl.lightLevel);
    }

    public static void points(MIDlet m) throws Exception {
        GameCanvas g = start(m, null);
        // stopTimer leaves t's updates to the test alone, so 16 calls bring it to state 3 exactly
        // as counted.
        g.stopTimer();
        Target t = targets(g)[3];
        t.activate(0, 0, g.sprites);
        for (int i = 0; i < 16; i++) {
            t.update();
        }
        assertEquals(3, t.state);
        // life 40 ticks, 10 shown, factor 5
        assertEquals((40 - 10 + 2) * 5, t.getPoints());
        // Marksman's bonus hits shorten the life, to 5 ticks at least
        t.activate(0, 38, g.sprites);
        assertEquals((5 + 2) * 5, t.getPoints());
    }

    public static void accuracy(MIDlet m) throws Exception {
        GameCanvas g = start(m, null);
        // With no shots taken the result is 0, not a division by zero; 2 of 3 truncates to 66.
        assertEquals(0, g.accuracyPercent());
        g.correctShots = 2;
        g.totalShots = 3;
        assertEquals(66, g.accuracyPercent());
    }

    public static void levelWalk(MIDlet m) throws Exception {
        GameCanvas g = start(m, null);
        g.stopTimer();
        assertEquals(1, g.levelOffset);
        assertEquals(0x606060, rgb(g.backgroundImage, 0, 0));
        // resetGame(2) followed by one run moves levelOffset from 1 to 52 and loads level 2's goal
        // of 4, its 2 sprites and a new background colour.
        g.resetGame(2);
        g.run();
        assertEquals(1 + 16 + 35, g.levelOffset);
        assertEquals(4, g.targetGoal);
        assertEquals(2, g.spriteCount);
        assertEquals(0x406040, rgb(g.backgroundImage, 0, 0));
    }

    // ---------------------------------------------------------------------------------------

    /** Skips the logo and the splash with a key each and waits for the main menu. */
    static KujuMidlet menu(MIDlet m) throws Exception {
        // Waits for the state to leave the logo between the two keys, so the second key is not
        // spent on the logo.
        LogoCanvas logo = (LogoCanvas) Host.waitFor(m, LogoCanvas.class, 2000);
        Host.key(m, '5');
        for (int i = 0; i < 500 && logo.state == LogoCanvas.STATE_LOGO; i++) {
            Thread.sleep(20);
        }
        Host.key(m, '5');
        assertEquals("Main Menu", entries(m));
        return (KujuMidlet) m;
    }

    /** From the logo or the main menu: Start, or a mode from Modes; waits for the briefing. */
    static GameCanvas start(MIDlet m, String mode) throws Exception {
        // a key that leaves a game shows the main menu a little later
        if (Display.getDisplay(m).getCurrent() instanceof LogoCanvas) {
            menu(m);
        }
        // A null mode means plain Start, which reuses the current mode.
        if (mode == null) {
            Host.choose(m, "Start");
        } else {
            Host.choose(m, "Modes");
            Host.choose(m, mode);
        }
        GameCanvas g = (GameCanvas) Host.waitFor(m, GameCanvas.class, 2000);
        waitBriefing(g);
        return g;
    }

    /** Starts a game, presses Play and ticks the game from the test from then on. */
    static GameCanvas play(MIDlet m, String mode) throws Exception {
        GameCanvas g = start(m, mode);
        key(m, LEFT);
        return play(g);
    }

    /** After Play: the key's handler starts the timer that this stops. */
    static GameCanvas play(GameCanvas g) throws Exception {
        // Allows up to 10 s for the Play key's handler to reach state 5 before the timer is
        // stopped.
        waitState(g, 5, 10000);
        g.stopTimer();
        return g;
    }

    /** Waits for the briefing and its commands, which its first tick adds after the state. */
    static void waitBriefing(GameCanvas g) throws Exception {
        waitState(g, 7, 10000);
        // Gives up silently after about 10 s; the caller's later assertions show any failure.
        for (int i = 0; i < 500 && commands(g).indexOf("Exit") < 0; i++) {
            Thread.sleep(20);
        }
    }

    /** Presses and releases the key, then waits until the event thread has handled both. */
    static void key(MIDlet m, int keyCode) throws Exception {
        Host.key(m, keyCode);
        Host.settle(m);
    }

    /** Waits until the list of the title shows: a list shows the next one on the event thread. */
    static void waitList(MIDlet m, String title) throws Exception {
        // Returns without failing after about 10 s; callers assert the title afterwards.
        for (int i = 0; i < 500; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            if (d instanceof List && ((List) d).getTitle().equals(title)) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Ticks until a target of the kind is fully up; returns its slot. */
    static int up(GameCanvas g, boolean innocent) throws Exception {
        // Scans all nine slots for a fully raised target (state 3) whose stationary flag matches
        // innocent. Otherwise it ticks once and sleeps 15 ms, throwing after 400 ticks.
        Target[] targets = targets(g);
        for (int i = 0; i < 400; i++) {
            for (int slot = 0; slot < 9; slot++) {
                if (targets[slot].state == 3 && targets[slot].stationary == innocent) {
                    return slot;
                }
            }
            g.run();
            Thread.sleep(15);
        }
        throw new AssertionError("no target up");
    }

    /** Shoots targets until the round ends. */
    static void win(MIDlet m, GameCanvas g) throws Exception {
        // Shoots one raised target per pass, so the loop ends once the hits reach the goal or the
        // state changes for another reason.
        while (g.state == 5) {
            key(m, '1' + up(g, false));
        }
        assertEquals(8, g.state);
    }

    static void waitState(GameCanvas g, int state, long millis) throws Exception {
        // Bounded by wall-clock time, not a loop count, and asserts the state at the end.
        long end = System.currentTimeMillis() + millis;
        while (g.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, g.state);
    }

    static Target[] targets(GameCanvas g) throws Exception {
        return (Target[]) field(g, "targets");
    }

    static String commands(GameCanvas g) throws Exception {
        // Joins the canvas's command labels in the order they were added, comma-separated.
        Vector commands = (Vector) field(g, "commands");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) {
            b.append(i == 0 ? "" : ",").append(((Command) commands.elementAt(i)).getLabel());
        }
        return b.toString();
    }

    static Object field(Object o, String name) throws Exception {
        // Looks only in the object's own class, unlike RogerBody.get, which also searches
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The title of the current list, once one shows. */
    static String entries(MIDlet m) throws Exception {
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
        // Reads the first record the enumeration returns from the JOHNNY store and requires it to
        // be 13 bytes.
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
        // Reads the w-by-h rectangle with scan length w and counts pixels whose lower 24 bits
        // equal colour, ignoring alpha.
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            n += (pixels[i] & 0xffffff) == colour ? 1 : 0;
        }
        return n;
    }
}
