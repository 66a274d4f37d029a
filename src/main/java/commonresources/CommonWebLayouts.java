package commonresources;

import com.jalriro.download.R;

/**
 * Layouts of the in-app web page.
 */
public class CommonWebLayouts {
    /**
     * This is not final, so the value is read from R at run time.
     */
    public static int ACTIVITY_COMMON_WEB = R.layout.activity_common_web;
}
