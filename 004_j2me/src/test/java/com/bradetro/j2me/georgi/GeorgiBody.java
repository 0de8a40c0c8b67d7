/*
 * Runs test steps inside the game's class loader, driving the game with host key events and by
 * reading and writing its static fields, with private ones reached through reflection. Most jobs
 * build a profile with newProfile and then walk the menus. waitMenu polls the screen state, the
 * busy flag, the menu id and the fade until a menu is idle and shown. choose writes the menu's
 * selected index directly and sends one key. Game state in static fields carries over between jobs
 * that run in the same MIDlet, so each job sets up what it checks, for example by removing
 * profiles before it makes a new one.
 */
package com.bradetro.j2me.georgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import com.bradetro.j2me.test.Host;

/** Test bodies of GeorgiTest, run in the MIDlet's class loader. */
public class GeorgiBody {
    /**
     * Set by intro and home, which every job reaches first, so direct keyPressed calls and flag
     * reads go to the current MIDlet's screen.
     */
    static RaceScreen g;

    /**
     * Searches the class and then its superclasses, so inherited private fields are found too. An
     * unknown name ends in a NullPointerException once the search passes Object.
     */
    static Object get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /**
     * Unlike get, only the object's own class is searched, so the field must be declared there.
     */
    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int menu() throws Exception {
        return ((Integer) get(RaceScreen.menuScreen, "menuId")).intValue();
    }

    /**
     * All five conditions must hold together: state 1, not busy, the expected id, the race screen
     * current on the display, and the fade-in finished.
     */
    static boolean atMenu(int id) throws Exception {
        return RaceScreen.screenState == 1 && !RaceScreen.busy && menu() == id
                && Display.getDisplay(RaceScreen.midlet).getCurrent() == g
                && !((Boolean) get(RaceScreen.menuScreen, "fadingIn")).booleanValue();
    }

    /** Waits up to 10 s until the menu of the id is shown and takes keys. */
    static void waitMenu(int id) throws Exception {
        // 500 rounds of 20 ms give the 10 s. On timeout the message reports the menu id and state
        // that were actually seen.
        for (int i = 0; i < 500 && !atMenu(id); i++)
            Thread.sleep(20);
        assertTrue("menu " + id + ", not " + menu() + " in state " + RaceScreen.screenState, atMenu(id));
        // A short pause after the menu is seen, before the caller sends its next key.
        Thread.sleep(100);
    }

    /** Presses the key until the menu of the id is shown. */
    static void pressUntil(MIDlet m, int key, int id) throws Exception {
        // At most 20 presses 150 ms apart, stopping once the menu shows. waitMenu then still
        // asserts it.
        for (int i = 0; i < 20 && !atMenu(id); i++) {
            Host.key(m, key);
            Thread.sleep(150);
        }
        waitMenu(id);
    }

    /** Selects the entry as the arrows would, then presses the given key. */
    static void choose(MIDlet m, int index, int key) throws Exception {
        set(RaceScreen.menuScreen, "selectedIndex", new Integer(index));
        // The key acts on whatever entry the line above wrote into selectedIndex, without stepping
        // through the entries.
        Host.key(m, key);
    }

    /** Types the name into the current native form and fires its OK command. */
    static void nameForm(MIDlet m, String name) throws Exception {
        // Waits up to 5 s for the native Form. The name goes into its last item, which must be a
        // TextField.
        Form f = (Form) Host.waitFor(m, Form.class, 5000);
        ((TextField) f.get(f.size() - 1)).setString(name);
        Host.command(m, "OK");
    }

    /** The first line of the typewriter text. */
    static String typed() throws Exception {
        return ((String[][]) get(RaceScreen.menuScreen, "typewriterLines"))[0][0].trim();
    }

    /** Goes to the main menu the way the intro and the quit item do. */
    static void home(MIDlet m) throws Exception {
        g = (RaceScreen) GeorgiMidlet.game;
        // In the intro, state 0, key -4 leaves it as the intro job shows. Anywhere else,
        // pendingAction 1 is left for the screen's own loop to act on.
        if (RaceScreen.screenState == 0)
            Host.key(m, -4);
        else
            g.pendingAction = 1;
        waitMenu(0);
    }

