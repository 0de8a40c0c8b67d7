/*
 * Runs the game's lifecycle and all of its menu screens through one shared Callback instance,
 * menu, which each show method refills and tags with a numeric type code. commandAction reads
 * menu.type and menu.selected to route each softkey press to the next screen or to a race on
 * raceView, and ignores input while raceView.loading is set. Progress (sound and vibra flags,
 * unlocked tracks as a bitmask, unlocked car count, ten lap records and a bitmask of won tracks
 * taken from menu.marked) lives in one record of the "Colin" record store. saveRecords writes it
 * and destroyApp calls it; the constructor reads it back through loadRecords. unlockTrack and
 * recordLapTime change that state from race results, and the rebuild methods keep the menu name
 * lists in step with it.
 */
package com.bradetro.j2me.colin;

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
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Application class for the game.
 * 
 * Handles top level screens/menus.
 * All menu commands are dispatched from here.
 */
public class ColinMidlet extends MIDlet implements CommandListener
{
    // track and car lists
    public static final String[] trackNames = {"1-NY", "2-Paris", "3-NY II", "4-Paris II", "5-Tokyo", "6-Paris III",
                                               "7-Tokyo II", "8-Tokyo III", "9-NY III", "10-Paris IV"};

    /**
     * Order matters: rebuildCarNames exposes the first unlockedCars entries, showRaceResult names
     * carNames[unlockedCars - 1] as the newest car, and showCarData loads images 0 to 2 in this
     * order.
     */
    public static final String[] carNames = {"Vela Elise", "Vela Elan", "Vela Elise 111S"};
    /**
     * Indexed by place - 1 in showRaceResult, so finishing places run from 1 to 4.
     */
    public static final String[] positionNames = {"1st", "2nd", "3rd", "4th"};

    // menu structure
    public static String[] mainMenuItems = {"Continue", "New Race", "Options", "Lap Records", "Help", "Demo", "Quit"};

    /**
     * Starts in step with the default unlockedMask of 3 (tracks 0 and 1); rebuildTrackNames
     * replaces it whenever the mask changes.
     */
    public static String[] unlockedTrackNames = {trackNames[0], trackNames[1]};
    /**
     * A trailing " *" marks an enabled setting; updateOptionLabels rebuilds the array and
     * commandAction rewrites entry 0 when sound is toggled.
     */
    public static String[] optionItems = {"Sounds *", "Vibra *"};
    /**
     * Order must match the menu.selected cases under type 4 in commandAction: 0 gameplay, 1 car
     * data, 2 controls, 3 credits.
     */
    public static final String[] helpTitles = {"Gameplay", "Car Data", "Controls", "Credits"};
    /**
     * Always a prefix of carNames whose length is unlockedCars; the list index chosen here becomes
     * raceView.variant.
     */
    public static String[] unlockedCarNames = {carNames[0]};

    // help screen elements
    public static final String controlsText[] = {"Accelerate: 2 \nBrake: 8 \nLeft: 4 \nRight: 6 \nAcc+Turn: 1 and 3 \nBrake+Turn: 7 and 9"};
    /**
     * Shown as pages by showGameplayHelp under menu type 6.
     */
    public static final String gameplayText[] = {"Race your chosen Vela car against 3 opponents on 10 tracks set in New York, Tokyo and Paris.",
                                                 "Win races to unlock tracks and faster Vela race cars."};

    /**
     * One page per car, in the same order as carNames and the car images loaded by showCarData.
     */
    public static final String carDataText[] = {"Vela Elise (mk I)\nTop Speed: 126mph \n0-60: 5.9 secs",
                                                "Vela Elan \n(Win on 3 tracks to unlock) \nTop Speed: 137mph \n0-60: 6.7 secs",
                                                "Vela Elise 111S (mk III)\n(Win on 6 tracks to unlock) \nTop Speed: 140mph \n0-60: 5.4 secs"};

