/*
 * Holds the view ids that activities pass to getView and compare against clicked views' ids. Most
 * are literal numbers. The last two are copied from another module's R.id class when this class
 * initializes, so they follow that module's generated values.
 */
package app.resids;

public final class ViewIds {
    public static int linkButton = 2131361883;
    public static int appNameText = 2131361900;
    public static int pendingPayOptions = 2131361951;
    public static int id2131362006 = 2131362006;
    public static int copyrightText = 2131362016;
    public static int cpuText = 2131362019;
    public static int canceledHint = 2131362036;
    public static int id2131362055 = 2131362055;
    public static int emailText = 2131362077;
    public static int emptyView = 2131362079;
    public static int premiumText = 2131362144;
    public static int avatarImage = 2131362191;
    public static int id2131362193 = 2131362193;
    public static int id2131362194 = 2131362194;
    public static int id2131362195 = 2131362195;
    public static int id2131362212 = 2131362212;
    public static int listView = 2131362242;
    public static int payButton = 2131362428;
    public static int cancelButton = 2131362448;
    public static int id2131362458 = 2131362458;
    public static int openButton = 2131362463;
    public static int deviceText = 2131362577;
    public static int tabLayout = 2131362580;
    public static int id2131362619 = 2131362619;
    public static int id2131362620 = 2131362620;
    public static int versionText = 2131362655;
    /**
     * Assigned from another package's R.id rather than a literal, so this value changes whenever
     * that module's id does.
     */
    public static int headers = com.jalriro.download.R.id.headers;
    public static int headersPreview = com.jalriro.download.R.id.headers_preview;
}
