package com.bradetro.j2me.button;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The main MIDlet class for the Button driving game.
 * Manages the menu system, game canvas lifecycle, audio playback,
 * and persistent record storage via RMS.
 */
public class ButtonMidlet extends MIDlet implements CommandListener {

    /** Back navigation command. */
    private final static Command backCommand = new Command("Back", Command.EXIT, 1);

    /** Selection command for menu items. */
    private final static Command selectCommand = new Command("Select", Command.OK, 1);

    /** Display reference for switching current screen. */
    public Display display;

    /** Main and sub menu canvas. */
    public TrackMenu menu;

    /** Primary racing game canvas. */
    public RaceCanvas game;

    /** Bitmask of unlocked tracks, one bit per track. */
    public short unlockedTracks = 0x0f;

    /** Best finishing position per track (lower is better). */
    public int[] bestPositions;

    /** Best times per track (lower is better, 0 = no record). */
    public int[] bestTimes;

    /** Currently active game mode (0 = quick race, 1 = time trial, 2 = cup). */
    public int gameMode;

    /** Sound played by {@link #playMusic}. */
    public Sound musicSound;

    /** Sound played by {@link #playEffect}. */
    public Sound effectSound;

    /** Saved sound-enabled state, restored on menu cancel. */
    public boolean savedSound;

    /** Saved shake state, restored on menu cancel. */
    public boolean savedShake;

    /** Index of currently selected track. */
    public int raceIndex;

    /** Set whenever a new menu screen is shown. */
    public boolean transitioning = false;

    public boolean dirty;

    /** Set when the splash is not 96 wide: every race sheet then loses its last pixel column and row. */
    public boolean trimImages;

    /** Default best-position values for all tracks (4th place). */
    public final static int[] defaultPositions = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    /** Default best-time values for all tracks. */
    public final static int[] defaultTimes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Main menu item labels. */
    public final static String[] mainMenuItems = {"Continue", "New Game", "Options", "Records", "Help", "Exit"};

    /** Game mode selection labels. */
    public final static String[] modeItems = {"Quick Race", "Time Trial", "Cup"};

    /** Track names. */
    public final static String[] trackNames = {"Forest", "Canyon Sunrise", "Arctic", "Big City", "Cornfields", "Desert Gulch", "Antarctic", "City Night", "Deep Space", "Another World"};

    /** Help sub-menu labels. */
    public final static String[] helpItems = {"Game Help", "Controls", "About"};

    /** Main options menu labels. */
    public final static String[] optionItems = {"Sounds On", "Shakes On", "Done"};

    /** Sound toggle menu labels. */
    public final static String[] soundItems = {"Sounds On", "Done"};

    /** Post-race menu labels. */
    public final static String[] pauseItems = {"Yes", "Change Track", "Change Racer", "Exit"};

    /** Highest track bit in the unlock mask. */
    public final static int allTracksMask = 2 << ButtonMidlet.trackNames.length - 2;

    /** Cup race score per character (indexed by character ID). */
    public static int[] scores;

    /** Cup race ranking order (character indices sorted by score). */
    public static int[] rankOrder;

    /**
     * MIDlet entry point. Called by the MIDP runtime after constructor.
     * Initializes the display, creates the game canvas, loads records,
     * and shows the main menu.
     */
    public void startApp() {
        // startApp runs again on resume: the race, menu and records stay, and a race that was on
        // screen goes to the menu paused, as the right soft key does.
        if (display != null) {
            if (display.getCurrent() == game) {
                game.keyPressed(-7);
            }
            return;
        }
        // The canvas is created before loadRecords, which writes the saved sound flag into
        // game.soundEnabled.
        display = Display.getDisplay(this);
        game = new RaceCanvas(this, raceIndex);
        loadRecords();
        showMenu(true);
    }

