/*
 * Drives the pinball MIDlet through key presses and reflective field reads, from inside the
 * MIDlet's class loader. Each public static method is one scenario that RogerTest picks by name.
 * Most waits follow one pattern: poll a condition every 25 ms, at most 400 times (about ten
 * seconds), then assert, because timers and the event thread change the game's state on their own
 * schedule. menu waits for a settled menu, start selects New Game from it, and launch and paused
 * build on start. key and get reach members through reflection. Several scenarios read and write
 * static state such as GameSettings and RogerCanvas.paused.
 */
package com.bradetro.j2me.roger;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;
import com.nokia.mid.sound.Sound;

/** Test bodies of RogerTest, run in the MIDlet's class loader. */
public class RogerBody {

    /**
     * Checks that the jingle is still playing once the menu has settled, that any key stops it and
     * frees nokiaLogo, and then renders single fade frames of a second menu through pixel.
     */
    public static void intro(MIDlet m) throws Exception {
        RogerMenu menu = menu(m);
        assertEquals(Sound.SOUND_PLAYING, RogerMidlet.startSound.getState());
        Host.key(m, '1');
        // The loop only bounds the wait, to about 10 s; the assertion after it decides the result.
        for (int i = 0; i < 400 && RogerMidlet.startSound.getState() == Sound.SOUND_PLAYING; i++)
            Thread.sleep(25);
        assertEquals("a key stops the jingle", Sound.SOUND_STOPPED, RogerMidlet.startSound.getState());
        assertNull("the intro released its logo", menu.nokiaLogo);
        // The frames of the intro, painted by a menu built as the first one is.
        RogerMenu intro = new RogerMenu((RogerMidlet) m, 0, "Main Menu", RogerMidlet.mainMenuItems, true, 1);
        // pixel masks off alpha, so the expected values are plain 0xRRGGBB; the frame argument
        // picks which stage of drawFade is drawn.
        assertEquals(0x2828C8, pixel(intro, 60, 64, 60));                  // logo on black
        assertEquals(0x000000, pixel(intro, 60, 2, 2));
        assertEquals(0x961414, pixel(intro, 20, 64, 64));                  // splash on white
        assertEquals(0xFFFFFF, pixel(intro, 20, 2, 2));
        assertEquals(0xFFFFFF, pixel(intro, 1, 2, 2));                     // letters on the menu
    }

    /**
     * Six items with Continue at 0 locked: Up (-1) from New Game at 1 skips 0 and wraps to 5, and
     * Down (-2) from 5 wraps past 0 back to 1.
     */
    public static void newGame(MIDlet m) throws Exception {
        RogerMenu menu = menu(m);
        assertEquals("Continue is locked", 1, menu.selectedIndex);
        Host.key(m, -1);
        for (int i = 0; i < 400 && menu.selectedIndex != 5; i++)
            Thread.sleep(25);
        assertEquals("Up from New Game skips Continue", 5, menu.selectedIndex);
        Host.key(m, -2);
        for (int i = 0; i < 400 && menu.selectedIndex != 1; i++)
            Thread.sleep(25);
        assertEquals(1, menu.selectedIndex);
        Table t = start(m);
        // 64 * 130 = 8320 cells, the 64 being the grid width the later message names.
        assertEquals(64 * 130, t.tiles.length);
        launch(m, t);
        // Waits while the ball's x stays at 112 or more after the plunger lets it go.
        for (int i = 0; i < 400 && t.ball.getX() >= 112; i++)
            Thread.sleep(25);
        assertTrue("the top corner of the 64-wide grid turned the ball into the table", t.ball.getX() < 112);
    }

    /**
     * Pauses a running game with -7, then calls startApp directly as a host resume would, and
     * checks that the same gameView survives. Afterwards the game ignores keys other than 2 until
     * 2 unlocks input.
     */
    public static void pauseAndContinue(MIDlet m) throws Exception {
        menu(m);
        Table t = start(m);
        launch(m, t);
        Host.key(m, -7);
        RogerMenu menu = menu(m);
        assertTrue(RogerCanvas.paused);
        RogerCanvas view = ((RogerMidlet) m).gameView;
        ((RogerMidlet) m).startApp(); // the phone resuming the MIDlet
        assertSame("a resume keeps the paused game", view, ((RogerMidlet) m).gameView);
        assertEquals("Continue is open", 0, menu.selectedIndex);
        Host.key(m, -5);
        RogerCanvas c = (RogerCanvas) Host.waitFor(m, RogerCanvas.class, 5000);
        assertFalse(RogerCanvas.paused);
        Host.key(m, '4');
        Host.key(m, '9');
        // In flippers the flipper rests at stage 3, so a sum of 3 means key 4 did not move it.
        assertEquals("Hit 2: other keys are ignored", 3, t.leftFlipper.stage + t.leftFlipper.direction);
        assertEquals(0, t.timeRemaining);
        Host.key(m, '2');
        for (int i = 0; i < 400 && (Boolean) get(c, "inputLocked"); i++)
            Thread.sleep(25);
        assertFalse((Boolean) get(c, "inputLocked"));
        Host.key(m, '9');
        for (int i = 0; i < 400 && t.timeRemaining == 0; i++)
            Thread.sleep(25);
        // The 200 delta accepts anything from 9800 to 10200, covering the ticks that pass between
        // the key and the read.
        assertEquals(10000, t.timeRemaining, 200);
    }

