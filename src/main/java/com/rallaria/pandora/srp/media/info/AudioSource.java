package com.rallaria.pandora.srp.media.info;

/**
 * Which audio a recording takes: 2 for the game engine's own audio, 1 for the system recorder.
 */
public class AudioSource {
    public static final int TYPE_SYSTEM = 1;
    public static final int TYPE_IN_GAME = 2;

    public int type;

    public AudioSource(boolean inGameAudio) {
        type = inGameAudio ? TYPE_IN_GAME : TYPE_SYSTEM;
    }
}
