/*
 * An ActiveAndroid model for browsing history rows in t_history, each holding a title, a URL and a
 * millisecond timestamp. Static helpers insert, delete and query rows through DbUtil. Each query
 * also prunes rows older than 90 days, so reading the history is what keeps the table bounded.
 */
package com.jalriro.vidcat.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.jalriro.common.util.DbUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Table(name = "t_history")
public final class History extends Model {
    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public long time;

    public static void addHistory(String title, String url) {
        History history = new History();
        history.title = title;
        history.url = url;
        history.time = System.currentTimeMillis();
        DbUtil.save(history);
    }

    public static void clear() {
        DbUtil.execute(new Delete().from(History.class));
    }

    public static void delete(long id) {
        DbUtil.execute(new Delete().from(History.class).where("id=?", id));
    }

    public static List<History> getHistory(int limit, String keyword) {
        List<History> list;
        if (StringUtils.isEmpty(keyword)) {
            // Ordering by id descending puts the most recently inserted rows first.
            list = DbUtil.fetchList(new Select().from(History.class).orderBy("id desc").limit(limit));
        } else {
            // The keyword is wrapped in % on both sides and matched against either column, so a %
            // or _ typed in the keyword acts as a LIKE wildcard.
            list = DbUtil.fetchList(new Select().from(History.class)
                    .where("url like ? or title like ?", "%" + keyword + "%", "%" + keyword + "%")
                    .orderBy("id desc").limit(limit));
        }
        // 清理3个月前的数据
        long threeMonthsAgo = System.currentTimeMillis() - (90L * 24 * 60 * 60 * 1000);
        // This delete runs after the fetch, so the returned list can still hold rows removed in
        // the same call. The cutoff is 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms; that exceeds
        // the int range, which is why the 90L literal makes the product long.
        DbUtil.execute(new Delete().from(History.class).where("time<?", threeMonthsAgo));
        return list;
    }
}
