package com.bradetro.j2me.sooty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;

/** Test bodies, run inside the MIDlet's class loader. */
public final class SootyBody {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Skips the splash with the soft keys and waits for the main menu. */
    static SootyMidlet menu(MIDlet m) throws Exception {
        Host.key(m, SOFT1);
        Host.key(m, SOFT1);
        Host.waitFor(m, MenuScreen.class, 2000);
        await(m, 0);
        return (SootyMidlet) m;
    }

    /** Waits until the menu shows the given screen, then skips its fade-in with a key. */
    static void await(MIDlet m, int screenType) throws Exception {
        MenuScreen menu = ((SootyMidlet) m).menu;
        for (int i = 0; i < 250 && (menu.screenType != screenType || menu.exiting); i++) {
            Thread.sleep(20);
        }
        assertEquals(screenType, menu.screenType);
        if (menu.fading) {
            Host.key(m, '1');
        }
    }

    /** Moves the highlight to the item with the arrow keys and fires it. */
    static void pick(MIDlet m, int item) throws Exception {
        MenuScreen menu = ((SootyMidlet) m).menu;
        while (menu.selected != item) {
            Host.key(m, menu.selected < item ? DOWN : UP);
            Host.settle(m);
        }
        Host.key(m, FIRE);
        Host.settle(m);
    }

    /** Starts a level as the New Game menu does, and leaves its intro with the left soft key. */
    static SootyGameCanvas play(MIDlet m, int difficulty, int level) throws Exception {
        SootyMidlet s = menu(m);
        s.engine.difficulty = (byte) difficulty;
        s.startLevel(level, false);
        SootyGameCanvas g = loaded(m);
        assertEquals(1, g.screenState);
        Host.key(m, SOFT1);
        Host.settle(m);
        assertEquals(2, g.screenState);
        return g;
    }

    /** Waits for the game screen, then for the level that it loads once shown. */
    static SootyGameCanvas loaded(MIDlet m) throws Exception {
        SootyGameCanvas g = (SootyGameCanvas) Host.waitFor(m, SootyGameCanvas.class, 2000);
        for (int i = 0; i < 250 && g.loading; i++) {
            Thread.sleep(20);
        }
        return g;
    }

    /** Presses a key and waits until the step it starts has ended, or a fade-out stops it. */
    static void step(MIDlet m, SootyGameCanvas g, int key) throws Exception {
        Host.key(m, key);
        Host.settle(m);
        for (int i = 0; i < 250 && g.turnPhase == 1 && g.transition != 0; i++) {
            Thread.sleep(20);
        }
    }

    /** Walks from the start (0,0) to (0,5), beside the goal at (0,6), and waits for the fade. */
    static void toGoal(MIDlet m, SootyGameCanvas g) throws Exception {
        for (int i = 0; i < 5; i++) {
            step(m, g, '2');
        }
        // the tick that ends the step then checks the goal
        for (int i = 0; i < 250 && !g.goalReached; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.goalReached);
        // the fade-in's first tick then sets the guards' second patrols and opens the exit
        for (int i = 0; i < 250 && (g.transition != 1 || g.exit.baseX != 0) && g.screenState == 2;
                i++) {
            Thread.sleep(20);
        }
    }

