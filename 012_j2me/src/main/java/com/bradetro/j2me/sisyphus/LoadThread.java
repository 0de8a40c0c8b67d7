package com.bradetro.j2me.sisyphus;

import com.bradetro.j2me.environment.Tables;

/**
 * Responsible for loading data
 * and preparing gameState
 */
class LoadThread extends Thread {
    
    public Sisyphus midlet;
    public boolean restart;
    public boolean singlePlayer;
    
    
    // === constructor ===
    public LoadThread(boolean restart, Sisyphus midlet,
                      boolean singlePlayer) {
        this.restart = restart;
        this.midlet = midlet;
        this.singlePlayer = singlePlayer;
        
    } // end of constructor(boolean, Sisyphus, boolean)
    
    
    // === methods ===
    public void run() {
        // Initialize game if needed
        if(restart || midlet.game == null) {
            // A restart, or the first load, replaces any earlier game screen.
            midlet.game = new GameScreen(midlet, singlePlayer);
            // These sets are empty, so each call only triggers a collection.
            Sisyphus.unloadSprites(Tables.emptySetA);
            Sisyphus.unloadSprites(Tables.emptySetB);
            Sisyphus.unloadSprites(Tables.emptySetC);
        }
        
        // Load resources. First, load sprite from indexOrder in order
        // then load unloaded sprites(from index 64 to index 71)
        Sisyphus.loadSprites(Tables.indexOrder);
        // Ids 64-71 are the vehicle frames returned by Vehicle.getFrame (64 plus 0-7).
        Sisyphus.loadSpriteRange(64, 8);
        
        // Start game thread
        midlet.game.startTimer();
        midlet.display.setCurrent(midlet.game);
        
    } // end of run()
    
} // end of class LoadThread
