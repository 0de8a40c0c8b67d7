/*
 * Holds the test bodies that ButtonTest names through Host.run; each public method casts the
 * MIDlet to ButtonMidlet, then checks its state or plays part of the game. choose and back steer
 * the menu by setting selections and sending commands directly. go takes a started race off its
 * own timer, after which tick and drive step it by hand. go stores the race and the player kart in
 * static fields, so it must run before tick, drive or any body that reads them, and each go
 * replaces what the last one stored.
 */
package com.bradetro.j2me.button;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.bradetro.j2me.test.Host;
import com.nokia.mid.ui.DeviceControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Test bodies, run inside the MIDlet's class loader by ButtonTest. */
public class ButtonBody {

    /**
     * Set by go and read by tick, drive and the race bodies; they keep the last race until the
     * next go.
     */
    static RaceCanvas race;
    static AiRacer player;

    /**
     * Reads a field declared on the object's own class, private or not, such as playerKart,
     * countdown and kartList; a field inherited from a superclass is not found.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Chooses entry i of the current menu, as its select key does once the animation is over. */
    static void choose(ButtonMidlet b, int i) {
        // Writes the index and sends Select straight to commandAction, so no key handling or
        // animation comes between; the menu must already show the list the index is meant for.
        b.menu.selectedIndex = i;
        b.commandAction(new Command("Select", Command.SCREEN, 1), b.menu);
    }

    static void back(ButtonMidlet b) {
        // A BACK command to the same handler, which in these bodies goes one screen back, as
        // trackListRule and help rely on.
        b.commandAction(new Command("Back", Command.BACK, 1), b.menu);
    }

    /** Takes the race over from its timer and runs the countdown to "Go!". */
    static void go(ButtonMidlet b) throws Exception {
        race = b.game;
        // The race must be the current screen within a second, and it must be the same object as
        // b.game.
        assertSame(race, Host.waitFor(b, RaceCanvas.class, 1000));
        // Pausing stops the race's own timer, so from here on only tick and direct run calls move
        // it.
        race.pause();
        player = (AiRacer) field(race, "playerKart");
        for (int i = 0; i < 6; i++) {
            // Each paint sees the countdown's start two seconds ago; six paints bring countdown to
            // -1, the value checked next.
            race.startTime = System.currentTimeMillis() - 2000;
            Host.paint(race, 96, 65);
        }
        assertEquals(-1, field(race, "countdown"));
    }

    /** One race tick with the keys a player would hold: steer back to the road, else accelerate. */
    static void tick() {
        // The steer error adds the track's steerDelta to the player's distance over 8, clamped to
        // -10..10. With steerDelta 1 and distance 40 it is 6, so key 52 (4) is held; with
        // steerDelta 0 and distance -100 it is -10, so key 54 (6); from -2 to 2 the player
        // accelerates with 50 (2).
        int e = race.trackData.track.steerDelta + Math.max(-10, Math.min(10, player.distance / 8));
        // Releases with code 0 before each press, as the other bodies do to let go of held keys.
        race.keyReleased(0);
        race.keyPressed(e > 2 ? 52 : e < -2 ? 54 : 50);
        // run is called directly because go paused the race's timer.
        race.run();
    }

    /** Drives until the race ends and returns the lap times, one race second per ten ticks. */
    static int[] drive(ButtonMidlet b) {
        // Room for four lap times; the races driven here store at most three.
        int[] laps = new int[4];
        int n = 0;
        // Ends when the race puts up a menu or after 2000 ticks; lap starts from the player's
        // current lap.
        for (int t = 0, lap = player.lap; t < 2000 && b.menu == null; t++) {
            if (t % 10 == 0) {
                // Every tenth tick moves lastTick back just over a second, so the race clock gains
                // one second per ten ticks whatever the wall time.
                race.lastTick = System.currentTimeMillis() - 1001;
            }
            tick();
            // A lap change is stored only when the new lap is above 0. A rolling start goes from
            // -1 to 0 unrecorded, then 1, 2 and 3 each store raceTime, which gives quickRace its
            // three entries; a time trial starts at 0 and stores two.
            if (player.lap != lap && (lap = player.lap) > 0) {
                laps[n++] = race.raceTime;
            }
        }
        // Mode 20 must be showing after the race; if 2000 ticks pass with no menu, b.menu is still
        // null and this line throws NullPointerException.
        assertEquals(20, b.menu.mode2);
        // Copies the n stored times into an array of exact length.
        int[] out = new int[n];
        System.arraycopy(laps, 0, out, 0, n);
        return out;
    }

