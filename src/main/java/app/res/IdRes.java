/*
 * Holds view resource ids as public static int fields; none is final, so any code can reassign one
 * and every later read sees that value.
 */
package app.res;

import com.jalriro.download.R;

public final class IdRes {
    /**
     * id01 to id72 are fixed integer literals that do not follow R.id; each keeps this exact
     * number unless reassigned, and its name says nothing about which view it is.
     */
    public static int id01 = 2131362058;

    public static int id02 = 2131362059;

    public static int id03 = 2131362079;

    public static int id04 = 2131362090;

    public static int id05 = 2131362145;

    public static int id06 = 2131362147;

    public static int id07 = 2131362148;

    public static int id08 = 2131362170;

    public static int id09 = 2131362177;

    public static int id10 = 2131362182;

    public static int id11 = 2131362183;

    public static int id12 = 2131362187;

    public static int id13 = 2131362191;

    public static int id14 = 2131362200;

    public static int id15 = 2131362201;

    public static int id16 = 2131362230;

    public static int id17 = 2131362232;

    public static int id18 = 2131362242;

    public static int id19 = 2131362245;

    public static int id20 = 2131362246;

    public static int id21 = 2131362253;

    public static int id22 = 2131362257;

    public static int id23 = 2131362285;

    public static int id24 = 2131362296;

    public static int id25 = 2131362382;

    public static int id26 = 2131362402;

    public static int id27 = 2131361844;

    public static int id28 = 2131362433;

    public static int id29 = 2131361869;

    public static int id30 = 2131362434;

    public static int id31 = 2131361870;

    public static int id32 = 2131362460;

    public static int id33 = 2131361871;

    public static int id34 = 2131362468;

    public static int id35 = 2131361872;

    public static int id36 = 2131362469;

    public static int id37 = 2131361880;

    public static int id38 = 2131362496;

    public static int id39 = 2131361881;

    public static int id40 = 2131362497;

    public static int id41 = 2131361882;

    public static int id42 = 2131362518;

    public static int id43 = 2131361884;

    public static int id44 = 2131362519;

    public static int id45 = 2131361888;

    public static int id46 = 2131362527;

    public static int id47 = 2131361890;

    public static int id48 = 2131362528;

    public static int id49 = 2131361911;

    public static int id50 = 2131362569;

    public static int id51 = 2131361929;

    public static int id52 = 2131362578;

    public static int id53 = 2131361932;

    public static int id54 = 2131362579;

    public static int id55 = 2131361941;

    public static int id56 = 2131362620;

    public static int id57 = 2131361949;

    public static int id58 = 2131362632;

    public static int id59 = 2131361951;

    public static int id60 = 2131362633;

    public static int id61 = 2131361987;

    public static int id62 = 2131362646;

    public static int id63 = 2131361995;

    public static int id64 = 2131362653;

    public static int id65 = 2131362006;

    public static int id66 = 2131362692;

    public static int id67 = 2131362012;

    public static int id68 = 2131362015;

    public static int id69 = 2131362036;

    public static int id70 = 2131362044;

    public static int id71 = 2131362045;

    public static int id72 = 2131362046;

    /**
     * From searchInput on, each field copies the R.id entry of the same name from
     * com.jalriro.download when the class initialises, so it takes whatever id the build generated
     * for that name.
     */
    public static int searchInput = R.id.searchInput;

    public static int listView = R.id.listView;

    public static int moreButton = R.id.moreButton;

    public static int adBlockButton = R.id.adBlockButton;

    public static int adBlockIcon = R.id.adBlockIcon;

    public static int adBlockText = R.id.adBlockText;

    public static int avatar = R.id.avatar;

    public static int backButton = R.id.backButton;

    public static int bookmark = R.id.bookmark;

    public static int bookmarkButton = R.id.bookmarkButton;

    public static int browser = R.id.browser;

    public static int cacheCheckBox = R.id.cacheCheckBox;

    public static int cancel = R.id.cancel;

    public static int clearData = R.id.clearData;

    public static int close = R.id.close;

    public static int closeButton = R.id.closeButton;

    public static int confirm = R.id.confirm;

    public static int contentLayout = R.id.contentLayout;

    public static int cookiesCheckBox = R.id.cookiesCheckBox;

    public static int copyUrlButton = R.id.copyUrlButton;

    public static int delete = R.id.delete;

    public static int desktopModeButton = R.id.desktopModeButton;

    public static int desktopModeIcon = R.id.desktopModeIcon;

    public static int desktopModeText = R.id.desktopModeText;

    public static int downloadButton = R.id.downloadButton;

    public static int empty = R.id.empty;

    public static int feedbackButton = R.id.feedbackButton;

    public static int formDataCheckBox = R.id.formDataCheckBox;

    public static int forwardButton = R.id.forwardButton;

    public static int gridView = R.id.gridView;

    public static int historyButton = R.id.historyButton;

    public static int historyCheckBox = R.id.historyCheckBox;

    public static int input = R.id.input;

    public static int list = R.id.list;

    public static int more = R.id.more;

    public static int notice = R.id.notice;

    public static int options = R.id.options;

    public static int permissionLayout = R.id.permissionLayout;

    public static int progressBar = R.id.progressBar;

    public static int recyclerView = R.id.recyclerView;

    public static int reload = R.id.reload;

    public static int searchEngineIcon = R.id.searchEngineIcon;

    public static int settingsButton = R.id.settingsButton;

    public static int shareButton = R.id.shareButton;

    public static int siteSettingButton = R.id.siteSettingButton;

    public static int stop = R.id.stop;

    public static int storageCheckBox = R.id.storageCheckBox;

    public static int tabBar = R.id.tabBar;

    public static int tabContainer = R.id.tabContainer;

    public static int tabCount = R.id.tabCount;

    public static int title = R.id.title;

    public static int userAgentButton = R.id.userAgentButton;

    public static int video = R.id.video;

    public static int viewPager = R.id.viewPager;

    public static int webView = R.id.webView;
    public static int storageText = R.id.storageText;


    /**
     * The ad and task fields below are filled the same way as the fields above, from same-named
     * R.id entries.
     */
    public static int adLayout = R.id.adLayout;

    public static int adIcon = R.id.adIcon;

    public static int adTitle = R.id.adTitle;

    public static int adSubtitle = R.id.adSubtitle;

    public static int adButton = R.id.adButton;

    public static int taskList = R.id.taskList;

    public static int emptyView = R.id.emptyView;
}