    /**
     * Creates the main menu canvas, loads sound resources, displays it,
     * enables backlight, and triggers GC.
     *
     * @param animate passed on to the menu canvas
     */
    public void showMenu(boolean animate) {
        transitioning = true;
        menu = new TrackMenu(this, mainMenuItems, 0, animate);
        menu.setCommandListener(this);
        // Both menu sounds come from the "courses" data. loadSound reads a 2-byte length at each
        // offset and copies the data that follows it.
        final byte[] courseData = ImageLoader.loadBytes("courses", true);
        musicSound = ImageLoader.loadSound(courseData, 4953);
        effectSound = ImageLoader.loadSound(courseData, 4936);
        display.setCurrent(menu);
        // Light 0 is set to full brightness, 100.
        DeviceControl.setLights(0, 100);
        // Collects the previous menu and sounds, which the assignments above have just replaced.
        System.gc();
    }

    /**
     * MIDlet pause callback. Pauses the game while
     * the app is in the background.
     */
    public void pauseApp() {
        game.pause();
    }

    /**
     * MIDlet destroy callback. Saves records, nulls all references, and
     * notifies the runtime that destruction is complete.
     *
     * @param unconditional true if destruction was forced by the runtime
     */
    public void destroyApp(final boolean unconditional) {
        // Records are saved before game is cleared, because saveRecords reads game.soundEnabled.
        saveRecords();
        display.setCurrent(null);
        game = null;
        if (menu != null) {
            menu.setCommandListener(null);
        }
        menu = null;
        System.gc();
        notifyDestroyed();
    }

