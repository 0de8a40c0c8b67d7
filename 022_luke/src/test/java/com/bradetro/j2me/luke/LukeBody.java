/*
 * Static test bodies that drive the racing MIDlet through its menus with Host and then work on
 * RaceCanvas directly, reading and setting its fields. The small helpers (list, text, ok) wait for
 * a screen and check it. race builds on them to reach a running race with the timer stopped, so
 * that from then on tick(g, n) is the only thing that advances the game. Bodies then place the
 * rider with skipTo, press keys through keyPressed on the test thread, and assert on state codes,
 * score, penalty and the records held in LukeMidlet. beforeResume, afterResume and raceResumed
 * share the static before field, so they must run in that order.
 */
package com.bradetro.j2me.luke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;
import com.nokia.mid.ui.DeviceControl;

/** Test bodies, run in the MIDlet's class loader. Course data: see src/main/resources/res. */
public class LukeBody {

    // Slope courses: tree 12288, rock 16384, mogul 20480, ramp 24576, all at x 175 (the centre);
    // gates at 12288 (x 87) and 20480 (x 262); finish 36864. Big Ramp: line 18432, lip 20480.
    static final int TREE = 12288, RAMP = 24576, FINISH = 36864, LIP = 20480;

    /**
     * The game field is private, so it is read by reflection; this reaches the canvas even when it
     * is not the current screen.
     */
    static RaceCanvas game(MIDlet m) throws Exception {
        Field f = LukeMidlet.class.getDeclaredField("game");
        f.setAccessible(true);
        return (RaceCanvas) f.get(m);
    }

    static Displayable current(MIDlet m) {
        return Display.getDisplay(m).getCurrent();
    }

    /**
     * Waits up to two seconds for a List and checks its title, so a wrong screen fails here
     * instead of at a later choice.
     */
    static List list(MIDlet m, String title) throws Exception {
        List l = (List) Host.waitFor(m, List.class, 2000);
        assertEquals(title, l.getTitle());
        return l;
    }