    public static final String creditsText[] = {"Copyright © 2003 Northgate Games Inc \nwww.northgatemobile.example",
                                                "All Vela trademarks used within Vela City Racing are trademarks of Vela Motors Inc and are used under license by Northgate Games Inc.",
                                                "Game Design: \nAlex Grant \nProgramming: \nSam Porter \nJamie Lowe \nRobin Hale \nCasey Ford \nArtwork: \nMorgan Reid \nProject Management: \nTaylor Quinn \nQA: \nJordan Blake"};

    /**
     * Used when more than one car is unlocked; commandAction then maps index 2 to car select and 3
     * to the main menu.
     */
    public static final String retryMenuItems[] = {"Try Again", "Change Track", "Change Car", "Main Menu"};
    /**
     * Used with a single car; without "Change Car", index 2 means the main menu.
     */
    public static final String retryMenuItemsShort[] = {"Try Again", "Change Track", "Main Menu"};


    // screen components
    public Callback menu;
    /**
     * Set in startApp and dropped to null by showMainMenu once the menu takes over.
     */
    public SplashCanvas loadingScreen;
    /**
     * Built as a DemoCanvas; its isSoundSupported and isDemoMode answers decide which options
     * updateOptionLabels offers.
     */
    public RaceCanvas raceView;

    /**
     * The MIDlet's own Display; every screen change goes through it.
     */
    public Display display;
    /**
     * Persisted by saveRecords and applied to raceView by updateOptionLabels and by the sound
     * toggle in commandAction.
     */
    public boolean soundsOn;
    /**
     * Persisted alongside soundsOn and passed to raceView.setDebugMode.
     */
    public boolean vibraOn;

    /**
     * Flipped only by toggleOptions(false), which alternates between backing out to the main menu
     * and refreshing the menu.
     */
    public boolean optionsOpen;
    /**
     * Set by startRace and restartRace, cleared by showRaceResult.
     */
    public boolean raceActive;
    /**
     * Keeps the idle demo from starting: true while a race is active and from destroyApp on.
     */
    public boolean exitRequested;

    // phone DB state
    public int[] lapRecords;
    /**
     * Number of set bits in unlockedMask; rebuildTrackNames and showTrackSelect size their arrays
     * from it, so both values must change together as unlockTrack does.
     */
    public int unlockedTracks;
    /**
     * Bit i set means track i (trackNames[i]) is unlocked; only bits 0 to 9 are read.
     */
    public int unlockedMask;
    /**
     * How many leading entries of carNames are usable, from 1 up to 3.
     */
    public int unlockedCars;
    /**
     * Track opened by the latest unlockTrack call, read by showRaceResult for its "unlocked!"
     * line.
     */
    public int lastTrackIndex;

    /**
     * Sets defaults first so that a missing or unreadable record store still leaves a playable
     * first state.
     */
    public ColinMidlet()
    {
        soundsOn = true;
        vibraOn = true;
        optionsOpen = false;

        // One entry per track; 0 means no time recorded yet, which recordLapTime treats as empty.
        lapRecords = new int[10];
        // Two tracks to go with mask 3 (binary 11: bits 0 and 1).
        unlockedTracks = 2;
        unlockedMask = 3;
        unlockedCars = 1;

        raceView = new DemoCanvas(this);
        display = Display.getDisplay(this);

        // The menu must exist before loadRecords, which writes into menu.marked.
        menu = new Callback(this, mainMenuItems, 0, "Select",
                    "Quit", "Vela Challenge");

        // Overwrites the defaults above when a saved record exists and rebuilds the unlocked name
        // lists.
        loadRecords();
        // Must follow loadRecords so the saved soundsOn and vibraOn reach raceView and the option
        // labels.
        updateOptionLabels(); // also applies options
    }

