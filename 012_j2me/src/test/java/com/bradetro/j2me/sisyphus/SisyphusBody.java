package com.bradetro.j2me.sisyphus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import com.bradetro.j2me.fsm.StateMachine;
import com.bradetro.j2me.test.Host;
import com.bradetro.j2me.ui.KujuMidlet;
import com.bradetro.j2me.ui.SplashScreen;
import com.bradetro.j2me.ui.TimerTicker;

/** Test bodies, run inside the MIDlet's class loader. */
public final class SisyphusBody {

    public static void splashToMenu(MIDlet m) throws Exception {
        SplashScreen splash = (SplashScreen) Host.waitFor(m, SplashScreen.class, 2000);
        // The test ticks the splash in place of its timer, so its own hold cannot run out: one
        // tick after a key, the logo has given way to the splash image, and that to the menu.
        splash.stopTimer();
        field(SplashScreen.class, "ticker").set(splash, new TimerTicker(new Runnable() {
            public void run() {
            }
        }, Integer.MAX_VALUE));
        int state = field(SplashScreen.class, "state").getInt(splash);
        for (int s = state; s < 2; s++) {
            Host.key(m, '5');
            for (int i = 0; i < 250 && splash.stateTimer != 0; i++) {
                Thread.sleep(20);
            }
            splash.run();
            assertEquals(s + 1, field(SplashScreen.class, "state").getInt(splash));
        }
        splash.run();
        List menu = (List) Host.waitFor(m, List.class, 2000);
        assertEquals("New Game", menu.getString(0));
        assertEquals(4, menu.size());
    }

    public static void onePlayer(MIDlet m) throws Exception {
        GameScreen game = newGame(m, "One Player");
        LevelScreen engine = engine(game);
        int end = playUntil(m, game, 14, 16);
        // A won level shows "Level 2" and play goes on; a lost one shows "Game Over!".
        assertEquals(end == 16 ? 1 : 0, get(engine, "level"));
        int next = playUntil(m, game, end == 16 ? 3 : 18, 18);
        assertEquals(end == 16 ? 3 : 18, next);
    }

    public static void twoPlayer(MIDlet m) throws Exception {
        GameScreen game = newGame(m, "Two Player");
        LevelScreen engine = engine(game);
        BoulderSprite keeper = (BoulderSprite) get(engine, "arena");
        // A dive key at the Height meter does nothing.
        playUntil(m, game, 4, 4);
        press(m, game, '1');
        tick(game);
        assertEquals(4, state(game));
        assertTrue(keeper.isIdle());
        // The phone is passed before each kick: play waits for '5'.
        playUntil(m, game, 8, 8);
        for (int i = 0; i < 5; i++) {
            tick(game);
        }
        assertEquals(8, state(game));
        press(m, game, '5');
        tick(game);
        assertEquals(9, state(game));
        // Player two's keeper dives by a key while the ball flies.
        playUntil(m, game, 10, 10);
        press(m, game, '2');
        tick(game);
        assertFalse(keeper.isIdle());
        assertEquals(3, get(keeper, "direction"));
        assertEquals(17, playUntil(m, game, 17, 17));
        // "Player N Wins!", then the match ends and the main menu comes back.
        while (Display.getDisplay(m).getCurrent() == game) {
            tick(game);
        }
        assertEquals("New Game", ((List) Host.waitFor(m, List.class, 2000)).getString(0));
    }

    public static void pauseAndContinue(MIDlet m) throws Exception {
        // The host pauses and resumes the MIDlet before any match exists.
        ((Sisyphus) m).pauseApp();
        ((Sisyphus) m).startApp();
        GameScreen game = newGame(m, "One Player");
        playUntil(m, game, 5, 5);
        press(m, game, -7);
        tick(game);
        List menu = (List) Host.waitFor(m, List.class, 2000);
        assertEquals("Continue", menu.getString(0));
        Host.choose(m, "Continue");
        assertSame(game, Host.waitFor(m, GameScreen.class, 3000));
        takeOver(game);
        assertEquals(5, state(game));
        press(m, game, '6');
        tick(game);
        assertEquals(6, state(game));
    }

    public static void toggleSoundAndQuit(MIDlet m) throws Exception {
        Host.key(m, '5');
        Host.choose(m, "Options");
        Host.choose(m, "Sounds *");
        // the rebuilt list is shown by the event thread
        for (int i = 0; i < 500 && "Sounds *".equals(((List) Display.getDisplay(m).getCurrent()).getString(0)); i++) {
            Thread.sleep(20);
        }
        assertEquals("Sounds", ((List) Display.getDisplay(m).getCurrent()).getString(0));
        assertFalse(KujuMidlet.soundOn);
        Host.command(m, "Back");
        Host.choose(m, "Quit");
    }

    public static void soundReadBack(MIDlet m) {
        assertFalse(KujuMidlet.soundOn);
    }

    public static void help(MIDlet m) throws Exception {
        Host.key(m, '5');
        Host.choose(m, "Help");
        String[] pages = {"Gameplay", "Controls", "Credits"};
        for (int i = 0; i < pages.length; i++) {
            Host.choose(m, pages[i]);
            Form form = (Form) Host.waitFor(m, Form.class, 2000);
            assertEquals(pages[i], form.getTitle());
            // Lines are broken with new lines, not shown as backslashes.
            assertFalse(((StringItem) form.get(0)).getText().indexOf('\\') >= 0);
            Host.command(m, "Back");
        }
        Host.command(m, "Back");
        // Back is taken by the screen value; the main list is shown by the event thread
        for (int i = 0; i < 500 && !(Display.getDisplay(m).getCurrent() instanceof List
                && !"Help".equals(Display.getDisplay(m).getCurrent().getTitle())); i++) {
            Thread.sleep(20);
        }
        assertEquals("New Game", ((List) Display.getDisplay(m).getCurrent()).getString(0));
    }