    /**
     * Central command handler. All menu navigation from the main menu,
     * mode select, track select, options, post-race menu, and help screens
     * routes through here based on the current menu state ({@code mode2}).
     *
     * @param command the command that was invoked
     * @param displayable the displayable that received the command
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (displayable == menu) {
            // Back-type commands move one screen up, based on the menu state in mode2.
            if (command.getCommandType() == Command.BACK) {
                switch (menu.mode2) {
                    case 0: {
                        destroyApp(true);
                        break;
                    }
                    case 5:
                    case 4:
                    case 1: {
                        // Cancelling the options screen (5) restores the sound and shake values
                        // captured when it was opened.
                        if (menu.mode2 == 5) {
                            game.soundEnabled = savedSound;
                            RaceCanvas.vibrationEnabled = savedShake;
                        }
                        menu.showTextMenu(ButtonMidlet.mainMenuItems, 0);
                        break;
                    }
                    case 2: {
                        menu.showTextMenu(ButtonMidlet.modeItems, 1);
                        break;
                    }
                    case 3: {
                        // Cup mode has no track choice, so from racer select it goes back to the
                        // mode list.
                        if (gameMode == 2) {
                            menu.showTextMenu(ButtonMidlet.modeItems, 1);
                            break;
                        }
                        menu.showTextMenu(buildTrackList(), 2);
                        break;
                    }
                    // Every help page, including 24 to 26, returns to the help menu.
                    case 26:
                    case 25:
                    case 24:
                    case 8:
                    case 6: {
                        menu.showTextMenu(ButtonMidlet.helpItems, 4);
                        break;
                    }
                }
                // Records pages 10 to 19 return to the main menu. The null check is needed because
                // destroyApp in case 0 clears menu.
                if (menu != null && menu.mode2 >= 10 && menu.mode2 < 20) {
                    menu.showTextMenu(ButtonMidlet.mainMenuItems, 0);
                }
                return;
            }
            // While the menu is fading, the select command does nothing.
            if (command == selectCommand) {
                if (!menu.fading) {
                    menu.showMessage(ButtonMidlet.mainMenuItems[menu.selectedIndex]);
                    return;
                }
            }
            else {
                // Other commands act on the highlighted entry of the current menu state.
                switch (menu.mode2) {
                    case 0: {
                        switch (menu.selectedIndex) {
                            case 0: {
                                // Continue resumes the existing race. showGame skips reloading
                                // while game.paused is set.
                                showGame();
                                break;
                            }
                            case 1: {
                                menu.showTextMenu(ButtonMidlet.modeItems, 1);
                                // Clearing paused makes showGame load fresh resources for the new
                                // race.
                                game.paused = false;
                                game.release();
                                break;
                            }
                            case 2: {
                                // Snapshot taken so that Back from options (5) can undo the
                                // changes.
                                savedSound = game.soundEnabled;
                                savedShake = RaceCanvas.vibrationEnabled;
                                menu.showTextMenu(ButtonMidlet.optionItems, 5);
                                menu.mode = 2;
                                break;
                            }
                            case 3: {
                                menu.slideIn(19, true);
                                break;
                            }
                            case 4: {
                                menu.showTextMenu(ButtonMidlet.helpItems, 4);
                                break;
                            }
                            case 5: {
                                destroyApp(true);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Menu indices match the mode numbers: 0 quick race, 1 time trial, 2 cup.
                        gameMode = menu.selectedIndex;
                        switch (menu.selectedIndex) {
                            case 0: {
                                game.gameMode = 0;
                                menu.showTextMenu(buildTrackList(), 2);
                                break;
                            }
                            case 1: {
                                game.gameMode = 1;
                                menu.showTextMenu(buildTrackList(), 2);
                                break;
                            }
                            case 2: {
                                // A cup always starts on track 0 with all four racer scores at
                                // zero.
                                raceIndex = (game.trackIndex = 0);
                                scores = new int[4];
                                scores[0] = scores[1] = scores[2] = scores[3] = 0;
                                game.gameMode = 2;
                                menu.showImageMenu(3, null);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Map the selected entry to the index of the matching unlocked track
                        raceIndex = -1;
                        int bit = 1;
                        // The list from buildTrackList shows unlocked tracks in ascending index
                        // order, so entry k is the k-th set bit. For example, with mask 0x13 (bits
                        // 0, 1 and 4), entry 2 gives raceIndex 4.
                        for (int i = 0; i <= menu.selectedIndex; ++i) {
                            while ((unlockedTracks & bit) != bit) {
                                bit <<= 1;
                                ++raceIndex;
                            }
                            bit <<= 1;
                            ++raceIndex;
                        }
                        game.trackIndex = raceIndex;
                        menu.showImageMenu(3, null);
                        break;
                    }
                    case 3: {
                        // The racer picked in the image menu (3) becomes the player's character
                        // index.
                        game.localIndex = menu.selectedIndex;
                        showGame();
                        break;
                    }
                    case 4: {
                        switch (menu.selectedIndex) {
                            case 0: {
                                // Game Help opens page 24, which chains through 25 and 26.
                                menu.showPage(24);
                                break;
                            }
                            case 1: {
                                menu.showPage(6);
                                break;
                            }
                            case 2: {
                                menu.showPage(8);
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (menu.selectedIndex) {
                            case 0: {
                                if (game.soundEnabled) {
                                    menu.items[0] = "Sounds On";
                                    break;
                                }
                                menu.items[0] = "Sounds Off";
                                break;
                            }
                            case 1: {
                                // The shake setting toggles at once. Back restores savedShake,
                                // while Done keeps the change.
                                RaceCanvas.vibrationEnabled = !RaceCanvas.vibrationEnabled;
                                if (RaceCanvas.vibrationEnabled) {
                                    menu.items[1] = "Shakes On";
                                    break;
                                }
                                menu.items[1] = "Shakes Off";
                                break;
                            }
                            case 2: {
                                menu.showTextMenu(ButtonMidlet.mainMenuItems, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 20: {
                        // Outside cup mode the results lead to the post-race menu (21). In a cup
                        // they lead to the points-per-place screen (22).
                        if (gameMode != 2) {
                            menu.showTextMenu(ButtonMidlet.pauseItems, 21);
                            break;
                        }
                        showRanking(rankOrder, false);
                        break;
                    }
                    case 21: {
                        // The finished race is released before whichever option is taken.
                        game.release();
                        switch (menu.selectedIndex) {
                            case 0: {
                                showGame();
                                break;
                            }
                            case 1: {
                                menu.showTextMenu(buildTrackList(), 2);
                                break;
                            }
                            case 2: {
                                menu.showImageMenu(3, null);
                                break;
                            }
                            case 3: {
                                menu.showTextMenu(ButtonMidlet.mainMenuItems, 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 22: {
                        // Racer indices are sorted by score, highest first. Swapping only on
                        // strictly lower scores keeps ties in index order.
                        rankOrder = new int[4];
                        for (int i = 0; i < rankOrder.length; ++i) {
                            rankOrder[i] = i;
                        }
                        // Bubble sort by score, highest first
                        for (int i = 0; i < 3; ++i) {
                            for (int j = 1; j < 4 - i; ++j) {
                                if (scores[rankOrder[j - 1]] < scores[rankOrder[j]]) {
                                    final int swap = rankOrder[j - 1];
                                    rankOrder[j - 1] = rankOrder[j];
                                    rankOrder[j] = swap;
                                }
                            }
                        }
                        // true shows the standings with scores, which sets state 23.
                        showRanking(rankOrder, true);
                        break;
                    }
                    case 23: {
                        // A cup runs tracks 0 to 7. After the eighth race it returns to the main
                        // menu.
                        ++raceIndex;
                        game.release();
                        if (raceIndex < 8) {
                            game.trackIndex = raceIndex;
                            showGame();
                            break;
                        }
                        menu.showTextMenu(ButtonMidlet.mainMenuItems, 0);
                        break;
                    }
                    case 24:
                    case 25: {
                        // Help pages advance 24 to 25 to 26. mode2 is incremented before showPage
                        // reads it.
                        menu.showPage(++menu.mode2);
                        break;
                    }
                    case 26: {
                        menu.showTextMenu(ButtonMidlet.helpItems, 4);
                        break;
                    }
                }
                // Each non-back command on a records page moves to the next page, wrapping 19 back
                // to 10.
                if (menu != null && menu.mode2 >= 10 && menu.mode2 < 20) {
                    ++menu.mode2;
                    if (menu.mode2 >= 20) {
                        menu.mode2 = 10;
                    }
                    menu.slideIn(menu.mode2, true);
                }
            }
        }
    }

    /**
     * Releases the menu, loads game resources unless the game is paused,
     * starts the {@link RaceCanvas}, and transitions to the game screen.
     */
    public final void showGame() {
        // Menu images are freed before race data is loaded, to make heap room.
        menu.releaseImages();
        menu = null;
        System.gc();
        // A paused game keeps its loaded track, sounds and images.
        if (!game.paused) {
            final byte[] courseData = ImageLoader.loadBytes("courses", true);
            game.loadSounds(courseData);
            // The same "courses" data supplies both the race sounds and the track. raceIndex must
            // match game.trackIndex.
            game.loadTrack(raceIndex, courseData);
            System.gc();
            final byte[] metadata = ImageLoader.loadBytes("metadata", true);
            game.loadImages(metadata);
            game.setupRace(metadata);
            System.gc();
        }
        game.start();
        display.setCurrent(game);
    }

