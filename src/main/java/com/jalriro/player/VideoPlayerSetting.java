package com.jalriro.player;

import java.io.Serializable;

/**
 * How the player behaves; travels to VideoPlayerActivity as an intent extra.
 */
public class VideoPlayerSetting implements Serializable {
    /**
     * Keeps playing when the screen is left: back sends the task to the background instead of
     * closing the player, and pausing the activity does not pause playback.
     */
    public boolean backgroundPlay;

    /**
     * Returns a new instance on each call with every option off, so a caller may change it without
     * affecting others.
     */
    public static VideoPlayerSetting getDefault() {
        return new VideoPlayerSetting();
    }
}
