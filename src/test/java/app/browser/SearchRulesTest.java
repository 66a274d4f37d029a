/*
 * Tests SearchActivity's choice between opening typed text as an address and turning it into a
 * search URL, and its recent-keyword list. That list is stored as a JSON array under
 * "RecentKeyWord" in KeyValueUtil. Each submit opens a new screen through pickUrl, types the text,
 * taps Go and routes the result back to the caller, so picked ends with the final URL.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.VidcatApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.res.IdRes;
import base.BaseActivity;
import testing.StandIn;

/** SearchActivity's decision between an address and a search, and its recent keywords. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SearchRulesTest {
    private final List<String> picked = new ArrayList<>();
    /**
     * One caller per test instance; each open() starts a new search screen from it.
     */
    private final BaseActivity caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
    private ProxyActivity screen;

    /**
     * Returns the request intent so submit can route the screen's result back against that same
     * request.
     */
    private Intent open() {
        SearchActivity.pickUrl(caller, null, picked::add);
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
        return request;
    }

    private String submit(String typed) {
        Intent request = open();
        ((EditText) screen.findViewById(IdRes.input)).setText(typed);
        StandIn.click(screen, "Go");
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return picked.get(picked.size() - 1);
    }

    private static List<String> recent() {
        // A missing key yields "[]", so recent() returns an empty list instead of failing.
        return JSON.parseArray(KeyValueUtil.getString("RecentKeyWord", "[]"), String.class);
    }

    @Test
    public void addressesOpenAndWordsAreSearched() {
        assertEquals("https://video.example/a?b=1", submit("  https://video.example/a?b=1 "));
        assertEquals("http://example.com", submit("example.com"));
        assertEquals("http://cdn.media.site", submit("cdn.media.site"));
        assertEquals("https://www.google.com/search?q=funny+cats", submit("funny cats"));
        // Setting the engine key to "Bing" switches the search URL for later submissions.
        KeyValueUtil.put("SearchEngine", "Bing");
        assertEquals("https://www.bing.com/search?q=version+2.0", submit("version 2.0"));
        // only searches are kept, newest first
        assertEquals(List.of("version 2.0", "funny cats"), recent());
    }

    @Test
    public void recentKeywordsKeepTenMoveRepeatsFirstAndCanBeDeleted() {
        // Eleven searches followed by a repeat of word5. The cap of ten drops word1. word5 moves
        // to the front, then come word11, word10 and so on down to word2, which stays last.
        for (int i = 1; i <= 11; i++) {
            submit("word" + i);
        }
        submit("word5");
        List<String> words = recent();
        assertEquals(10, words.size());
        assertEquals(List.of("word5", "word11"), words.subList(0, 2));
        assertEquals("word2", words.get(9));

        // A fresh screen lists the stored words. Deleting row 1 (word11) removes it from the
        // adapter, leaving 9, and from storage, so word10 becomes second.
        open();
        JListView list = screen.findViewById(IdRes.list);
        list.getAdapter().getView(1, null, list).findViewById(IdRes.delete).performClick();
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("word10", recent().get(1));
    }
}