    /**
     * Rebuilds option menu state to match current settings.
     * Applies settings to raceView / menu.
     */
    public void updateOptionLabels()
    {
        // Four layouts: sound and vibra, sound alone with "*" when on, vibra alone, or no options
        // at all; each also pushes the flags to raceView.
        if(raceView.isSoundSupported()) {
    
            // Outside demo mode vibra is forced off through setDebugMode(false) and only the sound
            // item is listed.
            if (raceView.isDemoMode())
            {
                // both sound and vibra options available
                raceView.setDebugMode(vibraOn);
                raceView.setSoundEnabled(soundsOn);
    
                // menu items
                optionItems = new String[2];
                optionItems[0] = soundsOn ? "Sounds *" : "Sounds";
                optionItems[1] = vibraOn ? "Vibra *" : "Vibra";
                return;
            }
            else if (soundsOn)
            {
                raceView.setDebugMode(false);
                raceView.setSoundEnabled(soundsOn);
    
                // menu items
                optionItems = new String[1];
                optionItems[0] = "Sounds *";
                return;
            }
            else
            {
                raceView.setDebugMode(false);
                raceView.setSoundEnabled(soundsOn);
    
                // menu items
                optionItems = new String[1];
                optionItems[0] = "Sounds";
                return;
            }
        } else {
            // sound not supported - remove the option from the list
    
            if (raceView.isDemoMode())
            {
                // only the vibra option available
                raceView.setDebugMode(vibraOn);
                raceView.setSoundEnabled(false);
    
                // menu items
                if (vibraOn) {
                    optionItems = new String[1];
                    optionItems[0] = "Vibra *";
                } else {
                    optionItems = new String[1];
                    optionItems[0] = "Vibra";
                }
            } else {
                // no options available - drop the Options item from the main menu
                raceView.setDebugMode(false);
                raceView.setSoundEnabled(false);
                // Builds a main menu one item shorter that skips index 2 ("Options"): from 7
                // items, i jumps from 2 to 3, giving Continue, New Race, Lap Records, Help, Demo,
                // Quit.
                String[] newmainMenuItems = new String[mainMenuItems.length - 1];
    
                for (int i = 0, j = 0; i < mainMenuItems.length; i++) {
                    if (i == 2) {
                        i++;
                    }
                    newmainMenuItems[j++] = mainMenuItems[i];
                }
    
                mainMenuItems = newmainMenuItems;
            }
        }
    }

    public void startApp()
    {
        try
        {
            // The splash screen is shown first; its timer runs independently of the menu.
            loadingScreen = new SplashCanvas(this);

            loadingScreen.startTimer();

            display.setCurrent(loadingScreen);

            // Routes every command on the shared menu screen to commandAction.
            menu.setCommandListener(this);
        } catch(Throwable t) { }
    }


    public void pauseApp() { }

    public void destroyApp(boolean unconditional)
    {
        // Set before saving so the idle demo cannot start while the app shuts down.
        exitRequested = true;
        // Saving happens before notifyDestroyed, after which the MIDlet may not run again.
        saveRecords();
        notifyDestroyed();
    }


    /**
     * Serialises all progress into one byte record; field order and sizes must match loadRecords
     * exactly.
     */
    public void saveRecords()
    {
        RecordStore store = null;

        try
        {
            // serialise state
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Layout: two booleans, a byte of track count, an int mask, a byte of car count, ten
            // int lap times, then an int of won tracks, 52 bytes in all with ten tracks.
            dos.writeBoolean(soundsOn);
            dos.writeBoolean(vibraOn);
            // writeByte keeps only the low 8 bits, enough for counts of at most 10 tracks and 3
            // cars.
            dos.writeByte(unlockedTracks);
            dos.writeInt(unlockedMask);
            dos.writeByte(unlockedCars);
            for (int i = 0; i < lapRecords.length; i ++) {
                dos.writeInt(lapRecords[i]);
            }
    
            // Packs menu.marked into bits: marked[0] and marked[2] true gives 1 | 4 = 5.
            int mask = 0;

            for (int i = 0; i < menu.marked.length; i ++) {
                if (menu.marked[i]) mask |= (1 << i);
            }

            dos.writeInt(mask);
    
            dos.flush();

            byte[] record = baos.toByteArray();
    
            // save data
            store = RecordStore.openRecordStore("Colin", true);
            // Only the first record is ever used: it is overwritten when present, otherwise
            // created.
            RecordEnumeration rEnum = store.enumerateRecords(null, null, false);

            if (store.getNumRecords() > 0)
            {
                // overwrite existing records
                int id = rEnum.nextRecordId();
                store.setRecord(id, record, 0, record.length);
            }
            else
            {
                // append a new record
                store.addRecord(record, 0, record.length);
            }
            rEnum.destroy();
        }
        catch (Exception e)
        {
            // show alert to indicate the score could not be saved.
            Alert alert =
                new Alert("Warning", "Memory shortage: High scores will not be saved.", null, AlertType.WARNING);

            // The warning stays up for 10 seconds, then the display returns to the screen that was
            // current.
            alert.setTimeout(10000);
            Displayable current = display.getCurrent();

            display.setCurrent(alert, current);
        }
        finally
        {
            try
            {
                // Closing runs on both paths; a failure while closing is ignored.
                if (store != null) store.closeRecordStore();
            }
            catch (Exception e) { }
        }
    }