    /**
     * key sends keyPressed and keyReleased separately, so each flipper stays held until its
     * release. Key 4 drives the left flipper to stage 1 and back to 3, 6 drives the right, and 5
     * drives both.
     */
    public static void flippers(MIDlet m) throws Exception {
        menu(m);
        Table t = start(m);
        key(m, "keyPressed", '4');
        waitStage(t.leftFlipper, 1);
        // the ticker sets the image just after the stage
        for (int i = 0; i < 400 && t.leftFlipper.currentImage != t.leftFlipper.nearImage; i++)
            Thread.sleep(25);
        assertSame(t.leftFlipper.nearImage, t.leftFlipper.currentImage);
        assertEquals(3, t.rightFlipper.stage);
        key(m, "keyReleased", '4');
        waitStage(t.leftFlipper, 3);
        key(m, "keyPressed", '6');
        waitStage(t.rightFlipper, 1);
        assertEquals(3, t.leftFlipper.stage);
        key(m, "keyReleased", '6');
        key(m, "keyPressed", '5');
        waitStage(t.leftFlipper, 1);
        waitStage(t.rightFlipper, 1);
        key(m, "keyReleased", '5');
        waitStage(t.leftFlipper, 3);
        waitStage(t.rightFlipper, 3);
    }

    /**
     * Three nudges in a row: 7 starts a timer near 10000, and 9 pushes it past 15000 without
     * ending the game. 8 then tilts the table, setting gameOver and a ball gravity of 22000, after
     * which key 4 leaves the left flipper at rest.
     */
    public static void nudge(MIDlet m) throws Exception {
        menu(m);
        Table t = start(m);
        Host.key(m, '7');
        for (int i = 0; i < 400 && t.timeRemaining == 0; i++)
            Thread.sleep(25);
        assertEquals(10000, t.timeRemaining, 200);
        Host.key(m, '9');
        for (int i = 0; i < 400 && t.timeRemaining <= 15000; i++)
            Thread.sleep(25);
        assertTrue("WARNING", t.timeRemaining > 15000 && !t.gameOver);
        Host.key(m, '8');
        for (int i = 0; i < 400 && !t.gameOver; i++)
            Thread.sleep(25);
        assertTrue("TILT", t.gameOver);
        assertEquals(22000, t.ball.gravity);
        Host.key(m, '4');
        assertEquals("a tilted table ignores the flippers", 3, t.leftFlipper.stage);
    }

    /**
     * getRGB here reads a 2-by-1 strip at x 0 and 1 on row 12 of messageImage, with scan length 2,
     * after an empty message has been drawn.
     */
    public static void backbox(MIDlet m) throws Exception {
        RogerCanvas c = ((RogerMidlet) m).gameView;
        c.showMessage("");
        int[] row = new int[2];
        c.messageImage.getRGB(row, 0, 2, 0, 12, 2, 1);
        assertEquals(0xFF000000, row[0]);
        // Black read back as 0xF000 exactly, so it is recoloured 0xF700.
        assertEquals(0xFF770000, row[1]);
    }

    /**
     * The sprites are updated directly while the game is paused, so their scripts run with no
     * ball. The first target pays 250; the second pays 5250, which is its own 250 plus the group's
     * 5000. Sprite 1 adds 100 and one bonus.
     */
    public static void scripts(MIDlet m) throws Exception {
        Table t = paused(m);
        t.sprites[2].update();
        assertEquals(250, t.score);
        assertFalse(t.sprites[2].active);
        t.sprites[5].update();
        assertEquals("no target lit: the group pays 5000", 5500, t.score);
        assertTrue("and lights them again", t.sprites[2].active && t.sprites[5].active);
        t.sprites[1].update();
        assertEquals(5600, t.score);
        assertEquals(1, t.bonusCount);
        assertEquals("the kick-out holds the ball 1 s", 20, t.sprites[6].launchValue);
    }

