/*
 * Drives the Avril game through menus and keys sent by Host, and checks its state, reading private
 * and static fields by reflection through field, get, i and set. Most bodies reach a level with
 * start, and stopped also waits for the end of the intro (phase 40) and stops the game loop, so
 * tick and stand advance frames on the test thread. Keys and screen changes arrive on the event
 * thread, so the helpers poll with short sleeps and bounded counts. Bodies that stop the loop or
 * change scores restart it or zero the scores before returning.
 */
package com.bradetro.j2me.avril;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.bradetro.j2me.graphics.SpriteSheet;
import com.bradetro.j2me.graphics.TileMap;
import com.bradetro.j2me.skatetrix.GameMidlet;
import com.bradetro.j2me.skatetrix.SoundCanvas;
import com.bradetro.j2me.skatetrix.SplashScreen;
import com.bradetro.j2me.test.Host;
import com.nokia.mid.sound.Sound;

/** Test bodies of AvrilTest, run in the MIDlet's class loader. */
public class AvrilBody {
    /**
     * Title of the main menu List; list and choose find it by this title.
     */
    static final String MAIN = "Sk8Trix";
    // World x of the centre of a column of level 1 (levels.dat): 10 slope up, 20 rail, 26 gap,
    // 31 fatal tile, 36 the end.
    static final int SLOPE = 10, RAIL = 20, GAP = 26, FATAL = 31, END = 36;
    /**
     * Shared by every Recorder; each play appends one index, so indexes must stay single digits
     * for the string to read back. countdown clears it before use.
     */
    static final StringBuffer played = new StringBuffer();

    /** Notes the index of each sound the game plays. */
    static class Recorder extends Sound {
        final int index;

        /**
         * A one-byte tone buffer only gives the superclass something to build from; the overridden
         * play never sounds it.
         */
        Recorder(int index) {
            super(new byte[1], Sound.FORMAT_TONE);
            this.index = index;
        }

        /**
         * Records the index whatever the loop count, so a sound played once or looped shows the
         * same single digit.
         */
        public void play(int loops) {
            played.append(index);
        }
    }

