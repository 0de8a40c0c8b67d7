/*
 * Turns encoded tone strings into Sound objects once, in initSounds, and later plays them by index
 * through playSound. The shared sounds array stays null until initSounds runs, and playSound
 * ignores calls made before that or with an index outside the array.
 */
package com.bradetro.j2me.johnny;

import com.nokia.mid.sound.Sound;

import javax.microedition.midlet.MIDlet;

public final class SoundManager {

    public static final boolean soundEnabled = true;
    public static final boolean musicEnabled = true;
    public static final boolean logEnabled = false;

    // encoded tone data for each sound; empty entries have no sound
    private static final String[] soundData = {
        "024A3A5DC1BDDD95C9D5C004001520C511810811A10A11A10A186800",
        "024A3A7599D5B995C985B081B585C98DA004001B1CC2A82A82B02A830C2F02EC2AC2AC2AC2A800",
        "",
        "024A3A65098590814DBDD5B99004000F1CC390517824DB0000",
        "024A3A6DA19585C9D081899585D0C80400111CC41A81A61041A81A6000",
    };

    /**
     * initSounds gives this array one slot per encoded string, and the slot index is the sound
     * number playSound takes. The third string is empty, so its slot stays null and playing sound
     * 2 does nothing.
     */
    private static Sound[] sounds;

    public final static void initSounds() {
        int i = soundData.length;
        sounds = new Sound[i];
        while (--i >= 0) {
            if (!soundData[i].equals("")) {
                sounds[i] = createSound(soundData[i]);
            }
        }
    }

    /**
     * Returns null instead of throwing when decoding or Sound creation fails, so a bad entry only
     * silences its own slot.
     */
    private final static Sound createSound(String data) {
        Sound sound = null;
        try {
            byte[] tone = KujuMidlet.decodeBytes(data);
            sound = new Sound(tone, Sound.FORMAT_TONE);
            sound.init(tone, Sound.FORMAT_TONE);
        } catch (Exception e) {
            if (logEnabled) {
                System.out.println("createSound: " + e);
            }
        }
        return sound;
    }

    public final static void playSound(int sound) {
        if (soundEnabled) {
            if (sounds != null && sound >= 0 && sound < sounds.length) {
                if (sounds[sound] != null) {
                    try {
                        // A loop count of 1 plays the tone once. An IllegalArgumentException from
                        // the player is caught, so a failing sound does not reach the caller.
                        sounds[sound].play(1);
                        if (logEnabled) {
                            System.out.println("0, " + sound);
                        }
                    } catch (IllegalArgumentException e) {
                        if (logEnabled) {
                            System.out.println("playSound: " + e);
                        }
                    }
                }
            }
        }
    }

    // intentionally empty
    public final static void attach(int audio, MIDlet midlet) {
    }
}
