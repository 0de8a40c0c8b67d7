package com.bradetro.j2me.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time from the sound pack /res/k: a 16-bit count, then per track a
 * 32-bit length and the MIDI bytes. Ids: 0 theme, 1 sound on, 2 win, 3 lose, 4 overtake,
 * 5 fall behind, 6 countdown, 7 go, 8 lap.
 */
public final class SoundPlayer
{
	private Player player;
    private byte[][] midiData;

    public SoundPlayer()
    {
    	try
    	{
    		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/k"));
    		midiData = new byte[in.readShort()][];
    		for (int i = 0; i < midiData.length; i++)
    		{
    			midiData[i] = new byte[in.readInt()];
    			in.readFully(midiData[i]);
    		}
    		in.close();
    	}
    	catch (Exception e)
    	{
    		// Without the pack, playTrack fails inside its own try and only logs.
    	}
    }

    public final void playTrack(int songIndex)
    {
    	// Only track indices 0 to 8 are played; others are ignored.
    	if (songIndex < 0 || songIndex >= 9)
    		return;
    	try
    	{
    		// The previous player is released first, so at most one player is open.
    		if (player != null) { stop(); }
        	if (midiData[songIndex] != null)
        	{
    	        InputStream stream = new ByteArrayInputStream(midiData[songIndex]);
    	        player = Manager.createPlayer(stream, "audio/midi");
    	        player.realize();
    	        player.prefetch();
    	        player.start();
    	        stream.close();
        	}
        }
        catch (Exception e)
        {
        	System.out.println("exception in sound =" + e);
        	stop();
        }
    }

    public final void stop()
    {
        if (null != player) {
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