    static void waitState(SootyGameCanvas g, int state) throws InterruptedException {
        for (int i = 0; i < 250 && g.screenState != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, g.screenState);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The test ticks the splash in place of its timer, so only the keys can shorten it. */
    public static void splash(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        SootyGameCanvas g = s.engine;
        g.screen.stop();
        assertEquals(0, g.screenState);
        assertTrue(g.frameCounter < 40);
        Host.key(m, SOFT1);
        Host.settle(m);
        assertEquals(40, g.frameCounter);
        Host.key(m, SOFT2);
        Host.settle(m);
        assertEquals(79, g.frameCounter);
        g.run();
        assertNull(s.menu);
        g.run();
        Host.waitFor(m, MenuScreen.class, 1000);
        assertNull(g.splashImage);
        assertNotNull(s.textStyle.font);
    }

    public static void mainMenu(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        assertEquals("Continue", s.menu.items[0]);
        // Continue is skipped while no game exists
        assertEquals(1, s.menu.selected);
        Host.key(m, UP);
        Host.settle(m);
        assertEquals(1, s.menu.selected);
        Host.key(m, DOWN);
        Host.settle(m);
        assertEquals(2, s.menu.selected);
    }

    public static void newGame(MIDlet m) throws Exception {
        // the list as a new start has it: the tests share the class's statics
        SootyMidlet.difficultyMenuItems = new String[] {"Training", "Easy", "Medium", "Hard"};
        SootyMidlet s = menu(m);
        s.showGameCompleted();
        pick(m, 1);
        await(m, 1);
        assertEquals("Master", s.menu.items[4]);
        pick(m, 4);
        SootyGameCanvas g = loaded(m);
        assertEquals(41, g.level);
        assertEquals(3, g.difficulty);
        assertFalse(g.endless);
        assertEquals(5, g.continues);
        assertEquals(1, g.screenState);
    }

    public static void training(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        s.mediumLevels = 2;
        pick(m, 1);
        await(m, 1);
        pick(m, 0);
        await(m, 2);
        pick(m, 1);
        await(m, 14);
        assertArrayEquals(new String[] {"Level 1", "Level 2"}, s.menu.items);
        pick(m, 1);
        SootyGameCanvas g = loaded(m);
        assertEquals(9, g.level);
        assertTrue(g.endless);
        Host.key(m, SOFT1);
        Host.settle(m);
        assertEquals(2, g.screenState);
        // untimed: the clock stays at the level's 1:30
        Thread.sleep(1200);
        assertEquals(1, g.minutes);
        assertEquals(3, g.secondsTens);
        assertEquals(0, g.secondsOnes);
    }

    public static void move(MIDlet m) throws Exception {
        SootyGameCanvas g = play(m, 0, 1);
        // the tile at (1,0) refuses the step and only turns the player
        step(m, g, '6');
        assertEquals(0, g.player.colIndex);
        assertEquals(0, g.turnPhase);
        assertEquals(0, g.player.baseX);
        // a held key keeps walking
        g.keyPressed(UP);
        for (int i = 0; i < 250 && g.player.rowIndex < 2; i++) {
            Thread.sleep(20);
        }
        g.keyReleased(UP);
        for (int i = 0; i < 250 && g.turnPhase == 1; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.player.rowIndex >= 2);
        int row = g.player.rowIndex;
        step(m, g, RIGHT);
        assertEquals(1, g.player.colIndex);
        assertEquals(row, g.player.rowIndex);
    }

    public static void mindTrick(MIDlet m) throws Exception {
        SootyGameCanvas g = play(m, 0, 1);
        Host.key(m, '*');
        Host.settle(m);
        // the droid is the nearest guard
        assertTrue((g.sprites[0].walker.direction & 4) != 0);
        assertEquals(0, g.sprites[1].walker.direction & 4);
        assertEquals(750, g.timeBonus);
        int col = g.sprites[0].getColumn(), row = g.sprites[0].getRow();
        Thread.sleep(600);
        assertEquals(col, g.sprites[0].getColumn());
        assertEquals(row, g.sprites[0].getRow());
        // the charge is spent: a second trick is refused
        Host.key(m, '#');
        assertEquals(750, g.timeBonus);
        assertTrue(g.stepScale < 0x10000);
    }

    public static void lookAhead(MIDlet m) throws Exception {
        SootyGameCanvas g = play(m, 0, 1);
        Host.key(m, '0');
        for (int i = 0; i < 250 && g.actionState != 3; i++) {
            Thread.sleep(20);
        }
        g.keyPressed('2');
        for (int i = 0; i < 250 && g.slideOffset == 0; i++) {
            Thread.sleep(20);
        }
        g.keyReleased('2');
        assertTrue(g.slideOffset != 0);
        assertEquals(0, g.player.rowIndex);
        Host.key(m, '0');
        for (int i = 0; i < 250 && g.actionState != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, g.slideOffset);
        assertEquals(0, g.turnPhase);
    }

    public static void goalExitVictory(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        SootyGameCanvas g = play(m, 0, 6);
        assertEquals(1, g.exit.baseX);
        toGoal(m, g);
        // the screen went black: the guards took their second routes and the exit opened
        assertTrue(g.sprites[0].walker == g.guardStates[0]);
        assertEquals(0, g.exit.baseX);
        step(m, g, '6');
        step(m, g, '2');
        step(m, g, '2');
        waitState(g, 4);
        assertTrue(g.exited);
        assertTrue(g.score > 0);
        // level 6 is the third of Easy: one more continue
        assertEquals(6, g.continues);
        Host.key(m, SOFT1);
        waitState(g, 1);
        // the unlock and the level's load follow the intro state, on the timer thread
        for (int i = 0; i < 250 && g.loading; i++) {
            Thread.sleep(20);
        }
        assertEquals(7, g.level);
        assertEquals(7, s.easyLevels);
        Host.key(m, SOFT1);
        toGoal(m, g);
        step(m, g, '6');
        step(m, g, '2');
        step(m, g, '2');
        waitState(g, 5);
        // Master is unlocked just after the victory state is set
        for (int i = 0; i < 250 && (!s.allUnlocked || SootyMidlet.difficultyMenuItems.length < 5);
                i++) {
            Thread.sleep(20);
        }
        assertTrue(g.newRecord);
        assertEquals(g.score, s.firstRecords[0]);
        assertTrue(s.allUnlocked);
        assertEquals("Master", SootyMidlet.difficultyMenuItems[4]);
        assertFalse(s.gameInProgress);
        Host.key(m, SOFT1);
        Host.waitFor(m, MenuScreen.class, 1000);
    }

    public static void spottedAndOutOfTime(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        SootyGameCanvas g = play(m, 0, 1);
        // spotted after the goal: the retry starts on the goal cell
        toGoal(m, g);
        g.player.colIndex = g.sprites[1].getColumn();
        g.player.rowIndex = g.sprites[1].getRow();
        waitState(g, 4);
        assertEquals(4, g.continues);
        Host.key(m, SOFT1);
        waitState(g, 2);
        assertEquals(0, g.player.colIndex);
        assertEquals(5, g.player.rowIndex);
        assertTrue(g.resumed);
        // out of time with the last continue: game over, and the score is recorded
        g.score = 4321;
        g.continues = 1;
        g.minutes = 0;
        g.secondsTens = 0;
        g.secondsOnes = 0;
        waitState(g, 4);
        // the clock's paint sets the phase and takes the continue after the state
        for (int i = 0; i < 250 && (g.continues != 0 || s.firstRecords[0] == 0); i++) {
            Thread.sleep(20);
        }
        assertEquals(3, g.turnPhase);
        assertEquals(0, g.continues);
        assertEquals(4321, s.firstRecords[0]);
        Host.key(m, SOFT1);
        Host.waitFor(m, MenuScreen.class, 1000);
        assertFalse(s.gameInProgress);
    }

    public static void pause(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        SootyGameCanvas g = play(m, 0, 1);
        Host.key(m, SOFT2);
        Host.waitFor(m, MenuScreen.class, 1000);
        assertNull(g.screen.timer);
        assertTrue(s.gameInProgress);
        await(m, 0);
        assertEquals(0, s.menu.selected);
        pick(m, 0);
        Host.waitFor(m, SootyGameCanvas.class, 2000);
        for (int i = 0; i < 250 && g.screen.timer == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.imagesLoaded);
        assertEquals(2, g.screenState);
        // hidden by another screen
        g.hideNotify();
        assertNull(g.screen.timer);
        Host.waitFor(m, MenuScreen.class, 1000);
    }

    public static void options(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        pick(m, 2);
        await(m, 3);
        pick(m, 0);
        assertFalse(s.soundOn);
        assertEquals("Sound Off", s.menu.items[0]);
        // Back undoes the toggle
        Host.key(m, SOFT2);
        Host.settle(m);
        assertTrue(s.soundOn);
        assertEquals("Sound On", SootyMidlet.optionItems[0]);
        await(m, 0);
        pick(m, 2);
        await(m, 3);
        pick(m, 1);
        assertFalse(s.vibrationOn);
        pick(m, 2);
        await(m, 0);
        assertFalse(s.vibrationOn);
        assertEquals("Vibra Off", SootyMidlet.optionItems[1]);
    }

    public static void records(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        s.secondRecords = new int[5];
        s.submitScore(500, (byte) 1);
        pick(m, 3);
        await(m, 4);
        pick(m, 1);
        await(m, 6);
        assertEquals(5, s.menu.items.length);
        assertEquals("1.   500", s.menu.items[0]);
        assertEquals("2.   0", s.menu.items[1]);
        Host.key(m, SOFT2);
        await(m, 4);
    }

    public static void help(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        pick(m, 4);
        await(m, 9);
        pick(m, 0);
        await(m, 10);
        // the page's images load last, on the thread that opened it
        Object[] images = (Object[]) field(s.menu, "images");
        for (int i = 0; i < 250 && (images == null || images[3] == null); i++) {
            Thread.sleep(20);
            images = (Object[]) field(s.menu, "images");
        }
        assertEquals(4, s.menu.mode);
        assertEquals(5, ((String[]) field(s.menu, "detailLines")).length);
        assertNull(images[1]);
        assertNotNull(images[2]);
        assertNotNull(images[3]);
        Host.key(m, RIGHT);
        Host.settle(m);
        assertEquals(1, field(s.menu, "detailIndex"));
        Host.key(m, SOFT2);
        await(m, 9);
    }

    public static void cheatCodes(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        // codes are typed in the reverse of their order in the code
        for (char c : "91090377".toCharArray()) {
            Host.key(m, c);
        }
        Host.settle(m);
        assertEquals(7, s.easyLevels);
        assertEquals(20, s.hardLevels);
        assertTrue(s.allUnlocked);
        assertEquals("Master", SootyMidlet.difficultyMenuItems[4]);
        assertEquals("Master", SootyMidlet.recordMenuItems[3]);
    }

    public static void exitSaves(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("sooty");
        }
        s.thirdRecords[0] = 4321;
        s.vibrationOn = false;
        s.mediumLevels = 5;
        pick(m, 5);
        byte[] record = null;
        for (int i = 0; i < 500 && record == null; i++) {
            Thread.sleep(10);
            try {
                RecordStore r = RecordStore.openRecordStore("sooty", false);
                record = r.getNumRecords() > 0 ? r.getRecord(1) : null;
                r.closeRecordStore();
            } catch (Exception e) {
                // not written yet
            }
        }
        assertEquals(178, record.length);
    }

