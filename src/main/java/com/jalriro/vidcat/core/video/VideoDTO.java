/*
 * A serializable record of one video's id, URI, album and display metadata, with size, duration
 * and date kept as strings.
 */
package com.jalriro.vidcat.core.video;

import java.io.Serializable;

public class VideoDTO implements Serializable {
    public long id;
    public String name;
    public String uri;
    public String mimeType;
    public String album;
    public String albumValue;
    public String resolution;
    public String size;
    public String duration;
    public String addDate;
    public int width;
    public int height;
}