    /**
     * Restores what saveRecords wrote, reading fields in the same order.
     */
    public void loadRecords()
    {
        RecordStore store = null;

        try
        {
            // load saved data
            try
            {
                // Passing false means a missing store throws instead of being created, so a first
                // run keeps the constructor defaults.
                store = RecordStore.openRecordStore("Colin", false);
            }
            catch (RecordStoreNotFoundException e)
            {
                // no records found
                return;
            }

            // An existing but empty store also leaves the defaults in place.
            if ((store == null) || (store.getNumRecords() <= 0))
            {
                // no records found
                return;
            }

            RecordEnumeration rEnum = store.enumerateRecords(null, null, false);

            // parse data
            ByteArrayInputStream bais = new ByteArrayInputStream(rEnum.nextRecord());
            // The record bytes were already returned by nextRecord, so the enumeration can be
            // released before parsing.
            rEnum.destroy();
            DataInputStream dis = new DataInputStream(bais);

            // If the record ends early, a read throws and the later fields keep their defaults
            // while earlier ones keep the loaded values; the name lists are then not rebuilt.
            soundsOn = dis.readBoolean();
            vibraOn = dis.readBoolean();
            unlockedTracks = dis.readByte();
            unlockedMask = dis.readInt();
            unlockedCars = dis.readByte();
            for (int i = 0; i < lapRecords.length; i ++) {
                lapRecords[i] = dis.readInt();
            }

            int mask = dis.readInt();

            // Only sets marks for bits that are on; marks already true stay true.
            for (int i = 0; i < menu.marked.length; i ++) {
                if ((mask & (1 << i)) != 0) menu.marked[i] = true;
            }

            // update local state
            rebuildTrackNames();
            rebuildCarNames();
        }
        catch (Exception e) { }
        finally
        {
            try
            {
                if (store != null) store.closeRecordStore();
            }
            catch (Exception e) { }
        }
    }


    /**
     * Records the given track (level) time in milliseconds.
     * Returns true if a new record was made.
     */
    public boolean recordLapTime(long millis, int level)
    {
        // A stored 0 counts as no record, so the first time always wins; an equal time is not a
        // new record. Example: stored 65000, new 64990 gives true.
        if ((lapRecords[level] == 0) || (millis < lapRecords[level]))
        {
            lapRecords[level] = (int)millis;
            return true;
        }

        return false;
    }