    static void newRace(ButtonMidlet b, int mode, int track, int racer) throws Exception {
        // Entry 1 of the main menu opens the mode list; then mode, track and racer are chosen,
        // each by index.
        choose(b, 1);
        choose(b, mode);
        // Mode 2, the cup, asks for no track, and the cup bodies find trackIndex 0 on the first
        // race.
        if (mode != 2) {
            choose(b, track);
        }
        choose(b, racer);
        go(b);
    }

    /** The host keeps its memory RMS from one MIDlet to the next: each test starts from the defaults. */
    public static void fresh(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        // Every track starts at place 4 with time 0, and 0x0f unlocks bits 0 to 3, which trackList
        // shows as four names with "???" at entry 4.
        b.bestPositions = new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        b.bestTimes = new int[10];
        b.unlockedTracks = 0x0f;
        // soundEnabled sits on the game but vibrationEnabled is static on RaceCanvas, so each is
        // reset in its own place.
        b.game.soundEnabled = true;
        RaceCanvas.vibrationEnabled = true;
    }

    public static void leaveRace(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // Only while a race is on screen (no menu, a game present) does this send -7, the right
        // soft key, which the pause bodies show brings the menu up.
        if (b.menu == null && b.game != null) {
            b.game.keyPressed(-7);
        }
    }

    // --- start-up, main menu ---

    public static void splash(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        assertEquals(0, b.menu.mode2);
        assertTrue(b.menu.fading);
        // The logo stands centred on black, then the splash follows.
        Image logo = Host.paint(b.menu, 96, 65);
        // Pixels are read row by row, 96 to a row: index 32 * 96 + 48 is column 48 of row 32, the
        // centre, and index 0 is the top left corner; the mask drops alpha.
        int[] px = new int[96 * 65];
        logo.getRGB(px, 0, 96, 0, 0, 96, 65);
        assertEquals(0, px[0] & 0xffffff);
        assertEquals(0xffffff, px[32 * 96 + 48] & 0xffffff);
        assertFalse(b.trimImages);
    }

    public static void continueSkipped(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // After the splash, the fade is over and the selection is 1; ButtonTest presses UP from
        // here and expects 5, so the move from 1 does not land on 0 but wraps to the last entry.
        assertFalse(b.menu.fading);
        assertEquals(1, b.menu.selectedIndex);
    }

    public static void exitSelected(MIDlet m) {
        assertEquals(5, ((ButtonMidlet) m).menu.selectedIndex);
    }

    // --- new game, track and racer select, quick race ---

    public static void trackList(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // The track list is mode 2; with the default 0x0f, entry 4 is "???".
        assertEquals(2, b.menu.mode2);
        assertEquals("Forest", b.menu.items[0]);
        assertEquals("???", b.menu.items[4]);
    }

    public static void bigCity(MIDlet m) {
        assertEquals(3, ((ButtonMidlet) m).menu.selectedIndex);
    }

    public static void racerGrid(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        assertEquals(3, b.menu.mode2);
        // trackIndex 3 is the list entry that was selected.
        assertEquals(3, b.game.trackIndex);
    }

