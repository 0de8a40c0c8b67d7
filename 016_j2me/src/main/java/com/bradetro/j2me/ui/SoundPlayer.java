/*
 * Plays MIDI tracks held in memory, loaded once from the packed resource /res/k through the
 * RaceCanvas, keeping at most one Player at a time. A failed load is swallowed and leaves midiData
 * null, so later playTrack calls fail inside their own catch and only print.
 */
package com.bradetro.j2me.ui;

import com.bradetro.j2me.francis.RaceCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer 
{  
	private Player player;
    private byte[][] midiData;
    private InputStream stream = null;
	RaceCanvas resourceLoader;
	
    public SoundPlayer(RaceCanvas game)
    {
    	try
    	{
    		resourceLoader = game; 
        	midiData = resourceLoader.loadPackedResource("/res/k");
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    public final void playTrack(int songIndex) 
    {
    	// Only indices 0 to 8 are accepted; any previous player is released before a new one is
    	// built for this call.
    	if(songIndex<0 || songIndex>=9) 
    		return;
    	try
    	{
    		if(player != null) { stop(); }
        	if(midiData[songIndex] != null)
        	{
    	        stream = new ByteArrayInputStream(midiData[songIndex]);
    	        player = Manager.createPlayer(stream, "audio/midi");
    	        player.realize();  
    	        player.prefetch(); 
    	        player.start();
    	        stream.close() ;
    	        stream = null;
        	}
        }
        catch(Exception e) 
        {
        	System.out.println("exception in sound ="+e);
        	stop() ;
        }
    }

    public final void stop() 
    {
        // Releases in the order stop, deallocate, close and then drops the reference; exceptions
        // are ignored.
        if(null != player){
        	try
        	{
	            player.stop();        
	            player.deallocate(); 
			    player.close();
			    player = null;   
        	}
        	catch (Exception e) {}
        }
    }

}
