/*
 * Each public method here is one test body: it takes the running MIDlet, drives it with Host key
 * presses or direct calls, edits private game state through reflection, and asserts on screens,
 * fields and recorded sounds. The helpers below wait for a screen by class or title, move a List's
 * selection and press select, and then wait for the display to settle before the next step. Game
 * state is only edited while paused, and resume refills the time bar before continuing. Sounds are
 * captured in the shared played buffer once recordSounds has replaced the game's sound objects.
 */
package com.bradetro.j2me.ambistax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.bradetro.j2me.test.Host;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/** Test bodies of AmbistaxTest, run in the MIDlet's class loader. */
public class Play {
    /**
     * Title of the main list; list and choose match screens against it exactly, with equals.
     */
    static final String MAIN = "Ambi Stacks";
    /**
     * Static and shared by every body; recordSounds clears it, so only sounds played after that
     * call show up.
     */
    static final StringBuffer played = new StringBuffer();

    /** Notes the index of each sound the game plays. */
    static class Recorder extends Sound {
        final int index;

        Recorder(int index) {
            // A one-byte tone buffer is enough to satisfy the Sound constructor, because play
            // below does not call the superclass.
            super(new byte[1], Sound.FORMAT_TONE);
            this.index = index;
        }

        public void play(int loops) {
            // Indexes are appended as digits with no separator, so "07" means sound 0 followed by
            // sound 7.
            played.append(index);
        }
    }

    public static void splash(MIDlet m) throws Exception {
        Displayable splash = Display.getDisplay(m).getCurrent();
        assertTrue(splash instanceof SplashScreen);
        // Polls for up to 5 s (500 × 10 ms) until the splash's timer field is set, so the key
        // presses below land while the splash is running.
        for (int i = 0; i < 500 && get(splash, "timer") == null; i++)
            Thread.sleep(10);
        Object task = get(splash, "timer");
        Host.key(m, '5');
        Host.key(m, -7);
        // Neither '5' nor the right soft key (-7) may leave the splash early.
        assertSame(splash, Display.getDisplay(m).getCurrent());
        List main = list(m, MAIN, 8000);
        // The main list has one more item, Continue, when the MIDlet already holds a game.
        assertEquals(get(m, "game") == null ? 5 : 6, main.size());
        assertEquals("Quit", main.getString(main.size() - 1));
        // The object first held in the splash's timer field clears its own timer field once the
        // splash hands over to the main list.
        assertNull("the splash's timer thread is ended", get(task, "timer"));
    }

    public static void newGame(MIDlet m) throws Exception {
        home(m);
        set(m, "level", new Integer(2));
        choose(m, MAIN, "New Game");
        assertEquals("Difficulty (H)", list(m, "New Game", 2000).getString(1));
        choose(m, "New Game", "Start");
        GameBoard g = game(m);
        assertEquals(2, i(g, "difficulty"));
        assertEquals(4000, i(g, "levelTime"));
        assertEquals(0, g.getScore());
    }

    public static void difficulty(MIDlet m) throws Exception {
        home(m);
        choose(m, MAIN, "New Game");
        choose(m, "New Game", "Difficulty");
        choose(m, "Difficulty", "Medium");
        assertEquals(1, i(game(m), "difficulty"));
        // Pausing goes back to the main list; reopening New Game must now show the Medium level
        // chosen above.
        pause(m);
        choose(m, MAIN, "New Game");
        assertEquals("Difficulty (M)", list(m, "New Game", 2000).getString(1));
        soft(m, Command.BACK);
        list(m, MAIN, 2000);
    }

    public static void pauseAndContinue(MIDlet m) throws Exception {
        GameBoard g = newEasyGame(m);
        Displayable screen = Display.getDisplay(m).getCurrent();
        pause(m);
        assertEquals("Continue", list(m, MAIN, 2000).getString(0));
        // The game screen's ticker is null while paused and is set again on Continue.
        assertNull(get(screen, "ticker"));
        choose(m, MAIN, "Continue");
        assertSame(screen, Host.waitFor(m, GameScreen.class, 2000));
        // Continue resumes the same GameBoard; it does not build a new one.
        assertSame(g, get(m, "game"));
        assertNotNull(get(screen, "ticker"));
    }