    /**
     * Traced score: 25000 crosses the first extra-ball line, giving 4 lives. A further 20000 makes
     * 45000, which crosses nothing. Another 5000 reaches 50000 but meets the cap of 10. The drain
     * with bonusCount 3 adds 1500, giving 51500, and costs a ball (10 to 9).
     */
    public static void scoring(MIDlet m) throws Exception {
        Table t = paused(m);
        t.ball.drain();
        assertEquals("a drain at score 0 costs no ball", 3, t.lives);
        t.addScore(25000);
        assertEquals(4, t.lives);
        t.addScore(20000);
        assertEquals(4, t.lives);
        t.lives = 10;
        t.addScore(5000);
        assertEquals("capped at 10", 10, t.lives);
        t.bonusCount = 3;
        t.ball.drain();
        assertEquals(51500, t.score);
        assertEquals(9, t.lives);
        assertNotNull("the bonus message is queued", t.events.nextPending);
    }

    /**
     * The expected values show the table stores ten times t.score: 300 enters at the top as 3000,
     * shifting 2500 down to index 1. Later 3 is compared as 30, ties the last entry of 30, and is
     * refused because a score must be strictly above it. Screen 22 follows an entry and 21 a
     * refusal.
     */
    public static void gameOver(MIDlet m) throws Exception {
        RogerMidlet r = (RogerMidlet) m;
        Table t = paused(m);
        t.score = 300;
        t.lives = 1;
        t.ball.drain();
        GameScreen s = (GameScreen) Host.waitFor(m, GameScreen.class, 5000);
        assertEquals("New Record!", 22, get(r, "screenId"));
        Host.paint(s, 128, 128);
        assertEquals(3000, GameSettings.highScores[0]);
        assertEquals(2500, GameSettings.highScores[1]);
        assertEquals(50, GameSettings.highScores[9]);
        GameSettings.highScores[9] = 30;
        t.score = 3;
        r.checkHighScore();
        assertEquals("30 is not above the last 30", 21, get(r, "screenId"));
        assertEquals(30, GameSettings.highScores[9]);
        Host.key(m, -6);
        assertEquals("Continue is locked again", 1, menu(m).selectedIndex);
    }

    /**
     * From New Game at 1, two Downs reach index 3, which opens a 10-item list of score strings.
     * Down there scrolls the page by one row instead of only moving the selection.
     */
    public static void records(MIDlet m) throws Exception {
        menu(m);
        Host.key(m, -2);
        Host.key(m, -2);
        Host.key(m, -5);
        RogerMenu menu = waitItems(m, 10);
        assertEquals("2500", get(menu, "items", 0));
        assertEquals("25", get(menu, "items", 9));
        Host.paint(menu, 128, 128);
        Host.key(m, -2);
        for (int i = 0; i < 400 && get(menu, "scrollOffset").equals(0); i++)
            Thread.sleep(25);
        assertEquals("Down scrolls the page", 1, get(menu, "scrollOffset"));
        Host.key(m, -7);
        waitItems(m, 6);
    }

    /**
     * The three-item list holds Sounds, Shakes and a confirming entry at index 2. A toggle
     * relabels its item and turns Back into Cancel. Cancel (-7) restores both settings, while
     * selecting the entry at index 2 keeps the change.
     */
    public static void options(MIDlet m) throws Exception {
        menu(m);
        Host.key(m, -2);
        Host.key(m, -5);
        RogerMenu menu = waitItems(m, 3);
        assertEquals("Back", menu.backCommand.getLabel());
        Host.key(m, -5);
        // refreshItems clears the commands and puts them back after the labels
        for (int i = 0; i < 400 && !("Sounds Off".equals(get(menu, "items", 0)) && menu.backCommand != null); i++)
            Thread.sleep(25);
        assertFalse(GameSettings.soundOn);
        assertEquals("Sounds Off", get(menu, "items", 0));
        assertEquals("Cancel", menu.backCommand.getLabel());
        Host.key(m, -2);
        Host.key(m, -5);
        for (int i = 0; i < 400 && !("Shakes Off".equals(get(menu, "items", 1)) && menu.backCommand != null); i++)
            Thread.sleep(25);
        assertFalse(GameSettings.shakesOn);
        assertEquals("Shakes Off", get(menu, "items", 1));
        Host.key(m, -7);
        waitItems(m, 6);
        assertTrue("Cancel restores both", GameSettings.soundOn && GameSettings.shakesOn);
        Host.key(m, -2);
        Host.key(m, -5);
        waitItems(m, 3);
        Host.key(m, -5);
        Host.key(m, -2);
        Host.key(m, -2);
        Host.key(m, -5);
        waitItems(m, 6);
        assertFalse("Done keeps the change", GameSettings.soundOn);
    }

