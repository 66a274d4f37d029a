package com.jalriro.player.dto;

import java.util.Map;

/**
 * One entry of the player's list: what to play (a URL, a file URI or a content URI) and the
 * request headers a URL needs.
 */
public class VideoPlayListItem {
    /**
     * Its last path segment names the entry in the playlist dialog.
     */
    public String videoUri;

    public Map<String, String> headers;
}
