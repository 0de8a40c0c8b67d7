package com.bradetro.j2me.boomer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;
import com.nokia.mid.ui.DeviceControl;

/** Test bodies of BoomerTest, run in the MIDlet's class loader. */
public class Play {
    static final String MAIN = "Space Impact III";
    static BoomerMidlet midlet;
    static BoomerCanvas game;

    /** Skips the splash with a key and waits for the main menu. */
    static List menu(MIDlet m) throws Exception {
        midlet = (BoomerMidlet) m;
        game = midlet.game;
        Host.paint(game, 176, 208); // the host's first paint sets the canvas font
        Host.key(m, '5');
        return list(m, MAIN);
    }

    static List list(MIDlet m, String title) throws Exception {
        for (int i = 0; i < 500; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            if (d instanceof List && title.equals(d.getTitle()))
                return (List) d;
            Thread.sleep(20);
        }
        throw new AssertionError("no list " + title + " but " + Display.getDisplay(m).getCurrent());
    }

    /** Waits until the display shows another screen than the given one. */
    static Displayable next(MIDlet m, Displayable old) throws Exception {
        for (int i = 0; i < 500 && Display.getDisplay(m).getCurrent() == old; i++)
            Thread.sleep(20);
        return Display.getDisplay(m).getCurrent();
    }

    static void shown(MIDlet m, Displayable d) throws Exception {
        for (int i = 0; i < 500 && Display.getDisplay(m).getCurrent() != d; i++)
            Thread.sleep(20);
        assertSame(d, Display.getDisplay(m).getCurrent());
    }

