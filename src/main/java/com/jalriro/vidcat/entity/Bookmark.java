/*
 * Stores bookmarks as rows of the t_bookmark table through DbUtil and lists them by descending id,
 * so the latest saved comes first. Edits and deletes address a row by its id, and clear empties
 * the whole table.
 */
package com.jalriro.vidcat.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.jalriro.common.util.DbUtil;

import java.util.List;

/**
 * A saved page: title, url and the page icon as encoded text (ImageDecoder), listed newest first.
 */
@Table(name = "t_bookmark")
public final class Bookmark extends Model {
    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "icon")
    public String icon;

    public static void addBookmark(String title, String url, String icon) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        bookmark.url = url;
        bookmark.icon = icon;
        DbUtil.save(bookmark);
    }

    public static List<Bookmark> getBookmarkList() {
        // Example: rows saved with ids 1, 2 and 3 list as 3, 2, 1.
        return DbUtil.fetchList(new Select().from(Bookmark.class).orderBy("id desc"));
    }

    public static void updateTitle(long id, String title) {
        DbUtil.executeUpdate(new Update(Bookmark.class).set("title=?", title).where("id=?", id));
    }

    public static void updateUrl(long id, String url) {
        DbUtil.executeUpdate(new Update(Bookmark.class).set("url=?", url).where("id=?", id));
    }

    public static void deleteBookmark(long id) {
        DbUtil.execute(new Delete().from(Bookmark.class).where("id=?", id));
    }

    public static void clear() {
        DbUtil.execute(new Delete().from(Bookmark.class));
    }

    /**
     * Saves the parsed bookmarks in file order, so the file's last entry lists first.
     */
    public static void importBookmark(List<Bookmark> list) {
        // Imported entries are saved as new rows after the existing ones, so they list above
        // bookmarks saved before the import.
        for (Bookmark bookmark : list) {
            DbUtil.save(bookmark);
        }
    }
}
