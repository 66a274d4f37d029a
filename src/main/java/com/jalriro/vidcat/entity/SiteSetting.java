/*
 * Per-site preferences in t_site_setting, one row per site string, with blockOpenTab stored as 1
 * for on and 0 otherwise. getSiteSetting is the path for every read and write. It returns the
 * first matching row, or saves a new default row when none exists, so checking or setting a flag
 * for a new site also inserts that site.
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

@Table(name = "t_site_setting")
public final class SiteSetting extends Model {
    @Column(name = "site", index = true)
    public String site;

    @Column(name = "blockOpenTab")
    public int blockOpenTab;

    public static boolean canBlockOpenTab(String site) {
        // A freshly created row leaves blockOpenTab at 0, so a site with no prior row reports
        // false.
        return getSiteSetting(site).blockOpenTab == 1;
    }

    public static void delete(String site) {
        DbUtil.execute(new Delete().from(SiteSetting.class).where("site=?", site));
    }

    public static List<SiteSetting> getList() {
        return DbUtil.fetchList(new Select().from(SiteSetting.class).orderBy("site asc"));
    }

    public static SiteSetting getSiteSetting(String site) {
        SiteSetting siteSetting = DbUtil.fetchFirst(new Select().from(SiteSetting.class).where("site=?", site));
        if (siteSetting == null) {
            siteSetting = new SiteSetting();
            siteSetting.site = site;
            DbUtil.save(siteSetting);
        }
        return siteSetting;
    }

    public static void setBlockOpenTab(String site, boolean block) {
        SiteSetting siteSetting = getSiteSetting(site);
        // The update is matched by id, so it hits exactly the row getSiteSetting found or created.
        // The siteSetting object in memory keeps its old flag value.
        DbUtil.executeUpdate(new Update(SiteSetting.class)
                .set("blockOpenTab=?", block ? 1 : 0)
                .where("id=?", siteSetting.getId()));
    }
}