    public static void quickRace(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        // RIGHT on the racer grid made racer 1 the local one.
        assertEquals(1, b.game.localIndex);
        go(b);
        // A rolling start: the player starts last, behind the three AI karts.
        assertEquals(4, race.position);
        assertEquals(4, countKarts(race));
        // Lap -1 marks the rolling start before the line.
        assertEquals(-1, player.lap);
        int[] laps = drive(b);
        assertEquals(3, laps.length);
        assertTrue(b.menu.items[0], b.menu.items[0].startsWith("Your position: "));
        // bestPositions[3] started at 4, the last of four places, so after one race on track 3 it
        // holds this race's place, which the text must show.
        assertEquals(b.menu.items[0], "Your position: " + b.bestPositions[3]);
    }

    static int countKarts(RaceCanvas r) throws Exception {
        // kartList is a ring linked by next: the do-while counts the first node and stops on
        // coming back to it, so the ring must close or the loop never ends.
        RacerNode first = (RacerNode) field(r, "kartList");
        int n = 0;
        RacerNode k = first;
        do {
            n++;
        } while ((k = k.next) != first);
        return n;
    }

    public static void tryAgain(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // After the results, Select gives mode 21 with the pause entries.
        assertEquals(21, b.menu.mode2);
        assertArrayEquals(ButtonMidlet.pauseItems, b.menu.items);
    }

    // --- time trial ---

    public static void timeTrial(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        newRace(b, 1, 0, 0);
        // Mode 1 is the time trial, and lap starts at 0 with no rolling start.
        assertEquals(1, race.gameMode);
        assertEquals(0, player.lap);
        int[] laps = drive(b);
        assertEquals(2, laps.length);
        // Only the faster of the two laps is kept as the track's best time.
        int best = Math.min(laps[0], laps[1]);
        assertEquals(best, b.bestTimes[0]);
        // The time prints as hundreds, a colon, then tens and ones: 240 gives "2:40", 1234 gives
        // "12:34".
        assertEquals("Your time: " + best / 100 + ":" + best / 10 % 10 + best % 10, b.menu.items[0]);
        // Place 4 stays, as a time trial sets no place record.
        assertEquals(4, b.bestPositions[0]);
    }

    // --- keys in the race ---

    public static void keys(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        newRace(b, 0, 0, 0);
        // 4 and 6 (or the arrows) turn the kart 3 degrees a tick.
        int heading = player.heading;
        race.keyPressed(52);
        race.run();
        race.keyReleased(52);
        // The modulo keeps the heading in 0..359: from 358, one turn gives 1.
        assertEquals((heading + 3) % 360, player.heading);
        // -4 is RIGHT in ButtonTest's key codes, and it must undo the turn to the same heading.
        race.keyPressed(-4);
        race.run();
        race.keyReleased(-4);
        assertEquals(heading, player.heading);
        // 2 accelerates while held, 8 brakes.
        for (int i = 0; i < 30; i++) {
            race.keyPressed(50);
            race.run();
        }
        int speed = player.speed;
        // Thirty ticks on 2 must take the speed past 100.
        assertTrue(speed > 100);
        race.keyReleased(50);
        race.keyPressed(56);
        race.run();
        race.keyReleased(56);
        // One tick on 8 takes exactly 12 off the speed.
        assertEquals(speed - 12, player.speed);
        // A turbo from a present: 7 starts the boost.
        player.pendingEvent = 1;
        race.keyPressed(55);
        // The boost lasts 40 ticks, and the event is consumed to -1.
        assertEquals(40, player.boostTicks);
        assertEquals(-1, player.pendingEvent);
        // An oil slick: 9 drops it on the track at the kart; the item list stays headed by its
        // lowest node, where the sprite walk starts.
        player.pendingEvent = 2;
        // The value 1000 lets the dropped node be told apart by its value.
        player.value = 1000;
        race.keyPressed(57);
        assertEquals(-1, player.pendingEvent);
        assertSame(race.trackData.racers[1], race.trackData.items.sprite);
        assertEquals(1000, race.trackData.items.value);
        // Off the road at speed the phone shakes.
        DeviceControl.vibraUntil = 0;
        player.offsetX = 200 << 15;
        player.speed = 300;
        race.run();
        assertTrue(DeviceControl.vibraUntil > 0);
    }

