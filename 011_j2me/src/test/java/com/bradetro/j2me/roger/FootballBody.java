/*
 * Holds the bodies that FootballTest runs, one per test, each driving RogerMidlet through
 * simulated keys and then reading fields of its menus, canvases and GameWorld. Keys go either
 * through Host.key or through key(), which calls the display accessor's keyPressed or keyReleased
 * directly, so that a key can stay held. Screens change on timers and on the event thread, so
 * nearly every step polls its condition up to 400 times at 25 ms, about 10 s, before it asserts.
 * The helpers build on one another in screen order: menu waits out a menu's intro and countdown,
 * start picks New Game from that menu, and paused then pauses the game that start began.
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
import com.nokia.mid.ui.DeviceControl;

/** Test bodies of FootballTest, run in the MIDlet's class loader. */
public class FootballBody {

    /**
     * Checks that the jingle is playing under the intro, that key '1' stops it within the polling
     * window and releases the logo, and then samples single pixels of frames drawn by drawFade.
     */
    public static void intro(MIDlet m) throws Exception {
        MenuScreen menu = menu(m);
        assertEquals(Sound.SOUND_PLAYING, RogerMidlet.introSound.getState());
        Host.key(m, '1');
        // The loop ends as soon as the sound leaves SOUND_PLAYING, so a slow stop fails the
        // assertion below instead of hanging the test.
        for (int i = 0; i < 400 && RogerMidlet.introSound.getState() == Sound.SOUND_PLAYING; i++)
            Thread.sleep(25);
        assertEquals("a key stops the jingle", Sound.SOUND_STOPPED, RogerMidlet.introSound.getState());
        assertNull("the intro released its logo", menu.logoImage);
        // The frames of the intro, painted by a menu built as the first one is.
        MenuScreen intro = new MenuScreen((RogerMidlet) m, 0, "Main Menu", RogerMidlet.mainMenuItems, true, 1);
        // By the pixels checked, frame 100 shows the logo at (48, 30) with a black corner, frame
        // 50 the splash colour, and frame 1 no longer has the splash colour there.
        assertEquals(0x2828C8, pixel(intro, 100, 48, 30));                 // logo on black
        assertEquals(0x000000, pixel(intro, 100, 2, 2));
        assertEquals(0x961414, pixel(intro, 50, 48, 30));                  // splash
        assertFalse(pixel(intro, 1, 48, 30) == 0x961414);                  // letters on the menu
    }

    /**
     * The selection starts at 1 because Continue, at 0, is locked; Up from 1 reaches 5 instead of
     * 0, and Down from 5 comes back to 1.
     */
    public static void newGame(MIDlet m) throws Exception {
        MenuScreen menu = menu(m);
        assertEquals("Continue is locked", 1, menu.selectedIndex);
        Host.key(m, -1);
        for (int i = 0; i < 400 && menu.selectedIndex != 5; i++)
            Thread.sleep(25);
        assertEquals("Up from New Game skips Continue", 5, menu.selectedIndex);
        Host.key(m, -2);
        for (int i = 0; i < 400 && menu.selectedIndex != 1; i++)
            Thread.sleep(25);
        assertEquals(1, menu.selectedIndex);
        GameWorld w = start(m);
        // The table is a grid of 48 by 100 tiles, and a launched ball must come below x 84 within
        // the polling window.
        assertEquals(48 * 100, w.tiles.length);
        launch(m, w);
        for (int i = 0; i < 400 && w.ball.getX() >= 84; i++)
            Thread.sleep(25);
        assertTrue("the top corner of the 48-wide grid turned the ball into the table", w.ball.getX() < 84);
    }

    /**
     * Pausing with -7 and then calling startApp, as a resume would, must keep the same GameCanvas,
     * and Continue becomes index 0. After Continue only '2' is acted on: '4' and '9' leave the
     * home goal's level plus mode at 3 and the tension at 0, and once '2' has cleared inputBlocked
     * a '9' nudge raises the tension to about 10000.
     */
    public static void pauseAndContinue(MIDlet m) throws Exception {
        menu(m);
        GameWorld w = start(m);
        launch(m, w);
        Host.key(m, -7);
        MenuScreen menu = menu(m);
        assertTrue(GameCanvas.paused);
        GameCanvas view = ((RogerMidlet) m).gameScreen;
        ((RogerMidlet) m).startApp(); // the phone resuming the MIDlet
        assertSame("a resume keeps the paused game", view, ((RogerMidlet) m).gameScreen);
        assertEquals("Continue is open", 0, menu.selectedIndex);
        Host.key(m, -5);
        GameCanvas c = (GameCanvas) Host.waitFor(m, GameCanvas.class, 5000);
        assertFalse(GameCanvas.paused);
        Host.key(m, '4');
        Host.key(m, '9');
        assertEquals("Hit 2: other keys are ignored", 3, w.homeGoal.level + w.homeGoal.mode);
        assertEquals(0, w.tension);
        Host.key(m, '2');
        for (int i = 0; i < 400 && (Boolean) get(c, "inputBlocked"); i++)
            Thread.sleep(25);
        assertFalse((Boolean) get(c, "inputBlocked"));
        Host.key(m, '9');
        for (int i = 0; i < 400 && w.tension == 0; i++)
            Thread.sleep(25);
        assertEquals(10000, w.tension, 200);
    }

