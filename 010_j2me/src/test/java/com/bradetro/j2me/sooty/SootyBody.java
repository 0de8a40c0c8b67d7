package com.bradetro.j2me.sooty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DeviceControl;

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

    /**
     * Waits until the menu shows the given menu id, then skips its slide-in with a key, as a user
     * may (the host also stops a slide-in that follows Back, see the README).
     */
    static void await(MIDlet m, int menuType) throws Exception {
        MenuScreen menu = ((SootyMidlet) m).menu;
        for (int i = 0; i < 250 && (menu.menuType != menuType || menu.firing); i++) {
            Thread.sleep(20);
        }
        assertEquals(menuType, menu.menuType);
        if (menu.transitioning) {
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
    static GameCanvas play(MIDlet m, int difficulty, int level) throws Exception {
        SootyMidlet s = menu(m);
        s.game.difficulty = (byte) difficulty;
        s.startLevel(level, false);
        GameCanvas g = (GameCanvas) Host.waitFor(m, GameCanvas.class, 2000);
        assertEquals(1, g.state);
        Host.key(m, SOFT1);
        Host.settle(m);
        assertEquals(2, g.state);
        return g;
    }

    /** Waits for the game screen, then for the level that it loads once shown. */
    static GameCanvas loaded(MIDlet m) throws Exception {
        GameCanvas g = (GameCanvas) Host.waitFor(m, GameCanvas.class, 2000);
        for (int i = 0; i < 250 && g.loading; i++) {
            Thread.sleep(20);
        }
        return g;
    }

    /** Presses a key and waits until the step it starts has ended, or a fade-out stops it. */
    static void step(MIDlet m, GameCanvas g, int key) throws Exception {
        Host.key(m, key);
        Host.settle(m);
        for (int i = 0; i < 250 && g.phase == 1 && g.fadeState != 0; i++) {
            Thread.sleep(20);
        }
    }

    /** Walks from the start (0,0) to (0,5), beside the goal at (0,6), and waits for the fade. */
    static void toGoal(MIDlet m, GameCanvas g) throws Exception {
        for (int i = 0; i < 5; i++) {
            step(m, g, '2');
        }
        // the tick that ends the step then checks the goal
        for (int i = 0; i < 250 && !g.caught; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.caught);
        waitFade(g);
    }

    /** The fade-in's first tick then sets the guards' second routes and opens the exit. */
    static void waitFade(GameCanvas g) throws InterruptedException {
        for (int i = 0; i < 250 && (g.fadeState != 1 || g.specialTile.baseX != 0) && g.state == 2;
                i++) {
            Thread.sleep(20);
        }
    }

    static void waitState(GameCanvas g, int state) throws InterruptedException {
        for (int i = 0; i < 250 && g.state != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, g.state);
    }

    /** Puts the player on a guard's cell, where the guard sees it. */
    static void meet(GameCanvas g, int guard) {
        g.player.colIndex = g.sprites[guard].getColumn();
        g.player.rowIndex = g.sprites[guard].getRow();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void splash(MIDlet m) throws Exception {
        GameCanvas g = ((SootyMidlet) m).game;
        assertEquals(0, g.state);
        assertTrue(g.stateTimer < 40);
        Host.key(m, SOFT1);
        Host.settle(m);
        assertTrue(g.stateTimer >= 40);
        assertNull(((SootyMidlet) m).menu);
        Host.key(m, SOFT2);
        Host.waitFor(m, MenuScreen.class, 1000);
        assertNull(g.splashImage);
    }

    public static void mainMenu(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        assertEquals(0, s.menu.menuType);
        assertEquals("Continue", s.menu.options[0]);
        // Continue is grey and skipped while no game exists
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
        s.unlockMaster();
        pick(m, 1);
        await(m, 1);
        assertEquals("Master", s.menu.options[4]);
        pick(m, 4);
        GameCanvas g = loaded(m);
        assertEquals(41, g.level);
        assertEquals(3, g.difficulty);
        assertFalse(g.practice);
        assertEquals(5, g.continues);
        assertEquals(1, g.state);
    }

    public static void training(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        s.mediumLevelCount = 2;
        pick(m, 1);
        await(m, 1);
        pick(m, 0);
        await(m, 2);
        pick(m, 1);
        await(m, 14);
        assertEquals(2, s.menu.options.length);
        assertEquals("Level 2", s.menu.options[1]);
        pick(m, 1);
        GameCanvas g = loaded(m);
        assertEquals(9, g.level);
        assertTrue(g.practice);
        Host.key(m, SOFT1);
        Host.settle(m);
        assertEquals(2, g.state);
        Thread.sleep(1200);
        assertEquals(1, g.minutes);
        assertEquals(3, g.secondsTens);
        assertEquals(0, g.secondsOnes);
    }

    public static void move(MIDlet m) throws Exception {
        GameCanvas g = play(m, 0, 1);
        // the wall at (1,0) refuses the step and only turns the player
        step(m, g, '6');
        assertEquals(0, g.player.colIndex);
        assertEquals(0, g.phase);
        assertEquals(0, g.player.baseX);
        // a held key keeps walking
        g.keyPressed(UP);
        for (int i = 0; i < 250 && g.player.rowIndex < 2; i++) {
            Thread.sleep(20);
        }
        g.keyReleased(UP);
        for (int i = 0; i < 250 && g.phase == 1; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.player.rowIndex >= 2);
        int row = g.player.rowIndex;
        step(m, g, RIGHT);
        assertEquals(1, g.player.colIndex);
        assertEquals(row, g.player.rowIndex);
    }

    public static void mindTrick(MIDlet m) throws Exception {
        GameCanvas g = play(m, 0, 1);
        long pressed = System.currentTimeMillis();
        Host.key(m, '*');
        Host.settle(m);
        // the droid is the nearest guard
        assertTrue((g.sprites[0].walker.direction & 4) != 0);
        assertEquals(0, g.sprites[1].walker.direction & 4);
        assertEquals(750, g.timeBonus);
        // less one a tick: the ticks are 50 ms apart, and one may have begun before the key
        assertEquals(100, g.alertCooldown, 2 + (System.currentTimeMillis() - pressed) / 50);
        int col = g.sprites[0].getColumn(), row = g.sprites[0].getRow();
        Thread.sleep(600);
        assertEquals(col, g.sprites[0].getColumn());
        assertEquals(row, g.sprites[0].getRow());
        // the gauge is empty: a second trick is refused
        Host.key(m, '#');
        assertEquals(750, g.timeBonus);
        assertTrue(g.moveProgress < 0x10000);
    }

    public static void forceSight(MIDlet m) throws Exception {
        GameCanvas g = play(m, 0, 1);
        Host.key(m, '0');
        for (int i = 0; i < 250 && g.moveState != 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, g.moveState);
        g.keyPressed('2');
        for (int i = 0; i < 250 && g.moveOffset == 0; i++) {
            Thread.sleep(20);
        }
        g.keyReleased('2');
        assertTrue(g.moveOffset > 0);
        assertEquals(0, g.player.rowIndex);
        Host.key(m, '0');
        for (int i = 0; i < 250 && g.moveState != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, g.moveOffset);
        assertEquals(0, g.phase);
    }

    public static void goalExitVictory(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        GameCanvas g = play(m, 0, 6);
        assertEquals(1, g.specialTile.baseX);
        toGoal(m, g);
        // the screen went black: the guards took their second routes and the exit opened
        assertSame(g.guardsBackup[0], g.sprites[0].walker);
        assertEquals(5, g.sprites[0].getColumn());
        assertEquals(0, g.specialTile.baseX);
        step(m, g, '6');
        step(m, g, '2');
        step(m, g, '2');
        waitState(g, 4);
        assertTrue(g.exitReached);
        assertTrue(g.totalScore > 0);
        // level 6 is the third of Easy: one more continue
        assertEquals(6, g.continues);
        Host.key(m, SOFT1);
        waitState(g, 1);
        // the unlock and the level's load follow the intro state, on the timer thread
        for (int i = 0; i < 250 && g.loading; i++) {
            Thread.sleep(20);
        }
        assertEquals(7, g.level);
        assertEquals(7, s.easyLevelCount);
        Host.key(m, SOFT1);
        toGoal(m, g);
        step(m, g, '6');
        step(m, g, '2');
        step(m, g, '2');
        waitState(g, 5);
        // Master is unlocked just after the victory state is set
        for (int i = 0; i < 250 && (!s.masterUnlocked || s.difficultyMenuItems.length < 5); i++) {
            Thread.sleep(20);
        }
        assertTrue(g.newRecord);
        assertEquals(g.totalScore, s.easyScores[0]);
        assertTrue(s.masterUnlocked);
        assertEquals("Master", s.difficultyMenuItems[4]);
        assertFalse(s.gameInProgress);
        Host.key(m, SOFT1);
        Host.waitFor(m, MenuScreen.class, 1000);
    }

    public static void spottedAndOutOfTime(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        GameCanvas g = play(m, 0, 1);
        // spotted after the goal: the retry starts on the goal cell
        toGoal(m, g);
        meet(g, 1);
        waitState(g, 4);
        Host.key(m, SOFT1);
        waitState(g, 2);
        assertEquals(0, g.player.colIndex);
        assertEquals(5, g.player.rowIndex);
        assertTrue(g.retry);
        assertTrue(g.caught);
        // out of time with the last continue: game over, and the score is recorded
        g.totalScore = 4321;
        g.continues = 1;
        g.minutes = 0;
        g.secondsTens = 0;
        g.secondsOnes = 0;
        waitState(g, 4);
        // the clock's paint sets the phase and takes the continue after the state
        for (int i = 0; i < 250 && (g.continues != 0 || s.easyScores[0] == 0); i++) {
            Thread.sleep(20);
        }
        assertEquals(3, g.phase);
        assertEquals(0, g.continues);
        assertEquals(4321, s.easyScores[0]);
        Host.key(m, SOFT1);
        Host.waitFor(m, MenuScreen.class, 1000);
        assertFalse(s.gameInProgress);
    }

    public static void pause(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        GameCanvas g = play(m, 0, 1);
        Host.key(m, SOFT2);
        Host.waitFor(m, MenuScreen.class, 1000);
        assertNull(g.ticker.timer);
        assertTrue(s.gameInProgress);
        await(m, 0);
        assertEquals(0, s.menu.selected);
        pick(m, 0);
        Host.waitFor(m, GameCanvas.class, 2000);
        for (int i = 0; i < 250 && g.ticker.timer == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(g.ready);
        assertNotNull(g.ticker.timer);
        assertEquals(2, g.state);
        // hidden by another screen
        g.hideNotify();
        assertNull(g.ticker.timer);
        Host.waitFor(m, MenuScreen.class, 1000);
    }

    public static void options(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        pick(m, 2);
        await(m, 3);
        pick(m, 0);
        assertFalse(s.soundOn);
        assertEquals("Sound Off", s.menu.options[0]);
        assertEquals("Cancel", s.menu.rightLabel);
        // Back cancels the toggle
        Host.key(m, SOFT2);
        Host.settle(m);
        assertTrue(s.soundOn);
        assertEquals("Sound On", SootyMidlet.optionItems[0]);
        await(m, 0);
        pick(m, 2);
        await(m, 3);
        pick(m, 1);
        assertFalse(s.vibraOn);
        pick(m, 2);
        await(m, 0);
        assertFalse(s.vibraOn);
        assertEquals("Vibra Off", SootyMidlet.optionItems[1]);
    }

    public static void records(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        s.mediumScores = new int[5];
        s.addScore(500, 1);
        pick(m, 3);
        await(m, 4);
        pick(m, 1);
        await(m, 6);
        assertEquals(5, s.menu.options.length);
        assertEquals("1.   500", s.menu.options[0]);
        assertEquals("2.   0", s.menu.options[1]);
        Host.key(m, SOFT2);
        await(m, 4);
    }

    public static void help(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        pick(m, 4);
        await(m, 9);
        pick(m, 0);
        await(m, 10);
        // showPages sets the mode and pages after the menu id, and loads the page images last
        Object[] images = null;
        for (int i = 0; i < 250 && (images == null || images[3] == null); i++) {
            Thread.sleep(20);
            images = (Object[]) field(s.menu, "pageImages");
        }
        assertEquals(4, s.menu.mode);
        assertEquals(5, ((String[]) field(s.menu, "pages")).length);
        assertNull(images[1]);
        assertNotNull(images[2]);
        assertNotNull(images[3]);
        Host.key(m, RIGHT);
        Host.settle(m);
        assertEquals(1, field(s.menu, "pageIndex"));
        Host.key(m, SOFT2);
        await(m, 9);
    }

    public static void exitSaves(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("sooty");
        }
        s.hardScores[0] = 4321;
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
        // the first hard score follows 7 bytes, the score, bonuses and 3 lists with their stats
        assertEquals(4321, ((record[139] & 0xFF) << 8) | (record[140] & 0xFF));
    }

    public static void cheatCodes(MIDlet m) throws Exception {
        SootyMidlet s = menu(m);
        // codes are typed in the reverse of their order in the code
        for (char c : "91090377".toCharArray()) {
            Host.key(m, c);
        }
        Host.settle(m);
        assertEquals(7, s.easyLevelCount);
        assertEquals(20, s.hardLevelCount);
        assertTrue(s.masterUnlocked);
        assertEquals("Master", s.difficultyMenuItems[4]);
        assertEquals("Master", s.recordMenuItems[3]);
    }

    public static void vibraAndLights(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        GameCanvas g = play(m, 0, 1);
        DeviceControl.setLights(0, 0);
        for (int i = 0; i < 250 && DeviceControl.lightLevel != 100; i++) {
            Thread.sleep(20);
        }
        assertEquals(100, DeviceControl.lightLevel);
        // no vibration while Vibra is off
        s.vibraOn = false;
        DeviceControl.vibraUntil = 0;
        meet(g, 0);
        // past the first siren (tick 10 of the spotted sequence)
        for (int i = 0; i < 250 && g.stateTimer < 11 && g.state == 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, g.phase);
        assertEquals(0, DeviceControl.vibraUntil);
        assertEquals(4, g.continues);
        assertTrue(g.bonusScore < 2000);
        s.vibraOn = true;
        for (int i = 0; i < 250 && DeviceControl.vibraUntil == 0 && g.state == 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(DeviceControl.vibraUntil > 0);
        // spotted before the goal: the level starts again
        waitState(g, 4);
        Host.key(m, SOFT1);
        waitState(g, 1);
        assertEquals(0, g.player.rowIndex);
    }
}