    // --- pause by the right soft key ---

    public static void racing(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        newRace(b, 0, 0, 0);
        // Fifty ticks get the race moving before the markers are set.
        for (int i = 0; i < 50; i++) {
            tick();
        }
        race.keyReleased(0);
        // A lap and a best time that only a lap's end changes, and a new race resets.
        player.lap = 1;
        race.bestTime = 1234;
        b.bestPositions[5] = 2;
    }

    public static void pausedMenu(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        Host.waitFor(m, TrackMenu.class, 1000); // the event thread pauses the race, then shows the menu
        assertEquals(0, b.menu.mode2);
        // The race is paused, not thrown away: the same game object is still b.game, and entry 0
        // is selected.
        assertTrue(b.game.paused);
        assertTrue(b.menu.trackLocked);
        assertEquals(0, b.menu.selectedIndex);
        assertSame(race, b.game);
    }

    public static void resumed(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        // Continue must bring back the same RaceCanvas with the same player kart, and the markers
        // set by racing must be intact.
        assertSame(race, Host.waitFor(m, RaceCanvas.class, 1000));
        assertSame(player, field(race, "playerKart"));
        assertEquals(1, player.lap);
        assertEquals(1234, race.bestTime);
        assertEquals(2, b.bestPositions[5]);
    }

    /** The crossing that ends the rolling start zeroes the clock, so lap 1 is timed from the line. */
    public static void rollingStart(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        newRace(b, 0, 0, 0);
        // Up to 500 ticks until the lap leaves -1, with the clock stepped as in drive.
        for (int t = 0; t < 500 && player.lap < 0; t++) {
            if (t % 10 == 0) {
                race.lastTick = System.currentTimeMillis() - 1001;
            }
            tick();
        }
        assertEquals(0, player.lap);
        // The timer is held as three digits, and together they must read 0 at the crossing.
        assertEquals(0, race.timerHundreds * 100 + race.timerTens * 10 + race.timerOnes);
    }

    /** The runtime may end the MIDlet mid-race, after showGame has dropped the menu. */
    public static void destroyedMidRace(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        newRace(b, 0, 0, 0);
        // destroyApp(true) during a race must clear b.game.
        b.destroyApp(true);
        assertEquals(null, b.game);
    }

    /** Two nodes out of order, as one item and a dropped slick: sort swaps them and ends. */
    public static void ringOfTwo(MIDlet m) {
        // Values 2000 then 1000, linked a to c, so the lower value comes second.
        RacerNode a = new RacerNode(null, 0, 2000);
        RacerNode c = new RacerNode(null, 0, 1000);
        a.link(c);
        // sort returns the lowest-valued node as head, and the two nodes still point at each
        // other.
        assertSame(c, a.sort());
        assertSame(a, c.next);
        assertSame(c, a.next);
    }

    // --- results and the post-race menu ---

    public static void postRaceMenu(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        // Track 2 with racer 3, driven to the results.
        newRace(b, 0, 2, 3);
        drive(b);
        // From the results, Select gives mode 21, and each of its entries is then tried: 1 opens
        // the track list (2), 2 the racer grid (3), 3 the main menu (0).
        choose(b, 0);
        assertEquals(21, b.menu.mode2);
        choose(b, 1);
        assertEquals(2, b.menu.mode2);
        // showTextMenu puts mode 21 back before each choice, so every entry is tried from the same
        // menu.
        b.menu.showTextMenu(ButtonMidlet.pauseItems, 21);
        choose(b, 2);
        assertEquals(3, b.menu.mode2);
        b.menu.showTextMenu(ButtonMidlet.pauseItems, 21);
        choose(b, 3);
        assertEquals(0, b.menu.mode2);
        b.menu.showTextMenu(ButtonMidlet.pauseItems, 21);
        // Entry 0 starts the same track again, with a new rolling start at lap -1.
        choose(b, 0);
        go(b);
        assertEquals(2, race.trackIndex);
        assertEquals(-1, player.lap);
    }

