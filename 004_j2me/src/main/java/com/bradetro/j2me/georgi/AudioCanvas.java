/*
 * Plays short AMR sound effects and wraps a few device calls (vibration, backlight flash,
 * whole-image drawing) for full-screen canvases. Ten players are built from consecutive chunks of
 * the packed resource "/res/m" and kept in static arrays shared by every instance. playSound
 * starts one, stopSound stops the last one started, and releasePlayers frees them all, after which
 * the next playSound reloads them.
 */
package com.bradetro.j2me.georgi;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;

import com.bradetro.j2me.io.PackedResourceReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AudioCanvas extends Canvas
{
	public static boolean isRunning = true;
	private static boolean midiSupported;
	private static Player[] players;
	private static byte[][] playerData;
	/**
	 * Index into players of the sound last started; stopSound sets it to -1 for none.
	 */
	private int currentPlayer;

	public AudioCanvas()
	{
		this.setFullScreenMode(true);
		midiSupported = checkMidiSupport();
		loadPlayers();
	}


	/**
	 * The strength argument is ignored; only duration reaches the display, and only while
	 * vibration is enabled.
	 */
	public static void vibrate(int strength, int duration)
	{
		if (GeorgiMidlet.vibrationOn)
		{
			GeorgiMidlet.display.vibrate(duration);
		}
	}

	public static void flashScreen()
	{
		GeorgiMidlet.display.flashBacklight(Integer.MAX_VALUE);
	}

	public void stopSound()
	{
		try
		{
			// Stopping is skipped when AMR support was not detected, but the index is still
			// cleared.
			if (currentPlayer != -1 && midiSupported)
			{
				players[currentPlayer].stop();
			}
			currentPlayer = -1;
		}
		catch (Throwable t)
		{
		}
	}

	public static void releasePlayers()
	{
		for (int p = 0; p < players.length; p++)
		{
			try
			{
				players[p].stop();
				players[p].deallocate();
			}
			catch (Throwable t)
			{}
			players[p] = null;
			playerData[p] = null;
		}
		// Leaving players null is what makes the next playSound call loadPlayers again.
		players = null;
	}

	public void loadPlayers()
	{
		players = new Player[10];
		playerData = new byte[players.length][];
		
		try
		{
			PackedResourceReader reader = new PackedResourceReader("/res/m");
			// Each pass consumes the next chunk in order, so chunk i becomes sound id i; a failure
			// on any chunk leaves that player and the rest null, and the error is swallowed.
			for (int i = 0; i < players.length; i++)
			{
				playerData[i] = reader.readChunk();
				ByteArrayInputStream stream = new ByteArrayInputStream(playerData[i]);
				players[i] = Manager.createPlayer(stream, "audio/amr");
				
				players[i].realize();
				players[i].prefetch();
			}
			reader.close();
		}
		catch (Throwable t)
		{
		}
	}

	public void playSound(int id)
	{
		if (players == null)
		{
			loadPlayers();
		}
		//Stop the last sound if it's a different one
		if (currentPlayer != -1 && currentPlayer != id)
		{
			stopSound();
		}
		// Ids outside 0..9 and a zero effects volume are silently ignored.
		if (GeorgiMidlet.effectsVolume > 0 && id >= 0 && id < players.length)
		{
			try
			{
				players[id].start();
				currentPlayer = id;
			}
			catch (Throwable t)
			{
			}
		}
	}

	public boolean checkMidiSupport()
	{
		try
		{
			// Class.forName throws rather than returning null when the class is absent, so the
			// catch below supplies false in that case.
			if (Class.forName("javax.microedition.media.Manager")==null)
			{
				//Media API not implemented
				return false;
			}
			
			String[] types = Manager.getSupportedProtocols("audio/amr");
			
			if (types == null || types.length <= 0)
			{
				//AMR playback not implemented
				return false;
			}
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Draws a whole image with the given anchor and transform.
	 */
	public static void drawImageRegion(Graphics g, Image img, int x, int y, int anchor, int transform)
	{
		g.drawRegion(
				img, 
				0, 
				0, 
				img.getWidth(), 
				img.getHeight(), 
				transform, 
				x, 
				y, 
				anchor);
	}
}