    public static void restored(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        assertEquals(4321, s.thirdRecords[0]);
        assertFalse(s.vibrationOn);
        assertEquals(5, s.mediumLevels);
        assertEquals("Vibra Off", SootyMidlet.optionItems[1]);
    }

    /** Level 1 of the shipped pack, read into the canvas's names. */
    public static void levelData(MIDlet m) throws Exception {
        LevelData d = new LevelData(((SootyMidlet) m).engine);
        d.load(1);
        assertEquals(12, d.columns);
        assertEquals(90, d.timeLimit);
        assertEquals(1, d.palette);
        assertEquals(0, d.doorX);
        assertEquals(6, d.doorY);
        assertEquals(0, d.startX);
        assertEquals(0, d.startY);
        assertArrayEquals(new byte[] {0, 1, 1}, d.tileX);
        assertArrayEquals(new byte[] {6, 0, 7}, d.tileY);
        assertArrayEquals(new byte[] {16, 0, 17}, d.tileImage);
        assertEquals(2, d.guardCount);
        assertArrayEquals(new int[] {4, 6}, d.guardX);
        assertArrayEquals(new int[] {1, 2}, d.guardY);
        assertArrayEquals(new boolean[] {false, true}, d.geonosian);
        assertArrayEquals(new int[] {5, 3}, d.returnX);
        assertArrayEquals(new byte[] {0, 4}, d.guardRoute[1][0]);
        assertArrayEquals(new byte[] {0, 3}, d.returnRoute[1][0]);
    }