    // --- cup ---

    public static void cup(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        // Cup mode with racer 2, and the first race is on track 0.
        newRace(b, 2, 0, 2);
        assertEquals(0, race.trackIndex);
        drive(b);
        // One race hands out 4 + 3 + 2 + 1 = 10 points in all.
        assertEquals(10, ButtonMidlet.scores[0] + ButtonMidlet.scores[1] + ButtonMidlet.scores[2] + ButtonMidlet.scores[3]);
        choose(b, 0);
        assertEquals(22, b.menu.mode2);
        // Mode 22 lists the points won in place order, and Select then shows the standings (23).
        assertArrayEquals(new String[] {"+4", "+3", "+2", "+1"}, b.menu.items);
        choose(b, 0);
        assertEquals(23, b.menu.mode2);
        // rankOrder lists racers by points, highest first, so points never rise along it.
        for (int i = 1; i < 4; i++) {
            assertTrue(ButtonMidlet.scores[ButtonMidlet.rankOrder[i - 1]] >= ButtonMidlet.scores[ButtonMidlet.rankOrder[i]]);
        }
        // Select on the standings starts the next race: raceIndex 1 on track 1.
        choose(b, 0);
        go(b);
        assertEquals(1, b.raceIndex);
        assertEquals(1, race.trackIndex);
        // After the eighth race the standings end with a banner, wider for the cup's winner.
        race.keyPressed(-7);
        b.raceIndex = 7;
        ButtonMidlet.rankOrder = new int[] {0, 1, 2, 3};
        int lost = bannerWidth(b, 2);
        int won = bannerWidth(b, 0);
        assertTrue(lost + " " + won, won > lost);
        // After the last race, Select returns to the main menu (mode 0).
        choose(b, 0);
        assertEquals(0, b.menu.mode2);
    }

    /**
     * Counts the black pixels on row 32 of the final standings drawn for the given local racer;
     * with racer 0 on top, racer 0's count must be the larger.
     */
    static int bannerWidth(ButtonMidlet b, int racer) throws Exception {
        b.game.localIndex = racer;
        b.showRanking(ButtonMidlet.rankOrder, true);
        int[] row = new int[96];
        Host.paint(b.menu, 96, 65).getRGB(row, 0, 96, 0, 32, 96, 1);
        int w = 0;
        for (int x = 0; x < 96; x++) {
            w += (row[x] & 0xffffff) == 0 ? 1 : 0;
        }
        return w;
    }

    /** Cup points go 4, 3, 2, 1 by distance covered; the standings sort by points, ties by index. */
    public static void cupRules(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        newRace(b, 2, 0, 1);
        int length = race.trackData.trackLength;
        RacerNode first = (RacerNode) field(race, "kartList");
        // order[1] = 1 is the player's slot, as racer 1 was chosen; the AI racers fill the other
        // slots.
        int[] order = {0, 1, 0, 0};
        int i = 0;
        AiRacer k = (AiRacer) first;
        do {
            if (k != player) {
                // The AI karts end 1st, 3rd and 4th around the player's 2nd place.
                k.lap = i == 0 ? 3 : 2;
                k.value = length / (i + 2);
                // Each AI's racer index is read as its sprite rank less 6.
                order[i == 0 ? 0 : i + 1] = k.sprite.rank - 6;
                i++;
            }
        } while ((k = (AiRacer) k.next) != first);
        player.lap = 2;
        // At length - 1 with speed 100, one run carries the player over the line, which ends the
        // race and hands out the points checked below.
        player.value = length - 1;
        player.speed = 100;
        race.keyReleased(0);
        race.run();
        assertArrayEquals(order, ButtonMidlet.rankOrder);
        for (int p = 0; p < 4; p++) {
            // Place p in order earns 4 - p points: 4, 3, 2, 1.
            assertEquals(4 - p, ButtonMidlet.scores[order[p]]);
        }
        // With points 3, 5, 5, 1, racers 1 and 2 tie at 5 and the lower index goes first, then 0
        // with 3 and 3 with 1, giving {1, 2, 0, 3}; the two Selects bring up the standings.
        ButtonMidlet.scores = new int[] {3, 5, 5, 1};
        choose(b, 0);
        choose(b, 0);
        assertArrayEquals(new int[] {1, 2, 0, 3}, ButtonMidlet.rankOrder);
    }

