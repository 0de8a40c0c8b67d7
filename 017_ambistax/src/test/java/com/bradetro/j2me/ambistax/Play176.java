/*
 * Holds the bodies of the Ambistax176Test jobs, one public static method per job, each taking the
 * running GameMidlet. Input is given as a player would give it, through Host.key and Host.choose;
 * because the game runs on its own thread, results are awaited with polling loops that sleep and
 * then assert. Private state of GameMidlet, Game, Column and PieceQueue is read and written by
 * reflection through get, i, set and call. Recorder objects replace MediaUtil's sounds, so the
 * order in which sounds play is captured in the shared played buffer.
 */
package com.bradetro.j2me.ambistax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/** Test bodies of Ambistax176Test, run in the MIDlet's class loader. */
public class Play176 {
    /**
     * Each sound index is appended as digits, so "0745" means sounds 0, 7, 4 and 5 in that order;
     * recordSounds clears it.
     */
    static final StringBuffer played = new StringBuffer();

    /** Notes the index of each sound the game plays. */
    static class Recorder extends Sound {
        final int index;

        Recorder(int index) {
            // The one-byte tone only satisfies the constructor; play is overridden and never calls
            // super.
            super(new byte[1], Sound.FORMAT_TONE);
            this.index = index;
        }

        public void play(int loops) {
            played.append(index);
        }
    }