    static String text(MIDlet m, String title) throws Exception {
        Form f = (Form) Host.waitFor(m, Form.class, 5000);
        assertEquals(title, f.getTitle());
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < f.size(); i++)
            s.append(((StringItem) f.get(i)).getText());
        return s.toString();
    }

    static String entries(List l) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < l.size(); i++)
            s.append(i == 0 ? "" : "/").append(l.getString(i));
        return s.toString();
    }

    /** New Game from the menu; the game loop is then stopped and ticked by the test. */
    static void newGame(MIDlet m) throws Exception {
        menu(m);
        Host.choose(m, "New Game");
        // The briefing's first tick lays out the text, then loads the level, then clears busy.
        for (int i = 0; i < 500 && (!game.levelLoaded || game.busy); i++)
            Thread.sleep(20);
        game.stopTimer();
        Thread.sleep(200); // a tick already running ends
        assertEquals(BoomerCanvas.BRIEFING, game.state);
        game.keyPressed('5');
        assertEquals(BoomerCanvas.GAMING, game.state);
        for (int i = 0; i < 30 && (game.player.flags & 8) != 0; i++)
            game.tick();
        assertEquals(20, game.player.x); // slid in from the left
        for (int i = 0; i < game.enemies.length; i++)
            game.enemies[i].flagsExtra = 0; // the first waves, so that a test places its own
    }

    static String joined(char[][] lines) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < lines.length && lines[i] != null; i++)
            s.append(i == 0 ? "" : " ").append(lines[i]);
        return s.toString();
    }

    /** Scores that a game's end does not beat, so that it shows the main menu. */
    static void scores(int score) {
        midlet.highScores = new int[] {500, 400, 300, 200, 150};
        game.score = score;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++)
            game.tick();
    }

    static Actor powerUp(int id) {
        Actor e = new Actor(0, game);
        e.id = id;
        e.flagsExtra = 999;
        return e;
    }

    static int shots(int kind) {
        int n = 0;
        for (int i = 0; i < game.projectiles.length; i++)
            if (game.projectiles[i].state != 0 && game.projectiles[i].kind == kind
                    && game.projectiles[i].playerShot)
                n++;
        return n;
    }

    public static void splash(MIDlet m) throws Exception {
        midlet = (BoomerMidlet) m;
        assertTrue(Display.getDisplay(m).getCurrent() instanceof BoomerCanvas);
        assertEquals(BoomerCanvas.SPLASH, midlet.game.state);
        assertEquals(208, midlet.game.screenHeight); // the device descriptor
        assertNotNull(midlet.game.splashImage);
        List main = menu(m);
        assertEquals("New Game/Options/High Scores/Instructions/Exit", entries(main));
        assertNull(game.splashImage);
        assertEquals(2, game.enemyData.length); // Level09.bgd
        assertEquals(5, game.tileSheets.length);
        assertNotNull(game.powerUpSound);
        assertNull(game.Ticker);
    }

    public static void options(MIDlet m) throws Exception {
        menu(m);
        Host.choose(m, "Options");
        List options = list(m, "Options");
        assertEquals("Sounds On/Vibration Off", entries(options));
        Host.choose(m, "Vibration Off");
        options = (List) next(m, options);
        assertEquals("Sounds On/Vibration On", entries(options));
        assertEquals(1, options.getSelectedIndex());
        assertTrue(midlet.vibrationOn);
        assertEquals(1, record()[1]);
        Host.choose(m, "Sounds On");
        next(m, options); // the event thread saves, then shows the list again
        assertFalse(midlet.soundOn);
        assertEquals(0, record()[0]);
        midlet.soundOn = true;
        midlet.vibrationOn = false;
        midlet.loadSettings();
        assertFalse(midlet.soundOn);
        assertTrue(midlet.vibrationOn);
        Host.command(m, "Back");
        list(m, MAIN);
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        assertEquals(22, data.length);
        return data;
    }

    public static void highScores(MIDlet m) throws Exception {
        menu(m);
        midlet.highScores = new int[] {500, 400, 300, 200, 100};
        Host.choose(m, "High Scores");
        assertEquals(" 500\n 400\n 300\n 200\n 100", text(m, "High Scores"));
        Host.command(m, "Back");
        list(m, MAIN);
        game.score = 450;
        midlet.onGameOver();
        assertEquals("New High Score!", text(m, "High Scores"));
        Host.command(m, "OK");
        list(m, MAIN);
        Host.choose(m, "High Scores");
        assertEquals(" 500\n 450\n 400\n 300\n 200", text(m, "High Scores"));
    }

    public static void instructions(MIDlet m) throws Exception {
        menu(m);
        Host.choose(m, "Instructions");
        assertTrue(text(m, "Instructions").startsWith("Controls:\nUp: 2\nDown: 8"));
        Host.command(m, "Back");
        list(m, MAIN);
    }

    public static void briefingAndResults(MIDlet m) throws Exception {
        newGame(m);
        assertEquals(1, game.loadedLevel);
        assertEquals(3, game.missionTotal); // three type-0 enemies in Level01
        assertEquals(1100, game.missionCompleteBonus);
        // The results of a level with 2 of its 4 enemies shot, both of the objective type.
        game.state = BoomerCanvas.RESULTS;
        game.stateTimer = 0;
        game.enemyDestroyCount = 2;
        game.enemiesHit = 2;
        game.score = 0;
        game.tick();
        assertEquals("Mission Results", new String(game.briefing[0]));
        assertEquals(40, game.alienBonus); // 20 a kill
        for (int i = 0; i < 1000 && game.state == BoomerCanvas.RESULTS; i++)
            game.tick();
        // enemy bonus, no perfect bonus, level bonus, 66% of the objective (50% required)
        assertEquals(40 + 1100 + 660, game.score);
        assertEquals(BoomerCanvas.BRIEFING, game.state);
        assertEquals(2, game.level);
        assertTrue(game.missionComplete);
        game.tick();
        assertEquals("2. Investigate a weak signal coming from a mysterious moon.",
                joined(game.completionBonus));
        assertEquals(2, game.loadedLevel);
    }

    public static void moveAndFire(MIDlet m) throws Exception {
        newGame(m);
        int y = game.player.y;
        game.keyPressed('2');
        ticks(3);
        assertTrue(game.player.y < y);
        game.keyReleased('2');
        ticks(4);
        y = game.player.y;
        ticks(2);
        assertEquals(y, game.player.y);
        game.keyPressed(-4);
        ticks(3);
        assertTrue(game.player.x > 20);
        game.keyReleased(-4);
        game.keyPressed('5');
        game.tick();
        game.keyReleased('5');
        assertEquals(1, shots(0));
        // Missiles from a power-up: 7 fires five, one charge each press.
        game.applyPowerUp(powerUp(4));
        game.keyPressed('7');
        game.tick();
        assertEquals(5, shots(2));
        assertEquals(2, game.weaponType);
        assertFalse(game.keysDown[5]);
    }

    public static void collectPowerUp(MIDlet m) throws Exception {
        newGame(m);
        game.projId[0] = 2; // wing pods
        game.projRow[0] = (byte) (game.player.y / 16);
        game.spawnEnemyFromMap(0);
        Actor carrier = null;
        for (int i = 0; i < game.enemies.length; i++)
            if (game.enemies[i].flagsExtra == 999)
                carrier = game.enemies[i];
        carrier.posX = game.player.x + 10;
        game.checkCollisions();
        assertEquals(0, carrier.flagsExtra);
        assertEquals(3, game.player.flags & 3);
        assertEquals(150, game.player.blinkTimer);
    }

    public static void hits(MIDlet m) throws Exception {
        newGame(m);
        // Column 1, row 2 holds a breakable tile worth 2 points; a player shot does 1.
        assertEquals(1, game.tiles[1][2]);
        int x = 96 + game.offset + 4;
        game.spawnProjectile(x, 34, 0, 0, 0, 0, 0, 6, true);
        game.checkCollisions();
        assertEquals(1, game.tiles[1][2]);
        assertEquals(0, shots(0));
        game.spawnProjectile(x, 34, 0, 0, 0, 0, 0, 6, true);
        game.checkCollisions();
        assertEquals(100, game.tiles[1][2]);
        assertNotNull(game.effect);
        // Empty space stops no shot.
        game.spawnProjectile(x, 64, 0, 0, 0, 0, 0, 6, true);
        game.checkCollisions();
        assertEquals(1, shots(0));
        // A shot on an enemy takes a hit point and scores 10.
        game.spawnEnemy(0);
        Actor e = game.enemies[game.enemies.length - 1];
        e.flagsExtra = 2;
        e.posX = 200;
        e.posY = 64;
        int score = game.score;
        game.spawnProjectile(200, 70, 0, 0, 0, 0, 0, 6, true);
        game.checkCollisions();
        assertEquals(1, e.flagsExtra);
        assertEquals(score + 10, game.score);
        game.spawnProjectile(200, 70, 0, 0, 0, 0, 0, 6, true);
        game.checkCollisions();
        assertEquals(0, e.flagsExtra);
        assertEquals(1, game.enemyDestroyCount);
        assertEquals(1, game.enemiesHit); // type 0 is the objective
        // A shot just beside it misses.
        game.spawnEnemy(0);
        e.posX = 200;
        e.posY = 64;
        game.spawnProjectile(200 - 24, 70, 0, 0, 0, 0, 0, 6, true);
        game.checkCollisions();
        assertEquals(1, e.flagsExtra);
        // The map loops: two columns in from column 2 of 4 is column 0 again, with its floor.
        game.offset = 0;
        game.offsetTiles = 2;
        assertEquals(0, game.tileIndexAt(200, 230, 1));
        assertEquals(0, game.tileIndexAt(200, 230, 0));
    }

    public static void bossAndEnd(MIDlet m) throws Exception {
        newGame(m);
        game.spawnEnemy(3); // Level01's boss entry
        Actor boss = game.enemies[game.enemies.length - 1];
        assertTrue(boss.multiPart);
        boss.fireRate = 0; // holds its fire, so that the ship lives to see the end
        game.enemiesToBeSpawned = game.projectilesToBeSpawned = 0;
        for (int i = 0; i < 40 && boss.state == 0; i++)
            game.tick();
        assertEquals(1, boss.state); // at rest, and the map stops
        assertFalse(game.scrolling);
        boss.flagsExtra = 1;
        boss.fireTimer = 50;
        game.spawnProjectile(boss.posX + 10, boss.posY + 20, 0, 0, 0, 0, 0, 6, true);
        game.checkCollisions();
        assertEquals(0x40, game.player.flags & 0x40);
        for (int i = 0; i < 60 && game.state == BoomerCanvas.GAMING; i++)
            game.tick();
        assertEquals(BoomerCanvas.RESULTS, game.state); // the ship flew off
        // After mission 8's results comes the end text, then mission 9 if every objective held.
        game.level = 8;
        game.missionFlags = 3;
        game.advanceMission();
        assertEquals(BoomerCanvas.SCROLL, game.state);
        game.tick();
        assertTrue(joined(game.briefing).startsWith("You have completed your mission!"));
        game.advanceMission();
        assertEquals(BoomerCanvas.BRIEFING, game.state);
        assertEquals(9, game.level);
        // Without every objective the end text ends the game.
        game.level = 8;
        game.state = BoomerCanvas.SCROLL;
        game.stateTimer = 0;
        game.missionComplete = false;
        game.tick();
        assertTrue(joined(game.briefing).startsWith("You survived your mission!"));
        scores(100);
        game.advanceMission();
        list(m, MAIN);
        assertEquals(8, game.level);
        // A type 19 boss back from its dash is reflected back to its rest column, 384 - 24 - 96.
        Actor dasher = new Actor(0, game);
        dasher.type = 19;
        dasher.state = 5;
        dasher.width = 96;
        dasher.hSpeed = 6;
        dasher.fireRate = 5;
        dasher.fireTimer = 99;
        dasher.posX = 262;
        game.enemyMover.applyMovement(dasher);
        assertEquals(3, dasher.state);
        assertEquals(260, dasher.posX);
    }

    public static void gameOver(MIDlet m) throws Exception {
        newGame(m);
        game.enemiesToBeSpawned = game.projectilesToBeSpawned = 0;
        game.lives = 1;
        game.score = 700;
        game.loseLife();
        assertEquals(0, game.player.active);
        ticks(15);
        assertEquals(BoomerCanvas.GAMEOVER, game.state);
        ticks(9);
        assertEquals(5, game.gameOverTimer / 10); // "Continue 5"
        game.keyPressed(-6); // Yes
        assertEquals(BoomerCanvas.GAMING, game.state);
        assertEquals(2, game.continues);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        assertEquals(1, game.player.active);
        // With no continues left, Yes is refused and the game ends.
        game.continues = 0;
        scores(100);
        game.lives = 1;
        game.loseLife();
        ticks(15);
        assertEquals(BoomerCanvas.GAMEOVER, game.state);
        game.keyPressed(-6);
        assertEquals(BoomerCanvas.GAMEOVER_EXIT, game.state);
        Displayable menu = list(m, MAIN);
        // The countdown alone ends it too.
        game.state = BoomerCanvas.GAMEOVER;
        game.gameOverTimer = 59;
        game.continues = 1;
        scores(100);
        ticks(59);
        assertSame(menu, Display.getDisplay(m).getCurrent());
        game.tick();
        assertTrue(next(m, menu) instanceof List);
    }

    public static void pause(MIDlet m) throws Exception {
        newGame(m);
        game.restartTimer();
        Host.key(m, -7);
        List main = list(m, MAIN);
        assertEquals("Continue", main.getString(0));
        assertNull(game.Ticker);
        Host.choose(m, "Continue");
        shown(m, game);
        for (int i = 0; i < 500 && game.Ticker == null; i++) // started after the canvas is shown
            Thread.sleep(20);
        assertNotNull(game.Ticker);
        assertEquals(BoomerCanvas.GAMING, game.state);
        // The phone hiding the running game (a call) pauses it too.
        game.hideNotify();
        assertEquals("Continue", list(m, MAIN).getString(0));
        assertNull(game.Ticker);
        midlet.startApp(); // the phone resuming the MIDlet keeps the menu and the game still
        assertNull(game.Ticker);
        assertEquals("Continue", list(m, MAIN).getString(0));
    }

    public static void vibration(MIDlet m) throws Exception {
        newGame(m);
        midlet.vibrationOn = true;
        DeviceControl.vibraUntil = 0;
        game.loseLife();
        ticks(1);
        assertTrue(DeviceControl.vibraUntil > System.currentTimeMillis() + 100);
        ticks(3);
        assertFalse(game.vibrating);
        DeviceControl.vibraUntil = 0;
        Actor boss = new Actor(1, game);
        boss.multiPart = true;
        game.destroyEnemy(boss);
        assertTrue(DeviceControl.vibraUntil > System.currentTimeMillis() + 400);
        DeviceControl.lightLevel = 0;
        game.frameCounter = 128;
        game.tick();
        assertEquals(100, DeviceControl.lightLevel);
    }

    public static void exit(MIDlet m) throws Exception {
        menu(m);
        midlet.highScores = new int[] {900, 0, 0, 0, 0};
        game.score = 1000;
        Host.choose(m, "Exit");
        for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(m) != null; i++)
            Thread.sleep(20); // the event thread saves, then ends the MIDlet
        byte[] data = record();
        assertEquals((byte) 0xe8, data[2]); // 1000 = E8 03 00 00
        assertEquals(3, data[3]);
        assertEquals((byte) 0x84, data[6]); // 900 = 84 03 00 00
    }

    public static void powerUpEffects(MIDlet m) throws Exception {
        newGame(m);
        game.lives = 2;
        game.applyPowerUp(powerUp(1));
        assertEquals(3, game.lives);
        game.applyPowerUp(powerUp(1));
        assertEquals(3, game.lives); // no more than 3
        game.applyPowerUp(powerUp(2));
        assertEquals(3, game.player.flags & 3);
        game.applyPowerUp(powerUp(0)); // down-shot, and the wings go
        assertEquals(0, game.player.flags & 3);
        assertEquals(1, game.player.state);
        assertEquals(150, game.player.blinkTimer);
        int[][] special = {{3, 5, 3}, {4, 2, 3}, {5, 3, 3}, {6, 4, 1}}; // id, ship state, charges
        for (int i = 0; i < special.length; i++) {
            game.applyPowerUp(powerUp(special[i][0]));
            assertEquals(special[i][1], game.player.state);
            assertEquals(special[i][2], game.weaponType);
        }
        // The wall's one charge spent, the ship is back to its gun.
        game.keyPressed('9');
        game.tick();
        assertEquals(0, game.weaponType);
        assertEquals(0, game.player.state);
        assertEquals(1, shots(4));
    }

    public static void masks(MIDlet m) throws Exception {
        menu(m);
        byte[] wide = {(byte) 0xff, (byte) 0xff, 0, 0}; // 16x2: top row set
        byte[] dot = {(byte) 0x80}; // 8x1: leftmost pixel
        assertTrue(game.pixelsOverlap(wide, dot, 16, 2, 8, 1, 15, 0));
        assertFalse(game.pixelsOverlap(wide, dot, 16, 2, 8, 1, 15, 1));
        assertFalse(game.pixelsOverlap(wide, dot, 16, 2, 8, 1, 16, 0));
        assertTrue(game.pixelsOverlap(dot, wide, 8, 1, 16, 2, -15, 0));
        assertFalse(game.pixelsOverlap(dot, wide, 8, 1, 16, 2, 0, -1));
        // Boxes of 18x16 units are 8x11 masks: pixel 7 of one and pixel 0 of the other meet
        // only when the second starts 7 pixels (16 units) in, not 4 (10 units).
        byte[] right = new byte[11], left = new byte[11];
        for (int i = 0; i < 11; i++) {
            right[i] = 0x01;
            left[i] = (byte) 0x80;
        }
        assertFalse(game.collidesWithSprite(0, 0, 18, 16, right, 10, 0, 18, 16, left));
        assertTrue(game.collidesWithSprite(0, 0, 18, 16, right, 16, 0, 18, 16, left));
        assertFalse(game.collidesWithSprite(0, 0, 18, 16, right, 18, 0, 18, 16, left)); // boxes apart
    }

    public static void scoreTable(MIDlet m) throws Exception {
        menu(m);
        midlet.highScores = new int[] {500, 400, 300, 200, 100};
        game.score = 250;
        assertTrue(midlet.updateHighScores());
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, midlet.highScores);
        assertEquals(0, game.score);
        game.score = 50;
        assertFalse(midlet.updateHighScores());
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, midlet.highScores);
        midlet.highScores = new int[5];
        assertFalse(midlet.updateHighScores()); // a score of 0 is no new high score on an empty table
        midlet.highScores = new int[] {70000, 1000, 255, 1, 0};
        midlet.saveSettings();
        byte[] data = record();
        assertEquals(0x70, data[2]); // 70000 = 0x11170: 70 11 01 00
        assertEquals(0x11, data[3]);
        assertEquals(0x01, data[4]);
        assertEquals((byte) 0xff, data[10]);
        midlet.highScores = new int[5];
        midlet.loadSettings();
        assertArrayEquals(new int[] {70000, 1000, 255, 1, 0}, midlet.highScores);
    }
}