    /**
     * Sets the counter high before each key so that only the key, not a timeout, can move the
     * splash on. The poll waits up to 500 x 10 ms = 5 s for state 1.
     */
    public static void splash(MIDlet m) throws Exception {
        SplashScreen s = (SplashScreen) Display.getDisplay(m).getCurrent();
        // A long count leaves each phase to the key alone.
        s.counter = 100000;
        Host.key(m, '5');
        for (int i = 0; i < 500 && i(s, "state") == 0; i++)
            Thread.sleep(10);
        assertEquals("the key ends the logo", 1, i(s, "state"));
        s.counter = 100000;
        Host.key(m, -5);
        List main = list(m, MAIN);
        // The wait gives a second showing time to happen: assertSame then fails if another List
        // replaced the menu.
        Thread.sleep(300);
        assertSame("the ended splash shows the menu once", main, Display.getDisplay(m).getCurrent());
        String[] entries = {"New Game", "Options", "Hi Scores", "Help", "Quit"};
        assertEquals(entries.length, main.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], main.getString(i));
    }

    /**
     * With the loop stopped the intro cannot reach phase 40 while the key is handled, so the key
     * meets the intro for certain.
     */
    public static void newGame(MIDlet m) throws Exception {
        GameScreen g = start(m, 0);
        // The intro counts the loop's frames: held while the key is handled.
        g.stopGameLoop();
        assertTrue("the level starts with its intro", GameScreen.phase < 40);
        // 5 flips even in the air, where the level starts (6 does nothing there).
        Host.key(m, '5');
        Host.settle(m);
        assertFalse("keys are ignored during the intro", g.skater.airborne);
        g.startGameLoop();
        waitPhase(40);
        assertEquals(45000, ((AvrilMidlet) m).levelSet.getTimeLimit(0));
        // Waits up to 5 s for half a second to pass. The upper bound of 30000 then shows the clock
        // counted down rather than jumped.
        for (int i = 0; i < 500 && g.timeRemaining > 44500; i++)
            Thread.sleep(10);
        assertTrue("the clock counts down", g.timeRemaining <= 44500 && g.timeRemaining > 30000);
    }

    /**
     * Sets level 1 below its goal and level 2 at it. The list then has four entries, the last
     * being Level 5. The scores are zeroed at the end so later bodies start from nothing.
     */
    public static void levels(MIDlet m) throws Exception {
        AvrilMidlet a = (AvrilMidlet) m;
        home(m);
        a.levelScores[0].score = 1999;
        a.levelScores[1].score = 1000;
        choose(m, MAIN, "New Game");
        choose(m, "New Game", "Levels");
        List l = list(m, "Levels");
        assertEquals("level 1 under its goal, level 2 at it", 4, l.size());
        assertEquals("Level 5", l.getString(3));
        assertEquals(-1, a.levelUnlocked[3]);
        assertEquals(1, a.levelUnlocked[4]);
        choose(m, "Levels", "Level 5");
        assertEquals(4, i(game(m), "levelIndex"));
        a.levelScores[0].score = a.levelScores[1].score = 0;
    }

    /**
     * Direct keyPressed and keyReleased act at once on this thread; keys sent by Host reach the
     * game on the event thread, so each of those is followed by until.
     */
    public static void keys(MIDlet m) throws Exception {
        GameScreen g = stopped(m);
        Skater s = g.skater;
        s.speed = 4;
        // Pressing 6 at speed 4 raises it to 5.
        g.keyPressed(Canvas.KEY_NUM6);
        assertEquals(5, s.speed);
        assertEquals(Skater.STATE_RIGHT, s.state);
        g.keyReleased(Canvas.KEY_NUM6);
        assertEquals("releasing stops pushing", Skater.STATE_IDLE, s.state);
        Host.key(m, -3);
        until(s, "speed", new Integer(4));
        assertEquals(4, s.speed);
        Host.key(m, '7');
        assertFalse("no grind on the ground", s.spinning);
        Host.key(m, -1);
        // The jump key sets jumping with a jumpPower of 8, and the grind key only takes effect in
        // the air.
        until(s, "jumping", Boolean.TRUE);
        assertTrue(s.jumping);
        assertEquals(8, s.jumpPower);
        Host.key(m, '8');
        until(s, "spinning", Boolean.TRUE);
        assertTrue("grind in the air", s.spinning);
        Host.key(m, -5);
        until(s, "airborne", Boolean.TRUE);
        assertTrue("flip", s.airborne);
        Host.key(m, '2');
        until(s, "state", new Integer(Skater.STATE_CRASHED));
        assertEquals("a second press at once is mistimed", Skater.STATE_CRASHED, s.state);
        // Restarts the loop that stopped halted, leaving the game running for later bodies.
        g.startGameLoop();
    }

    public static void countdown(MIDlet m) throws Exception {
        GameScreen g = stopped(m);
        // Passing the class reaches the static sounds array, whose entries are swapped for
        // Recorders so that each beep is logged by index.
        Sound[] sounds = (Sound[]) get(SoundCanvas.class, "sounds");
        for (int i = 0; i < sounds.length; i++)
            sounds[i] = new Recorder(i);
        played.setLength(0);
        Image image = Image.createImage(176, 208);
        // Steps the clock from 6000 down to 0 in 500 ms steps, thirteen draws in all. Two draws
        // fall within each of the last five seconds, yet each second must beep only once.
        for (int t = 6000; t >= 0; t -= 500) {
            g.timeRemaining = t;
            g.drawTime(image.getGraphics(), 3, 23);
        }
        assertEquals("one beep for each of the last five seconds", "54321", played.toString());
        g.startGameLoop();
    }

    /**
     * Each stand call resets the skater and runs one tick at a column: the slope gives a stopped
     * skater speed -1, and a grind on the rail at speed 4 scores at least 40.
     */
    public static void collisions(MIDlet m) throws Exception {
        GameScreen g = stopped(m);
        stand(g, SLOPE, 0, false);
        assertEquals("a slope starts a stopped skater", -1, g.skater.speed);
        stand(g, RAIL, 4, false);
        assertEquals("a rail without a grind", Skater.STATE_CRASHED, g.skater.state);
        int score = g.skater.score;
        stand(g, RAIL, 4, true);
        assertFalse("a fast grind stays up", g.skater.state == Skater.STATE_CRASHED);
        assertTrue(g.skater.score >= score + 40);
        stand(g, GAP, 0, false);
        assertEquals("a gap", Skater.STATE_CRASHED, g.skater.state);
        stand(g, FATAL, 0, false);
        assertEquals("tile 7", Skater.STATE_CRASHED, g.skater.state);
        stand(g, END, 0, false);
        assertTrue("99 ends the level", ((Boolean) get(g, "gameOver")).booleanValue());
        g.startGameLoop();
    }

    /**
     * Crashes the skater, then leaves 1 ms on the clock and sleeps 5 ms so it has run out. Up to
     * 30 ticks then let the skater get up and the game end.
     */
    public static void crashTimeOut(MIDlet m) throws Exception {
        GameScreen g = stopped(m);
        stand(g, FATAL, 0, false);
        assertTrue(((Boolean) get(g, "fallen")).booleanValue());
        g.resetTimer(true, 1, true);
        Thread.sleep(5);
        for (int i = 0; i < 30 && !((Boolean) get(g, "gameOver")).booleanValue(); i++)
            tick(g);
        assertFalse("the skater is up", ((Boolean) get(g, "fallen")).booleanValue());
        assertTrue("the time ran out", ((Boolean) get(g, "gameOver")).booleanValue());
        g.startGameLoop();
    }

    /**
     * A score of 2300 reaches level 1's goal. The wait polls for up to 30 s for both levelIndex 1
     * and score 0, because levelIndex is set first: checking levelIndex alone could read the old
     * skater.
     */
    public static void levelEnd(MIDlet m) throws Exception {
        AvrilMidlet a = (AvrilMidlet) m;
        GameScreen g = start(m, 0);
        waitPhase(40);
        g.skater.score = 2300;
        g.stopGameLoop();
        stand(g, END, 0, false);
        g.startGameLoop();
        // 120 result frames, then the next level is set up on the event thread: levelIndex first,
        // the skater (score 0) last
        for (int i = 0; i < 3000 && (i(g, "levelIndex") != 1 || g.skater.score != 0); i++)
            Thread.sleep(10);
        assertEquals("at the goal the next level follows", 1, i(g, "levelIndex"));
        assertEquals(2300, a.levelScores[0].score);
        assertEquals(1, a.levelUnlocked[3]);
        waitPhase(40);
        // the intro's last paint sets the level's clock after phase 40: let it end first
        g.serviceRepaints();
        // 999 is under level 2's goal; a zero clock ends the level and the main menu follows,
        // where the score is kept but level 5 stays locked (-1).
        g.skater.score = 999;
        g.resetTimer(true, 0, true);
        list(m, MAIN);
        assertEquals("under the goal", 999, a.levelScores[1].score);
        assertEquals(-1, a.levelUnlocked[4]);
        a.levelScores[0].score = a.levelScores[1].score = 0;
    }

    /**
     * Key 0 pauses to the main menu, which then offers Continue. recordId holds the time left at
     * the pause.
     */
    public static void pause(MIDlet m) throws Exception {
        GameScreen g = start(m, 0);
        waitPhase(40);
        Host.key(m, '0');
        List main = list(m, MAIN);
        assertEquals("Continue", main.getString(0));
        long left = g.timeRemaining;
        assertEquals(left, ((AvrilMidlet) m).recordId);
        Thread.sleep(1500);
        choose(m, MAIN, "Continue");
        assertSame(g, game(m));
        Thread.sleep(200);
        // After 1.5 s paused and 200 ms playing, a clock still above left - 1000 shows the paused
        // time was not counted.
        assertTrue("the clock goes on from the pause", g.timeRemaining > left - 1000);
        assertEquals("no level restart", 40, GameScreen.phase);
    }

    /**
     * Sounds start on and the entry is marked with a star. Choosing it turns sounds off and the
     * rebuilt list drops the star; the poll waits up to 5 s for the rebuild.
     */
    public static void options(MIDlet m) throws Exception {
        home(m);
        assertTrue(GameMidlet.soundsOn);
        choose(m, MAIN, "Options");
        choose(m, "Options", "Sounds *");
        // the rebuilt list is shown by the event thread
        for (int i = 0; i < 500 && "Sounds *".equals(list(m, "Options").getString(0)); i++)
            Thread.sleep(10);
        assertEquals("Sounds", list(m, "Options").getString(0));
        assertFalse(GameMidlet.soundsOn);
        choose(m, "Options", "Sounds");
        assertTrue(GameMidlet.soundsOn);
    }

    /**
     * Only level 3 has a score, so the form holds a single item with its level and score text.
     */
    public static void hiScores(MIDlet m) throws Exception {
        home(m);
        ((AvrilMidlet) m).levelScores[2].score = 1234;
        choose(m, MAIN, "Hi Scores");
        Form f = form(m, "Hi Scores");
        assertEquals("levels without a score are left off", 1, f.size());
        assertEquals("Level 3  1234\n", ((StringItem) f.get(0)).getText());
        ((AvrilMidlet) m).levelScores[2].score = 0;
    }

    /**
     * Each help page must return with Back to the Help list before the next page is chosen.
     */
    public static void help(MIDlet m) throws Exception {
        home(m);
        choose(m, MAIN, "Help");
        String[] pages = {"Gameplay", "Controls", "Credits"};
        for (int i = 0; i < pages.length; i++) {
            choose(m, "Help", pages[i]);
            Host.command(m, "Back");
            list(m, "Help");
        }
    }

    /**
     * At speed 4 the first flip scores 4 x 10 = 40. The second, with the combo at 2, adds 4 x 10 x
     * 2 = 80, for 120.
     */
    public static void flipAndDoubleJump(MIDlet m) throws Exception {
        GameScreen g = stopped(m);
        Skater s = g.skater;
        s.reset();
        s.speed = 4;
        s.score = 0;
        s.resetCombo();
        for (int flip = 1; flip <= 2; flip++) {
            s.facingRight = true;
            s.beginFlip();
            for (int i = 0; i < 20 && s.airborne; i++)
                s.update();
            assertFalse("a flip turns the skater round", s.facingRight);
            assertEquals("speed x 10 x combo", flip == 1 ? 40 : 40 + 4 * 10 * 2, s.score);
        }
        // Second press: before 3 ticks or after 8 crashes, in between adds 4.
        int[] timers = {2, 3, 8, 9};
        // Timers 3 and 8 fall inside the window, so the second startJump leaves the state idle and
        // raises jumpPower from 8 to 12; timers 2 and 9 crash.
        for (int i = 0; i < timers.length; i++) {
            s.reset();
            s.startJump(8, true);
            s.jumpTimer = timers[i];
            s.startJump(8, true);
            boolean inTime = i == 1 || i == 2;
            assertEquals(inTime ? Skater.STATE_IDLE : Skater.STATE_CRASHED, s.state);
            if (inTime)
                assertEquals(12, s.jumpPower);
        }
        g.startGameLoop();
    }

    /**
     * changeLevel(1) loads level 2, whose combo multiplier is 20 where level 1's is 10. The tile
     * sheet's frame count must equal the loader's data byte at that offset.
     */
    public static void levelData(MIDlet m) throws Exception {
        GameScreen g = start(m, 0);
        assertEquals(10, i(g.skater, "comboMultiplier"));
        g.changeLevel(1);
        assertEquals("level 2's own scoring", 20, i(g.skater, "comboMultiplier"));
        byte[] data = (byte[]) get(get(g, "loader"), "data");
        SpriteSheet tiles = (SpriteSheet) get(g, "tileImages");
        assertEquals(data[74], tiles.frameCount);
        assertEquals(16, tiles.frameHeight);
    }

    /**
     * Quitting saves level 8's score of 777 and the sound setting, and restored reads them back on
     * the next start.
     */
    public static void quit(MIDlet m) throws Exception {
        home(m);
        // The file store outlives the run: drop what earlier runs saved.
        try {
            RecordStore.deleteRecordStore(GameMidlet.RECORD_STORE_NAME);
        } catch (RecordStoreNotFoundException e) {
        }
        ((AvrilMidlet) m).levelScores[7].score = 777;
        GameMidlet.soundsOn = true;
        choose(m, MAIN, "Quit");
    }

    /** The start read the record: each start loads the classes anew, sounds off until a read. */
    public static void restored(MIDlet m) throws Exception {
        // soundsOn and the 777 score coming back here show that the record written by quit was
        // read at start.
        AvrilMidlet a = (AvrilMidlet) m;
        assertTrue(GameMidlet.soundsOn);
        assertEquals(777, a.levelScores[7].score);
        // A short record keeps zero for the levels it lacks.
        a.readState(new DataInputStream(new ByteArrayInputStream(new byte[] {1, 0, 0, 0, 5})));
        assertTrue(GameMidlet.soundsOn);
        assertEquals(5, a.levelScores[0].score);
        assertEquals(0, a.levelScores[7].score);
    }

    /**
     * Places the skater on the ground at the centre of a column, at a speed, grinding if asked
     * (pressed in the air, then landed), and runs a tick.
     */
    static void stand(GameScreen g, int column, int speed, boolean grind) throws Exception {
        // toggleSpin starts a grind only while jumping, so setting jumping to grind picks whether
        // the spin is on; clearing it afterwards leaves the skater landed.
        g.skater.reset();
        g.skater.jumping = grind;
        g.skater.toggleSpin();
        g.skater.jumping = false;
        set(g, "fallen", Boolean.FALSE);
        set(g, "recovering", Boolean.FALSE);
        TileMap map = (TileMap) get(g, "tileMap");
        // With 16-pixel columns, column 20 gives world x 20 x 16 + 8 = 328, the column's centre,
        // and scrollTo sets groundY there.
        map.scrollTo(column * 16 + 8);
        g.skater.yOffset = map.groundY + 120;
        g.skater.speed = speed;
        // A full clock of 45000 keeps the tick from ending the level by time.
        g.resetTimer(true, 45000, true);
        tick(g);
    }

    /** Waits until the field holds the value: keys reach the game on the event thread. */
    static void until(Object o, String name, Object value) throws Exception {
        // Gives up after 500 x 10 ms = 5 s without failing; the caller's assertion reports a value
        // that never came.
        for (int i = 0; i < 500 && !value.equals(get(o, name)); i++)
            Thread.sleep(10);
    }

    static void tick(GameScreen g) {
        // run is called on the test thread, so it must only be used while stopped has halted the
        // game loop.
        g.run();
    }

    /** Starts the first level and stops its loop once the intro is over. */
    static GameScreen stopped(MIDlet m) throws Exception {
        GameScreen g = start(m, 0);
        waitPhase(40);
        // Stopped only after phase 40, so the intro is over and input is live.
        g.stopGameLoop();
        return g;
    }

    /** Starts the level from the main menu: New Game, Levels, its entry. */
    static GameScreen start(MIDlet m, int level) throws Exception {
        home(m);
        choose(m, MAIN, "New Game");
        choose(m, "New Game", "Levels");
        // Entries are numbered from 1, so level index 0 is "Level 1".
        choose(m, "Levels", "Level " + (level + 1));
        GameScreen g = game(m);
        assertEquals(level, i(g, "levelIndex"));
        return g;
    }

    static GameScreen game(MIDlet m) throws Exception {
        // Waits up to 8 s for a GameScreen to become the current screen.
        return (GameScreen) Host.waitFor(m, GameScreen.class, 8000);
    }

    static void waitPhase(int phase) throws Exception {
        // Polls the static phase for up to 800 x 10 ms = 8 s, then fails with the phase reached.
        for (int i = 0; i < 800 && GameScreen.phase < phase; i++)
            Thread.sleep(10);
        assertTrue("phase " + GameScreen.phase, GameScreen.phase >= phase);
    }

    /** Leaves a game, if one shows, and brings up the main menu without Continue. */
    static void home(MIDlet m) throws Exception {
        AvrilMidlet a = (AvrilMidlet) m;
        if (Display.getDisplay(m).getCurrent() instanceof GameScreen
                || Display.getDisplay(m).getCurrent() instanceof SplashScreen) {
            // Key 0 leaves a game or the splash for the main menu, which must show before hasSave
            // is cleared.
            Host.key(m, '0');
            list(m, MAIN);
        }
        a.hasSave = false;
        a.showMainMenu();
        // The pause menu (with Continue) may still show until the event thread shows this one.
        for (int i = 0; i < 500 && !"New Game".equals(list(m, MAIN).getString(0)); i++)
            Thread.sleep(10);
    }

    static List list(MIDlet m, String title) throws Exception {
        Displayable d = null;
        // Polls for up to 2000 x 10 ms = 20 s, sleeping after each miss. The error names the
        // screen last seen.
        for (int i = 0; i < 2000; i++, Thread.sleep(10))
            if ((d = Display.getDisplay(m).getCurrent()) instanceof List && title.equals(d.getTitle()))
                return (List) d;
        throw new AssertionError("no list " + title + " but " + d);
    }

    static Form form(MIDlet m, String title) throws Exception {
        Displayable d = Host.waitFor(m, Form.class, 8000);
        assertEquals(title, d.getTitle());
        return (Form) d;
    }

    /** Waits for the list, then selects the entry as the host's keypad does. */
    static void choose(MIDlet m, String title, String entry) throws Exception {
        // Waiting for the titled list first keeps Host.choose from selecting in the screen before
        // it.
        list(m, title);
        Host.choose(m, entry);
    }

    static Field field(Object o, String name) throws Exception {
        // A Class argument starts the search at that class, for static fields. Otherwise the
        // search walks from the object's class through its superclasses and rethrows once a class
        // with no superclass lacks the field.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
    }

    static Object get(Object o, String name) throws Exception {
        // For a static field Field.get ignores its argument, so a Class passed in here works.
        return field(o, name).get(o);
    }

    static int i(Object o, String name) throws Exception {
        // Throws ClassCastException if the field does not hold an int.
        return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        // A primitive field takes its boxed value, such as Boolean.FALSE, which Field.set unwraps.
        field(o, name).set(o, value);
    }
}
