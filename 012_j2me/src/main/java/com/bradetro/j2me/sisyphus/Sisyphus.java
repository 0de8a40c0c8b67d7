/*
 * Runs the game's MIDlet. It builds a 73-slot static sprite pool, shows the mode menu, and when a
 * mode is chosen starts a LoadThread behind a loading form. Sprite images are decoded lazily from
 * raw bytes read once from two chunked resource files. Their sizes are cached separately, so they
 * survive unloading. The static instance lets the static sprite methods reset the game timer
 * during loads. suspendGame stops the game timer and, when the game screen is showing, marks the
 * game in progress and pauses it; startApp then calls pauseGame instead of resuming play directly.
 */
package com.bradetro.j2me.sisyphus;

import com.bradetro.j2me.io.ChunkReader;
import com.bradetro.j2me.ui.FeedbackCanvas;
import com.bradetro.j2me.ui.KujuMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * MIDlet shell.
 */
public final class Sisyphus extends KujuMidlet {
    
    //================================================================
    // random
    //================================================================
    
    public static Random random;
    
    //================================================================
    // resources
    //================================================================
    
    private static byte[][] spriteData;
    
    /**
     * Indexed by sprite id, 0 to 72. Null means the image is not loaded.
     */
    private static Image[] sprites;
    /**
     * [id][0] is width and [id][1] is height, and 0 means not yet cached. Entries are kept when a
     * sprite is unloaded, so Vehicle.getBounds still works without the image.
     */
    private static int[][] spriteSizes;
    
    //================================================================
    // fields
    //================================================================
    
    protected GameScreen game;
    
    /**
     * Set in initSprites, so loadSprite can reach the game. Decoding an image can be slow, so
     * loadSprite resets the game timer. GameScreen.run then skips one update instead of applying a
     * huge deltaT.
     */
    private static Sisyphus instance;
    
    /**
     * Chosen in handleCommand and passed to LoadThread.
     */
    private boolean singlePlayer;
    
    //================================================================
    // init/pause/resume/terminate
    //================================================================
    
    public Sisyphus() {
        
        // Initialize the sprite system.
        initSprites(this);
        
        // Initialize the sound system.
        FeedbackCanvas.loadSounds();
        
        // Initialize the pseudorandom number generator to a random seed.
        random = new Random(System.currentTimeMillis());
        
        // Set the display.
        display = Display.getDisplay(this);
        
    }
    
    //================================================================
    // methods
    //================================================================
    
    /* (non-Javadoc)
     * @see com.bradetro.j2me.ui.KujuMidlet#resetState(boolean)
     */
    public void resetState(boolean resetGame) {
        
        // Display the loading screen while the game is prepared.
        Form loadingScreen = new Form("Please wait.");
        // The form stays up until LoadThread has built the game, loaded the sprites, started the
        // timer and set the game screen as current.
        loadingScreen.append("Loading...");
        display.setCurrent(loadingScreen);
        new LoadThread(resetGame, this, singlePlayer).start();
        
        super.resetState(resetGame);
    }
    // end of resetState(boolean)
    
    /**
     * Lists and sets up the game mode choices.
     */
    public void startNewGame() {
        List gameModeMenu = new List("New Game", List.IMPLICIT);
        
        this.clearMenu();
        gameModeMenu.append("One Player", null);
        gameModeMenu.append("Two Player", null);
        
        gameModeMenu.addCommand(okCommand);
        gameModeMenu.addCommand(backCommand);
        gameModeMenu.setCommandListener(this);
        
        display.setCurrent(gameModeMenu);
        // Marks the mode menu as current, so handleCommand sends its commands to the branch below.
        screen = 1;
        
        gameInProgress = false;
    }
    // end of startNewGame()
    
    /* (non-Javadoc)
     * @see com.bradetro.j2me.ui.KujuMidlet#handleCommand(
     * javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void handleCommand(Command command, Displayable source) {
        boolean resetGame = false;
        
        if(screen == 1) {
            // Game menu
            
            // back(option selected to return to main menu)
            if(command == backCommand) {
                showMainMenu();
            }
            else {
                List list = (List) source;
                
                // 0 and 1 pick one or two players. Any other result leaves resetGame false, so
                // nothing happens.
                switch(mapSelectedIndex(list.getSelectedIndex())) {
                case 0: // one player
                    singlePlayer = true;
                    resetGame = true;
                    break;
                
                case 1: // two player
                    singlePlayer = false;
                    resetGame = true;
                    break;
                }
            }
        }
        else { // in other screens
            super.handleCommand(command, source);
        }
        
        // true makes LoadThread build a fresh GameScreen with the chosen mode.
        if(resetGame) {
            // A game mode was chosen, so start a new game
            resetState(true);
        }
    }
    // end of handleCommand(Command, Displayable)
    
    /* (non-Javadoc)
     * @see com.bradetro.j2me.ui.KujuMidlet#readState(java.io.DataInputStream)
     */
    public void readState(DataInputStream dis) throws IOException {
        // Must read in the same order writeState writes: sound first, then music.
        soundOn = dis.readBoolean();
        musicOn = dis.readBoolean();
    }
    // end of readState(DataInputStream)
    
    /* (non-Javadoc)
     * @see com.bradetro.j2me.ui.KujuMidlet#writeState(java.io.DataOutputStream)
     */
    public void writeState(DataOutputStream dos) throws IOException {
        dos.writeBoolean(soundOn);
        dos.writeBoolean(musicOn);
    }
    // end of writeState(DataOutputStream)
    
    //================================================================
    // accessors
    //================================================================
    
    public void resetGameTimer() {
        // Does nothing before the first game has been created.
        if(game != null) game.resetTimer();
    }
    