    public static void focusLoss(MIDlet m) throws Exception {
        newEasyGame(m);
        Displayable screen = Display.getDisplay(m).getCurrent();
        // The host hides the game's screen, as an incoming call does.
        call(screen, GameScreen.class, "hideNotify");
        assertEquals("Continue", list(m, MAIN, 2000).getString(0));
        assertNull(get(screen, "ticker"));
        // A later startApp from the host keeps the main list with Continue on top instead of
        // jumping back into the game.
        host(m, "startApp");
        assertEquals("Continue", list(m, MAIN, 2000).getString(0));
    }

    public static void options(MIDlet m) throws Exception {
        set(KujuMidlet.class, "soundsOn", Boolean.TRUE);
        set(KujuMidlet.class, "shakesOn", Boolean.TRUE);
        // Both flags start on, so the first pair of toggles below turns them off.
        recordSounds();
        home(m);
        choose(m, MAIN, "Options");
        choose(m, "Options", "Sounds");
        choose(m, "Options", "Shakes");
        List options = list(m, "Options", 2000);
        // Labels without the " *" mark mean the option is off.
        assertEquals("Sounds", options.getString(0));
        assertEquals("Shakes", options.getString(1));
        // vibraUntil is reset to 0 so that any later vibrate shows up as a positive value.
        DeviceControl.vibraUntil = 0;
        KujuMidlet.playSound(5);
        KujuMidlet.vibrate(25, 100L);
        assertEquals("", played.toString());
        assertEquals(0, DeviceControl.vibraUntil);
        choose(m, "Options", "Sounds");
        choose(m, "Options", "Shakes");
        assertEquals("Shakes *", list(m, "Options", 2000).getString(1));
        KujuMidlet.playSound(5);
        KujuMidlet.vibrate(25, 100L);
        assertEquals("5", played.toString());
        assertTrue(DeviceControl.vibraUntil > 0);
        soft(m, Command.BACK);
        list(m, MAIN, 2000);
    }

    public static void hiScores(MIDlet m) throws Exception {
        set(m, "hiScores", new int[] {500, 250, 100});
        home(m);
        choose(m, MAIN, "Hi Scores");
        Form table = form(m, "Hi Scores");
        // Each of the three StringItems holds one "rank. score" line ending in a newline.
        assertEquals("1. 500\n2. 250\n3. 100\n", text(table, 0) + text(table, 1) + text(table, 2));
        soft(m, Command.OK);
        list(m, MAIN, 2000);
    }

    public static void addHighScore(MIDlet m) throws Exception {
        KujuMidlet k = (KujuMidlet) m;
        set(m, "hiScores", new int[] {500, 250, 100});
        home(m);
        // 300 fits between 500 and 250 and pushes 100 out; the first form announces the new score,
        // and OK leads to the table with it at rank 2.
        k.addHighScore(300);
        assertArrayEquals(new int[] {500, 300, 250}, (int[]) get(m, "hiScores"));
        assertEquals("New High Score!", text(form(m, "Hi Scores"), 0));
        soft(m, Command.OK);
        assertEquals("2. 300\n", text(form(m, "Hi Scores"), 1));
        soft(m, Command.OK);
        list(m, MAIN, 2000);
        set(m, "hiScores", new int[] {500, 250, 100});
        // A score equal to the lowest entry is not added: the table stays unchanged, no form
        // appears, and the main list stays current.
        k.addHighScore(100);
        assertArrayEquals(new int[] {500, 250, 100}, (int[]) get(m, "hiScores"));
        list(m, MAIN, 2000);
    }

    public static void help(MIDlet m) throws Exception {
        home(m);
        choose(m, MAIN, "Help");
        choose(m, "Help", "Gameplay");
        assertTrue(text(form(m, "Gameplay"), 0).startsWith("Create groups of 3 blocks"));
        soft(m, Command.BACK);
        choose(m, "Help", "Controls");
        assertEquals("Up: 2\nDown: 8\nRotate: 4 or 6\nInsert: 5", text(form(m, "Controls"), 0));
        soft(m, Command.BACK);
        choose(m, "Help", "Credits");
        form(m, "Credits");
        soft(m, Command.BACK);
        list(m, "Help", 2000);
        soft(m, Command.BACK);
        list(m, MAIN, 2000);
    }

