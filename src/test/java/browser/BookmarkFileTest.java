package browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalriro.vidcat.entity.Bookmark;

import java.util.List;

import org.junit.Test;

/** Reading a Chrome bookmark file: links at any folder depth, their icon, and the parts Chrome adds. */
public class BookmarkFileTest {
    private static final String CHROME_FILE = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
            + "<!-- This is an automatically generated file.\n     It will be read and overwritten.\n     DO NOT EDIT! -->\n"
            + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n"
            + "<DL><p>\n    <DT><H3 ADD_DATE=\"1700000000\" LAST_MODIFIED=\"1700000001\" PERSONAL_TOOLBAR_FOLDER=\"true\">Bookmarks bar</H3>\n"
            + "    <DL><p>\n        <DT><A HREF=\"https://video.example/watch?v=1&t=20\" ADD_DATE=\"1700000002\" ICON=\"data:image/png;base64,iVBORw0K\">Cat videos</A>\n"
            + "        <DT><H3 ADD_DATE=\"1700000003\">Music</H3>\n        <DL><p>\n"
            + "            <DT><A HREF=\"https://music.example/\" ADD_DATE=\"1700000004\">Music home</A>\n"
            + "        </DL><p>\n    </DL><p>\n</DL><p>\n";

    @Test
    public void readsEveryLinkOfAChromeFile() throws Exception {
        List<Bookmark> list = BookmarkHelper.parseBookmarks(CHROME_FILE);
        assertEquals(2, list.size());
        assertEquals("https://video.example/watch?v=1&t=20", list.get(0).url);
        assertEquals("Cat videos", list.get(0).title);
        assertEquals("data:image/png;base64,iVBORw0K", list.get(0).icon);
        assertEquals("https://music.example/", list.get(1).url);
        assertEquals("Music home", list.get(1).title);
        assertNull(list.get(1).icon);
    }
}
