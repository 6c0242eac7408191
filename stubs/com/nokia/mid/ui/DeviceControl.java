package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API device control. The vibrator is a device: this keeps the
 * last request it is given and vibrates nothing.
 */
public class DeviceControl {
    public static int vibraFrequency;
    public static long vibraDuration;

    public static void startVibra(int frequency, long duration) {
        // Any values are stored here; Nokia throws for a frequency outside 0 to 100.
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
