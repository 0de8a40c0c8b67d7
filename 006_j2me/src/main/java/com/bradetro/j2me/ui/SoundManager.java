package com.bradetro.j2me.ui;

import com.bradetro.j2me.francis.MenuCanvas;
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the game's tone (.ott) resources through the Nokia Sound API.
 */
public final class SoundManager
		{

  /**
   * playTrack ids index this array, so valid ids are 0 to 8.
   */
  String soundFiles[] =
			{
			"/ThemeTune.ott",
			"/SoundEnabled.ott",
			"/WinRace.ott",
			"/LoseRace.ott",
			"/Overtake.ott",
			"/FallBehind.ott",
			"/CountdownBoop.ott",
			"/CountdownGo.ott",
			"/Lap.ott",
			};

 /**
  * Static, so at most one clip is held across all instances.
  */
 public static com.nokia.mid.sound.Sound sound;
 byte[] soundData;


	/**
   * Reads an array of bytes from a stream
   *
   * @param filename Name of the file to be found in the jar
   * @return Array of bytes
   */
  public final byte[] readResource(String filename)
		{
    // The resource size is unknown in advance. It is counted by reading the whole stream once,
    // then the resource is reopened and that many bytes are read.
    int size = getResourceLength(filename);
    byte data[] = new byte[size];
		try
			{
				// Read the resource from the jar
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(filename));

				// Read the content of the file
			for (int i = 0; i < size; i++)
				{
        // Read and save
        data[i] = in.readByte();
				}
				// Close the stream
			in.close();
				}
		catch (IOException ex)
				{
			}
		return data;
			}

  /**
   * Returns the length of a resource by counting its bytes.
   *
   * @param filename filename to check
   */
  private int getResourceLength(String filename)
  		{
    InputStream resourceStream;
    int len = 0;
    try
				{
      resourceStream = getClass().getResourceAsStream(filename);
      while (resourceStream.read() >= 0)
						{
       len++;
						}
      resourceStream.close();
				}
    catch (IOException ex)
				{
			}
    return len;
  			}



	/**
   * Starts to play a sound file
   *
   * @param id index of the sound file to play
   * @return always true
   */
  public final boolean playTrack(int id)
 			{
		// Release an active sound clip
		if (null != sound)
				{
			// The previous clip is released before the next one loads, so only one is held at a
			// time.
			sound.release();
				}
		sound = null;

	  soundData = readResource(soundFiles[id]);
	  // Format 1 is Sound.FORMAT_TONE, the format the .ott files are loaded as.
	  sound = new com.nokia.mid.sound.Sound(soundData, 1);
    sound.init(soundData, 1);


		// When muted, the clip still starts but at gain 0; the gain range is 0 to 255.
		if (MenuCanvas.muted == true)
	      {
        sound.setGain(0);
				}
			else
				{
       sound.setGain(0xFF);
			}


		// Plays the clip once.
		sound.play(1);
		return true;
			}

 	 /**
	   * Stops the current playback
   	*/
	  public final void stopPlayback()
	  		{
			sound.stop();
			}

  /**
   * Stops and releases the current sound
   */
  public final void releaseSound()
 			{
		// Exceptions from stop, such as when no clip exists, are ignored so that release and
		// clearing still happen.
		try
				{
			stopPlayback();
		}
		catch (Exception e)
				{

		}
		if (sound != null)
				{
			sound.release();
		}
		sound = null;
	}
}