    /** A new profile of the name, made in the form; ends on the stage menu. */
    static void newProfile(MIDlet m, String name) throws Exception {
        // Slot 1 is removed repeatedly while playerNames[3] holds a name, so the creation below
        // starts with that entry empty.
        while (!GeorgiMidlet.playerNames[3].equals("")) {
            GeorgiMidlet.currentSlot = 1;
            GeorgiMidlet.removePlayer();
        }
        home(m);
        // Select opens menu 1, and its entry 0 asks for the name. Menus 2 and 6 follow, then -4 is
        // pressed until the stage menu, id 4.
        Host.key(m, -26);
        waitMenu(1);
        choose(m, 0, -26);
        nameForm(m, name);
        waitMenu(2);
        Host.key(m, -26);
        waitMenu(6);
        pressUntil(m, -4, 4);
    }

    /** From the stage menu: stage, difficulty 1, briefing, objectives, the vehicle of the page. */
    static void race(MIDlet m, int stage, int page) throws Exception {
        // The stage entry opens menu 5. -4 then pages through menus 8 and 9, and pageIndex picks
        // the vehicle before the last -4 starts the race.
        choose(m, stage, -26);
        waitMenu(5);
        Host.key(m, -26);
        pressUntil(m, -4, 8);
        pressUntil(m, -4, 9);
        set(RaceScreen.menuScreen, "pageIndex", new Integer(page));
        Host.key(m, -4);
        // Waits up to 10 s for race state 2 with busy cleared.
        for (int i = 0; i < 500 && (RaceScreen.screenState != 2 || RaceScreen.busy); i++)
            Thread.sleep(20);
        assertEquals(2, RaceScreen.screenState);
    }

    /** Holds full throttle until the race has ended, dismissing the stage-0 hints. */
    static void drive(MIDlet m) throws Exception {
        // Pressed on the canvas directly, so no release follows and the throttle stays held.
        g.keyPressed('2');
        // Up to 600 rounds of 100 ms, about 60 s. The loop ends as soon as screenState leaves 2.
        for (int i = 0; i < 600 && RaceScreen.screenState == 2; i++) {
            if (g.showingCheckpoint)
                Host.key(m, '5');
            Thread.sleep(100);
        }
    }

    public static void intro(MIDlet m) throws Exception {
        g = (RaceScreen) GeorgiMidlet.game;
        // '5' must leave the intro in state 0. Only -4 below moves on to the main menu.
        Host.key(m, '5');
        assertEquals(0, RaceScreen.screenState);
        Host.key(m, -4);
        waitMenu(0);
        // The main menu has six entries.
        assertEquals(6, ((String[]) get(RaceScreen.menuScreen, "itemLabels")).length);
    }

    public static void infoAbout(MIDlet m) throws Exception {
        home(m);
        choose(m, 3, -26);
        waitMenu(13);
        Host.key(m, -26);
        waitMenu(14);
        pressUntil(m, -4, 13);
        home(m);
        choose(m, 4, -26);
        waitMenu(16);
        // The first help page carries the version string.
        assertTrue(MenuScreen.helpPages[0][0].indexOf(" 1.0.0") > 0);
        // A tab on a later line: breaking there neither throws nor loses text.
        String[][] tab = MenuScreen.wrapLines("WWWW WWWW WWWW\tWWWW WWWW",
                RaceScreen.plainFont.stringWidth("WWWW WWWW"), 1000, RaceScreen.plainFont, 0, true, false);
        // The column width fits two words, so the text wraps across lines. Joining the trimmed
        // lines with single spaces must give back all five words in order.
        String text = "";
        for (int i = 0; i < tab[0].length; i++)
            text += tab[0][i].trim() + " ";
        assertEquals("WWWW WWWW WWWW WWWW WWWW ", text);
    }

