package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.VolleyUtil;
import com.jalriro.juicer.view.JListView;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.res.IdRes;
import res.LayoutRes;

import app.core.ProxyActivity;

import base.ActivityResultContract;
import base.BaseActivity;

public final class SearchActivity extends ProxyActivity
{
    /**
     * Holds the "currUrl" extra that pickUrl puts into the launch intent; it may be null or empty.
     */
    private String currentUrl;
    private EditText searchInput;
    /**
     * Displays either recent keywords, whose rows carry canDelete=true, or suggestion rows that
     * carry only "text".
     */
    private JListView resultList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_search);
        searchInput = getView(IdRes.input, EditText.class);
        resultList = getView(IdRes.list, JListView.class);
        currentUrl = getIntent().getStringExtra("currUrl");
        if (StringUtils.isNotEmpty(currentUrl)) {
            // The existing URL is shown fully selected, so the first keystroke replaces it.
            searchInput.setText(currentUrl);
            searchInput.requestFocus();
            searchInput.selectAll();
        }
        else {
            searchInput.requestFocus();
        }
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sends its own request and earlier ones are not cancelled; the check in
                // onSuccess sorts out which response still applies.
                final String text = searchInput.getText().toString();
                if (!StringUtils.isEmpty(text)) {
                    try {
                        // URLEncoder form-encodes the text, so "a b" becomes "a+b" in the query.
                        String url = "https://www.google.com/complete/search?client=mobile-gws-wiz-hp&q=" + URLEncoder.encode(text, "utf-8");
                        VolleyUtil.getString(getContext(), url, null, new VolleyUtil.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    // Drops stale responses. If "ab" is typed and then "abc", a
                                    // late reply for "ab" no longer matches the field and is
                                    // ignored.
                                    if (!searchInput.getText().toString().equals(text)) {
                                        return;
                                    }
                                    // the suggestions come wrapped as window.google.ac.h(...)
                                    response = response.replace("window.google.ac.h(", "");
                                    // Removes the trailing ")" of the wrapper, leaving a bare JSON
                                    // array.
                                    response = response.substring(0, response.length() - 1);
                                    JSONArray tmpArray = JSON.parseArray(response);
                                    // The first element of the parsed array holds the suggestion
                                    // entries. Each entry is an array whose first item is the
                                    // phrase.
                                    JSONArray data = tmpArray.getJSONArray(0);
                                    JSONArray result = new JSONArray();
                                    for (int i = 0; i < data.size(); ++i) {
                                        JSONObject row = new JSONObject();
                                        // The <b> and </b> tags are stripped, so the row shows
                                        // plain text.
                                        row.put("text", data.getJSONArray(i).getString(0).replace("<b>", "").replace("</b>", ""));
                                        result.add(row);
                                    }
                                    // Suggestions replace whatever the list showed before, recent
                                    // keywords included.
                                    resultList.getAdapter().clearItems(false);
                                    resultList.addItems(result, LayoutRes.item_search, true);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        // An encoding failure is only logged, so no request is sent for that edit.
                        e.printStackTrace();
                    }
                }
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_UP of Enter submits, so one key press triggers ok once; it
                // returns true to consume the event. All other keys return false and are handled
                // by the EditText as usual.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ok(null);
                        return true;
                    }
                }
                return false;
            }
        });
        resultList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                String keyword = data.getString("text");
                if (StringUtils.isNotEmpty(keyword)) {
                    openUrl(keyword);
                }
            }

            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                if (view.getId() == IdRes.delete) {
                    try {
                        List<String> recentLst = JSON.parseArray(KeyValueUtil.getString("RecentKeyWord", "[]"), String.class);
                        // Recent rows are built in stored order, so the row position is used
                        // directly as the index in the stored list. The list is then written back
                        // and shown again.
                        recentLst.remove(position);
                        KeyValueUtil.put("RecentKeyWord", JSON.toJSONString(recentLst));
                        loadRecentKeywords();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        loadRecentKeywords();
    }

    private void openUrl(String url) {
        Intent intent = new Intent();
        url = url.trim();
        boolean isLink = FileSizeUtils.isUrl(url);
        if (!isLink) {
            boolean tmpMatched = false;
            for (String suffix : topLevelDomains) {
                // This is a substring test, not a suffix test, so "foo.company" also matches
                // ".com".
                if (url.contains(suffix)) {
                    isLink = true;
                    tmpMatched = true;
                    break;
                }
            }
            if (tmpMatched && !FileSizeUtils.isUrl(url)) {
                url = "http://" + url;
            }
            // no known suffix, but at least three dot-separated parts
            if (!tmpMatched && url.split("\\.").length >= 3) {
                isLink = true;
                if (!FileSizeUtils.isUrl(url)) {
                    url = "http://" + url;
                }
            }
        }
        // Links are returned at once and never go into the recent-keyword list.
        if (isLink) {
            intent.putExtra("url", url);
            getActivity().setResult(Activity.RESULT_OK, intent);
            this.finish();
            return;
        }
        else {
            try {
                String recentStr = KeyValueUtil.getString("RecentKeyWord", "[]");
                List<String> recentLst = JSON.parseArray(recentStr, String.class);
                // Most-recent-first list capped at ten. A new term evicts the last entry once ten
                // are stored, then goes in at index 0. A term already in the list is moved to the
                // front, so the size does not grow.
                if (!recentLst.contains(url)) {
                    if (recentLst.size() >= 10) {
                        recentLst.remove(recentLst.size() - 1);
                    }
                    recentLst.add(0, url);
                }
                else {
                    recentLst.remove(url);
                    recentLst.add(0, url);
                }
                KeyValueUtil.put("RecentKeyWord", JSON.toJSONString(recentLst));
            }
            catch (Exception e) {
                // If the stored value cannot be parsed, it is reset to an empty array so later
                // reads succeed.
                KeyValueUtil.put("RecentKeyWord", "[]");
                e.printStackTrace();
            }
            // The engine name comes from the "SearchEngine" setting and defaults to "Google". The
            // ${keyword} placeholder in the template is replaced by the URL-encoded search term.
            String engine = KeyValueUtil.getString("SearchEngine", "Google");
            String searchUrl = null;
            switch (engine) {
                case "Google":
                    searchUrl = "https://www.google.com/search?q=${keyword}";
                    break;
                case "Bing":
                    searchUrl = "https://www.bing.com/search?q=${keyword}";
                    break;
            }
            url = searchUrl.replace("${keyword}", FileSizeUtils.urlEncode(url));
            intent.putExtra("url", url);
            getActivity().setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
    }

    /**
     * Shows the stored keywords as deletable rows, or clears the list when none are stored. A
     * parse failure resets the stored value to "[]".
     */
    private void loadRecentKeywords() {
        try {
            List<String> recentLst = JSON.parseArray(KeyValueUtil.getString("RecentKeyWord", "[]"), String.class);
            if (!recentLst.isEmpty()) {
                JSONArray lst = new JSONArray();
                for (final String kw : recentLst) {
                    JSONObject row = new JSONObject();
                    row.put("text", kw);
                    row.put("canDelete", true);
                    lst.add(row);
                }
                resultList.getAdapter().clearItems(false);
                resultList.addItems(lst, LayoutRes.item_search, true);
            }
            else {
                resultList.getAdapter().clearItems(true);
            }
        }
        catch (Exception e) {
            KeyValueUtil.put("RecentKeyWord", "[]");
            e.printStackTrace();
        }
    }

    public void ok(View view) {
        // Empty input does nothing. The field is cleared before openUrl runs, so if the screen
        // stays open the input starts empty. The Enter key handler calls this with a null view.
        if (StringUtils.isEmpty(searchInput.getText().toString())) {
            return;
        }
        String keyword = searchInput.getText().toString();
        searchInput.setText("");
        if (StringUtils.isNotEmpty(keyword)) {
            openUrl(keyword);
        }
    }

    /**
     * Substrings that openUrl uses to treat input without a scheme as a link. The list is static
     * and filled once when the class loads; only membership matters, since the loop stops at the
     * first hit.
     */
    private final static List<String> topLevelDomains = new LinkedList<>();
    static {
        topLevelDomains.add(".com");
        topLevelDomains.add(".net");
        topLevelDomains.add(".info");
        topLevelDomains.add(".top");
        topLevelDomains.add(".ren");
        topLevelDomains.add(".xyz");
        topLevelDomains.add(".edu");
        topLevelDomains.add(".org");
        topLevelDomains.add(".gov");
        topLevelDomains.add(".mil");
        topLevelDomains.add(".biz");
        topLevelDomains.add(".name");
        topLevelDomains.add(".pro");
        topLevelDomains.add(".coop");
        topLevelDomains.add(".travel");
        topLevelDomains.add(".xxx");
        topLevelDomains.add(".idv");
        topLevelDomains.add(".aero");
        topLevelDomains.add(".museum");
        topLevelDomains.add(".mobi");
        topLevelDomains.add(".asia");
        topLevelDomains.add(".tel");
        topLevelDomains.add(".int");
        topLevelDomains.add(".post");
        topLevelDomains.add(".jobs");
        topLevelDomains.add(".cat");
        topLevelDomains.add(".cc");
        topLevelDomains.add(".vin");
        topLevelDomains.add(".live");
        topLevelDomains.add(".tv");
        topLevelDomains.add(".cn");
        topLevelDomains.add(".hk");
        topLevelDomains.add(".tw");
        topLevelDomains.add(".uk");
        topLevelDomains.add(".de");
        topLevelDomains.add(".tk");
        topLevelDomains.add(".ru");
        topLevelDomains.add(".nl");
        topLevelDomains.add(".jp");
        topLevelDomains.add(".us");
        topLevelDomains.add(".kr");
        topLevelDomains.add(".au");
        topLevelDomains.add(".br");
        topLevelDomains.add(".fr");
        topLevelDomains.add(".ch");
        topLevelDomains.add(".in");
        topLevelDomains.add(".pl");
        topLevelDomains.add(".at");
        topLevelDomains.add(".cz");
        topLevelDomains.add(".it");
        topLevelDomains.add(".pt");
        topLevelDomains.add(".ca");
        topLevelDomains.add(".no");
        topLevelDomains.add(".dk");
        topLevelDomains.add(".nl");
    }

    /**
     * Opens the search screen with url prefilled through the "currUrl" extra. callback receives
     * the resulting URL only when a result came back.
     */
    public static void pickUrl(BaseActivity iActivity, final String url, final Consumer<String> callback) {
        iActivity.startForResult(new ActivityResultContract<String>() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyComponent.createIntent(context, SearchActivity.class);
                intent.putExtra("currUrl", url);
                return intent;
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public void onActivityResult(boolean hasResult, String result) {
                if (hasResult) {
                    callback.accept(result);
                }
            }
        });
    }
}
