/*
 * Holds the Android string resource ids for the premium feature list: one description, six
 * numbered browser feature title and description pairs, and five numbered download feature pairs.
 * Each field copies its R.string id when the class loads. Because none of the fields is final, any
 * code may reassign one, and readers then get whatever value was last stored.
 */
package premium;

import com.jalriro.download.R;

/**
 * Strings of the premium feature list.
 */
public class PremiumStrings {
    /**
     * Each field keeps its resource's name in camelCase, so a renamed or removed string resource
     * shows up here as a compile error.
     */
    public static int premiumDescription = R.string.premium_description;
    /**
     * Title n pairs with Desc n, so the two numbers must stay in step when an entry is added or
     * removed.
     */
    public static int browserFeatureTitle1 = R.string.browser_feature_title1;
    public static int browserFeatureDesc1 = R.string.browser_feature_desc1;
    public static int browserFeatureTitle2 = R.string.browser_feature_title2;
    public static int browserFeatureDesc2 = R.string.browser_feature_desc2;
    public static int browserFeatureTitle3 = R.string.browser_feature_title3;
    public static int browserFeatureDesc3 = R.string.browser_feature_desc3;
    public static int browserFeatureTitle4 = R.string.browser_feature_title4;
    public static int browserFeatureDesc4 = R.string.browser_feature_desc4;
    public static int browserFeatureTitle5 = R.string.browser_feature_title5;
    public static int browserFeatureDesc5 = R.string.browser_feature_desc5;
    public static int browserFeatureTitle6 = R.string.browser_feature_title6;
    public static int browserFeatureDesc6 = R.string.browser_feature_desc6;
    /**
     * The download pairs run only from 1 to 5, one fewer than the browser pairs.
     */
    public static int downloadFeatureTitle1 = R.string.download_feature_title1;
    public static int downloadFeatureDesc1 = R.string.download_feature_desc1;
    public static int downloadFeatureTitle2 = R.string.download_feature_title2;
    public static int downloadFeatureDesc2 = R.string.download_feature_desc2;
    public static int downloadFeatureTitle3 = R.string.download_feature_title3;
    public static int downloadFeatureDesc3 = R.string.download_feature_desc3;
    public static int downloadFeatureTitle4 = R.string.download_feature_title4;
    public static int downloadFeatureDesc4 = R.string.download_feature_desc4;
    public static int downloadFeatureTitle5 = R.string.download_feature_title5;
    public static int downloadFeatureDesc5 = R.string.download_feature_desc5;
}
