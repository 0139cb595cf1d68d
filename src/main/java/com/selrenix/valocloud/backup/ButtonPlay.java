/*
 * Keeps a single process-wide play/pause flag that starts at PAUSE; pause and play set it, and
 * getStatus reads it.
 */
package com.selrenix.valocloud.backup;

public class ButtonPlay {

    public static final byte PAUSE = 1;
    public static final byte PLAYING = 2;

    private static byte status = PAUSE;

    public static void pause() {
        status = PAUSE;
    }

    public static void play() {
        status = PLAYING;
    }

    public static byte getStatus() {
        return status;
    }
}
