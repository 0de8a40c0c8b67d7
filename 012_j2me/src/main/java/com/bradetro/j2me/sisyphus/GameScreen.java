package com.bradetro.j2me.sisyphus;

import com.bradetro.j2me.ui.FeedbackCanvas;
import com.bradetro.j2me.ui.TimerTicker;

import javax.microedition.lcdui.Graphics;

/**
 * Game screen and engine.
 */
public final class GameScreen extends FeedbackCanvas implements Runnable {
    
    //================================================================
    // constants
    //================================================================
    
    // Key maps.
    private static final int[][] firstKeyMap = {
            {'4', 0}, {'5', 1}, {'6', 2} };
    /**
     * Number key to fire index. These keys are tried only when the first map found no match or
     * applyAim returned false, so '4' and '6' can reach here.
     */
    private static final int[][] secondKeyMap = {
            {'1', 2}, {'2', 3}, {'3', 5}, {'4', 1}, {'6', 4} };
    /**
     * '5' reaches this table only if neither aim nor fire used it.
     */
    private static final int[] actionKeys = {-6, '5'};
    
    //================================================================
    // fields
    //================================================================
    
    // The engine.
    private LevelScreen engine;
    
    // Reference to the midlet that holds this canvas.
    private Sisyphus midlet;
    
    // Used to generate an Animation Thread.
    private long lastTime;
    /**
     * A non-null timer means the animation is running; run() does nothing without one.
     */
    private TimerTicker timer;
    
    // Used to take in key input.
    private int pendingKey;
    
    
    //================================================================
    // constructor
    //================================================================
    
    GameScreen(Sisyphus midlet, boolean singlePlayer) {
        this.midlet = midlet;
        engine = new LevelScreen(singlePlayer);
        timer = null;
    }
    
    
    //================================================================
    // canvas interface
    //================================================================
    
    protected void paint(Graphics g) {
        engine.paint(g);
    }
    
    
    //================================================================
    // animation thread control
    //================================================================
    
    final synchronized void startTimer() {
        if(timer == null) {
            timer = new TimerTicker(this, 50);
            // -1 makes the first tick only record the time, without updating the engine.
            lastTime = -1;
        }
    }
    
    public final synchronized void stopTimer() {
        if(timer != null) {
            timer.stop();
            timer = null;
        }
        setLights(0);
    }
    
    final synchronized void resetTimer() {
        lastTime = -1;
    }
    
    //================================================================
    // runnable interface
    //================================================================
    
    public void run() {
        if(timer != null) {
            long currTime = System.currentTimeMillis();
            
            // Update the gamestate.
            if(lastTime > 0) {
                // Milliseconds since the last tick. No update happens if the clock has not
                // advanced.
                int deltaT = (int) (currTime - lastTime);
                if(deltaT > 0) {
                    // keyPressed only stores the key. It is applied here on the timer tick before
                    // the engine update, and only the latest key since the last tick is kept.
                    dispatchPendingKey();
                    if(timer == null) return;
                    engine.handleKey(deltaT);
                    System.gc();
                    
                    repaint(0, 0, 176, 208);
                    serviceRepaints();
                    setLights(100);
                }
            }
            lastTime = currTime;
            
            // Check if game is done
            if(engine.isIdle()) {
                stopTimer();
                midlet.onResume();
            }
            
            // Turn on backlight
            if(timer != null) setLights(100);
        }
    }
    
    //================================================================
    // hideNotify/showNotify/pauseGame
    //================================================================
    
    protected final void hideNotify() {
        // When the paused flag is set, this hide was expected; the flag is cleared and nothing is
        // suspended.
        if(midlet.paused) {
            midlet.paused = false;
        }
        else {
            midlet.suspendGame(false);
        }
    }
    
    //================================================================
    // input control
    //================================================================
    
    protected void keyPressed(int action) {
        
        // Ignore key presses while the engine is in states 2, 13 or 16.
        if((engine.stateMachine.getCurrent() != 2)
                && (engine.stateMachine.getCurrent() != 13)
                && (engine.stateMachine.getCurrent() != 16)) {
            pendingKey = action;
        }
    }
    
    private void dispatchPendingKey() {
        // -999 means no key is waiting.
        if(pendingKey != -999) {
            handleKey(pendingKey);
            pendingKey = -999;
        }
    }
    
    private void handleKey(int action) {
        
        // Key -7 pauses the game.
        if(action == -7) {
            // -7 suspends the game but does not pause the MIDlet itself.
            stopTimer();
            midlet.suspendGame(false);
        }
        
        else {
            boolean used = false;
            
            // When any number key is pressed, try to handle it.
            if((action >= '0') && (action <= '9')) {
                
                int index;
                
                // Check if the key is in the first key map.
                for(index = 0; (index < firstKeyMap.length)
                        && (action != firstKeyMap[index][0]); index++)
                    ;
                if(index < firstKeyMap.length) used =
                        engine.applyAim(firstKeyMap[index][1]);
                
                // If the key was not used, check the second key map.
                if(!used) {
                    for(index = 0; (index < secondKeyMap.length)
                            && (action != secondKeyMap[index][0]); index++)
                        ;
                    if(index < secondKeyMap.length) {
                        used = engine.tryFire(secondKeyMap[index][1]);
                    }
                }
            }
            
            // If the key is still unused, check the action keys.
            if(!used) {
                
                int index;
                
                // If key pressed, handle it.
                for(index = 0; (index < actionKeys.length)
                        && (action != actionKeys[index]); index++)
                    ;
                if(index < actionKeys.length) engine.confirm();
            }
            
        }
        
    }
    
}
// end of class GameScreen