    /**
     * Builds an array of visible track names for the track selection menu.
     * Slots beyond the number of unlocked tracks are filled with "???"
     * placeholders.
     *
     * @return array of track name strings
     */
    public final String[] buildTrackList() {
        int n = 0;
        // allTracksMask is 2 << 8 = 0x200 (bit 9), so the loop counts bits 0 to 9, one for each of
        // the ten tracks.
        for (int i = 1; i <= allTracksMask; i <<= 1) {
            if ((unlockedTracks & i) == i) {
                ++n;
            }
        }
        int nameIndex = trackNames.length;
        // There are always ten slots, and the last 10 - n of them are "???".
        final String[] names = new String[10];
        for (int slot = names.length; slot > n; --slot) {
            names[slot - 1] = "???";
        }
        // Walks from the highest track down and fills from slot n-1 downward, so names appear in
        // ascending track order. With mask 0x0f the list is Forest, Canyon Sunrise, Arctic, Big
        // City, then six "???".
        for (int j = allTracksMask; j > 0; j >>= 1) {
            if ((unlockedTracks & j) == j) {
                names[--n] = trackNames[nameIndex - 1];
            }
            --nameIndex;
        }
        return names;
    }

    /** Stores the cup ranking order and shows the race results screen. */
    public final void showRaceResults(final int[] rankOrder) {
        ButtonMidlet.rankOrder = rankOrder;
        buildResultScreen();
    }