    /**
     * Press and release go through key() separately, so each goal stays at level 1 while its key
     * is held: '4' moves only homeGoal, '6' only awayGoal, and '5' moves both, with level 3 as the
     * resting level.
     */
    public static void flippers(MIDlet m) throws Exception {
        menu(m);
        GameWorld w = start(m);
        key(m, "keyPressed", '4');
        waitLevel(w.homeGoal, 1);
        // the ticker sets the image just after the level
        for (int i = 0; i < 400 && w.homeGoal.image != w.homeGoal.openImage; i++)
            Thread.sleep(25);
        assertSame(w.homeGoal.openImage, w.homeGoal.image);
        assertEquals(3, w.awayGoal.level);
        key(m, "keyReleased", '4');
        waitLevel(w.homeGoal, 3);
        key(m, "keyPressed", '6');
        waitLevel(w.awayGoal, 1);
        assertEquals(3, w.homeGoal.level);
        key(m, "keyReleased", '6');
        key(m, "keyPressed", '5');
        waitLevel(w.homeGoal, 1);
        waitLevel(w.awayGoal, 1);
        key(m, "keyReleased", '5');
        waitLevel(w.homeGoal, 3);
        waitLevel(w.awayGoal, 3);
    }

    /**
     * Three nudges in a row: after '7' the tension is about 10000, after '9' it is above 15000
     * with no overdrive, and after '8' overdrive is on, ball gravity is 22000 and goal key '4' no
     * longer moves homeGoal.
     */
    public static void nudge(MIDlet m) throws Exception {
        menu(m);
        GameWorld w = start(m);
        Host.key(m, '7');
        for (int i = 0; i < 400 && w.tension == 0; i++)
            Thread.sleep(25);
        assertEquals(10000, w.tension, 200);
        Host.key(m, '9');
        for (int i = 0; i < 400 && w.tension <= 15000; i++)
            Thread.sleep(25);
        assertTrue("WARNING", w.tension > 15000 && !w.overdrive);
        Host.key(m, '8');
        for (int i = 0; i < 400 && !w.overdrive; i++)
            Thread.sleep(25);
        assertTrue("TILT", w.overdrive);
        assertEquals(22000, w.ball.gravity);
        Host.key(m, '4');
        assertEquals("a tilted table ignores the goals", 3, w.homeGoal.level);
    }

    /**
     * Draws an empty message into bufferImage and reads two pixels of row 9: x 0 must stay opaque
     * black and x 1 must come back recoloured.
     */
    public static void backbox(MIDlet m) throws Exception {
        GameCanvas c = ((RogerMidlet) m).gameScreen;
        c.showMessage("");
        int[] row = new int[2];
        c.bufferImage.getRGB(row, 0, 2, 0, 9, 2, 1);
        assertEquals(0xFF000000, row[0]);
        // Black read back as 0xF000 exactly, so it is recoloured 0xF700.
        assertEquals(0xFF770000, row[1]);
    }

    /**
     * Steps sprites directly on a paused game so that their scripts run without the ball. Sprite 2
     * scores 250 and switches off; sprite 5 then brings the score to 5500 and lights both again;
     * sprite 1 adds 100, sets combo to 1 and gives sprite 6 a delay of 20.
     */
    public static void scripts(MIDlet m) throws Exception {
        GameWorld w = paused(m);
        w.sprites[2].step();
        assertEquals(250, w.score);
        assertFalse(w.sprites[2].enabled);
        w.sprites[5].step();
        assertEquals("no target lit: the player pays 5000", 5500, w.score);
        assertTrue("and lights them again", w.sprites[2].enabled && w.sprites[5].enabled);
        w.sprites[1].step();
        assertEquals(5600, w.score);
        assertEquals(1, w.combo);
        assertEquals("the kick-out holds the ball 1 s", 20, w.sprites[6].delay);
        // Sets sprite 6's pulse end to its own colour index, so draw runs with a pulse of one
        // colour; the test passes if no exception is thrown.
        TableElement k = w.sprites[6];
        k.state = 7;
        k.brightness = 7;
        k.pulseEnd = k.colorIndex;
        k.draw(); // a pulse of one colour holds it, not a division by 0
    }