    /**
     * Joins the entries with commas; for example, entries Yes and No give "Yes,No", the form the
     * assertions compare against.
     */
    static String items(List l) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < l.size(); i++) {
            b.append(i == 0 ? "" : ",").append(l.getString(i));
        }
        return b.toString();
    }

    /**
     * Every item is cast to StringItem, so a Form holding any other kind of item throws here.
     */
    static String text(MIDlet m) throws Exception {
        Form f = (Form) Host.waitFor(m, Form.class, 2000);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            b.append(((StringItem) f.get(i)).getText());
        }
        return b.toString();
    }

    /**
     * Calls run() on the test thread; it is meant to be used after race has stopped the timer, so
     * each call is exactly one tick.
     */
    static void tick(RaceCanvas g, int n) {
        for (int i = 0; i < n; i++) {
            g.run();
        }
    }

    /** Presses the key that starts the race and waits for its first frame. */
    static void go(MIDlet m, RaceCanvas g, int key) throws Exception {
        // frameCount changes once the canvas draws. The loop waits up to 500 x 10 ms, five
        // seconds, for the first frame after the key.
        int frames = g.frameCount;
        Host.key(m, key);
        for (int i = 0; i < 500 && g.frameCount == frames; i++) {
            Thread.sleep(10);
        }
        // If no frame came within the wait, the loop still ends, and this check is what fails.
        assertEquals(3, g.state);
    }

    /** From the main menu: New Game, the mode, the first slope, OK, boarder 1: the race. */
    static RaceCanvas race(MIDlet m, String mode) throws Exception {
        Host.choose(m, "New Game");
        Host.choose(m, mode);
        // Big Ramp goes straight from the mode list to the canvas, with no slope list and no
        // description Form.
        if (!mode.equals("Big Ramp")) {
            Host.choose(m, "St Canton");
            text(m);
            Host.command(m, "OK");
        }
        RaceCanvas g = game(m);
        Host.waitFor(m, RaceCanvas.class, 2000);
        // 53 is the key code for the 5 key.
        go(m, g, 53);
        // Stops the clock as pauseApp does (and lets a tick under way end) and steps the ticks
        // by hand; the countdown steps once per tick when its last step is a second old.
        g.stopTimer();
        Thread.sleep(100);
        for (int i = 0; i < 3; i++) {
            // Zeroing lastBeepTime makes the last step look more than a second old, so each of the
            // three runs takes one step, counting 3 down to 0.
            g.lastBeepTime = 0;
            g.run();
        }
        assertEquals(0, g.countdown);
        return g;
    }

    /** Puts the rider at the score off the centre line, so the nodes passed on the way miss. */
    static void skipTo(RaceCanvas g, int score) {
        // Off the line at -100, the rider passes the nodes during the 12 ticks without meeting
        // them; lateral 0 afterwards puts the rider back on the line.
        g.player.lateral = -100;
        g.player.trickScore = score;
        g.player.speed = 0;
        tick(g, 12);
        g.player.lateral = 0;
    }

    public static void splashByTicks(MIDlet m) throws Exception {
        // 022's MIDlet and canvas (009's jar also holds a LukeMidlet), and the 128x128 splash.
        assertEquals(1, game(m).state);
        // splashImage is private, so its width is read by reflection.
        Field splash = RaceCanvas.class.getDeclaredField("splashImage");
        splash.setAccessible(true);
        assertEquals(128, ((javax.microedition.lcdui.Image) splash.get(game(m))).getWidth());
        // Allows up to six seconds for the splash to give way to the main menu.
        List l = (List) Host.waitFor(m, List.class, 6000);
        assertEquals("Virtually Board II", l.getTitle());
        assertEquals("New Game,Options,High Scores,Instructions,Exit", items(l));
    }

    public static void slopeChoice(MIDlet m) throws Exception {
        Host.choose(m, "New Game");
        assertEquals("Downhill,Slalom,Big Ramp", items(list(m, "Virtually Board II")));
        Host.choose(m, "Downhill");
        // Slopes 6-10 are locked at first.
        assertEquals("St Canton,Esper,Val Desire,Avorice,Arrabiata", items(list(m, "Select Slope")));
        Host.choose(m, "Esper");
        assertTrue(text(m).startsWith("USA\nMore challenging"));
        Host.command(m, "OK");
        Host.waitFor(m, RaceCanvas.class, 2000);
        assertEquals(2, game(m).state);
        // Esper is second in the list and is course 2, so course ids start at 1.
        assertEquals(2, game(m).courseId);
    }

    public static void slopeMapping(MIDlet m) throws Exception {
        LukeMidlet luke = (LukeMidlet) m;
        // 31 sets bits 0 to 4, the first five slopes, and 1 << 7 adds one more; bit n stands for
        // course n + 1, so bit 7 makes Hobson Dip, course 8, the sixth entry.
        luke.slalomUnlocked = (short) (31 | 1 << 7);
        Host.choose(m, "New Game");
        Host.choose(m, "Slalom");
        assertEquals("St Canton,Esper,Val Desire,Avorice,Arrabiata,Hobson Dip",
                items(list(m, "Select Slope")));
        Host.choose(m, "Hobson Dip");
        assertTrue(text(m).startsWith("USA\nA scary slope"));
        assertEquals(8, game(m).courseId);
    }

    public static void boarderPick(MIDlet m) throws Exception {
        Host.choose(m, "New Game");
        Host.choose(m, "Downhill");
        Host.choose(m, "St Canton");
        text(m);
        Host.command(m, "OK");
        RaceCanvas g = (RaceCanvas) Host.waitFor(m, RaceCanvas.class, 2000);
        // The right soft key goes back to the slope list.
        Host.key(m, -7);
        list(m, "Select Slope");
        // Going back to the slope list leaves the canvas in state 0.
        assertEquals(0, g.state);
        Host.choose(m, "St Canton");
        text(m);
        Host.command(m, "OK");
        Host.waitFor(m, RaceCanvas.class, 2000);
        // keys and faces are read in pairs: each key press and the faceId expected after it. For
        // example, 54 then 56 move from boarder 2 to boarder 4.
        int[] keys = {54, 56, 52, 50, -3, -4, -2};
        int[] faces = {2, 4, 3, 1, 1, 2, 4};
        for (int i = 0; i < keys.length; i++) {
            Host.key(m, keys[i]);
            // The key is taken on the event thread.
            for (int k = 0; k < 250 && g.faceId != faces[i]; k++) {
                Thread.sleep(20);
            }
            assertEquals(faces[i], g.faceId);
        }
        // Here -6 starts the race from the boarder screen, where race uses 53.
        go(m, g, -6);
        assertEquals(3, g.countdown);
        // Boarder 4: top speed 360 and the blue palette swapped into the sheet.
        assertEquals(360, g.player.maxSpeed);
        int[] pixel = new int[1];
        // Reads the top-left pixel of sheet 0 and masks it to RGB so alpha is ignored.
        g.images[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x3C78F0, pixel[0] & 0xFFFFFF);
    }

    public static void countdown(MIDlet m) throws Exception {
        Host.choose(m, "New Game");
        Host.choose(m, "Big Ramp");
        RaceCanvas g = (RaceCanvas) Host.waitFor(m, RaceCanvas.class, 2000);
        go(m, g, 53);
        assertEquals(3, g.countdown);
        // Key 4 pressed during the countdown leaves the rider in state 1; the same key after the
        // count gives state 2, as checked below.
        Host.key(m, 52);
        assertEquals(1, g.player.state);
        // Three steps of a second each, taken on ticks a loaded machine may run late.
        long end = System.currentTimeMillis() + 10000;
        while (g.countdown > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, g.countdown);
        // startTime is set when the count reaches 0, so it is less than a second old here.
        assertTrue(System.currentTimeMillis() - g.startTime < 1000);
        // The rider is put back at the start when the clock starts.
        assertTrue(g.player.trickScore < 1000);
        g.keyPressed(52);
        assertEquals(2, g.player.state);
    }

    public static void race(MIDlet m) throws Exception {
        RaceCanvas g = race(m, "Downhill");
        GameState s = g.player;
        // keyPressed runs on the test thread, so its effect is visible on the next line without
        // waiting.
        g.keyPressed(52);
        tick(g, 1);
        // One tick with key 4 held moves lateral by -12.
        assertEquals(-12, s.lateral);
        g.keyReleased(52);
        assertEquals(1, s.state);
        g.keyPressed(50);
        int speed = s.speed;
        tick(g, 1);
        // Key 2 adds 6 to speed per tick; key 8, checked below, takes away 12.
        assertEquals(speed + 6, s.speed);
        g.keyReleased(50);
        g.keyPressed(56);
        tick(g, 1);
        assertEquals(speed + 6 - 12, s.speed);
        g.keyReleased(56);
        // Straight into the tree: a crash, then the rider comes back 512 past it.
        s.lateral = 0;
        // The tree is 250 ahead, and one tick at speed 200 reaches it: crash state 8 with speed 0.
        s.trickScore = TREE - 250;
        s.speed = 200;
        tick(g, 1);
        assertEquals(8, s.state);
        assertEquals(0, s.speed);
        // 17 ticks of crash pass before the rider is back in state 1.
        tick(g, 17);
        assertEquals(1, s.state);
        assertTrue(s.trickScore >= TREE + 512);
        // 5 jumps when fast enough.
        s.speed = 300;
        g.keyPressed(53);
        assertEquals(4, s.state);
    }

    /** Hits a trick off the ramp; lands it when land is set, else crashes. */
    static RaceCanvas trick(MIDlet m, boolean land) throws Exception {
        RaceCanvas g = race(m, "Downhill");
        // The rider starts 1200 short of the ramp at speed 300, and up to 8 ticks are allowed to
        // reach it and become airborne, state 4.
        skipTo(g, RAMP - 1200);
        g.player.speed = 300;
        for (int i = 0; i < 8 && g.player.state != 4; i++) {
            tick(g, 1);
        }
        assertEquals(4, g.player.state);
        // After ten ticks of air, key 4 starts a hit, state 5. Skier's animTimer starts at 5 and
        // awards the hit when it reaches 0, which is why there are five ticks before the 100 is
        // checked.
        tick(g, 10);
        g.keyPressed(52);
        assertEquals(5, g.player.state);
        tick(g, 5);
        assertEquals(4, g.player.state);
        assertEquals(100, g.score);
        if (land) {
            // Key 5 in the air is what lands the trick; without it the trick ends in a crash.
            g.keyPressed(53);
        }
        // Allows up to 60 ticks for the rider to come down out of state 4.
        for (int i = 0; i < 60 && g.player.state == 4; i++) {
            tick(g, 1);
        }
        return g;
    }

    public static void trickLanded(MIDlet m) throws Exception {
        RaceCanvas g = trick(m, true);
        assertEquals(1, g.player.state);
        // A landing adds the bonus, 250, to both penalty and score: 100 + 250 = 350.
        assertEquals(250, g.penalty);
        assertEquals(350, g.score);
    }

    public static void trickCrashed(MIDlet m) throws Exception {
        RaceCanvas g = trick(m, false);
        assertEquals(8, g.player.state);
        // A crash adds no bonus, so only the hit's 100 remains.
        assertEquals(0, g.penalty);
        assertEquals(100, g.score);
    }

    /** Runs the ticks until the run's results are up. */
    static String finish(MIDlet m, RaceCanvas g) throws Exception {
        // Allows up to 200 ticks for a Form, the results screen, to become current.
        for (int i = 0; i < 200 && !(current(m) instanceof Form); i++) {
            tick(g, 1);
        }
        return text(m);
    }

    public static void downhillFinish(MIDlet m) throws Exception {
        LukeMidlet luke = (LukeMidlet) m;
        RaceCanvas g = race(m, "Downhill");
        // Back-dates the start by two minutes so the time bonus is worked out for a run of about
        // 120 s.
        g.startTime = System.currentTimeMillis() - 120000;
        skipTo(g, FINISH - 300);
        // 600 points, 250 of them landing points: trick points are the rest.
        g.score = 600;
        g.penalty = 250;
        String results = finish(m, g);
        // (240000 - ms) / 48: about 2500 after two minutes.
        assertEquals((240000 - g.pauseTime) / 48, g.bonusScore);
        assertTrue(g.bonusScore > 2490 && g.bonusScore <= 2500);
        // prevScore holds the trick points: 600 - 250 = 350.
        assertEquals(350, g.prevScore);
        assertEquals("Trick Points\n350\n\nLanding Points\n250\n\nTime Bonus\n" + g.bonusScore
                + "\n\nScore\n" + (600 + g.bonusScore), results);
        ok(m);
        assertEquals("New High Score!\n\nYou unlocked a new slope!", text(m));
        assertEquals(600 + g.bonusScore, luke.downhillBest[0]);
        // A record on course 1 sets bit 5, slope 6, in both unlock masks: 31 | 32 = 63.
        assertEquals(31 | 1 << 5, luke.downhillUnlocked);
        assertEquals(31 | 1 << 5, luke.slalomUnlocked);
        Host.command(m, "OK");
        Host.choose(m, "New Game");
        Host.choose(m, "Downhill");
        assertEquals(6, list(m, "Select Slope").size());
        Host.command(m, "Back");
        Host.command(m, "Back");
        g = race(m, "Downhill");
        // Over four minutes the bonus is 0, so no record: the retry prompt, and Yes starts again.
        g.startTime = System.currentTimeMillis() - 300000;
        skipTo(g, FINISH - 300);
        finish(m, g);
        assertEquals(0, g.bonusScore);
        Host.command(m, "OK");
        assertEquals("Yes,No", items(list(m, "Try again?")));
        Host.choose(m, "Yes");
        Host.waitFor(m, RaceCanvas.class, 2000);
        assertEquals(3, g.state);
        assertEquals(3, g.countdown);
        // Yes restarts on the same canvas, with score cleared and the countdown back at 3.
        assertEquals(0, g.score);
    }

    public static void slalomFinish(MIDlet m) throws Exception {
        LukeMidlet luke = (LukeMidlet) m;
        RaceCanvas g = race(m, "Slalom");
        skipTo(g, TREE - 1000);
        // Down the middle past the left gate (missed), then right through the right gate.
        g.player.speed = 300;
        while (g.player.trickScore < TREE + 300) {
            tick(g, 1);
        }
        // In Slalom the score counts missed gates; this is the left one.
        assertEquals(1, g.score);
        // Lateral is measured from the centre at x 175, so 87 puts the rider at 262, the right
        // gate's x.
        g.player.lateral = 87;
        while (g.player.trickScore < LIP + 300) {
            tick(g, 1);
        }
        // The score is still 1, so the right gate counted as passed.
        assertEquals(1, g.score);
        skipTo(g, FINISH - 300);
        String results = finish(m, g);
        assertTrue(results, results.startsWith("Time Taken\n"));
        assertTrue(results, results.indexOf("\n\nPenalties\n1\n\nTotal Time\n") > 0);
        Host.command(m, "OK");
        text(m);
        // The Slalom best is the time plus 5000 ms per missed gate: pauseTime + 1 x 5000.
        assertEquals(g.pauseTime + 5000, luke.slalomBest[0]);
    }

    public static void bigRampFinish(MIDlet m) throws Exception {
        LukeMidlet luke = (LukeMidlet) m;
        RaceCanvas g = race(m, "Big Ramp");
        skipTo(g, LIP - 600);
        g.player.speed = 300;
        // At speed 300, key 5 jumps off the Big Ramp.
        g.keyPressed(53);
        assertEquals(4, g.player.state);
        tick(g, 12);
        // Key 6 in the air starts a hit worth 100.
        g.keyPressed(54);
        tick(g, 5);
        assertEquals(100, g.score);
        // Key 5 lands it, so the results show the trick points doubled.
        g.keyPressed(53);
        assertEquals("Trick Points\n100 x2", finish(m, g));
        ok(m);
        assertEquals("New High Score!\n\n", text(m));
        // 100 x 2 = 200 is stored as the best.
        assertEquals(200, luke.bigRampBest);
    }

    /** Sets a run's outcome, shows its results and presses OK: true for a new record. */
    static boolean result(MIDlet m, int mode, int course, int score, int ms, int prev, int base)
            throws Exception {
        // Sets every field the results screen reads, then calls showResults directly rather than
        // finishing a run.
        RaceCanvas g = game(m);
        g.mode = mode;
        g.courseId = (byte) course;
        g.score = score;
        g.pauseTime = ms;
        g.prevScore = prev;
        g.penalty = base;
        Displayable was = current(m);
        ((LukeMidlet) m).showResults();
        // The results screen shows on the event thread, so this waits for the display to change.
        while (current(m) == was) {
            Thread.sleep(10);
        }
        ok(m);
        // A Form after OK is the new-record notice; otherwise a List follows.
        return current(m) instanceof Form;
    }

    /**
     * Presses OK on the results and waits until they are gone: the command runs here, but the
     * next screen shows on the event thread, and the results are a Form too.
     */
    static void ok(MIDlet m) throws Exception {
        Displayable results = current(m);
        Host.command(m, "OK");
        for (int i = 0; i < 500 && current(m) == results; i++) {
            Thread.sleep(10);
        }
    }

    public static void scoreRules(MIDlet m) throws Exception {
        LukeMidlet luke = (LukeMidlet) m;
        // Downhill: higher wins; a record on course 6 unlocks nothing.
        assertFalse(result(m, 0, 1, 1000, 0, 0, 0));
        assertEquals(1000, luke.downhillLast[0]);
        // 5000 beats course 6's best; the arrays are indexed by course - 1.
        assertTrue(result(m, 0, 6, 5000, 0, 0, 0));
        assertEquals(5000, luke.downhillBest[5]);
        assertEquals(31, luke.downhillUnlocked);
        assertEquals(31, luke.slalomUnlocked);
        // Slalom: lower wins, with 5000 ms per missed gate; a record on course 5 unlocks slope 9
        // in both modes.
        assertTrue(result(m, 2, 5, 2, 60000, 0, 0));
        // 60000 ms + 2 x 5000 = 70000, which is under the 120000 default.
        assertEquals(70000, luke.slalomBest[4]);
        assertEquals(31 | 1 << 9, luke.downhillUnlocked);
        // 65000 + 5000 = 70000 only ties the best, so it is no record; the last time stays 70000.
        assertFalse(result(m, 2, 5, 1, 65000, 0, 0));
        assertEquals(70000, luke.slalomLast[4]);
        // Big Ramp: trick points, doubled when the landing scored.
        assertFalse(result(m, 1, 0, 0, 0, 60, 0));
        assertEquals(60, luke.bigRampLast);
        // A nonzero base doubles the score: 60 x 2 = 120 beats 100.
        assertTrue(result(m, 1, 0, 0, 0, 60, 250));
        assertEquals(120, luke.bigRampBest);
        // OK on the record notice goes back to the main menu.
        Host.command(m, "OK");
        list(m, "Virtually Board II");
        assertFalse(result(m, 1, 0, 0, 0, 10, 0));
        // 10 is no record, and No on the retry prompt returns to the menu.
        Host.choose(m, "No");
        list(m, "Virtually Board II");
    }

    public static void menuAndContinue(MIDlet m) throws Exception {
        RaceCanvas g = race(m, "Downhill");
        tick(g, 20);
        int at = g.player.trickScore;
        // Key -6 mid-race opens the menu with Continue on top and releases the canvas's images.
        Host.key(m, -6);
        assertEquals("Continue,New Game,Options,High Scores,Instructions,Exit",
                items(list(m, "Virtually Board II")));
        assertTrue(g.images == null);
        Host.choose(m, "Continue");
        Host.waitFor(m, RaceCanvas.class, 2000);
        // Continue loads the images again, and the race goes on from where it stopped, driven by
        // its own timer.
        assertTrue(g.images[6] != null);
        assertTrue(g.player.trickScore >= at);
        for (int i = 0; i < 250 && g.player.trickScore <= at; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.player.trickScore > at);
    }

    public static void optionsAndShakes(MIDlet m) throws Exception {
        RaceCanvas g = game(m);
        Host.choose(m, "Options");
        assertEquals("Sounds On,Shakes Off", items(list(m, "Options")));
        // Each choice flips its option and renames the entry.
        Host.choose(m, "Shakes Off");
        assertEquals("Sounds On,Shakes On", items(list(m, "Options")));
        Host.choose(m, "Sounds On");
        assertEquals("Sounds Off,Shakes On", items(list(m, "Options")));
        assertFalse(g.soundOn);
        assertTrue(g.vibrates);
        Host.command(m, "Back");
        list(m, "Virtually Board II");
        race(m, "Downhill");
        // A crash shakes for 250 ms, a landing for 50 ms, from the tick that does it.
        g.player.trickScore = TREE - 250;
        g.player.speed = 200;
        long t = System.currentTimeMillis();
        tick(g, 1);
        assertTrue(DeviceControl.vibraUntil - t >= 250);
        assertTrue(DeviceControl.vibraUntil - System.currentTimeMillis() <= 250);
        tick(g, 17);
        g.player.speed = 300;
        g.keyPressed(53);
        while (g.player.state == 4) {
            // t is taken before each tick, so after the loop it is the time just before the
            // landing tick.
            t = System.currentTimeMillis();
            tick(g, 1);
        }
        assertTrue(DeviceControl.vibraUntil - t >= 50);
        assertTrue(DeviceControl.vibraUntil - System.currentTimeMillis() <= 50);
    }

    public static void highScores(MIDlet m) throws Exception {
        Host.choose(m, "High Scores");
        assertEquals("Downhill,Slalom,Big Ramp", items(list(m, "High Scores")));
        Host.choose(m, "Downhill");
        String s = text(m);
        assertTrue(s, s.startsWith("St Canton\nBest: 1000\nYour last: 0\n\nEsper\n"));
        assertTrue(s, s.endsWith("Arrabiata\nBest: 1000\nYour last: 0\n\n"));
        Host.command(m, "Back");
        Host.choose(m, "Slalom");
        // Slalom times are shown as mm:ss.hh, so 120000 ms is 02:00.00.
        assertTrue(text(m).startsWith("St Canton\nBest: 02:00.00\nYour last: 00:00.00\n\n"));
        Host.command(m, "Back");
        Host.choose(m, "Big Ramp");
        assertEquals("Best: 100\nYour last: 0", text(m));
        Host.command(m, "Back");
        list(m, "High Scores");
        Host.command(m, "Back");
        list(m, "Virtually Board II");
    }

    public static void instructions(MIDlet m) throws Exception {
        Host.choose(m, "Instructions");
        String s = text(m);
        assertTrue(s.startsWith("Controls\nLeft: 4\n"));
        assertTrue(s.indexOf("Copyright") > 0);
        Host.command(m, "Back");
        list(m, "Virtually Board II");
    }

    public static void exitSaves(MIDlet m) throws Exception {
        LukeMidlet luke = (LukeMidlet) m;
        // No store yet: the defaults come from metadata.dat.
        assertEquals(1000, luke.downhillBest[9]);
        assertEquals(120000, luke.slalomBest[0]);
        assertEquals(100, luke.bigRampBest);
        luke.downhillBest[2] = 4321;
        luke.slalomLast[9] = 65432;
        luke.slalomUnlocked = 0x3FF;
        game(m).soundOn = false;
        // What startApp reads is what saveRecords wrote.
        luke.saveRecords();
        luke.downhillBest[2] = 0;
        luke.slalomLast[9] = 0;
        luke.slalomUnlocked = 0;
        game(m).soundOn = true;
        // loadRecords overwrites these fields, so the zeroed values come back from the store.
        luke.loadRecords();
        assertEquals(4321, luke.downhillBest[2]);
        assertEquals(65432, luke.slalomLast[9]);
        assertEquals(0x3FF, luke.slalomUnlocked);
        // Fields left unchanged read back their saved defaults.
        assertEquals(31, luke.downhillUnlocked);
        assertEquals(120000, luke.slalomBest[0]);
        assertFalse(game(m).soundOn);
        luke.downhillBest[2] = 5432;
        Host.choose(m, "Exit");
        // Exit saves again. The store holds a single 178-byte record, with downhillBest[2] at
        // offset 34, read as a big-endian int by DataInputStream.
        RecordStore rs = RecordStore.openRecordStore("Luke", false);
        assertEquals(1, rs.getNumRecords());
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(178, record.length);
        assertEquals(5432, new DataInputStream(new ByteArrayInputStream(record, 34, 4)).readInt());
    }

    /**
     * Holds a screen or canvas from one body for the next body to compare with.
     */
    static Displayable before;

    public static void beforeResume(MIDlet m) throws Exception {
        before = current(m);
        ((LukeMidlet) m).downhillBest[0] = 7777;
    }

    public static void afterResume(MIDlet m) throws Exception {
        // The same Displayable and the same record show that the resume kept both.
        assertTrue(before == current(m));
        assertEquals(7777, ((LukeMidlet) m).downhillBest[0]);
        assertEquals(0, game(m).state);
        RaceCanvas g = race(m, "Downhill");
        // race stopped the timer; starting it again lets the next body see ticks driven by the
        // clock.
        g.startTimer();
        before = g;
    }

    public static void raceResumed(MIDlet m) throws Exception {
        RaceCanvas g = game(m);
        assertTrue(before == current(m));
        int at = g.player.trickScore;
        // Allows up to five seconds for the timer's ticks to move the rider forward.
        for (int i = 0; i < 250 && g.player.trickScore <= at; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.player.trickScore > at);
    }
}
