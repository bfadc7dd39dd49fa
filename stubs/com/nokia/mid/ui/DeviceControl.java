// Stands in for the Nokia UI API class of the same name, written from the game's calls
// (not copied from Nokia). The backlight is a device: this only keeps the last level asked for.
package com.nokia.mid.ui;

public class DeviceControl {

    static int lightLevel = 100;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