    /**
     * Records a win on the given track and processes track and car unlocks.
     * Returns 2 if a track was unlocked, 1 if a car was unlocked, 3 for both.
     */
    public int unlockTrack(int level)
    {
        // Counts wins on tracks 8 and 9, which open no track but still count towards car unlocks.
        int laurel = 0;

        // A repeat win matters only for tracks 8 and 9; for other tracks the unlocked-mask test
        // below returns 0 instead.
        boolean wonBefore = menu.marked[level];
        menu.marked[level] = true;

        // a win unlocks the track two places further on
        level += 2;

        // Winning track 8 or 9 moves level past 9, so no track opens and only a first win there
        // runs the car check.
        if (level <= 9)
        {
            // Example: first win on track 0 makes level 2, mask 4, unlockedMask 3 becomes 7,
            // unlockedTracks 3, lastTrackIndex 2, and the result is 2.
            int mask = (1 << level);

            // The target track was opened before, so neither a track nor a car unlock can come
            // from this win.
            if ((unlockedMask & mask) != 0) return 0;

            unlockedMask |= mask;
            unlockedTracks ++;
            lastTrackIndex = level;

            // Keeps unlockedTrackNames aligned with the new mask before any track menu is shown.
            rebuildTrackNames();
        }

        if (level > 9 && wonBefore) return 0;

        // wins on the last two tracks also count towards car unlocks
        if (menu.marked[8]) laurel ++;
        if (menu.marked[9]) laurel ++;

        // Cars open at totals of 5 and 8, i.e. after 3 and after 6 progress wins. Example: third
        // track unlock makes unlockedTracks 5, so unlockedCars becomes 2 and the result is 3.
        if ((unlockedTracks + laurel == 5) || (unlockedTracks + laurel == 8))
        {
            unlockedCars ++;
            rebuildCarNames();

            // 3 means track and car, 1 means car only, when the win was on track 8 or 9.
            return (level <= 9) ? 3 : 1;
        }

        // 2 means a track only; 0 means nothing new.
        return (level <= 9) ? 2 : 0;
    }


    /**
     * Builds track list from unlocked mask.
     */
    public void rebuildTrackNames()
    {
        // Array size relies on unlockedTracks equalling the number of set bits among bits 0 to 9;
        // names come out in track order.
        unlockedTrackNames = new String[unlockedTracks];

        for (int i = 0, j = 0; i < 10; i ++)
        {
            int mask = (1 << i);

            if ((unlockedMask & mask) != 0)
            {
                unlockedTrackNames[j ++] = trackNames[i];
            }
        }
    }


    /**
     * Builds car list from unlocked total.
     */
    public void rebuildCarNames()
    {
        // Copies the first unlockedCars names; unlockedCars above 3 would read past carNames.
        unlockedCarNames = new String[unlockedCars];

        for (int i = 0; i < unlockedCars; i ++)
        {
            unlockedCarNames[i] = carNames[i];
        }
    }


    /**
     * Puts up the main menu.
     */
    public void showMainMenu()
    {
        // Drops the splash screen reference once the menu is up.
        loadingScreen = null;
        menu.showList(mainMenuItems, 0, "Select", "Quit",
                "Main Menu:");

        // Avoids resetting the display when the menu is already showing.
        if (display.getCurrent() != menu)
        {
            display.setCurrent(menu);
        }
    }


    /**
     * Puts up the main menu, flagging the menu as entered from the game.
     */
    public void showMainMenuFromGame()
    {
        // Unlike showMainMenu, marks the menu as entered from a race and always sets it current.
        menu.fromGame = true;

        menu.showList(mainMenuItems, 0, "Select", "Quit",
                        "Main Menu:");
        display.setCurrent(menu);
    }


    /**
     * Displays the menu screen with the options
     * available.
     */
    public void toggleOptions(boolean force)
    {
        // commandAction always passes true, which shows the options list as menu type 2.
        if (force)
        {
            // go directly to options
            menu.showList(optionItems, 2, "Select", "Back", "Options:");
        }
        else if (optionsOpen)
        {
            // back out of options
            showMainMenu();
            optionsOpen = false;
        }
        else
        {
            menu.refresh();
            optionsOpen = true;
        }
    }


    public void showLapRecords()
    {
        // Lists every track, locked or not; a track with no record shows formatTime(0), "0:00.00".
        String[] headers = new String[lapRecords.length];
        String[] values = new String[lapRecords.length];

        for (int i = 0; i < lapRecords.length; i ++)
        {
            headers[i] = trackNames[i];
            values[i] = formatTime(lapRecords[i]);
        }

        // Menu type 3 has no left command, only "Back".
        menu.setItemsWithDetails(headers, values, 3, null, "Back", "Lap Records:");
    }


