package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API tone player. The player is a device: this keeps the tone
 * data, gain and play count it is given and plays nothing.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public byte[] data;
    public int type;
    public int gain = 255;
    public int loops;
    public int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        this.loops = loops;
        // State stays playing here until stop is called, while a Nokia device returns to stopped
        // when a finite play ends.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
