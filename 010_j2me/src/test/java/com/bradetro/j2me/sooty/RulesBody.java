/*
 * Test bodies that drive a running SootyMidlet by setting its fields and calling its rule methods
 * directly: top-score insertion, level scoring, saving and loading through the record store, and
 * guard sight. intro runs once and leaves the MIDlet on level 1's intro, and the other bodies then
 * work on that same MIDlet and game. So several bodies put back the flags, tiles and record store
 * they change, because a later body sees whatever an earlier one leaves behind.
 */
package com.bradetro.j2me.sooty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Test bodies, run inside the MIDlet's class loader. */
public final class RulesBody {

    /** Leaves the splash and loads level 1 of Easy; its intro runs no game rule. */
    public static void intro(MIDlet m) throws Exception {
        // Reaches the main menu first, then sets the difficulty and starts level 1 directly
        // instead of picking them from the menus.
        SootyBody.menu(m);
        SootyMidlet s = (SootyMidlet) m;
        s.game.difficulty = 0;
        s.startLevel(1, false);
    }

    public static void addScore(MIDlet m) {
        SootyMidlet s = (SootyMidlet) m;
        s.mediumScores = new int[] {500, 300, 200, 100, 0};
        // Difficulty 1 selects mediumScores: 250 goes in between 300 and 200, everything below
        // moves down one place, the 0 falls off, and true reports that the score entered the
        // table.
        assertTrue(s.addScore(250, 1));
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, s.mediumScores);
        // an equal score goes below: equal to the last, it drops off
        assertFalse(s.addScore(100, 1));
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, s.mediumScores);
        // A new best goes to the top, so every entry shifts down and 100 is dropped.
        assertTrue(s.addScore(600, 1));
        assertArrayEquals(new int[] {600, 500, 300, 250, 200}, s.mediumScores);
    }

    public static void computeScore(MIDlet m) {
        GameCanvas g = ((SootyMidlet) m).game;
        g.practice = false;
        g.retry = false;
        g.difficulty = 1;
        g.level = 10;
        g.timeLimit = 150;
        g.totalScore = 100;
        g.continues = 2;
        // 45 seconds left, a time bonus of 1000 and a bonus score of 2000.
        clock(g, 45, 1000, 2000);
        g.computeScore();
        // The remaining time is scaled against the limit: 45 * 7500 / 150 = 2250, plus 1000 and
        // 2000, gives 5250.
        assertEquals(45 * 7500 / 150 + 1000 + 2000, g.levelScore);
        assertEquals(100 + g.levelScore, g.totalScore);
        // 10 is the third level of Medium (8): a continue
        assertEquals(3, g.continues);
        // a spent time bonus adds nothing; level 11 earns no continue
        g.level = 11;
        clock(g, 45, -250, 2000);
        g.computeScore();
        // 2250 + 2000 = 4250, so the -250 is not subtracted.
        assertEquals(2250 + 2000, g.levelScore);
        assertEquals(3, g.continues);
        // after a retry the time used before the goal is charged
        g.retry = true;
        g.pausedTime = 50;
        clock(g, 45, 1000, 2000);
        g.computeScore();
        // 3000 is just the time bonus plus the bonus score, so the time term adds nothing after
        // this retry.
        assertEquals(3000, g.levelScore);
        // practice scores the level only
        g.practice = true;
        g.level = 13;
        int total = g.totalScore;
        g.computeScore();
        assertEquals(total, g.totalScore);
        assertEquals(3, g.continues);
        // The game is shared with the other bodies, so these flags go back to a normal run.
        g.practice = false;
        g.retry = false;
    }

    /**
     * Splits the seconds into the clock's digit fields: 45 gives 0 minutes, 4 tens and 5 ones; the
     * casts narrow to the fields' byte and short types.
     */
    static void clock(GameCanvas g, int seconds, int timeBonus, int bonusScore) {
        g.minutes = (byte) (seconds / 60);
        g.secondsTens = (byte) (seconds % 60 / 10);
        g.secondsOnes = (byte) (seconds % 10);
        g.timeBonus = (short) timeBonus;
        g.bonusScore = (short) bonusScore;
    }

    public static void saveAndLoad(MIDlet m) throws Exception {
        SootyMidlet s = (SootyMidlet) m;
        GameCanvas g = s.game;
        s.soundOn = false;
        s.vibraOn = false;
        s.easyLevelCount = 3;
        s.mediumLevelCount = 4;
        s.hardLevelCount = 5;
        s.gameInProgress = true;
        g.level = 9;
        g.totalScore = 123456;
        g.bonusScore = 1500;
        g.timeBonus = -250;
        g.continues = 4;
        g.difficulty = 1;
        s.easyScores = new int[] {9, 8, 7, 6, 5};
        s.mediumScores = new int[] {19, 18, 17, 16, 15};
        s.hardScores = new int[] {29, 28, 27, 26, 25};
        s.masterScores = new int[] {39, 38, 37, 36, 35};
        s.masterUnlocked = true;
        // saveGame writes one 178-byte record to the store "sooty"; opening it with create set to
        // false also checks that the store now exists.
        s.saveGame();
        RecordStore r = RecordStore.openRecordStore("sooty", false);
        assertEquals(1, r.getNumRecords());
        assertEquals(178, r.getRecordSize(1));
        r.closeRecordStore();

        // Every saved field is cleared so that each assertion after loadGame proves the value came
        // back from the record.
        s.soundOn = s.vibraOn = s.gameInProgress = s.masterUnlocked = false;
        s.easyLevelCount = s.mediumLevelCount = s.hardLevelCount = 1;
        g.level = g.continues = g.difficulty = 0;
        g.totalScore = g.bonusScore = g.timeBonus = 0;
        s.easyScores = new int[5];
        s.mediumScores = new int[5];
        s.hardScores = new int[5];
        s.masterScores = new int[5];
        s.loadGame();
        // Loading also rewrites the static option labels from the restored sound and vibra flags.
        assertEquals("Sound Off", SootyMidlet.optionItems[0]);
        assertEquals("Vibra Off", SootyMidlet.optionItems[1]);
        assertEquals(5, s.hardLevelCount);
        assertTrue(s.gameInProgress);
        assertEquals(9, g.level);
        assertEquals(123456, g.totalScore);
        assertEquals(-250, g.timeBonus);
        assertEquals(4, g.continues);
        assertEquals(1, g.difficulty);
        assertArrayEquals(new int[] {9, 8, 7, 6, 5}, s.easyScores);
        assertArrayEquals(new int[] {29, 28, 27, 26, 25}, s.hardScores);
        assertArrayEquals(new int[] {39, 38, 37, 36, 35}, s.masterScores);
        assertTrue(s.masterUnlocked);
        // A restored masterUnlocked puts Master back as the fifth difficulty entry.
        assertEquals("Master", SootyMidlet.difficultyMenuItems[4]);

        // the first level of a difficulty is not kept as a resumable game
        g.level = 8;
        s.saveGame();
        s.loadGame();
        assertFalse(s.gameInProgress);
        // Restores the sound and vibra flags and deletes the store, so no saved game is left for
        // other bodies.
        s.soundOn = s.vibraOn = true;
        RecordStore.deleteRecordStore("sooty");
    }

    /** Puts a guard on a cell, facing 0 (+row), 1 (-row), 2 (+column) or 3 (-column). */
    static void guard(Walker w, int col, int row, int facing) {
        w.col = (byte) col;
        w.row = (byte) row;
        w.accX = w.accY = 0;
        w.direction = (byte) facing;
    }

    /**
     * Moves the player onto the cell and returns checkCaught; a sighting also takes points from
     * bonusScore.
     */
    static boolean sees(GameCanvas g, int col, int row) {
        g.player.colIndex = col;
        g.player.rowIndex = row;
        return g.checkCaught();
    }

    public static void sight(MIDlet m) {
        GameCanvas g = ((SootyMidlet) m).game;
        Walker droid = g.sprites[0].walker;
        Walker geonosian = g.sprites[1].walker;
        // the droid sees two cells along both axes, unless a wall stands between
        guard(geonosian, 7, 11, 0);
        guard(droid, 4, 3, 0);
        g.bonusScore = 2000;
        assertTrue(sees(g, 4, 5));
        // A droid sighting costs 250: 2000 becomes 1750.
        assertEquals(1750, g.bonusScore);
        // Two columns to the side is also seen, so the droid's sight does not depend on its
        // facing.
        assertTrue(sees(g, 2, 3));
        assertTrue(sees(g, 4, 3));
        // A diagonal cell and a cell three ahead are out of sight.
        assertFalse(sees(g, 5, 4));
        assertFalse(sees(g, 4, 6));
        // A nonzero tile on the cell between the droid and the player blocks the view.
        g.tileMap[4][4] = 1;
        assertFalse(sees(g, 4, 5));
        g.tileMap[4][4] = 0;
        // a tricked guard sees nothing
        droid.direction = 4;
        assertFalse(sees(g, 4, 4));
        // the geonosian sees the three cells ahead, and two ahead past no wall
        guard(droid, 0, 11, 0);
        guard(geonosian, 2, 2, 0);
        g.bonusScore = 2000;
        assertTrue(sees(g, 3, 3));
        // A geonosian sighting costs 500: 2000 becomes 1500.
        assertEquals(1500, g.bonusScore);
        assertTrue(sees(g, 2, 4));
        g.tileMap[2][3] = 1;
        assertFalse(sees(g, 2, 4));
        g.tileMap[2][3] = 0;
        // Cells two ahead and one to the side, behind, or two to the side are not seen.
        assertFalse(sees(g, 3, 4));
        assertFalse(sees(g, 2, 1));
        assertFalse(sees(g, 4, 2));
        // Turned to face +column, it sees the diagonal ahead at (3,1) but not the cell behind at
        // (1,2).
        guard(geonosian, 2, 2, 2);
        assertTrue(sees(g, 3, 1));
        assertFalse(sees(g, 1, 2));
        // invulnerability (a cheat code)
        g.invulnerable = true;
        // Invulnerable, the player is not seen even on the guard's own cell.
        assertFalse(sees(g, 2, 2));
        g.invulnerable = false;
    }
}