    /**
     * An extra life comes at each multiple of 25000: reaching 25000 gives 4 lives, 45000 gives
     * none, and reaching 50000 with 10 lives keeps 10. A drain with combo 3 then adds 1500 to
     * reach 51500, costs one life and queues an event after the head of events.
     */
    public static void scoring(MIDlet m) throws Exception {
        GameWorld w = paused(m);
        w.ball.restart();
        assertEquals("a drain at score 0 costs no ball", 3, w.lives);
        w.addScore(25000);
        assertEquals(4, w.lives);
        w.addScore(20000);
        assertEquals(4, w.lives);
        w.lives = 10;
        w.addScore(5000);
        assertEquals("capped at 10", 10, w.lives);
        w.combo = 3;
        w.ball.restart();
        assertEquals(51500, w.score);
        assertEquals(9, w.lives);
        assertNotNull("the bonus message is queued", w.events.next);
    }

    /**
     * Ends a game at score 300 with one life, so the drain leads to screen 22. After one paint the
     * table holds 3000 first, 2500 second and 50 last, so the old 25 has dropped off.
     */
    public static void gameOver(MIDlet m) throws Exception {
        RogerMidlet r = (RogerMidlet) m;
        GameWorld w = paused(m);
        w.score = 300;
        w.lives = 1;
        w.ball.restart();
        TableCanvas s = (TableCanvas) Host.waitFor(m, TableCanvas.class, 5000);
        assertEquals("New Record!", 22, get(r, "screen"));
        Host.paint(s, 96, 65);
        assertEquals(3000, VibraControl.highScores[0]);
        assertEquals(2500, VibraControl.highScores[1]);
        assertEquals(50, VibraControl.highScores[9]);
        // Score 3 is checked against a last entry of 30, just as 300 was entered as 3000, so only
        // a strictly higher score may enter; screen 21 is shown and the 30 stays.
        VibraControl.highScores[9] = 30;
        w.score = 3;
        r.checkHighScore();
        assertEquals("30 is not above the last 30", 21, get(r, "screen"));
        assertEquals(30, VibraControl.highScores[9]);
        Host.key(m, -6);
        assertEquals("Continue is locked again", 1, menu(m).selectedIndex);
    }

    /**
     * Down twice and select open a 10-item list of the scores as text, 2500 first and 25 last;
     * Down scrolls it by one, and -7 returns to the 6-item menu.
     */
    public static void records(MIDlet m) throws Exception {
        menu(m);
        Host.key(m, -2);
        Host.key(m, -2);
        Host.key(m, -5);
        MenuScreen menu = waitItems(m, 10);
        assertEquals("2500", get(menu, "items", 0));
        assertEquals("25", get(menu, "items", 9));
        Host.paint(menu, 96, 65);
        Host.key(m, -2);
        for (int i = 0; i < 400 && get(menu, "scrollOffset").equals(0); i++)
            Thread.sleep(25);
        assertEquals("Down scrolls the page", 1, get(menu, "scrollOffset"));
        Host.key(m, -7);
        waitItems(m, 6);
    }

