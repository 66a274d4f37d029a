/*
 * Stores the user's language choice under one key-value entry and turns it into the app locale.
 * getCurrentLanguage resolves that entry for display, with fallbacks; getLocale gives null when
 * nothing is stored, so the system locale applies. onCreate lists the languages and marks the
 * current one, and a tap goes through pick, which stores the code, applies the locale and restarts
 * the main screen.
 */
package com.jalriro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.juicer.view.JListView;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import base.ActivityHelper;
import base.BaseActivity;
import res.Ids;
import res.Layouts;

/**
 * Lists the app's languages; picking one stores it, sets the app locale and restarts the main
 * screen in it. With nothing picked the system language is current.
 */
public class LanguageActivity extends BaseActivity {
    private static final String KEY = "Language";

    public static void start(Context context) {
        context.startActivity(new Intent(context, LanguageActivity.class));
    }

    /**
     * The picked language, else the system's, else English.
     */
    public static LanguageUtil.Language getCurrentLanguage() {
        String code = KeyValueUtil.getString(KEY, null);
        // With nothing stored, the device locale's tag, e.g. "en-US", is looked up; if
        // findLanguage gives null for it, English is used.
        LanguageUtil.Language language = LanguageUtil.findLanguage(code != null ? code : Locale.getDefault().toLanguageTag());
        return language != null ? language : LanguageUtil.findLanguage("en");
    }

    /**
     * The picked language's locale, or null for the system locale.
     */
    public static Locale getLocale() {
        String code = KeyValueUtil.getString(KEY, null);
        // An empty stored code counts as no choice, just like a missing one.
        return StringUtils.isEmpty(code) ? null : Locale.forLanguageTag(code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityLanguage);
        JListView listView = findView(Ids.listView);
        String current = getCurrentLanguage().name;
        for (String name : LanguageUtil.getLanguageNames()) {
            JSONObject row = new JSONObject();
            row.put("name", name);
            // Rows are matched by name, so the row named like getCurrentLanguage's result is
            // flagged.
            row.put("isCurrent", name.equals(current));
            listView.addItem(row, Layouts.itemLanguage, false);
        }
        // The list is refreshed once, after all rows are added.
        listView.getAdapter().notifyDataSetChanged();
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                pick(data.getString("name"));
            }
        });
    }

    private void pick(String name) {
        for (LanguageUtil.Language language : LanguageUtil.getLanguages()) {
            if (language.name.equals(name)) {
                // If no language has the tapped name, nothing is stored and the earlier choice
                // stays in effect.
                KeyValueUtil.put(KEY, language.code);
            }
        }
        ActivityHelper helper = ActivityHelper.of(this);
        helper.setLocale(getLocale());
        Intent intent = new Intent(this, helper.getMainActivityClass());
        // The clear-task flags drop the existing screens, so the main screen and every later one
        // are built with the new locale.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
