package com.jalriro.download.torrent;

/**
 * A torrent task's file and the download priority chosen for each file in it (0 skips a file).
 */
public final class TorrentMeta {
    public String torrentUri;
    /**
     * Indexed like the torrent's files; an entry of 0 leaves that file out.
     */
    public int[] priorities;
}
