/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DeviceControl), which
 * MicroEmulator does not provide. There is no vibrator: each call is
 * reported as one line on System.err.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
        System.err.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }

    public static void stopVibra() {
        System.err.println("DeviceControl.stopVibra()");
    }
}
