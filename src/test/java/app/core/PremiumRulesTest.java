/*
 * Tests PremiumManager's rules. The stored isPremium flag counts only while UserStore holds a
 * user. parseResolution reads the width from "WxH", or the number before an uppercase P, and gives
 * 0 for anything else. sortByQuality reorders the items of a JListView in place.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import com.jalriro.vidcat.VidcatApplication;

/** The premium flag counts only with a stored user; video lists sort by recommendation, quality, size. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class PremiumRulesTest {

    @Test
    public void premiumFlagCountsOnlyWithAStoredUser() {
        // The flag alone is not enough; saving a user makes it count, and saving null removes the
        // user again.
        KeyValueUtil.put("isPremium", true);
        assertFalse(PremiumManager.isPremium());
        UserInfo user = new UserInfo();
        user.account = "eve@example.org";
        UserStore.saveUser(user);
        assertTrue(PremiumManager.isPremium());
        UserStore.saveUser(null);
        assertFalse(PremiumManager.isPremium());
    }

    @Test
    public void resolutionsAndSortOrder() {
        assertEquals(1920, PremiumManager.parseResolution("1920x1080"));
        assertEquals(720, PremiumManager.parseResolution("720P"));
        // Lowercase "720p" and a label such as "HD" both parse to 0.
        assertEquals(0, PremiumManager.parseResolution("720p"));
        assertEquals(0, PremiumManager.parseResolution("HD"));

        JListView list = new JListView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        // Expected order: 3 first because it is recommended, despite 360P; then 4 at width 1280;
        // then 5 before 1 (both 720P) since 9 is larger than 5; and 2 last with no quality.
        String[] items = {"{\"id\":1,\"quality\":\"720P\",\"contentLength\":5}", "{\"id\":2}",
                "{\"id\":3,\"quality\":\"360P\",\"isRecommend\":true}", "{\"id\":4,\"quality\":\"1280x720\"}",
                "{\"id\":5,\"quality\":\"720P\",\"contentLength\":9}"};
        for (String item : items) {
            list.addItem(JSONObject.parseObject(item), 0, false);
        }
        PremiumManager.sortByQuality(list);
        List<Integer> ids = new ArrayList<>();
        for (JListView.ListItem item : list.getAdapter().getItems()) {
            ids.add(item.data.getIntValue("id"));
        }
        assertEquals(List.of(3, 4, 5, 1, 2), ids);
    }
}
