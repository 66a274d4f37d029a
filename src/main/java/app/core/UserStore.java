/*
 * Keeps the current user as a JSON string under the "UserInfo" key; each read parses a fresh
 * UserInfo, and saving null removes the key.
 */
package app.core;

import com.alibaba.fastjson2.JSON;
import com.jalriro.base.core.dto.UserInfo;

import org.apache.commons.lang3.StringUtils;

public class UserStore {
    public static UserInfo getCurrentUser() {
        String userInfos = com.jalriro.common.util.KeyValueUtil.getString("UserInfo", null);
        // A missing or empty string means no user, which the premium checks treat as logged out.
        if (StringUtils.isNotEmpty(userInfos)) {
            return JSON.parseObject(userInfos, UserInfo.class);
        }
        return null;
    }

    public static void saveUser(UserInfo user) {
        if (user == null) {
            com.jalriro.common.util.KeyValueUtil.remove("UserInfo");
        } else {
            com.jalriro.common.util.KeyValueUtil.put("UserInfo", JSON.toJSONString(user));
        }
    }
}