    /** Medium game with score 123, Shakes off, then onto Quit, which the test presses. */
    public static void quit(MIDlet m) throws Exception {
        set(KujuMidlet.class, "soundsOn", Boolean.TRUE);
        set(KujuMidlet.class, "shakesOn", Boolean.TRUE);
        home(m);
        choose(m, MAIN, "New Game");
        choose(m, "New Game", "Difficulty");
        choose(m, "Difficulty", "Medium");
        set(game(m), "score", new Integer(123));
        pause(m);
        // The file store outlives the run: drop what earlier runs saved (a first run has none).
        try {
            RecordStore.deleteRecordStore("AMBISTAX");
        } catch (RecordStoreNotFoundException e) {
        }
        choose(m, MAIN, "Options");
        // Shakes goes from on to off here, which is what restored checks after the restart.
        choose(m, "Options", "Shakes");
        soft(m, Command.BACK);
        List main = list(m, MAIN, 2000);
        // Presses Down (-2) at most 12 times until the last item, Quit, is selected.
        for (int n = 0; n < 12 && main.getSelectedIndex() != main.size() - 1; n++)
            move(m, main, -2);
        assertEquals("Quit", main.getString(main.getSelectedIndex())); // the test presses select
    }

    /** The start read the records that quit wrote (it sets Shakes on before the read). */
    public static void restored(MIDlet m) throws Exception {
        // The start sets shakesOn to TRUE before reading, so FALSE proves that the saved settings
        // were read.
        assertEquals(Boolean.FALSE, get(KujuMidlet.class, "shakesOn"));
        assertEquals(1, i(m, "level"));
        assertEquals("Continue", list(m, MAIN, 8000).getString(0));
        choose(m, MAIN, "Continue");
        GameBoard g = game(m);
        assertEquals(123, g.getScore());
        assertEquals(1, i(g, "difficulty"));
        set(KujuMidlet.class, "shakesOn", Boolean.TRUE);
    }

    public static void moveRow(MIDlet m) throws Exception {
        GameBoard g = newEasyGame(m);
        // A key is applied on the next tick; two in one tick would count once.
        Host.key(m, '2');
        // '2' moves the insert row up, from 0 to 1, on the right reel, and frameIndex follows.
        waitFor(get(g, "rightReel"), "cursor", 1);
        assertEquals(1, i(g, "frameIndex"));
        Host.key(m, '8');
        waitFor(g, "frameIndex", 0);
        Host.key(m, '8');
        // Down from row 0 wraps around to row 11.
        waitFor(g, "frameIndex", 11);
        Host.key(m, -1); // Up
        waitFor(g, "frameIndex", 0);
        Host.key(m, -2); // Down
        // Up wraps 11 back to 0, and Down then returns the left reel's cursor to 11.
        waitFor(get(g, "leftReel"), "cursor", 11);
    }

    public static void swap(MIDlet m) throws Exception {
        GameBoard g = newEasyGame(m);
        // The pile's live array: the swap reorders it in place, so polling pair[0] sees the
        // change.
        Tile[] pair = (Tile[]) get(get(g, "pile"), "tiles");
        Tile first = pair[0], second = pair[1];
        Host.key(m, '4');
        for (int i = 0; i < 500 && pair[0] == first; i++)
            Thread.sleep(10);
        assertSame(second, pair[0]);
        assertSame(first, pair[1]);
        Host.key(m, -4); // Right
        for (int i = 0; i < 500 && pair[0] == second; i++)
            Thread.sleep(10);
        // The right key swaps the pair back to its first order.
        assertSame(first, pair[0]);
    }

    public static void insert(MIDlet m) throws Exception {
        GameBoard g = newEasyGame(m);
        // Paused so the game tick cannot run while the pair and the next blocks are replaced.
        pause(m);
        pair(g, 0, 1);
        Tile[] next = (Tile[]) get(g, "blocks");
        next[0] = tile(2);
        next[1] = tile(3);
        resume(m);
        GameScreen screen = (GameScreen) Display.getDisplay(m).getCurrent();
        // keyPressed is called straight on the screen; state 1 is the insert in progress and 0 is
        // idle again.
        screen.keyPressed('5');
        waitFor(g, "state", 1);
        waitFor(g, "state", 0);
        assertEquals("0", types(get(g, "leftReel")));
        assertEquals("1", types(get(g, "rightReel")));
        // A 5 in the wait before the next pair is ignored: the wait is held while it is pressed.
        pause(m);
        set(g, "state", new Integer(2));
        set(g, "waitTicks", new Integer(Integer.MAX_VALUE));
        resume(m);
        screen.keyPressed('5');
        // keys[3] is the screen's held-5 flag; this waits until the press is released before
        // checking that the wait state ignored it.
        for (int i = 0; i < 500 && ((boolean[]) get(screen, "keys"))[3]; i++)
            Thread.sleep(10);
        assertEquals(2, i(g, "state"));
        assertEquals("0", types(get(g, "leftReel")));
        set(g, "waitTicks", new Integer(0));
        waitFor(g, "state", 0);
        set(g, "timeLeft", new Integer(0));
        // With timeLeft at 0, the time bar forces the next pair (2, 3) in without a key.
        for (int i = 0; i < 500 && types(get(g, "rightReel")).length() < 2; i++)
            Thread.sleep(10);
        waitFor(g, "state", 0);
        // New tiles go in at the bottom and push older ones up: the left "0" becomes "20" and the
        // right "1" becomes "31".
        assertEquals("20", types(get(g, "leftReel")));
        assertEquals("31", types(get(g, "rightReel")));
    }