    public static void exit(MIDlet m) throws Exception {
        home(m);
        set(RaceScreen.menuScreen, "selectedIndex", new Integer(5));
        // Select pressed here only: the host's release would find no MIDlet any more.
        g.keyPressed(-26);
        // The exit entry must end the MIDlet within about 10 s.
        for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(m) != null; i++)
            Thread.sleep(20);
        assertNull(MIDletBridge.getMIDletContext(m));
    }

    public static void profiles(MIDlet m) throws Exception {
        newProfile(m, "AA");
        newProfile(m, "BB");
        // Right after BB is made, currentSlot points at BB's name entry.
        int slot = GeorgiMidlet.currentSlot;
        assertEquals("BB", GeorgiMidlet.playerNames[slot]);
        // Clearing the flag one below BB's lets the assertions below tell whether the flags moved
        // with the names after the deletion.
        GeorgiMidlet.slotUsed[slot - 2] = false;
        home(m);
        Host.key(m, -26);
        waitMenu(1);
        // Entry slot-1 of the profile menu opens menu 2, where entry 1 leads to menu 22. Entry 0
        // there, taken with -4, returns to menu 1.
        choose(m, slot - 1, -26);
        waitMenu(2);
        choose(m, 1, -26);
        waitMenu(22);
        choose(m, 0, -4);
        waitMenu(1);
        assertEquals("BB", GeorgiMidlet.playerNames[slot - 1]);
        assertEquals("", GeorgiMidlet.playerNames[slot]);
        assertTrue("the flags move with the profiles", GeorgiMidlet.slotUsed[slot - 2]);
        assertTrue(GeorgiMidlet.slotUsed[slot - 1]);
    }

    public static void stages(MIDlet m) throws Exception {
        newProfile(m, "ST");
        // The story text shown on the way to the stage menu begins with strings[168].
        assertTrue(GeorgiMidlet.strings[168].startsWith(typed()));
        choose(m, 1, -26);
        // Gives a reaction to fire 300 ms to show before checking that the stage menu is still
        // current.
        Thread.sleep(300);
        assertTrue("a locked stage ignores fire", atMenu(4));
        choose(m, 0, -26);
        waitMenu(5);
    }

    public static void toRace(MIDlet m) throws Exception {
        newProfile(m, "VE");
        choose(m, 0, -26);
        waitMenu(5);
        // Entry 2 of the difficulty menu must set variant 2 and lead to menu 7.
        choose(m, 2, -26);
        waitMenu(7);
        assertEquals(2, RaceScreen.variant);
        pressUntil(m, -4, 8);
        String[][] lines = (String[][]) get(RaceScreen.menuScreen, "pageContents");
        assertEquals("Objective\nGoal 1", lines[0][0]);
        pressUntil(m, -4, 9);
        set(RaceScreen.menuScreen, "pageIndex", new Integer(1));
        Host.key(m, -4);
        // Same wait as in race, which this job does not call because it checks the pages on the
        // way.
        for (int i = 0; i < 500 && (RaceScreen.screenState != 2 || RaceScreen.busy); i++)
            Thread.sleep(20);
        assertEquals(1, RaceScreen.trackIndex);
        // The player takes its flags from trackInfo for track 1, and its sortKey is 8192.
        assertEquals(RaceScreen.trackInfo[1][1], RaceScreen.player.flags);
        assertEquals(8192, RaceScreen.player.sortKey);
    }

    public static void raceKeys(MIDlet m) throws Exception {
        newProfile(m, "KE");
        race(m, 0, 0);
        Car p = RaceScreen.player;
        int speed = p.speed;
        g.keyPressed('2');
        // Waits up to 20 s for the speed to rise above its value at the start.
        for (int i = 0; i < 1000 && p.speed <= speed; i++)
            Thread.sleep(20);
        assertTrue("the car speeds up while 2 is held", p.speed > speed);
        // On stage 0 a new profile gets a hint for the first pickup ahead, which a key dismisses.
        for (int i = 0; i < 500 && !g.showingCheckpoint; i++)
            Thread.sleep(20);
        // The hint shown on stage 0 goes with unlocked[1] being set.
        assertTrue(g.unlocked[1]);
        for (int i = 0; i < 10 && g.showingCheckpoint; i++)
            Host.key(m, '5');
        assertFalse(g.showingCheckpoint);
        // Seven trues, set before the remaining keys are tried.
        g.unlocked = new boolean[] {true, true, true, true, true, true, true};
        g.keyPressed('6');
        assertEquals(2, p.steerState);
        g.keyReleased('6');
        g.keyPressed('4');
        assertEquals(1, p.steerState);
        g.keyReleased('4');
        assertEquals(0, p.steerState);
        g.keyPressed('8');
        assertTrue(p.accelerating);
        g.keyReleased('8');
        assertFalse(p.accelerating);
        g.keyPressed('5');
        boolean shot = false;
        // Up to 2000 rounds of 5 ms, scanning the pickup list each round for a node with flags 7
        // and variant 1 ahead of the player.
        for (int i = 0; i < 2000 && !shot; i++) {
            // The gun's rays leave a spark (lane 1) at their ends ahead of the car for a frame.
            for (PoolNode n = (PoolNode) get(g, "pickupHead"); n != null && !shot; n = n.next)
                shot = n.flags == 7 && n.variant == 1 && n.sortKey > p.sortKey;
            Thread.sleep(5);
        }
        g.keyReleased('5');
        assertTrue("the gun fires while 5 is held", shot);
        // repairLevel is set to 4096 before '1', which must set recovering.
        p.repairLevel = 4096;
        g.keyPressed('1');
        assertTrue("turbo", p.recovering);
        CarType first = p.currentWaypoint;
        // Giving the next type a counter of 2 makes it the one '3' must switch to. The wait after
        // '9' ends when that counter drops to 1.
        first.nextType.counter = 2;
        g.keyPressed('3');
        assertEquals("the next weapon with ammunition", first.nextType, p.currentWaypoint);
        g.keyPressed('9');
        for (int i = 0; i < 1000 && first.nextType.counter == 2; i++)
            Thread.sleep(20);
        g.keyReleased('9');
        assertEquals("the special is fired", 1, first.nextType.counter);
    }

    public static void shots(MIDlet m) throws Exception {
        newProfile(m, "SH");
        race(m, 0, 0);
        g.unlocked = new boolean[] {true, true, true, true, true, true, true};
        Car p = RaceScreen.player;
        // Four shots in type 2, which is then selected, so '9' fires straight shots.
        p.types[2].counter = 4;
        p.currentWaypoint = p.types[2];
        g.keyPressed('9');
        CarState shot = null;
        int firstZ = 0;
        boolean moved = false;
        for (int i = 0; i < 2000 && !moved; i++) {
            CarState s = RaceScreen.carStates;
            // The first non-null head of carStates is remembered, and the shot counts as moving
            // once that same node's startPos.z changes.
            if (shot == null && s != null) {
                shot = s;
                firstZ = s.startPos.z;
            } else if (shot != null && s == shot) {
                moved = s.startPos.z != firstZ;
            }
            Thread.sleep(5);
        }
        g.keyReleased('9');
        assertTrue("a straight shot moves along its step", moved);
        // After the key is released, the shot list must empty within about 10 s.
        for (int i = 0; i < 500 && RaceScreen.carStates != null; i++)
            Thread.sleep(20);
        assertNull(RaceScreen.carStates);
    }

    public static void pause(MIDlet m) throws Exception {
        newProfile(m, "PA");
        race(m, 0, 0);
        // Keys reach the race on the event thread: each check waits for its key to be taken.
        Host.key(m, -4);
        for (int i = 0; i < 500 && !g.paused; i++)
            Thread.sleep(20);
        assertTrue(g.paused);
        Host.key(m, -4);
        for (int i = 0; i < 500 && g.paused; i++)
            Thread.sleep(20);
        assertFalse(g.paused);
        Host.key(m, -1);
        for (int i = 0; i < 500 && !g.paused; i++)
            Thread.sleep(20);
        assertTrue(g.paused);
        Host.key(m, -1);
        waitMenu(-1);
        choose(m, 0, -26);
        for (int i = 0; i < 500 && RaceScreen.screenState != 2; i++)
            Thread.sleep(20);
        assertEquals(2, RaceScreen.screenState);
    }

    public static void finish(MIDlet m) throws Exception {
        newProfile(m, "FI");
        race(m, 0, 0);
        drive(m);
        waitMenu(18);
        assertEquals(1, RaceScreen.leftRuleStatus);
        // The expected total is 1000, plus 700 when rightRuleStatus is 1, plus bonusScore, rank
        // and penalty. For example, rank 3 with the 700 bonus and nothing else gives 1703 and a
        // resultB of 3406.
        int bonus = RaceScreen.rightRuleStatus == 1 ? 700 : 0;
        assertTrue(RaceScreen.rank > 0);
        assertEquals(1000 + bonus + RaceScreen.bonusScore + RaceScreen.rank + RaceScreen.penalty,
                RaceScreen.resultA);
        assertEquals(RaceScreen.resultA * 2, RaceScreen.resultB);
        assertEquals(RaceScreen.resultB, GeorgiMidlet.recordScore(0, 1));
        assertTrue("finishing unlocks the next stage", GeorgiMidlet.unlockedFlags[1]);
        Host.key(m, -4);
        waitMenu(4);
    }

    public static void death(MIDlet m) throws Exception {
        newProfile(m, "DE");
        // First a run whose total places, then one whose total does not.
        for (int bonus : new int[] {30000, 500}) {
            race(m, 0, 0);
            RaceScreen.bonusScore = bonus;
            // Snapshot of the table, compared with it afterwards when the run does not place.
            int[] table = (int[]) GeorgiMidlet.highScoreValues.clone();
            // Removes more than is left, by 4096, so the run ends.
            RaceScreen.player.reduceRemaining(RaceScreen.player.getRemaining() + 4096);
            for (int i = 0; i < 1000 && RaceScreen.screenState == 2; i++) {
                if (g.showingCheckpoint)
                    Host.key(m, '5');
                Thread.sleep(20);
            }
            String score = "" + bonus;
            if (bonus > 1000) {
                nameForm(m, "DEATH");
                waitMenu(19);
                int row = Arrays.asList(GeorgiMidlet.rankings[1]).indexOf("DEATH");
                assertTrue("the table holds the name", row >= 0);
                score = GeorgiMidlet.rankings[2][row];
                assertTrue(Integer.parseInt(score) >= bonus);
                Host.key(m, -4);
            } else
                assertArrayEquals(table, GeorgiMidlet.highScoreValues);
            waitMenu(20);
            String text = (String) get(RaceScreen.menuScreen, "bodyText");
            if (bonus < 1000) // the rank held at the crash adds to the bonus
                score = "" + Math.max(bonus, Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1)));
            assertTrue(text + ", the run's score " + score, text.endsWith(": " + score));
            // Bit 0 of the profile's progress mask must stay clear after dying.
            assertEquals("dying passes no stage", 0,
                    GeorgiMidlet.progressMasks[GeorgiMidlet.currentSlot - 1] & 1);
            choose(m, 1, -26);
            waitMenu(4);
        }
    }

    public static void lastStage(MIDlet m) throws Exception {
        newProfile(m, "LS");
        // Completes stages 0 to 8, and showStageMenu below rebuilds the menu so that stage 9 can
        // be chosen.
        for (int i = 0; i < 9; i++)
            GeorgiMidlet.markLevelComplete(i, true);
        // The reward for passing every stage was had already.
        GeorgiMidlet.slotDone[GeorgiMidlet.currentSlot - 1] = true;
        RaceScreen.menuScreen.showStageMenu();
        waitMenu(4);
        race(m, 9, 0);
        drive(m);
        waitMenu(18);
        Host.key(m, -4);
        // After the results, -4 leads to menu 23, whose text begins with strings[224].
        waitMenu(23);
        assertTrue(GeorgiMidlet.strings[224].startsWith(typed()));
    }

    public static void options(MIDlet m) throws Exception {
        home(m);
        choose(m, 1, -26);
        waitMenu(11);
        int volume = GeorgiMidlet.effectsVolume;
        boolean vibration = GeorgiMidlet.vibrationOn;
        // A toggle runs on the menu's timer once the closing slide is over: each check waits for it.
        int effects = volume > 0 ? 0 : GeorgiMidlet.savedEffectsVolume;
        choose(m, 0, -26);
        for (int i = 0; i < 500 && GeorgiMidlet.effectsVolume != effects; i++)
            Thread.sleep(20);
        assertEquals(effects, GeorgiMidlet.effectsVolume);
        choose(m, 1, -26);
        for (int i = 0; i < 500 && GeorgiMidlet.vibrationOn == vibration; i++)
            Thread.sleep(20);
        assertEquals(!vibration, GeorgiMidlet.vibrationOn);
    }

    public static void wallpaper(MIDlet m) throws Exception {
        newProfile(m, "WA");
        // Stages 1 to 8 are marked with false, so finishing stage 0 leads past the results to menu
        // 26 before the stage menu.
        for (int i = 1; i < 9; i++)
            GeorgiMidlet.markLevelComplete(i, false);
        race(m, 0, 0);
        drive(m);
        waitMenu(18);
        Host.key(m, -4);
        waitMenu(26);
        Host.key(m, -4);
        waitMenu(4);
        // The wallpaper is expected under the file root in a/Pictures/Wallpaper, named after the
        // part of mediaPaths[0] after its last backslash.
        File f = new File(System.getProperty("siemens.file.root"), "a/Pictures/Wallpaper/"
                + GeorgiMidlet.mediaPaths[0].substring(GeorgiMidlet.mediaPaths[0].lastIndexOf('\\') + 1));
        assertTrue(f.isFile());
        // A further install call for the same media returns 1.
        assertEquals(1, GeorgiMidlet.installMedia(0, false));
    }

    public static void cheat(MIDlet m) throws Exception {
        newProfile(m, "CH");
        assertFalse(GeorgiMidlet.unlockedFlags[5]);
        String code = MenuScreen.cheatCodes[1];
        // The code's characters are sent as key codes one by one from the stage menu.
        for (int i = 0; i < code.length(); i++)
            Host.key(m, code.charAt(i));
        for (int i = 0; i < 500 && !GeorgiMidlet.unlockedFlags[9]; i++)
            Thread.sleep(20); // the last key is taken on the event thread
        assertTrue(GeorgiMidlet.unlockedFlags[5] && GeorgiMidlet.unlockedFlags[9]);
        // Reset so later jobs in the same MIDlet do not run with cheats on.
        GeorgiMidlet.cheatMode = false;
    }

    public static void highScores(MIDlet m) throws Exception {
        home(m);
        int[] before = (int[]) GeorgiMidlet.highScoreValues.clone();
        // One above entry 2 is inserted at index 2, and the rest shift down with the last dropped.
        // For example, 900,800,700,600,500 with 701 becomes 900,800,701,700,600.
        GeorgiMidlet.insertHighScore("NEW", before[2] + 1);
        assertArrayEquals(new int[] {before[0], before[1], before[2] + 1, before[2], before[3]},
                GeorgiMidlet.highScoreValues);
        assertEquals("NEW", GeorgiMidlet.rankings[1][2]);
        // A score equal to the new lowest entry does not qualify.
        assertFalse(GeorgiMidlet.qualifiesForHighScore(GeorgiMidlet.highScoreValues[4]));
        choose(m, 2, -26);
        waitMenu(12);
    }

    public static void unlocks(MIDlet m) throws Exception {
        newProfile(m, "UN");
        // Completing stage 0 unlocks stage 1 only.
        GeorgiMidlet.markLevelComplete(0, true);
        assertTrue(GeorgiMidlet.unlockedFlags[1]);
        assertFalse(GeorgiMidlet.unlockedFlags[2]);
        for (int i = 1; i < 9; i++)
            GeorgiMidlet.markLevelComplete(i, i != 4);
        assertTrue(GeorgiMidlet.unlockedFlags[8]);
        assertFalse("the last stage needs stages 0 to 8 completed", GeorgiMidlet.unlockedFlags[9]);
        GeorgiMidlet.markLevelComplete(4, true);
        assertTrue(GeorgiMidlet.unlockedFlags[9]);
    }

    public static void store(MIDlet m) throws Exception {
        newProfile(m, "RM");
        int slot = GeorgiMidlet.currentSlot;
        // Known values are saved, overwritten in memory, then loaded back. Both calls return 0 on
        // success.
        GeorgiMidlet.progressMasks[slot - 1] = 5;
        GeorgiMidlet.savedScores[slot - 1][3] = 1234;
        GeorgiMidlet.vibrationOn = false;
        assertEquals(0, GeorgiMidlet.saveGame());
        GeorgiMidlet.progressMasks[slot - 1] = 0;
        GeorgiMidlet.savedScores[slot - 1][3] = 0;
        GeorgiMidlet.playerNames[slot] = "";
        GeorgiMidlet.vibrationOn = true;
        assertEquals(0, GeorgiMidlet.loadGame());
        assertEquals(5, GeorgiMidlet.progressMasks[slot - 1]);
        assertEquals(1234, GeorgiMidlet.savedScores[slot - 1][3]);
        assertEquals("RM", GeorgiMidlet.playerNames[slot]);
        assertFalse(GeorgiMidlet.vibrationOn);
    }
}