    public void showHelp()
    {
        // Menu type 4; its selections are dispatched in commandAction.
        menu.showList(helpTitles, 4, "Select", "Back", "Help:");
    }


    public void showGameplayHelp()
    {
        // Menu type 6, shown with no images.
        menu.showImageBody(gameplayText, (Image[])null, 6, "Next", "Back", "Gameplay:");
    }


    public void showCarData()
    {
        // If the first car image cannot be loaded, no images are passed at all rather than a
        // partly filled array.
        Image[] iconIds = new Image[3];

        iconIds[0] = GameScreen.loadImage(0);
        if (iconIds[0] == null) iconIds = null;
        else {
            iconIds[1] = GameScreen.loadImage(1);
            iconIds[2] = GameScreen.loadImage(2);
        }

        // Menu type 7.
        menu.showImageBody(carDataText, iconIds, 7, "Next", "Back", "Car Data:");
    }


    public void showControls()
    {
        // Menu type 8, a single page with only "Back".
        menu.showBody(controlsText, (String[])null, 8, (String)null, "Back", "Controls:");
    }


    public void showCredits()
    {
        // Menu type 9.
        menu.showBody(creditsText, (String[])null, 9, "Next", "Back", "Credits:");
    }


    public void showTrackSelect()
    {
        // Image ids run in the same bit order as unlockedTrackNames, so entry j pairs with name j.
        // Example: unlockedMask 7 gives ids 3, 4 and 5.
        int[] imageIDs = new int[unlockedTracks];
        int j = 0;

        for (int i = 0; i < 10; i ++)
        {
            int mask = (1 << i);

            if ((unlockedMask & mask) != 0)
            {
                // image IDs are offset by 3
                imageIDs[j] = i + 3;
                System.out.println("imageIDs[j]: " + imageIDs[j]);
                j ++;
            }
        }

        // Menu type 1; commandAction maps the chosen list index back to a track number.
        menu.showValuesList(unlockedTrackNames, 1, "Select", "Back", "Select Track:", imageIDs, 88, 128);
    }


    public void showCarSelect()
    {
        // Same all-or-nothing image loading as showCarData.
        Image[] iconIds = new Image[3];

        iconIds[0] = GameScreen.loadImage(0);
        if (iconIds[0] == null) iconIds = null;
        else {
            iconIds[1] = GameScreen.loadImage(1);
            iconIds[2] = GameScreen.loadImage(2);
        }

        // Menu type 5; the selected index becomes raceView.variant.
        menu.showImagesList(unlockedCarNames, 5, "Select", "Back", "Select Car:", iconIds, 88, 144);
    }


    public void showRaceResult(int place, long bestLap, boolean recordMade,
                                boolean levelUnlocked, boolean carUnlocked,
                                Image levelImage)
    {
        // Builds a multi-line summary; place must be 1 to 4 or positionNames is read out of range.
        StringBuffer message = new StringBuffer();

        message.append("Race Complete!");
        String s = formatMessage("You Finished: {0}", positionNames[place - 1]);

        message.append("\n").append(s);

        s = formatMessage("Fastest Lap: {0}", formatTime((int)bestLap));
        message.append("\n").append(s);

        if (recordMade) message.append("\n").append("New Lap Record!");

        if (levelUnlocked)
        {
            // lastTrackIndex is the track most recently opened by unlockTrack.
            String track = trackNames[lastTrackIndex];
            message.append("\n").append(formatMessage("{0} unlocked!", track));
        }

        if (carUnlocked)
        {
            // The newest car is the last one counted in unlockedCars.
            String car = carNames[unlockedCars - 1];
            message.append("\n").append(formatMessage("{0} unlocked!", car));
        }

        // Menu type 10 with only "OK"; pressing it leads to the retry menu.
        menu.showImage(message.toString(), levelImage, 10, "OK", null);

        if (display.getCurrent() != menu)
        {
            display.setCurrent(menu);
        }

        // Ends the race state so the idle demo may start again.
        raceActive = false;
        exitRequested = false;
    }