    public static void clearRun(MIDlet m) throws Exception {
        GameBoard g = newEasyGame(m);
        pause(m);
        ActionBar left = (ActionBar) get(g, "leftReel");
        // Left holds 2,2 and the pair puts a third 2 on it, making a run; the right column gets
        // the 3.
        column(left, 2, 2);
        column((ActionBar) get(g, "rightReel"), 0, 1);
        pair(g, 2, 3);
        recordSounds();
        resume(m);
        Host.key(m, '5');
        waitFor(left, "state", 4); // GROUP
        // On easy a group of three scores 5, and clearing the whole column adds a bonus of 50, for
        // a total score of 55.
        assertEquals(5, i(left, "points"));
        waitFor(left, "state", 5); // GROUP_BONUS
        assertEquals(50, i(left, "bonus"));
        waitFor(g, "state", 0);
        assertEquals(55, g.getScore());
        assertEquals(1, i(g, "distance"));
        assertEquals("", types(left));
        assertEquals("301", types(get(g, "rightReel")));
        // One sound for the insert and one for the clear, in that order.
        assertEquals("07", played.toString());
    }

    public static void levelUp(MIDlet m) throws Exception {
        GameBoard g = newEasyGame(m);
        pause(m);
        set(KujuMidlet.class, "shakesOn", Boolean.TRUE);
        set(g, "distance", new Integer(9));
        set(g, "score", new Integer(99));
        set(g, "targetScore", new Integer(100));
        column((ActionBar) get(g, "leftReel"), 0, 1, 1);
        column((ActionBar) get(g, "rightReel"), 2);
        pair(g, 1, 3);
        recordSounds();
        DeviceControl.vibraUntil = 0;
        resume(m);
        // '2' moves the insert row up one before '5' inserts the pair.
        Host.key(m, '2');
        Host.key(m, '5');
        // the level is raised first, the shake comes last
        for (int i = 0; i < 500 && (i(g, "level") == 1 || DeviceControl.vibraUntil == 0); i++)
            Thread.sleep(10);
        assertEquals(2, i(g, "level"));
        assertEquals(104, g.getScore());
        // Level 2 on easy gives a levelTime of 8212 and a scorer multiplier of 2.
        assertEquals(8212, i(g, "levelTime"));
        assertEquals(2, i(get(g, "scorer"), "multiplier"));
        assertEquals("045", played.toString());
        assertTrue(DeviceControl.vibraUntil > 0);
    }

    public static void gameOver(MIDlet m) throws Exception {
        set(m, "hiScores", new int[] {500, 250, 100});
        GameBoard g = newEasyGame(m);
        pause(m);
        // Eleven tiles fill the left column, so inserting the pair leaves no room and the game
        // ends (state 3).
        column((ActionBar) get(g, "leftReel"), 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0);
        pair(g, 2, 3);
        set(g, "score", new Integer(300));
        recordSounds();
        resume(m);
        Host.key(m, '5');
        waitFor(g, "state", 3);
        assertNotNull(get(g, "gameOverImage"));
        for (int i = 0; i < 500 && played.length() == 0; i++) // the sound follows the state
            Thread.sleep(10);
        assertEquals("6", played.toString());
        assertEquals("New High Score!", text(form(m, "Hi Scores"), 0));
        // The final score of 300 enters the table just as addHighScore does.
        assertArrayEquals(new int[] {500, 300, 250}, (int[]) get(m, "hiScores"));
        soft(m, Command.OK);
        assertEquals("2. 300\n", text(form(m, "Hi Scores"), 1));
        soft(m, Command.OK);
        assertEquals("New Game", list(m, MAIN, 2000).getString(0));
    }