    /**
     * Builds the post-race results screen showing the player's finishing
     * position or time, checks for new records, updates unlocked tracks,
     * and displays the results in a text menu.
     */
    public final void buildResultScreen() {
        transitioning = true;
        final String[] lines = {"", "", "", ""};
        if (gameMode == 1) {
            // Time trial: split the time into digits for display
            game.timerHundreds = game.bestTime / 100;
            game.timerTens = game.bestTime / 10 % 10;
            game.timerOnes = game.bestTime % 10;
            lines[0] = "Your time: " + game.timerHundreds + ":" + game.timerTens + "" + game.timerOnes;
            // Time trial sets position 4, the default best, so it never counts as a position
            // record.
            game.position = 4;
        }
        else {
            lines[0] = "Your position: " + game.position;
        }
        int n = 1;
        // Check for new position record
        if (bestPositions[game.trackIndex] > game.position) {
            lines[n++] = "New position record!";
            bestPositions[game.trackIndex] = game.position;
        }
        // Check for new time record
        if (bestTimes[game.trackIndex] > game.bestTime || bestTimes[game.trackIndex] == 0) {
            lines[n++] = "New time record!";
            bestTimes[game.trackIndex] = game.bestTime;
        }
        // Winning one of the first four tracks unlocks the track four places later
        if (game.trackIndex < 4 && (unlockedTracks & 1 << 4 + game.trackIndex) != 1 << 4 + game.trackIndex && game.position == 1) {
            lines[n++] = "New track unlocked!";
            unlockedTracks |= 1 << 4 + game.trackIndex;
        }
        // Unlock bit 8 when the first eight tracks have all been won
        boolean allWon = true;
        for (int i = 0; i < 8; ++i) {
            // Bit 8 needs a first place on each of tracks 0 to 7.
            allWon = (bestPositions[i] == 1 && allWon);
        }
        // unlockedByWins is reused below to avoid a second unlock message.
        final boolean unlockedByWins = allWon && (unlockedTracks & 0x100) == 0x0;
        if (unlockedByWins) {
            lines[n++] = "New track unlocked!";
            unlockedTracks |= 0x100;
        }
        // Unlock bit 9 when the first eight tracks all have times below their limits
        boolean allUnderPace = true;
        for (int j = 0; j < 8; ++j) {
            // Each of tracks 0 to 7 needs a recorded, nonzero time strictly below its paceLimits
            // entry.
            allUnderPace = (allUnderPace && TrackConfig.paceLimits[j] > bestTimes[j] && bestTimes[j] != 0);
        }
        if (allUnderPace && (unlockedTracks & 0x200) == 0x0) {
            // The message is added only when neither unlock above fired this race. The bit itself
            // is set regardless.
            if (!unlockedByWins && (game.trackIndex >= 4 || (unlockedTracks & 1 << 4 + game.trackIndex) == 0x1 << 4 + game.trackIndex || game.position != 1)) {
                lines[n++] = "New track unlocked!";
            }
            unlockedTracks |= 0x200;
        }
        // Results screen state 20. Its select action leads to the post-race menu or the cup
        // ranking.
        menu = new TrackMenu(this, lines, 20, false);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    /**
     * Shows the cup ranking screen with each racer's portrait.
     *
     * @param racers racer indices in display order
     * @param showScores true to label the racers with their cup scores, false to show the points per place
     */
    public final void showRanking(final int[] racers, final boolean showScores) {
        // The default labels are the points awarded for 1st to 4th place.
        final String[] labels = {"+4", "+3", "+2", "+1"};
        if (showScores) {
            labels[0] = "" + scores[racers[0]];
            labels[1] = "" + scores[racers[1]];
            labels[2] = "" + scores[racers[2]];
            labels[3] = "" + scores[racers[3]];
        }
        final Image[] portraits = new Image[4];
        for (int i = 0; i < 4; ++i) {
            String portrait = null;
            // Maps a racer index to its portrait. Any index above 2 shows "snake".
            switch (racers[i]) {
                case 0: {
                    portrait = "geneva";
                    break;
                }
                case 1: {
                    portrait = "panda";
                    break;
                }
                case 2: {
                    portrait = "monkey";
                    break;
                }
                default: {
                    portrait = "snake";
                    break;
                }
            }
            portraits[i] = ImageLoader.loadImage(portrait);
        }
        transitioning = true;
        // State 22 shows points per place, and selecting there sorts and shows the standings.
        // State 23 shows the standings, and selecting there starts the next cup track.
        menu = new TrackMenu(this, showScores ? 23 : 22, labels, portraits);
        menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    /**
     * Loads saved game data from the RMS record store "Button".
     * Reads sound/shake toggles, per-track best positions and times,
     * and the unlocked tracks bitmask. Falls back to defaults if no record
     * exists or on any I/O error.
     */
    public void loadRecords() {
        RecordStore store = null;
        try {
            bestPositions = new int[10];
            bestTimes = new int[10];
            // false means the store is not created. A missing store throws, and the catch falls
            // back to defaults.
            store = RecordStore.openRecordStore("Button", false);
            if (store != null && store.getNumRecords() > 0) {
                // Only the first record is read.
                final RecordEnumeration records = store.enumerateRecords(null, null, false);
                final ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
                final DataInputStream in = new DataInputStream(bytes);
                // The layout must match saveRecords: two flag bytes, then ten (position, time) int
                // pairs, then the short mask, 84 bytes in all.
                game.soundEnabled = in.readByte() == 1;
                RaceCanvas.vibrationEnabled = in.readByte() == 1;
                for (int i = 0; i < bestPositions.length; ++i) {
                    bestPositions[i] = in.readInt();
                    bestTimes[i] = in.readInt();
                }
                unlockedTracks = in.readShort();
                // Returning here still runs the finally block, which closes the store.
                return;
            }
            // resetRecords leaves unlockedTracks and the sound and shake flags as they are.
            resetRecords();
        }
        catch (Exception ex) {
            resetRecords();
        }
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Saves current game data to the RMS record store "Button".
     * Writes sound/shake toggles, per-track best positions and times,
     * and the unlocked tracks bitmask. Updates the existing record or
     * creates a new one if none exists. Shows a warning alert if the
     * record store is full.
     */
    public void saveRecords() {
        RecordStore store = null;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte((byte)(game.soundEnabled ? 1 : 0));
            out.writeByte((byte)(RaceCanvas.vibrationEnabled ? 1 : 0));
            for (int i = 0; i < bestPositions.length; ++i) {
                out.writeInt(bestPositions[i]);
                out.writeInt(bestTimes[i]);
            }
            out.writeShort(unlockedTracks);
            out.flush();
            final byte[] record = bytes.toByteArray();
            // true creates the store on first save.
            final RecordEnumeration records = (store = RecordStore.openRecordStore("Button", true)).enumerateRecords(null, null, false);
            // Overwrites the existing record so the store holds a single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(records.nextRecordId(), record, 0, record.length);
                return;
            }
            store.addRecord(record, 0, record.length);
        }
        catch (RecordStoreFullException ex) {
            // Only a full store is reported to the player. Any other failure is dropped so that
            // destroyApp still completes.
            final Alert alert;
            (alert = new Alert("Warning", "Memory shortage: High scores will not be saved.", null, AlertType.WARNING)).setTimeout(5000);
            display.setCurrent(alert);
        }
        catch (Exception ex2) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex3) {}
        }
    }

    /**
     * Plays the given sound if sound is enabled and the sound object is non-null.
     * Silently disables sound on any playback exception.
     *
     * @param sound the sound to play
     */
    public void playSound(final Sound sound) {
        if (game.soundEnabled && sound != null) {
            try {
                // A loop count of 1 plays the sound once.
                sound.play(1);
            }
            catch (Exception ex) {
                // A playback failure turns sound off for the session. That state is then saved
                // with the records.
                game.soundEnabled = false;
            }
        }
    }

    /**
     * Resets the per-track best positions and times to their
     * default values.
     */
    public void resetRecords() {
        bestPositions = ButtonMidlet.defaultPositions;
        bestTimes = ButtonMidlet.defaultTimes;
    }

    /**
     * Plays the effect sound unless one of the post-race screens is showing.
     */
    public void playEffect() {
        // States 20 to 23 are the results and ranking screens, which play no effect sound.
        if (menu.mode2 != 21 && menu.mode2 != 23 && menu.mode2 != 22 && menu.mode2 != 20) {
            playSound(effectSound);
        }
    }

    /** Plays the music sound. */
    public void playMusic() {
        playSound(musicSound);
    }

}