    /** Lists stay highest first; a score goes above the first lower one, an equal one below. */
    public static void submitScore(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        s.thirdRecords = new int[] {500, 300, 200, 100, 0};
        assertTrue(s.submitScore(250, (byte) 2));
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, s.thirdRecords);
        assertTrue(s.submitScore(300, (byte) 2));
        assertArrayEquals(new int[] {500, 300, 300, 250, 200}, s.thirdRecords);
        assertFalse(s.submitScore(200, (byte) 2));
        assertTrue(s.submitScore(900, (byte) 3));
        assertEquals(900, s.extraRecords[0]);
    }

    /** Time left scales to 7500; positive bonuses add; every third level adds a continue. */
    public static void computeLevelScore(MIDlet m) throws Exception {
        SootyGameCanvas g = ((SootyMidlet) m).engine;
        g.timeLimit = 120;
        g.minutes = 1;
        g.secondsTens = 0;
        g.secondsOnes = 0;
        g.timeBonus = 1000;
        g.bonusPoints = -250;
        g.difficulty = 1;
        g.level = 10;
        g.score = 100;
        g.continues = 2;
        g.computeLevelScore();
        assertEquals(4750, g.levelScore);
        assertEquals(4850, g.score);
        assertEquals(3, g.continues);
        // after a checkpoint the time used before it does not count
        g.resumed = true;
        g.elapsedAtCheckpoint = 45;
        g.level = 11;
        g.computeLevelScore();
        assertEquals(937 + 1000, g.levelScore);
        assertEquals(4850 + 1937, g.score);
        assertEquals(3, g.continues);
        // training adds nothing to the score
        g.endless = true;
        g.computeLevelScore();
        assertEquals(4850 + 1937, g.score);
    }
}
