/*
 * Takes a search keyword and a language, searches subtitles through SubtitleService, and chains
 * into SubtitleDownloadActivity to pick one. requestSubtitle launches it with the video title
 * filled in as the keyword. Tapping a language runs the search, and when the download screen
 * returns a SubtitleUri this activity passes it on as its own result under the same "subtitleUri"
 * key and finishes, so the original caller receives it. requestSubtitle calls onResult only when
 * the result is successful.
 */
package com.jalriro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.juicer.view.JListView;

import java.util.function.Consumer;

import app.player.ui.LayoutIds;
import app.player.ui.ViewIds;

import subtitle.service.SubtitleService;

import org.apache.commons.lang3.StringUtils;

import base.ActivityResultContract;
import base.BaseActivity;

public final class SubtitleSearchActivity extends ProxyComponent {
    private EditText keywordInput;
    private JListView languageList;

    private void addLanguageItem(String text) {
        JSONObject lang = new JSONObject();
        lang.put("text", text);
        languageList.addItem(lang, LayoutIds.languageItem, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.subtitleSearch);
        keywordInput = getView(ViewIds.keyword, EditText.class);
        languageList = getView(ViewIds.listView, JListView.class);
        keywordInput.setText(getIntent().getStringExtra("title"));
        // One row for each language name from LanguageUtil, with a single refresh after all rows
        // are added.
        LanguageUtil.getLanguageNames().forEach(lang -> addLanguageItem(lang));
        languageList.getAdapter().notifyDataSetChanged();
        languageList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View v, JSONObject item, int position) {
                // The keyword is trimmed before the check, so input of only spaces counts as
                // empty.
                String keyword = keywordInput.getText().toString().trim();
                // The language code is the first three letters of the name in lower case, for
                // example "English" becomes "eng".
                String language = item.getString("text").toLowerCase().substring(0, 3);
                if (StringUtils.isEmpty(keyword)) {
                    Toast.makeText(getActivity(), "keyword is null", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The search results are handed straight to the download list; its chosen
                // SubtitleUri then becomes this activity's result.
                SubtitleService.searchSubtitles(getActivity(), true, keyword, language, list -> {
                    SubtitleDownloadActivity.pickSubtitle(getActivity(), list, (res) -> {
                        Intent intent = new Intent();
                        intent.putExtra("subtitleUri", res);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        finish();
                    });
                });
            }
        });
    }

    public static void requestSubtitle(BaseActivity activity, String title, Consumer<SubtitleDownloadActivity.SubtitleUri> onResult) {
        // Same contract pattern as SubtitleDownloadActivity.pickSubtitle, launching the search
        // screen with the title extra.
        activity.startForResult(new ActivityResultContract<SubtitleDownloadActivity.SubtitleUri>() {
            @Override
            public SubtitleDownloadActivity.SubtitleUri parseResult(int resultCode, Intent data) {
                return (SubtitleDownloadActivity.SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyComponent.createIntent(context, SubtitleSearchActivity.class);
                intent.putExtra("title", title);
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, SubtitleDownloadActivity.SubtitleUri result) {
                if (success) {
                    onResult.accept(result);
                }
            }
        });
    }
}
