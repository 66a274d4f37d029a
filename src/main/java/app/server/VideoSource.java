/*
 * Holds one video's content URI, name, byte size and MIME type.
 */
package app.server;

import android.net.Uri;

public class VideoSource {
    public Uri uri;

    public String name;

    public long size;

    public String mimeType;
}
