/*
 * Models one scripted table element: position, image, enabled and active flags, a numeric state
 * that selects its behaviour, and a linked list of ScriptCommand triggers. step runs the state's
 * action on the shared ball and table, may add score and play a sound, then walks the triggers,
 * sending wait commands to the table's scheduler and running the others. draw positions or
 * launches the ball for the display states, and updatePosition pushes coordinates to the goals and
 * the trigger list. All elements share one static GameWorld.
 */
package com.bradetro.j2me.roger;

import javax.microedition.lcdui.Image;

public class TableElement {
    public int type;
    
    public int arg;
    
    // Static references
    public static GameWorld table;
    
    // Position values
    public int posX;
    public int posY;
    public int bottomY;
    
    // Graphical display object
    public Image image;
    
    // Logic links to other elements
    public TableElement next;
    
    // Position values
    public int baseX;
    public int baseY;
    
    public boolean enabled;
    // State Values
    public boolean active;
    public boolean initialEnabled;
    public int state;
    
    public int ballCount;
    
    // Scripting values
    public ScriptCommand triggers;
    public int delay;
    public int param;
    public int chained;
	public boolean wasTriggered;
	
	public int phase;
	public int spriteId;
	public int frameStep;
    public int brightness;
    public int colorIndex;
    public int nextLink;
    public int pulseEnd;
	
    public TableElement(int type, final GameWorld table) {
        this.type = type;
        this.table = table;
        this.enabled = false;
        this.active = false;
    }
    
    /**
     * wasTriggered starts true on every step. Only state 13 can clear it inside updateState, and
     * it does so when no ball is held, which skips fireTriggers.
     */
    public int step() {
        // run all link scripts visible to the current triggers
        wasTriggered = true;

        int ops = updateState();

    	if (wasTriggered)
        	fireTriggers();
        
        return ops;
    }
    
    private int updateState() {
    	// 180 is returned by states that choose no other value, such as state 14 when no ball is
    	// held.
    	int ops = 180;
    	int b_CallTrigger = 0;

    	switch(state) {
    		case(2): {
    			ops = 100;
    			// Once more than 30 seconds have passed since matchTime, the break leaves the
    			// switch: the ball is not placed and no trigger fires, but ops stays 100.
    			if((System.currentTimeMillis()- table.matchTime) > 30000L)
    				break;
    			
				// Element coordinates are doubled and offset by 2 for the ball: baseX 10 and baseY
				// 5 give (22, 12).
				table.ball.setPosition((baseX << 1) + 2, (baseY << 1) + 2);
    			
    			table.ball.holdBy(delay, this);
    		}
    		break;
    		case 5:{
    			// States 5 and 6 behave the same: a value from computeValue, active set, the score
    			// and sound step below, and a vibrate of 64.
    			ops = computeValue();
    			this.active = true;
    		    b_CallTrigger = 1;
	    		table.screen.vibrate(64);
    		}
    		break;
    		
    		case 6:{
    			ops = computeValue();
    			this.active = true;
    		    b_CallTrigger = 1;
	    		table.screen.vibrate(64);
    		}
    		break;
    		case 7: { // Armed
    			ops = 0;
    			
    			if(this.enabled){
    				b_CallTrigger = 1;
    		
					table.ball.holdBy(delay, this);
				}
    		}
    		break;
    		case 8: { // Unarmed
            	ops = 0;
            	
    			if(!this.enabled){
    				b_CallTrigger = 1;
					table.ball.holdBy(delay, this);
				}
    		}
    		break;
    		case 9: {
    			ops = 0;
    			b_CallTrigger = 1;
    			// State 9 always scores, but launches the ball only when spriteId is nonzero.
    			if(this.spriteId != 0) table.ball.launch(this.spriteId, this.param, 6, 0);
    		}
    		break;
    		case 10:{
    			if(this.enabled){
    				ops = this.computeValue();
  					b_CallTrigger = 1;
    			}
    			else ops = 0;
    		}
    		break;
    		case 12: {
            	ops = 0;
            	table.ballHeld = true;
        		table.ball.launch(this.spriteId, this.param, this.brightness, this.colorIndex);
    		}
    		break;
    		case 13: { // holdball
            	ops = 0;
            	
            	this.wasTriggered = table.ballHeld;
            	
            	if(table.ballHeld){
            		b_CallTrigger = 1;
					table.ball.holdBy(2, this);
				}
    		}
    		break;
    		case 14: { // releaseball
    			if(table.ballHeld){
	    			ops = 0;
	        		table.ball.launch(this.spriteId, this.param, this.brightness, this.colorIndex);
	    		}
    		}
    		break;
    		
    		default:
    			b_CallTrigger = 0;
    		break;
    	}
    	
    	// Triggered states add nextLink to the score. When chained is nonzero they also play sound
    	// chained - 1, so chained 1 plays sound 0.
    	if(b_CallTrigger == 1){
    		table.addScore(nextLink);
    		if(chained != 0) table.playSound(chained - 1);
    	}
    	
    	return ops;
    }
    
