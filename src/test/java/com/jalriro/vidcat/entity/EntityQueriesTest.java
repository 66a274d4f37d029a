/*
 * Checks the History and SiteSetting static queries against a SQLite database that ActiveAndroid
 * sets up before each test. History cases cover newest-first order, limits, keyword matching on
 * URL or title with quotes and percent signs taken literally, deletion by id, clearing, and a
 * 90-day purge that takes effect only after a query has returned. SiteSetting cases cover creating
 * a row on first lookup, toggling the block flag, listing ordered by site, and deletion.
 */
package com.jalriro.vidcat.entity;

import com.jalriro.vidcat.VidcatApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.jalriro.common.util.DbUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The History and SiteSetting queries, run through DbUtil on a real SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class EntityQueriesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        // Initializes ActiveAndroid on the test application before each test, so the static
        // queries have a database to use.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    private static List<String> titles(List<History> list) {
        List<String> titles = new ArrayList<>();
        for (History history : list) {
            titles.add(history.title);
        }
        return titles;
    }

    @Test
    public void historyIsSearchedNewestFirstAndDeleted() {
        History.addHistory("Alpha", "https://a.example/x");
        History.addHistory("Beta 100%", "https://b.example/it's");
        History.addHistory("Gamma", "https://c.example/alpha-page");

        assertEquals(List.of("Gamma", "Beta 100%", "Alpha"), titles(History.getHistory(10, null)));
        // An empty keyword behaves like null, and a limit of 2 keeps the two newest rows.
        assertEquals(List.of("Gamma", "Beta 100%"), titles(History.getHistory(2, "")));
        // the keyword matches the url or the title
        assertEquals(List.of("Gamma", "Alpha"), titles(History.getHistory(10, "alpha")));
        assertEquals(List.of("Gamma"), titles(History.getHistory(10, "c.example")));
        // quotes and % are values, not SQL
        assertEquals(List.of("Beta 100%"), titles(History.getHistory(10, "it's")));
        // "100%" finds only Beta, which shows % is matched as a literal character and not as a
        // wildcard.
        assertEquals(List.of("Beta 100%"), titles(History.getHistory(10, "100%")));

        History beta = History.getHistory(10, "Beta").get(0);
        History.delete(beta.getId());
        assertEquals(List.of("Gamma", "Alpha"), titles(History.getHistory(10, null)));

        History.clear();
        assertTrue(History.getHistory(10, null).isEmpty());
    }

    @Test
    public void historyOlderThan90DaysIsPurgedAfterTheQuery() {
        History old = new History();
        old.title = "old";
        // 91 days back lies past the 90-day cutoff, while the row at 89 days lies inside it.
        old.time = System.currentTimeMillis() - 91 * DAY;
        DbUtil.save(old);
        History recent = new History();
        recent.title = "recent";
        recent.time = System.currentTimeMillis() - 89 * DAY;
        DbUtil.save(recent);

        // The first query still returns the old row, and the purge runs after it, so the second
        // query no longer sees that row.
        assertEquals(List.of("recent", "old"), titles(History.getHistory(10, null)));
        assertEquals(List.of("recent"), titles(History.getHistory(10, null)));
        // Only the recent row remains stored.
        History stored = DbUtil.fetchFirst(new Select().from(History.class));
        assertEquals(recent.time, stored.time);
    }

    @Test
    public void siteSettingsAreCreatedSetListedAndDeleted() {
        // Looking up an unknown site creates and saves a row with the flag at 0.
        SiteSetting created = SiteSetting.getSiteSetting("b.example");
        assertNotNull(created.getId());
        assertEquals(0, created.blockOpenTab);
        assertFalse(SiteSetting.canBlockOpenTab("b.example"));

        SiteSetting.setBlockOpenTab("b.example", true);
        assertEquals(1, SiteSetting.getSiteSetting("b.example").blockOpenTab);
        assertTrue(SiteSetting.canBlockOpenTab("b.example"));
        SiteSetting.setBlockOpenTab("o'site.example", true);
        SiteSetting.setBlockOpenTab("a.example", true);
        SiteSetting.setBlockOpenTab("a.example", false);
        assertEquals(0, SiteSetting.getSiteSetting("a.example").blockOpenTab);
        // Setting the flag updates the existing row; the id is unchanged and no duplicate is
        // added.
        assertEquals(created.getId(), SiteSetting.getSiteSetting("b.example").getId());

        List<String> sites = new ArrayList<>();
        for (SiteSetting setting : SiteSetting.getList()) {
            sites.add(setting.site + "=" + setting.blockOpenTab);
        }
        // Rows are listed in ascending order of site name, and the apostrophe is stored as part of
        // the value.
        assertEquals(List.of("a.example=0", "b.example=1", "o'site.example=1"), sites);

        SiteSetting.delete("b.example");
        assertEquals(2, SiteSetting.getList().size());
        assertFalse(SiteSetting.canBlockOpenTab("b.example"));
    }
}