    /** Best of five, then sudden death: the decision taken after each kick (state 13). */
    public static void decision(MIDlet m) throws Exception {
        Sisyphus.random = new Random(0);
        LevelScreen one = new LevelScreen(true);
        // 3-0 after three exchanges cannot be caught: next level.
        assertEquals(16, decide(one, 2, false, "11100", "00000", 0));
        assertEquals(1, get(one, "level"));
        // Level 5 won: the match is won.
        assertEquals(15, decide(one, 2, false, "11100", "00000", 4));
        // Behind with too few kicks left against the computer: game over.
        assertEquals(14, decide(one, 3, false, "00000", "11110", 0));
        // 2-2 after five exchanges: on to sudden death, player one kicks first.
        assertEquals(2, decide(one, 4, false, "11000", "01100", 0));
        assertEquals(5, get(one, "turnCount"));
        // Sudden death: one side scores, the other misses.
        assertEquals(16, decide(one, 5, false, "10000", "00000", 0));
        // Player one scored first in sudden death: player two still kicks.
        assertEquals(2, decide(one, 5, true, "10000", "00000", 0));
        // Two players: the match ends with the winner.
        LevelScreen two = new LevelScreen(false);
        assertEquals(17, decide(two, 2, false, "00000", "11100", 0));
    }

    /** The computer keeper dives to the point nearest the shot and saves it; a stay lets it in. */
    public static void computerKeeper(MIDlet m) throws Exception {
        assertEquals(3, shootAt(new Random() {
            public int nextInt() {
                return 0;
            }
        }));
        assertEquals(1, shootAt(new Random() {
            public int nextInt() {
                return 1023;
            }
        }));
    }

    /** Player one kicks at mid height, right and straight; returns the ball's result mode. */
    private static int shootAt(Random keeperChoices) throws Exception {
        LevelScreen engine = new LevelScreen(true);
        for (int i = 0; i < 200 && engine.stateMachine.getCurrent() != 4; i++) {
            engine.handleKey(50);
        }
        engine.applyAim(1);
        engine.applyAim(2);
        engine.applyAim(1);
        Sisyphus.random = keeperChoices;
        for (int i = 0; i < 200 && engine.stateMachine.getCurrent() != 11; i++) {
            engine.handleKey(50);
        }
        return ((Vehicle) get(engine, "player")).getMode();
    }

    private static int decide(LevelScreen engine, int turnCount, boolean playerOne, String one,
            String two, int level) throws Exception {
        boolean[][] results = new boolean[2][5];
        for (int i = 0; i < 5; i++) {
            results[0][i] = one.charAt(i) == '1';
            results[1][i] = two.charAt(i) == '1';
        }
        set(engine, "shotResults", results);
        set(engine, "turnCount", new Integer(turnCount));
        set(engine, "playerOne", Boolean.valueOf(playerOne));
        set(engine, "level", new Integer(level));
        Field current = StateMachine.class.getDeclaredField("current");
        current.setAccessible(true);
        current.setShort(engine.stateMachine, (short) 13);
        engine.handleKey(50);
        return engine.stateMachine.getCurrent();
    }

    private static GameScreen newGame(MIDlet m, String mode) throws Exception {
        Host.key(m, '5');
        Host.choose(m, "New Game");
        Host.choose(m, mode);
        GameScreen game = (GameScreen) Host.waitFor(m, GameScreen.class, 5000);
        takeOver(game);
        return game;
    }

    /**
     * Plays with the keys until one of the two states: player one kicks at mid height, right and
     * straight, player two in the centre; keepers stand. Returns the state reached.
     */
    private static int playUntil(MIDlet m, GameScreen game, int a, int b) throws Exception {
        for (int i = 0; i < 20000; i++) {
            int s = state(game);
            if (s == a || s == b) {
                return s;
            }
            if (s >= 4 && s <= 6) {
                press(m, game, s == 5 && (Boolean) get(engine(game), "playerOne") ? '6' : '5');
            } else if (s == 8 && !(Boolean) get(engine(game), "vsComputer")) {
                press(m, game, '5');
            }
            tick(game);
        }
        throw new AssertionError("state " + a + " or " + b + " not reached");
    }

    /**
     * Presses a key and waits until the event thread has handed it to the game, so the next tick
     * applies it.
     */
    private static void press(MIDlet m, GameScreen game, int key) throws Exception {
        Host.key(m, key);
        for (int i = 0; i < 250 && field(GameScreen.class, "pendingKey").getInt(game) == -999; i++) {
            Thread.sleep(20);
        }
    }

    /** Ticks the game from the test, in place of its timer thread. */
    private static void takeOver(GameScreen game) throws Exception {
        game.stopTimer();
        field(GameScreen.class, "timer").set(game, new TimerTicker(new Runnable() {
            public void run() {
            }
        }, Integer.MAX_VALUE));
    }

    /** One 50 ms tick of the game loop. */
    private static void tick(GameScreen game) throws Exception {
        field(GameScreen.class, "lastTime").setLong(game, System.currentTimeMillis() - 50);
        game.run();
    }

    private static LevelScreen engine(GameScreen game) throws Exception {
        return (LevelScreen) field(GameScreen.class, "engine").get(game);
    }

    private static int state(GameScreen game) throws Exception {
        return engine(game).stateMachine.getCurrent();
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
