package com.jalriro.download.api;

import com.jalriro.download.enums.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a new download starts from: the address, the page it was found on and the form's choices.
 * Passed between screens as a Serializable extra.
 */
public final class DownloadInfo implements Serializable {
    public String pageUrl;
    public String url;
    public String fileName;
    public String mimeType;
    public long fileLength;
    /**
     * Starts empty rather than null, so headers can be added straight away.
     */
    public Map<String, String> headers = new HashMap<>();
    /**
     * Automatic until the form picks another type; every field must stay Serializable for the
     * extra.
     */
    public TaskType taskType = TaskType.Automatic;
    public boolean parallel;
    /** JSON {"type", "data"} for torrent tasks. */
    public String extral;
    /** Tree URI of the folder the file is written to. */
    public String location;

    public DownloadInfo(String pageUrl, String url) {
        this.pageUrl = pageUrl;
        this.url = url;
    }
}
