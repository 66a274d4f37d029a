package commonresources;

import com.jalriro.download.R;

/**
 * View ids of the in-app web page layout (activity_common_web).
 */
public class CommonWebIds {
    /**
     * These are plain statics, not constants, so they are read from R at run time and not copied
     * in when compiled.
     */
    public static int TITLE_BAR = R.id.titleBar;
    public static int TITLE_VIEW = R.id.title;
    public static int WEB_VIEW = R.id.webView;
    public static int PROGRESS_BAR = R.id.progressBar;
    public static int CONTENT_LAYOUT = R.id.contentLayout;
}