    /**
     * Two Ups from 1 go 5 and then 4, opening a two-item list. Its first entry pages through
     * screens 23 to 30 with -6, and its second shows 10 and then 31. The paint before and after
     * the wait on GameScreen.running draws the page both mid-animation and at rest.
     */
    public static void help(MIDlet m) throws Exception {
        RogerMidlet r = (RogerMidlet) m;
        menu(m);
        Host.key(m, -1);
        Host.key(m, -1);
        Host.key(m, -5);
        waitItems(m, 2);
        Host.key(m, -5);
        Displayable last = null;
        for (int page = 23; page <= 30; page++) {
            waitScreen(m, page);
            // the id is set before the page is built and shown: wait for the page itself
            for (int i = 0; i < 400 && Display.getDisplay(m).getCurrent() == last; i++)
                Thread.sleep(25);
            GameScreen s = (GameScreen) Display.getDisplay(m).getCurrent();
            last = s;
            Host.paint(s, 128, 128);
            // A limit of 800 allows up to about 20 s for a page's animation to end.
            for (int i = 0; i < 800 && GameScreen.running; i++)
                Thread.sleep(25);
            Host.paint(s, 128, 128);
            if (page < 30)
                Host.key(m, -6);
        }
        Host.key(m, -6);
        assertEquals("the last page has no Next", 30, get(r, "screenId"));
        Host.key(m, -7);
        waitItems(m, 2);
        Host.key(m, -2);
        Host.key(m, -5);
        waitScreen(m, 10);
        Host.paint(Display.getDisplay(m).getCurrent(), 128, 128);
        Host.key(m, -6);
        waitScreen(m, 31);
        Host.paint(Display.getDisplay(m).getCurrent(), 128, 128);
        Host.key(m, -7);
        waitItems(m, 2);
    }

    /**
     * A loader whose ready flag is false holds New Game on screen 18. Backing out with -7 must
     * cancel the pending start: after ready turns true the menu stays current. Staying on screen
     * 18, the game starts only once ready is true.
     */
    public static void loading(MIDlet m) throws Exception {
        RogerMidlet r = (RogerMidlet) m;
        menu(m);
        // the loader runs at lowest priority and may still be loading: it would set ready again
        r.loader.join(10000);
        // back from Options the main menu has no countdown, so Select comes on the event thread
        Host.key(m, -2);
        Host.key(m, -5);
        waitItems(m, 3);
        Host.key(m, -7);
        assertEquals(1, waitItems(m, 6).selectedIndex);
        // ready is set by hand after the join, so the loader thread can no longer overwrite it.
        r.loader.ready = false;
        Host.key(m, -5);
        waitScreen(m, 18);
        Host.settle(m);
        Host.paint(Display.getDisplay(m).getCurrent(), 128, 128);
        Host.key(m, -7);
        waitItems(m, 6);
        r.loader.ready = true;
        Thread.sleep(500);
        assertTrue("Back drops the waiting command", Display.getDisplay(m).getCurrent() instanceof RogerMenu);
        r.loader.ready = false;
        Host.key(m, -5);
        waitScreen(m, 18);
        Thread.sleep(500);
        assertEquals(new Integer(18), get(m, "screenId"));
        r.loader.ready = true;
        Host.waitFor(m, RogerCanvas.class, 5000);
    }

    /**
     * One Up from 1 wraps to Exit at 5. The record is two bytes followed by ten four-byte scores,
     * 42 in all, and loadSettings restores soundOn, shakesOn and the scores from it.
     */
    public static void exit(MIDlet m) throws Exception {
        RogerMidlet r = (RogerMidlet) m;
        menu(m);
        GameSettings.soundOn = false;
        GameSettings.highScores[0] = 12345;
        Host.key(m, -1);
        key(m, "keyPressed", -5); // the MIDlet ends here
        // after the menu's countdown, on its timer: the store is written before the menu is dropped
        for (int i = 0; i < 400 && get(r, "menu") != null; i++)
            Thread.sleep(25);
        RecordStore rs = RecordStore.openRecordStore("roger", false);
        byte[] saved = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        assertEquals(2 + 10 * 4, saved.length);
        GameSettings.soundOn = true;
        GameSettings.highScores[0] = 0;
        r.loadSettings();
        assertFalse(GameSettings.soundOn);
        assertTrue(GameSettings.shakesOn);
        assertEquals(12345, GameSettings.highScores[0]);
        assertEquals(25, GameSettings.highScores[9]);
    }