    public static void findRun(MIDlet m) throws Exception {
        ScoreTracker points = new ScoreTracker(0);
        ActionBar bar = new ActionBar(points);
        column(bar, 1, 1, 1, 2, 2, 2);
        set(bar, "state", new Integer(3)); // CANCEL: the gaps drain, then findRun
        bar.update(10);
        assertEquals(4, i(bar, "state"));
        assertEquals("the lowest run is cleared first", "222", types(bar));
        assertEquals(5, i(bar, "points"));
        assertEquals(0, i(bar, "bonus"));
        for (int i = 0; i < 20 && !bar.isDone(); i++)
            bar.update(1000);
        assertEquals("", types(bar));
        assertEquals("5 for the first group, 10 for the second, 50 for the whole column", 65,
                points.getScore());
    }

    public static void saveLoad(MIDlet m) throws Exception {
        GameBoard g = newEasyGame(m);
        pause(m);
        column((ActionBar) get(g, "leftReel"), 0, 1, 2);
        set(g, "score", new Integer(42));
        byte[] saved = save(g);
        // The saved board takes 344 bytes; loading it into a fresh board and saving again must
        // give the same bytes.
        assertEquals(344, saved.length);
        GameBoard loaded = new GameBoard(0, 100);
        loaded.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertArrayEquals(saved, save(loaded));
        assertEquals(42, loaded.getScore());
        assertEquals("012", types(get(loaded, "leftReel")));
    }

    // *** Helpers ***

    static void home(MIDlet m) throws Exception {
        // The current screen is kept so changed can wait until resetToMenu has replaced it.
        Displayable before = Display.getDisplay(m).getCurrent();
        ((KujuMidlet) m).resetToMenu();
        changed(m, before);
        list(m, MAIN, 2000);
    }

    static GameBoard newEasyGame(MIDlet m) throws Exception {
        set(m, "level", new Integer(0));
        home(m);
        choose(m, MAIN, "New Game");
        choose(m, "New Game", "Start");
        return game(m);
    }

    static GameBoard game(MIDlet m) throws Exception {
        // Waits up to 2 s for a GameScreen, then reads the MIDlet's game field.
        Host.waitFor(m, GameScreen.class, 2000);
        return (GameBoard) get(m, "game");
    }

    static void pause(MIDlet m) throws Exception {
        Displayable screen = Display.getDisplay(m).getCurrent();
        // -7 is the right soft key, which pauses the game and shows the main list.
        Host.key(m, -7);
        changed(m, screen);
        list(m, MAIN, 2000);
    }

    static void resume(MIDlet m) throws Exception {
        GameBoard g = (GameBoard) get(m, "game");
        set(g, "timeLeft", new Integer(i(g, "levelTime")));
        choose(m, MAIN, "Continue");
        game(m);
    }

    static void waitFor(Object o, String field, int value) throws Exception {
        // Polls for up to 5 s, then asserts, so a timeout reports the last value read.
        for (int i = 0; i < 500 && i(o, field) != value; i++)
            Thread.sleep(10);
        assertEquals(value, i(o, field));
    }

    /**
     * Waits until another screen than before is shown and stays for 100 ms (leaving a game shows
     * the main list twice: once from the pause, once from hideNotify).
     */
    static void changed(MIDlet m, Displayable before) throws Exception {
        for (int i = 0; i < 500 && Display.getDisplay(m).getCurrent() == before; i++)
            Thread.sleep(10);
        Displayable d = null;
        // Reads the current screen every 100 ms until two reads in a row match, at most 20 times,
        // about 2 s.
        for (int i = 0; i < 20 && d != Display.getDisplay(m).getCurrent(); i++, Thread.sleep(100))
            d = Display.getDisplay(m).getCurrent();
        assertSame("the screen settles", d, Display.getDisplay(m).getCurrent());
    }