    public static void difficulty(MIDlet m) throws Exception {
        List l = menu(m);
        assertEquals("Best " + i(m, "best"), l.getTitle());
        // After Continue, when a game is paused.
        String[] entries = {"Easy", "Medium", "Hard", "Quit"};
        // When a paused game exists, Continue comes first and shifts every other entry by one.
        int first = get(m, "canvas") == null ? 0 : 1;
        assertEquals(first + entries.length, l.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], l.getString(first + i));
        Game g = start(m, "Medium");
        assertEquals(1, i(g, "difficulty"));
        assertEquals(1200 + 5800, i(g, "timeLimit"));
        assertEquals("the best is the score to pass", i(m, "best"), i(g, "highScore"));
    }

    public static void moveRow(MIDlet m) throws Exception {
        Game g = start(m, "Easy");
        GameCanvas c = canvas(m);
        Column left = (Column) get(g, "leftColumn");
        // The canvas is stopped while the column is edited so that the game thread does not run in
        // between, then started again.
        c.stop();
        column(left, 0, 1, 2);
        c.start();
        // Key '2' and -1 raise the insert row (0 to 1), while '8' and -2 lower it.
        Host.key(m, '2');
        waitFor(g, "cursor", 1);
        assertEquals(1, i(left, "cursor"));
        waitFor(((int[]) get(left, "gaps")), 1, 2);
        Host.key(m, -2);
        waitFor(g, "cursor", 0);
        Host.key(m, -1);
        waitFor(g, "cursor", 1);
        Host.key(m, '8');
        waitFor(g, "cursor", 0);
    }

    public static void swap(MIDlet m) throws Exception {
        Game g = start(m, "Easy");
        PieceQueue q = (PieceQueue) get(g, "queue");
        Tile first = q.peek(0), second = q.peek(1);
        Host.key(m, '4');
        // Key events are handled on another thread, so this polls for up to 5 s until the first
        // slot changes.
        for (int i = 0; i < 500 && q.peek(0) == first; i++)
            Thread.sleep(10);
        assertSame(second, q.peek(0));
        assertSame(first, q.peek(1));
        Host.key(m, -4);
        for (int i = 0; i < 500 && q.peek(0) == second; i++)
            Thread.sleep(10);
        assertSame(first, q.peek(0));
    }

    public static void insert(MIDlet m) throws Exception {
        Game g = start(m, "Easy");
        PieceQueue q = (PieceQueue) get(g, "queue");
        Tile first = q.peek(0), second = q.peek(1);
        Column left = (Column) get(g, "leftColumn"), right = (Column) get(g, "rightColumn");
        Host.key(m, '5');
        // State 1 lasts while the pair moves in, and 0 returns once it is placed.
        waitFor(g, "state", 1);
        Host.key(m, '5');
        assertSame("5 again while the pair moves in changes nothing", first, get(left, "dropBlock"));
        waitFor(g, "state", 0);
        assertSame(first, ((Tile[]) get(left, "blocks"))[0]);
        assertSame(second, ((Tile[]) get(right, "blocks"))[0]);
        assertTrue("a new pair", q.peek(0) != first);
        GameCanvas c = canvas(m);
        c.stop();
        set(g, "timeLeft", new Integer(1));
        c.start();
        waitFor(g, "state", 1);
    }

    public static void clearRun(MIDlet m) throws Exception {
        Game g = start(m, "Easy");
        Column left = (Column) get(g, "leftColumn");
        runOnTop(m, g, 2, 1);
        Host.key(m, '5');
        waitFor(g, "state", 0);
        assertEquals("", types(left));
        assertEquals("the run's points", 5, i(left, "points"));
        assertEquals("5 for the run, 50 for the whole column", 55, g.getScore());
        // Only the order of the sound indices is checked, here 0 then 7.
        assertEquals("07", played.toString());
    }

    public static void levelUp(MIDlet m) throws Exception {
        Game g = start(m, "Easy");
        // The level-up setup: after 9 lines this clear makes the tenth, and a score of 90 against
        // a best of 100 is passed by the run's points.
        runOnTop(m, g, 3, 0);
        set(g, "lines", new Integer(9));
        set(g, "score", new Integer(90));
        set(g, "highScore", new Integer(100));
        // Zeroed so that the later check proves that a vibration was started during this job.
        DeviceControl.vibraUntil = 0;
        Host.key(m, '5');
        waitFor(g, "level", 2);
        waitFor(g, "state", 0); // the level is raised first, the new pair is ready last
        assertEquals(10, i(g, "lines"));
        assertEquals(204, i(g, "speed"));
        assertEquals("a shorter bar", 8212, i(g, "timeLimit"));
        assertEquals("high_score as 145 passes 100, then level_up", "0745", played.toString());
        assertTrue(DeviceControl.vibraUntil > 0);
    }

    public static void gameOver(MIDlet m) throws Exception {
        Game g = start(m, "Hard");
        GameCanvas c = canvas(m);
        c.stop();
        // Alternating types leave no run of three, so nothing clears to make room.
        column((Column) get(g, "leftColumn"), 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0);
        pair(g, 2, 3);
        // Fifty above the stored best, so the final title must report this score as the new best.
        int score = i(m, "best") + 50;
        set(g, "score", new Integer(score));
        recordSounds();
        c.start();
        Host.key(m, '5');
        waitFor(g, "state", 3);
        // Waits up to 5 s because the sound may be played after the state has changed.
        for (int i = 0; i < 500 && played.length() == 0; i++) // the sound follows the state
            Thread.sleep(10);
        assertEquals("6", played.toString());
        int offset = i(g, "splitOffset");
        // A splitOffset above zero that later reaches 0 shows the banner's halves closing.
        for (int i = 0; i < 500 && i(g, "splitOffset") > 0; i++)
            Thread.sleep(10);
        assertTrue("the halves close", offset > 0 && i(g, "splitOffset") == 0);
        List l = (List) Host.waitFor(m, List.class, 8000);
        assertEquals("the higher score is the best", "Score " + score + ", best " + score, l.getTitle());
        assertEquals("Easy", l.getString(0));
        assertNull(get(m, "canvas"));
    }

    public static void pause(MIDlet m) throws Exception {
        Game g = start(m, "Easy");
        Host.key(m, -7);
        List l = menu(m);
        assertEquals("Continue", l.getString(0));
        // Two readings of timeLeft taken 300 ms apart must be equal while the game is paused.
        Thread.sleep(100);
        int left = i(g, "timeLeft");
        Thread.sleep(300);
        assertEquals("stopped", left, i(g, "timeLeft"));
        Host.choose(m, "Continue");
        assertSame(g, canvas(m).game);
        for (int i = 0; i < 500 && i(g, "timeLeft") == left; i++)
            Thread.sleep(10);
        assertTrue("running again", i(g, "timeLeft") < left);
        // Calls the protected pauseApp, as the phone would, to show it also leads back to the list
        // with Continue.
        Method pauseApp = MIDlet.class.getDeclaredMethod("pauseApp");
        pauseApp.setAccessible(true);
        pauseApp.invoke(m);
        assertEquals("Continue", menu(m).getString(0));
    }

    public static void findRun(MIDlet m) throws Exception {
        Column c = new Column(new ScoreTracker(1));
        // From the bottom, types 0,1,1,1,2,2,2: findMatch clears the lowest run 111 for 10 points,
        // leaving "0222" with no bonus.
        column(c, 0, 1, 1, 1, 2, 2, 2);
        call(c, "findMatch");
        assertEquals("0222", types(c));
        assertEquals(10, i(c, "points"));
        assertEquals(0, i(c, "bonus"));
        // Four blocks of type 3 fill the run from the bottom, so the whole column clears and
        // scores the bonus of 100.
        column(c, 3, 3, 3, 3);
        call(c, "findMatch");
        assertEquals("", types(c));
        assertEquals(100, i(c, "bonus"));
    }

    public static void saveLoad(MIDlet m) throws Exception {
        Game g = new Game(2, 500);
        Column right = (Column) get(g, "rightColumn");
        column(right, 1, 1, 1, 0);
        g.moveCursorDown();
        byte[] saved = save(g);
        // The size of the saved data is fixed here, so any change to the save format fails this
        // check.
        assertEquals(344, saved.length);
        call(right, "findMatch");
        set(right, "state", new Integer(4));
        saved = save(g);
        assertEquals("a clearing column adds its run's type", 348, saved.length);
        Game loaded = new Game(0, 500);
        loaded.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(2, i(loaded, "difficulty"));
        assertEquals(1, i(loaded, "cursor"));
        // Saving the loaded game must give the same bytes, byte for byte.
        assertArrayEquals(saved, save(loaded));
    }

    public static void queueX(MIDlet m) throws Exception {
        Game g = new Game(0, 100);
        pair(g, 0, 2);
        Image image = Image.createImage(176, 208);
        // Rendered into an off-screen 176x208 image, with no display involved.
        g.render(image.getGraphics(), 176, 208);
        // At cursor 0 the queue is drawn at (30, 186); tile type 2 is blue.
        int[] px = new int[2];
        // Reads the two pixels at x 60 and 61 on row 187, on either side of the second tile's left
        // edge.
        image.getRGB(px, 0, 2, 60, 187, 2, 1);
        assertTrue("left of x 61", (px[0] & 0xFFFFFF) != 0x3355CC);
        assertEquals(0x3355CC, px[1] & 0xFFFFFF);
        g.launch();
        assertEquals("the right column's drop starts at 90 - 29", -29, i(get(g, "rightColumn"), "dropOffset"));
    }

    public static void quit(MIDlet m) throws Exception {
        Game g = start(m, "Hard");
        menu(m);
        // The file store outlives the run: drop what pause and earlier runs saved.
        RecordStore.deleteRecordStore("AMBISTAX");
        set(m, "best", new Integer(321));
        // These columns and the best of 321 are what restored expects after the restart.
        column((Column) get(g, "leftColumn"), 0, 1, 2);
        column((Column) get(g, "rightColumn"), 3);
        // Quit runs destroyApp(true), which saves the best and the board before notifyDestroyed.
        Host.choose(m, "Quit");
    }

    /** The start read the record: the best in the title, the board offered as Continue. */
    public static void restored(MIDlet m) throws Exception {
        assertEquals("Best 321", menu(m).getTitle());
        Game g = ((GameCanvas) get(m, "canvas")).game;
        assertEquals(2, i(g, "difficulty"));
        assertEquals(321, i(g, "highScore"));
        assertEquals("012", types((Column) get(g, "leftColumn")));
        assertEquals("3", types((Column) get(g, "rightColumn")));
        Host.choose(m, "Continue");
        assertSame(g, canvas(m).game);
    }

    /**
     * Two blocks of the type in the left column, none in the right, the pair (type, other), and
     * the insert row moved by key 2 onto the left stack's top, so 5 completes a whole-column run.
     */
    static void runOnTop(MIDlet m, Game g, int type, int other) throws Exception {
        GameCanvas c = canvas(m);
        c.stop();
        column((Column) get(g, "leftColumn"), type, type);
        column((Column) get(g, "rightColumn"));
        pair(g, type, other);
        recordSounds();
        c.start();
        // Two presses raise the insert row from 0 to 2, the top of the two-block stack.
        Host.key(m, '2');
        Host.key(m, '2');
        waitFor(g, "cursor", 2);
    }

    static Game start(MIDlet m, String difficulty) throws Exception {
        menu(m);
        Host.choose(m, difficulty);
        return canvas(m).game;
    }

    static GameCanvas canvas(MIDlet m) throws Exception {
        return (GameCanvas) Host.waitFor(m, GameCanvas.class, 8000);
    }

    /** Leaves a running game by the right soft key and waits for the list. */
    static List menu(MIDlet m) throws Exception {
        // The soft key is pressed only while the game is showing; otherwise the list is already
        // current.
        if (Display.getDisplay(m).getCurrent() instanceof GameCanvas)
            Host.key(m, -7);
        return (List) Host.waitFor(m, List.class, 8000);
    }

    static void recordSounds() throws Exception {
        // The entries of MediaUtil's static array are replaced in place, so the game plays
        // Recorders from then on.
        Sound[] sounds = (Sound[]) get(MediaUtil.class, "sounds");
        for (int i = 0; i < sounds.length; i++)
            sounds[i] = new Recorder(i);
        played.setLength(0);
    }

    static Tile tile(int type) throws Exception {
        Tile t = new Tile();
        // The tile is built through Tile.read, fed the type as four big-endian bytes; column uses
        // -1 for empty slots.
        t.read(new DataInputStream(new ByteArrayInputStream(new byte[] {(byte) (type >> 24), (byte) (type >> 16), (byte) (type >> 8), (byte) type})));
        return t;
    }

    /** Fills the column from the bottom with blocks of these types. */
    static void column(Column c, int... types) throws Exception {
        Tile[] blocks = (Tile[]) get(c, "blocks");
        for (int i = 0; i < blocks.length; i++)
            blocks[i] = tile(i < types.length ? types[i] : -1);
    }

    static String types(Column c) throws Exception {
        Tile[] blocks = (Tile[]) get(c, "blocks");
        String s = "";
        for (int i = 0; i < blocks.length; i++)
            if (!blocks[i].isEmpty())
                s += i(blocks[i], "type");
        return s;
    }

    static void pair(Game g, int first, int second) throws Exception {
        PieceQueue q = (PieceQueue) get(g, "queue");
        q.set(0, tile(first));
        q.set(1, tile(second));
    }

    static byte[] save(Game g) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        g.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static void waitFor(Object o, String field, int value) throws Exception {
        // Polls for up to 800 × 10 ms = 8 s, then asserts, so a value that is never reached fails
        // with the field's name.
        for (int i = 0; i < 800 && i(o, field) != value; i++)
            Thread.sleep(10);
        assertEquals(field, value, i(o, field));
    }

    static void waitFor(int[] values, int index, int value) throws Exception {
        for (int i = 0; i < 500 && values[index] != value; i++)
            Thread.sleep(10);
        assertEquals(value, values[index]);
    }

    static Object call(Object o, String method) throws Exception {
        Method call = o.getClass().getDeclaredMethod(method);
        call.setAccessible(true);
        return call.invoke(o);
    }

    static Field field(Object o, String name) throws Exception {
        // A Class argument selects static fields, as in get(MediaUtil.class, "sounds"); Field.get
        // ignores the instance for those.
        Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int i(Object o, String name) throws Exception {
        // Field.get boxes an int field as an Integer, so this suits int fields only.
        return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Field.set unboxes the Integer given by the callers into the int field.
        field(o, name).set(o, value);
    }
}