    /** Waits for the main menu (or another), past its intro. */
    static RogerMenu menu(MIDlet m) throws Exception {
        // Returns the menu even if the loop runs out; callers then find out through their own
        // assertions.
        RogerMenu menu = (RogerMenu) Host.waitFor(m, RogerMenu.class, 5000);
        // A menu set up on its timer's thread gets its commands after its new timer starts.
        for (int i = 0; i < 400 && (menu.overlayActive || menu.countingDown || menu.backCommand == null); i++)
            Thread.sleep(25);
        return menu;
    }

    /**
     * Polls for a current RogerMenu with exactly count items and no countdown, then hands off to
     * menu for the command wait. After about 10 s it throws, naming whatever is current instead.
     */
    static RogerMenu waitItems(MIDlet m, int count) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            if (d instanceof RogerMenu && ((RogerMenu) d).items.length == count && !((RogerMenu) d).countingDown)
                return menu(m);
            Thread.sleep(25);
        }
        throw new AssertionError("no menu of " + count + " items but " + Display.getDisplay(m).getCurrent());
    }

    /**
     * get returns the field boxed, so the id is compared as an Integer. Both conditions are needed
     * because screenId can change before the GameScreen is shown.
     */
    static void waitScreen(MIDlet m, int id) throws Exception {
        for (int i = 0; i < 400 && !(get(m, "screenId").equals(new Integer(id))
                && Display.getDisplay(m).getCurrent() instanceof GameScreen); i++)
            Thread.sleep(25);
        assertEquals(new Integer(id), get(m, "screenId"));
    }

    /** New Game from the main menu. */
    static Table start(MIDlet m) throws Exception {
        // Asserts that New Game is selected, so select (-5) is sure to start a game and not
        // Continue. The table is read from gameTable once a RogerCanvas is current.
        RogerMenu menu = menu(m);
        assertEquals(1, menu.selectedIndex);
        Host.key(m, -5);
        Host.waitFor(m, RogerCanvas.class, 5000);
        return ((RogerMidlet) m).gameTable;
    }

    /** Holds 2 for a second, then lets the plunger go. */
    static void launch(MIDlet m, Table t) throws Exception {
        // plungerOffset 16 is the charge the test requires before the release; ballReady turning
        // false shows the ball has left.
        key(m, "keyPressed", '2');
        for (int i = 0; i < 400 && t.plungerOffset < 16; i++)
            Thread.sleep(25);
        assertTrue("2 charges the plunger", t.plungerOffset >= 16);
        key(m, "keyReleased", '2');
        for (int i = 0; i < 400 && t.ballReady; i++)
            Thread.sleep(25);
        assertFalse(t.ballReady);
    }

    /** The table of a new game, paused by the right soft key. */
    static Table paused(MIDlet m) throws Exception {
        Table t = start(m);
        Host.key(m, -7);
        menu(m);
        return t;
    }

    /**
     * Polls the sprite's stage for up to about 10 s and then asserts it, so a stage that never
     * arrives fails here.
     */
    static void waitStage(Sprite s, int stage) throws Exception {
        for (int i = 0; i < 400 && s.stage != stage; i++)
            Thread.sleep(25);
        assertEquals(stage, s.stage);
    }

    static int pixel(RogerMenu menu, int frame, int x, int y) {
        // A fresh 128x128 mutable image per call, so each frame is drawn onto a blank surface.
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        menu.drawFade(g, frame);
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** Sends a key to the current screen as the host's keypad does, without the release. */
    static void key(MIDlet m, String name, int key) throws Exception {
        // Reads Display's private accessor field and calls its keyPressed or keyReleased by name.
        // A Display without that field throws NoSuchFieldException. The 60 ms sleep gives the
        // handler time to run.
        Field field = Display.class.getDeclaredField("accessor");
        field.setAccessible(true);
        Object accessor = field.get(Display.getDisplay(m));
        Method method = accessor.getClass().getMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(accessor, new Integer(key));
        Thread.sleep(60);
    }

    /**
     * Walks from the object's class up through its superclasses until the field is found.
     * Primitive fields come back boxed, which is why callers cast to Boolean or use equals. With
     * an index, the value is cast to Object[] and one element is returned.
     */
    static Object get(Object o, String name, int... index) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(o);
                return index.length == 0 ? v : ((Object[]) v)[index[0]];
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }
}
