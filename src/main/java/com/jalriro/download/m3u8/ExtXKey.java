package com.jalriro.download.m3u8;

/**
 * An EXT-X-KEY tag: METHOD (NONE or AES-128), the absolute key URI and the IV as hex.
 */
public final class ExtXKey {
    /**
     * M3U8.parse never keeps a key with METHOD NONE; it becomes null instead.
     */
    public String METHOD;
    public String URI;
    public String IV;
}
