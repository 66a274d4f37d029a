package app.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.res.IdRes;
import base.BaseActivity;
import com.jalriro.vidcat.VidcatApplication;

/** SearchActivity's decision between an address and a search, and its recent keywords. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SearchRulesTest {
    private final List<String> picked = new ArrayList<>();
    private BaseActivity caller;
    private ProxyActivity screen;

    @Before
    public void setUp() {
        caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    private ProxyActivity open() {
        SearchActivity.pickUrl(caller, null, picked::add);
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
        return screen;
    }

    private String submit(String typed) {
        Intent request = open().getIntent();
        EditText input = screen.findViewById(IdRes.input);
        input.setText(typed);
        clickGo();
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        return picked.get(picked.size() - 1);
    }

    private void clickGo() {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Go", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private List<String> recent() {
        return JSON.parseArray(KeyValueUtil.getString("RecentKeyWord", "[]"), String.class);
    }

    @Test
    public void addressesOpenAndWordsAreSearched() {
        assertEquals("https://video.example/a?b=1", submit("  https://video.example/a?b=1 "));
        assertEquals("http://example.com", submit("example.com"));
        assertEquals("http://cdn.media.site", submit("cdn.media.site"));
        assertEquals("https://www.google.com/search?q=funny+cats", submit("funny cats"));
        KeyValueUtil.put("SearchEngine", "Bing");
        assertEquals("https://www.bing.com/search?q=version+2.0", submit("version 2.0"));
        // Only searches are kept as recent keywords, newest first.
        assertEquals(List.of("version 2.0", "funny cats"), recent());
    }

    @Test
    public void recentKeywordsKeepTenMoveRepeatsFirstAndCanBeDeleted() {
        for (int i = 1; i <= 11; i++) {
            submit("word" + i);
        }
        submit("word5");
        List<String> words = recent();
        assertEquals(10, words.size());
        assertEquals("word5", words.get(0));
        assertEquals("word11", words.get(1));
        assertEquals("word2", words.get(9));

        open();
        JListView list = screen.findViewById(IdRes.list);
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(IdRes.delete).performClick();
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("word10", recent().get(1));
    }
}