    // --- records and unlocks ---

    static String[] result(ButtonMidlet b, int mode, int track, int position, int time) {
        // Sets the game's mode, track, place and time directly, then builds the result screen;
        // entry 0 shows the place or time, and the three entries after it carry the messages.
        b.gameMode = mode;
        b.game.trackIndex = track;
        b.game.position = position;
        b.game.bestTime = time;
        b.buildResultScreen();
        return b.menu.items;
    }

    public static void unlockRules(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // First on track 2 at 300 sets both records against the defaults, place 4 and time 0 taken
        // as none, and unlocks bit 6: 0x0f plus 0x40 is 0x4f.
        assertArrayEquals(new String[] {"Your position: 1", "New position record!", "New time record!", "New track unlocked!"},
                result(b, 0, 2, 1, 300));
        assertEquals(0x4f, b.unlockedTracks);
        // No record on a worse place and time, nor a second unlock of the same track.
        assertArrayEquals(new String[] {"Your position: 1", "", "", ""}, result(b, 0, 2, 1, 301));
        // Third on track 1 at 250 sets both records, as nothing was stored for track 1, and
        // unlocks nothing.
        assertArrayEquals(new String[] {"Your position: 3", "New position record!", "New time record!", ""}, result(b, 0, 1, 3, 250));
        // A time trial never counts as a place record.
        assertArrayEquals(new String[] {"Your time: 2:40", "New time record!", "", ""}, result(b, 1, 1, 1, 240));
        assertEquals(3, b.bestPositions[1]);
        // First on all of tracks 0 to 7 opens track 8.
        for (int i = 0; i < 8; i++) {
            b.bestPositions[i] = 1;
        }
        assertEquals("New track unlocked!", result(b, 0, 7, 1, 500)[2]);
        // Bit 8 is set; bit 9 stays clear until the time rule below.
        assertEquals(0x100, b.unlockedTracks & 0x100);
        assertEquals(0, b.unlockedTracks & 0x200);
        // All of tracks 0 to 7 under their pace opens track 9.
        for (int i = 0; i < 8; i++) {
            // One under each pace limit.
            b.bestTimes[i] = TrackConfig.paceLimits[i] - 1;
        }
        assertEquals("New track unlocked!", result(b, 0, 6, 2, 500)[1]);
        assertEquals(0x300, b.unlockedTracks & 0x300);
    }

    public static void trackListRule(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // 0x13 has bits 0, 1 and 4 set, so the list shows three names, then "???" for the rest.
        b.unlockedTracks = 0x13;
        choose(b, 1);
        choose(b, 0);
        assertArrayEquals(new String[] {"Forest", "Canyon Sunrise", "Cornfields", "???", "???", "???", "???", "???", "???", "???"},
                b.menu.items);
        // Entry 2 is the third set bit, track 4, and raceIndex follows the track.
        choose(b, 2);
        assertEquals(4, b.raceIndex);
        assertEquals(4, b.game.trackIndex);
        // Two Backs return to the mode list, where entry 0 opens the track list again.
        back(b);
        back(b);
        // With all ten bits set, entry 9 maps straight to track 9.
        b.unlockedTracks = 0x3ff;
        choose(b, 0);
        choose(b, 9);
        assertEquals(9, b.game.trackIndex);
    }

    // --- options ---

    public static void options(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        assertEquals(5, b.menu.mode2);
        assertArrayEquals(new String[] {"Sounds On", "Shakes On", "Done"}, b.menu.items);
    }