    /**
     * shouldCall is not reset for each command. Once a command passes its test, later commands run
     * whatever their kind until a wait (op 6) clears it, and kinds other than 0, 1 and 2 leave it
     * unchanged.
     */
    private void fireTriggers() {
        boolean shouldCall = false;
        
        ScriptCommand cur = triggers;
        
        while(cur != null){
	        switch(cur.kind) {
				case 0: // always
					shouldCall = true;
				break;
				
				case 1: // if enabled
					if(enabled) shouldCall = true;
				break;
				
				case 2: // if disabled
					if(!enabled) shouldCall = true;
				break;
	        }
	        
	        if(shouldCall) {
	        	if(cur.op == 6) // wait
	        	{
		        	table.scheduleEvent(cur, this, null);
		        	shouldCall = false;
	        	}
	        	else
	        		table.runCommand(cur);
	        }
	        cur = cur.next;
        }

        
    }
    
    public void setEnabled(boolean status) {
    	this.enabled = status;
    }
    
    public void draw() {
    	Ball ball = table.ball;

    	switch(state) {
			case(7): { // Armed
				ball.setPosition((baseX << 1) + 2, (baseY << 1) + 2);
				
				if(brightness == 7){
					// Picks a value from colorIndex toward pulseEnd using the low 16 bits of the
					// clock. Without wrap, colorIndex 10 and pulseEnd 60 give divisor 50 and
					// values 10 to 59. With wrap, colorIndex 200 and pulseEnd 50 give divisor 105
					// and values 200 to 304, and the step below turns 256 to 304 into 1 to 49.
					int divisor = pulseEnd - colorIndex;
					int min = colorIndex;
					int testValue;
					
					testValue = (int)(System.currentTimeMillis() & 0xFFFF);
					
					if(testValue < 0) testValue = -testValue;
					
					if(pulseEnd < colorIndex){
						divisor = (255 - colorIndex) + pulseEnd;
						min = colorIndex;
					}
					
					// A zero divisor (pulseEnd == colorIndex, or 255 to 0) holds the value at
					// colorIndex.
					testValue = (divisor != 0) ? testValue % divisor : 0;
					
					testValue += min;
					
					if(testValue > 255)testValue-=255;
					
					ball.launch(this.spriteId, this.param, 1, testValue);
				}
				else
					ball.launch(this.spriteId, this.param, this.brightness, this.colorIndex);
    		}
    		break;
						
			case(8): { // Unarmed
				ball.launch(this.spriteId, this.param, this.brightness, this.colorIndex);
			}
			break;
			
			case(2): {
				active = true;
				
				ball.launch(this.spriteId, this.param, this.brightness, this.colorIndex);
    		}
    		break;
    		case(13): { // holdball
    			// Shifts the ball 3 pixels right and 2 down, launches it, and clears the ballHeld
    			// flag that state 12 sets.
    			ball.setPosition(ball.getX() + 3, ball.getY() + 2);
    			ball.launch(this.spriteId, this.param, this.brightness, this.colorIndex);
    			table.ballHeld = false;
    		}
    		break;
		}   	
    }
    
    public void updatePosition() {   	
    	switch(type){
    		case 3: // home goal 
	    		table.homeGoal.setPosition(posX, posY);
    		break;
    		case 4: // away goal
	    		table.awayGoal.setPosition(posX, posY);
    		break;
    	}
    	
    	// Without an image, bottomY keeps its previous value.
    	if(image != null)
    		bottomY = posY + image.getHeight();
    		
    	// Only the head of the trigger list receives configure here.
    	if(this.triggers != null) {
    		triggers.configure(type, arg);
    	}
    }
    
    private int computeValue()
	{
		int computedValue = 180;
		
		switch(this.spriteId) {
			
			// Direct value
			case 1:
				computedValue = this.param;
			break;
				
			// % of 255
			case 4:
				// Integer percent of 255, truncated: param 40 gives 102 and param 33 gives 84.
				// Other spriteId values keep 180.
				computedValue = this.param * 255 / 100;
			break;
			
			default:
		}
			
		return computedValue;
	}
    
    /**
     * Restores enabled to its starting value and clears active; state, position and trigger fields
     * keep their values.
     */
    public void reset() {
    	enabled = initialEnabled;
    	active = false;
    }
}
