/*
 * A serializable record of an album's name, cover and video count.
 */
package com.jalriro.vidcat.core.video;

import java.io.Serializable;

public class AlbumDTO implements Serializable {
    public String name;
    public String cover;
    public int videoCount;
}
