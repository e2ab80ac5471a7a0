/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves: the phone's
 * tone player without audio. It keeps the player's state: playing for as long as the
 * tune would last (one byte a tick), or until stopped; looping forever when played with 0 loops.
 */
package com.nokia.mid.sound;

public class Sound {

    /** Milliseconds one byte of tune data lasts. */
    private static final int TICK = 20;

    private byte[] data;
    private long endTime;
    private boolean looping;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        stop();
    }

    public void play(int loops) {
        looping = loops == 0;
        endTime = System.currentTimeMillis() + (long) data.length * TICK * Math.max(loops, 1);
    }

    public void stop() {
        looping = false;
        endTime = 0;
    }

    public int getState() {
        return looping || System.currentTimeMillis() < endTime ? 0 : 1; // 0 playing, 1 stopped
    }
}