    //================================================================
    // startApp/pauseApp/suspendGame
    //================================================================
    
    public void startApp() {
        // On resume with a game under way, pauseGame is called, so play does not restart by
        // itself.
        if(gameInProgress && game != null) {
            pauseGame();
        }
    }
    
    public void pauseApp() {
        suspendGame(true);
    }
    
    public void suspendGame(boolean pauseMidlet) {
        // Stopping the timer first keeps GameScreen.run from updating while paused.
        if(game != null) game.stopTimer();
        
        if(display.getCurrent() instanceof GameScreen) {
            gameInProgress = true;
            pauseGame();
        }
        
        // True only from pauseApp. GameScreen calls suspendGame with false, so the midlet is not
        // reported paused then.
        if(pauseMidlet) {
            notifyPaused();
        }
    }
    
    //================================================================
    // sound control
    //================================================================
    
    static final void playSound(int soundId) {
        if(soundOn) {
            FeedbackCanvas.playSound(soundId);
        }
    }
    
    /**
     * Gated by the music flag rather than the sound flag.
     */
    static final void playSoundAt(int soundId, long time) {
        if(musicOn) {
            FeedbackCanvas.vibrate(soundId, time);
        }
    }
    
    //================================================================
    // sprite pool management
    //================================================================
    
    static final void drawSprite(int id, Graphics g, int x, int y, int anchor) {
        // An unloaded sprite is skipped silently.
        if(sprites[id] != null) g.drawImage(sprites[id], x, y, anchor);
    }
    
    static final int getSpriteWidth(int id) {
        // Sizes are cached lazily. If the image is not loaded, cacheSpriteSize decodes it briefly.
        if(spriteSizes[id][0] <= 0) cacheSpriteSize(id);
        return spriteSizes[id][0];
    }
    
    static final int getSpriteHeight(int id) {
        if(spriteSizes[id][1] <= 0) cacheSpriteSize(id);
        return spriteSizes[id][1];
    }
    
    static void loadSprite(int id) {
        // Already loaded sprites are left as they are, so repeated ids in a load list cost
        // nothing.
        if(sprites[id] == null) {
            instance.resetGameTimer();
            sprites[id] = createSprite(id);
            if(spriteSizes[id][0] <= 0) cacheSpriteSize(id);
        }
    }
    
    /**
     * (64, 8) loads ids 64 through 71.
     */
    static void loadSpriteRange(int id, int count) {
        while(count-- > 0) loadSprite(id++);
    }
    
    static void loadSprites(int[] spriteIds) {
        for(int ii = 0; ii < spriteIds.length; ii++) {
            loadSprite(spriteIds[ii]);
        }
    }
    
    static void unloadSprite(int id) {
        sprites[id] = null;
    }
    
    static void unloadSprites(int[] spriteIds) {
        for(int ii = 0; ii < spriteIds.length; ii++) {
            unloadSprite(spriteIds[ii]);
        }
        // Collects right after clearing references, so the memory is free before the next loads.
        System.gc();
    }
    
    //================================================================
    // private methods
    //================================================================
    
    private static final void initSprites(Sisyphus midlet) {
        instance = midlet;
        // 73 slots for ids 0 to 72; Vehicle draws ids 64 and up, and 72.
        sprites = new Image[73];
        spriteSizes = new int[73][2];
        
        for(int i = 0; i < 73; i++) {
            sprites[i] = null;
            spriteSizes[i][0] = 0;
            spriteSizes[i][1] = 0;
        }
    }
    
    private static final Image createSprite(int id) {
        Image result;
        byte[] data;
        // The first call reads every chunk into spriteData. Later decodes reuse those raw bytes
        // and never reopen the files.
        if(spriteData == null) {
            ChunkReader reader = new ChunkReader("/res/data.md2");
            spriteData = new byte[73][];
            
            int ii = 0;
            try {
                // Indexes rise one at a time, so each getChunk continues from where the stream
                // already is and never seeks.
                for(ii = 0; ii < 73; ii++) {
                    spriteData[ii] = reader.getChunk(ii);
                }
            }
            catch(ArrayIndexOutOfBoundsException aioobe) {
                // The remaining chunks are read from the second data file.
                int remaining = 73 - ii;
                // If the first file holds fewer than 73 chunks, readChunk throws at index ii, the
                // first missing one. For example, with 60 chunks, ii is 60 and remaining is 13, so
                // ids 60 to 72 come from chunks 0 to 12 of the second file.
                reader = null;
                // Drops the first reader before opening the second, so both are not held in memory
                // at once.
                System.gc();
                
                reader = new ChunkReader("/res/data1.md2");
                for(int jj = 0; jj < remaining; jj++) {
                    spriteData[ii + jj] = reader.getChunk(jj);
                }
            }
            // end of catch(ArrayIndexOutOfBoundsException)
        }
        // end of if(spriteData == null)
        
        data = spriteData[id];
        try {
            result = Image.createImage(data, 0, data.length);
        }
        catch(Exception e) {
            // If decoding fails, a 1x1 image takes its place, so callers always get an image and
            // its size is cached as 1 by 1.
            result = Image.createImage(1, 1);
        }
        return result;
    }
    
    private static final void cacheSpriteSize(int id) {
        boolean loaded = (sprites[id] != null);
        // An image decoded only to measure it is dropped again, so the pool keeps just its size.
        if(!loaded) sprites[id] = createSprite(id);
        spriteSizes[id][0] = sprites[id].getWidth();
        spriteSizes[id][1] = sprites[id].getHeight();
        if(!loaded) sprites[id] = null;
    }
}
// end of class Sisyphus
