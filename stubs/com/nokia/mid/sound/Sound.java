// Stands in for the Nokia UI API class of the same name, written from the game's calls
// (not copied from Nokia). The tone player is a device: this keeps its data and plays nothing.
package com.nokia.mid.sound;

public class Sound {

    byte[] data;
    int type;
    int loops;
    boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