    public void showRetryMenu()
    {
        // Menu type 11 with no "Back"; the list length depends on whether "Change Car" applies.
        menu.showList((unlockedCars > 1) ? retryMenuItems : retryMenuItemsShort,
                11, "Select", null, "Try Again?");
    }


    /**
     * Switches to the race view and starts racing
     * on the current track.
     */
    public void startRace()
    {
        // Frees menu resources before the race view takes over.
        menu.release();

        // show loading screen
        raceView.loading = true;
        raceView.loadProgress = 3;
        // While loading is true, commandAction drops every command.
        display.setCurrent(raceView);

        // The track must be set up before the race starts on it.
        raceView.track.setup();

        // kick off
        raceView.loadProgress = 39;
        raceView.startRace();

        // ready to run
        raceView.loading = false;
        raceActive = true;
        // Keeps the idle demo from starting while this race runs.
        exitRequested = true;

        // Clears the shared TrackNode thread reference for the new race.
        TrackNode.ticker = null;
    }


    /**
     * Starts a new race with the selected track
     * and car.
     */
    public void restartRace()
    {
        // Unlike startRace, resets race state and reloads images for the selected track and car.
        menu.release();

        // show loading screen
        raceView.loading = true;
        raceView.loadProgress = 0;
        display.setCurrent(raceView);

        // reset race state
        raceView.loadRace();

        // reset image set
        raceView.loadImages(false);

        // Clears any pause left from the previous race before starting.
        raceView.paused = false;
        raceView.startRace();

        // ready to run
        raceView.loading = false;
        raceActive = true;
        exitRequested = true;

        TrackNode.ticker = null;
    }