    /**
     * Options has 3 items, and its back command reads Back until a toggle changes it to Cancel.
     * Leaving with -7 after turning off both Sounds and Shakes turns both on again. On a second
     * visit the third item keeps Shakes off, and vibrate then leaves DeviceControl.vibraUntil at
     * 0.
     */
    public static void options(MIDlet m) throws Exception {
        menu(m);
        Host.key(m, -2);
        Host.key(m, -5);
        MenuScreen menu = waitItems(m, 3);
        assertEquals("Back", menu.backCommand.getLabel());
        Host.key(m, -5);
        // updateItems clears the commands and puts them back after the labels
        for (int i = 0; i < 400 && !("Sounds Off".equals(get(menu, "items", 0)) && menu.backCommand != null); i++)
            Thread.sleep(25);
        assertFalse(VibraControl.soundsOn);
        assertEquals("Sounds Off", get(menu, "items", 0));
        assertEquals("Cancel", menu.backCommand.getLabel());
        Host.key(m, -2);
        Host.key(m, -5);
        for (int i = 0; i < 400 && !("Shakes Off".equals(get(menu, "items", 1)) && menu.backCommand != null); i++)
            Thread.sleep(25);
        assertFalse(VibraControl.shakesOn);
        assertEquals("Shakes Off", get(menu, "items", 1));
        Host.key(m, -7);
        waitItems(m, 6);
        assertTrue("Cancel restores both", VibraControl.soundsOn && VibraControl.shakesOn);
        Host.key(m, -2);
        Host.key(m, -5);
        waitItems(m, 3);
        Host.key(m, -2);
        Host.key(m, -5);
        for (int i = 0; i < 400 && !("Shakes Off".equals(get(menu, "items", 1)) && menu.backCommand != null); i++)
            Thread.sleep(25);
        assertFalse(VibraControl.shakesOn);
        Host.key(m, -2);
        Host.key(m, -5);
        waitItems(m, 6);
        assertFalse("Done keeps the change", VibraControl.shakesOn);
        DeviceControl.vibraUntil = 0;
        GameCanvas.vibrate(220);
        assertEquals("and the game does not shake", 0, DeviceControl.vibraUntil);
    }