    static List list(MIDlet m, String title, long millis) throws Exception {
        // The wait is at least 10 s, so a millis value below 10000 has no effect.
        long end = System.currentTimeMillis() + Math.max(millis, 10000); // a loaded host is late
        Displayable d;
        while (!((d = Display.getDisplay(m).getCurrent()) instanceof List && title.equals(d.getTitle()))
                && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(title, d.getTitle());
        return (List) d;
    }

    static Form form(MIDlet m, String title) throws Exception {
        // Waits up to 8 s for any Form, then checks that its title matches.
        Displayable d = Host.waitFor(m, Form.class, 8000);
        assertEquals(title, d.getTitle());
        return (Form) d;
    }

    static String text(Form f, int item) {
        // The item must be a StringItem; any other kind of item fails the cast.
        return ((StringItem) f.get(item)).getText();
    }

    /** Moves the selection to the first item that starts with the text and presses select. */
    static void choose(MIDlet m, String title, String item) throws Exception {
        List l = list(m, title, 2000);
        int i = 0;
        // Has no bound: an item that is not in the list ends with getString throwing.
        while (!l.getString(i).startsWith(item))
            i++;
        for (int n = 0; n < 12 && l.getSelectedIndex() != i; n++)
            move(m, l, l.getSelectedIndex() < i ? -2 : -1);
        assertTrue(l.getString(l.getSelectedIndex()).startsWith(item));
        // -5 is select; changed then waits until the list is gone.
        Host.key(m, -5);
        changed(m, l);
    }

    /** Presses the key and waits until the event thread has moved the selection (or 5 s). */
    static void move(MIDlet m, List l, int key) throws Exception {
        int at = l.getSelectedIndex();
        Host.key(m, key);
        // If the key does not move the selection, this simply waits out the 5 s.
        for (int i = 0; i < 500 && l.getSelectedIndex() == at; i++)
            Thread.sleep(10);
    }

    /** Hands the screen's command of this type to its listener, as the host's soft key does. */
    static void soft(MIDlet m, int type) throws Exception {
        Displayable d = Display.getDisplay(m).getCurrent();
        // Commands and the listener are read through Displayable's declared methods, and the
        // listener is called on this thread.
        Vector v = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getCommandType() == type) {
                ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
                changed(m, d);
                return;
            }
        }
        // Reached only when no command on the current screen has the given type.
        throw new AssertionError("no command of type " + type + " on " + d.getTitle());
    }

    /** Calls the MIDlet's pauseApp or startApp, as the host does. */
    static void host(MIDlet m, String method) throws Exception {
        call(m, KujuMidlet.class, method);
    }

    static Object call(Object o, Class c, String method) throws Exception {
        // Looks the method up on the given class, not on o's class, so a declared no-argument
        // method of a superclass can be called.
        Method call = c.getDeclaredMethod(method);
        call.setAccessible(true);
        return call.invoke(o);
    }

    static void recordSounds() throws Exception {
        // Replaces each element of MediaUtil's static array in place, so the game's later
        // playSound calls reach a Recorder.
        Sound[] sounds = (Sound[]) get(MediaUtil.class, "sounds");
        for (int i = 0; i < sounds.length; i++)
            sounds[i] = new Recorder(i);
        played.setLength(0);
    }

    static Tile tile(int type) throws Exception {
        Tile t = new Tile();
        // Writes the type as four big-endian bytes, the layout that DataInputStream.readInt reads;
        // -1 gives four 0xFF bytes.
        t.read(new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) (type >> 24), (byte) (type >> 16), (byte) (type >> 8), (byte) type})));
        return t;
    }

    /** Fills the column from the bottom with tiles of these types. */
    static void column(ActionBar bar, int... types) throws Exception {
        Tile[] cards = (Tile[]) get(bar, "cards");
        for (int i = 0; i < cards.length; i++)
            cards[i] = tile(i < types.length ? types[i] : -1);
    }

    static String types(Object bar) throws Exception {
        Tile[] cards = (Tile[]) get(bar, "cards");
        String s = "";
        for (int i = 0; i < cards.length; i++)
            if (!cards[i].isEmpty())
                s += i(cards[i], "type");
        return s;
    }

    static void pair(GameBoard g, int first, int second) throws Exception {
        TileStack pile = (TileStack) get(g, "pile");
        // Slots 0 and 1 of the pile form the pair the next insert uses.
        pile.setTile(0, tile(first));
        pile.setTile(1, tile(second));
    }

    static byte[] save(GameBoard g) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes into memory, so the bytes can be compared or loaded again.
        g.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static Field field(Object o, String name) throws Exception {
        // A Class argument selects a static field of that class; otherwise only fields declared by
        // the object's exact class are found, not inherited ones.
        Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        // For a static field, the object argument is ignored by Field.get.
        return field(o, name).get(o);
    }

    static int i(Object o, String name) throws Exception {
        // The field must be an int, which reflection returns as an Integer.
        return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Reflection unboxes an Integer or Boolean into a field of the primitive type.
        field(o, name).set(o, value);
    }
}
