/*
 * Keeps a fixed table of hex-encoded tone sequences, builds a Sound for each once in init, and
 * plays one by index; play ignores any index without a built Sound.
 */
package com.bradetro.j2me.johnny;

import com.nokia.mid.sound.Sound;

import javax.microedition.midlet.MIDlet;

public final class SoundManager
{
	private final static String[] soundData =
	{
		"024A3A5DC1BDDD95C9D5C004001520C511810811A10A11A10A186800",
		"024A3A7599D5B995C985B081B585C98DA004001B1CC2A82A82B02A830C2F02EC2AC2AC2AC2A800",
		"",
		"024A3A65098590814DBDD5B99004000F1CC390517824DB0000",
		"024A3A6DA19585C9D081899585D0C80400111CC41A81A61041A81A6000"
	};

	private static Sound[] sounds;

	public static final void init()
	{
		int n = soundData.length;
		sounds = new Sound[n];
		while(--n>=0)
		{
			// An empty entry gets no Sound, so its slot stays null and play skips that id.
			if (!soundData[n].equals(""))
			{
				sounds[n] = createSound(soundData[n]);
			}
		}
	}

	private final static Sound createSound(String data)
	{
		// Stays null if decoding or Sound creation throws.
		Sound sound = null;
		try
		{
			byte[] tone = KujuMidlet.hexToBytes(data);
			sound = new Sound(tone, Sound.FORMAT_TONE);
			sound.init(tone, Sound.FORMAT_TONE);
		}
		catch(Exception e)
		{
		}
		return sound;
	}

	public static final void play(int id)
	{
		// This also returns when init has not run yet, since the array is still null.
		if (sounds == null || id<0 || id >= sounds.length || sounds[id] == null)
			return;
		try
		{
			sounds[id].play(1);
		}
		catch(IllegalArgumentException e) { }
	}

	/**
	 * Intentionally empty.
	 */
	public static final void setMidlet(int i, MIDlet midlet)
	{
	}
}
