/*
 * Shared base canvas holding static feedback helpers. loadSounds reads the five tone resources
 * into an array that lines up with soundFiles, and playSound restarts one of them by index.
 * vibrate and setLights pass requests to the Nokia device control API. The sound array is static
 * and shared by every subclass, so playSound does nothing until loadSounds has run.
 */
package com.bradetro.j2me.ui;

import com.bradetro.j2me.io.ResourceLoader;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class FeedbackCanvas extends FullCanvas
{
    protected void paint(Graphics g) {}

    public static int mode = 0;

    private static final String [] soundFiles =
    {
        "/res/takeShot.mdf",
        "/res/WinSubComp.mdf",
        "/res/winGame.mdf",
        "/res/loseGame.mdf",
        "/res/selectOption.mdf"
    };
    /**
     * Lines up index for index with soundFiles; it is null until loadSounds runs, and an entry
     * stays null when its file failed to load.
     */
    private static Sound [] sounds;

    public static final void loadSounds()
    {
        int count = soundFiles.length;
        if (count > 0)
        {
            sounds = new Sound[count];
            // Counts down from the last index, so sounds[i] always holds the tone read from
            // soundFiles[i].
            while (--count >= 0)
                sounds[count] = loadSound(soundFiles[count]);
        }
    }

    private static final Sound loadSound(String name)
    {
        Sound s = null;
        // Any failure while reading or building the tone is swallowed and yields null, which
        // playSound then skips.
        try
        {
            ResourceLoader rl = new ResourceLoader(name);
            s = new Sound(rl.data, Sound.FORMAT_TONE);
            s.init(rl.data, Sound.FORMAT_TONE);
        }
        catch (Exception ex)
        {
        }

        return s;
    }

    public static final void playSound(int index)
    {
        if (sounds != null && index >= 0 && index < sounds.length && sounds[index] != null)
        {
            try
            {
                // Stopping first makes a repeated call restart the tone from the beginning instead
                // of overlapping it; play(1) plays it once.
                sounds[index].stop();
                sounds[index].play(1);
            }
            catch (IllegalArgumentException ex){}
        }
    }

    // vibrate the device for the given duration
    public static final void vibrate(int sound, long time)
    {
        try
        {
            // A device that cannot vibrate, or is already busy, raises these exceptions; they are
            // ignored so feedback never interrupts the caller.
            DeviceControl.startVibra(sound, time);
        }
        catch (IllegalStateException ex) {}
        catch (IllegalArgumentException ex) {}
    }

    // set the lights when the mask changes, or again after 10 seconds
    private static int lastLights = 0;
    private static long lastLightsTime = 0L;
    public static final void setLights(int mask)
    {
        boolean setLights;

        // Example: mask 1 after mask 0 is sent at once; mask 1 again four seconds later is
        // skipped; twelve seconds later it is resent. A first call with mask 0 is also sent,
        // because lastLightsTime starts at zero.
        if (mask != lastLights)
        {
            lastLights = mask;
            setLights = true;
        }
        else if (System.currentTimeMillis() - lastLightsTime >= 10000L)
        {
            setLights = true;
        }
        else
        {
            setLights = false;
        }

        if (setLights)
        {
            DeviceControl.setLights(0, mask);
            lastLightsTime = System.currentTimeMillis();
        }
    }
}