    public static void toggled(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        assertArrayEquals(new String[] {"Sounds Off", "Shakes Off", "Done"}, b.menu.items);
        assertFalse(b.game.soundEnabled);
        assertFalse(RaceCanvas.vibrationEnabled);
    }

    public static void restored(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // Leaving by the right soft key undoes the toggles: both are on again.
        assertEquals(0, b.menu.mode2);
        assertTrue(b.game.soundEnabled);
        assertTrue(RaceCanvas.vibrationEnabled);
    }

    public static void kept(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // Leaving by Done keeps both off.
        assertEquals(0, b.menu.mode2);
        assertFalse(b.game.soundEnabled);
        assertFalse(RaceCanvas.vibrationEnabled);
    }

    // --- records pages, help ---

    static void key(ButtonMidlet b, int code) {
        // During a fade, 48 (the 0 key) goes first to skip it, so the code reaches the idle menu.
        if (b.menu.fading) {
            b.menu.keyPressed(48);
        }
        b.menu.keyPressed(code);
    }

    public static void records(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        // Code 0 sends no key for the first page; then RIGHT (-4) goes 10 to 11, LEFT (-3) back to
        // 10, LEFT again to 19, and SELECT (-5) to 10.
        int[] codes = {0, -4, -3, -3, -5};
        int[] pages = {10, 11, 10, 19, 10};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != 0) {
                key(b, codes[i]);
            }
            assertEquals(pages[i], b.menu.mode2);
            // Each page is painted, so its drawing runs too.
            Host.paint(b.menu, 96, 65);
        }
        // The right soft key leaves for the main menu.
        key(b, -7);
        assertEquals(0, b.menu.mode2);
    }

    public static void help(MIDlet m) throws Exception {
        ButtonMidlet b = (ButtonMidlet) m;
        assertEquals(4, b.menu.mode2);
        // Entry 0 steps through pages 24 to 26 by Select, and a fourth Select returns to mode 4.
        int[] pages = {24, 25, 26};
        choose(b, 0);
        for (int i = 0; i < 3; i++) {
            assertEquals(pages[i], b.menu.mode2);
            Host.paint(b.menu, 96, 65);
            choose(b, 0);
        }
        assertEquals(4, b.menu.mode2);
        // Entry 1 shows mode 6 and entry 2 mode 8; each Back returns to the help list.
        choose(b, 1);
        assertEquals(6, b.menu.mode2);
        back(b);
        choose(b, 2);
        assertEquals(8, b.menu.mode2);
        back(b);
        assertEquals(4, b.menu.mode2);
    }

    // --- exit and the saved record ---

    public static void setRecords(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        // Values unlike the defaults from fresh, so a saved and reloaded record can be told apart
        // from a fresh start.
        b.bestPositions[3] = 2;
        b.bestTimes[3] = 123;
        b.unlockedTracks = 0x8f;
        b.game.soundEnabled = false;
    }

    public static void loadedRecord(MIDlet m) {
        ButtonMidlet b = (ButtonMidlet) m;
        assertEquals(2, b.bestPositions[3]);
        assertEquals(123, b.bestTimes[3]);
        assertEquals(0x8f, b.unlockedTracks);
        assertFalse(b.game.soundEnabled);
    }

    public static void savedRecord(MIDlet m) throws Exception {
        // With false the store is not created, so opening fails if exit saved nothing.
        RecordStore store = RecordStore.openRecordStore("Button", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // 84 bytes: 2 leading bytes, then ten blocks of 8 read as place and time ints, then a
        // short of unlock bits, 2 + 80 + 2.
        assertEquals(84, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte());
        // Skips the blocks of tracks 0 to 2, 24 bytes, so track 3's place and time sit at bytes 26
        // and 30.
        in.skip(3 * 8);
        assertEquals(2, in.readInt());
        assertEquals(123, in.readInt());
        // Skips the blocks of tracks 4 to 9, 48 bytes, to the short at byte 82.
        in.skip(6 * 8);
        assertEquals(0x8f, in.readShort());
    }
}