    /**
     * Processes menu commands for the app.
     * Handles state changes between level/car select
     * and racing.
     */
    public void commandAction(Command command, Displayable dest)
    {
        // Ignores input while a race is being prepared, so commands cannot interleave with
        // loading.
        if (raceView.loading) return;

        try
        {
            // Menu commands are routed by menu.type, set by whichever show method ran last.
            if (dest == menu)
            {
                // common behaviour
                if (command.getLabel().equals("Back"))
                {
                    // Types 1 to 4 return to the main menu, car select (5) returns to track
                    // select, and help pages (6 to 9) return to the help list.
                    switch(menu.type)
                    {
                        case 0:
                            destroyApp(true);
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // go back to main menu
                            showMainMenu();
                            break;

                        case 5:
                            showTrackSelect();
                            break;

                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // back to help top screen
                            showHelp();
                            break;
                    }

                    return;
                }

                switch (menu.type)
                {
                    case 0:
                        // Indices follow the order of mainMenuItems.
                        switch (menu.selected)
                        {
                            case 0: // continue
                                startRace();
                                break;

                            case 1: // new race
                                showTrackSelect();
                                break;

                            case 2: // options
                                toggleOptions(true);
                                break;

                            case 3: // laps
                                showLapRecords();
                                break;

                            case 4: // help
                                showHelp();
                                break;

                            case 5: // demo
                                raceView.onPauseHook();
                                break;

                            case 6: // quit
                                destroyApp(true);
                                break;
                        }
                        break;

                    case 2:
                        switch (menu.selected)
                        {
                            case 0:
                                // toggle sound
                                if (soundsOn)
                                {
                                    optionItems[0] = "Sounds";
                                    soundsOn = false;
                                }
                                else
                                {
                                    optionItems[0] = "Sounds *";
                                    soundsOn = true;
                                }

                                raceView.setSoundEnabled(soundsOn);

                                // Plays a sound right after the toggle, so it is heard only when
                                // sound is now on.
                                menu.playSound(1);
                                break;

                            case -1:
                                // toggle vibra
                                if (vibraOn)
                                {
                                    optionItems[-1] = "Vibra";
                                    vibraOn = false;
                                }
                                else
                                {
                                    optionItems[-1] = "Vibra *";
                                    vibraOn = true;
                                }

                                raceView.setDebugMode(vibraOn);
                                GameScreen.resetLayout(100, 100);
                                break;
                        }
                        break;

                    case 1:
                        // forward to car select
                        int index = menu.selected;
                        int j = 0;
                        int i;

                        // map the list index to the track id
                        for (i = 0; i < 10; i ++)
                        {
                            int mask = (1 << i);

                            if ((unlockedMask & mask) != 0)
                            {
                                if (++ j > index) break;
                            }
                        }

                        // The chosen track is stored on raceView before the car is picked.
                        raceView.level = i;
                        showCarSelect();
                        break;

                    case 5:
                        // now continue with new/retried game
                        raceView.variant = menu.selected;
                        restartRace();

                        break;

                    case 4:
                        switch (menu.selected)
                        {
                            case 0:
                                showGameplayHelp();
                                break;

                            case 1:
                                showCarData();
                                break;

                            case 2:
                                showControls();
                                break;

                            case 3:
                                showCredits();
                                break;
                        }
                        break;

                    // "OK" on the race result moves on to the retry menu.
                    case 10:
                        // show retry menu
                        showRetryMenu();
                        break;

                    case 11:
                        // Indices 0 and 1 mean the same thing in both retry layouts.
                        switch (menu.selected)
                        {
                            case 0:
                                restartRace();
                                break;

                            case 1:
                                showTrackSelect();
                                break;
                        }

                        // Indices 2 and 3 depend on which layout showRetryMenu chose.
                        if (unlockedCars > 1)
                        {
                            // has extra "Change Car" item
                            switch (menu.selected)
                            {
                                case 2:
                                    showCarSelect();
                                    break;

                                case 3:
                                    showMainMenu();
                                    break;
                            }
                        }
                        else if (menu.selected == 2)
                        {
                            showMainMenu();
                        }
                        break;

                    case 12:
                        showMainMenu();
                        break;

                    // Both 12 and 13 are handled here although no show method in this class sets
                    // those types.
                    case 13:
                        restartRace();
                        break;
                }
            }
            else
            {
                // non-menu state
                showMainMenu();
            }
        }
        catch (Exception e) { }

        return;
    }


    /**
     * Formats the given number of milliseconds as elapsed time.
     */
    public static final String formatTime(int millis)
    {
        // Produces M:SS.hh with minutes unpadded. Example: 83456 gives 45 hundredths, 83 seconds,
        // 1 minute and 23 seconds, so "1:23.45".
        StringBuffer formatted = new StringBuffer();

        // hundredths of a second
        int tenthsRound = (millis % 1000) / 10;
        int decisExact = tenthsRound / 10;
        int decisRounded = tenthsRound % 10;

        // calc seconds & minutes
        int seconds = millis / 1000;
        int minutes = seconds / 60;

        seconds -= minutes * 60;

        // format as M:SS.hh
        int tensSec = seconds / 10;
        int unitsSec = seconds % 10;

        formatted.append(minutes);
        formatted.append(":").append(tensSec).append(unitsSec);
        formatted.append(".").append(decisExact).append(decisRounded);

        return formatted.toString();
    }


    /**
     * Formats the given message by replacing placeholders
     * e.g. formatMessage("You finished: {0}", "1st") gives "You finished: 1st"
     */
    public static final String formatMessage(String template, String text)
    {
        // Replaces only the first "{0}"; a template without it makes indexOf return -1 and
        // substring throw.
        int ptrToken = template.indexOf("{0}");
        String prefix = template.substring(0, ptrToken);
        String suffix = template.substring(ptrToken + "{0}".length(), template.length());

        return prefix + text + suffix;
    }


    public static final void main(String[] args)
    {
        // Prints one fixed line when run outside a MIDlet environment.
        System.out.println("Pbyva ol Xhwh 30/09/2003");
    }
}
