package com.bradetro.j2me.skatetrix;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * All sound state is static, so every canvas shares one sound table.
 */
public abstract class SoundCanvas 
extends
FullCanvas 
{		
	private static final boolean SOUND_ENABLED = true;

	private static final String[] SOUND_FILES = 
	{			
		"024A3A5DD5B9A5C9A5B99C04002698EBEA22C2C822C2C80000",
		"024A3A5DD5B9A5C9A5B99C04002098EBEA2D00000",
		"024A3A5DD5B9A5C9A5B99C04002098EBEA2B00000",
		"024A3A5DD5B9A5C9A5B99C04002098EBEA2900000",
		"024A3A5DD5B9A5C9A5B99C04002098EBEA2700000",
		"024A3A5DD5B9A5C9A5B99C04002098EBEA2500000",
		"024A3A5DD5B9A5C9A5B99C04002A98EBE4505505905D8610A2280000",
		"024A3A5DD5B9A5C9A5B99C04003098EBE4905108368491420D20E20CA0000",
		"024A3A5DD5B9A5C9A5B99C04002298EBE823038C0000"
	};
	
	// Contains all the sounds
	private static  Sound[] sounds;


	/**
	 * Protected constructor
	 */

	protected SoundCanvas()
	{
	}

	/**
	 * Load all sounds from the sound file list and puts them into their
	 * relevant array. <p>
	 */
	public static final void loadSounds()
	{
		if(!SOUND_ENABLED) return;

		// Built only once; later calls return at once. An entry whose data fails to load stays
		// null.
		if (sounds == null)
		{
			int i = SOUND_FILES.length;

			if (i > 0)
			{
				sounds = new Sound[i];

				// Go through each sound and load it
				while (--i >= 0)
					sounds[i] = createSound(SOUND_FILES[i]);
			}
		}
	}

	/**
	 * Creates a tone sound from a hex encoded string.
	 * @param file hex encoded tone data
	 * @return Sound, or null if it didn't load.
	 */
	private static final Sound createSound(String file)
	{
		if(!SOUND_ENABLED) return null;

		Sound sound = null;

		try
		{
			byte [] sndRaw = GameMidlet.hexToBytes(file);
			sound = new Sound(sndRaw, Sound.FORMAT_TONE);
			// Any failure while decoding or initialising yields null, which playSound skips.
			sound.init(sndRaw, Sound.FORMAT_TONE);
		}
		catch (Exception e)		
		{

		}

		return sound;
	}	

	/**
	 * Play sound index 
	 * @param index index of sound to play <p>
	 */
	public static final void playSound(int index)	
	{
		// Does nothing when sounds are off or not yet loaded, when the index is out of range, or
		// when that sound failed to load.
		if (!GameMidlet.soundsOn) return;

		if(!SOUND_ENABLED) return;

		if (sounds == null || (index < 0) || (index >= sounds.length)) return;

		if (sounds[index] != null)
		{
			try
			{
				// Plays the tone once.
				sounds[index].play(1);
			}
			catch (IllegalArgumentException e)
			{
			}
		}		
	}


	           
	public static final void vibrate(int duration, long time)
	{
		// Does nothing when vibration is off, and errors from the device are swallowed.
		if (!GameMidlet.vibrationOn) return;
		
			
			try
			{
				DeviceControl.startVibra(duration, time);
			}
			catch(IllegalStateException e)
			{
			}	
			catch(IllegalArgumentException e)
			{
			
			}								

	}	




	
	/**
	 * Paint method 
	 */
	protected void paint(Graphics g)	
	{
	}

	public void update()
	{
	}
}