    /**
     * Up twice from New Game and then select reach the 2-item Help menu, whose first item walks
     * screens 23 to 30 with -6, painting each page twice. A -6 on page 30 leaves the screen at 30.
     * Back returns to Help, where the second item opens screen 10, and its -6 leads on to 31.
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
            TableCanvas s = (TableCanvas) Display.getDisplay(m).getCurrent();
            last = s;
            Host.paint(s, 96, 65);
            // Polls up to 800 times, about 20 s, for TableCanvas.running to clear, so that the
            // second paint draws the page after it stops running.
            for (int i = 0; i < 800 && TableCanvas.running; i++)
                Thread.sleep(25);
            Host.paint(s, 96, 65);
            if (page < 30)
                Host.key(m, -6);
        }
        Host.key(m, -6);
        assertEquals("the last page has no Next", 30, get(r, "screen"));
        Host.key(m, -7);
        waitItems(m, 2);
        Host.key(m, -2);
        Host.key(m, -5);
        waitScreen(m, 10);
        Host.paint(Display.getDisplay(m).getCurrent(), 96, 65);
        Host.key(m, -6);
        waitScreen(m, 31);
        Host.paint(Display.getDisplay(m).getCurrent(), 96, 65);
        Host.key(m, -7);
        waitItems(m, 2);
    }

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
        // With ready false, select stops at screen 18 instead of opening the game.
        r.loader.ready = false;
        Host.key(m, -5);
        waitScreen(m, 18);
        Host.settle(m);
        Host.paint(Display.getDisplay(m).getCurrent(), 96, 65);
        Host.key(m, -7);
        waitItems(m, 6);
        r.loader.ready = true;
        // The 500 ms sleep gives a waiting start time to run, so the menu still being shown proves
        // that Back dropped it.
        Thread.sleep(500);
        assertTrue("Back drops the waiting command", Display.getDisplay(m).getCurrent() instanceof MenuScreen);
        r.loader.ready = false;
        Host.key(m, -5);
        waitScreen(m, 18);
        Thread.sleep(500);
        assertEquals(new Integer(18), get(m, "screen"));
        r.loader.ready = true;
        // Once ready is set, the waiting start proceeds and a GameCanvas appears.
        Host.waitFor(m, GameCanvas.class, 5000);
    }

    /**
     * Turns sounds off and changes the top score, then moves Up from New Game to index 5, past the
     * locked Continue, and presses select through key(). After the menu field clears, record 1 of
     * the store must hold 2 + 10 × 4 = 42 bytes, and loadSettings must restore both the changed
     * flag and the changed score.
     */
    public static void exit(MIDlet m) throws Exception {
        RogerMidlet r = (RogerMidlet) m;
        menu(m);
        VibraControl.soundsOn = false;
        VibraControl.highScores[0] = 12345;
        Host.key(m, -1);
        key(m, "keyPressed", -5); // the MIDlet ends here
        // after the menu's countdown, on its timer: the store is written before the menu is dropped
        for (int i = 0; i < 400 && get(r, "menu") != null; i++)
            Thread.sleep(25);
        RecordStore rs = RecordStore.openRecordStore("roger", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(2 + 10 * 4, saved.length);
        VibraControl.soundsOn = true;
        VibraControl.highScores[0] = 0;
        r.loadSettings();
        assertFalse(VibraControl.soundsOn);
        assertTrue(VibraControl.shakesOn);
        assertEquals(12345, VibraControl.highScores[0]);
        assertEquals(25, VibraControl.highScores[9]);
    }

    /** Waits for the main menu (or another), past its intro. */
    static MenuScreen menu(MIDlet m) throws Exception {
        MenuScreen menu = (MenuScreen) Host.waitFor(m, MenuScreen.class, 5000);
        // A menu set up on its timer's thread gets its commands after its new timer starts.
        for (int i = 0; i < 400 && (menu.overlayActive || menu.countingDown || menu.backCommand == null); i++)
            Thread.sleep(25);
        return menu;
    }

    /**
     * Returns the current MenuScreen only when it has exactly count items and is not counting
     * down, then passes it through menu() so that its commands are set; after about 10 s it fails
     * and names the screen that was shown.
     */
    static MenuScreen waitItems(MIDlet m, int count) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            if (d instanceof MenuScreen && ((MenuScreen) d).items.length == count && !((MenuScreen) d).countingDown)
                return menu(m);
            Thread.sleep(25);
        }
        throw new AssertionError("no menu of " + count + " items but " + Display.getDisplay(m).getCurrent());
    }

    /**
     * Waits until RogerMidlet's private screen id equals id and a TableCanvas is the current
     * screen.
     */
    static void waitScreen(MIDlet m, int id) throws Exception {
        for (int i = 0; i < 400 && !(get(m, "screen").equals(new Integer(id))
                && Display.getDisplay(m).getCurrent() instanceof TableCanvas); i++)
            Thread.sleep(25);
        assertEquals(new Integer(id), get(m, "screen"));
    }

    /** New Game from the main menu. */
    static GameWorld start(MIDlet m) throws Exception {
        // Only -5 is sent, so New Game must already be selected at index 1; board is read after a
        // GameCanvas is shown.
        MenuScreen menu = menu(m);
        assertEquals(1, menu.selectedIndex);
        Host.key(m, -5);
        Host.waitFor(m, GameCanvas.class, 5000);
        return ((RogerMidlet) m).board;
    }

    /** Holds 2 for a second, then lets the plunger go. */
    static void launch(MIDlet m, GameWorld w) throws Exception {
        // Holding '2' until offset reaches 16 charges the plunger; the release then fires the
        // ball, and the loop waits for dirty to clear.
        key(m, "keyPressed", '2');
        for (int i = 0; i < 400 && w.offset < 16; i++)
            Thread.sleep(25);
        assertTrue("2 charges the plunger", w.offset >= 16);
        key(m, "keyReleased", '2');
        for (int i = 0; i < 400 && w.dirty; i++)
            Thread.sleep(25);
        assertFalse(w.dirty);
    }

    /** The world of a new game, paused by the right soft key. */
    static GameWorld paused(MIDlet m) throws Exception {
        GameWorld w = start(m);
        Host.key(m, -7);
        menu(m);
        return w;
    }

    static void waitLevel(Goal g, int level) throws Exception {
        for (int i = 0; i < 400 && g.level != level; i++)
            Thread.sleep(25);
        assertEquals(level, g.level);
    }

    /**
     * Draws one fade frame into a fresh 96x65 image and masks off the alpha byte, so that callers
     * compare plain 0xRRGGBB values.
     */
    static int pixel(MenuScreen menu, int frame, int x, int y) {
        Image image = Image.createImage(96, 65);
        Graphics g = image.getGraphics();
        menu.drawFade(g, frame);
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /** Sends a key to the current screen as the host's keypad does, without the release. */
    static void key(MIDlet m, String name, int key) throws Exception {
        // Reads Display's private accessor by reflection and invokes its keyPressed or keyReleased
        // method by name with the key boxed; the 60 ms sleep gives the screen time to act.
        Field field = Display.class.getDeclaredField("accessor");
        field.setAccessible(true);
        Object accessor = field.get(Display.getDisplay(m));
        Method method = accessor.getClass().getMethod(name, int.class);
        method.setAccessible(true);
        method.invoke(accessor, new Integer(key));
        Thread.sleep(60);
    }

    /**
     * Walks up from the object's class until some class declares the field, so inherited private
     * fields can be read too; with an index it returns that element of an Object array. A name
     * that no class declares reaches a null superclass and throws a NullPointerException.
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
